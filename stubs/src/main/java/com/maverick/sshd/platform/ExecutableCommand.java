// Stand-in for the SSH library's executable command (the library is not served). The daemon creates the
// command, calls createProcess(), then onStart(); a shell then gets its standard input by processStdinData().
package com.maverick.sshd.platform;

import com.maverick.sshd.SessionChannel;

import java.util.Map;

public abstract class ExecutableCommand {

    protected SessionChannel session;
    private final int maximumWindowSpace;

    public ExecutableCommand(int maximumWindowSpace) {
        this.maximumWindowSpace = maximumWindowSpace;
    }

    public abstract boolean createProcess(String command, Map environment);

    public abstract void onStart();

    public abstract void processStdinData(byte[] data);

    public abstract int getExitCode();

    public abstract void kill();

    public int getMaximumWindowSpace() {
        return maximumWindowSpace;
    }

    public void setSession(SessionChannel session) {
        this.session = session;
    }
}
