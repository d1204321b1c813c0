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

    public byte[] getBytes(long pos, int length) throws SQLException {
        try (InputStream in = getBinaryStream(pos, length)) {
            byte[] b = new byte[length];
            int n = 0;
            for (int r; n < length && (r = in.read(b, n, length - n)) > 0; n += r) ;
            return n == length ? b : java.util.Arrays.copyOf(b, n);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        InputStream in = getBinaryStream();
        try {
            for (long skip = pos - 1; skip > 0; ) {
                long s = in.skip(skip);
                if (s > 0) skip -= s;
                else if (in.read() < 0) break;
                else skip--;
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        return new java.io.FilterInputStream(in) {
            private long left = length;

            @Override public int read() throws IOException {
                if (left <= 0) return -1;
                int c = super.read();
                if (c >= 0) left--;
                return c;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                if (left <= 0) return -1;
                int r = super.read(b, off, (int) Math.min(len, left));
                if (r > 0) left -= r;
                return r;
            }

            @Override public long skip(long n) throws IOException {
                long s = super.skip(Math.min(n, left));
                if (s > 0) left -= s;
                return s;
            }

            @Override public int available() throws IOException {
                return (int) Math.min(super.available(), left);
            }

            @Override public boolean markSupported() {
                return false;
            }
        };
    }

    public long position(byte[] pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException("Blob.position"); }
    public long position(java.sql.Blob pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException("Blob.position"); }
    public int setBytes(long pos, byte[] bytes) throws SQLException { throw new SQLFeatureNotSupportedException("the BLOB is read-only"); }
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException { throw new SQLFeatureNotSupportedException("the BLOB is read-only"); }
    public OutputStream setBinaryStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException("the BLOB is read-only"); }
    public void truncate(long len) throws SQLException { throw new SQLFeatureNotSupportedException("the BLOB is read-only"); }
    public void free() { }
}
