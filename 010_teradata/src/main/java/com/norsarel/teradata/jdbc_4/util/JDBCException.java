package com.norsarel.teradata.jdbc_4.util;

import java.sql.SQLException;

/**
 * An SQLException raised by the driver or reported by the server, with the server's or the
 * driver's error code.
 */
public class JDBCException extends SQLException {
    /**
     * errorCode is the server's error number or the driver's code number.
     */
    public JDBCException(String message, String sqlState, int errorCode) {
        super(message, sqlState, errorCode);
    }
}
