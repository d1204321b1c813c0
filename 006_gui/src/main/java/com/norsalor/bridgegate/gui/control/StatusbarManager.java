/*
 * Builds a two-panel status bar and keeps its labels in static fields, so any code can set their
 * text without holding the bar. The setters do nothing until createStatusbar has run, and nothing
 * once a label is disposed.
 */
package com.norsalor.bridgegate.gui.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The status bar at the bottom of the main window: a message panel and a server panel.
 */
public class StatusbarManager {
	static Label panel1, panel2;

	public static Composite createStatusbar(Composite parent) {
		Composite bar = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 2;
		bar.setLayout(layout);
		panel1 = new Label(bar, SWT.BORDER);
		panel1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		panel2 = new Label(bar, SWT.BORDER);
		// The 250-pixel width hint keeps the second panel a fixed size while the first takes the
		// rest of the row.
		panel2.setLayoutData(new GridData(250, SWT.DEFAULT));
		return bar;
	}

	public static void setPanel1(String text) {
		setText(panel1, text);
	}

	public static void setPanel2(String text) {
		setText(panel2, text);
	}

	private static void setText(Label panel, String text) {
		if (panel != null && !panel.isDisposed()) {
			// Null is shown as empty text.
			panel.setText(text == null ? "" : text);
			// Repaints at once, so the text shows even while the UI thread is still busy.
			panel.update();
		}
	}
}
