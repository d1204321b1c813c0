/*
 * Runs a four-page Swing dialog that collects a new user's name, password, welcome text, login
 * limits and a list of local directories with simple permissions. It then turns these into a user
 * Properties tree and hands it to the owning UserManager to be written. The constructor disables
 * the UserManager, and each exit path (Cancel Setup, closing the window, Finish) re-enables it
 * before disposing the dialog. The constructor does not call initComponents, so a caller must call
 * it before showing the dialog; it builds the pages and wires each control to its handler. Each
 * directory is held twice, as display text in directory_list_model and as Properties in dir_list
 * at the same index, and the handlers reach both through the list's selected index.
 */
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
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Every widget is a package-private field so the handlers can read and reset it; the pages use
 * null layouts with fixed pixel positions, so moving a component means changing its coordinates by
 * hand.
 */
public class UserWizard extends JDialog {
    private static final long serialVersionUID = 1L;
    JTabbedPane main_tabs = new JTabbedPane();
    JPanel Start = new JPanel();
    JLabel jLabel1 = new JLabel();
    JLabel jLabel2 = new JLabel();
    JLabel jLabel3 = new JLabel();
    JLabel jLabel4 = new JLabel();
    JLabel jLabel5 = new JLabel();
    JLabel jLabel6 = new JLabel();
    JButton next1_button = new JButton();
    JPanel Setup_1 = new JPanel();
    JLabel jLabel7 = new JLabel();
    JLabel jLabel8 = new JLabel();
    JLabel jLabel10 = new JLabel();
    JLabel jLabel12 = new JLabel();
    JButton next2_button = new JButton();
    JTextField user_field = new JTextField();
    JPasswordField pass_1_field = new JPasswordField();
    JPasswordField pass_2_field = new JPasswordField();
    JLabel jLabel13 = new JLabel();
    JTextArea welcome_field = new JTextArea();
    JLabel jLabel9 = new JLabel();
    JTextField max_logins_field = new JTextField();
    JLabel jLabel11 = new JLabel();
    JTextField max_logins_ip_field = new JTextField();
    JPanel Directories_2 = new JPanel();
    JLabel jLabel14 = new JLabel();
    JLabel jLabel16 = new JLabel();
    JButton next3_button = new JButton();
    JLabel jLabel19 = new JLabel();
    JScrollPane directory_list_pane = new JScrollPane();
    JList directory_list = new JList<Object>();
    JButton add_dir_button = new JButton();
    JButton remove_dir_button = new JButton();
    JLabel jLabel15 = new JLabel();
    JCheckBox download_c = new JCheckBox();
    JCheckBox upload_c = new JCheckBox();
    JCheckBox delete_c = new JCheckBox();
    JLabel jLabel17 = new JLabel();
    JLabel jLabel18 = new JLabel();
    JLabel jLabel20 = new JLabel();
    JButton root_button = new JButton();
    JLabel jLabel26 = new JLabel();
    JLabel jLabel27 = new JLabel();
    JLabel jLabel28 = new JLabel();
    JLabel jLabel29 = new JLabel();
    JLabel jLabel30 = new JLabel();
    JLabel jLabel31 = new JLabel();
    JPanel Finish = new JPanel();
    JLabel jLabel21 = new JLabel();
    JLabel jLabel22 = new JLabel();
    JButton finish_button = new JButton();
    JLabel jLabel23 = new JLabel();
    JLabel jLabel24 = new JLabel();
    JLabel jLabel25 = new JLabel();
    JButton cancel_setup_button = new JButton();
    /**
     * Set by the first addNotify so the menubar height is added to the dialog size only once, even
     * if the peer is created again.
     */
    boolean mShown = false;
    /**
     * Display strings for directory_list; row x here and element x of dir_list must describe the
     * same directory, and the start directory's row is shown with a leading asterisk.
     */
    DefaultListModel directory_list_model = new DefaultListModel<Object>();
    /**
     * Supplies last(), used to derive each directory's name, and encode_pass(), applied to the
     * password before it is stored.
     */
    common2 common_code = new common2(false);
    /**
     * Owner window: disabled while this dialog is open, and the receiver of the finished user.
     */
    UserManager user_manager_frame = null;
    /**
     * Passed unchanged to write_user when the user is saved.
     */
    String server_path = null;
    /**
     * One Properties per added directory with keys path, privs (letters r, w, d), name and, for at
     * most one entry, root_dir.
     */
    Vector dir_list = new Vector();


    /**
     * Builds all four pages and adds them as tabs, then attaches the listeners once every
     * component exists. It is declared to throw Exception and must run before the dialog is shown.
     */
    public void initComponents() throws Exception {
        // The tab pane is 600x440 and starts 10 pixels down, ending at y 450 and leaving the strip
        // below it for the cancel button.
        main_tabs.setLocation(new Point(0, 10));
        main_tabs.setVisible(true);
        main_tabs.setSize(new Dimension(600, 440));
        Start.setVisible(true);
        Start.setLayout(null);
        jLabel1.setText("Welcome to the user setup wizard!");
        jLabel1.setForeground(Color.black);
        jLabel1.setLocation(new Point(8, 8));
        jLabel1.setVisible(true);
        jLabel1.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setSize(new Dimension(570, 20));
        jLabel2.setText("This wizard will help you generate a user, so you can get started serving right away.");
        jLabel2.setForeground(Color.black);
        jLabel2.setLocation(new Point(8, 48));
        jLabel2.setVisible(true);
        jLabel2.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel2.setSize(new Dimension(570, 20));
        // jLabel3 gets no text and serves as a blank 20-pixel row between jLabel2 and jLabel4;
        // jLabel5 does the same between jLabel4 and jLabel6.
        jLabel3.setForeground(Color.black);
        jLabel3.setLocation(new Point(8, 68));
        jLabel3.setVisible(true);
        jLabel3.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel3.setSize(new Dimension(570, 20));
        jLabel4.setText("If at any time you want to cancel, just press the cancel button at the bottom right.");
        jLabel4.setForeground(Color.black);
        jLabel4.setLocation(new Point(8, 88));
        jLabel4.setVisible(true);
        jLabel4.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel4.setSize(new Dimension(570, 20));
        jLabel5.setForeground(Color.black);
        jLabel5.setLocation(new Point(8, 108));
        jLabel5.setVisible(true);
        jLabel5.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel5.setSize(new Dimension(570, 20));
        jLabel6.setText("When you are ready, press the 'Next' button.");
        jLabel6.setForeground(Color.black);
        jLabel6.setLocation(new Point(8, 128));
        jLabel6.setVisible(true);
        jLabel6.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel6.setSize(new Dimension(570, 20));
        next1_button.setText("Next");
        next1_button.setLocation(new Point(488, 368));
        next1_button.setVisible(true);
        next1_button.setSize(new Dimension(80, 20));
        // Pages other than Start begin hidden; once added to main_tabs, the tabbed pane shows
        // whichever page is selected.
        Setup_1.setVisible(false);
        Setup_1.setLayout(null);
        jLabel7.setText("User Setup");
        jLabel7.setForeground(Color.black);
        jLabel7.setLocation(new Point(8, 8));
        jLabel7.setVisible(true);
        jLabel7.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel7.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel7.setSize(new Dimension(570, 20));
        // Setup_1 reads top to bottom by y, not by field order: username (46), password (88),
        // welcome message (128), max logins (288, field at 308), per-IP logins (328, field at
        // 348).
        jLabel8.setText("How many times should this user be allowed to login at once? (0 means no limit)");
        jLabel8.setForeground(Color.black);
        jLabel8.setLocation(new Point(8, 288));
        jLabel8.setVisible(true);
        jLabel8.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel8.setSize(new Dimension(490, 20));
        jLabel10.setText("Please enter a password:");
        jLabel10.setForeground(Color.black);
        jLabel10.setLocation(new Point(8, 88));
        jLabel10.setVisible(true);
        jLabel10.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel10.setSize(new Dimension(160, 20));
        jLabel12.setText("Enter a welcome message:");
        jLabel12.setForeground(Color.black);
        jLabel12.setLocation(new Point(8, 128));
        jLabel12.setVisible(true);
        jLabel12.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel12.setSize(new Dimension(570, 20));
        next2_button.setText("Next");
        next2_button.setLocation(new Point(488, 368));
        next2_button.setVisible(true);
        next2_button.setSize(new Dimension(80, 20));
        user_field.setLocation(new Point(178, 48));
        user_field.setVisible(true);
        user_field.setSize(new Dimension(130, 25));
        pass_1_field.setLocation(new Point(178, 88));
        pass_1_field.setVisible(true);
        pass_1_field.setSize(new Dimension(130, 25));
        pass_2_field.setLocation(new Point(388, 88));
        pass_2_field.setVisible(true);
        pass_2_field.setSize(new Dimension(130, 25));
        jLabel13.setText("Confirm:");
        jLabel13.setForeground(Color.black);
        jLabel13.setLocation(new Point(328, 88));
        jLabel13.setVisible(true);
        jLabel13.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel13.setSize(new Dimension(60, 20));
        welcome_field.setText("Welcome to my server!");
        welcome_field.setLocation(new Point(8, 148));
        welcome_field.setVisible(true);
        welcome_field.setSize(new Dimension(560, 120));
        jLabel9.setText("Please enter a username:");
        jLabel9.setForeground(Color.black);
        jLabel9.setLocation(new Point(6, 46));
        jLabel9.setVisible(true);
        jLabel9.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel9.setSize(new Dimension(160, 20));
        // Defaults to 0, which the label calls no limit; finish stores the text as typed, with no
        // numeric check.
        max_logins_field.setText("0");
        max_logins_field.setLocation(new Point(8, 308));
        max_logins_field.setVisible(true);
        max_logins_field.setSize(new Dimension(40, 20));
        jLabel11.setText("How many times should this user be allowed to login from the same IP address? (0 means no limit)");
        jLabel11.setForeground(Color.black);
        jLabel11.setLocation(new Point(8, 328));
        jLabel11.setVisible(true);
        jLabel11.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel11.setSize(new Dimension(570, 20));
        max_logins_ip_field.setText("0");
        max_logins_ip_field.setLocation(new Point(8, 348));
        max_logins_ip_field.setVisible(true);
        max_logins_ip_field.setSize(new Dimension(40, 20));
        Directories_2.setVisible(false);
        Directories_2.setLayout(null);
        jLabel14.setText("User Directories");
        jLabel14.setForeground(Color.black);
        jLabel14.setLocation(new Point(8, 8));
        jLabel14.setVisible(true);
        jLabel14.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel14.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel14.setSize(new Dimension(570, 20));
        jLabel16.setText("access.  Finally set a root dir, if you want one.");
        jLabel16.setForeground(Color.black);
        jLabel16.setLocation(new Point(8, 88));
        jLabel16.setVisible(true);
        jLabel16.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel16.setSize(new Dimension(280, 20));
        next3_button.setText("Next");
        next3_button.setLocation(new Point(488, 368));
        next3_button.setVisible(true);
        next3_button.setSize(new Dimension(80, 20));
        // The three-line instruction reads jLabel19 (y 46), jLabel15 (y 68), jLabel16 (y 88), so
        // text edits must follow that order rather than the field numbering.
        jLabel19.setText("Please add directories for the user to see when");
        jLabel19.setForeground(Color.black);
        jLabel19.setLocation(new Point(6, 46));
        jLabel19.setVisible(true);
        jLabel19.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel19.setSize(new Dimension(312, 20));
        // The list sits at x 298, with Remove and Add above it at y 38 and the permission
        // checkboxes to its right at x 508.
        directory_list_pane.setLocation(new Point(298, 58));
        directory_list_pane.setVisible(true);
        directory_list_pane.setSize(new Dimension(210, 250));
        directory_list.setVisible(true);
        add_dir_button.setText("Add");
        add_dir_button.setLocation(new Point(428, 38));
        add_dir_button.setVisible(true);
        add_dir_button.setFont(new Font("Arial", Font.PLAIN, 12));
        add_dir_button.setSize(new Dimension(80, 20));
        remove_dir_button.setText("Remove");
        remove_dir_button.setLocation(new Point(298, 38));
        remove_dir_button.setVisible(true);
        remove_dir_button.setFont(new Font("Arial", Font.PLAIN, 12));
        remove_dir_button.setSize(new Dimension(80, 20));
        jLabel15.setText("they connect.  Then give each directory appropriate");
        jLabel15.setForeground(Color.black);
        jLabel15.setLocation(new Point(8, 68));
        jLabel15.setVisible(true);
        jLabel15.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel15.setSize(new Dimension(310, 20));
        download_c.setText("Download");
        download_c.setLocation(new Point(508, 58));
        download_c.setVisible(true);
        download_c.setFont(new Font("Arial", Font.PLAIN, 12));
        download_c.setOpaque(false);
        download_c.setSize(new Dimension(100, 20));
        upload_c.setText("Upload");
        upload_c.setLocation(new Point(508, 78));
        upload_c.setVisible(true);
        upload_c.setFont(new Font("Arial", Font.PLAIN, 12));
        upload_c.setOpaque(false);
        upload_c.setSize(new Dimension(90, 20));
        delete_c.setText("Delete");
        delete_c.setLocation(new Point(508, 98));
        delete_c.setVisible(true);
        delete_c.setFont(new Font("Arial", Font.PLAIN, 12));
        delete_c.setOpaque(false);
        delete_c.setSize(new Dimension(90, 20));
        jLabel17.setText("Please note this is a very very simplified directory setup / permissions.");
        jLabel17.setForeground(Color.black);
        jLabel17.setLocation(new Point(8, 308));
        jLabel17.setVisible(true);
        jLabel17.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel17.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel17.setSize(new Dimension(570, 20));
        jLabel18.setText("The actual one in the UserManager is much more customizable and sophisticated.");
        jLabel18.setForeground(Color.black);
        jLabel18.setLocation(new Point(8, 328));
        jLabel18.setVisible(true);
        jLabel18.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel18.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel18.setSize(new Dimension(570, 20));
        jLabel20.setText("This is only meant to help you get started.");
        jLabel20.setForeground(Color.black);
        jLabel20.setLocation(new Point(8, 348));
        jLabel20.setVisible(true);
        jLabel20.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel20.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel20.setSize(new Dimension(570, 20));
        // Right-aligned text so the button's right edge (158 + 140) meets the right edge of the
        // explanation labels (8 + 290).
        root_button.setText("Set Start Directory:");
        root_button.setLocation(new Point(158, 158));
        root_button.setVisible(true);
        root_button.setFont(new Font("Arial", Font.PLAIN, 12));
        root_button.setHorizontalAlignment(SwingConstants.RIGHT);
        root_button.setSize(new Dimension(140, 20));
        root_button.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabel26.setText("Only one directory can be set as the start directory.");
        jLabel26.setForeground(Color.black);
        jLabel26.setLocation(new Point(8, 178));
        jLabel26.setVisible(true);
        jLabel26.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel26.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel26.setSize(new Dimension(290, 20));
        // The start-directory explanation runs top to bottom as jLabel27 (138), root_button (158),
        // jLabel26 (178), jLabel28 (198), jLabel30 (218), jLabel29 (238), jLabel31 (258).
        jLabel27.setText("You may not want any item set as a start directory...");
        jLabel27.setForeground(Color.black);
        jLabel27.setLocation(new Point(8, 138));
        jLabel27.setVisible(true);
        jLabel27.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel27.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel27.setSize(new Dimension(290, 20));
        jLabel28.setText("A start directory does not limit the user to that dir,");
        jLabel28.setForeground(Color.black);
        jLabel28.setLocation(new Point(8, 198));
        jLabel28.setVisible(true);
        jLabel28.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel28.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel28.setSize(new Dimension(290, 20));
        jLabel29.setText("out of the start directory and get into the other dirs");
        jLabel29.setForeground(Color.black);
        jLabel29.setLocation(new Point(8, 238));
        jLabel29.setVisible(true);
        jLabel29.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel29.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel29.setSize(new Dimension(290, 20));
        jLabel30.setText("it just starts them there.  Advanced users can get");
        jLabel30.setForeground(Color.black);
        jLabel30.setLocation(new Point(8, 218));
        jLabel30.setVisible(true);
        jLabel30.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel30.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel30.setSize(new Dimension(290, 20));
        jLabel31.setText("that are in this list.");
        jLabel31.setForeground(Color.black);
        jLabel31.setLocation(new Point(8, 258));
        jLabel31.setVisible(true);
        jLabel31.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel31.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel31.setSize(new Dimension(290, 20));
        Finish.setVisible(false);
        Finish.setLayout(null);
        jLabel21.setText("Finished!");
        jLabel21.setForeground(Color.black);
        jLabel21.setLocation(new Point(8, 8));
        jLabel21.setVisible(true);
        jLabel21.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel21.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel21.setSize(new Dimension(570, 20));
        // The Finish text reads jLabel23 (y 46), jLabel24 (68), jLabel22 (88), jLabel25 (108).
        jLabel22.setText("of users with just basic settings.  The UserManager lets you set many many more settings");
        jLabel22.setForeground(Color.black);
        jLabel22.setLocation(new Point(8, 88));
        jLabel22.setVisible(true);
        jLabel22.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel22.setSize(new Dimension(560, 20));
        finish_button.setText("Finish and Build User");
        finish_button.setLocation(new Point(388, 368));
        finish_button.setVisible(true);
        finish_button.setSize(new Dimension(180, 20));
        jLabel23.setText("Its recommended that you learn how to use the UserManager.  This wizard is meant to help");
        jLabel23.setForeground(Color.black);
        jLabel23.setLocation(new Point(6, 46));
        jLabel23.setVisible(true);
        jLabel23.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel23.setSize(new Dimension(572, 20));
        jLabel24.setText("you get a better understanding of how things work in the user manager and to aid in the creation");
        jLabel24.setForeground(Color.black);
        jLabel24.setLocation(new Point(8, 68));
        jLabel24.setVisible(true);
        jLabel24.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel24.setSize(new Dimension(560, 20));
        jLabel25.setText("that were left out of the wizard for simplicity.");
        jLabel25.setForeground(Color.black);
        jLabel25.setLocation(new Point(8, 108));
        jLabel25.setVisible(true);
        jLabel25.setFont(new Font("Arial", Font.PLAIN, 12));
        jLabel25.setSize(new Dimension(560, 20));
        cancel_setup_button.setText("Cancel Setup");
        // Cancel goes into the content pane at y 450, just below the tab pane, so it stays visible
        // on every page.
        cancel_setup_button.setLocation(new Point(480, 450));
        cancel_setup_button.setVisible(true);
        cancel_setup_button.setSize(new Dimension(110, 20));
        setLocation(new Point(5, 40));
        setTitle("User Setup Wizard");
        getContentPane().setLayout(null);
        // Each page is added and then titled through getTabCount() - 1, the index it was just
        // given; these tab headers remain clickable, so pages can be visited out of order.
        main_tabs.add(Start);
        main_tabs.setTitleAt(main_tabs.getTabCount() - 1, "Start");
        main_tabs.add(Setup_1);
        main_tabs.setTitleAt(main_tabs.getTabCount() - 1, "Setup_1");
        main_tabs.add(Directories_2);
        main_tabs.setTitleAt(main_tabs.getTabCount() - 1, "Directories_2");
        main_tabs.add(Finish);
        main_tabs.setTitleAt(main_tabs.getTabCount() - 1, "Finish");
        Start.add(jLabel1);
        Start.add(jLabel2);
        Start.add(jLabel3);
        Start.add(jLabel4);
        Start.add(jLabel5);
        Start.add(jLabel6);
        Start.add(next1_button);
        Setup_1.add(jLabel7);
        Setup_1.add(jLabel8);
        Setup_1.add(jLabel10);
        Setup_1.add(jLabel12);
        Setup_1.add(next2_button);
        Setup_1.add(user_field);
        Setup_1.add(pass_1_field);
        Setup_1.add(pass_2_field);
        Setup_1.add(jLabel13);
        Setup_1.add(welcome_field);
        Setup_1.add(jLabel9);
        Setup_1.add(max_logins_field);
        Setup_1.add(jLabel11);
        Setup_1.add(max_logins_ip_field);
        Directories_2.add(jLabel14);
        Directories_2.add(jLabel16);
        Directories_2.add(next3_button);
        Directories_2.add(jLabel19);
        Directories_2.add(directory_list_pane);
        Directories_2.add(add_dir_button);
        Directories_2.add(remove_dir_button);
        Directories_2.add(jLabel15);
        Directories_2.add(download_c);
        Directories_2.add(upload_c);
        Directories_2.add(delete_c);
        Directories_2.add(jLabel17);
        Directories_2.add(jLabel18);
        Directories_2.add(jLabel20);
        Directories_2.add(root_button);
        Directories_2.add(jLabel26);
        Directories_2.add(jLabel27);
        Directories_2.add(jLabel28);
        Directories_2.add(jLabel29);
        Directories_2.add(jLabel30);
        Directories_2.add(jLabel31);
        // The list is shown through the scroll pane's viewport rather than added to the page
        // directly.
        directory_list_pane.getViewport().add(directory_list, null);
        Finish.add(jLabel21);
        Finish.add(jLabel22);
        Finish.add(finish_button);
        Finish.add(jLabel23);
        Finish.add(jLabel24);
        Finish.add(jLabel25);
        getContentPane().add(main_tabs);
        getContentPane().add(cancel_setup_button);
        main_tabs.setSelectedIndex(0);
        // 603x513 leaves room for the cancel button below the tabs; addNotify may enlarge the
        // height further.
        setSize(new Dimension(603, 513));
        // Each listener only forwards to a named handler method, so behaviour changes belong in
        // those methods.
        next1_button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                next1_buttonActionPerformed(e);
            }
        });
        next2_button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                next2_buttonActionPerformed(e);
            }
        });
        next3_button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                next3_buttonActionPerformed(e);
            }
        });
        // The checkboxes are refreshed from the selected directory on mouse release, and by
        // add_dir_buttonActionPerformed calling the same handler after it selects a new row.
        directory_list.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                directory_listMouseReleased(e);
            }
        });
        add_dir_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                add_dir_buttonActionPerformed(e);
            }
        });
        remove_dir_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                remove_dir_buttonActionPerformed(e);
            }
        });
        download_c.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                download_cActionPerformed(e);
            }
        });
        upload_c.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                upload_cActionPerformed(e);
            }
        });
        delete_c.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                delete_cActionPerformed(e);
            }
        });
        root_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                root_buttonActionPerformed(e);
            }
        });
        finish_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finish_buttonActionPerformed(e);
            }
        });
        cancel_setup_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel_setup_buttonActionPerformed(e);
            }
        });
        // The window's close control goes through thisWindowClosing, so the owner is re-enabled
        // just as with Cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });


    }

    /**
     * Runs when the native peer is created; on the first call, it grows the height by the
     * preferred height of any menubar, for example 513 plus a 20-pixel bar gives 533. Without a
     * menubar the size stays as set.
     */
    @Override
    public void addNotify() {
        super.addNotify();

        // Later calls return at once so the menubar height is not added twice.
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
     * Re-enables the owner that the constructor disabled; without this the UserManager would stay
     * unusable after the dialog closes.
     */
    void thisWindowClosing(WindowEvent e) {
        user_manager_frame.setEnabled(true);
        this.setVisible(false);
        this.dispose();
    }


    /**
     * Makes the UserManager the dialog's owner, attaches the list model and disables the owner
     * until an exit path re-enables it; the frame is dereferenced at once, so it must not be null.
     */
    public UserWizard(UserManager user_manager_frame, String server_path) {
        super(user_manager_frame);
        this.user_manager_frame = user_manager_frame;
        this.server_path = server_path;
        // Once the model is attached, add and remove change the visible list by editing
        // directory_list_model.
        directory_list.setModel(directory_list_model);
        user_manager_frame.setEnabled(false);
    }

    /**
     * Discards everything entered: nothing is written, only the owner is re-enabled and the dialog
     * disposed.
     */
    public void cancel_setup_buttonActionPerformed(ActionEvent e) {
        user_manager_frame.setEnabled(true);
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Asks MyFileChooser for a folder, rewrites a backslash path, and appends one entry to both
     * the display model and dir_list, then selects it and syncs the checkboxes.
     */
    public void add_dir_buttonActionPerformed(ActionEvent e) {
        // Add a directory to the list
        MyFileChooser pick_dir = new MyFileChooser();
        String the_dir = pick_dir.pickDir(this);
        // Paths containing backslashes are rewritten: backslashes become slashes and, after a
        // drive letter, a leading slash is added and the colon is followed by a backslash-slash
        // pair. Example: C:\data\ becomes C:/data/ and then /C:\/data/.
        if (the_dir.indexOf("\\") >= 0) {
            the_dir = the_dir.replace('\\', '/');
            if (the_dir.charAt(1) == ':') {
                the_dir = "/" + the_dir.substring(0, 2) + "\\/" + the_dir.substring(3);
            }
            // A path ending in two slashes is cut back to one.
            if (the_dir.endsWith("//")) {
                the_dir = the_dir.substring(0, the_dir.length() - 1);
            }
        }
        // An empty string adds nothing to either list.
        if (!the_dir.equals("")) {
            // Add it
            directory_list_model.addElement(common_code.last(the_dir).substring(0, common_code.last(the_dir).length() - 1));
            // The display text added just above and the name stored here are both
            // common_code.last(the_dir) with its final character dropped, so row text and entry
            // name match; new entries start with privs r, which shows as Download checked.
            Properties dir_item = new Properties();
            dir_item.put("path", the_dir);
            dir_item.put("privs", "r");
            dir_item.put("name", common_code.last(the_dir).substring(0, common_code.last(the_dir).length() - 1));
            dir_list.addElement(dir_item);
            // Selecting the new last row and calling the mouse handler with null makes the
            // checkboxes show its privs; the handler ignores its event argument.
            directory_list.setSelectedIndex(directory_list_model.size() - 1);
            directory_listMouseReleased(null);
        }
    }

    /**
     * Does nothing without a selection. Clears the checkboxes and drops the selected row from
     * dir_list and then from the model, both at the selected index; dir_list goes first because
     * changing the list model is what can move the selection.
     */
    public void remove_dir_buttonActionPerformed(ActionEvent e) {
        if (directory_list.getSelectedValue() != null) {
            download_c.setSelected(false);
            upload_c.setSelected(false);
            delete_c.setSelected(false);
            dir_list.removeElementAt(directory_list.getSelectedIndex());
            directory_list_model.removeElementAt(directory_list.getSelectedIndex());
        }
    }

    /**
     * Moves to Setup_1 without any checks.
     */
    public void next1_buttonActionPerformed(ActionEvent e) {
        main_tabs.setSelectedIndex(1);
    }

    /**
     * Validates step 1 before moving on: the two password fields must match, and the username must
     * not contain a colon or be blank after trimming. Each failure shows an error dialog and stays
     * on this page.
     */
    public void next2_buttonActionPerformed(ActionEvent e) {
        if (!pass_1_field.getText().equals(pass_2_field.getText())) {
            JOptionPane.showMessageDialog(this, "Passwords don't match!", "Alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (user_field.getText().indexOf(":") >= 0) {
            JOptionPane.showMessageDialog(this, "Invalid username!", "Alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A name of only spaces fails here, while one with surrounding spaces passes and is later
        // stored untrimmed.
        if (user_field.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Username is blank!", "Alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Clear the permission boxes before showing the directory page
        download_c.setSelected(false);
        upload_c.setSelected(false);
        delete_c.setSelected(false);
        // Index 2 is the Directories_2 page.
        main_tabs.setSelectedIndex(2);
    }

    /**
     * Makes the selected directory the only start directory: every row is reset to its plain name
     * and loses root_dir, then the selected row gets root_dir /name/ and a leading asterisk.
     * Example with rows docs and pub, pub selected: docs ends with no root_dir, pub with root_dir
     * /pub/.
     */
    public void root_buttonActionPerformed(ActionEvent e) {
        // Set as root dir
        if (directory_list.getSelectedValue() != null) {
            // Loops over the model's size but indexes dir_list with the same x, so the two must
            // stay the same length.
            for (int x = 0; x < directory_list_model.size(); x++) {
                Properties dir_item = (Properties) dir_list.elementAt(x);
                directory_list_model.setElementAt(dir_item.getProperty("name"), x);
                dir_item.remove("root_dir");
                if (x == directory_list.getSelectedIndex()) {
                    dir_item.put("root_dir", "/" + dir_item.getProperty("name") + "/");
                    directory_list_model.setElementAt("*" + dir_item.getProperty("name"), x);
                }
            }
            // Mark the selected entry in the list once more
            directory_list_model.setElementAt("*" + directory_list_model.elementAt(directory_list.getSelectedIndex()), directory_list.getSelectedIndex());
        }
    }

    /**
     * Moves to Finish; the directory list may be empty.
     */
    public void next3_buttonActionPerformed(ActionEvent e) {
        main_tabs.setSelectedIndex(3);

    }

    /**
     * Sets the checkboxes from the selected entry's privs: r checks Download, w checks Upload, d
     * checks Delete, so privs rd checks Download and Delete. All boxes are cleared first so
     * letters missing from privs leave their boxes unchecked.
     */
    public void directory_listMouseReleased(MouseEvent e) {
        if (directory_list.getSelectedValue() != null) {
            download_c.setSelected(false);
            upload_c.setSelected(false);
            delete_c.setSelected(false);
            Properties dir_item = (Properties) dir_list.elementAt(directory_list.getSelectedIndex());
            // An entry without a privs key is treated as having none.
            String privs = dir_item.getProperty("privs", "");
            if (privs.indexOf("r") >= 0) {
                download_c.setSelected(true);
            }
            if (privs.indexOf("w") >= 0) {
                upload_c.setSelected(true);
            }
            if (privs.indexOf("d") >= 0) {
                delete_c.setSelected(true);
            }
        }
    }

    /**
     * Rebuilds privs for the selected entry from all three boxes in fixed r, w, d order, so the
     * result does not depend on which box was clicked: Download and Delete checked gives rd. The
     * upload and delete handlers repeat this same code.
     */
    public void download_cActionPerformed(ActionEvent e) {
        if (directory_list.getSelectedValue() != null) {
            Properties dir_item = (Properties) dir_list.elementAt(directory_list.getSelectedIndex());
            String privs = "";
            if (download_c.isSelected()) {
                privs += "r";
            }
            if (upload_c.isSelected()) {
                privs += "w";
            }
            if (delete_c.isSelected()) {
                privs += "d";
            }
            dir_item.put("privs", privs);
            dir_list.setElementAt(dir_item, directory_list.getSelectedIndex());

        }
    }

    /**
     * Same rebuild as the download handler; checking Upload while Download is on stores rw.
     */
    public void upload_cActionPerformed(ActionEvent e) {
        if (directory_list.getSelectedValue() != null) {
            Properties dir_item = (Properties) dir_list.elementAt(directory_list.getSelectedIndex());
            String privs = "";
            if (download_c.isSelected()) {
                privs += "r";
            }
            if (upload_c.isSelected()) {
                privs += "w";
            }
            if (delete_c.isSelected()) {
                privs += "d";
            }
            dir_item.put("privs", privs);
            dir_list.setElementAt(dir_item, directory_list.getSelectedIndex());

        }
    }

    /**
     * Same rebuild again; unchecking every box stores an empty privs string.
     */
    public void delete_cActionPerformed(ActionEvent e) {
        if (directory_list.getSelectedValue() != null) {
            Properties dir_item = (Properties) dir_list.elementAt(directory_list.getSelectedIndex());
            String privs = "";
            if (download_c.isSelected()) {
                privs += "r";
            }
            if (upload_c.isSelected()) {
                privs += "w";
            }
            if (delete_c.isSelected()) {
                privs += "d";
            }
            dir_item.put("privs", privs);
            dir_list.setElementAt(dir_item, directory_list.getSelectedIndex());

        }
    }

    /**
     * Builds the user and saves it through the owner. The step-1 checks run again because the
     * clickable tabs let Finish be reached without passing Next on Setup_1.
     */
    public void finish_buttonActionPerformed(ActionEvent e) {
        // Create the user
        if (!pass_1_field.getText().equals(pass_2_field.getText())) {
            JOptionPane.showMessageDialog(this, "Passwords don't match!  Go back to step 1.", "Alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (user_field.getText().indexOf(":") >= 0) {
            JOptionPane.showMessageDialog(this, "Invalid username!   Go back to step 1.", "Alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (user_field.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Username is blank!   Go back to step 1.", "Alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Properties user = new Properties();
        // The stored password is the value encode_pass returns for the typed text, not the text
        // itself.
        user.put("password", common_code.encode_pass(pass_1_field.getText()));
        // Both login limits go in as the raw field text.
        user.put("max_logins", max_logins_field.getText());
        user.put("max_logins_ip", max_logins_ip_field.getText());

        // The start directory / stays unless an entry carries root_dir; root_buttonActionPerformed
        // leaves at most one such entry.
        user.put("root_dir", "/");
        Vector dirs = new Vector();
        for (int x = 0; x < dir_list.size(); x++) {
            Properties item = null;
            Properties dir_item = (Properties) dir_list.elementAt(x);
            // <NONE> is only the lookup default, so any entry with a root_dir key replaces /.
            if (!dir_item.getProperty("root_dir", "<NONE>").equals("<NONE>")) {
                user.put("root_dir", dir_item.getProperty("root_dir"));
            }
            // Each directory yields three entries in dirs, in this order: an R entry at / named
            // after the directory, a DD entry with empty privs and data, and an RD entry for
            // /name/ that carries the real filesystem path.
            item = new Properties();
            item.put("type", "R");
            // The letters are wrapped as - plus privs plus vx: privs rw becomes -rwvx and empty
            // privs becomes -vx.
            item.put("privs", "-" + dir_item.getProperty("privs", "") + "vx");
            item.put("data", dir_item.getProperty("name"));
            item.put("name", dir_item.getProperty("name"));
            item.put("dir", "/");
            // A clone is stored, and item is then replaced by a new Properties for the next entry.
            dirs.addElement(((Properties) item.clone()));
            item = new Properties();
            item.put("type", "DD");
            item.put("privs", "");
            item.put("data", "");
            item.put("name", dir_item.getProperty("name"));
            item.put("dir", "/");
            dirs.addElement(((Properties) item.clone()));
            item = new Properties();
            item.put("type", "RD");
            item.put("privs", "");
            item.put("data", "");
            item.put("pass", "");
            item.put("load", "false");
            item.put("ip", "local");
            item.put("redundant", "false");
            item.put("name", "");
            item.put("user", "anonymous");
            // The local path chosen in the picker becomes root_dir of the RD entry, whose dir is
            // /name/.
            item.put("root_dir", dir_item.getProperty("path"));
            item.put("port", "");
            item.put("timeout", "0");
            item.put("dir", "/" + dir_item.getProperty("name") + "/");
            // more_items repeats the RD settings and is stored as a one-element Vector under the
            // more_items key.
            Properties more_items = new Properties();
            more_items.put("type", "RD");
            more_items.put("pass", "");
            more_items.put("load", "false");
            more_items.put("ip", "local");
            more_items.put("redundant", "false");
            more_items.put("name", "");
            more_items.put("user", "anonymous");
            more_items.put("root_dir", dir_item.getProperty("path"));
            more_items.put("port", "");
            more_items.put("timeout", "0");

            Vector more_items_vec = new Vector();
            more_items_vec.addElement(more_items);
            item.put("more_items", more_items_vec);
            dirs.addElement(((Properties) item.clone()));

        }
        // dirs holds three entries per directory, so two directories give six.
        user.put("dirs", dirs);
        user.put("welcome_message", welcome_field.getText());
        user.put("version", "1.0");
        // The username goes in untrimmed, exactly as typed.
        user.put("username", user_field.getText());
        // The new user is placed on the frame before its methods run, and read back after
        // update_user_with_inherit, so write_user receives whatever the frame holds at that point;
        // times comes from the frame's time_list selection.
        user_manager_frame.user = user;
        user_manager_frame.turn_all_on();
        user_manager_frame.times = user_manager_frame.time_list.getSelectedIndices();
        user_manager_frame.refresh_items();
        user_manager_frame.update_user_with_inherit();
        user = user_manager_frame.user;
        // Saved with the owner's plugin object and server, the username as typed, 0, the built
        // user and server_path.
        user_manager_frame.plugin_obj.write_user(user_manager_frame.server, user_field.getText(), 0, user, server_path);
        // After saving, the frame's edit node and current user are cleared and its user tree is
        // reloaded.
        user_manager_frame.edit_node = null;
        user_manager_frame.user = null;
        // An exception from clearing the tree selection is swallowed so reloading, re-enabling and
        // disposing still happen.
        try {
            user_manager_frame.tree.setSelectionPath(null);
        } catch (Exception err) {
        }
        user_manager_frame.load_user_tree(user_manager_frame.server);
        user_manager_frame.tabs_off();
        // Re-enables the owner before disposing, as the other exit paths do.
        user_manager_frame.setEnabled(true);
        this.setVisible(false);
        this.dispose();
    }
}
