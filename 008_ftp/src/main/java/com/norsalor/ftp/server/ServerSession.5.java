package com.norsalor.ftp.server;

import com.sun.net.ssl.internal.ssl.Provider;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class ServerSession implements Runnable {
    public Properties user = null;
    public Socket sock = null;
    public String listen_ip = "0.0.0.0";
    public Socket data_sock = null;
    public BufferedReader is = null;
    public BufferedWriter os = null;
    public InputStream original_is = null;
    public OutputStream original_os = null;
    public String the_command = "";
    public String the_command_data = "";
    public String last_logged_command = "";
    public String current_user = "";
    public String current_password = "";
    public String user_ip = "0.0.0.0";
    String CRLF = "\r\n";
    public boolean secure = false;
    public boolean dataSecure = false;
    public String secureType = "TLS";
    public long start_resume_loc = 0L;
    public long http_len = 0L;
    public boolean http_connection = false;
    public int user_number = 0;
    public String port_remote_ip = "";
    public int port_remote_port;
    public boolean pasv_connect = false;
    Thread this_thread = null;
    common common_code = new common(false);
    ServerStatus server_status_frame = null;
    remote_handler rh = null;
    public String last_action = "";
    public boolean pause_now = false;

    public String check_http_login(String the_command) throws Exception {
        String return_me = "ALL BAD";
        boolean just_return = false;
        while (!the_command.equals("")) {
            the_command = get_http_command();
            if (the_command.startsWith("Authorization: Basic ")) {
                current_password = decode(the_command.substring("Authorization: Basic ".length()));
                current_user = current_password.substring(0, current_password.indexOf(":"));
                current_password = current_password.substring(current_password.indexOf(":") + 1);
                this_thread.setName(current_user + ":(" + user_number + ")-" + user_ip + " (control)");
                if (login_user_pass()) {
                    return_me = "PASS OK";
                    just_return = true;
                } else {
                    return_me = "PASS BAD";
                    continue;
                }
            }
        }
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

    public boolean check_http_login4_0(String the_command) throws Exception {
        // with no line given, read lines until the authorization header arrives
        while (the_command.equals("")) {
            the_command = get_http_command();
            if (the_command.toUpperCase().indexOf("AUTHORIZATION:") >= 0)
                break;
            the_command = "";
        }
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

    public void log_pauses() {
        add_log("[" + user_number + ":" + current_user + ":" + user_ip + "] *"
                + ((pause_now == true) ? "Paused." : "Unpaused.") + "*", "PAUSE_RESUME");
    }

    public int get_command() throws Exception {
        int return_me = -1;
        the_command = "";
        the_command = is.readLine().trim();
        the_command = server_status_frame.strip_variables(the_command, this);
        if (the_command.indexOf(" ") >= 0) {
            the_command_data = the_command.substring(the_command.indexOf(" ") + 1);
            the_command = the_command.substring(0, the_command.indexOf(" "));
        } else
            the_command_data = "";
        the_command = the_command.toUpperCase();
        if (the_command.indexOf("ABOR") >= 0)
            the_command = "ABOR";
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
        return_me = 1;
        return return_me;
    }

    public String get_http_command() throws Exception {
        String return_me = "";
        byte[] b = new byte[1];
        while (return_me.indexOf("\r") < 0) {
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
        return_me = return_me.trim();
        return_me = server_status_frame.strip_variables(return_me, this);
        try {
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
        http_len = http_len + (return_me.length() + 2);
        last_logged_command = "HTTP";
        return return_me;
    }

    public boolean write_command(String text_to_write) throws Exception {
        boolean return_me = true;
        if (http_connection == false) {
            try {
                text_to_write = server_status_frame.change_vars_to_values(text_to_write, this).trim();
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

    public boolean write_command(String code, String text_to_write) throws Exception {
        boolean return_me = true;
        if (http_connection == false) {
            try {
                text_to_write = server_status_frame.change_vars_to_values(text_to_write, this);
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

    public boolean write_command_http(String text_to_write) throws Exception {
        boolean return_me = true;
        text_to_write = server_status_frame.change_vars_to_values(text_to_write, this);
        add_log("[" + user_number + ":" + current_user + ":" + user_ip + "] WROTE: *" + text_to_write.trim() + "*",
                "HTTP");
        text_to_write = text_to_write + CRLF;
        original_os.write(text_to_write.getBytes());
        original_os.flush();
        return return_me;
    }

    public String decode(String s) {
        return common_code.decode64(s);
    }

    public void do_port_connect() throws Exception {
        if (pasv_connect == false) {
            start_idle_timer(60000);
            try {
                data_sock.close();
            } catch (Exception e99) {
            }
            ;
            data_sock = null;
            int conNum = 0;
            while (conNum++ < 3) {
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
                    break;
                }
                try {
                    if (common_code.machine_is_mac() == false) {
                        int cx = 0;
                        while (cx++ < 100) { // 10 seconds
                            try {
                                data_sock = new Socket(port_remote_ip, port_remote_port);
                                break;
                            } catch (IOException ioe) {
                            }
                            ;
                            Thread.sleep(100);
                        }
                        break;
                    }
                    // NOTE: EVERYTHING BEYOND THIS POINT IS A SPECIAL MAC
                    // WORK-AROUND

                    ServerSocket portlookup = new ServerSocket(0);
                    int locPort = portlookup.getLocalPort();
                    portlookup.close();
                    data_sock = new Socket(port_remote_ip, port_remote_port, sock.getLocalAddress(), locPort);
                    break;
                } catch (IOException ex) {
                }
                try {
                    data_sock = new Socket(port_remote_ip, port_remote_port);
                    break;
                } catch (IOException ex2) {
                    Thread.sleep(1000);
                }
            }
            stop_idle_timer();
        }
        else
            pasv_connect = false;
    } // do_port_connect

    public Properties do_pasv_command() throws Exception {
        Properties return_item = new Properties();
        ServerSocket create_it = null;
        try {
            int start_port = server_status_frame.current_pasv_port;
            int loop_count = 0;
            while (create_it == null) {
                if ((server_status_frame.SG("pasv_ports").indexOf("1025") < 0)
                        || ((server_status_frame.SG("pasv_ports").indexOf("65536") < 0)
                                && (server_status_frame.SG("pasv_ports").indexOf("65535") < 0))) {
                    String pasv_ports = server_status_frame.SG("pasv_ports").trim();
                    int min_pasv_port = 1025;
                    int max_pasv_port = 65535;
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
                    if ((server_status_frame.current_pasv_port < min_pasv_port)
                            || (server_status_frame.current_pasv_port > max_pasv_port))
                        server_status_frame.current_pasv_port = min_pasv_port;

                    if (dataSecure == true) {
                        try {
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
                            create_it = new ServerSocket(server_status_frame.current_pasv_port++, 999,
                                    InetAddress.getByName(listen_ip));
                        } catch (Exception egh) {
                            if (String.valueOf(egh).indexOf("Interrupted") >= 0)
                                throw egh;
                        }
                        if (server_status_frame.current_pasv_port > max_pasv_port)
                            server_status_frame.current_pasv_port = min_pasv_port;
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
                    if (start_port == server_status_frame.current_pasv_port)
                        break;
                } else {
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
                Thread.sleep(500);
            }
            if (loop_count++ > 100)
                Thread.currentThread().interrupt();
        } catch (Exception ee) {
            if (String.valueOf(ee).indexOf("Interrupted") >= 0)
                throw ee;
        }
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
        return_item.put("data_string",
                return_address.replace('.', ',') + "," + (the_port / 256) + ","
                        + (the_port - ((the_port / 256) * 256)));
        return return_item;
    }

    String last_priv_dir = "";

    public boolean check_access_privs(String the_dir, String the_command) throws Exception {
        Properties parent_item = rh.get_item((Vector) user.get("dirs"), the_dir, server_status_frame.redundant_load_list,
                false, false, 0, current_user);
        if (parent_item == null)
            return true;
        return check_access_privs(the_dir, the_command, parent_item);
    }

    public boolean check_access_privs(String the_dir, String command, Properties parent_item)
            throws Exception {
        try {
            // plugins may grant or deny access before the built-in checks
            try {
                Vector pluginList = common_code.getPlugins(server_status_frame.pluginCache);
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

            String last_dir = last_priv_dir;
            last_priv_dir = the_dir;
            if (restrictAccess(the_dir, the_command)) {
                return false;
            }
            if ((command.equals("CWD")) && (the_dir.equals("/")))
                return true; // cd to "/" is granted if they made it here
            Properties item = parent_item;
            if (command.equals("CWD")) {
                return item != null;
            } else if (command.equals("RETR") && (start_resume_loc > 0)) {
                return (item.getProperty("privs", "").indexOf("x") >= 0)
                        && (item.getProperty("privs", "").indexOf("r") >= 0);
            } else if (command.equals("RETR")) {
                return item.getProperty("privs", "").indexOf("r") >= 0;
            } else if (command.equals("DELE")) {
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
            if (String.valueOf(ee).indexOf("Interrupted") >= 0)
                throw ee;
        }
        return false;
    }
}
