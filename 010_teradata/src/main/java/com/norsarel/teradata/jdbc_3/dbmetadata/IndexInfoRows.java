/*
 * Pairs the static 13-column layout of an index-metadata result with a per-instance list of
 * IndexInfoRow objects, which are added in order and read back by zero-based index.
 */
package com.norsarel.teradata.jdbc_3.dbmetadata;

import java.sql.Types;
import java.util.ArrayList;

/**
 * The result of DatabaseMetaData.getIndexInfo(): its 13 column descriptors and the rows found.
 */
public final class IndexInfoRows {
    /**
     * Static and shared; the array order is the result's column order, so index 3 is NON_UNIQUE
     * and index 12 is FILTER_CONDITION.
     */
    private static final ColumnInfo[] COLS = {
        new ColumnInfo("TABLE_CAT", Types.VARCHAR, 1, 449, 30),
        new ColumnInfo("TABLE_SCHEM", Types.VARCHAR, 1, 449, 30),
        new ColumnInfo("TABLE_NAME", Types.VARCHAR, 0, 448, 30),
        new ColumnInfo("NON_UNIQUE", Types.TINYINT, 1, 757, 4),
        new ColumnInfo("INDEX_QUALIFIER", Types.VARCHAR, 1, 449, 30),
        new ColumnInfo("INDEX_NAME", Types.VARCHAR, 1, 449, 30),
        new ColumnInfo("TYPE", Types.SMALLINT, 0, 500, 6),
        new ColumnInfo("ORDINAL_POSITION", Types.SMALLINT, 1, 501, 6),
        new ColumnInfo("COLUMN_NAME", Types.VARCHAR, 1, 449, 30),
        new ColumnInfo("ASC_OR_DESC", Types.VARCHAR, 1, 449, 1),
        new ColumnInfo("CARDINALITY", Types.INTEGER, 1, 497, 11),
        new ColumnInfo("PAGES", Types.INTEGER, 1, 497, 11),
        new ColumnInfo("FILTER_CONDITION", Types.VARCHAR, 1, 449, 30),
    };
    private final ArrayList rows = new ArrayList();

    public int getColCount() { return COLS.length; }
    /**
     * Throws for any index outside 0 to 12.
     */
    public ColumnInfo getIndexInfoCol(int col) { return COLS[col]; }
    public void addIndexInfoRow(IndexInfoRow row) { rows.add(row); }
    /**
     * Zero-based; the cast holds because rows is private and filled only through addIndexInfoRow,
     * whose parameter type is IndexInfoRow.
     */
    public IndexInfoRow getIndexInfoRow(int row) { return (IndexInfoRow) rows.get(row); }
    public int getRowCount() { return rows.size(); }
}
