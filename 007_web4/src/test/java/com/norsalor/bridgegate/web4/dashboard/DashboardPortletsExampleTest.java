/*
 * Checks the dashboard portlets end to end by running DashboardPortletsExample in a child JVM and
 * matching what it prints. The test method rebuilds the database from the schema, writes a
 * settings file into a temporary root, and starts this same class's main in the child with that
 * root as its only argument. main migrates the database, inserts three depot rows and hands over
 * to the example. Everything the child prints goes to out.log, and the assertions search that log
 * for exact fragments, often within a section cut out between two successive markers. A second
 * test feeds a hand-built table straight to ChartProducer.
 */
package com.norsalor.bridgegate.web4.dashboard;

import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBColumn;
import com.norsalor.bridgegate.db.DBRow;
import com.norsalor.bridgegate.db.DBTable;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.web4.dashboard.portlets.chart.ChartProducer;
import org.jfree.data.general.DefaultPieDataset;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs DashboardPortletsExample (the portal's part, with Spring's portlet mocks, and the web application in an
 * embedded Tomcat that renders each portlet's view) in its own JVM against a fresh, migrated database
 * (bridgegate_portlets_test on 127.0.0.1:3306) holding three data depot rows.
 */
public class DashboardPortletsExampleTest {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    private static final String DB = "bridgegate_portlets_test";

    /** The example's JVM: args ROOT; migrates the database, adds the depot rows, runs the example, which ends it. */
    public static void main(String[] args) throws Exception {
        // The child's command line carries no -DBRIDGEGATE_ROOT, so the root is set here as a
        // property before the persister is first asked for.
        System.setProperty("BRIDGEGATE_ROOT", args[0]);
        BridgegatePersister.getInstance().migrateDBSchema();
        // Waits up to 600 × 100 ms = 60 s for the migration before rows go into its tables.
        for (int i = 0; i < 600 && !SchemaMigratorUtil.isMigrationFinished(); i++) Thread.sleep(100);
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate"); Statement s = c.createStatement()) {
            // Direction OUT gets two rows (2048 and 100) and IN gets one (512), so a count by
            // DIRECTION gives OUT = 2 and IN = 1, the DATASIZE=2.0 and 1.0 that the chart
            // assertions expect.
            s.execute("INSERT INTO bg_udt_admin_adapter (TRANS_ID, DATASIZE, DIRECTION) VALUES (1, 2048, 'OUT'), (2, 512, 'IN'), (3, 100, 'OUT')");
        }
        DashboardPortletsExample.main(new String[] {"src/main/webapp"});
    }

    @Test
    public void eachPortletRendersWithThePortalsRequests() throws Exception {
        // Dropped and recreated so the three inserted rows are the only depot data.
        try (Connection c = DriverManager.getConnection(SERVER, "bridgegate", "bridgegate"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             InputStream in = BridgegatePersister.class.getResourceAsStream("/com/norsalor/bridgegate/schema/schema.sql")) {
            BridgegatePersister.importSQL(c, in);
        }
        File root = Files.createTempDirectory("bgroot-portlets").toFile();
        new File(root, "conf").mkdirs();
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("../004_norsalor/conf/bridgegate.xml")) {
            settings.loadFromXML(in);
        }
        // Only DBUrl is changed, to point the child at this test's database.
        settings.setProperty("DBUrl", SERVER + DB);
        try (OutputStream out = new FileOutputStream(new File(root, "conf/bridgegate.xml"))) {
            settings.storeToXML(out, null);
        }
        File log = new File(root, "out.log");
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child runs this class's main with the root path as args[0]; catalina.base puts the
        // embedded Tomcat's work files under the root.
        Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Dcatalina.base=" + new File(root, "tomcat"), "-cp", cp, getClass().getName(), root.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // waitFor returns false if the child is still running after 180 s, which fails the test
        // with the log's path.
        assertTrue("example did not finish, see " + log, example.waitFor(180, TimeUnit.SECONDS));
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Note comes before Chart because the example registers the two portlet refs in that
        // order.
        assertTrue(out, out.contains("menu -> /WEB-INF/portlets/nav/menuPortletView.jsp columns=3 defaultLists: Note Chart"));
        assertTrue(out, out.contains("menu rendered:\n<p>columns: 3</p>") && out.contains("<li>Note (default)</li><li>Chart (default)</li>"));
        // The action sent the note URL-encoded, yet the rendered view must show the text as typed.
        assertTrue(out, out.contains("note rendered:\n<div class=\"note\">Call the bank at 10:00</div>"));
        assertTrue(out, out.contains("note edit rendered:\n<form method=\"post\" action=\"http://localhost/mockportlet?urlType=action\"")
                && out.contains("<textarea name=\"content\" rows=\"8\" cols=\"40\">Call the bank at 10:00</textarea>"));
        // the chart counts the depot's rows by DIRECTION; its details are the rows of the category OUT
        assertTrue(out, out.contains("view=/WEB-INF/portlets/chart/chart_view.jsp") && out.contains("chart view rendered:\n<p>chartType: BAR (350 x 350)</p>")
                && out.contains("<td>DATASIZE=2.0</td><td>DIRECTION=OUT</td>") && out.contains("<td>DATASIZE=1.0</td><td>DIRECTION=IN</td>")
                && out.contains("param_action=chartdetail;param_selCategory=OUT;param_subCategory=\">Details</a>"));
        // indexOf gives -1 when a marker is missing, and substring then throws, which also fails
        // the test.
        String details = out.substring(out.indexOf("chart detail rendered:"), out.indexOf("chart add ->"));
        // The detail view must list both OUT rows (2048 and 100) and no IN cell, so it is filtered
        // by selCategory=OUT.
        assertTrue(out, out.contains("view=/WEB-INF/portlets/chart/chart_details.jsp") && out.contains("row: DATASIZE=2048.0 DIRECTION=OUT TRANS_ID=1.0")
                && details.contains("<tr><td>2048.0</td><td>OUT</td><td>1.0</td></tr>") && details.contains("<tr><td>100.0</td><td>OUT</td><td>3.0</td></tr>")
                && !details.contains(">IN<"));
        assertTrue(out, out.contains("chart add -> /WEB-INF/servlet/view view=/WEB-INF/portlets/chart/chart_type.jsp"));
        // The wizard's first page posts _page 0 with BAR checked, since the new portlet has no
        // saved preferences yet.
        assertTrue(out, out.contains("chart add rendered:\n<form method=\"post\" action=\"http://localhost/mockportlet?urlType=action;param_action=chartadd\">")
                && out.contains("<input type=\"hidden\" name=\"_page\" value=\"0\"/>") && out.contains("value=\"BAR\" checked/>"));
        // the wizard's pages, each rendered after the post of the one before: the depots of the user's account, the
        // chosen depot's fields, and, after Finish, the chart that the saved preferences give
        String depot = out.substring(out.indexOf("chart depot ->"), out.indexOf("chart fields ->"));
        // After the post from page 0, page 1 lists the depots of the user's account, here the
        // single admin/adapter.
        assertTrue(out, depot.contains("view=/WEB-INF/portlets/chart/chart_depot.jsp") && depot.contains("<input type=\"hidden\" name=\"_page\" value=\"1\"/>")
                && depot.contains("<li>admin/adapter</li>"));
        String fields = out.substring(out.indexOf("chart fields ->"), out.indexOf("chart saved ->"));
        // Page 2 lists the chosen depot's fields with their types.
        assertTrue(out, fields.contains("view=/WEB-INF/portlets/chart/chart_fields.jsp") && fields.contains("<input type=\"hidden\" name=\"_page\" value=\"2\"/>")
                && fields.contains("<li>DATASIZE: INTEGER</li>") && fields.contains("<li>DIRECTION: ALPHA</li>"));
        String saved = out.substring(out.indexOf("chart saved ->"));
        // The PIE type posted with the THREE_D effect renders as PIE3D. The saved preferences hold
        // PIE and the depot table that the posted account and depot name give.
        assertTrue(out, saved.contains("view=/WEB-INF/portlets/chart/chart_view.jsp") && saved.contains("<p>chartType: PIE3D (350 x 350)</p>")
                && saved.contains("<td>DATASIZE=2.0</td><td>DIRECTION=OUT</td>")
                && saved.contains("saved chart: typeKey=PIE udtNmKey=bg_udt_admin_adapter cntKey=DATASIZE catKey=DIRECTION"));
    }

    /** A pie chart with a sub-category: the query's rows are count, category, sub-category, and each slice is its count. */
    @Test
    public void pieSlicesWithASubCategoryAreTheCounts() {
        DBTable table = new DBTable();
        // Each row holds count, category and sub-category as untyped strings, the column order
        // that getPieDS reads.
        String[][] rows = {{"2", "OUT", "FILE"}, {"1", "IN", "FTP"}};
        for (String[] values : rows) {
            DBRow row = new DBRow();
            for (String value : values) {
                DBColumn column = new DBColumn();
                column.setUntypeData(value);
                row.getColumns().add(column);
            }
            table.getDbRows().add(row);
        }
        DefaultPieDataset pie = new ChartProducer().getPieDS(table);
        assertEquals(2.0, pie.getValue("OUT\u001FFILE").doubleValue(), 0);
        assertEquals(1.0, pie.getValue("IN\u001FFTP").doubleValue(), 0);
    }
}
