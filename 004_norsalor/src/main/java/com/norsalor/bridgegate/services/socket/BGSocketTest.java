/*
 * Swing test client that sends the bytes of a chosen file to a host and port and saves whatever
 * the server sends back to the input path plus ".ack". doTest opens the socket and starts an
 * AckThread on its input stream before writing the file on the calling event thread, so replies
 * are captured while the send is still in progress.
 */
package com.norsalor.bridgegate.services.socket;

import com.norsalor.util.log.Log;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class BGSocketTest extends JFrame {
	
	JTextField hostTxt, portTxt, inFilePathTxt, timeoutTxt;

	public static void main(String[] args) {
		JFrame frame = new BGSocketTest("BG Socket Tester");
		frame.setLocation(100, 100);
		frame.pack();
		frame.setVisible(true);
	}

	public BGSocketTest(String title) {
		super(title);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(3,3,3,3);
		gbc.ipadx = 5;
		gbc.ipady = 5;
		 
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE;
		contentPane.add(new JLabel("Host:"), gbc);
		hostTxt = new JTextField("www.sockethost.example");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(hostTxt, gbc);

		gbc.gridy = 1; gbc.fill=GridBagConstraints.NONE;
		contentPane.add(new JLabel("Port:"), gbc);
		portTxt = new JTextField("20050");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(portTxt, gbc);

		gbc.gridy = 2; gbc.fill=GridBagConstraints.NONE;
		contentPane.add(new JLabel("Input File:"), gbc);
		inFilePathTxt = new JTextField("C:/testData/testADTInputFromBGASP.dat");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(inFilePathTxt, gbc);
		// Opens a file chooser that fills in the input path.
		JButton btn = new JButton("...");
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				chooseFile();
			}
		});
		gbc.fill = GridBagConstraints.NONE;
		contentPane.add(btn, gbc);

		gbc.gridy = 3; gbc.fill=GridBagConstraints.NONE;
		contentPane.add(new JLabel("Ack Read T.O. (sec):"), gbc);
		timeoutTxt = new JTextField("10");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(timeoutTxt, gbc);
		
		// now add go button
		gbc.gridy = 4; 
		btn = new JButton("Send to BG Socket");
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					doTest();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		// Row 2 holds three components (label, field and browse button), so the send button spans
		// three columns to center under them.
		gbc.gridwidth = 3;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		contentPane.add(btn, gbc);		
	}

	private void chooseFile() {
	    JFileChooser chooser = new JFileChooser();
	    int returnVal = chooser.showOpenDialog(this);
	    // Only an approved selection replaces the path; cancelling leaves the field unchanged.
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	    	inFilePathTxt.setText(chooser.getSelectedFile().getAbsolutePath());
	    }
	    
	}

	/**
	 * Parse failures and connection or file errors propagate to the button handler, which prints
	 * the stack trace.
	 */
	private void doTest() throws Exception {

		String host = this.hostTxt.getText();
		int port = Integer.parseInt(this.portTxt.getText());
		String inputFilePath = this.inFilePathTxt.getText();
		int timeout = Integer.parseInt(this.timeoutTxt.getText());
		
		// read from file
		try (FileInputStream fStream = new FileInputStream(inputFilePath)) {
			// make connection
			Socket s = new Socket(host,port);
			// Example: 10 seconds becomes 10000 ms, and this bounds each read done by AckThread,
			// not the writes below.
			s.setSoTimeout(timeout*1000);
			// set up and start receiveing on the ack stream
			InputStream socketIn = s.getInputStream();
			AckThread ackThread = new AckThread(socketIn, inputFilePath);
			ackThread.start();
			// now send the file
			Log.debug(this.getClass(),"Sending file: " + inputFilePath);
			OutputStream socketOut = s.getOutputStream();
			int b;
			// Bytes go one at a time to the unbuffered socket stream; try-with-resources closes
			// only the file stream, not the socket.
			while ( (b = fStream.read()) != -1 ) {
				socketOut.write(b);
			}
		}
		Log.debug(this.getClass(),"File send complete.");
	}
	
	/**
	 * Copies the reply byte by byte into the .ack file until the server closes its side (read
	 * returns -1) or a read exceeds the socket timeout. Example: an input of C:/testData/in.dat
	 * writes C:/testData/in.dat.ack.
	 */
	class AckThread extends Thread {
		InputStream socketIn; String ackFilePath;
		AckThread(InputStream _socketIn, String inputFilePath) {
			this.socketIn = _socketIn;
			this.ackFilePath = inputFilePath + ".ack";
		}
		public void run() {
			// now read from the socket and write the ack
			FileOutputStream ackFile = null;
			try {
				int b;
				Log.debug(this.getClass(),"Writing synch response data to file: " + this.ackFilePath);
				ackFile = new FileOutputStream(this.ackFilePath);
		        while ( (b = socketIn.read()) != -1 ) {
		        	ackFile.write(b);
		        }
			 }
			 catch (IOException ex) {
			    if (ex instanceof SocketTimeoutException) {
			    	Log.debug(this.getClass(),"Synch response read timed out.");
			    }
			    else ex.printStackTrace();
			 }
			 finally {
				try {
					if (ackFile!=null) ackFile.close();
				} catch (IOException ex) {}
			 
				// Closing a socket's input stream also closes the socket itself, as
				// java.net.Socket defines.
				try {
					socketIn.close();
				} catch (IOException ex) {}
			 }
		}	
	}
}
