/*
 * Wraps one physical TeraConnection for a single user of a pooled connection. Nearly every JDBC
 * call is forwarded through open(), which throws TJ188 once the open flag is false. The handle
 * therefore stops working after close(), while the physical connection itself is left open.
 * close() clears the flag once and then has the pooled connection notify its listeners with a
 * ConnectionEvent that carries no exception. The data source is used only for logging that close.
 */
package com.norsarel.teradata;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.SQLClientInfoException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.ConnectionEvent;

/**
 * The connection a pooled connection hands to the application: it works on the pooled
 * connection's physical connection until it is closed, which gives that connection back to the
 * pool (the pool's listeners hear connectionClosed) instead of closing it.
 */
public class TeraLogicalConnection implements java.sql.Connection {
    /**
     * Used only in close(), to check whether logging is on and to log the close.
     */
    private final TeraConnectionPoolDataSource dataSource;
    /**
     * The source of the ConnectionEvent and the object whose listeners close() notifies.
     */
    private final TeraPooledConnection pooledConnection;
    /**
     * Every forwarded call lands on this connection; it is never closed from this class except
     * through calls forwarded to it.
     */
    private final TeraConnection realConnection;
    /**
     * Starts true; close() is the only method here that clears it apart from setOpenState, and
     * once it is false every call through open() or clientInfo() fails.
     */
    private boolean open = true;

    public TeraLogicalConnection(TeraConnectionPoolDataSource dataSource, TeraPooledConnection pooledConnection, TeraConnection realConnection) {
        this.dataSource = dataSource;
        this.pooledConnection = pooledConnection;
        this.realConnection = realConnection;
    }

    public boolean isOpen() { return open; }
    /**
     * Changes the flag directly, without the logging or listener notification that close()
     * performs.
     */
    public void setOpenState(boolean open) { this.open = open; }

    /**
     * Guard used by the forwarding methods: the physical connection is handed out only while this
     * handle is open, otherwise the driver exception for TJ188 is thrown.
     */
    private TeraConnection open() throws SQLException {
        if (!open)
            throw com.norsarel.teradata.jdbc_4.util.ErrorFactory.makeDriverJDBCException("TJ188");
        return realConnection;
    }

    /**
     * The setClientInfo methods may throw only SQLClientInfoException, so they need this guard in
     * place of open(), whose SQLException their signatures do not allow.
     */
    private TeraConnection clientInfo() throws SQLClientInfoException {
        if (!open) throw new SQLClientInfoException("the connection is closed", null);
        return realConnection;
    }

    /**
     * A second close() returns at once, so the listeners hear the event only once per handle; the
     * flag is cleared before notifying, so any call made back into this handle during notification
     * already sees it closed.
     */
    public void close() throws SQLException {
        if (!open) return;
        open = false;
        if (dataSource.logging()) dataSource.logit("Logical connection closed: " + this);
        pooledConnection.notifyListeners(new ConnectionEvent(pooledConnection));
    }

    /**
     * True once this handle is closed, or when the physical connection reports itself closed;
     * unlike the forwarded calls it never throws TJ188.
     */
    public boolean isClosed() throws SQLException { return !open || realConnection.isClosed(); }

    /**
     * Checking this object first lets a closed handle still unwrap to its own type; any other
     * interface is looked up on the physical connection, which requires the handle to be open.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        return open().unwrap(iface);
    }

    /**
     * The || short-circuits, so open(), and with it TJ188, is reached only when this object is not
     * itself an instance of iface.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || open().isWrapperFor(iface); }

    // The calls of the physical connection
    public Statement createStatement() throws SQLException { return open().createStatement(); }
    /**
     * Statements come straight from the physical connection and are not tracked here, so closing
     * this handle does not close them.
     */
    public PreparedStatement prepareStatement(String a0) throws SQLException { return open().prepareStatement(a0); }
    public CallableStatement prepareCall(String a0) throws SQLException { return open().prepareCall(a0); }
    public String nativeSQL(String a0) throws SQLException { return open().nativeSQL(a0); }
    public void setAutoCommit(boolean a0) throws SQLException { open().setAutoCommit(a0); }
    public boolean getAutoCommit() throws SQLException { return open().getAutoCommit(); }
    public void commit() throws SQLException { open().commit(); }
    public void rollback() throws SQLException { open().rollback(); }
    public DatabaseMetaData getMetaData() throws SQLException { return open().getMetaData(); }
    public void setReadOnly(boolean a0) throws SQLException { open().setReadOnly(a0); }
    public boolean isReadOnly() throws SQLException { return open().isReadOnly(); }
    public void setCatalog(String a0) throws SQLException { open().setCatalog(a0); }
    public String getCatalog() throws SQLException { return open().getCatalog(); }
    public void setTransactionIsolation(int a0) throws SQLException { open().setTransactionIsolation(a0); }
    public int getTransactionIsolation() throws SQLException { return open().getTransactionIsolation(); }
    public SQLWarning getWarnings() throws SQLException { return open().getWarnings(); }
    public void clearWarnings() throws SQLException { open().clearWarnings(); }
    public Statement createStatement(int a0, int a1) throws SQLException { return open().createStatement(a0, a1); }
    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException { return open().prepareStatement(a0, a1, a2); }
    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { return open().prepareCall(a0, a1, a2); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return open().getTypeMap(); }
    public void setTypeMap(Map<String, Class<?>> a0) throws SQLException { open().setTypeMap(a0); }
    /**
     * TeraConnection's own setHoldability accepts only CLOSE_CURSORS_AT_COMMIT and throws for any
     * other value.
     */
    public void setHoldability(int a0) throws SQLException { open().setHoldability(a0); }
    public int getHoldability() throws SQLException { return open().getHoldability(); }
    public Savepoint setSavepoint() throws SQLException { return open().setSavepoint(); }
    public Savepoint setSavepoint(String a0) throws SQLException { return open().setSavepoint(a0); }
    public void rollback(Savepoint a0) throws SQLException { open().rollback(a0); }
    public void releaseSavepoint(Savepoint a0) throws SQLException { open().releaseSavepoint(a0); }
    public Statement createStatement(int a0, int a1, int a2) throws SQLException { return open().createStatement(a0, a1, a2); }
    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { return open().prepareStatement(a0, a1, a2, a3); }
    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { return open().prepareCall(a0, a1, a2, a3); }
    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { return open().prepareStatement(a0, a1); }
    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { return open().prepareStatement(a0, a1); }
    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { return open().prepareStatement(a0, a1); }
    public Clob createClob() throws SQLException { return open().createClob(); }
    public Blob createBlob() throws SQLException { return open().createBlob(); }
    public NClob createNClob() throws SQLException { return open().createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return open().createSQLXML(); }
    public boolean isValid(int a0) throws SQLException { return open().isValid(a0); }
    /**
     * Goes through clientInfo() because this method may throw only SQLClientInfoException.
     */
    public void setClientInfo(String a0, String a1) throws SQLClientInfoException { clientInfo().setClientInfo(a0, a1); }
    public void setClientInfo(Properties a0) throws SQLClientInfoException { clientInfo().setClientInfo(a0); }
    /**
     * The reading side may throw any SQLException, so it uses the ordinary open() guard.
     */
    public String getClientInfo(String a0) throws SQLException { return open().getClientInfo(a0); }
    public Properties getClientInfo() throws SQLException { return open().getClientInfo(); }
    public Array createArrayOf(String a0, Object[] a1) throws SQLException { return open().createArrayOf(a0, a1); }
    public Struct createStruct(String a0, Object[] a1) throws SQLException { return open().createStruct(a0, a1); }
    public void setSchema(String a0) throws SQLException { open().setSchema(a0); }
    public String getSchema() throws SQLException { return open().getSchema(); }
    public void abort(Executor a0) throws SQLException { open().abort(a0); }
    public void setNetworkTimeout(Executor a0, int a1) throws SQLException { open().setNetworkTimeout(a0, a1); }
    /**
     * Like the calls above, it fails with TJ188 once this handle is closed, even though the
     * physical connection stays open.
     */
    public int getNetworkTimeout() throws SQLException { return open().getNetworkTimeout(); }
}
