package com.norsalor.ftp.server;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Modal preferences dialog. Edits go into item, a clone of the live server settings, and reach the
 * server only when OK is pressed. The widget fields and list models are assigned outside this
 * class and must exist before init runs.
 */
public abstract class ParentPreferences extends JDialog {
    JList ip_list_field;

    JList server_list;

    JCheckBox deny_fxp_checkbox;

    JCheckBox deny_localhost_admin_checkbox;

    JCheckBox block_ip_lookup_checkbox;

    JCheckBox auto_ip_discovery_checkbox;

    JTextField discover_ip_refresh_field;

    JCheckBox translate_internal_ips_checkbox;

    JTextField pasv_ports_field;

    JTextField server_ip_field;

    JCheckBox splash_checkbox;

    JCheckBox log_file_checkbox;

    JTextField max_server_upload_speed_field;

    JTextField max_server_download_speed_field;

    JTextField max_users_field;

    JTextField rendezvous_name;

    JTextField web_wait_timeout_field;

    JTextField packet_size_field;

    JCheckBox deny_reserved_ports_checkbox;

    JCheckBox beep_checkbox;

    JCheckBox roll_log_checkbox;

    JTextField roll_log_days_field;

    JTextField roll_log_hours_field;

    JCheckBox roll_log_delete_checkbox;

    JCheckBox redundant_bandwidth_checkbox;

    JCheckBox binary_mode_checkbox;

    JTextField mdtm_years_field;

    JCheckBox speech_c;

    JTextField stats_min_field;

    JTextField stats_download_count_field;

    JTextField stats_upload_count_field;

    JTextField stats_login_count_field;

    JTextField unique_ips_field;

    JTextField log_buffer_field;

    JList dir_cache_list;

    JCheckBox day_of_week1;

    JCheckBox day_of_week2;

    JCheckBox day_of_week3;

    JCheckBox day_of_week4;

    JCheckBox day_of_week5;

    JCheckBox day_of_week6;

    JCheckBox day_of_week7;

    JTextField hammer_banning_field;

    JTextField ban_timeout_field;

    JTextField hammer_attempts_field;

    JTextArea filename_filters_field;

    JTextField download_queue_size_field;

    JCheckBox download_queueing_checkbox;

    JTextField download_queue_size_max_field;

    JTextField upload_queue_size_field;

    JCheckBox upload_queueing_checkbox;

    JTextField upload_queue_size_max_field;

    JTextField chammer_attempts_field;

    JTextField chammer_banning_field;

    JTextField cban_timeout_field;

    JCheckBox date_time_checkbox;

    JList vars_list;

    JTextArea var_text;

    JList event_email_list;

    JList event_log_list;

    JList event_beep_list;

    JList event_file_list;

    JList file_verifier_list;

    JCheckBox force_file_ext_checking_checkbox;

    JCheckBox disallow_renaming_extension_checkbox;

    JTextField irc_server_field;

    JTextField irc_port_field;

    JTextField irc_user_field;

    JTextField irc_password_field;

    JTextField irc_nick_field;

    JTextField irc_real_name_field;

    JCheckBox auto_start_irc_c;

    JCheckBox irc_lookup_ips_checkbox;

    JTextField search_timeout_seconds_field;

    JTextField search_depth_field;

    JList irc_channel_list;

    JList irc_command_list;

    JTextField cert_path_field;

    JPasswordField keystorepw_field;

    JPasswordField keypw_field;

    boolean servers_stopped;

    JTextField default_owner_command_text;

    JTextField default_group_command_text;

    JTextField default_privs_command_text;

    protected boolean mShown = false;

    MainFrame server_status_frame;

    Properties item;

    public common common_code;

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

    Vector irc_channel_list_vec;

    Vector irc_command_list_vec;

    Vector pref_server_items;

    String original_laf;

    boolean update_laf;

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
}
