/*
 * Shows an error in a modal dialog over the main window. It shows the message, or the class name
 * when the message is null, and above a scrollable read-only stack trace. The trace goes to
 * standard error first, so it is printed even when no dialog can open.
 */
package com.norsalor.bridgegate.gui;

import com.norsalor.bridgegate.gui.control.Session;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Reports an error that reached a screen: its message and, below it, the stack trace.
 */
public class ExceptionScreen {

	public ExceptionScreen(Throwable t) {
		t.printStackTrace();
		Display display = Display.getCurrent();
		Shell parent = (Shell) Session.getAttribute("SHELL");
		// Stops after printing when there is no SWT display on this thread or no live main window,
		// since the dialog needs both.
		if (display == null || parent == null || parent.isDisposed()) return;
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText("Error");
		shell.setLayout(new GridLayout(1, false));
		Label message = new Label(shell, SWT.WRAP);
		message.setImage(display.getSystemImage(SWT.ICON_ERROR));
		message.setText(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
		Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setText(trace.toString());
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 600;
		gd.heightHint = 250;
		text.setLayoutData(gd);
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		// The constructor does not wait; it returns once the dialog opens, and OK only disposes
		// it.
		ok.addListener(SWT.Selection, e -> shell.dispose());
		shell.setDefaultButton(ok);
		shell.pack();
		// The packed size is centred on the main window through XMLEditor.
		shell.setLocation(XMLEditor.getCenterXofWorkbench(shell.getSize().x), XMLEditor.getCenterYofWorkbench(shell.getSize().y));
		shell.open();
	}
}
