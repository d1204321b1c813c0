package com.norsarel.teradata.jdbc_4.io;

import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.net.InetAddress;

/**
 * The connection to the database server that packets are written to and read from, with the
 * session number the server gave it.
 */
public interface TDNetworkIOIF {
    /**
     * Sends length bytes starting at offset.
     */
    void write(byte[] data, int offset, int length) throws JDBCException;
    /** Reads exactly length bytes. */
    void read(byte[] data, int offset, int length) throws JDBCException;
    void close() throws JDBCException;

    /**
     * The session number from the server, kept with the connection.
     */
    int getSessionNum();
    void setSessionNum(int sessionNum);

    InetAddress getRemoteAddress();
    int getRemotePort();
    InetAddress getLocalAddress();
    int getLocalPort();

    /**
     * Reading and writing have separate locks; each acquire is paired with its release.
     */
    void acquireReadLock() throws JDBCException;
    void releaseReadLock();
    void acquireWriteLock() throws JDBCException;
    void releaseWriteLock();
}
