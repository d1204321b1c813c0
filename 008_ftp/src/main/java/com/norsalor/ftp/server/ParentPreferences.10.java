package com.norsalor.ftp.server;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Properties;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

abstract public class ParentPreferences extends JDialog {
	boolean servers_stopped;
    Vector pref_server_items, irc_command_list_vec;
	String search_val, searchType;
	
    MainFrame server_status_frame;
    Properties item;
    
    public common common_code;
    
	JList server_list, irc_command_list, vars_list;
    
    DefaultListModel vars_list_model, server_list_model, irc_command_list_model;
	
	JTextField server_item_ip_field, server_item_port_field;
	JCheckBox http_checkbox, explicit_ssl_checkbox, implicit_ssl_checkbox, require_encryption_checkbox, explicit_tls_checkbox;
    
    JPanel File;

    JTextArea var_text, irc_response_field, irc_comments_field;
    
    JTextField cert_path_field, default_owner_command_text, default_group_command_text, default_privs_command_text;
	
	JButton irc_save_command_button;


	/**
	 * irc_command_list_vec and irc_command_list_model are kept index-aligned. Each list row's
	 * Properties lives at the same index in the vector.
	 */
	public void irc_remove_command_buttonActionPerformed(ActionEvent e){
		if(irc_command_list.getSelectedValue() != null){
			irc_command_list_vec.removeElementAt(irc_command_list.getSelectedIndex());
			irc_command_list_model.removeElementAt(irc_command_list.getSelectedIndex());
		}
	}

	public void irc_save_command_buttonActionPerformed(ActionEvent e){
		if(irc_command_list.getSelectedValue() != null){
			Properties irc_item = (Properties)irc_command_list_vec.elementAt(irc_command_list.getSelectedIndex());
			irc_item.put("response", irc_response_field.getText());
			irc_item.put("comment", irc_comments_field.getText());
			irc_command_list_vec.setElementAt(irc_item, irc_command_list.getSelectedIndex());
		}
	}
	
	/**
	 * The response and comment editors and the save button are enabled only while a command is
	 * selected, so saving always has a target item.
	 */
	public void irc_command_listMouseReleased(MouseEvent e){
		if(irc_command_list.getSelectedValue() != null){
			Properties irc_item = (Properties)irc_command_list_vec.elementAt(irc_command_list.getSelectedIndex());
			irc_response_field.setText(irc_item.getProperty("response", ""));
			irc_comments_field.setText(irc_item.getProperty("comment", ""));
			irc_response_field.setEnabled(true);
			irc_comments_field.setEnabled(true);
			irc_save_command_button.setEnabled(true);
		}else{
			irc_response_field.setEnabled(false);
			irc_comments_field.setEnabled(false);
			irc_save_command_button.setEnabled(false);
		}
	}
	
	
	public void quick_find_buttonActionPerformed(ActionEvent e){
		search_val = (String)JOptionPane.showInputDialog(null, "Enter a word/phrase to search for :", "Enter Keyword(s)", JOptionPane.ERROR_MESSAGE, null, null, null);
		if(search_val != null){
			Object[] possibleValues = { "Values", "Key Names" };
			Object selectedValue = JOptionPane.showInputDialog(null, "Choose one", "Find Options", JOptionPane.INFORMATION_MESSAGE, null, possibleValues, possibleValues[0]);
			if(selectedValue != null){
				searchType = (String)selectedValue;
				if(searchType.equals("Values")){
					// The match is case-insensitive and stops at the first hit. A key with no
					// property value is compared as "", so it only matches an empty search string.
					for(int x = 0; x < vars_list_model.size(); x++){
						String the_val = item.getProperty((String)vars_list_model.elementAt(x).toString(),"");
						if(the_val.toUpperCase().indexOf(search_val.toUpperCase()) >= 0){
							vars_list.setSelectedIndex(x);
							vars_list.ensureIndexIsVisible(x);
							break;
						}
					}
				}else if(searchType.equals("Key Names")){
					// An empty search string matches the first key, since indexOf("") is 0.
					for(int x = 0; x < vars_list_model.size(); x++){
						if(vars_list_model.elementAt(x).toString().toUpperCase().indexOf(search_val.toUpperCase()) >= 0){
							vars_list.setSelectedIndex(x);
							vars_list.ensureIndexIsVisible(x);
							break;
						}
					}
				}
			}
		}				
	}
	
	public void quick_find_again_buttonActionPerformed(ActionEvent e){
		// This does nothing until a search term and type have been chosen through quick find.
		if(search_val != null && searchType != null){
			if(searchType.equals("Values")){
				// The search resumes just after the current selection. With nothing selected the
				// index is -1, so it starts at 0. It does not wrap around, and when nothing
				// matches the selection is left unchanged.
				for(int x = vars_list.getSelectedIndex() + 1; x < vars_list_model.size(); x++){
					String the_val = item.getProperty((String)vars_list_model.elementAt(x).toString(),"");
					if(the_val.toUpperCase().indexOf(search_val.toUpperCase()) >= 0){
						vars_list.setSelectedIndex(x);
						vars_list.ensureIndexIsVisible(x);
						break;
					}
				}
			}else if(searchType.equals("Key Names")){
				for(int x = vars_list.getSelectedIndex() + 1; x < vars_list_model.size(); x++){
					if(vars_list_model.elementAt(x).toString().toUpperCase().indexOf(search_val.toUpperCase()) >= 0){
						vars_list.setSelectedIndex(x);
						vars_list.ensureIndexIsVisible(x);
						break;
					}
				}
			}
		}				
	}
	
	public void pick_sound_buttonActionPerformed(ActionEvent e){
        JFileChooser d = new JFileChooser();
        d.setCurrentDirectory(new File("/"));
        d.setApproveButtonText("Pick");
        d.setFileFilter(null);
        int res = d.showOpenDialog(this);
        String the_dir = "";
        if(res == JFileChooser.APPROVE_OPTION){
            File f = d.getSelectedFile();
            the_dir = f.toString();
            if(the_dir.indexOf("\\") >= 0){
                the_dir = the_dir.replace('\\', '/');
                if(the_dir.charAt(1)==':')
                    the_dir = ("/" + the_dir.substring(0, 2) + "\\/" + the_dir.substring(3));
                if(the_dir.endsWith("//"))
                    the_dir = the_dir.substring(0, the_dir.length() - 1);
            }
            if(!the_dir.equals("")){
                // The chosen path is appended to the variable text as a SOUND tag and applied
                // right away.
                var_text.setText(var_text.getText() + "<SOUND>" + the_dir + "</SOUND>");
                apply_var_buttonActionPerformed(e);
            }
        }
    }
	
	public void pick_cert_buttonActionPerformed(ActionEvent e){
        JFileChooser d = new JFileChooser();
        d.setCurrentDirectory(new File("/"));
        d.setApproveButtonText("Pick");
        d.setFileFilter(null);
        int res = d.showOpenDialog(this);
        String the_dir = "";
        if(res == JFileChooser.APPROVE_OPTION){
            File f = d.getSelectedFile();
            the_dir = f.toString();
            if(the_dir.indexOf("\\") >= 0){
                the_dir = the_dir.replace('\\', '/');
                if(the_dir.charAt(1)==':')
                    the_dir = ("/" + the_dir.substring(0, 2) + "\\/" + the_dir.substring(3));
                if(the_dir.endsWith("//"))
                    the_dir = the_dir.substring(0, the_dir.length() - 1);
            }
            if(!the_dir.equals("")){
            	// The field is filled only when a file was approved and the resulting path is not
            	// empty.
            	cert_path_field.setText(the_dir);
            }
        }
    }
	
	public void get_temp_key_buttonActionPerformed(ActionEvent e){
		String exec_cmd = "keytool -genkey -alias ";
		String aliasname = (String)JOptionPane.showInputDialog(null, "Alias :", "Alias for this key.", JOptionPane.ERROR_MESSAGE, null, null, "mykey");
		String dir_loc = new File("./").getAbsolutePath();
		// For "./" the absolute path ends in "." (for example /opt/app/.), so dropping the last
		// character leaves /opt/app/ with its trailing separator, ready for the file name to be
		// appended.
		dir_loc = dir_loc.substring(0, dir_loc.length() - 1);
		// These two steps escape spaces for a shell command line. For example, /my dir/ becomes
		// /my\ dir/.
		dir_loc = common_code.replace_str(dir_loc, " ", "~");
		dir_loc = common_code.replace_str(dir_loc, "~", "\\ ");
		// Cancelling any prompt stops the whole sequence, and no command is shown.
		if(aliasname != null){
			exec_cmd += aliasname + " -keyalg RSA";
			String days = (String)JOptionPane.showInputDialog(null, "Days :", "Key is valid for how many days?", JOptionPane.ERROR_MESSAGE, null, null, "365");
			if(days != null){
				exec_cmd += " -validity " + days + " -storetype JKS -keystore";
				String filename = (String)JOptionPane.showInputDialog(null, "Name :", "Enter a file name.", JOptionPane.ERROR_MESSAGE, null, null, "temp_certificate");
				if(filename != null){
					exec_cmd += " " + dir_loc + filename + " -dname";
					String company_name = (String)JOptionPane.showInputDialog(null, "Company Name :", "Enter a company name.", JOptionPane.ERROR_MESSAGE, null, null, "no_company");
					if(company_name != null){
						exec_cmd += " \" CN=" + company_name + ", OU=Client, O=Customer,";
						String city_name = (String)JOptionPane.showInputDialog(null, "City Name :", "Enter city name.", JOptionPane.ERROR_MESSAGE, null, null, "no_city");
						if(city_name != null){
							exec_cmd += " L=" + city_name + ",";
							String state_code = (String)JOptionPane.showInputDialog(null, "State Code :", "Enter 2 character state code.", JOptionPane.ERROR_MESSAGE, null, null, "no_state");
							if(state_code != null){
								// The country is always US. Only the state code is taken from the
								// user.
								exec_cmd += " ST=" + state_code + ", C=US \"";
								String keypass = (String)JOptionPane.showInputDialog(null, "Keypass :", "Enter keypass (VISIBLE ON SCREEN!!!).", JOptionPane.ERROR_MESSAGE, null, null, "password");
								if(keypass != null){
									exec_cmd += " -keypass " + keypass;
									String keystorepass = (String)JOptionPane.showInputDialog(null, "Keystorepass :", "Enter keystorepass (VISIBLE ON SCREEN!!!).", JOptionPane.ERROR_MESSAGE, null, null, "password");
									if(keystorepass != null){
										exec_cmd += " -storepass " + keystorepass;
                                        // An input dialog is used so the command sits in a text
                                        // field that can be selected and copied. The returned
                                        // value is ignored.
                                        JOptionPane.showInputDialog(null, "Copy and paste this command into a terminal / command prompt window:", "Command to execute:", JOptionPane.ERROR_MESSAGE, null, null, exec_cmd);
										JOptionPane.showMessageDialog(null, "After generating the key...select it with the 'Pick Certificate' button.", "Alert", JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						}
					}
				}
			}
		}
	}
        
    /**
     * Each prompt runs only if the previous one was confirmed. Fields filled before a cancel keep
     * their new values.
     */
    void setup_default_osx_user_stuff_button_actionPerformed(ActionEvent e){
        String data = (String)JOptionPane.showInputDialog(null, "Enter OS X user name :", "Default 'user' to set owner to:", JOptionPane.ERROR_MESSAGE, null, null, "www");
        if(data != null){
            default_owner_command_text.setText(data);
            data = null;
            data = (String)JOptionPane.showInputDialog(null, "Enter OS X group name :", "Default 'group' to set group to:", JOptionPane.ERROR_MESSAGE, null, null, "staff");
            if(data != null){
                default_group_command_text.setText(data);
                data = null;
                data = (String)JOptionPane.showInputDialog(null, "Enter OS X permissions :", "Default permissions to set file to:", JOptionPane.ERROR_MESSAGE, null, null, "777");
                if(data != null){
                    default_privs_command_text.setText(data);
                    data = null;
                }
            }
        }
    }

  
    void pick_mirror_button_actionPerformed(ActionEvent e){
        plugin plugin_obj = new plugin();
        Vector listing = plugin_obj.get_mirror_list(server_status_frame.server_path);
        Object [] possibleValues = new Object[listing.size()];
        for(int x = 0; x < listing.size(); x++){
            // Entries are converted with String.valueOf, so non-string items are shown by their
            // text form.
            String name = (String.valueOf(listing.elementAt(x)));
            possibleValues[x] = name;
        }
        Object selectedValue = JOptionPane.showInputDialog(null, "Select a mirror", "Which mirror...", JOptionPane.INFORMATION_MESSAGE, null, possibleValues, possibleValues[0]);
        if(selectedValue != null){
            // The selected mirror name is appended as a DO_MIRROR tag and applied right away.
            var_text.setText(var_text.getText() + "<DO_MIRROR>" + selectedValue + "</DO_MIRROR>");
            apply_var_buttonActionPerformed(e);
        }
    }
    
	void server_item_set_button_actionPerformed(ActionEvent e){ 
        if(server_list.isSelectionEmpty()){
            JOptionPane.showMessageDialog(null, "You must first select an item on the left pane!", "Servers", JOptionPane.ERROR_MESSAGE);    
		    return;
        }
        // The old ip and port are kept here so the users directory named after them can be renamed
        // to match the new values.
        Properties orig_item = (Properties)pref_server_items.elementAt(server_list.getSelectedIndex()); 
        Properties server_item = new Properties();
        // Implicit SSL is exclusive of the explicit modes and of required encryption, so those
        // boxes are cleared before the flags are read into the new item.
        if(implicit_ssl_checkbox.isSelected()){
            require_encryption_checkbox.setSelected(false);
            explicit_ssl_checkbox.setSelected(false);
            explicit_tls_checkbox.setSelected(false);
            explicit_ssl_checkbox.setSelected(false);
        }
		
        server_item.setProperty("ip", server_item_ip_field.getText());
        server_item.setProperty("port", server_item_port_field.getText());
		server_item.setProperty("http", String.valueOf(http_checkbox.isSelected()));
		server_item.setProperty("require_encryption", String.valueOf(require_encryption_checkbox.isSelected()));
		server_item.setProperty("explicit_ssl", String.valueOf(explicit_ssl_checkbox.isSelected()));
        server_item.setProperty("explicit_tls", String.valueOf(explicit_tls_checkbox.isSelected()));
		server_item.setProperty("implicit_ssl", String.valueOf(implicit_ssl_checkbox.isSelected()));
		
		pref_server_items.setElementAt(server_item, server_list.getSelectedIndex());
		String status ="";
		// The list label mirrors the saved flags. For example, implicit SSL with HTTP gives
		// "(Implicit SSL_HTTP)", and explicit SSL and TLS without required encryption give "( FTP
		// SSL TLS )".
		if(server_item.getProperty("implicit_ssl").toUpperCase().equals("TRUE")){
			status = "(Implicit SSL" + ((server_item.getProperty("http", "false").toUpperCase().equals("TRUE"))?"_HTTP":"") + ")";
		}else{
			status = "(" + ((server_item.getProperty("require_encryption", "false").toUpperCase().equals("TRUE"))?"":" FTP") + ((server_item.getProperty("explicit_ssl", "false").toUpperCase().equals("TRUE"))?" SSL":"") + ((server_item.getProperty("explicit_tls", "false").toUpperCase().equals("TRUE"))?" TLS":"") + ((server_item.getProperty("http", "false").toUpperCase().equals("TRUE"))?"_HTTP":"") + " )";
        }
		// The label has the form ip:port status, for example "lookup:21 ( FTP SSL TLS )".
		server_list_model.setElementAt(server_item.getProperty("ip") + ":" + server_item.getProperty("port") + " " + status, server_list.getSelectedIndex());
		
        try{
            // With fake_server set, the rename is queued for the real server's client queue
            // instead of being done on the local disk. Directory names follow users_<ip>_<port>/,
            // with lookup and 21 when a value is missing.
            if(server_status_frame.fake_server){
                Properties send_prop = new Properties();
                send_prop.put("type", "rename_users_dir");
                send_prop.put("original_name", "users_" + orig_item.getProperty("ip", "lookup") + "_" + orig_item.getProperty("port", "21") + "/");
                send_prop.put("new_name", "users_" + server_item.getProperty("ip", "lookup") + "_" + server_item.getProperty("port", "21") + "/");
                server_status_frame.real_server_status_obj.client_queue.addElement(send_prop);
            }else{
                File renamer = new File(server_status_frame.server_path + "users_" + orig_item.getProperty("ip", "lookup") + "_" + orig_item.getProperty("port", "21") + "/");
                renamer.renameTo(new File(server_status_frame.server_path + "users_" + server_item.getProperty("ip", "lookup") + "_" + server_item.getProperty("port", "21") + "/"));
            }
        }catch(Exception e1){}
	}

    void server_list_valueChanged(ListSelectionEvent e){
        if(!server_list.isSelectionEmpty()){
            int input_value = 0;
            // The stop confirmation is asked only once. After the first Yes, servers_stopped stays
            // true and later selections load without a prompt.
            if(!servers_stopped)
                input_value = JOptionPane.showConfirmDialog(null, "Before you can edit these, all servers must be stopped.  Is this OK?\r\n(They will be started again when you exit the preferences.)", "Servers?", JOptionPane.YES_NO_OPTION);
            // 0 is the Yes answer. On No, the edit fields keep showing the previously loaded item.
            if(input_value == 0){
                servers_stopped = true;
                server_status_frame.stop_server(true);
                Properties server_item = (Properties)pref_server_items.elementAt(server_list.getSelectedIndex());
                http_checkbox.setSelected(server_item.getProperty("http", "FALSE").toUpperCase().equals("TRUE"));
                require_encryption_checkbox.setSelected(server_item.getProperty("require_encryption", "FALSE").toUpperCase().equals("TRUE"));
                explicit_ssl_checkbox.setSelected(server_item.getProperty("explicit_ssl", "FALSE").toUpperCase().equals("TRUE"));
                explicit_tls_checkbox.setSelected(server_item.getProperty("explicit_tls", "FALSE").toUpperCase().equals("TRUE"));
                implicit_ssl_checkbox.setSelected(server_item.getProperty("implicit_ssl", "FALSE").toUpperCase().equals("TRUE"));
                server_item_ip_field.setText(server_item.getProperty("ip", "lookup"));
                server_item_port_field.setText(server_item.getProperty("port", "21"));
            } 
        }
    }
    
    void implicit_ssl_checkbox_actionPerformed(ActionEvent e){
        if(implicit_ssl_checkbox.isSelected()){
            int input_value = JOptionPane.showConfirmDialog(null, "It is recommended that you not use Implicit SSL.\r\nImplicit SSL only listens for SSL connections.\r\nIt is not the preferred method, and few clients support it.\r\nAre you sure you want to use it?", "Servers?", JOptionPane.YES_NO_OPTION);
            // On Yes, the settings that conflict with implicit SSL are cleared and the port is set
            // to 990. On No, the box is unchecked again.
            if(input_value == 0){
                http_checkbox.setSelected(false);
                require_encryption_checkbox.setSelected(false);
                explicit_ssl_checkbox.setSelected(false);
                explicit_tls_checkbox.setSelected(false);
                explicit_ssl_checkbox.setSelected(false);
                server_item_port_field.setText("990");
            }else
                implicit_ssl_checkbox.setSelected(false);
        }
    }
    
}//end of main class
