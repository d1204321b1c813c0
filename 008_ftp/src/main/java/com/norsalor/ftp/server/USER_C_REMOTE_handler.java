/*
 * Runs a remote administration session tunnelled through an FTP server. The code logs in on one
 * control connection and opens a passive STOR upload, then logs in on a second control connection
 * and opens a passive RETR download of the same file name. The upload socket carries serialized
 * Properties requests taken from the shared client_queue, and the download socket carries the
 * replies. Replies are dispatched by their "type" into the user manager's incoming queue or a
 * tree-loading thread. The loop ends when the user manager window is hidden, and the connect
 * button is then re-enabled.
 */
package com.norsalor.ftp.server;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Each instance is one session and is started on its own thread through run().
 */
class USER_C_REMOTE_handler implements Runnable {
	InputStream is = null;
	OutputStream os = null;
	public String CRLF = "\r\n";
	/**
	 * Shared outbound queue: other code adds Properties here, and the session loop removes them
	 * from index 0 in FIFO order and sends them.
	 */
	public Vector client_queue = null;
	Socket admin_sock = null;
	/**
	 * Loop flag for the session. It is cleared when the user manager window is no longer visible.
	 */
	public boolean not_done = true;
	String the_ip = "";
	String the_port = "";
	String the_user = "";
	String the_pass = "";
	common2 common_code = new common2(false);
	UserManager user_manager = null;
	RemoteUserConnect connector = null;

	public USER_C_REMOTE_handler(RemoteUserConnect connector, Vector client_queue, UserManager user_manager, String the_ip,
			String the_port, String the_user, String the_pass) {
		this.connector = connector;
		this.user_manager = user_manager;
		this.client_queue = client_queue;
		this.the_ip = the_ip;
		this.the_port = the_port;
		this.the_user = the_user;
		this.the_pass = the_pass;
	}

	public void run() {
		try {
			// connect
			admin_sock = new Socket(the_ip, Integer.parseInt(the_port));
			os = admin_sock.getOutputStream();
			is = admin_sock.getInputStream();
			String data = "";
			String remote_ip = "";
			String remote_port_raw = "";
			Integer port_part1 = null;
			Integer port_part2 = null;
			int remote_port = 0;
			// Waiting for a reply starting with "220 " skips continuation lines such as "220-" in
			// a multi-line greeting.
			while (!data.startsWith("220 "))
				data = get_command(is);

			// Both commands go out in one write. write_command trims the trailing CRLF and adds it
			// back, so each command still ends in CRLF.
			write_command("USER " + the_user + this.CRLF + "PASS " + the_pass + this.CRLF, os);
			data = "";
			while (!data.startsWith("230 ")) {
				data = get_command(is);
				// An intermediate 331 reply to USER is ignored. Any 4xx or 5xx reply ends the
				// session through the exception that kill_this_session throws.
				if (data.startsWith("4") || data.startsWith("5")) {
					JOptionPane.showMessageDialog(user_manager, "Access Denied." + this.CRLF + data, "Alert", JOptionPane.ERROR_MESSAGE);
					kill_this_session();
				}
			}
			write_command("PASV" + this.CRLF, os);
			data = "";
			while (!data.startsWith("227 "))
				data = get_command(is);
			int str_pos = 0;
			int comma_count = 0;
			// The text between the parentheses is taken. For example, "227 Entering Passive Mode
			// (10,0,0,5,19,137)" gives "10,0,0,5,19,137".
			data = data.substring(data.indexOf("(") + 1, data.indexOf(")"));
			do {
				if (data.charAt(str_pos++) == ',') {
					comma_count++;
				}
			} while (comma_count != 4);
			remote_ip = data.substring(0, str_pos - 1);
			remote_ip = remote_ip.replace(',', '.');
			remote_port_raw = data.substring(str_pos, data.length());
			port_part1 = new Integer(remote_port_raw.substring(0, remote_port_raw.indexOf((int) ',')));
			port_part2 = new Integer(remote_port_raw.substring(remote_port_raw.indexOf((int) ',') + 1, remote_port_raw
					.length()));
			// The port is the high byte times 256 plus the low byte, so 19*256+137 = 5001.
			remote_port = (port_part1.intValue() * 256) + (port_part2.intValue());

			write_command("STOR StarterAdminSession.bin" + this.CRLF, os);
			Socket dsockOutput = new Socket(remote_ip, remote_port);

			// data still holds the 227 reply here, so the loop reads until the 150 reply. A 550
			// reply aborts the session.
			while (!data.startsWith("150 ")) {
				data = get_command(is);
				if (data.startsWith("550 ")) {
					JOptionPane.showMessageDialog(user_manager, "Access Denied." + this.CRLF + data, "Alert", JOptionPane.ERROR_MESSAGE);
					kill_this_session();
				}
			}

			// A second login is needed because this control connection is still busy with the open
			// STOR transfer.
			Socket admin_sock2 = new Socket(the_ip, Integer.parseInt(the_port));
			OutputStream os2 = admin_sock2.getOutputStream();
			InputStream is2 = admin_sock2.getInputStream();
			data = "";
			while (!data.startsWith("220 "))
				data = get_command(is2);
			write_command("USER " + the_user + this.CRLF + "PASS " + the_pass + this.CRLF, os2);
			data = "";
			while (!data.startsWith("230 ")) {
				data = get_command(is2);
				if (data.startsWith("4") || data.startsWith("5")) {
					JOptionPane.showMessageDialog(user_manager, "Access Denied." + this.CRLF + data, "Alert", JOptionPane.ERROR_MESSAGE);
					kill_this_session();
				}
			}
			write_command("PASV" + this.CRLF, os2);
			data = "";
			while (!data.startsWith("227 "))
				data = get_command(is2);
			str_pos = 0;
			comma_count = 0;
			data = data.substring(data.indexOf("(") + 1, data.indexOf(")"));
			do {
				if (data.charAt(str_pos++) == ',') {
					comma_count++;
				}
			} while (comma_count != 4);
			remote_ip = data.substring(0, str_pos - 1);
			remote_ip = remote_ip.replace(',', '.');
			remote_port_raw = data.substring(str_pos, data.length());
			port_part1 = new Integer(remote_port_raw.substring(0, remote_port_raw.indexOf((int) ',')));
			port_part2 = new Integer(remote_port_raw.substring(remote_port_raw.indexOf((int) ',') + 1, remote_port_raw
					.length()));
			remote_port = (port_part1.intValue() * 256) + (port_part2.intValue());

			write_command("RETR StarterAdminSession.bin" + this.CRLF, os2);
			Socket dsockInput = new Socket(remote_ip, remote_port);
			user_manager.fake_server = true;
			user_manager.main_tabs.remove(user_manager.Email);
			try {
				connector.setVisible(false);
				user_manager.fake_user_server = true;
			} catch (Exception e) {
			}
			user_manager.setVisible(true);
			Properties send_prop = new Properties();
			send_prop.put("type", "get_user_list_and_inheritance");
			// The first request asks the remote side for the user list, and its answer is handled
			// by the user_list_and_inheritance branch.
			client_queue.addElement(send_prop);
			user_manager.setTitle("REMOTE:" + the_ip + " (" + the_user + ")  " + user_manager.getTitle());
			Properties receive_prop = null;
			os = dsockOutput.getOutputStream();
			is = dsockInput.getInputStream();
			// The ObjectInputStream constructor blocks until the serialization stream header
			// arrives on the RETR socket.
			ObjectInputStream obj_reader = new ObjectInputStream(is);
			// only the types that USER_S_REMOTE_handler sends: properties, vectors, strings and a group's tree node
			obj_reader.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.Properties;java.util.Hashtable;java.util.Map$Entry;java.util.Vector;java.lang.Object;java.lang.String;javax.swing.tree.DefaultMutableTreeNode;!*"));
			ObjectOutputStream obj_writer = new ObjectOutputStream(os);
			while (not_done) {
				while (is.available() == 0 && not_done) {
					// if there is something in the queue to go out, send it now
					if (client_queue.size() > 0) {
						send_prop = (Properties) client_queue.elementAt(0);
						client_queue.removeElementAt(0);
						obj_writer.writeObject(send_prop);
						
					}
					if (client_queue.size() == 0 && is.available() == 0) {
						Thread.sleep(100);
						
					}
					if (!user_manager.isVisible())
						not_done = false;
				}
				if (not_done) {
					// readObject blocks until one whole object arrives. A non-Properties object or
					// a missing "type" throws, and the outer catch ends the session.
					receive_prop = (Properties) obj_reader.readObject();
					// Users and groups are stored under "user_" or "group_" plus the name, so the
					// user manager can pick up each answer by key.
					if (receive_prop.getProperty("type").equals("return_user")) {
						user_manager.user_manager_incoming_queue.put("user_" + receive_prop.get("user"), receive_prop
								.get("data"));
					} else if (receive_prop.getProperty("type").equals("return_group")) {
						user_manager.user_manager_incoming_queue.put("group_" + receive_prop.get("user"), receive_prop
								.get("group"));
					} else if (receive_prop.getProperty("type").equals("user_list_and_inheritance")) {
						Thread load_tree = new Thread(new MultiTasker2(user_manager, (Vector) receive_prop.get("listing"), the_user));
						load_tree.start();
					} else if (receive_prop.getProperty("type").equals("return_local_listing")) {
						user_manager.user_manager_incoming_queue.put("list", receive_prop.get("list"));
						user_manager.user_manager_incoming_queue.put("local_listing_ready", "true");
					} else if (receive_prop.getProperty("type").equals("return_real_local_listing")) {
						user_manager.user_manager_incoming_queue.put("real_list", receive_prop.get("real_list"));
						user_manager.user_manager_incoming_queue.put("real_local_listing_ready", "true");
					}
	
				}
			} // while not done
		} catch (Exception e) {
		}
		// By this point os and is may refer to the data sockets rather than the first control
		// connection. Each close is guarded separately, so one failure does not skip the rest.
		try {
			os.close();
		} catch (Exception e) {
		}
		try {
			is.close();
		} catch (Exception e) {
		}
		try {
			admin_sock.close();
		} catch (Exception e) {
		}
		os = null;
		is = null;
		admin_sock = null;
		try { connector.connect_button.setEnabled(true); } catch (Exception e) { }
	}

	/**
	 * Reads one byte at a time until the text ends in CRLF, then trims it. End of stream throws,
	 * which aborts the session.
	 */
	public String get_command(InputStream is) throws Exception {
		String data = "";
		while (!data.endsWith(this.CRLF)) {
			int c = is.read();
			if (c < 0)
				throw new Exception("Connection closed by server.");
			data = data + "" + (char) c;
		}
		data = data.trim();
		return (data);
	} // get_command

	/**
	 * Trailing whitespace is stripped and a single CRLF is appended, so callers may pass text with
	 * or without it.
	 */
	public boolean write_command(String data, OutputStream os) throws Exception {
		data = data.trim() + this.CRLF;
		os.write(data.getBytes());
		os.flush();
		return (true);
	} // write_command
	
	/**
	 * Hides and disposes the user manager and then always throws, so run() jumps to its cleanup
	 * code.
	 */
	public void kill_this_session() throws Exception {
		try { user_manager.setVisible(false); } catch (Exception e) { }
		try { user_manager.dispose(); } catch (Exception e) { }
		throw new Exception();
	} 
}
