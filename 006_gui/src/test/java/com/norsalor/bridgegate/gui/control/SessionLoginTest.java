package com.norsalor.bridgegate.gui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sign-in through the GUI servlet protocol, against a local server that knows one user. */
public class SessionLoginTest {
	HttpServer server;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/portal/gui", exchange -> {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			in.readUTF(); // AUTH_DATA header
			String code = in.readUTF(), user = in.readUTF(), password = in.readUTF();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if ("_K40".equals(code) && "admin".equals(user) && "secret".equals(password)) {
				for (String s : Arrays.asList("\u001edemo\u001eacme\u001fgroup1", "_X1", "client", "TRUE\u001fTRUE\u001fTRUE\u001fFALSE\u001fTRUE", "9.1.0", "admin")) out.writeUTF(s);
			} else if (!"inactive".equals(user)) { // an inactive server answers nothing
				for (String s : Arrays.asList("_X0", "_X0", "_X0", "client")) out.writeUTF(s);
			}
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	@Test
	public void signsInAndKeepsTheUsersAccountsAndRights() throws Exception {
		assertTrue(Session.login(url(), "admin", "secret"));
		assertEquals(Arrays.asList("acme", "demo"), Arrays.asList(Session.getAllAccountsForUser()));
		assertTrue(Session.enableTransferMenu());
		assertEquals("9.1.0", ClientController.getLastLoginServerVersion());
	}

	@Test
	public void aWrongPasswordIsRefusedAndLeavesTheClientSignedOut() throws Exception {
		assertFalse(Session.login(url(), "admin", "wrong"));
		assertFalse(Session.isLoggedIn());
		assertNull(Session.getLastLoginUserName());
	}

	@Test
	public void noAnswerIsNoRefusal() throws Exception {
		try {
			Session.login(url(), "inactive", "secret");
			fail("no answer taken for a refusal");
		} catch (java.io.IOException expected) {
			assertFalse(Session.isLoggedIn());
		}
	}
}
