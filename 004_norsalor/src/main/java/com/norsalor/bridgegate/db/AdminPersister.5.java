package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.Address;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AdminPersister extends DBUtils {

   public void modifyAccount(Account account) throws BridgeGateException {

      clearAccountCache();
      PreparedStatement stmt = null;
      Connection conn = null;

      try {
         conn = DBPool.getConnection();

         StringBuilder query = new StringBuilder("UPDATE bg_accounts SET");
         query.append(" ACCOUNT_NAME = " + quote(account.getAccountName()));
         query.append(", ADMIN_USER_ID = " + quote(account.getAccountAdminUserId()));
         query.append(", ADDRESS_ID = " + quote(account.getAccountAddressId()));
         if (account.getAccountFeePlanId() != null && account.getAccountFeePlanId().length() > 0) {
            query.append(", FEE_PLAN_ID = " + quote(account.getAccountFeePlanId()));
         }
         query.append(", COMPANY_NAME = " + quote(account.getAccountCompanyName()));
         query.append(", ACCOUNT_TYPE = " + quote(account.getAccountType()));
         query.append(", ACCOUNT_STATUS = " + quote(account.getAccountStatus()));
         query.append(" WHERE ACCOUNT_ID = ?");

         Log.debug(getClass(), query);
         stmt = conn.prepareStatement(query.toString());
         stmt.setString(1, account.getAccountId());
         stmt.executeUpdate();

      } catch (Exception e) {
         e.printStackTrace();
         throw new BridgeGateException(LocalizedText.encodeKey("MODIFY_ACC_EXCEPTION_") + e.getMessage(), e);
      } finally {
         closeDBObjects(null, stmt, conn);
         getInstance().resetUserCache();
      }
   }

   public void modifyAddress(Address address) throws BridgeGateException {

      PreparedStatement stmt = null;
      Connection conn = null;

      try {
         conn = DBPool.getConnection();

         StringBuilder query = new StringBuilder("UPDATE bg_address SET");
         query.append(" FNAME = " + quote(address.getFirstName()));
         query.append(", MNAME = " + quote(address.getMiddleName()));
         query.append(", LNAME = " + quote(address.getLastName()));
         query.append(", STREET_1 = " + quote(address.getAddressLine1()));
         query.append(", STREET_2 = " + quote(address.getAddressLine2()));
         query.append(", STREET_3 = " + quote(address.getAddressLine3()));
         query.append(", CITY = " + quote(address.getCity()));
         query.append(", STATE = " + quote(address.getStateProvince()));
         query.append(", ZIP_CODE = " + quote(address.getZipPostalCode()));
         query.append(", COUNTRY = " + quote(address.getCountry()));
         query.append(", DAY_PHONE = " + quote(address.getDayPhone()));
         query.append(", DAY_PHONE_EXT = " + quote(address.getDayPhoneExt()));
         query.append(", EVENING_PHONE = " + quote(address.getEveningPhone()));
         query.append(", EVENING_PHONE_EXT = " + quote(address.getEveningPhoneExt()));
         query.append(", FAX = " + quote(address.getFaxPhone()));
         query.append(", EMAIL = " + quote(address.getEmail()));
         query.append(" WHERE ADDRESS_ID = ?");

         Log.debug(getClass(), query);
         stmt = conn.prepareStatement(query.toString());
         stmt.setString(1, address.getId());
         stmt.executeUpdate();
      } catch (Exception e) {
         e.printStackTrace();
         throw new BridgeGateException(LocalizedText.encodeKey("MODIFY_ADDR_EXCEPTION_") + e.getMessage(), e);
      } finally {
         closeDBObjects(null, stmt, conn);
         getInstance().resetUserCache();
      }
   }

   public Address insertAddress(Address address) throws BridgeGateException {

      PreparedStatement stmt = null;
      ResultSet rs = null;
      Connection conn = null;

      try {
         conn = DBPool.getConnection();

         StringBuilder query = new StringBuilder("INSERT INTO bg_address ( ");
         query.append("FNAME , MNAME, LNAME, EMAIL, STREET_1 , STREET_2, STREET_3, CITY, STATE, ZIP_CODE, COUNTRY, ");
         query.append("DAY_PHONE, DAY_PHONE_EXT, EVENING_PHONE, EVENING_PHONE_EXT, FAX,ADDRESS_ID ) VALUES (");
         query.append(quote(address.getFirstName())).append(", ");
         query.append(quote(address.getMiddleName())).append(", ");
         query.append(quote(address.getLastName())).append(", ");
         query.append(quote(address.getEmail())).append(", ");
         query.append(quote(address.getAddressLine1())).append(", ");
         query.append(quote(address.getAddressLine2())).append(", ");
         query.append(quote(address.getAddressLine3())).append(", ");
         query.append(quote(address.getCity())).append(", ");
         query.append(quote(address.getStateProvince())).append(", ");
         query.append(quote(address.getZipPostalCode())).append(", ");
         query.append(quote(address.getCountry())).append(", ");
         query.append(quote(address.getDayPhone())).append(", ");
         query.append(quote(address.getDayPhoneExt())).append(", ");
         query.append(quote(address.getEveningPhone())).append(", ");
         query.append(quote(address.getEveningPhoneExt())).append(", ");
         query.append(quote(address.getFaxPhone())).append(", ");
         query.append("?)");

         Log.debug(getClass(), query);
         stmt = conn.prepareStatement(query.toString());
         stmt.setString(1, address.getId());
         stmt.executeUpdate();
         rs = stmt.executeQuery("SELECT last_insert_id() AS address_id FROM bg_address LIMIT 1");
         rs.next();
         int addressId = rs.getInt("address_id");
         address.setId(addressId + "");
      } catch (Exception e) {
         e.printStackTrace();
         throw new BridgeGateException(LocalizedText.encodeKey("INSERT_ADDR_EXCEPTION_") + e.getMessage(), e);
      } finally {
         closeDBObjects(rs, stmt, conn);
         getInstance().resetUserCache();
      }

      return address;
   }

   /**
    * Get all data for this user from the db.
    */
   public User getUser(String id) throws BridgeGateException {
      return getUser(id, false);
   }
   
   /**
    * Get all data for this user from the db.
    */
   public User getUser(String id, boolean returnIncompleteFilledInUser) throws BridgeGateException {
      User user = null;
      try {
         String where = " u.ID=" + quote(id);
         user = loadUser(where, null, returnIncompleteFilledInUser);
         return user;
      } catch (Exception e) {
         Log.info(getClass(), e);
         e.printStackTrace();
         throw new BridgeGateException(LocalizedText.encodeKey("GET_USER_EXCEPTION_") + e.getMessage(), e);
      }
   }

   public Address getAddress(String id) throws BridgeGateException {

      Connection conn = null;
      Address address = null;

      try {
         conn = DBPool.getConnection();
         address = loadAddress(conn, id);
      } catch (Exception e) {
         e.printStackTrace();
         throw new BridgeGateException(LocalizedText.encodeKey("GET_ADDR_EXCEPTION_") + e.getMessage(), e);
      } finally {
         closeDBObjects(null, null, conn);
      }

      return address;
   }

   /**
    * Get all unique community groups.
    */

   public ArrayList getComGroups(String accountName) throws BridgeGateException {

      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String comGroup = null;
      ArrayList<String> results = new ArrayList<String>();

      try {
         conn = DBPool.getConnection();

         StringBuilder sql = null;
         if (accountName == null) {
            sql = new StringBuilder("select distinct ")
               .append("get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as COM_GROUP from bg_schedule_history where WORKFLOW_GROUP_XREF <> NULL");
         }
         else {
            sql = new StringBuilder("select distinct ")
               .append("get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as COM_GROUP from bg_schedule_history where get_account_from_xref(ACCOUNT_ID) = ");
            sql.append(quote(accountName)).append(" AND WORKFLOW_GROUP_XREF <> NULL");
         }
         stmt = conn.prepareStatement(sql.toString());
         rs = stmt.executeQuery();
         while (rs.next()) {
            comGroup = rs.getString("get_wf_group_from_xref(WORKFLOW_GROUP_XREF)");
            if (comGroup != null) {
               comGroup = comGroup.toLowerCase();
            }
            results.add(comGroup);
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw new BridgeGateException(LocalizedText.encodeKey("GET_COM_GROUPS_EXCEPTION_") + e.getMessage(), e);
      } finally {
         closeDBObjects(rs, stmt, conn);
      }

      return results;
   }   
   
   private static final String[] DELETE_USER_QUERIES = {
      "DELETE FROM bg_portal_user WHERE ID=?",
      "DELETE FROM bg_accounts_user WHERE USER_ID=?",
      "DELETE FROM bg_user_permissions WHERE USER_ID=?",
      "DELETE FROM bg_connect_sites_user WHERE USER_ID=?"
   };
   
   public void deleteUser(User user) throws BridgeGateException {

      String id = user.getId();
      Connection conn = null;
      PreparedStatement stmt = null;

      try {
         conn = DBPool.getConnection();
         String query;
         for (int i=0; i< DELETE_USER_QUERIES.length; i++) {
           query = DELETE_USER_QUERIES[i];
           stmt = conn.prepareStatement(query);
           stmt.setString(1, id);
           stmt.execute();
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw new BridgeGateException("Exception deleting user: " + e.getMessage(), e);
      } finally {
         closeDBObjects(null, stmt, conn);
         userCacheByName.invalidate(user.getUserName());
      }
   }
   
   
   public boolean doesUserAccountLinkExist(String userId, String accountId) throws BridgeGateException {

      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int count = 0;

      try {
         conn = DBPool.getConnection();

         StringBuilder sql = new StringBuilder("select count(*) as COUNT from bg_accounts_user where USER_ID = ?");
         sql.append(" and ACCOUNT_ID = ?");

         Log.debug(getClass(), sql);
         stmt = conn.prepareStatement(sql.toString());
         stmt.setString(1, userId);
         stmt.setString(2, accountId);
         rs = stmt.executeQuery();
         rs.next();
         count = rs.getInt("COUNT");

      } catch (Exception e) {
         Log.error(AdminPersister.class, " doesUserAccountLinkExist() Exception:" + e.getMessage());
         throw new BridgeGateException(
            LocalizedText.encodeKey("CHECK_FOR_ACC_LNK_EXCEPTION_") + e.getMessage(), e);
      } finally {
         closeDBObjects(rs, stmt, conn);

      }
      if (count > 0) {
         return true;
      } else {
         return false;
      }
   }

   public boolean doesEnvExistForAccount(String accountId) throws BridgeGateException {

      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int count = 0;

      try {
         conn = DBPool.getConnection();

         StringBuilder sql = new StringBuilder("select count(*) as COUNT from bg_properties where ACCOUNT_ID = ?");
         sql.append(" and FIELD_VALUE = BG_ENV_URL");

         Log.debug(getClass(), sql);
         stmt = conn.prepareStatement(sql.toString());
         stmt.setString(1, accountId);
         rs = stmt.executeQuery();
         rs.next();
         count = rs.getInt("COUNT");

      } catch (Exception e) {
         Log.error(AdminPersister.class, " doesEnvExistForAccount() Exception:" + e.getMessage());
         throw new BridgeGateException(
            LocalizedText.encodeKey("CHECK_FOR_BG_ENV_EXCEPTION_") + e.getMessage(), e);
      } finally {
         closeDBObjects(rs, stmt, conn);
      }
      if (count > 0) {
         return true;
      } else {
         return false;
      }
   }

   public void modifyUser(User user) throws BridgeGateException {


      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      StringBuilder sql2 = null;
      StringBuilder sql3 = null;
      boolean alreadyExists = false;

      ArrayList permissionIdsForUser = user.getPermissionIds();

      try {
         conn = DBPool.getConnection();
         StringBuilder sql = new StringBuilder();
         sql.append("UPDATE bg_portal_user SET PASSWORD=AES_ENCRYPT(")
            .append(quote(user.getPassword())).append(",").append(quote("AES_KEY_PLACEHOLDER")).append(")");
         sql.append(",USERNAME=").append(quote(user.getUserName()));
         sql.append(",USER_STATUS=").append(quote(user.getStatus()));
         sql.append(",FTP_START_DIR=").append(quote(user.getFTPStartDirectory()));
         sql.append(",FTP_QUOTA=").append(user.isFtpQuotaUnlimited() ? 0 : user.getFtpQuota());
         sql.append(",FTP_QUOTA_UNLIMITED=").append(user.isFtpQuotaUnlimited() ? 1 : 0);
         sql.append(",ADD_USER_TO_FTP_START_DIR=").append(user.isAddUserToFtpStartDir() ? 1 : 0);
         sql.append(",AUTH_ID=").append(user.getAuthService().getId());
         sql.append(",TYPE=").append(quote(user.getType()));
         if (user.getSinDefaultAccountId() != null) {
            sql.append(",DEFAULT_ACCOUNT_ID=").append(quote(user.getSinDefaultAccountId()));
         }
         else if (user.getDefaultAccountId() != null) {
            sql.append(",DEFAULT_ACCOUNT_ID=").append(quote(user.getDefaultAccountId()));
         } else {
            sql.append(",DEFAULT_ACCOUNT_ID=null");
         }

         if (user.getEmail() != null) {
            sql.append(",EMAIL=").append(quote(user.getEmail()));
         } else {
            sql.append(",EMAIL=null");
         }

         sql.append(",PWD_EXPIRES=").append(user.isPasswordExpires() ? 1 : 0);
         sql.append(",PWD_EXPIRY=").append(user.isPasswordExpires() ? user.getPwdExpiry() : null);
         sql.append(",PWD_RESET=").append(user.isResetOnLogin() ? 1 : 0);
         sql.append(",LOGIN_DATE=").append(ManagedValueFactory.dateVal(user.getLoginDate()).toString());
         sql.append(",PWD_CHANGED=").append(ManagedValueFactory.dateVal(user.getPwdChangeDate()).toString());
         sql.append(",FTP_DIRS=").append(quote(tokenize(user.getFtpDirs(), 600000)));
         // group permissions
         sql.append(",GROUP_ID=").append(user.getGroupId());
         sql.append(" WHERE ID=?");         
         
         Log.debug(getClass(), sql.toString());
         stmt = conn.prepareStatement(sql.toString());
         stmt.setString(1, user.getId());
         stmt.execute();
         
         try {
            String sqlDelete = "Delete from bg_user_permissions where USER_ID = " + quote(user.getId());
            Log.debug(getClass(), sqlDelete);
            stmt.executeUpdate(sqlDelete);
         }
         catch (SQLException e) {}
         
         String permissionId = "";
         StringBuilder sqlInsert = null;
         for (int i = 0; i < permissionIdsForUser.size(); i++) {
            permissionId = (String) permissionIdsForUser.get(i);
            if (permissionId.length() > 0) {
               sqlInsert = new StringBuilder("INSERT INTO bg_user_permissions (USER_ID, PERMISSION_ID) values (");
               sqlInsert.append(quote(user.getId())).append(",").append(quote(permissionId)).append(")");
               Log.debug(AdminPersister.class, " modifyUser() " + sqlInsert);
               stmt.executeUpdate(sqlInsert.toString());
            }
         }
         
         List<Account> accounts = user.getAccounts();
         Account account = null;
         String accountId = null;
         String defaultAccountName = null;
         if (user.getDefaultAccount() != null && user.getDefaultAccount().length() > 0) {
            defaultAccountName = user.getDefaultAccount();
         }
         
         if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
               account = (Account) accounts.get(i);
               accountId = account.getAccountId();
               if (defaultAccountName == null && i == 0) {
                  defaultAccountName = account.getAccountName();
               }
               //add an entry in the bg_accounts_user for the account if it isn't there.
               alreadyExists = doesUserAccountLinkExist(user.getId(), accountId);
               if (!alreadyExists) {
                  sql2 = new StringBuilder("INSERT INTO bg_accounts_user (USER_ID, ACCOUNT_ID) values (");
                  sql2.append(quote(user.getId())).append(",").append(quote(accountId)).append(")");
                  Log.debug(getClass(), sql2);
                  stmt.executeUpdate(sql2.toString());
               }
            }
         }
         
         ArrayList<String> userAccountListFromDb = new ArrayList<String>();
         ArrayList<String> userAccountList = new ArrayList<String>();
         String userAccountIdFromDB = null;
         if (accounts != null) {
            sql2 = new StringBuilder("SELECT * FROM bg_accounts_user where USER_ID=").append(quote(user.getId()));
            rs = stmt.executeQuery(sql2.toString());
            while (rs.next()) {
               userAccountIdFromDB = rs.getString("ACCOUNT_ID");
               userAccountListFromDb.add(userAccountIdFromDB);
            }
            for (int i = 0; i < accounts.size(); i++) {
               account = (Account) accounts.get(i);
               accountId = account.getAccountId();
               userAccountList.add(accountId);
            }
            
            //delete an entry in the bg_accounts_user for the account if it is not there anymore.
            for (int j = 0; j < userAccountListFromDb.size(); j++) {
               userAccountIdFromDB = userAccountListFromDb.get(j);
               accountId = userAccountListFromDb.get(j);
               if (!userAccountList.contains(userAccountIdFromDB)) {
                  sql3 = new StringBuilder("DELETE FROM bg_accounts_user WHERE USER_ID =").append(quote(user.getId()));
                  sql3.append(" and ACCOUNT_ID = ").append(quote(accountId));
                  Log.debug(getClass(), sql3);
                  stmt.executeUpdate(sql3.toString());
               }
            }
         }
         
         if (defaultAccountName != null && user.isCreateNewTP()) {
            TradingPartnerPersister.getInstance()
                  .createNewTradingPartner(user.getUserName(), defaultAccountName, user.getUserName());
         }
         
         try {
            // process the user site links
            processUserSiteLinks(user, stmt);
         } catch (Exception ex2) {
            Log.error(AdminPersister.class, " modifyUser() ", ex2);
         }
      } catch (Exception e) {
         Log.error(AdminPersister.class, " modifyUser() Exception:" + e.getMessage());
         throw new BridgeGateException(
            LocalizedText.encodeKey("MODIFY_USER_EXCEPTION_") + e.getMessage(), e);
      } finally {
         closeDBObjects(rs, stmt, conn);
         resetUserCache();
      }
   }

   public List<String> getGroupUserNames() throws BridgeGateException {
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      List<String> groups = new ArrayList<String>();
      try {
         conn = DBPool.getConnection();
         StringBuilder query = new StringBuilder("SELECT USERNAME ");
         query.append(" FROM bg_portal_user where type='group'");
         stmt = conn.prepareStatement(query.toString());
         rs = stmt.executeQuery();
         while (rs.next()) {
            groups.add(rs.getString("USERNAME"));
         }
      } catch (Exception e) {
         Log.error(AdminPersister.class, " getGroupUserNames() Exception:" + e.getMessage());
         throw new BridgeGateException("getGroupUserNames():" + e.getMessage(), e);
      } finally {
         closeDBObjects(rs, stmt, conn);
      }

      return groups;
   }
}
