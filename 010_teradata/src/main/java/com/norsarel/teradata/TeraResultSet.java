/*
 * Wraps a driver-level result set and exposes it as a read-only JDBC ResultSet. Cursor movement
 * and metadata calls pass straight to the wrapped set through rows(), which refuses every call
 * once close() has run. All value getters funnel into getObject(int) and then convert, most
 * numeric ones through decimal(). The label-based overloads first resolve the label with
 * findColumn. setParams ties the object to a gateway request and clears the closed flag. Every
 * update method, and each unsupported getter, throws before touching the rows.
 */
package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The JDBC result set: reads the rows of a driver result set (jdbc_4.ResultSet) and converts
 * their values to the type asked for. It is read-only; without rows it is empty.
 */
public class TeraResultSet implements java.sql.ResultSet {
    /**
     * The rows being read. Null until setResultSet; rows() then substitutes a driver result set
     * with no source, so calls never dereference null.
     */
    protected com.norsarel.teradata.jdbc_4.ResultSet rs;
    /**
     * Returned as-is by getStatement, which may therefore give null if neither setParams nor
     * setTeraStatement ran.
     */
    protected TeraStatement statement;
    private boolean metadataRS;
    /**
     * Set by close() and cleared again by setParams. Only rows() checks it, so getters that don't
     * reach rows(), such as getConcurrency or getHoldability, keep answering after close.
     */
    private boolean closed;
    /** Rows that next() reads at most, 0 for all. */
    int maxRows;

    // What the gateway (ComSvcs, TeraStatement) hands in: the column descriptions, the last row's
    // layout and data, and LOB data.
    int ColumnCount;
    java.util.Vector<String> ColNames, ColLabel, ColTypes, ColFormat, ColPrec, ColScale;
    int[] ColJavaTypes;
    ResultSetMetaData RSMD;
    byte[] rowInfo, rowData, lobData;
    private ComSvcs link;
    private String sessionId, statementId;
    private int execType;

    /** Ties the result set to the gateway request whose rows it holds. */
    void setParams(ComSvcs link, TeraStatement statement, String sessionId, String statementId, int execType) {
        // Besides storing the request's identifiers, this reopens the result set by clearing the
        // closed flag.
        this.link = link;
        this.statement = statement;
        this.sessionId = sessionId;
        this.statementId = statementId;
        this.execType = execType;
        closed = false;
    }

    public void setResultSet(com.norsarel.teradata.jdbc_4.ResultSet rs) {
        this.rs = rs;
    }

    public void setTeraStatement(TeraStatement statement) {
        this.statement = statement;
    }

    /** Marks a result set that the driver built to answer a DatabaseMetaData call. */
    public void setMetadataRS(boolean metadataRS) {
        this.metadataRS = metadataRS;
    }

    public boolean isMetadataRS() {
        return metadataRS;
    }

    /**
     * Every cursor and value call passes through here, so this is the single place where a closed
     * result set is refused, with SQLState HY010.
     */
    private com.norsarel.teradata.jdbc_4.ResultSet rows() throws SQLException {
        if (closed)
            throw new SQLException(driverError() + "the result set is closed", "HY010");
        if (rs == null)
            rs = com.norsarel.teradata.jdbc_4.ResultSet.createResultSet(null, null, new com.norsarel.teradata.jdbc_4.logging.Log(toString()));
        return rs;
    }

    private static String driverError() {
        return com.norsarel.teradata.jdbc_4.util.Errors.DRIVER_ERROR;
    }

    private static SQLException readOnly() {
        return new SQLFeatureNotSupportedException(driverError() + "the result set is read-only");
    }

    private static SQLException notSupported(String what) {
        return new SQLFeatureNotSupportedException(driverError() + what + " is not supported");
    }

    /**
     * The maxRows cap is checked before moving. For example, with maxRows 2, after the second row
     * getRow() is 2, 2 < 2 fails, and next() returns false without advancing. With 0 the cap is
     * off and only the wrapped set decides.
     */
    public boolean next() throws SQLException { return (maxRows == 0 || rows().getRow() < maxRows) && rows().next(); }
    public boolean previous() throws SQLException { return rows().previous(); }
    public boolean absolute(int row) throws SQLException { return rows().absolute(row); }
    public boolean relative(int rows) throws SQLException { return rows().relative(rows); }
    public boolean first() throws SQLException { return rows().first(); }
    public boolean last() throws SQLException { return rows().last(); }
    public void beforeFirst() throws SQLException { rows().beforeFirst(); }
    public void afterLast() throws SQLException { rows().afterLast(); }
    public boolean isBeforeFirst() throws SQLException { return rows().isBeforeFirst(); }
    public boolean isAfterLast() throws SQLException { return rows().isAfterLast(); }
    public boolean isFirst() throws SQLException { return rows().isFirst(); }
    public boolean isLast() throws SQLException { return rows().isLast(); }
    public int getRow() throws SQLException { return rows().getRow(); }
    public void refreshRow() throws SQLException { rows().refreshRow(); }
    public int getType() throws SQLException { return rows().getType(); }
    public int getConcurrency() { return CONCUR_READ_ONLY; }
    public int getFetchDirection() throws SQLException { return rows().getFetchDirection(); }
    public void setFetchDirection(int direction) throws SQLException { rows().setFetchDirection(direction); }
    public int getFetchSize() throws SQLException { return rows().getFetchSize(); }
    public void setFetchSize(int size) throws SQLException { rows().setFetchSize(size); }
    /**
     * Reports on the last value read from the wrapped set, so it means something only after a
     * getter has read a column.
     */
    public boolean wasNull() throws SQLException { return rows().wasNull(); }
    /**
     * May be null; findColumn and getObject both allow for that case.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return rows().getMetaData(); }
    public Statement getStatement() { return statement; }
    public SQLWarning getWarnings() { return null; }
    public void clearWarnings() { }
    public int getHoldability() { return CLOSE_CURSORS_AT_COMMIT; }
    public boolean isClosed() { return closed; }
    public boolean rowUpdated() { return false; }
    public boolean rowInserted() { return false; }
    public boolean rowDeleted() { return false; }
    public void insertRow() throws SQLException { throw readOnly(); }
    public void deleteRow() throws SQLException { throw readOnly(); }
    public void cancelRowUpdates() throws SQLException { throw readOnly(); }
    public void moveToInsertRow() throws SQLException { throw readOnly(); }
    public void moveToCurrentRow() throws SQLException { throw readOnly(); }
    public String getCursorName() throws SQLException { throw notSupported("getCursorName"); }

    /**
     * The wrapped set is closed at most once. A second close, or a close with no rows ever set,
     * only sets the flag.
     */
    public void close() throws SQLException {
        if (!closed && rs != null)
            rs.close();
        closed = true;
    }

    /** The 1-based number of the column with this label (or name), ignoring case. */
    public int findColumn(String label) throws SQLException {
        // Goes through getMetaData, so a closed result set throws here before any label is
        // compared.
        ResultSetMetaData md = getMetaData();
        // Columns are scanned from 1 upward, and each column's label is tried before its name.
        // With duplicate labels the lowest-numbered column wins. When metadata is null the loop
        // never runs and the label is reported as unknown.
        for (int i = 1; md != null && i <= md.getColumnCount(); i++)
            if (md.getColumnLabel(i).equalsIgnoreCase(label) || md.getColumnName(i).equalsIgnoreCase(label))
                return i;
        // Reached on no match, so an unknown label fails with TJ127 rather than a not-supported or
        // read-only error.
        throw ErrorFactory.makeDriverJDBCException("TJ127", label);
    }

    public Object getObject(int column) throws SQLException {
        ResultSetMetaData md = getMetaData();
        // The range check runs only when metadata exists. Column 0, or column 4 of a three-column
        // set, fails with TJ127 before the row is read.
        if (md != null && (column < 1 || column > md.getColumnCount()))
            throw ErrorFactory.makeDriverJDBCException("TJ127", Integer.toString(column));
        return rows().getObject(column);
    }

    /**
     * Common numeric path for every number getter and getBoolean. Null stays null, a BigDecimal
     * passes through, and a Boolean becomes 1 or 0. Anything else is parsed from its trimmed text,
     * so " 12.50 " gives 12.50, while "abc" or a Double NaN ("NaN") gives SQLException 22018.
     */
    private BigDecimal decimal(int column) throws SQLException {
        Object o = getObject(column);
        try {
            if (o == null) return null;
            if (o instanceof BigDecimal) return (BigDecimal) o;
            if (o instanceof Boolean) return ((Boolean) o).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException(driverError() + "column " + column + " value '" + o + "' is not a number", "22018");
        }
    }

    public String getString(int column) throws SQLException {
        Object o = getObject(column);
        // Binary values are rendered through ComUtil.toHexString instead of their array identity
        // string.
        if (o instanceof byte[]) return ComUtil.toHexString((byte[]) o);
        // toPlainString avoids exponent form, so a value of 1E+3 is returned as "1000".
        if (o instanceof BigDecimal) return ((BigDecimal) o).toPlainString();
        return o == null ? null : o.toString();
    }

    public boolean getBoolean(int column) throws SQLException {
        Object o = getObject(column);
        // A string is true only for "true" in any case or for "1", after trimming. "yes" and "2"
        // both give false.
        if (o instanceof String) return ((String) o).trim().equalsIgnoreCase("true") || ((String) o).trim().equals("1");
        // A non-string is read a second time through decimal(). SQL null gives false and any
        // nonzero number gives true. A value whose text is not numeric, such as a date, throws
        // 22018.
        return o != null && decimal(column).signum() != 0;
    }

    /**
     * SQL null becomes 0 here and in the following getters, so callers must use wasNull to tell it
     * apart. Narrowing follows BigDecimal: the fraction is dropped and the high bits are lost, so
     * 12.9 gives 12 through getInt and 300 gives 44 through getByte.
     */
    public byte getByte(int column) throws SQLException { BigDecimal d = decimal(column); return d == null ? 0 : d.byteValue(); }
    public short getShort(int column) throws SQLException { BigDecimal d = decimal(column); return d == null ? 0 : d.shortValue(); }
    public int getInt(int column) throws SQLException { BigDecimal d = decimal(column); return d == null ? 0 : d.intValue(); }
    public long getLong(int column) throws SQLException { BigDecimal d = decimal(column); return d == null ? 0 : d.longValue(); }
    public float getFloat(int column) throws SQLException { BigDecimal d = decimal(column); return d == null ? 0 : d.floatValue(); }
    public double getDouble(int column) throws SQLException { BigDecimal d = decimal(column); return d == null ? 0 : d.doubleValue(); }
    public BigDecimal getBigDecimal(int column) throws SQLException { return decimal(column); }

    public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
        BigDecimal d = decimal(column);
        // Rounds half up to the requested scale, so 2.345 with scale 2 gives 2.35 and 2.344 gives
        // 2.34.
        return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    public byte[] getBytes(int column) throws SQLException {
        Object o = getObject(column);
        // Non-binary values are encoded with the platform default charset, so the same string can
        // yield different bytes on different machines.
        return o == null ? null : o instanceof byte[] ? (byte[]) o : o.toString().getBytes();
    }

    public Date getDate(int column) throws SQLException {
        Object o = getObject(column);
        // A java.sql.Date is returned unchanged. Other java.util.Date values, Timestamp among
        // them, keep their full millisecond instant, time of day included.
        if (o == null || o instanceof Date) return (Date) o;
        if (o instanceof java.util.Date) return new Date(((java.util.Date) o).getTime());
        // Text must be in Date.valueOf's year-month-day form. Any other form makes Date.valueOf
        // throw IllegalArgumentException, which is not wrapped in SQLException.
        return Date.valueOf(o.toString().trim());
    }

    public Time getTime(int column) throws SQLException {
        Object o = getObject(column);
        if (o == null || o instanceof Time) return (Time) o;
        if (o instanceof java.util.Date) return new Time(((java.util.Date) o).getTime());
        // Text must be in Time.valueOf's hh:mm:ss form.
        return Time.valueOf(o.toString().trim());
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        Object o = getObject(column);
        if (o == null || o instanceof Timestamp) return (Timestamp) o;
        if (o instanceof java.util.Date) return new Timestamp(((java.util.Date) o).getTime());
        // Text must be in Timestamp.valueOf's form, date then time with optional fractional
        // seconds.
        return Timestamp.valueOf(o.toString().trim());
    }

    public Date getDate(int column, Calendar cal) throws SQLException {
        Date d = getDate(column);
        // A null value or a null calendar returns the plain value with no zone shift.
        return d == null || cal == null ? d : new Date(inZone(d, cal));
    }

    public Time getTime(int column, Calendar cal) throws SQLException {
        Time t = getTime(column);
        return t == null || cal == null ? t : new Time(inZone(t, cal));
    }

    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
        Timestamp ts = getTimestamp(column);
        if (ts == null || cal == null) return ts;
        Timestamp r = new Timestamp(inZone(ts, cal));
        // inZone keeps only milliseconds, so the original nanos are copied back to preserve
        // fractional seconds finer than a millisecond.
        r.setNanos(ts.getNanos());
        return r;
    }

    /** The instant at which the wall-clock fields of d, read in the default zone, fall in cal's zone. */
    private static long inZone(java.util.Date d, Calendar cal) {
        // Example: with a default zone of UTC and cal at UTC+2, a value that reads 10:00 in UTC
        // maps to the instant when it is 10:00 at UTC+2, which is two hours earlier.
        Calendar local = Calendar.getInstance();
        local.setTime(d);
        // Works on a clone so the caller's calendar is left unchanged. clear() stops any fields
        // already set in cal from leaking into the result.
        Calendar c = (Calendar) cal.clone();
        c.clear();
        // The era is copied so that years before year 1 keep their sign.
        c.set(Calendar.ERA, local.get(Calendar.ERA));
        c.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, local.get(Calendar.MILLISECOND));
        return c.getTimeInMillis();
    }

    /**
     * Built on getBytes, so text columns arrive as default-charset bytes.
     */
    public InputStream getBinaryStream(int column) throws SQLException {
        byte[] b = getBytes(column);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public InputStream getAsciiStream(int column) throws SQLException {
        String s = getString(column);
        // US_ASCII encoding replaces each non-ASCII character with '?'.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    public InputStream getUnicodeStream(int column) throws SQLException {
        String s = getString(column);
        // UTF-16BE gives two bytes per character, high byte first.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.UTF_16BE));
    }

    public Reader getCharacterStream(int column) throws SQLException {
        // Built on getString, so a binary column is read as its hex text.
        String s = getString(column);
        return s == null ? null : new StringReader(s);
    }

    public Reader getNCharacterStream(int column) throws SQLException { return getCharacterStream(column); }
    public String getNString(int column) throws SQLException { return getString(column); }
    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException { return getObject(column); }

    /**
     * Each boxed type is read through its primitive getter, which turns SQL null into 0 or false.
     */
    public <T> T getObject(int column, Class<T> type) throws SQLException {
        Object o;
        if (type == String.class) o = getString(column);
        else if (type == Integer.class) o = getInt(column);
        else if (type == Long.class) o = getLong(column);
        else if (type == Short.class) o = getShort(column);
        else if (type == Byte.class) o = getByte(column);
        else if (type == Double.class) o = getDouble(column);
        else if (type == Float.class) o = getFloat(column);
        else if (type == Boolean.class) o = getBoolean(column);
        else if (type == BigDecimal.class) o = getBigDecimal(column);
        else if (type == Date.class) o = getDate(column);
        else if (type == Time.class) o = getTime(column);
        else if (type == Timestamp.class) o = getTimestamp(column);
        else if (type == byte[].class) o = getBytes(column);
        else o = getObject(column);
        // wasNull turns those zeros back into null; for example, a NULL column read as Integer
        // gives null rather than 0. Types not listed fall back to getObject, and type.cast throws
        // ClassCastException when the stored value is of another class.
        return wasNull() ? null : type.cast(o);
    }

    /**
     * These throw whatever the column, and even after close, because they never reach rows().
     */
    public Ref getRef(int column) throws SQLException { throw notSupported("getRef"); }
    public Blob getBlob(int column) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(int column) throws SQLException { throw notSupported("getClob"); }
    public Array getArray(int column) throws SQLException { throw notSupported("getArray"); }
    public URL getURL(int column) throws SQLException { throw notSupported("getURL"); }
    public RowId getRowId(int column) throws SQLException { throw notSupported("getRowId"); }
    public NClob getNClob(int column) throws SQLException { throw notSupported("getNClob"); }
    public SQLXML getSQLXML(int column) throws SQLException { throw notSupported("getSQLXML"); }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only types this object already is can be unwrapped; it wraps no other object.
        if (iface.isInstance(this)) return iface.cast(this);
        throw notSupported("unwrap to " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

    // Columns named by their label
    public String getString(String a0) throws SQLException { return getString(findColumn(a0)); }
    /**
     * Like every label overload, this resolves the label first. An unknown label therefore fails
     * with TJ127 even for getRef or getBlob, which would otherwise report not-supported.
     */
    public boolean getBoolean(String a0) throws SQLException { return getBoolean(findColumn(a0)); }
    public byte getByte(String a0) throws SQLException { return getByte(findColumn(a0)); }
    public short getShort(String a0) throws SQLException { return getShort(findColumn(a0)); }
    public int getInt(String a0) throws SQLException { return getInt(findColumn(a0)); }
    public long getLong(String a0) throws SQLException { return getLong(findColumn(a0)); }
    public float getFloat(String a0) throws SQLException { return getFloat(findColumn(a0)); }
    public double getDouble(String a0) throws SQLException { return getDouble(findColumn(a0)); }
    public BigDecimal getBigDecimal(String a0, int a1) throws SQLException { return getBigDecimal(findColumn(a0), a1); }
    public byte[] getBytes(String a0) throws SQLException { return getBytes(findColumn(a0)); }
    public Date getDate(String a0) throws SQLException { return getDate(findColumn(a0)); }
    public Time getTime(String a0) throws SQLException { return getTime(findColumn(a0)); }
    public Timestamp getTimestamp(String a0) throws SQLException { return getTimestamp(findColumn(a0)); }
    public InputStream getAsciiStream(String a0) throws SQLException { return getAsciiStream(findColumn(a0)); }
    public InputStream getUnicodeStream(String a0) throws SQLException { return getUnicodeStream(findColumn(a0)); }
    public InputStream getBinaryStream(String a0) throws SQLException { return getBinaryStream(findColumn(a0)); }
    public Object getObject(String a0) throws SQLException { return getObject(findColumn(a0)); }
    public Reader getCharacterStream(String a0) throws SQLException { return getCharacterStream(findColumn(a0)); }
    public BigDecimal getBigDecimal(String a0) throws SQLException { return getBigDecimal(findColumn(a0)); }
    public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { return getObject(findColumn(a0), a1); }
    public Ref getRef(String a0) throws SQLException { return getRef(findColumn(a0)); }
    public Blob getBlob(String a0) throws SQLException { return getBlob(findColumn(a0)); }
    public Clob getClob(String a0) throws SQLException { return getClob(findColumn(a0)); }
    public Array getArray(String a0) throws SQLException { return getArray(findColumn(a0)); }
    public Date getDate(String a0, Calendar a1) throws SQLException { return getDate(findColumn(a0), a1); }
    public Time getTime(String a0, Calendar a1) throws SQLException { return getTime(findColumn(a0), a1); }
    public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { return getTimestamp(findColumn(a0), a1); }
    public URL getURL(String a0) throws SQLException { return getURL(findColumn(a0)); }
    public RowId getRowId(String a0) throws SQLException { return getRowId(findColumn(a0)); }
    public NClob getNClob(String a0) throws SQLException { return getNClob(findColumn(a0)); }
    public SQLXML getSQLXML(String a0) throws SQLException { return getSQLXML(findColumn(a0)); }
    public String getNString(String a0) throws SQLException { return getNString(findColumn(a0)); }
    public Reader getNCharacterStream(String a0) throws SQLException { return getNCharacterStream(findColumn(a0)); }
    public <T> T getObject(String a0, Class<T> a1) throws SQLException { return getObject(findColumn(a0), a1); }

    // Updates: the result set is read-only
    public void updateNull(int a0) throws SQLException { throw readOnly(); }
    /**
     * Every update method throws whatever its arguments are, open or closed, because the result
     * set accepts no changes.
     */
    public void updateBoolean(int a0, boolean a1) throws SQLException { throw readOnly(); }
    public void updateByte(int a0, byte a1) throws SQLException { throw readOnly(); }
    public void updateShort(int a0, short a1) throws SQLException { throw readOnly(); }
    public void updateInt(int a0, int a1) throws SQLException { throw readOnly(); }
    public void updateLong(int a0, long a1) throws SQLException { throw readOnly(); }
    public void updateFloat(int a0, float a1) throws SQLException { throw readOnly(); }
    public void updateDouble(int a0, double a1) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(int a0, BigDecimal a1) throws SQLException { throw readOnly(); }
    public void updateString(int a0, String a1) throws SQLException { throw readOnly(); }
    public void updateBytes(int a0, byte[] a1) throws SQLException { throw readOnly(); }
    public void updateDate(int a0, Date a1) throws SQLException { throw readOnly(); }
    public void updateTime(int a0, Time a1) throws SQLException { throw readOnly(); }
    public void updateTimestamp(int a0, Timestamp a1) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int a0, InputStream a1, int a2) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int a0, InputStream a1, int a2) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int a0, Reader a1, int a2) throws SQLException { throw readOnly(); }
    public void updateObject(int a0, Object a1, int a2) throws SQLException { throw readOnly(); }
    public void updateObject(int a0, Object a1) throws SQLException { throw readOnly(); }
    public void updateNull(String a0) throws SQLException { throw readOnly(); }
    public void updateBoolean(String a0, boolean a1) throws SQLException { throw readOnly(); }
    public void updateByte(String a0, byte a1) throws SQLException { throw readOnly(); }
    public void updateShort(String a0, short a1) throws SQLException { throw readOnly(); }
    public void updateInt(String a0, int a1) throws SQLException { throw readOnly(); }
    public void updateLong(String a0, long a1) throws SQLException { throw readOnly(); }
    public void updateFloat(String a0, float a1) throws SQLException { throw readOnly(); }
    public void updateDouble(String a0, double a1) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(String a0, BigDecimal a1) throws SQLException { throw readOnly(); }
    public void updateString(String a0, String a1) throws SQLException { throw readOnly(); }
    public void updateBytes(String a0, byte[] a1) throws SQLException { throw readOnly(); }
    public void updateDate(String a0, Date a1) throws SQLException { throw readOnly(); }
    public void updateTime(String a0, Time a1) throws SQLException { throw readOnly(); }
    public void updateTimestamp(String a0, Timestamp a1) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw readOnly(); }
    public void updateObject(String a0, Object a1, int a2) throws SQLException { throw readOnly(); }
    public void updateObject(String a0, Object a1) throws SQLException { throw readOnly(); }
    public void updateRow() throws SQLException { throw readOnly(); }
    public void updateRef(int a0, Ref a1) throws SQLException { throw readOnly(); }
    public void updateRef(String a0, Ref a1) throws SQLException { throw readOnly(); }
    public void updateBlob(int a0, Blob a1) throws SQLException { throw readOnly(); }
    public void updateBlob(String a0, Blob a1) throws SQLException { throw readOnly(); }
    public void updateClob(int a0, Clob a1) throws SQLException { throw readOnly(); }
    public void updateClob(String a0, Clob a1) throws SQLException { throw readOnly(); }
    public void updateArray(int a0, Array a1) throws SQLException { throw readOnly(); }
    public void updateArray(String a0, Array a1) throws SQLException { throw readOnly(); }
    public void updateRowId(int a0, RowId a1) throws SQLException { throw readOnly(); }
    public void updateRowId(String a0, RowId a1) throws SQLException { throw readOnly(); }
    public void updateNString(int a0, String a1) throws SQLException { throw readOnly(); }
    public void updateNString(String a0, String a1) throws SQLException { throw readOnly(); }
    public void updateNClob(int a0, NClob a1) throws SQLException { throw readOnly(); }
    public void updateNClob(String a0, NClob a1) throws SQLException { throw readOnly(); }
    public void updateSQLXML(int a0, SQLXML a1) throws SQLException { throw readOnly(); }
    public void updateSQLXML(String a0, SQLXML a1) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    public void updateBlob(int a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    public void updateBlob(String a0, InputStream a1, long a2) throws SQLException { throw readOnly(); }
    public void updateClob(int a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    public void updateClob(String a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    public void updateNClob(int a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    public void updateNClob(String a0, Reader a1, long a2) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int a0, Reader a1) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String a0, Reader a1) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int a0, InputStream a1) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int a0, InputStream a1) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int a0, Reader a1) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String a0, InputStream a1) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String a0, InputStream a1) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String a0, Reader a1) throws SQLException { throw readOnly(); }
    public void updateBlob(int a0, InputStream a1) throws SQLException { throw readOnly(); }
    public void updateBlob(String a0, InputStream a1) throws SQLException { throw readOnly(); }
    public void updateClob(int a0, Reader a1) throws SQLException { throw readOnly(); }
    public void updateClob(String a0, Reader a1) throws SQLException { throw readOnly(); }
    public void updateNClob(int a0, Reader a1) throws SQLException { throw readOnly(); }
    public void updateNClob(String a0, Reader a1) throws SQLException { throw readOnly(); }
}
