/*
 * Makes a result set forward-only: every repositioning method throws the driver error TJ323
 * instead of moving, which leaves the inherited next() as the only way through the rows.
 */
package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.statemachine.StatementController;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.sql.SQLException;

/**
 * A result set read once from first row to last: next() only; moving elsewhere reports TJ323.
 */
public class ForwardOnlyResultSet extends ResultSet {
    ForwardOnlyResultSet(StatementController controller, Log logger) {
        super(controller, logger);
    }

    /**
     * Never returns normally; its boolean return type only lets the boolean navigation methods end
     * with return notScrollable().
     */
    private boolean notScrollable() throws SQLException {
        throw ErrorFactory.makeDriverJDBCException("TJ323");
    }

    public boolean absolute(int row) throws SQLException { return notScrollable(); }
    public void afterLast() throws SQLException { notScrollable(); }
    public void beforeFirst() throws SQLException { notScrollable(); }
    public boolean first() throws SQLException { return notScrollable(); }
    public boolean last() throws SQLException { return notScrollable(); }
    public boolean previous() throws SQLException { return notScrollable(); }
    public boolean relative(int rows) throws SQLException { return notScrollable(); }

    /**
     * Reports TYPE_FORWARD_ONLY regardless of how the result set was requested.
     */
    public int getType() {
        return java.sql.ResultSet.TYPE_FORWARD_ONLY;
    }
}
