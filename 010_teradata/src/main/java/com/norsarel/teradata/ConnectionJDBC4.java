/*
 * Gives default bodies for the JDBC 4 Connection calls so an implementing connection needs only
 * its JDBC 3 methods: LOB, array, struct and SQLXML factories and the network timeout setter throw
 * SQLFeatureNotSupportedException, client info and schema are accepted and ignored, and validity,
 * abort and unwrapping are built on isClosed, close and the object's own type.
 */
package com.norsarel.teradata;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The calls that JDBC 4 added to Connection, for connections that have no use for them: no LOB,
 * array or struct factories, no client info or schema, no network timeout.
 */
public interface ConnectionJDBC4 extends java.sql.Connection {
    default Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException("createClob"); }
    default Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException("createBlob"); }
    default NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException("createNClob"); }
    default SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException("createSQLXML"); }
    default Array createArrayOf(String type, Object[] elements) throws SQLException { throw new SQLFeatureNotSupportedException("createArrayOf"); }
    default Struct createStruct(String type, Object[] attributes) throws SQLException { throw new SQLFeatureNotSupportedException("createStruct"); }
    /**
     * The timeout is not used; a connection counts as valid just while isClosed() is false.
     */
    default boolean isValid(int timeout) throws SQLException { return !isClosed(); }
    default void setClientInfo(String name, String value) { }
    default void setClientInfo(Properties properties) { }
    default String getClientInfo(String name) { return null; }
    /**
     * A new empty Properties comes back on each call, since no client info is kept.
     */
    default Properties getClientInfo() { return new Properties(); }
    default void setSchema(String schema) { }
    default String getSchema() { return null; }
    /**
     * The executor is not used, and the connection is closed on the calling thread.
     */
    default void abort(Executor executor) throws SQLException { close(); }
    default void setNetworkTimeout(Executor executor, int ms) throws SQLException { throw new SQLFeatureNotSupportedException("setNetworkTimeout"); }
    default int getNetworkTimeout() { return 0; }

    default <T> T unwrap(Class<T> iface) throws SQLException {
        // Only the connection's own classes and interfaces are served, by casting this, and
        // isWrapperFor answers the same test.
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLFeatureNotSupportedException("unwrap to " + iface.getName());
    }

    default boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
