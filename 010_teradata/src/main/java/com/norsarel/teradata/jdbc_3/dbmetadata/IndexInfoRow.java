/*
 * Carries one getIndexInfo result row. Schema, table and sort order are fixed at construction, the
 * other values are filled through setters, and catalog, qualifier and filter condition always read
 * as null.
 */
package com.norsarel.teradata.jdbc_3.dbmetadata;

/**
 * One row of DatabaseMetaData.getIndexInfo(): a column of an index, or the table's statistics.
 */
public class IndexInfoRow {
    /**
     * Set once by the constructor; no setter changes them.
     */
    private final String tableSchem, tableName, ascOrDesc;
    private Boolean nonUnique;
    private String indexName, columnName;
    /**
     * Boxed types, so a value that was never set stays null rather than zero.
     */
    private Short type, ordinalPosition;
    private Integer cardinality, pages;

    /**
     * Leaves ascOrDesc null, the form used for a statistics row.
     */
    public IndexInfoRow(String tableSchem, String tableName) {
        this(tableSchem, tableName, null);
    }

    /** @param ascOrDesc "A" for an ascending index column, null for statistics */
    public IndexInfoRow(String tableSchem, String tableName, String ascOrDesc) {
        this.tableSchem = tableSchem;
        this.tableName = tableName;
        this.ascOrDesc = ascOrDesc;
    }

    public String getTableCat() { return null; }
    public String getTableSchem() { return tableSchem; }
    public String getTableName() { return tableName; }
    public Boolean getNonUnique() { return nonUnique; }
    public void setNonUnique(Boolean v) { nonUnique = v; }
    public String getIndexQualifier() { return null; }
    public String getIndexName() { return indexName; }
    public void setIndexName(String v) { indexName = v; }
    public Short getType() { return type; }
    public void setType(Short v) { type = v; }
    public Short getOrdinalPosition() { return ordinalPosition; }
    public void setOrdinalPosition(Short v) { ordinalPosition = v; }
    public String getColumnName() { return columnName; }
    public void setColumnName(String v) { columnName = v; }
    public String getAscOrDesc() { return ascOrDesc; }
    public Integer getCardinality() { return cardinality; }
    public void setCardinality(Integer v) { cardinality = v; }
    public Integer getPages() { return pages; }
    public void setPages(Integer v) { pages = v; }
    /**
     * Always null; no row carries a filter condition.
     */
    public String getFilterCondition() { return null; }
}
