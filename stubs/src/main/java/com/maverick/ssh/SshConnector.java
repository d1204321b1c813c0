// Stand-in for the SSH library's client connector (the library is not served); Apache MINA SSHD's client does
// the work. The transport names the server; MINA opens its own connection to that address.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.net.SocketTransport;
import com.sshtools.publickey.AbstractKnownHostsKeyVerification;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.sshd.client.session.ClientSession;

public class SshConnector {

    private final org.apache.sshd.client.SshClient client = org.apache.sshd.client.SshClient.setUpDefaultClient();
    private AbstractKnownHostsKeyVerification knownHosts;

    private SshConnector() {
        client.setServerKeyVerifier((session, address, key) -> {
            try {
                String host = address instanceof InetSocketAddress
                        ? ((InetSocketAddress) address).getHostString() : String.valueOf(address);
                return knownHosts == null || knownHosts.verifyHost(host, new SshPublicKey(key));
            } catch (SshException e) {
                return false;
            }
        });
        client.start();
    }

    public static SshConnector getInstance() {
        return new SshConnector();
    }

    public void setKnownHosts(AbstractKnownHostsKeyVerification knownHosts) {
        this.knownHosts = knownHosts;
    }

    public SshClient connect(SocketTransport transport, String username) throws SshException {
        String host = transport.getHost();
        int port = transport.getPort();
        long timeout = transport.getSoTimeoutMillis();
        try {
            transport.close();
            ClientSession session = client.connect(username, host, port).verify(timeout).getSession();
            // Every SshClient made by this connector shares the one MINA client, and its
            // disconnect() stops that client, so disconnecting one of them can end the other
            // sessions from the same connector; in the library, a client's disconnect closes only
            // its own connection.
            return new SshClient(session, username, client);
        } catch (IOException e) {
            throw new SshException(e);
        }
    }
}
