package com.norsalor.ftp.server;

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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Abstract dialog holding the preferences widgets as package-visible fields, so subclasses and
 * code in the same package can read and fill them. Most panels use a null layout, so the pixel
 * bounds set in jb2Init are the only thing deciding where each widget appears.
 */
public abstract class ParentPreferences extends JDialog {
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
   JLabel rendezvousLabel;
   JTextField rendezvous_name;
   JLabel web_wait_timeoutLabel;
   JTextField web_wait_timeout_field;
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
    * The ch checkboxes are placed on the To_The_Server_Window panel and the c checkboxes on
    * To_The_Log_File in jb2Init.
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
      // Font style 0 is Font.PLAIN. Labels and lists use 12 point, while most entry fields below
      // use 10 point.
      this.vars_list.setFont(new Font("Arial", 0, 12));
      // 0 is ListSelectionModel.SINGLE_SELECTION. At most one variable is selected at a time, so a
      // handler reading the selection sees one entry or none.
      this.vars_list.setSelectionMode(0);
      this.add_var_button.setAlignmentY(0.0F);
      this.add_var_button.setToolTipText("Add a new variable.");
      this.add_var_button.setVisible(true);
      // 4 is SwingConstants.RIGHT: the button text sits to the right of any icon.
      this.add_var_button.setHorizontalTextPosition(4);
      this.add_var_button.setRolloverEnabled(false);
      this.add_var_button.setFont(new Font("Arial", 0, 12));
      this.add_var_button.setText("Add");
      this.remove_var_button.setAlignmentY(0.0F);
      this.remove_var_button.setToolTipText("Remove this variable from the list.");
      this.remove_var_button.setVisible(true);
      this.remove_var_button.setHorizontalTextPosition(4);
      this.remove_var_button.setRolloverEnabled(false);
      this.remove_var_button.setFont(new Font("Arial", 0, 12));
      this.remove_var_button.setText("Remove");
      this.pick_sound_button.setAlignmentY(0.0F);
      this.pick_sound_button.setToolTipText("Pick a sound to be played when this command happens.");
      this.pick_sound_button.setVisible(true);
      this.pick_sound_button.setHorizontalTextPosition(4);
      this.pick_sound_button.setRolloverEnabled(false);
      this.pick_sound_button.setFont(new Font("Arial", 0, 12));
      this.pick_sound_button.setText("Attach Sound");
      this.apply_var_button.setAlignmentY(0.0F);
      this.apply_var_button.setToolTipText("Save the changes to this variable.");
      this.apply_var_button.setVisible(true);
      this.apply_var_button.setHorizontalTextPosition(4);
      this.apply_var_button.setRolloverEnabled(false);
      this.apply_var_button.setFont(new Font("Arial", 0, 12));
      this.apply_var_button.setText("Apply");
      this.var_text_pane.setVisible(true);
      // Word-style wrapping together with line wrap makes long values break between words. Without
      // both, a long line widens the text area inside its scroll pane and needs horizontal
      // scrolling.
      this.var_text.setWrapStyleWord(true);
      this.var_text.setLineWrap(true);
      this.var_text.setVisible(true);
      this.var_text.setFont(new Font("Arial", 0, 12));
      this.quick_find_button.setAlignmentY(0.0F);
      this.quick_find_button.setToolTipText("Quick Find!");
      this.quick_find_button.setVisible(true);
      this.quick_find_button.setHorizontalTextPosition(4);
      this.quick_find_button.setRolloverEnabled(false);
      this.quick_find_button.setFont(new Font("Arial", 0, 12));
      this.quick_find_button.setText("Find...");
      this.quick_find_again_button.setAlignmentY(0.0F);
      this.quick_find_again_button.setToolTipText("Quick Find (again)!");
      this.quick_find_again_button.setVisible(true);
      this.quick_find_again_button.setHorizontalTextPosition(4);
      this.quick_find_again_button.setRolloverEnabled(false);
      this.quick_find_again_button.setFont(new Font("Arial", 0, 12));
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
      this.event_email_list.setFont(new Font("Arial", 0, 12));
      this.event_email_list.setSelectionMode(0);
      this.email_add_button.setAlignmentY(0.0F);
      this.email_add_button.setToolTipText("Add a new email event.");
      this.email_add_button.setVisible(true);
      this.email_add_button.setHorizontalTextPosition(4);
      this.email_add_button.setRolloverEnabled(false);
      this.email_add_button.setFont(new Font("Arial", 0, 12));
      this.email_add_button.setText("Add");
      this.email_remove_button.setAlignmentY(0.0F);
      this.email_remove_button.setToolTipText("Remove this email event from the list.");
      this.email_remove_button.setVisible(true);
      // Remove is 90 wide and starts at x 148. It ends at 238, matching the right edge of the list
      // pane below it.
      this.email_remove_button.setSize(new Dimension(90, 20));
      this.email_remove_button.setHorizontalTextPosition(4);
      this.email_remove_button.setRolloverEnabled(false);
      this.email_remove_button.setFont(new Font("Arial", 0, 12));
      this.email_remove_button.setText("Remove");
      this.email_remove_button.setLocation(new Point(148, 8));
      this.email_apply_button.setAlignmentY(0.0F);
      this.email_apply_button.setToolTipText("Save the changes to this variable.");
      this.email_apply_button.setVisible(true);
      this.email_apply_button.setHorizontalTextPosition(4);
      this.email_apply_button.setRolloverEnabled(false);
      this.email_apply_button.setFont(new Font("Arial", 0, 12));
      this.email_apply_button.setText("Apply");
      this.email_body_pane.setVisible(true);
      this.email_body_data.setVisible(true);
      this.email_body_data.setFont(new Font("Arial", 0, 12));
      this.FTPUsernameLabel.setVisible(true);
      this.FTPUsernameLabel.setText("FTP Username:");
      this.FTPUsernameLabel.setForeground(Color.black);
      this.FTPUsernameLabel.setFont(new Font("Arial", 0, 12));
      this.emailToLabel.setVisible(true);
      this.emailToLabel.setText("To:");
      this.emailToLabel.setForeground(Color.black);
      this.emailToLabel.setFont(new Font("Arial", 0, 12));
      this.email_to_data.setVisible(true);
      this.email_to_data.setFont(new Font("Arial", 0, 10));
      this.email_from_data.setVisible(true);
      this.email_from_data.setFont(new Font("Arial", 0, 10));
      this.emailFromLabel.setVisible(true);
      this.emailFromLabel.setText("From:");
      this.emailFromLabel.setForeground(Color.black);
      this.emailFromLabel.setFont(new Font("Arial", 0, 12));
      this.email_subject_data.setVisible(true);
      this.email_subject_data.setFont(new Font("Arial", 0, 10));
      this.emailSubjectLabel.setVisible(true);
      this.emailSubjectLabel.setText("Subject:");
      this.emailSubjectLabel.setForeground(Color.black);
      this.emailSubjectLabel.setFont(new Font("Arial", 0, 12));
      this.jLabel29.setVisible(true);
      this.jLabel29.setText("Body:");
      this.jLabel29.setForeground(Color.black);
      this.jLabel29.setFont(new Font("Arial", 0, 12));
      this.jLabel30.setVisible(true);
      this.jLabel30.setText("SMTP Server:");
      this.jLabel30.setForeground(Color.black);
      this.jLabel30.setFont(new Font("Arial", 0, 12));
      this.email_smtp_data.setVisible(true);
      this.email_smtp_data.setFont(new Font("Arial", 0, 10));
      this.jLabel31.setVisible(true);
      this.jLabel31.setText("User:");
      this.jLabel31.setForeground(Color.black);
      this.jLabel31.setFont(new Font("Arial", 0, 12));
      this.email_username_data.setVisible(true);
      this.email_username_data.setFont(new Font("Arial", 0, 10));
      this.jLabel32.setVisible(true);
      this.jLabel32.setText("Pass:");
      this.jLabel32.setForeground(Color.black);
      this.jLabel32.setFont(new Font("Arial", 0, 12));
      this.email_password_data.setVisible(true);
      this.test_email_button.setAlignmentY(0.0F);
      this.test_email_button.setToolTipText("Tests the SMTP server to see if a message can be sent.");
      this.test_email_button.setVisible(true);
      this.test_email_button.setHorizontalTextPosition(4);
      this.test_email_button.setRolloverEnabled(false);
      this.test_email_button.setFont(new Font("Arial", 0, 12));
      this.test_email_button.setText("Test Server");
      this.email_dir_data.setVisible(true);
      this.email_dir_data.setFont(new Font("Arial", 0, 10));
      this.FTPUsersDirLabel.setVisible(true);
      this.FTPUsersDirLabel.setText("FTP User's Dir:");
      this.FTPUsersDirLabel.setForeground(Color.black);
      this.FTPUsersDirLabel.setFont(new Font("Arial", 0, 12));
      this.FTPCommandLabel.setVisible(true);
      this.FTPCommandLabel.setText("Event:");
      this.FTPCommandLabel.setForeground(Color.black);
      this.FTPCommandLabel.setFont(new Font("Arial", 0, 12));
      Log.setVisible(false);
      Log.setLayout(null);
      // Same geometry as the Email list: the pane at (8, 28), 230 by 280, sits under Add at (8, 8)
      // and Remove at (148, 8).
      this.jScrollPane4.setSize(new Dimension(230, 280));
      this.jScrollPane4.setLocation(new Point(8, 28));
      this.jScrollPane4.setVisible(true);
      this.event_log_list.setVisible(true);
      this.event_log_list.setFont(new Font("Arial", 0, 12));
      this.event_log_list.setSelectionMode(0);
      this.log_add_button.setAlignmentY(0.0F);
      this.log_add_button.setToolTipText("Add a new variable.");
      this.log_add_button.setVisible(true);
      this.log_add_button.setSize(new Dimension(80, 20));
      this.log_add_button.setHorizontalTextPosition(4);
      this.log_add_button.setRolloverEnabled(false);
      this.log_add_button.setFont(new Font("Arial", 0, 12));
      this.log_add_button.setText("Add");
      this.log_add_button.setLocation(new Point(8, 8));
      this.log_remove_button.setAlignmentY(0.0F);
      this.log_remove_button.setToolTipText("Remove this variable from the list.");
      this.log_remove_button.setVisible(true);
      this.log_remove_button.setSize(new Dimension(90, 20));
      this.log_remove_button.setHorizontalTextPosition(4);
      this.log_remove_button.setRolloverEnabled(false);
      this.log_remove_button.setFont(new Font("Arial", 0, 12));
      this.log_remove_button.setText("Remove");
      this.log_remove_button.setLocation(new Point(148, 8));
      this.log_apply_button.setAlignmentY(0.0F);
      this.log_apply_button.setToolTipText("Save the changes to this variable.");
      this.log_apply_button.setVisible(true);
      this.log_apply_button.setSize(new Dimension(80, 20));
      this.log_apply_button.setHorizontalTextPosition(4);
      this.log_apply_button.setRolloverEnabled(false);
      this.log_apply_button.setFont(new Font("Arial", 0, 12));
      this.log_apply_button.setText("Apply");
      // Apply sits at x 388 with width 80 and ends at 468. That matches the right edge of the
      // search and log fields (298 + 170 = 468).
      this.log_apply_button.setLocation(new Point(388, 88));
      this.log_search_data.setVisible(true);
      this.log_search_data.setSize(new Dimension(170, 20));
      this.log_search_data.setFont(new Font("Arial", 0, 10));
      this.log_search_data.setLocation(new Point(298, 18));
      this.jLabel9.setSize(new Dimension(60, 20));
      this.jLabel9.setLocation(new Point(248, 18));
      this.jLabel9.setVisible(true);
      this.jLabel9.setText("Search:");
      this.jLabel9.setForeground(Color.black);
      this.jLabel9.setFont(new Font("Arial", 0, 12));
      this.log_data.setVisible(true);
      this.log_data.setSize(new Dimension(170, 20));
      this.log_data.setFont(new Font("Arial", 0, 10));
      this.log_data.setLocation(new Point(298, 48));
      this.jLabel20.setSize(new Dimension(60, 20));
      this.jLabel20.setLocation(new Point(248, 48));
      this.jLabel20.setVisible(true);
      this.jLabel20.setText("Add Log:");
      this.jLabel20.setForeground(Color.black);
      this.jLabel20.setFont(new Font("Arial", 0, 12));
      Beep.setVisible(false);
      Beep.setLayout(null);
      // Same list geometry as the Email and Log tabs, so the three event tabs line up when the
      // user switches between them.
      this.jScrollPane6.setSize(new Dimension(230, 280));
      this.jScrollPane6.setLocation(new Point(8, 28));
      this.jScrollPane6.setVisible(true);
      this.event_beep_list.setVisible(true);
      this.event_beep_list.setFont(new Font("Arial", 0, 12));
      this.event_beep_list.setSelectionMode(0);
      this.beep_add_button.setAlignmentY(0.0F);
      this.beep_add_button.setToolTipText("Add a new variable.");
      this.beep_add_button.setVisible(true);
      this.beep_add_button.setSize(new Dimension(80, 20));
      this.beep_add_button.setHorizontalTextPosition(4);
      this.beep_add_button.setRolloverEnabled(false);
      this.beep_add_button.setFont(new Font("Arial", 0, 12));
      this.beep_add_button.setText("Add");
      this.beep_add_button.setLocation(new Point(8, 8));
      this.beep_remove_data.setAlignmentY(0.0F);
      this.beep_remove_data.setToolTipText("Remove this variable from the list.");
      this.beep_remove_data.setVisible(true);
      this.beep_remove_data.setSize(new Dimension(90, 20));
      this.beep_remove_data.setHorizontalTextPosition(4);
      this.beep_remove_data.setRolloverEnabled(false);
      this.beep_remove_data.setFont(new Font("Arial", 0, 12));
      this.beep_remove_data.setText("Remove");
      this.beep_remove_data.setLocation(new Point(148, 8));
      this.beep_apply_button.setAlignmentY(0.0F);
      this.beep_apply_button.setToolTipText("Save the changes to this variable.");
      this.beep_apply_button.setVisible(true);
      this.beep_apply_button.setSize(new Dimension(80, 20));
      this.beep_apply_button.setHorizontalTextPosition(4);
      this.beep_apply_button.setRolloverEnabled(false);
      this.beep_apply_button.setFont(new Font("Arial", 0, 12));
      this.beep_apply_button.setText("Apply");
      this.beep_apply_button.setLocation(new Point(388, 78));
      this.jLabel21.setSize(new Dimension(60, 20));
      this.jLabel21.setLocation(new Point(248, 18));
      this.jLabel21.setVisible(true);
      this.jLabel21.setText("Search:");
      this.jLabel21.setForeground(Color.black);
      this.jLabel21.setFont(new Font("Arial", 0, 12));
      this.beep_search_data.setVisible(true);
      this.beep_search_data.setSize(new Dimension(170, 20));
      this.beep_search_data.setFont(new Font("Arial", 0, 10));
      this.beep_search_data.setLocation(new Point(298, 18));
      this.jLabel23.setSize(new Dimension(90, 20));
      this.jLabel23.setLocation(new Point(248, 48));
      this.jLabel23.setVisible(true);
      this.jLabel23.setText("Beep Amount:");
      this.jLabel23.setForeground(Color.black);
      this.jLabel23.setFont(new Font("Arial", 0, 12));
      this.beep_data.setVisible(true);
      this.beep_data.setSize(new Dimension(130, 20));
      this.beep_data.setFont(new Font("Arial", 0, 10));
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
      this.event_file_list.setFont(new Font("Arial", 0, 12));
      this.event_file_list.setSelectionMode(0);
      this.file_add_button.setAlignmentY(0.0F);
      this.file_add_button.setToolTipText("Add a new variable.");
      this.file_add_button.setVisible(true);
      this.file_add_button.setSize(new Dimension(80, 20));
      this.file_add_button.setHorizontalTextPosition(4);
      this.file_add_button.setRolloverEnabled(false);
      this.file_add_button.setFont(new Font("Arial", 0, 12));
      this.file_add_button.setText("Add");
      this.file_add_button.setLocation(new Point(8, 8));
      this.file_remove_button.setAlignmentY(0.0F);
      this.file_remove_button.setToolTipText("Remove this variable from the list.");
      this.file_remove_button.setVisible(true);
      this.file_remove_button.setSize(new Dimension(90, 20));
      this.file_remove_button.setHorizontalTextPosition(4);
      this.file_remove_button.setRolloverEnabled(false);
      this.file_remove_button.setFont(new Font("Arial", 0, 12));
      this.file_remove_button.setText("Remove");
      this.file_remove_button.setLocation(new Point(148, 8));
      this.file_apply_button.setAlignmentY(0.0F);
      this.file_apply_button.setToolTipText("Save the changes to this variable.");
      this.file_apply_button.setVisible(true);
      this.file_apply_button.setSize(new Dimension(80, 20));
      this.file_apply_button.setHorizontalTextPosition(4);
      this.file_apply_button.setRolloverEnabled(false);
      this.file_apply_button.setFont(new Font("Arial", 0, 12));
      this.file_apply_button.setText("Apply");
      // Apply is placed at y 278, below the three radio buttons at 78, 98 and 118, rather than in
      // the upper rows used by the other event tabs.
      this.file_apply_button.setLocation(new Point(388, 278));
      this.jLabel33.setSize(new Dimension(50, 20));
      this.jLabel33.setLocation(new Point(248, 48));
      this.jLabel33.setVisible(true);
      this.jLabel33.setText("Path:");
      this.jLabel33.setForeground(Color.black);
      this.jLabel33.setFont(new Font("Arial", 0, 12));
      this.file_path_data.setVisible(true);
      this.file_path_data.setSize(new Dimension(168, 20));
      this.file_path_data.setFont(new Font("Arial", 0, 10));
      this.file_path_data.setLocation(new Point(298, 48));
      this.jLabel34.setSize(new Dimension(60, 20));
      this.jLabel34.setLocation(new Point(248, 18));
      this.jLabel34.setVisible(true);
      this.jLabel34.setText("Search:");
      this.jLabel34.setForeground(Color.black);
      this.jLabel34.setFont(new Font("Arial", 0, 12));
      this.file_search_data.setVisible(true);
      this.file_search_data.setSize(new Dimension(170, 20));
      this.file_search_data.setFont(new Font("Arial", 0, 10));
      this.file_search_data.setLocation(new Point(298, 18));
      // The three radio buttons stack 20 pixels apart at x 248 (y 78, 98, 118). setOpaque(false)
      // lets the panel background show behind them.
      this.file_copy_radio.setVisible(true);
      this.file_copy_radio.setSize(new Dimension(140, 20));
      this.file_copy_radio.setOpaque(false);
      this.file_copy_radio.setFont(new Font("Arial", 0, 12));
      this.file_copy_radio.setText("Copy");
      this.file_copy_radio.setLocation(new Point(248, 78));
      this.file_move_radio.setVisible(true);
      this.file_move_radio.setSize(new Dimension(140, 20));
      this.file_move_radio.setOpaque(false);
      this.file_move_radio.setFont(new Font("Arial", 0, 12));
      this.file_move_radio.setText("Move");
      this.file_move_radio.setLocation(new Point(248, 98));
      this.file_delete_radio.setVisible(true);
      this.file_delete_radio.setSize(new Dimension(140, 20));
      this.file_delete_radio.setOpaque(false);
      this.file_delete_radio.setFont(new Font("Arial", 0, 12));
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
      this.file_verifier_list.setFont(new Font("Arial", 0, 12));
      this.file_verifier_list.setSelectionMode(0);
      this.add_file_verifier_button.setAlignmentY(0.0F);
      this.add_file_verifier_button.setToolTipText("Add a new variable.");
      this.add_file_verifier_button.setVisible(true);
      this.add_file_verifier_button.setSize(new Dimension(80, 20));
      this.add_file_verifier_button.setHorizontalTextPosition(4);
      this.add_file_verifier_button.setRolloverEnabled(false);
      this.add_file_verifier_button.setFont(new Font("Arial", 0, 12));
      this.add_file_verifier_button.setText("Add");
      this.add_file_verifier_button.setLocation(new Point(18, 66));
      this.remove_file_verifier_button.setAlignmentY(0.0F);
      this.remove_file_verifier_button.setToolTipText("Remove this variable from the list.");
      this.remove_file_verifier_button.setVisible(true);
      this.remove_file_verifier_button.setSize(new Dimension(90, 20));
      this.remove_file_verifier_button.setHorizontalTextPosition(4);
      this.remove_file_verifier_button.setRolloverEnabled(false);
      this.remove_file_verifier_button.setFont(new Font("Arial", 0, 12));
      this.remove_file_verifier_button.setText("Remove");
      this.remove_file_verifier_button.setLocation(new Point(158, 66));
      this.apply_file_verifier_button.setAlignmentY(0.0F);
      this.apply_file_verifier_button.setToolTipText("Save the changes to this file verifier.");
      this.apply_file_verifier_button.setVisible(true);
      this.apply_file_verifier_button.setSize(new Dimension(80, 20));
      this.apply_file_verifier_button.setHorizontalTextPosition(4);
      this.apply_file_verifier_button.setRolloverEnabled(false);
      this.apply_file_verifier_button.setFont(new Font("Arial", 0, 12));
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
      // The label spans x 278 to 348 (278 + 70), and the Type field starts at 348. Alignment 4 is
      // SwingConstants.RIGHT, so the text ends right next to the field.
      this.jLabel46.setSize(new Dimension(70, 20));
      this.jLabel46.setLocation(new Point(278, 86));
      this.jLabel46.setVisible(true);
      this.jLabel46.setText("Type:");
      this.jLabel46.setForeground(Color.black);
      this.jLabel46.setHorizontalAlignment(4);
      this.jLabel46.setFont(new Font("Arial", 0, 12));
      this.jLabel48.setSize(new Dimension(70, 20));
      this.jLabel48.setLocation(new Point(278, 116));
      this.jLabel48.setVisible(true);
      this.jLabel48.setText("Creator:");
      this.jLabel48.setForeground(Color.black);
      this.jLabel48.setHorizontalAlignment(4);
      this.jLabel48.setFont(new Font("Arial", 0, 12));
      // The label spans 248 to 348 (248 + 100), the same right edge as the Type and Creator
      // labels, so all the field labels end in one column.
      this.jLabel49.setSize(new Dimension(100, 20));
      this.jLabel49.setLocation(new Point(248, 186));
      this.jLabel49.setVisible(true);
      this.jLabel49.setText("Data starts with:");
      this.jLabel49.setForeground(Color.black);
      this.jLabel49.setHorizontalAlignment(4);
      this.jLabel49.setFont(new Font("Arial", 0, 12));
      this.jLabel50.setSize(new Dimension(260, 20));
      this.jLabel50.setLocation(new Point(248, 146));
      this.jLabel50.setVisible(true);
      // JLabel does not wrap plain text, so this sentence is split over two labels 20 pixels
      // apart. Alignment 0 is SwingConstants.CENTER, which centers each half in its 260-pixel
      // width.
      this.jLabel50.setText("To just set type/creator, leave");
      this.jLabel50.setForeground(Color.black);
      this.jLabel50.setHorizontalAlignment(0);
      this.jLabel50.setFont(new Font("Arial", 0, 12));
      this.jLabel51.setSize(new Dimension(260, 20));
      this.jLabel51.setLocation(new Point(248, 166));
      this.jLabel51.setVisible(true);
      this.jLabel51.setText("data starts with fields blank.");
      this.jLabel51.setForeground(Color.black);
      this.jLabel51.setHorizontalAlignment(0);
      this.jLabel51.setFont(new Font("Arial", 0, 12));
      this.force_file_ext_checking_checkbox.setAlignmentY(0.0F);
      this.force_file_ext_checking_checkbox.setToolTipText("If this isn't selected...any file type is allowed tp be uploaded.");
      this.force_file_ext_checking_checkbox.setVisible(true);
      this.force_file_ext_checking_checkbox.setSize(new Dimension(320, 20));
      this.force_file_ext_checking_checkbox.setHorizontalTextPosition(4);
      this.force_file_ext_checking_checkbox.setRolloverEnabled(false);
      this.force_file_ext_checking_checkbox.setOpaque(false);
      this.force_file_ext_checking_checkbox.setFont(new Font("Arial", 0, 12));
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
      this.jLabel52.setHorizontalAlignment(4);
      this.jLabel52.setFont(new Font("Arial", 0, 12));
      this.file_verifier_data3_field.setVisible(true);
      this.file_verifier_data3_field.setSize(new Dimension(140, 20));
      this.file_verifier_data3_field.setLocation(new Point(348, 226));
      this.jLabel53.setSize(new Dimension(100, 20));
      this.jLabel53.setLocation(new Point(248, 226));
      this.jLabel53.setVisible(true);
      this.jLabel53.setText("Data starts with:");
      this.jLabel53.setForeground(Color.black);
      this.jLabel53.setHorizontalAlignment(4);
      this.jLabel53.setFont(new Font("Arial", 0, 12));
      this.file_verifier_data4_field.setVisible(true);
      this.file_verifier_data4_field.setSize(new Dimension(140, 20));
      this.file_verifier_data4_field.setLocation(new Point(348, 246));
      this.jLabel54.setSize(new Dimension(100, 20));
      this.jLabel54.setLocation(new Point(248, 246));
      this.jLabel54.setVisible(true);
      this.jLabel54.setText("Data starts with:");
      this.jLabel54.setForeground(Color.black);
      this.jLabel54.setHorizontalAlignment(4);
      this.jLabel54.setFont(new Font("Arial", 0, 12));
      this.file_verifier_data5_field.setVisible(true);
      this.file_verifier_data5_field.setSize(new Dimension(140, 20));
      this.file_verifier_data5_field.setLocation(new Point(348, 266));
      this.jLabel55.setSize(new Dimension(100, 20));
      this.jLabel55.setLocation(new Point(248, 266));
      this.jLabel55.setVisible(true);
      this.jLabel55.setText("Data starts with:");
      this.jLabel55.setForeground(Color.black);
      this.jLabel55.setHorizontalAlignment(4);
      this.jLabel55.setFont(new Font("Arial", 0, 12));
      this.disallow_renaming_extension_checkbox.setAlignmentY(0.0F);
      this.disallow_renaming_extension_checkbox.setToolTipText("An uploaded file cannot have its extension changed after being uploaded.");
      this.disallow_renaming_extension_checkbox.setVisible(true);
      this.disallow_renaming_extension_checkbox.setSize(new Dimension(320, 20));
      this.disallow_renaming_extension_checkbox.setHorizontalTextPosition(4);
      this.disallow_renaming_extension_checkbox.setRolloverEnabled(false);
      this.disallow_renaming_extension_checkbox.setOpaque(false);
      this.disallow_renaming_extension_checkbox.setFont(new Font("Arial", 0, 12));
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
      this.jLabel6.setHorizontalAlignment(4);
      this.jLabel6.setFont(new Font("Arial", 0, 12));
      this.jLabel56.setSize(new Dimension(40, 20));
      this.jLabel56.setLocation(new Point(268, 118));
      this.jLabel56.setVisible(true);
      this.jLabel56.setText("Port:");
      this.jLabel56.setForeground(Color.black);
      this.jLabel56.setHorizontalAlignment(4);
      this.jLabel56.setFont(new Font("Arial", 0, 12));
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
      this.jLabel57.setHorizontalAlignment(4);
      this.jLabel57.setFont(new Font("Arial", 0, 12));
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
      this.jLabel58.setHorizontalAlignment(4);
      this.jLabel58.setFont(new Font("Arial", 0, 12));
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
      this.jLabel59.setHorizontalAlignment(4);
      this.jLabel59.setFont(new Font("Arial", 0, 12));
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
      this.jLabel60.setHorizontalAlignment(4);
      this.jLabel60.setFont(new Font("Arial", 0, 12));
      this.auto_start_irc_c.setToolTipText("Starts the bot up at BGFTP launch time.");
      this.auto_start_irc_c.setVisible(true);
      this.auto_start_irc_c.setSize(new Dimension(290, 20));
      this.auto_start_irc_c.setOpaque(false);
      this.auto_start_irc_c.setFont(new Font("Arial", 0, 12));
      this.auto_start_irc_c.setText("Auto start  bot when BGFTP is launched?");
      // The Setup rows run top to bottom: checkboxes at y 8 and 28, the search fields at 48 and
      // 78, then the connection fields at 118, 148 and 178, each row 30 apart.
      this.auto_start_irc_c.setLocation(new Point(8, 8));
      this.irc_lookup_ips_checkbox.setToolTipText("Makes sure the IP isn't banned on the server, or denied for the user.");
      this.irc_lookup_ips_checkbox.setVisible(true);
      this.irc_lookup_ips_checkbox.setSize(new Dimension(290, 20));
      this.irc_lookup_ips_checkbox.setOpaque(false);
      this.irc_lookup_ips_checkbox.setFont(new Font("Arial", 0, 12));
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
      // 2 is SwingConstants.LEFT.
      this.jLabel82.setHorizontalAlignment(2);
      this.jLabel82.setFont(new Font("Arial", 0, 12));
      this.jLabel83.setSize(new Dimension(250, 20));
      this.jLabel83.setLocation(new Point(98, 78));
      this.jLabel83.setVisible(true);
      this.jLabel83.setText("Default search depth:");
      this.jLabel83.setForeground(Color.black);
      this.jLabel83.setHorizontalAlignment(2);
      this.jLabel83.setFont(new Font("Arial", 0, 12));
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
      this.irc_channel_list.setFont(new Font("Arial", 0, 12));
      this.irc_channel_list.setSelectionMode(0);
      this.irc_add_button.setVisible(true);
      this.irc_add_button.setSize(new Dimension(80, 20));
      this.irc_add_button.setFont(new Font("Arial", 0, 12));
      this.irc_add_button.setText("Add");
      this.irc_add_button.setLocation(new Point(98, 8));
      this.irc_remove_button.setVisible(true);
      this.irc_remove_button.setSize(new Dimension(80, 20));
      this.irc_remove_button.setFont(new Font("Arial", 0, 12));
      this.irc_remove_button.setText("Remove");
      // Here Remove is at x 8 and Add at 98, the reverse of the event tabs. Both are 80 wide, and
      // Add ends at 178, the right edge of the channel list (8 + 170).
      this.irc_remove_button.setLocation(new Point(8, 8));
      this.jLabel61.setSize(new Dimension(50, 20));
      this.jLabel61.setLocation(new Point(168, 8));
      this.jLabel61.setVisible(true);
      this.jLabel61.setText("User:");
      this.jLabel61.setForeground(Color.black);
      this.jLabel61.setHorizontalAlignment(4);
      this.jLabel61.setFont(new Font("Arial", 0, 12));
      this.irc_ftp_user_field.setVisible(true);
      this.irc_ftp_user_field.setSize(new Dimension(90, 20));
      this.irc_ftp_user_field.setLocation(new Point(218, 8));
      this.irc_user_uploads_c.setVisible(true);
      this.irc_user_uploads_c.setSize(new Dimension(130, 20));
      this.irc_user_uploads_c.setOpaque(false);
      this.irc_user_uploads_c.setFont(new Font("Arial", 0, 12));
      this.irc_user_uploads_c.setText("Broadcast uploads?");
      // y -2 puts this checkbox 2 pixels above the panel top, so its top edge is clipped. The
      // downloads checkbox at y 18 sits 20 below it.
      this.irc_user_uploads_c.setLocation(new Point(318, -2));
      this.irc_user_downloads_c.setVisible(true);
      this.irc_user_downloads_c.setSize(new Dimension(180, 20));
      this.irc_user_downloads_c.setOpaque(false);
      this.irc_user_downloads_c.setFont(new Font("Arial", 0, 12));
      this.irc_user_downloads_c.setText("Broadcast downloads?");
      this.irc_user_downloads_c.setLocation(new Point(318, 18));
      this.irc_top_downloads_c.setVisible(true);
      this.irc_top_downloads_c.setSize(new Dimension(230, 20));
      this.irc_top_downloads_c.setOpaque(false);
      this.irc_top_downloads_c.setFont(new Font("Arial", 0, 12));
      this.irc_top_downloads_c.setText("Broadcast top server downloads?");
      this.irc_top_downloads_c.setLocation(new Point(188, 38));
      this.irc_top_downloaders_c.setVisible(true);
      this.irc_top_downloaders_c.setSize(new Dimension(230, 20));
      this.irc_top_downloaders_c.setOpaque(false);
      this.irc_top_downloaders_c.setFont(new Font("Arial", 0, 12));
      this.irc_top_downloaders_c.setText("Broadcast top server downloaders?");
      this.irc_top_downloaders_c.setLocation(new Point(188, 98));
      this.irc_top_uploaders_c.setVisible(true);
      this.irc_top_uploaders_c.setSize(new Dimension(230, 20));
      this.irc_top_uploaders_c.setOpaque(false);
      this.irc_top_uploaders_c.setFont(new Font("Arial", 0, 12));
      this.irc_top_uploaders_c.setText("Broadcast top server uploaders?");
      this.irc_top_uploaders_c.setLocation(new Point(188, 118));
      this.irc_server_bandwidth_c.setVisible(true);
      this.irc_server_bandwidth_c.setSize(new Dimension(230, 20));
      this.irc_server_bandwidth_c.setOpaque(false);
      this.irc_server_bandwidth_c.setFont(new Font("Arial", 0, 12));
      this.irc_server_bandwidth_c.setText("Broadcast server bandwidth stats?");
      this.irc_server_bandwidth_c.setLocation(new Point(188, 218));
      this.irc_weekly_downloaders_c.setVisible(true);
      this.irc_weekly_downloaders_c.setSize(new Dimension(230, 20));
      this.irc_weekly_downloaders_c.setOpaque(false);
      this.irc_weekly_downloaders_c.setFont(new Font("Arial", 0, 12));
      this.irc_weekly_downloaders_c.setText("Broadcast top weekly downloaders?");
      this.irc_weekly_downloaders_c.setLocation(new Point(188, 178));
      this.irc_weekly_uploaders_c.setVisible(true);
      this.irc_weekly_uploaders_c.setSize(new Dimension(230, 20));
      this.irc_weekly_uploaders_c.setOpaque(false);
      this.irc_weekly_uploaders_c.setFont(new Font("Arial", 0, 12));
      this.irc_weekly_uploaders_c.setText("Broadcast top weekly uploaders?");
      this.irc_weekly_uploaders_c.setLocation(new Point(188, 198));
      this.irc_top_download_pass_c.setVisible(true);
      this.irc_top_download_pass_c.setSize(new Dimension(230, 20));
      this.irc_top_download_pass_c.setOpaque(false);
      this.irc_top_download_pass_c.setFont(new Font("Arial", 0, 12));
      this.irc_top_download_pass_c.setText("Include password with link?");
      // x 208 indents this checkbox 20 pixels right of the top downloads checkbox at 188, one row
      // below it. The count field at y 78 follows under the same indent.
      this.irc_top_download_pass_c.setLocation(new Point(208, 58));
      this.irc_recent_uploads_c.setVisible(true);
      this.irc_recent_uploads_c.setSize(new Dimension(230, 20));
      this.irc_recent_uploads_c.setOpaque(false);
      this.irc_recent_uploads_c.setFont(new Font("Arial", 0, 12));
      this.irc_recent_uploads_c.setText("Broadcast recent server uploads?");
      this.irc_recent_uploads_c.setLocation(new Point(188, 138));
      this.irc_recent_uploads_pass_c.setVisible(true);
      this.irc_recent_uploads_pass_c.setSize(new Dimension(230, 20));
      this.irc_recent_uploads_pass_c.setOpaque(false);
      this.irc_recent_uploads_pass_c.setFont(new Font("Arial", 0, 12));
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
      // 2 is SwingConstants.LEFT for both text position and alignment.
      this.jLabel63.setHorizontalTextPosition(2);
      this.jLabel63.setHorizontalAlignment(2);
      this.jLabel63.setFont(new Font("Arial", 0, 12));
      this.irc_save_button.setVisible(true);
      this.irc_save_button.setSize(new Dimension(80, 20));
      this.irc_save_button.setFont(new Font("Arial", 0, 12));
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
      this.jLabel64.setHorizontalTextPosition(2);
      this.jLabel64.setHorizontalAlignment(2);
      this.jLabel64.setFont(new Font("Arial", 0, 12));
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
      this.jLabel65.setHorizontalTextPosition(2);
      this.jLabel65.setHorizontalAlignment(2);
      this.jLabel65.setFont(new Font("Arial", 0, 12));
      this.jLabel66.setSize(new Dimension(50, 20));
      this.jLabel66.setLocation(new Point(408, 118));
      this.jLabel66.setVisible(true);
      this.jLabel66.setText("Top #:");
      this.jLabel66.setForeground(Color.black);
      this.jLabel66.setHorizontalTextPosition(2);
      this.jLabel66.setHorizontalAlignment(2);
      this.jLabel66.setFont(new Font("Arial", 0, 12));
      this.irc_top_uploaders_num_field.setVisible(true);
      this.irc_top_uploaders_num_field.setSize(new Dimension(40, 20));
      this.irc_top_uploaders_num_field.setLocation(new Point(448, 118));
      this.jLabel67.setSize(new Dimension(50, 20));
      this.jLabel67.setLocation(new Point(408, 178));
      this.jLabel67.setVisible(true);
      this.jLabel67.setText("Top #:");
      this.jLabel67.setForeground(Color.black);
      this.jLabel67.setHorizontalTextPosition(2);
      this.jLabel67.setHorizontalAlignment(2);
      this.jLabel67.setFont(new Font("Arial", 0, 12));
      this.irc_weekly_downloaders_num_field.setVisible(true);
      this.irc_weekly_downloaders_num_field.setSize(new Dimension(40, 20));
      this.irc_weekly_downloaders_num_field.setLocation(new Point(448, 178));
      this.jLabel68.setSize(new Dimension(50, 20));
      this.jLabel68.setLocation(new Point(408, 198));
      this.jLabel68.setVisible(true);
      this.jLabel68.setText("Top #:");
      this.jLabel68.setForeground(Color.black);
      this.jLabel68.setHorizontalTextPosition(2);
      this.jLabel68.setHorizontalAlignment(2);
      this.jLabel68.setFont(new Font("Arial", 0, 12));
      this.irc_weekly_uploaders_num_field.setVisible(true);
      this.irc_weekly_uploaders_num_field.setSize(new Dimension(40, 20));
      this.irc_weekly_uploaders_num_field.setLocation(new Point(448, 198));
      this.jLabel84.setSize(new Dimension(102, 20));
      this.jLabel84.setLocation(new Point(188, 278));
      this.jLabel84.setVisible(true);
      this.jLabel84.setText("Spam Message:");
      this.jLabel84.setForeground(Color.black);
      this.jLabel84.setHorizontalTextPosition(2);
      this.jLabel84.setHorizontalAlignment(2);
      this.jLabel84.setFont(new Font("Arial", 0, 12));
      this.irc_message_field.setToolTipText("Message that is spammed to a channel every so often.");
      this.irc_message_field.setVisible(true);
      this.irc_message_field.setSize(new Dimension(210, 20));
      this.irc_message_field.setLocation(new Point(288, 278));
      this.allow_opping_c.setVisible(true);
      this.allow_opping_c.setSize(new Dimension(230, 20));
      this.allow_opping_c.setOpaque(false);
      this.allow_opping_c.setFont(new Font("Arial", 0, 12));
      this.allow_opping_c.setText("Grant operator privs (if possible)?");
      this.allow_opping_c.setLocation(new Point(188, 238));
      Commands.setVisible(false);
      Commands.setLayout(null);
      this.irc_remove_command_button.setVisible(true);
      this.irc_remove_command_button.setSize(new Dimension(80, 20));
      this.irc_remove_command_button.setFont(new Font("Arial", 0, 12));
      this.irc_remove_command_button.setText("Remove");
      this.irc_remove_command_button.setLocation(new Point(8, 8));
      this.irc_add_command_button.setVisible(true);
      this.irc_add_command_button.setFont(new Font("Arial", 0, 12));
      this.irc_add_command_button.setText("Add");
      this.jLabel62.setSize(new Dimension(120, 20));
      this.jLabel62.setLocation(new Point(188, 8));
      this.jLabel62.setVisible(true);
      this.jLabel62.setText("Response:");
      this.jLabel62.setForeground(Color.black);
      this.jLabel62.setHorizontalTextPosition(2);
      this.jLabel62.setHorizontalAlignment(2);
      this.jLabel62.setFont(new Font("Arial", 0, 12));
      this.irc_save_command_button.setVisible(true);
      this.irc_save_command_button.setFont(new Font("Arial", 0, 12));
      this.irc_save_command_button.setText("Save");
      this.irc_command_list_pane.setVisible(true);
      this.irc_command_list.setVisible(true);
      this.irc_command_list.setFont(new Font("Arial", 0, 12));
      this.irc_command_list.setSelectionMode(0);
      Secure_SSL.setVisible(false);
      Secure_SSL.setLayout(null);
      this.pick_cert_button.setAlignmentY(0.0F);
      this.pick_cert_button.setToolTipText("Pick a certificate to be used for SSL connections.");
      this.pick_cert_button.setVisible(true);
      this.pick_cert_button.setHorizontalTextPosition(4);
      this.pick_cert_button.setRolloverEnabled(false);
      this.pick_cert_button.setFont(new Font("Arial", 0, 12));
      this.pick_cert_button.setText("Pick Certificate");
      this.get_temp_key_button.setAlignmentY(0.0F);
      this.get_temp_key_button.setToolTipText("Generates a private unsigned key for testing use.");
      this.get_temp_key_button.setVisible(true);
      this.get_temp_key_button.setHorizontalTextPosition(4);
      this.get_temp_key_button.setRolloverEnabled(false);
      this.get_temp_key_button.setFont(new Font("Arial", 0, 12));
      this.get_temp_key_button.setText("Generate Temp Key");
      this.jLabel85.setSize(new Dimension(150, 32));
      this.jLabel85.setLocation(new Point(18, 8));
      this.jLabel85.setVisible(true);
      this.jLabel85.setText("Certificate Location:");
      this.jLabel85.setFont(new Font("Arial", 0, 12));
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
      this.keystorepwLabel.setFont(new Font("Arial", 0, 12));
      this.keystorepwLabel.setForeground(Color.black);
      this.keystorepw_field.setToolTipText("The 'keystorepw' for the certificate.");
      this.keystorepw_field.setVisible(true);
      this.keystorepw_field.setSize(new Dimension(298, 20));
      this.keystorepw_field.setLocation(new Point(18, 118));
      this.keypwLabel.setSize(new Dimension(269, 32));
      this.keypwLabel.setLocation(new Point(18, 158));
      this.keypwLabel.setVisible(true);
      this.keypwLabel.setText("keypw :");
      this.keypwLabel.setFont(new Font("Arial", 0, 12));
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
      this.jLabel86.setFont(new Font("Arial", 0, 12));
      this.jLabel86.setForeground(Color.black);
      this.jLabel87.setSize(new Dimension(490, 30));
      this.jLabel87.setLocation(new Point(18, 238));
      this.jLabel87.setVisible(true);
      this.jLabel87.setText("It uses SSL which is included in Java 1.2 and above.");
      this.jLabel87.setFont(new Font("Arial", 0, 12));
      this.jLabel87.setForeground(Color.black);
      this.jLabel88.setSize(new Dimension(490, 30));
      this.jLabel88.setLocation(new Point(18, 258));
      this.jLabel88.setVisible(true);
      this.jLabel88.setText("The tools to generate the key may be included with your OS (ex. MacOS X.)");
      this.jLabel88.setFont(new Font("Arial", 0, 12));
      this.jLabel88.setForeground(Color.black);
      this.jLabel89.setSize(new Dimension(490, 30));
      this.jLabel89.setLocation(new Point(18, 278));
      this.jLabel89.setVisible(true);
      this.jLabel89.setText("Other OS's (ex. Windows) will require a download from www.openssl.org");
      this.jLabel89.setFont(new Font("Arial", 0, 12));
      this.jLabel89.setForeground(Color.black);
      this.jLabel90.setSize(new Dimension(560, 30));
      this.jLabel90.setLocation(new Point(18, 298));
      this.jLabel90.setVisible(true);
      this.jLabel90.setText("to be able to generate keys.  MacOS 9 and below cannot do SSL in Java.");
      this.jLabel90.setFont(new Font("Arial", 0, 12));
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
}
