/*
 * Builds the SWT main window and runs its event loop, and stores the client's settings as strings
 * under the PREFS preference node. main puts the display, shell, cool bar and content view form
 * into Session attributes before the menu, toolbar and screen managers run, because those managers
 * read them back. SashManager.content, for example, reads CONTENT_VIEWFORM when showing the
 * startup screen. Typed getters and setters all go through get, getBool and setProperty, and each
 * passes its default along. loggedIn switches the window to its signed-in state and records the
 * server list that getServerNames and getAvailableServers read.
 */
package com.norsalor.bridgegate.gui.control;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.screen.login.LoginDialog;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Owns the client's main window: menu bar, cool bar, the content area where SashManager shows the
 * screens, and the status bar; and the client's settings, kept in the user's preferences.
 * Start: java com.norsalor.bridgegate.gui.control.ClientController [server [user password]]
 */
public class ClientController {
	static final String PREFS = "/bridgegate/client/4.0/settings";
	private static final ClientController instance = new ClientController();
	private static Rectangle wizardLocation;
	private static String productType;

	public static ClientController getInstance() {
		return instance;
	}

	public static void main(String[] args) {
		Display display = new Display();
		Session.setAttribute("DISPLAY", display);
		Shell shell = new Shell(display);
		Session.setAttribute("SHELL", shell);
		BridgeGateController.serverMode = "C";
		// getAccountRootDir also creates the folder, so it exists before the controller is given
		// it.
		BridgeGateController.getInstance().setAccountRootDir(getAccountRootDir());
		shell.setText(LocalizedText.getLocalizedString("FRG_BG_CLIENT_[ACC_") + LocalizedText.getLocalizedString("FRG_]USER[")
				+ LocalizedText.getLocalizedString("OFFLINE_MSG_USER") + "]");
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
		shell.setLayout(layout);
		MenubarManager.setMenubar(shell);
		CoolBar coolbar = new CoolBar(shell, SWT.FLAT);
		coolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Session.setAttribute("COOLBAR", coolbar);
		ViewForm content = new ViewForm(shell, SWT.NONE);
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		Session.setAttribute("CONTENT_VIEWFORM", content);
		StatusbarManager.createStatusbar(shell).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ToolbarManager.setInitialToolbar();
		SashManager.showStartupScreen();
		// With no stored WINDOW value the window is placed at x 60, y 40 and sized 1100 by 760.
		Rectangle r = parseRectangle(getProperty(PREFS, "WINDOW", "60,40,1100,760"));
		shell.setBounds(r);
		shell.open();
		// Three arguments are taken as server, user and password and sign in at once. Otherwise
		// the login dialog gets the first argument, or null when there is none.
		if (args.length >= 3) {
			LoginDialog.login(args[0], args[1], args[2]);
		} else {
			new LoginDialog(args.length > 0 ? args[0] : null);
		}
		// Catching every Throwable keeps the loop running after a failing listener. The loop ends
		// only when the shell is disposed, and the display is disposed after it.
		while (!shell.isDisposed()) {
			try {
				if (!display.readAndDispatch()) display.sleep();
			} catch (Throwable t) {
				new ExceptionScreen(t);
			}
		}
		display.dispose();
	}

	/** After a sign-in: the account and client toolbars, and the servers list remembered. */
	public static void loggedIn(String server) {
		// The list is kept most-recent-first and without repeats. With stored "a,b,c", signing in
		// to b stores "b,a,c".
		List<String> servers = new ArrayList<String>(Arrays.asList(getServerNames()));
		servers.remove(server);
		servers.add(0, server);
		setProperty(PREFS, "SERVERS", String.join(",", servers));
		ToolbarManager.setClientToolbar1();
		ToolbarManager.setClientToolbar2(true);
		MenubarManager.setLoggedIn(true);
		StatusbarManager.setPanel2(getLastLoginDisplayName() + "@" + server);
		// The startup screen is shown again so that its text switches to the signed-in message.
		SashManager.showStartupScreen();
		((Shell) Session.getAttribute("SHELL")).layout(true, true);
	}

	public static String getProperty(String node, String key, String def) {
		return Preferences.of(node).get(key, def);
	}

	public static void setProperty(String node, String key, String value) {
		Preferences.of(node).put(key, value);
	}

	static String get(String key, String def) {
		return getProperty(PREFS, key, def);
	}

	static boolean getBool(String key, boolean def) {
		// The default is turned into "true" or "false" before it is parsed. The parse ignores
		// case, so stored "TRUE" gives true, while any other text, such as "yes", gives false.
		return Boolean.parseBoolean(get(key, "" + def));
	}

	static void setBool(String key, boolean b) {
		setProperty(PREFS, key, "" + b);
	}

	/**
	 * Expects "x,y,width,height", with spaces around the numbers allowed. Fewer than four parts,
	 * or a part that is not a number, throws an exception to the caller.
	 */
	static Rectangle parseRectangle(String s) {
		String[] p = s.split(",");
		return new Rectangle(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
	}

	/**
	 * Held only in this static field for the running client; nothing here stores it in the
	 * preferences.
	 */
	public static Rectangle getWizardLocation() {
		return wizardLocation;
	}

	public static void setWizardLocation(Rectangle r) {
		wizardLocation = r;
	}

	/** The edition when running without a server; null for the server-connected client. */
	public static String getProductType() {
		return productType;
	}

	/**
	 * Both this and isBridgeGateHealth come from Session.isLoggedIn, so they always give opposite
	 * answers.
	 */
	public static boolean isOffLineMode() {
		return !Session.isLoggedIn();
	}

	public static boolean isBridgeGateHealth() {
		return Session.isLoggedIn();
	}

	public static String getLastLoginDisplayName() {
		return Session.getLastLoginUserName();
	}

	public static String getLastLoginServerVersion() {
		return (String) Session.getAttribute("SERVER_VERSION");
	}

	/**
	 * Keeps only major.minor: "9.0.8" becomes "9.0", which is 9.0, and "10" is 10.0. A null or
	 * non-numeric version throws inside the try, so the method returns 0.
	 */
	public static float getLastLoginServerVersionFloat() {
		try {
			String[] p = getLastLoginServerVersion().split("\\.");
			return Float.parseFloat(p[0] + (p.length > 1 ? "." + p[1] : ""));
		} catch (Exception e) {
			return 0f;
		}
	}

	/** The servers signed in to before, the last first. */
	public static String[] getServerNames() {
		String s = get("SERVERS", "");
		// The length check matters because "".split(",") yields one empty name rather than none.
		return s.length() == 0 ? new String[0] : s.split(",");
	}

	/** The servers signed in to before, each as its URL and alias (the URL). */
	public static ArrayList<HashMap<String, String>> getAvailableServers() {
		// Each entry maps both URL and ALIAS to the stored name, one map per name, in
		// getServerNames order.
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (String name : getServerNames()) {
			HashMap<String, String> server = new HashMap<String, String>();
			server.put("URL", name);
			server.put("ALIAS", name);
			list.add(server);
		}
		return list;
	}

	/** The local working copy of the accounts' files, as transferred from the server. */
	public static String getAccountRootDir() {
		return dir("ACCOUNT_ROOT", "accounts");
	}

	public static String getDataArchive() {
		return dir("DATA_ARCHIVE", "data_archive");
	}

	public static String getDataTemp() {
		return dir("DATA_TEMP", "data_temp");
	}

	/**
	 * The default is user.home/bridgegate/name. mkdirs runs on every call, for a configured path
	 * too, so callers can write into the folder at once.
	 */
	static String dir(String key, String name) {
		String d = get(key, System.getProperty("user.home") + File.separator + "bridgegate" + File.separator + name);
		new File(d).mkdirs();
		return d;
	}

	public static String getResultViewer() {
		return get("RESULT_VIEWER", "");
	}

	/**
	 * The limit is returned as text, with a default of 1000000; callers must parse it.
	 */
	public static String getMaxResultsSizeForSendData() {
		return get("MAX_RESULTS_SIZE_FOR_SEND_DATA", "1000000");
	}

	public static boolean getAutoExpandCollapseTrees() {
		return getBool("AUTO_EXPAND_COLLAPSE_TREES", true);
	}

	/** "TRUE" when encodings may be set per field. */
	public static String getOverrideEncodingAtFieldLevel() {
		return get("OVERRIDE_ENCODING_AT_FIELD_LEVEL", "FALSE");
	}

	/**
	 * QuickCodeSetAddDialog reads both delimiters once, when each instance is created. A change
	 * made through the setters therefore reaches only dialogs created afterwards.
	 */
	public static String getQuickValueAddFieldDelimiter() {
		return get("QUICK_VALUE_ADD_FIELD_DELIMITER", ",");
	}

	public static String getQuickValueAddRecordDelimiter() {
		// In Java the default "\\n" is the two characters backslash and n, not a newline
		// character.
		return get("QUICK_VALUE_ADD_RECORD_DELIMITER", "\\n");
	}

	public static void setQuickValueAddFieldDelimiter(String d) {
		setProperty(PREFS, "QUICK_VALUE_ADD_FIELD_DELIMITER", d);
	}

	public static void setQuickValueAddRecordDelimiter(String d) {
		setProperty(PREFS, "QUICK_VALUE_ADD_RECORD_DELIMITER", d);
	}

	/**
	 * Each test-template validation flag is stored as "true" or "false" under its own TT_ key,
	 * with a default of false. The TT_OUT_ keys hold the outbound versions of the element,
	 * segment, transaction-set and functional-group checks.
	 */
	public static boolean getTestTemplateUseInboundValidation() { return getBool("TT_USE_INBOUND_VALIDATION", false); }
	public static void setTestTemplateUseInboundValidation(boolean b) { setBool("TT_USE_INBOUND_VALIDATION", b); }
	public static boolean getTestTemplateUseOutboundValidation() { return getBool("TT_USE_OUTBOUND_VALIDATION", false); }
	public static void setTestTemplateUseOutboundValidation(boolean b) { setBool("TT_USE_OUTBOUND_VALIDATION", b); }
	public static boolean getTestTemplateElementValidation() { return getBool("TT_ELEMENT_VALIDATION", false); }
	public static void setTestTemplateElementValidation(boolean b) { setBool("TT_ELEMENT_VALIDATION", b); }
	public static boolean getTestTemplateSegmentValidation() { return getBool("TT_SEGMENT_VALIDATION", false); }
	public static void setTestTemplateSegmentValidation(boolean b) { setBool("TT_SEGMENT_VALIDATION", b); }
	public static boolean getTestTemplateTransactionSetValidation() { return getBool("TT_TRANSACTION_SET_VALIDATION", false); }
	public static void setTestTemplateTransactionSetValidation(boolean b) { setBool("TT_TRANSACTION_SET_VALIDATION", b); }
	public static boolean getTestTemplateFunctionalGroupValidation() { return getBool("TT_FUNCTIONAL_GROUP_VALIDATION", false); }
	public static void setTestTemplateFunctionalGroupValidation(boolean b) { setBool("TT_FUNCTIONAL_GROUP_VALIDATION", b); }
	public static boolean getTestTemplateOutboundElementValidation() { return getBool("TT_OUT_ELEMENT_VALIDATION", false); }
	public static void setTestTemplateOutboundElementValidation(boolean b) { setBool("TT_OUT_ELEMENT_VALIDATION", b); }
	public static boolean getTestTemplateOutboundSegmentValidation() { return getBool("TT_OUT_SEGMENT_VALIDATION", false); }
	public static void setTestTemplateOutboundSegmentValidation(boolean b) { setBool("TT_OUT_SEGMENT_VALIDATION", b); }
	public static boolean getTestTemplateOutboundTransactionSetValidation() { return getBool("TT_OUT_TRANSACTION_SET_VALIDATION", false); }
	public static void setTestTemplateOutboundTransactionSetValidation(boolean b) { setBool("TT_OUT_TRANSACTION_SET_VALIDATION", b); }
	public static boolean getTestTemplateOutboundFunctionalGroupValidation() { return getBool("TT_OUT_FUNCTIONAL_GROUP_VALIDATION", false); }
	public static void setTestTemplateOutboundFunctionalGroupValidation(boolean b) { setBool("TT_OUT_FUNCTIONAL_GROUP_VALIDATION", b); }
}
