/*
 * Acts as an FTP server plugin that checks logins against a static user cache or a remote portal
 * servlet. On success it returns a user Properties with a root directory and a list of directory
 * mappings built from the user's accounts and trading partners. doLogin calls authorize, splits
 * the start directory and then calls createDirectoriesForUser, which fetches accounts and partners
 * and appends mappings folder by folder. Transfer, delete and rename callbacks pass events to
 * BGFileReceipt and, when enabled, to cloud file history. Stats snapshots are built from server
 * properties and sent on a background thread, paced by everySecondCounter, which doLogin,
 * updateStatsNow and updateStats share.
 */
package com.norsalor.ftp.server;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cloud.CloudHistoryItem;
import com.norsalor.bridgegate.clustering.ftp.FtpReportItem;
import com.norsalor.bridgegate.clustering.ftp.FtpStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.CloudFilePersister;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance normalizes its own copy of the FTP user root, while the user cache map and the
 * CacheUsers worker are static and shared by all instances.
 */
public class BGPluginLogin implements BGFTP_PluginInterface
{
	/**
	 * Fetched when the instance is created; authorize and the account lookups read serverUrl from
	 * it, and ROOT is copied from its ftpUserRoot.
	 */
	BridgeGateController bc = BridgeGateController.getInstance();
	/**
	 * Account folders are built as ROOT plus the lower-cased account name, so the constructor adds
	 * a trailing "/" first: "/ftp/users" becomes "/ftp/users/", and account "acct1" maps to
	 * "/ftp/users/acct1".
	 */
	String ROOT = bc.ftpUserRoot;
	/**
	 * Keyed by the login name exactly as typed. authorize skips the remote call only when an entry
	 * exists, is active and has a password equal to the one given. This class only reads the map,
	 * and hasFullFolderRights asks cacheUser to load users on a miss.
	 */
	public static HashMap<String, User> cacheUserMap = new HashMap<String, User>();
	public static final int UNSECURED_PERM_ID = 8;
	public static final int SSL_PERM_ID = 9;
	public static final int SSH_PERM_ID = 12;
	/**
	 * Created and started by the first constructor that finds it null, then reused by later
	 * instances and by the static hasFullFolderRights.
	 */
	static CacheUsers cacheUser = null;
	/**
	 * Starts at -1; doLogin sets it to -999 and updateStats resets it to 0. While the management
	 * view is on, any negative value makes updateStatsNow return true at once; otherwise each call
	 * adds one until the refresh rate is reached.
	 */
	private int everySecondCounter = -1;

	/**
	 * ROOT is normalized before any path is built because createDirectoriesForUser concatenates it
	 * directly with account names.
	 */
	public BGPluginLogin()
	{
		// verify BridgeGate root has final "/"
		if (!ROOT.endsWith("/"))
		{
			ROOT += "/";
		}
		// The first instance to find the field null creates and starts the worker; later instances
		// share it.
		if (cacheUser == null)
		{
			cacheUser = new CacheUsers();
			cacheUser.start();
		}
	}

	/**
	 * Splits the start directory into its first part (the group folder) and the remaining path,
	 * e.g. acct/product/folder -> [acct, /product/folder/]
	 * @param src the start directory
	 * @return Pair object from which group folder and remaining start directory may be obtained
	 */
	public static Tuple2<String, StringBuilder> extractStartDirectory(StringBuilder src)
	{
		// Empty parts from leading, trailing or doubled slashes are skipped, so "//a//b" gives
		// group "a" and start "/b/", while "" or "/" gives an empty group and "/". The builder
		// starts with "/" and each kept part is followed by "/", so the second value both begins
		// and ends with a slash.
		String groupFolder = "";
		StringBuilder startDirectoryBuilder = new StringBuilder("/");

		// have start but no dir but some users have root dirs assigned so got to clip off first part
		String[] parts = src.toString().split("/");
		for (String part : parts)
		{
			if (Strings.isNullOrEmpty(part))
			{
				continue;
			}
			if (Strings.isNullOrEmpty(groupFolder))
			{
				groupFolder = part;
				continue;
			}
			startDirectoryBuilder.append(part);
			startDirectoryBuilder.append("/");
		}

		return new Tuple2<String, StringBuilder>(groupFolder, startDirectoryBuilder);
	}

	/**
	 * Login into FTP managed from remote BridgeGate server
	 * */
	public Properties doLogin(String username, String password, Properties server_settings, Properties info)
	{
		// Returns the user Properties for the server, or null when login fails. authorize fills
		// startDirectory, which starts as "/", with the relative start folder, and it fills
		// userType only when the remote servlet answered. Any exception it throws is logged and
		// treated as a failed login.
		boolean userFound = false;
		StringBuilder startDirectory = new StringBuilder("/");
		StringBuilder userType = new StringBuilder("");
		// Rejects the name root in any letter case before any lookup; a null name skips this check
		// and goes on to authorize.
		if (username != null && username.equalsIgnoreCase("root"))
		{
			Log.info(getClass(), ":  Login as root is not allowed, FAILED: IP: " + info.getProperty("user_ip"));
			userFound = false;
		}
		else
		{
			try
			{
				userFound = authorize(username, password, info, startDirectory, userType);
			}
			catch (Exception e)
			{
				Log.warn(getClass(), "Could not authorize user: ", e);
				e.printStackTrace();
			}
		}
		Log.info(getClass(), "Start Directory: " + startDirectory.toString());
		if (startDirectory.toString().equals("//"))
		{
			// cleanup up start dir, if / then should just be /
			startDirectory.setLength(1);
		}

		String groupFolder = "";
		// Only a user type from the remote reply triggers the split, so users served from the
		// cache keep the whole start directory as root_dir. For example, "/acct/in/" with a type
		// becomes group "acct" and start "/in/".
		if (userType.toString().length() > 0) // if we have a user type
		{
			Tuple2<String, StringBuilder> tuple2 = extractStartDirectory(startDirectory);
			groupFolder = tuple2.getFirst();
			startDirectory = tuple2.getSecond();
		}
		String rootDir = startDirectory.toString();
		// When the split leaves only "/", the group folder moves back into the start directory:
		// "/acct/" with a type gives group "acct" and start "/", which becomes start "/acct/" with
		// no group. A one-character group stays a group because of the length check.
		if ("/".equals(rootDir) && groupFolder != null && groupFolder.length() > 1)
		{
			startDirectory = new StringBuilder("/");
			startDirectory.append(groupFolder + "/");
			groupFolder = "";
		}

		// User check passed
		if (userFound)
		{
			setEverySecondCounter(-999); // a negative counter forces the next stats update
			Properties user = new Properties();
			Vector ips = new Vector();
			Properties ip_data = new Properties();
			ip_data.put("type", "A");
			ip_data.put("start_ip", "0.0.0.0");
			ip_data.put("stop_ip", "255.255.255.255");
			ips.addElement(ip_data);
			user.put("inherit_ip_restrictions", "0");
			user.put("ip_restrictions", ips);
			// root_dir holds the adjusted start directory, such as "/in/", and endDownload and
			// endUpload later strip it from transfer paths through getRootStrippedFTPPath.
			user.put("root_dir", startDirectory.toString());
			user.put("group_folder", groupFolder);
			user.put("userType", userType.toString());
			// "true" or "false"
			user.put("dir_calc", "false");
			user.put("logins_ip_auto_kick", "false");
			user.put("max_login_time", "0");
			user.put("purge_partial_days", "0"); // partial delete feature
			user.put("purge_partial_delete", "false");
			user.put("purge_partial_move_to", ""); // if partial move to value
			// is something, then move to
			// that directory not delete it
			user.put("purge_days", "0");
			user.put("purge_delete", "false");
			user.put("purge_move_to", "");
			user.put("ignore_max_logins", "true");
			user.put("speed_limit_upload", "0");
			user.put("speed_limit_download", "0");
			user.put("ratio", "0");
			user.put("account_expire", "0");
			user.put("user_bytes_sent", "0");
			user.put("user_bytes_received", "0");
			user.put("ratio_field_permanent", "false");
			user.put("account_expire_delete", "false");
			user.put("max_download_amount", "0");
			user.put("min_download_speed", "0");
			user.put("welcome_message", "");
			user.put("day_of_week_allow", "1234567");
			user.put("macbinary_enabled", "false");
			user.put("macbinary_always_enabled", "false");
			user.put("macbinary_always_disabled", "true");
			user.put("partial_download", "true");
			user.put("virtualUser", "true");
			// just need the basics - leave the below as they are, just make
			// sure that the rootDir is unique
			user.put("username", username);
			user.put("password", password);
			user.put("userpass", password);
			user.put("userpassword", password);
			user.put("max_idle_time", "10");
			user.put("max_logins", "999");
			user.put("max_logins_ip", "999");
			user.put("site", "*ZIP*");

			// Added after the fixed values, so any key in the controller's ftpServerMap with the
			// same name replaces the value set above.
			user.putAll(BridgeGateController.ftpServerMap);

			Vector theDirList = new Vector();
			// A cached user supplies extra FTP folders to create under the start folder; a user
			// authorized only through the remote servlet has none.
			User u = cacheUserMap.get(username);
			// A non-empty group folder is passed with a leading "/" because
			// createDirectoriesForUser appends it directly after the account name, as in ROOT +
			// "acct1" + "/grp".
			createDirectoriesForUser(username, theDirList, (String) user.get("root_dir"),
					groupFolder != "" ? "/" + groupFolder : "", u != null ? u.getFtpDirs() : Lists.<String>newArrayList());
			user.put("dirs", theDirList);
			return user;
		}
		else
		{
			Log.info(getClass(), " Login FAILED: User:" + username + " IP: " + info.getProperty("user_ip"));
			// set to null, ie, user doesn't exist
			return null;
		}
	}

	/**
	 * Ignores its arguments and returns null on every call.
	 */
	public Vector listing(Vector listing, String path, Properties user, Properties info)
	{
		return null;
	}

	public String checkAccess(String filename, String path, Properties user, Properties info)
	{
		return "IGNORE";
	}

	public Properties doCommand(String command, String command_data, Properties user, Properties info)
	{
		Log.info(getClass(), "doCommand");
		Log.info(getClass(), command);
		// The argument of a PASS command is logged as asterisks so passwords stay out of the log;
		// other commands log their data as given.
		Log.info(getClass(), "PASS".equals(command) ? "************" : command_data);
		return null;
	}

	/**
	 * The receipt key is the path, a backslash and the file name, with no path normalization; the
	 * method always returns true.
	 */
	public boolean startDownload(String filename, String path, Properties user, Properties info)
	{
		Log.info(getClass(), "start of download detected");
		BGFileReceipt receipt = new BGFileReceipt();
		receipt.startDownload((String) user.get("username"), path + "\\" + filename);
		return true;
	}

	/**
	 * The receipt is ended whether or not the transfer succeeded. History is written only when
	 * logCloudFTPActivity is on, and any exception there is dropped silently, so the callback
	 * itself never fails.
	 */
	public void endDownload(boolean success, String filename, String path, Properties user, Properties info)
	{
		Log.info(getClass(), "end of download detected");

		BGFileReceipt receipt = new BGFileReceipt();
		receipt.endDownload((String) user.get("username"), path + "\\" + filename);

		// logs this as CloudFile History
		try
		{
			if (BridgeGateController.getInstance().logCloudFTPActivity())
			{
				CloudFileHistory cfh = new CloudFileHistory();

				// get the account from the last real file path
				// because it is account specific and different from root
				cfh.setAccount(this.getAccountFromPath((String) info.get("last_file_real_path")));
				// The account comes from the real file path, while the directory is the FTP path
				// with root_dir removed: path "/in/sub" with root_dir "/in/" gives "sub/", and the
				// added "/" makes "/sub/".
				cfh.setDirectory("/" + fixFTPPath(this.getRootStrippedFTPPath(path, (String) user.get("root_dir"))));
				cfh.setFilename(filename);
				cfh.setUser((String) user.get("username"));

				CloudHistoryItem ci = new CloudHistoryItem();
				cfh.addCloudHistory(ci);
				ci.setAction("FILE_DOWNLOAD");
				ci.setDescription("File Download");
				ci.setSourceUser((String) user.get("username"));
				ci.setAccount(cfh.getAccount());
				ci.setIpaddress(info.getProperty("user_ip"));
				ci.setProtocal("FTP");

				SystemManager.logCloudFileHistory(cfh, (String) user.get("username"));
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Unlike the transfer callbacks, this strips the cached user's local root from
	 * CloudFilePersister rather than root_dir. When the user is not cached, nothing is stripped
	 * and the path is only normalized.
	 */
	public void logDelCommand(String filename, String path, Properties user, Properties info)
	{
		try
		{
			if (BridgeGateController.getInstance().logCloudFTPActivity())
			{
				CloudFileHistory cfh = new CloudFileHistory();

				// get the account from the real file path
				// because it is account specific and different from root
				cfh.setAccount(this.getAccountFromPath(info.getProperty("real_path")));
				User u = this.cacheUserMap.get((String) user.get("username"));
				String dir = "";
				if (u != null)
				{
					String localRoot = CloudFilePersister.getUserRoot(u);
					dir = localRoot;
					dir = dir.replaceAll("\\\\", "/");
					// The trailing slash is trimmed so the stripped result keeps its leading one.
					// Root "C:\data\acct1\" becomes "C:/data/acct1", and path "C:\data\acct1\in"
					// becomes "C:/data/acct1/in/" and then "/in/".
					dir = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
				}

				cfh.setDirectory(this.fixFTPPath(this.getRootStrippedFTPPath(path, dir)));
				cfh.setFilename(filename);
				cfh.setUser((String) user.get("username"));

				CloudHistoryItem ci = new CloudHistoryItem();
				cfh.addCloudHistory(ci);
				ci.setAction("FILE_DELETE");
				ci.setDescription("File Deleted");
				ci.setSourceUser((String) user.get("username"));
				ci.setAccount(cfh.getAccount());
				ci.setIpaddress(info.getProperty("user_ip"));
				ci.setProtocal("FTP");

				SystemManager.logCloudFileHistory(cfh, (String) user.get("username"));
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Builds the directory the same way as logDelCommand and also records the old name, both on
	 * the history record and in the item description, e.g. "File Renamed from a.txt".
	 */
	public void logRenameCommand(String filename, String oldFileName, String path, Properties user, Properties info)
	{
		try
		{
			if (BridgeGateController.getInstance().logCloudFTPActivity())
			{
				CloudFileHistory cfh = new CloudFileHistory();

				// get the account from the real file path
				// because it is account specific and different from root
				cfh.setAccount(this.getAccountFromPath(info.getProperty("real_path")));
				User u = this.cacheUserMap.get((String) user.get("username"));
				String dir = "";
				if (u != null)
				{
					String localRoot = CloudFilePersister.getUserRoot(u);
					dir = localRoot;
					dir = dir.replaceAll("\\\\", "/");
					dir = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
				}

				cfh.setDirectory(this.fixFTPPath(this.getRootStrippedFTPPath(path, dir)));
				cfh.setFilename(filename);
				cfh.setRenameFrom(oldFileName);
				cfh.setUser((String) user.get("username"));

				CloudHistoryItem ci = new CloudHistoryItem();
				cfh.addCloudHistory(ci);
				ci.setAction("FILE_RENAME");
				ci.setDescription("File Renamed from " + oldFileName);
				ci.setSourceUser((String) user.get("username"));
				ci.setAccount(cfh.getAccount());
				ci.setIpaddress(info.getProperty("user_ip"));
				ci.setProtocal("FTP");

				SystemManager.logCloudFileHistory(cfh, (String) user.get("username"));
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Normalizing the joined path removes the backslash joint: "/in/" plus "\" plus "a.txt" gives
	 * "/in/\a.txt", then "/in//a.txt", then "/in/a.txt". Always returns true.
	 */
	public boolean startUpload(String filename, String path, Properties user, Properties info)
	{
		Log.info(getClass(), "start of upload detected");
		BGFileReceipt receipt = new BGFileReceipt();
		receipt.startUpload((String) user.get("username"), fixFTPPath(path + "\\" + filename));
		return true;
	}

	/**
	 * History is written before the receipt so the receipt gets the record with the file ID that
	 * logging set. cfh stays null when logging is off; if an exception is thrown after it is
	 * created, the partly filled record is still passed on.
	 */
	public void endUpload(boolean success, String filename, String path, Properties user, Properties info)
	{
		Log.info(getClass(), "end of upload detected");

		// get file and file history
		CloudFileHistory cfh = null;

		try
		{
			if (BridgeGateController.getInstance().logCloudFTPActivity())
			{
				cfh = new CloudFileHistory();

				// get the account from the last real file path
				// because it is account specific and different from root
				cfh.setAccount(this.getAccountFromPath((String) info.get("last_file_real_path")));
				cfh.setDirectory(this.fixFTPPath("/" + this.getRootStrippedFTPPath(path, (String) user.get("root_dir"))));
				cfh.setFilename(filename);
				cfh.setUser((String) user.get("username"));

				File f = new File(info.getProperty("last_file_real_path"));
				// Size and creation time are set only when the real file exists; otherwise they
				// are left unset.
				if (f.exists())
				{
					cfh.setSize(f.length());
					cfh.setCreateTime(new Date(f.lastModified()));
				}

				CloudHistoryItem ci = new CloudHistoryItem();
				cfh.addCloudHistory(ci);
				ci.setAction("FILE_UPLOAD");
				ci.setDescription("File Upload");
				ci.setSourceUser((String) user.get("username"));
				ci.setIpaddress(info.getProperty("user_ip"));
				ci.setProtocal("FTP");

				// The value returned by logCloudFileHistory is unwrapped with get() and stored as
				// the file ID.
				cfh.setFileID((SystemManager.logCloudFileHistory(cfh, (String) user.get("username"))).get());
			}
		}
		catch (Exception e)
		{
			Log.exception(getClass(), e);
		}

		BGFileReceipt receipt = new BGFileReceipt();
		// Unlike the history directory, the receipt path gets no leading "/": path "/in/sub" with
		// root_dir "/in/" and file "a.txt" gives "sub/a.txt".
		receipt.endUpload((String) user.get("username"), fixFTPPath(this.getRootStrippedFTPPath(path,
				(String) user.get("root_dir")) + filename), (String) info.get("last_file_real_path"), cfh);
	}

	/**
	 * Returns the folder name right after the first "accounts" segment, or "" when there is none.
	 * The offset of 9 skips "accounts" and the separator after it, so
	 * "/srv/ftp/accounts/acct1/in/f.txt" gives "acct1". An account with no further "/" after it
	 * yields "", and a match at index 0 is ignored. A null path throws inside fixFTPPath, before
	 * the try.
	 */
	private String getAccountFromPath(String path)
	{
		String account = "";
		path = this.fixFTPPath(path);
		try
		{
			String tmpFullpath = path;
			int i = tmpFullpath.indexOf("accounts");
			if (i > 0)
			{ // strip off site\ftp\accounts\--
				// account-- from path
				account = tmpFullpath.substring(i + 9);
				i = account.indexOf("/");
				if (i > 0)
				{
					account = account.substring(0, i);
				}
				else
				{
					account = "";
				}
			}
		}
		catch (Exception e)
		{
			Log.exception(getClass(), e);
		}
		return account;
	}

	public void everySecond(Properties server_Settings) {}

	/**
	 * Building and sending the stats runs on a daemon thread, so the caller returns at once and
	 * the thread cannot keep the JVM alive. The counter is reset to 0 even when the management
	 * view is off, which restarts the wait that updateStatsNow counts.
	 */
	public void updateStats(Properties combinedProps, Vector userSessionList)
	{
		try
		{
			if (BridgeGateController.getInstance().isShowFTPMgmt)
			{
				Thread theThread = new Thread(new Runnable()
				{
					public void run()
					{
						SystemManager.updateFtpStats(buildFtpStats(combinedProps, userSessionList));
					}
				}, "updateStats-thread");

				theThread.setDaemon(true);
				theThread.start();
			}

			// reset the counter
			this.setEverySecondCounter(0);
		}
		catch (Exception e)
		{
			Log.debug(getClass(), e);
		}
	}

	/**
	 * With the management view on and a negative counter, this returns true without counting.
	 * Otherwise the counter is pre-incremented and compared with the refresh rate: at rate 5 from
	 * 0, calls one to four return false and the fifth returns true. The counter then stays at 5,
	 * so later calls keep returning true until updateStats resets it.
	 */
	public boolean updateStatsNow()
	{
		boolean retVal = false;

		try
		{
			// a negative counter forces an update; otherwise the counter is advanced
			// and an update is due once it reaches the refresh rate
			BridgeGateController.getInstance();
			if (!BridgeGateController.isShowFTPMgmt || this.everySecondCounter >= 0)
			{
				if (++this.everySecondCounter < BridgeGateController.getFtpMgmtRefreshRate())
				{
					return retVal;
				}
			}
			retVal = true;
		}
		catch (Exception e)
		{
			Log.debug(getClass(), e);
		}

		return retVal;
	}
	
	/**
	 * Returns true only for STOR or RETR, in any letter case, and only while the management view
	 * is shown; a null or empty command gives false.
	 */
	public boolean allowUpdateStatsForCommand( String theCommand)
	{
		boolean retVal = false;

		try
		{
			BridgeGateController.getInstance();
			if (BridgeGateController.isShowFTPMgmt && theCommand != null && !theCommand.isEmpty() )
			{
				// Only update the stats for a PUT or GET command.
				if ("STOR".equalsIgnoreCase(theCommand) || "RETR".equalsIgnoreCase(theCommand)) 
				{
					retVal = true;
				}
			}
		}
		catch (Exception e)
		{
			Log.debug(getClass(), e);
		}

		return retVal;
	}

	/**
	 * Cuts the normalized path after the first "accounts" segment and then before the file name:
	 * "/x/accounts/acct1/in/f.txt" with "f.txt" gives "acct1/in". If the name is not found past
	 * index 0, the rest after "accounts" is kept with the name; without "accounts", the whole
	 * normalized path is returned.
	 */
	public String getRelativePath(String path, String filename)
	{
		String relPath = this.fixFTPPath(path);
		try
		{
			String tmpFullpath = relPath;
			int i = tmpFullpath.indexOf("accounts");
			if (i > 0)
			{ // strip off site\ftp\accounts\--
				// account-- from path
				relPath = tmpFullpath.substring(i + 9);
				i = relPath.indexOf(filename);
				if (i > 0)
				{
					relPath = relPath.substring(0, i - 1);
				}

			}
		}
		catch (Exception e)
		{
			Log.exception(getClass(), e);
		}
		return relPath;
	}

	/**
	 * This method removes the FTP user's root path from the input path to return a relative directory path that may be meaningfully used by the
	 * CloudFile Browser.
	 */
	private String getRootStrippedFTPPath(String path, String userRootDir)
	{
		// Ensure we append a '\' to the end of the path parm
		// Some FTP times will not provide a trailing '\' for an intermediate directory.
		// e.g. CWD ac2/folderX/


		String rootStrippedPath = (path != null ? this.fixFTPPath(path + "\\") : "");
		// A backslash is added before normalizing, so the result always ends in "/". A null path
		// gives "", and a null root strips nothing because every string starts with "". The prefix
		// is compared as plain text.
		try
		{
			if (path != null)
			{
				String userRootPath = (userRootDir != null ? this.fixFTPPath(userRootDir) : "");

				// The root gets no trailing slash here, so callers decide the shape: a root_dir
				// ending in "/" leaves a result without a leading slash, while logDelCommand trims
				// its root so the result keeps one.
				if (rootStrippedPath.startsWith(userRootPath))
				{
					rootStrippedPath = rootStrippedPath.substring(userRootPath.length());
				}
			}
		}
		catch (Exception ex)
		{
			// Ignore this error, no need to stop the Upload.
			Log.debug(getClass(), "getRootStrippedFTPPath() error:" + ex.getMessage(), ex);
		}
		return rootStrippedPath;
	}

	/**
	 * Turns backslashes into slashes, then makes one pass that replaces "//" with "/". Matches do
	 * not overlap, so a run of three or four slashes becomes two. A null path throws
	 * NullPointerException.
	 */
	private String fixFTPPath(String path)
	{
		String s = path.replaceAll("\\\\", "/");
		return s.replaceAll("//", "/");
	}

	/**
	 * Keeps the protocol, host and port of serverURL and replaces everything after them with path.
	 * A URL without a port carries -1, which URL treats as the protocol's default port.
	 */
	private URL getURL(String serverURL, String path) throws MalformedURLException
	{
		URL server = new URL(serverURL);
		URL target = new URL(server.getProtocol(), server.getHost(), server.getPort(), path);
		return target;
	}

	/**
	 * Returns whether the user may log in on this server. Rights and start folder come from the
	 * cached user when it is active and its password matches, and otherwise from a POST to
	 * /portal/gui. The start folder is normalized and appended to startDirectory, and the rights
	 * are then matched against the server's encryption settings. userType is filled only from the
	 * remote reply.
	 */
	public boolean authorize(String name, String password, Properties info, StringBuilder startDirectory,
			StringBuilder userType) throws MalformedURLException
	{
		URL url = getURL(bc.serverUrl, "/portal/gui");

		User u = cacheUserMap.get(name);

		boolean hasUnsecured = false;
		boolean hasSSL = false;
		boolean hasSSH = false;
		String ftpStartDirectory = "";
		String dir = "";
		// Try to get the user from remote BridgeGate Server
		if (u == null || !u.isActive() || !u.getPassword().equals(password))
		{
			try
			{
				// The request goes to a byte buffer first so its exact length can be sent as
				// Content-length. Each writeUTF emits a two-byte length followed by the string in
				// modified UTF-8, in the order tag, name, password.
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut);

				Log.info(getClass(), "Connecting to : " + url);
				URLConnection con = url.openConnection();
				con.setUseCaches(false);
				con.setDoOutput(true);
				con.setDoInput(true);
				out.writeUTF("_L");
				out.writeUTF(name);
				out.writeUTF(password);
				out.flush();
				byte[] buf = byteOut.toByteArray();
				con.setRequestProperty("Content-type", "application/octet-stream");
				con.setRequestProperty("Content-length", "" + buf.length);
				DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
				try
				{
					dataOut.write(buf);
					dataOut.flush();
				}
				finally
				{
					if (dataOut != null)
						dataOut.close();
				}

				DataInputStream in = new DataInputStream(con.getInputStream());
				try
				{
					String stringValue = in.readUTF();
					// An _X0 reply returns false at once; any reply other than _X1 leaves every
					// right false, so the checks below reject the user.
					if (stringValue == null || stringValue.equals("_X0"))
					{
						return false;
					}
					if (stringValue.equals("_X1"))
					{
						try
						{
							// An _X1 reply carries, in order, three booleans for the unsecured,
							// SSL and SSH rights, then the start folder and the user type.
							// parseBoolean is true only for "true" in any letter case. If the
							// reply ends early, the values read before the failure are kept.
							hasUnsecured = Boolean.parseBoolean(in.readUTF());
							hasSSL = Boolean.parseBoolean(in.readUTF());
							hasSSH = Boolean.parseBoolean(in.readUTF());
							dir = in.readUTF();
							String type = in.readUTF();
							if (type != null)
								userType.append(type);
						}
						catch (java.io.IOException err2)
						{
							Log.info(getClass(), "GUISERVLET did not return the 3 rights booleans");
							err2.printStackTrace();
						}
					}
				}
				finally
				{
					if (in != null)
					{
						in.close();
					}
				}
			}
			catch (java.io.IOException err)
			{
				err.printStackTrace();
				Log.warn(getClass(), "There was a problem connecting to the BridgeGate server", err);
			}
		}
		else
		{
			// got user in memory
			hasUnsecured = u.hasRight("FTP_RIGHTS");
			hasSSL = u.hasRight("SECURE_FTP_RIGHTS");
			hasSSH = u.hasRight("SFTP_SSL_RIGHTS");
			dir = u.getFtpStartDirectoryWithGroupSetting();
		}

		// For example, "\acct1\in" becomes "/acct1/in", loses its leading "/", gains a trailing
		// one and is appended as "/acct1/in/". A bare "/" becomes "" and then "/", which is too
		// short to append, so the start stays "/".
		if (dir != null && dir.length() > 0)
		{
			Log.info(getClass(), "BridgeGateFTPProxy hasFTPPxy: " + BridgeGateController.hasBridgeGateFTPProxy
					+ " is user: " + name + "dir: " + dir);
			// With the FTP proxy flag set, a non-admin user whose folder is a single character
			// gets a folder named after the login, e.g. "/user1/".
			if (BridgeGateController.hasBridgeGateFTPProxy && !"admin".equals(name)
					&& (dir == null || dir.length() == 1))
			{
				Log.info(getClass(), "BridgeGateFTPProxy changing root dir to /" + name);
				dir = name;
			}
			else
			// remove leading / if exists as on linux os, we need this to be relative
			{
				dir = fixFTPPath(dir);
				if (dir.startsWith("/"))
				{
					dir = dir.substring(1);
				}
			}
			// add trailing / if doesn't exist
			if (!dir.endsWith("/"))
			{
				dir += "/";
			}
			// start directory must always have a leading /
			if (dir.length() > 1)
			{
				startDirectory.append(fixFTPPath(dir));
			}
		} // else we have a blank root dir in info so just return root dir as is
		dir = dir.replaceAll("~", "");
		Log.info(getClass(), "Start Directory: " + startDirectory);

		// server_item must be present in info; if it is missing, the resulting exception ends
		// authorize and doLogin treats the login as failed.
		Properties server_item = (Properties) info.get("server_item");
		String explicit_ssl = (String) server_item.get("explicit_ssl");
		String explicit_tls = (String) server_item.get("explicit_tls");
		String implicit_ssl = (String) server_item.get("implicit_ssl");
		String require_encryption = (String) server_item.get("require_encryption");
		if ("true".equals(implicit_ssl))
		{ // if implicit_ssl is on, that requires encryption
			require_encryption = "true";
		}
		// The unsecured path opens only when require_encryption is exactly "false"; a missing
		// value does not match here.
		if ("false".equals(require_encryption))
		{
			Log.info(getClass(), "Server allows unsecured connection...does user have this right? " + hasUnsecured);
			if (hasUnsecured)
			{ // user has unsecured right
				Log.info(getClass(), "Returning true");
				return true;
			}
		}
		// Servers with any SSL or TLS mode on accept users who hold the SSL right. For example,
		// explicit_tls "true" with require_encryption "true" gives false for a user who has only
		// the unsecured right.
		if ("true".equals(explicit_ssl) || "true".equals(explicit_tls) || "true".equals(implicit_ssl))
		{
			Log.info(getClass(), "This server allows SSL connection...does user have this right? " + hasSSL);
			if (hasSSL) // user has ssl right
			{ // allow
				Log.info(getClass(), "Returning true");
				return true;
			}
		}
		Log.info(getClass(), name + " was found as a user, but no FTP related rights found");
		// if we hit here, no FTP related rights found
		return false;
	}

	/**
	 * A cache hit returns the cached user's account names as they are. Otherwise the servlet is
	 * sent an auth header, a tag, the name and "999", and the single reply string is split into
	 * entries on character 30. Each non-blank entry is cut at its first character 31 and
	 * lower-cased, so "Acct1" + (char)31 + "x" + (char)30 + "ACCT2" gives [acct1, acct2]. Any
	 * failure is printed, and the list gathered so far is returned.
	 */
	public ArrayList getAccountsForUser(String username) throws Exception
	{
		ArrayList myAccounts = new ArrayList();

		// Check for user in memory
		if (cacheUserMap.get(username) != null)
		{
			User u = cacheUserMap.get(username);
			return u.getAccountNames();
		}

		// now if using a remote BridgeGate host
		String serverUrl = bc.serverUrl;
		serverUrl += "/portal/gui";

		try
		{
			// ask the portal servlet for the accounts of the user
			Log.info(getClass(), "Connecting to: " + serverUrl);
			URL url = new URL(serverUrl);
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			String authHeader = buildAuthHeader();
			out.writeUTF(authHeader);
			out.writeUTF("_X35"); // get accounts for user
			out.writeUTF(username);
			out.writeUTF("999");
			out.flush();
			byte[] buf = byteOut.toByteArray();
			con.setRequestProperty("Content-type", "application/octet-stream");
			con.setRequestProperty("Content-length", "" + buf.length);
			DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
			dataOut.write(buf);
			dataOut.flush();
			dataOut.close();
			DataInputStream in = new DataInputStream(con.getInputStream());
			// The whole list must fit in one readUTF string, which is limited to 65535 encoded
			// bytes.
			String accountString = in.readUTF();
			in.close();

			String[] acctDirs = accountString.split((char) 30 + "");
			int numDirs = acctDirs.length;
			for (int i = 0; i < numDirs; i++)
			{
				String acct = acctDirs[i];
				if (acct.trim().length() != 0)
				{
					if (acct.indexOf((char) 31) != -1)
					{
						acct = acct.substring(0, acct.indexOf((char) 31));
						myAccounts.add(acct.toLowerCase());
					}
					else
					{
						myAccounts.add(acct.toLowerCase());
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Log.info(getClass(), "getAccountsForUser returns: " + myAccounts);
		return myAccounts;
	}

	/**
	 * Sends the same kind of request without the auth header and splits the reply on character 30.
	 * Only entries that contain character 31 produce a TradingPartnerInfo, with the partner id
	 * before it and the account name after it, e.g. "tp1" + (char)31 + "acct1". Entries without
	 * the separator are dropped. Failures are logged, and the partial list is returned.
	 */
	public ArrayList getTradingPartnersForUser(String username) throws Exception
	{
		ArrayList myAccounts = new ArrayList();

		// Check for user in memory
		if (cacheUserMap.get(username) != null)
		{
			User u = cacheUserMap.get(username);

			return u.getTradingPartners();
		}

		String serverUrl = bc.serverUrl;

		serverUrl += "/portal/gui";

		try
		{
			// ask the portal servlet for the trading partners of the user
			Log.info(getClass(), "Connecting to : " + serverUrl);
			URL url = new URL(serverUrl);
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			out.writeUTF("_GET_TP_FOR_FTP");
			out.writeUTF(username);
			out.flush();
			byte[] buf = byteOut.toByteArray();
			con.setRequestProperty("Content-type", "application/octet-stream");
			con.setRequestProperty("Content-length", "" + buf.length);
			DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
			dataOut.write(buf);
			dataOut.flush();
			dataOut.close();
			DataInputStream in = new DataInputStream(con.getInputStream());

			String accountString = in.readUTF();
			in.close();

			String[] tpDirs = accountString.split((char) 30 + "");
			int numDirs = tpDirs.length;
			for (int i = 0; i < numDirs; i++)
			{
				String tp = tpDirs[i];
				if (tp.trim().length() != 0)
				{
					if (tp.indexOf((char) 31) != -1)
					{
						// 31 seperates the TP and acct name
						String tradingPartner = tp.substring(0, tp.indexOf((char) 31));
						String accountName = tp.substring(tp.indexOf((char) 31) + 1);
						TradingPartnerInfo tpi = new TradingPartnerInfo();
						tpi.setAccountName(accountName);
						tpi.setTradingPartnerId(tradingPartner);
						myAccounts.add(tpi);
					}

				}
			}
		}
		catch (Exception e)
		{
			Log.exception(getClass(), e);
		}

		return myAccounts;
	}

	/**
	 * Appends three entries for one folder: an "R" entry named after it, an "RD" entry that maps
	 * "/name/" to its absolute path with a trailing "/", and a "DD" entry. A null list adds
	 * nothing, and child folders are not visited.
	 */
	private void createDirectoriesForUserRecurse(File parentDir, Vector theDirList)
	{
		if (theDirList == null)
		{
			return;
		}
		Properties dirs = new Properties();
		dirs.put("dir", "/");
		dirs.put("name", parentDir.getName());
		dirs.put("privs", "-rwvdxnkm");
		dirs.put("type", "R");
		dirs.put("data", parentDir.getName());
		theDirList.addElement(dirs);
		Log.debug(getClass(), "Create Directories(1) For User dir=/ ~ name=" + parentDir.getName()
				+ " ~ privs=-rwvdxnkm ~ type=R ~ data=" + parentDir.getName());

		dirs = new Properties();
		dirs.put("name", ""); // mapping name not needed
		dirs.put("root_dir", (parentDir.getAbsolutePath() + "/"));
		dirs.put("dir", "/" + parentDir.getName() + "/");
		dirs.put("privs", "");
		dirs.put("redundant", "false");
		dirs.put("ip", "local"); // adding this makes this listed as drive
		// named local = server local
		dirs.put("type", "RD");
		dirs.put("load", "false");
		theDirList.addElement(dirs);
		Log.debug(getClass(), "Create Directories(2) For User dir=/ ~ name= ~ root_dir=" + parentDir.getAbsolutePath()
				+ "/ ~ dir=" + parentDir.getName() + "/ privs= ~ type=RD ~ redudant=false ~ ip=local ~ "
				+ "type=RD ~ load=false");

		// set more_items for the nested listing
		Properties innerDirs = (Properties) dirs.clone();
		innerDirs.put("more_items", "");
		Vector theListing = new Vector();
		theListing.addElement(innerDirs);
		dirs.put("more_items", theListing);

		dirs = new Properties();
		dirs.put("dir", "/");
		dirs.put("name", parentDir.getName());
		dirs.put("type", "DD");
		dirs.put("data", "");
		dirs.put("privs", "");
		theDirList.addElement(dirs);
		Log.debug(getClass(), "Create Directories(3) For User dir=/ ~ name=" + parentDir.getName() + " ~ privs= ~ "
				+ "type=DD ~ data=");
	}

	/**
	 * For the name adminoi, in any letter case, only the controller's root directory is mapped.
	 * For other users, account names come first and trading partners after. Folders are created
	 * under ROOT and mappings appended in list order, and the first account also gets the start
	 * and group folders and any extra subDirs.
	 */
	public void createDirectoriesForUser(String username, Vector theDirList, String startDir, String groupFolder,
			List<String> subDirs)
	{
		if (!"adminoi".equalsIgnoreCase(username))
		{
			ArrayList myAccounts = null;
			try
			{
				myAccounts = getAccountsForUser(username);
			}
			catch (Exception e)
			{
				Log.error(getClass(), "Unable to load ACCT roots for user: " + username, e);
				Log.exception(getClass(), e);
			}
			try
			{
				myAccounts.addAll(getTradingPartnersForUser(username));
			}
			catch (Exception e)
			{
				Log.error(getClass(), "Unable to load TP roots for user: " + username, e);
				Log.exception(getClass(), e);
			}

			// A real start directory narrows the list to its first entry. With accounts [a1, a2]
			// and start "/in/", only a1 is mapped and no trading partner is.
			if (myAccounts != null &&
					myAccounts.size() > 0 &&
					!Strings.isNullOrEmpty(startDir) &&
					!fixFTPPath(startDir).equals("/"))
			{
				myAccounts = Lists.newArrayList(myAccounts.get(0));
				// limit access to the user account/tps based off children of base folder
				// TODO: should verify group folder is part of accounts/tps list
			}

			ArrayList uniqueAccounts = new ArrayList();
			String defaultAccount = null;
			File savedAccount = null;
			int totalAccount = 0;
			for (int i = 0; i < myAccounts.size(); i++)
			{
				if (myAccounts.get(i) instanceof String)
				{
					String account = (String) myAccounts.get(i);
					account = account.replaceAll("~", "");
					if (account != null)
					{
						account = account.toLowerCase();
					}
					uniqueAccounts.add(account);
					totalAccount++;
					File dir = new File(this.ROOT + account);
					dir.mkdirs();

					// Only the first entry, when it is an account, gets the start and group
					// folders; the defaultAccount recorded here limits which trading partners are
					// mapped later.
					if (i == 0)
					{ // if first dir for loop being set
						// create roots
						defaultAccount = account;
						// always check for the startDir as could be from user or group setting

						if ((startDir != null && startDir.length() > 1)
								|| (groupFolder != null && groupFolder.length() > 1))
						{ // have start but no dir
							// but some users have root
							// dirs assigned so got to clip off first part
							String preStartDir = this.ROOT + account
									+ (groupFolder != null && groupFolder.length() > 1 ? groupFolder : "");
							// With ROOT "/ftp/", account "a1", no group and start "/in/sub/", this
							// creates "/ftp/a1/in/sub/". The split below gives ["", "in", "sub"],
							// so mappings are added for "/ftp/a1", "/ftp/a1/in" and
							// "/ftp/a1/in/sub", in that order.
							File dir1 = new File(preStartDir + (startDir != null && startDir.length() > 1 ? startDir : ""));
							dir1.mkdirs(); // this makes the start directory
							// if not there already

							if (fixFTPPath(startDir).contains("/"))
							{
								// contains more than 1 dir, so need to create sub dirs recurse
								String[] splits = (fixFTPPath(startDir)).split("/");
								// A start of "/" splits to an empty array, so only the folder
								// built from the account and group is mapped; with group "/grp",
								// that is "/ftp/a1/grp".
								if (splits.length > 0)
								{
									dir1 = new File(fixFTPPath(preStartDir));
									for (String startDirPart : splits)
									{
										try
										{
											dir1 = new File(fixFTPPath(dir1.getAbsolutePath() + "/" + startDirPart));
											createDirectoriesForUserRecurse(dir1, theDirList);
										}
										catch (Exception ex)
										{
											Log.error(BGPluginLogin.class,
													" Error creating User sub dir(s)" + ex.getMessage(), ex);
										}
									}
								}
								else
								{
									createDirectoriesForUserRecurse(dir1, theDirList);
								}
							}
							else
							{
								createDirectoriesForUserRecurse(dir1, theDirList);
							}

							// adding other dirs listed along with start dir
							for (String subDir : subDirs)
							{
								try
								{
									File dir1Sub = new File(fixFTPPath(dir1.getAbsolutePath() + "/" + subDir));
									dir1Sub.mkdirs();
									createDirectoriesForUserRecurse(dir1, theDirList);
								}
								catch (Exception ex)
								{
									Log.error(BGPluginLogin.class,
											" Error creating User sub dir(s)" + ex.getMessage(), ex);
								}
							}
						}
						else
						{
							// Without a start or group folder, the first account is mapped here
							// and remembered so it can be appended again at the end.
							savedAccount = dir;
							createDirectoriesForUserRecurse(dir, theDirList);
						}
					}
					else
					{
						createDirectoriesForUserRecurse(dir, theDirList);
					}
					Log.debug(getClass(), theDirList);
				}
				else
				{ // this is a trading partner else -- add TP's at all
					// levels in ftp
					TradingPartnerInfo tpi = (TradingPartnerInfo) myAccounts.get(i);
					String tp = tpi.getTradingPartnerId();
					String acct = tpi.getAccountName();
					tp = tp.replaceAll("~", "");
					acct = acct.replaceAll("~", "");
					if (!uniqueAccounts.contains(tp) && acct.equals(defaultAccount)
							&& !uniqueAccounts.contains(tp.toLowerCase()))
					{
						uniqueAccounts.add(tp);
						File dir; // does this only for the default account
						dir = new File(this.ROOT + acct + java.io.File.separator + tp);
						dir.mkdirs();

						// if start dir pointed to tp and has acct
						if (startDir.startsWith("/" + tp))
						{
							File dir1 = new File(this.ROOT + acct + startDir);
							dir1.mkdirs();
						}
						createDirectoriesForUserRecurse(dir, theDirList);
					}
				}
			}
			// With two or more accounts and no start or group folder, the first account's mapping
			// is appended a second time after all the others; with one account it is not repeated.
			if (savedAccount != null && totalAccount > 1)
			{
				// if only one account and that is default, then
				// we already created it so bypass
				createDirectoriesForUserRecurse(savedAccount, theDirList);
			}
		}
		else
		{
			// adminoi gets a single mapping for getBridgeGateRootDir().
			File dir = new File(this.bc.getBridgeGateRootDir());
			createDirectoriesForUserRecurse(dir, theDirList);
		}
	}

	/**
	 * Produces "AUTH_DATA: cv=" followed by the URL-encoded version string. Every Java platform
	 * must support UTF-8, so the catch only wraps an exception that should not occur in an Error.
	 */
	private static String buildAuthHeader()
	{
		try
		{
			StringBuilder hdr = new StringBuilder("AUTH_DATA: ");
			hdr.append("cv=" + URLEncoder.encode(Version.getVersion(), "UTF-8"));
			return hdr.toString();
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new Error(ex);
		}
	}

	/**
	 * On a cache miss, users are reloaded once, synchronously, before a second lookup. The result
	 * is true only when the cached entry's name matches ignoring case, the user is active and
	 * holds FOLDER_FULL_RIGHTS; a null or empty name gives false without a lookup. Any Throwable
	 * is logged and gives false, including the NullPointerException raised when no instance has
	 * created cacheUser yet.
	 */
	public static boolean hasFullFolderRights(String userName)
	{
		boolean hasFullFolderRights = false;

		try
		{
			if (userName != null && !userName.isEmpty())
			{
				if (cacheUserMap.get(userName) == null)
				{
					BGPluginLogin.cacheUser.loadUsers();
				}

				User u = cacheUserMap.get(userName);
				if (u != null && userName.equalsIgnoreCase(u.getUserName()) && u.isActive() && u.hasRight("FOLDER_FULL_RIGHTS"))
				{
					hasFullFolderRights = true;
				}
				else
				{
					Log.error(BGPluginLogin.class, " hasFullFolderRights() Unable to check User rights, user not found");
				}
			}
		}
		catch (Throwable t)
		{
			Log.error(BGPluginLogin.class, " hasFullFolderRights() Unable to check User rights" + t.getMessage(), t);
			Log.exception(BGPluginLogin.class, t);
		}

		return hasFullFolderRights;
	}

	/**
	 * Without server_settings, an empty FtpStats is returned. Each setFtpStat call changes and
	 * returns the same object, so if one throws, the stats already set are kept, the catch prints
	 * the error and the rest are skipped.
	 */
	public FtpStats buildFtpStats(Properties combinedProps, Vector userSessionList)
	{
		FtpStats retVal = new FtpStats();
		try
		{
			Properties serverSettings = (Properties) combinedProps.get("server_settings");
			if (serverSettings != null)
			{
				retVal = this.setFtpStat("LocalHost", retVal, serverSettings);
				retVal = this.setFtpStat("server_ip", retVal, serverSettings);
				retVal = this.setFtpStat("current_download_speed", retVal, serverSettings);
				retVal = this.setFtpStat("current_upload_speed", retVal, serverSettings);
				retVal = this.setFtpStat("logged_in_users", retVal, serverSettings);
				retVal = this.setFtpStat("downloaded_files", retVal, serverSettings);
				retVal = this.setFtpStat("last_login_date_time", retVal, serverSettings);
				retVal = this.setFtpStat("last_login_ip", retVal, serverSettings);
				retVal = this.setFtpStat("downloaded_files", retVal, serverSettings);
				retVal = this.setFtpStat("failed_logins", retVal, serverSettings);
				retVal = this.setFtpStat("successful_logins", retVal, serverSettings);
				retVal = this.setFtpStat("total_server_bytes_received", retVal, serverSettings);
				retVal = this.setFtpStat("total_server_bytes_sent", retVal, serverSettings);
				retVal = this.setFtpStat("total_server_bytes_transfered", retVal, serverSettings);
				retVal = this.setFtpStat("uploaded_files", retVal, serverSettings);
				retVal = this.setFtpStat("server_start_time", retVal, serverSettings);
				retVal = this.setFtpStat("version_info_str", retVal, serverSettings);
				// total_logins must come after failed_logins and successful_logins because it adds
				// the two values already stored on the stats object rather than reading
				// serverSettings.
				retVal = this.setFtpStat("total_logins", retVal, serverSettings);

				if (userSessionList != null)
				{
					retVal = this.fillInUsers(retVal, userSessionList);
				}

				retVal = this.fillInReports(retVal, combinedProps);
			}
		}
		catch (Exception _ex)
		{
			_ex.printStackTrace();
		}

		return retVal;
	}
	
	/*
	 * Displays only commonly found local IP addresses on the FTP Management page
	 * of the BridgeGate Net interface
	 */
	public FtpStats setFtpStat(String statType, FtpStats ftpStats, Properties serverSettings)
	{
		// Dispatches on statType, ignoring case, and copies one value from serverSettings, using
		// "0" for missing counters. Runtime exceptions are rethrown to buildFtpStats; checked
		// ones, such as UnknownHostException from getLocalHost, are printed and the stat is
		// skipped.
		try
		{
			if ("LocalHost".equalsIgnoreCase(statType))
			{
				// InetAddress.toString returns "hostname/address", so the stored text holds both
				// parts.
				ftpStats.setLocalhost(InetAddress.getLocalHost().toString());
			}
			else if ("server_ip".equalsIgnoreCase(statType))
			{				
				ftpStats.setIpAddress(serverSettings.getProperty("server_ip"));				

				// set the local "ipaddress~LocalHost" key
				
				// get serverSettings property server_ip
				// get Local Host IP address
				String localhost = InetAddress.getLocalHost().toString();
				ftpStats.setIpAddressKey(serverSettings.getProperty("server_ip") + "~" + localhost);
				
				ftpStats.addAlternateIPAddress(serverSettings.getProperty("server_ip"));
				
				// split the LocalHost IP address string and compare with local IP and list as alternate IP Addresses
				String[] splits = localhost.split("/");
				if (splits.length > 1)
				{
					for (String s : splits)
					{
						// if ftpStats.getAlternateIPAddresses does not contain, s is not same as ip address.
						if (!ftpStats.getAlternateIPAddresses().contains(s))
						{
							ftpStats.addAlternateIPAddress(s);
						}
					}
				}
				
				// set the port from the server_list
				try
				{
					// The port comes from the first server_list entry; a missing or empty list
					// leaves the port unset without any log.
					Vector the_server_list = (Vector) serverSettings.get("server_list");
					Properties server_item = (Properties) the_server_list.elementAt(0);
					ftpStats.setPort(server_item.getProperty("port"));
				}
				catch (Exception ex) {}
			}
			else if ("current_download_speed".equalsIgnoreCase(statType))
			{
				ftpStats.setCurrentDownloadSpeed(serverSettings.getProperty("current_download_speed", "0"));
			}
			else if ("current_upload_speed".equalsIgnoreCase(statType))
			{
				ftpStats.setCurrentUploadSpeed(serverSettings.getProperty("current_upload_speed", "0"));
			}
			else if ("logged_in_users".equalsIgnoreCase(statType))
			{
				ftpStats.setLoggedInUsers(serverSettings.getProperty("logged_in_users", "0"));
			}
			else if ("downloaded_files".equalsIgnoreCase(statType))
			{
				ftpStats.setDownloadedFiles(serverSettings.getProperty("downloaded_files", "0"));
			}
			else if ("last_login_date_time".equalsIgnoreCase(statType))
			{
				ftpStats.setLastLoginDateTime(serverSettings.getProperty("last_login_date_time"));
			}
			else if ("last_login_ip".equalsIgnoreCase(statType))
			{
				ftpStats.setLastLoginIP(serverSettings.getProperty("last_login_ip"));
			}
			else if ("downloaded_files".equalsIgnoreCase(statType))
			{
				ftpStats.setLastLoginUser(serverSettings.getProperty("downloaded_files", "0"));
			}
			else if ("failed_logins".equalsIgnoreCase(statType))
			{
				ftpStats.setFailedLogins(serverSettings.getProperty("failed_logins", "0"));
			}
			else if ("successful_logins".equalsIgnoreCase(statType))
			{
				ftpStats.setSuccessfulLogins(serverSettings.getProperty("successful_logins", "0"));
			}
			else if ("total_logins".equalsIgnoreCase(statType))
			{
				// Reads the counts stored earlier, so 3 failed and 40 successful give "43". An
				// unset count makes Long.valueOf throw NumberFormatException, which is rethrown.
				Long failedLogins = Long.valueOf(ftpStats.getFailedLogins());
				Long successLogins = Long.valueOf(ftpStats.getSuccessfulLogins());
				
				// total logins includes failed logins
				ftpStats.setTotalLogins(String.valueOf(failedLogins + successLogins));
			}
			else if ("total_server_bytes_received".equalsIgnoreCase(statType))
			{
				ftpStats.setTotalServerBytesRcvd(serverSettings.getProperty("total_server_bytes_received", "0"));
			}
			else if ("total_server_bytes_sent".equalsIgnoreCase(statType))
			{
				ftpStats.setTotalServerBytesSent(serverSettings.getProperty("total_server_bytes_sent", "0"));
			}
			else if ("total_server_bytes_transfered".equalsIgnoreCase(statType))
			{
				ftpStats.setTotalServerBytesXfrd(serverSettings.getProperty("total_server_bytes_transfered", "0"));
			}
			else if ("uploaded_files".equalsIgnoreCase(statType))
			{
				ftpStats.setUploadedFiles(serverSettings.getProperty("uploaded_files", "0"));
			}
			else if ("server_start_time".equalsIgnoreCase(statType))
			{
				ftpStats.setServerStartTime(serverSettings.getProperty("server_start_time"));
			}
			else if ("version_info_str".equalsIgnoreCase(statType))
			{
				ftpStats.setVersion(serverSettings.getProperty("version_info_str"));
			}
		}
		catch(RuntimeException e)
		{
			throw e;
		}
		catch (Exception _ex)
		{
			_ex.printStackTrace();
		}

		return ftpStats;
	}

	private FtpStats fillInUsers(FtpStats ftpStats, Vector userSessionList)
	{
		// for each user
		if (userSessionList != null && !userSessionList.isEmpty())
		{
			for (int x = 0; x < userSessionList.size(); x++)
			{
				try
				{
					ServerSession user = (ServerSession) userSessionList.elementAt(x);
					ftpStats.addFtpUsers(user.user_ip, "*" + user.last_action + "*@" + user.overall_transfer_speed
							+ "K/sec", user.current_user, String.valueOf(user.user_number));
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
				}
			}
		}
		return ftpStats;
	}

	/**
	 * Each file entry becomes an FtpReportItem. Entries from both download maps are tagged
	 * "download", and upload entries are tagged "upload" with a download count of 0. A missing or
	 * non-numeric date, size or speed, or download count for downloads, skips only that file,
	 * while a map without a "files" vector throws to buildFtpStats.
	 */
	private FtpStats fillInReports(FtpStats ftpStats, Properties combinedProps)
	{
		if (combinedProps != null && !combinedProps.isEmpty())
		{
			Properties overall_download_stats = (Properties) combinedProps.get("overall_download_stats");
			Properties overall_failed_down_stats = (Properties) combinedProps.get("overall_failed_down_stats");
			Properties overall_upload_stats = (Properties) combinedProps.get("overall_upload_stats");
			if (overall_download_stats != null && !overall_download_stats.isEmpty())
			{
				for (int x = 0; x < overall_download_stats.size(); x++)
				{
					Vector files = (Vector) overall_download_stats.get("files");
					for (int xx = 0; xx < files.size(); xx++)
					{
						try
						{
							Properties fileProps = (Properties) files.get(xx);
							ftpStats.addFtpReportItem(new FtpReportItem(fileProps.getProperty("crc"),
									Long.parseLong(fileProps.getProperty("date")),
									Long.parseLong(fileProps.getProperty("download_count")),
									fileProps.getProperty("name"), fileProps.getProperty("real_path"),
									fileProps.getProperty("server"), Long.parseLong(fileProps.getProperty("size")),
									Long.parseLong(fileProps.getProperty("speed")), fileProps.getProperty("success"),
									fileProps.getProperty("the_ip_port"), fileProps.getProperty("user_dir"),
									fileProps.getProperty("username"), "download"));
						}
						catch (Exception exception)
						{
							exception.printStackTrace();
						}
					}
				}
			}
			if (overall_failed_down_stats != null && !overall_failed_down_stats.isEmpty())
			{
				for (int x = 0; x < overall_failed_down_stats.size(); x++)
				{
					Vector files = (Vector) overall_failed_down_stats.get("files");
					for (int xx = 0; xx < files.size(); xx++)
					{
						try
						{
							Properties fileProps = (Properties) files.get(xx);
							ftpStats.addFtpReportItem(new FtpReportItem(fileProps.getProperty("crc"),
									Long.parseLong(fileProps.getProperty("date")),
									Long.parseLong(fileProps.getProperty("download_count")),
									fileProps.getProperty("name"), fileProps.getProperty("real_path"),
									fileProps.getProperty("server"), Long.parseLong(fileProps.getProperty("size")),
									Long.parseLong(fileProps.getProperty("speed")), fileProps.getProperty("success"),
									fileProps.getProperty("the_ip_port"), fileProps.getProperty("user_dir"),
									fileProps.getProperty("username"), "download"));
						}
						catch (Exception exception)
						{
							exception.printStackTrace();
						}
					}
				}
			}
			if (overall_upload_stats != null && !overall_upload_stats.isEmpty())
			{
				for (int x = 0; x < overall_upload_stats.size(); x++)
				{
					Vector files = (Vector) overall_upload_stats.get("files");
					for (int xx = 0; xx < files.size(); xx++)
					{
						try
						{
							Properties fileProps = (Properties) files.get(xx);
							ftpStats.addFtpReportItem(new FtpReportItem(fileProps.getProperty("crc"),
									Long.parseLong(fileProps.getProperty("date")), Long.parseLong("0"),
									fileProps.getProperty("name"), fileProps.getProperty("real_path"),
									fileProps.getProperty("server"), Long.parseLong(fileProps.getProperty("size")),
									Long.parseLong(fileProps.getProperty("speed")), fileProps.getProperty("success"),
									fileProps.getProperty("the_ip_port"), fileProps.getProperty("user_dir"),
									fileProps.getProperty("username"), "upload"));
						}
						catch (Exception exception)
						{
							exception.printStackTrace();
						}
					}
				}
			}
		}

		return ftpStats;
	}

	/**
	 * doLogin passes -999 to force a refresh, and updateStats passes 0 to restart the count.
	 */
	public void setEverySecondCounter(int _everySecondCounter)
	{
		this.everySecondCounter = _everySecondCounter;
	}
}
