package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.statemachine.StatementController;

/**
 * The result set of an updatable statement. Statement downgrades CONCUR_UPDATABLE to read-only
 * (TJ367), so it navigates like a scrollable result set and changes nothing.
 */
public class UpdateableResultSet extends ScrollableResultSet {
    /**
     * All navigation comes from ScrollableResultSet; this class adds no update behaviour.
     */
    UpdateableResultSet(StatementController controller, Log logger) {
        super(controller, logger);
    }
}
