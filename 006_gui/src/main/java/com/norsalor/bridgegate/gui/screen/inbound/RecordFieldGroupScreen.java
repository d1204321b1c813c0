/*
 * Builds a field group's screen: its properties beside an "Edit rules" tab listing the record's
 * edit rules, whose delete entry is enabled only while a rule is selected.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.EditRule;
import com.norsalor.bridgegate.Record;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Tree;

/**
 * The screen of a field group: its properties and its edit rules.
 */
public class RecordFieldGroupScreen extends InboundScreenBase {
	public Tree fieldRuleTree;

	public RecordFieldGroupScreen(Record record, SashForm sashForm) {
		createProperties(sashForm, DataProvider.getSelectedTreeItem());
		fieldRuleTree = treeTab("Edit rules", new String[] { "New rule", "Delete rule" },
				new Runnable[] { InboundController::createNewRecordFieldGroupEditRule, InboundController::deleteSelectedRecordFieldGroupEditRule });
		for (Object o : record.getEditRuleList()) RecordScreen.item(fieldRuleTree, o, ((EditRule) o).getRuleType());
		fieldRuleTree.addListener(SWT.Selection, e -> selectEditRule());
		selectEditRule();
	}

	public void selectEditRule() {
		// Index 1 is the second label given to treeTab, "Delete rule"; with no selection it is
		// disabled, as it is right after construction.
		fieldRuleTree.getMenu().getItem(1).setEnabled(fieldRuleTree.getSelectionCount() > 0);
	}
}
