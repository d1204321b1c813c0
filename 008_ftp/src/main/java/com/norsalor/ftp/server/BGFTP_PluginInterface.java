package com.norsalor.ftp.server;

import java.util.Properties;
import java.util.Vector;

/**
 * The interface that is to be implemented by BGFTP plugins.
 *
 */

public interface BGFTP_PluginInterface {
   
	/**
    * Called when a login is requested.  It is passed the user name, the password (which could be null), the user
    * information and the session information for this connection.
	* 
	* RETURNS
	* 
	* A PROPERTY Object containing the server directory info for this user. Return a NULL here for invalid username/password.
	* 
	*/
   public Properties doLogin(String user, String password, Properties userinfo, Properties sessioninfo);
  
   
   /**
    * This function is passed a path relative to the user's server dir that begins with a slash.  This returns null 
    * for a failure to access the object, or it returns the "real" path that can be used to access this object on the system.
    * @param user userinfo.getProperty("username");
    * @param path userinfo.getProperty("path");
    * @param userinfo -- The information returned from the doLogin(..) call.
    * @param sessioninfo -- The information for this current connection session.
    * @return string pointing at the "real" path for a valid "virtual" path on the user's home directory.
    */
   public String checkAccess(String user, String path, Properties userinfo, Properties sessioninfo);
   
   /**
    * Called for an FTP command.
    * 
    * @param user userinfo.getProperty("username");
    * @param cmd the FTP command.
    * @param userinfo -- The information returned from the doLogin(..) call.
    * @param sessioninfo -- The information for this current connection session.
    * 
    * @return Properties
    * 
    */
   public Properties doCommand(String user, String cmd, Properties userinfo, Properties sessioninfo);

   /**
    * Called when a directory listing is made.
    * @param vFiles -- The files of the listing.
    * @param user -- The user name.
    * @param userinfo -- The information returned from the doLogin(..) call.
    * @param sessioninfo -- The information for this current connection session.
    * @return Vector
   */
   public Vector listing(Vector vFiles, String user, Properties userinfo, Properties sessioninfo);
   /**
    * Called when a download starts.
    * 
    * @param userName
    * @param path
    * @param userinfo
    * @param sessioninfo
    * @return Boolean for if this was handled or not.
    */
   public boolean startDownload(String userName, String path, Properties userinfo, Properties sessioninfo);
   
   /**
    * Called when a download ends.
    * 
    * @param success
    * @param userName
    * @param path
    * @param userinfo Properties
    * @param sessioninfo Properties
    */
   public void endDownload(boolean success, String userName, String path, Properties userinfo, Properties sessioninfo);
   
   /**
    * Called when an upload starts.
    * @return Boolean for if this was handled or not.
    */
   public boolean startUpload(String userName, String path, Properties userinfo, Properties sessioninfo);
   
   /**
    * Called when an upload ends.
    * 
    * @param success
    * @param userName
    * @param path
    * @param userinfo Properties
    * @param sessioninfo Properties
    */
   public void endUpload(boolean success,String userName, String path, Properties userinfo, Properties sessioninfo);

   /**
    * Called every second so the plugin can do periodic work.
    * @param userinfo Properties
    */
   public void everySecond(Properties userinfo);
   
   /**
    * Called (only if updateStatsNow returns TRUE) and allows the plugin to do stats collection.
    *
    * @param info Properties
    * @param vFiles Vector
    */
   public void updateStats(Properties info, Vector vFiles);
   /**
    * When this returns true, updateStats is called.
    */
   public boolean updateStatsNow();
   
   /**
    * When it returns TRUE, then updateStats is called for the command and when it's FALSE then it's not called for the command.
    * @param command
    * @return boolean
    */
   public boolean allowUpdateStatsForCommand(String command);
}
