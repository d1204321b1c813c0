/*
 * Runs each plug-in end to end through the workflow engine. A test writes its input files under a
 * temporary work folder, builds workflow XML from CALL_PLUGIN items with constant arguments, saves
 * it in the account folder and has the controller reload it. It then runs the workflow on an
 * ExecuteWorkflowThread in the calling thread, and reads each item's status, session variables and
 * output files. setUp must run before any test: it points BRIDGEGATE_ROOT at a fresh temporary
 * folder, recreates the test database, imports the schema, builds the connection pool and waits
 * for the schema migration. The root and work folders are static and shared by every test, and
 * tearDown deletes the whole tree.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.workflow.ExecuteWorkflow;
import com.norsalor.bridgegate.workflow.ExecuteWorkflowThread;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The plug-ins run as the engine runs them: workflows written in the engine's workflow XML, with
 * CALL_PLUGIN items naming the plug-in class and its arguments, loaded by the controller from the
 * account folder and run by ExecuteWorkflowThread (persisting to MariaDB, database
 * bridgegate_plugin_test, as .ci/mariadb.sh sets up the server). Each plug-in's output is read
 * from the session variables of its item and from the files it wrote.
 */
public class PluginWorkflowTest
{
	/**
	 * URL of the server without a database, so setUp can drop and create DB before connecting to
	 * it.
	 */
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String DB = "bridgegate_plugin_test";
	private static final String ACCOUNT = "plugintest";
	private static final String GROUP = "plugins";
	/**
	 * root is the temporary BRIDGEGATE_ROOT; work is the folder under it that the write, read and
	 * path helpers resolve against. Both are set once in setUp.
	 */
	private static File root, work;

	@BeforeClass
	public static void setUp() throws Exception
	{
		root = Files.createTempDirectory("bgroot").toFile();
		// Set before this class first calls BridgeGateController.getInstance, which define relies
		// on for the account root folder.
		System.setProperty("BRIDGEGATE_ROOT", root.getPath());
		// Nothing creates work here; write creates the parent folders of each file on demand.
		work = new File(root, "work");
		try (Connection c = DriverManager.getConnection(SERVER, "bridgegate", "bridgegate"); Statement s = c.createStatement())
		{
			// Dropping first means every run starts from an empty database, whatever an earlier
			// run left behind.
			s.execute("DROP DATABASE IF EXISTS " + DB);
			s.execute("CREATE DATABASE " + DB);
		}
		// This connection names the new database, so the imported schema is created inside it.
		try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
				InputStream in = PluginWorkflowTest.class.getResourceAsStream("/com/norsalor/bridgegate/schema/schema.sql"))
		{
			BridgegatePersister.importSQL(c, in);
		}
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("JDBCURL", SERVER + DB);
		attributes.put("USERNAME", "bridgegate");
		attributes.put("PASSWORD", "bridgegate");
		attributes.put("MAXCONN", "10");
		DBPool.createInstance(attributes);
		BridgegatePersister.getInstance().migrateDBSchema();
		// Polls at most 600 times, 100 ms apart (about 60 seconds). If the migration is still
		// unfinished after that, setUp goes on without failing.
		for (int i = 0; i < 600 && !SchemaMigratorUtil.isMigrationFinished(); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void tearDown()
	{
		delete(root);
	}

	private static void delete(File f)
	{
		// listFiles returns null for a plain file, which ends the recursion. Children go before
		// their parent because File.delete does not remove a folder that still has entries; its
		// result is ignored, so anything left over is not reported.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	private static File write(String path, String text) throws Exception
	{
		// The path is relative to work; for example, "merge/prices.csv" creates work/merge first.
		File f = new File(work, path);
		f.getParentFile().mkdirs();
		// The file is written as UTF-8 bytes to match the ENCODING argument the tests give the
		// plug-ins.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(work, path).toPath()), StandardCharsets.UTF_8);
	}

	private static String path(String path)
	{
		// The folder comes from createTempDirectory, so these strings are absolute paths that the
		// plug-ins can open wherever they run.
		return new File(work, path).getPath();
	}

	/** a CALL_PLUGIN item: args are name/value pairs of constant inbound arguments */
	private static String plugin(int id, String name, Class<?> cls, String... args)
	{
		// Only argument values are escaped below; id, name and the class name go into the XML as
		// given.
		StringBuilder sb = new StringBuilder("<WF_ITEM ACTION=\"CALL_PLUGIN\" ID=\"" + id + "\" NAME=\"" + name + "\"><PLUGIN CLASS=\"" + cls.getName() + "\">");
		// Arguments are read in name/value pairs, so an odd count throws at args[i + 1]. The
		// ampersand is replaced first so that the entities added for quotes and '<' are not
		// escaped again; for example, a&"b becomes a&amp;&quot;b.
		for (int i = 0; i < args.length; i += 2)
			sb.append("<ARG ARGTYPE=\"IN\" ARGNAME=\"").append(args[i]).append("\" FIELDTYPE=\"CONSTANT\" VALUE=\"")
					.append(args[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"/>");
		return sb.append("</PLUGIN></WF_ITEM>").toString();
	}

	/** writes the workflow to the account folder and has the controller load it */
	private static void define(String name, String... items) throws Exception
	{
		// Every definition holds one workflow with ID 1. The items carry their own IDs, which the
		// tests number 10, 20, 30.
		StringBuilder xml = new StringBuilder("<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\">");
		for (String item : items)
			xml.append(item);
		xml.append("</WORKFLOW></WORKFLOW_DEFINITION>");
		// The file is ACCOUNT/GROUP/name.xml under the controller's account root; defining the
		// same name again overwrites it.
		File f = new File(BridgeGateController.getInstance().getAccountRootDir(), ACCOUNT + File.separator + GROUP + File.separator + name + ".xml");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
		// The controller is reloaded after the file is written, so it reads the new definition and
		// not one loaded earlier under this name.
		BridgeGateController.getInstance().reloadWfGroupMapByFile(ACCOUNT, GROUP, name, false);
	}

	/** defines the workflow and runs it once, as a service or schedule starts it */
	private static Workflow run(String name, String... items) throws Exception
	{
		define(name, items);
		WorkflowKey key = new WorkflowKey(ACCOUNT, GROUP, name, "test");
		ExecuteWorkflow ew = new ExecuteWorkflow();
		ew.setWorkflowKey(key);
		WFSession session = new WFSession();
		session.setAccount(new Account(ACCOUNT));
		ExecuteWorkflowThread t = new ExecuteWorkflowThread(ew, key, session, true);
		// run is called directly rather than start, so the workflow finishes on the test thread
		// before its results are read.
		t.run();
		// The workflow that ran carries each item's status and session variables.
		Workflow wf = t.getFirstWorkflow();
		assertNotNull("the workflow " + name + " ran", wf);
		return wf;
	}

	private static IWorkflowItem item(Workflow wf, String name)
	{
		// Looks the item up by its NAME attribute in the workflow's item list.
		return wf.getWfItemByName(name, wf.getItemList());
	}

	/** an outbound value of the plug-in item, after checking that the item ran without errors */
	private static String out(Workflow wf, String itemName, String var)
	{
		IWorkflowItem i = item(wf, itemName);
		// The assertion message carries the item's processing errors, so a failing plug-in shows
		// its reason.
		assertEquals(itemName + " errors: " + i.getStatusContainer().getProcessingErrorsIterable(), IWorkflowStatus.STATUS_COMPLETE, i.getStatus());
		Object v = i.getStatusContainer().getSessionVarMap().get(var);
		// An absent variable stays null rather than becoming the string "null".
		return v == null ? null : v.toString();
	}

	@Test
	public void mergeDelimitedReturnsTheColumnsOfTheMatchingRecord() throws Exception
	{
		// The CSV quotes one field, and "Gadget" must come back without the quotes. In the piped
		// file, row 100 ends with an empty field.
		write("merge/prices.csv", "101,Widget,4.50\r\n102,\"Gadget\",7.25\r\n103,Gizmo,9.99\r\n");
		write("merge/prices.txt", "100|Gizmo|\r\n101|Widget|4.50\r\n102|Gadget|7.25\r\n");
		// RETURN_VALUES "3,2" fills VALUE_1 and VALUE_2 in that order. For row 102 that gives
		// column 3, 7.25, then column 2, Gadget.
		Workflow wf = run("merge", plugin(10, "Lookup", MergeDelimitedPlugin.class, "FILE_PATH", path("merge/prices.csv"), "RECORD_DELIMITER", "CRLF",
				"FIELD_DELIMITER", ",", "SEARCH_COLUMNS", "1", "SEARCH_VALUE", "102", "RETURN_VALUES", "3,2", "ENCODING", "UTF-8"),
				plugin(20, "Name", MergeDelimitedPlugin.class, "FILE_PATH", path("merge/prices.csv"), "RECORD_DELIMITER", "CRLF",
						"FIELD_DELIMITER", ",", "SEARCH_COLUMNS", "1", "SEARCH_VALUE", "103", "RETURN_VALUES", "2", "ENCODING", "UTF-8"),
				plugin(30, "Piped", MergeDelimitedPlugin.class, "FILE_PATH", path("merge/prices.txt"), "RECORD_DELIMITER", "CRLF",
						"FIELD_DELIMITER", "|", "SEARCH_COLUMNS", "1", "SEARCH_VALUE", "102", "RETURN_VALUES", "3", "ENCODING", "UTF-8"));
		assertEquals("7.25", out(wf, "Lookup", "VALUE_1"));
		assertEquals("Gadget", out(wf, "Lookup", "VALUE_2"));
		assertEquals("a second step on the same file reads its own return columns", "Gizmo", out(wf, "Name", "VALUE_1"));
		assertEquals("a pipe separates the fields as written, and an empty last field is a field", "7.25", out(wf, "Piped", "VALUE_1"));
	}

	@Test
	public void pluginErrorMessagesReachTheSessionAndFailTheItem() throws Exception
	{
		// FILE_PATH and the other arguments are missing, so the plug-in fails, and its error text
		// must name the plug-in class.
		Workflow wf = run("mergeerror", plugin(10, "Lookup", MergeDelimitedPlugin.class, "SEARCH_COLUMNS", "1", "RETURN_VALUES", "2"));
		IWorkflowItem i = item(wf, "Lookup");
		assertEquals(IWorkflowStatus.STATUS_ERROR, i.getStatus());
		assertTrue(String.valueOf(i.getStatusContainer().getProcessingErrorsIterable()).contains("MergeDelimitedPlugin"));
	}

	@Test
	public void sortFixedLengthSortsTheRecordsByTheColumnsGiven() throws Exception
	{
		// Each record is five characters plus the line feed, which makes RECORD_LENGTH 6. Columns
		// are 1-based and inclusive: 1-2 hold the letters and 4-5 the digits. Sorting 4-5 DESC
		// gives 03, 02, 01, that is BB, CC, AA.
		write("sort/in.txt", "CC 02\nAA 01\nBB 03\n");
		Workflow wf = run("sort",
				plugin(10, "ByKey", SortFixedLengthPlugin.class, "IN_FILE_PATH", path("sort/in.txt"), "OUT_FILE_PATH", path("sort/bykey.txt"),
						"RECORD_LENGTH", "6", "COLUMNS", "1-2 ASC", "ENCODING", "UTF-8"),
				plugin(20, "ByNumber", SortFixedLengthPlugin.class, "IN_FILE_PATH", path("sort/in.txt"), "OUT_FILE_PATH", path("sort/bynumber.txt"),
						"RECORD_LENGTH", "6", "COLUMNS", "4-5 DESC", "ENCODING", "UTF-8"),
				plugin(30, "LowerCase", SortFixedLengthPlugin.class, "IN_FILE_PATH", path("sort/in.txt"), "OUT_FILE_PATH", path("sort/lowercase.txt"),
						"RECORD_LENGTH", "6", "COLUMNS", "1-2 asc", "ENCODING", "UTF-8"));
		assertEquals("3", out(wf, "ByKey", "RECORDS_SORTED"));
		// The sorted file begins with a byte order mark.
		assertEquals("\uFEFFAA 01\nBB 03\nCC 02\n", read("sort/bykey.txt"));
		// The lower-case "asc" given to LowerCase sorts the same as ASC.
		assertEquals("\uFEFFAA 01\nBB 03\nCC 02\n", read("sort/lowercase.txt"));
		assertEquals("\uFEFFBB 03\nCC 02\nAA 01\n", read("sort/bynumber.txt"));
		// Both sides go through File.getPath, so the comparison does not depend on how the plug-in
		// spells the separator.
		assertEquals(path("sort/bynumber.txt"), new File(out(wf, "ByNumber", "OUT_FILE_PATH")).getPath());
	}

	@Test
	public void roundRobinStartsOverWhenTheListChanges() throws Exception
	{
		// Each item has its own list and yields that list's first entry: "a" and "x".
		Workflow wf = run("roundrobin", plugin(10, "Three", RoundRobinPlugin.class, "LIST", "a;b;c"), plugin(20, "Two", RoundRobinPlugin.class, "LIST", "x;y"));
		assertEquals("a", out(wf, "Three", "NEXT_VALUE"));
		assertEquals("x", out(wf, "Two", "NEXT_VALUE"));
	}

	@Test
	public void base64EncodingAndDecodingRoundTripAFile() throws Exception
	{
		write("b64/in.txt", "Hello plug-ins\n");
		// "%Encode.RESULT%" passes the earlier item's RESULT variable on as the Decode item's
		// DATA.
		Workflow wf = run("base64",
				plugin(10, "Encode", Base64EncodingPlugin.class, "FILE", path("b64/in.txt"), "DELETE_FILE", "TRUE"),
				plugin(20, "Decode", Base64DecodingPlugin.class, "DATA", "%Encode.RESULT%", "TARGET_FILE", path("b64/decoded/out.txt")));
		// This is the Base64 form of the 15 bytes "Hello plug-ins\n".
		assertEquals("SGVsbG8gcGx1Zy1pbnMK", out(wf, "Encode", "RESULT"));
		assertFalse("DELETE_FILE removes the file encoded", new File(work, "b64/in.txt").exists());
		assertEquals(IWorkflowStatus.STATUS_COMPLETE, item(wf, "Decode").getStatus());
		// No helper creates b64/decoded, so the plug-in's write into it is checked too.
		assertEquals("Hello plug-ins\n", read("b64/decoded/out.txt"));
	}

	@Test
	public void digestGivesTheHexAndBase64Digest() throws Exception
	{
		// The digest is taken over the DATA string itself. HEX is lower-case, and BASE64 encodes
		// the same 32 bytes.
		Workflow wf = run("digest", plugin(10, "Hash", DigestPlugin.class, "DATA", "hello plug-ins", "TYPE", "SHA-256"));
		assertEquals("d47db50c88eaba42715c0df795bf9453dfda166aa74edc2a3682cfbae2baa1be", out(wf, "Hash", "HEX"));
		assertEquals("1H21DIjqukJxXA33lb+UU9/aFmqnTtwqNoLPuuK6ob4=", out(wf, "Hash", "BASE64"));
	}

	@Test
	public void differenceComparesTwoFilesAndReportsTheDifferingLines() throws Exception
	{
		write("diff/a.txt", "one\ntwo\nthree\n");
		write("diff/b.txt", "one\nTWO\nthree\n");
		write("diff/c.txt", "one\ntwo\nthree\n");
		// Missing compares against a file that is never written.
		Workflow wf = run("diff",
				plugin(10, "Changed", DifferencePlugin.class, "COMPARE_FILE_1", path("diff/a.txt"), "COMPARE_FILE_2", path("diff/b.txt"), "RESULTS_FILE", path("diff/changed.txt")),
				plugin(20, "Same", DifferencePlugin.class, "COMPARE_FILE_1", path("diff/a.txt"), "COMPARE_FILE_2", path("diff/c.txt"), "RESULTS_FILE", path("diff/same.txt")),
				plugin(30, "Missing", DifferencePlugin.class, "COMPARE_FILE_1", path("diff/a.txt"), "COMPARE_FILE_2", path("diff/none.txt"), "RESULTS_FILE", path("diff/missing.txt")));
		assertEquals("TRUE", out(wf, "Changed", "DIFFERENT"));
		assertTrue(read("diff/changed.txt").contains("line 2: two <> TWO"));
		assertEquals("FALSE", out(wf, "Same", "DIFFERENT"));
		// A successful comparison leaves ERRORS as an empty string, not null.
		assertEquals("", out(wf, "Same", "ERRORS"));
		// The session map is read directly because out would require a completed item. If
		// DIFFERENT were absent, String.valueOf would give "null" and fail the check.
		assertEquals("a failed check is not reported as equal", "TRUE", String.valueOf(item(wf, "Missing").getStatusContainer().getSessionVarMap().get("DIFFERENT")));
	}

	@Test
	public void substringReplacementReplacesEachPairAndWritesTheResult() throws Exception
	{
		write("replace/letter.txt", "Dear NAME, order ORDER ships today.");
		// NVP holds name=value pairs joined by '&'. The Encoded item URL-encodes the whole string,
		// so '&', '=' and the spaces written as '+' inside values are not taken as separators.
		Workflow wf = run("replace", plugin(10, "Fill", SubstringReplacement.class, "SOURCE_FILE", path("replace/letter.txt"),
				"NVP", "NAME=Ann&ORDER=42", "DEST_FILE", path("replace/filled.txt")),
				plugin(20, "Encoded", SubstringReplacement.class, "SOURCE_FILE", path("replace/letter.txt"),
						"NVP", URLEncoder.encode("NAME=Ann+Lee&ORDER=A=42%2C+B", StandardCharsets.UTF_8), "DEST_FILE", path("replace/encoded.txt")));
		assertEquals("Dear Ann, order 42 ships today.", out(wf, "Fill", "RESULT_DATA"));
		assertEquals("Dear Ann, order 42 ships today.", read("replace/filled.txt"));
		// the workflow file holds the value URL-encoded, as the engine writes it, so the plug-in gets the NVP as typed
		assertEquals("values are URL-decoded and keep their own '='", "Dear Ann Lee, order A=42, B ships today.", read("replace/encoded.txt"));
	}

	@Test
	public void baseConversionConvertsBothWays() throws Exception
	{
		// FromBinary reads ToBinary's RESULTS, so "1010" in base 2 must come back as 10.
		Workflow wf = run("base",
				plugin(10, "ToHex", BaseConversionPlugin.class, "SOURCE_DATA", "255", "DIRECTION", "NUMBER_TO_BASE", "BASE", "16"),
				plugin(20, "ToBinary", BaseConversionPlugin.class, "SOURCE_DATA", "10", "DIRECTION", "NUMBER_TO_BASE", "BASE", "2"),
				plugin(30, "FromBinary", BaseConversionPlugin.class, "SOURCE_DATA", "%ToBinary.RESULTS%", "DIRECTION", "BASE_TO_NUMBER", "BASE", "2"),
				plugin(40, "FromLowerHex", BaseConversionPlugin.class, "SOURCE_DATA", "ff", "DIRECTION", "BASE_TO_NUMBER", "BASE", "16"),
				plugin(50, "NotOctal", BaseConversionPlugin.class, "SOURCE_DATA", "19", "DIRECTION", "BASE_TO_NUMBER", "BASE", "8"));
		// Digits above 9 come out upper-case, while FromLowerHex shows that lower-case input is
		// accepted.
		assertEquals("FF", out(wf, "ToHex", "RESULTS"));
		assertEquals("1010", out(wf, "ToBinary", "RESULTS"));
		assertEquals("10", out(wf, "FromBinary", "RESULTS"));
		assertEquals("255", out(wf, "FromLowerHex", "RESULTS"));
		// 9 is not an octal digit.
		assertEquals("a digit the base lacks fails the item", IWorkflowStatus.STATUS_ERROR, item(wf, "NotOctal").getStatus());
	}

	@Test
	public void dictionaryFillsGroupsAndReturnsTheKeyNotFound() throws Exception
	{
		// SOURCE splits on ';' into "a=1" and "b". The group without '=' still counts, which makes
		// the size 2.
		Workflow wf = run("dictionary",
				plugin(10, "Fill", DictionaryPlugin.class, "DICTIONARY", "codes", "ACTION", "FILL", "SOURCE", "a=1;b", "KEY DELIMITER", "=", "GROUP DELIMITER", ";"),
				plugin(20, "Lookup", DictionaryPlugin.class, "DICTIONARY", "codes", "ACTION", "LOOKUP", "KEY", "x", "RETURN_KEY_WHEN_NOT_FOUND", "TRUE"));
		assertEquals("2", out(wf, "Fill", "DICTIONARY_SIZE"));
		// The key x is not in the dictionary, so RETURN_KEY_WHEN_NOT_FOUND returns the key itself.
		assertEquals("x", out(wf, "Lookup", "PREVIOUS_VALUE"));
	}

	@Test
	public void javaScriptRunsTheNamedFunctionWithTheArgumentsGiven() throws Exception
	{
		// FUNCTION picks the function to call; the remaining arguments qty and price fill its
		// parameters of the same names. 3 * 2.50 = 7.5, and toFixed(2) gives "7.50". Text passed
		// to appendConsole ends up in CONSOLE.
		String script = "var total = function(qty, price) {\n appendConsole(['pricing', qty].join(' '));\n return (qty * price).toFixed(2);\n}\n";
		// Another function comes first in the script, so the function must be picked by name: 4 *
		// 2.50 gives "10.00".
		Workflow wf = run("javascript", plugin(10, "Price", JavaScriptPlugin.class, "JAVASCRIPT", script, "FUNCTION", "total", "qty", "3", "price", "2.50"),
				plugin(20, "NotFirst", JavaScriptPlugin.class, "JAVASCRIPT", "var fee = function(rate) {\n return rate;\n};\n" + script,
						"FUNCTION", "total", "qty", "4", "price", "2.50"));
		assertEquals("7.50", out(wf, "Price", "RESULT"));
		assertEquals("10.00", out(wf, "NotFirst", "RESULT"));
		assertTrue(out(wf, "Price", "CONSOLE").contains("pricing 3"));
	}

	@Test
	public void fileUtilityMovesTheFirstFilesAndCountsThem() throws Exception
	{
		write("files/in/a.txt", "a");
		write("files/in/b.txt", "b");
		write("files/in/c.txt", "c");
		write("files/in/d.dat", "d");
		// The mask matches a, b and c.txt. Sorted by name, the first two are moved, so FILE_COUNT
		// 3 counts the matches before the move and one stays behind. The later count with *.*
		// finds c.txt and d.dat.
		Workflow wf = run("files",
				plugin(10, "Move", FileUtilityPlugin.class, "FEATURE", "Move Files", "FILE_LOCATION", path("files/in"), "FILE_NAME_MASK", "*.txt",
						"DESTINATION_LOCATION", path("files/out"), "NUMBER_OF_FILES", "2", "SORT_BY", "NAME_COMPARATOR_ASC"),
				plugin(20, "Count", FileUtilityPlugin.class, "FEATURE", "File Count", "FILE_LOCATION", path("files/in"), "FILE_NAME_MASK", "*.*"));
		assertEquals("3", out(wf, "Move", "FILE_COUNT"));
		assertEquals("2", out(wf, "Move", "MOVE_COUNT"));
		assertEquals("1", out(wf, "Move", "REMAINING_COUNT"));
		assertTrue(new File(work, "files/out/a.txt").exists() && new File(work, "files/out/b.txt").exists());
		assertFalse(new File(work, "files/out/c.txt").exists());
		assertEquals("2", out(wf, "Count", "FILE_COUNT"));
	}

	@Test
	public void callWorkflowRunsTheOtherWorkflowAndReturnsItsGlobalVariable() throws Exception
	{
		write("call/letter.txt", "Hello NAME");
		// The called workflow is only defined here. Its second item sets the global GREETING that
		// the caller expects back.
		define("called",
				plugin(10, "Fill", SubstringReplacement.class, "SOURCE_FILE", path("call/letter.txt"), "NVP", "NAME=caller", "DEST_FILE", path("call/filled.txt")),
				"<WF_ITEM ACTION=\"VARIABLE_ITEM\" ID=\"20\" NAME=\"GREETING\" ISGLOBAL=\"TRUE\"><VARIABLE NAME=\"GREETING\" VALUE=\"hello from called\" ISGLOBAL=\"TRUE\"/></WF_ITEM>");

		Workflow wf = run("caller", plugin(10, "Call", CallWorkflowPlugin.class, "WORKFLOW_GROUP", GROUP, "WORKFLOW", "called"));
		// The filled file shows that the called workflow's plug-in ran with its own constant NVP.
		assertEquals("Hello caller", read("call/filled.txt"));
		// The status is compared as a string against STATUS_ERROR.
		assertFalse(IWorkflowStatus.STATUS_ERROR.equals(out(wf, "Call", "CWF_STATUS")));
		assertNotNull(out(wf, "Call", "TRANSACTION_ID"));
		assertEquals("hello from called", out(wf, "Call", "RESULT"));
	}
}
