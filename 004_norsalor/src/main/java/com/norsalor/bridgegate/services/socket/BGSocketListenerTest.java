/*
 * Swing test harness that listens on a TCP port, collects each incoming message until a configured
 * end-of-data byte sequence appears, and optionally echoes the message back. The button calls
 * toggleListen, which either parses the form into a new ListenThread or stops the current one.
 * ListenThread accepts connections and starts one WorkerThread per socket. Form values are copied
 * into the threads when listening starts, so later edits take effect only after a restart.
 */
package com.norsalor.bridgegate.services.socket;

import com.norsalor.util.log.Log;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class BGSocketListenerTest extends JFrame {
	
	JTextField portTxt, eodTxt, timeoutTxt;
	JCheckBox keepAliveChk,echoRespChk;
	JButton toggleListen;
	/**
	 * Non-null from a successful start until the next stop, and it decides which way the button
	 * toggles.
	 */
	ListenThread listenThread;

	public static void main(String[] args) {
		JFrame frame = new BGSocketListenerTest("BG Socket Listener Test");
		frame.setLocation(100, 100);
		frame.pack();
		frame.setVisible(true);
	}

	public BGSocketListenerTest(String title) {
		super(title);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		// With gridx left at its RELATIVE default, each add on the same gridy goes to the next
		// column, giving a label column and a value column.
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(3,3,3,3);
		gbc.ipadx = 5;
		gbc.ipady = 5;
		 
		// add the port
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE;
		contentPane.add(new JLabel("Port:"), gbc);
		
		portTxt = new JTextField("10010");
		portTxt.setColumns(10);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(portTxt, gbc);
		
		// add the eod char
		gbc.gridy = 1; gbc.fill=GridBagConstraints.NONE;
		contentPane.add(new JLabel("EOD (hex):"), gbc);
		// Whitespace-separated hex bytes; the default 0D is a single carriage-return byte.
		eodTxt = new JTextField("0D");
		eodTxt.setColumns(10);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(eodTxt, gbc);

		// add the keep alive check box
		gbc.gridy = 2; gbc.fill=GridBagConstraints.NONE;
		contentPane.add(new JLabel("Keep Conn Alive?:"), gbc);
		keepAliveChk = new JCheckBox("", true);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(keepAliveChk, gbc);

		// add the echo response check box
		gbc.gridy = 3; gbc.fill=GridBagConstraints.NONE;
		contentPane.add(new JLabel("Respond w/ Echo?:"), gbc);
		echoRespChk = new JCheckBox("", true);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(echoRespChk, gbc);

		// add the timout text box
		gbc.gridy = 4; gbc.fill=GridBagConstraints.NONE;
		contentPane.add(new JLabel("Read T.O. (sec):"), gbc);
		timeoutTxt = new JTextField("10");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(timeoutTxt, gbc);
		
		// now add go button
		gbc.gridy = 5; 
		toggleListen = new JButton("Start Listening");
		toggleListen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					toggleListen();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		// Spans both columns so the button centers under the label and value pairs.
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		contentPane.add(toggleListen, gbc);		
	
	}

	/**
	 * Stopping joins the listener, which can block the event thread for up to the 5-second accept
	 * timeout; worker threads already serving connections are not stopped and keep running.
	 */
	private synchronized void toggleListen() throws Exception {
		if (listenThread!=null) {
			// stop accepting connections
			listenThread.stopAccepting();
			// wait for listenThread to die
			listenThread.join();
			listenThread = null;
			toggleListen.setText("Start Listening");
		}
		else {
			// start the listener thread
			try {
				// A field that fails to parse throws before listenThread is assigned, and the
				// catch below keeps the button on its Start label.
				startListening();
				// toggle the button ui text when started
				toggleListen.setText("Stop Listening");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private synchronized void startListening() {
		
		// get port
		int port = Integer.parseInt(portTxt.getText());
		// get eod
		String [] tmp = eodTxt.getText().split("\\s");
		// Example: the text "0D 0A" splits into two tokens and yields the bytes 0x0D and 0x0A; a
		// token that is not hex throws NumberFormatException.
		byte eod[] = new byte[tmp.length];
		for (int i=0; i<tmp.length; i++)
			eod[i] = (byte)Integer.parseInt(tmp[i],16);
		// keepalive
		boolean keepAlive = keepAliveChk.isSelected();
		// read timeout
		int readTimeout = Integer.parseInt(timeoutTxt.getText());

		// convert to millis
		readTimeout*=1000;
		// echo response
		boolean echoResp = echoRespChk.isSelected();
		// start listening
		listenThread = new ListenThread(port,eod,keepAlive,readTimeout,echoResp);
		listenThread.start();
		
	}

	/**
	 * Owns the ServerSocket for its whole run; the volatile keepAccepting flag, set from the event
	 * thread, is its only stop signal.
	 */
	class ListenThread extends Thread {

		int port;
		byte[] eod;
		boolean keepAlive;
		int readTimeout;
		boolean echoResp;

		ListenThread(int _port, byte[] _eod, boolean _keepAlive, int _readTimeout, boolean _echoResp) {
			this.port = _port;
			this.eod = _eod;
			this.keepAlive = _keepAlive;
			this.readTimeout = _readTimeout;			
			this.echoResp = _echoResp;
		}

		volatile boolean keepAccepting = true;
		
		void stopAccepting() {
			this.keepAccepting = false;
		}
		
		public void run() {
			
			ServerSocket ssocket = null;
			try {
		        Log.debug(this.getClass(),"ServerSocket starting on " + port + " using EOD: " + new String(eod));
		        ssocket = new ServerSocket(port);
		        // accept then wakes at least every 5 seconds with SocketTimeoutException, letting
		        // the loop notice when keepAccepting turns false.
		        ssocket.setSoTimeout(5000); // 5 sec so we can shutdown
		        while (keepAccepting) {
		        	Socket connection=null;
		        	try {
		        		connection = ssocket.accept();
		        	}
		        	catch (SocketTimeoutException ex) {
		        		// recheck the accepting flag
		        		continue;
		        	}
		        	// let's handle multiple
		        	WorkerThread wt = new WorkerThread(connection,eod,keepAlive,readTimeout,echoResp);
		        	Log.debug(this.getClass(),wt.getName() + ": Accepted connection.");
		        	wt.start();
		        }
		    }
		    catch (IOException ex) {
		    	// A bind failure or other I/O error ends the listener; the finally block still
		    	// closes the server socket if it was opened.
		    	ex.printStackTrace();
		    }
		    finally {
		    	try {
		    		if (ssocket!=null) ssocket.close();
		    	} catch (IOException ex) {}
		    }
		}
		
	}
	
	/**
	 * Serves one accepted socket until the peer closes it, a read times out, or a single message
	 * has been handled without keep-alive. eod is kept as a String decoded with the platform
	 * charset so it can be searched for in the accumulated text.
	 */
	class WorkerThread extends Thread {
		
		Socket connection; String eod; boolean keepAlive, echoResp;
		int readTimeout;
		boolean keepReading=true;
		WorkerThread(Socket _sock, byte[] _eod, boolean _keepAlive, int _readTimeout, boolean _echoResp) {
			this.connection = _sock;
			this.eod = new String(_eod);
			this.keepAlive = _keepAlive;
			this.readTimeout = _readTimeout;
			this.echoResp = _echoResp;
		}

		public void run() {
			try {
				connection.setSoTimeout(readTimeout);
		        InputStream socketIn = connection.getInputStream();
		        OutputStream socketOut = connection.getOutputStream();
		        // One pass per message; the loop ends after one pass without keep-alive, when a read
		        // returns end of stream, or when an exception ends the thread.
		        do {
		        	// A fresh 1 MB byte buffer and text buffer are allocated for each message.
		        	byte[] inBytes = new byte[1*1024*1024]; // 1mb
		        	int bytesRead=0;
		        	StringBuffer readBuffer = new StringBuffer();
		        	keepReading = true;
		        	Log.debug(this.getClass(),this.getName() + ": Starting read.");
		        	do {
			        	// read until EOD found
			        	bytesRead = socketIn.read(inBytes);
			        	// read returns -1 at end of stream; that case clears keepAlive as well, so
			        	// both loops end after the echo below.
			        	if (bytesRead>0) {
			        		Log.debug(this.getClass(),this.getName() + ": read " + bytesRead + "bytes.");
			        		byte[] retVal = new byte[bytesRead];
			        		System.arraycopy(inBytes, 0, retVal, 0, bytesRead);
			        		String strChunk = new String(retVal);
			        		// Chunks are appended before the search, so an EOD split across two
			        		// reads is still found; text that arrived after the EOD in the same
			        		// chunk stays in the buffer and is echoed too.
			        		readBuffer.append(strChunk);
			        		// check for eod
			        		if (readBuffer.indexOf(eod)!=-1)
			        			keepReading = false;
			        	}
			        	else { keepReading = false; keepAlive=false; }
		        	}
		        	while (keepReading);
	        		Log.debug(this.getClass(),this.getName() + ": Done reading");
		        	if (echoResp) { 
		        		Log.debug(this.getClass(),this.getName() + ": Echoing: " + readBuffer.toString());
		        			// Writes the whole buffer, EOD included, re-encoded with the platform
		        			// charset.
		        			socketOut.write(readBuffer.toString().getBytes());
		        			socketOut.flush();
		        	}
		        } while (keepAlive);
		     }
		     catch (IOException ex) {
		        // A read timeout, for example on an idle kept-alive connection, is logged at debug
		        // only; other errors print a stack trace.
		        if (ex instanceof SocketTimeoutException) {
		        	Log.debug(this.getClass(),Thread.currentThread().getName() + ": Read timed out.");
		        }
		        else ex.printStackTrace();
		     }
		     finally {
		        try {
		     	  // Closing here covers every exit path of the read loops.
		     	  connection.close();
		        } catch (IOException ex) {}
		     }			
						
		}
	
	}
}
