/*
 * Connects to a remote FTP server as an administrator and turns two FTP data connections into a
 * two-way channel of serialized Properties messages. run logs in on a first control session and
 * opens an upload (STOR) data connection for sending. It then logs in on a second session and
 * opens a download (RETR) data connection for receiving, using PORT or PASV for each. The main
 * loop drains client_queue, a Vector shared with the frame's status object, writing each entry,
 * and ticks status and stats once a second. When bytes arrive it reads one Properties and
 * dispatches on its "type" key into the frame's state and lists. pasv_command, get_command_admin
 * and write_command_admin carry the FTP line exchange; check_admin_class limits which classes
 * deserialization accepts.
 */
package com.norsalor.ftp.server;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Runs on its own thread; the fields hold connection state that run and the helper methods share,
 * and the frame it reports to is read and written directly from this thread.
 */
class CLIENT_REMOTE_handler implements Runnable{
    /**
     * Every status label, list and sub-window touched by run is reached through this frame, so it
     * must be non-null before run starts.
     */
    MainFrame server_status_frame=null;
    
    /**
     * Holds the first session's control stream during the handshake, then is reassigned to the
     * download data stream; cleanup closes whichever stream it holds at the end.
     */
    InputStream is=null;
    /**
     * Same pattern as is: first the control output, later the upload data output that carries
     * serialized messages.
     */
    OutputStream os=null;
    /**
     * Line terminator for both line helpers; get_command_admin keeps reading until its buffer ends
     * with exactly this pair.
     */
    public String CRLF="\r\n";
    
    /**
     * The very Vector held by real_server_status_obj.client_queue, so entries added elsewhere are
     * sent here; run removes from index 0, giving first-in first-out order.
     */
    public java.util.Vector client_queue=null;
    /**
     * Millisecond time of the last once-a-second tick; it is set at construction, so the first
     * tick can fire on the first idle pass when the handshake took over a second.
     */
    long server_props_timer=new java.util.Date().getTime();
    java.net.Socket admin_sock=null;
    java.net.Socket dsockOutput=null;
    java.net.Socket dsockInput=null;
    
    /**
     * Loop flag for run; it is cleared when both frames are hidden or, in prefs-write mode, after
     * a settings_result reply.
     */
    public boolean not_done=true;
    String the_ip="";
    String the_port="";
    String the_user="";
    /**
     * Passed through common_code.decode_pass before being sent, so it is stored here in whatever
     * form that method expects.
     */
    String the_pass="";
    boolean just_write_prefs=false;
    /**
     * Gates outgoing messages of type server_settings: until the server's own settings have
     * arrived once, such queued messages are removed and not written.
     */
    boolean got_first_prefs=false;
    boolean useACTIVE=false;
    
    /**
     * Kept in fields so the catch block can show the last message received and the one being sent
     * when a failure hit.
     */
    java.util.Properties receive_prop=null;
    java.util.Properties send_prop=null;
    
    /**
     * Only stores arguments and picks up the shared queue; no network work happens until run.
     */
    public CLIENT_REMOTE_handler(MainFrame server_status_frame,String the_ip,String the_port,String the_user, String the_pass, boolean just_write_prefs){
        this.server_status_frame=server_status_frame;
        this.client_queue=this.server_status_frame.real_server_status_obj.client_queue;
        this.the_ip=the_ip;
        this.the_port=the_port;
        this.the_user=the_user;
        this.the_pass=the_pass;
        this.just_write_prefs=just_write_prefs;
        if(just_write_prefs==true){
            // With the gate open from the start, prefs-write mode sends any queued server_settings
            // without waiting for the server's copy.
            got_first_prefs=true; //don't auto overwrite our file
        }
    }
    
    /**
     * Order matters: login one, upload channel, login two, download channel, object streams,
     * message loop, cleanup. Any exception jumps to the catch, and cleanup always runs afterwards.
     */
    public void run(){
        try{
            this.server_status_frame.status_label1.setText("Connecting..."+this.the_ip);
            this.server_status_frame.status_label2.setText("");
            
            // The port arrives as a string; a non-numeric value throws NumberFormatException here
            // and ends run through the catch.
            admin_sock=new java.net.Socket(this.the_ip,Integer.parseInt(this.the_port));
            if(this.the_ip.equals("127.0.0.1")){
                admin_sock.close(); //what a cheap way to loop back, this is why this method really isn't needed for local
                // Binding the local side to loopback with port 0 (any free port) makes
                // getLocalAddress report loopback when an active-mode PORT address is built later.
                admin_sock=new java.net.Socket(this.the_ip,Integer.parseInt(this.the_port),java.net.InetAddress.getByName("127.0.0.1"),0); //try to get local ports right off the bat
            }
            os=admin_sock.getOutputStream();
            is=admin_sock.getInputStream();
            String data="";
            int bad_data=0;
            // The wait stops at the first line starting "220 "; a space after the code marks the
            // last line of a reply. Because the counter is checked after each read, the greeting
            // must be among the first eleven lines, and a twelfth read throws whatever it holds.
            while(data.startsWith("220 ")==false){
                data=get_command_admin(is);
                if(bad_data++>10){
                    throw new Exception("Never received response during connect to server!");
                }
            }
            // Example: "@admin" becomes "admin" with useACTIVE true; a name without "@" stays as
            // given and uses passive mode.
            if(the_user.startsWith("@")){
                this.the_user=the_user.substring(1);
                this.useACTIVE=true;
            }
            this.server_status_frame.status_label1.setText("Logging in...");
            this.server_status_frame.status_label2.setText("USER "+this.the_user);
            // Both commands go in one write: write_command_admin trims only the trailing CRLF
            // before re-adding one, so the inner CRLF keeps USER and PASS on separate lines.
            write_command_admin("USER "+this.the_user+CRLF+"PASS "+server_status_frame.common_code.decode_pass(this.the_pass)+CRLF,os);
            data="";
            // Intermediate replies such as 331 are skipped; any reply starting with "5" (for
            // example a 530) is thrown with its text, which the catch then shows in status_label1.
            while(data.startsWith("230 ")==false){
                data=get_command_admin(is);
                if(data.startsWith("5")){
                    throw new Exception(data);
                }
            }
            
            server_status_frame.status_label1.setText("Changing to ADMIN mode...");
            server_status_frame.status_label2.setText("");            
            data="";
              
            //Small Data Socket
            java.net.Socket dsockOutput=null;
            java.net.ServerSocket create_it=null;
            int the_local_port=0;
            String servers_real_ip="";
            
            // Active mode: this side listens on a free local port chosen by the system and tells
            // the server where to connect.
            if(this.useACTIVE==true){
                create_it=create_it=new java.net.ServerSocket(0);
                
                the_local_port=create_it.getLocalPort();
                create_it.getInetAddress();
                // The control socket's local address is advertised, i.e. the interface this host
                // used to reach the server.
                servers_real_ip=admin_sock.getLocalAddress().getHostAddress();
                
                // PORT takes the four address bytes and the port split into high and low bytes.
                // Example: port 50000 gives 50000/256 = 195 and 50000 - 195*256 = 80, so the tail
                // is ",195,80".
                this.write_command_admin("PORT "+servers_real_ip.replace('.',',')+","+(the_local_port/256)+","+(the_local_port-((the_local_port/256)*256)),os);
                this.server_status_frame.status_label2.setText("PORT "+servers_real_ip.replace('.',',')+","+(the_local_port/256)+","+(the_local_port-((the_local_port/256)*256)));            
                // Waits for a 200 or any 5xx reply; a 5xx ends the wait without throwing, and the
                // STOR below is still sent.
                while(data.startsWith("200 ")==false && data.startsWith("5")==false){
                    data=get_command_admin(is);
                }
                this.server_status_frame.status_label2.setText("PORT:"+data);            
                // The server connects to the listener only after it accepts this STOR; the accept
                // waits until the 150 reply has been read.
                write_command_admin("STOR StartdminSession.bin",os);
            }else{
                // In passive mode the helper sends PASV, sends the STOR and returns the connected
                // socket; the 150 reply is read by the loop below.
                dsockOutput=pasv_command("STOR StartdminSession.bin",is,os);
            }
            
            // The upload channel is usable only once 150 arrives; a 550 is treated as refused
            // admin access and tears down the whole GUI.
            while(data.startsWith("150 ")==false){
                data=get_command_admin(is);
                // Each hide and dispose sits in its own try, so one missing or failing window does
                // not stop the rest from being closed.
                if(data.startsWith("550 ")==true){
                    //access denied
                    try{
                        server_status_frame.user_manager.setVisible(false);
                    }catch(Exception e){
                    }
                    try{
                        server_status_frame.remote_admin_frame.setVisible(false);
                    }catch(Exception e){
                    }
                    try{
                        server_status_frame.preferences_frame.setVisible(false);
                    }catch(Exception e){
                    }
                    try{
                        server_status_frame.ticker_frame.setVisible(false);
                    }catch(Exception e){
                    }
                    try{
                        server_status_frame.main_splash_frame.setVisible(false);
                    }catch(Exception e){
                    }
                    //now, dispose
                    try{
                        server_status_frame.user_manager.dispose();
                    }catch(Exception e){
                    }
                    try{
                        server_status_frame.remote_admin_frame.dispose();
                    }catch(Exception e){
                    }
                    try{
                        server_status_frame.preferences_frame.dispose();
                    }catch(Exception e){
                    }
                    try{
                        // The ticker's kill runs before its dispose, and its update thread is
                        // interrupted separately below.
                        server_status_frame.ticker_frame.kill();
                    }catch(Exception e){
                    }
                    try{
                        server_status_frame.ticker_frame.dispose();
                    }catch(Exception e){
                    }
                    try{
                        server_status_frame.real_server_status_obj.ticker_update_timer_thread.interrupt();
                    }catch(Exception e){
                    }
                    try{
                        server_status_frame.main_splash_frame.dispose();
                    }catch(Exception e){
                    }
                    // The dialog is shown after the sub-windows are gone but before the main frame
                    // is hidden, so it still has a visible parent.
                    javax.swing.JOptionPane.showMessageDialog(server_status_frame,"Access Denied.","Alert",javax.swing.JOptionPane.ERROR_MESSAGE);
                    //now, dispose
                    try{
                        server_status_frame.setVisible(false);
                    }catch(Exception e){
                    }
                    try{
                        server_status_frame.dispose();
                    }catch(Exception e){
                    }
                    // The bare exception leaves through the catch, so cleanup closes the streams
                    // and calls quit_server unless a quit is already under way.
                    throw new Exception();
                }//end if ACCESS DENIED
            }
            if(this.useACTIVE==true){
                // Blocks until the server opens the data connection to the listener created above.
                dsockOutput=create_it.accept();
            }
            
            
            //second connection
            java.net.Socket admin_sock2=new java.net.Socket(this.the_ip,Integer.parseInt(this.the_port));
            // A second control session is needed because each session here carries one transfer;
            // this one carries the RETR that forms the server-to-client channel.
            java.io.OutputStream os2=admin_sock2.getOutputStream();
            java.io.InputStream is2=admin_sock2.getInputStream();
            data="";
            // Same greeting and login steps as the first session, but on the second session's
            // streams.
            while(data.startsWith("220 ")==false){
                data=get_command_admin(is2);
            }
            
            this.server_status_frame.status_label1.setText("Logging in2...");
            this.server_status_frame.status_label2.setText("USER "+this.the_user);
            write_command_admin("USER "+this.the_user+CRLF+"PASS "+server_status_frame.common_code.decode_pass(this.the_pass)+CRLF,os2);
            data="";
            while(data.startsWith("230 ")==false){
                data=get_command_admin(is2);
            }            
            
            server_status_frame.status_label1.setText("Changing to ADMIN mode2...");
            server_status_frame.status_label2.setText("");            
            data="";
            //Big Data Socket
            java.net.Socket dsockInput=null;
            if(this.useACTIVE==true){
                // A fresh listener on another free port for the download channel; the same
                // high/low byte split is used in the PORT below.
                create_it=create_it=new java.net.ServerSocket(0);
                
                the_local_port=create_it.getLocalPort();
                create_it.getInetAddress();
                servers_real_ip=admin_sock2.getLocalAddress().getHostAddress();
                
                write_command_admin("PORT "+servers_real_ip.replace('.',',')+","+(the_local_port/256)+","+(the_local_port-((the_local_port/256)*256)),os2);
                server_status_frame.status_label2.setText("PORT "+servers_real_ip.replace('.',',')+","+(the_local_port/256)+","+(the_local_port-((the_local_port/256)*256)));            
                while(data.startsWith("200 ")==false && data.startsWith("5")==false){
                    data=get_command_admin(is2);
                }
                server_status_frame.status_label2.setText("PORT:"+data);            
                write_command_admin("RETR StartminSession.bin",os2);
                // Unlike the upload channel, accept is called right after RETR, without reading a
                // 150 reply first.
                dsockInput=create_it.accept();
            }else{
                dsockInput=pasv_command("RETR StartminSession.bin",is2,os2);
            }
            
            
            //Now we are connected, get this ball rolling!
            //let's put these cons on the title bar so we know who we are!
            server_status_frame.status_label1.setText("");
            server_status_frame.status_label2.setText("");
            // The "REMOTE:" plus address prefix on the main, user manager and preferences titles
            // shows which server the windows now control.
            server_status_frame.setTitle("REMOTE:"+this.the_ip);
            server_status_frame.user_manager.setTitle("REMOTE:"+this.the_ip+this.server_status_frame.user_manager.getTitle());
            server_status_frame.preferences_frame.setTitle("REMOTE:"+this.the_ip+this.server_status_frame.preferences_frame.getTitle());
            // Points the client_queue field reached through user_manager.ut at the same Vector
            // this loop drains.
            server_status_frame.user_manager.ut.client_queue=this.server_status_frame.real_server_status_obj.client_queue;

            server_status_frame.start_server_menu.setEnabled(true);
            server_status_frame.stop_server_menu.setEnabled(true);
            
            // Started on its own thread so the message loop below is not held up.
            Thread load_mirrors=new Thread(new MultiTasker(server_status_frame.mirror_manager));
            load_mirrors.start();
            
            //OK, now let's start receiving and sending commands!!
            
            //get the streams for our receive and send part
            this.os=dsockOutput.getOutputStream();
            // From here is and os are the data channels; the control streams stay open on their
            // sockets but are no longer used.
            this.is=dsockInput.getInputStream();
            // The ObjectInputStream constructor reads the stream header, so it blocks until the
            // server writes its header on the RETR connection.
            ObjectInputStream obj_reader=new ObjectInputStream(this.is);
            // The filter is set before any readObject, so every object in every reply is checked
            // by check_admin_class.
            obj_reader.setObjectInputFilter(CLIENT_REMOTE_handler::check_admin_class);
            // The ObjectOutputStream constructor writes its own header at once, which the server
            // needs before it can read messages.
            ObjectOutputStream obj_writer=new ObjectOutputStream(this.os);
            
            
            
            if(this.just_write_prefs==true){
                //write prefs and disconnect
                this.send_prop=new java.util.Properties();
                this.send_prop.put("type","server_settings_write");
                // A clone of the local settings is queued, so later local edits do not change what
                // gets sent; the reply handled below closes the session.
                this.send_prop.put("data",this.server_status_frame.real_server_status_obj.server_settings.clone());
                this.client_queue.addElement(send_prop);
            }//end if
            
            // Counts one-second idle ticks since the status labels last changed; each send or
            // display resets it.
            int ten_sec_clear_out=0;
            //round and round we go....
            while(this.not_done==true){
                this.receive_prop=null;
                // Sends, ticks and sleeps only while no byte is waiting on the download stream; as
                // soon as one arrives, the inner loop ends and a single object is read.
                while(this.is.available()==0 && this.not_done==true){
                    //try to send stuff
                    if(this.client_queue.size()>0){
                        //send next command
                        this.send_prop=(java.util.Properties)this.client_queue.elementAt(0);
                        // Removing index 0 right after reading it keeps the first-in first-out
                        // order.
                        this.client_queue.removeElementAt(0);
                        // reset clears the stream's table of objects already written, so a
                        // Properties that is sent again goes out in full with its current
                        // contents, not as a back-reference.
                        obj_writer.reset();
                        // Each queued message must have a "type"; a missing one makes equals
                        // throw, which ends the session through the catch.
                        if(this.send_prop.getProperty("type").equals("server_settings")){
                            //have we atleast got the 1st? (don't want to clobber info)
                            if(this.got_first_prefs==true){
                                obj_writer.writeObject(this.send_prop); //expensive call (sending updates)
                            }
                        }else{
                            obj_writer.writeObject(this.send_prop); //expensive call
                        }
                        
                        // Flush runs even when a server_settings message was skipped, which then
                        // writes nothing.
                        obj_writer.flush();
                        
                        // Sent items accumulate: an empty label becomes "Sent:type user name", and
                        // later sends append "->type user name" until the idle clear.
                        if(this.server_status_frame.status_label1.getText().equals("")==true){
                            this.server_status_frame.status_label1.setText("Sent:"+this.send_prop.getProperty("type","")+" "+this.send_prop.getProperty("user","")+" "+this.send_prop.getProperty("name",""));
                            ten_sec_clear_out=0;
                        }else{
                            this.server_status_frame.status_label1.setText(this.server_status_frame.status_label1.getText()+"->"+this.send_prop.getProperty("type","")+" "+this.send_prop.getProperty("user","")+" "+this.send_prop.getProperty("name",""));
                            ten_sec_clear_out=0;
                        }//end else
                    }//end if
                    
                    // Ticks happen only in the idle inner loop, so a long readObject or dispatch
                    // delays them.
                    if(((new java.util.Date().getTime())-server_props_timer)>1000){ //1 second
                        //have we been sitting around here for about ten seconds? then clear out our last command
                        if(ten_sec_clear_out++>9){
                            this.server_status_frame.status_label1.setText("");
                            this.server_status_frame.status_label2.setText("");
                            ten_sec_clear_out=0;
                        }//end if
                        server_props_timer=new java.util.Date().getTime(); //update timer incase we got bored in send cmd mode.
                        this.server_status_frame.refresh_stats();
                    }//end if
                    
                    // Cleared so the catch reports a send only if it failed while in progress.
                    this.send_prop=null;
                    // The 100 ms sleep happens only when there is nothing to send and nothing to
                    // read, so queued messages go out without delay.
                    if(this.client_queue.size()==0 && this.is.available()==0){
                        Thread.sleep(100); //give cpu room to sleep
                    }
                    
                    // The session ends when both the main frame and the ticker are hidden; the
                    // outer check then breaks before any read.
                    if(this.server_status_frame.isVisible()==false && this.server_status_frame.ticker_frame.isVisible()==false){
                        this.not_done=false; //the frames were closed
                    }
                    
                }
                if(this.not_done==false){
                    break; //we are totally done
                }
                
                //ok, so let's get a return
                this.receive_prop=(java.util.Properties)obj_reader.readObject();
                
                //display it
                if(this.receive_prop.getProperty("type","").equals("server_settings")==false && (this.server_status_frame.status_label2.getText().equals("") || this.server_status_frame.status_label2.getText().startsWith("."))){
                    //set it
                    this.server_status_frame.status_label2.setText("Received:"+this.receive_prop.getProperty("type","")+" "+this.receive_prop.getProperty("user","")+" "+this.receive_prop.getProperty("name",""));
                    // Non-settings messages replace label2 when it is empty or starts with ".",
                    // and otherwise append. Each server_settings adds one "." in front, so
                    // "Received:add_log" becomes "..Received:add_log" after two updates, and the
                    // next message replaces it.
                    ten_sec_clear_out=0;
                }else if(this.receive_prop.getProperty("type","").equals("server_settings")==false){
                    //add it
                    this.server_status_frame.status_label2.setText(this.server_status_frame.status_label2.getText()+"->"+this.receive_prop.getProperty("type","")+" "+this.receive_prop.getProperty("user","")+" "+this.receive_prop.getProperty("name",""));
                    ten_sec_clear_out=0;
                }else{
                    //shrink it since it usually overrides
                    this.server_status_frame.status_label2.setText("."+this.server_status_frame.status_label2.getText());
                }//end else
                
                
                //now, let's do something with the returned data
                if(this.just_write_prefs==true){
                    // In prefs-write mode only settings_result is acted on; every other type is
                    // read and ignored. Clearing not_done ends the outer loop after this pass.
                    if(this.receive_prop.getProperty("type").equals("settings_result")){
                        //check if the save worked
                        javax.swing.JOptionPane.showMessageDialog(this.server_status_frame,"Server ftp://"+this.the_user+"@"+the_ip+":"+this.the_port+"/ returned:"+this.receive_prop.getProperty("result")+".", "Alert",javax.swing.JOptionPane.ERROR_MESSAGE);
                        //we need to close down now
                        this.not_done=false;
                    }//end if
                }else{
                    // Types not matched by any branch below are read and dropped.
                    if(this.receive_prop.getProperty("type").equals("server_settings")){
                        //refresh key fields
                        this.server_status_frame.real_server_status_obj.server_settings=(java.util.Properties)this.receive_prop.get("data");
                        this.server_status_frame.user_manager.server_settings=this.server_status_frame.real_server_status_obj.server_settings;
                        if(this.got_first_prefs==false){
                            // The preferences window is filled only from the first update; later
                            // updates change the data without refreshing its fields.
                            this.server_status_frame.prefs_frame.refresh_items();
                        }
                        this.got_first_prefs=true; //now we will keep refreshing
                        this.server_status_frame.refresh_stats();
                        
                        //refresh server list
                        java.util.Vector server_list=(java.util.Vector)this.receive_prop.get("server_list");
                        // A missing list is treated as empty, so the model is cleared rather than
                        // left stale.
                        if(server_list==null){
                            server_list=new java.util.Vector();
                        }
                        // The model is emptied and refilled in place, so anything holding this
                        // model object sees the new rows.
                        this.server_status_frame.real_server_status_obj.server_list_model.removeAllElements();
                        for(int x=0;x<server_list.size();x++){
                            this.server_status_frame.real_server_status_obj.server_list_model.addElement(server_list.elementAt(x));
                        }
                        //refresh the GUI part
                        int[] sel_items=null;
                        // Selection is saved by position before setListData resets it and is
                        // reapplied afterwards; if rows moved, the same positions get reselected,
                        // and Swing ignores positions past the new end.
                        if(this.server_status_frame.server_list.getSelectedIndex()>=0){
                            sel_items=this.server_status_frame.server_list.getSelectedIndices();
                        }
                        //Fully clear out the list data
                        this.server_status_frame.server_list.setListData(this.server_status_frame.real_server_status_obj.server_list_model);
                        //re-select the indexes
                        if(sel_items!=null){
                            this.server_status_frame.server_list.setSelectedIndices(sel_items);
                        }
                        
                        //refresh user activity list
                        java.util.Vector user_list=(java.util.Vector)this.receive_prop.get("user_list");//contistant Sessions keys
                        if(user_list==null){
                            user_list=new java.util.Vector();
                        }
                        // Session keys are stored separately from their display names; the display
                        // list shown in active_users is filled next from a parallel vector.
                        this.server_status_frame.real_server_status_obj.user_session_list_names.removeAllElements();
                        for(int x=0;x<user_list.size();x++){
                            this.server_status_frame.real_server_status_obj.user_session_list_names.addElement(user_list.elementAt(x));
                        }
                        
                        //refresh user names  (must get after refresh user_list because of sorting the two must be identical)
                        java.util.Vector user_list_names=(java.util.Vector)this.receive_prop.get("user_list_names");
                        if(user_list_names==null){
                            user_list_names=new java.util.Vector();
                        }
                        // The active_users list shows these display names, so a selected index
                        // maps to the same index in user_session_list_names only if the server
                        // sends both vectors in matching order.
                        this.server_status_frame.real_server_status_obj.user_session_list_display_names.removeAllElements();
                        for(int x=0;x<user_list_names.size();x++){
                            this.server_status_frame.real_server_status_obj.user_session_list_display_names.addElement(user_list_names.elementAt(x));
                        }
                        
                        
                        //refresh the GUI part
                        sel_items=null;
                        // Same save-and-restore of selection by position as for the server list.
                        if(this.server_status_frame.active_users.getSelectedIndex()>=0){
                            sel_items=this.server_status_frame.active_users.getSelectedIndices();
                        }
                        this.server_status_frame.active_users.setListData(this.server_status_frame.real_server_status_obj.user_session_list_display_names); //give gui names
                        if(sel_items!=null){
                            this.server_status_frame.active_users.setSelectedIndices(sel_items);
                        }
                        
                    }else if(this.receive_prop.getProperty("type").equals("user_activity_send_receive")){
                        // let this thread do the work, although it won't hold notes to next update, it should be good enough
                        
                        //modify user activity window name (title)
                        user_activity watcher_frame=(user_activity)this.server_status_frame.real_server_status_obj.client_watching_users.get(this.receive_prop.getProperty("user"));
                        if(watcher_frame!=null){
                            // The title inside the received Properties is rewritten with the
                            // remote address before it is handed off.
                            this.receive_prop.put("title", "REMOTE:"+this.the_ip+":"+this.receive_prop.getProperty("title"));
                            // The work runs on a new thread so this loop can go back to reading.
                            Thread starter=new Thread(new UserActivityMonitor(watcher_frame,this.receive_prop,true));
                            starter.start();
                        }
                        
                    }else if(this.receive_prop.getProperty("type").equals("add_log")){
                        //add a total and direct log entry
                        this.server_status_frame.real_server_status_obj.direct_append_log_win(this.receive_prop.getProperty("log_data"));
                    }else if(this.receive_prop.getProperty("type").equals("return_user")){
                        //user manager_requested item
                        this.server_status_frame.user_manager.user_manager_incoming_queue.put("user_"+this.receive_prop.get("user"),this.receive_prop.get("data"));
                    }else if(this.receive_prop.getProperty("type").equals("return_group")){
                        //user manager_requested item
                        this.server_status_frame.user_manager.user_manager_incoming_queue.put("group_"+this.receive_prop.get("user"),this.receive_prop.get("group"));
                    }else if(this.receive_prop.getProperty("type").equals("return_mirror")){
                        //mirror_manager_requested item
                        this.server_status_frame.mirror_manager.mt.mirror_manager_incoming_queue.put("mirror",this.receive_prop.get("mirror"));
                        // In each reply of this kind the value is stored before its ready flag, so
                        // the flag is set only once the value is in place.
                        this.server_status_frame.mirror_manager.mt.mirror_manager_incoming_queue.put("mirror_ready","true");
                    }else if(this.receive_prop.getProperty("type").equals("user_list_and_inheritance")){
                        //mirror the users from remote
                        Thread tree_loader=new Thread(new MultiTasker(this.server_status_frame.user_manager,(java.util.Vector)this.receive_prop.get("listing"))); //build in process
                        tree_loader.start();
                    }else if(this.receive_prop.getProperty("type").equals("mirror_list")){
                        //mirror_manager_requested item
                        this.server_status_frame.mirror_manager.mt.mirror_manager_incoming_queue.put("listing",this.receive_prop.get("listing"));
                        this.server_status_frame.mirror_manager.mt.mirror_manager_incoming_queue.put("list_ready","true");
                    }else if(this.receive_prop.getProperty("type").equals("return_local_listing")){
                        //return a specific user manager_requested local item
                        this.server_status_frame.user_manager.user_manager_incoming_queue.put("list",this.receive_prop.get("list"));
                        // Plain and real listings use separate key pairs, so both kinds of reply
                        // can be waiting at once.
                        this.server_status_frame.user_manager.user_manager_incoming_queue.put("local_listing_ready","true");
                    }else if(this.receive_prop.getProperty("type").equals("return_real_local_listing")){
                        //return a specific user manager_requested real local item used to calc super/sub home dirs
                        this.server_status_frame.user_manager.user_manager_incoming_queue.put("real_list",this.receive_prop.get("real_list"));
                        this.server_status_frame.user_manager.user_manager_incoming_queue.put("real_local_listing_ready","true");
                    }else if(this.receive_prop.getProperty("type").equals("return_mirror_local_listing")){
                        //return a specific mirror_manager_requested local item
                        this.server_status_frame.mirror_manager.mt.mirror_manager_incoming_queue.put("list",this.receive_prop.get("list"));
                        this.server_status_frame.mirror_manager.mt.mirror_manager_incoming_queue.put("local_listing_ready","true");
                    }else if(this.receive_prop.getProperty("type").equals("return_mirror_real_local_listing")){
                        //return a specific mirror_manager_requested real local item
                        this.server_status_frame.mirror_manager.mt.mirror_manager_incoming_queue.put("real_list",this.receive_prop.get("real_list"));
                        this.server_status_frame.mirror_manager.mt.mirror_manager_incoming_queue.put("real_local_listing_ready","true");
                    }else if(this.receive_prop.getProperty("type").equals("overall_download_stats")){
                        //init holder object to remote data
                        this.server_status_frame.real_server_status_obj.overall_download_stats=(java.util.Properties)this.receive_prop.get("data");
                        //refresh the GUI part
                        this.server_status_frame.extra_reports_frame.setup_tree(this.server_status_frame.real_server_status_obj.overall_upload_stats,this.server_status_frame.real_server_status_obj.overall_download_stats,this.server_status_frame.real_server_status_obj.weekly_upload_stats,this.server_status_frame.real_server_status_obj.weekly_download_stats,this.server_status_frame.real_server_status_obj.overall_failed_down_stats,this.server_status_frame.real_server_status_obj.overall_login_stats,this.server_status_frame.real_server_status_obj.overall_unique_login_stats,this.server_status_frame.real_server_status_obj.monthly_stats);
                    }else if(this.receive_prop.getProperty("type").equals("overall_failed_down_stats")){
                        //init holder object to remote data
                        this.server_status_frame.real_server_status_obj.overall_failed_down_stats=(java.util.Properties)this.receive_prop.get("data");
                        //refresh the GUI part
                        this.server_status_frame.extra_reports_frame.setup_tree(this.server_status_frame.real_server_status_obj.overall_upload_stats,this.server_status_frame.real_server_status_obj.overall_download_stats,this.server_status_frame.real_server_status_obj.weekly_upload_stats,this.server_status_frame.real_server_status_obj.weekly_download_stats,this.server_status_frame.real_server_status_obj.overall_failed_down_stats,this.server_status_frame.real_server_status_obj.overall_login_stats,this.server_status_frame.real_server_status_obj.overall_unique_login_stats,this.server_status_frame.real_server_status_obj.monthly_stats);
                    }else if(this.receive_prop.getProperty("type").equals("overall_upload_stats")){
                        //init holder object to remote data
                        this.server_status_frame.real_server_status_obj.overall_upload_stats=(java.util.Properties)this.receive_prop.get("data");
                        //refresh the GUI part
                        this.server_status_frame.extra_reports_frame.setup_tree(this.server_status_frame.real_server_status_obj.overall_upload_stats,this.server_status_frame.real_server_status_obj.overall_download_stats,this.server_status_frame.real_server_status_obj.weekly_upload_stats,this.server_status_frame.real_server_status_obj.weekly_download_stats,this.server_status_frame.real_server_status_obj.overall_failed_down_stats,this.server_status_frame.real_server_status_obj.overall_login_stats,this.server_status_frame.real_server_status_obj.overall_unique_login_stats,this.server_status_frame.real_server_status_obj.monthly_stats);
                    }else if(this.receive_prop.getProperty("type").equals("overall_login_stats")){
                        //init holder object to remote data
                        this.server_status_frame.real_server_status_obj.overall_login_stats=(java.util.Properties)this.receive_prop.get("data");
                        //refresh the GUI part
                        this.server_status_frame.extra_reports_frame.setup_tree(this.server_status_frame.real_server_status_obj.overall_upload_stats,this.server_status_frame.real_server_status_obj.overall_download_stats,this.server_status_frame.real_server_status_obj.weekly_upload_stats,this.server_status_frame.real_server_status_obj.weekly_download_stats,this.server_status_frame.real_server_status_obj.overall_failed_down_stats,this.server_status_frame.real_server_status_obj.overall_login_stats,this.server_status_frame.real_server_status_obj.overall_unique_login_stats,this.server_status_frame.real_server_status_obj.monthly_stats);
                    }else if(this.receive_prop.getProperty("type").equals("overall_unique_login_stats")){
                        //init holder object to remote data
                        this.server_status_frame.real_server_status_obj.overall_unique_login_stats=(java.util.Properties)this.receive_prop.get("data");
                        //refresh the GUI part
                        this.server_status_frame.extra_reports_frame.setup_tree(this.server_status_frame.real_server_status_obj.overall_upload_stats,this.server_status_frame.real_server_status_obj.overall_download_stats,this.server_status_frame.real_server_status_obj.weekly_upload_stats,this.server_status_frame.real_server_status_obj.weekly_download_stats,this.server_status_frame.real_server_status_obj.overall_failed_down_stats,this.server_status_frame.real_server_status_obj.overall_login_stats,this.server_status_frame.real_server_status_obj.overall_unique_login_stats,this.server_status_frame.real_server_status_obj.monthly_stats);
                    }else if(this.receive_prop.getProperty("type").equals("weekly_download_stats")){
                        //init holder object to remote data
                        this.server_status_frame.real_server_status_obj.weekly_download_stats=(java.util.Vector)this.receive_prop.get("data");
                        //refresh the GUI part
                        this.server_status_frame.extra_reports_frame.setup_tree(this.server_status_frame.real_server_status_obj.overall_upload_stats,this.server_status_frame.real_server_status_obj.overall_download_stats,this.server_status_frame.real_server_status_obj.weekly_upload_stats,this.server_status_frame.real_server_status_obj.weekly_download_stats,this.server_status_frame.real_server_status_obj.overall_failed_down_stats,this.server_status_frame.real_server_status_obj.overall_login_stats,this.server_status_frame.real_server_status_obj.overall_unique_login_stats,this.server_status_frame.real_server_status_obj.monthly_stats);
                    }else if(this.receive_prop.getProperty("type").equals("weekly_upload_stats")){
                        //init holder object to remote data
                        this.server_status_frame.real_server_status_obj.weekly_upload_stats=(java.util.Vector)this.receive_prop.get("data");
                        //refresh the GUI part
                        this.server_status_frame.extra_reports_frame.setup_tree(this.server_status_frame.real_server_status_obj.overall_upload_stats,this.server_status_frame.real_server_status_obj.overall_download_stats,this.server_status_frame.real_server_status_obj.weekly_upload_stats,this.server_status_frame.real_server_status_obj.weekly_download_stats,this.server_status_frame.real_server_status_obj.overall_failed_down_stats,this.server_status_frame.real_server_status_obj.overall_login_stats,this.server_status_frame.real_server_status_obj.overall_unique_login_stats,this.server_status_frame.real_server_status_obj.monthly_stats);
                    }
                }//end else
                
            }//end while                
            
        }catch(Exception e){
            // Shows the time and the exception; the session is over once control reaches here.
            this.server_status_frame.status_label1.setText("ERROR:"+new java.util.Date()+"   "+e);
            String errorMsg="";
            try{
                // A null message throws inside its own try and is left out, so only messages
                // actually in progress appear.
                errorMsg=errorMsg+"RECEIVE:"+this.receive_prop.toString();
            }catch(Exception e1){
                //no command at this time
            }
            try{
                errorMsg=errorMsg+"SEND:"+this.send_prop.toString();
            }catch(Exception e1){
                //no command at this time
            }            
            this.server_status_frame.status_label2.setText("ERROR:"+errorMsg);
            // Any exception whose text contains "permission" in any case also triggers the
            // address-mismatch dialog.
            if(e.toString().toUpperCase().indexOf("PERMISSION")>=0){
                javax.swing.JOptionPane.showMessageDialog(this.server_status_frame,"Security Exception! \r\n"+this.the_ip+":"+this.the_port+" does not match web browser http://ip:port/ location.\r\n\r\n"+e, "Alert",javax.swing.JOptionPane.ERROR_MESSAGE);
            }
    	}
        
        //shutdown and remove thread
        try{
            // Each close is in its own try, so a null or already-closed stream does not stop the
            // later closes.
            os.close();
        }catch(Exception e){
            //nothing
        }
        try{
            is.close();
        }catch(Exception e){
            //nothing
        }
        try{
            admin_sock.close();
        }catch(Exception e){
            //nothing
        }
        
        try{
            dsockInput.close();
        }catch(Exception e){
            //nothing
        }
        try{
            dsockOutput.close();
        }catch(Exception e){
            //nothing
        }
        this.os=null;
        this.is=null;
        this.admin_sock=null;
        // Skipped when a quit is already in progress, so quit_server is not entered a second time
        // from here.
        if(server_status_frame.real_server_status_obj.quiting==false){
            this.server_status_frame.quit_server(true);
        }//end if
    }//end run
    
    
    
    //asks for a passive data connection, sends the command that uses it and connects to it
    java.net.Socket pasv_command(String command,InputStream is,OutputStream os)throws Exception{
        // Sends PASV, then waits for the 227 reply that carries the address; any 5xx reply is
        // thrown with its text.
        write_command_admin("PASV",os);
        String data="";
        while(data.startsWith("227 ")==false){
            data=get_command_admin(is);
            if(data.startsWith("5")){
                throw new Exception(data);
            }
        }
        // The text between the first "(" and the first ")" is split on commas. Example:
        // "(h1,h2,h3,h4,195,80)" gives host "h1.h2.h3.h4" and port 195*256+80 = 50000; a reply
        // without parentheses throws out of substring.
        String[] parts=data.substring(data.indexOf("(")+1,data.indexOf(")")).split(",");
        // The transfer command is written before the socket is opened, and the returned socket is
        // already connected; the caller reads any 150 reply itself.
        write_command_admin(command,os);
        return new java.net.Socket(parts[0].trim()+"."+parts[1]+"."+parts[2]+"."+parts[3],Integer.parseInt(parts[4].trim())*256+Integer.parseInt(parts[5].trim()));
    }
    
    
    //only the plain java and server types used by the admin protocol are read back
    private static ObjectInputFilter.Status check_admin_class(ObjectInputFilter.FilterInfo info){
        // The filter is also called for checks that name no class, such as depth or array-length
        // checks; UNDECIDED leaves those to any other filters and to the default.
        Class c=info.serialClass();
        if(c==null){
            return ObjectInputFilter.Status.UNDECIDED;
        }
        // Arrays are judged by their innermost element type, so String[][] is checked as String.
        while(c.isArray()){
            c=c.getComponentType();
        }
        // Arrays of primitives such as int[] or byte[] are always accepted.
        if(c.isPrimitive()){
            return ObjectInputFilter.Status.ALLOWED;
        }
        String name=c.getName();
        //a group comes back as the tree node that holds its name
        if(name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("com.norsalor.") || name.equals("javax.swing.tree.DefaultMutableTreeNode")){
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }
    
    //reads one CRLF terminated line
    public String get_command_admin(InputStream is)throws Exception{
        // Builds the line one byte at a time, each byte taken as one char, and blocks until the
        // buffer ends with CRLF.
        String data="";
        while(data.endsWith(this.CRLF)==false){
            int c=is.read();
            // End of stream throws, so a dropped connection ends a waiting loop instead of
            // spinning on an empty result.
            if(c<0){
                throw new Exception("Connection closed by server.");
            }
            data=data+""+(char)c;
        }
        
        // trim strips the CRLF and any surrounding spaces: "230 ok\r\n" returns "230 ok". Callers
        // test for "230 " with the space, so continuation lines such as "230-..." are skipped.
        data=data.trim();
        return(data);
    }
    
    
    //writes one CRLF terminated line
    public boolean write_command_admin(String data,OutputStream os)throws Exception{
        // Trimming first prevents a doubled terminator when the caller already ended the text with
        // CRLF; the bytes use the platform default charset.
        data=data.trim()+this.CRLF;
        os.write(data.getBytes());
        os.flush();
        return(true);
    }
    
}
