/*
 * Builds the workflow screen's layout: a left column stacking the workflow navigator tree over the
 * workflow item tree, and an empty center column kept in centerSash for other code to fill.
 * Selections in either tree are passed to WorkflowController, and the sash stores itself in the
 * session as CURRENT_SASH.
 */
package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.wizards.RenameWorkflowGroupWizard1;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The workflow screen: the account's workflow groups and workflows, the selected workflow's items,
 * and the screen of the selected item.
 */
public class WorkflowSash extends ClientSashForm {
	public SashForm leftSash, centerSash;
	public Tree workflowNavigatorTree, workflowItemTree;

	public WorkflowSash(Composite parent) {
		super(parent, SWT.HORIZONTAL, WORKFLOW);
		Session.setAttribute("CURRENT_SASH", this);
		leftSash = new SashForm(this, SWT.VERTICAL);
		workflowNavigatorTree = tree(leftSash, "Workflows");
		workflowNavigatorTree.addListener(SWT.Selection, e -> WorkflowController.setWorkflowGroupNavigatorSelection());
		Menu menu = new Menu(workflowNavigatorTree);
		MenuItem rename = new MenuItem(menu, SWT.PUSH);
		rename.setText("Rename workflow group...");
		rename.addListener(SWT.Selection, e -> {
			TreeItem[] sel = workflowNavigatorTree.getSelection();
			// Trees are single-selection (see tree), so sel[0] is the whole selection. Only a
			// top-level item, one with no parent item, opens the rename wizard; a nested entry
			// does nothing.
			if (sel.length > 0 && sel[0].getParentItem() == null) new RenameWorkflowGroupWizard1(workflowNavigatorTree, new HashMap());
		});
		workflowNavigatorTree.setMenu(menu);
		workflowItemTree = tree(leftSash, "Workflow items");
		workflowItemTree.addListener(SWT.Selection, e -> WorkflowController.setWorkflowItemTreeSelection(false));
		leftSash.setWeights(new int[] { 40, 60 });
		centerSash = new SashForm(this, SWT.VERTICAL);
		// This runs after centerSash exists because SWT needs one weight per child. The left
		// column gets 35 shares of the width and the center column 65.
		setWeights(new int[] { 35, 65 });
	}

	/**
	 * The tree is wrapped in a bordered ViewForm whose top-left label shows the title. The tree is
	 * returned, not the frame.
	 */
	public static Tree tree(Composite parent, String title) {
		ViewForm vf = new ViewForm(parent, SWT.BORDER);
		CLabel l = new CLabel(vf, SWT.NONE);
		l.setText(title);
		vf.setTopLeft(l);
		Tree t = new Tree(vf, SWT.SINGLE);
		vf.setContent(t);
		return t;
	}
}
