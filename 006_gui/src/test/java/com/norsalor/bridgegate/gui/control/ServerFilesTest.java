package com.norsalor.bridgegate.gui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.gui.screen.save.SaveDialog;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Opening a file from the server ("_W") and saving it (or a schedule) back ("_A"), against a local server holding files by path; the local files the screens list. */
public class ServerFilesTest {
	HttpServer server;
	Map<String, String> files = new HashMap<String, String>();
	File root;

	@Before
	public void start() throws Exception {
		root = Files.createTempDirectory("gui006-files").toFile();
		BridgeGateController.serverMode = "C";
		BridgeGateController.getInstance().setAccountRootDir(root.getPath());
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/portal/gui", exchange -> {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			in.readUTF(); // AUTH_DATA header
			String code = in.readUTF();
			List<String> p = new ArrayList<String>();
			try {
				while (true) p.add(in.readUTF());
			} catch (EOFException end) {
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if ("_W".equals(code)) { // the file in chunks of 9999, as the servlet sends it
				String data = files.get(p.get(0));
				for (; data.length() > 10000; data = data.substring(9999)) {
					out.writeUTF(data.substring(0, 9999));
					out.writeUTF("MORE");
				}
				out.writeUTF(data);
				out.writeUTF("DONE");
			} else if ("_A".equals(code)) { // a revision not above the server's is refused until the client was warned
				String data = p.get(0), name = p.get(1);
				if (data.contains("REVISION_ID=\"1\"") && "FALSE".equals(p.get(2))) {
					out.writeUTF("_X2");
					out.writeUTF("3");
				} else {
					files.put(name, data);
					out.writeUTF("_X1");
				}
			}
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		server.start();
		Session.setAttribute(Session.LOGGED_IN_SERVER, "http://localhost:" + server.getAddress().getPort());
		Session.setLastLoginUserName("admin");
		Session.setLastLoginPassword("secret");
	}

	@After
	public void stop() {
		server.stop(0);
		Session.setAttribute(Session.LOGGED_IN_SERVER, null);
	}

	@Test
	public void aLargeFileIsCopiedFromTheServerWhole() throws Exception {
		StringBuilder sb = new StringBuilder("<TEMPLATE>");
		while (sb.length() < 25000) sb.append("<DATA NAME=\"F").append(sb.length()).append("\"/>");
		files.put("demo/orders/outbound_templates/big.xml", sb.append("</TEMPLATE>").toString());
		Session.importFromServer("demo/orders/outbound_templates/big.xml");
		assertEquals(sb.toString(), new String(Files.readAllBytes(new File(root, "demo/orders/outbound_templates/big.xml").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aSaveOverANewerServerRevisionGoesUpAsTheNextRevision() throws Exception {
		File wf = new File(root, "demo/orders/copy.xml");
		wf.getParentFile().mkdirs();
		Files.write(wf.toPath(), "<WORKFLOW_DEFINITION><WORKFLOW NAME=\"copy\" REVISION_ID=\"1\"/></WORKFLOW_DEFINITION>".getBytes(StandardCharsets.UTF_8));
		SaveDialog.upload("demo/orders/copy.xml");
		assertTrue(files.get("demo/orders/copy.xml").contains("REVISION_ID=\"4\""));
		assertTrue(new String(Files.readAllBytes(wf.toPath()), StandardCharsets.UTF_8).contains("REVISION_ID=\"4\""));
	}

	@Test
	public void theTestScreensOutboundChoicesNameTheirGroupAsItSplitsThem() throws Exception {
		File out = new File(root, "demo/orders/outbound_templates/a.xml");
		out.getParentFile().mkdirs();
		Files.write(out.toPath(), "<?xml version=\"1.1\" ?><TEMPLATE><TEMPLATE_HEADER><INFO DEPENDENCIES=\"in.xml\"/></TEMPLATE_HEADER><BODY/></TEMPLATE>".getBytes(StandardCharsets.UTF_8));
		Session.setAttribute("ACCOUNT_NAME", "demo");
		assertEquals(Arrays.asList("-- Select --", "orders/a"), Arrays.asList(Utils.getDependentOutboundTemplates("orders", "in")));
		assertEquals(Arrays.asList("-- Select --", "orders/a"), Arrays.asList(Utils.getSaticOutboundTemplates("orders")));
	}

	@Test
	public void aScheduleIsSavedToItsFileInTheGroupsSchedulesAndSentUp() throws Exception {
		Schedule s = new Schedule();
		s.setName("nightly");
		s.setAccountName("demo");
		s.setWfGroup("orders");
		s.setIntervalUnit("DAY");
		s.setIntervalQty(2);
		s.addWorkflow(new WorkflowKey("demo", "orders", "copy"));
		SaveDialog.save(s);
		String path = "demo/orders/schedules/nightly.xml";
		assertTrue(files.get(path), files.get(path).contains("INTERVAL_QTY=\"2\"") && files.get(path).contains("NAME=\"copy\""));
		assertEquals(files.get(path), new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8));
	}
}
