/*
 * Drives the workflow screen through shared static state: the selected group, workflow, item and
 * item tree item. Loading fills the navigator tree and restores the last selection. Selecting a
 * workflow fills the item tree and shows its properties or diagram. Selecting an item shows its
 * action screen or an editable attribute table. Every show clears the center pane first.
 */
package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.ElseWfItemWrapper;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.control.ToolbarManager;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.workflow.ActionItem;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The workflow screen's actions: the workflow groups of the account (the server's when signed in),
 * the selected workflow's items and the screen of the selected item, whose attributes are edited.
 */
public class WorkflowController {
	/**
	 * selectedWorkflow, the selected item and its tree item are cleared on each navigator
	 * selection; the group keeps its last value until another one is chosen.
	 */
	public static WorkflowGroup selectedWorkflowGroup;
	public static Workflow selectedWorkflow;
	public static String selectedWorkflowDocument;
	public static WorkflowItem selectedWorkflowItem;
	public static TreeItem selectedWorkflowItemTreeItem;

	/**
	 * The current workflow screen, stored in the session under CURRENT_SASH; every method here
	 * reaches the trees and the center pane through it.
	 */
	static WorkflowSash sash() {
		return (WorkflowSash) Session.getAttribute("CURRENT_SASH");
	}

	public static WorkflowGroup getSelectedWorkflowGroup() {
		return selectedWorkflowGroup;
	}

	/**
	 * The account's workflow groups and workflows. Signed in, the server's workflow files are
	 * copied into the local account root first, except those changed here and not saved yet.
	 */
	public static void initWorkflowSashData() {
		Tree tree = sash().workflowNavigatorTree;
		String account = (String) Session.getAttribute("ACCOUNT_NAME");
		Preferences prefs = Preferences.of("/bridgegate/client/4.0/WorkflowSash");
		// The group and workflow selected last time, as saved by
		// setWorkflowGroupNavigatorSelection.
		String selGroup = prefs.get("SELECTED_WORKFLOW_GROUP", null), selWf = prefs.get("SELECTED_WORKFLOW", null);
		try {
			for (String g : Session.listFolder(account, "DIRECTORY")) {
				if (Session.isLoggedIn()) for (String f : Session.listServerFolder(account + "/" + g, "xml")) {
					// Strips the four-character .xml ending and lowercases, so Orders.xml in group
					// Sales looks up orders in sales; only workflows that are not in the cache are
					// imported from the server.
					if (Session.getWorkflowFromCache(f.substring(0, f.length() - 4).toLowerCase(), g.toLowerCase(), account) == null) Session.importFromServer(account + "/" + g + "/" + f);
				}
				WorkflowGroup group = new WorkFlowTemplateMaintenance().loadWf(account, g);
				if (group == null) continue;
				TreeItem gi = new TreeItem(tree, SWT.NONE);
				gi.setText(group.getName());
				gi.setImage(ImageManager.imgWorkflowGroup16);
				gi.setData(group);
				for (String name : group.getWorkFlowsSorted()) {
					Workflow wf = Session.getWorkflowFromCache(name, group.getName(), account);
					// The cached copy takes precedence over the one just loaded from the group.
					if (wf == null) wf = group.getWorkflowByName(name);
					TreeItem wi = new TreeItem(gi, SWT.NONE);
					wi.setText(wf.getName());
					wi.setImage(ImageManager.imgWorkflow16);
					wi.setData(wf);
					if (group.getName().equals(selGroup) && wf.getName().equals(selWf)) tree.setSelection(wi);
				}
			}
		} catch (Exception e) {
			// An exception also stops the loading of the remaining groups, since the loop is
			// inside the try.
			new ExceptionScreen(e);
		}
		// Runs even after a failure, so the item tree and center pane match whatever is selected.
		setWorkflowGroupNavigatorSelection();
	}

	/** Shows the items of the workflow selected in the navigator. */
	public static void setWorkflowGroupNavigatorSelection() {
		try {
			WorkflowSash sash = sash();
			sash.workflowItemTree.removeAll();
			clearCenter();
			TreeItem[] items = sash.workflowNavigatorTree.getSelection();
			// Cleared before any early return, so selecting a group, or nothing, leaves no
			// workflow or item selected.
			selectedWorkflow = null;
			selectedWorkflowItem = null;
			selectedWorkflowItemTreeItem = null;
			// the toolbar's visual mode is there for a selected workflow
			if (ToolbarManager.itmVisualMode != null && !ToolbarManager.itmVisualMode.isDisposed())
				ToolbarManager.itmVisualMode.setEnabled(items.length > 0 && items[0].getData() instanceof Workflow);
			if (items.length == 0) return;
			Object data = items[0].getData();
			// A workflow's tree item sits under its group's tree item, so the parent's data is the
			// group.
			selectedWorkflowGroup = (WorkflowGroup) (data instanceof WorkflowGroup ? data : items[0].getParentItem().getData());
			if (!(data instanceof Workflow)) return;
			selectedWorkflow = (Workflow) data;
			// Registers the workflow in the session's save cache under a key such as
			// WORKFLOW:acct/Sales/Orders.
			Session.saveCache.put("WORKFLOW:" + selectedWorkflowGroup.getAccountName() + "/" + selectedWorkflowGroup.getName() + "/" + selectedWorkflow.getName(), selectedWorkflow);
			Preferences prefs = Preferences.of("/bridgegate/client/4.0/WorkflowSash");
			prefs.put("SELECTED_WORKFLOW_GROUP", selectedWorkflowGroup.getName());
			prefs.put("SELECTED_WORKFLOW", selectedWorkflow.getName());
			addItems(sash.workflowItemTree, null, selectedWorkflow.getItemList());
			showWorkflow();
		} catch (Throwable t) {
			new ExceptionScreen(t);
		}
	}

	/**
	 * Mirrors the item nesting as tree items. An item list's else branch becomes the next sibling
	 * after the list's own tree item, with the branch's items under it. Each tree item holds its
	 * workflow item as data, or an ElseWfItemWrapper for an else branch.
	 */
	static void addItems(Tree tree, TreeItem parent, List items) {
		if (items == null) return;
		for (Object o : items) {
			WorkflowItem wi = (WorkflowItem) o;
			TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
			item.setText(wi.getNameAndType());
			item.setData(wi);
			if (wi.getImagePath16() != null) item.setImage(ImageManager.imageMap.get(wi.getImagePath16()));
			addItems(tree, item, wi.getItemList());
			if (wi instanceof ItemList && ((ItemList) wi).getElseItem() != null) {
				ElseWfItemWrapper wrapper = new ElseWfItemWrapper();
				wrapper.setElseItem(((ItemList) wi).getElseItem());
				wrapper.setParentItemList((ItemList) wi);
				TreeItem elseItem = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
				elseItem.setText(wrapper.getNameAndType());
				elseItem.setData(wrapper);
				addItems(tree, elseItem, wrapper.getElseItemList());
			}
		}
	}

	/** The selected workflow's properties, or in the toolbar's visual mode its diagram. */
	static void showWorkflow() {
		clearCenter();
		if (selectedWorkflow == null) return;
		// The mode is the session's CURRENT_WORKFLOW_DISPLAY; any value other than VISUAL shows
		// the property table, whose edits go through setWorkflowAttribute.
		if ("VISUAL".equals(Session.getAttribute("CURRENT_WORKFLOW_DISPLAY"))) new VisualWorkflowScreen(sash().centerSash, selectedWorkflow);
		else showProperties(selectedWorkflow.getTemplateAttribs(), (key, value) -> setWorkflowAttribute(selectedWorkflow, key, value));
		sash().centerSash.layout(true);
	}

	/** Shows the screen of the item selected in the item tree; in visual mode (or with none selected, when forced) the workflow's. */
	public static void setWorkflowItemTreeSelection(boolean force) {
		WorkflowSash sash = sash();
		TreeItem[] items = sash.workflowItemTree.getSelection();
		// In visual mode the diagram stays in the center, so selecting an item does not replace
		// it.
		if (items.length == 0 || "VISUAL".equals(Session.getAttribute("CURRENT_WORKFLOW_DISPLAY"))) {
			if (force) showWorkflow();
			return;
		}
		// Selecting the same tree item again without force keeps the screen as it is instead of
		// rebuilding it.
		if (!force && items[0] == selectedWorkflowItemTreeItem) return;
		selectedWorkflowItemTreeItem = items[0];
		selectedWorkflowItem = (WorkflowItem) items[0].getData();
		clearCenter();
		if (selectedWorkflowItem instanceof ActionItem) {
			new ActionScreen(sash.centerSash, (ActionItem) selectedWorkflowItem);
		} else {
			// Copied to locals so that an edit goes to this item and this tree item even after the
			// static selection has moved on.
			WorkflowItem wi = selectedWorkflowItem;
			TreeItem treeItem = selectedWorkflowItemTreeItem;
			showProperties(wi.getTemplateAttribs(), (key, value) -> {
				// The changed value is set on the item through setAttribs, and the tree text is
				// rebuilt from getNameAndType so that it follows the edit.
				HashMap map = wi.getTemplateAttribs();
				map.put(key, value);
				wi.setAttribs(map);
				treeItem.setText(wi.getNameAndType());
			});
		}
		sash.centerSash.layout(true);
	}

	/** A workflow's own settings go to the members its file is written from; the others (NAME and ID name its file) stay, as does a number not typed out yet. */
	static void setWorkflowAttribute(Workflow wf, String key, String value) {
		try {
			// A value that does not parse, such as 1x typed part way, raises NumberFormatException
			// and leaves the member as it was.
			if (key.equals("MAX_THREADS")) wf.setMaxThreads(Integer.parseInt(value.trim()));
			else if (key.equals("TRANSACTION_LOGGING_LEVEL")) wf.setLoggingLevel(Integer.parseInt(value.trim()));
			else if (key.equals("BAM_LOG_ENABLED")) wf.setLogAdapterDetailsForBAM("TRUE".equalsIgnoreCase(value.trim()));
			else if (key.equals("BYPASS_INCOMPLETE_WF_MANAGER")) wf.setBypassIncompleteWorkflowManager("TRUE".equalsIgnoreCase(value.trim()));
			else StatusbarManager.setPanel1(key + " is not saved with the workflow");
		} catch (NumberFormatException notYet) {
			StatusbarManager.setPanel1(key + ": " + value);
		}
	}

	static void clearCenter() {
		// Disposes every control in the center pane, so the next screen has the pane to itself.
		for (Control c : sash().centerSash.getChildren()) c.dispose();
	}

	/** The item's attributes; with an onChange they are edited in place and the workflow is saved from them. */
	static void showProperties(Map map, BiConsumer<String, String> onChange) {
		Table table = new Table(sash().centerSash, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		new TableColumn(table, SWT.NONE).setText("Property");
		new TableColumn(table, SWT.NONE).setText("Value");
		Utils.fillProperties(table, map, onChange);
		sash().centerSash.layout(true);
	}

	public static WorkflowItem getWfItemByName(String name) {
		return selectedWorkflow == null ? null : (WorkflowItem) selectedWorkflow.getWfItemByName(name, selectedWorkflow.getItemList());
	}

	public static boolean doesWfItemExistByName(String name) {
		return getWfItemByName(name) != null;
	}

	/** The names of the selected workflow's items, the choices of an action's data source. */
	public static String[] getAvailableCustomWFActionEnabledNames() {
		List<String> names = new ArrayList<String>();
		if (selectedWorkflow != null) collectNames(selectedWorkflow.getItemList(), names);
		return names.toArray(new String[0]);
	}

	/**
	 * Action items are left out, but their nested items are still visited, depth first.
	 */
	static void collectNames(List items, List<String> names) {
		if (items == null) return;
		for (Object o : items) {
			if (!(o instanceof ActionItem)) names.add(((IWorkflowItem) o).getName());
			collectNames(((WorkflowItem) o).getItemList(), names);
		}
	}

	/** The tree item of the else branch of the item list with the given id. */
	public static TreeItem getElseWorkflowItemByItemListId(String id) {
		return findElse(sash().workflowItemTree.getItems(), id);
	}

	/**
	 * Searches the tree items depth first; the first else wrapper whose parent list has this id is
	 * returned, and null means there is none.
	 */
	static TreeItem findElse(TreeItem[] items, String id) {
		for (TreeItem item : items) {
			if (item.getData() instanceof ElseWfItemWrapper && ((ElseWfItemWrapper) item.getData()).getParentItemList().getId().equals(id)) return item;
			TreeItem found = findElse(item.getItems(), id);
			if (found != null) return found;
		}
		return null;
	}

	/** A concurrent item stands before the action in the workflow's item order. */
	public static boolean doesConcurrentWfItemExistAboveActionItem(Workflow wf, WorkflowItem action) {
		// Flattened in the same depth-first order as the tree, with each item before its nested
		// items.
		List<WorkflowItem> flat = new ArrayList<WorkflowItem>();
		flatten(wf.getItemList(), flat);
		for (WorkflowItem wi : flat) {
			// Reaching the action first gives false, even when the action is concurrent itself;
			// for an action not in the workflow, the result is true only if some item is
			// concurrent.
			if (wi == action) return false;
			if (wi.isConcurrent()) return true;
		}
		return false;
	}

	static void flatten(List items, List<WorkflowItem> flat) {
		if (items == null) return;
		for (Object o : items) {
			flat.add((WorkflowItem) o);
			flatten(((WorkflowItem) o).getItemList(), flat);
		}
	}

	public static String setDescriptionTabName(String name, int max) {
		// For example, Purchase Orders with max 10 keeps the first 7 characters and gives
		// Purchas..., which is 10 characters in all.
		return name == null ? "" : name.length() <= max ? name : name.substring(0, max - 3) + "...";
	}
}
