/*
 * An SWT combo box that handles Ctrl+V itself. The constructor's key listener calls
 * loadPastedValue, which reads the clipboard text through getClipboardText, appends it to the item
 * list unless an item already matches it ignoring case, and then shows it as the current text. An
 * exception from the paste is shown in an ExceptionScreen, and the native paste is suppressed in
 * every case.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.ExceptionScreen;

import java.awt.TextArea;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class CustomCombo1 extends Combo {

	public CustomCombo1(Composite parent, int style) {
		super(parent, style);
		
		this.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent aEvent) {
				// The modifier test is an exact match on stateMask, so Ctrl+Shift+V or Ctrl+Alt+V
				// falls through to the combo's default handling.
				if (aEvent.stateMask == SWT.CTRL && (aEvent.keyCode == 'v' || aEvent.keyCode == 'V')) {
					try{
						loadPastedValue();
					}catch(Exception ex){
						new ExceptionScreen(ex); 
					}
					// Runs after both success and failure, so the widget's own paste never inserts
					// the clipboard text a second time.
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
	String getClipboardText(){
		String text="";
		try{
			Clipboard cb = new Clipboard(Display.getCurrent());
		    TextTransfer transfer = TextTransfer.getInstance();
		    // getContents returns null when the clipboard holds no text, so text may come back
		    // null rather than the empty default.
		    text = (String) cb.getContents(transfer);			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return text;
	}
	
	public void loadPastedValue(){
		String aValue=new TextArea(getClipboardText()).getText();
		//add the pasted value to the items if it is not already there
		String[] strList;
		String[] items = this.getItems();
		List<String> list = new ArrayList<String>(items!=null?items.length:1);
		boolean found=false;
		for (int i=0;i<items.length;i++){
			String item = items[i];
			// Matching ignores case. With items "Abc" and a pasted "abc", found becomes true and
			// nothing is added, but the text is still set to "abc".
			if (item.equalsIgnoreCase(aValue)){
				found=true;
			}
			list.add(item);
		}
		if (!found){
			list.add(aValue);
		}
		strList = list.toArray(new String[list.size()]);
		this.setItems(strList);
		//set the value
		this.setText(aValue);
	}
}
