package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_4.ParameterSet;
import com.norsarel.teradata.jdbc_4.PreparedStatement;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The parameters of a prepared statement: the markers ('?') of its SQL, the row of values bound
 * to them, each one's DataInfo (type, length, scale, precision, significant digits), the null
 * bits, which are OUT parameters of a call, and the LOBs sent in chunks after the request.
 * Parameters are counted from 1.
 */
public class StatementParameters {
    /** The DataInfo of one parameter. */
    public static class DataInfoField {
        public int type, scale, precision, significantDigits;
        public long length;

        public int getType() { return type; }
        public long getLength() { return length; }
        public int getScale() { return scale; }
        public int getPrecision() { return precision; }
        public int getSignificantDigits() { return significantDigits; }
    }

    protected ConnectionOptions conOptions;
    protected TeraConnection con;
    private String sql;
    private final int numOfParams;
    private ParameterSet currentParamSet;
    private final DataInfoField[] fields;
    /**
     * One bit per parameter, highest bit first: parameter 1 is 0x80 of byte 0, and parameter 9 is
     * 0x80 of byte 1. Example: 10 parameters need (10 + 7) / 8 = 2 bytes.
     */
    private byte[] nullIndicatorBits;
    /**
     * Parameter number to the result column that holds its OUT value.
     */
    private final HashMap outParams = new HashMap();
    private int numOfOutOnlyParams;
    private TeraCallableStatement callableStatement;
    /**
     * LOB id to the stream or reader still to be sent. Ids start at 1 and are never reused,
     * because lastLobId only grows.
     */
    private final HashMap lobs = new HashMap();
    private int lastLobId;

    public StatementParameters(String sql, ConnectionOptions conOptions) {
        this.sql = sql;
        this.conOptions = conOptions;
        // The marker count is fixed here. setSql does not recount, so the field array and the null
        // bits keep this size for any later SQL.
        numOfParams = countMarkers(sql);
        fields = new DataInfoField[numOfParams];
        for (int i = 0; i < numOfParams; i++) fields[i] = new DataInfoField();
        nullIndicatorBits = new byte[(numOfParams + 7) / 8];
        currentParamSet = new ParameterSet(numOfParams, null);
    }

    /** The '?' of the SQL outside quotes and comments. */
    static int countMarkers(String sql) {
        int n = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                // i lands on the closing quote, and the loop's i++ then steps past it.
                i = end < 0 ? sql.length() : end;
            } else if (c == '-' && sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? sql.length() : end;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? sql.length() : end + 1;
            } else if (c == '?') {
                n++;
            }
        }
        return n;
    }

    public void setConnection(TeraConnection con) { this.con = con; }
    public String getSql() { return sql; }
    protected void setSql(String sql) { this.sql = sql; }
    public int getNumOfParams() { return numOfParams; }
    public ParameterSet getCurrentParamSet() { return currentParamSet; }
    public void setCurrentParamSet(ParameterSet set) { currentParamSet = set; }
    public DataInfoField getDataInfoField(int i) { return fields[i - 1]; }
    public int getColDataType(int i) { return fields[i - 1].type; }
    public long getColDataLength(int i) { return fields[i - 1].length; }
    public int getColPrecision(int i) { return fields[i - 1].precision; }
    public int getColScale(int i) { return fields[i - 1].scale; }
    public int getSignificantDigits(int i) { return fields[i - 1].significantDigits; }
    public void setColDataLength(int i, long length) { fields[i - 1].length = length; }
    public void setColPrecision(int i, int precision) { fields[i - 1].precision = precision; }
    public void setColScale(int i, int scale) { fields[i - 1].scale = scale; }
    public void setSignificantDigits(int i, int digits) { fields[i - 1].significantDigits = digits; }

    /** A parameter number outside 1 to the number of markers is refused (TJ169). */
    public void verify(int i) throws SQLException {
        if (i < 1 || i > numOfParams)
            throw ErrorFactory.makeDriverJDBCException("TJ169", Integer.toString(i));
    }

    public void setParameter(int i, Object value, byte[] bytes, int type) {
        setParameter(i, value, bytes, type, 0, 0);
    }

    public void setParameter(int i, Object value, byte[] bytes, int type, int precision) {
        setParameter(i, value, bytes, type, precision, 0);
    }

    public void setParameter(int i, Object value, byte[] bytes, int type, int precision, int scale) {
        currentParamSet.getPreparedParameter(i).setNewValues(value, bytes, type, false, precision, scale);
        fields[i - 1].type = type;
        // Matches 484 and 485 only, since the low bit is ignored. Only these two types store
        // precision and scale in the DataInfo.
        if ((type & ~1) == 484) {
            fields[i - 1].precision = precision;
            fields[i - 1].scale = scale;
        }
        // Binding a value clears the parameter's null bit. Example: parameter 10 clears 0x40 of
        // byte 1.
        nullIndicatorBits[(i - 1) / 8] &= (byte) ~(0x80 >> ((i - 1) % 8));
    }

    /** A NULL of the given type, sent as the bytes of a value of that type. */
    public void setParameter(int i, byte[] bytes, int type, boolean isNull) {
        // Unlike the other setParameter forms, this one leaves the null bit alone and keeps the
        // DataInfo's precision and scale. setNullValue sets the bit separately.
        currentParamSet.getPreparedParameter(i).setNewValues(null, bytes, type, isNull, fields[i - 1].precision, fields[i - 1].scale);
        fields[i - 1].type = type;
    }

    public void setNullValue(int i) {
        // Only the bit is set; the bound value and its bytes are left as they are.
        nullIndicatorBits[(i - 1) / 8] |= (byte) (0x80 >> ((i - 1) % 8));
    }

    /** The fraction digits of a timestamp parameter. */
    public void setParameterPrecision(int i, int precision) {
        fields[i - 1].precision = precision;
        currentParamSet.getPreparedParameter(i).setPrec(precision);
    }

    public void clearParameters() {
        for (int i = 1; i <= numOfParams; i++)
            currentParamSet.getPreparedParameter(i).clear();
        clearNullIndicatorBits();
    }

    public void clearNullIndicatorBits() {
        nullIndicatorBits = new byte[nullIndicatorBits.length];
    }

    /**
     * A copy, so callers cannot change the bits held here.
     */
    public byte[] getNullIndicatorBits() { return nullIndicatorBits.clone(); }

    /** Sets the null bits from the values of the set. */
    public void recalculateNullIndicatorBits(ParameterSet set) {
        // The bits are rebuilt from nothing, so a parameter that was NULL in an earlier row but
        // not in this set loses its bit.
        clearNullIndicatorBits();
        for (int i = 1; i <= numOfParams; i++)
            if (set.getPreparedParameter(i).isNullValue()) setNullValue(i);
    }

    /** The SQL to send; all IN parameters must be bound. */
    public String buildStatement() throws SQLException {
        return buildStatement(null);
    }

    protected String buildStatement(PreparedStatement preparedStatement) throws SQLException {
        // 0 means no parameter is unbound; any other number is reported in TJ184.
        int unset = currentParamSet.getUnsetParameter();
        if (unset != 0)
            throw ErrorFactory.makeDriverJDBCException("TJ184", unset);
        // The SQL is returned with its markers; values are not written into the text.
        return sql;
    }

    // OUT parameters of a call

    public void setCallableStatement(TeraCallableStatement callableStatement) { this.callableStatement = callableStatement; }

    public void initOutputParameters() {
        outParams.clear();
        numOfOutOnlyParams = 0;
    }

    /** Marks parameter i OUT (3), or INOUT (2) when it has an IN value. */
    public void registerOutParameter(int i, int sqlType) throws SQLException {
        verify(i);
        com.norsarel.teradata.PreparedParameter p = currentParamSet.getPreparedParameter(i);
        // The mode depends on call order. A value bound before registering makes the parameter
        // INOUT. Registering first and binding later leaves it OUT, because setting a value never
        // changes the mode.
        p.setParamType(p.isSet() ? 2 : 3);
    }

    /** Counts the OUT-only parameters, which the server fills without a value sent. */
    protected void setOutOnlyParams() {
        numOfOutOnlyParams = 0;
        for (int i = 1; i <= numOfParams; i++)
            if (currentParamSet.getParamType(i) == 3) numOfOutOnlyParams++;
    }

    /** A server that takes no OUT arguments gets a NULL for each OUT-only parameter. */
    protected void replaceOutParams() {
        for (int i = 1; i <= numOfParams; i++)
            if (currentParamSet.getParamType(i) == 3 && !currentParamSet.getPreparedParameter(i).isSet()) {
                // Bound as 4 zero bytes of type 497 with its null bit set; the mode stays 3.
                setParameter(i, new byte[4], 497, true);
                setNullValue(i);
            }
    }

    public int getNumOfOutOnlyParams() { return numOfOutOnlyParams; }
    protected void setOutParam(int i, int column) { outParams.put(Integer.valueOf(i), Integer.valueOf(column)); }

    /** The result column that holds OUT parameter i, 0 when it has none. */
    protected int getOutParam(int i) {
        Integer column = (Integer) outParams.get(Integer.valueOf(i));
        return column == null ? 0 : column.intValue();
    }

    /** Parameter i must be registered OUT or INOUT (TJ169 otherwise). */
    protected int verifyOutParam(int i) throws SQLException {
        verify(i);
        int type = currentParamSet.getParamType(i);
        // Gives the same TJ169 as a number out of range.
        if (type != 2 && type != 3)
            throw ErrorFactory.makeDriverJDBCException("TJ169", Integer.toString(i));
        // May be 0 when no result column was mapped for this parameter.
        return getOutParam(i);
    }

    // LOBs sent in chunks after the request

    public int addLob(InputStream in, long length) {
        // The length is not kept; the stream is read in chunks until it ends.
        lobs.put(Integer.valueOf(++lastLobId), in);
        return lastLobId;
    }

    public int addLob(Reader in, long length) {
        lobs.put(Integer.valueOf(++lastLobId), in);
        return lastLobId;
    }

    /** "N" once LOB lobId has nothing left to send, else "Y". */
    public String lobData(int lobId, int chunkSize) throws SQLException {
        Object lob = lobs.get(Integer.valueOf(lobId));
        try {
            if (lob instanceof InputStream) {
                InputStream in = (InputStream) lob;
                // A stream that cannot mark is wrapped, and the wrapper replaces it in the map.
                // This way the byte peeked here is read again by getLobData.
                if (!in.markSupported()) lobs.put(Integer.valueOf(lobId), in = new java.io.BufferedInputStream(in));
                // Mark, read and reset peek at one byte and leave the stream where it was.
                in.mark(1);
                boolean more = in.read() >= 0;
                in.reset();
                return more ? "Y" : "N";
            }
            if (lob instanceof Reader) {
                Reader in = (Reader) lob;
                if (!in.markSupported()) lobs.put(Integer.valueOf(lobId), in = new java.io.BufferedReader(in));
                in.mark(1);
                boolean more = in.read() >= 0;
                in.reset();
                return more ? "Y" : "N";
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        // An unknown id, or a source that is neither stream nor reader, has nothing to send.
        return "N";
    }

    /** The next chunk of LOB lobId, empty at its end; text goes in the connection's encoding. */
    public byte[] getLobData(int lobId, int chunkSize) throws SQLException {
        Object lob = lobs.get(Integer.valueOf(lobId));
        try {
            if (lob instanceof InputStream) {
                byte[] b = new byte[chunkSize];
                int n = ((InputStream) lob).read(b);
                // A read may return fewer than chunkSize bytes, so the chunk is cut to what came
                // back. The end gives an empty array.
                return n <= 0 ? new byte[0] : java.util.Arrays.copyOf(b, n);
            }
            if (lob instanceof Reader) {
                char[] c = new char[chunkSize];
                int n = ((Reader) lob).read(c);
                // chunkSize counts chars here, so in a multi-byte encoding the chunk can be longer
                // than chunkSize bytes. An unknown encoding name raises
                // UnsupportedEncodingException, an IOException, and so comes out as SQLException.
                return n <= 0 ? new byte[0] : new String(c, 0, n).getBytes(conOptions.getURLParams().getJavaEnCoding());
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        return new byte[0];
    }
}
