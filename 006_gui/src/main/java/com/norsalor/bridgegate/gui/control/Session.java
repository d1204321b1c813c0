package com.norsalor.bridgegate.gui.control;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.gui.comp.TreeItemHolder;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The desktop client's session: the signed-in user's values (held statically by SessionBase), the
 * objects changed and not yet saved (saveCache), and the calls that refresh the account's data
 * from the server through the GUI servlet.
 */
public class Session extends SessionBase {
	public static final String INBOUND = "INBOUND";
	public static final String OUTBOUND = "OUTBOUND";
	public static final String INBOUND_TABLE_LIST = "INBOUND_TABLE_LIST";
	/**
	 * The ASCII unit, record and group separators that split the servlet's answers into fields,
	 * records and groups.
	 */
	static final String FLD = "\u001f", REC = "\u001e", GRP = "\u001d";

	/** Objects changed in the client and waiting for the save dialog, by their cache key. */
	public static HashMap saveCache = new HashMap();

	/**
	 * Made on first use and then shared by every caller, so a caller must not dispose them.
	 */
	private static Font titleFont, descriptionFont, boldFont;

	static Display display() {
		return (Display) getAttribute("DISPLAY");
	}

	public static Color getWhite() {
		return display().getSystemColor(SWT.COLOR_WHITE);
	}

	public static Color getRed() {
		return display().getSystemColor(SWT.COLOR_RED);
	}

	public static Font getDefaultSystemFont() {
		return display().getSystemFont();
	}

	public static Font getDefaultSystemFontAsBold() {
		if (boldFont == null) boldFont = derive(0, SWT.BOLD);
		return boldFont;
	}

	public static Font getDialogTitleFont() {
		if (titleFont == null) titleFont = derive(2, SWT.BOLD);
		return titleFont;
	}

	public static Font getDialogDescriptionFont() {
		if (descriptionFont == null) descriptionFont = derive(0, SWT.NORMAL);
		return descriptionFont;
	}

	/**
	 * Bases the font on the first FontData of the system font. For example, a 9 pt system font
	 * gives an 11 pt bold title font when grow is 2.
	 */
	private static Font derive(int grow, int style) {
		FontData fd = display().getSystemFont().getFontData()[0];
		return new Font(display(), fd.getName(), fd.getHeight() + grow, style);
	}

	/** A browser showing the given help page, filling the shell or set as the view form's content. */
	public static Browser createHelpScreen(Composite parent, String url) {
		Browser browser = new Browser(parent, SWT.NONE);
		if (parent instanceof ViewForm) {
			((ViewForm) parent).setContent(browser);
		} else if (parent.getLayout() instanceof org.eclipse.swt.layout.GridLayout) {
			browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		// url is a local file path. When no such file exists, the browser is left blank.
		if (new File(url).exists()) browser.setUrl(new File(url).toURI().toString());
		return browser;
	}

	public static boolean isHtml5CanvasCompatible() {
		return true;
	}

	public static String getLocalIPAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			// Used when the local host name cannot be resolved.
			return "127.0.0.1";
		}
	}

	/**
	 * A copy of a held (copied) tree branch whose template items are clones, so that each paste
	 * inserts objects of its own.
	 */
	public static TreeItemHolder createTreeItemHolder(TreeItemHolder source, boolean withChildren, boolean isXML, String direction) {
		TreeItemHolder copy = new TreeItemHolder();
		copy.setData(cloneOf(source.getData()));
		// Children are copied only when withChildren is set, and then recursively to every depth.
		if (withChildren) for (Object child : source.getChildren()) copy.addChild(createTreeItemHolder((TreeItemHolder) child, true, isXML, direction));
		return copy;
	}

	/**
	 * Calls a public clone method by reflection. Without one, or when the call fails, the same
	 * object is returned, and pastes of it then share that object.
	 */
	static Object cloneOf(Object o) {
		try {
			return o instanceof Cloneable ? o.getClass().getMethod("clone").invoke(o) : o;
		} catch (Exception e) {
			return o;
		}
	}

	// ---------------------------------------------------------------- signed-in user

	/**
	 * Signs in with the GUI servlet's "_K40" request. On success the session holds the server, the
	 * user, its accounts and permissions; on a refused sign-in it is left signed out and false is
	 * returned. A server that answers nothing (the servlet does so while the server is inactive,
	 * e.g. without a valid licence) refused nothing: that is an IOException.
	 */
	public static boolean login(String server, String user, String password) throws IOException {
		setAttribute(LOGGED_IN_SERVER, server);
		setLastLoginUserName(user);
		setLastLoginPassword(password);
		ArrayList<String> params = new ArrayList<String>(Arrays.asList(user, password, "######"));
		List<String> r = GUIServletConnection.sendRequest("_K40", params);
		// The answer is read as: 0 the accounts, 1 the status, 3 the permissions, 4 the server
		// version, 5 the login name. Only status _X1 or _X2 is a success.
		if (r.size() < 2 || !(r.get(1).equals("_X1") || r.get(1).equals("_X2"))) {
			// Undone on any failure, so isLoggedIn stays false after a refused or unanswered
			// sign-in.
			setAttribute(LOGGED_IN_SERVER, null);
			setLastLoginUserName(null);
			setLastLoginPassword(null);
			if (r.isEmpty()) throw new IOException("The server at " + server + " gave no answer; it answers the client only while it is active (licensed)");
			return false;
		}
		setAttribute(ACCOUNTS_STRING_DELIMITED, r.get(0));
		clearServerAccountCache();
		if (r.size() > 3) setAttribute("PERMISSIONS", Arrays.asList(r.get(3).split(FLD)));
		if (r.size() > 4) setAttribute("SERVER_VERSION", r.get(4));
		// Falls back to the name that was typed when the server sends no login name.
		setAttribute("LOGIN_NAME", r.size() > 5 ? r.get(5) : user);
		setLastLoginDisplayName(user);
		return true;
	}

	public static boolean isLoggedIn() {
		return getAttribute(LOGGED_IN_SERVER) != null;
	}

	/** The permissions string is TP, account data, data connection, data depot, transfer, ... */
	static boolean hasPermission(int index) {
		// Only the exact text "TRUE" counts. No list, or a list too short for the index, means no
		// permission.
		List perms = (List) getAttribute("PERMISSIONS");
		return perms != null && perms.size() > index && "TRUE".equals(perms.get(index));
	}

	public static boolean enableRepositoryMenu() {
		return hasPermission(2) || hasPermission(3);
	}

	public static boolean enableTransferMenu() {
		// This checks the sign-in itself; enableRepositoryMenu leaves that check to its caller.
		return isLoggedIn() && hasPermission(4);
	}

	public static String[] getAllAccountsForUser() {
		return getAccountsFromServer();
	}

	// ---------------------------------------------------------------- server data of the account

	static String account() {
		return (String) getAttribute("ACCOUNT_NAME");
	}

	/** Sends a request and joins a chunked answer (chunk, MORE ... chunk, DONE). */
	static String requestChunked(String code, String... params) throws IOException {
		List<String> r = GUIServletConnection.sendRequest(code, new ArrayList<String>(Arrays.asList(params)));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < r.size(); i += 2) {
			if (r.get(i).equals("_X0")) return null;
			sb.append(r.get(i));
			if (!"MORE".equals(r.get(i + 1))) break;
		}
		return sb.toString();
	}

	/** Stores the request's field-delimited answer as a list under the given attribute. */
	static void refreshList(String attribute, String code) {
		// Signed out, without an account, or on an IOException, the attribute keeps its previous
		// value.
		if (!isLoggedIn() || account() == null) return;
		try {
			String s = requestChunked(code, account());
			List<String> list = new ArrayList<String>();
			// Fields and records are flattened into one list and empty pieces are dropped. For
			// example, "a" FLD "b" REC REC gives [a, b].
			if (s != null) for (String v : s.split("[" + FLD + REC + "]")) if (v.length() > 0) list.add(v);
			setAttribute(attribute, list);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void refreshDistinctTradingPartnerKeys() {
		refreshList("DISTINCT_TRADING_PARTNER_KEYS", "_U1");
	}

	public static void refreshDistinctAccountKeys() {
		refreshList("DISTINCT_ACCOUNT_KEYS", "_U2");
	}

	public static void refreshDistinctTradingPartnerNames() {
		refreshList("DISTINCT_TRADING_PARTNER_NAMES", "_E");
	}

	public static void refreshDistinctTradingPartnerKeysAndSearchables() {
		refreshList("DISTINCT_TRADING_PARTNER_KEYS_AND_SEARCHABLES", "_GTPS");
	}

	/** The account's keys and values, and the account itself with its id on the server (the test screen reads it). */
	public static void refreshAccount() {
		// ACCOUNT_OBJECT is set even when signed out; it then has no server id.
		refreshList("ACCOUNT_KEYS_AND_VALUES", "_GAS");
		if (account() == null) return;
		Account account = new Account(account());
		if (isLoggedIn()) try {
			List<String> id = GUIServletConnection.sendRequest("_GET_ACCOUNT_ID", new ArrayList<String>(Arrays.asList(account())));
			if (!id.isEmpty() && !"_X0".equals(id.get(0))) account.setAccountId(id.get(0));
		} catch (IOException e) {
			e.printStackTrace();
		}
		setAttribute("ACCOUNT_OBJECT", account);
	}

	public static void refreshMessageQueues() {
		refreshList("MESSAGE_QUEUES", "_RMQ");
	}

	public static void refreshScheduleCalendars() {
		refreshList("SCHEDULE_CALENDARS", "_LIST_SCHCAL");
	}

	public static void refreshDataDepots() {
		refreshList("DATA_DEPOT_NAMES", "_RDD");
	}

	public static void refreshEncodingConversions() {
		if (!isLoggedIn()) return;
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			for (String line : GUIServletConnection.sendRequest("_ENCYLST", new ArrayList())) {
				int i = line.indexOf(FLD);
				// Splits at the first FLD only, so a value may itself contain FLD. Lines with no
				// FLD, or with an empty name, are skipped.
				if (i > 0) map.put(line.substring(0, i), line.substring(i + 1));
			}
			setAttribute("ENCODING_CONVERSIONS", map);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Data connections of the account: groups of name, direction and properties. */
	public static void refreshDataConnectionsRemote() {
		if (!isLoggedIn() || account() == null) return;
		try {
			String s = requestChunked("_H", account());
			ArrayList<DataConnection> list = new ArrayList<DataConnection>();
			if (s != null) for (String group : s.split(GRP)) {
				// At most three parts are taken, so the properties may contain REC. Groups with
				// fewer parts are skipped, and the text "null" as direction becomes null.
				String[] p = group.split(REC, 3);
				if (p.length == 3) list.add(new DataConnection(p[0], "null".equals(p[1]) ? null : p[1], p[2]));
			}
			setAttribute(DATA_CONNECTIONS, list);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Without a server the data connections are those already held. */
	public static void refreshDataConnectionsLocal() {
		// Keeps the connections already held; an empty list is made only when none are held.
		if (getAttribute(DATA_CONNECTIONS) == null) setAttribute(DATA_CONNECTIONS, new ArrayList<DataConnection>());
	}

	// ---------------------------------------------------------------- templates, workflows, schedules

	/** The server's listing of an account-relative folder ("_Q0"): its folders for "DIRECTORY", else its files ending in ext. */
	public static List<String> listServerFolder(String dir, String ext) throws IOException {
		List<String> r = GUIServletConnection.sendRequest("_Q0", new ArrayList<String>(Arrays.asList(dir, ext)));
		List<String> names = new ArrayList<String>();
		// Only the first answer entry is read. An empty answer gives an empty list.
		if (!r.isEmpty()) for (String n : r.get(0).split(REC)) if (n.length() > 0) names.add(n);
		names.sort(String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/** The local account root's listing of an account-relative folder, as listServerFolder gives the server's. */
	public static List<String> listLocalFolder(String dir, String ext) {
		// ext must be lower case, since only the file name is lowered. A missing folder gives an
		// empty list.
		File[] files = new File(BridgeGateController.getInstance().getAccountRootDir(), dir).listFiles(
				f -> "DIRECTORY".equals(ext) ? f.isDirectory() : f.isFile() && f.getName().toLowerCase().endsWith("." + ext));
		List<String> names = new ArrayList<String>();
		if (files != null) for (File f : files) names.add(f.getName());
		names.sort(String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/** The listing the screens show: the server's when signed in, else the local copy's. */
	public static List<String> listFolder(String dir, String ext) throws IOException {
		return isLoggedIn() ? listServerFolder(dir, ext) : listLocalFolder(dir, ext);
	}

	/**
	 * Copies an account-relative file ("account/group/outbound_templates/name.xml") from the server
	 * ("_W") into the local account root, with the parameters of the transfer screen's import.
	 */
	public static void importFromServer(String path) throws IOException {
		String user = getLastLoginUserName() + "@" + getLocalIPAddress(), date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// The group is the second path segment; for example, "acc/grp/outbound_templates/x.xml"
		// gives "grp". A one-segment path gives "NA".
		String group = path.split("/").length > 1 ? path.split("/")[1] : "NA";
		// Server 9.0.8 takes the group first and other versions take it last. The path is
		// lower-cased for the request, but the local file keeps the path as given.
		String data = "9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion()) ? requestChunked("_W", group, path.toLowerCase(), user, date, "UNKNOWN")
				: requestChunked("_W", path.toLowerCase(), user, date, "UNKNOWN", group);
		// Nothing is written when the server answers _X0 or sends nothing.
		if (data == null || data.length() == 0) throw new IOException("The server has no file " + path);
		File file = new File(BridgeGateController.getInstance().getAccountRootDir(), path);
		file.getParentFile().mkdirs();
		// Written as UTF-8, replacing any local file of that name.
		Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The inbound template at folder/name under the account root, from the save cache when it was
	 * changed and not saved yet, else read from its file.
	 */
	public static InboundTemplateMaintenance getInboundTemplate(String folder, String name, int unused) {
		String key = "INBOUND:" + folder + "/" + name;
		// Once read, the template stays in saveCache, so later calls return the same object until
		// removeFromSaveCache drops it.
		InboundTemplateMaintenance it = (InboundTemplateMaintenance) saveCache.get(key);
		if (it == null) {
			it = new InboundTemplateMaintenance();
			it.parseTemplate(folder + "/" + name);
			saveCache.put(key, it);
		}
		// Set on every call, whether the template came from the cache or was just read.
		setAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE", it);
		return it;
	}

	public static OutboundTemplateMaintenance getOutboundTemplate(String folder, String name, boolean reload) {
		String key = "OUTBOUND:" + folder + "/" + name;
		// reload reads the file again and replaces the cached object, so changes held in the old
		// one are no longer in the cache.
		OutboundTemplateMaintenance ot = reload ? null : (OutboundTemplateMaintenance) saveCache.get(key);
		if (ot == null) {
			ot = new OutboundTemplateMaintenance();
			ot.parseTemplate(folder, name);
			saveCache.put(key, ot);
		}
		return ot;
	}

	public static Workflow getWorkflowFromCache(String name, String wfGroup, String account) {
		return (Workflow) saveCache.get("WORKFLOW:" + account + "/" + wfGroup + "/" + name);
	}

	public static boolean isScheduleInSaveCache(String name, String wfGroup, String account) {
		return getScheduleFromCache(name, wfGroup, account) != null;
	}

	public static Schedule getScheduleFromCache(String name, String wfGroup, String account) {
		return (Schedule) saveCache.get("SCHEDULE:" + account + "/" + wfGroup + "/" + name);
	}

	/** Drops the object from the save cache (it was saved, or reloaded from the server). */
	public static void removeFromSaveCache(Object o, boolean unused) {
		// Matches by identity, and drops every key that holds this object.
		for (Iterator it = saveCache.values().iterator(); it.hasNext();) {
			if (it.next() == o) it.remove();
		}
	}
}
