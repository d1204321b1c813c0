package com.norsalor.bridgegate.gui.screen.workflow;

import org.eclipse.swt.widgets.TreeItem;

/**
 * Base of the workflow item screens: the item tree entry they edit.
 */
public abstract class WorkflowScreenBase {
	/**
	 * The item-tree entry this screen edits.
	 */
	public TreeItem selectedTreeItem;
}
