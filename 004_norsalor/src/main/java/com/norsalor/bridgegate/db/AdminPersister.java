package com.norsalor.bridgegate.db;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.AccountCacheKey;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.util.SoftHashMap;
import com.norsalor.oam.TransBackupHistory;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class AdminPersister extends DBUtils {

    private static final long serialVersionUID = 1L;
    private Map<AccountCacheKey, Account> accountCache = Collections.synchronizedMap(
            new SoftHashMap<AccountCacheKey, Account>());

    private static AdminPersister adminPersister = null;
    private static String ldapDefaultPassword = "CHANGE_ME";
    BridgeGateController bg = BridgeGateController.getInstance();
    static final Set<String> allPermExclusions = new HashSet<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("22");
            add("24");
            add("37");
            add("39");
        }
    };

    /**
     * Private no-arg constructor; also initializes the database connection pool
     *
     * @throws Exception
     */
    private AdminPersister() throws Exception {
        DBPool.createInstance(bg.getDBPoolAttributes());
    }

    public static AdminPersister getInstance() {
        if (adminPersister == null) {
            try {
                adminPersister = new AdminPersister();
            } catch (Exception e) {
                Log.error(AdminPersister.class,
                        " getInstance() Exception:" + e.getMessage());
            }
        }
        return adminPersister;
    }

    public void clearAccountCache() {
        if (accountCache == null) {
            accountCache = new SoftHashMap<AccountCacheKey, Account>();
        } else {
            synchronized (accountCache) {
                accountCache = new SoftHashMap<AccountCacheKey, Account>();
            }
        }
        resetUserCache();
    }

    private LoadingCache<String, User> userCacheByName = CacheBuilder.newBuilder()
            .build(
                    new CacheLoader<String, User>() {
                        @Override
                        public User load(String userName) throws NoSuchElementException {
                            String where = "u.USERNAME=" + quote(userName);
                            User user = loadUserWithoutPassword(where);
                            if (user == null) {
                                where = "u.EMAIL=" + quote(userName);
                                user = loadUserWithoutPassword(where);
                            }
                            if (user == null) {
                                throw new NoSuchElementException("Could not locate user " + userName);
                            }
                            return user;
                        }
                    }
            );

    /**
     * Returns a User object for the user. The object is populated with all
     * default (startup) information needed for the user.
     *
     * @param userName The user's name
     * @param password The user's password
     * @return The user object is returned.
     * @throws BridgeGateException If there is a problem loading the user,
     *                             then an exception is generated.
     *                             <p/>
     *                             If the user is not found (or the password was
     *                             incorrect), then null is returned.
     */
    public User getUser(String userName, String password)
            throws BridgeGateException {

        if (password == null || userName == null ||
                password.trim().equals("") || userName.trim().equals("")) {
            /* user and password required */
            return null;
        }

        User user = getUserWithoutPassword(userName);

        /* check user password */
        if (user != null && password.equals(user.getPassword())) {
            return user;

        } else {
            return null;
        }
    }

    /**
     * Logs that the user could not be loaded and returns null.
     *
     * @param userName The user's name
     * @param t        The cause of the failure
     * @return Always null.
     */
    private User getErrorUserCondition(String userName, Throwable t) {
        Log.info(getClass(), "Could not retrieve information for user " + userName);
        Log.debug(getClass(), t.getMessage(), t);
        return null;
    }

    /**
     * Returns a User object for the user. The object is populated with all
     * default (startup) information needed for the user.
     *
     * @param userName The user's name
     * @return The user object is returned.
     * @throws BridgeGateException If there is a problem loading the user,
     *                             then an exception is generated.
     *                             <p/>
     *                             If the user is not found, then null is returned.
     */
    public User getUserWithoutPassword(String userName)
            throws BridgeGateException {
        try {
            User user = null;
            try {
                user = userCacheByName.get(userName).copy();
            } catch (ExecutionException | CacheLoader.InvalidCacheLoadException | UncheckedExecutionException e) {
                user = getErrorUserCondition(userName, e);
            }
            return user;
        } catch (Exception e) {
            Log.debug(getClass(), e);
            throw new BridgeGateException(LocalizedText.encodeKey("LOAD_USER_EXCEPTION_") +
                    e.getMessage(), e);
        }
    }

    /**
     * get user for FTP
     *
     * @param userName
     * @return
     */
    public User getFTPUser(String userName) {

        User ftpUser = new User();
        ftpUser.setUserName(userName);
        User user = loadUserWithoutPassword("u.userName = " + quote(userName));
        if (user != null) {
            ftpUser.setDefaultAccount(user.getDefaultAccount());
            ftpUser.setFTPStartDirectory(user.getFTPStartDirectory());
            ftpUser.setFtpQuota(user.getFtpQuota());
            ftpUser.setFtpQuotaUnlimited(user.isFtpQuotaUnlimited());
            ftpUser.setType(user.getType());
            ftpUser.setAddUserToFtpStartDir(user.isAddUserToFtpStartDir());
        }
        return ftpUser;
    }

    /**
     * Load a user and return the result as a User object
     *
     * @param where The "where" clause with the conditions for the load
     * @return The User object is returned
     * @throws BridgeGateException If there is a problem, then an
     *                             exception is generated
     *                             <p/>
     *                             If the user is not found, then null is returned.
     */
    private User loadUserWithoutPassword(String where)
            throws BridgeGateException {
        User user = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            conn = DBPool.getConnection();
            StringBuilder query = new StringBuilder(
                    "SELECT ID, USERNAME, AES_DECRYPT(PASSWORD,");
            query.append(quote("CHANGE_ME_AES_KEY")).append(") AS PASSWORD, ");
            query.append(
                    "USER_STATUS,FTP_START_DIR, FTP_QUOTA, FTP_QUOTA_UNLIMITED, ADD_USER_TO_FTP_START_DIR, FTP_DIRS, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, DEFAULT_ACCOUNT_ID, EMAIL, a.ACCOUNT_NAME FROM bg_portal_user u left join bg_accounts a on ( u.default_account_id = a.account_id) WHERE ")
                    .append(where);
            stmt = conn.prepareStatement(query.toString());
            rs = stmt.executeQuery();

            if (rs.next()) {
                user = new User();
                String id = rs.getString("ID");
                String userName = rs.getString("USERNAME");
                String password = rs.getString("PASSWORD");
                String status = rs.getString("USER_STATUS");
                int authId = rs.getInt("AUTH_ID");
                String default_account = rs.getString("ACCOUNT_NAME");
                int defaultAccountId = rs.getInt("DEFAULT_ACCOUNT_ID");

                user.setId(id);
                user.setUserName(userName);
                user.setPassword(password);
                user.setEmail(rs.getString("EMAIL"));
                user.setStatus(status);
                String landUser = rs.getString("FTP_START_DIR");
                user.setDefaultAccount(default_account);
                user.setSinDefaultAccountId(String.valueOf(defaultAccountId));
                if (landUser != null && landUser.length() != 0) {
                    user.setFTPStartDirectory(landUser);
                } else {
                    user.setFTPStartDirectory("/");
                }
                user.setFtpQuota(rs.getInt("FTP_QUOTA_UNLIMITED") == 1 ? 0 : rs.getInt("FTP_QUOTA"));
                user.setFtpQuotaUnlimited(rs.getInt("FTP_QUOTA_UNLIMITED") == 1);
                user.setAddUserToFtpStartDir(rs.getInt("ADD_USER_TO_FTP_START_DIR") == 1);

                user = getUserPermissions(user, conn);

                List<Account> accounts = getAccounts(user.getId(), "ALL");
                /* add accounts */
                user.setAccounts(accounts);
                //check if user can admin any accounts
                user.setHasAccountToAdmin(doesUserHaveAccountToAdmin(user.getId()));
                //retrieve the list of accounts the admin user has the permission to admin
                ArrayList accnts = getUserAccountsToAdmin(user.getId());
                if (accnts != null) {
                    user.setAccountsToAdmin(accnts);
                }

                /* add trading partners for this user */
                TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                ArrayList tps = db.getTradingPartnerListForUserName(userName);
                user.setTradingPartners(tps);

                /* add Authentication Service for this user */
                AuthService authsvc = getAuthService(authId);

                user.setAuthService(authsvc);

                user.setType(rs.getString("TYPE"));
                user.setResetOnLogin(rs.getBoolean("PWD_RESET"));
                user.setPasswordExpires(rs.getBoolean("PWD_EXPIRES"));
                user.setPwdExpiry(rs.getInt("PWD_EXPIRY"));
                user.setLoginDate(rs.getDate("LOGIN_DATE"));
                user.setPwdChangeDate(rs.getDate("PWD_CHANGED"));
                List<String> ftpDirs = untokenizeArrayList(rs.getString("ftp_dirs"));
                user.setFtpDirs(ftpDirs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BridgeGateException(LocalizedText.encodeKey("LOAD_USER_EXCEPTION_") +
                    e.getMessage(), e);
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
        return user;
    }

    /**
     * @param password
     * @param userName
     * @throws BridgeGateException
     */
    public void updatePasswordForUser(String password, String userName) throws BridgeGateException {
        User user = getUserByUserName(userName);
        if (user == null) {
            throw new BridgeGateException("User not exists");
        }
        user.setPassword(password);
        user.setPwdChangeDate(new Date());
        createUser(user);
    }

    /**
     * Creates a user
     *
     * @param user The user object
     * @return The user object with its new ID set.
     * @throws BridgeGateException If there is a problem, then an
     *                             exception is generated
     */
    public User createUser(User user)
            throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList permissionIdsForUser = user.getPermissionIds();
        try {

            conn = DBPool.getConnection();

            /* need to set a default directory for this user */
            if (user.getFTPStartDirectory() == null) {
                user.setFTPStartDirectory("/" + user.getUserName());
            }
            StringBuilder query = new StringBuilder();
            query.append(
                    "INSERT INTO bg_portal_user ( USERNAME, PASSWORD, USER_STATUS, FTP_START_DIR, FTP_QUOTA, FTP_QUOTA_UNLIMITED, ADD_USER_TO_FTP_START_DIR, AUTH_ID, TYPE, EMAIL, PWD_RESET, PWD_EXPIRES, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, FTP_DIRS, GROUP_ID ) VALUES (");
            query.append(quote(user.getUserName())).append(", ");

            //encrypt the password before saving it to the db.
            query.append("AES_ENCRYPT(").append(quote(user.getPassword()))
                    .append(",").append(quote("CHANGE_ME_AES_KEY")).append("), ");
            query.append(quote(user.getStatus())).append(", ");
            query.append(quote(user.getFTPStartDirectory())).append(",");
            query.append(user.isFtpQuotaUnlimited() ? 0 : user.getFtpQuota()).append(",");
            query.append(user.isFtpQuotaUnlimited() ? 1 : 0).append(",");
            query.append(user.isAddUserToFtpStartDir() ? 1 : 0).append(",");
            query.append(user.getAuthService().getId()).append(",");
            query.append(quote(user.getType())).append(",");
            query.append(quote(user.getEmail())).append(",");
            query.append(user.isResetOnLogin() ? 1 : 0).append(",");
            query.append(user.isPasswordExpires() ? 1 : 0).append(",");
            query.append(user.isPasswordExpires() ? user.getPwdExpiry() : null).append(",");
            query.append(ManagedValueFactory.dateVal(user.getLoginDate())
                    .toString())
                    .append(",");
            query.append(ManagedValueFactory.dateVal(user.getPwdChangeDate())
                    .toString())
                    .append(",");
            query.append(quote(tokenize(user.getFtpDirs(), 600000))).append(",");
            query.append(user.getGroupId()).append(")");
            stmt = conn.prepareStatement(query.toString());
            stmt.executeUpdate();
            rs = stmt.executeQuery("SELECT last_insert_id() AS user_id " +
                    "FROM bg_portal_user LIMIT 1");
            rs.next();
            int userId = rs.getInt("user_id");
            /* set the new user id */
            user.setId("" + userId);

            /* create all of the user permissions */
            String permissionId = "";
            for (int i = 0; i < permissionIdsForUser.size(); i++) {
                permissionId = (String) permissionIdsForUser.get(i);
                if (permissionId.length() > 0) {
                    StringBuilder sql = new StringBuilder();
                    sql.append(
                            "INSERT INTO bg_user_permissions (USER_ID, PERMISSION_ID) values (");
                    sql.append(user.getId()).append(", ");
                    sql.append(permissionId).append(")");
                    Log.debug(this.getClass(), sql);
                    stmt.executeUpdate(sql.toString());
                }
            }
            /* link the user to its accounts */
            List<Account> accounts = user.getAccounts();
            if (accounts != null) {
                for (int i = 0; i < accounts.size(); i++) {
                    Account account = (Account) accounts.get(i);
                    String accountId = account.getAccountId();
                    boolean exists = doesUserAccountLinkExist(user.getId(), accountId);
                    if (!exists) {
                        StringBuilder sql = new StringBuilder();
                        sql.append(
                                "INSERT INTO bg_accounts_user (USER_ID, ACCOUNT_ID) values (?, ?)");
                        Log.debug(this.getClass(), sql);
                        stmt = conn.prepareStatement(sql.toString());
                        stmt.setString(1, user.getId());
                        stmt.setString(2, accountId);
                        stmt.executeUpdate();
                    }
                }
            }
            /* associate sites to the user */

            try {
                processUserSiteLinks(user, stmt);
            } catch (Exception e) {
                Log.error(AdminPersister.class, " modifyUser() ", e);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new BridgeGateException(LocalizedText.encodeKey("CREATE_USER_EXCEPTION_") +
                    e.getMessage(), e);
        } finally {
            closeDBObjects(rs, stmt, conn);
            resetUserCache();
        }
        return user;
    }

    /**
     * Create account User Link For Admin
     *
     * @param account
     * @throws BridgeGateException
     */
    public void createAccountUserLink(Account account) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        String accountAdminId = account.getAccountAdminUserId();
        /* check whether the link already exists */
        boolean exists = doesUserAccountLinkExist(accountAdminId, account.getAccountId());
        if (!exists) {
            try {

                conn = DBPool.getConnection();

                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO bg_accounts_user (USER_ID, ACCOUNT_ID) values (?, ?)");
                Log.debug(this.getClass(), sql);
                stmt = conn.prepareStatement(sql.toString());
                stmt.setString(1, accountAdminId);
                stmt.setString(2, account.getAccountId());
                stmt.executeUpdate();

            } catch (Exception e) {
                e.printStackTrace();
                throw new BridgeGateException(LocalizedText.encodeKey("CREATE_ACC_USER_LNK_EXCEPTION") +
                        e.getMessage(), e);
            } finally {
                closeDBObjects(null, stmt, conn);
                getInstance().resetUserCache();
            }
        }

    }

    /**
     * Get environment for account
     *
     * @param accountId
     * @return
     * @throws BridgeGateException
     */
    public String getEnvForAccount(String accountId) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String envUrl = null;
        try {
            conn = DBPool.getConnection();
            StringBuilder query = new StringBuilder("SELECT FIELD_VALUE");
            query.append(" from bg_properties");
            query.append(" where ACCOUNT_ID = ?");
            query.append(" AND FIELD_KEY = 'BG_ENV_URL'");
            Log.debug(this.getClass(), query);
            stmt = conn.prepareStatement(query.toString());
            stmt.setString(1, accountId);
            rs = stmt.executeQuery();

            if (rs.next()) {
                envUrl = rs.getString("FIELD_VALUE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BridgeGateException(LocalizedText.encodeKey("CREATE_ACC_EXCEPTION_") +
                    e.getMessage(), e);
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
        return envUrl;
    }

    /**
     * Insert environment for account
     *
     * @param accountId
     * @param value
     * @throws BridgeGateException
     */
    public void insertEnv(String accountId, String value) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = DBPool.getConnection();

            StringBuilder query = new StringBuilder("INSERT INTO bg_properties (");
            query.append("ACCOUNT_ID, FIELD_KEY, FIELD_VALUE ) VALUES (");
            query.append("?, ");
            query.append(quote("BG_ENV_URL")).append(", ");
            query.append("?)");

            Log.debug(this.getClass(), query);
            stmt = conn.prepareStatement(query.toString());
            stmt.setString(1, accountId);
            stmt.setString(2, value);
            stmt.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
            throw new BridgeGateException(LocalizedText.encodeKey("CREATE_ACC_EXCEPTION_") +
                    e.getMessage(), e);
        } finally {
            closeDBObjects(null, stmt, conn);
        }
    }

    /**
     * Update environment value for the account
     *
     * @param accountId
     * @param value
     * @throws BridgeGateException
     */
    public void modifyEnv(String accountId, String value) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = DBPool.getConnection();

            StringBuilder query = new StringBuilder("UPDATE bg_properties SET");
            query.append(" FIELD_VALUE=?");
            query.append(" WHERE ACCOUNT_ID = ?");
            query.append(" AND FIELD_KEY = 'BG_ENV_URL'");

            Log.debug(this.getClass(), query);
            stmt = conn.prepareStatement(query.toString());
            stmt.setString(1, value);
            stmt.setString(2, accountId);
            stmt.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
            throw new BridgeGateException(LocalizedText.encodeKey("CREATE_ACC_EXCEPTION_") +
                    e.getMessage(), e);
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
    }

    /**
     * Creates a new account and returns a resulting account object
     *
     * @param account The account object to insert
     * @return The account object is returned with its new ID set
     * @throws BridgeGateException If problems occur, then an
     *                             exception is generated
     */
    public Account createAccount(Account account)
            throws BridgeGateException {

        Connection conn = null;
        PreparedStatement stmt = null;

        String accountAdminId = account.getAccountAdminUserId();
        ResultSet rs = null;

        try {

            conn = DBPool.getConnection();

            StringBuilder query = new StringBuilder("INSERT INTO bg_accounts (");
            query.append(
                    "ACCOUNT_NAME, ADMIN_USER_ID, ADDRESS_ID, FEE_PLAN_ID, COMPANY_NAME, ACCOUNT_STATUS, ACCOUNT_TYPE ) VALUES (");
            query.append(quote(account.getAccountName())).append(", ");
            query.append(quote(accountAdminId)).append(", ");
            query.append(quote(account.getAccountAddressId())).append(", ");
            if (account.getAccountFeePlanId() != null &&
                    account.getAccountFeePlanId().length() > 0) {
                query.append(quote(account.getAccountFeePlanId())).append(", ");
            } else {
                query.append(0).append(", ");
            }
            query.append(quote(account.getAccountCompanyName())).append(", ");
            query.append(quote(account.getAccountStatus())).append(", ");
            query.append(quote(account.getAccountType()) + ")");

            Log.debug(this.getClass(), query);
            stmt = conn.prepareStatement(query.toString());
            stmt.executeUpdate();
            rs = stmt.executeQuery("SELECT last_insert_id() AS account_id " +
                    "FROM bg_accounts LIMIT 1");
            rs.next();
            int accountId = rs.getInt("account_id");

            /* set the new account id */
            account.setAccountId("" + accountId);
        } catch (Exception e) {
            e.printStackTrace();

            throw new BridgeGateException(LocalizedText.encodeKey("CREATE_ACC_EXCEPTION_") +
                    e.getMessage(), e);
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
        return account;
    }

    /**
     * Looks up the backup history entry for the given file name, including
     * whether its data has been purged.
     *
     * @param fileName
     * @return The history entry, or null for an empty file name
     */
    public TransBackupHistory getBackupHistoryByFileName(String fileName)
            throws BridgeGateException {

        TransBackupHistory history = new TransBackupHistory();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = DBPool.getConnection();
            if (fileName.length() == 0) {
                return null;
            }
            stmt = conn.prepareStatement(
                    "SELECT * FROM bg_backup_history WHERE file_name=?");
            stmt.setString(1, fileName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                history.setId(rs.getLong("id"));
                boolean purged = rs.getInt("PURGE_DATA") == 1;
                history.setDataPurged(purged);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return history;
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
        return history;
    }

}
