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
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.io.File;
import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.JOptionPane;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import javax.swing.JFileChooser;

/**
 * Window for editing users and groups: a users-and-groups tree beside the tabbed panels in
 * main_tabs. Nearly all component and state fields are package-private, so other classes in
 * com.norsalor.ftp.server can read and set them directly. Renaming or retyping one means checking
 * those classes too.
 *
 *  User manager GUI.
 *
 * Frame that edits one user's properties. Every control is filled from user through
 * ut.inherit_value using the same times[0], server and server_path.
 *
 * Swing form for editing one user's Properties. Inherited values carry an "i*" prefix or a "1"
 * flag. IP rules are kept as list entries of the form "A" or "D" + start + "," + stop.
 *
 * The component where user data is managed.
 *
 * Swing editor for one server's users. Every write goes either to the remote queue (fake_server)
 * or to local files through the plugin.
 */
public class UserManager extends JFrame {
    /**
     * JFrame is Serializable, so a fixed ID keeps the serialized form stable across recompiles.
     * MyRenderer declares its own ID because it is also a Serializable component.
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Every component is created at its declaration, so none is null when jbInit runs. jbInit only
	 * sets properties, nests components and attaches listeners.
	 * ---------------------------------------------------------------------
	 * Swing components
	 * ---------------------------------------------------------------------
	 * Holds the true or false value for requiring FTP over SSL/TLS (FTPS)
	 */
	JCheckBox require_encryption_c = new JCheckBox();
	/**
	 * Holds the true or false value for making a user settings the true defaults or in inherit mode
	 */
	JCheckBox i_require_encryption = new JCheckBox();
	/**
	 * Holds the true or false value for making a user settings the true defaults or in inherit mode
	 */
	JCheckBox i_email_event = new JCheckBox();
    JButton pick_sound_button = new JButton();

    JButton add_button = new JButton();
    JScrollPane tree_pane = new JScrollPane();


    JTree tree = new JTree();
    JButton copy_button = new JButton();
    JButton remove_button = new JButton();

    JTabbedPane main_tabs = new JTabbedPane();
    JPanel Setup = new JPanel();
	/**
	 * Holds the user's password
	 */
	JPasswordField password_field = new JPasswordField();
	/**
	 * Selected when the password is the auto-set-on-login marker
	 */
	JCheckBox auto_set_pass = new JCheckBox();
	/**
	 * Holds the username value
	 */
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
	/**
	 * The inherit or reset to defaults for the root directory and directory list
	 */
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
	/**
	 * The number of seconds a user is allowed to remain logged in for
	 */
	JTextField max_login_time_field = new JTextField();
    JLabel jLabel4 = new JLabel();
    JLabel jLabel5 = new JLabel();
	/**
	 * The number of seconds a user is allowed to remain idle for
	 */
	JTextField max_idle_time_field = new JTextField();
    JLabel jLabel6 = new JLabel();
    JLabel jLabel7 = new JLabel();
	/**
	 * The number of bytes per second the user will be allowed to upload, up to any server bandwidth limit
	 */
	JTextField speed_limit_upload_field = new JTextField();
    JLabel jLabel8 = new JLabel();
    JLabel jLabel9 = new JLabel();
	/**
	 * The number of bytes per second the user will be allowed to download, up to any server bandwidth limit
	 */
	JTextField speed_limit_download_field = new JTextField();
    JLabel jLabel10 = new JLabel();
	/**
	 * The inherit or reset to defaults for max login time allowed for a user
	 */
	JCheckBox i_max_login_time = new JCheckBox();
	/**
	 * The inherit or reset to defaults for max idle time allowed for a user's session
	 */
	JCheckBox i_max_idle_time = new JCheckBox();
	/**
	 * The inherit or reset to defaults for speed limit upload per user
	 */
	JCheckBox i_speed_limit_upload = new JCheckBox();
	/**
	 * The inherit or reset to defaults for speed limit download per user
	 */
	JCheckBox i_speed_limit_download = new JCheckBox();
	/**
	 * The value of the user's ratio, that being upload to download
	 */
	JTextField ratio_field = new JTextField();
    JLabel jLabel15 = new JLabel();
    JLabel jLabel16 = new JLabel();
    JLabel jLabel17 = new JLabel();
	/**
	 * The inherit or reset to defaults for the user ratio
	 */
	JCheckBox i_ratio = new JCheckBox();
	/**
	 * Whether the user's ratio setting is permanent
	 */
	JCheckBox ratio_field_permanent = new JCheckBox();
    JButton reset_perm_ratio_button = new JButton();
    JLabel jLabel11 = new JLabel();
    JLabel bytes_up_label = new JLabel();
    JLabel bytes_down_label = new JLabel();
    JLabel jLabel19 = new JLabel();
	/**
	 * The maximum number of bytes the user is allowed to download
	 */
	JTextField max_download_amount_field = new JTextField();
    JLabel jLabel20 = new JLabel();
	/**
	 * The inherit or reset to defaults for the max download allowed per user
	 */
	JCheckBox i_max_download_amount = new JCheckBox();
	/**
	 * The inherit or reset to defaults for MacBinary features.
	 */
	JCheckBox i_macb_on = new JCheckBox();
	/**
	 * Enables the MacBinary encoding if set to true, false otherwise
	 */
	JCheckBox macb_on_checkbox = new JCheckBox();
	/**
	 * The inherit or reset to defaults for account expiration dates
	 */
	JCheckBox i_account_expire = new JCheckBox();
    JLabel jLabel12 = new JLabel();
    JLabel jLabel21 = new JLabel();
    JTextField account_expire_field_temp = new JTextField();
	/**
	 * The setting for partial download allowances/disallowances
	 */
	JCheckBox partial_download_checkbox = new JCheckBox();
	/**
	 * The setting for deletion of the account at specified date
	 */
	JCheckBox account_expire_delete = new JCheckBox();
    JCheckBox account_expire_roll = new JCheckBox();
	/**
	 * The inherit or reset to defaults for partial download allowances/disallowances
	 */
	JCheckBox i_partial_download = new JCheckBox();
    JLabel account_expire_field = new JLabel();
    JButton account_expire_button = new JButton();
    JTextField account_expire_hours_field_temp = new JTextField();
    JLabel jLabel39 = new JLabel();
	/**
	 * Enables the MacBinary encoding forced on mode for all files downloaded by user if set to true, false otherwise
	 */
	JCheckBox macb_always_checkbox = new JCheckBox();
	/**
	 * The inherit or reset to defaults for partial file purging per user allowances/disallowances
	 */
	JCheckBox i_purge_partial = new JCheckBox();
	/**
	 * The number of days before each partial file, per user, is purged
	 */
	JTextField purge_partial_days_field = new JTextField();

    JLabel jLabel37 = new JLabel();
    JLabel jLabel38 = new JLabel();
	/**
	 * The inherit or reset to defaults for file purging per user allowances/disallowances
	 */
	JCheckBox i_purge = new JCheckBox();
    JLabel jLabel41 = new JLabel();
	/**
	 * The number of days before each file, per user is purged
	 */
	JTextField purge_days_field = new JTextField();

    JLabel jLabel42 = new JLabel();
	/**
	 * The directory purged partial files are moved to instead of being deleted
	 */
	JTextField purge_partial_move_to_field = new JTextField();
    JLabel jLabel43 = new JLabel();
	/**
	 * Set to true to delete files that are partials after the allotted number of days, false otherwise
	 */
	JCheckBox purge_partial_delete_checkbox = new JCheckBox();
	/**
	 * Set to true to delete files after the allotted number of days, false otherwise
	 */
	JCheckBox purge_delete_checkbox = new JCheckBox();
	/**
	 * The directory purged files are moved to instead of being deleted
	 */
	JTextField purge_move_to_field = new JTextField();

    JLabel jLabel44 = new JLabel();
	/**
	 * Inherit or reset to defaults for the IRC features
	 */
	JCheckBox i_irc = new JCheckBox();
	/**
	 * The IRC pass setting for the user
	 */
	JCheckBox irc_pass_c = new JCheckBox();
	/**
	 * The inherit or reset to defaults for the calculate real sizes feature
	 */
	JCheckBox i_dir_calc = new JCheckBox();
	/**
	 * Allow/disallow feature for the real sizes of folders to be calculated
	 */
	JCheckBox dir_calc_c = new JCheckBox();
	/**
	 * A flag that turns the MacBinary encoding forced to off for all files downloaded by user if set to true, false otherwise
	 */
	JCheckBox macb_always_d_checkbox = new JCheckBox();
	/**
	 * The minimum speed per user to allow downloads to take place on the server within.
	 */
	JTextField min_download_speed_field = new JTextField();
    JLabel jLabel48 = new JLabel();
    JLabel jLabel49 = new JLabel();
	/**
	 * The inherit or reset to defaults for minimum speed limiting per user download
	 */
	JCheckBox i_min_download_speed = new JCheckBox();

    JPanel Login_Restrictions = new JPanel();
    JLabel jLabel24 = new JLabel();
    JLabel jLabel22 = new JLabel();
	/**
	 * The inherit value for the allowed days of the week of the user
	 */
	JCheckBox i_day_of_week_allow = new JCheckBox();
	/**
	 * The inherit value for the IP restrictions for the user to login
	 */
	JCheckBox i_ip_list = new JCheckBox();
	/**
	 * The maximum number of logins allowed for the user
	 */
	JTextField max_logins_field = new JTextField();
    JLabel jLabel2 = new JLabel();
    JLabel jLabel1 = new JLabel();
	/**
	 * The inherit or reset to defaults for the maximum number of logins of the user
	 */
	JCheckBox i_max_logins = new JCheckBox();
    JLabel jLabel14 = new JLabel();
    JLabel jLabel18 = new JLabel();
	/**
	 * The maximum number of logins allowed per IP address
	 */
	JTextField max_logins_ip_field = new JTextField();
	/**
	 * The inherit or reset to defaults for the maximum number of logins per IP address, also used for the auto kick setting
	 */
	JCheckBox i_max_logins_ip = new JCheckBox();
    JScrollPane ip_restrictions_pane = new JScrollPane();
    JList ip_list_field = new JList();
	/**
	 * The day of the week 1 allowance for the user to login or not.
	 */
	JCheckBox day_of_week1 = new JCheckBox();
	/**
	 * The day of the week 2 allowance for the user to login or not.
	 */
	JCheckBox day_of_week2 = new JCheckBox();
	/**
	 * The day of the week 3 allowance for the user to login or not.
	 */
	JCheckBox day_of_week3 = new JCheckBox();
	/**
	 * The day of the week 4 allowance for the user to login or not.
	 */
	JCheckBox day_of_week4 = new JCheckBox();
	/**
	 * The day of the week 5 allowance for the user to login or not.
	 */
	JCheckBox day_of_week5 = new JCheckBox();
	/**
	 * The day of the week 6 allowance for the user to login or not.
	 */
	JCheckBox day_of_week6 = new JCheckBox();
	/**
	 * The day of the week 7 allowance for the user to login or not.
	 */
	JCheckBox day_of_week7 = new JCheckBox();
    JButton add_ip_restriction_button = new JButton();
	/**
	 * The auto kick setting for the per IP address login limit
	 */
	JCheckBox logins_ip_auto_kick_c = new JCheckBox();
    JButton remove_ip_restriction_button = new JButton();
    JButton edit_ip_restriction_button = new JButton();

	/**
	 * The inherit or reset to defaults for the ignore max logins setting
	 */
	JCheckBox i_ignore_max_logins = new JCheckBox();
	/**
	 * When set to true, all login limits for a user/ip address on the server by that user will be ignored
	 */
	JCheckBox ignore_max_logins_c = new JCheckBox();

    JLabel jLabel45 = new JLabel();

	/**
	 * The root directory of the user's file data
	 */
	JTextField root_dir_field = new JTextField();
    JLabel jLabel46 = new JLabel();
    JLabel jLabel29 = new JLabel();
    JLabel jLabel30 = new JLabel();

    JPanel Messages = new JPanel();

	/**
	 * The inherit or reset to defaults for the welcome message
	 */
	JCheckBox i_welcome_message = new JCheckBox();
    JLabel jLabel13 = new JLabel();

    JScrollPane welcome_message_scroll_pane = new JScrollPane();
	/**
	 * The welcome message field for this user
	 */
	JEditorPane welcome_message_field = new JEditorPane();

    JPanel Admin_Settings = new JPanel();

	/**
	 * The allow version site command setting
	 */
	JCheckBox s_version = new JCheckBox();
	/**
	 * The allow site users output command
	 */
	JCheckBox s_users = new JCheckBox();
	/**
	 * The site kick allow setting
	 */
	JCheckBox s_kick = new JCheckBox();
	/**
	 * The site kickban allow setting
	 */
	JCheckBox s_kickban = new JCheckBox();
	/**
	 * The site pass allow setting
	 */
	JCheckBox s_pass = new JCheckBox();
	/**
	 * Allow site zip command functions for this user
	 */
	JCheckBox s_zip = new JCheckBox();
	/**
	 * The ability to disappear from detection of site users command
	 */
	JCheckBox s_invisible = new JCheckBox();
	/**
	 * Whether the user can issue a site quit command or not for their own session
	 */
	JCheckBox s_quit = new JCheckBox();

	/**
	 * Turns inherit on/off for the site settings
	 */
	JCheckBox i_site = new JCheckBox();
    JLabel jLabel35 = new JLabel();
    JLabel jLabel36 = new JLabel();

	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca1 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca0 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca2 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca3 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca5 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca6 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca7 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca8 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca9 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca4 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca10 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca11 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca12 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca13 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca14 = new JCheckBox();
    JLabel jLabel47 = new JLabel();
    JLabel jLabel28 = new JLabel();
	/**
	 * Operator rights; its action command is added to the site settings when selected
	 */
	JCheckBox i_op = new JCheckBox();
	/**
	 * Invite rights; its action command is added to the site settings when selected
	 */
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



     //EMAIL
     JTextField    email_dir_data = new JTextField();
    JButton email_add_button = new JButton();
    JLabel emailVariablesLabel = new JLabel();
     JTextField    email_from_data = new JTextField();
    JScrollPane email_body_pane = new JScrollPane();
     JComboBox     email_command_data = new JComboBox();
    JLabel FTPUsersDirLabel = new JLabel();

     JList event_email_list = new JList();
    JLabel emailSubjectLabel = new JLabel();
    JLabel jLabel210 = new JLabel();


     JButton     email_apply_button = new JButton();
     JTextField    email_username_data = new JTextField();
     JTextField    email_smtp_data = new JTextField();
     JTextArea      email_body_data = new JTextArea();
    JLabel FTPCommandLabel = new JLabel();
    JTextArea jTextArea1 = new JTextArea();
    JButton email_copy_button = new JButton();
    JLabel emailToLabel = new JLabel();
    JButton email_remove_button = new JButton();
     JTextField    email_subject_data = new JTextField();
     JTextField    email_to_data = new JTextField();
    JLabel jLabel310 = new JLabel();
    JScrollPane email_list_pane = new JScrollPane();
     JPasswordField  email_password_data = new JPasswordField();
    JLabel jLabel31 = new JLabel();
    JLabel jLabel311 = new JLabel();
     JButton     test_email_button = new JButton();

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
     * The users root is shown, while the LOCAL and VIRTUAL roots are hidden by setupPart2.
     */
    DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Users & Groups"));
    DefaultTreeModel local_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("LOCAL"));
    DefaultTreeModel virtual_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("VIRTUAL"));
    /**
     * Starts null, like remote_dir_editing and dirs below. Any reader must handle null until a
     * value is assigned.
     * Set to null at the end of every save_data, so a second save_data call without loading a user
     * does nothing.
     * Stays null until a user is loaded. set_inherit_checkboxes reads it directly.
     * The currently active user data in an internal properties object
     */
    Properties user = null;

    Properties remote_dir_editing = null;
    Properties all_users = new Properties();
    /**
     * Placeholder child whose user object is null. DefaultMutableTreeNode.toString() returns null
     * for it, and MyRenderer draws such nodes without an icon.
     * Its user object is null, so toString() returns null and MyRenderer draws it without an icon.
     */
    DefaultMutableTreeNode null_node = new DefaultMutableTreeNode(null);
    DefaultListModel time_listing = new DefaultListModel();
   /**
    * times[0] is the index used for listings and for loading dependents; a length of exactly 96
    * makes save_data write the user in the not-by-time form.
    * Starts null, so code that reads it must check for null before indexing it.
    */
   int[] times;
    String origin = "";
    String local_sort_type = "type";
    String virtual_sort_type = "type";

    boolean disable_time_update = false;
    dir_cache virtual_cache = new dir_cache(true);
   /**
    * semaphore1 guards do_virtual_refresh and semaphore2 guards do_local_update: 0 means free, 1
    * means a refresh is running.
    */
   int semaphore1 = 0;
    int semaphore2 = 0;
    /**
     * Vector and Properties synchronize each single call, so one add or get is atomic even with
     * the listing and load threads running. A check followed by an update is not atomic and needs
     * its own lock.
     * Holds dir_list-shaped entries whose dirs are relative, so paste can prefix them with the
     * target dir.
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
     * user_bytes_sent is shown and edited as "Download Bytes", and user_bytes_received as "Upload
     * Bytes".
     */
    long user_bytes_sent = 0;
    long user_bytes_received = 0;
  /**
   * "0" is the value the delete check treats as having no expiry date.
   */
  String account_expire_field_str = "0";

    /**
     * Each entry is a Properties with the keys dir, name, privs, type and data; an RD entry also
     * holds more_items.
     */
    Vector dir_list = new Vector();
    Properties dirs = null;
    String drag_name = "";

    int start_x = 0;
    int start_y = 0;
    int x_offset = 0;
    int y_offset = 0;

    common2 common_code = new common2(false);
    plugin plugin_obj = new plugin();
    Properties inheritance = new Properties();
   /**
    * When true, every read and write goes through ut's remote calls or ut.client_queue; when
    * false, plugin_obj works on server_path directly.
    */
   public boolean fake_server = false;
    public boolean fake_user_server = false;
   /**
    * Another thread answers remote listing requests here by setting "list" and changing
    * "local_listing_ready" from "false".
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
    Vector user_group_listing = null;
    public StringBuffer remoteActivity = null;
    DefaultListModel email_list_model = new DefaultListModel();
    /**
     * The edit and remove handlers index this model with ip_list_field's selected index, so both
     * must hold entries in the same order.
     */
    DefaultListModel ip_restrictions_model = new DefaultListModel();
   /**
    * sfv1, sfv2 and sfv3 must be built exactly as save_data builds its checksums, or the save
    * prompt appears even when nothing changed.
    */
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
;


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


	// Sets up all components, the layout and the event listeners of the window.
	public void jbInit() throws Exception {
		add_button.setToolTipText("Create new user.");
		add_button.setVisible(true);
		add_button.setSize(new Dimension(20, 20));
		// Controls use Arial 12, and the denser fields and small
		// labels use Arial 10.
		add_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		add_button.setLocation(new Point(20, 0));
		tree_pane.setSize(new Dimension(150, 400));
		tree_pane.setLocation(new Point(0, 20));
		tree_pane.setVisible(true);
		tree.setVisible(true);
		tree.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		copy_button.setToolTipText("Duplicate user.");
		copy_button.setVisible(true);
		copy_button.setSize(new Dimension(20, 20));
		copy_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		copy_button.setLocation(new Point(60, 0));
		remove_button.setToolTipText("Delete user.");
		remove_button.setVisible(true);
		remove_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		main_tabs.setSize(new Dimension(660, 420));
		main_tabs.setLocation(new Point(220, 0));
		main_tabs.setVisible(true);
		main_tabs.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		Setup.setVisible(true);
		Setup.setLayout(gridLayout3);
		password_field.setVisible(true);
		password_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		password_field.setBounds(new Rectangle(66, 28, 130, 25));
		auto_set_pass.setVisible(true);
		auto_set_pass.setText("Auto set on next login.");
		auto_set_pass.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// Sits right of the password field, which ends at x 196.
		auto_set_pass.setBounds(new Rectangle(198, 30, 160, 20));
		username_field.setVisible(true);
		username_field.setSize(new Dimension(127, 25));
		username_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		username_field.setLocation(new Point(71, 8));
		username_field.setBounds(new Rectangle(66, 3, 130, 25));
		// The username and password rows are 25 pixels apart (y 3 and 28) and fit inside the
		// 55-pixel jPanel8 strip.
		jUsernameLabel.setBounds(new Rectangle(4, 3, 66, 20));
		jUsernameLabel.setVisible(true);
		jUsernameLabel.setText("Username:");
		jUsernameLabel.setForeground(Color.black);
		jUsernameLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		jUsernameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		jUsernameLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jPasswordLabel.setBounds(new Rectangle(4, 28, 60, 20));
		jPasswordLabel.setVisible(true);
		jPasswordLabel.setText("Password:");
		jPasswordLabel.setForeground(Color.black);
		jPasswordLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		jPasswordLabel.setHorizontalAlignment(SwingConstants.LEFT);
		jPasswordLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		local_tree_pane.setSize(new Dimension(190, 289));
		local_tree_pane.setLocation(new Point(8, 88));
		local_tree_pane.setVisible(true);
		local_tree_pane.setPreferredSize(new Dimension(200, 382));
		local_tree.setToolTipText("Local files/directories.");
		local_tree.setVisible(true);
		local_tree.setForeground(Color.black);
		local_tree.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// The root node is hidden, so its children show as the top level of the tree.
		local_tree.setRootVisible(false);
		virtual_tree_pane.setSize(new Dimension(190, 290));
		virtual_tree_pane.setLocation(new Point(238, 87));
		virtual_tree_pane.setVisible(true);
		virtual_tree_pane.setPreferredSize(new Dimension(200, 382));
		virtual_tree
				.setToolTipText("Virtual files/directories. (Use ctr-c, ctr-v, ctr-x for more manipulation.)");
		virtual_tree.setVisible(true);
		// The virtual tree allows in-place editing of node labels. The tooltip also points to the
		// copy, cut and paste keys.
		virtual_tree.setEditable(true);
		virtual_tree.setForeground(Color.black);
		virtual_tree.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		virtual_tree.setRootVisible(false);
		local_path.setSize(new Dimension(190, 20));
		local_path.setLocation(new Point(8, 57));
		local_path.setVisible(true);
		virtual_path.setSize(new Dimension(190, 20));
		virtual_path.setLocation(new Point(238, 57));
		virtual_path.setVisible(true);
		jLabel25.setSize(new Dimension(190, 20));
		jLabel25.setLocation(new Point(238, 37));
		jLabel25.setVisible(true);
		jLabel25.setText("Users Stuff");
		jLabel25.setForeground(Color.black);
		jLabel25.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel25.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel26.setSize(new Dimension(190, 20));
		jLabel26.setLocation(new Point(8, 37));
		jLabel26.setVisible(true);
		jLabel26.setText("Your Stuff");
		jLabel26.setForeground(Color.black);
		jLabel26.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel26.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		delete_hide_item_button.setAlignmentY((float) 0.0);
		delete_hide_item_button.setToolTipText("Remove, or hide item.");
		delete_hide_item_button.setVisible(true);
		delete_hide_item_button.setRolloverEnabled(false);
		delete_hide_item_button.setBounds(new Rectangle(2, 83, 25, 25));
		delete_hide_item_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		add_remote_button.setAlignmentY((float) 0.0);
		add_remote_button.setToolTipText("Create new remote item.");
		add_remote_button.setVisible(true);
		add_remote_button.setRolloverEnabled(false);
		add_remote_button.setBounds(new Rectangle(2, 43, 25, 25));
		add_remote_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		reset_hidden_button.setAlignmentY((float) 0.0);
		reset_hidden_button.setToolTipText("Show hidden items.");
		reset_hidden_button.setVisible(true);
		reset_hidden_button.setRolloverEnabled(false);
		reset_hidden_button.setBounds(new Rectangle(2, 63, 25, 25));
		reset_hidden_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		add_subdir_button.setAlignmentY((float) 0.0);
		add_subdir_button.setToolTipText("Create new directory.");
		add_subdir_button.setVisible(true);
		add_subdir_button.setRolloverEnabled(false);
		add_subdir_button.setBounds(new Rectangle(2, 23, 25, 25));
		add_subdir_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		rename_item_button.setAlignmentY((float) 0.0);
		rename_item_button.setToolTipText("Edit properties.");
		rename_item_button.setVisible(true);
		rename_item_button.setRolloverEnabled(false);
		rename_item_button.setBounds(new Rectangle(2, 3, 25, 25));
		rename_item_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		reset_privs.setToolTipText("Clear any privs for this item and revert it back to inheriting.");
		reset_privs.setVisible(true);
		reset_privs.setBounds(new Rectangle(5, 5, 210, 20));
		reset_privs.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		reset_privs.setText("Inherit / Reset");
		// Permission boxes form two columns in jPanel7. The left one is at x 5 with rows every 20
		// pixels from y 25 to 265; the right one is at x 95 from y 25 down to the quota field at
		// 205. Adding a box means shifting the rows below it.
		read_c.setToolTipText("Read access for file/dir.");
		read_c.setVisible(true);
		read_c.setOpaque(false);
		read_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		read_c.setText("Download");
		read_c.setBounds(new Rectangle(5, 25, 90, 20));
		write_c.setToolTipText("Write access for dir.");
		write_c.setVisible(true);
		write_c.setOpaque(false);
		write_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		write_c.setText("Upload");
		write_c.setBounds(new Rectangle(5, 45, 70, 20));
		delete_c.setToolTipText("Can delete files.");
		delete_c.setVisible(true);
		delete_c.setOpaque(false);
		delete_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		delete_c.setText("Delete");
		delete_c.setBounds(new Rectangle(5, 85, 70, 20));
		view_c.setToolTipText("Can see listing inside folder?");
		view_c.setVisible(true);
		view_c.setOpaque(false);
		view_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		view_c.setText("View");
		view_c.setBounds(new Rectangle(5, 65, 70, 20));
		resume_c.setToolTipText("Can resume downloads/uploads.");
		resume_c.setVisible(true);
		resume_c.setOpaque(false);
		resume_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		resume_c.setText("Resume");
		resume_c.setBounds(new Rectangle(5, 165, 88, 20));
		rename_c.setToolTipText("Can rename/move files/dirs.");
		rename_c.setVisible(true);
		rename_c.setOpaque(false);
		rename_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		rename_c.setText("Rename");
		rename_c.setBounds(new Rectangle(5, 145, 87, 20));
		i_dir.setToolTipText("Inherit dir structure from group if checked.");
		i_dir.setVisible(true);
		i_dir.setSize(new Dimension(35, 20));
		i_dir.setRolloverEnabled(false);
		i_dir.setOpaque(false);
		i_dir.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_dir.setText(">");
		i_dir.setBackground(Color.lightGray);
		i_dir.setLocation(new Point(208, 57));
		mkd_c.setToolTipText("Can create dirs.");
		mkd_c.setVisible(true);
		mkd_c.setOpaque(false);
		mkd_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		mkd_c.setText("Make Dir");
		mkd_c.setBounds(new Rectangle(5, 125, 80, 20));
		rmd_c.setToolTipText("Can delete dirs.");
		rmd_c.setVisible(true);
		rmd_c.setOpaque(false);
		rmd_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		rmd_c.setText("Delete Dir");
		rmd_c.setBounds(new Rectangle(5, 105, 90, 20));
		ratio_c.setToolTipText("File is immune to ratio settings.");
		ratio_c.setVisible(true);
		ratio_c.setOpaque(false);
		ratio_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ratio_c.setText("Free Ratio");
		ratio_c.setBounds(new Rectangle(95, 145, 90, 20));
		sfv_c.setToolTipText("Generate completness data for .sfv, and require .sfv's.");
		sfv_c.setVisible(true);
		sfv_c.setOpaque(false);
		sfv_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		sfv_c.setText(".sfv Scan/List");
		sfv_c.setBounds(new Rectangle(5, 225, 110, 20));
		invisible_c.setToolTipText("Can see this in current listing?");
		invisible_c.setVisible(true);
		invisible_c.setOpaque(false);
		invisible_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		invisible_c.setText("Invisible");
		invisible_c.setBounds(new Rectangle(5, 185, 87, 20));
		del_sfv_c.setToolTipText("Delete uploads that fail final CRC32 .sfv check.");
		del_sfv_c.setVisible(true);
		del_sfv_c.setOpaque(false);
		del_sfv_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		del_sfv_c.setText(".sfv Delete Bad");
		del_sfv_c.setBounds(new Rectangle(5, 245, 110, 20));
		steal_c.setToolTipText("Another username can resume another usersname's upload.");
		steal_c.setVisible(true);
		steal_c.setOpaque(false);
		steal_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		steal_c.setText("Steal Upload");
		steal_c.setBounds(new Rectangle(95, 165, 110, 20));
		purge_partial_c
				.setToolTipText("Purge partial uploads in this dir...see more settings.");
		purge_partial_c.setVisible(true);
		purge_partial_c.setOpaque(false);
		purge_partial_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		purge_partial_c.setText("Purge Partial");
		purge_partial_c.setBounds(new Rectangle(95, 25, 100, 20));
		purge_c.setToolTipText("Purge uploads in this dir...see more settings.");
		purge_c.setVisible(true);
		purge_c.setOpaque(false);
		purge_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		purge_c.setText("Purge All");
		purge_c.setBounds(new Rectangle(95, 45, 100, 20));
		pasv_c.setToolTipText("Guess what server for remote items with PASV transfers.");
		pasv_c.setVisible(true);
		pasv_c.setOpaque(false);
		pasv_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		pasv_c.setText("PASV guessing");
		pasv_c.setBounds(new Rectangle(95, 65, 130, 20));
		stream_c.setToolTipText("Don't do FXP transfers in this dir...stream through server (more secure).");
		stream_c.setVisible(true);
		stream_c.setOpaque(false);
		stream_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		stream_c.setText("Always stream");
		stream_c.setBounds(new Rectangle(95, 85, 130, 20));
		stop_dup_c.setToolTipText("Deny uploads if a dup file exists elsewhere.");
		stop_dup_c.setVisible(true);
		stop_dup_c.setOpaque(false);
		stop_dup_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		stop_dup_c.setText("Stop Duplicates");
		stop_dup_c.setBounds(new Rectangle(95, 105, 130, 20));
		bypass_q_c.setToolTipText("Bypass queue setting and let transfer start instantly.");
		bypass_q_c.setVisible(true);
		bypass_q_c.setOpaque(false);
		bypass_q_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		bypass_q_c.setText("Bypass queue");
		bypass_q_c.setBounds(new Rectangle(95, 125, 130, 20));
		req_sfv_c.setToolTipText("Require .sfv file first.");
		req_sfv_c.setVisible(true);
		req_sfv_c.setOpaque(false);
		req_sfv_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		req_sfv_c.setText(".sfv required");
		req_sfv_c.setBounds(new Rectangle(5, 265, 110, 20));
		encode_c.setToolTipText("Always encode this file on transfers.");
		encode_c.setVisible(true);
		encode_c.setOpaque(false);
		encode_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		encode_c.setText("Encode");
		encode_c.setBounds(new Rectangle(5, 205, 89, 20));
		quota_field.setToolTipText("Leave blank for no quota.");
		quota_field.setVisible(true);
		quota_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		quota_field.setBounds(new Rectangle(95, 205, 70, 20));
		quota_label.setBounds(new Rectangle(95, 185, 80, 20));
		quota_label.setVisible(true);
		quota_label.setText("Quota: (MB)");
		quota_label.setForeground(Color.black);
		quota_label.setHorizontalAlignment(SwingConstants.LEFT);
		quota_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// Tab pages start hidden. The tabbed pane shows only the selected page, and
		// setSelectedIndex(0) at the end picks Setup.
		More_Settings.setVisible(false);
		// With no layout manager, each child needs its own size and location relative to this
		// panel. A child added without them has zero size and never shows.
		More_Settings.setLayout(null);
		jLabel3.setSize(new Dimension(160, 15));
		jLabel3.setLocation(new Point(38, 5));
		jLabel3.setVisible(true);
		jLabel3.setText("Max Login Time:");
		jLabel3.setForeground(Color.black);
		jLabel3.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel3.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel3.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		max_login_time_field.setToolTipText("In minutes.  Zero means infinite.");
		max_login_time_field.setVisible(true);
		max_login_time_field.setSize(new Dimension(50, 20));
		max_login_time_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		max_login_time_field.setLocation(new Point(38, 18));
		jLabel4.setSize(new Dimension(140, 20));
		jLabel4.setLocation(new Point(88, 18));
		jLabel4.setVisible(true);
		jLabel4.setText("(in minutes, 0=infinite)");
		jLabel4.setForeground(Color.black);
		jLabel4.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel4.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel4.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel5.setSize(new Dimension(130, 20));
		jLabel5.setLocation(new Point(38, 38));
		jLabel5.setVisible(true);
		jLabel5.setText("Max Idle Time:");
		jLabel5.setForeground(Color.black);
		jLabel5.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel5.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel5.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		max_idle_time_field.setToolTipText("In minutes.  Zero means infinite.");
		max_idle_time_field.setVisible(true);
		max_idle_time_field.setSize(new Dimension(50, 20));
		max_idle_time_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		max_idle_time_field.setLocation(new Point(38, 58));
		jLabel6.setSize(new Dimension(140, 20));
		jLabel6.setLocation(new Point(88, 58));
		jLabel6.setVisible(true);
		jLabel6.setText("(in minutes, 0=infinite)");
		jLabel6.setForeground(Color.black);
		jLabel6.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel6.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel6.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel7.setSize(new Dimension(160, 15));
		jLabel7.setLocation(new Point(38, 78));
		jLabel7.setVisible(true);
		jLabel7.setText("Max Upload Speed");
		jLabel7.setForeground(Color.black);
		jLabel7.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel7.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel7.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		speed_limit_upload_field.setToolTipText("In K/sec.  Zero means infinite.");
		speed_limit_upload_field.setVisible(true);
		speed_limit_upload_field.setSize(new Dimension(60, 20));
		speed_limit_upload_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		speed_limit_upload_field.setLocation(new Point(38, 97));
		jLabel8.setSize(new Dimension(120, 20));
		jLabel8.setLocation(new Point(98, 98));
		jLabel8.setVisible(true);
		jLabel8.setText("(K/sec, 0=infinite)");
		jLabel8.setForeground(Color.black);
		jLabel8.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel8.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel8.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel9.setSize(new Dimension(160, 15));
		jLabel9.setLocation(new Point(38, 118));
		jLabel9.setVisible(true);
		jLabel9.setText("Max Download Speed");
		jLabel9.setForeground(Color.black);
		jLabel9.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel9.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel9.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		speed_limit_download_field.setToolTipText("In K/sec.  Zero means infinite.");
		speed_limit_download_field.setVisible(true);
		speed_limit_download_field.setSize(new Dimension(60, 20));
		speed_limit_download_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		speed_limit_download_field.setLocation(new Point(38, 138));
		jLabel10.setSize(new Dimension(130, 20));
		jLabel10.setLocation(new Point(98, 138));
		jLabel10.setVisible(true);
		jLabel10.setText("(K/sec, 0=infinite)");
		jLabel10.setForeground(Color.black);
		jLabel10.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel10.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel10.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// Each i_ box is labelled ">" and, per its tooltip, makes the user inherit the group's
		// value when checked. It sits in a narrow column left of the setting it governs: x 0 for
		// the left column of this tab and x 258 for the right one.
		i_max_login_time.setVisible(true);
		i_max_login_time.setSize(new Dimension(40, 22));
		i_max_login_time.setRolloverEnabled(false);
		i_max_login_time.setOpaque(false);
		i_max_login_time
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_max_login_time.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_max_login_time.setText(">");
		i_max_login_time.setBackground(Color.lightGray);
		i_max_login_time.setLocation(new Point(0, 0));
		i_max_idle_time.setVisible(true);
		i_max_idle_time.setSize(new Dimension(40, 20));
		i_max_idle_time.setRolloverEnabled(false);
		i_max_idle_time.setOpaque(false);
		i_max_idle_time
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_max_idle_time.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_max_idle_time.setText(">");
		i_max_idle_time.setBackground(Color.lightGray);
		i_max_idle_time.setLocation(new Point(0, 40));
		i_speed_limit_upload.setVisible(true);
		i_speed_limit_upload.setSize(new Dimension(40, 20));
		i_speed_limit_upload.setRolloverEnabled(false);
		i_speed_limit_upload.setOpaque(false);
		i_speed_limit_upload
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_speed_limit_upload.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_speed_limit_upload.setText(">");
		i_speed_limit_upload.setBackground(Color.lightGray);
		i_speed_limit_upload.setLocation(new Point(0, 75));
		i_speed_limit_download.setVisible(true);
		i_speed_limit_download.setSize(new Dimension(40, 20));
		i_speed_limit_download.setRolloverEnabled(false);
		i_speed_limit_download.setOpaque(false);
		i_speed_limit_download
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_speed_limit_download.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_speed_limit_download.setText(">");
		i_speed_limit_download.setBackground(Color.lightGray);
		i_speed_limit_download.setLocation(new Point(0, 115));
		// The field holds the left side of the ratio and jLabel17 prints "to 1" beside it, so
		// entering 5 reads 5 to 1. jLabel16 marks 0 as infinite.
		ratio_field.setToolTipText("Like as in 10 to 1 ratio, or 5 to 1 ratio.");
		ratio_field.setVisible(true);
		ratio_field.setSize(new Dimension(50, 20));
		ratio_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ratio_field.setLocation(new Point(38, 238));
		jLabel15.setSize(new Dimension(170, 20));
		jLabel15.setLocation(new Point(38, 217));
		jLabel15.setVisible(true);
		jLabel15.setText("Download to Upload Ratio");
		jLabel15.setForeground(Color.black);
		jLabel15.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel15.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel15.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel16.setSize(new Dimension(70, 19));
		jLabel16.setLocation(new Point(38, 257));
		jLabel16.setVisible(true);
		jLabel16.setText("(0=infinite)");
		jLabel16.setForeground(Color.black);
		jLabel16.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel16.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel16.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel17.setSize(new Dimension(30, 15));
		jLabel17.setLocation(new Point(88, 238));
		jLabel17.setVisible(true);
		jLabel17.setText("to 1");
		jLabel17.setForeground(Color.black);
		jLabel17.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel17.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel17.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_ratio.setVisible(true);
		i_ratio.setSize(new Dimension(40, 20));
		i_ratio.setRolloverEnabled(false);
		i_ratio.setOpaque(false);
		i_ratio
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_ratio.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_ratio.setText(">");
		i_ratio.setBackground(Color.lightGray);
		i_ratio.setLocation(new Point(0, 220));
		ratio_field_permanent.setToolTipText("Gets saved to users.dat file so next time the log in it still exists.");
		ratio_field_permanent.setVisible(true);
		ratio_field_permanent.setSize(new Dimension(140, 20));
		ratio_field_permanent.setHorizontalTextPosition(SwingConstants.RIGHT);
		ratio_field_permanent.setRolloverEnabled(false);
		ratio_field_permanent.setOpaque(false);
		ratio_field_permanent.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ratio_field_permanent.setText("Permanent Ratio?");
		ratio_field_permanent.setBackground(Color.lightGray);
		ratio_field_permanent.setLocation(new Point(118, 237));
		reset_perm_ratio_button.setAlignmentY((float) 0.0);
		reset_perm_ratio_button.setToolTipText("Clear out the permanent ratio and have it start again.");
		reset_perm_ratio_button.setVisible(true);
		reset_perm_ratio_button.setSize(new Dimension(140, 20));
		reset_perm_ratio_button.setHorizontalTextPosition(SwingConstants.LEFT);
		reset_perm_ratio_button.setRolloverEnabled(false);
		reset_perm_ratio_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		reset_perm_ratio_button.setText("Edit Credits");
		reset_perm_ratio_button.setLocation(new Point(98, 255));
		jLabel11.setSize(new Dimension(180, 15));
		jLabel11.setLocation(new Point(38, 277));
		jLabel11.setVisible(true);
		jLabel11.setText("Bytes Up / Bytes Down Stats");
		jLabel11.setForeground(Color.black);
		jLabel11.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel11.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel11.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// Up and down totals share one row: up at x 38 and down at x 108, both starting at 0K.
		bytes_up_label.setSize(new Dimension(60, 15));
		bytes_up_label.setLocation(new Point(38, 288));
		bytes_up_label.setVisible(true);
		bytes_up_label.setText("0K");
		bytes_up_label.setForeground(Color.black);
		bytes_up_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		bytes_up_label.setHorizontalAlignment(SwingConstants.LEFT);
		bytes_up_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		bytes_down_label.setSize(new Dimension(60, 15));
		bytes_down_label.setLocation(new Point(108, 287));
		bytes_down_label.setVisible(true);
		bytes_down_label.setText("0K");
		bytes_down_label.setForeground(Color.black);
		bytes_down_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		bytes_down_label.setHorizontalAlignment(SwingConstants.LEFT);
		bytes_down_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel19.setSize(new Dimension(230, 19));
		jLabel19.setLocation(new Point(38, 308));
		jLabel19.setVisible(true);
		jLabel19.setText("Max Download Amount Per Session");
		jLabel19.setForeground(Color.black);
		jLabel19.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel19.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel19.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		max_download_amount_field.setToolTipText("In Kilobytes.  Zero means infinite.");
		max_download_amount_field.setVisible(true);
		max_download_amount_field.setSize(new Dimension(40, 20));
		max_download_amount_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		max_download_amount_field.setLocation(new Point(38, 328));
		jLabel20.setSize(new Dimension(120, 15));
		jLabel20.setLocation(new Point(78, 328));
		jLabel20.setVisible(true);
		jLabel20.setText("(in K, 0=infinite)");
		jLabel20.setForeground(Color.black);
		jLabel20.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel20.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel20.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_max_download_amount.setVisible(true);
		i_max_download_amount.setSize(new Dimension(40, 20));
		i_max_download_amount.setRolloverEnabled(false);
		i_max_download_amount.setOpaque(false);
		i_max_download_amount.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_max_download_amount.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_max_download_amount.setText(">");
		i_max_download_amount.setBackground(Color.lightGray);
		i_max_download_amount.setLocation(new Point(0, 305));
		i_macb_on.setVisible(true);
		i_macb_on.setSize(new Dimension(40, 20));
		i_macb_on.setRolloverEnabled(false);
		i_macb_on.setOpaque(false);
		i_macb_on.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_macb_on.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_macb_on.setText(">");
		i_macb_on.setBackground(Color.lightGray);
		i_macb_on.setLocation(new Point(258, 297));
		macb_on_checkbox.setToolTipText("Set Macbinary encoding to start enabled.");
		macb_on_checkbox.setVisible(true);
		macb_on_checkbox.setSize(new Dimension(190, 20));
		macb_on_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		macb_on_checkbox.setRolloverEnabled(false);
		macb_on_checkbox.setOpaque(false);
		macb_on_checkbox.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		macb_on_checkbox.setText("MacBinary defaults to ON");
		macb_on_checkbox.setBackground(Color.lightGray);
		macb_on_checkbox.setLocation(new Point(298, 297));
		i_account_expire.setVisible(true);
		i_account_expire.setSize(new Dimension(40, 20));
		i_account_expire.setRolloverEnabled(false);
		i_account_expire.setOpaque(false);
		i_account_expire.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_account_expire.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_account_expire.setText(">");
		i_account_expire.setBackground(Color.lightGray);
		i_account_expire.setLocation(new Point(258, 35));
		jLabel12.setSize(new Dimension(140, 16));
		jLabel12.setLocation(new Point(328, 51));
		jLabel12.setVisible(true);
		jLabel12.setText("(Days : hours till expired.)");
		jLabel12.setForeground(Color.black);
		jLabel12.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel12.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel12.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		jLabel21.setSize(new Dimension(120, 15));
		jLabel21.setLocation(new Point(298, 37));
		jLabel21.setVisible(true);
		jLabel21.setText("Account Expires :");
		jLabel21.setForeground(Color.black);
		jLabel21.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel21.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel21.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// Days go here and hours go in account_expire_hours_field_temp, right of the ":" label.
		// Entering 2 and 12 reads 2 : 12, two and a half days. account_expire_field shows the
		// result and starts as "never".
		account_expire_field_temp.setToolTipText("Integer of days till account expires...including from today.");
		account_expire_field_temp.setVisible(true);
		account_expire_field_temp.setSize(new Dimension(40, 20));
		account_expire_field_temp.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		account_expire_field_temp.setLocation(new Point(358, 68));
		partial_download_checkbox.setToolTipText("For ratios and max download amount settings.");
		partial_download_checkbox.setVisible(true);
		partial_download_checkbox.setSize(new Dimension(210, 15));
		partial_download_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		partial_download_checkbox.setRolloverEnabled(false);
		partial_download_checkbox.setOpaque(false);
		partial_download_checkbox.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		partial_download_checkbox.setText("Disable partial downloads?");
		partial_download_checkbox.setBackground(Color.lightGray);
		partial_download_checkbox.setLocation(new Point(298, 8));
		account_expire_delete.setToolTipText("Deletes the account after the specified days are up.");
		account_expire_delete.setVisible(true);
		account_expire_delete.setSize(new Dimension(210, 15));
		account_expire_delete.setHorizontalTextPosition(SwingConstants.RIGHT);
		account_expire_delete.setRolloverEnabled(false);
		account_expire_delete.setOpaque(false);
		account_expire_delete.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		account_expire_delete.setText("Auto delete the account also?");
		account_expire_delete.setBackground(Color.lightGray);
		account_expire_delete.setLocation(new Point(298, 88));
		account_expire_roll.setToolTipText("Keeps increasing expiration date as long as account stays active.");
		account_expire_roll.setVisible(true);
		account_expire_roll.setSize(new Dimension(180, 15));
		account_expire_roll.setHorizontalTextPosition(SwingConstants.RIGHT);
		account_expire_roll.setRolloverEnabled(false);
		account_expire_roll.setOpaque(false);
		account_expire_roll.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		account_expire_roll.setText("Rolling activity...");
		account_expire_roll.setBackground(Color.lightGray);
		account_expire_roll.setLocation(new Point(478, 68));
		i_partial_download.setVisible(true);
		i_partial_download.setSize(new Dimension(40, 20));
		i_partial_download.setRolloverEnabled(false);
		i_partial_download.setOpaque(false);
		i_partial_download.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_partial_download.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_partial_download.setText(">");
		i_partial_download.setBackground(Color.lightGray);
		i_partial_download.setLocation(new Point(258, 5));
		// A label, not an editable field, despite the name. It only displays the expiry and is
		// changed through account_expire_button.
		account_expire_field.setSize(new Dimension(370, 20));
		account_expire_field.setLocation(new Point(408, 37));
		account_expire_field.setVisible(true);
		account_expire_field.setText("never");
		account_expire_field.setForeground(Color.black);
		account_expire_field.setHorizontalTextPosition(SwingConstants.RIGHT);
		account_expire_field.setHorizontalAlignment(SwingConstants.LEFT);
		account_expire_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		account_expire_button.setAlignmentY((float) 0.0);
		account_expire_button.setVisible(true);
		account_expire_button.setSize(new Dimension(60, 20));
		account_expire_button.setHorizontalTextPosition(SwingConstants.LEFT);
		account_expire_button.setRolloverEnabled(false);
		account_expire_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		account_expire_button.setText("Set");
		account_expire_button.setLocation(new Point(298, 68));
		account_expire_hours_field_temp.setToolTipText("Integer of hours till account expires.");
		account_expire_hours_field_temp.setVisible(true);
		account_expire_hours_field_temp.setSize(new Dimension(40, 20));
		account_expire_hours_field_temp.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		account_expire_hours_field_temp.setLocation(new Point(408, 67));
		jLabel39.setSize(new Dimension(10, 15));
		jLabel39.setLocation(new Point(398, 68));
		jLabel39.setVisible(true);
		jLabel39.setText(":");
		jLabel39.setForeground(Color.black);
		jLabel39.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel39.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel39.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		macb_always_checkbox.setToolTipText("Preserves file types and creators of files that don't have resource forks.");
		macb_always_checkbox.setVisible(true);
		macb_always_checkbox.setSize(new Dimension(130, 19));
		macb_always_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		macb_always_checkbox.setRolloverEnabled(false);
		macb_always_checkbox.setOpaque(false);
		macb_always_checkbox.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		macb_always_checkbox.setText("Always Encode?");
		macb_always_checkbox.setBackground(Color.lightGray);
		macb_always_checkbox.setLocation(new Point(298, 317));
		i_purge_partial.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_purge_partial.setVisible(true);
		i_purge_partial.setSize(new Dimension(40, 20));
		i_purge_partial.setRolloverEnabled(false);
		i_purge_partial.setOpaque(false);
		i_purge_partial.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_purge_partial.setText(">");
		i_purge_partial.setBackground(Color.lightGray);
		i_purge_partial.setLocation(new Point(258, 107));
		purge_partial_days_field.setVisible(true);
		purge_partial_days_field.setSize(new Dimension(50, 20));
		purge_partial_days_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		purge_partial_days_field.setLocation(new Point(288, 127));
		jLabel37.setSize(new Dimension(350, 20));
		jLabel37.setLocation(new Point(288, 107));
		jLabel37.setVisible(true);
		jLabel37.setText("Purge partial uploads (in purge partial upload dirs)?");
		jLabel37.setForeground(Color.black);
		jLabel37.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel37.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel37.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel38.setSize(new Dimension(130, 20));
		jLabel38.setLocation(new Point(338, 127));
		jLabel38.setVisible(true);
		jLabel38.setText("(after this many days)");
		jLabel38.setForeground(Color.black);
		jLabel38.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel38.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel38.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_purge.setVisible(true);
		i_purge.setSize(new Dimension(40, 20));
		i_purge.setRolloverEnabled(false);
		i_purge.setOpaque(false);
		i_purge.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_purge.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_purge.setText(">");
		i_purge.setBackground(Color.lightGray);
		i_purge.setLocation(new Point(258, 177));
		jLabel41.setSize(new Dimension(350, 20));
		jLabel41.setLocation(new Point(288, 177));
		jLabel41.setVisible(true);
		jLabel41.setText("Purge all uploads (in purge upload dirs)?");
		jLabel41.setForeground(Color.black);
		jLabel41.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel41.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel41.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		purge_days_field.setVisible(true);
		purge_days_field.setSize(new Dimension(50, 20));
		purge_days_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		purge_days_field.setLocation(new Point(288, 197));
		jLabel42.setSize(new Dimension(130, 20));
		jLabel42.setLocation(new Point(338, 197));
		jLabel42.setVisible(true);
		jLabel42.setText("(after this many days)");
		jLabel42.setForeground(Color.black);
		jLabel42.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel42.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel42.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		purge_partial_move_to_field.setVisible(true);
		purge_partial_move_to_field.setSize(new Dimension(130, 20));
		purge_partial_move_to_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		purge_partial_move_to_field.setLocation(new Point(378, 147));
		jLabel43.setSize(new Dimension(100, 20));
		jLabel43.setLocation(new Point(288, 147));
		jLabel43.setVisible(true);
		jLabel43.setText("Move to this dir:");
		jLabel43.setForeground(Color.black);
		jLabel43.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel43.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel43.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		purge_partial_delete_checkbox.setVisible(true);
		purge_partial_delete_checkbox.setSize(new Dimension(130, 20));
		purge_partial_delete_checkbox.setHorizontalTextPosition(SwingConstants.LEADING);
		purge_partial_delete_checkbox.setRolloverEnabled(false);
		purge_partial_delete_checkbox.setOpaque(false);
		purge_partial_delete_checkbox.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		purge_partial_delete_checkbox.setText("or delete instead.");
		purge_partial_delete_checkbox.setBackground(Color.lightGray);
		purge_partial_delete_checkbox.setLocation(new Point(508, 147));
		purge_delete_checkbox.setVisible(true);
		purge_delete_checkbox.setSize(new Dimension(130, 20));
		purge_delete_checkbox.setHorizontalTextPosition(SwingConstants.LEADING);
		purge_delete_checkbox.setRolloverEnabled(false);
		purge_delete_checkbox.setOpaque(false);
		purge_delete_checkbox.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		purge_delete_checkbox.setText("or delete instead.");
		purge_delete_checkbox.setBackground(Color.lightGray);
		purge_delete_checkbox.setLocation(new Point(508, 217));
		purge_move_to_field.setVisible(true);
		purge_move_to_field.setSize(new Dimension(130, 20));
		purge_move_to_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		purge_move_to_field.setLocation(new Point(378, 217));
		jLabel44.setSize(new Dimension(100, 20));
		jLabel44.setLocation(new Point(288, 217));
		jLabel44.setVisible(true);
		jLabel44.setText("Move to this dir:");
		jLabel44.setForeground(Color.black);
		jLabel44.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel44.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel44.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_irc.setVisible(true);
		i_irc.setSize(new Dimension(40, 20));
		i_irc.setRolloverEnabled(false);
		i_irc.setOpaque(false);
		i_irc.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_irc.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_irc.setText(">");
		i_irc.setBackground(Color.lightGray);
		i_irc.setLocation(new Point(258, 237));
		irc_pass_c.setToolTipText("IRC Bot can reveal password in FTP URL links?");
		irc_pass_c.setVisible(true);
		irc_pass_c.setSize(new Dimension(230, 20));
		irc_pass_c.setHorizontalTextPosition(SwingConstants.RIGHT);
		irc_pass_c.setRolloverEnabled(false);
		irc_pass_c.setOpaque(false);
		irc_pass_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		irc_pass_c.setText("IRC listings can reveal password?");
		irc_pass_c.setBackground(Color.lightGray);
		irc_pass_c.setLocation(new Point(298, 237));
		i_dir_calc.setVisible(true);
		i_dir_calc.setSize(new Dimension(40, 20));
		i_dir_calc.setRolloverEnabled(false);
		i_dir_calc.setOpaque(false);
		i_dir_calc.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_dir_calc.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_dir_calc.setText(">");
		i_dir_calc.setBackground(Color.lightGray);
		i_dir_calc.setLocation(new Point(258, 267));
		dir_calc_c.setToolTipText("Calculates size of all files in a dir, but doesn't recurse.");
		dir_calc_c.setVisible(true);
		dir_calc_c.setSize(new Dimension(330, 20));
		dir_calc_c.setHorizontalTextPosition(SwingConstants.RIGHT);
		dir_calc_c.setRolloverEnabled(false);
		dir_calc_c.setOpaque(false);
		dir_calc_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		dir_calc_c.setText("Calculate directory sizes? (BIG CPU hit if this is on.)");
		dir_calc_c.setBackground(Color.lightGray);
		dir_calc_c.setLocation(new Point(298, 267));
		macb_always_d_checkbox.setToolTipText("Ensures files uploaded are not in MacBinary form still.");
		macb_always_d_checkbox.setVisible(true);
		macb_always_d_checkbox.setSize(new Dimension(150, 20));
		macb_always_d_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		macb_always_d_checkbox.setRolloverEnabled(false);
		macb_always_d_checkbox.setOpaque(false);
		macb_always_d_checkbox.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		macb_always_d_checkbox.setText("Always Decode?");
		macb_always_d_checkbox.setBackground(Color.lightGray);
		macb_always_d_checkbox.setLocation(new Point(428, 317));
		min_download_speed_field.setToolTipText("In K/sec.  Zero means infinite.");
		min_download_speed_field.setVisible(true);
		min_download_speed_field.setSize(new Dimension(60, 20));
		min_download_speed_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		min_download_speed_field.setLocation(new Point(38, 187));
		jLabel48.setSize(new Dimension(130, 20));
		jLabel48.setLocation(new Point(98, 187));
		jLabel48.setVisible(true);
		jLabel48.setText("(K/sec, 0=infinite)");
		jLabel48.setForeground(Color.black);
		jLabel48.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel48.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel48.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel49.setSize(new Dimension(160, 15));
		jLabel49.setLocation(new Point(38, 167));
		jLabel49.setVisible(true);
		jLabel49.setText("Minimum Download Speed");
		jLabel49.setForeground(Color.black);
		jLabel49.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel49.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel49.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_min_download_speed.setVisible(true);
		i_min_download_speed.setSize(new Dimension(40, 20));
		i_min_download_speed.setRolloverEnabled(false);
		i_min_download_speed.setOpaque(false);
		i_min_download_speed.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_min_download_speed.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_min_download_speed.setText(">");
		i_min_download_speed.setBackground(Color.lightGray);
		i_min_download_speed.setLocation(new Point(0, 165));
		Login_Restrictions.setVisible(false);
		// Absolute layout like More_Settings. All coordinates below for this tab are relative to
		// the panel's top left.
		Login_Restrictions.setLayout(null);
		jLabel24.setSize(new Dimension(140, 20));
		jLabel24.setLocation(new Point(38, 158));
		jLabel24.setVisible(true);
		jLabel24.setText("IP Restrictions");
		jLabel24.setForeground(Color.black);
		jLabel24.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel24.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel24.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel22.setSize(new Dimension(210, 16));
		jLabel22.setLocation(new Point(38, 117));
		jLabel22.setVisible(true);
		jLabel22.setText("Day of Week Allowed to Connect");
		jLabel22.setForeground(Color.black);
		jLabel22.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel22.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel22.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_day_of_week_allow.setVisible(true);
		i_day_of_week_allow.setSize(new Dimension(35, 20));
		i_day_of_week_allow.setHorizontalTextPosition(SwingConstants.RIGHT);
		i_day_of_week_allow.setRolloverEnabled(false);
		i_day_of_week_allow.setOpaque(false);
		i_day_of_week_allow.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_day_of_week_allow.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_day_of_week_allow.setText(">");
		i_day_of_week_allow.setBackground(Color.lightGray);
		i_day_of_week_allow.setLocation(new Point(0, 120));
		i_ip_list.setVisible(true);
		i_ip_list.setSize(new Dimension(35, 20));
		i_ip_list.setHorizontalTextPosition(SwingConstants.RIGHT);
		i_ip_list.setRolloverEnabled(false);
		i_ip_list.setOpaque(false);
		i_ip_list.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_ip_list.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_ip_list.setText(">");
		i_ip_list.setBackground(Color.lightGray);
		i_ip_list.setLocation(new Point(0, 160));
		// -1 and 0 are special values, so a real cap starts at 1. For example, 3 lets three
		// sessions of this username be logged in at once.
		max_logins_field.setToolTipText("Maximum users with this username allowed in at one time.  minus one disables, and zero is infinite.");
		max_logins_field.setVisible(true);
		max_logins_field.setSize(new Dimension(50, 20));
		max_logins_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		max_logins_field.setLocation(new Point(38, 22));
		jLabel2.setSize(new Dimension(150, 20));
		jLabel2.setLocation(new Point(88, 18));
		jLabel2.setVisible(true);
		jLabel2.setText("(-1=disable, 0=infinite)");
		jLabel2.setForeground(Color.black);
		jLabel2.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel2.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel2.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel1.setSize(new Dimension(170, 11));
		jLabel1.setLocation(new Point(38, 6));
		jLabel1.setVisible(true);
		jLabel1.setText("Max Simultaneous Logins:");
		jLabel1.setForeground(Color.black);
		jLabel1.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel1.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_max_logins.setVisible(true);
		i_max_logins.setSize(new Dimension(35, 20));
		i_max_logins.setRolloverEnabled(false);
		i_max_logins.setOpaque(false);
		i_max_logins.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_max_logins.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_max_logins.setText(">");
		i_max_logins.setBackground(Color.lightGray);
		i_max_logins.setLocation(new Point(0, 5));
		jLabel14.setSize(new Dimension(170, 20));
		jLabel14.setLocation(new Point(38, 38));
		jLabel14.setVisible(true);
		jLabel14.setText("Max Logins Per Unique IP");
		jLabel14.setForeground(Color.black);
		jLabel14.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel14.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel14.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel18.setSize(new Dimension(90, 18));
		jLabel18.setLocation(new Point(88, 59));
		jLabel18.setVisible(true);
		jLabel18.setText("(0=infinite)");
		jLabel18.setForeground(Color.black);
		jLabel18.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel18.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel18.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// Same scale as max_logins_field but counted per source IP. 2 allows two sessions from one
		// address; jLabel18 marks 0 as infinite.
		max_logins_ip_field.setToolTipText("Max logins from the same IP.  Like 2 logins per IP for an anonymous account.");
		max_logins_ip_field.setVisible(true);
		max_logins_ip_field.setSize(new Dimension(50, 20));
		max_logins_ip_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		max_logins_ip_field.setLocation(new Point(38, 57));
		i_max_logins_ip.setVisible(true);
		i_max_logins_ip.setSize(new Dimension(35, 20));
		i_max_logins_ip.setRolloverEnabled(false);
		i_max_logins_ip.setOpaque(false);
		i_max_logins_ip
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_max_logins_ip.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_max_logins_ip.setText(">");
		i_max_logins_ip.setBackground(Color.lightGray);
		i_max_logins_ip.setLocation(new Point(0, 40));
		// Starts below the Add, Edit and Remove row at y 177 and ends at y 307, above the root dir
		// labels at x 338.
		ip_restrictions_pane.setSize(new Dimension(240, 110));
		ip_restrictions_pane.setLocation(new Point(38, 197));
		ip_restrictions_pane.setVisible(true);
		ip_list_field.setToolTipText("Listing of when these settings take effect.  ctr-a to select all.");
		ip_list_field.setVisible(true);
		ip_list_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		day_of_week1.setAlignmentY((float) 0.0);
		day_of_week1.setVisible(true);
		day_of_week1.setSize(new Dimension(60, 20));
		day_of_week1.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week1.setRolloverEnabled(false);
		day_of_week1.setOpaque(false);
		day_of_week1.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		day_of_week1.setText("Sun");
		day_of_week1.setBackground(Color.lightGray);
		// Day boxes run Sun to Sat as day_of_week1 to day_of_week7, 60 pixels apart from x 38. Box
		// n is the nth day counting Sunday as 1.
		day_of_week1.setLocation(new Point(38, 135));
		day_of_week2.setAlignmentY((float) 0.0);
		day_of_week2.setVisible(true);
		day_of_week2.setSize(new Dimension(60, 20));
		day_of_week2.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week2.setRolloverEnabled(false);
		day_of_week2.setOpaque(false);
		day_of_week2.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		day_of_week2.setText("Mon");
		day_of_week2.setBackground(Color.lightGray);
		day_of_week2.setLocation(new Point(98, 135));
		day_of_week3.setAlignmentY((float) 0.0);
		day_of_week3.setVisible(true);
		day_of_week3.setSize(new Dimension(60, 20));
		day_of_week3.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week3.setRolloverEnabled(false);
		day_of_week3.setOpaque(false);
		day_of_week3.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		day_of_week3.setText("Tues");
		day_of_week3.setBackground(Color.lightGray);
		day_of_week3.setLocation(new Point(158, 135));
		day_of_week4.setAlignmentY((float) 0.0);
		day_of_week4.setVisible(true);
		day_of_week4.setSize(new Dimension(60, 20));
		day_of_week4.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week4.setRolloverEnabled(false);
		day_of_week4.setOpaque(false);
		day_of_week4.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		day_of_week4.setText("Wed");
		day_of_week4.setBackground(Color.lightGray);
		day_of_week4.setLocation(new Point(218, 135));
		day_of_week5.setAlignmentY((float) 0.0);
		day_of_week5.setVisible(true);
		day_of_week5.setSize(new Dimension(60, 20));
		day_of_week5.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week5.setRolloverEnabled(false);
		day_of_week5.setOpaque(false);
		day_of_week5.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		day_of_week5.setText("Thu");
		day_of_week5.setBackground(Color.lightGray);
		day_of_week5.setLocation(new Point(278, 135));
		day_of_week6.setAlignmentY((float) 0.0);
		day_of_week6.setVisible(true);
		day_of_week6.setSize(new Dimension(60, 20));
		day_of_week6.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week6.setRolloverEnabled(false);
		day_of_week6.setOpaque(false);
		day_of_week6.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		day_of_week6.setText("Fri");
		day_of_week6.setBackground(Color.lightGray);
		day_of_week6.setLocation(new Point(338, 135));
		day_of_week7.setAlignmentY((float) 0.0);
		day_of_week7.setVisible(true);
		day_of_week7.setSize(new Dimension(60, 20));
		day_of_week7.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week7.setRolloverEnabled(false);
		day_of_week7.setOpaque(false);
		day_of_week7.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		day_of_week7.setText("Sat");
		day_of_week7.setBackground(Color.lightGray);
		day_of_week7.setLocation(new Point(398, 135));
		add_ip_restriction_button.setToolTipText("Add an IP restriction.");
		add_ip_restriction_button.setVisible(true);
		add_ip_restriction_button.setSize(new Dimension(60, 20));
		add_ip_restriction_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		add_ip_restriction_button.setText("Add");
		add_ip_restriction_button.setLocation(new Point(218, 177));
		logins_ip_auto_kick_c.setAlignmentY((float) 0.0);
		// With a limit of 1, a second login from the same IP replaces the earlier session instead
		// of being refused.
		logins_ip_auto_kick_c.setToolTipText("Ex...with a max of 1, if a user logs in again, their previous session is kicked.");
		logins_ip_auto_kick_c.setVisible(true);
		logins_ip_auto_kick_c.setSize(new Dimension(340, 20));
		logins_ip_auto_kick_c.setHorizontalTextPosition(SwingConstants.RIGHT);
		logins_ip_auto_kick_c.setRolloverEnabled(false);
		logins_ip_auto_kick_c.setOpaque(false);
		logins_ip_auto_kick_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		logins_ip_auto_kick_c.setText("Auto kick previous user if exceeded? (Fix IE bug.)");
		logins_ip_auto_kick_c.setBackground(Color.lightGray);
		logins_ip_auto_kick_c.setLocation(new Point(168, 57));
		remove_ip_restriction_button.setToolTipText("Remove an IP restriction.");
		remove_ip_restriction_button.setVisible(true);
		remove_ip_restriction_button.setSize(new Dimension(90, 20));
		remove_ip_restriction_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remove_ip_restriction_button.setText("Remove");
		remove_ip_restriction_button.setLocation(new Point(38, 177));
		edit_ip_restriction_button.setToolTipText("Edit an IP restriction.");
		edit_ip_restriction_button.setVisible(true);
		edit_ip_restriction_button.setSize(new Dimension(70, 20));
		edit_ip_restriction_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		edit_ip_restriction_button.setText("Edit");
		edit_ip_restriction_button.setLocation(new Point(138, 177));
		i_ignore_max_logins.setVisible(true);
		i_ignore_max_logins.setSize(new Dimension(35, 20));
		i_ignore_max_logins.setRolloverEnabled(false);
		i_ignore_max_logins.setOpaque(false);
		i_ignore_max_logins
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_ignore_max_logins.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_ignore_max_logins.setText(">");
		i_ignore_max_logins.setBackground(Color.lightGray);
		i_ignore_max_logins.setLocation(new Point(0, 84));
		ignore_max_logins_c.setAlignmentY((float) 0.0);
		// The two string parts join with two spaces between the sentences.
		ignore_max_logins_c.setToolTipText("Allow login even when the server is full. "
				+ " Good for a search account, or a remote admin account.");
		ignore_max_logins_c.setVisible(true);
		ignore_max_logins_c.setSize(new Dimension(370, 30));
		ignore_max_logins_c.setHorizontalTextPosition(SwingConstants.RIGHT);
		ignore_max_logins_c.setRolloverEnabled(false);
		ignore_max_logins_c.setOpaque(false);
		ignore_max_logins_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ignore_max_logins_c.setText("Ignore server's max user setting and always allow login?");
		ignore_max_logins_c.setBackground(Color.lightGray);
		ignore_max_logins_c.setLocation(new Point(38, 77));
		jLabel45.setSize(new Dimension(100, 20));
		jLabel45.setLocation(new Point(338, 157));
		jLabel45.setVisible(true);
		jLabel45.setText("Start Dir:");
		jLabel45.setForeground(Color.black);
		jLabel45.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel45.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel45.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		root_dir_field.setToolTipText("Directory the user will start in.  This is not a way to do security"
				+ "...a user can get around this.");
		root_dir_field.setVisible(true);
		root_dir_field.setSize(new Dimension(127, 25));
		root_dir_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// Per jLabel46, the value starts and ends with a slash, for example /pub/. Per jLabel29
		// and jLabel30, it is a path in this user's folders, not on the machine's drives.
		root_dir_field.setLocation(new Point(338, 177));
		jLabel46.setSize(new Dimension(250, 20));
		jLabel46.setLocation(new Point(338, 207));
		jLabel46.setVisible(true);
		jLabel46.setText("Must start and end with a ' / '.");
		jLabel46.setForeground(Color.black);
		jLabel46.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel46.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel46.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel29.setSize(new Dimension(250, 20));
		jLabel29.setLocation(new Point(338, 227));
		jLabel29.setVisible(true);
		jLabel29.setText("This is a path specific to this users folders,");
		jLabel29.setForeground(Color.black);
		jLabel29.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel29.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel29.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel30.setSize(new Dimension(250, 20));
		jLabel30.setLocation(new Point(338, 247));
		jLabel30.setVisible(true);
		jLabel30.setText("and not to the machine's hard drives.");
		jLabel30.setForeground(Color.black);
		jLabel30.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel30.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel30.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// Hidden until its tab is selected, like the other pages.
		Messages.setVisible(false);
		Messages.setLayout(borderLayout12);
		i_welcome_message.setVisible(true);
		i_welcome_message.setSize(new Dimension(40, 20));
		i_welcome_message.setHorizontalTextPosition(SwingConstants.RIGHT);
		i_welcome_message.setRolloverEnabled(false);
		i_welcome_message.setOpaque(false);
		i_welcome_message
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_welcome_message.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_welcome_message.setText(">");
		i_welcome_message.setBackground(Color.lightGray);
		i_welcome_message.setLocation(new Point(8, 8));
		jLabel13.setSize(new Dimension(140, 20));
		jLabel13.setLocation(new Point(38, 8));
		jLabel13.setVisible(true);
		jLabel13.setText("Welcome Message:");
		jLabel13.setForeground(Color.black);
		jLabel13.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel13.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel13.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		welcome_message_scroll_pane.setSize(new Dimension(390, 110));
		welcome_message_scroll_pane.setLocation(new Point(38, 28));
		welcome_message_scroll_pane.setVisible(true);
		welcome_message_field.setToolTipText("Welcome message to be tacked onto the server message when the user logs in.");
		welcome_message_field.setVisible(true);
		welcome_message_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// Hidden until its tab is selected, like the other pages.
		Admin_Settings.setVisible(false);
		Admin_Settings.setLayout(borderLayout13);
		s_version.setVisible(true);
		s_version.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_version.setRolloverEnabled(false);
		s_version.setOpaque(false);
		// SITE boxes use the bare command name as their action command, while the IRC boxes prefix
		// theirs with IRC_. That keeps s_search (SEARCH) and i_search (IRC_SEARCH) distinct.
		s_version.setActionCommand("VERSION");
		s_version.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		s_version.setText("VERSION");
		s_version.setBounds(new Rectangle(44, 24, 110, 20));
		s_version.setBackground(Color.lightGray);
		s_users.setVisible(true);
		s_users.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_users.setRolloverEnabled(false);
		s_users.setOpaque(false);
		s_users.setActionCommand("USERS");
		s_users.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		s_users.setText("USERS");
		s_users.setBounds(new Rectangle(44, 44, 110, 20));
		s_users.setBackground(Color.lightGray);
		s_kick.setVisible(true);
		s_kick.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_kick.setRolloverEnabled(false);
		s_kick.setOpaque(false);
		s_kick.setActionCommand("KICK");
		s_kick.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		s_kick.setText("KICK");
		s_kick.setBounds(new Rectangle(44, 64, 110, 20));
		s_kick.setBackground(Color.lightGray);
		s_kickban.setVisible(true);
		s_kickban.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_kickban.setRolloverEnabled(false);
		s_kickban.setOpaque(false);
		s_kickban.setActionCommand("KICKBAN");
		s_kickban.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		s_kickban.setText("KICKBAN");
		s_kickban.setBounds(new Rectangle(44, 84, 110, 20));
		s_kickban.setBackground(Color.lightGray);
		s_pass.setVisible(true);
		s_pass.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_pass.setRolloverEnabled(false);
		s_pass.setOpaque(false);
		s_pass.setActionCommand("PASS");
		s_pass.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		s_pass.setText("PASS");
		s_pass.setBounds(new Rectangle(44, 104, 110, 20));
		s_pass.setBackground(Color.lightGray);
		s_zip.setVisible(true);
		s_zip.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_zip.setRolloverEnabled(false);
		s_zip.setOpaque(false);
		s_zip.setActionCommand("ZIP");
		s_zip.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		s_zip.setText("ZIP");
		s_zip.setBounds(new Rectangle(44, 124, 110, 20));
		s_zip.setBackground(Color.lightGray);
		s_invisible.setVisible(true);
		s_invisible.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_invisible.setRolloverEnabled(false);
		s_invisible.setOpaque(false);
		s_invisible.setActionCommand("INVISIBLE");
		s_invisible.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		s_invisible.setText("INVISIBLE");
		s_invisible.setBounds(new Rectangle(44, 144, 110, 20));
		s_invisible.setBackground(Color.lightGray);
		s_quit.setVisible(true);
		s_quit.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_quit.setRolloverEnabled(false);
		s_quit.setOpaque(false);
		s_quit.setActionCommand("QUIT");
		s_quit.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		s_quit.setText("QUIT");
		// SITE boxes step 20 pixels from y 24; SEARCH at 164 sits between INVISIBLE and QUIT.
		s_quit.setBounds(new Rectangle(44, 184, 110, 20));
		s_quit.setBackground(Color.lightGray);
		i_site.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_site.setVisible(true);
		i_site.setRolloverEnabled(false);
		i_site.setOpaque(false);
		i_site.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_site.setText(">");
		// The single inherit box at the top of the SITE and IRC column applies to the whole list
		// below it.
		i_site.setBounds(new Rectangle(4, 4, 40, 20));
		i_site.setBackground(Color.lightGray);
		jLabel35.setBounds(new Rectangle(44, 4, 130, 20));
		jLabel35.setVisible(true);
		jLabel35.setText("SITE Commands");
		jLabel35.setForeground(Color.black);
		jLabel35.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel36.setBounds(new Rectangle(3, 3, 201, 20));
		jLabel36.setVisible(true);
		jLabel36.setText("Server Remote Admin Settings");
		jLabel36.setForeground(Color.black);
		jLabel36.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca1.setVisible(true);
		ca1.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca1.setRolloverEnabled(false);
		ca1.setOpaque(false);
		// Each admin box carries its grant in the action command as one or more names, each
		// wrapped in asterisks. One box can stand for several grants; this one holds two and ca7
		// holds five.
		ca1.setActionCommand("*user_activity**kill_watcher*");
		ca1.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca1.setText("View User Activity");
		ca1.setBounds(new Rectangle(3, 43, 160, 20));
		ca1.setBackground(Color.lightGray);
		ca0.setVisible(true);
		ca0.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca0.setRolloverEnabled(false);
		ca0.setOpaque(false);
		ca0.setActionCommand("*connect*");
		ca0.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca0.setText("Connect");
		ca0.setBounds(new Rectangle(3, 23, 160, 20));
		ca0.setBackground(Color.lightGray);
		ca2.setVisible(true);
		ca2.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca2.setRolloverEnabled(false);
		ca2.setOpaque(false);
		ca2.setActionCommand("*kick_user**passive_kick_user*");
		ca2.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca2.setText("Kick Users");
		ca2.setBounds(new Rectangle(3, 63, 160, 20));
		ca2.setBackground(Color.lightGray);
		ca3.setVisible(true);
		ca3.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca3.setRolloverEnabled(false);
		ca3.setOpaque(false);
		ca3.setActionCommand("*ban_user*");
		ca3.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca3.setText("Ban Users");
		ca3.setBounds(new Rectangle(3, 103, 160, 20));
		ca3.setBackground(Color.lightGray);
		ca5.setVisible(true);
		ca5.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca5.setRolloverEnabled(false);
		ca5.setOpaque(false);
		ca5.setActionCommand("*server_settings**server_settings_write*");
		ca5.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca5.setText("Change Server Settings");
		ca5.setBounds(new Rectangle(3, 143, 170, 20));
		ca5.setBackground(Color.lightGray);
		ca6.setVisible(true);
		ca6.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca6.setRolloverEnabled(false);
		ca6.setOpaque(false);
		ca6.setActionCommand("*get_user_list_and_inheritance**get_user*");
		ca6.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca6.setText("View User Manager");
		ca6.setBounds(new Rectangle(3, 163, 170, 20));
		ca6.setBackground(Color.lightGray);
		ca7.setVisible(true);
		ca7.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca7.setRolloverEnabled(false);
		ca7.setOpaque(false);
		ca7.setActionCommand("*write_user**delete_user_parts**write_inheritance**get_local_listing**get_real_local_listing*");
		ca7.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca7.setText("Modify Users");
		ca7.setBounds(new Rectangle(3, 183, 170, 20));
		ca7.setBackground(Color.lightGray);
		ca8.setVisible(true);
		ca8.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca8.setRolloverEnabled(false);
		ca8.setOpaque(false);
		ca8.setActionCommand("*delete_user*");
		ca8.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca8.setText("Delete Users");
		ca8.setBounds(new Rectangle(3, 203, 170, 20));
		ca8.setBackground(Color.lightGray);
		ca9.setVisible(true);
		ca9.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca9.setRolloverEnabled(false);
		ca9.setOpaque(false);
		ca9.setActionCommand("*change_name*");
		ca9.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca9.setText("Rename Users");
		ca9.setBounds(new Rectangle(3, 223, 170, 20));
		ca9.setBackground(Color.lightGray);
		ca4.setVisible(true);
		ca4.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca4.setRolloverEnabled(false);
		ca4.setOpaque(false);
		ca4.setActionCommand("*add_log*");
		ca4.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca4.setText("View Log");
		ca4.setBounds(new Rectangle(3, 123, 160, 20));
		ca4.setBackground(Color.lightGray);
		ca10.setVisible(true);
		ca10.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca10.setRolloverEnabled(false);
		ca10.setOpaque(false);
		ca10.setActionCommand("*modify_mirrors*");
		ca10.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca10.setText("Edit Mirrors");
		ca10.setBounds(new Rectangle(3, 243, 160, 20));
		ca10.setBackground(Color.lightGray);
		ca11.setVisible(true);
		ca11.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca11.setRolloverEnabled(false);
		ca11.setOpaque(false);
		ca11.setActionCommand("*get_reports*");
		ca11.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca11.setText("View Reports");
		ca11.setBounds(new Rectangle(3, 263, 160, 20));
		ca11.setBackground(Color.lightGray);
		ca12.setVisible(true);
		ca12.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca12.setRolloverEnabled(false);
		ca12.setOpaque(false);
		ca12.setActionCommand("*pause_user*");
		ca12.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca12.setText("Pause/Resume Users");
		// ca12 is drawn at y 83, between ca2 (63) and ca3 (103), so the on-screen order does not
		// follow the numbering. Rows in this column are 20 pixels apart from y 23 down to ca13 at
		// 283.
		ca12.setBounds(new Rectangle(3, 83, 160, 20));
		ca12.setBackground(Color.lightGray);
		ca13.setVisible(true);
		ca13.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca13.setRolloverEnabled(false);
		ca13.setOpaque(false);
		ca13.setActionCommand("*start_server**stop_server**stop_server_kick*");
		ca13.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca13.setText("Start/Stop Server");
		ca13.setBounds(new Rectangle(3, 283, 160, 20));
		ca13.setBackground(Color.lightGray);
		// Unlike ca0 to ca13 in jPanel18, this box goes in jPanel19 and is the only user-level
		// admin grant.
		ca14.setToolTipText("They can login and manage users under them.");
		ca14.setSize(new Dimension(240, 20));
		ca14.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca14.setRolloverEnabled(false);
		ca14.setOpaque(false);
		ca14.setActionCommand("*user_admin_connect*");
		ca14.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ca14.setText("Remote Dependent User Admin");
		ca14.setBounds(new Rectangle(3, 24, 240, 20));
		ca14.setBackground(Color.lightGray);
		jLabel47.setBounds(new Rectangle(3, 4, 230, 20));
		jLabel47.setVisible(true);
		jLabel47.setText("User Remote Admin Settings");
		jLabel47.setForeground(Color.black);
		jLabel47.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel28.setBounds(new Rectangle(44, 214, 130, 20));
		jLabel28.setVisible(true);
		jLabel28.setText("IRC Commands");
		jLabel28.setForeground(Color.black);
		jLabel28.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_op.setVisible(true);
		i_op.setHorizontalTextPosition(SwingConstants.RIGHT);
		i_op.setRolloverEnabled(false);
		i_op.setOpaque(false);
		i_op.setActionCommand("IRC_OP");
		i_op.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_op.setText("OP");
		// IRC boxes step 20 pixels from y 234 under the IRC Commands label at 214.
		i_op.setBounds(new Rectangle(44, 234, 110, 20));
		i_op.setBackground(Color.lightGray);
		i_invite.setVisible(true);
		i_invite.setHorizontalTextPosition(SwingConstants.RIGHT);
		i_invite.setRolloverEnabled(false);
		i_invite.setOpaque(false);
		i_invite.setActionCommand("IRC_INVITE");
		i_invite.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_invite.setText("INVITE");
		i_invite.setBounds(new Rectangle(44, 254, 110, 20));
		i_invite.setBackground(Color.lightGray);
		i_search.setVisible(true);
		i_search.setHorizontalTextPosition(SwingConstants.RIGHT);
		i_search.setRolloverEnabled(false);
		i_search.setOpaque(false);
		i_search.setActionCommand("IRC_SEARCH");
		i_search.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_search.setText("SEARCH");
		i_search.setBounds(new Rectangle(44, 274, 110, 20));
		i_search.setBackground(Color.lightGray);
		s_search.setVisible(true);
		s_search.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_search.setRolloverEnabled(false);
		s_search.setOpaque(false);
		s_search.setActionCommand("SEARCH");
		s_search.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		s_search.setText("SEARCH");
		s_search.setBounds(new Rectangle(44, 164, 110, 20));
		s_search.setBackground(Color.lightGray);
		wizard_button.setAlignmentY((float) 0.0);
		wizard_button.setToolTipText("User Setup Wizard");
		wizard_button.setVisible(true);
		wizard_button.setSize(new Dimension(20, 20));
		wizard_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		wizard_button.setRolloverEnabled(false);
		wizard_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		wizard_button.setLocation(new Point(0, 0));
		add_group_button.setToolTipText("Create new group.");
		add_group_button.setVisible(true);
		add_group_button.setSize(new Dimension(20, 20));
		add_group_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		add_group_button.setLocation(new Point(40, 0));
		// Placed in the content pane's WEST slot rather than at this location once it is shown.
		time_list_pane.setSize(new Dimension(70, 370));
		time_list_pane.setLocation(new Point(150, 50));
		// Starts hidden. The content pane's border layout gives an invisible component no room, so
		// the WEST slot takes no width until this pane is shown.
		time_list_pane.setVisible(false);
		time_list.setToolTipText("Listing of when these settings take effect.  ctr-a to select all.");
		time_list.setVisible(true);
		time_list.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		all_on_button.setToolTipText("Select all times.");
		// Hidden like time_list_pane, so the EAST slot of the content pane is empty at start.
		all_on_button.setVisible(false);
		all_on_button.setSize(new Dimension(70, 10));
		all_on_button.setLocation(new Point(150, 40));
		// Hidden at start, so apply_button is alone in jPanel6 until this is shown.
		time_edit_button.setVisible(false);
		time_edit_button.setSize(new Dimension(70, 20));
		time_edit_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		time_edit_button.setLocation(new Point(150, 20));
		apply_button.setToolTipText("Save changes to disk.");
		apply_button.setVisible(true);
		apply_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		apply_button.setText("Save All Changes Made");
		setLocation(new Point(5, 40));
		this.getContentPane().setLayout(borderLayout4);
		this.setTitle("UserManager");
		// Hidden like the other pages until its tab is selected.
		Email.setLayout(borderLayout19);
		Email.setVisible(false);
		emailFromLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		emailFromLabel.setForeground(Color.black);
		emailFromLabel.setText("FROM:");
		emailFromLabel.setVisible(true);
		emailFromLabel.setBounds(new Rectangle(5, 73, 43, 20));
		email_dir_data.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		email_dir_data.setVisible(true);
		email_dir_data.setBounds(new Rectangle(87, 24, 303, 20));
		email_add_button.setText("Add");
		email_add_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		email_add_button.setRolloverEnabled(false);
		email_add_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		email_add_button.setVisible(true);
		email_add_button.setToolTipText("Add a new email event.");
		email_add_button.setAlignmentY((float) 0.0);
		// The email buttons and list get their listeners here, alongside their other settings,
		// rather than in the block of listeners further down.
		email_add_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				email_add_buttonActionPerformed(e);
			}
		});
		emailVariablesLabel.setToolTipText("");
		emailVariablesLabel.setVisible(true);
		emailVariablesLabel.setText("Email Variables:");
		emailVariablesLabel.setForeground(Color.black);
		emailVariablesLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		emailVariablesLabel.setBounds(new Rectangle(4, 178, 109, 20));
		email_from_data.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		email_from_data.setVisible(true);
		email_from_data.setBounds(new Rectangle(87, 73, 303, 20));
		email_body_pane.setVisible(true);
		email_body_pane.setSize(new Dimension(396, 100));
		email_command_data.setBounds(new Rectangle(87, 48, 124, 22));
		FTPUsersDirLabel.setBounds(new Rectangle(5, 25, 89, 20));
		FTPUsersDirLabel.setVisible(true);
		FTPUsersDirLabel.setText("FTP User's Dir:");
		FTPUsersDirLabel.setForeground(Color.black);
		FTPUsersDirLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		event_email_list.setToolTipText("");
		event_email_list.setEnabled(true);
		event_email_list.setVisible(true);
		event_email_list.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// With single selection the list never reports more than one chosen event, so the detail
		// fields on the right edit one entry at a time.
		event_email_list
				.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		event_email_list
				.addListSelectionListener(new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						event_email_listValueChanged(e);
					}
				});
		emailSubjectLabel.setBounds(new Rectangle(5, 154, 60, 20));
		emailSubjectLabel.setVisible(true);
		// The subject row is at y 154, below BCC at 134. The fields step 20 to 21 pixels from FROM
		// at 73 down to subject.
		emailSubjectLabel.setText("SUBJECT:");
		emailSubjectLabel.setForeground(Color.black);
		emailSubjectLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel210.setVisible(true);
		jLabel210.setText("Body:");
		jLabel210.setForeground(Color.black);
		jLabel210.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		email_apply_button.setAlignmentY((float) 0.0);
		email_apply_button
				.setToolTipText("Save the changes to this variable.");
		email_apply_button.setVisible(true);
		email_apply_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		email_apply_button.setRolloverEnabled(false);
		email_apply_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		email_apply_button.setText("Apply");
		email_apply_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				email_apply_buttonActionPerformed(e);
			}
		});
		email_username_data.setBounds(new Rectangle(40, 27, 158, 20));
		email_username_data.setVisible(true);
		email_username_data.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		email_smtp_data.setBounds(new Rectangle(83, 6, 313, 20));
		email_smtp_data.setVisible(true);
		email_smtp_data.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		email_body_data.setToolTipText("");
		// Word wrapping keeps long bodies inside the 396-pixel body pane without a horizontal
		// scroll bar.
		email_body_data.setLineWrap(true);
		email_body_data.setWrapStyleWord(true);
		email_body_data.setVisible(true);
		email_body_data.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		FTPCommandLabel.setBounds(new Rectangle(5, 45, 43, 20));
		FTPCommandLabel.setVisible(true);
		FTPCommandLabel.setText("Event:");
		FTPCommandLabel.setForeground(Color.black);
		FTPCommandLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jTextArea1.setFont(new java.awt.Font("Courier", java.awt.Font.PLAIN, 10));
		jTextArea1.setOpaque(false);
		jTextArea1.setEditable(false);
		// The list of email variables is shown as read-only, non-opaque text so it reads like a
		// label. The \r\n pairs break it onto three lines.
		jTextArea1
				.setText("%data%\r\n%user_email%,"
						+ "%user_ip%,%user_time%,%user_path%,%user_file%\r\n%user_session_downloads%,%user_session_uploads%");
		jTextArea1.setLineWrap(true);
		jTextArea1.setBounds(new Rectangle(4, 194, 450, 38));

		email_copy_button.setText("Copy");
		email_copy_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				email_copy_button_actionPerformed(e);
			}
		});
		email_copy_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		email_copy_button.setRolloverEnabled(false);
		email_copy_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		email_copy_button.setVisible(true);
		email_copy_button.setToolTipText("Duplicate an email event");
		email_copy_button.setAlignmentY((float) 0.0);
		emailToLabel.setBounds(new Rectangle(5, 94, 26, 20));
		emailToLabel.setVisible(true);
		emailToLabel.setText("TO:");
		emailToLabel.setForeground(Color.black);
		emailToLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		email_remove_button.setAlignmentY((float) 0.0);
		email_remove_button
				.setToolTipText("Remove this email event from the list.");
		email_remove_button.setVisible(true);
		email_remove_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		email_remove_button.setRolloverEnabled(false);
		email_remove_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		email_remove_button.setText("Remove");
		email_remove_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				email_remove_buttonActionPerformed(e);
			}
		});
		email_subject_data.setBounds(new Rectangle(87, 154, 303, 20));
		email_subject_data.setVisible(true);
		email_subject_data.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		email_to_data.setBounds(new Rectangle(87, 93, 303, 20));
		email_to_data.setVisible(true);
		email_to_data.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		jLabel310.setBounds(new Rectangle(206, 27, 40, 20));
		jLabel310.setVisible(true);
		jLabel310.setText("Pass:");
		jLabel310.setForeground(Color.black);
		jLabel310.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		email_list_pane.setVisible(true);
		email_password_data.setBounds(new Rectangle(247, 27, 149, 20));
		email_password_data.setVisible(true);
		jLabel31.setBounds(new Rectangle(3, 27, 39, 20));
		jLabel31.setVisible(true);
		jLabel31.setText("User:");
		jLabel31.setForeground(Color.black);
		jLabel31.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel311.setBounds(new Rectangle(3, 6, 82, 20));
		jLabel311.setVisible(true);
		jLabel311.setText("SMTP Server:");
		jLabel311.setForeground(Color.black);
		jLabel311.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		test_email_button.setText("Test SMTP Server");
		test_email_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				test_email_buttonActionPerformed(e);
			}
		});
		test_email_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		test_email_button.setRolloverEnabled(false);
		test_email_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		test_email_button.setVisible(true);
		test_email_button
				.setToolTipText("Tests the SMTP server to see if a message can be sent.");
		test_email_button.setAlignmentY((float) 0.0);
		pick_sound_button.setAlignmentY((float) 0.0);
		pick_sound_button
				.setToolTipText("Pick a sound to be played when this user connects.");
		pick_sound_button.setVisible(true);
		pick_sound_button
				.setHorizontalTextPosition(SwingConstants.RIGHT);
		pick_sound_button.setRolloverEnabled(false);
		pick_sound_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		pick_sound_button.setText("Attach Sound");
		jPanel2.setLayout(borderLayout2);
		jPanel3.setMinimumSize(new Dimension(120, 30));
		jPanel3.setPreferredSize(new Dimension(120, 30));
		jPanel3.setLayout(gridLayout2);
		jPanel4.setMinimumSize(new Dimension(30, 30));
		jPanel4.setPreferredSize(new Dimension(30, 30));
		jPanel4.setLayout(gridLayout1);
		jPanel5.setLayout(borderLayout1);
		jPanel6.setLayout(borderLayout3);
		// In the EAST slot a border layout uses only the preferred width, so this reserves 220
		// pixels for the permission column. The height of 1 is stretched to fill.
		jPanel7.setPreferredSize(new Dimension(220, 1));
		// Absolute layout. The permission boxes' bounds set earlier are relative to this panel.
		jPanel7.setLayout(null);
		// In the NORTH slot only the preferred height counts. That gives a 55-pixel strip for the
		// username and password rows at y 3 and y 28.
		jPanel8.setPreferredSize(new Dimension(1, 55));
		jPanel8.setSize(new Dimension(669, 55));
		jPanel8.setLayout(null);
		// A 30-pixel column for the tree buttons, which are 25 wide at x 2. The preferred height
		// of 136 clears the lowest button, which ends at y 108.
		jPanel9.setMaximumSize(new Dimension(30, 32767));
		jPanel9.setMinimumSize(new Dimension(30, 155));
		jPanel9.setPreferredSize(new Dimension(30, 136));
		jPanel9.setLayout(null);
		jPanel10.setLayout(borderLayout5);
		jPanel11.setMaximumSize(new Dimension(32, 32767));
		jPanel11.setLayout(borderLayout6);
		jPanel12.setLayout(borderLayout7);
		jPanel13.setLayout(borderLayout8);
		jPanel14.setLayout(borderLayout9);
		jPanel15.setLayout(borderLayout10);
		jPanel16.setLayout(borderLayout11);
		// Only the width of 150 counts in the WEST slot of Admin_Settings; the height stretches.
		jPanel17.setPreferredSize(new Dimension(150, 1));
		jPanel17.setLayout(null);
		jPanel18.setLayout(null);
		// Only the width of 220 counts in the EAST slot of Admin_Settings; the height stretches.
		jPanel19.setPreferredSize(new Dimension(220, 1));
		jPanel19.setLayout(null);
		jPanel20.setLayout(borderLayout14);
		jPanel21.setLayout(borderLayout16);
		jPanel22.setLayout(borderLayout15);
		jPanel23.setLayout(borderLayout17);
		jPanel24.setLayout(borderLayout21);
		jPanel25.setLayout(borderLayout18);
		// Only the height of 55 counts in the SOUTH slot of jPanel27. It fits the SMTP row at y 6
		// and the user/pass row at y 27.
		jPanel26.setPreferredSize(new Dimension(1, 55));
		jPanel26.setLayout(null);
		jPanel27.setLayout(borderLayout20);
		// Only the height of 230 counts in the NORTH slot of jPanel24. It must reach past
		// jTextArea1, which ends at y 232.
		jPanel28.setPreferredSize(new Dimension(1, 230));
		jPanel28.setSize(new Dimension(396, 230));
		jPanel28.setLayout(null);
		require_encryption_c.setBackground(Color.lightGray);
		// The label is long, so the box is 511 pixels wide to show it without clipping.
		require_encryption_c.setText("Require encryption? (FTPS using SSLv2 or TLS v1 established via AUTH command)");
		require_encryption_c.setBounds(new Rectangle(39, 313, 511, 30));
		require_encryption_c.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		require_encryption_c.setOpaque(false);
		require_encryption_c.setRolloverEnabled(false);
		require_encryption_c.setHorizontalTextPosition(SwingConstants.RIGHT);
		require_encryption_c.setVisible(true);
		require_encryption_c.setToolTipText("Do not allow login if user is not using encryption.");
		require_encryption_c.setAlignmentY((float) 0.0);
		i_require_encryption.setBackground(Color.lightGray);
		i_require_encryption.setText(">");
		// Placed at x 1 and y 320, in line with the encryption box at y 313, which is 30 high.
		i_require_encryption.setBounds(new Rectangle(1, 320, 35, 20));
		i_require_encryption.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_require_encryption.setOpaque(false);
		i_require_encryption.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_require_encryption.setRolloverEnabled(false);
		i_require_encryption.setVisible(true);
		i_email_event.setLocation(new Point(0, 0));
		i_email_event.setBackground(Color.lightGray);
		i_email_event.setText("> (if checked, user inherits groups setting)");
		i_email_event.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		i_email_event.setOpaque(false);
		i_email_event
				.setToolTipText("(if checked, user inherits groups setting)");
		i_email_event.setRolloverEnabled(false);
		i_email_event.setSize(new Dimension(40, 22));
		i_email_event.setVisible(true);
		// Starts disabled; only emailLabel and emailLabel1 beside it describe its use.
		email_field.setEnabled(false);
		email_field.setBounds(new Rectangle(420, 0, 244, 25));
		emailLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		emailLabel.setHorizontalAlignment(SwingConstants.LEFT);
		emailLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		emailLabel.setForeground(Color.black);
		emailLabel.setText("Email:(optional)");
		emailLabel.setVisible(true);
		emailLabel.setBounds(new Rectangle(328, 1, 100, 20));
		emailLabel1.setSize(new Dimension(100, 20));
		emailLabel1.setLocation(new Point(8, 8));
		emailLabel1.setBounds(new Rectangle(420, 25, 244, 20));
		emailLabel1.setVisible(true);
		// The variable named here is how an email event reaches this user's address.
		emailLabel1
				.setText("Used for events on the email tab (%email_user%).");
		emailLabel1.setForeground(Color.black);
		emailLabel1
				.setHorizontalTextPosition(SwingConstants.RIGHT);
		emailLabel1
				.setHorizontalAlignment(SwingConstants.LEFT);
		emailLabel1.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jPanel27.setSize(new Dimension(396, 180));
		email_cc_data.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		email_cc_data.setVisible(true);
		email_cc_data.setBounds(new Rectangle(87, 114, 303, 20));
		emailCCLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		emailCCLabel.setForeground(Color.black);
		emailCCLabel.setText("CC:");
		emailCCLabel.setVisible(true);
		emailCCLabel.setBounds(new Rectangle(5, 115, 33, 20));
		email_bcc_data.setBounds(new Rectangle(87, 134, 303, 20));
		email_bcc_data.setVisible(true);
		email_bcc_data.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		emailBccLabel.setBounds(new Rectangle(5, 134, 40, 20));
		emailBccLabel.setVisible(true);
		emailBccLabel.setText("BCC:");
		emailBccLabel.setForeground(Color.black);
		emailBccLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jPanel7.add(reset_privs, null);
		jPanel7.add(req_sfv_c, null);
		jPanel7.add(del_sfv_c, null);
		jPanel7.add(sfv_c, null);
		jPanel7.add(encode_c, null);
		jPanel7.add(invisible_c, null);
		jPanel7.add(resume_c, null);
		jPanel7.add(rename_c, null);
		jPanel7.add(mkd_c, null);
		jPanel7.add(rmd_c, null);
		jPanel7.add(delete_c, null);
		jPanel7.add(view_c, null);
		jPanel7.add(write_c, null);
		jPanel7.add(read_c, null);
		jPanel7.add(purge_partial_c, null);
		jPanel7.add(purge_c, null);
		jPanel7.add(pasv_c, null);
		jPanel7.add(stream_c, null);
		jPanel7.add(stop_dup_c, null);
		jPanel7.add(bypass_q_c, null);
		jPanel7.add(ratio_c, null);
		jPanel7.add(steal_c, null);
		jPanel7.add(quota_label, null);
		jPanel7.add(quota_field, null);
		// The Setup page is jPanel10: the local and virtual tree split in the centre, the
		// username/password strip on top and the permission column on the right.
		jPanel10.add(dirSplit, BorderLayout.CENTER);
		jPanel10.add(jPanel8, BorderLayout.NORTH);
		jPanel8.add(jUsernameLabel, null);
		jPanel8.add(jPasswordLabel, null);
		jPanel8.add(password_field, null);
		jPanel8.add(username_field, null);
		jPanel8.add(auto_set_pass, null);
		jPanel8.add(email_field, null);
		jPanel8.add(emailLabel, null);
		Setup.add(jPanel10, null);
		jPanel10.add(jPanel7, BorderLayout.EAST);
		jPanel9.add(rename_item_button, null);
		jPanel9.add(add_subdir_button, null);
		jPanel9.add(add_remote_button, null);
		jPanel9.add(reset_hidden_button, null);
		jPanel9.add(delete_hide_item_button, null);
		jPanel11.add(jPanel14, BorderLayout.NORTH);
		// The virtual tree side goes right and the local side goes left, matching the "Your Stuff"
		// and "Users Stuff" headings.
		dirSplit.add(jPanel11, JSplitPane.RIGHT);
		jPanel12.add(jLabel26, BorderLayout.NORTH);
		jPanel12.add(local_path, BorderLayout.CENTER);
		jPanel14.add(jLabel25, BorderLayout.NORTH);
		jPanel14.add(virtual_path, BorderLayout.CENTER);
		// In the WEST slot of jPanel14, i_dir sits left of the virtual path combo, so the inherit
		// box lines up with the directory it governs.
		jPanel14.add(i_dir, BorderLayout.WEST);
		dirSplit.add(jPanel13, JSplitPane.LEFT);
		jPanel13.add(local_tree_pane, BorderLayout.CENTER);
		jPanel13.add(jPanel12, BorderLayout.NORTH);
		// Adding to the viewport sets it as the scroll pane's single view. A second add would
		// replace local_tree rather than sit beside it.
		local_tree_pane.getViewport().add(local_tree, null);
		jPanel11.add(virtual_tree_pane, BorderLayout.CENTER);
		// The item buttons sit in the WEST slot beside the virtual tree they act on.
		jPanel11.add(jPanel9, BorderLayout.WEST);
		// Same single-view rule as local_tree_pane: the virtual tree becomes the only view.
		virtual_tree_pane.getViewport().add(virtual_tree, null);
		More_Settings.add(jLabel3, null);
		More_Settings.add(max_login_time_field, null);
		More_Settings.add(jLabel4, null);
		More_Settings.add(jLabel5, null);
		More_Settings.add(max_idle_time_field, null);
		More_Settings.add(jLabel6, null);
		More_Settings.add(jLabel7, null);
		More_Settings.add(speed_limit_upload_field, null);
		More_Settings.add(jLabel8, null);
		More_Settings.add(jLabel9, null);
		More_Settings.add(speed_limit_download_field, null);
		More_Settings.add(jLabel10, null);
		More_Settings.add(i_max_login_time, null);
		More_Settings.add(i_max_idle_time, null);
		More_Settings.add(i_speed_limit_upload, null);
		More_Settings.add(i_speed_limit_download, null);
		More_Settings.add(ratio_field, null);
		More_Settings.add(jLabel15, null);
		More_Settings.add(jLabel16, null);
		More_Settings.add(jLabel17, null);
		More_Settings.add(i_ratio, null);
		More_Settings.add(ratio_field_permanent, null);
		More_Settings.add(reset_perm_ratio_button, null);
		More_Settings.add(jLabel11, null);
		More_Settings.add(bytes_up_label, null);
		More_Settings.add(bytes_down_label, null);
		More_Settings.add(jLabel19, null);
		More_Settings.add(max_download_amount_field, null);
		More_Settings.add(jLabel20, null);
		More_Settings.add(i_max_download_amount, null);
		More_Settings.add(i_macb_on, null);
		More_Settings.add(macb_on_checkbox, null);
		More_Settings.add(i_account_expire, null);
		More_Settings.add(jLabel12, null);
		More_Settings.add(jLabel21, null);
		More_Settings.add(account_expire_field_temp, null);
		More_Settings.add(partial_download_checkbox, null);
		More_Settings.add(account_expire_delete, null);
		More_Settings.add(account_expire_roll, null);
		More_Settings.add(i_partial_download, null);
		More_Settings.add(account_expire_field, null);
		More_Settings.add(account_expire_button, null);
		More_Settings.add(account_expire_hours_field_temp, null);
		More_Settings.add(jLabel39, null);
		More_Settings.add(macb_always_checkbox, null);
		More_Settings.add(i_purge_partial, null);
		More_Settings.add(purge_partial_days_field, null);
		More_Settings.add(jLabel37, null);
		More_Settings.add(jLabel38, null);
		More_Settings.add(i_purge, null);
		More_Settings.add(jLabel41, null);
		More_Settings.add(purge_days_field, null);
		More_Settings.add(jLabel42, null);
		More_Settings.add(purge_partial_move_to_field, null);
		More_Settings.add(jLabel43, null);
		More_Settings.add(purge_partial_delete_checkbox, null);
		More_Settings.add(purge_delete_checkbox, null);
		More_Settings.add(purge_move_to_field, null);
		More_Settings.add(jLabel44, null);
		More_Settings.add(i_irc, null);
		More_Settings.add(irc_pass_c, null);
		More_Settings.add(i_dir_calc, null);
		More_Settings.add(dir_calc_c, null);
		More_Settings.add(macb_always_d_checkbox, null);
		More_Settings.add(min_download_speed_field, null);
		More_Settings.add(jLabel48, null);
		More_Settings.add(jLabel49, null);
		More_Settings.add(i_min_download_speed, null);
		Login_Restrictions.add(jLabel24, null);
		Login_Restrictions.add(jLabel22, null);
		Login_Restrictions.add(i_day_of_week_allow, null);
		Login_Restrictions.add(i_ip_list, null);
		Login_Restrictions.add(max_logins_field, null);
		Login_Restrictions.add(jLabel2, null);
		Login_Restrictions.add(jLabel1, null);
		Login_Restrictions.add(i_max_logins, null);
		Login_Restrictions.add(jLabel14, null);
		Login_Restrictions.add(jLabel18, null);
		Login_Restrictions.add(max_logins_ip_field, null);
		Login_Restrictions.add(i_max_logins_ip, null);
		Login_Restrictions.add(ip_restrictions_pane, null);
		Login_Restrictions.add(day_of_week1, null);
		Login_Restrictions.add(day_of_week2, null);
		Login_Restrictions.add(day_of_week3, null);
		Login_Restrictions.add(day_of_week4, null);
		Login_Restrictions.add(day_of_week5, null);
		Login_Restrictions.add(day_of_week6, null);
		Login_Restrictions.add(day_of_week7, null);
		Login_Restrictions.add(add_ip_restriction_button, null);
		Login_Restrictions.add(logins_ip_auto_kick_c, null);
		Login_Restrictions.add(remove_ip_restriction_button, null);
		Login_Restrictions.add(edit_ip_restriction_button, null);
		Login_Restrictions.add(i_ignore_max_logins, null);
		Login_Restrictions.add(ignore_max_logins_c, null);
		Login_Restrictions.add(jLabel45, null);
		Login_Restrictions.add(root_dir_field, null);
		Login_Restrictions.add(jLabel46, null);
		Login_Restrictions.add(jLabel29, null);
		Login_Restrictions.add(jLabel30, null);
		Login_Restrictions.add(i_require_encryption, null);
		Login_Restrictions.add(require_encryption_c, null);
		// The IP list is the single view of ip_restrictions_pane, a 240 by 110 area under the Add,
		// Edit and Remove buttons at y 177.
		ip_restrictions_pane.getViewport().add(ip_list_field, null);
		jPanel15.add(i_welcome_message, BorderLayout.WEST);
		jPanel15.add(jLabel13, BorderLayout.CENTER);
		// The Messages page puts the welcome heading on top, the message text in the centre and
		// the sound button at the bottom right.
		Messages.add(jPanel16, BorderLayout.SOUTH);
		jPanel16.add(pick_sound_button, BorderLayout.EAST);
		Messages.add(welcome_message_scroll_pane, BorderLayout.CENTER);
		welcome_message_scroll_pane.getViewport().add(welcome_message_field,
				null);
		Messages.add(jPanel15, BorderLayout.NORTH);
		jPanel17.add(i_site, null);
		jPanel17.add(jLabel35, null);
		jPanel17.add(s_version, null);
		jPanel17.add(s_users, null);
		jPanel17.add(s_kick, null);
		jPanel17.add(s_kickban, null);
		jPanel17.add(s_pass, null);
		jPanel17.add(s_zip, null);
		jPanel17.add(s_invisible, null);
		jPanel17.add(s_search, null);
		jPanel17.add(s_quit, null);
		jPanel17.add(jLabel28, null);
		jPanel17.add(i_op, null);
		jPanel17.add(i_search, null);
		jPanel17.add(i_invite, null);
		// Admin_Settings has three columns: SITE and IRC command boxes on the left, server admin
		// grants in the centre and the dependent user admin grant on the right.
		Admin_Settings.add(jPanel19, BorderLayout.EAST);
		jPanel18.add(jLabel36, null);
		jPanel18.add(ca0, null);
		jPanel18.add(ca1, null);
		jPanel18.add(ca2, null);
		jPanel18.add(ca12, null);
		jPanel18.add(ca3, null);
		jPanel18.add(ca4, null);
		jPanel18.add(ca5, null);
		jPanel18.add(ca6, null);
		jPanel18.add(ca7, null);
		jPanel18.add(ca8, null);
		jPanel18.add(ca9, null);
		jPanel18.add(ca10, null);
		jPanel18.add(ca11, null);
		jPanel18.add(ca13, null);
		Admin_Settings.add(jPanel17, BorderLayout.WEST);
		jPanel19.add(jLabel47, null);
		jPanel19.add(ca14, null);
		Admin_Settings.add(jPanel18, BorderLayout.CENTER);
		// The time list is the single view of time_list_pane, so it is hidden and shown with that
		// pane.
		time_list_pane.getViewport().add(time_list, null);
		// Both of these slots stay empty while their components are hidden.
		this.getContentPane().add(time_list_pane, BorderLayout.WEST);
		this.getContentPane().add(all_on_button, BorderLayout.EAST);
		jPanel2.add(tree_pane, BorderLayout.CENTER);
		jPanel2.add(jPanel5, BorderLayout.NORTH);
		tree_pane.getViewport().add(tree, null);
		jPanel3.add(wizard_button, null);
		jPanel3.add(add_button, null);
		jPanel3.add(add_group_button, null);
		jPanel3.add(copy_button, null);
		jPanel6.add(time_edit_button, BorderLayout.WEST);
		// Save is always in the EAST slot; time_edit_button takes WEST when it is shown.
		jPanel6.add(apply_button, BorderLayout.EAST);
		jPanel5.add(jPanel4, BorderLayout.EAST);
		jPanel4.add(remove_button, null);
		jPanel5.add(jPanel3, BorderLayout.CENTER);
		// This panel uses absolute layout. Its children and remote_holder_panel are positioned
		// within its 430 by 220 area.
		remote_panel.setSize(new Dimension(430, 220));
		remote_panel.setLocation(new Point(230, 100));
		remote_panel.setBounds(new Rectangle(230, 100, 430, 220));
		remote_panel.setLayout(null);
		name_field.setVisible(true);
		name_field.setSize(new Dimension(180, 20));
		name_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		name_field.setLocation(new Point(80, 40));
		// A JTextField fires its action event when Enter is pressed. So Enter in the item name
		// goes to the same handler as the Save button.
		name_field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remote_save_buttonActionPerformed(e);
			}
		});
		jLabel27.setSize(new Dimension(70, 20));
		jLabel27.setLocation(new Point(10, 40));
		jLabel27.setVisible(true);
		jLabel27.setText("Item Name:");
		jLabel27.setForeground(Color.black);
		jLabel27.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel27.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		JLabel10.setSize(new Dimension(150, 10));
		JLabel10.setLocation(new Point(20, 110));
		JLabel10.setVisible(true);
		JLabel10.setText("Username");
		JLabel10.setForeground(Color.black);
		JLabel10.setHorizontalAlignment(SwingConstants.CENTER);
		JLabel10.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel32.setSize(new Dimension(170, 10));
		jLabel32.setLocation(new Point(180, 110));
		jLabel32.setVisible(true);
		jLabel32.setText("Password");
		jLabel32.setForeground(Color.black);
		jLabel32.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel32.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel40.setSize(new Dimension(390, 10));
		jLabel40.setLocation(new Point(20, 150));
		jLabel40.setVisible(true);
		jLabel40.setText("Starting directory for this link.");
		jLabel40.setForeground(Color.black);
		jLabel40.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel40.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_save_button.setAlignmentY((float) 0.0);
		remote_save_button.setToolTipText("Save changes.");
		remote_save_button.setVisible(true);
		remote_save_button.setSize(new Dimension(80, 20));
		remote_save_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		remote_save_button.setRolloverEnabled(false);
		remote_save_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_save_button.setText("Save");
		remote_save_button.setLocation(new Point(340, 190));
		remote_cancel_button.setAlignmentY((float) 0.0);
		remote_cancel_button
				.setToolTipText("Abort, losing all changes made.");
		remote_cancel_button.setVisible(true);
		remote_cancel_button.setSize(new Dimension(80, 20));
		remote_cancel_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		remote_cancel_button.setRolloverEnabled(false);
		remote_cancel_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_cancel_button.setText("Cancel");
		remote_cancel_button.setLocation(new Point(260, 190));
		// The server item list spans x 30 to 240, between the add button at x 10 and the delete
		// button at x 240.
		remote_item_list.setSize(new Dimension(210, 20));
		remote_item_list.setLocation(new Point(30, 10));
		remote_item_list.setVisible(true);
		remote_load_balancing.setVisible(true);
		remote_load_balancing.setSize(new Dimension(100, 15));
		remote_load_balancing.setOpaque(false);
		remote_load_balancing
				.setToolTipText("Switch to next item in list at every user login.");
		remote_load_balancing
				.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_load_balancing.setText("Load Balance");
		// The checkbox is finally 126 wide at (270, 30); the Redundant box sits above it at y 10.
		remote_load_balancing.setBounds(new Rectangle(270, 30, 126, 15));
		remote_load_balancing.setLocation(new Point(270, 30));
		remote_redundancy.setVisible(true);
		remote_redundancy.setSize(new Dimension(90, 15));
		remote_redundancy.setOpaque(false);
		remote_redundancy
				.setToolTipText("Switch to next item in list only if a connection fails.");
		remote_redundancy
				.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_redundancy.setText("Redundant");
		remote_redundancy.setLocation(new Point(270, 10));
		remote_item_add_button.setToolTipText("Add remote server item.");
		remote_item_add_button.setVisible(true);
		remote_item_add_button.setSize(new Dimension(20, 20));
		remote_item_add_button
				.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_item_add_button.setLocation(new Point(10, 10));
		remote_item_delete_button
				.setToolTipText("Delete remote server item.");
		remote_item_delete_button.setVisible(true);
		remote_item_delete_button.setSize(new Dimension(20, 20));
		remote_item_delete_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN,
				12));
		remote_item_delete_button.setLocation(new Point(240, 10));
		jLabel23.setSize(new Dimension(50, 10));
		jLabel23.setLocation(new Point(370, 10));
		jLabel23.setVisible(true);
		jLabel23.setText("Timeout");
		jLabel23.setForeground(Color.black);
		jLabel23.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel23.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_timeout_field.setVisible(true);
		remote_timeout_field
				.setToolTipText("Timeout before going to the next remote server item.");
		remote_timeout_field.setSize(new Dimension(50, 20));
		remote_timeout_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// Starts at 10 so each remote item has a timeout before the next one is tried.
		remote_timeout_field.setText("10");
		remote_timeout_field
				.setHorizontalAlignment(SwingConstants.RIGHT);
		remote_timeout_field.setLocation(new Point(370, 20));
		// The timeout field ends up 43 wide at x 377, under the Timeout label at x 370.
		remote_timeout_field.setBounds(new Rectangle(377, 20, 43, 20));
		// Children of this panel are placed relative to it, and it sits at (10, 70) inside
		// remote_panel. So remote_ip_field at (30, 10) appears at (40, 80) in remote_panel.
		remote_holder_panel.setSize(new Dimension(410, 120));
		remote_holder_panel.setLocation(new Point(10, 70));
		remote_holder_panel.setVisible(true);
		remote_holder_panel.setLayout(null);
		remote_port_field.setVisible(true);
		remote_port_field.setToolTipText("Port of remote FTP server.");
		remote_port_field.setSize(new Dimension(50, 20));
		remote_port_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// 21 is the standard FTP control port, used until the user types another.
		remote_port_field.setText("21");
		remote_port_field.setHorizontalAlignment(SwingConstants.RIGHT);
		remote_port_field.setLocation(new Point(230, 10));
		jLabel34.setSize(new Dimension(50, 20));
		jLabel34.setLocation(new Point(180, 10));
		jLabel34.setVisible(true);
		jLabel34.setText("Port:");
		jLabel34.setForeground(Color.black);
		jLabel34.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel34.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_ip_field.setVisible(true);
		remote_ip_field
				.setToolTipText("IP of remote FTP server, or local for this machine.");
		remote_ip_field.setSize(new Dimension(170, 20));
		remote_ip_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_ip_field.setLocation(new Point(30, 10));
		jLabel33.setSize(new Dimension(30, 20));
		jLabel33.setLocation(new Point(0, 10));
		jLabel33.setVisible(true);
		jLabel33.setText("IP:");
		jLabel33.setForeground(Color.black);
		jLabel33.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel33.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_user_field.setVisible(true);
		remote_user_field
				.setToolTipText("Login info for remote FTP server.");
		remote_user_field.setSize(new Dimension(150, 25));
		remote_user_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_user_field.setLocation(new Point(10, 50));
		remote_pass_field.setVisible(true);
		remote_pass_field
				.setToolTipText("Login info for remote FTP server.");
		remote_pass_field.setSize(new Dimension(170, 25));
		remote_pass_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		remote_pass_field.setLocation(new Point(170, 50));
		remote_dir_field.setVisible(true);
		remote_dir_field.setToolTipText("Directory info for remote FTP server.");
		remote_dir_field.setSize(new Dimension(390, 25));
		remote_dir_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		// A remote link starts at the remote server's root unless changed.
		remote_dir_field.setText("/");
		remote_dir_field.setLocation(new Point(10, 90));
		this.setLocation(new Point(5, 40));
		this.setTitle("UserManager");
		remote_panel.add(name_field);
		remote_panel.add(jLabel27);
		remote_panel.add(JLabel10);
		remote_panel.add(jLabel32);
		remote_panel.add(jLabel40);
		remote_panel.add(remote_save_button);
		remote_panel.add(remote_cancel_button);
		remote_panel.add(remote_item_list);
		remote_panel.add(remote_load_balancing);
		remote_panel.add(remote_redundancy);
		remote_panel.add(remote_item_add_button);
		remote_panel.add(remote_item_delete_button);
		remote_panel.add(jLabel23);
		remote_panel.add(remote_timeout_field);
		remote_panel.add(remote_holder_panel);
		remote_holder_panel.add(remote_port_field);
		remote_holder_panel.add(jLabel34);
		remote_holder_panel.add(remote_ip_field);
		remote_holder_panel.add(jLabel33);
		remote_holder_panel.add(remote_user_field);
		remote_holder_panel.add(remote_pass_field);
		remote_holder_panel.add(remote_dir_field);
		// Save is wired here as well as through Enter in name_field, and both reach the same
		// handler.
		remote_save_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remote_save_buttonActionPerformed(e);
			}
		});
		remote_cancel_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remote_cancel_buttonActionPerformed(e);
			}
		});
		remote_item_list.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remote_item_listActionPerformed(e);
			}
		});
		remote_item_add_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remote_item_add_buttonActionPerformed(e);
			}
		});
		remote_item_delete_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remote_item_delete_buttonActionPerformed(e);
			}
		});
		auto_set_pass.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				auto_set_passActionPerformed(e);
			}
		});

		// Fixes the opening window at 851 by 575. The split divider positions set at the end are
		// measured inside this size.
		this.setSize(new Dimension(851, 575));
		add_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				add_buttonActionPerformed(e);
			}
		});
		copy_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copy_buttonActionPerformed(e);
			}
		});
		remove_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remove_buttonActionPerformed(e);
			}
		});
		local_path.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				local_pathActionPerformed(e);
			}
		});
		virtual_path.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				virtual_pathActionPerformed(e);
			}
		});
		delete_hide_item_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delete_hide_item_buttonActionPerformed(e);
			}
		});
		add_remote_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				add_remote_buttonActionPerformed(e);
			}
		});
		reset_hidden_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reset_hidden_buttonActionPerformed(e);
			}
		});
		add_subdir_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				add_subdir_buttonActionPerformed(e);
			}
		});
		rename_item_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rename_item_buttonActionPerformed(e);
			}
		});
		reset_privs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reset_privsActionPerformed(e);
			}
		});
		read_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				read_cActionPerformed(e);
			}
		});
		write_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				write_cActionPerformed(e);
			}
		});
		delete_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delete_cActionPerformed(e);
			}
		});
		view_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				view_cActionPerformed(e);
			}
		});
		resume_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resume_cActionPerformed(e);
			}
		});
		rename_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rename_cActionPerformed(e);
			}
		});
		i_dir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_dirActionPerformed(e);
			}
		});
		mkd_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mkd_cActionPerformed(e);
			}
		});
		rmd_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rmd_cActionPerformed(e);
			}
		});
		ratio_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ratio_cActionPerformed(e);
			}
		});
		sfv_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sfv_cActionPerformed(e);
			}
		});
		invisible_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				invisible_cActionPerformed(e);
			}
		});
		del_sfv_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				del_sfv_cActionPerformed(e);
			}
		});
		steal_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				steal_cActionPerformed(e);
			}
		});
		purge_partial_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				purge_partial_cActionPerformed(e);
			}
		});
		purge_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				purge_cActionPerformed(e);
			}
		});
		pasv_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pasv_cActionPerformed(e);
			}
		});
		stream_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stream_cActionPerformed(e);
			}
		});
		// keyReleased fires after the typed character is already in the field, so the handler sees
		// the updated text on every keystroke rather than only on Enter.
		quota_field.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				quota_fieldKeyReleased(e);
			}
		});
		i_max_login_time.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_max_login_timeActionPerformed(e);
			}
		});
		i_max_idle_time.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_max_idle_timeActionPerformed(e);
			}
		});
		i_speed_limit_upload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_speed_limit_uploadActionPerformed(e);
			}
		});
		i_speed_limit_download.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_speed_limit_downloadActionPerformed(e);
			}
		});
		i_ratio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_ratioActionPerformed(e);
			}
		});
		reset_perm_ratio_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reset_perm_ratio_buttonActionPerformed(e);
			}
		});
		i_max_download_amount.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_max_download_amountActionPerformed(e);
			}
		});
		i_macb_on.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_macb_onActionPerformed(e);
			}
		});
		i_account_expire.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_account_expireActionPerformed(e);
			}
		});
		i_partial_download.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_partial_downloadActionPerformed(e);
			}
		});
		account_expire_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				account_expire_buttonActionPerformed(e);
			}
		});
		i_purge_partial.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_purge_partialActionPerformed(e);
			}
		});
		i_purge.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_purgeActionPerformed(e);
			}
		});
		i_irc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_ircActionPerformed(e);
			}
		});
		i_dir_calc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_dir_calcActionPerformed(e);
			}
		});
		i_min_download_speed.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_min_download_speedActionPerformed(e);
			}
		});
		i_day_of_week_allow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_day_of_week_allowActionPerformed(e);
			}
		});
		i_ip_list.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_ip_listActionPerformed(e);
			}
		});
		i_max_logins.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_max_loginsActionPerformed(e);
			}
		});
		i_max_logins_ip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_max_logins_ipActionPerformed(e);
			}
		});
		add_ip_restriction_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				add_ip_restriction_buttonActionPerformed(e);
			}
		});
		i_welcome_message.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_welcome_messageActionPerformed(e);
			}
		});
		i_site.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_siteActionPerformed(e);
			}
		});
		wizard_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				wizard_buttonActionPerformed(e);
			}
		});
		add_group_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				add_group_buttonActionPerformed(e);
			}
		});
		// By the time the mouse is released, the list has already moved its selection on the
		// press, so the handler reads the final selection.
		time_list.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				time_listMouseReleased(e);
			}
		});
		all_on_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				all_on_buttonActionPerformed(e);
			}
		});
		time_edit_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				time_edit_buttonActionPerformed(e);
			}
		});
		apply_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				apply_buttonActionPerformed(e);
			}
		});
		// With JFrame's default close operation, the frame is hidden only after this listener
		// returns.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				thisWindowClosing(e);
			}
		});
		pick_sound_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pick_sound_buttonActionPerformed(e);
			}
		});
		edit_ip_restriction_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				edit_ip_restriction_buttonActionPerformed(e);
			}
		});
		remove_ip_restriction_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remove_ip_restriction_buttonActionPerformed(e);
			}
		});
		bypass_q_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bypass_q_cActionPerformed(e);
			}
		});
		encode_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				encode_cActionPerformed(e);
			}
		});
		stop_dup_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stop_dup_cActionPerformed(e);
			}
		});
		req_sfv_c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				req_sfv_cActionPerformed(e);
			}
		});
		i_ignore_max_logins.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_ignore_max_loginsActionPerformed(e);
			}
		});
		i_require_encryption.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_require_encryptionActionPerformed(e);
			}
		});
		i_email_event.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				i_email_eventActionPerformed(e);
			}
		});
		jPasswordLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jPasswordLabelMouseClicked(e);
			}
		});
		// The Email page has the inherit box on top and a split below: the event list with Add,
		// Copy and Remove on the left, and the event details with Test and Apply on the right.
		jPanel20.add(i_email_event, BorderLayout.NORTH);
		Email.add(jSplitPane3, BorderLayout.CENTER);
		jSplitPane3.add(jPanel21, JSplitPane.LEFT);
		jPanel22.add(email_add_button, BorderLayout.WEST);
		jPanel22.add(email_remove_button, BorderLayout.EAST);
		jPanel22.add(email_copy_button, BorderLayout.CENTER);
		jSplitPane3.add(jPanel25, JSplitPane.RIGHT);
		// The event list scrolls inside email_list_pane, with its Add, Copy and Remove buttons
		// above it.
		jPanel21.add(email_list_pane, BorderLayout.CENTER);
		email_list_pane.getViewport().add(event_email_list, null);
		jPanel21.add(jPanel22, BorderLayout.NORTH);
		jPanel23.add(test_email_button, BorderLayout.WEST);
		jPanel23.add(email_apply_button, BorderLayout.EAST);
		jPanel25.add(jPanel24, BorderLayout.CENTER);
		jPanel25.add(jPanel23, BorderLayout.SOUTH);
		Email.add(jPanel20, BorderLayout.NORTH);
		jPanel26.add(jLabel311, null);
		jPanel26.add(email_smtp_data, null);
		jPanel26.add(email_username_data, null);
		jPanel26.add(jLabel31, null);
		jPanel26.add(jLabel310, null);
		jPanel26.add(email_password_data, null);
		// The event fields (dir, event, from, to, cc, bcc, subject, variables) sit on top, and the
		// body and SMTP login fill the rest.
		jPanel24.add(jPanel28, BorderLayout.NORTH);
		jPanel27.add(jLabel210, BorderLayout.NORTH);
		jPanel27.add(email_body_pane, BorderLayout.CENTER);
		jPanel27.add(jPanel26, BorderLayout.SOUTH);
		email_body_pane.getViewport().add(email_body_data, null);
		jPanel28.add(FTPUsersDirLabel, null);
		jPanel28.add(email_dir_data, null);
		jPanel28.add(FTPCommandLabel, null);
		jPanel28.add(email_command_data, null);
		jPanel28.add(emailFromLabel, null);
		jPanel28.add(email_from_data, null);
		jPanel28.add(email_to_data, null);
		jPanel28.add(emailToLabel, null);
		jPanel28.add(emailCCLabel, null);
		jPanel28.add(email_cc_data, null);
		jPanel28.add(jTextArea1, null);
		jPanel28.add(emailVariablesLabel, null);
		jPanel28.add(emailBccLabel, null);
		jPanel28.add(email_bcc_data, null);
		jPanel28.add(email_subject_data, null);
		jPanel28.add(emailSubjectLabel, null);
		jPanel24.add(jPanel27, BorderLayout.CENTER);
		// Items land at indices 0 to 4 in this order, with the blank entry first, so Login is
		// index 1 and Disconnect index 4. Inserting or reordering shifts every index after it.
		email_command_data.addItem("");
		email_command_data.addItem("Login");
		email_command_data.addItem("Download");
		email_command_data.addItem("Upload");
		email_command_data.addItem("Disconnect");
		// The selection listener was added to the list itself, so replacing the model here keeps
		// it attached.
		event_email_list.setModel(email_list_model);
		// Tab indices follow add order: Setup 0, More Settings 1, Login Restrictions 2, Messages
		// 3, Admin Settings 4, Email 5.
		main_tabs.add(Setup, "Setup");
		main_tabs.add(More_Settings, "More Settings");
		main_tabs.add(Login_Restrictions, "Login Restrictions");
		main_tabs.add(Messages, "Messages");
		main_tabs.add(Admin_Settings, "Admin Settings");
		main_tabs.add(Email, "Email");
		mainSplit.add(main_tabs, JSplitPane.RIGHT);
		mainSplit.add(jPanel2, JSplitPane.LEFT);
		this.getContentPane().add(mainSplit, BorderLayout.CENTER);
		this.getContentPane().add(jPanel6, BorderLayout.SOUTH);
		jPanel8.add(emailLabel1, null);
		// The left part gets 150 pixels, matching the 150-pixel width given to tree_pane.
		mainSplit.setDividerLocation(150);
		// The local tree side gets 180 pixels, close to the 190-pixel width of the local path
		// combo above it.
		dirSplit.setDividerLocation(180);
		// Makes Setup the visible tab when the window opens, so the other pages stay hidden.
		main_tabs.setSelectedIndex(0);
		// Every component is built, placed and wired before this call, so setupPart2 stays last.
		// Anything moved below it would not yet exist, be in its panel or have its listener when
		// setupPart2 runs.
		setupPart2();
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


	public void build_list(Vector listing) {
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Users & Groups"));
		tree.setModel(treeModel);
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeModel.getRoot();
		for (int x = 0; x < listing.size(); x++) {
			String name = String.valueOf(listing.elementAt(x));
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
			inheritance.put("node_" + name, node);
			if (inheritance.getProperty("group_" + name, "false").equals("true")) {
				make_leaf_folder(node);
			}
			parent.add(node);
		}
		// This second pass re-parents each entry whose inheritance property names another entry.
		// It runs only after every node is registered as "node_<name>", so a parent may appear
		// later in the listing than its child. The named parent must itself be in the listing.
		for (int x = 0; x < listing.size(); x++) {
			String name = String.valueOf(listing.elementAt(x));
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) inheritance.get("node_" + name);
			if (!inheritance.getProperty(name, "").equals("")) {
				parent.remove(node);
				DefaultMutableTreeNode node2 = (DefaultMutableTreeNode) inheritance.get("node_" + inheritance.getProperty(name));
				node2.add(node);
			}
		}
		treeModel.reload();
		// The wizard is offered only for a local server with no entries.
		if (listing.size() == 0 && fake_server == false) {
			int input_value = javax.swing.JOptionPane.showConfirmDialog(null, "Do you want to use the User Wizard to help you setup your first user?", "Wizard?", javax.swing.JOptionPane.YES_NO_OPTION);
			if (input_value == JOptionPane.YES_OPTION) {
				wizard_buttonActionPerformed(null);
			}
		}
	}


	/**
	 * The caller's Vector is changed in place, with each element replaced by a tree node. It is
	 * kept as user_group_listing.
	 */
	public void build_user_group_list(Vector listing) {
		for (int x = 0; x < listing.size(); x++) {
			DefaultMutableTreeNode the_name = new DefaultMutableTreeNode(listing.elementAt(x));
			listing.setElementAt(the_name, x);
		}
		user_group_listing = listing;
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Users & Groups"));

		tree.setModel(treeModel);
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeModel.getRoot();
		for (int loc = 0; loc < listing.size(); loc++) {
			DefaultMutableTreeNode name = (DefaultMutableTreeNode) listing.elementAt(loc);
			DefaultMutableTreeNode group;
			if (fake_server) {
				group = new DefaultMutableTreeNode(ut.remote_get_group(server, name.toString()));
			}
			else {
				group = new DefaultMutableTreeNode(plugin_obj.get_group(server, name.toString(), server_path));
			}
			// A user with a group is added under every listed node with that group's name. A Swing
			// node has only one parent, so the last match holds it. If the group name is not in
			// the listing, the user appears nowhere in the tree.
			if (!group.toString().equals("")) {
				for (int xx = 0; xx < listing.size(); xx++) {
					DefaultMutableTreeNode the_name = (DefaultMutableTreeNode) listing.elementAt(xx);
					if (the_name.toString().equals(group.toString())) {
						the_name.add(name);
						listing.setElementAt(the_name, xx);
					}
				}
			}
			else {
				parent.add(name);
			}

		}
		treeModel.reload();
		if (listing.size() == 0 && fake_server == false) {
			int input_value = javax.swing.JOptionPane.showConfirmDialog(null, "Do you want to use the User Wizard to help you setup your first user?", "Wizard?", javax.swing.JOptionPane.YES_NO_OPTION);
			if (input_value == JOptionPane.YES_OPTION) {
				wizard_buttonActionPerformed(null);
			}
		}
	}


	public void build_user_group_list(Vector listing, String root_user) {
		user_group_listing = listing;
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode(root_user));
		tree.setModel(treeModel);
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeModel.getRoot();
		for (int loc = 0; loc < listing.size(); loc++) {
			DefaultMutableTreeNode name = new DefaultMutableTreeNode(listing.elementAt(loc));
			DefaultMutableTreeNode group;
			if (fake_server) {
				group = new DefaultMutableTreeNode(ut.remote_get_group(server, name.toString()));
			}
			else {
				group = new DefaultMutableTreeNode(plugin_obj.get_group(server, name.toString(), server_path));
			}
			if (!group.toString().equals("")) {
				for (int xx = 0; xx < listing.size(); xx++) {
					DefaultMutableTreeNode the_name = new DefaultMutableTreeNode(listing.elementAt(xx));
					if (the_name.toString().equals(group.toString())) {
						the_name.add(name);
						listing.setElementAt(the_name, xx);
					}
				}
			}
			// Only entries whose group equals root_user are shown directly under the root.
			if (group.toString().equals(root_user)) {
				parent.add(name);
			}
		}

		treeModel.reload();
		// This overload offers the wizard even when fake_server is set.
		if (listing.size() == 0) {
			int input_value = javax.swing.JOptionPane.showConfirmDialog(null, "Do you want to use the User Wizard to help you setup your first user?", "Wizard?", javax.swing.JOptionPane.YES_NO_OPTION);
			if (input_value == JOptionPane.YES_OPTION) {
				wizard_buttonActionPerformed(null);
			}
		}
	}


	public void treeMouseDragged(MouseEvent e) {
		try {
			if (dragging == false) {
				// The offsets convert tree coordinates into frame coordinates. They add the pane's
				// position and subtract the scroll amount, so the floating label follows the
				// pointer even when the tree is scrolled.
				x_offset = tree_pane.getLocation().x - tree_pane.getHorizontalScrollBar().getValue();
				y_offset = tree_pane.getLocation().y - tree_pane.getVerticalScrollBar().getValue();
				start_drag(e, tree);
			}
			if (dragging == true) {
				dragger.setLocation(e.getPoint().x + x_offset, e.getPoint().y + y_offset - 15);
				tree.setSelectionPath(tree.getClosestPathForLocation(e.getPoint().x, e.getPoint().y));
			}
		}
		catch (Exception e1) {}
	}


	public void local_treeMouseDragged(MouseEvent e) {
		try {
			if (dragging == false) {
				// The local tree sits inside the tabs and the split pane, so their positions are
				// added as well. A fixed 10 pixels is added vertically.
				x_offset = local_tree_pane.getLocation().x + main_tabs.getLocation().x - local_tree_pane.getHorizontalScrollBar().getValue();
				y_offset = 10 + local_tree_pane.getLocation().y + main_tabs.getLocation().y + dirSplit.getLocation().y - local_tree_pane.getVerticalScrollBar().getValue();
				start_drag(e, local_tree);
			}
			if (dragging == true) {
				dragger.setLocation(e.getPoint().x + x_offset, e.getPoint().y + y_offset);
			}
		}
		catch (Exception e1) {}
	}


	public void treeMousePressed(MouseEvent e) {
		try {
			boolean skip_select = false;
			// If the pressed
			// item is part of the previous multi-selection, that whole selection is restored, so
			// pressing one of several selected items to drag them keeps all of them. Items are
			// matched by display name.
			if (selected_paths != null && selected_paths.length > 1 && e.getModifiers() == MouseEvent.BUTTON1_MASK) {
				String cur_grab = ((DefaultMutableTreeNode) (tree.getSelectionPath().getLastPathComponent())).toString();
				for (int x = 0; x < selected_paths.length; x++) {
					String cur_item = selected_paths[x].getLastPathComponent().toString();
					if (cur_item.equals(cur_grab)) {
						tree.setSelectionPaths(selected_paths);
						break;
					}
				}
			}
			if (tree.getSelectionPath() != null && skip_select == false) {
				start_x = e.getPoint().x;
				start_y = e.getPoint().y;
				drag_name = "";
				drag_node = (DefaultMutableTreeNode) (tree.getSelectionPath().getLastPathComponent());
				selected_paths = tree.getSelectionPaths();
				for (int x = 0; x < selected_paths.length; x++) {
					drag_name += selected_paths[x].getLastPathComponent().toString() + ",";
				}
			}
		}
		catch (Exception e1) {}
	}


	public void local_treeMousePressed(MouseEvent e) {
		try {
			boolean skip_select = false;
			if (selected_paths != null && selected_paths.length > 1 && e.getModifiers() == MouseEvent.BUTTON1_MASK) {
				String cur_grab = ((DefaultMutableTreeNode) (local_tree.getSelectionPath().getLastPathComponent())).toString();
				for (int x = 0; x < selected_paths.length; x++) {
					String cur_item = selected_paths[x].getLastPathComponent().toString();
					if (cur_item.equals(cur_grab)) {
						local_tree.setSelectionPaths(selected_paths);
						break;
					}
				}
			}
			selected_paths = local_tree.getSelectionPaths();
			if (selected_paths != null && skip_select == false) {
				start_x = e.getPoint().x;
				start_y = e.getPoint().y;
				drag_name = "";
				drag_node = (DefaultMutableTreeNode) (local_tree.getSelectionPath().getLastPathComponent());
				selected_paths = local_tree.getSelectionPaths();
				for (int x = 0; x < selected_paths.length; x++) {
					drag_name += selected_paths[x].getLastPathComponent().toString() + ",";
				}
			}
		}
		catch (Exception e1) {}
	}


	public void start_drag(MouseEvent e, JTree the_tree) {
		// A drag starts only after the pointer moves more than 8 pixels on either axis from the
		// press point. Small movements during a click are not treated as drags.
		if (the_tree.getSelectionPath() != null && (Math.abs(start_x - e.getPoint().x) > 8 || Math.abs(start_y - e.getPoint().y) > 8)) {
			// drag_name ends with a comma, for example "a,b,", which is shown as "a,b". The width
			// allows 9 pixels per character, so 4 characters gives 36 pixels.
			dragger.setText(drag_name.substring(0, drag_name.length() - 1));
			dragger.setOpaque(false);
			dragger.setSize(9 * drag_name.length(), 25);
			dragger.setVisible(true);
			dragger.setLocation(e.getPoint().x + x_offset, e.getPoint().y + y_offset);
			dragging = true;
		}
	}


	public void local_treeMouseReleased(MouseEvent e) {
		// A double click ends without clearing the drag state or testing the drop area.
		if (e.getClickCount() != 2) {
			dragging = false;
			dragger.setVisible(false);
			// These bounds are the virtual tree pane's rectangle in frame coordinates. The
			// comparisons are strict, so a release exactly on an edge does not add anything.
			int min_x_bounds_for_move = main_tabs.getLocation().x + dirSplit.getDividerLocation() + virtual_tree_pane.getLocation().x;
			int max_x_bounds_for_move = main_tabs.getLocation().x + dirSplit.getDividerLocation() + virtual_tree_pane.getLocation().x + virtual_tree_pane.getSize().width;
			int min_y_bounds_for_move = main_tabs.getLocation().y + jPanel11.getLocation().y + dirSplit.getLocation().y + virtual_tree_pane.getLocation().y;
			int max_y_bounds_for_move = main_tabs.getLocation().y + jPanel11.getLocation().y + dirSplit.getLocation().y + virtual_tree_pane.getLocation().y + virtual_tree_pane.getSize().height;
			int cur_x = e.getPoint().x + x_offset;
			int cur_y = e.getPoint().y + y_offset;
			if (cur_x > min_x_bounds_for_move && cur_x < max_x_bounds_for_move && cur_y > min_y_bounds_for_move && cur_y < max_y_bounds_for_move) {
				do_add_local();
			}
		}
	}


	public void virtual_treeMouseReleased(MouseEvent e) {
		try {
			// Only the left button with Alt held opens
			// the remote item chooser.
			if (e.getModifiers() == (MouseEvent.BUTTON1_MASK | MouseEvent.ALT_MASK)) {
				selected_paths = this.virtual_tree.getSelectionPaths();
				if (selected_paths != null) {
					DefaultMutableTreeNode check = (DefaultMutableTreeNode) (virtual_tree.getSelectionPath().getLastPathComponent());
					String path = get_virtual_path();
					path += check;
					if (check.isLeaf() == false) {
						path += "/";
					}
					boolean item_found = false;
					for (int xx = 0; xx < dir_list.size(); xx++) {
						Properties item = (Properties) dir_list.elementAt(xx);
						String search = item.getProperty("dir") + item.getProperty("name") + ((check.isLeaf() == true) ? "" : "/");
						// The chosen item must match a "dir" plus "name" entry after translation,
						// and that entry's type must be "RD". The loop stops at the first such
						// entry, whether or not a choice is made.
						if (translate_dir(path, dir_list).equals(item.getProperty("dir") + item.getProperty("name")) && item.getProperty("type").equals("RD")) {
							remote_dir_editing = ut.dir_item_clone(item);
							Vector listing = (Vector) remote_dir_editing.get("more_items");
							Object[] possibleValues = new Object[listing.size()];
							for (int xxx = 0; xxx < listing.size(); xxx++) {
								Properties display_item = (Properties) listing.elementAt(xxx);
								possibleValues[xxx] = xxx + ":\"" + display_item.getProperty("ip") + ":" + display_item.getProperty("port") + "\"";
							}
							// If the "more_items" list is empty, possibleValues[0] throws. The
							// outer catch swallows it, so no dialog appears.
							Object selectedValue = JOptionPane.showInputDialog(null, "Choose one", "Remote Item Selection", JOptionPane.INFORMATION_MESSAGE, null, possibleValues, possibleValues[0]);
							if (selectedValue != null) {
								String num_val = (String) selectedValue;
								// The choices are shaped as index, colon, then quoted ip:port.
								// Text up to the first colon is the index, so "2:..." gives 2.
								num_val = num_val.substring(0, num_val.indexOf(":"));
								int num_value = Integer.parseInt(num_val);
								ut.remote_lister.next_in_list(path, dir_list, ut.redundant_load_list, false, true, num_value, username_field.getText());
							}
							break;
						}
					}
				}
			}
		}
		catch (Exception e1) {}
	}


	public void treeMouseReleased(MouseEvent e) {
		try {
			if (dragging == true) {
				dragging = false;
				DefaultMutableTreeNode receive_node = (DefaultMutableTreeNode) (tree.getSelectionPath().getLastPathComponent());
				for (int x = 0; x < selected_paths.length; x++) {
					drag_node = (DefaultMutableTreeNode) (selected_paths[x].getLastPathComponent());
					// A node is skipped if it is the drop target, if it is the root, or if the
					// target lies inside its own subtree. Moving a node under its own descendant
					// would detach that branch from the tree.
					if (receive_node != drag_node && drag_node != treeModel.getRoot() && receive_node.isNodeAncestor(drag_node) == false) {
						// The remote listing cache is replaced before the move, so no listing
						// cached before the regroup is reused.
						ut.remote_lister.cache = new dir_cache(ut.remote_lister.caching_ok);
						treeModel.removeNodeFromParent(drag_node);
						treeModel.insertNodeInto(drag_node, receive_node, receive_node.getChildCount());
						tree.setSelectionPath(tree.getClosestPathForLocation(e.getPoint().x, e.getPoint().y));
						Vector item_list = new Vector();
						// A user is stored in up to 96 numbered parts, 0 through 95. Each part is
						// loaded, given the new inheritance state and written back under the
						// user's name.
						for (int xx = 0; xx < 96; xx++) {
							Properties drag_item = null;
							if (fake_server) {
								drag_item = ut.remote_get_user(server, drag_node.toString(), xx);
							}
							else {
								drag_item = ut.get_prop(drag_node.toString(), xx, this.server, server_path, plugin_obj);
							}
							// Dropping onto the root turns inheritance off for the user. Dropping
							// onto any other node turns it on against that node.
							if (receive_node == treeModel.getRoot()) {
								ut.turn_off_inherit_all(drag_item, xx, this.server, server_path, plugin_obj);
							}
							else {
								turn_on_inherit_all(drag_item, xx);
							}
							if (fake_server) {
								Properties send_prop = new Properties();
								send_prop.put("type", "rename_user");
								send_prop.put("server", server);
								send_prop.put("original", drag_node.toString());
								send_prop.put("new", receive_node.toString());
								ut.client_queue.addElement(send_prop);
								ut.remote_put_user(server, drag_node.toString(), drag_item, xx);
							}
							else {
								plugin_obj.rename_user(server, drag_node.toString(), receive_node.toString(), server_path);
								plugin_obj.write_user(server, drag_node.toString(), xx, drag_item, server_path);
							}
							// users that are not time based only keep their first part
							if (xx == 0 && drag_item.getProperty("by_time", "false").equals("false")) {
								if (fake_server) {
									Properties send_prop = new Properties();
									send_prop.put("type", "delete_user_parts");
									send_prop.put("server", server);
									send_prop.put("user", drag_node.toString());
									send_prop.put("start", "1");
									send_prop.put("stop", "96");
									ut.client_queue.addElement(send_prop);
								}
								else {
									plugin_obj.delete_user_parts(server, drag_node.toString(), 1, 96, server_path);
								}
								break;
							}
						}
						edit_node = null;
					}
				}
				dragger.setVisible(false);
				selected_paths = null;
			}
			do_selection(false);
		}
		catch (Exception e1) {}
	}


	/**
	 * Each scalar setting is stored as "i*" followed by the value that ut.inherit_value returns
	 * for it.
	 */
	public void turn_on_inherit_all(Properties item, int index) {
		plugin yoda = new plugin();
		item.put("root_dir", "i*" + ut.inherit_value(item, "root_dir", "/", index, this.server, server_path, yoda));
		item.put("max_logins", "i*" + ut.inherit_value(item, "max_logins", "0", index, this.server, server_path, yoda));
		item.put("max_logins_ip", "i*" + ut.inherit_value(item, "max_logins_ip", "0", index, this.server, server_path, yoda));
		item.put("irc_pass", "i*" + ut.inherit_value(item, "irc_pass", "false", index, this.server, server_path, yoda));
		item.put("dir_calc", "i*" + ut.inherit_value(item, "dir_calc", "false", index, this.server, server_path, yoda));
		item.put("logins_ip_auto_kick", "i*" + ut.inherit_value(item, "logins_ip_auto_kick", "true", index, this.server, server_path, yoda));
		item.put("max_login_time", "i*" + ut.inherit_value(item, "max_login_time", "0", index, this.server, server_path, yoda));
		item.put("purge_partial_days", "i*" + ut.inherit_value(item, "purge_partial_days", "0", index, this.server, server_path, yoda));
		item.put("purge_partial_delete", "i*" + ut.inherit_value(item, "purge_partial_delete", "true", index, this.server, server_path, yoda));
		item.put("purge_partial_move_to", "i*" + ut.inherit_value(item, "purge_partial_move_to", "", index, this.server, server_path, yoda));
		item.put("purge_days", "i*" + ut.inherit_value(item, "purge_days", "0", index, this.server, server_path, yoda));
		item.put("purge_delete", "i*" + ut.inherit_value(item, "purge_delete", "true", index, this.server, server_path, yoda));
		item.put("purge_move_to", "i*" + ut.inherit_value(item, "purge_move_to", "", index, this.server, server_path, yoda));
		item.put("max_idle_time", "i*" + ut.inherit_value(item, "max_idle_time", "10", index, this.server, server_path, yoda));
		item.put("ignore_max_logins", "i*" + ut.inherit_value(item, "ignore_max_logins", "false", index, this.server, server_path, yoda));
		item.put("speed_limit_upload", "i*" + ut.inherit_value(item, "speed_limit_upload", "0", index, this.server, server_path, yoda));
		item.put("speed_limit_download", "i*" + ut.inherit_value(item, "speed_limit_download", "0", index, this.server, server_path, yoda));
		item.put("ratio", "i*" + ut.inherit_value(item, "ratio", "0", index, this.server, server_path, yoda));
		item.put("ratio_field_permanent", "i*" + ut.inherit_value(item, "ratio_field_permanent", "false", index, this.server, server_path, yoda));
		item.put("account_expire", "i*" + ut.inherit_value(item, "account_expire", "0", index, this.server, server_path, yoda));
		item.put("max_download_amount", "i*" + ut.inherit_value(item, "max_download_amount", "0", index, this.server, server_path, yoda));
		item.put("min_download_speed", "i*" + ut.inherit_value(item, "min_download_speed", "0", index, this.server, server_path, yoda));
		item.put("time", "i*" + ut.inherit_value(item, "time", "A00:00,24:00", index, this.server, server_path, yoda));
		item.put("welcome_message", "i*" + ut.inherit_value(item, "welcome_message", "", index, this.server, server_path, yoda));
		item.put("day_of_week_allow", "i*" + ut.inherit_value(item, "day_of_week_allow", "1234567", index, this.server, server_path, yoda));
		item.put("macbinary_enabled", "i*" + ut.inherit_value(item, "macbinary_enabled", "false", index, this.server, server_path, yoda));
		item.put("macbinary_always_enabled", "i*" + ut.inherit_value(item, "macbinary_always_enabled", "false", index, this.server, server_path, yoda));
		item.put("partial_download", "i*" + ut.inherit_value(item, "partial_download", "false", index, this.server, server_path, yoda));
		item.put("site", "i*" + ut.inherit_value(item, "site", "", index, this.server, server_path, yoda));
		// Each object setting is wrapped in its own try block, so a failure on one still lets the
		// rest be set. The inherit flags that follow are written either way.
		try {
			Vector email_event = (Vector) ut.inherit_obj(item, "email_event", index, this.server, server_path, yoda);
			if (email_event == null) {
				email_event = new Vector();
			}
			item.put("email_event", email_event);
		}
		catch (Exception e) {}
		item.put("email_event", "1");
		try {
			Vector ip_list = (Vector) ut.inherit_obj(item, "ip_restrictions", index, this.server, server_path, yoda);
			if (ip_list == null) {
				ip_list = new Vector();
				Properties new_prop = new Properties();
				new_prop.put("type", "A");
				new_prop.put("start_ip", "0.0.0.0");
				new_prop.put("stop_ip", "255.255.255.255");
				ip_list.addElement(new_prop);
			}
			item.put("ip_restrictions", ip_list);
		}
		catch (Exception e) {}
		item.put("inherit_ip_restrictions", "1");
		try {
			Vector dir_list = (Vector) ut.inherit_obj(item, "dirs", index, this.server, server_path, yoda);
			if (dir_list == null) {
				dir_list = new Vector();
			}
			item.put("dirs", dir_list);
		}
		catch (Exception e) {}
		item.put("inherit_dirs", "1");
	}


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


   /**
    * Runs on an updater thread. It appends to the local root without clearing it, so
    * refresh_local_items must empty the root first or entries repeat.
    */
   public void do_local_update(){
      if(semaphore2 != 0){
         //semaphore is locked, wait
         while(semaphore2 == 1){
            try{
               Thread.sleep(100);
            }//end try
            catch(Exception e){}
            if(semaphore2 == 0){
               semaphore2 = 1;
               break;
            }//end if
         }//end while
         semaphore2 = 1;//reset the sema
      }//end if
      else{
         semaphore2 = 1;//else, reset it
      }//end else

      try{
         Thread.sleep(100);

         String path = "/";
         // Drops every path entry after the selected one, so the path is rebuilt from the
         // selection. With four entries and index 1 selected, entries 3 and 2 are removed.
         for(int x=local_path.getItemCount()-1;x>local_path.getSelectedIndex();--x){
            local_path.removeItemAt(x);
         }//end for

         path = get_local_path();

         Vector the_list = null;
         // Only queues the request; the loop below has no upper bound and spins until another
         // thread flips the flag.
         if(fake_server == true){
            Properties send_prop = new Properties();
            send_prop.put("type","get_local_listing");
            send_prop.put("user",user.getProperty("username"));
            send_prop.put("server",server);
            send_prop.put("path",path);
            send_prop.put("get_real_local_path",get_real_local_path());
            send_prop.put("index",String.valueOf(times[0]));
            this.user_manager_incoming_queue.put("local_listing_ready", "false");
            ut.client_queue.addElement(send_prop);
            ///now need to make sure that the list has been received then continue
            while(this.user_manager_incoming_queue.getProperty("local_listing_ready").equals("false")){
               try{
                  Thread.sleep(100);
               }//end try
               catch(Exception e){}
            }//end while
            //local_listing_ready is now true

            //get the received list
            the_list = (Vector)this.user_manager_incoming_queue.get("list");
            this.user_manager_incoming_queue.remove("list");
            // Clears the answer so the next remote listing cannot reuse this one.
            this.user_manager_incoming_queue.put("local_listing_ready", "false");

         }//end if
         else{
            the_list = ut.get_local_list(server,path,user.getProperty("username"),times[0],get_real_local_path());
         }//end else

         DefaultMutableTreeNode node = null;
         DefaultMutableTreeNode parent = (DefaultMutableTreeNode)local_treeModel.getRoot();
         for(int x=0;x<the_list.size();++x){
            Properties item = (Properties)the_list.elementAt(x);
            node = new DefaultMutableTreeNode(item.getProperty("name"));
            parent.add(node);
            if(item.getProperty("type").equals("DIR")){
               make_leaf_folder(node);
            }//end if
         }//end for

         Thread.sleep(100);
         // Reloaded once after all nodes are added, so the view shows the whole listing at once.
         local_treeModel.reload();
      }//end try
      catch(Exception e){}

      //unlock semaphore
      this.semaphore2 = 0;
   }//end public void do_local_update()


   /**
    * Item 0 is skipped. Items a and b after it give "/a/b/", and a combo holding only item 0 gives
    * "/".
    */
   public String get_virtual_path(){
      //get the current path to search for items from
      String path = "/";
      for(int x=1;x<virtual_path.getItemCount();++x){
         path = path + virtual_path.getItemAt(x)+"/";
      }//end for
      return path;
   }//end public String get_virtual_path()


   /**
    * Feeds the path to translate_dir2 one prefix at a time, so an alias on a parent directory
    * takes effect before the child is matched. "/x/y" is checked as "/" and then "/x/". The tail
    * after the last slash is added by last(path) untranslated. "/" is returned as is.
    */
   public String translate_dir(String path,Vector listing){
      int end_loc = path.indexOf("/");
      int parse_loc = 0;
      String build = "";
      String the_dir = "";
      if(path.equals("/") == false){
         while(end_loc >= 0){
            the_dir = path.substring(parse_loc,end_loc+1);
            build = build + the_dir;
            parse_loc = end_loc+1;
            end_loc = path.indexOf("/",end_loc+1);
            build = translate_dir2(build,listing);
         }//end while
         if(path.endsWith("/") == false){
            build = build + last(path);
         }//end if
         path = build;
      }//end if
      return path;
   }//end public String translate_dir(String path,Vector listing)


   public String translate_dir2(String path,Vector listing){
      Properties item = null;
      String search = "";
      for(int x=0;x<listing.size();++x){
         item = (Properties)listing.elementAt(x);
         // A prefix matches when it equals dir + data + "/". Only items of type "R" rewrite it,
         // using their name.
         search = item.getProperty("dir") + item.getProperty("data")+"/";
         if(path.equals(search)){
            if(item.getProperty("type").equals("R") == true){
               // Later items compare against the rewritten path, so several items can rewrite in
               // turn.
               path = chop(path)+item.getProperty("name")+"/";
            }//end if
         }//end if
      }//end for
      return path;
   }//end public String translate_dir2(String path,Vector listing)


   public void refresh_local_items(){
      try{
         DefaultMutableTreeNode parent = (DefaultMutableTreeNode)local_treeModel.getRoot();
         parent.removeAllChildren();
      }//end try
      catch(Exception ex){
         try{
            local_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("LOCAL"));
            local_tree.setModel(local_treeModel);
         }//end try
         catch(Exception e){}
      }//end catch
      try{
         // On the first call the thread is null and the exception is ignored. An interrupt during
         // the sleep inside the worker's try ends that update early, but its polling loops ignore
         // it and keep waiting.
         local_listing_thread.interrupt();
      }//end try
      catch(Exception e){}
      local_listing_thread = new Thread(new updater("do_local_update",this,0));
      local_listing_thread.start();
   }//end public void refresh_local_items()


   public void refresh_virtual_items(){
      try{
         DefaultMutableTreeNode parent = (DefaultMutableTreeNode)virtual_treeModel.getRoot();
         parent.removeAllChildren();
      }//end try
      catch(Exception ex){
         try{
            virtual_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("VIRTUAL"));
            virtual_tree.setModel(virtual_treeModel);
         }//end try
         catch(Exception e){}
      }//end catch
      try{
         virtual_listing_thread.interrupt();
      }//end try
      catch(Exception e){}
      virtual_listing_thread = new Thread(new updater("do_virtual_refresh",this,0));
      virtual_listing_thread.start();
   }//end public void refresh_virtual_items()


   /**
    * Only the wait loop can throw out of here. An interrupt there leaves without taking
    * semaphore1.
    */
   public void do_virtual_refresh() throws Exception{
      if(semaphore1 != 0){
         //semaphore is locked, wait
         while(semaphore1 == 1){
            Thread.sleep(200);
            if(semaphore1 == 0){
               semaphore1 = 1;
               break;
            }//end if
         }//end while
         semaphore1 = 1;//reset the sema
      }//end if
      else{
         semaphore1 = 1;//else, reset it
      }//end else

      try{
         Thread.sleep(100);

         String path = "/";
         for(int x=virtual_path.getItemCount()-1;x>virtual_path.getSelectedIndex();--x){
            virtual_path.removeItemAt(x);
         }//end for
         path = get_virtual_path();

         ut.sort_all_dir_items(dir_list);
         Vector listing = ut.get_virtual_list(origin,path,dir_list);

         //sort the list
         ut.do_sort(listing,virtual_sort_type);


         DefaultMutableTreeNode node = null;
         DefaultMutableTreeNode parent = null;
         for(int x=0;x<listing.size();++x){
            Properties item = (Properties)listing.elementAt(x);
            node = new DefaultMutableTreeNode(item.getProperty("name"));
            parent = (DefaultMutableTreeNode)virtual_treeModel.getRoot();
            parent.add(node);
            if(item.getProperty("type").equals("DIR")){
               make_leaf_folder(node);
            }//end if
         }//end for

         // Help text is shown only for an empty root; an empty subfolder stays blank. These lines
         // are ordinary nodes, with " " as a spacer.
         if(listing.size() == 0){
            if(path.equals("/")){
               //add help text to the empty tree
               node = new DefaultMutableTreeNode("Drag items from");
               parent = (DefaultMutableTreeNode)virtual_treeModel.getRoot();
               parent.add(node);
               node = new DefaultMutableTreeNode("the left pane");
               parent.add(node);
               node = new DefaultMutableTreeNode("to this right pane.");
               parent.add(node);

               node = new DefaultMutableTreeNode(" ");
               parent.add(node);

               node = new DefaultMutableTreeNode("Then click on the item");
               parent.add(node);
               node = new DefaultMutableTreeNode("and set its permissions");
               parent.add(node);
               node = new DefaultMutableTreeNode("with the checkboxes on");
               parent.add(node);
               node = new DefaultMutableTreeNode("the right.");
               parent.add(node);
            }//end if
         }//end if

         Thread.sleep(100);
         virtual_treeModel.reload();
      }//end try
      catch(Exception e){}

      //unlock semaphore
      semaphore1 = 0;
   }//end public void do_virtual_refresh()


   public void save_data(){
      //see if any changes were made to this user
      //if a change was made ask whether to save
      //if other users inherit from this one then notify they will be set to inherit
      //then save

      if(user != null){
         // Runs before the checksum, so inherit changes count as changes.
         update_user_with_inherit();

         // by_time is written to user before the clone, so it is part of the sfv1 comparison.
         if(times.length == 96){
            //system was not previously by time...
            user.put("by_time","false");
         }//end if
         else{
            //system was previously by time, make sure it stays that way
            user.put("by_time","true");
         }//end else

         boolean continue_saving = false;

         CRC32 crc = new CRC32();
         CRC32 crc2 = new CRC32();
         crc.reset();

         //save a clone, cuz we don't want to change the original
         Properties update_prop = (Properties)user.clone();
         // Changes under dirs are not checksummed; only changes_made reveals them.
         update_prop.remove("dirs");
         //remove ips from the user and checksum them seperately
         Vector ip_restrict = null;
         try{
            ip_restrict = (Vector)update_prop.get("ip_restrictions");
         }//end try
         catch(Exception e){}
         if(ip_restrict == null){
            ip_restrict = new Vector();
         }//end if
         update_prop.remove("ip_restrictions");

         Vector email_event = null;
         try{
            email_event = (Vector)update_prop.get("email_event");
         }//end try
         catch(Exception e){}
         if(email_event == null){
            email_event = new Vector();
         }//end if
         update_prop.remove("email_event");

         crc.update(update_prop.toString().getBytes());

         String ips_stuff = "";
         Properties p = null;
         for(int x=0;x<ip_restrict.size();++x){
            p = (Properties)ip_restrict.elementAt(x);
            // Fields are joined with no separator, and a missing field counts as "".
            ips_stuff = ips_stuff + p.getProperty("type","");
            ips_stuff = ips_stuff + p.getProperty("start_ip","");
            ips_stuff = ips_stuff + p.getProperty("stop_ip","");
         }//end for
         crc2.reset();
         crc2.update(ips_stuff.toString().getBytes());

         if(sfv1.equals(Long.toHexString(crc.getValue()).toUpperCase())==false ||
                 sfv2.equals(Long.toHexString(crc2.getValue()).toUpperCase())==false ||
                 sfv3.equals(String.valueOf(email_event.toString().length()))==false ||
                 changes_made==true){
            int input_value = JOptionPane.showConfirmDialog(null,
               "Changes were made...do you want to save changes?", "Save?",
               JOptionPane.YES_NO_OPTION);
            if(input_value == JOptionPane.YES_OPTION){
               continue_saving = true;
            }//end if
         }//end if

         if(continue_saving == true){
            //check for dependencies, if there are, do an overwrite notice
            //set all users that inherit from this dude to inherit
            Vector listing = new Vector();
            // Remote mode needs user_group_listing to be loaded and asks for each user's group in
            // turn.
            if(fake_server == true){
               //try the user group list
               for(int x=0;x<user_group_listing.size();++x){
                  if(ut.remote_get_group(server,
                                         user_group_listing.elementAt(x).toString()
                                         ).equals(user.getProperty("username"))){
                     listing.addElement(user_group_listing.elementAt(x));
                  }//end if
               }//end for
            }//end if
            else{
               String the_path = server_path+"users_"+server+"/"+
                                 plugin_obj.get_user_path(server,user.getProperty("username"),server_path)+
                                 user.getProperty("username")+"/";
               plugin_obj.get_user_group_list(listing,the_path);
            }//end else
            if(listing == null){
               //make listing a real vector
               listing = new Vector();
            }//end if

            // Dependents are rewritten only when changes_made is set; otherwise the list is
            // emptied and they are left alone.
            if(listing.size() > 0 && changes_made == true){
               continue_saving = false;
               int input_value = JOptionPane.showConfirmDialog(null,
                  "There are dependent users!  All their directory systems will have to be set to inherit.  Continue with save?", "Save?",
                  JOptionPane.YES_NO_OPTION);
               if(input_value == JOptionPane.YES_OPTION){
                  continue_saving = true;
               }//end if
            }//end if
            else{
               listing = new Vector();
            }//end else

            if(continue_saving == true){
               Properties save_item = null;
               for(int x=0;x<listing.size();++x){
                  // Each dependent is loaded and written back at times[0] only, with inherit_dirs
                  // set to "1".
                  save_item = ut.get_prop(listing.elementAt(x).toString(),times[0],server,server_path,plugin_obj);
                  save_item.put("inherit_dirs","1");
                  if(fake_server == true){
                     ut.remote_put_user(server,listing.elementAt(x).toString(),save_item,times[0]);
                  }//end if
                  else{
                     plugin_obj.write_user(server,listing.elementAt(x).toString(),times[0],save_item,server_path);
                  }//end else
                  save_item = null;
               }//end for

               //now do the actual save
               if(times.length == 96){
                  //system was not previously by time...
                  user.put("by_time","false");
                  // The not-by-time form writes one record at index 0, then deletes parts 1
                  // through 96. In remote mode the delete is only queued.
                  if(fake_server == true){
                     ut.remote_put_user(server,origin,user,0);
                  }//end if
                  else{
                     plugin_obj.write_user(server,origin,0,user,server_path);
                  }//end else
                  //delete the user parts
                  if(fake_server == true){
                     //delete the user parts
                     Properties send_prop = new Properties();
                     send_prop.put("type","delete_user_parts");
                     send_prop.put("server",server);
                     send_prop.put("user",origin);
                     send_prop.put("start","1");
                     send_prop.put("stop","96");
                     ut.client_queue.addElement(send_prop);
                  }//end if
                  else{
                     plugin_obj.delete_user_parts(server,origin,1,96,server_path);
                  }//end else
               }//end if
               else{
                  //system was previously by time, make sure it stays that way
                  user.put("by_time","true");
                  //make sure all times are set
                  for(int x=0;x<times.length;++x){
                     // The by-time form writes the same properties once for each value in times.
                     if(fake_server == true){
                        ut.remote_put_user(server,origin,user,times[x]);
                     }//end if
                     else{
                        plugin_obj.write_user(server,origin,times[x],user,server_path);
                     }//end else
                  }//end for
               }//end else

               //see if the default name should be changed
               if(username_field.getText().equals(origin) == false){

                  // The rename runs after the write, which is done under origin. In remote mode it
                  // is only queued, and load_user_tree may run before it is applied.
                  if(fake_server == true){
                     Properties send_prop = new Properties();
                     send_prop.put("type","change_name");
                     send_prop.put("server",server);
                     send_prop.put("original",origin);
                     send_prop.put("new",username_field.getText());
                     ut.client_queue.addElement(send_prop);
                  }//end if
                  else{
                     plugin_obj.change_name(server,origin,username_field.getText(),server_path);
                  }//end else

                  edit_node = null;
                  try{
                     tree.setSelectionPath(null);
                  }//end try
                  catch(Exception e){}
                  load_user_tree(server);
               }//end if
            }//end if
         }//end if
      }//end if
      // State is reset even when the user declined, so unsaved edits are dropped.
      changes_made = false;
      edit_node = null;
      user = null;
   }//end public void save_data()


  // Loads the selected user's settings into the form controls and the IP restriction list.
  public void refresh_items() {

    // This single instance is passed to every inherited lookup made during the refresh.
    plugin yoda = new plugin();

    // With no user selected, nothing is touched and the form keeps whatever it showed before.
    if (user != null) {
      set_inherit_checkboxes();

      username_field.setText(user.getProperty("username", ""));
      password_field.setText(common_code.decode_pass(user.getProperty("password", "")));
      // This marker password stands for the auto-set option, so the checkbox mirrors it instead of
      // a separate property.
      if (password_field.getText().equals("-AUTO-SET-ON-LOGIN-")) {
        auto_set_pass.setSelected(true);
      } else {
        auto_set_pass.setSelected(false);
      }

      email_field.setText(user.getProperty("email", ""));

      // The third argument is the fallback used when no value is found, here "/" for the root
      // directory.
      root_dir_field.setText(ut.inherit_value(user, "root_dir", "/", times[0], server, server_path, yoda));

      max_logins_field.setText(ut.inherit_value(user, "max_logins", "0", times[0], server, server_path, yoda));
      max_logins_ip_field.setText(ut.inherit_value(user, "max_logins_ip", "0", times[0], server, server_path, yoda));

      irc_pass_c.setSelected(ut.inherit_value(user, "irc_pass", "false", times[0], server, server_path, yoda).equals("true"));
      dir_calc_c.setSelected(ut.inherit_value(user, "dir_calc", "false", times[0], server, server_path, yoda).equals("true"));
      logins_ip_auto_kick_c.setSelected(ut.inherit_value(user, "logins_ip_auto_kick", "true", times[0], server, server_path, yoda).equals("true"));
      max_login_time_field.setText(ut.inherit_value(user, "max_login_time", "0", times[0], server, server_path, yoda));

      //purge vars go here

      purge_partial_days_field.setText(ut.inherit_value(user, "purge_partial_days", "0", times[0], server, server_path, yoda));
      purge_partial_delete_checkbox.setSelected(ut.inherit_value(user, "purge_partial_delete", "true", times[0], server, server_path, yoda).equals("true"));
      purge_partial_move_to_field.setText(ut.inherit_value(user, "purge_partial_move_to", "", times[0], server, server_path, yoda));
      purge_days_field.setText(ut.inherit_value(user, "purge_days", "0", times[0], server, server_path, yoda));
      purge_delete_checkbox.setSelected(ut.inherit_value(user, "purge_delete", "true", times[0], server, server_path, yoda).equals("true"));
      purge_move_to_field.setText(ut.inherit_value(user, "purge_move_to", "", times[0], server, server_path, yoda));


      max_idle_time_field.setText(ut.inherit_value(user, "max_idle_time", "10", times[0], server, server_path, yoda));
      ignore_max_logins_c.setSelected(ut.inherit_value(user, "ignore_max_logins", "false", times[0], server, server_path, yoda).equals("true"));
      require_encryption_c.setSelected(ut.inherit_value(user, "require_encryption", "false", times[0], server, server_path, yoda).equals("true"));

      speed_limit_upload_field.setText(ut.inherit_value(user, "speed_limit_upload", "0", times[0], server, server_path, yoda));
      speed_limit_download_field.setText(ut.inherit_value(user, "speed_limit_download", "0", times[0], server, server_path, yoda));
      // parseLong throws on a value that is not a whole number, and any fields after this one then
      // keep their previous contents.
      user_bytes_sent = Long.parseLong(ut.inherit_value(user, "user_bytes_sent", "0", times[0], server, server_path, yoda));
      user_bytes_received = Long.parseLong(ut.inherit_value(user, "user_bytes_received", "0", times[0], server, server_path, yoda));
      ratio_field.setText(ut.inherit_value(user, "ratio", "0", times[0], server, server_path, yoda));
      // Each checkbox is cleared before its test so that a previous user's state does not survive
      // when the value is not "true".
      ratio_field_permanent.setSelected(false);
      if (ut.inherit_value(user, "ratio_field_permanent", "false", times[0], server, server_path, yoda).equals("true")) {
        ratio_field_permanent.setSelected(true);
      }
      // The counters are kept from the server's side, so the user's upload is what the server
      // received. Integer division truncates, so 1536 bytes shows as "1K".
      bytes_up_label.setText((user_bytes_received / 1024) + "K");
      bytes_down_label.setText((user_bytes_sent / 1024) + "K");

      account_expire_field_str = ut.inherit_value(user, "account_expire", "0", times[0], server, server_path, yoda);
      int loc = account_expire_field_str.length();
      String rollingDays = "0";
      String rollingHours = "0";
      boolean rolling = false;

      // The colon form is read as "<date>:<days>:<hours>", so "<date>:30:12" fills days with 30
      // and hours with 12. A value that has a first colon must also have a second one, or the
      // substring call throws and the rest of the form is not filled. A colon at index 0 is not
      // taken as the rolling form.
      if (account_expire_field_str.indexOf(":") > 0) {
        loc = account_expire_field_str.indexOf(":");
        rollingDays = account_expire_field_str.substring(loc + 1, account_expire_field_str.indexOf(":", loc + 1));
        rollingHours = account_expire_field_str.substring(account_expire_field_str.indexOf(":", loc + 1) + 1);
        rolling = true;
      }
      // Without the colon form both boxes show "0".
      account_expire_field_temp.setText(rollingDays);
      account_expire_hours_field_temp.setText(rollingHours);
      // generate_date receives the full value, including any rolling part.
      account_expire_field.setText(generate_date(account_expire_field_str));

      account_expire_delete.setSelected(false);
      if (ut.inherit_value(user, "account_expire_delete", "false", times[0], server, server_path, yoda).equals("true")) {
        account_expire_delete.setSelected(true);
      }

      account_expire_roll.setSelected(false);
      // The roll checkbox comes only from the colon form of account_expire, not from a stored flag
      // of its own.
      if (rolling) {
        account_expire_roll.setSelected(true);
      }

      max_download_amount_field.setText(ut.inherit_value(user, "max_download_amount", "0", times[0], server, server_path, yoda));
      min_download_speed_field.setText(ut.inherit_value(user, "min_download_speed", "0", times[0], server, server_path, yoda));

      String wMsg = ut.inherit_value(user, "welcome_message", "", times[0], server, server_path, yoda);
      // Line breaks are stored as the literal two-character escapes and become real CR and LF
      // here, so "Hi\nThere" shows on two lines.
      wMsg = common_code.replace_str(wMsg, "\\r", "\r");
      wMsg = common_code.replace_str(wMsg, "\\n", "\n");

      welcome_message_field.setText(wMsg);

      day_of_week1.setSelected(false);
      // The default "1234567" allows every day. Each box checks for its digit anywhere in the
      // string, so the order of the digits does not matter.
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("1") >= 0) {
        day_of_week1.setSelected(true);
      }

      day_of_week2.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("2") >= 0) {
        day_of_week2.setSelected(true);
      }

      day_of_week3.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("3") >= 0) {
        day_of_week3.setSelected(true);
      }

      day_of_week4.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("4") >= 0) {
        day_of_week4.setSelected(true);
      }

      day_of_week5.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("5") >= 0) {
        day_of_week5.setSelected(true);
      }

      day_of_week6.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("6") >= 0) {
        day_of_week6.setSelected(true);
      }

      day_of_week7.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("7") >= 0) {
        day_of_week7.setSelected(true);
      }

      macb_on_checkbox.setSelected(false);
      if (ut.inherit_value(user, "macbinary_enabled", "false", times[0], server, server_path, yoda).equals("true")) {
        macb_on_checkbox.setSelected(true);
      }

      macb_always_checkbox.setSelected(false);
      if (ut.inherit_value(user, "macbinary_always_enabled", "false", times[0], server, server_path, yoda).equals("true")) {
        macb_always_checkbox.setSelected(true);
      }

      macb_always_d_checkbox.setSelected(false);
      // Unlike the other MacBinary options, this one defaults to true when no value is inherited.
      if (ut.inherit_value(user, "macbinary_always_disabled", "true", times[0], server, server_path, yoda).equals("true")) {
        macb_always_d_checkbox.setSelected(true);
      }

      partial_download_checkbox.setSelected(false);
      if (ut.inherit_value(user, "partial_download", "false", times[0], server, server_path, yoda).equals("true")) {
        partial_download_checkbox.setSelected(true);
      }

      s_version.setSelected(false);
      // The site value is one string of concatenated tokens. Matching the whole "NAME_S:1:" means
      // a token with any other value leaves the box unchecked.
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("VERSION_S:1:") >= 0) {
        s_version.setSelected(true);
      }

      s_users.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("USERS_S:1:") >= 0) {
        s_users.setSelected(true);
      }

      s_kick.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("KICK_S:1:") >= 0) {
        s_kick.setSelected(true);
      }

      s_kickban.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("KICKBAN_S:1:") >= 0) {
        s_kickban.setSelected(true);
      }

      s_pass.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("PASS_S:1:") >= 0) {
        s_pass.setSelected(true);
      }

      s_zip.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("ZIP_S:1:") >= 0) {
        s_zip.setSelected(true);
      }

      s_invisible.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("HIDE_S:1:") >= 0) {
        s_invisible.setSelected(true);
      }

      s_search.setSelected(false);
      // From here on the token for each box is its action command, which is set outside this
      // method rather than written as a literal. A substring match on an empty token would always
      // check the box.
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(s_search.getActionCommand()) >= 0) {
        s_search.setSelected(true);
      }

      s_quit.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("QUIT_S:1:") >= 0) {
        s_quit.setSelected(true);
      }

      i_search.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(i_search.getActionCommand()) >= 0) {
        i_search.setSelected(true);
      }

      i_op.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(i_op.getActionCommand()) >= 0) {
        i_op.setSelected(true);
      }

      i_invite.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(i_invite.getActionCommand()) >= 0) {
        i_invite.setSelected(true);
      }

      ca0.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca0.getActionCommand()) >= 0) {
        ca0.setSelected(true);
      }

      ca1.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca1.getActionCommand()) >= 0) {
        ca1.setSelected(true);
      }

      ca2.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca2.getActionCommand()) >= 0) {
        ca2.setSelected(true);
      }

      ca3.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca3.getActionCommand()) >= 0) {
        ca3.setSelected(true);
      }

      ca4.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca4.getActionCommand()) >= 0) {
        ca4.setSelected(true);
      }

      ca5.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca5.getActionCommand()) >= 0) {
        ca5.setSelected(true);
      }

      ca6.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca6.getActionCommand()) >= 0) {
        ca6.setSelected(true);
      }

      ca7.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca7.getActionCommand()) >= 0) {
        ca7.setSelected(true);
      }

      ca8.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca8.getActionCommand()) >= 0) {
        ca8.setSelected(true);
      }

      ca9.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca9.getActionCommand()) >= 0) {
        ca9.setSelected(true);
      }

      ca10.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca10.getActionCommand()) >= 0) {
        ca10.setSelected(true);
      }

      ca11.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca11.getActionCommand()) >= 0) {
        ca11.setSelected(true);
      }

      ca12.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca12.getActionCommand()) >= 0) {
        ca12.setSelected(true);
      }

      ca13.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca13.getActionCommand()) >= 0) {
        ca13.setSelected(true);
      }

      ca14.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca14.getActionCommand()) >= 0) {
        ca14.setSelected(true);
      }

      Vector email_event = (Vector) ut.inherit_obj(user, "email_event", times[0], server, server_path, yoda);

      if (email_event == null) {
        email_event = new Vector();
      }

      // Cleared first so the entries of the previously shown user do not pile up under this one.
      ip_restrictions_model.clear();
      Vector ip_list = (Vector) ut.inherit_obj(user, "ip_restrictions", times[0], server, server_path, yoda);
      // With no stored list, a single allow-all range is shown. It lives only in this local list
      // and is not put into user here.
      if (ip_list == null) {
        ip_list = new Vector();
        Properties new_prop = new Properties();
        new_prop.put("type", "A");
        new_prop.put("start_ip", "0.0.0.0");
        new_prop.put("stop_ip", "255.255.255.255");
        ip_list.addElement(new_prop);
      }
      for (int x = 0; x < ip_list.size(); x++) {
        Properties ip_data = (Properties) ip_list.elementAt(x);
        String add_str = ip_data.getProperty("type") + ip_data.getProperty("start_ip") + "," + ip_data.getProperty("stop_ip");
        // The type letter comes first in add_str, so this tests the entry's type.
        if (add_str.startsWith("T")) {
          add_str += " " + ip_data.getProperty("timeout");
        }
        ip_restrictions_model.addElement(add_str);
      }

      // A missing list becomes empty so that later code can iterate over dir_list without a null
      // check.
      dir_list = (Vector) ut.inherit_obj(user, "dirs", times[0], server, server_path, yoda);
      if (dir_list == null) {
        dir_list = new Vector();
      }

      reset_paths();

      // create new virtual directory listing cache
      virtual_cache = new dir_cache(true);
      // Runs only after the new cache is assigned, so it fills this user's cache and not the
      // previous user's.
      refresh_virtual_items();

      // "0" means no expiry date, and the && stops check_date_expired_roll from running on it. The
      // prompt only appears when the delete flag is set and the date check reports the account
      // expired.
      if ((account_expire_delete.isSelected()) && (!account_expire_field_str.equals("0")) && (common_code.check_date_expired_roll(account_expire_field_str))) {
        int input = JOptionPane.showConfirmDialog(null, "This account is set to be deleted upon next login...delete selected account now?", "Delete?", JOptionPane.YES_NO_OPTION);
        // The remove handler is called with a null event, so it must
        // not read its argument.
        if (input == JOptionPane.YES_OPTION) {
          remove_buttonActionPerformed(null);
        }
      }
    }
  }


    public void set_inherit_checkboxes() {
        // An inherited setting is stored as its value prefixed with "i*". None of the defaults
        // passed here start with that prefix, so a missing key leaves its box unticked. This needs
        // user to be loaded first, or getProperty throws NullPointerException.
        if (user.getProperty("max_logins", "0").startsWith("i*")) {
            i_max_logins.setSelected(true);
        } else {
            i_max_logins.setSelected(false);
        }
        if (user.getProperty("max_logins_ip", "0").startsWith("i*")) {
            i_max_logins_ip.setSelected(true);
        } else {
            i_max_logins_ip.setSelected(false);
        }
        if (user.getProperty("irc_pass", "false").startsWith("i*")) {
            i_irc.setSelected(true);
        } else {
            i_irc.setSelected(false);
        }
        if (user.getProperty("dir_calc", "false").startsWith("i*")) {
            i_dir_calc.setSelected(true);
        } else {
            i_dir_calc.setSelected(false);
        }
        if (user.getProperty("max_login_time", "0").startsWith("i*")) {
            i_max_login_time.setSelected(true);
        } else {
            i_max_login_time.setSelected(false);
        }
        if (user.getProperty("purge_partial_days", "0").startsWith("i*")) {
            i_purge_partial.setSelected(true);
        } else {
            i_purge_partial.setSelected(false);
        }
        if (user.getProperty("purge_days", "0").startsWith("i*")) {
            i_purge.setSelected(true);
        } else {
            i_purge.setSelected(false);
        }
        if (user.getProperty("max_idle_time", "10").startsWith("i*")) {
            i_max_idle_time.setSelected(true);
        } else {
            i_max_idle_time.setSelected(false);
        }
        if (user.getProperty("ignore_max_logins", "false").startsWith("i*")) {
            i_ignore_max_logins.setSelected(true);
        } else {
            i_ignore_max_logins.setSelected(false);
        }
        if (user.getProperty("require_encryption", "false").startsWith("i*")) {
            i_require_encryption.setSelected(true);
        } else {
            i_require_encryption.setSelected(false);
        }
        if (user.getProperty("speed_limit_upload", "0").startsWith("i*")) {
            i_speed_limit_upload.setSelected(true);
        } else {
            i_speed_limit_upload.setSelected(false);
        }
        if (user.getProperty("speed_limit_download", "0").startsWith("i*")) {
            i_speed_limit_download.setSelected(true);
        } else {
            i_speed_limit_download.setSelected(false);
        }
        if (user.getProperty("ratio", "0").startsWith("i*")) {
            i_ratio.setSelected(true);
        } else {
            i_ratio.setSelected(false);
        }
        if (user.getProperty("account_expire", "0").startsWith("i*")) {
            i_account_expire.setSelected(true);
        } else {
            i_account_expire.setSelected(false);
        }
        if (user.getProperty("max_download_amount", "0").startsWith("i*")) {
            i_max_download_amount.setSelected(true);
        } else {
            i_max_download_amount.setSelected(false);
        }
        if (user.getProperty("min_download_speed", "0").startsWith("i*")) {
            i_min_download_speed.setSelected(true);
        } else {
            i_min_download_speed.setSelected(false);
        }
        if (user.getProperty("welcome_message", "").startsWith("i*")) {
            i_welcome_message.setSelected(true);
        } else {
            i_welcome_message.setSelected(false);
        }
        if (user.getProperty("day_of_week_allow", "1234567").startsWith("i*")) {
            i_day_of_week_allow.setSelected(true);
        } else {
            i_day_of_week_allow.setSelected(false);
        }
        if (user.getProperty("macbinary_enabled", "false").startsWith("i*")) {
            i_macb_on.setSelected(true);
        } else {
            i_macb_on.setSelected(false);
        }
        if (user.getProperty("partial_download", "false").startsWith("i*")) {
            i_partial_download.setSelected(true);
        } else {
            i_partial_download.setSelected(false);
        }
        if (user.getProperty("site", "").startsWith("i*")) {
            i_site.setSelected(true);
        } else {
            i_site.setSelected(false);
        }
        // These three settings use a separate "1" flag key instead of the "i*" prefix on the value
        // itself.
        if (user.getProperty("inherit_ip_restrictions", "0").equals("1")) {
            i_ip_list.setSelected(true);
        } else {
            i_ip_list.setSelected(false);
        }
        if (user.getProperty("inherit_email_event", "0").equals("1")) {
            i_email_event.setSelected(true);
        } else {
            i_email_event.setSelected(false);
        }
        if (user.getProperty("inherit_dirs", "0").equals("1")) {
            // i_dir must be set before dirs_on runs, because dirs_on enables nothing while i_dir
            // is ticked.
            i_dir.setSelected(true);
            dirs_off();
        } else {
            i_dir.setSelected(false);
            dirs_on();
        }
    }


    /**
     * Turns a stored expiry value into display text. The input is either plain epoch milliseconds
     * or "millis:days:hours" when the expiry rolls. For example, "86400000:3:5" formats the
     * instant one day after the epoch, followed by " rolling 3 days, 5 hours." A value with only
     * one colon makes the second indexOf return -1, so substring throws. A non-numeric millis part
     * makes Long.valueOf throw. The value "0" is formatted as the epoch itself, in the default
     * time zone.
     */
    public String generate_date(String date_text) {
        int loc = date_text.length();
        String rollingDays = "0";
        String rollingHours = "0";
        String rollingTime = "";
        if (date_text.indexOf(":") >= 0) {
            loc = date_text.indexOf(":");
            rollingDays = date_text.substring(loc + 1,
                    date_text.indexOf(":", loc + 1));
            rollingHours = date_text.substring(date_text.indexOf(":", loc + 1) +
                    1);
            rollingTime = " rolling " + rollingDays + " days, " + rollingHours +
                    " hours.";
            date_text = date_text.substring(0, loc);
        }
        Calendar the_date = new GregorianCalendar();
        the_date.setTime(new Date(Long.valueOf(date_text).longValue()));
        int the_hour = the_date.get(Calendar.HOUR);
        // Calendar.HOUR runs 0 to 11, so midnight and noon come back as 0. They are shown as 12,
        // as on a 12-hour clock.
        if (the_hour == 0) {
            the_hour = 12;
        }
        String return_string = "[" +
                (the_hour >= 10 ? String.valueOf(the_hour) : "0" + the_hour);
        return_string += ":" +
                (the_date.get(Calendar.MINUTE) >= 10 ?
                 String.valueOf(the_date.get(Calendar.MINUTE)) :
                 "0" + the_date.get(Calendar.MINUTE));
        return_string += ":" +
                (the_date.get(Calendar.SECOND) >= 10 ?
                 String.valueOf(the_date.get(Calendar.SECOND)) :
                 "0" + the_date.get(Calendar.SECOND));
        return_string += " " +
                (the_date.get(Calendar.AM_PM) != 0 ? "PM" : "AM") +
                "] " + (the_date.get(Calendar.MONTH) + 1) + "/" +
                the_date.get(Calendar.DATE) + "/" + the_date.get(Calendar.YEAR);
        return return_string + rollingTime;
    }


    public void tabs_off() {
        main_tabs.setEnabled(false);
        password_field.setEnabled(false);
        email_field.setEnabled(false);
        auto_set_pass.setEnabled(false);
        username_field.setEnabled(false);
        i_dir.setEnabled(false);
        time_list.setEnabled(false);
        time_edit_button.setEnabled(false);
        // Cleared whenever the form is switched off or on, so a stale index is not carried into
        // the next user.
        last_remote_index = 0;
        dirs_off();
    }


    public void dirs_off() {
        root_dir_field.setEnabled(false);
        quota_field.setEnabled(false);
        local_tree.setEnabled(false);
        virtual_tree.setEnabled(false);
        local_path.setEnabled(false);
        virtual_path.setEnabled(false);
        delete_hide_item_button.setEnabled(false);
        add_remote_button.setEnabled(false);
        reset_hidden_button.setEnabled(false);
        add_subdir_button.setEnabled(false);
        rename_item_button.setEnabled(false);
        read_c.setEnabled(false);
        encode_c.setEnabled(false);
        write_c.setEnabled(false);
        view_c.setEnabled(false);
        invisible_c.setEnabled(false);
        delete_c.setEnabled(false);
        resume_c.setEnabled(false);
        rename_c.setEnabled(false);
        mkd_c.setEnabled(false);
        rmd_c.setEnabled(false);
        ratio_c.setEnabled(false);
        steal_c.setEnabled(false);
        pasv_c.setEnabled(false);
        stream_c.setEnabled(false);
        bypass_q_c.setEnabled(false);
        stop_dup_c.setEnabled(false);
        sfv_c.setEnabled(false);
        del_sfv_c.setEnabled(false);
        req_sfv_c.setEnabled(false);
        purge_partial_c.setEnabled(false);
        purge_c.setEnabled(false);
        reset_privs.setEnabled(false);
    }


    public void tabs_on() {
        main_tabs.setEnabled(true);
        password_field.setEnabled(true);
        email_field.setEnabled(true);
        auto_set_pass.setEnabled(true);
        username_field.setEnabled(true);
        i_dir.setEnabled(true);
        time_list.setEnabled(true);
        time_edit_button.setEnabled(true);
        // Because this goes through dirs_on, directory controls stay disabled when i_dir is
        // ticked, even though the rest of the form is enabled.
        dirs_on();
        last_remote_index = 0;
    }


    public void dirs_on() {
        // While directories are inherited this does nothing, so those controls stay disabled. The
        // list below must mirror dirs_off exactly, or a control stays stuck in one state.
        if (!i_dir.isSelected()) {
            root_dir_field.setEnabled(true);
            quota_field.setEnabled(true);
            local_tree.setEnabled(true);
            virtual_tree.setEnabled(true);
            local_path.setEnabled(true);
            virtual_path.setEnabled(true);
            delete_hide_item_button.setEnabled(true);
            add_remote_button.setEnabled(true);
            reset_hidden_button.setEnabled(true);
            add_subdir_button.setEnabled(true);
            rename_item_button.setEnabled(true);
            read_c.setEnabled(true);
            encode_c.setEnabled(true);
            write_c.setEnabled(true);
            view_c.setEnabled(true);
            invisible_c.setEnabled(true);
            delete_c.setEnabled(true);
            resume_c.setEnabled(true);
            rename_c.setEnabled(true);
            mkd_c.setEnabled(true);
            rmd_c.setEnabled(true);
            ratio_c.setEnabled(true);
            steal_c.setEnabled(true);
            pasv_c.setEnabled(true);
            stream_c.setEnabled(true);
            bypass_q_c.setEnabled(true);
            stop_dup_c.setEnabled(true);
            sfv_c.setEnabled(true);
            del_sfv_c.setEnabled(true);
            req_sfv_c.setEnabled(true);
            purge_partial_c.setEnabled(true);
            purge_c.setEnabled(true);
            reset_privs.setEnabled(true);
        }
    }


    /**
     * Any cancelled dialog ends the handler with the list unchanged. An entry is built as "A" or
     * "D", then the start IP, then "," and the stop IP.
     */
    public void add_ip_restriction_buttonActionPerformed(ActionEvent e) {
        try {
            boolean insert_before = true;
            Object[] possibleValues = {
                    "Before", "After"};
            Object selectedValue = JOptionPane.showInputDialog(null,
                    "Insert before/after selection?",
                    "BGFTP User IP Insert",
                    JOptionPane.INFORMATION_MESSAGE, null,
                    possibleValues,
                    possibleValues[0]);
            if (selectedValue != null) {
                String the_result = (String) selectedValue;
                if (the_result.equals("Before")) {
                    insert_before = true;
                } else if (the_result.equals("After")) {
                    insert_before = false;
                }
                Object[] possibleValues2 = {
                        "Allow", "Deny"};
                selectedValue = JOptionPane.showInputDialog(null,
                        "Choose one",
                        "BGFTP User IPs",
                        JOptionPane.INFORMATION_MESSAGE, null,
                        possibleValues2,
                        possibleValues2[0]);
                if (selectedValue != null) {
                    String add_str = "";
                    the_result = (String) selectedValue;
                    if (the_result.equals("Allow")) {
                        add_str = "A";
                    } else if (the_result.equals("Deny")) {
                        add_str = "D";
                    }
                    String inputValue1 = (String) JOptionPane.showInputDialog(null,
                            "Please enter a starting IP:", "BGFTP IPs!",
                            JOptionPane.ERROR_MESSAGE, null, null, null);
                    if (inputValue1 != null) {
                        add_str += inputValue1;
                        // The start IP is offered as the default stop IP, so a single address
                        // needs no retyping.
                        inputValue1 = (String) JOptionPane.showInputDialog(null,
                                "Please enter a stopping IP:", "BGFTP IPs!",
                                JOptionPane.ERROR_MESSAGE, null, null, inputValue1);
                        if (inputValue1 != null) {
                            add_str += "," + inputValue1;
                            int loc = ip_list_field.getSelectedIndex();
                            // With no selection the position falls back to index 0. "Before" then
                            // inserts at the top and "After" at index 1.
                            if (loc < 0) {
                                loc = 0;
                            }
                            if (insert_before) {
                                ip_restrictions_model.insertElementAt(add_str,
                                        loc);
                            } else {
                                ip_restrictions_model.insertElementAt(add_str,
                                        loc + 1);
                            }
                        }
                    }
                }
            }
        } catch (Exception e1) {
        }
    }


    public void edit_ip_restriction_buttonActionPerformed(ActionEvent e) {
        try {
            if (ip_list_field.getSelectedValue() != null) {
                Object[] possibleValues2 = {
                        "Allow", "Deny"};
                int id = 0;
                // Preselects the entry's current Allow/Deny choice from its leading letter.
                if (ip_list_field.getSelectedValue().toString().startsWith("D")) {
                    id = 1;
                }
                Object selectedValue = JOptionPane.showInputDialog(null,
                        "Choose one",
                        "BGFTP IPs",
                        JOptionPane.INFORMATION_MESSAGE, null,
                        possibleValues2,
                        possibleValues2[id]);
                if (selectedValue != null) {
                    String add_str = "";
                    String the_result = (String) selectedValue;
                    if (the_result.equals("Allow")) {
                        add_str = "A";
                    } else if (the_result.equals("Deny")) {
                        add_str = "D";
                    } else if (the_result.equals("Ban")) {
                        add_str = "D";
                    }
                    // Splits the entry using the one-letter prefix and the single comma written by
                    // the add handler. An entry without a comma makes substring throw, and the
                    // exception is discarded.
                    String start_ip = ip_list_field.getSelectedValue().toString().substring(
                            1,
                            ip_list_field.getSelectedValue().toString().indexOf(","));
                    String stop_ip = ip_list_field.getSelectedValue().toString().substring(
                            ip_list_field.getSelectedValue().toString().indexOf(
                                    ",") + 1);
                    String inputValue1 = (String) JOptionPane.showInputDialog(null,
                            "Please set the starting IP:", "BGFTP IPs!",
                            JOptionPane.ERROR_MESSAGE, null, null, start_ip);
                    if (inputValue1 != null) {
                        add_str += inputValue1;
                        inputValue1 = (String) JOptionPane.showInputDialog(null,
                                "Please set the stopping IP:", "BGFTP IPs!",
                                JOptionPane.ERROR_MESSAGE, null, null, stop_ip);
                        if (inputValue1 != null) {
                            add_str += "," + inputValue1;
                            // The rebuilt entry replaces the selected one in place, keeping its
                            // position in the rule order.
                            ip_restrictions_model.setElementAt(add_str,
                                    ip_list_field.getSelectedIndex());
                        }
                    }
                }
            }
        } catch (Exception e1) {
        }
    }


    public void remove_ip_restriction_buttonActionPerformed(ActionEvent e) {
        try {
            if (ip_list_field.getSelectedValue() != null) {
                ip_restrictions_model.removeElementAt(ip_list_field.
                        getSelectedIndex());
            }
        } catch (Exception e1) {
        }
    }


    public void account_expire_buttonActionPerformed(ActionEvent e) {
        try {
            int days = 0;
            int hours = 0;
            // If days fails to parse, hours is never read and both stay 0. If only hours fails,
            // the parsed days are kept with hours 0. Blank fields therefore mean "no expiry".
            try {
                days = new Integer(account_expire_field_temp.getText().trim()).
                       intValue();
                hours = new Integer(account_expire_hours_field_temp.getText().
                                    trim()).intValue();
            } catch (Exception e1) {
            }
            Calendar the_date = new GregorianCalendar();
            the_date.setTime(new Date());
            // Both offsets are added to the current time, so the result is relative to the moment
            // the button is pressed, not to any earlier expiry.
            the_date.add(Calendar.DATE, days);
            the_date.add(Calendar.HOUR, hours);
            // "0" is the no-expiry marker. It is also the field's initial value.
            if (days == 0 && hours == 0) {
                account_expire_field_str = "0";
            } else {
                account_expire_field_str = String.valueOf(the_date.getTime().
                        getTime());
                // The ":days:hours" suffix is the rolling form that generate_date splits back
                // apart. It must keep exactly two colons.
                if (account_expire_roll.isSelected()) {
                    account_expire_field_str += ":" + days + ":" + hours;
                }
            }
            account_expire_field.setText(generate_date(account_expire_field_str));
            // Hours are converted to fractional days before the sign test, so mixed signs are
            // weighed together. For example, days=1 and hours=-30 gives 1 - 1.25 = -0.25, which
            // triggers the warning.
            if (hours / 24.0 + days < 0) {
                if (account_expire_delete.isSelected()) {
                    JOptionPane.showMessageDialog(null,
                            "At this current setting, your account will get deleted when you save it!!!",
                            "Alert",
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(null,
                            "At this current setting, your account will be expired when you save it.",
                            "Alert",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (Exception e1) {
        }
    }


    public void reset_perm_ratio_buttonActionPerformed(ActionEvent e) {
        try {
            Object[] possibleValues = {
                    "Edit Upload Bytes", "Edit Download Bytes"};
            Object selectedValue = JOptionPane.showInputDialog(null,
                    "Choose one",
                    "Stop Options",
                    JOptionPane.INFORMATION_MESSAGE, null,
                    possibleValues,
                    possibleValues[0]);
            if (selectedValue != null) {
                String the_result = (String) selectedValue;
                if (the_result.equals("Edit Upload Bytes")) {
                    String inputValue2 = (String) JOptionPane.showInputDialog(
                            null,
                            "Please enter a Kilobyte amount(just a number, no label):",
                            "Uploaded Bytes!",
                            JOptionPane.ERROR_MESSAGE, null, null,
                            String.valueOf(user_bytes_received / 1024));
                    // The dialog shows kilobytes by integer division and stores input times 1024.
                    // For example, 1536 bytes shows as "1", and accepting it stores 1024.
                    // Non-numeric input throws before assignment, so the stored count is left as
                    // it was.
                    if (inputValue2 != null) {
                        user_bytes_received = Long.parseLong(inputValue2) * 1024;
                    }
                } else if (the_result.equals("Edit Download Bytes")) {
                    String inputValue2 = (String) JOptionPane.showInputDialog(
                            null,
                            "Please enter a Kilobyte amount(just a number, no label):",
                            "Downloaded Bytes!",
                            JOptionPane.ERROR_MESSAGE, null, null,
                            String.valueOf(user_bytes_sent / 1024));
                    if (inputValue2 != null) {
                        user_bytes_sent = Long.parseLong(inputValue2) * 1024;
                    }
                }
            }
            // Both labels are refreshed even after a cancel, so they always show the current
            // counters in K.
            bytes_up_label.setText(user_bytes_received / 1024 + "K");
            bytes_down_label.setText(user_bytes_sent / 1024 + "K");
        } catch (Exception e1) {
        }
    }


    /**
     * Runs on every key release, so each keystroke in the quota field calls
     * make_changes_to_selection(false). Exceptions from it are discarded.
     */
    public void quota_fieldKeyReleased(KeyEvent e) {
        try {
            make_changes_to_selection(false);
        } catch (Exception e1) {
        }
    }


    /**
     * Each privilege checkbox handler calls make_changes_to_selection(false) on every toggle and
     * discards any exception.
     */
    public void read_cActionPerformed(ActionEvent e) {
        try {
            make_changes_to_selection(false);
        } catch (Exception e1) {
        }
    }


    public void write_cActionPerformed(ActionEvent e) {
        try {
            make_changes_to_selection(false);
        } catch (Exception e1) {
        }
    }


    public void delete_cActionPerformed(ActionEvent e) {
        try {
            make_changes_to_selection(false);
        } catch (Exception e1) {
        }
    }


    public void view_cActionPerformed(ActionEvent e) {
        try {
            make_changes_to_selection(false);
        } catch (Exception e1) {
        }
    }


    public void resume_cActionPerformed(ActionEvent e) {
        try {
            make_changes_to_selection(false);
        } catch (Exception e1) {
        }
    }
	
	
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


	public void update_user_with_inherit() {
		String i = "i*";
		String add_str = "";
		user.put("username",username_field.getText());
		// The password is stored encoded, but the auto-set marker check below compares the plain
		// field text. The checkbox mirrors the marker and is not written to user here.
		user.put("password",common_code.encode_pass(password_field.getText()));
		if (password_field.getText().equals("-AUTO-SET-ON-LOGIN-")) {
			auto_set_pass.setSelected(true);
		} else {
			auto_set_pass.setSelected(false);
		} // if
		user.put("email",email_field.getText());
		if (i_dir.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("root_dir",add_str + root_dir_field.getText());
		if (i_max_logins.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("max_logins",add_str + max_logins_field.getText());
		if (i_max_logins_ip.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("max_logins_ip",add_str + max_logins_ip_field.getText());
		if (i_irc.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		// Booleans are concatenated as "true" or "false", so an inherited one is stored as
		// "i*true" or "i*false".
		user.put("irc_pass",add_str + irc_pass_c.isSelected());
		if (i_dir_calc.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("dir_calc",add_str + dir_calc_c.isSelected());

		// Auto kick has no inherit box of its own. It follows i_max_logins_ip, so inheriting the
		// per-IP login limit also inherits auto kick.
		if (i_max_logins_ip.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("logins_ip_auto_kick",add_str + logins_ip_auto_kick_c.isSelected());

		if (i_max_login_time.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("max_login_time",add_str + max_login_time_field.getText());
		// All three partial-purge keys share the i_purge_partial flag and are inherited or kept
		// together.
		if (i_purge_partial.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_partial_days",add_str + purge_partial_days_field.getText());
		if (i_purge_partial.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_partial_delete",add_str + purge_partial_delete_checkbox.isSelected());
		if (i_purge_partial.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_partial_move_to",add_str + purge_partial_move_to_field.getText());

		// The three purge keys likewise share the i_purge flag.
		if (i_purge.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_days",add_str + purge_days_field.getText());
		if (i_purge.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_delete",add_str + purge_delete_checkbox.isSelected());
		if (i_purge.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_move_to",add_str + purge_move_to_field.getText());

		if (i_max_idle_time.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("max_idle_time",add_str + max_idle_time_field.getText());
		if (i_ignore_max_logins.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("ignore_max_logins",add_str + ignore_max_logins_c.isSelected());
		if (i_require_encryption.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("require_encryption",add_str + require_encryption_c.isSelected());

		if (i_speed_limit_upload.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("speed_limit_upload",add_str + speed_limit_upload_field.getText());
		if (i_speed_limit_download.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("speed_limit_download",add_str + speed_limit_download_field.getText());
		if (i_ratio.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("ratio",add_str + ratio_field.getText());
		if (i_account_expire.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		// The expiry value comes from account_expire_field_str rather than from a text field on
		// the form.
		user.put("account_expire",add_str + account_expire_field_str);

		// The byte counters are always stored as the user's own values and never take the inherit
		// prefix.
		user.put("user_bytes_sent",String.valueOf(user_bytes_sent));
		user.put("user_bytes_received",String.valueOf(user_bytes_received));

		// These two flags have no inherit checkbox and are always stored as plain "true" or
		// "false".
		user.put("ratio_field_permanent",(ratio_field_permanent.isSelected() == true) ? "true" : "false");
		user.put("account_expire_delete",(account_expire_delete.isSelected() == true) ? "true" : "false");

		if (i_max_download_amount.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("max_download_amount",add_str + max_download_amount_field.getText());
		if (i_min_download_speed.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("min_download_speed",add_str + min_download_speed_field.getText());

		// CR and LF become the two-character sequences \r and \n, so the stored value holds no
		// line breaks. Code reading it back has to undo the same escaping to get the breaks back.
		String wMsg = welcome_message_field.getText();
		wMsg = common_code.replace_str(wMsg,"\r","\\r");
		wMsg = common_code.replace_str(wMsg,"\n","\\n");
		if (i_welcome_message.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("welcome_message",add_str + wMsg);

		if (i_day_of_week_allow.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		// The digits of the selected days are joined in order, so days 1, 3 and 7 give "137". No
		// days selected gives an empty value, or just "i*" when inherited.
		user.put("day_of_week_allow",add_str + (day_of_week1.isSelected() == true ? "1" : "") + (day_of_week2.isSelected() == true ? "2" : "") + (day_of_week3.isSelected() == true ? "3" : "") + (day_of_week4.isSelected() == true ? "4" : "") +
		         (day_of_week5.isSelected() == true ? "5" : "") + (day_of_week6.isSelected() == true ? "6" : "") + (day_of_week7.isSelected() == true ? "7" : ""));

		// macb flags...
		if (i_macb_on.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		// The three MacBinary keys all follow the single i_macb_on flag.
		user.put("macbinary_enabled", add_str + macb_on_checkbox.isSelected());
		if (i_macb_on.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("macbinary_always_enabled", add_str + macb_always_checkbox.isSelected());
		if (i_macb_on.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("macbinary_always_disabled", add_str + macb_always_d_checkbox.isSelected());
		if (i_partial_download.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("partial_download",add_str + partial_download_checkbox.isSelected());

		// The eight fixed site flags are always written as NAME:0: or NAME:1:, in this order. The
		// other checkboxes add their action command only when selected. For example, only version
		// and users selected gives "VERSION_S:1:USERS_S:1:KICK_S:0:..." and so on through
		// QUIT_S:0:. The whole string, not each token, takes the inherit prefix.
		String site_text = "";
		site_text += (s_version.isSelected()==true) ? "VERSION_S:1:" : "VERSION_S:0:";
		site_text += (s_users.isSelected()==true) ? "USERS_S:1:" : "USERS_S:0:";
		site_text += (s_kick.isSelected()==true) ? "KICK_S:1:" : "KICK_S:0:";
		site_text += (s_kickban.isSelected()==true) ? "KICKBAN_S:1:" : "KICKBAN_S:0:";
		site_text += (s_pass.isSelected()==true) ? "PASS_S:1:" : "PASS_S:0:";
		site_text += (s_zip.isSelected()==true) ? "ZIP_S:1:" : "ZIP_S:0:";
		site_text += (s_invisible.isSelected()==true) ? "HIDE_S:1:" : "HIDE_S:0:";
		// s_search's command falls between HIDE_S and QUIT_S, so the token order is not grouped by
		// kind.
		site_text += (s_search.isSelected()==true) ? s_search.getActionCommand() : "";
		site_text += (s_quit.isSelected()==true) ? "QUIT_S:1:" : "QUIT_S:0:";
		site_text += (i_op.isSelected()==true) ? i_op.getActionCommand() : "";
		site_text += (i_search.isSelected()==true) ? i_search.getActionCommand() : "";
		site_text += (i_invite.isSelected()==true) ? i_invite.getActionCommand() : "";
		site_text += (ca0.isSelected()==true) ? ca0.getActionCommand() : "";
		site_text += (ca1.isSelected()==true) ? ca1.getActionCommand() : "";
		site_text += (ca2.isSelected()==true) ? ca2.getActionCommand() : "";
		site_text += (ca3.isSelected()==true) ? ca3.getActionCommand() : "";
		site_text += (ca4.isSelected()==true) ? ca4.getActionCommand() : "";
		site_text += (ca5.isSelected()==true) ? ca5.getActionCommand() : "";
		site_text += (ca6.isSelected()==true) ? ca6.getActionCommand() : "";
		site_text += (ca7.isSelected()==true) ? ca7.getActionCommand() : "";
		site_text += (ca8.isSelected()==true) ? ca8.getActionCommand() : "";
		site_text += (ca9.isSelected()==true) ? ca9.getActionCommand() : "";
		site_text += (ca10.isSelected()==true) ? ca10.getActionCommand() : "";
		site_text += (ca11.isSelected()==true) ? ca11.getActionCommand() : "";
		site_text += (ca12.isSelected()==true) ? ca12.getActionCommand() : "";
		site_text += (ca13.isSelected()==true) ? ca13.getActionCommand() : "";
		site_text += (ca14.isSelected()==true) ? ca14.getActionCommand() : "";


		if (i_site.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("site",add_str + site_text);

		// Email event and IP list inheritance are stored as separate "1"/"0" keys instead of as a
		// prefix on a value.
		if (i_email_event.isSelected() == true) {
			user.put("inherit_email_event","1");
		} else {
			user.put("inherit_email_event","0");
		} // if

		if (i_ip_list.isSelected() == true) {
			user.put("inherit_ip_restrictions","1");
		} else {
			user.put("inherit_ip_restrictions","0");
		} // if

		// Each list entry is parsed as one type character followed by "start,stop", so "Xa,b"
		// gives type "X", start_ip "a" and stop_ip "b". An empty entry, or one without a comma,
		// throws here. That abandons the rest of this method, so inherit_dirs and dirs are not
		// written.
		Vector ip_list = new Vector();
		for (int x = 0; x < ip_restrictions_model.size(); x++) {
			Properties ip_data = new Properties();
			String ip_str = ip_restrictions_model.elementAt(x).toString();
			ip_data.put("type",String.valueOf(ip_str.charAt(0)));
			ip_data.put("start_ip",ip_str.substring(1,ip_str.indexOf(",")));
			ip_data.put("stop_ip",ip_str.substring(ip_str.indexOf(",") + 1));
			ip_list.addElement(ip_data);
		} // for

		// The list is stored as a Vector of Properties, not a string, and it is rebuilt whether or
		// not the IP list is inherited. The inherit state travels separately in
		// inherit_ip_restrictions.
		user.put("ip_restrictions",ip_list);
		// Besides recording inherit_dirs, this enables or disables the directory editing controls
		// to match. The dirs list is stored either way.
		if (i_dir.isSelected() == true) {
			user.put("inherit_dirs","1");
			dirs_off();
		} else {
			user.put("inherit_dirs","0");
			dirs_on();
		} // if
		user.put("dirs",dir_list);

	} // update_user_with_inherit



	/**
	 * Each inherit checkbox handler saves the form with the new inherit state and then redraws it
	 * from user. Any exception is swallowed. If the save fails partway, user keeps whatever keys
	 * were already written and the form is not refreshed.
	 */
	public void i_dirActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_dirActionPerformed


	public void i_max_login_timeActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_max_login_timeActionPerformed


	public void i_max_idle_timeActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_max_idle_timeActionPerformed


	public void i_ignore_max_loginsActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_ignore_max_loginsActionPerformed


	public void i_require_encryptionActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_require_encryptionActionPerformed


	public void i_email_eventActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_email_eventActionPerformed


	public void i_speed_limit_uploadActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_speed_limit_uploadActionPerformed


	public void i_speed_limit_downloadActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_speed_limit_downloadActionPerformed


	public void i_ratioActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_ratioActionPerformed


	public void i_max_download_amountActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_max_download_amountActionPerformed


	public void i_min_download_speedActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_min_download_speedActionPerformed


	public void i_adminActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_adminActionPerformed


	public void i_macb_onActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_macb_onActionPerformed


	public void i_partial_downloadActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_partial_downloadActionPerformed


	public void i_account_expireActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_account_expireActionPerformed


	public void i_max_loginsActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_max_loginsActionPerformed


	public void i_max_logins_ipActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_max_logins_ipActionPerformed


	public void i_day_of_week_allowActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_day_of_week_allowActionPerformed


	public void i_ip_listActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_ip_listActionPerformed


	public void i_welcome_messageActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_welcome_messageActionPerformed


	public void i_siteActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_siteActionPerformed


	public void i_purgeActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_purgeActionPerformed


	public void i_purge_partialActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_purge_partialActionPerformed


	public void i_dir_calcActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_dir_calcActionPerformed


	public void i_ircActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_ircActionPerformed


	/**
	 * A double click shows the plain-text password in a dialog, but only while the password field
	 * is enabled.
	 */
	public void jPasswordLabelMouseClicked(MouseEvent e) {
		if ((e.getClickCount() == 2) && (password_field.isEnabled() == true)) {
			JOptionPane.showMessageDialog(null,password_field.getText(),"Password Revealed:",JOptionPane.ERROR_MESSAGE);
		} // if
	} // jPasswordLabelMouseClicked


	/**
	 * Reacts to a change in the time list selection. The event argument is not read, so null is
	 * accepted. While disable_time_update is true, this method does nothing.
	 */
	public void do_time_update(MouseEvent e) {
		if (disable_time_update == false) {
			// With nothing selected, the tabs are disabled and user is cleared. Only the time list
			// and its edit button stay usable, and the inherit handlers then fail on the null
			// user.
			if (time_list.getSelectedIndices().length == 0) {
				tabs_off();
				time_list.setEnabled(true);
				time_edit_button.setEnabled(true);
				user = null;
			} else {
				// The previous remote lister is killed before its replacement is created, so only
				// one is active.
				ut.remote_lister.kill(); // kill the previous connection to remote server.
				if (fake_server == true) {
					ut.remote_lister = new remote_handler(remoteActivity,true,user_manager_incoming_queue, ut.client_queue);
				} else {
					ut.remote_lister = new remote_handler(remoteActivity,false);
				} // if
				// save_data runs before times is replaced, so it still sees the selection that was
				// active before this change.
				save_data();
				times = time_list.getSelectedIndices();
				tabs_on();
				if (fake_server == true) {
					// Only the first selected index is loaded into the form, even when several are
					// selected.
					user = ut.remote_get_user(server,username_field.getText(),times[0]);
				} else {
					user = plugin_obj.read_user(server,username_field.getText(),times[0],server_path);
				} // if
				refresh_items();
			} // if
		} // if
	} // do_time_update


	/**
	 * Selects every entry in the time list. The indices read at the start are discarded and
	 * replaced by 0 through size minus 1, so 4 entries give {0,1,2,3}. An empty list produces an
	 * empty array, which clears the selection.
	 */
	public void turn_all_on() {
		int saved_selection[] = time_list.getSelectedIndices();

		saved_selection = new int[time_listing.getSize()];
		for (int x = 0; x < saved_selection.length; x++) {
			saved_selection[x] = x;
		} // for

		time_list.setSelectedIndices(saved_selection);

	}  // turn_all_on


	/**
	 * The flag makes do_time_update skip any call made while the whole list is selected at once.
	 * The single explicit call afterwards then handles the final selection. If turn_all_on throws,
	 * the flag stays true and later updates are skipped.
	 */
	public void all_on_buttonActionPerformed(ActionEvent e)  {
		try {
			disable_time_update = true;
			turn_all_on();
			disable_time_update = false;
			do_time_update(null);
		} catch (Exception E) {} // try

	} // all_on_buttonActionPerformed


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
	}

	public void time_edit_buttonActionPerformed(ActionEvent e) {
		try {
			do_time_toggleing();
			do_time_update(null);
		} catch (Exception ee) {
		}
	}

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
				// Any other answer cancels the whole save.
				if (input_value == JOptionPane.YES_OPTION) {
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
	}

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
	}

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
	}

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
	}


    public void event_email_listValueChanged(ListSelectionEvent e)
   {

        if (event_email_list.getSelectedValue() != null)
        {
            Properties refresher = null;
            // The list box drives everything here, so `user` must already be loaded. A missing
            // "email_event" list is created and stored back, so later edits reuse the same Vector.
            Vector tem = (Vector) user.get("email_event");
            if (tem == null)
            {
                tem = new Vector();
                user.put("email_event", tem);
            }
            Properties p;
            for (int x = 0; x < tem.size(); x++)
            {
                p = (Properties) tem.elementAt(x);
                // Events are matched by their "name" property against the selected list text. The
                // first match wins.
                if (p.getProperty("name", "").equals(event_email_list.getSelectedValue().toString()))
                {
                    refresher = p;
                    break;
                }
            }

            email_dir_data.setText(refresher.getProperty("email_dir_data", ""));
            String sel_item = refresher.getProperty("email_command_data", "");
            // map stored FTP commands to the names shown in the combo box
            if (sel_item.equals("PASS"))
                sel_item = "Login";
            else if (sel_item.equals("STOR"))
                sel_item = "Upload";
            else if (sel_item.equals("RETR"))
                sel_item = "Download";
            else if (sel_item.equals("QUIT"))
                sel_item = "Disconnect";
            else if (sel_item.equals("Disconnected"))
                sel_item = "Disconnect";

            email_command_data.setSelectedItem(sel_item);
            email_to_data.setText(refresher.getProperty("to", ""));
            email_cc_data.setText(refresher.getProperty("cc", ""));
            email_bcc_data.setText(refresher.getProperty("bcc", ""));
            email_from_data.setText(refresher.getProperty("from", ""));
            email_subject_data.setText(refresher.getProperty("subject", ""));

            String body = refresher.getProperty("body", "");
            // Bodies are stored with literal "\r" and "\n" escape pairs. They are turned into real
            // line breaks so the text area shows separate lines.
            body = common_code.replace_str(body, "\\r", "\r");
            body = common_code.replace_str(body, "\\n", "\n");

            email_body_data.setText(body);
            email_smtp_data.setText(refresher.getProperty("smtp_server", ""));
            email_username_data.setText(refresher.getProperty("user_name", ""));
            email_password_data.setText(refresher.getProperty("user_pass", ""));



            email_dir_data.setEnabled(true);
            email_command_data.setEnabled(true);
            email_to_data.setEnabled(true);
            email_from_data.setEnabled(true);
            email_subject_data.setEnabled(true);
            email_body_data.setEnabled(true);
            email_smtp_data.setEnabled(true);
            email_username_data.setEnabled(true);
            email_password_data.setEnabled(true);
            email_apply_button.setEnabled(true);
            test_email_button.setEnabled(true);

      }
   }



    public void test_email_buttonActionPerformed(ActionEvent e)
    {
         String toUser = email_to_data.getText();
         String fromUser = email_from_data.getText();

         String ccUser = email_cc_data.getText();
         String bccUser = email_bcc_data.getText();


        // The %user_email% placeholder is filled from this user's email field, so the test goes to
        // the address typed in the form. Stored event settings are not used.
        toUser= common_code.replace_str(toUser,"%user_email%",email_field.getText());
        fromUser= common_code.replace_str(fromUser,"%user_email%",email_field.getText());
        ccUser= common_code.replace_str(ccUser,"%user_email%",email_field.getText());
        bccUser= common_code.replace_str(bccUser,"%user_email%",email_field.getText());


        // The body is sent exactly as typed, without converting line breaks back to escape pairs.
        String results = common_code.send_mail(server_settings.getProperty("server_ip", ""), "%No Data...only a test%",
            toUser,ccUser,bccUser,fromUser, email_subject_data.getText(), email_body_data.getText(),
            email_smtp_data.getText(), email_username_data.getText(), email_password_data.getText());


         // The result text is always shown with the error icon, whether or not sending succeeded.
         JOptionPane.showMessageDialog(null, results, "Alert", JOptionPane.ERROR_MESSAGE);
    }




    public void pick_sound_buttonActionPerformed(ActionEvent e)
    {
          JFileChooser d = new JFileChooser();
          d.setCurrentDirectory(new File("/"));
          d.setApproveButtonText("Pick");
          d.setFileFilter(null);

          int res = d.showOpenDialog(this);

          String the_dir = "";
          if (res == JFileChooser.APPROVE_OPTION)
          {
             File f = d.getSelectedFile();
             the_dir = f.toString();

             if (the_dir.indexOf("\\") >= 0)
             {
                the_dir = the_dir.replace('\\', '/');
                // A drive path gets a leading slash and an escaped separator. For example,
                // "C:\snd\a.wav" becomes "/C:\/snd/a.wav".
                if (the_dir.charAt(1) == ':')
                   the_dir = "/" + the_dir.substring(0, 2) + "\\/" + the_dir.substring(3);

                // If the path ends in a doubled slash, one slash is dropped.
                if (the_dir.endsWith("//"))
                   the_dir = the_dir.substring(0, the_dir.length() - 1);
             }

             // The tag is only appended when a file was actually approved.
             if (!the_dir.equals(""))
                  welcome_message_field.setText(welcome_message_field.getText()+"<SOUND>"+the_dir+"</SOUND>");
          }
    }


    public void auto_set_passActionPerformed(ActionEvent e)
    {
         // The marker text stands in for a password. Unchecking the box clears the field only if
         // it still holds the marker, so a password typed afterwards is kept.
         if (auto_set_pass.isSelected())
            password_field.setText("-AUTO-SET-ON-LOGIN-");
         else if (password_field.getText().equals("-AUTO-SET-ON-LOGIN-"))
            password_field.setText("");
    }

}
