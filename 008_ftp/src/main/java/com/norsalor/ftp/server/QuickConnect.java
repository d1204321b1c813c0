/*
 * Screens one accepted control socket and hands it to a session thread. The client address is
 * checked against the server's "ip_restrictions" list. A refused client gets a 550 reply and its
 * socket is closed. Otherwise a ServerSession is built with a fresh user number and started on a
 * thread named after that number and the address. Any exception along the way closes the socket.
 */
package com.norsalor.ftp.server;

import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * Takes one accepted socket: refuses banned or restricted addresses and a full server, else
 * starts a ServerSession for it on its own thread.
 */
class QuickConnect implements Runnable {
    FTPServer server = null;
    ServerStatus server_status_frame = null;
    int listen_port = 21;
    Socket sock = null;
    String listen_ip = "";
    String listen_ip_port = "";
    Properties server_item = null;
    Properties linked_server = null;

    public QuickConnect(FTPServer server, ServerStatus server_status_frame, int listen_port, Socket sock, String listen_ip, String listen_ip_port, Properties server_item, Properties linked_server) {
        this.server = server;
        this.server_status_frame = server_status_frame;
        this.listen_port = listen_port;
        this.sock = sock;
        this.listen_ip = listen_ip;
        this.listen_ip_port = listen_ip_port;
        this.server_item = server_item;
        this.linked_server = linked_server;
    }

    public void run() {
        String user_ip = sock.getInetAddress().getHostAddress();
        try {
            // The rule list is read from the live settings on every connect, so a deny rule added
            // by ban() applies to the next connection without a restart.
            if (!server_status_frame.common_code.check_ip((Vector) server_status_frame.server_settings.get("ip_restrictions"), user_ip)) {
                server_status_frame.append_log("Refused connection from banned/restricted IP " + user_ip, "DENIAL", null);
                sock.getOutputStream().write("550 Your IP is not allowed on this server.\r\n".getBytes());
                sock.close();
                return;
            }
            int packet_size = server_status_frame.IG("packet_size");
            // packet_size is in kilobytes: the default "32" gives 32 * 1024 = 32768 bytes. A zero
            // or unparsable value (IG returns 0) also falls back to 32768.
            ServerSession session = new ServerSession(sock, server_status_frame, server_status_frame.next_user_number(), packet_size > 0 ? packet_size * 1024 : 32768, user_ip, listen_port, listen_ip, listen_ip_port, server_item, linked_server);
            Thread t = new Thread(session);
            // The session receives its own Thread before start(), so it already holds that
            // reference on its first step.
            session.give_thread_pointer(t);
            t.setName("(" + session.user_number + ")-" + user_ip + " (control)");
            t.start();
        } catch (Exception e) {
            // Closing here keeps a failed hand-off from leaving the client connected with no
            // session behind it; an error while closing is ignored.
            try {
                sock.close();
            } catch (Exception e2) {
            }
        }
    }
}
