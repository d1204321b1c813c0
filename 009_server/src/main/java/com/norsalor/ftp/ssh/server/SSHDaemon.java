/*
 * Starts and configures an SSH server that serves shell commands, scp and a per-user virtual file
 * system. main derives an SFTP root directory from the controller's account root and configures
 * log4j from it. It then registers BouncyCastle, gets the single daemon through init and calls
 * startup. configure fills the daemon context with host keys, two listening ports, password and
 * authorized-keys authentication, commands and connection limits. sftpRootDir is shared static
 * state: writeToBootLog appends to bootlog.txt under whatever value it holds at the time of each
 * call.
 */
package com.norsalor.ftp.ssh.server;

import com.maverick.nio.Daemon;
import com.maverick.nio.DaemonContext;
import com.maverick.nio.LicenseManager;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.sshd.AuthenticationMechanismFactory;
import com.maverick.sshd.Connection;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.auth.DefaultAuthenticationMechanismFactory;
import com.maverick.sshd.scp.ScpCommand;
import com.maverick.sshd.vfs.VFSFileFactory;
import com.maverick.sshd.vfs.VirtualFileFactory;
import com.maverick.sshd.vfs.VirtualMountTemplate;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.ftp.ssh.server.command.HelpCommand;
import com.norsalor.ftp.ssh.server.command.ProcessWorkflowCommand;
import com.norsalor.ftp.ssh.server.command.SSHDaemonCommand;
import com.norsalor.ftp.ssh.server.command.SSHFileSystem;
import com.norsalor.ftp.ssh.server.postprocess.SSHThreadQueue;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SSHDaemon extends Daemon {

    /**
     * Created during class initialization before the static block below runs, since static
     * initializers run in textual order; the private constructor keeps this the only instance the
     * shown code creates.
     */
    private static final SSHDaemon singleton = new SSHDaemon();

    public static final BridgeGateController bc;

    private static final Log log;
    /**
     * Set in main from the account root; writeToBootLog builds its file path from it.
     */
    private static String sftpRootDir;
    private static final SimpleDateFormat formatter;
    /**
     * Reassigned on every writeToBootLog call and closed before that call returns.
     */
    private static BufferedWriter bootLog;

    static {
        // The cluster type is assigned before the controller is first fetched here, so bc is
        // obtained with CLIENT already set.
        SystemManager.clusterType = ClusterType.CLIENT;
        bc = BridgeGateController.getInstance();
        log = LogFactory.getLog(SSHDaemon.class);
        formatter = new SimpleDateFormat("yyy-MM-dd HH:mm");
    }

    /**
     * Runs on a background thread started by init; it sets the client cluster type again and
     * touches the controller and the cluster, discarding the results.
     */
    private static void loadBridgegateDependencies() {
        SystemManager.clusterType = ClusterType.CLIENT;
        BridgeGateController.getInstance();
        SystemManager.getCluster();
    }

    /**
     * Each call starts another loader thread and registers another shutdown hook on the same
     * singleton; main calls it once, before startup.
     */
    public static SSHDaemon init() {
        // Load the BridgeGate dependencies in the background
        new Thread(SSHDaemon::loadBridgegateDependencies).start();

        // SSHThreadQueue is shut down together with the daemon.
        singleton.addShutdownHook(SSHThreadQueue::shutDown);

        return singleton;
    }

    private SSHDaemon() {}

    /**
     * Any IOException, including the wrapped authentication-factory failure, is logged with its
     * stack trace and rethrown to the caller.
     */
    protected void configure(DaemonContext context) throws IOException {
        try {
            SshContext sshContext = new SshContext(this);
            log.info(Thread.currentThread().getName() + ": Configuring SSHDaemon");
            writeToBootLog(Thread.currentThread().getName() + ": Configuring SSHDaemon");
            String rsaHostKey = bc.ftpSSHServerRSAHostKey;
            String dsaHostKey = bc.ftpSSHServerDSAHostKey;
            String rsaHostKeyPassword = bc.ftpSSHServerRSAHostKeyPassword;
            String dsaHostKeyPassword = bc.ftpSSHServerDSAHostKeyPassword;
            // Both RSA and DSA host keys are attempted; readKey logs failures instead of throwing,
            // so configuration continues even if a key does not load.
            readKey(sshContext, rsaHostKey, rsaHostKeyPassword, "ssh-rsa");
            readKey(sshContext, dsaHostKey, dsaHostKeyPassword, "ssh-dss");
            // Default used when the configured port does not parse: "2222" gives 2222, while "abc"
            // or a null value throws NumberFormatException and leaves 22.
            int port = 22;
            try {
                port = Integer.parseInt(bc.ftpSSHServerPort);
            } catch (NumberFormatException e) {
                log.error("SERVER_PORT specified in bridgegate.xml is not a valid number!");
                writeToBootLog("ERROR: SERVER_PORT specified in bridgegate.xml is not a valid number!");
                logException(e);
            }
            // Both listeners share one SshContext and bind all IPv4 interfaces, so the configured
            // port and 10022 serve the same setup.
            context.addListeningInterface("0.0.0.0", port, sshContext);
            context.addListeningInterface("0.0.0.0", 10022, sshContext); // Additional fixed listening port
            try {
                // Password logins are checked against the portal and public-key logins against
                // authorized keys; a failure here becomes an IOException that aborts
                // configuration.
                AuthenticationMechanismFactory amf = new DefaultAuthenticationMechanismFactory();
                amf.addProvider(new SSHDaemonAuthenticationProvider());
                amf.addProvider(new SSHDAuthorizedKeysPublicKeyAuthenticationProvider());
                sshContext.setAuthenicationMechanismFactory(amf);
            } catch (Exception ex) {
                log.warn("An error was thrown setting the authentication provider: " + ex.getMessage());
                log.debug(ex);
                throw new IOException(ex.getMessage(), ex);
            }
            sshContext.setShellCommand(SSHDaemonCommand.class);
            // Each connection's file system is built on demand by getSSHFileSystem from that
            // connection's user.
            sshContext.setFileSystemProvider(SSHDaemon::getSSHFileSystem);
            sshContext.setRemoteForwardingCancelKillsTunnels(true);
            sshContext.addCommand("scp", ScpCommand.class);
            sshContext.addCommand("help", HelpCommand.class);
            sshContext.addCommand("pw", ProcessWorkflowCommand.class);
            // Per-user and total connection limits both come from the controller.
            sshContext.setMaximumUserConnections(bc.getFtpSSHMaxConnectionsPerUser());
            context.setPermanentTransferThreads(2);
            sshContext.setSocketOptionKeepAlive(true);
            sshContext.setSocketOptionTcpNoDelay(true);
            sshContext.setSocketOptionReuseAddress(true);
            sshContext.setMaximumConnections(bc.getFtpSSHMaxConnections());
            sshContext.setSoftwareVersionComments("BridgeGate Version: " + Version.getVersionBuild());
            log.info(Thread.currentThread().getName() + ": Configuration complete.");
            writeToBootLog(Thread.currentThread().getName() + ": Configuration complete.");
        } catch (IOException e) {
            logException(e);
            throw e;
        }
    }

    /**
     * The key type decides the default file name and key size: a type containing "rsa" uses
     * ssh_host_rsa_key with 2048 bits, anything else ssh_host_dsa_key with 1024 bits. Errors are
     * logged and swallowed, so the daemon goes on with whatever keys did load.
     */
    private void readKey(SshContext sshContext, String hostKey, String hostKeyPassword, String keyType) {

        if (hostKey == null || hostKey.length() == 0) {
            // If the file doesn't exist it will be generated
            File file = new File(keyType.toLowerCase().contains("rsa")
                    ? "ssh_host_rsa_key"
                    : "ssh_host_dsa_key");
            log.warn("Generating/Loading " + keyType + " here: " + file.getAbsolutePath());
            log.info(Thread.currentThread().getName() + ": Configuring SSHDaemon");
            writeToBootLog("Generating/Loading " + keyType + " here: " + file.getAbsolutePath());
            try {
                sshContext.loadOrGenerateHostKey(file, keyType, keyType.toLowerCase().contains("rsa") ? 2048 : 1024);
            } catch (Exception e) {
                e.printStackTrace();
                logException(e);
            }
        } else {
            try {
                log.info("Loading " + keyType + " from: " + hostKey);
                writeToBootLog("Loading " + keyType + " from: " + hostKey);
                // A configured path is parsed as a private key file; a missing file or unparsable
                // content lands in the outer catch.
                SshPrivateKeyFile pkfile = SshPrivateKeyFileFactory.parse(new FileInputStream(hostKey));
                SshKeyPair pair = null;
                // If it is passphrase protected, we can only load the key if we
                // have the passphrase
                if (pkfile.isPassphraseProtected()) {
                    try {
                        pair = pkfile.toKeyPair(hostKeyPassword);
                    } catch (Exception e) {
                        log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        log.error("" + keyType + " has invalid password: " + hostKey);
                        log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        writeToBootLog("ERROR: " + keyType + " has invalid password: " + hostKey);
                        logException(e);
                    }
                } else {
                    pair = pkfile.toKeyPair(null);
                }
                sshContext.addHostKey(pair);
            } catch (Exception e) {
                log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                log.error("" + keyType + " did not load: " + hostKey);
                log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                writeToBootLog("ERROR: " + keyType + " did not load: " + hostKey);
                logException(e);
            }
        }
    }

    /**
     * Renders the full stack trace to a string so the same text reaches both the log and the boot
     * log; the flush is needed because PrintWriter buffers before writing into the byte stream.
     */
    private static void logException(Exception e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        e.printStackTrace(pw);
        pw.flush();

        log.error(baos.toString());
        writeToBootLog(baos.toString());
    }

    /**
     * The root directory is computed first because the log4j file and the boot log both live under
     * it; the license and security provider are registered before the daemon is initialized and
     * started.
     */
    public static void main(String[] args) throws Exception {
        try {
            sftpRootDir = getSFTPRootDir(bc.getAccountRootDir());
            File file = new File(sftpRootDir + "/log4j.properties");
            System.out.println("Configuring log4J using properties file found here: " + file.getAbsolutePath());
            writeToBootLog("Configuring log4J using properties file found here: " + file.getAbsolutePath());
            PropertyConfigurator.configure(file.getAbsolutePath());
            LicenseManager.addLicense("MAVERICK_LICENSE_PLACEHOLDER");
            try {
                Security.addProvider(new BouncyCastleProvider());
                // Logs every registered provider at info level, including the BouncyCastle one
                // just added.
                for (int i = 0; i < Security.getProviders().length; i++) {
                    log.info(Thread.currentThread().getName() + ": " + Security.getProviders()[i].getName() + " security provider found");
                }
                log.info(Thread.currentThread().getName() + ": Using JCE BC Provider");
                writeToBootLog(Thread.currentThread().getName() + ": Using JCE BC Provider");
            } catch (Exception ex) {
                ex.printStackTrace();
                logException(ex);
            }
            SSHDaemon sshd = SSHDaemon.init();
            sshd.startup();
            log.info("Version: " + Daemon.getVersion());
            log.info("Started: " + sshd.isStarted());
            log.info("Release date: " + Daemon.getReleaseDate());

        } catch (Exception e) {
            e.printStackTrace();
            logException(e);
            System.exit(-1);
        }
        // Reached only when no exception was thrown, after startup has returned.
        writeToBootLog(Thread.currentThread().getName() + ": System exit");
    }

    /**
     * A path starting with two backslashes is normalized to backslashes and any other path to
     * forward slashes; rootDir must be non-null, since startsWith is called on it first.
     */
    public static String getSFTPRootDir(String rootDir) {
        if (rootDir.startsWith("\\\\")) {
            return fixSFTPRootDir(rootDir, "\\");
        } else {
            return fixSFTPRootDir(rootDir, "/");
        }
    }

    /**
     * Swaps the other separator for delim, cuts the path at the first delim+"accounts" if there is
     * one, and appends FTPServer and SFTPServer. For example "D:\bg\accounts\x" with "/" becomes
     * "D:/bg/accounts/x", is cut to "D:/bg" and returns "D:/bg/FTPServer/SFTPServer". A path
     * without "accounts" just gets the suffix, and null gives an empty string.
     */
    private static String fixSFTPRootDir(String path, String delim) {
        String accountRootDir = path;
        if (accountRootDir != null) {
            if (delim.equals("/")) {
                accountRootDir = accountRootDir.replace("\\", "/");
            } else if (delim.equals("\\")) {
                accountRootDir = accountRootDir.replace("/", "\\");
            }

            if (accountRootDir.contains(delim + "accounts")) {
                accountRootDir = accountRootDir.substring(0, accountRootDir.indexOf(delim + "accounts"));

                return accountRootDir + delim + "FTPServer" + delim + "SFTPServer";
            } else {
                return accountRootDir + delim + "FTPServer" + delim + "SFTPServer";
            }
        }

        return "";
    }

    /**
     * Opens bootlog.txt in append mode, writes one timestamped CRLF-terminated line and closes the
     * file on each call, so every message reaches disk at once; write failures are only printed,
     * never thrown.
     */
    private static void writeToBootLog(String message) {
        try {
            bootLog = new BufferedWriter(new FileWriter(sftpRootDir + "/bootlog.txt", true));
            bootLog.write(formatter.format(new Date()) + ": " + message + "\r\n");
            bootLog.flush();
            bootLog.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up two values for the connected user: the first becomes the target of the
     * /home/${username} mount and the second is handed to SSHFileSystem. An IOException from the
     * lookup or construction propagates to the caller.
     */
    private static SSHFileSystem getSSHFileSystem(Connection con, String protocolInUse) throws IOException {
        Tuple2<String, String> vals = SSHBGConnection.apply().getFTPInfo(con.getUsername());
        return new SSHFileSystem(
                new VirtualFileFactory(
                        new VirtualMountTemplate("/home/${username}", vals.getFirst(), new VFSFileFactory())),
                con, protocolInUse, vals.getSecond());
    }

}
