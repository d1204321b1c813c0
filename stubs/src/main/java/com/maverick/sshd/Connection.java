// Stand-in for the SSH library's connection (the library is not served): one Apache MINA SSHD server session.
package com.maverick.sshd;

import java.net.SocketAddress;

import org.apache.sshd.server.session.ServerSession;

public class Connection {

    private final ServerSession session;
    private final SshContext context;
    volatile String authenticatingUser; // the name a sign-in under way gives, before the session takes it

    Connection(ServerSession session, SshContext context) {
        this.session = session;
        this.context = context;
    }

    public String getUsername() {
        return session.getUsername() != null ? session.getUsername() : authenticatingUser;
    }

    public SocketAddress getRemoteAddress() {
        return session.getClientAddress();
    }

    public SshContext getContext() {
        return context;
    }

    public void disconnect() {
        session.close(false);
    }
}
