/*
 * Serves BGProxy socket requests for the AS2SERVER adapter. Each request is a UTF header holding
 * adapter, action and filename joined by U+001F, then a long length and, for some actions, payload
 * bytes. execute reads the header, and handleRequest dispatches on the action to test, echo, list
 * the inbox, get, put or delete files. Each handler returns a reply list of a header string, a
 * length and an optional payload. execute passes that list to writeData and then to
 * handlePostRequestTasks, which moves a file a GET has just served out of the inbox into the
 * pending directory. Client-supplied names are checked against their target directory before any
 * file is touched.
 */
package com.norsalor.bridgegate.web4.servlet.gui;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connection.bgproxy.BGProxyConstants;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

/**
 * BGProxy server side
 */
public class BGProxyCommandExecutor extends GUICommandExecutor {

	/**
	 * Returns null because this executor writes its own reply in execute rather than returning one
	 * through apply.
	 */
	@Override
	public List<? extends Object> apply(ClientAuthentication clientAuth, DataInputStream iStream, DataOutputStream oStream) {
		// unused; requests are handled in execute()
		return null;
	}

	/**
	 * Returns an empty string when adapter or action is null or empty; a null filename is replaced
	 * by BGProxyConstants.nul.
	 */
	public static String buildRequestHeaderStr(String adapter, String action, String filename) {
		String socketRequestStr = "";

		try {
			if ( (adapter != null && !adapter.isEmpty()) && (action != null && !action.isEmpty()) ) {
				StringBuilder sb = new StringBuilder();
				sb.append(adapter);
				// U+001F is the field separator that handleRequest and handlePostRequestTasks
				// split on.
				sb.append("\u001f");
				sb.append(action);
				sb.append("\u001f");
				sb.append(filename != null ? filename : BGProxyConstants.nul);

				socketRequestStr = sb.toString().trim();
			}
		}
		catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "", ex);
		}

		return socketRequestStr;
	}

	/**
	 * Delegates to the parent class; the reply items built here (String, Long, byte[],
	 * ByteArrayOutputStream, FileChannel) are serialized there.
	 */
	@Override
	protected void writeData(List<?> data, DataOutputStream out) throws IOException {
		super.writeData(data, out);
	}

	@Override
	public void execute(ClientAuthentication clientAuth, DataInputStream iStream, DataOutputStream oStream) {

		ImmutableList.Builder<Object> builder = new ImmutableList.Builder<>();
		ImmutableList<Object> builtList = null;

		try {
			String headers = "";

			// A request always starts with a UTF header; handleRequest then reads the length that
			// follows it.
			headers = iStream.readUTF();

			if (headers != null && !headers.isEmpty()) {
				// handleRequest returns an empty list for a foreign or disabled adapter or an
				// unknown action, so nothing but that empty list is written.
				builder.addAll(handleRequest(headers, iStream, oStream));
			}
			else {
				//CatchAll: worst case return an acknowledgment (in case they are waiting on one)
				builder.add(buildRequestHeaderStr("", BGProxyConstants.ACTION.GETACK.name(), ""));				 
				builder.add(-999L);
			}
		}
		catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "execute()error  ", ex);
		}
		finally {
			try {
				// The reply is written in finally so a reply list is built and sent even when
				// reading or dispatching threw.
				builtList = builder.build();
				writeData(builtList, oStream);
			}
			catch (Exception ex) {
				Log.error(BGProxyCommandExecutor.class, "execute() writeData error", ex);
			}
			finally {
				// Runs after writeData so a GET's file has been sent before it is moved out of the
				// inbox.
				handlePostRequestTasks(builtList);
			}
		}
	}

	/**
	 * Scans the sent reply for a GETACK header whose third field begins with "Found", which only
	 * doGet's success branch produces. It then moves that file from the inbox to the pending
	 * directory, creating the pending parent directory with rwxrwxrwx permissions if needed.
	 * Failures are logged and never rethrown.
	 */
	public void handlePostRequestTasks(ImmutableList<Object> builtList) {

		ImmutableList.Builder<Object> builder = new ImmutableList.Builder<>();

		try {
			for (Object item : builtList) {
				if (item == null) { continue; }
				else if (item instanceof Integer || item instanceof Long || item instanceof byte[]) {  //DO NOTHING
	
				}
				else if (item instanceof String) {
					if (((String) item).contains(BGProxyConstants.ACTION.GETACK.name())) {
						String[] headersSplits = ((String) item).split("\u001f");
						String adapter = (headersSplits.length > 0) ? headersSplits[0] : "";
						String action = (headersSplits.length > 1) ? headersSplits[1] : "";
						String filename = (headersSplits.length > 2) ? headersSplits[2] : "";
						
						// "Failed to get ..." replies and headers with fewer than three fields are
						// skipped here.
						if (filename != null && !filename.isEmpty() && (filename.startsWith("Found") )) {							
							String[] filenameSplits = ((String) item).split(" ");
							String filenameToMove = filenameSplits[filenameSplits.length-1];
							// The name must resolve inside both the inbox and the pending path, so
							// neither side of the move can escape its directory.
							if (filenameToMove != null && !filenameToMove.isEmpty()
									&& isInside(BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH, filenameToMove)
									&& isInside(BGProxyConstants.BGPROXY_AS2SERVER_PENDING_PATH, filenameToMove)) {
								Path filePathToMove = Paths.get(BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH + filenameToMove);
								Path bgproxyPendingPath = Paths.get(BGProxyConstants.BGPROXY_AS2SERVER_PENDING_PATH + filenameToMove);

								if (Files.notExists(bgproxyPendingPath.getParent())) { 
									try {
										Files.createDirectories(bgproxyPendingPath.getParent());
										Files.setPosixFilePermissions(bgproxyPendingPath.getParent(), PosixFilePermissions.fromString("rwxrwxrwx"));
									}
									catch(IOException ios) {
										Log.error(BGProxyCommandExecutor.class, "handlePostRequestTasks() Files.createDirectories() error ", ios);
									}
								}

								try {
									// The atomic move is tried first; if the filesystem rejects
									// it, a plain replacing move follows.
									Files.move(filePathToMove, bgproxyPendingPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
								}
								catch(IOException ios) {
									Log.error(BGProxyCommandExecutor.class, "handlePostRequestTasks() Files.move(ATOMIC_MOVE) error ", ios);
									try {
										Files.move(filePathToMove, bgproxyPendingPath, StandardCopyOption.REPLACE_EXISTING);
									}
									catch(IOException ios1) {
										Log.error(BGProxyCommandExecutor.class, "handlePostRequestTasks() Files.move() error ", ios1);
									}
								}
							}
						}
					}
				}
				else if (item instanceof Boolean) {
					
				}
			}
		}
		catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "execute()error  ", ex);
		}
	}

	/**
	 * filename is a full path, not a name relative to a base. It is accepted only when its
	 * normalized parent equals the normalized outbox directory, so files in subdirectories or
	 * elsewhere are refused.
	 */
	private String doDelete(String adapter, String filename) {
		String retMsg = "SUCCESSFULLY deleted " + filename;

		if (filename != null && !filename.isEmpty() && Paths.get(BGProxyConstants.LOCAL_AS2SERVER_OUTBOX_PATH).toAbsolutePath().normalize()
				.equals(Paths.get(filename).toAbsolutePath().normalize().getParent())) {

			try {
				File delFile = new File(filename);
				if (delFile.exists()) {
					if (!delFile.delete()) {
						retMsg = "Delete failed for " + filename;
					}
				}
				else { retMsg = "ALREADY deleted " + filename; }
			}
			catch (Exception ex) {
				Log.error(BGProxyCommandExecutor.class, "doDelete() ", ex);
			}
		}
		else {
			retMsg = "Delete failed for " + filename;
		}

		return retMsg;
	}

	/**
	 * Resolves base + name and requires the result to lie strictly below the root. Path.startsWith
	 * compares whole name elements, not string prefixes. For example, base "/x/inbox/" with name
	 * "../y" normalizes to "/x/y", which is outside root "/x/inbox", so it returns false.
	 */
	private static boolean isInside(String base, String name) {
		Path root = Paths.get(base).toAbsolutePath().normalize();
		// A base without a trailing separator acts as a filename prefix. For example, base
		// "/x/in_" makes the root "/x", so name "a" gives "/x/in_a" and passes.
		if (!base.endsWith("/") && !base.endsWith(File.separator) && root.getParent() != null) {
			root = root.getParent();
		}
		Path target = Paths.get(base + name).toAbsolutePath().normalize();
		return target.startsWith(root) && !target.equals(root);
	}

	/**
	 * Gives no result to the caller; handleRequest acknowledges the call whatever happens here.
	 */
	private void doDeletePendingFile(String adapter, String filename) {

		if (filename != null && !filename.isEmpty()) {

			try {
				if (!isInside(BGProxyConstants.BGPROXY_AS2SERVER_PENDING_PATH, filename)) { return; }
				File delFile = new File(BGProxyConstants.BGPROXY_AS2SERVER_PENDING_PATH + filename);
				if (delFile.exists()) {
					if (!delFile.delete()) {
						// A file that cannot be deleted now is scheduled for deletion when the JVM
						// exits.
						delFile.deleteOnExit();
					}
				}
			}
			catch (Exception ex) {
				Log.error(BGProxyCommandExecutor.class, "doDeletePendingFile() ", ex);
			}
		}
	}

	/**
	 * On success the reply is the header "Found <filename>", the file length and an open
	 * FileChannel on the file for writeData to stream. On any failure it is "Failed to get
	 * <filename>" followed by -999L.
	 */
	private List<? extends Object> doGet(String adapter, String filename, DataOutputStream oStream) {

		ImmutableList.Builder<Object> builder = new ImmutableList.Builder<>();

		try {
			boolean canGetFile = false;

			if (filename != null && !filename.isEmpty()) {
				File targetFile = new File(BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH + filename);
				// The file must lie inside the inbox, be a regular file and be readable;
				// directories and unreadable entries fall to the failure reply.
				if (targetFile != null && isInside(BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH, filename)
						&& (targetFile.isFile() && targetFile.canRead())) {
					canGetFile = true;
				}

				if (canGetFile) {
					try {
						builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.GETACK.name(), "Found " + filename));
						builder.add(Long.valueOf(targetFile.length()));

						try {
							Path path = Paths.get(targetFile.getAbsolutePath());
							// If opening the channel fails, the header and length have already
							// been added, so the reply carries them without a payload.
							builder.add(FileChannel.open(path));
						}
						catch (Exception ex) {
							Log.debug(BGProxyCommandExecutor.class, () -> "doGet() ", ex);
						}
					}
					catch (Exception ex) {
						Log.debug(BGProxyCommandExecutor.class, () -> "", ex);
					}
				}
				else { //failed to get this file....
					try {
						builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.GETACK.name(), ("Failed to get " + filename)));
						// -999L fills the length slot whenever no payload item follows, as in
						// every ack in this class.
						builder.add(Long.valueOf(-999L));
					}
					catch (Exception ex) {						
						Log.debug(BGProxyCommandExecutor.class, () -> "", ex);
					}
				}
			}
			else { 
				//failed to get this file due to empty file request
				builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.GETACK.name(), ("Failed to get " + filename)));
				builder.add(Long.valueOf(-999L));
			}
		}
		catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "doGet() ", ex);
		}

		return builder.build();
	}

	/**
	 * Writes the incoming bytes to a file in the temp directory, then moves it into the outbox, so
	 * the outbox only receives the file after it is fully written. It returns "SUCCESSFULLY put
	 * <filename>" or "Put failed for <filename>".
	 */
	private String doPut(String adapter, String filename, DataInputStream iStream, long byteLen) {
		String retMsg = "Put failed for " + filename;

		try {
			if (filename != null && !filename.isEmpty() && iStream != null
					&& isInside(BGProxyConstants.LOCAL_AS2SERVER_OUTBOX_PATH, filename)) {

				File bgproxyDir = new File(BGProxyConstants.BGPROXY_AS2SERVER_TEMP_PATH);
				if (!bgproxyDir.exists()) { bgproxyDir.mkdirs(); }
				String bgproxyPath = bgproxyDir.getAbsolutePath();
				// The name is checked again against the temp directory, because the temp file is
				// created there before the move.
				if (!isInside(bgproxyPath + File.separator, filename)) { return retMsg; }
				
				Path finalPath = Paths.get(BGProxyConstants.LOCAL_AS2SERVER_OUTBOX_PATH + filename);
				Path tempPath= Paths.get(bgproxyPath + File.separator + filename);
				try (BufferedOutputStream oStream = new BufferedOutputStream(new 
						FileOutputStream(tempPath.toFile()))) {

				byte [] buffer = new byte[1048576];
				int byteCounter = 0, totalBytesRead = 0;       

					// Reads in chunks of up to 1 MiB until byteLen bytes have arrived or the
					// stream ends.
					while ((byteCounter = iStream.read(buffer, 0, 1048576)) > -1) {
						byte [] outBytes = new byte[byteCounter];
						System.arraycopy(buffer, 0, outBytes, 0, byteCounter);
			
						oStream.write(outBytes);
						totalBytesRead += byteCounter;
						// With byteLen 3,000,000 the reads could return 1,048,576, 1,048,576 and
						// 902,848 bytes; the third brings the total to exactly 3,000,000 and stops
						// the loop.
						if (byteLen == totalBytesRead) { break; }
					}
					oStream.flush();
				}
				catch (Exception ex) {
					Log.error(BGProxyCommandExecutor.class, "doPut() output to temp file error: ", ex);
					// A partial temp file is removed so a failed upload leaves nothing behind.
					Files.deleteIfExists(tempPath);
					return retMsg;
				}
				
				try {
					Files.move(tempPath, finalPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				}
				catch(IOException ios) {
					Log.error(BGProxyCommandExecutor.class, "doPut() Files.move(ATOMIC_MOVE) error ", ios);
					try {
						Files.move(tempPath, finalPath, StandardCopyOption.REPLACE_EXISTING);
					}
					catch(IOException ios1) {
						Log.error(BGProxyCommandExecutor.class, "doPut() Files.move() error ", ios1);
						return retMsg;
					}
				
				}
				
				retMsg = "SUCCESSFULLY put " + filename;
			}
		}
		catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "doPut() ", ex);
		}

		return retMsg;
	}

	/**
	 * Builds the reply list for one request. Only the AS2SERVER adapter is served, and only while
	 * AS2 is enabled on the controller. Action names are matched case-insensitively.
	 */
	private List<? extends Object> handleRequest(String headers, DataInputStream iStream, DataOutputStream oStream) {

		ImmutableList.Builder<Object> builder = new ImmutableList.Builder<>();
		
		try {
			Log.debug(BGProxyCommandExecutor.class, "handleRequest() " + headers);
			
			// Missing fields become empty strings, for example when the trailing separator was
			// trimmed by buildRequestHeaderStr.
			String[] headersSplits = headers.split("\u001f");
			String adapter = (headersSplits.length > 0) ? headersSplits[0] : "";
			String action = (headersSplits.length > 1) ? headersSplits[1] : "";
			String filename = (headersSplits.length > 2) ? headersSplits[2] : "";

			// The length is read for every request, so clients must always send it after the
			// header, even when no payload follows.
			long length = iStream.readLong();

			if ("AS2SERVER".equals(adapter)) { //adapter == this adapter
				if (BridgeGateController.getInstance().isAS2Enabled) { //this adapter is enabled
					if (BGProxyConstants.ACTION.TEST.name().equalsIgnoreCase(action) || BGProxyConstants.ACTION.ECHO.name().equalsIgnoreCase(action)) {
						try {
							if (BGProxyConstants.ACTION.TEST.name().equalsIgnoreCase(action)) {
								builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.TESTACK.name(), ""));
								builder.add(Long.valueOf(-999L));
							}
							else { //an ECHO just echoes what it reads
								// The echo reply repeats the request header and length, then the
								// bytes read back, up to length bytes.
								builder.add(buildRequestHeaderStr(adapter, action, filename));
								builder.add(Long.valueOf(length));
								// With a length of zero or less, no payload is read and the reply
								// carries only the header and length.
								if (length > 0L) {
									ByteArrayOutputStream boas = new ByteArrayOutputStream(); 
									byte [] buffer = new byte[1048576];
									int byteCounter = 0, totalBytesRead = 0;       
						
									while ((byteCounter = iStream.read(buffer, 0, 1048576)) > -1) {
										byte [] outBytes = new byte[byteCounter];
										System.arraycopy(buffer, 0, outBytes, 0, byteCounter);
							
										boas.write(outBytes);
										totalBytesRead += byteCounter;
										if (length == totalBytesRead) { break; }
									}
									builder.add(boas);
								}
							}
						}
						finally {
							if (null != oStream) { oStream.flush(); }
						}
					}
					else if (action != null && !action.isEmpty()) {
						if (BGProxyConstants.ACTION.DEL.name().equalsIgnoreCase(action)) { 
							try {
								String results = doDelete(adapter, filename);
								builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.DELACK.name(), results));
								builder.add(Long.valueOf(-999L));
							}
							finally {
								if (null != oStream) { oStream.flush(); }
							}
						}
						else if (BGProxyConstants.ACTION.DELFILE.name().equalsIgnoreCase(action)) {
							try {
								doDeletePendingFile(adapter, filename);
								builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.DELACK.name(), "Delete Pending File Called for " + filename));
								builder.add(Long.valueOf(-999L));
							}
							finally {
								if (null != oStream) { oStream.flush(); }
							}
						}
						else if (BGProxyConstants.ACTION.LISTAS2INBOX.name().equalsIgnoreCase(action)) { 
							try {
								StringBuilder sb = new StringBuilder("NO FILES FOUND");
								Log.debug(getClass(), "Checking " + BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH);
	
									String path = BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH;
									File as2Inbox = new File(path);
									if (as2Inbox.exists()) {
										File[] files;
										// sort the inbox files by last modified time
										files = as2Inbox.listFiles();
										// A null listing, when the inbox cannot be read, is
										// replaced by an empty array below, giving the "NO FILES
										// FOUND" reply.
										files = FileUtil.sortByLastModifiedTime(files, false);
										
										if (files == null) { files = new File[] {}; }

										if(files != null) {
											for(File file : files){
												if(file.isFile()) {
													if ("NO FILES FOUND".equalsIgnoreCase(sb.toString())) { sb = new StringBuilder(); }
													sb.append(file.getName());
													// Each regular file name is followed by U+001C;
													// subdirectories are left out of the list.
													sb.append("\u001c");
												}
											}
										}
									}
									builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.AS2INBX.name(), ""));

									// The payload is the UTF-8 bytes of the name list, and the
									// length sent is their byte count, not the character count.
									byte[] resultsData = sb.toString().getBytes("UTF8");

									builder.add(Long.valueOf((long)resultsData.length));
									builder.add(resultsData);
							}
							finally {
								if (null != oStream) { oStream.flush(); }
							}
						}
						else if (BGProxyConstants.ACTION.GET.name().equalsIgnoreCase(action)) { 
							try {
								builder.addAll(doGet(adapter, filename, oStream));
							}
							finally {
								if (null != oStream) { oStream.flush(); }
							}
						}
						else if (BGProxyConstants.ACTION.PUT.name().equalsIgnoreCase(action)) { 
							try {
								// length here is the byte count the client announced for the
								// upload, and it bounds how much doPut reads.
								String results = doPut(adapter, filename, iStream, length);
								builder.add(buildRequestHeaderStr(adapter, BGProxyConstants.ACTION.PUTACK.name(), results));
								builder.add(Long.valueOf(-999L));
							}
							finally {
								if (null != oStream) { oStream.flush(); }
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			Log.error(BGProxyCommandExecutor.class, "handleRequest() ", ex);
		}
		
		// An empty list results for a foreign or disabled adapter, an unknown action, or an
		// exception raised before any item was added.
		return builder.build();
	}
}
