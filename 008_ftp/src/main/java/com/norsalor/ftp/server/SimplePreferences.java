/*
 * Builds and runs a Swing window for editing a server's general settings and its list of banned
 * single IP addresses. jbInit lays out the controls and wires each button to its handler, then
 * refresh_items loads every control from server_status_frame, which holds all the state this
 * window reads and writes. Apply writes the fields back through put_in, stops the servers, stores
 * the new port in the first server_list entry, restarts, and renames the per-port users_lookup
 * directory. The ban buttons edit ip_restrictions_model and the ip_restrictions Vector in step and
 * save after each change. The router test opens ports, connects to them and reports failures to
 * the log.
 */
package com.norsalor.ftp.server;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The constructor only stores the settings owner and binds the list model, so jbInit must be
 * called afterwards, and it must come after construction because it dereferences
 * server_status_frame through refresh_items.
 */
public class SimplePreferences extends JFrame
{

    private static final long serialVersionUID = 1L;
    JPanel jPanel1 = new JPanel();
    JButton defaults_button = new JButton();
    JCheckBox speech_c = new JCheckBox();
    JCheckBox beep_checkbox = new JCheckBox();
    JCheckBox log_file_checkbox = new JCheckBox();
    JCheckBox splash_checkbox = new JCheckBox();
    JLabel jLabel1 = new JLabel();
    JTextField max_users_field = new JTextField();
    JTextField server_port_field = new JTextField();
    JLabel jLabel2 = new JLabel();
    JButton apply_button = new JButton();
    JTextField pasv_ports_field = new JTextField();
    JLabel jLabel4 = new JLabel();
    /**
     * Right-hand area of the window: jPanel4 (title label plus the button row jPanel3) on top and
     * the scrolling ban list filling the rest.
     */
    JPanel jPanel2 = new JPanel();
    JButton add_ip_ban_button = new JButton();
    JButton edit_ip_ban_button = new JButton();
    JButton remove_ip_ban_button = new JButton();
    JLabel jLabel3 = new JLabel();
    JScrollPane ip_ban_list_pane = new JScrollPane();
    JList ip_ban_list = new JList();
    JButton pasv_test_button = new JButton();
    JPanel jPanel3 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel4 = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    BorderLayout borderLayout3 = new BorderLayout();
    BorderLayout borderLayout4 = new BorderLayout();
    /**
     * Bottom strip of the left column, holding Defaults on the west and Apply on the east.
     */
    JPanel jPanel5 = new JPanel();
    BorderLayout borderLayout5 = new BorderLayout();
    /**
     * Absolutely positioned panel (null layout), so the setBounds values given to its children
     * decide where they appear.
     */
    JPanel jPanel6 = new JPanel();
    BorderLayout borderLayout6 = new BorderLayout();
    JCheckBox ftp_router_checkbox = new JCheckBox();
    JCheckBox systray_checkbox = new JCheckBox();
    /**
     * Set by the first addNotify so that the menu bar height is added to the window height once
     * only.
     */
    private boolean mShown = false;
    /**
     * Owner of all settings this window shows and changes; it must be non-null before jbInit or
     * any handler runs.
     */
    ServerStatus server_status_frame = null;
    DefaultListModel ip_restrictions_model = new DefaultListModel();
    private JCheckBox newversion_checkbox = new JCheckBox();

    /**
     * Sets look, text and bounds for every control, assembles the panels, attaches the listeners
     * and finally loads the current settings. Each call adds new listeners, so running it twice
     * would make every button fire its handler twice.
     */
    public void jbInit() throws Exception
    {
        jPanel1.setVisible(true);
        // Only the width of 250 matters here, because the WEST slot of a BorderLayout stretches
        // the panel to the full height of the content pane.
        jPanel1.setPreferredSize(new Dimension(250, 1));
        jPanel1.setLayout(borderLayout6);
        jPanel1.setBackground(SystemColor.control);
        defaults_button.setAlignmentY((float) 0.0);
        defaults_button
            .setToolTipText("Reset EVERYTHING to the defaults.");
        defaults_button.setVisible(true);
        defaults_button.setHorizontalTextPosition(SwingConstants.RIGHT);
        defaults_button.setRolloverEnabled(false);
        defaults_button.setText("Defaults");
        speech_c.setAlignmentY((float) 0.0);
        speech_c
            .setToolTipText("Should <SPEAK> messages be spoken or not.");
        speech_c.setVisible(true);
        speech_c.setSize(new Dimension(230, 20));
        speech_c.setHorizontalTextPosition(SwingConstants.RIGHT);
        speech_c.setRolloverEnabled(false);
        speech_c.setOpaque(false);
        speech_c.setFont(new Font("Arial", Font.PLAIN, 12));
        speech_c.setText("Speech enabled? (MacOS 9)");
        speech_c.setBackground(Color.lightGray);
        speech_c.setLocation(new Point(10, 50));
        // setBounds replaces the size and location set just above, so within jPanel6 only the
        // setBounds values count.
        speech_c.setBounds(new Rectangle(15, 46, 210, 20));
        beep_checkbox.setAlignmentY((float) 0.0);
        beep_checkbox
            .setToolTipText("System beep will be sounded upon every user connection attempt.");
        beep_checkbox.setVisible(true);
        beep_checkbox.setSize(new Dimension(208, 20));
        beep_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
        beep_checkbox.setRolloverEnabled(false);
        beep_checkbox.setOpaque(false);
        beep_checkbox.setFont(new Font("Arial", Font.PLAIN, 12));
        beep_checkbox.setText("Beep when users connect?");
        beep_checkbox.setBackground(Color.lightGray);
        beep_checkbox.setLocation(new Point(10, 30));
        beep_checkbox.setBounds(new Rectangle(15, 26, 208, 20));
        log_file_checkbox.setAlignmentY((float) 0.0);
        log_file_checkbox
            .setToolTipText("Determines whether the log is written to a file or not.");
        log_file_checkbox.setVisible(true);
        log_file_checkbox.setSize(new Dimension(98, 21));
        log_file_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
        log_file_checkbox.setRolloverEnabled(false);
        log_file_checkbox.setOpaque(false);
        log_file_checkbox.setFont(new Font("Arial", Font.PLAIN, 12));
        log_file_checkbox.setText("Log file?");
        log_file_checkbox.setBackground(Color.lightGray);
        log_file_checkbox.setLocation(new Point(10, 10));
        log_file_checkbox.setBounds(new Rectangle(15, 6, 98, 21));
        splash_checkbox.setAlignmentY((float) 0.0);
        splash_checkbox
            .setToolTipText("Hide the splash screen at startup.");
        splash_checkbox.setVisible(true);
        splash_checkbox.setSize(new Dimension(210, 20));
        splash_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
        splash_checkbox.setRolloverEnabled(false);
        splash_checkbox.setOpaque(false);
        splash_checkbox.setFont(new Font("Arial", Font.PLAIN, 12));
        splash_checkbox.setText("Hide startup splash screen?");
        splash_checkbox.setBackground(Color.lightGray);
        splash_checkbox.setLocation(new Point(10, 70));
        splash_checkbox.setBounds(new Rectangle(15, 66, 210, 20));
        jLabel1.setSize(new Dimension(70, 20));
        jLabel1.setLocation(new Point(20, 90));
        jLabel1.setBounds(new Rectangle(22, 86, 70, 20));
        jLabel1.setVisible(true);
        jLabel1.setText("Max Users:");
        jLabel1.setForeground(Color.black);
        jLabel1.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setFont(new Font("Arial", Font.PLAIN, 12));
        max_users_field
            .setToolTipText("Maximum simulatneous connected users allowed at any time.");
        max_users_field.setVisible(true);
        max_users_field.setSize(new Dimension(40, 20));
        max_users_field.setHorizontalAlignment(SwingConstants.RIGHT);
        max_users_field.setLocation(new Point(90, 90));
        max_users_field.setBounds(new Rectangle(92, 86, 40, 20));
        server_port_field
            .setToolTipText("Main server port.");
        server_port_field.setVisible(true);
        server_port_field.setSize(new Dimension(40, 20));
        server_port_field.setHorizontalAlignment(SwingConstants.RIGHT);
        server_port_field.setLocation(new Point(90, 120));
        server_port_field.setBounds(new Rectangle(92, 116, 40, 20));
        jLabel2.setSize(new Dimension(70, 20));
        jLabel2.setLocation(new Point(20, 120));
        jLabel2.setBounds(new Rectangle(22, 116, 70, 20));
        jLabel2.setVisible(true);
        jLabel2.setText("Port :");
        jLabel2.setForeground(Color.black);
        jLabel2.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setFont(new Font("Arial", Font.PLAIN, 12));
        apply_button.setAlignmentY((float) 0.0);
        apply_button
            .setToolTipText("Stop servers, and change the port. (Then start them.)");
        apply_button.setVisible(true);
        apply_button.setHorizontalTextPosition(SwingConstants.RIGHT);
        apply_button.setRolloverEnabled(false);
        apply_button.setText("Apply");
        pasv_ports_field
            .setToolTipText("PASV ports setup on router. (Ex.: '2000,2010')");
        pasv_ports_field.setVisible(true);
        pasv_ports_field.setSize(new Dimension(80, 25));
        pasv_ports_field.setFont(new Font("Courier", Font.PLAIN, 10));
        pasv_ports_field.setHorizontalAlignment(SwingConstants.RIGHT);
        pasv_ports_field.setLocation(new Point(90, 150));
        // The y of 173 from setBounds wins over the 150 given in setLocation, which places this
        // field below the router checkbox at y 143.
        pasv_ports_field.setBounds(new Rectangle(92, 173, 80, 25));
        jLabel4.setSize(new Dimension(90, 20));
        jLabel4.setLocation(new Point(0, 150));
        jLabel4.setBounds(new Rectangle(2, 173, 90, 20));
        jLabel4.setVisible(true);
        jLabel4.setText("PASV Ports :");
        jLabel4.setForeground(Color.black);
        jLabel4.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setFont(new Font("Arial", Font.PLAIN, 12));
        jPanel2.setSize(new Dimension(260, 220));
        jPanel2.setLocation(new Point(220, 0));
        jPanel2.setVisible(true);
        jPanel2.setLayout(borderLayout3);
        jPanel2.setBackground(SystemColor.control);
        add_ip_ban_button.setAlignmentY((float) 0.0);
        add_ip_ban_button.setVisible(true);
        add_ip_ban_button.setSize(new Dimension(70, 20));
        add_ip_ban_button.setHorizontalTextPosition(SwingConstants.RIGHT);
        add_ip_ban_button.setRolloverEnabled(false);
        add_ip_ban_button.setFont(new Font("Arial", Font.PLAIN, 12));
        add_ip_ban_button.setText("Add");
        // jPanel3 uses BorderLayout, which resizes and moves its children, so the sizes and
        // locations set on these three buttons and on jLabel3 are overwritten when the panel is
        // laid out.
        add_ip_ban_button.setLocation(new Point(180, 20));
        edit_ip_ban_button.setAlignmentY((float) 0.0);
        edit_ip_ban_button.setVisible(true);
        edit_ip_ban_button.setSize(new Dimension(70, 20));
        edit_ip_ban_button.setHorizontalTextPosition(SwingConstants.RIGHT);
        edit_ip_ban_button.setRolloverEnabled(false);
        edit_ip_ban_button.setFont(new Font("Arial", Font.PLAIN, 12));
        edit_ip_ban_button.setText("Edit");
        edit_ip_ban_button.setLocation(new Point(100, 20));
        remove_ip_ban_button.setAlignmentY((float) 0.0);
        remove_ip_ban_button.setVisible(true);
        remove_ip_ban_button.setSize(new Dimension(80, 20));
        remove_ip_ban_button
            .setHorizontalTextPosition(SwingConstants.RIGHT);
        remove_ip_ban_button.setRolloverEnabled(false);
        remove_ip_ban_button.setFont(new Font("Arial", Font.PLAIN, 12));
        remove_ip_ban_button.setText("Remove");
        remove_ip_ban_button.setLocation(new Point(10, 20));
        jLabel3.setSize(new Dimension(240, 20));
        jLabel3.setLocation(new Point(10, 0));
        jLabel3.setVisible(true);
        jLabel3.setText("Banned IP's");
        jLabel3.setForeground(Color.black);
        jLabel3.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setFont(new Font("Arial", Font.PLAIN, 12));
        ip_ban_list_pane.setSize(new Dimension(240, 170));
        ip_ban_list_pane.setLocation(new Point(10, 40));
        ip_ban_list_pane.setVisible(true);
        ip_ban_list.setVisible(true);
        ip_ban_list.setFont(new Font("Arial", Font.PLAIN, 12));
        // Window position on screen; the size is set further down, after the panels are assembled.
        setLocation(new Point(5, 40));
        getContentPane().setLayout(borderLayout4);
        setTitle("Simple Preferences");
        pasv_test_button.setBounds(new Rectangle(19, 203, 199, 25));
        pasv_test_button.setText("Test firewall/router");
        // Each listener only forwards the event to a named handler method, so the logic lives in
        // the methods further down.
        pasv_test_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                pasv_test_button_actionPerformed(e);
            }
        });
        pasv_test_button.setRolloverEnabled(false);
        pasv_test_button
            .setHorizontalTextPosition(SwingConstants.RIGHT);
        pasv_test_button.setVisible(true);
        pasv_test_button
            .setToolTipText("Verifies PASV ports are mapped correctly.");
        pasv_test_button.setAlignmentY((float) 0.0);
        jPanel3.setLayout(borderLayout1);
        jPanel4.setLayout(borderLayout2);
        jPanel5.setLayout(borderLayout5);
        // A null layout is what lets the absolute bounds of the checkboxes, labels and fields in
        // jPanel6 take effect.
        jPanel6.setLayout(null);
        ftp_router_checkbox.setBounds(new Rectangle(15, 143, 223, 20));
        ftp_router_checkbox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ftp_router_checkbox_actionPerformed(e);
            }
        });
        ftp_router_checkbox.setBackground(Color.lightGray);
        ftp_router_checkbox.setText("FTP aware NAT router / firewall.");
        ftp_router_checkbox.setFont(new Font("Arial", Font.PLAIN, 12));
        ftp_router_checkbox.setOpaque(false);
        ftp_router_checkbox.setRolloverEnabled(false);
        ftp_router_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
        ftp_router_checkbox.setVisible(true);
        ftp_router_checkbox
            .setToolTipText("Lets the router / firewall change the IP and port as needed.");
        ftp_router_checkbox.setAlignmentY((float) 0.0);
        systray_checkbox.setBounds(new Rectangle(15, 243, 223, 20));
        systray_checkbox.setBackground(Color.lightGray);
        systray_checkbox.setText("Minimize to Systray.");
        systray_checkbox.setFont(new Font("Arial", Font.PLAIN, 12));
        systray_checkbox.setOpaque(false);
        systray_checkbox.setRolloverEnabled(false);
        systray_checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
        systray_checkbox.setVisible(true);
        systray_checkbox
            .setToolTipText("Controls minimizing to systray on Windows OS.");
        systray_checkbox.setAlignmentY((float) 0.0);
        // refresh_items at the end of jbInit replaces this selection with the stored newversion
        // value.
        newversion_checkbox.setSelected(server_status_frame
            .BG("systray"));
        newversion_checkbox.setText("Check for new versions.");
        newversion_checkbox.setBounds(new Rectangle(15, 265, 190, 20));
        jPanel5.add(apply_button, BorderLayout.EAST);
        jPanel5.add(defaults_button, BorderLayout.WEST);
        // Left column: jPanel6 with the absolutely placed controls in the centre, and the Defaults
        // and Apply strip added below it at SOUTH.
        jPanel1.add(jPanel6, BorderLayout.CENTER);
        jPanel6.add(newversion_checkbox, null);
        jPanel6.add(log_file_checkbox, null);
        jPanel6.add(server_port_field, null);
        jPanel6.add(jLabel2, null);
        jPanel6.add(jLabel1, null);
        jPanel6.add(max_users_field, null);
        jPanel6.add(splash_checkbox, null);
        jPanel6.add(speech_c, null);
        jPanel6.add(beep_checkbox, null);
        jPanel6.add(pasv_test_button, null);
        jPanel6.add(jLabel4, null);
        jPanel6.add(pasv_ports_field, null);
        jPanel6.add(ftp_router_checkbox, null);
        jPanel6.add(systray_checkbox, null);
        jPanel1.add(jPanel5, BorderLayout.SOUTH);
        // The ban list panel takes the CENTER slot, so it receives all width left over after the
        // 250 pixel left column.
        getContentPane().add(jPanel2, BorderLayout.CENTER);
        jPanel2.add(jPanel4, BorderLayout.NORTH);
        getContentPane().add(jPanel1, BorderLayout.WEST);
        jPanel3.add(remove_ip_ban_button, BorderLayout.WEST);
        jPanel3.add(edit_ip_ban_button, BorderLayout.CENTER);
        jPanel3.add(add_ip_ban_button, BorderLayout.EAST);
        jPanel2.add(ip_ban_list_pane, BorderLayout.CENTER);
        // Placing the list in the scroll pane's viewport makes it scroll once there are more bans
        // than fit in the visible area.
        ip_ban_list_pane.getViewport().add(ip_ban_list, null);
        jPanel4.add(jLabel3, BorderLayout.CENTER);
        jPanel4.add(jPanel3, BorderLayout.SOUTH);
        // Sets the initial window size before addNotify can add the menu bar height.
        this.setSize(new Dimension(691, 596));
        defaults_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                defaults_buttonActionPerformed(e);
            }
        });
        apply_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                apply_buttonActionPerformed(e);
            }
        });
        add_ip_ban_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                add_ip_ban_buttonActionPerformed(e);
            }
        });
        edit_ip_ban_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                edit_ip_ban_buttonActionPerformed(e);
            }
        });
        remove_ip_ban_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                remove_ip_ban_buttonActionPerformed(e);
            }
        });
        // Reloads every control each time the window is shown, so values changed elsewhere appear
        // when it is reopened.
        this.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                thisComponentShown(e);
            }
        });
        // Must run last: it reads server_status_frame, and it enables or disables the PASV
        // controls according to the router checkbox it loads.
        refresh_items();
    }

    /**
     * Runs when the window gets its native peer; on that first call only, the height grows by the
     * menu bar height so that the menu bar does not take space from the content.
     */
    @Override
	public void addNotify()
    {
        super.addNotify();
        // Later calls (for example, after dispose and a new show) return here, so the height is
        // enlarged only once.
        if (mShown)
            return;
        JMenuBar jMenuBar = getJMenuBar();
        if (jMenuBar != null)
        {
            int menuBarHeight = jMenuBar.getPreferredSize().height;
            Dimension dimension = getSize();
            // Example: a 596 pixel tall window with a 22 pixel menu bar becomes 618 pixels tall.
            dimension.height += menuBarHeight;
            setSize(dimension);
        }
        mShown = true;
    }

    public SimplePreferences(ServerStatus server_status_frame)
    {
        this.server_status_frame = server_status_frame;
        // The list model is bound here, before jbInit, so refresh_bans fills the model that the
        // list already displays.
        ip_ban_list.setModel(ip_restrictions_model);
    }

    /**
     * Fills the fields with fixed values only; nothing is stored until Apply is confirmed. The
     * router, systray and new-version checkboxes keep their current state.
     */
    public void defaults_buttonActionPerformed(ActionEvent e)
    {
        max_users_field.setText("5");
        pasv_ports_field.setText("1025,65535");
        log_file_checkbox.setSelected(true);
        speech_c.setSelected(true);
        splash_checkbox.setSelected(false);
        beep_checkbox.setSelected(false);
        server_port_field.setText("21");
    } // end defaults_buttonActionPerformed()

    /**
     * Loads each control with the value server_status_frame returns for its key, then syncs the
     * PASV controls, the port and the ban list.
     */
    public void refresh_items()
    {
        max_users_field.setText(server_status_frame.SG("max_users"));
        pasv_ports_field.setText(server_status_frame.SG("pasv_ports"));
        log_file_checkbox.setSelected(server_status_frame
            .BG("write_to_log"));
        speech_c.setSelected(server_status_frame.BG("speech"));
        splash_checkbox.setSelected(server_status_frame
            .BG("hide_splash"));
        beep_checkbox.setSelected(server_status_frame
            .BG("beep_connect"));
        ftp_router_checkbox.setSelected(server_status_frame
            .BG("ftp_aware_router"));
        systray_checkbox.setSelected(server_status_frame
            .BG("systray"));
        newversion_checkbox.setSelected(server_status_frame.BG("newversion"));
        // Same rule as ftp_router_checkbox_actionPerformed: with an FTP-aware router the PASV
        // range is not used, so its field and the test button are disabled.
        if (ftp_router_checkbox.isSelected())
        {
            pasv_ports_field.setEnabled(false);
            pasv_test_button.setEnabled(false);
        } else
        {
            pasv_ports_field.setEnabled(true);
            pasv_test_button.setEnabled(true);
        }
        // The port comes from the first server_list entry; if the list is missing, empty or not a
        // Vector the exception is swallowed and the field keeps its old text.
        try
        {
            Vector the_server_list = (Vector) server_status_frame.server_settings
                .get("server_list");
            Properties server_item = (Properties) the_server_list.elementAt(0);
            server_port_field.setText(server_item
                .getProperty("port"));
        }catch(Exception e){}
        // Last, so the ban list is also refreshed each time the window is shown.
        refresh_bans();
    } // end refresh_items()

    /**
     * Rebuilds the displayed ban list from the ip_restrictions Vector, keeping only entries whose
     * start and stop IP are equal, and keeps the current selection if it still exists.
     */
    public void refresh_bans()
    {
        try
        {
            // The selected string is captured before the model is cleared, because clearing drops
            // the selection.
            String sel_item = null;
            if (ip_ban_list.getSelectedIndex() >= 0)
            {
                sel_item = ip_ban_list.getSelectedValue().toString();
            }
            Vector ip_list = (Vector) server_status_frame.server_settings
                .get("ip_restrictions");
            // A missing list is treated as empty, which clears the displayed list.
            if (ip_list == null)
            {
                ip_list = new Vector();
            }
            // Counts the single-IP entries so they can be compared with the model size; ranged
            // entries are never shown.
            int num_items = 0;
            for (int x = 0; x < ip_list.size(); x++)
            {
                Properties ip_data = (Properties) ip_list.elementAt(x);
                if (ip_data.getProperty("start_ip").equals(
                    ip_data.getProperty("stop_ip")))
                {
                    num_items++;
                }
            }
            // The model is rebuilt only when the count changes. Edits that keep the count equal
            // (such as changing one IP in place) are not picked up here; the edit handler updates
            // the model itself.
            if (num_items != ip_restrictions_model.size())
            {
                ip_restrictions_model.clear();
                for (int x = 0; x < ip_list.size(); x++)
                {
                    Properties ip_data = (Properties) ip_list.elementAt(x);
                    if (ip_data.getProperty("start_ip").equals(
                        ip_data.getProperty("stop_ip")))
                    {
                        ip_restrictions_model
                            .addElement(ip_data.getProperty("type")
                                + ip_data.getProperty("start_ip")
                                + ","
                                + ip_data.getProperty("stop_ip"));
                    }
                }
                // setSelectedValue with false selects the matching string without scrolling to it;
                // if no element matches, nothing is selected.
                if (sel_item != null)
                {
                    ip_ban_list.setSelectedValue(sel_item, false);
                }
            }
        }catch(Exception e){}
    } // end refresh_bans()

    /**
     * Saves every field, then stops the servers, stores the new port in the first server_list
     * entry, and restarts them. Only a Yes answer applies changes. Any exception from the
     * stop/restart block is shown in a dialog, and the per-port user directory is left unrenamed.
     */
    public void apply_buttonActionPerformed(ActionEvent e)
    {
        // Passing null as the parent centres the dialog on the screen instead of on this window.
        int input_value = JOptionPane.showConfirmDialog(null,
            "This will stop/start the server!\r\n All connected users will be kicked!  Continue?", "Make Changes?",
            JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, leaves every setting unchanged.
        if (input_value == JOptionPane.YES_OPTION)
        {
            // max_users must parse as an int, otherwise NumberFormatException leaves this handler
            // before any put_in call. The parse and valueOf round trip normalises the text, so
            // "007" is stored as "7".
            server_status_frame.put_in("max_users",
                String.valueOf(Integer.parseInt(max_users_field.getText())));
            server_status_frame.put_in("pasv_ports", pasv_ports_field
                .getText());
            server_status_frame.put_in("write_to_log", String
                .valueOf(log_file_checkbox.isSelected()));
            server_status_frame.put_in("speech", String
                .valueOf(speech_c.isSelected()));
            server_status_frame.put_in("hide_splash", String
                .valueOf(splash_checkbox.isSelected()));
            server_status_frame.put_in("beep_connect", String
                .valueOf(beep_checkbox.isSelected()));
            server_status_frame.put_in("ftp_aware_router", String
                .valueOf(ftp_router_checkbox.isSelected()));
            server_status_frame.put_in("systray", String
                .valueOf(systray_checkbox.isSelected()));
            server_status_frame.put_in("newversion", String
                .valueOf(newversion_checkbox.isSelected()));
            // Only exceptions from this block reach the error dialog; the put_in calls above have
            // already run by then.
            try
            { 
	            // The port is checked before stop_all_servers, so a non-numeric port such as "abc"
	            // ends up in the error dialog while the servers keep running.
	            Integer.parseInt(server_port_field.getText().trim());
	            server_status_frame.stop_all_servers();
	            Vector the_server_list = (Vector) server_status_frame.server_settings
	                .get("server_list");
	            Properties server_item = (Properties) the_server_list.elementAt(0);
	            // The old port is kept to build the name of the users_lookup directory that gets
	            // renamed after the restart.
	            String orig_port = server_item.getProperty("port");
	            server_item.put("port", server_port_field.getText());
	            the_server_list.setElementAt(server_item, 0);
	
	            // The changed list is passed back to put_in and then saved, so start_server runs
	            // after the new port is stored.
	            server_status_frame.put_in("server_list", the_server_list);
	            server_status_frame.save_settings();
	
	            server_status_frame.start_server();
	
	            // With fake_server set, the rename is not done here; a message of type
	            // rename_users_dir with the old and new directory names is added to client_queue.
	            if (server_status_frame.fake_server)
	            {
	                Properties send_prop = new Properties();
	                send_prop.put("type", "rename_users_dir");
	                send_prop.put("original_name", "users_lookup_" + orig_port + "/");
	                send_prop.put("new_name",
	                    "users_lookup_" + server_item.getProperty("port") + "/");
	                server_status_frame.client_queue.addElement(send_prop);
	            } else
	            {
	                // Example: changing the port from 21 to 2121 renames server_path +
	                // "users_lookup_21/" to server_path + "users_lookup_2121/". renameTo's boolean
	                // result is not checked.
	                File renamer = new File(server_status_frame.server_path
	                    + "users_lookup_" + orig_port + "/");
	                renamer.renameTo(new File(server_status_frame.server_path
	                    + "users_lookup_" + server_item.getProperty("port") + "/"));
	            }
            }catch(Exception e1)
            {
                JOptionPane.showMessageDialog(this, "Could not apply the server settings: " + e1,
                    "Alert", JOptionPane.ERROR_MESSAGE);
            }
        }
    } // end apply_buttonActionPerformed()

    /**
     * Adds a deny ("D") entry for one IP at the front of both the display model and the
     * ip_restrictions Vector.
     */
    public void add_ip_ban_buttonActionPerformed(ActionEvent e)
    {
        // The input dialog returns null when cancelled, which skips the whole add, save included.
        String inputValue2 = (String) JOptionPane.showInputDialog(null, "Please enter an IP to ban:",
            "BGFTP Ban IP!", JOptionPane.YES_NO_OPTION, null, null, null);
        if (inputValue2 != null)
        {
            try
            {
                // The model is updated first; if storing into the settings then fails, the
                // exception is swallowed and the display already shows the new ban.
                ip_restrictions_model.insertElementAt("D" + inputValue2.toString()
                    + "," + inputValue2.toString(), 0);
                Vector ip_list = (Vector) server_status_frame.server_settings
                    .get("ip_restrictions");
                if (ip_list == null)
                {
                    ip_list = (Vector) ((Vector) server_status_frame.default_settings.get("ip_restrictions")).clone();
                }
                Properties ip_data = new Properties();
                ip_data.put("type", "D");
                ip_data.put("start_ip", inputValue2.toString());
                ip_data.put("stop_ip", inputValue2.toString());
                // If no ip_restrictions list existed yet, the default list (allow all) was copied
                // above and is stored below.
                ip_list.insertElementAt(ip_data, 0);
                server_status_frame.server_settings.put("ip_restrictions",
                    ip_list);
            }catch(Exception e1){}
            // Called after the try block, so the settings are saved even when storing the entry
            // threw.
            server_status_frame.save_settings();
        }
    } // end add_ip_ban_buttonActionPerformed()

    /**
     * Replaces the IP of the selected ban in the display model and in every ip_restrictions entry
     * whose start and stop both equal the old IP, then saves.
     */
    public void edit_ip_ban_buttonActionPerformed(ActionEvent e)
    {
        try
        {
            if (ip_ban_list.getSelectedValue() != null)
            {
                // Entries whose type letter is "T" can only be removed, so editing them is refused
                // with a message.
                if (ip_ban_list.getSelectedValue().toString().startsWith("T"))
                {
                    JOptionPane.showMessageDialog(this, "You cannot edit a temp ban...only delete it.", "Alert",
                        JOptionPane.ERROR_MESSAGE);
                } else
                {
                    String ban_ip = ip_ban_list
                        .getSelectedValue()
                        .toString()
                        .substring(
                            1,
                            ip_ban_list.getSelectedValue().toString().indexOf(
                                ","));
                    String inputValue1 = (String) JOptionPane.showInputDialog(
                        null, "Please set the banned IP:", "BGFTP IPs!",
                        JOptionPane.YES_NO_OPTION, null, null, ban_ip);
                    if (inputValue1 != null)
                    {
                        // The new value is written over the selected row, so the list keeps its
                        // order and refresh_bans, which only rebuilds on a count change, does not
                        // need to run.
                        ip_restrictions_model.setElementAt("D" + inputValue1
                            + "," + inputValue1, ip_ban_list.getSelectedIndex());
                        Vector ip_list = (Vector) server_status_frame.server_settings
                            .get("ip_restrictions");
                        // There is no break, so every entry that matches the old IP is rewritten,
                        // not only the first.
                        for (int x = 0; x < ip_list.size(); x++)
                        {
                            Properties ip_data = (Properties) ip_list
                                .elementAt(x);
                            if ((ip_data.getProperty("start_ip") + ip_data
                                .getProperty("stop_ip")).equals(ban_ip
                                + ban_ip))
                            {
                                ip_data.put("start_ip", inputValue1);
                                ip_data.put("stop_ip", inputValue1);
                                ip_list.setElementAt(ip_data, x);
                                server_status_frame.server_settings.put(
                                    "ip_restrictions", ip_list);
                            }
                        }
                        // Saves only when the dialog was not cancelled; any exception in this
                        // handler, including a missing ip_restrictions list, is swallowed without
                        // saving.
                        server_status_frame.save_settings();
                    }
                }
            }
        }catch(Exception e1){}
    } // end edit_ip_ban_buttonActionPerformed()

    /**
     * Removes the selected ban from the ip_restrictions Vector and from the display model, then
     * saves.
     */
    public void remove_ip_ban_buttonActionPerformed(ActionEvent e)
    {
        try
        {
            if (ip_ban_list.getSelectedValue() != null)
            {
                Vector ip_list = (Vector) server_status_frame.server_settings
                    .get("ip_restrictions");
                // If no entry matches, the loop ends without removing anything, yet the row is
                // still taken out of the display model and the unchanged list is saved.
                for (int x = 0; x < ip_list.size(); x++)
                {
                    // Uses the same parsing as the edit handler, getting the IP between the type
                    // letter and the first comma of the selected string.
                    String ban_ip = ip_ban_list
                        .getSelectedValue()
                        .toString()
                        .substring(
                            1,
                            ip_ban_list.getSelectedValue().toString().indexOf(
                                ","));
                    Properties ip_data = (Properties) ip_list.elementAt(x);
                    if ((ip_data.getProperty("start_ip") + ip_data
                        .getProperty("stop_ip"))
                        .equals(ban_ip + ban_ip))
                    {
                        // The break stops at the first match, so only one of several identical
                        // entries is removed per click.
                        ip_list.removeElementAt(x);
                        break;
                    }
                }
                // The model is changed after the loop; any exception before this point leaves both
                // the list and the display untouched.
                ip_restrictions_model
                    .removeElementAt(ip_ban_list.getSelectedIndex());
                server_status_frame.server_settings.put("ip_restrictions",
                    ip_list);
                server_status_frame.save_settings();
            }
        }catch(Exception e1){}
    } // end remove_ip_ban_buttonActionPerformed()

    /**
     * Tests the configured PASV ports and the main port by binding locally and connecting through
     * server_ip; it returns every failure message joined together, and an empty string means all
     * tests passed.
     */
    public String scanPorts()
    {
    	String ret_val = "";
    	String theIP = server_status_frame.server_settings
                .getProperty("server_ip", "127.0.0.1");
    	String pasv_ports = server_status_frame.SG("pasv_ports").trim();
    	
    	// Starting values that get overwritten by parsing; they match the range that selects the
    	// random-port mode below.
    	int min_pasv_port = 1025;
    	int max_pasv_port = 65535;
    	ServerSocket create_it = null;
    	// A dash is used as the separator only when there is no comma and the dash is not the
    	// first character. Example: "2000-2010" gives 2000 to 2010.
    	if ((pasv_ports.indexOf(",") < 0) && (pasv_ports.indexOf("-") > 0))
    	{
	    	min_pasv_port = Integer.parseInt(pasv_ports.substring(0, pasv_ports.indexOf("-")).trim());
	    	max_pasv_port = Integer.parseInt(pasv_ports.substring(pasv_ports.indexOf("-")+1).trim());
    	}
    	else
    	{
	    	// Every other form is split at the first comma: "2000,2010" gives 2000 to 2010, and
	    	// "1025,65535" gives 1025 to 65535.
	    	min_pasv_port = Integer.parseInt(pasv_ports.substring(0, pasv_ports.indexOf(",")).trim());
	    	max_pasv_port = Integer.parseInt(pasv_ports.substring(pasv_ports.indexOf(",")+1).trim());
    	}
    		
		// A value that contains both 1025 and 65535 (or 65536) is treated as the full range, so
		// only a sample of random ports is tested instead of scanning about 64,500 ports one by
		// one.
		if ((pasv_ports.indexOf("1025") >= 0) && ((pasv_ports.indexOf("65536") >= 0) || (pasv_ports.indexOf("65535") >= 0)))
		{
			// Ten rounds, each one binding and closing 100 random local ports and then testing one
			// more random port with an actual connection: 1,000 bind checks and 10 connection
			// checks in total.
			for(int x = 0; x < 10; x++)
	    	{
				// Port 0 asks the operating system for any free port, so these checks find out
				// whether ports can still be opened, not whether a given port is mapped.
				for(int xx = 0; xx < 100; xx++)
		    	{
					create_it = null;
					try{ create_it = new ServerSocket(0); }catch(Exception e){}
					if (create_it == null)
					{
						ret_val+="Error while trying to open a random port.  Port is already in use by another resource.\r\n";
						ret_val+="This would be a fatal error for a user using passive (PASV) mode and trying to (upload)/(download)/(get directory listings).\r\n";
					}
					else
					{
						try{create_it.close();}catch(Exception e){}
					}
		    	}
				create_it = null;
				// The port opened here stays listening while the Socket below connects to it
				// through theIP, testing the route to a port that really is open.
				try{ create_it = new ServerSocket(0); }catch(Exception e){}
				if (create_it == null)
				{
					ret_val+="Error while trying to open a random port.  Port is already in use by another resource.\r\n";
					ret_val+="This would be a fatal error for a user using passive (PASV) mode and trying to (upload)/(download)/(get directory listings).\r\n";
				}
				else
				{
					Socket t = null;
					try
					{
						// A connection failure adds three lines to the report, with the port, the
						// IP and the exception text.
						t = new Socket(theIP, create_it.getLocalPort());
					}
					catch(Exception e)
					{
						ret_val+="Error while trying to connect to port:"+create_it.getLocalPort()+" on IP:"+theIP+".  Could not connect.  Error="+e+".\r\n";
						ret_val+="Check router/firewall settings to make sure all ports are mapped to this machine.\r\n";
						ret_val+="NOTE:Port triggering will not work!  Real ports must be mapped.\r\n";
					}
		            // t stays null when the connect failed, so its close throws
		            // NullPointerException, which this empty catch absorbs.
		            try { t.close(); } catch (Exception e) { }
					try{create_it.close();}catch(Exception e){}
				}
	    	}
		}
		else
		{
	    	// Explicit ranges are scanned port by port, inclusive at both ends; "2000,2010" makes
	    	// 11 bind and connect attempts.
	    	for(int current_port = min_pasv_port; current_port <= max_pasv_port; current_port++)
	    	{
				create_it = null;
				// A failed bind means the port is taken or not allowed; it is reported, and no
				// connection is tried for that port.
				try{ create_it = new ServerSocket(current_port); }catch(Exception e){}
				if (create_it == null)
				{
					ret_val+="Error while trying to open a random port.  Port is already in use by another resource.\r\n";
					ret_val+="This would be a fatal error for a user using passive (PASV) mode and trying to (upload)/(download)/(get directory listings).\r\n";
				}
				else
				{
					Socket t = null;
					try
					{
						t = new Socket(theIP, create_it.getLocalPort());
					}
					catch(Exception e)
					{
						ret_val+="Error while trying to connect to port:"+create_it.getLocalPort()+" on IP:"+theIP+".  Could not connect.  Error="+e+".\r\n";
						ret_val+="Check router/firewall settings to make sure the PASV port range matches the port you have mapped.\r\n";
						ret_val+="NOTE:Port triggering will not work!  Real ports must be mapped.\r\n";
					}
		            try { t.close(); } catch (Exception e) { }
					try{create_it.close();}catch(Exception e){}
				}
	    	}
		}
    	try
    	{
    		// The main port is read from the text field, not from the stored settings, so an
    		// unapplied edit is tested. A non-numeric value throws inside the try and is reported
    		// like a failed connection.
    		Socket main_socket = new Socket(theIP, Integer.parseInt(server_port_field.getText()));
    		try { main_socket.close(); } catch (Exception close_error) { }
    	}
		catch(Exception e)
		{
			ret_val+="Error while trying to connect to port:21 on IP:"+theIP+".  Could not connect.  Error="+e+".\r\n";
			ret_val+="Check router/firewall settings to make sure the main FTP port is mapped.\r\n";
		}
    	// Empty only if every bind and connection above succeeded.
    	return ret_val;
    } //end scanPorts()
	
    /**
     * Errors from refresh_items are swallowed so that showing the window never fails because of a
     * bad setting.
     */
    public void thisComponentShown(ComponentEvent e)
    {
        try
        {
            refresh_items();
        }catch(Exception e1){}
    } // end thisComponentShown()

    /**
     * Runs scanPorts directly in the listener on the Swing event thread, so the window stops
     * responding until the scan returns; the first dialog warns of this before it starts.
     */
    public void pasv_test_button_actionPerformed(ActionEvent e)
    {
        JOptionPane.showMessageDialog(this,
            "This process may take up to a few minutes depending on how many ports there are to check.  Please wait until a finished message appears.",
            "Alert", JOptionPane.ERROR_MESSAGE);
        // scanPorts reads the stored pasv_ports setting, not the field, so an edited range must be
        // applied before it is tested.
        String result = scanPorts();
        // An empty report is replaced by a success message so that the log always gets an entry.
        if (result.equals("")) result = "Passive (PASV) port scan complete!  Your settings are working perfectly!.  Users using passive mode will have no troubles.\r\n";
        server_status_frame.append_log(result, "", null);
        JOptionPane.showMessageDialog(this, "Passive (PASV) port scan complete.  Please see the log tab for details.",
            "Alert", JOptionPane.ERROR_MESSAGE);
    } // end pasv_test_button_actionPerformed()

    /**
     * Keeps the PASV field and test button disabled while the router checkbox is ticked, using the
     * same rule refresh_items applies on load.
     */
    void ftp_router_checkbox_actionPerformed(ActionEvent e) {
        if (ftp_router_checkbox.isSelected())
        {
            pasv_ports_field.setEnabled(false);
            pasv_test_button.setEnabled(false);
        } else
        {
            pasv_ports_field.setEnabled(true);
            pasv_test_button.setEnabled(true);
        }
    }
}
