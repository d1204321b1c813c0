package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_4.util.ByteConverter;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * One parameter of a prepared statement: its value, the bytes that carry it in a data parcel, its
 * type code, whether it is NULL, its precision and scale, and its mode (1 IN, 2 INOUT, 3 OUT).
 */
public class PreparedParameter {
    private int paramType;
    private Object value;
    /**
     * Never null: a null given to setNewValues becomes an empty array, so getLength is 0 when
     * there is no data.
     */
    private byte[] bytes = new byte[0];
    private int sqlType, prec, scale;
    private boolean nullValue, set;

    public PreparedParameter(int paramType) {
        this.paramType = paramType;
    }

    /** A copy of other, for the next row of a batch. */
    public PreparedParameter(PreparedParameter other) {
        this(other.paramType);
        setNewValues(other.value, other.bytes, other.sqlType, other.nullValue, other.prec, other.scale);
        // set is copied after setNewValues, which would otherwise mark the copy set even when
        // other was not.
        set = other.set;
    }

    public void setNewValues(Object value, byte[] bytes, int sqlType, boolean nullValue, int prec, int scale) {
        this.value = value;
        this.bytes = bytes == null ? new byte[0] : bytes;
        this.sqlType = sqlType;
        this.nullValue = nullValue;
        this.prec = prec;
        this.scale = scale;
        // Any value, NULL included, counts as bound once this has run.
        set = true;
    }

    /** Forgets the value; the mode stays. */
    public void clear() {
        value = null;
        bytes = new byte[0];
        // Both flags drop, so the parameter counts as unbound again. Its type, precision and scale
        // keep their old values.
        nullValue = set = false;
    }

    public boolean isSet() { return set; }
    public Object getValue() { return value; }
    public byte[] getBytes() { return bytes; }
    public int getLength() { return bytes.length; }
    public int getSqlType() { return sqlType; }
    public boolean isNullValue() { return nullValue; }
    /**
     * A NULL also counts as a bound value.
     */
    public void setNullValue(boolean nullValue) { this.nullValue = nullValue; set = true; }
    public int getPrec() { return prec; }
    public void setPrec(int prec) { this.prec = prec; }
    public int getScale() { return scale; }
    public int getParamType() { return paramType; }
    public void setParamType(int paramType) { this.paramType = paramType; }

    /** Rescales the unscaled decimal value to newScale digits, keeping its byte size. */
    public void resetDecimal(int newScale) {
        BigDecimal v = ComUtil.adjustScale((BigDecimal) value, scale, newScale);
        // Only the old byte length chooses the form. 16 bytes stay 16 bytes; any other length
        // becomes 8 bytes from longValue, which drops any fraction.
        bytes = bytes.length == 16 ? ByteConverter.bigIntToByteArray(v.toBigInteger(), 16) : ByteConverter.putLong(v.longValue());
        value = v;
        scale = newScale;
    }

    /** Writes the timestamp text again with precision fraction digits. */
    public void resetTimestamp(int precision, String encoding) throws java.sql.SQLException {
        // Timestamp.toString always has a dot and at least one fraction digit, so dot is always
        // found.
        String s = ((Timestamp) value).toString();
        int dot = s.lastIndexOf('.');
        // The fraction is padded with zeros, then cut to precision digits; precision is taken as 0
        // to 9. Example: fraction "5" at precision 3 gives "500", and precision 0 drops the dot as
        // well.
        String fraction = (s.substring(dot + 1) + "000000000").substring(0, precision);
        s = s.substring(0, dot) + (precision > 0 ? "." + fraction : "");
        try {
            // The encoding is a Java charset name; an unknown one comes out as SQLException.
            bytes = s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new java.sql.SQLException(e);
        }
        prec = precision;
    }
}
