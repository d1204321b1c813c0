/*
 * Runs one client connection of a file server that speaks FTP on its control socket and can also
 * answer HTTP requests. The constructor copies the listener's settings. run() starts an idle
 * watchdog, sends a greeting, then loops: get_command reads and splits a line, plugins may rewrite
 * it, and a long if-else chain dispatches it. Replies go through write_command, whose boolean
 * result is stored in not_done to end the loop when a write fails. Client paths are re-rooted
 * under the user's root_dir, checked by check_access_privs and resolved through rh. Transfers and
 * listings go to reusable handler objects on their own threads, and do_kill saves counters and
 * closes everything at the end.
 */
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
import com.sun.net.ssl.internal.ssl.Provider;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.io.IOException;
import java.net.InetAddress;

/**
 * One client session of the FTP server: holds the session state, the nested
 * event-dispatch runnable, and the constructor that reads the server settings
 * and sets up the session's handlers.
 */
class ServerSession implements Runnable
{

    /**
     * Lets the doEvents inner runnable pass the enclosing session to event_actions_user, since
     * inside doEvents the word this means the runnable.
     */
    public ServerSession thisSession = this;

	/*************
     * Properties for client...
     */
    public Properties user = null;
    /**
     * Time index passed with listen_ip_port to user_manager_obj.get_user. verify_user sets it, and
     * do_kill passes it back to set_user when a changed user record is saved.
     */
    public int user_time_index = 0;
    /**
     * Control connection. A successful AUTH replaces it with an SSLSocket layered over the same
     * TCP connection, so code that reads it later gets the encrypted socket.
     */
    public Socket sock = null;
    /**
     * Key used for every user-manager lookup. For HTTP listeners with a linked server the
     * constructor rewrites it to the linked server's ip, an underscore and its port, so web logins
     * use the FTP server's users.
     */
    public String listen_ip_port = "lookup_21";
    public String listen_ip = "0.0.0.0";
    /**
     * Data connection for transfers and listings. do_port_connect opens it in active mode; several
     * branches poll it once a second, waiting until another thread sets it or clears it.
     */
    public Socket data_sock = null;
    /**
     * Listening socket made by do_pasv_command for passive mode; do_kill closes it.
     */
    public ServerSocket pasv_sock = null;
    /**
     * UTF-8 line reader over the control socket. It is created in run() for FTP sessions and
     * rebuilt after AUTH because the old one wraps the unencrypted streams.
     */
    public BufferedReader is = null;
    public BufferedWriter os = null;
    /**
     * Raw input stream used only for HTTP; get_http_command reads it one byte at a time.
     */
    public InputStream original_is = null;

   /**
    * Raw output stream used only for HTTP; write_command_http and the file-download branches write
    * to it directly.
    */
   public java.io.OutputStream original_os = null;
    
    /**
     * Upper-cased verb of the current command. Plugins may replace it, and it is cleared at the
     * end of each loop pass so a stale verb is never dispatched twice.
     */
    public String   the_command = "";
    /**
     * Argument text after the first space, with its case kept. Several branches rewrite it in
     * place (CWD url-decodes it, LIST drops options, fixupDir may turn it into "/").
     */
    public String   the_command_data = "";
    /**
     * Tag passed to add_log with each reply, so a reply is logged under the command that caused
     * it.
     */
    public String last_logged_command = "";
    public String   current_user = "";
    /**
     * Password as the client sent it, kept in clear text until login_user_pass checks it.
     */
    public String current_password = "";
    public String user_ip = "0.0.0.0";
    public String session_uploads = "";
    public String session_downloads = "";
    public String last_file_real_path = "";
    public String last_file_name = "";
    
    /**
     * Source file recorded by a successful RNFR. The RNTO branch only runs while it is non-null,
     * and do_RNTO sets it back to null on every path.
     */
    public File rnfr_file = null;
    
    /**
     * Line terminator appended to every reply and used inside multi-line replies.
     */
    String CRLF = "\r\n";
    
    /**
     * Virtual working directory. It is set to root_dir at login, and path building appends the
     * argument straight onto it, so it is expected to end with "/".
     */
    public String current_dir = "/";
    public String login_date = "";
    /**
     * First and second entries of a two-step SITE PASS; both are cleared after the second entry
     * whether or not they match.
     */
    public String new_pass1 = "";
    public String new_pass2 = "";
    /**
     * Buffer handed to each remote_handler that this session creates.
     */
    StringBuffer log_file = new StringBuffer();
    public String termination_message = "";
    public String file_transfer_mode = "ASCII";

   public String http_boundary = ""; //boundary used for POSTs
    public boolean user_logged_in = false;

   /**
    * The main loop keeps running while this stays true; each write_command result is stored here,
    * so a failed write ends the session.
    */
   public boolean not_done = true; //confirmation stored here
    public boolean friendly_quit = false;
    /**
     * True for implicit-SSL listeners or after AUTH succeeds. USER checks it when encryption is
     * required, get_http_command skips its available() polling when it is set, and do_pasv_command
     * uses it when choosing the address to advertise.
     */
    public boolean secure = false;
    /**
     * When set, USER is refused until the session is encrypted and PROT always ends with an
     * encrypted data channel.
     */
    public boolean require_encryption = false;
    /**
     * AUTH accepts an SSL request only when explicit_ssl is set and a TLS request only when
     * explicit_tls is set.
     */
    public boolean explicit_ssl = false;
    public boolean explicit_tls = false;
    /**
     * Marks a listener configured for HTTP; run() then handles one web request instead of the FTP
     * command loop.
     */
    public boolean http = false;
    /**
     * Set by PROT P. do_port_connect and do_pasv_command then build SSL data sockets instead of
     * plain ones.
     */
    public boolean dataSecure = false;
    /**
     * Protocol name passed to SSLContext.getInstance for both the control upgrade and secure data
     * sockets.
     */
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
    public long bytes_sent = 0L;
    public long bytes_received = 0L;
    public long ratio_bytes_sent = 0L;
    public long ratio_bytes_received = 0L;
    /**
     * Byte offset set by REST, or by APPE from the existing file's size. It is passed to the next
     * transfer handler and reset to 0 once a transfer starts, and check_access_privs asks for the
     * extra "x" privilege while it is above 0.
     */
    public long start_resume_loc = 0L;

   public long http_len = 0; //length of the binary data

   public long http_len_max = 0; //the max length of binary data expected

   public long http_boundary_len = 0; //the length of the boundary
    /**
     * When true, both write_command forms write nothing and return true; replies must then go
     * through write_command_http.
     */
    public boolean http_connection = false;
    public int user_number = 0;
    /**
     * Transfer buffer size, 32 * 1024 = 32768 bytes by default; the constructor overwrites it with
     * the listener's value.
     */
    public int packet_size = (32*1024);
    public int session_download_count = 0;
    public int session_upload_count = 0;
    public int user_port = 0;
    /**
     * Port of the FTP listener that HTTP logins map to; used with linked servers in the
     * constructor.
     */
    public int adjusted_ftp_user_port = 0;
    public boolean macbinary_enabled = false;
    /**
     * Listing options flipped by SITE ZIP and read by the listing code.
     */
    public boolean list_zip_dir = false;
    public boolean list_zip_file = false;
    public boolean list_zip_only = false;
    public boolean list_zip_app = true;
    /**
     * Host the data connection goes to. PORT and EPRT set it to the client's address, local PASV
     * sets it to the advertised address, and the PASV relay stores the remote server's reply line
     * in it.
     */
    public String port_remote_ip = "";
    public int port_remote_port = 0;
    public Thread port_check_thread = null;
    /**
     * Port of the current passive listening socket, copied from do_pasv_command's result.
     */
    public int PASV_port = 1280;
    /**
     * Mark which handler is active, so ABOR knows which handler thread to interrupt.
     */
    public boolean sending_file = false;
    public boolean receiving_file = false;
    public boolean listing_files = false;
    /**
     * Handler objects are reused for every command. The dispatch code waits for a handler's active
     * flag to go false before giving it a new job with init_vars.
     */
    RETR_handler retr_files = new RETR_handler();
    STOR_handler stor_files = new STOR_handler();
    LIST_handler list_files = new LIST_handler();
    HTTP_handler http_files = new HTTP_handler();
    Thread max_time_thread = null;
    Thread idle_time_thread = null;
    /**
     * Watchdog made at the start of run(). start_idle_timer and stop_idle_timer only change its
     * timeout, last_activity and enabled fields.
     */
    IdlerKiller thread_killer_item = null;
    public boolean dieing = false;
    /**
     * True after PASV. do_port_connect then makes no connection and only resets this flag to
     * false.
     */
    public boolean pasv_connect = false;
    public Thread retr_handler = null;
    public Thread stor_handler = null;
    public Thread list_handler = null;
    /**
     * Control thread given by give_thread_pointer. PASS and the HTTP login code rename it, so it
     * must be set before run() handles those.
     */
    Thread this_thread = null;
    
    /**
     * Helper rebuilt whenever macbinary_enabled changes, so its behaviour matches the current
     * setting.
     */
    common common_code = new common(false);
    
    ServerStatus server_status_frame = null;
    
    /**
     * Remote handler that resolves virtual paths to item Properties and talks to remote servers;
     * rebuilt at login and on MACB.
     */
    remote_handler rh = null;
    public String last_port_string = "";
    public String last_time_remaining = "";
    public String last_action = "";
    public String sfv = "";
    /**
     * While true, the command loop sleeps instead of dispatching. Queueing sets it for transfers
     * without the "b" privilege, so a queued session stops reading commands until the flag is
     * cleared.
     */
    public boolean pause_now = false;

   /**
    * Millisecond timestamps, as strings, of failed commands. A successful RETR or STOR start
    * empties it.
    */
   public java.util.Vector failed_commands = new java.util.Vector();
    /**
     * Set when PASV was relayed to a remote server. The next LIST is then refused with 550 and
     * do_normal_list is set, so the client's retry gets a real local passive socket.
     */
    public boolean pasv_guessing = false;
    /**
     * Forces the normal data path: it disables the PASV relay and, for remote RETR in active mode,
     * makes the server stream the data itself.
     */
    public boolean do_normal_list = false;
    Properties server_item = null;
    Properties linked_server = null;
    /**
     * Guards the "Disconnected." event, because do_kill can run twice: once from a failed write
     * and again at the end of run().
     */
    public boolean didDisconnect = false;

    /**
     * Path passed to the previous access check. The RNTO rule compares its folder with the new
     * path's folder, so the RNFR check must come just before the RNTO check.
     */
    String last_priv_dir = "";


    /**
     * Runs the user's and the global event actions for one event on its own thread, so slow
     * actions do not block the control loop; do_event creates and starts it.
     */
    private class doEvents implements Runnable
    {
        String log_data = "";
        String the_event = "";
        String the_dir = "";

        public void run()
        {
            // Before login user is null and no event actions run at all.
            if (user != null)
            {
                // first, try user events...
                try
                {
                    // User-level actions are a Vector stored under "email_event". Each block has
                    // its own try, so a failure in the user's actions still lets the global
                    // actions run.
                    if (user.get("email_event") != null)
                    {
                        server_status_frame.event_actions_user(log_data, thisSession, (Vector)user.get("email_event"), the_event, the_dir);
                    }
                }
                catch (Exception e) {}

                // now, try global events...
                try
                {
                    // Global actions come from the server-wide events list and get the same log
                    // text, event tag and directory.
                    server_status_frame.event_actions_user(log_data, thisSession, server_status_frame.events, the_event, the_dir);
                }
                catch (Exception e) {}
            }

        }

        /**
         * Stores the formatted log line, the event tag (such as "PASS" or "QUIT") and the related
         * directory for run().
         */
        public doEvents(String log_data, String the_event, String the_dir)
        {
            this.log_data = log_data;
            this.the_event = the_event;
            this.the_dir = the_dir;
        }
    }


    /**
     * Copies the connection and listener settings, then turns the listener's string flags into
     * booleans. Each flag is true only when its text upper-cases to "TRUE" and false when it is
     * missing, so "True" or "true" both count.
     */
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

        // Implicit SSL only sets the flag here; this session treats its socket as encrypted from
        // the first byte.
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

        // For HTTP listeners, adjusted_ftp_user_port starts as the listener's own port, and a
        // linked server replaces it. For example, a linked server with ip "srv" and port "21"
        // gives adjusted_ftp_user_port 21 and listen_ip_port "srv_21".
        if (server_item.getProperty("http", "false").toUpperCase().equals("TRUE"))
        {
            this.http = true;
            this.adjusted_ftp_user_port = user_port;

            if (linked_server != null)
            {
                // Integer.parseInt throws if the linked server has no numeric "port" property, and
                // the exception leaves the constructor.
                this.adjusted_ftp_user_port = Integer.parseInt(linked_server.getProperty("port"));
                this.listen_ip_port = linked_server.getProperty("ip") + "_" + adjusted_ftp_user_port;
            }
        }

        // The first remote_handler is built with MacBinary off; login_user_pass and MACB replace
        // it once the user's setting is known.
        rh = new remote_handler(log_file, macbinary_enabled);
        rh.turn_off_caching();
    }


    /**
     * Must be called before run() reaches any code that renames this_thread, such as PASS or the
     * HTTP login.
     */
    public void give_thread_pointer(Thread this_thread)
    {
        this.this_thread = this_thread;
    }


    /**
     * Drives the whole session. Any exception that escapes the dispatch ends it, and the code
     * after the try always logs the disconnect and calls do_kill.
     */
    public void run() {
        try {
            // The watchdog is created before any I/O so that start_idle_timer and stop_idle_timer
            // always find thread_killer_item in place.
            thread_killer_item = new IdlerKiller(this, (new Date()).getTime(), 2, Thread.currentThread());
            idle_time_thread = new Thread(thread_killer_item);
            idle_time_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (idle_time)");
            idle_time_thread.setPriority(Thread.MIN_PRIORITY);
            idle_time_thread.start();

            add_log("[" + user_number + "] Accepting connection from: " + user_ip + ":" + this.sock.getPort() + CRLF, "ACCEPT");
            login_date = (new Date()).toString();
            // Registers the session with the server under its user number before any command is
            // read.
            this.server_status_frame.hold_user_pointer(this, this.user_number);

            // Non-HTTP listeners on ports other than 21 and 990 wait web_wait_timeout before
            // greeting.
            if ((this.user_port != 21) && (http == false) && (this.user_port != 990)) {
                Thread.sleep(this.server_status_frame.IG("web_wait_timeout"));
            }

            // FTP path: both directions of the control connection are read and written as UTF-8.
            if (http == false) {
                is = new BufferedReader(new InputStreamReader(this.sock.getInputStream(), "UTF8"));
                os = new BufferedWriter(new OutputStreamWriter(this.sock.getOutputStream(), "UTF8"));

                String wMsg = this.server_status_frame.SG("%welcome_message%").trim();
                // replace_str turns the two-character escapes backslash-r and backslash-n into
                // real line breaks.
                wMsg = common_code.replace_str(wMsg, "\\r", "\r");
                wMsg = common_code.replace_str(wMsg, "\\n", "\n");

                // The greeting is a 220 reply; %CONNECT% and other placeholders are expanded by
                // change_vars_to_values inside write_command.
                write_command("220", this.server_status_frame.SG("%welcome_message%").trim() + this.CRLF+ "%CONNECT%");
            } else {
                // Because http is true on this path, the condition always holds. The single
                // request is handled and the socket closed, and not_done is false, so the command
                // loop below does not run.
                if ((this.sock.getInputStream().available() != 0) || (http == true)) {
                    this.original_is = this.sock.getInputStream();
                    this.original_os = this.sock.getOutputStream();
                    this.http_connection = true;
                    // Cleared before the request is handled so the FTP loop is skipped for web
                    // connections.
                    not_done = false;
                    handle_http_requests(this.get_http_command());
                    this.sock.close();
                    this.os.close();
                    this.is.close();
                }
            }

            // Each pass reads one command, waits out any queue pause, lets plugins rewrite it,
            // dispatches it, updates statistics and clears the command.
            while ((not_done == true) && (friendly_quit == false)) {
                // get_command returns 1 whenever it returns. When the client closes the
                // connection, readLine returns null and trim throws, which ends the session
                // through the outer catch.
                if (get_command() < 0) not_done = false;

                // A queued transfer leaves pause_now true; this one-second sleep keeps the command
                // from being dispatched until the flag is cleared.
                while (pause_now == true) {
                    Thread.sleep(1000);
                }

                // Each plugin sees the command as the previous plugin left it. Any exception stops
                // the plugin pass, and the command then goes on as it stands.
                try {
                    Vector pluginList = common_code.getPlugins(server_status_frame.pluginCache);

                    for (int x = 0; x < pluginList.size(); x++) {
                        Properties p = new Properties();
                        p.put("user_logged_in", String.valueOf(user_logged_in));
                        setPluginExtraInfo(p);
                        // Plugins receive the verb, its argument, the user record and a Properties
                        // holding the login state plus the session details from
                        // setPluginExtraInfo.
                        Properties returnComamnd = ((BGFTP_PluginInterface) pluginList.elementAt(x)).doCommand(the_command, the_command_data, user, p);

                        // A null return keeps the command. A returned Properties replaces only the
                        // keys it holds, so one with just "command" keeps the old argument.
                        if (returnComamnd != null) {
                            the_command = returnComamnd.getProperty("command", the_command);
                            the_command_data = returnComamnd.getProperty("command_data", the_command_data);
                        }
                    }
                } catch (Exception e2) { }

                // restrictAccess runs first for every command and writes its own 550 reply when it
                // refuses.
                if (restrictAccess(the_command, the_command_data)) {
                    // refused and already answered with a 550
                } else if (the_command.equals("GET")) {
                    handle_http_requests(the_command + " " + the_command_data);
                    not_done = false;
                } else if (the_command.equals("POST")) {
                    handle_http_requests(the_command + " " + the_command_data);
                    not_done = false;
                } else if (the_command.equals("USER") && (the_command_data.length() > 0)) {
                    boolean require_encryptionUser = false;

                    try {
                        // Looks up the named account's own require_encryption flag. An unknown
                        // user makes get_user fail, and the flag stays false.
                        require_encryptionUser = server_status_frame.user_manager_obj.get_user(this.listen_ip_port, the_command_data, this.user_time_index).getProperty("require_encryption", "false").toUpperCase().equals("TRUE");
                    } catch (Exception e2) {
                    }

                    // A second USER after login is refused with 503 and counted as a failure.
                    if (user_logged_in == true) {
                        not_done = this.write_command("503", "%already_logged_in%");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                    } else if (((require_encryption == true) || (require_encryptionUser == true)) && (secure == false)) {
                        not_done = this.write_command("550", "This server requires encryption." + CRLF + "You must issue the AUTH command to change to an encrypted session before you can attempt to login.");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        not_done = false;
                    } else {
                        // The name is compared upper-cased, so "anonymous" and "Anonymous" both
                        // get the e-mail prompt.
                        if (the_command_data.toUpperCase().equals("ANONYMOUS")) {
                            not_done = this.write_command("331", "Enter e-mail for password." + CRLF + "%USER%");
                        } else {
                            not_done = this.write_command("331", "%USER%");
                        }

                        // The name is stored only when USER is accepted; PASS later checks it
                        // together with the password.
                        current_user = the_command_data;
                    }
                } else if (the_command.equals("PASS")) {
                    current_password = the_command_data;
                    boolean good = login_user_pass();
                    // The control thread takes the user's name so its name identifies the session.
                    this.this_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (control)");

                    // start_idle_timer returns at once before login, so this stop and start only
                    // now starts the idle countdown.
                    if (good) {
                        stop_idle_timer();
                        start_idle_timer();
                        do_event("Logged In.", "PASS", "");
                    }
                } else if (the_command.equals("AUTH") && (the_command_data.length() > 0)) {
                    // The argument only has to contain "SSL" or "TLS". For example "AUTH TLS-C"
                    // becomes "TLS" when explicit_tls is set. A type that is not enabled throws,
                    // and the catch below answers 550.
                    try {
                        secureType = the_command_data.toUpperCase().trim();

                        // SSL is tested first, so an argument containing both words picks SSL when
                        // explicit_ssl is enabled.
                        if ((explicit_ssl == true) && (secureType.indexOf("SSL") >= 0)) {
                            secureType = "SSL";
                        } else if ((explicit_tls == true) && (secureType.indexOf("TLS") >= 0)) {
                            secureType = "TLS";
                        } else {
                            throw new Exception("Invalid Encryption type : " + secureType);
                        }

                        SSLSocket ss = null;
                        // Keystore path and passwords come from server settings; the two passwords
                        // are stored encoded and decode_pass restores them.
                        String KEYSTORE = this.server_status_frame.SG("cert_path");
                        char[] KEYSTOREPW = common_code.decode_pass(this.server_status_frame.SG("filter1")).toCharArray();
                        char[] KEYPW = common_code.decode_pass(this.server_status_frame.SG("filter2")).toCharArray();

                        // Security.addProvider ignores a provider that is already installed, so
                        // repeating this on each AUTH adds nothing.
                        Security.addProvider(new Provider());

                        // Builds a server context from a JKS keystore with SunX509 key managers,
                        // no trust managers and the default random source, so clients are not
                        // asked for certificates.
                        KeyStore keystore = KeyStore.getInstance("JKS");
                        keystore.load(new FileInputStream(KEYSTORE), KEYSTOREPW);

                        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                        kmf.init(keystore, KEYPW);

                        // secureType is "SSL" or "TLS" here, and it names the protocol family for
                        // getInstance.
                        SSLContext sslc = SSLContext.getInstance(secureType);
                        sslc.init(kmf.getKeyManagers(), null, null);

                        SSLSocketFactory factory = sslc.getSocketFactory();
                        // The 234 reply must go out on the plain socket before wrapping, because
                        // the client starts its handshake as soon as it reads this reply.
                        not_done = this.write_command("234", "Changing to secure mode...");
                        // Layers SSL over the existing socket. autoClose true means closing the
                        // SSL socket also closes the TCP socket beneath it; the host and port
                        // arguments do not open a new connection.
                        ss = (SSLSocket) factory.createSocket(this.sock, this.port_remote_ip, this.port_remote_port, true);
                        // The server side of the handshake must not act as client, so client mode
                        // is switched off before any data is exchanged.
                        ss.setUseClientMode(false);
                        sock = ss;

                        //Create new reader and output.
                        is = new BufferedReader(new InputStreamReader(this.sock.getInputStream(), "UTF8"));
                        os = new BufferedWriter(new OutputStreamWriter(this.sock.getOutputStream(), "UTF8"));
                        // Set only after the new streams exist, so a failure above leaves the
                        // session plain.
                        secure = true;
                    } catch (Exception e2) {
                        add_log("SSL/TLS : Negotiation Failed.", "ACCEPT");
                        add_log("SSL/TLS : Have you setup a certificate in the BGFTP advanced prefs under the SSL tab?", "ACCEPT");
                        add_log("SSL/TLS : " + e2.toString(), "ACCEPT");
                        not_done = this.write_command("550", "Server not configured for encryption.");
                    }
                } else if (the_command.equals("PROT") && (the_command_data.length() > 0)) {
                    if (the_command_data.toUpperCase().startsWith("P")) {
                        dataSecure = true;
                    } else if (the_command_data.toUpperCase().startsWith("C")) {
                        dataSecure = false;
                    }

                    // A listener that requires encryption forces the encrypted data channel
                    // whatever the client asked for.
                    if (require_encryption == true) {
                        dataSecure = true;
                    }

                    not_done = write_command("200", "PROT command OK. Using " + (dataSecure ? "secure" : "clear") + " data connection.");
                } else if (the_command.equals("PBSZ")) {
                    String bLevel = "0";

                    if (the_command_data.trim().equals("") == false) {
                        bLevel = the_command_data.trim();
                    }

                    not_done = write_command("200", "PBSZ command OK.  Using buffer size set to " + bLevel + ".");
                } else if ((user_logged_in == true) && (the_command.equals("STOR")) && (the_command_data.equals("StartdminSession.bin"))) {
                    if (SG("site").indexOf("*connect*") >= 0) {
                        // An active-mode client gets its data connection now; in passive mode the
                        // loop below waits for the accepted socket.
                        if (pasv_connect == false) {
                            do_port_connect();
                        }

                        if (pasv_connect == true) {
                            // In passive mode data_sock is cleared before the accept thread
                            // starts, so this loop waits until that connection arrives.
                            while (data_sock == null) {
                                Thread.sleep(1000);
                            }
                        }

                        if (data_sock != null) {
                            not_done = this.write_command("150", "Granted.");

                            // The handler is stored under the user's name so the paired RETR on
                            // another session can find it.
                            SERVER_REMOTE_handler real_server = new SERVER_REMOTE_handler(this.server_status_frame, SG("site"), this);
                            this.server_status_frame.userAdminObj.put(this.current_user, real_server);

                            while (data_sock == null) {
                                Thread.sleep(1000);
                            }

                            // The handler reads from the data connection on a low-priority thread
                            // of its own.
                            real_server.is = data_sock.getInputStream();
                            Thread server_admin = new Thread(real_server);
                            server_admin.setPriority(Thread.MIN_PRIORITY);
                            server_admin.setName(current_user + ":(" + user_number + ")-" + user_ip + " (admin)");
                            server_admin.start();

                            not_done = false;
                            // This session leaves the server's user list but keeps its thread
                            // blocked below until data_sock is cleared.
                            this.server_status_frame.remove_user(this);

                            // Keeps the data connection owned by this thread until another part of
                            // the program clears the field.
                            while (data_sock != null) {
                                Thread.sleep(1000);
                            }
                        } else {
                            not_done = this.write_command("550", "Failed.  Connection failed to establish data channel.");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        }
                    } else {
                        not_done = this.write_command("550", "Denied.  Your connection has been terminated.");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        not_done = false;
                    }
                } else if ((user_logged_in == true) && (the_command.equals("RETR")) && (the_command_data.equals("StartminSession.bin"))) {
                    if (SG("site").indexOf("*connect*") >= 0) {
                        if (pasv_connect == false) {
                            do_port_connect();
                        }

                        if (pasv_connect == true) {
                            while (data_sock == null) {
                                Thread.sleep(1000);
                            }
                        }

                        if (data_sock != null) {
                            not_done = this.write_command("150", "Granted.");

                            // Without a prior STOR half the lookup returns null, and the field
                            // writes below throw, which ends the session through the outer catch.
                            SERVER_REMOTE_handler real_server = (SERVER_REMOTE_handler) this.server_status_frame.userAdminObj.get(this.current_user);
                            this.server_status_frame.userAdminObj.remove(this.current_user);
                            // The handler keeps a reference to this second session in
                            // calling_thread2.
                            real_server.calling_thread2 = this;

                            while (data_sock == null) {
                                Thread.sleep(1000);
                            }

                            // Only after its output stream is set is waiting_for_second_session
                            // cleared.
                            real_server.os = data_sock.getOutputStream();
                            real_server.waiting_for_second_session = false;
                            not_done = false;
                            this.server_status_frame.remove_user(this);

                            while (data_sock != null) {
                                Thread.sleep(1000);
                            }
                        } else {
                            not_done = this.write_command("550", "Failed.  Connection failed to establish data channel.");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        }
                    } else {
                        not_done = this.write_command("550", "Denied.  Your connection has been terminated.");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        not_done = false;
                    }
                } else if ((user_logged_in == true) && (the_command.equals("STOR")) && (the_command_data.equals("StarterAdminSession.bin"))) {
                    if (SG("site").indexOf("*user_admin_connect*") >= 0) {
                        not_done = this.write_command("150", "Granted.");

                        // This handler also gets the listener key and user name, since it works on
                        // that listener's users.
                        USER_S_REMOTE_handler real_server = new USER_S_REMOTE_handler(this.server_status_frame, SG("site"), this.listen_ip_port, this.current_user, this);
                        this.server_status_frame.userAdminObj.put(this.current_user, real_server);

                        // There is no active connect here, so the loop waits until another part of
                        // the program supplies data_sock.
                        while (data_sock == null) {
                            Thread.sleep(1000);
                        }

                        real_server.is = data_sock.getInputStream();
                        Thread server_admin = new Thread(real_server);
                        server_admin.setPriority(Thread.MIN_PRIORITY);
                        server_admin.setName(current_user + ":(" + user_number + ")-" + user_ip + " (admin)");
                        server_admin.start();

                        not_done = false;

                        while (data_sock != null) {
                            Thread.sleep(1000);
                        }
                    } else {
                        not_done = this.write_command("550", "Denied.  Your connection has been terminated.");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        not_done = false;
                    }
                } else if ((user_logged_in == true) && (the_command.equals("RETR")) && (the_command_data.equals("StarterAdminSession.bin"))) {
                    if (SG("site").indexOf("*user_admin_connect*") >= 0) {
                        not_done = this.write_command("150", "Granted.");

                        // Without a prior STOR half this lookup returns null, and the field writes
                        // below throw, which ends the session.
                        USER_S_REMOTE_handler real_server = (USER_S_REMOTE_handler) this.server_status_frame.userAdminObj.get(this.current_user);
                        this.server_status_frame.userAdminObj.remove(this.current_user);
                        real_server.calling_thread2 = this;

                        while (data_sock == null) {
                            Thread.sleep(1000);
                        }

                        real_server.os = data_sock.getOutputStream();
                        real_server.waiting_for_second_session = false;
                        not_done = false;

                        while (data_sock != null) {
                            Thread.sleep(1000);
                        }
                    } else {
                        not_done = this.write_command("550", "Denied.  Your connection has been terminated.");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        not_done = false;
                    }
                } else if ((user_logged_in == true) && the_command.equals("SYST")) {
                    stop_idle_timer();
                    not_done = write_command("215", "%SYST%");
                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("FEAT")) {
                    stop_idle_timer();
                    not_done = write_command("211- encodings supported");
                    not_done = write_command("211- UTF8");
                    not_done = write_command("211 end encodings supported");
                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("MODE")) {
                    stop_idle_timer();
                    not_done = write_command("502", "%MODE%");
                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("NOOP")) {
                    not_done = write_command("200", "%NOOP%");
                } else if ((user_logged_in == true) && the_command.equals("SIZE") && (the_command_data.length() > 0)) {
                    stop_idle_timer();

                    // Path mapping, repeated in many branches: absolute arguments replace
                    // current_dir and relative ones are appended. With root_dir "/home/u/",
                    // "/docs/a.txt" does not start with the root (compared upper-cased), so it
                    // becomes "/home/u/docs/a.txt". A bare "/" becomes root_dir itself.
                    String the_dir = current_dir;

                    if (the_command_data.equals("") == false) {
                        if (the_command_data.startsWith("/")) {
                            the_dir = the_command_data;
                        } else {
                            the_dir = the_dir + the_command_data;
                        }

                        the_dir = resolve_dots(the_dir);

                        //decide what to do based on root dir path.
                        if (the_dir.equals("/")) {
                            the_dir = SG("root_dir");
                        }

                        // Only paths starting with "/" are re-rooted, and the prefix test ignores
                        // case, so "/HOME/U/x" already counts as inside "/home/u/".
                        if ((!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())) && (the_dir.toUpperCase().startsWith("/"))) {
                            the_dir = SG("root_dir") + the_dir.substring(1);
                        }
                    }

                    // If access is refused and the name ends in .bin or .zip, the suffix is
                    // dropped from both the argument and the path and access is checked again. For
                    // example "song.mp3.zip" becomes "song.mp3", which matches files offered with
                    // an added suffix.
                    if (check_access_privs(the_dir, the_command) == false) {
                        if (the_command_data.toUpperCase().endsWith(".BIN") || the_command_data.toUpperCase().endsWith(".ZIP")) {
                            the_command_data = the_command_data.substring(0, the_command_data.lastIndexOf("."));
                            the_dir = the_dir.substring(0, the_dir.lastIndexOf("."));
                        }
                    }

                    // The lookup includes redundant_load_list, so items can come from remote or
                    // mirrored sources; only an item of type "FILE" has a size to report.
                    if (check_access_privs(the_dir, the_command) == true) {
                        Properties item = this.rh.get_item((Vector) this.user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                        if ((item != null) && item.getProperty("type", "").equals("FILE")) {
                            not_done = write_command("213", item.getProperty("size"));
                        } else {
                            not_done = write_command("550", "%SIZE-wrong%");
                        }
                    } else {
                        not_done = write_command("550", "%SIZE-bad%");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                    }

                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("MDTM")) {
                    stop_idle_timer();

                    String the_dir = current_dir;

                    if (the_command_data.equals("") == false) {
                        if (the_command_data.startsWith("/")) {
                            the_dir = the_command_data;
                        } else {
                            the_dir = the_dir + the_command_data;
                        }

                        the_dir = resolve_dots(the_dir);

                        //decide what to do based on root dir path.
                        if (the_dir.equals("/")) {
                            the_dir = SG("root_dir");
                        }

                        if ((!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())) && (the_dir.toUpperCase().startsWith("/"))) {
                            the_dir = SG("root_dir") + the_dir.substring(1);
                        }
                    }

                    if (check_access_privs(the_dir, the_command) == true) {
                        Properties item = this.rh.get_item((Vector) this.user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                        // An item whose "local" is "false" lives on another server: a NOOP is sent
                        // first, then MDTM with the last path part.
                        if ((item != null) && (item.getProperty("local", "").equals("false"))) {
                            // send_data's NOOP with expected code 200 is sent before the real
                            // command on the remote connection.
                            this.rh.send_data("NOOP", "200", item.getProperty("root_dir"), item, true, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                            this.rh.write_str("MDTM " + this.last(the_dir) + this.CRLF, this.rh.get_os(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));
                            String data = "";

                            // Reads remote reply lines until one starts with "213 ". Any 5xx line
                            // ends the wait and is passed on, and every other line is read and
                            // dropped.
                            while (data.startsWith("213 ") == false) {
                                data = this.rh.read_str(this.rh.get_is(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                                if (data.startsWith("5") == true) {
                                    failed_commands.addElement(String.valueOf((new Date()).getTime()));

                                    break;
                                }
                            }

                            // The remote reply line is forwarded to the client as it came.
                            not_done = this.write_command(data);
                        } else if (item != null) {
                            // Local item: the modification time of real_path is formatted; a
                            // directory or missing file gets 550.
                            File temp_file = new File(item.getProperty("real_path"));

                            if (temp_file.isFile() == true) {
                                Calendar file_date = new GregorianCalendar();
                                file_date.setTime(new Date(temp_file.lastModified()));

                                String date_string = "";
                                // The year is shifted by the server's mdtm_years setting, so year
                                // Y with mdtm_years 1 is sent as Y+1; 0 leaves it unchanged.
                                date_string = date_string + (Integer.parseInt(String.valueOf(file_date.get(Calendar.YEAR))) + this.server_status_frame.IG("mdtm_years"));

                                // Calendar months count from 0, so 1 is added. Each field shorter
                                // than two digits gets a leading zero, so month 3 becomes "03" and
                                // hour 9 becomes "09", giving the yyyyMMddHHmmss form.
                                if ((file_date.get(Calendar.MONTH) + 1) < 10) {
                                    date_string = date_string + "0";
                                }

                                date_string = date_string + (file_date.get(Calendar.MONTH) + 1);

                                if (file_date.get(Calendar.DATE) < 10) {
                                    date_string = date_string + "0";
                                }

                                date_string = date_string + file_date.get(Calendar.DATE);

                                if (file_date.get(Calendar.HOUR_OF_DAY) < 10) {
                                    date_string = date_string + "0";
                                }

                                date_string = date_string + file_date.get(Calendar.HOUR_OF_DAY);

                                if (file_date.get(Calendar.MINUTE) < 10) {
                                    date_string = date_string + "0";
                                }

                                date_string = date_string + file_date.get(Calendar.MINUTE);

                                if (file_date.get(Calendar.SECOND) < 10) {
                                    date_string = date_string + "0";
                                }

                                date_string = date_string + file_date.get(Calendar.SECOND);
                                not_done = this.write_command("213", date_string);
                            } else {
                                not_done = write_command("550", "%MDTM-wrong%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            }
                        } else {
                            not_done = write_command("550", "%MDTM-wrong%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        }
                    } else {
                        not_done = write_command("550", "%MDTM-bad%");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                    }

                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("RNFR") && (the_command_data.length() > 0)) {
                    stop_idle_timer();
                    do_RNFR();
                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("RNTO") && (the_command_data.length() > 0) && (rnfr_file != null)) {
                    stop_idle_timer();
                    do_RNTO();
                    start_idle_timer();
                } else if ((user_logged_in == true) && (the_command.equals("PWD") || the_command.equals("XPWD"))) {
                    stop_idle_timer();

                    if (SG("root_dir").toUpperCase().equals(current_dir.toUpperCase())) {
                        not_done = write_command("257", '\"' + "/" + '\"' + " PWD  command successful.");
                    } else {
                        not_done = write_command("257", '\"' + current_dir + '\"' + " PWD  command successful.");
                    }

                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("TYPE") && (the_command_data.length() > 0)) {
                    stop_idle_timer();

                    // The test is case-sensitive, so "a" selects binary.
                    if (the_command_data.startsWith("A")) {
                        not_done = write_command("200", "%TYPE-ascii%");
                        file_transfer_mode = "ASCII";
                    } else {
                        not_done = write_command("200", "%TYPE-binary%");
                        file_transfer_mode = "BINARY";
                    }

                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("REST") && (the_command_data.length() > 0)) {
                    stop_idle_timer();
                    start_resume_loc = Long.parseLong(the_command_data);
                    not_done = write_command("350", "%REST%");
                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("DELE") && (the_command_data.length() > 0)) {
                    stop_idle_timer();
                    do_DELE();
                    start_idle_timer();
                } else if ((user_logged_in == true) && (the_command.equals("MKD") || the_command.equals("XMKD")) && (the_command_data.length() > 0)) {
                    stop_idle_timer();
                    do_MKD();
                    start_idle_timer();
                } else if ((user_logged_in == true) && (the_command.equals("RMD") || the_command.equals("XRMD")) && (the_command_data.length() > 0)) {
                    stop_idle_timer();

                    String the_dir = current_dir;

                    if (the_command_data.equals("") == false) {
                        if (the_command_data.startsWith("/")) {
                            the_dir = the_command_data;
                        } else {
                            the_dir = the_dir + the_command_data;
                        }

                        the_dir = resolve_dots(the_dir);

                        //decide what to do based on root dir path.
                        if (the_dir.equals("/")) {
                            the_dir = SG("root_dir");
                        }

                        if ((!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())) && (the_dir.toUpperCase().startsWith("/"))) {
                            the_dir = SG("root_dir") + the_dir.substring(1);
                        }
                    }

                    if (check_access_privs(the_dir, the_command) == true) {
                        // get_item_parent returns the item for the folder holding the path, which
                        // also tells whether it lives on a remote server.
                        Properties item = this.rh.get_item_parent((Vector) this.user.get("dirs"), the_dir);

                        // Remote parent: a NOOP on the folder above, then RMD with the last path
                        // part on that connection.
                        if ((item != null) && (item.getProperty("local", "").equals("false"))) {
                            this.rh.send_data("NOOP", "200", this.all_but_last(item.getProperty("root_dir")), item, true, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                            this.rh.write_str("RMD " + this.last(the_dir) + this.CRLF, this.rh.get_os(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                            String data = "";

                            // Waits for any 2xx line; 4xx or 5xx lines end the wait and are
                            // counted as failures, and the last line read is forwarded.
                            while (data.startsWith("2") == false) {
                                data = this.rh.read_str(this.rh.get_is(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                                if (data.startsWith("4") == true) {
                                    failed_commands.addElement(String.valueOf((new Date()).getTime()));

                                    break;
                                }

                                if (data.startsWith("5") == true) {
                                    failed_commands.addElement(String.valueOf((new Date()).getTime()));

                                    break;
                                }
                            }

                            not_done = write_command(data);
                            // A new cache is created so the next listing does not show the removed
                            // directory.
                            this.rh.cache = new dir_cache(this.rh.caching_ok);
                        } else if (item != null) {
                            File temp_item = new File(item.getProperty("real_path"));

                            // list() is called only after isDirectory is true; a directory with
                            // any entry is reported as not empty.
                            if ((temp_item.isDirectory() == true) && (temp_item.list().length == 0)) {
                                temp_item.delete();
                                not_done = write_command("250", "%RMD%");
                                this.rh.cache = new dir_cache(this.rh.caching_ok);
                            } else if ((temp_item.isDirectory() == true) && (temp_item.list().length > 0)) {
                                not_done = write_command("550", "%RMD-not empty%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            } else {
                                not_done = write_command("550", "%RMD-not found%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            }
                        } else {
                            not_done = write_command("550", "%RMD-not found%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        }
                    } else {
                        not_done = write_command("550", "%RMD-bad%");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                    }

                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("MACB")) {
                    stop_idle_timer();

                    // Options are tested upper-cased, so "e" and "E" both enable.
                    if ((the_command_data.length() > 0) && (the_command_data.toUpperCase().startsWith("E"))) {
                        macbinary_enabled = true;
                    } else if ((the_command_data.length() > 0) && (the_command_data.toUpperCase().startsWith("D"))) {
                        macbinary_enabled = false;
                    } else if (macbinary_enabled == true) {
                        macbinary_enabled = false;
                    } else {
                        macbinary_enabled = true;
                    }

                    // On machines that are neither Mac nor X the setting is always forced off,
                    // whatever was asked.
                    if ((common_code.machine_is_mac() == false) && (common_code.machine_is_x() == false)) {
                        macbinary_enabled = false;
                    }

                    if (macbinary_enabled == true) {
                        not_done = write_command("200", "%MACB-enabled%");
                    } else {
                        not_done = write_command("200", "%MACB-disabled%");
                    }

                    // rh and common_code are rebuilt with the new flag, which also drops their
                    // cached state.
                    this.rh = new remote_handler(this.log_file, macbinary_enabled);
                    this.rh.turn_off_caching();
                    this.common_code = new common(macbinary_enabled);
                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.startsWith("ABOR")) {
                    stop_idle_timer();

                    // Only one handler is interrupted, tested in the order sending, receiving,
                    // listing; 225 is sent whether or not any was active.
                    if (sending_file == true) {
                        retr_handler.interrupt();
                    } else if (receiving_file == true) {
                        stor_handler.interrupt();
                    } else if (listing_files == true) {
                        list_handler.interrupt();
                    }

                    not_done = write_command("225", "%ABOR%");
                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("RETR") && (the_command_data.length() > 0)) {
                    stop_idle_timer();

                    String the_dir = current_dir;

                    if (the_command_data.equals("") == false) {
                        if (the_command_data.startsWith("/")) {
                            the_dir = the_command_data;
                        } else {
                            the_dir = the_dir + the_command_data;
                        }

                        the_dir = resolve_dots(the_dir);

                        //decide what to do based on root dir path.
                        if (the_dir.equals("/")) {
                            the_dir = SG("root_dir");
                        }

                        if ((!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())) && (the_dir.toUpperCase().startsWith("/"))) {
                            the_dir = SG("root_dir") + the_dir.substring(1);
                        }
                    }

                    // other_the_dir drops a trailing .bin or .zip, so "/r/a.txt.zip" also gives
                    // "/r/a.txt", which is tried when the full name is not allowed.
                    String other_the_dir = the_dir;
                    String encode_on_fly = "";

                    if (the_dir.toUpperCase().endsWith(".BIN") || the_dir.toUpperCase().endsWith(".ZIP")) {
                        other_the_dir = the_dir.substring(0, the_dir.length() - 4);
                    }

                    // A path ending in "/" names a folder, which cannot be retrieved.
                    if (the_dir.endsWith("/") == true) {
                        not_done = write_command("550", "%RETR-wrong%");
                    } else {
                        Properties item = this.rh.get_item((Vector) this.user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);
                        // Access is checked on the item itself; the stripped path is checked only
                        // if that fails.
                        boolean allowed = check_access_privs(the_dir, the_command, item);

                        // Refused when neither the name as given nor the name without .bin/.zip is
                        // readable.
                        if ((allowed == false) && (check_access_privs(other_the_dir, the_command) == false)) {
                            not_done = this.write_command("550", "%RETR-bad%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            start_idle_timer();
                        } else if (common_code.filter_check("D", common_code.last(the_dir), this.server_status_frame.SG("filename_filters_str")) == false) {
                            not_done = this.write_command("550", "%RETR-bad%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            start_idle_timer();
                        } else {
                            // Counted before the queue and directory checks below, so refused
                            // attempts that get this far are also counted.
                            session_download_count++;

                            // The server's binary_mode setting overrides the TYPE the client
                            // chose.
                            if (this.server_status_frame.BG("binary_mode") == true) {
                                file_transfer_mode = "BINARY";
                            }

                            // Switching starts when downloads use more than 90% of the limit; for
                            // example a current speed of 950 against a maximum of 1000 gives 0.95.
                            if ((this.server_status_frame.BG("redundant_bandwidth_switching") == true) && (this.server_status_frame.IG("max_server_download_speed") > 0) && (((float) this.server_status_frame.IG("current_download_speed") / (float) this.server_status_frame.IG("max_server_download_speed")) > .9)) {
                                this.rh.ok_to_do_next_in_list = true;
                            }

                            // Access was granted through the stripped name, so the file is encoded
                            // on the fly: MacBinary by default, or ZIP when .zip was asked for,
                            // reading real_path plus ".zip".
                            if (allowed == false) {
                                encode_on_fly = "BIN";
                                item = this.rh.get_item((Vector) this.user.get("dirs"), other_the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                                if (the_dir.toUpperCase().endsWith(".ZIP")) {
                                    encode_on_fly = "ZIP";
                                    item.put("real_path", item.getProperty("real_path") + ".zip");
                                }

                                the_dir = other_the_dir;
                            }

                            boolean stream_data = false;

                            // The "c" privilege on the item always asks for on-the-fly MacBinary.
                            if ((item != null) && (item.getProperty("privs").indexOf("c") >= 0)) {
                                encode_on_fly = "BIN";
                            }

                            // Picks the data path. Remote items in active mode are streamed by
                            // this server only with "t" or do_normal_list. In passive mode an item
                            // with "p" and no "t" is streamed only when the advertised address is
                            // this listener's, and other remote items are always streamed. Local
                            // items always connect.
                            if ((item == null) || (item.getProperty("type", "").equals("DIR") == false) || encode_on_fly.equals("ZIP")) {
                                // do_port_connect opens the active connection, or in passive mode
                                // only resets pasv_connect.
                                if ((item != null) && (item.getProperty("local", "").equals("false")) && (this.pasv_connect == false)) {
                                    if ((item.getProperty("privs").indexOf("t") >= 0) || (this.do_normal_list == true)) {
                                        stream_data = true;
                                        this.do_port_connect();
                                    }
                                } else if ((item != null) && (item.getProperty("local", "").equals("false")) && (this.pasv_connect == true)) {
                                    if ((item.getProperty("privs").indexOf("p") >= 0) && (item.getProperty("privs").indexOf("t") < 0)) {
                                        if (this.port_remote_ip.equals(listen_ip) == true) {
                                            stream_data = true;
                                            this.do_port_connect();
                                        }
                                    } else {
                                        stream_data = true;
                                        this.do_port_connect();
                                    }
                                } else {
                                    if (item != null) {
                                        this.do_port_connect();
                                    }
                                }
                            }

                            // A directory can be fetched only as an on-the-fly ZIP.
                            if ((item != null) && (item.getProperty("type", "").equals("DIR") == true) && (encode_on_fly.equals("ZIP") == false)) {
                                not_done = this.write_command("550", "%RETR-bad%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                start_idle_timer();
                            } else if ((this.server_status_frame.server_download_queue.size() >= this.server_status_frame.IG("server_download_queue_size_max")) && (this.server_status_frame.BG("server_download_queueing") == true) && (item.getProperty("privs").indexOf("b") < 0)) {
                                not_done = this.write_command("550", "%RETR-queue_full%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                start_idle_timer();
                            } else {
                                // Queued sessions pause and join the end of the queue, and "b"
                                // items are put first and not paused. The pause_now wait at the
                                // top of the command loop then holds this session.
                                if (this.server_status_frame.BG("server_download_queueing") == true) {
                                    pause_now = true;

                                    // The null checks above do not cover item here; a null item
                                    // makes this throw and ends the session.
                                    if (item.getProperty("privs").indexOf("b") >= 0) {
                                        this.server_status_frame.server_download_queue.insertElementAt(this, 0);
                                        pause_now = false;
                                    } else {
                                        this.server_status_frame.server_download_queue.addElement(this);
                                    }
                                }

                                // retr_files is reused, so a new job waits until the previous
                                // transfer has finished.
                                while (retr_files.active == true) {
                                    Thread.sleep(100);
                                }

                                // Passes the path, buffer size, resume offset, session, speed
                                // limit, item, streaming flag, current passive flag and encoding
                                // to the handler.
                                retr_files.init_vars(the_dir, packet_size, start_resume_loc, this, this.IG("speed_limit_download"), item, stream_data, this.pasv_connect, encode_on_fly);

                                sending_file = true;

                                // The first RETR starts the handler thread. Later ones keep that
                                // thread and interrupt it for the new job, so only one download
                                // thread exists per session.
                                if (retr_handler == null) {
                                    retr_handler = new Thread(retr_files);
                                    retr_handler.setPriority(Thread.MAX_PRIORITY);
                                    retr_handler.setName(current_user + ":(" + user_number + ")-" + user_ip + " (retr_handler)");
                                    retr_handler.start();
                                } else {
                                    retr_handler.interrupt();
                                }

                                // A started download clears the failure record, and the resume
                                // offset goes back to 0 for the next command.
                                failed_commands.removeAllElements();
                                start_resume_loc = 0;
                            }
                        }
                    }
                } else if ((user_logged_in == true) && (the_command.equals("STOR") || the_command.equals("APPE")) && (the_command_data.length() > 0)) {
                    stop_idle_timer();

                    String the_dir = current_dir;

                    if (the_command_data.equals("") == false) {
                        if (the_command_data.startsWith("/")) {
                            the_dir = the_command_data;
                        } else {
                            the_dir = the_dir + the_command_data;
                        }

                        the_dir = resolve_dots(the_dir);

                        //decide what to do based on root dir path.
                        if (the_dir.equals("/")) {
                            the_dir = SG("root_dir");
                        }

                        if ((!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())) && (the_dir.toUpperCase().startsWith("/"))) {
                            the_dir = SG("root_dir") + the_dir.substring(1);
                        }
                    }

                    // Needs the write privilege on the parent folder and an upload filename filter
                    // ("U") that accepts the name.
                    if ((check_access_privs(the_dir, the_command) == false) || (common_code.filter_check("U", common_code.last(the_dir), this.server_status_frame.SG("filename_filters_str")) == false)) {
                        not_done = this.write_command("550", "%STOR-bad%");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        start_idle_timer();
                    } else {
                        session_upload_count++;

                        // APPE resumes at the existing file's size, read through Integer.parseInt
                        // from the item's "size".
                        if (the_command.equals("APPE") == true) {
                            Properties item = this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);
                            start_resume_loc = Integer.parseInt(item.getProperty("size"));
                        }

                        if (this.server_status_frame.BG("binary_mode") == true) {
                            file_transfer_mode = "BINARY";
                        }

                        if ((this.server_status_frame.BG("redundant_bandwidth_switching") == true) && (this.server_status_frame.IG("max_server_upload_speed") > 0) && (((float) this.server_status_frame.IG("current_upload_speed") / (float) this.server_status_frame.IG("max_server_upload_speed")) > .9)) {
                            this.rh.ok_to_do_next_in_list = true;
                        }

                        boolean stream_data = false;
                        Properties item = null;
                        boolean sfv_ok = true;
                        boolean sfv_found = true;
                        boolean sfv_matches = false;
                        boolean stealing_upload = false;

                        // The parent folder's item holds the privileges that apply to this upload.
                        item = this.rh.get_item_parent((Vector) user.get("dirs"), the_dir);

                        // The server's upload history for this name in the parent's real path; it
                        // supplies the CRC and the first uploader.
                        Properties the_history_item = this.server_status_frame.get_file_from_history(item.getProperty("real_path"), last(the_dir));

                        // The "l" privilege turns on SFV checking for every upload except .sfv and
                        // .nfo files.
                        if (item.getProperty("privs").indexOf("l") >= 0) {
                            if ((the_dir.toUpperCase().endsWith(".SFV") == false) && (the_dir.toUpperCase().endsWith(".NFO") == false)) {
                                String new_dir = item.getProperty("real_path");
                                // The matching SFV name swaps the last three characters for "sfv",
                                // so "/rel/a.r01" is checked against "/rel/a.sfv".
                                String new_dir2 = the_dir.substring(0, the_dir.length() - 3) + "sfv";
                                new_dir = new_dir.substring(0, new_dir.length() - 3) + "sfv";
                                Properties item2 = this.rh.get_item((Vector) user.get("dirs"), new_dir2, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                                // With no SFV file in place the upload is refused, since sfv_ok
                                // goes false while sfv_found stays true.
                                if (item2 != null) {
                                    Properties sfv_list = common_code.get_sfv_list_specific(new_dir);

                                    // The name must appear in the SFV list, looked up upper-cased;
                                    // a missing entry refuses the upload as not listed.
                                    if (sfv_list.getProperty(last(the_dir).toUpperCase(), "").equals("")) {
                                        sfv_found = false;
                                        sfv_ok = false;
                                    } else {
                                        // A resumed upload whose recorded CRC already equals the
                                        // SFV entry is refused as complete.
                                        if ((the_history_item != null) && (this.start_resume_loc > 0)) {
                                            if (the_history_item.getProperty("crc").equals(sfv_list.getProperty(last(the_dir).toUpperCase()))) {
                                                sfv_matches = true;
                                                sfv_ok = false;
                                            }
                                        }
                                    }
                                } else {
                                    sfv_ok = false;
                                }
                            }
                        }

                        // Quota left in kilobytes, or -12345 when the folder has no quota.
                        int quota = this.get_quota(the_dir);

                        // Resuming a file that the history shows another user uploaded counts as
                        // stealing, unless the folder has the "e" privilege.
                        if ((the_history_item != null) && (this.start_resume_loc > 0)) {
                            if (((item.getProperty("privs").indexOf("e") < 0))) {
                                if (the_history_item.getProperty("username").equals(this.current_user) == false) {
                                    stealing_upload = true;
                                }
                            }
                        }

                        // Same data-path choice as RETR, except that active mode streams remote
                        // items only with "t", and nothing connects once an SFV check has failed.
                        if ((item != null) && (item.getProperty("local", "").equals("false")) && (this.pasv_connect == false) && (sfv_ok == true)) {
                            if (item.getProperty("privs").indexOf("t") >= 0) {
                                stream_data = true;
                                this.do_port_connect();
                            }
                        } else if ((item != null) && (item.getProperty("local", "").equals("false")) && (this.pasv_connect == true) && (sfv_ok == true)) {
                            if ((item.getProperty("privs").indexOf("p") >= 0) && (item.getProperty("privs").indexOf("t") < 0)) {
                                if (this.port_remote_ip.equals(listen_ip) == true) {
                                    stream_data = true;
                                    this.do_port_connect();
                                }
                            } else {
                                stream_data = true;
                                this.do_port_connect();
                            }
                        } else {
                            if (item != null && sfv_ok == true) {
                                this.do_port_connect();
                            }
                        }

                        // The queue limit applies only while SFV checks pass and the folder lacks
                        // "b".
                        if ((this.server_status_frame.server_upload_queue.size() >= this.server_status_frame.IG("server_upload_queue_size_max")) && (this.server_status_frame.BG("server_upload_queueing") == true) && (sfv_ok == true) && (item.getProperty("privs").indexOf("b") < 0)) {
                            not_done = this.write_command("550", "%STOR-queue_full%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            start_idle_timer();
                        } else if ((the_command.equals("STOR")) && (item.getProperty("privs").indexOf("u") >= 0) && (this.server_status_frame.upload_exists(the_dir)) && (this.start_resume_loc == 0)) {
                            not_done = this.write_command("550", "%STOR-file_previously_uploaded%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            start_idle_timer();
                        } else if ((quota >= 0) || (quota == -12345)) {
                            // Queueing mirrors RETR: "b" folders go to the front unpaused, others
                            // pause at the end of the upload queue.
                            if (sfv_ok == true && stealing_upload == false) {
                                if (this.server_status_frame.BG("server_upload_queueing") == true) {
                                    pause_now = true;

                                    if (item.getProperty("privs").indexOf("b") >= 0) {
                                        pause_now = false;
                                        this.server_status_frame.server_upload_queue.insertElementAt(this, 0);
                                    } else {
                                        this.server_status_frame.server_upload_queue.addElement(this);
                                    }
                                }

                                while (stor_files.active == true) {
                                    Thread.sleep(100);
                                }

                                stor_files.init_vars(the_dir, packet_size, start_resume_loc, this, this.IG("speed_limit_upload"), item, stream_data, this.pasv_connect);

                                receiving_file = true;

                                if (stor_handler == null) {
                                    stor_handler = new Thread(stor_files);
                                    stor_handler.setPriority(Thread.MAX_PRIORITY);
                                    stor_handler.setName(current_user + ":(" + user_number + ")-" + user_ip + " (stor_handler)");
                                    stor_handler.start();
                                } else {
                                    stor_handler.interrupt();
                                }

                                this.start_resume_loc = 0;
                                failed_commands.removeAllElements();
                            } else if (sfv_found == false) {
                                not_done = this.write_command("550", "%STOR-sfv_file_missing_filename%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                start_idle_timer();
                            } else if (sfv_matches == true) {
                                not_done = this.write_command("550", "%STOR-file_is_already_complete%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                start_idle_timer();
                            } else if (stealing_upload == true) {
                                not_done = this.write_command("550", "%STOR-stealing_upload%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                start_idle_timer();
                            } else {
                                not_done = this.write_command("550", "%STOR-sfv_file_must_be_first_upload%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                start_idle_timer();
                            }
                        } else {
                            // Two-line reply: "550-" starts the continuation line with the
                            // remaining kilobytes, and the second call sends the closing 550 line.
                            not_done = this.write_command("550-Your quota has been exceeded.  Available: " + quota + "k.");
                            not_done = this.write_command("550", "%STOR-quota exceeded%");
                        }
                    }
                } else if ((user_logged_in == true) && ((the_command.equals("LIST")) || (the_command.equals("NLST")))) {
                    stop_idle_timer();
                    // The data connection is made before the path is checked, so refused listings
                    // still open it.
                    this.do_port_connect();

                    // Option arguments such as "-la" are dropped entirely.
                    if (the_command_data.startsWith("-") == true) {
                        the_command_data = "";
                    }

                    String the_dir = current_dir;

                    //decide what to do based on root dir path.
                    if (the_dir.equals("/")) {
                        the_dir = SG("root_dir");
                    }

                    if ((!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())) && (the_dir.toUpperCase().startsWith("/"))) {
                        the_dir = SG("root_dir") + the_dir.substring(1);
                    }

                    // An absolute argument is resolved and looked up. A folder gets a trailing "/"
                    // and no filter, and a file or missing name is split into its parent folder
                    // plus the last part as the filter. For example "/pub/docs" naming a folder
                    // gives "/pub/docs/" with no filter.
                    if (the_command_data.equals("") == false) {
                        if (the_command_data.startsWith("/")) {
                            the_dir = resolve_dots(the_command_data);

                            // Absolute listing paths are resolved for dots but are not re-rooted
                            // under root_dir.
                            Properties tester = this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                            if (tester == null) {
                                if (the_dir.endsWith("/") == false) {
                                    the_dir = all_but_last(the_dir);
                                    the_command_data = last(the_command_data);
                                } else {
                                    the_command_data = "";
                                }
                            } else {
                                if (tester.getProperty("type", "").equals("DIR")) {
                                    if (the_dir.endsWith("/") == false) {
                                        the_dir = the_dir + "/";
                                        the_command_data = "";
                                    }
                                } else {
                                    if (the_dir.endsWith("/") == false) {
                                        the_dir = all_but_last(the_dir);
                                        the_command_data = last(the_command_data);
                                    } else {
                                        the_command_data = "";
                                    }
                                }
                            }
                        } else {
                            // A relative argument is treated as a path only when it contains "/";
                            // a plain name such as "*.txt" stays as the filter for the current
                            // folder.
                            if (the_command_data.indexOf("/") >= 0) {
                                the_dir = resolve_dots(the_dir + the_command_data);

                                Properties tester = this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                                if (tester == null) {
                                    if (the_dir.endsWith("/") == false) {
                                        the_dir = all_but_last(the_dir);
                                        the_command_data = last(the_command_data);
                                    } else {
                                        the_command_data = "";
                                    }
                                } else {
                                    if (tester.getProperty("type", "").equals("DIR")) {
                                        if (the_dir.endsWith("/") == false) {
                                            the_dir = the_dir + "/";
                                            the_command_data = "";
                                        }
                                    } else {
                                        if (the_dir.endsWith("/") == false) {
                                            the_dir = all_but_last(the_dir);
                                            the_command_data = last(the_command_data);
                                        } else {
                                            the_command_data = "";
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Access is checked before the path is cut to its folder, and the result goes
                    // to the handler as showListing instead of refusing here.
                    boolean showListing = check_access_privs(the_dir, the_command);

                    // A path without a trailing slash names a file, so the listing runs on the
                    // folder that holds it.
                    if (the_dir.endsWith("/") == false) {
                        the_dir = common_code.all_but_last(the_dir);
                    }

                    // After a relayed PASV, the first LIST is refused; do_normal_list makes the
                    // client's next PASV open a local socket.
                    if (pasv_guessing == true) {
                        not_done = this.write_command("550", "%LIST-bad_pasv_guess%");
                        start_idle_timer();
                        do_normal_list = true;
                    } else {
                        while (list_files.active == true) {
                            Thread.sleep(100);
                        }

                        // The second argument is true for NLST and false for LIST; the last part
                        // of the argument is the name filter.
                        if (the_command.equals("NLST")) {
                            list_files.init_vars(the_dir, true, this, common_code.last(the_command_data), showListing);
                        } else {
                            list_files.init_vars(the_dir, false, this, common_code.last(the_command_data), showListing);
                        }

                        listing_files = true;

                        if (list_handler == null) {
                            list_handler = new Thread(list_files);
                            list_handler.setPriority(Thread.MAX_PRIORITY);
                            list_handler.setName(current_user + ":(" + user_number + ")-" + user_ip + " (list_handler)");
                            list_handler.start();
                        } else {
                            list_handler.interrupt();
                        }
                    }
                } else if (user_logged_in == true && the_command.equals("HELP")) {
                    not_done = write_command("214", this.server_status_frame.change_vars_to_values("%HELP-start%", this).trim() + CRLF + "%HELP-end%");
                } else if ((user_logged_in == true) && the_command.equals("STAT") && (the_command_data.length() > 0)) {
                    stop_idle_timer();

                    String the_dir = current_dir;

                    if (the_command_data.equals("") == false) {
                        if (the_command_data.startsWith("/") == true) {
                            the_dir = the_command_data;
                        } else {
                            the_dir = the_dir + the_command_data;
                        }

                        the_dir = resolve_dots(the_dir);
                    }

                    // Uses the privilege rule for "STAT", which check_access_privs treats as any
                    // other command.
                    if (check_access_privs(the_dir, the_command) == true) {
                        Properties item = this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                        if (item != null) {
                            String item_str = "";
                            item_str = item_str + item.getProperty("permissions");
                            // Columns are padded like a Unix long listing: count 4, owner 8, group
                            // 8, size 7, month 3, day 2 and time or year 5 characters.
                            item_str = item_str + list_files.lpad(item.getProperty("num_items"), 4) + ' ';
                            item_str = item_str + list_files.rpad(item.getProperty("owner"), 8) + ' ';
                            item_str = item_str + list_files.rpad(item.getProperty("group"), 8) + ' ';
                            item_str = item_str + list_files.lpad(item.getProperty("size"), 7) + ' ';
                            item_str = item_str + list_files.lpad(item.getProperty("month"), 3) + ' ';
                            item_str = item_str + list_files.lpad(item.getProperty("day").trim(), 2) + ' ';
                            item_str = item_str + list_files.lpad(item.getProperty("time_or_year"), 5) + ' ';
                            item_str = item_str + item.getProperty("name") + this.CRLF;

                            not_done = write_command("211", "%STAT-start%" + this.CRLF + item_str.trim() + this.CRLF + "%STAT-end%");
                        } else {
                            not_done = this.write_command("550", "%STAT-not_found%");
                        }
                    } else {
                        not_done = this.write_command("550", "%STAT-bad%");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                    }

                    start_idle_timer();
                } else if ((user_logged_in == true) && (the_command.equals("CWD")) && (the_command_data.length() > 0)) {
                    stop_idle_timer();
                    // Decoding happens first, so "%2e%2e" reaches the ".." test below as "..".
                    the_command_data = common_code.url_decode(the_command_data);

                    // A leading double slash is reduced to one and a trailing slash added, so
                    // "//pub" becomes "/pub/".
                    if (the_command_data.startsWith("//") && !the_command_data.endsWith("/")) {
                        the_command_data = the_command_data.substring(1) + "/";
                    }

                    // ".." removes the last folder. "/home/u/pub/" loses its final slash, is cut
                    // after the previous "/" and gets "/" back, giving "/home/u/". A result of "/"
                    // becomes root_dir.
                    if (the_command_data.equals("..")) {
                        if (current_dir.equals("/") == false) {
                            // current_dir must end with "/" for this arithmetic to remove exactly
                            // one folder.
                            current_dir = current_dir.substring(0, current_dir.substring(0, (current_dir.length() - 1)).lastIndexOf('/')) + "/";

                            if (current_dir.equals("/")) {
                                current_dir = SG("root_dir");
                            }
                        }

                        not_done = write_command("250", "%CWD%");
                    } else if (the_command_data.equals(".")) {
                        if (current_dir.equals("/") == false) {
                            current_dir = SG("root_dir");
                        }

                        not_done = write_command("250", "%CWD%");
                    } else {
                        // Any other CWD forces the normal data path for the next PASV and listing.
                        this.do_normal_list = true;

                        String the_dir = current_dir;

                        if (the_command_data.startsWith("/")) {
                            the_dir = the_command_data;
                        } else {
                            the_dir = the_dir + the_command_data;
                        }

                        // A trailing slash is added before dot resolution so the path is looked up
                        // as a folder.
                        if (the_dir.endsWith("/") == false) {
                            the_dir = the_dir + "/";
                        }

                        the_dir = resolve_dots(the_dir);

                        //decide what to do based on root dir path.
                        if (the_dir.equals("/")) {
                            the_dir = SG("root_dir");
                        }

                        if ((!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())) && (the_dir.toUpperCase().startsWith("/"))) {
                            the_dir = SG("root_dir") + the_dir.substring(1);
                        }

                        if (check_access_privs(the_dir, the_command) == true) {
                            // "/" is accepted even when no item exists for it; anything else must
                            // exist and be of type "DIR".
                            if ((this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user) == null) && (the_dir.equals("/") == false)) {
                                not_done = write_command("550", "%CWD-not found%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            } else {
                                Properties tester = this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                                if ((tester == null) && (the_dir.equals("/") == false)) {
                                    not_done = write_command("550", "%CWD-not found%");
                                    failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                } else if (the_dir.equals("/")) {
                                    current_dir = the_dir;
                                    not_done = write_command("250", "%CWD%");
                                } else if (tester.getProperty("type").equals("DIR")) {
                                    current_dir = the_dir;
                                    not_done = write_command("250", "%CWD%");
                                } else {
                                    not_done = write_command("550", "%CWD-not found%");
                                    failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                }
                            }
                        } else {
                            not_done = write_command("550", "%CWD-bad%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        }
                    }

                    start_idle_timer();
                } else if ((user_logged_in == true) && (the_command.equals("CDUP"))) {
                    stop_idle_timer();
                    current_dir = all_but_last(current_dir);

                    if (current_dir.equals("/")) {
                        current_dir = SG("root_dir");
                    }

                    not_done = write_command("250", "%CDUP%");
                    start_idle_timer();
                } else if ((user_logged_in == true) && (the_command.equals("PASV") || the_command.equals("EPSV"))) {
                    if (the_command_data.equals("L")) {
                        this.do_normal_list = true;
                    }

                    stop_idle_timer();

                    this.pasv_guessing = false;
                    boolean do_real_pasv = true;

                    Properties item = this.rh.get_item_parent((Vector) user.get("dirs"), this.current_dir);

                    try {
                        // The relay is used only for a remote parent item with "p" and no "t",
                        // while do_normal_list is off.
                        if ((item != null) && (item.getProperty("privs").indexOf("p") >= 0) && (item.getProperty("privs").indexOf("t") < 0) && (this.do_normal_list == false) && (item.getProperty("local", "true").equals("false"))) {
                            BufferedOutputStream os = this.rh.get_os(item, this.current_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);
                            BufferedReader bis = this.rh.get_is(item, this.current_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);
                            String data = "";
                            this.rh.write_str("PASV" + this.CRLF, os);

                            // Reads remote lines until a "227 " reply, which is forwarded as it
                            // came so the client connects to the remote server directly.
                            while (data.startsWith("227 ") == false) {
                                data = this.rh.read_str(bis);
                            }

                            not_done = this.write_command(data);

                            // The remote reply line is kept in port_remote_ip and pasv_guessing is
                            // set, so a following LIST is refused and retried.
                            this.port_remote_ip = data;
                            do_real_pasv = false;
                            this.pasv_connect = true;
                            this.pasv_guessing = true;
                        }
                    } catch (Exception e) {
                        // Errors other than an interruption are swallowed, and the local passive
                        // path below runs instead.
                        if (String.valueOf(e).indexOf("Interrupted") >= 0) {
                            throw e;
                        }
                    }

                    // Local passive mode: do_normal_list and data_sock are cleared so the accept
                    // thread can fill data_sock with the new connection.
                    if (do_real_pasv == true) {
                        try {
                            this.do_normal_list = false;
                            this.data_sock = null;

                            // do_pasv_command returns the listening socket, its port, the address
                            // to advertise and the comma form of both.
                            Properties pasv_stuff = this.do_pasv_command();
                            int[] pasvRange = this.get_pasv_range();

                            this.pasv_sock = (ServerSocket) pasv_stuff.get("server_socket");
                            this.PASV_port = Integer.parseInt(pasv_stuff.getProperty("port"));

                            // The MultiTasker in "pasv" mode runs on its own high-priority thread
                            // with the configured port range.
                            MultiTasker mt = new MultiTasker(this, "pasv");
                            mt.specifyPasvRange(pasvRange);
                            this.port_check_thread = new Thread(mt);
                            this.port_check_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (pasv_getting)");
                            this.port_check_thread.setPriority(Thread.MAX_PRIORITY);
                            this.port_check_thread.start();

                            // EPSV advertises only the port, as in "(|||5000|)"; PASV advertises
                            // address and port as six comma numbers.
                            if (the_command.equals("EPSV")) {
                                not_done = this.write_command("229", "Entering Extended Passive Mode (|||" + pasv_stuff.getProperty("port", "0") + "|)");
                            } else {
                                // data_string holds the address octets followed by port/256 and
                                // port%256, so port 5000 ends in ",19,136".
                                not_done = this.write_command("227", "Entering Passive Mode (" + pasv_stuff.getProperty("data_string") + ")");
                            }

                            this.port_remote_ip = pasv_stuff.getProperty("ip", "0.0.0.0");
                            this.port_remote_port = Integer.parseInt(pasv_stuff.getProperty("port", "0"));
                            this.pasv_connect = true;
                        } catch (Exception e) {
                            if (String.valueOf(e).indexOf("Interrupted") >= 0) {
                                throw e;
                            }
                        }
                    }

                    start_idle_timer();
                } else if ((user_logged_in == true) && (the_command.equals("PORT") || the_command.equals("EPRT")) && (the_command_data.length() > 0)) {
                    stop_idle_timer();

                    try {
                        if (the_command.equals("EPRT")) {
                            // EPRT "|1|h|5000|" gets a leading "1", its bars become commas, and
                            // the tokens read "1", "1", "h", "5000". The first two must name IPv4
                            // and TCP, as "IP4"/"1" and "TCP"/"1".
                            if (the_command_data.startsWith("|")) {
                                the_command_data = "1" + the_command_data;
                            }

                            // StringTokenizer skips empty tokens, so leading and doubled
                            // separators do not produce empty fields.
                            the_command_data = the_command_data.replace('|', ',');

                            StringTokenizer st = new StringTokenizer(the_command_data, ",");
                            String EIPV = st.nextToken().toString();
                            String EIPProtocol = st.nextToken().toString();
                            String EIP = st.nextToken().toString();
                            String EPortStr = st.nextToken().toString();
                            int EPort = Integer.parseInt(EPortStr.trim());

                            // An unsupported family is answered 522 and the thrown exception skips
                            // the rest of this command.
                            if (EIPV.toUpperCase().equals("IP4") || EIPV.toUpperCase().equals("1") || EIPV.toUpperCase().equals("")) {
                            } else {
                                not_done = this.write_command("522", "(IP4,1) supported network protocols");
                                throw new Exception("unsuported EPRT command");
                            }

                            if (EIPProtocol.toUpperCase().equals("TCP") || EIPProtocol.toUpperCase().equals("1") || EIPProtocol.toUpperCase().equals("")) {
                            } else {
                                not_done = this.write_command("523", "(TCP,1) supported transport protocols");
                                throw new Exception("unsuported EPRT command");
                            }

                            if (EIP.equals("")) {
                                EIP = this.user_ip;
                            }

                            // The EPRT fields are rewritten as PORT text: port 5000 gives
                            // ",19,136", because 5000/256 is 19 and 5000-19*256 is 136.
                            the_command_data = EIP.replace('.', ',') + "," + (EPort / 256) + "," + (EPort - (EPort / 256) * 256);
                        }

                        this.last_port_string = the_command_data;
                        // Any PORT cancels passive mode and interrupts the accept thread; a null
                        // thread is caught and ignored.
                        this.pasv_connect = false;

                        try {
                            // port_check_thread is null until a PASV ran, and the resulting
                            // exception is caught and ignored.
                            this.port_check_thread.interrupt();
                        } catch (Exception e) {
                        }

                        this.data_sock = null;

                        boolean parsing_ip = true;
                        int str_pos = 0;
                        int comma_count = 0;

                        // Scans up to the fourth comma. For "a,b,c,d,19,136" str_pos ends just
                        // past it, the address is "a.b.c.d" and the rest "19,136" gives 19*256+136
                        // = 5000.
                        while (parsing_ip == true) {
                            if (the_command_data.charAt(str_pos++) == ',') {
                                comma_count++;
                            }

                            if (comma_count == 4) {
                                parsing_ip = false;
                            }
                        }

                        // str_pos points one past the fourth comma, so subtracting 1 excludes the
                        // comma from the address.
                        this.port_remote_ip = the_command_data.substring(0, str_pos - 1);
                        this.port_remote_ip = this.port_remote_ip.replace(',', '.');

                        // With translate_internal_ips set, addresses starting with "192.168." or
                        // "10.0." are replaced by the client's own address.
                        if (((this.port_remote_ip.startsWith("192.168.")) || (this.port_remote_ip.startsWith("10.0."))) && (this.server_status_frame.BG("translate_internal_ips") == true)) {
                            this.port_remote_ip = this.user_ip;
                        }

                        // Everything after the fourth comma is the port, given as two decimal
                        // bytes.
                        String remote_port_raw = the_command_data.substring(str_pos, the_command_data.length());
                        Integer port_part1 = new Integer(remote_port_raw.substring(0, remote_port_raw.indexOf(',')));
                        Integer port_part2 = new Integer(remote_port_raw.substring(remote_port_raw.indexOf(',') + 1, remote_port_raw.length()));
                        int port1 = port_part1.intValue();
                        int port2 = port_part2.intValue();
                        // The port is rebuilt as high byte times 256 plus low byte.
                        this.port_remote_port = (port1 * 256) + port2;

                        // With deny_reserved_ports on, ports up to 1024 are refused and the target
                        // cleared.
                        if ((this.server_status_frame.BG("deny_reserved_ports") == true) && (this.port_remote_port < 1025)) {
                            this.port_remote_ip = "0.0.0.0";
                            not_done = this.write_command("550", "%PORT_reserved%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            this.port_remote_port = 0;
                        } else if ((this.server_status_frame.BG("deny_fxp") == true) && (this.port_remote_ip.equals(this.user_ip) == false)) {
                            not_done = this.write_command("550", "%PORT-fxp%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            this.port_remote_ip = "0.0.0.0";
                            this.port_remote_port = 0;
                        } else {
                            not_done = this.write_command("200", "%PORT%");
                        }
                    } catch (Exception e) {
                        if (String.valueOf(e).indexOf("Interrupted") >= 0) {
                            throw e;
                        }
                    }

                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.equals("SITE") && (the_command_data.length() > 0)) {
                    stop_idle_timer();

                    // SITE PASS takes two calls: the first stores the text after the first space,
                    // and the second stores its text, compares it with the first and saves it
                    // encoded on a match.
                    if (the_command_data.startsWith("PASS") && (SG("site").indexOf("PASS_S:1:") >= 0)) {
                        if (new_pass1.equals("")) {
                            new_pass1 = the_command_data.substring(the_command_data.indexOf(" ") + 1, the_command_data.length());
                            not_done = this.write_command("214", "%SITE PASS-first%");
                        } else {
                            new_pass2 = the_command_data.substring(the_command_data.indexOf(" ") + 1, the_command_data.length());

                            // The new password is written under a lock on user_manager_obj so it
                            // does not collide with other sessions' updates.
                            if (new_pass1.equals(new_pass2)) {
                                synchronized (this.server_status_frame.user_manager_obj) {
                                    this.server_status_frame.user_manager_obj.put_in_user(this.current_user, "password", common_code.encode_pass(new_pass2));
                                }

                                not_done = this.write_command("214", "%SITE PASS-good%");
                            } else {
                                not_done = this.write_command("214", "%SITE PASS-bad%");
                            }

                            new_pass1 = "";
                            new_pass2 = "";
                        }
                    } else if (the_command_data.toUpperCase().startsWith("UTIME")) {
                        stop_idle_timer();

                        String the_dir = current_dir;
                        the_command_data = the_command_data.substring(the_command_data.indexOf(" ") + 1);

                        int loc = 0;
                        int dEnd = 0;
                        int dStart = 0;
                        String fileName = "";

                        try {
                            // Each search starts before the space just found; if fewer than four
                            // spaces exist, substring throws and fileName stays "", giving the
                            // "ignored" reply.
                            loc = the_command_data.lastIndexOf(" ");
                            dEnd = the_command_data.lastIndexOf(" ", loc - 1);
                            dStart = the_command_data.lastIndexOf(" ", dEnd - 1);
                            loc = the_command_data.lastIndexOf(" ", dStart - 1);
                            fileName = the_command_data.substring(0, loc).trim();
                        } catch (Exception e) {}

                        if (fileName.equals("") == false) {
                            if (fileName.startsWith("/")) {
                                the_dir = fileName;
                            } else {
                                the_dir = the_dir + fileName;
                            }

                            the_dir = resolve_dots(the_dir);

                            //decide what to do based on root dir path.
                            if (the_dir.equals("/")) {
                                the_dir = SG("root_dir");
                            }

                            if ((!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())) && (the_dir.toUpperCase().startsWith("/"))) {
                                the_dir = SG("root_dir") + the_dir.substring(1);
                            }
                        }

                        // Changing a time needs the same privilege as STOR on the path.
                        if ((check_access_privs(the_dir, "STOR") == true) && (fileName.equals("") == false)) {

                            Properties item = this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                            if ((item != null) && (item.getProperty("local", "").equals("false"))) {
                                this.rh.send_data("NOOP", "200", item.getProperty("root_dir"), item, true, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                                this.rh.write_str("SITE UTIME " + the_command_data + this.CRLF, this.rh.get_os(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                                String data = "";

                                while (data.startsWith("2") == false) {
                                    data = this.rh.read_str(this.rh.get_is(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                                    if (data.startsWith("5") == true) {
                                        failed_commands.addElement(String.valueOf((new Date()).getTime()));

                                        break;
                                    }
                                }

                                not_done = this.write_command(data);
                            } else if (item != null) {
                                try {
                                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                                    // SimpleDateFormat parses the stamp in the server's default
                                    // time zone.
                                    Date d = df.parse(the_command_data.substring(dStart, dEnd).trim());

                                    // On Mac machines no file time is changed, yet the reply is
                                    // still 200.
                                    if (common_code.machine_is_mac() == false) {
                                        new File(item.getProperty("real_path")).setLastModified(d.getTime());
                                    }

                                    not_done = write_command("200", "%UTIME-good%");
                                } catch (Exception ee) {
                                    not_done = write_command("550", "%UTIME-error%-exception" + ee);
                                    failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                }
                            } else {
                                not_done = write_command("550", "%UTIME-error%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            }
                        } else {
                            if (fileName.equals("")) {
                                not_done = write_command("200", "Command ignored (bad format!)");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            } else {
                                not_done = write_command("550", "%UTIME-bad%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            }
                        }

                        start_idle_timer();

                    } else if (the_command_data.toUpperCase().startsWith("CHMOD")) {
                        // CHMOD splits at the first two spaces: "CHMOD 755 my file" gives mode
                        // "755" and file "my file".
                        stop_idle_timer();

                        String the_dir = current_dir;
                        // Text after the first space holds the mode, a space and the file name.
                        String the_permissions = the_command_data.substring(the_command_data.indexOf(" ") + 1);
                        the_command_data = the_permissions.substring(the_permissions.indexOf(" ") + 1);
                        the_permissions = the_permissions.substring(0, the_permissions.indexOf(" "));

                        // A mode containing ";" clears both mode and path, so the check then runs
                        // on current_dir with an empty mode.
                        if (the_permissions.indexOf(";") >= 0) {
                            the_permissions = "";
                            the_command_data = "";
                        }

                        if (the_command_data.equals("") == false) {
                            if (the_command_data.startsWith("/")) {
                                the_dir = the_command_data;
                            } else {
                                the_dir = the_dir + the_command_data;
                            }

                            the_dir = resolve_dots(the_dir);

                            //decide what to do based on root dir path.
                            if (the_dir.equals("/")) {
                                the_dir = SG("root_dir");
                            }

                            if ((!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())) && (the_dir.toUpperCase().startsWith("/"))) {
                                the_dir = SG("root_dir") + the_dir.substring(1);
                            }
                        }

                        // Changing modes, owners or groups needs the STOR privilege on the path.
                        if (check_access_privs(the_dir, "STOR") == true) {

                            Properties item = this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                            if ((item != null) && (item.getProperty("local", "").equals("false"))) {
                                this.rh.send_data("NOOP", "200", item.getProperty("root_dir"), item, true, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                                this.rh.write_str("SITE CHMOD " + the_permissions + " " + this.last(the_dir) + this.CRLF, this.rh.get_os(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                                String data = "";

                                while (data.startsWith("213 ") == false) {
                                    data = this.rh.read_str(this.rh.get_is(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                                    if (data.startsWith("5") == true) {
                                        failed_commands.addElement(String.valueOf((new Date()).getTime()));

                                        break;
                                    }
                                }

                                not_done = this.write_command(data);
                            } else if (item != null) {
                                try {
                                    try {
                                        // The command and its two arguments are passed as an
                                        // array, so each value reaches the program as one
                                        // argument.
                                        String[] c = {"chmod",the_permissions,item.getProperty("real_path")};
                                        Runtime.getRuntime().exec(c);
                                    } catch (Exception e) {}

                                    not_done = this.write_command("200", "%CHMOD-good%");
                                } catch (Exception ee) {
                                    not_done = this.write_command("550", "%CHMOD-error%");
                                    failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                }
                            } else {
                                not_done = this.write_command("550", "%CHMOD-error%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            }
                        } else {
                            not_done = this.write_command("550", "%CHMOD-bad%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        }

                        start_idle_timer();
                    } else if (the_command_data.toUpperCase().startsWith("CHOWN")) {
                        stop_idle_timer();

                        String the_dir = current_dir;
                        // Text after the first space holds the owner or group, a space and the
                        // file name.
                        String the_permissions = the_command_data.substring(the_command_data.indexOf(" ") + 1);
                        the_command_data = the_permissions.substring(the_permissions.lastIndexOf(" ") + 1);
                        the_permissions = the_permissions.substring(0, the_permissions.lastIndexOf(" "));

                        if (the_permissions.indexOf(";") >= 0) {
                            the_permissions = "";
                            the_command_data = "";
                        }

                        if (the_command_data.equals("") == false) {
                            if (the_command_data.startsWith("/")) {
                                the_dir = the_command_data;
                            } else {
                                the_dir = the_dir + the_command_data;
                            }

                            the_dir = resolve_dots(the_dir);

                            //decide what to do based on root dir path.
                            if (the_dir.equals("/")) {
                                the_dir = SG("root_dir");
                            }

                            if ((!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())) && (the_dir.toUpperCase().startsWith("/"))) {
                                the_dir = SG("root_dir") + the_dir.substring(1);
                            }
                        }

                        if (check_access_privs(the_dir, "STOR") == true) {

                            Properties item = this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                            if ((item != null) && (item.getProperty("local", "").equals("false"))) {
                                this.rh.send_data("NOOP", "200", item.getProperty("root_dir"), item, true, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                                this.rh.write_str("CHOWN " + the_permissions + " " + this.last(the_dir) + this.CRLF, this.rh.get_os(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                                String data = "";

                                while (data.startsWith("213 ") == false) {
                                    data = this.rh.read_str(this.rh.get_is(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                                    if (data.startsWith("5") == true) {
                                        failed_commands.addElement(String.valueOf((new Date()).getTime()));

                                        break;
                                    }
                                }

                                not_done = this.write_command(data);
                            } else if (item != null) {
                                try {
                                    try {
                                        String[] c = {"chown",the_permissions,item.getProperty("real_path")};
                                        Runtime.getRuntime().exec(c);
                                    } catch (Exception e) {}

                                    not_done = this.write_command("200", "%CHOWN-good%");
                                } catch (Exception ee) {
                                    not_done = this.write_command("550", "%CHOWN-error%");
                                    failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                }
                            } else {
                                not_done = this.write_command("550", "%CHOWN-error%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            }
                        } else {
                            not_done = this.write_command("550", "%CHOWN-bad%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        }

                        start_idle_timer();
                    } else if (the_command_data.toUpperCase().startsWith("CHGRP")) {
                        stop_idle_timer();

                        String the_dir = current_dir;
                        String the_permissions = the_command_data.substring(the_command_data.indexOf(" ") + 1);
                        the_command_data = the_permissions.substring(the_permissions.lastIndexOf(" ") + 1);
                        the_permissions = the_permissions.substring(0, the_permissions.lastIndexOf(" "));

                        if (the_permissions.indexOf(";") >= 0) {
                            the_permissions = "";
                            the_command_data = "";
                        }

                        if (the_command_data.equals("") == false) {
                            if (the_command_data.startsWith("/")) {
                                the_dir = the_command_data;
                            } else {
                                the_dir = the_dir + the_command_data;
                            }

                            the_dir = resolve_dots(the_dir);

                            //decide what to do based on root dir path.
                            if (the_dir.equals("/")) {
                                the_dir = SG("root_dir");
                            }

                            if ((!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())) && (the_dir.toUpperCase().startsWith("/"))) {
                                the_dir = SG("root_dir") + the_dir.substring(1);
                            }
                        }

                        if (check_access_privs(the_dir, "STOR") == true) {

                            Properties item = this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                            if ((item != null) && (item.getProperty("local", "").equals("false"))) {
                                this.rh.send_data("NOOP", "200", item.getProperty("root_dir"), item, true, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                                this.rh.write_str("CHGRP " + the_permissions + " " + this.last(the_dir) + this.CRLF, this.rh.get_os(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                                String data = "";

                                while (data.startsWith("213 ") == false) {
                                    data = this.rh.read_str(this.rh.get_is(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                                    if (data.startsWith("5") == true) {
                                        failed_commands.addElement(String.valueOf((new Date()).getTime()));

                                        break;
                                    }
                                }

                                not_done = this.write_command(data);
                            } else if (item != null) {
                                try {
                                    try {
                                        String[] c = {"chgrp",the_permissions,item.getProperty("real_path")};
                                        Runtime.getRuntime().exec(c);
                                    } catch (Exception e) {}

                                    not_done = this.write_command("200", "%CHGRP-good%");
                                } catch (Exception ee) {
                                    not_done = this.write_command("550", "%CHGRP-error%");
                                    failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                }
                            } else {
                                not_done = this.write_command("550", "%CHGRP-error%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            }
                        } else {
                            not_done = this.write_command("550", "%CHGRP-bad%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        }

                        start_idle_timer();
                    } else if (the_command_data.toUpperCase().trim().startsWith("ZIP") && ((SG("site").indexOf("ZIP_S:1:") >= 0) || (SG("site").indexOf("INVISIBLE_S:1:") >= 0))) {
                        if (the_command_data.toUpperCase().indexOf("DIR") >= 0) {
                            list_zip_dir = !list_zip_dir;
                        }

                        if (the_command_data.toUpperCase().indexOf("FILE") >= 0) {
                            list_zip_file = !list_zip_file;
                        }

                        if (the_command_data.toUpperCase().indexOf("ONLY") >= 0) {
                            list_zip_only = !list_zip_only;
                        }

                        if (the_command_data.toUpperCase().indexOf("APP") >= 0) {
                            list_zip_app = !list_zip_app;
                        }

                        not_done = write_command("214", "(Zip files:" + list_zip_file + ")  (Zip applications:" + list_zip_app + ")  (Zip directories:" + list_zip_dir + ")  (Only show zipped directories:" + list_zip_only + ")");
                    } else if (the_command_data.toUpperCase().startsWith("VERSION") && (SG("site").indexOf("VERSION_S:1:") >= 0)) {
                        not_done = write_command("214", "%version_info%");
                    } else if (the_command_data.toUpperCase().startsWith("USERS") && (SG("site").indexOf("USERS_S:1:") >= 0)) {
                        String user_lising = "";

                        for (int x = 0; x < this.server_status_frame.user_session_list_names.size(); x++) {
                            try {
                                user_lising = user_lising + "'" + this.server_status_frame.user_session_list_names.elementAt(x) + "' , ";
                            } catch (Exception e) {
                            }
                        }

                        // An empty name list makes the cut index -3, and the resulting exception
                        // ends the session.
                        not_done = write_command("214", "USER LIST=" + user_lising.substring(0, user_lising.length() - 3));
                    } else if (the_command_data.toUpperCase().startsWith("KICK") && (the_command_data.toUpperCase().startsWith("KICKBAN") == false) && (the_command_data.length() > 4) && (SG("site").indexOf("KICK_S:1:") >= 0)) {
                        String the_user = the_command_data.substring(the_command_data.indexOf(" ") + 1, the_command_data.length());

                        if (this.server_status_frame.kick(the_user)) {
                            not_done = write_command("214", "USER " + the_user + " KICKED.");
                        } else {
                            not_done = write_command("214", "USER " + the_user + " KICK failed.  User '" + the_user + "' not found.");
                        }
                    } else if (the_command_data.toUpperCase().startsWith("KICKBAN") && (the_command_data.length() > 7) && (SG("site").indexOf("KICKBAN_S:1:") >= 0)) {
                        String the_user = the_command_data.substring(the_command_data.indexOf(" ") + 1, the_command_data.length());

                        // Kick runs only if ban succeeded, because && stops at the first false.
                        if (this.server_status_frame.ban(the_user) && this.server_status_frame.kick(the_user)) {
                            not_done = write_command("214", "USER " + the_user + " KICKED and BANNED.");
                        } else {
                            not_done = write_command("214", "USER " + the_user + " KICK and BAN failed.  User '" + the_user + "' not found.");
                        }
                    } else if (the_command_data.toUpperCase().startsWith("QUIT") && (SG("site").indexOf("QUIT_S:1:") >= 0)) {
                            not_done = write_command("214", "%SITE QUIT-good%");
                            this.server_status_frame.waiting_quit_user_name = user_number + "-" + current_user;
                            this.server_status_frame.waiting_to_quit = true;
                    } else if (the_command_data.toUpperCase().startsWith("SEARCH")) {
                        try {
                            //SITE SEARCH "filename" depth=2 remote=true
                            String search_name = the_command_data.substring(the_command_data.indexOf("\"") + 1);
                            search_name = search_name.substring(0, search_name.indexOf("\""));

                            boolean search_remote = false;
                            int depth = this.server_status_frame.IG("search_depth");
                            String search_items = "ALL";

                            if (the_command_data.toLowerCase().indexOf("remote=true") >= 0) {
                                search_remote = true;
                            }

                            // depth runs to the next space or the end of the argument; "depth=2
                            // type=file" gives depth 2 and type "FILE".
                            int end_loc = the_command_data.indexOf(" ", the_command_data.toLowerCase().indexOf("depth=") + 6);

                            if (end_loc < 0) {
                                end_loc = the_command_data.length();
                            }

                            if (the_command_data.indexOf("depth=") >= 0) {
                                depth = Integer.parseInt(the_command_data.substring(the_command_data.toLowerCase().indexOf("depth=") + 6, end_loc));
                            }

                            end_loc = the_command_data.indexOf(" ", the_command_data.toLowerCase().indexOf("type=") + 5);

                            if (end_loc < 0) {
                                end_loc = the_command_data.length();
                            }

                            if (the_command_data.indexOf("type=") >= 0) {
                                search_items = the_command_data.substring(the_command_data.toLowerCase().indexOf("type=") + 5, end_loc);
                            }

                            search_items = search_items.toUpperCase();

                            Vector listing = new Vector();
                            // The results Vector is filled by the searcher; the empty strings
                            // stand for two unused text parameters.
                            SearchHandler searcher = new SearchHandler(this.current_user, this.listen_ip_port, search_name, this.current_dir, search_remote, depth, this.server_status_frame.IG("search_timeout_seconds"), listing, search_items, "", "", this.server_status_frame);
                            searcher.run();

                            String return_results = "";

                            // Every result but the last is joined first; the last result's data is
                            // appended after the others are trimmed, as the closing part of the
                            // reply.
                            for (int x = 0; x < (listing.size() - 1); x++) {
                                Properties return_item = (Properties) listing.elementAt(x);
                                return_results = return_results + return_item.getProperty("data", "");
                            }

                            Properties return_item = (Properties) listing.elementAt(listing.size() - 1);

                            not_done = write_command("214", return_results.trim() + CRLF + return_item.getProperty("data", ""));
                        } catch (Exception e) {
                            not_done = write_command("214", "Format is SITE SEARCH " + '\"' + "filename" + '\"' + CRLF + "depth=(0,1,2,3,...), remote=(true,false), type=(ALL, FILE, DIR) are optional tags");
                        }
                    } else if (the_command_data.toUpperCase().startsWith("LIST")) {
                        try {
                            String add_str = this.server_status_frame.change_vars_to_values("<LIST>user=" + '\"' + "%user_name%" + '\"' + "pass=" + '\"' + "%user_password%" + '\"' + "dir=" + "\"" + this.current_dir + "\"" + "</LIST>", this);

                            if (!(add_str.equals(""))) {
                                // Lines are counted by their CRLF endings, and folders are the
                                // lines whose text ends with "/" just before CRLF.
                                int item_count = common_code.count_str(add_str, this.CRLF);
                                int folder_count = common_code.count_str(add_str, "/" + this.CRLF);

                                add_str = folder_count + " folders, " + (item_count - folder_count) + " files." + this.CRLF + add_str;
                            }

                            not_done = write_command("214", add_str.trim() + this.CRLF + "End of list.");
                        } catch (Exception e) {
                            not_done = write_command("214", "Format is SITE LIST /dir/path/");
                        }
                    } else if (the_command_data.toUpperCase().startsWith("HELP")) {
                        if (the_command_data.toUpperCase().length() == 4) {
                            not_done = write_command("214", "%SITE HELP%");
                        } else if (the_command_data.toUpperCase().endsWith("PASS")) {
                            not_done = write_command("214", "%SITE PASS%");
                        } else if (the_command_data.toUpperCase().endsWith("VERSION")) {
                            not_done = write_command("214", "%SITE VERSION%");
                        } else if (the_command_data.toUpperCase().endsWith("USERS")) {
                            not_done = write_command("214", "%SITE USERS%");
                        } else if (the_command_data.toUpperCase().endsWith("KICKBAN")) {
                            not_done = write_command("214", "%SITE KICKBAN%");
                        } else if (the_command_data.toUpperCase().endsWith("KICK")) {
                            not_done = write_command("214", "%SITE KICK%");
                        } else if (the_command_data.toUpperCase().endsWith("QUIT")) {
                            not_done = write_command("214", "%SITE QUIT%");
                        }
                    } else {
                        not_done = write_command("502", "%unknown_command%");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                    }

                    start_idle_timer();
                } else if (the_command.equals("QUIT")) {
                    stop_idle_timer();
                    not_done = write_command("221", "%QUIT%");
                    not_done = false;
                } else if (user_logged_in == true) {
                    if (the_command.length() > 0) {
                        not_done = write_command("502", "%unknown_command%");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                    }
                } else {
                    if (the_command.length() > 0) {
                        not_done = write_command("550", "%unknown_command%");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                    }
                }

                // Statistics count every dispatched command, and both fields are cleared so the
                // next pass starts empty.
                this.server_status_frame.updateFTPStats(false, the_command);
                the_command = "";
                the_command_data = "";
            }
        } catch (Exception e) {
            this.dieing = true;
        }

        // Runs after normal and failed exits alike, so the disconnect is always logged and do_kill
        // always runs.
        add_log("[" + user_number + ":" + current_user + ":" + user_ip + "] *Disconnected.*", "QUIT");

        this.dieing = true;

        do_kill();
    }


    /**
     * Removes "." and ".." parts from a slash path. Paths without them come back unchanged.
     */
    private String resolve_dots(String path) {
        // Wrapping the path in slashes lets the test also find a leading or trailing ".." or "."
        // part, such as "a/..".
        if ((("/" + path + "/").indexOf("/../") < 0) && (("/" + path + "/").indexOf("/./") < 0)) {
            return path;
        }

        Vector parts = new Vector();
        StringTokenizer st = new StringTokenizer(path, "/");
        // This first value is replaced while tokens are read, so only the last token decides the
        // trailing slash.
        boolean ends_in_dir = path.endsWith("/");

        while (st.hasMoreTokens()) {
            String part = st.nextToken();
            // The result keeps a trailing slash when the input had one or the last part was "." or
            // "..". So "/a/b/.." gives "/a/", while "/a/b/../c" gives "/a/c".
            ends_in_dir = path.endsWith("/") || part.equals("..") || part.equals(".");

            // ".." at the top is dropped rather than going above it, so "/../x" becomes "/x".
            if (part.equals("..")) {
                if (parts.size() > 0) {
                    parts.removeElementAt(parts.size() - 1);
                }
            } else if (part.equals(".") == false) {
                parts.addElement(part);
            }
        }

        // A leading slash is kept only when the input had one, so relative paths stay relative.
        StringBuffer result = new StringBuffer(path.startsWith("/") ? "/" : "");

        for (int x = 0; x < parts.size(); x++) {
            result.append((String) parts.elementAt(x));

            // Slashes go between parts, and after the last part only when ends_in_dir is true.
            if ((x < parts.size() - 1) || ends_in_dir) {
                result.append("/");
            }
        }

        return result.toString();
    }


    /**
     * Does nothing before login. Otherwise it stops the timer and, unless max_idle_time is 0,
     * restarts it with that timeout, which disables idle kicking when the value is 0.
     */
    public void start_idle_timer() throws Exception {
        if (!user_logged_in) return;
        stop_idle_timer();
        if (IG("max_idle_time") != 0) start_idle_timer(IG("max_idle_time"));
    }


    /**
     * Arms the watchdog: new timeout, activity reset to now, enabled. Other failures, such as a
     * missing watchdog, are ignored so a timer problem never drops a command.
     */
    public void start_idle_timer(int timeout) throws Exception {
        try {
            if (!user_logged_in) return;
            thread_killer_item.timeout = timeout;
            thread_killer_item.last_activity = new Date().getTime();
            // Setting last_activity before enabling means the countdown starts from this moment.
            thread_killer_item.enabled = true;
        } catch (Exception e) {
            // only rethrow the exception if it is an interruption
            if (String.valueOf(e).indexOf("Interrupted") >= 0)
                throw e;
        }
    }


    /**
     * Disables the watchdog for a long operation; callers re-arm it afterwards with
     * start_idle_timer.
     */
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
     * Tears the session down: fires "Disconnected." once, saves byte counters and changed user
     * data, deregisters the session, stops handlers and watchdogs and closes every stream. Each
     * step has its own try, so a null field or failed close does not skip the rest.
     */
    public void do_kill() {
        // do_kill can run twice (from write_command and from the end of run), and the flag keeps
        // the event from firing twice.
        if (!didDisconnect) {
            didDisconnect = true;
            do_event("Disconnected.", "QUIT", "");
        }
        try {
            // write the user's transferred byte counts back to the user manager
            if (BG("ratio_field_permanent")) {
                synchronized (server_status_frame.user_manager_obj) {
                    server_status_frame.user_manager_obj.put_in_user(current_user, "user_bytes_sent", String.valueOf(bytes_sent + ratio_bytes_sent));
                    server_status_frame.user_manager_obj.put_in_user(current_user, "user_bytes_received", String.valueOf(bytes_received + ratio_bytes_received));
                }
            }
        } catch (Exception ex) {
        }
        try {
            // if anything was changed while the user was connected, write it to the user manager
            if (user.getProperty("user_needs_save", "false").toUpperCase().equals("TRUE")) {
                user.remove("user_needs_save");
                synchronized (server_status_frame.user_manager_obj) {
                    server_status_frame.user_manager_obj.set_user(current_user, user, user_time_index);
                }
            }
        } catch (Exception ex) {
        }
        // The server keeps this session both by object and by user number, so both removals are
        // needed.
        server_status_frame.remove_user(this);
        // also remove the user by its user number
        server_status_frame.remove_user(String.valueOf(user_number));
        // die_now asks the watchdog and handler loops to stop; the interrupts below wake threads
        // that are sleeping.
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
        // The control socket is closed before the readers and writers, which unblocks a thread
        // waiting in readLine.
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
        // The true argument marks this statistics update as a disconnect.
        server_status_frame.updateFTPStats(true, "");
    }


   // HTTP Handling Section

   public void handle_http_requests(String data) throws Exception{
	
	 // Handles one HTTP request line and its headers: fixed pages, jar downloads, named template
	 // pages, the folder page and multipart POST uploads and deletes. Most branches call
	 // check_http_login, which reads the rest of the headers.
	 http_connection = true;
	 // Fixed paths are matched upper-cased, so "/users.html" and "/USERS.HTML" both match.
	 if(data.toUpperCase().startsWith("GET /USERS.HTML")){
	    // "PASS OK" and "PASS BAD" are handled below; "ALL BAD" means no credentials came, and
	    // check_http_login has already sent the 401 headers.
	    String result = check_http_login(data);
	
	    // The page goes out with 200 headers, a blank line, the page template, then two empty
	    // lines.
	    if(result.equals("PASS OK")){
	       this_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (control " + data + ")");
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http("HTTP/1.1 200 OK");
	       write_command_http("Pragma: no-cache");
	       write_command_http("Connection: close");
	       write_command_http("WWW-Authenticate: Basic realm=\"%web_auth_site_name%\"");
	       write_command_http("Content-type: text/html");
	       // The empty write is the blank line that ends the HTTP headers.
	       write_command_http("");
	
	       write_command_http(server_status_frame.SG("%http_user_page.html%"));
	
	       write_command_http("");
	       write_command_http("");
	    }
	    else if(result.equals("PASS BAD")){
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http(server_status_frame.SG("%http_login_page_failed%"));
	    }
	    
	    }
	 else if(data.toUpperCase().startsWith("GET /USERMANAGER.JAR")){
	    // Streams ./UserManager.jar from the working folder as a download, with Content-length
	    // only when the file exists.
	    try{
	
	       String result = "PASS OK";
	
	       if(result.equals("PASS OK")){

		  // The header string ends in CRLF and write_command_http appends another, and these form
		  // the blank line that ends the headers.
		  String header = "HTTP/1.1 200 OK" + CRLF;
		  header += "MIME-Version: 1.0" + CRLF;
		  header += "Server: BGFTP" + CRLF;
		  header += "Message-ID: null" + CRLF;
		  header += "Connection: Keep-Alive" + CRLF;
		  header += "Keep-Alive: timeout=15, max=4" + CRLF;
		  header += "WWW-Authenticate: Basic realm=\"%web_auth_site_name%\"" + CRLF;
		  header += "Content-type: application/zip" + CRLF;
		  // A missing file is logged, and opening it below then throws and is caught silently, so
		  // the client gets headers and no body.
		  if(new java.io.File("./UserManager.jar").exists())
		     header += "Content-length: " + new java.io.File("./UserManager.jar").length() + CRLF;
		  original_os.flush();
		  original_os.flush();
		  // The header string is written in one write, after flushing the raw stream.
		  write_command_http(header);
		  original_os.flush();
		  original_os.flush();
		  if(!(new java.io.File("./UserManager.jar").exists())){
		     add_log("UserManager.jar was not found in the same folder as BGFTP.  Remote user management attempt aborted!", "ERROR");
		  }
		  int data_read = 0;
		  this_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (control " + data + ")");
		  stop_idle_timer();
		  byte[] temp_array = new byte[32768];
		  // The file is copied in 32768-byte chunks until read returns -1, and each chunk is added
		  // to the session's and the server's sent-byte totals.
		  java.io.RandomAccessFile in_file = new java.io.RandomAccessFile("./UserManager.jar", "r");
		  java.io.BufferedOutputStream web_out = new java.io.BufferedOutputStream(original_os);
		  // read returns -1 at end of file, which both skips the write and ends the loop.
		  while(data_read >= 0){
		     data_read = in_file.read(temp_array);
		     if(data_read >= 0){
			bytes_sent += data_read;
			server_status_frame.total_server_bytes_sent += data_read;
			web_out.write(temp_array, 0, data_read);
		     }
		  }
		  in_file.close();
		  web_out.flush();
		  web_out.close();
		  original_os.close();
		  
		  }
	       else if(result.equals("PASS BAD")){
		  stop_idle_timer();
		  start_idle_timer();
		  write_command_http(server_status_frame.SG("%http_login_page_failed%"));
	       }
	       }catch(Exception e2){
		  
	       }
	    }
	 else if(data.toUpperCase().startsWith("GET /SEARCH.HTML")){
	    // Same as the users page, serving the search page template.
	    String result = check_http_login(data);
	
	    if(result.equals("PASS OK")){
	       this_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (control " + data + ")");
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http("HTTP/1.1 200 OK");
	       write_command_http("Pragma: no-cache");
	       write_command_http("Connection: close");
	       write_command_http("WWW-Authenticate: Basic realm=\"%web_auth_site_name%\"");
	       write_command_http("Content-type: text/html");
	       write_command_http("");
	
	       write_command_http(server_status_frame.SG("%http_search_page.html%"));
	
	       write_command_http("");
	       write_command_http("");
	    }
	    else if(result.equals("PASS BAD")){
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http(server_status_frame.SG("%http_login_page_failed%"));
	    }
	    
	    }
	 else if(data.toUpperCase().startsWith("GET /SEARCH.JAR")){
	    // Same streaming as the UserManager.jar branch, for ./Search.jar.
	    try{
	
	       String result = "PASS OK";
	
	       if(result.equals("PASS OK")){

		  String header = "HTTP/1.1 200 OK" + CRLF;
		  header += "MIME-Version: 1.0" + CRLF;
		  header += "Server: BGFTP" + CRLF;
		  header += "Message-ID: null" + CRLF;
		  header += "Connection: Keep-Alive" + CRLF;
		  header += "Keep-Alive: timeout=15, max=4" + CRLF;
		  header += "WWW-Authenticate: Basic realm=\"%web_auth_site_name%\"" + CRLF;
		  header += "Content-type: application/zip" + CRLF;
		  if(new java.io.File("./Search.jar").exists())
		     header += "Content-length: " + new java.io.File("./Search.jar").length() + CRLF;
		  original_os.flush();
		  original_os.flush();
		  write_command_http(header);
		  original_os.flush();
		  original_os.flush();
		  if(!(new java.io.File("./Search.jar").exists())){
		     add_log("Search.jar was not found in the same folder as BGFTP.  Remote search attempt aborted!", "ERROR");
		  }
		  int data_read = 0;
		  this_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (control " + data + ")");
		  stop_idle_timer();
		  byte[] temp_array = new byte[32768];
		  java.io.RandomAccessFile in_file = new java.io.RandomAccessFile("./Search.jar", "r");
		  java.io.BufferedOutputStream web_out = new java.io.BufferedOutputStream(original_os);
		  while(data_read >= 0){
		     data_read = in_file.read(temp_array);
		     if(data_read > 0){
			bytes_sent += data_read;
			server_status_frame.total_server_bytes_sent += data_read;
			web_out.write(temp_array, 0, data_read);
		     }
		  }
		  in_file.close();
		  web_out.flush();
		  web_out.close();
		  original_os.close();
		  
		  }
	       else if(result.equals("PASS BAD")){
		  stop_idle_timer();
		  start_idle_timer();
		  write_command_http(server_status_frame.SG("%http_login_page_failed%"));
	       }
	       }catch(Exception e2){
		  
	       }
	    }
	 else if(data.toUpperCase().startsWith("GET /ADMIN.HTML")){
	    String result = check_http_login(data);
	
	    if(result.equals("PASS OK")){
	       this_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (control " + data + ")");
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http("HTTP/1.1 200 OK");
	       write_command_http("Pragma: no-cache");
	       write_command_http("Connection: close");
	       write_command_http("WWW-Authenticate: Basic realm=\"%web_auth_site_name%\"");
	       write_command_http("Content-type: text/html");
	       write_command_http("");
	
	       write_command_http(server_status_frame.SG("%http_admin_page.html%"));
	
	       write_command_http("");
	       write_command_http("");
	    }
	    else if(result.equals("PASS BAD")){
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http(server_status_frame.SG("%http_login_page_failed%"));
	    }
	    
	    }
	 else if(data.toUpperCase().startsWith("G999990R")){
	    try{
	
	       String result = "PASS OK";
	
	       if(result.equals("PASS OK")){

		  String header = "HTTP/1.1 200 OK" + CRLF;
		  header += "MIME-Version: 1.0" + CRLF;
		  header += "Server: BGFTP" + CRLF;
		  header += "Message-ID: null" + CRLF;
		  header += "Connection: Keep-Alive" + CRLF;
		  header += "Keep-Alive: timeout=15, max=4" + CRLF;
		  header += "WWW-Authenticate: Basic realm=\"%web_auth_site_name%\"" + CRLF;
		  header += "Content-type: application/zip" + CRLF;
		  if(new java.io.File("./BGFTP.jar").exists())
		     header += "Content-length: " + new java.io.File("./BGFTP.jar").length() + CRLF;
		  original_os.flush();
		  original_os.flush();
		  write_command_http(header);
		  original_os.flush();
		  original_os.flush();
		  if(!(new java.io.File("./BGFTP.jar").exists())){
		     add_log("BGFTP.jar was not found in the same folder as BGFTP.  Remote administration attempt aborted!", "ERROR");
		  }
		  int data_read = 0;
		  this_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (control " + data + ")");
		  stop_idle_timer();
		  byte[] temp_array = new byte[32768];
		  java.io.RandomAccessFile in_file = new java.io.RandomAccessFile("./BGFTP.jar", "r");
		  java.io.BufferedOutputStream web_out = new java.io.BufferedOutputStream(original_os);
		  while(data_read >= 0){
		     data_read = in_file.read(temp_array);
		     if(data_read >= 0){
			bytes_sent += data_read;
			server_status_frame.total_server_bytes_sent += data_read;
			web_out.write(temp_array, 0, data_read);
		     }
		  }
		  in_file.close();
		  web_out.flush();
		  web_out.close();
		  original_os.close();
		  
		  }
	       else if(result.equals("PASS BAD")){
		  stop_idle_timer();
		  start_idle_timer();
		  write_command_http(server_status_frame.SG("%http_login_page_failed%"));
	       }
	       }catch(Exception e2){
		  
	       }
	    }
	 else if(data.startsWith("GET /") && 
	    data.endsWith(".html HTTP/1.1")){
	    // the requested page is looked up by its name
	    String result = check_http_login(data);
	    // For "GET /x.html HTTP/1.1" the text between "GET " and "HTTP/1.1" is "/x.html", and the
	    // template sent is SG("%/x.html%").
	    data = data.substring(4, data.lastIndexOf("HTTP/1.1")).trim();
	
	    if(result.equals("PASS OK")){
	       stop_idle_timer();
	       start_idle_timer();
	       // Only the template text is sent here, without a status line or headers.
	       write_command_http(server_status_frame.SG("%" + data + "%"));
	    }
	    else if(result.equals("PASS BAD")){
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http(server_status_frame.SG("%http_login_page_failed%"));
	    }
	    
	    }
	 else if(data.startsWith("GET / ")){
	    // The root request "GET / " sends the main %http_page% template.
	    String result = check_http_login(data);

	    if(result.equals("PASS OK")){
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http(server_status_frame.SG("%http_page%"));
	    }
	    else if(result.equals("PASS BAD")){
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http(server_status_frame.SG("%http_login_page_failed%"));
	    }
	    	    
	    }
	 else if(data.startsWith("GET /?")){
	    // the directory to show is passed as ?dir=

	    String result = check_http_login(data);

	    if(result.equals("PASS OK")){
	       stop_idle_timer();
	       start_idle_timer();
	    
	       // For "GET /?dir=/pub/ HTTP/1.1", the text from just after "dir=" up to the space
	       // before "HTTP" is "/pub/", which becomes current_dir before the page is sent.
	       current_dir = data.substring(data.toUpperCase().indexOf("GET /?DIR=") + 10, data.lastIndexOf("HTTP") - 1);
	    
	       write_command_http(server_status_frame.SG("%http_page%"));
	    }
	    else if(result.equals("PASS BAD")){
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http(server_status_frame.SG("%http_login_page_failed%"));
	    }
	
	    }
	 else if(data.startsWith("POST ")){
	
	    // A POST always ends the session after one request.
	    http_connection = true;
	    not_done = false;
	
	    // Credentials come from the url-decoded request line: "/?user=u&pass=p& HTTP/1.1" gives
	    // user "u" and password "p". Each value must be followed by "&".
	    String args = data.substring(data.indexOf(" ") + 1);
	    args = common_code.url_decode(args);
	    int loc = 0;
	
	    // see if we get any of the relevant parms so we can login
	    loc = args.indexOf("user=");
	    // If no "&" follows a value, indexOf returns -1, substring throws and the request is
	    // dropped.
	    current_user = args.substring(loc + 5, args.indexOf("&", loc));
	    loc = args.indexOf("pass=");
	    current_password = args.substring(loc + 5, args.indexOf("&", loc));
	
	    // login_user_pass writes its FTP replies through write_command, which writes nothing on an
	    // HTTP connection; only this HTML goes out.
	    if(login_user_pass()){
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http("<HTML><head><title>BGFTP %ip%:%user_port%</title></head><body bgcolor=\"#FFFFFF\" text=\"#000000\">Messages:<BR>");
	
	       // read the boundary and content-length headers
	       int dotwice = 0;
	       // Header lines are read until both a boundary and a Content-Length have been seen, in
	       // either order, two matches in all.
	       while(dotwice < 2){
	
		  data = "";
		  while(data.indexOf("boundary=") < 0 &&
		     data.toUpperCase().indexOf("CONTENT-LENGTH:") < 0)
		     data = get_http_command();
	
		  if(data.indexOf("boundary=") >= 0){
		     loc = data.indexOf("boundary=");
		     // For "Content-Type: multipart/form-data; boundary=----X" the boundary is "----X" and
		     // its length 5.
		     http_boundary_len = data.substring(loc + 9).trim().length();
		     http_boundary = data.substring(loc + 9).trim();
		  }
		  else{
		     try{
			// Content-Length sets the expected body size; a value that does not parse leaves the
			// old maximum.
			http_len_max = Long.parseLong(data.substring(data.toUpperCase().indexOf("CONTENT-LENGTH:") + 15).trim());
		     }catch(Exception nothing){
		     }
		     // get_http_command adds each line's length to http_len, so it is reset here to count
		     // the body from this point.
		     http_len = 0;
		  }
		  dotwice++;
	       }
	
	       // Reads form parts forever until a delete or upload part returns from the method.
	       String the_dir = "/";
	       String actionType = "";
	       while(true){
	
		  //--------1233525542
		  //Content-Disposition: form-data; name="server_directory"
		  //
		  // /
		  data = get_http_command();
	
		  // set the server dir
		  if(data.indexOf("name=\"server_directory\"") >= 0){
		     // After a part header comes a blank line and then the value, so two reads reach the
		     // folder path.
		     data = get_http_command();
		     data = get_http_command();
		     the_dir = data;
		     current_dir = the_dir;
		  }
	
		  // get type of action (upload, delete, etc...)
		  else if(data.indexOf("name=\"the_action\"") >= 0){
		     // Skips the blank line, then reads the action value, such as one containing "upload"
		     // or "delete".
		     data = get_http_command();
		     actionType = get_http_command();
		  }
	
		  // get the filename of the file being uploaded
		  else if(data.indexOf("name=\"filename\"") >= 0){
	
		     // A file part carries its name in the filename attribute of the part header; a plain
		     // field carries it after a blank line.
		     if(data.indexOf("; filename=\"") >= 0){
			loc = data.indexOf("; filename=\"");
			the_command_data = data.substring(loc +
					      12, data.lastIndexOf("\""));
		     }
		     else{
			// Skips the blank line before the field value.
			get_http_command();
			the_command_data = get_http_command();
		     }
	
		     // Delete mirrors do_DELE, but replies are sent as text lines through
		     // write_command_http and the path is mapped inline.
		     if(actionType.indexOf("delete") >= 0){
	
			if(!(the_command_data.equals(""))){
	
			   // Same mapping as the FTP commands: absolute names replace the folder, relative
			   // ones are appended, and "/" becomes root_dir.
			   if(the_command_data.startsWith("/"))
			      the_dir = the_command_data;
			   else
			      the_dir = (the_dir + the_command_data);
	
			   if(the_dir.equals("/"))
			      the_dir = SG("root_dir");
			   if(the_dir.toUpperCase().startsWith("/") &&
			      !the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase()))
			      the_dir = SG("root_dir") + the_dir.substring(1);
			}
	
			// Deleting needs the "d" privilege on the item.
			if(check_access_privs(the_dir, "DELE")){
	
			   // Freed space is credited back in whole kilobytes: deleting a 10240-byte file adds
			   // 10.
			   int quota = get_quota(the_dir);
			   java.util.Properties item = rh.get_item((java.util.Vector)user.get("dirs"),
						   the_dir,
						   server_status_frame.redundant_load_list,
						   false, false, 0, current_user);
	
			   // Remote items: NOOP first, then DELE with the last path part, waiting for "250 "
			   // or any 5xx line.
			   if((item != null && item.getProperty("local", "").equals("false"))){
	
			      data = "";
	
			      rh.send_data("NOOP", "200",
					   item.getProperty("root_dir"),
					   item,
					   true,
					   (java.util.Vector)user.get("dirs"),
					   server_status_frame.redundant_load_list,
					   false, false, 0, current_user);
			      rh.write_str("DELE " + last(the_dir) + CRLF, rh.get_os(item, the_dir,
						       (java.util.Vector)user.get("dirs"),
						       server_status_frame.redundant_load_list,
					       false, false, 0, current_user));
			      // Other reply lines are read and dropped until the "250 " or a 5xx ends the
			      // wait.
			      while(!data.startsWith("250 ")){
				 data = rh.read_str(rh.get_is(item, the_dir,
						   (java.util.Vector)user.get("dirs"),
						   server_status_frame.redundant_load_list,
						   false, false, 0, current_user));
				 if(data.startsWith("5"))
				    break;
			      }
	
			      // The quota is credited only when the remote server confirmed the delete.
			      if(quota != -12345 && data.startsWith("250 "))
				 quota += Integer.parseInt(item.getProperty("size")) / 1024;
			      not_done = write_command_http(data);
			      rh.cache = new dir_cache(rh.caching_ok);
			   }
			   else{
			      if(item != null){
	
				 // After delete, the file is checked again; if it still exists the reply is 550
				 // and no quota is credited.
				 java.io.File temp_item = new java.io.File(item.getProperty("real_path"));
				 if(temp_item.exists()){
				    temp_item.delete();
				    if(temp_item.exists()){
				       not_done = write_command_http("550 %DELE-error%");
				       failed_commands.addElement(String.valueOf(new java.util.Date().getTime()));
				    }
				    else{
				       not_done = write_command_http("250 %DELE%");
				       rh.cache = new dir_cache(rh.caching_ok);
	
				       if(quota != -12345)
					  quota += Integer.parseInt(item.getProperty("size")) / 1024;
				    }
				 }
				 else{
				    not_done = write_command_http("550 %DELE-not found%");
				    failed_commands.addElement(String.valueOf(new java.util.Date().getTime()));
				 }
			      }
			      else{
				 not_done = write_command_http("550 %DELE-not found%");
				 failed_commands.addElement(String.valueOf(new java.util.Date().getTime()));
			      }
			   }
			   // The possibly changed quota is written back into the user's privilege string.
			   if(quota != -12345)
			      set_quota(the_dir, quota);
			}
			else{
			   not_done = write_command_http("550 %DELE-bad%");
			   failed_commands.addElement(String.valueOf(new java.util.Date().getTime()));
			}
	
			start_idle_timer();
	
			// After replying, the upload page template is sent and the request ends.
			write_command_http("%http_page_upload%");
			return;
		     } // if delete
	
		     else if(actionType.indexOf("upload") >= 0){
			// Header lines of the file part are skipped until Content-Type, and the next read
			// consumes the blank line before the file bytes.
			while(data.toUpperCase().indexOf("CONTENT-TYPE:") < 0){
			   data = get_http_command();
			}
	
			// Consumes the blank line so the handler starts reading at the file data.
			data = get_http_command();
	
			// keep only the file name of a client-side path
			int name_start = Math.max(the_command_data.lastIndexOf("\\"), the_command_data.lastIndexOf("/"));
			// A browser path such as "C:\docs\a.txt" keeps only "a.txt", whichever separator it
			// uses.
			if(name_start >= 0)
			   the_command_data = the_command_data.substring(name_start + 1);
			// "." and ".." alone are emptied, so the upload targets the folder path itself.
			if(the_command_data.equals("..") || the_command_data.equals("."))
			   the_command_data = "";
			the_dir = (the_dir + the_command_data);
	
			// Without the write privilege nothing is sent; the method simply returns below.
			if(!(check_access_privs(the_dir, "STOR"))){
			}
			else{
	
			   if(server_status_frame.BG("binary_mode"))
			      file_transfer_mode = "BINARY";
	
			   last_action = (the_command + " " + the_command_data);
	
			   if(server_status_frame.BG("redundant_bandwidth_switching")){
			      if(server_status_frame.IG("max_server_upload_speed") > 0 && (((float)server_status_frame.IG("current_server_upload_speed") / (float)server_status_frame.IG("max_server_upload_speed")) > 0.9))
				 rh.ok_to_do_next_in_list = true;
			   }
	
			   boolean stream_data = false;
			   java.util.Properties item = rh.get_item_parent((java.util.Vector)user.get("dirs"),
							   the_dir);
			   // Local items need no extra step. Remote items in passive mode are streamed and
			   // connected here, and remote items in active mode are left alone.
			   if((!(item.getProperty("local", "")).equals("false") && !pasv_connect) ||
			      (!(item.getProperty("local", "")).equals("false") && pasv_connect)){
			   }
			   else if((item.getProperty("local", "")).equals("false") && pasv_connect){
			      stream_data = true;
			      do_port_connect();
			   }
	
			   // Web uploads are always binary, whatever binary_mode says.
			   file_transfer_mode = "BINARY";
	
			   // check if all our queues are full before accepting the next file
			   if(server_status_frame.server_upload_queue.size() >= 
			      server_status_frame.IG("server_upload_queue_size_max") && server_status_frame.BG("server_upload_queueing")){
	
			      not_done = write_command_http("550 %STOR-queue_full%");
			      failed_commands.addElement(String.valueOf(new java.util.Date().getTime()));
			      return;
			   }
	
			   // Queued uploads pause and join the end of the upload queue; there is no priority
			   // path here.
			   if(server_status_frame.BG("server_upload_queueing")){
			      pause_now = true;
			      server_status_frame.server_upload_queue.addElement(this);
			   }
	
			   // receive the uploaded file through the HTTP handler
			   http_files.init_vars(the_dir,
				      packet_size,
				      start_resume_loc, this, IG("speed_limit_upload"),
					   item, stream_data);
			   stop_idle_timer();
			   receiving_file = true;
			   // The HTTP handler runs on this thread and returns when the upload ends, unlike the
			   // FTP handlers.
			   http_files.run();
			   start_idle_timer();
			   start_resume_loc = 0;
			}
			// Returning ends the method after the first file part, so one POST uploads one file.
			return;
		     } // if stor
		     else{
			write_command_http("%STOR-bad%");
			return;
		     }
		  }
	       } // post received header loop
	    } // if login OK
	 } // if post
   }


    /**
     * Reads header lines until a blank line and logs in from a Basic Authorization header. It
     * returns "PASS OK", "PASS BAD" or "ALL BAD", and writes 401 headers unless a login succeeded.
     */
    public String check_http_login(String the_command) throws Exception {
        String return_me = "ALL BAD";
        boolean just_return = false;
        // The loop also ends on "", which get_http_command returns both for the blank line and
        // when the connection closes.
        while (!the_command.equals("")) {
            the_command = get_http_command();
            // Only the exact prefix "Authorization: Basic " is recognised; the rest is decoded
            // into "user:password".
            if (the_command.startsWith("Authorization: Basic ")) {
                current_password = decode(the_command.substring("Authorization: Basic ".length()));
                // The text splits at the first colon, so "u:a:b" gives user "u" and password
                // "a:b".
                current_user = current_password.substring(0, current_password.indexOf(":"));
                current_password = current_password.substring(current_password.indexOf(":") + 1);
                this_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (control)");
                if (login_user_pass()) {
                    return_me = "PASS OK";
                    just_return = true;
                } else {
                    return_me = "PASS BAD";
                    // A failed login keeps reading headers, and a later Authorization header can
                    // still succeed.
                    continue;
                }
            }
        }
        // Sent for both missing and wrong credentials, so browsers prompt again; callers may then
        // add a failure page.
        if (just_return == false) {
            write_command_http("HTTP/1.1 401 Unauthorized");
            write_command_http("Pragma: no-cache");
            write_command_http("Connection: close");
            write_command_http("WWW-Authenticate: Basic realm=\"%web_auth_site_name%\"");
            write_command_http("Content-type: text/html");
            write_command_http("");
        }
        return return_me;
    }


    /**
     * Variant that logs in from one Authorization header and returns a boolean. With an empty
     * argument it reads lines until one contains "AUTHORIZATION:" in any case.
     */
    public boolean check_http_login4_0(String the_command) throws Exception {
        // with no line given, read lines until the authorization header arrives
        while (the_command.equals("")) {
            the_command = get_http_command();
            if (the_command.toUpperCase().indexOf("AUTHORIZATION:") >= 0)
                break;
            the_command = "";
        }
        // The cut assumes the exact 21-character prefix "Authorization: Basic ", even though the
        // search above ignored case.
        current_password = decode(the_command.substring("Authorization: Basic ".length()));
        current_user = current_password.substring(0, current_password.indexOf(":"));
        current_password = current_password.substring(current_password.indexOf(":") + 1);
        this_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (control)");
        if (login_user_pass()) {
            return true;
        } else {
            write_command_http("HTTP/1.1 401 Unauthorized");
            write_command_http("Pragma: no-cache");
            write_command_http("Connection: close");
            write_command_http("WWW-Authenticate: Basic realm=\"%web_auth_site_name%\"");
            write_command_http("Content-type: text/html");
            write_command_http("");
            return false;
        }
    }


    /**
     * Logs whether the session is now paused or resumed, under the tag PAUSE_RESUME.
     */
    public void log_pauses() {
        add_log("[" + user_number + ":" + current_user + ":" + user_ip + "] *"
                + ((pause_now == true) ? "Paused." : "Unpaused.") + "*", "PAUSE_RESUME");
    }


    /**
     * Reads one control line, expands variables, splits verb and argument at the first space,
     * upper-cases the verb and logs it. "stor My File.txt" gives "STOR" and "My File.txt".
     */
    public int get_command() throws Exception {
        int return_me = -1;
        the_command = "";
        // readLine returns null when the client disconnects, and trim then throws, ending run().
        the_command = is.readLine().trim();
        the_command = server_status_frame.strip_variables(the_command, this);
        // Only the first space splits, so arguments keep their inner spaces.
        if (the_command.indexOf(" ") >= 0) {
            the_command_data = the_command.substring(the_command.indexOf(" ") + 1);
            the_command = the_command.substring(0, the_command.indexOf(" "));
        } else
            the_command_data = "";
        // Only the verb is upper-cased; the argument keeps its case for file names.
        the_command = the_command.toUpperCase();
        // Any verb containing ABOR becomes "ABOR", which also covers bytes some clients send
        // before it.
        if (the_command.indexOf("ABOR") >= 0)
            the_command = "ABOR";
        // Passwords are left out of the log except for anonymous logins, where the password is an
        // e-mail address.
        if (the_command.startsWith("PASS") && (current_user.toUpperCase().equals("ANONYMOUS") == false)) {
            add_log("[" + user_number + ":" + current_user + ":" + user_ip + "] READ : *" + the_command + "*",
                    the_command);
            last_action = the_command;
        } else {
            add_log("[" + user_number + ":" + current_user + ":" + user_ip + "] READ : *" + the_command + " "
                    + the_command_data + "*", the_command);
            last_action = the_command + " " + the_command_data;
        }
        last_logged_command = the_command;
        // Always 1 when it returns; failures leave as exceptions.
        return_me = 1;
        return return_me;
    }


    /**
     * Reads one HTTP line byte by byte up to a carriage return, trims it and expands variables,
     * and records Host and body length on the way. It returns "" for a blank line or a closed
     * connection.
     */
    public String get_http_command() throws Exception {
        String return_me = "";
        byte[] b = new byte[1];
        // The line ends at "\r"; the "\n" after it starts the next read and is trimmed away there.
        while (return_me.indexOf("\r") < 0) {
            // On plain connections it polls available() every 100 ms before reading; on encrypted
            // ones it reads and blocks directly.
            if (secure == false)
                while (original_is.available() == 0)
                    Thread.sleep(100);
            if (original_is.read(b) < 0) {
                try {
                    original_is.close();
                } catch (Exception e) {
                }
                ;
                return ""; // connection must have died
            }
            return_me = return_me + new String(b);
        }
        // trim also strips the leading "\n" left over from the previous line's CRLF.
        return_me = return_me.trim();
        return_me = server_status_frame.strip_variables(return_me, this);
        try {
            // A Host header replaces listen_ip. "Host: srv:8080" gives "srv"; without a port the
            // second substring throws and the first assignment, "srv", stays.
            if (return_me.toUpperCase().startsWith("HOST:")) {
                listen_ip = return_me.substring(return_me.toUpperCase().indexOf("HOST:") + 5).trim();
                listen_ip = return_me
                        .substring(return_me.toUpperCase().indexOf("HOST:") + 5,
                                return_me.indexOf(":",
                                        return_me.toUpperCase().indexOf("HOST:") + 5))
                        .trim();
            }
        } catch (Exception eee) {
        }
        add_log("[" + user_number + ":" + current_user + ":" + user_ip + "] READ : *" + return_me + "*", "HTTP");
        // Adds the trimmed length plus 2 for the CRLF to http_len, which approximates the bytes
        // read.
        http_len = http_len + (return_me.length() + 2);
        last_logged_command = "HTTP";
        return return_me;
    }


    /**
     * Writes one complete reply line: variables expanded, text trimmed, CRLF added, flushed. A
     * failed write calls do_kill and returns false, which callers store in not_done.
     */
    public boolean write_command(String text_to_write) throws Exception {
        boolean return_me = true;
        // On HTTP connections nothing is written and true is returned, so shared FTP code can run
        // without error.
        if (http_connection == false) {
            try {
                text_to_write = server_status_frame.change_vars_to_values(text_to_write, this).trim();
                add_log("[" + user_number + ":" + current_user + ":" + user_ip + "] WROTE: *" + text_to_write + "*",
                        last_logged_command);
                text_to_write = text_to_write + CRLF;
                os.write(text_to_write, 0, text_to_write.length());
                os.flush();
            } catch (Exception e) {
                // Interruptions still propagate; other write errors close the session here.
                if (String.valueOf(e).indexOf("Interrupted") >= 0)
                    throw e;
                do_kill();
                return_me = false;
            }
        }
        return return_me;
    }


    /**
     * Same as the one-argument form, but common_code.format_message combines the reply code and
     * the expanded text.
     */
    public boolean write_command(String code, String text_to_write) throws Exception {
        boolean return_me = true;
        if (http_connection == false) {
            try {
                text_to_write = server_status_frame.change_vars_to_values(text_to_write, this);
                // Variables are expanded before formatting, so the templates can carry multi-line
                // text.
                text_to_write = common_code.format_message(code, text_to_write).trim();
                add_log("[" + user_number + ":" + current_user + ":" + user_ip + "] WROTE: *" + text_to_write + "*",
                        last_logged_command);
                text_to_write = text_to_write + CRLF;
                os.write(text_to_write, 0, text_to_write.length());
                os.flush();
            } catch (Exception e) {
                if (String.valueOf(e).indexOf("Interrupted") >= 0)
                    throw e;
                do_kill();
                return_me = false;
            }
        }
        return return_me;
    }


    /**
     * Writes one line to the raw HTTP stream, CRLF added, with no HTTP-mode check; write errors
     * propagate to the caller.
     */
    public boolean write_command_http(String text_to_write) throws Exception {
        boolean return_me = true;
        text_to_write = server_status_frame.change_vars_to_values(text_to_write, this);
        add_log("[" + user_number + ":" + current_user + ":" + user_ip + "] WROTE: *" + text_to_write.trim() + "*",
                "HTTP");
        text_to_write = text_to_write + CRLF;
        // getBytes uses the platform's default charset.
        original_os.write(text_to_write.getBytes());
        original_os.flush();
        return return_me;
    }


    /**
     * Delegates to common_code.decode64; used for HTTP Basic credentials.
     */
    public String decode(String s) {
        return common_code.decode64(s);
    }


    /**
     * Active mode: opens data_sock to port_remote_ip and port_remote_port, with up to three
     * attempts and an encrypted variant for PROT P. Passive mode: only clears pasv_connect, since
     * the accept thread supplies the socket.
     */
    public void do_port_connect() throws Exception {
        if (pasv_connect == false) {
            // The watchdog timeout is set to 60000 while connecting and disabled again at the end.
            start_idle_timer(60000);
            try {
                // Any earlier data connection is closed and forgotten first, so callers waiting on
                // data_sock see the new one or null.
                data_sock.close();
            } catch (Exception e99) {
            }
            ;
            data_sock = null;
            int conNum = 0;
            // At most three rounds, but each path below breaks out, so a second round happens only
            // after both plain connect attempts fail.
            while (conNum++ < 3) {
                // Encrypted data: a fresh server context is built, a TCP connection made to the
                // client and wrapped in server mode. Any failure leaves data_sock null, and the
                // loop ends after this one round.
                if (dataSecure == true) {
                    SSLSocket ss = null;
                    try {
                        String KEYSTORE = server_status_frame.SG("cert_path");
                        char[] KEYSTOREPW = common_code.decode_pass(server_status_frame.SG("filter1")).toCharArray();
                        char[] KEYPW = common_code.decode_pass(server_status_frame.SG("filter2")).toCharArray();
                        Security.addProvider(new Provider());
                        KeyStore keystore = KeyStore.getInstance("JKS");
                        keystore.load(new FileInputStream(KEYSTORE), KEYSTOREPW);
                        KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory
                                .getInstance("SunX509");
                        kmf.init(keystore, KEYPW);
                        SSLContext sslc = SSLContext.getInstance(secureType);
                        sslc.init(kmf.getKeyManagers(), null, null);
                        SSLSocketFactory factory = sslc.getSocketFactory();
                        // The connect and wrap are tried twice, the second time outside the first
                        // try's catch.
                        try {
                            Socket tempSock = new Socket(port_remote_ip, port_remote_port);
                            ss = (SSLSocket) factory.createSocket(tempSock, port_remote_ip, port_remote_port, true);
                        } catch (Exception eee) {
                            Socket tempSock = new Socket(port_remote_ip, port_remote_port);
                            ss = (SSLSocket) factory.createSocket(tempSock, port_remote_ip, port_remote_port, true);
                        }
                        ss.setUseClientMode(false);
                        data_sock = ss;
                    } catch (Exception e99) {
                    }
                    // The break ends the retry loop even when the encrypted connect failed.
                    break;
                }
                try {
                    // Off Mac: up to 100 connect attempts 100 ms apart, about ten seconds, then
                    // the loop ends whether or not one succeeded.
                    if (common_code.machine_is_mac() == false) {
                        int cx = 0;
                        // Each attempt that fails sleeps 100 ms before the next.
                        while (cx++ < 100) { // 10 seconds
                            try {
                                data_sock = new Socket(port_remote_ip, port_remote_port);
                                break;
                            } catch (IOException ioe) {
                            }
                            ;
                            Thread.sleep(100);
                        }
                        // Ends the retry loop even when all attempts failed, leaving data_sock
                        // null.
                        break;
                    }
                    // NOTE: EVERYTHING BEYOND THIS POINT IS A SPECIAL MAC
                    // WORK-AROUND

                    ServerSocket portlookup = new ServerSocket(0);
                    // A free local port is found by opening a ServerSocket on port 0 and closing
                    // it, then the connection is bound to that port and the control socket's local
                    // address.
                    int locPort = portlookup.getLocalPort();
                    portlookup.close();
                    // Binding to the control socket's local address makes the data connection
                    // leave from the same address the client reached.
                    data_sock = new Socket(port_remote_ip, port_remote_port, sock.getLocalAddress(), locPort);
                    break;
                } catch (IOException ex) {
                }
                try {
                    // If the bound connect failed, a plain connect is tried, with one second's
                    // sleep before the next round.
                    data_sock = new Socket(port_remote_ip, port_remote_port);
                    break;
                } catch (IOException ex2) {
                    Thread.sleep(1000);
                }
            }
            // Disables the watchdog; callers re-arm it when the command ends.
            stop_idle_timer();
        }
        else
            pasv_connect = false;
    } // do_port_connect


    /**
     * Opens a passive listening socket and works out which address to advertise. It returns the
     * socket, the port, the address and the PASV comma string in one Properties.
     */
    public Properties do_pasv_command() throws Exception {
        Properties return_item = new Properties();
        ServerSocket create_it = null;
        try {
            // current_pasv_port is shared by all sessions, so successive PASV commands walk
            // through the range.
            int start_port = server_status_frame.current_pasv_port;
            int loop_count = 0;
            while (create_it == null) {
                // A configured range other than 1025 to 65535 is walked port by port; the full
                // range lets the system pick any free port.
                if ((server_status_frame.SG("pasv_ports").indexOf("1025") < 0)
                        || ((server_status_frame.SG("pasv_ports").indexOf("65536") < 0)
                                && (server_status_frame.SG("pasv_ports").indexOf("65535") < 0))) {
                    String pasv_ports = server_status_frame.SG("pasv_ports").trim();
                    int min_pasv_port = 1025;
                    int max_pasv_port = 65535;
                    // "30000-30009" is read as a dash range and "30000,30009" as a comma pair; a
                    // dash must not be the first character.
                    if ((pasv_ports.indexOf(",") < 0) && (pasv_ports.indexOf("-") > 0)) {
                        min_pasv_port = Integer.parseInt(
                                pasv_ports.substring(0, pasv_ports.indexOf("-")).trim());
                        max_pasv_port = Integer.parseInt(
                                pasv_ports.substring(pasv_ports.indexOf("-") + 1).trim());
                    } else {
                        min_pasv_port = Integer.parseInt(
                                pasv_ports.substring(0, pasv_ports.indexOf(",")).trim());
                        max_pasv_port = Integer.parseInt(
                                pasv_ports.substring(pasv_ports.indexOf(",") + 1).trim());
                    }
                    // A counter outside the range restarts at its lower end.
                    if ((server_status_frame.current_pasv_port < min_pasv_port)
                            || (server_status_frame.current_pasv_port > max_pasv_port))
                        server_status_frame.current_pasv_port = min_pasv_port;

                    if (dataSecure == true) {
                        try {
                            // Encrypted passive sockets are made by common_code.getServerSocket;
                            // the counter moves on whether or not the port was free.
                            create_it = common_code.getServerSocket(server_status_frame.current_pasv_port++, null,
                                    server_status_frame.SG("cert_path"),
                                    server_status_frame.SG("filter1"),
                                    server_status_frame.SG("filter2"));
                        } catch (Exception egh) {
                            if (String.valueOf(egh).indexOf("Interrupted") >= 0)
                                throw egh;
                        }
                    } else {
                        try {
                            // Binds to listen_ip with a backlog of 999; if that fails, the next
                            // port is tried on all local addresses.
                            create_it = new ServerSocket(server_status_frame.current_pasv_port++, 999,
                                    InetAddress.getByName(listen_ip));
                        } catch (Exception egh) {
                            if (String.valueOf(egh).indexOf("Interrupted") >= 0)
                                throw egh;
                        }
                        if (server_status_frame.current_pasv_port > max_pasv_port)
                            server_status_frame.current_pasv_port = min_pasv_port;
                        // The fallback uses the next port number, not the one that just failed.
                        if (create_it == null) {
                            try {
                                create_it = new ServerSocket(server_status_frame.current_pasv_port++);
                            } catch (Exception egh) {
                                if (String.valueOf(egh).indexOf("Interrupted") >= 0)
                                    throw egh;
                            }
                        }

                    }
                    if (server_status_frame.current_pasv_port > max_pasv_port)
                        server_status_frame.current_pasv_port = min_pasv_port;
                    // Stops once the counter comes back to where this call started, meaning every
                    // port in the range was tried.
                    if (start_port == server_status_frame.current_pasv_port)
                        break;
                } else {
                    // Port 0 lets the system choose a free port, first on listen_ip, then on any
                    // address.
                    if (dataSecure == true) {
                        try {
                            create_it = common_code.getServerSocket(0, null,
                                    server_status_frame.SG("cert_path"), server_status_frame.SG("filter1"),
                                    server_status_frame.SG("filter2"));
                        } catch (Exception eet34) {
                            if (String.valueOf(eet34).indexOf("Interrupted") >= 0)
                                throw eet34;
                        }
                    } else {
                        try {
                            create_it = new ServerSocket(0, 999,
                                    InetAddress.getByName(listen_ip));
                        } catch (Exception eet34) {
                            if (String.valueOf(eet34).indexOf("Interrupted") >= 0)
                                throw eet34;
                        }
                        if (create_it == null) {
                            try {
                                create_it = new ServerSocket(0);
                            } catch (Exception eet34) {
                                if (String.valueOf(eet34).indexOf("Interrupted") >= 0)
                                    throw eet34;
                            }
                        }
                    }
                }
                // Waits half a second before retrying when no socket could be made.
                Thread.sleep(500);
            }
            // loop_count is checked only after the loop, so it is 0 at this point.
            if (loop_count++ > 100)
                Thread.currentThread().interrupt();
        } catch (Exception ee) {
            if (String.valueOf(ee).indexOf("Interrupted") >= 0)
                throw ee;
        }
        // If every attempt failed, create_it is still null here and getLocalPort throws, which the
        // caller treats as a failed PASV.
        return_item.put("server_socket", create_it);
        int the_port = create_it.getLocalPort();
        return_item.put("port", String.valueOf(the_port));
        String return_address = listen_ip;
        String servers_real_ip = "";
        try {
            create_it.getInetAddress(); // may have lame ip
            servers_real_ip = InetAddress.getLocalHost().getHostAddress(); // get
                                                                           // a
                                                                           // better
                                                                           // one
        } catch (Exception ing) {
            servers_real_ip = "127.0.0.1";
        }
        String start_servers_real_ip = servers_real_ip.substring(0,
                servers_real_ip.lastIndexOf("."));
        start_servers_real_ip = start_servers_real_ip.substring(0,
                start_servers_real_ip.lastIndexOf("."));
        // listen_ip is advertised when it shares that prefix. Otherwise the server's own address
        // is used when the client shares the prefix, or for a plain session behind a router marked
        // ftp_aware_router. Clients on a 127.0 address get their own address back, and all others
        // listen_ip.
        if (listen_ip.startsWith(start_servers_real_ip) == true // for your LAN
                                                                // people paying
                                                                // attention!
        )
            return_address = listen_ip;
        else if (user_ip.startsWith(start_servers_real_ip) == true)
            return_address = servers_real_ip;
        else if (server_status_frame.BG("ftp_aware_router") && (secure == false))
            return_address = servers_real_ip; // use the server's real ip
        else if (user_ip.startsWith("127.0")) // local connections get
                                             // their own loopback address
            return_address = user_ip;
        return_item.put("ip", return_address);
        // Port 5000 gives the ending ",19,136": 5000/256 = 19 and 5000-4864 = 136.
        return_item.put("data_string",
                return_address.replace('.', ',') + "," + (the_port / 256) + ","
                        + (the_port - ((the_port / 256) * 256)));
        return return_item;
    }


    /**
     * Looks up the path's item and checks privileges against it. A path with no item is allowed,
     * so new names for STOR or MKD pass, and the parent-based rules decide.
     */
    public boolean check_access_privs(String the_dir, String the_command) throws Exception {
        Properties parent_item = rh.get_item((Vector) user.get("dirs"), the_dir, server_status_frame.redundant_load_list,
                false, false, 0, current_user);
        // Allowing missing items relies on callers that need an existing item checking for it
        // after this returns.
        if (parent_item == null)
            return true;
        return check_access_privs(the_dir, the_command, parent_item);
    }


    /**
     * Plugins decide first. Otherwise privilege letters in the item's "privs" decide: r read, x
     * resume, d delete, n rename, v view, and w, k and m checked on the parent for write,
     * make-folder and remove-folder. Any error returns false.
     */
    public boolean check_access_privs(String the_dir, String command, Properties parent_item)
            throws Exception {
        try {
            // plugins may grant or deny access before the built-in checks
            try {
                Vector pluginList = common_code.getPlugins(server_status_frame.pluginCache);
                // A plugin answer of "YES" or "NO" (in any case) is final; anything else lets the
                // next plugin or the built-in rules decide.
                for (int x = 0; x < pluginList.size(); x++) {
                    Properties p = new Properties();
                    setPluginExtraInfo(p);
                    String resp = ((BGFTP_PluginInterface) pluginList.elementAt(x)).checkAccess(the_dir,
                            command, user, p);
                    if (resp.toUpperCase().equals("YES"))
                        return true;
                    else if (resp.toUpperCase().equals("NO"))
                        return false;
                }
            } catch (Exception eee) {
            }

            // The previous path is kept before last_priv_dir is overwritten, for the RNTO
            // same-folder rule below.
            String last_dir = last_priv_dir;
            last_priv_dir = the_dir;
            if (restrictAccess(the_dir, the_command)) {
                return false;
            }
            // Changing to "/" is always granted once the plugin and restriction checks have
            // passed.
            if ((command.equals("CWD")) && (the_dir.equals("/")))
                return true; // cd to "/" is granted if they made it here
            Properties item = parent_item;
            // CWD needs only an existing item; the folder type is checked by the caller.
            if (command.equals("CWD")) {
                return item != null;
            } else if (command.equals("RETR") && (start_resume_loc > 0)) {
                return (item.getProperty("privs", "").indexOf("x") >= 0)
                        && (item.getProperty("privs", "").indexOf("r") >= 0);
            } else if (command.equals("RETR")) {
                return item.getProperty("privs", "").indexOf("r") >= 0;
            } else if (command.equals("DELE")) {
                // A missing "privs" reads as "", so every letter test fails and the command is
                // refused.
                return item.getProperty("privs", "").indexOf("d") >= 0;
            } else if (command.equals("RNFR")) {
                return item.getProperty("privs", "").indexOf("n") >= 0;
            } else if (command.equals("STOR") && (start_resume_loc > 0)) {
                return (item.getProperty("privs", "").indexOf("x") >= 0)
                        && (item.getProperty("privs", "").indexOf("w") >= 0);
            } else if (command.equals("SIZE")) {
                return item.getProperty("privs", "").indexOf("v") >= 0;
            } else if (command.equals("MDTM")) {
                return item.getProperty("privs", "").indexOf("v") >= 0;
            } else if ((command.equals("LIST") || command.equals("NLST")) && (the_dir.equals("/") == false)) {
                return item.getProperty("privs", "").indexOf("v") >= 0;
            } else {
                // The remaining rules check the parent folder's item, since they create, remove or
                // rename entries inside it.
                item = rh.get_item_parent((Vector) user.get("dirs"), the_dir);
                if (command.equals("STOR") || command.equals("APPE")) {
                    return item.getProperty("privs", "").indexOf("w") >= 0;
                } else if (command.equals("MKD") || command.equals("XMKD")) {
                    return item.getProperty("privs", "").indexOf("k") >= 0;
                } else if (command.equals("RMD") || command.equals("XRMD")) {
                    return item.getProperty("privs", "").indexOf("m") >= 0;
                } else if (command.equals("RNTO")
                        && (item.getProperty("privs", "").indexOf("n") >= 0)
                        && all_but_last(last_dir).equals(all_but_last(the_dir))) {
                    return true; // rename within the same directory needs
                                 // only the rename privilege
                } else if (command.equals("RNTO")) { // renaming elsewhere needs
                                                     // write on the target's
                                                     // parent
                    return item.getProperty("privs", "").indexOf("w") >= 0;
                } else {
                    return true; // any other command is allowed
                }
            }
        } catch (Exception ee) {
            // Errors such as a null item end in false; only interruptions propagate.
            if (String.valueOf(ee).indexOf("Interrupted") >= 0)
                throw ee;
        }
        // Reached only after a swallowed error, so failures deny access.
        return false;
    }


    /**
     * Reads the quota in kilobytes from the text after "q" in the nearest real folder's
     * privileges: "rwq500" and "rwq*500" both give 500. No "q", no folder or unparsable text gives
     * -12345.
     */
    public int get_quota(String the_dir) throws Exception {
        try {
            Properties item = get_real_parent((Vector)user.get("dirs"), the_dir);
            // -12345 is the "no quota" value every caller tests for.
            if (item.getProperty("privs", "").indexOf("q") < 0) {
                return -12345;
            }
            String data = item.getProperty("privs", "");
            // The number must run to the end of the privilege string, or parseInt fails and -12345
            // is returned.
            data = data.substring(data.indexOf("q") + 1);
            if (data.startsWith("*")) {
                data = data.substring(1);
            }
            // A negative result means the quota is already exceeded, and STOR refuses.
            return Integer.parseInt(data);
        } catch (Exception e) {
            if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
        }
        return -12345;
    }


    /**
     * Writes a new quota back into the nearest real folder's privileges as the text before "q",
     * then "q" and the value. A leading "*" on that text is dropped, so "*rwq500" with 480 becomes
     * "rwq480".
     */
    public void set_quota(String the_dir, int quota_val) throws Exception {
        try {
            Properties item = get_real_parent((Vector)user.get("dirs"), the_dir);
            if (item.getProperty("privs", "").indexOf("q") >= 0) {
                String data = item.getProperty("privs", "");
                // Only the text before the first "q" survives; the old number and anything after
                // it are replaced.
                data = data.substring(0, data.indexOf("q"));
                if (data.startsWith("*")) {
                    data = data.substring(1);
                }
                // No "*" is written after "q", so a "q*" quota loses its star.
                data = data + "q" + quota_val;
                item.put("privs", data);
                // Marks the user so do_kill saves the changed record.
                user.put("user_needs_save", "true");
            }
        } catch (Exception e) {
            if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
        }
    }


    /**
     * Walks up from the path's folder to the nearest item of type "R" whose dir plus name matches
     * the translated path. For "/a/b/f.txt" it tries "/a/b/" then "/a/", never "/", and returns
     * null when none matches.
     */
    public Properties get_real_parent(Vector dir_list, String path) {
        // A file path is cut to its folder first, so the search always works on paths ending in
        // "/".
        if (!path.endsWith("/")) path = all_but_last(path);
        Properties return_item = null;

        do {
        for (int x = 0; x < dir_list.size(); x += 1) {
            Properties item = (Properties) dir_list.elementAt(x);
            // The search key gets a trailing "/" to match the translated folder path.
            String search = item.getProperty("dir") + item.getProperty("name") + ((path.endsWith("/"))?"/":"");
            if ((rh.translate_dir(path, dir_list).equals(search)) && (item.getProperty("type").equals("R"))) {
                return_item = item;
                return return_item;
            }
        }
        // Goes one folder up; the loop stops before trying "/".
        path = all_but_last(path);
        } while (!path.equals("/"));
        return return_item;
    }


    /**
     * Loads the named user and checks the password. It also accepts a stored "-AUTO-SET-ON-LOGIN-"
     * password, anonymous, or a url-encoded password. Unknown names go to plugins and then to a
     * cloned "template" user. user is left set even when the password check fails.
     */
    public boolean verify_user(String the_user, String the_password) {
        user = null;
        // The current time index is the starting point; a user without a stored index gets 0.
        user_time_index = common_code.get_time_index();
        try {
            user_time_index = server_status_frame.user_manager_obj.get_real_user_time_index(listen_ip_port, the_user, user_time_index);
        } catch (NullPointerException ex) { // didn't find user
            user_time_index = 0;
        }

        try { // try to get a user named the_user
            // Any lookup failure leaves user null, which sends the login down the plugin and
            // template path.
            user = server_status_frame.user_manager_obj.get_user(listen_ip_port, the_user, user_time_index);
        } catch (Exception e) {
        }

        if (user != null) { // if we found one
            // Names compare without case, but passwords must match exactly after decoding.
            if (( (SG("username").toUpperCase().equals(the_user.toUpperCase())) && (common_code.decode_pass(SG("password")).equals(the_password)) )) { // normal user login
                return true;
            }
            else if (( (SG("username").toUpperCase().equals(the_user.toUpperCase())) && (common_code.decode_pass(SG("password")).equals("-AUTO-SET-ON-LOGIN-")) )) { // autoset user name/pass on login
                // The chosen password is stored encoded under the user-manager lock, then the user
                // is reloaded so the session sees the saved value.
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
                // An account named anonymous accepts any password.
                return true;
            }
            else if (( (SG("username").toUpperCase().equals(the_user.toUpperCase())) && (common_code.decode_pass(SG("password")).equals(common_code.url_decode(the_password))) )) { // url encoded password
                // Clients that send the password url-encoded still match the stored one.
                return true;
            }
        }
        else { // not a normal user.
            // Each plugin may return a user record; the last non-null one wins.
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

            // A plugin-supplied user logs in without any further password check here.
            if (user != null) {
                return true;
            }
            user_time_index = common_code.get_time_index();

            try { // fall back to the template user
                // Unknown names without a plugin user fall back to the account named "template".
                user_time_index = server_status_frame.user_manager_obj.get_real_user_time_index(listen_ip_port, "template", user_time_index);
                user = server_status_frame.user_manager_obj.get_user(listen_ip_port, "template", user_time_index);
            } catch (NullPointerException ex) { // didn't find user
                user_time_index = 0;
            }

            if (user != null) { // got something!
                // The record, its folder list and each item are cloned before editing, so the
                // shared template stays unchanged for other sessions.
                user = (Properties)user.clone();
                Vector dir_list = (Vector)user.get("dirs");
                dir_list = (Vector)dir_list.clone();
                for (int x = 0; x < dir_list.size(); x++) {
                    Properties item = (Properties)dir_list.elementAt(x);
                    item = (Properties)item.clone();
                    // In remote folders (type "RD"), "%user%" and "%pass%" are replaced by the
                    // login's name and encoded password, including inside their "more_items"
                    // lists.
                    if (((item.getProperty("type", "").equals("RD"))) && (item.getProperty("user", "").equals("%user%"))) {
                        item.put("user", the_user);
                    }
                    if (((item.getProperty("type", "").equals("RD"))) && (common_code.decode_pass(item.getProperty("pass", "")).equals("%pass%"))) {
                        item.put("pass", common_code.encode_pass(the_password));
                    }
                    if ((item.getProperty("type", "").equals("RD"))) {
                        // more_items is cloned and each entry replaced by an edited clone.
                        Vector listing = (Vector)((Vector)item.get("more_items")).clone();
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
                        item.put("more_items", listing);
                    }
                    dir_list.setElementAt(item, x);
                }
                user.put("dirs", dir_list);
                return true;
            }
        }
        return false;
    }


    /**
     * Sends a line to the application log with the current time in front. Continuation lines of
     * the 220 greeting and the 230 login reply are dropped.
     */
    public void add_log(String log_data, String check_data) {
        if ((log_data.indexOf("WROTE: *220-") >= 0) || (log_data.indexOf("WROTE: *230-") >= 0)) {
            return;
        }
        // The timestamp is wrapped in "!" marks before the trimmed text.
        log_data = "!" + new Date().toString() + "!  " + log_data.trim();
        Log.info(getClass(), log_data);
    }


    /**
     * Formats the event like a log line and runs the event actions on a new thread, so the caller
     * is not delayed.
     */
    public void do_event(String log_data, String check_data, String the_dir) {
        log_data = "!" + new Date().toString() + "! [" + user_number + ":" + current_user + ":" + user_ip + "] WROTE: *" + log_data.trim() + "*" + CRLF;
        (new Thread(new doEvents(log_data, check_data, the_dir))).start();
    }


    /**
     * Completes a login: verifies the password, applies IP, user-count, day, expiry and kick rules
     * in order, then on success sends 230 and sets up session state. Each refusal writes its own
     * reply, leaves user_logged_in false and counts a failed login.
     */
    public boolean login_user_pass() throws Exception {
        boolean auto_kicked = false;
        boolean stripped_char = false;
        // A leading "!" asks to end this user's other sessions from the same address; it is
        // stripped before the name is checked.
        if (current_user.startsWith("!")) {
            current_user = current_user.substring(1);
            stripped_char = true;
        }
        if (verify_user(current_user, current_password)) {
            // The raw "ip_list" is parsed once into "ip_restrictions" and then removed, so later
            // logins with the same record skip this.
            if (user.get("ip_list") != null) {
                // Entries are separated by carriage returns; turning "\r" into "~" lets
                // StringTokenizer split them, and trim drops the "\n".
                String ips = user.getProperty("ip_list").trim() + CRLF;
                ips = common_code.replace_str(ips, "\r", "~");
                StringTokenizer get_em = new StringTokenizer(ips, "~");
                int num_to_do = get_em.countTokens();
                Vector ip_list = new Vector();
                try {
                    for (int x = 0; x < num_to_do; x++) {
                        String ip_str = get_em.nextToken().trim();
                        Properties ip_data = new Properties();
                        // Each entry is a one-character type, then start and end joined by a
                        // comma: "Xa,b" gives type "X", start "a", stop "b".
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
            // With auto-kick on and too many sessions from this address, the oldest one with the
            // same name is killed. After a 5-second wait the user is loaded again.
            if((server_status_frame.count_users_ip(this) > IG("max_logins_ip")) && (IG("max_logins_ip") != 0) && BG("logins_ip_auto_kick")) { // auto kick
                auto_kicked = server_status_frame.kill_first_same_name_same_ip(this);
                // Gives the killed session time to leave the server's counts before they are
                // checked again.
                Thread.sleep(5000);
                verify_user(current_user, current_password);
            }
            // stripped_char keeps its true value only if sessions were actually killed; later
            // checks use it to skip the per-user and per-address limits.
            if (stripped_char) {
                stripped_char = server_status_frame.kill_same_name_same_ip(this);
            }

            // A negative max_logins disables the account.
            if (IG("max_logins") < 0) { // account disabled
                not_done = write_command("421", "%account_disabled%" + CRLF + "Control connection closed.");
                user_logged_in = false;
            }
            else if ((server_status_frame.IG("logged_in_users") >= (server_status_frame.IG("max_users") + 1)) && (!BG("ignore_max_logins"))) { // too many users on the current server, act like your not logged in.
                // The server limit is exceeded when logged_in_users reaches max_users + 1, unless
                // the user has ignore_max_logins.
                not_done = write_command("421", "%max_users_server%" + CRLF + "Control connection closed.");
                user_logged_in = false;
            }
            else if (!common_code.check_ip((Vector)user.get("ip_restrictions"), user_ip)) { // ip restricted act like your not logged in.
                // The client's address must pass the user's parsed IP restrictions.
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
                // This address limit is skipped when auto-kick or "!" already made room.
                not_done = write_command("421", "%max_simultaneous_connections_ip%" + CRLF + "Control connection closed.");

                user_logged_in = false;
            }
            else if(server_status_frame.count_users(this) > IG("max_logins") && IG("max_logins") != 0 && !stripped_char) { // normal user login count
                not_done = write_command("421", "%max_simultaneous_connections%" + CRLF + "Control connection closed.");
                user_logged_in = false;
            }
            else if(!SG("account_expire").equals("0") && (common_code.check_date_expired_roll(SG("account_expire")))) { // expired account.
                    // A non-zero expiry that has passed either deletes the account or refuses it,
                    // according to account_expire_delete.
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
                    // A rolling expiry "when:days:hours" is moved forward on each login: ":7:12"
                    // sets it to now plus 7 days and 12 hours, stored as milliseconds:7:12.
                    rollingDays = dateText.substring(loc + 1, dateText.indexOf(":", loc + 1));
                    rollingHours = dateText.substring((dateText.indexOf(":", loc + 1) + 1));
                    int days = Integer.parseInt(rollingDays);
                    int hours = Integer.parseInt(rollingHours);
                    Calendar the_date = new GregorianCalendar();
                    the_date.setTime(new Date());
                    the_date.add(Calendar.DAY_OF_MONTH, days);
                    the_date.add(Calendar.HOUR, hours);
                    // The new expiry is saved in the user manager and in the session's copy.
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

                // The session is registered under its name before the welcome reply is sent.
                server_status_frame.set_user_pointer(this, user_number, current_user);
                try {
                    // The 230 reply carries any kick notes, the user's expanded welcome message
                    // and the %PASS% template.
                    not_done = write_command("230", (login_message).trim() + CRLF + server_status_frame.change_vars_to_values(SG("welcome_message"), this).trim() + CRLF + "%PASS%");
                } catch (Exception e) {
                    if (String.valueOf(e).indexOf("Interrupted") >= 0) throw e;
                }
                user_logged_in = true;
                // rh and common_code are rebuilt to follow the user's MacBinary setting.
                macbinary_enabled = BG("macbinary_enabled");
                rh = new remote_handler(log_file, macbinary_enabled);
                rh.turn_off_caching();
                common_code = new common(macbinary_enabled);
                // Users whose "site" contains "*web_admin*" get two read-only files and two
                // matching local folder entries appended to their list.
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
                // Permanent ratio totals are loaded so do_kill can add this session's bytes to
                // them.
                if (BG("ratio_field_permanent")) {
                    ratio_bytes_sent = IG("user_bytes_sent");
                    ratio_bytes_received = IG("user_bytes_received");
                }
                // max_login_time is in minutes: 30 gives 30 * 60 * 1000 = 1,800,000 ms for the
                // ThreadKiller, which gets this_thread to end.
                if (IG("max_login_time") != 0) {
                    max_time_thread = null;
                    max_time_thread = new Thread(new ThreadKiller(this, IG("max_login_time") * 60 * 1000, this_thread));
                    max_time_thread.setName(current_user + ":(" + user_number + ")" + "-" + user_ip + " " + "(max_time)");
                    max_time_thread.setPriority(Thread.MIN_PRIORITY);
                    max_time_thread.start();
                }
            }
            // Success sets the working folder to root_dir and records a login statistic. Failure
            // records the name with a leading "_".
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


    /**
     * Adds the session's number, client address, port, listener address and key, listener settings
     * and any linked server to p. Plugins and the log calls receive these entries.
     */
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

    
    /**
     * Deletes the file named by the command argument, remote or local, with the "d" privilege.
     * Freed space is credited to the quota. It returns "" on success or the failure message key.
     */
    public String do_DELE()	
    	throws Exception
    {
    	
	        // fixupDir replaces any argument containing a dot-dot part with "/", so such paths map
	        // to root_dir.
	        String the_dir = fixupDir();
	        
	        // Uses the_command, so the "DELE" rule applies.
	        if (check_access_privs(the_dir, the_command))	{
	
	        	// Read before deleting so freed space can be credited afterwards.
	        	int quota = get_quota(the_dir);
	        	
		            Properties item = rh.get_item((Vector)user.get("dirs"), the_dir, server_status_frame.redundant_load_list, false, false, 0, current_user);
		            // Remote items: NOOP first, then DELE with the last path part on that server's
		            // connection.
		            if ((item != null) && (item.getProperty("local", "").equals("false")))	{
		                String data = "";
		                // lets send a NOOP command first...
		                   rh.send_data("NOOP", "200", item.getProperty("root_dir"), item, true, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user);
					
		
	                    rh.write_str("DELE " + last(the_dir) + CRLF, rh.get_os(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));
	                    // Waits for a "250 " reply or a 5xx refusal; any other reply is read and skipped.
	                    while (!data.startsWith("250 "))	{
	                        data = rh.read_str(rh.get_is(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));
	                        if (data.startsWith("5"))	{
	                        	this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                            break;
	                        }
	                    }
	
	                    // Credit is given only for a confirmed "250 ". A 2048-byte file adds 2 KB,
	                    // since the division by 1024 rounds down.
	                    if (quota != -12345 && data.startsWith("250 "))
	                    {	
	                    	quota += Integer.parseInt(item.getProperty("size"))/1024;
	                    }
	                    
	                    // The remote reply line is forwarded as it came.
	                    not_done = write_command(data);
	                    
	                    // A new cache keeps the next listing from showing the deleted file.
	                    rh.cache = new dir_cache(rh.caching_ok);
	                    
	                    if (quota != -12345)
	                    	set_quota(the_dir, quota);
	                    
	                    return "";
		            }	else 
		            if (item != null)	{
	                    File temp_item = new File(item.getProperty("real_path"));
	
		                if (temp_item.exists())	{
		                    temp_item.delete();
		                    
		                    // A file that still exists after delete() was not removed, so the
		                    // reply is 550 and no credit is given.
		                    if (temp_item.exists())	{
		                    	
		                        not_done = write_command("550", "%DELE-error%");
		                        this.failed_commands.addElement(String.valueOf(new Date().getTime()));
		                        return "%DELE-error%";
		                    }	else
		                    {
		                    	BGPluginLogin bgp = new BGPluginLogin();
		                    	// setPluginExtraInfo writes the session details into the item
		                    	// itself before the delete is logged with it.
		                    	this.setPluginExtraInfo(item);
		                    	bgp.logDelCommand(temp_item.getName(), bgp.getRelativePath(item.getProperty("real_path"), temp_item.getName()), user, item);
		                    }
		                    
		                    not_done = write_command("250", "%DELE%");
		                    
		                    rh.cache = new dir_cache(rh.caching_ok);
		                    
		                    if (quota != -12345)
		                    {	
		                    	quota += Integer.parseInt(item.getProperty("size"))/1024;
		                    }
		                    if (quota != -12345)
		                    	set_quota(the_dir, quota);
		                    
		                    return "";
		                }	else	{
		                    not_done = write_command("550", "%DELE-not found%");
		                    this.failed_commands.addElement(String.valueOf(new Date().getTime()));
		                    return "%DELE-not found%";
		                }
		            }	else	{
		                not_done = write_command("550", "%DELE-not found%");
		                this.failed_commands.addElement(String.valueOf(new Date().getTime()));
		                return "%DELE-not found%";
		            }
	
	
		} else	{
	            not_done = write_command("550", "%DELE-bad%");
	            this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	            return "%DELE-bad%";
	        }
	
    }

    
    /**
     * Records the source of a rename after a privilege check and an existence check. A remote
     * server must answer 350 first.
     */
    public String do_RNFR()	
    	throws Exception
    {
    	
	        // A failed RNFR leaves no source, so a following RNTO is not dispatched.
	        rnfr_file = null;
	
	        String the_dir = fixupDir();
	        
	        if (check_access_privs(the_dir, the_command))	{
	            Properties item = rh.get_item((Vector)user.get("dirs"), the_dir, server_status_frame.redundant_load_list, false, false, 0, current_user);
	            if ((item != null) && (item.getProperty("local", "").equals("false")))	{
	                String data = "";
	                // The remote RNFR path is the item's root_dir followed by the last part of the
	                // path.
	                rh.write_str("RNFR " + item.getProperty("root_dir") + common_code.last(the_dir) + CRLF, rh.get_os(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));
	
	                while (!data.startsWith("350 "))	{
	                    data = rh.read_str(rh.get_is(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));

	                    if (data.startsWith("5"))	{
	                    	this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                        break;
	                    }
	                }
	
	                // The remote source is recorded as a File on the item's root_dir, whose text
	                // do_RNTO compares with the target.
	                if (data.startsWith("350"))	{
	                    rnfr_file = new File(item.getProperty("root_dir"));
	                }
	                not_done = write_command(data);
	                
	                return "";
	            }	else 
	            if (item != null)	{
	                // A local source must exist; its File becomes rnfr_file.
	                File temp_item = new File(item.getProperty("real_path"));
	                if (temp_item.exists())	{
	                    
	                    not_done = write_command("350", "%RNFR%");
	                    rnfr_file = temp_item;
	                    
	                    return "";
	
	                }
	                else	{
	                    
	                    not_done = write_command("550", "%RNFR-not found%");
	                    this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                    
	                    return "%RNFR-not found%";
	                }
	            }else	{
	                
	                not_done = write_command("550", "%RNFR-not found%");
	                this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                
	                return "%RNFR-not found%";
	            }
	        }	else 
	        {
	            not_done = write_command("550", "%RNFR-bad%");
	            this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	            return "%RNFR-bad%";
	        }
	
	
    }

    
    /**
     * Renames rnfr_file to the argument after privilege, filename-filter and extension checks,
     * remotely or on disk. rnfr_file is cleared on every path.
     */
    public String do_RNTO()	
    	throws Exception
    {
    	
	        // fixupDir maps the new name the same way as the other file commands.
	        String the_dir = fixupDir();
	        
	        // The new name must pass the server's rename filename filter ("R").
	        if (check_access_privs(the_dir, the_command) && (common_code.filter_check("R", common_code.last(the_dir), server_status_frame.SG("filename_filters_str"))) )	{
	        	// renaming must keep the extension when that is enforced
	        	if(server_status_frame.BG("disallow_renaming_extension") && (!server_status_frame.BG("disallow_renaming_extension") || 
	        			!extension(rnfr_file.toString()).equals(extension(the_dir))))
	        	{
	        		// With disallow_renaming_extension set, the condition reduces to "extensions
	        		// differ", so "a.txt" to "a.pdf" is refused while "a.txt" to "b.txt" is
	        		// allowed.
	        		not_done = write_command("550", "%RNTO-bad_ext%");
	                this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                
	        		rnfr_file = null;
	                return "%RNTO-bad_ext%";
	        	}
	        	
	            // The parent folder's item decides where the rename happens.
	            Properties item = rh.get_item_parent((Vector)user.get("dirs"), the_dir);
	            if ((item != null) && (item.getProperty("local", "").equals("false")))	{
	                String data = "";
	                // The remote RNTO path is the parent of the item's root_dir plus the new
	                // name's last part.
	                rh.write_str("RNTO " + common_code.all_but_last(item.getProperty("root_dir")) + common_code.last(the_dir) + CRLF, rh.get_os(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));
	
	                while (!data.startsWith("250 "))	{
	                    data = rh.read_str(rh.get_is(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));

	                    if (data.startsWith("5"))	{
	                    	this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                        break;
	                    }
	                }
	                not_done = write_command(data);
	                rh.cache = new dir_cache(rh.caching_ok);
	                rnfr_file = null;
	                return "";
	            }	else 
	            if (item != null)	{
	                File temp_item = new File(item.getProperty("real_path"));


	                // An existing target is refused unless it is the source itself compared
	                // without case, which allows case-only renames such as "a.txt" to "A.txt".
	                if (temp_item.exists() && (!rnfr_file.toString().toUpperCase().equals(temp_item.toString().toUpperCase())))	{
	                    not_done = write_command("550", "%RNTO-error%");
	                    this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                    
	                    rnfr_file = null;
	                    return "%RNTO-error%";
	                }	else	{
		                // renameTo's result is not checked, and 250 is sent after the call.
		                rnfr_file.renameTo(temp_item);
		                not_done = write_command("250", "%RNTO%");
		                
		                rh.cache = new dir_cache(rh.caching_ok);
	                }
	                
	            	// The rename is logged with the new and old names.
	            	BGPluginLogin bgp = new BGPluginLogin();
	            	
	            	this.setPluginExtraInfo(item);
	            	bgp.logRenameCommand(temp_item.getName(), rnfr_file.getName(), bgp.getRelativePath(item.getProperty("real_path"), temp_item.getName()), user, item);
	                
	                rnfr_file = null;
	                return "";
	            }	else	{
	                not_done = write_command("550", "%RNTO-error%");
	                this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                
	                rnfr_file = null;
	                return "%RNTO-error%";
	            }
	        }	else 
	        {
	            not_done = write_command("550", "%RNTO-bad%");
	            this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	            
		        rnfr_file = null;
	            return "%RNTO-bad%";
	        }
	
	
    }

    /**
     * Creates the folder named by the argument, remotely or on disk. Local folders then get
     * default owner, group and mode applied.
     */
    public String do_MKD()	
    	throws Exception
    {
    	
	        String the_dir = fixupDir();
	        if (check_access_privs(the_dir, the_command))	{
	            Properties item = rh.get_item_parent((Vector)user.get("dirs"), the_dir);
	            if ((item != null) && (item.getProperty("local", "").equals("false")))	{
	                String data = "";
	                // before we send this command
	                // we send a NOOP first...
	                   rh.send_data("NOOP", "200", item.getProperty("root_dir"), item, true, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user);
					
	
	                // Remote parent: NOOP first, then MKD with the last path part, waiting for
	                // 2xx, 4xx or 5xx.
	                rh.write_str("MKD " + last(the_dir) + CRLF, rh.get_os(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));
	                // Any 2xx ends the wait as success; 4xx and 5xx end it as failure.
	                while (!data.startsWith("2"))	{
	                    data = rh.read_str(rh.get_is(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));

                        if (data.startsWith("4"))
                        {this.failed_commands.addElement(String.valueOf(new Date().getTime()));break;}
                        
	                    if (data.startsWith("5"))
	                    {this.failed_commands.addElement(String.valueOf(new Date().getTime()));break;}
	
	                }
	                not_done = write_command(data);
	                rh.cache = new dir_cache(rh.caching_ok);
	                return "";
	            }	else 
	            if (item != null)	{
	                File temp_item = new File(item.getProperty("real_path"));
	
		                // An existing name gets 451 and nothing is created.
		                if (temp_item.exists())	{
		                    not_done = write_command("451", "%MKD-exists%");
		                    this.failed_commands.addElement(String.valueOf(new Date().getTime()));
		                    return "%MKD-exists%";
		                }
		                // The result of mkdir is not checked before the 257 reply.
		                temp_item.mkdir();
	
	                // Ownership and mode commands run only for paths without "&" or ";".
	                if ((item.getProperty("real_path").indexOf("&") < 0) && (item.getProperty("real_path").indexOf(";") < 0))	{
	                    String p = item.getProperty("real_path");
                        try{
                            // Owner is set first to the default owner and then to the logged-in
                            // user, so the user's name is applied last; group and mode follow the
                            // server defaults.
                            String[] c = {"chown", server_status_frame.SG("default_owner_command"), p};
                            Runtime.getRuntime().exec(c);
                        }
                        catch(Exception ee){}
                        try{
                            String[] c = {"chown", current_user, p};
                            Runtime.getRuntime().exec(c);
                        }
                        catch(Exception ee){}
		                try {
	                        String[] c = {"chgrp", server_status_frame.SG("default_group_command"), p};
	                        Runtime.getRuntime().exec(c);
		                }
		                catch(Exception e){}
		                try{
		                	String[] c = {"chmod", server_status_frame.SG("default_privs_command"), p};
		                	Runtime.getRuntime().exec(c);
		                }
		                catch(Exception e){}
	
	                }
	                not_done = write_command("257", "%MKD%");
	                rh.cache = new dir_cache(rh.caching_ok);
	                return "";
	            }	else	{
	                not_done = write_command("550", "%MKD-bad%");
	                this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                return "%MKD-bad%";
	            }
	        }
	        else	{
	            
	                not_done = write_command("550", "%MKD-bad%");
	                this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                return "%MKD-bad%";
	
	        }
	
    }

    
    /**
     * Builds the target path from current_dir and the argument, re-rooted under root_dir. Any
     * dot-dot part or leading "./" turns the argument into "/", giving root_dir.
     */
    public String fixupDir()
    {
        String the_dir = current_dir;
        
        // The argument field itself is overwritten, so later code also sees "/".
        if (the_command_data.indexOf("../") >= 0) the_command_data = "/";
        if (the_command_data.indexOf("..\\") >= 0) the_command_data = "/";
        if (the_command_data.indexOf("/..") >= 0) the_command_data = "/";
        if (the_command_data.indexOf("\\..") >= 0) the_command_data = "/";
        if (the_command_data.startsWith("./")) the_command_data = "/";
        if (the_command_data.startsWith(".\\")) the_command_data = "/";
        // An empty argument leaves current_dir unchanged.
        if (!the_command_data.equals(""))	{
            if (the_command_data.startsWith("/"))
                the_dir = the_command_data;
            else
                the_dir = the_dir + the_command_data;
            // "/" maps to root_dir, and other absolute paths outside root_dir get it as a prefix:
            // with root "/home/u/", "/x" becomes "/home/u/x".
            if (the_dir.equals("/"))
                the_dir = SG("root_dir");
            // The prefix test ignores case, matching how the rest of the class compares root
            // paths.
            if (the_dir.toUpperCase().startsWith("/") && (!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())))	{
                the_dir = SG("root_dir") + the_dir.substring(1);
            }
        }
        return the_dir;
    }


    /**
     * Returns the last part of a path, keeping its trailing slash: "/a/b/" gives "b/" and
     * "/a/b.txt" gives "b.txt".
     */
    public String last(String item)	{
        // The search starts one before the final character, so a trailing slash is skipped and its
        // part kept.
        item = item.substring(item.lastIndexOf("/", item.length()-2)+1);
        return item;
    }

    /**
     * Returns the final extension with its dot: "a.tar.gz" gives ".gz", and a name with no dot
     * gives "".
     */
    private String extension(String name)
    {
        name = new File(name).getName();
        int dot = name.lastIndexOf(".");
        return (dot < 0) ? "" : name.substring(dot);
    }

    /**
     * Drops the last character; "" stays "" because the exception is swallowed.
     */
    public String cut(String item)
    {
        try	{ item = item.substring(0, item.length()-1);
        } catch(Exception e) {}
        return item;
    }


    /**
     * Returns the parent folder with its trailing slash: "/a/b/" and "/a/b.txt" both give "/a/";
     * "/" stays "/".
     */
    public String all_but_last(String item)    {
        if (!item.equals("/"))    {
            item = item.substring(0, item.lastIndexOf("/", item.length()-2)+1);
        }
        return item;
    }


    /**
     * Reads an integer user setting; a missing user, missing key or non-number gives 0.
     */
    public int IG(String data)	{
        int x = 0;
        try	{
            x = Integer.parseInt(user.getProperty(data));
        }
        catch(Exception e)	{}
        return x;
    }


    /**
     * Reads a string user setting. Before login user is null, so the call throws and this returns
     * "", or "/" for root_dir; a missing key on a loaded user returns null.
     */
    public String SG(String data)	{
        String return_data = "";
        try	{
            return_data = user.getProperty(data);
        }	catch(Exception e) {
            if (data.equals("root_dir"))
                return_data = "/";
        }
        return return_data;
    }


    /**
     * True only for the exact lowercase text "true"; missing keys or no user give false.
     */
    public boolean BG(String data)	{
        boolean test = false;
        try	{
            test = (user.getProperty(data)).equals("true");
        }	catch(Exception e) {}
        return test;
    }


    /**
     * Parses pasv_ports into {min, max} with the same rules as do_pasv_command: "40000,40100" and
     * "40000-40100" both give {40000, 40100}.
     */
    public int[] get_pasv_range() {
        int[] pasv_range = new int[2];

        String pasv_ports = server_status_frame.SG("pasv_ports").trim();

        int min_pasv_port = 1025;
        int max_pasv_port = 65535;

        // A dash is used only when there is no comma and it is not the first character; anything
        // else is read as a comma pair.
        if ((pasv_ports.indexOf(",") < 0) && (pasv_ports.indexOf("-") > 0))    {
            min_pasv_port = Integer.parseInt(pasv_ports.substring(0, pasv_ports.indexOf("-")).trim());
            max_pasv_port = Integer.parseInt(pasv_ports.substring(pasv_ports.indexOf("-")+1).trim());            
        }   else   {
            min_pasv_port = Integer.parseInt(pasv_ports.substring(0, pasv_ports.indexOf(",")).trim());
            max_pasv_port = Integer.parseInt(pasv_ports.substring(pasv_ports.indexOf(",")+1).trim());
        }
        
        pasv_range[0] = min_pasv_port;
        pasv_range[1] = max_pasv_port;

        return pasv_range;

    }

    
    /**
     * Refuses folder creation, removal and folder renames for users without full folder rights,
     * writing the 550 itself. It returns true when the command was refused.
     */
    public boolean restrictAccess(String the_command, String the_command_data)
    {
    	boolean restrictAccess = false;
    	boolean replied = false;
    	
        try
        {
        	// Only these six commands are checked; everything else passes straight through.
        	if ( (the_command.equals("MKD") || the_command.equals("XMKD") || the_command.equals("RMD") || the_command.equals("XRMD") || the_command.equals("RNFR") || the_command.equals("RNTO")) && !BGPluginLogin.hasFullFolderRights(this.current_user))
        	{
        		String msg = "";

        		if (the_command.equals("MKD") || the_command.equals("XMKD"))
        		{
        			msg = "%MKD-bad%";
        		}
        		else if(the_command.equals("RMD") || the_command.equals("XRMD"))
        			msg = "%RMD-bad%";
        		else if(the_command.equals("RNFR") || the_command.equals("RNTO"))
        		{
		            // Renames are refused only when the target path is an existing folder, so file
		            // renames pass.
		            String the_dir = fixupDir();
		            Properties item = rh.get_item((Vector)user.get("dirs"), the_dir, server_status_frame.redundant_load_list, false, false, 0, current_user);
	            	if (item != null)	{
	                       File temp_item = new File(item.getProperty("real_path"));
	                       // new File never returns null; the folder test alone decides.
	                       if (temp_item != null && temp_item.isDirectory())
	                       {
	                    	   if(the_command.equals("RNFR"))
	                    		   msg = "%RNFR-bad%";
	                    	   else if(the_command.equals("RNTO"))
	                    		   msg = "%RNTO-bad%";
	                       }
	            	}
        		}
        		
        		// An empty message means no rule matched, so the command is allowed.
        		if(!msg.isEmpty())
        		{
        			restrictAccess = true;
        			replied = true;
        			not_done = write_command("550", msg);
        			this.failed_commands.addElement(String.valueOf(new Date().getTime()));
        		}
        		
        	}	
        }
        catch(Exception e)	{
        	// Any error is treated as a refusal. A generic 550 is sent unless one was already
        	// written.
        	restrictAccess = true;
        	if (!replied)
        	{
        		try
        		{
        			// XMKD and XRMD map to the MKD and RMD message keys, and other commands use
        			// their own name.
        			String cmd = the_command.equals("XMKD") ? "MKD" : (the_command.equals("XRMD") ? "RMD" : the_command);
        			not_done = write_command("550", "%" + cmd + "-bad%");
        			this.failed_commands.addElement(String.valueOf(new Date().getTime()));
        		}
        		catch(Exception ee) {}
        	}
        }
        return restrictAccess;
    }

}
