/*
 * Holds the fixed column layout and the collected rows of a column-metadata result: a shared,
 * static table of 22 ColumnInfo descriptors, and a per-instance list of ColumnInfoRow objects that
 * a caller fills with addColumnRow and then reads back by zero-based index.
 */
package com.norsarel.teradata.jdbc_3.dbmetadata;

import java.sql.Types;
import java.util.ArrayList;

/**
 * The result of DatabaseMetaData.getColumns(): its 22 column descriptors and the rows found.
 */
public final class ColumnInfoRows {
    /**
     * Shared by every instance and never changed; its order is the result's column order. In each
     * entry the third argument is 1 exactly where the fourth is odd, for example 1 with 449 for
     * TABLE_CAT and 0 with 448 for TABLE_NAME.
     */
    private static final ColumnInfo[] COLS = {
        new ColumnInfo("TABLE_CAT", Types.VARCHAR, 1, 449, 30),
        new ColumnInfo("TABLE_SCHEM", Types.VARCHAR, 1, 449, 30),
        new ColumnInfo("TABLE_NAME", Types.VARCHAR, 0, 448, 30),
        new ColumnInfo("COLUMN_NAME", Types.VARCHAR, 0, 448, 30),
        new ColumnInfo("DATA_TYPE", Types.SMALLINT, 0, 500, 6),
        new ColumnInfo("TYPE_NAME", Types.VARCHAR, 0, 448, 30),
        new ColumnInfo("COLUMN_SIZE", Types.INTEGER, 1, 497, 11),
        new ColumnInfo("BUFFER_LENGTH", Types.INTEGER, 1, 497, 11),
        new ColumnInfo("DECIMAL_DIGITS", Types.INTEGER, 1, 497, 11),
        new ColumnInfo("NUM_PREC_RADIX", Types.INTEGER, 1, 497, 11),
        new ColumnInfo("NULLABLE", Types.INTEGER, 0, 496, 11),
        new ColumnInfo("REMARKS", Types.VARCHAR, 1, 449, 255),
        new ColumnInfo("COLUMN_DEF", Types.VARCHAR, 1, 449, 255),
        new ColumnInfo("SQL_DATA_TYPE", Types.INTEGER, 1, 497, 11),
        new ColumnInfo("SQL_DATETIME_SUB", Types.INTEGER, 1, 497, 11),
        new ColumnInfo("CHAR_OCTET_LENGTH", Types.INTEGER, 1, 497, 11),
        new ColumnInfo("ORDINAL_POSITION", Types.INTEGER, 0, 496, 11),
        new ColumnInfo("IS_NULLABLE", Types.VARCHAR, 0, 448, 3),
        new ColumnInfo("SCOPE_CATLOG", Types.VARCHAR, 1, 449, 30),
        new ColumnInfo("SCOPE_SCHEMA", Types.VARCHAR, 1, 449, 30),
        new ColumnInfo("SCOPE_TABLE", Types.VARCHAR, 1, 449, 30),
        new ColumnInfo("SOURCE_DATA_TYPE", Types.SMALLINT, 1, 501, 6),
    };
    /**
     * Raw list that holds only ColumnInfoRow objects, kept in the order they were added; the cast
     * in getColumnRow relies on that.
     */
    private final ArrayList rows = new ArrayList();

    public int getColCount() { return COLS.length; }
    /**
     * The index is zero-based, so only 0 to 21 are valid; any other value makes the array access
     * throw.
     */
    public ColumnInfo getColInfoCol(int col) { return COLS[col]; }
    public void addColumnRow(ColumnInfoRow row) { rows.add(row); }
    public ColumnInfoRow getColumnRow(int row) { return (ColumnInfoRow) rows.get(row); }
    public int getRowCount() { return rows.size(); }
}
