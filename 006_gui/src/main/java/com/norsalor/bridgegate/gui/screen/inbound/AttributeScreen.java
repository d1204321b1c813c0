package com.norsalor.bridgegate.gui.screen.inbound;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The screen of an XML attribute of the inbound template: its name and attributes.
 */
public class AttributeScreen extends InboundScreenBase {

	/**
	 * Builds the properties tab for the item, whose name edits rename that tree item.
	 */
	public AttributeScreen(Tree tree, TreeItem item, SashForm sashForm) {
		createProperties(sashForm, item);
	}
}
