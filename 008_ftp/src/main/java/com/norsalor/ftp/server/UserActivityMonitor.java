/*
 * Copies a shared Properties table of pre-formatted session statistics into the labels, progress
 * bar and log area of a user_activity window, parsing only the two progress-bar numbers and the
 * visibility flag. Pending log text under "add_log" is taken and cleared, so each chunk appears
 * once. By default one pass is made; otherwise the refresh repeats every second.
 */
package com.norsalor.ftp.server;

import java.util.Properties;

class UserActivityMonitor implements Runnable {
	user_activity watcher_frame = null;
	int sleep_interval = 1000;
	String CRLF = "\r\n";
	boolean not_done = true;
	/**
	 * True unless the three-argument constructor passes false, so the two-argument form refreshes
	 * the window once and returns.
	 */
	boolean run_once = true;
	Properties current_stats = null;
	public UserActivityMonitor(user_activity watcher_frame,Properties current_stats) {
		this.watcher_frame = watcher_frame;
		this.current_stats = current_stats;
	}
	public UserActivityMonitor(user_activity watcher_frame,Properties current_stats, boolean run_once) {
		this.watcher_frame = watcher_frame;
		this.current_stats = current_stats;
		this.run_once = run_once;
	}
	public void run() {
		try {
		while (not_done) {
			watcher_frame.setTitle(current_stats.getProperty("title",""));
			watcher_frame.date_time_label.setText(current_stats.getProperty("date_time",""));
			watcher_frame.ip_label.setText(current_stats.getProperty("ip",""));
			// A missing or non-numeric value throws here, which leaves the loop and runs the
			// disconnected handling below.
			watcher_frame.progress_bar.setMaximum(Integer.parseInt(current_stats.getProperty("progress_bar_max","0")));
			watcher_frame.progress_bar.setValue(Integer.parseInt(current_stats.getProperty("progress_bar_value","0")));
			watcher_frame.progress_bar.setVisible(current_stats.getProperty("progress_bar_visible","false").equals("true"));
			watcher_frame.time_remaining_field.setText(current_stats.getProperty("time_remaining",""));
			watcher_frame.overall_bytes_sent_speed_label.setText(current_stats.getProperty("overall_bytes_sent_speed",""));
			watcher_frame.overall_bytes_received_speed_label.setText(current_stats.getProperty("overall_bytes_received_speed",""));
			watcher_frame.total_bytes_sent_label.setText(current_stats.getProperty("total_bytes_sent",""));
			watcher_frame.total_bytes_received_label.setText(current_stats.getProperty("total_bytes_received",""));
			watcher_frame.current_dir_label.setText(current_stats.getProperty("current_dir",""));
			watcher_frame.file_size_label.setText(current_stats.getProperty("file_size",""));
			watcher_frame.ratio_bytes_available_label.setText(current_stats.getProperty("ratio_bytes_available",""));
			watcher_frame.bytes_sent_speed_label.setText(current_stats.getProperty("bytes_sent_speed",""));
			watcher_frame.bytes_received_speed_label.setText(current_stats.getProperty("bytes_received_speed",""));
			watcher_frame.q_pos_label.setText(current_stats.getProperty("q_pos",""));

			String add_str = current_stats.getProperty("add_log","");
			if (add_str.equals("")==false)
			{
				// Cleared before inserting so the same text is not added again on the next pass;
				// offset 0 puts the newest text at the top.
				current_stats.put("add_log","");
				watcher_frame.log_file_text.insert(add_str,0);
			}
			if (this.run_once)
				return;
			Thread.sleep(this.sleep_interval);
		}
		} catch (Exception ex) { try {
		String add_str = current_stats.getProperty("add_log","");
		current_stats.put("add_log","");
		watcher_frame.log_file_text.insert(add_str,0);
		watcher_frame.kick_button.setEnabled(false);
		watcher_frame.ban_kick_button.setEnabled(false);
		watcher_frame.setTitle(watcher_frame.getTitle() + "-disconnected");
		} catch (Exception e) {} }
	}
}
