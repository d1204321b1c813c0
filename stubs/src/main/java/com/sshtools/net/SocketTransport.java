// Stand-in for the SSH library's socket transport (the library is not served): a TCP socket to the server.
package com.sshtools.net;

import java.io.IOException;
import java.net.Socket;

public class SocketTransport extends Socket {

    private final String host;
    private final int port;

    public SocketTransport(String host, int port) throws IOException {
        super(host, port);
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The read timeout set on this transport, or 30 s where none is set. */
    public long getSoTimeoutMillis() {
        try {
            int t = getSoTimeout();
            return t > 0 ? t : 30000;
        } catch (IOException e) {
            return 30000;
        }
    }
}
