package com.norsalor.bridgegate.gui.screen.workflow;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;

/**
 * The graphical view of the selected workflow, drawn in a browser canvas. Held statically while
 * shown so the toolbar can reach it.
 */
public class VisualWorkflowScreen {
	public static VisualWorkflowScreen currentVisualWorkflowScreen;
	public static SashForm sashForm;
	public static Browser browser;

	/** Checks that the browser can draw on an HTML5 canvas; warns in the view otherwise. */
	public void testCompatible() {
		if (browser != null && !browser.isDisposed()) {
			Object ok = browser.evaluate("return !!document.createElement('canvas').getContext;");
			if (!Boolean.TRUE.equals(ok)) browser.setText("<html><body>This view needs a browser that can draw on an HTML5 canvas.</body></html>");
		}
	}
}
