package com.norsalor.ftp.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Shared helpers of the server: path and string tools, password encoding, platform checks, IP,
 * day and expiry rules, SFV checksums, plugin loading, SSL server sockets, mail and the command
 * line user setup.
 */
class common {
    String CRLF = "\r\n";
    boolean macbinary_enabled = false;

    public common(boolean macbinary_enabled) {
        this.macbinary_enabled = macbinary_enabled;
    }

    /** "/a/b/" gives "b/", "/a/b" gives "b". */
    public String last(String item) {
        // Starting the search at length-2 skips a trailing slash, so a folder keeps it. A name
        // with no slash comes back whole, since -1 + 1 gives 0.
        return item.substring(item.lastIndexOf("/", item.length() - 2) + 1);
    }

    /** "/a/b/" gives "/a/"; "/" stays "/". */
    public String all_but_last(String item) {
        if (item.equals("/")) return item;
        // A name with no slash gives "", because the cut falls at 0.
        return item.substring(0, item.lastIndexOf("/", item.length() - 2) + 1);
    }

    /**
     * Null text, or a null or empty search, returns the text unchanged; an empty search would
     * never advance. Matches are taken left to right without overlap, and inserted text is not
     * searched again: "aaa" with "aa" to "b" gives "ba".
     */
    public String replace_str(String master, String search, String replace) {
        if (master == null || search == null || search.equals("")) return master;
        StringBuffer out = new StringBuffer();
        int start = 0, loc;
        while ((loc = master.indexOf(search, start)) >= 0) {
            out.append(master, start, loc).append(replace);
            start = loc + search.length();
        }
        return out.append(master.substring(start)).toString();
    }

    public int count_str(String data, String search) {
        // Each search restarts one past the previous hit, so overlapping matches count: "aa" in
        // "aaa" counts 2.
        int count = 0, loc = -1;
        while ((loc = data.indexOf(search, loc + 1)) >= 0) count++;
        return count;
    }

    /** Stored passwords are kept Base64 encoded; a value that is not Base64 is returned as is. */
    public String encode_pass(String pass) {
        try {
            return Base64.getEncoder().encodeToString(pass.getBytes("UTF8"));
        } catch (Exception e) {
            // If encoding fails, the plain text is stored.
            return pass;
        }
    }

    /**
     * Null gives "". The value is trimmed before decoding. Text that fails to decode comes back
     * unchanged and untrimmed, but plain text that happens to be valid Base64 is decoded.
     */
    public String decode_pass(String pass) {
        if (pass == null) return "";
        try {
            return new String(Base64.getDecoder().decode(pass.trim()), "UTF8");
        } catch (Exception e) {
            return pass;
        }
    }

    /**
     * Any failure, including null input, gives "".
     */
    public String decode64(String data) {
        try {
            return new String(Base64.getDecoder().decode(data.trim()), "UTF8");
        } catch (Exception e) {
            return "";
        }
    }

    public String url_decode(String data) {
        try {
            // "+" becomes %2B first so URLDecoder keeps it as a plus, not a space. Malformed
            // input, such as a stray "%", returns the whole text undecoded.
            return URLDecoder.decode(replace_str(data, "+", "%2B"), "UTF8");
        } catch (Exception e) {
            return data;
        }
    }

    public boolean machine_is_windows() {
        return System.getProperty("os.name", "").toUpperCase().startsWith("WINDOWS");
    }

    /** Mac OS X. */
    public boolean machine_is_x() {
        String os = System.getProperty("os.name", "").toUpperCase();
        return os.startsWith("MAC OS X") || os.startsWith("DARWIN");
    }

    /** Classic Mac OS (before OS X). */
    public boolean machine_is_mac() {
        String os = System.getProperty("os.name", "").toUpperCase();
        // OS X also starts with "MAC", so it is excluded here.
        return os.startsWith("MAC") && !machine_is_x();
    }

    /** True when the user must be refused: either a plain date in ms, or "ms:days:hours" for a rolling expiry. */
    public boolean check_date_expired_roll(String expire) {
        // Null, blank or "0" means no expiry. Only the text before the first ":" is compared here.
        // If it is not a number it is read as MM/dd/yyyy, and anything else never expires.
        if (expire == null || expire.trim().equals("") || expire.trim().equals("0")) return false;
        String when = expire.indexOf(":") >= 0 ? expire.substring(0, expire.indexOf(":")) : expire;
        try {
            return Long.parseLong(when.trim()) < new Date().getTime();
        } catch (NumberFormatException e) {
            try {
                return new java.text.SimpleDateFormat("MM/dd/yyyy").parse(when.trim()).getTime() < new Date().getTime();
            } catch (Exception e2) {
                return false;
            }
        }
    }

    /** The allow string holds the allowed Calendar.DAY_OF_WEEK digits, 1 (Sunday) to 7. */
    public boolean check_day_of_week(String allow, Date when) {
        // A null allow string permits every day, while an empty one permits none. Monday is digit
        // 2.
        if (allow == null) return true;
        Calendar c = new GregorianCalendar();
        c.setTime(when);
        return allow.indexOf(String.valueOf(c.get(Calendar.DAY_OF_WEEK))) >= 0;
    }

    /** Rules are tried in order; the first whose range holds the IP decides (A allows, D and T deny). */
    public boolean check_ip(Vector rules, String ip) {
        // Null rules allow everyone. With an empty list, or no matching rule, the IP is refused.
        if (rules == null) return true;
        long addr = ip_value(ip);
        for (int x = 0; x < rules.size(); x++) {
            Properties p = (Properties) rules.elementAt(x);
            if (addr >= ip_value(p.getProperty("start_ip", "0.0.0.0")) && addr <= ip_value(p.getProperty("stop_ip", "255.255.255.255"))) {
                // A T rule whose timeout has passed is skipped so later rules decide. A timeout of
                // 0 never lapses.
                if (p.getProperty("type", "A").equals("T")) {
                    long until = Long.parseLong(p.getProperty("timeout", "0"));
                    if (until != 0 && until < new Date().getTime()) continue;
                }
                // Any type other than A refuses. A missing start or stop covers the whole range.
                return p.getProperty("type", "A").equals("A");
            }
        }
        return false;
    }

    long ip_value(String ip) {
        long v = 0;
        StringTokenizer st = new StringTokenizer(ip.trim(), ".");
        for (int x = 0; x < 4; x++) {
            v = v * 256 + (st.hasMoreTokens() ? Long.parseLong(st.nextToken().trim()) : 0);
        }
        return v;
    }

    /**
     * Filters are lines ":XY:text;" where X is the action (L listing, R rename, U upload, D
     * download) and Y the match (S starts with, C contains, E ends with). False when one matches.
     */
    public boolean filter_check(String type, String name, String filters) {
        // Null filters let everything through.
        if (filters == null) return true;
        StringTokenizer st = new StringTokenizer(filters, "\r\n");
        while (st.hasMoreTokens()) {
            String f = st.nextToken().trim();
            if (f.length() < 5 || !f.startsWith(":" + type)) continue;
            // Index 1 is the action, index 2 the match and index 3 is skipped: ":US:abc;" tests
            // the text "abc". Matching is case sensitive, and lines under 5 characters are
            // ignored.
            String text = f.substring(4);
            if (text.endsWith(";")) text = text.substring(0, text.length() - 1);
            char how = f.charAt(2);
            if ((how == 'S' && name.startsWith(text)) || (how == 'C' && name.indexOf(text) >= 0) || (how == 'E' && name.endsWith(text))) return false;
        }
        return true;
    }

    /** Multi-line replies: every line but the last is sent as "code-text", the last as "code text". */
    public String format_message(String code, String text) {
        // Blank lines are dropped. Empty text gives "code " with no CRLF.
        Vector lines = new Vector();
        StringTokenizer st = new StringTokenizer(replace_str(text, "\r\n", "\n"), "\n");
        while (st.hasMoreTokens()) {
            String l = st.nextToken();
            if (!l.trim().equals("")) lines.addElement(l);
        }
        if (lines.size() == 0) return code + " ";
        StringBuffer out = new StringBuffer();
        for (int x = 0; x < lines.size(); x++) {
            String l = (String) lines.elementAt(x);
            // A line already carrying the code loses it so it isn't doubled: "230-Hi" becomes
            // "Hi". Code 230 with "a\nb" gives "230-a\r\n230 b\r\n".
            if (l.length() > 3 && l.startsWith(code) && (l.charAt(3) == '-' || l.charAt(3) == ' ')) l = l.substring(4);
            out.append(code).append(x == lines.size() - 1 ? " " : "-").append(l).append(CRLF);
        }
        return out.toString();
    }

    /**
     * Text that is not a number is returned as given.
     */
    public String format_bytes(String bytes) {
        double b = 0;
        try {
            b = Double.parseDouble(bytes.trim());
        } catch (Exception e) {
            return bytes;
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int u = 0;
        while (b >= 1024 && u < units.length - 1) {
            b /= 1024;
            u++;
        }
        // 1536 gives "1.5 KB". Below 1024 the value is truncated, so "12.7" gives "12 B". Anything
        // past TB stays in TB.
        return (u == 0 ? String.valueOf((long) b) : String.valueOf(Math.round(b * 100) / 100.0)) + " " + units[u];
    }

    public long get_file_size(File f) {
        return f.length();
    }

    public long get_file_size(String path) {
        return new File(path).length();
    }

    /** Index of the user's time slot: the hour of the week, 0 (Sunday 0:00) to 167. */
    public int get_time_index() {
        Calendar c = new GregorianCalendar();
        // Monday 1:00 gives (2-1)*24 + 1 = 25; Saturday 23:00 gives 167.
        return (c.get(Calendar.DAY_OF_WEEK) - 1) * 24 + c.get(Calendar.HOUR_OF_DAY);
    }

    /** CRC32 values (upper-case hex) of an .sfv file, keyed by upper-case file name. */
    public Properties get_sfv_list_specific(String sfv_path) {
        Properties list = new Properties();
        try (BufferedReader in = new BufferedReader(new FileReader(sfv_path))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Lines starting ";" are comments. The name is everything before the last space,
                // so names with spaces survive, and lines with no space are skipped. An unreadable
                // file gives an empty or partial list.
                if (line.startsWith(";") || line.lastIndexOf(" ") < 0) continue;
                list.put(line.substring(0, line.lastIndexOf(" ")).trim().toUpperCase(), line.substring(line.lastIndexOf(" ") + 1).trim().toUpperCase());
            }
        } catch (Exception e) {
        }
        return list;
    }

    /** The CRC listed for this file by any .sfv file in its folder, or "". */
    public String get_sfv(String real_path) {
        // The first .sfv file that lists the name wins, and listFiles order is unspecified. An
        // unreadable folder gives "".
        File[] files = new File(all_but_last(real_path)).listFiles();
        if (files == null) return "";
        for (int x = 0; x < files.length; x++) {
            if (files[x].getName().toUpperCase().endsWith(".SFV")) {
                String crc = get_sfv_list_specific(files[x].getPath()).getProperty(last(real_path).toUpperCase(), "");
                if (!crc.equals("")) return crc;
            }
        }
        return "";
    }

    public String crc_of(File f) throws Exception {
        CRC32 crc = new CRC32();
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[32768];
            int n;
            while ((n = in.read(b)) > 0) crc.update(b, 0, n);
        }
        // No zero padding: a CRC of 0x00ABCDEF gives "ABCDEF".
        return Long.toHexString(crc.getValue()).toUpperCase();
    }

    /**
     * Plugins are the classes named (comma separated) by the "plugins" entry of the cache, loaded
     * once and kept under "plugin_objects".
     */
    public Vector getPlugins(Properties pluginCache) throws Exception {
        // The lock stops two callers from building the list at once.
        synchronized (pluginCache) {
            Vector list = (Vector) pluginCache.get("plugin_objects");
            if (list == null) {
                list = new Vector();
                StringTokenizer st = new StringTokenizer(pluginCache.getProperty("plugins", ""), ",");
                while (st.hasMoreTokens()) {
                    try {
                        // A class that fails to load or construct is silently left out. The list
                        // is cached anyway, so the class is never retried.
                        list.addElement(Class.forName(st.nextToken().trim()).getDeclaredConstructor().newInstance());
                    } catch (Throwable e) {
                    }
                }
                pluginCache.put("plugin_objects", list);
            }
            return list;
        }
    }

    /** An SSL server socket from the JKS keystore; the two passwords are stored encoded. */
    public ServerSocket getServerSocket(int port, String ip, String keystore, String keystore_pass, String key_pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            // Both passwords go through decode_pass, so a value that isn't Base64 is used as
            // written.
            ks.load(in, decode_pass(keystore_pass).toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, decode_pass(key_pass).toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // The backlog is 100. A null ip listens on all addresses. Passing null trust managers
        // leaves the defaults.
        return ctx.getServerSocketFactory().createServerSocket(port, 100, ip == null ? null : InetAddress.getByName(ip));
    }

    public boolean string_less_than(String a, String b) {
        return a.compareToIgnoreCase(b) < 0;
    }

    /**
     * Sends a plain SMTP message and returns "Success" or the failure text. The server may be
     * "host" or "host:port"; user and pass empty mean no AUTH LOGIN. log_data replaces %data% in
     * the body.
     */
    public String send_mail(String helo, String log_data, String to, String cc, String bcc, String from, String subject, String body, String server, String user, String pass) {
        String host = server.indexOf(":") > 0 ? server.substring(0, server.indexOf(":")) : server;
        // Only a colon after the first character splits off a port. A non-numeric port throws here
        // rather than returning the failure text.
        int port = server.indexOf(":") > 0 ? Integer.parseInt(server.substring(server.indexOf(":") + 1).trim()) : 25;
        try (Socket s = new Socket(host.trim(), port)) {
            // A server that stops answering fails after 30 s instead of hanging.
            s.setSoTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
            OutputStream os = s.getOutputStream();
            smtp(in, os, null, "220");
            smtp(in, os, "HELO " + helo, "250");
            if (user != null && !user.equals("")) {
                smtp(in, os, "AUTH LOGIN", "334");
                smtp(in, os, Base64.getEncoder().encodeToString(user.getBytes("UTF8")), "334");
                smtp(in, os, Base64.getEncoder().encodeToString(pass.getBytes("UTF8")), "235");
            }
            smtp(in, os, "MAIL FROM:<" + from + ">", "250");
            // Addresses are split on commas and semicolons, and blanks are skipped. Bcc only
            // reaches RCPT and is never written in the headers.
            StringTokenizer st = new StringTokenizer(to + "," + cc + "," + bcc, ",;");
            while (st.hasMoreTokens()) {
                String r = st.nextToken().trim();
                // Expecting "25" accepts both 250 and 251.
                if (!r.equals("")) smtp(in, os, "RCPT TO:<" + r + ">", "25");
            }
            smtp(in, os, "DATA", "354");
            // %data% is filled in before dot doubling, so the log text is doubled too.
            body = replace_str(body, "%data%", log_data);
            // A line starting "." is sent as "..", and the lone "." after the last CRLF ends DATA.
            smtp(in, os, "From: " + from + CRLF + "To: " + to + CRLF + (cc.trim().equals("") ? "" : "Cc: " + cc + CRLF) + "Subject: " + subject + CRLF + CRLF + replace_str(body, CRLF + ".", CRLF + "..") + CRLF + ".", "250");
            smtp(in, os, "QUIT", "221");
            return "Success";
        } catch (Exception e) {
            return "Failed: " + e;
        }
    }

    /** The event form: the last argument is the body that is sent. */
    public String send_mail(String helo, String log_data, String to, String cc, String bcc, String from, String subject, String body, String server, String user, String pass, ServerSession session, String the_body) {
        // body and session are ignored; only the_body is sent.
        return send_mail(helo, log_data, to, cc, bcc, from, subject, the_body, server, user, pass);
    }

    void smtp(BufferedReader in, OutputStream os, String cmd, String expect) throws Exception {
        // A null command only reads a reply, as for the greeting.
        if (cmd != null) {
            os.write((cmd + CRLF).getBytes("UTF8"));
            os.flush();
        }
        String line;
        do {
            line = in.readLine();
            if (line == null) throw new Exception("Connection closed");
        } while (line.length() > 3 && line.charAt(3) == '-');
        if (!line.startsWith(expect)) throw new Exception(line);
    }

    /** Makes users_IP_PORT/NAME/0.XML with full remote admin rights, for each server of prefs.XML. */
    public void generate_admin_user(String username, String password) {
        Properties user = new_user(username, password, "/", "-rwvdxnkm");
        user.put("site", "*connect**user_activity**kill_watcher**kick_user**passive_kick_user**ban_user**server_settings**server_settings_write*"
                + "*get_user_list_and_inheritance**get_user**write_user**delete_user_parts**write_inheritance**get_local_listing**get_real_local_listing*"
                + "*delete_user**change_name**add_log**modify_mirrors**get_reports**pause_user**start_server**stop_server**stop_server_kick**user_admin_connect**web_admin*");
        Vector servers = user_servers();
        // The same admin is written into every server's users folder.
        for (int x = 0; x < servers.size(); x++) write_new_user(servers.elementAt(x).toString(), username, user);
    }

    /** Makes users_IP_PORT/NAME/0.XML, whose root maps to the local folder start_dir, for each server of prefs.XML. */
    public void generate_new_user(String username, String password, String start_dir, String privs) {
        Vector servers = user_servers();
        for (int x = 0; x < servers.size(); x++) write_new_user(servers.elementAt(x).toString(), username, new_user(username, password, start_dir, privs));
    }

    /**
     * The users folders ("IP_PORT", as a listener names them) of the server list in prefs.XML
     * under server_path(); "lookup_21", the default server, while there is none.
     */
    Vector user_servers() {
        Vector names = new Vector();
        Vector v = new plugin().read_vector(server_path() + "prefs.XML", "server_prefs", true);
        if (v != null && v.size() > 0 && v.elementAt(0) instanceof Properties) {
            Properties p = (Properties) v.elementAt(0);
            // Settings may sit nested under server_prefs_setting, and a single server may be
            // stored as Properties rather than a list; both are unwrapped.
            if (p.get("server_prefs_setting") != null) p = (Properties) p.get("server_prefs_setting");
            Object list = p.get("server_list");
            if (list instanceof Properties) {
                Vector one = new Vector();
                one.addElement(list);
                list = one;
            }
            if (list instanceof Vector)
                for (int x = 0; x < ((Vector) list).size(); x++) {
                    Properties item = (Properties) ((Vector) list).elementAt(x);
                    // A missing ip gives "lookup" and a missing port "21".
                    names.addElement(item.getProperty("ip", "lookup") + "_" + item.getProperty("port", "21").trim());
                }
        }
        if (names.size() == 0) names.addElement("lookup_21");
        return names;
    }

    void write_new_user(String server, String username, Properties user) {
        // The folder must exist before the user file is written. The user is stored as number 0.
        new File(server_path() + "users_" + server + "/").mkdirs();
        new plugin().write_user(server, username, 0, user, server_path());
    }

    /**
     * A user laid out as the user wizard does it: the local folder start_dir shows as "/NAME/"
     * (its last part) through an "R" entry with the rights, a "DD" entry and an "RD" entry.
     */
    Properties new_user(String username, String password, String start_dir, String privs) {
        Properties user = new Properties();
        user.put("username", username);
        user.put("password", encode_pass(password));
        user.put("root_dir", "/");
        user.put("max_logins", "0");
        user.put("max_logins_ip", "0");
        user.put("max_idle_time", "10");
        user.put("account_expire", "0");
        user.put("day_of_week_allow", "1234567");
        user.put("site", "");
        if (!start_dir.endsWith("/")) start_dir = start_dir + "/";
        // "/home/ftp" gives "ftp" and "/" gives "root".
        String name = start_dir.equals("/") ? "root" : last(start_dir).substring(0, last(start_dir).length() - 1);
        Vector dirs = new Vector();
        // R shows the folder with the rights, and RD at "/NAME/" maps it to the local start_dir.
        String[][] entries = {{"R", "/", name, privs}, {"DD", "/", name, ""}, {"RD", "/" + name + "/", "", ""}};
        for (int x = 0; x < entries.length; x++) {
            Properties item = new Properties();
            item.put("type", entries[x][0]);
            item.put("dir", entries[x][1]);
            item.put("name", entries[x][2]);
            item.put("data", x == 0 ? name : "");
            item.put("privs", entries[x][3]);
            if (x == 2) {
                item.put("ip", "local");
                item.put("root_dir", start_dir);
                item.put("load", "false");
                item.put("redundant", "false");
                item.put("timeout", "0");
                Vector more_items = new Vector();
                // The copy is taken before more_items is set, so it never contains itself.
                more_items.addElement(item.clone());
                item.put("more_items", more_items);
            }
            dirs.addElement(item);
        }
        user.put("dirs", dirs);
        return user;
    }

    /** The folder that holds the settings and users: the first line of paths.txt, else "./". */
    public String server_path() {
        try (BufferedReader in = new BufferedReader(new FileReader("paths.txt"))) {
            String p = in.readLine();
            // paths.txt is read from the working folder, and the result always ends with "/". A
            // missing or blank file gives "./".
            if (p != null && !p.trim().equals("")) return p.trim().endsWith("/") ? p.trim() : p.trim() + "/";
        } catch (Exception e) {
        }
        return "./";
    }

    /** Writes a launchd job that runs the daemon at boot. */
    public void install_osx_service(String path) {
        // A given path must end with a separator, since "BGFTP.jar" is appended directly. Null
        // means the working folder.
        String dir = path == null ? new File("").getAbsolutePath() + "/" : path;
        // If the plist cannot be written, nothing is loaded.
        try (PrintWriter out = new PrintWriter("/Library/LaunchDaemons/BGFTP.plist")) {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Label</key><string>BGFTP</string>"
                    + "<key>WorkingDirectory</key><string>" + dir + "</string><key>ProgramArguments</key><array><string>java</string>"
                    + "<string>-jar</string><string>" + dir + "BGFTP.jar</string><string>-d</string></array><key>RunAtLoad</key><true/></dict></plist>");
        } catch (Exception e) {
            System.out.println("Service install failed: " + e);
            return;
        }
        run("launchctl load /Library/LaunchDaemons/BGFTP.plist");
    }

    public void remove_osx_service(int port) {
        run("launchctl unload /Library/LaunchDaemons/BGFTP.plist");
        new File("/Library/LaunchDaemons/BGFTP.plist").delete();
    }

    public void install_windows_service(String path) {
        String dir = path == null ? new File("").getAbsolutePath() + "\\" : path;
        run("sc create BGFTP binPath= \"javaw -jar \\\"" + dir + "BGFTP.jar\\\" -d\" start= auto");
        run("sc start BGFTP");
    }

    public void remove_windows_service(int port) {
        run("sc delete BGFTP");
    }

    /** Lets java open ports below 1024 (set-user-id root), asked for through the OS X admin prompt. */
    public void grantJavaSU() {
        String java = System.getProperty("java.home") + "/bin/java";
        try {
            // Waits for the admin prompt to close. Any failure is silently ignored.
            Runtime.getRuntime().exec(new String[]{"osascript", "-e", "do shell script \"chown root '" + java + "'; chmod u+s '" + java + "'\" with administrator privileges"}).waitFor();
        } catch (Exception e) {
        }
    }

    void run(String cmd) {
        try {
            // Waits for the command to finish. Errors are only printed, never thrown.
            Runtime.getRuntime().exec(cmd).waitFor();
        } catch (Exception e) {
            System.out.println(cmd + ": " + e);
        }
    }
}
