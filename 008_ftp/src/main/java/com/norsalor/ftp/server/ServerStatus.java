/*
 * Holds the running server's shared state and the operations on it. Settings start as a clone of
 * set_defaults, then the stored prefs.XML overrides them key by key. SG, IG and BG read a setting
 * with the default as fallback. Listeners are FTPServer threads indexed like the "server_list"
 * setting. Sessions register by number at connect and join three index-aligned lists at login;
 * kick, ban, counts and queue release work on those lists. Upload, download and login statistics
 * are kept in memory and written to stats/. A housekeeping thread created in reset_threads is
 * built with a 1000 ms interval; update_now, documented as once-a-second work, rotates the queues,
 * computes speeds, feeds plugins and saves statistics at most once a minute.
 */
package com.norsalor.ftp.server;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The running server: its settings (kept in prefs.XML under server_path), the listeners of the
 * server list, the connected sessions, the download and upload queues, the statistics and the
 * log. The daemon uses it alone; the window (MainFrame) shows and drives one.
 */
class ServerStatus {
    public boolean daemon_mode = false;
    public boolean fake_server = false;
    public boolean ports_initialized = false;
    public boolean quiting = false;
    public boolean client_logged_in = false;
    public boolean waiting_to_quit = false;
    public String waiting_quit_user_name = "";
    public String server_path = "./";
    /**
     * Shared by the sessions and transfer handlers, which reach it through their
     * server_status_frame field.
     */
    public common common_code = new common(false);
    public plugin plugin_obj = new plugin();
    public Properties server_settings = new Properties();
    /**
     * Never changes after set_defaults; it is the fallback for SG and change_vars_to_values and
     * the source of the allow-all rule in ban().
     */
    public Properties default_settings = new Properties();
    public UserTools user_manager_obj = null;
    public Properties pluginCache = new Properties();
    public Properties userAdminObj = new Properties();
    public Properties client_watching_users = new Properties();
    public Vector events = new Vector();
    /**
     * Handed as is to the remote relay calls in RETR_handler.
     */
    public Vector redundant_load_list = new Vector();
    /**
     * Sessions waiting for or holding a transfer slot; release_queue sets pause_now on every entry
     * past the queue size.
     */
    public Vector server_download_queue = new Vector();
    public Vector server_upload_queue = new Vector();
    public Vector server_queue = new Vector();
    public Vector client_queue = new Vector();
    /** Sessions by user number; user_session_list_names holds "number-user" for each logged in one. */
    public Properties user_sessions = new Properties();
    /**
     * These three lists are kept index-aligned: entry i of each describes the same logged-in
     * session, in login order.
     */
    public Vector user_session_list = new Vector();
    public Vector user_session_list_names = new Vector();
    public Vector user_session_list_display_names = new Vector();
    /**
     * Parallel to servers: entry i is the "ip:port status" text for the listener at index i of the
     * server list.
     */
    public Vector server_list_model = new Vector();
    /**
     * Each slot holds a running FTPServer or an empty Properties placeholder for a stopped or
     * never-started entry.
     */
    public Vector servers = new Vector();
    /**
     * The in-memory log, trimmed by append_log; it is used as its own lock.
     */
    public StringBuffer server_log_file = new StringBuffer();
    public long total_server_bytes_sent = 0;
    public long total_server_bytes_received = 0;
    public int current_pasv_port = 0;
    /**
     * Last user number handed out; next_user_number pre-increments it, so numbers start at 1.
     */
    int user_number = 0;
    public Properties overall_upload_stats = new Properties();
    public Properties overall_download_stats = new Properties();
    public Properties overall_failed_down_stats = new Properties();
    public Properties overall_login_stats = new Properties();
    public Properties overall_unique_login_stats = new Properties();
    public Vector weekly_upload_stats = new Vector();
    public Vector weekly_download_stats = new Vector();
    public Vector monthly_stats = new Vector();
    public Properties day_of_week_text = new Properties();
    public Thread ticker_update_timer_thread = null;
    public Thread controlling_thread = null;
    Thread housekeeper = null;
    /**
     * Totals and time of the previous update_now call, used to turn byte counts into speeds, and
     * time of the last statistics save.
     */
    long last_stats_time = 0, last_bytes_sent = 0, last_bytes_received = 0, last_stats_save = 0;
    boolean stats_changed = false;
    /**
     * The address found when server_ip was "lookup"; save_settings uses it to write "lookup" back
     * instead of this machine's address.
     */
    String looked_up_ip = null;
    String CRLF = "\r\n";

    /** start_now starts the listeners of the server list at once. */
    public ServerStatus(boolean daemon_mode, boolean fake_server, boolean start_now) {
        this.daemon_mode = daemon_mode;
        this.fake_server = fake_server;
        // Day keys run from "1" for Sunday to "7" for Saturday, and one empty weekly stats entry
        // is made per day.
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        for (int x = 0; x < 7; x++) {
            day_of_week_text.put(String.valueOf(x + 1), days[x]);
            weekly_upload_stats.addElement(new Properties());
            weekly_download_stats.addElement(new Properties());
        }
        overall_upload_stats.put("files", new Vector());
        overall_download_stats.put("files", new Vector());
        overall_failed_down_stats.put("files", new Vector());
        server_path = common_code.server_path();
        plugin_obj.setServer_status_obj(this);
        set_defaults();
        // Settings start as a copy of the defaults so load_settings can override single keys
        // without touching default_settings. A fake server never reads or writes files.
        server_settings = (Properties) default_settings.clone();
        if (!fake_server) load_settings();
        if (!fake_server) load_stats();
        server_settings.put("server_start_time", new Date().toString());
        server_settings.put("logged_in_users", "0");
        if (server_settings.getProperty("server_ip", "").equals("lookup")) {
            try {
                server_settings.put("server_ip", InetAddress.getLocalHost().getHostAddress());
            } catch (Exception e) {
                server_settings.put("server_ip", "127.0.0.1");
            }
            looked_up_ip = server_settings.getProperty("server_ip");
        }
        user_manager_obj = new UserTools(server_path, client_queue, fake_server);
        pluginCache.put("plugins", SG("plugins"));
        refresh_events();
        // Listeners start only when asked; reset_threads runs either way and starts the
        // housekeeping thread unless the server is fake.
        if (start_now && !fake_server) start_server();
        reset_threads(fake_server);
    }

    void set_defaults() {
        Properties d = default_settings;
        Vector server_list = new Vector();
        Properties server_item = new Properties();
        // The default listener binds to "lookup" on port 21 with every encryption option off.
        server_item.put("ip", "lookup");
        server_item.put("port", "21");
        server_item.put("require_encryption", "false");
        server_item.put("explicit_ssl", "false");
        server_item.put("explicit_tls", "false");
        server_item.put("implicit_ssl", "false");
        server_item.put("http", "false");
        server_list.addElement(server_item);
        d.put("server_list", server_list);
        Vector ip_restrictions = new Vector();
        Properties allow_all = new Properties();
        // A single "A" rule covering every IPv4 address.
        allow_all.put("type", "A");
        allow_all.put("start_ip", "0.0.0.0");
        allow_all.put("stop_ip", "255.255.255.255");
        ip_restrictions.addElement(allow_all);
        d.put("ip_restrictions", ip_restrictions);
        // A flat list of alternating key and value: index 0 is a key and index 1 its value. The
        // loop below steps by two, so the array must have an even length. Keys in %...% form are
        // the reply texts used by change_vars_to_values.
        String[] values = {
                "server_ip", "lookup", "max_users", "100", "max_max_users", "200", "pasv_ports", "1025-65535", "packet_size", "32",
                "web_wait_timeout", "0", "day_of_week_allow", "1234567", "filename_filters_str", "", "cert_path", "", "filter1", "", "filter2", "",
                "search_depth", "2", "search_timeout_seconds", "30", "mdtm_years", "0", "server_download_queue_size", "5",
                "server_download_queue_size_max", "100", "server_upload_queue_size", "5", "server_upload_queue_size_max", "100",
                "max_server_download_speed", "0", "max_server_upload_speed", "0", "write_to_log", "true", "binary_mode", "false",
                "rendezvous_name", "BGFTP Server", "plugins", "com.norsalor.ftp.server.BGPluginLogin", "version_info_str", "BGFTP Server",
                "failed_logins", "0", "successful_logins", "0", "uploaded_files", "0", "downloaded_files", "0", "total_logins", "0",
                "current_download_speed", "0", "current_upload_speed", "0", "current_server_upload_speed", "0", "last_upload_wait", "0",
                "%welcome_message%", "Welcome to the BGFTP Server.", "%CONNECT%", "Ready.", "%USER%", "Password required.",
                "%PASS%", "User %user_name% logged in.", "%PASS-bad%", "Login incorrect.", "%already_logged_in%", "You are already logged in.",
                "%account_disabled%", "This account is disabled.", "%max_users_server%", "Too many users on this server.",
                "%max_max_users_server%", "Too many users on the server.", "%bad_ip%", "Your IP address is not allowed.",
                "%day_restricted%", "The server is closed today.", "%user_day_restricted%", "Your account may not log in today.",
                "%max_simultaneous_connections_ip%", "Too many connections from your IP address.",
                "%max_simultaneous_connections%", "Too many connections for this user.", "%account_expired%", "This account has expired.",
                "%account_expired_deleted%", "This account has expired and was deleted.", "%SYST%", "UNIX Type: L8", "%NOOP%", "NOOP command successful.",
                "%MODE%", "Only stream mode is supported.", "%TYPE-ascii%", "Type set to A.", "%TYPE-binary%", "Type set to I.",
                "%CWD%", "CWD command successful.", "%CWD-bad%", "No such directory.", "%CDUP%", "CDUP command successful.", "%HOME%", "\"%user_dir%\" is current directory.",
                "%PORT%", "PORT command successful.", "%PORT-fxp%", "FXP transfers are not allowed.", "%PORT_reserved%", "Reserved ports are not allowed.",
                "%PORT-fail_question%", "Can't open data connection.", "%PORT-no_data_connection%", "No data connection was made.",
                "%REST%", "Restarting at %user_start_resume_loc%.", "%RETR-bad%", "Permission denied.", "%RETR-wrong%", "No such file.",
                "%RETR-queue_full%", "The download queue is full.", "%STOR-bad%", "Permission denied.", "%STOR-queue_full%", "The upload queue is full.",
                "%STOR-start%", "Opening data connection for", "%STOR-speed%", "%user_overall_transfer_speed%K/sec.",
                "%STOR-file_previously_uploaded%", "That file was uploaded before.", "%STOR-file_is_already_complete%", "That file is already complete.",
                "%STOR-stealing_upload%", "Another user is uploading that file.", "%STOR-sfv_file_must_be_first_upload%", "Upload the .sfv file first.",
                "%STOR-sfv_file_missing_filename%", "That file is not in the .sfv file.", "%STOR-quota exceeded%", "Quota exceeded.",
                "%DELE%", "DELE command successful.", "%DELE-bad%", "Permission denied.", "%DELE-error%", "Delete failed.",
                "%MKD%", "MKD command successful.", "%MKD-bad%", "Permission denied.", "%MKD-exists%", "Directory exists.",
                "%RMD%", "RMD command successful.", "%RMD-bad%", "Permission denied.", "%RNFR%", "File exists, ready for destination name.",
                "%RNFR-bad%", "Permission denied.", "%RNTO%", "RNTO command successful.", "%RNTO-bad%", "Permission denied.",
                "%RNTO-error%", "Rename failed.", "%RNTO-bad_ext%", "Changing the file extension is not allowed.",
                "%SIZE-bad%", "Permission denied.", "%SIZE-wrong%", "No such file.", "%MDTM-bad%", "Permission denied.", "%MDTM-wrong%", "No such file.",
                "%STAT-start%", "Status:", "%STAT-end%", "End of status.", "%STAT-bad%", "Permission denied.", "%STAT-not_found%", "No such file.",
                "%QUIT%", "Goodbye.", "%ABOR%", "ABOR command successful.", "%HELP-start%", "Commands: USER PASS CWD CDUP PWD LIST NLST RETR STOR APPE DELE MKD RMD RNFR RNTO SIZE MDTM TYPE PORT PASV REST NOOP QUIT",
                "%HELP-end%", "End of help.", "%unknown_command%", "Command not understood.", "%MACB-enabled%", "MacBinary enabled.",
                "%MACB-disabled%", "MacBinary disabled.", "%LIST-bad_pasv_guess%", "Use PASV before LIST.", "%UTIME-good%", "UTIME command successful.",
                "%UTIME-bad%", "Permission denied.", "%UTIME-error%", "UTIME failed.", "%CHMOD-good%", "CHMOD command successful.", "%CHMOD-bad%", "Permission denied.",
                "%CHMOD-error%", "CHMOD failed.", "%CHOWN-good%", "CHOWN command successful.", "%CHOWN-bad%", "Permission denied.", "%CHOWN-error%", "CHOWN failed.",
                "%CHGRP-good%", "CHGRP command successful.", "%CHGRP-bad%", "Permission denied.", "%CHGRP-error%", "CHGRP failed.",
                "%SITE QUIT-good%", "The server will quit.", "%version_info%", "BGFTP Server", "%http_page%", "<html><body>%list%</body></html>",
                "%http_login_page_failed%", "<html><body>Login incorrect.</body></html>", "%logout%", "Logged out.",
                "%CWD-not found%", "No such directory.", "%DELE-not found%", "No such file.", "%REST-error%", "Can't resume there, sending from the start.",
                "%RMD-not empty%", "Directory not empty.", "%RMD-not found%", "No such directory.", "%RNFR-not found%", "No such file or directory.",
                "%STOR-end%", "Transfer complete.", "%STOR-fxp failed%", "FXP transfer failed.", "%STOR-sfv_verified%", "The file matches the .sfv file.",
                "%STOR-sfv_check_failed%", "The file does not match the .sfv file.", "%STOR-content match failed%", "The file's content was refused.",
                "%STOR-content type failed%", "The file's type was refused.",
                "%SITE HELP%", "SITE commands: PASS VERSION USERS KICK KICKBAN QUIT SEARCH LIST ZIP UTIME CHMOD CHOWN CHGRP. SITE HELP command tells more.",
                "%SITE PASS%", "SITE PASS newpassword, twice: changes your password.", "%SITE VERSION%", "SITE VERSION: shows the server's version.",
                "%SITE USERS%", "SITE USERS: lists the users logged in.", "%SITE KICK%", "SITE KICK number-user: disconnects a user.",
                "%SITE KICKBAN%", "SITE KICKBAN number-user: disconnects a user and bans the IP address.", "%SITE QUIT%", "SITE QUIT: stops the server.",
                "%SITE PASS-first%", "Send SITE PASS again with the same password.", "%SITE PASS-good%", "Password changed.",
                "%SITE PASS-bad%", "The passwords differ; password not changed.", "%web_auth_site_name%", "BGFTP Server",
                "%http_page_upload%", "<form method=\"post\" enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"user\" value=\"%user_name%\">"
                        + "<input type=\"file\" name=\"file\"><input type=\"submit\" value=\"Upload\"></form>",
                "%http_user_page.html%", "<html><body><applet archive=\"UserManager.jar\" code=\"com.norsalor.ftp.server.RemoteUserConnect\" width=\"700\" height=\"500\">"
                        + "<param name=\"user_server_ip\" value=\"%ip%\"><param name=\"user_server_port\" value=\"%user_port%\"><param name=\"user_name\" value=\"%user_name%\"></applet></body></html>",
                "%http_admin_page.html%", "<html><body><applet archive=\"BGFTP.jar\" code=\"com.norsalor.ftp.server.RemoteAdminConnect\" width=\"700\" height=\"500\">"
                        + "<param name=\"user_server_ip\" value=\"%ip%\"><param name=\"user_server_port\" value=\"%user_port%\"><param name=\"user_name\" value=\"%user_name%\"></applet></body></html>",
                "%http_search_page.html%", "<html><body>Search with the FTP command SITE SEARCH \"filename\".</body></html>",
                "%look_and_feel%", "DEFAULT", "%ticker_font%", "Dialog", "%ticker_font_size%", "12", "%ticker_string%", "%server_time_date%  Users: %logged_in_users%"};
        for (int x = 0; x < values.length; x += 2) d.put(values[x], values[x + 1]);
    }

    /** Stored settings override the defaults key by key. */
    void load_settings() {
        // Reads the "server_prefs" records from prefs.XML under server_path.
        Vector v = plugin_obj.read_vector(server_path + "prefs.XML", "server_prefs", true);
        // A missing or empty prefs file is created at once from the current settings, which at
        // this point are the defaults.
        if (v == null || v.size() == 0) {
            save_settings();
            return;
        }
        Properties p = (Properties) v.elementAt(0);
        // The stored settings may sit one level down, under "server_prefs_setting".
        if (p.get("server_prefs_setting") != null) p = (Properties) p.get("server_prefs_setting");
        for (Enumeration e = p.keys(); e.hasMoreElements(); ) {
            Object k = e.nextElement();
            Object val = p.get(k);
            // A list setting that holds one element can come back as a single Properties. When the
            // default for that key is a Vector, it is wrapped in a one-element Vector, so a
            // server_list with one listener still reads as a list.
            if (val instanceof Properties && default_settings.get(k) instanceof Vector) {
                Vector one = new Vector();
                one.addElement(val);
                val = one;
            }
            server_settings.put(k, val);
        }
    }

    /**
     * The upload, download, failed download and login statistics, kept in stats/ under server_path
     * as plugin writes XML and read back with BenXMLParser.
     */
    void load_stats() {
        read_files_stats("upload_stats.XML", overall_upload_stats);
        read_files_stats("download_stats.XML", overall_download_stats);
        read_files_stats("failed_download_stats.XML", overall_failed_down_stats);
        read_login_stats("login_stats.XML", overall_login_stats);
        read_login_stats("unique_login_stats.XML", overall_unique_login_stats);
    }

    void read_files_stats(String name, Properties stats) {
        // A missing file leaves the empty "files" list set up in the constructor.
        if (!new File(server_path + "stats/" + name).exists()) return;
        try {
            Properties setting = (Properties) ((Properties) BenXMLParser.getDownUpStats(server_path + "stats/" + name).get(BenXMLDefinition.STATS)).get(BenXMLDefinition.STATS_SETTING);
            Object files = setting == null ? null : setting.get(BenXMLDefinition.FILES);
            // "files" may be a Vector, a single Properties (wrapped into a one-element list) or
            // absent (an empty list); a read error only logs.
            Vector list = files instanceof Vector ? (Vector) files : new Vector();
            if (files instanceof Properties) list.addElement(files);
            stats.put("files", list);
        } catch (Exception e) {
            append_log("Could not read stats/" + name + ": " + e, "ERROR", null);
        }
    }

    void read_login_stats(String name, Properties stats) {
        if (!new File(server_path + "stats/" + name).exists()) return;
        try {
            Properties setting = (Properties) ((Properties) BenXMLParser.getLoginStats(server_path + "stats/" + name).get(BenXMLDefinition.STATS)).get(BenXMLDefinition.STATS_SETTING);
            // Merges the stored login records into the map instead of replacing it.
            if (setting != null) stats.putAll(setting);
        } catch (Exception e) {
            append_log("Could not read stats/" + name + ": " + e, "ERROR", null);
        }
    }

    /**
     * Each statistics map is written as a one-element vector under the STATS tag, and the stats
     * folder is created if needed. Clearing stats_changed and stamping the time lets update_now
     * skip saves for a minute.
     */
    public synchronized void save_stats() {
        if (fake_server) return;
        new File(server_path + "stats/").mkdirs();
        Object[][] files = {{"upload_stats.XML", overall_upload_stats}, {"download_stats.XML", overall_download_stats},
                {"failed_download_stats.XML", overall_failed_down_stats}, {"login_stats.XML", overall_login_stats},
                {"unique_login_stats.XML", overall_unique_login_stats}};
        for (int x = 0; x < files.length; x++) {
            Vector v = new Vector();
            v.addElement(files[x][1]);
            plugin_obj.write_vector(server_path + "stats/" + files[x][0], v, BenXMLDefinition.STATS);
        }
        stats_changed = false;
        last_stats_save = new Date().getTime();
    }

    public synchronized void save_settings() {
        if (fake_server) return;
        Vector v = new Vector();
        Properties saved = server_settings;
        // When server_ip still holds the address found at startup, a copy with "lookup" is saved
        // instead, so the next start resolves the address again. Any other address the user set is
        // saved as is.
        if (looked_up_ip != null && looked_up_ip.equals(server_settings.get("server_ip"))) {
            saved = (Properties) server_settings.clone();
            saved.put("server_ip", "lookup");
        }
        v.addElement(saved);
        plugin_obj.write_vector(server_path + "prefs.XML", v, "server_prefs");
        // Saved settings may have added or changed EVENT: entries, so the event list is rebuilt.
        refresh_events();
    }

    /**
     * Only Properties values under keys starting with "EVENT:" count. The event type is the text
     * between "EVENT:" and the next colon, so "EVENT:EMAIL:1" yields "EMAIL". The list is replaced
     * as a whole rather than edited in place.
     */
    void refresh_events() {
        Vector e = new Vector();
        for (Enumeration keys = server_settings.keys(); keys.hasMoreElements(); ) {
            Object k = keys.nextElement();
            if (k.toString().startsWith("EVENT:") && server_settings.get(k) instanceof Properties) {
                Properties ev = (Properties) server_settings.get(k);
                ev.put("event_type", k.toString().substring(6, k.toString().indexOf(":", 6)));
                e.addElement(ev);
            }
        }
        events = e;
    }

    /**
     * A stored value that is not a String (such as a Vector) or a missing one falls back to the
     * default, and then to "".
     */
    public String SG(String key) {
        Object o = server_settings.get(key);
        if (!(o instanceof String)) o = default_settings.get(key);
        return o instanceof String ? (String) o : "";
    }

    /**
     * Unset or non-numeric settings read as 0, which callers such as QuickConnect and
     * release_queue treat as "use the fallback" or "no limit".
     */
    public int IG(String key) {
        try {
            return Integer.parseInt(SG(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean BG(String key) {
        return SG(key).equalsIgnoreCase("true");
    }

    public void put_in(String key, String value) {
        server_settings.put(key, value);
    }

    public void put_in(String key, Vector value) {
        server_settings.put(key, value);
    }

    /** Starts one listener per entry of the server list. */
    public synchronized void start_server() {
        // Stopping first means calling this again restarts every listener with the current list.
        stop_all_servers();
        Vector list = (Vector) server_settings.get("server_list");
        if (list == null) return;
        for (int x = 0; x < list.size(); x++) start_this_server(x);
    }

    public synchronized void start_this_server(int index) {
        Vector list = (Vector) server_settings.get("server_list");
        Properties item = (Properties) list.elementAt(index);
        // servers and server_list_model are padded with placeholders up to the index, so any entry
        // can be started on its own.
        while (servers.size() <= index) {
            servers.addElement(new Properties());
            server_list_model.addElement("");
        }
        // An entry that already has a running FTPServer is left alone.
        if (servers.elementAt(index) instanceof FTPServer) return;
        Properties linked = null;
        if (!item.getProperty("linked_server", "").equals("")) {
            // linked_server names another entry as "ip:port"; if several match, the last one wins.
            for (int x = 0; x < list.size(); x++) {
                Properties other = (Properties) list.elementAt(x);
                if ((other.getProperty("ip") + ":" + other.getProperty("port")).equals(item.getProperty("linked_server"))) linked = other;
            }
        }
        // The port text must parse as an integer, or this throws before anything is recorded for
        // the slot.
        FTPServer s = new FTPServer(this, Integer.parseInt(item.getProperty("port", "21").trim()), item.getProperty("ip", "lookup"), item, linked, SG("rendezvous_name"));
        servers.setElementAt(s, index);
        server_list_model.setElementAt(item.getProperty("ip") + ":" + item.getProperty("port") + " " + s.status, index);
        Thread t = new Thread(s, "FTPServer " + item.getProperty("ip") + ":" + item.getProperty("port"));
        t.start();
    }

    public synchronized void stop_this_server(int index) {
        if (index >= servers.size() || !(servers.elementAt(index) instanceof FTPServer)) return;
        FTPServer s = (FTPServer) servers.elementAt(index);
        // Closing the listening socket is what breaks an accept call that is already waiting;
        // die_now alone would only be seen after the next accept.
        s.die_now = true;
        try {
            s.server_sock.close();
        } catch (Exception e) {
        }
        // The slot returns to a placeholder so start_this_server will start it again.
        servers.setElementAt(new Properties(), index);
        server_list_model.setElementAt(s.listen_ip + ":" + s.listen_port + " STOPPED", index);
    }

    public synchronized void stop_all_servers() {
        for (int x = 0; x < servers.size(); x++) stop_this_server(x);
    }

    public void server_started(ServerSocket sock, int port) {
        ports_initialized = true;
        append_log("Server started on port " + port + ".", "START", null);
    }

    /**
     * Synchronized so concurrent connections never get the same number.
     */
    synchronized int next_user_number() {
        return ++user_number;
    }

    /**
     * Registers a connected session by number only, before login, so get_user can find it by
     * number.
     */
    public void hold_user_pointer(ServerSession session, int number) {
        user_sessions.put(String.valueOf(number), session);
    }

    /** Called once the session has logged in: it joins the lists of connected users. */
    public synchronized void set_user_pointer(ServerSession session, int number, String username) {
        // Adding to the three lists only once keeps them aligned. total_logins still rises on
        // every call.
        user_sessions.put(String.valueOf(number), session);
        if (!user_session_list.contains(session)) {
            user_session_list.addElement(session);
            user_session_list_names.addElement(number + "-" + username);
            user_session_list_display_names.addElement(username + " (" + session.user_ip + ")");
        }
        put_in("logged_in_users", String.valueOf(user_session_list.size()));
        put_in("total_logins", String.valueOf(IG("total_logins") + 1));
        put_in("last_login_date_time", new Date().toString());
        put_in("last_login_ip", session.user_ip);
    }

    public synchronized void remove_user(ServerSession session) {
        // Removing the same index from all three lists keeps them aligned. The number map is left
        // alone; remove_user(String) clears that.
        int i = user_session_list.indexOf(session);
        if (i >= 0) {
            user_session_list.removeElementAt(i);
            user_session_list_names.removeElementAt(i);
            user_session_list_display_names.removeElementAt(i);
        }
        // A disconnected session also gives up any download or upload queue slot.
        server_download_queue.removeElement(session);
        server_upload_queue.removeElement(session);
        put_in("logged_in_users", String.valueOf(user_session_list.size()));
    }

    public synchronized void remove_user(String number) {
        user_sessions.remove(number);
    }

    /** The session for "number-user", a user number or a user name. */
    public synchronized ServerSession get_user(String key) {
        for (int x = 0; x < user_session_list.size(); x++) {
            ServerSession s = (ServerSession) user_session_list.elementAt(x);
            // A key matches a "number-user" name exactly, a user number, or a user name (ignoring
            // case). Only logged-in sessions are searched first; the number map then finds
            // sessions that have not logged in yet.
            if (key.equals(user_session_list_names.elementAt(x)) || key.equals(String.valueOf(s.user_number)) || key.equalsIgnoreCase(s.current_user)) return s;
        }
        return (ServerSession) user_sessions.get(key);
    }

    public boolean kick(String key) {
        ServerSession s = get_user(key);
        if (s == null) return false;
        s.termination_message = "KICKED";
        // Clearing not_done and then killing the session, with "KICKED" as the recorded reason.
        s.not_done = false;
        s.do_kill();
        return true;
    }

    /** Adds a deny rule for the user's address in front of the server's IP rules. */
    public boolean ban(String key) {
        ServerSession s = get_user(key);
        if (s == null) return false;
        Vector rules = (Vector) server_settings.get("ip_restrictions");
        // With no stored rules, a copy of the default vector is used, so adding the deny rule
        // never changes default_settings.
        if (rules == null) rules = (Vector) ((Vector) default_settings.get("ip_restrictions")).clone();
        Properties deny = new Properties();
        deny.put("type", "D");
        deny.put("start_ip", s.user_ip);
        deny.put("stop_ip", s.user_ip);
        // The deny rule covers just this address (start and stop are equal) and goes at index 0,
        // ahead of the allow-all rule. It is saved at once, and QuickConnect reads this list on
        // each connect.
        rules.insertElementAt(deny, 0);
        server_settings.put("ip_restrictions", rules);
        save_settings();
        append_log("Banned " + s.user_ip + " (" + s.current_user + ").", "BAN", null);
        return true;
    }

    /** Kicks once the user's current transfers are over. */
    public void delayed_kick_user(String key) {
        ServerSession s = get_user(key);
        if (s == null) return;
        // A background thread checks the session every second until it is not sending, receiving
        // or listing, then kicks it. An interrupt ends the wait early and still kicks. The key is
        // looked up again at kick time.
        new Thread(() -> {
            try {
                while (s.sending_file || s.receiving_file || s.listing_files) Thread.sleep(1000);
            } catch (Exception e) {
            }
            kick(key);
        }).start();
    }

    public void pause_a_user(String key) {
        ServerSession s = get_user(key);
        // Toggles the pause. For a session in a transfer queue, release_queue sets pause_now again
        // on its next run.
        if (s != null) s.pause_now = !s.pause_now;
    }

    public synchronized void kick_all_users() {
        // Works on a copy so that the kicked sessions may leave the list while the loop runs.
        Vector all = (Vector) user_session_list.clone();
        for (int x = 0; x < all.size(); x++) kick(String.valueOf(((ServerSession) all.elementAt(x)).user_number));
    }

    /**
     * Counts logged-in sessions of the same user name, ignoring case, and adds one when the asking
     * session is not in the list yet. So a user with 2 sessions logging in a third gets 3, the
     * count including the new login.
     */
    public synchronized int count_users(ServerSession session) {
        int count = 0;
        for (int x = 0; x < user_session_list.size(); x++) {
            if (((ServerSession) user_session_list.elementAt(x)).current_user.equalsIgnoreCase(session.current_user)) count++;
        }
        return count + (user_session_list.contains(session) ? 0 : 1);
    }

    /**
     * Same rule as count_users, but keyed on the client address.
     */
    public synchronized int count_users_ip(ServerSession session) {
        int count = 0;
        for (int x = 0; x < user_session_list.size(); x++) {
            if (((ServerSession) user_session_list.elementAt(x)).user_ip.equals(session.user_ip)) count++;
        }
        return count + (user_session_list.contains(session) ? 0 : 1);
    }

    public synchronized int count_users_up() {
        int count = 0;
        for (int x = 0; x < user_session_list.size(); x++) {
            if (((ServerSession) user_session_list.elementAt(x)).receiving_file) count++;
        }
        return count;
    }

    /** Sum of the upload speeds (K/sec) of all sessions. */
    public synchronized int calc_server_up_speeds() {
        long total = 0;
        for (int x = 0; x < user_session_list.size(); x++) {
            ServerSession s = (ServerSession) user_session_list.elementAt(x);
            // Only sessions currently receiving add their speed; the total is also stored in
            // current_server_upload_speed.
            if (s.receiving_file) total += s.current_transfer_speed;
        }
        put_in("current_server_upload_speed", String.valueOf(total));
        return (int) total;
    }

    /** Kicks the longest connected other session of the same user from the same IP. */
    public boolean kill_first_same_name_same_ip(ServerSession session) {
        // The list is in login order, so the first match is the session logged in longest. Only
        // that one is kicked, and the result of kick is returned.
        Vector all = (Vector) user_session_list.clone();
        for (int x = 0; x < all.size(); x++) {
            ServerSession s = (ServerSession) all.elementAt(x);
            if (s != session && s.current_user.equalsIgnoreCase(session.current_user) && s.user_ip.equals(session.user_ip)) return kick(String.valueOf(s.user_number));
        }
        return false;
    }

    /**
     * Kicks every other session with the same user name (ignoring case) and address. The result is
     * true if at least one kick found its session.
     */
    public boolean kill_same_name_same_ip(ServerSession session) {
        boolean any = false;
        Vector all = (Vector) user_session_list.clone();
        for (int x = 0; x < all.size(); x++) {
            ServerSession s = (ServerSession) all.elementAt(x);
            if (s != session && s.current_user.equalsIgnoreCase(session.current_user) && s.user_ip.equals(session.user_ip)) any |= kick(String.valueOf(s.user_number));
        }
        return any;
    }

    /**
     * Replaces each %name% by the server's message of that name, or by the session's value
     * (%user_name%, %user_ip%, %user_dir%, %user_overall_transfer_speed%...), twice so that
     * messages may hold session values.
     */
    public String change_vars_to_values(String text, ServerSession s) {
        // At most two passes, fewer when no % is left. A value found in the first pass, such as
        // the %HOME% text holding %user_dir%, is expanded in the second.
        for (int pass = 0; pass < 2 && text.indexOf("%") >= 0; pass++) {
            StringBuffer out = new StringBuffer();
            int start = 0, a;
            while ((a = text.indexOf("%", start)) >= 0) {
                int b = text.indexOf("%", a + 1);
                if (b < 0) break;
                String key = text.substring(a, b + 1);
                // Session values win over stored settings, which win over defaults.
                String val = session_value(key, s);
                if (val == null && server_settings.get(key) instanceof String) val = (String) server_settings.get(key);
                if (val == null && default_settings.get(key) instanceof String) val = (String) default_settings.get(key);
                // An unknown %...% is kept as it is. Only the text up to its closing % is copied,
                // and start is set on that %, so it may open the next marker. In "50% off
                // %user_name%", "% off %" is unknown, "50% off " is copied, and then %user_name%
                // is replaced.
                if (val == null) {
                    out.append(text, start, b);
                    start = b;
                    continue;
                }
                out.append(text, start, a).append(val);
                start = b + 1;
            }
            // Text after the last complete marker, including an unpaired %, is copied unchanged.
            text = out.append(text.substring(start)).toString();
        }
        return text;
    }

    String session_value(String key, ServerSession s) {
        // These two keys work without a session; every other key needs one and yields null when s
        // is null.
        if (key.equals("%server_time_date%")) return new Date().toString();
        if (key.equals("%logged_in_users%")) return String.valueOf(user_session_list.size());
        if (s == null) return null;
        switch (key) {
            case "%user_name%": return s.current_user;
            case "%user_ip%": return s.user_ip;
            case "%user_dir%": return s.current_dir;
            case "%user_number%": return String.valueOf(s.user_number);
            case "%user_bytes_sent%": return String.valueOf(s.bytes_sent);
            case "%user_bytes_received%": return String.valueOf(s.bytes_received);
            case "%user_overall_transfer_speed%": return String.valueOf(s.overall_transfer_speed);
            case "%user_current_transfer_speed%": return String.valueOf(s.current_transfer_speed);
            case "%user_start_resume_loc%": return String.valueOf(s.start_resume_loc);
            case "%user_time_remaining%": return s.last_time_remaining;
            case "%user_login_date%": return s.login_date;
            case "%user_email%": return s.SG("email") == null ? "" : s.SG("email");
            // %ip% gives the server's address, not the client's.
            case "%ip%": return SG("server_ip");
            case "%user_port%": return String.valueOf(s.user_port);
            default: return null;
        }
    }

    /** Drops the %name% markers clients may send in commands, so they cannot read settings. */
    public String strip_variables(String text, ServerSession s) {
        // Removes any %...% made of letters, digits, underscore, space or hyphen, so "RETR
        // %welcome_message%.txt" becomes "RETR .txt".
        return text.replaceAll("%[A-Za-z0-9_ -]+%", "");
    }

    public void append_log(String data, String type, ServerSession s) {
        // Each line is "!date! text" with CRLF.
        String line = "!" + new Date() + "! " + data.trim() + CRLF;
        synchronized (server_log_file) {
            server_log_file.append(line);
            // Once past 200,000 characters the buffer drops its oldest text, keeping the newest
            // 100,000.
            if (server_log_file.length() > 200000) server_log_file.delete(0, server_log_file.length() - 100000);
        }
        // In daemon mode each line also goes to standard output. File logging, on by default,
        // appends to BGFTP.log under server_path and ignores write errors.
        if (daemon_mode) System.out.print(line);
        if (BG("write_to_log") && !fake_server) {
            try (FileWriter w = new FileWriter(server_path + "BGFTP.log", true)) {
                w.write(line);
            } catch (Exception e) {
            }
        }
        Properties p = new Properties();
        p.put("type", "add_log");
        p.put("log_data", line);
        // A remote admin client gets log lines only while one is logged in.
        if (client_logged_in) server_queue.addElement(p);
    }

    public void direct_append_log_win(String data) {
        synchronized (server_log_file) {
            server_log_file.append(data);
        }
    }

    /** (Re)starts the once-a-second housekeeping and reloads the plugins and events from the settings. */
    public synchronized void reset_threads(boolean fake_server) {
        this.fake_server = fake_server;
        // An earlier housekeeping thread is interrupted before the replacement starts, so only one
        // is meant to run.
        if (housekeeper != null) housekeeper.interrupt();
        pluginCache.clear();
        // Clearing the cache makes the next getPlugins call work from the current "plugins"
        // setting.
        pluginCache.put("plugins", SG("plugins"));
        refresh_events();
        if (fake_server) return;
        housekeeper = new Thread(new UpdateTimer(this, 1000, "ServerStatus", "housekeeping"), "ServerStatus housekeeping");
        // A daemon thread, so it does not keep the JVM running on its own.
        housekeeper.setDaemon(true);
        housekeeper.start();
    }

    /**
     * Runs the events (server wide or a user's "email_event" list) whose command matches the_event
     * and whose user and folder fields are empty, "null" or match.
     */
    public void event_actions_user(String log_data, ServerSession s, Vector event_list, String the_event, String the_dir) {
        if (event_list == null) return;
        for (int x = 0; x < event_list.size(); x++) {
            Properties ev = (Properties) event_list.elementAt(x);
            String cmd = ev.getProperty("email_command_data", "null");
            String user = ev.getProperty("email_user_data", "");
            String dir = ev.getProperty("email_dir_data", "");
            // A command of "null", the default, matches every event name; otherwise it must match
            // exactly.
            if (!cmd.equals("null") && !cmd.equals(the_event)) continue;
            // Empty or "null" user and folder fields match anyone. A folder matches when the_dir
            // starts with it, so "/pub" also matches "/pub/files/a.zip".
            if (!user.equals("") && !user.equals("null") && !user.equalsIgnoreCase(s.current_user)) continue;
            if (!dir.equals("") && !dir.equals("null") && !the_dir.startsWith(dir)) continue;
            String type = ev.getProperty("event_type", "EMAIL");
            // Other event types are skipped. Mail subject and body get their %...% values from the
            // session.
            if (type.equals("EMAIL")) {
                common_code.send_mail(SG("server_ip"), log_data, ev.getProperty("to", ""), "", "", ev.getProperty("from", ""), change_vars_to_values(ev.getProperty("subject", ""), s),
                        change_vars_to_values(ev.getProperty("body", ""), s), ev.getProperty("smtp_server", ""), ev.getProperty("user_name", ""), ev.getProperty("user_pass", ""));
            } else if (type.equals("ADD_LOG")) {
                append_log(log_data, the_event, s);
            }
        }
    }

    public synchronized void add_login_stat(String server, String username, String ip) {
        // Every login is appended to the user's "ips" list with its time and listener.
        Properties user = (Properties) overall_login_stats.get(username);
        if (user == null) {
            user = new Properties();
            user.put("ips", new Vector());
            overall_login_stats.put(username, user);
        }
        Properties ip_item = new Properties();
        ip_item.put("ip", ip);
        ip_item.put("date", String.valueOf(new Date().getTime()));
        ip_item.put("the_ip_port", server);
        ((Vector) user.get("ips")).addElement(ip_item);
        Properties unique = (Properties) overall_unique_login_stats.get(username);
        if (unique == null) {
            unique = new Properties();
            unique.put("ips", new Vector());
            overall_unique_login_stats.put(username, unique);
        }
        // The unique list holds one entry per address. A repeat login updates its date and count,
        // so a third login from one address leaves count "3".
        Vector ips = (Vector) unique.get("ips");
        for (int x = 0; x < ips.size(); x++) {
            Properties seen = (Properties) ips.elementAt(x);
            if (seen.getProperty("ip").equals(ip)) {
                seen.put("date", ip_item.getProperty("date"));
                seen.put("count", String.valueOf(Integer.parseInt(seen.getProperty("count", "1")) + 1));
                stats_changed = true;
                return;
            }
        }
        Properties first = (Properties) ip_item.clone();
        first.put("count", "1");
        ips.addElement(first);
        stats_changed = true;
    }

    /** Records a finished (or partial) upload in the upload history. */
    public synchronized void add_upload_stat(String server, String ip_port, String username, long size, int speed, String name, String path, String root_dir, boolean success, String crc,
                                             String purge_partial_days, String purge_days, String purge_partial_move_to, String purge_move_to, boolean purge_partial_delete, boolean purge_delete,
                                             boolean unique_a, boolean unique_b) {
        Properties f = new Properties();
        f.put("server", server);
        f.put("the_ip_port", ip_port);
        f.put("username", username);
        f.put("size", String.valueOf(size));
        f.put("speed", String.valueOf(speed));
        f.put("name", name);
        f.put("user_dir", path);
        // real_path is root_dir and name joined as is, with no separator added.
        f.put("real_path", root_dir + name);
        f.put("success", String.valueOf(success));
        f.put("crc", crc == null ? "" : crc);
        f.put("date", String.valueOf(new Date().getTime()));
        // Each upload is a new record. Only a successful one raises uploaded_files.
        f.put("download_count", "0");
        ((Vector) overall_upload_stats.get("files")).addElement(f);
        stats_changed = true;
        if (success) put_in("uploaded_files", String.valueOf(IG("uploaded_files") + 1));
    }

    /** Records a finished or failed download. */
    public synchronized void add_download_stat(String server, String ip_port, String username, long size, int speed, String name, String path, String real_path, boolean success, String crc) {
        // Successful and failed downloads go to separate lists.
        Properties stats = success ? overall_download_stats : overall_failed_down_stats;
        Vector files = (Vector) stats.get("files");
        Properties f = null;
        for (int x = 0; x < files.size(); x++) {
            Properties p = (Properties) files.elementAt(x);
            // One record per real_path in each list; with duplicates the last match is reused. Its
            // fields are overwritten with this download's values.
            if (p.getProperty("real_path", "").equals(real_path)) f = p;
        }
        if (f == null) {
            f = new Properties();
            f.put("download_count", "0");
            files.addElement(f);
        }
        f.put("server", server);
        f.put("the_ip_port", ip_port);
        f.put("username", username);
        f.put("size", String.valueOf(size));
        f.put("speed", String.valueOf(speed));
        f.put("name", name);
        f.put("user_dir", path);
        f.put("real_path", real_path);
        f.put("success", String.valueOf(success));
        f.put("crc", crc == null ? "" : crc);
        f.put("date", String.valueOf(new Date().getTime()));
        // The count carries over on the reused record, so the third download of a file leaves
        // download_count "3".
        f.put("download_count", String.valueOf(Long.parseLong(f.getProperty("download_count", "0")) + 1));
        stats_changed = true;
        if (success) put_in("downloaded_files", String.valueOf(IG("downloaded_files") + 1));
    }

    /** The newest upload of that file (by real path, or by name when the path is unknown), or null. */
    public synchronized Properties get_file_from_history(String real_path, String name) {
        Vector files = (Vector) overall_upload_stats.get("files");
        // Records are appended in time order, so searching from the end finds the newest. With a
        // null real_path, a match by name alone is used.
        for (int x = files.size() - 1; x >= 0; x--) {
            Properties f = (Properties) files.elementAt(x);
            if (f.getProperty("real_path", "").equals(real_path) || (real_path == null && f.getProperty("name", "").equals(name))) return f;
        }
        return null;
    }

    /** True when a completed upload of this virtual path is in the history. */
    public synchronized boolean upload_exists(String the_dir) {
        Vector files = (Vector) overall_upload_stats.get("files");
        for (int x = 0; x < files.size(); x++) {
            Properties f = (Properties) files.elementAt(x);
            // The virtual path is user_dir and name joined; only records marked successful count.
            if ((f.getProperty("user_dir", "") + f.getProperty("name", "")).equals(the_dir) && f.getProperty("success", "").equals("true")) return true;
        }
        return false;
    }

    Vector top(String key, String count_key, boolean by_file) {
        // Any key other than "upload" reads the download history.
        Vector files = (Vector) (key.equals("upload") ? overall_upload_stats : overall_download_stats).get("files");
        Properties totals = new Properties();
        for (int x = 0; x < files.size(); x++) {
            Properties f = (Properties) files.elementAt(x);
            // Groups by file path or by user name; user name and file name come from the first
            // record of each group.
            String k = by_file ? f.getProperty("real_path", "") : f.getProperty("username", "");
            Properties t = (Properties) totals.get(k);
            if (t == null) {
                t = new Properties();
                t.put("username", f.getProperty("username", ""));
                t.put("name", f.getProperty("name", ""));
                totals.put(k, t);
            }
            // By file, each record adds its stored download_count; by user, each record adds 1. So
            // a user with two upload records gets upload_count 2. Sizes add up, and speed is the
            // last record's.
            long n = by_file ? Long.parseLong(f.getProperty("download_count", "1")) : 1;
            t.put(count_key, String.valueOf(Long.parseLong(t.getProperty(count_key, "0")) + n));
            t.put("size", String.valueOf(Long.parseLong(t.getProperty("size", "0")) + Long.parseLong(f.getProperty("size", "0"))));
            t.put("speed", f.getProperty("speed", "0"));
        }
        Vector list = new Vector(totals.values());
        // Sorted by the count, largest first.
        list.sort((a, b) -> Long.compare(Long.parseLong(((Properties) b).getProperty(count_key)), Long.parseLong(((Properties) a).getProperty(count_key))));
        return list;
    }

    /** Users by number of uploads, most first; max 0 means all. */
    public Vector top_user_uploaders(int max) {
        return cut(top("upload", "upload_count", false), max);
    }

    public Vector top_user_downloaders(int max) {
        return cut(top("download", "download_count", false), max);
    }

    public Vector top_downloads(int max) {
        return cut(top("download", "download_count", true), max);
    }

    Vector cut(Vector v, int max) {
        // Truncates the vector in place; zero or a negative max keeps everything.
        if (max > 0 && v.size() > max) v.setSize(max);
        return v;
    }

    /**
     * Hands the statistics to the plugins (the engine's among them): always when forced, else when
     * a plugin asks for this command or its own timer is due.
     */
    public void updateFTPStats(boolean force, String command) {
        try {
            Vector list = common_code.getPlugins(pluginCache);
            Properties combined = new Properties();
            // The plugins get the live maps, not copies, and a copy of the session list.
            combined.put("server_settings", server_settings);
            combined.put("overall_download_stats", overall_download_stats);
            combined.put("overall_failed_down_stats", overall_failed_down_stats);
            combined.put("overall_upload_stats", overall_upload_stats);
            for (int x = 0; x < list.size(); x++) {
                BGFTP_PluginInterface p = (BGFTP_PluginInterface) list.elementAt(x);
                try {
                    // A plugin is called when forced, when it wants this command, or, on the plain
                    // per-second call (empty command), when its own timer says so. Its failures
                    // are ignored, so one plugin cannot stop the others.
                    if (force || p.allowUpdateStatsForCommand(command) || (command.equals("") && p.updateStatsNow())) p.updateStats(combined, (Vector) user_session_list.clone());
                } catch (Throwable e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /** Once a second: queue turns, server speeds, plugin timers, a SITE QUIT waiting for its user. */
    public void update_now(String message) {
        // Queue turns are handed out first, so sessions are paused or released before speeds are
        // computed.
        release_queue(server_download_queue, IG("server_download_queue_size"));
        release_queue(server_upload_queue, IG("server_upload_queue_size"));
        long now = new Date().getTime();
        // The first call only records a baseline. Later calls divide by the elapsed whole seconds,
        // at least 1: 1,048,576 bytes sent over 2 s gives 1048576 / 2 / 1024 = 512 K/sec.
        if (last_stats_time > 0) {
            long secs = Math.max(1, (now - last_stats_time) / 1000);
            put_in("current_download_speed", String.valueOf((total_server_bytes_sent - last_bytes_sent) / secs / 1024));
            put_in("current_upload_speed", String.valueOf((total_server_bytes_received - last_bytes_received) / secs / 1024));
        }
        put_in("total_server_bytes_sent", String.valueOf(total_server_bytes_sent));
        put_in("total_server_bytes_received", String.valueOf(total_server_bytes_received));
        put_in("total_server_bytes_transfered", String.valueOf(total_server_bytes_sent + total_server_bytes_received));
        last_stats_time = now;
        last_bytes_sent = total_server_bytes_sent;
        last_bytes_received = total_server_bytes_received;
        // Refreshes each running listener's status line; placeholder slots keep their "STOPPED"
        // text.
        for (int x = 0; x < servers.size(); x++) {
            if (servers.elementAt(x) instanceof FTPServer) {
                FTPServer s = (FTPServer) servers.elementAt(x);
                server_list_model.setElementAt(s.listen_ip + ":" + s.listen_port + " " + s.status, x);
            }
        }
        try {
            Vector list = common_code.getPlugins(pluginCache);
            for (int x = 0; x < list.size(); x++) {
                try {
                    ((BGFTP_PluginInterface) list.elementAt(x)).everySecond(server_settings);
                } catch (Throwable e) {
                }
            }
        } catch (Exception e) {
        }
        updateFTPStats(false, "");
        // Changed statistics are written at most once every 60 s.
        if (stats_changed && now - last_stats_save > 60000) save_stats();
        // After SITE QUIT, the server waits until the quitting user's session is gone, then saves
        // settings and statistics and ends the JVM.
        if (waiting_to_quit && get_user(waiting_quit_user_name) == null) {
            save_settings();
            save_stats();
            System.exit(0);
        }
    }

    /** The first size sessions of the queue may transfer; the rest wait paused. */
    void release_queue(Vector queue, int size) {
        synchronized (queue) {
            // The first size entries run and the rest are paused: with size 5 and 7 queued,
            // entries 5 and 6 wait. A size of 0 or less pauses no one.
            for (int x = 0; x < queue.size(); x++) ((ServerSession) queue.elementAt(x)).pause_now = size > 0 && x >= size;
        }
    }

    public void quit_server() {
        // Listeners stop first so no new clients arrive while users are kicked; settings and
        // statistics are saved last.
        quiting = true;
        stop_all_servers();
        kick_all_users();
        save_settings();
        save_stats();
    }
}
