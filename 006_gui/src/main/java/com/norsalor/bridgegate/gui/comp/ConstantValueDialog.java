/*
 * Lets the user pick one of the account keys stored in the session under DISTINCT_ACCOUNT_KEYS,
 * and writes the chosen key into the target composite on OK. The list is filled only for type
 * ACCOUNT_KEYS and only when the session holds the keys; otherwise it stays empty. The dialog is
 * modal, but the constructor returns without waiting for it.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Chooses a constant value for a field; type 3 offers the account's keys (as read from the
 * server) and writes the chosen key's reference into the ellipsis composite.
 */
public class ConstantValueDialog {
	/**
	 * The only type value that fills the list.
	 */
	public static final int ACCOUNT_KEYS = 3;

	public ConstantValueDialog(Object a, Object b, ElipseComposite target, Object c, Object d, int type) {
		Shell shell = new Shell((Shell) Session.getAttribute("SHELL"), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("ACCOUNT_KEYS"));
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("ACCOUNT_KEYS"));
		org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(shell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 200;
		gd.widthHint = 250;
		list.setLayoutData(gd);
		// The session attribute must be a list of strings; a null attribute leaves the list empty.
		List<String> keys = (List<String>) Session.getAttribute("DISTINCT_ACCOUNT_KEYS");
		if (type == ACCOUNT_KEYS && keys != null) for (String k : keys) list.add(k);
		// Preselects the target's current text. indexOf gives -1 when the text is absent, and SWT
		// ignores an out-of-range index, so then nothing is selected.
		list.setSelection(list.indexOf(target.getText()));
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(LocalizedText.getLocalizedString("BTN_OK"));
		ok.addListener(SWT.Selection, e -> {
			// With no selection, OK leaves the target unchanged and only closes the dialog.
			if (list.getSelectionIndex() >= 0) target.setText(list.getSelection()[0]);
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
