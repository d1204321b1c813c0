package com.norsalor.ftp.server;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class UserManager extends JFrame
{

    JTree tree = new JTree();
    JPasswordField password_field = new JPasswordField();
    JCheckBox auto_set_pass = new JCheckBox();
    JTextField username_field = new JTextField();
    JTree local_tree = new JTree();
    JTree virtual_tree = new JTree();
    JTextField root_dir_field = new JTextField();

    JPanel remote_panel = new JPanel();

    JTextField name_field = new JTextField();

    JComboBox remote_item_list = new JComboBox();

    JTextField remote_port_field = new JTextField();
    JTextField remote_ip_field = new JTextField();
    JTextField remote_user_field = new JTextField();
    JPasswordField remote_pass_field = new JPasswordField();

    JList time_list = new JList();

    JToggleButton time_edit_button = new JToggleButton();

    JDialog jRemotePanel = null;
    DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Users & Groups"));
    DefaultTreeModel virtual_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("VIRTUAL"));

    Properties user = null;
    Properties remote_dir_editing = null;

    int times[];
    String origin = "";
    String virtual_sort_type = "type";
    JTextField dragger = new JTextField();
    TreePath selected_paths[] = null;
    DefaultMutableTreeNode edit_node = null;

    Vector dir_list = new Vector();
    Properties dirs = null;
    common2 common_code = new common2(false);
    plugin plugin_obj = new plugin();

    public boolean fake_server = false;

    public Properties user_manager_incoming_queue = new Properties();
    public String server = "lookup_21";
    String server_path = "./";
    Properties server_settings = null;
    UserTools ut = null;
    Vector user_group_listing = null;
    public StringBuffer remoteActivity = null;
    DefaultListModel email_list_model = new DefaultListModel();

    public String sfv1 = "";
    public String sfv2 = "";
    public String sfv3 = "";

    public boolean changes_made = false;
    public boolean editing_item = false;

    boolean prevent_remote_list_update = false;

    private JTextField email_field = new JTextField();

    public void do_selection(boolean skip_save)
    {

        plugin_obj = new plugin();

        // Each selection stops the old lister and starts a new one. With fake_server set, the new
        // lister works through the shared queues.
        ut.remote_lister.kill();
        if (fake_server)
            ut.remote_lister = new remote_handler(remoteActivity, true, user_manager_incoming_queue, ut.client_queue);
        else
            ut.remote_lister = new remote_handler(remoteActivity, false);

        // save data first if needed
        if ((edit_node != null) && (edit_node != treeModel.getRoot()) && (!skip_save))
            save_data();

        if (tree.getSelectionPath() != null)
        {
            edit_node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
            if (edit_node != treeModel.getRoot())
            {
                try
                {
                    time_list.setSelectedIndices(null);
                } catch (Exception e)
                {
                }

                if (fake_server)
                {
                    user = ut.remote_get_user(server, edit_node.toString(), 0);
                }
                else
                    user = plugin_obj.read_user(server, edit_node.toString(), 0, server_path);

                // If the user can't be read, the selection goes back to the root row and the
                // method returns before changes_made is reset.
                if (user == null)
                {
                    tree.setSelectionRow(0);
                    JOptionPane.showMessageDialog(this, "This user cannot be found or is corrupt.", "Alert", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // times is read again after do_time_toggleing, so it matches the list as it stands
                // once the toggle is applied.
                times = time_list.getSelectedIndices();
                origin = edit_node.toString();
                if (user.getProperty("by_time", "false").equals("true"))
                {
                    time_edit_button.setSelected(true);
                }
                else
                {
                    time_edit_button.setSelected(false);
                }
                do_time_toggleing();

                times = time_list.getSelectedIndices();

                refresh_items();

                tabs_on();

                time_list.setEnabled(true);

                // Fingerprints of the loaded user. sfv1 is the CRC32 of the user's properties
                // without dirs, ip_restrictions and email_event. sfv2 covers only the IP
                // restrictions. sfv3 is the length of the email event list's text.
                CRC32 crc = new CRC32();
                crc.reset();

                // The work is done on a clone so that removing keys for the checksum leaves the
                // live user record whole. Hashtable.clone is shallow, so the nested vectors are
                // still shared.
                Properties update_prop = (Properties) user.clone();
                update_prop.remove("dirs");
                Vector ip_restrict = null;
                try
                {
                    ip_restrict = (Vector) update_prop.get("ip_restrictions");
                } catch (Exception e)
                {
                }

                if (ip_restrict == null)
                    ip_restrict = new Vector();

                update_prop.remove("ip_restrictions");
                Vector email_event = null;
                try
                {
                    email_event = (Vector) update_prop.get("email_event");
                } catch (Exception e)
                {
                }

                if (email_event == null)
                    email_event = new Vector();

                update_prop.remove("email_event");
                crc.update(update_prop.toString().getBytes());

                // The hex is not zero-padded, so it is 1 to 8 characters long. For example, a CRC
                // value of 255 gives "FF".
                sfv1 = Long.toHexString(crc.getValue()).toUpperCase();

                String ips_stuff = "";
                
                for (int x = 0; x < ip_restrict.size(); x++)
                {
                    Properties p = (Properties) ip_restrict.elementAt(x);
                    ips_stuff += p.getProperty("type", "");
                    ips_stuff += p.getProperty("start_ip", "");
                    ips_stuff += p.getProperty("stop_ip", "");
                }

                crc.reset();
                crc.update(ips_stuff.toString().getBytes());
                sfv2 = Long.toHexString(crc.getValue()).toUpperCase();

                sfv3 = String.valueOf(email_event.toString().length());
                // Make sure the user holds an email_event vector, so moved events are stored with
                // the user.
                Vector eventList = (Vector) user.get("email_event");
                if (eventList == null)
                {
                    eventList = new Vector();
                    user.put("email_event", eventList);
                }
                // move email events from global settings to user settings
                boolean asked_permission = false;
                boolean got_permission = false;
                email_list_model.clear();
                // Global EVENT:EMAIL: entries whose email_user_data matches this user, ignoring
                // case, can move into the user's own event list. The question is asked at most
                // once per selection, and that answer applies to every matching event.
                Enumeration the_list_events = server_settings.propertyNames();
                while (the_list_events.hasMoreElements())
                {
                    Object cur = the_list_events.nextElement();
                    if (cur.toString().startsWith("EVENT:EMAIL:"))
                    {
                        Properties testEmailItem = (Properties) server_settings.get(cur.toString());
                        if (testEmailItem.getProperty("email_user_data", "").toUpperCase().equals(origin.toString().toUpperCase()))
                        {
                            if (asked_permission == false)
                            {
                                int input_value = JOptionPane.showConfirmDialog(null, "This version of BGFTP can store email events on a per user basis.\r\nWould you like to move your global event for this user to be stored with the user?\r\n(It will be moved from the advanced prefs for the server to be located here on the email tab.)", "Move Event?", JOptionPane.YES_NO_OPTION);
                                if (input_value == JOptionPane.YES_OPTION)
                                {
                                    got_permission = true;
                                }
                                asked_permission = true;
                            }
                            if (got_permission)
                            {
                                eventList.addElement(testEmailItem); // move to user level
                                server_settings.remove(cur.toString());  // remove from global settings
                            }
                        }
                    }
                }
                for (int x = 0; x < eventList.size(); x++)
                {
                    Properties p = (Properties) eventList.elementAt(x);
                    email_list_model.addElement(p.getProperty("name", "unknown name...?"));
                }

            }
            else
                tabs_off();
        }
        else
            tabs_off();
        // Loading a user fills the fields, so the change flag is cleared only after everything is
        // shown.
        changes_made = false;

    }

    public void add_group_buttonActionPerformed(ActionEvent e)
    {
        try
        {
            JOptionPane.showMessageDialog(this, "To make a group, just drag any user onto another user and it will become like a group.", "Alert", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e2)
        {
        };
    }

    public void add_buttonActionPerformed(ActionEvent e)
    {
        Object test;
        try
        {
            // Selecting the root saves the user being edited and makes the root the parent of the
            // new user.
            tree.setSelectionRow(0);
            do_selection(false);

            String inputValue = (String) JOptionPane.showInputDialog(null, "Enter a User Name :", "Enter User Name", JOptionPane.ERROR_MESSAGE, null, null, null);
            if (inputValue != null)
            {
                test = do_add_user(inputValue);
                if (test == null)
                    JOptionPane.showMessageDialog(this, "That username is already in use!", "Alert", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e1)
        {
        }

    }

    public DefaultMutableTreeNode do_add_user(String name)
    {
        // Names are unique ignoring case. For example, "Bob" is rejected when "bob" is listed.
        // Null tells the caller the name is taken.
        for (int x = 0; x < user_group_listing.size(); x++)
        {
            if (user_group_listing.elementAt(x).toString().toUpperCase().equals(name.toUpperCase()))
            {
                return null;
            }
        }

        // The new user becomes a child of whatever node is selected. add_buttonActionPerformed
        // selects the root first.
        DefaultMutableTreeNode receive_node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();

        DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
        receive_node.add(node);

        Properties the_user = new Properties();
        the_user.put("username", name);
        the_user.put("type", "USER");


        if (fake_server)
        {
            Properties send_prop = new Properties();
            send_prop.put("type", "write_new_user");
            send_prop.put("server", server);
            send_prop.put("user", name);
            if (receive_node == null)
                send_prop.put("group", "");
            else
                send_prop.put("group", receive_node.toString());
            send_prop.put("index", "0");
            send_prop.put("data", the_user);
            ut.client_queue.addElement(send_prop);
            // The cache is replaced so that stale user data is not served after the queued write.
            ut.cache = null;
            ut.cache = new Properties();
        }
        else
            plugin_obj.write_user(server, name, 0, the_user, server_path);

        treeModel.reload();

        if (fake_server)
        {
            ut.remote_get_user(server, name, 0);
            if (the_user.getProperty("username", "<NOT ALLOWED!>").equals("<NOT ALLOWED!>"))
            {
                this.thisWindowClosing(null);
                return null;
            }
        }

        // Record the name so later adds are checked against it.
        user_group_listing.addElement(node.toString());

        return node;
    }

    public void copy_buttonActionPerformed(ActionEvent e)
    {
        try
        {
            selected_paths = tree.getSelectionPaths();
            if (selected_paths != null)
            {
                DefaultMutableTreeNode parent;
                int loc = tree.getMinSelectionRow();
                for (int x = 0; x < selected_paths.length; x++)
                {
                    DefaultMutableTreeNode check = (DefaultMutableTreeNode) selected_paths[x].getLastPathComponent();
                    if (check != treeModel.getRoot())
                    {
                        // Move the selection to the root first so the user being edited is saved
                        // before its data is read for copying.
                        tree.setSelectionRow(0);
                        do_selection(false);

                        parent = (DefaultMutableTreeNode) check.getParent();
                        int add_loc = parent.getIndex(check);
                        // DefaultMutableTreeNode.clone gives a node with no parent and no
                        // children, so make_leaf_folder handles folders. The copy is named with a
                        // " copy" suffix, for example "bob" becomes "bob copy", and is placed
                        // right after the original.
                        DefaultMutableTreeNode check_copy = (DefaultMutableTreeNode) check.clone();
                        check_copy.setUserObject(check_copy.toString() + " copy");
                        parent.insert(check_copy, add_loc + 1);
                        if (!check.isLeaf())
                            make_leaf_folder(check_copy);
                        // copy user
                        Properties the_user = null;

                        if (fake_server)
                            the_user = ut.remote_get_user(server, check.toString(), 0);
                        else
                            the_user = plugin_obj.read_user(server, check.toString(), 0, server_path);

                        if (fake_server)
                            ut.remote_put_user(server, check_copy.toString(), the_user, 0);
                        else
                            plugin_obj.write_user(server, check_copy.toString(), 0, the_user, server_path);

                        // Slot 0 is always copied. Timed users also get slots 1 to 95 copied, 96
                        // in all.
                        if (the_user.getProperty("by_time", "false").equals("true"))
                        {
                            for (int xx = 1; xx < 96; xx++)
                            {
                                if (fake_server)
                                    the_user = ut.remote_get_user(server, check.toString(), xx);
                                else
                                    the_user = plugin_obj.read_user(server, check.toString(), xx, server_path);

                                if (fake_server)
                                    ut.remote_put_user(server, check_copy.toString(), the_user, xx);
                                else
                                    plugin_obj.write_user(server, check_copy.toString(), xx, the_user, server_path);
                            }
                        }
                        treeModel.reload();
                    }
                }
                // This aims at the row after the first selected one, which is where the first copy
                // was inserted.
                tree.setSelectionRow(loc + 1);
                do_selection(false);
            }
        } catch (Exception e1)
        {
        };
    }

    public void add_to_static_cache()
    {
        DefaultMutableTreeNode check = (DefaultMutableTreeNode) virtual_tree.getSelectionPaths()[0].getLastPathComponent();
        if (!check.isLeaf())
        {
            // Key format: "cache_" + user + "_" + server + ":" + virtual path, with the folder
            // name and "/" added for a folder. For example, user "bob", server "lookup_21", path
            // "/pub/" and folder "docs" give "cache_bob_lookup_21:/pub/docs/". Only the first
            // selected item is used.
            server_settings.put("cache_" + edit_node + "_" + server + ":" + get_virtual_path() + check.toString() + "/", "0");
        }
        else
        {
            server_settings.put("cache_" + edit_node + "_" + server + ":" + get_virtual_path(), "0");
        }
    }

    public void remove_buttonActionPerformed(ActionEvent e)
    {
        try
        {
            selected_paths = tree.getSelectionPaths();
            if (selected_paths != null)
            {
                int input_value = JOptionPane.showConfirmDialog(null, "Are you sure you want to permanently delete this user?", "Delete?", JOptionPane.YES_NO_OPTION);
                if (input_value == JOptionPane.YES_OPTION)
                {
                    int loc = tree.getMinSelectionRow();
                    DefaultMutableTreeNode parent;
                    // Selections are deleted in reverse order. Each one has its own try, so one
                    // failure does not stop the rest.
                    for (int x = selected_paths.length - 1; x >= 0; x--)
                    {
                        try
                        {
                            DefaultMutableTreeNode check = (DefaultMutableTreeNode) selected_paths[x].getLastPathComponent();
                            parent = (DefaultMutableTreeNode) check.getParent();

                            if (check != (DefaultMutableTreeNode) treeModel.getRoot())
                            {
                                check.removeFromParent();
                                // update server or whatever
                                if (fake_server)
                                {
                                    Properties send_prop = new Properties();
                                    send_prop.put("type", "delete_user");
                                    send_prop.put("server", server);
                                    send_prop.put("user", check.toString());
                                    ut.client_queue.addElement(send_prop);
                                }
                                else
                                {
                                    plugin_obj.delete_user(server, check.toString(), server_path);
                                }
                            }
                        } catch (Exception e2)
                        {
                        }
                    }

                    // Clear the edit fields and the virtual tree so nothing from the deleted user
                    // stays on screen or gets saved with the next selection.
                    username_field.setText("");
                    password_field.setText("");
                    email_field.setText("");
                    auto_set_pass.setSelected(false);
                    root_dir_field.setText("");
                    ((DefaultMutableTreeNode) virtual_treeModel.getRoot()).removeAllChildren();
                    virtual_treeModel.reload();

                    user = null;

                    treeModel.reload();

                    // Removing rows can leave loc past the end, so it is clamped to the last row.
                    if (loc >= tree.getRowCount())
                    {
                        loc = tree.getRowCount() - 1;
                    }
                    tree.setSelectionRow(loc);
                    // edit_node is cleared before do_selection so that save_data is skipped and
                    // the deleted user is not written back.
                    edit_node = null;
                    selected_paths = null;
                    do_selection(false);
                }
            }
        } catch (Exception e1)
        {
        };
    }

    /**
     * Each selected local item becomes virtual entries in dir_list. times must hold at least one
     * index when the user has a group.
     */
    public void do_add_local()
    {
        changes_made = true;
        selected_paths = local_tree.getSelectionPaths();
        if (selected_paths != null)
        {
            for (int loop = 0; loop < selected_paths.length; loop++)
            {
                DefaultMutableTreeNode check = (DefaultMutableTreeNode) selected_paths[loop].getLastPathComponent();
                String path = get_real_local_path();

                String group = "";

                if (fake_server)
                    group = ut.remote_get_group(server, user.getProperty("username"));
                else
                    group = plugin_obj.get_group(server, user.getProperty("username"), server_path);

                if (!group.equals(""))
                {
                    Properties temp_dirs = null;
                    if (fake_server)
                        temp_dirs = ut.remote_get_user(server, group, times[0]);
                    else
                        temp_dirs = ut.get_prop(group, times[0], server, server_path, plugin_obj);

                    // For a user in a group, the local path is resolved through the group's dirs
                    // for the first selected time slot.
                    path = translate_dir(path, (Vector) temp_dirs.get("dirs"));
                    try
                    {
                        // At the virtual root, the item name is added so the lookup finds the item
                        // itself, and all_but_last then strips it from the real path.
                        String original_path = path;
                        if (original_path.equals("/"))
                        {
                            path += check.toString() + (check.isLeaf() ? "" : "/");
                        }
                        Properties dir_item = ut.remote_lister.get_item_parent((Vector) temp_dirs.get("dirs"), path);
                        path = dir_item.getProperty("real_path");
                        if (original_path.equals("/"))
                        {
                            path = all_but_last(path);
                        }
                    } catch (Exception e)
                    {
                    }


                } // add normal local path
                else
                {
                    // When machine_is_x is true, "/localhost/x/" maps to "/./x/". Any other path
                    // gets "/Volumes" in front, for example "/disk/a/" becomes "/Volumes/disk/a/".
                    if ((common_code.machine_is_x()) && (!path.equals("/")))
                    {
                        if (path.startsWith("/localhost/"))
                            path = common_code.replace_str(path, "/localhost/", "/./");
                        else
                            path = "/Volumes" + path;
                    }
                }


                String item_name = check.toString();

                if ((common_code.machine_is_x()) && (path.equals("/")))
                {
                    // At "/", the localhost item maps to "/." with an empty name, so a folder's
                    // root_dir becomes "/./".
                    if (check.toString().equals("localhost"))
                    {
                        path = "/.";
                        item_name = "";
                    }
                    else
                        path = "/Volumes" + path;
                }

                // The group branch skips the mapping above, so the localhost prefix is still
                // rewritten here.
                if ((common_code.machine_is_x()) && (!path.equals("/")) && (path.startsWith("/localhost/")))
                {
                    path = common_code.replace_str(path, "/localhost/", "/./");
                }

                // A file gets an RD entry that points at its real path and an R entry with rvx
                // privileges.
                if (check.isLeaf())
                {
                    // file

                    dirs = new Properties();
                    dirs.put("dir", get_virtual_path());
                    dirs.put("name", check.toString());
                    dirs.put("privs", "");
                    dirs.put("ip", "local");
                    dirs.put("root_dir", path);
                    dirs.put("type", "RD");
                    dirs.put("load", "false");
                    dirs.put("redundant", "false");
                    ut.add_more_items_to_item(dirs);
                    dir_list.addElement(dirs);

                    dirs = new Properties();
                    dirs.put("dir", get_virtual_path());
                    dirs.put("name", check.toString());
                    dirs.put("privs", "rvx");
                    dirs.put("type", "R");
                    dirs.put("data", check.toString());
                    dir_list.addElement(dirs);

                }
                else
                {
                    // dir

                    dirs = new Properties();
                    dirs.put("dir", get_virtual_path());
                    dirs.put("name", check.toString());
                    dirs.put("privs", "");
                    dirs.put("type", "DD");
                    dirs.put("data", "");
                    dir_list.addElement(dirs);

                    dirs = new Properties();
                    dirs.put("dir", get_virtual_path() + check + "/");
                    dirs.put("name", "");
                    dirs.put("privs", "");
                    dirs.put("ip", "local");
                    dirs.put("root_dir", path + item_name + "/");
                    dirs.put("type", "RD");
                    dirs.put("load", "false");
                    dirs.put("redundant", "false");
                    ut.add_more_items_to_item(dirs);
                    dir_list.addElement(dirs);

                    dirs = new Properties();
                    dirs.put("dir", get_virtual_path());
                    dirs.put("name", check.toString());
                    dirs.put("privs", "rvx");
                    dirs.put("type", "R");
                    dirs.put("data", check.toString());
                    dir_list.addElement(dirs);
                }
            }
            // dir_list has changed, so the listing cache is rebuilt.
            ut.remote_lister.cache = new dir_cache(ut.remote_lister.caching_ok);
        }
        try
        {
            ((DefaultMutableTreeNode) virtual_treeModel.getRoot()).removeAllChildren();
            do_virtual_refresh();

            try
            {
                String path = get_virtual_path();
                Vector listing = ut.get_virtual_list(origin, path, dir_list);
                ut.do_sort(listing, virtual_sort_type);

                // The item named in dragger is selected, using its index in the sorted listing as
                // the tree row.
                for (int x = 0; x < listing.size(); x++)
                {
                    Properties item = (Properties) listing.elementAt(x);
                    if (dragger.getText().equals(item.getProperty("name")))
                    {
                        virtual_tree.addSelectionRow(x);
                        return;
                    }
                }

            } catch (Exception e)
            {
            }

        } catch (Exception e)
        {
        }
    }

    public void add_subdir_buttonActionPerformed(ActionEvent e)
    {
        try
        {
            changes_made = true;

            String inputValue = (String) JOptionPane.showInputDialog(null, "Enter a directory name :", "Enter Directory", JOptionPane.ERROR_MESSAGE, null, null, null);

            if (inputValue != null)
            {
                dirs = new Properties();
                // The DD entry's directory goes through translate_dir, but the R entry keeps the
                // plain virtual path.
                dirs.put("dir", translate_dir(get_virtual_path(), dir_list));
                dirs.put("name", inputValue);
                dirs.put("privs", "");
                dirs.put("type", "DD");
                dirs.put("data", "");
                dir_list.addElement(dirs);

                dirs = new Properties();
                dirs.put("dir", get_virtual_path());
                dirs.put("name", inputValue);
                dirs.put("privs", "rvx");
                dirs.put("type", "R");
                dirs.put("data", inputValue);
                dir_list.addElement(dirs);

                ut.remote_lister.cache = new dir_cache(ut.remote_lister.caching_ok);
                refresh_virtual_items();
            }
        } catch (Exception e1)
        {
        }
    }

    public void add_remote_buttonActionPerformed(ActionEvent e)
    {
        try
        {
            changes_made = true;
            editing_item = false;

            // This is held true while the combo box is rebuilt, so list listeners don't act on the
            // half-built item.
            prevent_remote_list_update = true;

            remote_dir_editing = new Properties();
            remote_dir_editing.put("type", "RD");
            remote_dir_editing.put("ip", remote_ip_field.getText());
            remote_dir_editing.put("user", remote_user_field.getText());
            // The password is stored encoded, never as typed.
            remote_dir_editing.put("pass", common_code.encode_pass(remote_pass_field.getText()));
            remote_dir_editing.put("port", remote_port_field.getText());


            Vector listing = new Vector();
            // more_items starts with a clone of the item as entry 0, matching the single "0" in
            // the combo box.
            listing.addElement(remote_dir_editing.clone());
            remote_dir_editing.put("more_items", listing);

            remote_item_list.removeAllItems();
            remote_item_list.addItem("0");

            tabs_off();

            prevent_remote_list_update = false;

            jRemotePanel = new JDialog(this, "Item Properties", false);
            remote_panel.setVisible(true);
            jRemotePanel.getContentPane().setLayout(new GridLayout());
            jRemotePanel.getContentPane().add(remote_panel);
            remote_panel.setVisible(true);
            jRemotePanel.setSize(remote_panel.getSize().width + 20, remote_panel.getSize().height + 40);

            jRemotePanel.setLocationRelativeTo(this);
            jRemotePanel.setVisible(true);
            name_field.requestFocus();
            name_field.select(0, 0);

            // The dialog is first shown non-modal so focus and selection are applied. It is then
            // shown again as modal, so this call blocks until it closes.
            jRemotePanel.setVisible(false);
            jRemotePanel.setModal(true);
            jRemotePanel.setVisible(true);
        } catch (Exception e2)
        {
        }
    }

    public void delete_hide_item_buttonActionPerformed(ActionEvent e)
    {
        try
        {
            changes_made = true;
            selected_paths = virtual_tree.getSelectionPaths();
            if (selected_paths != null)
            {
                for (int loop = 0; loop < selected_paths.length; loop++)
                {
                    DefaultMutableTreeNode check = (DefaultMutableTreeNode) selected_paths[loop].getLastPathComponent();
                    String path = get_virtual_path();
                    path += check;
                    // Folder paths end in "/" so do_delete_item gets the directory form.
                    if (!check.isLeaf())
                    {
                        path += "/";
                    }
                    do_delete_item(path);
                }
            }
            // Entries were removed, so the listing cache is rebuilt before the refresh.
            ut.remote_lister.cache = new dir_cache(ut.remote_lister.caching_ok);
            refresh_virtual_items();
        } catch (Exception e3)
        {
        }
    }

}
