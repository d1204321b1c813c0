/*
 * Builds the transfer screen: two side-by-side trees for client and server files above a read-only
 * log. Each tree has a button that queues that tree's selection for upload or download. The screen
 * registers itself in the session as CURRENT_SASH, which is how TransferController finds
 * clientTree and serverTree to fill them. A transfer builds a TransferQueue and pushes one
 * TransferItem per file item under the selection. If the queue has work, it publishes a modal
 * progress shell and bar in the session and then starts the queue.
 */
package com.norsalor.bridgegate.gui.screen.transfer;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.comp.TemplateRevisionHistoryDialog;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The transfer screen: the account's files in the local account root and on the server, with
 * download and upload of the selected files, and a log of the transfers. A server file's menu opens
 * its revision history.
 */
public class TransferSash extends ClientSashForm {
	public Tree clientTree, serverTree;
	public Text txtLog;

	public TransferSash(Composite parent) {
		super(parent, SWT.VERTICAL, TRANSFER);
		// TransferController.sash() reads this attribute and does nothing when it is missing or
		// disposed; a newer TransferSash replaces it.
		Session.setAttribute("CURRENT_SASH", this);
		SashForm trees = new SashForm(this, SWT.HORIZONTAL);
		clientTree = tree(trees, "Client (" + Session.getAttribute("ACCOUNT_NAME") + ")", "Upload to server", TransferItem.EXPORT);
		serverTree = tree(trees, "Server", "Download to client", TransferItem.IMPORT);
		Menu menu = new Menu(serverTree);
		MenuItem history = new MenuItem(menu, SWT.PUSH);
		history.setText("Revision history...");
		// Only a single file item enables the entry: file items carry their path as String data,
		// while the root, group and folder items carry none.
		menu.addListener(SWT.Show, e -> history.setEnabled(serverTree.getSelectionCount() == 1 && serverTree.getSelection()[0].getData() instanceof String));
		history.addListener(SWT.Selection, e -> new TemplateRevisionHistoryDialog());
		serverTree.setMenu(menu);
		txtLog = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
		setWeights(new int[] { 75, 25 });
	}

	/**
	 * Builds one pane: a title, a right-aligned action button and a multi-select tree. The column
	 * order (Name, Revision, Changed by, Date) matches the text arrays TransferController sets;
	 * the local tree fills only the first two. The button passes this tree and the given
	 * TransferItem type to transfer.
	 */
	Tree tree(Composite parent, String title, String action, int type) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		new Label(c, SWT.NONE).setText(title);
		Button b = new Button(c, SWT.PUSH);
		b.setText(action);
		b.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		Tree tree = new Tree(c, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		// Spans both grid columns so the tree sits under the title and the button.
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		new TreeColumn(tree, SWT.NONE).setText("Name");
		new TreeColumn(tree, SWT.NONE).setText("Revision");
		new TreeColumn(tree, SWT.NONE).setText("Changed by");
		new TreeColumn(tree, SWT.NONE).setText("Date");
		tree.getColumn(0).setWidth(300);
		tree.getColumn(1).setWidth(70);
		tree.getColumn(2).setWidth(160);
		tree.getColumn(3).setWidth(150);
		b.addListener(SWT.Selection, e -> transfer(tree, type));
		return tree;
	}

	/** Queues the selected files (and the files below selected folders) for transfer. */
	void transfer(Tree tree, int type) {
		try {
			TransferQueue queue = new TransferQueue((String) Session.getAttribute(Session.LOGGED_IN_SERVER));
			// Each selected item goes through push, so selecting a group or folder queues every
			// file below it.
			for (TreeItem item : tree.getSelection()) push(queue, item, type);
			// When the queue reports no work, no progress dialog is opened and nothing is started.
			if (!queue.working()) return;
			// the queue steps the progress bar and closes its dialog when done
			Shell progress = new Shell(getShell(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
			progress.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
			progress.setLayout(new FillLayout());
			ProgressBar bar = new ProgressBar(progress, SWT.SMOOTH);
			// One bar step per queued item.
			bar.setMaximum(queue.queue.size());
			progress.setBounds(XMLEditor.getCenterXofWorkbench(300), XMLEditor.getCenterYofWorkbench(60), 300, 60);
			// Both are placed in the session before start() so they exist from the queue's first
			// step.
			Session.setAttribute("TRANSFER_PROGRESS_BAR_DIALOG", progress);
			Session.setAttribute("TRANSFER_PROGRESS_BAR", bar);
			progress.open();
			queue.start();
		} catch (Throwable t) {
			new ExceptionScreen(t);
		}
	}

	static void push(TransferQueue queue, TreeItem item, int type) {
		// A file item's String data is its path relative to the account root; any other item is
		// descended recursively.
		if (item.getData() instanceof String) queue.push(new TransferItem((String) item.getData(), type, Session.getLastLoginUserName()));
		else for (TreeItem child : item.getItems()) push(queue, child, type);
	}

	public void append(String line) {
		// The check lets transfers log after the screen is disposed, where Text.append would
		// otherwise throw.
		if (!txtLog.isDisposed()) txtLog.append(line + "\n");
	}
}
