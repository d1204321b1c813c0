package com.norsalor.bridgegate.gui.screen.workflow;

import org.eclipse.swt.widgets.TreeItem;

/**
 * Data of the workflow screen for its item screens.
 */
public class DataProvider {

	public static TreeItem getSelectedTreeItem() {
		// The item selected in the workflow item tree, or null when none is.
		return WorkflowController.selectedWorkflowItemTreeItem;
	}
}
