package com.norsalor.ftp.server;

class ServerSession
   implements Runnable {

   public java.util.Properties user = null;

   public java.io.OutputStream original_os = null;

   public String the_command = "";

   public String the_command_data = "";

   public String current_user = "";

   public String current_password = "";

   public String user_ip = "0.0.0.0";

   String CRLF = "\r\n";

   public String current_dir = "/";

   public String file_transfer_mode = "ASCII";

   public String http_boundary = ""; //boundary used for POSTs

   public boolean not_done = true; //confirmation stored here

   public long bytes_sent = 0;

   public long start_resume_loc = 0;

   public long http_len = 0; //length of the binary data

   public long http_len_max = 0; //the max length of binary data expected

   public long http_boundary_len = 0; //the length of the boundary

   public boolean http_connection = false;

   HTTP_handler http_files = new HTTP_handler();

   public boolean pasv_connect = false;

   Thread this_thread = null;

   common common_code = new common(false);

   ServerStatus server_status_frame = null;

   remote_handler rh = null;

   public String last_action = "";

   public boolean pause_now = false;

   public java.util.Vector failed_commands = new java.util.Vector();

   // HTTP Handling Section

   public void handle_http_requests(String data) throws Exception{
	
	 http_connection = true;
	 if(data.toUpperCase().startsWith("GET /USERS.HTML")){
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
		  if(new java.io.File("./UserManager.jar").exists())
		     header += "Content-length: " + new java.io.File("./UserManager.jar").length() + CRLF;
		  original_os.flush();
		  original_os.flush();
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
		  java.io.RandomAccessFile in_file = new java.io.RandomAccessFile("./UserManager.jar", "r");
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
	 else if(data.toUpperCase().startsWith("GET /SEARCH.HTML")){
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
	    data = data.substring(4, data.lastIndexOf("HTTP/1.1")).trim();
	
	    if(result.equals("PASS OK")){
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http(server_status_frame.SG("%" + data + "%"));
	    }
	    else if(result.equals("PASS BAD")){
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http(server_status_frame.SG("%http_login_page_failed%"));
	    }
	    
	    }
	 else if(data.startsWith("GET / ")){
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
	
	    http_connection = true;
	    not_done = false;
	
	    String args = data.substring(data.indexOf(" ") + 1);
	    args = common_code.url_decode(args);
	    int loc = 0;
	
	    // see if we get any of the relevant parms so we can login
	    loc = args.indexOf("user=");
	    current_user = args.substring(loc + 5, args.indexOf("&", loc));
	    loc = args.indexOf("pass=");
	    current_password = args.substring(loc + 5, args.indexOf("&", loc));
	
	    if(login_user_pass()){
	       stop_idle_timer();
	       start_idle_timer();
	       write_command_http("<HTML><head><title>BGFTP %ip%:%user_port%</title></head><body bgcolor=\"#FFFFFF\" text=\"#000000\">Messages:<BR>");
	
	       // read the boundary and content-length headers
	       int dotwice = 0;
	       while(dotwice < 2){
	
		  data = "";
		  while(data.indexOf("boundary=") < 0 &&
		     data.toUpperCase().indexOf("CONTENT-LENGTH:") < 0)
		     data = get_http_command();
	
		  if(data.indexOf("boundary=") >= 0){
		     loc = data.indexOf("boundary=");
		     http_boundary_len = data.substring(loc + 9).trim().length();
		     http_boundary = data.substring(loc + 9).trim();
		  }
		  else{
		     try{
			http_len_max = Long.parseLong((String)data.substring(data.toUpperCase().indexOf("CONTENT-LENGTH:") + 15).trim());
		     }catch(Exception nothing){
		     }
		     http_len = 0;
		  }
		  dotwice++;
	       }
	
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
		     data = get_http_command();
		     data = get_http_command();
		     the_dir = data;
		     current_dir = the_dir;
		  }
	
		  // get type of action (upload, delete, etc...)
		  else if(data.indexOf("name=\"the_action\"") >= 0){
		     data = get_http_command();
		     actionType = get_http_command();
		  }
	
		  // get the filename of the file being uploaded
		  else if(data.indexOf("name=\"filename\"") >= 0){
	
		     if(data.indexOf("; filename=\"") >= 0){
			loc = data.indexOf("; filename=\"");
			the_command_data = data.substring(loc +
					      12, data.lastIndexOf("\""));
		     }
		     else{
			get_http_command();
			the_command_data = get_http_command();
		     }
	
		     if(actionType.indexOf("delete") >= 0){
	
			if(!(the_command_data.equals(""))){
	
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
	
			if(check_access_privs(the_dir, "DELE")){
	
			   int quota = get_quota(the_dir);
			   java.util.Properties item = rh.get_item((java.util.Vector)user.get("dirs"),
						   the_dir,
						   server_status_frame.redundant_load_list,
						   false, false, 0, current_user);
	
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
			      while(!data.startsWith("250 ")){
				 data = rh.read_str(rh.get_is(item, the_dir,
						   (java.util.Vector)user.get("dirs"),
						   server_status_frame.redundant_load_list,
						   false, false, 0, current_user));
			      }
	
			      if(quota != -12345)
				 quota += Integer.parseInt(item.getProperty("size")) / 1024;
			      not_done = write_command_http(data);
			      rh.cache = new dir_cache(rh.caching_ok);
			   }
			   else{
			      if(item != null){
	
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
			   if(quota != -12345)
			      set_quota(the_dir, quota);
			}
			else{
			   not_done = write_command_http("550 %DELE-bad%");
			   failed_commands.addElement(String.valueOf(new java.util.Date().getTime()));
			}
	
			start_idle_timer();
	
			write_command_http("%http_page_upload%");
			return;
		     } // if delete
	
		     else if(actionType.indexOf("upload") >= 0){
			while(data.toUpperCase().indexOf("CONTENT-TYPE:") < 0){
			   data = get_http_command();
			}
	
			data = get_http_command();
	
			// keep only the file name of a client-side path
			int name_start = Math.max(the_command_data.lastIndexOf("\\"), the_command_data.lastIndexOf("/"));
			if(name_start >= 0)
			   the_command_data = the_command_data.substring(name_start + 1);
			if(the_command_data.equals("..") || the_command_data.equals("."))
			   the_command_data = "";
			the_dir = (the_dir + the_command_data);
	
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
			   if((!(item.getProperty("local", "")).equals("false") && !pasv_connect) ||
			      (!(item.getProperty("local", "")).equals("false") && pasv_connect)){
			   }
			   else if((item.getProperty("local", "")).equals("false") && pasv_connect){
			      stream_data = true;
			      do_port_connect();
			   }
	
			   file_transfer_mode = "BINARY";
	
			   // check if all our queues are full before accepting the next file
			   if(server_status_frame.server_upload_queue.size() >= 
			      server_status_frame.IG("server_upload_queue_size_max") && server_status_frame.BG("server_upload_queueing")){
	
			      not_done = write_command_http("550 %STOR-queue_full%");
			      failed_commands.addElement(String.valueOf(new java.util.Date().getTime()));
			      return;
			   }
	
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
			   http_files.run();
			   start_idle_timer();
			   start_resume_loc = 0;
			}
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
   public int user_number = 0;

   public int packet_size = 32768;

   public boolean receiving_file = false;

}
