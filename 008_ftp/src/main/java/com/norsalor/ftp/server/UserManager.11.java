package com.norsalor.ftp.server;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/***
 * The component where user data is managed.
 */
public class UserManager extends JFrame {
	/**
	 * Holds the true or false value for requiring FTP over SSL/TLS (FTPS)
	 */
	JCheckBox require_encryption_c = new JCheckBox();
	/**
	 * Holds the true or false value for making a user settings the true defaults or in inherit mode
	 */
	JCheckBox i_require_encryption = new JCheckBox();
	/**
	 * Holds the true or false value for making a user settings the true defaults or in inherit mode
	 */
	JCheckBox i_email_event = new JCheckBox();
	/**
	 * Holds the user's password
	 */
	JPasswordField password_field = new JPasswordField();
	/**
	 * Selected when the password is the auto-set-on-login marker
	 */
	JCheckBox auto_set_pass = new JCheckBox();
	/**
	 * Holds the username value
	 */
	JTextField username_field = new JTextField();
	/**
	 * The inherit or reset to defaults for the root directory and directory list
	 */
	JCheckBox i_dir = new JCheckBox();
	/**
	 * The number of seconds a user is allowed to remain logged in for
	 */
	JTextField max_login_time_field = new JTextField();
	/**
	 * The number of seconds a user is allowed to remain idle for
	 */
	JTextField max_idle_time_field = new JTextField();
	/**
	 * The number of bytes per second the user will be allowed to upload, up to any server bandwidth limit
	 */
	JTextField speed_limit_upload_field = new JTextField();
	/**
	 * The number of bytes per second the user will be allowed to download, up to any server bandwidth limit
	 */
	JTextField speed_limit_download_field = new JTextField();
	/**
	 * The inherit or reset to defaults for max login time allowed for a user
	 */
	JCheckBox i_max_login_time = new JCheckBox();
	/**
	 * The inherit or reset to defaults for max idle time allowed for a user's session
	 */
	JCheckBox i_max_idle_time = new JCheckBox();
	/**
	 * The inherit or reset to defaults for speed limit upload per user
	 */
	JCheckBox i_speed_limit_upload = new JCheckBox();
	/**
	 * The inherit or reset to defaults for speed limit download per user
	 */
	JCheckBox i_speed_limit_download = new JCheckBox();
	/**
	 * The value of the user's ratio, that being upload to download
	 */
	JTextField ratio_field = new JTextField();
	/**
	 * The inherit or reset to defaults for the user ratio
	 */
	JCheckBox i_ratio = new JCheckBox();
	/**
	 * Whether the user's ratio setting is permanent
	 */
	JCheckBox ratio_field_permanent = new JCheckBox();
	/**
	 * The maximum number of bytes the user is allowed to download
	 */
	JTextField max_download_amount_field = new JTextField();
	/**
	 * The inherit or reset to defaults for the max download allowed per user
	 */
	JCheckBox i_max_download_amount = new JCheckBox();
	/**
	 * The inherit or reset to defaults for MacBinary features.
	 */
	JCheckBox i_macb_on = new JCheckBox();
	/**
	 * Enables the MacBinary encoding if set to true, false otherwise
	 */
	JCheckBox macb_on_checkbox = new JCheckBox();
	/**
	 * The inherit or reset to defaults for account expiration dates
	 */
	JCheckBox i_account_expire = new JCheckBox();
	/**
	 * The setting for partial download allowances/disallowances
	 */
	JCheckBox partial_download_checkbox = new JCheckBox();
	/**
	 * The setting for deletion of the account at specified date
	 */
	JCheckBox account_expire_delete = new JCheckBox();
	/**
	 * The inherit or reset to defaults for partial download allowances/disallowances
	 */
	JCheckBox i_partial_download = new JCheckBox();
	/**
	 * Enables the MacBinary encoding forced on mode for all files downloaded by user if set to true, false otherwise
	 */
	JCheckBox macb_always_checkbox = new JCheckBox();
	/**
	 * The inherit or reset to defaults for partial file purging per user allowances/disallowances
	 */
	JCheckBox i_purge_partial = new JCheckBox();
	/**
	 * The number of days before each partial file, per user, is purged
	 */
	JTextField purge_partial_days_field = new JTextField();
	/**
	 * The inherit or reset to defaults for file purging per user allowances/disallowances
	 */
	JCheckBox i_purge = new JCheckBox();
	/**
	 * The number of days before each file, per user is purged
	 */
	JTextField purge_days_field = new JTextField();
	/**
	 * The directory purged partial files are moved to instead of being deleted
	 */
	JTextField purge_partial_move_to_field = new JTextField();
	/**
	 * Set to true to delete files that are partials after the allotted number of days, false otherwise
	 */
	JCheckBox purge_partial_delete_checkbox = new JCheckBox();
	/**
	 * Set to true to delete files after the allotted number of days, false otherwise
	 */
	JCheckBox purge_delete_checkbox = new JCheckBox();
	/**
	 * The directory purged files are moved to instead of being deleted
	 */
	JTextField purge_move_to_field = new JTextField();
	/**
	 * Inherit or reset to defaults for the IRC features
	 */
	JCheckBox i_irc = new JCheckBox();
	/**
	 * The IRC pass setting for the user
	 */
	JCheckBox irc_pass_c = new JCheckBox();
	/**
	 * The inherit or reset to defaults for the calculate real sizes feature
	 */
	JCheckBox i_dir_calc = new JCheckBox();
	/**
	 * Allow/disallow feature for the real sizes of folders to be calculated
	 */
	JCheckBox dir_calc_c = new JCheckBox();
	/**
	 * A flag that turns the MacBinary encoding forced to off for all files downloaded by user if set to true, false otherwise
	 */
	JCheckBox macb_always_d_checkbox = new JCheckBox();
	/**
	 * The minimum speed per user to allow downloads to take place on the server within.
	 */
	JTextField min_download_speed_field = new JTextField();
	/**
	 * The inherit or reset to defaults for minimum speed limiting per user download
	 */
	JCheckBox i_min_download_speed = new JCheckBox();
	/**
	 * The inherit value for the allowed days of the week of the user
	 */
	JCheckBox i_day_of_week_allow = new JCheckBox();
	/**
	 * The inherit value for the IP restrictions for the user to login
	 */
	JCheckBox i_ip_list = new JCheckBox();
	/**
	 * The maximum number of logins allowed for the user
	 */
	JTextField max_logins_field = new JTextField();
	/**
	 * The inherit or reset to defaults for the maximum number of logins of the user
	 */
	JCheckBox i_max_logins = new JCheckBox();
	/**
	 * The maximum number of logins allowed per IP address
	 */
	JTextField max_logins_ip_field = new JTextField();
	/**
	 * The inherit or reset to defaults for the maximum number of logins per IP address, also used for the auto kick setting
	 */
	JCheckBox i_max_logins_ip = new JCheckBox();
	/**
	 * The day of the week 1 allowance for the user to login or not.
	 */
	JCheckBox day_of_week1 = new JCheckBox();
	/**
	 * The day of the week 2 allowance for the user to login or not.
	 */
	JCheckBox day_of_week2 = new JCheckBox();
	/**
	 * The day of the week 3 allowance for the user to login or not.
	 */
	JCheckBox day_of_week3 = new JCheckBox();
	/**
	 * The day of the week 4 allowance for the user to login or not.
	 */
	JCheckBox day_of_week4 = new JCheckBox();
	/**
	 * The day of the week 5 allowance for the user to login or not.
	 */
	JCheckBox day_of_week5 = new JCheckBox();
	/**
	 * The day of the week 6 allowance for the user to login or not.
	 */
	JCheckBox day_of_week6 = new JCheckBox();
	/**
	 * The day of the week 7 allowance for the user to login or not.
	 */
	JCheckBox day_of_week7 = new JCheckBox();
	/**
	 * The auto kick setting for the per IP address login limit
	 */
	JCheckBox logins_ip_auto_kick_c = new JCheckBox();

	/**
	 * The inherit or reset to defaults for the ignore max logins setting
	 */
	JCheckBox i_ignore_max_logins = new JCheckBox();
	/**
	 * When set to true, all login limits for a user/ip address on the server by that user will be ignored
	 */
	JCheckBox ignore_max_logins_c = new JCheckBox();

	/**
	 * The root directory of the user's file data
	 */
	JTextField root_dir_field = new JTextField();

	/**
	 * The inherit or reset to defaults for the welcome message
	 */
	JCheckBox i_welcome_message = new JCheckBox();
	/**
	 * The welcome message field for this user
	 */
	JEditorPane welcome_message_field = new JEditorPane();

	/**
	 * The allow version site command setting
	 */
	JCheckBox s_version = new JCheckBox();
	/**
	 * The allow site users output command
	 */
	JCheckBox s_users = new JCheckBox();
	/**
	 * The site kick allow setting
	 */
	JCheckBox s_kick = new JCheckBox();
	/**
	 * The site kickban allow setting
	 */
	JCheckBox s_kickban = new JCheckBox();
	/**
	 * The site pass allow setting
	 */
	JCheckBox s_pass = new JCheckBox();
	/**
	 * Allow site zip command functions for this user
	 */
	JCheckBox s_zip = new JCheckBox();
	/**
	 * The ability to disappear from detection of site users command
	 */
	JCheckBox s_invisible = new JCheckBox();
	/**
	 * Whether the user can issue a site quit command or not for their own session
	 */
	JCheckBox s_quit = new JCheckBox();

	/**
	 * Turns inherit on/off for the site settings
	 */
	JCheckBox i_site = new JCheckBox();

	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca1 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca0 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca2 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca3 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca5 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca6 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca7 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca8 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca9 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca4 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca10 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca11 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca12 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca13 = new JCheckBox();
	/**
	 * Site permission; its action command is added to the site settings when selected
	 */
	JCheckBox ca14 = new JCheckBox();
	/**
	 * Operator rights; its action command is added to the site settings when selected
	 */
	JCheckBox i_op = new JCheckBox();
	/**
	 * Invite rights; its action command is added to the site settings when selected
	 */
	JCheckBox i_invite = new JCheckBox();
	/**
	 * The currently active user data in an internal properties object
	 */
	Properties user = null;

	public void update_user_with_inherit() {
		String i = "i*";
		String add_str = "";
		user.put("username",username_field.getText());
		// The password is stored encoded, but the auto-set marker check below compares the plain
		// field text. The checkbox mirrors the marker and is not written to user here.
		user.put("password",common_code.encode_pass(password_field.getText()));
		if (password_field.getText().equals("-AUTO-SET-ON-LOGIN-")) {
			auto_set_pass.setSelected(true);
		} else {
			auto_set_pass.setSelected(false);
		} // if
		user.put("email",email_field.getText());
		if (i_dir.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("root_dir",add_str + root_dir_field.getText());
		if (i_max_logins.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("max_logins",add_str + max_logins_field.getText());
		if (i_max_logins_ip.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("max_logins_ip",add_str + max_logins_ip_field.getText());
		if (i_irc.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		// Booleans are concatenated as "true" or "false", so an inherited one is stored as
		// "i*true" or "i*false".
		user.put("irc_pass",add_str + irc_pass_c.isSelected());
		if (i_dir_calc.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("dir_calc",add_str + dir_calc_c.isSelected());

		// Auto kick has no inherit box of its own. It follows i_max_logins_ip, so inheriting the
		// per-IP login limit also inherits auto kick.
		if (i_max_logins_ip.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("logins_ip_auto_kick",add_str + logins_ip_auto_kick_c.isSelected());

		if (i_max_login_time.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("max_login_time",add_str + max_login_time_field.getText());
		// All three partial-purge keys share the i_purge_partial flag and are inherited or kept
		// together.
		if (i_purge_partial.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_partial_days",add_str + purge_partial_days_field.getText());
		if (i_purge_partial.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_partial_delete",add_str + purge_partial_delete_checkbox.isSelected());
		if (i_purge_partial.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_partial_move_to",add_str + purge_partial_move_to_field.getText());

		// The three purge keys likewise share the i_purge flag.
		if (i_purge.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_days",add_str + purge_days_field.getText());
		if (i_purge.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_delete",add_str + purge_delete_checkbox.isSelected());
		if (i_purge.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("purge_move_to",add_str + purge_move_to_field.getText());

		if (i_max_idle_time.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("max_idle_time",add_str + max_idle_time_field.getText());
		if (i_ignore_max_logins.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("ignore_max_logins",add_str + ignore_max_logins_c.isSelected());
		if (i_require_encryption.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("require_encryption",add_str + require_encryption_c.isSelected());

		if (i_speed_limit_upload.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("speed_limit_upload",add_str + speed_limit_upload_field.getText());
		if (i_speed_limit_download.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("speed_limit_download",add_str + speed_limit_download_field.getText());
		if (i_ratio.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("ratio",add_str + ratio_field.getText());
		if (i_account_expire.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		// The expiry value comes from account_expire_field_str rather than from a text field on
		// the form.
		user.put("account_expire",add_str + account_expire_field_str);

		// The byte counters are always stored as the user's own values and never take the inherit
		// prefix.
		user.put("user_bytes_sent",String.valueOf(user_bytes_sent));
		user.put("user_bytes_received",String.valueOf(user_bytes_received));

		// These two flags have no inherit checkbox and are always stored as plain "true" or
		// "false".
		user.put("ratio_field_permanent",(ratio_field_permanent.isSelected() == true) ? "true" : "false");
		user.put("account_expire_delete",(account_expire_delete.isSelected() == true) ? "true" : "false");

		if (i_max_download_amount.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("max_download_amount",add_str + max_download_amount_field.getText());
		if (i_min_download_speed.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("min_download_speed",add_str + min_download_speed_field.getText());

		// CR and LF become the two-character sequences \r and \n, so the stored value holds no
		// line breaks. Code reading it back has to undo the same escaping to get the breaks back.
		String wMsg = welcome_message_field.getText();
		wMsg = common_code.replace_str(wMsg,"\r","\\r");
		wMsg = common_code.replace_str(wMsg,"\n","\\n");
		if (i_welcome_message.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("welcome_message",add_str + wMsg);

		if (i_day_of_week_allow.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		// The digits of the selected days are joined in order, so days 1, 3 and 7 give "137". No
		// days selected gives an empty value, or just "i*" when inherited.
		user.put("day_of_week_allow",add_str + (day_of_week1.isSelected() == true ? "1" : "") + (day_of_week2.isSelected() == true ? "2" : "") + (day_of_week3.isSelected() == true ? "3" : "") + (day_of_week4.isSelected() == true ? "4" : "") +
		         (day_of_week5.isSelected() == true ? "5" : "") + (day_of_week6.isSelected() == true ? "6" : "") + (day_of_week7.isSelected() == true ? "7" : ""));

		// macb flags...
		if (i_macb_on.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		// The three MacBinary keys all follow the single i_macb_on flag.
		user.put("macbinary_enabled", add_str + macb_on_checkbox.isSelected());
		if (i_macb_on.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("macbinary_always_enabled", add_str + macb_always_checkbox.isSelected());
		if (i_macb_on.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("macbinary_always_disabled", add_str + macb_always_d_checkbox.isSelected());
		if (i_partial_download.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("partial_download",add_str + partial_download_checkbox.isSelected());

		// The eight fixed site flags are always written as NAME:0: or NAME:1:, in this order. The
		// other checkboxes add their action command only when selected. For example, only version
		// and users selected gives "VERSION_S:1:USERS_S:1:KICK_S:0:..." and so on through
		// QUIT_S:0:. The whole string, not each token, takes the inherit prefix.
		String site_text = "";
		site_text += (s_version.isSelected()==true) ? "VERSION_S:1:" : "VERSION_S:0:";
		site_text += (s_users.isSelected()==true) ? "USERS_S:1:" : "USERS_S:0:";
		site_text += (s_kick.isSelected()==true) ? "KICK_S:1:" : "KICK_S:0:";
		site_text += (s_kickban.isSelected()==true) ? "KICKBAN_S:1:" : "KICKBAN_S:0:";
		site_text += (s_pass.isSelected()==true) ? "PASS_S:1:" : "PASS_S:0:";
		site_text += (s_zip.isSelected()==true) ? "ZIP_S:1:" : "ZIP_S:0:";
		site_text += (s_invisible.isSelected()==true) ? "HIDE_S:1:" : "HIDE_S:0:";
		// s_search's command falls between HIDE_S and QUIT_S, so the token order is not grouped by
		// kind.
		site_text += (s_search.isSelected()==true) ? s_search.getActionCommand() : "";
		site_text += (s_quit.isSelected()==true) ? "QUIT_S:1:" : "QUIT_S:0:";
		site_text += (i_op.isSelected()==true) ? i_op.getActionCommand() : "";
		site_text += (i_search.isSelected()==true) ? i_search.getActionCommand() : "";
		site_text += (i_invite.isSelected()==true) ? i_invite.getActionCommand() : "";
		site_text += (ca0.isSelected()==true) ? ca0.getActionCommand() : "";
		site_text += (ca1.isSelected()==true) ? ca1.getActionCommand() : "";
		site_text += (ca2.isSelected()==true) ? ca2.getActionCommand() : "";
		site_text += (ca3.isSelected()==true) ? ca3.getActionCommand() : "";
		site_text += (ca4.isSelected()==true) ? ca4.getActionCommand() : "";
		site_text += (ca5.isSelected()==true) ? ca5.getActionCommand() : "";
		site_text += (ca6.isSelected()==true) ? ca6.getActionCommand() : "";
		site_text += (ca7.isSelected()==true) ? ca7.getActionCommand() : "";
		site_text += (ca8.isSelected()==true) ? ca8.getActionCommand() : "";
		site_text += (ca9.isSelected()==true) ? ca9.getActionCommand() : "";
		site_text += (ca10.isSelected()==true) ? ca10.getActionCommand() : "";
		site_text += (ca11.isSelected()==true) ? ca11.getActionCommand() : "";
		site_text += (ca12.isSelected()==true) ? ca12.getActionCommand() : "";
		site_text += (ca13.isSelected()==true) ? ca13.getActionCommand() : "";
		site_text += (ca14.isSelected()==true) ? ca14.getActionCommand() : "";


		if (i_site.isSelected() == true) {
			add_str = i;
		} else {
			add_str = "";
		} // if
		user.put("site",add_str + site_text);

		// Email event and IP list inheritance are stored as separate "1"/"0" keys instead of as a
		// prefix on a value.
		if (i_email_event.isSelected() == true) {
			user.put("inherit_email_event","1");
		} else {
			user.put("inherit_email_event","0");
		} // if

		if (i_ip_list.isSelected() == true) {
			user.put("inherit_ip_restrictions","1");
		} else {
			user.put("inherit_ip_restrictions","0");
		} // if

		// Each list entry is parsed as one type character followed by "start,stop", so "Xa,b"
		// gives type "X", start_ip "a" and stop_ip "b". An empty entry, or one without a comma,
		// throws here. That abandons the rest of this method, so inherit_dirs and dirs are not
		// written.
		Vector ip_list = new Vector();
		for (int x = 0; x < ip_restrictions_model.size(); x++) {
			Properties ip_data = new Properties();
			String ip_str = ip_restrictions_model.elementAt(x).toString();
			ip_data.put("type",String.valueOf(ip_str.charAt(0)));
			ip_data.put("start_ip",ip_str.substring(1,ip_str.indexOf(",")));
			ip_data.put("stop_ip",ip_str.substring(ip_str.indexOf(",") + 1));
			ip_list.addElement(ip_data);
		} // for

		// The list is stored as a Vector of Properties, not a string, and it is rebuilt whether or
		// not the IP list is inherited. The inherit state travels separately in
		// inherit_ip_restrictions.
		user.put("ip_restrictions",ip_list);
		// Besides recording inherit_dirs, this enables or disables the directory editing controls
		// to match. The dirs list is stored either way.
		if (i_dir.isSelected() == true) {
			user.put("inherit_dirs","1");
			dirs_off();
		} else {
			user.put("inherit_dirs","0");
			dirs_on();
		} // if
		user.put("dirs",dir_list);

	} // update_user_with_inherit



	/**
	 * Each inherit checkbox handler saves the form with the new inherit state and then redraws it
	 * from user. Any exception is swallowed. If the save fails partway, user keeps whatever keys
	 * were already written and the form is not refreshed.
	 */
	public void i_dirActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_dirActionPerformed

	public void i_max_login_timeActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_max_login_timeActionPerformed


	public void i_max_idle_timeActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_max_idle_timeActionPerformed

	public void i_ignore_max_loginsActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_ignore_max_loginsActionPerformed


	public void i_require_encryptionActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_require_encryptionActionPerformed

	public void i_email_eventActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_email_eventActionPerformed

	public void i_speed_limit_uploadActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_speed_limit_uploadActionPerformed

	public void i_speed_limit_downloadActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_speed_limit_downloadActionPerformed

	public void i_ratioActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_ratioActionPerformed

	public void i_max_download_amountActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_max_download_amountActionPerformed

	public void i_min_download_speedActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_min_download_speedActionPerformed

	public void i_adminActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_adminActionPerformed

	public void i_macb_onActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_macb_onActionPerformed

	public void i_partial_downloadActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_partial_downloadActionPerformed

	public void i_account_expireActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_account_expireActionPerformed

	public void i_max_loginsActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_max_loginsActionPerformed

	public void i_max_logins_ipActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_max_logins_ipActionPerformed

	public void i_day_of_week_allowActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_day_of_week_allowActionPerformed

	public void i_ip_listActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_ip_listActionPerformed

	public void i_welcome_messageActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_welcome_messageActionPerformed

	public void i_siteActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_siteActionPerformed

	public void i_purgeActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_purgeActionPerformed

	public void i_purge_partialActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_purge_partialActionPerformed

	public void i_dir_calcActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_dir_calcActionPerformed

	public void i_ircActionPerformed(ActionEvent e) {
		try {
			update_user_with_inherit();
			refresh_items();
		} catch (Exception E) {
		} // try

	} // i_ircActionPerformed


	/**
	 * A double click shows the plain-text password in a dialog, but only while the password field
	 * is enabled.
	 */
	public void jPasswordLabelMouseClicked(MouseEvent e) {
		if ((e.getClickCount() == 2) && (password_field.isEnabled() == true)) {
			JOptionPane.showMessageDialog(null,password_field.getText(),"Password Revealed:",JOptionPane.ERROR_MESSAGE);
		} // if
	} // jPasswordLabelMouseClicked

	/**
	 * Reacts to a change in the time list selection. The event argument is not read, so null is
	 * accepted. While disable_time_update is true, this method does nothing.
	 */
	public void do_time_update(MouseEvent e) {
		if (disable_time_update == false) {
			// With nothing selected, the tabs are disabled and user is cleared. Only the time list
			// and its edit button stay usable, and the inherit handlers then fail on the null
			// user.
			if (time_list.getSelectedIndices().length == 0) {
				tabs_off();
				time_list.setEnabled(true);
				time_edit_button.setEnabled(true);
				user = null;
			} else {
				// The previous remote lister is killed before its replacement is created, so only
				// one is active.
				ut.remote_lister.kill(); // kill the previous connection to remote server.
				if (fake_server == true) {
					ut.remote_lister = new remote_handler(remoteActivity,true,user_manager_incoming_queue, ut.client_queue);
				} else {
					ut.remote_lister = new remote_handler(remoteActivity,false);
				} // if
				// save_data runs before times is replaced, so it still sees the selection that was
				// active before this change.
				save_data();
				times = time_list.getSelectedIndices();
				tabs_on();
				if (fake_server == true) {
					// Only the first selected index is loaded into the form, even when several are
					// selected.
					user = ut.remote_get_user(server,username_field.getText(),times[0]);
				} else {
					user = plugin_obj.read_user(server,username_field.getText(),times[0],server_path);
				} // if
				refresh_items();
			} // if
		} // if
	} // do_time_update

	/**
	 * Selects every entry in the time list. The indices read at the start are discarded and
	 * replaced by 0 through size minus 1, so 4 entries give {0,1,2,3}. An empty list produces an
	 * empty array, which clears the selection.
	 */
	public void turn_all_on() {
		int saved_selection[] = time_list.getSelectedIndices();

		saved_selection = new int[time_listing.getSize()];
		for (int x = 0; x < saved_selection.length; x++) {
			saved_selection[x] = x;
		} // for

		time_list.setSelectedIndices(saved_selection);

	}  // turn_all_on

	/**
	 * The flag makes do_time_update skip any call made while the whole list is selected at once.
	 * The single explicit call afterwards then handles the final selection. If turn_all_on throws,
	 * the flag stays true and later updates are skipped.
	 */
	public void all_on_buttonActionPerformed(ActionEvent e)  {
		try {
			disable_time_update = true;
			turn_all_on();
			disable_time_update = false;
			do_time_update(null);
		} catch (Exception E) {} // try

	} // all_on_buttonActionPerformed

} // UserManager
