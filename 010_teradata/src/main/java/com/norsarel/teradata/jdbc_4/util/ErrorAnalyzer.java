package com.norsarel.teradata.jdbc_4.util;

/**
 * Turns the failures of a running statement into the exception the application sees.
 */
public class ErrorAnalyzer {

    /** An interrupted wait: a statement in the TIMEOUT state (8) timed out, else it was cancelled. */
    public static JDBCException analyzeInterrupt(int statementState, InterruptedException e) {
        JDBCException ex = statementState == 8
                ? ErrorFactory.makeDriverJDBCException("TJ159", "interrupted")
                : ErrorFactory.makeDriverJDBCException("TJ057");
        // The interrupt is kept as the cause of the returned exception.
        ex.initCause(e);
        return ex;
    }

    public static JDBCException analyzeError(JDBCException e) {
        // The exception is passed through unchanged.
        return e;
    }
}
