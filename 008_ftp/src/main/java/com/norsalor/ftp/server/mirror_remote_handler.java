/*
 * Connects to remote FTP servers for a tree of mirror items and builds directory listings as
 * Properties records, mixing in local disk listings and applying hide and rename rules. Open
 * connections live in two parallel Vectors, connections and connection_streams, and are matched by
 * user, ip and port; check_for_add reuses one of them or opens a new one through do_connection.
 * get_listing is the main entry point: it checks the cache, walks the mirror items for a path and
 * sends RD items to do_listing. do_listing uses local_list for items whose ip is "local"; for the
 * rest it sends CWD, PASV and LIST and parses each line by the server type that SYST reported.
 * Listings are cached in dir_cache under either the path or ip+user+root_dir+subpath+name.
 * next_in_list rotates an RD item through its more_items alternatives, keeping one position per
 * client ip and directory in mirror_list_last.
 */
package com.norsalor.ftp.server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class mirror_remote_handler {
	/**
	 * Each element is a clone of the mirror item that opened the connection. Index x here belongs
	 * with index x in connection_streams, so the two Vectors must always be added to and removed
	 * from together.
	 */
	public Vector connections = new Vector();
	/**
	 * Each element holds "is" (reader), "os" (writer), "connected" and "server_type" for the
	 * connection at the same index in connections.
	 */
	public Vector connection_streams = new Vector();
	/**
	 * Overwritten by each method that picks a connection, so is and os hold the streams of
	 * whichever connection was used last.
	 */
	public BufferedReader is = null;
	public BufferedOutputStream os = null;
	String CRLF = "\r\n";
	common common_code = new common(false);
	public Thread this_thread = null;
	/**
	 * get_listing clears this after its first next_in_list call, so this handler rotates
	 * alternatives at most once through that path.
	 */
	public boolean ok_to_do_next_in_list = true;
	public boolean caching_ok = true;
	/**
	 * Replaced, which drops every entry, by turn_off_caching and by next_in_list whenever it
	 * advances to another alternative.
	 */
	dir_cache cache = new dir_cache(caching_ok);
	/**
	 * Log of protocol traffic, or null for no logging; new lines are inserted at the front, so the
	 * newest comes first.
	 */
	StringBuffer remote_log = null;
	/**
	 * When true, local listings are asked for through client_queue and
	 * mirror_manager_incoming_queue rather than read from disk.
	 */
	public boolean fake_server = false;
	/**
	 * Handshake with the thread that answers local-listing requests: it holds the
	 * "real_local_listing_ready" flag and the "real_list" result Vector.
	 */
	public Properties mirror_manager_incoming_queue = null;
	public Vector client_queue = null;
	Properties server_settings = new Properties();
	
	public mirror_remote_handler(StringBuffer the_remote_log, boolean f_server, Properties mirror_q, Vector client_q) {
		remote_log = the_remote_log;
		fake_server = f_server;
		mirror_manager_incoming_queue = mirror_q;
		client_queue = client_q;
		if (server_settings != null) {
			server_settings = server_settings;
		}
	}
	
	/**
	 * Leaves both queues null, so the fake_server path of local_list cannot be used with a handler
	 * made this way.
	 */
	public mirror_remote_handler(StringBuffer the_remote_log) {
		remote_log = the_remote_log;
	}
	
	/**
	 * Later listings and lookups go through the new, empty cache built with caching_ok set to
	 * false.
	 */
	public void turn_off_caching() {
		caching_ok = false;
		cache = new dir_cache(caching_ok);
	}
	
	/**
	 * Streams are removed from last to first so each removal leaves the lower indices valid. If no
	 * connection was ever made, this_thread is null; that exception, like any other here, is
	 * swallowed.
	 */
	public void kill() {
		try {
			for (int x=connections.size()-1;x>=0;x--) {
				remove_stream(x);
			}
			this_thread.interrupt();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Adds a stream record and a clone of the item before it connects, so after a failure the last
	 * entry of each Vector is a half-built pair that the caller must remove (check_for_add does
	 * this). Returns true once the login and SYST have completed.
	 */
	public boolean do_connection(Properties mirror_item, String this_dir, Vector mirror_items, Vector mirror_list_last, boolean directory_done, boolean reset_caching, int log_start_pos, String client_ip) throws Exception {
		this_thread = Thread.currentThread();
		Properties conn_stream = new Properties();
		connection_streams.addElement(conn_stream);
		connections.addElement(mirror_item.clone());
		// The timeout property is in seconds and is turned into milliseconds, so 30 becomes 30000.
		// The killer gets this thread, and each exit path below interrupts it.
		Thread thread_killer = new Thread(new ThreadKiller(null, Integer.parseInt(mirror_item.getProperty("timeout"))*1000, Thread.currentThread()));
		
		thread_killer.start();
		try {
			Socket s = new Socket(mirror_item.getProperty("ip"), Integer.parseInt(mirror_item.getProperty("port")));
			conn_stream.put("is", new BufferedReader(new InputStreamReader(s.getInputStream())));
			conn_stream.put("os", new BufferedOutputStream(s.getOutputStream()));
			conn_stream.put("connected", "false");
			boolean do_next_in_list = false;
		}
		catch (Exception e) {
			thread_killer.interrupt();
			// Only exceptions whose text contains "Interrupted" are rethrown so that a cancelled
			// thread stops; any other connect failure gives false.
			if (("" + e).indexOf("Interrupted") >= 0) {
				throw e;
			}
			return false;
		}
		
		try {
			String str = "";
			// The record added at the top of this call is the last one, so it is the one being
			// logged in.
			int check_pos = connection_streams.size()-1;
			Properties conn_str = (Properties)connection_streams.elementAt(check_pos);
			is = (BufferedReader)conn_str.get("is");
			os = (BufferedOutputStream)conn_str.get("os");
			if (conn_str.getProperty("connected").equals("false")) {
				while(!(str = read_str(is)).startsWith("220 "));
				write_str("USER " + mirror_item.getProperty("user") + CRLF, os);
				
				// A 230 reply to USER signs in without a password, so PASS is sent only after 331.
				while(!(str = read_str(is)).startsWith("331 ") && !str.startsWith("230 ")) {
					if (str.startsWith("5") || str.startsWith("4")) {
						thread_killer.interrupt();
						return false;
					}
				}
				
				if (str.startsWith("331 ")) {
					write_str("PASS " + common_code.decode_pass(mirror_item.getProperty("pass")) + CRLF, os);
					while (!(str = read_str(is)).startsWith("230 ")) {
						if (str.startsWith("5") || str.startsWith("4")) {
							os.flush();
							os.close();
							is.close();
							thread_killer.interrupt();
							return false;
						}
					}
				}
				// The first SYST reply line is stored in upper case; do_listing checks it for VMS,
				// NETWARE and MACOS to choose a LIST parser.
				write_str("SYST" + CRLF, os);
				str = read_str(is);
				conn_str.put("server_type", str.toUpperCase());
				conn_str.put("connected", "true");
			}
		}
		catch (Exception e) {
			thread_killer.interrupt();
			if (("" + e).indexOf("Interrupted") >= 0) {
				throw e;
			}
			return false;
		}
		thread_killer.interrupt();
		return true;
	}
	
	/**
	 * Appends local entries to mirror_items. The cache key joins ip, user, root_dir, root and
	 * name: ip "local", user "", root_dir "/data/", root "sub/" and name "" give
	 * "local/data/sub/". A cache hit adds the stored entries themselves, not clones.
	 */
	public void local_list(Vector mirror_items, Properties mirror_item, String root, Vector mirror_list_last, String client_ip) throws Exception {
		boolean not_in_cache = false;
		boolean already_in_cache = false;
		String this_root = mirror_item.getProperty("root_dir") + root;
		
		if (cache.contains(mirror_item.getProperty("ip") + mirror_item.getProperty("user") + mirror_item.getProperty("root_dir") + root + mirror_item.getProperty("name"))) {
			Vector v = cache.get(mirror_item.getProperty("ip") + mirror_item.getProperty("user") + mirror_item.getProperty("root_dir") + root + mirror_item.getProperty("name"));
			for (int s=0;s<v.size();s++) {
				Properties t = (Properties)v.elementAt(s);
				mirror_items.addElement(t);
			}
			already_in_cache = true;
		}
		else {
			not_in_cache = true;
		}
		
		if (!already_in_cache) {
			// An empty name means the whole directory is listed; otherwise only the named entry is
			// returned.
			if (mirror_item.getProperty("name").equals("")) {
				if (!fake_server) {
					File f = new File(this_root);
					String list_results[] = f.list();
					if (list_results != null) {
						for (int n=0;n<list_results.length;n++) {
							// The path is joined with plain string addition, so root_dir+root must
							// end in "/" for this to name the child.
							File t = new File(this_root + list_results[n]);
							Properties temp_props = set_extra_list_data(t, mirror_item, list_results[n], mirror_list_last, client_ip);
							mirror_items.addElement(temp_props);
						}
					}
				}
				else {
					// The request is posted to client_queue, and the loop then polls every 100 ms
					// until another thread sets the flag to anything other than "false" and stores
					// "real_list". Exceptions from sleep, interrupts included, are swallowed, so
					// only a change of the flag ends the wait.
					Properties new_q = new Properties();
					new_q.put("type", "get_mirror_real_local_listing");
					new_q.put("path", this_root);
					new_q.put("remote_item", mirror_item);
					new_q.put("single_file", "false");
					
					mirror_manager_incoming_queue.put("real_local_listing_ready", "false");
					client_queue.addElement(new_q);
					
					while (mirror_manager_incoming_queue.getProperty("real_local_listing_ready").equals("false")) {
						try {
							Thread.sleep(100);
						}
						catch (Exception e) {}
					}
					Vector return_v = (Vector)mirror_manager_incoming_queue.get("real_list");
					mirror_manager_incoming_queue.remove("real_list");
					// The flag is set back to "false" so that the next request waits for a fresh
					// answer.
					mirror_manager_incoming_queue.put("real_local_listing_ready", "false");
					for (int x=0;x<return_v.size();x++) {
						mirror_items.addElement(return_v.elementAt(x));
					}
				}
			}
			else {
				if (!fake_server) {
					File t = new File(this_root + mirror_item.getProperty("name"));
					Properties temp_props = set_extra_list_data(t, mirror_item, mirror_item.getProperty("name"), mirror_list_last, client_ip);
					mirror_items.addElement(temp_props);
				}
				else {
					Properties new_q = new Properties();
					new_q.put("type", "get_mirror_real_local_listing");
					new_q.put("path", this_root);
					new_q.put("single_file", "true");
					new_q.put("remote_item", mirror_item);
					
					mirror_manager_incoming_queue.put("real_local_listing_ready", "false");
					client_queue.addElement(new_q);
					
					while (mirror_manager_incoming_queue.getProperty("real_local_listing_ready").equals("false")) {
						try {
							Thread.sleep(100);
						}
						catch (Exception e) {}
					}
					Vector return_v = (Vector)mirror_manager_incoming_queue.get("real_list");
					mirror_manager_incoming_queue.remove("real_list");
					mirror_manager_incoming_queue.put("real_local_listing_ready", "false");
					for (int x=0;x<return_v.size();x++) {
						mirror_items.addElement(return_v.elementAt(x));
					}
				}
				
			}
			// The cached list copies every element of mirror_items, which includes anything the
			// caller had already put in it.
			if (not_in_cache) {
				//add directory data to the cache
				Vector copy_list = new Vector();
				for (int x=0;x<mirror_items.size();x++) {
					Properties this_mirror_item = (Properties)mirror_items.elementAt(x);
					copy_list.addElement(this_mirror_item);
				}
				cache.add(mirror_item.getProperty("ip") + mirror_item.getProperty("user") + mirror_item.getProperty("root_dir") + root + mirror_item.getProperty("name"), copy_list);
			}
		}
	}
		
	/**
	 * Lists the parent directory and returns the entry whose name is the last path segment without
	 * its trailing slash. For "/a/b/" the parent is "/a/" and the name sought is "b". Returns null
	 * if no entry matches.
	 */
	public Properties get_item(Vector mirror_items, String path, Vector mirror_list_last, boolean directory_done, boolean reset_caching, int log_start_pos, String client_ip) throws Exception {
		Vector temp_mirror_items = new Vector();
		get_listing(temp_mirror_items, mirror_items, all_but_last(path), mirror_list_last, directory_done, reset_caching, log_start_pos, client_ip);
		for(int i=0;i<temp_mirror_items.size();i++) {
			Properties this_mirror_item = (Properties)temp_mirror_items.elementAt(i);
			if (this_mirror_item.getProperty("name").equals(smart_cut(last(path)))) {
				return this_mirror_item;
			}
		}
		return null;
	}
	
	/**
	 * Returns a clone of the RD item that covers path, with privs, root_dir and local filled in,
	 * or null. The first pass looks for an item whose dir equals path, and the second for one
	 * whose dir is a prefix of path. In each pass the first match in Vector order wins.
	 */
	public Properties get_item_parent(Vector mirror_items, String path) {
		Properties return_mirror_item = null;
		for (int i=0;i<mirror_items.size();i++) {
			return_mirror_item = (Properties)mirror_items.elementAt(i);
			return_mirror_item = (Properties)return_mirror_item.clone();
			if (return_mirror_item.getProperty("dir").equals(path) && return_mirror_item.getProperty("type").equals("RD")) {
				//this directory is actually root aliased from the server
				return_mirror_item.put("privs", get_privs(path, path, mirror_items));
				// Here path equals dir, so the substring is "" and root_dir moves up one level:
				// "/srv/x/" becomes "/srv/".
				return_mirror_item.put("root_dir", all_but_last(return_mirror_item.getProperty("root_dir") + path.substring(return_mirror_item.getProperty("dir").length())));
				if (return_mirror_item.getProperty("ip").equals("local")) {
					return_mirror_item.put("local", "true");
					return_mirror_item.put("real_path", return_mirror_item.getProperty("root_dir") + last(path));
				}
				else {
					return_mirror_item.put("local", "false");
				}
				return return_mirror_item;
			}
		}
		
		for (int i=0;i<mirror_items.size();i++) {
			return_mirror_item = (Properties)mirror_items.elementAt(i);
			return_mirror_item = (Properties)return_mirror_item.clone();
			//root aliased, so we need to figure out where it is now
			if (!(path.startsWith(return_mirror_item.getProperty("dir")))) {
				continue;
			}
			else if (return_mirror_item.getProperty("type").equals("RD")) {
				return_mirror_item.put("privs", get_privs(path, path, mirror_items));
				// The part of path after dir is added to root_dir: dir "/a/", path "/a/b/c/" and
				// root_dir "/srv/" give "/srv/b/c/".
				return_mirror_item.put("root_dir",  return_mirror_item.getProperty("root_dir") + path.substring(return_mirror_item.getProperty("dir").length()));
				if (return_mirror_item.getProperty("ip").equals("local")) {
					return_mirror_item.put("local", "true");
					return_mirror_item.put("real_path", return_mirror_item.getProperty("root_dir"));
				}
				else {
					return_mirror_item.put("local", "false");
				}
				return return_mirror_item;
			}
		}
		return null;
	}
	
	/**
	 * Fills mirror_items with the listing for path. A cached path yields clones of the stored
	 * entries. Otherwise items whose dir equals path act by type: H hides a name, R renames one,
	 * RD is listed through do_listing and DD adds a virtual directory. An item whose dir is a
	 * prefix of path, with an empty name and type RD, is listed at the remaining sub-path.
	 */
	public void get_listing(Vector mirror_items, Vector all_mirror_items, String path, Vector mirror_list_last, boolean directory_done, boolean reset_caching, int log_start_pos, String client_ip) throws Exception {
		boolean in_cache = false;
		Vector hide_filenames = new Vector();
		Vector rename_filenames = new Vector();
		if (cache.contains(path)) {
			Vector v = cache.get(path);
			for (int s=0;s<v.size();s++) {
				Properties t = (Properties)v.elementAt(s);
				t = (Properties)t.clone();
				mirror_items.addElement(t);
			}
			in_cache = true;
		}
		
		if (!in_cache) {
			for (int x=0;x<all_mirror_items.size();x++) {
				Properties this_mirror_item = (Properties)all_mirror_items.elementAt(x);
				if (this_mirror_item.getProperty("dir").equals(path)) {
					if (this_mirror_item.getProperty("type").equals("H")) {
						hide_filenames.addElement(this_mirror_item.getProperty("name"));
					}
					else if (this_mirror_item.getProperty("type").equals("R")) {
						rename_filenames.addElement(this_mirror_item);
					}
					else if (this_mirror_item.getProperty("type").equals("RD")) {
						if (ok_to_do_next_in_list) {
							next_in_list(path, all_mirror_items, mirror_list_last, directory_done, reset_caching, log_start_pos, client_ip);
							ok_to_do_next_in_list = false;
						}
						do_listing(mirror_items, this_mirror_item, "", all_mirror_items, path, mirror_list_last, directory_done, reset_caching, log_start_pos, client_ip);
					}
					else if (this_mirror_item.getProperty("type").equals("DD")) {
						File f = new File("");
						// Type DD makes set_extra_list_data mark the entry DIR and stamp it with
						// the current time, whatever the empty File reports.
						mirror_items.addElement(set_extra_list_data(f, this_mirror_item, this_mirror_item.getProperty("name"), all_mirror_items, path));
					}
				}
				else {
					if (!(path.startsWith(this_mirror_item.getProperty("dir")))) {
						continue;
					}
					else if (this_mirror_item.getProperty("name", "").equals("") && this_mirror_item.getProperty("type").equals("RD")) {
						do_listing(mirror_items, this_mirror_item, path.substring(this_mirror_item.getProperty("dir").length()), all_mirror_items, path, mirror_list_last, directory_done, reset_caching, log_start_pos, client_ip);
					}
				}
			}
			// Runs from the end so that removeElementAt does not shift the entries still to be
			// visited. Renaming comes first, so hide rules are compared against the new name.
			for (int x=mirror_items.size()-1;x>=0;x--) {
				Properties this_mirror_item = (Properties)mirror_items.elementAt(x);
				for (int y=0;y<rename_filenames.size();y++) {
					Properties this_rename = (Properties)rename_filenames.elementAt(y);
					if (this_mirror_item.getProperty("name").equals(this_rename.getProperty("name"))) {
						this_mirror_item.put("name", this_rename.getProperty("data"));
						mirror_items.setElementAt(this_mirror_item, x);
						break;
					}
				}
				
				for (int y=0;y<hide_filenames.size();y++) {
					if (this_mirror_item.getProperty("name").equals(hide_filenames.elementAt(y))) {
						mirror_items.removeElementAt(x);
						break;
					}
				}
				// Directories get a trailing slash in the privs lookup: path "/a/" and DIR "docs"
				// look up "/a/docs/".
				this_mirror_item.put("privs", get_privs(path + this_mirror_item.getProperty("name") + (this_mirror_item.getProperty("type").equals("DIR") ? "/" : ""), path + this_mirror_item.getProperty("name") + (this_mirror_item.getProperty("type").equals("DIR") ? "/" : ""), all_mirror_items));
			}
				
			//add directory data to the cache
			Vector copy_list = new Vector();
			for (int x=0;x<mirror_items.size();x++) {
				Properties this_mirror_item = (Properties)mirror_items.elementAt(x);
				this_mirror_item = (Properties)this_mirror_item.clone();
				copy_list.addElement(this_mirror_item);
			}
			cache.add(path, copy_list);
		}
	}
	
	/**
	 * Sends one command on the connection chosen for mirror_item, optionally after a CWD to
	 * root_dir, and returns true once a reply starts with command_success_code and a space. A 4xx
	 * or 5xx reply, or a failure that is not an interrupt, gives false.
	 */
	public boolean send_data(String command, String command_success_code, String root_dir, Properties mirror_item, boolean cwd, Vector mirror_items, Vector mirror_list_last, boolean directory_done, boolean reset_caching, int log_start_pos, String client_ip) throws Exception {
		String str = "";
		
		// check_for_add returns -1 when no connection could be made; elementAt then throws outside
		// the try, so the exception reaches the caller.
		Properties conn_stream = (Properties)connection_streams.elementAt(check_for_add(mirror_item, root_dir, mirror_items, mirror_list_last, directory_done, reset_caching, log_start_pos, client_ip));
		is = (BufferedReader)conn_stream.get("is");
		os = (BufferedOutputStream)conn_stream.get("os");
		command = command.trim() + CRLF;
		try {
			if (cwd) {
				write_str("CWD " + root_dir + CRLF, os);
				while (!str.startsWith("250 ")) {
					str = read_str(is);
					if (str.startsWith("5") || str.startsWith("4")) {
						return false;
					}
				}
				// The CWD reply is used up, so the command's own reply is read next.
				str = "";
			}
			write_str(command, os);
			while (true) {
				// The success code must be followed by a space, so multi-line replies like "226-"
				// are skipped; any 4xx or 5xx reply fails the command.
				if (str.startsWith(command_success_code + " ")) {
					return true;
				}
				else {
					str = read_str(is);
					if (str.startsWith("5") || str.startsWith("4")) {
						return false;
					}
				}
			}
		}
		catch (Exception e) {
			if (("" + e).indexOf("Interrupted") >= 0) {
				throw e;
			}
		}
		return false;
	}
	
	/**
	 * Works like send_data but returns the matching reply line itself; for example PWD with "257"
	 * returns the whole 257 line. Failure returns "".
	 */
	public String send_data_raw(String command, String command_ok, String root_dir, Properties mirror_item, boolean cwd, Vector mirror_items, Vector mirror_list_last, boolean directory_done, boolean reset_caching, int log_start_pos, String client_ip) throws Exception {
		String str = "";
		
		Properties conn_stream = (Properties)connection_streams.elementAt(check_for_add(mirror_item, root_dir, mirror_items, mirror_list_last, directory_done, reset_caching, log_start_pos, client_ip));
		is = (BufferedReader)conn_stream.get("is");
		os = (BufferedOutputStream)conn_stream.get("os");
		command = command.trim() + CRLF;
		try {
			if (cwd) {
				write_str("CWD " + root_dir + CRLF, os);
				while (!str.startsWith("250 ")) {
					str = read_str(is);
					if (str.startsWith("5") || str.startsWith("4")) {
						return "";
					}
				}
				// The CWD reply is used up, so the command's own reply is read next.
				str = "";
			}
			write_str(command, os);
			while (true) {
				if (str.startsWith(command_ok + " ")) {
					return str;
				}
				else {
					str = read_str(is);
					if (str.startsWith("5") || str.startsWith("4")) {
						return "";
					}
				}
			}
		}
		catch (Exception e) {
			if (("" + e).indexOf("Interrupted") >= 0) {
				throw e;
			}
		}
		return "";
	}
	
	/**
	 * Gives the reader of the connection for mirror_item, opening the connection first if none
	 * matches.
	 */
	public BufferedReader get_is(Properties mirror_item, String root_dir, Vector mirror_items, Vector mirror_list_last, boolean directory_done, boolean reset_caching, int log_start_pos, String client_ip) throws Exception {
		Properties conn_stream = (Properties)connection_streams.elementAt(check_for_add(mirror_item, root_dir, mirror_items, mirror_list_last, directory_done, reset_caching, log_start_pos, client_ip));
		return (BufferedReader)conn_stream.get("is");
	}
	public BufferedOutputStream get_os(Properties mirror_item, String root_dir, Vector mirror_items, Vector mirror_list_last, boolean directory_done, boolean reset_caching, int log_start_pos, String client_ip) throws Exception {
		Properties conn_stream = (Properties)connection_streams.elementAt(check_for_add(mirror_item, root_dir, mirror_items, mirror_list_last, directory_done, reset_caching, log_start_pos, client_ip));
		return (BufferedOutputStream)conn_stream.get("os");
	}
	
	/**
	 * Linear search by user, ip and port; returns the first matching index or -1, and never
	 * connects.
	 */
	public int check_for(Properties mirror_item, String this_dir, Vector mirror_items, Vector mirror_list_last, boolean directory_done, boolean reset_caching, int log_start_pos, String client_ip) throws Exception {
		for (int x=0;x<connections.size();x++) {
			Properties conn_prop = (Properties)connections.elementAt(x);
			if (conn_prop.getProperty("user").equals(mirror_item.getProperty("user")) && conn_prop.getProperty("ip").equals(mirror_item.getProperty("ip")) && conn_prop.getProperty("port").equals(mirror_item.getProperty("port"))) {
				return x;
			}
		}
		return -1;
	}
	
	public int check_for_add(Properties mirror_item, String this_dir, Vector mirror_items, Vector mirror_list_last, boolean directory_done, boolean reset_caching, int log_start_pos, String client_ip) throws Exception {
		for (int x=0;x<connections.size();x++) {
			Properties conn_prop = (Properties)connections.elementAt(x);
			if (conn_prop.getProperty("user").equals(mirror_item.getProperty("user")) && conn_prop.getProperty("ip").equals(mirror_item.getProperty("ip")) && conn_prop.getProperty("port").equals(mirror_item.getProperty("port"))) {
				return x;
			}
		}
		try {
			// Each failed connect drops the half-added connection record and rotates the item to
			// its next alternative before retrying; once each of its alternatives (one if it has
			// none) has failed, -1 is returned.
			Object alternatives = mirror_item.get("more_items");
			int tries = 1;
			// With three alternatives, attempts 1 and 2 fail and rotate (tries becomes 2, then 3),
			// and attempt 3 fails with 3 >= 3, so -1 is returned after three attempts.
			while ( !do_connection(mirror_item, this_dir, mirror_items, mirror_list_last, directory_done, reset_caching, log_start_pos, client_ip)) {
				try {
					remove_stream(connections.size()-1);
				}
				catch (Exception e) {}
				if (!(alternatives instanceof Vector) || tries++ >= ((Vector)alternatives).size()) {
					return -1;
				}
				// directory_done is passed as true so next_in_list moves its stored position
				// forward instead of reusing the one that just failed.
				next_in_list(this_dir, mirror_items, mirror_list_last, true, reset_caching, log_start_pos, client_ip);
			}
		}
		catch (Exception e) {
			try {
				remove_stream(connections.size()-1);
			}
			catch (Exception ee) {}

			if (("" + e).indexOf("Interrupted") >= 0) {
				throw e;
			}
		}
		// After a successful do_connection the new pair is the last one, so its index is size-1.
		return connections.size()-1;
	}
	
	/**
	 * Appends the listing for one RD item. An item whose ip is "local" goes to local_list; a
	 * remote item is listed over FTP unless its cache key (built as in local_list) is present.
	 */
	public void do_listing(Vector mirror_items, Properties mirror_item, String root_dir, Vector all_mirror_items, String this_dir, Vector mirror_list_last, boolean directory_done, boolean reset_caching, int log_start_pos, String client_ip) throws Exception {
		boolean not_in_cache = false;
		boolean already_in_cache = false;
		if (mirror_item.getProperty("ip").equals("local")) {
			local_list(mirror_items, mirror_item, root_dir, all_mirror_items, this_dir);
		}
		else {
			if (cache.contains(mirror_item.getProperty("ip") + mirror_item.getProperty("user") + mirror_item.getProperty("root_dir") + root_dir + mirror_item.getProperty("name"))) {
				Vector v = cache.get(mirror_item.getProperty("ip") + mirror_item.getProperty("user") + mirror_item.getProperty("root_dir") + root_dir + mirror_item.getProperty("name"));
				for (int s=0;s<v.size();s++) {
					Properties t = (Properties)v.elementAt(s);
					t = (Properties)t.clone();
					mirror_items.addElement(t);
				}
				already_in_cache = true;
			}
			else {
				not_in_cache = true;
			}
			if (!already_in_cache) {
				try {
					String str = "";
					Properties conn_stream = (Properties)connection_streams.elementAt(check_for_add(mirror_item, this_dir, all_mirror_items, mirror_list_last, directory_done, reset_caching, log_start_pos, client_ip));
					is = (BufferedReader)conn_stream.get("is");
					os = (BufferedOutputStream)conn_stream.get("os");
					
					String list_dir = mirror_item.getProperty("root_dir") + root_dir;
					// On VMS the root "/" is not changed into; any other path drops its slashes
					// and joins bracket parts, so "/[USER]/[.SUB]" becomes "[USER][.SUB]" and then
					// "[USER.SUB]".
					if (!(conn_stream.getProperty("server_type").indexOf("VMS") >= 0 && list_dir.equals("/"))) {
						if (conn_stream.getProperty("server_type").indexOf("VMS") >= 0) {
							list_dir = replace_str(list_dir, "/", "");
							list_dir = replace_str(list_dir, "][", "");
						}
						write_str("CWD " + list_dir + CRLF, os);
						while (!str.startsWith("250 ")) {
							str = read_str(is);
							if (str.startsWith("5") || str.startsWith("4")) {
								return;
							}
						}
					}
					
					// str is still "" or the 250 reply here, so the loop reads on until the 227
					// reply.
					write_str("PASV" + CRLF, os);
					while (!str.startsWith("227 ")) {
						str = read_str(is);
						if (str.startsWith("5") || str.startsWith("4")) {
							return;
						}
					}
					
					// For a reply ending "(192,168,1,5,19,137)", the two cuts at the last comma
					// leave "192,168,1,5". ip_str becomes "19" (the high port byte) and port_a
					// becomes "137", so port = 19*256+137 = 5001 on host 192.168.1.5.
					String data_str = str;
					data_str = data_str.substring(data_str.indexOf("(")+1);
					String ip_str = data_str;
					String port_a = data_str;
					data_str = data_str.substring(0, data_str.lastIndexOf(",", data_str.length()-1));
					data_str = data_str.substring(0, data_str.lastIndexOf(",", data_str.length()-1));
					ip_str = ip_str.substring(data_str.length()+1, ip_str.indexOf(",", data_str.length()+1));
					port_a = port_a.substring(port_a.lastIndexOf(",", port_a.length())+1, port_a.lastIndexOf(")", port_a.length()));
					int port = (Integer.parseInt(ip_str) * 256) + Integer.parseInt(port_a);
					// The data socket is opened before LIST is sent, so the server can stream the
					// listing as soon as the command arrives.
					Socket data_socket = new Socket(data_str.replace(',', '.'), port);
					BufferedReader data_reader = new BufferedReader(new InputStreamReader(data_socket.getInputStream()));
						
					write_str("TYPE A" + CRLF, os);
					// Only one line of the TYPE reply is read, and it is not checked.
					read_str(is);
					if (mirror_item.getProperty("name").equals("")) {
						write_str("LIST" + CRLF, os);
					}
					else {
						write_str("LIST " + mirror_item.getProperty("name") + CRLF, os);
					}
					
					// str still holds the PASV reply here, so the LIST reply is read until its
					// 1xx start (150 or 125); a 4xx or 5xx reply closes the data socket and lists
					// nothing, as no 226 follows it.
					while (!str.startsWith("1")) {
						str = read_str(is);
						if (str.startsWith("5") || str.startsWith("4")) {
							data_socket.close();
							return;
						}
					}
					
					try {
						// Reads the data connection until end of stream. Lines starting "TOTAL "
						// are skipped, and a line that fails to parse is dropped alone, because
						// the inner catch swallows everything except interrupts.
						while(str != null) {
								str = data_reader.readLine();
								if (str != null) {
									try {
										Properties temp_props = new Properties();
										temp_props.put("ip", mirror_item.getProperty("ip"));

										temp_props.put("port", mirror_item.getProperty("port"));
										temp_props.put("user", mirror_item.getProperty("user"));
										temp_props.put("root_dir", list_dir);
										// The first token's leading "d" marks a directory, the
										// second token is read but replaced by "1", and the rest
										// are owner (also used as group), size, month, day and
										// time or year. The name is the remaining tokens joined by
										// single spaces, so runs of spaces inside a name shrink to
										// one.
										if (conn_stream.getProperty("server_type").indexOf("NETWARE") >= 0) {
											if (!(str.toUpperCase().startsWith("TOTAL ")))  {
												if (str.toUpperCase().startsWith("D")) {
													temp_props.put("type", "DIR");
												}
												else {
													temp_props.put("type", "FILE");
												}
												StringTokenizer st = new StringTokenizer(str, " ");
												
												String tok = st.nextToken().trim();		//this is either space or directory
												tok = st.nextToken().trim();				//number of items, this is for folders, files is always 1
												if (temp_props.getProperty("type").equals("DIR")) {
													temp_props.put("permissions", "drwx------");
												}
												else {
													temp_props.put("permissions", "-rwx------");
												}
												temp_props.put("num_items", "1");
												
												tok = st.nextToken().trim();				//owner and group are the same
												temp_props.put("owner", tok);
												temp_props.put("group", tok);
												
												tok = st.nextToken().trim();				//size
												temp_props.put("size", tok);
												
												tok = st.nextToken().trim();				//month
												temp_props.put("month", tok);
												
												tok = st.nextToken().trim();				//day
												temp_props.put("day", tok);
												
												tok = st.nextToken().trim();			//time or year
												temp_props.put("time_or_year", tok);
												
												tok = "";
												
												while (st.hasMoreTokens()) {
													tok = tok + st.nextToken() + " ";
												}
												tok = tok.substring(0, tok.length()-1);
												temp_props.put("name", tok);
												
												temp_props.put("local", "false");
												temp_props.put("dir", mirror_item.getProperty("dir"));
												mirror_items.addElement(temp_props);
											}
										}
										else if (conn_stream.getProperty("server_type").indexOf("VMS") >= 0) {
											if (!(str.toUpperCase().startsWith("TOTAL "))) {
												// A "DIRECTORY " header line replaces a root_dir of
												// "/" with the directory the server reports and adds
												// no entry.
												if (str.toUpperCase().startsWith("DIRECTORY ")) {
													if (mirror_item.getProperty("root_dir").equals("/")) {
														mirror_item.put("root_dir", str.substring(str.indexOf(" ")+1));
													}
													continue;
												}
												StringTokenizer st = new StringTokenizer(str, " ");
												String tok = st.nextToken().trim();
												// The version after ";" is dropped; "SUB.DIR;1"
												// becomes "SUB.DIR", then the directory name
												// "[.SUB]".
												tok = tok.substring(0, tok.indexOf(";"));
												if (tok.toUpperCase().endsWith(".DIR")) {
													temp_props.put("type", "DIR");
													tok = "[." + tok.substring(0, tok.toUpperCase().indexOf(".DIR")) + "]";
												}
												else {
													temp_props.put("type", "FILE");
												}
												temp_props.put("name", tok);

												tok = st.nextToken().trim();
												tok = tok.substring(0, tok.indexOf("/"));
												// The part before "/" is halved, so "6/9" gives size
												// 3.
												tok = "" + (Integer.parseInt(tok) / 2);	//block count halved to get the size
												temp_props.put("size", tok);

												tok = st.nextToken().trim();
												// The date token is split at its first "-": the day
												// comes before it and the month is the next three
												// characters.
												String day = tok.substring(0, tok.indexOf("-"));
												String month = tok.substring(tok.indexOf("-")+1, tok.indexOf("-")+4);
												temp_props.put("month", month);
												temp_props.put("day", day);
												
												tok = st.nextToken().trim();
												// Seconds are dropped: "10:15:30" becomes "10:15".
												tok = tok.substring(0, tok.lastIndexOf(":", tok.length()-2));
												temp_props.put("time_or_year", tok);
												
												tok = st.nextToken().trim();
												// "[USER]" becomes "USER", which is used for both
												// owner and group; the next token is read and not
												// stored.
												tok = tok.substring(1, tok.indexOf("]"));
												temp_props.put("owner", tok);
												temp_props.put("group", tok);
												tok = st.nextToken().trim();
												
												if (temp_props.getProperty("type").equals("DIR")) {
													temp_props.put("permissions", "drwx------");
												}
												else {
													temp_props.put("permissions", "-rwx------");
												}
												temp_props.put("num_items", "1");
												
												temp_props.put("local", "false");
												temp_props.put("dir", mirror_item.getProperty("dir"));
												mirror_items.addElement(temp_props);
											}
										}
										else if (conn_stream.getProperty("server_type").indexOf("MACOS") >= 0) {
											if (!(str.toUpperCase().startsWith("TOTAL ")))  {
												if (str.toUpperCase().startsWith("D")) {
													temp_props.put("type", "DIR");
												}
												else {
													temp_props.put("type", "FILE");
												}
												
												StringTokenizer st = new StringTokenizer(str, " ");
												String tok = st.nextToken().trim();
												temp_props.put("permissions", tok);
												
												tok = st.nextToken().trim();
												temp_props.put("owner", tok);
												
												// When the second token is "folder", the line is in
												// folder form: the next token is the item count,
												// group repeats owner and size is 0. Other lines
												// give a count of 0 followed by group and size
												// tokens.
												if (temp_props.getProperty("owner").toUpperCase().equals("FOLDER")) {
													tok = st.nextToken().trim();
													temp_props.put("num_items", tok);
													temp_props.put("group", temp_props.getProperty("owner"));
													temp_props.put("size", "0");
												}
												else {
													temp_props.put("num_items", "0");
													tok = st.nextToken().trim();
													temp_props.put("group", tok);
													tok = st.nextToken().trim();
													temp_props.put("size", tok);
												}
												
												tok = st.nextToken().trim();
												temp_props.put("month", tok);
												
												tok = st.nextToken().trim();
												temp_props.put("day", tok);
												
												tok = st.nextToken().trim();
												temp_props.put("time_or_year", tok);
												
												tok = "";
												
												while (st.hasMoreTokens()) {
													tok = tok + st.nextToken() + " ";
												}
												tok = tok.substring(0, tok.length()-1);
												temp_props.put("name", tok);
												
												temp_props.put("local", "false");
												temp_props.put("dir", mirror_item.getProperty("dir"));
												mirror_items.addElement(temp_props);
											}
										}
										else {
											if (!(str.toUpperCase().startsWith("TOTAL ")))  {
												if (str.toUpperCase().startsWith("D")) {
													temp_props.put("type", "DIR");
												}
												else {
													temp_props.put("type", "FILE");
												}
												
												// Expects the common Unix layout: permissions, link
												// count, owner, group, size, month, day, time or
												// year, then the name.
												StringTokenizer st = new StringTokenizer(str, " ");
												String tok = st.nextToken().trim();
												temp_props.put("permissions", tok);
												
												tok = st.nextToken().trim();
												temp_props.put("num_items", tok);
												tok = st.nextToken().trim();
												temp_props.put("owner", tok);
												tok = st.nextToken().trim();
												temp_props.put("group", tok);
												tok = st.nextToken().trim();
												temp_props.put("size", tok);
												tok = st.nextToken().trim();
												temp_props.put("month", tok);
												tok = st.nextToken().trim();
												temp_props.put("day", tok);
												tok = st.nextToken().trim();
												temp_props.put("time_or_year", tok);
												tok = "";
												
												while (st.hasMoreTokens()) {
													tok = tok + st.nextToken() + " ";
												}
												tok = tok.substring(0, tok.length()-1);
												temp_props.put("name", tok);
												
												temp_props.put("local", "false");
												temp_props.put("dir", mirror_item.getProperty("dir"));
												mirror_items.addElement(temp_props);
											}
										}
									}
									catch (Exception e) {
										if (("" + e).indexOf("Interrupted") >= 0) {
											throw e;
										}
									}
								}
						}
						data_socket.close();
						// The key is built after parsing, so if a VMS header changed root_dir,
						// that new root_dir is part of the key.
						if (not_in_cache) {
							//add directory data to the cache
							Vector copy_list = new Vector();
							for (int x=0;x<mirror_items.size();x++) {
								Properties this_mirror_item = (Properties)mirror_items.elementAt(x);
								this_mirror_item = (Properties)this_mirror_item.clone();
								copy_list.addElement(this_mirror_item);
							}
							cache.add(mirror_item.getProperty("ip") + mirror_item.getProperty("user") + mirror_item.getProperty("root_dir") + root_dir + mirror_item.getProperty("name"), copy_list);
						}
						str = "";
						// After the data stream ends, control replies are read until the 226
						// transfer-complete line.
						while(!str.startsWith("226 ")) {
							str = read_str(is);
						}
					}
					catch (Exception e) {
						if (("" + e).indexOf("Interrupted") >= 0) {
							throw e;
						}
						return;
					}	
				}
				catch (Exception e) {
					// Any other failure drops the connection that matches by user, ip and port; if
					// none matches, check_for gives -1 and remove_stream swallows the resulting
					// index error.
					remove_stream(check_for(mirror_item, this_dir, all_mirror_items, mirror_list_last, directory_done, reset_caching, log_start_pos, client_ip));
					if (("" + e).indexOf("Interrupted") >= 0) {
						throw e;
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Flushes and closes both streams, ignoring close errors, then removes the entries at pos from
	 * both parallel Vectors. An out-of-range pos, including -1, is swallowed unless the exception
	 * text contains "Interrupted".
	 */
	public void remove_stream(int pos) throws Exception {
		try {
			Properties t = (Properties)connection_streams.elementAt(pos);
			BufferedReader a_is = (BufferedReader)t.get("is");
			BufferedOutputStream a_os = (BufferedOutputStream)t.get("os");
			try {
				a_os.flush();
				a_os.close();
				a_is.close();
			}
			catch (Exception e) {}
			connection_streams.removeElementAt(pos);
			connections.removeElementAt(pos);
		}
		catch (Exception e) {
			if (("" + e).indexOf("Interrupted") >= 0) {
				throw e;
			}
		}
	}
	
	/**
	 * Builds a listing record from a local File in the same shape as the FTP parsers produce.
	 * Non-directories get FILE with their size; directories, and any DD item, get DIR with size 0.
	 * Owner and group are fixed placeholders.
	 */
	public Properties set_extra_list_data (File f, Properties mirror_item, String filename, Vector all_mirror_items, String client_ip) throws Exception {
		// Index 0 stays unused because Calendar.MONTH is 0-based and 1 is added below: a MONTH of
		// 0 maps to "Jan".
		String month_params[] = new String[13];
		month_params[1] = "Jan";
		month_params[2] = "Feb";
		month_params[3] = "Mar";
		month_params[4] = "Apr";
		month_params[5] = "May";
		month_params[6] = "Jun";
		month_params[7] = "Jul";
		month_params[8] = "Aug";
		month_params[9] = "Sep";
		month_params[10] = "Oct";
		month_params[11] = "Nov";
		month_params[12] = "Dec";
		String month_str = "";
		Properties temp_props = new Properties();
		temp_props.put("name", filename);
		if (!f.isDirectory() && !mirror_item.getProperty("type").equals("DD")) {
			temp_props.put("type", "FILE");
			temp_props.put("permissions", "-rwx------");
			try {
				// If the size lookup fails, no "size" key is set for the file.
				temp_props.put("size", "" + common_code.get_file_size(f.getAbsolutePath()));
			}
			catch (Exception e) {
				if (("" + e).indexOf("Interrupted") >= 0) {
					throw e;
				}
			}
			temp_props.put("real_path", f.getAbsolutePath());
		}
		else {
			temp_props.put("type", "DIR");
			temp_props.put("permissions", "drwx------");
			temp_props.put("size", "0");
			temp_props.put("real_path", f.getAbsolutePath());
		}
			
		temp_props.put("num_items", "1");
		temp_props.put("dir", mirror_item.getProperty("dir"));
		temp_props.put("owner", "user");
		temp_props.put("group", "group");
		
		month_str = "";
			
		GregorianCalendar gc = new GregorianCalendar();
		// DD items have no backing file, so they take the current time.
		if (mirror_item.getProperty("type").equals("DD")) {
			gc.setTime(new Date());
		}
		else {
			gc.setTime(new Date(f.lastModified()));
		}
		
		temp_props.put("month", month_params[gc.get(Calendar.MONTH) + 1]);
		month_str = "";
		// The day is padded to two digits and given a trailing space: 5 becomes "05 ".
		if (gc.get(Calendar.DATE) < 10) {
			month_str = "0";
		}
		month_str = month_str + gc.get(Calendar.DATE) + " ";
		temp_props.put("day", month_str);
		month_str = "";
		// The hour and minute are padded to two digits each, so 9:07 becomes "09:07".
		if (gc.get(Calendar.HOUR_OF_DAY) < 10) {
			month_str = "0";
		}
		month_str = month_str + gc.get(Calendar.HOUR_OF_DAY) + ":";
		if (gc.get(Calendar.MINUTE) < 10) {
			month_str = month_str + "0";
		}
		month_str = month_str + gc.get(Calendar.MINUTE);
		temp_props.put("time_or_year", month_str);		
		temp_props.put("local", "true");
		return temp_props;
	}
		
	/**
	 * Replaces every occurrence of look_for. The search resumes at the point of the last
	 * replacement rather than at the start, so "[A][B]" with "][" removed becomes "[AB]".
	 */
	public String replace_str( String line, String look_for, String replace_with) throws Exception {
		boolean found = false;
		boolean stop = false;
		try {
			int pos = line.indexOf(look_for);
			while ( pos >= 0 ) {
				int end_pos = pos + look_for.length();
				line = line.substring( 0, pos ) + replace_with + line.substring( end_pos,line.length());
				pos = line.indexOf( look_for, pos );
			}
		}
		catch (Exception e) {
			if (("" + e).indexOf("Interrupted") >= 0) {
				throw e;
			}
		}
		return line;
	}
	
	public String get_privs(String target_dir, String orig_target, Vector all_mirror_items) {
		boolean found_match_not_last = false;
		for (int x=all_mirror_items.size()-1;x>=0;x--) {
			Properties this_mirror_item = (Properties)all_mirror_items.elementAt(x);
			String alt_dir = "";
			if (this_mirror_item.getProperty("type").equals("R")) {
				alt_dir = this_mirror_item.getProperty("dir") + this_mirror_item.getProperty("data");
				if (target_dir.endsWith("/")) {
					alt_dir = alt_dir + "/";
				}
				if (alt_dir.equals(target_dir) || alt_dir.equals(target_dir + "*/")) {
					if (!this_mirror_item.getProperty("privs").equals("")) {
						// A match on the original target returns its privs as they are; a match
						// found on an ancestor returns them prefixed with "*". For example, no
						// rule on "/a/b/c/" but "rw" on "/a/b/" gives "*rw".
						if (orig_target.equals(target_dir)) {
							return this_mirror_item.getProperty("privs");
						}
						else {
							return "*" + this_mirror_item.getProperty("privs");
						}
					}
				}
			}
		}
		
		if (!target_dir.equals("/")) {
			return get_privs(chop(target_dir), orig_target, all_mirror_items);
		}
		else {
			return "";
		}
	}
	
	/**
	 * Drops the last segment and keeps the trailing slash: both "/a/b/" and "/a/b" become "/a/".
	 */
	public String chop(String str) {
		if (str.equals("/")) {
			return "";
		}
		else {
			return str.substring(0, str.lastIndexOf("/", str.length()-2)) + "/";
		}
	}
	
	/**
	 * Returns the last segment, keeping any trailing slash: "/a/b/" gives "b/", and "/a/b" gives
	 * "b".
	 */
	public String last(String str) {
		str = str.substring(str.lastIndexOf("/", str.length()-2)+1);
		return str;
	}
	
	/**
	 * Returns everything up to and including the slash before the last segment: "/a/b/" gives
	 * "/a/".
	 */
	public String all_but_last(String str) {
		str = str.substring(0, str.lastIndexOf("/", str.length()-2)+1);
		return str;
	}
	
	public String cut(String str) {
		str = str.substring(0, str.length()-1);
		return str;
	}
	
	/**
	 * Removes one trailing slash if there is one: "b/" becomes "b", and "b" is unchanged.
	 */
	public String smart_cut(String str) {
		if (str.endsWith("/")) {
			return cut(str);
		}
		else {
			return str;
		}
	}
	
	/**
	 * Bytes come from the platform default charset. A write failure that is not an interrupt is
	 * swallowed, and the line is still logged.
	 */
	public void write_str(String str, BufferedOutputStream os) throws Exception {
		try {
			os.write(str.getBytes());
			os.flush();
		}
		catch (Exception e) {
			if (("" + e).indexOf("Interrupted") >= 0) {
				throw e;
			}
		}
		String temp = str;
		// The password is never put in the log, only "PASS ***".
		if (temp.startsWith("PASS")) {
			temp = "PASS ***";
		}
		if (remote_log != null) {
			remote_log.insert(0, "WROTE:" + temp.trim() + CRLF);
		}
	}
	
	/**
	 * At end of stream readLine returns null; with logging on, the trim then throws a
	 * NullPointerException, and this ends the callers' read loops through their catch blocks.
	 */
	public String read_str(BufferedReader is) throws Exception {
			String str = "";
			str = is.readLine();
			if (remote_log != null) {
				remote_log.insert(0, "READ:" + str.trim() + CRLF);
			}
			return str;
	}
		
	/**
	 * Finds the first RD item whose dir+name equals this_dir and copies the root_dir, user, pass,
	 * ip and port of one of its more_items alternatives onto it. The chosen index is stored in
	 * mirror_list_last under "client_ip:this_dir" and starts at 0 on the first call.
	 */
	public void next_in_list(String this_dir, Vector mirror_items, Vector mirror_list_last, boolean directory_done, boolean reset_caching, int log_start_pos, String client_ip) {
		int next_in_list_drop_pos = 0;
		for (int a=0;a<mirror_items.size();a++) {
			Properties this_mirror_item = (Properties)mirror_items.elementAt(a);
			if (this_dir.equals(this_mirror_item.getProperty("dir") + this_mirror_item.getProperty("name")) && this_mirror_item.getProperty("type").equals("RD")) {
				Vector v = (Vector)this_mirror_item.get("more_items");
				boolean found = false;
				for (int x=0;x<mirror_list_last.size();x++) {
					Properties this_last = (Properties)mirror_list_last.elementAt(x);
					if (this_last.getProperty("name").equals(client_ip  + ":" + this_dir)) {
						next_in_list_drop_pos = Integer.parseInt(this_last.getProperty("value"));
						// The index moves forward only when the item's load is "true",
						// directory_done is set or reset_caching is set, and reset_caching puts
						// log_start_pos in its place. Each move also discards the cache.
						if (this_mirror_item.getProperty("load").equals("true") || directory_done || reset_caching) {
							next_in_list_drop_pos = next_in_list_drop_pos + 1;
							if (reset_caching) {
								next_in_list_drop_pos = log_start_pos;
							}
							cache = new dir_cache(caching_ok);
						}
						// Wraps to the start: with 3 alternatives, a stored 2 that moves forward
						// to 3 becomes 0.
						if (next_in_list_drop_pos >= v.size()) {
							next_in_list_drop_pos = 0;
						}
						this_last.put("value", "" + next_in_list_drop_pos);
						found = true;
						break;
					}
				}
				if (!found) {
					Properties new_prop = new Properties();
					new_prop.put("name", client_ip + ":" + this_dir);
					new_prop.put("value", "" + 0);
					mirror_list_last.addElement(new_prop);
					next_in_list_drop_pos = 0;
				}
				Properties temp_mirror_item = (Properties)v.elementAt(next_in_list_drop_pos);
					
				this_mirror_item.put("root_dir", temp_mirror_item.getProperty("root_dir"));
				// A key missing from the alternative is set to "", which can make check_for match
				// an unrelated connection that also has empty fields.
				this_mirror_item.put("user", temp_mirror_item.getProperty("user", ""));
				this_mirror_item.put("pass", temp_mirror_item.getProperty("pass", ""));
				this_mirror_item.put("ip", temp_mirror_item.getProperty("ip", ""));
				this_mirror_item.put("port", temp_mirror_item.getProperty("port", ""));
				break;
			}
		}
	}
}
