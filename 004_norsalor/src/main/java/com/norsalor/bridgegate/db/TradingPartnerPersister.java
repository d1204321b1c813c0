/*
 * Reads and writes bg_trading_partner_info through a lazily built singleton that registers the
 * engine's database settings with DBPool. The SQL goes through three helpers, update, rows and
 * strings. Each takes a pooled connection for one statement, binds parameters by position, and
 * logs SQL failures instead of throwing, so a failed write shows up as -1 or false and a failed
 * read as an empty or partial list. Account keys (TP_NAME '') are cached per account id:
 * accountKeys fills the cache on demand, and the account-level writers drop it. Partner-level
 * writers leave the cache alone because it holds no partner rows. New partners and new partner
 * keys are seeded from the TEMPLATE_TP row set.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys and values of accounts and of their trading partners, in bg_trading_partner_info: one row
 * per (account, partner, key). Account keys have TP_NAME '' (empty); the keys every partner of an
 * account carries are defined on the row set of the partner TEMPLATE_TP, which new partners copy.
 * A partner's own row with FIELD_KEY '' records the partner and its portal user.
 */
public class TradingPartnerPersister extends DBUtils {
    private static final long serialVersionUID = 1L;
    /**
     * Partner listings and the unique checks exclude this name with TP_NAME<>? or NOT IN, so
     * template rows only define keys and their flags.
     */
    static final String TEMPLATE_TP = "*";
    /**
     * The correlated subquery resolves the account name per row from bg_accounts and gives NULL
     * when no account row matches. rows reads all of these columns by name.
     */
    private static final String COLS = "ID, ACCOUNT_ID, TP_NAME, FIELD_KEY, FIELD_VALUE, SEARCHABLE, UNIQUE_FIELD,"
            + " (SELECT a.ACCOUNT_NAME FROM bg_accounts a WHERE a.ACCOUNT_ID=bg_trading_partner_info.ACCOUNT_ID) ACCOUNT_NAME";
    /**
     * Stays null when construction fails, so getInstance then returns null and tries again on its
     * next call.
     */
    private static TradingPartnerPersister instance;
    /** Account keys by account id, then key. */
    private final Map<String, Map<String, TradingPartnerInfo>> accountKeyCache = new ConcurrentHashMap<String, Map<String, TradingPartnerInfo>>();

    private TradingPartnerPersister() throws Exception {
        // DBPool keeps only the first settings it is given, so this does nothing once the pool has
        // settings. An exception here makes getInstance log it and return null.
        DBPool.createInstance(BridgeGateController.getInstance().getDBPoolAttributes());
    }

    public static synchronized TradingPartnerPersister getInstance() {
        if (instance == null) {
            try {
                instance = new TradingPartnerPersister();
            } catch (Exception e) {
                Log.error(TradingPartnerPersister.class, " getInstance() Exception:" + e.getMessage());
            }
        }
        return instance;
    }

    // ---- plumbing ----

    private int update(String sql, Object... params) {
        // Parameters are bound with setObject at positions 1..n in argument order, so values never
        // enter the SQL text. try-with-resources hands the connection back after this one
        // statement.
        try (Connection conn = DBPool.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
            return stmt.executeUpdate();
        } catch (SQLException e) {
            Log.error(getClass(), "SQL failed: " + sql + ": " + e.getMessage());
            // Callers read this -1 in two ways: "> 0" means at least one row changed, while ">= 0"
            // counts a statement that matched nothing as success and fails only on an SQL error.
            return -1;
        }
    }

    /**
     * The where fragment must use one ? per param, in order. Ordering by TP_NAME, then ID, keeps
     * each partner's rows together, and the account rows (TP_NAME '') sort first.
     */
    private List<TradingPartnerInfo> rows(String where, Object... params) {
        List<TradingPartnerInfo> list = new ArrayList<TradingPartnerInfo>();
        String sql = "SELECT " + COLS + " FROM bg_trading_partner_info WHERE " + where + " ORDER BY TP_NAME, ID";
        try (Connection conn = DBPool.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Only an exact "Y" in SEARCHABLE or UNIQUE_FIELD reads as true: "y", "N" and
                    // NULL all read as false.
                    TradingPartnerInfo tpi = new TradingPartnerInfo(rs.getString("ACCOUNT_ID"), rs.getString("FIELD_KEY"),
                            rs.getString("FIELD_VALUE"), rs.getString("TP_NAME"), "Y".equals(rs.getString("SEARCHABLE")),
                            "Y".equals(rs.getString("UNIQUE_FIELD")));
                    tpi.setAccountFieldId(rs.getString("ID"));
                    tpi.setAccountName(rs.getString("ACCOUNT_NAME"));
                    list.add(tpi);
                }
            }
        } catch (SQLException e) {
            // Rows read before a failure stay in the list, so a query that fails partway returns a
            // partial result rather than nothing.
            Log.error(getClass(), "SQL failed: " + sql + ": " + e.getMessage());
        }
        return list;
    }

    /**
     * Collects column 1 of each row as a string; an SQL NULL becomes a null element.
     */
    private List<String> strings(String sql, Object... params) {
        List<String> list = new ArrayList<String>();
        try (Connection conn = DBPool.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) list.add(rs.getString(1));
            }
        } catch (SQLException e) {
            Log.error(getClass(), "SQL failed: " + sql + ": " + e.getMessage());
        }
        return list;
    }

    private int acctId(String accountName) {
        return AdminPersister.getAccountIdByName(accountName);
    }

    private static String yn(String s) {
        // Normalises flags for storage: "Y", "y", "true" and "TRUE" give "Y", and anything else,
        // including null and "yes", gives "N".
        return "Y".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) ? "Y" : "N";
    }

    /**
     * A null value is stored as "", and both flags go through yn. Returns true only when a row was
     * inserted; the -1 that marks a failure gives false.
     */
    private boolean insert(Object accountId, String tp, String key, String value, String searchable, String unique) {
        return update("INSERT INTO bg_trading_partner_info (ACCOUNT_ID, TP_NAME, FIELD_KEY, FIELD_VALUE, SEARCHABLE, UNIQUE_FIELD)"
                + " VALUES (?,?,?,?,?,?)", accountId, tp, key, value == null ? "" : value, yn(searchable), yn(unique)) > 0;
    }

    /**
     * Makes one single-entry map per row rather than one map per partner, so repeated keys stay as
     * separate entries, in the order rows returns them.
     */
    private ArrayList<HashMap<String, String>> keyValues(List<TradingPartnerInfo> list) {
        ArrayList<HashMap<String, String>> out = new ArrayList<HashMap<String, String>>();
        for (TradingPartnerInfo t : list) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put(t.getFieldKey(), t.getFieldValue());
            out.add(hm);
        }
        return out;
    }

    private ArrayList<HashMap<String, List<String>>> keyAttributes(List<TradingPartnerInfo> list) {
        ArrayList<HashMap<String, List<String>>> out = new ArrayList<HashMap<String, List<String>>>();
        for (TradingPartnerInfo t : list) {
            HashMap<String, List<String>> hm = new HashMap<String, List<String>>();
            // Each key maps to a three-element list in the fixed order searchable, unique, value,
            // and callers index it by that order.
            hm.put(t.getFieldKey(), new ArrayList<String>(Arrays.asList(t.getSearchable(), t.getUnique(), t.getFieldValue())));
            out.add(hm);
        }
        return out;
    }

    // ---- accounts ----

    public String getAccountIdForAccountName(String accountName) {
        // clearCache keys the cache by this decimal text, so it must equal what
        // Account.getAccountId() returns for the same account, or the cache entry is not dropped.
        return String.valueOf(acctId(accountName));
    }

    public void addToAccountKeyCache(String accountId, TradingPartnerInfo tpi) {
        Map<String, TradingPartnerInfo> keys = accountKeyCache.get(accountId);
        // Creates the per-account map on first use; a later entry with the same key replaces the
        // earlier one.
        if (keys == null) accountKeyCache.put(accountId, keys = new ConcurrentHashMap<String, TradingPartnerInfo>());
        keys.put(tpi.getFieldKey(), tpi);
    }

    private Map<String, TradingPartnerInfo> accountKeys(String accountId) {
        Map<String, TradingPartnerInfo> keys = accountKeyCache.get(accountId);
        if (keys == null) {
            keys = new ConcurrentHashMap<String, TradingPartnerInfo>();
            // On a cache miss, every TP_NAME '' row of the account is loaded without filtering on
            // FIELD_KEY, and the result is cached even when no rows are found.
            for (TradingPartnerInfo t : rows("ACCOUNT_ID=? AND TP_NAME=''", accountId)) keys.put(t.getFieldKey(), t);
            accountKeyCache.put(accountId, keys);
        }
        return keys;
    }

    private void clearCache(String accountName) {
        accountKeyCache.remove(getAccountIdForAccountName(accountName));
    }

    /** Drops the account's cached keys, so the next read takes them from the database. */
    public void clearAccountKeyCache(String accountName) {
        clearCache(accountName);
    }

    /** Drops every cached account key. */
    public void clearCache() {
        accountKeyCache.clear();
    }

    public Collection<TradingPartnerInfo> getAccountInfo(Account account) {
        // values() is a live view of the cached map, so later puts into that map show through it.
        return accountKeys(account.getAccountId()).values();
    }

    public String getAccountInfoValueByKey(Account account, String key) {
        // A null key returns null without touching the cache; otherwise a cache miss loads the
        // account's keys first.
        TradingPartnerInfo t = key == null ? null : accountKeys(account.getAccountId()).get(key);
        return t == null ? null : t.getFieldValue();
    }

    /** Loads the account's partners with their keys into the account, and its account keys into the cache. */
    public Account getTradingPartnerInfo(Account account) {
        // Dropping the entry first means the cache ends up holding exactly the account rows read
        // below.
        accountKeyCache.remove(account.getAccountId());
        ArrayList<TradingPartnerInfo> partners = new ArrayList<TradingPartnerInfo>();
        Map<String, TradingPartnerInfo> byTp = new LinkedHashMap<String, TradingPartnerInfo>();
        // One query reads the account rows and every partner row except the template's. Because
        // TP_NAME '' sorts first, the account keys come before the partners.
        for (TradingPartnerInfo t : rows("ACCOUNT_ID=? AND TP_NAME<>?", account.getAccountId(), TEMPLATE_TP)) {
            if (t.getTradingPartnerId().isEmpty()) {
                addToAccountKeyCache(account.getAccountId(), t);
                continue;
            }
            // The first row of each partner creates its holder. byTp keeps the partners in TP_NAME
            // order and stops a partner from being added twice.
            TradingPartnerInfo holder = byTp.get(t.getTradingPartnerId());
            if (holder == null) {
                holder = new TradingPartnerInfo();
                holder.setTradingPartnerId(t.getTradingPartnerId());
                holder.setAccountId(account.getAccountId());
                byTp.put(t.getTradingPartnerId(), holder);
                partners.add(holder);
            }
            // A partner's record row (FIELD_KEY '') creates the holder but is not added to it, so
            // a partner with no keys still appears, with an empty list.
            if (t.getFieldKey() != null && !t.getFieldKey().isEmpty()) holder.addTradingPartnerInfo(t);
        }
        account.refreshAccountTradingPartnerInfoList(partners);
        // If the account had no account-key rows, nothing was cached above; this call then queries
        // and caches an empty map, so later reads skip the database.
        accountKeys(account.getAccountId());
        return account;
    }

    public TradingPartnerInfo getAccountKeysAndFields(String accountId, String fieldKey) {
        List<TradingPartnerInfo> list = rows("ACCOUNT_ID=? AND TP_NAME='' AND FIELD_KEY=?", accountId, fieldKey);
        // Returns the first matching row in ID order, or null.
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<HashMap<String, String>> getAccountKeysAndValuesForAccountName(String accountName) {
        return keyValues(rows("ACCOUNT_ID=? AND TP_NAME='' AND FIELD_KEY<>''", acctId(accountName)));
    }

    public List<TradingPartnerInfo> getAllAccountData() {
        return rows("TP_NAME='' AND FIELD_KEY<>''");
    }

    public ArrayList<String> getDistinctAccountKeysForAccountName(String accountName) {
        return new ArrayList<String>(strings("SELECT DISTINCT FIELD_KEY FROM bg_trading_partner_info WHERE ACCOUNT_ID=?"
                + " AND TP_NAME='' AND FIELD_KEY<>'' ORDER BY FIELD_KEY", acctId(accountName)));
    }

    /** The keys of one partner of the account (the account keys when tpName is empty). */
    public List<String> getAllDistinctAccountKeysForAccountName(String accountName, String tpName) {
        return strings("SELECT DISTINCT FIELD_KEY FROM bg_trading_partner_info WHERE ACCOUNT_ID=? AND TP_NAME=?"
                + " AND FIELD_KEY<>''", acctId(accountName), tpName == null ? "" : tpName);
    }

    public TradingPartnerInfo getTradingPartnerInfoById(String id) {
        List<TradingPartnerInfo> list = rows("ID=?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean createNewKeyForAccount(String key, String accountName) {
        clearCache(accountName);
        // Returns false when the key already exists or the insert fails; a new key starts with
        // value "" and both flags "N". The id reaches SQL as text here and as an int in the
        // insert.
        return getAccountKeysAndFields(getAccountIdForAccountName(accountName), key) == null
                && insert(acctId(accountName), "", key, "", "N", "N");
    }

    public boolean insertAccountKeyAndValueWithoutTp(String accountId, String key, String value, String searchable, String unique) {
        // The caller gives the id, so the cache entry is removed by id directly, without a name
        // lookup.
        accountKeyCache.remove(accountId);
        return insert(accountId, "", key, value, searchable, unique);
    }

    public boolean deleteKeyForAccount(String key, String accountName) {
        clearCache(accountName);
        // Returns true only when a row was deleted, so an unknown key gives false.
        return update("DELETE FROM bg_trading_partner_info WHERE ACCOUNT_ID=? AND TP_NAME='' AND FIELD_KEY=?", acctId(accountName), key) > 0;
    }

    public boolean renameKeyForAccount(String newKey, String oldKey, String accountName) {
        clearCache(accountName);
        return update("UPDATE bg_trading_partner_info SET FIELD_KEY=? WHERE ACCOUNT_ID=? AND TP_NAME='' AND FIELD_KEY=?",
                newKey, acctId(accountName), oldKey) > 0;
    }

    public boolean updateValueForAccountKey(String key, String value, String accountName) {
        clearCache(accountName);
        // Unlike the delete above, this succeeds (">= 0") even when no row has the key; only an
        // SQL error gives false.
        return update("UPDATE bg_trading_partner_info SET FIELD_VALUE=? WHERE ACCOUNT_ID=? AND TP_NAME='' AND FIELD_KEY=?",
                value, acctId(accountName), key) >= 0;
    }

    public boolean updateValueForAccount(String key, String value, String accountId) {
        accountKeyCache.remove(accountId);
        return update("UPDATE bg_trading_partner_info SET FIELD_VALUE=? WHERE ACCOUNT_ID=? AND TP_NAME='' AND FIELD_KEY=?",
                value, accountId, key) >= 0;
    }

    public boolean updateValuesForAccountAndFieldKey(String key, String value, String unique, String searchable, String accountName) {
        // Account keys are the rows with partner name "", so this is the partner update applied to
        // that name.
        return updateValuesForAccountAndFieldKeyAndTp(key, value, unique, searchable, accountName, "");
    }

    public boolean updateSearchableFieldForAccount(String key, String searchable, String accountName) {
        clearCache(accountName);
        return update("UPDATE bg_trading_partner_info SET SEARCHABLE=? WHERE ACCOUNT_ID=? AND TP_NAME='' AND FIELD_KEY=?",
                yn(searchable), acctId(accountName), key) >= 0;
    }

    public boolean updateUniqueFieldForAccount(String key, String unique, String accountName) {
        clearCache(accountName);
        return update("UPDATE bg_trading_partner_info SET UNIQUE_FIELD=? WHERE ACCOUNT_ID=? AND TP_NAME='' AND FIELD_KEY=?",
                yn(unique), acctId(accountName), key) >= 0;
    }

    /** Replaces the account keys with those sent (partner id, then key/value maps). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setAccountKeysForAccountName(HashMap keys, String accountName) {
        // The id is looked up by account name before the delete, so the delete and the inserts use
        // the same id.
        int id = acctId(accountName);
        clearCache(accountName);
        // Every account key is removed first, so any key missing from the map is gone afterwards.
        update("DELETE FROM bg_trading_partner_info WHERE ACCOUNT_ID=? AND TP_NAME=''", id);
        // The outer map's keys are ignored, and only its values, which are lists of key/value
        // maps, are used. Each key is inserted with both flags "N", so earlier searchable and
        // unique settings are not kept.
        for (Object list : keys.values())
            for (Map<String, String> kv : (List<Map<String, String>>) list)
                for (Map.Entry<String, String> e : kv.entrySet()) insert(id, "", e.getKey(), e.getValue(), "N", "N");
    }

    /** A new account starts with one trading partner: its administrator, as a partner of the same name. */
    public void setDefaultTradingPartnerInfoForNewAccount(Account account) {
        // Without an admin user, the account gets no default partner.
        if (account.getAccountAdminUser() == null) return;
        String user = account.getAccountAdminUser().getUserName();
        // The partner is named after the admin's user name and linked to the portal user of that
        // name.
        createNewTradingPartner(user, account.getAccountName(), user);
        // Reloads the account so its partner list includes the partner just created.
        getTradingPartnerInfo(account);
    }

    // ---- trading partners ----

    public ArrayList<String> getTradingPartnerListForAccount(String accountId) {
        // Leaves out the account rows ('') and the template, so only real partners are listed.
        return new ArrayList<String>(strings("SELECT DISTINCT TP_NAME FROM bg_trading_partner_info WHERE ACCOUNT_ID=?"
                + " AND TP_NAME<>'' AND TP_NAME<>? ORDER BY TP_NAME", accountId, TEMPLATE_TP));
    }

    public ArrayList<String> getTradingPartnerNamesForAccountName(String accountName) {
        return getTradingPartnerListForAccount(getAccountIdForAccountName(accountName));
    }

    /** The partners whose portal user is the given user. */
    public ArrayList<String> getTradingPartnerListForUserName(String userName) {
        // Partner record rows (FIELD_KEY '') carry TP_USER_ID. This joins them to bg_portal_user
        // across all accounts.
        return new ArrayList<String>(strings("SELECT DISTINCT t.TP_NAME FROM bg_trading_partner_info t JOIN bg_portal_user u"
                + " ON u.ID = t.TP_USER_ID WHERE u.USERNAME=? AND t.FIELD_KEY='' ORDER BY t.TP_NAME", userName));
    }

    public int getTPUserIdForAccount(String tp, String accountId) {
        List<String> ids = strings("SELECT TP_USER_ID FROM bg_trading_partner_info WHERE ACCOUNT_ID=? AND TP_NAME=? AND FIELD_KEY=''",
                accountId, tp);
        // Returns -1 when the partner has no record row or no linked user. A non-numeric id would
        // make parseInt throw.
        return ids.isEmpty() || ids.get(0) == null ? -1 : Integer.parseInt(ids.get(0));
    }

    public ArrayList<TradingPartnerInfo> getTradingPartnerListById(String tp) {
        // Not limited to one account: partners of the same name in other accounts are returned
        // too.
        return new ArrayList<TradingPartnerInfo>(rows("TP_NAME=? AND FIELD_KEY<>''", tp));
    }

    /** The rows with the given ids, held by one info whose inner list holds them; none found is an error. */
    public TradingPartnerInfo getTPIByIdList(String accountId, ArrayList<String> idList, WFSession wfSession) throws BridgeGateException {
        TradingPartnerInfo holder = new TradingPartnerInfo();
        holder.setAccountId(accountId);
        // Runs one query per id. A row is only found when it belongs to accountId.
        for (String id : idList)
            for (TradingPartnerInfo t : rows("ACCOUNT_ID=? AND ID=?", accountId, id)) {
                // Every match overwrites the partner id, so if the ids span several partners, the
                // holder keeps the last one's name.
                holder.setTradingPartnerId(t.getTradingPartnerId());
                holder.addTradingPartnerInfo(t);
            }
        if (holder.getTradingPartnerInfoList().isEmpty())
            throw new BridgeGateException("No trading partner information with ids " + idList + " in account " + accountId);
        return holder;
    }

    /** Adds the partner with the partner keys of the account (empty values), linked to the portal user. */
    public boolean createNewTradingPartner(String tp, String accountName, String userName) {
        // An unknown user gives a null TP_USER_ID, and the partner is still created.
        List<String> users = strings("SELECT ID FROM bg_portal_user WHERE USERNAME=?", userName);
        return createPartner(acctId(accountName), tp, users.isEmpty() ? null : users.get(0));
    }

    /** A new portal user gets a trading partner of its own name in the account. */
    public boolean setDefaultTradingPartnerInfo(String accountId, String userName, String userId) {
        return createPartner(accountId, userName, userId);
    }

    private boolean createPartner(Object accountId, String tp, Object userId) {
        // Returns false for a blank name or a name that is already a partner of the account.
        if (tp == null || tp.trim().isEmpty() || getTradingPartnerListForAccount(String.valueOf(accountId)).contains(tp)) return false;
        // The record row (FIELD_KEY '') goes in first, carrying the portal user link.
        if (update("INSERT INTO bg_trading_partner_info (ACCOUNT_ID, TP_NAME, FIELD_KEY, FIELD_VALUE, TP_USER_ID) VALUES (?,?,'','',?)",
                accountId, tp, userId) <= 0) return false;
        // Copies each template key with an empty value and the template's flags. The result stays
        // true even if some of these inserts fail.
        for (TradingPartnerInfo t : rows("ACCOUNT_ID=? AND TP_NAME=? AND FIELD_KEY<>''", accountId, TEMPLATE_TP))
            insert(accountId, tp, t.getFieldKey(), "", t.getSearchable(), t.getUnique());
        return true;
    }

    /** The rows of the account's partners that belong to the portal user. */
    public ArrayList<TradingPartnerInfo> getTradingPartnerListForUserId(String accountId, String userId) {
        // The subquery picks the partners whose record row links the user, and every row of those
        // partners is returned, record row included.
        return new ArrayList<TradingPartnerInfo>(rows("ACCOUNT_ID=? AND TP_NAME IN (SELECT p.TP_NAME FROM bg_trading_partner_info p"
                + " WHERE p.ACCOUNT_ID=? AND p.FIELD_KEY='' AND p.TP_USER_ID=?)", accountId, accountId, userId));
    }

    public boolean deleteTradingPartner(String tp, String accountName) {
        // Removes the record row together with all of the partner's keys; returns true when
        // anything was deleted.
        return update("DELETE FROM bg_trading_partner_info WHERE ACCOUNT_ID=? AND TP_NAME=?", acctId(accountName), tp) > 0;
    }

    public boolean renameTradingPartner(String newTp, String oldTp, String accountName) {
        int id = acctId(accountName);
        // Refuses to rename onto an existing partner name, which would merge two partners' rows.
        if (getTradingPartnerListForAccount(String.valueOf(id)).contains(newTp)) return false;
        return update("UPDATE bg_trading_partner_info SET TP_NAME=? WHERE ACCOUNT_ID=? AND TP_NAME=?", newTp, id, oldTp) > 0;
    }

    public ArrayList<String> getDistinctTradingPartnerKeysForAccountName(String accountName) {
        // TP_NAME<>'' also covers the template, so keys defined only on the template are listed as
        // well.
        return new ArrayList<String>(strings("SELECT DISTINCT FIELD_KEY FROM bg_trading_partner_info WHERE ACCOUNT_ID=?"
                + " AND TP_NAME<>'' AND FIELD_KEY<>'' ORDER BY FIELD_KEY", acctId(accountName)));
    }

    /** One map per partner key of the account: key to [searchable, unique, value]. */
    public ArrayList<HashMap<String, List<String>>> getDistinctTradingPartnerKeysAndSeachableForAccountName(String accountName) {
        // The template rows give the key definitions and their flags for all partners of the
        // account.
        return keyAttributes(rows("ACCOUNT_ID=? AND TP_NAME=? AND FIELD_KEY<>''", acctId(accountName), TEMPLATE_TP));
    }

    public ArrayList<HashMap<String, List<String>>> getDistinctTradingPartnerKeysAndSeachableForAccountNameAndTp(String accountId, String tp) {
        return keyAttributes(rows("ACCOUNT_ID=? AND TP_NAME=? AND FIELD_KEY<>''", accountId, tp));
    }

    public ArrayList<HashMap<String, String>> getKeysForSpecificTradingPartner(String tp, String accountName) {
        return keyValues(rows("ACCOUNT_ID=? AND TP_NAME=? AND FIELD_KEY<>''", acctId(accountName), tp));
    }

    public boolean createNewKeyForAllTradingPartnersInAccount(String key, String accountName) {
        return createNewKeyForAllTradingPartnersInAccount(key, accountName, "N", "N");
    }

    /** Adds the key to the account's partner key set and to every partner, with an empty value. */
    public boolean createNewKeyForAllTradingPartnersInAccount(String key, String accountName, String searchable, String unique) {
        int id = acctId(accountName);
        // Returns false when the template already defines the key.
        if (!rows("ACCOUNT_ID=? AND TP_NAME=? AND FIELD_KEY=?", id, TEMPLATE_TP, key).isEmpty()) return false;
        boolean ok = insert(id, TEMPLATE_TP, key, "", searchable, unique);
        // With &=, every insert still runs, but one failure makes the result false: for example,
        // template true and partners A true and B false gives false.
        for (String tp : getTradingPartnerListForAccount(String.valueOf(id))) ok &= insert(id, tp, key, "", searchable, unique);
        return ok;
    }

    public boolean insertAccountKeyAndValueForTp(String accountId, String key, String value, String searchable, String unique, String tp) {
        // Adds a row without checking whether the partner already has the key.
        return insert(accountId, tp, key, value, searchable, unique);
    }

    public boolean deleteKeyForAllTradingPartnersInAccount(String key, String accountName) {
        // TP_NAME<>'' includes the template, so the key definition goes too and new partners no
        // longer get the key.
        return update("DELETE FROM bg_trading_partner_info WHERE ACCOUNT_ID=? AND TP_NAME<>'' AND FIELD_KEY=?", acctId(accountName), key) > 0;
    }

    public boolean renameKeyForAllTradingPartnersInAccount(String newKey, String oldKey, String accountName) {
        // The template row is renamed too, so new partners copy the new name.
        return update("UPDATE bg_trading_partner_info SET FIELD_KEY=? WHERE ACCOUNT_ID=? AND TP_NAME<>'' AND FIELD_KEY=?",
                newKey, acctId(accountName), oldKey) > 0;
    }

    public boolean updateSearchableForTradingPartnerKeyInAccount(String key, String searchable, String accountName) {
        // The template flag changes along with the partners', so new partners copy the new
        // setting.
        return update("UPDATE bg_trading_partner_info SET SEARCHABLE=? WHERE ACCOUNT_ID=? AND TP_NAME<>'' AND FIELD_KEY=?",
                yn(searchable), acctId(accountName), key) >= 0;
    }

    public boolean updateUniqueForTradingPartnerKeyInAccount(String key, String unique, String accountName) {
        return update("UPDATE bg_trading_partner_info SET UNIQUE_FIELD=? WHERE ACCOUNT_ID=? AND TP_NAME<>'' AND FIELD_KEY=?",
                yn(unique), acctId(accountName), key) >= 0;
    }

    public boolean updateValueForSpecificTradingPartnerKey(String key, String value, String tp, String accountName) {
        // Uses "> 0", so a partner that lacks the key gives false.
        return update("UPDATE bg_trading_partner_info SET FIELD_VALUE=? WHERE ACCOUNT_ID=? AND TP_NAME=? AND FIELD_KEY=?",
                value, acctId(accountName), tp, key) > 0;
    }

    public boolean updateValuesForAccountAndFieldKeyAndTp(String key, String value, String unique, String searchable,
                                                          String accountName, String tp) {
        // tp may be "" (the account keys), so the account's cached keys are dropped.
        clearCache(accountName);
        return update("UPDATE bg_trading_partner_info SET FIELD_VALUE=?, UNIQUE_FIELD=?, SEARCHABLE=? WHERE ACCOUNT_ID=?"
                + " AND TP_NAME=? AND FIELD_KEY=?", value, yn(unique), yn(searchable), acctId(accountName), tp, key) >= 0;
    }

    /** Replaces the keys of every partner named in the map (partner to key/value maps). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setTradingPartnerKeysForAccountName(HashMap keys, String accountName) {
        int id = acctId(accountName);
        for (Object o : keys.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String tp = (String) e.getKey();
            // The partner's keys are removed, but its record row (FIELD_KEY '') is kept.
            update("DELETE FROM bg_trading_partner_info WHERE ACCOUNT_ID=? AND TP_NAME=? AND FIELD_KEY<>''", id, tp);
            // A partner with no rows at all, such as a new name, gets a record row with no portal
            // user.
            if (strings("SELECT ID FROM bg_trading_partner_info WHERE ACCOUNT_ID=? AND TP_NAME=?", id, tp).isEmpty())
                update("INSERT INTO bg_trading_partner_info (ACCOUNT_ID, TP_NAME, FIELD_KEY, FIELD_VALUE) VALUES (?,?,'','')", id, tp);
            for (Map<String, String> kv : (List<Map<String, String>>) e.getValue())
                for (Map.Entry<String, String> f : kv.entrySet()) {
                    // Looks up the key's template definition. A missing key is added to the
                    // template with "N" flags, so future partners get it too.
                    List<TradingPartnerInfo> def = rows("ACCOUNT_ID=? AND TP_NAME=? AND FIELD_KEY=?", id, TEMPLATE_TP, f.getKey());
                    if (def.isEmpty()) insert(id, TEMPLATE_TP, f.getKey(), "", "N", "N");
                    // The partner's row takes the template's flags, or "N" when the template
                    // lacked the key.
                    insert(id, tp, f.getKey(), f.getValue(), def.isEmpty() ? "N" : def.get(0).getSearchable(),
                            def.isEmpty() ? "N" : def.get(0).getUnique());
                }
        }
    }

    /**
     * Null when the key may hold the value for the partner (or, with no value, when the key may be
     * made unique); otherwise the message that says why not: another partner of the account
     * already holds that value.
     */
    public String checkIfUniqueFieldForAccountAllowed(String key, String accountName, String value, String tp) {
        int id = acctId(accountName);
        if (value == null) {
            // A null value asks whether the key may be made unique. Values held by real partners
            // (not '' or the template) are grouped, and any non-empty value on more than one row
            // is a duplicate: partners A and B both with 123 gives [123].
            List<String> dups = strings("SELECT FIELD_VALUE FROM bg_trading_partner_info WHERE ACCOUNT_ID=? AND TP_NAME NOT IN ('',?)"
                    + " AND FIELD_KEY=? AND FIELD_VALUE<>'' GROUP BY FIELD_VALUE HAVING COUNT(*)>1", id, TEMPLATE_TP, key);
            return dups.isEmpty() ? null : LocalizedText.encodeKey("ERR_UNIQUE_KEY_DUPLICATES") + " " + key + ": " + dups;
        }
        // tp itself is excluded, so a partner saving its own current value passes. A null tp
        // becomes "", which is already excluded.
        List<String> holders = strings("SELECT TP_NAME FROM bg_trading_partner_info WHERE ACCOUNT_ID=? AND TP_NAME NOT IN ('',?,?)"
                + " AND FIELD_KEY=? AND FIELD_VALUE=?", id, TEMPLATE_TP, tp == null ? "" : tp, key, value);
        return holders.isEmpty() ? null : LocalizedText.encodeKey("ERR_UNIQUE_KEY_VALUE_USED") + " " + key + "=" + value + ": " + holders;
    }
}
