package com.norsalor.ftp.server;
import java.awt.BorderLayout;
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// Swing window for editing FTP user and group accounts.
public class UserManager extends JFrame {
	/**
	 * Every component is created at its declaration, so none is null when jbInit runs. jbInit only
	 * sets properties, nests components and attaches listeners.
	 */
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
	JComboBox local_path = new JComboBox<>();
	JComboBox virtual_path = new JComboBox<>();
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

	// Sets up all components, the layout and the event listeners of the window.
	public void jbInit() throws Exception {
		add_button.setToolTipText("Create new user.");
		add_button.setVisible(true);
		add_button.setSize(new Dimension(20, 20));
		// Font style 0 is Font.PLAIN. Controls use Arial 12, and the denser fields and small
		// labels use Arial 10.
		add_button.setFont(new java.awt.Font("Arial", 0, 12));
		add_button.setLocation(new Point(20, 0));
		tree_pane.setSize(new Dimension(150, 400));
		tree_pane.setLocation(new Point(0, 20));
		tree_pane.setVisible(true);
		tree.setVisible(true);
		tree.setFont(new java.awt.Font("Arial", 0, 12));
		copy_button.setToolTipText("Duplicate user.");
		copy_button.setVisible(true);
		copy_button.setSize(new Dimension(20, 20));
		copy_button.setFont(new java.awt.Font("Arial", 0, 12));
		copy_button.setLocation(new Point(60, 0));
		remove_button.setToolTipText("Delete user.");
		remove_button.setVisible(true);
		remove_button.setFont(new java.awt.Font("Arial", 0, 12));
		main_tabs.setSize(new Dimension(660, 420));
		main_tabs.setLocation(new Point(220, 0));
		main_tabs.setVisible(true);
		main_tabs.setFont(new java.awt.Font("Arial", 0, 12));
		Setup.setVisible(true);
		Setup.setLayout(gridLayout3);
		password_field.setVisible(true);
		password_field.setFont(new java.awt.Font("Arial", 0, 12));
		password_field.setBounds(new Rectangle(66, 28, 130, 25));
		auto_set_pass.setVisible(true);
		auto_set_pass.setText("Auto set on next login.");
		auto_set_pass.setFont(new java.awt.Font("Arial", 0, 12));
		// Sits right of the password field, which ends at x 196.
		auto_set_pass.setBounds(new Rectangle(198, 30, 160, 20));
		username_field.setVisible(true);
		username_field.setSize(new Dimension(127, 25));
		username_field.setFont(new java.awt.Font("Arial", 0, 12));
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
		jUsernameLabel.setFont(new java.awt.Font("Arial", 0, 12));
		jPasswordLabel.setBounds(new Rectangle(4, 28, 60, 20));
		jPasswordLabel.setVisible(true);
		jPasswordLabel.setText("Password:");
		jPasswordLabel.setForeground(Color.black);
		jPasswordLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		jPasswordLabel.setHorizontalAlignment(SwingConstants.LEFT);
		jPasswordLabel.setFont(new java.awt.Font("Arial", 0, 12));
		local_tree_pane.setSize(new Dimension(190, 289));
		local_tree_pane.setLocation(new Point(8, 88));
		local_tree_pane.setVisible(true);
		local_tree_pane.setPreferredSize(new Dimension(200, 382));
		local_tree.setToolTipText("Local files/directories.");
		local_tree.setVisible(true);
		local_tree.setForeground(Color.black);
		local_tree.setFont(new java.awt.Font("Arial", 0, 12));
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
		virtual_tree.setFont(new java.awt.Font("Arial", 0, 12));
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
		jLabel25.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel26.setSize(new Dimension(190, 20));
		jLabel26.setLocation(new Point(8, 37));
		jLabel26.setVisible(true);
		jLabel26.setText("Your Stuff");
		jLabel26.setForeground(Color.black);
		jLabel26.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel26.setFont(new java.awt.Font("Arial", 0, 12));
		delete_hide_item_button.setAlignmentY((float) 0.0);
		delete_hide_item_button.setToolTipText("Remove, or hide item.");
		delete_hide_item_button.setVisible(true);
		delete_hide_item_button.setRolloverEnabled(false);
		delete_hide_item_button.setBounds(new Rectangle(2, 83, 25, 25));
		delete_hide_item_button.setFont(new java.awt.Font("Arial", 0, 12));
		add_remote_button.setAlignmentY((float) 0.0);
		add_remote_button.setToolTipText("Create new remote item.");
		add_remote_button.setVisible(true);
		add_remote_button.setRolloverEnabled(false);
		add_remote_button.setBounds(new Rectangle(2, 43, 25, 25));
		add_remote_button.setFont(new java.awt.Font("Arial", 0, 12));
		reset_hidden_button.setAlignmentY((float) 0.0);
		reset_hidden_button.setToolTipText("Show hidden items.");
		reset_hidden_button.setVisible(true);
		reset_hidden_button.setRolloverEnabled(false);
		reset_hidden_button.setBounds(new Rectangle(2, 63, 25, 25));
		reset_hidden_button.setFont(new java.awt.Font("Arial", 0, 12));
		add_subdir_button.setAlignmentY((float) 0.0);
		add_subdir_button.setToolTipText("Create new directory.");
		add_subdir_button.setVisible(true);
		add_subdir_button.setRolloverEnabled(false);
		add_subdir_button.setBounds(new Rectangle(2, 23, 25, 25));
		add_subdir_button.setFont(new java.awt.Font("Arial", 0, 12));
		rename_item_button.setAlignmentY((float) 0.0);
		rename_item_button.setToolTipText("Edit properties.");
		rename_item_button.setVisible(true);
		rename_item_button.setRolloverEnabled(false);
		rename_item_button.setBounds(new Rectangle(2, 3, 25, 25));
		rename_item_button.setFont(new java.awt.Font("Arial", 0, 12));
		reset_privs.setToolTipText("Clear any privs for this item and revert it back to inheriting.");
		reset_privs.setVisible(true);
		reset_privs.setBounds(new Rectangle(5, 5, 210, 20));
		reset_privs.setFont(new java.awt.Font("Arial", 0, 12));
		reset_privs.setText("Inherit / Reset");
		// Permission boxes form two columns in jPanel7. The left one is at x 5 with rows every 20
		// pixels from y 25 to 265; the right one is at x 95 from y 25 down to the quota field at
		// 205. Adding a box means shifting the rows below it.
		read_c.setToolTipText("Read access for file/dir.");
		read_c.setVisible(true);
		read_c.setOpaque(false);
		read_c.setFont(new java.awt.Font("Arial", 0, 12));
		read_c.setText("Download");
		read_c.setBounds(new Rectangle(5, 25, 90, 20));
		write_c.setToolTipText("Write access for dir.");
		write_c.setVisible(true);
		write_c.setOpaque(false);
		write_c.setFont(new java.awt.Font("Arial", 0, 12));
		write_c.setText("Upload");
		write_c.setBounds(new Rectangle(5, 45, 70, 20));
		delete_c.setToolTipText("Can delete files.");
		delete_c.setVisible(true);
		delete_c.setOpaque(false);
		delete_c.setFont(new java.awt.Font("Arial", 0, 12));
		delete_c.setText("Delete");
		delete_c.setBounds(new Rectangle(5, 85, 70, 20));
		view_c.setToolTipText("Can see listing inside folder?");
		view_c.setVisible(true);
		view_c.setOpaque(false);
		view_c.setFont(new java.awt.Font("Arial", 0, 12));
		view_c.setText("View");
		view_c.setBounds(new Rectangle(5, 65, 70, 20));
		resume_c.setToolTipText("Can resume downloads/uploads.");
		resume_c.setVisible(true);
		resume_c.setOpaque(false);
		resume_c.setFont(new java.awt.Font("Arial", 0, 12));
		resume_c.setText("Resume");
		resume_c.setBounds(new Rectangle(5, 165, 88, 20));
		rename_c.setToolTipText("Can rename/move files/dirs.");
		rename_c.setVisible(true);
		rename_c.setOpaque(false);
		rename_c.setFont(new java.awt.Font("Arial", 0, 12));
		rename_c.setText("Rename");
		rename_c.setBounds(new Rectangle(5, 145, 87, 20));
		i_dir.setToolTipText("Inherit dir structure from group if checked.");
		i_dir.setVisible(true);
		i_dir.setSize(new Dimension(35, 20));
		i_dir.setRolloverEnabled(false);
		i_dir.setOpaque(false);
		i_dir.setFont(new java.awt.Font("Arial", 0, 12));
		i_dir.setText(">");
		i_dir.setBackground(Color.lightGray);
		i_dir.setLocation(new Point(208, 57));
		mkd_c.setToolTipText("Can create dirs.");
		mkd_c.setVisible(true);
		mkd_c.setOpaque(false);
		mkd_c.setFont(new java.awt.Font("Arial", 0, 12));
		mkd_c.setText("Make Dir");
		mkd_c.setBounds(new Rectangle(5, 125, 80, 20));
		rmd_c.setToolTipText("Can delete dirs.");
		rmd_c.setVisible(true);
		rmd_c.setOpaque(false);
		rmd_c.setFont(new java.awt.Font("Arial", 0, 12));
		rmd_c.setText("Delete Dir");
		rmd_c.setBounds(new Rectangle(5, 105, 90, 20));
		ratio_c.setToolTipText("File is immune to ratio settings.");
		ratio_c.setVisible(true);
		ratio_c.setOpaque(false);
		ratio_c.setFont(new java.awt.Font("Arial", 0, 12));
		ratio_c.setText("Free Ratio");
		ratio_c.setBounds(new Rectangle(95, 145, 90, 20));
		sfv_c.setToolTipText("Generate completness data for .sfv, and require .sfv's.");
		sfv_c.setVisible(true);
		sfv_c.setOpaque(false);
		sfv_c.setFont(new java.awt.Font("Arial", 0, 12));
		sfv_c.setText(".sfv Scan/List");
		sfv_c.setBounds(new Rectangle(5, 225, 110, 20));
		invisible_c.setToolTipText("Can see this in current listing?");
		invisible_c.setVisible(true);
		invisible_c.setOpaque(false);
		invisible_c.setFont(new java.awt.Font("Arial", 0, 12));
		invisible_c.setText("Invisible");
		invisible_c.setBounds(new Rectangle(5, 185, 87, 20));
		del_sfv_c.setToolTipText("Delete uploads that fail final CRC32 .sfv check.");
		del_sfv_c.setVisible(true);
		del_sfv_c.setOpaque(false);
		del_sfv_c.setFont(new java.awt.Font("Arial", 0, 12));
		del_sfv_c.setText(".sfv Delete Bad");
		del_sfv_c.setBounds(new Rectangle(5, 245, 110, 20));
		steal_c.setToolTipText("Another username can resume another usersname's upload.");
		steal_c.setVisible(true);
		steal_c.setOpaque(false);
		steal_c.setFont(new java.awt.Font("Arial", 0, 12));
		steal_c.setText("Steal Upload");
		steal_c.setBounds(new Rectangle(95, 165, 110, 20));
		purge_partial_c
				.setToolTipText("Purge partial uploads in this dir...see more settings.");
		purge_partial_c.setVisible(true);
		purge_partial_c.setOpaque(false);
		purge_partial_c.setFont(new java.awt.Font("Arial", 0, 12));
		purge_partial_c.setText("Purge Partial");
		purge_partial_c.setBounds(new Rectangle(95, 25, 100, 20));
		purge_c.setToolTipText("Purge uploads in this dir...see more settings.");
		purge_c.setVisible(true);
		purge_c.setOpaque(false);
		purge_c.setFont(new java.awt.Font("Arial", 0, 12));
		purge_c.setText("Purge All");
		purge_c.setBounds(new Rectangle(95, 45, 100, 20));
		pasv_c.setToolTipText("Guess what server for remote items with PASV transfers.");
		pasv_c.setVisible(true);
		pasv_c.setOpaque(false);
		pasv_c.setFont(new java.awt.Font("Arial", 0, 12));
		pasv_c.setText("PASV guessing");
		pasv_c.setBounds(new Rectangle(95, 65, 130, 20));
		stream_c.setToolTipText("Don't do FXP transfers in this dir...stream through server (more secure).");
		stream_c.setVisible(true);
		stream_c.setOpaque(false);
		stream_c.setFont(new java.awt.Font("Arial", 0, 12));
		stream_c.setText("Always stream");
		stream_c.setBounds(new Rectangle(95, 85, 130, 20));
		stop_dup_c.setToolTipText("Deny uploads if a dup file exists elsewhere.");
		stop_dup_c.setVisible(true);
		stop_dup_c.setOpaque(false);
		stop_dup_c.setFont(new java.awt.Font("Arial", 0, 12));
		stop_dup_c.setText("Stop Duplicates");
		stop_dup_c.setBounds(new Rectangle(95, 105, 130, 20));
		bypass_q_c.setToolTipText("Bypass queue setting and let transfer start instantly.");
		bypass_q_c.setVisible(true);
		bypass_q_c.setOpaque(false);
		bypass_q_c.setFont(new java.awt.Font("Arial", 0, 12));
		bypass_q_c.setText("Bypass queue");
		bypass_q_c.setBounds(new Rectangle(95, 125, 130, 20));
		req_sfv_c.setToolTipText("Require .sfv file first.");
		req_sfv_c.setVisible(true);
		req_sfv_c.setOpaque(false);
		req_sfv_c.setFont(new java.awt.Font("Arial", 0, 12));
		req_sfv_c.setText(".sfv required");
		req_sfv_c.setBounds(new Rectangle(5, 265, 110, 20));
		encode_c.setToolTipText("Always encode this file on transfers.");
		encode_c.setVisible(true);
		encode_c.setOpaque(false);
		encode_c.setFont(new java.awt.Font("Arial", 0, 12));
		encode_c.setText("Encode");
		encode_c.setBounds(new Rectangle(5, 205, 89, 20));
		quota_field.setToolTipText("Leave blank for no quota.");
		quota_field.setVisible(true);
		quota_field.setFont(new java.awt.Font("Arial", 0, 12));
		quota_field.setBounds(new Rectangle(95, 205, 70, 20));
		quota_label.setBounds(new Rectangle(95, 185, 80, 20));
		quota_label.setVisible(true);
		quota_label.setText("Quota: (MB)");
		quota_label.setForeground(Color.black);
		quota_label.setHorizontalAlignment(SwingConstants.LEFT);
		quota_label.setFont(new java.awt.Font("Arial", 0, 12));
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
		jLabel3.setFont(new java.awt.Font("Arial", 0, 12));
		max_login_time_field.setToolTipText("In minutes.  Zero means infinite.");
		max_login_time_field.setVisible(true);
		max_login_time_field.setSize(new Dimension(50, 20));
		max_login_time_field.setFont(new java.awt.Font("Arial", 0, 12));
		max_login_time_field.setLocation(new Point(38, 18));
		jLabel4.setSize(new Dimension(140, 20));
		jLabel4.setLocation(new Point(88, 18));
		jLabel4.setVisible(true);
		jLabel4.setText("(in minutes, 0=infinite)");
		jLabel4.setForeground(Color.black);
		jLabel4.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel4.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel4.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel5.setSize(new Dimension(130, 20));
		jLabel5.setLocation(new Point(38, 38));
		jLabel5.setVisible(true);
		jLabel5.setText("Max Idle Time:");
		jLabel5.setForeground(Color.black);
		jLabel5.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel5.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel5.setFont(new java.awt.Font("Arial", 0, 12));
		max_idle_time_field.setToolTipText("In minutes.  Zero means infinite.");
		max_idle_time_field.setVisible(true);
		max_idle_time_field.setSize(new Dimension(50, 20));
		max_idle_time_field.setFont(new java.awt.Font("Arial", 0, 12));
		max_idle_time_field.setLocation(new Point(38, 58));
		jLabel6.setSize(new Dimension(140, 20));
		jLabel6.setLocation(new Point(88, 58));
		jLabel6.setVisible(true);
		jLabel6.setText("(in minutes, 0=infinite)");
		jLabel6.setForeground(Color.black);
		jLabel6.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel6.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel6.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel7.setSize(new Dimension(160, 15));
		jLabel7.setLocation(new Point(38, 78));
		jLabel7.setVisible(true);
		jLabel7.setText("Max Upload Speed");
		jLabel7.setForeground(Color.black);
		jLabel7.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel7.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel7.setFont(new java.awt.Font("Arial", 0, 12));
		speed_limit_upload_field.setToolTipText("In K/sec.  Zero means infinite.");
		speed_limit_upload_field.setVisible(true);
		speed_limit_upload_field.setSize(new Dimension(60, 20));
		speed_limit_upload_field.setFont(new java.awt.Font("Arial", 0, 12));
		speed_limit_upload_field.setLocation(new Point(38, 97));
		jLabel8.setSize(new Dimension(120, 20));
		jLabel8.setLocation(new Point(98, 98));
		jLabel8.setVisible(true);
		jLabel8.setText("(K/sec, 0=infinite)");
		jLabel8.setForeground(Color.black);
		jLabel8.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel8.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel8.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel9.setSize(new Dimension(160, 15));
		jLabel9.setLocation(new Point(38, 118));
		jLabel9.setVisible(true);
		jLabel9.setText("Max Download Speed");
		jLabel9.setForeground(Color.black);
		jLabel9.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel9.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel9.setFont(new java.awt.Font("Arial", 0, 12));
		speed_limit_download_field.setToolTipText("In K/sec.  Zero means infinite.");
		speed_limit_download_field.setVisible(true);
		speed_limit_download_field.setSize(new Dimension(60, 20));
		speed_limit_download_field.setFont(new java.awt.Font("Arial", 0, 12));
		speed_limit_download_field.setLocation(new Point(38, 138));
		jLabel10.setSize(new Dimension(130, 20));
		jLabel10.setLocation(new Point(98, 138));
		jLabel10.setVisible(true);
		jLabel10.setText("(K/sec, 0=infinite)");
		jLabel10.setForeground(Color.black);
		jLabel10.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel10.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel10.setFont(new java.awt.Font("Arial", 0, 12));
		// Each i_ box is labelled ">" and, per its tooltip, makes the user inherit the group's
		// value when checked. It sits in a narrow column left of the setting it governs: x 0 for
		// the left column of this tab and x 258 for the right one.
		i_max_login_time.setVisible(true);
		i_max_login_time.setSize(new Dimension(40, 22));
		i_max_login_time.setRolloverEnabled(false);
		i_max_login_time.setOpaque(false);
		i_max_login_time
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_max_login_time.setFont(new java.awt.Font("Arial", 0, 12));
		i_max_login_time.setText(">");
		i_max_login_time.setBackground(Color.lightGray);
		i_max_login_time.setLocation(new Point(0, 0));
		i_max_idle_time.setVisible(true);
		i_max_idle_time.setSize(new Dimension(40, 20));
		i_max_idle_time.setRolloverEnabled(false);
		i_max_idle_time.setOpaque(false);
		i_max_idle_time
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_max_idle_time.setFont(new java.awt.Font("Arial", 0, 12));
		i_max_idle_time.setText(">");
		i_max_idle_time.setBackground(Color.lightGray);
		i_max_idle_time.setLocation(new Point(0, 40));
		i_speed_limit_upload.setVisible(true);
		i_speed_limit_upload.setSize(new Dimension(40, 20));
		i_speed_limit_upload.setRolloverEnabled(false);
		i_speed_limit_upload.setOpaque(false);
		i_speed_limit_upload
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_speed_limit_upload.setFont(new java.awt.Font("Arial", 0, 12));
		i_speed_limit_upload.setText(">");
		i_speed_limit_upload.setBackground(Color.lightGray);
		i_speed_limit_upload.setLocation(new Point(0, 75));
		i_speed_limit_download.setVisible(true);
		i_speed_limit_download.setSize(new Dimension(40, 20));
		i_speed_limit_download.setRolloverEnabled(false);
		i_speed_limit_download.setOpaque(false);
		i_speed_limit_download
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_speed_limit_download.setFont(new java.awt.Font("Arial", 0, 12));
		i_speed_limit_download.setText(">");
		i_speed_limit_download.setBackground(Color.lightGray);
		i_speed_limit_download.setLocation(new Point(0, 115));
		// The field holds the left side of the ratio and jLabel17 prints "to 1" beside it, so
		// entering 5 reads 5 to 1. jLabel16 marks 0 as infinite.
		ratio_field.setToolTipText("Like as in 10 to 1 ratio, or 5 to 1 ratio.");
		ratio_field.setVisible(true);
		ratio_field.setSize(new Dimension(50, 20));
		ratio_field.setFont(new java.awt.Font("Arial", 0, 12));
		ratio_field.setLocation(new Point(38, 238));
		jLabel15.setSize(new Dimension(170, 20));
		jLabel15.setLocation(new Point(38, 217));
		jLabel15.setVisible(true);
		jLabel15.setText("Download to Upload Ratio");
		jLabel15.setForeground(Color.black);
		jLabel15.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel15.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel15.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel16.setSize(new Dimension(70, 19));
		jLabel16.setLocation(new Point(38, 257));
		jLabel16.setVisible(true);
		jLabel16.setText("(0=infinite)");
		jLabel16.setForeground(Color.black);
		jLabel16.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel16.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel16.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel17.setSize(new Dimension(30, 15));
		jLabel17.setLocation(new Point(88, 238));
		jLabel17.setVisible(true);
		jLabel17.setText("to 1");
		jLabel17.setForeground(Color.black);
		jLabel17.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel17.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel17.setFont(new java.awt.Font("Arial", 0, 12));
		i_ratio.setVisible(true);
		i_ratio.setSize(new Dimension(40, 20));
		i_ratio.setRolloverEnabled(false);
		i_ratio.setOpaque(false);
		i_ratio
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_ratio.setFont(new java.awt.Font("Arial", 0, 12));
		i_ratio.setText(">");
		i_ratio.setBackground(Color.lightGray);
		i_ratio.setLocation(new Point(0, 220));
		ratio_field_permanent.setToolTipText("Gets saved to users.dat file so next time the log in it still exists.");
		ratio_field_permanent.setVisible(true);
		ratio_field_permanent.setSize(new Dimension(140, 20));
		ratio_field_permanent.setHorizontalTextPosition(SwingConstants.RIGHT);
		ratio_field_permanent.setRolloverEnabled(false);
		ratio_field_permanent.setOpaque(false);
		ratio_field_permanent.setFont(new java.awt.Font("Arial", 0, 12));
		ratio_field_permanent.setText("Permanent Ratio?");
		ratio_field_permanent.setBackground(Color.lightGray);
		ratio_field_permanent.setLocation(new Point(118, 237));
		reset_perm_ratio_button.setAlignmentY((float) 0.0);
		reset_perm_ratio_button.setToolTipText("Clear out the permanent ratio and have it start again.");
		reset_perm_ratio_button.setVisible(true);
		reset_perm_ratio_button.setSize(new Dimension(140, 20));
		reset_perm_ratio_button.setHorizontalTextPosition(SwingConstants.LEFT);
		reset_perm_ratio_button.setRolloverEnabled(false);
		reset_perm_ratio_button.setFont(new java.awt.Font("Arial", 0, 12));
		reset_perm_ratio_button.setText("Edit Credits");
		reset_perm_ratio_button.setLocation(new Point(98, 255));
		jLabel11.setSize(new Dimension(180, 15));
		jLabel11.setLocation(new Point(38, 277));
		jLabel11.setVisible(true);
		jLabel11.setText("Bytes Up / Bytes Down Stats");
		jLabel11.setForeground(Color.black);
		jLabel11.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel11.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel11.setFont(new java.awt.Font("Arial", 0, 12));
		// Up and down totals share one row: up at x 38 and down at x 108, both starting at 0K.
		bytes_up_label.setSize(new Dimension(60, 15));
		bytes_up_label.setLocation(new Point(38, 288));
		bytes_up_label.setVisible(true);
		bytes_up_label.setText("0K");
		bytes_up_label.setForeground(Color.black);
		bytes_up_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		bytes_up_label.setHorizontalAlignment(SwingConstants.LEFT);
		bytes_up_label.setFont(new java.awt.Font("Arial", 0, 12));
		bytes_down_label.setSize(new Dimension(60, 15));
		bytes_down_label.setLocation(new Point(108, 287));
		bytes_down_label.setVisible(true);
		bytes_down_label.setText("0K");
		bytes_down_label.setForeground(Color.black);
		bytes_down_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		bytes_down_label.setHorizontalAlignment(SwingConstants.LEFT);
		bytes_down_label.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel19.setSize(new Dimension(230, 19));
		jLabel19.setLocation(new Point(38, 308));
		jLabel19.setVisible(true);
		jLabel19.setText("Max Download Amount Per Session");
		jLabel19.setForeground(Color.black);
		jLabel19.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel19.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel19.setFont(new java.awt.Font("Arial", 0, 12));
		max_download_amount_field.setToolTipText("In Kilobytes.  Zero means infinite.");
		max_download_amount_field.setVisible(true);
		max_download_amount_field.setSize(new Dimension(40, 20));
		max_download_amount_field.setFont(new java.awt.Font("Arial", 0, 12));
		max_download_amount_field.setLocation(new Point(38, 328));
		jLabel20.setSize(new Dimension(120, 15));
		jLabel20.setLocation(new Point(78, 328));
		jLabel20.setVisible(true);
		jLabel20.setText("(in K, 0=infinite)");
		jLabel20.setForeground(Color.black);
		jLabel20.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel20.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel20.setFont(new java.awt.Font("Arial", 0, 12));
		i_max_download_amount.setVisible(true);
		i_max_download_amount.setSize(new Dimension(40, 20));
		i_max_download_amount.setRolloverEnabled(false);
		i_max_download_amount.setOpaque(false);
		i_max_download_amount.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_max_download_amount.setFont(new java.awt.Font("Arial", 0, 12));
		i_max_download_amount.setText(">");
		i_max_download_amount.setBackground(Color.lightGray);
		i_max_download_amount.setLocation(new Point(0, 305));
		i_macb_on.setVisible(true);
		i_macb_on.setSize(new Dimension(40, 20));
		i_macb_on.setRolloverEnabled(false);
		i_macb_on.setOpaque(false);
		i_macb_on.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_macb_on.setFont(new java.awt.Font("Arial", 0, 12));
		i_macb_on.setText(">");
		i_macb_on.setBackground(Color.lightGray);
		i_macb_on.setLocation(new Point(258, 297));
		macb_on_checkbox.setToolTipText("Set Macbinary encoding to start enabled.");
		macb_on_checkbox.setVisible(true);
		macb_on_checkbox.setSize(new Dimension(190, 20));
		macb_on_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		macb_on_checkbox.setRolloverEnabled(false);
		macb_on_checkbox.setOpaque(false);
		macb_on_checkbox.setFont(new java.awt.Font("Arial", 0, 12));
		macb_on_checkbox.setText("MacBinary defaults to ON");
		macb_on_checkbox.setBackground(Color.lightGray);
		macb_on_checkbox.setLocation(new Point(298, 297));
		i_account_expire.setVisible(true);
		i_account_expire.setSize(new Dimension(40, 20));
		i_account_expire.setRolloverEnabled(false);
		i_account_expire.setOpaque(false);
		i_account_expire.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_account_expire.setFont(new java.awt.Font("Arial", 0, 12));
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
		jLabel12.setFont(new java.awt.Font("Arial", 0, 10));
		jLabel21.setSize(new Dimension(120, 15));
		jLabel21.setLocation(new Point(298, 37));
		jLabel21.setVisible(true);
		jLabel21.setText("Account Expires :");
		jLabel21.setForeground(Color.black);
		jLabel21.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel21.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel21.setFont(new java.awt.Font("Arial", 0, 12));
		// Days go here and hours go in account_expire_hours_field_temp, right of the ":" label.
		// Entering 2 and 12 reads 2 : 12, two and a half days. account_expire_field shows the
		// result and starts as "never".
		account_expire_field_temp.setToolTipText("Integer of days till account expires...including from today.");
		account_expire_field_temp.setVisible(true);
		account_expire_field_temp.setSize(new Dimension(40, 20));
		account_expire_field_temp.setFont(new java.awt.Font("Arial", 0, 12));
		account_expire_field_temp.setLocation(new Point(358, 68));
		partial_download_checkbox.setToolTipText("For ratios and max download amount settings.");
		partial_download_checkbox.setVisible(true);
		partial_download_checkbox.setSize(new Dimension(210, 15));
		partial_download_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		partial_download_checkbox.setRolloverEnabled(false);
		partial_download_checkbox.setOpaque(false);
		partial_download_checkbox.setFont(new java.awt.Font("Arial", 0, 12));
		partial_download_checkbox.setText("Disable partial downloads?");
		partial_download_checkbox.setBackground(Color.lightGray);
		partial_download_checkbox.setLocation(new Point(298, 8));
		account_expire_delete.setToolTipText("Deletes the account after the specified days are up.");
		account_expire_delete.setVisible(true);
		account_expire_delete.setSize(new Dimension(210, 15));
		account_expire_delete.setHorizontalTextPosition(SwingConstants.RIGHT);
		account_expire_delete.setRolloverEnabled(false);
		account_expire_delete.setOpaque(false);
		account_expire_delete.setFont(new java.awt.Font("Arial", 0, 12));
		account_expire_delete.setText("Auto delete the account also?");
		account_expire_delete.setBackground(Color.lightGray);
		account_expire_delete.setLocation(new Point(298, 88));
		account_expire_roll.setToolTipText("Keeps increasing expiration date as long as account stays active.");
		account_expire_roll.setVisible(true);
		account_expire_roll.setSize(new Dimension(180, 15));
		account_expire_roll.setHorizontalTextPosition(SwingConstants.RIGHT);
		account_expire_roll.setRolloverEnabled(false);
		account_expire_roll.setOpaque(false);
		account_expire_roll.setFont(new java.awt.Font("Arial", 0, 12));
		account_expire_roll.setText("Rolling activity...");
		account_expire_roll.setBackground(Color.lightGray);
		account_expire_roll.setLocation(new Point(478, 68));
		i_partial_download.setVisible(true);
		i_partial_download.setSize(new Dimension(40, 20));
		i_partial_download.setRolloverEnabled(false);
		i_partial_download.setOpaque(false);
		i_partial_download.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_partial_download.setFont(new java.awt.Font("Arial", 0, 12));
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
		account_expire_field.setFont(new java.awt.Font("Arial", 0, 10));
		account_expire_button.setAlignmentY((float) 0.0);
		account_expire_button.setVisible(true);
		account_expire_button.setSize(new Dimension(60, 20));
		account_expire_button.setHorizontalTextPosition(SwingConstants.LEFT);
		account_expire_button.setRolloverEnabled(false);
		account_expire_button.setFont(new java.awt.Font("Arial", 0, 12));
		account_expire_button.setText("Set");
		account_expire_button.setLocation(new Point(298, 68));
		account_expire_hours_field_temp.setToolTipText("Integer of hours till account expires.");
		account_expire_hours_field_temp.setVisible(true);
		account_expire_hours_field_temp.setSize(new Dimension(40, 20));
		account_expire_hours_field_temp.setFont(new java.awt.Font("Arial", 0, 12));
		account_expire_hours_field_temp.setLocation(new Point(408, 67));
		jLabel39.setSize(new Dimension(10, 15));
		jLabel39.setLocation(new Point(398, 68));
		jLabel39.setVisible(true);
		jLabel39.setText(":");
		jLabel39.setForeground(Color.black);
		jLabel39.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel39.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel39.setFont(new java.awt.Font("Arial", 0, 12));
		macb_always_checkbox.setToolTipText("Preserves file types and creators of files that don't have resource forks.");
		macb_always_checkbox.setVisible(true);
		macb_always_checkbox.setSize(new Dimension(130, 19));
		macb_always_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		macb_always_checkbox.setRolloverEnabled(false);
		macb_always_checkbox.setOpaque(false);
		macb_always_checkbox.setFont(new java.awt.Font("Arial", 0, 12));
		macb_always_checkbox.setText("Always Encode?");
		macb_always_checkbox.setBackground(Color.lightGray);
		macb_always_checkbox.setLocation(new Point(298, 317));
		i_purge_partial.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_purge_partial.setVisible(true);
		i_purge_partial.setSize(new Dimension(40, 20));
		i_purge_partial.setRolloverEnabled(false);
		i_purge_partial.setOpaque(false);
		i_purge_partial.setFont(new java.awt.Font("Arial", 0, 12));
		i_purge_partial.setText(">");
		i_purge_partial.setBackground(Color.lightGray);
		i_purge_partial.setLocation(new Point(258, 107));
		purge_partial_days_field.setVisible(true);
		purge_partial_days_field.setSize(new Dimension(50, 20));
		purge_partial_days_field.setFont(new java.awt.Font("Arial", 0, 12));
		purge_partial_days_field.setLocation(new Point(288, 127));
		jLabel37.setSize(new Dimension(350, 20));
		jLabel37.setLocation(new Point(288, 107));
		jLabel37.setVisible(true);
		jLabel37.setText("Purge partial uploads (in purge partial upload dirs)?");
		jLabel37.setForeground(Color.black);
		jLabel37.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel37.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel37.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel38.setSize(new Dimension(130, 20));
		jLabel38.setLocation(new Point(338, 127));
		jLabel38.setVisible(true);
		jLabel38.setText("(after this many days)");
		jLabel38.setForeground(Color.black);
		jLabel38.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel38.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel38.setFont(new java.awt.Font("Arial", 0, 12));
		i_purge.setVisible(true);
		i_purge.setSize(new Dimension(40, 20));
		i_purge.setRolloverEnabled(false);
		i_purge.setOpaque(false);
		i_purge.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_purge.setFont(new java.awt.Font("Arial", 0, 12));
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
		jLabel41.setFont(new java.awt.Font("Arial", 0, 12));
		purge_days_field.setVisible(true);
		purge_days_field.setSize(new Dimension(50, 20));
		purge_days_field.setFont(new java.awt.Font("Arial", 0, 12));
		purge_days_field.setLocation(new Point(288, 197));
		jLabel42.setSize(new Dimension(130, 20));
		jLabel42.setLocation(new Point(338, 197));
		jLabel42.setVisible(true);
		jLabel42.setText("(after this many days)");
		jLabel42.setForeground(Color.black);
		jLabel42.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel42.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel42.setFont(new java.awt.Font("Arial", 0, 12));
		purge_partial_move_to_field.setVisible(true);
		purge_partial_move_to_field.setSize(new Dimension(130, 20));
		purge_partial_move_to_field.setFont(new java.awt.Font("Arial", 0, 12));
		purge_partial_move_to_field.setLocation(new Point(378, 147));
		jLabel43.setSize(new Dimension(100, 20));
		jLabel43.setLocation(new Point(288, 147));
		jLabel43.setVisible(true);
		jLabel43.setText("Move to this dir:");
		jLabel43.setForeground(Color.black);
		jLabel43.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel43.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel43.setFont(new java.awt.Font("Arial", 0, 12));
		purge_partial_delete_checkbox.setVisible(true);
		purge_partial_delete_checkbox.setSize(new Dimension(130, 20));
		purge_partial_delete_checkbox.setHorizontalTextPosition(SwingConstants.LEADING);
		purge_partial_delete_checkbox.setRolloverEnabled(false);
		purge_partial_delete_checkbox.setOpaque(false);
		purge_partial_delete_checkbox.setFont(new java.awt.Font("Arial", 0, 12));
		purge_partial_delete_checkbox.setText("or delete instead.");
		purge_partial_delete_checkbox.setBackground(Color.lightGray);
		purge_partial_delete_checkbox.setLocation(new Point(508, 147));
		purge_delete_checkbox.setVisible(true);
		purge_delete_checkbox.setSize(new Dimension(130, 20));
		purge_delete_checkbox.setHorizontalTextPosition(SwingConstants.LEADING);
		purge_delete_checkbox.setRolloverEnabled(false);
		purge_delete_checkbox.setOpaque(false);
		purge_delete_checkbox.setFont(new java.awt.Font("Arial", 0, 12));
		purge_delete_checkbox.setText("or delete instead.");
		purge_delete_checkbox.setBackground(Color.lightGray);
		purge_delete_checkbox.setLocation(new Point(508, 217));
		purge_move_to_field.setVisible(true);
		purge_move_to_field.setSize(new Dimension(130, 20));
		purge_move_to_field.setFont(new java.awt.Font("Arial", 0, 12));
		purge_move_to_field.setLocation(new Point(378, 217));
		jLabel44.setSize(new Dimension(100, 20));
		jLabel44.setLocation(new Point(288, 217));
		jLabel44.setVisible(true);
		jLabel44.setText("Move to this dir:");
		jLabel44.setForeground(Color.black);
		jLabel44.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel44.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel44.setFont(new java.awt.Font("Arial", 0, 12));
		i_irc.setVisible(true);
		i_irc.setSize(new Dimension(40, 20));
		i_irc.setRolloverEnabled(false);
		i_irc.setOpaque(false);
		i_irc.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_irc.setFont(new java.awt.Font("Arial", 0, 12));
		i_irc.setText(">");
		i_irc.setBackground(Color.lightGray);
		i_irc.setLocation(new Point(258, 237));
		irc_pass_c.setToolTipText("IRC Bot can reveal password in FTP URL links?");
		irc_pass_c.setVisible(true);
		irc_pass_c.setSize(new Dimension(230, 20));
		irc_pass_c.setHorizontalTextPosition(SwingConstants.RIGHT);
		irc_pass_c.setRolloverEnabled(false);
		irc_pass_c.setOpaque(false);
		irc_pass_c.setFont(new java.awt.Font("Arial", 0, 12));
		irc_pass_c.setText("IRC listings can reveal password?");
		irc_pass_c.setBackground(Color.lightGray);
		irc_pass_c.setLocation(new Point(298, 237));
		i_dir_calc.setVisible(true);
		i_dir_calc.setSize(new Dimension(40, 20));
		i_dir_calc.setRolloverEnabled(false);
		i_dir_calc.setOpaque(false);
		i_dir_calc.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_dir_calc.setFont(new java.awt.Font("Arial", 0, 12));
		i_dir_calc.setText(">");
		i_dir_calc.setBackground(Color.lightGray);
		i_dir_calc.setLocation(new Point(258, 267));
		dir_calc_c.setToolTipText("Calculates size of all files in a dir, but doesn't recurse.");
		dir_calc_c.setVisible(true);
		dir_calc_c.setSize(new Dimension(330, 20));
		dir_calc_c.setHorizontalTextPosition(SwingConstants.RIGHT);
		dir_calc_c.setRolloverEnabled(false);
		dir_calc_c.setOpaque(false);
		dir_calc_c.setFont(new java.awt.Font("Arial", 0, 12));
		dir_calc_c.setText("Calculate directory sizes? (BIG CPU hit if this is on.)");
		dir_calc_c.setBackground(Color.lightGray);
		dir_calc_c.setLocation(new Point(298, 267));
		macb_always_d_checkbox.setToolTipText("Ensures files uploaded are not in MacBinary form still.");
		macb_always_d_checkbox.setVisible(true);
		macb_always_d_checkbox.setSize(new Dimension(150, 20));
		macb_always_d_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
		macb_always_d_checkbox.setRolloverEnabled(false);
		macb_always_d_checkbox.setOpaque(false);
		macb_always_d_checkbox.setFont(new java.awt.Font("Arial", 0, 12));
		macb_always_d_checkbox.setText("Always Decode?");
		macb_always_d_checkbox.setBackground(Color.lightGray);
		macb_always_d_checkbox.setLocation(new Point(428, 317));
		min_download_speed_field.setToolTipText("In K/sec.  Zero means infinite.");
		min_download_speed_field.setVisible(true);
		min_download_speed_field.setSize(new Dimension(60, 20));
		min_download_speed_field.setFont(new java.awt.Font("Arial", 0, 12));
		min_download_speed_field.setLocation(new Point(38, 187));
		jLabel48.setSize(new Dimension(130, 20));
		jLabel48.setLocation(new Point(98, 187));
		jLabel48.setVisible(true);
		jLabel48.setText("(K/sec, 0=infinite)");
		jLabel48.setForeground(Color.black);
		jLabel48.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel48.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel48.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel49.setSize(new Dimension(160, 15));
		jLabel49.setLocation(new Point(38, 167));
		jLabel49.setVisible(true);
		jLabel49.setText("Minimum Download Speed");
		jLabel49.setForeground(Color.black);
		jLabel49.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel49.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel49.setFont(new java.awt.Font("Arial", 0, 12));
		i_min_download_speed.setVisible(true);
		i_min_download_speed.setSize(new Dimension(40, 20));
		i_min_download_speed.setRolloverEnabled(false);
		i_min_download_speed.setOpaque(false);
		i_min_download_speed.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_min_download_speed.setFont(new java.awt.Font("Arial", 0, 12));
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
		jLabel24.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel22.setSize(new Dimension(210, 16));
		jLabel22.setLocation(new Point(38, 117));
		jLabel22.setVisible(true);
		jLabel22.setText("Day of Week Allowed to Connect");
		jLabel22.setForeground(Color.black);
		jLabel22.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel22.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel22.setFont(new java.awt.Font("Arial", 0, 12));
		i_day_of_week_allow.setVisible(true);
		i_day_of_week_allow.setSize(new Dimension(35, 20));
		i_day_of_week_allow.setHorizontalTextPosition(SwingConstants.RIGHT);
		i_day_of_week_allow.setRolloverEnabled(false);
		i_day_of_week_allow.setOpaque(false);
		i_day_of_week_allow.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_day_of_week_allow.setFont(new java.awt.Font("Arial", 0, 12));
		i_day_of_week_allow.setText(">");
		i_day_of_week_allow.setBackground(Color.lightGray);
		i_day_of_week_allow.setLocation(new Point(0, 120));
		i_ip_list.setVisible(true);
		i_ip_list.setSize(new Dimension(35, 20));
		i_ip_list.setHorizontalTextPosition(SwingConstants.RIGHT);
		i_ip_list.setRolloverEnabled(false);
		i_ip_list.setOpaque(false);
		i_ip_list.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_ip_list.setFont(new java.awt.Font("Arial", 0, 12));
		i_ip_list.setText(">");
		i_ip_list.setBackground(Color.lightGray);
		i_ip_list.setLocation(new Point(0, 160));
		// -1 and 0 are special values, so a real cap starts at 1. For example, 3 lets three
		// sessions of this username be logged in at once.
		max_logins_field.setToolTipText("Maximum users with this username allowed in at one time.  minus one disables, and zero is infinite.");
		max_logins_field.setVisible(true);
		max_logins_field.setSize(new Dimension(50, 20));
		max_logins_field.setFont(new java.awt.Font("Arial", 0, 12));
		max_logins_field.setLocation(new Point(38, 22));
		jLabel2.setSize(new Dimension(150, 20));
		jLabel2.setLocation(new Point(88, 18));
		jLabel2.setVisible(true);
		jLabel2.setText("(-1=disable, 0=infinite)");
		jLabel2.setForeground(Color.black);
		jLabel2.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel2.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel2.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel1.setSize(new Dimension(170, 11));
		jLabel1.setLocation(new Point(38, 6));
		jLabel1.setVisible(true);
		jLabel1.setText("Max Simultaneous Logins:");
		jLabel1.setForeground(Color.black);
		jLabel1.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel1.setFont(new java.awt.Font("Arial", 0, 12));
		i_max_logins.setVisible(true);
		i_max_logins.setSize(new Dimension(35, 20));
		i_max_logins.setRolloverEnabled(false);
		i_max_logins.setOpaque(false);
		i_max_logins.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_max_logins.setFont(new java.awt.Font("Arial", 0, 12));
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
		jLabel14.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel18.setSize(new Dimension(90, 18));
		jLabel18.setLocation(new Point(88, 59));
		jLabel18.setVisible(true);
		jLabel18.setText("(0=infinite)");
		jLabel18.setForeground(Color.black);
		jLabel18.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel18.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel18.setFont(new java.awt.Font("Arial", 0, 12));
		// Same scale as max_logins_field but counted per source IP. 2 allows two sessions from one
		// address; jLabel18 marks 0 as infinite.
		max_logins_ip_field.setToolTipText("Max logins from the same IP.  Like 2 logins per IP for an anonymous account.");
		max_logins_ip_field.setVisible(true);
		max_logins_ip_field.setSize(new Dimension(50, 20));
		max_logins_ip_field.setFont(new java.awt.Font("Arial", 0, 12));
		max_logins_ip_field.setLocation(new Point(38, 57));
		i_max_logins_ip.setVisible(true);
		i_max_logins_ip.setSize(new Dimension(35, 20));
		i_max_logins_ip.setRolloverEnabled(false);
		i_max_logins_ip.setOpaque(false);
		i_max_logins_ip
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_max_logins_ip.setFont(new java.awt.Font("Arial", 0, 12));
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
		ip_list_field.setFont(new java.awt.Font("Arial", 0, 10));
		day_of_week1.setAlignmentY((float) 0.0);
		day_of_week1.setVisible(true);
		day_of_week1.setSize(new Dimension(60, 20));
		day_of_week1.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week1.setRolloverEnabled(false);
		day_of_week1.setOpaque(false);
		day_of_week1.setFont(new java.awt.Font("Arial", 0, 12));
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
		day_of_week2.setFont(new java.awt.Font("Arial", 0, 12));
		day_of_week2.setText("Mon");
		day_of_week2.setBackground(Color.lightGray);
		day_of_week2.setLocation(new Point(98, 135));
		day_of_week3.setAlignmentY((float) 0.0);
		day_of_week3.setVisible(true);
		day_of_week3.setSize(new Dimension(60, 20));
		day_of_week3.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week3.setRolloverEnabled(false);
		day_of_week3.setOpaque(false);
		day_of_week3.setFont(new java.awt.Font("Arial", 0, 12));
		day_of_week3.setText("Tues");
		day_of_week3.setBackground(Color.lightGray);
		day_of_week3.setLocation(new Point(158, 135));
		day_of_week4.setAlignmentY((float) 0.0);
		day_of_week4.setVisible(true);
		day_of_week4.setSize(new Dimension(60, 20));
		day_of_week4.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week4.setRolloverEnabled(false);
		day_of_week4.setOpaque(false);
		day_of_week4.setFont(new java.awt.Font("Arial", 0, 12));
		day_of_week4.setText("Wed");
		day_of_week4.setBackground(Color.lightGray);
		day_of_week4.setLocation(new Point(218, 135));
		day_of_week5.setAlignmentY((float) 0.0);
		day_of_week5.setVisible(true);
		day_of_week5.setSize(new Dimension(60, 20));
		day_of_week5.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week5.setRolloverEnabled(false);
		day_of_week5.setOpaque(false);
		day_of_week5.setFont(new java.awt.Font("Arial", 0, 12));
		day_of_week5.setText("Thu");
		day_of_week5.setBackground(Color.lightGray);
		day_of_week5.setLocation(new Point(278, 135));
		day_of_week6.setAlignmentY((float) 0.0);
		day_of_week6.setVisible(true);
		day_of_week6.setSize(new Dimension(60, 20));
		day_of_week6.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week6.setRolloverEnabled(false);
		day_of_week6.setOpaque(false);
		day_of_week6.setFont(new java.awt.Font("Arial", 0, 12));
		day_of_week6.setText("Fri");
		day_of_week6.setBackground(Color.lightGray);
		day_of_week6.setLocation(new Point(338, 135));
		day_of_week7.setAlignmentY((float) 0.0);
		day_of_week7.setVisible(true);
		day_of_week7.setSize(new Dimension(60, 20));
		day_of_week7.setHorizontalTextPosition(SwingConstants.RIGHT);
		day_of_week7.setRolloverEnabled(false);
		day_of_week7.setOpaque(false);
		day_of_week7.setFont(new java.awt.Font("Arial", 0, 12));
		day_of_week7.setText("Sat");
		day_of_week7.setBackground(Color.lightGray);
		day_of_week7.setLocation(new Point(398, 135));
		add_ip_restriction_button.setToolTipText("Add an IP restriction.");
		add_ip_restriction_button.setVisible(true);
		add_ip_restriction_button.setSize(new Dimension(60, 20));
		add_ip_restriction_button.setFont(new java.awt.Font("Arial", 0, 12));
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
		logins_ip_auto_kick_c.setFont(new java.awt.Font("Arial", 0, 12));
		logins_ip_auto_kick_c.setText("Auto kick previous user if exceeded? (Fix IE bug.)");
		logins_ip_auto_kick_c.setBackground(Color.lightGray);
		logins_ip_auto_kick_c.setLocation(new Point(168, 57));
		remove_ip_restriction_button.setToolTipText("Remove an IP restriction.");
		remove_ip_restriction_button.setVisible(true);
		remove_ip_restriction_button.setSize(new Dimension(90, 20));
		remove_ip_restriction_button.setFont(new java.awt.Font("Arial", 0, 12));
		remove_ip_restriction_button.setText("Remove");
		remove_ip_restriction_button.setLocation(new Point(38, 177));
		edit_ip_restriction_button.setToolTipText("Edit an IP restriction.");
		edit_ip_restriction_button.setVisible(true);
		edit_ip_restriction_button.setSize(new Dimension(70, 20));
		edit_ip_restriction_button.setFont(new java.awt.Font("Arial", 0, 12));
		edit_ip_restriction_button.setText("Edit");
		edit_ip_restriction_button.setLocation(new Point(138, 177));
		i_ignore_max_logins.setVisible(true);
		i_ignore_max_logins.setSize(new Dimension(35, 20));
		i_ignore_max_logins.setRolloverEnabled(false);
		i_ignore_max_logins.setOpaque(false);
		i_ignore_max_logins
				.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_ignore_max_logins.setFont(new java.awt.Font("Arial", 0, 12));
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
		ignore_max_logins_c.setFont(new java.awt.Font("Arial", 0, 12));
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
		jLabel45.setFont(new java.awt.Font("Arial", 0, 12));
		root_dir_field.setToolTipText("Directory the user will start in.  This is not a way to do security"
				+ "...a user can get around this.");
		root_dir_field.setVisible(true);
		root_dir_field.setSize(new Dimension(127, 25));
		root_dir_field.setFont(new java.awt.Font("Arial", 0, 12));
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
		jLabel46.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel29.setSize(new Dimension(250, 20));
		jLabel29.setLocation(new Point(338, 227));
		jLabel29.setVisible(true);
		jLabel29.setText("This is a path specific to this users folders,");
		jLabel29.setForeground(Color.black);
		jLabel29.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel29.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel29.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel30.setSize(new Dimension(250, 20));
		jLabel30.setLocation(new Point(338, 247));
		jLabel30.setVisible(true);
		jLabel30.setText("and not to the machine's hard drives.");
		jLabel30.setForeground(Color.black);
		jLabel30.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel30.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel30.setFont(new java.awt.Font("Arial", 0, 12));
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
		i_welcome_message.setFont(new java.awt.Font("Arial", 0, 12));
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
		jLabel13.setFont(new java.awt.Font("Arial", 0, 12));
		welcome_message_scroll_pane.setSize(new Dimension(390, 110));
		welcome_message_scroll_pane.setLocation(new Point(38, 28));
		welcome_message_scroll_pane.setVisible(true);
		welcome_message_field.setToolTipText("Welcome message to be tacked onto the server message when the user logs in.");
		welcome_message_field.setVisible(true);
		welcome_message_field.setFont(new java.awt.Font("Arial", 0, 12));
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
		s_version.setFont(new java.awt.Font("Arial", 0, 12));
		s_version.setText("VERSION");
		s_version.setBounds(new Rectangle(44, 24, 110, 20));
		s_version.setBackground(Color.lightGray);
		s_users.setVisible(true);
		s_users.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_users.setRolloverEnabled(false);
		s_users.setOpaque(false);
		s_users.setActionCommand("USERS");
		s_users.setFont(new java.awt.Font("Arial", 0, 12));
		s_users.setText("USERS");
		s_users.setBounds(new Rectangle(44, 44, 110, 20));
		s_users.setBackground(Color.lightGray);
		s_kick.setVisible(true);
		s_kick.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_kick.setRolloverEnabled(false);
		s_kick.setOpaque(false);
		s_kick.setActionCommand("KICK");
		s_kick.setFont(new java.awt.Font("Arial", 0, 12));
		s_kick.setText("KICK");
		s_kick.setBounds(new Rectangle(44, 64, 110, 20));
		s_kick.setBackground(Color.lightGray);
		s_kickban.setVisible(true);
		s_kickban.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_kickban.setRolloverEnabled(false);
		s_kickban.setOpaque(false);
		s_kickban.setActionCommand("KICKBAN");
		s_kickban.setFont(new java.awt.Font("Arial", 0, 12));
		s_kickban.setText("KICKBAN");
		s_kickban.setBounds(new Rectangle(44, 84, 110, 20));
		s_kickban.setBackground(Color.lightGray);
		s_pass.setVisible(true);
		s_pass.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_pass.setRolloverEnabled(false);
		s_pass.setOpaque(false);
		s_pass.setActionCommand("PASS");
		s_pass.setFont(new java.awt.Font("Arial", 0, 12));
		s_pass.setText("PASS");
		s_pass.setBounds(new Rectangle(44, 104, 110, 20));
		s_pass.setBackground(Color.lightGray);
		s_zip.setVisible(true);
		s_zip.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_zip.setRolloverEnabled(false);
		s_zip.setOpaque(false);
		s_zip.setActionCommand("ZIP");
		s_zip.setFont(new java.awt.Font("Arial", 0, 12));
		s_zip.setText("ZIP");
		s_zip.setBounds(new Rectangle(44, 124, 110, 20));
		s_zip.setBackground(Color.lightGray);
		s_invisible.setVisible(true);
		s_invisible.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_invisible.setRolloverEnabled(false);
		s_invisible.setOpaque(false);
		s_invisible.setActionCommand("INVISIBLE");
		s_invisible.setFont(new java.awt.Font("Arial", 0, 12));
		s_invisible.setText("INVISIBLE");
		s_invisible.setBounds(new Rectangle(44, 144, 110, 20));
		s_invisible.setBackground(Color.lightGray);
		s_quit.setVisible(true);
		s_quit.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_quit.setRolloverEnabled(false);
		s_quit.setOpaque(false);
		s_quit.setActionCommand("QUIT");
		s_quit.setFont(new java.awt.Font("Arial", 0, 12));
		s_quit.setText("QUIT");
		// SITE boxes step 20 pixels from y 24; SEARCH at 164 sits between INVISIBLE and QUIT.
		s_quit.setBounds(new Rectangle(44, 184, 110, 20));
		s_quit.setBackground(Color.lightGray);
		i_site.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_site.setVisible(true);
		i_site.setRolloverEnabled(false);
		i_site.setOpaque(false);
		i_site.setFont(new java.awt.Font("Arial", 0, 12));
		i_site.setText(">");
		// The single inherit box at the top of the SITE and IRC column applies to the whole list
		// below it.
		i_site.setBounds(new Rectangle(4, 4, 40, 20));
		i_site.setBackground(Color.lightGray);
		jLabel35.setBounds(new Rectangle(44, 4, 130, 20));
		jLabel35.setVisible(true);
		jLabel35.setText("SITE Commands");
		jLabel35.setForeground(Color.black);
		jLabel35.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel36.setBounds(new Rectangle(3, 3, 201, 20));
		jLabel36.setVisible(true);
		jLabel36.setText("Server Remote Admin Settings");
		jLabel36.setForeground(Color.black);
		jLabel36.setFont(new java.awt.Font("Arial", 0, 12));
		ca1.setVisible(true);
		ca1.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca1.setRolloverEnabled(false);
		ca1.setOpaque(false);
		// Each admin box carries its grant in the action command as one or more names, each
		// wrapped in asterisks. One box can stand for several grants; this one holds two and ca7
		// holds five.
		ca1.setActionCommand("*user_activity**kill_watcher*");
		ca1.setFont(new java.awt.Font("Arial", 0, 12));
		ca1.setText("View User Activity");
		ca1.setBounds(new Rectangle(3, 43, 160, 20));
		ca1.setBackground(Color.lightGray);
		ca0.setVisible(true);
		ca0.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca0.setRolloverEnabled(false);
		ca0.setOpaque(false);
		ca0.setActionCommand("*connect*");
		ca0.setFont(new java.awt.Font("Arial", 0, 12));
		ca0.setText("Connect");
		ca0.setBounds(new Rectangle(3, 23, 160, 20));
		ca0.setBackground(Color.lightGray);
		ca2.setVisible(true);
		ca2.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca2.setRolloverEnabled(false);
		ca2.setOpaque(false);
		ca2.setActionCommand("*kick_user**passive_kick_user*");
		ca2.setFont(new java.awt.Font("Arial", 0, 12));
		ca2.setText("Kick Users");
		ca2.setBounds(new Rectangle(3, 63, 160, 20));
		ca2.setBackground(Color.lightGray);
		ca3.setVisible(true);
		ca3.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca3.setRolloverEnabled(false);
		ca3.setOpaque(false);
		ca3.setActionCommand("*ban_user*");
		ca3.setFont(new java.awt.Font("Arial", 0, 12));
		ca3.setText("Ban Users");
		ca3.setBounds(new Rectangle(3, 103, 160, 20));
		ca3.setBackground(Color.lightGray);
		ca5.setVisible(true);
		ca5.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca5.setRolloverEnabled(false);
		ca5.setOpaque(false);
		ca5.setActionCommand("*server_settings**server_settings_write*");
		ca5.setFont(new java.awt.Font("Arial", 0, 12));
		ca5.setText("Change Server Settings");
		ca5.setBounds(new Rectangle(3, 143, 170, 20));
		ca5.setBackground(Color.lightGray);
		ca6.setVisible(true);
		ca6.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca6.setRolloverEnabled(false);
		ca6.setOpaque(false);
		ca6.setActionCommand("*get_user_list_and_inheritance**get_user*");
		ca6.setFont(new java.awt.Font("Arial", 0, 12));
		ca6.setText("View User Manager");
		ca6.setBounds(new Rectangle(3, 163, 170, 20));
		ca6.setBackground(Color.lightGray);
		ca7.setVisible(true);
		ca7.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca7.setRolloverEnabled(false);
		ca7.setOpaque(false);
		ca7.setActionCommand("*write_user**delete_user_parts**write_inheritance**get_local_listing**get_real_local_listing*");
		ca7.setFont(new java.awt.Font("Arial", 0, 12));
		ca7.setText("Modify Users");
		ca7.setBounds(new Rectangle(3, 183, 170, 20));
		ca7.setBackground(Color.lightGray);
		ca8.setVisible(true);
		ca8.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca8.setRolloverEnabled(false);
		ca8.setOpaque(false);
		ca8.setActionCommand("*delete_user*");
		ca8.setFont(new java.awt.Font("Arial", 0, 12));
		ca8.setText("Delete Users");
		ca8.setBounds(new Rectangle(3, 203, 170, 20));
		ca8.setBackground(Color.lightGray);
		ca9.setVisible(true);
		ca9.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca9.setRolloverEnabled(false);
		ca9.setOpaque(false);
		ca9.setActionCommand("*change_name*");
		ca9.setFont(new java.awt.Font("Arial", 0, 12));
		ca9.setText("Rename Users");
		ca9.setBounds(new Rectangle(3, 223, 170, 20));
		ca9.setBackground(Color.lightGray);
		ca4.setVisible(true);
		ca4.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca4.setRolloverEnabled(false);
		ca4.setOpaque(false);
		ca4.setActionCommand("*add_log*");
		ca4.setFont(new java.awt.Font("Arial", 0, 12));
		ca4.setText("View Log");
		ca4.setBounds(new Rectangle(3, 123, 160, 20));
		ca4.setBackground(Color.lightGray);
		ca10.setVisible(true);
		ca10.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca10.setRolloverEnabled(false);
		ca10.setOpaque(false);
		ca10.setActionCommand("*modify_mirrors*");
		ca10.setFont(new java.awt.Font("Arial", 0, 12));
		ca10.setText("Edit Mirrors");
		ca10.setBounds(new Rectangle(3, 243, 160, 20));
		ca10.setBackground(Color.lightGray);
		ca11.setVisible(true);
		ca11.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca11.setRolloverEnabled(false);
		ca11.setOpaque(false);
		ca11.setActionCommand("*get_reports*");
		ca11.setFont(new java.awt.Font("Arial", 0, 12));
		ca11.setText("View Reports");
		ca11.setBounds(new Rectangle(3, 263, 160, 20));
		ca11.setBackground(Color.lightGray);
		ca12.setVisible(true);
		ca12.setHorizontalTextPosition(SwingConstants.RIGHT);
		ca12.setRolloverEnabled(false);
		ca12.setOpaque(false);
		ca12.setActionCommand("*pause_user*");
		ca12.setFont(new java.awt.Font("Arial", 0, 12));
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
		ca13.setFont(new java.awt.Font("Arial", 0, 12));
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
		ca14.setFont(new java.awt.Font("Arial", 0, 12));
		ca14.setText("Remote Dependent User Admin");
		ca14.setBounds(new Rectangle(3, 24, 240, 20));
		ca14.setBackground(Color.lightGray);
		jLabel47.setBounds(new Rectangle(3, 4, 230, 20));
		jLabel47.setVisible(true);
		jLabel47.setText("User Remote Admin Settings");
		jLabel47.setForeground(Color.black);
		jLabel47.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel28.setBounds(new Rectangle(44, 214, 130, 20));
		jLabel28.setVisible(true);
		jLabel28.setText("IRC Commands");
		jLabel28.setForeground(Color.black);
		jLabel28.setFont(new java.awt.Font("Arial", 0, 12));
		i_op.setVisible(true);
		i_op.setHorizontalTextPosition(SwingConstants.RIGHT);
		i_op.setRolloverEnabled(false);
		i_op.setOpaque(false);
		i_op.setActionCommand("IRC_OP");
		i_op.setFont(new java.awt.Font("Arial", 0, 12));
		i_op.setText("OP");
		// IRC boxes step 20 pixels from y 234 under the IRC Commands label at 214.
		i_op.setBounds(new Rectangle(44, 234, 110, 20));
		i_op.setBackground(Color.lightGray);
		i_invite.setVisible(true);
		i_invite.setHorizontalTextPosition(SwingConstants.RIGHT);
		i_invite.setRolloverEnabled(false);
		i_invite.setOpaque(false);
		i_invite.setActionCommand("IRC_INVITE");
		i_invite.setFont(new java.awt.Font("Arial", 0, 12));
		i_invite.setText("INVITE");
		i_invite.setBounds(new Rectangle(44, 254, 110, 20));
		i_invite.setBackground(Color.lightGray);
		i_search.setVisible(true);
		i_search.setHorizontalTextPosition(SwingConstants.RIGHT);
		i_search.setRolloverEnabled(false);
		i_search.setOpaque(false);
		i_search.setActionCommand("IRC_SEARCH");
		i_search.setFont(new java.awt.Font("Arial", 0, 12));
		i_search.setText("SEARCH");
		i_search.setBounds(new Rectangle(44, 274, 110, 20));
		i_search.setBackground(Color.lightGray);
		s_search.setVisible(true);
		s_search.setHorizontalTextPosition(SwingConstants.RIGHT);
		s_search.setRolloverEnabled(false);
		s_search.setOpaque(false);
		s_search.setActionCommand("SEARCH");
		s_search.setFont(new java.awt.Font("Arial", 0, 12));
		s_search.setText("SEARCH");
		s_search.setBounds(new Rectangle(44, 164, 110, 20));
		s_search.setBackground(Color.lightGray);
		wizard_button.setAlignmentY((float) 0.0);
		wizard_button.setToolTipText("User Setup Wizard");
		wizard_button.setVisible(true);
		wizard_button.setSize(new Dimension(20, 20));
		wizard_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		wizard_button.setRolloverEnabled(false);
		wizard_button.setFont(new java.awt.Font("Arial", 0, 12));
		wizard_button.setLocation(new Point(0, 0));
		add_group_button.setToolTipText("Create new group.");
		add_group_button.setVisible(true);
		add_group_button.setSize(new Dimension(20, 20));
		add_group_button.setFont(new java.awt.Font("Arial", 0, 12));
		add_group_button.setLocation(new Point(40, 0));
		// Placed in the content pane's WEST slot rather than at this location once it is shown.
		time_list_pane.setSize(new Dimension(70, 370));
		time_list_pane.setLocation(new Point(150, 50));
		// Starts hidden. The content pane's border layout gives an invisible component no room, so
		// the WEST slot takes no width until this pane is shown.
		time_list_pane.setVisible(false);
		time_list.setToolTipText("Listing of when these settings take effect.  ctr-a to select all.");
		time_list.setVisible(true);
		time_list.setFont(new java.awt.Font("Arial", 0, 10));
		all_on_button.setToolTipText("Select all times.");
		// Hidden like time_list_pane, so the EAST slot of the content pane is empty at start.
		all_on_button.setVisible(false);
		all_on_button.setSize(new Dimension(70, 10));
		all_on_button.setLocation(new Point(150, 40));
		// Hidden at start, so apply_button is alone in jPanel6 until this is shown.
		time_edit_button.setVisible(false);
		time_edit_button.setSize(new Dimension(70, 20));
		time_edit_button.setFont(new java.awt.Font("Arial", 0, 12));
		time_edit_button.setLocation(new Point(150, 20));
		apply_button.setToolTipText("Save changes to disk.");
		apply_button.setVisible(true);
		apply_button.setFont(new java.awt.Font("Arial", 0, 12));
		apply_button.setText("Save All Changes Made");
		setLocation(new Point(5, 40));
		this.getContentPane().setLayout(borderLayout4);
		this.setTitle("UserManager");
		// Hidden like the other pages until its tab is selected.
		Email.setLayout(borderLayout19);
		Email.setVisible(false);
		emailFromLabel.setFont(new java.awt.Font("Arial", 0, 12));
		emailFromLabel.setForeground(Color.black);
		emailFromLabel.setText("FROM:");
		emailFromLabel.setVisible(true);
		emailFromLabel.setBounds(new Rectangle(5, 73, 43, 20));
		email_dir_data.setFont(new java.awt.Font("Arial", 0, 10));
		email_dir_data.setVisible(true);
		email_dir_data.setBounds(new Rectangle(87, 24, 303, 20));
		email_add_button.setText("Add");
		email_add_button.setFont(new java.awt.Font("Arial", 0, 12));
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
		emailVariablesLabel.setFont(new java.awt.Font("Arial", 0, 12));
		emailVariablesLabel.setBounds(new Rectangle(4, 178, 109, 20));
		email_from_data.setFont(new java.awt.Font("Arial", 0, 10));
		email_from_data.setVisible(true);
		email_from_data.setBounds(new Rectangle(87, 73, 303, 20));
		email_body_pane.setVisible(true);
		email_body_pane.setSize(new Dimension(396, 100));
		email_command_data.setBounds(new Rectangle(87, 48, 124, 22));
		FTPUsersDirLabel.setBounds(new Rectangle(5, 25, 89, 20));
		FTPUsersDirLabel.setVisible(true);
		FTPUsersDirLabel.setText("FTP User's Dir:");
		FTPUsersDirLabel.setForeground(Color.black);
		FTPUsersDirLabel.setFont(new java.awt.Font("Arial", 0, 12));
		event_email_list.setToolTipText("");
		event_email_list.setEnabled(true);
		event_email_list.setVisible(true);
		event_email_list.setFont(new java.awt.Font("Arial", 0, 12));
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
		emailSubjectLabel.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel210.setVisible(true);
		jLabel210.setText("Body:");
		jLabel210.setForeground(Color.black);
		jLabel210.setFont(new java.awt.Font("Arial", 0, 12));
		email_apply_button.setAlignmentY((float) 0.0);
		email_apply_button
				.setToolTipText("Save the changes to this variable.");
		email_apply_button.setVisible(true);
		email_apply_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		email_apply_button.setRolloverEnabled(false);
		email_apply_button.setFont(new java.awt.Font("Arial", 0, 12));
		email_apply_button.setText("Apply");
		email_apply_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				email_apply_buttonActionPerformed(e);
			}
		});
		email_username_data.setBounds(new Rectangle(40, 27, 158, 20));
		email_username_data.setVisible(true);
		email_username_data.setFont(new java.awt.Font("Arial", 0, 10));
		email_smtp_data.setBounds(new Rectangle(83, 6, 313, 20));
		email_smtp_data.setVisible(true);
		email_smtp_data.setFont(new java.awt.Font("Arial", 0, 10));
		email_body_data.setToolTipText("");
		// Word wrapping keeps long bodies inside the 396-pixel body pane without a horizontal
		// scroll bar.
		email_body_data.setLineWrap(true);
		email_body_data.setWrapStyleWord(true);
		email_body_data.setVisible(true);
		email_body_data.setFont(new java.awt.Font("Arial", 0, 12));
		FTPCommandLabel.setBounds(new Rectangle(5, 45, 43, 20));
		FTPCommandLabel.setVisible(true);
		FTPCommandLabel.setText("Event:");
		FTPCommandLabel.setForeground(Color.black);
		FTPCommandLabel.setFont(new java.awt.Font("Arial", 0, 12));
		jTextArea1.setFont(new java.awt.Font("Courier", 0, 10));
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
		email_copy_button.setFont(new java.awt.Font("Arial", 0, 12));
		email_copy_button.setRolloverEnabled(false);
		email_copy_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		email_copy_button.setVisible(true);
		email_copy_button.setToolTipText("Duplicate an email event");
		email_copy_button.setAlignmentY((float) 0.0);
		emailToLabel.setBounds(new Rectangle(5, 94, 26, 20));
		emailToLabel.setVisible(true);
		emailToLabel.setText("TO:");
		emailToLabel.setForeground(Color.black);
		emailToLabel.setFont(new java.awt.Font("Arial", 0, 12));
		email_remove_button.setAlignmentY((float) 0.0);
		email_remove_button
				.setToolTipText("Remove this email event from the list.");
		email_remove_button.setVisible(true);
		email_remove_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		email_remove_button.setRolloverEnabled(false);
		email_remove_button.setFont(new java.awt.Font("Arial", 0, 12));
		email_remove_button.setText("Remove");
		email_remove_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				email_remove_buttonActionPerformed(e);
			}
		});
		email_subject_data.setBounds(new Rectangle(87, 154, 303, 20));
		email_subject_data.setVisible(true);
		email_subject_data.setFont(new java.awt.Font("Arial", 0, 10));
		email_to_data.setBounds(new Rectangle(87, 93, 303, 20));
		email_to_data.setVisible(true);
		email_to_data.setFont(new java.awt.Font("Arial", 0, 10));
		jLabel310.setBounds(new Rectangle(206, 27, 40, 20));
		jLabel310.setVisible(true);
		jLabel310.setText("Pass:");
		jLabel310.setForeground(Color.black);
		jLabel310.setFont(new java.awt.Font("Arial", 0, 12));
		email_list_pane.setVisible(true);
		email_password_data.setBounds(new Rectangle(247, 27, 149, 20));
		email_password_data.setVisible(true);
		jLabel31.setBounds(new Rectangle(3, 27, 39, 20));
		jLabel31.setVisible(true);
		jLabel31.setText("User:");
		jLabel31.setForeground(Color.black);
		jLabel31.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel311.setBounds(new Rectangle(3, 6, 82, 20));
		jLabel311.setVisible(true);
		jLabel311.setText("SMTP Server:");
		jLabel311.setForeground(Color.black);
		jLabel311.setFont(new java.awt.Font("Arial", 0, 12));
		test_email_button.setText("Test SMTP Server");
		test_email_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				test_email_buttonActionPerformed(e);
			}
		});
		test_email_button.setFont(new java.awt.Font("Arial", 0, 12));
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
		pick_sound_button.setFont(new java.awt.Font("Arial", 0, 12));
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
		require_encryption_c.setFont(new java.awt.Font("Arial", 0, 12));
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
		i_require_encryption.setFont(new java.awt.Font("Arial", 0, 12));
		i_require_encryption.setOpaque(false);
		i_require_encryption.setToolTipText("If checked, user will inherit group's setting (if any).");
		i_require_encryption.setRolloverEnabled(false);
		i_require_encryption.setVisible(true);
		i_email_event.setLocation(new Point(0, 0));
		i_email_event.setBackground(Color.lightGray);
		i_email_event.setText("> (if checked, user inherits groups setting)");
		i_email_event.setFont(new java.awt.Font("Arial", 0, 12));
		i_email_event.setOpaque(false);
		i_email_event
				.setToolTipText("(if checked, user inherits groups setting)");
		i_email_event.setRolloverEnabled(false);
		i_email_event.setSize(new Dimension(40, 22));
		i_email_event.setVisible(true);
		// Starts disabled; only emailLabel and emailLabel1 beside it describe its use.
		email_field.setEnabled(false);
		email_field.setBounds(new Rectangle(420, 0, 244, 25));
		emailLabel.setFont(new java.awt.Font("Arial", 0, 12));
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
		emailLabel1.setFont(new java.awt.Font("Arial", 0, 12));
		jPanel27.setSize(new Dimension(396, 180));
		email_cc_data.setFont(new java.awt.Font("Arial", 0, 10));
		email_cc_data.setVisible(true);
		email_cc_data.setBounds(new Rectangle(87, 114, 303, 20));
		emailCCLabel.setFont(new java.awt.Font("Arial", 0, 12));
		emailCCLabel.setForeground(Color.black);
		emailCCLabel.setText("CC:");
		emailCCLabel.setVisible(true);
		emailCCLabel.setBounds(new Rectangle(5, 115, 33, 20));
		email_bcc_data.setBounds(new Rectangle(87, 134, 303, 20));
		email_bcc_data.setVisible(true);
		email_bcc_data.setFont(new java.awt.Font("Arial", 0, 10));
		emailBccLabel.setBounds(new Rectangle(5, 134, 40, 20));
		emailBccLabel.setVisible(true);
		emailBccLabel.setText("BCC:");
		emailBccLabel.setForeground(Color.black);
		emailBccLabel.setFont(new java.awt.Font("Arial", 0, 12));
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
		name_field.setFont(new java.awt.Font("Arial", 0, 12));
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
		jLabel27.setFont(new java.awt.Font("Arial", 0, 12));
		JLabel10.setSize(new Dimension(150, 10));
		JLabel10.setLocation(new Point(20, 110));
		JLabel10.setVisible(true);
		JLabel10.setText("Username");
		JLabel10.setForeground(Color.black);
		JLabel10.setHorizontalAlignment(SwingConstants.CENTER);
		JLabel10.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel32.setSize(new Dimension(170, 10));
		jLabel32.setLocation(new Point(180, 110));
		jLabel32.setVisible(true);
		jLabel32.setText("Password");
		jLabel32.setForeground(Color.black);
		jLabel32.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel32.setFont(new java.awt.Font("Arial", 0, 12));
		jLabel40.setSize(new Dimension(390, 10));
		jLabel40.setLocation(new Point(20, 150));
		jLabel40.setVisible(true);
		jLabel40.setText("Starting directory for this link.");
		jLabel40.setForeground(Color.black);
		jLabel40.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel40.setFont(new java.awt.Font("Arial", 0, 12));
		remote_save_button.setAlignmentY((float) 0.0);
		remote_save_button.setToolTipText("Save changes.");
		remote_save_button.setVisible(true);
		remote_save_button.setSize(new Dimension(80, 20));
		remote_save_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		remote_save_button.setRolloverEnabled(false);
		remote_save_button.setFont(new java.awt.Font("Arial", 0, 12));
		remote_save_button.setText("Save");
		remote_save_button.setLocation(new Point(340, 190));
		remote_cancel_button.setAlignmentY((float) 0.0);
		remote_cancel_button
				.setToolTipText("Abort, losing all changes made.");
		remote_cancel_button.setVisible(true);
		remote_cancel_button.setSize(new Dimension(80, 20));
		remote_cancel_button.setHorizontalTextPosition(SwingConstants.RIGHT);
		remote_cancel_button.setRolloverEnabled(false);
		remote_cancel_button.setFont(new java.awt.Font("Arial", 0, 12));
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
				.setFont(new java.awt.Font("Arial", 0, 12));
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
				.setFont(new java.awt.Font("Arial", 0, 12));
		remote_redundancy.setText("Redundant");
		remote_redundancy.setLocation(new Point(270, 10));
		remote_item_add_button.setToolTipText("Add remote server item.");
		remote_item_add_button.setVisible(true);
		remote_item_add_button.setSize(new Dimension(20, 20));
		remote_item_add_button
				.setFont(new java.awt.Font("Arial", 0, 12));
		remote_item_add_button.setLocation(new Point(10, 10));
		remote_item_delete_button
				.setToolTipText("Delete remote server item.");
		remote_item_delete_button.setVisible(true);
		remote_item_delete_button.setSize(new Dimension(20, 20));
		remote_item_delete_button.setFont(new java.awt.Font("Arial", 0,
				12));
		remote_item_delete_button.setLocation(new Point(240, 10));
		jLabel23.setSize(new Dimension(50, 10));
		jLabel23.setLocation(new Point(370, 10));
		jLabel23.setVisible(true);
		jLabel23.setText("Timeout");
		jLabel23.setForeground(Color.black);
		jLabel23.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel23.setFont(new java.awt.Font("Arial", 0, 12));
		remote_timeout_field.setVisible(true);
		remote_timeout_field
				.setToolTipText("Timeout before going to the next remote server item.");
		remote_timeout_field.setSize(new Dimension(50, 20));
		remote_timeout_field.setFont(new java.awt.Font("Arial", 0, 12));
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
		remote_port_field.setFont(new java.awt.Font("Arial", 0, 12));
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
		jLabel34.setFont(new java.awt.Font("Arial", 0, 12));
		remote_ip_field.setVisible(true);
		remote_ip_field
				.setToolTipText("IP of remote FTP server, or local for this machine.");
		remote_ip_field.setSize(new Dimension(170, 20));
		remote_ip_field.setFont(new java.awt.Font("Arial", 0, 12));
		remote_ip_field.setLocation(new Point(30, 10));
		jLabel33.setSize(new Dimension(30, 20));
		jLabel33.setLocation(new Point(0, 10));
		jLabel33.setVisible(true);
		jLabel33.setText("IP:");
		jLabel33.setForeground(Color.black);
		jLabel33.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel33.setFont(new java.awt.Font("Arial", 0, 12));
		remote_user_field.setVisible(true);
		remote_user_field
				.setToolTipText("Login info for remote FTP server.");
		remote_user_field.setSize(new Dimension(150, 25));
		remote_user_field.setFont(new java.awt.Font("Arial", 0, 12));
		remote_user_field.setLocation(new Point(10, 50));
		remote_pass_field.setVisible(true);
		remote_pass_field
				.setToolTipText("Login info for remote FTP server.");
		remote_pass_field.setSize(new Dimension(170, 25));
		remote_pass_field.setFont(new java.awt.Font("Arial", 0, 12));
		remote_pass_field.setLocation(new Point(170, 50));
		remote_dir_field.setVisible(true);
		remote_dir_field.setToolTipText("Directory info for remote FTP server.");
		remote_dir_field.setSize(new Dimension(390, 25));
		remote_dir_field.setFont(new java.awt.Font("Arial", 0, 12));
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

}
