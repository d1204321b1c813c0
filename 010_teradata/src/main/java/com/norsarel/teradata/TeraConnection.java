package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_4.ifsupport.EscapeUtil;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Base of the driver's connections: the connection state (open, result code and message of the
 * logon), the options handed to statements, and the JDBC calls that do not depend on how the
 * connection reaches the database.
 */
public abstract class TeraConnection implements java.sql.Connection {
    protected ConnectionOptions conOptions;
    private final int print, spl, mode;
    private final String debugStr;
    private final boolean dr63489;
    private boolean sessOpen;
    /**
     * Starts at 1, which is neither success (0) nor failure (2), so a connection whose logon has
     * not reported reads as neither.
     */
    private int code = 1;
    private String errMsg = "";
    private int extStmtId;
    private boolean readOnly;
    private Map typeMap = new HashMap();
    private final Properties clientInfo = new Properties();

    /**
     * @param print PRINT or NOPRINT of stored procedure text
     * @param spl SPL or NOSPL of stored procedure creation
     * @param mode 1 for a connection of its own session
     * @param debugStr the DEBUG setting of the URL
     * @param dr63489 the DR63489 setting of the URL
     */
    protected TeraConnection(int print, int spl, int mode, String debugStr, boolean dr63489) {
        this.print = print;
        this.spl = spl;
        this.mode = mode;
        this.debugStr = debugStr;
        this.dr63489 = dr63489;
    }

    public ConnectionOptions getConnectionOptions() { return conOptions; }
    public int getPrint() { return print; }
    public int getSpl() { return spl; }

    /** 0 when the logon succeeded, 2 when it failed with getErrMsg(). */
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getErrMsg() { return errMsg; }
    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
    public boolean getSessOpen() { return sessOpen; }
    public void setSessOpen(boolean open) { sessOpen = open; }

    /** A new number for each request, so that a request can be named when it is cancelled. */
    public synchronized int getExtStmtId() { return ++extStmtId; }

    /** The database server's address; a connection to it overrides this. */
    public java.net.InetAddress getRemoteAddress() { return null; }

    /** Host and port of the gateway that takes the cancel of a request (ComSvcs). */
    public String getServerName() { return getRemoteAddress() == null ? null : getRemoteAddress().getHostAddress(); }
    /**
     * Always the fixed ComSvcs port, whatever the remote address.
     */
    public int getPortNumber() { return ComSvcs.SERVER_PORT; }

    public DatabaseMetaData getMetaData() throws SQLException {
        // Built anew on every call. conOptions is set only by subclasses; while it is null this
        // throws NullPointerException.
        return new TeraDatabaseMetaData(this, null, "0", conOptions.getTeraVersion());
    }

    public String nativeSQL(String sql) throws SQLException {
        // Escapes are translated with no connection-specific options.
        return EscapeUtil.nativeSQL(sql, null);
    }

    /**
     * Only recorded for isReadOnly; this class passes it nowhere else.
     */
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public boolean isReadOnly() { return readOnly; }
    /**
     * Catalog and schema settings are ignored; their getters always return null.
     */
    public void setCatalog(String catalog) { }
    public String getCatalog() { return null; }
    public Map getTypeMap() { return typeMap; }
    public void setTypeMap(Map map) { typeMap = map; }
    /**
     * CLOSE_CURSORS_AT_COMMIT is the only holdability, so nothing is stored; any other value
     * throws.
     */
    public void setHoldability(int holdability) throws SQLException {
        if (holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT) throw notSupported("holdability " + holdability);
    }
    public int getHoldability() { return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT; }

    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        // The holdability is checked first, so an unsupported value fails before any statement is
        // created.
        setHoldability(holdability);
        return createStatement(type, concurrency);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
        setHoldability(holdability);
        return prepareStatement(sql, type, concurrency);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException {
        setHoldability(holdability);
        return prepareCall(sql, type, concurrency);
    }

    /**
     * The timeout is ignored and the database is not contacted; this only reports whether the
     * connection is not closed.
     */
    public boolean isValid(int timeout) throws SQLException { return !isClosed(); }
    public void setClientInfo(String name, String value) { clientInfo.setProperty(name, value); }
    /**
     * Properties passes through Hashtable rules: null properties, or a null name or value in
     * setClientInfo, throw NullPointerException.
     */
    public void setClientInfo(Properties properties) throws SQLClientInfoException { clientInfo.putAll(properties); }
    public String getClientInfo(String name) { return clientInfo.getProperty(name); }
    /**
     * Returns the live Properties, so a caller's changes alter this connection's client info.
     */
    public Properties getClientInfo() { return clientInfo; }
    public void setSchema(String schema) { }
    public String getSchema() { return null; }
    /**
     * The executor is ignored; the connection is closed on the calling thread.
     */
    public void abort(Executor executor) throws SQLException { close(); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw notSupported("setNetworkTimeout"); }
    /**
     * 0 means no network timeout is in force.
     */
    public int getNetworkTimeout() { return 0; }
    public Savepoint setSavepoint() throws SQLException { throw notSupported("savepoints"); }
    public Savepoint setSavepoint(String name) throws SQLException { throw notSupported("savepoints"); }
    public void rollback(Savepoint savepoint) throws SQLException { throw notSupported("savepoints"); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw notSupported("savepoints"); }
    public Clob createClob() throws SQLException { throw notSupported("createClob"); }
    public Blob createBlob() throws SQLException { throw notSupported("createBlob"); }
    public NClob createNClob() throws SQLException { throw notSupported("createNClob"); }
    public SQLXML createSQLXML() throws SQLException { throw notSupported("createSQLXML"); }
    public Array createArrayOf(String type, Object[] elements) throws SQLException { throw notSupported("createArrayOf"); }
    public Struct createStruct(String type, Object[] attributes) throws SQLException { throw notSupported("createStruct"); }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only types this object already is can be unwrapped; there is no wrapped delegate to try.
        if (iface.isInstance(this)) return iface.cast(this);
        throw notSupported("unwrap to " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

    static SQLException notSupported(String what) {
        // Carries the driver-error prefix, so messages read like the driver's other errors.
        return new SQLFeatureNotSupportedException(com.norsarel.teradata.jdbc_4.util.Errors.DRIVER_ERROR + what + " is not supported");
    }
}
