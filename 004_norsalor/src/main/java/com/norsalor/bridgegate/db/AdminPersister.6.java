package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.services.jms.JMSQueueInfo;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AdminPersister extends DBUtils {

	/**
	 * This performs a database search for all registered Bridgegate system users from the bg_portal_user
	 * database table.
	 * @param orderBy Pass in a value of "userName" if you want to order the results by the user names, otherwise
	 * pass in anything else, and the order will be unspecified.
	 * @return ArrayList of users
	 * @throws BridgeGateException
	 */
	public ArrayList<User> getUserList(String orderBy) throws BridgeGateException{  

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<User> users = new ArrayList<User>();
		try{
			conn = DBPool.getConnection();
			boolean isAccountAdmin = false;
			StringBuilder query = new StringBuilder("SELECT ID,USERNAME,");			
			query.append("AES_DECRYPT(PASSWORD,").append(quote("DB_KEY_PLACEHOLDER")).append(") as PASSWORD,");
			query.append("USER_STATUS,FTP_START_DIR,ADD_USER_TO_FTP_START_DIR, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, FTP_DIRS, ");			
			query.append("DEFAULT_ACCOUNT_ID, EMAIL, a.ACCOUNT_NAME");			
			query.append(" FROM ").append("bg_portal_user").append(" u left join ").append("bg_accounts" + " a on ( u.default_account_id = a.account_id)");

			// A null orderBy throws NullPointerException here, and that is rethrown as
			// BridgeGateException. Any value other than "userName" leaves the row order to the
			// database.
			if (orderBy.equals("userName")) {
				query.append(" order by USERNAME");
			}

			stmt = conn.prepareStatement(query.toString());
			rs = stmt.executeQuery();
			User user = null;
			ArrayList accnts = null;
			ArrayList tps = null;
			TradingPartnerPersister db = TradingPartnerPersister.getInstance();
			while(rs.next()){
				String id = rs.getString("ID");
				String userName = rs.getString("USERNAME");
				String pwd = rs.getString("PASSWORD");
				String status = rs.getString("USER_STATUS");
				int authId = rs.getInt("AUTH_ID");
				String defaultAccountName = rs.getString("ACCOUNT_NAME");
				int defaultAccountId = rs.getInt("DEFAULT_ACCOUNT_ID");
				
				
				user = new User();
				user.setId(id);
				user.setUserName(userName);
				user.setPassword(pwd);
				user.setEmail(rs.getString("EMAIL"));
				user.setStatus(status);
				
				AuthService authsvc = getAuthService(authId);
				user.setAuthService(authsvc);
				user.setDefaultAccount( defaultAccountName);
				// getInt returns 0 for a NULL DEFAULT_ACCOUNT_ID, so a user with no default
				// account gets "0" here, and ACCOUNT_NAME is null because of the left join.
				user.setSinDefaultAccountId( String.valueOf(defaultAccountId));
				
				//set the flag for adding user to there ftp start dir;
				user.setAddUserToFtpStartDir(rs.getInt("ADD_USER_TO_FTP_START_DIR") == 1);
				
				String landUser = rs.getString("FTP_START_DIR");
				// A null or empty start directory falls back to the root "/".
				if (landUser != null && landUser.length() != 0) {
					user.setFTPStartDirectory(landUser);				
				} else {
					user.setFTPStartDirectory("/");
				}	
				isAccountAdmin = this.isUserAccountAdmin(user);
				if (isAccountAdmin) {
					user.setRight("Account Admin", true);
				}
				// The user is added to the list before the extra lookups run, and those lookups
				// may replace the reference through getUserPermissions. If that call returns a
				// different object, the list keeps the earlier one.
				users.add(user);
				// This reuses the open connection, while the calls below (getAccounts,
				// doesUserHaveAccountToAdmin, getUserAccountsToAdmin and the trading-partner
				// lookup) each take another connection. Every row can hold several pooled
				// connections at once.
				user = getUserPermissions(user, conn);
			
				// Every row costs several extra queries here, so a list of N users issues roughly
				// 4N+1 statements.
				List<Account> accounts = getAccounts(user.getId(), "ALL");
				user.setAccounts(accounts);
				
				user.setHasAccountToAdmin(this.doesUserHaveAccountToAdmin(user.getId()));
				//set the account to admin arraylist too				
				accnts = this.getUserAccountsToAdmin(user.getId());
				if (accnts != null) {
					user.setAccountsToAdmin(accnts);				
				}
				//get the trading partners list to which users have access
				tps = db.getTradingPartnerListForUserName(userName);
								
				user.setTradingPartners(tps);
				
				user.setType(rs.getString("TYPE"));
				user.setResetOnLogin(rs.getBoolean("PWD_RESET"));
				user.setPasswordExpires(rs.getBoolean("PWD_EXPIRES"));
				user.setPwdExpiry(rs.getInt("PWD_EXPIRY"));
				user.setLoginDate(rs.getDate("LOGIN_DATE"));				
				user.setPwdChangeDate(rs.getDate("PWD_CHANGED"));
				List<String> ftpDirs = untokenizeArrayList(rs.getString("FTP_DIRS"));
				user.setFtpDirs(ftpDirs);
			}
			
			
		} catch (Exception e) {

			Log.error(AdminPersister.class, " getUserList() Exception:" + e.getMessage());
			throw new BridgeGateException(LocalizedText.encodeKey("GET_USER_LIST_EXCEPTION_") + e.getMessage(), e);

		} finally {
			closeDBObjects(rs, stmt, conn);			
		}

		return users;
	}
	
	
	/**
	 * This performs a database search for all registered Bridgegate system users.  This differs from the getUserList method in that it
	 * excludes the retrieval of TradingPartners and Accounts, so that the result of this method can be used for
	 * storing in a session object.  User permissions are not filled in.
	 * @param orderBy Pass in a value of "userName" if you want to order the results by the user names, otherwise
	 * pass in anything else, and the order will be unspecified.
	 * @return ArrayList of users
	 * @throws BridgeGateException
	 */
	public ArrayList getUserListForWeb(String orderBy) throws BridgeGateException {
		return getUserListForWeb(orderBy, false);
	}
	
	
	/**
	 * This performs a database search for all registered Bridgegate system users.  This differs from the getUserList method in that it
	 * excludes the retrieval of TradingPartners and Accounts, so that the result of this method can be used for
	 * storing in a session object.
	 * @param orderBy Pass in a value of "userName" if you want to order the results by the user names, otherwise
	 * pass in anything else, and the order will be unspecified.
	 * @param filledInUserPermissions Pass in true if you want to get the permissions for the user.
	 * @return ArrayList of users
	 * @throws BridgeGateException
	 */
	public ArrayList getUserListForWeb(String orderBy, boolean filledInUserPermissions) throws BridgeGateException{  
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<User> users = new ArrayList<User>();
		try{
			conn = DBPool.getConnection();
			boolean isAccountAdmin = false;
			StringBuilder query = new StringBuilder("SELECT ID,USERNAME,");	
			query.append("AES_DECRYPT(PASSWORD,").append(quote("DB_KEY_PLACEHOLDER")).append(") as PASSWORD,");
			query.append("USER_STATUS,FTP_START_DIR,ADD_USER_TO_FTP_START_DIR, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, FTP_DIRS, ");			
			query.append("DEFAULT_ACCOUNT_ID, EMAIL,a.ACCOUNT_NAME, GROUP_ID");			
			query.append(" FROM ").append("bg_portal_user").append(" u left join ").append("bg_accounts" + " a on ( u.default_account_id = a.account_id)");

			// The same rule as getUserList applies: a null orderBy fails, and any value other than
			// "userName" leaves the order unspecified.
			if (orderBy.equals("userName")) {
				query.append(" order by USERNAME");
			}
			stmt = conn.prepareStatement(query.toString());
			rs = stmt.executeQuery();
			User user = null;
			while(rs.next()){
				String id = rs.getString("ID");
				String userName = rs.getString("USERNAME");
				String pwd = rs.getString("PASSWORD");
				String status = rs.getString("USER_STATUS");
				int authId = rs.getInt("AUTH_ID");
				String defaultAccountName = rs.getString("ACCOUNT_NAME");
				int defaultAccountId = rs.getInt("DEFAULT_ACCOUNT_ID");
				user = new User();
				user.setId(id);
				user.setUserName(userName);
				user.setPassword(pwd);
				user.setEmail(rs.getString("EMAIL"));
				user.setStatus(status);
				
				AuthService authsvc = getAuthService(authId);
				user.setAuthService(authsvc);
				user.setDefaultAccount( defaultAccountName);
				user.setSinDefaultAccountId(String.valueOf(defaultAccountId));
				
				String landUser = rs.getString("FTP_START_DIR");
				//set the flag for adding user to there ftp start dir;
				user.setAddUserToFtpStartDir(rs.getInt("ADD_USER_TO_FTP_START_DIR") == 1);
				
				if (landUser != null && landUser.length() != 0) {
					user.setFTPStartDirectory(landUser);				
				} else {
					user.setFTPStartDirectory("/");
				}	
				isAccountAdmin = this.isUserAccountAdmin(user);
				if (isAccountAdmin) {
					user.setRight("Account Admin", true);
				}
				// Permissions are filled in only on request. Otherwise the right set on the user
				// is at most the "Account Admin" flag set above.
				if (filledInUserPermissions) {
					user = getUserPermissions(user, conn);
				}

				user.setType(rs.getString("TYPE"));
				user.setResetOnLogin(rs.getBoolean("PWD_RESET"));
				user.setPasswordExpires(rs.getBoolean("PWD_EXPIRES"));
				user.setPwdExpiry(rs.getInt("PWD_EXPIRY"));
				user.setLoginDate(rs.getDate("LOGIN_DATE"));
				user.setPwdChangeDate(rs.getDate("PWD_CHANGED"));
				
				// getInt returns 0 for SQL NULL, so a NULL and a stored 0 both mean no group. The
				// group's name comes from the bg_portal_user row whose ID equals GROUP_ID.
				if(rs.getInt("GROUP_ID") != 0){
					int grpId = rs.getInt("GROUP_ID");
					user.setGroupId(grpId);
					// getUser is called twice, once for the null check and once for the name, so
					// each grouped user runs two extra queries.
					if(null != getUser(grpId)){
						user.setSelGroupName(getUser(grpId).getUserName());
					}
				}


				
				List<String> ftpDirs = untokenizeArrayList(rs.getString("FTP_DIRS"));
				user.setFtpDirs(ftpDirs);
				// Unlike getUserList, this adds the user only after every setter has run, so the
				// stored object is always the final one.
				users.add(user);
			}
		}
		
		catch (Exception e) {

			Log.error(AdminPersister.class, " getUserListForWeb() Exception:" + e.getMessage());
			throw new BridgeGateException(LocalizedText.encodeKey("GET_USER_LIST_EXCEPTION_") + e.getMessage(), e);

		} finally {
			closeDBObjects(rs, stmt, conn);			
		}

		return users;
	}

	
	public boolean doesUserHaveAccountToAdmin(String userId) throws BridgeGateException {
		
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		int count = 0;
		String status = "DELETED";
		try{
			conn = DBPool.getConnection();
			
			StringBuilder sql = new StringBuilder("select count(*) as COUNT from ");
			sql.append("bg_accounts");
			sql.append(" where ADMIN_USER_ID = ?");
			sql.append(" and ACCOUNT_STATUS != ?");
			
			Log.debug(this.getClass(), sql);
			
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, userId);
			stmt.setString(2, status);
			rs = stmt.executeQuery();
			
			// count(*) always yields exactly one row, so the result of next() need not be checked.
			rs.next();
			count = rs.getInt("COUNT");
			
			
		} catch (Exception e) {

			Log.error(AdminPersister.class, " doesUserHaveAccountToAdmin() Exception:" + e.getMessage());
			throw new BridgeGateException(LocalizedText.encodeKey("CHECK_FOR_ACC_LNK_EXCEPTION_") + e.getMessage(), e);

		} finally {
			closeDBObjects(rs, stmt, conn);			
		}
		// Only accounts whose ACCOUNT_STATUS is not "DELETED" count. A NULL ACCOUNT_STATUS fails
		// the != test in SQL and is not counted either.
		if (count > 0) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
	/**
	 * This returns the ACCOUNT_ID strings of non-deleted accounts whose ADMIN_USER_ID matches
	 * userId. The list is empty, never null, when there are none.
	 */
	public ArrayList getUserAccountsToAdmin(String userId) throws BridgeGateException {
		
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		
		String status = "DELETED";
		ArrayList<String> accounts = new ArrayList<String>();
		try{
			conn = DBPool.getConnection();
			
			StringBuilder sql = new StringBuilder("select ba.ACCOUNT_ID from ");
			sql.append("bg_accounts" + " ba");
			
			sql.append(" where ba.ADMIN_USER_ID = ?");
			sql.append(" and ACCOUNT_STATUS != ?");
			
			Log.debug(this.getClass(), sql);
			
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, userId);
			stmt.setString(2, status);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				accounts.add(rs.getString("ACCOUNT_ID"));
			}
			
			
		} catch (Exception e) {

			Log.error(this.getClass(), "getUserAccountsToAdmin()" + e.getMessage());
			throw new BridgeGateException(LocalizedText.encodeKey("CHECK_FOR_ACC_LNK_EXCEPTION_") + e.getMessage(), e);

		} finally {
			closeDBObjects(rs, stmt, conn);			
		}
		
		return accounts;
	}
	
	
	
	/**
	 * retrieve the account id for the account name:
	 * @param accountName
	 */
	public static int getAccountIdByName(String accountName){
		
		AdminPersister persister = AdminPersister.getInstance();
		String id = persister.getAccountIdForAccountName(accountName);
		// An unknown account gives "0" and so returns 0. An account id that is not numeric throws
		// NumberFormatException.
		int iid = Integer.parseInt( id);
		return iid;
		
	}
	
	public String getAccountIdForAccountName(String accountName){
		
		
		//retrieve the account id for the account name:
		String id = "0";
		
		try{
			Account acct = this.getAccountByName(accountName);
			if (acct != null)
				id = acct.getAccountId();
		}
		catch(BridgeGateException e)
		{
			// The failure is logged and swallowed, so this method never throws
			// BridgeGateException.
			Log.debug(this.getClass(), e.getMessage(), e);
			Log.warn(this.getClass(), "Unknown account " + accountName);
		}
		
		return id;
	}
	
	
	/**
	 * This performs a database search for a particular Bridgegate system User from the bg_portal_user
	 * database table.   It does NOT get the users account infos.
	 * @param userID The user's ID
	 * @return The matching user (or null if no matching user is found)
	 * @throws BridgeGateException
	 */
	public User getUser(int userID) throws BridgeGateException{
		User user = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT ID, USERNAME, password, USER_STATUS, BG_TIMESTAMP, FTP_START_DIR,ADD_USER_TO_FTP_START_DIR, DEFAULT_ACCOUNT_ID, EMAIL, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, FTP_DIRS FROM " + "bg_portal_user" + " WHERE ID = ?";
		try{
			conn = DBPool.getConnection();

			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, userID);
			Log.debug(getClass(), sql);
			rs = stmt.executeQuery();
			// This returns null when no user has that ID.
			if( rs.next() ) {
				user = new User();
				user.setId(rs.getString("ID"));

				user.setUserName(rs.getString("USERNAME"));
				// This query selects the raw stored password column without AES_DECRYPT, unlike
				// the list queries.
				user.setPassword(rs.getString("PASSWORD"));
				user.setEmail(rs.getString("EMAIL"));
				user.setStatus(rs.getString("USER_STATUS"));
				user.setFTPStartDirectory(rs.getString("FTP_START_DIR"));
				
				//set the flag for adding user to there ftp start dir;
				user.setAddUserToFtpStartDir(rs.getInt("ADD_USER_TO_FTP_START_DIR") == 1);
				
				user.setDefaultAccount(rs.getString("DEFAULT_ACCOUNT_ID"));
				int authId = rs.getInt("AUTH_ID");
				AuthService authsvc = getAuthService(authId);
				user.setAuthService(authsvc);
				
				user.setType(rs.getString("TYPE"));
				user.setResetOnLogin(rs.getBoolean("PWD_RESET"));
				user.setPasswordExpires(rs.getBoolean("PWD_EXPIRES"));
				user.setPwdExpiry(rs.getInt("PWD_EXPIRY"));
				user.setLoginDate(rs.getDate("LOGIN_DATE"));
				
				user.setPwdChangeDate(rs.getDate("PWD_CHANGED"));
				List<String> ftpDirs = untokenizeArrayList(rs.getString("FTP_DIRS"));
				user.setFftpDirsHolder(ftpDirs);
			}
		} catch (Exception e) {

			Log.error(this.getClass(), "getUser()" + e.getMessage());
			throw new BridgeGateException(LocalizedText.encodeKey("GET_USER_EXCEPTION_") + e.getMessage(), e);

		} finally {
			closeDBObjects(rs, stmt, conn);			
		}
		return user;
	}
	

	/**
	 * This tests that the passed-in JMS queue name is "well-formed".  That is, it tests to make sure
	 * that the passed-in value is not part of another real queue.  For example, if the database holds
	 * a value of "l1/l2/l3" for a JMS queue and then you call this method like this: isJMSMessageQueueWellFormed("l1/l2"),
	 * you will get a value of false, because part of the passed-in queue name is already in use.
	 * @param queueName the queue name to test
	 * @return true if the queue name is well-formed
	 */
	public boolean isJMSMessageQueueWellFormed(String queueName) throws BridgeGateException {
		boolean retVal = true;
		ArrayList queues = getJMSMessageQueues();
		String newQueueName = new String(queueName);
		
		// Each pass trims the last "/" segment, so "a/b/c" is checked as "a/b", then "a". A name
		// with no "/" never enters the loop and is reported well-formed, even if an existing queue
		// equals it.
		while ( queueName.indexOf("/") != -1) {  //keep trying to strip off the "last directory" from the queue name
			queueName = queueName.substring(0, queueName.lastIndexOf("/"));


			for (int i=0; i < queues.size(); i++) {
				String thisQueue = null;
				
				// List elements may be a bare String or a String[] whose first entry is the queue
				// name. Any other type leaves thisQueue null, and the comparison below would then
				// throw NullPointerException.
				if (queues.get(i) instanceof String) {
					thisQueue = (String) queues.get(i);
				} else if (queues.get(i) instanceof String[]) {
					String[] qInfo = (String[]) (String[]) queues.get(i);
					thisQueue = (String) qInfo[0];
				}
				
				Log.debug(getClass(), "Testing for wellformed queue name.  Testing " + newQueueName + " and " + queueName + " against " + thisQueue);
				// The prefix match ignores case, but the startsWith checks below are
				// case-sensitive, so "A/b" against an existing "a/b/c" is caught only here, once
				// trimming reaches "A".
				if (thisQueue.equalsIgnoreCase(queueName) ) {
					return false;
				}
				// This checks the full name, not the trimmed prefix, in both directions. "a/b" is
				// rejected when "a/b/c" exists, and "a/b/c" is rejected when "a/b" exists, at any
				// depth.
				if (thisQueue.startsWith(newQueueName + "/") || newQueueName.startsWith(thisQueue + "/") ) {
					return false;
				}
			}
		}
		return retVal;
	} 
	
	
	/**
	 * This gets all configured JMS Queues within the system, across ALL Bridgegate accounts.
	 * @return the queues as returned by getJMSMessageQueues(null)
	 * @throws BridgeGateException
	 */
	@Deprecated
	public ArrayList<String[]> getJMSMessageQueues() throws BridgeGateException{
		return getJMSMessageQueues(null);
	}
	public String getJMSMessageQueueNameByID(String queueId) throws BridgeGateException{
		String retVal = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = DBPool.getConnection();
			StringBuilder sql = new StringBuilder("select Q_NAME from bg_accounts_queues where ID = ?");

			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, queueId);
			rs = stmt.executeQuery();
			// This returns null when no queue has that ID.
			if(rs.next()){
				retVal = rs.getString("Q_NAME");
			}
		} catch (Exception e) {
			Log.error(this.getClass(), "getJMSMessageQueueNameByID()" + e.getMessage());
			throw new BridgeGateException(LocalizedText.encodeKey("GET_MSG_QUEUES_EXCEPTION_") + e.getMessage(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return retVal;
	}
	
	private List<JMSQueueInfo> executeJMSQuery(PreparedStatement stmt) throws SQLException {
		List<JMSQueueInfo> queues = new ArrayList<>();
		try (ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				String name = rs.getString(1);
				// A NULL TYPE would throw NullPointerException here. The callers' queries exclude
				// NULL types, and rows with an unknown type are skipped with a warning rather than
				// failing the whole list.
				String typeString = rs.getString(2).toUpperCase();
				try {
					JMSQueueInfo.Type tpe = JMSQueueInfo.Type.valueOf(typeString);
					queues.add(new JMSQueueInfo(name, tpe));
				} catch (IllegalArgumentException ex) {
					Log.warn(this.getClass(), String.format("Invalid queue type specified for %s: [%s]", name, typeString));
					Log.debug(this.getClass(), ex);
				}
			}
		}
		return queues;
	}
	
	public List<JMSQueueInfo> getJMSQueues(String accountName) {
		// DISTINCT collapses the same name and type pair when it appears under several rows. The
		// same name with different types still appears once per type.
		String sql = "SELECT DISTINCT q.Q_NAME, q.TYPE "
				+ "FROM bg_accounts_queues q, bg_accounts acct "
				+ "WHERE Q_NAME != '' AND "
				+ "q.ACCOUNT_ID = acct.ACCOUNT_ID AND "
				+ "acct.ACCOUNT_NAME = ? AND "
				+ "q.Q_NAME IS NOT NULL AND "
				+ "q.TYPE IS NOT NULL";
		try (Connection conn = DBPool.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql);) {
			stmt.setString(1, accountName);
			return executeJMSQuery(stmt);
		} catch (SQLException ex) {
			Log.warn(getClass(), "Could not connect to database");
			throw new BridgeGateException("Could not retrieve JMS queues from the database", ex);
		} catch (Exception e) {
			Log.debug(getClass(), "Could not retrieve JMS queues", e);
			throw new BridgeGateException("Could not retrieve JMS queues", e);
		}
	}
	/**
	 * This gives the same result as the per-account form but across all accounts. The join still
	 * drops queues whose ACCOUNT_ID has no matching account.
	 */
	public List<JMSQueueInfo> getJMSQueues() {
		String sql = "SELECT DISTINCT q.Q_NAME, q.TYPE "
				+ "FROM bg_accounts_queues q, bg_accounts acct "
				+ "WHERE Q_NAME != '' AND "
				+ "q.ACCOUNT_ID = acct.ACCOUNT_ID AND "
				+ "q.Q_NAME IS NOT NULL AND "
				+ "q.TYPE IS NOT NULL";
		try (Connection conn = DBPool.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql);) {
			return executeJMSQuery(stmt);
		} catch (SQLException ex) {
			Log.warn(getClass(), "Could not connect to database");
			throw new BridgeGateException("Could not retrieve JMS queues from the database", ex);
		} catch (Exception e) {
			Log.debug(getClass(), "Could not retrieve JMS queues", e);
			throw new BridgeGateException("Could not retrieve JMS queues", e);
		}
	}
}
