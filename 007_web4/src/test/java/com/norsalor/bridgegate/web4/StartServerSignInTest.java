/*
 * Runs a full sign-in check across two JVMs. The class setup recreates the test database from the
 * bundled schema, migrates it here through a freshly created DBPool, writes a settings file that
 * points at that database into a temporary root, and launches StartServer as a child JVM on a free
 * port. The first two tests talk HTTP to that child through the shared client and base URL. The
 * last test calls the auth service directly in this JVM, where the setup has already created the
 * pool and migrated the schema. startServer must finish before any test, and stopServer ends the
 * child after all of them.
 */
package com.norsalor.bridgegate.web4;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the web application with StartServer (its own JVM, as the README runs it) on a free port
 * against a fresh MariaDB database (bridgegate_web_test on 127.0.0.1:3306, user bridgegate, as
 * .ci/mariadb.sh sets up), and signs in over HTTP. No licence exists, so the sign-in is refused by
 * the licence check for any password; the password check behind it is run through the same auth
 * service against the same database.
 */
public class StartServerSignInTest {
    /**
     * No database name here, so this URL can drop and create the database; SERVER + DB is used for
     * the schema, the pool and the child's DBUrl.
     */
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    private static final String DB = "bridgegate_web_test";
    /**
     * The administrator password for adminoi: the HTTP test expects it refused like a wrong one,
     * while the direct auth test expects it accepted.
     */
    private static final String PASSWORD = "CHANGE_ME_ADMIN_PASSWORD";
    /**
     * Set by startServer and read by the tests and stopServer; server stays null if setup fails
     * before the launch, which stopServer checks.
     */
    private static Process server;
    private static String base;
    /**
     * Redirects are never followed, so the tests see the 302 and its Location themselves;
     * otherwise get("/") would end on the login page's 200.
     */
    private static final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    @BeforeClass
    public static void startServer() throws Exception {
        // Dropping and recreating the database makes every run start empty, whatever an earlier
        // run left behind.
        try (Connection c = DriverManager.getConnection(SERVER, "bridgegate", "bridgegate"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             InputStream in = BridgegatePersister.class.getResourceAsStream("/com/norsalor/bridgegate/schema/schema.sql")) {
            BridgegatePersister.importSQL(c, in);
        }
        // the engine migrates the schema only once its licence check passes, so the test does it
        Map<String, String> pool = new HashMap<String, String>();
        // The pool is created here so that migrateDBSchema, called next, has connections; MAXCONN
        // caps it at 4.
        pool.put("JDBCURL", SERVER + DB);
        pool.put("USERNAME", "bridgegate");
        pool.put("PASSWORD", "bridgegate");
        pool.put("MAXCONN", "4");
        DBPool.createInstance(pool);
        BridgegatePersister.getInstance().migrateDBSchema();
        // Polls up to 600 × 100 ms = 60 s for the migration; the assertion then fails the setup if
        // it is still running.
        for (int i = 0; i < 600 && !SchemaMigratorUtil.isMigrationFinished(); i++) Thread.sleep(100);
        assertTrue("migration finished", SchemaMigratorUtil.isMigrationFinished());
        // The temporary root gets a conf folder and is passed to the child as BRIDGEGATE_ROOT.
        File root = Files.createTempDirectory("bgroot-web").toFile();
        new File(root, "conf").mkdirs();
        Properties settings = new Properties();
        // A path relative to the working directory, so the test must run from a folder that sits
        // beside 004_norsalor.
        try (InputStream in = new FileInputStream("../004_norsalor/conf/bridgegate.xml")) {
            settings.loadFromXML(in);
        }
        // Only DBUrl changes; every other setting is kept from the shipped file.
        settings.setProperty("DBUrl", SERVER + DB);
        try (OutputStream out = new FileOutputStream(new File(root, "conf/bridgegate.xml"))) {
            settings.storeToXML(out, null);
        }
        int port;
        // Port 0 lets the system choose a free port; the socket is closed at once so the child can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        // Under Maven surefire the test classpath is in its own property; otherwise the JVM's
        // classpath is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-DBRIDGEGATE_ROOT=" + root, "-Dport=" + port, "-Dwebapp=src/main/webapp", "-Dcatalina.base=" + new File(root, "tomcat"),
                "-cp", cp, StartServer.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(root, "server.log")).start();
        // Polls up to 240 × 500 ms = 120 s. A 302 from / is the sign that the app is serving, an
        // IOException means it is not listening yet, and a dead process fails at once.
        for (int i = 0; i < 240; i++) {
            if (!server.isAlive()) fail("server stopped, see " + root + "/server.log");
            try {
                if (get("/").statusCode() == 302) return;
            } catch (java.io.IOException notYet) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        fail("server did not come up, see " + root + "/server.log");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // destroy asks the child to stop; after 30 s without an exit it is killed.
            if (!server.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) server.destroyForcibly();
        }
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> signIn(String user, String password) throws Exception {
        // The first GET gives the session cookie, and only its name=value part before the first
        // ';' is sent back, e.g. "JSESSIONID=ab12; Path=/" becomes "JSESSIONID=ab12". With no
        // Set-Cookie, an empty Cookie header is sent.
        String cookie = get("/auth_bridgegate/login").headers().firstValue("Set-Cookie").orElse("").split(";")[0];
        String form = "userName=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password="
                + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&localePref=en_US&authType=";
        return http.send(HttpRequest.newBuilder(URI.create(base + "/auth_bridgegate/login")).header("Cookie", cookie)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void theSignInPageServesAndTheAdminPagesSendToIt() throws Exception {
        // Location may be absolute, so only its path is compared.
        assertEquals("/auth_bridgegate/login", URI.create(get("/").headers().firstValue("Location").get()).getPath());
        HttpResponse<String> page = get("/auth_bridgegate/login");
        assertEquals(200, page.statusCode());
        assertTrue(page.body(), page.body().contains("name=\"userName\"") && page.body().contains("name=\"password\""));
        // An admin page asked for without a signed-in session answers with a redirect.
        assertEquals(302, get("/bridgegate/admin/servmgmt/clstr").statusCode());
    }

    @Test
    public void withoutALicenceEverySignInIsRefused() throws Exception {
        // The en_US text matches the localePref that signIn posts.
        String refused = LocalizedText.getLocalizedString("ERR_LIC_EXP_OR_INVALID", Locale.US);
        for (String password : new String[] {PASSWORD, "wrong-password"}) {
            HttpResponse<String> r = signIn("adminoi", password);
            assertEquals(200, r.statusCode());
            // A 200 carrying the error and the password field means the login page was shown
            // again, not a redirect onward.
            assertTrue(r.body(), r.body().contains(refused) && r.body().contains("name=\"password\""));
        }
    }

    @Test
    public void behindTheLicenceTheRightPasswordIsAcceptedAndAWrongOneRefused() throws Exception {
        // Calling the service directly skips HTTP, and with it the licence check that blocks every
        // sign-in above.
        AuthServiceImpl auth = new AuthServiceImpl();
        User user = auth.authenticateUser("adminoi", PASSWORD, Locale.US);
        assertEquals("adminoi", user.getUserName());
        assertTrue(user.hasRight("ADMIN_RIGHTS"));
        // Only UserInputValidationException counts as a refusal; any other exception propagates
        // and fails the test.
        try {
            auth.authenticateUser("adminoi", "wrong-password", Locale.US);
            fail("a wrong password is accepted");
        } catch (UserInputValidationException refused) {
            // refused
        }
    }
}
