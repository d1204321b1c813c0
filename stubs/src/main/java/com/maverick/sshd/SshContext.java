// Stand-in for the SSH library's server context (the library is not served): the settings of an SSH server,
// turned into an Apache MINA SSHD server (host keys, authentication providers, shell, commands, SFTP, SCP).
package com.maverick.sshd;

import com.maverick.nio.Daemon;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.platform.ExecutableCommand;
import com.maverick.sshd.scp.ScpCommand;
import com.maverick.sshd.vfs.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.file.FileSystemAware;
import org.apache.sshd.common.file.FileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.scp.common.ScpTransferEventListener;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.session.ServerSessionAware;
import org.apache.sshd.server.shell.UnknownCommandFactory;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SshContext {

    /** Gives the file system a connection sees through a protocol ("SFTP", "SCP"). */
    public interface FileSystemProvider {
        VirtualFileSystem getFileSystem(Connection connection, String protocolInUse) throws IOException;
    }

    private static final AttributeKey<VirtualFileSystem> FILE_SYSTEM = new AttributeKey<>();

    private final Daemon daemon;
    private final List<KeyPair> hostKeys = new ArrayList<>();
    private final Map<String, Class<?>> commands = new LinkedHashMap<>();
    private AuthenticationMechanismFactory authenticationMechanismFactory;
    private Class<? extends ExecutableCommand> shellCommand;
    private FileSystemProvider fileSystemProvider;
    private boolean remoteForwardingCancelKillsTunnels;
    private int maximumUserConnections;
    private int maximumConnections;
    private boolean keepAlive;
    private boolean tcpNoDelay;
    private boolean reuseAddress;
    private String softwareVersionComments;

    public SshContext(Daemon daemon) {
        this.daemon = daemon;
    }

    public Daemon getDaemon() {
        return daemon;
    }

    public void loadOrGenerateHostKey(File file, String type, int bits) throws IOException {
        SimpleGeneratorHostKeyProvider provider = new SimpleGeneratorHostKeyProvider(file.toPath());
        // Any type that names neither rsa nor dss gets an EC key of the given size in this stub,
        // so an ed25519 type does not give an ed25519 key as it does in the library.
        provider.setAlgorithm(type.contains("rsa") ? "RSA" : type.contains("dss") ? "DSA" : "EC");
        provider.setKeySize(bits);
        provider.loadKeys(null).forEach(hostKeys::add);
    }

    public void addHostKey(SshKeyPair pair) {
        hostKeys.add(pair.toKeyPair());
    }

    public void setAuthenicationMechanismFactory(AuthenticationMechanismFactory factory) {
        this.authenticationMechanismFactory = factory;
    }

    public void setShellCommand(Class<? extends ExecutableCommand> shellCommand) {
        this.shellCommand = shellCommand;
    }

    public void setFileSystemProvider(FileSystemProvider provider) {
        this.fileSystemProvider = provider;
    }

    /** Kept for the setting's sake: the MINA server here allows no forwarding, so there are no tunnels. */
    public void setRemoteForwardingCancelKillsTunnels(boolean kill) {
        this.remoteForwardingCancelKillsTunnels = kill;
    }

    public void addCommand(String name, Class<?> command) {
        commands.put(name, command);
    }

    public Class<?> getCommand(String name) {
        return commands.get(name);
    }

    public Collection<String> getCommandNames() {
        return Collections.unmodifiableSet(commands.keySet());
    }

    public void setMaximumUserConnections(int max) {
        this.maximumUserConnections = max;
    }

    public void setMaximumConnections(int max) {
        this.maximumConnections = max;
    }

    public void setSocketOptionKeepAlive(boolean on) {
        this.keepAlive = on;
    }

    public void setSocketOptionTcpNoDelay(boolean on) {
        this.tcpNoDelay = on;
    }

    public void setSocketOptionReuseAddress(boolean on) {
        this.reuseAddress = on;
    }

    public void setSoftwareVersionComments(String comments) {
        this.softwareVersionComments = comments;
    }

    /** Builds the MINA server listening on address:port. */
    public SshServer createServer(String address, int port, int transferThreads) {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(address);
        server.setPort(port);
        server.setKeyPairProvider(KeyPairProvider.wrap(new ArrayList<>(hostKeys)));
        if (!bouncyCastleKemLoads()) { // MINA's post-quantum key exchanges run on Bouncy Castle's KEM classes
            server.setKeyExchangeFactories(server.getKeyExchangeFactories().stream()
                    .filter(f -> !f.getName().matches("(sntrup|mlkem).*")).collect(Collectors.toList()));
        }
        if (transferThreads > 0) {
            CoreModuleProperties.NIO_WORKERS.set(server, transferThreads);
        }
        if (maximumUserConnections > 0) {
            CoreModuleProperties.MAX_CONCURRENT_SESSIONS.set(server, maximumUserConnections);
        }
        CoreModuleProperties.SOCKET_KEEPALIVE.set(server, keepAlive);
        CoreModuleProperties.TCP_NODELAY.set(server, tcpNoDelay);
        CoreModuleProperties.SOCKET_REUSEADDR.set(server, reuseAddress);
        if (softwareVersionComments != null) {
            CoreModuleProperties.SERVER_IDENTIFICATION.set(server, server.getVersion() + " " + softwareVersionComments);
        }
        server.addSessionListener(new SessionListener() {
            public void sessionCreated(Session session) {
                if (maximumConnections > 0
                        && ConnectionManager.getInstance().getAllConnections().length >= maximumConnections) {
                    session.close(true);
                } else {
                    ConnectionManager.getInstance().register((ServerSession) session, SshContext.this);
                }
            }

            public void sessionClosed(Session session) {
                ConnectionManager.getInstance().unregister((ServerSession) session);
            }
        });
        List<Authenticator> providers = authenticationMechanismFactory == null
                ? Collections.emptyList() : authenticationMechanismFactory.getProviders();
        server.setPasswordAuthenticator(providers.stream().anyMatch(p -> p instanceof PasswordAuthenticationProvider)
                ? (username, password, session) -> {
                    for (Authenticator p : providers) {
                        try {
                            if (p instanceof PasswordAuthenticationProvider && ((PasswordAuthenticationProvider) p)
                                    .verifyPassword(connection(session, username), username, password)) {
                                return true;
                            }
                        } catch (Exception e) {
                            // a provider that fails does not authenticate
                        }
                    }
                    return false;
                } : null);
        server.setPublickeyAuthenticator(providers.stream().anyMatch(p -> p instanceof PublicKeyAuthenticationProvider)
                ? (username, key, session) -> {
                    for (Authenticator p : providers) {
                        try {
                            if (p instanceof PublicKeyAuthenticationProvider && ((PublicKeyAuthenticationProvider) p)
                                    .isAuthorizedKey(new SshPublicKey(key), connection(session, username))) {
                                return true;
                            }
                        } catch (Exception e) {
                            // a provider that fails does not authenticate
                        }
                    }
                    return false;
                } : null);
        server.setKeyboardInteractiveAuthenticator(null);
        if (shellCommand != null) {
            server.setShellFactory(channel -> new CommandAdapter(newCommand(shellCommand), null, true));
        }
        ScpCommandFactory scp = new ScpCommandFactory();
        scp.addEventListener(new ScpTransferEventListener() {
            public void endFileEvent(Session session, FileOperation op, Path file, long length,
                                     Set<PosixFilePermission> perms, Throwable thrown) {
                VirtualFileSystem fs = session.getAttribute(FILE_SYSTEM);
                if (thrown == null && fs != null) {
                    fs.onFileClosed(file.toString(), null, op == FileOperation.RECEIVE);
                }
            }
        });
        server.setCommandFactory((channel, line) -> {
            String name = line.trim().split("\\s+")[0];
            Class<?> type = commands.get(name);
            if (type == null) {
                return UnknownCommandFactory.INSTANCE.createCommand(channel, line);
            } else if (type == ScpCommand.class) {
                return fileSystemProvider == null ? UnknownCommandFactory.INSTANCE.createCommand(channel, line)
                        : new ScpAdapter(scp.createCommand(channel, line));
            }
            return new CommandAdapter(newCommand(type), line, false);
        });
        if (fileSystemProvider != null) {
            server.setFileSystemFactory(new ProtocolFileSystemFactory("SFTP"));
            SftpSubsystemFactory sftp = new SftpSubsystemFactory();
            sftp.addSftpEventListener(new SftpEventListener() {
                public void closed(ServerSession session, String remoteHandle, Handle handle, Throwable thrown) {
                    VirtualFileSystem fs = session.getAttribute(FILE_SYSTEM);
                    if (thrown == null && fs != null && handle instanceof FileHandle) {
                        Set<StandardOpenOption> options = ((FileHandle) handle).getOpenOptions();
                        fs.onFileClosed(handle.getFile().toString(), remoteHandle.getBytes(StandardCharsets.UTF_8),
                                options.contains(StandardOpenOption.WRITE) || options.contains(StandardOpenOption.APPEND));
                    }
                }

                public void removed(ServerSession session, Path path, boolean isDirectory, Throwable thrown) {
                    VirtualFileSystem fs = session.getAttribute(FILE_SYSTEM);
                    if (thrown == null && fs != null && !isDirectory) {
                        fs.onFileRemoved(path.toString());
                    }
                }

                public void moved(ServerSession session, Path source, Path target, Collection<CopyOption> opts,
                                  Throwable thrown) {
                    VirtualFileSystem fs = session.getAttribute(FILE_SYSTEM);
                    if (thrown == null && fs != null) {
                        fs.onFileRenamed(source.toString(), target.toString());
                    }
                }
            });
            server.setSubsystemFactories(Collections.singletonList(sftp));
        }
        return server;
    }

    /** False where the class path mixes Bouncy Castle releases whose signed jars share its packages. */
    private static boolean bouncyCastleKemLoads() {
        try {
            Class.forName("org.bouncycastle.crypto.EncapsulatedSecretExtractor");
            return true;
        } catch (ClassNotFoundException | SecurityException | LinkageError e) {
            return false;
        }
    }

    private static Connection connection(SessionContext session) {
        return ConnectionManager.getInstance().get((ServerSession) session);
    }

    private static Connection connection(SessionContext session, String username) {
        Connection connection = connection(session);
        connection.authenticatingUser = username;
        return connection;
    }

    private static ExecutableCommand newCommand(Class<?> type) {
        try {
            return (ExecutableCommand) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create command " + type.getName(), e);
        }
    }

    /** The file system of a session, asked of the FileSystemProvider for the protocol in use. */
    private class ProtocolFileSystemFactory implements FileSystemFactory {
        private final String protocol;

        ProtocolFileSystemFactory(String protocol) {
            this.protocol = protocol;
        }

        public Path getUserHomeDir(SessionContext session) {
            return null;
        }

        public FileSystem createFileSystem(SessionContext session) throws IOException {
            VirtualFileSystem fs = fileSystemProvider.getFileSystem(connection(session), protocol);
            ((Session) session).setAttribute(FILE_SYSTEM, fs);
            return fs.getFileSystem();
        }
    }

    /** MINA's scp command, given the file system of the "SCP" protocol. */
    private class ScpAdapter implements Command, FileSystemAware, ServerSessionAware {
        private final Command scp;

        ScpAdapter(Command scp) {
            this.scp = scp;
        }

        public void setSession(ServerSession session) {
            ((ServerSessionAware) scp).setSession(session);
        }

        public void setFileSystem(FileSystem fileSystem) {
            ((FileSystemAware) scp).setFileSystem(fileSystem);
        }

        public void setFileSystemFactory(FileSystemFactory factory, SessionContext session) throws IOException {
            setFileSystem(new ProtocolFileSystemFactory("SCP").createFileSystem(session));
        }

        public void setInputStream(InputStream in) {
            scp.setInputStream(in);
        }

        public void setOutputStream(OutputStream out) {
            scp.setOutputStream(out);
        }

        public void setErrorStream(OutputStream err) {
            scp.setErrorStream(err);
        }

        public void setExitCallback(ExitCallback callback) {
            scp.setExitCallback(callback);
        }

        public void start(ChannelSession channel, Environment env) throws IOException {
            scp.start(channel, env);
        }

        public void destroy(ChannelSession channel) throws Exception {
            scp.destroy(channel);
        }
    }

    /** Runs an ExecutableCommand on a MINA channel: createProcess(), onStart(), then (a shell) its input. */
    private static class CommandAdapter implements Command, Runnable {
        private final ExecutableCommand command;
        private final String commandLine;
        private final boolean shell;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;
        private volatile boolean closed;

        CommandAdapter(ExecutableCommand command, String commandLine, boolean shell) {
            this.command = command;
            this.commandLine = commandLine;
            this.shell = shell;
        }

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) {
            command.setSession(new SessionChannel(out, connection(channel.getServerSession()), this::close));
            if (!command.createProcess(commandLine, env.getEnv())) {
                close();
                return;
            }
            Thread t = new Thread(this, "command-" + (shell ? "shell" : commandLine));
            t.setDaemon(true);
            t.start();
        }

        public void run() {
            try {
                command.onStart();
                byte[] buf = new byte[Math.max(1024, Math.min(command.getMaximumWindowSpace(), 65536))];
                int n;
                while (shell && !closed && (n = in.read(buf)) > 0) {
                    command.processStdinData(Arrays.copyOf(buf, n));
                }
            } catch (IOException e) {
                // the channel was closed
            } finally {
                close();
            }
        }

        private synchronized void close() {
            if (!closed) {
                closed = true;
                exit.onExit(command.getExitCode());
            }
        }

        public void destroy(ChannelSession channel) {
            if (!closed) {
                closed = true;
                command.kill();
            }
        }
    }
}
