package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;
import com.mchange.v2.c3p0.AbstractConnectionCustomizer;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connection pools (c3p0's, so its registry lists them for the DB pool page), one per database and sign-in
 * (JDBCURL + USERNAME + PASSWORD) named by an attribute map with the keys
 * DRIVER, JDBCURL, USERNAME, PASSWORD, MAXCONN, IDLETIME (s), CHECKOUTTIME (s) and
 * READ_ONLY_MODE. The first map given to createInstance is the engine's own database, which
 * getConnection() and with(ManagedConnection) use. A map naming PREDEFINED (and ACCOUNT) takes the
 * settings of that account's predefined connection. The engine's own pool is named JDBC_DEFAULT/n, the others
 * jdbc/PREDEFINED (or USERNAME)/n.
 */
public class DBPool {
    /**
     * Keyed by key(): URL, user, password and read-only mode. Settings with the same key share one
     * pool.
     */
    private static final Map<String, ComboPooledDataSource> pools = new ConcurrentHashMap<String, ComboPooledDataSource>();
    /**
     * Only changed inside the synchronized pool(). Each new data source gets a distinct name
     * suffix.
     */
    private static int opened;
    /**
     * Pool key to ACCOUNT, so clearAccount can find an account's pools.
     */
    private static final Map<String, String> poolAccounts = new ConcurrentHashMap<String, String>();
    /**
     * Weak keys: a list lasts only while its session is referenced elsewhere. closeAll is what
     * closes the connections.
     */
    private static final Map<WFSession, List<Connection>> sessionConnections =
            Collections.synchronizedMap(new WeakHashMap<WFSession, List<Connection>>());
    /**
     * volatile so the unlocked null checks in createInstance() and getConnection() see the map set
     * under the lock.
     */
    private static volatile Map<String, String> defaultAttributes;

    private DBPool() {
    }

    /** Takes the engine database settings from the controller when none were given yet. */
    public static void createInstance() throws Exception {
        // Checked without the lock. The synchronized overload checks again, so only the first
        // settings are kept.
        if (defaultAttributes == null) createInstance(BridgeGateController.getInstance().getDBPoolAttributes());
    }

    /** Records the settings; the pool itself opens on the first connection asked of it. */
    public static synchronized void createInstance(Map<String, String> attributes) throws Exception {
        if (attributes == null) throw new SQLException("No database settings");
        // Copied so later edits to the caller's map cannot change the engine pool's key. Later
        // calls are ignored until shutdown().
        if (defaultAttributes == null) defaultAttributes = new HashMap<String, String>(attributes);
    }

    private static String key(Map<String, String> a) {
        // READ_ONLY_MODE is part of the key because the read-only flag is set per pool. The same
        // login read-only and read-write gets two pools.
        return a.get("JDBCURL") + "|" + a.get("USERNAME") + "|" + a.get("PASSWORD") + "|" + a.get("READ_ONLY_MODE");
    }

    /**
     * The engine's own database gets the lenient MySQL sql_mode its SQL is written for (quoted
     * numbers, empty strings into numeric columns); other databases keep their server's mode.
     */
    private static synchronized ComboPooledDataSource pool(Map<String, String> a, boolean engine) throws SQLException {
        String key = key(a);
        ComboPooledDataSource ds = pools.get(key);
        // The method is synchronized, so two threads asking for a new key do not open two pools.
        if (ds != null) return ds;
        if (a.get("JDBCURL") == null) throw new SQLException("No JDBCURL in the database settings");
        String driver = a.get("DRIVER");
        // An unloadable driver class is not fatal. Drivers that register themselves are found from
        // the URL.
        if (driver != null && !driver.isEmpty()) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                Log.debug(DBPool.class, "driver class " + driver + " not found, relying on the JDBC URL");
            }
        }
        ds = new ComboPooledDataSource();
        String name = engine ? "JDBC_DEFAULT" : "jdbc/" + (a.get("PREDEFINED") != null && !a.get("PREDEFINED").isEmpty() ? a.get("PREDEFINED") : a.get("USERNAME"));
        // For example JDBC_DEFAULT/0, then jdbc/sales/1. A pool reopened after reload() gets a new
        // number.
        ds.setDataSourceName(name + "/" + opened++);
        ds.setJdbcUrl(a.get("JDBCURL"));
        ds.setUser(a.get("USERNAME"));
        ds.setPassword(a.get("PASSWORD"));
        // A missing, blank or non-numeric MAXCONN gives 20.
        ds.setMaxPoolSize(number(a.get("MAXCONN"), 20));
        // No connections are opened up front or kept when idle, so the pool opens on first
        // checkout.
        ds.setMinPoolSize(0);
        ds.setInitialPoolSize(0);
        // Seconds, at least 10: IDLETIME 5 gives 10, and an unset IDLETIME gives 600.
        ds.setMaxIdleTime(Math.max(10, number(a.get("IDLETIME"), 600)));
        // c3p0 takes milliseconds: CHECKOUTTIME 30 gives 30000. At least 1 s, since 0 would make
        // c3p0 wait without limit.
        ds.setCheckoutTimeout(Math.max(1, number(a.get("CHECKOUTTIME"), 30)) * 1000);
        ds.setTestConnectionOnCheckout(true);
        Map<String, Object> session = new HashMap<String, Object>();
        // Kept in the extensions because c3p0 builds SessionSettings by class name, with no
        // arguments. It reads them per pool by token.
        session.put("readOnly", "true".equalsIgnoreCase(a.get("READ_ONLY_MODE")));
        // Only the engine's own pool, and only on MySQL or MariaDB URLs, because SET SESSION
        // sql_mode is their syntax.
        session.put("lenientSqlMode", engine && a.get("JDBCURL").matches("jdbc:(mysql|mariadb):.*"));
        ds.setExtensions(session);
        ds.setConnectionCustomizerClassName(SessionSettings.class.getName());
        pools.put(key, ds);
        // Only pools with an ACCOUNT can be dropped by clearAccount.
        if (a.get("ACCOUNT") != null) poolAccounts.put(key, a.get("ACCOUNT"));
        return ds;
    }

    /** Sets up each connection of a pool as its settings say (c3p0 makes it by this name). */
    public static class SessionSettings extends AbstractConnectionCustomizer {
        @Override
        public void onAcquire(Connection c, String token) throws Exception {
            // onAcquire runs once per physical connection, and the mode lasts for that session.
            if (Boolean.TRUE.equals(extensionsForToken(token).get("lenientSqlMode"))) {
                try (Statement st = c.createStatement()) {
                    st.execute("SET SESSION sql_mode='NO_ENGINE_SUBSTITUTION'");
                }
            }
        }

        @Override
        public void onCheckOut(Connection c, String token) throws Exception {
            // Set at every checkout, so each borrower sees its pool's read-only setting.
            c.setReadOnly(Boolean.TRUE.equals(extensionsForToken(token).get("readOnly")));
        }
    }

    private static int number(String s, int dflt) {
        try {
            // Null, blank or non-numeric input gives dflt. Surrounding spaces are allowed.
            return s == null || s.trim().isEmpty() ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** A connection to the engine's own database. */
    public static Connection getConnection() throws SQLException {
        if (defaultAttributes == null) {
            try {
                createInstance();
            } catch (Exception e) {
                throw new SQLException("Database pool not initialized: " + e.getMessage(), e);
            }
        }
        return pool(defaultAttributes, true).getConnection();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Connection getConnection(Map attributes) throws SQLException {
        // Copied so the putAll below does not change the caller's map.
        Map<String, String> a = new HashMap<String, String>(attributes);
        String predefined = a.get("PREDEFINED");
        if (predefined != null && !predefined.isEmpty()) {
            Map settings = BridgeGateController.getInstance().getPredefinedSettings(a.get("ACCOUNT"), predefined, "");
            if (settings == null) throw new SQLException("Unknown predefined database connection " + predefined);
            // The predefined settings override any keys given in the map.
            a.putAll(settings);
        }
        // A map that resolves to the engine's URL, user, password and mode shares the engine pool,
        // including its lenient mode.
        return pool(a, defaultAttributes != null && key(a).equals(key(defaultAttributes))).getConnection();
    }

    /** A connection that closeAll(wfSession) closes when the workflow ends. */
    public static Connection getConnection(Map<String, String> attributes, WFSession wfSession) throws SQLException {
        Connection conn = getConnection(attributes);
        if (wfSession != null) {
            // The lock covers the get-then-put, so two threads cannot each create a list for one
            // session.
            synchronized (sessionConnections) {
                List<Connection> list = sessionConnections.get(wfSession);
                if (list == null) sessionConnections.put(wfSession, list = new ArrayList<Connection>());
                list.add(conn);
            }
        }
        return conn;
    }

    public static void closeAll(WFSession wfSession) {
        List<Connection> list = sessionConnections.remove(wfSession);
        // Closing a pooled connection returns it to its pool.
        if (list != null) for (Connection c : list) DBUtils.closeDBObjects(null, null, c);
    }

    /** Runs the work on a connection to the engine's database and gives the connection back. */
    public static <A> A with(ManagedConnection<A> work) throws SQLException {
        // try-with-resources gives the connection back even when the work throws.
        try (Connection conn = getConnection()) {
            return work.apply(conn);
        }
    }

    public static <A> A with(Map<String, String> attributes, ManagedConnection<A> work) throws SQLException {
        try (Connection conn = getConnection(attributes)) {
            return work.apply(conn);
        }
    }

    public static boolean isConnectionValid(Connection conn) {
        try {
            // isValid waits up to 5 s. Any SQLException counts as invalid.
            return conn != null && !conn.isClosed() && conn.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    /** Drops the pools opened for the account's connections, so new settings take effect. */
    public static void clearAccount(String accountName) {
        // Iterates over a snapshot while removing entries from the live maps.
        for (Map.Entry<String, String> e : new ArrayList<Map.Entry<String, String>>(poolAccounts.entrySet())) {
            if (e.getValue().equals(accountName)) {
                poolAccounts.remove(e.getKey());
                ComboPooledDataSource ds = pools.remove(e.getKey());
                if (ds != null) ds.close();
            }
        }
    }

    /** Closes the pool with the identity token or data source name; its next connection opens a new pool. */
    public static void reload(String tokenOrName) {
        for (Map.Entry<String, ComboPooledDataSource> e : new ArrayList<Map.Entry<String, ComboPooledDataSource>>(pools.entrySet())) {
            ComboPooledDataSource ds = e.getValue();
            // A match on either the identity token or the data source name closes the pool.
            if (tokenOrName.equals(ds.getIdentityToken()) || tokenOrName.equals(ds.getDataSourceName())) {
                pools.remove(e.getKey());
                poolAccounts.remove(e.getKey());
                ds.close();
            }
        }
    }

    public static synchronized void shutdown() {
        for (ComboPooledDataSource ds : pools.values()) ds.close();
        pools.clear();
        poolAccounts.clear();
        // Cleared so the next createInstance takes fresh settings.
        defaultAttributes = null;
    }
}
