package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.control.ClientController;

/**
 * Adds code set values from pasted text; the text is split into records and fields by these
 * delimiters, which the customizer changes.
 */
public class QuickCodeSetAddDialog {
	/**
	 * Read once, when the dialog object is made; a delimiter changed afterwards applies only to
	 * the next dialog.
	 */
	public String fieldDelimiter = ClientController.getQuickValueAddFieldDelimiter();
	public String recordDelimiter = ClientController.getQuickValueAddRecordDelimiter();
}
