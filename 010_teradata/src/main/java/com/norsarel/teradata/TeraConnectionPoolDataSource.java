package com.norsarel.teradata;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * The data source an application server's connection pool uses: it makes the pooled connections,
 * each holding one physical connection opened with the data source's settings, and keeps track
 * of them (it is also their pool manager).
 */
public class TeraConnectionPoolDataSource extends TeraDataSource implements ConnectionPoolDataSource {
    /**
     * Not serialized with the data source's settings. Entries leave the list only in
     * lookInThePool, once closed.
     */
    private final transient ArrayList pool = new ArrayList();

    public PooledConnection getPooledConnection() throws SQLException {
        return add(new TeraPooledConnection(this));
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        return add(new TeraPooledConnection(this, user, password));
    }

    /**
     * Synchronized together with lookInThePool, so the list is never changed while it is pruned or
     * walked.
     */
    private synchronized PooledConnection add(TeraPooledConnection pc) {
        pool.add(pc);
        if (logging()) logit("New pooled connection " + pc);
        return pc;
    }

    /** A physical connection for a pooled connection. */
    TeraConnection getNewConnection(String user, String password) throws SQLException {
        // The data source's getConnection must return a TeraConnection, or this throws
        // ClassCastException.
        return (TeraConnection) getConnection(user, password);
    }

    public TeraConnectionPoolDataSource getConnectionPoolMgr() {
        return this;
    }

    /** Writes the state of every pooled connection made here that is still open. */
    public synchronized void lookInThePool(PrintWriter out) {
        // With no writer, nothing is printed and closed entries stay in the list.
        if (out == null) return;
        // Walks backwards so that removals do not shift the indices still to visit.
        for (int i = pool.size() - 1; i >= 0; i--)
            if (((TeraPooledConnection) pool.get(i)).isClosed()) pool.remove(i);
        out.println("** Pool of " + this + ": " + pool.size() + " open pooled connections");
        for (int i = 0; i < pool.size(); i++)
            out.println(((TeraPooledConnection) pool.get(i)).dumpIt());
        out.flush();
    }
}
