// Stand-in for the SSH library's session channel (the library is not served): runs one command on an
// Apache MINA SSHD client session.
package com.maverick.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;

public class SshSession {

    private final ClientSession session;
    private ChannelExec channel;

    SshSession(ClientSession session) {
        this.session = session;
    }

    public boolean executeCommand(String command) throws SshException {
        try {
            channel = session.createExecChannel(command);
            return channel.open().verify(30000).isOpened();
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    public InputStream getInputStream() {
        return channel.getInvertedOut();
    }

    public InputStream getStderrInputStream() {
        return channel.getInvertedErr();
    }

    /** The command's exit code, once it has ended (waits for the end). */
    public int exitCode() {
        channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED, ClientChannelEvent.EXIT_STATUS), 0);
        Integer status = channel.getExitStatus();
        return status == null ? -1 : status;
    }
}
