package com.norsalor.bridgegate.gui.screen.testing;

import com.norsalor.bridgegate.gui.control.Session;

/**
 * The data viewer: the data as text, in the encoding it was read with; one open at a time.
 */
public class DataViewerDialog extends TextViewerDialog {

	public DataViewerDialog(String title, String data, String encoding) {
		super(title + (encoding != null && encoding.length() > 0 ? " (" + encoding + ")" : ""), data);
		// Registered in the session while open; the dispose listener clears the attribute so it
		// never refers to a closed dialog.
		Session.setAttribute("DataViewerDialog", this);
		shell.addDisposeListener(e -> Session.setAttribute("DataViewerDialog", null));
	}
}
