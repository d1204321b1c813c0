/*
 * A Text field that selects its whole content on focus and performs Ctrl+A, C, V and X itself.
 * Each of these key events is cancelled so the native shortcut does not run as well. checkSubclass
 * is overridden so that SWT accepts the subclass.
 */
package com.norsalor.bridgegate.gui.comp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CustomText1 extends Text {

	public CustomText1(Composite parent, int style) {
		super(parent, style);
		
		this.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Focusing the field selects all of it, so typing right away replaces the old
				// value.
				selectAll();
			}
		});
		this.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent aEvent) {
				// The shortcut test needs stateMask to be exactly SWT.CTRL, and each letter is
				// accepted in either case.
				if (aEvent.stateMask == SWT.CTRL && (aEvent.keyCode == 'a' || aEvent.keyCode == 'A')) {
					selectAll();
					// Setting doit to false keeps the platform from performing the same action a
					// second time.
					aEvent.doit = false;
				} else if (aEvent.stateMask == SWT.CTRL && (aEvent.keyCode == 'c' || aEvent.keyCode == 'C')) {
					copy();
					aEvent.doit = false;
				} else if (aEvent.stateMask == SWT.CTRL && (aEvent.keyCode == 'v' || aEvent.keyCode == 'V')) {
					paste();
					// Unlike the test-template field, paste and cut here trigger no further
					// update; only the text itself changes.
					aEvent.doit = false;
				} else if (aEvent.stateMask == SWT.CTRL && (aEvent.keyCode == 'x' || aEvent.keyCode == 'X')) {
					cut();
					aEvent.doit = false;
				}
		      }			
			public void keyReleased(KeyEvent e) {
		      	
		      }
		});
		
	}
	@Override
	protected void checkSubclass() {
	   // Disable the check that prevents subclassing of SWT components
	}
}
