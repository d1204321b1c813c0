/*
 * Takes one upload that arrives as a multipart HTTP body on a session's input stream and either
 * relays it to a remote FTP server or writes it to a local file. A ServerSession supplies the
 * sockets, streams, settings and counters through init_vars, which must be called before run. run
 * then does the whole transfer on its own thread and reports progress to the browser as HTML lines
 * shaped like FTP replies. Both paths cut the body at the multipart boundary, stop at the quota,
 * throttle against per-user and server-wide speed limits and record a stat entry. Local uploads
 * also go through an extension and content check, MacBinary decoding and permission commands, and
 * kill ends the idle watchdog at the end.
 */
package com.norsalor.ftp.server;

import glguerin.io.FileForker;
import glguerin.io.NamingStrategyUnique;
import glguerin.macbinary.MBFileDecoder;
import glguerin.macbinary.MacBinaryReceiver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Runnable whose run performs a single upload; most state lives on the calling ServerSession,
 * whose counters and flags are updated in place as bytes arrive.
 */
class HTTP_handler implements Runnable{

	/**
	 * Raised by kill when the handler is torn down.
	 */
	public boolean die_now = false;
	/**
	 * Set inside the copy loops once the kilobytes received exceed the quota; it ends the loop and
	 * selects the quota-exceeded reply.
	 */
	public boolean quota_exceeded = false;
	/**
	 * While true, each loop pass sleeps 500 ms instead of reading; it is recomputed after every
	 * pass from the speed limits.
	 */
	public boolean pause_transfer = false;
	/**
	 * Text of the final 226 reply when the local branch throws; it is emptied after a successful
	 * upload and set back to this default after each failure report.
	 */
	public String stop_message = "Transfer failed!";
	String the_dir;
	String the_command_data;
	String current_quota_dir;
	/**
	 * Read size in bytes; the copy loops shrink it so no read asks for more than what remains of
	 * the HTTP body, and the smaller value is kept for all later reads.
	 */
	int packet_size;
	
	/**
	 * Kilobytes allowed for the upload directory, loaded in run; the value -12345 switches off the
	 * limit check and every quota message and update.
	 */
	int quota = 0;
	/**
	 * Kilobytes written so far in this upload, file_length / 1024 rounded down; for example, 5000
	 * bytes gives 4.
	 */
	int dir_size = 0;
	/**
	 * The session's original input stream, already positioned inside the HTTP request body; both
	 * loops read the file bytes from it.
	 */
	InputStream data_is = null;
	/**
	 * Open only while the local file is written; the error path and kill close it.
	 */
	RandomAccessFile of_stream = null;
	/**
	 * Per-user cap in the same KB/s units as current_transfer_speed; 0 means no per-user cap.
	 */
	int max_speed = 0;
	int speed = 0;
	String the_file_path = "";
	String the_file_name = "";
	/**
	 * Session that owns this upload; its byte counters, speed fields, flags and reply channel are
	 * written throughout run.
	 */
	ServerSession calling_thread = null;
	/**
	 * Watchdog started at the beginning of run; a local upload interrupts it when the upload ends,
	 * and kill interrupts it again.
	 */
	Thread idle_transfer_thread = null;
	common common_code = null;
	String CRLF = "\r\n";
	
	// Cached count of uploading users so we don't have to check every write loop
	int user_up_count = 0;
	
	/**
	 * Remote handler, used to open the remote control streams, send commands and read replies.
	 */
	remote_handler rh = null;
	/**
	 * Settings for the target: "local" chooses the branch, "real_path" is the local file, and
	 * "root_dir" and "privs" go into the stat entry.
	 */
	Properties item;
	
	boolean stream_data = false;
	ServerStatus server_status_frame = null;	
	public boolean active = false;
	
	Socket data_sock = null;
	Socket sock = null;
	
	// Checksum stuff for STOR uploads
	public CRC32 crc = new CRC32();	
	
	/**
	 * Empty; all setup happens in init_vars.
	 */
	public HTTP_handler(){
		
	}
	
	/**
	 * Copies the session's sockets, streams, settings and remote handler into fields and stores
	 * current_loc on the session as the restart offset, so it must run before run. The CRC is
	 * reset so each upload checksums only its own bytes. The uploader count is cached here so that
	 * the first loop pass does not restart the speed window; if counting fails, the previous value
	 * stays.
	 */
	public void init_vars(String the_dir,
		int packet_size,
		long current_loc,
		ServerSession calling_thread,
		int max_speed,
		Properties item,
		boolean stream_data
		) throws Exception{
		this.the_dir = the_dir;
		this.packet_size = packet_size;
		this.max_speed = max_speed;
		this.calling_thread = calling_thread;
		// run reads this offset back from the session, both for the REST command and for the local
		// seek.
		calling_thread.current_loc = current_loc;
		this.item = item;
		this.stream_data = stream_data;
		
		server_status_frame = calling_thread.server_status_frame;
		data_sock = calling_thread.data_sock;
		sock = calling_thread.sock;
		this.common_code = calling_thread.common_code;	
		
		crc.reset();
		
		try{user_up_count = this.calling_thread.server_status_frame.count_users_up();
		}catch(Exception e){}
		rh = calling_thread.rh;
		speed = 0;
		// File bytes come from the session's original stream, not from data_sock.
		data_is = calling_thread.original_is;
	}
	
	/**
	 * Runs the whole upload and then always calls kill, because the outer catch swallows every
	 * exception. The remote path opens a listener, sends TYPE, REST, PORT and STOR, copies the
	 * body and waits for 226. The local path prints status lines, waits in the queue, handles
	 * overwrite and the type check, copies, replies with the outcome, updates the quota and runs
	 * permission commands. Both paths then clear the speed fields and close the sockets.
	 */
	public void run(){
		try{
			active = true;
			
			// Watchdog over the session for the length of the transfer, named after the user,
			// session number and address, and run at the lowest priority.
			idle_transfer_thread = new Thread(new IdleTransferKiller(calling_thread, 12000000));
			idle_transfer_thread.setName(calling_thread.current_user + ":(" + calling_thread.user_number + ")-" + calling_thread.user_ip + " (idle_transfer_timeout-STOR)");
			idle_transfer_thread.setPriority(Thread.MIN_PRIORITY);
			idle_transfer_thread.start();

			
			// Splits at the last slash: "/up/a.txt" gives path "/up/" and name "a.txt". A target
			// with no slash gives the whole string as the name and an empty path.
			String the_file_path = the_dir;
			String the_file_name = the_file_path.substring(the_file_path.lastIndexOf("/") + 1, the_file_path.length()).trim();
			the_file_path = the_file_path.substring(0, the_file_path.lastIndexOf("/") + 1);
				
			dir_size = 0;
			// The quota is looked up for the directory part, so all files in one directory share
			// one budget.
			quota = calling_thread.get_quota(the_file_path);
			quota_exceeded = false;		
			
			the_file_name = common_code.url_decode(the_file_name);
			
			// "false" relays to a remote server; any other value writes to the local file at
			// real_path.
			if (item.getProperty("local").equals("false")){
			// A line break in the decoded name would end the STOR line on the remote control channel.
			if (the_file_name.indexOf('\r') >= 0 || the_file_name.indexOf('\n') >= 0) throw new Exception("%STOR-bad%");
			// Opens a listening socket whose address string goes into the PORT command, so the
			// remote server connects back to it; the socket itself is returned under
			// "server_socket".
			Properties pasv_stuff = calling_thread.do_pasv_command();
			
				// Writer for the remote control channel; STOR is written on it directly.
				BufferedOutputStream os = rh.get_os(item, 
				the_dir,
				(Vector)calling_thread.user.get("dirs"), 
				server_status_frame.redundant_load_list, 
				false, 
				false,
				0, 
				calling_thread.current_user);
				
				// Reader for the remote control replies; it is used to wait for the 150 and the
				// 226 replies.
				BufferedReader is = rh.get_is(item, 
				the_dir, 
				(Vector)calling_thread.user.get("dirs"), 
				server_status_frame.redundant_load_list, 
				false,
				false,
				0, 
				calling_thread.current_user);				
				
				// Match the remote data type to the client's transfer mode
				boolean send_ok = true;
				// Mirrors the client's mode on the remote side: "ASCII" sends TYPE A and any other
				// mode sends TYPE I; each command expects a 200 reply.
				if (calling_thread.file_transfer_mode.equals("ASCII")){
					send_ok = rh.send_data("TYPE A", "200", 
					item.getProperty("root_dir"),
					item,
					false,
					(Vector)calling_thread.user.get("dirs"), 
					server_status_frame.redundant_load_list, 
					false,
					false,
					0, 
					calling_thread.current_user);				
				}else{
					send_ok = rh.send_data("TYPE I", "200", 
					item.getProperty("root_dir"),
					item,
					false,
					(Vector)calling_thread.user.get("dirs"), 
					server_status_frame.redundant_load_list, 
					false,
					false,
					0, 
					calling_thread.current_user);				
				}
				
				// Send only if ok
				if (send_ok) send_ok = rh.send_data("REST " + calling_thread.current_loc, "350", 
				item.getProperty("root_dir"),
				item,
				false,
				(Vector)calling_thread.user.get("dirs"), 
				server_status_frame.redundant_load_list, 
				false,
				false,
				0, 
				calling_thread.current_user);

				// A refused TYPE or REST only adds a warning line to the page; the upload goes on.
				if (!send_ok){
					calling_thread.not_done = calling_thread.write_command_http("<BR>150-%REST-error%");
				}
				
				// PORT is sent whatever the earlier results were, and its own result alone decides
				// whether STOR is written.
				send_ok = rh.send_data("PORT " + pasv_stuff.getProperty("data_string"), 
				"200", 
				item.getProperty("root_dir"),
				item,
				true,
				(Vector)calling_thread.user.get("dirs"), 
				server_status_frame.redundant_load_list, 
				false,
				false,
				0, 
				calling_thread.current_user);
				
				// The reply to STOR is not read here; the loop below reads it.
				if (send_ok) rh.write_str("STOR " + the_file_name + CRLF , os);
				
				ServerSocket s_sock = (ServerSocket)pasv_stuff.get("server_socket");
				// Blocks until the remote server opens the data connection to the listener
				// announced by PORT.
				Socket streamer = s_sock.accept();
				
				BufferedOutputStream data_os = new BufferedOutputStream(streamer.getOutputStream());
				String data = "";
				
				// Discards control replies until one starts with "150 " followed by a space, so
				// continuation lines such as "150-" are skipped.
				while(!data.startsWith("150 ")){
					data = rh.read_str(is);
				}
				
				// wait in the upload queue
				if (calling_thread.server_status_frame.BG("server_upload_queueing")){
					
					// wait here while the queue holds this session
					
					long wait_time = new Date().getTime();
					// 1-based place in the queue when waiting began; at the end it turns the total
					// wait into a time per position.
					int position = calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1;
					
					// Lines prefixed "150-" continue a multi-line preliminary reply, which the
					// plain "150 " line below closes.
					calling_thread.not_done = calling_thread.write_command_http("<BR>150-You are in a queue.  There are " +
						calling_thread.server_status_frame.IG("server_upload_queue_size") + " downloads allowed with a maximum queue of size " + 
						calling_thread.server_status_frame.IG("server_upload_queue_size_max") +
						".");						

					// Loops while the session is held. Each pass reports the position, the time
					// waited and an estimate, then sleeps in one-second steps for up to 60
					// seconds, leaving early when pause_now clears.
					while (calling_thread.pause_now){
						
						calling_thread.bytes_received += 1;
						calling_thread.bytes_sent += 1;

						calling_thread.not_done = calling_thread.write_command_http("<BR>150-You are in currently in position " +
							(calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1) + 
							" out of a queue of size " + 
							calling_thread.server_status_frame.server_upload_queue.size() + ".");
						
						
						
						// Under one minute only seconds are shown; 125000 ms shows "2 minutes, 5
						// seconds."
						long cur_wait = (new Date().getTime() - wait_time);
						String wait_formatted = (cur_wait/1000) + " seconds.";
						if ((cur_wait) > 60000) wait_formatted = (cur_wait/60000) + " minutes, " + 
							((cur_wait - ((cur_wait/60000) * 60000))/1000) + " seconds.";
						
						calling_thread.not_done = calling_thread.write_command_http("<BR>150-You have been waiting " + wait_formatted);
						
						// estimate wait time
							cur_wait = (calling_thread.server_status_frame.IG("last_upload_wait") * (calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1));						
						
						// The estimate is last_upload_wait times the current position; a stored
						// 30000 ms at position 4 gives 120000 ms, shown as "2 minutes, 0 seconds."
						wait_formatted = (cur_wait/1000) + " seconds.";
						if ((cur_wait) > 60000) wait_formatted = (cur_wait/60000) + " minutes, " + 
							((cur_wait - ((cur_wait/60000) * 60000))/1000) + " seconds.";
						
						calling_thread.not_done = calling_thread.write_command_http("<BR>150-Estimated wait is " +
							wait_formatted);
							
						
						// sleep at least 1 sec
						int iterations = 0;
						// The status lines are refreshed at most once a minute, but release is
						// noticed within a second.
						while(iterations++<60){
							Thread.sleep(1000);
							if (calling_thread.pause_now == false){
								break;
							}
						}
						
					}
				
					// Stores the wait per position for the next estimate; 90000 ms waited from
					// position 3 stores 30000.
					calling_thread.server_status_frame.put_in("last_upload_wait", 
						String.valueOf( (new Date().getTime() - wait_time)/position));
			
				} // end upload queueing		
			
				// Closes the preliminary reply; the file name is HTML-escaped because the line
				// goes into a page.
				calling_thread.not_done = calling_thread.write_command_http("<BR>150 %STOR-start% (\"" + 
				html_encode(the_file_path + the_file_name) + "\") S T O R");
				
				int bytes_read = 0;
				calling_thread.file_length = 0;
				// One read never exceeds packet_size bytes.
				byte [] temp_array = new byte[packet_size];
				// Text copy of the bytes read so far, searched for the closing boundary; it spans
				// reads, so a boundary split across two reads is still found.
				StringBuffer boundary_search = new StringBuffer();
				// The first read asks for a single byte; later reads use packet_size.
				bytes_read = data_is.read(temp_array, 0, 1);

				while (bytes_read > 0 && !quota_exceeded){
				
					if (pause_transfer == false){
													
						boundary_search.append(new String(temp_array, 0, bytes_read));
						// Past 100000 characters the oldest 99000 are dropped, so at least the
						// newest 1001 stay for the boundary search.
						if (boundary_search.length() > 100000){
							boundary_search.replace(0,  99000, "");
						}
						// Cuts the read at the boundary, dropping the CRLF before it. With 90
						// characters already buffered, a 10-byte read gives a length of 100; a
						// boundary at 95 makes bytes_read 10 + 95 - 100 - 2 = 3, which keeps the 3
						// bytes before the CRLF.
						if (boundary_search.toString().indexOf("--" + calling_thread.http_boundary) > 0){
							bytes_read += boundary_search.toString().indexOf("--" + calling_thread.http_boundary);
							bytes_read = bytes_read - boundary_search.length() - 2;
							// Pushing http_len past http_len_max makes the length test below end
							// the loop after this last write.
							calling_thread.http_len += calling_thread.http_len_max;
						}
							
						// The CRC covers only the bytes that are forwarded, after the boundary
						// cut.
						crc.update(temp_array, 0, bytes_read);	
							
						data_os.write(temp_array, 0, bytes_read);
						calling_thread.bytes_received += bytes_read;
						calling_thread.http_len += bytes_read;
						calling_thread.file_length += (bytes_read);
						// Relayed bytes count toward both server totals, since they come in and
						// also go out.
						calling_thread.server_status_frame.total_server_bytes_sent += (bytes_read);
						calling_thread.server_status_frame.total_server_bytes_received += (bytes_read);
						
						dir_size = (int)(calling_thread.file_length / 1024);
						// For example, with a quota of 100, the flag is set once 101 KB have
						// arrived, and the loop stops before the next read.
						if (dir_size > quota){ 
							if (quota != -12345){
								quota_exceeded = true;					
							}
						}
					
						// Keeps reads inside the body: with http_len_max 10000, http_len 9500 and
						// packet_size 4096, the next read asks for 500 bytes.
						if (calling_thread.http_len < calling_thread.http_len_max){ 
							// adjust packet size if too big
							if ((calling_thread.http_len_max - calling_thread.http_len) < packet_size){
								packet_size = (int)calling_thread.http_len_max - (int)calling_thread.http_len; 
							}		
							bytes_read = data_is.read(temp_array, 0, packet_size);					
						}else{
							// The whole body has been consumed, so the loop ends.
							bytes_read = -1;
						}
						
					}else{
						// A paused pass reads nothing; the speeds below are recomputed, so the
						// pause lifts once the average falls.
						Thread.sleep(500);
					}

					// Set the overall transfer speed.  Bytes divided by elapsed seconds and then turn to kb	
					try{
						// Average over the transfer in KB/s: 2097152 bytes over 4000 ms gives
						// 2097152 / 4 / 1024 = 512.
						calling_thread.overall_transfer_speed = ((calling_thread.bytes_received - calling_thread.start_transfer_byte_amount) /
							((new Date().getTime() - calling_thread.start_transfer_time)/1000))/1024;
					}catch(Exception e){
						
					}						
					
					// Set the current transfer speed.  Bytes divided by elapsed seconds and then turn to kb	
					try{
						// Same formula, measured from the start of the current window, which is
						// restarted whenever the uploader count changes.
						calling_thread.current_transfer_speed = ((calling_thread.bytes_received - calling_thread.start_part_transfer_byte_amount) /
							((new Date().getTime() - calling_thread.start_part_transfer_time)/1000))/1024;
					}catch(Exception e){
						
					}
					// Only if the number of uploading users has changed
					if (calling_thread.server_status_frame.IG("max_server_upload_speed") > 0){
						// The uploader count is polled only when a server-wide cap exists; when it
						// changes, the window restarts so the rate reflects the new share of
						// bandwidth.
						int new_user_up_count = calling_thread.server_status_frame.count_users_up();
							if (user_up_count != new_user_up_count){
								user_up_count = new_user_up_count;
								
								// reset the current count so it doesn't become a skewed average							
								calling_thread.start_part_transfer_time = new Date().getTime();
								calling_thread.start_part_transfer_byte_amount = calling_thread.bytes_received;
							}
						}					
					// If we are faster then the current speed, slow it down
					if ((calling_thread.current_transfer_speed >= max_speed && max_speed > 0) || 
						(calling_thread.server_status_frame.calc_server_up_speeds() > 
						calling_thread.server_status_frame.IG("max_server_upload_speed") && 
						calling_thread.server_status_frame.IG("max_server_upload_speed") > 0)
						){

						// Pauses when this user reaches max_speed or when the server's upload
						// total exceeds the server cap; a cap of 0 is ignored.
						pause_transfer = true;
					}else{
						pause_transfer = false;
					}					
				}
				// Flushes before closing so the buffered tail reaches the remote server.
				data_os.flush();
				data_os.close();
				// Closes the session's data_sock; the accepted streamer socket is not closed here.
				try{calling_thread.data_sock.close();}catch (Exception e){}			
				
				
				// Wait for the remote server to finish the transfer
				
				data = "";
			
				// Waits for the remote reply starting "226 ", which marks the end of the remote
				// side's transfer.
				while(!data.startsWith("226 ")){
				
					data = rh.read_str(is);
				
				}
				if (quota_exceeded){
				
					// The quota case records current_loc as the size and false as the success
					// flag.
					calling_thread.server_status_frame.add_upload_stat(calling_thread.listen_ip_port, 
					calling_thread.listen_ip + ":" + calling_thread.user_port,
					calling_thread.current_user, 
					calling_thread.current_loc, 
					Integer.parseInt(calling_thread.server_status_frame.change_vars_to_values("%user_overall_transfer_speed%", calling_thread)),
					the_file_name,
					the_file_path, 
					item.getProperty("root_dir"), 
					false,
					calling_thread.sfv,
					calling_thread.SG("purge_partial_days"),
					calling_thread.SG("purge_days"),
					calling_thread.SG("purge_partial_move_to"),
					calling_thread.SG("purge_move_to"),
					calling_thread.BG("purge_partial_delete"),
					calling_thread.BG("purge_delete"),
					(item.getProperty("privs").indexOf("{") >= 0),
					(item.getProperty("privs").indexOf("[") >= 0));					
							
					
					// Adds a dated line to the session's upload log.
					calling_thread.session_uploads += new Date() + 
						server_status_frame.change_vars_to_values("  %STOR-end%", calling_thread) +
						" (\"" + the_file_path + the_file_name + "\") STOR QUOTA EXCEEDED" + CRLF;						
					
					// Available is negative here, since dir_size passed quota: a quota of 100 with
					// 101 KB received shows "-1k."
					calling_thread.not_done = calling_thread.write_command_http("<BR>226-Your quota has been exceeded.  Available: " +
						(quota - dir_size) + "k.");				
					
					calling_thread.not_done = calling_thread.write_command_http("<BR>226 %STOR-quota exceeded% (\"" + 
						html_encode(the_file_path + the_file_name) + "\")" + 
						" STOR");
					// Appends the expanded upload page template after a rule.
					calling_thread.not_done = calling_thread.write_command_http("<BR><HR>" + server_status_frame.change_vars_to_values("%http_page_upload%", calling_thread));						
					calling_thread.do_event("%STOR-quota exceeded% (\"" + the_file_path + the_file_name + "\") STOR", "STOR", the_file_path);
				
				}else{
								
					// A relayed success records file_length as the size and true as the success
					// flag.
					calling_thread.server_status_frame.add_upload_stat(calling_thread.listen_ip_port, 
					calling_thread.listen_ip + ":" + calling_thread.user_port,
					calling_thread.current_user, 
					calling_thread.file_length, 
					Integer.parseInt(calling_thread.server_status_frame.change_vars_to_values("%user_overall_transfer_speed%", calling_thread)),
					the_file_name,
					the_file_path, 
					item.getProperty("root_dir"), 
					true,
					calling_thread.sfv,
					calling_thread.SG("purge_partial_days"),
					calling_thread.SG("purge_days"),
					calling_thread.SG("purge_partial_move_to"),
					calling_thread.SG("purge_move_to"),
					calling_thread.BG("purge_partial_delete"),
					calling_thread.BG("purge_delete"),
					(item.getProperty("privs").indexOf("{") >= 0),
					(item.getProperty("privs").indexOf("[") >= 0));					
					
					// The counter is kept as a string setting, so it is read, incremented and
					// written back.
					calling_thread.server_status_frame.put_in("uploaded_files", String.valueOf(calling_thread.server_status_frame.IG("uploaded_files") + 1));			
					
					calling_thread.session_uploads += new Date() + 
					server_status_frame.change_vars_to_values("  %STOR-end%", calling_thread) +
					" (\"" + the_file_path + the_file_name + "\") STOR" + CRLF;
					
					// No quota line is shown when the quota is switched off.
					if (quota != -12345){
						calling_thread.not_done = calling_thread.write_command_http("<BR>226-Quota space available: " +
							(quota - dir_size) + "k.");					
					}
					calling_thread.not_done = calling_thread.write_command_http("<BR>226 %STOR-end% (\"" + 
						html_encode(the_file_path + the_file_name) + "\") STOR");
					calling_thread.not_done = calling_thread.write_command_http("<BR><HR>" + server_status_frame.change_vars_to_values("%http_page_upload%", calling_thread));						
					calling_thread.do_event("%STOR-end% (\"" + the_file_path + the_file_name + "\") STOR", "STOR", the_file_path);		
				}
			
			}else{ 
			
				// Status lines sent before a local upload starts.
				if (quota != -12345){
					calling_thread.not_done = calling_thread.write_command_http("<BR>150-Quota space available: " +
					(quota - dir_size) + "k.");
				}	
				// For example, a cap of 1000k with 250k already sent reports 750k available.
				if (calling_thread.IG("max_download_amount") != 0){
					calling_thread.not_done = calling_thread.write_command_http("<BR>150-Max Download.  Sent:" +
						(calling_thread.bytes_sent / 1024) +  "k.  Max:" +
						(calling_thread.IG("max_download_amount"))  + "k.  Available:" +
						((calling_thread.IG("max_download_amount") - (calling_thread.bytes_sent/1024))) +
						"k.");				
				}
				
				// Figures are summed in bytes and then divided: ratio 2, 300k received and 100k
				// sent give 300*2 - 100 = 500k available.
				if (calling_thread.IG("ratio") != 0){
					calling_thread.not_done = calling_thread.write_command_http("<BR>150-Ratio is "
					+ (calling_thread.IG("ratio")) + " to 1. Received:" + 
					((calling_thread.bytes_received + calling_thread.ratio_bytes_received)/1024) + "k Sent:" +
					((calling_thread.bytes_sent + calling_thread.ratio_bytes_sent)/1024) + "k.  Available:" +
					((((calling_thread.bytes_received + calling_thread.ratio_bytes_received))*(calling_thread.IG("ratio")) - 
					(calling_thread.bytes_sent + calling_thread.ratio_bytes_sent))/1024) + "k.");							
				}
				// wait in the upload queue
				if (calling_thread.server_status_frame.BG("server_upload_queueing")){
					
					// wait here while the queue holds this session
					
					long wait_time = new Date().getTime();
					// Same queue wait as in the relay branch.
					int position = calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1;
					
					calling_thread.not_done = calling_thread.write_command_http("<BR>150-You are in a queue.  There are " +
						calling_thread.server_status_frame.IG("server_upload_queue_size") + " downloads allowed with a maximum queue of size " + 
						calling_thread.server_status_frame.IG("server_upload_queue_size_max") +
						".");						

					while (calling_thread.pause_now){
						
						calling_thread.bytes_received += 1;
						calling_thread.bytes_sent += 1;

						calling_thread.not_done = calling_thread.write_command_http("<BR>150-You are in currently in position " +
							(calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1) + 
							" out of a queue of size " + 
							calling_thread.server_status_frame.server_upload_queue.size() + ".");
						
						
						
						long cur_wait = (new Date().getTime() - wait_time);
						String wait_formatted = (cur_wait/1000) + " seconds.";
						if ((cur_wait) > 60000) wait_formatted = (cur_wait/60000) + " minutes, " + 
							((cur_wait - ((cur_wait/60000) * 60000))/1000) + " seconds.";
						
						calling_thread.not_done = calling_thread.write_command_http("<BR>150-You have been waiting " + wait_formatted);
						
						// estimate wait time
							cur_wait = (calling_thread.server_status_frame.IG("last_upload_wait") * (calling_thread.server_status_frame.server_upload_queue.indexOf(calling_thread) + 1));						
						
						wait_formatted = (cur_wait/1000) + " seconds.";
						if ((cur_wait) > 60000) wait_formatted = (cur_wait/60000) + " minutes, " + 
							((cur_wait - ((cur_wait/60000) * 60000))/1000) + " seconds.";
						
						calling_thread.not_done = calling_thread.write_command_http("<BR>150-Estimated wait is " +
							wait_formatted);
							
						
						// sleep at least 1 sec
						int iterations = 0;
						while(iterations++<60){
							Thread.sleep(1000);
							if (calling_thread.pause_now == false){
								break;
							}
						}
						
					}
				
					calling_thread.server_status_frame.put_in("last_upload_wait", 
						String.valueOf( (new Date().getTime() - wait_time)/position));
			
				} // end upload queueing		
			
				// Closes the preliminary reply before any file work begins.
				calling_thread.not_done = calling_thread.write_command_http("<BR>150 %STOR-start% (\"" + 
				html_encode(the_file_path + the_file_name) + "\") S T O R");
				
				// Any exception in the local transfer lands in the catch below, which sends
				// stop_message as the final reply.
				try{
				
					// Get rid of the file being overwritten 
					if (calling_thread.current_loc == 0){
						// See if the file exists
						File deleter = new File(item.getProperty("real_path"));	
						
						// Only a fresh upload, at offset 0, replaces the old file; the old file's
						// size in KB is first added back to the stored quota.
						if (deleter.exists()){
							// Now get the size so we can add back the quota
							try{
								// This local shadows the field, so here only the stored quota for
								// the_dir changes, and the field keeps the value loaded at the
								// start of run.
								int quota = calling_thread.get_quota(the_dir);
								if (quota != -12345){
									quota += (int)(common_code.get_file_size(deleter)/1024);
								}
					
								if (quota != -12345){
									calling_thread.set_quota(the_dir,  quota);
								}	
							}catch (Exception e){}						

							// Delete the file
							deleter.delete();
						}
							
					}					
				
					if ((common_code.machine_is_mac())){
					}
					// Becomes true when extension checking is forced and no verifier setting
					// matches the path.
					boolean file_type_failed = false;
					String verify_content1 = "";
					String verify_content2 = "";
					String verify_content3 = "";
					String verify_content4 = "";
					String verify_content5 = "";
				
					String the_file_type = "";
					String type_creator = "";
					// Upper-cased so that suffixes match regardless of case.
					String file_stuff = item.getProperty("real_path").toUpperCase();
					try{
						// Scans every server setting for keys "file_verifier_<suffix>"; the first
						// match in enumeration order wins. Key "file_verifier_.zip", for example,
						// matches "/UP/A.ZIP".
						Enumeration the_list = calling_thread.server_status_frame.server_settings.propertyNames();
						
						// If no extension matches, and default setting to true
						if (calling_thread.server_status_frame.BG("force_file_ext_checking")) file_type_failed = true;
						
						while(the_list.hasMoreElements()){
							String cur = the_list.nextElement().toString();
							
							if (cur.startsWith("file_verifier_")){
								if (file_stuff.endsWith(cur.toUpperCase().substring("file_verifier_".length()))){
									file_type_failed = false;
									// Setting layout: characters 0 to 3 are the type and 0 to 7
									// the type plus creator, and from index 8 come up to five
									// strings, each preceded by a character whose code is its
									// length.
									String data = calling_thread.server_status_frame.SG(cur);
									// Parse the verifier content
									int loc = 8;
									
									// A setting with fewer than five entries ends in an exception
									// here and leaves the rest empty; interruptions are rethrown.
									try{
									
										// Example: a character with code 3 at index 8 makes
										// verify_content1 the characters 9 to 11 and moves loc to
										// 12.
										int len = data.charAt(loc);
										verify_content1 = data.substring(loc + 1, loc + 1 + len);
										loc += len + 1;
										
										len = data.charAt(loc);
										verify_content2 = data.substring(loc + 1, loc + 1 + len);
										loc += len + 1;										
										
										len = data.charAt(loc);
										verify_content3 = data.substring(loc + 1, loc + 1 + len);
										loc += len + 1;											
										
										len = data.charAt(loc);
										verify_content4 = data.substring(loc + 1, loc + 1 + len);
										loc += len + 1;
										
										len = data.charAt(loc);
										verify_content5 = data.substring(loc + 1, loc + 1 + len);
									}catch(Exception e){ if(e.toString().indexOf("Interrupted")>= 0) throw e;}  
									// These are OK to be empty as some formats don't require them.				
									
									the_file_type = data.substring(0, 4);
									// The type and creator value is not read again in the shown
									// code.
									type_creator = data.substring(0, 8);
									break;
								}
							}
						}
					}catch(Exception ee){ if(ee.toString().indexOf("Interrupted")>= 0) throw ee;}									

					
					// Kept so that a failed check can delete the written file.
					File file_var = new File(item.getProperty("real_path"));
					// "rw" creates the file if needed without truncating it, and the seek makes a
					// resumed upload continue at the restart offset.
					of_stream = new RandomAccessFile(item.getProperty("real_path"), "rw");
					of_stream.seek(calling_thread.current_loc);					
					byte [] temp_str = new byte[packet_size];
					calling_thread.file_length = 0;
					// Both speed windows start here, together with their byte baselines.
					calling_thread.start_transfer_time = new Date().getTime();
					calling_thread.start_part_transfer_time = new Date().getTime();
					calling_thread.start_transfer_byte_amount = calling_thread.bytes_received;
					calling_thread.start_part_transfer_byte_amount = calling_thread.bytes_received;
					
					boolean file_content_failed = false;
					// Bytes are copied only in BINARY mode and only when the extension check
					// passed; otherwise the loop is skipped.
					if (calling_thread.file_transfer_mode.equals("BINARY") && file_type_failed == false){
						// The first read takes one byte; the rest of the buffer is still zero when
						// the check below runs.
						int bytes_read = data_is.read(temp_str, 0, 1);

						int max_server_upload_speed = calling_thread.server_status_frame.IG("max_server_upload_speed");					
						// Converts the whole packet_size buffer to text, not just the bytes read.
						String tester = new String(temp_str);
					
						
						file_content_failed = true;
						// Offsets 65 to 69 hold the file type in a MacBinary header and are
						// compared with the verifier's four-character type. Otherwise any
						// non-empty verifier string that prefixes the buffer passes, and with all
						// five empty the check passes. A packet_size under 69 makes substring
						// throw, which leads to the failure reply.
						if (tester.substring(65,69).equals(the_file_type)){
							file_content_failed = false;
						}else if (tester.startsWith(verify_content1) && !verify_content1.equals("")){
							file_content_failed = false;
						}else if (tester.startsWith(verify_content2) && !verify_content2.equals("")){
							file_content_failed = false;
						}else if (tester.startsWith(verify_content3) && !verify_content3.equals("")){
							file_content_failed = false;
						}else if (tester.startsWith(verify_content4) && !verify_content4.equals("")){
							file_content_failed = false;
						}else if (tester.startsWith(verify_content5) && !verify_content5.equals("")){
							file_content_failed = false;
						}else if (verify_content1.equals("") && 
							verify_content2.equals("")&& 
							verify_content3.equals("")&& 
							verify_content4.equals("")&& 
							verify_content5.equals("")){file_content_failed = false;}						
						
						
						if (!file_content_failed){

							StringBuffer boundary_search = new StringBuffer();
							// Same boundary, quota and throttle logic as the relay loop, but
							// writing to the file and counting only received bytes.
							while (bytes_read > 0 && !quota_exceeded){
						
								if (pause_transfer == false){
									
									boundary_search.append(new String(temp_str, 0, bytes_read));
									if (boundary_search.length() > 100000){
										boundary_search.replace(0,  99000, "");
									}
									// Same boundary cut as in the relay loop.
									if (boundary_search.toString().indexOf("--" + calling_thread.http_boundary) > 0){
										bytes_read += boundary_search.toString().indexOf("--" + calling_thread.http_boundary);
										bytes_read = bytes_read - boundary_search.length() - 2;
										calling_thread.http_len += calling_thread.http_len_max;
									}

									crc.update(temp_str, 0, bytes_read);
									of_stream.write(temp_str, 0 , bytes_read);
									
									calling_thread.bytes_received += bytes_read;
									calling_thread.http_len += bytes_read;
									calling_thread.file_length += (bytes_read);
									calling_thread.server_status_frame.total_server_bytes_received += (bytes_read);
								
									// Quota test on kilobytes written so far; -12345 skips it.
									dir_size = (int)(calling_thread.file_length / 1024);
									if (dir_size > quota){ 
										if (quota != -12345){
											quota_exceeded = true;					
										}
									}
									// Shrinks the read to what is left of the body.
									if (calling_thread.http_len < calling_thread.http_len_max){ 
										if ((calling_thread.http_len_max - calling_thread.http_len) < packet_size){
											packet_size = (int)calling_thread.http_len_max - (int)calling_thread.http_len; 
										}					
									
										bytes_read = data_is.read(temp_str, 0, packet_size);					
									}else{
										bytes_read = -1;
									}
								}else{
									// A paused pass reads nothing.
									Thread.sleep(500);
								}
								// Set the overall transfer speed.  Bytes divided by elapsed seconds and then turn to kb	
								try{calling_thread.overall_transfer_speed = ((calling_thread.bytes_received - calling_thread.start_transfer_byte_amount) /
									((new Date().getTime() - calling_thread.start_transfer_time)/1000))/1024;}catch(Exception e){ if(e.toString().indexOf("Interrupted")>= 0) throw e;}
								
								// Set the current transfer speed.  Bytes divided by elapsed seconds and then turn to kb	
								try{calling_thread.current_transfer_speed = ((calling_thread.bytes_received - calling_thread.start_part_transfer_byte_amount) /
									((new Date().getTime() - calling_thread.start_part_transfer_time)/1000))/1024;}catch(Exception e){ if(e.toString().indexOf("Interrupted")>= 0) throw e;}
								// Only if the number of uploading users has changed
								if (max_server_upload_speed > 0){
									// The window restarts when the number of uploaders changes.
									int new_user_up_count = calling_thread.server_status_frame.count_users_up();
									if (user_up_count != new_user_up_count){
										user_up_count = new_user_up_count;
										
										// reset the current count so it doesn't become a skewed average							
										calling_thread.start_part_transfer_time = new Date().getTime();
										calling_thread.start_part_transfer_byte_amount = calling_thread.bytes_received;
									}
								}								
								// If we are faster then the current speed, slow it down
								if ((calling_thread.current_transfer_speed >= max_speed && max_speed > 0) || 
									(calling_thread.server_status_frame.calc_server_up_speeds() > max_server_upload_speed && max_server_upload_speed > 0) ||
									calling_thread.pause_now == true){
						
									// Here the session's pause_now flag also pauses the copy.
									pause_transfer = true;
								}else{
									pause_transfer = false;
								}
							}			
						}				
					}
					
					// The CRC as uppercase hex with no padding: 0x00ABCDEF becomes "ABCDEF".
					calling_thread.sfv = Long.toHexString(crc.getValue()).toUpperCase();
					// Closed before decoding so that the decoder sees the complete file.
					of_stream.close();	
					
					// Decoding runs before the outcome is chosen, so it also runs on quota and
					// check failures.
					String message_string = decode_a_file();
					// Outcomes are tested in this order: quota, content check, type check, and
					// then success.
					if (quota_exceeded){
						
						calling_thread.server_status_frame.add_upload_stat(calling_thread.listen_ip_port, 
						calling_thread.listen_ip + ":" + calling_thread.user_port,
						calling_thread.current_user, 
						calling_thread.current_loc, 
						Integer.parseInt(calling_thread.server_status_frame.change_vars_to_values("%user_overall_transfer_speed%", calling_thread)),
						the_file_name,
						the_file_path, 
						item.getProperty("root_dir"), 
						false,
						calling_thread.sfv,
						calling_thread.SG("purge_partial_days"),
						calling_thread.SG("purge_days"),
						calling_thread.SG("purge_partial_move_to"),
						calling_thread.SG("purge_move_to"),
						calling_thread.BG("purge_partial_delete"),
						calling_thread.BG("purge_delete"),
						(item.getProperty("privs").indexOf("{") >= 0),
						(item.getProperty("privs").indexOf("[") >= 0));					
						
						calling_thread.session_uploads += new Date() + 
							server_status_frame.change_vars_to_values("  %STOR-end%", calling_thread) +
							" (\"" + the_file_path + the_file_name + "\") STOR QUOTA EXCEEDED" + CRLF;						
						
						calling_thread.not_done = calling_thread.write_command_http("<BR>226-Your quota has been exceeded.  Available: " +
							(quota - dir_size) + "k.");				
						
						calling_thread.not_done = calling_thread.write_command_http("<BR>226 %STOR-quota exceeded% (\"" + 
							html_encode(the_file_path + the_file_name) + "\")" + 
							" STOR");
						calling_thread.not_done = calling_thread.write_command_http("<BR><HR>" + server_status_frame.change_vars_to_values("%http_page_upload%", calling_thread));						
						calling_thread.do_event("%STOR-quota exceeded% (\"" + the_file_path + the_file_name + "\") STOR", "STOR", the_file_path);
				
					}else if (file_content_failed){
						
						// A failed content check records a failed stat, replies and deletes the
						// file.
						calling_thread.server_status_frame.add_upload_stat(calling_thread.listen_ip_port, 
						calling_thread.listen_ip + ":" + calling_thread.user_port,
						calling_thread.current_user, 
						calling_thread.current_loc, 
						Integer.parseInt(calling_thread.server_status_frame.change_vars_to_values("%user_overall_transfer_speed%", calling_thread)),
						the_file_name,
						the_file_path, 
						item.getProperty("root_dir"), 
						false,
						calling_thread.sfv,
						calling_thread.SG("purge_partial_days"),
						calling_thread.SG("purge_days"),
						calling_thread.SG("purge_partial_move_to"),
						calling_thread.SG("purge_move_to"),
						calling_thread.BG("purge_partial_delete"),
						calling_thread.BG("purge_delete"),
						(item.getProperty("privs").indexOf("{") >= 0),
						(item.getProperty("privs").indexOf("[") >= 0));					
						
						calling_thread.session_uploads += new Date() + 
							server_status_frame.change_vars_to_values("  %STOR-end%", calling_thread) +
							" (\"" + the_file_path + the_file_name + "\") STOR FILE CONTENT FAILED" + CRLF;						
							
						calling_thread.not_done = calling_thread.write_command_http("<BR>226 %STOR-content match failed% (\"" + 
							html_encode(the_file_path + the_file_name) + "\")" + 
							" STOR");
						calling_thread.not_done = calling_thread.write_command_http("<BR><HR>" + server_status_frame.change_vars_to_values("%http_page_upload%", calling_thread));						
						try{
							file_var.delete();
						}catch(Exception e2){}			
					}else if (file_type_failed){
						
						// A failed type check is handled the same way, with its own reply text.
						calling_thread.server_status_frame.add_upload_stat(calling_thread.listen_ip_port, 
						calling_thread.listen_ip + ":" + calling_thread.user_port,
						calling_thread.current_user, 
						calling_thread.current_loc, 
						Integer.parseInt(calling_thread.server_status_frame.change_vars_to_values("%user_overall_transfer_speed%", calling_thread)),
						the_file_name,
						the_file_path, 
						item.getProperty("root_dir"), 
						false,
						calling_thread.sfv,
						calling_thread.SG("purge_partial_days"),
						calling_thread.SG("purge_days"),
						calling_thread.SG("purge_partial_move_to"),
						calling_thread.SG("purge_move_to"),
						calling_thread.BG("purge_partial_delete"),
						calling_thread.BG("purge_delete"),
						(item.getProperty("privs").indexOf("{") >= 0),
						(item.getProperty("privs").indexOf("[") >= 0));					
						
						calling_thread.session_uploads += new Date() + 
							server_status_frame.change_vars_to_values("  %STOR-end%", calling_thread) +
							" (\"" + the_file_path + the_file_name + "\") STOR FILE TYPE FAILED" + CRLF;						
							
						calling_thread.not_done = calling_thread.write_command_http("<BR>226 %STOR-content type failed% (\"" + 
							html_encode(the_file_path + the_file_name) + "\")" + 
							" STOR");
						calling_thread.not_done = calling_thread.write_command_http("<BR><HR>" + server_status_frame.change_vars_to_values("%http_page_upload%", calling_thread));						
						try{
							file_var.delete();
						}catch(Exception e2){}			
					}else{				
						
						// Success path: quota and ratio lines come first, then the decode message,
						// stats and the final reply.
						if (quota != -12345){
							calling_thread.not_done = calling_thread.write_command_http("<BR>226-Quota space available: " +
							(quota - dir_size) + "k.");					
						}
						
						if (calling_thread.IG("ratio") != 0){
							calling_thread.not_done = calling_thread.write_command_http("<BR>226-Ratio is "
							+ (calling_thread.IG("ratio")) + " to 1. Received:" + 
							((calling_thread.bytes_received + calling_thread.ratio_bytes_received)/1024) + "k Sent:" +
							((calling_thread.bytes_sent + calling_thread.ratio_bytes_sent)/1024) + "k.  Available:" +
							((((calling_thread.bytes_received + calling_thread.ratio_bytes_received))*(calling_thread.IG("ratio")) - 
							(calling_thread.bytes_sent + calling_thread.ratio_bytes_sent))/1024) + "k.");							
						}			
						
						// A MacBinary message is framed by empty "226-" lines.
						if (!message_string.equals("")){
							calling_thread.not_done = calling_thread.write_command_http("<BR>226-");
							calling_thread.not_done = calling_thread.write_command_http("<BR>226-" + html_encode(message_string));
							calling_thread.not_done = calling_thread.write_command_http("<BR>226-");
						}								
						
						// A zero average, for example from an upload shorter than a second, is
						// replaced by the total kilobytes received.
						if (calling_thread.overall_transfer_speed == 0){
							calling_thread.overall_transfer_speed = ((calling_thread.bytes_received - calling_thread.start_transfer_byte_amount) / 1024); 
						}
							
						calling_thread.server_status_frame.put_in("uploaded_files", String.valueOf(calling_thread.server_status_frame.IG("uploaded_files") + 1));
						
						calling_thread.server_status_frame.add_upload_stat(calling_thread.listen_ip_port, 
						calling_thread.listen_ip + ":" + calling_thread.user_port,
						calling_thread.current_user, 
						calling_thread.current_loc, 
						Integer.parseInt(calling_thread.server_status_frame.change_vars_to_values("%user_overall_transfer_speed%", calling_thread)),
						the_file_name,
						the_file_path, 
						item.getProperty("root_dir"), 
						true,
						calling_thread.sfv,
						calling_thread.SG("purge_partial_days"),
						calling_thread.SG("purge_days"),
						calling_thread.SG("purge_partial_move_to"),
						calling_thread.SG("purge_move_to"),
						calling_thread.BG("purge_partial_delete"),
						calling_thread.BG("purge_delete"),
						(item.getProperty("privs").indexOf("{") >= 0),
						(item.getProperty("privs").indexOf("[") >= 0));					
					
						calling_thread.session_uploads += new Date() + 
							server_status_frame.change_vars_to_values("  %STOR-end%", calling_thread) +
							" (\"" + the_file_path + the_file_name + "\") STOR" + CRLF;	
					
						calling_thread.not_done = calling_thread.write_command_http("<BR>226-%STOR-speed%");
						calling_thread.not_done = calling_thread.write_command_http("<BR>226 %STOR-end% (\"" + 
						html_encode(the_file_path + the_file_name) + "\") STOR");
						calling_thread.not_done = calling_thread.write_command_http("<BR><HR>" + server_status_frame.change_vars_to_values("%http_page_upload%", calling_thread));	
						calling_thread.do_event("%STOR-end% (\"" + the_file_path + the_file_name + "\") STOR", "STOR", the_file_path);		
						
						// Empty after success; the catch path puts the default back after it
						// reports a failure.
						stop_message = "";
					}
				}catch(Exception ex){
					// Clears the session's receiving flag and speeds and closes the file before
					// reporting; each step ignores its own failure.
					try{this.calling_thread.receiving_file = false;}catch(Exception e) {}
					try{this.calling_thread.overall_transfer_speed = 0;}catch(Exception e) {}
					try{this.calling_thread.current_transfer_speed = 0;}catch(Exception e) {}
					try{of_stream.close();}catch (Exception e){}
					
					calling_thread.server_status_frame.add_upload_stat(calling_thread.listen_ip_port, 
					calling_thread.listen_ip + ":" + calling_thread.user_port,
					calling_thread.current_user, 
					calling_thread.current_loc, 
					Integer.parseInt(calling_thread.server_status_frame.change_vars_to_values("%user_overall_transfer_speed%", calling_thread)),
					the_file_name,
					the_file_path, 
					item.getProperty("root_dir"), 
					false,
					calling_thread.sfv,
					calling_thread.SG("purge_partial_days"),
					calling_thread.SG("purge_days"),
					calling_thread.SG("purge_partial_move_to"),
					calling_thread.SG("purge_move_to"),
					calling_thread.BG("purge_partial_delete"),
					calling_thread.BG("purge_delete"),
					(item.getProperty("privs").indexOf("{") >= 0),
					(item.getProperty("privs").indexOf("[") >= 0));					
				
					calling_thread.session_uploads += new Date() + 
							server_status_frame.change_vars_to_values("  %STOR-end%", calling_thread) +
							" (\"" + the_file_path + the_file_name + "\") STOR ABORTED" + CRLF;

					
					if (calling_thread.IG("ratio") != 0){
							calling_thread.not_done = calling_thread.write_command_http("<BR>226-Ratio is "
							+ (calling_thread.IG("ratio")) + " to 1. Received:" + 
							((calling_thread.bytes_received + calling_thread.ratio_bytes_received)/1024) + "k Sent:" +
							((calling_thread.bytes_sent + calling_thread.ratio_bytes_sent)/1024) + "k.  Available:" +
							((((calling_thread.bytes_received + calling_thread.ratio_bytes_received))*(calling_thread.IG("ratio")) - 
							(calling_thread.bytes_sent + calling_thread.ratio_bytes_sent))/1024) + "k.");							
					}									
			
					// The final failure reply carries stop_message.
					calling_thread.not_done = calling_thread.write_command_http("<BR>226 " + stop_message + 
						" (\"" + 
					html_encode(the_file_path + the_file_name) + "\") STOR");	
					calling_thread.do_event(stop_message + " (\"" + the_file_path + the_file_name + "\") STOR", "STOR", the_file_path);							
										
					calling_thread.not_done = calling_thread.write_command_http("<BR><HR>" + server_status_frame.change_vars_to_values("%http_page_upload%", calling_thread));						
					// Resets the default for the next failure report.
					stop_message = "Transfer failed!";		
					
				calling_thread.stop_idle_timer();
				}
				
				// Stores quota minus this upload's kilobytes, for example 500 - 120 = 380; this
				// runs after both success and failure.
				if (quota != -12345){
					calling_thread.set_quota(the_file_path, (quota - dir_size));
				}		
				
				// reset the directory cache so the new file shows up
				this.calling_thread.rh.cache = new dir_cache(this.calling_thread.rh.caching_ok);
				
					try{
						// Stops the watchdog now that the local transfer is over.
						idle_transfer_thread.interrupt();
					}catch(Exception e){}


			// The session no longer counts as receiving a file.
			calling_thread.receiving_file = false;
			// A path containing '&' or ';' skips the permission commands.
			if (item.getProperty("real_path").indexOf("&") >= 0 || item.getProperty("real_path").indexOf(";") >= 0){
				
			}else{

				String p = item.getProperty("real_path");
			
				try{
						// Set the file permissions
						try{
							// Each command runs from an argument array, and its errors are
							// ignored. chown runs first with the default owner and then with the
							// session user, followed by chgrp and chmod from the server settings.
							String chown[] = { "chown", server_status_frame.SG("default_owner_command"), p };
							Runtime.getRuntime().exec(chown);	
						}catch(Exception e){}			
						
						try{
							String chown[] = { "chown", this.calling_thread.current_user, p };
							Runtime.getRuntime().exec(chown);	
						}catch(Exception e){
							
						}
			
						try{
							String chgrp[] = { "chgrp", server_status_frame.SG("default_group_command"), p };
							Runtime.getRuntime().exec(chgrp);	
						}catch(Exception e){}				
						
						try{
							String chmod[] = { "chmod", server_status_frame.SG("default_privs_command"), p };
							Runtime.getRuntime().exec(chmod);	 
						}catch(Exception e){};						
			
			
				}catch( Exception rt ){}
		
			// Closes the session's input and data socket after a local upload.
			data_is.close();
			try{calling_thread.data_sock.close();}catch (Exception e){}			
		
					
			}
			} // end if local loggin
			try{
				if ((common_code.machine_is_mac())){
				}
			}catch(Exception e){}
			// Cleanup shared by both branches: the speeds are cleared and both session sockets are
			// closed.
			try{this.calling_thread.overall_transfer_speed = 0;}catch(Exception e) {}
			try{this.calling_thread.current_transfer_speed = 0;}catch(Exception e) {}				
			try{sock.close();}catch (Exception e){}
			try{data_sock.close();}catch (Exception e){}
			try{this.calling_thread.receiving_file = false;}catch(Exception e) {}
			
			// Marks the handler idle before kill runs.
			active = false;
			
		}catch(Exception e){}// ignor the exceptions			
	// kill runs after both normal completion and a swallowed exception.
	kill(null);
	}	

/**
 * Chooses a FileForker implementation for the platform, then lets the MacBinary decoder check the
 * uploaded file. If the file is recognised it is decoded, the upload itself is deleted and a
 * success message is returned. It returns "" when the file is not recognised and a failure text
 * when an IOException occurs; other exceptions reach the caller.
 */
public String decode_a_file(){
	String resultMessage = "";

	if (common_code.machine_is_mac()){
		FileForker.SetFactory("glguerin.io.imp.mac.jd2.JD2Forker");

	}else if (common_code.machine_is_x()){
		FileForker.SetFactory("glguerin.io.imp.mac.macosx.MacOSXForker");

	}
	MacBinaryReceiver receiving = new MacBinaryReceiver();
	// Integer.getInteger reads the system property "app.macbinary.cmd.format.accept" and uses 1
	// when it is absent.
	receiving.setAcceptance(false, Integer.getInteger("app.macbinary.cmd.format.accept",1).intValue());
	receiving.setStrategy(new NamingStrategyUnique());
	receiving.setBuffering(0);
	MBFileDecoder fileDecoder = new MBFileDecoder(true, receiving, 32768);
	File inFile = new File(item.getProperty("real_path"));
	try
	{
		// A positive result means the file was recognised as MacBinary.
		if (fileDecoder.sniffFile(inFile,true)>0){
			fileDecoder.decodeFile(inFile,true);
			// The upload is deleted only after decodeFile returns without throwing.
			inFile.delete();
			// if we decoded a file ok...send back a resultmessage

			resultMessage = "MacBinary Decoding Successful!";
		}

	}
	catch (IOException why)
	{
		resultMessage = "MacBinary Decoding Failed! " + why;

	}

	// return the resultMessage we created

	return resultMessage;

}
	
	/**
	 * Escapes the five HTML-special characters and leaves all others unchanged: a"<b becomes
	 * a&quot;&lt;b. A null argument throws.
	 */
	private static String html_encode(String s){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c == '\'') sb.append("&#39;");
			else sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Each step swallows its own exception, so a null stream or watchdog does not keep the other
	 * step from running.
	 */
	public void kill(Thread this_thread){
		die_now = true;
		try{of_stream.close();}catch (Exception e){}
		try{idle_transfer_thread.interrupt();}catch(Exception e){}     
	}

}
