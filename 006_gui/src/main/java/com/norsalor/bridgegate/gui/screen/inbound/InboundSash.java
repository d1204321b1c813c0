/*
 * Lays out the inbound template screen as nested sash forms. On the left sit the workflow
 * navigator and a Records view whose tabs hold header, body and trailer trees. On the right sit
 * the template's Description and Properties tabs above an empty centerSash. Tree selections, tab
 * switches and toolbar buttons call InboundController. The toolbar acts on whichever record tree's
 * tab is selected, resolved through getCurrentTree. Actions started from the popup menu and the
 * toolbar report any Throwable in an ExceptionScreen rather than letting it escape the event loop.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.wizards.CreateNewInboundWizard1;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The inbound template screen: on the left the account's workflow groups with their inbound
 * templates and, below, the selected template's header, body and trailer record trees; on the right
 * the template's properties above the screen of the selected record or field.
 */
public class InboundSash extends ClientSashForm {
	public SashForm leftSash, rightSash, centerSash;
	public Tree workflowNavigatorTree, headerTree, bodyTree, trailerTree;
	public ViewForm recTreeViewForm;
	public TabFolder tabFolder, tempPropertiesTabFolder;
	public TabItem headerTab, bodyTab, trailerTab;
	public ToolItem btnExpandAll, btnCollapseAll, btnRecordMenu, btnSearch;
	public InboundDescriptionScreen inboundDescScreen;
	public TemplatePropertiesScreen templatePropertiesScreen;

	public InboundSash(Composite parent) {
		super(parent, SWT.HORIZONTAL, INBOUND);
		// The session holds this sash as CURRENT_SASH, set before any child widget is built.
		Session.setAttribute("CURRENT_SASH", this);
		leftSash = new SashForm(this, SWT.VERTICAL);
		ViewForm navigator = new ViewForm(leftSash, SWT.BORDER);
		navigator.setTopLeft(title(navigator, LocalizedText.getLocalizedString("TOOL_MANAGE_IN_TEM")));
		workflowNavigatorTree = new Tree(navigator, SWT.SINGLE);
		navigator.setContent(workflowNavigatorTree);
		workflowNavigatorTree.addListener(SWT.Selection, e -> InboundController.setWorkflowGroupNavigatorSelection());
		// The wizard opens only when a navigator item is selected.
		workflowNavigatorTree.setMenu(navigatorMenu(workflowNavigatorTree, () -> new CreateNewInboundWizard1(workflowNavigatorTree, new HashMap())));

		recTreeViewForm = new ViewForm(leftSash, SWT.BORDER);
		recTreeViewForm.setTopLeft(title(recTreeViewForm, "Records"));
		ToolBar bar = new ToolBar(recTreeViewForm, SWT.FLAT);
		// Expand and collapse walk every level of the selected tab's tree, not only its top items.
		btnExpandAll = tool(bar, "+", e -> expand(getCurrentTree(), true));
		btnCollapseAll = tool(bar, "-", e -> expand(getCurrentTree(), false));
		btnRecordMenu = tool(bar, "...", e -> {
			Tree t = getCurrentTree();
			// Shows the current tree's popup menu, if one has been set on it.
			if (t != null && t.getMenu() != null) t.getMenu().setVisible(true);
		});
		btnSearch = tool(bar, "?", e -> InboundController.showTreeItem(true));
		recTreeViewForm.setTopRight(bar);
		tabFolder = new TabFolder(recTreeViewForm, SWT.TOP);
		recTreeViewForm.setContent(tabFolder);
		// The trees are created as children of tabFolder, so it must exist before tree() is
		// called.
		headerTree = tree();
		bodyTree = tree();
		trailerTree = tree();
		headerTab = tab(tabFolder, "Header", headerTree);
		bodyTab = tab(tabFolder, "Body", bodyTree);
		trailerTab = tab(tabFolder, "Trailer", trailerTree);
		// Index 1 is the Body tab, the one shown first.
		tabFolder.setSelection(1);
		// Switching tabs runs the same showTreeItem(true) call as the search button.
		tabFolder.addListener(SWT.Selection, e -> InboundController.showTreeItem(true));
		// 35 percent of the left height goes to the navigator and 65 to the record trees.
		leftSash.setWeights(new int[] { 35, 65 });

		rightSash = new SashForm(this, SWT.VERTICAL);
		tempPropertiesTabFolder = new TabFolder(rightSash, SWT.TOP);
		TabItem descriptionTab = new TabItem(tempPropertiesTabFolder, SWT.NONE);
		descriptionTab.setText("Description");
		inboundDescScreen = new InboundDescriptionScreen(tempPropertiesTabFolder, descriptionTab);
		TabItem propertiesTab = new TabItem(tempPropertiesTabFolder, SWT.NONE);
		propertiesTab.setText("Properties");
		templatePropertiesScreen = new TemplatePropertiesScreen(tempPropertiesTabFolder);
		propertiesTab.setControl(templatePropertiesScreen);
		// Starts with no children.
		centerSash = new SashForm(rightSash, SWT.VERTICAL);
		centerSash.setLayout(new FillLayout());
		rightSash.setWeights(new int[] { 35, 65 });
		// 30 percent of the width goes to the left sash and 70 to the right.
		setWeights(new int[] { 30, 70 });
	}

	/** The navigator's popup menu: a new template in the selected workflow group. */
	public static Menu navigatorMenu(Tree tree, Runnable newTemplate) {
		Menu menu = new Menu(tree);
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("New template...");
		item.addListener(SWT.Selection, e -> {
			try {
				// Runs nothing when the navigator has no selection.
				if (tree.getSelectionCount() > 0) newTemplate.run();
			} catch (Throwable t) {
				new ExceptionScreen(t);
			}
		});
		return menu;
	}

	static CLabel title(Composite parent, String text) {
		CLabel l = new CLabel(parent, SWT.NONE);
		l.setText(text);
		return l;
	}

	/**
	 * Wraps the listener so that a failure opens an ExceptionScreen.
	 */
	static ToolItem tool(ToolBar bar, String text, Listener l) {
		ToolItem item = new ToolItem(bar, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, e -> {
			try {
				l.handleEvent(e);
			} catch (Throwable t) {
				new ExceptionScreen(t);
			}
		});
		return item;
	}

	Tree tree() {
		// SWT.MULTI lets several records be selected at once; any selection calls
		// showTreeItem(false).
		Tree t = new Tree(tabFolder, SWT.MULTI);
		t.addListener(SWT.Selection, e -> InboundController.showTreeItem(false));
		return t;
	}

	static TabItem tab(TabFolder folder, String text, Tree tree) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(text);
		item.setImage(ImageManager.imgRecord16);
		item.setControl(tree);
		return item;
	}

	Tree getCurrentTree() {
		int i = tabFolder.getSelectionIndex();
		// Index 0 gives header and 2 gives trailer. Any other index, including -1 when no tab is
		// selected, falls back to the body tree.
		return i == 0 ? headerTree : i == 2 ? trailerTree : bodyTree;
	}

	static void expand(Tree tree, boolean expand) {
		if (tree != null) for (TreeItem item : tree.getItems()) expand(item, expand);
	}

	static void expand(TreeItem item, boolean expand) {
		item.setExpanded(expand);
		for (TreeItem child : item.getItems()) expand(child, expand);
	}
}
