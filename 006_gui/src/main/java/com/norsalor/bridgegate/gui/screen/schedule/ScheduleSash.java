/*
 * Builds the schedules screen from a navigator tree of workflow-group folders and their schedule
 * files, plus a property table. The constructor fills the tree from Session.listFolder. A selected
 * schedule is taken from the save cache, or else imported from the server when signed in and read
 * from the local file. read parses the XML through a temporary file and always puts the result in
 * the save cache. show lists the root element's attributes, and each edit serializes the changed
 * DOM and re-reads it into a new SELECTED_SCHEDULE. A renamed schedule's old cache entry is
 * removed.
 */
package com.norsalor.bridgegate.gui.screen.schedule;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowSash;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The schedules screen: the account's workflow groups and their schedules (the server's when signed
 * in), and the selected schedule's settings as the attributes of its file, edited in place. An
 * opened schedule waits in the save cache ("SCHEDULE:account/group/name") for the save dialog.
 */
public class ScheduleSash extends ClientSashForm {
	public Tree navigatorTree;
	public Table propertiesTable;

	public ScheduleSash(Composite parent) {
		super(parent, SWT.HORIZONTAL, SCHEDULES);
		// Marks this as the current screen for code that checks CURRENT_SASH.
		Session.setAttribute("CURRENT_SASH", this);
		navigatorTree = WorkflowSash.tree(this, "Schedules");
		navigatorTree.addListener(SWT.Selection, e -> showSelected());
		propertiesTable = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		propertiesTable.setHeaderVisible(true);
		new TableColumn(propertiesTable, SWT.NONE).setText("Property");
		new TableColumn(propertiesTable, SWT.NONE).setText("Value");
		// Both children now exist, so there are exactly two weights.
		setWeights(new int[] { 35, 65 });
		String account = (String) Session.getAttribute("ACCOUNT_NAME");
		try {
			// A failing listing shows the error and stops filling the tree; the items already
			// added remain.
			for (String group : Session.listFolder(account, "DIRECTORY")) {
				TreeItem g = new TreeItem(navigatorTree, SWT.NONE);
				// The text is shown in lower case, while the data keeps the original name used to
				// build paths.
				g.setText(group.toLowerCase());
				g.setData(group);
				g.setImage(ImageManager.imgWorkflowGroup16);
				for (String f : Session.listFolder(account + "/" + group + "/" + ScheduleTemplateMaintenance.SCHEDULES_FOLDER, "xml")) {
					TreeItem t = new TreeItem(g, SWT.NONE);
					// Drops the 4-character ".xml" suffix, so "Nightly.xml" is shown as "nightly"
					// with data "Nightly".
					t.setText(f.substring(0, f.length() - 4).toLowerCase());
					t.setData(f.substring(0, f.length() - 4));
				}
			}
		} catch (Exception e) {
			new ExceptionScreen(e);
		}
	}

	/** Opens the selected schedule: from the save cache, else copied from the server and read. */
	void showSelected() {
		TreeItem[] sel = navigatorTree.getSelection();
		// The table and the selected schedule are reset first, so an empty selection or a group
		// node leaves nothing shown.
		Utils.fillProperties(propertiesTable, null, null);
		Session.setAttribute("SELECTED_SCHEDULE", null);
		// Group nodes have no parent item; only schedule leaves go on.
		if (sel.length == 0 || sel[0].getParentItem() == null) return;
		String account = (String) Session.getAttribute("ACCOUNT_NAME"), group = (String) sel[0].getParentItem().getData(), name = (String) sel[0].getData();
		try {
			Schedule s = Session.getScheduleFromCache(name, group, account);
			if (s == null) {
				String path = account + "/" + group + "/" + ScheduleTemplateMaintenance.SCHEDULES_FOLDER + "/" + name + ".xml";
				// When signed in, the server copy is first imported to the local path; the
				// schedule is then always read from the local file.
				if (Session.isLoggedIn()) Session.importFromServer(path);
				// read also puts the schedule in the save cache, so the next selection finds it
				// there.
				s = read(new String(java.nio.file.Files.readAllBytes(new File(BridgeGateController.getInstance().getAccountRootDir(), path).toPath()), StandardCharsets.UTF_8), account, group);
			}
			show(s);
		} catch (Exception e) {
			new ExceptionScreen(e);
		}
	}

	/** The schedule's file attributes; an edit makes the schedule anew from them, unless the value does not parse yet. */
	void show(Schedule s) throws Exception {
		Session.setAttribute("SELECTED_SCHEDULE", s);
		// The settings come from the root element's attributes in the schedule's own generated
		// XML.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(ScheduleTemplateMaintenance.toXML(s).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Map<String, String> attribs = new HashMap<String, String>();
		NamedNodeMap nodes = root.getAttributes();
		for (int i = 0; i < nodes.getLength(); i++) attribs.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
		Utils.fillProperties(propertiesTable, attribs, (key, value) -> {
			// The same root element is kept across edits, so each edit builds on earlier ones,
			// including values that did not parse.
			root.setAttribute(key, value);
			try {
				java.io.StringWriter xml = new java.io.StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root), new StreamResult(xml));
				// read caches the rebuilt schedule under its possibly new name.
				Schedule old = (Schedule) Session.getAttribute("SELECTED_SCHEDULE"), changed = read(xml.toString(), s.getAccountName(), s.getWfGroup());
				// After a rename the old key is removed, so the save dialog does not also list the
				// stale schedule.
				if (!old.getName().equals(changed.getName())) Session.saveCache.remove("SCHEDULE:" + s.getAccountName() + "/" + s.getWfGroup() + "/" + old.getName());
				Session.setAttribute("SELECTED_SCHEDULE", changed);
				StatusbarManager.setPanel1("");
			} catch (Exception notYet) {
				// A value that does not parse keeps the previous SELECTED_SCHEDULE and shows the
				// error in the status bar; the DOM keeps the value, so a later edit can complete
				// it.
				StatusbarManager.setPanel1(key + ": " + notYet.getMessage());
			}
		});
	}

	/** A schedule from its file's XML, put in the save cache. */
	static Schedule read(String xml, String account, String group) throws Exception {
		// readSchedule takes a File, so the XML goes through a temporary file, which is deleted in
		// the finally block even when parsing fails.
		File tmp = File.createTempFile("schedule", ".xml");
		try {
			java.nio.file.Files.write(tmp.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			Schedule s = ScheduleTemplateMaintenance.readSchedule(tmp);
			// Account and group are set from the caller's arguments.
			s.setAccountName(account);
			s.setWfGroup(group);
			// A schedule cached earlier under the same account, group and name is replaced.
			Session.saveCache.put("SCHEDULE:" + account + "/" + group + "/" + s.getName(), s);
			return s;
		} finally {
			tmp.delete();
		}
	}
}
