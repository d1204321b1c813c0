/*
 * Tests the factory against a local TLS server, using keys made with keytool in a temporary folder
 * kept for the whole class. trustStore runs once before the tests: it builds a PKCS12 trust store
 * holding only the "trusted" certificate and points the javax.net.ssl trust-store system
 * properties at it. keyStore makes each alias's key store once and reuses the file on later calls.
 * Each echoServer call serves exactly one connection on a background thread. One test expects a
 * full round trip; the other expects the handshake to fail for the "stranger" key.
 */
package com.maverick.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MaverickSslSocketFactory against a local TLS server whose self-signed key is made here with the JDK's keytool.
 * The factory's trust manager trusts the JVM's trust store, which is set to hold the trusted server's certificate.
 */
public class MaverickSslSocketFactoryTest {

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    /**
     * One password protects every store file and every key inside it, which the single-password
     * KeyManagerFactory.init call needs.
     */
    private static final char[] PASS = "changeit".toCharArray();

    @BeforeClass
    public static void trustStore() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with nulls initializes an empty store; a KeyStore cannot take entries until it
        // has been loaded.
        trusted.load(null, null);
        // This call creates trusted.p12, and echoServer("trusted") later reads the same file, so
        // the server presents exactly the certificate the trust store holds.
        trusted.setCertificateEntry("trusted", keyStore("trusted").getCertificate("trusted"));
        File file = new File(DIR.getRoot(), "truststore.p12");
        try (OutputStream out = new FileOutputStream(file)) {
            trusted.store(out, PASS);
        }
        // These properties point the JVM's default trust store at the file, so the factory's trust
        // manager trusts only this certificate.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** A PKCS12 key store holding a new self-signed RSA key for localhost under the alias. */
    private static KeyStore keyStore(String alias) throws Exception {
        File file = new File(DIR.getRoot(), alias + ".p12");
        // The file acts as a cache, so each alias gets its key pair once per run; "stranger" gets
        // its own pair, which the trust store does not hold.
        if (!file.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).start();
            // Reading keytool's merged output before waitFor keeps the process from blocking on a
            // full pipe.
            p.getInputStream().readAllBytes();
            assertEquals("keytool exit code", 0, p.waitFor());
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, PASS);
        }
        return ks;
    }

    /** Starts a TLS server on a free local port that answers one line with "echo: " and the line. */
    private static SSLServerSocket echoServer(String alias) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(alias), PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        // The server needs only key managers; null selects the default trust managers and the
        // default random source.
        context.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // The handshake runs on the first read. When the client rejects the certificate, the
            // read throws and the catch ends the thread.
            try (Socket s = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                s.getOutputStream().write(("echo: " + line + "\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
            } catch (Exception ignored) {
                // the client refused the handshake
            }
        });
        // A daemon thread cannot keep the JVM alive while it is blocked in accept.
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    public void opensTlsConnectionToTrustedServer() throws Exception {
        // Try-with-resources closes the client socket first and the server after it.
        try (SSLServerSocket server = echoServer("trusted");
             SSLSocket socket = (SSLSocket) MaverickSslSocketFactory.getInstance().createSocket("localhost", server.getLocalPort())) {
            socket.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertEquals("echo: hello", reply);
            // FIPS mode (the default) allows TLSv1.1 and later only, with the FIPS cipher suites
            String protocol = socket.getSession().getProtocol();
            // A worked case: "TLSv1.2" and "TLSv1.3" pass, while "TLSv1" fails because it has no
            // dot after the 1.
            assertTrue(protocol, protocol.startsWith("TLSv1.") && !protocol.equals("TLSv1"));
            assertTrue(socket.getSession().getCipherSuite(), socket.getSession().getCipherSuite().endsWith("_CBC_SHA"));
        }
    }

    @Test
    public void refusesServerWithUntrustedCertificate() throws Exception {
        try (SSLServerSocket server = echoServer("stranger")) {
            // createSocket is expected to throw SSLException. fail throws an AssertionError, which
            // the SSLException catch does not swallow.
            MaverickSslSocketFactory.getInstance().createSocket("localhost", server.getLocalPort()).close();
            fail("handshake with an untrusted certificate succeeded");
        } catch (SSLException expected) {
            // the trust manager refused the certificate
        }
    }
}
