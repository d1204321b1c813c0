package com.norsalor.bridgegate.db;

import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Statements that failed to write (schedule and service status rows) wait here and are run again
 * by a background thread until the database takes them. A statement the database rejects as
 * malformed is logged and dropped.
 */
public class DBSQLQueue {
    private static final long RETRY_MILLIS = 30000;
    /**
     * Unbounded. Each entry is {sql, identifyingInfo}.
     */
    private static final LinkedBlockingQueue<String[]> queue = new LinkedBlockingQueue<String[]>();
    private static Thread worker;

    private DBSQLQueue() {
    }

    public static void addSQLToQueue(String sql, SQLException cause, String identifyingInfo) {
        Log.warn(DBSQLQueue.class, "Queued SQL for retry (" + identifyingInfo + "): "
                + (cause == null ? "" : cause.getMessage()));
        queue.add(new String[]{sql, identifyingInfo});
    }

    public static synchronized void startupQueue() {
        // One worker at most, so a call while it runs does nothing.
        if (worker != null && worker.isAlive()) return;
        worker = new Thread("DBSQLQueue") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    try {
                        // Sleeps first, so a queued statement waits at least 30 s before its
                        // retry.
                        Thread.sleep(RETRY_MILLIS);
                        runQueued();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // Daemon, so a pending retry does not keep the JVM running.
        worker.setDaemon(true);
        worker.start();
    }

    /** Runs every queued statement once; those that fail for a reason other than syntax stay. */
    static void runQueued() {
        // The count is taken first so statements re-queued in this pass are not retried again in
        // the same pass.
        int n = queue.size();
        try (Connection conn = DBPool.getConnection(); Statement stmt = conn.createStatement()) {
            for (int i = 0; i < n; i++) {
                String[] entry = queue.poll();
                if (entry == null) break;
                try {
                    stmt.executeUpdate(entry[0]);
                } catch (SQLSyntaxErrorException e) {
                    Log.error(DBSQLQueue.class, "Dropping queued SQL (" + entry[1] + "): " + e.getMessage());
                } catch (SQLException e) {
                    // Goes to the back of the queue for the next pass.
                    queue.add(entry);
                }
            }
        } catch (SQLException e) {
            // Without a connection nothing is polled, so every entry stays queued.
            Log.debug(DBSQLQueue.class, "Database still unavailable: " + e.getMessage());
        }
    }

    public static synchronized void shutdown() {
        if (worker != null) worker.interrupt();
        worker = null;
        // One last pass. Statements that still fail stay queued.
        runQueued();
    }
}
