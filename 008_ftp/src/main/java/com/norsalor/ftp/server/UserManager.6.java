package com.norsalor.ftp.server;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class UserManager extends JFrame {
    JTree local_tree = new JTree();
    JTree virtual_tree = new JTree();

    JComboBox local_path = new JComboBox();
    JComboBox virtual_path = new JComboBox();

    JPanel remote_panel = new JPanel();
    JTextField name_field = new JTextField();
    JComboBox remote_item_list = new JComboBox();

    JCheckBox remote_load_balancing = new JCheckBox();
    JCheckBox remote_redundancy = new JCheckBox();
    JTextField remote_timeout_field = new JTextField();

    JTextField remote_port_field = new JTextField();
    JTextField remote_ip_field = new JTextField();
    JTextField remote_user_field = new JTextField();
    JPasswordField remote_pass_field = new JPasswordField();
    JTextField remote_dir_field = new JTextField();

    JDialog jRemotePanel = null;

    Properties remote_dir_editing = null;
    /**
     * Holds dir_list-shaped entries whose dirs are relative, so paste can prefix them with the
     * target dir.
     */
    Vector clipboard = new Vector();

    TreePath[] selected_paths = null;

    /**
     * Each entry is a Properties with the keys dir, name, privs, type and data; an RD entry also
     * holds more_items.
     */
    Vector dir_list = new Vector();
    Properties dirs = null;

    common2 common_code = new common2(false);
    public boolean fake_server = false;
    UserTools ut = null;

    public boolean changes_made = false;
    public boolean editing_item = false;

    boolean prevent_remote_list_update = false;

    /**
     * Entries are matched against the translated path: an exact match counts as found, a longer
     * match is a descendant and is removed silently. Loops run backwards so removeElementAt never
     * shifts an index still to be visited.
     */
    public void do_delete_item(String path) {
        String original_path = path;

        path = translate_dir(path, dir_list);

        boolean item_found = false;

        for (int x = dir_list.size()-1; x >= 0; x--) {
            Properties item = (Properties)dir_list.elementAt(x);

            String search = "";

            if (item.getProperty("type").equals("DD")) {
                search = item.getProperty("dir")+item.getProperty("name")+"/";
                search = translate_dir(search, dir_list);
            } else if (item.getProperty("type").equals("H")) {
                search = item.getProperty("dir")+item.getProperty("name")+"/";
                search = translate_dir(search, dir_list);
            } else if (item.getProperty("type").equals("RD")) {
                search = item.getProperty("dir")+item.getProperty("name");
                search = translate_dir(search, dir_list);
            }

            if (search.equals(path)) {
                dir_list.removeElementAt(x);

                item_found = true;
            } else if (search.startsWith(path)) {
                dir_list.removeElementAt(x);
            }
        }

        // R entries are removed in a second pass, so every translate_dir call in the first pass
        // still sees them in dir_list.
        for (int x = dir_list.size()-1; x >= 0; x--) {
            Properties item = (Properties)dir_list.elementAt(x);

            String search = "";

            if (item.getProperty("type").equals("R")) {
                search = item.getProperty("dir")+item.getProperty("name");
                // R entries hold no trailing "/", so one is added when a folder is deleted, else
                // the exact match would fail.
                if (path.endsWith("/")) {
                    search += "/";
                }
                search = translate_dir(search, dir_list);
            }

            if (search.equals(path)) {
                dir_list.removeElementAt(x);

                item_found = true;
            } else if (search.startsWith(path)) {
                dir_list.removeElementAt(x);
            }
        }
        // Deleting something with no entry of its own hides it: an H entry is added under the
        // current virtual dir.
        if (item_found == false) {
            String the_name = last(original_path);

            if (path.endsWith("/")) {
                the_name = cut(the_name);
            }

            dirs = new Properties();
            dirs.put("dir", translate_dir(get_virtual_path(), dir_list));
            dirs.put("name", the_name);
            dirs.put("privs", "");
            dirs.put("type", "H");
            dirs.put("data", "");

            dir_list.addElement(dirs);
        }
    }

    public void reset_hidden_buttonActionPerformed(ActionEvent e) {
        try {
            changes_made = true;
            String path = translate_dir(get_virtual_path(), dir_list);

            for (int x = dir_list.size()-1; x >= 0; x--) {
                Properties item = (Properties)dir_list.elementAt(x);

                if (item.getProperty("dir").equals(path)) {
                    if (item.getProperty("type").equals("H")) {
                        dir_list.removeElementAt(x);
                    }
                }
            }
            // A new cache forces the virtual listing to be rebuilt without the removed H entries.
            ut.remote_lister.cache = new dir_cache(ut.remote_lister.caching_ok);
            refresh_virtual_items();
        } catch (Exception ex) {}
    }

    public void rename_item_buttonActionPerformed(ActionEvent e) {
        try {
            changes_made = true;
            selected_paths = virtual_tree.getSelectionPaths();
            if (selected_paths != null) {
                DefaultMutableTreeNode check = (DefaultMutableTreeNode)(virtual_tree.getSelectionPath()).getLastPathComponent();

                String path = get_virtual_path();
                path += check;
                if (!check.isLeaf()) {
                    path += "/";
                }

                boolean item_found = false;

                remote_dir_field.setText("");
                remote_user_field.setText("");
                remote_pass_field.setText("");
                remote_ip_field.setText("");
                remote_port_field.setText("");
                // Stays set while the combo box is emptied and refilled, and is cleared before
                // do_remote_items_update runs.
                prevent_remote_list_update = true;
                remote_item_list.removeAllItems();

                for (int x = 0; x < dir_list.size(); x++) {
                    Properties item = (Properties)dir_list.elementAt(x);

                    String search = item.getProperty("dir")+item.getProperty("name")+(check.isLeaf() ? "" : "/");

                    if ((translate_dir(path, dir_list).equals(search)) && (item.getProperty("type").equals("R"))) {
                        name_field.setText(item.getProperty("data"));
                        item_found = true;
                    } else if ((translate_dir(path, dir_list).equals(item.getProperty("dir")+item.getProperty("name"))) && (item.getProperty("type").equals("RD"))) {
                        remote_dir_editing = ut.dir_item_clone(item);

                        Vector listing = (Vector)remote_dir_editing.get("more_items");

                        // An empty more_items list throws here; the outer catch swallows it and no
                        // dialog opens.
                        Properties display_item = (Properties)listing.elementAt(0);
                        
                        remote_dir_field.setText(display_item.getProperty("root_dir"));
                        remote_user_field.setText(display_item.getProperty("user"));
                        remote_pass_field.setText(common_code.decode_pass(display_item.getProperty("pass")));
                        remote_ip_field.setText(display_item.getProperty("ip"));
                        remote_port_field.setText(display_item.getProperty("port"));
                        for (int xx = 0; xx < listing.size(); xx++) {
                            Properties display_item_next = (Properties)listing.elementAt(xx);

                            remote_item_list.addItem(xx + ":\"" + display_item_next.getProperty("ip") + ":" + display_item_next.getProperty("port") + "\"");
                        }
                        if (remote_dir_editing.getProperty("load", "").equals("true")) {
                            remote_load_balancing.setSelected(true);
                        } else {
                            remote_load_balancing.setSelected(false);
                        }
                        if (remote_dir_editing.getProperty("redundant", "").equals("true")) {
                            remote_redundancy.setSelected(true);
                        } else {
                            remote_redundancy.setSelected(false);
                        }
                        remote_timeout_field.setText(remote_dir_editing.getProperty("timeout"));
                        remote_item_list.setSelectedIndex(0);
                    }
                }

                // With no R entry yet, one is added with name and data both equal to the node
                // text, so it appears unchanged until edited.
                if (!item_found) {
                    dirs = new Properties();
                    dirs.put("dir", translate_dir(get_virtual_path(), dir_list));
                    dirs.put("name", check.toString());
                    dirs.put("privs", "");
                    dirs.put("type", "R");
                    dirs.put("data", check.toString());

                    dir_list.addElement(dirs);
                    name_field.setText(check.toString());
                    remote_dir_editing = ut.dir_item_clone(dirs);
                }

                editing_item = true;
                tabs_off();
                dirs_off();
                prevent_remote_list_update = false;
                do_remote_items_update();

                jRemotePanel = new JDialog(this, "Item Properties", false);
                remote_panel.setVisible(true);

                jRemotePanel.getContentPane().setLayout(new GridLayout());
                jRemotePanel.getContentPane().add(remote_panel);
                remote_panel.setVisible(true);
                // The dialog is 20 wider and 40 taller than the panel, for example 420x340 for a
                // 400x300 panel.
                jRemotePanel.setSize(remote_panel.getSize().width + 20, remote_panel.getSize().height + 40);
                jRemotePanel.setLocationRelativeTo(this);
                // A modal setVisible(true) blocks until the dialog closes, so focus is set during
                // a non-modal showing first. It is then hidden, since a changed modality takes
                // effect only when shown again.
                jRemotePanel.setVisible(true);
                name_field.requestFocus();
                name_field.select(0, 0);
                jRemotePanel.setVisible(false);
                jRemotePanel.setModal(true);
                jRemotePanel.setVisible(true);
            }
        } catch (Exception ex) {}
    }

    public void treeKeyReleased(KeyEvent e) {
        try {
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                remove_buttonActionPerformed(null);
            } else if (e.getKeyCode() == KeyEvent.VK_C) {
                // Modifiers must equal the mask exactly, so Ctrl+Shift+C is ignored.
                if ((e.getModifiers() == KeyEvent.CTRL_MASK) || (e.getModifiers() == KeyEvent.META_MASK)) {
                    copy_buttonActionPerformed(null);
                }
            }
        } catch (Exception ex) {}
    }

    public void local_treeKeyReleased(KeyEvent e) {
        try {
            if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                // Index 0 is the root, so selecting the next-to-last item goes up one level and
                // never above the root.
                if (local_path.getItemCount() > 1) {
                    local_path.setSelectedIndex(local_path.getItemCount()-2);
                }
            }
        } catch (Exception ex) {}
    }

    public void virtual_treeKeyReleased(KeyEvent e) {
        try {
            // Set on every key release, including keys that change nothing.
            changes_made = true;
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                delete_hide_item_buttonActionPerformed(null);
            } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                if (virtual_path.getItemCount() > 1) {
                    virtual_path.setSelectedIndex(virtual_path.getItemCount()-2);
                }
            } else if (e.getKeyCode() == KeyEvent.VK_C) {
                if ((e.getModifiers() == KeyEvent.CTRL_MASK) || (e.getModifiers() == KeyEvent.META_MASK)) {
                    selected_paths = virtual_tree.getSelectionPaths();
                    if (selected_paths != null) {
                        clipboard.removeAllElements();
                        for (int loop = 0; loop < selected_paths.length; loop++) {
                            DefaultMutableTreeNode check = (DefaultMutableTreeNode)(selected_paths[loop]).getLastPathComponent();

                            String path = get_virtual_path();
                            path += check.toString();
                            if (check.isLeaf() == false) {
                                path += "/";
                            }
                            Vector add_items = get_item_path_type(path, path);
                            for (int x = 0; x < add_items.size(); x++) {
                                Properties item = (Properties)add_items.elementAt(x);

                                // R and RD dirs keep their path minus the first character; every
                                // other type is placed at the paste root.
                                if ((!item.getProperty("type").equals("RD")) && (!item.getProperty("type").equals("R"))) {
                                    item.put("dir", "");
                                    ut.update_all_more_item_dirs(item, item.getProperty("dir"));
                                } else {
                                    item.put("dir", item.getProperty("dir").substring(1));
                                    ut.update_all_more_item_dirs(item, item.getProperty("dir"));
                                }

                                if (item.getProperty("type").equals("DD")) {
                                    for (int xx = 0; xx < dir_list.size(); xx++) {
                                        Properties sub_item = (Properties)dir_list.elementAt(xx);
                                        sub_item = ut.dir_item_clone(sub_item);

                                        if (sub_item.getProperty("dir").startsWith(translate_dir(path, dir_list))) {
                                            // An RD whose dir equals the path exactly is already
                                            // returned by get_item_path_type, so it is skipped
                                            // here.
                                            if ((!sub_item.getProperty("type").equals("RD")) || (!sub_item.getProperty("dir").equals(translate_dir(path, dir_list)))) {
                                                // Sub-entry dirs lose the translated current virtual
                                                // path, so paste can put them under any dir.
                                                // Example: "/a/b/c/" copied from "/a/" becomes
                                                // "b/c/" and pastes into "/x/" as "/x/b/c/".
                                                sub_item.put("dir", sub_item.getProperty("dir").substring(translate_dir(get_virtual_path(), dir_list).length()));
                                                ut.update_all_more_item_dirs(sub_item, sub_item.getProperty("dir"));

                                                clipboard.addElement(sub_item);
                                            }
                                        }
                                    }
                                }

                                clipboard.addElement(item);
                            }
                        }
                    }
                }
            } else if (e.getKeyCode() == KeyEvent.VK_V) {
                if ((e.getModifiers() == KeyEvent.CTRL_MASK) || (e.getModifiers() == KeyEvent.META_MASK)) {
                    // Each paste adds clones, so the same clipboard can be pasted again without
                    // sharing Properties with dir_list.
                    for (int x = clipboard.size()-1; x >= 0; x--) {
                        Properties item = (Properties)clipboard.elementAt(x);

                        item = ut.dir_item_clone(item);

                        item.put("dir", translate_dir(get_virtual_path(), dir_list)+item.getProperty("dir"));
                        ut.update_all_more_item_dirs(item, item.getProperty("dir"));

                        dir_list.addElement(item);
                    }
                    // Only the current dir's cache entry is dropped; cut below replaces the whole
                    // cache because it deletes from other dirs.
                    ut.remote_lister.cache.remove(translate_dir(get_virtual_path(), dir_list));
                    refresh_virtual_items();
                }
            } else if (e.getKeyCode() == KeyEvent.VK_X) {
                if ((e.getModifiers() == KeyEvent.CTRL_MASK) || (e.getModifiers() == KeyEvent.META_MASK)) {
                    selected_paths = virtual_tree.getSelectionPaths();
                    if (selected_paths != null) {
                        clipboard.removeAllElements();
                        for (int loop = 0; loop < selected_paths.length; loop++) {
                            DefaultMutableTreeNode check = (DefaultMutableTreeNode)(selected_paths[loop]).getLastPathComponent();

                            String path = get_virtual_path();
                            path += check.toString();
                            if (check.isLeaf() == false) {
                                path += "/";
                            }
                            Vector add_items = get_item_path_type(path, path);
                            for (int x = 0; x < add_items.size(); x++) {
                                Properties item = (Properties)add_items.elementAt(x);

                                if ((!item.getProperty("type").equals("RD")) && (!item.getProperty("type").equals("R"))) {
                                    item.put("dir", "");
                                } else {
                                    item.put("dir", item.getProperty("dir").substring(1));
                                    ut.update_all_more_item_dirs(item, item.getProperty("dir"));
                                }

                                if (item.getProperty("type").equals("DD")) {
                                    for (int xx = 0; xx < dir_list.size(); xx++) {
                                        Properties sub_item = (Properties)dir_list.elementAt(xx);
                                        sub_item = ut.dir_item_clone(sub_item);

                                        if (sub_item.getProperty("dir").startsWith(translate_dir(path, dir_list))) {
                                            if ((!sub_item.getProperty("type").equals("RD")) || (!sub_item.getProperty("dir").equals(translate_dir(path, dir_list)))) {
                                                sub_item.put("dir", sub_item.getProperty("dir").substring(get_virtual_path().length()));
                                                ut.update_all_more_item_dirs(sub_item, sub_item.getProperty("dir"));

                                                clipboard.addElement(sub_item);
                                            }
                                        }
                                    }
                                }

                                clipboard.addElement(item);
                            }

                            // Deleting comes after the entries are collected, since
                            // get_item_path_type reads the entries being deleted.
                            do_delete_item(path);
                        }
                        ut.remote_lister.cache = new dir_cache(ut.remote_lister.caching_ok);
                        refresh_virtual_items();
                    }
                }
            }
        } catch (Exception ex) {}
    }

    public void virtual_treeValueChanged(TreeSelectionEvent e) {
        try {
            refresh_checkboxes();
        } catch (Exception ex) {}
    }

    public void local_treeTreeExpanded(TreeExpansionEvent e) {
        try {
            do_local_open();
        } catch (Exception ex) {}
    }

    public void virtual_treeTreeExpanded(TreeExpansionEvent e) {
        try {
            do_virtual_open();
        } catch (Exception ex) {}
    }

    public void do_virtual_open() {
        TreePath path = virtual_tree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode check = (DefaultMutableTreeNode)path.getLastPathComponent();
            // Only folders are pushed onto the path combo box; selecting the new last item fires
            // its action listener, which refreshes the listing.
            if (!check.isLeaf()) {
                virtual_path.addItem(path.getLastPathComponent());
                virtual_path.setSelectedIndex(virtual_path.getItemCount()-1);
            }
        }
    }

    public void do_local_open() {
        TreePath path = local_tree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode check = (DefaultMutableTreeNode)path.getLastPathComponent();
            if (!check.isLeaf()) {
                local_path.addItem(check);
                local_path.setSelectedIndex(local_path.getItemCount()-1);
            } else {
                do_add_local();
            }
        }
    }

    public void local_pathActionPerformed(ActionEvent e) {
        try {
            refresh_local_items();
        } catch (Exception ex) {}
    }

    public void virtual_pathActionPerformed(ActionEvent e) {
        try {
            refresh_virtual_items();
        } catch (Exception ex) {}
    }

    /**
     * Returns cloned entries, with dirs relative to the match, that recreate the selected item
     * elsewhere. The list always ends with an R entry mapping real_name to rename_name at "/".
     */
    public Vector get_item_path_type(String path, String original_path) {
        path = translate_dir(path, dir_list);
        String real_name = "";
        String rename_name = "";
        for (int x = 0; x < dir_list.size(); x++) {
            Properties item = (Properties)dir_list.elementAt(x);

            String search = "";
            if (item.getProperty("type").equals("RD")) {
                search = item.getProperty("dir");
            } else if (item.getProperty("type").equals("DD")) {
                search = item.getProperty("dir")+item.getProperty("name")+"/";
            }

            if (search.equals(path)) {
                Vector add_items = new Vector();
                item = ut.dir_item_clone(item);
                item.put("dir", original_path);

                real_name = last(translate_dir(original_path, dir_list));
                rename_name = last(original_path);

                if (item.getProperty("type").equals("RD")) {
                    if (!original_path.endsWith("/")) {
                        String new_path = original_path;

                        item.put("dir", "/");
                        item.put("type", "RD");

                        new_path = translate_dir(original_path, dir_list);
                        // With path ending in "/", substring(path.length()-1) keeps the leading
                        // "/" of the remainder, which substring(1) drops when it is appended to
                        // root_dir. Example: path "/r/" and translated "/r/sub/f.txt" give
                        // "/sub/f.txt", so root_dir gains "sub/f.txt" before chop.
                        new_path = chop(new_path.substring(path.length()-1));

                        Vector listing = (Vector)item.get("more_items");

                        for (int xx = 0; xx < listing.size(); xx++) {
                            Properties sub_item = (Properties)listing.elementAt(xx);

                            if (sub_item.getProperty("root_dir").equals(item.getProperty("root_dir"))) {
                                sub_item.put("root_dir", item.getProperty("root_dir")+new_path.substring(1));
                            }
                        }

                        item.put("root_dir", item.getProperty("root_dir")+new_path.substring(1));
                        item.put("data", "");

                        for (int xx = 0; xx < dir_list.size(); xx++) {
                            Properties sub_item = (Properties)dir_list.elementAt(xx);

                            // An R entry in the parent dir whose data equals the shown name turns
                            // real_name back into that entry's name.
                            if (sub_item.getProperty("dir").equals(chop(translate_dir(original_path, dir_list)))) {
                                if ((sub_item.getProperty("type").equals("R")) && (sub_item.getProperty("data").equals(real_name))) {
                                    real_name = sub_item.getProperty("name");
                                }
                            }
                        }

                        item.put("name", real_name);
                    } else {
                        if (!original_path.equals(path)) {
                            item.put("type", "RD");
                            String new_path = last(translate_dir(original_path, dir_list));

                            item.put("dir", "/"+new_path);
                            new_path = translate_dir(original_path, dir_list);
                            new_path = new_path.substring(path.length()-1);

                            Vector listing = (Vector)item.get("more_items");

                            for (int xx = 0; xx < listing.size(); xx++) {
                                Properties sub_item = (Properties)listing.elementAt(xx);

                                if (sub_item.getProperty("root_dir").equals(item.getProperty("root_dir"))) {
                                    sub_item.put("root_dir", item.getProperty("root_dir")+new_path.substring(1));
                                }
                            }

                            item.put("root_dir", item.getProperty("root_dir")+new_path.substring(1));
                            item.put("data", "");
                            item.put("name", "");
                        }

                        real_name = cut(real_name);
                        rename_name = cut(rename_name);
                    }

                    ut.clone_all_more_items(item);
                    ut.update_all_more_item_dirs(item, item.getProperty("dir"));
                }

                add_items.addElement(item);

                // A folder under an RD also gets a DD entry of its own, so it appears as a folder
                // after pasting.
                if ((item.getProperty("type").equals("RD")) && (original_path.endsWith("/"))) {
                    Properties sub_item = new Properties();
                    String new_name = cut(last(translate_dir(original_path, dir_list)));
                    sub_item.put("name", new_name);
                    sub_item.put("type", "DD");
                    sub_item.put("dir", "/");

                    ut.update_all_more_item_dirs(item, item.getProperty("dir"));
                    sub_item.put("data", "");

                    add_items.addElement(sub_item);
                }

                Properties item2 = new Properties();
                item2.put("name", real_name);
                item2.put("type", "R");
                item2.put("dir", "/");
                item2.put("data", rename_name);
                item2.put("privs", "");
                add_items.addElement(item2);

                return add_items;
            }
        }
        // The only other return is inside the loop, so the recursion ends only when some RD or DD
        // entry matches a chopped-down ancestor of the path.
        return get_item_path_type(chop(path), original_path);
    }

    public String get_local_path() {
        String path = get_real_local_path();

        // Example: "/localhost/tmp/" becomes "/./tmp/", and "/Disk/Users/" becomes
        // "/Volumes/Disk/Users/". The root "/" is never changed.
        if (common_code.machine_is_x()) {
            if ((!path.equals("/")) && (!fake_server)) {
                if (path.startsWith("/localhost/")) {
                    path = common_code.replace_str(path, "/localhost/", "/./");
                } else {
                    path = "/Volumes"+path;
                }
            }
        }

        return path;
    }

    public String get_real_local_path() {
        String path = "/";

        // Item 0 is the root and is skipped; each other item is followed by "/". Items root, "a",
        // "b" give "/a/b/", and only the root gives "/".
        for (int x = 1; x < local_path.getItemCount(); x++) {
            path += local_path.getItemAt(x) + "/";
        }

        return path;
    }

    /**
     * Selecting index 0 fires the combo boxes' action listeners, which refresh both listings; an
     * empty combo box throws here.
     */
    public void reset_paths() {
        local_path.setSelectedIndex(0);
        virtual_path.setSelectedIndex(0);
    }
}
