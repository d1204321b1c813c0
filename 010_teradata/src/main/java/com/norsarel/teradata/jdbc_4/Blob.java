package com.norsarel.teradata.jdbc_4;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * A BLOB parameter sent from the client after the request (a deferred LOB): its bytes come from
 * the application's stream; the server has no locator for it.
 */
public class Blob extends com.norsarel.teradata.Blob {
    private final InputStream in;
    /**
     * Stays 0 until setLength is called; it is never taken from the stream.
     */
    private long length;

    public Blob(InputStream in) {
        this.in = in;
    }

    public void setLength(long length) { this.length = length; }
    public long length() { return length; }
    /**
     * Every call returns the same stream, so bytes read by one caller are gone for the next.
     */
    public InputStream getBinaryStream() { return in; }

    public byte[] getLocator() throws SQLException {
        throw new SQLException("a LOB sent from the client has no server locator");
    }
}
