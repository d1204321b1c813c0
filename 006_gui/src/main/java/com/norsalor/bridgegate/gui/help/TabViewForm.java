/*
 * Shows the help contents as a tree in a single tab and opens the selected entry's page in the
 * help browser. The constructor walks ContentsXML's items recursively through add, storing each
 * ContentsItem as its tree item's data. The selection listener reads that data back and hands it
 * to setSelectedContentItem. The browser is looked up through a session attribute, so selecting
 * does nothing until it is registered there.
 */
package com.norsalor.bridgegate.gui.help;

import com.norsalor.bridgegate.gui.control.Session;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The help window's contents tab: the tree of the help contents; selecting an entry shows its page
 * in the help browser beside it.
 */
public class TabViewForm extends ViewForm {
	public Tree contentsTree;

	public TabViewForm(Composite parent, int style) {
		super(parent, style);
		TabFolder folder = new TabFolder(this, SWT.TOP);
		TabItem tab = new TabItem(folder, SWT.NONE);
		tab.setText("Contents");
		contentsTree = new Tree(folder, SWT.SINGLE);
		tab.setControl(contentsTree);
		setContent(folder);
		ContentsXML contents = ContentsXML.getInstance();
		// With no ContentsXML instance the tree stays empty.
		if (contents != null) for (Object o : contents.getItems()) add(null, (ContentsItem) o);
		contentsTree.addListener(SWT.Selection, e -> setSelectedContentItem((ContentsItem) ((TreeItem) e.item).getData()));
	}

	void add(TreeItem parent, ContentsItem ci) {
		TreeItem item = parent == null ? new TreeItem(contentsTree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		item.setText(ci.getTitle());
		item.setData(ci);
		for (Object o : ci.getItems()) add(item, (ContentsItem) o);
	}

	/** Shows the entry's page in the help browser. */
	public void setSelectedContentItem(ContentsItem ci) {
		BrowserViewForm bvf = (BrowserViewForm) Session.getAttribute("HELP_BROWSER_VIEW_FORM_EXTERNAL");
		if (ci == null || ci.getResourcePath() == null || bvf == null || bvf.browser == null) return;
		// A page is searched under docs beside the working directory's parent. For example, path
		// a/b.html becomes ./../docs/a/b.html.
		File page = new File(new File(".").getAbsolutePath() + "/../docs/" + ci.getResourcePath());
		// If that file is missing, the resource path itself is given to the browser as the URL.
		bvf.browser.setUrl(page.exists() ? page.toURI().toString() : ci.getResourcePath());
	}
}
