/*
 * Runs the workflow engine's transport adapters end to end, each against a server started in the
 * same JVM or on this machine: Apache FtpServer for FTP and FTPS, MINA SSHD for SFTP and remote
 * commands, GreenMail for SMTP and POP3, the engine's own TCP and UDP listeners, a local shell,
 * session data, and a closed port standing in for an MQ queue manager. setUp prepares the database
 * and writes the inbound and outbound templates into the account directory. Each test then writes
 * a workflow definition into a group named after the workflow, runs it synchronously through run,
 * and checks the files or messages that reach the far end. The two fixed orders and their expected
 * fixed-width outputs are shared by every success case. Most adapters also get a failing run whose
 * Get or Send item must end in STATUS_ERROR.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.workflow.ExecuteWorkflowTest;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.TranslationTest;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.workflow.ExecuteWorkflow;
import com.norsalor.bridgegate.workflow.ExecuteWorkflowThread;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.socket.SocketListener;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The engine's adapters against real local far ends: each test runs a workflow that gets two
 * files through the adapter (or sends two through it) and translates them, and a run against a
 * wrong password or a closed port that ends in error. Persists to MariaDB (bridgegate_adapters_19).
 */
public class AdapterTransferTest
{
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String DB = "bridgegate_adapters_19";
	private static final String ACCOUNT = "adaptertest";
	private static final String GROUP = "transfers";
	/**
	 * Two small orders, each a header record (H, order number, customer) followed by one detail
	 * record (D, item, quantity).
	 */
	private static final String ORDER1 = "H,1001,ACME\nD,A1,5\n", ORDER2 = "H,1002,BOLT\nD,B2,12\n";
	/**
	 * Expected output of translating ORDER1 and ORDER2 with the account's templates. For ORDER1,
	 * the order number 1001 becomes the six digits 001001 after ORD, and the customer name is
	 * padded to eight characters. In the detail record, the item A1 is padded to four characters
	 * and the quantity 5 becomes 005.
	 */
	private static final String OUT1 = "ORD001001ACME    \nLINA1  005\n", OUT2 = "ORD001002BOLT    \nLINB2  012\n";
	/**
	 * work holds everything outside the account, such as servers' home folders, source folders and
	 * the key store. groupDir is ACCOUNT/GROUP under the controller's account root, and its
	 * parent, the account directory, holds the templates and one sub-directory per workflow
	 * written by workflow.
	 */
	private static File work, groupDir;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The database must exist and be migrated before the first run, because runs persist to
		// it.
		ExecuteWorkflowTest.migratedDatabase(DB);
		work = Files.createTempDirectory("adaptertest").toFile();
		// Only the parent of groupDir is used later; the workflow groups are written as its
		// siblings.
		groupDir = new File(BridgeGateController.getInstance().getAccountRootDir(), ACCOUNT + File.separator + GROUP);
		groupDir.mkdirs();
		// The templates go to ACCOUNT/templates, which is the TEMPLATE_LOCATION that every
		// translating workflow names.
		write(new File(groupDir.getParentFile(), "templates/in.xml"), TranslationTest.INBOUND);
		write(new File(groupDir.getParentFile(), "templates/out.xml"), TranslationTest.OUTBOUND);
	}

	@AfterClass
	public static void tearDown()
	{
		// The account root is taken before the account directory goes. File.delete only succeeds
		// on an empty directory, so the root is removed only if no other account lives there.
		File accounts = groupDir.getParentFile().getParentFile();
		delete(groupDir.getParentFile());
		accounts.delete();
		delete(work);
	}

	private static void delete(File f)
	{
		// listFiles gives null for a plain file, which ends the recursion. Children are deleted
		// first, because File.delete cannot remove a non-empty directory.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	private static void write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Escapes a value for a double-quoted XML attribute. & is replaced first so that the entities
	 * added after it are not escaped again. A newline becomes &#10;, because a parser would turn a
	 * literal newline in an attribute into a space. For example, "a<b" plus a newline becomes
	 * a&lt;b&#10;.
	 */
	private static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace("\n", "&#10;");
	}

	/** adapter attributes as XML attributes */
	private static String attrs(Map<String, String> m)
	{
		// Each entry becomes a leading space and KEY="value", so ("PORT", "21") gives `
		// PORT="21"`, ready to follow an element name.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet())
			sb.append(' ').append(e.getKey()).append("=\"").append(xml(e.getValue())).append('"');
		return sb.toString();
	}

	static Map<String, String> map(String... kv)
	{
		// A LinkedHashMap keeps the pairs in the order given, so the XML attributes come out in
		// that order. An odd number of arguments makes kv[i + 1] throw.
		Map<String, String> m = new java.util.LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, String> file(File dir)
	{
		// A local FILE adapter on dir that picks up *.txt files. It serves both as the source of a
		// send test and as the target of a get test.
		return map("ADAPTER_TYPE", "FILE", "FILE_LOCATION", dir.getPath(), "FILENAMEMASK", "*.txt");
	}

	/** a workflow that gets data, translates it with the account's templates and sends the output */
	private static void workflow(String name, Map<String, String> in, Map<String, String> out) throws Exception
	{
		workflow(name, in, out, true);
	}

	/** a workflow that gets data and sends it, translated with the account's templates or as it is */
	private static void workflow(String name, Map<String, String> in, Map<String, String> out, boolean translate) throws Exception
	{
		// Without translation, the Send item reads item 10 directly through INBOUND_ID with SOURCE
		// FORWARD_ONLY_DATA, so the data got is sent unchanged.
		if (!translate)
		{
			// The definition lives at account/name/name.xml, because run keys the workflow with
			// the same name as both group and workflow.
			write(new File(groupDir.getParentFile(), name + File.separator + name + ".xml"), "<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\">"
					+ "<WF_ITEM ACTION=\"GET_DATA\" ID=\"10\" NAME=\"Get\"><INBOUND" + attrs(in) + "/></WF_ITEM>"
					+ "<WF_ITEM ACTION=\"SEND_DATA\" ID=\"20\" NAME=\"Send\" INBOUND_ID=\"10\" OUTBOUND_ID=\"30\" SOURCE=\"FORWARD_ONLY_DATA\"><OUTBOUND ID=\"30\"" + attrs(out) + "/></WF_ITEM>"
					+ "</WORKFLOW></WORKFLOW_DEFINITION>");
			return;
		}
		// a group of its own, so the controller loads it on the first run
		write(new File(groupDir.getParentFile(), name + File.separator + name + ".xml"), "<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\">"
				+ "<WF_ITEM ACTION=\"GET_DATA\" ID=\"10\" NAME=\"Get\"><INBOUND" + attrs(in) + "/></WF_ITEM>"
				+ "<WF_ITEM ACTION=\"TRANSLATE\" ID=\"15\" NAME=\"Translate\" INBOUND_ID=\"10\">"
				+ "<CONDITIONAL_TEMPLATE NAME=\"ORDERS\" TEMPLATE=\"in.xml\" TEMPLATE_LOCATION=\"" + ACCOUNT + "/templates\">"
				+ "<OUTBOUND_CONDITION NAME=\"FIXED\" OUTBOUND_ID=\"30\" TEMPLATE=\"out.xml\" TEMPLATE_LOCATION=\"" + ACCOUNT + "/templates\"/>"
				+ "</CONDITIONAL_TEMPLATE></WF_ITEM>"
				+ "<WF_ITEM ACTION=\"SEND_DATA\" ID=\"20\" NAME=\"Send\" OUTBOUND_ID=\"30\"><OUTBOUND ID=\"30\"" + attrs(out) + "/></WF_ITEM>"
				+ "</WORKFLOW></WORKFLOW_DEFINITION>");
	}

	/** runs the workflow until its first GetData has no more data; returns the first run */
	private static Workflow run(String name)
	{
		// The account, then the group and the workflow, both named name.
		WorkflowKey key = new WorkflowKey(ACCOUNT, name, name, "test");
		ExecuteWorkflow ew = new ExecuteWorkflow();
		ew.setWorkflowKey(key);
		ExecuteWorkflowThread t = new ExecuteWorkflowThread(ew, key, new WFSession(), false);
		// run is called directly rather than on a new thread, so the run happens on the test's
		// thread before the assertions read its result.
		t.run();
		return t.getFirstWorkflow();
	}

	private static String status(Workflow wf, String item)
	{
		return wf.getWfItemByName(item, wf.getItemList()).getStatus();
	}

	/** the item's status messages and errors, as the run reports them */
	private static String report(Workflow wf, String item)
	{
		com.norsalor.bridgegate.workflow.IWorkflowItem i = wf.getWfItemByName(item, wf.getItemList());
		// The messages, the communication error and the processing error are concatenated into one
		// string. The tests search it, and assertion messages show it.
		return i.getStatusMessagesFormatted("\n") + i.getStatusContainer().getCommunicationError() + i.getStatusContainer().getProcessingError();
	}

	/** runs the workflow, which must succeed (else its items' reports are shown) */
	private static void assertSuccess(String name)
	{
		Workflow wf = run(name);
		// This reports on an item named Translate, so it fits only workflows built with translate
		// true. sessionDataGetsTheValueOfASessionVariable builds its own message for that reason.
		assertEquals(report(wf, "Get") + " / " + report(wf, "Translate") + " / " + report(wf, "Send"), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
	}

	private static void twoOrders(File dir) throws Exception
	{
		write(new File(dir, "order1.txt"), ORDER1);
		write(new File(dir, "order2.txt"), ORDER2);
		// order2 is dated two seconds ahead, so the two files never share a modification time.
		new File(dir, "order2.txt").setLastModified(System.currentTimeMillis() + 2000);
	}

	private static void assertTwoOrdersTranslated(File dir) throws Exception
	{
		// The translated files keep the names of the orders they came from.
		assertEquals(OUT1, read(new File(dir, "order1.txt")));
		assertEquals(OUT2, read(new File(dir, "order2.txt")));
	}

	// ---- FTP and FTPS: Apache FtpServer ----

	private static FtpServer ftpServer(File home, boolean tls) throws Exception
	{
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		// Port 0 lets the system choose a free port; port reads the chosen one back after start.
		lf.setPort(0);
		lf.setServerAddress("127.0.0.1");
		if (tls)
		{
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keystore());
			ssl.setKeystorePassword("secret");
			lf.setSslConfiguration(ssl.createSslConfiguration());
			// Explicit TLS: the client connects in plain text and then upgrades the connection, so
			// the same listener port is used for FTPS.
			lf.setImplicitSsl(false);
		}
		sf.addListener("default", lf.createListener());
		org.apache.ftpserver.ftplet.UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName("alice");
		u.setPassword("secret");
		u.setHomeDirectory(home.getPath());
		// Write permission lets the engine upload into out and delete what it got from in.
		u.setAuthorities(Collections.singletonList(new WritePermission()));
		um.save(u);
		sf.setUserManager(um);
		FtpServer server = sf.createServer();
		server.start();
		return server;
	}

	private static int port(FtpServer s)
	{
		// The cast reaches the listener registered under "default" above, whose real port is known
		// only once the server has started.
		return ((DefaultFtpServer) s).getListener("default").getPort();
	}

	private static File keystore;

	/** a key store with a self-signed certificate for 127.0.0.1 (the JVM's trust store while the FTPS test runs) */
	private static synchronized File keystore() throws Exception
	{
		// The key store is made once and shared by later calls; synchronized keeps two callers
		// from generating it twice.
		if (keystore != null)
			return keystore;
		keystore = new File(work, "ftps.p12");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "ftps", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// A non-zero exit from keytool fails the test here, before a missing key store could fail
		// the server instead.
		assertEquals(0, p.waitFor());
		return keystore;
	}

	private void ftpRoundTrip(String type, boolean tls) throws Exception
	{
		// Each protocol type works under its own folder of work, so the FTP and FTPS tests never
		// share files.
		File home = new File(work, type + "/home");
		twoOrders(new File(home, "in"));
		new File(home, "out").mkdirs();
		FtpServer server = ftpServer(home, tls);
		if (tls)
		{
			// The client trusts the server's self-signed certificate only because the same PKCS12
			// file is made the JVM's trust store.
			System.setProperty("javax.net.ssl.trustStore", keystore().getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "secret");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
		try
		{
			// PASV TRUE selects passive mode, in which the client opens the data connections.
			Map<String, String> ftp = map("ADAPTER_TYPE", type, "HOST_NAME", "127.0.0.1", "PORT", String.valueOf(port(server)), "USERNAME", "alice",
					"PASSWORD", "secret", "PASV", "TRUE");
			// in and out are copies, so the location and mask added to one do not leak into the
			// other.
			Map<String, String> in = new HashMap<String, String>(ftp);
			in.put("FILE_LOCATION", "/in");
			in.put("FILENAMEMASK", "*.txt");
			File local = new File(work, type + "/local");
			workflow(type + "-get", in, file(local));
			assertSuccess(type + "-get");
			assertTwoOrdersTranslated(local);
			// A successful Get removes both source files from the server's in folder.
			assertFalse("the files got are removed from the server", new File(home, "in/order1.txt").exists() || new File(home, "in/order2.txt").exists());

			twoOrders(new File(work, type + "/src"));
			Map<String, String> out = new HashMap<String, String>(ftp);
			out.put("FILE_LOCATION", "/out");
			workflow(type + "-put", file(new File(work, type + "/src")), out);
			assertSuccess(type + "-put");
			assertTwoOrdersTranslated(new File(home, "out"));

			// New orders are written to in so that the denied run has something it must fail to
			// get.
			twoOrders(new File(home, "in"));
			in.put("PASSWORD", "wrong");
			workflow(type + "-denied", in, file(new File(work, type + "/denied")));
			Workflow wf = run(type + "-denied");
			assertEquals(IWorkflowStatus.STATUS_ERROR, status(wf, "Get"));
			// 530 is the standard FTP reply for a login that was not accepted.
			assertTrue("the server's refusal is reported", report(wf, "Get").contains("530"));
			// The order is still on the server because the login failed before any transfer.
			assertTrue("nothing is got", new File(home, "in/order1.txt").exists());
		}
		finally
		{
			server.stop();
			// The trust-store properties are cleared even on failure, so later tests do not
			// inherit this trust store.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
		}
	}

	@Test
	public void ftpGetsAndPutsFiles() throws Exception
	{
		ftpRoundTrip("FTP", false);
	}

	@Test
	public void ftpOverSslGetsAndPutsFiles() throws Exception
	{
		ftpRoundTrip("FTP Over SSL", true);
	}

	// ---- SSH: Apache MINA SSHD (SFTP and commands) ----

	@Test
	public void sshGetsAndPutsFilesOverSftpAndRunsTheRemoteCommand() throws Exception
	{
		File home = new File(work, "ssh/home");
		twoOrders(new File(home, "in"));
		new File(home, "out").mkdirs();
		new File(home, "done").mkdirs();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The host key is generated into a file under work on first use.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(work, "ssh/hostkey").toPath()));
		// Only the one user name and password pair is accepted, so the wrong-password run below
		// fails authentication.
		sshd.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The SFTP view is rooted at home, so the adapter's /in and /out map to home/in and
		// home/out.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		// Commands run as local processes on this machine. That is why the script below names real
		// local paths rather than the SFTP paths.
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		sshd.start();
		try
		{
			Map<String, String> ssh = map("ADAPTER_TYPE", "SSHBehindLicence", "HOST_NAME", "127.0.0.1", "PORT", String.valueOf(sshd.getPort()),
					"USERNAME", "alice", "PASSWORD", "secret");
			Map<String, String> in = new HashMap<String, String>(ssh);
			in.put("FILE_LOCATION", "/in");
			in.put("FILENAMEMASK", "*.txt");
			File local = new File(work, "ssh/local");
			workflow("ssh-get", in, file(local));
			assertSuccess("ssh-get");
			assertTwoOrdersTranslated(local);
			assertFalse("the files got are removed from the server", new File(home, "in/order1.txt").exists() || new File(home, "in/order2.txt").exists());

			twoOrders(new File(work, "ssh/src"));
			Map<String, String> out = new HashMap<String, String>(ssh);
			out.put("FILE_LOCATION", "/out");
			// %FILENAME% is filled in per file, as the copies found in done show. The command
			// copies each uploaded file from out to done.
			out.put("SSH_SCRIPT", "cp " + new File(home, "out").getPath() + "/%FILENAME% " + new File(home, "done").getPath());
			workflow("ssh-put", file(new File(work, "ssh/src")), out);
			assertSuccess("ssh-put");
			assertTwoOrdersTranslated(new File(home, "out"));
			assertTwoOrdersTranslated(new File(home, "done"));

			twoOrders(new File(home, "in"));
			in.put("PASSWORD", "wrong");
			workflow("ssh-denied", in, file(new File(work, "ssh/denied")));
			Workflow wf = run("ssh-denied");
			assertEquals(IWorkflowStatus.STATUS_ERROR, status(wf, "Get"));
			assertTrue("nothing is got", new File(home, "in/order1.txt").exists());

			// The same credentials that succeeded above still fail with ADAPTER_TYPE SSH, and the
			// report must say "licence refused".
			in.put("ADAPTER_TYPE", "SSH");
			in.put("PASSWORD", "secret");
			workflow("ssh-licence", in, file(new File(work, "ssh/licence")));
			wf = run("ssh-licence");
			assertEquals(IWorkflowStatus.STATUS_ERROR, status(wf, "Get"));
			assertTrue("the SSH library refuses to run without its licence", report(wf, "Get").contains("licence refused"));
		}
		finally
		{
			sshd.stop(true);
		}
	}

	// ---- EMAIL: GreenMail (SMTP and POP3) ----

	/** mails the order as a base64 attachment (so that its line ends stay LF) */
	private static void mailOrder(int smtpPort, String name, String order) throws Exception
	{
		java.util.Properties props = new java.util.Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", String.valueOf(smtpPort));
		javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(props));
		m.setFrom("shop@localhost");
		m.setRecipients(javax.mail.Message.RecipientType.TO, "bob@localhost");
		m.setSubject(name);
		javax.mail.internet.MimeBodyPart att = new javax.mail.internet.MimeBodyPart();
		// The attachment is the order's UTF-8 bytes, typed application/octet-stream.
		att.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(order.getBytes(StandardCharsets.UTF_8), "application/octet-stream")));
		att.setFileName(name);
		att.setHeader("Content-Transfer-Encoding", "base64");
		m.setContent(new javax.mail.internet.MimeMultipart(att));
		javax.mail.Transport.send(m);
	}

	@Test
	public void emailSendsAndReadsFiles() throws Exception
	{
		// dynamicPort makes GreenMail pick free ports, which are read back after start.
		GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort(),
				new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort() });
		mail.start();
		try
		{
			// One mailbox, with the login name and password that the POP3 adapter uses below.
			mail.setUser("bob@localhost", "bob", "secret");
			int smtp = mail.getSmtp().getPort(), pop3 = mail.getPop3().getPort();

			twoOrders(new File(work, "email/src"));
			// The subject carries %FILENAME%. The assertions below only check the attachments'
			// names and contents.
			workflow("email-send", file(new File(work, "email/src")), map("ADAPTER_TYPE", "EMAIL", "HOST_NAME", "127.0.0.1", "PORT", String.valueOf(smtp),
					"MAIL_FROM", "engine@localhost", "MAIL_TO", "bob@localhost", "SUBJECT", "order %FILENAME%", "BODY", "attached"));
			assertSuccess("email-send");
			// Waits up to five seconds for both mails.
			assertTrue(mail.waitForIncomingEmail(5000, 2));
			Map<String, String> sent = new HashMap<String, String>();
			for (javax.mail.internet.MimeMessage m : mail.getReceivedMessages())
			{
				javax.mail.Multipart mp = (javax.mail.Multipart) m.getContent();
				// The attachment is read as the second body part, after the BODY text.
				javax.mail.BodyPart att = mp.getBodyPart(1);
				// mail carries text lines with CR LF
				sent.put(att.getFileName(), new String(att.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n"));
			}
			assertEquals(OUT1, sent.get("order1.txt"));
			assertEquals(OUT2, sent.get("order2.txt"));
			// The mailboxes are emptied so that the POP3 read below sees only the two mailed
			// orders.
			mail.purgeEmailFromAllMailboxes();

			mailOrder(smtp, "order1.txt", ORDER1);
			mailOrder(smtp, "order2.txt", ORDER2);
			assertTrue(mail.waitForIncomingEmail(5000, 2));
			Map<String, String> in = map("ADAPTER_TYPE", "EMAIL", "PROTOCOL", "POP3", "HOST_NAME", "127.0.0.1", "PORT", String.valueOf(pop3), "USERNAME", "bob",
					"PASSWORD", "secret");
			File local = new File(work, "email/local");
			workflow("email-read", in, file(local));
			assertSuccess("email-read");
			assertTwoOrdersTranslated(local);
			// Reading by POP3 deletes the messages it has read, so none are left on the server.
			assertEquals("the messages read are deleted", 0, mail.getReceivedMessages().length);

			// a mail without attachment has no file name: the file is named after the transaction
			com.icegreen.greenmail.util.GreenMailUtil.sendTextEmail("bob@localhost", "shop@localhost", "plain", "order by mail", mail.getSmtp().getServerSetup());
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			File plain = new File(work, "email/plain");
			// The target is a FILE adapter with a folder and no FILENAMEMASK. The mail is
			// forwarded untranslated.
			workflow("email-plain", in, map("ADAPTER_TYPE", "FILE", "FILE_LOCATION", plain.getPath()), false);
			assertEquals(IWorkflowStatus.STATUS_SUCCESS, run("email-plain").getStatus());
			assertTrue("the folder stays a folder", plain.isDirectory());
			// The single text mail becomes exactly one file.
			assertEquals(1, plain.listFiles().length);
			assertTrue(read(plain.listFiles()[0]).contains("order by mail"));

			// Reuses the POP3 settings with only the password changed.
			in.put("PASSWORD", "wrong");
			workflow("email-denied", in, file(new File(work, "email/denied")));
			Workflow wf = run("email-denied");
			assertEquals(IWorkflowStatus.STATUS_ERROR, status(wf, "Get"));
		}
		finally
		{
			mail.stop();
		}
	}

	/** a mail of one attachment, from the sender when one is given */
	private static javax.mail.internet.MimeMessage mailWith(String from, String name, String type) throws Exception
	{
		// A Session with empty properties is enough to build the message; nothing is sent.
		// saveChanges updates the headers so the reader sees a complete message.
		javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()));
		if (from != null)
			m.setFrom(from);
		javax.mail.internet.MimeBodyPart att = new javax.mail.internet.MimeBodyPart();
		att.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(ORDER1.getBytes(StandardCharsets.UTF_8), type)));
		att.setFileName(name);
		m.setContent(new javax.mail.internet.MimeMultipart(att));
		m.saveChanges();
		return m;
	}

	@Test
	public void emailReaderKeepsTheAttachmentOfAMailWithoutSenderAndOfATnefMail() throws Exception
	{
		// A mail with no From header must still yield its one attachment.
		com.norsalor.email.EmailReader reader = new com.norsalor.email.EmailReader(mailWith(null, "order1.txt", "application/octet-stream"), null);
		assertEquals(1, reader.getAllAttachments().size());
		// A TNEF-typed attachment named winmail.dat is kept as one attachment as well.
		reader = new com.norsalor.email.EmailReader(mailWith("shop@localhost", "winmail.dat", "application/ms-tnef"), null);
		assertEquals(1, reader.getAllAttachments().size());
	}

	/** a mail whose text cannot be read fails the read rather than giving an empty mail */
	@Test(expected = java.io.UnsupportedEncodingException.class)
	public void emailReaderFailsOnAMailItCannotRead() throws Exception
	{
		// The message is parsed from raw bytes whose charset Java cannot map, and the reader must
		// throw the declared exception.
		new com.norsalor.email.EmailReader(new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()),
				new java.io.ByteArrayInputStream("Content-Type: text/plain; charset=x-unknown\r\n\r\norder\r\n".getBytes(StandardCharsets.US_ASCII))), null);
	}

	// ---- SOCKET and BridgeGateSocket: the engine's socket listener ----

	/** the contents of the folder's files, waiting up to 2 minutes for n of them */
	private static java.util.Set<String> contents(File dir, int n) throws Exception
	{
		// Up to 1200 waits of 100 ms, which is 120 seconds. dir.list() is null while the folder
		// does not exist yet. If fewer than n files arrive in time, the set is returned anyway and
		// the caller's comparison fails. Identical contents would collapse into one entry of the
		// set.
		for (int i = 0; i < 1200 && (dir.list() == null || dir.list().length < n); i++)
			Thread.sleep(100);
		java.util.Set<String> set = new java.util.HashSet<String>();
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				set.add(read(f));
		return set;
	}

	@Test
	public void socketSendsFilesToTheEnginesSocketListener() throws Exception
	{
		RealTimeManager.getServiceRegistry().countDown();
		File received = new File(work, "socket/received");
		workflow("socket-receive", map("ADAPTER_TYPE", "BridgeGateSocket", "PORT", "0", "EOD_TERMINATOR", "STOP."), map("ADAPTER_TYPE", "FILE",
				"FILE_LOCATION", received.getPath()), false);
		Service svc = new Service();
		svc.setAccountName(ACCOUNT);
		svc.setWFGroup("socket-receive");
		svc.setContainingWorkflow("socket-receive");
		svc.setName("orders by socket");
		// Port 0 lets the system choose the port. The terminator bytes match the EOD_TERMINATOR
		// given to the sending adapter.
		SocketListener listener = new SocketListener(0, false, "STOP.".getBytes(StandardCharsets.UTF_8), new java.util.concurrent.ConcurrentHashMap(), false, 30);
		// Waits up to ten seconds for the listener's server socket to be bound, since the port is
		// read from it below.
		for (int i = 0; i < 100 && (listener.getServer() == null || !listener.getServer().isBound()); i++)
			Thread.sleep(100);
		// Data received on the listener runs the socket-receive workflow, which writes it into
		// received.
		listener.addWorkflowToExecute(svc);
		try
		{
			twoOrders(new File(work, "socket/src"));
			Map<String, String> out = map("ADAPTER_TYPE", "SOCKET", "HOST_NAME", "127.0.0.1", "PORT", String.valueOf(listener.getServer().getLocalPort()),
					"EOD_TERMINATOR", "STOP.");
			workflow("socket-send", file(new File(work, "socket/src")), out);
			assertSuccess("socket-send");
			// The comparison uses a set, so the order in which the two files arrive does not
			// matter.
			assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(OUT1, OUT2)), contents(received, 2));

			int closed;
			// Binding port 0 and closing the socket at once yields a port with no listener, so
			// connecting to it is refused.
			try (java.net.ServerSocket s = new java.net.ServerSocket(0))
			{
				closed = s.getLocalPort();
			}
			twoOrders(new File(work, "socket/src"));
			out.put("PORT", String.valueOf(closed));
			workflow("socket-refused", file(new File(work, "socket/src")), out);
			Workflow wf = run("socket-refused");
			assertEquals(IWorkflowStatus.STATUS_ERROR, status(wf, "Send"));
			// The send error must name the refused port.
			assertTrue(report(wf, "Send"), report(wf, "Send").contains(String.valueOf(closed)));
		}
		finally
		{
			// The listener is destroyed in finally, so its port is freed even when an assertion
			// fails.
			listener.destroy();
		}

		// BridgeGateUDP: one datagram per file to the engine's UDP listener
		File datagrams = new File(work, "udp/received");
		workflow("udp-receive", map("ADAPTER_TYPE", "BridgeGateUDP", "PORT", "0"), map("ADAPTER_TYPE", "FILE", "FILE_LOCATION", datagrams.getPath()), false);
		Service udp = new Service();
		udp.setAccountName(ACCOUNT);
		udp.setWFGroup("udp-receive");
		udp.setContainingWorkflow("udp-receive");
		udp.setName("orders by datagram");
		com.norsalor.bridgegate.services.socket.UDPSocketListener udpListener = new com.norsalor.bridgegate.services.socket.UDPSocketListener("", 0, 65000,
				new java.util.concurrent.ConcurrentHashMap<String, com.norsalor.bridgegate.services.socket.UDPSocketListener>(), true, 30, true);
		udpListener.addWorkflowToExecute(udp);
		try
		{
			twoOrders(new File(work, "udp/src"));
			workflow("udp-send", file(new File(work, "udp/src")), map("ADAPTER_TYPE", "BridgeGateUDP", "HOST_NAME", "127.0.0.1", "PORT",
					String.valueOf(udpListener.getServer().getLocalPort())));
			assertSuccess("udp-send");
			// Each file goes as one datagram, so two received files mean both datagrams arrived.
			assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(OUT1, OUT2)), contents(datagrams, 2));
		}
		finally
		{
			udpListener.destroy();
		}
	}

	// ---- Command Prompt: the shell ----

	@Test
	public void commandPromptPipesFilesThroughAShellCommand() throws Exception
	{
		File piped = new File(work, "cmd/piped");
		piped.mkdirs();
		twoOrders(new File(work, "cmd/src"));
		// The command receives each file on standard input, so cat writes it to piped under the
		// file's own name.
		workflow("cmd-send", file(new File(work, "cmd/src")), map("ADAPTER_TYPE", "Command Prompt", "CMD", "cat > " + piped.getPath() + "/%FILENAME%"));
		assertSuccess("cmd-send");
		assertTwoOrdersTranslated(piped);

		write(new File(work, "cmd/orders.txt"), ORDER1 + ORDER2);
		File local = new File(work, "cmd/local");
		// The command's standard output is the data got. Both orders in one file translate into
		// one output file, OUT1 followed by OUT2.
		workflow("cmd-get", map("ADAPTER_TYPE", "Command Prompt", "CMD", "cat " + new File(work, "cmd/orders.txt").getPath()),
				map("ADAPTER_TYPE", "FILE", "FILE_LOCATION", local.getPath(), "FILENAME", "orders.txt"));
		assertSuccess("cmd-get");
		assertEquals(OUT1 + OUT2, read(new File(local, "orders.txt")));

		// cat of a file that does not exist fails, and the Get report must name the missing file.
		workflow("cmd-fails", map("ADAPTER_TYPE", "Command Prompt", "CMD", "cat " + new File(work, "cmd/missing.txt").getPath()), file(new File(work, "cmd/none")));
		Workflow wf = run("cmd-fails");
		assertEquals(IWorkflowStatus.STATUS_ERROR, status(wf, "Get"));
		assertTrue(report(wf, "Get"), report(wf, "Get").contains("missing.txt"));
	}

	// ---- SESSION DATA: the value of a session variable ----

	@Test
	public void sessionDataGetsTheValueOfASessionVariable() throws Exception
	{
		File local = new File(work, "session/local");
		// FIELD_NAME WORKFLOW_NAME makes the data got the running workflow's name, which is
		// written to name.txt.
		workflow("session-get", map("ADAPTER_TYPE", "SESSION DATA", "FIELD_NAME", "WORKFLOW_NAME"),
				map("ADAPTER_TYPE", "FILE", "FILE_LOCATION", local.getPath(), "FILENAME", "name.txt"), false);
		Workflow wf = run("session-get");
		// The workflow has no Translate item, so assertSuccess is not used here.
		assertEquals(report(wf, "Get") + " / " + report(wf, "Send"), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("session-get", read(new File(local, "name.txt")));
	}

	// ---- MQ Series: no queue manager can be had, so the run is followed up to its connection ----

	@Test
	public void mqSeriesReportsAnUnreachableQueueManager() throws Exception
	{
		int closed;
		// The same trick as in the socket test: a port with no listener.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		Map<String, String> mq = map("ADAPTER_TYPE", "MQ Series", "HOST_NAME", "127.0.0.1", "PORT", String.valueOf(closed), "CHANNEL", "DEV.APP.SVRCONN",
				"QMGR_NAME", "QM1", "QUEUE_OR_TOPIC_NAME", "ORDERS");
		twoOrders(new File(work, "mq/src"));
		workflow("mq-put", file(new File(work, "mq/src")), mq);
		Workflow wf = run("mq-put");
		assertEquals(IWorkflowStatus.STATUS_ERROR, status(wf, "Send"));
		// The Send report must carry the reason code 2538.
		assertTrue(report(wf, "Send"), report(wf, "Send").contains("2538"));
		workflow("mq-get", mq, file(new File(work, "mq/local")));
		wf = run("mq-get");
		assertEquals(IWorkflowStatus.STATUS_ERROR, status(wf, "Get"));
		assertTrue(report(wf, "Get"), report(wf, "Get").contains("2538"));
	}
}
