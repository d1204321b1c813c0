package com.norsalor.bridgegate.gui.screen.workflow;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsalor.bridgegate.gui.httpserver.GUIHttpServer;
import com.norsalor.bridgegate.gui.json.Link;
import com.norsalor.bridgegate.gui.json.Node;
import com.norsalor.bridgegate.gui.json.WorkflowJsonData;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * The graphical view of the selected workflow: the client's own HTTP server (GUIHttpServer) serves
 * the workflow as WorkflowJsonData, and the page that draws it, to the view's browser. Held
 * statically while shown so the toolbar can reach it.
 */
public class VisualWorkflowScreen {
	/**
	 * Static, so only the latest view is reachable; each new view replaces these.
	 */
	public static VisualWorkflowScreen currentVisualWorkflowScreen;
	public static SashForm sashForm;
	public static Browser browser;

	/** Only the fields go out (getters such as getNodes would repeat them), and the class under its JSON name. */
	static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
			.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE);
	/**
	 * Grid steps in pixels: 40 per column across, 60 per row down.
	 */
	static final int COLUMN = 40, ROW = 60;
	private static GUIHttpServer httpServer;
	/**
	 * Volatile, since the server's handler may read it on another thread. Until a view is made it
	 * is an empty JSON object.
	 */
	private static volatile byte[] json = "{}".getBytes(StandardCharsets.UTF_8);

	public VisualWorkflowScreen(Composite parent, Workflow wf) {
		currentVisualWorkflowScreen = this;
		sashForm = new SashForm(parent, SWT.VERTICAL);
		browser = new Browser(sashForm, SWT.NONE);
		browser.addCloseWindowListener(new AdvancedCloseWindowListener());
		try {
			// Serialized once per view; the server serves these bytes until the next view replaces
			// them.
			json = MAPPER.writeValueAsBytes(toJsonData(wf));
		} catch (JsonProcessingException e) {
			// A serialization failure surfaces as an unchecked exception.
			throw new IllegalStateException(e);
		}
		// VISUAL_SCALE goes to the page as stored, defaulting to 1.0.
		String scale = Preferences.of("/bridgegate/client/4.0/WorkflowSash").get("VISUAL_SCALE", "1.0");
		// t= makes every URL differ, so the browser can't reuse an earlier page.
		browser.setUrl("http://localhost:" + server().getHttpPort() + "/workflow/index.html?scale=" + scale + "&t=" + System.nanoTime());
	}

	/** The client's HTTP server for the view, started on a free port at its first use: /workflow/workflow.json and the page. */
	static synchronized GUIHttpServer server() {
		// Synchronized, so two views can't start two servers.
		if (httpServer == null) {
			// Port 0 asks for a free port; getHttpPort gives the one in use.
			httpServer = new GUIHttpServer(0, "/workflow/", exchange -> {
				byte[] body;
				// Any other path under /workflow/, index.html included, gets the page.
				if (exchange.getRequestURI().getPath().endsWith("/workflow.json")) {
					body = json;
					exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				} else {
					// The page is read from beside GUIHttpServer's class on every request.
					try (InputStream in = GUIHttpServer.class.getResourceAsStream("workflow.html")) {
						body = in.readAllBytes();
					}
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				}
				// no-store, so a reload always gets the current workflow.
				exchange.getResponseHeaders().set("Cache-Control", "no-store");
				// The whole body is in memory, so its length is exact.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			httpServer.start();
		}
		return httpServer;
	}

	/**
	 * The workflow's diagram: a start node (key -1) named for the workflow, then each item (keyed by
	 * its id) one row below the last, an item list's items one column in. An item list's else part
	 * (key id + ".1") follows its items, linked from the list's right side. A stored visual location
	 * ("x y") is kept; the workflow's comments stand beside the start node.
	 */
	public static WorkflowJsonData toJsonData(Workflow wf) {
		List<Node> nodes = new ArrayList<Node>();
		List<Link> links = new ArrayList<Link>();
		// The start node sits at column 0, row 0, giving loc "20 20" unless the workflow keeps a
		// location.
		nodes.add(node("-1", "start", wf.getName(), wf.getVisualLocation(), 0, 0));
		// An array, so nested calls advance one shared row counter.
		int[] row = { 1 };
		addItems(wf.getItemList(), "-1", 0, row, nodes, links);
		if (wf.getComments() != null && !wf.getComments().trim().isEmpty()) {
			// Column 8, row 0 gives loc "340 20", beside the start node.
			nodes.add(node("-2", "Comments", wf.getComments().trim(), null, 8, 0));
		}
		WorkflowJsonData data = new WorkflowJsonData();
		// The port property names match the port values given in each Link below.
		data.setJsonClass("GraphLinksModel");
		data.setLinkFromPortIdProperty("fromPort");
		data.setLinkToPortIdProperty("toPort");
		data.setNodes(nodes.toArray(new Node[0]));
		data.setLinks(links.toArray(new Link[0]));
		return data;
	}

	/** Adds the items below the node from, one row each, in the column given. */
	static void addItems(List<?> items, String from, int column, int[] row, List<Node> nodes, List<Link> links) {
		// The first item is linked from the bottom (B) of from into its top (T).
		String fromPort = "B";
		if (items != null) for (Object o : items) {
			WorkflowItem item = (WorkflowItem) o;
			nodes.add(node(item.getId(), item.getType(), item.getNameAndType(), item.getVisualLocation(), column, row[0]++));
			// An item after an expanded list enters on its left (L) instead of its top.
			links.add(new Link(from, fromPort, item.getId(), fromPort.equals("B") ? "T" : "L", "true", null));
			from = item.getId();
			fromPort = "B";
			// A list with neither items nor an else is drawn as a plain item, and the next item
			// enters from the top.
			if (item instanceof ItemList && (!item.getItemList().isEmpty() || ((ItemList) item).getElseItem() != null)) {
				// Nested items take the rows below the list, one column in. A list at row 2,
				// column 0 puts its first item at row 3, column 1, which is loc "60 200".
				addItems(item.getItemList(), item.getId(), column + 1, row, nodes, links);
				ElseItemList elseItem = ((ItemList) item).getElseItem();
				if (elseItem != null) {
					// For example, list 7 gives "7.1".
					String key = item.getId() + ".1";
					// The else node follows the list's last nested item, one column in; its own
					// items go two columns in.
					nodes.add(node(key, "ELSE", LocalizedText.getLocalizedString("ELSE_LIST") + " " + ((ItemList) item).getElseName(), elseItem.getVisualLocation(), column + 1, row[0]++));
					// Linked from the right side to the right side, labelled ELSE.
					links.add(new Link(item.getId(), "R", key, "R", "true", "ELSE"));
					addItems(elseItem.getItemList(), key, column + 2, row, nodes, links);
				}
				// the next item runs after the list: its link goes round the list on the left
				fromPort = "L";
			}
		}
	}

	static Node node(String key, String category, String text, String loc, int column, int row) {
		Node node = new Node();
		node.key = key;
		node.category = category;
		node.text = text;
		// A blank or missing stored location falls back to the grid. Column 2, row 3 gives "100
		// 200".
		node.loc = loc != null && !loc.trim().isEmpty() ? loc : (20 + column * COLUMN) + " " + (20 + row * ROW);
		return node;
	}

	/** Checks that the browser can draw on an HTML5 canvas; warns in the view otherwise. */
	public void testCompatible() {
		if (browser != null && !browser.isDisposed()) {
			// A null or non-Boolean result counts as incompatible.
			Object ok = browser.evaluate("return !!document.createElement('canvas').getContext;");
			if (!Boolean.TRUE.equals(ok)) browser.setText("<html><body>This view needs a browser that can draw on an HTML5 canvas.</body></html>");
		}
	}
}
