/*
 * Shows the client's settings as labelled text fields filled from ClientController, plus a check
 * box for expanding trees automatically. On OK it writes each trimmed field and the check box
 * state as properties under one preferences node; Cancel writes nothing. The constructor does not
 * wait for the dialog to close.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The client's settings: the local folders, the result viewer program and the size limit of data
 * sent for testing.
 */
public class PreferencesDialog {
	/**
	 * The node path under which every setting of this dialog is stored.
	 */
	static final String NODE = "/bridgegate/client/4.0/settings";
	/**
	 * Each row holds a property key and its label. The constructor pairs rows with the current
	 * values by index, so this order must match that array.
	 */
	static final String[][] FIELDS = { { "ACCOUNT_ROOT", "Account folder" }, { "DATA_ARCHIVE", "Data archive folder" },
			{ "DATA_TEMP", "Temporary data folder" }, { "RESULT_VIEWER", "Result viewer program" },
			{ "MAX_RESULTS_SIZE_FOR_SEND_DATA", "Largest test data (bytes)" } };

	public PreferencesDialog() {
		Shell shell = new Shell((Shell) Session.getAttribute("SHELL"), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Preferences");
		shell.setLayout(new GridLayout(2, false));
		// In the same order as FIELDS. Each getter must return a non-null string, since SWT's
		// setText rejects null.
		String[] current = { ClientController.getAccountRootDir(), ClientController.getDataArchive(), ClientController.getDataTemp(),
				ClientController.getResultViewer(), ClientController.getMaxResultsSizeForSendData() };
		Text[] texts = new Text[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			new Label(shell, SWT.NONE).setText(FIELDS[i][1]);
			texts[i] = new Text(shell, SWT.BORDER);
			texts[i].setText(current[i]);
			texts[i].setLayoutData(new GridData(350, SWT.DEFAULT));
		}
		Button auto = new Button(shell, SWT.CHECK);
		auto.setText("Expand and collapse trees automatically");
		auto.setSelection(ClientController.getAutoExpandCollapseTrees());
		auto.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(LocalizedText.getLocalizedString("BTN_OK"));
		ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		ok.addListener(SWT.Selection, e -> {
			// Values are stored as trimmed text, so the size limit is saved exactly as typed, not
			// parsed as a number.
			for (int i = 0; i < FIELDS.length; i++) ClientController.setProperty(NODE, FIELDS[i][0], texts[i].getText().trim());
			// The check box state is stored as the string true or false.
			ClientController.setProperty(NODE, "AUTO_EXPAND_COLLAPSE_TREES", "" + auto.getSelection());
			shell.dispose();
		});
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		cancel.addListener(SWT.Selection, e -> shell.dispose());
		shell.pack();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(shell.getSize().x), XMLEditor.getCenterYofWorkbench(shell.getSize().y));
		shell.open();
	}
}
