package com.norsalor.bridgegate.gui.screen.testing;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows text read-only in a fixed-width font in its own window.
 */
public class TextViewerDialog {
	public Shell shell;
	protected Text text;

	public TextViewerDialog(String title, String data) {
		Display display = (Display) Session.getAttribute("DISPLAY");
		shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setText(title);
		shell.setLayout(new FillLayout());
		text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		Font mono = new Font(display, "Monospace", 10, SWT.NORMAL);
		text.setFont(mono);
		shell.addDisposeListener(e -> mono.dispose());
		text.setText(data == null ? "" : data);
		shell.setSize(800, 500);
		shell.setLocation(XMLEditor.getCenterXofWorkbench(800), XMLEditor.getCenterYofWorkbench(500));
		shell.open();
	}

	public void dispose() {
		if (!shell.isDisposed()) shell.dispose();
	}
}
