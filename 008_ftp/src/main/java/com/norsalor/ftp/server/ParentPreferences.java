package com.norsalor.ftp.server;
import java.io.File;
import java.util.Properties;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.ButtonGroup;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import java.awt.Rectangle;
import javax.swing.BorderFactory;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import java.util.Enumeration;
import javax.swing.JOptionPane;
import javax.swing.JFileChooser;

// Base of the preferences dialog: holds the Swing components and state used by
// the dialog's tabs and settings panels.

/**
 * Abstract dialog holding the preferences widgets as package-visible fields, so subclasses and
 * code in the same package can read and fill them. Most panels use a null layout, so the pixel
 * bounds set in jb2Init are the only thing deciding where each widget appears.
 *
 * Preferences dialog built from absolutely positioned Swing controls. Each tab panel uses a null
 * layout, so every control needs explicit bounds; a control given none stays 0 by 0 and never
 * shows. jbInit sets sizes, text, tooltips and listeners for every field it touches.
 *
 * Modal preferences dialog. Edits go into item, a clone of the live server settings, and reach the
 * server only when OK is pressed. The widget fields and list models are assigned outside this
 * class and must exist before init runs.
 *
 * Abstract dialog whose refresh_items reloads every settings control from the values held in item
 * and read through SG, BG and IG. Each call overwrites whatever the user has typed but not yet
 * applied.
 *
 * Abstract dialog holding two parallel sets of 46 checkboxes: the c boxes follow one allow string
 * and the ch boxes another. A subclass must create and assign every box before refresh_checkboxes
 * runs. A box left null makes that call throw NullPointerException partway, with the boxes before
 * it already updated.
 *
 * Abstract preferences dialog. No field here is assigned in this class, so every checkbox, the
 * list and its model must be set before any method below runs, or the call throws
 * NullPointerException.
 *
 * Dialog base holding the action handlers of the preferences editor. Every edit goes straight into
 * the Properties object `item`. Event entries are stored under "EVENT:<TYPE>:<name>" keys whose
 * values are nested Properties, not Strings, so they must be read with get() and a cast;
 * getProperty() returns null for them.
 */
public abstract class ParentPreferences extends JDialog {
	/**
	 * JDialog is Serializable. A fixed value stops the stream identifier from being computed from
	 * the class shape, so adding or removing fields here does not change it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * No field in this class has an initializer, and the class declares no constructor, so every
	 * component reference is null until a subclass or other code in the package creates and
	 * assigns it.
	 */
	JButton email_copy_button;
   JCheckBox explicit_ssl_checkbox;
   JCheckBox explicit_tls_checkbox;
   JCheckBox require_encryption_checkbox;
   JCheckBox implicit_ssl_checkbox;
   JCheckBox http_checkbox;
   JTextField server_item_ip_field;
   JLabel jLabel25;
   JTextField server_item_port_field;
   JLabel jLabel26;
   JButton server_item_set_button;
   JPanel jPanel1;
   JButton ok_button;
   JButton cancel_button;
   JButton defaults_button;
   /**
    * The top-level tabbed pane. Its tab order and indices are set by the add calls in jb2Init.
    * Top-level tab pane, placed by jbInit at 0,0 with a size of 648 by 472.
    */
   JTabbedPane Pref_Panels;
   JPanel IP_Settings;
   JScrollPane ip_restrictions_scroll_pane;


    JList ip_list_field;
   JButton add_ip_restriction_button;
   JLabel jLabel24;
   JButton remove_ip_restriction_button;
   JButton edit_ip_restriction_button;
   JScrollPane server_list_pane;

    JList server_list;
   JButton add_server_button;
   JButton remove_server;
   JLabel jLabel3;

    JCheckBox deny_fxp_checkbox;

    JCheckBox deny_localhost_admin_checkbox;

    JCheckBox block_ip_lookup_checkbox;

    JCheckBox auto_ip_discovery_checkbox;

    JTextField discover_ip_refresh_field;
   JLabel jLabel35;

    JCheckBox translate_internal_ips_checkbox;
   JLabel jLabel7;

    JTextField pasv_ports_field;
   JLabel jLabel80;

    JTextField server_ip_field;
   JPanel General_Settings;

    JCheckBox splash_checkbox;

    JCheckBox log_file_checkbox;
	JLabel jLabel15;

    JTextField max_server_upload_speed_field;
	JLabel jLabel16;

    JTextField max_server_download_speed_field;
	JLabel jLabel19;
	JLabel jLabel18;

    JTextField max_users_field;
	JLabel jLabel1;
	JLabel jLabel5;
   JLabel rendezvousLabel;

    JTextField rendezvous_name;
   JLabel web_wait_timeoutLabel;

    JTextField web_wait_timeout_field;

    JTextField packet_size_field;
	JLabel jLabel2;

    JCheckBox deny_reserved_ports_checkbox;

    JCheckBox beep_checkbox;

    JCheckBox roll_log_checkbox;

    JTextField roll_log_days_field;

    JTextField roll_log_hours_field;
	JLabel jLabel36;
	JLabel jLabel37;

    JCheckBox roll_log_delete_checkbox;

    JCheckBox redundant_bandwidth_checkbox;

    JCheckBox binary_mode_checkbox;
	JLabel jLabel4;

    JTextField mdtm_years_field;

    JCheckBox speech_c;
	JLabel jLabel76;

    JTextField stats_min_field;
	JLabel jLabel77;

    JTextField stats_download_count_field;
	JLabel jLabel78;

    JTextField stats_upload_count_field;
	JLabel jLabel79;

    JTextField stats_login_count_field;
	JLabel jLabel81;

    JTextField unique_ips_field;
	JLabel lblLogBuffer;

    JTextField log_buffer_field;
   JPanel Caches;
   JScrollPane dir_cache_pane;

    JList dir_cache_list;
   JButton remove_dir_cache_button;
   JLabel jLabel13;
   JLabel jLabel39;
   JLabel jLabel40;
   JLabel jLabel41;
   JLabel jLabel42;
   JPanel Restrictions;
	/**
	 * The day boxes are numbered Sun=1 through Sat=7, the same order as java.util.Calendar's day
	 * constants.
	 * The seven day checkboxes are placed on the Restrictions panel in jb2Init.
	 */
	JCheckBox day_of_week1;

    JCheckBox day_of_week2;

    JCheckBox day_of_week3;

    JCheckBox day_of_week4;

    JCheckBox day_of_week5;

    JCheckBox day_of_week6;

    JCheckBox day_of_week7;
   JLabel jLabel22;
   JLabel jLabel14;

    JTextField hammer_banning_field;
   JLabel jLabel12;

    JTextField ban_timeout_field;
   JLabel jLabel17;
   JLabel jLabel10;

    JTextField hammer_attempts_field;
   JLabel jLabel11;
   JScrollPane filename_filters_field_pane;

    JTextArea filename_filters_field;
   JLabel jLabel47;
   JButton filename_filters_add;
   JLabel jLabel38;

    JTextField download_queue_size_field;

    JCheckBox download_queueing_checkbox;

    JTextField download_queue_size_max_field;
   JLabel jLabel43;

    JTextField upload_queue_size_field;
   JLabel jLabel44;

    JCheckBox upload_queueing_checkbox;

    JTextField upload_queue_size_max_field;
   JLabel jLabel45;
   JLabel jLabel71;
   JLabel jLabel72;

    JTextField chammer_attempts_field;
   JLabel jLabel73;

    JTextField chammer_banning_field;
   JLabel jLabel74;

    JTextField cban_timeout_field;
   JLabel jLabel75;
   JPanel Logging_Options;
   JLabel jLabel8;
   JTabbedPane log_options_tabPane;
   JPanel To_The_Server_Window;
	/**
	 * The ch series and the c series are each numbered 1 to 46. Numbers 44 to 46 are declared near
	 * the end of the class, and the rest are not in numeric order, so code covering a whole series
	 * has to name each field.
	 * The ch checkboxes are placed on the To_The_Server_Window panel and the c checkboxes on
	 * To_The_Log_File in jb2Init.
	 * ch-prefixed boxes belong to To_The_Server_Window, and their c-prefixed twins on
	 * To_The_Log_File carry the same action commands.
	 * The ch boxes are matched against window_log_allow_str. Apart from ch44 to ch46 they have
	 * package access, so only code in this package can assign them; a subclass in another package
	 * cannot.
	 */
	JCheckBox ch8;
    JCheckBox ch7;
    JCheckBox ch6;
    JCheckBox ch5;
    JCheckBox ch4;
    JCheckBox ch3;
    JCheckBox ch2;
    JCheckBox ch1;
    JCheckBox ch9;
    JCheckBox ch10;
    JCheckBox ch11;
    JCheckBox ch12;
    JCheckBox ch13;
    JCheckBox ch14;
    JCheckBox ch15;
    JCheckBox ch16;
    JCheckBox ch17;
    JCheckBox ch18;
    JCheckBox ch19;
    JCheckBox ch20;
    JCheckBox ch21;
    JCheckBox ch22;
    JCheckBox ch23;
    JCheckBox ch38;
    JCheckBox ch37;
    JCheckBox ch36;
    JCheckBox ch35;
    JCheckBox ch34;
    JCheckBox ch33;
    JCheckBox ch32;
    JCheckBox ch31;
    JCheckBox ch30;
    JCheckBox ch29;
    JCheckBox ch28;
    JCheckBox ch27;
    JCheckBox ch26;
    JCheckBox ch25;
    JCheckBox ch24;

    JCheckBox date_time_checkbox;
    JCheckBox ch39;
    JCheckBox ch40;
    JCheckBox ch41;
    JCheckBox ch42;
    JCheckBox ch43;
   JPanel To_The_Log_File;
	/**
	 * The c boxes are matched against log_allow_str and follow the same access rule as the ch
	 * boxes.
	 */
	JCheckBox c8;
    JCheckBox c7;
    JCheckBox c6;
    JCheckBox c5;
    JCheckBox c4;
    JCheckBox c3;
    JCheckBox c2;
    JCheckBox c1;
    JCheckBox c9;
    JCheckBox c10;
    JCheckBox c11;
    JCheckBox c12;
    JCheckBox c13;
    JCheckBox c14;
    JCheckBox c15;
    JCheckBox c16;
    JCheckBox c17;
    JCheckBox c18;
    JCheckBox c19;
    JCheckBox c20;
    JCheckBox c21;
    JCheckBox c22;
    JCheckBox c23;
    JCheckBox c38;
    JCheckBox c37;
    JCheckBox c36;
    JCheckBox c35;
    JCheckBox c34;
    JCheckBox c33;
    JCheckBox c32;
    JCheckBox c31;
    JCheckBox c30;
    JCheckBox c29;
    JCheckBox c28;
    JCheckBox c27;
    JCheckBox c26;
    JCheckBox c25;
    JCheckBox c24;
    JCheckBox c39;
    JCheckBox c40;
    JCheckBox c41;
    JCheckBox c42;
    JCheckBox c43;
	JPanel Server_Variables;
	JScrollPane vars_pane;

    JList vars_list;

	JButton add_var_button;
	JButton remove_var_button;
    JButton pick_sound_button;
  JButton apply_var_button;
	JScrollPane var_text_pane;

    JTextArea var_text;

	JButton quick_find_button;
	JButton quick_find_again_button;
	JPanel Event_Actions;
	JTabbedPane event_tabs;
	JPanel Email;
	JScrollPane email_list_pane;

    JList event_email_list;
	JButton email_add_button;
	JButton email_remove_button;

  JButton email_apply_button;
	JScrollPane email_body_pane;
  JTextArea email_body_data;
	JLabel FTPUsernameLabel;
	JLabel emailToLabel;
  JTextField email_to_data;
  JTextField email_from_data;
	JLabel emailFromLabel;
  JTextField email_subject_data;
	JLabel emailSubjectLabel;
	JLabel jLabel29;
	JLabel jLabel30;
  JTextField email_smtp_data;
	JLabel jLabel31;
  JTextField email_username_data;
	JLabel jLabel32;
    JPasswordField email_password_data;

  JButton test_email_button;
    JTextField email_dir_data;
	JLabel FTPUsersDirLabel;
	JLabel FTPCommandLabel;
	JPanel Log;
	JScrollPane jScrollPane4;

    JList event_log_list;
	JButton log_add_button;
	JButton log_remove_button;
  JButton log_apply_button;
  JTextField log_search_data;
	JLabel jLabel9;
  JTextField log_data;
	JLabel jLabel20;
	JPanel Beep;
	JScrollPane jScrollPane6;

    JList event_beep_list;
	JButton beep_add_button;
	JButton beep_remove_data;
  JButton beep_apply_button;
	JLabel jLabel21;
  JTextField beep_search_data;
	JLabel jLabel23;
  JTextField beep_data;
    
    JPanel File;
	JScrollPane jScrollPane8;

    JList event_file_list;
	JButton file_add_button;
	JButton file_remove_button;
  JButton file_apply_button;
	JLabel jLabel33;
  JTextField file_path_data;
	JLabel jLabel34;
  JTextField file_search_data;
  JRadioButton file_copy_radio;
  JRadioButton file_move_radio;
  JRadioButton file_delete_radio;
	JPanel Verify_File_Content;
	JScrollPane file_verifier_pane;

    JList file_verifier_list;
	JButton add_file_verifier_button;
	JButton remove_file_verifier_button;
	JButton apply_file_verifier_button;
  JTextField file_verifier_type_field;
  JTextField file_verifier_creator_field;
  JTextField file_verifier_data1_field;
	JLabel jLabel46;
	JLabel jLabel48;
	JLabel jLabel49;
	JLabel jLabel50;
	JLabel jLabel51;

    JCheckBox force_file_ext_checking_checkbox;

	JTextField file_verifier_data2_field;
	JLabel jLabel52;
  JTextField file_verifier_data3_field;

	JLabel jLabel53;
  JTextField file_verifier_data4_field;
	JLabel jLabel54;
  JTextField file_verifier_data5_field;
	JLabel jLabel55;

    JCheckBox disallow_renaming_extension_checkbox;

	JTabbedPane jTabbedPane3;
	JPanel Setup;

    JTextField irc_server_field;
	JLabel jLabel6;
	JLabel jLabel56;

    JTextField irc_port_field;

    JTextField irc_user_field;
	JLabel jLabel57;

    JTextField irc_password_field;
	JLabel jLabel58;

    JTextField irc_nick_field;
	JLabel jLabel59;

    JTextField irc_real_name_field;
	JLabel jLabel60;

    JCheckBox auto_start_irc_c;

    JCheckBox irc_lookup_ips_checkbox;

    JTextField search_timeout_seconds_field;
	JLabel jLabel82;
	JLabel jLabel83;

    JTextField search_depth_field;
	JPanel Channels;
	JScrollPane irc_channel_list_pane;

    JList irc_channel_list;
	JButton irc_add_button;
	JButton irc_remove_button;
	JLabel jLabel61;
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
	JLabel jLabel63;
    JButton irc_save_button;

	JTextField irc_top_downloads_num_field;
	JLabel jLabel64;
	JTextField irc_top_downloaders_num_field;
	JLabel jLabel65;
	JLabel jLabel66;
	JTextField irc_top_uploaders_num_field;
	JLabel jLabel67;
	JTextField irc_weekly_downloaders_num_field;
	JLabel jLabel68;
	JTextField irc_weekly_uploaders_num_field;
	JLabel jLabel84;
	JTextField irc_message_field;
    JCheckBox allow_opping_c;
	JPanel Commands;
	JButton irc_remove_command_button;
	JButton irc_add_command_button;
	JLabel jLabel62;
    JButton irc_save_command_button;
	JScrollPane irc_command_list_pane;

    JList irc_command_list;
	JPanel Secure_SSL;
	JButton pick_cert_button;
	JButton get_temp_key_button;
	JLabel jLabel85;

    JTextField cert_path_field;
	JLabel keystorepwLabel;

    JPasswordField keystorepw_field;
	JLabel keypwLabel;

    JPasswordField keypw_field;
	JLabel jLabel86;
	JLabel jLabel87;
	JLabel jLabel88;
	JLabel jLabel89;
	JLabel jLabel90;
	/**
	 * Has no initializer, so it starts false, like the other boolean flags here, until code sets
	 * it.
	 */
	boolean servers_stopped;
	JLabel emailVariablesLabel;
	JTextArea jTextArea1;
    JTextField email_user_data;
  JComboBox email_command_data;
	JButton irc_default_commands_button;
	JTextArea irc_response_field;
	JScrollPane irc_response_field_pane;
	JScrollPane irc_comments_field_pane;
	JTextArea irc_comments_field;
	JLabel jLabel69;

    JTextField default_owner_command_text;
	JLabel default_user_group_permissions_label;
	JLabel default_owner_command_label;

    JTextField default_group_command_text;
	JLabel default_group_command_label;

    JTextField default_privs_command_text;
	JLabel default_privs_command_label;
	JButton setup_default_osx_user_stuff_button;
  JButton pick_mirror_button;
	/**
	 * Protected, unlike its neighbours, so a subclass outside the package can read and set it. It
	 * starts false.
	 */
	protected boolean mShown;
	
    MainFrame server_status_frame;
	/**
	 * Properties extends Hashtable, so putting a null key or null value throws
	 * NullPointerException.
	 */
	Properties item;

	/**
	 * Null until assigned. Concatenating it before then inserts the text "null" rather than a line
	 * break.
	 */
	String CRLF;
	DefaultListModel time_listing;
	/**
	 * The array reference is null until assigned, so reading its length or an element first throws
	 * NullPointerException.
	 */
	int times[];
	boolean disable_time_update;
	/**
	 * Public, unlike the rest of the state, so any package holding a reference to the dialog can
	 * read or replace it.
	 */
	public common common_code;
	/**
	 * DefaultListModel is not synchronized and fires Swing list events. Changes to these models
	 * belong on the event dispatch thread.
	 */
	DefaultListModel vars_list_model;

    DefaultListModel file_verifier_list_model;

    DefaultListModel dir_cache_list_model;

    DefaultListModel email_list_model;

    DefaultListModel log_list_model;

    DefaultListModel beep_list_model;

    DefaultListModel file_list_model;

    DefaultListModel server_list_model;

    DefaultListModel irc_channel_list_model;

    DefaultListModel irc_command_list_model;

    DefaultListModel ip_restrictions_model;

	/**
	 * Vector synchronizes each single call, but a check followed by an update across two calls is
	 * not atomic.
	 */
	Vector irc_channel_list_vec;

    Vector irc_command_list_vec;

    Vector pref_server_items;

	/**
	 * Null until assigned, like the search strings below, so comparisons against it need a null
	 * check or must call equals on the other operand.
	 */
	String original_laf;

    boolean update_laf;
	String search_val, searchType;
	/**
	 * Only these six checkboxes are protected. Every other component field has package access, so
	 * a subclass in another package can reach these and no others.
	 * These six are protected, so a subclass outside this package can reach them but none of the
	 * other boxes.
	 */
	protected JCheckBox ch44;
    protected JCheckBox ch45;
    protected JCheckBox ch46;

    protected JCheckBox c44;
    protected JCheckBox c45;
    protected JCheckBox c46;


   /**
    * Sets fonts, texts, tooltips, sizes and positions for the widgets of the variables, events,
    * file verification, irc_ and SSL panels. It then assembles the whole tab hierarchy, sizes the
    * dialog and wires every listener. Every component field it touches must already be
    * constructed. A field that is still null throws NullPointerException at its first use, and
    * every step after that one is skipped, including the listener wiring at the end. Positions are
    * in pixels relative to the top-left corner of the parent panel.
    */
   private void jb2Init(ButtonGroup bgi_o_type) {
      // The panel is hidden before it becomes a tab. JTabbedPane shows only the selected tab's
      // component and hides the others, so this flag is overridden once the panel is added and a
      // tab is selected.
      Server_Variables.setVisible(false);
      // With a null layout nothing is sized or placed automatically. A child shows only inside the
      // bounds set on it with setSize and setLocation. One added without them keeps a zero size
      // and does not appear.
      Server_Variables.setLayout(null);
      this.vars_pane.setVisible(true);
      this.vars_list.setVisible(true);
      // Labels and lists use 12 point, while most entry fields below
      // use 10 point.
      this.vars_list.setFont(new Font("Arial", Font.PLAIN, 12));
      // At most one variable is selected at a time, so a
      // handler reading the selection sees one entry or none.
      this.vars_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.add_var_button.setAlignmentY(0.0F);
      this.add_var_button.setToolTipText("Add a new variable.");
      this.add_var_button.setVisible(true);
      // The button text sits to the right of any icon.
      this.add_var_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.add_var_button.setRolloverEnabled(false);
      this.add_var_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.add_var_button.setText("Add");
      this.remove_var_button.setAlignmentY(0.0F);
      this.remove_var_button.setToolTipText("Remove this variable from the list.");
      this.remove_var_button.setVisible(true);
      this.remove_var_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.remove_var_button.setRolloverEnabled(false);
      this.remove_var_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.remove_var_button.setText("Remove");
      this.pick_sound_button.setAlignmentY(0.0F);
      this.pick_sound_button.setToolTipText("Pick a sound to be played when this command happens.");
      this.pick_sound_button.setVisible(true);
      this.pick_sound_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.pick_sound_button.setRolloverEnabled(false);
      this.pick_sound_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.pick_sound_button.setText("Attach Sound");
      this.apply_var_button.setAlignmentY(0.0F);
      this.apply_var_button.setToolTipText("Save the changes to this variable.");
      this.apply_var_button.setVisible(true);
      this.apply_var_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.apply_var_button.setRolloverEnabled(false);
      this.apply_var_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.apply_var_button.setText("Apply");
      this.var_text_pane.setVisible(true);
      // Word-style wrapping together with line wrap makes long values break between words. Without
      // both, a long line widens the text area inside its scroll pane and needs horizontal
      // scrolling.
      this.var_text.setWrapStyleWord(true);
      this.var_text.setLineWrap(true);
      this.var_text.setVisible(true);
      this.var_text.setFont(new Font("Arial", Font.PLAIN, 12));
      this.quick_find_button.setAlignmentY(0.0F);
      this.quick_find_button.setToolTipText("Quick Find!");
      this.quick_find_button.setVisible(true);
      this.quick_find_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.quick_find_button.setRolloverEnabled(false);
      this.quick_find_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.quick_find_button.setText("Find...");
      this.quick_find_again_button.setAlignmentY(0.0F);
      this.quick_find_again_button.setToolTipText("Quick Find (again)!");
      this.quick_find_again_button.setVisible(true);
      this.quick_find_again_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.quick_find_again_button.setRolloverEnabled(false);
      this.quick_find_again_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.quick_find_again_button.setText("Again...");
      Event_Actions.setVisible(false);
      Event_Actions.setLayout(null);
      this.event_tabs.setVisible(true);
      Email.setVisible(true);
      Email.setLayout(null);
      // The list pane at (8, 28) starts right under the button row, which is at y 8 with height 20
      // (8 + 20 = 28). Its width of 230 ends at x 238, the same right edge as the Remove button
      // (148 + 90 = 238), so the button row and the list line up.
      this.email_list_pane.setSize(new Dimension(230, 280));
      this.email_list_pane.setLocation(new Point(8, 28));
      this.email_list_pane.setVisible(true);
      this.event_email_list.setVisible(true);
      this.event_email_list.setFont(new Font("Arial", Font.PLAIN, 12));
      this.event_email_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.email_add_button.setAlignmentY(0.0F);
      this.email_add_button.setToolTipText("Add a new email event.");
      this.email_add_button.setVisible(true);
      this.email_add_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.email_add_button.setRolloverEnabled(false);
      this.email_add_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.email_add_button.setText("Add");
      this.email_remove_button.setAlignmentY(0.0F);
      this.email_remove_button.setToolTipText("Remove this email event from the list.");
      this.email_remove_button.setVisible(true);
      // Remove is 90 wide and starts at x 148. It ends at 238, matching the right edge of the list
      // pane below it.
      this.email_remove_button.setSize(new Dimension(90, 20));
      this.email_remove_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.email_remove_button.setRolloverEnabled(false);
      this.email_remove_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.email_remove_button.setText("Remove");
      this.email_remove_button.setLocation(new Point(148, 8));
      this.email_apply_button.setAlignmentY(0.0F);
      this.email_apply_button.setToolTipText("Save the changes to this variable.");
      this.email_apply_button.setVisible(true);
      this.email_apply_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.email_apply_button.setRolloverEnabled(false);
      this.email_apply_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.email_apply_button.setText("Apply");
      this.email_body_pane.setVisible(true);
      this.email_body_data.setVisible(true);
      this.email_body_data.setFont(new Font("Arial", Font.PLAIN, 12));
      this.FTPUsernameLabel.setVisible(true);
      this.FTPUsernameLabel.setText("FTP Username:");
      this.FTPUsernameLabel.setForeground(Color.black);
      this.FTPUsernameLabel.setFont(new Font("Arial", Font.PLAIN, 12));
      this.emailToLabel.setVisible(true);
      this.emailToLabel.setText("To:");
      this.emailToLabel.setForeground(Color.black);
      this.emailToLabel.setFont(new Font("Arial", Font.PLAIN, 12));
      this.email_to_data.setVisible(true);
      this.email_to_data.setFont(new Font("Arial", Font.PLAIN, 10));
      this.email_from_data.setVisible(true);
      this.email_from_data.setFont(new Font("Arial", Font.PLAIN, 10));
      this.emailFromLabel.setVisible(true);
      this.emailFromLabel.setText("From:");
      this.emailFromLabel.setForeground(Color.black);
      this.emailFromLabel.setFont(new Font("Arial", Font.PLAIN, 12));
      this.email_subject_data.setVisible(true);
      this.email_subject_data.setFont(new Font("Arial", Font.PLAIN, 10));
      this.emailSubjectLabel.setVisible(true);
      this.emailSubjectLabel.setText("Subject:");
      this.emailSubjectLabel.setForeground(Color.black);
      this.emailSubjectLabel.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel29.setVisible(true);
      this.jLabel29.setText("Body:");
      this.jLabel29.setForeground(Color.black);
      this.jLabel29.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel30.setVisible(true);
      this.jLabel30.setText("SMTP Server:");
      this.jLabel30.setForeground(Color.black);
      this.jLabel30.setFont(new Font("Arial", Font.PLAIN, 12));
      this.email_smtp_data.setVisible(true);
      this.email_smtp_data.setFont(new Font("Arial", Font.PLAIN, 10));
      this.jLabel31.setVisible(true);
      this.jLabel31.setText("User:");
      this.jLabel31.setForeground(Color.black);
      this.jLabel31.setFont(new Font("Arial", Font.PLAIN, 12));
      this.email_username_data.setVisible(true);
      this.email_username_data.setFont(new Font("Arial", Font.PLAIN, 10));
      this.jLabel32.setVisible(true);
      this.jLabel32.setText("Pass:");
      this.jLabel32.setForeground(Color.black);
      this.jLabel32.setFont(new Font("Arial", Font.PLAIN, 12));
      this.email_password_data.setVisible(true);
      this.test_email_button.setAlignmentY(0.0F);
      this.test_email_button.setToolTipText("Tests the SMTP server to see if a message can be sent.");
      this.test_email_button.setVisible(true);
      this.test_email_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.test_email_button.setRolloverEnabled(false);
      this.test_email_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.test_email_button.setText("Test Server");
      this.email_dir_data.setVisible(true);
      this.email_dir_data.setFont(new Font("Arial", Font.PLAIN, 10));
      this.FTPUsersDirLabel.setVisible(true);
      this.FTPUsersDirLabel.setText("FTP User's Dir:");
      this.FTPUsersDirLabel.setForeground(Color.black);
      this.FTPUsersDirLabel.setFont(new Font("Arial", Font.PLAIN, 12));
      this.FTPCommandLabel.setVisible(true);
      this.FTPCommandLabel.setText("Event:");
      this.FTPCommandLabel.setForeground(Color.black);
      this.FTPCommandLabel.setFont(new Font("Arial", Font.PLAIN, 12));
      Log.setVisible(false);
      Log.setLayout(null);
      // Same geometry as the Email list: the pane at (8, 28), 230 by 280, sits under Add at (8, 8)
      // and Remove at (148, 8).
      this.jScrollPane4.setSize(new Dimension(230, 280));
      this.jScrollPane4.setLocation(new Point(8, 28));
      this.jScrollPane4.setVisible(true);
      this.event_log_list.setVisible(true);
      this.event_log_list.setFont(new Font("Arial", Font.PLAIN, 12));
      this.event_log_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.log_add_button.setAlignmentY(0.0F);
      this.log_add_button.setToolTipText("Add a new variable.");
      this.log_add_button.setVisible(true);
      this.log_add_button.setSize(new Dimension(80, 20));
      this.log_add_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.log_add_button.setRolloverEnabled(false);
      this.log_add_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.log_add_button.setText("Add");
      this.log_add_button.setLocation(new Point(8, 8));
      this.log_remove_button.setAlignmentY(0.0F);
      this.log_remove_button.setToolTipText("Remove this variable from the list.");
      this.log_remove_button.setVisible(true);
      this.log_remove_button.setSize(new Dimension(90, 20));
      this.log_remove_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.log_remove_button.setRolloverEnabled(false);
      this.log_remove_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.log_remove_button.setText("Remove");
      this.log_remove_button.setLocation(new Point(148, 8));
      this.log_apply_button.setAlignmentY(0.0F);
      this.log_apply_button.setToolTipText("Save the changes to this variable.");
      this.log_apply_button.setVisible(true);
      this.log_apply_button.setSize(new Dimension(80, 20));
      this.log_apply_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.log_apply_button.setRolloverEnabled(false);
      this.log_apply_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.log_apply_button.setText("Apply");
      // Apply sits at x 388 with width 80 and ends at 468. That matches the right edge of the
      // search and log fields (298 + 170 = 468).
      this.log_apply_button.setLocation(new Point(388, 88));
      this.log_search_data.setVisible(true);
      this.log_search_data.setSize(new Dimension(170, 20));
      this.log_search_data.setFont(new Font("Arial", Font.PLAIN, 10));
      this.log_search_data.setLocation(new Point(298, 18));
      this.jLabel9.setSize(new Dimension(60, 20));
      this.jLabel9.setLocation(new Point(248, 18));
      this.jLabel9.setVisible(true);
      this.jLabel9.setText("Search:");
      this.jLabel9.setForeground(Color.black);
      this.jLabel9.setFont(new Font("Arial", Font.PLAIN, 12));
      this.log_data.setVisible(true);
      this.log_data.setSize(new Dimension(170, 20));
      this.log_data.setFont(new Font("Arial", Font.PLAIN, 10));
      this.log_data.setLocation(new Point(298, 48));
      this.jLabel20.setSize(new Dimension(60, 20));
      this.jLabel20.setLocation(new Point(248, 48));
      this.jLabel20.setVisible(true);
      this.jLabel20.setText("Add Log:");
      this.jLabel20.setForeground(Color.black);
      this.jLabel20.setFont(new Font("Arial", Font.PLAIN, 12));
      Beep.setVisible(false);
      Beep.setLayout(null);
      // Same list geometry as the Email and Log tabs, so the three event tabs line up when the
      // user switches between them.
      this.jScrollPane6.setSize(new Dimension(230, 280));
      this.jScrollPane6.setLocation(new Point(8, 28));
      this.jScrollPane6.setVisible(true);
      this.event_beep_list.setVisible(true);
      this.event_beep_list.setFont(new Font("Arial", Font.PLAIN, 12));
      this.event_beep_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.beep_add_button.setAlignmentY(0.0F);
      this.beep_add_button.setToolTipText("Add a new variable.");
      this.beep_add_button.setVisible(true);
      this.beep_add_button.setSize(new Dimension(80, 20));
      this.beep_add_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.beep_add_button.setRolloverEnabled(false);
      this.beep_add_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.beep_add_button.setText("Add");
      this.beep_add_button.setLocation(new Point(8, 8));
      this.beep_remove_data.setAlignmentY(0.0F);
      this.beep_remove_data.setToolTipText("Remove this variable from the list.");
      this.beep_remove_data.setVisible(true);
      this.beep_remove_data.setSize(new Dimension(90, 20));
      this.beep_remove_data.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.beep_remove_data.setRolloverEnabled(false);
      this.beep_remove_data.setFont(new Font("Arial", Font.PLAIN, 12));
      this.beep_remove_data.setText("Remove");
      this.beep_remove_data.setLocation(new Point(148, 8));
      this.beep_apply_button.setAlignmentY(0.0F);
      this.beep_apply_button.setToolTipText("Save the changes to this variable.");
      this.beep_apply_button.setVisible(true);
      this.beep_apply_button.setSize(new Dimension(80, 20));
      this.beep_apply_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.beep_apply_button.setRolloverEnabled(false);
      this.beep_apply_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.beep_apply_button.setText("Apply");
      this.beep_apply_button.setLocation(new Point(388, 78));
      this.jLabel21.setSize(new Dimension(60, 20));
      this.jLabel21.setLocation(new Point(248, 18));
      this.jLabel21.setVisible(true);
      this.jLabel21.setText("Search:");
      this.jLabel21.setForeground(Color.black);
      this.jLabel21.setFont(new Font("Arial", Font.PLAIN, 12));
      this.beep_search_data.setVisible(true);
      this.beep_search_data.setSize(new Dimension(170, 20));
      this.beep_search_data.setFont(new Font("Arial", Font.PLAIN, 10));
      this.beep_search_data.setLocation(new Point(298, 18));
      this.jLabel23.setSize(new Dimension(90, 20));
      this.jLabel23.setLocation(new Point(248, 48));
      this.jLabel23.setVisible(true);
      this.jLabel23.setText("Beep Amount:");
      this.jLabel23.setForeground(Color.black);
      this.jLabel23.setFont(new Font("Arial", Font.PLAIN, 12));
      this.beep_data.setVisible(true);
      this.beep_data.setSize(new Dimension(130, 20));
      this.beep_data.setFont(new Font("Arial", Font.PLAIN, 10));
      // The Beep Amount label is 90 wide (248 + 90 = 338), so this field starts at 338. It is 130
      // wide so it still ends at 468 like the search field above (298 + 170).
      this.beep_data.setLocation(new Point(338, 48));
      File.setVisible(false);
      File.setLayout(null);
      // Same list geometry as the other event tabs.
      this.jScrollPane8.setSize(new Dimension(230, 280));
      this.jScrollPane8.setLocation(new Point(8, 28));
      this.jScrollPane8.setVisible(true);
      this.event_file_list.setVisible(true);
      this.event_file_list.setFont(new Font("Arial", Font.PLAIN, 12));
      this.event_file_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.file_add_button.setAlignmentY(0.0F);
      this.file_add_button.setToolTipText("Add a new variable.");
      this.file_add_button.setVisible(true);
      this.file_add_button.setSize(new Dimension(80, 20));
      this.file_add_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.file_add_button.setRolloverEnabled(false);
      this.file_add_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_add_button.setText("Add");
      this.file_add_button.setLocation(new Point(8, 8));
      this.file_remove_button.setAlignmentY(0.0F);
      this.file_remove_button.setToolTipText("Remove this variable from the list.");
      this.file_remove_button.setVisible(true);
      this.file_remove_button.setSize(new Dimension(90, 20));
      this.file_remove_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.file_remove_button.setRolloverEnabled(false);
      this.file_remove_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_remove_button.setText("Remove");
      this.file_remove_button.setLocation(new Point(148, 8));
      this.file_apply_button.setAlignmentY(0.0F);
      this.file_apply_button.setToolTipText("Save the changes to this variable.");
      this.file_apply_button.setVisible(true);
      this.file_apply_button.setSize(new Dimension(80, 20));
      this.file_apply_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.file_apply_button.setRolloverEnabled(false);
      this.file_apply_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_apply_button.setText("Apply");
      // Apply is placed at y 278, below the three radio buttons at 78, 98 and 118, rather than in
      // the upper rows used by the other event tabs.
      this.file_apply_button.setLocation(new Point(388, 278));
      this.jLabel33.setSize(new Dimension(50, 20));
      this.jLabel33.setLocation(new Point(248, 48));
      this.jLabel33.setVisible(true);
      this.jLabel33.setText("Path:");
      this.jLabel33.setForeground(Color.black);
      this.jLabel33.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_path_data.setVisible(true);
      this.file_path_data.setSize(new Dimension(168, 20));
      this.file_path_data.setFont(new Font("Arial", Font.PLAIN, 10));
      this.file_path_data.setLocation(new Point(298, 48));
      this.jLabel34.setSize(new Dimension(60, 20));
      this.jLabel34.setLocation(new Point(248, 18));
      this.jLabel34.setVisible(true);
      this.jLabel34.setText("Search:");
      this.jLabel34.setForeground(Color.black);
      this.jLabel34.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_search_data.setVisible(true);
      this.file_search_data.setSize(new Dimension(170, 20));
      this.file_search_data.setFont(new Font("Arial", Font.PLAIN, 10));
      this.file_search_data.setLocation(new Point(298, 18));
      // The three radio buttons stack 20 pixels apart at x 248 (y 78, 98, 118). setOpaque(false)
      // lets the panel background show behind them.
      this.file_copy_radio.setVisible(true);
      this.file_copy_radio.setSize(new Dimension(140, 20));
      this.file_copy_radio.setOpaque(false);
      this.file_copy_radio.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_copy_radio.setText("Copy");
      this.file_copy_radio.setLocation(new Point(248, 78));
      this.file_move_radio.setVisible(true);
      this.file_move_radio.setSize(new Dimension(140, 20));
      this.file_move_radio.setOpaque(false);
      this.file_move_radio.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_move_radio.setText("Move");
      this.file_move_radio.setLocation(new Point(248, 98));
      this.file_delete_radio.setVisible(true);
      this.file_delete_radio.setSize(new Dimension(140, 20));
      this.file_delete_radio.setOpaque(false);
      this.file_delete_radio.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_delete_radio.setText("Delete");
      this.file_delete_radio.setLocation(new Point(248, 118));
      Verify_File_Content.setVisible(false);
      Verify_File_Content.setLayout(null);
      this.file_verifier_pane.setSize(new Dimension(230, 240));
      // The Add button at (18, 66) with height 20 ends at y 86, where this pane starts. Remove at
      // x 158 with width 90 ends at 248, the pane's right edge (18 + 230).
      this.file_verifier_pane.setLocation(new Point(18, 86));
      this.file_verifier_pane.setVisible(true);
      this.file_verifier_list.setVisible(true);
      this.file_verifier_list.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_verifier_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.add_file_verifier_button.setAlignmentY(0.0F);
      this.add_file_verifier_button.setToolTipText("Add a new variable.");
      this.add_file_verifier_button.setVisible(true);
      this.add_file_verifier_button.setSize(new Dimension(80, 20));
      this.add_file_verifier_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.add_file_verifier_button.setRolloverEnabled(false);
      this.add_file_verifier_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.add_file_verifier_button.setText("Add");
      this.add_file_verifier_button.setLocation(new Point(18, 66));
      this.remove_file_verifier_button.setAlignmentY(0.0F);
      this.remove_file_verifier_button.setToolTipText("Remove this variable from the list.");
      this.remove_file_verifier_button.setVisible(true);
      this.remove_file_verifier_button.setSize(new Dimension(90, 20));
      this.remove_file_verifier_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.remove_file_verifier_button.setRolloverEnabled(false);
      this.remove_file_verifier_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.remove_file_verifier_button.setText("Remove");
      this.remove_file_verifier_button.setLocation(new Point(158, 66));
      this.apply_file_verifier_button.setAlignmentY(0.0F);
      this.apply_file_verifier_button.setToolTipText("Save the changes to this file verifier.");
      this.apply_file_verifier_button.setVisible(true);
      this.apply_file_verifier_button.setSize(new Dimension(80, 20));
      this.apply_file_verifier_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.apply_file_verifier_button.setRolloverEnabled(false);
      this.apply_file_verifier_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.apply_file_verifier_button.setText("Apply");
      this.apply_file_verifier_button.setLocation(new Point(408, 306));
      this.file_verifier_type_field.setVisible(true);
      this.file_verifier_type_field.setSize(new Dimension(80, 25));
      this.file_verifier_type_field.setLocation(new Point(348, 86));
      this.file_verifier_creator_field.setVisible(true);
      this.file_verifier_creator_field.setSize(new Dimension(80, 25));
      this.file_verifier_creator_field.setLocation(new Point(348, 116));
      // The five data fields stack at y 186, 206, 226, 246 and 266. Each is 20 high, so they touch
      // with no gap. Each has its own right-aligned label on the same row.
      this.file_verifier_data1_field.setVisible(true);
      this.file_verifier_data1_field.setSize(new Dimension(140, 20));
      this.file_verifier_data1_field.setLocation(new Point(348, 186));
      // The label spans x 278 to 348 (278 + 70), and the Type field starts at 348. Right
      // alignment puts the text right next to the field.
      this.jLabel46.setSize(new Dimension(70, 20));
      this.jLabel46.setLocation(new Point(278, 86));
      this.jLabel46.setVisible(true);
      this.jLabel46.setText("Type:");
      this.jLabel46.setForeground(Color.black);
      this.jLabel46.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel46.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel48.setSize(new Dimension(70, 20));
      this.jLabel48.setLocation(new Point(278, 116));
      this.jLabel48.setVisible(true);
      this.jLabel48.setText("Creator:");
      this.jLabel48.setForeground(Color.black);
      this.jLabel48.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel48.setFont(new Font("Arial", Font.PLAIN, 12));
      // The label spans 248 to 348 (248 + 100), the same right edge as the Type and Creator
      // labels, so all the field labels end in one column.
      this.jLabel49.setSize(new Dimension(100, 20));
      this.jLabel49.setLocation(new Point(248, 186));
      this.jLabel49.setVisible(true);
      this.jLabel49.setText("Data starts with:");
      this.jLabel49.setForeground(Color.black);
      this.jLabel49.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel49.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel50.setSize(new Dimension(260, 20));
      this.jLabel50.setLocation(new Point(248, 146));
      this.jLabel50.setVisible(true);
      // JLabel does not wrap plain text, so this sentence is split over two labels 20 pixels
      // apart. SwingConstants.CENTER centers each half in its 260-pixel
      // width.
      this.jLabel50.setText("To just set type/creator, leave");
      this.jLabel50.setForeground(Color.black);
      this.jLabel50.setHorizontalAlignment(SwingConstants.CENTER);
      this.jLabel50.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel51.setSize(new Dimension(260, 20));
      this.jLabel51.setLocation(new Point(248, 166));
      this.jLabel51.setVisible(true);
      this.jLabel51.setText("data starts with fields blank.");
      this.jLabel51.setForeground(Color.black);
      this.jLabel51.setHorizontalAlignment(SwingConstants.CENTER);
      this.jLabel51.setFont(new Font("Arial", Font.PLAIN, 12));
      this.force_file_ext_checking_checkbox.setAlignmentY(0.0F);
      this.force_file_ext_checking_checkbox.setToolTipText("If this isn't selected...any file type is allowed tp be uploaded.");
      this.force_file_ext_checking_checkbox.setVisible(true);
      this.force_file_ext_checking_checkbox.setSize(new Dimension(320, 20));
      this.force_file_ext_checking_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.force_file_ext_checking_checkbox.setRolloverEnabled(false);
      this.force_file_ext_checking_checkbox.setOpaque(false);
      this.force_file_ext_checking_checkbox.setFont(new Font("Arial", Font.PLAIN, 12));
      this.force_file_ext_checking_checkbox.setText("File extension must be in this list, or reject uploads?");
      this.force_file_ext_checking_checkbox.setBackground(Color.lightGray);
      // This checkbox and the one at y 26 sit above the Add and Remove row at y 66.
      // setOpaque(false) means the panel, not the checkbox background, shows behind the text.
      this.force_file_ext_checking_checkbox.setLocation(new Point(8, 6));
      this.file_verifier_data2_field.setVisible(true);
      this.file_verifier_data2_field.setSize(new Dimension(140, 20));
      this.file_verifier_data2_field.setLocation(new Point(348, 206));
      this.jLabel52.setSize(new Dimension(100, 20));
      this.jLabel52.setLocation(new Point(248, 206));
      this.jLabel52.setVisible(true);
      this.jLabel52.setText("Data starts with:");
      this.jLabel52.setForeground(Color.black);
      this.jLabel52.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel52.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_verifier_data3_field.setVisible(true);
      this.file_verifier_data3_field.setSize(new Dimension(140, 20));
      this.file_verifier_data3_field.setLocation(new Point(348, 226));
      this.jLabel53.setSize(new Dimension(100, 20));
      this.jLabel53.setLocation(new Point(248, 226));
      this.jLabel53.setVisible(true);
      this.jLabel53.setText("Data starts with:");
      this.jLabel53.setForeground(Color.black);
      this.jLabel53.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel53.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_verifier_data4_field.setVisible(true);
      this.file_verifier_data4_field.setSize(new Dimension(140, 20));
      this.file_verifier_data4_field.setLocation(new Point(348, 246));
      this.jLabel54.setSize(new Dimension(100, 20));
      this.jLabel54.setLocation(new Point(248, 246));
      this.jLabel54.setVisible(true);
      this.jLabel54.setText("Data starts with:");
      this.jLabel54.setForeground(Color.black);
      this.jLabel54.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel54.setFont(new Font("Arial", Font.PLAIN, 12));
      this.file_verifier_data5_field.setVisible(true);
      this.file_verifier_data5_field.setSize(new Dimension(140, 20));
      this.file_verifier_data5_field.setLocation(new Point(348, 266));
      this.jLabel55.setSize(new Dimension(100, 20));
      this.jLabel55.setLocation(new Point(248, 266));
      this.jLabel55.setVisible(true);
      this.jLabel55.setText("Data starts with:");
      this.jLabel55.setForeground(Color.black);
      this.jLabel55.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel55.setFont(new Font("Arial", Font.PLAIN, 12));
      this.disallow_renaming_extension_checkbox.setAlignmentY(0.0F);
      this.disallow_renaming_extension_checkbox.setToolTipText("An uploaded file cannot have its extension changed after being uploaded.");
      this.disallow_renaming_extension_checkbox.setVisible(true);
      this.disallow_renaming_extension_checkbox.setSize(new Dimension(320, 20));
      this.disallow_renaming_extension_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.disallow_renaming_extension_checkbox.setRolloverEnabled(false);
      this.disallow_renaming_extension_checkbox.setOpaque(false);
      this.disallow_renaming_extension_checkbox.setFont(new Font("Arial", Font.PLAIN, 12));
      this.disallow_renaming_extension_checkbox.setText("Disallow renaming of file extensions.");
      this.disallow_renaming_extension_checkbox.setBackground(Color.lightGray);
      this.disallow_renaming_extension_checkbox.setLocation(new Point(8, 26));
      this.jTabbedPane3.setSize(new Dimension(520, 410));
      // The negative location moves the pane 2 pixels left of and 4 pixels above its parent's
      // origin, so that strip of its edge is clipped by the parent.
      this.jTabbedPane3.setLocation(new Point(-2, -4));
      this.jTabbedPane3.setVisible(true);
      Setup.setVisible(true);
      Setup.setLayout(null);
      this.irc_server_field.setVisible(true);
      this.irc_server_field.setSize(new Dimension(190, 25));
      // The label before this field is 70 wide at x 8 and ends at 78 (8 + 70), where the field
      // starts. The Port label spans 268 to 308 (268 + 40), where irc_port_field starts.
      this.irc_server_field.setLocation(new Point(78, 118));
      this.jLabel6.setSize(new Dimension(70, 20));
      this.jLabel6.setLocation(new Point(8, 118));
      this.jLabel6.setVisible(true);
      this.jLabel6.setText("Server:");
      this.jLabel6.setForeground(Color.black);
      this.jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel6.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel56.setSize(new Dimension(40, 20));
      this.jLabel56.setLocation(new Point(268, 118));
      this.jLabel56.setVisible(true);
      this.jLabel56.setText("Port:");
      this.jLabel56.setForeground(Color.black);
      this.jLabel56.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel56.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_port_field.setVisible(true);
      this.irc_port_field.setSize(new Dimension(70, 25));
      this.irc_port_field.setLocation(new Point(308, 118));
      this.irc_user_field.setVisible(true);
      this.irc_user_field.setSize(new Dimension(110, 25));
      this.irc_user_field.setLocation(new Point(78, 148));
      this.jLabel57.setSize(new Dimension(70, 20));
      this.jLabel57.setLocation(new Point(8, 148));
      this.jLabel57.setVisible(true);
      this.jLabel57.setText("User:");
      this.jLabel57.setForeground(Color.black);
      this.jLabel57.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel57.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_password_field.setVisible(true);
      this.irc_password_field.setSize(new Dimension(110, 25));
      this.irc_password_field.setLocation(new Point(268, 148));
      this.jLabel58.setSize(new Dimension(50, 20));
      // The label spans 218 to 268 (218 + 50), which is where irc_password_field begins on the
      // same row.
      this.jLabel58.setLocation(new Point(218, 148));
      this.jLabel58.setVisible(true);
      this.jLabel58.setText("Pass:");
      this.jLabel58.setForeground(Color.black);
      this.jLabel58.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel58.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_nick_field.setVisible(true);
      this.irc_nick_field.setSize(new Dimension(110, 25));
      this.irc_nick_field.setLocation(new Point(78, 178));
      this.jLabel59.setSize(new Dimension(80, 20));
      // Starting at x -2 with width 80 puts the right edge at 78, where irc_nick_field starts. The
      // text is right-aligned, so it ends at that edge while the 2 pixels on the left are clipped.
      this.jLabel59.setLocation(new Point(-2, 178));
      this.jLabel59.setVisible(true);
      this.jLabel59.setText("Nickname:");
      this.jLabel59.setForeground(Color.black);
      this.jLabel59.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel59.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_real_name_field.setVisible(true);
      this.irc_real_name_field.setSize(new Dimension(110, 25));
      this.irc_real_name_field.setLocation(new Point(268, 178));
      this.jLabel60.setSize(new Dimension(80, 20));
      // The label spans 188 to 268 (188 + 80), where irc_real_name_field begins. That matches the
      // column of the password field one row above.
      this.jLabel60.setLocation(new Point(188, 178));
      this.jLabel60.setVisible(true);
      this.jLabel60.setText("Real Name:");
      this.jLabel60.setForeground(Color.black);
      this.jLabel60.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel60.setFont(new Font("Arial", Font.PLAIN, 12));
      this.auto_start_irc_c.setToolTipText("Starts the bot up at BGFTP launch time.");
      this.auto_start_irc_c.setVisible(true);
      this.auto_start_irc_c.setSize(new Dimension(290, 20));
      this.auto_start_irc_c.setOpaque(false);
      this.auto_start_irc_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.auto_start_irc_c.setText("Auto start  bot when BGFTP is launched?");
      // The Setup rows run top to bottom: checkboxes at y 8 and 28, the search fields at 48 and
      // 78, then the connection fields at 118, 148 and 178, each row 30 apart.
      this.auto_start_irc_c.setLocation(new Point(8, 8));
      this.irc_lookup_ips_checkbox.setToolTipText("Makes sure the IP isn't banned on the server, or denied for the user.");
      this.irc_lookup_ips_checkbox.setVisible(true);
      this.irc_lookup_ips_checkbox.setSize(new Dimension(290, 20));
      this.irc_lookup_ips_checkbox.setOpaque(false);
      this.irc_lookup_ips_checkbox.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_lookup_ips_checkbox.setText("Check user IPs when authenticating?");
      this.irc_lookup_ips_checkbox.setLocation(new Point(8, 28));
      this.search_timeout_seconds_field.setToolTipText("Timer in seconds for how long till a search is cancelled.");
      this.search_timeout_seconds_field.setVisible(true);
      this.search_timeout_seconds_field.setSize(new Dimension(110, 25));
      this.search_timeout_seconds_field.setLocation(new Point(228, 48));
      this.jLabel82.setSize(new Dimension(250, 20));
      this.jLabel82.setLocation(new Point(8, 48));
      this.jLabel82.setVisible(true);
      this.jLabel82.setText("Maximum time in seconds for a search:");
      this.jLabel82.setForeground(Color.black);
      this.jLabel82.setHorizontalAlignment(SwingConstants.LEFT);
      this.jLabel82.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel83.setSize(new Dimension(250, 20));
      this.jLabel83.setLocation(new Point(98, 78));
      this.jLabel83.setVisible(true);
      this.jLabel83.setText("Default search depth:");
      this.jLabel83.setForeground(Color.black);
      this.jLabel83.setHorizontalAlignment(SwingConstants.LEFT);
      this.jLabel83.setFont(new Font("Arial", Font.PLAIN, 12));
      this.search_depth_field.setToolTipText("Default depth setting for searches.");
      this.search_depth_field.setVisible(true);
      this.search_depth_field.setSize(new Dimension(110, 25));
      this.search_depth_field.setLocation(new Point(228, 78));
      Channels.setVisible(false);
      Channels.setLayout(null);
      this.irc_channel_list_pane.setSize(new Dimension(170, 320));
      this.irc_channel_list_pane.setLocation(new Point(8, 28));
      this.irc_channel_list_pane.setVisible(true);
      this.irc_channel_list.setVisible(true);
      this.irc_channel_list.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_channel_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.irc_add_button.setVisible(true);
      this.irc_add_button.setSize(new Dimension(80, 20));
      this.irc_add_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_add_button.setText("Add");
      this.irc_add_button.setLocation(new Point(98, 8));
      this.irc_remove_button.setVisible(true);
      this.irc_remove_button.setSize(new Dimension(80, 20));
      this.irc_remove_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_remove_button.setText("Remove");
      // Here Remove is at x 8 and Add at 98, the reverse of the event tabs. Both are 80 wide, and
      // Add ends at 178, the right edge of the channel list (8 + 170).
      this.irc_remove_button.setLocation(new Point(8, 8));
      this.jLabel61.setSize(new Dimension(50, 20));
      this.jLabel61.setLocation(new Point(168, 8));
      this.jLabel61.setVisible(true);
      this.jLabel61.setText("User:");
      this.jLabel61.setForeground(Color.black);
      this.jLabel61.setHorizontalAlignment(SwingConstants.RIGHT);
      this.jLabel61.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_ftp_user_field.setVisible(true);
      this.irc_ftp_user_field.setSize(new Dimension(90, 20));
      this.irc_ftp_user_field.setLocation(new Point(218, 8));
      this.irc_user_uploads_c.setVisible(true);
      this.irc_user_uploads_c.setSize(new Dimension(130, 20));
      this.irc_user_uploads_c.setOpaque(false);
      this.irc_user_uploads_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_user_uploads_c.setText("Broadcast uploads?");
      // y -2 puts this checkbox 2 pixels above the panel top, so its top edge is clipped. The
      // downloads checkbox at y 18 sits 20 below it.
      this.irc_user_uploads_c.setLocation(new Point(318, -2));
      this.irc_user_downloads_c.setVisible(true);
      this.irc_user_downloads_c.setSize(new Dimension(180, 20));
      this.irc_user_downloads_c.setOpaque(false);
      this.irc_user_downloads_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_user_downloads_c.setText("Broadcast downloads?");
      this.irc_user_downloads_c.setLocation(new Point(318, 18));
      this.irc_top_downloads_c.setVisible(true);
      this.irc_top_downloads_c.setSize(new Dimension(230, 20));
      this.irc_top_downloads_c.setOpaque(false);
      this.irc_top_downloads_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_top_downloads_c.setText("Broadcast top server downloads?");
      this.irc_top_downloads_c.setLocation(new Point(188, 38));
      this.irc_top_downloaders_c.setVisible(true);
      this.irc_top_downloaders_c.setSize(new Dimension(230, 20));
      this.irc_top_downloaders_c.setOpaque(false);
      this.irc_top_downloaders_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_top_downloaders_c.setText("Broadcast top server downloaders?");
      this.irc_top_downloaders_c.setLocation(new Point(188, 98));
      this.irc_top_uploaders_c.setVisible(true);
      this.irc_top_uploaders_c.setSize(new Dimension(230, 20));
      this.irc_top_uploaders_c.setOpaque(false);
      this.irc_top_uploaders_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_top_uploaders_c.setText("Broadcast top server uploaders?");
      this.irc_top_uploaders_c.setLocation(new Point(188, 118));
      this.irc_server_bandwidth_c.setVisible(true);
      this.irc_server_bandwidth_c.setSize(new Dimension(230, 20));
      this.irc_server_bandwidth_c.setOpaque(false);
      this.irc_server_bandwidth_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_server_bandwidth_c.setText("Broadcast server bandwidth stats?");
      this.irc_server_bandwidth_c.setLocation(new Point(188, 218));
      this.irc_weekly_downloaders_c.setVisible(true);
      this.irc_weekly_downloaders_c.setSize(new Dimension(230, 20));
      this.irc_weekly_downloaders_c.setOpaque(false);
      this.irc_weekly_downloaders_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_weekly_downloaders_c.setText("Broadcast top weekly downloaders?");
      this.irc_weekly_downloaders_c.setLocation(new Point(188, 178));
      this.irc_weekly_uploaders_c.setVisible(true);
      this.irc_weekly_uploaders_c.setSize(new Dimension(230, 20));
      this.irc_weekly_uploaders_c.setOpaque(false);
      this.irc_weekly_uploaders_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_weekly_uploaders_c.setText("Broadcast top weekly uploaders?");
      this.irc_weekly_uploaders_c.setLocation(new Point(188, 198));
      this.irc_top_download_pass_c.setVisible(true);
      this.irc_top_download_pass_c.setSize(new Dimension(230, 20));
      this.irc_top_download_pass_c.setOpaque(false);
      this.irc_top_download_pass_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_top_download_pass_c.setText("Include password with link?");
      // x 208 indents this checkbox 20 pixels right of the top downloads checkbox at 188, one row
      // below it. The count field at y 78 follows under the same indent.
      this.irc_top_download_pass_c.setLocation(new Point(208, 58));
      this.irc_recent_uploads_c.setVisible(true);
      this.irc_recent_uploads_c.setSize(new Dimension(230, 20));
      this.irc_recent_uploads_c.setOpaque(false);
      this.irc_recent_uploads_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_recent_uploads_c.setText("Broadcast recent server uploads?");
      this.irc_recent_uploads_c.setLocation(new Point(188, 138));
      this.irc_recent_uploads_pass_c.setVisible(true);
      this.irc_recent_uploads_pass_c.setSize(new Dimension(230, 20));
      this.irc_recent_uploads_pass_c.setOpaque(false);
      this.irc_recent_uploads_pass_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_recent_uploads_pass_c.setText("Include password with link?");
      // Indented 20 pixels under the recent uploads checkbox at y 138, like the password option
      // under top downloads.
      this.irc_recent_uploads_pass_c.setLocation(new Point(208, 158));
      this.irc_refresh_minutes_field.setVisible(true);
      this.irc_refresh_minutes_field.setSize(new Dimension(40, 20));
      this.irc_refresh_minutes_field.setLocation(new Point(288, 328));
      this.jLabel63.setSize(new Dimension(102, 20));
      this.jLabel63.setLocation(new Point(188, 328));
      this.jLabel63.setVisible(true);
      this.jLabel63.setText("Refresh Minutes:");
      this.jLabel63.setForeground(Color.black);
      this.jLabel63.setHorizontalTextPosition(SwingConstants.LEFT);
      this.jLabel63.setHorizontalAlignment(SwingConstants.LEFT);
      this.jLabel63.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_save_button.setVisible(true);
      this.irc_save_button.setSize(new Dimension(80, 20));
      this.irc_save_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_save_button.setText("Save");
      this.irc_save_button.setLocation(new Point(418, 338));
      this.irc_top_downloads_num_field.setVisible(true);
      this.irc_top_downloads_num_field.setSize(new Dimension(90, 20));
      this.irc_top_downloads_num_field.setLocation(new Point(298, 78));
      this.jLabel64.setSize(new Dimension(92, 20));
      this.jLabel64.setLocation(new Point(208, 78));
      this.jLabel64.setVisible(true);
      this.jLabel64.setText("Top how many:");
      this.jLabel64.setForeground(Color.black);
      this.jLabel64.setHorizontalTextPosition(SwingConstants.LEFT);
      this.jLabel64.setHorizontalAlignment(SwingConstants.LEFT);
      this.jLabel64.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_top_downloaders_num_field.setVisible(true);
      this.irc_top_downloaders_num_field.setSize(new Dimension(40, 20));
      // The count fields sit at x 448 on the same rows as their checkboxes (98, 118, 178, 198).
      // Each has a "Top #:" label starting at 408.
      this.irc_top_downloaders_num_field.setLocation(new Point(448, 98));
      this.jLabel65.setSize(new Dimension(50, 20));
      this.jLabel65.setLocation(new Point(408, 98));
      this.jLabel65.setVisible(true);
      this.jLabel65.setText("Top #:");
      this.jLabel65.setForeground(Color.black);
      this.jLabel65.setHorizontalTextPosition(SwingConstants.LEFT);
      this.jLabel65.setHorizontalAlignment(SwingConstants.LEFT);
      this.jLabel65.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel66.setSize(new Dimension(50, 20));
      this.jLabel66.setLocation(new Point(408, 118));
      this.jLabel66.setVisible(true);
      this.jLabel66.setText("Top #:");
      this.jLabel66.setForeground(Color.black);
      this.jLabel66.setHorizontalTextPosition(SwingConstants.LEFT);
      this.jLabel66.setHorizontalAlignment(SwingConstants.LEFT);
      this.jLabel66.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_top_uploaders_num_field.setVisible(true);
      this.irc_top_uploaders_num_field.setSize(new Dimension(40, 20));
      this.irc_top_uploaders_num_field.setLocation(new Point(448, 118));
      this.jLabel67.setSize(new Dimension(50, 20));
      this.jLabel67.setLocation(new Point(408, 178));
      this.jLabel67.setVisible(true);
      this.jLabel67.setText("Top #:");
      this.jLabel67.setForeground(Color.black);
      this.jLabel67.setHorizontalTextPosition(SwingConstants.LEFT);
      this.jLabel67.setHorizontalAlignment(SwingConstants.LEFT);
      this.jLabel67.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_weekly_downloaders_num_field.setVisible(true);
      this.irc_weekly_downloaders_num_field.setSize(new Dimension(40, 20));
      this.irc_weekly_downloaders_num_field.setLocation(new Point(448, 178));
      this.jLabel68.setSize(new Dimension(50, 20));
      this.jLabel68.setLocation(new Point(408, 198));
      this.jLabel68.setVisible(true);
      this.jLabel68.setText("Top #:");
      this.jLabel68.setForeground(Color.black);
      this.jLabel68.setHorizontalTextPosition(SwingConstants.LEFT);
      this.jLabel68.setHorizontalAlignment(SwingConstants.LEFT);
      this.jLabel68.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_weekly_uploaders_num_field.setVisible(true);
      this.irc_weekly_uploaders_num_field.setSize(new Dimension(40, 20));
      this.irc_weekly_uploaders_num_field.setLocation(new Point(448, 198));
      this.jLabel84.setSize(new Dimension(102, 20));
      this.jLabel84.setLocation(new Point(188, 278));
      this.jLabel84.setVisible(true);
      this.jLabel84.setText("Spam Message:");
      this.jLabel84.setForeground(Color.black);
      this.jLabel84.setHorizontalTextPosition(SwingConstants.LEFT);
      this.jLabel84.setHorizontalAlignment(SwingConstants.LEFT);
      this.jLabel84.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_message_field.setToolTipText("Message that is spammed to a channel every so often.");
      this.irc_message_field.setVisible(true);
      this.irc_message_field.setSize(new Dimension(210, 20));
      this.irc_message_field.setLocation(new Point(288, 278));
      this.allow_opping_c.setVisible(true);
      this.allow_opping_c.setSize(new Dimension(230, 20));
      this.allow_opping_c.setOpaque(false);
      this.allow_opping_c.setFont(new Font("Arial", Font.PLAIN, 12));
      this.allow_opping_c.setText("Grant operator privs (if possible)?");
      this.allow_opping_c.setLocation(new Point(188, 238));
      Commands.setVisible(false);
      Commands.setLayout(null);
      this.irc_remove_command_button.setVisible(true);
      this.irc_remove_command_button.setSize(new Dimension(80, 20));
      this.irc_remove_command_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_remove_command_button.setText("Remove");
      this.irc_remove_command_button.setLocation(new Point(8, 8));
      this.irc_add_command_button.setVisible(true);
      this.irc_add_command_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_add_command_button.setText("Add");
      this.jLabel62.setSize(new Dimension(120, 20));
      this.jLabel62.setLocation(new Point(188, 8));
      this.jLabel62.setVisible(true);
      this.jLabel62.setText("Response:");
      this.jLabel62.setForeground(Color.black);
      this.jLabel62.setHorizontalTextPosition(SwingConstants.LEFT);
      this.jLabel62.setHorizontalAlignment(SwingConstants.LEFT);
      this.jLabel62.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_save_command_button.setVisible(true);
      this.irc_save_command_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_save_command_button.setText("Save");
      this.irc_command_list_pane.setVisible(true);
      this.irc_command_list.setVisible(true);
      this.irc_command_list.setFont(new Font("Arial", Font.PLAIN, 12));
      this.irc_command_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      Secure_SSL.setVisible(false);
      Secure_SSL.setLayout(null);
      this.pick_cert_button.setAlignmentY(0.0F);
      this.pick_cert_button.setToolTipText("Pick a certificate to be used for SSL connections.");
      this.pick_cert_button.setVisible(true);
      this.pick_cert_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.pick_cert_button.setRolloverEnabled(false);
      this.pick_cert_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.pick_cert_button.setText("Pick Certificate");
      this.get_temp_key_button.setAlignmentY(0.0F);
      this.get_temp_key_button.setToolTipText("Generates a private unsigned key for testing use.");
      this.get_temp_key_button.setVisible(true);
      this.get_temp_key_button.setHorizontalTextPosition(SwingConstants.RIGHT);
      this.get_temp_key_button.setRolloverEnabled(false);
      this.get_temp_key_button.setFont(new Font("Arial", Font.PLAIN, 12));
      this.get_temp_key_button.setText("Generate Temp Key");
      this.jLabel85.setSize(new Dimension(150, 32));
      this.jLabel85.setLocation(new Point(18, 8));
      this.jLabel85.setVisible(true);
      this.jLabel85.setText("Certificate Location:");
      this.jLabel85.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel85.setForeground(Color.black);
      this.cert_path_field.setToolTipText("Location of the current SSL certificate being used.");
      this.cert_path_field.setVisible(true);
      // The path field spans x 18 to 458 (18 + 440). The two password fields below are 298 wide on
      // the same left edge.
      this.cert_path_field.setSize(new Dimension(440, 20));
      this.cert_path_field.setLocation(new Point(18, 38));
      this.keystorepwLabel.setSize(new Dimension(269, 32));
      this.keystorepwLabel.setLocation(new Point(18, 88));
      this.keystorepwLabel.setVisible(true);
      this.keystorepwLabel.setText("keystorepw :");
      this.keystorepwLabel.setFont(new Font("Arial", Font.PLAIN, 12));
      this.keystorepwLabel.setForeground(Color.black);
      this.keystorepw_field.setToolTipText("The 'keystorepw' for the certificate.");
      this.keystorepw_field.setVisible(true);
      this.keystorepw_field.setSize(new Dimension(298, 20));
      this.keystorepw_field.setLocation(new Point(18, 118));
      this.keypwLabel.setSize(new Dimension(269, 32));
      this.keypwLabel.setLocation(new Point(18, 158));
      this.keypwLabel.setVisible(true);
      this.keypwLabel.setText("keypw :");
      this.keypwLabel.setFont(new Font("Arial", Font.PLAIN, 12));
      this.keypwLabel.setForeground(Color.black);
      this.keypw_field.setToolTipText("The 'keypw' for the certificate.");
      this.keypw_field.setVisible(true);
      this.keypw_field.setSize(new Dimension(298, 20));
      this.keypw_field.setLocation(new Point(18, 188));
      // The notes are split over one label per line, 20 pixels apart from y 218, because a JLabel
      // does not wrap plain text.
      this.jLabel86.setSize(new Dimension(490, 30));
      this.jLabel86.setLocation(new Point(18, 218));
      this.jLabel86.setVisible(true);
      this.jLabel86.setText("BGFTP does not include any encryption algorithms.");
      this.jLabel86.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel86.setForeground(Color.black);
      this.jLabel87.setSize(new Dimension(490, 30));
      this.jLabel87.setLocation(new Point(18, 238));
      this.jLabel87.setVisible(true);
      this.jLabel87.setText("It uses SSL which is included in Java 1.2 and above.");
      this.jLabel87.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel87.setForeground(Color.black);
      this.jLabel88.setSize(new Dimension(490, 30));
      this.jLabel88.setLocation(new Point(18, 258));
      this.jLabel88.setVisible(true);
      this.jLabel88.setText("The tools to generate the key may be included with your OS (ex. MacOS X.)");
      this.jLabel88.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel88.setForeground(Color.black);
      this.jLabel89.setSize(new Dimension(490, 30));
      this.jLabel89.setLocation(new Point(18, 278));
      this.jLabel89.setVisible(true);
      this.jLabel89.setText("Other OS's (ex. Windows) will require a download from www.openssl.org");
      this.jLabel89.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel89.setForeground(Color.black);
      this.jLabel90.setSize(new Dimension(560, 30));
      this.jLabel90.setLocation(new Point(18, 298));
      this.jLabel90.setVisible(true);
      this.jLabel90.setText("to be able to generate keys.  MacOS 9 and below cannot do SSL in Java.");
      this.jLabel90.setFont(new Font("Arial", Font.PLAIN, 12));
      this.jLabel90.setForeground(Color.black);
      // On the dialog itself the location is in screen coordinates: 5 pixels from the left and 40
      // from the top.
      this.setLocation(new Point(5, 40));
      // The content pane also has no layout manager. The OK, Defaults and Cancel buttons and
      // Pref_Panels appear only within bounds set on them directly.
      this.getContentPane().setLayout(null);
      this.setTitle("Advanced Preferences");
      // Tab indices follow the add order: 0 General Settings, 1 IP Settings, 2 Restrictions, 3
      // Events, 4 Server Variables, 5 Logging Options, 6 Caches, 7 Verify File Content, 8 Secure
      // SSL.
      this.Pref_Panels.add(this.General_Settings, "General Settings");
      this.Pref_Panels.add(this.IP_Settings, "IP Settings");
      this.Pref_Panels.add(this.Restrictions, "Restrictions");
      this.Pref_Panels.add(Event_Actions, "Events");
      this.Pref_Panels.add(Server_Variables, "Server Variables");
      this.Pref_Panels.add(this.Logging_Options, "Logging Options");
      this.Pref_Panels.add(this.Caches, "Caches");
      this.Pref_Panels.add(Verify_File_Content, "Verify File Content");
      this.Pref_Panels.add(Secure_SSL, "Secure SSL");
      this.IP_Settings.add(this.block_ip_lookup_checkbox);
      this.IP_Settings.add(this.discover_ip_refresh_field);
      this.IP_Settings.add(this.jLabel35);
      this.IP_Settings.add(this.translate_internal_ips_checkbox);
      this.IP_Settings.add(this.web_wait_timeout_field);
      this.IP_Settings.add(this.remove_ip_restriction_button);
      this.IP_Settings.add(this.server_list_pane);
      this.IP_Settings.add(this.add_ip_restriction_button);
      this.IP_Settings.add(this.ip_restrictions_scroll_pane);
      this.IP_Settings.add(this.jLabel24);
      this.IP_Settings.add(this.remove_server);
      this.IP_Settings.add(this.web_wait_timeoutLabel);
      this.IP_Settings.add(this.edit_ip_restriction_button);
      this.IP_Settings.add(this.jLabel3);
      this.IP_Settings.add(this.auto_ip_discovery_checkbox);
      this.IP_Settings.add(this.deny_localhost_admin_checkbox);
      this.IP_Settings.add(this.deny_fxp_checkbox);
      this.IP_Settings.add(this.add_server_button);
      // add(component, null) passes null constraints. Under a null layout that has the same effect
      // as add(component).
      this.IP_Settings.add(this.http_checkbox, null);
      this.IP_Settings.add(this.require_encryption_checkbox, null);
      this.IP_Settings.add(this.explicit_ssl_checkbox, null);
      this.IP_Settings.add(this.explicit_tls_checkbox, null);
      this.IP_Settings.add(this.implicit_ssl_checkbox, null);
      this.IP_Settings.add(this.rendezvous_name);
      this.IP_Settings.add(this.rendezvousLabel);
      this.IP_Settings.add(this.server_item_ip_field, null);
      this.IP_Settings.add(this.jLabel26, null);
      this.IP_Settings.add(this.jLabel25, null);
      this.IP_Settings.add(this.server_item_port_field, null);
      this.IP_Settings.add(this.server_item_set_button, null);
      this.IP_Settings.add(this.jPanel1, null);
      this.IP_Settings.add(this.jLabel7);
      this.IP_Settings.add(this.server_ip_field);
      this.IP_Settings.add(this.jLabel80);
      this.IP_Settings.add(this.pasv_ports_field);
      // A JViewport holds a single view, and adding to it sets that view and replaces any earlier
      // one. Adding the list to the scroll pane itself would not make it scroll.
      this.ip_restrictions_scroll_pane.getViewport().add(this.ip_list_field);
      this.server_list_pane.getViewport().add(this.server_list);
      this.Caches.add(this.dir_cache_pane);
      this.Caches.add(this.remove_dir_cache_button);
      this.Caches.add(this.jLabel13);
      this.Caches.add(this.jLabel39);
      this.Caches.add(this.jLabel40);
      this.Caches.add(this.jLabel41);
      this.Caches.add(this.jLabel42);
      this.dir_cache_pane.getViewport().add(this.dir_cache_list);
      this.Restrictions.add(this.day_of_week1);
      this.Restrictions.add(this.day_of_week2);
      this.Restrictions.add(this.day_of_week3);
      this.Restrictions.add(this.day_of_week4);
      this.Restrictions.add(this.day_of_week5);
      this.Restrictions.add(this.day_of_week6);
      this.Restrictions.add(this.day_of_week7);
      this.Restrictions.add(this.jLabel22);
      this.Restrictions.add(this.jLabel14);
      this.Restrictions.add(this.hammer_banning_field);
      this.Restrictions.add(this.jLabel12);
      this.Restrictions.add(this.jLabel17);
      this.Restrictions.add(this.jLabel10);
      this.Restrictions.add(this.hammer_attempts_field);
      this.Restrictions.add(this.jLabel11);
      this.Restrictions.add(this.filename_filters_field_pane);
      this.Restrictions.add(this.jLabel47);
      this.Restrictions.add(this.filename_filters_add);
      this.Restrictions.add(this.jLabel38);
      this.Restrictions.add(this.download_queue_size_field);
      this.Restrictions.add(this.download_queueing_checkbox);
      this.Restrictions.add(this.download_queue_size_max_field);
      this.Restrictions.add(this.jLabel43);
      this.Restrictions.add(this.upload_queue_size_field);
      this.Restrictions.add(this.jLabel44);
      this.Restrictions.add(this.upload_queueing_checkbox);
      this.Restrictions.add(this.upload_queue_size_max_field);
      this.Restrictions.add(this.jLabel45);
      this.Restrictions.add(this.jLabel71);
      this.Restrictions.add(this.jLabel72);
      this.Restrictions.add(this.chammer_attempts_field);
      this.Restrictions.add(this.jLabel73);
      this.Restrictions.add(this.chammer_banning_field);
      this.Restrictions.add(this.jLabel74);
      this.Restrictions.add(this.jLabel75);
      this.Restrictions.add(this.cban_timeout_field);
      this.Restrictions.add(this.ban_timeout_field);
      this.filename_filters_field_pane.getViewport().add(this.filename_filters_field);
      this.Logging_Options.add(this.jLabel8);
      this.Logging_Options.add(this.log_options_tabPane);
      // The titles are shown to the user exactly as written, underscores included. Index 0 is
      // To_The_Server_Window and 1 is To_The_Log_File.
      this.log_options_tabPane.add(this.To_The_Server_Window, "To_The_Server_Window");
      this.log_options_tabPane.add(this.To_The_Log_File, "To_The_Log_File");
      // Under a null layout the add order sets the paint order. The first component added has
      // index 0 and is painted on top where bounds overlap. The order here is not numeric (ch8
      // down to ch1, then ch9 upward), and it matters only where boxes overlap.
      this.To_The_Server_Window.add(this.ch8);
      this.To_The_Server_Window.add(this.ch7);
      this.To_The_Server_Window.add(this.ch6);
      this.To_The_Server_Window.add(this.ch5);
      this.To_The_Server_Window.add(this.ch4);
      this.To_The_Server_Window.add(this.ch3);
      this.To_The_Server_Window.add(this.ch2);
      this.To_The_Server_Window.add(this.ch1);
      this.To_The_Server_Window.add(this.ch9);
      this.To_The_Server_Window.add(this.ch10);
      this.To_The_Server_Window.add(this.ch11);
      this.To_The_Server_Window.add(this.ch12);
      this.To_The_Server_Window.add(this.ch13);
      this.To_The_Server_Window.add(this.ch14);
      this.To_The_Server_Window.add(this.ch15);
      this.To_The_Server_Window.add(this.ch16);
      this.To_The_Server_Window.add(this.ch17);
      this.To_The_Server_Window.add(this.ch18);
      this.To_The_Server_Window.add(this.ch19);
      this.To_The_Server_Window.add(this.ch20);
      this.To_The_Server_Window.add(this.ch21);
      this.To_The_Server_Window.add(this.ch22);
      this.To_The_Server_Window.add(this.ch37);
      this.To_The_Server_Window.add(this.ch36);
      this.To_The_Server_Window.add(this.ch35);
      this.To_The_Server_Window.add(this.ch34);
      this.To_The_Server_Window.add(this.ch33);
      this.To_The_Server_Window.add(this.ch32);
      this.To_The_Server_Window.add(this.ch31);
      this.To_The_Server_Window.add(this.ch30);
      this.To_The_Server_Window.add(this.ch29);
      this.To_The_Server_Window.add(this.ch28);
      this.To_The_Server_Window.add(this.ch27);
      this.To_The_Server_Window.add(this.ch26);
      this.To_The_Server_Window.add(this.ch25);
      this.To_The_Server_Window.add(this.ch24);
      this.To_The_Server_Window.add(this.date_time_checkbox);
      this.To_The_Server_Window.add(this.ch39);
      this.To_The_Server_Window.add(this.ch40);
      this.To_The_Server_Window.add(this.ch41);
      this.To_The_Server_Window.add(this.ch42);
      this.To_The_Server_Window.add(this.ch43);
      // The c checkboxes go onto the log file tab, while the ch checkboxes above go onto the
      // server window tab.
      this.To_The_Log_File.add(this.c8);
      this.To_The_Log_File.add(this.c7);
      this.To_The_Log_File.add(this.c6);
      this.To_The_Log_File.add(this.c5);
      this.To_The_Log_File.add(this.c4);
      this.To_The_Log_File.add(this.c3);
      this.To_The_Log_File.add(this.c2);
      this.To_The_Log_File.add(this.c1);
      this.To_The_Log_File.add(this.c9);
      this.To_The_Log_File.add(this.c10);
      this.To_The_Log_File.add(this.c11);
      this.To_The_Log_File.add(this.c12);
      this.To_The_Log_File.add(this.c13);
      this.To_The_Log_File.add(this.c14);
      this.To_The_Log_File.add(this.c15);
      this.To_The_Log_File.add(this.c16);
      this.To_The_Log_File.add(this.c17);
      this.To_The_Log_File.add(this.c18);
      this.To_The_Log_File.add(this.c19);
      this.To_The_Log_File.add(this.c20);
      this.To_The_Log_File.add(this.c21);
      this.To_The_Log_File.add(this.c22);
      this.To_The_Log_File.add(this.c23);
      this.To_The_Log_File.add(this.c37);
      this.To_The_Log_File.add(this.c36);
      this.To_The_Log_File.add(this.c35);
      this.To_The_Log_File.add(this.c34);
      this.To_The_Log_File.add(this.c33);
      this.To_The_Log_File.add(this.c32);
      this.To_The_Log_File.add(this.c31);
      this.To_The_Log_File.add(this.c30);
      this.To_The_Log_File.add(this.c29);
      this.To_The_Log_File.add(this.c28);
      this.To_The_Log_File.add(this.c27);
      this.To_The_Log_File.add(this.c26);
      this.To_The_Log_File.add(this.c25);
      this.To_The_Log_File.add(this.c24);
      this.To_The_Log_File.add(this.c39);
      this.To_The_Log_File.add(this.c40);
      this.To_The_Log_File.add(this.c41);
      this.To_The_Log_File.add(this.c42);
      this.To_The_Log_File.add(this.c43);
      Server_Variables.add(this.vars_pane);
      Server_Variables.add(this.add_var_button);
      Server_Variables.add(this.remove_var_button);
      Server_Variables.add(this.quick_find_again_button);
      Server_Variables.add(this.quick_find_button);
      Server_Variables.add(this.pick_sound_button);
      Server_Variables.add(this.apply_var_button);
      Server_Variables.add(this.pick_mirror_button, null);
      Server_Variables.add(this.var_text_pane);
      this.var_text_pane.getViewport().add(this.var_text);
      this.vars_pane.getViewport().add(this.vars_list);
      // The event tab indices are 0 Email, 1 Log, 2 Beep and 3 File. Email is the only one of the
      // four set visible above, which matches the index 0 selected at the end.
      Event_Actions.add(this.event_tabs);
      this.event_tabs.add(Email, "Email");
      this.event_tabs.add(Log, "Log");
      this.event_tabs.add(Beep, "Beep");
      this.event_tabs.add(File, "File");
      Email.add(this.email_list_pane);
      Email.add(this.email_add_button);
      Email.add(this.email_remove_button);
      Email.add(this.FTPUsernameLabel);
      Email.add(this.email_user_data, null);
      Email.add(this.FTPUsersDirLabel);
      Email.add(this.email_command_data, null);
      Email.add(this.email_dir_data);
      Email.add(this.email_copy_button, null);
      Email.add(this.email_username_data);
      Email.add(this.jLabel31);
      Email.add(this.email_smtp_data);
      Email.add(this.jLabel30);
      Email.add(this.jTextArea1, null);
      Email.add(this.email_body_pane);
      Email.add(this.jLabel29, null);
      Email.add(this.emailVariablesLabel, null);
      Email.add(this.email_subject_data);
      Email.add(this.emailSubjectLabel);
      Email.add(this.email_to_data);
      Email.add(this.emailToLabel);
      Email.add(this.FTPCommandLabel);
      Email.add(this.email_from_data);
      Email.add(this.emailFromLabel);
      Email.add(this.email_apply_button);
      Email.add(this.test_email_button);
      Email.add(this.email_password_data);
      Email.add(this.jLabel32);
      this.email_body_pane.getViewport().add(this.email_body_data);
      this.email_list_pane.getViewport().add(this.event_email_list);
      Log.add(this.jScrollPane4);
      Log.add(this.log_add_button);
      Log.add(this.log_remove_button);
      Log.add(this.log_apply_button);
      Log.add(this.log_search_data);
      Log.add(this.jLabel9);
      Log.add(this.log_data);
      Log.add(this.jLabel20);
      this.jScrollPane4.getViewport().add(this.event_log_list);
      Beep.add(this.jScrollPane6);
      Beep.add(this.beep_add_button);
      Beep.add(this.beep_remove_data);
      Beep.add(this.beep_apply_button);
      Beep.add(this.jLabel21);
      Beep.add(this.beep_search_data);
      Beep.add(this.jLabel23);
      Beep.add(this.beep_data);
      this.jScrollPane6.getViewport().add(this.event_beep_list);
      File.add(this.jScrollPane8);
      File.add(this.file_add_button);
      File.add(this.file_remove_button);
      File.add(this.jLabel33);
      File.add(this.file_path_data);
      File.add(this.jLabel34);
      File.add(this.file_search_data);
      File.add(this.file_copy_radio);
      File.add(this.file_move_radio);
      File.add(this.file_delete_radio);
      File.add(this.file_apply_button);
      this.jScrollPane8.getViewport().add(this.event_file_list);
      Verify_File_Content.add(this.file_verifier_pane);
      Verify_File_Content.add(this.add_file_verifier_button);
      Verify_File_Content.add(this.remove_file_verifier_button);
      Verify_File_Content.add(this.apply_file_verifier_button);
      Verify_File_Content.add(this.file_verifier_type_field);
      Verify_File_Content.add(this.file_verifier_creator_field);
      Verify_File_Content.add(this.file_verifier_data1_field);
      Verify_File_Content.add(this.jLabel46);
      Verify_File_Content.add(this.jLabel48);
      Verify_File_Content.add(this.jLabel49);
      Verify_File_Content.add(this.jLabel50);
      Verify_File_Content.add(this.jLabel51);
      Verify_File_Content.add(this.force_file_ext_checking_checkbox);
      Verify_File_Content.add(this.file_verifier_data2_field);
      Verify_File_Content.add(this.jLabel52);
      Verify_File_Content.add(this.file_verifier_data3_field);
      Verify_File_Content.add(this.jLabel53);
      Verify_File_Content.add(this.file_verifier_data4_field);
      Verify_File_Content.add(this.jLabel54);
      Verify_File_Content.add(this.file_verifier_data5_field);
      Verify_File_Content.add(this.jLabel55);
      Verify_File_Content.add(this.disallow_renaming_extension_checkbox);
      this.file_verifier_pane.getViewport().add(this.file_verifier_list);
      // The nested tab indices are 0 Setup, 1 Channels and 2 Commands, because Commands is added
      // after the Channels children. Only Setup was set visible above, matching the index 0
      // selected at the end.
      this.jTabbedPane3.add(Setup, "Setup");
      this.jTabbedPane3.add(Channels, "Channels");
      Setup.add(this.irc_server_field);
      Setup.add(this.jLabel6);
      Setup.add(this.jLabel56);
      Setup.add(this.irc_port_field);
      Setup.add(this.irc_user_field);
      Setup.add(this.jLabel57);
      Setup.add(this.irc_password_field);
      Setup.add(this.jLabel58);
      Setup.add(this.irc_nick_field);
      Setup.add(this.jLabel59);
      Setup.add(this.irc_real_name_field);
      Setup.add(this.jLabel60);
      Setup.add(this.auto_start_irc_c);
      Setup.add(this.irc_lookup_ips_checkbox);
      Setup.add(this.search_timeout_seconds_field);
      Setup.add(this.jLabel82);
      Setup.add(this.jLabel83);
      Setup.add(this.search_depth_field);
      Channels.add(this.irc_channel_list_pane);
      Channels.add(this.irc_add_button);
      Channels.add(this.irc_remove_button);
      Channels.add(this.jLabel61);
      Channels.add(this.irc_ftp_user_field);
      Channels.add(this.irc_user_uploads_c);
      Channels.add(this.irc_user_downloads_c);
      Channels.add(this.irc_top_downloads_c);
      Channels.add(this.irc_top_downloaders_c);
      Channels.add(this.irc_top_uploaders_c);
      Channels.add(this.irc_server_bandwidth_c);
      Channels.add(this.irc_weekly_downloaders_c);
      Channels.add(this.irc_weekly_uploaders_c);
      Channels.add(this.irc_top_download_pass_c);
      Channels.add(this.irc_recent_uploads_c);
      Channels.add(this.irc_recent_uploads_pass_c);
      Channels.add(this.irc_refresh_minutes_field);
      Channels.add(this.jLabel63);
      Channels.add(this.irc_save_button);
      Channels.add(this.irc_top_downloads_num_field);
      Channels.add(this.jLabel64);
      Channels.add(this.irc_top_downloaders_num_field);
      Channels.add(this.jLabel65);
      Channels.add(this.jLabel66);
      Channels.add(this.irc_top_uploaders_num_field);
      Channels.add(this.jLabel67);
      Channels.add(this.irc_weekly_downloaders_num_field);
      Channels.add(this.jLabel68);
      Channels.add(this.irc_weekly_uploaders_num_field);
      Channels.add(this.jLabel84);
      Channels.add(this.irc_message_field);
      Channels.add(this.allow_opping_c);
      this.jTabbedPane3.add(Commands, "Commands");
      this.irc_channel_list_pane.getViewport().add(this.irc_channel_list);
      Commands.add(this.irc_remove_command_button);
      Commands.add(this.irc_command_list_pane);
      Commands.add(this.irc_default_commands_button, null);
      this.irc_command_list_pane.getViewport().add(this.irc_command_list);
      Secure_SSL.add(this.pick_cert_button);
      Secure_SSL.add(this.get_temp_key_button);
      Secure_SSL.add(this.jLabel85);
      Secure_SSL.add(this.cert_path_field);
      Secure_SSL.add(this.keystorepwLabel);
      Secure_SSL.add(this.keystorepw_field);
      Secure_SSL.add(this.keypwLabel);
      Secure_SSL.add(this.keypw_field);
      Secure_SSL.add(this.jLabel86);
      Secure_SSL.add(this.jLabel87);
      Secure_SSL.add(this.jLabel88);
      Secure_SSL.add(this.jLabel89);
      Secure_SSL.add(this.jLabel90);
      // Pref_Panels is added after the three buttons, so it has the highest index and is painted
      // beneath them where they overlap.
      this.getContentPane().add(this.ok_button);
      this.getContentPane().add(this.defaults_button);
      this.getContentPane().add(this.cancel_button);
      this.getContentPane().add(this.Pref_Panels);
      // Commands is the same panel object that was already added as a tab, so filling it after the
      // tab was created still shows these children in that tab.
      Commands.add(this.jLabel62);
      Commands.add(this.irc_add_command_button);
      Commands.add(this.irc_response_field_pane, null);
      Commands.add(this.irc_comments_field_pane, null);
      Commands.add(this.irc_save_command_button);
      // Passing null constraints to the viewport still sets the view, the same as the
      // single-argument add.
      this.irc_comments_field_pane.getViewport().add(this.irc_comments_field, null);
      this.irc_response_field_pane.getViewport().add(this.irc_response_field, null);
      Commands.add(this.jLabel69, null);
      // These late additions go into the same server window panel. Being added last, they have the
      // highest indices and paint beneath earlier children where bounds overlap.
      To_The_Server_Window.add(this.ch23);
      To_The_Server_Window.add(this.ch44, null);
      To_The_Server_Window.add(this.ch45, null);
      To_The_Server_Window.add(this.ch38);
      To_The_Server_Window.add(this.ch46, null);
      // Late additions to the log file panel, with the same paint-order effect as those on the
      // server window panel.
      To_The_Log_File.add(this.c38);
      To_The_Log_File.add(this.c45, null);
      To_The_Log_File.add(this.c46, null);
      To_The_Log_File.add(this.c44, null);
      this.getContentPane().setVisible(true);
      // Selection has to come after the tabs are added. JTabbedPane.setSelectedIndex(0) throws
      // IndexOutOfBoundsException while the pane has no tabs. Index 0 is "General Settings", the
      // first tab added above. Reordering those add calls changes which panel opens first and the
      // index of every tab after it.
      this.Pref_Panels.setSelectedIndex(0);
      this.log_options_tabPane.setSelectedIndex(0);
      this.event_tabs.setSelectedIndex(0);
      // Copy is the starting file action, so the File tab opens with one of the three actions
      // already chosen.
      this.file_copy_radio.setSelected(true);
      this.jTabbedPane3.setSelectedIndex(0);
      // The dialog size is fixed at 642 by 512. Nothing derives it from the children, since the
      // content pane has no layout manager.
      this.setSize(new Dimension(642, 512));
      // Listeners are wired only after the tab selections and the Copy radio selection above. None
      // of those setup changes reach a handler. Inside each anonymous listener, plain "this" is
      // the listener itself, so ParentPreferences.this is needed to reach the dialog's handler.
      this.ok_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.ok_buttonActionPerformed(e);
         }
      });
      this.cancel_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.cancel_buttonActionPerformed(e);
         }
      });
      this.defaults_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.defaults_buttonActionPerformed(e);
         }
      });
      this.add_ip_restriction_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.add_ip_restriction_buttonActionPerformed(e);
         }
      });
      this.remove_ip_restriction_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.remove_ip_restriction_buttonActionPerformed(e);
         }
      });
      this.edit_ip_restriction_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.edit_ip_restriction_buttonActionPerformed(e);
         }
      });
      this.add_server_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.add_server_buttonActionPerformed(e);
         }
      });
      this.remove_server.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.remove_serverActionPerformed(e);
         }
      });
      this.remove_dir_cache_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.remove_dir_cache_buttonActionPerformed(e);
         }
      });
      this.filename_filters_add.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.filename_filters_addActionPerformed(e);
         }
      });
      // A ListSelectionListener can fire several times for one mouse selection, with
      // getValueIsAdjusting() true while the mouse is still down. It also fires when the selection
      // is cleared, and then the selected index is -1. The handler receives every one of these
      // events.
      this.vars_list.addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            ParentPreferences.this.vars_listValueChanged(e);
         }
      });
      this.add_var_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.add_var_buttonActionPerformed(e);
         }
      });
      this.remove_var_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.remove_var_buttonActionPerformed(e);
         }
      });
      this.pick_sound_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.pick_sound_buttonActionPerformed(e);
         }
      });
      this.apply_var_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.apply_var_buttonActionPerformed(e);
         }
      });
      this.quick_find_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.quick_find_buttonActionPerformed(e);
         }
      });
      this.quick_find_again_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.quick_find_again_buttonActionPerformed(e);
         }
      });
      this.event_email_list.addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            ParentPreferences.this.event_email_listValueChanged(e);
         }
      });
      this.email_add_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.email_add_buttonActionPerformed(e);
         }
      });
      this.email_remove_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.email_remove_buttonActionPerformed(e);
         }
      });
      this.email_apply_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.email_apply_buttonActionPerformed(e);
         }
      });
      this.test_email_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.test_email_buttonActionPerformed(e);
         }
      });
      this.event_log_list.addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            ParentPreferences.this.event_log_listValueChanged(e);
         }
      });
      this.log_add_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.log_add_buttonActionPerformed(e);
         }
      });
      this.log_remove_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.log_remove_buttonActionPerformed(e);
         }
      });
      this.log_apply_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.log_apply_buttonActionPerformed(e);
         }
      });
      this.event_beep_list.addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            ParentPreferences.this.event_beep_listValueChanged(e);
         }
      });
      this.beep_add_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.beep_add_buttonActionPerformed(e);
         }
      });
      this.beep_remove_data.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.beep_remove_dataActionPerformed(e);
         }
      });
      this.beep_apply_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.beep_apply_buttonActionPerformed(e);
         }
      });
      this.event_file_list.addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            ParentPreferences.this.event_file_listValueChanged(e);
         }
      });
      this.file_add_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.file_add_buttonActionPerformed(e);
         }
      });
      this.file_remove_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.file_remove_buttonActionPerformed(e);
         }
      });
      this.file_apply_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.file_apply_buttonActionPerformed(e);
         }
      });
      this.file_verifier_list.addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            ParentPreferences.this.file_verifier_listValueChanged(e);
         }
      });
      this.add_file_verifier_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.add_file_verifier_buttonActionPerformed(e);
         }
      });
      this.remove_file_verifier_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.remove_file_verifier_buttonActionPerformed(e);
         }
      });
      this.apply_file_verifier_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.apply_file_verifier_buttonActionPerformed(e);
         }
      });
      // Only the mouse release is listened for. Moving the channel selection with the arrow keys
      // does not call the handler. A release anywhere in the list, including empty space below the
      // last entry, does call it.
      this.irc_channel_list.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseReleased(MouseEvent e) {
            ParentPreferences.this.irc_channel_listMouseReleased(e);
         }
      });
      this.irc_add_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.irc_add_buttonActionPerformed(e);
         }
      });
      this.irc_remove_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.irc_remove_buttonActionPerformed(e);
         }
      });
      this.irc_save_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.irc_save_buttonActionPerformed(e);
         }
      });
      this.irc_remove_command_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.irc_remove_command_buttonActionPerformed(e);
         }
      });
      this.irc_add_command_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.irc_add_command_buttonActionPerformed(e);
         }
      });
      this.irc_save_command_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.irc_save_command_buttonActionPerformed(e);
         }
      });
      // As with the channel list, keyboard selection changes in the command list do not reach the
      // handler; only a mouse release does.
      this.irc_command_list.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseReleased(MouseEvent e) {
            ParentPreferences.this.irc_command_listMouseReleased(e);
         }
      });
      this.pick_cert_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.pick_cert_buttonActionPerformed(e);
         }
      });
      this.get_temp_key_button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ParentPreferences.this.get_temp_key_buttonActionPerformed(e);
         }
      });
      // After this handler returns, the dialog's default close operation still runs. For a JDialog
      // that is hiding, unless setDefaultCloseOperation has changed it.
      this.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            ParentPreferences.this.thisWindowClosing(e);
         }
      });
      // The order here fixes the item indices: 0 Disconnect, 1 Login, 2 Upload, 3 Download. Code
      // that works with the selected index depends on this order. For a JComboBox with its default
      // model, the first item added, Disconnect, becomes the initial selection.
      this.email_command_data.addItem("Disconnect");
      this.email_command_data.addItem("Login");
      this.email_command_data.addItem("Upload");
      this.email_command_data.addItem("Download");
   }

	
	/**
	 * Configures every control and wires its listeners, then hands the file-action radio group to
	 * jb2Init. Every field touched here must already be constructed; the first call on a null
	 * field throws NullPointerException and stops the rest of the setup. Where a control gets
	 * setBounds early and setLocation or setSize later, the later call wins, so edit the last call
	 * when moving a control.
	 */
	public void jbInit() throws Exception{
		// Groups the delete, move and copy radios so selecting one clears the others. It is
		// created first so the same instance can be passed to jb2Init at the end.
		ButtonGroup bgi_o_type = new ButtonGroup();
		
		// These bounds are provisional. setLocation further down moves mdtm_years_field to x=178,
		// y=236 and jLabel4 to y=236; the 40 by 20 and 170 by 20 sizes stay.
		mdtm_years_field.setBounds(new Rectangle(249, 238, 40, 20));
		jLabel4.setBounds(new Rectangle(8, 240, 170, 20));
		test_email_button.setBounds(new Rectangle(366, 344, 100, 25));
		// Line wrap together with wrapStyleWord breaks body lines at word boundaries. Without
		// setLineWrap(true), wrapStyleWord has no effect.
		email_body_data.setToolTipText("");
		email_body_data.setLineWrap(true);
		email_body_data.setWrapStyleWord(true);
		email_body_pane.setBounds(new Rectangle(243, 207, 343, 85));
		// To and From share y=92: the To field spans 268–417, the From label starts at 422 and the
		// From field spans 458–586. The subject field below spans 298–586.
		email_to_data.setBounds(new Rectangle(268, 92, 149, 20));
		email_from_data.setBounds(new Rectangle(458, 92, 128, 20));
		emailFromLabel.setBounds(new Rectangle(422, 92, 43, 20));
		email_subject_data.setBounds(new Rectangle(298, 116, 288, 20));
		emailSubjectLabel.setBounds(new Rectangle(248, 116, 60, 20));
		// Login row at y=325: the username field spans 285–421, the password label starts at 427
		// and the password field spans 468–587, under the SMTP row at y=301.
		email_username_data.setBounds(new Rectangle(285, 325, 136, 20));
		email_password_data.setBounds(new Rectangle(468, 325, 119, 20));
		jLabel32.setBounds(new Rectangle(427, 325, 40, 20));
		jLabel31.setBounds(new Rectangle(248, 325, 39, 20));
		email_smtp_data.setBounds(new Rectangle(328, 301, 258, 20));
		jLabel30.setBounds(new Rectangle(248, 301, 82, 20));
		// setSize after setBounds wins, so the directory field ends up 240 wide, not 124.
		// email_user_data below gets the same treatment.
		email_dir_data.setBounds(new Rectangle(344, 38, 124, 20));
		email_dir_data.setSize(new Dimension(240, 20));
		emailToLabel.setBounds(new Rectangle(248, 92, 26, 20));
		emailVariablesLabel.setBounds(new Rectangle(247, 137, 109, 20));
		emailVariablesLabel.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		emailVariablesLabel.setForeground(Color.black);
		emailVariablesLabel.setText("Email Variables:");
		emailVariablesLabel.setVisible(true);
		emailVariablesLabel.setToolTipText("");
		// Fixed, non-opaque text that lists the placeholders shown under "Email Variables:", so it
		// reads like a label on the panel background. The \r\n separators give three lines, and
		// line wrap handles any line longer than 365 pixels.
		jTextArea1.setFont(new java.awt.Font("Courier", Font.PLAIN, 10));
		jTextArea1.setOpaque(false);
		jTextArea1.setText("%data%\r\n%user_email%,%user_ip%,%user_time%,%user_path%,%user_file%\r\n%user_session_downloads%,%user_session_uploads%");
		jTextArea1.setLineWrap(true);
		jTextArea1.setBounds(new Rectangle(247, 153, 365, 39));
		email_user_data.setBounds(new Rectangle(344, 19, 124, 20));
		email_user_data.setSize(new Dimension(240, 20));
		email_user_data.setVisible(true);
		email_user_data.setFont(new java.awt.Font("Arial", Font.PLAIN, 10));
		FTPUsersDirLabel.setBounds(new Rectangle(248, 39, 120, 20));
		FTPUsernameLabel.setBounds(new Rectangle(248, 18, 104, 20));
		FTPCommandLabel.setBounds(new Rectangle(248, 63, 43, 20));
		email_command_data.setBounds(new Rectangle(344, 61, 240, 24));
		jLabel29.setBounds(new Rectangle(247, 193, 31, 17));
		irc_default_commands_button.setText("Insert Default Commands");
		// The anonymous listener forwards the event unchanged to
		// irc_default_commands_button_actionPerformed. Every listener in this method uses the same
		// pattern.
		irc_default_commands_button.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){
				irc_default_commands_button_actionPerformed(e);
			}
		});
		irc_default_commands_button.setBounds(new Rectangle(12, 300, 172, 26));
		irc_default_commands_button.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		irc_default_commands_button.setVisible(true);
		irc_default_commands_button.setToolTipText("Adds a set of pre-defined values to help you get started.");
		// The IRC response and comments areas start disabled, and nothing in this method enables
		// them.
		irc_response_field.setEnabled(false);
		irc_response_field.setFont(new java.awt.Font("Courier", Font.PLAIN, 12));
		irc_response_field.setLineWrap(true);
		irc_response_field.setTabSize(4);
		irc_save_command_button.setBounds(new Rectangle(397, 284, 80, 25));
		irc_response_field_pane.setBounds(new Rectangle(193, 29, 288, 164));
		jLabel62.setBounds(new Rectangle(198, 6, 120, 20));
		irc_add_command_button.setBounds(new Rectangle(104, 8, 80, 20));
		irc_command_list_pane.setBounds(new Rectangle(8, 28, 174, 270));
		
		
		
		
		// Bottom button row, edge to edge: defaults spans 262–476, Cancel 476–556 and OK 556–636.
		// The setSize calls only restate the sizes already given to setBounds.
		defaults_button.setBounds(new Rectangle(262, 466, 214, 20));
		defaults_button.setSize(new Dimension(214, 20));
		cancel_button.setBounds(new Rectangle(476, 466, 80, 20));
		cancel_button.setSize(new Dimension(80, 20));
		ok_button.setBounds(new Rectangle(556, 466, 80, 20));
		ok_button.setSize(new Dimension(80, 20));
		// The scrollbar is always shown so the text viewport keeps one width whether or not the
		// comments overflow. With an as-needed bar, wrapped lines would reflow when the bar
		// appeared.
		irc_comments_field_pane.setVerticalScrollBarPolicy
    (ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		irc_comments_field_pane.setBounds(new Rectangle(196, 212, 280, 68));
		
		
		irc_comments_field.setTabSize(4);
		irc_comments_field.setEnabled(false);
		irc_comments_field.setFont(new java.awt.Font("Courier", Font.PLAIN, 12));
		irc_comments_field.setToolTipText("Explanation of the command.");
		irc_comments_field.setLineWrap(true);
		
		jLabel69.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel69.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel69.setHorizontalTextPosition(SwingConstants.LEFT);
		jLabel69.setForeground(Color.black);
		jLabel69.setText("Comments:");
		jLabel69.setVisible(true);
		jLabel69.setBounds(new Rectangle(182, 195, 120, 20));
		
		vars_pane.setBounds(new Rectangle(18, 56, 593, 205));
		var_text_pane.setBounds(new Rectangle(18, 262, 592, 132));
		apply_var_button.setBounds(new Rectangle(408, 396, 80, 25));
		pick_sound_button.setBounds(new Rectangle(268, 396, 120, 25));
		// Variable buttons at y=31: Add at x=18, the two quick-find buttons side by side at
		// 209–309 and 309–409, and Remove at 520. Apply and the sound and mirror pickers share
		// y=396 below the text pane.
		remove_var_button.setBounds(new Rectangle(520, 31, 90, 25));
		quick_find_button.setBounds(new Rectangle(209, 31, 100, 25));
		quick_find_again_button.setBounds(new Rectangle(309, 31, 100, 25));
		add_var_button.setBounds(new Rectangle(18, 31, 80, 25));

		pick_cert_button.setBounds(new Rectangle(148, 13, 148, 25));
		get_temp_key_button.setBounds(new Rectangle(298, 13, 160, 25));

		// These are the only bounds for both ban timeout fields. The Restrictions block below sets
		// their text and tooltip but no size, so they need this x=402 placement (rows y=26 and
		// y=76) to show.
		ban_timeout_field.setBounds(new Rectangle(402, 26, 30, 20));
		cban_timeout_field.setBounds(new Rectangle(402, 76, 30, 20));
		// This is the only bounds call for server_ip_field. The IP_Settings block below sets its
		// tooltip and alignment but no size.
		server_ip_field.setBounds(new Rectangle(249, 128, 120, 25));
		jLabel80.setToolTipText("");
		jLabel80.setBounds(new Rectangle(248, 106, 251, 20));
		// General_Settings checkbox rows: y=0 holds beep, deny reserved ports and splash side by
		// side (x 8, 186, 333), and y=18/19 holds redundant bandwidth and binary mode.
		deny_reserved_ports_checkbox.setBounds(new Rectangle(186, 0, 148, 20));
		beep_checkbox.setBounds(new Rectangle(8, 0, 180, 20));
		splash_checkbox.setBounds(new Rectangle(333, 0, 170, 20));
		redundant_bandwidth_checkbox.setBounds(new Rectangle(8, 19, 214, 20));
		binary_mode_checkbox.setBounds(new Rectangle(219, 18, 220, 20));
		speech_c.setBounds(new Rectangle(8, 81, 220, 20));
		
		
		// MacOS X ownership defaults: the caption and Setup button share the row at y≈101–103, the
		// owner and group fields sit at y=130, and privs at y=155.
		default_owner_command_text.setBounds(new Rectangle(120, 130, 74, 20));
		default_owner_command_text.setVisible(true);
		default_owner_command_text.setToolTipText("Default owner for uploaded files. (If ftp username is invalid.)");

		
		
		default_user_group_permissions_label.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		default_user_group_permissions_label.setHorizontalAlignment(SwingConstants.LEFT);
		default_user_group_permissions_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		default_user_group_permissions_label.setForeground(Color.black);
		default_user_group_permissions_label.setText("MacOS X (Defaults for owner,group,permissions):");
		default_user_group_permissions_label.setBounds(new Rectangle(10, 103, 280, 20));
		default_user_group_permissions_label.setVisible(true);
		
		default_owner_command_label.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		default_owner_command_label.setHorizontalAlignment(SwingConstants.LEFT);
		default_owner_command_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		default_owner_command_label.setForeground(Color.black);
		default_owner_command_label.setText("Default owner :");
		default_owner_command_label.setBounds(new Rectangle(29, 130, 143, 20));
		default_owner_command_label.setVisible(true);
		
		default_group_command_text.setToolTipText("Default group for uploaded files.");
		default_group_command_text.setVisible(true);
		default_group_command_text.setBounds(new Rectangle(285, 130, 88, 20));
		
		
		default_group_command_label.setVisible(true);
		default_group_command_label.setBounds(new Rectangle(196, 130, 143, 20));
		default_group_command_label.setText("Default group :");
		default_group_command_label.setForeground(Color.black);
		default_group_command_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		default_group_command_label.setHorizontalAlignment(SwingConstants.LEFT);
		default_group_command_label.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		default_privs_command_text.setToolTipText("Default permissions for uploaded files.");
		default_privs_command_text.setVisible(true);
		default_privs_command_text.setBounds(new Rectangle(120, 155, 74, 20));
		
		default_privs_command_label.setVisible(true);
		default_privs_command_label.setBounds(new Rectangle(29, 155, 142, 20));
		default_privs_command_label.setText("Default privs :");
		default_privs_command_label.setForeground(Color.black);
		default_privs_command_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		default_privs_command_label.setHorizontalAlignment(SwingConstants.LEFT);
		default_privs_command_label.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
 
		var_text.setToolTipText("The response written back to the user after special %vars% are removed and other tags.");

		/**
		 * The following is the default OS X ownership system
		 */
		setup_default_osx_user_stuff_button.setBounds(new Rectangle(285, 101, 82, 20));
		setup_default_osx_user_stuff_button.setText("Setup...");
		setup_default_osx_user_stuff_button.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		setup_default_osx_user_stuff_button.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){
				setup_default_osx_user_stuff_button_actionPerformed(e);
			}
		});
		
		
		pick_mirror_button.setText("Attach Mirror");
		pick_mirror_button.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){
				pick_mirror_button_actionPerformed(e);
			}
		});
		pick_mirror_button.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		pick_mirror_button.setRolloverEnabled(false);
		pick_mirror_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		pick_mirror_button.setVisible(true);
		pick_mirror_button.setToolTipText("Pick a mirror to be run when this command happens.");
		pick_mirror_button.setAlignmentY((float) 0.0);
		pick_mirror_button.setBounds(new Rectangle(125, 396, 120, 25));
		event_email_list.setToolTipText("");
		email_copy_button.setText("Copy");
		email_copy_button.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){
				email_copy_button_actionPerformed(e);
			}
		});
		// Copy sits to the right of Add: Add spans x 8–73 and Copy 75–145.
		email_copy_button.setBounds(new Rectangle(75, 8, 70, 20));
		email_copy_button.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		email_copy_button.setRolloverEnabled(false);
		email_copy_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		email_copy_button.setVisible(true);
		email_copy_button.setToolTipText("Duplicate an email event");
		email_copy_button.setAlignmentY((float) 0.0);
		email_add_button.setBounds(new Rectangle(8, 8, 65, 20));
		Pref_Panels.setBounds(new Rectangle(0, 0, 648, 472));
		// IP_Settings first column: once the later setLocation calls apply, deny FXP, reverse DNS,
		// auto discovery and translate stack at y 8, 28, 46 and 66. Deny localhost admin sits at
		// 85.
		deny_localhost_admin_checkbox.setBounds(new Rectangle(8, 85, 307, 20));
		rendezvous_name.setBounds(new Rectangle(8, 339, 170, 20));
		// Server list row: Remove spans 258–338 and Add 360–420, above the 162-wide list at x
		// 258–420.
		remove_server.setBounds(new Rectangle(258, 179, 80, 20));
		jLabel24.setBounds(new Rectangle(8, 159, 220, 20));
		web_wait_timeoutLabel.setBounds(new Rectangle(8, 363, 170, 20));
		server_list_pane.setBounds(new Rectangle(258, 199, 162, 113));
		// IP restriction buttons share one row at y=179: Remove 8–88, Edit 98–158, Add 168–228.
		// This matches the 220-wide list below at x 8–228.
		add_ip_restriction_button.setBounds(new Rectangle(168, 179, 60, 20));
		add_server_button.setBounds(new Rectangle(360, 179, 60, 21));
		jLabel3.setBounds(new Rectangle(258, 159, 343, 20));
		ip_restrictions_scroll_pane.setBounds(new Rectangle(8, 199, 220, 113));
		rendezvousLabel.setBounds(new Rectangle(8, 314, 170, 20));
		remove_ip_restriction_button.setBounds(new Rectangle(8, 179, 80, 20));
		pasv_ports_field.setBounds(new Rectangle(8, 128, 120, 25));
		web_wait_timeout_field.setBounds(new Rectangle(8, 383, 170, 20));
		jLabel7.setBounds(new Rectangle(8, 105, 230, 20));
		edit_ip_restriction_button.setBounds(new Rectangle(98, 179, 60, 20));
		auto_ip_discovery_checkbox.setBounds(new Rectangle(8, 47, 140, 20));
		// The protocol checkboxes share x=422 and a width of 203, stacked as HTTP 176, require
		// encryption 199, explicit SSL 221, explicit TLS 242 and implicit SSL 264.
		explicit_ssl_checkbox.setBackground(Color.lightGray);
		explicit_ssl_checkbox.setText("Allow Explicit SSLv3 (FTPS)");
		explicit_ssl_checkbox.setBounds(new Rectangle(422, 221, 203, 20));
		explicit_ssl_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// With opaque off Swing does not fill the background, so the lightGray set above is never
		// painted and the panel colour shows through. The same pairing recurs on every checkbox in
		// this method.
		explicit_ssl_checkbox.setOpaque(false);
		explicit_ssl_checkbox.setRolloverEnabled(false);
		explicit_ssl_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		explicit_ssl_checkbox.setVisible(true);
		explicit_ssl_checkbox.setToolTipText("Encryption using Explicit SSLv3 will be allowed.");
		explicit_ssl_checkbox.setAlignmentY((float) 0.0);
		deny_fxp_checkbox.setBounds(new Rectangle(164, 5, 160, 20));
	

		
		explicit_tls_checkbox.setAlignmentY((float) 0.0);
		explicit_tls_checkbox.setToolTipText("Encryption using Explicit TLSv1 will be allowed.");
		explicit_tls_checkbox.setVisible(true);
		explicit_tls_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		explicit_tls_checkbox.setRolloverEnabled(false);
		explicit_tls_checkbox.setOpaque(false);
		explicit_tls_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		explicit_tls_checkbox.setBounds(new Rectangle(422, 242, 203, 20));
		explicit_tls_checkbox.setText("Allow Explicit TLSv1 (FTPS)");
		explicit_tls_checkbox.setBackground(Color.lightGray);
		http_checkbox.setBackground(Color.lightGray);
		http_checkbox.setText("Web Access (HTTP)");
		http_checkbox.setBounds(new Rectangle(422, 176, 203, 20));
		http_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		http_checkbox.setOpaque(false);
		http_checkbox.setRolloverEnabled(false);
		http_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		http_checkbox.setVisible(true);
		http_checkbox.setToolTipText("Use http://serverIP/ to access.");
		http_checkbox.setAlignmentY((float) 0.0);
		require_encryption_checkbox.setBackground(Color.lightGray);
		require_encryption_checkbox.setText("Require Encryption");
		require_encryption_checkbox.setBounds(new Rectangle(422, 199, 203, 20));
		require_encryption_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		require_encryption_checkbox.setOpaque(false);
		require_encryption_checkbox.setRolloverEnabled(false);
		require_encryption_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		require_encryption_checkbox.setVisible(true);
		require_encryption_checkbox.setToolTipText("This requires clients to use encryption.");
		require_encryption_checkbox.setAlignmentY((float) 0.0);
		implicit_ssl_checkbox.setAlignmentY((float) 0.0);
		implicit_ssl_checkbox.setToolTipText("This is outdated, do not use.  Server only accepts SSL connections.");
		implicit_ssl_checkbox.setVisible(true);
		implicit_ssl_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		implicit_ssl_checkbox.setRolloverEnabled(false);
		implicit_ssl_checkbox.setOpaque(false);
		implicit_ssl_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		implicit_ssl_checkbox.setBounds(new Rectangle(422, 264, 203, 20));
		// Only the implicit SSL box gets an action listener in this method; the other protocol
		// boxes get none.
		implicit_ssl_checkbox.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){
				implicit_ssl_checkbox_actionPerformed(e);
			}
		});
		implicit_ssl_checkbox.setText("Allow Implicit SSL (FTPS)");
		implicit_ssl_checkbox.setBackground(Color.lightGray);
		// The IP and port fields below the protocol boxes are right-aligned so digits end at the
		// field edge. Per its tooltip, the Set button at y=315 saves them to the server item
		// selected in server_list.
		server_item_ip_field.setHorizontalAlignment(SwingConstants.RIGHT);
		server_item_ip_field.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		server_item_ip_field.setVisible(true);
		server_item_ip_field.setToolTipText("IP server is using.");
		server_item_ip_field.setBounds(new Rectangle(445, 287, 83, 17));
		jLabel25.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel25.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel25.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel25.setForeground(Color.black);
		jLabel25.setText("IP:");
		jLabel25.setVisible(true);
		jLabel25.setBounds(new Rectangle(426, 287, 22, 20));
		server_item_port_field.setBounds(new Rectangle(558, 287, 41, 17));
		server_item_port_field.setToolTipText("Port server is listening on.");
		server_item_port_field.setVisible(true);
		server_item_port_field.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		server_item_port_field.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel26.setBounds(new Rectangle(531, 287, 30, 20));
		jLabel26.setVisible(true);
		jLabel26.setText("Port:");
		jLabel26.setForeground(Color.black);
		jLabel26.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel26.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel26.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		server_item_set_button.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){
				server_item_set_button_actionPerformed(e);
			}
		});
		server_item_set_button.setText("Set");
		server_item_set_button.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		server_item_set_button.setRolloverEnabled(false);
		server_item_set_button.setVisible(true);
		server_item_set_button.setToolTipText("Save settings to server item on left.");
		server_item_set_button.setBounds(new Rectangle(425, 315, 175, 21));
		// The etched box spans x 250–610 and y 158–346. It frames the server list, the protocol
		// checkboxes and the IP/port/Set controls.
		jPanel1.setBorder(BorderFactory.createEtchedBorder());
		jPanel1.setBounds(new Rectangle(250, 158, 360, 188));
		// Selection events are forwarded unfiltered, including those where getValueIsAdjusting()
		// is true during a drag.
		server_list.addListSelectionListener(new javax.swing.event.ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				server_list_valueChanged(e);
			}
		});
		event_tabs.setBounds(new Rectangle(8, 6, 633, 419));
		email_apply_button.setBounds(new Rectangle(507, 345, 80, 25));
		email_list_pane.setBounds(new Rectangle(8, 28, 230, 339));
		file_apply_button.setBounds(new Rectangle(388, 143, 80, 20));
		
		// At x=-2 the inner tab pane starts two pixels left of the Logging_Options panel edge.
		log_options_tabPane.setBounds(new Rectangle(-2, 15, 630, 404));
		// The encryption command boxes are numbered differently in the two log tabs.
		// ch44/ch45/ch46 are AUTH/PBSZ/PROT, while c44/c45/c46 are PBSZ/PROT/AUTH. On screen they
		// line up (AUTH at 176,305; PBSZ at 176,325; PROT at 336,305), so pair the two tabs by
		// action command, not by index.
		ch44.setText("AUTH  command");
		ch44.setBounds(new Rectangle(176, 305, 150, 20));
		ch44.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch44.setActionCommand("AUTH");
		ch44.setOpaque(false);
		ch44.setRolloverEnabled(false);
		ch44.setVisible(true);
		ch45.setVisible(true);
		ch45.setRolloverEnabled(false);
		ch45.setOpaque(false);
		ch45.setActionCommand("PBSZ");
		ch45.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch45.setBounds(new Rectangle(176, 325, 150, 20));
		ch45.setText("PBSZ  command");
		ch46.setVisible(true);
		ch46.setRolloverEnabled(false);
		ch46.setOpaque(false);
		ch46.setActionCommand("PROT");
		ch46.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch46.setBounds(new Rectangle(336, 305, 150, 20));
		ch46.setText("PROT  command");
		// These are the only bounds for ch23, ch38 and c38. Their later blocks set text and action
		// command but no size or location, so removing these lines leaves them 0 by 0 under the
		// null layout.
		ch23.setBounds(new Rectangle(176, 285, 150, 20));
		ch38.setBounds(new Rectangle(336, 285, 150, 21));
		c44.setText("PBSZ  command");
		c44.setBounds(new Rectangle(176, 325, 150, 20));
		c44.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c44.setActionCommand("PBSZ");
		c44.setOpaque(false);
		c44.setRolloverEnabled(false);
		c44.setVisible(true);
		c45.setText("PROT  command");
		c45.setBounds(new Rectangle(336, 305, 150, 20));
		c45.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c45.setActionCommand("PROT");
		c45.setOpaque(false);
		c45.setRolloverEnabled(false);
		c45.setVisible(true);
		c46.setVisible(true);
		c46.setRolloverEnabled(false);
		c46.setOpaque(false);
		c46.setActionCommand("AUTH");
		c46.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c46.setBounds(new Rectangle(176, 305, 150, 20));
		c46.setText("AUTH  command");
		c38.setBounds(new Rectangle(336, 285, 150, 21));
		// General_Settings children are added here. Under its null layout the add order only sets
		// z-order: earlier children are painted on top where bounds overlap.
		General_Settings.add(log_file_checkbox);
		General_Settings.add(jLabel15);
		General_Settings.add(max_server_upload_speed_field);
		General_Settings.add(jLabel16);
		General_Settings.add(max_server_download_speed_field);
		General_Settings.add(jLabel19);
		General_Settings.add(jLabel18);
		General_Settings.add(max_users_field);
		General_Settings.add(jLabel1);
		General_Settings.add(jLabel5);
		General_Settings.add(packet_size_field);
		General_Settings.add(jLabel2);
		General_Settings.add(roll_log_checkbox);
		General_Settings.add(roll_log_days_field);
		General_Settings.add(roll_log_hours_field);
		General_Settings.add(jLabel36);
		General_Settings.add(jLabel37);
		General_Settings.add(roll_log_delete_checkbox);
		General_Settings.add(jLabel76);
		General_Settings.add(stats_min_field);
		General_Settings.add(jLabel77);
		General_Settings.add(stats_download_count_field);
		General_Settings.add(jLabel78);
		General_Settings.add(stats_upload_count_field);
		General_Settings.add(jLabel79);
		General_Settings.add(stats_login_count_field);
		General_Settings.add(jLabel81);
		General_Settings.add(unique_ips_field);
		General_Settings.add(lblLogBuffer);
		General_Settings.add(log_buffer_field);
		General_Settings.add(mdtm_years_field);
		General_Settings.add(jLabel4);
		General_Settings.add(deny_reserved_ports_checkbox);
		General_Settings.add(splash_checkbox);
		General_Settings.add(redundant_bandwidth_checkbox);
		General_Settings.add(binary_mode_checkbox);
		General_Settings.add(speech_c);
		General_Settings.add(beep_checkbox);
		// add with null constraints behaves like add(comp) under a null layout.
		General_Settings.add(default_user_group_permissions_label, null);
		General_Settings.add(default_group_command_text, null);
		General_Settings.add(default_group_command_label, null);
		General_Settings.add(default_owner_command_text, null);
		General_Settings.add(default_privs_command_text, null);
		General_Settings.add(default_privs_command_label, null);
		General_Settings.add(default_owner_command_label, null);
		General_Settings.add(setup_default_osx_user_stuff_button, null);
		bgi_o_type.add(file_delete_radio);
		bgi_o_type.add(file_move_radio);
		bgi_o_type.add(file_copy_radio);
		ok_button.setAlignmentY((float) 0.0);
		ok_button.setToolTipText("Close and save changes.");
		ok_button.setVisible(true);
		ok_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		ok_button.setRolloverEnabled(false);
		ok_button.setText("OK");
		cancel_button.setAlignmentY((float) 0.0);
		cancel_button.setToolTipText("Close and abort changes.");
		cancel_button.setVisible(true);
		cancel_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		cancel_button.setRolloverEnabled(false);
		cancel_button.setText("Cancel");
		defaults_button.setAlignmentY((float) 0.0);
		defaults_button.setToolTipText("Reset EVERYTHING to the defaults.");
		defaults_button.setVisible(true);
		defaults_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		defaults_button.setRolloverEnabled(false);
		defaults_button.setText("Reset ALL Prefs to Default");
		Pref_Panels.setVisible(true);
		Pref_Panels.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// IP_Settings is the only tab panel left visible here. General_Settings, Caches,
		// Restrictions and Logging_Options start hidden, and the tab pane shows each one when its
		// tab is selected.
		IP_Settings.setVisible(true);
		IP_Settings.setLayout(null);
		rendezvousLabel.setText("Reported Rendezvous Name");
		rendezvousLabel.setVisible(true);
		rendezvousLabel.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// Starting text: a rendezvous name of "BGFTP Server" and a 1-second delay. Per the
		// tooltip, the delay is how long a connection is tested as HTTP before being treated as
		// FTP.
		rendezvous_name.setText("BGFTP Server");
		rendezvous_name.setVisible(true);
		rendezvous_name.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		web_wait_timeoutLabel.setText("Connection delay for FTP (sec)");
		web_wait_timeoutLabel.setVisible(true);
		web_wait_timeoutLabel.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		web_wait_timeout_field.setText("1");
		web_wait_timeout_field.setVisible(true);
		web_wait_timeout_field.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		web_wait_timeout_field.setToolTipText("Timeout while connections are tested as HTTP connections instead of FTP.");
		ip_restrictions_scroll_pane.setDoubleBuffered(true);
		ip_restrictions_scroll_pane.setVisible(true);
		ip_restrictions_scroll_pane.setAutoscrolls(true);
		ip_restrictions_scroll_pane.setFont(new java.awt.Font("Arial", Font.PLAIN, 10));
		ip_list_field.setVisible(true);
		ip_list_field.setFont(new java.awt.Font("Arial", Font.PLAIN, 10));
		add_ip_restriction_button.setToolTipText("Add a IP restriction.");
		add_ip_restriction_button.setVisible(true);
		add_ip_restriction_button.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		add_ip_restriction_button.setText("Add");
		jLabel24.setVisible(true);
		jLabel24.setText("IP Restrictions and Bans");
		jLabel24.setForeground(Color.black);
		jLabel24.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel24.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel24.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		remove_ip_restriction_button.setToolTipText("Remove this restriction.");
		remove_ip_restriction_button.setVisible(true);
		remove_ip_restriction_button.setRolloverEnabled(false);
		remove_ip_restriction_button.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		remove_ip_restriction_button.setText("Remove");
		edit_ip_restriction_button.setToolTipText("Modify a restriction...");
		edit_ip_restriction_button.setVisible(true);
		edit_ip_restriction_button.setRolloverEnabled(false);
		edit_ip_restriction_button.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		edit_ip_restriction_button.setText("Edit");
		server_list_pane.setVisible(true);
		server_list_pane.setFont(new java.awt.Font("Arial", Font.PLAIN, 10));
		server_list.setVisible(true);
		server_list.setFont(new java.awt.Font("Arial", Font.PLAIN, 10));
		add_server_button.setToolTipText("Add a new server port to the list.  Then save and stop and start the server.");
		add_server_button.setVisible(true);
		add_server_button.setRolloverEnabled(false);
		add_server_button.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		add_server_button.setText("Add");
		remove_server.setToolTipText("Delete this server.");
		remove_server.setVisible(true);
		remove_server.setRolloverEnabled(false);
		remove_server.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		remove_server.setText("Remove");
		jLabel3.setVisible(true);
		jLabel3.setText("FTP Servers");
		jLabel3.setForeground(Color.black);
		jLabel3.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel3.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		deny_fxp_checkbox.setAlignmentY((float) 0.0);
		deny_fxp_checkbox.setToolTipText("If this is enabled FXP transfers will fail, \\r\\n but the server will be more secure.");
		deny_fxp_checkbox.setVisible(true);
		deny_fxp_checkbox.setSize(new Dimension(160, 20));
		deny_fxp_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		deny_fxp_checkbox.setRolloverEnabled(false);
		deny_fxp_checkbox.setOpaque(false);
		deny_fxp_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		deny_fxp_checkbox.setText("Deny FXP?");
		deny_fxp_checkbox.setBackground(Color.lightGray);
		deny_fxp_checkbox.setLocation(new Point(8, 8));
		deny_localhost_admin_checkbox.setAlignmentY((float) 0.0);
		deny_localhost_admin_checkbox.setToolTipText("If this is enabled, local automatic remote admin login will be disabled (for use when being run as a service.)");
		deny_localhost_admin_checkbox.setVisible(true);
		deny_localhost_admin_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		deny_localhost_admin_checkbox.setRolloverEnabled(false);
		deny_localhost_admin_checkbox.setOpaque(false);
		deny_localhost_admin_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		deny_localhost_admin_checkbox.setText("Deny localhost automatic remote administration?");
		deny_localhost_admin_checkbox.setBackground(Color.lightGray);
		block_ip_lookup_checkbox.setAlignmentY((float) 0.0);
		block_ip_lookup_checkbox.setToolTipText("Fixes bug with some name servers.  Server disregards IP's when a user logs in preventing lookups.");
		block_ip_lookup_checkbox.setVisible(true);
		block_ip_lookup_checkbox.setSize(new Dimension(270, 20));
		block_ip_lookup_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		block_ip_lookup_checkbox.setRolloverEnabled(false);
		block_ip_lookup_checkbox.setOpaque(false);
		block_ip_lookup_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// The label asks whether lookups are allowed, so on screen a tick reads as allow, whatever
		// the field name says.
		block_ip_lookup_checkbox.setText("Allow automatic Java reverse DNS lookups?");
		block_ip_lookup_checkbox.setBackground(Color.lightGray);
		block_ip_lookup_checkbox.setLocation(new Point(8, 28));
		auto_ip_discovery_checkbox.setAlignmentY((float) 0.0);
		auto_ip_discovery_checkbox.setToolTipText("Discovers your current IP and uses it.");
		auto_ip_discovery_checkbox.setVisible(true);
		auto_ip_discovery_checkbox.setSize(new Dimension(140, 20));
		auto_ip_discovery_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		auto_ip_discovery_checkbox.setRolloverEnabled(false);
		auto_ip_discovery_checkbox.setOpaque(false);
		auto_ip_discovery_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		auto_ip_discovery_checkbox.setText("Auto IP Discovery?");
		auto_ip_discovery_checkbox.setBackground(Color.lightGray);
		auto_ip_discovery_checkbox.setLocation(new Point(8, 46));
		// Holds the refresh interval in minutes named by jLabel35, which sits to its left at
		// x=138.
		discover_ip_refresh_field.setToolTipText("This IP will be used every time you startup BGFTP.");
		discover_ip_refresh_field.setVisible(true);
		discover_ip_refresh_field.setSize(new Dimension(60, 20));
		discover_ip_refresh_field.setHorizontalAlignment(SwingConstants.RIGHT);
		discover_ip_refresh_field.setLocation(new Point(298, 45));
		jLabel35.setSize(new Dimension(200, 20));
		jLabel35.setLocation(new Point(138, 46));
		jLabel35.setVisible(true);
		jLabel35.setText("Refresh interval in minutes :");
		jLabel35.setForeground(Color.black);
		jLabel35.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		translate_internal_ips_checkbox.setAlignmentY((float) 0.0);
		translate_internal_ips_checkbox.setToolTipText("Translates 192.168.x.x, and 10.0.x.x IPs to the users real IP.");
		translate_internal_ips_checkbox.setVisible(true);
		translate_internal_ips_checkbox.setSize(new Dimension(340, 20));
		translate_internal_ips_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		translate_internal_ips_checkbox.setRolloverEnabled(false);
		translate_internal_ips_checkbox.setOpaque(false);
		translate_internal_ips_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		translate_internal_ips_checkbox.setText("Translate PORT commands with internal network IPs?");
		translate_internal_ips_checkbox.setBackground(Color.lightGray);
		translate_internal_ips_checkbox.setLocation(new Point(8, 66));
		jLabel7.setVisible(true);
		jLabel7.setText("Passive port range: (PASV)");
		jLabel7.setForeground(Color.black);
		jLabel7.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel7.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel7.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// Per its tooltip, one field holds both the start and stop port of the PASV range. Nothing
		// in this method checks its format.
		pasv_ports_field.setToolTipText("Starting and stopping port for PASV ports.");
		pasv_ports_field.setVisible(true);
		pasv_ports_field.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel80.setVisible(true);
		jLabel80.setText("IP used for PASV : (turn off Auto IP Discovery)");
		jLabel80.setForeground(Color.black);
		jLabel80.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel80.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel80.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		server_ip_field.setToolTipText("This IP will be used for any servers listed as manul.");
		server_ip_field.setVisible(true);
		server_ip_field.setHorizontalAlignment(SwingConstants.RIGHT);
		General_Settings.setVisible(false);
		General_Settings.setLayout(null);
		splash_checkbox.setAlignmentY((float) 0.0);
		splash_checkbox.setToolTipText("Hide the splash screen at startup.");
		splash_checkbox.setVisible(true);
		splash_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		splash_checkbox.setRolloverEnabled(false);
		splash_checkbox.setOpaque(false);
		splash_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		splash_checkbox.setText("Hide Splash Screen?");
		splash_checkbox.setBackground(Color.lightGray);
		log_file_checkbox.setAlignmentY((float) 0.0);
		log_file_checkbox.setToolTipText("Determines whether the log is written to a file or not.");
		log_file_checkbox.setVisible(true);
		log_file_checkbox.setSize(new Dimension(98, 21));
		log_file_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		log_file_checkbox.setRolloverEnabled(false);
		log_file_checkbox.setOpaque(false);
		log_file_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		log_file_checkbox.setText("Log File");
		log_file_checkbox.setBackground(Color.lightGray);
		log_file_checkbox.setLocation(new Point(8, 40));
		// Speed rows: Outgoing at y=175 goes with max_server_download_speed_field, and Incoming at
		// y=205 goes with max_server_upload_speed_field, both in K/sec. The server's outgoing
		// traffic is what clients download, so names and labels cross.
		jLabel15.setSize(new Dimension(170, 20));
		jLabel15.setLocation(new Point(158, 205));
		jLabel15.setVisible(true);
		jLabel15.setText("Max Server Incoming Speed:");
		jLabel15.setForeground(Color.black);
		jLabel15.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel15.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel15.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		max_server_upload_speed_field.setToolTipText("Maximum incoming speed that the server will consume.  If it exceeds this, it will pause until the average speed falls below.");
		max_server_upload_speed_field.setVisible(true);
		max_server_upload_speed_field.setSize(new Dimension(40, 20));
		max_server_upload_speed_field.setHorizontalAlignment(SwingConstants.RIGHT);
		max_server_upload_speed_field.setLocation(new Point(318, 205));
		jLabel16.setSize(new Dimension(50, 20));
		jLabel16.setLocation(new Point(358, 205));
		jLabel16.setVisible(true);
		jLabel16.setText("K/sec");
		jLabel16.setForeground(Color.black);
		jLabel16.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel16.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel16.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		max_server_download_speed_field.setToolTipText("Maximum outgoing speed that the server will consume.  If it exceeds this, it will pause until the average speed falls below.");
		max_server_download_speed_field.setVisible(true);
		max_server_download_speed_field.setSize(new Dimension(40, 20));
		max_server_download_speed_field.setHorizontalAlignment(SwingConstants.RIGHT);
		max_server_download_speed_field.setLocation(new Point(318, 175));
		jLabel19.setSize(new Dimension(50, 20));
		jLabel19.setLocation(new Point(358, 175));
		jLabel19.setVisible(true);
		jLabel19.setText("K/sec");
		jLabel19.setForeground(Color.black);
		jLabel19.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel19.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel19.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel18.setSize(new Dimension(170, 20));
		jLabel18.setLocation(new Point(158, 175));
		jLabel18.setVisible(true);
		jLabel18.setText("Max Server Outgoing Speed:");
		jLabel18.setForeground(Color.black);
		jLabel18.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel18.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel18.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		max_users_field.setToolTipText("Maximum simulatneous connected users allowed at any time.");
		max_users_field.setVisible(true);
		max_users_field.setSize(new Dimension(40, 20));
		max_users_field.setHorizontalAlignment(SwingConstants.RIGHT);
		max_users_field.setLocation(new Point(78, 205));
		jLabel1.setSize(new Dimension(80, 20));
		jLabel1.setLocation(new Point(8, 205));
		jLabel1.setVisible(true);
		jLabel1.setText("Max Users:");
		jLabel1.setForeground(Color.black);
		jLabel1.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel1.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel5.setSize(new Dimension(120, 20));
		jLabel5.setLocation(new Point(8, 175));
		jLabel5.setVisible(true);
		// Packet size is shown as "Auto". packet_size_field and its "K" label stay in the panel
		// but are hidden, so they keep their bounds and text while the user cannot see or edit
		// them.
		jLabel5.setText("Packet Size: Auto");
		jLabel5.setForeground(Color.black);
		jLabel5.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel5.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel5.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		packet_size_field.setToolTipText("Starting buffer size for file transfers.");
		packet_size_field.setVisible(false);
		packet_size_field.setSize(new Dimension(40, 20));
		packet_size_field.setHorizontalAlignment(SwingConstants.RIGHT);
		packet_size_field.setLocation(new Point(78, 175));
		jLabel2.setSize(new Dimension(40, 20));
		jLabel2.setLocation(new Point(118, 175));
		jLabel2.setVisible(false);
		jLabel2.setText("K");
		jLabel2.setForeground(Color.black);
		jLabel2.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel2.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel2.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		deny_reserved_ports_checkbox.setAlignmentY((float) 0.0);
		deny_reserved_ports_checkbox.setToolTipText("Protects against the FTP bounce attack.  If enabled, port commands cannot connect to reserved ports.");
		deny_reserved_ports_checkbox.setVisible(true);
		deny_reserved_ports_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		deny_reserved_ports_checkbox.setRolloverEnabled(false);
		deny_reserved_ports_checkbox.setOpaque(false);
		deny_reserved_ports_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		deny_reserved_ports_checkbox.setText("Deny reserved ports?");
		deny_reserved_ports_checkbox.setBackground(Color.lightGray);
		beep_checkbox.setAlignmentY((float) 0.0);
		beep_checkbox.setToolTipText("System beep will be sounded upon every user connection attempt.");
		beep_checkbox.setVisible(true);
		beep_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		beep_checkbox.setRolloverEnabled(false);
		beep_checkbox.setOpaque(false);
		beep_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		beep_checkbox.setText("Beep when users connect?");
		beep_checkbox.setBackground(Color.lightGray);
		// Roll Log row at y=60: the checkbox at 8, then Days at 118, Hours at 208 and Delete? at
		// 268.
		roll_log_checkbox.setAlignmentY((float) 0.0);
		roll_log_checkbox.setVisible(true);
		roll_log_checkbox.setSize(new Dimension(90, 20));
		roll_log_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		roll_log_checkbox.setRolloverEnabled(false);
		roll_log_checkbox.setOpaque(false);
		roll_log_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		roll_log_checkbox.setText("Roll Log");
		roll_log_checkbox.setBackground(Color.lightGray);
		roll_log_checkbox.setLocation(new Point(8, 60));
		roll_log_days_field.setVisible(true);
		roll_log_days_field.setSize(new Dimension(40, 20));
		roll_log_days_field.setHorizontalAlignment(SwingConstants.RIGHT);
		roll_log_days_field.setLocation(new Point(118, 60));
		roll_log_hours_field.setVisible(true);
		roll_log_hours_field.setSize(new Dimension(40, 20));
		roll_log_hours_field.setHorizontalAlignment(SwingConstants.RIGHT);
		roll_log_hours_field.setLocation(new Point(208, 60));
		jLabel36.setSize(new Dimension(40, 20));
		jLabel36.setLocation(new Point(78, 60));
		jLabel36.setVisible(true);
		jLabel36.setText("Days:");
		jLabel36.setForeground(Color.black);
		jLabel36.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel36.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel36.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel37.setSize(new Dimension(50, 20));
		jLabel37.setLocation(new Point(158, 60));
		jLabel37.setVisible(true);
		jLabel37.setText("Hours:");
		jLabel37.setForeground(Color.black);
		jLabel37.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel37.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel37.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		roll_log_delete_checkbox.setAlignmentY((float) 0.0);
		roll_log_delete_checkbox.setVisible(true);
		roll_log_delete_checkbox.setSize(new Dimension(90, 20));
		roll_log_delete_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		roll_log_delete_checkbox.setRolloverEnabled(false);
		roll_log_delete_checkbox.setOpaque(false);
		roll_log_delete_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		roll_log_delete_checkbox.setText("Delete?");
		roll_log_delete_checkbox.setBackground(Color.lightGray);
		roll_log_delete_checkbox.setLocation(new Point(268, 60));
		redundant_bandwidth_checkbox.setAlignmentY((float) 0.0);
		redundant_bandwidth_checkbox.setToolTipText("Changes to next redundant item when speeds reach 90%.");
		redundant_bandwidth_checkbox.setVisible(true);
		redundant_bandwidth_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		redundant_bandwidth_checkbox.setRolloverEnabled(false);
		redundant_bandwidth_checkbox.setOpaque(false);
		redundant_bandwidth_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		redundant_bandwidth_checkbox.setText("Redundant Bandwidth Switching?");
		redundant_bandwidth_checkbox.setBackground(Color.lightGray);
		binary_mode_checkbox.setAlignmentY((float) 0.0);
		binary_mode_checkbox.setToolTipText("Server sends files by always in BINARY mode instead of ASCII mode.");
		binary_mode_checkbox.setVisible(true);
		binary_mode_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		binary_mode_checkbox.setRolloverEnabled(false);
		binary_mode_checkbox.setOpaque(false);
		binary_mode_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		binary_mode_checkbox.setText("Always do transfers in BINARY?");
		binary_mode_checkbox.setBackground(Color.lightGray);
		jLabel4.setSize(new Dimension(170, 20));
		jLabel4.setLocation(new Point(8, 236));
		jLabel4.setVisible(true);
		jLabel4.setText("Add how many years to MDTM:");
		jLabel4.setForeground(Color.black);
		jLabel4.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel4.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel4.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// The tooltip allows subtracting years, so a negative count is an expected entry. The
		// field itself accepts any text.
		mdtm_years_field.setToolTipText("Adds, or subtracs years from MDTM command. (Workaround for some users.)");
		mdtm_years_field.setVisible(true);
		mdtm_years_field.setSize(new Dimension(40, 20));
		mdtm_years_field.setHorizontalAlignment(SwingConstants.RIGHT);
		mdtm_years_field.setLocation(new Point(178, 236));
		speech_c.setAlignmentY((float) 0.0);
		speech_c.setToolTipText("Should <SPEAK> messages be spoken or not.");
		speech_c.setVisible(true);
		speech_c.setHorizontalTextPosition(SwingConstants.RIGHT);
		speech_c.setRolloverEnabled(false);
		speech_c.setOpaque(false);
		speech_c.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		speech_c.setText("Speech Enabled? (MacOS 9)");
		speech_c.setBackground(Color.lightGray);
		// Stats rows run at y 266/296/326/356 with fields at x=248. The log buffer and unique-IP
		// fields sit to their right at x=438.
		jLabel76.setSize(new Dimension(290, 20));
		jLabel76.setLocation(new Point(8, 266));
		jLabel76.setVisible(true);
		jLabel76.setText("Save report stats to disk interval in minutes:");
		jLabel76.setForeground(Color.black);
		jLabel76.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel76.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel76.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		stats_min_field.setToolTipText("Save stats to disk every so often.  Otherwise they could be lost in a crash.");
		stats_min_field.setVisible(true);
		stats_min_field.setSize(new Dimension(70, 20));
		stats_min_field.setHorizontalAlignment(SwingConstants.RIGHT);
		stats_min_field.setLocation(new Point(248, 268));
		jLabel77.setSize(new Dimension(250, 20));
		jLabel77.setLocation(new Point(8, 296));
		jLabel77.setVisible(true);
		jLabel77.setText("Track how many different downloaded files:");
		jLabel77.setForeground(Color.black);
		jLabel77.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel77.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel77.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		stats_download_count_field.setToolTipText("Number of files to track.  Too many and you'll run out of memory.");
		stats_download_count_field.setVisible(true);
		stats_download_count_field.setSize(new Dimension(70, 20));
		stats_download_count_field.setHorizontalAlignment(SwingConstants.RIGHT);
		stats_download_count_field.setLocation(new Point(248, 298));
		jLabel78.setSize(new Dimension(250, 20));
		jLabel78.setLocation(new Point(8, 326));
		jLabel78.setVisible(true);
		jLabel78.setText("Track how many different uploaded files:");
		jLabel78.setForeground(Color.black);
		jLabel78.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel78.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel78.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		stats_upload_count_field.setToolTipText("Number of files to track.  Too many and you'll run out of memory.");
		stats_upload_count_field.setVisible(true);
		stats_upload_count_field.setSize(new Dimension(70, 20));
		stats_upload_count_field.setHorizontalAlignment(SwingConstants.RIGHT);
		stats_upload_count_field.setLocation(new Point(248, 326));
		jLabel79.setSize(new Dimension(230, 20));
		jLabel79.setLocation(new Point(8, 356));
		jLabel79.setVisible(true);
		jLabel79.setText("Track how many ip/date/time for logins:");
		jLabel79.setForeground(Color.black);
		jLabel79.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel79.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel79.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		stats_login_count_field.setToolTipText("Track how many logins.  Too many and it will take forever to launch and quit BGFTP.");
		stats_login_count_field.setVisible(true);
		stats_login_count_field.setSize(new Dimension(70, 20));
		stats_login_count_field.setHorizontalAlignment(SwingConstants.RIGHT);
		stats_login_count_field.setLocation(new Point(248, 358));
		jLabel81.setSize(new Dimension(130, 20));
		jLabel81.setLocation(new Point(308, 356));
		jLabel81.setVisible(true);
		jLabel81.setText("How many unique?");
		jLabel81.setForeground(Color.black);
		jLabel81.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel81.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel81.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		unique_ips_field.setToolTipText("Track how many unique IPs with logins.");
		unique_ips_field.setVisible(true);
		unique_ips_field.setSize(new Dimension(65, 20));
		unique_ips_field.setHorizontalAlignment(SwingConstants.RIGHT);
		unique_ips_field.setLocation(new Point(438, 356));
		lblLogBuffer.setSize(new Dimension(130, 20));
		lblLogBuffer.setLocation(new Point(308, 326));
		lblLogBuffer.setVisible(true);
		lblLogBuffer.setText("Log buffer (K)");
		lblLogBuffer.setForeground(Color.black);
		lblLogBuffer.setHorizontalTextPosition(SwingConstants.RIGHT);
		lblLogBuffer.setHorizontalAlignment(SwingConstants.RIGHT);
		lblLogBuffer.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		log_buffer_field.setToolTipText("Rolling buffer amount (kilobytes in memory) for log window.");
		log_buffer_field.setVisible(true);
		log_buffer_field.setSize(new Dimension(65, 20));
		log_buffer_field.setHorizontalAlignment(SwingConstants.RIGHT);
		log_buffer_field.setLocation(new Point(438, 326));
		// Caches tab: the remove button sits above a single-selection list. jLabel13 and
		// jLabel39–42 form one five-line instruction, 20 pixels apart from y=56.
		Caches.setVisible(false);
		Caches.setLayout(null);
		dir_cache_pane.setSize(new Dimension(230, 310));
		dir_cache_pane.setLocation(new Point(18, 26));
		dir_cache_pane.setVisible(true);
		dir_cache_list.setVisible(true);
		dir_cache_list.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// With single selection, at most one static cache entry is selected when Remove is
		// pressed.
		dir_cache_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		remove_dir_cache_button.setAlignmentY((float) 0.0);
		remove_dir_cache_button.setToolTipText("Remove this static cache from the list.");
		remove_dir_cache_button.setVisible(true);
		remove_dir_cache_button.setSize(new Dimension(230, 20));
		remove_dir_cache_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		remove_dir_cache_button.setRolloverEnabled(false);
		remove_dir_cache_button.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		remove_dir_cache_button.setText("Remove Static Cache");
		remove_dir_cache_button.setLocation(new Point(18, 6));
		jLabel13.setSize(new Dimension(230, 20));
		jLabel13.setLocation(new Point(268, 56));
		jLabel13.setVisible(true);
		jLabel13.setText("To add items, open the user manager");
		jLabel13.setForeground(Color.black);
		jLabel13.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel39.setSize(new Dimension(230, 20));
		jLabel39.setLocation(new Point(268, 76));
		jLabel39.setVisible(true);
		jLabel39.setText("and select a virtual directory for a user.");
		jLabel39.setForeground(Color.black);
		jLabel39.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel40.setSize(new Dimension(230, 20));
		jLabel40.setLocation(new Point(268, 96));
		jLabel40.setVisible(true);
		jLabel40.setText("Press ctrshft-s, or cmdshft-s and it will be");
		jLabel40.setForeground(Color.black);
		jLabel40.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel41.setSize(new Dimension(230, 20));
		jLabel41.setLocation(new Point(268, 116));
		jLabel41.setVisible(true);
		jLabel41.setText("added to the static cache list.  The next");
		jLabel41.setForeground(Color.black);
		jLabel41.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel42.setSize(new Dimension(230, 20));
		jLabel42.setLocation(new Point(268, 136));
		jLabel42.setVisible(true);
		jLabel42.setText("time a user lists that dir, it will be cached.");
		jLabel42.setForeground(Color.black);
		jLabel42.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		Restrictions.setVisible(false);
		Restrictions.setLayout(null);
		// Day boxes step 60 pixels from x=18 (Sun) to x=318 (Fri); Sat sits at 368 and is 50 wide.
		day_of_week1.setAlignmentY((float) 0.0);
		day_of_week1.setToolTipText("Allow connections on this day?");
		day_of_week1.setVisible(true);
		day_of_week1.setSize(new Dimension(60, 20));
		day_of_week1.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week1.setRolloverEnabled(false);
		day_of_week1.setOpaque(false);
		day_of_week1.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		day_of_week1.setText("Sun");
		day_of_week1.setBackground(Color.lightGray);
		day_of_week1.setLocation(new Point(18, 125));
		day_of_week2.setAlignmentY((float) 0.0);
		day_of_week2.setToolTipText("Allow connections on this day?");
		day_of_week2.setVisible(true);
		day_of_week2.setSize(new Dimension(60, 20));
		day_of_week2.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week2.setRolloverEnabled(false);
		day_of_week2.setOpaque(false);
		day_of_week2.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		day_of_week2.setText("Mon");
		day_of_week2.setBackground(Color.lightGray);
		day_of_week2.setLocation(new Point(78, 125));
		day_of_week3.setAlignmentY((float) 0.0);
		day_of_week3.setToolTipText("Allow connections on this day?");
		day_of_week3.setVisible(true);
		day_of_week3.setSize(new Dimension(60, 20));
		day_of_week3.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week3.setRolloverEnabled(false);
		day_of_week3.setOpaque(false);
		day_of_week3.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		day_of_week3.setText("Tues");
		day_of_week3.setBackground(Color.lightGray);
		day_of_week3.setLocation(new Point(138, 125));
		day_of_week4.setAlignmentY((float) 0.0);
		day_of_week4.setToolTipText("Allow connections on this day?");
		day_of_week4.setVisible(true);
		day_of_week4.setSize(new Dimension(60, 20));
		day_of_week4.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week4.setRolloverEnabled(false);
		day_of_week4.setOpaque(false);
		day_of_week4.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		day_of_week4.setText("Wed");
		day_of_week4.setBackground(Color.lightGray);
		day_of_week4.setLocation(new Point(198, 125));
		day_of_week5.setAlignmentY((float) 0.0);
		day_of_week5.setToolTipText("Allow connections on this day?");
		day_of_week5.setVisible(true);
		day_of_week5.setSize(new Dimension(60, 20));
		day_of_week5.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week5.setRolloverEnabled(false);
		day_of_week5.setOpaque(false);
		day_of_week5.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		day_of_week5.setText("Thu");
		day_of_week5.setBackground(Color.lightGray);
		day_of_week5.setLocation(new Point(258, 125));
		day_of_week6.setAlignmentY((float) 0.0);
		day_of_week6.setVisible(true);
		day_of_week6.setSize(new Dimension(60, 20));
		day_of_week6.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week6.setRolloverEnabled(false);
		day_of_week6.setOpaque(false);
		day_of_week6.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		day_of_week6.setText("Fri");
		day_of_week6.setBackground(Color.lightGray);
		day_of_week6.setLocation(new Point(318, 125));
		day_of_week7.setAlignmentY((float) 0.0);
		day_of_week7.setToolTipText("Allow connections on this day?");
		day_of_week7.setVisible(true);
		day_of_week7.setSize(new Dimension(50, 20));
		day_of_week7.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week7.setRolloverEnabled(false);
		day_of_week7.setOpaque(false);
		day_of_week7.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		day_of_week7.setText("Sat");
		day_of_week7.setBackground(Color.lightGray);
		day_of_week7.setLocation(new Point(368, 125));
		jLabel22.setSize(new Dimension(200, 20));
		jLabel22.setLocation(new Point(8, 108));
		jLabel22.setVisible(true);
		jLabel22.setText("Day of Week Allowed to Connect :");
		jLabel22.setForeground(Color.black);
		jLabel22.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel22.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel22.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel14.setSize(new Dimension(200, 20));
		jLabel14.setLocation(new Point(8, 8));
		jLabel14.setVisible(true);
		jLabel14.setText("Hammering Connection Settings :");
		jLabel14.setForeground(Color.black);
		jLabel14.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel14.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel14.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// The connection-hammering row reads as one sentence: "Maximum of 20 attempts in 60
		// seconds, then banned for 5 minutes." The ban timeout tooltip gives 0 as a permanent ban.
		hammer_banning_field.setToolTipText("Number of seconds that the connection attempts must be made in.");
		hammer_banning_field.setVisible(true);
		hammer_banning_field.setSize(new Dimension(40, 20));
		hammer_banning_field.setText("60");
		hammer_banning_field.setHorizontalAlignment(SwingConstants.RIGHT);
		hammer_banning_field.setLocation(new Point(208, 26));
		jLabel12.setSize(new Dimension(150, 20));
		jLabel12.setLocation(new Point(258, 26));
		jLabel12.setVisible(true);
		jLabel12.setText("seconds, then banned for");
		jLabel12.setForeground(Color.black);
		jLabel12.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel12.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel12.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ban_timeout_field.setToolTipText("Timer for how long they are banned. (0 = permanent ban)");
		ban_timeout_field.setVisible(true);
		ban_timeout_field.setText("5");
		ban_timeout_field.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel17.setSize(new Dimension(60, 20));
		jLabel17.setLocation(new Point(438, 26));
		jLabel17.setVisible(true);
		jLabel17.setText("minutes.");
		jLabel17.setForeground(Color.black);
		jLabel17.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel17.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel17.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel10.setSize(new Dimension(80, 20));
		jLabel10.setLocation(new Point(8, 28));
		jLabel10.setVisible(true);
		jLabel10.setText("Maximum of");
		jLabel10.setForeground(Color.black);
		jLabel10.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel10.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel10.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		hammer_attempts_field.setToolTipText("Max attempts (connections from same IP)");
		hammer_attempts_field.setVisible(true);
		hammer_attempts_field.setSize(new Dimension(40, 20));
		hammer_attempts_field.setText("20");
		hammer_attempts_field.setHorizontalAlignment(SwingConstants.RIGHT);
		hammer_attempts_field.setLocation(new Point(98, 26));
		jLabel11.setSize(new Dimension(70, 20));
		jLabel11.setLocation(new Point(138, 26));
		jLabel11.setVisible(true);
		jLabel11.setText("attempts in ");
		jLabel11.setForeground(Color.black);
		jLabel11.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel11.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel11.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// Filters are free text in a text area, one pane 220 by 70 at y=276, with the Add button
		// to its right at x=228.
		filename_filters_field_pane.setSize(new Dimension(220, 70));
		filename_filters_field_pane.setLocation(new Point(8, 276));
		filename_filters_field_pane.setDoubleBuffered(true);
		filename_filters_field_pane.setVisible(true);
		filename_filters_field_pane.setAutoscrolls(true);
		filename_filters_field.setToolTipText("Filter listings that are blocked in various ways.");
		filename_filters_field.setVisible(true);
		filename_filters_field.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel47.setSize(new Dimension(260, 20));
		jLabel47.setLocation(new Point(8, 256));
		jLabel47.setVisible(true);
		jLabel47.setText("Filename Filters (blocks matching names)");
		jLabel47.setForeground(Color.black);
		jLabel47.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel47.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel47.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		filename_filters_add.setToolTipText("Add a new filename filter.");
		filename_filters_add.setVisible(true);
		filename_filters_add.setSize(new Dimension(70, 20));
		filename_filters_add.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		filename_filters_add.setText("Add");
		filename_filters_add.setLocation(new Point(228, 276));
		// Queue rows: download uses y 156/176 and upload y 196/216. The size and Max fields both
		// start at "0".
		jLabel38.setSize(new Dimension(142, 20));
		jLabel38.setLocation(new Point(8, 176));
		jLabel38.setVisible(true);
		jLabel38.setText("Download Queue Size:");
		jLabel38.setForeground(Color.black);
		jLabel38.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel38.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel38.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		download_queue_size_field.setVisible(true);
		download_queue_size_field.setSize(new Dimension(40, 20));
		download_queue_size_field.setText("0");
		download_queue_size_field.setHorizontalAlignment(SwingConstants.RIGHT);
		download_queue_size_field.setLocation(new Point(158, 176));
		download_queueing_checkbox.setAlignmentY((float) 0.0);
		download_queueing_checkbox.setVisible(true);
		download_queueing_checkbox.setSize(new Dimension(160, 20));
		download_queueing_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		download_queueing_checkbox.setRolloverEnabled(false);
		download_queueing_checkbox.setOpaque(false);
		download_queueing_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		download_queueing_checkbox.setText("Download Queueing?");
		download_queueing_checkbox.setBackground(Color.lightGray);
		download_queueing_checkbox.setLocation(new Point(18, 156));
		download_queue_size_max_field.setVisible(true);
		download_queue_size_max_field.setSize(new Dimension(40, 20));
		download_queue_size_max_field.setText("0");
		download_queue_size_max_field.setHorizontalAlignment(SwingConstants.RIGHT);
		download_queue_size_max_field.setLocation(new Point(248, 176));
		jLabel43.setSize(new Dimension(50, 20));
		jLabel43.setLocation(new Point(198, 176));
		jLabel43.setVisible(true);
		jLabel43.setText("Max:");
		jLabel43.setForeground(Color.black);
		jLabel43.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel43.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel43.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		upload_queue_size_field.setVisible(true);
		upload_queue_size_field.setSize(new Dimension(40, 20));
		upload_queue_size_field.setText("0");
		upload_queue_size_field.setHorizontalAlignment(SwingConstants.RIGHT);
		upload_queue_size_field.setLocation(new Point(158, 216));
		jLabel44.setSize(new Dimension(142, 20));
		jLabel44.setLocation(new Point(8, 216));
		jLabel44.setVisible(true);
		jLabel44.setText("Upload Queue Size:");
		jLabel44.setForeground(Color.black);
		jLabel44.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel44.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel44.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		upload_queueing_checkbox.setAlignmentY((float) 0.0);
		upload_queueing_checkbox.setVisible(true);
		upload_queueing_checkbox.setSize(new Dimension(160, 20));
		upload_queueing_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		upload_queueing_checkbox.setRolloverEnabled(false);
		upload_queueing_checkbox.setOpaque(false);
		upload_queueing_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		upload_queueing_checkbox.setText("Upload Queueing?");
		upload_queueing_checkbox.setBackground(Color.lightGray);
		upload_queueing_checkbox.setLocation(new Point(18, 196));
		upload_queue_size_max_field.setVisible(true);
		upload_queue_size_max_field.setSize(new Dimension(40, 20));
		upload_queue_size_max_field.setText("0");
		upload_queue_size_max_field.setHorizontalAlignment(SwingConstants.RIGHT);
		upload_queue_size_max_field.setLocation(new Point(248, 216));
		jLabel45.setSize(new Dimension(50, 20));
		jLabel45.setLocation(new Point(198, 216));
		jLabel45.setVisible(true);
		jLabel45.setText("Max:");
		jLabel45.setForeground(Color.black);
		jLabel45.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel45.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel45.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// Command hammering repeats the connection row 50 pixels lower (y=76 against y=26), with
		// the same 20/60/5 defaults. Per its tooltips it counts failed commands from one user
		// rather than connections from one IP.
		jLabel71.setSize(new Dimension(80, 20));
		jLabel71.setLocation(new Point(8, 76));
		jLabel71.setVisible(true);
		jLabel71.setText("Maximum of");
		jLabel71.setForeground(Color.black);
		jLabel71.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel71.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel71.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel72.setSize(new Dimension(202, 20));
		jLabel72.setLocation(new Point(8, 56));
		jLabel72.setVisible(true);
		jLabel72.setText("Hammering Command Settings :");
		jLabel72.setForeground(Color.black);
		jLabel72.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel72.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel72.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		chammer_attempts_field.setToolTipText("Max attempts (Failed commands from the same user.)");
		chammer_attempts_field.setVisible(true);
		chammer_attempts_field.setSize(new Dimension(40, 20));
		chammer_attempts_field.setText("20");
		chammer_attempts_field.setHorizontalAlignment(SwingConstants.RIGHT);
		chammer_attempts_field.setLocation(new Point(98, 76));
		jLabel73.setSize(new Dimension(70, 20));
		jLabel73.setLocation(new Point(138, 76));
		jLabel73.setVisible(true);
		jLabel73.setText("attempts in ");
		jLabel73.setForeground(Color.black);
		jLabel73.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel73.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel73.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		chammer_banning_field.setToolTipText("Number of seconds that the failed commands must be made in.");
		chammer_banning_field.setVisible(true);
		chammer_banning_field.setSize(new Dimension(40, 20));
		chammer_banning_field.setText("60");
		chammer_banning_field.setHorizontalAlignment(SwingConstants.RIGHT);
		chammer_banning_field.setLocation(new Point(208, 76));
		jLabel74.setSize(new Dimension(150, 20));
		jLabel74.setLocation(new Point(258, 76));
		jLabel74.setVisible(true);
		jLabel74.setText("seconds, then banned for");
		jLabel74.setForeground(Color.black);
		jLabel74.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel74.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel74.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		cban_timeout_field.setToolTipText("Timer for how long they are banned. (0 = permanent ban)");
		cban_timeout_field.setVisible(true);
		cban_timeout_field.setText("5");
		cban_timeout_field.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel75.setSize(new Dimension(60, 20));
		jLabel75.setLocation(new Point(438, 76));
		jLabel75.setVisible(true);
		jLabel75.setText("minutes.");
		jLabel75.setForeground(Color.black);
		jLabel75.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel75.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel75.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		Logging_Options.setVisible(false);
		Logging_Options.setLayout(null);
		jLabel8.setSize(new Dimension(320, 12));
		jLabel8.setLocation(new Point(8, 5));
		jLabel8.setVisible(true);
		jLabel8.setText("Pick what items you want to have logged.");
		jLabel8.setForeground(Color.black);
		jLabel8.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel8.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		log_options_tabPane.setVisible(true);
		log_options_tabPane.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// Server window log options are laid out in three columns at x=6, 176 and 336, with rows
		// 20 pixels apart from y=6.
		To_The_Server_Window.setVisible(true);
		To_The_Server_Window.setLayout(null);
		ch8.setVisible(true);
		ch8.setSize(new Dimension(150, 21));
		ch8.setRolloverEnabled(false);
		ch8.setOpaque(false);
		// The action command, not the label, holds the event key: ch8 carries "BAN" while its
		// label reads "User banned". Renaming a label leaves the key unchanged. The ch and c boxes
		// for one event carry the same key.
		ch8.setActionCommand("BAN");
		ch8.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch8.setText("User banned");
		ch8.setLocation(new Point(6, 146));
		ch7.setVisible(true);
		ch7.setSize(new Dimension(150, 20));
		ch7.setRolloverEnabled(false);
		ch7.setOpaque(false);
		ch7.setActionCommand("KICK");
		ch7.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch7.setText("User kicked");
		ch7.setLocation(new Point(6, 126));
		ch6.setVisible(true);
		ch6.setSize(new Dimension(150, 20));
		ch6.setRolloverEnabled(false);
		ch6.setOpaque(false);
		ch6.setActionCommand("QUIT_SERVER");
		ch6.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch6.setText("Quitting BGFTP");
		ch6.setLocation(new Point(6, 106));
		ch5.setVisible(true);
		ch5.setSize(new Dimension(150, 21));
		ch5.setRolloverEnabled(false);
		ch5.setOpaque(false);
		ch5.setActionCommand("RUN_SERVER");
		ch5.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch5.setText("Starting BGFTP");
		ch5.setLocation(new Point(6, 86));
		ch4.setVisible(true);
		ch4.setSize(new Dimension(150, 20));
		ch4.setRolloverEnabled(false);
		ch4.setOpaque(false);
		ch4.setActionCommand("STOP");
		ch4.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch4.setText("Server stopping");
		ch4.setLocation(new Point(6, 66));
		ch3.setVisible(true);
		ch3.setSize(new Dimension(150, 20));
		ch3.setRolloverEnabled(false);
		ch3.setOpaque(false);
		ch3.setActionCommand("START");
		ch3.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch3.setText("Server starting");
		ch3.setLocation(new Point(6, 46));
		ch2.setVisible(true);
		ch2.setSize(new Dimension(150, 20));
		ch2.setRolloverEnabled(false);
		ch2.setOpaque(false);
		ch2.setActionCommand("DENIAL");
		ch2.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch2.setText("Denied connections");
		ch2.setLocation(new Point(6, 26));
		ch1.setVisible(true);
		ch1.setSize(new Dimension(150, 21));
		ch1.setRolloverEnabled(false);
		ch1.setOpaque(false);
		ch1.setActionCommand("ERROR");
		ch1.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch1.setText("Errors and exceptions");
		ch1.setLocation(new Point(6, 6));
		ch9.setVisible(true);
		ch9.setSize(new Dimension(150, 21));
		ch9.setRolloverEnabled(false);
		ch9.setOpaque(false);
		ch9.setActionCommand("ACCEPT");
		ch9.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch9.setText("User connected");
		ch9.setLocation(new Point(6, 206));
		ch10.setVisible(true);
		ch10.setSize(new Dimension(150, 20));
		ch10.setRolloverEnabled(false);
		ch10.setOpaque(false);
		ch10.setActionCommand("DISCONNECT");
		ch10.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch10.setText("User disconnected");
		ch10.setLocation(new Point(6, 226));
		ch11.setVisible(true);
		ch11.setSize(new Dimension(150, 21));
		ch11.setRolloverEnabled(false);
		ch11.setOpaque(false);
		ch11.setActionCommand("USER");
		ch11.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch11.setText("USER  command");
		ch11.setLocation(new Point(176, 46));
		ch12.setVisible(true);
		ch12.setSize(new Dimension(150, 20));
		ch12.setRolloverEnabled(false);
		ch12.setOpaque(false);
		ch12.setActionCommand("PASS");
		ch12.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch12.setText("PASS  command");
		ch12.setLocation(new Point(176, 66));
		ch13.setVisible(true);
		ch13.setSize(new Dimension(150, 21));
		ch13.setRolloverEnabled(false);
		ch13.setOpaque(false);
		ch13.setActionCommand("RNFR");
		ch13.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch13.setText("RNFR command");
		ch13.setLocation(new Point(176, 86));
		ch14.setVisible(true);
		ch14.setSize(new Dimension(150, 20));
		ch14.setRolloverEnabled(false);
		ch14.setOpaque(false);
		ch14.setActionCommand("RNTO");
		ch14.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch14.setText("RNTO command");
		ch14.setLocation(new Point(176, 106));
		ch15.setVisible(true);
		ch15.setSize(new Dimension(150, 21));
		ch15.setRolloverEnabled(false);
		ch15.setOpaque(false);
		ch15.setActionCommand("PWD");
		ch15.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch15.setText("PWD command");
		ch15.setLocation(new Point(176, 126));
		ch16.setVisible(true);
		ch16.setSize(new Dimension(150, 20));
		ch16.setRolloverEnabled(false);
		ch16.setOpaque(false);
		ch16.setActionCommand("CWD");
		ch16.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch16.setText("CWD command");
		ch16.setLocation(new Point(176, 146));
		ch17.setVisible(true);
		ch17.setSize(new Dimension(150, 21));
		ch17.setRolloverEnabled(false);
		ch17.setOpaque(false);
		ch17.setActionCommand("RMD");
		ch17.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch17.setText("RMD command");
		ch17.setLocation(new Point(176, 166));
		ch18.setVisible(true);
		ch18.setSize(new Dimension(150, 20));
		ch18.setRolloverEnabled(false);
		ch18.setOpaque(false);
		ch18.setActionCommand("MACB");
		ch18.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch18.setText("MACB  command");
		ch18.setLocation(new Point(176, 186));
		ch19.setVisible(true);
		ch19.setSize(new Dimension(150, 21));
		ch19.setRolloverEnabled(false);
		ch19.setOpaque(false);
		ch19.setActionCommand("ABOR");
		ch19.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch19.setText("ABOR command");
		ch19.setLocation(new Point(176, 206));
		ch20.setVisible(true);
		ch20.setSize(new Dimension(150, 20));
		ch20.setRolloverEnabled(false);
		ch20.setOpaque(false);
		ch20.setActionCommand("RETR");
		ch20.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch20.setText("RETR  command");
		ch20.setLocation(new Point(176, 226));
		ch21.setVisible(true);
		ch21.setSize(new Dimension(150, 20));
		ch21.setRolloverEnabled(false);
		ch21.setOpaque(false);
		ch21.setActionCommand("NLST");
		ch21.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch21.setText("NLST command");
		ch21.setLocation(new Point(176, 246));
		ch22.setVisible(true);
		ch22.setSize(new Dimension(150, 21));
		ch22.setRolloverEnabled(false);
		ch22.setOpaque(false);
		ch22.setActionCommand("CDUP");
		ch22.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch22.setText("CDUP command");
		ch22.setLocation(new Point(176, 266));
		ch23.setVisible(true);
		ch23.setRolloverEnabled(false);
		ch23.setOpaque(false);
		ch23.setActionCommand("PASV");
		ch23.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch23.setText("PASV  command");
		ch38.setVisible(true);
		ch38.setRolloverEnabled(false);
		ch38.setOpaque(false);
		ch38.setActionCommand("PORT");
		ch38.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch38.setText("PORT  command");
		ch37.setVisible(true);
		ch37.setSize(new Dimension(150, 21));
		ch37.setRolloverEnabled(false);
		ch37.setOpaque(false);
		ch37.setActionCommand("QUIT");
		ch37.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch37.setText("QUIT  command");
		ch37.setLocation(new Point(336, 266));
		ch36.setVisible(true);
		ch36.setSize(new Dimension(150, 21));
		ch36.setRolloverEnabled(false);
		ch36.setOpaque(false);
		ch36.setActionCommand("SITE");
		ch36.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch36.setText("SITE  command");
		ch36.setLocation(new Point(336, 246));
		ch35.setVisible(true);
		ch35.setSize(new Dimension(150, 20));
		ch35.setRolloverEnabled(false);
		ch35.setOpaque(false);
		ch35.setActionCommand("DIR_LIST");
		ch35.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch35.setText("Directory Listings");
		ch35.setLocation(new Point(336, 226));
		ch34.setVisible(true);
		ch34.setSize(new Dimension(150, 21));
		ch34.setRolloverEnabled(false);
		ch34.setOpaque(false);
		ch34.setActionCommand("LIST");
		ch34.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch34.setText("LIST  command");
		ch34.setLocation(new Point(336, 206));
		ch33.setVisible(true);
		ch33.setSize(new Dimension(150, 20));
		ch33.setRolloverEnabled(false);
		ch33.setOpaque(false);
		ch33.setActionCommand("APPE");
		ch33.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch33.setText("APPE command");
		ch33.setLocation(new Point(336, 186));
		ch32.setVisible(true);
		ch32.setSize(new Dimension(150, 21));
		ch32.setRolloverEnabled(false);
		ch32.setOpaque(false);
		ch32.setActionCommand("STOR");
		ch32.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch32.setText("STOR command");
		ch32.setLocation(new Point(336, 166));
		ch31.setVisible(true);
		ch31.setSize(new Dimension(150, 20));
		ch31.setRolloverEnabled(false);
		ch31.setOpaque(false);
		ch31.setActionCommand("MKD");
		ch31.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch31.setText("MKD command");
		ch31.setLocation(new Point(336, 146));
		ch30.setVisible(true);
		ch30.setSize(new Dimension(150, 21));
		ch30.setRolloverEnabled(false);
		ch30.setOpaque(false);
		ch30.setActionCommand("DELE");
		ch30.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch30.setText("DELE command");
		ch30.setLocation(new Point(336, 126));
		ch29.setVisible(true);
		ch29.setSize(new Dimension(150, 20));
		ch29.setRolloverEnabled(false);
		ch29.setOpaque(false);
		ch29.setActionCommand("REST");
		ch29.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch29.setText("REST command");
		ch29.setLocation(new Point(336, 106));
		ch28.setVisible(true);
		ch28.setSize(new Dimension(150, 21));
		ch28.setRolloverEnabled(false);
		ch28.setOpaque(false);
		ch28.setActionCommand("TYPE");
		ch28.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch28.setText("TYPE command");
		ch28.setLocation(new Point(336, 86));
		ch27.setVisible(true);
		ch27.setSize(new Dimension(150, 20));
		ch27.setRolloverEnabled(false);
		ch27.setOpaque(false);
		ch27.setActionCommand("MDTM");
		ch27.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch27.setText("MDTM command");
		ch27.setLocation(new Point(336, 66));
		ch26.setVisible(true);
		ch26.setSize(new Dimension(150, 21));
		ch26.setRolloverEnabled(false);
		ch26.setOpaque(false);
		ch26.setActionCommand("SIZE");
		ch26.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch26.setText("SIZE command");
		ch26.setLocation(new Point(336, 46));
		ch25.setVisible(true);
		ch25.setSize(new Dimension(150, 20));
		ch25.setRolloverEnabled(false);
		ch25.setOpaque(false);
		ch25.setActionCommand("NOOP");
		ch25.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch25.setText("NOOP command");
		ch25.setLocation(new Point(336, 26));
		ch24.setVisible(true);
		ch24.setSize(new Dimension(150, 21));
		ch24.setRolloverEnabled(false);
		ch24.setOpaque(false);
		ch24.setActionCommand("SYST");
		ch24.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch24.setText("SYST  command");
		ch24.setLocation(new Point(336, 6));
		// Date / Time gets no action command here and occupies y=166 only on this tab. On the log
		// file tab c39 takes y=166 instead, so c39, c9, c10, c42 and c43 sit 20 pixels higher
		// there than their ch twins (for example ch9 at 206 and c9 at 186).
		date_time_checkbox.setAlignmentY((float) 0.0);
		date_time_checkbox.setVisible(true);
		date_time_checkbox.setSize(new Dimension(130, 20));
		date_time_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		date_time_checkbox.setRolloverEnabled(false);
		date_time_checkbox.setOpaque(false);
		date_time_checkbox.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		date_time_checkbox.setText("Date / Time");
		date_time_checkbox.setBackground(Color.lightGray);
		date_time_checkbox.setLocation(new Point(6, 166));
		ch39.setVisible(true);
		ch39.setSize(new Dimension(150, 20));
		ch39.setRolloverEnabled(false);
		ch39.setOpaque(false);
		ch39.setActionCommand("HTTP");
		ch39.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch39.setText("HTTP data");
		ch39.setLocation(new Point(6, 186));
		ch40.setVisible(true);
		ch40.setSize(new Dimension(150, 20));
		ch40.setRolloverEnabled(false);
		ch40.setOpaque(false);
		ch40.setActionCommand("STAT");
		ch40.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch40.setText("STAT command");
		ch40.setLocation(new Point(176, 6));
		ch41.setVisible(true);
		ch41.setSize(new Dimension(150, 20));
		ch41.setRolloverEnabled(false);
		ch41.setOpaque(false);
		ch41.setActionCommand("HELP");
		ch41.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch41.setText("HELP command");
		ch41.setLocation(new Point(176, 26));
		ch42.setVisible(true);
		ch42.setSize(new Dimension(150, 20));
		ch42.setRolloverEnabled(false);
		ch42.setOpaque(false);
		ch42.setActionCommand("PAUSE_RESUME");
		ch42.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch42.setText("User Pause/Resume");
		ch42.setLocation(new Point(6, 246));
		ch43.setVisible(true);
		ch43.setSize(new Dimension(150, 20));
		ch43.setRolloverEnabled(false);
		ch43.setOpaque(false);
		ch43.setActionCommand("MIRROR");
		ch43.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		ch43.setText("Mirror Events");
		ch43.setLocation(new Point(6, 266));
		
		
		// The log file tab repeats the server window boxes with a c prefix instead of ch, using
		// the same action commands and columns. Only the left column below c8 is shifted up by one
		// row.
		To_The_Log_File.setVisible(false);
		To_The_Log_File.setLayout(null);
		c8.setVisible(true);
		c8.setSize(new Dimension(150, 21));
		c8.setRolloverEnabled(false);
		c8.setOpaque(false);
		c8.setActionCommand("BAN");
		c8.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c8.setText("User banned");
		c8.setLocation(new Point(6, 146));
		c7.setVisible(true);
		c7.setSize(new Dimension(150, 20));
		c7.setRolloverEnabled(false);
		c7.setOpaque(false);
		c7.setActionCommand("KICK");
		c7.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c7.setText("User kicked");
		c7.setLocation(new Point(6, 126));
		c6.setVisible(true);
		c6.setSize(new Dimension(150, 20));
		c6.setRolloverEnabled(false);
		c6.setOpaque(false);
		c6.setActionCommand("QUIT_SERVER");
		c6.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c6.setText("Quitting BGFTP");
		c6.setLocation(new Point(6, 106));
		c5.setVisible(true);
		c5.setSize(new Dimension(150, 21));
		c5.setRolloverEnabled(false);
		c5.setOpaque(false);
		c5.setActionCommand("RUN_SERVER");
		c5.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c5.setText("Starting BGFTP");
		c5.setLocation(new Point(6, 86));
		c4.setVisible(true);
		c4.setSize(new Dimension(150, 20));
		c4.setRolloverEnabled(false);
		c4.setOpaque(false);
		c4.setActionCommand("STOP");
		c4.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c4.setText("Server stopping");
		c4.setLocation(new Point(6, 66));
		c3.setVisible(true);
		c3.setSize(new Dimension(150, 20));
		c3.setRolloverEnabled(false);
		c3.setOpaque(false);
		c3.setActionCommand("START");
		c3.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c3.setText("Server starting");
		c3.setLocation(new Point(6, 46));
		c2.setVisible(true);
		c2.setSize(new Dimension(150, 20));
		c2.setRolloverEnabled(false);
		c2.setOpaque(false);
		c2.setActionCommand("DENIAL");
		c2.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c2.setText("Denied connections");
		c2.setLocation(new Point(6, 26));
		c1.setVisible(true);
		c1.setSize(new Dimension(150, 21));
		c1.setRolloverEnabled(false);
		c1.setOpaque(false);
		c1.setActionCommand("ERROR");
		c1.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c1.setText("Errors and exceptions");
		c1.setLocation(new Point(6, 6));
		c9.setVisible(true);
		c9.setSize(new Dimension(150, 21));
		c9.setRolloverEnabled(false);
		c9.setOpaque(false);
		c9.setActionCommand("ACCEPT");
		c9.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c9.setText("User connected");
		c9.setLocation(new Point(6, 186));
		c10.setVisible(true);
		c10.setSize(new Dimension(150, 20));
		c10.setRolloverEnabled(false);
		c10.setOpaque(false);
		c10.setActionCommand("DISCONNECT");
		c10.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c10.setText("User disconnected");
		c10.setLocation(new Point(6, 206));
		c11.setVisible(true);
		c11.setSize(new Dimension(150, 21));
		c11.setRolloverEnabled(false);
		c11.setOpaque(false);
		c11.setActionCommand("USER");
		c11.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c11.setText("USER  command");
		c11.setLocation(new Point(176, 46));
		c12.setVisible(true);
		c12.setSize(new Dimension(150, 20));
		c12.setRolloverEnabled(false);
		c12.setOpaque(false);
		c12.setActionCommand("PASS");
		c12.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c12.setText("PASS  command");
		c12.setLocation(new Point(176, 66));
		c13.setVisible(true);
		c13.setSize(new Dimension(150, 21));
		c13.setRolloverEnabled(false);
		c13.setOpaque(false);
		c13.setActionCommand("RNFR");
		c13.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c13.setText("RNFR command");
		c13.setLocation(new Point(176, 86));
		c14.setVisible(true);
		c14.setSize(new Dimension(150, 20));
		c14.setRolloverEnabled(false);
		c14.setOpaque(false);
		c14.setActionCommand("RNTO");
		c14.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c14.setText("RNTO command");
		c14.setLocation(new Point(176, 106));
		c15.setVisible(true);
		c15.setSize(new Dimension(150, 21));
		c15.setRolloverEnabled(false);
		c15.setOpaque(false);
		c15.setActionCommand("PWD");
		c15.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c15.setText("PWD command");
		c15.setLocation(new Point(176, 126));
		c16.setVisible(true);
		c16.setSize(new Dimension(150, 20));
		c16.setRolloverEnabled(false);
		c16.setOpaque(false);
		c16.setActionCommand("CWD");
		c16.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c16.setText("CWD command");
		c16.setLocation(new Point(176, 146));
		c17.setVisible(true);
		c17.setSize(new Dimension(150, 21));
		c17.setRolloverEnabled(false);
		c17.setOpaque(false);
		c17.setActionCommand("RMD");
		c17.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c17.setText("RMD command");
		c17.setLocation(new Point(176, 166));
		c18.setVisible(true);
		c18.setSize(new Dimension(150, 20));
		c18.setRolloverEnabled(false);
		c18.setOpaque(false);
		c18.setActionCommand("MACB");
		c18.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c18.setText("MACB  command");
		c18.setLocation(new Point(176, 186));
		c19.setVisible(true);
		c19.setSize(new Dimension(150, 21));
		c19.setRolloverEnabled(false);
		c19.setOpaque(false);
		c19.setActionCommand("ABOR");
		c19.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c19.setText("ABOR command");
		c19.setLocation(new Point(176, 206));
		c20.setVisible(true);
		c20.setSize(new Dimension(150, 20));
		c20.setRolloverEnabled(false);
		c20.setOpaque(false);
		c20.setActionCommand("RETR");
		c20.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c20.setText("RETR  command");
		c20.setLocation(new Point(176, 226));
		c21.setVisible(true);
		c21.setSize(new Dimension(150, 20));
		c21.setRolloverEnabled(false);
		c21.setOpaque(false);
		c21.setActionCommand("NLST");
		c21.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c21.setText("NLST command");
		c21.setLocation(new Point(176, 246));
		c22.setVisible(true);
		c22.setSize(new Dimension(150, 21));
		c22.setRolloverEnabled(false);
		c22.setOpaque(false);
		c22.setActionCommand("CDUP");
		c22.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c22.setText("CDUP command");
		c22.setLocation(new Point(176, 266));
		c23.setVisible(true);
		c23.setSize(new Dimension(150, 20));
		c23.setRolloverEnabled(false);
		c23.setOpaque(false);
		c23.setActionCommand("PASV");
		c23.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c23.setText("PASV  command");
		// c23 gets its position here, matching the 176,285 that ch23 received from its earlier
		// setBounds.
		c23.setLocation(new Point(176, 285));
		c38.setVisible(true);
		c38.setRolloverEnabled(false);
		c38.setOpaque(false);
		c38.setActionCommand("PORT");
		c38.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c38.setText("PORT  command");
		c37.setVisible(true);
		c37.setSize(new Dimension(150, 21));
		c37.setRolloverEnabled(false);
		c37.setOpaque(false);
		c37.setActionCommand("QUIT");
		c37.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c37.setText("QUIT  command");
		c37.setLocation(new Point(336, 266));
		c36.setVisible(true);
		c36.setSize(new Dimension(150, 21));
		c36.setRolloverEnabled(false);
		c36.setOpaque(false);
		c36.setActionCommand("SITE");
		c36.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c36.setText("SITE  command");
		c36.setLocation(new Point(336, 246));
		c35.setVisible(true);
		c35.setSize(new Dimension(150, 20));
		c35.setRolloverEnabled(false);
		c35.setOpaque(false);
		c35.setActionCommand("DIR_LIST");
		c35.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c35.setText("Directory Listings");
		c35.setLocation(new Point(336, 226));
		c34.setVisible(true);
		c34.setSize(new Dimension(150, 21));
		c34.setRolloverEnabled(false);
		c34.setOpaque(false);
		c34.setActionCommand("LIST");
		c34.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c34.setText("LIST  command");
		c34.setLocation(new Point(336, 206));
		c33.setVisible(true);
		c33.setSize(new Dimension(150, 20));
		c33.setRolloverEnabled(false);
		c33.setOpaque(false);
		c33.setActionCommand("APPE");
		c33.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c33.setText("APPE command");
		c33.setLocation(new Point(336, 186));
		c32.setVisible(true);
		c32.setSize(new Dimension(150, 21));
		c32.setRolloverEnabled(false);
		c32.setOpaque(false);
		c32.setActionCommand("STOR");
		c32.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c32.setText("STOR command");
		c32.setLocation(new Point(336, 166));
		c31.setVisible(true);
		c31.setSize(new Dimension(150, 20));
		c31.setRolloverEnabled(false);
		c31.setOpaque(false);
		c31.setActionCommand("MKD");
		c31.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c31.setText("MKD command");
		c31.setLocation(new Point(336, 146));
		c30.setVisible(true);
		c30.setSize(new Dimension(150, 21));
		c30.setRolloverEnabled(false);
		c30.setOpaque(false);
		c30.setActionCommand("DELE");
		c30.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c30.setText("DELE command");
		c30.setLocation(new Point(336, 126));
		c29.setVisible(true);
		c29.setSize(new Dimension(150, 20));
		c29.setRolloverEnabled(false);
		c29.setOpaque(false);
		c29.setActionCommand("REST");
		c29.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c29.setText("REST command");
		c29.setLocation(new Point(336, 106));
		c28.setVisible(true);
		c28.setSize(new Dimension(150, 21));
		c28.setRolloverEnabled(false);
		c28.setOpaque(false);
		c28.setActionCommand("TYPE");
		c28.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c28.setText("TYPE command");
		c28.setLocation(new Point(336, 86));
		c27.setVisible(true);
		c27.setSize(new Dimension(150, 20));
		c27.setRolloverEnabled(false);
		c27.setOpaque(false);
		c27.setActionCommand("MDTM");
		c27.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c27.setText("MDTM command");
		c27.setLocation(new Point(336, 66));
		c26.setVisible(true);
		c26.setSize(new Dimension(150, 21));
		c26.setRolloverEnabled(false);
		c26.setOpaque(false);
		c26.setActionCommand("SIZE");
		c26.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c26.setText("SIZE command");
		c26.setLocation(new Point(336, 46));
		c25.setVisible(true);
		c25.setSize(new Dimension(150, 20));
		c25.setRolloverEnabled(false);
		c25.setOpaque(false);
		c25.setActionCommand("NOOP");
		c25.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c25.setText("NOOP command");
		c25.setLocation(new Point(336, 26));
		c24.setVisible(true);
		c24.setSize(new Dimension(150, 21));
		c24.setRolloverEnabled(false);
		c24.setOpaque(false);
		c24.setActionCommand("SYST");
		c24.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c24.setText("SYST  command");
		c24.setLocation(new Point(336, 6));
		c39.setVisible(true);
		c39.setSize(new Dimension(150, 20));
		c39.setRolloverEnabled(false);
		c39.setOpaque(false);
		c39.setActionCommand("HTTP");
		c39.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c39.setText("HTTP data");
		c39.setLocation(new Point(6, 166));
		c40.setVisible(true);
		c40.setSize(new Dimension(150, 20));
		c40.setRolloverEnabled(false);
		c40.setOpaque(false);
		c40.setActionCommand("STAT");
		c40.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c40.setText("STAT command");
		c40.setLocation(new Point(176, 6));
		c41.setVisible(true);
		c41.setSize(new Dimension(150, 20));
		c41.setRolloverEnabled(false);
		c41.setOpaque(false);
		c41.setActionCommand("HELP");
		c41.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c41.setText("HELP command");
		c41.setLocation(new Point(176, 26));
		c42.setVisible(true);
		c42.setSize(new Dimension(150, 20));
		c42.setRolloverEnabled(false);
		c42.setOpaque(false);
		c42.setActionCommand("PAUSE_RESUME");
		c42.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c42.setText("User Pause/Resume");
		c42.setLocation(new Point(6, 226));
		c43.setVisible(true);
		c43.setSize(new Dimension(150, 20));
		c43.setRolloverEnabled(false);
		c43.setOpaque(false);
		c43.setActionCommand("MIRROR");
		c43.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		c43.setText("Mirror Events");
		c43.setLocation(new Point(6, 246));
	
		// Runs last, so it sees every control configured above, and receives the file-action radio
		// group created at the start of this method.
		jb2Init(bgi_o_type);
	}


    /**
     * Grows the dialog by the menu bar's preferred height so the menu bar does not take space from
     * the content.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // addNotify can run again if the dialog is re-peered, and without this guard the menu bar
        // height would be added a second time.
        if (mShown) return;
        // adjust size according to menubar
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
     * Closing the window counts as cancel: item is dropped and any servers stopped for editing are
     * restarted.
     */
    void thisWindowClosing(WindowEvent e) {
        if (servers_stopped == true) {
            servers_stopped = false;
            server_status_frame.real_server_status_obj.start_server();
        }
        var_text.setText("");
        setVisible(false);
    }


    public ParentPreferences(MainFrame k) {
        // True makes the dialog modal to the main frame.
        super(k, true);
    }


    /**
     * server_status_frame must be set before this call, since it is dereferenced at once.
     */
    public void init() {
        item = server_status_frame.real_server_status_obj.server_settings;
        // Properties.clone is shallow. Nested values such as vectors stay shared with the live
        // settings, but top-level puts stay private to the dialog until OK.
        item = (Properties) item.clone();
        vars_list.setModel(vars_list_model);
        file_verifier_list.setModel(file_verifier_list_model);
        dir_cache_list.setModel(dir_cache_list_model);
        event_email_list.setModel(email_list_model);
        event_log_list.setModel(log_list_model);
        event_beep_list.setModel(beep_list_model);
        event_file_list.setModel(file_list_model);
        server_list.setModel(server_list_model);
        irc_channel_list.setModel(irc_channel_list_model);
        irc_command_list.setModel(irc_command_list_model);
        ip_list_field.setModel(ip_restrictions_model);
    }


    /**
     * Order matters: do_update fills item, item then becomes the live settings, and only after
     * that is it saved and the threads reset, so both act on the new values.
     */
    public void ok_buttonActionPerformed(ActionEvent e) {
        do_update();
        server_status_frame.real_server_status_obj.server_settings = item;
        // The user manager gets the same Properties instance, not a copy.
        server_status_frame.user_manager.server_settings = server_status_frame.real_server_status_obj.server_settings;
        server_status_frame.real_server_status_obj.save_settings();
        server_status_frame.real_server_status_obj.reset_threads(server_status_frame.fake_server);
        refresh_items();
        server_status_frame.prefs_frame.refresh_items();

        if (servers_stopped == true) {
            servers_stopped = false;
            server_status_frame.real_server_status_obj.start_server();
        }
        setVisible(false);

        // A look and feel change is noticed by comparing against the value recorded when the
        // dialog opened. update_laf can also be set elsewhere to force a reapply.
        if (!original_laf.equals(SG("%look_and_feel%"))) {
            update_laf = true;
        }

        if (update_laf == true) {
            // The match is case-insensitive. "DEFAULT" selects Metal, "SYSTEM" selects the
            // platform look and feel, and any other value is used as a class name.
            if (server_status_frame.real_server_status_obj.SG("%look_and_feel%").toUpperCase().equals("DEFAULT")) {
                try {
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                }
                catch(Exception e1) { }

                // Sizes are taken before pack, because pack resizes each window to its preferred
                // size. They are restored afterwards so the user's window sizes survive the
                // switch.
                int x1 = server_status_frame.getSize().width;
                int y1 = server_status_frame.getSize().height;
                int x2 = server_status_frame.user_manager.getSize().width;
                int y2 = server_status_frame.user_manager.getSize().height;
                int x3 = server_status_frame.preferences_frame.getSize().width;
                int y3 = server_status_frame.preferences_frame.getSize().height;

                SwingUtilities.updateComponentTreeUI(server_status_frame);
                SwingUtilities.updateComponentTreeUI(server_status_frame.user_manager);
                SwingUtilities.updateComponentTreeUI(server_status_frame.preferences_frame);

                server_status_frame.pack();
                server_status_frame.user_manager.pack();
                server_status_frame.preferences_frame.pack();

                server_status_frame.setSize(x1, y1);
                server_status_frame.user_manager.setSize(x2, y2);
                server_status_frame.preferences_frame.setSize(x3, y3);
            }
            else if (server_status_frame.real_server_status_obj.SG("%look_and_feel%").toUpperCase().equals("SYSTEM")) {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
                catch(Exception e1) { }

                int x1 = server_status_frame.getSize().width;
                int y1 = server_status_frame.getSize().height;
                int x2 = server_status_frame.user_manager.getSize().width;
                int y2 = server_status_frame.user_manager.getSize().height;
                int x3 = server_status_frame.preferences_frame.getSize().width;
                int y3 = server_status_frame.preferences_frame.getSize().height;

                SwingUtilities.updateComponentTreeUI(server_status_frame);
                SwingUtilities.updateComponentTreeUI(server_status_frame.user_manager);
                SwingUtilities.updateComponentTreeUI(server_status_frame.preferences_frame);

                server_status_frame.pack();
                server_status_frame.user_manager.pack();
                server_status_frame.preferences_frame.pack();

                server_status_frame.setSize(x1, y1);
                server_status_frame.user_manager.setSize(x2, y2);
                server_status_frame.preferences_frame.setSize(x3, y3);
            }
            else {
                try {
                    UIManager.setLookAndFeel(SG("%look_and_feel%"));
                }
                catch(Exception e1) { }

                int x1 = server_status_frame.getSize().width;
                int y1 = server_status_frame.getSize().height;
                int x2 = server_status_frame.user_manager.getSize().width;
                int y2 = server_status_frame.user_manager.getSize().height;
                int x3 = server_status_frame.preferences_frame.getSize().width;
                int y3 = server_status_frame.preferences_frame.getSize().height;

                SwingUtilities.updateComponentTreeUI(server_status_frame);
                SwingUtilities.updateComponentTreeUI(server_status_frame.user_manager);
                SwingUtilities.updateComponentTreeUI(server_status_frame.preferences_frame);

                server_status_frame.pack();
                server_status_frame.user_manager.pack();
                server_status_frame.preferences_frame.pack();

                server_status_frame.setSize(x1, y1);
                server_status_frame.user_manager.setSize(x2, y2);
                server_status_frame.preferences_frame.setSize(x3, y3);
            }
        }
        // Cleared so the next OK reapplies the look and feel only if it has changed again.
        update_laf = false;
    }


    /**
     * Copies every widget into item without touching the live settings. A parse failure here
     * throws before OK publishes item, so the live settings stay as they were.
     */
    public void do_update() {
        item.put("default_owner_command", default_owner_command_text.getText());
        item.put("default_group_command", default_group_command_text.getText());
        item.put("default_privs_command", default_privs_command_text.getText());
        item.put("cert_path", cert_path_field.getText());
        // Keystore and key passwords are stored under filter1 and filter2 after passing through
        // common_code.encode_pass.
        item.put("filter1", common_code.encode_pass(keystorepw_field.getText()));
        item.put("filter2", common_code.encode_pass(keypw_field.getText()));
        item.put("max_server_download_speed", max_server_download_speed_field.getText());
        item.put("max_server_upload_speed", max_server_upload_speed_field.getText());
        item.put("stats_download_count", stats_download_count_field.getText());
        item.put("stats_upload_count", stats_upload_count_field.getText());
        item.put("stats_login_count", stats_login_count_field.getText());
        item.put("stats_unique_ips_count", unique_ips_field.getText());
        item.put("log_buffer", log_buffer_field.getText());
        item.put("search_depth", search_depth_field.getText());
        item.put("search_timeout_seconds", search_timeout_seconds_field.getText());
        // The field is in kilobytes and is stored in bytes, so 8 becomes "8192". Empty or
        // non-numeric text throws NumberFormatException.
        item.put("packet_size", String.valueOf(Integer.parseInt(packet_size_field.getText()) * 1024));
        // Parsing rejects non-numeric text and normalizes the number, so "007" is stored as "7".
        item.put("max_users", String.valueOf(Integer.parseInt(max_users_field.getText())));

        // Each server entry is cloned so the defaults below do not change pref_server_items. Every
        // saved server ends up with explicit "false" for any encryption or http flag it lacked.
        Vector the_list = new Vector();
        for(int x = 0; x < pref_server_items.size(); x++) {
            Properties the_server = (Properties) ((Properties) pref_server_items.elementAt(x)).clone();
            the_server.put("require_encryption", the_server.getProperty("require_encryption", "false"));
            the_server.put("explicit_ssl", the_server.getProperty("explicit_ssl", "false"));
            the_server.put("explicit_tls", the_server.getProperty("explicit_tls", "false"));
            the_server.put("implicit_ssl", the_server.getProperty("implicit_ssl", "false"));
            the_server.put("http", the_server.getProperty("http", "false"));
            the_list.addElement(the_server);
        }

        item.put("server_list", the_list);

        // These vectors are stored by reference, so later edits to irc_channel_list_vec or
        // irc_command_list_vec also change item.
        item.put("irc_channel_list", irc_channel_list_vec);
        item.put("irc_command_list", irc_command_list_vec);
        item.put("pasv_ports", pasv_ports_field.getText());
        item.put("rendezvous_name", rendezvous_name.getText());
        item.put("web_wait_timeout", web_wait_timeout_field.getText());
        item.put("auto_start_irc", String.valueOf(auto_start_irc_c.isSelected()));
        item.put("irc_lookup_ips", String.valueOf(irc_lookup_ips_checkbox.isSelected()));
        item.put("irc_real_name", irc_real_name_field.getText());
        item.put("irc_nick", irc_nick_field.getText());
        item.put("irc_password", irc_password_field.getText());
        item.put("irc_user", irc_user_field.getText());
        item.put("irc_port", irc_port_field.getText());
        item.put("irc_server", irc_server_field.getText());
        item.put("stats_min", stats_min_field.getText());
        item.put("hammer_attempts", hammer_attempts_field.getText());
        item.put("hammer_banning", hammer_banning_field.getText());
        item.put("ban_timeout", ban_timeout_field.getText());
        item.put("chammer_attempts", chammer_attempts_field.getText());
        item.put("chammer_banning", chammer_banning_field.getText());
        item.put("cban_timeout", cban_timeout_field.getText());

        Vector the_vec = new Vector();

        for(int x = 0; x < ip_restrictions_model.size(); x++) {
            Properties ip_data = new Properties();
            String ip_str = ip_restrictions_model.elementAt(x).toString();
            // An empty entry throws here. An entry with no comma throws in substring, since
            // indexOf returns -1.
            ip_data.put("type", String.valueOf(ip_str.charAt(0)));
            ip_data.put("start_ip", ip_str.substring(1, ip_str.indexOf(",")));
            if (ip_data.getProperty("type").equals("T")) {
                ip_data.put("stop_ip", ip_str.substring(ip_str.indexOf(",") + 1, ip_str.indexOf(" ")));
                ip_data.put("timeout", ip_str.substring(ip_str.indexOf(" ") + 1));
            }
            else {
                ip_data.put("stop_ip", ip_str.substring(ip_str.indexOf(",") + 1));
            }
            the_vec.addElement(ip_data);
        }

        item.put("ip_restrictions", the_vec);
        item.put("filename_filters_str", filename_filters_field.getText());

        // The numbers of the checked boxes are joined in order, so boxes 1, 3 and 7 give "137".
        // With none checked, the stored value is the empty string.
        String day_of_week_allow_text = "";
        if (day_of_week1.isSelected()) {
            day_of_week_allow_text += "1";
        }
        if (day_of_week2.isSelected()) {
            day_of_week_allow_text += "2";
        }
        if (day_of_week3.isSelected()) {
            day_of_week_allow_text += "3";
        }
        if (day_of_week4.isSelected()) {
            day_of_week_allow_text += "4";
        }
        if (day_of_week5.isSelected()) {
            day_of_week_allow_text += "5";
        }
        if (day_of_week6.isSelected()) {
            day_of_week_allow_text += "6";
        }
        if (day_of_week7.isSelected()) {
            day_of_week_allow_text += "7";
        }
        item.put("day_of_week_allow", day_of_week_allow_text);

        item.put("write_to_log", String.valueOf(log_file_checkbox.isSelected()));
        item.put("speech", String.valueOf(speech_c.isSelected()));
        item.put("force_file_ext_checking", String.valueOf(force_file_ext_checking_checkbox.isSelected()));
        item.put("disallow_renaming_extension", String.valueOf(disallow_renaming_extension_checkbox.isSelected()));
        item.put("binary_mode", String.valueOf(binary_mode_checkbox.isSelected()));
        item.put("show_date_time", String.valueOf(date_time_checkbox.isSelected()));
        item.put("roll_log", String.valueOf(roll_log_checkbox.isSelected()));
        item.put("roll_log_hours", roll_log_hours_field.getText());
        item.put("roll_log_days", roll_log_days_field.getText());
        item.put("roll_log_delete", String.valueOf(roll_log_delete_checkbox.isSelected()));
        item.put("mdtm_years", mdtm_years_field.getText());
        item.put("hide_splash", String.valueOf(splash_checkbox.isSelected()));
        item.put("redundant_bandwidth_switching", String.valueOf(redundant_bandwidth_checkbox.isSelected()));
        item.put("beep_connect", String.valueOf(beep_checkbox.isSelected()));
        item.put("deny_fxp", String.valueOf(deny_fxp_checkbox.isSelected()));
        item.put("deny_localhost_admin", String.valueOf(deny_localhost_admin_checkbox.isSelected()));
        item.put("deny_reserved_ports", String.valueOf(deny_reserved_ports_checkbox.isSelected()));
        item.put("allow_ip_lookup", String.valueOf(block_ip_lookup_checkbox.isSelected()));
        item.put("server_ip", server_ip_field.getText());
        item.put("auto_ip_discovery", String.valueOf(auto_ip_discovery_checkbox.isSelected()));
        item.put("translate_internal_ips", String.valueOf(translate_internal_ips_checkbox.isSelected()));
        item.put("discover_ip_refresh", discover_ip_refresh_field.getText());
        item.put("server_download_queueing", String.valueOf(download_queueing_checkbox.isSelected()));
        item.put("server_upload_queueing", String.valueOf(upload_queueing_checkbox.isSelected()));
        item.put("server_download_queue_size", download_queue_size_field.getText());
        item.put("server_upload_queue_size", upload_queue_size_field.getText());
        item.put("server_download_queue_size_max", download_queue_size_max_field.getText());
        item.put("server_upload_queue_size_max", upload_queue_size_max_field.getText());
        item.put("log_allow_str", refresh_log_allow_str());
        item.put("window_log_allow_str", refresh_window_log_allow_str());

        // The variable text box is cleared once its contents are no longer needed.
        var_text.setText("");
    }


    /**
     * item is not assigned back, so all edits are discarded. Servers stopped while the dialog was
     * open are restarted.
     */
    public void cancel_buttonActionPerformed(ActionEvent e) {
        var_text.setText("");
        if (servers_stopped == true) {
            servers_stopped = false;
            server_status_frame.real_server_status_obj.start_server();
        }
        setVisible(false);
    }


    /**
     * Replaces the working copy with a clone of the defaults. Nothing is saved until OK, so Cancel
     * still restores the previous settings.
     */
    public void defaults_buttonActionPerformed(ActionEvent e) {
        item = (Properties) server_status_frame.real_server_status_obj.default_settings.clone();
        refresh_items();
    }


    public void refresh_items(){
        // An empty original_laf means no value has been recorded yet, so the first call only
        // records it and never sets update_laf. Both branches store the current value. update_laf
        // is only ever set to true here, never cleared.
        if( !original_laf.equals("")  && !original_laf.equals(SG("%look_and_feel%") )){
            // changed
            original_laf = SG("%look_and_feel%");
            update_laf = true;
        }else{
            // didnt change
            original_laf = SG("%look_and_feel%");
        }

        // The lists below are cleared and rebuilt, so no entry is selected afterwards and every
        // per-entry editor and apply button starts disabled.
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
        irc_save_button.setEnabled(false);
        irc_response_field.setEnabled(false);
        irc_save_command_button.setEnabled(false);
        var_text.setEnabled(false);
        apply_var_button.setEnabled(false);
        pick_sound_button.setEnabled(false);
        pick_mirror_button.setEnabled(false);
        email_user_data.setEnabled(false);
        email_dir_data.setEnabled(false);
        email_command_data.setEnabled(false);
        email_to_data.setEnabled(false);
        email_from_data.setEnabled(false);
        email_subject_data.setEnabled(false);
        email_body_data.setEnabled(false);
        email_smtp_data.setEnabled(false);
        email_username_data.setEnabled(false);
        email_password_data.setEnabled(false);
        email_apply_button.setEnabled(false);
        test_email_button.setEnabled(false);
        log_search_data.setEnabled(false);
        log_data.setEnabled(false);
        log_apply_button.setEnabled(false);
        beep_search_data.setEnabled(false);
        beep_data.setEnabled(false);
        beep_apply_button.setEnabled(false);
        file_search_data.setEnabled(false);
        file_path_data.setEnabled(false);
        file_copy_radio.setEnabled(false);
        file_move_radio.setEnabled(false);
        file_delete_radio.setEnabled(false);
        file_apply_button.setEnabled(false);
        file_verifier_type_field.setEnabled(false);
        file_verifier_creator_field.setEnabled(false);
        file_verifier_data1_field.setEnabled(false);
        file_verifier_data2_field.setEnabled(false);
        file_verifier_data3_field.setEnabled(false);
        file_verifier_data4_field.setEnabled(false);
        file_verifier_data5_field.setEnabled(false);
        apply_file_verifier_button.setEnabled(false);

        default_owner_command_text.setText(String.valueOf(SG("default_owner_command")));
        default_group_command_text.setText(String.valueOf(SG("default_group_command")));
        default_privs_command_text.setText(String.valueOf(SG("default_privs_command")));


        cert_path_field.setText(String.valueOf(SG("cert_path")));
        // Both stored values go through common_code.decode_pass before they reach the password
        // fields. They are read from the filter1 and filter2 keys, not cert-named keys.
        keystorepw_field.setText(String.valueOf(common_code.decode_pass(SG("filter1"))));
        keypw_field.setText(String.valueOf(common_code.decode_pass(SG("filter2"))));


        max_server_download_speed_field.setText(String.valueOf(SG("max_server_download_speed")));

        max_server_upload_speed_field.setText(SG("max_server_upload_speed"));


        stats_download_count_field.setText(SG("stats_download_count"));
        stats_upload_count_field.setText(SG("stats_upload_count"));
        stats_login_count_field.setText(SG("stats_login_count"));
        unique_ips_field.setText(SG("stats_unique_ips_count"));
        log_buffer_field.setText(SG("log_buffer"));

        // Shown in kilobytes by integer division, so 65536 shows "64" and 1500 shows "1".
        packet_size_field.setText(String.valueOf( IG("packet_size")/1024 ));

        search_timeout_seconds_field.setText(SG("search_timeout_seconds"));

        search_depth_field.setText(SG("search_depth"));

        max_users_field.setText(SG("max_users"));

        // pref_server_items and server_list_model are rebuilt together so index x in one matches
        // index x in the other.
        server_list_model.clear();
        pref_server_items.removeAllElements();
        // Any exception, such as a missing server_list or a non-Properties element, silently stops
        // the loop and keeps only the entries added so far.
        try{
            Vector the_server_list = (Vector) item.get("server_list");
            for(int x=0;x<the_server_list.size();x++){
                // Each entry is cloned, so editing an item in pref_server_items does not change
                // the Properties stored in server_list.
                Properties server_item = (Properties) ((Properties)the_server_list.elementAt(x)).clone();

                pref_server_items.addElement(server_item);


                String status = "";

                // Flag values are compared case-insensitively, so "true" and "TRUE" both count.
                // Implicit SSL replaces every other label.
                if(server_item.getProperty("implicit_ssl","false").toUpperCase().equals("TRUE")){
                    status = "(Implicit SSL)";
                }else{


                    // Worked labels: require_encryption false with explicit_tls true gives "( FTP
                    // TLS )". require_encryption true with explicit_ssl true gives "( SSL )".
                    status = "("+(server_item.getProperty("require_encryption","false").toUpperCase().equals("TRUE")?"":" FTP")+
                            (server_item.getProperty("explicit_ssl","false").toUpperCase().equals("TRUE")?" SSL":"")+
                            (server_item.getProperty("explicit_tls","false").toUpperCase().equals("TRUE")?" TLS":"")+
                            (server_item.getProperty("http","false").toUpperCase().equals("TRUE")?"_HTTP":"")+
                            " )";

                }
                server_list_model.addElement(server_item.getProperty("ip")+":"+server_item.getProperty("port")+" "+status);


                }
        }catch(Exception e){}
        irc_channel_list_model.clear();

        try{
            // This is the same Vector object held in item, not a copy. A null is replaced by a new
            // empty Vector that is not stored back into item.
            irc_channel_list_vec = (Vector) item.get("irc_channel_list");
            if(irc_channel_list_vec==null){
                irc_channel_list_vec = new Vector();
            }
            for(int x=0;x<irc_channel_list_vec.size();x++){
                Properties irc_item = (Properties)irc_channel_list_vec.elementAt(x);
                irc_channel_list_model.addElement(irc_item.getProperty("channel"));
            }
        }catch(Exception e){}
        irc_command_list_model.clear();

        try{
            irc_command_list_vec = (Vector) item.get("irc_command_list");
            if(irc_command_list_vec==null){
                irc_command_list_vec = new Vector();
            }
            for(int x=0;x<irc_command_list_vec.size();x++){
                Properties irc_item = (Properties)irc_command_list_vec.elementAt(x);
                irc_command_list_model.addElement(irc_item.getProperty("command"));
            }
        }catch(Exception e){}
        rendezvous_name.setText(SG("rendezvous_name"));
        web_wait_timeout_field.setText(SG("web_wait_timeout"));
        pasv_ports_field.setText(SG("pasv_ports"));

        auto_start_irc_c.setSelected(BG("auto_start_irc"));
        irc_lookup_ips_checkbox.setSelected(BG("irc_lookup_ips"));

        irc_real_name_field.setText(SG("irc_real_name"));
        irc_nick_field.setText(SG("irc_nick"));
        irc_password_field.setText(SG("irc_password"));
        irc_user_field.setText(SG("irc_user"));
        irc_port_field.setText(SG("irc_port"));
        irc_server_field.setText(SG("irc_server"));

        stats_min_field.setText(SG("stats_min"));

        hammer_attempts_field.setText(SG("hammer_attempts"));
        hammer_banning_field.setText(SG("hammer_banning"));
        ban_timeout_field.setText(SG("ban_timeout"));

        chammer_attempts_field.setText(SG("chammer_attempts"));
        chammer_banning_field.setText(SG("chammer_banning"));
        cban_timeout_field.setText(SG("cban_timeout"));

        ip_restrictions_model.clear();
        // Unlike the lists above, this block has no try, so a non-Vector value here throws out of
        // refresh_items.
        Vector the_vec = (Vector) item.get("ip_restrictions");
        if(the_vec==null){
            // no restrictions stored: show a single entry allowing every address
            the_vec = new Vector();

            Properties new_prop = new Properties();
            new_prop.put("type","A");
            new_prop.put("start_ip","0.0.0.0");
            new_prop.put("stop_ip","255.255.255.255");

            the_vec.addElement(new_prop);
        }
        for(int x=0;x<the_vec.size();x++){
            Properties ip_data = (Properties) the_vec.elementAt(x);
            String add_str = ip_data.getProperty("type","A")+ip_data.getProperty("start_ip","0.0.0.0")+","+ip_data.getProperty("stop_ip","255.255.255.255");
            if(add_str.startsWith("T")){
                add_str+=" "+ip_data.getProperty("timeout","0");
            }
            ip_restrictions_model.addElement(add_str);
        }

        filename_filters_field.setText(SG("filename_filters_str"));


        // day_of_week_allow is matched by digit presence, so digit order does not matter. For
        // example "135" checks days 1, 3 and 5 and clears the rest.
        if (SG("day_of_week_allow").indexOf("1") >= 0) {
            day_of_week1.setSelected(true);
        }else{
            day_of_week1.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("2") >= 0) {
            day_of_week2.setSelected(true);
        }else{
            day_of_week2.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("3") >= 0) {
            day_of_week3.setSelected(true);
        }else{
            day_of_week3.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("4") >= 0) {
            day_of_week4.setSelected(true);
        }else{
            day_of_week4.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("5") >= 0) {
            day_of_week5.setSelected(true);
        }else{
            day_of_week5.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("6") >= 0) {
            day_of_week6.setSelected(true);
        }else{
            day_of_week6.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("7") >= 0) {
            day_of_week7.setSelected(true);
        }else{
            day_of_week7.setSelected(false);
        }


        log_file_checkbox.setSelected(BG("write_to_log"));
        speech_c.setSelected(BG("speech"));

        force_file_ext_checking_checkbox.setSelected(BG("force_file_ext_checking"));

        disallow_renaming_extension_checkbox.setSelected(BG("disallow_renaming_extension"));
        binary_mode_checkbox.setSelected(BG("binary_mode"));

        date_time_checkbox.setSelected(BG("show_date_time"));

        roll_log_checkbox.setSelected(BG("roll_log"));
        roll_log_delete_checkbox.setSelected(BG("roll_log_delete"));
        roll_log_hours_field.setText(SG("roll_log_hours"));
        roll_log_days_field.setText(SG("roll_log_days"));

        mdtm_years_field.setText(SG("mdtm_years"));

        splash_checkbox.setSelected(BG("hide_splash"));
        redundant_bandwidth_checkbox.setSelected(BG("redundant_bandwidth_switching"));
        beep_checkbox.setSelected(BG("beep_connect"));
        deny_fxp_checkbox.setSelected(BG("deny_fxp"));
        deny_localhost_admin_checkbox.setSelected(BG("deny_localhost_admin"));
        deny_reserved_ports_checkbox.setSelected(BG("deny_reserved_ports"));
        block_ip_lookup_checkbox.setSelected(BG("allow_ip_lookup"));
        server_ip_field.setText(SG("server_ip"));

        auto_ip_discovery_checkbox.setSelected(BG("auto_ip_discovery"));
        translate_internal_ips_checkbox.setSelected(BG("translate_internal_ips"));
        discover_ip_refresh_field.setText(SG("discover_ip_refresh"));

        download_queueing_checkbox.setSelected(BG("server_download_queueing"));
        upload_queueing_checkbox.setSelected(BG("server_upload_queueing"));

        download_queue_size_field.setText(SG("server_download_queue_size"));
        upload_queue_size_field.setText(SG("server_upload_queue_size"));

        download_queue_size_max_field.setText(SG("server_download_queue_size_max"));
        upload_queue_size_max_field.setText(SG("server_upload_queue_size_max"));

        refresh_checkboxes(SG("log_allow_str"),SG("window_log_allow_str"));
        vars_list_model.clear();
        dir_cache_list_model.clear();
        file_verifier_list_model.clear();
        // A single pass over all property names fills three lists. The Properties enumeration
        // order is unspecified, so each name is insertion-sorted with
        // common_code.string_less_than.
        Enumeration the_list = item.propertyNames();
        while(the_list.hasMoreElements()){
            String cur = the_list.nextElement().toString();
            if(cur.startsWith("%")){
                // insert in sorted position
                int parse_loc = 0;
                // If the comparison throws, the name is still inserted at the position reached so
                // far.
                try{
                    while(parse_loc<vars_list_model.getSize() && common_code.string_less_than((String)vars_list_model.getElementAt(parse_loc) , cur)){
                        parse_loc++;
                    }

                }catch(Exception e){}
                vars_list_model.insertElementAt(cur,parse_loc);

            }else if(cur.startsWith("cache_")){
                 int parse_loc = 0;
                try{
                    while(parse_loc<dir_cache_list_model.getSize() && common_code.string_less_than((String)dir_cache_list_model.getElementAt(parse_loc) ,cur)){
                        parse_loc++;
                    }

                }catch(Exception e){}
                dir_cache_list_model.insertElementAt(cur,parse_loc);

            }else if(cur.startsWith("file_verifier_")){
                // The prefix is stripped before sorting and display, so "file_verifier_abc"
                // appears as "abc".
                cur = cur.substring("file_verifier_".length());

                int parse_loc = 0;
                try{
                    while(parse_loc<file_verifier_list_model.getSize() && common_code.string_less_than((String)file_verifier_list_model.getElementAt(parse_loc),cur)){
                        parse_loc++;
                    }

                }catch(Exception e){}
                file_verifier_list_model.insertElementAt(cur,parse_loc);

            }

        }


        email_list_model.clear();
        log_list_model.clear();
        beep_list_model.clear();
        file_list_model.clear();

        // Event names keep the enumeration order unsorted, with their prefix removed. For example
        // "EVENT:EMAIL:upload" shows as "upload". The prefixes cannot overlap, so each key lands
        // in at most one list.
        Enumeration the_list_events = item.propertyNames();
        while(the_list_events.hasMoreElements()){
            Object cur = the_list_events.nextElement();
            if(cur.toString().startsWith("EVENT:EMAIL:")){
                email_list_model.addElement(cur.toString().substring("EVENT:EMAIL:".length()));
            }
            if(cur.toString().startsWith("EVENT:ADD_LOG:")){
                log_list_model.addElement(cur.toString().substring("EVENT:ADD_LOG:".length()));
            }
            if(cur.toString().startsWith("EVENT:BEEP:")){
                beep_list_model.addElement(cur.toString().substring("EVENT:BEEP:".length()));
            }
            if(cur.toString().startsWith("EVENT:FILE_IO:")){
                file_list_model.addElement(cur.toString().substring("EVENT:FILE_IO:".length()));
            }
        }

    }

	
	// Selects each checkbox whose action command appears as "*command*" in the matching string:
	// the c* boxes against log_allow_str, the ch* boxes against window_log_allow_str.
	public void refresh_checkboxes(String log_allow_str, String window_log_allow_str ){
		// Both strings must be non-null. The asterisks act as delimiters on both sides, so an
		// allow string must start and end with "*" and put a single "*" between entries. For
		// example, "*A*B*" selects the boxes whose commands are A and B, but "A*B" selects
		// neither, because neither "*A*" nor "*B*" occurs in it. An empty string clears every box.
		// A command that itself contains "*" can match across two neighbouring entries. Boxes that
		// share a command always end in the same state.
		if(log_allow_str.indexOf("*" + c1.getActionCommand() + "*") >= 0) 	c1.setSelected(true);
		else 																c1.setSelected(false);
		// Each box is set in both branches, so the result depends only on the given string and
		// never on an earlier selection. setSelected notifies a box's item listeners only when its
		// state actually changes, so those listeners may run during this refresh.
		if(log_allow_str.indexOf("*" + c2.getActionCommand() + "*") >= 0) 	c2.setSelected(true);
		else																c2.setSelected(false);
		if(log_allow_str.indexOf("*" + c3.getActionCommand() + "*") >= 0)	c3.setSelected(true);
		else 																c3.setSelected(false); 
		if(log_allow_str.indexOf("*" + c4.getActionCommand() + "*") >= 0)  	c4.setSelected(true);
		else 																c4.setSelected(false);
		if(log_allow_str.indexOf("*" + c5.getActionCommand() + "*") >= 0)  	c5.setSelected(true);
		else 																c5.setSelected(false);
		if(log_allow_str.indexOf("*" + c6.getActionCommand() + "*") >= 0)  	c6.setSelected(true);
		else																c6.setSelected(false);
		if(log_allow_str.indexOf("*" + c7.getActionCommand() + "*") >= 0)  	c7.setSelected(true);
		else																c7.setSelected(false);
		if(log_allow_str.indexOf("*" + c8.getActionCommand() + "*") >= 0)  	c8.setSelected(true);
		else																c8.setSelected(false);
		
		// When a box has no action command set, Swing returns its label text instead, so that
		// label is what gets matched.
		if(log_allow_str.indexOf("*" + c9.getActionCommand() + "*") >= 0)	c9.setSelected(true);
		else																c9.setSelected(false);
		if(log_allow_str.indexOf("*" + c10.getActionCommand() + "*") >= 0)	c10.setSelected(true);
		else																c10.setSelected(false);
		if(log_allow_str.indexOf("*" + c11.getActionCommand() + "*") >= 0)	c11.setSelected(true);
		else																c11.setSelected(false);
		if(log_allow_str.indexOf("*" + c12.getActionCommand() + "*") >= 0)	c12.setSelected(true);
		else																c12.setSelected(false);
		if(log_allow_str.indexOf("*" + c13.getActionCommand() + "*") >= 0)	c13.setSelected(true);
		else																c13.setSelected(false);
		if(log_allow_str.indexOf("*" + c14.getActionCommand() + "*") >= 0)	c14.setSelected(true);
		else																c14.setSelected(false);
		if(log_allow_str.indexOf("*" + c15.getActionCommand() + "*") >= 0)	c15.setSelected(true);
		else																c15.setSelected(false);
		if(log_allow_str.indexOf("*" + c16.getActionCommand() + "*") >= 0)	c16.setSelected(true);
		else																c16.setSelected(false);
		if(log_allow_str.indexOf("*" + c17.getActionCommand() + "*") >= 0)	c17.setSelected(true);
		else																c17.setSelected(false);
		if(log_allow_str.indexOf("*" + c18.getActionCommand() + "*") >= 0)	c18.setSelected(true);
		else																c18.setSelected(false);
		if(log_allow_str.indexOf("*" + c19.getActionCommand() + "*") >= 0)	c19.setSelected(true);
		else																c19.setSelected(false);
		if(log_allow_str.indexOf("*" + c20.getActionCommand() + "*") >= 0)	c20.setSelected(true);
		else																c20.setSelected(false);
		if(log_allow_str.indexOf("*" + c21.getActionCommand() + "*") >= 0)	c21.setSelected(true);
		else																c21.setSelected(false);
		if(log_allow_str.indexOf("*" + c22.getActionCommand() + "*") >= 0)	c22.setSelected(true);
		else																c22.setSelected(false);
		if(log_allow_str.indexOf("*" + c23.getActionCommand() + "*") >= 0)	c23.setSelected(true);
		else																c23.setSelected(false);
		if(log_allow_str.indexOf("*" + c24.getActionCommand() + "*") >= 0)	c24.setSelected(true);
		else																c24.setSelected(false);
		if(log_allow_str.indexOf("*" + c25.getActionCommand() + "*") >= 0)	c25.setSelected(true);
		else																c25.setSelected(false);
		if(log_allow_str.indexOf("*" + c26.getActionCommand() + "*") >= 0)	c26.setSelected(true);
		else																c26.setSelected(false);
		if(log_allow_str.indexOf("*" + c27.getActionCommand() + "*") >= 0)	c27.setSelected(true);
		else																c27.setSelected(false);
		if(log_allow_str.indexOf("*" + c28.getActionCommand() + "*") >= 0)	c28.setSelected(true);
		else																c28.setSelected(false);
		if(log_allow_str.indexOf("*" + c29.getActionCommand() + "*") >= 0)	c29.setSelected(true);
		else																c29.setSelected(false);
		if(log_allow_str.indexOf("*" + c30.getActionCommand() + "*") >= 0)	c30.setSelected(true);
		else																c30.setSelected(false);
		if(log_allow_str.indexOf("*" + c31.getActionCommand() + "*") >= 0)	c31.setSelected(true);
		else																c31.setSelected(false);
		if(log_allow_str.indexOf("*" + c32.getActionCommand() + "*") >= 0)	c32.setSelected(true);
		else																c32.setSelected(false);
		if(log_allow_str.indexOf("*" + c33.getActionCommand() + "*") >= 0)	c33.setSelected(true);
		else																c33.setSelected(false);
		if(log_allow_str.indexOf("*" + c34.getActionCommand() + "*") >= 0)	c34.setSelected(true);
		else																c34.setSelected(false);
		if(log_allow_str.indexOf("*" + c35.getActionCommand() + "*") >= 0)	c35.setSelected(true);
		else																c35.setSelected(false);
		if(log_allow_str.indexOf("*" + c36.getActionCommand() + "*") >= 0)	c36.setSelected(true);
		else																c36.setSelected(false);
		if(log_allow_str.indexOf("*" + c37.getActionCommand() + "*") >= 0)	c37.setSelected(true);
		else																c37.setSelected(false);
		if(log_allow_str.indexOf("*" + c38.getActionCommand() + "*") >= 0)	c38.setSelected(true);
		else																c38.setSelected(false);
		if(log_allow_str.indexOf("*" + c39.getActionCommand() + "*") >= 0)	c39.setSelected(true);
		else																c39.setSelected(false);
		if(log_allow_str.indexOf("*" + c40.getActionCommand() + "*") >= 0)	c40.setSelected(true);
		else																c40.setSelected(false);
		if(log_allow_str.indexOf("*" + c41.getActionCommand() + "*") >= 0)	c41.setSelected(true);
		else																c41.setSelected(false);
		if(log_allow_str.indexOf("*" + c42.getActionCommand() + "*") >= 0)	c42.setSelected(true);
		else																c42.setSelected(false);
		if(log_allow_str.indexOf("*" + c43.getActionCommand() + "*") >= 0)	c43.setSelected(true);
		else																c43.setSelected(false);
		if(log_allow_str.indexOf("*" + c44.getActionCommand() + "*") >= 0)	c44.setSelected(true);
		else																c44.setSelected(false);
		if(log_allow_str.indexOf("*" + c45.getActionCommand() + "*") >= 0)	c45.setSelected(true);
		else																c45.setSelected(false);
		if(log_allow_str.indexOf("*" + c46.getActionCommand() + "*") >= 0)	c46.setSelected(true);
		else																c46.setSelected(false);
		
		// This pass reads only window_log_allow_str and is independent of the c pass above, so the
		// same command can be allowed in one string and not in the other.
		if(window_log_allow_str.indexOf("*" + ch1.getActionCommand() + "*") >= 0) 	ch1.setSelected(true);
		else 																ch1.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch2.getActionCommand() + "*") >= 0) 	ch2.setSelected(true);
		else																ch2.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch3.getActionCommand() + "*") >= 0)	ch3.setSelected(true);
		else 																ch3.setSelected(false); 
		if(window_log_allow_str.indexOf("*" + ch4.getActionCommand() + "*") >= 0)  	ch4.setSelected(true);
		else 																ch4.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch5.getActionCommand() + "*") >= 0)  	ch5.setSelected(true);
		else 																ch5.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch6.getActionCommand() + "*") >= 0)  	ch6.setSelected(true);
		else																ch6.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch7.getActionCommand() + "*") >= 0)  	ch7.setSelected(true);
		else																ch7.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch8.getActionCommand() + "*") >= 0)  	ch8.setSelected(true);
		else																ch8.setSelected(false);
		
		if(window_log_allow_str.indexOf("*" + ch9.getActionCommand() + "*") >= 0)	ch9.setSelected(true);
		else																ch9.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch10.getActionCommand() + "*") >= 0)	ch10.setSelected(true);
		else																ch10.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch11.getActionCommand() + "*") >= 0)	ch11.setSelected(true);
		else																ch11.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch12.getActionCommand() + "*") >= 0)	ch12.setSelected(true);
		else																ch12.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch13.getActionCommand() + "*") >= 0)	ch13.setSelected(true);
		else																ch13.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch14.getActionCommand() + "*") >= 0)	ch14.setSelected(true);
		else																ch14.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch15.getActionCommand() + "*") >= 0)	ch15.setSelected(true);
		else																ch15.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch16.getActionCommand() + "*") >= 0)	ch16.setSelected(true);
		else																ch16.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch17.getActionCommand() + "*") >= 0)	ch17.setSelected(true);
		else																ch17.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch18.getActionCommand() + "*") >= 0)	ch18.setSelected(true);
		else																ch18.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch19.getActionCommand() + "*") >= 0)	ch19.setSelected(true);
		else																ch19.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch20.getActionCommand() + "*") >= 0)	ch20.setSelected(true);
		else																ch20.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch21.getActionCommand() + "*") >= 0)	ch21.setSelected(true);
		else																ch21.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch22.getActionCommand() + "*") >= 0)	ch22.setSelected(true);
		else																ch22.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch23.getActionCommand() + "*") >= 0)	ch23.setSelected(true);
		else																ch23.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch24.getActionCommand() + "*") >= 0)	ch24.setSelected(true);
		else																ch24.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch25.getActionCommand() + "*") >= 0)	ch25.setSelected(true);
		else																ch25.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch26.getActionCommand() + "*") >= 0)	ch26.setSelected(true);
		else																ch26.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch27.getActionCommand() + "*") >= 0)	ch27.setSelected(true);
		else																ch27.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch28.getActionCommand() + "*") >= 0)	ch28.setSelected(true);
		else																ch28.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch29.getActionCommand() + "*") >= 0)	ch29.setSelected(true);
		else																ch29.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch30.getActionCommand() + "*") >= 0)	ch30.setSelected(true);
		else																ch30.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch31.getActionCommand() + "*") >= 0)	ch31.setSelected(true);
		else																ch31.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch32.getActionCommand() + "*") >= 0)	ch32.setSelected(true);
		else																ch32.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch33.getActionCommand() + "*") >= 0)	ch33.setSelected(true);
		else																ch33.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch34.getActionCommand() + "*") >= 0)	ch34.setSelected(true);
		else																ch34.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch35.getActionCommand() + "*") >= 0)	ch35.setSelected(true);
		else																ch35.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch36.getActionCommand() + "*") >= 0)	ch36.setSelected(true);
		else																ch36.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch37.getActionCommand() + "*") >= 0)	ch37.setSelected(true);
		else																ch37.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch38.getActionCommand() + "*") >= 0)	ch38.setSelected(true);
		else																ch38.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch39.getActionCommand() + "*") >= 0)	ch39.setSelected(true);
		else																ch39.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch40.getActionCommand() + "*") >= 0)	ch40.setSelected(true);
		else																ch40.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch41.getActionCommand() + "*") >= 0)	ch41.setSelected(true);
		else																ch41.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch42.getActionCommand() + "*") >= 0)	ch42.setSelected(true);
		else																ch42.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch43.getActionCommand() + "*") >= 0)	ch43.setSelected(true);
		else																ch43.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch44.getActionCommand() + "*") >= 0)	ch44.setSelected(true);
		else																ch44.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch45.getActionCommand() + "*") >= 0)	ch45.setSelected(true);
		else																ch45.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch46.getActionCommand() + "*") >= 0)	ch46.setSelected(true);
		else																ch46.setSelected(false);

	}


    /**
     * Builds the file-log filter from the c1..c46 boxes. Boxes are checked in numeric order, not
     * declaration order, so the token order is stable. Each selected box adds its action command
     * wrapped in '*'. For example, with c2 = "X" and c5 = "Y" selected the result is "*X**Y*".
     * With nothing selected it is "". The wrapping means a check for "*X*" matches only the whole
     * token X, not a longer command that merely contains X.
     */
    public String refresh_log_allow_str() {
        String log_allow_str = "";
        if (c1.isSelected()) log_allow_str += "*" + c1.getActionCommand() + "*";
        if (c2.isSelected()) log_allow_str += "*" + c2.getActionCommand() + "*";
        if (c3.isSelected()) log_allow_str += "*" + c3.getActionCommand() + "*";
        if (c4.isSelected()) log_allow_str += "*" + c4.getActionCommand() + "*";
        if (c5.isSelected()) log_allow_str += "*" + c5.getActionCommand() + "*";
        if (c6.isSelected()) log_allow_str += "*" + c6.getActionCommand() + "*";
        if (c7.isSelected()) log_allow_str += "*" + c7.getActionCommand() + "*";
        if (c8.isSelected()) log_allow_str += "*" + c8.getActionCommand() + "*";
        if (c9.isSelected()) log_allow_str += "*" + c9.getActionCommand() + "*";
        if (c10.isSelected()) log_allow_str += "*" + c10.getActionCommand() + "*";
        if (c11.isSelected()) log_allow_str += "*" + c11.getActionCommand() + "*";
        if (c12.isSelected()) log_allow_str += "*" + c12.getActionCommand() + "*";
        if (c13.isSelected()) log_allow_str += "*" + c13.getActionCommand() + "*";
        if (c14.isSelected()) log_allow_str += "*" + c14.getActionCommand() + "*";
        if (c15.isSelected()) log_allow_str += "*" + c15.getActionCommand() + "*";
        if (c16.isSelected()) log_allow_str += "*" + c16.getActionCommand() + "*";
        if (c17.isSelected()) log_allow_str += "*" + c17.getActionCommand() + "*";
        if (c18.isSelected()) log_allow_str += "*" + c18.getActionCommand() + "*";
        if (c19.isSelected()) log_allow_str += "*" + c19.getActionCommand() + "*";
        if (c20.isSelected()) log_allow_str += "*" + c20.getActionCommand() + "*";
        if (c21.isSelected()) log_allow_str += "*" + c21.getActionCommand() + "*";
        if (c22.isSelected()) log_allow_str += "*" + c22.getActionCommand() + "*";
        if (c23.isSelected()) log_allow_str += "*" + c23.getActionCommand() + "*";
        if (c24.isSelected()) log_allow_str += "*" + c24.getActionCommand() + "*";
        if (c25.isSelected()) log_allow_str += "*" + c25.getActionCommand() + "*";
        if (c26.isSelected()) log_allow_str += "*" + c26.getActionCommand() + "*";
        if (c27.isSelected()) log_allow_str += "*" + c27.getActionCommand() + "*";
        if (c28.isSelected()) log_allow_str += "*" + c28.getActionCommand() + "*";
        if (c29.isSelected()) log_allow_str += "*" + c29.getActionCommand() + "*";
        if (c30.isSelected()) log_allow_str += "*" + c30.getActionCommand() + "*";
        if (c31.isSelected()) log_allow_str += "*" + c31.getActionCommand() + "*";
        if (c32.isSelected()) log_allow_str += "*" + c32.getActionCommand() + "*";
        if (c33.isSelected()) log_allow_str += "*" + c33.getActionCommand() + "*";
        if (c34.isSelected()) log_allow_str += "*" + c34.getActionCommand() + "*";
        if (c35.isSelected()) log_allow_str += "*" + c35.getActionCommand() + "*";
        if (c36.isSelected()) log_allow_str += "*" + c36.getActionCommand() + "*";
        if (c37.isSelected()) log_allow_str += "*" + c37.getActionCommand() + "*";
        if (c38.isSelected()) log_allow_str += "*" + c38.getActionCommand() + "*";
        if (c39.isSelected()) log_allow_str += "*" + c39.getActionCommand() + "*";
        if (c40.isSelected()) log_allow_str += "*" + c40.getActionCommand() + "*";
        if (c41.isSelected()) log_allow_str += "*" + c41.getActionCommand() + "*";
        if (c42.isSelected()) log_allow_str += "*" + c42.getActionCommand() + "*";
        if (c43.isSelected()) log_allow_str += "*" + c43.getActionCommand() + "*";
        // c44..c46 are protected while c1..c43 are package-private. They still take part here
        // exactly like the others.
        if (c44.isSelected()) log_allow_str += "*" + c44.getActionCommand() + "*";
        if (c45.isSelected()) log_allow_str += "*" + c45.getActionCommand() + "*";
        if (c46.isSelected()) log_allow_str += "*" + c46.getActionCommand() + "*";
        return log_allow_str;
    }


    /**
     * Same format as refresh_log_allow_str, built from the ch1..ch46 boxes instead of c1..c46.
     */
    public String refresh_window_log_allow_str() {

        String window_log_allow_str = "";
        if (ch1.isSelected()) window_log_allow_str += "*" + ch1.getActionCommand() + "*";
        if (ch2.isSelected()) window_log_allow_str += "*" + ch2.getActionCommand() + "*";
        if (ch3.isSelected()) window_log_allow_str += "*" + ch3.getActionCommand() + "*";
        if (ch4.isSelected()) window_log_allow_str += "*" + ch4.getActionCommand() + "*";
        if (ch5.isSelected()) window_log_allow_str += "*" + ch5.getActionCommand() + "*";
        if (ch6.isSelected()) window_log_allow_str += "*" + ch6.getActionCommand() + "*";
        if (ch7.isSelected()) window_log_allow_str += "*" + ch7.getActionCommand() + "*";
        if (ch8.isSelected()) window_log_allow_str += "*" + ch8.getActionCommand() + "*";
        if (ch9.isSelected()) window_log_allow_str += "*" + ch9.getActionCommand() + "*";
        if (ch10.isSelected()) window_log_allow_str += "*" + ch10.getActionCommand() + "*";
        if (ch11.isSelected()) window_log_allow_str += "*" + ch11.getActionCommand() + "*";
        if (ch12.isSelected()) window_log_allow_str += "*" + ch12.getActionCommand() + "*";
        if (ch13.isSelected()) window_log_allow_str += "*" + ch13.getActionCommand() + "*";
        if (ch14.isSelected()) window_log_allow_str += "*" + ch14.getActionCommand() + "*";
        if (ch15.isSelected()) window_log_allow_str += "*" + ch15.getActionCommand() + "*";
        if (ch16.isSelected()) window_log_allow_str += "*" + ch16.getActionCommand() + "*";
        if (ch17.isSelected()) window_log_allow_str += "*" + ch17.getActionCommand() + "*";
        if (ch18.isSelected()) window_log_allow_str += "*" + ch18.getActionCommand() + "*";
        if (ch19.isSelected()) window_log_allow_str += "*" + ch19.getActionCommand() + "*";
        if (ch20.isSelected()) window_log_allow_str += "*" + ch20.getActionCommand() + "*";
        if (ch21.isSelected()) window_log_allow_str += "*" + ch21.getActionCommand() + "*";
        if (ch22.isSelected()) window_log_allow_str += "*" + ch22.getActionCommand() + "*";
        if (ch23.isSelected()) window_log_allow_str += "*" + ch23.getActionCommand() + "*";
        if (ch24.isSelected()) window_log_allow_str += "*" + ch24.getActionCommand() + "*";
        if (ch25.isSelected()) window_log_allow_str += "*" + ch25.getActionCommand() + "*";
        if (ch26.isSelected()) window_log_allow_str += "*" + ch26.getActionCommand() + "*";
        if (ch27.isSelected()) window_log_allow_str += "*" + ch27.getActionCommand() + "*";
        if (ch28.isSelected()) window_log_allow_str += "*" + ch28.getActionCommand() + "*";
        if (ch29.isSelected()) window_log_allow_str += "*" + ch29.getActionCommand() + "*";
        if (ch30.isSelected()) window_log_allow_str += "*" + ch30.getActionCommand() + "*";
        if (ch31.isSelected()) window_log_allow_str += "*" + ch31.getActionCommand() + "*";
        if (ch32.isSelected()) window_log_allow_str += "*" + ch32.getActionCommand() + "*";
        if (ch33.isSelected()) window_log_allow_str += "*" + ch33.getActionCommand() + "*";
        if (ch34.isSelected()) window_log_allow_str += "*" + ch34.getActionCommand() + "*";
        if (ch35.isSelected()) window_log_allow_str += "*" + ch35.getActionCommand() + "*";
        if (ch36.isSelected()) window_log_allow_str += "*" + ch36.getActionCommand() + "*";
        if (ch37.isSelected()) window_log_allow_str += "*" + ch37.getActionCommand() + "*";
        if (ch38.isSelected()) window_log_allow_str += "*" + ch38.getActionCommand() + "*";
        if (ch39.isSelected()) window_log_allow_str += "*" + ch39.getActionCommand() + "*";
        if (ch40.isSelected()) window_log_allow_str += "*" + ch40.getActionCommand() + "*";
        if (ch41.isSelected()) window_log_allow_str += "*" + ch41.getActionCommand() + "*";
        if (ch42.isSelected()) window_log_allow_str += "*" + ch42.getActionCommand() + "*";
        if (ch43.isSelected()) window_log_allow_str += "*" + ch43.getActionCommand() + "*";
        if (ch44.isSelected()) window_log_allow_str += "*" + ch44.getActionCommand() + "*";
        if (ch45.isSelected()) window_log_allow_str += "*" + ch45.getActionCommand() + "*";
        if (ch46.isSelected()) window_log_allow_str += "*" + ch46.getActionCommand() + "*";
        return window_log_allow_str;
    }


    /**
     * Adds one restriction entry through a chain of modal dialogs. Cancelling any of them returns
     * null and stops the chain without changing the list. An entry is a type letter followed by
     * "start,stop", e.g. "A<start>,<stop>". The IP text is stored as typed; nothing here checks
     * its form.
     */
    public void add_ip_restriction_buttonActionPerformed(ActionEvent e) {

        // Stays true unless "After" is chosen. The dialog offers only the two listed values.
        boolean insert_before = true;
        Object[] possibleValues = {"Before", "After"};
        Object selectedValue = JOptionPane.showInputDialog(null,
                "Insert before/after selection?", "BGFTP IP Insert",
                JOptionPane.INFORMATION_MESSAGE, null,
                possibleValues, possibleValues[0]);
        if (selectedValue != null) {
            String the_result = (String) selectedValue;
            if (the_result.equals("Before"))
                insert_before = true;
            else if (the_result.equals("After"))
                insert_before = false;

            Object[] possibleValues2 = {"Allow", "Deny", "Ban"};
            selectedValue = JOptionPane.showInputDialog(null,
                    "Choose one", "BGFTP IPs",
                    JOptionPane.INFORMATION_MESSAGE, null,
                    possibleValues2, possibleValues2[0]);

            if (selectedValue != null) {
                // If none of the branches below matches, the entry is stored with no type letter.
                String add_str = "";
                the_result = (String) selectedValue;
                if (the_result.equals("Allow"))
                    add_str = "A";
                else if (the_result.equals("Deny"))
                    add_str = "D";
                else if (the_result.equals("Ban"))
                    add_str = "D";

                String inputValue1 = (String) JOptionPane.showInputDialog(null,
                        "Please enter a starting IP:",
                        "BGFTP IPs!", JOptionPane.ERROR_MESSAGE,
                        null, null, null);
                if (inputValue1 != null) {
                    add_str += inputValue1;
                    // The stop prompt is prefilled with the start value, so a single-address range
                    // only needs confirming.
                    String inputValue2 = (String) JOptionPane.showInputDialog(null,
                            "Please enter a stopping IP:",
                            "BGFTP IPs!", JOptionPane.ERROR_MESSAGE,
                            null, null, inputValue1);

                    if (inputValue2 != null) {
                        add_str += "," + inputValue2;
                        // -1 when nothing is selected.
                        int  loc = ip_list_field.getSelectedIndex();

                        // With no selection, "Before" puts the entry at the top of the list.
                        // "After" puts it second, or first when the list is empty.
                        if (loc < 0)
                            loc = 0;

                        // Before: the new entry takes the selected row's index and pushes that row
                        // down one place.
                        if (insert_before)
                            ip_restrictions_model.insertElementAt(add_str, loc);
                        else
                            // an empty list has no position after the first entry
                            ip_restrictions_model.insertElementAt(add_str, Math.min(loc + 1, ip_restrictions_model.size()));
                    }
                }
            }
        }
    }


    /**
     * Rewrites the selected entry in place, keeping its row. With no selection this does nothing.
     */
    public void edit_ip_restriction_buttonActionPerformed(ActionEvent e) {

        if (ip_list_field.getSelectedValue() != null) {
            // Entries starting with "T" can only be removed. This branch changes nothing.
            if (ip_list_field.getSelectedValue().toString().startsWith("T")) {
                JOptionPane.showMessageDialog(this,
                        "You cannot edit a temp ban...only delete it.",
                        "Alert",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                Object[] possibleValues2 = {"Allow", "Deny"};
                // Index into possibleValues2. An entry starting with "D" preselects Deny; any
                // other letter preselects Allow.
                int id = 0;
                if (ip_list_field.getSelectedValue().toString().startsWith("D"))
                    id = 1;

                Object selectedValue = JOptionPane.showInputDialog(null,
                        "Choose one", "BGFTP IPs",
                        JOptionPane.INFORMATION_MESSAGE, null,
                        possibleValues2, possibleValues2[id]);

                if (selectedValue != null) {
                    String add_str = "";
                    String the_result = (String) selectedValue;
                    if (the_result.equals("Allow"))
                        add_str = "A";
                    else if (the_result.equals("Deny"))
                        add_str = "D";
                    else if (the_result.equals("Ban"))
                        add_str = "D";

                    // Parsing expects the entry layout written by the add handler: one type
                    // letter, then start, a comma, and stop. Everything after the first comma
                    // becomes stop_ip.
                    String start_ip = ip_list_field.getSelectedValue().toString().substring(1,
                            ip_list_field.getSelectedValue().toString().indexOf(","));
                    String stop_ip = ip_list_field.getSelectedValue().toString().substring(
                            ip_list_field.getSelectedValue().toString().indexOf(",") + 1);

                    String inputValue1 = (String) JOptionPane.showInputDialog(null,
                            "Please set the starting IP:",
                            "BGFTP IPs!", JOptionPane.ERROR_MESSAGE,
                            null, null, start_ip);
                    // Cancelling either IP prompt leaves the original entry untouched.
                    if (inputValue1 != null) {
                        add_str += inputValue1;
                        String inputValue2 = (String) JOptionPane.showInputDialog(null,
                                "Please set the stopping IP:",
                                "BGFTP IPs!", JOptionPane.ERROR_MESSAGE,
                                null, null, stop_ip);

                        if (inputValue2 != null) {
                            add_str += "," + inputValue2;
                            // The index is read only now, after the dialogs close. The dialogs are
                            // modal with a null owner.
                            ip_restrictions_model.setElementAt(add_str, ip_list_field.getSelectedIndex());
                        }
                    }
                }
            }
        }
    }


    /**
     * Deletes the selected row. With no selection this does nothing. Temp bans ("T") can be
     * removed here even though the edit handler refuses them.
     */
    public void remove_ip_restriction_buttonActionPerformed(ActionEvent e) {
        if (ip_list_field.getSelectedValue() != null)
            ip_restrictions_model.removeElementAt(ip_list_field.getSelectedIndex());
    }


  public void filename_filters_addActionPerformed( ActionEvent e ) {
    Object[] possibleValues = {"(Listing) Starts With",
                               "(Listing) Contains",
                               "(Listing) Ends With",
                               "(Rename) Starts With",
                               "(Rename) Contains",
                               "(Rename) Ends With",
                               "(Upload) Starts With",
                               "(Upload) Contains",
                               "(Upload) Ends With",
                               "(Download) Starts With",
                               "(Download) Contains",
                               "(Download) Ends With"};
    Object selectedValue = JOptionPane.showInputDialog(null,
                                                       "Choose one", "Stop Options",
                                                       JOptionPane.INFORMATION_MESSAGE, null,
                                                       possibleValues, possibleValues[0]);
    if ( selectedValue != null ) {
      String add_str = ":";
      String the_result = (String)selectedValue;
      // These labels must match the entries of possibleValues exactly. If a label is renamed in
      // only one place, no code is appended and the line starts with "::".
      if ( the_result.equals("(Listing) Starts With") ) {
        add_str = add_str+"LS";
      }
      else if ( the_result.equals("(Listing) Contains") ) {
        add_str = add_str+"LC";
      }
      else if ( the_result.equals("(Listing) Ends With") ) {
        add_str = add_str+"LE";
      }
      else if ( the_result.equals("(Rename) Starts With") ) {
        add_str = add_str+"RS";
      }
      else if ( the_result.equals("(Rename) Contains") ) {
        add_str = add_str+"RC";
      }
      else if ( the_result.equals("(Rename) Ends With") ) {
        add_str = add_str+"RE";
      }
      else if ( the_result.equals("(Upload) Starts With") ) {
        add_str = add_str+"US";
      }
      else if ( the_result.equals("(Upload) Contains") ) {
        add_str = add_str+"UC";
      }
      else if ( the_result.equals("(Upload) Ends With") ) {
        add_str = add_str+"UE";
      }
      else if ( the_result.equals("(Download) Starts With") ) {
        add_str = add_str+"DS";
      }
      else if ( the_result.equals("(Download) Contains") ) {
        add_str = add_str+"DC";
      }
      else if ( the_result.equals("(Download) Ends With") ) {
        add_str = add_str+"DE";
      }
      String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter the text:","BGFTP Filters!", JOptionPane.ERROR_MESSAGE, null, null, null);
      if ( inputValue != null ) {
        // Each filter is one line of the form ":<code>:<text>;". For example, "(Upload) Ends With"
        // with the text ".tmp" gives ":UE:.tmp;". The two-letter codes are the action letter
        // followed by S, C or E.
        add_str = add_str+":"+inputValue+';';
        // trim() drops the leading CRLF when the field was empty, so the first filter does not
        // start with a blank line.
        filename_filters_field.setText((filename_filters_field.getText()+CRLF+add_str).trim());
      }
    }
  }


  // Reads an int setting, falling back to the server defaults and storing the default.
  public int IG(String data) {
    int x = 0;

    try {
      // A missing key makes getProperty return null and parseInt throw, as does a non-numeric
      // value. Either way the default is used instead.
      x = Integer.parseInt(item.getProperty(data));
    }
    catch (Exception ex) {
      x = Integer.parseInt(server_status_frame.real_server_status_obj.default_settings.getProperty(data));
      // The default is written back so later reads and saves find the key in `item`. If the
      // default is also missing or not numeric, the exception reaches the caller.
      item.put(data, String.valueOf(x));
    }

    return x;
  }


  // Reads a String setting, falling back to the server defaults and storing the default.
  public String SG(String data) {
    String return_data = "";

    // The sentinel stands for "absent". A stored value that literally equals "<NOT FOUND>" is also
    // replaced by the default.
    return_data = item.getProperty(data, "<NOT FOUND>");
    if ( return_data.equals("<NOT FOUND>") ) {
      return_data = server_status_frame.real_server_status_obj.default_settings.getProperty(data);
      // A default must exist for every key read here, because a Properties object cannot store a
      // null value.
      item.put(data, return_data);
    }

    return return_data;
  }


  // Reads a boolean setting, falling back to the server defaults and storing the default.
  public boolean BG(String data) {
    boolean test = false;

    try {
      // Only a missing key (null here) falls back to the defaults. Any stored value other than
      // "true", including "TRUE", reads as false and is not replaced.
      test = item.getProperty(data).equals("true");
    }
    catch (Exception ex) {
      test = server_status_frame.real_server_status_obj.default_settings.getProperty(data).equals("true");
      item.put(data, String.valueOf(test));
    }

    return test;
  }


  public void vars_listValueChanged( ListSelectionEvent e ) {
    if ( vars_list.getSelectedValue() != null ) {
      try {
        // Lookup failures are ignored, but the editing controls below are still enabled.
        var_text.setText(item.getProperty(vars_list.getSelectedValue().toString()));
      }
      catch (Exception ex) {
      }
      var_text.setEnabled(true);
      apply_var_button.setEnabled(true);
      pick_sound_button.setEnabled(true);
      pick_mirror_button.setEnabled(true);
    }
  }


  public void add_var_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a %variable%:","BGFTP Variables!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      if ( inputValue.startsWith("%") && inputValue.endsWith("%") ) {
        vars_list_model.addElement(inputValue);
        // The key is the variable including its percent signs, for example "%HOME%". Adding a name
        // that already exists puts a second list entry and resets the stored value to "".
        item.put(inputValue, "");
      }
      else {
        JOptionPane.showMessageDialog(this, "Variable must start and end with '%'.",
                                      "Alert", JOptionPane.ERROR_MESSAGE);
      }
    }
  }


  public void remove_var_buttonActionPerformed( ActionEvent e ) {
    if ( vars_list.getSelectedIndex() >= 0 ) {
      // The key is read from the selection before the element is removed. After removeElementAt
      // the selection no longer points at this entry.
      item.remove(vars_list.getSelectedValue().toString());
      vars_list_model.removeElementAt(vars_list.getSelectedIndex());
      var_text.setText("");
    }
  }


  public void apply_var_buttonActionPerformed( ActionEvent e ) {
    if ( vars_list.getSelectedIndex() >= 0 ) {
      item.put(vars_list.getSelectedValue().toString(), var_text.getText());
    }
  }


  public void remove_dir_cache_buttonActionPerformed( ActionEvent e ) {
    if ( dir_cache_list.getSelectedIndex() >= 0 ) {
      // Each list entry is the full property key, with no prefix.
      item.remove(dir_cache_list.getSelectedValue().toString());
      dir_cache_list_model.removeElementAt(dir_cache_list.getSelectedIndex());
    }
  }


  public void add_file_verifier_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter an extension in the form '.XXX':","BGFTP File Verifier!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      if ( inputValue.startsWith(".") ) {
        file_verifier_list_model.addElement(inputValue);
        // The extension is stored with a prefix, so ".txt" becomes the key "file_verifier_.txt".
        // Remove must build the same key.
        item.put("file_verifier_"+inputValue, "");
      }
      else {
        JOptionPane.showMessageDialog(this, "Verifier must start with a '.'!",
                                      "Alert", JOptionPane.ERROR_MESSAGE);
      }
    }
  }


  public void remove_file_verifier_buttonActionPerformed( ActionEvent e ) {
    if ( file_verifier_list.getSelectedIndex() >= 0 ) {
      item.remove("file_verifier_"+file_verifier_list.getSelectedValue().toString());
      file_verifier_list_model.removeElementAt(file_verifier_list.getSelectedIndex());
      file_verifier_type_field.setText("");
      file_verifier_creator_field.setText("");
      file_verifier_data1_field.setText("");
      file_verifier_data2_field.setText("");
      file_verifier_data3_field.setText("");
      file_verifier_data4_field.setText("");
      file_verifier_data5_field.setText("");
    }
  }


  public void email_add_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a name for this item:","BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      email_list_model.addElement(inputValue);
      Properties saver = new Properties();
      saver.put("command","EMAIL");
      saver.put("name", inputValue);
      // An existing event with the same name is replaced by this empty one, while the list shows
      // the name twice.
      item.put("EVENT:EMAIL:"+inputValue, saver);
    }
  }


  public void email_remove_buttonActionPerformed( ActionEvent e ) {
    if ( event_email_list.getSelectedIndex() >= 0 ) {
      item.remove("EVENT:EMAIL:"+event_email_list.getSelectedValue().toString());
      email_list_model.removeElementAt(event_email_list.getSelectedIndex());
      email_user_data.setText("");
      email_dir_data.setText("");
      email_command_data.setSelectedIndex(0);
      email_to_data.setText("");
      email_from_data.setText("");
      email_subject_data.setText("");
      email_body_data.setText("");
      email_smtp_data.setText("");
      email_username_data.setText("");
      email_password_data.setText("");
    }
  }


  public void email_copy_button_actionPerformed( ActionEvent e ) {
    if ( event_email_list.getSelectedIndex() >= 0 ) {
      String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a name for this copy:","BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
      if ( inputValue != null ) {
        Properties saver = (Properties)item.get("EVENT:EMAIL:"+event_email_list.getSelectedValue().toString());
        // The clone keeps edits to the copy from changing the original. Its values are Strings, so
        // a shallow copy is enough.
        saver = (Properties)saver.clone();
        email_list_model.addElement(inputValue);
        // The "name" entry is overwritten so the copy reports its own name rather than the
        // source's.
        saver.put("name",inputValue);
        item.put("EVENT:EMAIL:"+inputValue, saver);
      }
    }
  }


  public void email_apply_buttonActionPerformed( ActionEvent e ) {
    if ( event_email_list.getSelectedIndex() >= 0 ) {
      Properties saver = (Properties)item.get("EVENT:EMAIL:"+event_email_list.getSelectedValue().toString());
      String the_user_data1 = email_user_data.getText();
      if (the_user_data1.equals("")) the_user_data1 = "null";
      String the_user_data2 = email_dir_data.getText();
      if ( the_user_data2.equals("") ) the_user_data2 = "null";
      String the_user_data3 = email_command_data.getSelectedItem().toString();
      // The labels are stored as FTP command names: Login becomes PASS, Upload STOR, Download
      // RETR, Disconnect QUIT. event_email_listValueChanged reverses this mapping, so the two must
      // be kept in sync. Other combo entries are stored unchanged.
      if ( the_user_data3.equals("Login") ) {
        the_user_data3 = "PASS";
      }
      else if ( the_user_data3.equals("Upload") ) {
        the_user_data3 = "STOR";
      }
      else if ( the_user_data3.equals("Download") ) {
        the_user_data3 = "RETR";
      }
      else if ( the_user_data3.equals("Disconnect") ) {
        the_user_data3 = "QUIT";
        // The field is cleared before line 285 reads it, so a QUIT event is always stored with an
        // empty directory.
        email_dir_data.setText("");
      }
      if ( the_user_data3.equals("") ) the_user_data3 = "null";
      // The raw field texts are stored here, so an empty user field is saved as "".
      saver.put("email_user_data",email_user_data.getText());
      saver.put("email_dir_data",email_dir_data.getText());
      saver.put("email_command_data",the_user_data3);
      saver.put("to",email_to_data.getText());
      saver.put("from",email_from_data.getText());
      saver.put("subject",email_subject_data.getText());
      saver.put("body",email_body_data.getText());
      saver.put("smtp_server",email_smtp_data.getText());
      saver.put("user_name",email_username_data.getText());
      saver.put("user_pass",email_password_data.getText());
    }
  }


  public void event_email_listValueChanged( ListSelectionEvent e ) {
    if ( event_email_list.getSelectedValue() != null ) {
      // The selection must have an entry under the EVENT:EMAIL: key; otherwise `refresher` is
      // null.
      Properties refresher = (Properties)item.get("EVENT:EMAIL:"+event_email_list.getSelectedValue().toString());
      email_user_data.setText(refresher.getProperty("email_user_data",""));
      email_dir_data.setText(refresher.getProperty("email_dir_data",""));
      String sel_item = refresher.getProperty("email_command_data","");
      if ( sel_item.equals("PASS") ) {
        sel_item = "Login";
      }
      else if ( sel_item.equals("STOR") ) {
        sel_item = "Upload";
      }
      else if ( sel_item.equals("RETR") ) {
        sel_item = "Download";
      }
      else if ( sel_item.equals("QUIT") ) {
        sel_item = "Disconnect";
      }
      // In a non-editable combo, a stored command that matches no item leaves the previous
      // selection showing.
      email_command_data.setSelectedItem(sel_item);
      email_to_data.setText(refresher.getProperty("to",""));
      email_from_data.setText(refresher.getProperty("from",""));
      email_subject_data.setText(refresher.getProperty("subject",""));
      email_body_data.setText(refresher.getProperty("body",""));
      email_smtp_data.setText(refresher.getProperty("smtp_server",""));
      email_username_data.setText(refresher.getProperty("user_name",""));
      email_password_data.setText(refresher.getProperty("user_pass",""));
      email_user_data.setEnabled(true);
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


  public void test_email_buttonActionPerformed( ActionEvent e ) {
    // The test uses the current field contents, not the stored event, so it works before Apply is
    // pressed.
    String results = common_code.send_mail(SG("server_ip"),
                                                            "%No Data...only a test%",
                                                            email_to_data.getText(),
                                                            "",
                                                            "",
                                                            email_from_data.getText(),
                                                            email_subject_data.getText(),
                                                            email_body_data.getText(),
                                                            email_smtp_data.getText(),
                                                            email_username_data.getText(),
                                                            email_password_data.getText(),
                                                            null,
                                                            email_body_data.getText());
    // Whatever send_mail returns, success or failure text, is shown to the user.
    JOptionPane.showMessageDialog(null, results,
                                  "Alert", JOptionPane.ERROR_MESSAGE);
  }


  public void log_add_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a name for this item:","BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      log_list_model.addElement(inputValue);
      Properties saver = new Properties();
      saver.put("command","ADD_LOG");
      saver.put("name", inputValue);
      // Same key scheme as the email events, with the command "ADD_LOG". A duplicate name replaces
      // the stored event.
      item.put("EVENT:ADD_LOG:"+inputValue, saver);
    }
  }


  public void log_remove_buttonActionPerformed( ActionEvent e ) {
    if ( event_log_list.getSelectedIndex() >= 0 ) {
      // The key must match the one built in log_add_buttonActionPerformed exactly.
      item.remove("EVENT:ADD_LOG:"+event_log_list.getSelectedValue().toString());
      log_list_model.removeElementAt(event_log_list.getSelectedIndex());
      log_search_data.setText("");
      log_data.setText("");
    }
  }


  public void log_apply_buttonActionPerformed( ActionEvent e ) {
    if ( event_log_list.getSelectedIndex() >= 0 ) {
      Properties saver = (Properties)item.get("EVENT:ADD_LOG:"+event_log_list.getSelectedValue().toString());
      // Only "search" and "data" are stored for log events; "command" and "name" are kept from
      // creation.
      saver.put("search",log_search_data.getText());
      saver.put("data",log_data.getText());
    }
  }


  public void event_log_listValueChanged( ListSelectionEvent e ) {
    if ( event_log_list.getSelectedValue() != null ) {
      Properties refresher = (Properties)item.get("EVENT:ADD_LOG:"+event_log_list.getSelectedValue().toString());
      log_search_data.setText(refresher.getProperty("search",""));
      log_data.setText(refresher.getProperty("data",""));
      log_search_data.setEnabled(true);
      log_data.setEnabled(true);
      log_apply_button.setEnabled(true);
    }
  }


  public void beep_add_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a name for this item:","BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      beep_list_model.addElement(inputValue);
      Properties saver = new Properties();
      saver.put("command","BEEP");
      saver.put("name", inputValue);
      // Beep events use the same key scheme, with the command "BEEP".
      item.put("EVENT:BEEP:"+inputValue, saver);
    }
  }


  public void beep_remove_dataActionPerformed( ActionEvent e ) {
    if ( event_beep_list.getSelectedIndex() >= 0 ) {
      item.remove("EVENT:BEEP:"+event_beep_list.getSelectedValue().toString());
      beep_list_model.removeElementAt(event_beep_list.getSelectedIndex());
      beep_search_data.setText("");
      beep_data.setText("");
    }
  }


  public void beep_apply_buttonActionPerformed( ActionEvent e ) {
    if ( event_beep_list.getSelectedIndex() >= 0 ) {
      Properties saver = (Properties)item.get("EVENT:BEEP:"+event_beep_list.getSelectedValue().toString());
      // Beep events also store only "search" and "data".
      saver.put("search",beep_search_data.getText());
      saver.put("data",beep_data.getText());
    }
  }


  public void event_beep_listValueChanged( ListSelectionEvent e ) {
    if ( event_beep_list.getSelectedValue() != null ) {
      Properties refresher = (Properties)item.get("EVENT:BEEP:"+event_beep_list.getSelectedValue().toString());
      beep_search_data.setText(refresher.getProperty("search",""));
      beep_data.setText(refresher.getProperty("data",""));
      beep_search_data.setEnabled(true);
      beep_data.setEnabled(true);
      beep_apply_button.setEnabled(true);
    }
  }


  public void file_add_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a name for this item:","BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      file_list_model.addElement(inputValue);
      Properties saver = new Properties();
      saver.put("command","FILE_IO");
      saver.put("name", inputValue);
      // File events use the same key scheme, with the command "FILE_IO".
      item.put("EVENT:FILE_IO:"+inputValue, saver);
    }
  }


  public void file_remove_buttonActionPerformed( ActionEvent e ) {
    if ( event_file_list.getSelectedIndex() >= 0 ) {
      item.remove("EVENT:FILE_IO:"+event_file_list.getSelectedValue().toString());
      file_list_model.removeElementAt(event_file_list.getSelectedIndex());
      file_search_data.setText("");
      file_path_data.setText("");
      // This resets to the same Copy default that event_file_listValueChanged shows for an entry
      // with no type.
      file_copy_radio.setSelected(true);
      file_move_radio.setSelected(false);
      file_delete_radio.setSelected(false);
    }
  }


  public void file_apply_buttonActionPerformed( ActionEvent e ) {
    if ( event_file_list.getSelectedIndex() >= 0 ) {
      Properties saver = (Properties)item.get("EVENT:FILE_IO:"+event_file_list.getSelectedValue().toString());
      saver.put("search",file_search_data.getText());
      saver.put("path",file_path_data.getText());
      // If no radio is selected, the type is stored as "".
      String type = "";
      if ( file_copy_radio.isSelected() ) {
        type = "COPY";
      }
      else if ( file_move_radio.isSelected() ) {
        type = "MOVE";
      }
      else if ( file_delete_radio.isSelected() ) {
        type = "DELETE";
      }
      saver.put("type",type);
    }
  }


  public void event_file_listValueChanged( ListSelectionEvent e ) {
    if ( event_file_list.getSelectedValue() != null ) {
      Properties refresher = (Properties)item.get("EVENT:FILE_IO:"+event_file_list.getSelectedValue().toString());
      file_search_data.setText(refresher.getProperty("search",""));
      file_path_data.setText(refresher.getProperty("path",""));
      String type = refresher.getProperty("type","");
      // The radios are reset to Copy first, so an entry with a missing or unknown type shows Copy
      // rather than the previous entry's choice.
      file_copy_radio.setSelected(true);
      file_move_radio.setSelected(false);
      file_delete_radio.setSelected(false);
      if ( type.equals("COPY") ) {
        file_copy_radio.setSelected(true);
      }
      else if ( type.equals("MOVE") ) {
        file_move_radio.setSelected(true);
      }
      else if ( type.equals("DELETE") ) {
        file_delete_radio.setSelected(true);
      }
      file_search_data.setEnabled(true);
      file_path_data.setEnabled(true);
      file_copy_radio.setEnabled(true);
      file_move_radio.setEnabled(true);
      file_delete_radio.setEnabled(true);
      file_apply_button.setEnabled(true);
    }
  }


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
		int input_value=JOptionPane.YES_OPTION; //for yes/no

		// When the servers are already stopped there is no prompt, and input_value stays
		// YES_OPTION, so the add goes ahead.
		if (!servers_stopped) {
			input_value = JOptionPane.showConfirmDialog(null, "Before you can do this all servers must be stopped.  Is this OK?\r\n(They will be started again when you exit the preferences.)",	"Servers?",JOptionPane.YES_NO_OPTION);
		}

		if (input_value == JOptionPane.YES_OPTION) {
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
		int input_value=JOptionPane.YES_OPTION;	//for yes/no

		if (!server_list.isSelectionEmpty()) {
			if (!servers_stopped) {
				input_value = JOptionPane.showConfirmDialog(null, "Before you can do this all servers must be stopped.  Is this OK?\r\n(They will be started again when you exit the preferences)",	"Servers?",JOptionPane.YES_NO_OPTION);
			}
			if (input_value == JOptionPane.YES_OPTION) {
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
						String the_val = item.getProperty(vars_list_model.elementAt(x).toString(),"");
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
					String the_val = item.getProperty(vars_list_model.elementAt(x).toString(),"");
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
            int input_value = JOptionPane.YES_OPTION;
            // The stop confirmation is asked only once. After the first Yes, servers_stopped stays
            // true and later selections load without a prompt.
            if(!servers_stopped)
                input_value = JOptionPane.showConfirmDialog(null, "Before you can edit these, all servers must be stopped.  Is this OK?\r\n(They will be started again when you exit the preferences.)", "Servers?", JOptionPane.YES_NO_OPTION);
            // On No, the edit fields keep showing the previously loaded item.
            if(input_value == JOptionPane.YES_OPTION){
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
            if(input_value == JOptionPane.YES_OPTION){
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

}
