/*
 * A modal dialog that asks the user to move, copy or cancel and returns MOVE, COPY or CANCEL from
 * open. Callers set the message and then call open. open builds a 270x230 shell centred on the
 * workbench, shows the info icon from ImageManager beside a wrapping message label, and lays out
 * three buttons along the bottom. It then runs its own event loop until a button handler stores
 * its code in result and disposes the shell.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Custom Message Box Class.
 * To use, instantiate object, call setMessage, and open
 *
 */
public class CustomMessageBox2 extends Dialog {

	Display display;
	Shell shell;
	Label lblMessage;
	Button btnMove;
	Button btnCopy;
	Button btnCancel;

	/**
	 * Holds the pressed button's code. It stays 0 when the shell is closed with the title-bar
	 * close button.
	 */
	int result;
	String message;

	public static final int MOVE = 1;
	public static final int COPY = 2;
	public static final int CANCEL = 3;

	/**
	 * Standard constructor
	 * 
	 * @param parent - Parent shell
	 * @param style - style of the dialog
	 */
	public CustomMessageBox2(Shell parent, int style) {
		
		super(parent, style);
	}

	/**
	 * Constructor using the default style
	 * 
	 * @param parent - Parent shell
	 */
	public CustomMessageBox2(Shell parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * Opens the dialog box.
	 * 
	 * @return int code indicating what button the user clicked.
	 */
	public int open() {
		// The session must hold a Display under "DISPLAY"; otherwise display.getBounds below
		// throws a NullPointerException.
		display = (Display) Session.getAttribute("DISPLAY");
		Shell parent = getParent();
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		shell.setText(getText());
		
        shell.setSize(270, 230);
        Rectangle rect = display.getBounds();
        rect = shell.getBounds();
        
		// Centring uses the 270x230 size just set, so the dialog moves if that size changes.
		int x = XMLEditor.getCenterXofWorkbench(rect.width);
    	int y = XMLEditor.getCenterYofWorkbench(rect.height);
        shell.setLocation(x, y);
		shell.setLayout(new FormLayout());

		Label lblErrorIcon = new Label(shell, SWT.NONE);
		lblErrorIcon.setImage(ImageManager.imgMessageBoxInfoIcon32); 

		lblMessage = new Label(shell, SWT.LEFT | SWT.WRAP);
		// setMessage must be called before open, because an SWT Label rejects null text.
		lblMessage.setText(message);
		
		btnMove = new Button(shell, SWT.PUSH);
		btnMove.setText(LocalizedText.getLocalizedString("BTN_MOVE"));
		// Each handler records its code and disposes the shell, which ends the wait loop in open.
		btnMove.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				result = MOVE;
				shell.dispose();
			} 
		});
		btnCopy = new Button(shell, SWT.PUSH);
		// The Copy button takes its caption from the "MNU_COPY" entry rather than a button key.
		btnCopy.setText(LocalizedText.getLocalizedString("MNU_COPY"));
		btnCopy.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				result = COPY;
				shell.dispose();
			} 
		});
		btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				result = CANCEL;
				shell.dispose();
			} 
		});
		FormData data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 10);
		lblErrorIcon.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(0, 20);
		data.left = new FormAttachment(lblErrorIcon, 20);
		data.right = new FormAttachment(100, -10);
		// The message label is fixed at 140 pixels tall beside the icon, leaving room above the
		// 30-pixel button strip.
		data.height = 140;
		lblMessage.setLayoutData(data);

		data = new FormData();
		// The buttons sit 30 pixels above the bottom, 75 wide with 10-pixel gaps, so the row ends
		// at 10 + 3*75 + 2*10 = 255 in a shell 270 wide.
		data.top = new FormAttachment(100, -30);
		data.left = new FormAttachment(0, 10);
		data.width = 75;
		btnMove.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(100, -30);
		data.left = new FormAttachment(btnMove, 10);
		data.width = 75;
		btnCopy.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100, -30);
		data.left = new FormAttachment(btnCopy, 10);
		data.width = 75;
		btnCancel.setLayoutData(data);

		shell.open();
		// Wait until the shell is disposed before going on
		Display display = parent.getDisplay();
		// open blocks here, dispatching events, until the shell is disposed by a button or the
		// close box.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	public void setMessage(String value){
		// Null is stored as empty so open can always pass it to the label.
		if (value == null){
			value = "";
		}
		this.message=value;
	}
	
}
