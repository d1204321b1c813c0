// Stand-in for the SSH library's daemon context (the library is not served): holds the listening interfaces
// and starts an Apache MINA SSHD server for each.
package com.maverick.nio;

import com.maverick.sshd.SshContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.server.SshServer;

public class DaemonContext {

    private final List<Object[]> interfaces = new ArrayList<>();
    private int permanentTransferThreads;

    public void addListeningInterface(String address, int port, SshContext context) {
        interfaces.add(new Object[] {address, port, context});
    }

    public void setPermanentTransferThreads(int threads) {
        this.permanentTransferThreads = threads;
    }

    List<SshServer> start() throws IOException {
        List<SshServer> servers = new ArrayList<>();
        try {
            for (Object[] i : interfaces) {
                SshServer server = ((SshContext) i[2]).createServer((String) i[0], (Integer) i[1], permanentTransferThreads);
                server.start();
                servers.add(server);
            }
        } catch (IOException | RuntimeException e) {
            for (SshServer s : servers) {
                s.stop(true);
            }
            throw e;
        }
        return servers;
    }
}
