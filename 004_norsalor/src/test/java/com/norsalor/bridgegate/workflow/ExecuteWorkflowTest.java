/*
 * Runs workflow definitions end to end against a freshly built and migrated database. setUp writes
 * the account's templates, several workflow definitions and a local HTTP source, and tearDown
 * removes them. Each test runs one workflow by name on the test's own thread, then checks the item
 * statuses and the files or database rows it leaves behind. All file workflows come from
 * workflowWith's four-item chain: get, translate, send, and an error handler. The static folders,
 * the HTTP server, DBPool and BridgeGateController.serverMode are shared by all tests, and each
 * test that changes serverMode restores it.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.TranslationTest;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Workflows written in the engine's workflow XML, loaded by the controller from the account folder
 * and run by ExecuteWorkflowThread, persisting to MariaDB (bridgegate_wf_test, as .ci/mariadb.sh
 * sets up the server).
 */
public class ExecuteWorkflowTest
{
	/**
	 * Server URL without a database name; migratedDatabase appends the database to it.
	 */
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String DB = "bridgegate_wf_test";
	private static final String ACCOUNT = "wftest";
	private static final String GROUP = "files";
	/**
	 * work is a temporary folder for input and output files; groupDir is the group folder under
	 * the controller's account root, where the workflow definitions live.
	 */
	private static File work, groupDir;
	/** serves the orders that the HTTP get data workflow reads */
	private static HttpServer server;

	/** the engine's pool on a fresh database made from the schema script and migrated by the engine */
	public static void migratedDatabase(String db) throws Exception
	{
		// This connection has no database selected, so it can drop and recreate the test database
		// and every run starts from empty tables.
		try (Connection c = DriverManager.getConnection(SERVER, "bridgegate", "bridgegate"); Statement s = c.createStatement())
		{
			s.execute("DROP DATABASE IF EXISTS " + db);
			s.execute("CREATE DATABASE " + db);
		}
		try (Connection c = DriverManager.getConnection(SERVER + db, "bridgegate", "bridgegate");
				InputStream in = ExecuteWorkflowTest.class.getResourceAsStream("/com/norsalor/bridgegate/schema/schema.sql"))
		{
			// The schema script is read from the classpath and loaded into the new database before
			// the engine migrates it.
			BridgegatePersister.importSQL(c, in);
		}
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("JDBCURL", SERVER + db);
		attributes.put("USERNAME", "bridgegate");
		attributes.put("PASSWORD", "bridgegate");
		attributes.put("MAXCONN", "10");
		// The pool is shut down before createInstance builds it from these attributes on the new
		// database.
		DBPool.shutdown();
		DBPool.createInstance(attributes);
		BridgegatePersister.getInstance().migrateDBSchema();
		// Polls every 100 ms, at most 600 times, so the wait for the migration ends after about 60
		// seconds even if it never finishes.
		for (int i = 0; i < 600 && !SchemaMigratorUtil.isMigrationFinished(); i++)
			Thread.sleep(100);
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		migratedDatabase(DB);

		work = Files.createTempDirectory("wftest").toFile();
		groupDir = new File(BridgeGateController.getInstance().getAccountRootDir(), ACCOUNT + File.separator + GROUP);
		groupDir.mkdirs();
		// Templates go under the account folder (groupDir's parent), the folder that
		// workflowWith's TEMPLATE_LOCATION names as ACCOUNT + "/templates".
		write(new File(groupDir.getParentFile(), "templates/in.xml"), TranslationTest.INBOUND);
		write(new File(groupDir.getParentFile(), "templates/out.xml"), TranslationTest.OUTBOUND);
		write(new File(groupDir, "orders.xml"), workflow(new File(work, "in").getPath(), "*.txt", new File(work, "out").getPath()));
		// work/missing is never created, so this workflow's GET_DATA step has no folder to read
		// from.
		write(new File(groupDir, "broken.xml"), workflow(new File(work, "missing").getPath(), "*.txt", new File(work, "out2").getPath()));

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/orders", exchange -> {
			// The body is the same text that the file test writes, so both tests expect the same
			// translated output.
			byte[] body = "H,1001,ACME\nD,A1,5\nD,B2,12\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders";
		write(new File(groupDir, "httpget.xml"), workflow("<INBOUND ADAPTER_TYPE=\"HTTP\" CONNECTIONSTRING=\"" + url + "\"/>", new File(work, "outhttp").getPath()));
		write(new File(groupDir, "dbright.xml"), dbWorkflow("bridgegate"));
		write(new File(groupDir, "dbwrong.xml"), dbWorkflow("not-the-password"));
		// Inserts a variable item before GET_DATA that sets SUBJECT to a value holding an
		// apostrophe, and adds a WHERE clause that puts %SUBJECT% inside a quoted SQL literal. The
		// &lt;&gt; is the XML escape of <>.
		write(new File(groupDir, "dbsubject.xml"), dbWorkflow("bridgegate").replace("<WF_ITEM ACTION=\"GET_DATA\"", "<WF_ITEM ACTION=\"VARIABLE_ITEM\" ID=\"5\" NAME=\"Subject\">"
				+ "<VARIABLE NAME=\"SUBJECT\" ACTION=\"SET\" VALUE=\"Mike's order\"/></WF_ITEM><WF_ITEM ACTION=\"GET_DATA\"").replace("bg_schema_version", "bg_schema_version WHERE '%SUBJECT%' &lt;&gt; ''"));
		// Neither adapter names a folder directly; both name stored connections that the test
		// adapters... inserts. outstored only places the error report, at
		// work/err/errors-outstored.txt.
		write(new File(groupDir, "stored.xml"), workflowWith("<INBOUND ADAPTER_TYPE=\"FILE\" PREDEFINED=\"inbox\" FILENAMEMASK=\"*.ord\"/>", "PREDEFINED=\"outbox\"", new File(work, "outstored").getPath()));
	}

	@AfterClass
	public static void tearDown()
	{
		server.stop(0);
		File accounts = groupDir.getParentFile().getParentFile();
		delete(groupDir.getParentFile());
		// The accounts folder is removed with a plain delete, which only succeeds when it is
		// empty, so other accounts in it are left alone.
		accounts.delete();
		delete(work);
	}

	private static void delete(File f)
	{
		// listFiles returns null for a plain file, so the recursion stops there and only f.delete
		// runs.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	private static void write(File f, String text) throws Exception
	{
		// Creates missing parent folders, such as templates/ or in/, before writing.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** get a file, translate it with the account's templates, send the output and report errors to err/errors-OUT.txt */
	private static String workflow(String inDir, String mask, String outDir)
	{
		return workflow("<INBOUND ADAPTER_TYPE=\"FILE\" FILE_LOCATION=\"" + inDir + "\" FILENAMEMASK=\"" + mask + "\"/>", outDir);
	}

	/** the same workflow with another inbound adapter */
	private static String workflow(String inbound, String outDir)
	{
		// Output goes to copied.txt inside outDir.
		return workflowWith(inbound, "FILE_LOCATION=\"" + outDir + "\" FILENAME=\"copied.txt\"", outDir);
	}

	/** the same workflow with the settings of its outbound file adapter given */
	private static String workflowWith(String inbound, String outbound, String outDir)
	{
		// The translate item joins inbound item 10 to outbound 30, the adapter that SEND_DATA
		// writes through. The error handler writes to an err folder beside outDir, named after
		// outDir. For example, work/out2 gives work/err/errors-out2.txt.
		return "<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\">"
				+ "<WF_ITEM ACTION=\"GET_DATA\" ID=\"10\" NAME=\"ReadOrder\">" + inbound + "</WF_ITEM>"
				+ "<WF_ITEM ACTION=\"TRANSLATE\" ID=\"15\" NAME=\"TranslateOrder\" INBOUND_ID=\"10\">"
				+ "<CONDITIONAL_TEMPLATE NAME=\"ORDERS\" TEMPLATE=\"in.xml\" TEMPLATE_LOCATION=\"" + ACCOUNT + "/templates\">"
				+ "<OUTBOUND_CONDITION NAME=\"FIXED\" OUTBOUND_ID=\"30\" TEMPLATE=\"out.xml\" TEMPLATE_LOCATION=\"" + ACCOUNT + "/templates\"/>"
				+ "</CONDITIONAL_TEMPLATE></WF_ITEM>"
				+ "<WF_ITEM ACTION=\"SEND_DATA\" ID=\"20\" NAME=\"WriteOrder\" OUTBOUND_ID=\"30\">"
				+ "<OUTBOUND ID=\"30\" ADAPTER_TYPE=\"FILE\" " + outbound + "/></WF_ITEM>"
				+ "<WF_ITEM ACTION=\"ERROR_HANDLER\" ID=\"40\" NAME=\"ReportErrors\" OUTBOUND_ID=\"50\">"
				+ "<OUTBOUND ID=\"50\" ADAPTER_TYPE=\"FILE\" FILE_LOCATION=\"" + new File(outDir).getParent() + File.separator + "err"
				+ "\" FILENAME=\"errors-" + new File(outDir).getName() + ".txt\"/></WF_ITEM>"
				+ "</WORKFLOW></WORKFLOW_DEFINITION>";
	}

	/** reads the schema version through the DATABASE adapter, signing in with the password given */
	private static String dbWorkflow(String password)
	{
		// A single GET_DATA item with no translate or send steps; only the outcome of the query is
		// checked.
		return "<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\">"
				+ "<WF_ITEM ACTION=\"GET_DATA\" ID=\"10\" NAME=\"ReadVersion\"><INBOUND ADAPTER_TYPE=\"DATABASE\" JDBCURL=\"" + SERVER + DB
				+ "\" USERNAME=\"bridgegate\" PASSWORD=\"" + password + "\" CHECKOUTTIME=\"2\" QUERY_STRING=\"SELECT version FROM bg_schema_version\"/></WF_ITEM>"
				+ "</WORKFLOW></WORKFLOW_DEFINITION>";
	}

	private static Workflow run(String name)
	{
		return run(name, true);
	}

	/** the first run of the workflow; unless once, it runs again while its first GetData has more data */
	private static Workflow run(String name, boolean once)
	{
		WorkflowKey key = new WorkflowKey(ACCOUNT, GROUP, name, "test");
		ExecuteWorkflow ew = new ExecuteWorkflow();
		ew.setWorkflowKey(key);
		ExecuteWorkflowThread t = new ExecuteWorkflowThread(ew, key, new WFSession(), once);
		// run is called directly, so the whole workflow finishes on the test's thread before
		// getFirstWorkflow is read.
		t.run();
		return t.getFirstWorkflow();
	}

	@Test
	public void fileIsReadTranslatedAndSentThroughTheFileAdapters() throws Exception
	{
		write(new File(work, "in/order.txt"), "H,1001,ACME\nD,A1,5\nD,B2,12\n");
		Workflow wf = run("orders");
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("ORD001001ACME    \nLINA1  005\nLINB2  012\n", new String(Files.readAllBytes(new File(work, "out/copied.txt").toPath()), StandardCharsets.UTF_8));
		// The final two checks expect the input file to be consumed, and expect no errors-out.txt,
		// the file that the error handler of the work/out workflow would write.
		assertFalse("the file read is removed after the run", new File(work, "in/order.txt").exists());
		assertFalse("no error report", new File(work, "err/errors-out.txt").exists());
	}

	@Test
	public void failingItemReachesTheErrorHandler() throws Exception
	{
		Workflow wf = run("broken");
		// Only the ReadOrder item is required to fail. The report must exist, must name that item,
		// and no output must be written.
		assertEquals(IWorkflowStatus.STATUS_ERROR, wf.getWfItemByName("ReadOrder", wf.getItemList()).getStatus());
		File report = new File(work, "err/errors-out2.txt");
		assertTrue("the error handler wrote its report", report.exists());
		assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("ReadOrder"));
		assertFalse(new File(work, "out2/copied.txt").exists());
	}

	/** HTTP get data holds the page in memory; it goes on to the translate step as a file read does */
	@Test
	public void dataGotOverHttpIsTranslatedFromMemory() throws Exception
	{
		Workflow wf = run("httpget");
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("ORD001001ACME    \nLINA1  005\nLINB2  012\n", new String(Files.readAllBytes(new File(work, "outhttp/copied.txt").toPath()), StandardCharsets.UTF_8));
	}

	/** a pool opened with the right password is not handed to a sign-in with a wrong one */
	@Test
	public void databaseAdapterRefusesAWrongPasswordAfterARightOne() throws Exception
	{
		// The right password runs first, so the wrong-password run comes after a pool has already
		// been opened for this URL and user.
		Workflow right = run("dbright");
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, right.getStatus());
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, right.getWfItemByName("ReadVersion", right.getItemList()).getStatus());
		Workflow wrong = run("dbwrong");
		assertEquals(IWorkflowStatus.STATUS_ERROR, wrong.getWfItemByName("ReadVersion", wrong.getItemList()).getStatus());
	}

	/** a query that compares a session variable holding an apostrophe, such as a mail subject, runs */
	@Test
	public void databaseQueryTakesASubjectWithAnApostrophe() throws Exception
	{
		Workflow wf = run("dbsubject");
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, wf.getWfItemByName("ReadVersion", wf.getItemList()).getStatus());
	}

	/** GET_DATA and SEND_DATA file adapters that name the account's stored data connections take their folders and names from them */
	@Test
	public void adaptersTakeTheSettingsOfTheStoredConnectionsTheyName() throws Exception
	{
		HashMap<String, String> inbox = new HashMap<String, String>(), outbox = new HashMap<String, String>(), stored = new HashMap<String, String>();
		inbox.put("FILE_LOCATION", new File(work, "inbox").getPath());
		inbox.put("FILENAMEMASK", "*.ord"); // given in the workflow too: a run that misses the stored folder reads nothing from the working one
		outbox.put("FILE_LOCATION", new File(work, "outbox").getPath());
		outbox.put("FILENAME", "orders.out");
		outbox.put("APPEND", "TRUE");
		// Each stored value is a direction prefix, a separator character, and the URL-encoded
		// toString of the settings map.
		stored.put("inbox", "IN" + (char) 29 + URLEncoder.encode(inbox.toString(), "UTF-8"));
		stored.put("outbox", "OUT" + (char) 29 + URLEncoder.encode(outbox.toString(), "UTF-8"));
		assertTrue(BridgegatePersister.getInstance().insertDataConnections(stored, ACCOUNT, null, null));
		write(new File(work, "inbox/a.ord"), "H,1001,ACME\nD,A1,5\n");
		write(new File(work, "inbox/b.ord"), "H,1002,BOLT\nD,B2,12\n");
		// once is false, so the workflow runs again while GET_DATA finds more files. Both .ord
		// files are read, and APPEND=TRUE collects both translations in orders.out.
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, run("stored", false).getStatus());
		assertFalse(new File(work, "inbox/a.ord").exists() || new File(work, "inbox/b.ord").exists());
		assertEquals("ORD001001ACME    \nLINA1  005\nORD001002BOLT    \nLINB2  012\n", new String(Files.readAllBytes(new File(work, "outbox/orders.out").toPath()), StandardCharsets.UTF_8));
	}

	/** the desktop client's template test (TestTemplateController.test): run in client mode, it writes no row to the engine's database */
	@Test
	public void clientTemplateTestTranslatesWithoutWritingTheRun() throws Exception
	{
		write(new File(work, "client/test.dat"), "H,1001,ACME\nD,A1,5\nD,B2,12\n");
		BridgeGateWFAPI api = new BridgeGateWFAPI();
		api.getWfSession().setTestDBAccess(true);
		api.getWfSession().setTestTemplate(true);
		String mode = BridgeGateController.serverMode, out;
		// Client mode is set for this call only, and the finally block restores the static field
		// so that other tests run in the earlier mode.
		BridgeGateController.serverMode = "C";
		try
		{
			out = api.testTemplates(ACCOUNT, "1", GROUP, ACCOUNT + "/templates/in.xml", ACCOUNT + "/templates", "out.xml", new File(work, "client").getPath(),
					"test.dat", "UTF-8", null, false, null, null, "out.txt");
		}
		finally
		{
			BridgeGateController.serverMode = mode;
		}
		assertEquals("ORD001001ACME    \nLINA1  005\nLINB2  012\n", out);
		// Counts workflow item rows for the session's transaction ID; zero means the client run
		// wrote nothing to the engine's database.
		try (Connection c = DBPool.getConnection(); java.sql.PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM bg_workflow_item WHERE TRANS_ID=?"))
		{
			s.setString(1, api.getWfSession().getTransaction().getTransactionId());
			try (java.sql.ResultSet rs = s.executeQuery())
			{
				rs.next();
				assertEquals(0, rs.getInt(1));
			}
		}
	}

	/** a template test whose data match no record shows no output, not the output an earlier test left */
	@Test
	public void templateTestWithoutOutputShowsNoEarlierOutput() throws Exception
	{
		write(new File(work, "client/none.dat"), "X,1\n");
		// old.txt already holds translated output and is named as the output file, so the empty
		// result shows the earlier text was not returned.
		write(new File(work, "client/old.txt"), "ORD001001ACME    \n");
		BridgeGateWFAPI api = new BridgeGateWFAPI();
		api.getWfSession().setTestDBAccess(true);
		api.getWfSession().setTestTemplate(true);
		String mode = BridgeGateController.serverMode, out;
		BridgeGateController.serverMode = "C";
		try
		{
			out = api.testTemplates(ACCOUNT, "1", GROUP, ACCOUNT + "/templates/in.xml", ACCOUNT + "/templates", "out.xml", new File(work, "client").getPath(),
					"none.dat", "UTF-8", null, false, null, null, "old.txt");
		}
		finally
		{
			BridgeGateController.serverMode = mode;
		}
		assertEquals("", out);
	}
}
