/*
 * Gives a read-only java.sql.Clob whose reads all go through the subclass's getCharacterStream():
 * substrings, ranged readers and the ASCII stream are cut from a fresh reader, and every write,
 * truncate or search throws SQLFeatureNotSupportedException.
 */
package com.norsarel.teradata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A CLOB of the driver: its text is read from getCharacterStream(); the locator names it to the
 * server when it is sent as a parameter. It is read-only.
 */
public abstract class Clob implements java.sql.Clob {
    /** The server's reference to this CLOB. */
    public abstract byte[] getLocator() throws SQLException;

    /**
     * Positions count from 1: for the text abcdefgh, pos 3 with length 4 skips two characters and
     * returns cdef, and text that ends early gives a shorter string.
     */
    public String getSubString(long pos, int length) throws SQLException {
        try (Reader in = getCharacterStream()) {
            for (long left = pos - 1, s; left > 0; left -= s) {
                s = in.skip(left);
                // A skip of 0 need not mean the end, so one character is read, and only -1 from
                // read stops the skipping.
                if (s <= 0) {
                    if (in.read() < 0) break;
                    s = 1;
                }
            }
            char[] c = new char[length];
            int n = 0;
            // read may return fewer characters than asked, so the loop keeps filling c from offset
            // n until length is reached or the reader gives no more.
            for (int r; n < length && (r = in.read(c, n, length - n)) > 0; n += r) ;
            return new String(c, 0, n);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new java.io.StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException {
        // The whole text is read through length() and getSubString, and characters outside
        // US-ASCII become '?' in the bytes.
        return new java.io.ByteArrayInputStream(getSubString(1, (int) length()).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    public long position(String pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException("Clob.position"); }
    public long position(java.sql.Clob pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException("Clob.position"); }
    public int setString(long pos, String str) throws SQLException { throw new SQLFeatureNotSupportedException("the CLOB is read-only"); }
    public int setString(long pos, String str, int offset, int len) throws SQLException { throw new SQLFeatureNotSupportedException("the CLOB is read-only"); }
    public OutputStream setAsciiStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException("the CLOB is read-only"); }
    public Writer setCharacterStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException("the CLOB is read-only"); }
    public void truncate(long len) throws SQLException { throw new SQLFeatureNotSupportedException("the CLOB is read-only"); }
    public void free() { }
}
