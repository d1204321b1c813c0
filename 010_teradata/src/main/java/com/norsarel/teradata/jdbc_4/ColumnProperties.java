/*
 * Describes one result column for result-set metadata. A description is either copied from a
 * prepare reply's column by fromPrepInfo or filled through setters by driver code. The JDBC type
 * comes from setColumnType when one was set; otherwise it is derived from the numeric type code.
 * The type name, the Java class name and isSigned are all computed from that JDBC type, so a
 * change to the mapping in getColumnType changes all three.
 */
package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.jdbc_4.parcel.PrepInfoParcel;

import java.sql.ResultSetMetaData;
import java.sql.Types;

/**
 * The description of one result column, from the server's PrepInfo parcel or built by the driver
 * for its own result sets. The JDBC type, type name and class follow from the type code unless
 * set.
 */
public class ColumnProperties {
    /**
     * Integer.MIN_VALUE marks columnType as not set, which makes getColumnType derive the type
     * from tdType.
     */
    private int precision, scale, columnType = Integer.MIN_VALUE, tdType, columnDisplaySize;
    private int nullable = ResultSetMetaData.columnNullableUnknown;
    /**
     * Empty rather than null by default; an empty tableName makes the column read-only.
     */
    private String columnName = "", columnLabel = "", schemaName = "", tableName = "";
    private byte columnExtInfo = -1;

    /**
     * Copies a prepared column. The label is the title when the title is non-empty and the name
     * otherwise, and the column's length becomes the display size.
     */
    public static ColumnProperties fromPrepInfo(PrepInfoParcel.Column c) {
        ColumnProperties p = new ColumnProperties();
        p.setTdType(c.tdType);
        p.setPrecision(c.precision);
        p.setScale(c.scale);
        p.setNullable(c.nullable);
        p.setColumnName(c.name);
        p.setColumnLabel(c.title.length() > 0 ? c.title : c.name);
        p.setColumnDisplaySize(c.length);
        // Assigned directly because the class has no setters for table and schema.
        p.tableName = c.table;
        p.schemaName = c.schema;
        return p;
    }

    public void setPrecision(int precision) { this.precision = precision; }
    public int getPrecision() { return precision; }
    public void setScale(int scale) { this.scale = scale; }
    public int getScale() { return scale; }
    public void setColumnName(String name) { columnName = name; }
    public String getColumnName() { return columnName; }
    public void setColumnLabel(String label) { columnLabel = label; }
    public String getColumnLabel() { return columnLabel; }
    public void setNullable(int nullable) { this.nullable = nullable; }
    public int getNullable() { return nullable; }
    /**
     * Overrides the type derived from tdType for every method that calls getColumnType.
     */
    public void setColumnType(int type) { columnType = type; }
    public void setTdType(int tdType) { this.tdType = tdType; }
    public int getTdType() { return tdType; }
    public void setColumnDisplaySize(int size) { columnDisplaySize = size; }
    public int getColumnDisplaySize() { return columnDisplaySize; }
    public String getSchemaName() { return schemaName; }
    public String getTableName() { return tableName; }
    /** Extended information of the column (bit 0: case specific), -1 when the server gave none. */
    public byte getColumnExtInfo() { return columnExtInfo; }
    public boolean isAutoIncrement() { return false; }
    public boolean isCurrency() { return false; }
    public boolean isSearchable() { return true; }
    /**
     * A column built through setters always has the empty table name, because only fromPrepInfo
     * sets it, so it reads as read-only and not writable.
     */
    public boolean isReadOnly() { return tableName.length() == 0; }
    public boolean isWritable() { return !isReadOnly(); }
    public boolean isDefinitelyWritable() { return false; }

    public boolean isSigned() {
        int t = getColumnType();
        return t == Types.TINYINT || t == Types.SMALLINT || t == Types.INTEGER || t == Types.BIGINT
                || t == Types.DOUBLE || t == Types.DECIMAL;
    }

    public int getColumnType() {
        if (columnType != Integer.MIN_VALUE) return columnType;
        // Clearing the low bit lets each odd code share its even neighbour's mapping: 449 becomes
        // 448 and gives VARCHAR, and 757 becomes 756 and gives TINYINT.
        switch (tdType & ~1) {
            case 448: case 456: return Types.VARCHAR;
            case 452: return Types.CHAR;
            case 688: return Types.VARBINARY;
            case 692: return Types.BINARY;
            case 756: return Types.TINYINT;
            case 500: return Types.SMALLINT;
            case 496: return Types.INTEGER;
            case 600: return Types.BIGINT;
            case 480: return Types.DOUBLE;
            case 484: return Types.DECIMAL;
            case 748: case 752: return Types.DATE;
            case 760: return Types.TIME;
            case 764: return Types.TIMESTAMP;
            // Any code not listed, including a tdType of 0, gives Types.OTHER, whose name is
            // "OTHER" and whose class is java.lang.Object.
            default: return Types.OTHER;
        }
    }

    /**
     * Uses the database's names, so DOUBLE reads as FLOAT and TINYINT as BYTEINT.
     */
    public String getColumnTypeName() {
        switch (getColumnType()) {
            case Types.VARCHAR: return "VARCHAR";
            case Types.CHAR: return "CHAR";
            case Types.VARBINARY: return "VARBYTE";
            case Types.BINARY: return "BYTE";
            case Types.TINYINT: return "BYTEINT";
            case Types.SMALLINT: return "SMALLINT";
            case Types.INTEGER: return "INTEGER";
            case Types.BIGINT: return "BIGINT";
            case Types.DOUBLE: return "FLOAT";
            case Types.DECIMAL: return "DECIMAL";
            case Types.DATE: return "DATE";
            case Types.TIME: return "TIME";
            case Types.TIMESTAMP: return "TIMESTAMP";
            default: return "OTHER";
        }
    }

    public String getColumnClassName() {
        switch (getColumnType()) {
            case Types.VARCHAR: case Types.CHAR: return "java.lang.String";
            // "[B" is the JVM name of the byte[] class.
            case Types.VARBINARY: case Types.BINARY: return "[B";
            case Types.TINYINT: return "java.lang.Byte";
            case Types.SMALLINT: return "java.lang.Short";
            case Types.INTEGER: return "java.lang.Integer";
            case Types.BIGINT: return "java.lang.Long";
            case Types.DOUBLE: return "java.lang.Double";
            case Types.DECIMAL: return "java.math.BigDecimal";
            case Types.DATE: return "java.sql.Date";
            case Types.TIME: return "java.sql.Time";
            case Types.TIMESTAMP: return "java.sql.Timestamp";
            default: return "java.lang.Object";
        }
    }
}
