/*
 * Maps the JDBC 4 setters onto the JDBC 3 setters of the implementing statement: national types go
 * to their plain counterparts, long lengths are cast to int, and streams or readers given without
 * a length are first read whole into memory so the count of bytes or characters can be passed on.
 * RowId and SQLXML parameters throw SQLFeatureNotSupportedException.
 */
package com.norsarel.teradata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

/**
 * The setters that JDBC 4 added to PreparedStatement, done with the JDBC 3 setters of the
 * driver's prepared statements: national strings as strings, LOBs and streams without a length
 * read in whole, long lengths as int lengths.
 */
public interface PreparedStatementJDBC4 extends java.sql.PreparedStatement {
    /**
     * No national character set handling is done, and the value is bound as an ordinary string.
     */
    default void setNString(int i, String x) throws SQLException { setString(i, x); }
    default void setNCharacterStream(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, (int) length); }
    default void setNCharacterStream(int i, Reader x) throws SQLException { setCharacterStream(i, x); }
    /**
     * An NClob is a Clob, so it binds through setClob unchanged.
     */
    default void setNClob(int i, NClob x) throws SQLException { setClob(i, x); }
    default void setNClob(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, (int) length); }
    default void setNClob(int i, Reader x) throws SQLException { setCharacterStream(i, x); }
    default void setClob(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, (int) length); }
    default void setClob(int i, Reader x) throws SQLException { setCharacterStream(i, x); }
    default void setBlob(int i, InputStream x, long length) throws SQLException { setBinaryStream(i, x, (int) length); }
    default void setBlob(int i, InputStream x) throws SQLException { setBinaryStream(i, x); }
    /**
     * The (int) cast is what selects the JDBC 3 int-length overload; without it the call would
     * resolve to this method and recurse.
     */
    default void setAsciiStream(int i, InputStream x, long length) throws SQLException { setAsciiStream(i, x, (int) length); }
    default void setBinaryStream(int i, InputStream x, long length) throws SQLException { setBinaryStream(i, x, (int) length); }
    default void setCharacterStream(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, (int) length); }

    default void setAsciiStream(int i, InputStream x) throws SQLException {
        byte[] b = readAll(x);
        // A null stream is passed on as null with length 0; otherwise the in-memory copy goes with
        // its exact byte count.
        setAsciiStream(i, b == null ? null : new ByteArrayInputStream(b), b == null ? 0 : b.length);
    }

    default void setBinaryStream(int i, InputStream x) throws SQLException {
        byte[] b = readAll(x);
        setBinaryStream(i, b == null ? null : new ByteArrayInputStream(b), b == null ? 0 : b.length);
    }

    default void setCharacterStream(int i, Reader x) throws SQLException {
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            // A null reader skips the loop and is passed as null with length 0; otherwise reading
            // stops once read gives no more characters, and sb.length() gives the character count.
            for (int n; x != null && (n = x.read(buf)) > 0; ) sb.append(buf, 0, n);
            setCharacterStream(i, x == null ? null : new StringReader(sb.toString()), sb.length());
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    default void setRowId(int i, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("setRowId"); }
    default void setSQLXML(int i, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException("setSQLXML"); }

    /**
     * Drains x in 8192-byte reads into one array; null in gives null out, and an IOException
     * becomes an SQLException.
     */
    static byte[] readAll(InputStream x) throws SQLException {
        if (x == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = x.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }
}
