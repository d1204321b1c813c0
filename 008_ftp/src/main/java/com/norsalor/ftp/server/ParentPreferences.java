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

// Base of the preferences dialog: holds the Swing components and state used by
// the dialog's tabs and settings panels.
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
	 */
	protected JCheckBox ch44;
	protected JCheckBox ch45;
	protected JCheckBox ch46;
	protected JCheckBox c44;
	protected JCheckBox c45;
	protected JCheckBox c46;

}
