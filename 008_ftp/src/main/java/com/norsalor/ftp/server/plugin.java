/*
 * Stores trees of Properties and Vectors as indented XML-style text files and parses them back,
 * and builds per-user and per-mirror storage on top of that. write_vector and process_object emit
 * nested elements and percent-escape leaf values; read_vector loads a whole file into user_info,
 * and get_stuff walks it with peek_next_tag, get_next_tag, tree_tag and get_val, which share the
 * loc and last_tag cursor. User files sit under path + "users_" + what + "/", possibly inside
 * nested group directories that are found by a recursive directory search. Lookups and reads are
 * memoized in the one cache Properties, which rename and delete calls replace outright. Writer and
 * scanner state are instance fields, so a read or write must finish before another starts on the
 * same object.
 */
package com.norsalor.ftp.server;

import com.norsalor.bridgegate.Version;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

class plugin {

	String CRLF = "\r\n";
	String TAB = "\t";
	/**
	 * Current nesting depth while writing; add_tab turns it into leading tabs.
	 */
	int indent = 0;
	/**
	 * Depth and tab string from the previous add_tab call, kept so the prefix is rebuilt only when
	 * the depth changes.
	 */
	int last_indent = 0;
	String last_tab = "";
	/**
	 * Name of the tag that get_next_tag consumed most recently; get_val uses it to find the
	 * matching closing tag.
	 */
	String last_tag = "";
	/**
	 * Whole text of the file being parsed, with CRLF appended.
	 */
	String user_info = "";
	/**
	 * Scanner cursor into user_info, just past the last consumed '>'.
	 */
	int loc = 0;
	int level = 0;
	/**
	 * Shared memo table; flag keys with the prefixes "-", "_", "=", "{" and "+" mark whether a
	 * user object, real path, group-relative path, search result or group name is stored under its
	 * companion key. Keys depend only on the user or target name, not on what or the base path.
	 */
	Properties cache = new Properties();
	long last_read_time = 0;

	/**
	 * Log sink; when it is null, errors are dropped without a trace.
	 */
	public ServerStatus server_status_obj;

	/**
	 * Writes each Properties in vec as a <root_setting> block inside one <root> element. Any
	 * existing file is deleted first. If the file cannot be opened, the error is logged and
	 * nothing is written. An exception inside the loop abandons the remaining elements, but the
	 * closing root tag is still written.
	 */
	public void write_vector(String filename, Vector vec, String root) {
		indent = 0;
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>" + CRLF);
		buff.append("<" + root + ">" + CRLF);
		indent++;
		BufferedWriter output = null;

		try {
			File test = new File(filename);
			if (test.exists()) {
				test.delete();
			}
			// The stream is encoded as UTF-8 to match the header above and the UTF8 decoding in
			// read_vector.
			output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF8"));
		}
		
		catch (Exception e) {
			if (server_status_obj != null) {
				server_status_obj.append_log("*#*#*#*#*#*#*# write_vector() FileOutputStream Exception: " + e + " *#*#*#*#*#*#*#", "ERROR", null);
			}
			return;
		}

		if (machine_is_mac()) {
		}

		try {
			for (int s = 0; s < vec.size(); s++) {
				// Every element must be a Properties; otherwise the cast throws and the outer
				// catch skips straight to the closing tag.
				Properties prop = (Properties) vec.elementAt(s);
				Enumeration items = prop.propertyNames();

				try {
					buff.append(add_tab("<" + root + "_setting>" + CRLF));
				} catch (Exception e) {}

				indent++;
				while (items.hasMoreElements()) {
					Object key = items.nextElement();
					process_object(prop.get(key), buff, key.toString());
				}

				indent--;

				try {
					buff.append(add_tab("</" + root + "_setting>" + CRLF));
				} catch (Exception e) {}

				// Each block is flushed and the buffer cleared, so only one element's text is held
				// in memory at a time.
				output.write(buff.toString());
				buff.setLength(0);
			}
		}

		catch (Exception e) {}

		indent--;

		buff.append(add_tab("</" + root + ">") + CRLF);

		try {
			output.write(buff.toString());
			output.close();
		}

		catch (Exception e) {}
	}

	/**
	 * Chooses the output form from the runtime type of o by trying casts. A Properties becomes a
	 * nested element with one child per key, a Vector becomes repeated sibling elements all named
	 * root, and anything else becomes a single-line leaf. Recursion tracks depth through the
	 * indent field.
	 */
	public void process_object(Object o, StringBuffer buff, String root) {
		boolean is_prop = false;
		boolean is_vec = false;
		Properties prop = null;
		Vector vec = null;

		String val = "";
		String name = root.toString();

		// A failed cast throws, leaving the matching flag false.
		try {
			prop = (Properties) o;
			is_prop = true;
		} catch (Exception e) {}

		try {
			vec = (Vector) o;
			is_vec = true;
		} catch (Exception e) {}

		if (is_prop) {
			try {
				buff.append(add_tab("<" + name + ">" + CRLF));
			} catch (Exception e) {}

			indent++;
			Enumeration items = prop.propertyNames();

			while (items.hasMoreElements()) {
				Object key = items.nextElement();
				process_object(prop.get(key.toString()), buff, key.toString());
			}

			indent--;

			try {
				buff.append(add_tab("</" + name + ">" + CRLF));
			} catch (Exception e) {}
		}

		else if (is_vec) {
			for (int i = 0; i < vec.size(); i++) {
				process_object(vec.elementAt(i), buff, root);
			}

			// A one-element Vector gets an extra empty <root></root> pair so the reader sees a
			// repeated tag and rebuilds a Vector. In get_stuff the empty element parses to an
			// empty Properties, which is dropped, leaving a Vector holding just the real entry.
			if (vec.size() == 1) {
				try {
					buff.append(add_tab("<" + root + ">" + CRLF));
				} catch (Exception e) {}

				try {
					buff.append(add_tab("</" + root + ">" + CRLF));
				} catch (Exception e) {}
			}
		}

		else {
			// A key such as "%user%" cannot be a tag name, so it is written as "var_user";
			// get_stuff turns it back.
			if (name.startsWith("%") && name.endsWith("%")) {
				name = "var_" + name.substring(1, name.length() - 1);
			}
			
			if (o == null) {
				o = new Object();
				o = "";
			}

			val = o.toString();
			// Protect all % from url_encoded problems that happen later
			val = replace_str(val, "%", "þ"); // Change all % to bogus char
			val = replace_str(val, "þ", "%%"); // Change it back but add another %
			// Example: "50% a/b" becomes "50%%" + " a/b", then "50%%%20a/b", then "50%%%20a%2Fb";
			// url_decode reverses this to "50% a/b". Lone CR or LF also becomes %0D, which get_val
			// restores as CRLF.
			val = replace_str(val, " ", "%20");
			val = replace_str(val, "\r\n", "%0D");
			val = replace_str(val, "<", "%3C");
			val = replace_str(val, ">", "%3E");
			val = replace_str(val, "/", "%2F");
			val = replace_str(val, "\r", "%0D");
			val = replace_str(val, "\n", "%0D");

			try {
				// Leaf values contain no raw CR or LF after escaping, which is what lets tree_tag
				// tell leaves from nested elements.
				buff.append(add_tab("<" + name + ">" + val + "</" + name + ">") + CRLF);
			} catch (Exception e) {}
		}
	}

	/**
	 * Returns null when the file is missing, unreadable or empty. Otherwise it skips tags up to
	 * the opening read_this tag, then adds one get_stuff result per pass until the closing tag is
	 * next. In practice get_stuff also consumes the closing tag, so the next peek runs past the
	 * end of the text and throws StringIndexOutOfBoundsException. That is the normal way out of
	 * the loop, which is why that exception type is not logged.
	 */
	public Vector read_vector(String filename, String read_this, boolean decode) {
		loc = 0;
		user_info = "";
		Properties prop = new Properties();

		try {
			RandomAccessFile rand2 = new RandomAccessFile(filename, "r");
			byte[] buff = new byte[(int) (rand2.length())];
			rand2.readFully(buff);
			rand2.close();
			user_info = new String(buff, "UTF8") + CRLF;
		} catch (Exception e) { 
			if (server_status_obj != null) {
				if (!(e instanceof StringIndexOutOfBoundsException)) {
					server_status_obj.append_log("*#*#*#*#*#*#*# read_vector() RandomAccessFile Exception: " + e + " *#*#*#*#*#*#*#", "ERROR", null);
				}
			}
		}

		if (user_info.equals("")) {
			return null;
		}

		Vector vec = new Vector();
		prop = new Properties();

		try {
			while (!peek_next_tag().equals(read_this)) {
				get_next_tag();
			}

			get_next_tag();

			while (!peek_next_tag().equals("/" + read_this)) {
				// Each result wraps the setting block under the key read_this + "_setting", which
				// callers unwrap.
				prop = get_stuff(read_this, decode);
				vec.addElement(prop);
			}
		} catch (Exception e) {
			if (server_status_obj != null) {
				if (!(e instanceof StringIndexOutOfBoundsException)) {
					server_status_obj.append_log("*#*#*#*#*#*#*# read_vector() peek_next_tag Exception: " + e + " *#*#*#*#*#*#*#", "ERROR", null);
				}
			}
		}

		return vec;
	}

	/**
	 * Builds base + group-relative path + username + "/" + userint + ".XML". Example: if bob
	 * already sits in base + "staff/bob/", get_user_path gives "staff/" and the file is base +
	 * "staff/bob/3.XML". An unknown user goes directly under base.
	 */
	public void write_user(String what, String username, int userint, Properties prop, String path) {
		String filename = path + "users_" + what + "/";

		filename += (get_user_path(what, username, path)) + username + "/" + userint + ".XML";

		// Canonical-path check that rejects names which would resolve outside the users directory,
		// such as ones containing "..".
		if (!is_inside(path + "users_" + what + "/", filename)) {
			return;
		}

		prop.put("version", "1.0");
		// The very object being written is cached, so a later read_user for the same name and
		// number returns it without reading the file.
		cache.put(username + userint, prop);
		cache.put("-" + username + userint, "in cache");
		indent = 0;
		String part = path + "users_" + what + "/";

		// create every directory along the path
		while (filename.indexOf("/", part.length() + 1) > 0) {
			// Example: part = base, filename = base + "staff/bob/3.XML"; the first pass adds
			// "staff/", the second adds "bob/", then no "/" follows and the loop stops, leaving
			// both directories created.
			part += filename.substring(part.length(), filename.indexOf("/", part.length() + 1) + 1);
			File create = new File(part);
			create.mkdir();
		}

		Vector vec = new Vector();
		vec.addElement(prop);
		write_vector(filename, vec, "userfile");
	}

	/**
	 * Like the other write_user, but the user directory goes inside the directory of group.
	 * Example: with group "staff" found at base + "staff/", get_user_path gives "" and the file is
	 * base + "staff/bob/0.XML".
	 */
	public void write_user(String what, String username, int userint, Properties prop, String path, String group) {
		String filename = path + "users_" + what + "/";

		filename += (get_user_path(what, group, path)) + group + "/" + username + "/" + userint + ".XML";

		if (!is_inside(path + "users_" + what + "/", filename)) {
			return;
		}

		prop.put("version", "1.0");
		cache.put(username + userint, prop);
		cache.put("-" + username + userint, "in cache");
		indent = 0;
		String part = path + "users_" + what + "/";

		// create every directory along the path
		while (filename.indexOf("/", part.length() + 1) > 0) {
			part += filename.substring(part.length(), filename.indexOf("/", part.length() + 1) + 1);
			File create = new File(part);
			create.mkdir();
		}

		Vector vec = new Vector();
		vec.addElement(prop);
		write_vector(filename, vec, "userfile");
	}

	/**
	 * Reads a user file straight from disk without consulting or filling cache, and only from base
	 * + username, never from group subdirectories. It uses the highest existing numbered file at
	 * or below userint. When none exists, filename ends at 0.XML, read_vector finds nothing and
	 * null is returned.
	 */
	public Properties read_user_no_cache(String what, String username, int userint, String path) {
		Properties ret = new Properties();
		level = 0;
		loc = 0;
		last_indent = 0;
		last_tab = "";
		user_info = "";
		String filename = "";

		if (!is_inside(path + "users_" + what + "/", path + "users_" + what + "/" + username + "/")) {
			return null;
		}

		do {
			filename = path + "users_" + what + "/" + username + "/" + userint + ".XML";
			File look_for = new File(filename);

			if (look_for.exists()) {
				break;
			}
		} while (--userint >= 0);

		// Reading into shared fields, so the cursor reset above must come before this call.
		Vector look_vec = read_vector(filename, "userfile", true);

		if (look_vec == null) {
			return null;
		}

		ret = (Properties) look_vec.elementAt(0);

		if (ret.get("userfile_setting") != null) {
			ret = (Properties) ret.get("userfile_setting");
		}

		if (ret.get("dirs") == null) {
			ret.put("dirs", new Vector());
		}

		fix_dirs((Vector) ret.get("dirs"));

		// A file with no version is read again without URL decoding, then stamped with username
		// and version 1.0.
		if (ret.getProperty("version", "0.0").equals("0.0")) {
			Vector tmp_items = read_vector(filename, "userfile", false);
			ret = (Properties) tmp_items.elementAt(0);

			if (ret.get("userfile_setting") != null) {
				ret = (Properties) ret.get("userfile_setting");
			}

			if (ret.get("dirs") == null) {
				ret.put("dirs", new Vector());
			}

			ret.put("username", username);
			ret.put("version", "1.0");
			fix_dirs((Vector) ret.get("dirs"));
		}

		return ret;
	}

	/**
	 * Returns the cached object itself when present, so changes made by the caller are visible to
	 * later reads. A miss searches for the user directory through group subdirectories, then loads
	 * the highest numbered file at or below userint.
	 */
	public Properties read_user(String what, String username, int userint, String path) {
		Properties ret = new Properties();

		if (cache.getProperty("-" + username + userint, "not in cache").equals("not in cache")) {
			level = 0;
			loc = 0;
			last_indent = 0;
			last_tab = "";
			user_info = "";
			String filename = "";

			do {

				filename = get_real_path_to_user(what, username, path) + userint + ".XML";
				File look_for = new File(filename);

				if (look_for.exists()) {
					break;
				}
			} while (--userint >= 0);

			Vector look_vec = read_vector(filename, "userfile", true);

			if (look_vec == null) {
				return null;
			}

			ret = (Properties) look_vec.elementAt(0);

			if (ret.get("userfile_setting") != null) {
				ret = (Properties) ret.get("userfile_setting");
			}

			if (ret.get("dirs") == null) {
				ret.put("dirs", new Vector());
			}

			ret.put("username", username);
			fix_dirs((Vector) ret.get("dirs"));

			if (ret.getProperty("version", "0.0").equals("0.0")) {
				Vector tmp_items = read_vector(filename, "userfile", false);
				ret = (Properties) tmp_items.elementAt(0);

				if (ret.get("userfile_setting") != null) {
					ret = (Properties) ret.get("userfile_setting");
				}

				if (ret.get("dirs") == null) {
					ret.put("dirs", new Vector());
				}

				ret.put("username", username);
				ret.put("version", "1.0");
				fix_dirs((Vector) ret.get("dirs"));
			}

			// userint has been counted down to the number of the file found, so the entry is keyed
			// by that number, which can be lower than the one requested.
			cache.put(username + userint, ret);
			cache.put("-" + username + userint, "in cache");
		} else {
			ret = (Properties) cache.get(username + userint);
		}

		return ret;
	}

	/**
	 * For each dirs entry of type "RD", wraps a single Properties in more_items into a one-element
	 * Vector. When more_items is already a Vector the cast throws and the entry stays as it is.
	 * Every entry must have a type property.
	 */
	public void fix_dirs(Vector dirs2) {
		for (int i = 0; i < dirs2.size(); i++) {
			Properties tmp = (Properties) dirs2.elementAt(i);

			if (tmp.getProperty("type").equals("RD")) {
				try {
					Properties p2 = (Properties) tmp.get("more_items");
					Vector v2 = new Vector();
					v2.addElement(p2);
					tmp.put("more_items", v2);
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Deletes the user's directory contents and then the directory. File.delete removes only files
	 * and empty directories, so nested non-empty directories are left in place, apart from a
	 * same-named child (case-insensitive), which is handled by recursion. For an unknown user the
	 * resolved path is base itself, which is_inside rejects.
	 */
	public void delete_user(String what, String username, String path) {
		String delete_this = get_real_path_to_user(what, username, path);

		if (!is_inside(path + "users_" + what + "/", delete_this)) {
			return;
		}

		try {
			File dir = new File(delete_this);
			String[] others = dir.list();

			if (others != null) {
				for (int j2 = 0; j2 < others.length; j2++) {
					File dir2 = new File(delete_this + others[j2]);

					if (dir2.isDirectory() && dir2.getName().toUpperCase().equals(username.toUpperCase())) {
						delete_user(what, others[j2], path);
					}

					try {
						dir2.delete();
					} catch (Exception e) {}
				}
			}

			dir.delete();
		} catch (Exception e) {}

		// Cached paths and user objects may now point at deleted files, so the whole cache is
		// dropped.
		cache = new Properties();
	}

	public void delete_mirror(String mirror, String path) {
		try {
			String deletethis = path + "mirrors/" + mirror + "/";

			if (!is_inside(path + "mirrors/", deletethis)) {
				return;
			}

			File test = new File(path + "mirrors/");
			test.mkdir();
			File file = new File(deletethis + "0.XML");

			try {
				file.delete();
			} catch (Exception e) {}

			file = new File(deletethis);
			file.delete();
		} catch (Exception e) {}
	}

	/**
	 * Deletes numbered files from numparts up to startint - 1. Example: numparts 2 and startint 5
	 * delete 2.XML, 3.XML and 4.XML in base + username.
	 */
	public void delete_user_parts(String what, String username, int numparts, int startint, String path) {
		// delete extra parts, if any
		for (int kk = numparts; kk < startint; kk++) {
			File file = new File(path + "users_" + what + "/" + username + "/" + kk + ".XML");

			if (!is_inside(path + "users_" + what + "/", file.getPath())) {
				continue;
			}

			try {
				file.delete();
			} catch (Exception e) {}
		}
	}

	/**
	 * Moves the directory of old into the directory found for _new, keeping the name old, which
	 * places the user under that group.
	 */
	public void rename_user(String what, String old, String _new, String path) {
		cache = new Properties();
		File oldf = new File(get_real_path_to_user(what, old, path));
		File newf = new File(get_real_path_to_user(what, _new, path) + old + "/");
		// Cleared again because the two lookups above just cached paths from the layout that the
		// rename is about to change.
		cache = new Properties();
		oldf.renameTo(newf);
	}

	/**
	 * Renames the user directory in place. Example: base + "staff/bob/" with _new "alice" becomes
	 * base + "staff/alice/".
	 */
	public void change_name(String what, String old, String _new, String path) {
		cache = new Properties();
		File oldf = new File(get_real_path_to_user(what, old, path));
		File newf = new File(all_but_last(get_real_path_to_user(what, old, path)) + _new + "/");
		cache = new Properties();

		if (!is_inside(path + "users_" + what + "/", newf.getPath())) {
			return;
		}

		oldf.renameTo(newf);
	}

	/**
	 * Returns the directory of target found anywhere under the users directory, ending in "/", or
	 * the users directory itself when there is no match. Both outcomes are cached.
	 */
	public String get_real_path_to_user(String what, String target, String parent) {
		if (cache.getProperty("_" + target, "not in cache").equals("not in cache")) {
			String path = get_path_to_user(parent + "users_" + what + "/", target);

			if (path == null) {
				path = parent + "users_" + what + "/";
			}

			cache.put("get_real_path_to_user" + target, path);
			cache.put("_" + target, "in cache");
			return path;
		} else {
			return cache.getProperty("get_real_path_to_user" + target);
		}
	}

	/**
	 * Returns the path, relative to the users directory, of the directory that contains target.
	 * Example: a match at base + "staff/bob/" gives "staff/". A user directly under base, or a
	 * failed search (the null result throws inside the try), gives "".
	 */
	public String get_user_path(String what, String target, String parent) {
		if (cache.getProperty("=" + target, "not in cache").equals("not in cache")) {
			String ret = get_path_to_user(parent + "users_" + what + "/", target);

			try {
				ret = ret.substring((parent + "users_" + what + "/").length());
				ret = all_but_last(ret);
			} catch (Exception e) {
				ret = "";
			}

			cache.put("get_user_path" + target, ret);
			cache.put("=" + target, "in cache");
			return ret;
		} else {
			return cache.getProperty("get_user_path" + target);
		}
	}

	/**
	 * Depth-first search through the directories under parent for a directory named exactly
	 * target; the first match in dir.list() order wins. Only hits are cached, so a miss rescans
	 * the disk each time. A missing parent makes dir.list() return null, which throws.
	 */
	public String get_path_to_user(String parent, String target) {
		if (cache.getProperty("{" + target, "not in cache").equals("not in cache")) {
			File dir = new File(parent);
			String[] others = dir.list();

			for (int j = 0; j < others.length; j++) {
				File file2 = new File(parent + others[j]);

				if (others[j].equals(target) && file2.isDirectory()) {
					cache.put("get_path_to_user" + target, parent + others[j] + "/");
					cache.put("{" + target, "in cache");
					return parent + others[j] + "/";
				} else if (file2.isDirectory()) {
					String ret = get_path_to_user(parent + others[j] + "/", target);

					if (ret != null) {
						cache.put("get_path_to_user" + target, ret);
						cache.put("{" + target, "in cache");
						return ret;
					}
				}
			}

			return null;
		} else {
			return cache.getProperty("get_path_to_user" + target);
		}
	}

	/**
	 * Returns the name of the directory that directly contains the user. Example: base +
	 * "staff/bob/" becomes base + "staff/", then "/staff/", and finally "staff". A user directly
	 * under base reduces to "/", where lastIndexOf returns -1, so substring throws and "" is
	 * returned without caching.
	 */
	public String get_group(String what, String username, String path) {
		if (cache.getProperty("+" + username, "not in cache").equals("not in cache")) {
			try {
				String ret = get_path_to_user(path + "users_" + what + "/", username);
				ret = all_but_last(ret);
				ret = ret.substring(((path + "users_" + what + "/").length() - 1));
				ret = ret.substring(ret.lastIndexOf("/", ret.length() - 2));
				ret = ret.substring(1, ret.length() - 1);
				// The group name is cached under the bare username key.
				cache.put(username, ret);
				cache.put("+" + username, "in cache");
				return ret;
			} catch (Exception e) {
				return "";
			}
		} else {
			return cache.getProperty(username);
		}
	}

	/**
	 * A mirror is a single 0.XML file in its own directory; both directories are created if
	 * absent.
	 */
	public void write_mirror(String mirror, Properties prop, String path) {
		String filename = path + "mirrors/" + mirror + "/0.XML";

		if (!is_inside(path + "mirrors/", filename)) {
			return;
		}

		File test = new File(path + "mirrors/");
		test.mkdir();
		test = new File(path + "mirrors/" + mirror + "/");
		test.mkdir();
		Vector vec = new Vector();
		vec.addElement(prop);
		write_vector(filename, vec, "mirrorfile");
	}

	/**
	 * Returns null when the name escapes the mirrors directory or the file cannot be read;
	 * otherwise it unwraps the setting block and records the mirror's name in it.
	 */
	public Properties read_mirror(String mirror, String path) {
		Properties ret = new Properties();
		String filename = "";
		filename = path + "mirrors/" + mirror + "/0.XML";

		if (!is_inside(path + "mirrors/", filename)) {
			return null;
		}

		File test = new File(path + "mirrors/");
		test.mkdir();
		Vector look_vec = read_vector(filename, "mirrorfile", true);

		if (look_vec == null) {
			return null;
		}

		ret = (Properties) look_vec.elementAt(0);

		if (ret.get("mirrorfile_setting") != null) {
			ret = (Properties) ret.get("mirrorfile_setting");
		}

		if (ret.get("dirs") == null) {
			ret.put("dirs", new Vector());
		}

		ret.put("mirrorname", mirror);
		fix_dirs((Vector) ret.get("dirs"));
		return ret;
	}

	/**
	 * Copies the user tree deep enough that its dirs list can be edited without touching the
	 * original: the top-level Properties, the dirs Vector, each entry and, for RD entries,
	 * more_items and its elements. Values nested deeper are still shared.
	 */
	public Properties user_time_clone(Properties blank) {
		blank = (Properties) blank.clone();
		Vector dirs = (Vector) blank.get("dirs");

		if (dirs == null) {
			dirs = new Vector();
		}

		dirs = (Vector) dirs.clone();

		for (int i = 0; i < dirs.size(); i++) {
			Properties chk = (Properties) dirs.elementAt(i);
			chk = (Properties) chk.clone();

			if (chk.getProperty("type").equals("RD")) {
				clone_all_more_items(chk);
			}

			dirs.setElementAt(chk, i);
		}

		blank.put("dirs", dirs);
		return blank;
	}

	/**
	 * more_items must already be a Vector, as the read paths make it; a missing value throws.
	 */
	public void clone_all_more_items(Properties chk) {
		Vector tmp = (Vector) chk.get("more_items");
		tmp = (Vector) tmp.clone();

		for (int i = 0; i < tmp.size(); i++) {
			Properties chk2 = (Properties) tmp.elementAt(i);
			chk2 = (Properties) chk2.clone();
			tmp.setElementAt(chk2, i);
		}

		chk.put("more_items", tmp);
	}

	/**
	 * Lists every name directly under the users directory, files and directories alike, except
	 * inheritance.XML and revert.
	 */
	public Vector get_list(String what, String path) {
		Vector vec = new Vector();
		File dir = new File(path + "users_" + what + "/");
		String[] others = dir.list();

		if (others != null) {
			for (int j = 0; j < others.length; j++) {
				if (!others[j].equals("inheritance.XML") && !others[j].equals("revert")) {
					vec.addElement(others[j]);
				}
			}
		}

		return vec;
	}

	/**
	 * Appends the names of all directories under path, at any depth, in pre-order; names only, not
	 * paths.
	 */
	public void get_user_group_list(Vector vec, String path) {
		File dir = new File(path);
		String[] others = dir.list();

		if (others != null) {
			for (int j = 0; j < others.length; j++) {
				File file2 = new File(path + others[j]);

				if (file2.isDirectory()) {
					vec.addElement(others[j]);
					get_user_group_list(vec, path + others[j] + "/");
				}
			}
		}
	}

	public Vector get_mirror_list(String path) {
		Vector vec = new Vector();
		File dir = new File(path + "mirrors/");
		String[] others = dir.list();

		if (others != null) {
			for (int j = 0; j < others.length; j++) {
				File file2 = new File(path + "mirrors/" + others[j]);

				if (file2.isDirectory()) {
					vec.addElement(others[j]);
				}
			}
		}

		return vec;
	}

	/**
	 * Drops the last segment of a path that ends in a separator, using backslash if the path has
	 * one anywhere. Example: "/a/b/" searches for "/" from index 3, finds it at index 2 and
	 * returns "/a/". A bare root returns "".
	 */
	public String chop(String what) {
		if (what.indexOf("\\") >= 0) {
			if (what.equals("\\")) {
				return "";
			}

			what = what.substring(0, what.lastIndexOf("\\", (what.length() - 2))) + "\\";
		} else {
			if (what.equals("/")) {
				return "";
			}

			what = what.substring(0, what.lastIndexOf("/", (what.length() - 2))) + "/";
		}

		return what;
	}

	/**
	 * Consumes the next tag and returns its text without the angle brackets, with closing tags
	 * keeping their leading "/". Any text before the next '<' is skipped. At the end of user_info,
	 * charAt throws StringIndexOutOfBoundsException, which callers treat as the end of input.
	 */
	public String get_next_tag() {
		int i = loc;

		while (String.valueOf(user_info.charAt(i + 1)).trim().equals("")) {
			i++;
		}

		int a = user_info.indexOf("<", i);
		loc = user_info.indexOf(">", a) + 1;
		String str = user_info.substring(a + 1, user_info.indexOf(">", a));
		last_tag = str;
		return str;
	}

	/**
	 * Decides whether the next element has nested children by checking for a CRLF between its
	 * opening and closing tags. The writer puts CRLF after each nested opening tag, while leaf
	 * values have CR and LF escaped. A closing tag or a missing match gives false.
	 */
	public boolean tree_tag() {
		int i = loc;

		try {
			while (String.valueOf(user_info.charAt(i + 1)).trim().equals("")) {
				i++;
			}

			int a = user_info.indexOf("<", i);
			String val = user_info.substring(a + 1, user_info.indexOf(">", a));
			val = user_info.substring(a + 1, user_info.indexOf("</" + val + ">", a));

			if (val.indexOf(CRLF) >= 0 && !val.startsWith("/")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same scan as get_next_tag, but leaves loc and last_tag untouched.
	 */
	public String peek_next_tag() {
		int i = loc;
		String ret = "";

		while (String.valueOf(user_info.charAt(i + 1)).trim().equals("")) {
			i++;
		}

		int a = user_info.indexOf("<", i);
		ret = user_info.substring(a + 1, user_info.indexOf(">", a));
		return ret;
	}

	/**
	 * Returns the text from loc up to the closing tag of last_tag without moving loc; the next
	 * get_next_tag then consumes that closing tag. Example: after "<name>", the text
	 * "a%20b</name>" yields "a b" when decode is true. Returns "" when no closing tag follows.
	 */
	public String get_val(boolean decode) {
		int i = loc;
		int j = user_info.indexOf("</" + last_tag + ">", i);

		if (j < 0) {
			return "";
		}

		String ret = user_info.substring(i, j);
		ret = replace_str(ret, "%0D", "\r\n");

		if (decode) {
			ret = url_decode(ret);
		}

		return ret;
	}

	public String tabit() {
		String ret = "";

		for (int i = 0; i < level; i++) {
			ret += TAB;
		}

		return ret;
	}

	/**
	 * Prefixes msg with one tab per indent level.
	 */
	public String add_tab(String msg) {
		String tab = "";

		if (last_indent == indent) {
			msg = last_tab + msg;
		} else {
			for (int i = 0; i < indent; i++) {
				tab += TAB;
			}

			msg = tab + msg;
			last_tab = tab;
			last_indent = indent;
		}

		return msg;
	}

	/**
	 * Collects the children of the current element into a Properties until the tag "/" + prop is
	 * consumed. Nested children recurse, leaves store get_val text, and "var_" names revert to
	 * "%name%". A repeated nested tag turns into a Vector of every occurrence, with empty
	 * Properties dropped. A repeated leaf keeps only its last value. An exception returns whatever
	 * was collected so far.
	 */
	public Properties get_stuff(String prop, boolean decode) {
		String tag = "";
		Properties ret2 = new Properties();

		try {
			tag = peek_next_tag();
			while (!tag.equals("/" + prop)) {

				boolean ret = tree_tag();
				tag = get_next_tag();

				if ("var_welcome_message".equals(tag)) {
					// A stored welcome message is always replaced by a fixed server banner with
					// the build version; its text and closing tag are skipped by later
					// get_next_tag calls.
					ret2.put("var_welcome_message", "BridgeGate FTP Server Version " + Version.getVersionBuild());
					continue;
				}

				if (ret) {
					Properties temp = get_stuff(tag, decode);

					try
					{
						if (ret2.get(tag) == null) {
							ret2.put(tag, temp);
						} else {
							// repeated tag: collect all occurrences in a Vector
							Vector v = new Vector();
							Object tempObj = ret2.get(tag);
	
							if (tempObj != null) {
								if (tempObj instanceof Properties) {
									v.addElement(tempObj);
								}
	
								if (tempObj instanceof Vector) {
									v.addAll((Vector) tempObj);
								}
							}
	
							try {
								if (temp.propertyNames().hasMoreElements()) {
									v.add(temp);
								}
							} catch (Exception e) {
								v.addElement(temp);
							}
	
							ret2.put(tag, v);
						}
					}
					catch (Exception e) 
					{
						Vector v = (Vector) ret2.get(tag);
						v.addElement(temp);
						ret2.put(tag, v);
					}
				} else {
					if (!tag.startsWith("/")) {
						String key = tag;

						if (key.startsWith("var_")) {
							key = "%" + key.substring(4) + "%";
						}

						ret2.put(key, get_val(decode));
					}
				}
			}
		} catch (Exception e) {}

		return ret2;
	}

	/**
	 * Replaces every occurrence of the second argument, left to right. The search resumes at the
	 * start of the inserted text, so a replacement that contains its own target would never
	 * finish, which is why the % doubling in process_object goes through a placeholder character.
	 */
	public String replace_str(String url, String fix, String fix2) {
		boolean fixed = false;
		boolean done = false;

		try {
			int i = url.indexOf(fix);

			while (i >= 0) {
				int j = i + fix.length();
				url = url.substring(0, i) + fix2 + url.substring(j);
				i = url.indexOf(fix, i);
			}
		} catch (Exception e) {}

		return url;
	}

	/**
	 * Decodes each %XY using digits 0-9 and A-F: "%2F" gives z = 2 and z2 = 'F' - 48 - 7 = 15, so
	 * 2 * 16 + 15 = 47, which is '/'. Every occurrence of that code is replaced at once. A %
	 * without two following characters throws, which stops decoding, but the placeholders are
	 * still turned back into %.
	 */
	public String url_decode(String url) {
		url = replace_str(url, "%%", "þ"); // Change all %% to bogus
		// char that will be changed back
		// later
		boolean done = false;

		try {
			int j = url.indexOf("%");

			while (j >= 0) {
				String num = url.substring(j + 1, j + 3);
				int z = 0;
				int z2 = 0;
				z = (num.charAt(0)) - 48;

				if (z > 9) {
					z -= 7;
				}

				z2 = (num.charAt(1)) - 48;

				if (z2 > 9) {
					z2 -= 7;
				}

				z = z * 16;
				z = z + z2;
				url = replace_str(url, "%" + num, String.valueOf((char) z));
				j = url.indexOf("%", j + 1);
			}
		} catch (Exception e) {}

		url = replace_str(url, "þ", "%"); // Changes all the bogus chars
		// back to % sign
		return url;
	}

	/**
	 * True only when os.name equals "MAC OS" ignoring case.
	 */
	public boolean machine_is_mac() {
		String osname2 = "";

		try {
			java.util.Properties sys = java.lang.System.getProperties();
			osname2 = sys.getProperty("os.name");
			return osname2.toUpperCase().equals("MAC OS");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Removes the last path segment and keeps the trailing slash: "a/b/c/" searches for "/" from
	 * index 4, finds it at index 3 and returns "a/b/".
	 */
	public String all_but_last(String path4) {
		path4 = path4.substring(0, path4.lastIndexOf("/", (path4.length() - 2)) + 1);
		return path4;
	}

	public void setServer_status_obj(ServerStatus _server_status_obj) {
		server_status_obj = _server_status_obj;
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved before the prefix test. The
	 * appended separator stops a sibling such as "users_ab" from matching "users_a", and it also
	 * makes base itself fail the test. Any I/O error counts as outside.
	 */
	private boolean is_inside(String base, String filename) {
		try {
			String b = new File(base).getCanonicalPath();
			String f = new File(filename).getCanonicalPath();

			if (!b.endsWith(File.separator)) {
				b += File.separator;
			}

			return f.startsWith(b);
		} catch (Exception e) {
			return false;
		}
	}

}
