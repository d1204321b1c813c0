/*
 * Gives a read-only java.sql.Blob whose reads all go through the subclass's getBinaryStream(): a
 * byte range is cut from a fresh stream, and every write, truncate or search throws
 * SQLFeatureNotSupportedException.
 */
package com.norsarel.teradata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A BLOB of the driver: its bytes are read from getBinaryStream(); the locator names it to the
 * server when it is sent as a parameter. It is read-only.
 */
public abstract class Blob implements java.sql.Blob {
    /** The server's reference to this BLOB. */
    public abstract byte[] getLocator() throws SQLException;

    /**
     * Positions count from 1, so pos 5 with length 3 skips four bytes and returns the bytes at
     * offsets 4 to 6; a stream that ends early gives fewer bytes, or none.
     */
    public byte[] getBytes(long pos, int length) throws SQLException {
        try (InputStream in = getBinaryStream()) {
            for (long skip = pos - 1; skip > 0; ) {
                // skip may return 0 without the stream being at its end, so one byte is read
                // instead to tell a stall from the end.
                long s = in.skip(skip);
                if (s > 0) skip -= s;
                else if (in.read() < 0) break;
                else skip--;
            }
            return in.readNBytes(length);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // The range is copied into memory, and length is narrowed to int by the cast.
        return new java.io.ByteArrayInputStream(getBytes(pos, (int) length));
    }

    public long position(byte[] pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException("Blob.position"); }
    public long position(java.sql.Blob pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException("Blob.position"); }
    public int setBytes(long pos, byte[] bytes) throws SQLException { throw new SQLFeatureNotSupportedException("the BLOB is read-only"); }
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException { throw new SQLFeatureNotSupportedException("the BLOB is read-only"); }
    public OutputStream setBinaryStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException("the BLOB is read-only"); }
    public void truncate(long len) throws SQLException { throw new SQLFeatureNotSupportedException("the BLOB is read-only"); }
    public void free() { }
}
