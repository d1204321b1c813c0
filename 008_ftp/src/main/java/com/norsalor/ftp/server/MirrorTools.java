/*
 * Holds the mirror being edited (mirror, read through SG and BG) and runs mirrors on a
 * low-priority thread. For each "RD" item with a local_mirror_dir, do_mirror_now_args opens a
 * passive, binary FTP connection. mirror_dir then walks the remote tree through a non-caching
 * lister: it downloads missing or changed files, or with upload sends local files and folders that
 * are missing or changed. Each step is logged into mirrorActivity as a line of "!date! MIRROR:
 * text".
 */
package com.norsalor.ftp.server;

import com.norsalor.ftp.client.BasicFtpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * The mirror editor's data and the mirror run: each remote folder ("RD" item) linked to a local
 * folder (local_mirror_dir) is copied down, or with upload the local folder is copied up. The
 * listing, sorting and item helpers are the user tools'.
 */
class MirrorTools extends UserTools {
    public Properties mirror = null;
    public StringBuffer mirrorActivity = new StringBuffer();
    public Properties mirror_manager_incoming_queue = new Properties();
    public plugin plugin_obj = new plugin();
    ServerStatus server_status = null;
    common common_code = new common(false);

    public MirrorTools(ServerStatus server_status) {
        super(server_status.server_path, server_status.client_queue, server_status.fake_server);
        this.server_status = server_status;
    }

    public String SG(String key) {
        // With no mirror loaded, every key reads as "", so BG is false.
        return mirror == null ? "" : mirror.getProperty(key, "");
    }

    public boolean BG(String key) {
        return SG(key).equals("true");
    }

    public String last(String item) {
        return common_code.last(item);
    }

    public String all_but_last(String item) {
        return common_code.all_but_last(item);
    }

    public void do_mirror_now_new_thread(String name, Vector dirs, boolean overwrite, boolean create_dirs, boolean upload) {
        // The thread has minimum priority, so a long mirror yields to the server's own threads.
        Thread t = new Thread(new mirror_updater("do_mirror_now_args", this, 0, dirs, overwrite, create_dirs, upload), name);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Runs every linked remote folder of dirs; overwrite replaces files whose size differs. */
    public void do_mirror_now_args(Vector dirs, boolean overwrite, boolean create_dirs, boolean upload) {
        log("Mirror started.");
        mirror_remote_handler lister = new mirror_remote_handler(mirrorActivity);
        // Caching is off so each run sees the remote folders as they are now.
        lister.turn_off_caching();
        for (int x = 0; x < dirs.size(); x++) {
            Properties item = (Properties) dirs.elementAt(x);
            // Only remote-folder items that have a local folder set are mirrored; all others are
            // skipped.
            if (!item.getProperty("type", "").equals("RD") || item.getProperty("local_mirror_dir", "").equals("")) continue;
            BasicFtpClient ftp = new BasicFtpClient();
            try {
                HashMap info = new HashMap();
                info.put("CONNECTIONSTRING", item.getProperty("ip"));
                info.put("port", item.getProperty("port", "21"));
                info.put("PASSIVE_MODE", Boolean.TRUE);
                info.put("USERNAME", item.getProperty("user", "anonymous"));
                info.put("PASSWORD", common_code.decode_pass(item.getProperty("pass", "")));
                ftp.setProps(info);
                ftp.connect();
                ftp.login();
                ftp.setTransferType(BasicFtpClient.BINARY);
                // Each item gets its own connection. A failure is logged and the loop moves on to
                // the next item; finally always disconnects.
                mirror_dir(lister, ftp, dirs, item, item.getProperty("dir"), item.getProperty("local_mirror_dir"), overwrite, create_dirs, upload);
            } catch (Exception e) {
                log("Mirror of " + item.getProperty("dir") + " failed: " + e);
            } finally {
                ftp.disconnect();
            }
        }
        // The lister is shut down once, after the last item.
        lister.kill();
        log("Mirror finished.");
    }

    void mirror_dir(mirror_remote_handler lister, BasicFtpClient ftp, Vector dirs, Properties root, String vdir, String local_dir, boolean overwrite, boolean create_dirs, boolean upload) throws Exception {
        Vector listing = new Vector();
        lister.get_listing(listing, dirs, vdir, redundant_load_list, false, false, 0, "mirror");
        // Maps the virtual path to the remote server's path. With dir "/pub/", root_dir "/data/"
        // and vdir "/pub/a/", it gives "/data/a/".
        String remote_dir = root.getProperty("root_dir") + vdir.substring(root.getProperty("dir").length());
        File local = new File(local_dir);
        // The local folder is created only when create_dirs or upload allows it.
        if (!local.exists() && (create_dirs || upload)) local.mkdirs();
        Properties remote_names = new Properties();
        for (int x = 0; x < listing.size(); x++) {
            Properties entry = (Properties) listing.elementAt(x);
            String name = entry.getProperty("name");
            remote_names.put(name, entry);
            if (entry.getProperty("type", "").equals("DIR")) {
                // When downloading without create_dirs, only remote folders that already exist
                // locally are entered. With upload, every remote folder is entered.
                if (!upload && !create_dirs && !new File(local_dir + name).exists()) continue;
                mirror_dir(lister, ftp, dirs, root, vdir + name + "/", local_dir + name + "/", overwrite, create_dirs, upload);
            } else if (!upload) {
                File f = new File(local_dir + name);
                // An existing file is kept unless overwrite is on and its size differs. For
                // example, a local 100 bytes against a remote "120" with overwrite on is fetched
                // again.
                if (f.exists() && (!overwrite || String.valueOf(f.length()).equals(entry.getProperty("size")))) continue;
                try (OutputStream out = new FileOutputStream(f)) {
                    ftp.get(remote_dir + name, out);
                } catch (Exception e) {
                    // A partial file is deleted before the error is passed up, so it is not kept
                    // as if it were complete.
                    f.delete();
                    throw e;
                }
                log("Downloaded " + remote_dir + name + " to " + f.getPath());
            }
        }
        if (!upload) return;
        File[] files = local.listFiles();
        for (int x = 0; files != null && x < files.length; x++) {
            Properties entry = (Properties) remote_names.get(files[x].getName());
            if (files[x].isDirectory()) {
                // Folders already on the remote side were handled in the first loop; only missing
                // ones are created here and then entered.
                if (entry == null) {
                    ftp.makeDirectory(remote_dir + files[x].getName());
                    mirror_dir(lister, ftp, dirs, root, vdir + files[x].getName() + "/", local_dir + files[x].getName() + "/", overwrite, create_dirs, upload);
                }
            } else if (entry == null || (overwrite && !String.valueOf(files[x].length()).equals(entry.getProperty("size")))) {
                try (InputStream in = new FileInputStream(files[x])) {
                    ftp.put(remote_dir + files[x].getName(), in);
                }
                log("Uploaded " + files[x].getPath() + " to " + remote_dir + files[x].getName());
            }
        }
    }

    void log(String line) {
        // Locked so that log lines from the mirror thread do not mix with other access to
        // mirrorActivity.
        synchronized (mirrorActivity) {
            mirrorActivity.append("!" + new Date() + "! MIRROR: " + line + "\r\n");
        }
    }
}
