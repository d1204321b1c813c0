/*
 * Runs the SSH daemon in-process against a real database and a local HTTP portal, then drives it
 * with an SSH client. The single @BeforeClass builds everything in order: portal, ports, a
 * settings file under a temporary BRIDGEGATE_ROOT, the database and its FTP user, host keys, the
 * user's authorized_keys, then the daemon and the client. All tests share that daemon, client and
 * user. They cover SFTP transfer by password and by key, refusal of a wrong password and of root,
 * and the pw command in the shell and as a remote command.
 */
package com.norsalor.ftp.ssh.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SSHDaemon started behind its licence call (the licence check refuses every key), on a free local port, with
 * the user portal's sign-in answered by a local HTTP stand-in of the web application's /portal/gui. The engine's
 * settings name a fresh MariaDB database (bridgegate_sshd on 127.0.0.1:3306, as .ci/mariadb.sh sets up) that
 * holds the FTP user.
 */
public class SSHDaemonTest {

    /**
     * Created before start and deleted after the class; it holds the engine root, the FTP user
     * root and the host key files.
     */
    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    /**
     * Carries no database name, so createDatabase can drop and recreate DB through it.
     */
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    private static final String DB = "bridgegate_sshd";
    private static final String USER = "sftpuser";
    private static final String PASSWORD = "s3cret-pass";

    private static HttpServer portal;
    private static SshClient client;
    private static KeyPair userKey;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free loopback port; the chosen port goes into ServerUrl
        // below.
        portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/portal/gui", exchange -> {
            // The request body is three modified-UTF-8 strings read in order; the single & below
            // runs all three reads even after a failed check, so the whole body is always
            // consumed.
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            // any user name passes with the password here, so that root's refusal is the daemon's own
            boolean ok = "_L".equals(in.readUTF()) & !in.readUTF().isEmpty() & PASSWORD.equals(in.readUTF());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A failed sign-in gets only the marker; a good one gets the marker followed by the
            // five values.
            out.writeUTF(ok ? "_X1" : "_X0");
            if (ok) { // supervisor, admin, SSH right, features expire on, restricted agent pools
                for (String v : new String[] {"false", "false", "true", "", ""}) {
                    out.writeUTF(v);
                }
            }
            // The length is the finished body's size, sent before the body itself.
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        portal.start();

        // Binding port 0 and closing the socket yields a free port for FtpSSHServerPort.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // SSHDaemon also listens on the fixed port 10022: the daemon cannot start while another holds it
        try {
            // An assumption failing in @BeforeClass skips every test of the class instead of
            // failing them.
            new ServerSocket(10022).close();
        } catch (IOException inUse) {
            Assume.assumeNoException("port 10022 is in use", inUse);
        }
        File root = DIR.newFolder("bgroot");
        Properties settings = new Properties();
        settings.setProperty("DBUrl", SERVER + DB);
        settings.setProperty("DBUsername", "bridgegate");
        settings.setProperty("DBPassword", "bridgegate");
        settings.setProperty("ServerUrl", "http://127.0.0.1:" + portal.getAddress().getPort());
        settings.setProperty("FtpSSHServerPort", String.valueOf(port));
        settings.setProperty("FtpUserRoot", DIR.newFolder("ftproot").getPath());
        // The settings go to conf/bridgegate.xml under the root that BRIDGEGATE_ROOT names, which
        // is set below ahead of the first persister call.
        Files.createDirectories(root.toPath().resolve("conf"));
        try (OutputStream out = Files.newOutputStream(root.toPath().resolve("conf/bridgegate.xml"))) {
            settings.storeToXML(out, null);
        }
        System.setProperty("BRIDGEGATE_ROOT", root.getPath());
        createDatabase();

        User user = new User();
        user.setUserName(USER);
        user.setPassword(PASSWORD);
        user.setAuthService(AdminPersister.getInstance().getAuthService(1));
        user.setAccounts(List.of(AdminPersister.getInstance().getAccountByName("admin")));
        AdminPersister.getInstance().createUser(user);
        // The default account is set in a second step, from the id of the single admin account
        // attached above; getFTPInfo later returns it along with the user's root folder.
        user.setDefaultAccountId(user.getAccounts().get(0).getAccountId());
        AdminPersister.getInstance().modifyUser(user);

        // Host key files are written and their paths placed in the daemon's settings ahead of
        // startup at the end.
        SSHDaemon.bc.ftpSSHServerRSAHostKey = hostKey("RSA", 2048);
        SSHDaemon.bc.ftpSSHServerDSAHostKey = hostKey("DSA", 1024);
        userKey = keyPair("RSA", 2048);
        // The key goes where the public key provider looks, the .ssh folder of the root getFTPInfo
        // returns; the line holds the key type, its base64 encoding and the comment test.
        Path ssh = Files.createDirectories(Path.of(SSHBGConnection.apply().getFTPInfo(USER).getFirst(), ".ssh"));
        Files.write(ssh.resolve("authorized_keys"),
                (PublicKeyEntry.toString(userKey.getPublic()) + " test\n").getBytes(StandardCharsets.UTF_8));

        SSHDaemon.init().startup();
        client = SshClient.setUpDefaultClient();
        // the class path mixes Bouncy Castle releases, which the post-quantum key exchanges need whole
        client.setKeyExchangeFactories(client.getKeyExchangeFactories().stream()
                .filter(f -> !f.getName().matches("(sntrup|mlkem).*")).collect(Collectors.toList()));
        client.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // client is still null when the port assumption skipped the class before the client was
        // built.
        if (client != null) {
            client.stop();
        }
        portal.stop(0);
    }

    /** A fresh database with the schema script, migrated by the engine as its start does. */
    private static void createDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER, "bridgegate", "bridgegate"); Statement s = c.createStatement()) {
            // Dropping first makes each run start from an empty database.
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             InputStream in = BridgegatePersister.class.getResourceAsStream("/com/norsalor/bridgegate/schema/schema.sql")) {
            BridgegatePersister.importSQL(c, in);
        }
        BridgegatePersister.getInstance().migrateDBSchema();
        // Polls at most 600 times at 100 ms, about 60 seconds, and the assertion then fails if the
        // migration has not ended.
        for (int i = 0; i < 600 && !SchemaMigratorUtil.isMigrationFinished(); i++) {
            Thread.sleep(100);
        }
        assertTrue("migration finished", SchemaMigratorUtil.isMigrationFinished());
    }

    private static KeyPair keyPair(String algorithm, int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    private static String hostKey(String algorithm, int bits) throws Exception {
        // Writes an OpenSSH private key file named host_rsa or host_dsa in the temporary folder
        // and returns its path.
        Path file = DIR.getRoot().toPath().resolve("host_" + algorithm.toLowerCase());
        try (OutputStream out = Files.newOutputStream(file)) {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(keyPair(algorithm, bits), "host", null, out);
        }
        return file.toString();
    }

    private static ClientSession connect() throws IOException {
        // Only connects; each test adds its own identity and authenticates.
        return client.connect(USER, "127.0.0.1", port).verify(10000).getSession();
    }

    @Test
    public void userSignedInByPasswordOrKeyListsPutsAndGetsFilesOverSftp() throws Exception {
        byte[] data = "SFTP transfer\n".getBytes(StandardCharsets.UTF_8);
        try (ClientSession session = connect()) {
            // The upload signs in by password and the listing and download, in a separate session,
            // by public key, so both sign-ins are covered and the file is seen to last across
            // sessions.
            session.addPasswordIdentity(PASSWORD);
            session.auth().verify(10000);
            try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
                try (OutputStream out = sftp.write("upload.txt")) {
                    out.write(data);
                }
            }
        }
        try (ClientSession session = connect()) {
            session.addPublicKeyIdentity(userKey);
            session.auth().verify(10000);
            try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
                List<String> names = new ArrayList<>();
                sftp.readDir(".").forEach(e -> names.add(e.getFilename()));
                assertTrue(names.toString(), names.contains("upload.txt"));
                try (InputStream in = sftp.read("upload.txt")) {
                    assertArrayEquals(data, in.readAllBytes());
                }
            }
        }
    }

    @Test
    public void wrongPasswordAndRootAreRefused() throws Exception {
        try (ClientSession session = connect()) {
            session.addPasswordIdentity(PASSWORD + "x");
            // await returns without throwing on a failed sign-in, unlike verify, so
            // isAuthenticated can be checked.
            session.auth().await(10000);
            assertFalse(session.isAuthenticated());
        }
        // Root with the correct password must still fail, through the daemon's own refusal.
        try (ClientSession session = client.connect("root", "127.0.0.1", port).verify(10000).getSession()) {
            session.addPasswordIdentity(PASSWORD);
            session.auth().await(10000);
            assertFalse(session.isAuthenticated());
        }
    }

    @Test
    public void processWorkflowCommandRunsTheAccountsWorkflowThroughTheEngine() throws Exception {
        try (ClientSession session = connect()) {
            session.addPasswordIdentity(PASSWORD);
            session.auth().verify(10000);
            ChannelShell shell = session.createShellChannel();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            shell.setOut(out);
            // stdout and stderr share one buffer, so the assertions see both.
            shell.setErr(out);
            // Both pw lines run in one shell; exit then closes the channel, which ends the wait
            // for CLOSED below.
            shell.setIn(new ByteArrayInputStream("pw no_such_account group wf\npw admin orders inbound\nexit\n".getBytes(StandardCharsets.UTF_8)));
            shell.open().verify(10000);
            shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 30000);
            String text = out.toString(StandardCharsets.UTF_8);
            assertTrue(text, text.contains("Loading account...") && text.contains("Account Name not found: no_such_account"));
            // the account is found: the workflow API looks for the workflow, which the account does not hold
            assertTrue(text, text.contains("Processing workflow orders/inbound...")
                    && text.matches("(?s).*An error occured processing: .*admin/orders/inbound.*"));
            // run as a remote command, it takes the names from its command line
            String exec = session.executeRemoteCommand("pw no_such_account group wf");
            assertTrue(exec, exec.contains("Account Name not found: no_such_account"));
        }
    }
}
