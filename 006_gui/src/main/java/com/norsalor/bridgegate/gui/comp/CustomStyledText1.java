/*
 * A StyledText that selects all of its text whenever it gains focus and binds the Ctrl+A key to
 * its select-all action.
 */
package com.norsalor.bridgegate.gui.comp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;

public class CustomStyledText1 extends StyledText {

	public CustomStyledText1(Composite parent, int style) {
		super(parent, style);
		// Ctrl+a selects all text
		this.setKeyBinding(SWT.CTRL | 'a', SWT.CTRL | 'A');
		// Each focus gain selects everything, so typing straight after focusing replaces the whole
		// content.
		this.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				selectAll();
			}

		});
	}
}
