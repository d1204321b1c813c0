package com.norsalor.bridgegate.web4;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.web4.migrate.models.TemplateMigrator;
import com.norsalor.bridgegate.web4.security.auth.mvc.AuthFormController;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The migration wizard of server A (admin/mig/wiz, steps 0 to 6, then the report) copies a workflow and its
 * inbound and outbound template to server B. Each server is a web application in its own JVM (main), root and
 * database (bridgegate_mig_wiz_a, bridgegate_mig_wiz_b on 127.0.0.1:3306), behind the licence check.
 */
public class MigrationWizardTest {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    private static final String[] FILES = {"orders.xml", "inbound_templates/orders_in.xml", "outbound_templates/orders_out.xml"};
    private static final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private static final Process[] servers = new Process[2];
    private static final File[] roots = new File[2];
    private static final int[] ports = new int[2];
    private static String cookie;

    /**
     * A server: args ROOT PORT. AdminPagesTest.main starts the web application and prints the administrator's
     * session; then the engine is put where Ldtr.check() leaves it when a licence passes (server active, so that
     * GUIServlet answers the other server's version check), and "ACTIVE" is printed.
     */
    public static void main(String[] args) throws Exception {
        Thread web = new Thread(() -> {
            try {
                AdminPagesTest.main(args);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
        web.start();
        while (BridgeGateController.isServerActive() || Ldtr.getLicenseMessage().isEmpty()) Thread.sleep(100);
        BridgeGateController.setServerActive(true);
        System.out.println("ACTIVE");
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // both ports are taken together, so that the two servers never get the same one
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            ports[0] = a.getLocalPort();
            ports[1] = b.getLocalPort();
        }
        for (int i = 0; i < 2; i++) {
            String db = "bridgegate_mig_wiz_" + "ab".charAt(i);
            try (Connection c = DriverManager.getConnection(SERVER, "bridgegate", "bridgegate"); Statement s = c.createStatement()) {
                s.execute("DROP DATABASE IF EXISTS " + db);
                s.execute("CREATE DATABASE " + db);
            }
            try (Connection c = DriverManager.getConnection(SERVER + db, "bridgegate", "bridgegate");
                 InputStream in = BridgegatePersister.class.getResourceAsStream("/com/norsalor/bridgegate/schema/schema.sql")) {
                BridgegatePersister.importSQL(c, in);
            }
            roots[i] = Files.createTempDirectory("bgroot-mig").toFile();
            new File(roots[i], "conf").mkdirs();
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream("../004_norsalor/conf/bridgegate.xml")) {
                settings.loadFromXML(in);
            }
            settings.setProperty("DBUrl", SERVER + db);
            settings.setProperty("IsAS2Enabled", "true"); // answers a proxy's AS2 requests
            try (OutputStream out = new FileOutputStream(new File(roots[i], "conf/bridgegate.xml"))) {
                settings.storeToXML(out, null);
            }
            servers[i] = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                    "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    MigrationWizardTest.class.getName(), roots[i].getPath(), String.valueOf(ports[i]))
                    .redirectErrorStream(true).redirectOutput(new File(roots[i], "server.log")).start();
        }
        for (int i = 0; i < 2; i++) {
            File log = new File(roots[i], "server.log");
            String session = null;
            for (int t = 0; t < 240 && session == null; t++) {
                if (!servers[i].isAlive()) fail("server stopped, see " + log);
                Thread.sleep(500);
                List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1);
                session = lines.contains("ACTIVE") ? lines.stream().filter(l -> l.startsWith("SESSION ")).findFirst().orElse(null) : null;
            }
            if (session == null) fail("server did not come up, see " + log);
            if (i == 0) cookie = "JSESSIONID=" + session.substring(8);
        }
    }

    @AfterClass
    public static void stopServers() throws Exception {
        for (Process server : servers) {
            if (server != null) {
                server.destroy();
                if (!server.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) server.destroyForcibly();
            }
        }
    }

    /** A page of server A, as the administrator's browser asks for it: a GET, or a POST of the form's fields when given. */
    private static HttpResponse<String> send(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ports[0] + "/bridgegate/" + path)).header("Cookie", cookie);
        if (fields.length > 0) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString()));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String page(String path, String... fields) throws Exception {
        HttpResponse<String> r = send(path, fields);
        assertEquals(path + ": " + r.body(), 200, r.statusCode());
        return r.body();
    }

    @Test
    public void wizardCopiesAWorkflowAndItsTemplatesToTheSecondServer() throws Exception {
        File group = new File(roots[0], "accounts/admin/orders");
        String[] texts = {"<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\"><WF_ITEM ACTION=\"GET_DATA\" ID=\"10\" NAME=\"ReadOrder\">"
                + "<INBOUND ADAPTER_TYPE=\"FILE\" FILE_LOCATION=\"in\"/></WF_ITEM>\n<WF_ITEM ACTION=\"TRANSLATE\" ID=\"15\" NAME=\"Translate\" INBOUND_ID=\"10\">"
                + "<CONDITIONAL_TEMPLATE NAME=\"ORDERS\" TEMPLATE=\"orders_in.xml\" TEMPLATE_LOCATION=\"admin/orders/inbound_templates\">"
                + "<OUTBOUND_CONDITION NAME=\"FIXED\" OUTBOUND_ID=\"30\" TEMPLATE=\"orders_out.xml\" TEMPLATE_LOCATION=\"admin/orders/outbound_templates\"/>"
                + "</CONDITIONAL_TEMPLATE></WF_ITEM></WORKFLOW></WORKFLOW_DEFINITION>\n",
                "<TEMPLATE><TEMPLATE_HEADER><INFO FILETYPE=\"DELIMITED\"/><INFO DELIMITER=\"%2C\"/></TEMPLATE_HEADER>\n<BODY><RECORD_TYPE TYPE=\"HEADER\" "
                + "PARENT=\"NONE\"><DATA MAPNAME=\"ORDER_NO\" FIELDNUM=\"1\"/><DATA MAPNAME=\"KUNDE\" FIELDNUM=\"2\" DESC=\"Straße\"/></RECORD_TYPE></BODY></TEMPLATE>\n",
                "<TEMPLATE><TEMPLATE_HEADER><INFO FILETYPE=\"FIXED_LENGTH\"/></TEMPLATE_HEADER>\n<BODY><LOOP TYPE=\"ORDER\" LOOP_SOURCE_NAME=\"HEADER\" "
                + "LOOP=\"MULTI\"><DATA RECORD_TYPE=\"HEADER\" MAPNAME=\"ORDER_NO\" LENGTH=\"6\"/></LOOP></BODY></TEMPLATE>\n"};
        for (int i = 0; i < FILES.length; i++) {
            new File(group, FILES[i]).getParentFile().mkdirs();
            Files.write(new File(group, FILES[i]).toPath(), texts[i].getBytes(StandardCharsets.UTF_8));
        }
        // the first page of a session is sent on to the user's home page, as after a sign-in
        assertEquals(302, send("dashboard/bam/main").statusCode());
        // step 0: workflows and templates, overwrite; step 1: server B and its administrator; step 2 lists the workflow
        page("admin/mig/wiz");
        page("admin/mig/wiz/step0", "MODE", "WIZ1", "migWfs", "true", "migTemplates", "true", "overWrite", "true");
        page("admin/mig/wiz/step1", "MODE", "WIZ2", "migrationUrl", "http://127.0.0.1:" + ports[1], "userName", "adminoi", "password", "CHANGE_ME_ADMIN_PASSWORD");
        String tree = page("admin/mig/wiz/step2");
        assertTrue(tree, tree.contains("~/admin/orders/orders "));
        // steps 3 to 6 hand the workflow on; the last one posts to the report
        for (int step = 3; step <= 6; step++) {
            String next = page("admin/mig/wiz/step" + step, "wfIds", "~/admin/orders/orders");
            assertTrue(next, next.contains("name=\"wfIds\" value=\"~/admin/orders/orders\""));
        }
        String report = page("admin/mig/wiz/report", "wfIds", "~/admin/orders/orders", "schedIds", "", "calIds", "", "ddIds", "", "depotIds", "",
                "tradingPartnerIds", "", "accountKeysIds", "");
        for (String file : FILES) {
            assertTrue(report, report.contains("[" + file.substring(file.indexOf('/') + 1) + " migrated successfully.]"));
            assertArrayEquals(file, Files.readAllBytes(new File(group, file).toPath()),
                    Files.readAllBytes(new File(roots[1], "accounts/admin/orders/" + file).toPath()));
        }
        // again with overwrite off, after a second inbound template: the one B has is reported, the new one still copied
        Files.write(new File(group, "inbound_templates/orders_in2.xml").toPath(), texts[1].getBytes(StandardCharsets.UTF_8));
        page("admin/mig/wiz");
        page("admin/mig/wiz/step0", "MODE", "WIZ1", "migWfs", "true", "migTemplates", "true");
        page("admin/mig/wiz/step1", "MODE", "WIZ2", "migrationUrl", "http://127.0.0.1:" + ports[1], "userName", "adminoi", "password", "CHANGE_ME_ADMIN_PASSWORD");
        page("admin/mig/wiz/step2");
        report = page("admin/mig/wiz/report", "wfIds", "~/admin/orders/orders", "schedIds", "", "calIds", "", "ddIds", "", "depotIds", "",
                "tradingPartnerIds", "", "accountKeysIds", "");
        assertTrue(report, report.contains("orders_in2.xml migrated successfully."));
        assertTrue(new File(roots[1], "accounts/admin/orders/inbound_templates/orders_in2.xml").exists());
    }

    /** A proxy's DEL (the path of a file of the AS2 outbox, as the sending server names it) deletes that file of server B, and no file of its AS2 inbox. */
    @Test
    public void proxyDeleteKeepsToTheAS2Outbox() throws Exception {
        File sent = new File(roots[1], "as2/outbox/sent.edi"), received = new File(roots[1], "as2/inbox/received.edi");
        assertTrue(proxyDelete(sent).startsWith("AS2SERVER\u001fDELACK\u001fSUCCESSFULLY deleted "));
        assertFalse(sent.exists());
        assertTrue(proxyDelete(received).startsWith("AS2SERVER\u001fDELACK\u001fDelete failed for "));
        assertTrue(received.exists());
    }

    /** Writes the file and sends server B's GUI servlet the proxy's DEL of it; returns the answer's header. */
    private static String proxyDelete(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "UNB+UNOA:1'".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeUTF("AUTH_DATA: cv=1");
        out.writeUTF("_PRXY_DEL");
        out.writeUTF("AS2SERVER\u001fDEL\u001f" + file.getPath());
        out.writeLong(-999L);
        HttpResponse<InputStream> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ports[1] + "/portal/gui?proxy=true"))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofInputStream());
        return new DataInputStream(r.body()).readUTF();
    }

    /** Server A's mailed forgot password link opens its form, which a mistyped confirmation shows again: other browsers keep the sign-in page. */
    @Test
    public void forgotPasswordLinkLeavesOtherBrowsersTheSignInPage() throws Exception {
        DBPool.createInstance(new HashMap<String, String>(Map.of("JDBCURL", SERVER + "bridgegate_mig_wiz_a", "USERNAME", "bridgegate", "PASSWORD", "bridgegate", "MAXCONN", "4")));
        URI link = URI.create(new AuthFormController().getForgotPasswordLink(new MockHttpServletRequest(), AdminPersister.getInstance().getUserWithoutPassword("adminoi")));
        URI form = URI.create("http://127.0.0.1:" + ports[0] + link.getRawPath() + "?" + link.getRawQuery());
        assertTrue(http.send(HttpRequest.newBuilder(form).build(), HttpResponse.BodyHandlers.ofString()).body().contains("<title>BridgeGate - Choose a new password</title>"));
        String again = http.send(HttpRequest.newBuilder(form).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("userName=adminoi&password=New1pass&cpassword=New2pass")).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(again, again.contains("<title>BridgeGate - Choose a new password</title>"));
        String signIn = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ports[0] + "/auth_bridgegate/login")).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(signIn, signIn.contains("<title>BridgeGate - Sign in</title>"));
    }

    /** A server B given with https keeps its scheme and host in the URLs that the wizard sends to. */
    @Test
    public void httpsUrlOfTheSecondServerKeepsItsHost() {
        assertEquals("https://b.example:8443/migration", TemplateMigrator.validateMigrationUrl("https://b.example:8443/bridgegate/admin"));
        assertEquals("https://b.example:8443/portal/gui", TemplateMigrator.validateGuiUrl("https://b.example:8443"));
    }
}
