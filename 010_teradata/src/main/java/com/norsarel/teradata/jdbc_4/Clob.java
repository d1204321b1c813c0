package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.Reader;
import java.sql.SQLException;

/**
 * A CLOB parameter sent from the client after the request (a deferred LOB): its text comes from
 * the application's reader; the server has no locator for it.
 */
public class Clob extends com.norsarel.teradata.Clob {
    private final Reader in;
    private final Log log;
    /**
     * Stays 0 until setLength is called; it is never taken from the reader.
     */
    private long length;

    public Clob(Reader in, Log log) {
        this.in = in;
        this.log = log;
    }

    public void setLength(long length) { this.length = length; }
    public long length() { return length; }
    /**
     * Every call returns the same reader, so text read by one caller is gone for the next.
     */
    public Reader getCharacterStream() { return in; }

    public byte[] getLocator() throws SQLException {
        throw new SQLException("a LOB sent from the client has no server locator");
    }
}
