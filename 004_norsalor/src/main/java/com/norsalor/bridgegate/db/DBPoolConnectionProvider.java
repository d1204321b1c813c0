package com.norsalor.bridgegate.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;

/**
 * The data source of the scheduler's Quartz job store (scheduler/quartz.properties): connections to
 * the engine's own database, where the QRTZ_ tables are, from DBPool.
 */
public class DBPoolConnectionProvider implements ConnectionProvider {

    @Override
    public Connection getConnection() throws SQLException {
        // Scheduler connections always come from the engine's own pool.
        return DBPool.getConnection();
    }

    /** The pool is the engine's: it stays open when the scheduler stops. */
    @Override
    public void shutdown() {
    }

    /**
     * Nothing to set up: DBPool opens its pool on the first connection.
     */
    @Override
    public void initialize() {
    }
}
