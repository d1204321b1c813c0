package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;

/**
 * A statement that reads a LOB of a result set; it is closed with the result set.
 */
public interface LobStatement {
    /**
     * Runs when the owning result set is closed.
     */
    void close() throws SQLException;
}
