/*
 * Lets the user give a delimiter in an editable combo, either one of four named strings or free
 * text. On OK it stores the value as the quick add record or field delimiter through
 * ClientController and relabels the button. The constructor runs its own event loop, so it returns
 * only after the dialog closes.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Chooses a delimiter: a named control character or any typed text. Type 24 sets the quick code
 * set add's record delimiter, 25 its field delimiter; the button shows the choice. Runs modally.
 */
public class DelimiterDialog {
	public static final int QUICK_ADD_RECORD_DELIMITER = 24, QUICK_ADD_FIELD_DELIMITER = 25;
	/**
	 * Each row pairs a display name with its actual string. OK turns a typed name into its string,
	 * so entering LF stores a single newline.
	 */
	static final String[][] NAMED = { { "LF", "\n" }, { "CRLF", "\r\n" }, { "TAB", "\t" }, { "SPACE", " " } };

	public DelimiterDialog(Button button, int type, Object object) {
		Shell parent = (Shell) Session.getAttribute("SHELL");
		Display display = parent.getDisplay();
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Delimiter");
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText("Delimiter");
		Combo combo = new Combo(shell, SWT.BORDER);
		for (String[] n : NAMED) combo.add(n[0]);
		// Starts from the button's current label; if that equals a name, OK maps it back to that
		// name's string.
		combo.setText(button.getText());
		combo.setLayoutData(new GridData(150, SWT.DEFAULT));
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(LocalizedText.getLocalizedString("BTN_OK"));
		ok.addListener(SWT.Selection, e -> {
			String value = combo.getText();
			// The match is exact and case-sensitive, so lf is stored as the two letters l and f.
			for (String[] n : NAMED) if (n[0].equals(value)) value = n[1];
			// An empty entry changes nothing. Any other type value relabels the button without
			// storing a delimiter.
			if (value.length() > 0) {
				if (type == QUICK_ADD_RECORD_DELIMITER) ClientController.setQuickValueAddRecordDelimiter(value);
				else if (type == QUICK_ADD_FIELD_DELIMITER) ClientController.setQuickValueAddFieldDelimiter(value);
				button.setText(Utils.populateDelimiterButton(value));
			}
			shell.dispose();
		});
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		cancel.addListener(SWT.Selection, e -> shell.dispose());
		shell.pack();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(shell.getSize().x), XMLEditor.getCenterYofWorkbench(shell.getSize().y));
		shell.open();
		// Dispatches events until OK, Cancel or the close box disposes the shell, which blocks the
		// caller until then.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}
}
