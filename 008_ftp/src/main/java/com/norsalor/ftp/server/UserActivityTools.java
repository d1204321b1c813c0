/*
 * Polls one ServerSession about once a second and turns its counters into display strings in
 * current_stats, the table a UserActivityMonitor reads. Each pass refreshes transfer progress,
 * totals, ratio allowance, queue position and new log text, while per-second speeds are recomputed
 * only every fifth pass. When invisible_frame is set, each pass also puts a copy of the table,
 * tagged with a type and the polling user, on send_queue. Errors inside a pass are swallowed
 * unless their text mentions an interruption, which, like an interrupted sleep, ends the thread.
 */
package com.norsalor.ftp.server;

import java.util.Properties;
import java.util.Vector;

class UserActivityTools implements Runnable {
	ServerSession watcher = null;
	int sleep_interval = 1000;
	ServerStatus server_status_frame = null;
	boolean invisible_frame = false;
	String polling_user = "";
	String CRLF = "\r\n";
	/**
	 * Length of the session log already copied into add_log; data_sent_pos_remote counts
	 * separately for the copies put on send_queue, so each destination gets every new chunk.
	 */
	int data_sent_pos = 0;
	int data_sent_pos_remote = 0;
	Vector send_queue = null;
	public Properties current_stats = new Properties();
	Thread watcher_thread = null;
	public UserActivityTools(ServerSession watcher, ServerStatus server_status_frame,boolean invisible_frame,String polling_user,Vector send_queue) {
		this.watcher = watcher;
		this.server_status_frame = server_status_frame;
		this.invisible_frame = invisible_frame;
		this.polling_user = polling_user;
		this.send_queue = send_queue;
	}
	public void run() {
		watcher_thread = Thread.currentThread();
		long last_bytes_sent = 0;
		long last_bytes_received = 0;
		long start_overall_bytes_sent = 0;
		long start_overall_bytes_received = 0;
		long byte_change = 0;
		boolean not_done = true;
		last_bytes_sent = watcher.bytes_sent;
		last_bytes_received = watcher.bytes_received;
		start_overall_bytes_sent = watcher.bytes_sent;
		start_overall_bytes_received = watcher.bytes_received;
		current_stats.put("date_time",watcher.login_date);
		String ip_text = watcher.user_ip;
		ip_text = ip_text.substring(ip_text.indexOf("/") + 1,ip_text.length());
		current_stats.put("ip",ip_text);
		boolean sending_file = false;
		boolean receiving_file = false;
		int loop_num = 1;
			current_stats.put("overall_bytes_sent_speed","<none active>");
			current_stats.put("overall_bytes_received_speed","<none active>");
		try {
		while (not_done) {
			current_stats.put("current_user",watcher.current_user);

			if (watcher.sending_file) {
			current_stats.put("progress_bar_max",String.valueOf(watcher.file_length));
			current_stats.put("progress_bar_visible","true");
			current_stats.put("overall_bytes_sent_speed",watcher.overall_transfer_speed  + "K/sec");
			current_stats.put("progress_bar_value",String.valueOf((int)watcher.current_loc));
			current_stats.put("time_remaining",String.valueOf(server_status_frame.change_vars_to_values("%user_time_remaining%",watcher)));
			} else  {
			current_stats.put("overall_bytes_sent_speed","<none active>");
			current_stats.put("time_remaining","<none active>");
			current_stats.put("progress_bar_visible","false");
			current_stats.put("progress_bar_max","0");
			
			}
			
			if (watcher.receiving_file) {
			current_stats.put("overall_bytes_received_speed",watcher.overall_transfer_speed  + "K/sec");
			} else {
			current_stats.put("overall_bytes_received_speed","<none active>");
			}
			current_stats.put("title","User Activity for :" + watcher.current_user + " " + current_stats.getProperty("ip",""));
			try {
			current_stats.put("total_bytes_sent",(watcher.bytes_sent / 1024) + "K");
			current_stats.put("total_bytes_received",(watcher.bytes_received / 1024) + "K");
			current_stats.put("current_dir",watcher.current_dir);
			current_stats.put("file_size",(int)watcher.current_loc / 1024 + "K / " + watcher.file_length / 1024 + "K");
			// Allowed download left in K: with 1048576 bytes received, a ratio of 2 and 1048576
			// sent, (1048576*2 - 1048576)/1024 = 1024K.
			int temp_bytes = (int)((watcher.bytes_received + watcher.ratio_bytes_received) * watcher.IG("ratio") - (watcher.bytes_sent + watcher.ratio_bytes_sent)) / 1024;
			String ratio_type = "";
			if (watcher.BG("ratio_field_permanent")) {
				ratio_type = "Permanent / ";
			} else  {
				ratio_type = "Login Session Only / ";
			}
			// A ratio of 0 means no limit, so the computed figure is replaced by "infinite".
			if (watcher.IG("ratio") != 0) {
				current_stats.put("ratio_bytes_available",ratio_type + temp_bytes + "K");
			} else  { 
				current_stats.put("ratio_bytes_available",ratio_type + "infinite");
			 }
			// Post-increment compares before adding, so this is true on passes 5, 10, 15 and so
			// on, and the speed keys stay unset until the fifth pass. The divisor is 5 seconds at
			// the default interval, e.g. 51200 new bytes give 50/5 = 10K/sec, in integer
			// arithmetic.
			if (loop_num++ == 5) {
				loop_num = 1;
			byte_change = watcher.bytes_sent - last_bytes_sent;
			current_stats.put("bytes_sent_speed",(byte_change / 1024) / ((this.sleep_interval * 5) / 1000)  + "K/sec");
			last_bytes_sent = watcher.bytes_sent;
			byte_change = watcher.bytes_received - last_bytes_received;
			current_stats.put("bytes_received_speed",(byte_change / 1024) / ((this.sleep_interval * 5) / 1000)  + "K/sec");
			last_bytes_received = watcher.bytes_received;
			}
			try {
			// Reset first so a session not in the download queue shows blank; a match by identity
			// shows a 1-based position like "2 / 7".
			current_stats.put("q_pos","");
			for (int x =0;x < server_status_frame.server_download_queue.size();x++) 
			{
				ServerSession the_thread = (ServerSession)server_status_frame.server_download_queue.elementAt(x);
				if (watcher == the_thread) {
				current_stats.put("q_pos",(x+1) + " / " + server_status_frame.server_download_queue.size());
				break;
				}
			}
			} catch (Exception e) { if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e; }
			// the log text not yet passed on sits at its start
			if (data_sent_pos < watcher.log_file.toString().length())
			{
				// The unsent part is the first (length - data_sent_pos) characters; it is appended
				// to any add_log text the monitor has not yet consumed rather than replacing it.
				String add_str = watcher.log_file.toString().substring(0,watcher.log_file.toString().length() - data_sent_pos).trim() + CRLF;
				current_stats.put("add_log",current_stats.getProperty("add_log","")+add_str);
				data_sent_pos = watcher.log_file.toString().length();
			}
			if (invisible_frame) {
				Properties send_prop = (Properties)current_stats.clone();
				send_prop.put("type","user_activity_send_receive");
				send_prop.put("user",polling_user);
				// The clone carries the local pending add_log, so it is blanked and filled only
				// with text new to the remote side.
				send_prop.put("add_log","");
				if (data_sent_pos_remote < watcher.log_file.toString().length())
				{
					String add_str = watcher.log_file.toString().substring(0,watcher.log_file.toString().length() - data_sent_pos_remote).trim() + CRLF;
					send_prop.put("add_log",add_str);
					data_sent_pos_remote = watcher.log_file.toString().length();
				}
				send_queue.addElement(send_prop);
			}
			} catch (Exception e) {  if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e; }
			Thread.sleep(this.sleep_interval);
		}
		} catch (Exception e) {  }
	}
}
