package com.norsalor.bridgegate.connection.bgproxy;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.Version;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class BGProxyConnection
{
	/**
	 * Shared by every request method; counts "_XX" rejections since the last logged report, so
	 * only every second rejection is logged.
	 */
	private static int bgProxyRejectReportedCount = 0;

	public BGProxyConnection()
	{
	}

	/**
	 * Produces "AUTH_DATA: cv=" followed by the URL-encoded version string; it is the first string
	 * each request writes.
	 */
	public static String buildAuthHeader()
	{
		try
		{
			StringBuilder hdr = new StringBuilder("AUTH_DATA: ");
			hdr.append("cv=" + URLEncoder.encode(Version.getVersion(), "UTF-8"));

			return(hdr.toString());
		}
		catch(UnsupportedEncodingException ex)
		{
			// UTF-8 is a charset every JVM must support, so this exception cannot occur in
			// practice and is rethrown unchecked instead of being declared.
			throw new Error(ex);
		}
	}

	/**
	 * Returns "" unless both adapter and action are non-empty, and callers send that empty string
	 * as is. A null filename is replaced by BGProxyConstants.nul.
	 */
	public static String buildRequestHeaderStr(String adapter, String action, String filename)
	{
		String requestStr = "";

		try
		{
			if(adapter != null && !adapter.isEmpty() && action != null && !action.isEmpty())
			{
				StringBuilder sb = new StringBuilder();
				sb.append(adapter);
				sb.append("\u001f");
				sb.append(action);
				sb.append("\u001f");
				sb.append(filename != null ? filename : BGProxyConstants.nul);

				requestStr = sb.toString().trim();
			}
		}
		catch(Exception ex)
		{
			Log.error(BGProxyConnection.class, "", ex);
		}

		return requestStr;
	}

	public static List<String> convertToList(StringBuilder sb)
	{
		List<String> as2FilesToExecute = Lists.newArrayList();

		try
		{
			if(sb != null && sb.length() > 0)
			{
				String s = sb.toString();
				for(String aPath : Arrays.asList(s.split("\u001c")))
				{
					// Skips empty pieces, such as those from a leading separator, and the marker
					// entry the proxy sends when the inbox has no files.
					if(aPath != null && !aPath.isEmpty() && !aPath.startsWith("NO FILES FOUND"))
					{
						// only get the filename not path
						Path p = Paths.get(aPath);
						// normalize() resolves "." and "..", so "out/x/../b.edi" yields "b.edi".
						as2FilesToExecute.add(p.normalize().toFile().getName());
					}
				}
			}
		}
		catch(Exception ex)
		{
			// A bad path such as an InvalidPathException is only logged at debug level, and the
			// names gathered before it are still returned.
			Log.debug(BGProxyConnection.class, () ->"convertToList() ", ex);
		}

		return as2FilesToExecute;
	}

	/**
	 * Asks the proxy for its AS2 inbox listing and returns the file names. The result is an empty
	 * list on rejection, on an empty payload or on any error.
	 */
	public static List<String> getInboxFromProxy()
	{
		List<String> as2FilesToExecute = Lists.newArrayList();
		try
		{
			//Connect to webservice
			String serverUrl = BridgeGateController.getInstance().bgProxyServerURL;
			// Adds the slash only when the base lacks one, so a base ending in "/" and one without
			// both end in "/portal/gui?proxy=true".
			serverUrl += serverUrl.endsWith("/") ? "portal/gui?proxy=true" : "/portal/gui?proxy=true";

			Log.debug(BGProxyConnection.class, "Connecting to: " + serverUrl);
			URL url = new URL(serverUrl);
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			// setDoOutput(true) lets the body be written, and on an HTTP connection it turns the
			// request into a POST.
			con.setDoOutput(true);
			con.setDoInput(true);

			// The body is built in memory first so its exact size can be put in the Content-length
			// header before anything is sent.
			try(ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut))
			{
				String authHeader = buildAuthHeader();
				out.writeUTF(authHeader);

				out.writeUTF("_PRXY_AS2INBX");

				String requestHeader = buildRequestHeaderStr("AS2SERVER", BGProxyConstants.ACTION.LISTAS2INBOX.name(), "");
				out.writeUTF(requestHeader);

				// Fills the length slot that putFileRemoteOutbox uses for the payload size; no
				// payload follows it here.
				out.writeLong(-999L);
				out.flush();

				byte[] buf = byteOut.toByteArray();
				con.setRequestProperty("Content-type", "application/octet-stream");
				con.setRequestProperty("Content-length", "" + buf.length);

				// Closing this stream sends the request, and it must happen before
				// getInputStream() reads the response.
				try(DataOutputStream dataOut = new DataOutputStream(con.getOutputStream()))
				{
					dataOut.write(buf);
					dataOut.flush();
				}

				// Get Response
				try(DataInputStream in = new DataInputStream(con.getInputStream()))
				{
					StringBuilder sb = new StringBuilder();
					String headers = in.readUTF();
					// A response header starting with "_XX" means the request was rejected; no
					// length field is read in that case.
					if(headers.startsWith("_XX"))
					{
						bgProxyRejectReportedCount++;
						// The counter starts at 0, so the first rejection takes it to 1 and logs
						// nothing. The second takes it to 2, logs, and resets it to 0.
						if(bgProxyRejectReportedCount > 1 || bgProxyRejectReportedCount > 360)
						{
							bgProxyRejectReportedCount = 0;
							Log.error(BGProxyConnection.class, " getInboxFromProxy() Error, the remote BGProxy returned an invalid response of \"_XX\" which indicates that the BGProxyFilter rejected the request.\r\n"
								+ "Remote AS2 messages will not be processed!\n\r");
						}
					}
					else
					{
						String headersSplits[] = headers != null ? headers.split("\u001f") : new String[0];
						String adapter = headersSplits.length > 0 ? headersSplits[0] : "";
						String action = headersSplits.length > 1 ? headersSplits[1] : "";
						String filename = headersSplits.length > 2 ? headersSplits[2] : "";

						// readLong throws EOFException if the stream ends early, and the outer
						// catch then returns whatever list has been built, which is empty.
						long length = in.readLong();
						if(length > 0L)
						{
							// readBytes loads the whole listing into memory and fails with
							// EOFException if fewer than length bytes arrive.
							byte data[] = readBytes(in, length);

							sb.append(new String(data, StandardCharsets.UTF_8));
						}
						as2FilesToExecute.addAll(convertToList(sb));
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return as2FilesToExecute;
	}

	/**
	 * Asks the proxy to delete a file from its outbox. Returns true when the result field begins
	 * "SUCCESSFULLY" or "ALREADY", so a file that is already gone also counts as success.
	 */
	public static boolean deleteFileRemoteOutbox(String filename)
	{
		boolean success = false;
		try
		{
			//Connect to webservice
			String serverUrl = BridgeGateController.getInstance().bgProxyServerURL;
			serverUrl += serverUrl.endsWith("/") ? "portal/gui?proxy=true" : "/portal/gui?proxy=true";

			Log.debug(BGProxyConnection.class, "Connecting to: " + serverUrl);
			URL url = new URL(serverUrl);
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);

			try(ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut))
			{
				String authHeader = buildAuthHeader();
				out.writeUTF(authHeader);

				out.writeUTF("_PRXY_DEL");

				String requestHeader = buildRequestHeaderStr("AS2SERVER", BGProxyConstants.ACTION.DEL.name(), filename);
				out.writeUTF(requestHeader);

				out.writeLong(-999L);
				out.flush();

				byte[] buf = byteOut.toByteArray();
				con.setRequestProperty("Content-type", "application/octet-stream");
				con.setRequestProperty("Content-length", "" + buf.length);

				try(DataOutputStream dataOut = new DataOutputStream(con.getOutputStream()))
				{
					dataOut.write(buf);
					dataOut.flush();
				}

				// Get Response
				try(DataInputStream in = new DataInputStream(con.getInputStream()))
				{
					StringBuilder sb = new StringBuilder();
					String headers = in.readUTF();
					if(headers.startsWith("_XX"))
					{
						bgProxyRejectReportedCount++;
						if(bgProxyRejectReportedCount > 1 || bgProxyRejectReportedCount > 360)
						{
							bgProxyRejectReportedCount = 0;
							Log.error(BGProxyConnection.class, " getInboxFromProxy() Error, the remote BGProxy returned an invalid response of \"_XX\" which indicates that the BGProxyFilter rejected the request.\r\n"
								+ "Remote AS2 messages will not be processed!\n\r");
						}
					}
					else
					{
						String headersSplits[] = headers != null ? headers.split("\u001f") : new String[0];
						String adapter = headersSplits.length > 0 ? headersSplits[0] : "";
						String action = headersSplits.length > 1 ? headersSplits[1] : "";
						String result = headersSplits.length > 2 ? headersSplits[2] : "";

						// Reads the length field to consume the response frame; the decision rests
						// only on the result text.
						long length = in.readLong();

						if(result.startsWith("SUCCESSFULLY") || (result.startsWith("ALREADY")))
						{
							success = true;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return success;
	}

	/*
	 * puts the file into remote servers outbox
	 * @param filename - the name of the file
	 * @param ds - the DataStream object with the file data
	 */
	public static boolean putFileRemoteOutbox(String filename, DataStream ds)
	{
		boolean success = false;
		try
		{
			//Connect to webservice
			String serverUrl = BridgeGateController.getInstance().bgProxyServerURL;
			serverUrl += serverUrl.endsWith("/") ? "portal/gui?proxy=true" : "/portal/gui?proxy=true";

			Log.debug(BGProxyConnection.class, "Connecting to: " + serverUrl);
			URL url = new URL(serverUrl);
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);

			try(ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut))
			{
				String authHeader = buildAuthHeader();
				out.writeUTF(authHeader);

				out.writeUTF("_PRXY_PUT");

				String requestHeader = buildRequestHeaderStr("AS2SERVER", BGProxyConstants.ACTION.PUT.name(), filename);
				out.writeUTF(requestHeader);

				// No length is written into the buffered header; the payload length is written
				// directly to the connection just below.
				out.flush();

				byte[] buf = byteOut.toByteArray();
				con.setRequestProperty("Content-type", "application/octet-stream");
				con.setRequestProperty("Content-length", "" + buf.length);

				try(DataOutputStream dataOut = new DataOutputStream(con.getOutputStream()))
				{
					dataOut.write(buf);

					long length = ds.getDataStreamSize();
					dataOut.writeLong(length);

					try(BufferedInputStream bis = new BufferedInputStream(ds.getAsInputStream()))
					{
						byte[] buffer = new byte[1048576];
						int bytesRead = 0;
						int totalBytesRead = 0;
						// Copies until the stream ends or exactly length bytes have been sent.
						// With length 2,500,000, for example, reads of 1,048,576 + 1,048,576 +
						// 402,848 reach the total and stop.
						while(((bytesRead = bis.read(buffer, 0, 1048576)) > -1))
						{
							byte[] outBytes = new byte[bytesRead];
							System.arraycopy(buffer, 0, outBytes, 0, bytesRead);
							dataOut.write(outBytes);
							totalBytesRead += bytesRead;
							if(length == totalBytesRead)
							{
								break;
							}
						}
					}
					dataOut.flush();
				}

				// Get Response
				try(DataInputStream in = new DataInputStream(con.getInputStream()))
				{
					StringBuilder sb = new StringBuilder();
					String headers = in.readUTF();
					if(headers.startsWith("_XX"))
					{
						bgProxyRejectReportedCount++;
						if(bgProxyRejectReportedCount > 1 || bgProxyRejectReportedCount > 360)
						{
							bgProxyRejectReportedCount = 0;
							Log.error(BGProxyConnection.class, " getInboxFromProxy() Error, the remote BGProxy returned an invalid response of \"_XX\" which indicates that the BGProxyFilter rejected the request.\r\n"
								+ "Remote AS2 messages will not be processed!\n\r");
						}
					}
					else
					{
						String headersSplits[] = headers != null ? headers.split("\u001f") : new String[0];
						String adapter = headersSplits.length > 0 ? headersSplits[0] : "";
						String action = headersSplits.length > 1 ? headersSplits[1] : "";
						String result = headersSplits.length > 2 ? headersSplits[2] : "";

						long length = in.readLong();

						if(result.startsWith("SUCCESSFULLY") || (result.startsWith("ALREADY")))
						{
							success = true;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return success;
	}

	/*
	 * Get the file from the remote server
	 * @param filename - the name of the file
	 */
	public static boolean getFileRemoteInbox(String filename)
	{
		boolean success = false;
		try
		{
			//Connect to webservice
			String serverUrl = BridgeGateController.getInstance().bgProxyServerURL;
			serverUrl += serverUrl.endsWith("/") ? "portal/gui?proxy=true" : "/portal/gui?proxy=true";

			Log.debug(BGProxyConnection.class, "Connecting to: " + serverUrl);
			URL url = new URL(serverUrl);
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);

			try(ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut))
			{
				String authHeader = buildAuthHeader();
				out.writeUTF(authHeader);

				out.writeUTF("_PRXY_GET");

				String requestHeader = buildRequestHeaderStr("AS2SERVER", BGProxyConstants.ACTION.GET.name(), filename);
				out.writeUTF(requestHeader);

				out.writeLong(-999L);
				out.flush();

				byte[] buf = byteOut.toByteArray();
				con.setRequestProperty("Content-type", "application/octet-stream");
				con.setRequestProperty("Content-length", "" + buf.length);

				try(DataOutputStream dataOut = new DataOutputStream(con.getOutputStream()))
				{
					dataOut.write(buf);
					dataOut.flush();
				}

				// Get Response
				try(DataInputStream in = new DataInputStream(con.getInputStream()))
				{
					StringBuilder sb = new StringBuilder();
					String headers = in.readUTF();
					if(headers.startsWith("_XX"))
					{
						bgProxyRejectReportedCount++;
						if(bgProxyRejectReportedCount > 1 || bgProxyRejectReportedCount > 360)
						{
							bgProxyRejectReportedCount = 0;
							Log.error(BGProxyConnection.class, " getInboxFromProxy() Error, the remote BGProxy returned an invalid response of \"_XX\" which indicates that the BGProxyFilter rejected the request.\r\n"
								+ "Remote AS2 messages will not be processed!\n\r");
						}
					}
					else
					{
						String headersSplits[] = headers != null ? headers.split("\u001f") : new String[0];
						String adapter = headersSplits.length > 0 ? headersSplits[0] : "";
						String action = headersSplits.length > 1 ? headersSplits[1] : "";
						String result = headersSplits.length > 2 ? headersSplits[2] : "";

						long length = in.readLong();

						if(length > 0L)
						{
							// receive the response
							try
							{
								// The name is appended to the constant by string concatenation, so
								// the constant must end with a path separator for the file to land
								// inside that directory.
								Path localPath = Paths.get(BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH + filename);
								// The payload is streamed straight from the response into the file
								// instead of being held in memory.
								saveFile(localPath.toString(), in, length);

								// saveFile never throws and deletes its file when it fails, so
								// checking that the file exists is how this method learns whether
								// the save worked.
								if(localPath.toFile().exists())
								{
									success = true;
								}
							}
							catch(Exception ex)
							{
								Log.debug(BGProxyConnection.class, () ->"getFileRemoteInbox() receive response error ", ex);
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return success;
	}

	/**
	 * Reads exactly length bytes in 8 KiB steps. The cast to int is safe because the step size is
	 * at most buffer.length.
	 */
	private static byte[] readBytes(DataInputStream in, long length) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		long remaining = length;
		while(remaining > 0L)
		{
			int bytesRead = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if(bytesRead < 0)
			{
				throw new EOFException();
			}
			bytes.write(buffer, 0, bytesRead);
			remaining -= bytesRead;
		}
		return bytes.toByteArray();
	}

	/**
	 * Writes up to length bytes from the stream to the named file, creating parent directories
	 * first. On any failure it logs the error and deletes the file, so no partial file is left
	 * behind.
	 */
	private static void saveFile(String filename, DataInputStream iStream, long length)
	{
		try
		{
			if(filename != null && !filename.isEmpty() && iStream != null)
			{
				Path path = Paths.get(filename);

				try
				{
					// A failure here is only logged; opening the FileOutputStream below then
					// fails, and the outer catch deletes the file.
					Files.createParentDirs(path.toFile());
				}
				catch(Exception ex)
				{
					Log.error(BGProxyConnection.class, "saveFile() createParentDirs() error: " + ex.getMessage());
				}

				try(BufferedOutputStream oStream = new BufferedOutputStream(new FileOutputStream(path.toFile())))
				{
					//Transfer bytes from in to out
					byte[] buffer = new byte[1048576];
					int bytesRead = 0;
					int totalBytesRead = 0;
					// Stops once length bytes are written or the input ends. It does not read past
					// length, so bytes that follow the payload on the stream are left unread.
					while(((bytesRead = iStream.read(buffer, 0, 1048576)) > -1))
					{
						byte[] outBytes = new byte[bytesRead];
						System.arraycopy(buffer, 0, outBytes, 0, bytesRead);
						oStream.write(outBytes);
						totalBytesRead += bytesRead;
						if(length == totalBytesRead)
						{
							break;
						}
					}
					// A stream that ends before length bytes have arrived is treated as a failure,
					// which sends control to the catch block that deletes the file.
					if(totalBytesRead < length)
					{
						throw new EOFException();
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.error(BGProxyConnection.class, "saveFile() ", ex);
			if(filename != null && !filename.isEmpty())
			{
				new File(filename).delete();
			}
		}
	}

	/*
	 * Delete the file from the remote server
	 * @param filename - the name of the file
	 */
	public static void deleteRemoteFile(String filename)
	{
		try
		{
			//Connect to webservice
			String serverUrl = BridgeGateController.getInstance().bgProxyServerURL;
			serverUrl += serverUrl.endsWith("/") ? "portal/gui?proxy=true" : "/portal/gui?proxy=true";

			Log.debug(BGProxyConnection.class, "Connecting to: " + serverUrl);
			URL url = new URL(serverUrl);
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);

			try(ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut))
			{
				String authHeader = buildAuthHeader();
				out.writeUTF(authHeader);

				out.writeUTF("_PRXY_DELPEND");

				String requestHeader = buildRequestHeaderStr("AS2SERVER", BGProxyConstants.ACTION.DELFILE.name(), filename);
				out.writeUTF(requestHeader);

				out.writeLong(-999L);
				out.flush();

				byte[] buf = byteOut.toByteArray();
				con.setRequestProperty("Content-type", "application/octet-stream");
				con.setRequestProperty("Content-length", "" + buf.length);

				try(DataOutputStream dataOut = new DataOutputStream(con.getOutputStream()))
				{
					dataOut.write(buf);
					dataOut.flush();
				}

				// Get Response
				try(DataInputStream in = new DataInputStream(con.getInputStream()))
				{
					StringBuilder sb = new StringBuilder();
					String headers = in.readUTF();
					if(headers.startsWith("_XX"))
					{
						bgProxyRejectReportedCount++;
						// Uses the same shared counter as the other request methods, so rejections
						// from any of them count toward the same every-second-rejection report.
						if(bgProxyRejectReportedCount > 1 || bgProxyRejectReportedCount > 360)
						{
							bgProxyRejectReportedCount = 0;
							Log.error(BGProxyConnection.class, " getInboxFromProxy() Error, the remote BGProxy returned an invalid response of \"_XX\" which indicates that the BGProxyFilter rejected the request.\r\n"
								+ "Remote AS2 messages will not be processed!\n\r");
						}
					}
					else
					{
						String headersSplits[] = headers != null ? headers.split("\u001f") : new String[0];
						String adapter = headersSplits.length > 0 ? headersSplits[0] : "";
						String action = headersSplits.length > 1 ? headersSplits[1] : "";
						String result = headersSplits.length > 2 ? headersSplits[2] : "";

						long length = in.readLong();
						// The result field is logged as received; unlike deleteFileRemoteOutbox,
						// this method does not check it for "SUCCESSFULLY" or "ALREADY".
						Log.debug(BGProxyConnection.class, " deleteRemoteFile() result=" + result);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Connection, protocol and read errors are printed to standard error and otherwise
			// ignored.
			ex.printStackTrace();
		}
	}
}
