/*
 * Holds one column's entry for a column listing. Schema and table are fixed when the row is made,
 * and the descriptive fields are filled in one by one through setters. Several entries are
 * constant: catalog, buffer length, SQL data type, datetime sub and the three scope fields are
 * always null, and the radix is always 10.
 */
package com.norsarel.teradata.jdbc_3.dbmetadata;

/**
 * One row of DatabaseMetaData.getColumns(): a column of a table, from the data dictionary.
 */
public class ColumnInfoRow {
    /**
     * Set once in the constructor; no setter changes them.
     */
    private final String tableSchem, tableName;
    private String columnName, typeName, remarks, columnDef, isNullable;
    /**
     * Boxed types, so a field never set reads as null rather than 0.
     */
    private Short dataType, sourceDataType;
    private Integer columnSize, decimalDigits, nullable, charOctetLength, ordinalPosition;

    public ColumnInfoRow(String tableSchem, String tableName) {
        this.tableSchem = tableSchem;
        this.tableName = tableName;
    }

    /**
     * Always null; no catalog is recorded.
     */
    public String getTableCat() { return null; }
    public String getTableSchem() { return tableSchem; }
    public String getTableName() { return tableName; }
    public String getColumnName() { return columnName; }
    public void setColumnName(String v) { columnName = v; }
    public Short getDataType() { return dataType; }
    public void setDataType(Short v) { dataType = v; }
    public String getTypeName() { return typeName; }
    public void setTypeName(String v) { typeName = v; }
    public Integer getColumnSize() { return columnSize; }
    public void setColumnSize(Integer v) { columnSize = v; }
    public Integer getBufferLength() { return null; }
    public Integer getDecimalDigits() { return decimalDigits; }
    public void setDecimalDigits(Integer v) { decimalDigits = v; }
    /**
     * Always 10, whatever the column's type.
     */
    public Integer getNumPrecRadix() { return Integer.valueOf(10); }
    public Integer getNullable() { return nullable; }
    public void setNullable(Integer v) { nullable = v; }
    public String getRemarks() { return remarks; }
    public void setRemarks(String v) { remarks = v; }
    public String getColumnDef() { return columnDef; }
    public void setColumnDef(String v) { columnDef = v; }
    /**
     * Both always null; no setter exists for them.
     */
    public Integer getSqlDataType() { return null; }
    public Integer getSqlDatetimeSub() { return null; }
    public Integer getCharOctetLength() { return charOctetLength; }
    public void setCharOctetLength(Integer v) { charOctetLength = v; }
    public Integer getOrdinalPosition() { return ordinalPosition; }
    public void setOrdinalPosition(Integer v) { ordinalPosition = v; }
    public String getIsNullable() { return isNullable; }
    public void setIsNullable(String v) { isNullable = v; }
    /**
     * All three scope getters always return null.
     */
    public String getScopeCatlog() { return null; }
    public String getScopeSchema() { return null; }
    public String getScopeTable() { return null; }
    public Short getSourceDataType() { return sourceDataType; }
    public void setSourceDataType(Short v) { sourceDataType = v; }
}
