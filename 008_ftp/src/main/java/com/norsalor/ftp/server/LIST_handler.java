/*
 * One thread per session serves every listing the session asks for. The session calls init_vars,
 * which raises active, and then interrupts the thread out of its 10-second sleep. do_list waits
 * for the data socket, fetches the folder items, and writes one line per item that passes both the
 * session's filter and the server's filename filters. It then closes the socket and replies 226.
 * Whatever happens, the finally step clears listing_files and active and restarts the session's
 * idle timer, so the next command can run.
 */
package com.norsalor.ftp.server;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Sends a folder listing (LIST long form, NLST names only) over the session's data connection.
 * One thread serves all listings of a session: after each one it sleeps until the session
 * interrupts it with the next.
 */
class LIST_handler implements Runnable {
    public boolean die_now = false;
    public boolean active = false;
    String the_dir = "";
    boolean names_only = false;
    ServerSession calling_thread = null;
    String filter = "";
    boolean show_listing = true;
    String CRLF = "\r\n";

    /**
     * Must run before the thread is woken. active is set last, so run sees it only after the other
     * fields are in place.
     */
    public void init_vars(String the_dir, boolean names_only, ServerSession calling_thread, String filter, boolean show_listing) {
        this.the_dir = the_dir;
        this.names_only = names_only;
        this.calling_thread = calling_thread;
        // A null filter becomes "", which matches() treats as "everything".
        this.filter = filter == null ? "" : filter;
        this.show_listing = show_listing;
        active = true;
    }

    public void run() {
        while (!die_now) {
            if (active) {
                try {
                    do_list();
                } catch (Exception e) {
                    // An interrupt that arrives while do_list is waiting ends the handler thread
                    // for good. Any other failure closes the data socket and replies 426.
                    if (String.valueOf(e).indexOf("Interrupted") >= 0) break;
                    try {
                        if (calling_thread.data_sock != null) calling_thread.data_sock.close();
                        calling_thread.data_sock = null;
                        calling_thread.not_done = calling_thread.write_command("426", "Connection closed; transfer aborted.");
                    } catch (Exception e2) {
                    }
                } finally {
                    // Runs after a success, an error, or the early 550 return alike. A break out
                    // of the catch still passes through here.
                    calling_thread.listing_files = false;
                    active = false;
                    try {
                        calling_thread.start_idle_timer();
                    } catch (Exception e) {
                    }
                }
            }
            try {
                // Interrupting the thread cuts this sleep short, so a new listing starts at once
                // instead of after up to 10 seconds.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }
        }
    }

    void do_list() throws Exception {
        // Polls up to 100 times at 100 ms, giving the data connection about 10 seconds to appear
        // before the 550 reply.
        int loop_times = 0;
        while (calling_thread.data_sock == null && loop_times++ < 100) Thread.sleep(100);
        if (calling_thread.data_sock == null) {
            calling_thread.not_done = calling_thread.write_command("550", "%PORT-fail_question%" + CRLF + "%PORT-no_data_connection%");
            // The time of the failure is recorded as a millisecond string in the session's
            // failed_commands.
            calling_thread.failed_commands.addElement(String.valueOf(new Date().getTime()));
            return;
        }
        Vector list = new Vector();
        // With show_listing off, the list stays empty, so the client still gets 150, an empty
        // transfer and "226 ... (0 items)".
        if (show_listing) {
            calling_thread.rh.get_listing(list, (Vector) calling_thread.user.get("dirs"), the_dir, calling_thread.server_status_frame.redundant_load_list, false, false, 0, calling_thread.current_user);
        }
        calling_thread.not_done = calling_thread.write_command("150", "Opening data connection for file list.");
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(calling_thread.data_sock.getOutputStream(), "UTF8"));
        String filters = calling_thread.server_status_frame.SG("filename_filters_str");
        int count = 0;
        for (int x = 0; x < list.size(); x++) {
            Properties item = (Properties) list.elementAt(x);
            String name = item.getProperty("name", "");
            if (!matches(filter, name) || !calling_thread.common_code.filter_check("L", name, filters)) continue;
            // Long form example: permissions "-rw-r--r--", num_items "1" padded to "   1", owner
            // "user" padded to "user    ", then group, the size right-aligned in 7, month, day,
            // time or year, and the name.
            String line = names_only ? name : item.getProperty("permissions", "-rwxrwxrwx") + lpad(item.getProperty("num_items", "1"), 4) + ' ' + rpad(item.getProperty("owner", "user"), 8) + ' ' + rpad(item.getProperty("group", "group"), 8) + ' ' + lpad(item.getProperty("size", "0"), 7) + ' ' + lpad(item.getProperty("month", ""), 3) + ' ' + lpad(item.getProperty("day", "").trim(), 2) + ' ' + lpad(item.getProperty("time_or_year", ""), 5) + ' ' + name;
            out.write(line + CRLF);
            // Counts the characters of the line plus 2 for the CRLF.
            calling_thread.bytes_sent += line.length() + 2;
            count++;
        }
        out.flush();
        // Closing the data socket marks the end of the listing for the client. Setting it to null
        // makes the next listing wait for a fresh connection.
        calling_thread.data_sock.close();
        calling_thread.data_sock = null;
        calling_thread.not_done = calling_thread.write_command("226", "Directory send OK. (" + count + " items)");
    }

    /** "" and "*" match everything; "*" elsewhere stands for any run of characters. */
    boolean matches(String pattern, String name) {
        // A pattern ending in "/" names a folder, so every item in it is listed.
        if (pattern.equals("") || pattern.equals("*") || pattern.endsWith("/")) return true;
        if (pattern.indexOf("*") < 0) return pattern.equals(name);
        StringBuffer regex = new StringBuffer();
        for (int x = 0; x < pattern.length(); x++) {
            char c = pattern.charAt(x);
            // '?' stands for one character and '*' for any run of characters. Every other
            // character is quoted, so "a.txt" matches only a literal dot.
            regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return name.matches(regex.toString());
    }

    /** Right-aligns in a field of len characters; longer text is kept whole. */
    public String lpad(String s, int len) {
        if (s == null) s = "";
        while (s.length() < len) s = " " + s;
        return s;
    }

    /** Left-aligns in a field of len characters; longer text is kept whole. */
    public String rpad(String s, int len) {
        if (s == null) s = "";
        while (s.length() < len) s = s + " ";
        return s;
    }
}
