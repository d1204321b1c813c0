/*
 * Runs one filename search for a user on its own thread, walking directories breadth-first from a
 * start directory down to a depth limit and appending result lines to the shared return_vec. A
 * ThreadKiller watcher is started first so this thread is interrupted once search_timeout_seconds
 * pass. The user's properties come from the user manager on server_status_frame, and listings come
 * from a remote_handler. Each appended entry is a Properties whose "data" key holds header, text
 * and CRLF. Any exception ends the search with a "Search timed out." line.
 */
package com.norsalor.ftp.server;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

class SearchHandler implements Runnable {
	String user_name;
	String user_server;
	String search_name;
	String the_start_dir;
	boolean search_remote;
	int depth;
	int search_timeout_seconds;
	/**
	 * Output queue shared with the caller; lines are only appended here, never cleared.
	 */
	Vector return_vec;
	String search_items;
	String data;
	String header;
	common common_code = new common(false);
	ServerStatus server_status_frame;
	String CRLF = "\r\n";

	public SearchHandler(String user_name, String user_server, String search_name, String the_start_dir,
			boolean search_remote, int depth, int search_timeout_seconds, Vector return_vec, String search_items,
			String data, String header, ServerStatus server_status_frame) {
		super();
		this.user_name = user_name;
		this.user_server = user_server;
		this.search_name = search_name;
		this.the_start_dir = the_start_dir;
		this.search_remote = search_remote;
		this.depth = depth;
		this.search_timeout_seconds = search_timeout_seconds;
		this.return_vec = return_vec;
		this.search_items = search_items;
		this.data = data;
		this.header = header;
		this.server_status_frame = server_status_frame;
	}

	public void run() {
		try {
			// The null session makes each session step in ThreadKiller fail quietly, so on timeout
			// it only interrupts this thread; for example 30 seconds becomes a 30000 ms sleep.
			Thread search_thread = new Thread(
					new ThreadKiller(null, search_timeout_seconds * 1000, Thread.currentThread()));
			search_thread.setName("Search (timeout watcher):" + this.data);
			search_thread.start();
			Properties user_prop = null;
			int user_time_index = common_code.get_time_index();
			user_time_index = server_status_frame.user_manager_obj.get_real_user_time_index(user_server, user_name,
					user_time_index);
			try {
				// If the user cannot be loaded, user_prop stays null, the walk is skipped and only
				// "No matches found." is reported.
				user_prop = server_status_frame.user_manager_obj.get_user(user_server, user_name, user_time_index);
			} catch (Exception ee) {
			}
			remote_handler rh = new remote_handler(null, false);
			Vector found_files = new Vector();
			int file_count = 0;
			int dir_count = 0;
			long start_time = new Date().getTime();
			if (user_prop != null) {
				Vector dirs = (Vector) user_prop.get("dirs");
				Vector more_to_list = new Vector();
				Properties more_item = new Properties();
				// A start of "/" is mapped to the user's root_dir, which defaults to "/".
				if (the_start_dir.equals("/")) {
					more_item.put("dir", user_prop.getProperty("root_dir", "/"));
				} else {
					more_item.put("dir", the_start_dir);
				}
				// The start directory is reassigned to the resolved path so the depth check below
				// measures from it.
				the_start_dir = more_item.getProperty("dir");
				more_to_list.addElement(more_item);
				// FIFO queue: entries are taken from the front and subdirectories are added at the
				// end, giving a breadth-first walk.
				while (more_to_list.size() > 0) {
					more_item = (Properties) more_to_list.elementAt(0);
					more_to_list.removeElementAt(0);
					// Depth is judged by count_str on "/" over the part of the path after the
					// start directory, so "/home/" then "/home/a/b/" tests the suffix "a/b/"
					// against depth.
					if (common_code.count_str(more_item.getProperty("dir", "").substring(the_start_dir.length()), "/") <= depth) {
						Vector listing = new Vector();
						rh.get_listing(listing, dirs, more_item.getProperty("dir", ""),
								server_status_frame.redundant_load_list, false, false, 0, user_name);
						// names already handled in this directory listing
						Properties name_hash =  new Properties();
						for (int xx = 0; xx < listing.size(); xx++) {
							// Counted once for every listed entry, directories and repeated names
							// included.
							file_count += 1;
							Properties item = (Properties) listing.elementAt(xx);
							// The first entry with a given name is processed; later ones with the
							// same name are skipped.
							if (name_hash.get(item.getProperty("name")) == null) {
								name_hash.put(item.getProperty("name"), "DONE");
								// An entry is kept only if the "L" filter check passes against
								// filename_filters_str, "v" appears in privs past index 0, and the
								// name is neither "Icon\r" nor starts with a dot.
								if (common_code.filter_check("L", item.getProperty("name"),
										server_status_frame.SG("filename_filters_str")) && item.getProperty("privs").indexOf("v") > 0
										&& !item.getProperty("name").equals("Icon\r")
										&& !item.getProperty("name").startsWith(".")) {
									// Because && binds tighter than ||, entries with "h" pass only
									// when their own dir differs from the listed directory, and
									// entries without "h" always pass.
									if (item.getProperty("privs").indexOf("h") > 0
											&& !item.getProperty("dir").equals(more_item.getProperty("dir", ""))
											|| (item.getProperty("privs").indexOf("h") < 0)) {
										// Case-insensitive substring match, so an empty
										// search_name matches every name.
										if (item.getProperty("name").toUpperCase().indexOf(this.search_name.toUpperCase()) >= 0) {
											// search_items must be ALL, FILE or DIR; any other
											// value records no matches, but the walk still
											// continues.
											if (this.search_items.equals("ALL") || (this.search_items.equals("FILE") && item
													.getProperty("type").equals("FILE"))
													|| (this.search_items.equals("DIR") && item.getProperty("type")
															.equals("DIR"))) {
												Properties found_item = new Properties();
												// Directory matches get a trailing "/", so a result
												// reads like "/home/docs/" followed by "reports/".
												found_item.put("filename", item.getProperty("name")
														+ ((item.getProperty("type").equals("DIR")) ? "/" : ""));
												found_item.put("dir", more_item.getProperty("dir", ""));
												found_files.addElement(found_item);
											}
										}
										if (item.getProperty("type").equals("DIR")) {
											dir_count += 1;
											// Remote searches descend only into entries whose
											// "local" flag is "false" (the default), and local
											// searches only into entries flagged "true".
											if ((this.search_remote && item.getProperty("local", "false").equals("false"))
													|| (!this.search_remote
															&& item.getProperty("local", "false").equals("true"))) {
												Properties more_item2 = new Properties();
												// Child paths are parent plus name plus "/", so
												// queued subdirectories always end with a slash.
												more_item2.put("dir", more_item.getProperty("dir", "")
														+ item.getProperty("name") + "/");
												more_to_list.addElement(more_item2);
											}
										} else {
											// Accepted non-directories are counted a second time
											// here, on top of the per-entry count above.
											file_count += 1;
										}
									}
								}
							}
						}
					}
				}
			}
			// Interrupting the watcher during its sleep makes it exit without touching this
			// thread.
			search_thread.interrupt();
			if (found_files.size() > 0) {
				Properties search_data = new Properties();
				search_data.put("data", this.header + "Found: " + found_files.size() + this.CRLF);
				return_vec.addElement(search_data);
			}
			for (int xx = 0; xx < found_files.size(); xx++) {
				Properties found_item = (Properties) found_files.elementAt(xx);
				Properties search_data = new Properties();
				search_data.put("data",
						this.header + found_item.getProperty("dir") + found_item.getProperty("filename") + this.CRLF);
				return_vec.addElement(search_data);
			}
			if (found_files.size() == 0) {
				Properties search_data = new Properties();
				search_data.put("data", header + "No matches found." + CRLF);
				return_vec.addElement(search_data);
			} else {
				Properties search_data = new Properties();
				// Elapsed time uses integer division, so 2500 ms is reported as 2 seconds.
				search_data.put("data", this.header + "End of search (" + (new Date().getTime() - start_time) / 1000
						+ " seconds).  " + file_count + " files searched in " + dir_count + " directories." + CRLF);
				return_vec.addElement(search_data);
			}
		} catch (Exception e) {
			Properties search_data = new Properties();
			search_data.put("data", header + "Search timed out." + CRLF);
			return_vec.addElement(search_data);
		}
	}
}
