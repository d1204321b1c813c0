/*
 * Prints a usage line for each command the connection's context has registered, followed by exit.
 */
package com.norsalor.ftp.ssh.server.command;

import com.maverick.sshd.platform.ExecutableCommand;

import java.util.Map;

/**
 * "help": lists the commands of the SSH daemon.
 */
public class HelpCommand extends ExecutableCommand {

    public HelpCommand() {
        super(32768);
    }

    /**
     * Accepts any command line; the arguments SSHDaemonCommand passes through processStdinData are
     * ignored.
     */
    public boolean createProcess(String cmd, Map environment) {
        return true;
    }

    @Override
    public void onStart() {
        StringBuilder text = new StringBuilder("Commands:\r\n");
        // The list follows the context's registry, so a newly registered command shows up with an
        // empty usage until usage knows its name.
        for (String name : session.getConnection().getContext().getCommandNames()) {
            text.append("  ").append(name).append(usage(name)).append("\r\n");
        }
        // exit is added by hand because SSHDaemonCommand handles it before any command lookup.
        text.append("  exit\r\n");
        session.sendChannelData(text.toString().getBytes());
    }

    private static String usage(String name) {
        switch (name) {
            case "pw":
                return " [accountName] [selectedWfGroupName] [selectedWfName]   process a workflow";
            case "help":
                return "   list the commands";
            case "scp":
                return "   copy files (scp client)";
            default:
                return "";
        }
    }

    @Override
    public void processStdinData(byte[] data) {
    }

    public int getExitCode() {
        return 0;
    }

    public void kill() {
    }
}
