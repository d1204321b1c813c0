/*
 * Command-line client that sends a file's bytes to a host and port and, in sync mode, reads the
 * reply until the peer closes the stream. main parses five arguments and exits with a usage
 * message if any is missing or the port is not a number. It then calls execute once or, with
 * keepSocketAlive, every 10 seconds indefinitely. The static socket is reused across calls while
 * it stays open, and execute reports success or any failure as a boolean.
 */
package com.norsalor.bridgegate.services.socket;

import com.norsalor.util.log.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketTestDriver {
	/**
	 * Shared across execute calls; set to null whenever it is closed so the next call reconnects.
	 */
	static Socket				socket			= null;

	public static void main(String[] args) {
		String ipAddress          = "localhost";
		int    port               = 20050;
		boolean  isSync             = true;
		boolean  keepSocketAlive    = true;
		String   file               = "C:\\temp\\out\\bgsocket\\adt.txt";

		// Every argument is read, so the defaults above are replaced on success; a missing one
		// throws ArrayIndexOutOfBoundsException and a non-numeric port throws
		// NumberFormatException, both ending in the usage text and exit status 1.
		try {
			ipAddress           = args[0];
			port                = Integer.parseInt(args[1]);
			isSync              = "TRUE".equalsIgnoreCase(args[2]);
			keepSocketAlive     = "TRUE".equalsIgnoreCase(args[3]);
			file                = args[4];
		}
		catch (Throwable e) {
			System.out.println("Usage: ");
			System.out.println("\\bridgegate\\bin\\socket.bat 1 2 3 4");
			System.out.println("------------------------------------");
			System.out.println("1: iaddress.  enter it");
			System.out.println("2: port.  Enter a valid port number");
			System.out.println("3: isSync.  Enter true or false for synchronous response expected.  REQUIRES EOD Terminator at end of file or this test will hang.");
			System.out.println("4: keepSocketAlive. determines if we should close socket when done with test.");
			System.out.println("5: file. Enter path to file to send thru the socket for testing.");
			System.exit(1);
		}

		// Runs once without keepSocketAlive; with it the loop never ends, resending the file every
		// 10 seconds over the same socket if it is still open.
		do {
			Log.debug(SocketTestDriver.class,"["+ipAddress+":"+port+"] Testing...");

			boolean result = execute(ipAddress, port, isSync, keepSocketAlive, file);

			if (keepSocketAlive) {
				try {
					Log.debug(SocketTestDriver.class,"- Keep alive is set, sleeping for 10 seconds");
					Thread.sleep(10000);
					Log.debug(SocketTestDriver.class,"- Keep alive is set, executing again");
				} catch (InterruptedException ie) {
				}
			}

			Log.debug(SocketTestDriver.class, "["+ipAddress+":"+port+"] Test Result: "+result);

		} while (keepSocketAlive);

	}

	private static boolean execute(String ipAddress,
								   int port,
								   boolean isSync,
								   boolean keepSocketAlive,
								   String file) {
		try {
			if (socket == null || socket.isClosed()) {
				Log.debug(SocketTestDriver.class,"- Establishing new socket connection");
				SocketAddress sockaddr = new InetSocketAddress(ipAddress, port);
				socket = new Socket();

				// Connect with 30 second timeout
				socket.connect(sockaddr, 30000);

				// Blocking read with 30 second timeout
				socket.setSoTimeout(30000);
			}

			byte[] data = getBytesFromFile(new File(file));

			Log.debug(SocketTestDriver.class,"- Sending data");

			DataInputStream iStream = new DataInputStream(socket.getInputStream());
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
			Log.debug(SocketTestDriver.class,"- Data sent");

			if (isSync) {


				Log.debug(SocketTestDriver.class,"- Awaiting Sync Response");
				byte[] inBytes = new byte[1048576];
				int    bytesRead = 0;
				StringBuilder sb       = new StringBuilder();

				// read returns -1 only at end of stream, so this reads until the server closes its
				// side; if nothing arrives for 30 seconds the timeout throws and execute returns
				// false.
				while ( ( bytesRead = iStream.read(inBytes) ) > 0 ) {
					byte[] retVal = new byte[bytesRead];
					System.arraycopy(inBytes, 0, retVal, 0, bytesRead);
					sb.append(new String(retVal));
				}
				Log.debug(SocketTestDriver.class,"- Sync Response: "+sb.toString());

				// After the loop bytesRead is -1 because the server closed the stream, so the
				// socket is closed and cleared here whether or not keepSocketAlive is set.
				if (!keepSocketAlive || bytesRead < 0) {
					Log.debug(SocketTestDriver.class,"- No Keep Alive or stream ended, closing connection");
					socket.close();
					socket = null;
				}
			}
			else {
				Log.debug(SocketTestDriver.class,"- No Sync Response, closing connection");
				socket.close();
				socket = null;
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/* Returns the contents of the file in a byte array. */
	public static byte[] getBytesFromFile(File file) throws Exception {
		Log.debug(SocketTestDriver.class,"- Retrieving bytes from File: "+file.getAbsolutePath());

		// try-with-resources closes the stream whether the method returns or throws.
		try (FileInputStream is = new FileInputStream(file)) {
			long length = file.length();

			// Files longer than Integer.MAX_VALUE bytes cannot fit in one byte array, so they are
			// rejected.
			if (length > Integer.MAX_VALUE) {
				throw new Exception("- File is too large: " + file.getName());
			}

			byte[] bytes = new byte[(int) length];
			int offset = 0;
			int numRead = 0;

			// Reads until the array is full or the stream ends; a 10-byte file read as 6 then 4
			// bytes moves offset to 6, then 10, and stops.
			while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}

			// Fewer bytes than file.length reported, for example if the file shrank during the
			// read, throws rather than returning a partly filled array.
			if (offset < bytes.length) {
				throw new Exception("- Could not completely read file " + file.getName());
			}
	
			return bytes;
		}
	}
}
