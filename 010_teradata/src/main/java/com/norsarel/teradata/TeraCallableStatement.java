/*
 * Runs a stored-procedure CALL as a prepared statement and reads its OUT and INOUT values back by
 * parameter number. Registration calls hand the parameter number and SQL type to stmtParams. Every
 * numbered getter first uses outParams() to put the out-parameter result set RS on its row. It
 * then asks outColumn() which column holds that parameter and reads it with the ResultSet getter
 * of the same name. Every method that names a parameter by String throws the
 * SQLFeatureNotSupportedException that namedParameters() builds, without touching stmtParams or
 * RS.
 */
package com.norsarel.teradata;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A prepared CALL of a stored procedure. OUT and INOUT parameters are registered by number; after
 * the call their values are read from the row of the out-parameter result set (RS), in the column
 * that the statement parameters give each. Parameters are not known by name.
 */
public class TeraCallableStatement extends TeraPreparedStatement implements java.sql.CallableStatement {

    /**
     * Passes the connection, the CALL text and the connection's options unchanged to
     * TeraPreparedStatement; no out-parameter state is set up here, since the registration calls
     * build it later in stmtParams.
     */
    public TeraCallableStatement(TeraConnection con, String sql, ConnectionOptions conOptions) {
        super(con, sql, conOptions);
    }

    /** The out-parameter result set, on its row. */
    private TeraResultSet outParams() throws SQLException {
        // getRow() is 0 while no row is current, so the first getter after the call moves RS onto
        // row 1 and later getters find row 1 and read it without advancing; for example, getInt(1)
        // then getString(2) make a single next() call between them. When RS has no row to move to,
        // next() returns false and the getter fails with SQLState HY010.
        if (RS.getRow() == 0 && !RS.next())
            throw new SQLException(com.norsarel.teradata.jdbc_4.util.Errors.DRIVER_ERROR + "the call returned no OUT parameters", "HY010");
        return RS;
    }

    /**
     * Maps a parameter number to the RS column that holds its value, as stmtParams.verifyOutParam
     * returns it; the getters use the result directly as a column index.
     */
    private int outColumn(int parameterIndex) throws SQLException {
        return stmtParams.verifyOutParam(parameterIndex);
    }

    /**
     * Builds the exception rather than throwing it, so each by-name method can write throw
     * namedParameters() and the compiler accepts that as the end of the method whatever its return
     * type.
     */
    private static SQLException namedParameters() {
        return new SQLFeatureNotSupportedException(com.norsarel.teradata.jdbc_4.util.Errors.DRIVER_ERROR + "parameters are known by number, not by name");
    }

    /**
     * The third argument (a scale here, a type name in the next overload) is not passed on:
     * stmtParams receives only the parameter number and SQL type, exactly as from the two-argument
     * form.
     */
    public void registerOutParameter(int a0, int a1, int a2) throws SQLException { stmtParams.registerOutParameter(a0, a1); }
    public void registerOutParameter(int a0, int a1, String a2) throws SQLException { stmtParams.registerOutParameter(a0, a1); }

    public void registerOutParameter(int a0, int a1) throws SQLException { stmtParams.registerOutParameter(a0, a1); }
    /**
     * Asks RS directly, without outParams(), so it reports on the last value RS read; after a
     * numbered getter that is the column that getter just read.
     */
    public boolean wasNull() throws SQLException { return RS.wasNull(); }
    /**
     * Java evaluates the receiver before the argument, so outParams() runs before outColumn(): a
     * call that left no out row fails with HY010 before the parameter number is looked up.
     */
    public String getString(int a0) throws SQLException { return outParams().getString(outColumn(a0)); }
    public boolean getBoolean(int a0) throws SQLException { return outParams().getBoolean(outColumn(a0)); }
    public byte getByte(int a0) throws SQLException { return outParams().getByte(outColumn(a0)); }
    public short getShort(int a0) throws SQLException { return outParams().getShort(outColumn(a0)); }
    public int getInt(int a0) throws SQLException { return outParams().getInt(outColumn(a0)); }
    public long getLong(int a0) throws SQLException { return outParams().getLong(outColumn(a0)); }
    public float getFloat(int a0) throws SQLException { return outParams().getFloat(outColumn(a0)); }
    public double getDouble(int a0) throws SQLException { return outParams().getDouble(outColumn(a0)); }
    /**
     * The scale a1 goes with the mapped column to RS's deprecated getBigDecimal(int, int), so
     * rounding to that scale is done by RS.
     */
    public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { return outParams().getBigDecimal(outColumn(a0), a1); }
    public byte[] getBytes(int a0) throws SQLException { return outParams().getBytes(outColumn(a0)); }
    public Date getDate(int a0) throws SQLException { return outParams().getDate(outColumn(a0)); }
    public Time getTime(int a0) throws SQLException { return outParams().getTime(outColumn(a0)); }
    public Timestamp getTimestamp(int a0) throws SQLException { return outParams().getTimestamp(outColumn(a0)); }
    /**
     * Returns whatever Java type RS picks for the column; the overloads taking a type map or a
     * target class pass that through to RS for the same choice.
     */
    public Object getObject(int a0) throws SQLException { return outParams().getObject(outColumn(a0)); }
    public BigDecimal getBigDecimal(int a0) throws SQLException { return outParams().getBigDecimal(outColumn(a0)); }
    public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { return outParams().getObject(outColumn(a0), a1); }
    public Ref getRef(int a0) throws SQLException { return outParams().getRef(outColumn(a0)); }
    public Blob getBlob(int a0) throws SQLException { return outParams().getBlob(outColumn(a0)); }
    public Clob getClob(int a0) throws SQLException { return outParams().getClob(outColumn(a0)); }
    public Array getArray(int a0) throws SQLException { return outParams().getArray(outColumn(a0)); }
    /**
     * The Calendar goes to RS unchanged, so converting the stored value through that calendar is
     * left to RS.
     */
    public Date getDate(int a0, Calendar a1) throws SQLException { return outParams().getDate(outColumn(a0), a1); }
    public Time getTime(int a0, Calendar a1) throws SQLException { return outParams().getTime(outColumn(a0), a1); }
    public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { return outParams().getTimestamp(outColumn(a0), a1); }
    /**
     * Registration by name, like every String-parameter setter and getter that follows, ends in
     * the exception from namedParameters(); nothing is recorded in stmtParams.
     */
    public void registerOutParameter(String a0, int a1) throws SQLException { throw namedParameters(); }
    public void registerOutParameter(String a0, int a1, int a2) throws SQLException { throw namedParameters(); }
    public void registerOutParameter(String a0, int a1, String a2) throws SQLException { throw namedParameters(); }
    public URL getURL(int a0) throws SQLException { return outParams().getURL(outColumn(a0)); }
    public void setURL(String a0, URL a1) throws SQLException { throw namedParameters(); }
    public void setNull(String a0, int a1) throws SQLException { throw namedParameters(); }
    public void setBoolean(String a0, boolean a1) throws SQLException { throw namedParameters(); }
    public void setByte(String a0, byte a1) throws SQLException { throw namedParameters(); }
    public void setShort(String a0, short a1) throws SQLException { throw namedParameters(); }
    public void setInt(String a0, int a1) throws SQLException { throw namedParameters(); }
    public void setLong(String a0, long a1) throws SQLException { throw namedParameters(); }
    public void setFloat(String a0, float a1) throws SQLException { throw namedParameters(); }
    public void setDouble(String a0, double a1) throws SQLException { throw namedParameters(); }
    public void setBigDecimal(String a0, BigDecimal a1) throws SQLException { throw namedParameters(); }
    public void setString(String a0, String a1) throws SQLException { throw namedParameters(); }
    public void setBytes(String a0, byte[] a1) throws SQLException { throw namedParameters(); }
    public void setDate(String a0, Date a1) throws SQLException { throw namedParameters(); }
    public void setTime(String a0, Time a1) throws SQLException { throw namedParameters(); }
    public void setTimestamp(String a0, Timestamp a1) throws SQLException { throw namedParameters(); }
    public void setAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw namedParameters(); }
    public void setBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw namedParameters(); }
    public void setObject(String a0, Object a1, int a2, int a3) throws SQLException { throw namedParameters(); }
    public void setObject(String a0, Object a1, int a2) throws SQLException { throw namedParameters(); }
    public void setObject(String a0, Object a1) throws SQLException { throw namedParameters(); }
    public void setCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw namedParameters(); }
    public void setDate(String a0, Date a1, Calendar a2) throws SQLException { throw namedParameters(); }
    public void setTime(String a0, Time a1, Calendar a2) throws SQLException { throw namedParameters(); }
    public void setTimestamp(String a0, Timestamp a1, Calendar a2) throws SQLException { throw namedParameters(); }
    public void setNull(String a0, int a1, String a2) throws SQLException { throw namedParameters(); }
    /**
     * By-name getters fail the same way even after a successful call, because outColumn() accepts
     * only a parameter number.
     */
    public String getString(String a0) throws SQLException { throw namedParameters(); }
    public boolean getBoolean(String a0) throws SQLException { throw namedParameters(); }
    public byte getByte(String a0) throws SQLException { throw namedParameters(); }
    public short getShort(String a0) throws SQLException { throw namedParameters(); }
    public int getInt(String a0) throws SQLException { throw namedParameters(); }
    public long getLong(String a0) throws SQLException { throw namedParameters(); }
    public float getFloat(String a0) throws SQLException { throw namedParameters(); }
    public double getDouble(String a0) throws SQLException { throw namedParameters(); }
    public byte[] getBytes(String a0) throws SQLException { throw namedParameters(); }
    public Date getDate(String a0) throws SQLException { throw namedParameters(); }
    public Time getTime(String a0) throws SQLException { throw namedParameters(); }
    public Timestamp getTimestamp(String a0) throws SQLException { throw namedParameters(); }
    public Object getObject(String a0) throws SQLException { throw namedParameters(); }
    public BigDecimal getBigDecimal(String a0) throws SQLException { throw namedParameters(); }
    public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { throw namedParameters(); }
    public Ref getRef(String a0) throws SQLException { throw namedParameters(); }
    public Blob getBlob(String a0) throws SQLException { throw namedParameters(); }
    public Clob getClob(String a0) throws SQLException { throw namedParameters(); }
    public Array getArray(String a0) throws SQLException { throw namedParameters(); }
    public Date getDate(String a0, Calendar a1) throws SQLException { throw namedParameters(); }
    public Time getTime(String a0, Calendar a1) throws SQLException { throw namedParameters(); }
    public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { throw namedParameters(); }
    public URL getURL(String a0) throws SQLException { throw namedParameters(); }
    /**
     * Numbered getters for the JDBC 4 types take the same path of outParams() then outColumn(), so
     * a RowId, NClob, SQLXML or Reader comes straight from RS.
     */
    public RowId getRowId(int a0) throws SQLException { return outParams().getRowId(outColumn(a0)); }
    public RowId getRowId(String a0) throws SQLException { throw namedParameters(); }
    public void setRowId(String a0, RowId a1) throws SQLException { throw namedParameters(); }
    public void setNString(String a0, String a1) throws SQLException { throw namedParameters(); }
    public void setNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw namedParameters(); }
    public void setNClob(String a0, NClob a1) throws SQLException { throw namedParameters(); }
    public void setClob(String a0, Reader a1, long a2) throws SQLException { throw namedParameters(); }
    public void setBlob(String a0, InputStream a1, long a2) throws SQLException { throw namedParameters(); }
    public void setNClob(String a0, Reader a1, long a2) throws SQLException { throw namedParameters(); }
    public NClob getNClob(int a0) throws SQLException { return outParams().getNClob(outColumn(a0)); }
    public NClob getNClob(String a0) throws SQLException { throw namedParameters(); }
    public void setSQLXML(String a0, SQLXML a1) throws SQLException { throw namedParameters(); }
    public SQLXML getSQLXML(int a0) throws SQLException { return outParams().getSQLXML(outColumn(a0)); }
    public SQLXML getSQLXML(String a0) throws SQLException { throw namedParameters(); }
    public String getNString(int a0) throws SQLException { return outParams().getNString(outColumn(a0)); }
    public String getNString(String a0) throws SQLException { throw namedParameters(); }
    public Reader getNCharacterStream(int a0) throws SQLException { return outParams().getNCharacterStream(outColumn(a0)); }
    public Reader getNCharacterStream(String a0) throws SQLException { throw namedParameters(); }
    public Reader getCharacterStream(int a0) throws SQLException { return outParams().getCharacterStream(outColumn(a0)); }
    public Reader getCharacterStream(String a0) throws SQLException { throw namedParameters(); }
    public void setBlob(String a0, Blob a1) throws SQLException { throw namedParameters(); }
    public void setClob(String a0, Clob a1) throws SQLException { throw namedParameters(); }
    public void setAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw namedParameters(); }
    public void setBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw namedParameters(); }
    public void setCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw namedParameters(); }
    public void setAsciiStream(String a0, InputStream a1) throws SQLException { throw namedParameters(); }
    public void setBinaryStream(String a0, InputStream a1) throws SQLException { throw namedParameters(); }
    public void setCharacterStream(String a0, Reader a1) throws SQLException { throw namedParameters(); }
    public void setNCharacterStream(String a0, Reader a1) throws SQLException { throw namedParameters(); }
    public void setClob(String a0, Reader a1) throws SQLException { throw namedParameters(); }
    public void setBlob(String a0, InputStream a1) throws SQLException { throw namedParameters(); }
    public void setNClob(String a0, Reader a1) throws SQLException { throw namedParameters(); }
    /**
     * The conversion to the class a1 is done by RS.getObject(int, Class) on the mapped column.
     */
    public <T> T getObject(int a0, Class<T> a1) throws SQLException { return outParams().getObject(outColumn(a0), a1); }
    /**
     * The last of the by-name overloads; like the rest it throws before a0 or a1 is examined.
     */
    public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw namedParameters(); }
}
