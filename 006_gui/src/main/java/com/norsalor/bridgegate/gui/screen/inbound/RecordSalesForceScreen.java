package com.norsalor.bridgegate.gui.screen.inbound;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The screen of a Salesforce object of the inbound template: its name and attributes.
 */
public class RecordSalesForceScreen extends InboundScreenBase {

	/**
	 * Only the given item's properties are shown; this screen has no rule or mapping tabs.
	 */
	public RecordSalesForceScreen(Tree tree, TreeItem item, SashForm sashForm) {
		createProperties(sashForm, item);
	}
}
