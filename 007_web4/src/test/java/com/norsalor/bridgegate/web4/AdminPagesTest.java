/*
 * Drives the web application's admin pages over HTTP against a freshly created MySQL database and
 * a temporary root directory. startServer recreates the database from the bundled schema and
 * writes a settings file that points at it. It then launches main as a child process, waits for
 * the session id that main prints, and seeds server stats and a long transaction. main migrates
 * the schema, starts embedded Tomcat, builds the administrator's session, and keeps one workflow
 * blocked on a silent local HTTP server. All tests share that one server, database, root and
 * cookie, so rows and files that one test adds stay visible to the tests after it.
 */
package com.norsalor.bridgegate.web4;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.workflow.ExecuteWorkflow;
import com.norsalor.bridgegate.workflow.ExecuteWorkflowThread;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.sun.net.httpserver.HttpServer;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Opens each admin area's first page (the menu of common/include.jsp) as the seeded administrator,
 * behind the licence check: no sign-in passes it, so the server (main below, in its own JVM, so the
 * engine's static state stays apart from the other test's) puts in a session what
 * AuthFormController.loginSubmission sets after that check, with the real auth and group services,
 * and the test sends that session's id. Database bridgegate_web_pages_test on 127.0.0.1:3306.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the certificate test, first, finds no key store written yet
public class AdminPagesTest {
    /**
     * The URL carries no database name, so it can drop and create the database before anything
     * connects to it.
     */
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    private static final String DB = "bridgegate_web_pages_test";
    /** Each area's first page (and a few pages behind them) and a mark of what its controller put in the model. */
    private static final String[][] PAGES = {
            {"dashboard/bam/main", "bamAlertsRedSize: 0"}, {"dashboard/charts/home", "dashActive: true"},
            {"dashboard/reports/hom3", "dashActive: true"}, {"ops/txn/search", "ACCOUNT_NAME: admin"},
            {"ops/proc/services", "restrictKey: ADAPTERS"}, {"ops/schedadmin/sched", "SCHEDULE_ACTIVE"},
            {"ops/clouddrive/cloud", "<h3>Files</h3>"}, {"admin/usracc/acc", "<td>Administration</td>"},
            {"admin/usracc/usr", "<td>adminoi</td>"}, {"admin/servmgmt/clstr", "SHOW_ALL: true"},
            {"admin/repomgmt/tpform", "selectedtab: TP"}, {"admin/connectmgmt/sites", "<h3>siteListing</h3>"},
            {"admin/mig/wiz", "name=\"migWfs\""}, {"support/updates/updates", "SERVICE_PACK_AVAILABLE: FALSE"},
            // pages behind the first ones
            {"ops/clouddrive/branding", "value=\"#2b3e50\""}, {"admin/connectmgmt/sites/new?MODE=new", "name=\"socket_keep_alive\""},
            {"dashboard/bam/rules/new?MODE=new", "name=\"cronExprBuilder.seconds\""}, {"admin/usracc/usr/view?UID=0", "isConnectActive: true"},
            {"admin/usracc/acc/new?MODE=new", "name=\"accountAdminUser.usrPermissions\""}, {"ops/txn/search", "ACCOUNT_NAME: admin"}};
    /**
     * The child JVM running main. It stays null if setup fails before the launch.
     */
    private static Process server;
    /**
     * The root passed to the child as BRIDGEGATE_ROOT. Tests write workflow definitions, FTP files
     * and service-pack files under it for the server to read.
     */
    private static File root;
    /**
     * Ends with a slash so that tests can append relative paths. Links that already start at the
     * host root are resolved by removing /bridgegate/ from it.
     */
    private static String base;
    /**
     * Holds null until startServer finds the SESSION line, which is the condition that ends its
     * polling loop.
     */
    private static String cookie;
    /**
     * Redirects are not followed, so tests can assert a 302 and read its Location themselves.
     */
    private static final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    /** The server: args ROOT PORT; migrates the database, starts the web application, prints "SESSION id". */
    public static void main(String[] args) throws Exception {
        // Set before the persister is first used, so everything below runs against the root and
        // conf/bridgegate.xml that startServer prepared.
        System.setProperty("BRIDGEGATE_ROOT", args[0]);
        BridgegatePersister.getInstance().migrateDBSchema();
        // Polls at most 600 times at 100 ms, about 60 seconds. After that, Tomcat starts whether
        // or not the migration has finished.
        for (int i = 0; i < 600 && !SchemaMigratorUtil.isMigrationFinished(); i++) Thread.sleep(100);
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(args[0], "tomcat").getPath());
        tomcat.setPort(Integer.parseInt(args[1]));
        // getConnector creates the default connector on the port set above; embedded Tomcat opens
        // no HTTP port without it.
        tomcat.getConnector();
        // The webapp is served straight from the source webapp folder, so the pages and JSPs under
        // test are the working copy's.
        Context ctx = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        ((StandardJarScanner) ctx.getJarScanner()).setScanManifest(false);
        tomcat.start();
        // what loginSubmission sets once the licence check and the password check have passed
        User user = new AuthServiceImpl().authenticateUser("adminoi", "CHANGE_ME_ADMIN_PASSWORD", Locale.US);
        // A user whose default account id is null or empty falls back to the SIN default account
        // id.
        String accountId = user.getDefaultAccountId() == null || user.getDefaultAccountId().isEmpty() ? user.getSinDefaultAccountId() : user.getDefaultAccountId();
        Account account = new GroupServiceImpl().getActiveAccount(accountId, Locale.US);
        // The session is created through the webapp's own session manager, so its id is one that
        // Tomcat will find when the test's cookie names it.
        HttpSession session = ctx.getManager().createSession(null).getSession();
        // A proxy request that answers getSession with the session above and returns null for
        // every other method. SessionManager is handed this proxy instead of a real request.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(AdminPagesTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, a) -> "getSession".equals(method.getName()) ? session : null);
        SessionManager sessionMgr = new SessionManager();
        // The chosen account goes into the session both as the only entry of the account list and
        // as the current account id.
        sessionMgr.setUserSession(request, user, new ArrayList<Account>(List.of(account)), account.getAccountId());
        sessionMgr.setSessionLocale(request, Locale.US);
        // a workflow of the administrator's account that runs while the pages are opened: its HTTP
        // adapter waits on a server here that does not answer
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request sleeps until it is interrupted, so the workflow's HTTP adapter waits with
        // no answer. An interrupt closes the exchange.
        silent.createContext("/", exchange -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                exchange.close();
            }
        });
        // The handler threads are daemons, so the requests that sleep forever do not keep the JVM
        // alive by themselves.
        silent.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        silent.start();
        // The workflow file is written as admin/charts/waits.xml under the engine's account root,
        // matching the account, group and name in the key below.
        File group = new File(BridgeGateController.getInstance().getAccountRootDir(), "admin" + File.separator + "charts");
        group.mkdirs();
        // The adapter's URL carries the silent server's ephemeral port, so the GET_DATA step
        // blocks as soon as the workflow runs.
        Files.write(new File(group, "waits.xml").toPath(), ("<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\"><WF_ITEM ACTION=\"GET_DATA\" ID=\"10\" NAME=\"Fetch\">"
                + "<INBOUND ADAPTER_TYPE=\"HTTP\" CONNECTIONSTRING=\"http://127.0.0.1:" + silent.getAddress().getPort() + "/order\"/></WF_ITEM>"
                + "</WORKFLOW></WORKFLOW_DEFINITION>").getBytes("UTF-8"));
        WorkflowKey key = new WorkflowKey("admin", "charts", "waits", "test");
        ExecuteWorkflow ew = new ExecuteWorkflow();
        ew.setWorkflowKey(key);
        // Runs on a daemon thread, so the blocked workflow never keeps the JVM from exiting.
        Thread running = new Thread(new ExecuteWorkflowThread(ew, key, new WFSession(), true));
        running.setDaemon(true);
        running.start();
        // startServer scans the log for this line, and tests begin as soon as it appears. It is
        // therefore printed only after the session and the workflow are in place.
        System.out.println("SESSION " + session.getId());
        // Blocks until Tomcat stops. In practice the process ends when stopServer destroys it.
        tomcat.getServer().await();
    }

    /**
     * Prepares the database and the root, starts the server, and seeds data in an order that
     * matters. The stats and transaction inserts come after the child's migration, because the
     * transaction insert calls get_xref_ functions that the existing comment there says the
     * migration creates.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // Every run starts from an empty database, with nothing left over from an earlier run.
        try (Connection c = DriverManager.getConnection(SERVER, "bridgegate", "bridgegate"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             InputStream in = BridgegatePersister.class.getResourceAsStream("/com/norsalor/bridgegate/schema/schema.sql")) {
            // Loads the bundled schema.sql into the new database before the child starts.
            BridgegatePersister.importSQL(c, in);
        }
        root = Files.createTempDirectory("bgroot-pages").toFile();
        new File(root, "conf").mkdirs();
        Properties settings = new Properties();
        // The project's own settings file is read relative to the working directory, so the test
        // expects to run from the module folder.
        try (InputStream in = new FileInputStream("../004_norsalor/conf/bridgegate.xml")) {
            settings.loadFromXML(in);
        }
        // Only DBUrl changes, so the child uses the project's other settings against the test
        // database.
        settings.setProperty("DBUrl", SERVER + DB);
        try (OutputStream out = new FileOutputStream(new File(root, "conf/bridgegate.xml"))) {
            settings.storeToXML(out, null);
        }
        int port;
        // Binding port 0 gives a free port. It is closed again right away so that the child's
        // Tomcat can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://127.0.0.1:" + port + "/bridgegate/";
        // Uses Surefire's test class path when one is set, so the child sees the same classes and
        // resources as this JVM.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        File log = new File(root, "server.log");
        // Starts the same java binary with this class as its main. Output and errors both go to
        // server.log, which the loop below reads.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", cp, AdminPagesTest.class.getName(), root.getPath(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log).start();
        // Polls up to 240 times at 500 ms, about two minutes. Each round fails at once if the
        // child has died, then rereads the whole log. For example, the line "SESSION ABC" becomes
        // the cookie "JSESSIONID=ABC", because substring(8) drops "SESSION ".
        for (int i = 0; i < 240 && cookie == null; i++) {
            if (!server.isAlive()) fail("server stopped, see " + log);
            Thread.sleep(500);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(log)))) {
                cookie = r.lines().filter(l -> l.startsWith("SESSION ")).map(l -> "JSESSIONID=" + l.substring(8)).findFirst().orElse(null);
            }
        }
        if (cookie == null) fail("server did not come up, see " + log);
        // the server's stored stats of the last six hours, and a transaction running all that time (once the
        // server's migration has made the schema's functions)
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             PreparedStatement stats = c.prepareStatement("INSERT INTO bg_server_stats (BG_TIMESTAMP,HOSTNAME,MEMORY_USED,ACTIVE_TRANSACTIONS,"
                     + "ACTIVE_SCHEDULES,SYSTEM_TOTAL_TRANSACTIONS) VALUES (NOW() - INTERVAL ? MINUTE, ?, ?, 1, 2, ?)");
             PreparedStatement txn = c.prepareStatement("INSERT INTO bg_transaction (ACCOUNT_ID,WORKFLOW_GROUP_XREF,WORKFLOW_NAME_XREF,START_TIME,"
                     + "TRANS_TIME,HOSTNAME,STATUS_XREF) SELECT ACCOUNT_ID, get_xref_wf_group('charts'), get_xref_name('orders'),"
                     + " NOW() - INTERVAL 7 HOUR, ?, ? , 1 FROM bg_accounts WHERE ACCOUNT_NAME = 'admin'")) {
            // Row i is dated i*10 minutes ago, with 200,000,000 + i*5,000,000 memory used and i %
            // 9 total transactions. Row 35, for example, is 350 minutes old with 375,000,000
            // bytes, which covers the last six hours.
            for (int i = 0; i < 36; i++) {
                stats.setInt(1, i * 10);
                // HOSTNAME is this machine's IP, the same address that the chart and server pages
                // are asked for.
                stats.setString(2, SystemManager.getLocalIPAddress());
                stats.setLong(3, 200000000L + i * 5000000L);
                stats.setInt(4, i % 9);
                stats.executeUpdate();
            }
            // A transaction time of 28,800,000 ms is eight hours. Started seven hours ago, the
            // transaction spans every stats row.
            txn.setLong(1, 8 * 3600 * 1000L);
            txn.setString(2, SystemManager.getLocalIPAddress());
            txn.executeUpdate();
        }
        // the first page of a session is sent on to the user's home page, as after a sign-in
        assertEquals(302, get("dashboard/bam/main").statusCode());
    }

    /**
     * Sends the normal terminate first and gives the child 30 seconds to exit before killing it.
     */
    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            if (!server.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) server.destroyForcibly();
        }
    }

    /**
     * Sends a GET under base with the session cookie and returns the body as text. A 302 comes
     * back as it is.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A page's chart, drawn by the cewolf servlet from what the page's producers gave it. */
    private static void assertChartImage(String page, String chart) throws Exception {
        // The chart counts only if the page has both its image map and an image that uses that
        // map, and the image's src then answers with a PNG.
        assertTrue(page, page.contains("<MAP name=\"" + chart + "\">"));
        Matcher img = Pattern.compile("USEMAP=\"#" + chart + "\" src=\"(/cewolf[^\"]*)\"").matcher(page);
        assertTrue(page, img.find());
        // The src is root-relative and already includes the cewolf path, so it is appended to the
        // bare host address. Its HTML-escaped &amp; is turned back into & before the request.
        HttpResponse<byte[]> png = http.send(HttpRequest.newBuilder(URI.create(base.replace("/bridgegate/", "") + img.group(1).replace("&amp;", "&")))
                .header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, png.statusCode());
        // A missing Content-Type becomes an empty string and fails the assertion, instead of
        // throwing.
        assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
    }

    /**
     * Depends on the stats rows and the transaction that startServer inserted, and on the workflow
     * that main keeps blocked.
     */
    @Test
    public void chartPagesDrawTheStoredStatsAndTheRunningTransactions() throws Exception {
        // Asks for this machine's IP, the HOSTNAME that every seeded stats row carries.
        String stats = get("admin/servmgmt/clstr/chart?SERVER_IP=" + SystemManager.getLocalIPAddress()).body();
        assertChartImage(stats, "serverStatsMemChart");
        assertChartImage(stats, "serverStatsQtyChart");
        // a point of the stats opens the transactions running then
        Matcher point = Pattern.compile("HREF=\"/bridgegate/(admin/servmgmt/clstr/chart\\?MODE=chart_wfs[^\"]*)\"").matcher(stats);
        // The first point link found is followed. Its page must list the seeded charts/orders
        // transaction with a link to its detail.
        assertTrue(stats, point.find());
        String running = get(point.group(1)).body();
        assertChartImage(running, "serverWFStatsChart");
        assertTrue(running, running.contains("<td>charts</td><td>orders</td>") && running.contains("TRANS_ID="));
        // the workflow that main keeps running, charted by server and workflow group
        String active = get("ops/proc/actvtxn/list").body();
        // The waits row comes from main's blocked run. setwfg('charts', is the group link's script
        // call.
        assertTrue(active, active.contains("<td>waits</td>") && active.contains("javascript:setwfg('charts',"));
        assertChartImage(active, "actvTxnCntChart");
        assertChartImage(active, "actvTxnElpTmChart");
    }

    /**
     * The & in the name must survive both the listing's HTML escaping and the link's encrypted
     * query, so that the response body is exactly the file's content.
     */
    @Test
    public void cloudDriveDownloadsAListedFileWithAnAmpersandInItsName() throws Exception {
        // ftproot under the root is where the listing of dir=admin is expected to find the file.
        File file = new File(root, "ftproot/admin/terms&prices.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "PRICES".getBytes("UTF-8"));
        String list = get("ops/clouddrive/cloud?dir=admin").body();
        // DOTALL lets .*? run across lines from the escaped name to the first download href after
        // it.
        Matcher download = Pattern.compile("terms&amp;prices\\.txt.*?href=\"(/clouddrive\\?eq=[^\"]+)\"", Pattern.DOTALL).matcher(list);
        assertTrue(list, download.find());
        // The href starts at /clouddrive, outside the context path, so it is appended to the bare
        // host address.
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base.replace("/bridgegate/", "") + download.group(1)))
                .header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        assertEquals("PRICES", r.body());
    }

    /**
     * Follows the Cluster list link from the server-management page, then each of this machine's
     * links in the server list.
     */
    @Test
    public void serverListShowsTheServerAndItsRowOpensItsPages() throws Exception {
        Matcher list = Pattern.compile("<a href=\"/bridgegate/([^\"]*)\">Cluster list</a>").matcher(get("admin/servmgmt/clstr").body());
        assertTrue(list.find());
        String ip = SystemManager.getLocalIPAddress(), servers = get(list.group(1)).body();
        assertTrue(servers, servers.contains("<h3>SERVER_STATS</h3>") && servers.contains("<td>" + ip + "</td>"));
        // each page names the server, or shows what its controller found for it
        String[][] pages = {{"config", "SERVER_IP: " + ip}, {"log", "SERVER_IP: " + ip}, {"log4j", "<td>com.norsalor.bridgegate</td>"}, {"chart", "<MAP name=\"serverStatsMemChart\">"}};
        for (String[] page : pages) {
            // Pattern.quote keeps the dots of the IP literal in the link pattern.
            Matcher link = Pattern.compile("<a href=\"/bridgegate/(admin/servmgmt/clstr/" + page[0] + "\\?SERVER_IP=" + Pattern.quote(ip) + ")\">").matcher(servers);
            assertTrue(servers, link.find());
            String body = get(link.group(1)).body();
            // A page passes only if it holds its mark and has no problem block. The page's name
            // and body go into the failure message.
            assertTrue(page[0] + ": " + body, body.contains(page[1]) && !body.contains("class=\"problem\""));
        }
    }

    /**
     * Sets a WARN level for main's workflow, expects it listed in upper case, then follows its
     * Remove link and expects the workflow gone from the returned page.
     */
    @Test
    public void workflowLogLevelsAreSetListedAndRemoved() throws Exception {
        String page = http.send(HttpRequest.newBuilder(URI.create(base + "admin/servmgmt/clstr/logworkflow")).header("Cookie", cookie)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("SERVER_IP=" + SystemManager.getLocalIPAddress() + "&WORKFLOW_=admin/charts/waits&newLogLevel=warn"))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page, page.contains("<td>admin/charts/waits</td>\n<td>WARN</td>"));
        // The Remove link carries an encrypted eq query, which the test only follows and never
        // builds itself.
        Matcher remove = Pattern.compile("<a href=\"/bridgegate/(admin/servmgmt/clstr/logworkflow\\?eq=[^\"]*)\" >\\[Remove\\]").matcher(page);
        assertTrue(page, remove.find());
        assertFalse(get(remove.group(1)).body().contains("admin/charts/waits"));
    }

    /**
     * Each entry of PAGES must answer 200, carry its mark and the signed-in user's name followed
     * by " (", and show no problem block. ops/txn/search is listed twice, so it is opened again
     * after the other pages.
     */
    @Test
    public void eachAreasFirstPageOpensForTheSignedInAdministrator() throws Exception {
        for (String[] page : PAGES) {
            HttpResponse<String> r = get(page[0]);
            assertEquals(page[0], 200, r.statusCode());
            assertTrue(page[0] + ": " + r.body(), r.body().contains(page[1]) && r.body().contains("adminoi ("));
            assertFalse(page[0] + ": " + r.body(), r.body().contains("class=\"problem\""));
        }
        // a server's pages name it; its log4j page lists the loggers
        String log4j = get("admin/servmgmt/clstr/log4j?SERVER_IP=" + com.norsalor.bridgegate.SystemManager.getLocalIPAddress()).body();
        // The log4j page must list the engine's root logger package by name.
        assertTrue(log4j, log4j.contains("<td>com.norsalor.bridgegate</td>"));
    }

    /**
     * Submits a new account named admin, a name the seeded data already holds. Success here means
     * the form comes back with 200 and the name filled in again, not a redirect.
     */
    @Test
    public void anAccountNameTakenAlreadyShowsTheAccountFormAgain() throws Exception {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + "admin/usracc/acc/new?MODE=new")).header("Cookie", cookie)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("accountName=admin"
                        + "&accountAdminUser.userName=dave21&accountAdminUser.password=Dave21pass&accountAdminUser.cpassword=Dave21pass"
                        + "&accountAdminUser.FTPStartDirectory=/&_usrAccountFlag=on&_defAccountFlag=on&confirm=true&_confirm=on")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(r.body(), 200, r.statusCode());
        assertTrue(r.body(), r.body().contains("name=\"accountName\" value=\"admin\""));
    }

    /**
     * The restore tab must link to its restore action in MODE=restore.
     */
    @Test
    public void theRestoreTabListsItsRestoreAction() throws Exception {
        String page = get("admin/servmgmt/restoretranhistory").body();
        assertTrue(page, page.contains("<a href=\"/bridgegate/admin/servmgmt/restoretranhistory/restore?MODE=restore\">"));
    }

    /**
     * Adds an input connection row, opens its edit form from the list, posts the form back with
     * only the folder changed, then reads the row to check the new folder and the mask that was
     * left alone.
     */
    @Test
    public void dataConnectionIsEditedOnItsEditForm() throws Exception {
        // The properties are URL-encoded before AES_ENCRYPT stores them, and are decoded again
        // after AES_DECRYPT below.
        String props = java.net.URLEncoder.encode("{ADAPTER_TYPE=FILE, FILE_LOCATION=/srv/in, FILENAMEMASK=*.ord}", "UTF-8");
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             PreparedStatement pdc = c.prepareStatement("INSERT INTO bg_data_connection_repository (ACCOUNT_ID,NAME,DIRECTION,PROPS) SELECT ACCOUNT_ID,"
                     + " 'orders', 'IN', AES_ENCRYPT(?, 'PDC_AES_KEY_PLACEHOLDER') FROM bg_accounts WHERE ACCOUNT_NAME = 'admin'")) {
            pdc.setString(1, props);
            pdc.executeUpdate();
        }
        String list = get("admin/repomgmt/pdcadmin").body();
        // DOTALL lets the match run from the orders cell to that row's edit link across lines.
        Matcher edit = Pattern.compile("<td>orders</td>.*?<a href=\"/bridgegate/(admin/repomgmt/pdcadmin/edit\\?[^\"]*)\"", Pattern.DOTALL).matcher(list);
        assertTrue(list, edit.find());
        String form = get(edit.group(1)).body();
        Matcher action = Pattern.compile("<form method=\"post\" action=\"/bridgegate/([^\"]*)\">").matcher(form);
        assertTrue(form, action.find() && form.contains("name=\"arg_FILE_LOCATION\" value=\"/srv/in\""));
        // the form's fields as shown, with the folder changed
        StringBuilder body = new StringBuilder();
        // Collects only inputs of type hidden or text whose attributes appear as type, name,
        // value, in that order.
        Matcher field = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form);
        while (field.find()) {
            String value = "arg_FILE_LOCATION".equals(field.group(1)) ? "/srv/orders/in" : field.group(2);
            // Pairs are joined with &, and each value is URL-encoded. For example, /srv/orders/in
            // is sent as %2Fsrv%2Forders%2Fin.
            body.append(body.length() == 0 ? "" : "&").append(field.group(1)).append('=').append(java.net.URLEncoder.encode(value, "UTF-8"));
        }
        HttpResponse<String> saved = http.send(HttpRequest.newBuilder(URI.create(base + action.group(1))).header("Cookie", cookie)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        // The save must end in a redirect before the stored row is checked.
        assertEquals(302, saved.statusCode());
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate"); Statement s = c.createStatement();
             java.sql.ResultSet rs = s.executeQuery("SELECT AES_DECRYPT(PROPS, 'PDC_AES_KEY_PLACEHOLDER') FROM bg_data_connection_repository WHERE NAME = 'orders'")) {
            assertTrue(rs.next());
            String stored = java.net.URLDecoder.decode(rs.getString(1), "UTF-8");
            // Both the changed folder and the untouched file mask must be in the decoded text.
            assertTrue(stored, stored.contains("FILE_LOCATION=/srv/orders/in") && stored.contains("FILENAMEMASK=*.ord"));
        }
    }

    /**
     * The value holds an &, and the edit form must show all of it, HTML-escaped as &amp;.
     */
    @Test
    public void editFormOfAnAccountKeyShowsItsWholeValue() throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             PreparedStatement key = c.prepareStatement("INSERT INTO bg_trading_partner_info (ACCOUNT_ID,TP_NAME,FIELD_KEY,FIELD_VALUE)"
                     + " SELECT ACCOUNT_ID, '', 'region', 'north & south' FROM bg_accounts WHERE ACCOUNT_NAME = 'admin'")) {
            key.executeUpdate();
        }
        String list = get("admin/repomgmt/accountkeyadmin").body();
        Matcher edit = Pattern.compile("<td>region</td>.*?<a href=\"/bridgegate/(admin/repomgmt/accountkeyadmin/edit\\?[^\"]*)\"", Pattern.DOTALL).matcher(list);
        assertTrue(list, edit.find());
        String form = get(edit.group(1)).body();
        // Both the account and the full value must appear on the form.
        assertTrue(form, form.contains("ACCOUNT_NAME: admin</p>") && form.contains("ACCOUNTVALUE: north &amp; south</p>"));
    }

    /**
     * Walks the menus from the accounts page to this server's upload form. It then posts a keytool
     * keystore twice, first with a wrong password and then the right one, and follows each
     * redirect.
     */
    @Test
    public void menuLinksLeadToTheCertificateManagersUploadWhichTakesAKeytoolKeystore() throws Exception {
        // the Administration area's menu: its sub-area Server Management, whose tab's actions include the certificate manager
        Matcher server = Pattern.compile("<a href=\"/bridgegate/([^\"]*)\">Server Management</a>").matcher(get("admin/usracc/acc").body());
        assertTrue(server.find());
        String area = get(server.group(1)).body();
        // The server-management page must already offer the certificate manager action in
        // MODE=certmgr.
        assertTrue(area, area.contains("<a href=\"/bridgegate/admin/servmgmt/clstr/certmgr?MODE=certmgr\">"));
        Matcher list = Pattern.compile("<a href=\"/bridgegate/([^\"]*)\">Cluster list</a>").matcher(area);
        assertTrue(area, list.find());
        String ip = SystemManager.getLocalIPAddress(), servers = get(list.group(1)).body();
        Matcher certmgr = Pattern.compile("<a href=\"/bridgegate/(admin/servmgmt/clstr/certmgr\\?SERVER_IP=" + Pattern.quote(ip) + ")\">").matcher(servers);
        assertTrue(servers, certmgr.find());
        String certs = get(certmgr.group(1)).body();
        Matcher upload = Pattern.compile("<a href=\"/bridgegate/(admin/servmgmt/clstr/upload\\?SERVER_IP=" + Pattern.quote(ip) + ")\">").matcher(certs);
        assertTrue(certs, upload.find());
        String form = get(upload.group(1)).body();
        Matcher action = Pattern.compile("<form method=\"post\" enctype=\"multipart/form-data\" action=\"([^\"]*)\">").matcher(form);
        assertTrue(form, action.find());
        // A fresh JKS with one RSA key pair under alias partnerkey, valid for 30 days. The store
        // and the key share one password.
        File keystore = new File(Files.createTempDirectory("keystore").toFile(), "partner.jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "partnerkey", "-keyalg", "RSA",
                "-dname", "CN=partner", "-validity", "30", "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "secret12", "-keypass", "secret12")
                .redirectErrorStream(true).start();
        // Reads keytool's merged output to the end before waitFor, so a full output pipe cannot
        // stall the process.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        // the form's post (multipart: its fields and the file): a wrong password goes back to the upload page with the
        // keystore's own message, the right one on to the certificate manager, which lists the keystore's key
        String[] location = new String[2], passwords = {"wrong", "secret12"};
        // location[0] and location[1] keep the redirects for the wrong and the right password, in
        // that order.
        for (int i = 0; i < 2; i++) {
            // Each post gets a new boundary from nanoTime. A boundary only needs to be absent from
            // the body.
            String boundary = "----keystore" + System.nanoTime();
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            for (String[] field : new String[][] {{"SERVER_IP", ip}, {"cert", "jks"}, {"password", passwords[i]}}) {
                // Each text field is one part: a boundary line, a Content-Disposition header, a
                // blank line, the value, then CRLF.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes("UTF-8"));
            }
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"partner.jks\"\r\n\r\n").getBytes("UTF-8"));
            body.write(Files.readAllBytes(keystore.toPath()));
            // The file part ends with CRLF before the closing boundary, whose trailing -- ends the
            // body.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base.replace("/bridgegate/", "") + action.group(1))).header("Cookie", cookie)
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                    .build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(r.body(), 302, r.statusCode());
            // Location is stored without /bridgegate/, so get can append it to base.
            location[i] = r.headers().firstValue("Location").get().replaceFirst("^/bridgegate/", "");
        }
        String again = get(location[0]).body();
        // The wrong password must lead back to the upload page, showing the keystore's own error
        // text.
        assertTrue(location[0] + ": " + again, location[0].startsWith("admin/servmgmt/clstr/upload?") && again.contains("Keystore was tampered with, or password was incorrect"));
        assertEquals("admin/servmgmt/clstr/certmgr?UPLOADED_JKS=true", location[1]);
        String listed = get(location[1]).body();
        // After the right password, the manager must list the key's alias and the success message.
        assertTrue(listed, listed.contains("<td>partnerkey</td>") && listed.contains("Keystore uploaded or restored successfully"));
    }

    /**
     * Writes a FILE-to-FILE copy workflow and a BridgeGateHTTP-inbound workflow into group
     * admin/execute, then runs copy from the Execute page. It checks the result page, the moved
     * file, the stored workflow name and the execution history.
     */
    @Test
    public void executePageRunsAWorkflowAndShowsItsTransaction() throws Exception {
        // a workflow copying files, in the server's account root
        File in = new File(root, "work/in"), out = new File(root, "work/out"), group = new File(root, "accounts/admin/execute");
        in.mkdirs();
        group.mkdirs();
        // Step 20 reads from inbound 10 and writes through outbound 30. The in and out folders go
        // into the XML as the File's path text.
        Files.write(new File(group, "copy.xml").toPath(), ("<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\"><WF_ITEM ACTION=\"GET_DATA\" ID=\"10\" NAME=\"Read\">"
                + "<INBOUND ADAPTER_TYPE=\"FILE\" FILE_LOCATION=\"" + in + "\"/></WF_ITEM><WF_ITEM ACTION=\"SEND_DATA\" ID=\"20\" NAME=\"Write\" INBOUND_ID=\"10\" OUTBOUND_ID=\"30\">"
                + "<OUTBOUND ID=\"30\" ADAPTER_TYPE=\"FILE\" FILE_LOCATION=\"" + out + "\"/></WF_ITEM></WORKFLOW></WORKFLOW_DEFINITION>").getBytes("UTF-8"));
        Files.write(new File(in, "order.txt").toPath(), "ORDER 1".getBytes("UTF-8"));
        // a workflow of another adapter in the same group, under which copy must not be listed
        Files.write(new File(group, "receive.xml").toPath(), ("<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\"><WF_ITEM ACTION=\"GET_DATA\" ID=\"10\" NAME=\"Read\">"
                + "<INBOUND ADAPTER_TYPE=\"BridgeGateHTTP\"/></WF_ITEM></WORKFLOW></WORKFLOW_DEFINITION>").getBytes("UTF-8"));
        // the Execute page lists the group's workflows in its run form; its submit runs the one chosen
        String page = get("ops/proc/exec?WFGID=admin/execute").body();
        // Captures the form action, the hidden account and group, and the option value for copy,
        // so the post sends what the page offered.
        Matcher form = Pattern.compile("<form method=\"post\" action=\"/bridgegate/(ops/proc/exec/trigger)\">\\s*<input type=\"hidden\" name=\"ACCOUNT_NAME\" value=\"(\\w+)\"/>\\s*"
                + "<input type=\"hidden\" name=\"WORKFLOW_GROUP\" value=\"([^\"]+)\"/>.*?<option value=\"([^\"]+)\">copy</option>", Pattern.DOTALL).matcher(page);
        assertTrue(page, form.find());
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + form.group(1))).header("Cookie", cookie).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("ACCOUNT_NAME=" + form.group(2) + "&WORKFLOW_GROUP=" + form.group(3) + "&WORKFLOW_ITEM_NAME=" + form.group(4) + "&ALL_OR_ONE=ALL")).build(),
                HttpResponse.BodyHandlers.ofString());
        // Follows up to three redirects by hand, since the client never follows them. The last
        // response must be the transaction page.
        for (int i = 0; i < 3 && r.statusCode() == 302; i++) r = get(r.headers().firstValue("Location").orElseThrow().replaceFirst("^/bridgegate/", ""));
        Matcher txn = Pattern.compile("<th>transactionId</th><td>(\\d+)</td>").matcher(r.body());
        assertTrue(r.body(), txn.find() && r.body().contains("<td>copy</td>") && r.body().contains("<th>status</th><td>SUCCESS</td>"));
        assertEquals("ORDER 1", new String(Files.readAllBytes(new File(out, "order.txt").toPath()), "UTF-8"));
        // Besides the copy in out, the run must have emptied the in folder.
        assertEquals(0, in.list().length);
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             PreparedStatement q = c.prepareStatement("SELECT get_name_from_xref(WORKFLOW_NAME_XREF) FROM bg_transaction WHERE TRANS_ID = ?")) {
            // The stored row for the shown transaction id must name copy through its xref.
            q.setLong(1, Long.parseLong(txn.group(1)));
            java.sql.ResultSet rs = q.executeQuery();
            assertTrue(rs.next());
            assertEquals("copy", rs.getString(1));
        }
        // the portal execution history lists the run, on a second visit too
        for (int i = 0; i < 2; i++) {
            // Asked twice in the loop, so the second load of the history must give the same rows
            // as the first.
            String history = get("ops/proc/prtlexechistory?MODE=AJAX&RESTRICT_BY=WORKFLOWS").body();
            assertTrue(history, history.contains("<td>copy</td>") && history.contains(txn.group(1)));
            String adapters = get("ops/proc/prtlexechistory?MODE=AJAX&RESTRICT_BY=ADAPTERS").body();
            // copy must be listed under the FILE adapter only, even though receive in the same
            // group has an HTTP-type inbound.
            assertTrue(adapters, adapters.contains("<li>FILE: admin/execute/copy </li>") && !adapters.contains("HTTP: admin/execute/copy"));
        }
    }

    /**
     * Runs the validator directly on a form bean, without the server.
     */
    @Test
    public void transactionSearchFormTakesSizesInGigabytes() throws Exception {
        // the search's size in bytes: 2 GB and 2048 MB are past the int range, so they are its largest value
        String[][] sizes = {{"2", "GB"}, {"2048", "MB"}};
        for (String[] size : sizes) {
            com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams form = new com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams();
            form.setWfGroup("sizes");
            form.setRecSzStr(size[0]);
            form.setRecSzType(size[1]);
            new com.norsalor.bridgegate.web4.workflow.txn.validate.TxnFormValidator().listTxnsValidate(form,
                    new org.springframework.validation.BeanPropertyBindingResult(form, "command"));
            // 2 GB is 2 * 1024^3 = 2,147,483,648 bytes, one past Integer.MAX_VALUE
            // (2,147,483,647). 2048 MB is the same size, so both must come out capped at
            // MAX_VALUE.
            assertEquals(size[1], Integer.MAX_VALUE, form.getRecSz());
        }
    }

    /**
     * Both groups hold an enabled workflow named orders. The second post asks for east to be
     * disabled and west enabled, and only east's file may change.
     */
    @Test
    public void workflowsPageChangesTheStateOfTheOneWorkflowOfTwoWithItsName() throws Exception {
        // the same workflow name in two groups, both enabled; only the first is disabled
        for (String g : new String[] {"east", "west"}) {
            File group = new File(root, "accounts/admin/" + g);
            group.mkdirs();
            // Each group's workflow reads from its own folder under work, and both files start in
            // state ENABLED.
            Files.write(new File(group, "orders.xml").toPath(), ("<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\" WORKFLOW_STATE=\"ENABLED\"><WF_ITEM ACTION=\"GET_DATA\" ID=\"10\""
                    + " NAME=\"Read\"><INBOUND ADAPTER_TYPE=\"FILE\" FILE_LOCATION=\"" + new File(root, "work/" + g) + "\"/></WF_ITEM></WORKFLOW></WORKFLOW_DEFINITION>").getBytes("UTF-8"));
        }
        // the new rule form lists the account's workflows, read anew from their folders; then the workflows page's
        // listing of the account, and its form with the rows' choices
        get("dashboard/bam/rules/new?MODE=new");
        // The first post lists all workflows under an empty name. The second sends one field per
        // workflow, named wfisenable plus its path, whose value is the wanted action plus that
        // path.
        String[] posts = {"workflowName=", "actionReq=chngwfs&wfChgType=SELECTED_WFS&workflowName=&wfisenableadmin/east/orders=disableadmin/east/orders"
                + "&wfisenableadmin/west/orders=enableadmin/west/orders"};
        String page = "";
        for (String post : posts) {
            // Only the last post's page is kept, for the failure message below.
            page = http.send(HttpRequest.newBuilder(URI.create(base + "ops/proc/mngworkflow")).header("Cookie", cookie)
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(post)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        }
        String east = new String(Files.readAllBytes(new File(root, "accounts/admin/east/orders.xml").toPath()), "UTF-8");
        String west = new String(Files.readAllBytes(new File(root, "accounts/admin/west/orders.xml").toPath()), "UTF-8");
        // The state is read back from the XML files the server rewrote, not from the page.
        assertTrue(page + east, east.contains("WORKFLOW_STATE=\"DISABLED\""));
        assertFalse(west, west.contains("DISABLED"));
    }

    /**
     * Filtering by the group/name form charts/waits must find the workflow that main keeps
     * running.
     */
    @Test
    public void workflowsPageListsTheWorkflowNamedWithItsGroup() throws Exception {
        String page = http.send(HttpRequest.newBuilder(URI.create(base + "ops/proc/mngworkflow")).header("Cookie", cookie)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("workflowName=charts/waits")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page, page.contains("<td>waits</td>"));
    }

    /**
     * Checks the empty list first, then adds a PEM certificate through the add form, finds it
     * listed, and deletes it through its row's link.
     */
    @Test
    public void certificateIsAddedAndDeletedOnAFreshServer() throws Exception {
        // Every request below names this machine's server by IP.
        String ip = SystemManager.getLocalIPAddress(), certmgr = "admin/servmgmt/clstr/certmgr?SERVER_IP=" + ip;
        // no key store is written yet: the list is empty, with no error
        String empty = get(certmgr).body();
        // On a fresh server the list must be empty and its error message blank.
        assertTrue(empty, empty.contains("Nothing found to display.") && empty.contains("<p>ERROR_MSG: </p>"));
        // a partner's certificate (PEM, from the JDK's keytool), sent by the add form
        File jks = new File(Files.createTempDirectory("partner").toFile(), "partner.jks");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // Generates a key pair in a throwaway JKS. Only the exported certificate is sent.
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "partner", "-keyalg", "RSA", "-dname", "CN=partner",
                "-keystore", jks.getPath(), "-storepass", "partnerpw").start().waitFor());
        // -rfc makes keytool print PEM text, which goes into the multipart body as it is.
        Process export = new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "partner", "-keystore", jks.getPath(), "-storepass", "partnerpw").start();
        String pem = new String(export.getInputStream().readAllBytes(), "UTF-8");
        // A fixed boundary is enough here, because neither the field values nor the PEM lines
        // contain it.
        String boundary = "----h35";
        String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"SERVER_IP\"\r\n\r\n" + ip + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"cert\"\r\n\r\nbase64\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"keyAlias\"\r\n\r\npartner\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"partner.pem\"\r\n\r\n" + pem + "\r\n"
                + "--" + boundary + "--\r\n";
        HttpResponse<String> added = http.send(HttpRequest.newBuilder(URI.create(base + "admin/servmgmt/clstr/addsubmit")).header("Cookie", cookie)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        // The add must redirect before the list is read again.
        assertEquals(added.body(), 302, added.statusCode());
        String listed = get(certmgr).body();
        // The row must show the alias given in the form and the certificate's subject.
        assertTrue(listed, listed.contains("<td>partner</td>") && listed.contains("<td>CN=partner</td>"));
        // the row's delete link (its encrypted alias and server) removes it, and the list stays on its server
        Matcher delete = Pattern.compile("/bridgegate/(admin/servmgmt/clstr/del\\?eq=[^\"]+)\"").matcher(listed);
        assertTrue(listed, delete.find());
        HttpResponse<String> deleted = get(delete.group(1));
        assertEquals(302, deleted.statusCode());
        // The delete's redirect must carry SERVER_IP, so the list that follows stays on the same
        // server.
        assertTrue(deleted.headers().firstValue("Location").orElse(""), deleted.headers().firstValue("Location").orElse("").contains("SERVER_IP=" + ip));
        String after = get(certmgr).body();
        // After the delete the list is empty again, and still names the server.
        assertTrue(after, after.contains("Nothing found to display.") && after.contains("<p>SERVER_IP: " + ip + "</p>"));
    }

    /**
     * Adds one Active rule for each of two monitored accounts and sends the same disable request
     * for each. Only the rule whose monitored account is admin must become InActive.
     */
    @Test
    public void bamRulesPageDisablesARuleOfTheUsersAccountOnly() throws Exception {
        // a rule of the administrator's account and one of another account, each named by a disable request
        String[][] rules = {{"admin", "InActive"}, {"other", "Active"}};
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             PreparedStatement add = c.prepareStatement("INSERT INTO bg_bam_rules (rule_group_id,name,monitor_account,monitor_wf_group,monitor_workflow,"
                     + "rule_type,rule_status) VALUES (0, ?, ?, 'sales', 'orders', 'BAM_SLA', 'Active')", Statement.RETURN_GENERATED_KEYS);
             PreparedStatement status = c.prepareStatement("SELECT rule_status FROM bg_bam_rules WHERE id = ?")) {
            for (String[] rule : rules) {
                add.setString(1, "sla " + rule[0]);
                add.setString(2, rule[0]);
                add.executeUpdate();
                // The generated key is the new rule's id, used both in the disable request and in
                // the status query.
                java.sql.ResultSet id = add.getGeneratedKeys();
                assertTrue(id.next());
                assertEquals(200, get("dashboard/bam/rules?operation=disableRule&rule=" + id.getInt(1)).statusCode());
                status.setInt(1, id.getInt(1));
                java.sql.ResultSet rs = status.executeQuery();
                assertTrue(rs.next());
                // The expected status for each row sits next to its account in rules, and the
                // account also labels the failure.
                assertEquals(rule[0], rule[1], rs.getString(1));
            }
        }
    }

    /** A pack gone from servicepack is not installed from the copy that an earlier install left in servicepack/tmp. */
    @Test
    public void servicePackWithoutItsRevertCopyIsNotInstalled() throws Exception {
        // An empty zip exists only under servicepack/tmp, and servicepack itself has no
        // sp_gone.zip.
        File left = new File(root, "servicepack/tmp/sp_gone.zip");
        left.getParentFile().mkdirs();
        Files.write(left.toPath(), new byte[0]);
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + "support/updates/updates/install")).header("Cookie", cookie)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("MODE=INSTALL&FILE=sp_gone.zip")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The install must fail with 500 and must not put a copy back into servicepack.
        assertEquals(r.body(), 500, r.statusCode());
        assertFalse(new File(root, "servicepack/sp_gone.zip").exists());
    }

    /**
     * Sends the same enable address first as a GET and then as a POST, reading the schedule's
     * enabled flag after each.
     */
    @Test
    public void systemScheduleStatusChangesOnAPostOnly() throws Exception {
        // the list's Enable link posts its address (changeStat); a plain link to it changes nothing
        String enable = "admin/servmgmt/sysscheds/chngstat?SCHED=BridgeGateSystem/NONE/null/BAM%20Event%20History%20Purge&MODE=ENABLE";
        // The expected flag is the loop index: 0 after the GET, 1 after the POST.
        String[] methods = {"GET", "POST"};
        for (int i = 0; i < 2; i++) {
            http.send(HttpRequest.newBuilder(URI.create(base + enable)).header("Cookie", cookie).header("Content-Type", "application/x-www-form-urlencoded")
                    .method(methods[i], HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            // A new connection is opened each round, so each read sees what the request just
            // before it committed.
            try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate"); Statement s = c.createStatement();
                 java.sql.ResultSet rs = s.executeQuery("SELECT enabled FROM bg_system_schedules WHERE name = 'BAM Event History Purge'")) {
                assertTrue(rs.next());
                assertEquals(methods[i], i, rs.getInt(1));
            }
        }
    }
}
