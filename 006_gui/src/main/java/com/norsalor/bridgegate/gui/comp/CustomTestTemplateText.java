/*
 * A Text field for the test template screen. It selects all of its content on focus and performs
 * Ctrl+A, C, V and X itself. After a paste or cut it calls applyChanges, which takes the sash
 * stored in the session under "CURRENT_SASH" and tells it, as a TestTemplateSash, to apply the
 * edit. The field can only be used where that sash is current.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.testtemplate.TestTemplateSash;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CustomTestTemplateText extends Text {

	public CustomTestTemplateText(Composite parent, int style) {
		super(parent, style);
		
		this.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				selectAll();
			}

		});
		this.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent aEvent) {
				// Only an exact Ctrl modifier matches, so combinations such as Ctrl+Shift+C get
				// default handling.
				if (aEvent.stateMask == SWT.CTRL && (aEvent.keyCode == 'a' || aEvent.keyCode == 'A')) {
					selectAll();
					aEvent.doit = false;
				} else if (aEvent.stateMask == SWT.CTRL && (aEvent.keyCode == 'c' || aEvent.keyCode == 'C')) {
					copy();
					aEvent.doit = false;
				} else if (aEvent.stateMask == SWT.CTRL && (aEvent.keyCode == 'v' || aEvent.keyCode == 'V')) {
					paste();
					// Only paste and cut change the text, so only they push the change to the
					// sash. Select-all and copy leave it alone.
					applyChanges();
					// Cancelling the event stops the native shortcut from repeating the action.
					aEvent.doit = false;
				} else if (aEvent.stateMask == SWT.CTRL && (aEvent.keyCode == 'x' || aEvent.keyCode == 'X')) {
					cut();
					applyChanges();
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
	public void applyChanges(){
		// Precondition: the session's current sash must be a TestTemplateSash. Any other sash
		// makes the cast throw ClassCastException, and a missing one causes a NullPointerException
		// at tt.applyChanges.
		ClientSashForm currentSash=(ClientSashForm)Session.getAttribute("CURRENT_SASH");
		TestTemplateSash tt=(TestTemplateSash)currentSash;
		tt.applyChanges();
	}
}
