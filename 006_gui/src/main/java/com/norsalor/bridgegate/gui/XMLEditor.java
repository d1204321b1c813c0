package com.norsalor.bridgegate.gui;

import com.norsalor.bridgegate.gui.control.Session;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Placement of dialogs over the main window (the workbench).
 */
public class XMLEditor {

	static Rectangle workbench() {
		Shell shell = (Shell) Session.getAttribute("SHELL");
		// With no live main window, dialogs are centred on an 800x600 area at the origin.
		return shell != null && !shell.isDisposed() ? shell.getBounds() : new Rectangle(0, 0, 800, 600);
	}

	/** The x at which a dialog of the given width is centred on the main window. */
	public static int getCenterXofWorkbench(int width) {
		Rectangle r = workbench();
		// For example, a window at x=100 and 1000 wide with a 400-wide dialog gives 400; a dialog
		// wider than the window starts at its left edge.
		return r.x + Math.max(0, (r.width - width) / 2);
	}

	public static int getCenterYofWorkbench(int height) {
		Rectangle r = workbench();
		return r.y + Math.max(0, (r.height - height) / 2);
	}
}
