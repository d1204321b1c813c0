/*
 * Loads and stores the admin-side records of the gateway through pooled JDBC connections: portal
 * users and their permission grants, accounts and user-account links, addresses, authentication
 * services and their parameters, JMS queue rows, backup history and template revision history.
 * AdminPersister is used as a lazily created singleton, and its constructor also creates the
 * database pool. It keeps two shared caches: a Guava loading cache of fully loaded users keyed by
 * the name used in the lookup, and a synchronized map of accounts reachable by name or by id. A
 * typical method borrows a connection from DBPool, runs one or more statements and hands the
 * result set, statement and connection to closeDBObjects in a finally block, while many write
 * paths call resetUserCache afterwards so the next user lookup reloads. A full user load fans out
 * into further helper queries, several of which take their own pooled connection while the
 * caller's connection is still held.
 */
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
import com.norsalor.bridgegate.accountMgt.Address;
import com.norsalor.bridgegate.services.auth.AuthServiceImpl;
import com.norsalor.bridgegate.services.auth.IAuthService;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.services.jms.JMSQueueInfo;
import com.norsalor.oam.Template;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Data access for backup history, portal users and accounts; account lookups go through a shared
 * soft-reference cache, other reads always hit the database.
 *
 * Database accessor for users, accounts and permissions.
 * Uses the DB Util methods to connect, close and read from db
 *
 * Data-access helper for the admin side. It reads a user's permission grants and address rows
 * through the statement and result-set handling in DBUtils.
 */
public class AdminPersister extends DBUtils {

    private static final long serialVersionUID = 1L;

    /**
     * Shared account cache filled by getAccountByName and getAccountById, each of which stores one
     * Account under three keys: name with id, id alone and name alone. The synchronizedMap wrapper
     * locks single get and put calls, and the three-put blocks below also lock the map itself so
     * the three entries go in together. clearAccountCache swaps in a new map instead of emptying
     * this one, which is why the field is not final.
     */
    private Map<AccountCacheKey,Account> accountCache = // <acct name,acct id>
            Collections.synchronizedMap(new SoftHashMap<>());

    /**
     * Singleton slot written by getInstance; it stays null after a failed construction, so a later
     * getInstance call tries to build the instance again.
     */
    private static AdminPersister adminPersister = null;
    /**
     * Process-wide value read and replaced through the static getter and setter near the end of
     * the class; it keeps its initial literal until setLdapDefaultPassword is called, and a change
     * is seen by every caller.
     */
    private static String ldapDefaultPassword = "CHANGE_ME";
    /**
     * Instance field initializers run before the constructor body, so bg is already set when the
     * constructor asks it for the pool attributes.
     */
    BridgeGateController bg = BridgeGateController.getInstance();

    // Permission ids that insertAllPermissions never grants
    static final Set<String> allPermExclusions = new HashSet<String>() {
        private static final long serialVersionUID = 1L;

        {
            // These strings are compared with the values of getPermissionsMap, which are
            // bg_permissions ID values read as text, so each entry must equal an ID exactly as the
            // database returns it.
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
        // Pool creation is tied to the first getInstance call; if it throws, getInstance logs the
        // message and leaves the singleton unset.
        DBPool.createInstance(bg.getDBPoolAttributes());
    }

    /**
     * Returns the shared instance, building it on first use; when construction throws, the error
     * is logged and null is returned, and the next call tries once more.
     */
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

    /**
     * Drops every cached account by pointing the field at a fresh synchronized map, then empties
     * the user cache as well, because cached users carry the account lists and admin account ids
     * that were loaded with them.
     */
    public void clearAccountCache() {
        if (accountCache == null) {
            accountCache = Collections.synchronizedMap(new SoftHashMap<AccountCacheKey, Account>());
        } else {
            // Locking the old map lets a thread that is inside one of the three-put blocks finish
            // before the reference is replaced; its puts land in the map being discarded.
            synchronized (accountCache) {
                accountCache = Collections.synchronizedMap(new SoftHashMap<AccountCacheKey, Account>());
            }
        }
        resetUserCache();
    }

    /**
     * User cache built with no size limit and no expiry, so an entry lives until resetUserCache or
     * deleteUser invalidates it. The key is whatever string the caller looked up, so one user can
     * be cached both under its user name and under its email.
     */
    private LoadingCache<String, User> userCacheByName = CacheBuilder.newBuilder()
            .build(
                    new CacheLoader<String, User>() {
                        @Override
                        public User load(String userName) throws NoSuchElementException {
                            // The key is matched against USERNAME first and, only when that finds
                            // no row, against EMAIL; a key that is one user's name and also
                            // another user's email resolves to the USERNAME match.
                            String where = "u.USERNAME=" + quote(userName);
                            User user = loadUserWithoutPassword(where);
                            if (user == null) {
                                where = "u.EMAIL=" + quote(userName);
                                user = loadUserWithoutPassword(where);
                            }
                            if (user == null) {
                                // Guava refuses a null result from load with
                                // InvalidCacheLoadException, so an unknown name is reported by
                                // throwing instead; being unchecked, this exception reaches get
                                // wrapped in UncheckedExecutionException. Failed loads are not
                                // stored, so every lookup of an unknown name queries the database
                                // again.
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

        // Null, empty or whitespace-only credentials return null before any lookup; a password of
        // three spaces, for example, fails the trim test and never reaches the database.
        if (password == null || userName == null ||
                password.trim().equals("") || userName.trim().equals("")) {
            /* user and password required */
            return null;
        }

        // The lookup goes through the name cache, so userName may also be an email address; the
        // password is then compared exactly, case included, with the decrypted PASSWORD value the
        // loader stored on the user.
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
        // Logged at info without the cause; the message and stack trace of the failure go to debug
        // only.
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
        // A missing user and any loader failure are turned into a logged null below; only
        // exceptions of other types, such as the NullPointerException Guava throws for a null key,
        // reach the outer catch and become a BridgeGateException.
        try {
            User user = null;
            try {
                // The caller receives the result of copy() on the cached User rather than the
                // cached instance itself.
                user = userCacheByName.get(userName).copy();
            } catch (ExecutionException | CacheLoader.InvalidCacheLoadException | UncheckedExecutionException e) {
                // Whichever way the load failed, null results, so a null from this method means
                // either no matching row or a load error that is visible only in the log.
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

        // Always returns a User carrying the requested name; when no row matches, only that name
        // is set. The query goes straight to the database, bypasses the name cache and matches
        // USERNAME only, never EMAIL.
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

            // The where argument is appended unchanged, so it must be a complete SQL condition
            // over the aliases u (bg_portal_user) and a (bg_accounts); callers wrap their values
            // with quote before passing them.
            conn = DBPool.getConnection();
            StringBuilder query = new StringBuilder(
                    "SELECT ID, USERNAME, AES_DECRYPT(PASSWORD,");
            // The stored password is decrypted inside the query; createUser, modifyUser and
            // updatePasswordForUser encrypt with the same key literal, and all of them must keep
            // using one literal or stored passwords no longer decrypt.
            query.append(quote("CHANGE_ME_AES_KEY")).append(") AS PASSWORD, ");
            query.append(
                    "USER_STATUS,FTP_START_DIR, FTP_QUOTA, FTP_QUOTA_UNLIMITED, ADD_USER_TO_FTP_START_DIR, FTP_DIRS, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, DEFAULT_ACCOUNT_ID, EMAIL, a.ACCOUNT_NAME FROM bg_portal_user u left join bg_accounts a on ( u.default_account_id = a.account_id) WHERE ")
                    .append(where);
            stmt = conn.prepareStatement(query.toString());
            rs = stmt.executeQuery();

            // Only the first row is used; if the condition matches several users, for example
            // through a shared EMAIL value, which one is returned depends on the order the
            // database delivers them in.
            if (rs.next()) {
                user = new User();
                String id = rs.getString("ID");
                String userName = rs.getString("USERNAME");
                String password = rs.getString("PASSWORD");
                String status = rs.getString("USER_STATUS");
                int authId = rs.getInt("AUTH_ID");
                // The left join yields a null ACCOUNT_NAME when the user has no default account;
                // getInt returns 0 for SQL NULL, so the default account id then becomes the string
                // "0".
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
                // A null or empty FTP_START_DIR is replaced by the root "/", so the loaded user
                // always has a start directory.
                if (landUser != null && landUser.length() != 0) {
                    user.setFTPStartDirectory(landUser);
                } else {
                    user.setFTPStartDirectory("/");
                }
                // An unlimited flag of 1 forces the quota to 0 whatever FTP_QUOTA holds: a row
                // with FTP_QUOTA 500 and FTP_QUOTA_UNLIMITED 1 gives quota 0 and unlimited true.
                // createUser and modifyUser write the pair back in the same shape.
                user.setFtpQuota(rs.getInt("FTP_QUOTA_UNLIMITED") == 1 ? 0 : rs.getInt("FTP_QUOTA"));
                user.setFtpQuotaUnlimited(rs.getInt("FTP_QUOTA_UNLIMITED") == 1);
                user.setAddUserToFtpStartDir(rs.getInt("ADD_USER_TO_FTP_START_DIR") == 1);

                // getUserPermissions runs on this method's connection and closes only its own
                // statement and result set, so conn is still open for the rest of the method.
                user = getUserPermissions(user, conn);

                // From here on each helper borrows its own pooled connection while conn is still
                // held, so one user load uses several connections at once. Status "ALL" returns
                // every linked account except the one with id -1 and those with a null status.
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
                // Trading partners are looked up by the user name read from the row, not by the
                // user id.
                ArrayList tps = db.getTradingPartnerListForUserName(userName);
                user.setTradingPartners(tps);

                /* add Authentication Service for this user */
                AuthService authsvc = getAuthService(authId);

                // getAuthService returns null when no bg_auth row has the AUTH_ID value, and that
                // null is stored on the user as it is.
                user.setAuthService(authsvc);

                user.setType(rs.getString("TYPE"));
                user.setResetOnLogin(rs.getBoolean("PWD_RESET"));
                user.setPasswordExpires(rs.getBoolean("PWD_EXPIRES"));
                user.setPwdExpiry(rs.getInt("PWD_EXPIRY"));
                user.setLoginDate(rs.getDate("LOGIN_DATE"));
                user.setPwdChangeDate(rs.getDate("PWD_CHANGED"));
                // FTP_DIRS holds the directory list as one tokenized string, which createUser and
                // modifyUser produce with tokenize; untokenizeArrayList turns it back into a list.
                List<String> ftpDirs = untokenizeArrayList(rs.getString("ftp_dirs"));
                user.setFtpDirs(ftpDirs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including those from the helper lookups, is wrapped with the
            // LOAD_USER_EXCEPTION_ key; the finally block closes the result set, statement and
            // connection either way.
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
        // The user is found through getUserByUserName, a direct exact match on USERNAME, so an
        // email address is not accepted here; an unknown name throws before any update is
        // attempted.
        User user = getUserByUserName(userName);
        if (user == null) {
            throw new BridgeGateException("User not exists");
        }
        user.setPassword(password);
        // The change date is set to now on the loaded object and written together with the new
        // password in one UPDATE.
        user.setPwdChangeDate(new Date());
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DBPool.getConnection();
            // Both the password and the key are bound parameters; AES_ENCRYPT runs in the database
            // and mirrors the AES_DECRYPT used by the loaders.
            stmt = conn.prepareStatement("UPDATE bg_portal_user SET PASSWORD=AES_ENCRYPT(?,?), PWD_CHANGED=? WHERE ID=?");
            stmt.setString(1, user.getPassword());
            stmt.setString(2, "CHANGE_ME_AES_KEY");
            // ManagedValueFactory.dateVal wraps the change date and binds it as parameter 3
            // through apply.
            ManagedValueFactory.dateVal(user.getPwdChangeDate()).apply(stmt, 3);
            stmt.setString(4, user.getId());
            stmt.executeUpdate();
        } catch (Exception e) {
            throw new BridgeGateException(LocalizedText.encodeKey("MODIFY_USER_EXCEPTION_") + e.getMessage(), e);
        } finally {
            closeDBObjects(null, stmt, conn);
            // The user cache is flushed in finally, so it is cleared even when the update fails.
            resetUserCache();
        }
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

        // The permission id list is read up front; each non-empty entry becomes a
        // bg_user_permissions row only after the user row exists and its id is known.
        ArrayList permissionIdsForUser = user.getPermissionIds();
        try {

            conn = DBPool.getConnection();

            /* need to set a default directory for this user */
            if (user.getFTPStartDirectory() == null) {
                // Only a null start directory is defaulted, to a folder named after the user: user
                // name "ops1" gives "/ops1". An empty string is kept and written unchanged.
                user.setFTPStartDirectory("/" + user.getUserName());
            }
            StringBuilder query = new StringBuilder();
            query.append(
                    "INSERT INTO bg_portal_user ( USERNAME, PASSWORD, USER_STATUS, FTP_START_DIR, FTP_QUOTA, FTP_QUOTA_UNLIMITED, ADD_USER_TO_FTP_START_DIR, AUTH_ID, TYPE, EMAIL, PWD_RESET, PWD_EXPIRES, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, FTP_DIRS, GROUP_ID ) VALUES (");
            // Values are spliced into the statement text through quote rather than bound as
            // parameters, so every string column goes through quote.
            query.append(quote(user.getUserName())).append(", ");

            //encrypt the password before saving it to the db.
            query.append("AES_ENCRYPT(").append(quote(user.getPassword()))
                    .append(",").append(quote("CHANGE_ME_AES_KEY")).append("), ");
            query.append(quote(user.getStatus())).append(", ");
            query.append(quote(user.getFTPStartDirectory())).append(",");
            // Quota and unlimited flag are written as a pair: unlimited users get quota 0 and flag
            // 1, others their quota and flag 0, which is the pair the loaders read back.
            query.append(user.isFtpQuotaUnlimited() ? 0 : user.getFtpQuota()).append(",");
            query.append(user.isFtpQuotaUnlimited() ? 1 : 0).append(",");
            query.append(user.isAddUserToFtpStartDir() ? 1 : 0).append(",");
            // The user must carry an auth service; only its id is written.
            query.append(user.getAuthService().getId()).append(",");
            query.append(quote(user.getType())).append(",");
            query.append(quote(user.getEmail())).append(",");
            query.append(user.isResetOnLogin() ? 1 : 0).append(",");
            query.append(user.isPasswordExpires() ? 1 : 0).append(",");
            // When the password does not expire the expression yields null, StringBuilder appends
            // the text null, and PWD_EXPIRY receives SQL NULL instead of a number.
            query.append(user.isPasswordExpires() ? user.getPwdExpiry() : null).append(",");
            query.append(ManagedValueFactory.dateVal(user.getLoginDate())
                    .toString())
                    .append(",");
            query.append(ManagedValueFactory.dateVal(user.getPwdChangeDate())
                    .toString())
                    .append(",");
            // The FTP directory list is joined into one string by tokenize and stored quoted in
            // FTP_DIRS, the form untokenizeArrayList reads back.
            query.append(quote(tokenize(user.getFtpDirs(), 600000))).append(",");
            // GROUP_ID takes the group id as a bare number.
            query.append(user.getGroupId()).append(")");
            stmt = conn.prepareStatement(query.toString());
            stmt.executeUpdate();
            // last_insert_id() in MySQL is scoped to the connection, so this must run on the same
            // connection right after the INSERT; selecting it from the table with LIMIT 1 returns
            // one row, which exists because the table now holds at least the new row.
            rs = stmt.executeQuery("SELECT last_insert_id() AS user_id " +
                    "FROM bg_portal_user LIMIT 1");
            rs.next();
            int userId = rs.getInt("user_id");
            /* set the new user id */
            user.setId("" + userId);

            /* create all of the user permissions */
            String permissionId = "";
            // One permission row is inserted per non-empty id, using the new user id; an empty
            // string in the list is skipped.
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
            // A null account list links nothing; for each listed account the link row is written
            // only when doesUserAccountLinkExist, which queries on its own pooled connection,
            // reports none.
            if (accounts != null) {
                for (int i = 0; i < accounts.size(); i++) {
                    Account account = accounts.get(i);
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
                // Site link errors are logged and swallowed, so the user, its permissions and its
                // account links stay created even when the site step fails.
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
            // The user cache is reset in finally on both success and failure.
            resetUserCache();
        }
        // The returned object is the argument, now holding the generated id as a string.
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
        // Nothing is written, and the user cache is not reset, when the admin user is already
        // linked to the account.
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
                // The reset runs through getInstance() rather than this; both name the same object
                // when this instance was obtained through getInstance.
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

        // Null is returned when the account has no BG_ENV_URL property; with several such rows
        // only the first one read is used.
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
        // Always inserts a new BG_ENV_URL row; doesEnvExistForAccount and modifyEnv address the
        // same key, so a caller can check first and update instead of adding a second row.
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

            // For an account with no BG_ENV_URL row the UPDATE matches nothing and no error is
            // raised, so the value is not created here.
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
            // An empty or null fee plan id is written as the number 0 rather than as a quoted
            // value.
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
            // The generated account id is read through last_insert_id() on the same connection, as
            // in createUser.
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
        // The new account is not put into the account cache; the first lookup by name or id loads
        // it.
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

        // A blank history object is what callers get when no row matches and whenever an exception
        // occurs, because the catch below returns it instead of throwing.
        TransBackupHistory history = new TransBackupHistory();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = DBPool.getConnection();
            // Returning here still runs the finally block, so the connection already taken above
            // is released.
            if (fileName.length() == 0) {
                return null;
            }
            stmt = conn.prepareStatement(
                    "SELECT * FROM bg_backup_history WHERE file_name=?");
            stmt.setString(1, fileName);
            rs = stmt.executeQuery();
            // Each matching row overwrites the id and purge flag, so with duplicate file names the
            // last row read wins; PURGE_DATA counts as purged only when it is exactly 1.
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
      // Both booleans are stored as 1 or 0.
      int purge = (history.isDataPurged() == true ? 1 : 0);
      int showData = (history.isShowData() == true ? 1 : 0);
      StringBuilder query = new StringBuilder("INSERT IGNORE INTO bg_backup_history (");
      query.append("TRANS_START_ID, TRANS_END_ID, TRANSACTION_COUNT, TRANSACTION_DATE, " +
              "TRANSACTION_DAY, FILE_NAME, PURGE_DATA, SHOW_DATA, STATUS, PURGE_DATE ) VALUES (");
      // The start and end transaction ids must be numeric strings; Long.parseLong throws
      // NumberFormatException otherwise, and the catch wraps it like any other failure.
      query.append(Long.parseLong(history.getTransIdStart()) + ", ");
      query.append(Long.parseLong(history.getTransIdEnd()) + ", ");
      query.append(history.getTotalTransactions() + ", ");
      query.append(ManagedValueFactory.dateVal(history.getTransactionDate()).toString() + ", ");
      query.append(history.getTransactionDay() +", ");
      // Only FILE_NAME and STATUS are bound parameters; the other values are written into the
      // statement text.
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
      // no row is added and no id is set.
      if (stmt.executeUpdate() > 0) {
        // get the id of the inserted row
        rs = stmt.executeQuery("SELECT last_insert_id() AS trans_id FROM bg_backup_history LIMIT 1");
        // The id read back is stored on the history object; when INSERT IGNORE skipped the row,
        // this block does not run and the object keeps whatever id it already had.
        rs.next();
        int accountId = rs.getInt("trans_id");
        history.setId(new Long(accountId));
      }


    } catch (Exception e) {
      e.printStackTrace();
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

      // Each id is loaded in full through getUser(userId, false), which opens further connections
      // per user while this result set stays open; a user whose load returns null or has no user
      // name is left out.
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
      // groupId is a long, so it is appended directly into the statement text; each id found is
      // then loaded in full like in getUsersWithDefaultAccount.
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
	  
	  // The one-argument form always asks for fully filled users.
	  return getUsersForAccount(accountId, false);
  }
  /**
   * Lists the users linked to an account through bg_accounts_user, loading each with getUser; when
   * returnIncompleteFilledInUser is true the per-user permission, account, admin and trading
   * partner lookups are skipped, which saves several queries per user.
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

      // If several accounts share the name, the loop ends with the last row's admin; no match
      // leaves the result null.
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
    // Null or empty names return null without touching the cache or the database.
    if ( accountName != null && ! accountName.isEmpty()) {
      // Lookups use the lower-cased name with no id, one of the three keys stored below, so
      // "Sales" and "sales" share one cache entry once either has been loaded; the query itself
      // runs with the name as given.
      account = accountCache.get(new AccountCacheKey(accountName.toLowerCase(),null));
      if (account == null) {
        try {
          account = getAccountByNameQuery(accountName);
        } catch (Exception ex) {
          Log.debug(AdminPersister.class,"Error getting Account By Name",ex);
        }
        if (account != null) {
          synchronized (accountCache) {
            // The name keys here are lower-cased, matching the key read above.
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
      // Reads the id-only key; on a miss getAccount is queried and its result stored under the
      // same three key shapes, with the name keys in the case the database returned rather than
      // lower-cased.
      Account account = accountCache.get(new AccountCacheKey(null,
              accountId));
      if (account == null) {
         account = getAccount(accountId);
         if (account != null) {
           synchronized (accountCache) {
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

      // A null connection skips the query and the method returns null.
      if (conn != null) {
        StringBuilder query = new StringBuilder("select ACCOUNT_ID, ACCOUNT_NAME, ADMIN_USER_ID, ADDRESS_ID, ");
        query.append("FEE_PLAN_ID, COMPANY_NAME, ACCOUNT_STATUS, ACCOUNT_TYPE from bg_accounts where ACCOUNT_NAME = ");
        query.append( "?" );
        query.append( " order by ACCOUNT_NAME");

        if (query != null) {
          stmt = conn.prepareStatement(query.toString());
          stmt.setString(1, acctName);
          rs = stmt.executeQuery();
          // Only the first matching row is mapped and no match returns null. The mapped account is
          // also handed to TradingPartnerPersister.getTradingPartnerInfo, a step getAccount does
          // not take.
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

    // The Account is created before the query, so an unknown id returns an object with no fields
    // set rather than null.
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

    // Six query shapes are chosen from the userId and status pair; every shape drops rows with a
    // null ACCOUNT_STATUS and the account with id -1, and the placeholder values are collected in
    // params in the order they appear.
    try {
      conn = DBPool.getConnection();

      // if userid is not null and status is null, get accounts not deleted
      if ( (userId != null) && (status == null)) {
        // A null status with a user id means "not DELETED": getAccounts("7", null) binds ["7",
        // "DELETED"] against the <> test below.
        status = "DELETED";
        query.append(
            "select bu.USER_ID, bu.ACCOUNT_ID, ba.ACCOUNT_ID, ba.ACCOUNT_NAME, ba.ADMIN_USER_ID, ");
        query.append(
            "ba.ADDRESS_ID, ba.FEE_PLAN_ID, ba.COMPANY_NAME, ba.ACCOUNT_STATUS, ba.ACCOUNT_TYPE ");
        query.append("from bg_accounts ba, bg_accounts_user bu WHERE bu.USER_ID = ");
        query.append("?");
        params.add(userId);
        query.append(" and bu.ACCOUNT_ID = ba.ACCOUNT_ID");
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
        // A user id with a concrete status keeps only that status; status cannot be null here
        // because the first branch took that case.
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
        // A user id with "ALL" returns every linked account regardless of status.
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
        // No user id and a concrete status lists the matching accounts of all users.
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
        // No user id and "ALL" lists every account.
        query.append(
          "select ACCOUNT_ID, ACCOUNT_NAME, ADMIN_USER_ID, ADDRESS_ID, FEE_PLAN_ID, COMPANY_NAME, ");
        query.append("ACCOUNT_STATUS, ACCOUNT_TYPE from bg_accounts ");
        query.append(" WHERE ACCOUNT_STATUS IS NOT NULL and ACCOUNT_ID <> " + quote("-1") );
        query.append(" order by ACCOUNT_NAME");
        Log.debug(getClass(), query.toString());
      }
      else {
        // Reached only when userId and status are both null; the non-DELETED accounts of all users
        // are returned.
        query.append(
          "select ACCOUNT_ID, ACCOUNT_NAME, ADMIN_USER_ID, ADDRESS_ID, FEE_PLAN_ID, COMPANY_NAME, ");
        query.append("ACCOUNT_STATUS, ACCOUNT_TYPE from bg_accounts WHERE ACCOUNT_STATUS <> ");
        query.append(quote("DELETED"));
        query.append(" and ACCOUNT_STATUS IS NOT NULL and ACCOUNT_ID <> " + quote("-1"));
        query.append(" order by ACCOUNT_NAME");
        Log.debug(getClass(), query.toString());
      }

      stmt = conn.prepareStatement(query.toString());
      // Placeholders are bound in order from index 1; the two branches without a user and with no
      // status test bind none.
      for (int i = 0; i < params.size(); i++) {
        stmt.setString(i + 1, params.get(i));
      }
      rs = stmt.executeQuery();

      Account account = null;

      // fill information about the account
      while (rs.next()) {
        // Every row becomes a new Account, so the ORDER BY on ACCOUNT_NAME is the order of the
        // returned list.
        account = new Account();
        account.setAccountName(rs.getString("ACCOUNT_NAME"));
        account.setAccountId(rs.getString("ACCOUNT_ID"));
        account.setAccountCompanyName(rs.getString("COMPANY_NAME"));
        account.setAccountAddressId(rs.getString("ADDRESS_ID"));
        account.setAccountAdminUserId(rs.getString("ADMIN_USER_ID"));
        account.setAccountStatus(rs.getString("ACCOUNT_STATUS"));
        account.setAccountType(rs.getString("ACCOUNT_TYPE"));
        account.setAccountFeePlanId(rs.getString("FEE_PLAN_ID"));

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
    // Maps account id to account name; because a HashMap is used, the ORDER BY on account_id does
    // not survive into the result.
    HashMap<String, String> accounts = new HashMap<String, String>();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      BridgeGateController.getInstance();
      // On a proxy instance the database is not queried and an empty map is returned.
      if (!BridgeGateController.isBGProxy) {
        conn = DBPool.getConnection();
        if (conn != null) {
          StringBuilder query = new StringBuilder("SELECT ACCOUNT_ID,ACCOUNT_NAME from bg_accounts order by account_id");
          Log.debug(getClass(), query);
          stmt = conn.prepareStatement(query.toString());
          rs = stmt.executeQuery();

          while (rs.next()) {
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
    // Maps each ACTIVE account name to the user names linked to it that hold FTP_RIGHTS or
    // SECURE_FTP_RIGHTS.
    HashMap<String,ArrayList<String>> accounts = new HashMap<String,ArrayList<String>>();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      BridgeGateController.getInstance();
      // As in getAllAccounts, a proxy instance gets an empty map.
      if (!BridgeGateController.isBGProxy) {

        conn = DBPool.getConnection();
        if (conn != null) {
         // DISTINCT over name pairs keeps a user holding both rights from being listed twice for
         // the same account.
         StringBuilder query = new StringBuilder("SELECT distinct a.ACCOUNT_NAME,u.USERNAME from ");
         query.append("bg_accounts a,bg_portal_user u, bg_accounts_user au, bg_user_permissions bup, bg_permissions bp WHERE ");
         query.append("a.ACCOUNT_STATUS = 'ACTIVE' AND a.ACCOUNT_ID = au.ACCOUNT_ID AND au.USER_ID=u.ID AND ");
         query.append("u.ID = bup.USER_ID AND bup.PERMISSION_ID = bp.ID AND (bp.PERMISSION_TYPE = ?");
         query.append(" OR bp.PERMISSION_TYPE = ?)");
         //get the accounts and related users only for all those users who have ftp rights


         Log.debug(getClass(), query);

         stmt = conn.prepareStatement(query.toString());
         // The two accepted permission types are bound as parameters 1 and 2.
         stmt.setString(1, "FTP_RIGHTS");
         stmt.setString(2, "SECURE_FTP_RIGHTS");
         rs = stmt.executeQuery();

         String acct = "";
         String user = "";
         ArrayList<String> userList = null;

         while (rs.next()) {
            acct = rs.getString(1);
            user = rs.getString(2);
            //get previous list
            userList = accounts.get(acct);
            // The list for an account is created on its first row and reused for later rows, so
            // every user of that account ends up in one list.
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
            // Any account naming the user as admin counts, whatever its status;
            // doesUserHaveAccountToAdmin, by contrast, leaves DELETED accounts out.
            String query = "select ADMIN_USER_ID from bg_accounts where ADMIN_USER_ID = ?";
            Log.debug(getClass(), query);
            stmt = conn.prepareStatement(query);
            stmt.setString(1, user.getId());
            rs = stmt.executeQuery();
            // One row is enough, so the loop stops after the first.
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
            // The account status is not part of this query. The right is only ever set to true
            // here, never cleared, so a user passed in with the right keeps it.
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

			// Rows come ordered by PERMISSION_TYPE and the LinkedHashMap keeps that order; a
			// repeated type would keep its first position with the last ID read.
			String query = "SELECT * FROM bg_permissions ORDER BY permission_type";
			stmt = conn.prepareStatement(query);
			rs = stmt.executeQuery();
            Log.debug(getClass(), query);
			while (rs.next())
			{
                String permission = rs.getString("PERMISSION_TYPE");
                // A permission is left out only when its module is switched off: with BAM
                // inactive, a type for which User.isBAM is true is dropped, and the same type is
                // kept once BAM is active. CloudDrive and Connect work the same way.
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
        // An unknown permission name returns the empty string, not null.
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
		// Full load with all related data, checking the given password.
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
            // Unlike loadUserWithoutPassword this method has no catch, so SQL and helper failures
            // reach the caller unwrapped after the finally block has closed the database objects.
            conn = DBPool.getConnection();
            StringBuilder query = new StringBuilder();
            query.append("SELECT ID, USERNAME, AES_DECRYPT(PASSWORD,").append(quote("CHANGE_ME_AES_KEY"));
            // GROUP_ID is selected here in addition to the columns loadUserWithoutPassword reads.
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

                // A null passwordToCheck skips the check; otherwise it must equal the decrypted
                // password exactly, and a mismatch makes the method return null just as a missing
                // row does.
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
                        // Accounts come from getAccounts with "ALL", so accounts of any non-null
                        // status except id -1 are attached; this whole block is skipped for an
                        // incomplete user.
                        user.setAccounts(accounts);

                        // checks if the user has any account to administer
                        user.setHasAccountToAdmin(doesUserHaveAccountToAdmin(user.getId()));

                        // the accounts the user administers
                        ArrayList accnts = getUserAccountsToAdmin(user.getId());
                        // The admin account list is set only when it has entries, so a user
                        // administering nothing keeps the list it was created with.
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
                    // The auth service and the remaining columns below are filled in whether or
                    // not an incomplete user was requested.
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
                    // A non-zero GROUP_ID is the id of another bg_portal_user row; getUser(int) is
                    // run twice, once to test for the row and once more to read its name, each
                    // with its own query.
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
	/**
	 * Loads all the permissions for the user and adds them to the User object.
	 * If the user is the admin of the account, the "Account Admin" right is set as well.
	 */
	public User getUserPermissions(User user, Connection conn)
	{
		String permission = "";
		String permissionID = "";
		ArrayList<String> permissionIDsForUser = new ArrayList<String>();
		ArrayList<String> permissionNmsForUser = new ArrayList<String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String id = null;
		boolean isAccountAdmin = false;
		try
		{
			// A null connection makes the method take one from the pool; a caller's connection is
			// used as it is and is not closed here, since finally passes null for it.
			if (conn == null)
			{
				conn = DBPool.getConnection();
			}
			// GROUP BY removes duplicate grants and ORDER BY p.ID sets the order of the id and
			// name lists built below.
			StringBuilder query = new StringBuilder("SELECT u.ID, p.PERMISSION_TYPE, p.ID AS PERMISSION_ID FROM ");
			query.append("bg_portal_user u, bg_user_permissions up, bg_permissions p WHERE u.ID = ");
			query.append("? AND u.ID = up.USER_ID AND up.PERMISSION_ID = p.ID");
			query.append(" GROUP BY u.ID, p.PERMISSION_TYPE, p.ID order by p.ID");
			Log.debug(getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			// The user id is bound as the only parameter; the query joins the user through
			// bg_user_permissions to bg_permissions.
			stmt.setObject(1, user.getId());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// id tracks the user id of the last row; it stays null when the user has no
				// grants, which decides below whether the lists are stored at all.
				id = rs.getString("ID");
				if (rs.getString("PERMISSION_TYPE") != null)
				{
					permission = rs.getString("PERMISSION_TYPE");
					permissionID = rs.getString("PERMISSION_ID");
					// Each recognized type sets the matching right and appends its id and its name
					// at the same position in the two lists; a type matching no branch is dropped
					// from both.
					if (permission.equals("TRANSACTION_RIGHTS"))
					{
						user.setRight("TRANSACTION_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SCHEDULE_ADMIN_RIGHTS"))
					{
						user.setRight("SCHEDULE_ADMIN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SCHEDULE_RIGHTS"))
					{
						user.setRight("SCHEDULE_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("ADMIN_RIGHTS"))
					{
						user.setRight("ADMIN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("FTP_RIGHTS"))
					{
						user.setRight("FTP_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SECURE_FTP_RIGHTS"))
					{
						user.setRight("SECURE_FTP_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SFTP_SSL_RIGHTS"))
					{
						user.setRight("SFTP_SSL_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("CLIENT_DOWNLOAD_RIGHTS"))
					{
						user.setRight("CLIENT_DOWNLOAD_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("MIGRATION_RIGHTS"))
					{
						user.setRight("MIGRATION_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("PROCESS_RIGHTS"))
					{
						user.setRight("PROCESS_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("UPDATE_DATA_RIGHTS"))
					{
						user.setRight("UPDATE_DATA_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("AS2_RIGHTS"))
					{
						user.setRight("AS2_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("ACCOUNT_DATA_RIGHTS"))
					{
						user.setRight("ACCOUNT_DATA_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("DATA_CONNECTIONS_RIGHTS"))
					{
						user.setRight("DATA_CONNECTIONS_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TRADING_PARTNER_RIGHTS"))
					{
						user.setRight("TRADING_PARTNER_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TRADING_PARTNER_RIGHTS_VIEW_ONLY"))
					{
						user.setRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY"))
					{
						user.setRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("MANAGE_WORKFLOW_RIGHTS"))
					{
						user.setRight("MANAGE_WORKFLOW_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY"))
					{
						user.setRight("MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("MQ_RIGHTS"))
					{
						user.setRight("MQ_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("DASHBOARD_RIGHTS"))
					{
						user.setRight("DASHBOARD_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("DATA_DEPOT_RIGHTS"))
					{
						user.setRight("DATA_DEPOT_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("BG_HTTP_RIGHTS"))
					{
						user.setRight("BG_HTTP_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("BG_WEBSVC_RIGHTS"))
					{
						user.setRight("BG_WEBSVC_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TEMPLATE_TRANSFER_RIGHTS"))
					{
						user.setRight("TEMPLATE_TRANSFER_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("ACTIVE_TXN_RIGHTS"))
					{
						user.setRight("ACTIVE_TXN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("EXECUTE_RIGHTS"))
					{
						user.setRight("EXECUTE_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("EXECUTE_HISTORY_RIGHTS"))
					{
						user.setRight("EXECUTE_HISTORY_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SERVICES_RIGHTS"))
					{
						user.setRight("SERVICES_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("MESSAGE_QUEUES_RIGHTS"))
					{
						user.setRight("MESSAGE_QUEUES_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TRANSACTION_SEARCH_RIGHTS"))
					{
						user.setRight("TRANSACTION_SEARCH_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TRANSACTION_SUMMARY_RIGHTS"))
					{
						user.setRight("TRANSACTION_SUMMARY_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("QUEUED_TRANSACTION_RIGHTS"))
					{
						user.setRight("QUEUED_TRANSACTION_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("QUEUED_TRANSACTION_RIGHTS"))
					{
						user.setRight("QUEUED_TRANSACTION_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SCHEDULE_CALENDAR_RIGHTS"))
					{
						user.setRight("SCHEDULE_CALENDAR_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SCHEDULE_QUEUES_RIGHTS"))
					{
						user.setRight("SCHEDULE_QUEUES_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SCHEDULER_ADMIN_RIGHTS"))
					{
						user.setRight("SCHEDULER_ADMIN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("USER_CANNOT_CHANGE_PASSWORD"))
					{
						user.setRight("USER_CANNOT_CHANGE_PASSWORD", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("BAM_RIGHTS")) && (BridgeGateController.isBAMActive == true))
					{
						// Module-bound types count only while their module is active; otherwise,
						// as with BAM_RIGHTS while BAM is inactive, they fall through to the last
						// branch, match none of its names and are dropped.
						user.setRight("BAM_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("BAM_RIGHTS_VIEW_ONLY"))
							&& (BridgeGateController.isBAMActive == true))
					{
						user.setRight("BAM_RIGHTS_VIEW_ONLY", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("CLOUDDRIVE_ADMIN_RIGHTS"))
							&& (BridgeGateController.isCloudDriveActive == true))
					{
						user.setRight("CLOUDDRIVE_ADMIN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("CLOUDDRIVE_RIGHTS"))
							&& (BridgeGateController.isCloudDriveActive == true))
					{
						user.setRight("CLOUDDRIVE_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("CONNECT_ADMIN_RIGHTS"))
							&& (BridgeGateController.isConnectActive == true))
					{
						user.setRight("CONNECT_ADMIN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("CONNECT_RIGHTS"))
							&& (BridgeGateController.isConnectActive == true))
					{
						user.setRight("CONNECT_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((!permission.equals("CCX_ADMIN_RIGHTS"))
							&& (!permission.equals("CCX_RIGHTS")))
					{
						// CCX permissions are not granted here
						if (permission.equals("FOLDER_FULL_RIGHTS"))
						{
							// CCX_ADMIN_RIGHTS and CCX_RIGHTS never reach this inner chain, so
							// they never appear in the lists.
							user.setRight("FOLDER_FULL_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("FTP_ADMIN_RIGHTS"))
						{
							user.setRight("FTP_ADMIN_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("AS2_ADMIN_RIGHTS"))
						{
							user.setRight("AS2_ADMIN_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("CERT_MGR_RIGHTS"))
						{
							user.setRight("CERT_MGR_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("CERT_MGR_RIGHTS_VIEW"))
						{
							user.setRight("CERT_MGR_RIGHTS_VIEW", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("CERT_MGR_RIGHTS_ADD"))
						{
							user.setRight("CERT_MGR_RIGHTS_ADD", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("CERT_MGR_RIGHTS_DELETE"))
						{
							user.setRight("CERT_MGR_RIGHTS_DELETE", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SERVER_CLUSTER_RIGHTS"))
						{
							user.setRight("SERVER_CLUSTER_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("ACTION_RIGHTS"))
						{
							user.setRight("ACTION_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SERVER_CONFIG_RIGHTS"))
						{
							user.setRight("SERVER_CONFIG_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SERVER_LOG_CONFIGURATION_RIGHTS"))
						{
							user.setRight("SERVER_LOG_CONFIGURATION_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("WORKFLOW_LOG_CONFIGURATION_RIGHTS"))
						{
							user.setRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("KERBEROS_ADMINISTRATION_RIGHTS"))
						{
							user.setRight("KERBEROS_ADMINISTRATION_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("VIEW_RIGHTS"))
						{
							user.setRight("VIEW_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SERVER_CONFIG_RIGHTS_VIEW"))
						{
							user.setRight("SERVER_CONFIG_RIGHTS_VIEW", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("RESTORE_RIGHTS"))
						{
							user.setRight("RESTORE_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SYSTEM_RIGHTS"))
						{
							user.setRight("SYSTEM_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SERVER_POOL_RIGHTS"))
						{
							user.setRight("SERVER_POOL_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
					}
				}
			}
			// With no grant rows id is still null, so neither the Account Admin check nor the list
			// setters run and the user keeps whatever lists it already had.
			if (id != null && id.length() > 0)
			{
				// isUserAccountAdmin opens its own connection; any account naming the user as
				// admin, of any status, sets the right.
				isAccountAdmin = isUserAccountAdmin(user);
				if (isAccountAdmin)
				{
					user.setRight("Account Admin", true);
				}
				user.setPermissionNames(permissionNmsForUser);
				user.setPermissionIds(permissionIDsForUser);
			}
		}
		catch (Exception e)
		{
			// Errors are printed and swallowed; the user is returned with whatever rights were set
			// before the failure.
			e.printStackTrace();
		}
		finally
		{
			closeDBObjects(rs, stmt, null);
		}
		return user;
	}
	
	/**
	 * Loads the address with the given id
	 *
	 * @return An address object
	 * @throws BridgeGateException
	 */
	private Address loadAddress(Connection conn, String id) throws BridgeGateException
	{
		// A missing row yields a new Address with nothing set, not null; the caller's connection
		// stays open, and only the statement and result set are closed.
		Address address = new Address();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			StringBuilder SQLString = new StringBuilder(
					"SELECT ADDRESS_ID,FNAME, MNAME, LNAME, STREET_1, STREET_2, STREET_3, ");
			SQLString.append(
					"CITY, STATE, ZIP_CODE, COUNTRY, DAY_PHONE, DAY_PHONE_EXT, EVENING_PHONE, EVENING_PHONE_EXT, ");
			SQLString.append("FAX, EMAIL FROM bg_address WHERE ADDRESS_ID = ?");
			Log.debug(getClass(), SQLString);
			stmt = conn.prepareStatement(SQLString.toString());
			stmt.setString(1, id);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				address.setId(rs.getString("ADDRESS_ID"));
				address.setFirstName(rs.getString("FNAME"));
				address.setMiddleName(rs.getString("MNAME"));
				address.setLastName(rs.getString("LNAME"));
				address.setAddressLine1(rs.getString("STREET_1"));
				address.setAddressLine2(rs.getString("STREET_2"));
				address.setAddressLine3(rs.getString("STREET_3"));
				address.setCity(rs.getString("CITY"));
				address.setStateProvince(rs.getString("STATE"));
				address.setZipPostalCode(rs.getString("ZIP_CODE"));
				address.setCountry(rs.getString("COUNTRY"));
				address.setDayPhone(rs.getString("DAY_PHONE"));
				address.setDayPhoneExt(rs.getString("DAY_PHONE_EXT"));
				address.setEveningPhone(rs.getString("EVENING_PHONE"));
				address.setEveningPhoneExt(rs.getString("EVENING_PHONE_EXT"));
				address.setFaxPhone(rs.getString("FAX"));
				address.setEmail(rs.getString("EMAIL"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new BridgeGateException(LocalizedText.encodeKey("LOAD_ADDR_EXCEPTION_") + e.getMessage(), e);
		}
		finally
		{
			closeDBObjects(rs, stmt, null);
		}
		return address;
	}

   /**
    * Rewrites one bg_accounts row, found by ACCOUNT_ID, from the fields of the given object.
    */
   public void modifyAccount(Account account) throws BridgeGateException {

      // Both caches are cleared before the update, since clearAccountCache also resets the user
      // cache; the finally block resets the user cache once more after the write.
      clearAccountCache();
      PreparedStatement stmt = null;
      Connection conn = null;

      try {
         conn = DBPool.getConnection();

         StringBuilder query = new StringBuilder("UPDATE bg_accounts SET");
         query.append(" ACCOUNT_NAME = " + quote(account.getAccountName()));
         query.append(", ADMIN_USER_ID = " + quote(account.getAccountAdminUserId()));
         query.append(", ADDRESS_ID = " + quote(account.getAccountAddressId()));
         // An empty or null fee plan leaves FEE_PLAN_ID unchanged, whereas createAccount writes 0
         // in that case.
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

   /**
    * Rewrites one bg_address row, found by ADDRESS_ID, from the fields of the given object.
    */
   public void modifyAddress(Address address) throws BridgeGateException {

      PreparedStatement stmt = null;
      Connection conn = null;

      try {
         conn = DBPool.getConnection();

         StringBuilder query = new StringBuilder("UPDATE bg_address SET");
         // Every address column is rewritten from the object, so the object must hold all current
         // values, not only the changed ones.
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
         // Addresses are not cached here, yet the user cache is still reset after the write.
         getInstance().resetUserCache();
      }
   }

   /**
    * Inserts an address row and returns the same object carrying the generated id.
    */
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
         // ADDRESS_ID is bound from the object; the id then stored on the object is the one
         // last_insert_id() reports for this connection.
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
      // Full load by ID, without a password check and without the name cache.
      return getUser(id, false);
   }
   
   /**
    * Get all data for this user from the db.
    */
   public User getUser(String id, boolean returnIncompleteFilledInUser) throws BridgeGateException {
      User user = null;
      try {
         // The id is quoted into the where clause and no password is checked, so any existing id
         // returns a user.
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
         // Only the connection is closed here; loadAddress has already closed its own statement
         // and result set.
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
         // A null account name lists groups across all accounts; otherwise the account is matched
         // through a database function on ACCOUNT_ID and bound as the only parameter.
         if (accountName == null) {
            sql = new StringBuilder("select distinct ")
               .append("get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as COM_GROUP from bg_schedule_history where WORKFLOW_GROUP_XREF IS NOT NULL");
         }
         else {
            sql = new StringBuilder("select distinct ")
               .append("get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as COM_GROUP from bg_schedule_history where get_account_from_xref(ACCOUNT_ID) = ");
            sql.append("? AND WORKFLOW_GROUP_XREF IS NOT NULL");
         }
         stmt = conn.prepareStatement(sql.toString());
         if (accountName != null) {
            stmt.setString(1, accountName);
         }
         rs = stmt.executeQuery();
         while (rs.next()) {
            comGroup = rs.getString("COM_GROUP");
            if (comGroup != null) {
               // Names are lower-cased after DISTINCT has run, so groups differing only in case
               // come back as repeated entries; a null group is kept in the list.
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
   
   /**
    * Run in array order on one connection without a transaction, each with the user id as its only
    * parameter; if one fails, rows removed by the earlier statements stay removed.
    */
   private static final String[] DELETE_USER_QUERIES = {
      "DELETE FROM bg_portal_user WHERE ID=?",
      "DELETE FROM bg_accounts_user WHERE USER_ID=?",
      "DELETE FROM bg_user_permissions WHERE USER_ID=?",
      "DELETE FROM bg_connect_sites_user WHERE USER_ID=?"
   };
   
   /**
    * Removes the user row together with its account, permission and site links, then drops the
    * user's cache entry.
    */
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
         // Only the cache entry keyed by the user name is invalidated, and this happens even when
         // a delete failed.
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

         // Counts link rows for the pair on its own pooled connection; count(*) always returns one
         // row, so next is called without a check, and any count above zero means linked.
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

         // Same count test as doesUserAccountLinkExist, applied to the BG_ENV_URL property of the
         // account.
         StringBuilder sql = new StringBuilder("select count(*) as COUNT from bg_properties where ACCOUNT_ID = ?");
         sql.append(" and FIELD_KEY = 'BG_ENV_URL'");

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

   /**
    * Writes every column of the user row from the object, then reconciles its permission grants,
    * account links, optional trading partner and site links.
    */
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
         // The password is encrypted from the object on every update, so the user must carry the
         // plain password, which is what the loaders provide after AES_DECRYPT.
         sql.append("UPDATE bg_portal_user SET PASSWORD=AES_ENCRYPT(")
            .append(quote(user.getPassword())).append(",").append(quote("CHANGE_ME_AES_KEY")).append(")");
         // USERNAME is rewritten too, so a rename takes effect here; the cache reset in finally
         // drops the entry held under the old name.
         sql.append(",USERNAME=").append(quote(user.getUserName()));
         sql.append(",USER_STATUS=").append(quote(user.getStatus()));
         sql.append(",FTP_START_DIR=").append(quote(user.getFTPStartDirectory()));
         sql.append(",FTP_QUOTA=").append(user.isFtpQuotaUnlimited() ? 0 : user.getFtpQuota());
         sql.append(",FTP_QUOTA_UNLIMITED=").append(user.isFtpQuotaUnlimited() ? 1 : 0);
         sql.append(",ADD_USER_TO_FTP_START_DIR=").append(user.isAddUserToFtpStartDir() ? 1 : 0);
         sql.append(",AUTH_ID=").append(user.getAuthService().getId());
         sql.append(",TYPE=").append(quote(user.getType()));
         // The default account is chosen in order: the id from getSinDefaultAccountId, then
         // getDefaultAccountId, else NULL. The loaders fill the first with "0" when the row had no
         // default, so a reloaded user writes '0' back rather than NULL.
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
         // As in createUser, a non-expiring password stores NULL in PWD_EXPIRY through
         // StringBuilder's text null.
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
         
         // Grants are replaced wholesale: all rows for the user are deleted and the list
         // re-inserted. An SQLException from the delete is ignored, and the inserts then run on
         // top of whatever rows remain.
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
            // Empty ids are skipped, as in createUser.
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
         // The trading partner below is created for the explicit default account name if one is
         // set, otherwise for the first account in the list.
         if (user.getDefaultAccount() != null && user.getDefaultAccount().length() > 0) {
            defaultAccountName = user.getDefaultAccount();
         }
         
         if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
               account = accounts.get(i);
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
         // Links are reconciled only when the user carries an account list; with a null list
         // existing links are left alone. Example: stored links {1, 2} and list {2, 3}: the loop
         // above inserts 3, the read below sees {1, 2, 3}, and 1 is deleted.
         if (accounts != null) {
            sql2 = new StringBuilder("SELECT * FROM bg_accounts_user where USER_ID=").append(quote(user.getId()));
            rs = stmt.executeQuery(sql2.toString());
            while (rs.next()) {
               userAccountIdFromDB = rs.getString("ACCOUNT_ID");
               userAccountListFromDb.add(userAccountIdFromDB);
            }
            for (int i = 0; i < accounts.size(); i++) {
               account = accounts.get(i);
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
         
         // A trading partner named after the user is created only when a default account name was
         // found and isCreateNewTP is true.
         if (defaultAccountName != null && user.isCreateNewTP()) {
            TradingPartnerPersister.getInstance()
                  .createNewTradingPartner(user.getUserName(), defaultAccountName, user.getUserName());
         }
         
         // Site link errors are logged without failing the update, as in createUser.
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
         // The user cache is reset whether or not the update succeeded.
         resetUserCache();
      }
   }

   /**
    * Returns the USERNAME of every bg_portal_user row whose TYPE is 'group', in the order the
    * database returns them.
    */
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
			query.append("AES_DECRYPT(PASSWORD,").append(quote("CHANGE_ME_AES_KEY")).append(") as PASSWORD,");
			// Quota columns and GROUP_ID are not selected, so users from this list keep those
			// fields at their defaults.
			query.append("USER_STATUS,FTP_START_DIR,ADD_USER_TO_FTP_START_DIR, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, FTP_DIRS, ");			
			query.append("DEFAULT_ACCOUNT_ID, EMAIL, a.ACCOUNT_NAME");			
			query.append(" FROM ").append("bg_portal_user").append(" u left join ").append("bg_accounts" + " a on ( u.default_account_id = a.account_id)");

			// orderBy is compared case-sensitively with "userName"; any other value keeps the
			// database order, and null throws NullPointerException inside the try, which the catch
			// wraps.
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
				user.setSinDefaultAccountId( String.valueOf(defaultAccountId));
				
				//set the flag for adding user to there ftp start dir;
				user.setAddUserToFtpStartDir(rs.getInt("ADD_USER_TO_FTP_START_DIR") == 1);
				
				String landUser = rs.getString("FTP_START_DIR");
				if (landUser != null && landUser.length() != 0) {
					user.setFTPStartDirectory(landUser);				
				} else {
					user.setFTPStartDirectory("/");
				}	
				// The Account Admin right is set here and again inside getUserPermissions, each
				// time through its own isUserAccountAdmin query.
				isAccountAdmin = this.isUserAccountAdmin(user);
				if (isAccountAdmin) {
					user.setRight("Account Admin", true);
				}
				// The user is added before the rest is filled; getUserPermissions returns the same
				// object, so the list entry sees every later change.
				users.add(user);
				// Runs on this method's open connection while rs is still being read.
				user = getUserPermissions(user, conn);
			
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
		// Permissions are not loaded in this form.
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
			query.append("AES_DECRYPT(PASSWORD,").append(quote("CHANGE_ME_AES_KEY")).append(") as PASSWORD,");
			query.append("USER_STATUS,FTP_START_DIR,ADD_USER_TO_FTP_START_DIR, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, FTP_DIRS, ");			
			query.append("DEFAULT_ACCOUNT_ID, EMAIL,a.ACCOUNT_NAME, GROUP_ID");			
			query.append(" FROM ").append("bg_portal_user").append(" u left join ").append("bg_accounts" + " a on ( u.default_account_id = a.account_id)");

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
				// Account Admin is set from isUserAccountAdmin even when permissions are not
				// loaded.
				isAccountAdmin = this.isUserAccountAdmin(user);
				if (isAccountAdmin) {
					user.setRight("Account Admin", true);
				}
				// Only with filledInUserPermissions true are the permission lists loaded; accounts
				// and trading partners are never loaded here.
				if (filledInUserPermissions) {
					user = getUserPermissions(user, conn);
				}

				user.setType(rs.getString("TYPE"));
				user.setResetOnLogin(rs.getBoolean("PWD_RESET"));
				user.setPasswordExpires(rs.getBoolean("PWD_EXPIRES"));
				user.setPwdExpiry(rs.getInt("PWD_EXPIRY"));
				user.setLoginDate(rs.getDate("LOGIN_DATE"));
				user.setPwdChangeDate(rs.getDate("PWD_CHANGED"));
				
				// A non-zero GROUP_ID triggers two getUser(int) queries per user, one to test for
				// the group row and one to read its name.
				if(rs.getInt("GROUP_ID") != 0){
					int grpId = rs.getInt("GROUP_ID");
					user.setGroupId(grpId);
					if(null != getUser(grpId)){
						user.setSelGroupName(getUser(grpId).getUserName());
					}
				}


				
				List<String> ftpDirs = untokenizeArrayList(rs.getString("FTP_DIRS"));
				user.setFtpDirs(ftpDirs);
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

	
	/**
	 * Reports whether the user is named admin of at least one account that is not DELETED, using a
	 * count on its own connection.
	 */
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
			// DELETED accounts are left out, unlike in isUserAccountAdmin.
			sql.append(" and ACCOUNT_STATUS != ?");
			
			Log.debug(this.getClass(), sql);
			
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, userId);
			stmt.setString(2, status);
			rs = stmt.executeQuery();
			
			rs.next();
			count = rs.getInt("COUNT");
			
			
		} catch (Exception e) {

			Log.error(AdminPersister.class, " doesUserHaveAccountToAdmin() Exception:" + e.getMessage());
			throw new BridgeGateException(LocalizedText.encodeKey("CHECK_FOR_ACC_LNK_EXCEPTION_") + e.getMessage(), e);

		} finally {
			closeDBObjects(rs, stmt, conn);			
		}
		if (count > 0) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
	/**
	 * Lists the ids of the non-DELETED accounts that name the user as admin.
	 */
	public ArrayList getUserAccountsToAdmin(String userId) throws BridgeGateException {
		
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		
		String status = "DELETED";
		// Returns an empty list, never null, when the user administers no account.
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
		
		// An unknown name yields "0" from getAccountIdForAccountName and so returns 0; an id that
		// is not a decimal integer throws NumberFormatException.
		AdminPersister persister = AdminPersister.getInstance();
		String id = persister.getAccountIdForAccountName(accountName);
		int iid = Integer.parseInt( id);
		return iid;
		
	}
	
	public String getAccountIdForAccountName(String accountName){
		
		
		//retrieve the account id for the account name:
		String id = "0";
		
		// getAccountByName already swallows query errors and returns null, so "0" is returned both
		// for an unknown name and for a failed lookup.
		try{
			Account acct = this.getAccountByName(accountName);
			if (acct != null)
				id = acct.getAccountId();
		}
		catch(BridgeGateException e)
		{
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
		// PASSWORD is selected without AES_DECRYPT, so the password set below is the stored value
		// as getString returns it, not the plain text the other loaders provide.
		String sql = "SELECT ID, USERNAME, password, USER_STATUS, BG_TIMESTAMP, FTP_START_DIR,ADD_USER_TO_FTP_START_DIR, DEFAULT_ACCOUNT_ID, EMAIL, AUTH_ID, PWD_RESET, PWD_EXPIRY, LOGIN_DATE, PWD_CHANGED, PWD_EXPIRES, TYPE, FTP_DIRS FROM " + "bg_portal_user" + " WHERE ID = ?";
		try{
			conn = DBPool.getConnection();

			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, userID);
			Log.debug(getClass(), sql);
			rs = stmt.executeQuery();
			if( rs.next() ) {
				user = new User();
				user.setId(rs.getString("ID"));

				user.setUserName(rs.getString("USERNAME"));
				user.setPassword(rs.getString("PASSWORD"));
				user.setEmail(rs.getString("EMAIL"));
				user.setStatus(rs.getString("USER_STATUS"));
				// FTP_START_DIR is copied as it is; null or empty values are not replaced by "/"
				// here.
				user.setFTPStartDirectory(rs.getString("FTP_START_DIR"));
				
				//set the flag for adding user to there ftp start dir;
				user.setAddUserToFtpStartDir(rs.getInt("ADD_USER_TO_FTP_START_DIR") == 1);
				
				// The default account field receives the DEFAULT_ACCOUNT_ID column here, whereas
				// loadUser and loadUserWithoutPassword put the account name into it.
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
				// The FTP directory list goes to setFftpDirsHolder rather than setFtpDirs.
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
		// The full name is kept because queueName is cut down segment by segment below.
		String newQueueName = new String(queueName);
		
		// Each pass drops the last segment and tests the shorter name, so a name without "/" skips
		// the loop and is always reported well-formed. Example: new "l1/l2/x" and an existing
		// queue "l1/l2": the first pass cuts to "l1/l2", which matches, and false is returned.
		while ( queueName.indexOf("/") != -1) {  //keep trying to strip off the "last directory" from the queue name
			queueName = queueName.substring(0, queueName.lastIndexOf("/"));


			for (int i=0; i < queues.size(); i++) {
				String thisQueue = null;
				
				// Elements from getJMSMessageQueues are String arrays whose first entry is the
				// queue name; plain strings are accepted as well.
				if (queues.get(i) instanceof String) {
					thisQueue = (String) queues.get(i);
				} else if (queues.get(i) instanceof String[]) {
					String[] qInfo = (String[]) queues.get(i);
					thisQueue = qInfo[0];
				}
				
				Log.debug(getClass(), "Testing for wellformed queue name.  Testing " + newQueueName + " and " + queueName + " against " + thisQueue);
				// The prefix match ignores case, while the containment tests below compare full
				// names case-sensitively in both directions: an existing "a/b/c/d" blocks a new
				// "a/b/c", and an existing "a/b" blocks a new "a/b/c".
				if (thisQueue.equalsIgnoreCase(queueName) ) {
					return false;
				}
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
		// Returns null when no queue row has this id.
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
	
	/**
	 * TYPE is upper-cased and parsed as a JMSQueueInfo.Type constant; a row whose type names no
	 * constant is logged and skipped instead of failing the whole list. The callers' queries
	 * exclude null TYPE, which would otherwise fail at toUpperCase.
	 */
	private List<JMSQueueInfo> executeJMSQuery(PreparedStatement stmt) throws SQLException {
		List<JMSQueueInfo> queues = new ArrayList<>();
		// try-with-resources closes the result set; the statement and connection belong to the
		// caller.
		try (ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				String name = rs.getString(1);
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
	
	/**
	 * Returns the distinct name and type pairs of one account's queues, joined through the account
	 * name. The method declares no throws clause, so BridgeGateException must be an unchecked
	 * exception for these throw statements to compile.
	 */
	public List<JMSQueueInfo> getJMSQueues(String accountName) {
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
			// SQL failures, including a failed connection, get one message; any other exception is
			// wrapped with a more general one.
			Log.warn(getClass(), "Could not connect to database");
			throw new BridgeGateException("Could not retrieve JMS queues from the database", ex);
		} catch (Exception e) {
			Log.debug(getClass(), "Could not retrieve JMS queues", e);
			throw new BridgeGateException("Could not retrieve JMS queues", e);
		}
	}
	/**
	 * Same as the per-account query without the account filter; the join still drops queue rows
	 * whose ACCOUNT_ID has no bg_accounts row, and DISTINCT merges equal name and type pairs from
	 * different accounts.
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
    /***********************************************************************************************
     * JMSMessageQueue and JMSMessageTopic METHODS
     **********************************************************************************************/
    
    @Deprecated
    public ArrayList<String[]> getJMSMessageQueues(String accountName) throws BridgeGateException 
    {
        String accountId = null;
        // An unknown account name resolves to "0", which disables the filter below, so every
        // account's queues are returned.
        if (accountName != null)
            accountId = getAccountIdForAccountName(accountName);
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String[]> results = new ArrayList<String[]>();
        try
        {
            conn = DBPool.getConnection();
            StringBuilder sql = new StringBuilder( "select distinct Q_NAME, TYPE from bg_accounts_queues where Q_NAME != ''" );
            // The filter applies only for a non-empty id other than "0"; a null account name
            // leaves accountId null and lists all queues.
            boolean filterByAccount = accountId != null && accountId.length() > 0 && !accountId.equalsIgnoreCase("0");
            if (filterByAccount) {
            	sql.append(" AND ACCOUNT_ID = ?" );
            }
            sql.append( " order by Q_NAME" );
            stmt = conn.prepareStatement( sql.toString() ); 
            if (filterByAccount) {
            	stmt.setString(1, accountId);
            }
            rs = stmt.executeQuery();
            while ( rs.next() )
            {
                String queue = rs.getString( "Q_NAME" );
                String type = rs.getString( "TYPE" );
                // Each result is a two-element array of name and type, ordered by queue name.
                results.add( new String[] { queue, type });
            }
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), "getJMSMessageQueues()" + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_MSG_QUEUES_EXCEPTION_") + e.getMessage(), e );
        }
        finally
        {
            closeDBObjects( rs, stmt, conn );
        }
        return results;
    }  

    /**
     * Maps each queue name of the given account to a list holding the queue's ID and TYPE.
     * For example, a queue called asdf with an id of 1234 and type QUEUE gives: "asdf" -> ["1234", "QUEUE"].
     * 
     * @throws BridgeGateException
     */
    public HashMap<String, ArrayList> getJMSMessageQueuesMap(String accountId) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Keyed by queue name, so two rows with the same name in one account leave only the last
        // one's id and type.
        HashMap<String, ArrayList> results = new HashMap<String, ArrayList>();
        ArrayList<String> jmsArr = null;

        try {
            conn = DBPool.getConnection();

            StringBuilder sql = new StringBuilder("select ID, Q_NAME, TYPE from bg_accounts_queues where Q_NAME != '' AND ACCOUNT_ID = ?");

            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, accountId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                jmsArr = new ArrayList<String>();
                jmsArr.add(rs.getString("ID"));
                jmsArr.add(rs.getString("TYPE"));
                results.put(rs.getString("Q_NAME"), jmsArr);
            }

        }
        catch (Exception e) {
            Log.error(getClass(), " getJMSMessageQueuesMap() Exception: " + e.getMessage());
            throw new BridgeGateException(LocalizedText.encodeKey("GET_MSG_QUEUES_EXCEPTION_") + e.getMessage(), e);
        }
        finally {
            closeDBObjects(rs, stmt, conn);
        }

        return results;

    }
    
    /**
     * Add a JMS Message Destination record for the account
     * This will abstract Topic and Queue as types of destinations.
     * @param destinationType
     * @param queueName
     * @param accountId
     * @throws BridgeGateException 
     */
    public void addJMSMessageDestination(String destinationType, String queueName, String accountId) throws BridgeGateException
    {
    	// The existence check matches name and type over all accounts, so the same queue name and
    	// type cannot be added to a second account.
    	boolean exists = doesJMSMessageQueueExist(queueName, destinationType);
    	if (!exists) {
	        Connection conn = null;
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        try
	        {
	            conn = DBPool.getConnection();
	            
	            StringBuilder query = new StringBuilder();
	            query.append( "INSERT INTO bg_accounts_queues (");
	            query.append( "ACCOUNT_ID, Q_NAME, TYPE) VALUES (?, ?, ?)" );
	            
	            Log.debug( getClass(), query );
	            stmt = conn.prepareStatement( query.toString() );
	            stmt.setString(1, accountId);
	            stmt.setString(2, queueName);
	            stmt.setString(3, destinationType);
	            stmt.executeUpdate();       
	            
	            // Create the message queue or topic so messages can be delivered and listeners can subscribe.
	            if ("TOPIC".equals(destinationType))
	            	JMSManager.createTopic(queueName);
	            else {
	            	// After the row is stored, a TOPIC gets a JMS topic and any other type a
	            	// queue; if that step throws, the row stays inserted and the error is
	            	// reported.
	            	JMSManager.getInstance();
					JMSManager.getInstance();
					JMSManager.createQueue(queueName);
	            }
	            
	            // The manager refreshes its real-time queues so the new destination is picked up.
	            JMSManager.getInstance().refreshRealTimeQueues();
	        } 
	        catch ( Exception e )
	        {
	            Log.error(getClass(), " addJMSMessageDestination() Exception: " + e.getMessage() );
	            throw new BridgeGateException( LocalizedText.encodeKey("CREATE_ACC_QUEUES_EXCEPTION_") + e.getMessage(), e );
	        }
	        finally
	        {
	            closeDBObjects(rs, stmt, conn);
	        }
    	}
    }

    public void modifyJMSMessageQueue(String queueId, String newQueueName, String type) throws BridgeGateException 
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            
            // The old name is read first because the manager renames by name; an unknown id makes
            // the method do nothing.
            String originalQueueName = getJMSMessageQueueNameByID( queueId );
            if (originalQueueName != null) {
                conn = DBPool.getConnection();
                StringBuilder query = new StringBuilder();
                query.append( "UPDATE bg_accounts_queues SET Q_NAME = ?, TYPE = ? WHERE ID = ?");

                Log.debug( getClass(), query );
                stmt = conn.prepareStatement( query.toString() );
                stmt.setString(1, newQueueName);
                stmt.setString(2, type);
                stmt.setString(3, queueId);
                stmt.executeUpdate();   

                // The row is updated before the manager rename, so a failed rename leaves the row
                // already holding the new name.
                JMSManager.getInstance().modifyQueueName(originalQueueName, newQueueName);
                JMSManager.getInstance().refreshRealTimeQueues();
                
            }

        } catch (Exception e) {
            Log.error(getClass(), " modifyJMSMessageQueue() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("MODIFY_ACC_QUEUES_EXCEPTION_") + e.getMessage(), e );
        } finally {
            closeDBObjects( rs, stmt, conn );
        }
    }

    public boolean doesJMSMessageQueueExist(String queueName, String type) throws BridgeGateException 
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try
        {
            conn = DBPool.getConnection();
            
            // Counts rows with this exact name and type across all accounts; any count above zero
            // means the destination exists.
            StringBuilder sql = new StringBuilder( "select count(*) as COUNT from bg_accounts_queues where ");
            sql.append( "Q_NAME = ?" );
            sql.append( " AND TYPE = ?" );
            Log.debug(getClass(), sql);
            stmt = conn.prepareStatement( sql.toString() ); 
            stmt.setString(1, queueName);
            stmt.setString(2, type);
            rs = stmt.executeQuery();
            rs.next();
            count = rs.getInt( "COUNT" );            
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " doesJMSMessageQueueExist() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("CHECK_FOR_ACC_QUEUES_EXCEPTION_") + e.getMessage(), e );
        }
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void deleteJMSMessageQueue(String queueId) throws BridgeGateException 
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
        	// The name must be read before the row is deleted; for an unknown id it is null and
        	// the delete matches nothing, yet deleteQueue and the refresh still run.
        	String queueName = getJMSMessageQueueNameByID( queueId );
            conn = DBPool.getConnection();
        	stmt = conn.prepareStatement("DELETE FROM bg_accounts_queues WHERE ID=?");
        	stmt.setString(1, queueId);
        	stmt.execute();
        	
        	// Remove the message queue from the JMS manager.
        	JMSManager.getInstance().deleteQueue(queueName);
        	
        	JMSManager.getInstance().refreshRealTimeQueues();
        	
        } catch (Exception e) {
            Log.error(getClass(), " deleteJMSMessageQueue() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("DEL_ACC_QUEUES_EXCEPTION_") + e.getMessage(), e );
        } finally {
            closeDBObjects(null, stmt, conn);
        }
    }
    
    public List<AuthService> getAuthServices() throws BridgeGateException
    {
        ArrayList<AuthService> authServices = new ArrayList<AuthService>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql="";
        try
        {            
            conn = DBPool.getConnection();
            
            sql = "SELECT ID, NAME, TYPE FROM bg_auth ORDER BY TYPE";
            Log.debug(getClass(), sql);
            stmt = conn.prepareStatement(sql); 
                        
            rs = stmt.executeQuery();
            
            // iterate through the authentication services available to us
            while ( rs.next() )
            {
                // get the details on the auth service
                AuthService as = new AuthService(rs.getInt("ID"), rs.getString("NAME"), rs.getString("TYPE"));

                // fetch parameters for the AuthService
                Hashtable<String, String> authSvcParams = getAuthServiceParameters(as.getId());
                // Each service costs two more queries, one for its parameters and one for its user
                // count, each on its own pooled connection.
                as.setParameters(authSvcParams);
                
                // fetch count of users registered with the AuthService
                as.setUsersCount(getAuthServiceUsersCount(as.getId()));
                
                // add the AuthService to the object to return
                authServices.add(as);                                                
            }
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " getAuthServices() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_LIST_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        
        return authServices;
    }

    public AuthService getAuthService(int authSvcId) throws BridgeGateException
    {
        AuthService authsvc = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "";
        try
        {            
            conn = DBPool.getConnection();
            
            // ID is the key, so at most one row is expected; null is returned when none matches.
            sql = "SELECT ID, NAME, TYPE FROM bg_auth WHERE ID = ? ORDER BY TYPE";
            stmt = conn.prepareStatement(sql); 
            stmt.setInt(1, authSvcId);
            
            Log.debug(getClass(), sql);        
            rs = stmt.executeQuery();
            
            // iterate through the authentication services available to us
            while ( rs.next() )
            {
                // get the details on the auth service
                authsvc = new AuthService(rs.getInt("ID"), rs.getString("NAME"), rs.getString("TYPE"));

                // fetch parameters for the AuthService
                Hashtable<String, String> authSvcParams = getAuthServiceParameters(authsvc.getId());
                authsvc.setParameters(authSvcParams);
                
                // fetch count of users registered with the AuthService
                authsvc.setUsersCount(getAuthServiceUsersCount(authsvc.getId()));                               
            }
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " getAuthService() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_LIST_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        
        return authsvc;
    }
    
    public AuthService createAuthService(AuthService authsvc) throws BridgeGateException
    {
        Connection conn = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        ResultSet rs = null;
        String sql= "";
        String sql2 = "";
        boolean bSuccess = false;
        try
        {            
            conn = DBPool.getConnection();
            // Auto-commit is turned off so the new service row and its parameter rows are
            // committed together.
            conn.setAutoCommit(false);
            
            // ----------------------------------------------
            // get the key that is about to be used and add to the model
            // ----------------------------------------------
            sql2 = "SELECT MAX(ID) AS MAXID FROM bg_auth";
            stmt2 = conn.prepareStatement(sql2);
                        
            Log.debug(getClass(), sql2);
            rs = stmt2.executeQuery();
            
            int key = -2;
            if (rs.next() == false) {
            	throw new BridgeGateException("Unable to get the auto inserted key");
            } 

            // the new key is one above the current maximum
    		key = rs.getInt("MAXID");
    		// MAX over the table always returns one row; with no services it is SQL NULL, getInt
    		// gives 0 and the new id is 1, and with a current maximum of 4 the new id is 5.
    		key++;
            
    		// add the key to the authsvc object
            authsvc.setId(key);         
            Log.debug(getClass(), "Primary Key for AuthService is: " + key);
            
            // ----------------------------------------------
            // insert the new authentication service
            // ----------------------------------------------
            sql = "INSERT INTO bg_auth (ID, NAME,TYPE) VALUES(?, ?, ?)";
            stmt1 = conn.prepareStatement(sql);
            stmt1.setInt(1, authsvc.getId());
            stmt1.setString(2, authsvc.getName());
            stmt1.setString(3, authsvc.getType());
            
            Log.debug(getClass(), sql);
            int result = stmt1.executeUpdate();
            Log.debug(getClass(), "result=" + result);
            
            // ----------------------------------------------
            // insert the auth service parameters
            // ----------------------------------------------
            if (key > 0) {
	            // Parameters pass through samlAuthType first, which for a SAML service keeps only
	            // its five keys.
	            Hashtable<String, String> params = authsvc.getParameters();
				params = samlAuthType(authsvc, params);
	            // The parameter name is bound for the IF test and the value twice, once for each
	            // branch; only LDAP_PASS ends up encrypted. The same key literal appears in
	            // modifyAuthService and getAuthServiceParameters, which must read what is written
	            // here.
	            String sql3 = "INSERT INTO bg_auth_param (AUTH_ID, PARAM_KEY, PARAM_VALUE) VALUES(?, ?, IF(?='LDAP_PASS', AES_ENCRYPT(?," + quote("AES_KEY_PLACEHOLDER") + "), ?))";
	            for (String k : params.keySet()) {
	                stmt3 = conn.prepareStatement(sql3);
	    			stmt3.setInt(1, authsvc.getId());
	    			stmt3.setString(2, k);
	    			stmt3.setString(3, k);
	    			stmt3.setString(4, params.get(k));
	    			stmt3.setString(5, params.get(k));
	                
	                // the password value and the encryption key stay out of the log
	                Log.debug(getClass(), "inserting [" + k + "]=[" + ("LDAP_PASS".equals(k) ? "****" : params.get(k)) + "]");
	                int result2 = stmt3.executeUpdate();
	                Log.debug(getClass(), "result2=" + result2);                
	            }
	            bSuccess = true;
            }
    	    if (bSuccess) {
    	    	Log.debug(getClass(), "Success! Commiting AuthService creation");
    	    	// Commit happens only after every parameter row has been inserted.
    	    	conn.commit();
    	    } else {
    	    	Log.debug(getClass(), "Failure! Rollback of AuthService creation");
    	    	conn.rollback();
    	    }
    	    
    	    // Auto-commit is restored on the normal path before the connection goes back to the
    	    // pool.
    	    conn.setAutoCommit(true);
            
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " createAuthService() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_LIST_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            // Each statement is closed separately; only the last call releases the connection.
            closeDBObjects(rs, stmt1, null);
            closeDBObjects(null, stmt2, null);
            closeDBObjects(null, stmt3, conn);
        }
        
        return authsvc;
    }

    public AuthService modifyAuthService(AuthService authsvc) throws BridgeGateException 
    {
        Connection conn = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        String sql= "";
        String sql2 = "";
        boolean bSuccess = false;
        try
        {            
            conn = DBPool.getConnection();
            // As in createAuthService, the service row and its parameters change inside one
            // transaction.
            conn.setAutoCommit(false);
            
            // ----------------------------------------------
            // update the authentication service
            // ----------------------------------------------
            sql = "UPDATE bg_auth SET NAME=?, TYPE=? WHERE ID=?";
            stmt1 = conn.prepareStatement(sql);
            stmt1.setString(1, authsvc.getName());
            stmt1.setString(2, authsvc.getType());
            stmt1.setInt(3, authsvc.getId());
            
            Log.debug(getClass(), sql);
            int result = stmt1.executeUpdate();
            Log.debug(getClass(), "result=" + result);
            
            // ----------------------------------------------
            // update the auth service parameters
            // ----------------------------------------------
            Hashtable<String, String> params = authsvc.getParameters();
					params = samlAuthType(authsvc, params);
            // Only parameter rows that already exist are updated; a key with no bg_auth_param row
            // matches nothing and is not inserted.
            sql2 = "UPDATE bg_auth_param SET PARAM_VALUE = IF(PARAM_KEY='LDAP_PASS', AES_ENCRYPT(?," + quote("AES_KEY_PLACEHOLDER") + "), ?) WHERE AUTH_ID=? AND PARAM_KEY=?";
            for (String k : params.keySet()) {
                stmt2 = conn.prepareStatement(sql2);
    			stmt2.setString(1, params.get(k));
    			stmt2.setString(2, params.get(k));
    			stmt2.setInt(3, authsvc.getId());
    			stmt2.setString(4, k);
                
                // the password value and the encryption key stay out of the log
                Log.debug(getClass(), "updating [" + k + "]=[" + ("LDAP_PASS".equals(k) ? "****" : params.get(k)) + "]");
                int result2 = stmt2.executeUpdate();
                Log.debug(getClass(), "result2=" + result2);

                // The transaction commits if at least one parameter row changed; if none did, for
                // example with an empty parameter table, the rollback also undoes the NAME and
                // TYPE update above.
                if (result2 > 0)
                	bSuccess = true;
            }
    	    if (bSuccess) {
    	    	Log.debug(getClass(), "Success! Commiting AuthService creation");
    	    	conn.commit();
    	    } else {
    	    	Log.debug(getClass(), "Failure! Rollback of AuthService creation");
    	    	conn.rollback();
    	    }
    	    
    	    conn.setAutoCommit(true);
            
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " modifyAuthService() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_LIST_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            closeDBObjects(rs, stmt1, null);
            closeDBObjects(null, stmt2, conn);
        }
        
        return authsvc;
    }

		private Hashtable<String, String> samlAuthType(AuthService authsvc, Hashtable<String, String> params)
		{
			// For a SAML service a new table holding exactly SAML_URL, ISSUER_ID, CERT, GROUP and
			// DESTINATION replaces the input; Hashtable refuses null values, so each of the five
			// must be present or put throws NullPointerException.
			if ("SAML".equals(authsvc.getType())) {
            Hashtable<String, String> parameters = new Hashtable<>();
            parameters.put("SAML_URL", params.get("SAML_URL"));
            parameters.put("ISSUER_ID", params.get("ISSUER_ID"));
            parameters.put("CERT", params.get("CERT"));
            parameters.put("GROUP", params.get("GROUP"));
	          parameters.put("DESTINATION", params.get("DESTINATION"));
            params = parameters;
			} else {
            // For other types the SAML keys are removed from the table passed in when SAML_URL is
            // present; GROUP is put back with its own value, so it stays.
            if (params.containsKey("SAML_URL")) {
                params.remove("SAML_URL");
                params.remove("ISSUER_ID");
                params.remove("CERT");
		            params.remove("DESTINATION");

                params.put("GROUP", params.get("GROUP"));
            }
        }
        return params;
		}
    
    public boolean deleteAuthService(AuthService authsvc) throws BridgeGateException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
    	boolean bRetVal = true;
        String sql= "";
        try
        {            
            conn = DBPool.getConnection();
            
            // Only the bg_auth row is deleted here; users hold AuthService objects, so the user
            // cache is flushed in finally after the attempt.
            sql = "DELETE FROM bg_auth WHERE ID = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, authsvc.getId());
            
            Log.debug(getClass(), sql);
            int result = stmt.executeUpdate();
            Log.debug(getClass(), "result=" + result);
        } 
        catch ( Exception e )
        {
        	bRetVal = false;
            Log.error(getClass(), " deleteAuthService() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_LIST_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            closeDBObjects(null, stmt, conn);
            //----------------------------------------------------------------------
            // flush the user cache
            //----------------------------------------------------------------------
            resetUserCache();
        }
        return bRetVal;
    }
    
    public int getAuthServiceUsersCount(int authSvcId) throws BridgeGateException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql= "";
        // COUNT always yields one row, so -1 would be returned only if the query produced none.
        int retVal = -1;
        try
        {            
            conn = DBPool.getConnection();
            
            // fetch count of users registered with the AuthService
            sql = "SELECT COUNT(*) AS USER_COUNT FROM bg_portal_user WHERE AUTH_ID = ? AND USERNAME != 'adminoi'";
            // Users are counted by AUTH_ID, with one fixed user name left out of the count.
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, authSvcId);
            
            Log.debug(getClass(), sql);        
            rs = stmt.executeQuery();
            
            while ( rs.next() )
            {
                retVal = rs.getInt("USER_COUNT");                               
            }            
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " getAuthServiceUsersCount() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_PARAMS_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        return retVal;
    }

    public Hashtable<String, String> getAuthServiceParameters(int authSvcId)
            throws BridgeGateException {
        Hashtable<String, String> authSvcParams = new Hashtable<String, String>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "";
        try {
            conn = DBPool.getConnection();

            // fetch parameters for the AuthService
            sql = "SELECT PARAM_KEY, IF(PARAM_KEY = 'LDAP_PASS', AES_DECRYPT(PARAM_VALUE, "
                    + quote("AES_KEY_PLACEHOLDER") + "), PARAM_VALUE) as PARAM_VALUE FROM bg_auth_param WHERE AUTH_ID=?";
            // LDAP_PASS is decrypted in the query with the key literal used when it was written;
            // other values come back as stored.
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, authSvcId);

            // the statement text holds the encryption key, so only the id is logged
            Log.debug(getClass(), "fetching parameters for AuthService " + authSvcId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                authSvcParams.put(rs.getString("PARAM_KEY"),
                        rs.getString("PARAM_VALUE"));
            }
        } catch (Exception e) {
            Log.error(getClass(), " getAuthServiceParameters() Exception: " + e.getMessage());
            throw new BridgeGateException(
                    LocalizedText.encodeKey("GET_AUTHSVC_PARAMS_EXCEPTION_") + e.getMessage(), e);
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
        return authSvcParams;
    }

    public String getDefAccStatusAccordingToUserId(String userId) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null id becomes -1, which matches no user, so the method returns the literal "Null";
        // parseInt runs before the try, so a non-numeric id throws NumberFormatException
        // unwrapped.
        int user_Id = (userId != null) ?  Integer.parseInt(userId) : -1;
        try {
            conn = DBPool.getConnection();
            StringBuilder query = new StringBuilder(" select account_name,account_status from bg_accounts ");
            query.append(" where account_id = ");
            // The id is numeric, so it is appended directly into the subquery.
            query.append(" (select DEFAULT_ACCOUNT_ID from bg_portal_user where id="+user_Id+")");
            stmt = conn.prepareStatement(query.toString());
            rs = stmt.executeQuery();
            String account_status="Null";
            // When the user has no default account, or that account has no row, the loop never
            // runs and "Null" is returned.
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
        // getAccounts(null, "ALL") covers every account except id -1 and null statuses; each link
        // is created only if missing, and each call resets the user cache.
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

            // The existence check uses its own pooled connection beside the one taken above.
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
        // Only permissions of active modules are in the map, so the grants added below depend on
        // which modules are switched on.
        LinkedHashMap<String, String> perMap = getPermissionsMap();
        Connection conn = null;
        PreparedStatement stmt = null;
        StringBuilder sql = null;
        try {
            conn = DBPool.getConnection();
            // getUserPermissions refreshes the user's lists from the database on this connection
            // and returns the same object.
            User _existingUser = getUserPermissions(_user, conn);
            ArrayList userPermissionId = _existingUser.getPermissionIds();

            Iterator it = perMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry permissionEntry = (Map.Entry) it.next();
                // A permission is inserted when its id is not excluded and not already held; a
                // null id list counts as holding nothing.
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
            // Matches the group by exact user name within one auth service, bypassing the name
            // cache.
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

    /**
     * Empties the user cache only; the account cache is left alone.
     */
    public void resetUserCache() {
        userCacheByName.invalidateAll();
    }

    public static String getAccountNameById(String id) {
        return getInstance().getAccountNameForAccountId(id);
    }

    public String getAccountNameForAccountId(String accountId) {
        // getAccount returns an Account even for an unknown id, so the empty-string fallback is
        // kept only when getAccount throws; otherwise the name of whatever object came back is
        // returned.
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

                // The statement argument is used only to reach its connection; every insert,
                // select and delete here runs in its own statement, closed in its own finally
                // block, and the method returns false whenever it does not throw.
                List<String> sitesToAssign = user.getAssignSites();

                StringBuilder sql = null;
                StringBuilder deleteSql =null;
                boolean alreadyExists = false;

                // A null site list assigns nothing and, in the else branch below, removes every
                // site link of the user.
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
                  // Example: stored sites {5, 6} and list {6, 7}: the loop above inserts 7, the
                  // read here sees {5, 6, 7}, and 5 is deleted.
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
            // Only the result set is closed here; statements were closed as used and the
            // connection belongs to the caller.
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
          // Counts rows for the user and site pair on its own pooled connection; any count above
          // zero means linked.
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
           // The normal user lookup goes first, including its email fallback and the name cache.
           user = getUserWithoutPassword(userName);

           //not found in the user table
           if(user==null){
              // Only when no portal user is found is the name tried as a group through the auth
              // service, and a found group takes the requested name.
              IAuthService authService = new AuthServiceImpl();
              user = authService.getGroupUserWithoutPassword(userName);

              if(user!=null){
                 user.setUserName(userName);
              }
           }
        }
        catch(Exception e){
           // All errors are logged at debug and swallowed; since user is assigned only after a
           // lookup returns, a failure leaves the result null.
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

            // Exact USERNAME match with no email fallback and no cache; the password comes back as
            // stored, without AES_DECRYPT, and the default account field gets the
            // DEFAULT_ACCOUNT_ID column.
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
        // A new formatter per call renders revision dates as yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat revisionFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            conn = DBPool.getConnection();
            // Adding 0 makes MySQL sort revision_id numerically, so descending order gives 10, 9,
            // and so on down to 1 instead of the text order 9, 10, 1. The path is used as given,
            // with no extension added.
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
        // A missing or empty revision id defaults to "1".
        if (template.getRevisionId() == null || template.getRevisionId().length() == 0) {
            template.setRevisionId("1");
        }
        String sql = "";
        try {
            conn = DBPool.getConnection();
            // INSERT IGNORE skips a row that collides with an existing key without raising an
            // error, so saving an existing revision again changes nothing.
            sql = "INSERT IGNORE INTO bg_revision_history (path,revision_id,last_modified_user,data,revision_date) VALUES(?, ?, ?, ?, ";
            
            // Without a last-modified timestamp the database fills revision_date with now();
            // otherwise a fifth placeholder is added and bound below.
            if(template.getlastModifiedTS() == null){
            	sql += "now() )";
            } else {
            	sql += "? )";
            }
            
            stmt = conn.prepareStatement(sql);

            // Backslashes become slashes and double slashes collapse through replace, so
            // dir\sub//x.xml becomes dir/sub/x.xml; replace makes one pass only, so a///b comes
            // out as a//b.
            String path = template.getPath().replace('\\', '/');
            path = replace(path, "//", "/");
            stmt.setString(1, path);
            stmt.setString(2, template.getRevisionId());
            stmt.setString(3, template.getLastModifiedUser());
            stmt.setString(4, template.getData());
            
            if(template.getlastModifiedTS()!=null)
            	stmt.setTimestamp(5, template.getlastModifiedTS() );

            // The log line leaves out the template data.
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

            // The lookup is exact on path and revision id; null is returned when no row matches.
            String query = "select id,revision_id,last_modified_user,revision_date,data from bg_revision_history where path = " + quote(path) + " and revision_id =" + quote(revId);
            Log.debug(getClass(), query);


            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String revision_id = rs.getString("revision_id");
                String last_modified_user = rs.getString("last_modified_user");
                Timestamp revision_date = rs.getTimestamp("revision_date");
                String data = rs.getString("data");

                // Dates use the dateFormat field this class inherits, not the local pattern of
                // getRevisionHistory.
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

     /**
      * Replaces every non-overlapping occurrence of sFind, scanning left to right. sFind must not
      * be empty, because indexOf then matches at iStart every time and iStart never advances.
      */
     private static String replace(String sIn, String sFind, String sReplace) {
        int iFindLength = sFind.length();
        StringBuffer sbNew = new StringBuffer();
        int iStart = 0;
        int iNext = 0;
        // Trace for a///b with "//": a match at index 1 appends "a/" and moves iStart to 3; no
        // match remains in "/b", which is appended, giving a//b.
        while ((iNext = sIn.indexOf(sFind, iStart)) != -1) {
            sbNew.append(sIn.substring(iStart, iNext) + sReplace);
            iStart = iNext + iFindLength;

        }
        sbNew.append(sIn.substring(iStart));
        return sbNew.toString();
    }


}
