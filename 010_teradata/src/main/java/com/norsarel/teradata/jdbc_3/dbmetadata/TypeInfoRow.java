/*
 * Holds one getTypeInfo row as immutable values given to the constructor. Numeric columns are
 * stored as int and boxed on each read, several of them narrowed to Short. CASE_SENSITIVE becomes
 * true for any nonzero value, and the unsigned, fixed-precision and auto-increment columns always
 * read false.
 */
package com.norsarel.teradata.jdbc_3.dbmetadata;

/**
 * One row of DatabaseMetaData.getTypeInfo(): a data type of the database.
 */
public class TypeInfoRow {
    private final String typeName, literalPrefix, literalSuffix, createParams, localTypeName;
    /**
     * Kept as int although several are read as Short: the (short) cast wraps values outside -32768
     * to 32767, so 40000 would read as -25536.
     */
    private final int dataType, precision, nullable, caseSensitive, searchable, minimumScale, maximumScale, numPrecRadix;

    /**
     * Stores the arguments as given, with no checks; null strings stay null in the row.
     */
    public TypeInfoRow(String typeName, int dataType, int precision, String literalPrefix, String literalSuffix,
                       String createParams, int nullable, int caseSensitive, int searchable, String localTypeName,
                       int minimumScale, int maximumScale, int numPrecRadix) {
        this.typeName = typeName;
        this.dataType = dataType;
        this.precision = precision;
        this.literalPrefix = literalPrefix;
        this.literalSuffix = literalSuffix;
        this.createParams = createParams;
        this.nullable = nullable;
        this.caseSensitive = caseSensitive;
        this.searchable = searchable;
        this.localTypeName = localTypeName;
        this.minimumScale = minimumScale;
        this.maximumScale = maximumScale;
        this.numPrecRadix = numPrecRadix;
    }

    public String getTypeName() { return typeName; }
    /**
     * DATA_TYPE is narrowed with a cast, so the java.sql.Types code passed in must fit in a short.
     */
    public Short getDataType() { return Short.valueOf((short) dataType); }
    public Integer getPrecision() { return Integer.valueOf(precision); }
    public String getLiteralPrefix() { return literalPrefix; }
    public String getLiteralSuffix() { return literalSuffix; }
    public String getCreateParams() { return createParams; }
    public Short getNullable() { return Short.valueOf((short) nullable); }
    /** A type whose values compare with case (the CASE_SENSITIVE column). */
    public Boolean getCaseSensitive() { return Boolean.valueOf(caseSensitive != 0); }
    public Short getSearchable() { return Short.valueOf((short) searchable); }
    public Boolean getUnsignedAttribute() { return Boolean.FALSE; }
    public Boolean getFixedPrecScale() { return Boolean.FALSE; }
    public Boolean getAutoIncrement() { return Boolean.FALSE; }
    public String getLocalTypeName() { return localTypeName; }
    public Short getMinimumScale() { return Short.valueOf((short) minimumScale); }
    public Short getMaximumScale() { return Short.valueOf((short) maximumScale); }
    /**
     * SQL_DATA_TYPE and SQL_DATETIME_SUB are always null.
     */
    public Integer getSqlDataType() { return null; }
    public Integer getSqlDatetimeSub() { return null; }
    /**
     * Boxed as Integer and not narrowed, unlike the scale getters above.
     */
    public Integer getNumPrecRadix() { return Integer.valueOf(numPrecRadix); }
}
