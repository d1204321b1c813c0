/*
 * Runs an interactive line shell over an SSH session: typed bytes are echoed and gathered in a
 * buffer, and each line end dispatches the line's first word to the command class registered under
 * that name in the connection's context. The sub-command shares this session, receives the whole
 * line in createProcess and the rest of it as stdin before onStart; a line break and the prompt
 * follow its output.
 */
package com.norsalor.ftp.ssh.server.command;

import com.maverick.sshd.platform.ExecutableCommand;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The shell of the SSH daemon: reads command lines and runs the daemon's commands (help, pw, ...), giving each
 * the rest of its line as input; "exit" or "quit" ends the shell.
 */
public class SSHDaemonCommand extends ExecutableCommand {

    private static final String PROMPT = "> ";

    /**
     * Kept across calls, since one line may arrive over many chunks.
     */
    private final StringBuilder line = new StringBuilder();
    private Map environment;

    public SSHDaemonCommand() {
        super(32768);
    }

    public boolean createProcess(String cmd, Map environment) {
        this.environment = environment;
        return true;
    }

    @Override
    public void onStart() {
        session.sendChannelData(("Connected as " + session.getConnection().getUsername()
                + ". Type help for the commands.\r\n" + PROMPT).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void processStdinData(byte[] data) {
        for (char c : new String(data, StandardCharsets.UTF_8).toCharArray()) {
            // Both \r and \n end a line, so "pw admin\r\n" runs the command on \r, and the \n then
            // only prints another prompt.
            if (c == '\r' || c == '\n') {
                session.sendChannelData("\r\n".getBytes());
                String cmd = line.toString().trim();
                line.setLength(0);
                if (cmd.equals("exit") || cmd.equals("quit")) {
                    // The return comes right after closing, so any bytes after exit in the same
                    // chunk are dropped.
                    session.close();
                    return;
                }
                if (!cmd.isEmpty()) {
                    run(cmd);
                }
                session.sendChannelData(PROMPT.getBytes());
            } else if (c == '\b' || c == 127) {
                if (line.length() > 0) {
                    line.setLength(line.length() - 1);
                    session.sendChannelData("\b \b".getBytes());
                }
            } else {
                line.append(c);
                session.sendChannelData(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void run(String cmd) {
        String name = cmd.split("\\s+")[0];
        Class<?> type = session.getConnection().getContext().getCommand(name);
        if (type == null || !ExecutableCommand.class.isAssignableFrom(type)) {
            session.sendChannelData(("Unknown command: " + name + "\r\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            // A new instance for each line; a class without a no-argument constructor ends in the
            // catch below.
            ExecutableCommand command = (ExecutableCommand) type.getDeclaredConstructor().newInstance();
            command.setSession(session);
            if (command.createProcess(cmd, environment)) {
                // For "pw admin orders inbound", name is "pw" and stdin gets "admin orders
                // inbound", given before onStart so the command has its arguments when it starts.
                command.processStdinData(cmd.substring(name.length()).trim().getBytes(StandardCharsets.UTF_8));
                command.onStart();
                session.sendChannelData("\r\n".getBytes());
            }
        } catch (ReflectiveOperationException e) {
            session.sendChannelData(("Could not run " + name + ": " + e + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    public int getExitCode() {
        return 0;
    }

    public void kill() {
    }
}
