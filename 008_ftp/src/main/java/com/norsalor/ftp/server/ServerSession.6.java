package com.norsalor.ftp.server;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

class ServerSession implements Runnable {
    public Properties user = null;
    public int user_time_index = 0;
    public String listen_ip_port = "lookup_21";
    public String listen_ip = "0.0.0.0";
    public String current_user = "";
    public String current_password = "";
    public String user_ip = "0.0.0.0";
    String CRLF = "\r\n";
    public String current_dir = "/";
    StringBuffer log_file = new StringBuffer();
    public boolean user_logged_in = false;
    public boolean not_done = true;
    public long ratio_bytes_sent = 0L;
    public long ratio_bytes_received = 0L;
    public int user_number = 0;
    public int user_port = 0;
    public boolean macbinary_enabled = false;
    Thread max_time_thread = null;
    Thread this_thread = null;
    common common_code = new common(false);
    ServerStatus server_status_frame = null;
    remote_handler rh = null;
    public Vector failed_commands = new Vector();
    Properties server_item = null;
    Properties linked_server = null;

    public int get_quota(String the_dir) throws Exception {
        try {
            Properties item = get_real_parent((Vector)user.get("dirs"), the_dir);
            if (item.getProperty("privs", "").indexOf("q") < 0) {
                return -12345;
            }
            String data = item.getProperty("privs", "");
            data = data.substring(data.indexOf("q") + 1);
            if (data.startsWith("*")) {
                data = data.substring(1);
            }
            return Integer.parseInt(data);
        } catch (Exception e) {
            if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
        }
        return -12345;
    }

    public void set_quota(String the_dir, int quota_val) throws Exception {
        try {
            Properties item = get_real_parent((Vector)user.get("dirs"), the_dir);
            if (item.getProperty("privs", "").indexOf("q") >= 0) {
                String data = item.getProperty("privs", "");
                data = data.substring(0, data.indexOf("q"));
                if (data.startsWith("*")) {
                    data = data.substring(1);
                }
                data = data + "q" + quota_val;
                item.put("privs", data);
                user.put("user_needs_save", "true");
            }
        } catch (Exception e) {
            if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
        }
    }

    public Properties get_real_parent(Vector dir_list, String path) {
        if (!path.endsWith("/")) path = all_but_last(path);
        Properties return_item = null;

        do {
        for (int x = 0; x < dir_list.size(); x += 1) {
            Properties item = (Properties) dir_list.elementAt(x);
            String search = item.getProperty("dir") + item.getProperty("name") + ((path.endsWith("/"))?"/":"");
            if ((rh.translate_dir(path, dir_list).equals(search)) && (item.getProperty("type").equals("R"))) {
                return_item = item;
                return return_item;
            }
        }
        path = all_but_last(path);
        } while (!path.equals("/"));
        return return_item;
    }

    public boolean verify_user(String the_user, String the_password) {
        user = null;
        user_time_index = common_code.get_time_index();
        try {
            user_time_index = server_status_frame.user_manager_obj.get_real_user_time_index(listen_ip_port, the_user, user_time_index);
        } catch (NullPointerException ex) { // didn't find user
            user_time_index = 0;
        }

        try { // try to get a user named the_user
            user = server_status_frame.user_manager_obj.get_user(listen_ip_port, the_user, user_time_index);
        } catch (Exception e) {
        }

        if (user != null) { // if we found one
            if (( (SG("username").toUpperCase().equals(the_user.toUpperCase())) && (common_code.decode_pass(SG("password")).equals(the_password)) )) { // normal user login
                return true;
            }
            else if (( (SG("username").toUpperCase().equals(the_user.toUpperCase())) && (common_code.decode_pass(SG("password")).equals("-AUTO-SET-ON-LOGIN-")) )) { // autoset user name/pass on login
                synchronized(server_status_frame.user_manager_obj) {
                    server_status_frame.user_manager_obj.put_in_user(the_user, "password", common_code.encode_pass(the_password));
                }
                try {
                    user = server_status_frame.user_manager_obj.get_user(listen_ip_port, the_user, user_time_index);
                } catch (Exception e) {
                }
                return true;
            }
            else if (( (SG("username").toUpperCase().equals(the_user.toUpperCase())) && (the_user.toUpperCase().equals("ANONYMOUS")) )) { // anonymous login
                return true;
            }
            else if (( (SG("username").toUpperCase().equals(the_user.toUpperCase())) && (common_code.decode_pass(SG("password")).equals(common_code.url_decode(the_password))) )) { // url encoded password
                return true;
            }
        }
        else { // not a normal user.
            try {
                Vector pluginList = common_code.getPlugins(server_status_frame.pluginCache);
                for (int x = 0; x < pluginList.size(); x++) {
                    Properties p = new Properties();
                    setPluginExtraInfo(p);
                    Properties newUser = ((BGFTP_PluginInterface)pluginList.elementAt(x)).doLogin(the_user, the_password, server_status_frame.server_settings, p);
                    if (newUser != null) {
                        user = newUser;
                    }
                    user_time_index = common_code.get_time_index();
                }
            }
            catch (Exception e) {
            }

            if (user != null) {
                return true;
            }
            user_time_index = common_code.get_time_index();

            try { // fall back to the template user
                user_time_index = server_status_frame.user_manager_obj.get_real_user_time_index(listen_ip_port, "template", user_time_index);
                user = server_status_frame.user_manager_obj.get_user(listen_ip_port, "template", user_time_index);
            } catch (NullPointerException ex) { // didn't find user
                user_time_index = 0;
            }

            if (user != null) { // got something!
                user = (Properties)user.clone();
                Vector dir_list = (Vector)user.get("dirs");
                dir_list = (Vector)dir_list.clone();
                for (int x = 0; x < dir_list.size(); x++) {
                    Properties item = (Properties)dir_list.elementAt(x);
                    item = (Properties)item.clone();
                    if (((item.getProperty("type", "").equals("RD"))) && (item.getProperty("user", "").equals("%user%"))) {
                        item.put("user", the_user);
                    }
                    if (((item.getProperty("type", "").equals("RD"))) && (common_code.decode_pass(item.getProperty("pass", "")).equals("%pass%"))) {
                        item.put("pass", common_code.encode_pass(the_password));
                    }
                    if ((item.getProperty("type", "").equals("RD"))) {
                        Vector listing = (Vector)item.get("more_items");
                        for (int xx = 0; xx < listing.size(); xx++) {
                            Properties item2 = (Properties)listing.elementAt(xx);
                            item2 = (Properties)item2.clone();
                            if (((item2.getProperty("user", "").equals("%user%")) )) {
                                item2.put("user", the_user);
                            }
                            if (((common_code.decode_pass(item2.getProperty("pass", "")).equals("%pass%")) )) {
                                item2.put("pass", common_code.encode_pass(the_password));
                            }
                            listing.setElementAt(item2, xx);
                        }
                    }
                    dir_list.setElementAt(item, x);
                }
                return true;
            }
        }
        return false;
    }

    public void add_log(String log_data, String check_data) {
        if ((log_data.indexOf("WROTE: *220-") >= 0) || (log_data.indexOf("WROTE: *230-") >= 0)) {
            return;
        }
        log_data = "!" + new Date().toString() + "!  " + log_data.trim();
        Log.info(getClass(), log_data);
    }

    private class doEvents implements Runnable {
        String log_data = "";
        String the_event = "";
        String the_dir = "";

        public void run() {
            if (user != null) {
                try {
                    if (user.get("email_event") != null) {
                        server_status_frame.event_actions_user(log_data, thisSession, (Vector)user.get("email_event"), the_event, the_dir);
                    }
                } catch (Exception e) {
                }
                try { // do server level section
                    server_status_frame.event_actions_user(log_data, thisSession, server_status_frame.events, the_event, the_dir);
                } catch (Exception e2) {
                }
            }
        }

        public doEvents(String log_data, String the_event, String the_dir) {
            this.log_data = log_data;
            this.the_event = the_event;
            this.the_dir = the_dir;
        }
    }

    public void do_event(String log_data, String check_data, String the_dir) {
        log_data = "!" + new Date().toString() + "! [" + user_number + ":" + current_user + ":" + user_ip + "] WROTE: *" + log_data.trim() + "*" + CRLF;
        (new Thread(new doEvents(log_data, check_data, the_dir))).start();
    }

    public boolean login_user_pass() throws Exception {
        boolean auto_kicked = false;
        boolean stripped_char = false;
        if (current_user.startsWith("!")) {
            current_user = current_user.substring(1);
            stripped_char = true;
        }
        if (verify_user(current_user, current_password)) {
            if (user.get("ip_list") != null) {
                String ips = ((String)user.getProperty("ip_list")).trim() + CRLF;
                ips = common_code.replace_str(ips, "\r", "~");
                StringTokenizer get_em = new StringTokenizer(ips, "~");
                int num_to_do = get_em.countTokens();
                Vector ip_list = new Vector();
                try {
                    for (int x = 0; x < num_to_do; x++) {
                        String ip_str = get_em.nextToken().trim();
                        Properties ip_data = new Properties();
                        ip_data.put("type", String.valueOf(ip_str.charAt(0)));
                        ip_data.put("start_ip", ip_str.substring(1, ip_str.indexOf(",")));
                        ip_data.put("stop_ip", ip_str.substring(ip_str.indexOf(",") + 1));
                        ip_list.addElement(ip_data);
                    }
                } catch (Exception e) {
                    if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
                }
                user.put("ip_restrictions", ip_list);
                user.remove("ip_list");
            }
            if((server_status_frame.count_users_ip(this) > IG("max_logins_ip")) && (IG("max_logins_ip") != 0) && BG("logins_ip_auto_kick")) { // auto kick
                auto_kicked = server_status_frame.kill_first_same_name_same_ip(this);
                Thread.sleep(5000);
                verify_user(current_user, current_password);
            }
            if (stripped_char) {
                stripped_char = server_status_frame.kill_same_name_same_ip(this);
            }

            if (IG("max_logins") < 0) { // account disabled
                not_done = write_command("421", "%account_disabled%" + CRLF + "Control connection closed.");
                user_logged_in = false;
            }
            else if ((server_status_frame.IG("logged_in_users") >= (server_status_frame.IG("max_users") + 1)) && (!BG("ignore_max_logins"))) { // too many users on the current server, act like your not logged in.
                not_done = write_command("421", "%max_users_server%" + CRLF + "Control connection closed.");
                user_logged_in = false;
            }
            else if (!common_code.check_ip((Vector)user.get("ip_restrictions"), user_ip)) { // ip restricted act like your not logged in.
                not_done = write_command("550", "%bad_ip%");
                user_logged_in = false;
            }
            else if (server_status_frame.IG("logged_in_users") >= (server_status_frame.IG("max_max_users") + 1)) { // server got more users on it then all servers combined.
                not_done = write_command("421", "%max_max_users_server%" + CRLF + "Control connection closed.");
                user_logged_in = false;
            }
            else if(!common_code.check_day_of_week(server_status_frame.SG("day_of_week_allow"), new Date())) { // server not allowed to access right now
                not_done = write_command("530", "%day_restricted%" + CRLF + "Control connection closed.");
                user_logged_in = false;
            }
            else if(!common_code.check_day_of_week(SG("day_of_week_allow"), new Date())) { // user not allowed to access right now
                not_done = write_command("530", "%user_day_restricted%" + CRLF + "Control connection closed.");

                user_logged_in = false;
            }
            else if((server_status_frame.count_users_ip(this) > IG("max_logins_ip")) && (IG("max_logins_ip") != 0) && (!auto_kicked) && (!stripped_char)) { // too many logins from this IP
                not_done = write_command("421", "%max_simultaneous_connections_ip%" + CRLF + "Control connection closed.");

                user_logged_in = false;
            }
            else if(server_status_frame.count_users(this) > IG("max_logins") && IG("max_logins") != 0 && !stripped_char) { // normal user login count
                not_done = write_command("421", "%max_simultaneous_connections%" + CRLF + "Control connection closed.");
                user_logged_in = false;
            }
            else if(!SG("account_expire").equals("0") && (common_code.check_date_expired_roll(SG("account_expire")))) { // expired account.
                    if (BG("account_expire_delete")) {
                        try {
                            server_status_frame.user_manager_obj.delete_user(listen_ip_port, current_user);
                        } catch (NullPointerException e) {
                        }
                        not_done = write_command("530", "%account_expired_deleted%");
                        failed_commands.addElement(String.valueOf(new Date().getTime()));
                    } else {
                        not_done = write_command("530", "%account_expired%");
                        failed_commands.addElement(String.valueOf(new Date().getTime()));
                    }
                    user_logged_in = false;
            }
            else { // if valid
                // rolling expiration: push the expire date forward by the configured days and hours
                if (SG("account_expire").indexOf(":") >= 0) {
                    String dateText = SG("account_expire");
                    int loc = dateText.indexOf(":");
                    String rollingDays = "0";
                    String rollingHours = "0";
                    rollingDays = dateText.substring(loc + 1, dateText.indexOf(":", loc + 1));
                    rollingHours = dateText.substring((dateText.indexOf(":", loc + 1) + 1));
                    int days = Integer.parseInt(rollingDays);
                    int hours = Integer.parseInt(rollingHours);
                    Calendar the_date = new GregorianCalendar();
                    the_date.setTime(new Date());
                    the_date.add(Calendar.DAY_OF_MONTH, days);
                    the_date.add(Calendar.HOUR, hours);
                    dateText = the_date.getTime().getTime() + ":" + days + ":" + hours;
                    synchronized (server_status_frame.user_manager_obj) {
                        server_status_frame.user_manager_obj.put_in_user(current_user, "account_expire", dateText);
                    }
                    user.put("account_expire", dateText);
                }

                String login_message = "";
                if (auto_kicked) {
                    login_message += "First user with same name, same IP, was autokicked." + CRLF;
                }
                if (stripped_char) {
                    login_message += "Previous sessions were kicked." + CRLF;
                }

                server_status_frame.set_user_pointer(this, user_number, current_user);
                try {
                    not_done = write_command("230", (login_message).trim() + CRLF + server_status_frame.change_vars_to_values(SG("welcome_message"), this).trim() + CRLF + "%PASS%");
                } catch (Exception e) {
                    if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
                }
                user_logged_in = true;
                macbinary_enabled = BG("macbinary_enabled");
                rh = new remote_handler(log_file, macbinary_enabled);
                rh.turn_off_caching();
                common_code = new common(macbinary_enabled);
                if (SG("site").indexOf("*web_admin*") >= 0) {
                    Vector theDirList = (Vector)user.get("dirs");
                    Properties dirs = new Properties();
                    dirs.put("dir", "/");
                    dirs.put("name", "admin.html");
                    dirs.put("privs", "-rvh");
                    dirs.put("type", "R");
                    dirs.put("data", "admin.html");
                    theDirList.addElement(dirs);
                    dirs = new Properties();
                    dirs.put("dir", "/");
                    dirs.put("name", "BGFTP.jar");
                    dirs.put("privs", "-rvh");
                    dirs.put("type", "R");
                    dirs.put("data", "BGFTP.jar");
                    theDirList.addElement(dirs);
                    dirs = new Properties();
                    dirs.put("dir", "/");
                    dirs.put("name", "admin.html");
                    dirs.put("privs", "");
                    dirs.put("ip", "local");
                    dirs.put("root_dir", "WebInterface/");
                    dirs.put("type", "RD");
                    dirs.put("load", "false");
                    dirs.put("redundant", "false");
                    Properties item2 = (Properties)dirs.clone();
                    item2.put("more_items", "");
                    Vector theListing = new Vector();
                    theListing.addElement(item2);
                    dirs.put("more_items", theListing);
                    theDirList.addElement(dirs);
                    dirs = new Properties();
                    dirs.put("dir", "/");
                    dirs.put("name", "BGFTP.jar");
                    dirs.put("privs", "");
                    dirs.put("ip", "local");
                    dirs.put("root_dir", "");
                    dirs.put("type", "RD");
                    dirs.put("load", "false");
                    dirs.put("redundant", "false");
                    item2 = (Properties)dirs.clone();
                    item2.put("more_items", "");
                    theListing = new Vector();
                    theListing.addElement(item2);
                    dirs.put("more_items", theListing);
                    theDirList.addElement(dirs);
                }
                if (BG("ratio_field_permanent")) {
                    ratio_bytes_sent = IG("user_bytes_sent");
                    ratio_bytes_received = IG("user_bytes_received");
                }
                if (IG("max_login_time") != 0) {
                    max_time_thread = null;
                    max_time_thread = new Thread(new ThreadKiller(this, IG("max_login_time") * 60 * 1000, this_thread));
                    max_time_thread.setName(current_user + ":(" + user_number + ")" + "-" + user_ip + " " + "(max_time)");
                    max_time_thread.setPriority(Thread.MIN_PRIORITY);
                    max_time_thread.start();
                }
            }
            if (user_logged_in) {
                server_status_frame.put_in("successful_logins", String.valueOf(server_status_frame.IG("successful_logins") + 1));
                current_dir = SG("root_dir");
                server_status_frame.add_login_stat(listen_ip_port, current_user, user_ip);
            }
            else {
                server_status_frame.put_in("failed_logins", String.valueOf(server_status_frame.IG("failed_logins") + 1));
                server_status_frame.add_login_stat(listen_ip_port, "_" + current_user, user_ip);
            }
        }
        else { // FAILED
            not_done = write_command("530", "%PASS-bad%");
            failed_commands.addElement(String.valueOf(new Date().getTime()));
            user_logged_in = false;
            server_status_frame.put_in("failed_logins", String.valueOf(server_status_frame.IG("failed_logins") + 1));
            user_logged_in = false;
            server_status_frame.add_login_stat(listen_ip_port, "_" + current_user, user_ip);
        }
        return user_logged_in;
    }

    public void setPluginExtraInfo(Properties p) {
        p.put("user_number", String.valueOf(user_number));
        p.put("user_ip", user_ip);
        p.put("user_port", String.valueOf(user_port));
        p.put("listen_ip", listen_ip);
        p.put("listen_ip_port", listen_ip_port);
        p.put("server_item", server_item);
        if (linked_server != null) {
            p.put("linked_server", linked_server);
        }
    }
}
