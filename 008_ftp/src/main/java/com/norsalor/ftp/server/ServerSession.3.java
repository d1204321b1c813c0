package com.norsalor.ftp.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;

class ServerSession implements Runnable {
    public Properties user = null;
    public int user_time_index = 0;
    public Socket sock = null;
    public Socket data_sock = null;
    public ServerSocket pasv_sock = null;
    public BufferedReader is = null;
    public BufferedWriter os = null;
    public String current_user = "";
    public boolean user_logged_in = false;
    public long bytes_sent = 0L;
    public long bytes_received = 0L;
    public long ratio_bytes_sent = 0L;
    public long ratio_bytes_received = 0L;
    public int user_number = 0;
    RETR_handler retr_files = new RETR_handler();
    STOR_handler stor_files = new STOR_handler();
    LIST_handler list_files = new LIST_handler();
    Thread max_time_thread = null;
    Thread idle_time_thread = null;
    IdlerKiller thread_killer_item = null;
    public Thread retr_handler = null;
    public Thread stor_handler = null;
    public Thread list_handler = null;
    ServerStatus server_status_frame = null;
    remote_handler rh = null;
    public boolean didDisconnect = false;

    public void start_idle_timer() throws Exception {
        if (!user_logged_in) return;
        stop_idle_timer();
        // A max_idle_time of 0 leaves the timer stopped, which turns idle timeouts off.
        if (IG("max_idle_time") != 0) start_idle_timer(IG("max_idle_time"));
    }

    public void start_idle_timer(int timeout) throws Exception {
        try {
            if (!user_logged_in) return;
            // Any exception other than an interruption is ignored here, including a null
            // thread_killer_item.
            thread_killer_item.timeout = timeout;
            // Resetting last_activity makes the timeout count from this call.
            thread_killer_item.last_activity = new Date().getTime();
            thread_killer_item.enabled = true;
        } catch (Exception e) {
            // only rethrow the exception if it is an interruption
            if (String.valueOf(e).indexOf("Interrupted") >= 0)
                throw e;
        }
    }

    public void stop_idle_timer() throws Exception {
        try {
            thread_killer_item.enabled = false;
        } catch (Exception e) {
            // only rethrow the exception if it is an interruption
            if (String.valueOf(e).indexOf("Interrupted") >= 0)
                throw e;
        }
    }

    /**
     * Every cleanup step has its own try so that a null field or a failing close never skips the
     * steps after it.
     */
    public void do_kill() {
        // The guard makes the disconnect event fire only once. The cleanup below runs again on
        // every call.
        if (!didDisconnect) {
            didDisconnect = true;
            do_event("Disconnected.", "QUIT", "");
        }
        try {
            // write the user's transferred byte counts back to the user manager
            if (BG("ratio_field_permanent")) {
                // The user manager is locked while both counts are written, so neither write
                // interleaves with another holder of the same lock.
                synchronized (server_status_frame.user_manager_obj) {
                    // The saved total is this session's count plus the count carried in. For
                    // example, 500 sent now plus 2000 carried in stores 2500.
                    server_status_frame.user_manager_obj.put_in_user(current_user, "user_bytes_sent", String.valueOf(bytes_sent + ratio_bytes_sent));
                    server_status_frame.user_manager_obj.put_in_user(current_user, "user_bytes_received", String.valueOf(bytes_received + ratio_bytes_received));
                }
            }
        } catch (Exception ex) {
        }
        try {
            // if anything was changed while the user was connected, write it to the user manager
            if (user.getProperty("user_needs_save", "false").toUpperCase().equals("TRUE")) {
                // The flag is removed before saving so it is not written into the stored user.
                user.remove("user_needs_save");
                synchronized (server_status_frame.user_manager_obj) {
                    server_status_frame.user_manager_obj.set_user(current_user, user, user_time_index);
                }
            }
        } catch (Exception ex) {
        }
        server_status_frame.remove_user(this);
        // also remove the user by its user number
        server_status_frame.remove_user(String.valueOf(user_number));
        try {
            thread_killer_item.die_now = true;
        } catch (Exception ex) {
        }
        try {
            idle_time_thread.interrupt();
        } catch (Exception ex) {
        }
        try {
            max_time_thread.interrupt();
        } catch (Exception ex) {
        }
        try {
            retr_files.die_now = true;
        } catch (Exception ex) {
        }
        try {
            stor_files.die_now = true;
        } catch (Exception ex) {
        }
        try {
            list_files.die_now = true;
        } catch (Exception ex) {
        }
        try {
            retr_handler.interrupt();
        } catch (Exception ex) {
        }
        try {
            stor_handler.interrupt();
        } catch (Exception ex) {
        }
        try {
            list_handler.interrupt();
        } catch (Exception ex) {
        }
        try {
            sock.close();
        } catch (Exception ex) {
        }
        try {
            pasv_sock.close();
        } catch (Exception ex) {
        }
        try {
            data_sock.close();
        } catch (Exception ex) {
        }
        try {
            rh.kill();
        } catch (Exception ex) {
        }
        try {
            os.close();
        } catch (Exception ex) {
        }
        try {
            is.close();
        } catch (Exception ex) {
        }
        // The stats refresh comes last, after this session has been removed.
        server_status_frame.updateFTPStats(true, "");
    }

}
