package com.norsalor.bridgegate.gui.comp;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Text field that selects all on focus and handles Ctrl+A/C/V/X itself.
 */
public class CustomText1 extends Text {

	public CustomText1(Composite parent, int style) {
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
					aEvent.doit = false;
				} else if (aEvent.stateMask == 262144 && (aEvent.keyCode == 120 || aEvent.keyCode == 88)) {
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
