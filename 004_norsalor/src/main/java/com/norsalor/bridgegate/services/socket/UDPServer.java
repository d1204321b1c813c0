/*
 * Shows a small Swing window that acts as a UDP test server. Start creates a StartThread, whose
 * background thread binds a DatagramSocket on port 1999 and loops on receive. Each message is
 * appended to the text area, and the sender's address and port are stored in the shared client
 * fields. Send turns the text field into bytes and sends them to that last sender through the same
 * socket. Stop closes the socket, which ends the receive loop.
 */
package com.norsalor.bridgegate.services.socket;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;

public class UDPServer {
    JFrame frame = new JFrame("UDP Server Test.");
    JPanel panel;
    javax.swing.JButton b1, b2, b3;
    javax.swing.JTextArea area;
    javax.swing.JTextField inputarea;
    javax.swing.JScrollPane pane;

    Thread t;
    DatagramSocket serversocket;
    InetAddress client;
    int client_port;

    public static void main(String args[]) {
        new UDPServer();
    }

    public UDPServer() {
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frame.setUndecorated(true);
        frame.getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);

        panel = new JPanel();
        // With a null layout, each component is placed only by its own setBounds call inside the
        // fixed 400 by 400 frame.
        panel.setLayout(null);
        area = new javax.swing.JTextArea();
        inputarea = new javax.swing.JTextField();
        b1 = new javax.swing.JButton("Start");
        b1.setBounds(210, 10, 75, 40);
        b1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                new StartThread();
            }
        });
        panel.add(b1);
        b2 = new javax.swing.JButton("Stop");
        b2.setBounds(300, 10, 75, 40);
        b2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                Thread.interrupted();
                // Closing the socket makes the blocked receive in the background thread throw a
                // SocketException, which is an IOException, so its loop ends through the outer
                // catch.
                serversocket.close();
                area.append("Server is stopped\n");
                b1.setEnabled(true);
                b2.setEnabled(false);
            }
        });
        b2.setEnabled(false);
        panel.add(b2);

        b3 = new javax.swing.JButton("Send");
        b3.setBounds(100, 10, 75, 40);
        b3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                String str = inputarea.getText();
                byte[] data = str.getBytes();
                // client and client_port hold the source of the most recent packet received, so a
                // reply always goes to whoever sent last.
                DatagramPacket packet = new DatagramPacket(data, data.length, client, client_port);
                try {
                    serversocket.send(packet);
                } catch (Exception e) {
                    area.append("Exception " + e.toString() + "\n");
                }
                area.append("Server sent " + str + "\n");
            }
        });
        b3.setEnabled(true);
        panel.add(b3);

        pane = new javax.swing.JScrollPane(area);
        pane.setBounds(10, 60, 365, 250);
        inputarea.setBounds(10, 10, 75, 40);
        inputarea.setEnabled(true);
        panel.add(inputarea);
        panel.add(pane);

        frame.add(panel);
        frame.setSize(400, 400);
        frame.setVisible(true);
    }

    public class StartThread implements Runnable {
        StartThread() {
            // The receive thread is started before the buttons switch, so Start is disabled and
            // Stop enabled while the socket is still being bound.
            t = new Thread(this);
            t.start();
            b1.setEnabled(false);
            b2.setEnabled(true);

        }

        @Override
        public void run() {
            try {
                // One buffer is reused for every packet, and a datagram longer than 1024 bytes is
                // truncated to fit it.
                byte[] buffer = new byte[1024];
                int server_port = 1999;

                try {
                    serversocket = new DatagramSocket(server_port);

                    while (true) {
                        try {
                            area.append("Server is started on port "
                                    + server_port + "\n");
                            DatagramPacket packet = new DatagramPacket(buffer,
                                    buffer.length);
                            serversocket.receive(packet);
                            client = packet.getAddress();
                            client_port = packet.getPort();
                            // packet.getLength() limits the text to the bytes of this datagram, so
                            // leftovers from a longer earlier message in the shared buffer are not
                            // shown.
                            area.append(" Received " + new String(buffer, 0, packet.getLength())
                                    + " from " + client);
                        } catch (UnknownHostException eup) {
                        }
                    }
                } catch (BindException ebe) {
                }
            } catch (java.io.IOException io) {
                System.err.println(io);
            }
        }
    }
}
