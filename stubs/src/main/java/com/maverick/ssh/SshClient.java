// Stand-in for the SSH library's client (the library is not served): one Apache MINA SSHD client session.
package com.maverick.ssh;

import java.io.IOException;

import org.apache.sshd.client.session.ClientSession;

public class SshClient {

    private static final long TIMEOUT = 30000;

    private final ClientSession session;
    private final String username;

    /** the connector's MINA client, stopped when this client disconnects */
    private final org.apache.sshd.client.SshClient client;

    SshClient(ClientSession session, String username, org.apache.sshd.client.SshClient client) {
        this.session = session;
        this.username = username;
        this.client = client;
    }

    public int authenticate(PasswordAuthentication auth) throws SshException {
        session.addPasswordIdentity(auth.getPassword());
        try {
            return session.auth().verify(TIMEOUT).isSuccess() ? PasswordAuthentication.COMPLETE : PasswordAuthentication.FAILED;
        } catch (IOException e) {
            return PasswordAuthentication.FAILED;
        }
    }

    public boolean isConnected() {
        return session.isOpen();
    }

    public String getUsername() {
        return username;
    }

    public SshSession openSessionChannel() throws SshException {
        return new SshSession(session);
    }

    /** The MINA SSHD session under this client (stand-in plumbing for the SFTP client stand-in). */
    public ClientSession getMinaSession() {
        return session;
    }

    public void disconnect() {
        session.close(false);
        client.stop();
    }
}
