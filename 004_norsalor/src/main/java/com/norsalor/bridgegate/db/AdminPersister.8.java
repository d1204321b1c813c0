package com.norsalor.bridgegate.db;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.services.auth.AuthServiceImpl;
import com.norsalor.bridgegate.services.auth.IAuthService;
import com.norsalor.oam.Template;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdminPersister extends DBUtils {

    private static String ldapDefaultPassword = "CHANGE_ME";

    // Permission ids that insertAllPermissions never grants
    static final Set<String> allPermExclusions = new HashSet<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("22");
            add("24");
            add("37");
            add("39");
        }
    };

    public String getDefAccStatusAccordingToUserId(String userId) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int user_Id = (userId != null) ?  Integer.parseInt(userId) : -1;
        try {
            conn = DBPool.getConnection();
            StringBuilder query = new StringBuilder(" select account_name,account_status from bg_accounts ");
            query.append(" where account_id = ");
            query.append(" (select DEFAULT_ACCOUNT_ID from bg_portal_user where id="+user_Id+")");
            stmt = conn.prepareStatement(query.toString());
            rs = stmt.executeQuery();
            String account_status="Null";
            while (rs.next()) {
                  account_status = rs.getString("account_status");
                  Log.debug(getClass(), "account_status[" + account_status + "]");
            }
            return account_status;
        } catch (Exception e) {
            Log.error(getClass(), " getDefAccStatusAccordingToUserId() Exception: " + e.getMessage());
            throw new BridgeGateException(LocalizedText.encodeKey("GET_USER_EXCEPTION_") + e.getMessage(), e);
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
    }

    public void assignAllAccountsToUser(User user) throws BridgeGateException {
        ArrayList<Account> accounts = getAccounts(null, "ALL");
        if (accounts != null) {
            for (Account account : accounts) {
                createNewUserAccountEntry(user.getId(), account.getAccountId());
            }
        }

    }

    private void createNewUserAccountEntry(String userId, String accountId) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        StringBuilder sql = new StringBuilder();
        try {
            conn = DBPool.getConnection();

            boolean exists = doesUserAccountLinkExist(userId, accountId);

            if (!exists) {
                sql = new StringBuilder();
                sql.append("INSERT INTO bg_accounts_user (USER_ID, ACCOUNT_ID) values (?, ?)");
                stmt = conn.prepareStatement(sql.toString());
                stmt.setString(1, userId);
                stmt.setString(2, accountId);
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            Log.error(getClass(), " createNewUserAccountEntry() Exception: " + e.getMessage());
            throw new BridgeGateException(LocalizedText.encodeKey("CREATE_USERACCOUNT_EXCEPTION_") + e.getMessage(), e);
        } finally {
            closeDBObjects(null, stmt, conn);
            resetUserCache();
        }

    }

    public void insertAllPermissions(User _user) throws BridgeGateException {
        LinkedHashMap<String, String> perMap = getPermissionsMap();
        Connection conn = null;
        PreparedStatement stmt = null;
        StringBuilder sql = null;
        try {
            conn = DBPool.getConnection();
            User _existingUser = getUserPermissions(_user, conn);
            ArrayList userPermissionId = _existingUser.getPermissionIds();

            Iterator it = perMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry permissionEntry = (Map.Entry) it.next();
                if (!allPermExclusions.contains(permissionEntry.getValue())){
                    if (userPermissionId == null || (userPermissionId != null && !userPermissionId.contains(permissionEntry.getValue()))) {
                        sql = new StringBuilder();
                        sql.append("INSERT INTO bg_user_permissions (USER_ID, PERMISSION_ID) values (?, ?)");
                        stmt = conn.prepareStatement(sql.toString());
                        stmt.setString(1, _user.getId());
                        stmt.setString(2, (String) permissionEntry.getValue());
                        stmt.executeUpdate();
                    }
                }
            }

        } catch (Exception e) {
            Log.error(getClass(), " insertAllPermissions() Exception: " + e.getMessage());
            throw new BridgeGateException(LocalizedText.encodeKey("CREATE_INSERTALLPERMISSION_EXCEPTION_") + e.getMessage(), e);
        } finally {
            closeDBObjects(null, stmt, conn);
        }
    }


    public User getGroupWithoutPassword(String groupName, AuthService authService) throws BridgeGateException {
        User user = null;
        try {
            StringBuilder where = new StringBuilder("u.USERNAME=").append(quote(groupName));
            where.append(" AND u.AUTH_ID=").append(authService.getId());
            user = loadUserWithoutPassword(where.toString());
        } catch (Exception e) {
            Log.error(getClass(), " getGroupWithoutPassword() Exception: " + e.getMessage());
            throw new BridgeGateException(LocalizedText.encodeKey("LOAD_USER_EXCEPTION_") + e.getMessage(), e);
        }
        return user;
    }

    public static String getLdapDefaultPassword() {
        return ldapDefaultPassword;
    }

    public static void setLdapDefaultPassword(String ldapDefaultPassword) {
        AdminPersister.ldapDefaultPassword = ldapDefaultPassword;
    }

    public void resetUserCache() {
        userCacheByName.invalidateAll();
    }

    public static String getAccountNameById(String id) {
        return getInstance().getAccountNameForAccountId(id);
    }

    public String getAccountNameForAccountId(String accountId) {
        String accountName = "";

        try{
            Account acct = this.getAccount(accountId);
            if(acct != null){
                accountName = acct.getAccountName();
            }
        } catch (BridgeGateException e) {
            Log.debug(getClass(), e.getMessage(), e);
            Log.warn(getClass(), "Unknown account " + accountId);
        }

        return accountName;
    }

    public boolean processUserSiteLinks(User user, PreparedStatement stmt ) throws BridgeGateException {
        ResultSet rs = null;

        try {

                List<String> sitesToAssign = user.getAssignSites();

                StringBuilder sql = null;
                StringBuilder deleteSql =null;
                boolean alreadyExists = false;

                if(sitesToAssign!=null){
                    for(int i = 0; i < sitesToAssign.size(); i++) {
                        String siteId = sitesToAssign.get(i);
                        alreadyExists = doesUserSiteLinkExist(user.getId(), siteId);
                        if (!alreadyExists) {
                              sql = new StringBuilder("INSERT INTO bg_connect_sites_user (USER_ID, SITE_ID) values (?, ?)");
                              Log.debug(getClass(), sql);
                              PreparedStatement insertStmt = stmt.getConnection().prepareStatement(sql.toString());
                              try {
                                  insertStmt.setString(1, user.getId());
                                  insertStmt.setString(2, siteId);
                                  insertStmt.executeUpdate();
                              } finally {
                                  insertStmt.close();
                              }
                        }
                   }
                }

                // Remove site links that are no longer assigned to the user
                  List<String> userSiteListFromDb = new ArrayList<String>();
                  List<String> userSiteList = new ArrayList<String>();
                  String userSiteIdFromDB = null;
                  if(sitesToAssign!=null) {
                        sql = new StringBuilder("SELECT * FROM bg_connect_sites_user where USER_ID=?");
                        PreparedStatement selectStmt = stmt.getConnection().prepareStatement(sql.toString());
                        try {
                            selectStmt.setString(1, user.getId());
                            rs = selectStmt.executeQuery();
                            while (rs.next()) {
                              userSiteIdFromDB = rs.getString("SITE_ID");
                              userSiteListFromDb.add(userSiteIdFromDB);
                             }
                        } finally {
                            selectStmt.close();
                        }

                        for(int i = 0; i < sitesToAssign.size(); i++) {
                            String siteId = sitesToAssign.get(i);
                            userSiteList.add(siteId);
                          }

                        for (int j=0; j< userSiteListFromDb.size(); j++){
                            userSiteIdFromDB = userSiteListFromDb.get(j);
                            if(!userSiteList.contains(userSiteIdFromDB)) {
                                   deleteSql = new StringBuilder("DELETE FROM bg_connect_sites_user WHERE USER_ID = ?");
                                   deleteSql.append(" and SITE_ID = ?");
                                   Log.debug(getClass(), deleteSql);
                                   PreparedStatement deleteStmt = stmt.getConnection().prepareStatement(deleteSql.toString());
                                   try {
                                       deleteStmt.setString(1, user.getId());
                                       deleteStmt.setString(2, userSiteIdFromDB);
                                       deleteStmt.executeUpdate();
                                   } finally {
                                       deleteStmt.close();
                                   }
                            }
                        }
                  } else {
                        sql = new StringBuilder("DELETE FROM bg_connect_sites_user WHERE USER_ID = ?");
                        Log.debug(getClass(), sql);
                        PreparedStatement deleteAllStmt = stmt.getConnection().prepareStatement(sql.toString());
                        try {
                            deleteAllStmt.setString(1, user.getId());
                            deleteAllStmt.executeUpdate();
                        } finally {
                            deleteAllStmt.close();
                        }
                  }
      } catch (Exception e) {
            Log.error(AdminPersister.class, " processUserSiteLinks() Exception:" + e.getMessage());
            throw new BridgeGateException(LocalizedText.encodeKey("PROCESS_SITE_USER_LNK_EXCEPTION_") + e.getMessage(), e);
      } finally {
            closeDBObjects(rs, null, null);
      }
      return false;
    }


    public boolean doesUserSiteLinkExist(String userId, String siteId) throws BridgeGateException {
       Connection conn = null;
       PreparedStatement stmt = null;
       ResultSet rs = null;
       int count = 0;
       try
       {
          conn = DBPool.getConnection();
          StringBuilder sql = new StringBuilder("select count(*) as COUNT from bg_connect_sites_user where USER_ID = ? and SITE_ID = ?");
          Log.debug(getClass(), sql);
          stmt = conn.prepareStatement(sql.toString());
          stmt.setString(1, userId);
          stmt.setString(2, siteId);
          rs = stmt.executeQuery();
          rs.next();
          count = rs.getInt("COUNT");
       }
       catch (Exception e)
       {
          Log.error(AdminPersister.class, " doesUserAccountLinkExist() Exception:" + e.getMessage());
          throw new BridgeGateException(LocalizedText.encodeKey("CHECK_FOR_SITE_LNK_EXCEPTION_") + e.getMessage(), e);
       }
       finally
       {
          closeDBObjects(rs, stmt, conn);
       }
       if (count > 0)
          return true;
       return false;
    }

    public User getUserOrGroupUserWithoutPassword(String userName){

        User user =null;

        //try to load the user from the user table
        try{
           user = getUserWithoutPassword(userName);

           //not found in the user table
           if(user==null){
              IAuthService authService = new AuthServiceImpl();
              user = authService.getGroupUserWithoutPassword(userName);

              if(user!=null){
                 user.setUserName(userName);
              }
           }
        }
        catch(Exception e){
           String err="An error occurred getting User information for ["+userName+"]: "+e.getLocalizedMessage();
           Log.debug(getClass(), err, e);
        }

        return user;
     }

     public User getUserByUserName(String userName) throws BridgeGateException {
        User user = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBPool.getConnection();
            String sql = "SELECT ID, USERNAME, password, USER_STATUS, BG_TIMESTAMP, FTP_START_DIR,ADD_USER_TO_FTP_START_DIR, DEFAULT_ACCOUNT_ID, EMAIL, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, FTP_DIRS FROM bg_portal_user WHERE USERNAME = ?";

            stmt = conn.prepareStatement(
                    "SELECT ID, USERNAME, password, USER_STATUS, BG_TIMESTAMP, FTP_START_DIR,ADD_USER_TO_FTP_START_DIR, DEFAULT_ACCOUNT_ID, EMAIL, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, FTP_DIRS FROM bg_portal_user WHERE USERNAME = ?");
            stmt.setString(1, userName);
            Log.debug(getClass(),
                    "SELECT ID, USERNAME, password, USER_STATUS, BG_TIMESTAMP, FTP_START_DIR,ADD_USER_TO_FTP_START_DIR, DEFAULT_ACCOUNT_ID, EMAIL, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, FTP_DIRS FROM bg_portal_user WHERE USERNAME = ?");
            rs = stmt.executeQuery();
            if (rs.next()) {
                user = new User();
                user.setId(rs.getString("ID"));
                user.setUserName(rs.getString("USERNAME"));
                user.setPassword(rs.getString("PASSWORD"));
                user.setEmail(rs.getString("EMAIL"));
                user.setStatus(rs.getString("USER_STATUS"));
                user.setFTPStartDirectory(rs.getString("FTP_START_DIR"));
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
                user.setFtpDirs(ftpDirs);
            }


        } catch (Exception e) {
            Log.error(this.getClass(), "getUser()" + e.getMessage());
            throw new BridgeGateException(LocalizedText.encodeKey("GET_USER_EXCEPTION_") + e.getMessage(), e);
        } finally {
            closeDBObjects(rs, stmt, conn);
        }


        return user;
    }

    public ArrayList<Template> getRevisionHistory(String path) throws BridgeGateException {
        Connection conn = null;
        ArrayList<Template> templates = new ArrayList<Template>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SimpleDateFormat revisionFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            conn = DBPool.getConnection();
            String query = "select id,revision_id,last_modified_user,revision_date,data from bg_revision_history where path = " + quote(path) + " order by revision_id +0 desc";

            Log.debug(getClass(), query);


            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String revision_id = rs.getString("revision_id");
                String last_modified_user = rs.getString("last_modified_user");
                Timestamp revision_date = rs.getTimestamp("revision_date");
                String data = rs.getString("data");

                Template revision = new Template(path, data, last_modified_user, revision_id, revisionFormat.format(revision_date));
                templates.add(revision);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BridgeGateException(LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(), e);
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
        return templates;
    }

    public void addRevisionHistory(Template template) throws BridgeGateException {
        Connection conn = null;
        ArrayList<Template> templates = new ArrayList<Template>();
        PreparedStatement stmt = null;
        if (template.getRevisionId() == null || template.getRevisionId().length() == 0) {
            template.setRevisionId("1");
        }
        String sql = "";
        try {
            conn = DBPool.getConnection();
            sql = "INSERT IGNORE INTO bg_revision_history (path,revision_id,last_modified_user,data,revision_date) VALUES(?, ?, ?, ?, ";
            
            if(template.getlastModifiedTS() == null){
            	sql += "now() )";
            } else {
            	sql += "? )";
            }
            
            stmt = conn.prepareStatement(sql);

            String path = template.getPath().replace('\\', '/');
            path = replace(path, "//", "/");
            stmt.setString(1, path);
            stmt.setString(2, template.getRevisionId());
            stmt.setString(3, template.getLastModifiedUser());
            stmt.setString(4, template.getData());
            
            if(template.getlastModifiedTS()!=null)
            	stmt.setTimestamp(5, template.getlastModifiedTS() );

            Log.debug(getClass(), sql + " Params:" + path + " ? " + template.getRevisionId() + " ? " + template.getLastModifiedUser());

            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw new BridgeGateException(LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(), e);
        } finally {
            closeDBObjects(null, stmt, conn);

        }

    }

    public Template getTemplateByRevisionId(String path, String revId) throws BridgeGateException {
        Connection conn = null;
        ArrayList<Template> templates = new ArrayList<Template>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Template revision = null;
        try {
            conn = DBPool.getConnection();
            // Revision paths are looked up with the .xml extension
            if (!path.endsWith(".xml")) {
                path = path + ".xml";
            }

            String query = "select id,revision_id,last_modified_user,revision_date,data from bg_revision_history where path = " + quote(path) + " and revision_id =" + quote(revId);
            Log.debug(getClass(), query);


            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String revision_id = rs.getString("revision_id");
                String last_modified_user = rs.getString("last_modified_user");
                Timestamp revision_date = rs.getTimestamp("revision_date");
                String data = rs.getString("data");

                revision = new Template(path, data, last_modified_user, revision_id, dateFormat.format(revision_date));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BridgeGateException(LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(), e);
        } finally {
            closeDBObjects(rs, stmt, conn);
        }

        return revision;
    }

     private static String replace(String sIn, String sFind, String sReplace) {
        int iFindLength = sFind.length();
        StringBuffer sbNew = new StringBuffer();
        int iStart = 0;
        int iNext = 0;
        while ((iNext = sIn.indexOf(sFind, iStart)) != -1) {
            sbNew.append(sIn.substring(iStart, iNext) + sReplace);
            iStart = iNext + iFindLength;

        }
        sbNew.append(sIn.substring(iStart));
        return sbNew.toString();
    }

}
