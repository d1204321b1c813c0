package com.norsarel.teradata.jdbc_4.parcel;

/**
 * The server's description of one parameter marker of a prepared request: its type code, JDBC
 * type and name, precision, scale, nullability and mode (1 IN, 2 INOUT, 4 OUT).
 */
public class FullContentMetadataItem {
    /**
     * This is a plain holder: its fields are public and stay 0 or null until set.
     */
    public int tdType, jdbcType, precision, scale, nullable, mode;
    public String typeName, className;
}
