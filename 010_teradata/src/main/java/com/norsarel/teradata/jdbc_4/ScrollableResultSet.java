/*
 * Scrollable, read-only result set that turns each cursor move into a target row number and passes
 * it to the base class goToRow, which clamps it to 0..rowCount+1 and fetches rows that are not
 * cached.
 */
package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.statemachine.StatementController;

import java.sql.SQLException;

/**
 * This class implements some simple navigation over a cached rowset
 * Forward & Backward, but read only. For a fully updatable/scrollable
 * result set, see UpdateableResultSet.
 */

public class ScrollableResultSet extends ResultSet  {
    ScrollableResultSet(StatementController controller, Log logger) {
        super(controller, logger);
    }

    public boolean absolute(int rowPosition) throws SQLException
    {
        // Negative positions count back from the end: with 10 rows, absolute(-1) calls
        // goToRow(10), the last row, and absolute(-11) calls goToRow(0), which leaves the cursor
        // before the first row and returns false.
        return (rowPosition >= 0)
               ? goToRow(rowPosition)
               : goToRow(getRowCount() + 1 + rowPosition);
    }

    public void afterLast() throws SQLException {
        goToRow(getRowCount() + 1);
    }

    public void beforeFirst() throws SQLException {
        goToRow(0);
    }

    public boolean first() throws SQLException {
        return goToRow(1);
    }

    public int getType() {
        return java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
    }


    public boolean last() throws SQLException {
        return goToRow(getRowCount());
    }

    public boolean previous() throws SQLException {
        return goToRow(m_nCurrentRowNumber -1);
    }

    public boolean relative(int rowsMoved) throws SQLException
    {
        // Targets outside the range are clamped by goToRow, so relative(-100) leaves the cursor
        // before the first row and returns false.
        return goToRow(m_nCurrentRowNumber + rowsMoved);
    }
}
