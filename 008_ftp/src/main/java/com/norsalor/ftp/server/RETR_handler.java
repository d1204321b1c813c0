/*
 * Serves downloads for one session on one long-lived thread. init_vars loads the next file and
 * sets active; run then calls send_file, and finish always follows to record statistics, notify
 * plugins and reset the session's transfer state. send_file picks the source (a local file from
 * the resume point, a folder zipped on the fly through a pipe, or a remote server's file received
 * over a passive connection). It waits for the session's data socket, then copies buffers while
 * counting bytes, updating the CRC and speed, and pausing for the speed limit or the session's
 * pause flag. Between files the thread sleeps in 10-second steps until die_now is set.
 */
package com.norsalor.ftp.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends a file over the session's data connection: a local file from the resume point (ASCII
 * mode turns line ends into CRLF, "ZIP" zips a folder on the fly), or a file of a remote server
 * relayed through a passive connection to it. Speed limits and the pause flag hold the loop back.
 * One thread serves all downloads of a session: after each one it sleeps until interrupted.
 */
class RETR_handler implements Runnable {
    /**
     * die_now ends both the copy loop and the run loop; active marks a file that is loaded by
     * init_vars and not yet finished.
     */
    public boolean die_now = false;
    public boolean active = false;
    public boolean pause_transfer = false;
    /**
     * s_sock and streamer belong only to the remote-relay path: the listening socket opened for
     * the remote server, and the data connection it makes back.
     */
    public ServerSocket s_sock = null;
    public Socket streamer = null;
    String the_dir = "";
    int packet_size = 32768;
    /**
     * Byte offset the transfer resumes from; the session's current_loc starts at this value and
     * advances with each buffer.
     */
    long starting_loc = 0;
    ServerSession calling_thread = null;
    int max_speed = 0;
    Properties item = null;
    boolean stream_data = false;
    boolean pasv_connect = false;
    String encode_on_fly = "";
    String CRLF = "\r\n";
    /**
     * One checksum per file, reset in init_vars; its final value becomes the session's sfv string.
     */
    CRC32 crc = new CRC32();

    /**
     * Call this before each download. It must fill every field, because the run loop reads them
     * once active is true. A packet_size of zero or less falls back to 32768 bytes, and a null
     * encode_on_fly becomes "".
     */
    public void init_vars(String the_dir, int packet_size, long current_loc, ServerSession calling_thread, int max_speed, Properties item, boolean stream_data, boolean pasv_connect, String encode_on_fly) {
        this.the_dir = the_dir;
        this.packet_size = packet_size > 0 ? packet_size : 32768;
        this.calling_thread = calling_thread;
        this.calling_thread.current_loc = current_loc;
        this.starting_loc = current_loc;
        this.max_speed = max_speed;
        this.item = item;
        this.stream_data = stream_data;
        this.pasv_connect = pasv_connect;
        this.encode_on_fly = encode_on_fly == null ? "" : encode_on_fly;
        this.crc.reset();
        // Set last, after all the other fields, because the run loop starts a transfer as soon as
        // it sees this flag.
        this.active = true;
    }

    public void run() {
        while (!die_now) {
            // While no file is loaded, the loop does nothing but sleep.
            if (active) {
                String stop_message = "";
                try {
                    stop_message = send_file();
                } catch (Exception e) {
                    // An exception's text becomes the stop reason. If it contains "Interrupted",
                    // the loop is left; the finally block still runs finish before the break takes
                    // effect.
                    stop_message = "" + e;
                    if (stop_message.indexOf("Interrupted") >= 0) break;
                    try {
                        // Any other failure tells the client 426; a failure to write that reply is
                        // ignored.
                        calling_thread.not_done = calling_thread.write_command("426", "Connection closed; transfer aborted.");
                    } catch (Exception e2) {
                    }
                } finally {
                    // Runs after success, failure or a plugin refusal alike, so active is cleared
                    // and statistics are recorded for every attempt.
                    finish(stop_message);
                }
            }
            try {
                // Sleeps up to 10 s between checks of active; an interrupt is swallowed and only
                // cuts the wait short.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Returns "" when the whole file went out, else the reason it stopped. */
    String send_file() throws Exception {
        // Each early return below has already sent its 550 reply, and the string it returns
        // becomes the stop reason passed to finish.
        ServerStatus status = calling_thread.server_status_frame;
        if (item == null) {
            calling_thread.not_done = calling_thread.write_command("550", "%RETR-bad%");
            return "No such file";
        }
        while (calling_thread.pause_now) Thread.sleep(500);
        // Holds the transfer back, checking every 500 ms, while the session is paused (by the
        // queue or an admin) before any plugin sees the download.
        calling_thread.last_file_real_path = item.getProperty("real_path", "");
        calling_thread.last_file_name = calling_thread.last(the_dir);
        String refused_by = null;
        try {
            Vector plugins = calling_thread.common_code.getPlugins(status.pluginCache);
            // The loop stops at the first plugin whose startDownload returns false, and that
            // plugin's class name is used in the 550 reply. A plugin exception is only logged and
            // does not stop the download.
            for (int x = 0; x < plugins.size() && refused_by == null; x++) {
                Properties p = new Properties();
                p.put("last_file_real_path", calling_thread.last_file_real_path);
                calling_thread.setPluginExtraInfo(p);
                if (!((BGFTP_PluginInterface) plugins.elementAt(x)).startDownload(calling_thread.last(the_dir), calling_thread.all_but_last(the_dir), calling_thread.user, p)) refused_by = plugins.elementAt(x).getClass().getName();
            }
        } catch (Exception e) {
            calling_thread.add_log("RETR plugin error: " + e, "RETR");
        }
        if (refused_by != null) {
            calling_thread.not_done = calling_thread.write_command("550", refused_by + " plugin caused the download to fail.");
            return "Refused by a plugin";
        }
        InputStream in;
        BufferedReader remote_is = null;
        // Only the exact value "false" selects the remote relay; a missing "local" property takes
        // the local branch.
        if (item.getProperty("local", "").equals("false")) {
            Vector dirs = (Vector) calling_thread.user.get("dirs");
            Vector rl = status.redundant_load_list;
            String user = calling_thread.current_user;
            BufferedOutputStream remote_os = calling_thread.rh.get_os(item, the_dir, dirs, rl, false, false, 0, user);
            remote_is = calling_thread.rh.get_is(item, the_dir, dirs, rl, false, false, 0, user);
            calling_thread.rh.send_data(calling_thread.file_transfer_mode.equals("ASCII") ? "TYPE A" : "TYPE I", "200", item.getProperty("root_dir"), item, false, dirs, rl, false, false, 0, user);
            if (starting_loc > 0) calling_thread.rh.send_data("REST " + starting_loc, "350", item.getProperty("root_dir"), item, false, dirs, rl, false, false, 0, user);
            // A local passive socket is opened and its address is sent to the remote server with
            // PORT, so the remote side connects to us. The MultiTasker thread started here is
            // launched before the PORT and RETR are sent.
            Properties pasv = calling_thread.do_pasv_command();
            s_sock = (ServerSocket) pasv.get("server_socket");
            streamer = null;
            Thread get_connected = new Thread(new MultiTasker(calling_thread, "remote_pasv_retr"));
            get_connected.setPriority(Thread.MIN_PRIORITY);
            get_connected.start();
            calling_thread.rh.send_data("PORT " + pasv.getProperty("data_string"), "200", calling_thread.all_but_last(item.getProperty("root_dir")), item, true, dirs, rl, false, false, 0, user);
            calling_thread.rh.write_str("RETR " + calling_thread.last(the_dir) + CRLF, remote_os);
            // Waits for streamer to be set by code outside this method, checking every 100 ms up
            // to 600 times (about 60 s) before giving up with a 550.
            int waited = 0;
            while (streamer == null && waited++ < 600) Thread.sleep(100);
            if (streamer == null) {
                calling_thread.not_done = calling_thread.write_command("550", "%PORT-no_data_connection%");
                return "Remote server sent no data connection";
            }
            in = new BufferedInputStream(streamer.getInputStream());
        } else {
            File f = new File(item.getProperty("real_path"));
            // In ZIP mode the last four characters of real_path are dropped, so "/data/music.zip"
            // names the folder "/data/music", which is then zipped.
            if (encode_on_fly.equals("ZIP")) {
                f = new File(item.getProperty("real_path").substring(0, item.getProperty("real_path").length() - 4));
            }
            if (!f.exists()) {
                calling_thread.not_done = calling_thread.write_command("550", "%RETR-wrong%");
                return "No such file";
            }
            in = encode_on_fly.equals("ZIP") ? zip_stream(f) : open_local(f);
        }
        // The client's data connection is made by other code. The wait checks every 100 ms up to
        // 100 times (about 10 s). On failure the open source is closed and a timestamp is added to
        // failed_commands.
        int loop_times = 0;
        while (calling_thread.data_sock == null && loop_times++ < 100) Thread.sleep(100);
        if (calling_thread.data_sock == null) {
            in.close();
            calling_thread.not_done = calling_thread.write_command("550", "%PORT-fail_question%" + CRLF + "%PORT-no_data_connection%");
            calling_thread.failed_commands.addElement(String.valueOf(new Date().getTime()));
            return "No data connection";
        }
        calling_thread.not_done = calling_thread.write_command("150", "Opening " + calling_thread.file_transfer_mode + " mode data connection for " + calling_thread.last(the_dir) + ".");
        OutputStream out = new BufferedOutputStream(calling_thread.data_sock.getOutputStream());
        calling_thread.start_transfer_time = new Date().getTime();
        calling_thread.start_transfer_byte_amount = calling_thread.bytes_sent;
        calling_thread.start_part_transfer_time = calling_thread.start_transfer_time;
        calling_thread.start_part_transfer_byte_amount = calling_thread.bytes_sent;
        // Counters start fresh for each file, but the speed figures measure from
        // start_transfer_byte_amount, so earlier files of the session do not inflate them.
        calling_thread.file_length = 0;
        byte[] buf = new byte[packet_size];
        // Line-end conversion applies only to local, unzipped files in ASCII mode; relayed data
        // was already typed by the remote server, and a zip must stay byte-exact.
        boolean ascii = calling_thread.file_transfer_mode.equals("ASCII") && item.getProperty("local", "").equals("true") && !encode_on_fly.equals("ZIP");
        int n;
        byte last = 0;
        try {
            while (!die_now && (n = in.read(buf)) >= 0) {
                if (ascii) {
                    for (int x = 0; x < n; x++) {
                        // A CR is added before each LF not already preceded by one, and last
                        // carries across buffer boundaries. So "a\nb\r\n" goes out as
                        // "a\r\nb\r\n", and a CR ending one buffer still counts for an LF starting
                        // the next.
                        if (buf[x] == '\n' && last != '\r') out.write('\r');
                        out.write(buf[x]);
                        last = buf[x];
                    }
                } else {
                    out.write(buf, 0, n);
                }
                // The CRC covers the source bytes before any CR insertion, so sfv describes the
                // file as stored, not the ASCII stream.
                crc.update(buf, 0, n);
                calling_thread.bytes_sent += n;
                calling_thread.file_length += n;
                calling_thread.current_loc += n;
                status.total_server_bytes_sent += n;
                // Speed is the average in K/sec since the transfer began, in whole seconds. During
                // the first second it is not updated. 5,242,880 bytes after 10 s gives 5242880 /
                // 10 / 1024 = 512.
                long secs = (new Date().getTime() - calling_thread.start_transfer_time) / 1000;
                if (secs > 0) {
                    calling_thread.overall_transfer_speed = (calling_thread.bytes_sent - calling_thread.start_transfer_byte_amount) / secs / 1024;
                    calling_thread.current_transfer_speed = calling_thread.overall_transfer_speed;
                }
                // Because the speed is an average since the start, pausing lowers it. With
                // max_speed 100 and 2,048,000 bytes after 10 s (200 K/sec), the loop sleeps until
                // second 21, when 2048000 / 21 / 1024 = 95 falls below the limit.
                pause_transfer = (max_speed > 0 && calling_thread.current_transfer_speed >= max_speed) || calling_thread.pause_now;
                while (pause_transfer && !die_now) {
                    Thread.sleep(200);
                    secs = (new Date().getTime() - calling_thread.start_transfer_time) / 1000;
                    if (secs > 0) calling_thread.current_transfer_speed = (calling_thread.bytes_sent - calling_thread.start_transfer_byte_amount) / secs / 1024;
                    pause_transfer = (max_speed > 0 && calling_thread.current_transfer_speed >= max_speed) || calling_thread.pause_now;
                }
            }
            out.flush();
        } finally {
            in.close();
            try {
                calling_thread.data_sock.close();
            } catch (Exception e) {
            }
            calling_thread.data_sock = null;
            try {
                streamer.close();
            } catch (Exception e) {
            }
        }
        if (remote_is != null) {
            // Reads the remote server's control replies until it reports 226 completion or any 4xx
            // or 5xx reply, so the relay's reply stream is drained before the next command.
            String data = "";
            while (!data.startsWith("226 ") && !data.startsWith("5") && !data.startsWith("4")) data = calling_thread.rh.read_str(remote_is);
        }
        if (die_now) return "Transfer aborted";
        // Long.toHexString does not pad with zeros, so a CRC of 0x0A1B2C3D becomes "A1B2C3D".
        calling_thread.sfv = Long.toHexString(crc.getValue()).toUpperCase();
        calling_thread.session_downloads += calling_thread.last(the_dir) + CRLF;
        calling_thread.do_event("Downloaded " + the_dir, "RETR", the_dir);
        calling_thread.not_done = calling_thread.write_command("226", "Transfer complete. (" + calling_thread.file_length + " bytes)");
        return "";
    }

    /**
     * Seeks to the resume point, clamped to the file length, so a resume offset past the end gives
     * an empty stream rather than an error. The FileInputStream shares the RandomAccessFile's
     * descriptor and so starts reading at the seek position. Its close is overridden so that
     * closing the buffered stream closes the RandomAccessFile.
     */
    InputStream open_local(File f) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        raf.seek(Math.min(starting_loc, raf.length()));
        return new BufferedInputStream(new FileInputStream(raf.getFD()) {
            public void close() throws java.io.IOException {
                raf.close();
            }
        });
    }

    /** Zips the folder (or single file) f into a pipe read by the sending loop. */
    InputStream zip_stream(File f) throws Exception {
        // The pipe holds up to 64 KB; the zipper thread writes into it while the sending loop
        // reads from it, so the whole zip is never held in memory.
        java.io.PipedInputStream pin = new java.io.PipedInputStream(65536);
        java.io.PipedOutputStream pout = new java.io.PipedOutputStream(pin);
        Thread zipper = new Thread(() -> {
            try {
                ZipOutputStream zout = new ZipOutputStream(pout);
                add_to_zip(zout, f, f.getName());
                // Closing the zip stream closes the pipe's write end, so the reader sees end of
                // stream. If zipping fails, the read end is closed instead, and the sending loop's
                // next read fails and ends the transfer.
                zout.close();
            } catch (Exception e) {
                try {
                    pin.close();
                } catch (Exception e2) {
                }
            }
        });
        zipper.start();
        return pin;
    }

    /**
     * Entry names are relative to the zipped item's own name: folder "music" holding "a.mp3" gives
     * the entries "music/" and "music/a.mp3". Empty folders still get their "name/" entry. A
     * listFiles result of null adds no children.
     */
    void add_to_zip(ZipOutputStream zout, File f, String name) throws Exception {
        if (f.isDirectory()) {
            File[] list = f.listFiles();
            zout.putNextEntry(new ZipEntry(name + "/"));
            zout.closeEntry();
            for (int x = 0; list != null && x < list.length; x++) add_to_zip(zout, list[x], name + "/" + list[x].getName());
            return;
        }
        zout.putNextEntry(new ZipEntry(name));
        try (FileInputStream in = new FileInputStream(f)) {
            in.transferTo(zout);
        }
        zout.closeEntry();
    }

    /**
     * Success is judged only by an empty stop_message. That decides whether the record goes to the
     * download or the failed-download list, and what endDownload is told.
     */
    void finish(String stop_message) {
        ServerSession s = calling_thread;
        if (item != null) {
            s.server_status_frame.add_download_stat(s.listen_ip_port, s.listen_ip + ":" + s.user_port, s.current_user, s.file_length, (int) s.overall_transfer_speed, s.last(the_dir), s.all_but_last(the_dir), item.getProperty("real_path", ""), stop_message.equals(""), s.sfv);
            try {
                Vector plugins = s.common_code.getPlugins(s.server_status_frame.pluginCache);
                for (int x = 0; x < plugins.size(); x++) {
                    Properties p = new Properties();
                    p.put("last_file_real_path", s.last_file_real_path);
                    s.setPluginExtraInfo(p);
                    ((BGFTP_PluginInterface) plugins.elementAt(x)).endDownload(stop_message.equals(""), s.last(the_dir), s.all_but_last(the_dir), s.user, p);
                }
            } catch (Throwable e) {
            }
            s.server_status_frame.updateFTPStats(false, "RETR");
        }
        // These resets let the session accept its next command and let the next init_vars start
        // cleanly; dropping the session from the download queue frees its slot for release_queue.
        active = false;
        calling_thread.sending_file = false;
        calling_thread.overall_transfer_speed = 0;
        calling_thread.current_transfer_speed = 0;
        calling_thread.server_status_frame.server_download_queue.removeElement(calling_thread);
        try {
            calling_thread.start_idle_timer();
        } catch (Exception e) {
        }
        if (!stop_message.equals("")) calling_thread.add_log("[" + calling_thread.user_number + ":" + calling_thread.current_user + "] RETR stopped: " + stop_message, "RETR");
    }
}
