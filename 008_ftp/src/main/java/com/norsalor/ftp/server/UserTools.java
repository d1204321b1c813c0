/*
 * Manages FTP user records and the directory listings built from them. Records are Properties read
 * and written through plugin under server_path; some writes and lookups instead, when fake_server
 * is set, append request Properties to client_queue, poll user_manager_incoming_queue for the
 * reply and keep it in cache until the next remote write. A setting may defer to the user's group:
 * plain values carry an "i*" prefix and lists carry inherit_<name>="1". inherit_value and
 * inherit_obj resolve these by reading the group as another user record, and they recurse while
 * the group defers too. get_local_list either lists the real file system or, for a group member,
 * builds a virtual listing from the group's sorted dirs through remote_lister.
 */
package com.norsalor.ftp.server;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class UserTools
{
	/**
	 * Supplies password decoding, OS detection and string replacement for the methods below.
	 */
	common2 common_code = new common2(false);
    /**
     * Appended to legacy ip_list text in inherit_obj before it is tokenised.
     */
    String CRLF = "\r\n";

	/**
	 * Base directory of the user store; get_real_user_time_index builds server_path + "users_" +
	 * server + "/" from it, and every plugin call receives it.
	 */
	String server_path = "./";
	/**
	 * When true, set_user, put_in_user and the group lookup in get_local_list use the queues below
	 * instead of plugin; every other reader here still calls plugin directly.
	 */
	boolean fake_server = false;
	
	/**
	 * Server name used by set_user and put_in_user, which take no server argument; setServer
	 * replaces it.
	 */
	String server = "lookup_21";
	/**
	 * Holds remote replies under "user_<name>" and "group_<name>"; remote_put_user replaces it
	 * with an empty table after every write so later reads fetch fresh data.
	 */
	Properties cache = new Properties();
	
    /**
     * Outgoing request list shared with the caller; the remote methods here only append to it.
     */
    Vector client_queue = null;
    /**
     * remote_get_user and remote_get_group poll this table for a reply under the same key they
     * cache by, and remove the reply once read.
     */
    public  Properties user_manager_incoming_queue = new Properties();
    
        /**
         * Declared before remote_lister because field initialisers run in textual order, so the
         * lister receives this buffer rather than null.
         */
        public StringBuffer remoteActivity = new StringBuffer();
    /**
     * Builds virtual listings; get_local_list swaps its dir_cache around each group listing.
     */
    remote_handler remote_lister = new remote_handler(remoteActivity, false);
    
           /**
            * The same list object goes to every get_listing call and is never replaced here.
            */
           Vector redundant_load_list = new Vector();
           
    public UserTools(String the_server_path, Vector new_client_queue, boolean new_fake_server)
    {
    	server_path = the_server_path;
    	client_queue = new_client_queue;
    	fake_server = new_fake_server;
    }
    
    public void setServer(String the_server)
    {
    	server = the_server;
    }
    
    /**
     * Returns the decoded password only when the record exists and its irc_pass is something other
     * than "false"; a missing user, or an irc_pass that is missing or "false", yields "".
     */
    public String get_user_password(String server, String username)
    {
        plugin yoda = new plugin();

        //see if user exists
        Properties the_user = yoda.read_user_no_cache(server, username, 0, server_path);
        if(the_user == null) //user not found
        	return "";

        if(the_user.getProperty("irc_pass", "false").equals("false"))
        	return "";
        else
        	return common_code.decode_pass(the_user.getProperty("password"));
    }
    
    /**
     * The record is stored under the field server, and any exception from the write is swallowed,
     * so the caller never learns of a failed save.
     */
    public void set_user(String username, Properties the_user, int index)
    {
    	plugin yoda = new plugin();
    	try
    	{
	        if(fake_server)
	        	remote_put_user(server, username, the_user, index);
	        else
	            yoda.write_user(server, username, index, the_user, server_path);
    	}
        catch(Exception e)
        {
        }    	
    }
    
    
    /**
     * Always deletes through the local plugin, even when fake_server is set.
     */
    public void delete_user(String server, String username)
    {
        plugin yoda = new plugin();
        yoda.delete_user(server, username, server_path);
    }    
    
    /**
     * Walks index downward until root_user_file + index + ".XML" exists and returns that index.
     * Example: start 5 with files for 0 to 3 only; 5 and 4 are missing, 3 exists, result 3. If no
     * file exists at or below the start, index reaches -1 and the loop stops, so -1 is returned;
     * an exception returns 0.
     */
    public int get_real_user_time_index(String the_server, String username, int index)
    {
    	plugin yoda = new plugin();
    	
    	String root_user_file = yoda.get_path_to_user(server_path + "users_" + the_server + "/", username);
        try
        {
	    	File load_file = new File("1");
			do
	    	{
			    String user_file = root_user_file + index + ".XML";
				
			    load_file = new File(user_file);
			    if(!load_file.exists())
			    {
			    	index--;
			    }
			    else
			    {
			    	break;
			    }
			    
			    if(index < 0)
			    	break;
	    	}while(true);
        }
        catch(Exception e)
        {
        	index = 0;
        }
       	
    	return index;
    }
    
    /**
     * Returns the record with every known setting resolved through the group chain by
     * turn_off_inherit_all, or null if the user cannot be read.
     */
    public Properties get_user(String the_server, String username, int index)
    {
        plugin yoda = new plugin();

        Properties the_user = yoda.read_user(the_server, username, index, server_path);
        if(the_user == null)
        	return null;
        
        turn_off_inherit_all(the_user, index, the_server, server_path, yoda);
        
    	return the_user;
    }
    
    /**
     * Exceptions from the lister propagate to the caller.
     */
    public Vector get_virtual_list(String username, String path, Vector users_dir_list) throws Exception
    {
    	Vector listing = new Vector();
    	remote_lister.get_listing(listing, users_dir_list, path, redundant_load_list, false, false, 0, username);
    	
    	return listing;
    }
    
    /**
     * For a group member, path is replaced by get_real_local_path_str and the listing is virtual,
     * built from the group's dirs. Otherwise path is listed on disk and needs a trailing
     * separator, since entries are opened as path + name. Failures inside either listing step give
     * an empty or partial list rather than an exception.
     */
    public Vector get_local_list(String the_server, String path, String username, int index, String get_real_local_path_str)
    {
    	plugin yoda = new plugin();
    	Vector the_list = new Vector();
        String group = "";
        if(fake_server)
        	group = remote_get_group(the_server, username);
        else
        	group = yoda.get_group(the_server, username, server_path);
        //check for group membership, replace local virtual file system
        if(!group.equals(""))
        {
            //get group
        	path = get_real_local_path_str;
            // The group is read as a user record under its own name, and get_user_inherits
            // resolves its values through that group's own group, if any.
            Properties temp_dirs = get_user_inherits(the_server, group, index);
            if(temp_dirs == null)
            	temp_dirs = new Properties();
            if(temp_dirs.get("dirs") == null)
            	temp_dirs.put("dirs", new Vector());
                
            // Replacing the lister's dir_cache before and after building means entries cached for
            // another user or group are neither used here nor left for the next call.
            remote_lister.cache = null;
            remote_lister.cache = new dir_cache(remote_lister.caching_ok);
            // Orders the group's dirs in place before listing; see sort_all_dir_items.
            sort_all_dir_items((Vector)temp_dirs.get("dirs"));
            try
            {
        		the_list = get_virtual_list(username, path, (Vector)temp_dirs.get("dirs"));
            }
            catch(Exception e)
            {
            	the_list = new Vector();
            }
            remote_lister.cache = null;
            remote_lister.cache = new dir_cache(remote_lister.caching_ok);
        }
        else
        {
            try
            {
	            File dir = new File(path);
	            String[] item_list = dir.list();
	            
	            // One slot per probed drive; the loop below probes 25 values of x, so 26 slots
	            // suffice.
	            String[] temp_dir_list = new String[26];
	            int dir_list_len = 0;
	            if(path.equals("/") && common_code.machine_is_windows())
	            {
	                //grab normal windows physical drive listing
	            	File test_drive = null;
	            	// (char)(x + 65 + 32) is a lower-case letter: x = 2 gives 99, 'c', and x = 25
	            	// gives 'z'; each existing drive is listed as e.g. "c:\".
	            	for(int x = 2; x <= 26; x++)
	            	{
	            		test_drive = new File("/" + ((char)(x+65 + 32)) + ":\\/");
	            		if(test_drive.exists())
	            		{
	                		temp_dir_list[dir_list_len] = (((char)(x+65 + 32)) + ":\\");
	                		dir_list_len++;
	            		}
	            	}
	            	
	            	item_list = new String[dir_list_len];
	            	for(int x = 0; x < dir_list_len; x++)
	            		item_list[x] = temp_dir_list[x];
	            }
	            //x wants to see localhost in root to access local drives
	            else if(path.equals("/") && common_code.machine_is_x())
	            {
	                //grab local harddrive item
	                File test_drive = new File("/Volumes/");
	                // File.list returns null when /Volumes cannot be read, so an empty array keeps
	                // the loop below working.
	                String[] other_volumes = test_drive.list();
	                if(other_volumes == null)
	                	other_volumes = new String[0];
	                
	            	item_list = new String[other_volumes.length + 1];
	            	item_list[0] = "localhost";
	            	for(int x = 0; x < other_volumes.length; x++)
	            	{
	            		item_list[x + 1] = other_volumes[x];
	            	}
	            }
	            else if(path.equals("/") && !common_code.machine_is_mac())
	            {
	                //unix root is listed as is
	            } 
            
                // If dir.list() returned null because path is not a readable directory, this
                // throws and the catch leaves the list empty.
                for(int x = 0; x < item_list.length;x++)
                {
                	Properties item = new Properties();
                	File test = new File(path + item_list[x]);
                	item.put("name", item_list[x]);
                	// The name is compared upper-cased, so .DS_Store in any case is skipped.
                	if(item_list[x].toUpperCase().equals(".DS_STORE")) //no DS_Stores here
                		continue;
                	
                	item.put("type", "FILE");
                	// At "/" every entry is marked DIR, including drive strings and volume names
                	// whose test File is built as "/" + name.
                	if(test.isDirectory() || path.equals("/")) //virtual means / = directories only
                		item.put("type", "DIR");
                	the_list.addElement(item);
                }
             } catch(Exception e)
             {
             }            
         }
        //sort items
        do_sort(the_list, "name");
         
        return the_list;
    }    

	public void do_sort(Vector listing, String sort_type)
	{
		// Overwrites the argument, so every call runs the "type" ordering below whatever sort_type
		// was passed.
		sort_type = "type";
	    if(sort_type.equals("name"))
	    {
	        // Exchange sort: each smaller name found at or after x is swapped into x, so x ends
	        // holding the smallest remaining name. Every entry needs a "name".
	        for(int x = 0; x < listing.size(); x++)
	        {
	            Properties item = (Properties)listing.elementAt(x);
	            for(int xx = x; xx < listing.size(); xx++)
	            {
	                Properties item2 = (Properties)listing.elementAt(xx);
	                if((item2.getProperty("name").toUpperCase().compareTo(item.getProperty("name").toUpperCase()) < 0))
	                {
	                    listing.setElementAt(item2, x);
	                    listing.setElementAt(item, xx);
	                    item = item2;
	                }
	            }
	        }
	    }
	    else if(sort_type.equals("type"))
	    {
	        // First pass moves directories forward: a DIR at xx is swapped into x when its name
	        // sorts first or the holder at x is a FILE. Example: [FILE b, DIR z, DIR a] becomes
	        // [DIR a, FILE b, DIR z] after x = 0, then [DIR a, DIR z, FILE b] after x = 1. Every
	        // entry needs "type" and "name".
	        for(int x = 0; x < listing.size(); x++)
	        {
	            Properties item = (Properties)listing.elementAt(x);
	            for(int xx = x; xx < listing.size(); xx++)
	            {
	                Properties item2 = (Properties)listing.elementAt(xx);

	                //dir must go before file and in alphebetical
	                if(item2.getProperty("type").equals("DIR"))
	                    if((item2.getProperty("name").toUpperCase().compareTo(item.getProperty("name").toUpperCase()) < 0) || item.getProperty("type").equals("FILE"))
	    	                {
	    	                    listing.setElementAt(item2, x);
	    	                    listing.setElementAt(item, xx);
	    	                    item = item2;
	    	                }
	            }
	        }
	        // Second pass works only from FILE positions; since all directories now come first, it
	        // orders the files by name without moving a directory.
	        for(int x = 0; x < listing.size(); x++)
	        {
	            Properties item = (Properties)listing.elementAt(x);
	            if(item.getProperty("type").equals("FILE"))
		            for(int xx = x; xx < listing.size(); xx++)
		            {
		                Properties item2 = (Properties)listing.elementAt(xx);
		
		                //files in alphebetical order
		                if(item2.getProperty("name").toUpperCase().compareTo(item.getProperty("name").toUpperCase()) < 0)
		                {
		                    listing.setElementAt(item2, x);
		                    listing.setElementAt(item, xx);
		                    item = item2;
		                }
		            }
	        }
	    }		
	}
    
    /**
     * Writes each setting back as a concrete value, using the given default when the key is
     * absent. Each setting has its own try, so an exception while resolving one key leaves only
     * that key unchanged and the rest still resolve.
     */
    public void turn_off_inherit_all(Properties item, int index, String the_server, String the_path, plugin yoda)
    {
    	try
    	{
    		item.put("root_dir", inherit_value(item, "root_dir", "/", index, the_server, the_path, yoda));
       	}
        catch(Exception e)
        {}
        try
        {
        	item.put("max_logins", inherit_value(item, "max_logins", "0", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}        
        try
        {
        	item.put("max_logins_ip", inherit_value(item, "max_logins_ip", "0", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}
        try
        {
        	item.put("irc_pass", inherit_value(item, "irc_pass", "false", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}
        try
        {
        	item.put("dir_calc", inherit_value(item, "dir_calc", "false", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}
        try
        {
        	item.put("logins_ip_auto_kick", inherit_value(item, "logins_ip_auto_kick", "true", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}        
        try
        {
        	item.put("max_login_time", inherit_value(item, "max_login_time", "0", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}        
        try
        {
        	item.put("purge_partial_days", inherit_value(item, "purge_partial_days", "0", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}
        
        try
        {
        	item.put("purge_partial_delete", inherit_value(item, "purge_partial_delete", "true", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}      
        
        try
        {
        	item.put("purge_partial_move_to", inherit_value(item, "purge_partial_move_to", "", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}
        
        try
        {
        	item.put("purge_days", inherit_value(item, "purge_days", "0", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}
        
        try
        {
        	item.put("purge_delete", inherit_value(item, "purge_delete", "true", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}      
        
        try
        {
        	item.put("purge_move_to", inherit_value(item, "purge_move_to", "", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}
        
        try
        {
        	item.put("max_idle_time", inherit_value(item, "max_idle_time", "10", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}                                                        

        try
        {
        	item.put("ignore_max_logins", inherit_value(item, "ignore_max_logins", "false", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}        
        try
        {
        	item.put("speed_limit_upload", inherit_value(item, "speed_limit_upload", "0", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}
        try
        {
        	item.put("speed_limit_download", inherit_value(item, "speed_limit_download", "0", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}                
        try
        {
        	item.put("ratio", inherit_value(item, "ratio", "0", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}
        try
        {
        	item.put("ratio_field_permanent", inherit_value(item, "ratio_field_permanent", "false", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}
        try
        {
        	item.put("account_expire", inherit_value(item, "account_expire", "0", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}          
        try
        {
        	item.put("max_download_amount", inherit_value(item, "max_download_amount", "0", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}            
        try
        {
        	item.put("min_download_speed", inherit_value(item, "min_download_speed", "0", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}            
        
        try
        {
        	item.put("time", inherit_value(item, "time", "A00:00,24:00", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}            
        
        try
        {
        	item.put("welcome_message", inherit_value(item, "welcome_message", "", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}            

        try
        {
        	item.put("day_of_week_allow", inherit_value(item, "day_of_week_allow", "1234567", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}  
        
        try
        {
        	item.put("macbinary_enabled", inherit_value(item, "macbinary_enabled", "false", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}          
        
        try
        {
        	item.put("macbinary_always_enabled", inherit_value(item, "macbinary_always_enabled", "false", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}              
        try
        {
        	item.put("partial_download", inherit_value(item, "partial_download", "false", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}        
       	try
        {
        	item.put("site", inherit_value(item, "site", "", index, the_server, the_path, yoda));
        }
        catch(Exception e)
        {}
        
       	//inherit_email_event, email_event
        try
        {
            // inherit_obj returns a copy of the resolved list, or null when the key is absent
            // anywhere it looks, so an empty list stands in.
            Vector email_event = (Vector)inherit_obj(item, "email_event", index, the_server, the_path, yoda);
            if(email_event == null)
            	email_event = new Vector();
            item.put("email_event", email_event);
        }
        catch(Exception e)
        {
        }
        // The list is now held in this record, so the flag is set to "0" and later inherit_obj
        // calls on the record read its own copy.
        try
        {
        	item.put("inherit_email_event", "0");
        }
        catch(Exception e)
        {
        }   
        

        try
        {
            Vector ip_list = (Vector)inherit_obj(item, "ip_restrictions", index, the_server, the_path, yoda);
            if(ip_list == null)
            {
                ip_list = new Vector();
                Properties new_prop = new Properties();
                new_prop.put("type", "A");
                new_prop.put("start_ip", "0.0.0.0");
                new_prop.put("stop_ip", "255.255.255.255");
                ip_list.addElement(new_prop);
            }
            
            item.put("ip_restrictions", ip_list);
        }
        catch(Exception e)
        {
        }
        try
        {
        	item.put("inherit_ip_restrictions", "0");
        }
        catch(Exception e)
        {
        }           
        
       
        try
        {
        	// Same resolution for dirs; an absent list becomes empty and inherit_dirs is set to
        	// "0" below.
        	Vector dir_list = (Vector)inherit_obj(item, "dirs", index, the_server, the_path, yoda);
        	if(dir_list == null)
        		dir_list = new Vector();
        	
        	item.put("dirs", dir_list);
        }
        catch(Exception e)
        {
        }     
        try
        {
        	item.put("inherit_dirs", "0");
        }
        catch(Exception e)
        {
        }           
    }

    /*
     * Values prefixed with "i*" are resolved through the user's group in one
     * loop over all properties; the "i*" prefix is kept on such values.
     */
    public Properties get_user_inherits(String the_server, String username, int index)
    {
        // Only keys present in the record are visited, and the inherit_* flags are left as they
        // are, unlike turn_off_inherit_all. Example: max_logins "i*5" with the group holding "10"
        // is stored as "i*10". An exception stops the loop, and the record is returned with only
        // the keys visited so far resolved.
        plugin yoda = new plugin();

        Properties the_user = yoda.read_user(the_server, username, index, server_path);
        if(the_user == null)
        	return null;
        
        try
        {
	        Enumeration the_list = the_user.propertyNames();
	        while(the_list.hasMoreElements())
	        {
	            String cur = the_list.nextElement().toString();
	            if(cur.equals("dirs"))
	            {
	            	Vector dir_list = (Vector)inherit_obj(the_user, "dirs", index, the_server, server_path, yoda);
	            	if(dir_list == null)
	            		dir_list = new Vector();
	            	
	            	the_user.put("dirs", dir_list);
	            }
	            else if(cur.equals("inherit_dirs"))
	            {
	            	//dont touch
	            }
	            //email_event - inherit_email_event
	            else if(cur.equals("email_event"))
	            {
	                Vector email_event = (Vector)inherit_obj(the_user, "email_event", index, the_server, server_path, yoda);
	                if(email_event == null)
	                	email_event = new Vector();
	                the_user.put("email_event", email_event);
	            }
	            else if(cur.equals("inherit_email_event"))
	            {
	                //do nothing as this is changed only by setting the above directly
	            }

	            //ip_restrictions - inherit_ip_restrictions
	            else if(cur.equals("ip_restrictions"))
	            {
	                Vector ip_list = (Vector)inherit_obj(the_user, "ip_restrictions", index, the_server, server_path, yoda);
	                if(ip_list == null)
	                {
	                    ip_list = new Vector();
	                    Properties new_prop = new Properties();
	                    new_prop.put("type", "A");
	                    new_prop.put("start_ip", "0.0.0.0");
	                    new_prop.put("stop_ip", "255.255.255.255");
	                    ip_list.addElement(new_prop);
	                }
	                the_user.put("ip_restrictions", ip_list);
	            }                
	            else if(cur.equals("inherit_ip_restrictions"))
	            {
	                //do nothing as this is changed only by setting the above directly
	            }	
	            else
	            {
	            	String add_str = "";
	            	if(the_user.getProperty(cur, "").startsWith("i*"))
	            		add_str = "i*";
	            	// The prefix is re-added only when the stored value had it, so the record
	            	// shows the resolved value while still marked as inherited.
	            	the_user.put(cur, add_str + inherit_value(the_user, cur, "", index, the_server, server_path, yoda));
	            }
	      }
        }
        catch(Exception e)
        {
        }
        
        return the_user;
    }
    
    /**
     * Outside a group the record's own value, or the default, is returned without its "i*" prefix.
     * Inside a group an "i*" value is replaced by the group's value, and the lookup recurses while
     * that is also "i*". Example: the user holds "i*", group G holds "i*", and G's group H holds
     * "3", giving "3". Each step continues from the record's own "username" value.
     */
    public String inherit_value(Properties item, String value, String default_value, int index, String the_server, String the_path, plugin yoda)
    {
        if(yoda.get_group(the_server, item.getProperty("username"), the_path).equals(""))
        {
        	//in no group, return own value
            String val = item.getProperty(value, default_value);
            if(val.startsWith("i*"))
                val = val.substring(2);
            
            return val;
        }
        else
        {
            //in a group so return group values unless group value is also inherit
            if(item.getProperty(value, default_value).startsWith("i*"))
            {
                // The group is read as a user record under the group's name at the same index.
                Properties inherit_item = get_prop(yoda.get_group(the_server, item.getProperty("username"), the_path), index, the_server, the_path, yoda);
                if(inherit_item.getProperty(value, default_value).startsWith("i*"))
                {
                    return inherit_value(inherit_item, value, default_value, index, the_server, the_path, yoda);
                }
                else
                {
                    return inherit_item.getProperty(value, default_value);
                }
            }
            else
            {
                //own value is not inherited so just return it
                return item.getProperty(value, default_value);
            }
        }    	
    }
    
    /**
     * Sets key to val in record 0 and, unless record 0's by_time is "false", in every index up to
     * 95, writing each back before reading the next. by_time is read after the put, so setting
     * by_time itself decides whether later indexes are touched. A null record makes the put throw,
     * and the catch ends the loop with the earlier indexes already written.
     */
    public void put_in_user(String username, String key, String val)
    {
    	plugin yoda = new plugin();
    	
    	try
    	{
    		for(int x = 0; x < 96; x++)
	       	{
	    	   	Properties the_user = null;
	
	    	   	// In remote mode each remote_put_user empties the cache, so every pass requests
	    	   	// its record afresh instead of reusing index 0's.
	    	   	if(fake_server)
	    	   		the_user = remote_get_user(server, username, x);
	    	   	else
	    	   		the_user = yoda.read_user_no_cache(server, username, x, server_path);
	
	    	   	the_user.put(key, val);
	    	   	
		        if(fake_server)
		        	remote_put_user(server, username, the_user, x);
		        else
		            yoda.write_user(server, username, x, the_user, server_path);
		        
			    if(x == 0 && the_user.getProperty("by_time", "false").equals("false"))
			    	break; //not by time so one time user
	       	}
    	}
        catch(Exception e)
        {
        }
    }
    
    /**
     * The cache key holds only the name, so a cached record is returned for any index. On a miss
     * the request is queued and the thread sleeps in 100 ms steps until a reply appears; the wait
     * has no limit.
     */
    public Properties remote_get_user(String the_server, String name, int index)
    {
        if(cache.get("user_" + name) == null)
        {
    	    Properties send_prop = new Properties();
    	    send_prop.put("type", "get_user");
    	    send_prop.put("server", the_server);
    	    send_prop.put("user", name);
    	    send_prop.put("index", String.valueOf(index));
    	    client_queue.addElement(send_prop);
    
	    	while((user_manager_incoming_queue.get("user_" + name) == null))
		    {
		    	try{Thread.sleep(100);}catch(Exception e){}
	        }
	    	
	    	Properties the_user = (Properties)user_manager_incoming_queue.get("user_" + name);
	    	// Removing the reply makes a later request for the same name wait for a new one rather
	    	// than reread this one.
	    	user_manager_incoming_queue.remove("user_" + name);
	    	
	    	cache.put("user_" + name, the_user);
	    	return the_user;    	
        }
        else
        {
        	return (Properties)cache.get("user_" + name);
        }
    }
    
    /**
     * Same request-and-poll pattern as remote_get_user, keyed "group_<name>"; the reply is kept in
     * its string form.
     */
    public String remote_get_group(String the_server, String name)
    {
        if(cache.get("group_" + name) == null)
        {
    	    Properties send_prop = new Properties();
    	    send_prop.put("type", "get_group");
    	    send_prop.put("server", the_server);
    	    send_prop.put("name", name);
    	    client_queue.addElement(send_prop);
    
	    	while((user_manager_incoming_queue.get("group_" + name.toString()) == null))
		    {
		    	try{Thread.sleep(100);}catch(Exception e){}
	        }
	    	
	    	String group = user_manager_incoming_queue.get("group_" + name.toString()).toString();
	    	user_manager_incoming_queue.remove("group_" + name);
	    	
	    	cache.put("group_" + name, group);
	    	return group;    	    
        }
        else
        {
        	return cache.get("group_" + name).toString();
        }
    }   
    /**
     * Queues the write without waiting for any reply, then drops every cached user and group so
     * later reads go back to the queue. The request holds the caller's record object itself.
     */
    public void remote_put_user(String the_server, String name, Properties the_user, int index)
    {
	    Properties send_prop = new Properties();
	    send_prop.put("type", "write_user");
	    send_prop.put("server", the_server);
	    send_prop.put("user", name);
	    send_prop.put("index", String.valueOf(index));
	    send_prop.put("data", the_user);

	    client_queue.addElement(send_prop);
	    
	    cache = null;
	    cache = new Properties();
	    
    }        
    
    /**
     * Group settings live in an ordinary user record named after the group, so this reads that
     * record.
     */
    public Properties get_prop(String name, int index, String the_server, String the_path, plugin yoda)
    {
        Properties item = null;
        item = yoda.read_user(the_server, name, index, the_path);
        
        return item;
    }

    /**
     * First converts a legacy "ip_list" string into ip_restrictions on the record itself,
     * whichever name is requested. The list then comes from the record, or from its group when
     * inherit_<name> is "1", recursing while the group's flag is also "1". The copy comes from
     * dirs_clone, which yields null when the key is absent.
     */
    public Object inherit_obj(Properties item, String name, int index, String the_server, String the_path, plugin yoda)
    {
        //convert old ip lists into new format
        if(item.get("ip_list") != null)
        {
            String ips = item.getProperty("ip_list").trim() + CRLF;
            ips = common_code.replace_str(ips, "\r", "~");
            ips = common_code.replace_str(ips, "i*", "");
            StringTokenizer get_em = new StringTokenizer(ips, "~");
            int num_to_do = get_em.countTokens();
            
            Vector ip_list = new Vector();
            try
            {
	            // The final token trims to "" and charAt(0) throws, so the catch ends the loop
	            // with every earlier entry kept; a malformed entry ends it the same way.
	            for(int x = 0; x < num_to_do; x++)
	            {
	                String ip_str = get_em.nextToken().trim();
	                Properties ip_data = new Properties();
	                ip_data.put("type", String.valueOf(ip_str.charAt(0)));
	                ip_data.put("start_ip", ip_str.substring(1, ip_str.indexOf(",")));
	                ip_data.put("stop_ip", ip_str.substring(ip_str.indexOf(",") + 1));
	                ip_list.addElement(ip_data);
	            }
            }
            catch(Exception e)
            {
            }
            
            item.put("ip_restrictions", ip_list);
            item.remove("ip_list");
        }
        if(yoda.get_group(the_server, item.getProperty("username"), the_path).equals(""))
        {
            return dirs_clone((Vector)item.get(name));
        }
        else
        {
            if(item.getProperty("inherit_" + name, "0").equals("1"))
            {
                Properties inherit_item = get_prop(yoda.get_group(the_server, item.getProperty("username"), the_path), index, the_server, the_path, yoda);
                if(inherit_item.getProperty("inherit_" + name, "0").equals("1"))
                {
                    return dirs_clone((Vector)inherit_obj(inherit_item, name, index, the_server, the_path, yoda));
                }
                else
                {
                    return dirs_clone((Vector)inherit_item.get(name));
                }
            }
            else
            {
                return dirs_clone((Vector)item.get(name));
            }
        }
    } 
    
    /**
     * Copies the vector and replaces each entry with its clone, so callers can edit entries
     * without changing the source record. Hashtable.clone is shallow, so values inside each entry
     * stay shared, except RD sub-items. A null listing throws at the clone and null is returned; a
     * later failure returns the copy with the entries cloned so far.
     */
    public Vector dirs_clone(Vector listing)
    {
        try
    	{
        	listing = (Vector)listing.clone();
	        for(int x = 0; x < listing.size(); x++)
	        {
	            Properties item = (Properties)listing.elementAt(x);
	            item = dir_item_clone(item);
	            listing.setElementAt(item, x);
	        }
    	}
        catch(Exception e)
        {
        }
        
        return listing;
    }
    
    /**
     * "RD" entries also get their more_items list copied one level deep; other entries are plain
     * shallow clones.
     */
    public Properties dir_item_clone(Properties item)
    {
        item = (Properties)item.clone();
        if(item.getProperty("type", "").equals("RD"))
        {
            clone_all_more_items(item);
        }
        return item;
    }
    
    /**
     * more_items must be present; otherwise cloning null throws to the caller.
     */
    public void clone_all_more_items(Properties item)
    {
        Vector listing = (Vector)item.get("more_items");
        listing = (Vector)listing.clone();
        for(int x = 0; x < listing.size(); x++)
        {
            Properties item2 = (Properties)listing.elementAt(x);
            item2 = (Properties)item2.clone();
            listing.setElementAt(item2, x);
        }
        item.put("more_items", listing);        
    }
    
    /**
     * The clone is taken before more_items is set, and its own more_items is then blanked to "",
     * so the new single-entry list does not contain the item itself.
     */
    public void add_more_items_to_item(Properties item)
    {
        Properties item2 = (Properties)item.clone();
        item2.put("more_items", "");
        Vector listing = new Vector();
        listing.addElement(item2);
        item.put("more_items", listing);
    }
    
    /**
     * An item without more_items is left unchanged.
     */
    public void update_all_more_item_dirs(Properties item, String the_dir)
    {
        Vector listing = (Vector)item.get("more_items");
        if(listing != null)
        {
            for(int x = 0; x < listing.size(); x++)
            {
                Properties item2 = (Properties)listing.elementAt(x);
                item2.put("dir",the_dir);
            }
        }
    }
    
    /**
     * Three passes order the list in place: type "R" entries first, then that block by descending
     * "dir" length, then the rest the same way. Example: dirs "/a/" and "/a/b/" end as "/a/b/",
     * "/a/". Every entry needs "type" and "dir"; get_local_list calls this outside its try, so a
     * missing one throws to that caller.
     */
    public void sort_all_dir_items(Vector listing)
    {
        // Any R found at or after x is swapped into x, so x ends holding an R whenever one
        // remains; this moves all R entries ahead of the others.
        for(int x = 0; x < listing.size(); x++)
        {
            Properties item = (Properties)listing.elementAt(x);
            for(int xx = x; xx < listing.size(); xx++)
            {
                Properties item2 = (Properties)listing.elementAt(xx);
                if(item2.getProperty("type").equals("R"))
                {
                    listing.setElementAt(item2, x);
                    listing.setElementAt(item, xx);
                    item = item2;
                }
            }
        }
        // The breaks at the first non-R entry keep this pass inside the leading R block.
        for(int x = 0; x < listing.size(); x++)
        {
            Properties item = (Properties)listing.elementAt(x);
            if(item.getProperty("type").equals("R"))
            {
                for(int xx = x; xx < listing.size(); xx++)
                {
                    Properties item2 = (Properties)listing.elementAt(xx);
                    if(item2.getProperty("type").equals("R"))
                    {
                        if(item2.getProperty("dir").length() > item.getProperty("dir").length())
                        {
                            listing.setElementAt(item2, x);
                            listing.setElementAt(item, xx);
                            item = item2;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
            else
            {
                break;
            }
        }
        // With all R entries already in front, this orders the remaining entries by dir length,
        // longest first.
        for(int x = 0; x < listing.size(); x++)
        {
            Properties item = (Properties)listing.elementAt(x);
            if(!item.getProperty("type").equals("R"))
            {
                for(int xx = x; xx < listing.size(); xx++)
                {
                    Properties item2 = (Properties)listing.elementAt(xx);
                    if(item2.getProperty("dir").length() > item.getProperty("dir").length())
                    {
                        listing.setElementAt(item2, x);
                        listing.setElementAt(item, xx);
                        item = item2;
                    }
                }
            }
        }
    } 
}
