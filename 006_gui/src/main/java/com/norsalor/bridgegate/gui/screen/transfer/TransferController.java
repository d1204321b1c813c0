package com.norsalor.bridgegate.gui.screen.transfer;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
	static final String[][] FOLDERS = { { "inbound_templates", "LBL_IN_TEMPLATES" }, { "outbound_templates", "LBL_OUT_TEMPLATES" },
			{ "schedules", "LBL_SCHEDULES" }, { "", "LBL_WORKFLOWS" } };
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
				String dir = account + "/" + group + (folder[0].length() > 0 ? "/" + folder[0] : "");
				TreeItem f = new TreeItem(g, SWT.NONE);
				f.setText(LocalizedText.getLocalizedString(folder[1]));
				for (String file : lister.list(dir, "xml")) {
					TreeItem item = new TreeItem(f, SWT.NONE);
					String path = dir + "/" + file;
					item.setText(new String[] { file.substring(0, file.length() - 4), local ? localRevision(path) : "" });
					item.setData(path);
				}
			}
			g.setExpanded(true);
		}
		root.setExpanded(true);
	}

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

	/** The server's listing, through the GUI servlet's "_Q0" request. */
	public static void createRemoteTree(boolean refresh) {
		TransferSash sash = sash();
		if (sash == null || sash.isDisposed()) return;
		try {
			fill(sash.serverTree, Session::listServerFolder, false);
		} catch (Throwable t) {
			new ExceptionScreen(t);
		}
	}

	/** After files were sent or deleted the server reloads its workflows and schedules. */
	public static void refreshServer() {
		try {
			GUIServletConnection.sendRequest("_RE_WFS", new ArrayList());
			GUIServletConnection.sendRequest("_RE_SCHEDS", new ArrayList());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A file item's path below the account, without ".xml" ("/group/inbound_templates/name"): the revision history dialog puts the account before it and ".xml" after it. */
	public static String constructPathForTreeItem(TreeItem item) {
		if (!(item.getData() instanceof String)) return item.getText();
		String path = (String) item.getData();
		return path.substring(path.indexOf('/'), path.length() - 4);
	}
}
