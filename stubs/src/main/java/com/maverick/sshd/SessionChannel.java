// Stand-in for the SSH library's session channel (the library is not served): the channel a command runs on.
package com.maverick.sshd;

import java.io.IOException;
import java.io.OutputStream;

public class SessionChannel {

    private final OutputStream out;
    private final Connection connection;
    private final Runnable onClose;

    SessionChannel(OutputStream out, Connection connection, Runnable onClose) {
        this.out = out;
        this.connection = connection;
        this.onClose = onClose;
    }

    public boolean sendChannelData(byte[] data) {
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void close() {
        onClose.run();
    }
}
