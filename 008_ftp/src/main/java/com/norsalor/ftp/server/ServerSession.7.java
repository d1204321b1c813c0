package com.norsalor.ftp.server;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

// Handlers for deleting, renaming and creating directories, the path helpers, the property
// accessors, and the check that restricts folder commands. Members used here but declared
// elsewhere in the class include:
//   public boolean write_command(String data) throws Exception
//   public boolean write_command(String code, String data) throws Exception
//   public boolean check_access_privs(String the_dir, String command) throws Exception
//   public int get_quota(String the_dir) throws Exception
//   public void set_quota(String the_dir, int quota_val) throws Exception
//   public void setPluginExtraInfo(Properties p)
class ServerSession implements Runnable {
	/*************
     * Properties for client...
     */
    public Properties user = null;
    
    public String   the_command = "";
    public String   the_command_data = "";
    public String   current_user = "";
    
    public File rnfr_file = null;
    
    String CRLF = "\r\n";
    
    public String current_dir = "/";
    
    public boolean not_done = true;
    
    common common_code = new common(false);
    
    ServerStatus server_status_frame = null;
    
    remote_handler rh = null;
    
    public Vector failed_commands = new Vector();
    
    public String do_DELE()	
    	throws Exception
    {
    	
	        String the_dir = fixupDir();
	        
	        if (check_access_privs(the_dir, the_command))	{
	
	        	int quota = get_quota(the_dir);
	        	
		            Properties item = rh.get_item((Vector)user.get("dirs"), the_dir, server_status_frame.redundant_load_list, false, false, 0, current_user);
		            if ((item != null) && (item.getProperty("local", "").equals("false")))	{
		                String data = "";
		                // lets send a NOOP command first...
		                   rh.send_data("NOOP", "200", item.getProperty("root_dir"), item, true, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user);
					
		
	                    rh.write_str("DELE " + last(the_dir) + CRLF, rh.get_os(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));
	                    // Waits only for a "250 " reply; any other reply is read and skipped.
	                    while (!data.startsWith("250 "))	{
	                        data = rh.read_str(rh.get_is(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));
	                    }
	
	                    // -12345 means no quota is kept for this directory. Quota is in KB, so a
	                    // 5000-byte file gives back 4.
	                    if (quota != -12345)
	                    {	
	                    	quota += Integer.parseInt(item.getProperty("size"))/1024;
	                    }
	                    
	                    // The remote server's reply is passed on unchanged.
	                    not_done = write_command(data);
	                    
	                    // The directory cache is replaced so the next listing shows the change.
	                    rh.cache = new dir_cache(rh.caching_ok);
	                    
	                    if (quota != -12345)
	                    	set_quota(the_dir, quota);
	                    
	                    return "";
		            }	else 
		            if (item != null)	{
	                    File temp_item = new File(item.getProperty("real_path"));
	
		                if (temp_item.exists())	{
		                    temp_item.delete();
		                    
		                    // The delete result is ignored, so failure is detected by the file
		                    // still being there.
		                    if (temp_item.exists())	{
		                    	
		                        not_done = write_command("550", "%DELE-error%");
		                        // Each failure stores its time in milliseconds.
		                        this.failed_commands.addElement(String.valueOf(new Date().getTime()));
		                        return "%DELE-error%";
		                    }	else
		                    {
		                    	// The deletion is logged only after the file is confirmed gone.
		                    	BGPluginLogin bgp = new BGPluginLogin();
		                    	this.setPluginExtraInfo(item);
		                    	bgp.logDelCommand(temp_item.getName(), bgp.getRelativePath(item.getProperty("real_path"), temp_item.getName()), user, item);
		                    }
		                    
		                    not_done = write_command("250", "%DELE%");
		                    
		                    rh.cache = new dir_cache(rh.caching_ok);
		                    
		                    if (quota != -12345)
		                    {	
		                    	quota += Integer.parseInt(item.getProperty("size"))/1024;
		                    }
		                    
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
    
    public String do_RNFR()	
    	throws Exception
    {
    	
	        // Cleared first so a failed RNFR never leaves an earlier source for RNTO to act on.
	        rnfr_file = null;
	
	        String the_dir = fixupDir();
	        
	        if (check_access_privs(the_dir, the_command))	{
	            Properties item = rh.get_item((Vector)user.get("dirs"), the_dir, server_status_frame.redundant_load_list, false, false, 0, current_user);
	            if ((item != null) && (item.getProperty("local", "").equals("false")))	{
	                String data = "";
	                rh.write_str("RNFR " + item.getProperty("root_dir") + common_code.last(the_dir) + CRLF, rh.get_os(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));
	
	                while (!data.startsWith("350 "))	{
	                    data = rh.read_str(rh.get_is(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));

	                    if (data.startsWith("5"))	{
	                    	this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                        break;
	                    }
	                }
	
	                if (data.startsWith("350"))	{
	                    // For a remote item this only marks that RNFR succeeded; the rename itself
	                    // happens on the remote server.
	                    rnfr_file = new File(item.getProperty("root_dir"));
	                }
	                not_done = write_command(data);
	                
	                return "";
	            }	else 
	            if (item != null)	{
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
    
    public String do_RNTO()	
    	throws Exception
    {
    	
	        String the_dir = fixupDir();
	        
	        if (check_access_privs(the_dir, the_command) && (common_code.filter_check("R", common_code.last(the_dir), server_status_frame.SG("filename_filters_str"))) )	{
	        	// renaming must keep the extension when that is enforced
	        	if(server_status_frame.BG("disallow_renaming_extension") && (!server_status_frame.BG("disallow_renaming_extension") || 
	        			!(rnfr_file.toString().substring(rnfr_file.toString().lastIndexOf("."))).equals(the_dir.substring(the_dir.lastIndexOf(".")))))
	        	{
	        		not_done = write_command("550", "%RNTO-bad_ext%");
	                this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                
	        		// Every RNTO exit clears rnfr_file, so each rename needs its own RNFR.
	        		rnfr_file = null;
	                return "%RNTO-bad_ext%";
	        	}
	        	
	            // The parent is resolved because the new name does not exist yet.
	            Properties item = rh.get_item_parent((Vector)user.get("dirs"), the_dir);
	            if ((item != null) && (item.getProperty("local", "").equals("false")))	{
	                String data = "";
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


	                // An existing target is refused unless it differs from the source only by
	                // letter case, which lets "a.TXT" be renamed to "a.txt".
	                if (temp_item.exists() && (!rnfr_file.toString().toUpperCase().equals(temp_item.toString().toUpperCase())))	{
	                    not_done = write_command("550", "%RNTO-error%");
	                    this.failed_commands.addElement(String.valueOf(new Date().getTime()));
	                    
	                    rnfr_file = null;
	                    return "%RNTO-error%";
	                }	else	{
		                rnfr_file.renameTo(temp_item);
		                not_done = write_command("250", "%RNTO%");
		                
		                rh.cache = new dir_cache(rh.caching_ok);
	                }
	                
	            	BGPluginLogin bgp = new BGPluginLogin();
	            	
	            	this.setPluginExtraInfo(item);
	            	// Uses rnfr_file for the old name, so the clear must stay after this call.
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
    public String do_MKD()	
    	throws Exception
    {
    	
	        String the_dir = fixupDir();
	        if (check_access_privs(the_dir, the_command))	{
	            // The parent is resolved because the new directory does not exist yet.
	            Properties item = rh.get_item_parent((Vector)user.get("dirs"), the_dir);
	            if ((item != null) && (item.getProperty("local", "").equals("false")))	{
	                String data = "";
	                // before we send this command
	                // we send a NOOP first...
	                   rh.send_data("NOOP", "200", item.getProperty("root_dir"), item, true, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user);
					
	
	                rh.write_str("MKD " + last(the_dir) + CRLF, rh.get_os(item, the_dir, (Vector)user.get("dirs"), server_status_frame.redundant_load_list, false, false, 0, current_user));
	                // Any 2xx reply ends the wait; 4xx and 5xx replies end it too and count as
	                // failures.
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
	
		                if (temp_item.exists())	{
		                    not_done = write_command("451", "%MKD-exists%");
		                    this.failed_commands.addElement(String.valueOf(new Date().getTime()));
		                    return "%MKD-exists%";
		                }
		                temp_item.mkdir();
	
	                // Ownership and mode are set only when the path has no "&" or ";". The array
	                // form of exec runs no shell.
	                if ((item.getProperty("real_path").indexOf("&") < 0) && (item.getProperty("real_path").indexOf(";") < 0))	{
	                    String p = item.getProperty("real_path");
                        // Each step has its own try so one failing command does not stop the rest.
                        // The current user's chown follows the default owner and overrides it.
                        // exec does not wait, so these may still run after the 257 reply.
                        try{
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
    
    public String fixupDir()
    {
        String the_dir = current_dir;
        
        // Any parent-directory or dot-relative form replaces the whole argument with "/", which
        // then resolves to root_dir, so such a path can only land on the user's root, never above
        // it.
        if (the_command_data.indexOf("../") >= 0) the_command_data = "/";
        if (the_command_data.indexOf("..\\") >= 0) the_command_data = "/";
        if (the_command_data.indexOf("/..") >= 0) the_command_data = "/";
        if (the_command_data.indexOf("\\..") >= 0) the_command_data = "/";
        if (the_command_data.startsWith("./")) the_command_data = "/";
        if (the_command_data.startsWith(".\\")) the_command_data = "/";
        if (!the_command_data.equals(""))	{
            if (the_command_data.startsWith("/"))
                the_dir = the_command_data;
            else
                the_dir = the_dir + the_command_data;
            if (the_dir.equals("/"))
                the_dir = SG("root_dir");
            // Absolute paths outside root_dir are rebased under it, compared case-insensitively.
            // Example: root_dir "/srv/u/" and "/docs/a.txt" give "/srv/u/docs/a.txt". A relative
            // argument is appended to current_dir, so current_dir must end in "/"; an empty
            // argument returns current_dir unchanged.
            if (the_dir.toUpperCase().startsWith("/") && (!the_dir.toUpperCase().startsWith(SG("root_dir").toUpperCase())))	{
                the_dir = SG("root_dir") + the_dir.substring(1);
            }
        }
        return the_dir;
    }


    /**
     * The search starts one before the end so a trailing slash stays. Example: "/a/b/" gives "b/",
     * "/a/b" gives "b", and "" gives "".
     */
    public String last(String item)	{
        item = item.substring(item.lastIndexOf("/", item.length()-2)+1);
        return item;
    }
    public String cut(String item)
    {
        // An empty string makes substring throw, and it is returned unchanged.
        try	{ item = item.substring(0, item.length()-1);
        } catch(Exception e) {}
        return item;
    }

    /**
     * Example: "/a/b/" gives "/a/", and "/" is returned as is.
     */
    public String all_but_last(String item)    {
        if (!item.equals("/"))    {
            item = item.substring(0, item.lastIndexOf("/", item.length()-2)+1);
        }
        return item;
    }


    /**
     * Returns 0 when the property is missing or not a number.
     */
    public int IG(String data)	{
        int x = 0;
        try	{
            x = Integer.parseInt(user.getProperty(data));
        }
        catch(Exception e)	{}
        return x;
    }

    public String SG(String data)	{
        String return_data = "";
        try	{
            // A missing key returns null. The "/" fallback for root_dir applies only when the
            // lookup throws, as with no user loaded.
            return_data = user.getProperty(data);
        }	catch(Exception e) {
            if (data.equals("root_dir"))
                return_data = "/";
        }
        return return_data;
    }

    public boolean BG(String data)	{
        boolean test = false;
        try	{
            // A missing property throws here and is read as false, so only "true" gives true.
            test = (user.getProperty(data)).equals("true");
        }	catch(Exception e) {}
        return test;
    }

    public int[] get_pasv_range() {
        int[] pasv_range = new int[2];

        String pasv_ports = server_status_frame.SG("pasv_ports").trim();

        int min_pasv_port = 1025;
        int max_pasv_port = 65535;

        // "low-high" is used when there is no comma and the dash is not first; otherwise
        // "low,high" is expected. Example: "30000-30100" gives {30000, 30100}. A value with
        // neither separator throws from substring.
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
    
    public boolean restrictAccess(String the_command, String the_command_data)
    {
    	boolean restrictAccess = false;
    	boolean replied = false;
    	
        try
        {
        	// Users without full folder rights are always refused MKD and RMD, plus their X forms.
        	// RNFR and RNTO are refused only when the path names an existing directory, so file
        	// renames still pass.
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
		            // fixupDir reads the session's the_command_data field, not the parameter of
		            // the same name.
		            String the_dir = fixupDir();
		            Properties item = rh.get_item((Vector)user.get("dirs"), the_dir, server_status_frame.redundant_load_list, false, false, 0, current_user);
	            	if (item != null)	{
	                       File temp_item = new File(item.getProperty("real_path"));
	                       if (temp_item != null && temp_item.isDirectory())
	                       {
	                    	   if(the_command.equals("RNFR"))
	                    		   msg = "%RNFR-bad%";
	                    	   else if(the_command.equals("RNTO"))
	                    		   msg = "%RNTO-bad%";
	                       }
	            	}
        		}
        		
        		// An empty msg means the command is allowed and nothing was sent.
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
        	// Any exception refuses the command. A 550 is sent unless one already went out, with
        	// XMKD and XRMD reported under MKD and RMD.
        	restrictAccess = true;
        	if (!replied)
        	{
        		try
        		{
        			String cmd = the_command.equals("XMKD") ? "MKD" : (the_command.equals("XRMD") ? "RMD" : the_command);
        			not_done = write_command("550", "%" + cmd + "-bad%");
        			this.failed_commands.addElement(String.valueOf(new Date().getTime()));
        		}
        		catch(Exception ee) {}
        	}
        }
        // True means the command was refused and already answered.
        return restrictAccess;
    }
    
}
