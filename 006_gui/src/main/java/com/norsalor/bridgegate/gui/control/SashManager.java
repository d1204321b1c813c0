/*
 * Replaces the main window's content with one screen at a time, using the view form stored as
 * CONTENT_VIEWFORM. Most show methods follow the same order. First needsLogin may show a message
 * instead of the screen. Then the contextual toolbars are stripped and the new control is built
 * with content() as its parent. shown then installs it and records its name in current, and
 * finally any screen toolbar and data are set up. Because current holds the last shown name,
 * reloadCurrentScreen can rebuild the same screen later.
 */
package com.norsalor.bridgegate.gui.control;

import com.norsalor.bridgegate.gui.screen.inbound.InboundController;
import com.norsalor.bridgegate.gui.screen.inbound.InboundSash;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundSash;
import com.norsalor.bridgegate.gui.screen.schedule.ScheduleSash;
import com.norsalor.bridgegate.gui.screen.testtemplate.TestTemplateSash;
import com.norsalor.bridgegate.gui.screen.transfer.TransferController;
import com.norsalor.bridgegate.gui.screen.transfer.TransferSash;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowSash;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Shows one screen at a time in the main window's content area and keeps it as CURRENT_SASH.
 */
public class SashManager {
	/**
	 * Holds the name passed to shown. That includes the "sign in first" message: needsLogin
	 * records the requested screen, such as "INBOUND", so a later reload opens that screen.
	 * Message-only names such as "SERVICES" fall to the switch's default and give the startup
	 * screen.
	 */
	static String current = "STARTUP";

	/**
	 * Must be called once per screen change, as the new control's parent. It disposes the old
	 * content before the new control is created. It also clears CURRENT_SASH and resets the
	 * outbound display mode.
	 */
	static ViewForm content() {
		ViewForm vf = (ViewForm) Session.getAttribute("CONTENT_VIEWFORM");
		Control old = vf.getContent();
		// old is null the first time the content area is used, and may already be disposed.
		if (old != null && !old.isDisposed()) old.dispose();
		Session.setAttribute("CURRENT_SASH", null);
		Session.setAttribute("CURRENT_OUTBOUND_DISPLAY", "SHOW_ITEM"); // the old screen's mapping mode goes with it
		return vf;
	}

	static void shown(String screen, Control c) {
		current = screen;
		ViewForm vf = (ViewForm) Session.getAttribute("CONTENT_VIEWFORM");
		vf.setContent(c);
		// A layout that goes through all descendants sizes the new control, which was added after
		// the last layout.
		vf.layout(true, true);
	}

	/** A screen that needs a signed-in user tells so instead of opening. */
	static boolean needsLogin(String screen) {
		// Passes when a server is signed in, or when getProductType is not null.
		if (Session.isLoggedIn() || ClientController.getProductType() != null) return false;
		showMessage(screen, LocalizedText.getLocalizedString("TOOL_LOGIN") + ": sign in to a server first.");
		return true;
	}

	static void showMessage(String screen, String text) {
		ToolbarManager.stripContextualToolBars();
		Composite c = new Composite(content(), SWT.NONE);
		c.setLayout(new GridLayout(1, false));
		Label l = new Label(c, SWT.WRAP);
		l.setText(text);
		// The label grabs both directions and is centered, so the text sits in the middle of the
		// content area.
		l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		shown(screen, c);
	}

	public static void showStartupScreen() {
		showMessage("STARTUP", Session.isLoggedIn()
				? "Signed in to " + Session.getAttribute(Session.LOGGED_IN_SERVER) + " as " + Session.getLastLoginUserName()
						+ ".\nChoose an account and a screen from the toolbar or the menus."
				: "BridgeGate Client\n\nSign in to a server (File > Login) to work with its accounts.");
	}

	public static void showInboundTemplateScreen() {
		if (needsLogin("INBOUND")) return;
		ToolbarManager.stripContextualToolBars();
		// Data is loaded only after the sash has been installed as the content.
		shown("INBOUND", new InboundSash(content()));
		InboundController.initInboundSashData();
	}

	public static void showOutboundTemplateScreen() {
		if (needsLogin("OUTBOUND")) return;
		ToolbarManager.stripContextualToolBars();
		Session.setAttribute("CURRENT_OUTBOUND_DISPLAY", "SHOW_ITEM");
		shown("OUTBOUND", new OutboundSash(content()));
		ToolbarManager.setOutboundToolbar();
		OutboundController.initOutboundSashData();
	}

	public static void showWorkflowScreen() {
		if (needsLogin("WORKFLOW")) return;
		ToolbarManager.stripContextualToolBars();
		// content() resets only the outbound display mode, so the workflow mode is reset here.
		Session.setAttribute("CURRENT_WORKFLOW_DISPLAY", "SHOW_ITEM");
		shown("WORKFLOW", new WorkflowSash(content()));
		ToolbarManager.setWorkflowToolbar();
		WorkflowController.initWorkflowSashData();
	}

	public static void showTestTemplatesScreen() {
		if (needsLogin("TEST_TEMPLATE")) return;
		ToolbarManager.stripContextualToolBars();
		shown("TEST_TEMPLATE", new TestTemplateSash(content()));
		ToolbarManager.setTestByTemplateToolbar();
	}

	public static void showTransferScreen() {
		if (needsLogin("TRANSFER")) return;
		ToolbarManager.stripContextualToolBars();
		shown("TRANSFER", new TransferSash(content()));
		// The local tree is built before the remote one. false is passed to createRemoteTree.
		TransferController.createLocalTree();
		TransferController.createRemoteTree(false);
	}

	/** Running workflows against the server is done from the server's web pages. */
	public static void showTestCommunicationScreen() {
		// This screen and the services screen build no sash; they show a message that names the
		// signed-in server.
		if (needsLogin("TEST_COMMUNICATION")) return;
		showMessage("TEST_COMMUNICATION", "Run workflows from the server's workflow pages (" + Session.getAttribute(Session.LOGGED_IN_SERVER) + ").");
	}

	public static void showServicesScreen() {
		if (needsLogin("SERVICES")) return;
		showMessage("SERVICES", "Services are managed on the server's web pages (" + Session.getAttribute(Session.LOGGED_IN_SERVER) + ").");
	}

	public static void showScheduleScreen() {
		if (needsLogin("SCHEDULES")) return;
		ToolbarManager.stripContextualToolBars();
		shown("SCHEDULES", new ScheduleSash(content()));
	}

	/** Shows the current screen again, e.g. after the account changed. */
	public static void reloadCurrentScreen() {
		// For example, after an account change on the outbound screen this calls
		// showOutboundTemplateScreen again. A name with no case here shows the startup screen.
		switch (current) {
		case "INBOUND": showInboundTemplateScreen(); break;
		case "OUTBOUND": showOutboundTemplateScreen(); break;
		case "WORKFLOW": showWorkflowScreen(); break;
		case "TEST_TEMPLATE": showTestTemplatesScreen(); break;
		case "TRANSFER": showTransferScreen(); break;
		case "SCHEDULES": showScheduleScreen(); break;
		default: showStartupScreen();
		}
	}
}
