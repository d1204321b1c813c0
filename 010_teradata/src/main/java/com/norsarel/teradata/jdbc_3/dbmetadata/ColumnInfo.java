package com.norsarel.teradata.jdbc_3.dbmetadata;

/**
 * The description of one column of a result set that the driver builds for DatabaseMetaData.
 */
public class ColumnInfo {
    private final String columnName;
    /**
     * All fields are final, so one instance can be shared by every result set that lists it.
     */
    private final int columnType, nullable, tdType, columnSize;

    /**
     * @param columnName the column's name
     * @param columnType its java.sql.Types type
     * @param nullable 0 no, 1 yes, 2 unknown
     * @param tdType the database type code of its values
     * @param columnSize its display size, and the precision of its values
     */
    public ColumnInfo(String columnName, int columnType, int nullable, int tdType, int columnSize) {
        this.columnName = columnName;
        this.columnType = columnType;
        this.nullable = nullable;
        this.tdType = tdType;
        this.columnSize = columnSize;
    }

    public String getColumnName() { return columnName; }
    public int getColumnType() { return columnType; }
    public int getNullable() { return nullable; }
    public int getTdType() { return tdType; }
    public int getColumnDisplaySize() { return columnSize; }
    /**
     * The precision is the display size, and the scale is always 0, even for numeric columns.
     */
    public int getPrecision() { return columnSize; }
    public int getScale() { return 0; }
}
