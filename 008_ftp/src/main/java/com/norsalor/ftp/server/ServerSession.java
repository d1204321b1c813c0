package com.norsalor.ftp.server;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * One client session of the FTP server: holds the session state, the nested
 * event-dispatch runnable, and the constructor that reads the server settings
 * and sets up the session's handlers.
 */
class ServerSession implements Runnable
{

    /**
     * Lets the nested doEvents runnable pass this session object to the event handlers.
     */
    public ServerSession thisSession = this;
    public Properties user = null;
    public int user_time_index = 0;
    public Socket sock=null;
    /**
     * Held as "ip_port", the same form the constructor builds for linked servers.
     */
    public String listen_ip_port = "lookup_21";
    public String listen_ip = "0.0.0.0";

    public Socket data_sock=null;
    public ServerSocket pasv_sock=null;
    public BufferedReader is=null;
    public BufferedWriter os=null;
    public InputStream original_is=null;
    public OutputStream original_os=null;
    public String the_command="";
    public String the_command_data="";
    public String last_logged_command = "";
    public String current_user = "";
    public String current_password = "";
    public String user_ip = "0.0.0.0";
    public String session_uploads = "";
    public String session_downloads = "";
    public String last_file_real_path = "";
    public String last_file_name = "";
    public File rnfr_file = null;
    String CRLF="\r\n";
    public String current_dir = "/";
    public String login_date = "";
    public String new_pass1 = "";
    public String new_pass2 = "";
    StringBuffer log_file = new StringBuffer();
    public String termination_message = "";
    public String file_transfer_mode = "ASCII";
    public String http_boundary = "";
    public boolean user_logged_in = false;
    public boolean not_done = true;
    public boolean friendly_quit = false;
    public boolean secure = false;
    public boolean require_encryption = false;
    public boolean explicit_ssl = false;
    public boolean explicit_tls = false;
    public boolean http = false;
    public boolean dataSecure = false;
    public String secureType = "TLS";
    public long file_length = 0;
    public long current_loc = 0;
    public long start_transfer_time = 0;
    public long start_part_transfer_time = 0;
    public long start_part_transfer_byte_amount = 0;
    public long end_part_transfer_time = 0;
    public long overall_transfer_speed = 0;
    public long current_transfer_speed = 0;
    public long seconds_remaining = 0;
    public long start_transfer_byte_amount = 0;
    public long bytes_sent = 0;
    public long bytes_received = 0;
    public long ratio_bytes_sent = 0;
    public long ratio_bytes_received = 0;
    public long start_resume_loc = 0;
    public long http_len = 0;
    public long http_len_max = 0;
    public long http_boundary_len = 0;
    public boolean http_connection = false;
    public int user_number = 0;
    /**
     * Default is 32 * 1024 = 32768 bytes. The constructor always replaces it with the caller's
     * value.
     */
    public int packet_size = (32*1024);
    public int session_download_count = 0;
    public int session_upload_count = 0;
    public int user_port = 0;
    public int adjusted_ftp_user_port = 0;
    public boolean macbinary_enabled = false;
    public boolean list_zip_dir = false;
    public boolean list_zip_file = false;
    public boolean list_zip_only = false;
    public boolean list_zip_app = true;
    public String port_remote_ip = "";
    public int port_remote_port=0;
    public Thread port_check_thread = null;
    public int PASV_port = 1280;
    public boolean sending_file = false;
    public boolean receiving_file = false;
    public boolean listing_files = false;
    RETR_handler retr_files = new RETR_handler();
    STOR_handler stor_files = new STOR_handler();
    LIST_handler list_files = new LIST_handler();
    HTTP_handler http_files = new HTTP_handler();
    Thread max_time_thread = null;
    Thread idle_time_thread = null;
    IdlerKiller thread_killer_item = null;
    public boolean dieing = false;
    public boolean pasv_connect = false;
    public Thread retr_handler = null;
    public Thread stor_handler = null;
    public Thread list_handler = null;
    Thread this_thread = null;
    common common_code = new common(false);
    ServerStatus server_status_frame = null;
    remote_handler rh = null;
    public String last_port_string = "";
    public String last_time_remaining = "";
    public String last_action = "";
    public String sfv = "";
    public boolean pause_now = false;
    public Vector failed_commands = new Vector();
    public boolean pasv_guessing = false;
    public boolean do_normal_list = false;
    Properties server_item = null;
    Properties linked_server = null;
    public boolean didDisconnect = false;
    String last_priv_dir = "";

    /**
     * Runnable that dispatches one event, first to the user's "email_event" list and then to the
     * server-wide list.
     */
    private class doEvents implements Runnable
    {
        String log_data = "";
        String the_event = "";
        String the_dir = "";

        public void run()
        {
            // Events fire only once user properties are set. With a null user, neither user nor
            // global events run.
            if (user != null)
            {
                // first, try user events...
                try
                {
                    // Each stage has its own try, so a failure in the user's events still lets the
                    // global events run. Exceptions are swallowed silently.
                    if (user.get("email_event") != null)
                    {
                        server_status_frame.event_actions_user(log_data, thisSession, (Vector)user.get("email_event"), the_event, the_dir);
                    }
                }
                catch (Exception e) {}

                // now, try global events...
                try
                {
                    // Global events run after the user's own events, with the same log data, event
                    // name and directory.
                    server_status_frame.event_actions_user(log_data, thisSession, server_status_frame.events, the_event, the_dir);
                }
                catch (Exception e) {}
            }

        }

        public doEvents(String log_data, String the_event, String the_dir)
        {
            this.log_data = log_data;
            this.the_event = the_event;
            this.the_dir = the_dir;
        }
    }

    public ServerSession(Socket temp_socket, ServerStatus server_status_frame, int user_number, int packet_size, String user_ip, int listen_port, String listen_ip, String listen_ip_port, Properties server_item, Properties linked_server)
    {
        this.server_status_frame = server_status_frame;
        this.sock = temp_socket;
        this.user_number = user_number;
        this.packet_size = packet_size;
        this.user_ip = user_ip;
        this.user_port = listen_port;
        this.listen_ip = listen_ip;
        this.listen_ip_port = listen_ip_port;
        this.server_item = server_item;
        this.linked_server = linked_server;

        // Flags are matched case-insensitively. A missing key, or any value other than "true",
        // leaves the flag false.
        if (server_item.getProperty("implicit_ssl", "false").toUpperCase().equals("TRUE"))
        {
            this.secure = true;
        }

        if (server_item.getProperty("explicit_ssl", "false").toUpperCase().equals("TRUE"))
        {
            this.explicit_ssl = true;
        }

        if (server_item.getProperty("explicit_tls", "false").toUpperCase().equals("TRUE"))
        {
            this.explicit_tls = true;
        }

        if (server_item.getProperty("require_encryption", "false").toUpperCase().equals("TRUE"))
        {
            this.require_encryption = true;
        }

        // An HTTP listener reports an FTP port. It defaults to the port it listens on.
        if (server_item.getProperty("http", "false").toUpperCase().equals("TRUE"))
        {
            this.http = true;
            this.adjusted_ftp_user_port = user_port;

            if (linked_server != null)
            {
                // With a linked server, its "port" property replaces the listen port. A missing or
                // non-numeric value makes parseInt throw, which aborts construction.
                this.adjusted_ftp_user_port = Integer.parseInt(linked_server.getProperty("port"));
                this.listen_ip_port = linked_server.getProperty("ip") + "_" + adjusted_ftp_user_port;
            }
        }

        // macbinary_enabled is still at its default false when this is built.
        rh = new remote_handler(log_file, macbinary_enabled);
        rh.turn_off_caching();
    }

    /**
     * Records the thread running this session. this_thread stays null until this is called.
     */
    public void give_thread_pointer(Thread this_thread)
    {
        this.this_thread = this_thread;
    }

}
