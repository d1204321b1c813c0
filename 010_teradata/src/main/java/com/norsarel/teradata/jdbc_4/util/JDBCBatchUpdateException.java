package com.norsarel.teradata.jdbc_4.util;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * A BatchUpdateException that carries the failure of the batch request and the update counts.
 */
public class JDBCBatchUpdateException extends BatchUpdateException {
    public JDBCBatchUpdateException(SQLException cause, int[] updateCounts) {
        // Copies the failure's message, SQLSTATE and error code, then chains the failure itself as
        // the next exception.
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts);
        setNextException(cause);
    }
}
