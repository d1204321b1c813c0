package com.norsalor.ftp.server;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Window for editing users and groups: a users-and-groups tree beside the tabbed panels in
 * main_tabs. Nearly all component and state fields are package-private, so other classes in
 * com.norsalor.ftp.server can read and set them directly. Renaming or retyping one means checking
 * those classes too.
 */
public class UserManager extends JFrame {
    /**
     * JFrame is Serializable, so a fixed ID keeps the serialized form stable across recompiles.
     * MyRenderer declares its own ID because it is also a Serializable component.
     */
    private static final long serialVersionUID = 1L;

    // ---------------------------------------------------------------------
    // Swing components
    // ---------------------------------------------------------------------
    JCheckBox require_encryption_c = new JCheckBox();
    JCheckBox i_require_encryption = new JCheckBox();
    JCheckBox i_email_event = new JCheckBox();
    JButton pick_sound_button = new JButton();
    JButton add_button = new JButton();
    JScrollPane tree_pane = new JScrollPane();
    JTree tree = new JTree();
    JButton copy_button = new JButton();
    JButton remove_button = new JButton();

    JTabbedPane main_tabs = new JTabbedPane();
    JPanel Setup = new JPanel();
    JPasswordField password_field = new JPasswordField();
    JCheckBox auto_set_pass = new JCheckBox();
    JTextField username_field = new JTextField();
    JLabel jUsernameLabel = new JLabel();
    JLabel jPasswordLabel = new JLabel();

    JScrollPane local_tree_pane = new JScrollPane();
    JTree local_tree = new JTree();

    JScrollPane virtual_tree_pane = new JScrollPane();
    JTree virtual_tree = new JTree();
    JComboBox local_path = new JComboBox();
    JComboBox virtual_path = new JComboBox();

    JLabel jLabel25 = new JLabel();
    JLabel jLabel26 = new JLabel();
    JButton delete_hide_item_button = new JButton();
    JButton add_remote_button = new JButton();
    JButton reset_hidden_button = new JButton();
    JButton add_subdir_button = new JButton();
    JButton rename_item_button = new JButton();
    JButton reset_privs = new JButton();

    JCheckBox read_c = new JCheckBox();
    JCheckBox write_c = new JCheckBox();
    JCheckBox delete_c = new JCheckBox();
    JCheckBox view_c = new JCheckBox();
    JCheckBox resume_c = new JCheckBox();
    JCheckBox rename_c = new JCheckBox();
    JCheckBox i_dir = new JCheckBox();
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
    JLabel quota_label = new JLabel();

    JPanel More_Settings = new JPanel();
    JLabel jLabel3 = new JLabel();
    JTextField max_login_time_field = new JTextField();
    JLabel jLabel4 = new JLabel();
    JLabel jLabel5 = new JLabel();
    JTextField max_idle_time_field = new JTextField();
    JLabel jLabel6 = new JLabel();
    JLabel jLabel7 = new JLabel();
    JTextField speed_limit_upload_field = new JTextField();
    JLabel jLabel8 = new JLabel();
    JLabel jLabel9 = new JLabel();
    JTextField speed_limit_download_field = new JTextField();
    JLabel jLabel10 = new JLabel();
    JCheckBox i_max_login_time = new JCheckBox();
    JCheckBox i_max_idle_time = new JCheckBox();
    JCheckBox i_speed_limit_upload = new JCheckBox();
    JCheckBox i_speed_limit_download = new JCheckBox();
    JTextField ratio_field = new JTextField();
    JLabel jLabel15 = new JLabel();
    JLabel jLabel16 = new JLabel();
    JLabel jLabel17 = new JLabel();
    JCheckBox i_ratio = new JCheckBox();
    JCheckBox ratio_field_permanent = new JCheckBox();
    JButton reset_perm_ratio_button = new JButton();
    JLabel jLabel11 = new JLabel();
    JLabel bytes_up_label = new JLabel();
    JLabel bytes_down_label = new JLabel();
    JLabel jLabel19 = new JLabel();
    JTextField max_download_amount_field = new JTextField();
    JLabel jLabel20 = new JLabel();
    JCheckBox i_max_download_amount = new JCheckBox();
    JCheckBox i_macb_on = new JCheckBox();
    JCheckBox macb_on_checkbox = new JCheckBox();
    JCheckBox i_account_expire = new JCheckBox();
    JLabel jLabel12 = new JLabel();
    JLabel jLabel21 = new JLabel();
    JTextField account_expire_field_temp = new JTextField();
    JCheckBox partial_download_checkbox = new JCheckBox();

    JCheckBox account_expire_delete = new JCheckBox();
    JCheckBox account_expire_roll = new JCheckBox();
    JCheckBox i_partial_download = new JCheckBox();
    JLabel account_expire_field = new JLabel();
    JButton account_expire_button = new JButton();
    JTextField account_expire_hours_field_temp = new JTextField();
    JLabel jLabel39 = new JLabel();
    JCheckBox macb_always_checkbox = new JCheckBox();
    JCheckBox i_purge_partial = new JCheckBox();
    JTextField purge_partial_days_field = new JTextField();

    JLabel jLabel37 = new JLabel();
    JLabel jLabel38 = new JLabel();
    JCheckBox i_purge = new JCheckBox();
    JLabel jLabel41 = new JLabel();
    JTextField purge_days_field = new JTextField();

    JLabel jLabel42 = new JLabel();
    JTextField purge_partial_move_to_field = new JTextField();
    JLabel jLabel43 = new JLabel();
    JCheckBox purge_partial_delete_checkbox = new JCheckBox();
    JCheckBox purge_delete_checkbox = new JCheckBox();
    JTextField purge_move_to_field = new JTextField();

    JLabel jLabel44 = new JLabel();
    JCheckBox i_irc = new JCheckBox();
    JCheckBox irc_pass_c = new JCheckBox();
    JCheckBox i_dir_calc = new JCheckBox();
    JCheckBox dir_calc_c = new JCheckBox();
    JCheckBox macb_always_d_checkbox = new JCheckBox();
    JTextField min_download_speed_field = new JTextField();
    JLabel jLabel48 = new JLabel();
    JLabel jLabel49 = new JLabel();
    JCheckBox i_min_download_speed = new JCheckBox();

    JPanel Login_Restrictions = new JPanel();
    JLabel jLabel24 = new JLabel();
    JLabel jLabel22 = new JLabel();
    JCheckBox i_day_of_week_allow = new JCheckBox();
    JCheckBox i_ip_list = new JCheckBox();
    JTextField max_logins_field = new JTextField();
    JLabel jLabel2 = new JLabel();
    JLabel jLabel1 = new JLabel();
    JCheckBox i_max_logins = new JCheckBox();
    JLabel jLabel14 = new JLabel();
    JLabel jLabel18 = new JLabel();
    JTextField max_logins_ip_field = new JTextField();
    JCheckBox i_max_logins_ip = new JCheckBox();
    JScrollPane ip_restrictions_pane = new JScrollPane();
    JList ip_list_field = new JList();
    JCheckBox day_of_week1 = new JCheckBox();
    JCheckBox day_of_week2 = new JCheckBox();
    JCheckBox day_of_week3 = new JCheckBox();
    JCheckBox day_of_week4 = new JCheckBox();
    JCheckBox day_of_week5 = new JCheckBox();
    JCheckBox day_of_week6 = new JCheckBox();
    JCheckBox day_of_week7 = new JCheckBox();
    JButton add_ip_restriction_button = new JButton();
    JCheckBox logins_ip_auto_kick_c = new JCheckBox();
    JButton remove_ip_restriction_button = new JButton();
    JButton edit_ip_restriction_button = new JButton();
    JCheckBox i_ignore_max_logins = new JCheckBox();
    JCheckBox ignore_max_logins_c = new JCheckBox();

    JLabel jLabel45 = new JLabel();
    JTextField root_dir_field = new JTextField();
    JLabel jLabel46 = new JLabel();
    JLabel jLabel29 = new JLabel();
    JLabel jLabel30 = new JLabel();

    JPanel Messages = new JPanel();
    JCheckBox i_welcome_message = new JCheckBox();
    JLabel jLabel13 = new JLabel();

    JScrollPane welcome_message_scroll_pane = new JScrollPane();
    JEditorPane welcome_message_field = new JEditorPane();

    JPanel Admin_Settings = new JPanel();
    JCheckBox s_version = new JCheckBox();
    JCheckBox s_users = new JCheckBox();
    JCheckBox s_kick = new JCheckBox();
    JCheckBox s_kickban = new JCheckBox();
    JCheckBox s_pass = new JCheckBox();
    JCheckBox s_zip = new JCheckBox();
    JCheckBox s_invisible = new JCheckBox();
    JCheckBox s_quit = new JCheckBox();
    JCheckBox i_site = new JCheckBox();
    JLabel jLabel35 = new JLabel();
    JLabel jLabel36 = new JLabel();
    JCheckBox ca1 = new JCheckBox();
    JCheckBox ca0 = new JCheckBox();
    JCheckBox ca2 = new JCheckBox();
    JCheckBox ca3 = new JCheckBox();
    JCheckBox ca5 = new JCheckBox();
    JCheckBox ca6 = new JCheckBox();
    JCheckBox ca7 = new JCheckBox();
    JCheckBox ca8 = new JCheckBox();
    JCheckBox ca9 = new JCheckBox();
    JCheckBox ca4 = new JCheckBox();
    JCheckBox ca10 = new JCheckBox();
    JCheckBox ca11 = new JCheckBox();
    JCheckBox ca12 = new JCheckBox();
    JCheckBox ca13 = new JCheckBox();
    JCheckBox ca14 = new JCheckBox();
    JLabel jLabel47 = new JLabel();
    JLabel jLabel28 = new JLabel();
    JCheckBox i_op = new JCheckBox();
    JCheckBox i_invite = new JCheckBox();
    JCheckBox i_search = new JCheckBox();
    JCheckBox s_search = new JCheckBox();

    JButton wizard_button = new JButton();
    JButton add_group_button = new JButton();

    JPanel remote_panel = new JPanel();
    JTextField name_field = new JTextField();
    JLabel jLabel27 = new JLabel();
    JLabel JLabel10 = new JLabel();
    JLabel jLabel32 = new JLabel();
    JLabel jLabel40 = new JLabel();
    JButton remote_save_button = new JButton();
    JButton remote_cancel_button = new JButton();
    JComboBox remote_item_list = new JComboBox();
    JCheckBox remote_load_balancing = new JCheckBox();
    JCheckBox remote_redundancy = new JCheckBox();
    JButton remote_item_add_button = new JButton();
    JButton remote_item_delete_button = new JButton();
    JLabel jLabel23 = new JLabel();
    JTextField remote_timeout_field = new JTextField();
    JPanel remote_holder_panel = new JPanel();
    JTextField remote_port_field = new JTextField();
    JLabel jLabel34 = new JLabel();
    JTextField remote_ip_field = new JTextField();
    JLabel jLabel33 = new JLabel();
    JTextField remote_user_field = new JTextField();
    JPasswordField remote_pass_field = new JPasswordField();
    JTextField remote_dir_field = new JTextField();

    JScrollPane time_list_pane = new JScrollPane();
    JList time_list = new JList();

    JButton all_on_button = new JButton();
    JToggleButton time_edit_button = new JToggleButton();
    JButton apply_button = new JButton();

    JPanel Email = new JPanel();
    JLabel emailFromLabel = new JLabel();
    JTextField email_dir_data = new JTextField();
    JButton email_add_button = new JButton();
    JLabel emailVariablesLabel = new JLabel();
    JTextField email_from_data = new JTextField();
    JScrollPane email_body_pane = new JScrollPane();
    JComboBox email_command_data = new JComboBox();
    JLabel FTPUsersDirLabel = new JLabel();
    JList event_email_list = new JList();
    JLabel emailSubjectLabel = new JLabel();
    JLabel jLabel210 = new JLabel();
    JButton email_apply_button = new JButton();
    JTextField email_username_data = new JTextField();
    JTextField email_smtp_data = new JTextField();
    JTextArea email_body_data = new JTextArea();
    JLabel FTPCommandLabel = new JLabel();
    JTextArea jTextArea1 = new JTextArea();
    JButton email_copy_button = new JButton();
    JLabel emailToLabel = new JLabel();
    JButton email_remove_button = new JButton();
    JTextField email_subject_data = new JTextField();
    JTextField email_to_data = new JTextField();
    JLabel jLabel310 = new JLabel();
    JScrollPane email_list_pane = new JScrollPane();
    JPasswordField email_password_data = new JPasswordField();
    JLabel jLabel31 = new JLabel();
    JLabel jLabel311 = new JLabel();
    JButton test_email_button = new JButton();

    // ---------------------------------------------------------------------
    // Layout containers used by the manager tabs and detail panels.
    // ---------------------------------------------------------------------
    JSplitPane mainSplit = new JSplitPane();
    JPanel jPanel2 = new JPanel();
    JPanel jPanel3 = new JPanel();
    JPanel jPanel4 = new JPanel();
    JPanel jPanel5 = new JPanel();
    /**
     * Unlike the other components it starts null, so it must be created before it is shown or
     * filled.
     */
    JDialog jRemotePanel = null;
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    GridLayout gridLayout1 = new GridLayout();
    GridLayout gridLayout2 = new GridLayout();
    JPanel jPanel6 = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    BorderLayout borderLayout4 = new BorderLayout();
    JPanel jPanel7 = new JPanel();
    JPanel jPanel8 = new JPanel();
    JPanel jPanel9 = new JPanel();
    JPanel jPanel10 = new JPanel();
    BorderLayout borderLayout5 = new BorderLayout();
    JPanel jPanel11 = new JPanel();
    BorderLayout borderLayout6 = new BorderLayout();
    JSplitPane dirSplit = new JSplitPane();
    JPanel jPanel12 = new JPanel();
    BorderLayout borderLayout7 = new BorderLayout();
    JPanel jPanel13 = new JPanel();
    BorderLayout borderLayout8 = new BorderLayout();
    JPanel jPanel14 = new JPanel();
    BorderLayout borderLayout9 = new BorderLayout();
    GridLayout gridLayout3 = new GridLayout();
    JPanel jPanel15 = new JPanel();
    BorderLayout borderLayout10 = new BorderLayout();
    JPanel jPanel16 = new JPanel();
    BorderLayout borderLayout11 = new BorderLayout();
    BorderLayout borderLayout12 = new BorderLayout();
    JPanel jPanel17 = new JPanel();
    JPanel jPanel18 = new JPanel();
    JPanel jPanel19 = new JPanel();
    BorderLayout borderLayout13 = new BorderLayout();
    JPanel jPanel20 = new JPanel();
    BorderLayout borderLayout14 = new BorderLayout();
    JPanel jPanel21 = new JPanel();
    JPanel jPanel22 = new JPanel();
    BorderLayout borderLayout15 = new BorderLayout();
    BorderLayout borderLayout16 = new BorderLayout();
    JPanel jPanel23 = new JPanel();
    BorderLayout borderLayout17 = new BorderLayout();
    JPanel jPanel24 = new JPanel();
    JSplitPane jSplitPane3 = new JSplitPane();
    JPanel jPanel25 = new JPanel();
    BorderLayout borderLayout18 = new BorderLayout();
    BorderLayout borderLayout19 = new BorderLayout();
    JPanel jPanel26 = new JPanel();
    JPanel jPanel27 = new JPanel();
    BorderLayout borderLayout20 = new BorderLayout();
    JPanel jPanel28 = new JPanel();
    BorderLayout borderLayout21 = new BorderLayout();

    // ---------------------------------------------------------------------
    // Manager state, cached user data and shared helper objects.
    // ---------------------------------------------------------------------
    private boolean mShown = false;
    public boolean quit_on_close = false;
    /**
     * Always the two characters CR LF, whatever the platform's line separator. Text built with it
     * has the same line endings on every system.
     */
    String CRLF = "\r\n";
    /**
     * Each of the three tree models starts with only a root node. The root's user object is the
     * label drawn at the top of that tree.
     */
    DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Users & Groups"));
    DefaultTreeModel local_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("LOCAL"));
    DefaultTreeModel virtual_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("VIRTUAL"));
    /**
     * Starts null, like remote_dir_editing and dirs below. Any reader must handle null until a
     * value is assigned.
     */
    Properties user = null;
    Properties remote_dir_editing = null;
    Properties all_users = new Properties();
    /**
     * Its user object is null, so toString() returns null and MyRenderer draws it without an icon.
     */
    DefaultMutableTreeNode null_node = new DefaultMutableTreeNode(null);
    DefaultListModel time_listing = new DefaultListModel();
    /**
     * Starts null, so code that reads it must check for null before indexing it.
     */
    int[] times;
    String origin = "";
    String local_sort_type = "type";
    String virtual_sort_type = "type";

    boolean disable_time_update = false;
    dir_cache virtual_cache = new dir_cache(true);
    int semaphore1 = 0;
    int semaphore2 = 0;
    /**
     * Vector and Properties synchronize each single call, so one add or get is atomic even with
     * the listing and load threads running. A check followed by an update is not atomic and needs
     * its own lock.
     */
    Vector clipboard = new Vector();
    /**
     * All three thread references start null, so code that joins, interrupts or tests them must
     * check for null first.
     */
    Thread local_listing_thread = null;
    Thread virtual_listing_thread = null;
    Thread load_thread = null;
    JTextField dragger = new JTextField();

    // ---------------------------------------------------------------------
    // Tree drag/drop and account state.
    // ---------------------------------------------------------------------
    DefaultMutableTreeNode drag_node = null;
    /**
     * Starts null rather than as an empty array, so code that reads it must check for null before
     * taking its length.
     */
    TreePath[] selected_paths = null;

    boolean dragging = false;
    DefaultMutableTreeNode edit_node = null;
    /**
     * These are long, not int. An int byte counter would wrap after 2,147,483,647 bytes, about 2
     * GB, and show a negative total.
     */
    long user_bytes_sent = 0;
    long user_bytes_received = 0;
    String account_expire_field_str = "0";
    Vector dir_list = new Vector();  //vector of files in a directory
    Properties dirs = null;
    String drag_name = "";

    int start_x = 0;
    int start_y = 0;
    int x_offset = 0;
    int y_offset = 0;
    common2 common_code = new common2(false);
    plugin plugin_obj = new plugin();
    Properties inheritance = new Properties();

    public boolean fake_server = false;
    public boolean fake_user_server = false;
    public Properties user_manager_incoming_queue = new Properties();

    public String server = "lookup_21";
    String server_path = "./";
    Properties server_settings = null;
    UserManager user_manager = null;
    Thread remote_control_thread = null;
    UserTools ut = null;
    Vector user_group_listing = null;
    public StringBuffer remoteActivity = null;
    DefaultListModel email_list_model = new DefaultListModel();

    DefaultListModel ip_restrictions_model = new DefaultListModel();
    public String sfv1 = "";
    public String sfv2 = "";
    public String sfv3 = "";
    public boolean changes_made = false;
    Properties edit_dd_item = null;
    long refresh_interval = 0;
    public boolean editing_item = false;
    int last_remote_index = 0;
    boolean prevent_remote_list_update = false;
    /**
     * Unlike the fields above, these email widgets are private, so only this class can reach them.
     */
    private JTextField email_field = new JTextField();
    private JLabel emailLabel = new JLabel();
    private JLabel emailLabel1 = new JLabel();
    private JTextField email_cc_data = new JTextField();
    private JLabel emailCCLabel = new JLabel();
    private JTextField email_bcc_data = new JTextField();
    private JLabel emailBccLabel = new JLabel();

    /**
     * Draws tree cells like the default renderer, except that nodes whose toString() is null lose
     * their icon.
     */
    class MyRenderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;

        public Component getTreeCellRendererComponent(JTree the_tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            // Any exception while configuring the cell is swallowed, so one node cannot stop the
            // tree from painting; the renderer is returned in whatever state it had reached.
            try {
                super.getTreeCellRendererComponent(the_tree, value, sel, expanded, leaf, row, hasFocus);
                // DefaultMutableTreeNode.toString() returns null when its user object is null, as
                // with null_node. Such a node keeps what the superclass set but is drawn with no
                // icon. If value itself is null, this call throws and the catch above takes over.
                if (value.toString() == null)
                    setIcon(null);
            } catch (Exception e) {
            }

            // DefaultTreeCellRenderer is itself the label that gets painted, so this one instance
            // is reused for every row. Each call must reset its text and icon, which the super
            // call does before the null check.
            return this;
        }
    }

}
