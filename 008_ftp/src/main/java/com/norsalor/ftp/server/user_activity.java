/*
 * Builds and runs a desktop window that follows one connected session: the top strip shows the
 * login time, remote IP, current directory and ratio settings, the centre shows a read-only log,
 * and the right-hand panel shows transfer figures and the admin buttons. The first constructor
 * starts two minimum-priority threads. One runs a UserActivityTools worker built from the session
 * and the server status object, and the other runs a UserActivityMonitor that gets this frame and
 * that worker's current_stats. The second constructor builds a display-only frame that starts no
 * threads and that, when closed, queues a kill_watcher request for polling_user instead. Neither
 * constructor calls jbInit, so the caller must call it to create the components and menu. The
 * kick, ban, timed ban and pause actions select the user's row in MainFrame's active_users list
 * and hand off to MainFrame, while the queue action reorders server_download_queue directly.
 */
package com.norsalor.ftp.server;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * One window per watched user; every field below is package-visible so that the monitor thread and
 * MainFrame can update labels or read state directly.
 */
public class user_activity extends javax.swing.JFrame {
	private static final long serialVersionUID = 1L;
	JScrollPane user_activity_scroll_pane = new JScrollPane();
	/**
	 * Shown inside user_activity_scroll_pane once jbInit adds it to the viewport; it is never
	 * editable by the operator.
	 */
	JTextArea log_file_text = new JTextArea();
	JLabel jLabel2 = new JLabel();
	JLabel current_dir_label = new JLabel();
	JLabel ratio_bytes_available_label = new JLabel();
	JLabel jLabel12 = new JLabel();
	JLabel jLabel9 = new JLabel();
	JLabel date_time_label = new JLabel();
	JLabel ip_label = new JLabel();
	JLabel jLabel15 = new JLabel();
	/**
	 * Right-hand column that holds the byte counters, speeds, time remaining, file size, progress
	 * bar and the action buttons, all placed at fixed pixel positions.
	 */
	JPanel data_panel = new JPanel();
	JLabel jLabel3 = new JLabel();
	JLabel jLabel6 = new JLabel();
	JLabel jLabel7 = new JLabel();
	JLabel bytes_received_speed_label = new JLabel();
	JLabel total_bytes_received_label = new JLabel();
	JLabel jLabel10 = new JLabel();
	JLabel overall_bytes_received_speed_label = new JLabel();
	JLabel jLabel1 = new JLabel();
	JLabel jLabel4 = new JLabel();
	JLabel jLabel5 = new JLabel();
	JLabel total_bytes_sent_label = new JLabel();
	JLabel bytes_sent_speed_label = new JLabel();
	JLabel jLabel8 = new JLabel();
	JLabel overall_bytes_sent_speed_label = new JLabel();
	JLabel jLabel13 = new JLabel();
	JLabel time_remaining_field = new JLabel();
	/**
	 * Starts with a maximum of zero, so it shows no progress until something sets a real maximum.
	 */
	JProgressBar progress_bar = new JProgressBar();
	JLabel jLabel11 = new JLabel();
	JLabel file_size_label = new JLabel();
	/**
	 * The five action buttons share one handler each with the File menu items of the same action,
	 * so a click and a shortcut do exactly the same thing.
	 */
	JButton kick_button = new JButton();
	JButton ban_kick_button = new JButton();
	JButton time_ban = new JButton();
	JButton pause_button = new JButton();
	JButton q_pos_button = new JButton();
	JLabel q_pos_label = new JLabel();
	JLabel jLabel14 = new JLabel();
	JLabel ratio_directory_field = new JLabel();
	/**
	 * Set by addNotify the first time the frame gets a native peer, so the menu-bar height is
	 * added to the frame size once even if addNotify runs again.
	 */
	private boolean mShown = false;
	/**
	 * Thread running the UserActivityTools worker; stays null for a frame built by the
	 * two-argument constructor.
	 */
	Thread watcher_thread = null;
	/**
	 * Thread running the UserActivityMonitor that refreshes this window; also null for the
	 * two-argument constructor.
	 */
	Thread watcher_thread2 = null;
	/**
	 * Owning main window; it gives access to the shared server status object, the active users
	 * list and the kick, ban and pause operations.
	 */
	MainFrame server_status_frame = null;
	String CRLF = "\r\n";
	/**
	 * The session being watched. The two-argument constructor leaves it null, and
	 * time_banActionPerformed and q_pos_buttonActionPerformed read it.
	 */
	ServerSession watching_user = null;
	/**
	 * User name used to find the session's row in user_session_list_names, to name the threads and
	 * to tag the kill_watcher request.
	 */
	String polling_user = "";
	/**
	 * Passed on unchanged to UserActivityTools.
	 */
	Vector send_queue = null;
	/**
	 * True only for a frame from the two-argument constructor; it decides whether closing posts a
	 * kill_watcher request and whether resizing skips save_settings.
	 */
	boolean fake_watcher = false;
	/**
	 * Top strip with a null layout; its preferred height of 70 is what BorderLayout.NORTH uses.
	 */
	private JPanel jPanel1 = new JPanel();
	private BorderLayout borderLayout1 = new BorderLayout();

	/**
	 * Builds every component, places them, wires the button, resize and close listeners and
	 * installs the File menu. It throws nothing itself but is declared to throw Exception, so
	 * callers must handle it. Calling it twice would add the components and listeners a second
	 * time.
	 */
	public void jbInit() throws Exception {
		user_activity_scroll_pane.setLocation(new Point(10, 60));
		user_activity_scroll_pane.setAutoscrolls(true);
		user_activity_scroll_pane.setVisible(true);
		user_activity_scroll_pane.setSize(new Dimension(410, 140));
		log_file_text.setVisible(true);
		// A small fixed font keeps log lines compact; setEditable(false) keeps the operator from
		// typing into text the watcher threads supply.
		log_file_text.setFont(new java.awt.Font("Monaco", java.awt.Font.PLAIN, 10));
		log_file_text.setEditable(false);
		jLabel2.setText("Current Directory:");
		jLabel2.setForeground(Color.black);
		jLabel2.setLocation(new Point(10, 12));
		jLabel2.setVisible(true);
		jLabel2.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel2.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel2.setSize(new Dimension(100, 20));
		// On the labels that get both, setBounds runs last and replaces the location and size set
		// just above, so only the Rectangle values decide where they sit in jPanel1.
		jLabel2.setBounds(new Rectangle(5, 17, 109, 20));
		jLabel2.setHorizontalTextPosition(SwingConstants.LEFT);
		current_dir_label.setText("/");
		current_dir_label.setForeground(Color.black);
		current_dir_label.setLocation(new Point(110, 12));
		current_dir_label.setVisible(true);
		current_dir_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		current_dir_label.setHorizontalAlignment(SwingConstants.LEFT);
		current_dir_label.setSize(new Dimension(310, 20));
		current_dir_label.setBounds(new Rectangle(111, 17, 310, 20));
		current_dir_label.setHorizontalTextPosition(SwingConstants.LEFT);
		ratio_bytes_available_label.setText("Temporary / infinite");
		ratio_bytes_available_label.setForeground(Color.black);
		ratio_bytes_available_label.setLocation(new Point(170, 25));
		ratio_bytes_available_label.setVisible(true);
		ratio_bytes_available_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		ratio_bytes_available_label.setHorizontalAlignment(SwingConstants.LEFT);
		ratio_bytes_available_label.setSize(new Dimension(190, 20));
		ratio_bytes_available_label.setBounds(new Rectangle(165, 30, 190, 20));
		ratio_bytes_available_label
				.setHorizontalTextPosition(SwingConstants.LEFT);
		jLabel12.setText("Ratio Type / Bytes Available");
		jLabel12.setForeground(Color.black);
		jLabel12.setLocation(new Point(10, 25));
		jLabel12.setVisible(true);
		jLabel12.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel12.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel12.setSize(new Dimension(150, 20));
		jLabel12.setBounds(new Rectangle(5, 30, 163, 20));
		jLabel12.setHorizontalTextPosition(SwingConstants.LEFT);
		jLabel9.setText("Login Date / Time:");
		jLabel9.setForeground(Color.black);
		jLabel9.setLocation(new Point(10, 0));
		jLabel9.setVisible(true);
		jLabel9.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel9.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel9.setSize(new Dimension(120, 20));
		jLabel9.setBounds(new Rectangle(5, 5, 120, 20));
		jLabel9.setHorizontalTextPosition(SwingConstants.RIGHT);
		date_time_label.setText("<unknown>");
		date_time_label.setForeground(Color.black);
		date_time_label.setLocation(new Point(130, 0));
		date_time_label.setVisible(true);
		date_time_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		date_time_label.setHorizontalAlignment(SwingConstants.LEFT);
		date_time_label.setSize(new Dimension(200, 20));
		date_time_label.setBounds(new Rectangle(125, 5, 200, 20));
		date_time_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		ip_label.setText("<unknown>");
		ip_label.setForeground(Color.black);
		ip_label.setLocation(new Point(440, 0));
		ip_label.setVisible(true);
		ip_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		ip_label.setHorizontalAlignment(SwingConstants.LEFT);
		ip_label.setSize(new Dimension(90, 20));
		ip_label.setBounds(new Rectangle(435, 5, 90, 20));
		ip_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel15.setText("Remote Users IP :");
		jLabel15.setForeground(Color.black);
		jLabel15.setLocation(new Point(330, 0));
		jLabel15.setVisible(true);
		jLabel15.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel15.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel15.setSize(new Dimension(110, 20));
		jLabel15.setBounds(new Rectangle(325, 5, 110, 20));
		jLabel15.setHorizontalTextPosition(SwingConstants.RIGHT);
		// Only the width of this preferred size matters under BorderLayout.EAST, giving the column
		// about 215 pixels; the height is stretched to fit the frame.
		data_panel.setLocation(new Point(430, 60));
		data_panel.setVisible(true);
		data_panel.setPreferredSize(new Dimension(215, 1));
		// With no layout manager, each child shows only where its own location and size put it, so
		// a new label needs both or it stays invisible at zero size.
		data_panel.setLayout(null);
		data_panel.setSize(new Dimension(210, 220));
		jLabel3.setText("Bytes Received");
		jLabel3.setForeground(Color.black);
		jLabel3.setLocation(new Point(10, 50));
		jLabel3.setVisible(true);
		jLabel3.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		jLabel3.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel3.setSize(new Dimension(110, 20));
		jLabel3.setHorizontalTextPosition(SwingConstants.LEFT);
		jLabel6.setText("Total");
		jLabel6.setForeground(Color.black);
		jLabel6.setLocation(new Point(10, 61));
		jLabel6.setVisible(true);
		jLabel6.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel6.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel6.setSize(new Dimension(40, 20));
		jLabel6.setHorizontalTextPosition(SwingConstants.LEFT);
		jLabel7.setText("Current Speed:");
		jLabel7.setForeground(Color.black);
		jLabel7.setLocation(new Point(10, 73));
		jLabel7.setVisible(true);
		jLabel7.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel7.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel7.setSize(new Dimension(90, 20));
		jLabel7.setHorizontalTextPosition(SwingConstants.LEFT);
		bytes_received_speed_label.setText("0K/sec");
		bytes_received_speed_label.setForeground(Color.black);
		bytes_received_speed_label.setLocation(new Point(100, 73));
		bytes_received_speed_label.setVisible(true);
		bytes_received_speed_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		bytes_received_speed_label.setHorizontalAlignment(SwingConstants.LEFT);
		bytes_received_speed_label.setSize(new Dimension(100, 20));
		bytes_received_speed_label.setHorizontalTextPosition(SwingConstants.LEFT);
		total_bytes_received_label.setText("0K");
		total_bytes_received_label.setForeground(Color.black);
		total_bytes_received_label.setLocation(new Point(50, 61));
		total_bytes_received_label.setVisible(true);
		total_bytes_received_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		total_bytes_received_label.setHorizontalAlignment(SwingConstants.LEFT);
		total_bytes_received_label.setSize(new Dimension(110, 20));
		total_bytes_received_label.setHorizontalTextPosition(SwingConstants.LEFT);
		jLabel10.setText("Overall Speed:");
		jLabel10.setForeground(Color.black);
		jLabel10.setLocation(new Point(10, 85));
		jLabel10.setVisible(true);
		jLabel10.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel10.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel10.setSize(new Dimension(90, 20));
		jLabel10.setHorizontalTextPosition(SwingConstants.LEFT);
		overall_bytes_received_speed_label.setText("0K/sec");
		overall_bytes_received_speed_label.setForeground(Color.black);
		overall_bytes_received_speed_label.setLocation(new Point(100, 85));
		overall_bytes_received_speed_label.setVisible(true);
		overall_bytes_received_speed_label
				.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		overall_bytes_received_speed_label
				.setHorizontalAlignment(SwingConstants.LEFT);
		overall_bytes_received_speed_label.setSize(new Dimension(130, 20));
		overall_bytes_received_speed_label
				.setHorizontalTextPosition(SwingConstants.LEFT);
		jLabel1.setText("Bytes Sent");
		jLabel1.setForeground(Color.black);
		jLabel1.setLocation(new Point(10, 100));
		jLabel1.setVisible(true);
		jLabel1.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel1.setSize(new Dimension(80, 20));
		jLabel1.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel4.setText("Total:");
		jLabel4.setForeground(Color.black);
		jLabel4.setLocation(new Point(10, 112));
		jLabel4.setVisible(true);
		jLabel4.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel4.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel4.setSize(new Dimension(70, 20));
		jLabel4.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel5.setText("Current Speed:");
		jLabel5.setForeground(Color.black);
		jLabel5.setLocation(new Point(10, 124));
		jLabel5.setVisible(true);
		jLabel5.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel5.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel5.setSize(new Dimension(100, 20));
		jLabel5.setHorizontalTextPosition(SwingConstants.RIGHT);
		total_bytes_sent_label.setText("0K");
		total_bytes_sent_label.setForeground(Color.black);
		total_bytes_sent_label.setLocation(new Point(50, 110));
		total_bytes_sent_label.setVisible(true);
		total_bytes_sent_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		total_bytes_sent_label.setHorizontalAlignment(SwingConstants.LEFT);
		total_bytes_sent_label.setSize(new Dimension(110, 20));
		total_bytes_sent_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		bytes_sent_speed_label.setText("0K/sec");
		bytes_sent_speed_label.setForeground(Color.black);
		bytes_sent_speed_label.setLocation(new Point(100, 124));
		bytes_sent_speed_label.setVisible(true);
		bytes_sent_speed_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		bytes_sent_speed_label.setHorizontalAlignment(SwingConstants.LEFT);
		bytes_sent_speed_label.setSize(new Dimension(100, 20));
		bytes_sent_speed_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel8.setText("Overall Speed:");
		jLabel8.setForeground(Color.black);
		jLabel8.setLocation(new Point(10, 136));
		jLabel8.setVisible(true);
		jLabel8.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel8.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel8.setSize(new Dimension(100, 20));
		jLabel8.setHorizontalTextPosition(SwingConstants.RIGHT);
		overall_bytes_sent_speed_label.setText("0K/sec");
		overall_bytes_sent_speed_label.setForeground(Color.black);
		overall_bytes_sent_speed_label.setLocation(new Point(100, 136));
		overall_bytes_sent_speed_label.setVisible(true);
		overall_bytes_sent_speed_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		overall_bytes_sent_speed_label
				.setHorizontalAlignment(SwingConstants.LEFT);
		overall_bytes_sent_speed_label.setSize(new Dimension(130, 20));
		overall_bytes_sent_speed_label
				.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel13.setText("Time Remaining:");
		jLabel13.setForeground(Color.black);
		jLabel13.setLocation(new Point(10, 178));
		jLabel13.setVisible(true);
		jLabel13.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel13.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel13.setSize(new Dimension(100, 20));
		jLabel13.setHorizontalTextPosition(SwingConstants.RIGHT);
		time_remaining_field.setText("0 sec");
		time_remaining_field.setForeground(Color.black);
		time_remaining_field.setLocation(new Point(110, 180));
		time_remaining_field.setVisible(true);
		time_remaining_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		time_remaining_field.setHorizontalAlignment(SwingConstants.LEFT);
		time_remaining_field.setSize(new Dimension(130, 20));
		time_remaining_field.setHorizontalTextPosition(SwingConstants.RIGHT);
		progress_bar.setLocation(new Point(10, 200));
		progress_bar.setVisible(true);
		progress_bar.setMaximum(0);
		progress_bar.setToolTipText("File transfer progress.");
		progress_bar.setSize(new Dimension(170, 10));
		jLabel11.setText("File Size:");
		jLabel11.setForeground(Color.black);
		jLabel11.setLocation(new Point(10, 150));
		jLabel11.setVisible(true);
		jLabel11.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel11.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel11.setSize(new Dimension(100, 20));
		jLabel11.setHorizontalTextPosition(SwingConstants.RIGHT);
		file_size_label.setText("0K");
		file_size_label.setForeground(Color.black);
		file_size_label.setLocation(new Point(70, 150));
		file_size_label.setVisible(true);
		file_size_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		file_size_label.setHorizontalAlignment(SwingConstants.LEFT);
		file_size_label.setSize(new Dimension(130, 20));
		file_size_label.setHorizontalTextPosition(SwingConstants.RIGHT);
		// The buttons fill two 20-pixel rows from y=10 to y=50, directly above the Bytes Received
		// heading at y=50, so moving them means moving the statistics too.
		kick_button.setText("Kick");
		kick_button.setLocation(new Point(60, 30));
		kick_button.setVisible(true);
		kick_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		kick_button.setToolTipText("Kick a user off the server.");
		kick_button.setSize(new Dimension(70, 20));
		ban_kick_button.setText("Ban");
		ban_kick_button.setLocation(new Point(130, 30));
		ban_kick_button.setVisible(true);
		ban_kick_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		ban_kick_button.setToolTipText("Ban/kick a user pemanently.");
		ban_kick_button.setSize(new Dimension(70, 20));
		time_ban.setText("Timer");
		time_ban.setLocation(new Point(130, 10));
		time_ban.setVisible(true);
		time_ban.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		time_ban
				.setToolTipText("Timed ban.  User is baned for a specified amount of minutes.");
		time_ban.setSize(new Dimension(70, 20));
		pause_button.setText("P/unP");
		pause_button.setLocation(new Point(60, 10));
		pause_button.setVisible(true);
		pause_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		pause_button.setToolTipText("Pause / Unpause User");
		pause_button.setSize(new Dimension(70, 20));
		q_pos_button.setText("Q");
		q_pos_button.setLocation(new Point(10, 10));
		q_pos_button.setVisible(true);
		q_pos_button.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		q_pos_button.setToolTipText("Set queue position.");
		q_pos_button.setSize(new Dimension(50, 20));
		q_pos_label.setForeground(Color.black);
		q_pos_label.setLocation(new Point(10, 30));
		q_pos_label.setVisible(true);
		q_pos_label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		q_pos_label.setHorizontalAlignment(SwingConstants.LEFT);
		q_pos_label.setToolTipText("Position in the server queue.");
		q_pos_label.setSize(new Dimension(50, 20));
		q_pos_label.setHorizontalTextPosition(SwingConstants.LEFT);
		jLabel14.setText("Quota Directory (inherited)");
		jLabel14.setForeground(Color.black);
		jLabel14.setLocation(new Point(10, 40));
		jLabel14.setVisible(true);
		jLabel14.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		jLabel14.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel14.setSize(new Dimension(150, 20));
		jLabel14.setBounds(new Rectangle(5, 45, 160, 20));
		jLabel14.setHorizontalTextPosition(SwingConstants.LEFT);
		ratio_directory_field.setText("/");
		ratio_directory_field.setForeground(Color.black);
		ratio_directory_field.setLocation(new Point(160, 40));
		ratio_directory_field.setVisible(true);
		ratio_directory_field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
		ratio_directory_field.setHorizontalAlignment(SwingConstants.LEFT);
		ratio_directory_field.setSize(new Dimension(200, 20));
		ratio_directory_field.setBounds(new Rectangle(162, 45, 200, 20));
		ratio_directory_field.setHorizontalTextPosition(SwingConstants.LEFT);
		// Frame defaults; the layout and size settings further down run after the children are
		// configured.
		this.setLocation(new Point(0, 0));
		this.setTitle("User Activity");
		this.setBackground(SystemColor.control);
		// BorderLayout gives the log the centre and the two fixed-layout panels the north and east
		// edges.
		this.getContentPane().setLayout(borderLayout1);
		jPanel1.setPreferredSize(new Dimension(1, 70));
		jPanel1.setLayout(null);
		data_panel.add(jLabel3, null);
		data_panel.add(jLabel6, null);
		data_panel.add(jLabel7, null);
		data_panel.add(bytes_received_speed_label, null);
		data_panel.add(total_bytes_received_label, null);
		data_panel.add(jLabel10, null);
		data_panel.add(overall_bytes_received_speed_label, null);
		data_panel.add(jLabel1, null);
		data_panel.add(jLabel4, null);
		data_panel.add(jLabel5, null);
		data_panel.add(total_bytes_sent_label, null);
		data_panel.add(bytes_sent_speed_label, null);
		data_panel.add(jLabel8, null);
		data_panel.add(overall_bytes_sent_speed_label, null);
		data_panel.add(jLabel13, null);
		data_panel.add(time_remaining_field, null);
		data_panel.add(progress_bar, null);
		data_panel.add(jLabel11, null);
		data_panel.add(file_size_label, null);
		data_panel.add(kick_button, null);
		data_panel.add(ban_kick_button, null);
		data_panel.add(time_ban, null);
		data_panel.add(pause_button, null);
		data_panel.add(q_pos_button, null);
		data_panel.add(q_pos_label, null);
		jPanel1.add(jLabel9, null);
		jPanel1.add(jLabel2, null);
		jPanel1.add(ratio_bytes_available_label, null);
		jPanel1.add(jLabel12, null);
		jPanel1.add(date_time_label, null);
		jPanel1.add(ip_label, null);
		jPanel1.add(jLabel15, null);
		jPanel1.add(jLabel14, null);
		jPanel1.add(current_dir_label, null);
		jPanel1.add(ratio_directory_field, null);
		// The log pane is placed in the centre so that it takes all space the top strip and the
		// right column do not.
		this.getContentPane().add(user_activity_scroll_pane,
				java.awt.BorderLayout.CENTER);
		this.getContentPane().add(jPanel1, java.awt.BorderLayout.NORTH);
		// Adding the text area to the viewport, not the scroll pane itself, makes it the scrolled
		// view.
		user_activity_scroll_pane.getViewport().add(log_file_text, null);
		this.getContentPane().add(data_panel, java.awt.BorderLayout.EAST);
		// Initial frame size. thisComponentResized later reshapes the log pane and moves
		// data_panel from whatever size the frame has.
		this.setSize(new Dimension(938, 751));
		kick_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				kick_buttonActionPerformed(e);
			}
		});
		ban_kick_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ban_kick_buttonActionPerformed(e);
			}
		});
		time_ban.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				time_banActionPerformed(e);
			}
		});
		pause_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pause_buttonActionPerformed(e);
			}
		});
		q_pos_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				q_pos_buttonActionPerformed(e);
			}
		});
		// Each resize moves the right column, reshapes the log and stores the new size in the
		// server settings.
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				thisComponentResized(e);
			}
		});
		// Closing from the title bar goes through close_window, the same path as the Close menu
		// item.
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				thisWindowClosing(e);
			}
		});
		// An AWT MenuBar, not a Swing JMenuBar, installed through setMenuBar at the end of this
		// method.
		MenuBar mbar = new MenuBar();
		Menu menu = new Menu("File");
		MenuItem item = new MenuItem("Users / Groups...");
		item.setShortcut(new MenuShortcut(KeyEvent.VK_U, false));
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				server_status_frame.show_user_manager();
			}
		});
		menu.add(item);
		// A disabled "-" item serves as the divider between groups of entries.
		item = new MenuItem("-");
		item.setEnabled(false);
		menu.add(item);
		item = new MenuItem("Kick!");
		item.setShortcut(new MenuShortcut(KeyEvent.VK_K, false));
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The menu passes a null event; every handler in this class ignores its event
				// argument, so null is accepted.
				kick_buttonActionPerformed(null);
			}
		});
		menu.add(item);
		item = new MenuItem("Ban!");
		item.setShortcut(new MenuShortcut(KeyEvent.VK_B, false));
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ban_kick_buttonActionPerformed(null);
			}
		});
		menu.add(item);
		item = new MenuItem("Ban (Timed)!");
		// The true argument adds Shift, so the timed ban uses the same B key as the permanent ban
		// but with Shift held.
		item.setShortcut(new MenuShortcut(KeyEvent.VK_B, true));
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				time_banActionPerformed(null);
			}
		});
		menu.add(item);
		item = new MenuItem("Pause!");
		item.setShortcut(new MenuShortcut(KeyEvent.VK_P, false));
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pause_buttonActionPerformed(null);
			}
		});
		menu.add(item);

		item = new MenuItem("-");
		item.setEnabled(false);
		menu.add(item);
		// Close shuts only this window; Quit below asks the main frame to stop the server.
		item = new MenuItem("Close");
		item.setShortcut(new MenuShortcut(KeyEvent.VK_W, false));
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				thisWindowClosing(null);
			}
		});
		menu.add(item);

		item = new MenuItem("Quit");
		item.setShortcut(new MenuShortcut(KeyEvent.VK_Q, false));
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Passes false to quit_server on the main window.
				server_status_frame.quit_server(false);
			}
		});
		menu.add(item);
		mbar.add(menu);
		// Installing an AWT MenuBar means getJMenuBar, used in addNotify, does not return this
		// menu.
		this.setMenuBar(mbar);
	}

	/**
	 * Runs when the frame gets its native peer, and grows the frame by the height of any Swing
	 * menu bar so the content keeps its full height.
	 */
	public void addNotify() {
		super.addNotify();

		// Return early after the first pass so the height is never added twice.
		if (mShown)
			return;

		// resize frame to account for menubar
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
	 * Full watcher: it stores its inputs, then starts the worker thread before the GUI thread,
	 * because the monitor is given watcherTool.current_stats, which only exists once the worker is
	 * built.
	 */
	public user_activity(ServerSession watching_user,
			MainFrame server_status_frame, boolean invisible_frame,
			String polling_user, Vector send_queue) {
		this.server_status_frame = server_status_frame;
		this.watching_user = watching_user;
		this.polling_user = polling_user;
		this.send_queue = send_queue;
		// The worker gets the session, MainFrame's real_server_status_obj, the invisible_frame
		// flag, the user name and the send queue.
		UserActivityTools watcherTool = new UserActivityTools(watching_user,
				server_status_frame.real_server_status_obj, invisible_frame,
				polling_user, send_queue);
		watcher_thread = new Thread(watcherTool);
		watcher_thread.setName(polling_user + "-watcher tools thread");
		// Minimum priority keeps both watcher threads from competing with the server's own session
		// threads for CPU.
		watcher_thread.setPriority(Thread.MIN_PRIORITY);
		watcher_thread.start();

		// The monitor gets this frame and the worker's statistics object, so it reads what the
		// worker collects and writes it to the labels here; the false argument is passed as given.
		UserActivityMonitor watcher = new UserActivityMonitor(this,
				watcherTool.current_stats, false);
		watcher_thread2 = new Thread(watcher);
		watcher_thread2.setName(polling_user + "-watcher GUI thread");
		watcher_thread2.setPriority(Thread.MIN_PRIORITY);
		watcher_thread2.start();
	}

	/**
	 * Display-only frame: no session and no threads. fake_watcher makes close_window send a
	 * kill_watcher message and makes resizing skip save_settings.
	 */
	public user_activity(MainFrame server_status_frame, String polling_user) {
		this.server_status_frame = server_status_frame;
		this.polling_user = polling_user;
		fake_watcher = true;
	}

	/**
	 * The window event is not used; menu Close calls this with null.
	 */
	void thisWindowClosing(WindowEvent e) {
		close_window();
	}

	/**
	 * Tears the window down in order: it first sends the fake-watcher notice, then interrupts both
	 * threads, then hides and disposes the frame. The outer catch hides any failure from the
	 * caller.
	 */
	public void close_window() {
		try {
			// Posts a Properties message with type kill_watcher and user polling_user onto
			// client_queue, then removes polling_user from client_watching_users.
			if (fake_watcher == true) {
				Properties send_prop = new Properties();
				send_prop.put("type", "kill_watcher");
				send_prop.put("user", polling_user);
				server_status_frame.real_server_status_obj.client_queue
						.addElement(send_prop);
				server_status_frame.real_server_status_obj.client_watching_users
						.remove(polling_user);
			}

			// Each interrupt sits in its own try, so a null thread field, as in the two-argument
			// constructor, does not stop the frame from being hidden and disposed.
			try {
				watcher_thread.interrupt();
			} catch (Exception e) {
			}
			try {
				watcher_thread2.interrupt();
			} catch (Exception e) {
			}
			// Hide first, then dispose to release the native window resources.
			setVisible(false);
			dispose();
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the fixed-position right column against the right edge and gives the rest to the log.
	 * The final catch means a failed settings write leaves the layout change in place.
	 */
	public void thisComponentResized(ComponentEvent e) {
		try {
			int new_x = getSize().width;
			int new_y = getSize().height;
			// The pane is hidden while it is resized and shown again afterwards.
			user_activity_scroll_pane.setVisible(false);
			// Example: a 938 by 751 frame gives a 728 by 651 log pane and puts data_panel at
			// x=738, y=60, 200 pixels in from the right edge.
			user_activity_scroll_pane.setSize(new_x - 210, new_y - 100);
			user_activity_scroll_pane.setVisible(true);
			data_panel.setLocation(new_x - 200, 60);
			// The size is stored as decimal strings under user_activity_width and
			// user_activity_height.
			server_status_frame.real_server_status_obj.put_in(
					"user_activity_width", String.valueOf(new_x));
			server_status_frame.real_server_status_obj.put_in(
					"user_activity_height", String.valueOf(new_y));
			// Only the full watcher writes settings to disk; the display-only frame updates the
			// values in memory and does not call save_settings.
			if (fake_watcher != true)
				server_status_frame.real_server_status_obj.save_settings();
		} catch (Exception e1) {
		}
	}

	/**
	 * Kicks the watched user through MainFrame: it selects that user's row in active_users and
	 * then calls kick_setup.
	 */
	public void kick_buttonActionPerformed(ActionEvent e) {
		try {
			try {
				// Clears the current selection first, in its own try, so a failure here still lets
				// the row be selected.
				server_status_frame.active_users.setSelectedIndices(null);
			} catch (Exception e1) {
			}
			// The row index is polling_user's position in user_session_list_names, so this depends
			// on active_users listing users in that same order; a missing name gives -1.
			server_status_frame.active_users
					.setSelectedIndex(server_status_frame.real_server_status_obj.user_session_list_names
							.indexOf(polling_user));
			server_status_frame.kick_setup();
		} catch (Exception e1) {
		}
	}

	/**
	 * Same selection steps as the kick handler, but it calls ban_kick_setup.
	 */
	public void ban_kick_buttonActionPerformed(ActionEvent e) {
		try {
			try {
				server_status_frame.active_users.setSelectedIndices(null);
			} catch (Exception e1) {
			}
			server_status_frame.active_users
					.setSelectedIndex(server_status_frame.real_server_status_obj.user_session_list_names
							.indexOf(polling_user));
			server_status_frame.ban_kick_setup();
		} catch (Exception e1) {
		}
	}

	/**
	 * Same selection steps as the kick handler, but it calls pause_user.
	 */
	public void pause_buttonActionPerformed(ActionEvent e) {
		try {
			try {
				server_status_frame.active_users.setSelectedIndices(null);
			} catch (Exception e1) {
			}
			server_status_frame.active_users
					.setSelectedIndex(server_status_frame.real_server_status_obj.user_session_list_names
							.indexOf(polling_user));
			server_status_frame.pause_user();
		} catch (Exception e1) {
		}
	}

	/**
	 * Asks for a number of minutes, adds a timed restriction for the session's IP to the front of
	 * ip_restrictions and then kicks the user through the same selection steps.
	 */
	public void time_banActionPerformed(ActionEvent e) {
		try {
			String inputValue2 = (String) JOptionPane.showInputDialog(null,
					"Please enter in minutes how long to ban this user:",
					"BGFTP Temp Ban!", JOptionPane.ERROR_MESSAGE, null, null,
					"5");
			// showInputDialog returns null on Cancel, so nothing changes then.
			if (inputValue2 != null) {
				Vector ip_list = (Vector) server_status_frame.real_server_status_obj.server_settings
						.get("ip_restrictions");
				// With no ip_restrictions in server_settings, it starts from a clone of the
				// default list so that the insert below leaves default_settings unchanged.
				if (ip_list == null)
					ip_list = (Vector) ((Vector) server_status_frame.real_server_status_obj.default_settings.get("ip_restrictions")).clone();
				Properties ip_data = new Properties();
				ip_data.put("type", "T");
				ip_data.put("start_ip", watching_user.user_ip);
				ip_data.put("stop_ip", watching_user.user_ip);
				// Minutes become an absolute expiry in epoch milliseconds; the 60L makes the
				// product a long. Example: "5" gives 5*60*1000 = 300000 ms after now. Non-numeric
				// input throws here, before the list or the user is touched.
				ip_data.put("timeout", String.valueOf((Integer
						.parseInt(inputValue2) * 60L * 1000)
						+ new Date().getTime()));
				// Index 0 puts the new T entry, whose start_ip and stop_ip are both the user's IP,
				// ahead of all existing restrictions.
				ip_list.insertElementAt(ip_data, 0);
				// The list is stored back, which also covers the case where it was a fresh clone
				// of the defaults.
				server_status_frame.real_server_status_obj.server_settings.put(
						"ip_restrictions", ip_list);
				try {
					server_status_frame.active_users.setSelectedIndices(null);
				} catch (Exception e1) {
				}
				// Kicks the user after the ban is stored, then asks the preferences frame to
				// refresh its ban list.
				server_status_frame.active_users
						.setSelectedIndex(server_status_frame.real_server_status_obj.user_session_list_names
								.indexOf(polling_user));
				server_status_frame.kick_setup();
				// refresh the ban list shown in the prefs frame
				server_status_frame.prefs_frame.refresh_bans();
			}

		} catch (Exception e1) {
		}
	}

	/**
	 * Moves the watched session to a position in server_download_queue that the operator enters.
	 */
	public void q_pos_buttonActionPerformed(ActionEvent e) {
		try {
			String inputValue2 = (String) JOptionPane.showInputDialog(null,
					"Enter a new queue position:", "BGFTP Queues!",
					JOptionPane.ERROR_MESSAGE, null, null, "0");
			// Cancel returns null and leaves the queue as it is.
			if (inputValue2 != null) {
				for (int x = 0; x < server_status_frame.real_server_status_obj.server_download_queue
						.size(); x++) {
					ServerSession the_thread = (ServerSession) server_status_frame.real_server_status_obj.server_download_queue
							.elementAt(x);
					// Sessions are matched by reference, not by name.
					if (watching_user == the_thread) {
						// The session is removed first, so the index typed refers to the queue
						// without it. Example: in a queue of 4 with the session at 3, entering "0"
						// moves it to the front; "9", a negative number or non-numeric text throws
						// inside the inner try and the session is appended to the end instead.
						server_status_frame.real_server_status_obj.server_download_queue
								.removeElementAt(x);
						try {
							server_status_frame.real_server_status_obj.server_download_queue
									.insertElementAt(the_thread, Integer
											.parseInt(inputValue2));
						} catch (Exception e3) {
							// invalid position: move to the end of the queue
							server_status_frame.real_server_status_obj.server_download_queue
									.addElement(the_thread);
						}
					}
				}
			}
		} catch (Exception e1) {
		}
	}
}
