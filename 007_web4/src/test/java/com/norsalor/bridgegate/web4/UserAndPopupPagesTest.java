/*
 * Drives a BridgeGate server in a child JVM and checks its users, log, popup, help, callout and
 * SAML pages over HTTP. startServer builds a fresh database and root, then launches this class's
 * main in the child, with its output merged into out.log and its input held as serverIn. The test
 * JVM finds the session line and the sign-in answers by rereading that log. Every request carries
 * the session cookie and is sent with redirects off, so tests see 302s as they are. Results are
 * also checked straight in the database over JDBC. All tests share one server and database, and
 * need startServer to have set cookie and base first.
 */
package com.norsalor.bridgegate.web4;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The users page (create, edit, delete) and the sign-in of the user made there, the server log page,
 * the popup fragments and the help and callout answers, behind the licence check as AdminPagesTest
 * runs them (its server, in its own JVM, with a session as the sign-in makes it). The sign-in's
 * password check runs in that server's JVM through the auth service: a line "NAME PASSWORD" on its
 * input is answered "SIGNIN NAME ok PERMISSION_IDS" or "SIGNIN NAME refused". Database
 * bridgegate_user_pages_test on 127.0.0.1:3306.
 */
public class UserAndPopupPagesTest {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    private static final String DB = "bridgegate_user_pages_test";
    private static Process server;
    private static PrintStream serverIn;
    private static File log;
    private static String root;
    private static String cookie;
    private static final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    /** AdminPagesTest's server (args ROOT PORT), answering sign-in lines on its input. */
    public static void main(String[] args) throws Exception {
        Thread signIn = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // The limit of 2 keeps any spaces in the password; a line with no space makes
                    // a[1] throw, and the catch below answers it as refused.
                    String[] a = line.split(" ", 2);
                    try {
                        User u = new AuthServiceImpl().authenticateUser(a[0], a[1], Locale.US);
                        // The permission ids go out in their string form, which the test compares
                        // as text, e.g. "ok [8, 12]".
                        System.out.println("SIGNIN " + a[0] + " " + (u == null ? "refused" : "ok " + u.permissionIds()));
                    } catch (Exception e) {
                        // Every failure still prints an answer line, so signIn on the other side
                        // sees a new line rather than running out its wait.
                        System.out.println("SIGNIN " + a[0] + " refused");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon thread, the reader blocked on System.in does not keep the JVM running on its
        // own.
        signIn.setDaemon(true);
        signIn.start();
        AdminPagesTest.main(args);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The database is dropped and made again so that no user or event from an earlier run is
        // left over.
        try (Connection c = DriverManager.getConnection(SERVER, "bridgegate", "bridgegate"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             InputStream in = BridgegatePersister.class.getResourceAsStream("/com/norsalor/bridgegate/schema/schema.sql")) {
            // The fresh database gets the schema bundled with BridgegatePersister.
            BridgegatePersister.importSQL(c, in);
        }
        File dir = Files.createTempDirectory("bgroot-users").toFile();
        // The root is kept as a string because it is passed to the child as its ROOT argument and
        // is read again by the log page test.
        root = dir.getPath();
        new File(dir, "conf").mkdirs();
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("../004_norsalor/conf/bridgegate.xml")) {
            settings.loadFromXML(in);
        }
        // Only DBUrl differs from the project's settings, so this server uses the test database.
        settings.setProperty("DBUrl", SERVER + DB);
        try (OutputStream out = new FileOutputStream(new File(dir, "conf/bridgegate.xml"))) {
            settings.storeToXML(out, null);
        }
        // the engine's log (ROOT/logs/server.log) for the log page; no rotated server.log.1 yet
        Files.copy(new File("../004_norsalor/conf/log4j.xml").toPath(), new File(dir, "conf/log4j.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        int port;
        // The OS picks a free port; the socket is closed at once so that the child server can bind
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Under Maven Surefire the test class path is in surefire.test.class.path; otherwise the
        // JVM's own class path is used, so the child can load this class and the application.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        log = new File(dir, "out.log");
        // The child runs UserAndPopupPagesTest.main with ROOT and PORT, and its stdout and stderr
        // both go to out.log, where the waits below look.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", cp, UserAndPopupPagesTest.class.getName(), root, String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log).start();
        // Autoflush sends each println to the child's input at once; without it, sign-in lines
        // would sit in the buffer until signIn timed out.
        serverIn = new PrintStream(server.getOutputStream(), true);
        // Up to 240 polls of 500 ms, about two minutes, and it fails early if the child has
        // exited.
        for (int i = 0; i < 240 && cookie == null; i++) {
            if (!server.isAlive()) fail("server stopped, see " + log);
            Thread.sleep(500);
            cookie = outputLine("SESSION ");
            // The 8 characters cut off are "SESSION ", so "SESSION ABC123" gives the cookie
            // "JSESSIONID=ABC123".
            if (cookie != null) cookie = "JSESSIONID=" + cookie.substring(8);
        }
        if (cookie == null) fail("server did not come up, see " + log);
        // get and post build their URLs from base, so it has to be set before the first request
        // below.
        base = "http://127.0.0.1:" + port + "/";
        // the first page of a session is sent on to the user's home page, as after a sign-in
        assertEquals(302, get("bridgegate/dashboard/bam/main").statusCode());
    }

    /**
     * Set by startServer and read by every get and post.
     */
    private static String base;

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            // destroy asks the process to stop; only if it is still running after 30 seconds is it
            // killed by force.
            server.destroy();
            if (!server.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) server.destroyForcibly();
        }
    }

    private static String outputLine(String prefix) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(log)))) {
            // Reads the whole log on each call and keeps the last matching line; it returns null
            // when no line matches.
            return r.lines().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElse(null);
        }
    }

    /** The answer of the server's sign-in check for the name and password. */
    private static String signIn(String name, String password) throws Exception {
        // Answer lines already in the log for this name are counted first, so an earlier answer is
        // not taken as the new one; a second sign-in of carol21 starts at 1 and waits for a 2nd
        // line.
        long count = Files.lines(log.toPath()).filter(l -> l.startsWith("SIGNIN " + name + " ")).count();
        // Written as "NAME PASSWORD": the name must not contain a space, but the password may.
        serverIn.println(name + " " + password);
        // Waits at most about 10 seconds, in 100 ms steps.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            if (Files.lines(log.toPath()).filter(l -> l.startsWith("SIGNIN " + name + " ")).count() > count) {
                // Returns the text after the prefix, e.g. "ok [12]" or "refused".
                return outputLine("SIGNIN " + name + " ").substring(("SIGNIN " + name + " ").length());
            }
        }
        throw new AssertionError("no sign-in answer, see " + log);
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // Sent with the session cookie; since the client does not follow redirects, a 302 comes
        // back as it is.
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String path, String form) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Cookie", cookie)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Reads the user row directly, so a test can check a create or delete without going through
     * the pages.
     */
    private static String userId(String name) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             PreparedStatement s = c.prepareStatement("SELECT ID FROM bg_portal_user WHERE USERNAME=?")) {
            s.setString(1, name);
            ResultSet rs = s.executeQuery();
            // null when there is no such user, which the delete and rejected-create tests expect.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The value of the form's input of that name, as a browser would send it. */
    private static String inputValue(String page, String name) {
        // Matches only a name attribute followed directly by a value attribute, the order the
        // asserts expect in the form.
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(name + ": " + page, m.find());
        // HTML entities are undone (e.g. &amp; to &), so the value posts as the browser would send
        // it.
        return org.apache.commons.lang.StringEscapeUtils.unescapeHtml(m.group(1));
    }

    @Test
    public void aUserCreatedOnTheUsersPageSignsInIsEditedAndDeleted() throws Exception {
        HttpResponse<String> r = post("bridgegate/admin/usracc/usr/new?MODE=new", "userName=carol21&password=" + "Carol21pass"
                + "&cpassword=" + "Carol21pass" + "&email=carol%40example.com&type=USER&FTPStartDirectory=/&usrAccounts=1"
                + "&defaultAccountIds=1&usrPermissions=SFTP_SSL_RIGHTS&usrPermissions=FTP_RIGHTS&_ftpQuotaUnlimited=on");
        // A 302 means the form was accepted; a form with problems comes back as 200, as the group
        // test shows.
        assertEquals(r.body(), 302, r.statusCode());
        String id = userId("carol21");
        // the SSH and unsecured FTP rights under the ids that GUIServlet and the FTP server ask for
        String answer = signIn("carol21", "Carol21pass");
        assertEquals("ok [8, 12]", answer);
        // A wrong password is refused, so the check really compares the password.
        assertEquals("refused", signIn("carol21", "wrong-password"));

        // edited as the page shows it, with only the e-mail changed
        String page = get("bridgegate/admin/usracc/usr/edit?MODE=edit&UID=" + id).body();
        assertFalse(page, page.contains("class=\"problem\""));
        // The password fields post back the values the page shows, and usrPermissions now holds
        // only SFTP_SSL_RIGHTS, so FTP_RIGHTS is dropped along with the e-mail change.
        r = post("bridgegate/admin/usracc/usr/edit?MODE=edit&UID=" + id, "id=" + id + "&userName=carol21&password="
                + enc(inputValue(page, "password")) + "&cpassword=" + enc(inputValue(page, "cpassword"))
                + "&email=carol2%40example.com&type=USER&FTPStartDirectory=/&usrAccounts=1&defaultAccountIds=1"
                + "&usrPermissions=SFTP_SSL_RIGHTS&_ftpQuotaUnlimited=on");
        assertEquals(r.body(), 302, r.statusCode());
        assertTrue(get("bridgegate/admin/usracc/usr/edit?MODE=edit&UID=" + id).body().contains("value=\"carol2@example.com\""));
        answer = signIn("carol21", "Carol21pass");
        // Of [8, 12] only 12 is left, so 12 is SFTP_SSL_RIGHTS and 8 was FTP_RIGHTS; the old
        // password still works after the posted-back values.
        assertEquals("ok [12]", answer);

        r = post("bridgegate/admin/usracc/usr/del?MODE=delete&UID=" + id, "id=" + id + "&userName=carol21");
        assertEquals(r.body(), 302, r.statusCode());
        assertEquals(null, userId("carol21"));
        // Once deleted, the user can no longer sign in.
        assertEquals("refused", signIn("carol21", "Carol21pass"));
        // the edit form of the user that is gone sends back to the users page
        assertEquals(302, get("bridgegate/admin/usracc/usr/edit?MODE=edit&UID=" + id).statusCode());
    }

    @Test
    public void aGroupWithoutAQuotaShowsTheQuotasMessage() throws Exception {
        // A group with ftpQuota=0 and no unlimited flag is rejected: the form comes back as 200
        // with the message, and no row is written.
        HttpResponse<String> r = post("bridgegate/admin/usracc/usr/new?MODE=new", "userName=clerks&type=group&FTPStartDirectory=/&usrAccounts=1"
                + "&defaultAccountIds=1&ftpQuota=0");
        assertEquals(r.body(), 200, r.statusCode());
        assertTrue(r.body(), r.body().contains("<li>FTP quota invalid</li>"));
        assertEquals(null, userId("clerks"));
    }

    @Test
    public void theServerLogPageShowsTheLogWithoutARotatedOne() throws Exception {
        // Checks this test's precondition, since the page is expected to work with only the
        // current log present.
        assertFalse(new File(root, "logs/server.log.1").exists());
        // SERVER_IP is worked out in the test JVM, which runs on the same host as the server.
        HttpResponse<String> r = get("bridgegate/admin/servmgmt/clstr/log?SERVER_IP=" + SystemManager.getLocalIPAddress());
        assertEquals(200, r.statusCode());
        assertFalse(r.body(), r.body().contains("class=\"problem\""));
        assertTrue(r.body(), r.body().contains("Starting up bridgegate web application"));
    }

    @Test
    public void thePopupsHelpAndCalloutsOpen() throws Exception {
        // the script the decorators' links call, in every page's head
        assertTrue(get("scripts/popup.js").body().contains("function popWindowCntrdWide("));
        assertTrue(get("bridgegate/admin/usracc/usr").body().contains("/scripts/popup.js"));

        // a details list as the decorators send it: title, "~", the lines encoded once more
        String props = URLEncoder.encode("HOST = ftp.example.com<br>RATE = 5%<br>".replaceAll("%", "%25"), StandardCharsets.UTF_8);
        String page = get("fragments/popup_itlists.jsp?field=pdcProperties&localeLang=en&localeCntry=US&value=PDC%20Details~" + props).body();
        assertTrue(page, page.contains("<h3>PDC Details</h3>") && page.contains("<td>HOST</td><td>ftp.example.com</td>") && page.contains("<td>RATE</td><td>5%</td>"));
        // Items are split at "~" and, for adapterParms, at the CALENDAR_VALUE marker between
        // workflows and calendars.
        page = get("fragments/popup_itlists.jsp?field=adapterParms&value=acct/grp/wf1~acct/grp/wf2CALENDAR_VALUEHolidays~Weekends").body();
        assertTrue(page, page.contains("acct/grp/wf2<br>") && page.contains("Weekends<br>"));

        // a BAM event resolved from its popup
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate"); Statement s = c.createStatement()) {
            // An event in ALERT state, inserted directly, for the resolve popup to find by id 7.
            s.execute("INSERT INTO bg_bam_event_history (id, rule_id, status, original_status, rule_name, rule_monitor_account) VALUES (7, 1, 'ALERT', 'ALERT', 'Late orders', 'admin')");
        }
        // The paramString fields are split at "~": event id 7, an empty field, then language en
        // and country US.
        page = get("fragments/popup_bameventresolve.jsp?paramString=7~~en~US").body();
        assertTrue(page, page.contains("<td>Late orders</td>") && page.contains("action=\"/bridgegate/dashboard/bam/notif/resolve\""));
        assertEquals(200, post("bridgegate/dashboard/bam/notif/resolve", "EVENT_ID=7&resolvenote=called+them").statusCode());
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate"); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT status FROM bg_bam_event_history WHERE id=7")) {
            assertTrue(rs.next());
            // The resolve post changed the stored status from ALERT to RESOLVED.
            assertEquals("RESOLVED", rs.getString(1));
        }

        page = get("fragments/popup_schedtxnlog.jsp?paramString=null~Data%20History%20Purge~null~true~en~US").body();
        assertTrue(page, page.contains("<h3>Data History Purge</h3>") && page.contains("<th>Run time</th>"));
        page = get("fragments/popup_wfdtlchgstat.jsp?paramString=admin/grp/wf~~en~US").body();
        // A workflow not listed in this session gets a message instead of its details.
        assertTrue(page, page.contains("not in this session's list"));
        page = get("fragments/popup_connect_site_edit.jsp?id=3&username=site3&orgName=Acme&connectionType=BOTH&archiveFlag=true").body();
        assertTrue(page, page.contains("name=\"orgName\" value=\"Acme\"") && page.contains("action=\"/bridgegate/admin/connectmgmt/sites/edit\""));
        page = get("fragments/popup_connect_site_ssh.jsp?id=3&key=ssh-rsa%20AAAAB3").body();
        assertTrue(page, page.contains("Public key: ssh-rsa AAAAB3"));

        // help and callouts, as AJAX XML
        HttpResponse<String> r = get("ajax/help?uri=/index");
        assertEquals(r.body(), 200, r.statusCode());
        assertTrue(r.body(), r.body().contains("<h3>Help</h3>"));
        r = get("ajax/callout?pagePath=fragments/popup_itlists&isRelative=false&title=Calendars&field=adapterParms&value=wf1CALENDAR_VALUEHolidays");
        assertEquals(r.body(), 200, r.statusCode());
        assertTrue(r.body(), r.body().contains("Calendars") && r.body().contains("/scripts/popup.js") && r.body().contains("Holidays<br>"));
        // a static page is taken in whole into the answer as well
        r = get("ajax/callout?pagePath=scripts/popup&ext=js&isRelative=false&includeHead=false&title=Popup");
        // The callout wraps the script text in an XML answer, so the body starts with the XML
        // declaration and holds a comment from popup.js.
        assertTrue(r.body(), r.body().startsWith("<?xml") && r.body().contains("bgContextPath (set by the page's head"));
    }

    @Test
    public void aSamlServiceSendsTheBrowserToItsProviderWithTheRequest() throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate"); Statement s = c.createStatement()) {
            // Service 5 is of type SAML; its SAML_URL, ISSUER_ID and GROUP parameters appear below
            // in the Location and in the request.
            s.execute("INSERT INTO bg_auth (ID, NAME, TYPE) VALUES (5, 'IdP', 'SAML')");
            s.execute("INSERT INTO bg_auth_param (AUTH_ID, PARAM_KEY, PARAM_VALUE) VALUES (5, 'SAML_URL', 'https://idp.example.test/sso'),"
                    + " (5, 'ISSUER_ID', 'bridgegate-test'), (5, 'GROUP', 'staff')");
        }
        HttpResponse<String> r = get("bridgegate/admin/usracc/authsvc/saml?ASID=5");
        assertEquals(302, r.statusCode());
        String location = r.headers().firstValue("Location").orElse("");
        assertTrue(location, location.startsWith("https://idp.example.test/sso?SAMLRequest="));
        // In the SAML HTTP-Redirect binding, SAMLRequest is the request DEFLATEd, then
        // Base64-encoded, then URL-encoded; these steps undo that. The first '=' is the one after
        // SAMLRequest, since the provider URL has no query.
        byte[] deflated = java.util.Base64.getDecoder().decode(java.net.URLDecoder.decode(location.substring(location.indexOf('=') + 1), StandardCharsets.UTF_8));
        // nowrap true reads raw DEFLATE data with no zlib header, the form the redirect binding
        // uses.
        java.util.zip.Inflater inflater = new java.util.zip.Inflater(true);
        inflater.setInput(deflated);
        byte[] xml = new byte[8192];
        // One inflate call into an 8192-byte buffer, so the request has to fit in that buffer.
        String request = new String(xml, 0, inflater.inflate(xml), StandardCharsets.UTF_8);
        // The Issuer comes from ISSUER_ID and SPNameQualifier from GROUP.
        assertTrue(request, request.contains("AuthnRequest") && request.contains(">bridgegate-test</saml2:Issuer>") && request.contains("SPNameQualifier=\"staff\""));
    }
}
