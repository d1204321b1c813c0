package com.norsalor.bridgegate.gui.screen.transfer;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Fills the transfer screen's trees: account, workflow groups, then the inbound and outbound
 * templates, schedules and workflows of each group, with each file's revision. A file item's data
 * is its path relative to the account root ("account/group/inbound_templates/name.xml").
 */
public class TransferController {
	/**
	 * Order matters: entry i pairs with PREFIXES[i] in createRemoteTree. Workflows sit directly in
	 * the group directory, hence the empty folder name.
	 */
	static final String[][] FOLDERS = { { "inbound_templates", "LBL_IN_TEMPLATES" }, { "outbound_templates", "LBL_OUT_TEMPLATES" },
			{ "schedules", "LBL_SCHEDULES" }, { "", "LBL_WORKFLOWS" } };
	/**
	 * For REVISION_ID = "12" the first group captures 12.
	 */
	static final Pattern REVISION = Pattern.compile("REVISION_ID\\s*=\\s*\"(\\d+)\"");

	static TransferSash sash() {
		Object s = Session.getAttribute("CURRENT_SASH");
		return s instanceof TransferSash ? (TransferSash) s : null;
	}

	static String account() {
		return (String) Session.getAttribute("ACCOUNT_NAME");
	}

	interface Lister {
		List<String> list(String dir, String ext) throws Exception;
	}

	/**
	 * Builds account, group, folder, file. Only a local tree reads each file's revision from disk;
	 * the remote tree is built by createRemoteTree instead.
	 */
	static void fill(Tree tree, Lister lister, boolean local) throws Exception {
		tree.removeAll();
		String account = account();
		TreeItem root = new TreeItem(tree, SWT.NONE);
		root.setText(account);
		root.setImage(ImageManager.imgAccounts32);
		for (String group : lister.list(account, "DIRECTORY")) {
			TreeItem g = new TreeItem(root, SWT.NONE);
			g.setText(group.toLowerCase());
			g.setImage(ImageManager.imgWorkflowGroup16);
			for (String[] folder : FOLDERS) {
				// For example "account/group/schedules", or just "account/group" for workflows.
				String dir = account + "/" + group + (folder[0].length() > 0 ? "/" + folder[0] : "");
				TreeItem f = new TreeItem(g, SWT.NONE);
				f.setText(LocalizedText.getLocalizedString(folder[1]));
				for (String file : lister.list(dir, "xml")) {
					TreeItem item = new TreeItem(f, SWT.NONE);
					String path = dir + "/" + file;
					// Cuts the four characters of ".xml"; the lister is asked only for xml files.
					item.setText(new String[] { file.substring(0, file.length() - 4), local ? localRevision(path) : "" });
					item.setData(path);
				}
			}
			g.setExpanded(true);
		}
		root.setExpanded(true);
	}

	/**
	 * A missing or unreadable file, or one without REVISION_ID, shows revision "0".
	 */
	static String localRevision(String path) {
		try {
			Matcher m = REVISION.matcher(new String(Files.readAllBytes(new File(BridgeGateController.getInstance().getAccountRootDir(), path).toPath()), StandardCharsets.UTF_8));
			return m.find() ? m.group(1) : "0";
		} catch (Exception e) {
			return "0";
		}
	}

	public static void createLocalTree() {
		TransferSash sash = sash();
		if (sash == null || sash.isDisposed()) return;
		try {
			fill(sash.clientTree, Session::listLocalFolder, true);
		} catch (Throwable t) {
			new ExceptionScreen(t);
		}
	}

	/** The server's listing: each file with its revision, and who changed it last and when (a locked file shows its locker). */
	public static void createRemoteTree(boolean refresh) {
		TransferSash sash = sash();
		if (sash == null || sash.isDisposed()) return;
		try {
			// The listing is fetched before the tree is cleared, so a failed request leaves the
			// old tree in place.
			Map<String, List<RemoteDirectoryProps>> groups = remoteListing(account());
			Tree tree = sash.serverTree;
			tree.removeAll();
			TreeItem root = new TreeItem(tree, SWT.NONE);
			root.setText(account());
			root.setImage(ImageManager.imgAccounts32);
			for (Map.Entry<String, List<RemoteDirectoryProps>> group : groups.entrySet()) {
				TreeItem g = new TreeItem(root, SWT.NONE);
				g.setText(group.getKey().toLowerCase());
				g.setImage(ImageManager.imgWorkflowGroup16);
				for (int i = 0; i < FOLDERS.length; i++) {
					TreeItem f = new TreeItem(g, SWT.NONE);
					f.setText(LocalizedText.getLocalizedString(FOLDERS[i][1]));
					String dir = account() + "/" + group.getKey() + (FOLDERS[i][0].length() > 0 ? "/" + FOLDERS[i][0] : "");
					for (RemoteDirectoryProps file : group.getValue()) {
						// Each group's files arrive in one list, and the prefix picks the folder:
						// "OBT/x.xml" goes under outbound templates as "x.xml".
						if (!file.getFileName().startsWith(PREFIXES[i]) || !file.getFileName().toLowerCase().endsWith(".xml")) continue;
						String name = file.getFileName().substring(PREFIXES[i].length());
						// An unlocked file may come as null or as the text "null"; a locked one
						// shows its locker after the name, as "name [locker]".
						String locker = file.getFileLocks() == null || "null".equals(file.getFileLocks()) ? "" : " [" + file.getFileLocks() + "]";
						TreeItem item = new TreeItem(f, SWT.NONE);
						item.setText(new String[] { name.substring(0, name.length() - 4) + locker, file.getFileRevisionId(), file.getFileUserNames(), file.getFileDates() });
						item.setData(dir + "/" + name);
					}
				}
				g.setExpanded(true);
			}
			root.setExpanded(true);
		} catch (Throwable t) {
			new ExceptionScreen(t);
		}
	}

	/** The prefixes of the listing's file names, in the order of FOLDERS. */
	static final String[] PREFIXES = { "IBT/", "OBT/", "SCH/", "WF/" };

	/**
	 * The account's workflow groups and their files from the GUI servlet's "_WFG_LIST" request: five
	 * parallel lists (names, locks, revisions, users, dates), groups split by the group separator (1D), entries by
	 * the record separator (1E), each group's first entry the group itself.
	 */
	static Map<String, List<RemoteDirectoryProps>> remoteListing(String account) throws IOException {
		List<String> r = GUIServletConnection.sendRequest("_WFG_LIST", new ArrayList<String>(Arrays.asList(account)));
		// Case-insensitive keys list the groups alphabetically, and groups whose names differ only
		// in case share one entry, the later one winning.
		Map<String, List<RemoteDirectoryProps>> groups = new TreeMap<String, List<RemoteDirectoryProps>>(String.CASE_INSENSITIVE_ORDER);
		// A reply of fewer than five lists gives an empty map, and then the tree shows only the
		// account.
		if (r.size() < 5) return groups;
		String[][] lists = new String[5][];
		// The -1 limit keeps trailing empty strings, so groups and entries stay at the same
		// positions in all five lists.
		for (int i = 0; i < 5; i++) lists[i] = r.get(i).split("\u001d", -1);
		for (int g = 0; g < lists[0].length; g++) {
			String[] names = lists[0][g].split("\u001e", -1);
			if (names[0].length() == 0) continue;
			List<RemoteDirectoryProps> files = new ArrayList<RemoteDirectoryProps>();
			// Entry 0 is the group name; file i has its lock, revision, user and date at entry i
			// of the same group in the other four lists.
			for (int i = 1; i < names.length; i++) {
				RemoteDirectoryProps file = new RemoteDirectoryProps();
				file.setFileName(names[i]);
				file.setFileLocks(entry(lists[1], g, i));
				file.setFileRevisionId(entry(lists[2], g, i));
				file.setFileUserNames(entry(lists[3], g, i));
				file.setFileDates(entry(lists[4], g, i));
				files.add(file);
			}
			groups.put(names[0], files);
		}
		return groups;
	}

	/**
	 * A missing group or entry gives "", so a short list cannot throw while the listing is read.
	 */
	static String entry(String[] groups, int group, int index) {
		String[] entries = group < groups.length ? groups[group].split("\u001e", -1) : new String[0];
		return index < entries.length ? entries[index] : "";
	}

	/** After files were sent or deleted the server reloads its workflows and schedules. */
	public static void refreshServer() {
		try {
			// Workflows are reloaded before schedules; a failure is only printed and does not
			// reach the user.
			GUIServletConnection.sendRequest("_RE_WFS", new ArrayList());
			GUIServletConnection.sendRequest("_RE_SCHEDS", new ArrayList());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A file item's path below the account, without ".xml" ("/group/inbound_templates/name"): the revision history dialog puts the account before it and ".xml" after it. */
	public static String constructPathForTreeItem(TreeItem item) {
		// Account, group and folder items carry no path and give their text instead.
		if (!(item.getData() instanceof String)) return item.getText();
		String path = (String) item.getData();
		// "account/g/inbound_templates/n.xml" gives "/g/inbound_templates/n".
		return path.substring(path.indexOf('/'), path.length() - 4);
	}
}
