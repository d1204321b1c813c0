/*
 * Edits notes in a resizable modal dialog titled with the account name and writes the result back
 * into the caller's StringBuffer. That buffer serves as the return value. The constructor loops on
 * events until the dialog closes, so the caller can read the buffer right after construction.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the notes of a template item. Runs modally; on OK the buffer holds the edited notes.
 */
public class NotesDialog {

	public NotesDialog(StringBuffer notes, String accountName) {
		Shell parent = (Shell) Session.getAttribute("SHELL");
		Display display = parent.getDisplay();
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText("Notes [" + accountName + "]");
		shell.setLayout(new GridLayout(2, false));
		Text text = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		text.setText(notes.toString());
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(LocalizedText.getLocalizedString("BTN_OK"));
		ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		ok.addListener(SWT.Selection, e -> {
			// The buffer is cleared and refilled in place because the caller holds this same
			// object. Cancel leaves it untouched.
			notes.setLength(0);
			notes.append(text.getText());
			shell.dispose();
		});
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		cancel.addListener(SWT.Selection, e -> shell.dispose());
		// A fixed 500 by 350 size instead of pack. The centring call passes the same numbers, so
		// both must change together.
		shell.setSize(500, 350);
		shell.setLocation(XMLEditor.getCenterXofWorkbench(500), XMLEditor.getCenterYofWorkbench(350));
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}
}
