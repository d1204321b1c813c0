package com.norsalor.ftp.server;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeSelectionModel;

public class UserManager extends JFrame {
    JButton add_button = new JButton();
    JScrollPane tree_pane = new JScrollPane();
    JTree tree = new JTree();
    JButton copy_button = new JButton();
    JButton remove_button = new JButton();
    JScrollPane local_tree_pane = new JScrollPane();
    JTree local_tree = new JTree();
    JScrollPane virtual_tree_pane = new JScrollPane();
    JTree virtual_tree = new JTree();
    JComboBox local_path = new JComboBox();
    JComboBox virtual_path = new JComboBox();
    JButton delete_hide_item_button = new JButton();
    JButton add_remote_button = new JButton();
    JButton reset_hidden_button = new JButton();
    JButton add_subdir_button = new JButton();
    JButton rename_item_button = new JButton();
    JList ip_list_field = new JList();
    JButton wizard_button = new JButton();
    JButton add_group_button = new JButton();
    JButton remote_item_add_button = new JButton();
    JButton remote_item_delete_button = new JButton();
    JScrollPane time_list_pane = new JScrollPane();
    JList time_list = new JList();
    JToggleButton time_edit_button = new JToggleButton();
    private boolean mShown = false;
    public boolean quit_on_close = false;
    /**
     * The users root is shown, while the LOCAL and VIRTUAL roots are hidden by setupPart2.
     */
    DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Users & Groups"));
    DefaultTreeModel local_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("LOCAL"));
    DefaultTreeModel virtual_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("VIRTUAL"));
    Properties user = null;
    /**
     * Placeholder child whose user object is null. DefaultMutableTreeNode.toString() returns null
     * for it, and MyRenderer draws such nodes without an icon.
     */
    DefaultMutableTreeNode null_node = new DefaultMutableTreeNode(null);
    DefaultListModel time_listing = new DefaultListModel();
    JTextField dragger = new JTextField();
    DefaultMutableTreeNode edit_node = null;
    plugin plugin_obj = new plugin();
    public boolean fake_server = false;
    public boolean fake_user_server = false;
    /**
     * The same Properties instance is handed to ut in every constructor, so both objects read and
     * write one queue.
     */
    public Properties user_manager_incoming_queue = new Properties();
    public String server = "lookup_21";
    String server_path = "./";
    Properties server_settings = null;
    UserManager user_manager = null;
    Thread remote_control_thread = null;
    UserTools ut = null;
    public StringBuffer remoteActivity = null;
    DefaultListModel ip_restrictions_model = new DefaultListModel();

    class MyRenderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;

        public Component getTreeCellRendererComponent(JTree the_tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            try {
                super.getTreeCellRendererComponent(the_tree, value, sel, expanded, leaf, row, hasFocus);
                // Only null_node clones have null text. Any renderer exception is swallowed, and
                // the label is returned as the superclass configured it.
                if (value.toString() == null) setIcon(null);
            } catch (Exception e) {
            }
            return this;
        }
    }

    /**
     * Replaces each field-initialized JTree with one bound to its model. The old tree is hidden
     * and removed before the new one goes into the viewport, so each pane holds one tree.
     * Listeners are attached only to the new instances, so any reference kept to an old tree gets
     * no events.
     */
    public void setupPart2() {
        tree.setVisible(false);
        tree_pane.remove(tree);
        tree = new JTree(treeModel);
        tree.setLocation(new Point(0, 0));
        tree.setAutoscrolls(true);
        tree.setVisible(true);
        tree.setRootVisible(true);
        tree.setSize(new Dimension(220, 440));
        tree.setEditable(false);
        // Only the users tree allows discontiguous multi-selection. The local and virtual trees
        // keep the JTree default.
        DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
        selectionModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setSelectionModel(selectionModel);
        tree_pane.getViewport().add(tree);
        tree.setCellRenderer(new MyRenderer());
        // Press and release are separate listeners, and both fire for one click.
        tree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                treeMousePressed(e);
            }
        });
        tree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                treeMouseReleased(e);
            }
        });
        tree.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                treeKeyReleased(e);
            }
        });
        tree.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                treeMouseDragged(e);
            }
        });
        local_tree.setVisible(false);
        local_tree_pane.remove(local_tree);
        local_tree = new JTree(local_treeModel);
        local_tree.setLocation(new Point(0, 0));
        local_tree.setAutoscrolls(true);
        local_tree.setVisible(true);
        local_tree.setRootVisible(false);
        local_tree.setSize(new Dimension(220, 440));
        local_tree.setEditable(false);
        local_tree_pane.getViewport().add(local_tree);
        local_tree.setCellRenderer(new MyRenderer());
        local_tree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                local_treeMousePressed(e);
            }
        });
        local_tree.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                local_treeMouseDragged(e);
            }
        });
        local_tree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                local_treeMouseReleased(e);
            }
        });
        local_tree.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                local_treeKeyReleased(e);
            }
        });
        // Collapse is ignored and only expansion is forwarded.
        local_tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeCollapsed(TreeExpansionEvent treeexpansionevent) {
            }

            public void treeExpanded(TreeExpansionEvent e) {
                local_treeTreeExpanded(e);
            }
        });
        virtual_tree.setVisible(false);
        virtual_tree_pane.remove(virtual_tree);
        virtual_tree = new JTree(virtual_treeModel);
        virtual_tree.setLocation(new Point(0, 0));
        virtual_tree.setAutoscrolls(true);
        virtual_tree.setVisible(true);
        virtual_tree.setRootVisible(false);
        virtual_tree.setSize(new Dimension(220, 440));
        virtual_tree.setEditable(false);
        virtual_tree_pane.getViewport().add(virtual_tree);
        virtual_tree.setCellRenderer(new MyRenderer());
        virtual_tree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                virtual_treeMouseReleased(e);
            }
        });
        virtual_tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeCollapsed(TreeExpansionEvent treeexpansionevent) {
            }

            public void treeExpanded(TreeExpansionEvent e) {
                virtual_treeTreeExpanded(e);
            }
        });
        virtual_tree.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                virtual_treeKeyReleased(e);
            }
        });
        virtual_tree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                virtual_treeValueChanged(e);
            }
        });
        // Both path combos hold "/" before reset_paths runs, so neither starts empty.
        local_path.addItem("/");
        virtual_path.addItem("/");
        reset_paths();
        tabs_off();
        time_list_pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Cleared first so that a repeat call does not double the list. There are 96 entries in
        // 15-minute steps on a 12-hour clock, so entry i is i*15 minutes after midnight. For
        // example, entry 49 is 735 minutes, which is 12:15 PM. Keep the entries in this order.
        time_listing.clear();
        time_listing.addElement("12:00 AM");
        time_listing.addElement("12:15 AM");
        time_listing.addElement("12:30 AM");
        time_listing.addElement("12:45 AM");
        time_listing.addElement("01:00 AM");
        time_listing.addElement("01:15 AM");
        time_listing.addElement("01:30 AM");
        time_listing.addElement("01:45 AM");
        time_listing.addElement("02:00 AM");
        time_listing.addElement("02:15 AM");
        time_listing.addElement("02:30 AM");
        time_listing.addElement("02:45 AM");
        time_listing.addElement("03:00 AM");
        time_listing.addElement("03:15 AM");
        time_listing.addElement("03:30 AM");
        time_listing.addElement("03:45 AM");
        time_listing.addElement("04:00 AM");
        time_listing.addElement("04:15 AM");
        time_listing.addElement("04:30 AM");
        time_listing.addElement("04:45 AM");
        time_listing.addElement("05:00 AM");
        time_listing.addElement("05:15 AM");
        time_listing.addElement("05:30 AM");
        time_listing.addElement("05:45 AM");
        time_listing.addElement("06:00 AM");
        time_listing.addElement("06:15 AM");
        time_listing.addElement("06:30 AM");
        time_listing.addElement("06:45 AM");
        time_listing.addElement("07:00 AM");
        time_listing.addElement("07:15 AM");
        time_listing.addElement("07:30 AM");
        time_listing.addElement("07:45 AM");
        time_listing.addElement("08:00 AM");
        time_listing.addElement("08:15 AM");
        time_listing.addElement("08:30 AM");
        time_listing.addElement("08:45 AM");
        time_listing.addElement("09:00 AM");
        time_listing.addElement("09:15 AM");
        time_listing.addElement("09:30 AM");
        time_listing.addElement("09:45 AM");
        time_listing.addElement("10:00 AM");
        time_listing.addElement("10:15 AM");
        time_listing.addElement("10:30 AM");
        time_listing.addElement("10:45 AM");
        time_listing.addElement("11:00 AM");
        time_listing.addElement("11:15 AM");
        time_listing.addElement("11:30 AM");
        time_listing.addElement("11:45 AM");
        time_listing.addElement("12:00 PM");
        time_listing.addElement("12:15 PM");
        time_listing.addElement("12:30 PM");
        time_listing.addElement("12:45 PM");
        time_listing.addElement("01:00 PM");
        time_listing.addElement("01:15 PM");
        time_listing.addElement("01:30 PM");
        time_listing.addElement("01:45 PM");
        time_listing.addElement("02:00 PM");
        time_listing.addElement("02:15 PM");
        time_listing.addElement("02:30 PM");
        time_listing.addElement("02:45 PM");
        time_listing.addElement("03:00 PM");
        time_listing.addElement("03:15 PM");
        time_listing.addElement("03:30 PM");
        time_listing.addElement("03:45 PM");
        time_listing.addElement("04:00 PM");
        time_listing.addElement("04:15 PM");
        time_listing.addElement("04:30 PM");
        time_listing.addElement("04:45 PM");
        time_listing.addElement("05:00 PM");
        time_listing.addElement("05:15 PM");
        time_listing.addElement("05:30 PM");
        time_listing.addElement("05:45 PM");
        time_listing.addElement("06:00 PM");
        time_listing.addElement("06:15 PM");
        time_listing.addElement("06:30 PM");
        time_listing.addElement("06:45 PM");
        time_listing.addElement("07:00 PM");
        time_listing.addElement("07:15 PM");
        time_listing.addElement("07:30 PM");
        time_listing.addElement("07:45 PM");
        time_listing.addElement("08:00 PM");
        time_listing.addElement("08:15 PM");
        time_listing.addElement("08:30 PM");
        time_listing.addElement("08:45 PM");
        time_listing.addElement("09:00 PM");
        time_listing.addElement("09:15 PM");
        time_listing.addElement("09:30 PM");
        time_listing.addElement("09:45 PM");
        time_listing.addElement("10:00 PM");
        time_listing.addElement("10:15 PM");
        time_listing.addElement("10:30 PM");
        time_listing.addElement("10:45 PM");
        time_listing.addElement("11:00 PM");
        time_listing.addElement("11:15 PM");
        time_listing.addElement("11:30 PM");
        time_listing.addElement("11:45 PM");
        time_list.setModel(time_listing);
        // Each icon has its own try. A missing resource makes getSystemResource return null, and
        // new ImageIcon(null) then throws, which leaves only that button without an icon.
        try {
            delete_hide_item_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("delete.gif")));
        } catch (Exception e1) {
        }
        try {
            add_remote_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("add_remote.gif")));
        } catch (Exception e1) {
        }
        try {
            reset_hidden_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("reset_hidden.gif")));
        } catch (Exception e1) {
        }
        try {
            add_subdir_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("add_group.gif")));
        } catch (Exception e1) {
        }
        try {
            rename_item_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("edit.gif")));
        } catch (Exception e1) {
        }
        try {
            copy_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("copy.gif")));
        } catch (Exception e1) {
        }
        try {
            add_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("add_file.gif")));
        } catch (Exception e1) {
        }
        try {
            add_group_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("add_group.gif")));
        } catch (Exception e1) {
        }
        try {
            remove_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("delete.gif")));
        } catch (Exception e1) {
        }
        try {
            wizard_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("revert.gif")));
        } catch (Exception e1) {
        }
        try {
            time_edit_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("time_edit.gif")));
        } catch (Exception e1) {
        }
        try {
            time_edit_button.setSelectedIcon(new ImageIcon(ClassLoader.getSystemResource("time_edit_selected.gif")));
        } catch (Exception e1) {
        }
        try {
            time_edit_button.setDisabledSelectedIcon(new ImageIcon(ClassLoader.getSystemResource("time_edit_off_dis.gif")));
        } catch (Exception e1) {
        }
        try {
            time_edit_button.setDisabledIcon(new ImageIcon(ClassLoader.getSystemResource("time_edit_off.gif")));
        } catch (Exception e1) {
        }
        try {
            remote_item_add_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("add_file.gif")));
        } catch (Exception e1) {
        }
        try {
            remote_item_delete_button.setIcon(new ImageIcon(ClassLoader.getSystemResource("delete.gif")));
        } catch (Exception e1) {
        }
        // The import runs before the rename, so the old file is still in place while it is read.
        // After the rename the check finds nothing and the import does not run again.
        try {
            if (new File("./users.dat").exists()) {
//    An old style users.dat file exists: import it
//    and rename the file to users.old.
                import_buttonActionPerformed(null);
                File renameit = new File("./users.dat");
                renameit.renameTo(new File("./users.old"));
            }
        } catch (Exception e1) {
        }
        // A menu bar failure is ignored so that the window still opens.
        try {
            setup_remote_menubar();
        } catch (Exception e1) {
        }
    }

    /**
     * Selects the root and runs do_selection(false) while edit_node and user are still set; they
     * are cleared only afterwards. Each step has its own try so that one failure, such as a null
     * remote_control_thread, does not skip the rest. The event is never read, and the Close menu
     * item passes null.
     */
    public void thisWindowClosing(WindowEvent e) {
        try {
            tree.setSelectionRow(0);
        } catch (Exception e1) {
        }
        try {
            do_selection(false);
        } catch (Exception e1) {
        }
        edit_node = null;
        user = null;
        try {
            user_manager.setVisible(false);
        } catch (Exception e1) {
        }
        try {
            remote_control_thread.interrupt();
        } catch (Exception e1) {
        }
        // Exit takes priority. Otherwise the frame is only hidden, and it is disposed only in
        // fake_user_server mode.
        if (quit_on_close) System.exit(0);
        if (fake_user_server) user_manager.dispose();
    }

    /**
     * Grows the frame by the Swing menu bar height the first time only. mShown stops addNotify
     * from growing it again when it reruns after a peer is recreated. A 400-pixel frame with a
     * 22-pixel bar becomes 422. The AWT MenuBar from setup_remote_menubar is not a JMenuBar and is
     * not counted.
     */
    public void addNotify() {
        super.addNotify();
        if (mShown) return;
        JMenuBar jMenuBar = getJMenuBar();
        if (jMenuBar != null) {
            int jMenuBarHeight = jMenuBar.getPreferredSize().height;
            Dimension dimension = getSize();
            dimension.height += jMenuBarHeight;
            setSize(dimension);
        }
        mShown = true;
    }

    /**
     * fake_server is still false here, because field initializers run before the constructor body,
     * so UserTools is always built with false. This constructor neither builds nor shows the
     * window.
     */
    public UserManager(String server_path, Vector client_queue, Properties server_settings) {
        ip_list_field.setModel(ip_restrictions_model);
        user_manager = this;
        getContentPane().add(dragger);
        this.server_path = server_path;
        this.server_settings = server_settings;
        ut = new UserTools(server_path, client_queue, fake_server);
        ut.user_manager_incoming_queue = this.user_manager_incoming_queue;
        // Shares the buffer held by ut rather than copying it.
        remoteActivity = ut.remoteActivity;
    }

    /**
     * The caller's UserTools is rewired to this window's queues. remoteActivity is not copied here
     * and stays null.
     */
    public UserManager(String server_path, Vector client_queue, Properties server_settings, UserTools ut) {
        ip_list_field.setModel(ip_restrictions_model);
        user_manager = this;
        getContentPane().add(dragger);
        this.server_path = server_path;
        this.server_settings = server_settings;
        this.ut = ut;
//    The caller created the UserTools,
//    so its incoming and outgoing queues are set here
//    to override any defaults
        ut.user_manager_incoming_queue = this.user_manager_incoming_queue;
        ut.client_queue = client_queue;
    }

    /**
     * Standalone window. It builds the UI, loads the "lookup_21" server and shows itself. A
     * failure in either step is printed and the window is still shown.
     */
    public UserManager(String server_path) {
        ip_list_field.setModel(ip_restrictions_model);
        user_manager = this;
        getContentPane().add(dragger);
        this.server_path = server_path;
        server_settings = new Properties();
        ut = new UserTools(server_path, new Vector(), fake_server);
        ut.user_manager_incoming_queue = this.user_manager_incoming_queue;
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            load_user_tree("lookup_21");
        } catch (Exception e) {
            e.printStackTrace();
        }
        setVisible(true);
        // This assigns the same value already set above.
        this.server_path = server_path;
    }

    public static void main(String args[]) {
        new UserManager("./");
    }

    /**
     * Opens a RemoteUserConnect dialog instead of loading a local tree. The dialog is shown even
     * if initComponents fails.
     */
    public UserManager() {
        ip_list_field.setModel(ip_restrictions_model);
        user_manager = this;
        getContentPane().add(dragger);
        this.server_path = "./";
        this.server_settings = new Properties();
        ut = new UserTools(server_path, new Vector(), fake_server);
        ut.user_manager_incoming_queue = this.user_manager_incoming_queue;
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        RemoteUserConnect connector = new RemoteUserConnect(user_manager);
        try {
            connector.initComponents();
        } catch (Exception e) {
        }
        connector.setVisible(true);
    }

    /**
     * Uses AWT menu classes. MenuShortcut maps to the platform menu modifier. Only the slash
     * shortcut needs Shift, and Close passes a null event.
     */
    public void setup_remote_menubar() {
        MenuBar mbar = new MenuBar();
        Menu menu = new Menu("File");
        MenuItem item = new MenuItem("Close");
        item.setShortcut(new MenuShortcut(java.awt.event.KeyEvent.VK_W, false));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                thisWindowClosing(null);
            }
        });
        menu.add(item);
        item = new MenuItem("-");
        menu.add(item);
        item = new MenuItem("Add dir to permanent cache...");
        item.setShortcut(new MenuShortcut(java.awt.event.KeyEvent.VK_SLASH, true));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                add_to_static_cache();
            }
        });
        menu.add(item);
        item = new MenuItem("Save Current User...");
        item.setShortcut(new MenuShortcut(java.awt.event.KeyEvent.VK_S, false));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                apply_buttonActionPerformed(null);
            }
        });
        menu.add(item);
        mbar.add(menu);
        this.setMenuBar(mbar);
    }

    /**
     * A node can have only one parent, and adding a node to a second parent detaches it from the
     * first, so a fresh clone of null_node is added each time. The placeholder child keeps a
     * folder from being drawn as a leaf.
     */
    public void make_leaf_folder(Object node) {
        ((DefaultMutableTreeNode) node).add((DefaultMutableTreeNode) null_node.clone());
    }

    /**
     * A new plugin is created on every call. In fake_server mode the request is only queued with
     * its type and server, and no list is built here. Otherwise, server_path must end with a
     * separator, because "./" + "users_lookup_21/" gives "./users_lookup_21/". A failed mkdir is
     * ignored and listing starts empty.
     */
    public void load_user_tree(String a_server) {
        plugin_obj = new plugin();
        server = a_server;
        ut.setServer(server);
        Vector listing = new Vector();
        if (fake_server) {
            Properties send_prop = new Properties();
            send_prop.put("type", "get_user_list_and_inheritance");
            send_prop.put("server", a_server);
            ut.client_queue.addElement(send_prop);
        } else {
            try {
                if (!new File(server_path + "users_" + a_server + "/").exists())
                    new File(server_path + "users_" + a_server + "/").mkdir();
            } catch (Exception e) {
            }
            plugin_obj.get_user_group_list(listing, server_path + "users_" + a_server + "/");
            build_user_group_list(listing);
        }
    }

}
