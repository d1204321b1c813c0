package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.testtemplate.TestTemplateSash;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Text field that selects all on focus and handles Ctrl+A/C/V/X itself. Paste and cut also push
 * the edit to the test template screen.
 */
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
				// ctrl + key = 262144 (after this you can use 86 or 118 for paste)
				if (aEvent.stateMask == 262144 && (aEvent.keyCode == 97 || aEvent.keyCode == 65)) {
					selectAll();
					aEvent.doit = false;
				} else if (aEvent.stateMask == 262144 && (aEvent.keyCode == 99 || aEvent.keyCode == 67)) {
					copy();
					aEvent.doit = false;
				} else if (aEvent.stateMask == 262144 && (aEvent.keyCode == 118 || aEvent.keyCode == 86)) {
					paste();
					// Only paste and cut change the text here, so only they call applyChanges,
					// after the edit has been made.
					applyChanges();
					aEvent.doit = false;
				} else if (aEvent.stateMask == 262144 && (aEvent.keyCode == 120 || aEvent.keyCode == 88)) {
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
		// The session's CURRENT_SASH must be a TestTemplateSash. Any other sash fails the cast.
		ClientSashForm currentSash=(ClientSashForm)Session.getAttribute("CURRENT_SASH");
		TestTemplateSash tt=(TestTemplateSash)currentSash;
		tt.applyChanges();
	}
}
