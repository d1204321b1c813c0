package com.norsalor.ftp.server;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The virtual file system of a session: the listing, item lookup and remote-server streams of
 * mirror_remote_handler, plus the mapping of renamed ("R") names back to their real names.
 */
class remote_handler extends mirror_remote_handler {
    boolean macbinary_enabled = false;

    public remote_handler(StringBuffer the_remote_log, boolean macbinary_enabled) {
        super(the_remote_log);
        this.macbinary_enabled = macbinary_enabled;
    }

    public remote_handler(StringBuffer the_remote_log, boolean f_server, Properties user_q, Vector client_q) {
        // This form leaves macbinary_enabled false.
        super(the_remote_log, f_server, user_q, client_q);
    }

    /**
     * Walks the path one folder at a time and swaps each shown name ("data" of an "R" item in
     * that folder) for its real name. "/a/new/" with an item dir "/a/", name "old", data "new"
     * gives "/a/old/".
     */
    public String translate_dir(String path, Vector dir_list) {
        String out = "/";
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            String part = st.nextToken();
            for (int x = 0; x < dir_list.size(); x++) {
                Properties item = (Properties) dir_list.elementAt(x);
                // Items are matched against the real path built so far, so later parts see names
                // already translated. The first match wins.
                if (item.getProperty("type", "").equals("R") && item.getProperty("dir", "").equals(out) && item.getProperty("data", "").equals(part)) {
                    part = item.getProperty("name");
                    break;
                }
            }
            // A trailing slash is kept only if the path had one. "" or "/" gives "/".
            out = out + part + (st.hasMoreTokens() || path.endsWith("/") ? "/" : "");
        }
        return out;
    }
}
