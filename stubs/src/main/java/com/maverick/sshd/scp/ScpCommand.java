// Stand-in for the SSH library's SCP command (the library is not served): registering it with
// SshContext.addCommand("scp", ScpCommand.class) routes scp to Apache MINA SSHD's SCP command.
package com.maverick.sshd.scp;

public final class ScpCommand {

    private ScpCommand() {}
}
