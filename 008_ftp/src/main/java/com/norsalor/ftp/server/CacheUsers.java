/*
 * Refreshes a static in-memory map of FTP users from SystemManager and makes sure each active
 * user's directories exist. Run as a thread, it calls loadUsers and then sleeps 60 seconds in an
 * endless loop, ignoring any exception so the loop keeps going. loadUsers can also be called
 * directly.
 */
package com.norsalor.ftp.server;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

class CacheUsers extends Thread implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public CacheUsers(){
		super("CacheUsers");
	}
	
	public void run(){

		while(true){
			try {
				loadUsers();	
			}
			catch (Exception e){
			}
			try {
				// run every 60 seconds
				sleep(60000);
			}
			catch (Exception e2){
			}
			
		}
	}
	
	
	
	/**
	 * This is so we can have a local cache on what is on the network.
	 */
	public static void loadUsers(){
		try {
			List<User> users = SystemManager.getAllFTPUsers();
			
			HashMap<String, User> mp = new HashMap<String, User>();
			
			BGPluginLogin bg = new BGPluginLogin();
			
			for(User u : users){
				mp.put(u.getUserName(), u);
			}
			
			// The map is fully built before this one assignment, so cacheUserMap is replaced whole
			// rather than edited in place; when two users share a name, the one listed last wins.
			BGPluginLogin.cacheUserMap = mp;
			
			for(User u : BGPluginLogin.cacheUserMap.values()){
				if(u.isActive()){
                    bg.createDirectoriesForUser(u.getUserName(),null, u.getFtpStartDirectoryWithGroupSetting(),"",u.getFtpDirs());
                }
			}		
			
		}
		catch (Throwable e){
			Log.error(BGPluginLogin.class, "Unable to cache users in FTP Server" + e.getMessage(), e);
			Log.exception(BGPluginLogin.class, e);
		}						
	}			
}
