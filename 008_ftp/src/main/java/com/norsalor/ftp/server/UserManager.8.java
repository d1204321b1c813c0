package com.norsalor.ftp.server;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Frame that edits one user's properties. Every control is filled from user through
 * ut.inherit_value using the same times[0], server and server_path.
 */
public class UserManager extends JFrame {

  JCheckBox require_encryption_c = new JCheckBox();
  JPasswordField password_field = new JPasswordField();
  JCheckBox auto_set_pass = new JCheckBox();
  JTextField username_field = new JTextField();
  JTextField max_login_time_field = new JTextField();
  JTextField max_idle_time_field = new JTextField();

  JTextField speed_limit_upload_field = new JTextField();
  JTextField speed_limit_download_field = new JTextField();
  JTextField ratio_field = new JTextField();
  JCheckBox ratio_field_permanent = new JCheckBox();

  JLabel bytes_up_label = new JLabel();
  JLabel bytes_down_label = new JLabel();

  JTextField max_download_amount_field = new JTextField();
  JCheckBox macb_on_checkbox = new JCheckBox();
  JTextField account_expire_field_temp = new JTextField();
  JCheckBox partial_download_checkbox = new JCheckBox();
  JCheckBox account_expire_delete = new JCheckBox();
  JCheckBox account_expire_roll = new JCheckBox();
  JLabel account_expire_field = new JLabel();
  JTextField account_expire_hours_field_temp = new JTextField();
  JCheckBox macb_always_checkbox = new JCheckBox();
  JTextField purge_partial_days_field = new JTextField();
  JTextField purge_days_field = new JTextField();
  JTextField purge_partial_move_to_field = new JTextField();
  JCheckBox purge_partial_delete_checkbox = new JCheckBox();
  JCheckBox purge_delete_checkbox = new JCheckBox();
  JTextField purge_move_to_field = new JTextField();
  JCheckBox irc_pass_c = new JCheckBox();
  JCheckBox dir_calc_c = new JCheckBox();
  JCheckBox macb_always_d_checkbox = new JCheckBox();

  JTextField min_download_speed_field = new JTextField();
  JTextField max_logins_field = new JTextField();
  JTextField max_logins_ip_field = new JTextField();
  JCheckBox day_of_week1 = new JCheckBox();
  JCheckBox day_of_week2 = new JCheckBox();
  JCheckBox day_of_week3 = new JCheckBox();
  JCheckBox day_of_week4 = new JCheckBox();
  JCheckBox day_of_week5 = new JCheckBox();
  JCheckBox day_of_week6 = new JCheckBox();
  JCheckBox day_of_week7 = new JCheckBox();
  JCheckBox logins_ip_auto_kick_c = new JCheckBox();
  JCheckBox ignore_max_logins_c = new JCheckBox();

  JTextField root_dir_field = new JTextField();

  JEditorPane welcome_message_field = new JEditorPane();

  JCheckBox s_version = new JCheckBox();

  JCheckBox s_users = new JCheckBox();

  JCheckBox s_kick = new JCheckBox();

  JCheckBox s_kickban = new JCheckBox();

  JCheckBox s_pass = new JCheckBox();

  JCheckBox s_zip = new JCheckBox();

  JCheckBox s_invisible = new JCheckBox();

  JCheckBox s_quit = new JCheckBox();
  JCheckBox ca1 = new JCheckBox();
  JCheckBox ca0 = new JCheckBox();
  JCheckBox ca2 = new JCheckBox();
  JCheckBox ca3 = new JCheckBox();
  JCheckBox ca5 = new JCheckBox();
  JCheckBox ca6 = new JCheckBox();
  JCheckBox ca7 = new JCheckBox();
  JCheckBox ca8 = new JCheckBox();
  JCheckBox ca9 = new JCheckBox();
  JCheckBox ca4 = new JCheckBox();
  JCheckBox ca10 = new JCheckBox();
  JCheckBox ca11 = new JCheckBox();
  JCheckBox ca12 = new JCheckBox();
  JCheckBox ca13 = new JCheckBox();
  JCheckBox ca14 = new JCheckBox();

  JCheckBox i_op = new JCheckBox();

  JCheckBox i_invite = new JCheckBox();

  JCheckBox i_search = new JCheckBox();
  JCheckBox s_search = new JCheckBox();

  Properties user = null;
  int[] times;

  dir_cache virtual_cache = new dir_cache(true);

  long user_bytes_sent = 0;
  long user_bytes_received = 0;
  /**
   * "0" is the value the delete check treats as having no expiry date.
   */
  String account_expire_field_str = "0";
  Vector dir_list = new Vector();
  common2 common_code = new common2(false);

  public String server = "lookup_21";
  String server_path = "./";
  UserTools ut = null;

  DefaultListModel ip_restrictions_model = new DefaultListModel();
  private JTextField email_field = new JTextField();


  // Loads the selected user's settings into the form controls and the IP restriction list.
  public void refresh_items() {

    // This single instance is passed to every inherited lookup made during the refresh.
    plugin yoda = new plugin();

    // With no user selected, nothing is touched and the form keeps whatever it showed before.
    if (user != null) {
      set_inherit_checkboxes();

      username_field.setText(user.getProperty("username", ""));
      password_field.setText(common_code.decode_pass(user.getProperty("password", "")));
      // This marker password stands for the auto-set option, so the checkbox mirrors it instead of
      // a separate property.
      if (password_field.getText().equals("-AUTO-SET-ON-LOGIN-")) {
        auto_set_pass.setSelected(true);
      } else {
        auto_set_pass.setSelected(false);
      }

      email_field.setText(user.getProperty("email", ""));

      // The third argument is the fallback used when no value is found, here "/" for the root
      // directory.
      root_dir_field.setText(ut.inherit_value(user, "root_dir", "/", times[0], server, server_path, yoda));

      max_logins_field.setText(ut.inherit_value(user, "max_logins", "0", times[0], server, server_path, yoda));
      max_logins_ip_field.setText(ut.inherit_value(user, "max_logins_ip", "0", times[0], server, server_path, yoda));

      irc_pass_c.setSelected(ut.inherit_value(user, "irc_pass", "false", times[0], server, server_path, yoda).equals("true"));
      dir_calc_c.setSelected(ut.inherit_value(user, "dir_calc", "false", times[0], server, server_path, yoda).equals("true"));
      logins_ip_auto_kick_c.setSelected(ut.inherit_value(user, "logins_ip_auto_kick", "true", times[0], server, server_path, yoda).equals("true"));
      max_login_time_field.setText(ut.inherit_value(user, "max_login_time", "0", times[0], server, server_path, yoda));

      //purge vars go here

      purge_partial_days_field.setText(ut.inherit_value(user, "purge_partial_days", "0", times[0], server, server_path, yoda));
      purge_partial_delete_checkbox.setSelected(ut.inherit_value(user, "purge_partial_delete", "true", times[0], server, server_path, yoda).equals("true"));
      purge_partial_move_to_field.setText(ut.inherit_value(user, "purge_partial_move_to", "", times[0], server, server_path, yoda));
      purge_days_field.setText(ut.inherit_value(user, "purge_days", "0", times[0], server, server_path, yoda));
      purge_delete_checkbox.setSelected(ut.inherit_value(user, "purge_delete", "true", times[0], server, server_path, yoda).equals("true"));
      purge_move_to_field.setText(ut.inherit_value(user, "purge_move_to", "", times[0], server, server_path, yoda));


      max_idle_time_field.setText(ut.inherit_value(user, "max_idle_time", "10", times[0], server, server_path, yoda));
      ignore_max_logins_c.setSelected(ut.inherit_value(user, "ignore_max_logins", "false", times[0], server, server_path, yoda).equals("true"));
      require_encryption_c.setSelected(ut.inherit_value(user, "require_encryption", "false", times[0], server, server_path, yoda).equals("true"));

      speed_limit_upload_field.setText(ut.inherit_value(user, "speed_limit_upload", "0", times[0], server, server_path, yoda));
      speed_limit_download_field.setText(ut.inherit_value(user, "speed_limit_download", "0", times[0], server, server_path, yoda));
      // parseLong throws on a value that is not a whole number, and any fields after this one then
      // keep their previous contents.
      user_bytes_sent = Long.parseLong(ut.inherit_value(user, "user_bytes_sent", "0", times[0], server, server_path, yoda));
      user_bytes_received = Long.parseLong(ut.inherit_value(user, "user_bytes_received", "0", times[0], server, server_path, yoda));
      ratio_field.setText(ut.inherit_value(user, "ratio", "0", times[0], server, server_path, yoda));
      // Each checkbox is cleared before its test so that a previous user's state does not survive
      // when the value is not "true".
      ratio_field_permanent.setSelected(false);
      if (ut.inherit_value(user, "ratio_field_permanent", "false", times[0], server, server_path, yoda).equals("true")) {
        ratio_field_permanent.setSelected(true);
      }
      // The counters are kept from the server's side, so the user's upload is what the server
      // received. Integer division truncates, so 1536 bytes shows as "1K".
      bytes_up_label.setText((user_bytes_received / 1024) + "K");
      bytes_down_label.setText((user_bytes_sent / 1024) + "K");

      account_expire_field_str = ut.inherit_value(user, "account_expire", "0", times[0], server, server_path, yoda);
      int loc = account_expire_field_str.length();
      String rollingDays = "0";
      String rollingHours = "0";
      boolean rolling = false;

      // The colon form is read as "<date>:<days>:<hours>", so "<date>:30:12" fills days with 30
      // and hours with 12. A value that has a first colon must also have a second one, or the
      // substring call throws and the rest of the form is not filled. A colon at index 0 is not
      // taken as the rolling form.
      if (account_expire_field_str.indexOf(":") > 0) {
        loc = account_expire_field_str.indexOf(":");
        rollingDays = account_expire_field_str.substring(loc + 1, account_expire_field_str.indexOf(":", loc + 1));
        rollingHours = account_expire_field_str.substring(account_expire_field_str.indexOf(":", loc + 1) + 1);
        rolling = true;
      }
      // Without the colon form both boxes show "0".
      account_expire_field_temp.setText(rollingDays);
      account_expire_hours_field_temp.setText(rollingHours);
      // generate_date receives the full value, including any rolling part.
      account_expire_field.setText(generate_date(account_expire_field_str));

      account_expire_delete.setSelected(false);
      if (ut.inherit_value(user, "account_expire_delete", "false", times[0], server, server_path, yoda).equals("true")) {
        account_expire_delete.setSelected(true);
      }

      account_expire_roll.setSelected(false);
      // The roll checkbox comes only from the colon form of account_expire, not from a stored flag
      // of its own.
      if (rolling) {
        account_expire_roll.setSelected(true);
      }

      max_download_amount_field.setText(ut.inherit_value(user, "max_download_amount", "0", times[0], server, server_path, yoda));
      min_download_speed_field.setText(ut.inherit_value(user, "min_download_speed", "0", times[0], server, server_path, yoda));

      String wMsg = ut.inherit_value(user, "welcome_message", "", times[0], server, server_path, yoda);
      // Line breaks are stored as the literal two-character escapes and become real CR and LF
      // here, so "Hi\nThere" shows on two lines.
      wMsg = common_code.replace_str(wMsg, "\\r", "\r");
      wMsg = common_code.replace_str(wMsg, "\\n", "\n");

      welcome_message_field.setText(wMsg);

      day_of_week1.setSelected(false);
      // The default "1234567" allows every day. Each box checks for its digit anywhere in the
      // string, so the order of the digits does not matter.
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("1") >= 0) {
        day_of_week1.setSelected(true);
      }

      day_of_week2.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("2") >= 0) {
        day_of_week2.setSelected(true);
      }

      day_of_week3.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("3") >= 0) {
        day_of_week3.setSelected(true);
      }

      day_of_week4.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("4") >= 0) {
        day_of_week4.setSelected(true);
      }

      day_of_week5.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("5") >= 0) {
        day_of_week5.setSelected(true);
      }

      day_of_week6.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("6") >= 0) {
        day_of_week6.setSelected(true);
      }

      day_of_week7.setSelected(false);
      if (ut.inherit_value(user, "day_of_week_allow", "1234567", times[0], server, server_path, yoda).indexOf("7") >= 0) {
        day_of_week7.setSelected(true);
      }

      macb_on_checkbox.setSelected(false);
      if (ut.inherit_value(user, "macbinary_enabled", "false", times[0], server, server_path, yoda).equals("true")) {
        macb_on_checkbox.setSelected(true);
      }

      macb_always_checkbox.setSelected(false);
      if (ut.inherit_value(user, "macbinary_always_enabled", "false", times[0], server, server_path, yoda).equals("true")) {
        macb_always_checkbox.setSelected(true);
      }

      macb_always_d_checkbox.setSelected(false);
      // Unlike the other MacBinary options, this one defaults to true when no value is inherited.
      if (ut.inherit_value(user, "macbinary_always_disabled", "true", times[0], server, server_path, yoda).equals("true")) {
        macb_always_d_checkbox.setSelected(true);
      }

      partial_download_checkbox.setSelected(false);
      if (ut.inherit_value(user, "partial_download", "false", times[0], server, server_path, yoda).equals("true")) {
        partial_download_checkbox.setSelected(true);
      }

      s_version.setSelected(false);
      // The site value is one string of concatenated tokens. Matching the whole "NAME_S:1:" means
      // a token with any other value leaves the box unchecked.
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("VERSION_S:1:") >= 0) {
        s_version.setSelected(true);
      }

      s_users.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("USERS_S:1:") >= 0) {
        s_users.setSelected(true);
      }

      s_kick.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("KICK_S:1:") >= 0) {
        s_kick.setSelected(true);
      }

      s_kickban.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("KICKBAN_S:1:") >= 0) {
        s_kickban.setSelected(true);
      }

      s_pass.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("PASS_S:1:") >= 0) {
        s_pass.setSelected(true);
      }

      s_zip.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("ZIP_S:1:") >= 0) {
        s_zip.setSelected(true);
      }

      s_invisible.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("HIDE_S:1:") >= 0) {
        s_invisible.setSelected(true);
      }

      s_search.setSelected(false);
      // From here on the token for each box is its action command, which is set outside this
      // method rather than written as a literal. A substring match on an empty token would always
      // check the box.
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(s_search.getActionCommand()) >= 0) {
        s_search.setSelected(true);
      }

      s_quit.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf("QUIT_S:1:") >= 0) {
        s_quit.setSelected(true);
      }

      i_search.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(i_search.getActionCommand()) >= 0) {
        i_search.setSelected(true);
      }

      i_op.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(i_op.getActionCommand()) >= 0) {
        i_op.setSelected(true);
      }

      i_invite.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(i_invite.getActionCommand()) >= 0) {
        i_invite.setSelected(true);
      }

      ca0.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca0.getActionCommand()) >= 0) {
        ca0.setSelected(true);
      }

      ca1.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca1.getActionCommand()) >= 0) {
        ca1.setSelected(true);
      }

      ca2.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca2.getActionCommand()) >= 0) {
        ca2.setSelected(true);
      }

      ca3.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca3.getActionCommand()) >= 0) {
        ca3.setSelected(true);
      }

      ca4.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca4.getActionCommand()) >= 0) {
        ca4.setSelected(true);
      }

      ca5.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca5.getActionCommand()) >= 0) {
        ca5.setSelected(true);
      }

      ca6.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca6.getActionCommand()) >= 0) {
        ca6.setSelected(true);
      }

      ca7.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca7.getActionCommand()) >= 0) {
        ca7.setSelected(true);
      }

      ca8.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca8.getActionCommand()) >= 0) {
        ca8.setSelected(true);
      }

      ca9.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca9.getActionCommand()) >= 0) {
        ca9.setSelected(true);
      }

      ca10.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca10.getActionCommand()) >= 0) {
        ca10.setSelected(true);
      }

      ca11.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca11.getActionCommand()) >= 0) {
        ca11.setSelected(true);
      }

      ca12.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca12.getActionCommand()) >= 0) {
        ca12.setSelected(true);
      }

      ca13.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca13.getActionCommand()) >= 0) {
        ca13.setSelected(true);
      }

      ca14.setSelected(false);
      if (ut.inherit_value(user, "site", "", times[0], server, server_path, yoda).indexOf(ca14.getActionCommand()) >= 0) {
        ca14.setSelected(true);
      }

      Vector email_event = (Vector) ut.inherit_obj(user, "email_event", times[0], server, server_path, yoda);

      if (email_event == null) {
        email_event = new Vector();
      }

      // Cleared first so the entries of the previously shown user do not pile up under this one.
      ip_restrictions_model.clear();
      Vector ip_list = (Vector) ut.inherit_obj(user, "ip_restrictions", times[0], server, server_path, yoda);
      // With no stored list, a single allow-all range is shown. It lives only in this local list
      // and is not put into user here.
      if (ip_list == null) {
        ip_list = new Vector();
        Properties new_prop = new Properties();
        new_prop.put("type", "A");
        new_prop.put("start_ip", "0.0.0.0");
        new_prop.put("stop_ip", "255.255.255.255");
        ip_list.addElement(new_prop);
      }
      for (int x = 0; x < ip_list.size(); x++) {
        Properties ip_data = (Properties) ip_list.elementAt(x);
        String add_str = ip_data.getProperty("type") + ip_data.getProperty("start_ip") + "," + ip_data.getProperty("stop_ip");
        // The type letter comes first in add_str, so this tests the entry's type.
        if (add_str.startsWith("T")) {
          add_str += " " + ip_data.getProperty("timeout");
        }
        ip_restrictions_model.addElement(add_str);
      }

      // A missing list becomes empty so that later code can iterate over dir_list without a null
      // check.
      dir_list = (Vector) ut.inherit_obj(user, "dirs", times[0], server, server_path, yoda);
      if (dir_list == null) {
        dir_list = new Vector();
      }

      reset_paths();

      // create new virtual directory listing cache
      virtual_cache = new dir_cache(true);
      // Runs only after the new cache is assigned, so it fills this user's cache and not the
      // previous user's.
      refresh_virtual_items();

      // "0" means no expiry date, and the && stops check_date_expired_roll from running on it. The
      // prompt only appears when the delete flag is set and the date check reports the account
      // expired.
      if ((account_expire_delete.isSelected()) && (!account_expire_field_str.equals("0")) && (common_code.check_date_expired_roll(account_expire_field_str))) {
        int input = JOptionPane.showConfirmDialog(null, "This account is set to be deleted upon next login...delete selected account now?", "Delete?", JOptionPane.YES_NO_OPTION);
        // 0 is JOptionPane.YES_OPTION. The remove handler is called with a null event, so it must
        // not read its argument.
        if (input == 0) {
          remove_buttonActionPerformed(null);
        }
      }
    }
  }

}
