// Stand-in for the SSH library's connection manager (the library is not served): the connections open now.
package com.maverick.sshd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.server.session.ServerSession;

public final class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private final Map<ServerSession, Connection> connections = new ConcurrentHashMap<>();

    private ConnectionManager() {}

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public Connection[] getAllConnections() {
        return connections.values().toArray(new Connection[0]);
    }

    Connection register(ServerSession session, SshContext context) {
        return connections.computeIfAbsent(session, s -> new Connection(s, context));
    }

    Connection get(ServerSession session) {
        return connections.get(session);
    }

    void unregister(ServerSession session) {
        connections.remove(session);
    }
}
