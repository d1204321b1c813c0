/*
 * Presents a Swing editor for named mirror jobs: a list of mirrors on the left and, for the
 * selected one, Setup and Schedule tabs. Selecting a mirror loads its Properties either directly
 * through mt.plugin_obj or, when fake_server is set, by posting a request on the server's
 * client_queue and polling mt.mirror_manager_incoming_queue until a ready flag changes. Changing
 * the selection or closing the window writes the edited values back the same way. The Setup tab
 * pairs a local file tree with a virtual tree built from dir_list, whose RD, DD and R entries
 * describe the user's directories; the Link button records a local target on an RD entry. Listings
 * are built on background threads guarded by two integer busy flags, and jbInit must run before
 * use, since the constructor builds no components.
 */
package com.norsalor.ftp.server;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

//  The main GUI for the mirror manager.
//  It creates a type of explorer interface for the end user.

public class MirrorManager extends JFrame
{
	private static final long serialVersionUID = 1L;

	JButton add_button = new JButton();
	JScrollPane tree_pane = new JScrollPane();
	JTree tree = new JTree();
	JButton remove_button = new JButton();
	JTabbedPane main_tabs = new JTabbedPane();
	JPanel Setup = new JPanel();
	JScrollPane local_tree_pane = new JScrollPane();
	JTree local_tree = new JTree();
	JScrollPane virtual_tree_pane = new JScrollPane();
	JTree virtual_tree = new JTree();

	JComboBox local_path = new JComboBox();
	JComboBox virtual_path = new JComboBox();
	JLabel users_stuff_label = new JLabel();
	JLabel your_stuff_label = new JLabel();

	JButton delete_hide_item_button = new JButton();
	JButton add_remote_button = new JButton();
	JButton mirror_button = new JButton();
	JLabel local_map_label = new JLabel();
	JButton mirror_now = new JButton();
	JCheckBox mirror_enabled_c = new JCheckBox();
	JCheckBox upload_mirror_c = new JCheckBox();
	JPanel Schedule = new JPanel();
	JLabel jLabel1 = new JLabel();
	JRadioButton daily_r = new JRadioButton();
	JRadioButton weekly_r = new JRadioButton();
	JRadioButton monthly_r = new JRadioButton();
	JTextField daily_hour_field = new JTextField();
	JLabel jLabel2 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JTextField weekly_hour_field = new JTextField();
	JLabel jLabel4 = new JLabel();
	JTextField weekly_day_field = new JTextField();
	JTextField monthly_hour_field = new JTextField();
	JLabel jLabel6 = new JLabel();
	JTextField monthly_day_field = new JTextField();
	JLabel jLabel7 = new JLabel();
	JCheckBox overwrite_local_files_c = new JCheckBox();
	JLabel jLabel8 = new JLabel();
	JLabel jLabel9 = new JLabel();
	JCheckBox create_dirs_c = new JCheckBox();

	JPanel remote_panel = new JPanel();
	JTextField name_field = new JTextField();
	JLabel jLabel27 = new JLabel();
	JButton remote_save_button = new JButton();
	JButton remote_cancel_button = new JButton();
	JPanel jPanel1 = new JPanel();
	JTextField remote_port_field = new JTextField();
	JLabel jLabel34 = new JLabel();
	JTextField remote_ip_field = new JTextField();
	JLabel jLabel33 = new JLabel();
	JTextField remote_user_field = new JTextField();
	JPasswordField remote_pass_field = new JPasswordField();
	JTextField remote_dir_field = new JTextField();
	JLabel jLabel40 = new JLabel();
	JLabel jLabel32 = new JLabel();
	JLabel JLabel10 = new JLabel();

	/**
	 * Modal dialog that hosts remote_panel while an RD entry is being added;
	 * add_remote_buttonActionPerformed creates a new one each time, and the save and cancel
	 * handlers dispose it.
	 */
	JDialog jRemotePanel = null;

	/**
	 * Set by addNotify after its first run, so the menu-bar height is added to the frame size only
	 * once even if the peer is recreated.
	 */
	private boolean mShown = false;

	/**
	 * Line break used to split the two-line alert text in mirror_buttonActionPerformed.
	 */
	String CRLF = "\r\n";

	/**
	 * Model for the mirror list; build_list replaces it with one rooted at "Mirrors", and
	 * do_selection compares the selected node with its root to keep the root from being edited.
	 */
	DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Users / Groups"));

	/**
	 * Local and virtual models are replaced on every refresh; both trees hide their roots, so only
	 * the listed entries show.
	 */
	DefaultTreeModel local_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("LOCAL"));
	DefaultTreeModel virtual_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("VIRTUAL"));
	/**
	 * Working copy of the RD entry being added or edited in the remote dialog; seeded by
	 * add_remote_buttonActionPerformed or rename_item_buttonActionPerformed and cloned into
	 * dir_list on save.
	 */
	Properties remote_dir_editing = null;
	/**
	 * Template for placeholder children: make_leaf_folder adds a clone under each directory node
	 * so JTree draws it as expandable, and MyRenderer drops the icon for it because a node with a
	 * null user object has null text.
	 */
	DefaultMutableTreeNode null_node = new DefaultMutableTreeNode(null);

	DefaultListModel time_listing = new DefaultListModel();

	/**
	 * Name of the mirror last loaded by do_selection; save_data writes the edited data under this
	 * name.
	 */
	String origin = "";

	/**
	 * Sort keys passed to mt.do_sort for the local and virtual listings.
	 */
	String local_sort_type = "name";
	String virtual_sort_type = "name";

	boolean disable_time_update = false;

	mirror_remote_handler remote_lister = null;

	/**
	 * Busy flags for do_virtual_refresh (semaphore1) and do_local_update (semaphore2): 0 means
	 * idle and 1 means a listing is being built; a caller that finds 1 polls until it reads 0 and
	 * then claims the flag by setting 1.
	 */
	int semaphore1 = 0;
	int semaphore2 = 0;

	/**
	 * Threads running the last requested listings; the refresh methods interrupt the previous one
	 * before starting a new one.
	 */
	Thread local_listing_thread = null;
	Thread virtual_listing_thread = null;

	/**
	 * Selection paths captured by the tree handlers; remove_buttonActionPerformed clears it after
	 * deleting mirrors.
	 */
	TreePath[] selected_paths = null;
	boolean dragging = false;

	/**
	 * Mirror node whose data the tabs currently show; do_selection saves it before switching, and
	 * remove_buttonActionPerformed sets it to null so a deleted mirror is not written back.
	 */
	DefaultMutableTreeNode edit_node = null;

	/**
	 * Entries of the selected mirror's virtual tree, each a Properties with a type of RD, DD or R
	 * and a dir path ending in a slash; refresh_items loads it from the mirror's dirs key and
	 * save_data stores it there again.
	 */
	Vector dir_list = new Vector();

	/**
	 * Scratch entry reused while building the RD, DD and R entries in
	 * remote_save_buttonActionPerformed.
	 */
	Properties dirs = null;

	MainFrame server_status_frame = null;

	common common_code = new common(false);

	/**
	 * When true, mirror reads, writes and local listings go through the server's client_queue
	 * instead of mt.plugin_obj, and each reply is awaited by polling
	 * mt.mirror_manager_incoming_queue.
	 */
	public boolean fake_server = false;

	/**
	 * False while a new RD entry is being added and true after rename_item_buttonActionPerformed
	 * fills the dialog from an existing one; remote_save_buttonActionPerformed chooses its add or
	 * update branch on it.
	 */
	public boolean editing_item = false;

	/**
	 * Helper that holds the current mirror (mt.mirror), the plugin, the reply queue and the sort
	 * routines; the constructor creates it.
	 */
	MirrorTools mt = null;

	JRadioButton continually_r = new JRadioButton();

	JTextField continually_minute_field = new JTextField();

	JLabel jLabel10 = new JLabel();

	JLabel jLabel11 = new JLabel();

	JLabel jLabel12 = new JLabel();

	JLabel jLabel13 = new JLabel();

	private JPanel jPanel3 = new JPanel();

	private BorderLayout borderLayout1 = new BorderLayout();

	private JPanel jPanel2 = new JPanel();

	private BorderLayout borderLayout2 = new BorderLayout();

	private JPanel jPanel4 = new JPanel();

	private BorderLayout borderLayout3 = new BorderLayout();

	private JPanel jPanel5 = new JPanel();

	private BorderLayout borderLayout4 = new BorderLayout();

	private JPanel jPanel6 = new JPanel();

	private BorderLayout borderLayout5 = new BorderLayout();

	private JPanel jPanel7 = new JPanel();
	private BorderLayout borderLayout6 = new BorderLayout();
	private JPanel jPanel8 = new JPanel();
	private BorderLayout borderLayout7 = new BorderLayout();
	private JPanel jPanel9 = new JPanel();

	private JSplitPane jSplitPane1 = new JSplitPane();

	private BorderLayout borderLayout8 = new BorderLayout();

	private BorderLayout borderLayout9 = new BorderLayout();

	/**
	 * Builds and places the components: absolute bounds for the panels with a null layout
	 * (Schedule, remote_panel, jPanel1, jPanel9) and BorderLayouts elsewhere, then wires each
	 * listener to its handler method and ends by calling setup2, which needs the panes built here.
	 */
	public void jbInit() throws Exception
	{
		//Bounds
		add_remote_button.setBounds(new Rectangle(2, 3, 80, 20));
		delete_hide_item_button.setBounds(new Rectangle(2, 23, 80, 20));
		mirror_button.setBounds(new Rectangle(2, 43, 80, 20));

		//Text
		add_remote_button.setText("Add");
		delete_hide_item_button.setText("Remove");
		mirror_button.setText("Link");

		//Group
		ButtonGroup button_group = new ButtonGroup();

		//Bounds
		create_dirs_c.setBounds(new Rectangle(6, 261, 252, 20));
		jLabel9.setBounds(new Rectangle(6, 241, 432, 20));
		overwrite_local_files_c.setBounds(new Rectangle(8, 194, 200, 20));
		jLabel8.setBounds(new Rectangle(8, 174, 420, 20));
		continually_r.setBounds(new Rectangle(8, 137, 125, 20));

		//Continually
		continually_r.setOpaque(false);
		continually_r.setFont(new Font("Arial", Font.PLAIN, 12));
		continually_r.setVisible(true);
		continually_r.setText("Continually every");
		continually_minute_field.setBounds(new Rectangle(128, 138, 40, 20));
		continually_minute_field.setToolTipText("Enter day of the week from 1 to 7.");
		continually_minute_field.setVisible(true);
		jLabel10.setBounds(new Rectangle(175, 137, 90, 20));
		jLabel10.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel10.setVisible(true);
		jLabel10.setForeground(Color.black);
		jLabel10.setText("minutes.");
		jLabel11.setText("(1=Sun,2=Mon,...,7=Sat)");
		jLabel11.setForeground(Color.black);
		jLabel11.setVisible(true);
		jLabel11.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel11.setBounds(new Rectangle(290, 67, 141, 20));
		jLabel12.setBounds(new Rectangle(292, 107, 46, 20));
		jLabel12.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel12.setVisible(true);
		jLabel12.setForeground(Color.black);
		jLabel12.setText("(1 - 31)");
		jLabel13.setText("(0 - 24)");
		jLabel13.setForeground(Color.black);
		jLabel13.setVisible(true);
		jLabel13.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel13.setBounds(new Rectangle(173, 25, 56, 20));

		//Layouts
		jPanel3.setLayout(borderLayout1);
		jPanel2.setLayout(borderLayout2);
		jPanel4.setLayout(borderLayout3);
		jPanel5.setLayout(borderLayout4);
		jPanel6.setLayout(borderLayout5);
		jPanel7.setLayout(borderLayout6);
		jPanel8.setLayout(borderLayout7);
		// jPanel9 has no layout manager, so the Add, Remove and Link buttons keep the bounds set
		// at the top of this method; its preferred width of 83 fits their width of 80.
		jPanel9.setPreferredSize(new Dimension(83, 1));
		jPanel9.setLayout(null);
		// One ButtonGroup makes the four schedule choices exclusive, though save_data still stores
		// each button as its own true or false key.
		button_group.add(monthly_r);
		button_group.add(daily_r);
		button_group.add(weekly_r);
		button_group.add(continually_r);

		//Add Button
		add_button.setLocation(new Point(0, 0));
		add_button.setVisible(true);
		add_button.setFont(new Font("Arial", Font.PLAIN, 12));
		add_button.setToolTipText("Create new mirror.");
		add_button.setSize(new Dimension(60, 20));
		add_button.setText("Add");

		//Tree Pane
		tree_pane.setLocation(new Point(0, 20));
		tree_pane.setVisible(true);
		tree_pane.setSize(new Dimension(140, 310));

		//Tree
		tree.setVisible(true);
		tree.setFont(new Font("Arial", Font.PLAIN, 12));

		//Remove Button
		remove_button.setLocation(new Point(60, 0));
		remove_button.setVisible(true);
		remove_button.setFont(new Font("Arial", Font.PLAIN, 12));
		remove_button.setToolTipText("Delete mirror.");
		remove_button.setSize(new Dimension(80, 20));
		remove_button.setText("Remove");

		//Main Tabs
		main_tabs.setLocation(new Point(140, 0));
		main_tabs.setVisible(true);
		main_tabs.setFont(new Font("Arial", Font.PLAIN, 12));
		main_tabs.setSize(new Dimension(440, 330));

		//Setup
		Setup.setVisible(true);
		Setup.setLayout(borderLayout8);

		//Local Tree Pane
		local_tree_pane.setLocation(new Point(8, 67));
		local_tree_pane.setVisible(true);
		local_tree_pane.setSize(new Dimension(190, 220));

		//Local Tree
		local_tree.setForeground(Color.black);
		local_tree.setVisible(true);
		local_tree.setRootVisible(false);
		local_tree.setFont(new Font("Arial", Font.PLAIN, 12));
		local_tree.setToolTipText("Local files/directories.");

		//Virtual Tree Pane
		virtual_tree_pane.setLocation(new Point(238, 67));
		virtual_tree_pane.setVisible(true);
		virtual_tree_pane.setSize(new Dimension(190, 220));

		//Virtual Tree
		virtual_tree.setForeground(Color.black);
		virtual_tree.setVisible(true);
		virtual_tree.setRootVisible(false);
		virtual_tree.setFont(new Font("Arial", Font.PLAIN, 12));
		virtual_tree.setToolTipText("Virtual files/directories.");
		virtual_tree.setEditable(true);

		//Both Paths
		local_path.setLocation(new Point(8, 37));
		local_path.setVisible(true);
		local_path.setSize(new Dimension(190, 20));
		virtual_path.setLocation(new Point(238, 37));
		virtual_path.setVisible(true);
		virtual_path.setSize(new Dimension(190, 20));

		//Labels
		users_stuff_label.setText("Users Stuff");
		users_stuff_label.setForeground(Color.black);
		users_stuff_label.setLocation(new Point(238, 17));
		users_stuff_label.setVisible(true);
		users_stuff_label.setFont(new Font("Arial", Font.PLAIN, 12));
		users_stuff_label.setHorizontalAlignment(SwingConstants.CENTER);
		users_stuff_label.setSize(new Dimension(190, 20));
		your_stuff_label.setText("Your Stuff");
		your_stuff_label.setForeground(Color.black);
		your_stuff_label.setLocation(new Point(8, 17));
		your_stuff_label.setVisible(true);
		your_stuff_label.setFont(new Font("Arial", Font.PLAIN, 12));
		your_stuff_label.setHorizontalAlignment(SwingConstants.CENTER);
		your_stuff_label.setSize(new Dimension(190, 20));

		//Delete / Hide Item Button
		delete_hide_item_button.setVisible(true);
		delete_hide_item_button.setRolloverEnabled(false);
		delete_hide_item_button.setFont(new Font("Arial", Font.PLAIN, 12));
		delete_hide_item_button.setAlignmentY((float)0.0);
		delete_hide_item_button.setToolTipText("Remove, or hide item.");

		//Add Remote Button
		add_remote_button.setVisible(true);
		add_remote_button.setRolloverEnabled(false);
		add_remote_button.setFont(new Font("Arial", Font.PLAIN, 12));
		add_remote_button.setAlignmentY((float)0.0);
		add_remote_button.setToolTipText("Create new mirror directory.");

		//Mirror Button
		mirror_button.setVisible(true);
		mirror_button.setRolloverEnabled(false);
		mirror_button.setFont(new Font("Arial", Font.PLAIN, 12));
		mirror_button.setAlignmentY((float)0.0);
		mirror_button.setToolTipText("Link the local and remote item for the mirror.");

		//Local Map Label
		local_map_label.setText("<none>");
		local_map_label.setForeground(Color.black);
		local_map_label.setLocation(new Point(8, 287));
		local_map_label.setVisible(true);
		local_map_label.setFont(new Font("Arial", Font.PLAIN, 12));
		local_map_label.setHorizontalAlignment(SwingConstants.CENTER);
		local_map_label.setSize(new Dimension(420, 20));

		//Mirror Now Button
		mirror_now.setText("Run Mirror Now (test)");
		mirror_now.setLocation(new Point(440, 0));
		mirror_now.setVisible(true);
		mirror_now.setFont(new Font("Arial", Font.PLAIN, 12));
		mirror_now.setSize(new Dimension(150, 20));

		//Mirror Enabled Checkbox
		mirror_enabled_c.setText("Run this mirror at scheduled time?  (enabled)");
		mirror_enabled_c.setLocation(new Point(8, 0));
		mirror_enabled_c.setVisible(true);
		mirror_enabled_c.setFont(new Font("Arial", Font.PLAIN, 12));
		mirror_enabled_c.setSize(new Dimension(300, 20));

		//Upload Mirror Checkbox
		upload_mirror_c.setText("Upload Mirror");
		upload_mirror_c.setLocation(new Point(318, 0));
		upload_mirror_c.setVisible(true);
		upload_mirror_c.setFont(new Font("Arial", Font.PLAIN, 12));
		upload_mirror_c.setSize(new Dimension(120, 20));

		//Schedule
		Schedule.setVisible(false);
		// Schedule uses absolute positions for all of its labels, fields and buttons; the tabbed
		// pane shows it when its tab is chosen.
		Schedule.setLayout(null);

		//Execute Label
		jLabel1.setText("Execute mirror when?");
		jLabel1.setForeground(Color.black);
		jLabel1.setLocation(new Point(8, 7));
		jLabel1.setVisible(true);
		jLabel1.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel1.setSize(new Dimension(170, 20));

		//Daily Radio
		daily_r.setText("Daily");
		daily_r.setLocation(new Point(8, 27));
		daily_r.setVisible(true);
		daily_r.setFont(new Font("Arial", Font.PLAIN, 12));
		daily_r.setOpaque(false);
		daily_r.setSize(new Dimension(60, 20));

		//Weekly Radio
		weekly_r.setText("Weekly");
		weekly_r.setLocation(new Point(8, 67));
		weekly_r.setVisible(true);
		weekly_r.setFont(new Font("Arial", Font.PLAIN, 12));
		weekly_r.setOpaque(false);
		weekly_r.setSize(new Dimension(80, 20));

		//Monthly Radio
		monthly_r.setText("Monthly");
		monthly_r.setLocation(new Point(8, 107));
		monthly_r.setVisible(true);
		monthly_r.setFont(new Font("Arial", Font.PLAIN, 12));
		monthly_r.setOpaque(false);
		monthly_r.setSize(new Dimension(80, 20));

		//Daily Hour Field
		daily_hour_field.setLocation(new Point(128, 27));
		daily_hour_field.setVisible(true);
		daily_hour_field.setToolTipText("Enter military hour of the day from 0 to 23.");
		daily_hour_field.setSize(new Dimension(40, 20));

		//Hour Label
		jLabel2.setText("at hour:");
		jLabel2.setForeground(Color.black);
		jLabel2.setLocation(new Point(78, 27));
		jLabel2.setVisible(true);
		jLabel2.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel2.setSize(new Dimension(50, 20));
		jLabel3.setText("at hour:");
		jLabel3.setForeground(Color.black);
		jLabel3.setLocation(new Point(78, 67));
		jLabel3.setVisible(true);
		jLabel3.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel3.setSize(new Dimension(50, 20));

		//Weekly hour field
		weekly_hour_field.setLocation(new Point(128, 67));
		weekly_hour_field.setVisible(true);
		weekly_hour_field.setToolTipText("Enter military hour of the day from 0 to 23.");
		weekly_hour_field.setSize(new Dimension(40, 20));

		//Weekly day label
		jLabel4.setText("on week day:");
		jLabel4.setForeground(Color.black);
		jLabel4.setLocation(new Point(168, 67));
		jLabel4.setVisible(true);
		jLabel4.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel4.setSize(new Dimension(90, 20));

		//Weekly day field
		weekly_day_field.setLocation(new Point(248, 67));
		weekly_day_field.setVisible(true);
		weekly_day_field.setToolTipText("Enter day of the week from 1 to 7.");
		weekly_day_field.setSize(new Dimension(40, 20));

		//Monthly hour field
		monthly_hour_field.setLocation(new Point(128, 107));
		monthly_hour_field.setVisible(true);
		monthly_hour_field.setToolTipText("Enter military hour of the day from 0 to 23.");
		monthly_hour_field.setSize(new Dimension(40, 20));

		//Monthly hour label
		jLabel6.setText("at hour:");
		jLabel6.setForeground(Color.black);
		jLabel6.setLocation(new Point(78, 107));
		jLabel6.setVisible(true);
		jLabel6.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel6.setSize(new Dimension(50, 20));

		//Monthly day field
		monthly_day_field.setLocation(new Point(248, 107));
		monthly_day_field.setVisible(true);
		monthly_day_field.setToolTipText("Enter day of the week from 1 to 7.");
		monthly_day_field.setSize(new Dimension(40, 20));

		//Monthly day label
		jLabel7.setText("on month day:");
		jLabel7.setForeground(Color.black);
		jLabel7.setLocation(new Point(168, 107));
		jLabel7.setVisible(true);
		jLabel7.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel7.setSize(new Dimension(90, 20));

		//Overwrite local files checkmark
		overwrite_local_files_c.setText("Overwrite existing local files?");
		overwrite_local_files_c.setVisible(true);
		overwrite_local_files_c.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel8.setText("If selected, files will be overwritten when encountered.");
		jLabel8.setForeground(Color.black);
		jLabel8.setVisible(true);
		jLabel8.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel9.setText("If selected, dirs will be created and processed.  Otherwise they'll be skipped.");
		jLabel9.setForeground(Color.black);
		jLabel9.setVisible(true);
		jLabel9.setFont(new Font("Arial", Font.PLAIN, 12));
		create_dirs_c.setText("Create directories while mirroring?");
		create_dirs_c.setVisible(true);
		create_dirs_c.setFont(new Font("Arial", Font.PLAIN, 12));

		//Remote Panel
		remote_panel.setLocation(new Point(150, 90));
		// remote_panel stays hidden here; add_remote_buttonActionPerformed moves it into a modal
		// dialog and shows it there.
		remote_panel.setVisible(false);
		remote_panel.setBackground(Color.gray);
		remote_panel.setLayout(null);
		remote_panel.setSize(new Dimension(430, 190));

		//Item Name
		name_field.setLocation(new Point(80, 10));
		name_field.setVisible(true);
		name_field.setFont(new Font("Arial", Font.PLAIN, 12));
		name_field.setSize(new Dimension(180, 20));

		//Item Name Label
		jLabel27.setText("Item Name:");
		jLabel27.setForeground(Color.black);
		jLabel27.setLocation(new Point(10, 10));
		jLabel27.setVisible(true);
		jLabel27.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel27.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel27.setSize(new Dimension(70, 20));

		//Save Button
		remote_save_button.setText("Save");
		remote_save_button.setLocation(new Point(340, 160));
		remote_save_button.setVisible(true);
		remote_save_button.setRolloverEnabled(false);
		remote_save_button.setFont(new Font("Arial", Font.PLAIN, 12));
		remote_save_button.setAlignmentY((float)0.0);
		remote_save_button.setToolTipText("Save changes.");
		remote_save_button.setSize(new Dimension(80, 20));
		remote_save_button.setHorizontalTextPosition(SwingConstants.RIGHT);

		//Cancel Button
		remote_cancel_button.setText("Cancel");
		remote_cancel_button.setLocation(new Point(260, 160));
		remote_cancel_button.setVisible(true);
		remote_cancel_button.setRolloverEnabled(false);
		remote_cancel_button.setFont(new Font("Arial", Font.PLAIN, 12));
		remote_cancel_button.setAlignmentY((float)0.0);
		remote_cancel_button.setToolTipText("Abort, losing all changes made.");
		remote_cancel_button.setSize(new Dimension(80, 20));
		remote_cancel_button.setHorizontalTextPosition(SwingConstants.RIGHT);

		//Data Panel
		jPanel1.setLocation(new Point(10, 40));
		jPanel1.setVisible(true);
		jPanel1.setLayout(null);
		jPanel1.setSize(new Dimension(410, 120));

		//Port Field
		remote_port_field.setText("21");
		remote_port_field.setLocation(new Point(230, 10));
		remote_port_field.setVisible(true);
		remote_port_field.setFont(new Font("Arial", Font.PLAIN, 12));
		remote_port_field.setHorizontalAlignment(SwingConstants.RIGHT);
		remote_port_field.setSize(new Dimension(50, 20));

		//Port Label
		jLabel34.setText("Port:");
		jLabel34.setForeground(Color.black);
		jLabel34.setLocation(new Point(180, 10));
		jLabel34.setVisible(true);
		jLabel34.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel34.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel34.setSize(new Dimension(50, 20));

		//Remote IP Field
		remote_ip_field.setLocation(new Point(30, 10));
		remote_ip_field.setVisible(true);
		remote_ip_field.setFont(new Font("Arial", Font.PLAIN, 12));
		remote_ip_field.setSize(new Dimension(170, 20));

		//IP Label
		jLabel33.setText("IP:");
		jLabel33.setForeground(Color.black);
		jLabel33.setLocation(new Point(0, 10));
		jLabel33.setVisible(true);
		jLabel33.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel33.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel33.setSize(new Dimension(30, 20));

		//Username Field
		remote_user_field.setLocation(new Point(10, 50));
		remote_user_field.setVisible(true);
		remote_user_field.setFont(new Font("Arial", Font.PLAIN, 12));
		remote_user_field.setSize(new Dimension(150, 20));

		//Password Field
		remote_pass_field.setLocation(new Point(170, 50));
		remote_pass_field.setVisible(true);
		remote_pass_field.setFont(new Font("Arial", Font.PLAIN, 12));
		remote_pass_field.setSize(new Dimension(170, 20));

		//Directory field
		remote_dir_field.setText("/");
		// The start directory defaults to /, which passes the save handler's check that the
		// trimmed text ends in a slash.
		remote_dir_field.setLocation(new Point(10, 90));
		remote_dir_field.setVisible(true);
		remote_dir_field.setFont(new Font("Arial", Font.PLAIN, 12));
		remote_dir_field.setSize(new Dimension(390, 20));

		//Directory Label
		jLabel40.setText("Starting directory for this link.");
		jLabel40.setForeground(Color.black);
		jLabel40.setLocation(new Point(10, 80));
		jLabel40.setVisible(true);
		jLabel40.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel40.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel40.setSize(new Dimension(390, 10));

		//Password Label
		jLabel32.setText("Password");
		jLabel32.setForeground(Color.black);
		jLabel32.setLocation(new Point(170, 40));
		jLabel32.setVisible(true);
		jLabel32.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel32.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel32.setSize(new Dimension(170, 10));

		//Username label
		JLabel10.setText("Username");
		JLabel10.setForeground(Color.black);
		JLabel10.setLocation(new Point(10, 40));
		JLabel10.setVisible(true);
		JLabel10.setFont(new Font("Arial", Font.PLAIN, 12));
		JLabel10.setHorizontalAlignment(SwingConstants.CENTER);
		JLabel10.setSize(new Dimension(150, 10));
		this.setLocation(new Point(5, 40));
		this.setTitle("Mirrors");

		//Container
		this.getContentPane().setLayout(borderLayout9);

		//Main tabs
		main_tabs.add(Setup,  "Setup");
		// Setup is tab 0 and Schedule tab 1; tabs_off forces index 0 whenever editing is locked.
		main_tabs.setTitleAt(main_tabs.getTabCount()-1, "Setup");
		main_tabs.add(Schedule,  "Schedule");
		main_tabs.setTitleAt(main_tabs.getTabCount()-1, "Schedule");

		//PlaceComponents
		Setup.add(jPanel4,  BorderLayout.NORTH);
		Schedule.add(jLabel1, null);
		Schedule.add(daily_r, null);
		Schedule.add(weekly_r, null);
		Schedule.add(monthly_r, null);
		Schedule.add(daily_hour_field, null);
		Schedule.add(jLabel2, null);
		Schedule.add(jLabel3, null);
		Schedule.add(weekly_hour_field, null);
		Schedule.add(jLabel4, null);
		Schedule.add(weekly_day_field, null);
		Schedule.add(monthly_hour_field, null);
		Schedule.add(jLabel6, null);
		Schedule.add(monthly_day_field, null);
		Schedule.add(jLabel7, null);
		Schedule.add(create_dirs_c, null);
		Schedule.add(jLabel9, null);
		Schedule.add(overwrite_local_files_c, null);
		Schedule.add(jLabel8, null);
		Schedule.add(continually_r, null);
		Schedule.add(continually_minute_field, null);
		Schedule.add(jLabel10, null);
		Schedule.add(jLabel11, null);
		Schedule.add(jLabel12, null);
		Schedule.add(jLabel13, null);
		this.getContentPane().add(local_map_label, null);
		remote_panel.add(name_field, null);
		remote_panel.add(jLabel27, null);
		remote_panel.add(remote_save_button, null);
		remote_panel.add(remote_cancel_button, null);
		remote_panel.add(jPanel1, null);
		jPanel1.add(remote_port_field, null);
		jPanel1.add(jLabel34, null);
		jPanel1.add(remote_ip_field, null);
		jPanel1.add(jLabel33, null);
		jPanel1.add(remote_user_field, null);
		jPanel1.add(remote_pass_field, null);
		jPanel1.add(remote_dir_field, null);
		jPanel1.add(jLabel40, null);
		jPanel1.add(jLabel32, null);
		jPanel1.add(JLabel10, null);
		this.getContentPane().add(tree_pane, null);
		this.getContentPane().add(remote_panel,  BorderLayout.NORTH);
		//Done placing
		main_tabs.setSelectedIndex(0);

		//Events
		this.setSize(new Dimension(1019, 753));
		// Each anonymous listener here only forwards its event to a named handler method further
		// down, so behaviour changes belong in those methods.
		add_button.addActionListener(new java.awt.event.ActionListener()
		{
		       public void actionPerformed(ActionEvent e)
		       {
		         add_buttonActionPerformed(e);
		       }
		     });
		remove_button.addActionListener(new java.awt.event.ActionListener()
		{
		       public void actionPerformed(ActionEvent e)
		       {
		         remove_buttonActionPerformed(e);
		       }
		     });
		local_path.addActionListener(new java.awt.event.ActionListener()
		{
		       public void actionPerformed(ActionEvent e)
		       {
		         local_pathActionPerformed(e);
		       }
		     });
		virtual_path.addActionListener(new java.awt.event.ActionListener()
		{
		       public void actionPerformed(ActionEvent e)
		       {
		         virtual_pathActionPerformed(e);
		       }
		     });
		delete_hide_item_button.addActionListener(new java.awt.event.ActionListener()
		{
		       public void actionPerformed(ActionEvent e)
		       {
		         delete_hide_item_buttonActionPerformed(e);
		       }
		     });
		add_remote_button.addActionListener(new java.awt.event.ActionListener()
		{
		       public void actionPerformed(ActionEvent e)
		       {
		         add_remote_buttonActionPerformed(e);
		       }
		     });
		mirror_button.addActionListener(new java.awt.event.ActionListener()
		{
		       public void actionPerformed(ActionEvent e)
		       {
		         mirror_buttonActionPerformed(e);
		       }
		     });
		mirror_now.addActionListener(new java.awt.event.ActionListener()
		{
		       public void actionPerformed(ActionEvent e)
		       {
		         mirror_nowActionPerformed(e);
		       }
		     });
		remote_save_button.addActionListener(new java.awt.event.ActionListener()
		{
		       public void actionPerformed(ActionEvent e)
		       {
		         remote_save_buttonActionPerformed(e);
		       }
		     });
		remote_cancel_button.addActionListener(new java.awt.event.ActionListener()
		{
		       public void actionPerformed(ActionEvent e)
		       {
		         remote_cancel_buttonActionPerformed(e);
		       }
		     });
		remote_port_field.addKeyListener(new java.awt.event.KeyAdapter()
		{
		       public void keyReleased(KeyEvent e)
		       {
		         remote_port_fieldKeyReleased(e);
		       }
		     });
		remote_ip_field.addKeyListener(new java.awt.event.KeyAdapter()
		{
		       public void keyReleased(KeyEvent e)
		       {
		         remote_ip_fieldKeyReleased(e);
		       }
		     });
		remote_user_field.addKeyListener(new java.awt.event.KeyAdapter()
		{
		       public void keyReleased(KeyEvent e)
		       {
		         remote_user_fieldKeyReleased(e);
		       }
		     });
		remote_pass_field.addKeyListener(new java.awt.event.KeyAdapter()
		{
		       public void keyReleased(KeyEvent e)
		       {
		         remote_pass_fieldKeyReleased(e);
		       }
		     });
		remote_dir_field.addKeyListener(new java.awt.event.KeyAdapter()
		{
		       public void keyReleased(KeyEvent e)
		       {
		         remote_dir_fieldKeyReleased(e);
		       }
		     });
		// Closing the window goes through thisWindowClosing, which saves the current mirror and
		// hides the frame rather than disposing it.
		this.addWindowListener(new java.awt.event.WindowAdapter()
		{
		       public void windowClosing(WindowEvent e)
		       {
		         thisWindowClosing(e);
		       }
		     });
		this.getContentPane().add(main_tabs, BorderLayout.CENTER);
		jPanel3.add(remove_button,  BorderLayout.EAST);
		jPanel3.add(add_button,  BorderLayout.WEST);
		tree_pane.getViewport().add(tree, null);
		jPanel2.add(tree_pane,  BorderLayout.CENTER);
		jPanel2.add(jPanel3,  BorderLayout.NORTH);

		// North strip of the Setup tab: the enabled checkbox, the upload checkbox and the Run
		// Mirror Now button.
		jPanel4.add(mirror_enabled_c,  BorderLayout.WEST);
		jPanel4.add(upload_mirror_c,  BorderLayout.CENTER);
		jPanel4.add(mirror_now,  BorderLayout.EAST);
		Setup.add(local_map_label, BorderLayout.SOUTH);
		Setup.add(jSplitPane1, BorderLayout.CENTER);

		jPanel6.add(your_stuff_label, BorderLayout.NORTH);
		jPanel6.add(local_path, BorderLayout.CENTER);
		local_tree_pane.getViewport().add(local_tree, null);
		jPanel5.add(local_tree_pane,  BorderLayout.CENTER);
		jPanel5.add(jPanel6,  BorderLayout.NORTH);
		jPanel7.add(users_stuff_label, BorderLayout.NORTH);
		jPanel7.add(virtual_path, BorderLayout.CENTER);
		jPanel8.add(jPanel9, BorderLayout.WEST);
		virtual_tree_pane.getViewport().add(virtual_tree, null);
		jPanel9.add(add_remote_button, null);
		jPanel9.add(delete_hide_item_button, null);
		jPanel9.add(mirror_button, null);
		// Split pane: local tree and path combo on the left, virtual tree with its Add, Remove and
		// Link button column on the right.
		jSplitPane1.add(jPanel5, JSplitPane.LEFT);
		jSplitPane1.add(jPanel8, JSplitPane.RIGHT);
		jPanel8.add(virtual_tree_pane, BorderLayout.CENTER);
		jPanel8.add(jPanel7, BorderLayout.NORTH);

		main_tabs.setBounds(new Rectangle(228, 23, 772, 536));
		local_map_label.setBounds(new Rectangle( -32, 250, 420, 20));

		jSplitPane1.setDividerLocation(200);

		this.getContentPane().add(main_tabs, null);
		this.getContentPane().add(jPanel2, BorderLayout.WEST);
		// setup2 swaps the placeholder trees for model-backed ones and loads the mirror list, so
		// it must come after the scroll panes above exist.
		this.setup2();

	}

	/**
	 * Replaces each of the three JTrees built in jbInit with one bound to its model and attaches
	 * the tree listeners, adds the root / entry to both path combos, locks editing until a mirror
	 * is chosen, installs the File menu and loads the mirror list. Failures while building the
	 * menu or loading the list are swallowed, so the window still opens.
	 */
	public void setup2()
	{
		// The placeholder tree from jbInit is hidden and detached before the field is rebound to a
		// tree over treeModel, so the viewport ends up showing the new component.
		tree.setVisible(false);
		tree_pane.remove(tree);
		tree = new JTree(treeModel);
		tree.setLocation(new Point(0, 0));
		tree.setAutoscrolls(true);
		tree.setVisible(true);
		tree.setRootVisible(true);
		tree.setSize(new Dimension(220, 440));
		tree.setEditable(false);
		DefaultTreeSelectionModel model = new DefaultTreeSelectionModel();
		// Discontiguous selection lets the Remove button and the Delete key delete several mirrors
		// in one pass.
		model.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.setSelectionModel(model);
		tree_pane.getViewport().add(tree);
		// MyRenderer keeps the default look but draws the placeholder children without an icon.
		tree.setCellRenderer(new MyRenderer());
		tree.addMouseListener(new java.awt.event.MouseAdapter()
		{
		       public void mouseReleased(MouseEvent e)
		       {
		         treeMouseReleased(e);
		       }
		     });
		tree.addKeyListener(new java.awt.event.KeyAdapter()
		{
		       public void keyReleased(KeyEvent e)
		       {
		         treeKeyReleased(e);
		       }
		     });
		//End tree.

		//Local tree.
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
		// A double-click and an expansion both go to do_local_open, which moves into the selected
		// folder.
		local_tree.addMouseListener(new java.awt.event.MouseAdapter()
		{
		       public void mouseReleased(MouseEvent e)
		       {
		         local_treeMouseReleased(e);
		       }
		     });
		local_tree.addKeyListener(new java.awt.event.KeyAdapter()
		{
		       public void keyReleased(KeyEvent e)
		       {
		         local_treeKeyReleased(e);
		       }
		     });
		local_tree.addTreeExpansionListener(new javax.swing.event.TreeExpansionListener()
		{
		       public void treeCollapsed(TreeExpansionEvent e)
		       {
		       }
		       public void treeExpanded(TreeExpansionEvent e)
		       {
		         local_treeTreeExpanded(e);
		       }
		     });

		//Virtual tree.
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
		virtual_tree_pane.getViewport().add(virtual_tree);
		local_tree_pane.getViewport().add(local_tree);
		tree_pane.getViewport().add(tree);

		virtual_tree.setCellRenderer(new MyRenderer());
		virtual_tree.addMouseListener(new java.awt.event.MouseAdapter()
		{
		       public void mouseReleased(MouseEvent e)
		       {
		         virtual_treeMouseReleased(e);
		       }
		     });
		virtual_tree.addTreeExpansionListener(new javax.swing.event.TreeExpansionListener()
		{
		       public void treeCollapsed(TreeExpansionEvent e)
		       {
		       }
		       public void treeExpanded(TreeExpansionEvent e)
		       {
		         virtual_treeTreeExpanded(e);
		       }
		     });
		virtual_tree.addKeyListener(new java.awt.event.KeyAdapter()
		{
		       public void keyReleased(KeyEvent e)
		       {
		         virtual_treeKeyReleased(e);
		       }
		     });
		virtual_tree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener()
		{
		       public void valueChanged(TreeSelectionEvent e)
		       {
		         virtual_treeValueChanged(e);
		       }
		     });

		//Set up the path lists.
		local_path.addItem("/");
		// Index 0 of each path combo is the root; get_real_local_path and get_virtual_path skip it
		// and join the later items with slashes.
		virtual_path.addItem("/");
		// Selecting index 0 fires the combo listeners, and tabs_off then leaves the editor locked
		// until a mirror is selected.
		this.reset_paths();
		this.tabs_off();

		try
		{
			MenuBar main_menu = new MenuBar();

			//File Menu
			Menu file_menu = new Menu("File");
			MenuItem close_item = new MenuItem("Close");
			// Close (W) runs the same path as closing the window, saving the current mirror and
			// hiding the frame; Quit calls quit_server(false) on the status frame.
			close_item.setShortcut(new MenuShortcut(KeyEvent.VK_W,  false));
			close_item.addActionListener(new java.awt.event.ActionListener()
			{
			       public void actionPerformed(ActionEvent e)
			       {
			         thisWindowClosing(null);
			       }
			     });
			file_menu.add(close_item);

			MenuItem quit_item = new MenuItem("Quit");
			quit_item.setShortcut(new MenuShortcut(KeyEvent.VK_Q, false));
			quit_item.addActionListener(new java.awt.event.ActionListener()
			{
			       public void actionPerformed(ActionEvent e)
			       {
			         server_status_frame.quit_server(false);
			       }
			     });
			file_menu.add(quit_item);

			//Add the file menu
			main_menu.add(file_menu);

			this.setMenuBar(main_menu);

		}
		catch (Exception e)
		{
		}
		try
		{
			// Fills the mirror list; in remote mode this blocks the calling thread until the
			// server answers.
			this.load_mirror_tree();
		}
		catch (Exception e)
		{
		}

		//Mirror button

		mirror_button.addActionListener(new ActionListener()
		{
			 public void actionPerformed(ActionEvent e)
			 {
				mirror_buttonActionPerformed(e);
		       }
		     });

	} //End setup2.
	/**
	 * Selecting the root row and running do_selection saves the mirror being edited and locks the
	 * tabs before the frame is hidden. The event may be null, as when the Close menu item calls
	 * this.
	 */
	public void thisWindowClosing(WindowEvent e)
	{
		tree.setSelectionRow(0);
		this.do_selection();
		this.setVisible(false);
	}

	/**
	 * Tree renderer that keeps the default look but removes the icon from nodes whose text is
	 * null, which are the placeholder children added by make_leaf_folder.
	 */
	class MyRenderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree,
		                                              Object value,
		                                              boolean sel,
		                                              boolean expanded,
		                                              boolean leaf,
		                                              int row,
		                                              boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree,
			                                   value,
			                                   sel,
			                                   expanded,
			                                   leaf,
			                                   row,
			                                   hasFocus);
			if (value.toString() == null)
				setIcon(null);
			return this;
		}
	}

	/**
	 * Runs when the frame gets its native peer; on the first call only, it grows the frame height
	 * by the Swing menu bar's preferred height so the bar does not eat into the content. With no
	 * JMenuBar set the size is left as is.
	 */
	public void addNotify()
	{
		super.addNotify();

		if (mShown)
			return;
		// Adjust size of frame according to the menu bar

		JMenuBar mb = this.getJMenuBar();
		if (mb != null)
		{
			int mbHeight = mb.getPreferredSize().height;
			Dimension size = getSize();
			size.height += mbHeight;
			setSize(size);
		}
		mShown = true;
	}

	/**
	 * Stores the status frame and builds the MirrorTools helper over its server status object,
	 * pointing mirror activity at the server log; the first remote handler writes to the same log.
	 * No components are created here: jbInit does that and must be called before the frame is
	 * shown.
	 */
	public MirrorManager(MainFrame new_server_status_frame)
	{
		server_status_frame = new_server_status_frame;

		mt = new MirrorTools(server_status_frame.real_server_status_obj);
		mt.mirrorActivity = server_status_frame.real_server_status_obj.server_log_file;
		remote_lister = new mirror_remote_handler(mt.mirrorActivity);
	}

	/**
	 * Adds a clone of null_node under the given node so JTree treats it as a non-leaf; the isLeaf
	 * tests in the open, link and path-building code rely on this to tell directories from files.
	 * The argument must be a DefaultMutableTreeNode.
	 */
	public void make_leaf_folder(Object new_folder)
	{
		((DefaultMutableTreeNode)new_folder).add((DefaultMutableTreeNode)null_node.clone());
	}

	/**
	 * Gets the list of mirror names and hands it to build_list. In remote mode it sleeps in
	 * one-second steps until list_ready changes, reads the reply stored under listing and then
	 * resets both keys for the next request; otherwise it asks the plugin for the list under the
	 * server path.
	 */
	public void load_mirror_tree()
	{
		Vector initial_list = new Vector();

		//Do we need to use a client q?
		if (fake_server)
		{
			//Yes.
			Properties msg = new Properties();

			msg.put("type", "get_mirror_list");

			//Wait for reply.
			mt.mirror_manager_incoming_queue.put("list_ready", "false");
			// The flag is reset before the request is posted, so a true value left by an earlier
			// reply cannot end the wait early.
			server_status_frame.real_server_status_obj.client_queue.addElement(msg);

			//Now wait.
			while (mt.mirror_manager_incoming_queue.getProperty("list_ready").equals("false"))
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
			}
			initial_list = (Vector)mt.mirror_manager_incoming_queue.get("listing");

			//Now clear it.
			mt.mirror_manager_incoming_queue.remove("listing");
			mt.mirror_manager_incoming_queue.put("list_ready", "false");
		}
		else
		{
			initial_list = mt.plugin_obj.get_mirror_list(server_status_frame.server_path);
		}
		build_list(initial_list);
	}

	/**
	 * Rebuilds the mirror list from scratch: a new model rooted at "Mirrors" replaces treeModel,
	 * and each element's string form becomes one child, in list order. An empty vector leaves only
	 * the root; do_add_mirror and do_selection then work against this new root.
	 */
	public void build_list(Vector new_list)
	{
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Mirrors"));
		tree.setModel(treeModel);

		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)treeModel.getRoot();

		for (int i = 0; i < new_list.size(); i++)
		{
			String mirror_name = String.valueOf(String.valueOf(new_list.elementAt(i)));
			DefaultMutableTreeNode temp = new DefaultMutableTreeNode(mirror_name);
			parent.add(temp);
		}
		treeModel.reload();
	}

	/**
	 * Only a double-click opens a folder; single clicks just change the selection.
	 */
	public void local_treeMouseReleased(MouseEvent e)
	{
		if (e.getClickCount() == 2)
		{
			do_local_open();
		}
	}

	public void virtual_treeMouseReleased(MouseEvent e)
	{
		if (e.getClickCount() == 2)
		{
			do_virtual_open();
		}
	}

	/**
	 * Every mouse release, even one that leaves the selection unchanged, runs do_selection, which
	 * saves the mirror being left and reloads the selected one.
	 */
	public void treeMouseReleased(MouseEvent e)
	{
		do_selection();
	}

	/**
	 * Shows in local_map_label where the selected virtual item would land locally. The path is the
	 * current virtual path plus the selected node, with a slash when it is a folder; the first RD
	 * entry whose dir is a prefix supplies local_mirror_dir, and the rest of the path is appended.
	 * Example: selection /site/docs/, RD dir /site/ and local_mirror_dir /home/me/m/ give
	 * /home/me/m/docs/. With no selection the current virtual path is used. The event is not read,
	 * so do_virtual_refresh calls this with null.
	 */
	public void virtual_treeValueChanged(TreeSelectionEvent e)
	{
		selected_paths = virtual_tree.getSelectionPaths();

		String temp = "";

		if (selected_paths != null)
		{
			DefaultMutableTreeNode temp_node = (DefaultMutableTreeNode)virtual_tree.getSelectionPath().getLastPathComponent();

			temp = String.valueOf(temp_node) + (temp_node.isLeaf() ? "" : "/");
		}

		String dir = get_virtual_path() + temp;

		for (int i = 0; i < dir_list.size(); i++)
		{
			Properties temp_prop = (Properties)dir_list.elementAt(i);
			String temp2 = temp_prop.getProperty("dir");

			local_map_label.setText("<none>");
			if (dir.startsWith(temp2))
			{
				if (temp_prop.getProperty("type").equals("RD"))
				{
					try
					{
						// A missing local_mirror_dir is concatenated as the text null followed by
						// the rest of the path.
						local_map_label.setText(temp_prop.getProperty("local_mirror_dir") + dir.substring(temp_prop.getProperty("dir").length()));
					}
					catch (Exception ex)
					{
					}
					break;
				}
			}
		}
	}

	/**
	 * Switches the editor to the selected mirror. It replaces the remote lister, saves the mirror
	 * in edit_node unless that is null or the root, then loads the newly selected mirror into
	 * mt.mirror, records its name in origin, fills the widgets and enables the tabs. Selecting the
	 * root or nothing only locks the tabs. A mirror that cannot be read is deleted and the root
	 * reselected.
	 */
	public void do_selection()
	{
		//Create a new remote connector.
		remote_lister.kill();

		// The old lister is killed before the field is replaced; in remote mode the new handler is
		// given the reply queue and the client queue so its listings go through the server.
		if (fake_server)
		{
			this.remote_lister = new mirror_remote_handler(mt.mirrorActivity, true, mt.mirror_manager_incoming_queue, server_status_frame.real_server_status_obj.client_queue);
		}
		else
			remote_lister = new mirror_remote_handler(mt.mirrorActivity);

		//Selection changed.  Save current mirror.
		if ( (edit_node != null) && (edit_node != (DefaultMutableTreeNode)treeModel.getRoot()))
		{
			// Saving here reads the widgets while they still show the previous mirror, so it must
			// happen before refresh_items overwrites them.
			save_data();
		}

		if (tree.getSelectionPath() != null)
		{
			edit_node = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();

			if (edit_node != (DefaultMutableTreeNode)treeModel.getRoot())
			{ //Is not root!
				//Do we need to use a client q?
				if (fake_server)
				{
					//Yes.
					Properties msg = new Properties();

					msg.put("type", "get_mirror");
					msg.put("mirror", edit_node.toString());

					//Wait for reply.
					mt.mirror_manager_incoming_queue.put("mirror_ready", "false");
					// Same request pattern as load_mirror_tree: mirror_ready is reset before
					// posting, then polled every 100 ms, and the reply under mirror is read and
					// cleared.
					server_status_frame.real_server_status_obj.client_queue.addElement(msg);

					//Now wait.
					while (mt.mirror_manager_incoming_queue.getProperty("mirror_ready").equals("false"))
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{
						}
					}
					mt.mirror = (Properties)mt.mirror_manager_incoming_queue.get("mirror");

					//Now clear it.
					mt.mirror_manager_incoming_queue.remove("mirror");
					mt.mirror_manager_incoming_queue.put("mirror_ready", "false");
				}
				else
					mt.mirror = mt.plugin_obj.read_mirror(edit_node.toString(), server_status_frame.server_path);

				if (mt.mirror == null)
				{ //Bad read!
					// remove_buttonActionPerformed deletes the selected, unreadable mirror and
					// calls do_selection again itself, with edit_node cleared so nothing is saved.
					remove_buttonActionPerformed(null);
					tree.setSelectionRow(0);
					return;
				}
				origin = edit_node.toString();

				refresh_items();
				tabs_on();
			}
			else
			{ // Is root!
				tabs_off(); //Don't allow edit of root item.
			}
		}
		else
		{
			tabs_off(); //Don't allow edit of null item.
		}
	}

	/**
	 * Reads one mirror's Properties by name, through the client queue in remote mode or a fresh
	 * plugin instance otherwise, and returns null when nothing was read. It changes neither
	 * mt.mirror nor the editor widgets.
	 */
	public Properties get_mirror(String name)
	{
		plugin plugin_reader = new plugin();
		Properties temp = null;

		//Do we need to use a client q?
		if (fake_server)
		{
			//Yes.
			Properties msg = new Properties();

			msg.put("type", "get_mirror");
			msg.put("mirror", name);

			//Wait for reply.
			mt.mirror_manager_incoming_queue.put("mirror_ready", "false");
			server_status_frame.real_server_status_obj.client_queue.addElement(msg);

			//Now wait.
			while (mt.mirror_manager_incoming_queue.getProperty("mirror_ready").equals("false"))
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
			}
			temp = (Properties)mt.mirror_manager_incoming_queue.get("mirror");

			//Now clear it.
			mt.mirror_manager_incoming_queue.remove("mirror");
			mt.mirror_manager_incoming_queue.put("mirror_ready", "false");
		}
		else
			temp = plugin_reader.read_mirror(name, server_status_frame.server_path);

		if (temp == null)
			return null;

		return temp;
	}

	/**
	 * Writes a mirror's Properties under the given name; in remote mode it only queues the write
	 * and does not wait. Any exception is swallowed, so the caller cannot tell whether the write
	 * happened.
	 */
	public void set_mirror(String name, Properties store)
	{
		try
		{
			//Do we need to use a client q?
			if (fake_server)
			{
				//Yes.
				Properties msg = new Properties();

				msg.put("type", "write_mirror");
				msg.put("mirror", name);
				msg.put("data", store);
				server_status_frame.real_server_status_obj.client_queue.addElement(msg);
			}
			else
				mt.plugin_obj.write_mirror(name, store, server_status_frame.server_path);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Selecting row 0 and running do_selection first saves the mirror being edited and locks the
	 * tabs; then the entered name is added unless the dialog was cancelled. An empty name is
	 * passed on as given.
	 */
	public void add_buttonActionPerformed(ActionEvent e)
	{
		//If item edited, trigger save.
		tree.setSelectionRow(0);
		do_selection();

		String user_name = (String)JOptionPane.showInputDialog(null,
															   "Enter a Mirror Name :",
															   "Enter Mirror Name",
															   JOptionPane.ERROR_MESSAGE,
															   null,
															   null,
															   null);

		if (user_name != null)
			do_add_mirror(user_name);
	}

	/**
	 * Adds a tree node and stores a minimal mirror containing only its name and type "USER".
	 * A repeat name returns the existing node and stores nothing.
	 */
	public DefaultMutableTreeNode do_add_mirror(String mirror_name)
	{
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)treeModel.getRoot();
		// Names are compared by their exact string form, so names that differ only in letter case
		// become two separate mirrors.
		for (int i = 0; i < parent.getChildCount(); i++)
			if (String.valueOf(parent.getChildAt(i)).equals(mirror_name))
				return (DefaultMutableTreeNode)parent.getChildAt(i);
		DefaultMutableTreeNode temp = new DefaultMutableTreeNode(mirror_name);

		parent.add(temp);

		Properties mirror = new Properties();

		// Create our initial data.
		mirror.put("mirror_name", mirror_name);
		mirror.put("type", "USER");
		//Do we need to use a client q?
		if (fake_server)
		{
			//Yes.  Use global queue to submit our update.
			Properties msg = new Properties();

			msg.put("type", "write_mirror");
			msg.put("mirror", mirror_name);
			// Unlike save_data and set_mirror, the remote write message here also carries an index
			// of 0.
			msg.put("index", "0");
			msg.put("data", mirror);
			server_status_frame.real_server_status_obj.client_queue.addElement(msg);
		}
		else
			mt.plugin_obj.write_mirror(mirror_name, mirror, server_status_frame.server_path);

		// reload redraws the list; the new node is not selected, so the tabs stay locked until the
		// user picks it.
		treeModel.reload();

		return temp;
	}

	/**
	 * Deletes each selected mirror, walking from the last selected path back to the first,
	 * removing the node and then deleting its stored data through the client queue or the plugin;
	 * a failure on one item is swallowed and the rest continue. Afterwards the lowest previously
	 * selected row is reselected, clamped to the last row. Example: rows root, a, b with b
	 * selected give row 2; after removal only two rows remain, so row 1 (a) is chosen. edit_node
	 * is cleared first so do_selection does not save a deleted mirror.
	 */
	public void remove_buttonActionPerformed(ActionEvent e)
	{
		selected_paths = tree.getSelectionPaths();

		if (selected_paths != null)
		{
			int selected_row_to_set = 0;

			selected_row_to_set = tree.getMinSelectionRow();

			for (int i = selected_paths.length - 1; i >= 0; i--)
			{
				try
				{
					DefaultMutableTreeNode temp_node = (DefaultMutableTreeNode)selected_paths[i].getLastPathComponent();
					DefaultMutableTreeNode parent = (DefaultMutableTreeNode)temp_node.getParent();
					temp_node.removeFromParent();
					//Do we need to use a client q?
					if (fake_server)
					{
						//Yes.  Use global queue to submit our update.
						Properties msg = new Properties();

						msg.put("type", "delete_mirror");
						msg.put("mirror", temp_node.toString());
						server_status_frame.real_server_status_obj.client_queue.addElement(msg);
					}
					else
						mt.plugin_obj.delete_mirror(temp_node.toString(), server_status_frame.server_path);
				}
				catch (Exception f)
				{
				}
			}
			treeModel.reload();

			if (selected_row_to_set >= tree.getRowCount())
			{
				//Set to previous.
				selected_row_to_set = tree.getRowCount() - 1;
			}
			tree.setSelectionRow(selected_row_to_set);
			edit_node = null;
			selected_paths = null;
			do_selection();

		}
	}

	/**
	 * Starts adding a new RD entry: remote_dir_editing is seeded from the dialog fields with the
	 * password encoded, editing_item is cleared so save takes the add branch, the tabs are locked,
	 * and remote_panel is shown inside a modal dialog 20 pixels wider and 40 taller than the panel
	 * (450 by 230). The fields keep whatever the previous edit left in them. setVisible on the
	 * modal dialog blocks until save or cancel disposes it, and those handlers unlock the tabs.
	 */
	public void add_remote_buttonActionPerformed(ActionEvent e)
	{
		editing_item = false;
		remote_dir_editing = new Properties();
		remote_dir_editing.put("type", "RD");
		remote_dir_editing.put("ip", remote_ip_field.getText());
		remote_dir_editing.put("mirror", remote_user_field.getText());
		remote_dir_editing.put("pass", common_code.encode_pass(remote_pass_field.getText()));
		remote_dir_editing.put("port", remote_port_field.getText());

		tabs_off();

		jRemotePanel = new JDialog(this, "Item Properties", true);

		remote_panel.setVisible(true);
		jRemotePanel.getContentPane().setLayout(new GridLayout());
		jRemotePanel.getContentPane().add(remote_panel);
		remote_panel.setVisible(true);
		jRemotePanel.setSize(remote_panel.getSize().width + 20, remote_panel.getSize().height + 40);
		jRemotePanel.setVisible(true);
		jRemotePanel.setLocationRelativeTo(this);
	}

	/**
	 * Prepares to edit the selected virtual item: clears the remote fields and, when an RD entry's
	 * dir equals the item's path (for example /site/ for folder site at the root), fills them from
	 * a clone of that entry, decoding the stored password. It then sets editing_item, locks the
	 * tabs and shows remote_panel; when no RD entry matches, the fields stay empty.
	 */
	public void rename_item_buttonActionPerformed(ActionEvent e)
	{
		selected_paths = virtual_tree.getSelectionPaths();

		if (selected_paths != null)
		{
			DefaultMutableTreeNode temp_node = (DefaultMutableTreeNode)virtual_tree.getSelectionPath().getLastPathComponent();

			String dir = get_virtual_path() + temp_node + (temp_node.isLeaf() ? "" : "/");

			remote_dir_field.setText("");
			remote_user_field.setText("");
			remote_pass_field.setText("");
			remote_ip_field.setText("");
			remote_port_field.setText("");

			//Walk the list of dirs to see if we have a match.
			for (int i = 0; i < dir_list.size(); i++)
			{
				Properties temp_prop = (Properties)dir_list.elementAt(i);

				String temp = temp_prop.getProperty("dir");

				if (dir.equals(temp))
				{
					if (temp_prop.getProperty("type").equals("RD"))
					{
						remote_dir_editing = mt.dir_item_clone(temp_prop);
						name_field.setText(temp_node.toString());
						remote_dir_field.setText(remote_dir_editing.getProperty("root_dir"));
						remote_user_field.setText(remote_dir_editing.getProperty("user"));
						remote_pass_field.setText(common_code.decode_pass(remote_dir_editing.getProperty("pass")));
						remote_ip_field.setText(remote_dir_editing.getProperty("ip"));
						remote_port_field.setText(remote_dir_editing.getProperty("port"));
					}
				}
			}

			editing_item = true;
			tabs_off();
			dirs_off();
			remote_panel.setVisible(true);
		}
	}

	/**
	 * Links the selected virtual folder to the selected local folder by storing the local path as
	 * local_mirror_dir on each RD entry whose dir equals the virtual path, confirming each match.
	 * Example: virtual path / with folder site and local path /home/me/ with folder backup give
	 * /site/ --> /home/me/backup/. When no RD entry matches, nothing is stored and no message
	 * appears. A missing selection on either tree throws on getSelectionPath and lands in the
	 * catch, which shows the same hint as picking a local file.
	 */
	public void mirror_buttonActionPerformed(ActionEvent e)
	{
		try
		{
			DefaultMutableTreeNode virtual_node = (DefaultMutableTreeNode)virtual_tree.getSelectionPath().getLastPathComponent();
			DefaultMutableTreeNode local_node = (DefaultMutableTreeNode)local_tree.getSelectionPath().getLastPathComponent();

			// A local folder is a non-leaf because of its placeholder child, so a file, being a
			// leaf, is refused here.
			if (!local_node.isLeaf())
			{
				String dir = get_virtual_path() + virtual_node + (virtual_node.isLeaf() ? "" : "/");
				String local_dir = get_local_path() + local_node + (local_node.isLeaf() ? "" : "/");

				//Walk the list of dirs to see if we have a match.
				for (int i = 0; i < dir_list.size(); i++)
				{
					Properties temp_prop = (Properties)dir_list.elementAt(i);

					String temp = temp_prop.getProperty("dir");

					if (dir.equals(temp))
					{
						if (temp_prop.getProperty("type").equals("RD"))
						{
							temp_prop.put("local_mirror_dir", local_dir);
							JOptionPane.showMessageDialog(this, "Confirmed. " + dir + " --> " + local_dir, "Alert", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, "You must select a dir on the left with a dir on the right first!" + CRLF + "Then you can link them together.", "Alert", JOptionPane.ERROR_MESSAGE);
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, "You must select a dir on the left with a dir on the right first!" + CRLF + "Then you can link them together.", "Alert", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Removes the selected RD entry, together with the DD and R entries stored at the current
	 * virtual path. It walks in reverse so removeElementAt does not skip the following element.
	 * Only the DD and R entries named after the selected item are removed.
	 */
	public void delete_hide_item_buttonActionPerformed(ActionEvent e)
	{
		//User wants to remove an item.
		//Get current path for later delete item comparison.
		selected_paths = virtual_tree.getSelectionPaths();

		if (selected_paths != null)
		{
			DefaultMutableTreeNode temp_node = (DefaultMutableTreeNode)virtual_tree.getSelectionPath().getLastPathComponent();

			// For a folder the item's path gets a trailing slash so it compares equal to the RD
			// entry's dir, for example /site/; DD and R entries instead store the parent path,
			// here /, and carry the item name separately.
			String dir = get_virtual_path() + temp_node + (temp_node.isLeaf() ? "" : "/");
			String real_virtual_path = get_virtual_path();

			//Walk the list of dirs to see if we have a match.
			for (int i = dir_list.size() - 1; i >= 0; i--)
			{
				Properties temp_prop = (Properties)dir_list.elementAt(i);

				String temp = temp_prop.getProperty("dir");

				//Do we have a matching RD?
				if (dir.equals(temp) && temp_prop.getProperty("type").equals("RD"))
				{
					//Yes.  Remove.
					dir_list.removeElementAt(i);
				}
				else
				if (real_virtual_path.equals(temp) && temp_prop.getProperty("type").equals("DD") && temp_node.toString().equals(temp_prop.getProperty("name")))
				{
					//Is a DD.  Remove.
					dir_list.removeElementAt(i);
				}
				else
				if (real_virtual_path.equals(temp) && temp_prop.getProperty("type").equals("R") && temp_node.toString().equals(temp_prop.getProperty("name")))
				{
					//Is an R.  Remove.
					dir_list.removeElementAt(i);
				}
			}

			// The virtual tree is rebuilt in the background from the trimmed dir_list; the change
			// reaches the store only when save_data runs.
			refresh_virtual_items();
		}
	}

	/**
	 * Delete on the mirror list acts like the Remove button, including removing several selected
	 * mirrors at once.
	 */
	public void treeKeyReleased(KeyEvent e)
	{
		//User hit a key, check for delete key.
		if (e.getKeyCode() == KeyEvent.VK_DELETE)
		{
			this.remove_buttonActionPerformed(null);
		}
	}
	/**
	 * Backspace goes up one level by selecting the next-to-last path item; the combo listener then
	 * refreshes, and do_local_update drops the items after the selection. Example: items /, home,
	 * me select home, and me is removed. At the root, with one item, it does nothing.
	 */
	public void local_treeKeyReleased(KeyEvent e)
	{
		//User hit a key, check for backspace key.
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
		{
			if (local_path.getItemCount() > 1) //1 for root dir.
			{
				local_path.setSelectedIndex(local_path.getItemCount() - 2);
			}
		}
	}
	/**
	 * Same upward step for the virtual path; do_virtual_refresh trims the deeper items afterwards.
	 */
	public void virtual_treeKeyReleased(KeyEvent e)
	{
		//User hit a key, check for backspace key.
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
		{
			if (virtual_path.getItemCount() > 1) //1 for root dir.
			{
				virtual_path.setSelectedIndex(virtual_path.getItemCount() - 2);
			}
		}
	}
	/**
	 * Expansion is handled by do_local_open, which acts on the current selection.
	 */
	public void local_treeTreeExpanded(TreeExpansionEvent e)
	{
		do_local_open();
	}

	public void virtual_treeTreeExpanded(TreeExpansionEvent e)
	{
		do_virtual_open();
	}

	/**
	 * Moves into the selected virtual folder by appending its node to virtual_path and selecting
	 * it; the selection fires the combo listener, which starts refresh_virtual_items. Leaves and
	 * an empty selection are ignored.
	 */
	public void do_virtual_open()
	{
		TreePath new_path = virtual_tree.getSelectionPath();
		DefaultMutableTreeNode temp2 = null;

		if (new_path != null)
		{
			temp2 = (DefaultMutableTreeNode)new_path.getLastPathComponent();

			if (!temp2.isLeaf())
			{
				virtual_path.addItem(new_path.getLastPathComponent());
				virtual_path.setSelectedIndex(virtual_path.getItemCount() - 1);
			}
		}
	}

	/**
	 * Local counterpart of do_virtual_open: appends the selected folder to local_path and selects
	 * it, which starts refresh_local_items through the combo listener.
	 */
	public void do_local_open()
	{
		TreePath new_path = local_tree.getSelectionPath();
		DefaultMutableTreeNode temp2 = null;

		if (new_path != null)
		{ //Selection
			temp2 = (DefaultMutableTreeNode)new_path.getLastPathComponent();

			//Expand this subtree.
			if (!temp2.isLeaf())
			{
				local_path.addItem(temp2);
				local_path.setSelectedIndex(local_path.getItemCount() - 1);
			}
		}
	}

	public void local_pathActionPerformed(ActionEvent e)
	{
		refresh_local_items();
	}

	public void virtual_pathActionPerformed(ActionEvent e)
	{
		refresh_virtual_items();
	}

	/**
	 * Turns the combo path into a file-system path. When machine_is_x holds, in local mode and
	 * below the root, entries under the listing's localhost item map onto the root file system and
	 * other entries onto /Volumes. Example: /localhost/Users/ becomes /./Users/, while /Data/
	 * becomes /Volumes/Data/. In remote mode and on other platforms the path is returned
	 * unchanged.
	 */
	public String get_local_path()
	{
		String temp = get_real_local_path();

		if (common_code.machine_is_x())
		{
			//For OSX file systems.
			if (!temp.equals("/") && !fake_server)
			{
				if (temp.startsWith("/localhost/"))
				{
					temp = common_code.replace_str(temp, "/localhost/", "/./");
				}
				else
					temp = "/Volumes" + temp;
			}
		}
		return temp;
	}

	/**
	 * Joins the combo items after index 0, each followed by a slash: items /, home, me give
	 * /home/me/. With only the root item it returns /.
	 */
	public String get_real_local_path()
	{
		String temp = "/";

		for (int i = 1; i < local_path.getItemCount(); i++)
		{
			temp = temp + local_path.getItemAt(i) + "/";
		}
		return temp;
	}

	/**
	 * Selecting index 0 fires both combo listeners even when it is already selected, so both
	 * listings refresh from the root and the refresh methods trim the deeper items.
	 */
	public void reset_paths()
	{
		local_path.setSelectedIndex(0);
		virtual_path.setSelectedIndex(0);
	}

	/**
	 * Builds the local listing on the background thread started by refresh_local_items. It waits
	 * for semaphore2, trims path items beyond the selected one, resolves the path, fetches entries
	 * from the server in remote mode or from get_local_list otherwise, and rebuilds
	 * local_treeModel with one node per entry. The flag is released at the end so the next update
	 * can run.
	 */
	public void do_local_update()
	{
		//Write to local tree.
		String temp = "/";

		// While another update holds the flag, poll every 100 ms; once it reads 0, claim it by
		// setting 1.
		if (semaphore2 != 0)
		{
			while (semaphore2 == 1)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception f) {}

				if (semaphore2 == 0)
				{
					semaphore2 = 1;
					break;
				}
			}
			semaphore2 = 1;
		}
		else
			semaphore2 = 1;

		// Removing from the end down to just past the selected index keeps the chosen level and
		// drops deeper ones, so choosing an earlier combo item moves up the tree.
		for (int i = local_path.getItemCount() - 1; i > local_path.getSelectedIndex(); i--)
		{
			local_path.removeItemAt(i);
		}

		Vector temp_list = null;

		temp = get_local_path();

		//We need to use a remote listing thread.
		if (fake_server)
		{
			Properties msg = new Properties();

			msg.put("type", "get_mirror_local_listing");
			msg.put("path", temp);

			//Now we need to wait for it to be ready to read.
			this.mt.mirror_manager_incoming_queue.put("local_listing_ready", "false");
			this.server_status_frame.real_server_status_obj.client_queue.addElement(msg);

			//Wait.
			while (mt.mirror_manager_incoming_queue.getProperty("local_listing_ready").equals("false"))
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e) {}
			}
			//Item up!  Read.
			temp_list = (Vector)mt.mirror_manager_incoming_queue.get("list");

			//Delete from listening server property list.
			this.mt.mirror_manager_incoming_queue.remove("list");
			mt.mirror_manager_incoming_queue.put("local_listing_ready", "false");
		}
		else
			temp_list = get_local_list(temp);

		local_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("LOCAL"));

		try
		{
			local_tree.setModel(local_treeModel);
		}
		catch (Exception e)
		{
		}

		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)local_treeModel.getRoot();

		for (int i = 0; i < temp_list.size(); i++)
		{
			Properties item = (Properties)temp_list.elementAt(i);
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(item.getProperty("name"));

			parent.add(child);
			// Only DIR entries get a placeholder child, which lets do_local_open and the Link
			// button treat them as folders.
			if (item.getProperty("type").equals("DIR"))
				make_leaf_folder(child);
		}

		local_treeModel.reload();

		semaphore2 = 0;
	}

	/**
	 * Lists one directory as Properties with a name and a type of FILE or DIR, sorted by
	 * local_sort_type. The root is special on two platforms: on Windows it lists the drives that
	 * exist, and when machine_is_x holds it lists localhost followed by the entries of /Volumes.
	 * Any exception returns what was gathered so far, which may be an empty vector.
	 */
	public Vector get_local_list(String path)
	{
		String[] listing;
		Vector results = new Vector();

		try
		{
			File directory = new File(path);

			listing = directory.list();
			// Holds up to 26 drive names found while probing the Windows root.
			String temp_dir_listing[] = new String[26];
			int temp_dir_count = 0;

			//Special hack for windows to allow for drives to show up.
			if (path.equals("/") && common_code.machine_is_windows())
			{
				int ii = 0;
				directory = null;

				// Probes drive letters from c upward, since 97 is the character code of a: ii = 2
				// tests /c:\/ and, if it exists, records c:\ as an entry.
				for (ii = 2; ii <= 26; ii++)
				{
					String drive_name = "/" + (char)(ii + 97) + ":\\/";
					directory = new File(drive_name);
					if (directory.exists())
					{
						temp_dir_listing[temp_dir_count] = "" + (char)(ii + 97) + ":\\";
						temp_dir_count++;
					}
				}

				//Copy in.
				listing = new String[temp_dir_count];
				for (ii = 0; ii < temp_dir_count; ii++)
					listing[ii] = temp_dir_listing[ii];
			}
			else
			if (path.equals("/") && common_code.machine_is_x())
			{
				//Special hack for MAC to allow for drives to show up.
				directory = new File("/Volumes/");
				String[] temp_directory_listing = directory.list();

				listing = new String[temp_directory_listing.length + 1];
				// The localhost entry stands for the root file system; get_local_path maps it to
				// /./ when the user moves into it.
				listing[0] = "localhost";
				for (int i = 0; i < temp_directory_listing.length; i++)
					listing[i + 1] = temp_directory_listing[i];
			}

			for (int i = 0; i < listing.length; i++)
			{
				Properties propbag = new Properties();

				directory = new File(path + listing[i]);

				// Skips .DS_Store in any letter case.
				if (listing[i].toUpperCase().equals(".DS_STORE"))
					continue;

				propbag.put("name", listing[i]);
				propbag.put("type", "FILE");
				// Every entry at the root is marked DIR, whether it is a drive, a volume or
				// localhost.
				if (directory.isDirectory() || path.equals("/"))
					propbag.put("type", "DIR");
				results.addElement(propbag);
			}
			//Sort before returning.
			mt.do_sort(results, local_sort_type);
		}
		catch (Exception e)
		{
		}
		return results;
	}

	/**
	 * Same join as get_real_local_path but over virtual_path and with no platform mapping: items
	 * /, site, docs give /site/docs/. The dir values in dir_list are compared against this form.
	 */
	public String get_virtual_path()
	{
		String temp = "/";

		for (int i = 1; i < virtual_path.getItemCount(); i++)
		{
			temp = temp + virtual_path.getItemAt(i) + "/";
		}
		return temp;
	}

	/**
	 * Clears the local tree at once, interrupts the previous listing thread if there is one (the
	 * first call finds none and the exception is ignored), and starts a new thread, passing
	 * mirror_updater the name do_local_update.
	 */
	public void refresh_local_items()
	{
		try
		{
			local_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("LOCAL"));
			local_tree.setModel(local_treeModel);
		}
		catch (Exception e) {}

		try
		{
			local_listing_thread.interrupt();
		}
		catch (Exception e)
		{
		}
		local_listing_thread = new Thread(new mirror_updater("do_local_update", this, 0));
		local_listing_thread.start();
	}

	/**
	 * Same pattern for the virtual tree; it also removes the remote lister's cache entry for the
	 * current virtual path, so that listing is not served from it.
	 */
	public void refresh_virtual_items()
	{
		try
		{
			virtual_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("VIRTUAL"));
			virtual_tree.setModel(virtual_treeModel);
		}
		catch (Exception e) {}

		remote_lister.cache.remove(get_virtual_path());
		try
		{
			virtual_listing_thread.interrupt();
		}
		catch (Exception e)
		{
		}
		virtual_listing_thread = new Thread(new mirror_updater("do_virtual_refresh", this, 0));
		virtual_listing_thread.start();
	}

	/**
	 * Rebuilds the virtual tree on a background thread. It waits for semaphore1, polling every 200
	 * ms, trims virtual_path beyond the selection, sorts dir_list, asks remote_lister for the
	 * entries at the current virtual path, sorts them by virtual_sort_type and adds one node per
	 * entry with a placeholder under each DIR. Finally it releases the flag and refreshes
	 * local_map_label.
	 */
	public void do_virtual_refresh() throws Exception
	{
		//Write to virtual tree.
		String temp = "/";

		if (semaphore1 != 0)
		{ //busy
			while (semaphore1 == 1)
			{
				Thread.sleep(200);

				if (semaphore1 == 0)
				{ //no longer busy
					semaphore1 = 1;
					break;
				}
			}
			semaphore1 = 1;
		}
		else
		{ //not busy
			semaphore1 = 1;
		}

		try
		{
			for (int i = virtual_path.getItemCount() - 1; i > virtual_path.getSelectedIndex(); i--)
			{
				virtual_path.removeItemAt(i);
			}
			temp = get_virtual_path();
			mt.sort_all_dir_items(dir_list);

			virtual_treeModel = new DefaultTreeModel( new DefaultMutableTreeNode("VIRTUAL"));
			virtual_tree.setModel( virtual_treeModel);
			Vector temp_list = new Vector();

			// get_listing fills temp_list with Properties carrying at least name and type, which
			// the loop below reads.
			remote_lister.get_listing(temp_list, dir_list, temp, mt.redundant_load_list, false, false, 0, "mirror");
			mt.do_sort(temp_list, virtual_sort_type);

			for (int i = 0; i < temp_list.size(); i++)
			{
				Properties temp2 = (Properties)temp_list.elementAt(i);
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(temp2.getProperty("name"));
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode)virtual_treeModel.getRoot();

				parent.add(child);
				if (temp2.getProperty("type").equals("DIR"))
					make_leaf_folder(child);
			}
			virtual_treeModel.reload();
		}
		catch (Exception e)
		{
			// On failure the flag is released and the thread's interrupt status set; only
			// exceptions whose text contains Interrupted are rethrown, and others fall through to
			// the label update with whatever nodes were already added.
			semaphore1 = 0;
			Thread.currentThread().interrupt();
			if ( (String.valueOf(String.valueOf(e))).indexOf("Interrupted") >= 0)
				throw e;

		}

		semaphore1 = 0;
		virtual_treeValueChanged(null);
	}

	/**
	 * Copies the editor state into mt.mirror: each checkbox and radio button as the string true or
	 * false, the schedule fields as raw text with no range check, and dir_list under dirs. It then
	 * writes the mirror under origin, the name loaded by do_selection, queued to the server in
	 * remote mode or written through the plugin otherwise. The Run button text is also reset here.
	 */
	public void save_data()
	{
		mirror_now.setText("Run Mirror Now (test)");

		mt.mirror.put("mirror_enabled", String.valueOf( mirror_enabled_c.isSelected()));
		mt.mirror.put("upload_mirror", String.valueOf(upload_mirror_c.isSelected()));
		mt.mirror.put("overwrite_local_files", String.valueOf(overwrite_local_files_c.isSelected()));
		mt.mirror.put("create_dirs", String.valueOf(create_dirs_c.isSelected()));
		mt.mirror.put("daily", String.valueOf(daily_r.isSelected()));
		mt.mirror.put("weekly", String.valueOf(weekly_r.isSelected()));
		mt.mirror.put("monthly", String.valueOf(monthly_r.isSelected()));
		mt.mirror.put("continually", String.valueOf(continually_r.isSelected()));

		mt.mirror.put("daily_hour", daily_hour_field.getText());
		mt.mirror.put("weekly_hour", weekly_hour_field.getText());
		mt.mirror.put("monthly_hour", monthly_hour_field.getText());
		mt.mirror.put("weekly_day", weekly_day_field.getText());
		mt.mirror.put("monthly_day", monthly_day_field.getText());
		mt.mirror.put("continually_minutes", continually_minute_field.getText());

		// dir_list is stored by reference, so later edits to the vector also show in mt.mirror
		// until another mirror is loaded.
		mt.mirror.put("dirs", dir_list);
		//Do we need to write it?
		if (mt.mirror == null)
			return; //No...

		//Save to the store.
		//Do we need to use a client q?
		if (fake_server)
		{
			//Yes.
			Properties msg = new Properties();

			msg.put("type", "write_mirror");
			msg.put("mirror", origin);
			msg.put("data", mt.mirror);
			server_status_frame.real_server_status_obj.client_queue.addElement(msg);
		}
		else
			mt.plugin_obj.write_mirror(origin, mt.mirror, server_status_frame.server_path);

	}

	/**
	 * Loads mt.mirror into the widgets, the reverse of save_data, using mt.BG for flags and mt.SG
	 * for text. A mirror without a dirs entry gets an empty dir_list; both paths then return to
	 * the root and the virtual tree is rebuilt. Nothing happens when mt.mirror is null.
	 */
	public void refresh_items()
	{
		if (mt.mirror != null)
		{
			mirror_enabled_c.setSelected(mt.BG("mirror_enabled"));
			upload_mirror_c.setSelected(mt.BG("upload_mirror"));
			overwrite_local_files_c.setSelected(mt.BG("overwrite_local_files"));
			create_dirs_c.setSelected(mt.BG("create_dirs"));
			daily_r.setSelected(mt.BG("daily"));
			weekly_r.setSelected(mt.BG("weekly"));
			monthly_r.setSelected(mt.BG("monthly"));
			continually_r.setSelected(mt.BG("continually"));

			// The vector from the mirror is used directly, so edits to dir_list change mt.mirror
			// as well.
			dir_list = (Vector)mt.mirror.get("dirs");

			daily_hour_field.setText(mt.SG("daily_hour"));
			weekly_hour_field.setText(mt.SG("weekly_hour"));
			monthly_hour_field.setText(mt.SG("monthly_hour"));
			continually_minute_field.setText(mt.SG("continually_minutes"));
			weekly_day_field.setText(mt.SG("weekly_day"));
			monthly_day_field.setText(mt.SG("monthly_day"));
			continually_minute_field.setText(mt.SG("continually_minutes"));

			//This might be null.
			if (dir_list == null)
				dir_list = new Vector();

			reset_paths();
			refresh_virtual_items();
		}

	}

	/**
	 * Locks editing: disables the tab strip, returns to the Setup tab and disables the Setup
	 * controls through dirs_off.
	 */
	public void tabs_off()
	{
		main_tabs.setEnabled(false);
		main_tabs.setSelectedIndex(0);
		dirs_off();
	}

	/**
	 * Disables the Setup controls without touching the tab strip;
	 * rename_item_buttonActionPerformed calls it after tabs_off while the remote panel is open.
	 */
	public void dirs_off()
	{
		local_tree.setEnabled(false);
		mirror_enabled_c.setEnabled(false);
		upload_mirror_c.setEnabled(false);
		virtual_tree.setEnabled(false);
		local_path.setEnabled(false);
		virtual_path.setEnabled(false);
		delete_hide_item_button.setEnabled(false);
		mirror_button.setEnabled(false);
		add_remote_button.setEnabled(false);
		mirror_now.setEnabled(false);
		local_map_label.setEnabled(false);
	}

	/**
	 * Unlocks the tab strip and the Setup controls; called after a mirror loads and when the
	 * remote dialog closes.
	 */
	public void tabs_on()
	{
		main_tabs.setEnabled(true);
		dirs_on();
	}

	public void dirs_on()
	{
		local_tree.setEnabled(true);
		mirror_enabled_c.setEnabled(true);
		upload_mirror_c.setEnabled(true);
		virtual_tree.setEnabled(true);
		local_path.setEnabled(true);
		virtual_path.setEnabled(true);
		delete_hide_item_button.setEnabled(true);
		mirror_button.setEnabled(true);
		add_remote_button.setEnabled(true);
		mirror_now.setEnabled(true);
		local_map_label.setEnabled(true);
	}

	/**
	 * Returns the parent of a slash-terminated path: /a/b/ gives /a/, and /a/ gives /. The root /
	 * gives an empty string. The input must end in a slash and contain another slash before it,
	 * otherwise substring throws.
	 */
	public String chop(String old_string)
	{
		if (old_string.equals("/"))
		{
			return "";
		}
		else
		{
			return old_string.substring(0, old_string.lastIndexOf("/", old_string.length() - 2)) + "/";
		}
	}

	/**
	 * Validates the dialog and writes its values into dir_list. A blank item name, or a start
	 * directory whose trimmed text does not end in a slash, shows an alert and leaves the dialog
	 * open. When adding, it appends a new RD entry and, in the slash-terminated case, DD and R
	 * entries named after the item at the current virtual path; when editing, it replaces the RD
	 * entry at the selected item's path and renames the DD and R entries at the current path. It
	 * then rebuilds the virtual tree, unlocks the tabs and closes the dialog.
	 */
	public void remote_save_buttonActionPerformed(ActionEvent e)
	{
		DefaultMutableTreeNode temp_node;
		Properties temp_prop;
		String temp;
		String dir;

		if (name_field.getText().trim().equals("") == true)
		{
			JOptionPane.showMessageDialog(this, "You must specify an Item Name.", "Alert", JOptionPane.ERROR_MESSAGE);
		}
		else
		if (remote_dir_field.getText().trim().endsWith("/") == false)
		{
			JOptionPane.showMessageDialog(this, "You must specify an dir for the remote directory field.  (At least '/'.)", "Alert", JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			if (editing_item == false)
			{
				//Are we autocreating the directory field?
				if (remote_dir_field.getText().endsWith("/"))
				{
					// Example: at virtual path / with item name site, the RD dir is /site/, the DD
					// and R entries get dir / and name site, and the R entry's data is site as
					// well.
					remote_dir_editing.put("dir", get_virtual_path() + name_field.getText() + "/");
					remote_dir_editing.put("name", "");
					remote_dir_editing.put("type", "RD");
					remote_dir_editing.put("privs", "rv");
					// A blank user falls back to anonymous and a blank password to a fixed
					// default, which is encoded like any other password.
					remote_dir_editing.put("user", (remote_user_field.getText().equals("") ? "anonymous" : remote_user_field.getText()));
					remote_dir_editing.put("pass", common_code.encode_pass( (remote_pass_field.getText().equals("") ? "a@a.com" : remote_pass_field.getText())));
					remote_dir_editing.put("port", remote_port_field.getText());
					remote_dir_editing.put("ip", remote_ip_field.getText());
					remote_dir_editing.put("root_dir", remote_dir_field.getText());
					remote_dir_editing.put("load", "false");
					remote_dir_editing.put("redundant", "false");
					remote_dir_editing.put("timeout", "10");
					//Clone.
					Properties new_item = mt.dir_item_clone(remote_dir_editing);
					// The stored entry carries a one-element more_items vector holding a second
					// clone of the same settings.
					dirs = mt.dir_item_clone(remote_dir_editing);
					Vector temp_vector = new Vector();

					temp_vector.addElement(dirs);
					new_item.put("more_items", temp_vector);

					dir_list.addElement(new_item);

					dirs = new Properties();
					dirs.put("type", "DD");
					dirs.put("privs", "rv");
					dirs.put("name", name_field.getText());
					dirs.put("dir", get_virtual_path());
					dir_list.addElement(dirs);

					dirs = new Properties();
					dirs.put("type", "R");
					dirs.put("privs", "rv");
					dirs.put("name", name_field.getText());
					dirs.put("data", name_field.getText());
					dirs.put("dir", get_virtual_path());
					dir_list.addElement(dirs);
				}
				else
				{
					//We're autocreating the directory field.
					//Add to local data store.
					dirs.put("dir", get_virtual_path());
					// Here the last segment of the start directory becomes the entry's name and
					// the rest becomes root_dir, split by mt.last and mt.all_but_last.
					dirs.put("name", mt.last(remote_dir_field.getText()));

					remote_dir_editing.put("type", "RD");
					remote_dir_editing.put("privs", "rv");
					remote_dir_editing.put("user", (remote_user_field.getText().equals("") ? "anonymous" : remote_user_field.getText()));
					remote_dir_editing.put("pass", common_code.encode_pass( (remote_pass_field.getText().equals("") ? "a@a.com" : remote_pass_field.getText())));
					remote_dir_editing.put("port", remote_port_field.getText());
					remote_dir_editing.put("ip", remote_ip_field.getText());
					remote_dir_editing.put("root_dir", mt.all_but_last(remote_dir_field.getText()));
					remote_dir_editing.put("load", "false");
					remote_dir_editing.put("redundant", "false");
					remote_dir_editing.put("timeout", "10");
					//Clone.
					Properties new_item = mt.dir_item_clone(remote_dir_editing);
					dirs = mt.dir_item_clone(remote_dir_editing);
					Vector temp_vector = new Vector();

					temp_vector.addElement(dirs);
					new_item.put("more_items", temp_vector);

					dir_list.addElement(new_item);

					dirs = new Properties();
					dirs.put("type", "R");
					dirs.put("privs", "rv");
					dirs.put("name", name_field.getText());
					dirs.put("data", name_field.getText());
					dirs.put("dir", get_virtual_path());
					dir_list.addElement(dirs);
				}
			}
			else
			{ //Save data to existing item.
				//Walk the list of dirs to see if we have a match.
				temp_node = (DefaultMutableTreeNode)virtual_tree.getSelectionPath().getLastPathComponent();

				// The selected item's path identifies the RD entry being edited, in the same form
				// as in delete_hide_item_buttonActionPerformed.
				dir = get_virtual_path() + temp_node + (temp_node.isLeaf() ? "" : "/");
				String real_virtual_path = get_virtual_path();
				boolean have_match = false;

				for (int i = 0; i < dir_list.size(); i++)
				{
					temp_prop = (Properties)dir_list.elementAt(i);

					temp = temp_prop.getProperty("dir");

					if ((dir).equals(temp) && temp_prop.getProperty("type").equals("RD"))
					{ //This dir is the one we just edited.
						//Are we autocreating the directory field?
						if (remote_dir_field.getText().endsWith("/"))
						{
							//No.  The old way.
							remote_dir_editing.put("dir", get_virtual_path() + name_field.getText() + "/");
							remote_dir_editing.put("name", "");
							remote_dir_editing.put("type", "RD");
							remote_dir_editing.put("user", (remote_user_field.getText().equals("") ? "anonymous" : remote_user_field.getText()));
							remote_dir_editing.put("pass", common_code.encode_pass( (remote_pass_field.getText().equals("") ? "a@a.com" : remote_pass_field.getText())));
							remote_dir_editing.put("port", remote_port_field.getText());
							remote_dir_editing.put("ip", remote_ip_field.getText());
							remote_dir_editing.put("root_dir", remote_dir_field.getText());
							//Clone.
							temp_prop = mt.dir_item_clone(remote_dir_editing);
							dirs = mt.dir_item_clone(remote_dir_editing);
							Vector temp_vector = new Vector();

							temp_vector.addElement(dirs);
							temp_prop.put("more_items", temp_vector);

							// setElementAt replaces the entry in place, so its position in
							// dir_list is kept.
							dir_list.setElementAt(temp_prop, i);
						}
						else
						{
							//We're autocreating the directory field.
							//Add to local data store.
							dirs.put("dir", get_virtual_path());
							dirs.put("name", mt.last(remote_dir_field.getText()));

							remote_dir_editing.put("type", "RD");
							remote_dir_editing.put("user", (remote_user_field.getText().equals("") ? "anonymous" : remote_user_field.getText()));
							remote_dir_editing.put("pass", common_code.encode_pass( (remote_pass_field.getText().equals("") ? "a@a.com" : remote_pass_field.getText())));
							remote_dir_editing.put("port", remote_port_field.getText());
							remote_dir_editing.put("ip", remote_ip_field.getText());
							remote_dir_editing.put("root_dir", mt.all_but_last(remote_dir_field.getText()));
							//Clone.
							temp_prop = mt.dir_item_clone(remote_dir_editing);
							dirs = mt.dir_item_clone(remote_dir_editing);
							Vector temp_vector = new Vector();

							temp_vector.addElement(dirs);
							temp_prop.put("more_items", temp_vector);

							dir_list.setElementAt(temp_prop, i);
						}
					}
					else
					if (real_virtual_path.equals(temp) && temp_prop.getProperty("type").equals("DD"))
					{
						//Is a DD.
						temp_prop.put("name", name_field.getText());
						dir_list.setElementAt(temp_prop, i);
					}
					else
					if (real_virtual_path.equals(temp) && temp_prop.getProperty("type").equals("R"))
					{
						//Is an R.
						temp_prop.put("name", name_field.getText());
						temp_prop.put("data", name_field.getText());
						dir_list.setElementAt(temp_prop, i);
					}
				}
			}
			refresh_virtual_items();

			tabs_on();
			jRemotePanel.dispose();
		}
	}

	/**
	 * Closes the dialog without changing dir_list; remote_dir_editing is left for the next add or
	 * edit to overwrite.
	 */
	public void remote_cancel_buttonActionPerformed(ActionEvent e)
	{
		tabs_on();
		jRemotePanel.dispose();
	}

	public void remote_url_fieldKeyReleased(KeyEvent e)
	{

	}

	public void update_url()
	{
		String temp_url = "ftp://";

		temp_url += remote_user_field.getText() + ":" + remote_pass_field.getText() + "@" + remote_ip_field.getText() + ":" + remote_port_field.getText() + remote_dir_field.getText();
	}
	public void remote_user_fieldKeyReleased(KeyEvent e)
	{
		update_url();
	}

	public void remote_pass_fieldKeyReleased(KeyEvent e)
	{
		update_url();
	}

	public void remote_ip_fieldKeyReleased(KeyEvent e)
	{
		update_url();
	}

	public void remote_port_fieldKeyReleased(KeyEvent e)
	{
		update_url();
	}

	public void remote_dir_fieldKeyReleased(KeyEvent e)
	{
		update_url();
	}

	/**
	 * Runs the current mirror at once with the unsaved dir_list and checkbox states, on a thread
	 * that mt starts; remote mode refuses with an alert. The button text becomes Stop here and
	 * save_data sets it back.
	 */
	public void mirror_nowActionPerformed(ActionEvent e)
	{
		if (fake_server)
		{
			JOptionPane.showMessageDialog(this, "Sorry, this is the one thing you can't do via remote admin.", "Alert", JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			mirror_now.setText("Stop");
			mt.do_mirror_now_new_thread("GUI Mirror Thread.", dir_list, overwrite_local_files_c.isSelected(), create_dirs_c.isSelected(), upload_mirror_c.isSelected());
			JOptionPane.showMessageDialog(this, "You can see the log from this mirror by switching to the server log tab.", "Alert", JOptionPane.ERROR_MESSAGE);
		}
	}
}
