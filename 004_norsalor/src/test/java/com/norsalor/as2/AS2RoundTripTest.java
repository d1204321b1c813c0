package com.norsalor.as2;

import com.norsalor.bridgegate.workflow.ExecuteWorkflowTest;
import com.norsalor.as2.app.AS2Server;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.workflow.ExecuteWorkflow;
import com.norsalor.bridgegate.workflow.ExecuteWorkflowThread;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Two AS2 servers on this machine, each a session made from the config AS2Server writes (the
 * licence wait before it is skipped, as the other tests begin behind the licence): the engine's
 * own (partner A, which the workflows' AS2 adapter sends through) and partner B. Their
 * partnerships are predefined data connections in MariaDB (bridgegate_as2_test20), handed to
 * the AS2 servers by a stand-in of the portal's _AS2_PDC request; their certificates are made
 * here.
 */
public class AS2RoundTripTest
{
	/**
	 * Reached directly over JDBC (DriverManager) so the test database can be dropped and created;
	 * migratedDatabase prepares it in setUp.
	 */
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String DB = "bridgegate_as2_test20";
	private static final String ACCOUNT = "as2test";
	private static File work, rootA, rootB, groupDir;
	private static HttpServer portal;
	private static XMLSession sessionA, sessionB;
	/**
	 * plainA is A's unsecured listener, which also takes the asynchronous MDNs (/mdn); plainB and
	 * secureB are B's HTTP and HTTPS listeners.
	 */
	private static int plainA, plainB, secureB;
	/**
	 * Controller values overwritten in setUp, kept in this order because tearDown restores them by
	 * index 0 to 7.
	 */
	private static Object[] saved;
	private static KeyStore.PrivateKeyEntry keyB;

	/**
	 * The socket is closed before the port is returned, so the port is known free only at that
	 * moment; another process could take it before the AS2 server binds it.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	private static KeyStore.PrivateKeyEntry keyPair(String cn) throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name name = new X500Name("CN=" + cn);
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
				.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false,
						new org.bouncycastle.asn1.x509.GeneralNames(new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.iPAddress, "127.0.0.1")))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		return new KeyStore.PrivateKeyEntry(kp.getPrivate(), new X509Certificate[] { cert });
	}

	/** a key store with its own key under own and the partner's certificate under partner */
	private static File keyStore(File f, String own, KeyStore.PrivateKeyEntry key, String partner, KeyStore.PrivateKeyEntry partnerKey) throws Exception
	{
		// Store and key share the password "secret", which setUp also puts into X509KeyStorePass;
		// the three must agree.
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry(own, key.getPrivateKey(), "secret".toCharArray(), key.getCertificateChain());
		ks.setCertificateEntry(partner, partnerKey.getCertificate());
		// rootA and rootB do not exist yet, so the key store is the first file in them.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			ks.store(out, "secret".toCharArray());
		}
		return f;
	}

	/**
	 * URLEncoder output never holds character 29, so the first such character always ends the
	 * direction ("IN" or "OUT").
	 */
	private static String pdc(String direction, Map<String, String> props) throws Exception
	{
		return direction + (char) 29 + URLEncoder.encode(props.toString(), "UTF-8");
	}

	/** the AS2 server's session as AS2Server.start() makes it, for the controller's AS2 settings */
	private static XMLSession startSession() throws Exception
	{
		// recreateConfigXML is private. It writes config.xml from the controller's current
		// AS2Root, ports and key store, so those must be set before each call.
		Method recreate = AS2Server.class.getDeclaredMethod("recreateConfigXML");
		recreate.setAccessible(true);
		recreate.invoke(AS2Server.class.getDeclaredConstructor().newInstance());
		XMLSession s = new XMLSession(BridgeGateController.getInstance().AS2Root + File.separator + "config.xml");
		s.getProcessor().startActiveModules();
		return s;
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		ExecuteWorkflowTest.migratedDatabase(DB);

		Account account = new Account(ACCOUNT);
		account.setAccountStatus("A");
		account.setAccountType("1");
		String accountId = AdminPersister.getInstance().createAccount(account).getAccountId();

		work = Files.createTempDirectory("as2test").toFile();
		rootA = new File(work, "as2A");
		rootB = new File(work, "as2B");
		KeyStore.PrivateKeyEntry keyA = keyPair("Partner A");
		keyB = keyPair("Partner B");
		File storeA = keyStore(new File(rootA, "x509.keystore"), "a", keyA, "b", keyB);
		File storeB = keyStore(new File(rootB, "x509.keystore"), "b", keyB, "a", keyA);

		BridgeGateController bc = BridgeGateController.getInstance();
		saved = new Object[] { bc.serverUrl, bc.AS2Root, bc.AS2UnsecuredPort, bc.AS2SecuredPort, bc.X509PathToKeyStore, bc.X509KeyStorePass, bc.AS2ServerIP,
				bc.AS2SendPollingRate };
		Field settings = BridgeGateController.class.getDeclaredField("settings");
		settings.setAccessible(true);
		((Properties) settings.get(null)).setProperty("AS2Id.A", "a");
		((Properties) settings.get(null)).setProperty("AS2Id.B", "b");

		// the portal's _AS2_PDC answer: the AS2 data connections of all accounts
		portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The request body is two writeUTF strings. The first is read and dropped, and the second
		// is the request code. Only _AS2_PDC gets an answer (the connections, then "DONE"); any
		// other code gets an empty body.
		portal.createContext("/portal/gui", ex -> {
			DataInputStream in = new DataInputStream(ex.getRequestBody());
			in.readUTF();
			String code = in.readUTF();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if ("_AS2_PDC".equals(code))
			{
				out.writeUTF(BridgegatePersister.getInstance().getDataConnectionsForAllAccounts("AS2"));
				out.writeUTF("DONE");
			}
			// HttpServer reads a length of 0 as chunked, so an empty reply still ends when the
			// exchange is closed.
			ex.sendResponseHeaders(200, bytes.size());
			ex.getResponseBody().write(bytes.toByteArray());
			ex.close();
		});
		portal.start();
		// Set before either AS2 session is started below.
		bc.serverUrl = "http://127.0.0.1:" + portal.getAddress().getPort();

		// A sends to B (synchronous, signed MDN); B takes A's messages
		plainA = freePort();
		plainB = freePort();
		secureB = freePort();
		// A's side of the partnership. In A's key store "a" is A's own key and "b" is B's
		// certificate; in B's store it is the other way round.
		Map<String, String> out = new HashMap<String, String>();
		out.put("ADAPTER_TYPE", "AS2");
		out.put("NAME", "B");
		out.put("AS2_ID", "B");
		out.put("SENDER_AS2_ID", "A");
		out.put("AS2_URL", "http://127.0.0.1:" + plainB + "/as2");
		out.put("X509_ALIAS_SIGNING", "b");
		out.put("X509_ALIAS_ENCRYPTION", "b");
		out.put("X509_ALIAS_HTTPS", "b");
		out.put("AS2_SECURITY", "SignedEncrypted");
		out.put("AS2_SIG_ALG", "SHA256");
		out.put("AS2_ENC_ALG", "AES128");
		out.put("AS2_MDN_TRANSPORT", "Synchronous");
		out.put("AS2_MDN_SECURITY", "Signed");
		Map<String, String> in = new HashMap<String, String>();
		in.put("ADAPTER_TYPE", "AS2");
		in.put("NAME", "A");
		in.put("AS2_ID", "A");
		in.put("SENDER_AS2_ID", "B");
		in.put("X509_ALIAS_SIGNING", "a");
		in.put("X509_ALIAS_ENCRYPTION", "a");
		in.put("X509_ALIAS_HTTPS", "a");
		in.put("AS2_SECURITY", "SignedEncrypted");
		in.put("AS2_MDN_TRANSPORT", "Synchronous");
		in.put("AS2_MDN_SECURITY", "Signed");
		HashMap<String, String> outgoing = new HashMap<String, String>();
		// pdc() encodes the map as it is now, so the changes to out below reach only ToBAsync.
		outgoing.put("ToB", pdc("OUT", out));
		// the same over HTTPS, with the MDN posted back to A's listener
		out.put("AS2_URL", "https://127.0.0.1:" + secureB + "/as2");
		out.put("AS2_MDN_TRANSPORT", "Asynchronous");
		out.put("AS2_MDN_URL", "http://127.0.0.1:" + plainA + "/mdn");
		outgoing.put("ToBAsync", pdc("OUT", out));
		assertTrue(BridgegatePersister.getInstance().insertDataConnections(outgoing, ACCOUNT, null, null));
		HashMap<String, String> incoming = new HashMap<String, String>();
		incoming.put("FromA", pdc("IN", in));
		assertTrue(BridgegatePersister.getInstance().insertDataConnections(incoming, ACCOUNT, null, null));

		// The static controller field is set and the private init is run while AS2Root still
		// points at rootA.
		Field controller = AS2Server.class.getDeclaredField("controller");
		controller.setAccessible(true);
		controller.set(null, bc);
		bc.AS2Root = rootA.getPath();
		Method init = AS2Server.class.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(null);
		bc.X509KeyStorePass = "secret";
		bc.AS2SendPollingRate = 1;
		bc.AS2ServerIP = "127.0.0.1";

		// partner B
		bc.AS2Root = rootB.getPath();
		bc.AS2UnsecuredPort = String.valueOf(plainB);
		bc.AS2SecuredPort = String.valueOf(secureB);
		bc.X509PathToKeyStore = storeB.getPath();
		sessionB = startSession();
		// partner A: the engine's own AS2 server
		bc.AS2Root = rootA.getPath();
		bc.AS2UnsecuredPort = String.valueOf(plainA);
		// A's HTTPS port is only needed to start the session; no test uses it.
		bc.AS2SecuredPort = String.valueOf(freePort());
		bc.X509PathToKeyStore = storeA.getPath();
		sessionA = startSession();

		// The group must be "as2" under ACCOUNT, because run() builds its WorkflowKey from those
		// two names.
		groupDir = new File(bc.getAccountRootDir(), ACCOUNT + File.separator + "as2");
		groupDir.mkdirs();
		// Each workflow reads its own folder under work, so one test's files are never sent by
		// another's workflow.
		workflow("send", "in", "ToB");
		workflow("sendasync", "inasync", "ToBAsync");
		// the adapter's own settings instead of a PDC: the AS2 server makes the partnership (/pdc)
		workflowWith("senddynamic", "indynamic", "SENDER_AS2_ID=\"A\" AS2_ID=\"B\" AS2_URL=\"http://127.0.0.1:" + plainB
				+ "/as2\" X509_ALIAS_SIGNING=\"b\" X509_ALIAS_ENCRYPTION=\"b\" AS2_SECURITY=\"SignedEncrypted\" AS2_MDN_TRANSPORT=\"Synchronous\" AS2_MDN_SECURITY=\"Signed\"");
	}

	/** a workflow that reads work/IN/*.edi and sends each file through the AS2 adapter's connection PDC */
	private static void workflow(String name, String in, String pdc) throws Exception
	{
		workflowWith(name, in, "PREDEFINED=\"" + pdc + "\"");
	}

	private static void workflowWith(String name, String in, String adapter) throws Exception
	{
		// The tests read the SEND_DATA item's results through getStatusContainer("20"), so its ID
		// must stay 20.
		Files.write(new File(groupDir, name + ".xml").toPath(), ("<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\">"
				+ "<WF_ITEM ACTION=\"GET_DATA\" ID=\"10\" NAME=\"ReadFiles\"><INBOUND ADAPTER_TYPE=\"FILE\" FILE_LOCATION=\"" + new File(work, in).getPath()
				+ "\" FILENAMEMASK=\"*.edi\"/></WF_ITEM>"
				+ "<WF_ITEM ACTION=\"SEND_DATA\" ID=\"20\" NAME=\"SendAS2\" INBOUND_ID=\"10\" SOURCE=\"FORWARD_ONLY_DATA\" OUTBOUND_ID=\"30\">"
				+ "<OUTBOUND ID=\"30\" ADAPTER_TYPE=\"AS2\" " + adapter + "/></WF_ITEM>"
				+ "</WORKFLOW></WORKFLOW_DEFINITION>").getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		// setUp may have failed before the sessions or the portal were made.
		if (sessionA != null)
			sessionA.getProcessor().stopActiveModules();
		if (sessionB != null)
			sessionB.getProcessor().stopActiveModules();
		if (portal != null)
			portal.stop(0);
		BridgeGateController bc = BridgeGateController.getInstance();
		bc.serverUrl = (String) saved[0];
		bc.AS2Root = (String) saved[1];
		bc.AS2UnsecuredPort = (String) saved[2];
		bc.AS2SecuredPort = (String) saved[3];
		bc.X509PathToKeyStore = (String) saved[4];
		bc.X509KeyStorePass = (String) saved[5];
		bc.AS2ServerIP = (String) saved[6];
		bc.AS2SendPollingRate = (Integer) saved[7];
		Field settings = BridgeGateController.class.getDeclaredField("settings");
		settings.setAccessible(true);
		((Properties) settings.get(null)).remove("AS2Id.A");
		((Properties) settings.get(null)).remove("AS2Id.B");
		// groupDir's parent is the account's folder.
		delete(groupDir.getParentFile());
		delete(new File(BridgeGateController.getInstance().getDataArchiveRootDir(), ACCOUNT));
		// File.delete removes the accounts root only if nothing else is left in it.
		groupDir.getParentFile().getParentFile().delete();
		delete(work);
	}

	private static void delete(File f)
	{
		// listFiles returns null for a plain file, which ends the recursion. Failed deletions are
		// ignored.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	private static Workflow run(String name)
	{
		WorkflowKey key = new WorkflowKey(ACCOUNT, "as2", name, "test");
		ExecuteWorkflow ew = new ExecuteWorkflow();
		ew.setWorkflowKey(key);
		ExecuteWorkflowThread t = new ExecuteWorkflowThread(ew, key, new WFSession(), true);
		// run(), not start(), so the workflow has finished on this thread before its result is
		// read.
		t.run();
		return t.getFirstWorkflow();
	}

	private static File[] files(File dir)
	{
		java.util.List<File> l = new java.util.ArrayList<File>();
		File[] children = dir.listFiles();
		if (children != null)
			for (File c : children)
				if (c.isFile())
					l.add(c);
				else
					l.addAll(java.util.Arrays.asList(files(c)));
		return l.toArray(new File[0]);
	}

	@Test
	public void workflowSendsTwoFilesThatThePartnerStoresAndAnswersWithSignedMDNs() throws Exception
	{
		File in = new File(work, "in");
		in.mkdirs();
		Files.write(new File(in, "order1.edi").toPath(), "ISA*00*first order~".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(in, "order2.edi").toPath(), "ISA*00*second order~".getBytes(StandardCharsets.UTF_8));
		java.util.List<String> ids = new java.util.ArrayList<String>();
		// Each run adds one id. Together with the checks below (two ids, empty folder), this
		// passes only if each run sends exactly one of the two files.
		for (int i = 0; i < 2 && in.list().length > 0; i++)
		{
			Workflow wf = run("send");
			assertEquals(IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
			// the sender's workflow records the partner's MDN: received, its signature verified, archived
			Map<?, ?> vars = wf.getWfSession().getStatusContainer("20").getWfItemVariables();
			assertEquals("True", vars.get("AS2_MDN_RECEIVED"));
			assertEquals("True", vars.get("AS2_MDN_VERIFIED_SIGNATURE"));
			assertEquals("automatic-action/MDN-sent-automatically; processed", vars.get("MDN_DISPOSITION"));
			assertEquals(vars.get("MESSAGE_ID"), vars.get("MDN_ORIG_MSG_ID"));
			assertTrue(new File((String) vars.get("MDN_FILENAME")).isFile());
			// MDN files are named after the Message-ID with '<' and '>' replaced by '_', e.g.
			// <forged-1@A_B> becomes _forged-1@A_B_.
			ids.add(((String) vars.get("MESSAGE_ID")).replaceAll("[<>]", "_"));
		}
		assertEquals(2, ids.size());
		assertEquals(0, in.list().length);

		java.util.Set<String> received = new java.util.HashSet<String>();
		// Plain files only, so the error subfolder is not read as a received message.
		for (File f : new File(rootB, "inbox").listFiles(File::isFile))
		{
			assertTrue(f.getName(), f.getName().startsWith("A-B-"));
			received.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
		assertTrue(received.toString(), received.containsAll(java.util.Arrays.asList("ISA*00*first order~", "ISA*00*second order~")));

		// each MDN, kept by A as received and by B as sent, is signed and says processed
		for (String id : ids)
			for (File root : new File[] { rootA, rootB })
			{
				File mdn = null;
				// Searched recursively, because the MDN files lie in subfolders of mdn.
				for (File f : files(new File(root, "mdn")))
					if (f.getName().equals("A-B-" + id))
						mdn = f;
				assertTrue(root + " " + id, mdn != null);
				String text = new String(Files.readAllBytes(mdn.toPath()), StandardCharsets.US_ASCII);
				assertTrue(text, text.contains("multipart/signed") && text.contains("pkcs7-signature"));
				// MDN header lines end in CRLF, so the assertion includes "\r\n".
				assertTrue(text, text.contains("Disposition: automatic-action/MDN-sent-automatically; processed\r\n"));
			}
	}

	@Test
	public void asynchronousMDNOverHttpsReachesTheWorkflow() throws Exception
	{
		File in = new File(work, "inasync");
		in.mkdirs();
		Files.write(new File(in, "order3.edi").toPath(), "ISA*00*third order~".getBytes(StandardCharsets.UTF_8));
		// The MDN is posted to A's /mdn listener, and the assertions require it to have been
		// received before run() returns.
		Workflow wf = run("sendasync");
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		Map<?, ?> vars = wf.getWfSession().getStatusContainer("20").getWfItemVariables();
		assertEquals("True", vars.get("AS2_MDN_RECEIVED"));
		assertEquals("True", vars.get("AS2_MDN_VERIFIED_SIGNATURE"));
		assertEquals(vars.get("MESSAGE_ID"), vars.get("MDN_ORIG_MSG_ID"));
		boolean stored = false;
		for (File f : new File(rootB, "inbox").listFiles(File::isFile))
			stored |= new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).equals("ISA*00*third order~");
		assertTrue(stored);
	}

	@Test
	public void adapterSettingsMakeTheirOwnPartnership() throws Exception
	{
		File in = new File(work, "indynamic");
		in.mkdirs();
		Files.write(new File(in, "order4.edi").toPath(), "ISA*00*fourth order~".getBytes(StandardCharsets.UTF_8));
		Workflow wf = run("senddynamic");
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		Map<?, ?> vars = wf.getWfSession().getStatusContainer("20").getWfItemVariables();
		assertEquals("True", vars.get("AS2_MDN_RECEIVED"));
		assertEquals("automatic-action/MDN-sent-automatically; processed", vars.get("MDN_DISPOSITION"));
	}

	/** a message said to come from A but signed with another key is not stored, and its MDN says so */
	@Test
	public void messageWithForeignSignatureIsAnsweredWithAnErrorMDN() throws Exception
	{
		javax.mail.internet.MimeBodyPart data = new javax.mail.internet.MimeBodyPart();
		data.setContent("ISA*00*forged~", "application/edi-x12");
		data.setHeader("Content-Type", "application/edi-x12");
		// B's key signs a message that claims to be from A. B's store holds A's certificate under
		// "a", so the signature cannot match A.
		javax.mail.internet.MimeBodyPart signed = com.norsalor.as2.util.AS2Util.sign(com.norsalor.as2.util.AS2Util.settle(data),
				(X509Certificate) keyB.getCertificate(), keyB.getPrivateKey(), "sha256");
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + plainB + "/as2").openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("AS2-From", "A");
		con.setRequestProperty("AS2-To", "B");
		con.setRequestProperty("Message-ID", "<forged-1@A_B>");
		con.setRequestProperty("Disposition-Notification-To", "http://127.0.0.1/");
		con.setRequestProperty("Content-Type", signed.getContentType());
		con.getOutputStream().write(com.norsalor.as2.util.AS2Util.rawContent(signed));
		// Rejecting the signature still gets HTTP 200; the failure is reported only in the MDN's
		// disposition.
		assertEquals(200, con.getResponseCode());
		String mdn = new String(con.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		assertTrue(mdn, mdn.contains("Original-Message-ID: <forged-1@A_B>"));
		assertTrue(mdn, mdn.contains("Disposition: automatic-action/MDN-sent-automatically; processed/error: authentication-failed"));
		for (File f : new File(rootB, "inbox").listFiles(File::isFile))
			assertTrue(f.getName(), !f.getName().contains("forged"));
		// The message is still kept, but under inbox/error, named as From-To-Message-ID with the
		// brackets replaced.
		assertTrue(new File(rootB, "inbox/error/A-B-_forged-1@A_B_").isFile());
	}

	@Test
	public void messageFromUnknownPartnerIsRefused() throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + plainB + "/as2").openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("AS2-From", "STRANGER");
		con.setRequestProperty("AS2-To", "B");
		con.setRequestProperty("AS2-Version", "1.2");
		con.setRequestProperty("Message-ID", "<stranger-1@STRANGER_B>");
		con.setRequestProperty("Disposition-Notification-To", "http://127.0.0.1/");
		con.setRequestProperty("Content-Type", "application/edi-x12");
		con.getOutputStream().write("ISA*00*not wanted~".getBytes(StandardCharsets.UTF_8));
		// An unknown AS2-From is refused with 403, and no MDN is read. The body is kept only in
		// the error folder.
		assertEquals(403, con.getResponseCode());
		for (File f : files(new File(rootB, "inbox")))
			assertTrue(f.getPath(), !f.getName().contains("stranger") || f.getParentFile().getName().equals("error"));
		assertTrue(new File(rootB, "inbox/error/STRANGER-B-_stranger-1@STRANGER_B_").isFile());
	}

	/** an archived MDN without a Received-Content-MIC line is recovered with its disposition and no MIC */
	@Test
	public void archivedMDNWithoutMICIsRecovered() throws Exception
	{
		// AS2Root is rootA here, because setUp configures A last.
		File archive = new File(BridgeGateController.getInstance().AS2Root, "archive");
		archive.mkdirs();
		Files.write(new File(archive, "A-B-nomic-1.mdn").toPath(), ("Content-Type: message/disposition-notification\r\n\r\n"
				+ "Original-Message-ID: <nomic-1@A_B>\r\nDisposition: automatic-action/MDN-sent-automatically; processed\r\n").getBytes(StandardCharsets.US_ASCII));
		// The name is given without the ".mdn" of the stored file.
		com.norsalor.as2.message.AS2MessageMDN mdn = com.norsalor.as2.app.AS2EventPersister.recoverAS2MDNMessage("A-B-nomic-1");
		assertTrue(mdn.getData() != null);
		assertEquals("automatic-action/MDN-sent-automatically; processed", mdn.getAttribute("DISPOSITION"));
		assertEquals(null, mdn.getAttribute("MIC"));
	}

	/** the events kept for a file are gone once the adapter has them removed */
	@Test
	public void removedFileKeepsNoEntryInTheProcessedMap() throws Exception
	{
		// The second argument may be null for both the insert and the remove.
		AS2Server.updateProcessedMap("removed-1", null, "insert");
		AS2Server.updateProcessedMap("removed-1", null, "remove");
		assertTrue(!AS2Server.getProcessedMap().containsKey("removed-1"));
	}
}
