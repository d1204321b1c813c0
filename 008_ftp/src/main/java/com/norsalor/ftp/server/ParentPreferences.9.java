package com.norsalor.ftp.server;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

public abstract class ParentPreferences extends JDialog {
	JList server_list;
	JList file_verifier_list;
	JButton apply_file_verifier_button;
	JTextField file_verifier_type_field;
	JTextField file_verifier_creator_field;
	JTextField file_verifier_data1_field;
	JTextField file_verifier_data2_field;
	JTextField file_verifier_data3_field;
	JTextField file_verifier_data4_field;
	JTextField file_verifier_data5_field;
	JList irc_channel_list;
	JTextField irc_ftp_user_field;
	JCheckBox irc_user_uploads_c;
	JCheckBox irc_user_downloads_c;
	JCheckBox irc_top_downloads_c;
	JCheckBox irc_top_downloaders_c;
	JCheckBox irc_top_uploaders_c;
	JCheckBox irc_server_bandwidth_c;
	JCheckBox irc_weekly_downloaders_c;
	JCheckBox irc_weekly_uploaders_c;
	JCheckBox irc_top_download_pass_c;
	JCheckBox irc_recent_uploads_c;
	JCheckBox irc_recent_uploads_pass_c;
	JTextField irc_refresh_minutes_field;
	JButton irc_save_button;
	JTextField irc_top_downloads_num_field;
	JTextField irc_top_downloaders_num_field;
	JTextField irc_top_uploaders_num_field;
	JTextField irc_weekly_downloaders_num_field;
	JTextField irc_weekly_uploaders_num_field;
	JTextField irc_message_field;
	JCheckBox allow_opping_c;

	boolean servers_stopped;
	MainFrame server_status_frame;


	Properties item;

	DefaultListModel server_list_model;
	DefaultListModel irc_channel_list_model;
	DefaultListModel irc_command_list_model;
	Vector irc_channel_list_vec;
	Vector irc_command_list_vec;

	Vector pref_server_items;


	public void apply_file_verifier_buttonActionPerformed(ActionEvent e) {
		if (file_verifier_list.getSelectedIndex() >= 0) { //first, validate data
			// A verifier is saved only when both type and creator are exactly 4 characters,
			// because the reader splits the stored string at fixed offsets 4 and 8.
			if (file_verifier_type_field.getText().length() != 4 || file_verifier_creator_field.getText().length() != 4) {
				JOptionPane.showMessageDialog(this, "Type and Creator field must be 4 characters long!  Data not saved!", "Alert", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// each data field is stored as a length char followed by its text
			String the_data = "";
			the_data +=  file_verifier_type_field.getText() + file_verifier_creator_field.getText();

			// The char cast makes the length one character that is concatenated as text, not added
			// as a number.
			if (file_verifier_data1_field.getText().length() > 0) 		  the_data += (char)file_verifier_data1_field.getText().length() + file_verifier_data1_field.getText();
			if (file_verifier_data2_field.getText().length() > 0) 		  the_data += (char)file_verifier_data2_field.getText().length() + file_verifier_data2_field.getText();
			if (file_verifier_data3_field.getText().length() > 0) 		  the_data += (char)file_verifier_data3_field.getText().length() + file_verifier_data3_field.getText();
			if (file_verifier_data4_field.getText().length() > 0) 		  the_data += (char)file_verifier_data4_field.getText().length() + file_verifier_data4_field.getText();
			if (file_verifier_data5_field.getText().length() > 0) 		  the_data += (char)file_verifier_data5_field.getText().length() + file_verifier_data5_field.getText();

			// The key is "file_verifier_" plus the selected list entry, and the same key is read
			// back when the selection changes.
			item.put("file_verifier_" + file_verifier_list.getSelectedValue().toString(), the_data);
		}
	}

	public void file_verifier_listValueChanged(ListSelectionEvent e) {
		if (file_verifier_list.getSelectedValue() != null) {
			try {
				// Fields are cleared first, so a missing or short entry leaves blanks rather than
				// the previous entry's values.
				file_verifier_type_field.setText("");
				file_verifier_creator_field.setText("");
				file_verifier_data1_field.setText("");
				file_verifier_data2_field.setText("");
				file_verifier_data3_field.setText("");
				file_verifier_data4_field.setText("");
				file_verifier_data5_field.setText("");
				// When no entry exists, data is null and the substring below throws into the outer
				// catch, leaving all fields empty but still enabled.
				String data = item.getProperty("file_verifier_" + file_verifier_list.getSelectedValue().toString());


				file_verifier_type_field.setText(data.substring(0,4));
				file_verifier_creator_field.setText(data.substring(4,8));

				// Data1 shows the raw remainder unless the length-prefixed read below replaces it.
				file_verifier_data1_field.setText(data.substring(8));
				int  loc = 8;
				int len = data.charAt(loc);
				// Reading stops at the first field past the end, where charAt throws. Fields read
				// up to then keep their values. For "TEXTttxt" + (char)3 + "abc", data1 gets "abc"
				// and the read at offset 12 ends the loop.
				try {
					file_verifier_data1_field.setText(data.substring(loc+1,loc+1+len));
					loc += len+1;
					 len = data.charAt(loc);
					 file_verifier_data2_field.setText(data.substring(loc+1,loc+1+len));
					 loc += len+1;
					 len = data.charAt(loc);
					 file_verifier_data3_field.setText(data.substring(loc+1,loc+1+len));
					 loc += len+1;
					 len = data.charAt(loc);
					 file_verifier_data4_field.setText(data.substring(loc+1,loc+1+len));
					 loc += len+1;
					 len = data.charAt(loc);
					 file_verifier_data5_field.setText(data.substring(loc+1,loc+1+len));
				 } catch (Exception excp1) {}


			} catch (Exception excp) {}

			// Fields are enabled even when parsing failed, so a new verifier can be typed in for
			// an empty entry.
			file_verifier_type_field.setEnabled(true);
			file_verifier_creator_field.setEnabled(true);
			file_verifier_data1_field.setEnabled(true);
			file_verifier_data2_field.setEnabled(true);
			file_verifier_data3_field.setEnabled(true);
			file_verifier_data4_field.setEnabled(true);
			file_verifier_data5_field.setEnabled(true);
			apply_file_verifier_button.setEnabled(true);
		}
	}


	/**
	 * Adds a listening address. The Properties goes into pref_server_items and the label into
	 * server_list_model at the same index. Removal relies on that alignment.
	 */
	public void add_server_buttonActionPerformed(ActionEvent e) {
		String inputValue="";
		int input_value=0; //for yes/no

		// When the servers are already stopped there is no prompt, and input_value stays 0
		// (YES_OPTION), so the add goes ahead.
		if (!servers_stopped) {
			input_value = JOptionPane.showConfirmDialog(null, "Before you can do this all servers must be stopped.  Is this OK?\r\n(They will be started again when you exit the preferences.)",	"Servers?",JOptionPane.YES_NO_OPTION);
		}

		if (input_value == 0) {
			// Servers are stopped before the address prompts, so they stay stopped even if the
			// user then cancels.
			servers_stopped = true;
			server_status_frame.stop_server(true);

			inputValue = (String)JOptionPane.showInputDialog(null,"Please enter an ip to listen on:","IP",JOptionPane.ERROR_MESSAGE,null, null,null);


			if (inputValue != null) {
				// An empty answer becomes "lookup". Cancel (null) ends the add without adding
				// anything.
				if (inputValue.equals("")) { //empty ip defaults to lookup
					inputValue = "lookup";
				}
				String the_ip=inputValue;
				inputValue = (String)JOptionPane.showInputDialog(null,"Please enter a port to listen on:","PORT",JOptionPane.ERROR_MESSAGE,null, null,null);
				if (inputValue != null) {
					// An empty port becomes "21". The text is not checked for being numeric.
					if (inputValue.equals("")) { //port not entered
						inputValue = "21";
					}
					String the_port = inputValue;
					Properties server_item = new Properties();
					server_item.put("ip",the_ip);
					server_item.put("port",the_port);
					server_item.put("require_encryption","false");
					server_item.put("explicit_ssl","false");
					server_item.put("explicit_tls","false");
					server_item.put("implicit_ssl","false");
					server_item.put("http","false");
					pref_server_items.addElement(server_item);
					// Every flag is set to "false" just above, so a new entry always gets the
					// label "( FTP )". For example "lookup:21 ( FTP )".
					String status = "";
					if (server_item.getProperty("implicit_ssl","false").toUpperCase().equals("TRUE")) {
						status = "(Implicit SSL)";
					} else {
						status = "(" + (		(server_item.getProperty("require_encryption","false").toUpperCase().equals("TRUE"))   ? "" : " FTP") +
												(		(server_item.getProperty("explicit_ssl","false").toUpperCase().equals("TRUE"))	? " SSL" : "") +
												(		(server_item.getProperty("explicit_tls","false").toUpperCase().equals("TRUE"))	? " TLS" : "") +
												(		(server_item.getProperty("http","false").toUpperCase().equals("TRUE"))   ? "_HTTP" : "")
										 + " )";
					}

					server_list_model.addElement(server_item.getProperty("ip")  + ":"  + server_item.getProperty("port") + " " + status    );
				}
			}
		}

	}
	/**
	 * Uses the same stop-servers rule as adding. Nothing happens unless a row is selected.
	 */
	public void remove_serverActionPerformed(ActionEvent e) {
		int input_value=0;	//for yes/no

		if (!server_list.isSelectionEmpty()) {
			if (!servers_stopped) {
				input_value = JOptionPane.showConfirmDialog(null, "Before you can do this all servers must be stopped.  Is this OK?\r\n(They will be started again when you exit the preferences)",	"Servers?",JOptionPane.YES_NO_OPTION);
			}
			if (input_value == 0) {
				servers_stopped = true;
				server_status_frame.stop_server(true);
				// The Vector is changed before the list model because removing a row from the
				// model can change the selection. The second getSelectedIndex must still name the
				// same row.
				pref_server_items.removeElementAt(server_list.getSelectedIndex());
				server_list_model.removeElementAt(server_list.getSelectedIndex());
			}
		}
	}

	public void irc_remove_buttonActionPerformed(ActionEvent e) {
		if (irc_channel_list.getSelectedValue() != null) {
			// Same order as server removal, so both removals use one index.
			irc_channel_list_vec.removeElementAt(irc_channel_list.getSelectedIndex());
			irc_channel_list_model.removeElementAt(irc_channel_list.getSelectedIndex());
		}
	}

	/**
	 * Any string is accepted, including empty and duplicates. Only Cancel is ignored. The new
	 * row's Properties holds only "channel" until it is saved.
	 */
	public void irc_add_buttonActionPerformed(ActionEvent e) {
		Properties irc_item = new Properties();

		String inputValue = (String)JOptionPane.showInputDialog(null,"Please enter a channel to broadcast on (duplicates are ok):","Channel?",JOptionPane.ERROR_MESSAGE,null, null,null);

		if (inputValue != null) {
			irc_item.put("channel", inputValue);

			irc_channel_list_vec.addElement(irc_item);

			irc_channel_list_model.addElement(inputValue);

		}
	}

	/**
	 * Loads the selected channel's settings into the editors. Missing keys show the defaults:
	 * unchecked, counts "0", refresh "5". With no selection, all editors are disabled.
	 */
	public void irc_channel_listMouseReleased(MouseEvent e) {
		if (irc_channel_list.getSelectedValue() != null) {

				Properties irc_item = (Properties)irc_channel_list_vec.elementAt(irc_channel_list.getSelectedIndex());

				irc_ftp_user_field.setText( irc_item.getProperty("irc_ftp_user","") );
				// Only the exact lowercase "true" checks a box. Save writes
				// String.valueOf(boolean), which always matches.
				irc_user_uploads_c.setSelected( irc_item.getProperty("irc_user_uploads","false").equals("true") );
				irc_user_downloads_c.setSelected( irc_item.getProperty("irc_user_downloads","false").equals("true") );
				irc_top_downloads_c.setSelected( irc_item.getProperty("irc_top_downloads","false").equals("true") );
				irc_top_downloads_num_field.setText(irc_item.getProperty("irc_top_downloads_num","0"));
				irc_top_downloaders_c.setSelected( irc_item.getProperty("irc_top_downloaders","false").equals("true") );
				irc_top_downloaders_num_field.setText(irc_item.getProperty("irc_top_downloaders_num","0"));
				irc_top_uploaders_c.setSelected( irc_item.getProperty("irc_top_uploaders","false").equals("true") );
				irc_top_uploaders_num_field.setText(irc_item.getProperty("irc_top_uploaders_num","0"));
				irc_server_bandwidth_c.setSelected( irc_item.getProperty("irc_server_bandwidth","false").equals("true") );
				irc_weekly_downloaders_c.setSelected( irc_item.getProperty("irc_weekly_downloaders","false").equals("true") );
				irc_weekly_downloaders_num_field.setText(irc_item.getProperty("irc_weekly_downloaders_num","0"));
				irc_weekly_uploaders_c.setSelected( irc_item.getProperty("irc_weekly_uploaders","false").equals("true") );
				irc_weekly_uploaders_num_field.setText(irc_item.getProperty("irc_weekly_uploaders_num","0"));
				irc_top_download_pass_c.setSelected( irc_item.getProperty("irc_top_download_pass","false").equals("true") );
				allow_opping_c.setSelected( irc_item.getProperty("irc_allow_opping","false").equals("true") );
				irc_recent_uploads_c.setSelected( irc_item.getProperty("irc_recent_uploads","false").equals("true") );
				irc_recent_uploads_pass_c.setSelected( irc_item.getProperty("irc_recent_uploads_pass","false").equals("true") );
				irc_refresh_minutes_field.setText(irc_item.getProperty("irc_refresh_minutes","5"));
				irc_message_field.setText(irc_item.getProperty("irc_message",""));


				irc_ftp_user_field.setEnabled(true);
				irc_user_uploads_c.setEnabled(true);
				irc_user_downloads_c.setEnabled(true);
				irc_top_downloads_c.setEnabled(true);
				irc_top_downloads_num_field.setEnabled(true);
				irc_top_downloaders_c.setEnabled(true);
				irc_top_downloaders_num_field.setEnabled(true);
				irc_top_uploaders_c.setEnabled(true);
				irc_top_uploaders_num_field.setEnabled(true);
				irc_server_bandwidth_c.setEnabled(true);
				irc_weekly_downloaders_c.setEnabled(true);
				irc_weekly_downloaders_num_field.setEnabled(true);
				irc_weekly_uploaders_c.setEnabled(true);
				irc_weekly_uploaders_num_field.setEnabled(true);
				irc_top_download_pass_c.setEnabled(true);
				allow_opping_c.setEnabled(true);
				irc_recent_uploads_c.setEnabled(true);
				irc_recent_uploads_pass_c.setEnabled(true);
				irc_refresh_minutes_field.setEnabled(true);
				irc_message_field.setEnabled(true);
				irc_save_button.setEnabled(true);
		} else {
				irc_ftp_user_field.setEnabled(false);
				irc_user_uploads_c.setEnabled(false);
				irc_user_downloads_c.setEnabled(false);
				irc_top_downloads_c.setEnabled(false);
				irc_top_downloads_num_field.setEnabled(false);
				irc_top_downloaders_c.setEnabled(false);
				irc_top_downloaders_num_field.setEnabled(false);
				irc_top_uploaders_c.setEnabled(false);
				irc_top_uploaders_num_field.setEnabled(false);
				irc_server_bandwidth_c.setEnabled(false);
				irc_weekly_downloaders_c.setEnabled(false);
				irc_weekly_downloaders_num_field.setEnabled(false);
				irc_weekly_uploaders_c.setEnabled(false);
				irc_weekly_uploaders_num_field.setEnabled(false);
				irc_top_download_pass_c.setEnabled(false);
				allow_opping_c.setEnabled(false);
				irc_recent_uploads_c.setEnabled(false);
				irc_recent_uploads_pass_c.setEnabled(false);
				irc_refresh_minutes_field.setEnabled(false);
				irc_message_field.setEnabled(false);
				irc_save_button.setEnabled(false);
		}
	}

	/**
	 * Writes the editors back into the selected channel's Properties. Count and minute fields are
	 * stored as typed, without any number check.
	 */
	public void irc_save_buttonActionPerformed(ActionEvent e) {
		if (irc_channel_list.getSelectedValue() != null) {

				// This is the same object held in the Vector, so the puts below change the stored
				// entry directly.
				Properties irc_item = (Properties)irc_channel_list_vec.elementAt(irc_channel_list.getSelectedIndex());

				 irc_item.put("irc_ftp_user", irc_ftp_user_field.getText() ) ;
				 irc_item.put("irc_user_uploads", String.valueOf(irc_user_uploads_c.isSelected()));
				 irc_item.put("irc_user_downloads",String.valueOf(irc_user_downloads_c.isSelected()));
				 irc_item.put("irc_top_downloads",String.valueOf(irc_top_downloads_c.isSelected()));
				 irc_item.put("irc_top_downloads_num",irc_top_downloads_num_field.getText());
				 irc_item.put("irc_top_downloaders",String.valueOf(irc_top_downloaders_c.isSelected()));
				 irc_item.put("irc_top_downloaders_num", irc_top_downloaders_num_field.getText());
				 irc_item.put("irc_top_uploaders", String.valueOf(irc_top_uploaders_c.isSelected()) );
				 irc_item.put("irc_top_uploaders_num", irc_top_uploaders_num_field.getText() ) ;
				 irc_item.put("irc_server_bandwidth", String.valueOf(irc_server_bandwidth_c.isSelected()));
				 irc_item.put("irc_weekly_downloaders", String.valueOf(irc_weekly_downloaders_c.isSelected()));
				 irc_item.put("irc_weekly_downloaders_num", irc_weekly_downloaders_num_field.getText());
				 irc_item.put("irc_weekly_uploaders", String.valueOf(irc_weekly_uploaders_c.isSelected()) );
				 irc_item.put("irc_weekly_uploaders_num", irc_weekly_uploaders_num_field.getText() ) ;
				 irc_item.put("irc_top_download_pass",String.valueOf(irc_top_download_pass_c.isSelected()))  ;
				 irc_item.put("irc_allow_opping",String.valueOf(allow_opping_c.isSelected()))  ;
				 irc_item.put("irc_recent_uploads", String.valueOf(irc_recent_uploads_c.isSelected()));
				 irc_item.put("irc_recent_uploads_pass", String.valueOf(irc_recent_uploads_pass_c.isSelected()));
				 irc_item.put("irc_refresh_minutes", irc_refresh_minutes_field.getText());
				 irc_item.put("irc_message",irc_message_field.getText()  ) ;

				 irc_channel_list_vec.setElementAt(irc_item,irc_channel_list.getSelectedIndex());
		}
	}

	/**
	 * As with channels, any non-null command is added. The new entry has no "response" or
	 * "comment" until set elsewhere.
	 */
	public void irc_add_command_buttonActionPerformed(ActionEvent e) {
		Properties irc_item = new Properties();

		String inputValue = (String)JOptionPane.showInputDialog(null,"Please enter a command:","Command?",JOptionPane.ERROR_MESSAGE,null, null,null);

		if (inputValue != null) {
			irc_item.put("command", inputValue);

			irc_command_list_vec.addElement(irc_item);

			irc_command_list_model.addElement(inputValue);
		}
	}

/**
 * Adds the default commands to the end of the existing list without clearing it, so pressing it
 * twice adds each command twice.
 */
void irc_default_commands_button_actionPerformed( ActionEvent e ) {
	//populate the default list of commands

	Properties irc_item = new Properties();
    irc_item.put("command", "!a");
	// Each response is a %name% placeholder, not literal text.
	irc_item.put("response", "%auth%");
	irc_item.put("comment", "expects the user to issue it with '!a \"user\" \"pass\"'. Once a user has authenticated to your server they can issue any other command you have.");
	irc_command_list_vec.addElement(irc_item);
    irc_command_list_model.addElement("!a");

	irc_item = new Properties();
	irc_item.put("command", "!i");
	irc_item.put("response", "%invite%");
	irc_item.put("comment", "invites you into the channel the bot is on");
	irc_command_list_vec.addElement(irc_item);
	irc_command_list_model.addElement("!i");

	irc_item = new Properties();
	irc_item.put("command", "!op");
	irc_item.put("response", "%operator%");
	irc_item.put("comment", "makes you a channel operator if the bot has ops and your user settings on the server allow it");
	irc_command_list_vec.addElement(irc_item);
	irc_command_list_model.addElement("!op");

	irc_item = new Properties();
	irc_item.put("command", "!quit");
	irc_item.put("comment", "signs you off the irc bot");
	irc_item.put("response", "%logout%");
	irc_command_list_vec.addElement(irc_item);
	irc_command_list_model.addElement("!quit");

	irc_item = new Properties();
	irc_item.put("command", "!kick");
	irc_item.put("response", "%kick%");
	irc_item.put("comment", "expects a username in quotes");
	irc_command_list_vec.addElement(irc_item);
	irc_command_list_model.addElement("!kick");

	irc_item = new Properties();
	irc_item.put("command", "!ban");
	irc_item.put("response", "%ban%");
	irc_item.put("comment", "expects a username in quotes");
	irc_command_list_vec.addElement(irc_item);
	irc_command_list_model.addElement("!ban");

	irc_item = new Properties();
	irc_item.put("command", "!list");
	irc_item.put("response", "%list%");
	irc_item.put("comment", "expects a dir not in quotes...like \"!L /Games/\" (assumign you made a command of !L with the %list% variable in it." );
	irc_command_list_vec.addElement(irc_item);
	irc_command_list_model.addElement("!list");

	irc_item = new Properties();
	irc_item.put("command", "!search");
	irc_item.put("response", "%search%");
	irc_item.put("comment", "expects a file/dir to search for in quotes. It has optional parameters of \"depth=\" for how deep to search in folders...RARELY go above 3, \"dir=\" for a starting dir. 'remote=true/false' for whether to search in remote dirs, and \"type=DIR/FILE/ALL\"." );
	irc_command_list_vec.addElement(irc_item);
	irc_command_list_model.addElement("!search");
}
}
