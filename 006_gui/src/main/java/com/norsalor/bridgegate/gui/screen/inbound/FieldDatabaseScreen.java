package com.norsalor.bridgegate.gui.screen.inbound;

import org.eclipse.swt.custom.SashForm;

/**
 * The screen of a column of a database inbound template: its name and attributes.
 */
public class FieldDatabaseScreen extends InboundScreenBase {

	public FieldDatabaseScreen(SashForm sashForm) {
		// The item comes from DataProvider's current selection.
		createProperties(sashForm, DataProvider.getSelectedTreeItem());
	}
}
