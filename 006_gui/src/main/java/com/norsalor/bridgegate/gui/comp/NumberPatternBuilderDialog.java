/*
 * Builds a DecimalFormat pattern from two spinners and a grouping check box and shows it in an
 * editable pattern field. Whenever the field changes, it previews the pattern by formatting
 * 1234567.891. Changing any control rebuilds the pattern and overwrites hand edits. On OK the
 * pattern goes into the first control if it is a Text; the constructor does not wait for the
 * dialog.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Builds a number pattern (java.text.DecimalFormat) from the digits before and after the decimal
 * point and grouping, with a sample; on OK the pattern goes into the first control (a Text).
 */
public class NumberPatternBuilderDialog {

	public NumberPatternBuilderDialog(Control[] controls, int type, Object object) {
		Shell shell = new Shell((Shell) Session.getAttribute("SHELL"), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Number pattern");
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText("Minimum integer digits");
		Spinner intDigits = new Spinner(shell, SWT.BORDER);
		// The arguments are selection, minimum, maximum, digits, increment and page increment:
		// start at 1 within 0 to 30, whole numbers only.
		intDigits.setValues(1, 0, 30, 0, 1, 5);
		new Label(shell, SWT.NONE).setText("Decimal places");
		Spinner decimals = new Spinner(shell, SWT.BORDER);
		decimals.setValues(0, 0, 30, 0, 1, 5);
		Button grouping = new Button(shell, SWT.CHECK);
		grouping.setText("Group thousands");
		grouping.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(shell, SWT.NONE).setText("Pattern");
		Text pattern = new Text(shell, SWT.BORDER);
		pattern.setLayoutData(new GridData(200, SWT.DEFAULT));
		new Label(shell, SWT.NONE).setText("Sample");
		Label sample = new Label(shell, SWT.NONE);
		sample.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// For example, 2 integer digits with grouping and 2 decimals give #,#00.00; 2 digits
		// without grouping or decimals give #00; 0 digits without grouping give ##.
		Runnable build = () -> {
			StringBuilder p = new StringBuilder();
			int n = intDigits.getSelection();
			if (grouping.getSelection()) {
				// Uses at least four positions so the comma has three digits to its right. With
				// more required digits than that, every position is a zero: 5 gives 00,000.
				for (int i = Math.max(n, 4); i > 0; i--) {
					if (i == 3) p.append(',');
					p.append(i > n ? '#' : '0');
				}
			} else {
				p.append('#');
				for (int i = 0; i < n; i++) p.append('0');
				// With no required digits a second # is added, giving ## rather than a lone #.
				if (n == 0) p.append('#');
			}
			if (decimals.getSelection() > 0) p.append('.');
			for (int i = 0; i < decimals.getSelection(); i++) p.append('0');
			pattern.setText(p.toString());
		};
		// The only place the sample is set. It also runs when build sets the text, since SWT fires
		// Modify on setText. An invalid hand-typed pattern shows the exception message instead.
		pattern.addListener(SWT.Modify, e -> {
			try {
				sample.setText(new DecimalFormat(pattern.getText()).format(1234567.891));
			} catch (IllegalArgumentException ex) {
				sample.setText(ex.getMessage());
			}
		});
		intDigits.addListener(SWT.Selection, e -> build.run());
		decimals.addListener(SWT.Selection, e -> build.run());
		grouping.addListener(SWT.Selection, e -> build.run());
		// Any other first control leaves target null; the dialog still works, but OK writes
		// nothing.
		Text target = controls[0] instanceof Text ? (Text) controls[0] : null;
		// An existing pattern in the target is shown as it is, while the spinners and check box
		// keep their defaults and do not reflect it.
		if (target != null && target.getText().length() > 0) pattern.setText(target.getText());
		else build.run();
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(LocalizedText.getLocalizedString("BTN_OK"));
		ok.addListener(SWT.Selection, e -> {
			if (target != null) target.setText(pattern.getText());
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
