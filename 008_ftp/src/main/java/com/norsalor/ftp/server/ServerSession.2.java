package com.norsalor.ftp.server;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class ServerSession implements Runnable {
    public Properties user = null;
    public int user_time_index = 0;
    public Socket sock = null;
    public String listen_ip_port = "lookup_21";
    public String listen_ip = "0.0.0.0";
    public Socket data_sock = null;
    public ServerSocket pasv_sock = null;
    public BufferedReader is = null;
    public BufferedWriter os = null;
    public InputStream original_is = null;
    public OutputStream original_os = null;
    public String the_command = "";
    public String the_command_data = "";
    public String current_user = "";
    public String current_password = "";
    public String user_ip = "0.0.0.0";
    public File rnfr_file = null;
    String CRLF = "\r\n";
    public String current_dir = "/";
    public String login_date = "";
    public String new_pass1 = "";
    public String new_pass2 = "";
    StringBuffer log_file = new StringBuffer();
    public String file_transfer_mode = "ASCII";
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
    public long start_resume_loc = 0;
    public boolean http_connection = false;
    public int user_number = 0;
    public int packet_size = 32768;
    public int session_download_count = 0;
    public int session_upload_count = 0;
    public int user_port = 0;
    public boolean macbinary_enabled = false;
    public boolean list_zip_dir = false;
    public boolean list_zip_file = false;
    public boolean list_zip_only = false;
    public boolean list_zip_app = true;
    public String port_remote_ip = "";
    public int port_remote_port = 0;
    public Thread port_check_thread = null;
    public int PASV_port = 1280;
    public boolean sending_file = false;
    public boolean receiving_file = false;
    public boolean listing_files = false;
    RETR_handler retr_files = new RETR_handler();
    STOR_handler stor_files = new STOR_handler();
    LIST_handler list_files = new LIST_handler();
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
    public boolean pause_now = false;
    public Vector failed_commands = new Vector();
    public boolean pasv_guessing = false;
    public boolean do_normal_list = false;

    public void run() {
        try {
            thread_killer_item = new IdlerKiller(this, (new Date()).getTime(), 2, Thread.currentThread());
            idle_time_thread = new Thread(thread_killer_item);
            idle_time_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (idle_time)");
            idle_time_thread.setPriority(1);
            idle_time_thread.start();

            add_log("[" + user_number + "] Accepting connection from: " + user_ip + ":" + this.sock.getPort() + CRLF, "ACCEPT");
            login_date = (new Date()).toString();
            this.server_status_frame.hold_user_pointer(this, this.user_number);

            if ((this.user_port != 21) && (http == false) && (this.user_port != 990)) {
                Thread.sleep(this.server_status_frame.IG("web_wait_timeout"));
            }

            if (http == false) {
                is = new BufferedReader(new InputStreamReader(this.sock.getInputStream(), "UTF8"));
                os = new BufferedWriter(new OutputStreamWriter(this.sock.getOutputStream(), "UTF8"));

                String wMsg = this.server_status_frame.SG("%welcome_message%").trim();
                wMsg = common_code.replace_str(wMsg, "\\r", "\r");
                wMsg = common_code.replace_str(wMsg, "\\n", "\n");

                write_command("220", this.server_status_frame.SG("%welcome_message%").trim() + this.CRLF+ "%CONNECT%");
            } else {
                if ((this.sock.getInputStream().available() != 0) || (http == true)) {
                    this.original_is = this.sock.getInputStream();
                    this.original_os = this.sock.getOutputStream();
                    this.http_connection = true;
                    not_done = false;
                    handle_http_requests(this.get_http_command());
                    this.sock.close();
                    this.os.close();
                    this.is.close();
                }
            }

            while ((not_done == true) && (friendly_quit == false)) {
                if (get_command() < 0) not_done = false;

                while (pause_now == true) {
                    Thread.sleep(1000);
                }

                try {
                    Vector pluginList = common_code.getPlugins(server_status_frame.pluginCache);

                    for (int x = 0; x < pluginList.size(); x++) {
                        Properties p = new Properties();
                        p.put("user_logged_in", String.valueOf(user_logged_in));
                        setPluginExtraInfo(p);
                        Properties returnComamnd = ((BGFTP_PluginInterface) pluginList.elementAt(x)).doCommand(the_command, the_command_data, user, p);

                        if (returnComamnd != null) {
                            the_command = returnComamnd.getProperty("command", the_command);
                            the_command_data = returnComamnd.getProperty("command_data", the_command_data);
                        }
                    }
                } catch (Exception e2) { }

                if (restrictAccess(the_command, the_command_data)) {
                    handle_http_requests(the_command + " " + the_command_data);
                    not_done = false;
                } else if (the_command.equals("GET")) {
                    handle_http_requests(the_command + " " + the_command_data);
                    not_done = false;
                } else if (the_command.equals("POST")) {
                    handle_http_requests(the_command + " " + the_command_data);
                    not_done = false;
                } else if (the_command.equals("USER") && (the_command_data.length() > 0)) {
                    boolean require_encryptionUser = false;

                    try {
                        require_encryptionUser = server_status_frame.user_manager_obj.get_user(this.listen_ip_port, the_command_data, this.user_time_index).getProperty("require_encryption", "false").toUpperCase().equals("TRUE");
                    } catch (Exception e2) {
                    }

                    if (user_logged_in == true) {
                        not_done = this.write_command("503", "%already_logged_in%");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                    } else if (((require_encryption == true) || (require_encryptionUser == true)) && (secure == false)) {
                        not_done = this.write_command("550", "This server requires encryption." + CRLF + "You must issue the AUTH command to change to an encrypted session before you can attempt to login.");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        not_done = false;
                    } else {
                        if (the_command_data.toUpperCase().equals("ANONYMOUS")) {
                            not_done = this.write_command("331", "Enter e-mail for password." + CRLF + "%USER%");
                        } else {
                            not_done = this.write_command("331", "%USER%");
                        }

                        current_user = the_command_data;
                    }
                } else if (the_command.equals("PASS")) {
                    current_password = the_command_data;
                    boolean good = login_user_pass();
                    this.this_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (control)");

                    if (good) {
                        stop_idle_timer();
                        start_idle_timer();
                        do_event("Logged In.", "PASS", "");
                    }
                } else if (the_command.equals("AUTH") && (the_command_data.length() > 0)) {
                    try {
                        secureType = the_command_data.toUpperCase().trim();

                        if ((explicit_ssl == true) && (secureType.indexOf("SSL") >= 0)) {
                            secureType = "SSL";
                        } else if ((explicit_tls == true) && (secureType.indexOf("TLS") >= 0)) {
                            secureType = "TLS";
                        } else {
                            throw new Exception("Invalid Encryption type : " + secureType);
                        }

                        SSLSocket ss = null;
                        String KEYSTORE = this.server_status_frame.SG("cert_path");
                        char[] KEYSTOREPW = common_code.decode_pass(this.server_status_frame.SG("filter1")).toCharArray();
                        char[] KEYPW = common_code.decode_pass(this.server_status_frame.SG("filter2")).toCharArray();

                        Security.addProvider(new Provider());

                        KeyStore keystore = KeyStore.getInstance("JKS");
                        keystore.load(new FileInputStream(KEYSTORE), KEYSTOREPW);

                        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                        kmf.init(keystore, KEYPW);

                        SSLContext sslc = SSLContext.getInstance(secureType);
                        sslc.init(kmf.getKeyManagers(), null, null);

                        SSLSocketFactory factory = sslc.getSocketFactory();
                        not_done = this.write_command("234", "Changing to secure mode...");
                        ss = (SSLSocket) factory.createSocket(this.sock, this.port_remote_ip, this.port_remote_port, true);
                        ss.setUseClientMode(false);
                        sock = ss;

                        //Create new reader and output.
                        is = new BufferedReader(new InputStreamReader(this.sock.getInputStream(), "UTF8"));
                        os = new BufferedWriter(new OutputStreamWriter(this.sock.getOutputStream(), "UTF8"));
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

                            SERVER_REMOTE_handler real_server = new SERVER_REMOTE_handler(this.server_status_frame, SG("site"), this);
                            this.server_status_frame.userAdminObj.put(this.current_user, real_server);

                            while (data_sock == null) {
                                Thread.sleep(1000);
                            }

                            real_server.is = data_sock.getInputStream();
                            Thread server_admin = new Thread(real_server);
                            server_admin.setPriority(1);
                            server_admin.setName(current_user + ":(" + user_number + ")-" + user_ip + " (admin)");
                            server_admin.start();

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

                            SERVER_REMOTE_handler real_server = (SERVER_REMOTE_handler) this.server_status_frame.userAdminObj.get(this.current_user);
                            this.server_status_frame.userAdminObj.remove(this.current_user);
                            real_server.calling_thread2 = this;

                            while (data_sock == null) {
                                Thread.sleep(1000);
                            }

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

                        USER_S_REMOTE_handler real_server = new USER_S_REMOTE_handler(this.server_status_frame, SG("site"), this.listen_ip_port, this.current_user, this);
                        this.server_status_frame.userAdminObj.put(this.current_user, real_server);

                        while (data_sock == null) {
                            Thread.sleep(1000);
                        }

                        real_server.is = data_sock.getInputStream();
                        Thread server_admin = new Thread(real_server);
                        server_admin.setPriority(1);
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

                    if (check_access_privs(the_dir, the_command) == false) {
                        if (the_command_data.toUpperCase().endsWith(".BIN") || the_command_data.toUpperCase().endsWith(".ZIP")) {
                            the_command_data = the_command_data.substring(0, the_command_data.lastIndexOf("."));
                            the_dir = the_dir.substring(0, the_dir.lastIndexOf("."));
                        }
                    }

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

                        if ((item != null) && (item.getProperty("local", "").equals("false"))) {
                            this.rh.send_data("NOOP", "200", item.getProperty("root_dir"), item, true, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                            this.rh.write_str("MDTM " + this.last(the_dir) + this.CRLF, this.rh.get_os(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));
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
                            File temp_file = new File((String) item.getProperty("real_path"));

                            if (temp_file.isFile() == true) {
                                Calendar file_date = new GregorianCalendar();
                                file_date.setTime(new Date(temp_file.lastModified()));

                                String date_string = "";
                                date_string = date_string + (Integer.parseInt(String.valueOf(file_date.get(Calendar.YEAR))) + this.server_status_frame.IG("mdtm_years"));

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
                        Properties item = this.rh.get_item_parent((Vector) this.user.get("dirs"), the_dir);

                        if ((item != null) && (item.getProperty("local", "").equals("false"))) {
                            this.rh.send_data("NOOP", "200", this.all_but_last(item.getProperty("root_dir")), item, true, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                            this.rh.write_str("RMD " + this.last(the_dir) + this.CRLF, this.rh.get_os(item, the_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user));

                            String data = "";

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
                            this.rh.cache = new dir_cache(this.rh.caching_ok);
                        } else if (item != null) {
                            File temp_item = new File((String) item.getProperty("real_path"));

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

                    if ((the_command_data.length() > 0) && (the_command_data.toUpperCase().startsWith("E"))) {
                        macbinary_enabled = true;
                    } else if ((the_command_data.length() > 0) && (the_command_data.toUpperCase().startsWith("D"))) {
                        macbinary_enabled = false;
                    } else if (macbinary_enabled == true) {
                        macbinary_enabled = false;
                    } else {
                        macbinary_enabled = true;
                    }

                    if ((common_code.machine_is_mac() == false) && (common_code.machine_is_x() == false)) {
                        macbinary_enabled = false;
                    }

                    if (macbinary_enabled == true) {
                        not_done = write_command("200", "%MACB-enabled%");
                    } else {
                        not_done = write_command("200", "%MACB-disabled%");
                    }

                    this.rh = new remote_handler(this.log_file, macbinary_enabled);
                    this.rh.turn_off_caching();
                    this.common_code = new common(macbinary_enabled);
                    start_idle_timer();
                } else if ((user_logged_in == true) && the_command.startsWith("ABOR")) {
                    stop_idle_timer();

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

                    String other_the_dir = the_dir;
                    String encode_on_fly = "";

                    if (the_dir.toUpperCase().endsWith(".BIN") || the_dir.toUpperCase().endsWith(".ZIP")) {
                        other_the_dir = the_dir.substring(0, the_dir.length() - 4);
                    }

                    if (the_dir.endsWith("/") == true) {
                        not_done = write_command("550", "%RETR-wrong%");
                    } else {
                        Properties item = this.rh.get_item((Vector) this.user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);
                        boolean allowed = check_access_privs(the_dir, the_command, item);

                        if ((allowed == false) && (check_access_privs(other_the_dir, the_command) == false)) {
                            not_done = this.write_command("550", "%RETR-bad%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            start_idle_timer();
                        } else if (common_code.filter_check("D", common_code.last(the_dir), this.server_status_frame.SG("filename_filters_str")) == false) {
                            not_done = this.write_command("550", "%RETR-bad%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            start_idle_timer();
                        } else {
                            session_download_count++;

                            if (this.server_status_frame.BG("binary_mode") == true) {
                                file_transfer_mode = "BINARY";
                            }

                            if ((this.server_status_frame.BG("redundant_bandwidth_switching") == true) && (this.server_status_frame.IG("max_server_download_speed") > 0) && (((float) this.server_status_frame.IG("current_download_speed") / (float) this.server_status_frame.IG("max_server_download_speed")) > .9)) {
                                this.rh.ok_to_do_next_in_list = true;
                            }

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

                            if ((item != null) && (item.getProperty("privs").indexOf("c") >= 0)) {
                                encode_on_fly = "BIN";
                            }

                            if ((item == null) || (item.getProperty("type", "").equals("DIR") == false) || encode_on_fly.equals("ZIP")) {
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

                            if ((item != null) && (item.getProperty("type", "").equals("DIR") == true) && (encode_on_fly.equals("ZIP") == false)) {
                                not_done = this.write_command("550", "%RETR-bad%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                start_idle_timer();
                            } else if ((this.server_status_frame.server_download_queue.size() >= this.server_status_frame.IG("server_download_queue_size_max")) && (this.server_status_frame.BG("server_download_queueing") == true) && (item.getProperty("privs").indexOf("b") < 0)) {
                                not_done = this.write_command("550", "%RETR-queue_full%");
                                failed_commands.addElement(String.valueOf((new Date()).getTime()));
                                start_idle_timer();
                            } else {
                                if (this.server_status_frame.BG("server_download_queueing") == true) {
                                    pause_now = true;

                                    if (item.getProperty("privs").indexOf("b") >= 0) {
                                        this.server_status_frame.server_download_queue.insertElementAt(this, 0);
                                        pause_now = false;
                                    } else {
                                        this.server_status_frame.server_download_queue.addElement(this);
                                    }
                                }

                                while (retr_files.active == true) {
                                    Thread.sleep(100);
                                }

                                retr_files.init_vars(the_dir, packet_size, start_resume_loc, this, this.IG("speed_limit_download"), item, stream_data, this.pasv_connect, encode_on_fly);

                                sending_file = true;

                                if (retr_handler == null) {
                                    retr_handler = new Thread(retr_files);
                                    retr_handler.setPriority(Thread.MAX_PRIORITY);
                                    retr_handler.setName(current_user + ":(" + user_number + ")-" + user_ip + " (retr_handler)");
                                    retr_handler.start();
                                } else {
                                    retr_handler.interrupt();
                                }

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

                    if ((check_access_privs(the_dir, the_command) == false) || (common_code.filter_check("U", common_code.last(the_dir), this.server_status_frame.SG("filename_filters_str")) == false)) {
                        not_done = this.write_command("550", "%STOR-bad%");
                        failed_commands.addElement(String.valueOf((new Date()).getTime()));
                        start_idle_timer();
                    } else {
                        session_upload_count++;

                        if (the_command.equals("APPE") == true) {
                            Properties item = this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);
                            start_resume_loc = Integer.parseInt((String) item.getProperty("size"));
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

                        item = this.rh.get_item_parent((Vector) user.get("dirs"), the_dir);

                        Properties the_history_item = this.server_status_frame.get_file_from_history(item.getProperty("real_path"), last(the_dir));

                        if (item.getProperty("privs").indexOf("l") >= 0) {
                            if ((the_dir.toUpperCase().endsWith(".SFV") == false) && (the_dir.toUpperCase().endsWith(".NFO") == false)) {
                                String new_dir = item.getProperty("real_path");
                                String new_dir2 = the_dir.substring(0, the_dir.length() - 3) + "sfv";
                                new_dir = new_dir.substring(0, new_dir.length() - 3) + "sfv";
                                Properties item2 = this.rh.get_item((Vector) user.get("dirs"), new_dir2, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                                if (item2 != null) {
                                    Properties sfv_list = common_code.get_sfv_list_specific(new_dir);

                                    if (sfv_list.getProperty(last(the_dir).toUpperCase(), "").equals("")) {
                                        sfv_found = false;
                                        sfv_ok = false;
                                    } else {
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

                        int quota = this.get_quota(the_dir);

                        if ((the_history_item != null) && (this.start_resume_loc > 0)) {
                            if (((item.getProperty("privs").indexOf("e") < 0))) {
                                if (the_history_item.getProperty("username").equals(this.current_user) == false) {
                                    stealing_upload = true;
                                }
                            }
                        }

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

                        if ((this.server_status_frame.server_upload_queue.size() >= this.server_status_frame.IG("server_upload_queue_size_max")) && (this.server_status_frame.BG("server_upload_queueing") == true) && (sfv_ok == true) && (item.getProperty("privs").indexOf("b") < 0)) {
                            not_done = this.write_command("550", "%STOR-queue_full%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            start_idle_timer();
                        } else if ((the_command.equals("STOR")) && (item.getProperty("privs").indexOf("u") >= 0) && (this.server_status_frame.upload_exists(the_dir)) && (this.start_resume_loc == 0)) {
                            not_done = this.write_command("550", "%STOR-file_previously_uploaded%");
                            failed_commands.addElement(String.valueOf((new Date()).getTime()));
                            start_idle_timer();
                        } else if ((quota >= 0) || (quota == -12345)) {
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
                            not_done = this.write_command("550-Your quota has been exceeded.  Available: " + quota + "k.");
                            not_done = this.write_command("550", "%STOR-quota exceeded%");
                        }
                    }
                } else if ((user_logged_in == true) && ((the_command.equals("LIST")) || (the_command.equals("NLST")))) {
                    stop_idle_timer();
                    this.do_port_connect();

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

                    if (the_command_data.equals("") == false) {
                        if (the_command_data.startsWith("/")) {
                            the_dir = resolve_dots(the_command_data);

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

                    boolean showListing = check_access_privs(the_dir, the_command);

                    if (the_dir.endsWith("/") == false) {
                        the_dir = common_code.all_but_last(the_dir);
                    }

                    if (pasv_guessing == true) {
                        not_done = this.write_command("550", "%LIST-bad_pasv_guess%");
                        start_idle_timer();
                        do_normal_list = true;
                    } else {
                        while (list_files.active == true) {
                            Thread.sleep(100);
                        }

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

                    if (check_access_privs(the_dir, the_command) == true) {
                        Properties item = this.rh.get_item((Vector) user.get("dirs"), the_dir, this.server_status_frame.redundant_load_list, false, false, 0, current_user);

                        if (item != null) {
                            String item_str = "";
                            item_str = item_str + item.getProperty("permissions");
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
                    the_command_data = common_code.url_decode(the_command_data);

                    if (the_command_data.startsWith("//") && !the_command_data.endsWith("/")) {
                        the_command_data = the_command_data.substring(1) + "/";
                    }

                    if (the_command_data.equals("..")) {
                        if (current_dir.equals("/") == false) {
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
                        this.do_normal_list = true;

                        String the_dir = current_dir;

                        if (the_command_data.startsWith("/")) {
                            the_dir = the_command_data;
                        } else {
                            the_dir = the_dir + the_command_data;
                        }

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
                        if ((item != null) && (item.getProperty("privs").indexOf("p") >= 0) && (item.getProperty("privs").indexOf("t") < 0) && (this.do_normal_list == false) && (item.getProperty("local", "true").equals("false"))) {
                            BufferedOutputStream os = this.rh.get_os(item, this.current_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);
                            BufferedReader bis = this.rh.get_is(item, this.current_dir, (Vector) this.user.get("dirs"), this.server_status_frame.redundant_load_list, false, false, 0, current_user);
                            String data = "";
                            this.rh.write_str("PASV" + this.CRLF, os);

                            while (data.startsWith("227 ") == false) {
                                data = this.rh.read_str(bis);
                            }

                            not_done = this.write_command(data);

                            this.port_remote_ip = data;
                            do_real_pasv = false;
                            this.pasv_connect = true;
                            this.pasv_guessing = true;
                        }
                    } catch (Exception e) {
                        if (String.valueOf(e).indexOf("Interrupted") >= 0) {
                            throw e;
                        }
                    }

                    if (do_real_pasv == true) {
                        try {
                            this.do_normal_list = false;
                            this.data_sock = null;

                            Properties pasv_stuff = this.do_pasv_command();
                            int[] pasvRange = this.get_pasv_range();

                            this.pasv_sock = (ServerSocket) pasv_stuff.get("server_socket");
                            this.PASV_port = Integer.parseInt(pasv_stuff.getProperty("port"));

                            MultiTasker mt = new MultiTasker(this, "pasv");
                            mt.specifyPasvRange(pasvRange);
                            this.port_check_thread = new Thread(mt);
                            this.port_check_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (pasv_getting)");
                            this.port_check_thread.setPriority(Thread.MAX_PRIORITY);
                            this.port_check_thread.start();

                            if (the_command.equals("EPSV")) {
                                not_done = this.write_command("229", "Entering Extended Passive Mode (|||" + pasv_stuff.getProperty("port", "0") + "|)");
                            } else {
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
                            if (the_command_data.startsWith("|")) {
                                the_command_data = "1" + the_command_data;
                            }

                            the_command_data = the_command_data.replace('|', ',');

                            StringTokenizer st = new StringTokenizer(the_command_data, ",");
                            String EIPV = st.nextToken().toString();
                            String EIPProtocol = st.nextToken().toString();
                            String EIP = st.nextToken().toString();
                            String EPortStr = st.nextToken().toString();
                            int EPort = Integer.parseInt(EPortStr.trim());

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

                            the_command_data = EIP.replace('.', ',') + "," + (EPort / 256) + "," + (EPort - (EPort / 256) * 256);
                        }

                        this.last_port_string = the_command_data;
                        this.pasv_connect = false;

                        try {
                            this.port_check_thread.interrupt();
                        } catch (Exception e) {
                        }

                        this.data_sock = null;

                        boolean parsing_ip = true;
                        int str_pos = 0;
                        int comma_count = 0;

                        while (parsing_ip == true) {
                            if (the_command_data.charAt(str_pos++) == ',') {
                                comma_count++;
                            }

                            if (comma_count == 4) {
                                parsing_ip = false;
                            }
                        }

                        this.port_remote_ip = the_command_data.substring(0, str_pos - 1);
                        this.port_remote_ip = this.port_remote_ip.replace(',', '.');

                        if (((this.port_remote_ip.startsWith("192.168.")) || (this.port_remote_ip.startsWith("10.0."))) && (this.server_status_frame.BG("translate_internal_ips") == true)) {
                            this.port_remote_ip = this.user_ip;
                        }

                        String remote_port_raw = the_command_data.substring(str_pos, the_command_data.length());
                        Integer port_part1 = new Integer(remote_port_raw.substring(0, remote_port_raw.indexOf(',')));
                        Integer port_part2 = new Integer(remote_port_raw.substring(remote_port_raw.indexOf(',') + 1, remote_port_raw.length()));
                        int port1 = port_part1.intValue();
                        int port2 = port_part2.intValue();
                        this.port_remote_port = (port1 * 256) + port2;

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

                    if (the_command_data.startsWith("PASS") && (SG("site").indexOf("PASS_S:1:") >= 0)) {
                        if (new_pass1.equals("")) {
                            new_pass1 = the_command_data.substring(the_command_data.indexOf(" ") + 1, the_command_data.length());
                            not_done = this.write_command("214", "%SITE PASS-first%");
                        } else {
                            new_pass2 = the_command_data.substring(the_command_data.indexOf(" ") + 1, the_command_data.length());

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
                                    Date d = df.parse(the_command_data.substring(dStart, dEnd).trim());

                                    if (common_code.machine_is_mac() == false) {
                                        new File((String) item.getProperty("real_path")).setLastModified(d.getTime());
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
                        stop_idle_timer();

                        String the_dir = current_dir;
                        String the_permissions = the_command_data.substring(the_command_data.indexOf(" ") + 1);
                        the_command_data = the_permissions.substring(the_permissions.indexOf(" ") + 1);
                        the_permissions = the_permissions.substring(0, the_permissions.indexOf(" "));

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
                                        String[] c = {"chmod",the_permissions,(String) item.getProperty("real_path")};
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
                                        String[] c = {"chown",the_permissions,(String) item.getProperty("real_path")};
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
                                        String[] c = {"chgrp",the_permissions,(String) item.getProperty("real_path")};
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
                            SearchHandler searcher = new SearchHandler(this.current_user, this.listen_ip_port, search_name, this.current_dir, search_remote, depth, this.server_status_frame.IG("search_timeout_seconds"), listing, search_items, "", "", this.server_status_frame);
                            searcher.run();

                            String return_results = "";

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

                this.server_status_frame.updateFTPStats(false, the_command);
                the_command = "";
                the_command_data = "";
            }
        } catch (Exception e) {
            this.dieing = true;
        }

        add_log("[" + user_number + ":" + current_user + ":" + user_ip + "] *Disconnected.*", "QUIT");

        this.dieing = true;

        do_kill();
    }

    private String resolve_dots(String path) {
        if ((("/" + path + "/").indexOf("/../") < 0) && (("/" + path + "/").indexOf("/./") < 0)) {
            return path;
        }

        Vector parts = new Vector();
        StringTokenizer st = new StringTokenizer(path, "/");
        boolean ends_in_dir = path.endsWith("/");

        while (st.hasMoreTokens()) {
            String part = st.nextToken();
            ends_in_dir = path.endsWith("/") || part.equals("..") || part.equals(".");

            if (part.equals("..")) {
                if (parts.size() > 0) {
                    parts.removeElementAt(parts.size() - 1);
                }
            } else if (part.equals(".") == false) {
                parts.addElement(part);
            }
        }

        StringBuffer result = new StringBuffer(path.startsWith("/") ? "/" : "");

        for (int x = 0; x < parts.size(); x++) {
            result.append((String) parts.elementAt(x));

            if ((x < parts.size() - 1) || ends_in_dir) {
                result.append("/");
            }
        }

        return result.toString();
    }

}
