/*
 * Lists every entry in the save cache that has a known file name as a checkable item, with the
 * currently selected template, workflow or schedule pre-checked. Save runs saveChecked. That
 * method first rebuilds the inbound model when the inbound screen is current. Unless the dialog
 * came from the warnings dialog, it then verifies each checked schedule and hands off to
 * WarningsDialog when there are warnings. Otherwise each checked item is saved: its XML is
 * produced, schedules are written to disk, and when signed in the file is uploaded in chunks, with
 * one retry at a higher revision if the server reports a conflict.
 */
package com.norsalor.bridgegate.gui.screen.save;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.screen.inbound.InboundController;
import com.norsalor.bridgegate.gui.screen.inbound.InboundSash;
import com.norsalor.bridgegate.gui.screen.testing.TextViewerDialog;
import com.norsalor.bridgegate.gui.screen.transfer.TransferController;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Saves the templates, workflows and schedules opened in the client: each checked one is written to its file
 * under the account root and, when signed in, sent to the server (the GUI servlet's "_A" request).
 */
public class SaveDialog {
	Shell shell;
	Table table;
	/**
	 * When true, schedule verification is skipped and the checked items are saved directly.
	 */
	final boolean fromWarnings;

	/** fromWarnings: opened again from the warnings dialog, whose warnings were seen, so the save goes ahead. */
	public SaveDialog(boolean fromWarnings) {
		this.fromWarnings = fromWarnings;
		// Registers the open dialog under SAVE_DIALOG_VISIBLE; the dispose listener below clears
		// it again.
		Session.setAttribute("SAVE_DIALOG_VISIBLE", this);
		shell = new Shell((Shell) Session.getAttribute("SHELL"), SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(LocalizedText.getLocalizedString("TOOL_SAVE"));
		shell.setLayout(new GridLayout(2, false));
		shell.addDisposeListener(e -> Session.setAttribute("SAVE_DIALOG_VISIBLE", null));
		new Label(shell, SWT.NONE).setText("Templates and workflows to save:");
		// An empty label fills the second grid column, so the table starts on a new row spanning
		// both columns.
		new Label(shell, SWT.NONE);
		table = new Table(shell, SWT.CHECK | SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Entries whose value fileName does not recognize get null and are skipped, so the table
		// holds only the four saveable types.
		for (Object o : Session.saveCache.entrySet()) {
			Object value = ((Map.Entry) o).getValue();
			String name = fileName(value);
			if (name == null) continue;
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(name);
			item.setData(value);
			// Pre-checked only when the value is the very same object (==) as the selected inbound
			// template, outbound template, workflow or schedule.
			item.setChecked(value == Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE")
					|| value == Session.getAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE") || value == WorkflowController.selectedWorkflow
					|| value == Session.getAttribute("SELECTED_SCHEDULE"));
		}
		Button save = new Button(shell, SWT.PUSH);
		save.setText(LocalizedText.getLocalizedString("TOOL_SAVE"));
		save.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		save.addListener(SWT.Selection, e -> saveChecked());
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		cancel.addListener(SWT.Selection, e -> shell.dispose());
		shell.setSize(520, 360);
		shell.setLocation(XMLEditor.getCenterXofWorkbench(520), XMLEditor.getCenterYofWorkbench(360));
		shell.open();
		// The flag is cleared before the loop so the source is shown once, for every cached
		// schedule whose name equals VIEW_SOURCE_NAME.
		if (Boolean.TRUE.equals(Session.getAttribute("VIEW_SOURCE"))) { // the warnings dialog's "view source" of the warned schedule
			Session.setAttribute("VIEW_SOURCE", null);
			for (Object o : Session.saveCache.values()) {
				if (o instanceof Schedule && ((Schedule) o).getName().equals(Session.getAttribute("VIEW_SOURCE_NAME"))) new TextViewerDialog(fileName(o), ScheduleTemplateMaintenance.toXML((Schedule) o));
			}
		}
	}

	public void setFocus() {
		shell.setActive();
	}

	/**
	 * Returns a path relative to the account root, or null for other types. For example, workflow
	 * "orders" in group "G1" of account "acct" gives "acct/G1/orders.xml", and a schedule
	 * "nightly" there gives "acct/G1/<SCHEDULES_FOLDER>/nightly.xml".
	 */
	static String fileName(Object o) {
		if (o instanceof InboundTemplateMaintenance) return ((InboundTemplateMaintenance) o).getFileName();
		if (o instanceof OutboundTemplateMaintenance) return ((OutboundTemplateMaintenance) o).getFileName();
		if (o instanceof Workflow) return ((Workflow) o).getWfGroup().getAccountName() + "/" + ((Workflow) o).getWfGroup().getName() + "/" + ((Workflow) o).getName() + ".xml";
		if (o instanceof Schedule) return ((Schedule) o).getAccountName() + "/" + ((Schedule) o).getWfGroup() + "/" + ScheduleTemplateMaintenance.SCHEDULES_FOLDER + "/" + ((Schedule) o).getName() + ".xml";
		return null;
	}

	void saveChecked() {
		List<String> saved = new ArrayList<String>();
		try {
			// The open inbound template's model is rebuilt from its trees, so the edits are saved.
			if (Session.getAttribute("CURRENT_SASH") instanceof InboundSash) InboundController.reconstructInboundTemplateMaintenance();
			// a checked schedule's warnings are shown first; the warnings dialog leads back here
			ArrayList<ArrayList> warnings = new ArrayList<ArrayList>();
			// Only checked schedules are verified, one warnings list per schedule.
			if (!fromWarnings) for (TableItem item : table.getItems()) {
				if (item.getChecked() && item.getData() instanceof Schedule) warnings.add(ScheduleVerifier.verify((Schedule) item.getData()));
			}
			// Schedules without warnings leave empty lists, which are dropped here so that only
			// real warnings open the warnings dialog.
			warnings.removeIf(List::isEmpty);
			if (!warnings.isEmpty()) {
				// Nothing is saved in this round; this dialog is disposed before the warnings
				// dialog opens.
				shell.dispose();
				new WarningsDialog(warnings);
				return;
			}
			// Items are saved in table order. The first failure jumps to the catch, so earlier
			// items stay saved, later ones are not saved, and the dialog stays open.
			for (TableItem item : table.getItems()) {
				if (!item.getChecked()) continue;
				save(item.getData());
				saved.add(item.getText());
			}
			StatusbarManager.setPanel1("Saved " + saved);
			MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			// The message mentions the server only when signed in, because only then does save()
			// upload.
			mb.setMessage("Saved" + (Session.isLoggedIn() ? " to the server" : "") + ":\n" + String.join("\n", saved));
			mb.open();
			shell.dispose();
		} catch (Throwable t) {
			new ExceptionScreen(t);
		}
	}

	/** Writes the template or workflow to its file and sends the file to the server, which then reloads its workflows. */
	public static void save(Object o) throws Exception {
		// An object that is not an inbound template, an outbound template or a schedule is cast to
		// Workflow; the table only holds the four types that fileName accepts.
		String xml = o instanceof InboundTemplateMaintenance ? ((InboundTemplateMaintenance) o).saveTemplate(true)
				: o instanceof OutboundTemplateMaintenance ? ((OutboundTemplateMaintenance) o).saveTemplate(true)
				: o instanceof Schedule ? ScheduleTemplateMaintenance.toXML((Schedule) o)
				: new WorkFlowTemplateMaintenance().saveWorkflow(((Workflow) o).getWfGroup(), (Workflow) o);
		// A null result and the literal "ERROR" are both treated as failure.
		if (xml == null || "ERROR".equals(xml)) throw new Exception("Unable to save " + fileName(o));
		// Schedule XML is written here to the account-relative path, creating folders as needed;
		// upload later reads the file back from the same path.
		if (o instanceof Schedule) {
			File file = new File(BridgeGateController.getInstance().getAccountRootDir(), fileName(o));
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
		// When signed out, saving stops after the local step.
		if (!Session.isLoggedIn()) return;
		upload(fileName(o));
		// Only workflows and schedules trigger a server refresh.
		if (o instanceof Workflow || o instanceof Schedule) TransferController.refreshServer();
	}

	/**
	 * Sends an account-relative file to the server in chunks, as the transfer screen does. When the
	 * server holds the same or a newer revision ("_X2" and its revision), the file goes up again as
	 * the revision after it.
	 */
	public static void upload(String relativePath) throws Exception {
		File file = new File(BridgeGateController.getInstance().getAccountRootDir(), relativePath);
		// The whole file is read as UTF-8, so that it can be sent and, on a revision conflict,
		// rewritten.
		String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		List<String> r = send(relativePath, data, "FALSE");
		// On "_X2" the server's revision is in r[1]. The first REVISION_ID attribute is replaced
		// with that revision plus one (for example, server 7 gives REVISION_ID="8"), the file is
		// rewritten, and the data is sent again with "TRUE". A non-numeric revision throws
		// NumberFormatException.
		if (r.size() > 1 && "_X2".equals(r.get(0))) {
			data = data.replaceFirst("REVISION_ID\\s*=\\s*\"[^\"]*\"", "REVISION_ID=\"" + (Integer.parseInt(r.get(1)) + 1) + "\"");
			Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
			r = send(relativePath, data, "TRUE");
		}
		// Any first element other than "_X1" is a failure; a second element, if present, is looked
		// up as a localized message key.
		if (r.isEmpty() || !"_X1".equals(r.get(0))) {
			throw new Exception("The server did not accept " + relativePath + (r.size() > 1 ? ": " + LocalizedText.getLocalizedString(r.get(1)) : ""));
		}
	}

	static List<String> send(String relativePath, String data, String warned) throws Exception {
		ArrayList<String> params = new ArrayList<String>();
		// While more than 10000 characters remain, the first 9999 are added, each followed by
		// "MORE". For example, 25000 characters give chunks of 9999 and 9999 with "MORE" after
		// each, then a final 5002. Data of exactly 10000 characters goes as one piece.
		for (; data.length() > 10000; data = data.substring(9999)) {
			params.add(data.substring(0, 9999));
			params.add("MORE");
		}
		params.add(data);
		// Paths ending in .xml are sent fully lower-cased; other paths are sent unchanged.
		params.add(relativePath.toLowerCase().endsWith(".xml") ? relativePath.toLowerCase() : relativePath);
		params.add(warned);
		// After the data come the path, the warned flag, user@IP, the local timestamp and the
		// action key, in the order the request is built.
		params.add(Session.getLastLoginUserName() + "@" + Session.getLocalIPAddress());
		params.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		params.add("USEREVENT_ACTION_MODIFY");
		return GUIServletConnection.sendRequest("_A", params);
	}
}
