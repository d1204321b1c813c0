package com.norsalor.ftp.server;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;

/**
 * Swing form for editing one user's Properties. Inherited values carry an "i*" prefix or a "1"
 * flag. IP rules are kept as list entries of the form "A" or "D" + start + "," + stop.
 */
public class UserManager extends JFrame {
    JCheckBox i_require_encryption = new JCheckBox();
    JCheckBox i_email_event = new JCheckBox();
    JTabbedPane main_tabs = new JTabbedPane();
    JPasswordField password_field = new JPasswordField();
    JCheckBox auto_set_pass = new JCheckBox();
    JTextField username_field = new JTextField();
    JTree local_tree = new JTree();
    JTree virtual_tree = new JTree();
    JComboBox local_path = new JComboBox();
    JComboBox virtual_path = new JComboBox();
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
    JCheckBox i_max_login_time = new JCheckBox();
    JCheckBox i_max_idle_time = new JCheckBox();
    JCheckBox i_speed_limit_upload = new JCheckBox();
    JCheckBox i_speed_limit_download = new JCheckBox();
    JCheckBox i_ratio = new JCheckBox();
    JLabel bytes_up_label = new JLabel();
    JLabel bytes_down_label = new JLabel();
    JCheckBox i_max_download_amount = new JCheckBox();
    JCheckBox i_macb_on = new JCheckBox();
    JCheckBox i_account_expire = new JCheckBox();
    JTextField account_expire_field_temp = new JTextField();
    JCheckBox account_expire_delete = new JCheckBox();
    JCheckBox account_expire_roll = new JCheckBox();
    JCheckBox i_partial_download = new JCheckBox();
    JLabel account_expire_field = new JLabel();
    JTextField account_expire_hours_field_temp = new JTextField();
    JCheckBox i_purge_partial = new JCheckBox();
    JCheckBox i_purge = new JCheckBox();
    JCheckBox i_irc = new JCheckBox();
    JCheckBox i_dir_calc = new JCheckBox();
    JCheckBox i_min_download_speed = new JCheckBox();
    JCheckBox i_day_of_week_allow = new JCheckBox();
    JCheckBox i_ip_list = new JCheckBox();
    JCheckBox i_max_logins = new JCheckBox();
    JCheckBox i_max_logins_ip = new JCheckBox();
    JList ip_list_field = new JList();
    JCheckBox i_ignore_max_logins = new JCheckBox();
    JTextField root_dir_field = new JTextField();
    JCheckBox i_welcome_message = new JCheckBox();
    JCheckBox i_site = new JCheckBox();
    JList time_list = new JList();
    JToggleButton time_edit_button = new JToggleButton();
    /**
     * Stays null until a user is loaded. set_inherit_checkboxes reads it directly.
     */
    Properties user = null;
    /**
     * user_bytes_sent is shown and edited as "Download Bytes", and user_bytes_received as "Upload
     * Bytes".
     */
    long user_bytes_sent = 0;
    long user_bytes_received = 0;
    String account_expire_field_str = "0";
    /**
     * The edit and remove handlers index this model with ip_list_field's selected index, so both
     * must hold entries in the same order.
     */
    DefaultListModel ip_restrictions_model = new DefaultListModel();
    int last_remote_index = 0;
    private JTextField email_field = new JTextField();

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
}
