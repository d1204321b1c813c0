package com.norsalor.ftp.server;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

// This file shows one part of the UserManager class. The part handles the
// permission checkboxes, the remote directory and item dialog, and the
// URL preview. It uses these members declared in other parts:
//   public String get_virtual_path()
//   public String translate_dir(String path, Vector listing)
//   public void refresh_virtual_items()
//   public void tabs_on()
//   public void remote_item_listActionPerformed(ActionEvent e)
public class UserManager extends JFrame {
	
	
	JTextField username_field = new JTextField();
	JTree virtual_tree = new JTree();
	
	JCheckBox read_c = new JCheckBox();
	JCheckBox write_c = new JCheckBox();
	JCheckBox delete_c = new JCheckBox();
	JCheckBox view_c = new JCheckBox();
	JCheckBox resume_c = new JCheckBox();
	JCheckBox rename_c = new JCheckBox();
	JCheckBox mkd_c = new JCheckBox();
	JCheckBox rmd_c = new JCheckBox();
	JCheckBox ratio_c = new JCheckBox();
	JCheckBox sfv_c = new JCheckBox();
	JCheckBox invisible_c = new JCheckBox();
	JCheckBox del_sfv_c = new JCheckBox();
	JCheckBox steal_c = new JCheckBox();
	JCheckBox purge_partial_c = new JCheckBox();
	JCheckBox purge_c = new JCheckBox();
	JCheckBox pasv_c = new JCheckBox();
	JCheckBox stream_c = new JCheckBox();
	JCheckBox stop_dup_c = new JCheckBox();
	JCheckBox bypass_q_c = new JCheckBox();
	JCheckBox req_sfv_c = new JCheckBox();
	JCheckBox encode_c = new JCheckBox();
	JTextField quota_field = new JTextField();
	
	
	JTextField name_field = new JTextField();
	JTextField remote_port_field = new JTextField();
	JTextField remote_ip_field = new JTextField();
	JTextField remote_user_field = new JTextField();
	JPasswordField remote_pass_field = new JPasswordField();
	JTextField remote_dir_field = new JTextField();
	
	JDialog jRemotePanel = null;
	Properties remote_dir_editing = null;
	TreePath selected_paths[] = null;
	Vector dir_list = new Vector();
	Properties dirs = null;
	UserTools ut = null;
	
	
	public boolean changes_made = false;
	public boolean editing_item = false;
	
	
	/**
	 * Each checkbox rewrites the whole privilege string from all the boxes, not only its own flag.
	 */
	public void rename_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void mkd_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void rmd_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void ratio_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void sfv_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void invisible_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void del_sfv_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void req_sfv_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	
	public void steal_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void purge_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void purge_partial_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void pasv_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void stream_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void bypass_q_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	public void encode_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	
	public void stop_dup_cActionPerformed(ActionEvent e) {
		try {
			make_changes_to_selection(false);
		} catch (Exception ex) {}
	}
	
	public void reset_privsActionPerformed(ActionEvent e) {
		try {
			// The cache is replaced before clearing, so the refresh at the end looks the value up
			// again instead of reading the old privileges.
			ut.remote_lister.cache = new dir_cache(ut.remote_lister.caching_ok);
			make_changes_to_selection(true);
		} catch (Exception ex) {}
	}
	
	/**
	 * Builds the privilege string that set_checkboxes reads back. It always starts with "-", so a
	 * node with every box cleared stores "-", while "" is used only by a reset. Example: read,
	 * write and view checked with quota "5" gives "-rwvq5120".
	 */
	public String get_privs_from_checkboxes() {
		String privs = "-";
		if (read_c.isSelected()) privs += "r";
		if (write_c.isSelected()) privs += "w";
		if (view_c.isSelected()) privs += "v";
		if (invisible_c.isSelected()) privs += "h";
		if (delete_c.isSelected()) privs += "d";
		if (resume_c.isSelected()) privs += "x";
		if (rename_c.isSelected()) privs += "n";
		if (mkd_c.isSelected()) privs += "k";
		if (rmd_c.isSelected()) privs += "m";
		if (ratio_c.isSelected()) privs += "f";
		if (steal_c.isSelected()) privs += "e";
		if (pasv_c.isSelected()) privs += "p";
		if (bypass_q_c.isSelected()) privs += "b";
		if (stop_dup_c.isSelected()) privs += "u";
		if (stream_c.isSelected()) privs += "t";
		if (encode_c.isSelected()) privs += "c";
		if (sfv_c.isSelected()) privs += "s";
		if (del_sfv_c.isSelected()) privs += "y";
		if (req_sfv_c.isSelected()) privs += "l";
		if (purge_partial_c.isSelected()) privs += "{";
		if (purge_c.isSelected()) privs += "[";
		// The quota must stay last, because set_checkboxes parses everything after "q" to the end
		// of the string as the number. The field is in KB and is stored times 1024. A non-numeric
		// field throws here, and the callers swallow that, so nothing is stored.
		if (!(quota_field.getText().equals(""))) privs += "q"+(Integer.parseInt(quota_field.getText())*1024);
		return privs;
	}
	
	public void make_changes_to_selection(boolean clear_it) {
		changes_made = true;
		String privs = get_privs_from_checkboxes();
		// Clearing stores "" rather than "-", leaving the item with no privilege string of its
		// own.
		if (clear_it == true) privs = "";
		selected_paths = virtual_tree.getSelectionPaths();
		if (selected_paths != null) {
			for(int loop=0;loop<selected_paths.length;loop++) {
				DefaultMutableTreeNode check = ((DefaultMutableTreeNode)(selected_paths[loop]).getLastPathComponent());
				String path = get_virtual_path();
				path += check;
				// Folders get a trailing slash so they match dir_list entries, which store folders
				// with one.
				if (check.isLeaf() == false) path += "/";
				boolean item_found = false;
				for(int x=0;x<dir_list.size();x++) {
					Properties item = (Properties)dir_list.elementAt(x);
					String search = "";
					if (item.getProperty("type").equals("R")) {
						search = item.getProperty("dir")+item.getProperty("name");
						if (check.isLeaf() == false) search += "/";
						// Both sides go through translate_dir, so two spellings of the same path
						// still match. Every matching "R" entry is updated, not just the first.
						if (translate_dir(search,dir_list).equals(translate_dir(path,dir_list))) {
							item.put("privs",privs);
							item_found = true;
							// The cache is kept in step with dir_list, so refresh_checkboxes shows
							// the new value without a rebuild.
							ut.remote_lister.cache.setItem(translate_dir(get_virtual_path(),dir_list), check.toString(), "privs", privs);
						}
					}
				}
				// If no "R" entry exists yet, one is created under the translated current folder,
				// with the node name as its display data.
				if (item_found == false) {
					dirs = new Properties();
					dirs.put("dir",translate_dir(get_virtual_path(),dir_list));
					dirs.put("name",check.toString());
					dirs.put("privs",privs);
					dirs.put("type","R");
					dirs.put("data",check.toString());
					dir_list.addElement(dirs);
					
					ut.remote_lister.cache.setItem(translate_dir(get_virtual_path(),dir_list), check.toString(), "privs", privs);
				}
			}
		} else {
			JOptionPane.showMessageDialog(null, "You must select an item in the users stuff first.\r\nThen click on the checkboxes to setup permissions.", "Nothing Selected", JOptionPane.YES_NO_OPTION);
		}
		// This re-reads the stored value, so the boxes show what was actually saved.
		refresh_checkboxes();
	}
	
	public void refresh_checkboxes() {
		selected_paths = virtual_tree.getSelectionPaths();
		if (selected_paths != null) {
			try {
				for(int loop=0;loop<selected_paths.length;loop++) {
					Properties item = null;
					DefaultMutableTreeNode check = ((DefaultMutableTreeNode)(selected_paths[loop]).getLastPathComponent());
					String path = get_virtual_path();
					path += check;
					if (check.isLeaf() == false) path += "/";
					// With several nodes selected, each one overwrites the boxes, so the last node
					// wins. A failed lookup is swallowed and leaves the boxes unchanged.
					item = ut.remote_lister.get_item(dir_list,path,ut.redundant_load_list,false,false,0,username_field.getText());
					set_checkboxes(item.getProperty("privs"));
				}
			} catch (Exception ex) {}
		}
	}
	
	/**
	 * Expects a trailing slash. It searches from length-2 to skip that slash, so "/a/b/" gives
	 * "/a/" and "/" gives "".
	 */
	public String chop(String dir) {
		if (dir.equals("/")) return "";
		return dir.substring(0,dir.lastIndexOf("/",dir.length()-2))+"/";
	}
	
	public void set_checkboxes(String privs) {
		read_c.setForeground(Color.black);
		encode_c.setForeground(Color.black);
		write_c.setForeground(Color.black);
		delete_c.setForeground(Color.black);
		view_c.setForeground(Color.black);
		invisible_c.setForeground(Color.black);
		resume_c.setForeground(Color.black);
		rename_c.setForeground(Color.black);
		mkd_c.setForeground(Color.black);
		rmd_c.setForeground(Color.black);
		ratio_c.setForeground(Color.black);
		steal_c.setForeground(Color.black);
		pasv_c.setForeground(Color.black);
		stream_c.setForeground(Color.black);
		bypass_q_c.setForeground(Color.black);
		stop_dup_c.setForeground(Color.black);
		sfv_c.setForeground(Color.black);
		del_sfv_c.setForeground(Color.black);
		req_sfv_c.setForeground(Color.black);
		purge_partial_c.setForeground(Color.black);
		purge_c.setForeground(Color.black);
		quota_field.setForeground(Color.black);
		
		// A leading "*" grays every control but still sets the boxes from the flags that follow.
		if (privs.startsWith("*")) {
			read_c.setForeground(Color.gray);
			encode_c.setForeground(Color.gray);
			write_c.setForeground(Color.gray);
			delete_c.setForeground(Color.gray);
			view_c.setForeground(Color.gray);
			invisible_c.setForeground(Color.gray);
			resume_c.setForeground(Color.gray);
			rename_c.setForeground(Color.gray);
			mkd_c.setForeground(Color.gray);
			rmd_c.setForeground(Color.gray);
			ratio_c.setForeground(Color.gray);
			steal_c.setForeground(Color.gray);
			pasv_c.setForeground(Color.gray);
			stream_c.setForeground(Color.gray);
			bypass_q_c.setForeground(Color.gray);
			stop_dup_c.setForeground(Color.gray);
			sfv_c.setForeground(Color.gray);
			del_sfv_c.setForeground(Color.gray);
			req_sfv_c.setForeground(Color.gray);
			purge_partial_c.setForeground(Color.gray);
			purge_c.setForeground(Color.gray);
			quota_field.setForeground(Color.gray);
		}
		// Flags are found with indexOf anywhere in the string, so every flag needs its own
		// character, and none may be "q" or a digit, which the quota uses.
		if (privs.indexOf("r") >= 0) read_c.setSelected(true); else read_c.setSelected(false);
		if (privs.indexOf("c") >= 0) encode_c.setSelected(true); else encode_c.setSelected(false);
		if (privs.indexOf("w") >= 0) write_c.setSelected(true); else write_c.setSelected(false);
		if (privs.indexOf("d") >= 0) delete_c.setSelected(true); else delete_c.setSelected(false);
		if (privs.indexOf("v") >= 0) view_c.setSelected(true); else view_c.setSelected(false);
		if (privs.indexOf("h") >= 0) invisible_c.setSelected(true); else invisible_c.setSelected(false);
		if (privs.indexOf("x") >= 0) resume_c.setSelected(true); else resume_c.setSelected(false);
		if (privs.indexOf("n") >= 0) rename_c.setSelected(true); else rename_c.setSelected(false);
		if (privs.indexOf("k") >= 0) mkd_c.setSelected(true); else mkd_c.setSelected(false);
		if (privs.indexOf("m") >= 0) rmd_c.setSelected(true); else rmd_c.setSelected(false);
		if (privs.indexOf("f") >= 0) ratio_c.setSelected(true); else ratio_c.setSelected(false);
		if (privs.indexOf("e") >= 0) steal_c.setSelected(true); else steal_c.setSelected(false);
		if (privs.indexOf("p") >= 0) pasv_c.setSelected(true); else pasv_c.setSelected(false);
		if (privs.indexOf("t") >= 0) stream_c.setSelected(true); else stream_c.setSelected(false);
		if (privs.indexOf("b") >= 0) bypass_q_c.setSelected(true); else bypass_q_c.setSelected(false);
		if (privs.indexOf("u") >= 0) stop_dup_c.setSelected(true); else stop_dup_c.setSelected(false);
		if (privs.indexOf("s") >= 0) sfv_c.setSelected(true); else sfv_c.setSelected(false);
		if (privs.indexOf("y") >= 0) del_sfv_c.setSelected(true); else del_sfv_c.setSelected(false);
		if (privs.indexOf("l") >= 0) req_sfv_c.setSelected(true); else req_sfv_c.setSelected(false);
		if (privs.indexOf("{") >= 0) purge_partial_c.setSelected(true); else purge_partial_c.setSelected(false);
		if (privs.indexOf("[") >= 0) purge_c.setSelected(true); else purge_c.setSelected(false);
		// Integer division truncates, so "q5120" shows 5 and "q1500" shows 1. Text after the
		// digits would make parseInt throw.
		if (privs.indexOf("q") >= 0) quota_field.setText(String.valueOf(Integer.parseInt(privs.substring(privs.indexOf("q")+1))/1024)); else quota_field.setText("");
	}
	
	public void remote_save_buttonActionPerformed(ActionEvent e) {
		try {
			// A name of only spaces counts as empty.
			if ((name_field.getText()).trim().equals("")) {
				JOptionPane.showMessageDialog(this, "You must specify an Item Name.", "Alert", JOptionPane.YES_NO_OPTION);
			} else {
				remote_item_listActionPerformed(null);
				if (editing_item == true) {
					editing_item = false;
					DefaultMutableTreeNode check = ((DefaultMutableTreeNode)virtual_tree.getSelectionPath().getLastPathComponent());
					String path = get_virtual_path();
					path += check;
					if (check.isLeaf() == false) path += "/";
					boolean item_found = false;
					
					for(int x=0;x<dir_list.size();x++) {
						Properties item = (Properties)dir_list.elementAt(x);
						String search = item.getProperty("dir")+item.getProperty("name");
						// Editing first swaps the matching "RD" entry for the edited copy in
						// remote_dir_editing.
						if ( (translate_dir(path,dir_list).equals(item.getProperty("dir")+item.getProperty("name"))) && (item.getProperty("type").equals("RD")) ) {
							item = remote_dir_editing;
							dir_list.setElementAt(item,x);
						}
					}
					
					for(int x=0;x<dir_list.size();x++) {
						Properties item = (Properties)dir_list.elementAt(x);
						// Then only the display name ("data") of the first matching "R" entry
						// changes, so its privileges are kept.
						String search = item.getProperty("dir")+item.getProperty("name","")+(check.isLeaf() ? "" : "/");
						if ( (translate_dir(path,dir_list).equals(search)) && (item.getProperty("type").equals("R")) ) {
							item.put("data",name_field.getText());
							dir_list.setElementAt(item,x);
							item_found = true;
							break;
						}
					}
					
					// A fresh cache is needed, or the tree would still show the old names.
					ut.remote_lister.cache = new dir_cache(ut.remote_lister.caching_ok);
					refresh_virtual_items();
				} else { // add_new_item
					// A remote path ending in "/" is added as a folder. This writes three entries:
					// a "DD" placeholder, the "RD" link and an "R" entry.
					if (remote_dir_field.getText().endsWith("/")) {
						dirs = new Properties();
						dirs.put("dir",get_virtual_path());
						dirs.put("name",name_field.getText());
						dirs.put("privs","");
						dirs.put("type","DD");
						dirs.put("data","");
						dir_list.addElement(dirs);
						
						dirs = remote_dir_editing;
						// The link's dir must be set before update_all_more_item_dirs, which is
						// passed this dir. For example, virtual "/" and name "pub" give "/pub/".
						dirs.put("dir",translate_dir(get_virtual_path(),dir_list)+name_field.getText()+"/");
						dirs = remote_dir_editing;
						
						// update the dirs of the related items
						ut.update_all_more_item_dirs(dirs,dirs.getProperty("dir"));
						
						dirs.put("name","");
						dirs.put("privs","");
						dirs.put("type","RD");
						dirs.put("data","");
						dir_list.addElement(dirs);
						
						dirs = new Properties();
						dirs.put("dir",get_virtual_path());
						dirs.put("name",name_field.getText());
						// New items start with "rvx".
						dirs.put("privs","rvx");
						dirs.put("type","R");
						dirs.put("data",name_field.getText());
						dir_list.addElement(dirs);
					} else {
						// A remote file is linked straight into the current folder, and its name
						// comes from the last segment of the remote path.
						dirs = remote_dir_editing;
						dirs.put("dir",get_virtual_path());
						
						// update the dirs of the related items
						ut.update_all_more_item_dirs(dirs,dirs.getProperty("dir"));
						
						dirs.put("name",last(remote_dir_field.getText()));
						dirs.put("privs","");
						dirs.put("type","RD");
						dirs.put("data","");
						dir_list.addElement(dirs);
						
						dirs = new Properties();
						dirs.put("dir",get_virtual_path());
						dirs.put("name",name_field.getText());
						dirs.put("privs","rvx");
						dirs.put("type","R");
						dirs.put("data",name_field.getText());
						dir_list.addElement(dirs);
					}
					ut.remote_lister.cache = new dir_cache(ut.remote_lister.caching_ok);
					refresh_virtual_items();
				}
				tabs_on();
				jRemotePanel.dispose();
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Skips a trailing slash when searching, so "/a/b/" gives "b/" and "/a/f" gives "f".
	 */
	public String last(String item) {
		// returns the last item in a dir string
		item = item.substring(item.lastIndexOf("/",item.length()-2)+1);
		return item;
	}
	
	/**
	 * Keeps the trailing slash of the parent, so "/a/b/" gives "/a/".
	 */
	public String all_but_last(String item) {
		// return all but the last item in a dir string
		item = item.substring(0,item.lastIndexOf("/",item.length()-2)+1);
		return item;
	}
	
	/**
	 * An empty string makes substring throw.
	 */
	public String cut(String item) {
		// drops the last character, such as a trailing slash
		item = item.substring(0,item.length()-1);
		return item;
	}
	
	public void remote_cancel_buttonActionPerformed(ActionEvent e) {
		try {
			tabs_on();
			jRemotePanel.dispose();
		} catch (Exception ex) {}
	}
	
	public void remote_url_fieldKeyReleased(KeyEvent e) {
		
    }
	
	public void update_url() {
		String url = "ftp://";
		url += remote_user_field.getText()+":"+remote_pass_field.getText()+"@"+remote_ip_field.getText()+":"+remote_port_field.getText()+remote_dir_field.getText();
	}
	
	public void remote_user_fieldKeyReleased(KeyEvent e) {
		try {
			update_url();
		} catch (Exception ex) {}
    }
	
	public void remote_pass_fieldKeyReleased(KeyEvent e) {
		try {
			update_url();
		} catch (Exception ex) {}
    }
	
	public void remote_ip_fieldKeyReleased(KeyEvent e) {
		try {
			update_url();
		} catch (Exception ex) {}
    }
	
	public void remote_port_fieldKeyReleased(KeyEvent e) {
		try {
			update_url();
		} catch (Exception ex) {}
    }
	
	public void remote_dir_fieldKeyReleased(KeyEvent e) {
		try {
			update_url();
		} catch (Exception ex) {}
    }
	
}
