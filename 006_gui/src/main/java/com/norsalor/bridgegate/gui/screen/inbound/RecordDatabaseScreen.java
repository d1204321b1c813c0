/*
 * Builds the screen of a database table record: the shared Properties tab, then a tab of
 * WHERE-clause dynamic values and a tab of sub query links. Both lists come from the record, and
 * each tree item holds its list element as data. New and delete actions in each tree's popup menu
 * go to InboundController. Selecting in either tree re-enables the menu's delete entry to match
 * the selection.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.gui.control.ImageManager;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The screen of a table record of a database inbound template: its properties, the dynamic values
 * of its WHERE clause and the links of its sub queries.
 */
public class RecordDatabaseScreen extends InboundScreenBase {
	public Tree dynamicClauseTree, subQueryTree;
	public ArrayList clauseFieldList, queryLinks;

	public RecordDatabaseScreen(Tree tree, TreeItem item, SashForm sashForm) {
		// The tree item's data must be a Record; a null item, or other data, throws here.
		Record record = (Record) item.getData();
		clauseFieldList = record.getClauseList();
		queryLinks = record.getQueryLinkList();
		// Run before treeTab, so Properties is the first tab.
		createProperties(sashForm, item);
		dynamicClauseTree = treeTab("Dynamic clause values", new String[] { "New value", "Delete value" },
				new Runnable[] { InboundController::createNewDynamicClauseValue, InboundController::deleteSelectedDynamicClauseValue });
		// A field whose argument name is ID shows as %ID%.
		for (Object o : clauseFieldList) add(dynamicClauseTree, o, "%" + ((Field) o).getArgName() + "%");
		subQueryTree = treeTab("Sub query links", new String[] { "New link", "Delete link" },
				new Runnable[] { InboundController::createNewSubQueryLink, InboundController::deleteSelectedSubQueryLink });
		for (Object o : queryLinks) add(subQueryTree, o, o.toString());
		dynamicClauseTree.addListener(SWT.Selection, e -> selectDynamicClauseValue());
		subQueryTree.addListener(SWT.Selection, e -> selectSubQueryLink());
	}

	static void add(Tree tree, Object data, String text) {
		TreeItem item = new TreeItem(tree, SWT.NONE);
		item.setText(text);
		item.setData(data);
		item.setImage(ImageManager.imgCustomDBField16);
	}

	public void selectDynamicClauseValue() {
		// Menu item 1 is the delete entry of the array above; it is enabled only while something
		// is selected.
		dynamicClauseTree.getMenu().getItem(1).setEnabled(dynamicClauseTree.getSelectionCount() > 0);
	}

	public void selectSubQueryLink() {
		subQueryTree.getMenu().getItem(1).setEnabled(subQueryTree.getSelectionCount() > 0);
	}
}
