package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.AuthMechanism;
import com.norsarel.teradata.ConnectionJDBC4;
import com.norsarel.teradata.ConnectionOptions;
import com.norsarel.teradata.URLParameters;
import com.norsarel.teradata.jdbc.GenericTeradataConnection;
import com.norsarel.teradata.jdbc_4.LogonInformation;
import com.norsarel.teradata.jdbc_4.io.NetworkFactoryRegistry;
import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.io.TDPacketPool;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.AssignRspParcel;
import com.norsarel.teradata.jdbc_4.parcel.ConfigRspParcel;
import com.norsarel.teradata.jdbc_4.util.CharSetNames;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;
import com.norsarel.teradata.jdbc_4.util.Mutex;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import org.ietf.jgss.Oid;

/**
 * This class implements the <code>Connection</code> interface for FastLoad
 * sessions of the Teradata JDBC Driver.  Only prepared statements can be
 * created; other statement kinds, metadata and savepoints are not supported.
 * <p/>
 * This class is used in conjunction with the <code>TDNetworkIOIF</code>
 * class and its implementations, which is kept in the <code>io</code>
 * attribute of this class.
 */

public class FastLoadConnection implements ConnectionJDBC4, GenericTeradataConnection {

    private String machineName;
    private boolean autoCommit = true;
    private boolean encryptPassword = false;
    private boolean UTF_CredentialSupported = false;
    private TDNetworkIOIF io;
    private URLParameters urlParams;
    private ConnectionOptions conOptions;
    private LogonInformation logonInformation;
    private ConfigRspParcel configRsp;
    private AuthMechanism authMethod;
    private AssignRspParcel assignRsp;
    private Oid serverDefaultAuthMethodOid;
    private ArrayList serverAuthMechs = new ArrayList();
    private boolean SSOSupported = false;
    private boolean usingClientDefaultMech = false; // Did we use default client method to perform an authentication?
    private FastLoadTeraEncrypt myEncrypt = null;

    private boolean connected = false;

    private Log log;
    private TDPacketPool packetPool;
    private long authenticationNonce;
    private long requestNum = 1;

    private static CharSetNames charSetNames = new CharSetNames();

    private Mutex sessionLock;

    public final static char ANSI_SEMANTICS = 'A';
    public final static char TD_SEMANTICS = 'T';
    public final static char DEFAULT_SEMANTICS = 'D';

    /**
     * The constructor runs the FastLoad logon controller.
     *
     * @param machine  URL-parsed host name (IP address) of remote DBS
     * @param user     URL-parsed user name for logging on
     * @param pswd     URL-parsed password for logging on
     * @param urlParms parsed URL parameters
     */

    public FastLoadConnection(String machine,
                              String user,
                              String pswd,
                              URLParameters urlParms) throws SQLException {

        // The log name comes from Object.toString, so each connection logs under its own
        // identity-hash name, and it is set up before any other field so the logon controller can
        // write to it.
        log = new Log(toString());
        log.setLogLevel(urlParms.getLogLevel());
        machineName = machine;
        urlParams = urlParms;
        conOptions = new ConnectionOptions(urlParams);
        logonInformation = new LogonInformation(user, pswd);
        // The literal "NO_ACCOUNT_ID" marks that the URL gave no account, and in that case no
        // account is set on the logon information.
        if (urlParams.getAccountId().compareTo("NO_ACCOUNT_ID") != 0) {
            logonInformation.setAccount(urlParams.getAccountId());
        }

        // An unmapped charset is rejected before any network work, so no packet is sent with a
        // charset the driver cannot translate.
        if (charSetNames.getMappedName(urlParms.getCharSet()) == null) {
            throw ErrorFactory.makeDriverJDBCException("TJ302",
                    urlParams.getCharSet());
        }

        packetPool = com.norsarel.teradata.jdbc_4.io.TDPacketPool.getInstance(log);
        sessionLock = new Mutex("SessionLock", log);
        try {
            // connected is set true before logon runs so that isClosed and abortIfClosed report
            // the connection as open while the logon controller calls back into this object.
            connected = true;
            (new FastLoadLogonController(logonInformation, this)).run();
        } catch (SQLException e) {
            // On a failed logon the connection ends closed, so a later close() is a no-op and
            // sends no logoff for a session that never started.
            connected = false;
            // io is created lazily by getIO, so it is null when logon failed before the first
            // network call.
            if (io != null) {
                this.io.close();
            }
            throw e;
        }

        // These run only after a successful logon, because they read configRsp and assignRsp,
        // which the logon controller stores through setConfigResponse and setAssignRspParcel.
        conOptions.setTeraVersion(getTeradataDatabaseVersion());
        conOptions.setLobSupported(isLobSupported());

    }

    // Aborts the operation if the Connection has already been closed.
    private void abortIfClosed() throws SQLException {

        if (this.isClosed()) {
            throw ErrorFactory.makeDriverJDBCException("TJ408");
        }

    }

    private boolean isLobSupported() {
        // LOBs count as supported only if both the server and the URL allow them.
        return configRsp.getLOBSupport() && urlParams.isLobSupported();
    }


    private String getTeradataDatabaseVersion() {
        String version;
        if (configRsp.getTeradataDatabaseRelease() != null) {
            // The version is the first three characters of the release string followed by the
            // version string; a release shorter than three characters throws
            // StringIndexOutOfBoundsException.
            version = new StringBuffer()
                    .append(configRsp.getTeradataDatabaseRelease().substring(0, 3))
                    .append(configRsp.getTeradataDatabaseVersion())
                    .toString();
        } else {
            // When the config response has no release, the version falls back to the assign
            // response's release and version joined without a separator.
            version = new StringBuffer().append(assignRsp.getRelease()).append(assignRsp.getVersion()).toString();
        }
        return version;
    }

    public Log getLog() {
        return log;
    }

    public String getMachineName() {
        return machineName;
    }

    public URLParameters getURLParameters() {
        return urlParams;
    }

    public LogonInformation getLogonInformation() {
        return logonInformation;
    }

    public TDNetworkIOIF getIO() throws JDBCException {

        int port = urlParams.getDbsPort();

        // The network object is created once on first use and reused afterwards; the port is read
        // from the URL parameters on every call but only used at creation.
        if (io == null) {
            io = NetworkFactoryRegistry.getRegistry().getNetworkFactory().createTDNetworkIOIF(machineName, port, log);
        }

        return io;
    }

    public com.norsarel.teradata.jdbc_4.io.TDPacket getPacket() {
        return packetPool.getTDPacket();
    }

    public com.norsarel.teradata.jdbc_4.io.TDPacket getPacket(int nsParcels) {
        return packetPool.getTDPacket(nsParcels);
    }

    public void returnPacket(TDPacket packet) {
        packetPool.returnTDPacket(packet);
        return;
    }

    public String getlogmech() {
        return urlParams.getLogMech();

    }

    public String getlogdata() {
        return urlParams.getLogData();

    }

    public void addServerAuthMech(AuthMechanism innerArray) {
        serverAuthMechs.add(innerArray);
    }

    public ArrayList getServerAuthMechs() {
        return this.serverAuthMechs;
    }

    public boolean serverHasAuthMechs() {
        return serverAuthMechs.size() > 0;
    }

    public AuthMechanism getAuthMethod() {
        return this.authMethod;
    }

    public void setAuthMethod(AuthMechanism method) {
        this.authMethod = method;
    }

    public long getAuthenticationNonce() {
        // The nonce is pre-incremented, so the first value handed out is 1; on overflow past
        // Long.MAX_VALUE it wraps to 0 rather than going negative.
        if (++authenticationNonce < 0) {
            authenticationNonce = 0;
        }
        return authenticationNonce;
    }

    public Oid getServerDefaultAuthMethodOid() {
        return this.serverDefaultAuthMethodOid;
    }

    public void setServerDefaultAuthMethodOid(Oid oid) {
        this.serverDefaultAuthMethodOid = oid;
    }

    public boolean getUsingClientDefaultMech() {
        return usingClientDefaultMech;
    }

    public void setUsingClientDefaultMech(boolean tf) {
        usingClientDefaultMech = tf;
    }

    public String getCharSet() {
        // When charset translation is requested, use the Java encoding from the URL;
        // otherwise map the URL charset name.
        if (urlParams.getCharset_Xlate_Flag()) {
            return urlParams.getJavaEnCoding();
        }
        return charSetNames.getMappedName(urlParams.getCharSet());
    }

    public byte getTdSessionCharSetCode() throws JDBCException {
        return configRsp.getTDCharSetCodeFromName(urlParams.getCharSet());
    }

    public void setAssignRspParcel(com.norsarel.teradata.jdbc_4.parcel.AssignRspParcel assignRsp) {
        this.assignRsp = assignRsp;
    }

    public void setConfigResponse(com.norsarel.teradata.jdbc_4.parcel.ConfigRspParcel configRsp) {
        this.configRsp = configRsp;
    }

    public void setLogonSequenceNumberParcel(com.norsarel.teradata.jdbc_4.parcel.LogonSequenceNumberParcel lsnp) {
    }

    public boolean isUTF_CredentialSupported() {
        return UTF_CredentialSupported;
    }

    public void setUTF_CredentialSupported(boolean tf) {
        UTF_CredentialSupported = tf;
    }

    public FastLoadTeraEncrypt getTeraEncrypt() {
        return myEncrypt;
    }

    public void setTeraEncrypt(FastLoadTeraEncrypt e) {
        myEncrypt = e;
    }

    public boolean getSSOSupported() {
        return SSOSupported;
    }

    public void setSSOSupported(boolean value) {
        SSOSupported = value;
    }

    public boolean getEncryptData() {
        return urlParams.getEncryptData();
    }

    public boolean getEncryptPassword() {
        return encryptPassword;

    }

    public void setEncryptPassword(boolean val) {
        encryptPassword = val;

    }


    /**
     * io must already exist, which holds once logon has called getIO.
     */
    public int getSessionNum() {
        return io.getSessionNum();
    }

    public void setSessionNum(int val) {
        io.setSessionNum(val);
    }

    public synchronized int getRequestNum() {
        // requestNum starts at 1, so the first request number returned is 2; the long grows past
        // the int range and the cast keeps only the low 32 bits, so returned values wrap to
        // negative numbers without this reset ever firing.
        if (++requestNum == -1) {
            requestNum = 0;
        }
        return (int) requestNum;
    }

    public char getTransactionSemantics() {
        // Only the first character of the transaction mode is used, compared against the 'A', 'T'
        // and 'D' constants; an empty mode string throws StringIndexOutOfBoundsException.
        return urlParams.getTransactMode().charAt(0);
    }


    /**
     * No warnings are kept for this <code>Connection</code> object; this
     * method only checks that the connection is open.
     *
     * @throws java.sql.SQLException if the connection is closed
     */

    public void clearWarnings() throws SQLException {

        abortIfClosed();
    }


    /**
     * Logs off the FastLoad session and closes the network connection.
     * <p/>
     * The method <code>close</code> is a no-op if the connection is already
     * closed.
     *
     * @throws java.sql.SQLException if the logoff or close fails
     */

    public void close() throws SQLException {

        if (connected) {
            // Logoff runs before the network is closed so the server is told the session ends;
            // when logoff throws, io.close() is skipped.
            FastLoadLogoffController logoff = new FastLoadLogoffController(this);
            try {
                logoff.run();
                io.close();

                // Pool statistics are gathered only at debug level.
                if (log.isDebugEnabled()) {
                    packetPool.getPoolStatistics();
                }
            } catch (SQLException e) {
                log.error("Exception", e);
                throw e;
            } finally {
                // Always mark the connection closed, even if logoff failed.
                connected = false;
            }
        }
        return;
    }


    /**
     * No-op apart from checking that the connection is open.
     *
     * @throws java.sql.SQLException if the connection is closed
     * @see #setAutoCommit
     */

    public void commit() throws SQLException {

        abortIfClosed();
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public java.sql.Statement createStatement() throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @param resultSetType        a result set type
     * @param resultSetConcurrency a concurrency type
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @param resultSetType        a result set type
     * @param resultSetConcurrency a concurrency type
     * @param resultSetHoldability a holdability type
     * @return never returns normally
     * @throws java.sql.SQLException always
     * @see #createStatement(int, int)
     */

    public Statement createStatement(int resultSetType, int resultSetConcurrency,
                                     int resultSetHoldability) throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Retrieves the current auto-commit mode for this <code>Connection</code>
     * object.
     *
     * @return the current state of this <code>Connection</code> object's
     * auto-commit mode
     * @throws java.sql.SQLException if the connection is closed
     * @see #setAutoCommit
     */

    public boolean getAutoCommit() throws SQLException {

        abortIfClosed();
        return autoCommit;
    }


    /**
     * Catalogs are not supported.
     *
     * @return always <code>null</code>
     * @throws java.sql.SQLException if the connection is closed
     * @see #setCatalog
     */

    public String getCatalog() throws SQLException {

        abortIfClosed();
        return null;
    }


    /**
     * Retrieves the holdability of <code>ResultSet</code> objects.
     *
     * @return always <code>ResultSet.HOLD_CURSORS_OVER_COMMIT</code>
     * @throws java.sql.SQLException if the connection is closed
     * @see #setHoldability
     */

    public int getHoldability() throws SQLException {

        abortIfClosed();
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public DatabaseMetaData getMetaData() throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Retrieves this <code>Connection</code> object's current
     * transaction isolation level.
     *
     * @return always <code>Connection.TRANSACTION_SERIALIZABLE</code>
     * @throws java.sql.SQLException if the connection is closed
     * @see #setTransactionIsolation
     */

    public int getTransactionIsolation() throws SQLException {

        abortIfClosed();
        return TRANSACTION_SERIALIZABLE;
    }


    /**
     * Returns a new, empty type map.
     *
     * @return an empty <code>java.util.Map</code>
     * @throws java.sql.SQLException if the connection is closed
     * @see #setTypeMap
     */

    public java.util.Map getTypeMap() throws SQLException {

        abortIfClosed();
        // A fresh map is returned each call, so changes by the caller never reach this connection.
        return new java.util.HashMap();
    }


    /**
     * No warnings are kept for this <code>Connection</code> object.
     *
     * @return always <code>null</code>
     * @throws java.sql.SQLException if this method is called on a closed connection
     */

    public SQLWarning getWarnings() throws SQLException {

        abortIfClosed();
        return null;
    }


    /**
     * Retrieves whether this <code>Connection</code>
     * object has been closed.  A connection is closed if the
     * method <code>close</code> has been called on it or if the logon failed.
     *
     * @return <code>true</code> if this <code>Connection</code> object
     * is closed; <code>false</code> if it is still open
     * @throws java.sql.SQLException never
     */

    public boolean isClosed() throws SQLException {

        return !this.connected;
    }


    /**
     * Read-only mode is not supported.
     *
     * @return always <code>false</code>
     * @throws java.sql.SQLException if the connection is closed
     * @see #setReadOnly
     */

    public boolean isReadOnly() throws SQLException {

        abortIfClosed();
        return false;
    }


    /**
     * Returns the given SQL statement unchanged.
     *
     * @param sql an SQL statement
     * @return the same statement
     * @throws java.sql.SQLException if the connection is closed
     */

    public String nativeSQL(String sql) throws SQLException {

        abortIfClosed();

        // NOTE: Teradata SQL does not need to be altered.
        return sql;
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @param sql an SQL statement
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public CallableStatement prepareCall(String sql) throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @param sql                  an SQL statement
     * @param resultSetType        a result set type
     * @param resultSetConcurrency a concurrency type
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @param sql                  an SQL statement
     * @param resultSetType        a result set type
     * @param resultSetConcurrency a concurrency type
     * @param resultSetHoldability a holdability type
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                         int resultSetHoldability) throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Creates a <code>FastLoadPreparedStatement</code> for this connection.
     * The SQL text is not used here.
     *
     * @param sql an SQL statement
     * @return a new <code>PreparedStatement</code> object
     * @throws java.sql.SQLException if the connection is closed
     */

    public PreparedStatement prepareStatement(String sql) throws SQLException {

        abortIfClosed();
        // Only the plain one-argument form yields a statement; every other statement creation path
        // throws TJ406.
        return new FastLoadPreparedStatement(this);
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @param sql               an SQL statement
     * @param autoGeneratedKeys a flag for returning auto-generated keys
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @param sql           an SQL statement
     * @param columnIndexes an array of column indexes
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @param sql                  an SQL statement
     * @param resultSetType        a result set type
     * @param resultSetConcurrency a concurrency type
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @param sql                  an SQL statement
     * @param resultSetType        a result set type
     * @param resultSetConcurrency a concurrency type
     * @param resultSetHoldability a holdability type
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public PreparedStatement prepareStatement(
            String sql,
            int resultSetType,
            int resultSetConcurrency,
            int resultSetHoldability)
            throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @param sql         an SQL statement
     * @param columnNames an array of column names
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * No-op apart from checking that the connection is open.
     *
     * @param savepoint the <code>Savepoint</code> object
     * @throws java.sql.SQLException if the connection is closed
     */

    public void releaseSavepoint(Savepoint savepoint)
            throws SQLException {

        abortIfClosed();
    }


    /**
     * No-op apart from checking that the connection is open.
     *
     * @throws java.sql.SQLException if the connection is closed
     * @see #setAutoCommit
     */

    public void rollback() throws SQLException {

        abortIfClosed();
    }


    /**
     * No-op apart from checking that the connection is open.
     *
     * @param savepoint the <code>Savepoint</code> object
     * @throws java.sql.SQLException if the connection is closed
     * @see #setAutoCommit
     */

    public void rollback(Savepoint savepoint) throws SQLException {

        abortIfClosed();
    }


    /**
     * Sets this connection's auto-commit flag.
     * By default, new connections are in auto-commit mode.
     *
     * @param autoCommit <code>true</code> to enable auto-commit mode;
     *                   <code>false</code> to disable it
     * @throws java.sql.SQLException if the connection is closed
     * @see #getAutoCommit
     */

    public void setAutoCommit(boolean autoCommit) throws SQLException {

        abortIfClosed();
        this.autoCommit = autoCommit;
    }


    /**
     * Catalogs are not supported; the request is silently ignored.
     *
     * @param catalog the name of a catalog
     * @throws java.sql.SQLException if the connection is closed
     * @see #getCatalog
     */

    public void setCatalog(String catalog) throws SQLException {

        abortIfClosed();
    }


    /**
     * The holdability cannot be changed; the request is silently ignored.
     *
     * @param holdability a <code>ResultSet</code> holdability constant
     * @throws java.sql.SQLException if the connection is closed
     * @see #getHoldability
     */

    public void setHoldability(int holdability) throws SQLException {

        abortIfClosed();
    }


    /**
     * Read-only mode is not supported; the request is silently ignored.
     *
     * @param readOnly ignored
     * @throws java.sql.SQLException if the connection is closed
     * @see #isReadOnly
     */

    public void setReadOnly(boolean readOnly) throws SQLException {

        abortIfClosed();
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public Savepoint setSavepoint() throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * Not supported for FastLoad connections.
     *
     * @param name the name of the savepoint
     * @return never returns normally
     * @throws java.sql.SQLException always
     */

    public Savepoint setSavepoint(String name) throws SQLException {

        abortIfClosed();
        throw ErrorFactory.makeDriverJDBCException("TJ406");
    }


    /**
     * The transaction isolation level cannot be changed, so this method is a
     * no-op apart from checking that the connection is open.
     *
     * @param level a <code>Connection</code> isolation level constant
     * @throws java.sql.SQLException if the connection is closed
     * @see #getTransactionIsolation
     */

    public void setTransactionIsolation(int level) throws SQLException {

        abortIfClosed();
    }


    /**
     * The type map cannot be replaced; the request is silently ignored.
     *
     * @param map a <code>java.util.Map</code> object
     * @throws java.sql.SQLException if the connection is closed
     * @see #getTypeMap
     */

    public void setTypeMap(Map map) throws SQLException {

        abortIfClosed();
    }

}
