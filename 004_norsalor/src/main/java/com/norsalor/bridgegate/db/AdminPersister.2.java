package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.AccountCacheKey;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.SoftHashMap;
import com.norsalor.oam.TransBackupHistory;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Data access for backup history, portal users and accounts; account lookups go through a shared
 * soft-reference cache, other reads always hit the database.
 */
public class AdminPersister extends DBUtils {

    /**
     * Each account is stored under three keys: (name, id), (null, id) and (name, null), so a
     * lookup by name alone or id alone finds the same object. Names are lowercased on the by-name
     * path.
     */
    private Map<AccountCacheKey,Account> accountCache = // <acct name,acct id>
            Collections.synchronizedMap(new SoftHashMap<>());
  /**
   * CREATE Backup History Rcd
   * @param history
   * @return TransBackupHistory
   * @throws BridgeGateException
   */
  public TransBackupHistory createBackupHistory(TransBackupHistory history)
          throws BridgeGateException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = DBPool.getConnection();
      // Booleans are stored as 1/0 integers in PURGE_DATA and SHOW_DATA.
      int purge = (history.isDataPurged() == true ? 1 : 0);
      int showData = (history.isShowData() == true ? 1 : 0);
      StringBuilder query = new StringBuilder("INSERT IGNORE INTO bg_backup_history (");
      query.append("TRANS_START_ID, TRANS_END_ID, TRANSACTION_COUNT, TRANSACTION_DATE, " +
              "TRANSACTION_DAY, FILE_NAME, PURGE_DATA, SHOW_DATA, STATUS, PURGE_DATE ) VALUES (");
      // The transaction ids arrive as strings and are parsed here, so a non-numeric id throws
      // NumberFormatException before any insert, and that becomes the BridgeGateException below.
      query.append(Long.parseLong(history.getTransIdStart()) + ", ");
      query.append(Long.parseLong(history.getTransIdEnd()) + ", ");
      query.append(history.getTotalTransactions() + ", ");
      // Date values are inlined as literal SQL text; only the file name and the status are bound
      // as parameters.
      query.append(ManagedValueFactory.dateVal(history.getTransactionDate()).toString() + ", ");
      query.append(history.getTransactionDay() +", ");
      query.append("?, ");
      query.append(purge + ", ");
      query.append(showData + ", ");
      query.append("?, ");
      query.append(ManagedValueFactory.dateVal(history.getPurgedDate()).toString() + ")");
      Log.debug(getClass(), query);
      stmt = conn.prepareStatement(query.toString());
      stmt.setString(1, history.getFileName());
      stmt.setString(2, history.getStatus());
      // INSERT IGNORE skips the row instead of failing when it conflicts with a key. In that case
      // no row is added, yet the id read afterwards is still returned.
      stmt.executeUpdate();

      // get the id of the inserted row
      rs = stmt.executeQuery("SELECT last_insert_id() AS trans_id FROM bg_backup_history LIMIT 1");
      rs.next();
      int accountId = rs.getInt("trans_id");
      // The generated id is read as an int and widened to Long, so ids above Integer.MAX_VALUE do
      // not fit.
      history.setId(new Long(accountId));


    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, including parse errors, is wrapped with the localized account-creation key
      // plus the cause's message.
      throw new BridgeGateException(
              LocalizedText.encodeKey("CREATE_ACC_EXCEPTION_") +
                      e.getMessage(), e);
    } finally {
      closeDBObjects(rs, stmt, conn);
    }
    return history;
  }
  /**
   * getUsersWithDefaultAccount
   *
   * @param accountId
   * @return ArrayList
   * @throws BridgeGateException
   */
  public ArrayList<User> getUsersWithDefaultAccount(String accountId) throws BridgeGateException {

    Connection conn = null;
    ArrayList<User> usersForAccount = new ArrayList<User>();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = DBPool.getConnection();

      // get all the users having this account as default
      String query = "select ID from bg_portal_user where DEFAULT_ACCOUNT_ID = ?";
      Log.debug(getClass(), query);
      stmt = conn.prepareStatement(query);
      stmt.setString(1, accountId);
      rs = stmt.executeQuery();

      // Each row triggers a separate getUser call, which is one more lookup per user.
      while (rs.next()) {
        String userId = rs.getString("ID");

        // now get the user specific information
        User user = getUser(userId, false);

        // add to the list
        if (user != null && user.getUserName() != null) {
          usersForAccount.add(user);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw new BridgeGateException(
              LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(),
              e);
    } finally {
      closeDBObjects(rs, stmt, conn);
    }

    return usersForAccount;
  }
  /**
   * getUsersForGroup
   *
   * @param groupId
   * @return ArrayList
   * @throws BridgeGateException
   */
  public ArrayList<User> getUsersForGroup(long groupId) throws BridgeGateException {

    Connection conn = null;
    ArrayList<User> usersForAccount = new ArrayList<User>();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = DBPool.getConnection();

      // get all the users for this group
      String query = "select id from bg_portal_user where GROUP_ID = " + groupId;
      Log.debug(getClass(), query);
      stmt = conn.prepareStatement(query);
      rs = stmt.executeQuery();

      while (rs.next()) {
        String userId = rs.getString("id");

        // now get the user specific information
        User user = getUser(userId, false);

        // add to the list
        if (user != null && user.getUserName() != null) {
          usersForAccount.add(user);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw new BridgeGateException(
              LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(),
              e);
    } finally {
      closeDBObjects(rs, stmt, conn);
    }

    return usersForAccount;
  }

  /**
   * getUsersForAccount
   *
   * @param accountId
   * @return ArrayList
   * @throws BridgeGateException
   */
  public ArrayList<User> getUsersForAccount(String accountId)
      throws BridgeGateException {
	  
	  // Same as the two-argument form with false passed through to getUser.
	  return getUsersForAccount(accountId, false);
  }
  /**
   * Gets members from the bg_accounts_user link table. The flag is passed to getUser for each
   * member; users with a null user name are dropped.
   */
  public ArrayList<User> getUsersForAccount(String accountId, boolean returnIncompleteFilledInUser)
      throws BridgeGateException {

    Connection conn = null;
    ArrayList<User> usersForAccount = new ArrayList<User>();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = DBPool.getConnection();

      // get all the users for this account
      String query = "select USER_ID, ACCOUNT_ID from bg_accounts_user where ACCOUNT_ID = ?";
      Log.debug(getClass(), query);
      stmt = conn.prepareStatement(query);
      stmt.setString(1, accountId);
      rs = stmt.executeQuery();

      while (rs.next()) {
        String userId = rs.getString("USER_ID");

        // now get the user specific information
        User user = getUser(userId, returnIncompleteFilledInUser);

        // add to the list
        if (user != null && user.getUserName() != null) {
          usersForAccount.add(user);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw new BridgeGateException(
          LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(),
          e);
    } finally {
      closeDBObjects(rs, stmt, conn);
    }

    return usersForAccount;
  }

  /**
   * getUserOwnerForAccountName
   *
   * @param accountName
   * @return User
   * @throws BridgeGateException
   */
  public User getUserOwnerForAccountName(String accountName) throws BridgeGateException {

    Connection conn = null;
    User user = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = DBPool.getConnection();

      // get the admin user of this account
      String query = "select ADMIN_USER_ID from bg_accounts where ACCOUNT_NAME = ?";
      Log.debug(getClass(), query);
      stmt = conn.prepareStatement(query);
      stmt.setString(1, accountName);
      rs = stmt.executeQuery();

      // If several accounts share the name, the last row's admin wins; if none match, the result
      // is null.
      while (rs.next()) {
        String userId = rs.getString("ADMIN_USER_ID");

        // now get the user specific information
        user = getUser(userId);
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw new BridgeGateException(
          LocalizedText.encodeKey("GET_USER_OWNER_FOR_ACC_NM_EXCEPTION_") +
          e.getMessage(), e);
    } finally {
      closeDBObjects(rs, stmt, conn);
    }

    return user;
  }
  // ********************* SQL QUERIES ********************************
  public Account getAccountByName(String accountName) throws BridgeGateException {
    Account account = null;
    if ( accountName != null && ! accountName.isEmpty()) {
      // Lookup is case-insensitive because the key is lowercased; a null or empty name skips the
      // cache and query and returns null.
      account = accountCache.get(new AccountCacheKey(accountName.toLowerCase(),null));
      if (account == null) {
        try {
          // A failed query is only logged at debug level and the method returns null; nothing is
          // cached, so the next call queries again.
          account = getAccountByNameQuery(accountName);
        } catch (Exception ex) {
          Log.debug(AdminPersister.class,"Error getting Account By Name",ex);
        }
        if (account != null) {
          // The puts are grouped under the map's own lock, which is the lock synchronizedMap uses,
          // so other callers never see only some of the three keys.
          synchronized (accountCache) {
            accountCache.put(new AccountCacheKey(account.getAccountName().toLowerCase(),
                    account.getAccountId()), account);
            accountCache.put(new AccountCacheKey(null,
                    account.getAccountId()), account);
            accountCache.put(new AccountCacheKey(account.getAccountName().toLowerCase(),
                    null), account);
          }
        }
      }
    }
    return account;
  }
  /**
   * getAccountById
   * @param accountId
   * @return Account
   * @throws BridgeGateException
   */
  public Account getAccountById(String accountId) throws BridgeGateException {
      // The id-only key is probed first; on a miss the account is read from the database and
      // cached under all three keys.
      Account account = accountCache.get(new AccountCacheKey(null,
              accountId));
      if (account == null) {
         // getAccount never returns null, so a missing id still yields an empty Account, and that
         // empty Account is cached under its null name and id.
         account = getAccount(accountId);
         if (account != null) {
           synchronized (accountCache) {
             // Unlike getAccountByName, the name here is not lowercased, so a by-name lookup with
             // a lowercased key may miss these entries.
             accountCache.put(new AccountCacheKey(account.getAccountName(),
                     account.getAccountId()), account);
             accountCache.put(new AccountCacheKey(null,
                      account.getAccountId()), account);
             accountCache.put(new AccountCacheKey(account.getAccountName(),
                      null), account);
          }
         }
      }
      return account;
  }
  /**
   * getAccountByNameQuery
   *
   * @param acctName
   * @return Account
   * @throws BridgeGateException
   */
  public Account getAccountByNameQuery(String acctName) throws BridgeGateException {

    Account account = null;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = DBPool.getConnection();

      // Returns null when no connection is available or no row matches.
      if (conn != null) {
        StringBuilder query = new StringBuilder("select ACCOUNT_ID, ACCOUNT_NAME, ADMIN_USER_ID, ADDRESS_ID, ");
        query.append("FEE_PLAN_ID, COMPANY_NAME, ACCOUNT_STATUS, ACCOUNT_TYPE from bg_accounts where ACCOUNT_NAME = ");
        query.append( "?" );
        query.append( " order by ACCOUNT_NAME");

        if (query != null) {
          stmt = conn.prepareStatement(query.toString());
          stmt.setString(1, acctName);
          rs = stmt.executeQuery();
          if (rs.next()) {

            account = new Account();
            account.setAccountName(rs.getString("ACCOUNT_NAME"));
            account.setAccountId(rs.getString("ACCOUNT_ID"));
            account.setAccountCompanyName(rs.getString("COMPANY_NAME"));
            account.setAccountAddressId(rs.getString("ADDRESS_ID"));
            account.setAccountAdminUserId(rs.getString("ADMIN_USER_ID"));
            account.setAccountStatus(rs.getString("ACCOUNT_STATUS"));
            account.setAccountType(rs.getString("ACCOUNT_TYPE"));
            account.setAccountFeePlanId(rs.getString("FEE_PLAN_ID"));
            // Trading partner data is loaded into the account only here, not in getAccount or
            // getAccounts.
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            tp.getTradingPartnerInfo(account);

          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new BridgeGateException(
              LocalizedText.encodeKey("GET_ACC_BY_NM_EXCEPTION_") +
              e.getMessage(), e);
    } finally {
      closeDBObjects(rs, stmt, conn);
    }

    return account;

  }

  /**
   * getAccount
   *
   * @param accountId
   * @return Account
   * @throws BridgeGateException
   */
  public Account getAccount(String accountId)
      throws BridgeGateException {

    // The Account is created up front, so a missing id returns an empty Account rather than null.
    Account account = new Account();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {

      conn = DBPool.getConnection();

      StringBuilder query = new StringBuilder("SELECT ACCOUNT_ID, ACCOUNT_NAME, ADMIN_USER_ID, ADDRESS_ID, FEE_PLAN_ID, ");
      query.append("COMPANY_NAME, ACCOUNT_STATUS, ACCOUNT_TYPE FROM bg_accounts WHERE ACCOUNT_ID = ");
      query.append("?");
      query.append(" ORDER BY ACCOUNT_NAME");

      Log.debug(getClass(), query);

      stmt = conn.prepareStatement(query.toString());
      stmt.setString(1, accountId);
      rs = stmt.executeQuery();

      if (rs.next()) {
        account.setAccountName(rs.getString("ACCOUNT_NAME"));
        account.setAccountId(rs.getString("ACCOUNT_ID"));
        account.setAccountCompanyName(rs.getString("COMPANY_NAME"));
        account.setAccountAddressId(rs.getString("ADDRESS_ID"));
        account.setAccountAdminUserId(rs.getString("ADMIN_USER_ID"));
        account.setAccountStatus(rs.getString("ACCOUNT_STATUS"));
        account.setAccountType(rs.getString("ACCOUNT_TYPE"));
        account.setAccountFeePlanId(rs.getString("FEE_PLAN_ID"));
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw new BridgeGateException(
          LocalizedText.encodeKey("GET_ACC_EXCEPTION_") + e.getMessage(), e);
    } finally {
      closeDBObjects(rs, stmt, conn);
    }

    return account;
  }

  /**
   * Get accounts associated with a particular UserId AND/OR a particular status
   *
   * @param userId String
   * @param status String
   * @return ArrayList
   * @throws BridgeGateException
   */
  public ArrayList getAccounts(String userId, String status) throws
      BridgeGateException {
    ArrayList<Account> accounts = new ArrayList<Account>();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    StringBuilder query = new StringBuilder();
    ArrayList<String> params = new ArrayList<String>();

    try {
      conn = DBPool.getConnection();

      // if userid is not null and status is null, get accounts not deleted
      if ( (userId != null) && (status == null)) {
        status = "DELETED";
        query.append(
            "select bu.USER_ID, bu.ACCOUNT_ID, ba.ACCOUNT_ID, ba.ACCOUNT_NAME, ba.ADMIN_USER_ID, ");
        query.append(
            "ba.ADDRESS_ID, ba.FEE_PLAN_ID, ba.COMPANY_NAME, ba.ACCOUNT_STATUS, ba.ACCOUNT_TYPE ");
        query.append("from bg_accounts ba, bg_accounts_user bu WHERE bu.USER_ID = ");
        query.append("?");
        params.add(userId);
        query.append(" and bu.ACCOUNT_ID = ba.ACCOUNT_ID");
        // Every branch excludes account id -1 and rows with a null status.
        query.append(" and ba.ACCOUNT_STATUS IS NOT NULL and ba.ACCOUNT_ID <> " + quote("-1"));
        query.append(" and ba.ACCOUNT_STATUS <> ");
        query.append("?");
        params.add(status);
        query.append(" order by ba.ACCOUNT_NAME");

        Log.debug(getClass(), query.toString());

        /** if userid is NOT null and status is NOT null and status is NOT 'ALL',
            then get only those accounts associated with the user along with the specified status */
      }
      else if ( (userId != null) && ( ! status.equals("ALL") )) {
        query.append(
            "select bu.USER_ID, bu.ACCOUNT_ID, ba.ACCOUNT_ID, ba.ACCOUNT_NAME, ba.ADMIN_USER_ID, ");
        query.append(
            "ba.ADDRESS_ID, ba.FEE_PLAN_ID, ba.COMPANY_NAME, ba.ACCOUNT_STATUS, ba.ACCOUNT_TYPE ");
        query.append("from bg_accounts ba, bg_accounts_user bu WHERE bu.USER_ID = ");
        query.append("?");
        params.add(userId);
        query.append(" and bu.ACCOUNT_ID = ba.ACCOUNT_ID");
        query.append(" and ba.ACCOUNT_STATUS IS NOT NULL and ba.ACCOUNT_ID <> " + quote("-1"));
        query.append(" and ba.ACCOUNT_STATUS = ");
        query.append("?");
        params.add(status);
        query.append(" order by ba.ACCOUNT_NAME");
        Log.debug(getClass(), query.toString());
      }
      else if ( (userId != null) && status.equals("ALL") ) {
        query.append(
            "select bu.USER_ID, bu.ACCOUNT_ID, ba.ACCOUNT_ID, ba.ACCOUNT_NAME, ba.ADMIN_USER_ID, ");
        query.append(
            "ba.ADDRESS_ID, ba.FEE_PLAN_ID, ba.COMPANY_NAME, ba.ACCOUNT_STATUS, ba.ACCOUNT_TYPE ");
        query.append("from bg_accounts ba, bg_accounts_user bu WHERE bu.USER_ID = ");
        query.append("?");
        params.add(userId);
        query.append(" and ba.ACCOUNT_STATUS IS NOT NULL and ba.ACCOUNT_ID <> " + quote("-1"));
        query.append(" and bu.ACCOUNT_ID = ba.ACCOUNT_ID ORDER BY ba.ACCOUNT_NAME");
        Log.debug(getClass(), query.toString());
      }
      else if ( (userId == null) && (status != null) && ( ! status.equals("ALL") ) ) {
        query.append(
            "select ACCOUNT_ID, ACCOUNT_NAME, ADMIN_USER_ID, ADDRESS_ID, FEE_PLAN_ID, COMPANY_NAME, ");
        query.append("ACCOUNT_STATUS, ACCOUNT_TYPE from bg_accounts WHERE ACCOUNT_STATUS = ");
        query.append("?");
        params.add(status);
        query.append(" and ACCOUNT_STATUS IS NOT NULL and ACCOUNT_ID <> " + quote("-1"));
        query.append(" order by ACCOUNT_NAME");
        Log.debug(getClass(), query.toString());
      }
      else if ( (userId == null) && (status != null) && status.equals("ALL") ) {
        query.append(
          "select ACCOUNT_ID, ACCOUNT_NAME, ADMIN_USER_ID, ADDRESS_ID, FEE_PLAN_ID, COMPANY_NAME, ");
        query.append("ACCOUNT_STATUS, ACCOUNT_TYPE from bg_accounts ");
        query.append(" WHERE ACCOUNT_STATUS IS NOT NULL and ACCOUNT_ID <> " + quote("-1") );
        query.append(" order by ACCOUNT_NAME");
        Log.debug(getClass(), query.toString());
      }
      else {
        query.append(
          "select ACCOUNT_ID, ACCOUNT_NAME, ADMIN_USER_ID, ADDRESS_ID, FEE_PLAN_ID, COMPANY_NAME, ");
        query.append("ACCOUNT_STATUS, ACCOUNT_TYPE from bg_accounts WHERE ACCOUNT_STATUS <> ");
        query.append(quote("DELETED"));
        query.append(" and ACCOUNT_STATUS IS NOT NULL and ACCOUNT_ID <> " + quote("-1"));
        query.append(" order by ACCOUNT_NAME");
        Log.debug(getClass(), query.toString());
      }

      stmt = conn.prepareStatement(query.toString());
      // Parameters are bound in the order they were appended, matching the placeholders in the
      // SQL.
      for (int i = 0; i < params.size(); i++) {
        stmt.setString(i + 1, params.get(i));
      }
      rs = stmt.executeQuery();

      Account account = null;

      // fill information about the account
      while (rs.next()) {
        account = new Account();
        account.setAccountName(rs.getString("ACCOUNT_NAME"));
        account.setAccountId(rs.getString("ACCOUNT_ID"));
        account.setAccountCompanyName(rs.getString("COMPANY_NAME"));
        account.setAccountAddressId(rs.getString("ADDRESS_ID"));
        account.setAccountAdminUserId(rs.getString("ADMIN_USER_ID"));
        account.setAccountStatus(rs.getString("ACCOUNT_STATUS"));
        account.setAccountType(rs.getString("ACCOUNT_TYPE"));
        account.setAccountFeePlanId(rs.getString("FEE_PLAN_ID"));

        // The joined queries return ACCOUNT_ID twice; reading it by label returns one of those
        // columns, and both hold the same value because of the join condition.
        accounts.add(account);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new BridgeGateException(LocalizedText.encodeKey("GET_ACC_EXCEPTION_") + e.getMessage(), e);
    }
    finally {
      closeDBObjects(rs, stmt, conn);
    }
    return accounts;
  }

  /**
   * getAllAccounts
   *
   * @return HashMap
   * @throws BridgeGateException
   */
  public HashMap<String, String> getAllAccounts () throws BridgeGateException {
    HashMap<String, String> accounts = new HashMap<String, String>();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      BridgeGateController.getInstance();
      // On a BG proxy this returns an empty map without touching the database. getInstance is
      // called first, before the isBGProxy flag is read.
      if (!BridgeGateController.isBGProxy) {
        conn = DBPool.getConnection();
        if (conn != null) {
          StringBuilder query = new StringBuilder("SELECT ACCOUNT_ID,ACCOUNT_NAME from bg_accounts order by account_id");
          Log.debug(getClass(), query);
          stmt = conn.prepareStatement(query.toString());
          rs = stmt.executeQuery();

          while (rs.next()) {
            // The map is keyed by account id with the account name as the value; a duplicate id
            // keeps the last row.
            accounts.put(rs.getString(1), rs.getString(2));
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new BridgeGateException(LocalizedText.encodeKey("GET_ALL_ACTIVE_ACC_EXCEPTION_") + e.getMessage(), e);

    }
    finally {
      closeDBObjects(rs, stmt, conn);
    }

    return accounts;

  }

  /**
   * getAllActiveAccounts
   *
   * @return HashMap
   * @throws BridgeGateException
   */
  public HashMap getAllActiveAccounts () throws BridgeGateException {
    HashMap<String,ArrayList<String>> accounts = new HashMap<String,ArrayList<String>>();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      BridgeGateController.getInstance();
      if (!BridgeGateController.isBGProxy) {

        conn = DBPool.getConnection();
        if (conn != null) {
         StringBuilder query = new StringBuilder("SELECT distinct a.ACCOUNT_NAME,u.USERNAME from ");
         // bg_permissions is never joined to bup, so the permission filter only checks that some
         // permission row of either type exists; it does not tie that permission to the user.
         query.append("bg_accounts a,bg_portal_user u, bg_accounts_user au, bg_user_permissions bup, bg_permissions bp WHERE ");
         query.append("a.ACCOUNT_STATUS = 'ACTIVE' AND a.ACCOUNT_ID = au.ACCOUNT_ID AND au.USER_ID=u.ID AND ");
         query.append("u.ID = bup.USER_ID AND (bp.PERMISSION_TYPE = ").append(quote("FTP_RIGHTS"));
         query.append(" OR bp.PERMISSION_TYPE = ").append(quote("SECURE_FTP_RIGHTS")).append(")");
         //get the accounts and related users only for all those users who have ftp rights


         Log.debug(getClass(), query);

         stmt = conn.prepareStatement(query.toString());
         rs = stmt.executeQuery();

         String acct = "";
         String user = "";
         ArrayList<String> userList = null;

         // Groups users under each account name, for example rows (A,u1),(A,u2),(B,u1) give
         // {A=[u1,u2], B=[u1]}. DISTINCT prevents the same pair appearing twice.
         while (rs.next()) {
            acct = rs.getString(1);
            user = rs.getString(2);
            //get previous list
            userList = accounts.get(acct);
            if (userList == null) {
              userList = new ArrayList<String>();
              //add the mapping to the previous list
              accounts.put(acct,userList);
            }
            userList.add(user);
         }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new BridgeGateException(LocalizedText.encodeKey("GET_ALL_ACTIVE_ACC_EXCEPTION_") + e.getMessage(), e);
    }
    finally {
      closeDBObjects(rs, stmt, conn);
    }
     return accounts;
  }

}
