package com.norsalor.ftp.server;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Swing editor for one server's users. Every write goes either to the remote queue (fake_server)
 * or to local files through the plugin.
 */
public class UserManager extends javax.swing.JFrame {
	JTree tree = new JTree();
	JTextField username_field = new JTextField();
	JComboBox remote_item_list = new JComboBox();
	JCheckBox remote_load_balancing = new JCheckBox();
	JCheckBox remote_redundancy = new JCheckBox();
	JTextField remote_timeout_field = new JTextField();
	JTextField remote_port_field = new JTextField();
	JTextField remote_ip_field = new JTextField();
	JTextField remote_user_field = new JTextField();
	JPasswordField remote_pass_field = new JPasswordField();
	JTextField remote_dir_field = new JTextField();
	JScrollPane time_list_pane = new JScrollPane();
	JButton all_on_button = new JButton();
	JToggleButton time_edit_button = new JToggleButton();
	JTextField email_dir_data = new JTextField();
	JTextField email_from_data = new JTextField();
	JComboBox email_command_data = new JComboBox();
	JList event_email_list = new JList();
	JTextField email_username_data = new JTextField();
	JTextField email_smtp_data = new JTextField();
	JTextArea email_body_data = new JTextArea();
	JTextField email_subject_data = new JTextField();
	JTextField email_to_data = new JTextField();
	JPasswordField email_password_data = new JPasswordField();
	Properties user = null;
	Properties remote_dir_editing = null;
	int times[];
	String origin = "";
	boolean disable_time_update = false;
	DefaultMutableTreeNode edit_node = null;
	common2 common_code = new common2( false );
	plugin plugin_obj = new plugin();
	public boolean fake_server = false;
	public String server = "lookup_21";
	String server_path = "./";
	UserTools ut = null;
	Vector user_group_listing = null;
	DefaultListModel email_list_model = new DefaultListModel();
	public String sfv1 = "";
	public String sfv2 = "";
	public String sfv3 = "";
	public boolean changes_made = false;
	int last_remote_index = 0;
	boolean prevent_remote_list_update = false;
	private JTextField email_cc_data = new JTextField();
	private JTextField email_bcc_data = new JTextField();

	public void import_buttonActionPerformed(ActionEvent e) {
		try {
			converter c = new converter();
			Vector the_list = c.import_users();
			for (int x = 0; x < the_list.size(); x++) {
				Properties item = (Properties) the_list.elementAt(x);
				// Import writes each user at slot 0, either remotely or through the plugin. The
				// catch surrounds the whole loop, so the first failure skips all remaining users.
				if (fake_server == true) {
					ut.remote_put_user(server, item.getProperty("name"), (Properties) item.get("data"), 0);
				} else {
					plugin_obj.write_user(server, item.getProperty("name"), 0, (Properties) item.get("data"),
							server_path);
				}
			}
		} catch (Exception ee) {
		}
	};

	public void time_edit_buttonActionPerformed(ActionEvent e) {
		try {
			do_time_toggleing();
			do_time_update(null);
		} catch (Exception ee) {
		}
	};

	public void do_time_toggleing() {
		if (time_edit_button.isSelected() == true) {
			time_list_pane.setVisible(true);
			all_on_button.setVisible(true);
		} else {
			// The flag is raised only while turn_all_on runs and is cleared before the list and
			// button are hidden.
			disable_time_update = true;
			turn_all_on();
			disable_time_update = false;
			all_on_button.setVisible(false);
			time_list_pane.setVisible(false);
		}
	}

	public void remote_item_listActionPerformed(ActionEvent e) {
		try {
			// Adding, removing and selecting combo items fire this listener again. This flag keeps
			// those programmatic changes from saving the fields into the wrong entry.
			if (prevent_remote_list_update == false) {
				do_remote_items_update();
				try {
					int loc = remote_item_list.getSelectedIndex();
					Vector listing = (Vector) remote_dir_editing.get("more_items");
					remote_item_list.removeAllItems();
					remote_item_list
							.addItem("0:\"" + remote_dir_editing.getProperty("ip") + ":"
									+ remote_dir_editing.getProperty("port") + "\"");
					// Label 0 always shows the main ip and port from remote_dir_editing. Entries 1
					// and up come from more_items[1..]. With three items in more_items the labels
					// are 0, 1 and 2.
					for (int xx = 0; xx < listing.size() - 1; xx++) {
						Properties display_item = (Properties) listing.elementAt(xx + 1);
						// A blank user is replaced with "anonymous" in the stored item itself, not
						// only in the label.
						if (display_item.getProperty("user").equals("")) {
							display_item.put("user", "anonymous");
						}
						remote_item_list.addItem((xx + 1) + ":\"" + display_item.getProperty("ip") + ":"
								+ display_item.getProperty("port") + "\"");
					}
					remote_item_list.setSelectedIndex(loc);
				} catch (Exception p) {
				}
			}
		} catch (Exception ee) {
		}
	}

	/**
	 * The field values must be saved into the entry at last_remote_index before that index moves
	 * to the new selection. Reversing the order would copy the old fields onto the newly chosen
	 * entry.
	 */
	public void do_remote_items_update() {
		try {
			//save item wanting to edit
			Vector listing = (Vector) remote_dir_editing.get("more_items");
			Properties item = (Properties) listing.elementAt(last_remote_index);
			if (remote_dir_field.getText().endsWith("/")) {
				item.put("root_dir", remote_dir_field.getText());
				item.put("name", "");
			} else {
				item.put("root_dir", all_but_last(remote_dir_field.getText()));
				item.put("name", last(remote_dir_field.getText()));
			}
			item.put("root_dir", remote_dir_field.getText());
			item.put("ip", remote_ip_field.getText());
			item.put("user", remote_user_field.getText());
			if (item.getProperty("user").equals("")) {
				item.put("user", "anonymous");
			}
			// Passwords are kept encoded in the item and decoded only when loaded back into the
			// field.
			item.put("pass", common_code.encode_pass(remote_pass_field.getText()));
			item.put("port", remote_port_field.getText());
			//if 0 then its the main_item else its in the items
			if (last_remote_index == 0) {
				remote_dir_editing.put("root_dir", remote_dir_field.getText());
				remote_dir_editing.put("ip", remote_ip_field.getText());
				remote_dir_editing.put("user", remote_user_field.getText());
				if (remote_dir_editing.getProperty("user").equals("")) {
					remote_dir_editing.put("user", "anonymous");
				}
				remote_dir_editing.put("pass", common_code.encode_pass(remote_pass_field.getText()));
				remote_dir_editing.put("port", remote_port_field.getText());
				remote_dir_editing.put("load", String.valueOf(remote_load_balancing.isSelected()));
				remote_dir_editing.put("redundant", String.valueOf(remote_redundancy.isSelected()));
				remote_dir_editing.put("timeout", remote_timeout_field.getText());
			}
			remote_dir_editing.put("load", String.valueOf(remote_load_balancing.isSelected()));
			remote_dir_editing.put("redundant", String.valueOf(remote_redundancy.isSelected()));
			//setup editing the next item
			last_remote_index = remote_item_list.getSelectedIndex();
			item = (Properties) listing.elementAt(last_remote_index);
			remote_dir_field.setText(item.getProperty("root_dir"));
			remote_user_field.setText(item.getProperty("user"));
			remote_pass_field.setText(common_code.decode_pass(item.getProperty("pass")));
			remote_ip_field.setText(item.getProperty("ip"));
			remote_port_field.setText(item.getProperty("port"));
		} catch (Exception e) {
		}
	}

	public void remote_item_add_buttonActionPerformed(ActionEvent e) {
		try {
			/* here I need to get the current record and set it into
			 * remote_dir_editing object item
			 */
			Vector listing = (Vector) remote_dir_editing.get("more_items");
			Properties item = new Properties();
			item.put("root_dir", remote_dir_field.getText());
			item.put("user", remote_user_field.getText());
			item.put("pass", common_code.encode_pass(remote_pass_field.getText()));
			item.put("ip", remote_ip_field.getText());
			item.put("port", remote_port_field.getText());
			listing.addElement(item);
			// The placeholder label is added with the guard on. The selection below runs with the
			// guard off, so the listener saves the current fields and rebuilds every label.
			prevent_remote_list_update = true;
			remote_item_list.addItem(String.valueOf(remote_item_list.getItemCount()));
			prevent_remote_list_update = false;
			remote_item_list.setSelectedIndex(remote_item_list.getItemCount() - 1);
		} catch (Exception ee) {
		}
	}

	public void remote_item_delete_buttonActionPerformed(ActionEvent e) {
		try {
			prevent_remote_list_update = true;
			Vector listing = (Vector) remote_dir_editing.get("more_items");
			int loc = remote_item_list.getSelectedIndex();
			// Deletion needs more than one entry, so at least one always remains. Deleting the
			// last of three entries (index 2) moves the selection to index 1.
			if (loc >= 0 && remote_item_list.getItemCount() > 1) {
				listing.removeElementAt(loc);
				remote_item_list.removeItemAt(loc);
				if (loc > remote_item_list.getItemCount() - 1) {
					remote_item_list.setSelectedIndex(remote_item_list.getItemCount() - 1);
				} else {
					remote_item_list.setSelectedIndex(loc);
				}
				last_remote_index = remote_item_list.getSelectedIndex();
				Properties item = (Properties) listing.elementAt(last_remote_index);
				remote_dir_field.setText(item.getProperty("root_dir"));
				remote_user_field.setText(item.getProperty("user"));
				remote_pass_field.setText(common_code.decode_pass(item.getProperty("pass")));
				remote_ip_field.setText(item.getProperty("ip"));
				remote_port_field.setText(item.getProperty("port"));
				loc = remote_item_list.getSelectedIndex();
				remote_item_list.removeAllItems();
				remote_item_list
						.addItem("0:\"" + remote_dir_editing.getProperty("ip") + ":"
								+ remote_dir_editing.getProperty("port") + "\"");
				for (int xx = 0; xx < listing.size() - 1; xx++) {
					Properties display_item = (Properties) listing.elementAt(xx + 1);
					remote_item_list.addItem((xx + 1) + ":\"" + display_item.getProperty("ip") + ":"
							+ display_item.getProperty("port") + "\"");
				}
				remote_item_list.setSelectedIndex(loc);
			}
			prevent_remote_list_update = false;
		} catch (Exception ee) {
		}
	}

	/**
	 * Hashtable.clone is shallow, so the dirs vector is copied separately to keep edits off the
	 * original. A missing dirs list becomes an empty one.
	 */
	public Properties user_time_clone(Properties user_prop) {
		user_prop = (Properties) user_prop.clone();
		Vector listing = (Vector) user_prop.get("dirs");
		if (listing == null) {
			listing = new Vector();
		}
		listing = ut.dirs_clone(listing);
		user_prop.put("dirs", listing);
		return user_prop;
	}

	public void time_listMouseReleased(MouseEvent e) {
		try {
			do_time_update(e);
		} catch (Exception ee) {
		}
	}

	public void wizard_buttonActionPerformed(ActionEvent e) {
		if (fake_server == true) {
			JOptionPane.showMessageDialog(this, "Not available when connected remotely.", "Alert",
					JOptionPane.ERROR_MESSAGE);
		} else {
			UserWizard user_manager_wizard;
			try {
				// The edit node and tree selection are cleared before the wizard opens.
				edit_node = null;
				try {
					tree.setSelectionPath(null);
				} catch (Exception ee) {
				}
				user_manager_wizard = new UserWizard(this, server_path);
				user_manager_wizard.initComponents();
				user_manager_wizard.setLocation(this.getLocation());
				user_manager_wizard.setVisible(true);
			} catch (Exception ee) {
			}
		}
	}

	public void apply_buttonActionPerformed(ActionEvent e) {
		boolean continue_saving = true;
		if (user != null) {
			update_user_with_inherit();
			//update all inhereted users with new settings
			//fix inherited items
			Vector listing = new Vector();
			if (fake_server == true) {
				for (int x = 0; x < user_group_listing.size(); x++) {
					if (ut.remote_get_group(server, user_group_listing.elementAt(x).toString()).equals(
							user.getProperty("username"))) {
						listing.addElement(user_group_listing.elementAt(x));
					}
				}
			} else {
				String the_path = server_path + "users_" + server + "/"
						+ plugin_obj.get_user_path(server, user.getProperty("username"), server_path)
						+ user.getProperty("username") + "/";
				plugin_obj.get_user_group_list(listing, the_path);
			}
			if (listing == null) {
				listing = new Vector();
			}
			// Dependent users are only prompted for and rewritten when changes_made is set.
			// Otherwise the list is emptied so they stay untouched.
			if (listing.size() > 0 && changes_made == true) {
				continue_saving = false;
				int input_value = JOptionPane
						.showConfirmDialog(
								null,
								"There are dependent users!  All their directory systems will have to be set to inherit.  Continue with save?",
								"Save?", JOptionPane.YES_NO_OPTION);
				// 0 is JOptionPane.YES_OPTION. Any other answer cancels the whole save.
				if (input_value == 0) {
					continue_saving = true;
				}
			} else {
				listing = new Vector();
			}
			if (continue_saving == true) {
				for (int x = 0; x < listing.size(); x++) {
					Properties save_item = ut.get_prop(listing.elementAt(x).toString(), times[0], server, server_path,
							plugin_obj);
					// Each dependent is forced to inherit directories and written back under
					// times[0].
					save_item.put("inherit_dirs", "1");
					if (fake_server == true) {
						ut.remote_put_user(server, listing.elementAt(x).toString(), save_item, times[0]);
					} else {
						plugin_obj.write_user(server, listing.elementAt(x).toString(), times[0], save_item, server_path);
					}
				}
				// When the times array holds 96 entries the user is written once under slot 0 with
				// by_time false, and the per-slot parts 1 through 96 are deleted. Any shorter
				// array writes the same record once per listed slot with by_time true.
				if (times.length == 96) {
					user.put("by_time", "false");
					if (fake_server == true) {
						ut.remote_put_user(server, origin, user, 0);
					} else {
						plugin_obj.write_user(server, origin, 0, user, server_path);
					}
					//remove the per time slot parts
					if (fake_server == true) {
						Properties send_prop = new Properties();
						send_prop.put("type", "delete_user_parts");
						send_prop.put("server", server);
						send_prop.put("user", origin);
						send_prop.put("start", "1");
						send_prop.put("stop", "96");
						ut.client_queue.addElement(send_prop);
					} else {
						plugin_obj.delete_user_parts(server, origin, 1, 96, server_path);
					}
				} else {
					user.put("by_time", "true");
					for (int x = 0; x < times.length; x++) {
						if (fake_server == true) {
							ut.remote_put_user(server, origin, user, times[x]);
						} else {
							plugin_obj.write_user(server, origin, times[x], user, server_path);
						}
					}
				}
				// The record has already been written under the old name, origin. The rename runs
				// after that, then the selection is cleared and the tree reloaded so no node
				// points at the old name.
				if (!username_field.getText().equals(origin)) {
					//must have change the username so lets change it
					//in tree and any other place where its defined
					if (fake_server == true) {
						Properties send_prop = new Properties();
						send_prop.put("type", "change_name");
						send_prop.put("server", server);
						send_prop.put("original", origin);
						send_prop.put("new", username_field.getText());
						ut.client_queue.addElement(send_prop);
					} else {
						plugin_obj.change_name(server, origin, username_field.getText(), server_path);
					}
					edit_node = null;
					try {
						tree.setSelectionPath(null);
					} catch (Exception ee) {
					}
					load_user_tree(server);
					tabs_off();
				}
				//so we can make sure we save this stuff
				CRC32 crc = new CRC32();
				crc.reset();
				// The work is done on a clone, so removing keys here leaves the stored user
				// untouched.
				Properties update_prop = (Properties) user.clone();
				update_prop.remove("dirs");
				Vector ip_restrict = null;
				try {
					ip_restrict = (Vector) update_prop.get("ip_restrictions");
				} catch (Exception ee) {
				}
				update_prop.remove("ip_restrictions");
				Vector email_event = null;
				try {
					email_event = (Vector) update_prop.get("email_event");
				} catch (Exception ee) {
				}
				if (email_event == null) {
					email_event = new Vector();
				}
				update_prop.remove("email_event");
				crc.update(update_prop.toString().getBytes());
				sfv1 = Long.toHexString(crc.getValue()).toUpperCase();
				String ips_stuff = "";
				for (int x = 0; x < ip_restrict.size(); x++) {
					Properties p = (Properties) ip_restrict.elementAt(x);
					ips_stuff = ips_stuff + p.getProperty("type", "");
					ips_stuff = ips_stuff + p.getProperty("start_ip", "");
					ips_stuff = ips_stuff + p.getProperty("stop_ip", "");
				}
				crc.reset();
				crc.update(ips_stuff.toString().getBytes());
				sfv2 = Long.toHexString(crc.getValue()).toUpperCase();
				sfv3 = String.valueOf(email_event.toString().length());
				changes_made = false;
			}
		}
	}

	// ///////////////////////////////////////////////////////////
	//
	//
	// Email Tab Stuff
	//
	//
	// ///////////////////////////////////////////////////////////

	public void email_add_buttonActionPerformed(ActionEvent e) {
		String inputValue = (String) JOptionPane.showInputDialog(null, "Please enter a name for this item:",
				"BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
		if (inputValue != null) {
			Vector eventList = (Vector) user.get("email_event");
			if (eventList == null) {
				eventList = new Vector();
				user.put("email_event", eventList);
			}
			email_list_model.addElement(inputValue);
			Properties saver = new Properties();
			saver.put("command", "EMAIL");
			saver.put("name", inputValue);
			saver.put("subject", "Example for on Disconnect:\r\nUser %user_name%");
			saver.put("from", "%user_email%");
			eventList.addElement(saver);
		}
	};

	public void email_remove_buttonActionPerformed(ActionEvent e) {
		if (event_email_list.getSelectedIndex() >= 0) {
			Vector eventList = (Vector) user.get("email_event");
			if (eventList == null) {
				eventList = new Vector();
				user.put("email_event", eventList);
			}
			for (int x = 0; x < eventList.size(); x++) {
				Properties p = (Properties) eventList.elementAt(x);
				// Events are matched by name, and only the first match is removed. With duplicate
				// names the earliest entry goes.
				if (p.getProperty("name", "").equals(event_email_list.getSelectedValue().toString())) {
					eventList.removeElementAt(x);
					break;
				}
			}
			email_list_model.removeElementAt(event_email_list.getSelectedIndex());
			//Kill viewable boxes
			email_dir_data.setText("");
			email_command_data.setSelectedIndex(0);
			email_to_data.setText("");
			email_cc_data.setText("");
			email_bcc_data.setText("");
			email_from_data.setText("");
			email_subject_data.setText("");
			email_body_data.setText("");
			email_smtp_data.setText("");
			email_username_data.setText("");
			email_password_data.setText("");
		}
	};

	public void email_copy_button_actionPerformed(ActionEvent e) {
		if (event_email_list.getSelectedIndex() >= 0) {
			String inputValue = (String) JOptionPane.showInputDialog(null, "Please enter a name for this copy:",
					"BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
			if (inputValue != null) {
				Properties saver = null;
				Vector eventList = (Vector) user.get("email_event");
				if (eventList == null) {
					eventList = new Vector();
					user.put("email_event", eventList);
				}
				for (int x = 0; x < eventList.size(); x++) {
					Properties p = (Properties) eventList.elementAt(x);
					if (p.getProperty("name", "").equals(event_email_list.getSelectedValue().toString())) {
						saver = p;
						break;
					}
				}
				// The copy is a clone, so renaming it leaves the source event's name unchanged.
				saver = (Properties) saver.clone();
				email_list_model.addElement(inputValue);
				saver.put("name", inputValue);
				eventList.addElement(saver);
			}
		}
	};

	public void email_apply_buttonActionPerformed(ActionEvent e) {
		//Apply stuff to record
		if (event_email_list.getSelectedIndex() >= 0) {
			Properties saver = null;
			Vector eventList = (Vector) user.get("email_event");
			if (eventList == null) {
				eventList = new Vector();
				user.put("email_event", eventList);
			}
			for (int x = 0; x < eventList.size(); x++) {
				Properties p = (Properties) eventList.elementAt(x);
				if (p.getProperty("name", "").equals(event_email_list.getSelectedValue().toString())) {
					saver = p;
					break;
				}
			}
			email_dir_data.getText();
			String the_user_data3 = email_command_data.getSelectedItem().toString();
			// Display labels are mapped to the FTP commands PASS, STOR, RETR and QUIT. Disconnect
			// also clears the directory, so a QUIT event carries no path.
			if (the_user_data3.equals("Login")) {
				the_user_data3 = "PASS";
			} else if (the_user_data3.equals("Upload")) {
				the_user_data3 = "STOR";
			} else if (the_user_data3.equals("Download")) {
				the_user_data3 = "RETR";
			} else if (the_user_data3.equals("Disconnect")) {
				the_user_data3 = "QUIT";
				email_dir_data.setText("");
			}
			// An empty command is stored as the literal text "null".
			if (the_user_data3.equals("")) {
				the_user_data3 = "null";
			}
			saver.put("email_dir_data", email_dir_data.getText());
			saver.put("email_command_data", the_user_data3);
			saver.put("to", email_to_data.getText());
			saver.put("cc", email_cc_data.getText());
			saver.put("bcc", email_bcc_data.getText());
			saver.put("from", email_from_data.getText());
			saver.put("subject", email_subject_data.getText());
			// Line breaks are stored as the two-character sequences \r and \n, so a body typed as
			// "Hi" CR LF "Bye" is saved as Hi\r\nBye on a single line.
			String body = common_code.replace_str(email_body_data.getText(), "\r", "\\r");
			body = common_code.replace_str(body, "\n", "\\n");
			saver.put("body", body);
			saver.put("smtp_server", email_smtp_data.getText());
			saver.put("user_name", email_username_data.getText());
			saver.put("user_pass", email_password_data.getText());
			// sfv3 is set to a non-numeric marker, so it can never equal the length string
			// recorded by apply.
			sfv3 = "changes made";
		}
	};

}
