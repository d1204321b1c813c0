/*
 * Opens a window that shows text in a read-only, scrollable monospace Text. It restores the
 * window's last position from preferences keyed by the concrete class and saves the position on
 * close.
 */
package com.norsalor.bridgegate.gui.screen.testing;

import com.norsalor.bridgegate.gui.comp.DialogBase;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Text;

/**
 * Shows text read-only in a fixed-width font in its own window, where it was last closed.
 */
public class TextViewerDialog extends DialogBase {
	protected Text text;

	public TextViewerDialog(String title, String data) {
		// getClass() makes each subclass keep its own saved window position.
		dialogPrefsKey = "/bridgegate/client/4.0/" + getClass().getSimpleName();
		shellDefaultWidth = 800;
		shellDefaultHeight = 500;
		shell.setText(title);
		shell.setLayout(new FillLayout());
		text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		font = new Font(display, "Monospace", 10, SWT.NORMAL);
		text.setFont(font);
		shell.addDisposeListener(e -> font.dispose());
		// Text.setText rejects null, so null data is shown as empty text.
		text.setText(data == null ? "" : data);
		setShellPostion();
		shell.addListener(SWT.Close, e -> saveLastPostion());
		shell.open();
	}
}
