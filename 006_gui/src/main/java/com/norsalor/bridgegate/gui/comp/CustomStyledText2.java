/*
 * A StyledText that maps Ctrl+A, Ctrl+C, Ctrl+V and Ctrl+X to select-all, copy, paste and cut
 * through setKeyBinding. It overrides checkSubclass so that SWT permits the subclass.
 */
package com.norsalor.bridgegate.gui.comp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

public class CustomStyledText2 extends StyledText {

	public CustomStyledText2(Composite parent, int style) {
		super(parent, style);

		this.setKeyBinding(SWT.CTRL | 'a', SWT.CTRL | 'A');
		// The copy, paste and cut bindings use the lower-case key with SWT.CTRL, the same pattern
		// as the select-all binding above.
		this.setKeyBinding(SWT.CTRL | 'c',ST.COPY);
		this.setKeyBinding(SWT.CTRL | 'v',ST.PASTE);
		this.setKeyBinding(SWT.CTRL | 'x',ST.CUT);
	}
	@Override
	protected void checkSubclass() {
	   // Disable the check that prevents subclassing of SWT components
	}
	
}
