/*
 * Receives a browser's close-window events and takes no action when one arrives.
 */
package com.norsalor.bridgegate.gui.screen.workflow;

import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.WindowEvent;

class AdvancedCloseWindowListener implements CloseWindowListener {
	public void close(WindowEvent event) {
	}
}
