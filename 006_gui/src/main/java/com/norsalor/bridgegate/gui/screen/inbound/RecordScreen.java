/*
 * Shows a record's properties with two tabs: its edit rules, and its record mappings as a tree of
 * conditions in which a compound condition's sub-conditions nest below it. Each tree item holds
 * its rule or Condition as data. Each tab's delete entry follows that tab's selection through its
 * Selection listener.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.EditRule;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.gui.control.ImageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The screen of a record: its properties, its edit rules and its record mappings (the conditions
 * that identify the record in the data).
 */
public class RecordScreen extends InboundScreenBase {
	public Record record;
	public String parentString;
	public Tree fieldRuleTree, recordMappingTree;

	public RecordScreen(Record record, SashForm sashForm) {
		this.record = record;
		this.parentString = record.getParent();
		createProperties(sashForm, DataProvider.getSelectedTreeItem());
		fieldRuleTree = treeTab("Edit rules", new String[] { "New rule", "Delete rule" },
				new Runnable[] { InboundController::createNewRecordEditRule, InboundController::deleteSelectedRecordEditRule });
		for (Object o : record.getEditRuleList()) item(fieldRuleTree, o, ((EditRule) o).getRuleType());
		// Until the first selection, the delete entry follows whether any rule exists: with two
		// rules and none selected it starts enabled.
		fieldRuleTree.getMenu().getItem(1).setEnabled(fieldRuleTree.getItemCount() > 0);
		// The null label and action sit at index 2, so "Delete mapping" is menu item 3 here and in
		// setConditionTreeSelection.
		recordMappingTree = treeTab("Record mappings", new String[] { "New mapping", "New compound mapping", null, "Delete mapping" },
				new Runnable[] { InboundController::createNewRecordMapping, InboundController::createNewCompoundRecordMapping, null, InboundController::deleteSelectedRecordMapping });
		for (Object o : record.getRecordMappingsForGUI()) addCondition(null, (Condition) o);
		recordMappingTree.getMenu().getItem(3).setEnabled(recordMappingTree.getItemCount() > 0);
		fieldRuleTree.addListener(SWT.Selection, e -> selectEditRule());
		recordMappingTree.addListener(SWT.Selection, e -> setConditionTreeSelection());
	}

	/**
	 * Recurses depth-first. A null parent puts the condition at the tree's top level, and each
	 * sub-condition from getConditionList becomes a child of its item. A null list ends the
	 * branch.
	 */
	void addCondition(TreeItem parent, Condition c) {
		TreeItem item = parent == null ? new TreeItem(recordMappingTree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		item.setText(c.toString());
		item.setData(c);
		item.setImage(ImageManager.imgRecordMapping16);
		if (c.getConditionList() != null) for (Object o : c.getConditionList()) addCondition(item, (Condition) o);
	}

	/**
	 * Shared with RecordFieldGroupScreen; a null text shows as an empty label, since SWT rejects a
	 * null text.
	 */
	static TreeItem item(Tree tree, Object data, String text) {
		TreeItem item = new TreeItem(tree, SWT.NONE);
		item.setText(text == null ? "" : text);
		item.setData(data);
		item.setImage(ImageManager.imgEditRule16);
		return item;
	}

	/** The selected rule is shown as the tree item's text; the delete entry follows the selection. */
	public void selectEditRule() {
		fieldRuleTree.getMenu().getItem(1).setEnabled(fieldRuleTree.getSelectionCount() > 0);
	}

	public void setConditionTreeSelection() {
		recordMappingTree.getMenu().getItem(3).setEnabled(recordMappingTree.getSelectionCount() > 0);
	}
}
