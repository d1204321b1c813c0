package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Database accessor for users, accounts and permissions.
 * Uses the DB Util methods to connect, close and read from db
 */
public class AdminPersister extends DBUtils {

	/**
     * @param user user to check
     * @return true if the user is the admin of at least one account
     */
	public boolean isUserAccountAdmin(User user) throws BridgeGateException{
    	PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        boolean isAccountAdmin = false;
        try
        {
            conn = DBPool.getConnection();
            String query = "select ADMIN_USER_ID from bg_accounts where ADMIN_USER_ID = ?";
            Log.debug(getClass(), query);
            stmt = conn.prepareStatement(query);
            stmt.setString(1, user.getId());
            rs = stmt.executeQuery();
            while(rs.next()){
            	isAccountAdmin = true;
            	break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new BridgeGateException(LocalizedText.encodeKey("CHECK_FOR_ACC_ADMIN_EXCEPTION_")+e.getMessage(), e);
        }
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        return isAccountAdmin;
    }

	/**
	 * Grants the "Account Admin" right if the user administers the given account.
	 *
	 * @param user user to update
	 * @param accountId account to check
	 * @return the same user
	 */
	public User setAccountAdminForActiveAccount(User user, String accountId) throws BridgeGateException{
    	PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try
        {
            conn = DBPool.getConnection();
            StringBuilder query = new StringBuilder();
            query.append("select bu.ID, ba.ACCOUNT_ID, ba.ADMIN_USER_ID from ");
            query.append("bg_accounts ba, bg_portal_user bu WHERE ba.ADMIN_USER_ID = ");
            query.append("? and ba.ACCOUNT_ID = ?");
            stmt =
                    conn.prepareStatement(query.toString());
            stmt.setString(1, user.getId());
            stmt.setString(2, accountId);
            rs = stmt.executeQuery();
            while(rs.next()){
            	user.setRight("Account Admin", true);
            	break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new BridgeGateException(LocalizedText.encodeKey("SET_ACC_ADMIN_FOR_ACC_EXCEPTION_")+e.getMessage(), e);
        }
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        return user;
    }

	/**
	 * Permissions of inactive modules are left out.
	 *
	 * @return permission type mapped to its id
	 */
	public LinkedHashMap<String, String> getPermissionsMap() throws BridgeGateException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		LinkedHashMap<String, String> permissionMap = new LinkedHashMap<String, String>();
		try
		{
			conn = DBPool.getConnection();

			String query = "SELECT * FROM bg_permissions ORDER BY permission_type";
			stmt = conn.prepareStatement(query);
			rs = stmt.executeQuery();
            Log.debug(getClass(), query);
			while (rs.next())
			{
                String permission = rs.getString("PERMISSION_TYPE");
                if(
                    !(!BridgeGateController.isBAMActive && User.isBAM(permission)) &&
                    !(!BridgeGateController.isCloudDriveActive && User.isCLOUDDRIVE(permission)) &&
                    !(!BridgeGateController.isConnectActive && User.isCONNECT(permission))
                ) {
                    permissionMap.put(permission, rs.getString("ID"));
                }
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new BridgeGateException(LocalizedText.encodeKey("GET_PERM_LIST_EXCEPTION_")+e.getMessage(), e);
		}
		finally
		{
			closeDBObjects(rs, stmt, conn);
		}

		return permissionMap;

	}

	public String getPermissionIdByName(String permissionName) throws BridgeGateException{
    	PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        String permissionId = "";
        try
        {
            conn = DBPool.getConnection();
            String query = "select ID, PERMISSION_TYPE FROM bg_permissions where PERMISSION_TYPE = ?";
            Log.debug(getClass(), query);
            stmt =
                    conn.prepareStatement(query);
            stmt.setString(1, permissionName);
            rs = stmt.executeQuery();
            while(rs.next()){
                permissionId = rs.getString("ID");
                break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new BridgeGateException(LocalizedText.encodeKey("GET_PERM_ID_BY_NM_EXCEPTION_")+e.getMessage(), e);
        }
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        return permissionId;
    }

	/**
	 * Load user from database
	 *
	 * @param where
	 *            criteria to use to select user
	 * @param passwordToCheck
	 *            password to check.
	 * @return User that has been found or null if not found
	 * @throws Exception
	 */
	private User loadUser(String where, String passwordToCheck) throws Exception
	{
		return loadUser(where, passwordToCheck, false);
	}

	/**
     * Load user from database
     *
     * @param where
     *            criteria to use to select user
     * @param passwordToCheck
     *            password to check. Can be null to get any user
     * @param returnIncompleteFilledInUser
     *            if true, permissions, accounts and trading partners are not loaded
     * @return User that has been found or null if not found
     * @throws Exception
     */
    private User loadUser(String where, String passwordToCheck, boolean returnIncompleteFilledInUser) throws Exception
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        User user = null;
        ResultSet rs = null;

        try
        {
            conn = DBPool.getConnection();
            StringBuilder query = new StringBuilder();
            query.append("SELECT ID, USERNAME, AES_DECRYPT(PASSWORD,").append(quote("PLACEHOLDER_PASSWORD_KEY"));
            query.append(") as PASSWORD, USER_STATUS,FTP_START_DIR,FTP_QUOTA, FTP_QUOTA_UNLIMITED, ADD_USER_TO_FTP_START_DIR, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, FTP_DIRS, GROUP_ID, DEFAULT_ACCOUNT_ID, EMAIL," +
                    "a.ACCOUNT_NAME " +
                    "FROM bg_portal_user u left join bg_accounts a on ( u.default_account_id = a.account_id) WHERE ").append(where);
            stmt =
                conn.prepareStatement(query.toString());
            rs = stmt.executeQuery();

            if (rs.next())
            {
                user = new User();
                String id = rs.getString("ID");
                String userName = rs.getString("USERNAME");
                String password = rs.getString("PASSWORD");
                String status = rs.getString("USER_STATUS");
                int authId = rs.getInt("AUTH_ID");
                String landUser = rs.getString("FTP_START_DIR");
                String default_account = rs.getString("ACCOUNT_NAME");
                int defaultAccountId = rs.getInt("DEFAULT_ACCOUNT_ID");
                int quotaUnlimited = rs.getInt("FTP_QUOTA_UNLIMITED");

                if (passwordToCheck == null || passwordToCheck.equals(password))
                {
                    user.setId(id);
                    user.setUserName(userName);
                    user.setPassword(password);
                    user.setEmail(rs.getString("EMAIL"));
                    user.setStatus(status);
                    user.setDefaultAccount(
                            default_account);
                    user.setSinDefaultAccountId(String.valueOf(defaultAccountId));
                    if (landUser == null || landUser.length() == 0)
                    {
                        user.setFTPStartDirectory("/");
                    }
                    else
                    {
                        user.setFTPStartDirectory(landUser);
                    }
                    user.setFtpQuota(quotaUnlimited == 1 ? 0 : rs.getInt("FTP_QUOTA"));
                    user.setFtpQuotaUnlimited(quotaUnlimited == 1);

                    user.setAddUserToFtpStartDir(rs.getInt("ADD_USER_TO_FTP_START_DIR") ==  1);

                    // the following are skipped when an incomplete user is requested
                    if (!returnIncompleteFilledInUser)
                    {

                        // get the permissions for the user
                        user = getUserPermissions(user, conn);

                        // get the accounts that the user is allowed to access
                        List<Account> accounts = getAccounts(user.getId(), "ALL");
                        user.setAccounts(accounts);

                        // checks if the user has any account to administer
                        user.setHasAccountToAdmin(doesUserHaveAccountToAdmin(user.getId()));

                        // the accounts the user administers
                        ArrayList accnts = getUserAccountsToAdmin(user.getId());
                        if (accnts != null && accnts.size() > 0)
                        {
                            user.setAccountsToAdmin(accnts);
                        }

                        // the trading partners of the user
                        TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                        ArrayList tps = db.getTradingPartnerListForUserName(userName);
                        user.setTradingPartners(tps);

                    }
                    // get the authorisation detail
                    AuthService authsvc = getAuthService(authId);
                    user.setAuthService(authsvc);

                    // set the rest of the data
                    user.setType(rs.getString("TYPE"));
                    user.setResetOnLogin(rs.getBoolean("PWD_RESET"));
                    user.setPasswordExpires(rs.getBoolean("PWD_EXPIRES"));
                    user.setPwdExpiry(rs.getInt("PWD_EXPIRY"));
                    user.setLoginDate(rs.getDate("LOGIN_DATE"));
                    user.setPwdChangeDate(rs.getDate("PWD_CHANGED"));
                    List<String> ftpDirs = untokenizeArrayList(rs.getString("FTP_DIRS"));
                    user.setFtpDirs(ftpDirs);
                    if(rs.getInt("GROUP_ID") != 0){
                    	int grpId = rs.getInt("GROUP_ID");
                    	user.setGroupId(grpId);
                    	if(null != getUser(grpId)){
                    		user.setSelGroupName(getUser(grpId).getUserName());
                    	}
                    }
                } else {
                    // password not match
                    user = null;
                }
            }
        }
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        return user;
    }

}
