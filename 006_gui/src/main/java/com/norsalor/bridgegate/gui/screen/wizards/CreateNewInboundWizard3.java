/*
 * Wizard page that lists, for each workflow group directory of the current account under the
 * account root, the .xml files in its inbound_templates or outbound_templates folder, and lets one
 * be picked as the template to copy. Groups and files are sorted by path, and groups without
 * templates are left out. next stores the chosen file's path without ".xml" as COPYFILE and its
 * group name as COPYDIR. It also suggests a NAME if none is set and returns the step to page 4.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.gui.control.Session;

import java.io.File;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The template to copy: the account's templates of the same kind, by workflow group.
 */
public class CreateNewInboundWizard3 extends WizardPage {
	Tree templates;

	public CreateNewInboundWizard3(Tree tree, HashMap props) {
		super(tree, props, "Copy a template", "Choose the template to copy.");
	}

	boolean outbound() {
		return false;
	}

	void createContent(Composite c) {
		templates = new Tree(c, SWT.SINGLE | SWT.BORDER);
		templates.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		String folder = outbound() ? "outbound_templates" : "inbound_templates";
		File account = new File(BridgeGateController.getInstance().getAccountRootDir(), (String) Session.getAttribute("ACCOUNT_NAME"));
		File[] groups = account.listFiles(File::isDirectory);
		// listFiles returns null when the account directory is missing, which leaves the tree
		// empty.
		if (groups == null) return;
		java.util.Arrays.sort(groups);
		for (File g : groups) {
			File[] files = new File(g, folder).listFiles((d, n) -> n.toLowerCase().endsWith(".xml"));
			if (files == null || files.length == 0) continue;
			java.util.Arrays.sort(files);
			TreeItem gi = new TreeItem(templates, SWT.NONE);
			gi.setText(g.getName());
			for (File f : files) {
				TreeItem ti = new TreeItem(gi, SWT.NONE);
				ti.setText(f.getName().substring(0, f.getName().length() - 4));
				// Only template items carry a File, which is how next tells them from group items.
				ti.setData(f);
			}
			gi.setExpanded(true);
		}
	}

	Runnable next() {
		TreeItem[] sel = templates.getSelection();
		if (sel.length == 0 || !(sel[0].getData() instanceof File)) {
			error("Choose a template.");
			return null;
		}
		String path = ((File) sel[0].getData()).getAbsolutePath();
		// E.g. ".../orders/inbound_templates/po.xml" gives COPYFILE
		// ".../orders/inbound_templates/po" and COPYDIR "orders".
		props.put("COPYFILE", path.substring(0, path.length() - 4));
		props.put("COPYDIR", sel[0].getParentItem().getText());
		// A NAME already in props, e.g. from an earlier pass through this page, is kept; otherwise
		// the template "po" gives "copy_of_po".
		if (props.get("NAME") == null) props.put("NAME", "copy_of_" + sel[0].getText());
		return this::finish;
	}

	Runnable back() {
		return () -> {
			if (outbound()) new CreateNewOutboundWizard1(tree, (HashMap) props);
			else new CreateNewInboundWizard1(tree, (HashMap) props);
		};
	}

	/** The last page, where the template is named and made. */
	void finish() {
		if (outbound()) new CreateNewOutboundWizard4(tree, (HashMap) props);
		else new CreateNewInboundWizard4(tree, (HashMap) props);
	}
}
