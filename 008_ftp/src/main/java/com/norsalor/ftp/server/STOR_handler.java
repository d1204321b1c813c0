/*
 * Handles one FTP STOR upload for a ServerSession on its own thread and reports the result on that
 * session's control connection. The session calls init_vars and then starts run. run writes the
 * upload to a local file, relays it through this server to a remote server, or has a remote server
 * take it straight from the client, depending on the item's "local" property and stream_data.
 * Counters, speeds, current_loc, sfv and data_sock live on the calling session and are read and
 * written from here. Upload plugins are called before and after the transfer. When the transfer
 * ends, the thread parks until kill sets die_now.
 */
package com.norsalor.ftp.server;

import com.norsalor.util.log.Log;

import glguerin.io.FileForker;
import glguerin.io.NamingStrategyUnique;
import glguerin.macbinary.MBFileDecoder;
import glguerin.macbinary.MacBinaryReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Runnable that carries out one upload per run and then waits. Its public flags and sockets let
 * other threads pause it, stop it or inspect it while it works.
 */
class STOR_handler implements Runnable {
	/*
	 * This is the STOR handler for the ServerSession object.
	 */

	public boolean die_now = false;

	/**
	 * Becomes true once this transfer's kilobytes pass the quota. The copy loops stop on it, and
	 * the final reply then reports the quota instead of a normal end.
	 */
	public boolean quota_exceeded = false;

	/**
	 * Worked out again after every copy-loop pass from the speed limits and the session's
	 * pause_now. While it is true, the loops sleep 500 ms instead of reading.
	 */
	public boolean pause_transfer = false;

	/**
	 * Text of the failure reply. init_vars resets it to the default, and success paths set it to
	 * "". The endUpload plugin call treats "" as success.
	 */
	public String stop_message = "Transfer failed!";

	/**
	 * the_dir is the full target path, file name included, as passed to init_vars; run splits it
	 * into the_file_path and the_file_name.
	 */
	String the_dir, the_command_data, current_quota_dir;

	/**
	 * quota and dir_size are in kilobytes. quota comes from the session's get_quota, and -12345
	 * switches every quota test off. dir_size is file_length / 1024 for this transfer, so 513024
	 * bytes gives 501.
	 */
	int packet_size, quota = 0, dir_size = 0;

	/**
	 * Buffered reader over the client's data socket. It is closed on every exit path, and each
	 * close is wrapped so a second close does nothing.
	 */
	BufferedInputStream data_is = null;

	/**
	 * Local target file, opened in "rw" mode so a resumed upload can read back the bytes already
	 * stored for the CRC and then seek past them.
	 */
	RandomAccessFile of_stream = null;

	/**
	 * max_speed is the per-user limit in k/sec, checked against current_transfer_speed; a value of
	 * 0 or less turns the check off.
	 */
	int max_speed = 0, speed = 0;

	/**
	 * Resume offset at the start of the transfer; current_loc minus this gives the bytes moved by
	 * this transfer for the upload statistics.
	 */
	long starting_loc = 0;

	String the_file_path = "", the_file_name = "";

	/**
	 * Idle-timeout watcher started for each transfer and interrupted once the transfer finishes or
	 * the handler is killed.
	 */
	Thread idle_transfer_thread = null;

	ServerSession calling_thread = null;

	common common_code = null;

	String CRLF = "\r\n";

	/**
	 * Number of uploading users at the last check. When the count changes, the per-part speed
	 * baseline is reset, so the throttle measures speed since the change.
	 */
	int user_up_count = 0;

	/**
	 * Remote handler of the session, used for the control and data traffic of non-local items.
	 */
	remote_handler rh = null;

	/**
	 * Describes the target. run reads "real_path", "local", "root_dir" and "privs" from it, and
	 * single letters in "privs" switch features such as sfv checking and keeping older versions.
	 */
	Properties item;

	/**
	 * stream_data picks the relay path for remote items. pasv_connect skips sending the client's
	 * PORT string to the remote server on the direct path.
	 */
	boolean stream_data = false, pasv_connect = false;

	ServerStatus server_status_frame = null;

	/**
	 * True while run is working on a transfer. The direct remote path clears it early, because the
	 * data then does not pass through this server.
	 */
	public boolean active = false;

	/**
	 * Running CRC32 of every byte written or relayed. Its hex form becomes the session's sfv.
	 */
	public CRC32 crc = new CRC32();

	/**
	 * Listening socket from the session's passive setup, used on the relay path; it is closed if
	 * the remote server refuses PORT.
	 */
	public ServerSocket s_sock = null;

	/**
	 * Connection to the remote server's data port. The relay path polls until other code sets it.
	 */
	public Socket streamer = null;

	public STOR_handler() {
	}

	/**
	 * Must be called before the thread starts. It copies the session's shared objects, sets
	 * current_loc on both the session and here, and clears the CRC, sfv and stop_message left over
	 * from any earlier upload.
	 */
	public void init_vars(String the_dir, int packet_size, long current_loc,
						  ServerSession calling_thread, int max_speed, Properties item,
						  boolean stream_data, boolean pasv_connect) {
		this.the_dir = the_dir;
		this.packet_size = packet_size;
		this.max_speed = max_speed;
		this.calling_thread = calling_thread;
		// The session holds the live offset, which the copy loops advance; starting_loc keeps the
		// value at the start so the bytes of this transfer can be worked out later.
		this.calling_thread.current_loc = current_loc;
		starting_loc = current_loc;
		this.item = item;
		this.stream_data = stream_data;
		this.pasv_connect = pasv_connect;
		this.server_status_frame = this.calling_thread.server_status_frame;
		this.crc.reset();
		this.stop_message = "Transfer failed!";
		this.calling_thread.sfv = "";
		this.common_code = this.calling_thread.common_code;
		// If counting fails, user_up_count keeps its earlier value, and the first loop pass may
		// then reset the speed baseline.
		try {
			user_up_count = this.calling_thread.server_status_frame.count_users_up();
		} catch (Exception n) {
		}
		this.rh = this.calling_thread.rh;
		this.speed = 0;
	}

	/**
	 * Makes one pass for a transfer and then sleeps until die_now is set. Every exception that
	 * escapes is swallowed, and kill(null) runs at the end.
	 */
	public void run() {

		try {
			// After a transfer, the inner sleep loop only exits once die_now is true, so in
			// practice this loop body runs one time.
			while (!die_now) {
				if (calling_thread != null) {
					active = true;

					// The watcher gets the session and is named after the user, number and IP, so
					// it can be told apart in thread lists.
					idle_transfer_thread = new Thread(new IdleTransferKiller(calling_thread, 12000000));
					idle_transfer_thread.setName(calling_thread.current_user + ":(" + calling_thread.user_number + ")-" + calling_thread.user_ip + " (idle_transfer_timeout-STOR)");
					idle_transfer_thread.setPriority(Thread.MIN_PRIORITY);
					idle_transfer_thread.start();
					this.the_file_path = the_dir;

					// Splits at the last "/". For "/pub/a.txt" the name is "a.txt" and the path is
					// "/pub/"; with no "/" the name is the whole string and the path is "".
					this.the_file_name =
							this.the_file_path.substring(
									this.the_file_path.lastIndexOf("/") + 1,
									this.the_file_path.length()).trim();
					this.the_file_path =
							this.the_file_path.substring(0,
									this.the_file_path.lastIndexOf("/") + 1);
					dir_size = 0;
					// The quota is looked up by the directory part only, after the split.
					quota = calling_thread.get_quota((the_file_path));
					quota_exceeded = false;
					// Decoding happens after the split, so only the name part is decoded and
					// the_file_path stays as given.
					this.the_file_name = (common_code.url_decode(the_file_name));

					// Stored on the session so the plugins and the rest of the session can see
					// which file was last written.
					calling_thread.last_file_real_path = item.getProperty("real_path", "");
					calling_thread.last_file_name = common_code.last(item.getProperty("real_path", ""));
					//## Initiate any upload plugins'
					boolean pluginsOK = true;

					try {
						// Every plugin is asked in turn, and no plugin can stop the later ones
						// from being asked. If several refuse, stop_message names the last one. An
						// exception is logged and leaves pluginsOK as it was.
						Vector pluginList = common_code.getPlugins(server_status_frame.pluginCache);

						for (int x = 0; x < pluginList.size(); x++) {
							// Each plugin gets a fresh Properties carrying the real path, which
							// the session then fills in further.
							Properties p = new Properties();
							p.put("last_file_real_path", calling_thread.last_file_real_path);
							calling_thread.setPluginExtraInfo(p);
							if (!((BGFTP_PluginInterface) pluginList.elementAt(x)).startUpload(the_file_name, the_file_path, calling_thread.user, p)) {
								pluginsOK = false;
								stop_message = ((BGFTP_PluginInterface) pluginList.elementAt(x)).getClass().getName() + " plugin caused the upload to fail.";
							}
						}
					} catch (Exception _ex) {
						Log.exception(getClass(), _ex);
					}
					//## Plugins done

					if (!pluginsOK) {
						// A refusal ends this transfer with 550, and the time is recorded in
						// failed_commands.
						calling_thread.not_done =
								calling_thread.write_command("550", stop_message);
						calling_thread.failed_commands.addElement(String
								.valueOf((new Date()).getTime()));
					} else if (item.getProperty("local").equals("false")
							&& (the_file_name.indexOf('\r') >= 0 || the_file_name.indexOf('\n') >= 0)) {
						// A line break in the decoded name would end the STOR line on the remote control channel.
						calling_thread.not_done = calling_thread.write_command("550", "%STOR-bad%");
						calling_thread.failed_commands.addElement(String.valueOf((new Date()).getTime()));
					} else if ((item.getProperty("local"))
							.equals("false")) {
						// Relay path. The client sends to this server's data socket, and each
						// buffer is written on to a data connection the remote server makes back
						// to s_sock.
						if (this.stream_data) {
							try {
								BufferedOutputStream data_os;

								streamer = null;

								// os and is are the control-channel streams to the remote server;
								// replies are read from is with rh.read_str.
								BufferedOutputStream os = rh.get_os(
										item,
										the_dir,
										(Vector) calling_thread.user
												.get("dirs"),
										server_status_frame.redundant_load_list,
										false, false, 0, calling_thread.current_user);
								BufferedReader is;
								is = rh
										.get_is(
												item,
												the_dir,
												(Vector) calling_thread.user
														.get("dirs"),
												server_status_frame.redundant_load_list,
												false, false, 0, calling_thread.current_user);
								int bytes_read = 0;
								boolean send_ok = true;
								// Matches the remote server's transfer type to the client's mode
								// and expects a 200 reply.
								if (calling_thread.file_transfer_mode
										.equals("ASCII")) {
									send_ok = rh.send_data("TYPE A", "200",
											item.getProperty("root_dir"),
											item, false,
											(Vector) calling_thread.user
													.get("dirs"),
											server_status_frame.redundant_load_list,
											false, false, 0, calling_thread.current_user);
								} else {
									send_ok = rh.send_data("TYPE I", "200",
											item.getProperty("root_dir"),
											item, false,
											(Vector) calling_thread.user
													.get("dirs"),
											server_status_frame.redundant_load_list,
											false, false, 0, calling_thread.current_user);
								}
								// REST is only sent if TYPE succeeded, so the remote file resumes
								// at the same offset as the client's upload.
								if (send_ok) {
									send_ok = rh.send_data("REST "
											+ calling_thread.current_loc,
											"350",
											item.getProperty("root_dir"),
											item, false,
											(Vector) calling_thread.user
													.get("dirs"),
											server_status_frame.redundant_load_list,
											false, false, 0, calling_thread.current_user);
								}
								// A failed TYPE or REST only adds a warning continuation line to
								// the client's reply; the relay goes on.
								if (!send_ok) {
									calling_thread.not_done = calling_thread
											.write_command("150-%REST-error%");
								}
								// Opens a listening socket on this server. Its PORT-style address
								// is in "data_string" and the socket itself is in "server_socket".
								Properties pasv_stuff = calling_thread
										.do_pasv_command();
								s_sock = (ServerSocket) pasv_stuff
										.get("server_socket");
								// Built before PORT is sent but only started once the remote
								// server accepts PORT.
								Thread get_connected =
										new Thread(new MultiTasker(
												this.calling_thread,
												"remote_pasv_stor"));
								get_connected.setName(calling_thread.current_user + ":(" + calling_thread.user_number + ")-" + calling_thread.user_ip + " (remote_pasv_getting-STOR)");
								get_connected
										.setPriority(Thread.MIN_PRIORITY);
								// Tells the remote server to connect to this server's listening
								// socket for the data.
								send_ok = rh.send_data("PORT "
										+ pasv_stuff.getProperty("data_string"),
										"200", calling_thread.all_but_last(item.getProperty("root_dir")), item, true,
										(Vector) calling_thread.user
												.get("dirs"),
										server_status_frame.redundant_load_list,
										false, false, 0, calling_thread.current_user);
								if (send_ok) {
									get_connected.start();
									// Written raw rather than through send_data, so the reply is
									// read later from is, after the data connection exists.
									rh.write_str("STOR " + the_file_name + CRLF,
											os);
								} else {
									// The remote server refused PORT, so no data connection will come.
									s_sock.close();
									throw new Exception("Remote server refused PORT");
								}
								// Polls every 100 ms. The loop has no other exit than an exception
								// such as an interrupt.
								while (streamer == null) {
									Thread.sleep(100);
								}
								data_os = new BufferedOutputStream(streamer
										.getOutputStream());
								// Reads the client's upload from the session's own data socket.
								data_is = new BufferedInputStream(
										calling_thread.data_sock
												.getInputStream());
								String data = "";

								// Skips remote replies until the preliminary "150 " line, which
								// means the remote server is ready to receive.
								while (!data.startsWith("150 ")) {
									data = rh.read_str(is);
								}

								// Upload queue: while the session's pause_now is set, the client
								// gets progress lines every pass and the transfer waits.
								if (calling_thread.server_status_frame.BG("server_upload_queueing")) {
									long wait_time = (new Date()).getTime();
									// Position is 1-based and serves later as the divisor for the
									// stored average wait.
									int position = calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1;
									calling_thread.not_done = calling_thread.write_command("150-You are in a queue.  There are " + calling_thread.server_status_frame.IG("server_upload_queue_size") + " downloads allowed with a maximum queue of size " + calling_thread.server_status_frame.IG("server_upload_queue_size_max") + ".");
									int iterations;
									long cur_wait;
									String wait_formatted;

									// Each pass adds one byte to both the received and sent
									// counters of the session.
									while (calling_thread.pause_now) {
										calling_thread.bytes_received += 1;
										calling_thread.bytes_sent += 1;
										calling_thread.not_done = calling_thread.write_command("150-You are in currently in position " + (calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1) + " out of a queue of size " + calling_thread.server_status_frame.server_upload_queue.size() + ".");
										cur_wait = (new Date()).getTime() - wait_time;
										// Example: cur_wait 125000 ms gives 125000 / 60000 = 2
										// minutes and (125000 - 120000) / 1000 = 5 seconds, so "2
										// minutes, 5 seconds.".
										wait_formatted = cur_wait / 1000 + " seconds.";
										if (cur_wait > 60000) {
											wait_formatted = cur_wait / 60000 + " minutes, " + ((cur_wait - ((cur_wait / 60000) * 60000)) / 1000) + " seconds.";
										}
										calling_thread.not_done = calling_thread.write_command("150-You have been waiting " + wait_formatted);

										// The estimate is the stored per-slot wait times the
										// current position; with last_upload_wait 30000 at
										// position 2 it is 60000 ms, shown as "60 seconds."
										// because only values over 60000 switch to minutes.
										cur_wait = calling_thread.server_status_frame.IG("last_upload_wait") * (calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1);
										wait_formatted = cur_wait / 1000 + " seconds.";
										if (cur_wait > 60000) {
											wait_formatted = cur_wait / 60000 + " minutes, " + ((cur_wait - ((cur_wait / 60000) * 60000)) / 1000) + " seconds.";
										}
										calling_thread.not_done = calling_thread.write_command("150-Estimated wait is " + wait_formatted);
										iterations = 0;
										// Sleeps in 1 s steps for up to 60 s, leaving early once
										// pause_now clears so the upload can start at once.
										while (iterations++ < 60) {
											Thread.sleep(1000);
											if (!calling_thread.pause_now) break;
										}
									}
									// Stores the wait per queue slot. Waiting 90000 ms at position
									// 3 stores 30000, which feeds the estimate for the next queued
									// upload.
									calling_thread.server_status_frame.put_in("last_upload_wait", String.valueOf(((new Date()).getTime() - wait_time) / position));
								}// end upload queue

								// Start time for the overall speed figure. It is set after the
								// queue so the time spent waiting does not count.
								calling_thread.start_transfer_time =
										(new Date()).getTime();
								calling_thread.not_done =
										calling_thread
												.write_command(
														"150",
														"%STOR-start% (\""
																+ the_file_path
																+ the_file_name
																+ "\") S T O R");
								bytes_read = 0;
								calling_thread.file_length = 0;
								// Starts at packet_size; the loop may swap in a larger or smaller
								// buffer to match the measured speed.
								byte[] temp_array = new byte[packet_size];
								// Upper bound for the resized buffer: 1000000 bytes, or 200000 on
								// a Mac.
								int maxPackSize = 1000000;
								if (common_code.machine_is_mac()) maxPackSize = 200000;

								// Ends when the client closes the data connection (read returns
								// -1) or the quota is passed.
								while (bytes_read >= 0 && !quota_exceeded) {
									if (!pause_transfer) {
										float packPercent = (float) 0.0;
										// Ratio of one tenth of a second of data to the buffer
										// size. At 500 k/sec with an 8192-byte buffer it is 500 *
										// 1024 / 10 / 8192 = 6.25, so the buffer becomes 51200
										// bytes.
										packPercent = calling_thread.overall_transfer_speed * 1024.0F / 10.0F / temp_array.length;
										if ((packPercent > 1.5 || packPercent < .5) && packPercent > 0) {
											int newSize = 1024 * (int) calling_thread.overall_transfer_speed / 10;
											// Sizes of 1000 bytes or less, and sizes at or above
											// maxPackSize, are ignored, so very slow or very fast
											// links keep the current buffer.
											if (newSize > 1000 && newSize < maxPackSize)
												temp_array = new byte[newSize];
										}
										// A paused pass does not read, so the client's data waits
										// in the socket until pause_transfer clears.
										bytes_read = data_is.read(temp_array);
										if (bytes_read > 0) {
											data_os.write(temp_array, 0,
													bytes_read);
											this.crc.update(temp_array, 0,
													bytes_read);
											// Both counters grow, because the same bytes are
											// received from the client and sent on to the remote
											// server.
											calling_thread.bytes_sent +=
													bytes_read;
											calling_thread.bytes_received +=
													bytes_read;
											calling_thread.file_length +=
													bytes_read;
											server_status_frame.total_server_bytes_sent
													+= bytes_read;
											server_status_frame.total_server_bytes_received
													+= bytes_read;
											calling_thread.current_loc +=
													bytes_read;
											// Checked after each buffer; with quota 500, reaching
											// 513024 bytes gives dir_size 501, and the loop stops.
											dir_size = (int) (calling_thread.file_length / 1024);
											if (dir_size > quota
													&& quota != -12345)
												quota_exceeded = true;
										}
									} else {
										Thread.sleep(500);
									}
									try {
										// Average k/sec since start_transfer_time: bytes since the
										// start baseline, divided by whole elapsed seconds, then
										// by 1024.
										calling_thread.overall_transfer_speed =
												(calling_thread.bytes_received - calling_thread.start_transfer_byte_amount)
														/ ((((new Date())
														.getTime() - calling_thread.start_transfer_time)) / 1000)
														/ 1024;
									} catch (Exception e) {
										// Any other exception, such as one from the division, is
										// ignored and the earlier speed is kept; an interrupt is
										// thrown again so kill can end the transfer.
										if (String.valueOf(e).indexOf(
												"Interrupted") >= 0)
											throw e;
									}
									try {
										// Speed since the last part baseline; the throttle below
										// compares this one against max_speed.
										calling_thread.current_transfer_speed =
												(calling_thread.bytes_received - calling_thread.start_part_transfer_byte_amount)
														/ ((((new Date())
														.getTime() - calling_thread.start_part_transfer_time)) / 1000)
														/ 1024;
									} catch (Exception e) {
										if (String.valueOf(e).indexOf(
												"Interrupted") >= 0)
											throw e;
									}
									// Only with a server-wide limit: a change in the number of
									// uploading users resets the part baseline, so each user's
									// current speed is measured again from that moment.
									if (calling_thread.server_status_frame.IG("max_server_upload_speed") > 0) {
										int new_user_up_count = calling_thread.server_status_frame.count_users_up();
										if (user_up_count != new_user_up_count) {
											user_up_count = new_user_up_count;
											calling_thread.start_part_transfer_time =
													(new Date()).getTime();
											calling_thread.start_part_transfer_byte_amount =
													calling_thread.bytes_received;
										}
									}
									// Pauses when the user is at or over max_speed, when all
									// uploads together exceed the server limit, or when the
									// session asks for a pause; any limit of 0 is left out of the
									// test.
									if (calling_thread.current_transfer_speed >= max_speed
											&& max_speed > 0
											|| calling_thread.server_status_frame
											.calc_server_up_speeds() > calling_thread.server_status_frame
											.IG("max_server_upload_speed")
											&& calling_thread.server_status_frame
											.IG("max_server_upload_speed") > 0
											|| calling_thread.pause_now)
										pause_transfer = true;
									else
										pause_transfer = false;
								}
								// Closing the remote data stream marks the end of the file for the
								// remote server, which then sends its 226.
								data_os.flush();
								data_os.close();
								// Long.toHexString writes no leading zeros, so a CRC of 0x0A1B2C3D
								// becomes "A1B2C3D".
								calling_thread.sfv =
										Long.toHexString(this.crc.getValue())
												.toUpperCase();
								try {
									calling_thread.data_sock.close();
								} catch (Exception e) {
									if (String.valueOf(e).indexOf(
											"Interrupted") >= 0)
										throw e;
								}
								// Waits for the remote server to confirm the completed STOR before
								// asking for the size.
								while (!data.startsWith("226 ")) {
									data = rh.read_str(is);
								}
								os.write(("SIZE " + the_file_name + "\r\n")
										.getBytes());
								os.flush();
								// Stops at the size reply or at any 5xx error line.
								while ((!data.startsWith("213 ") && !data
										.startsWith("5"))) {
									data = rh.read_str(is);
								}
								try {
									// Takes the text after the first space, so "213 20480" gives
									// 20480. A 5xx line fails to parse and file_length keeps the
									// relayed byte count.
									calling_thread.file_length = Long.parseLong(
											data.substring(data.indexOf(" "))
													.trim());
								} catch (Exception e) {
									if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
								}
								// A quota stop still counts as an upload statistic, but with the
								// success flag false.
								if (quota_exceeded) {
									server_status_frame.add_upload_stat(
											calling_thread.listen_ip_port,
											calling_thread.listen_ip + ":"
													+ calling_thread.user_port,
											calling_thread.current_user,
											calling_thread.current_loc
													- starting_loc,
											Integer.parseInt(server_status_frame.change_vars_to_values(
													"%user_overall_transfer_speed%",
													calling_thread)),
											the_file_name, the_file_path,
											item.getProperty("root_dir"),
											false, calling_thread.sfv,
											calling_thread.SG("purge_partial_days"),
											calling_thread.SG("purge_days"),
											calling_thread.SG("purge_partial_move_to"),
											calling_thread.SG("purge_move_to"),
											calling_thread.BG("purge_partial_delete"),
											calling_thread.BG("purge_delete"),
											item.getProperty("privs").indexOf("{") >= 0,
											item.getProperty("privs").indexOf("[") >= 0);
									// Appends a line to the per-session upload log that is kept on
									// the session.
									calling_thread.session_uploads +=
											the_file_path
													+ the_file_name
													+ ":"
													+ calling_thread.file_length
													+ "bytes @ "
													+ calling_thread.overall_transfer_speed
													+ "k/sec. QUOTA EXCEEDED"
													+ CRLF;
									// Available space may be negative: quota 500 and dir_size 501
									// give "-1k.".
									calling_thread.not_done =
											calling_thread
													.write_command("226-Your quota has been exceeded.  Available: "
															+ (quota - dir_size)
															+ "k.");
									calling_thread.not_done =
											calling_thread.write_command("226",
													"%STOR-quota exceeded% (\""
															+ the_file_path
															+ the_file_name
															+ "\") STOR");
									calling_thread
											.do_event(
													"%STOR-quota exceeded% (\""
															+ the_file_path
															+ the_file_name
															+ "\") STOR",
													"STOR", the_file_path);
								} else {
									// The success flag is true, and the CRC string is recorded as
									// the sfv.
									server_status_frame.add_upload_stat(
											calling_thread.listen_ip_port,
											calling_thread.listen_ip + ":"
													+ calling_thread.user_port,
											calling_thread.current_user,
											calling_thread.current_loc
													- starting_loc,
											Integer.parseInt(server_status_frame.change_vars_to_values(
													"%user_overall_transfer_speed%",
													calling_thread)),
											the_file_name, the_file_path,
											item.getProperty("root_dir"),
											true, calling_thread.sfv,
											calling_thread.SG("purge_partial_days"),
											calling_thread.SG("purge_days"),
											calling_thread.SG("purge_partial_move_to"),
											calling_thread.SG("purge_move_to"),
											calling_thread.BG("purge_partial_delete"),
											calling_thread.BG("purge_delete"),
											item.getProperty("privs").indexOf("{") >= 0,
											item.getProperty("privs").indexOf("[") >= 0);
									// The server-wide uploaded_files counter is kept as a string
									// setting, so it is read, increased and stored back.
									server_status_frame.put_in(
											"uploaded_files",
											String
													.valueOf(server_status_frame.IG("uploaded_files") + 1));
									calling_thread.session_uploads +=
											the_file_path
													+ the_file_name
													+ ":"
													+ calling_thread.file_length
													+ "bytes @ "
													+ calling_thread.overall_transfer_speed
													+ "k/sec." + CRLF;
									// With quota -12345 there is no space line.
									if (quota != -12345) {
										calling_thread.not_done =
												calling_thread
														.write_command("226-Quota space available: "
																+ (quota - dir_size)
																+ "k.");
									}
									calling_thread.not_done =
											calling_thread
													.write_command("226-%STOR-speed%");
									calling_thread.not_done =
											calling_thread.write_command("226",
													"%STOR-end% (\""
															+ the_file_path
															+ the_file_name
															+ "\") STOR");
									calling_thread.do_event("%STOR-end% (\""
											+ the_file_path + the_file_name
											+ "\") STOR", "STOR", the_file_path);
								}
							} catch (Exception e) {
								// Any failure on the relay path is recorded with the fixed text
								// "FXP Transfer" in place of the CRC string, and the client gets
								// 550 with stop_message.
								server_status_frame
										.add_upload_stat(
												calling_thread.listen_ip_port,
												calling_thread.listen_ip
														+ ":"
														+ calling_thread.user_port,
												calling_thread.current_user,
												calling_thread.current_loc
														- starting_loc,
												Integer.parseInt(server_status_frame.change_vars_to_values(
														"%user_overall_transfer_speed%",
														calling_thread)),
												the_file_name, the_file_path,
												item
														.getProperty("root_dir"),
												false, "FXP Transfer",
												calling_thread.SG("purge_partial_days"),
												calling_thread.SG("purge_days"),
												calling_thread.SG("purge_partial_move_to"),
												calling_thread.SG("purge_move_to"),
												calling_thread.BG("purge_partial_delete"),
												calling_thread.BG("purge_delete"),
												item.getProperty("privs").indexOf("{") >= 0,
												item.getProperty("privs").indexOf("[") >= 0);
								calling_thread.session_uploads +=
										the_file_path + the_file_name + ":"
												+ calling_thread.file_length
												+ "bytes @ "
												+ calling_thread.overall_transfer_speed
												+ "k/sec. STREAM FAILED" + CRLF;
								calling_thread.add_log("Java Error:" + e,
										"STOR");
								calling_thread.not_done =
										calling_thread.write_command("550",
												stop_message);
							}
						} /* no streaming */
						else {
							// Direct path: the remote server connects straight to the client's
							// data port, so no file bytes pass through this server.
							try {
								// Cleared first, because this handler only waits for control
								// replies here and the pause or queue logic does not apply.
								active = false;
								calling_thread.pause_now = false;
								BufferedReader is;
								// Opens the control connection to the remote server; the replies
								// are read through the stream returned by get_is.
								rh.get_os(
										item,
										the_dir,
										(Vector) calling_thread.user
												.get("dirs"),
										server_status_frame.redundant_load_list,
										false, false, 0, calling_thread.current_user);
								int bytes_read = 0;
								is = rh
										.get_is(
												item,
												the_dir,
												(Vector) calling_thread.user
														.get("dirs"),
												server_status_frame.redundant_load_list,
												false, false, 0, calling_thread.current_user);
								boolean send_ok = true;
								if (calling_thread.file_transfer_mode
										.equals("ASCII")) {
									send_ok = rh.send_data("TYPE A", "200",
											item.getProperty("root_dir"),
											item, false,
											(Vector) calling_thread.user
													.get("dirs"),
											server_status_frame.redundant_load_list,
											false, false, 0, calling_thread.current_user);
								} else {
									send_ok = rh.send_data("TYPE I", "200",
											item.getProperty("root_dir"),
											item, false,
											(Vector) calling_thread.user
													.get("dirs"),
											server_status_frame.redundant_load_list,
											false, false, 0, calling_thread.current_user);
								}
								if (send_ok) {
									// The outcome of REST is not assigned, so send_ok still holds
									// the result of TYPE.
									rh.send_data("REST "
											+ calling_thread.current_loc,
											"350",
											item.getProperty("root_dir"),
											item, false,
											(Vector) calling_thread.user
													.get("dirs"),
											server_status_frame.redundant_load_list,
											false, false, 0, calling_thread.current_user);
								}

								// Stops the idle watcher before the wait for the remote 226, which
								// may take as long as the whole transfer.
								try {
									idle_transfer_thread.interrupt();
								} catch (Exception e) {
								}

								if (!send_ok) {
									calling_thread.not_done = calling_thread
											.write_command("150-%REST-error%");
								}
								// Passes on the PORT string the client last gave this server, so
								// the remote server connects to the client. When pasv_connect is
								// set, the connection is arranged another way and this step is
								// skipped.
								if (!pasv_connect) {
									send_ok = rh.send_data("PORT "
											+ calling_thread.last_port_string, "200",
											item.getProperty("root_dir"),
											item, false,
											(Vector) calling_thread.user
													.get("dirs"),
											server_status_frame.redundant_load_list,
											false, false, 0, calling_thread.current_user);
								}
								// The remote server must answer STOR with 150 before the client is
								// told to begin.
								if (send_ok) {
									send_ok = rh
											.send_data(
													"STOR " + the_file_name,
													"150",
													calling_thread
															.all_but_last(item
																	.getProperty("root_dir")),
													item, true,
													(Vector) calling_thread.user
															.get("dirs"),
													server_status_frame.redundant_load_list,
													false, false, 0, calling_thread.current_user);
								}
								if (send_ok) {
									int temp = 0;
									String data = "";

									calling_thread.start_transfer_time =
											(new Date()).getTime();
									calling_thread.not_done =
											calling_thread
													.write_command(
															"150",
															"%STOR-start% (\""
																	+ the_file_path
																	+ the_file_name
																	+ "\") S T O R");

									// Blocks until the remote server reports the stored file as
									// complete.
									while (!data.startsWith("226 ")) {
										data = rh.read_str(is);
									}
									// send_data_raw returns the reply line itself, so the size can
									// be taken from it.
									data =
											rh
													.send_data_raw(
															"SIZE "
																	+ the_file_name,
															"213",
															calling_thread
																	.all_but_last(item
																			.getProperty("root_dir")),
															item, true,
															(Vector) calling_thread.user
																	.get("dirs"),
															server_status_frame.redundant_load_list,
															false, false, 0, calling_thread.current_user);
									// Drops the reply code; "213 50000" leaves "50000".
									data =
											data.substring(
													data.indexOf(" ")).trim();

									// The bytes moved in this transfer are the remote size minus
									// the resume offset: a size of 50000 at current_loc 20000
									// gives 30000. A parse error leaves temp at 0.
									try {
										temp = Integer.parseInt(data)
												- (int) (calling_thread.current_loc);
									} catch (Exception e) {
										if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
									}
									bytes_read = temp;
									// Only the sent counter of the session and the server totals
									// grow here; bytes_received of the session is left as it was.
									calling_thread.bytes_sent += bytes_read;
									server_status_frame.total_server_bytes_sent +=
											bytes_read;
									server_status_frame.total_server_bytes_received
											+= bytes_read;
									calling_thread.current_loc += bytes_read;
									// Total file length on the remote server, worked out as the
									// bytes moved plus the offset where this transfer started.
									calling_thread.file_length =
											bytes_read + starting_loc;
									// Adds to dir_size instead of setting it, because this path
									// has no loop that sets it.
									dir_size += bytes_read / 1024;
									try {
										// bytes_received did not change on this path, so this
										// average may stay at its earlier value.
										calling_thread.overall_transfer_speed =
												(calling_thread.bytes_received - calling_thread.start_transfer_byte_amount)
														/ ((((new Date())
														.getTime() - calling_thread.start_transfer_time)) / 1000)
														/ 1024;
									} catch (Exception e) {
										if (String.valueOf(e).indexOf(
												"Interrupted") >= 0)
											throw e;
									}
									// A completed direct transfer is recorded as successful, with
									// "FXP Transfer" in place of a CRC.
									server_status_frame
											.add_upload_stat(
													calling_thread.listen_ip_port,
													calling_thread.listen_ip
															+ ":"
															+ calling_thread.user_port,
													calling_thread.current_user,
													calling_thread.current_loc
															- starting_loc,
													Integer.parseInt(server_status_frame.change_vars_to_values(
															"%user_overall_transfer_speed%",
															calling_thread)),
													the_file_name,
													the_file_path,
													item
															.getProperty("root_dir"),
													true, "FXP Transfer",
													calling_thread.SG("purge_partial_days"),
													calling_thread.SG("purge_days"),
													calling_thread.SG("purge_partial_move_to"),
													calling_thread.SG("purge_move_to"),
													calling_thread.BG("purge_partial_delete"),
													calling_thread.BG("purge_delete"),
													item.getProperty("privs").indexOf("{") >= 0,
													item.getProperty("privs").indexOf("[") >= 0);
									server_status_frame.put_in(
											"uploaded_files",
											String
													.valueOf(server_status_frame.IG("uploaded_files") + 1));
									calling_thread.session_uploads +=
											the_file_path
													+ the_file_name
													+ ":"
													+ calling_thread.file_length
													+ "bytes @ "
													+ calling_thread.overall_transfer_speed
													+ "k/sec." + CRLF;
									calling_thread.not_done =
											calling_thread
													.write_command("226-%STOR-speed%");
									calling_thread.not_done =
											calling_thread.write_command("226",
													"%STOR-end% (\""
															+ the_file_path
															+ the_file_name
															+ "\") STOR");
									calling_thread.do_event("%STOR-end% (\""
											+ the_file_path + the_file_name
											+ "\") STOR", "STOR", the_file_path);
									// An empty stop_message tells the endUpload plugins that the
									// upload succeeded.
									stop_message = "";
								} else {
									// A TYPE, PORT or STOR refusal is recorded as a failed upload,
									// and the client gets 550.
									server_status_frame
											.add_upload_stat(
													calling_thread.listen_ip_port,
													calling_thread.listen_ip
															+ ":"
															+ calling_thread.user_port,
													calling_thread.current_user,
													calling_thread.current_loc
															- starting_loc,
													Integer.parseInt(server_status_frame.change_vars_to_values(
															"%user_overall_transfer_speed%",
															calling_thread)),
													the_file_name,
													the_file_path,
													item
															.getProperty("root_dir"),
													false, "FXP Transfer",
													calling_thread.SG("purge_partial_days"),
													calling_thread.SG("purge_days"), calling_thread.SG("purge_partial_move_to"), calling_thread.SG("purge_move_to"),
													calling_thread.BG("purge_partial_delete"), calling_thread.BG("purge_delete"), item.getProperty("privs").indexOf("{") >= 0, item.getProperty("privs").indexOf("[") >= 0);
									calling_thread.session_uploads +=
											the_file_path + the_file_name + ":"
													+ calling_thread.file_length
													+ "bytes @ "
													+ calling_thread.overall_transfer_speed
													+ "k/sec. FXP FAILED" + CRLF;
									calling_thread.not_done =
											calling_thread.write_command("550",
													"%STOR-fxp failed%");
									calling_thread.failed_commands.addElement(String
											.valueOf((new Date())
													.getTime()));
								}
							} catch (Exception e) {
								// An exception on the direct path is recorded the same way,
								// followed by a 550 reply with stop_message.
								server_status_frame
										.add_upload_stat(
												calling_thread.listen_ip_port,
												calling_thread.listen_ip
														+ ":"
														+ calling_thread.user_port,
												calling_thread.current_user,
												calling_thread.current_loc
														- starting_loc,
												Integer.parseInt(server_status_frame.change_vars_to_values(
														"%user_overall_transfer_speed%",
														calling_thread)),
												the_file_name, the_file_path,
												item
														.getProperty("root_dir"),
												false, "FXP Transfer", calling_thread.SG("purge_partial_days"),
												calling_thread.SG("purge_days"),
												calling_thread.SG("purge_partial_move_to"),
												calling_thread.SG("purge_move_to"),
												calling_thread.BG("purge_partial_delete"),
												calling_thread.BG("purge_delete"),
												item.getProperty("privs").indexOf("{") >= 0,
												item.getProperty("privs").indexOf("[") >= 0);
								calling_thread.session_uploads +=
										the_file_path + the_file_name + ":"
												+ calling_thread.file_length
												+ "bytes @ "
												+ calling_thread.overall_transfer_speed
												+ "k/sec. FAILED" + CRLF;
								calling_thread.add_log("Java Error:" + e,
										"STOR");
								calling_thread.not_done =
										calling_thread.write_command("550",
												stop_message);
							}
						}
					} // end remote
					else {

						// Local path: waits up to 100 × 100 ms = 10 s for the session to set up
						// the data socket.
						int loop_times = 0;
						// Put the ports in play!
						while (calling_thread.data_sock == null && loop_times++ < 100) {
							Thread.sleep(100);
						}
						// No data connection after 10 s: replies 550 and records the failure,
						// without opening the file.
						if (calling_thread.data_sock == null) {
							calling_thread.not_done = calling_thread.write_command("550", "%PORT-fail_question%" + CRLF + "%PORT-no_data_connection%");
							calling_thread.failed_commands.addElement(String.valueOf((new Date()).getTime()));
						} else {
							// PATH OK, we have the port, lets GO!
							if (quota != -12345)
								calling_thread.not_done = calling_thread.write_command("150-Quota space available: " + (quota - dir_size) + "k.");
							// Before the upload starts, the client sees its quota, download
							// allowance and ratio balance as 150 continuation lines.
							if (calling_thread.IG("max_download_amount") != 0) {
								calling_thread.not_done = calling_thread.write_command("150-Max Download.  Sent:" + (calling_thread.bytes_sent / 1024) + "k.  Max:" + calling_thread.IG("max_download_amount") + "k.  Available:" + ((calling_thread.IG("max_download_amount")) - (calling_thread.bytes_sent / 1024)) + "k.");
							}
							// Available = (received × ratio − sent) / 1024: ratio 3 with 1024000
							// bytes received and 2560000 sent gives (3072000 − 2560000) / 1024 =
							// 500k.
							if (calling_thread.IG("ratio") != 0) {
								calling_thread.not_done =
										calling_thread
												.write_command("150-Ratio is "
														+ calling_thread
														.IG("ratio")
														+ " to 1. Received:"
														+ (calling_thread.bytes_received + calling_thread.ratio_bytes_received)
														/ 1024
														+ "k Sent:"
														+ (calling_thread.bytes_sent + calling_thread.ratio_bytes_sent)
														/ 1024
														+ "k.  Available:"
														+ ((calling_thread.bytes_received + calling_thread.ratio_bytes_received)
														* (calling_thread.IG("ratio")) - (calling_thread.bytes_sent + calling_thread.ratio_bytes_sent))
														/ 1024 + "k.");
							}
							// Same queue wait as on the relay path, but held before the target
							// file is touched.
							if (calling_thread.server_status_frame.BG("server_upload_queueing")) {
								long wait_time = (new Date()).getTime();
								int position = calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1;
								calling_thread.not_done = calling_thread.write_command("150-You are in a queue.  There are " + calling_thread.server_status_frame.IG("server_upload_queue_size") + " downloads allowed with a maximum queue of size " + calling_thread.server_status_frame.IG("server_upload_queue_size_max") + ".");
								int iterations;
								long cur_wait;
								String wait_formatted;

								while (calling_thread.pause_now) {
									calling_thread.bytes_received += 1;
									calling_thread.bytes_sent += 1;
									calling_thread.not_done = calling_thread.write_command("150-You are in currently in position " + (calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1) + " out of a queue of size " + calling_thread.server_status_frame.server_upload_queue.size() + ".");
									cur_wait = (new Date()).getTime() - wait_time;
									wait_formatted = cur_wait / 1000 + " seconds.";
									if (cur_wait > 60000) {
										wait_formatted = cur_wait / 60000 + " minutes, " + ((cur_wait - ((cur_wait / 60000) * 60000)) / 1000) + " seconds.";
									}
									calling_thread.not_done = calling_thread.write_command("150-You have been waiting " + wait_formatted);

									cur_wait = calling_thread.server_status_frame.IG("last_upload_wait") * (calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1);
									wait_formatted = cur_wait / 1000 + " seconds.";
									if (cur_wait > 60000) {
										wait_formatted = cur_wait / 60000 + " minutes, " + ((cur_wait - ((cur_wait / 60000) * 60000)) / 1000) + " seconds.";
									}
									calling_thread.not_done = calling_thread.write_command("150-Estimated wait is " + wait_formatted);

									iterations = 0;
									while (iterations++ < 60) {
										Thread.sleep(1000);
										if (!calling_thread.pause_now) break;
									}
								}
								// end of queuing loop...set the last_wait
								calling_thread.server_status_frame.put_in("last_upload_wait", String.valueOf(((new Date()).getTime() - wait_time) / position));
							}// end upload queue

							// The final 150 reply tells the client to start sending.
							calling_thread.not_done = calling_thread.write_command("150", "%STOR-start% (\"" + the_file_path + the_file_name + "\") S T O R");
							try {
								data_is = new BufferedInputStream(calling_thread.data_sock.getInputStream());
								if (calling_thread.file_transfer_mode.equals("ASCII")) {
									if (common_code.machine_is_mac()) {
									}
								}
								// Only a fresh upload (offset 0) replaces an existing file; a
								// resume keeps it and appends.
								if (calling_thread.current_loc == 0) {
									File deleter = new File(item.getProperty("real_path"));

									// Without the "v" privilege, the old file is kept under the
									// first free numbered name: with a.txt.1 already present, it
									// becomes a.txt.2.
									if (deleter.exists() && item.getProperty("privs").indexOf("v") < 0) {
										try {
											int fileNameInt = 1;

											while (new File(item.getProperty("real_path") + "." + fileNameInt).exists())
												fileNameInt++;

											new File(item.getProperty("real_path")).renameTo(new File(item.getProperty("real_path") + "." + fileNameInt));
										} catch (Exception e) {
											if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
										}
									}
									// The path is tested again, so after a rename nothing is found
									// and nothing is deleted. A file still present is deleted, and
									// its size is first added back to the quota: a 2048-byte file
									// returns 2k.
									if (deleter.exists()) {
										try {
											int quota2 = calling_thread.get_quota(the_dir);
											if (quota2 != -12345) quota2 += (int) (common_code.get_file_size(deleter) / 1024);
											if (quota2 != -12345) calling_thread.set_quota(the_dir, quota2);
										} catch (Exception e) {
											if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
										}
										deleter.delete();
									}
								}
								if (common_code.machine_is_mac()) {
								}
								// These flags pick the final reply: type or content mismatch and
								// sfv failure reject the file, while sfv_good only adds a
								// confirmation line.
								boolean file_content_failed = false, sfv_failed = false, sfv_good = false, file_type_failed = false;
								// The path is uppercased so the comparison with the verifier
								// suffixes ignores case.
								String verify_content1 = "", verify_content2 = "", verify_content3 = "", verify_content4 = "",
										verify_content5 = "", the_file_type = "", type_creator_code = "", file_stuff = item.getProperty("real_path").toUpperCase();
								try {
									// Each server setting whose key starts with "file_verifier_"
									// names a file suffix together with a content rule for files
									// ending in that suffix.
									Enumeration the_list = server_status_frame.server_settings.propertyNames();
									String cur;
									// With forced checking, a file whose name ends in none of the
									// verifier suffixes is rejected as a type mismatch.
									if (server_status_frame.BG("force_file_ext_checking")) {
										file_type_failed = true;
									}
									while (the_list.hasMoreElements()) {
										cur = the_list.nextElement().toString();
										if (cur.startsWith("file_verifier_")) {

											// The key "file_verifier_.zip" becomes ".ZIP" and
											// matches any real path ending in that suffix,
											// whatever its case.
											if (file_stuff.endsWith((cur.toUpperCase()).substring("file_verifier_".length()))) {
												file_type_failed = false;
												String data = server_status_frame.SG(cur);
												// After 8 leading characters, the setting holds up
												// to five entries, each one a length character
												// followed by that many characters: "TYPECRTR" +
												// char 3 + "abc" + char 2 + "xy" gives "abc" and
												// then "xy". Running off the end stops parsing and
												// leaves the remaining entries empty.
												int loc = 8, len = 0;

												try {
													len = (int) data.charAt(loc);
													verify_content1 = data.substring(loc + 1, loc + len + 1);
													loc += len + 1;
													len = (int) data.charAt(loc);
													verify_content2 = data.substring(loc + 1, loc + len + 1);
													loc += len + 1;
													len = (int) data.charAt(loc);
													verify_content3 = data.substring(loc + 1, loc + len + 1);
													loc += len + 1;
													len = (int) data.charAt(loc);
													verify_content4 = data.substring(loc + 1, loc + len + 1);
													loc += len + 1;
													len = (int) data.charAt(loc);
													verify_content5 = data.substring(loc + 1, loc + len + 1);
												} catch (Exception e) {
													if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
												}
												// The first four characters are the expected file
												// type and the first eight the type plus creator.
												the_file_type = data.substring(0, 4);
												type_creator_code = data.substring(0, 8);
												// Only the first matching key is used. Properties
												// enumerates in no fixed order, so when several
												// suffixes match, which one applies is not defined.
												break;
											}
										}
									}
								} catch (Exception ee) {
									if (String.valueOf(ee).indexOf("Interrupted") >= 0) throw ee;
								}
								File file_var = new File(item.getProperty("real_path"));
								// The file is created if missing and opened without truncation, so
								// resumed data lands after the existing bytes.
								of_stream = new RandomAccessFile(item.getProperty("real_path"), "rw");
								if (!common_code.machine_is_mac() && common_code.machine_is_x()
										&& !type_creator_code.equals("")) {
								}
								int bytes_read = 0;
								byte[] temp_array = new byte[packet_size];
								long amount_read = 0;

								// On a resume with sfv checking, feed the bytes already on disk into the CRC.
								if (item.getProperty("privs").indexOf("s") >= 0) {
									while (amount_read < calling_thread.current_loc) {
										if (packet_size > calling_thread.current_loc - amount_read)
											temp_array = new byte[(int) (calling_thread.current_loc - amount_read)];
										bytes_read = of_stream.read(temp_array);
										amount_read += bytes_read;
										this.crc.update(temp_array, 0, bytes_read);
									}
									// The buffer is put back to packet_size because the last
									// resume read may have shrunk it.
									temp_array = new byte[packet_size];
								}
								// Writes start exactly at the resume offset; for a fresh upload
								// that offset is 0.
								of_stream.seek(calling_thread.current_loc);
								// Baselines for both speed figures are taken from the session
								// counters now, so earlier traffic in the session does not count.
								calling_thread.file_length = 0;
								calling_thread.start_transfer_time =
										(new Date()).getTime();
								calling_thread.start_part_transfer_time =
										(new Date()).getTime();
								calling_thread.start_transfer_byte_amount =
										calling_thread.bytes_received;
								calling_thread.start_part_transfer_byte_amount =
										calling_thread.bytes_received;
								// Binary uploads are checked on their first buffer and then
								// copied. A type mismatch skips both the binary and ASCII
								// branches, leaving an empty or partial file for the rejection
								// step to delete.
								if (calling_thread.file_transfer_mode
										.equals("BINARY")
										&& !file_type_failed) {
									// The first buffer is read before the loop so its header can
									// be checked before anything is written.
									bytes_read = data_is.read(temp_array);
									// The server limit is read once here and reused in every pass
									// of this loop.
									int max_server_upload_speed = server_status_frame.IG("max_server_upload_speed");
									// Built from the whole array, not just the bytes read, so the
									// substring below stays in range whenever packet_size is at
									// least 69.
									String tester = new String(temp_array);
									// Characters 65 to 68 are where a MacBinary header holds the
									// four-character file type; a match accepts the upload without
									// the prefix checks.
									if (
											tester.substring(65, 69).equals(
													the_file_type)) {
									} else {
										// Otherwise the buffer must start with any one non-empty
										// verifier entry, or every entry must be empty.
										file_content_failed = true;
										if (tester.startsWith(verify_content1)
												&& !verify_content1
												.equals("")) {
											file_content_failed = false;
										} else if (tester
												.startsWith(verify_content2)
												&& !verify_content2.equals("")) {
											file_content_failed = false;
										} else if (tester
												.startsWith(verify_content3)
												&& !verify_content3.equals("")) {
											file_content_failed = false;
										} else if (tester
												.startsWith(verify_content4)
												&& !verify_content4.equals("")) {
											file_content_failed = false;
										} else if (tester
												.startsWith(verify_content5)
												&& !verify_content5.equals("")) {
											file_content_failed = false;
										} else if (verify_content1.equals("")
												&& verify_content2.equals("")
												&& verify_content3.equals("")
												&& verify_content4.equals("")
												&& verify_content5.equals("")) {
											file_content_failed = false;
										}
									}
									if (!file_content_failed) {
										int maxPackSize = 1000000;
										if (common_code.machine_is_mac()) maxPackSize = 200000;
										// The buffer from the previous read is written first and
										// then refilled, so the header buffer read above is
										// written like any other.
										while (bytes_read > 0
												&& !quota_exceeded) {

											if (!pause_transfer) {
												of_stream.write(temp_array, 0,
														bytes_read);
												this.crc.update(temp_array, 0,
														bytes_read);
												calling_thread.bytes_received
														+= bytes_read;
												calling_thread.file_length +=
														bytes_read;
												server_status_frame.total_server_bytes_received
														+= bytes_read;
												calling_thread.current_loc +=
														bytes_read;
												dir_size = (int) (calling_thread.file_length / 1024);
												if (dir_size > quota
														&& quota != -12345)
													quota_exceeded = true;
												float packPercent = (float) 0.0;
												// Same buffer resizing as on the relay path, done
												// after the write so the next read uses the new
												// size.
												packPercent = calling_thread.overall_transfer_speed * 1024.0F / 10.0F / temp_array.length;
												if ((packPercent > 1.5 || packPercent < .5) && packPercent > 0) {
													int newSize = 1024 * (int) calling_thread.overall_transfer_speed / 10;
													if (newSize > 1000 && newSize < maxPackSize)
														temp_array = new byte[newSize];
												}
												// -1 at end of stream ends the loop; a paused pass
												// keeps the current buffer for the next pass.
												bytes_read = data_is.read(temp_array);
											} else {
												Thread.sleep(500);
											}
											try {
												calling_thread.overall_transfer_speed =
														(calling_thread.bytes_received - calling_thread.start_transfer_byte_amount)
																/ ((((new Date())
																.getTime() - calling_thread.start_transfer_time)) / 1000)
																/ 1024;
											} catch (Exception e) {
												if (String
														.valueOf(e)
														.indexOf(
																"Interrupted") >= 0)
													throw e;
											}

											try {
												calling_thread.current_transfer_speed =
														(calling_thread.bytes_received - calling_thread.start_part_transfer_byte_amount)
																/ ((((new Date())
																.getTime() - calling_thread.start_part_transfer_time)) / 1000)
																/ 1024;
											} catch (Exception e) {
												if (String
														.valueOf(e)
														.indexOf(
																"Interrupted") >= 0)
													throw e;
											}
											if (max_server_upload_speed > 0) {
												int new_user_up_count = calling_thread.server_status_frame.count_users_up();
												if (user_up_count != new_user_up_count) {
													user_up_count = new_user_up_count;
													calling_thread.start_part_transfer_time =
															(new Date()).getTime();
													calling_thread.start_part_transfer_byte_amount =
															calling_thread.bytes_received;
												}
											}

											if (calling_thread.current_transfer_speed >= max_speed && max_speed > 0 || calling_thread.server_status_frame .calc_server_up_speeds() > max_server_upload_speed && max_server_upload_speed > 0 || calling_thread.pause_now)
												pause_transfer = true;
											else
												pause_transfer = false;
										}
									}// content is good
									// Closing the stream and then the data socket tells the client
									// the server has finished receiving.
									data_is.close();
									try {
										calling_thread.data_sock.close();
									} catch (Exception e) {
										if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
									}
								}// end binary
								else if (!file_type_failed) {// ascii
									// ASCII uploads are read line by line, and line endings are
									// rewritten as each line is stored.
									BufferedReader data_is_ascii = new BufferedReader(new InputStreamReader(calling_thread.data_sock.getInputStream()));
									bytes_read = 0;

									// Every non-empty verifier entry must be a prefix of the first
									// line, unlike the binary check, where one matching entry is
									// enough.
									String read_str = data_is_ascii.readLine();
									if (!verify_content1.equals("") && !read_str.startsWith(verify_content1)) {
										file_content_failed = true;
									} else if (!verify_content2.equals("") && !read_str.startsWith(verify_content2)) {
										file_content_failed = true;
									} else if (!verify_content3.equals("") && !read_str.startsWith(verify_content3)) {
										file_content_failed = true;
									} else if (!verify_content4.equals("") && !read_str.startsWith(verify_content4)) {
										file_content_failed = true;
									} else if (!verify_content5.equals("") && !read_str.startsWith(verify_content5)) {
										file_content_failed = true;
									}
									// The first line gets the JVM's line separator. An empty
									// upload gives -1 and skips the loop.
									if (read_str != null) {
										read_str += System.getProperties().getProperty("line.separator");
										bytes_read = read_str.length();
									} else
										bytes_read = -1;
									if (!file_content_failed) {
										// bytes_read only serves as the loop condition here; the
										// stored count comes from the encoded bytes of each line.
										while (bytes_read > 0 && !quota_exceeded) {
											if (!pause_transfer) {
												// getBytes uses the platform charset, so the stored
												// length can differ from the character count when
												// lines hold non-ASCII text.
												temp_array = read_str.getBytes();
												bytes_read = temp_array.length;

												of_stream.write(temp_array, 0, bytes_read);
												this.crc.update(temp_array, 0, bytes_read);
												calling_thread.bytes_received += bytes_read;
												calling_thread.file_length += bytes_read;
												calling_thread.current_loc += bytes_read;
												server_status_frame.total_server_bytes_received += (long) bytes_read;
												dir_size = (int) (calling_thread.file_length / 1024);
												if (dir_size > quota && quota != -12345) quota_exceeded = true;
												// Later lines end with "\r" on a Mac and with CRLF
												// elsewhere.
												read_str = data_is_ascii.readLine();
												if (read_str != null) {
													if (common_code.machine_is_mac()) {
														read_str += "\r";
													} else
														read_str += CRLF;
													bytes_read = read_str.length();
												} else
													bytes_read = -1;
											} else {
												Thread.sleep(500);
											}
											try {
												calling_thread.overall_transfer_speed =
														(calling_thread.bytes_received - calling_thread.start_transfer_byte_amount)
																/ ((((new Date())
																.getTime() - calling_thread.start_transfer_time)) / 1000)
																/ 1024;
											} catch (Exception e) {
												if (String
														.valueOf(e)
														.indexOf(
																"Interrupted") >= 0)
													throw e;
											}

											try {
												calling_thread.current_transfer_speed =
														(calling_thread.bytes_received - calling_thread.start_part_transfer_byte_amount)
																/ ((((new Date())
																.getTime() - calling_thread.start_part_transfer_time)) / 1000)
																/ 1024;
											} catch (Exception e) {
												if (String
														.valueOf(e)
														.indexOf(
																"Interrupted") >= 0)
													throw e;
											}
											if (server_status_frame.IG("max_server_upload_speed") > 0) {
												int new_user_up_count = calling_thread.server_status_frame.count_users_up();
												if (user_up_count != new_user_up_count) {
													user_up_count = new_user_up_count;
													calling_thread.start_part_transfer_time =
															(new Date()).getTime();
													calling_thread.start_part_transfer_byte_amount =
															calling_thread.bytes_received;
												}
											}

											if (calling_thread.current_transfer_speed >= max_speed && max_speed > 0 || calling_thread.server_status_frame .calc_server_up_speeds() > calling_thread.server_status_frame.IG("max_server_upload_speed") && calling_thread.server_status_frame.IG("max_server_upload_speed") > 0 || calling_thread.pause_now)
												pause_transfer = true;
											else
												pause_transfer = false;
										}
									}
									// data_is wraps the same socket input stream that the line
									// reader uses, so closing it ends the stream.
									data_is.close();
									try {
										calling_thread.data_sock.close();
									} catch (Exception ee) {
										if (String.valueOf(ee).indexOf(
												"Interrupted") >= 0)
											throw ee;
									}
								}// end ascii

								// The CRC covers the resumed bytes read from disk and everything
								// received here.
								calling_thread.sfv =
										Long.toHexString(this.crc.getValue())
												.toUpperCase();
								// With the "s" privilege, the CRC is compared with the value from
								// get_sfv for this path. An empty value sets neither flag, a match
								// sets sfv_good, and any other value sets sfv_failed.
								if ((item.getProperty("privs"))
										.indexOf("s") >= 0) {
									String file_sfv =
											common_code
													.get_sfv(item
															.getProperty("real_path"));
									if (!file_sfv.equals("")
											&& file_sfv
											.equals(calling_thread.sfv))
										sfv_good = true;
									else if (!file_sfv.equals(""))
										sfv_failed = true;
								}
								// The file is closed before MacBinary decoding, which may rename
								// and replace it.
								of_stream.close();
								String message_string = this.decode_a_file();

								// Outcomes are checked in this order: quota, content, type, then
								// sfv failure with the "y" privilege. Only the first one that
								// applies is reported.
								if (quota_exceeded) {

									server_status_frame
											.add_upload_stat(
													calling_thread.listen_ip_port,
													calling_thread.listen_ip
															+ ":"
															+ calling_thread.user_port,
													calling_thread.current_user,
													calling_thread.current_loc
															- starting_loc,
													Integer.parseInt(server_status_frame.change_vars_to_values(
															"%user_overall_transfer_speed%",
															calling_thread)),
													the_file_name,
													the_file_path,
													item
															.getProperty("real_path"),
													false, calling_thread.sfv,
													calling_thread.SG("purge_partial_days"),
													calling_thread.SG("purge_days"),
													calling_thread.SG("purge_partial_move_to"),
													calling_thread.SG("purge_move_to"),
													calling_thread.BG("purge_partial_delete"),
													calling_thread.BG("purge_delete"),
													item.getProperty("privs").indexOf("{") >= 0,
													item.getProperty("privs").indexOf("[") >= 0);
									calling_thread.session_uploads +=
											the_file_path + the_file_name + ":"
													+ calling_thread.file_length
													+ "bytes @ "
													+ calling_thread.overall_transfer_speed
													+ "k/sec. QUOTA EXCEEDED"
													+ CRLF;

									calling_thread.not_done =
											calling_thread
													.write_command("226-Your quota has been exceeded.  Available: "
															+ (quota - dir_size)
															+ "k.");
									calling_thread.not_done =
											calling_thread.write_command("226",
													"%STOR-quota exceeded% (\""
															+ the_file_path
															+ the_file_name
															+ "\") STOR");
									calling_thread
											.do_event(
													"%STOR-quota exceeded% (\""
															+ the_file_path
															+ the_file_name
															+ "\") STOR",
													"STOR", the_file_path);
								} else if (file_content_failed) {
									// A content mismatch is recorded as failed, and the stored
									// file is deleted.
									server_status_frame
											.add_upload_stat(
													calling_thread.listen_ip_port,
													calling_thread.listen_ip
															+ ":"
															+ calling_thread.user_port,
													calling_thread.current_user,
													calling_thread.current_loc
															- starting_loc,
													Integer.parseInt(server_status_frame.change_vars_to_values(
															"%user_overall_transfer_speed%",
															calling_thread)),
													the_file_name,
													the_file_path,
													item
															.getProperty("real_path"),
													false, calling_thread.sfv,
													calling_thread.SG("purge_partial_days"),
													calling_thread.SG("purge_days"),
													calling_thread.SG("purge_partial_move_to"),
													calling_thread.SG("purge_move_to"),
													calling_thread.BG("purge_partial_delete"),
													calling_thread.BG("purge_delete"),
													item.getProperty("privs").indexOf("{") >= 0,
													item.getProperty("privs").indexOf("[") >= 0);
									calling_thread.session_uploads +=
											the_file_path + the_file_name + ":"
													+ calling_thread.file_length
													+ "bytes @ "
													+ calling_thread.overall_transfer_speed
													+ "k/sec. FILE CONTENT MISMATCH (rejected)"
													+ CRLF;
									calling_thread.not_done =
											calling_thread.write_command("226",
													"%STOR-content match failed% (\""
															+ the_file_path
															+ the_file_name
															+ "\") STOR");
									try {
										file_var.delete();
									} catch (Exception e) {
										if (String.valueOf(e).indexOf(
												"Interrupted") >= 0)
											throw e;
									}
								} else if (file_type_failed) {
									// A type mismatch under forced extension checking is handled
									// the same way: failure recorded and file deleted.
									server_status_frame
											.add_upload_stat(
													calling_thread.listen_ip_port,
													calling_thread.listen_ip
															+ ":"
															+ calling_thread.user_port,
													calling_thread.current_user,
													calling_thread.current_loc
															- starting_loc,
													Integer.parseInt(server_status_frame.change_vars_to_values(
															"%user_overall_transfer_speed%",
															calling_thread)),
													the_file_name,
													the_file_path,
													item
															.getProperty("real_path"),
													false, calling_thread.sfv,
													calling_thread.SG("purge_partial_days"),
													calling_thread.SG("purge_days"),
													calling_thread.SG("purge_partial_move_to"),
													calling_thread.SG("purge_move_to"),
													calling_thread.BG("purge_partial_delete"),
													calling_thread.BG("purge_delete"),
													item.getProperty("privs").indexOf("{") >= 0,
													item.getProperty("privs").indexOf("[") >= 0);
									calling_thread.session_uploads +=
											the_file_path + the_file_name + ":"
													+ calling_thread.file_length
													+ "bytes @ "
													+ calling_thread.overall_transfer_speed
													+ "k/sec. FILE TYPE MISMATCH (rejected)"
													+ CRLF;
									calling_thread.not_done =
											calling_thread.write_command("226",
													"%STOR-content type failed% (\""
															+ the_file_path
															+ the_file_name
															+ "\") STOR");
									try {
										file_var.delete();
									} catch (Exception e) {
										if (String.valueOf(e).indexOf(
												"Interrupted") >= 0)
											throw e;
									}
								} else if (sfv_failed
										&& item.getProperty("privs").indexOf("y") >= 0) {
									this.server_status_frame
											.add_upload_stat(
													calling_thread.listen_ip_port,
													calling_thread.listen_ip
															+ ":"
															+ calling_thread.user_port,
													calling_thread.current_user,
													calling_thread.current_loc
															- starting_loc,
													Integer.parseInt(server_status_frame.change_vars_to_values(
															"%user_overall_transfer_speed%",
															calling_thread)),
													the_file_name,
													the_file_path,
													item
															.getProperty("real_path"),
													false, calling_thread.sfv,
													calling_thread.SG("purge_partial_days"),
													calling_thread.SG("purge_days"),
													calling_thread.SG("purge_partial_move_to"),
													calling_thread.SG("purge_move_to"),
													calling_thread.BG("purge_partial_delete"),
													calling_thread.BG("purge_delete"),
													item.getProperty("privs").indexOf("{") >= 0,
													item.getProperty("privs").indexOf("[") >= 0);
									calling_thread.session_uploads +=
											the_file_path + the_file_name + ":"
													+ calling_thread.file_length
													+ "bytes @ "
													+ calling_thread.overall_transfer_speed
													+ "k/sec. SFV FAILED (rejected)"
													+ CRLF;
									calling_thread.not_done =
											calling_thread.write_command("550",
													"%STOR-sfv_check_failed% (\""
															+ the_file_path
															+ the_file_name
															+ "\") STOR");
									calling_thread.failed_commands.addElement(String
											.valueOf((new Date())
													.getTime()));
									try {
										file_var.delete();
									} catch (Exception e) {
										if (String.valueOf(e).indexOf(
												"Interrupted") >= 0)
											throw e;
									}
								} else // NOT A PROBLEM!!!, let's check quota and finish.
								{
									// A kept file whose CRC did not match is recorded as failed
									// further down instead of here, so the success count does not
									// grow.
									if (!sfv_failed) {
										server_status_frame
												.add_upload_stat(
														calling_thread.listen_ip_port,
														calling_thread.listen_ip
																+ ":"
																+ calling_thread.user_port,
														calling_thread.current_user,
														calling_thread.current_loc
																- starting_loc,
														Integer.parseInt(server_status_frame.change_vars_to_values(
																"%user_overall_transfer_speed%",
																calling_thread)),
														the_file_name,
														the_file_path,
														item
																.getProperty("real_path"),
														true,
														calling_thread.sfv,
														calling_thread.SG("purge_partial_days"),
														calling_thread.SG("purge_days"),
														calling_thread.SG("purge_partial_move_to"),
														calling_thread.SG("purge_move_to"),
														calling_thread.BG("purge_partial_delete"),
														calling_thread.BG("purge_delete"),
														item.getProperty("privs").indexOf("{") >= 0,
														item.getProperty("privs").indexOf("[") >= 0);
										server_status_frame
												.put_in(
														"uploaded_files",
														String
																.valueOf(server_status_frame.IG("uploaded_files") + 1));
										calling_thread.session_uploads +=
												the_file_path + the_file_name
														+ ":"
														+ calling_thread.file_length
														+ "bytes @ "
														+ calling_thread.overall_transfer_speed
														+ "k/sec." + CRLF;
									}
									if (quota != -12345) {
										calling_thread.not_done =
												calling_thread
														.write_command("226-Quota space available: "
																+ (quota - dir_size)
																+ "k.");
									}
									if (calling_thread.IG("ratio") != 0) {
										calling_thread
												.not_done =
												calling_thread
														.write_command("226-Ratio is "
																+ calling_thread
																.IG("ratio")
																+ " to 1. Received:"
																+ (calling_thread.bytes_received + calling_thread.ratio_bytes_received)
																/ 1024
																+ "k Sent:"
																+ (calling_thread.bytes_sent + calling_thread.ratio_bytes_sent)
																/ 1024
																+ "k.  Available:"
																+ ((calling_thread.bytes_received + calling_thread.ratio_bytes_received)
																* (calling_thread.IG("ratio")) - (calling_thread.bytes_sent + calling_thread.ratio_bytes_sent))
																/ 1024 + "k.");
									}
									if (sfv_good) {
										calling_thread
												.not_done =
												calling_thread
														.write_command("226-%STOR-sfv_verified%");
									}
									if (sfv_failed) {
										server_status_frame
												.add_upload_stat(
														calling_thread.listen_ip_port,
														calling_thread.listen_ip
																+ ":"
																+ calling_thread.user_port,
														calling_thread.current_user,
														calling_thread.current_loc
																- starting_loc,
														Integer.parseInt(server_status_frame.change_vars_to_values(
																"%user_overall_transfer_speed%",
																calling_thread)),
														the_file_name,
														the_file_path,
														item
																.getProperty("real_path"),
														false,
														calling_thread.sfv,
														calling_thread.SG("purge_partial_days"),
														calling_thread.SG("purge_days"),
														calling_thread.SG("purge_partial_move_to"),
														calling_thread.SG("purge_move_to"),
														calling_thread.BG("purge_partial_delete"),
														calling_thread.BG("purge_delete"),
														item.getProperty("privs").indexOf("{") >= 0,
														item.getProperty("privs").indexOf("[") >= 0);
										calling_thread.session_uploads +=
												the_file_path + the_file_name
														+ ":"
														+ calling_thread.file_length
														+ "bytes @ "
														+ calling_thread.overall_transfer_speed
														+ "k/sec. SFV FAILED"
														+ CRLF;
										calling_thread
												.not_done =
												calling_thread
														.write_command("226-%STOR-sfv_check_failed%");
									}
									// The decoding result is shown between blank continuation
									// lines of the 226 reply.
									if (!message_string.equals("")) {
										calling_thread.not_done =
												calling_thread
														.write_command("226-");
										calling_thread.not_done =
												calling_thread
														.write_command("226-"
																+ message_string);
										calling_thread.not_done =
												calling_thread
														.write_command("226-");
									}
									// A transfer shorter than one second leaves the average at 0,
									// so the bytes received count as one second: 300000 bytes give
									// 292 k/sec.
									if (calling_thread.overall_transfer_speed == 0) {
										calling_thread.overall_transfer_speed =
												(calling_thread.bytes_received - calling_thread.start_transfer_byte_amount) / 1024;
									}
									calling_thread
											.not_done =
											calling_thread
													.write_command("226-%STOR-speed%");
									calling_thread.not_done =
											calling_thread.write_command("226",
													"%STOR-end% (\""
															+ the_file_path
															+ the_file_name
															+ "\") STOR");
									calling_thread.do_event("%STOR-end% (\""
											+ the_file_path + the_file_name
											+ "\") STOR", "STOR", the_file_path);
									// Empty means success for the endUpload plugin call below.
									stop_message = "";
								}
							} catch (Exception e) {
								// Each cleanup step has its own try, so one failure does not skip
								// the rest.
								try {
									calling_thread.receiving_file = false;
								} catch (Exception e1) {
								}
								try {
									calling_thread.overall_transfer_speed = 0;
								} catch (Exception e1) {
								}
								try {
									calling_thread.current_transfer_speed = 0;
								} catch (Exception e1) {
								}
								try {
									data_is.close();
								} catch (Exception e1) {
								}
								try {
									calling_thread.data_sock.close();
								} catch (Exception e1) {
								}
								try {
									of_stream.close();
								} catch (Exception e1) {
								}
								// The failure is recorded with the CRC of whatever bytes arrived
								// before the error.
								server_status_frame
										.add_upload_stat(
												calling_thread.listen_ip_port,
												calling_thread.listen_ip + ":"
														+ calling_thread.user_port,
												calling_thread.current_user,
												calling_thread.current_loc - starting_loc,
												Integer.parseInt(server_status_frame.change_vars_to_values(
														"%user_overall_transfer_speed%",
														calling_thread)),
												the_file_name, the_file_path,
												item.getProperty("real_path"),
												false, calling_thread.sfv,
												calling_thread.SG("purge_partial_days"),
												calling_thread.SG("purge_days"),
												calling_thread.SG("purge_partial_move_to"),
												calling_thread.SG("purge_move_to"),
												calling_thread.BG("purge_partial_delete"),
												calling_thread.BG("purge_delete"), item.getProperty("privs").indexOf("{") >= 0, item
										.getProperty("privs").indexOf(
												"[") >= 0);
								calling_thread.session_uploads +=
										the_file_path + the_file_name + ":"
												+ calling_thread.file_length
												+ "bytes @ "
												+ calling_thread.overall_transfer_speed
												+ "k/sec. FAILED" + CRLF;
								if (calling_thread.IG("ratio") != 0) {
									calling_thread
											.not_done =
											calling_thread
													.write_command("550-Ratio is "
															+ calling_thread
															.IG("ratio")
															+ " to 1. Received:"
															+ (calling_thread.bytes_received + calling_thread.ratio_bytes_received)
															/ 1024
															+ "k Sent:"
															+ (calling_thread.bytes_sent + calling_thread.ratio_bytes_sent)
															/ 1024
															+ "k.  Available:"
															+ ((calling_thread.bytes_received + calling_thread.ratio_bytes_received)
															* (calling_thread.IG("ratio")) - (calling_thread.bytes_sent + calling_thread.ratio_bytes_sent))
															/ 1024 + "k.");
								}
								// The default message gives 550. A different message, set through
								// the public field, is sent with 226 instead.
								if ("Transfer failed!".equals(stop_message)) {
									calling_thread
											.not_done =
											calling_thread
													.write_command(
															"550",
															stop_message
																	+ " (\""
																	+ the_file_path
																	+ the_file_name
																	+ "\") STOR");
								} else
									calling_thread
											.not_done =
											calling_thread
													.write_command(
															"226",
															stop_message
																	+ " (\""
																	+ the_file_path
																	+ the_file_name
																	+ "\") STOR");
								calling_thread.do_event(stop_message
										+ " (\"" + the_file_path
										+ the_file_name + "\") STOR",
										"STOR", the_file_path);
								calling_thread.add_log("Java Error:" + e,
										"STOR");
								// Put back so the endUpload plugins see a failed upload.
								stop_message = "Transfer failed!";
								calling_thread.stop_idle_timer();
							}
							// Runs after success and failure alike, so the received kilobytes are
							// taken from the directory quota either way.
							if (quota != -12345) {
								calling_thread.set_quota(the_file_path,
										(calling_thread.get_quota(the_file_path) - dir_size));
							}
							// A fresh directory cache makes later listings read the directory
							// again and show the new file.
							calling_thread.rh.cache =
									new dir_cache(calling_thread.rh.caching_ok);
							calling_thread.receiving_file = false;
							// Paths containing "&" or ";" are skipped. The four commands run one
							// after another without waiting for any of them, and any failure is
							// ignored.
							if (item.getProperty("real_path").indexOf("&") < 0 && item.getProperty("real_path").indexOf(";") < 0) {
								String p = item.getProperty("real_path"), c[];

								try {
									c = new String[4];
									c[0] = "chown";
									// "--" ends option parsing, so a path beginning with "-" is
									// taken as a file name.
									c[1] = "--";
									// The setting value is passed as a single argument of the
									// command.
									c[2] = server_status_frame.SG("default_owner_command");
									c[3] = p;
									Runtime.getRuntime().exec(c);
								} catch (Exception e) {
								}
								try {
									c = new String[4];
									c[0] = "chown";
									c[1] = "--";
									// Run after the default owner command, so the uploading user's
									// name is the last owner applied.
									c[2] = calling_thread.current_user;
									c[3] = p;
									Runtime.getRuntime().exec(c);
								} catch (Exception e) {
								}
								try {
									c = new String[4];
									c[0] = "chgrp";
									c[1] = "--";
									c[2] = server_status_frame.SG("default_group_command");
									c[3] = p;
									Runtime.getRuntime().exec(c);
								} catch (Exception e) {
								}
								try {
									c = new String[4];
									c[0] = "chmod";
									c[1] = "--";
									c[2] = (server_status_frame.SG("default_privs_command"));
									c[3] = p;
									Runtime.getRuntime().exec(c);
								} catch (Exception e) {
								}
							}
						} // end else for no port initiated path
					}// end local
				}// end if for calling_thread
				try {
					if (common_code.machine_is_mac()) {
					}
				} catch (Exception e) {
					if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
				}
				// Common cleanup for every path, including the remote ones and the early 550
				// replies.
				try {
					idle_transfer_thread.interrupt();
				} catch (Exception e) {
				}

				try {
					calling_thread.last_action += "-Done.";
				} catch (Exception e) {
				}
				try {
					of_stream.close();
				} catch (Exception e) {
				}
				try {
					data_is.close();
				} catch (Exception e) {
				}
				try {
					calling_thread.data_sock.close();
				} catch (Exception e) {
				}
				try {
					calling_thread.overall_transfer_speed = 0;
				} catch (Exception e) {
				}
				try {
					calling_thread.current_transfer_speed = 0;
				} catch (Exception e) {
				}
				try {
					calling_thread.receiving_file = false;
				} catch (Exception e) {
				}
				// endUpload is called for every plugin, success meaning stop_message is "".
				// Exceptions are logged and do not stop the rest of the cleanup.
				try {
					Vector pluginList = common_code.getPlugins(server_status_frame.pluginCache);
					for (int x = 0; x < pluginList.size(); x++) {
						Properties p = new Properties();
						p.put("last_file_real_path", calling_thread.last_file_real_path);
						calling_thread.setPluginExtraInfo(p);
						((BGFTP_PluginInterface) pluginList.elementAt(x)).endUpload(stop_message.equals(""), the_file_name, the_file_path, calling_thread.user, p);
					}
				} catch (Exception _ex) {
					Log.exception(getClass(), _ex);
				}
				// Hands idle timing back to the session once the transfer is over.
				calling_thread.start_idle_timer();
				active = false;
				try {

					// Parks the thread after its single transfer; an interrupt or die_now ends it,
					// and kill follows.
					while (!die_now) {
						Thread.currentThread().sleep(10000);
					}
				} catch (Exception e) {
				}
			}// end main while
		} catch (Exception e) {
		}
		// Called with null, so the thread interrupt at the end of kill throws and is ignored.
		kill(null);
	}

	/**
	 * Returns a message for the 226 reply, or "" when the platform is neither Mac nor OS X or the
	 * file is not decoded. On a successful decode, the uploaded file is renamed to a ".bin.N"
	 * name, decoded, and that file is then deleted.
	 */
	public String decode_a_file() throws Exception
	{
        String resultMessage = "";
		if (common_code.machine_is_mac() || common_code.machine_is_x()) {
			// MacBinary stuff goes here...
			try {
				// Chooses the fork-access implementation for the platform before any decoder
				// object is made.
				if (common_code.machine_is_mac())
					FileForker.SetFactory("glguerin.io.imp.mac.jd2.JD2Forker");
				else if (common_code.machine_is_x())
					FileForker.SetFactory("glguerin.io.imp.mac.macosx.MacOSXForker");

				// ----------------------------------------------------------------
				// Set up the default acceptance specification for the decoder.
				//
				boolean nameFlag = false;
				// Accepted formats come from the system property
				// "app.macbinary.cmd.format.accept", with 1 when it is not set.
				int formatMask = Integer.getInteger("app.macbinary.cmd.format.accept",1);
				MacBinaryReceiver receiving = new MacBinaryReceiver();
				receiving.setAcceptance(nameFlag,formatMask);
				// A unique naming strategy is set so the decoded output does not replace an
				// existing file.
				receiving.setStrategy(new NamingStrategyUnique());
				receiving.setBuffering(0);
				// The decoder is given the receiver and a 32 * 1024 byte buffer.
				MBFileDecoder fileDecoder = new MBFileDecoder(true,receiving,32 * 1024);
                File inFile = new File(item.getProperty("real_path"));
                int fileNameInt = 1;
                String filePath = common_code.all_but_last(item.getProperty("real_path"));
                // The name is cut to 22 characters on a Mac and to 245 on OS X, and the first free
                // ".bin.N" number is then found: with a.bin.1 present, N is 2.
                String fileName = common_code.last(item.getProperty("real_path"));

                // File name is too long for mac.
                if(fileName.length() >= 22 && common_code.machine_is_mac())
                    fileName = fileName.substring(0,22);
                else if(fileName.length() >= 245 && common_code.machine_is_x())
                    fileName = fileName.substring(0,245);

                // Make sure we don't overwrite a previous bin.
                while(new File(filePath + fileName + ".bin." + fileNameInt).exists())
                    fileNameInt++;
                try
                {
                    // Only when sniffFile returns more than 1 is the file treated as MacBinary;
                    // otherwise it is left as uploaded.
                    if (fileDecoder.sniffFile(inFile,true) > 1)
                    {
                        inFile.getName();
                        // The upload is moved aside, so the decoded output can be written in its
                        // place.
                        inFile.renameTo(new File(filePath + fileName + ".bin." + fileNameInt));
                        inFile = new File(filePath + fileName + ".bin." + fileNameInt);
                        fileDecoder.decodeFile(inFile,true);
                        inFile.delete();
                        resultMessage = "MacBinary Decoding Successful!";
                    }
                } catch (IOException e) {
                    // On an I/O error while decoding, any partial output at the real path is
                    // deleted and the original upload is renamed back.
                    resultMessage = "MacBinary Decoding Failed! " + e;
                    new File(item.getProperty("real_path")).delete();
                    inFile.renameTo(new File(item.getProperty("real_path")));
                }

            } catch (Exception e) {
				// Any other failure, such as the fork library being unavailable, only changes the
				// message; interrupts are thrown again.
				resultMessage =
					"MacBinary Decoding Failed!  libMacOSXForkerIO.jnilib not found in BGFTP folder."+e;
				if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
			}
		}
        return resultMessage;
	}

	/**
	 * Can be called from any thread. It sets die_now, then interrupts and closes everything this
	 * handler holds so a blocked read or sleep returns. Each step ignores its own exception.
	 */
	public void kill(Thread this_thread)
	{
		die_now = true;
		try {
			idle_transfer_thread.interrupt();
		} catch (Exception e) {
		}
		try {
			data_is.close();
		} catch (Exception e) {
		}
		try {
			calling_thread.data_sock.close();
		} catch (Exception e) {
		}
		try {
			of_stream.close();
		} catch (Exception e) {
		}
		try {
			// With a null argument, this throws and the exception is ignored; a non-null argument
			// is interrupted as well.
			this_thread.interrupt();
		} catch (Exception e) {
		}
	}
}
