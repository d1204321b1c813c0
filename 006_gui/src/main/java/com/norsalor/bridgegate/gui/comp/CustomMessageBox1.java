/*
 * A modal question dialog with Yes, Yes to All, No, No to All and Cancel buttons. open returns the
 * pressed button as one of the int constants. Callers set the caption, and optionally the message,
 * through the setters before calling open. open builds a 440x180 shell centred on the workbench,
 * lays the widgets out with a FormLayout, and spins its own event loop. The loop ends when a
 * button handler stores its code in result and disposes the shell. The icon given to the
 * constructor is drawn at the top left.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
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
 * To use, instantiate object, call setMessage, setMessageCaption, and open
 *
 */
public class CustomMessageBox1 extends Dialog {

	Display display;
	Shell shell;
	Label lblMessage;
	Label lblMessageCaption;
	Button btnYes;
	Button btnYesToAll;
	Button btnNo;
	Button btnNoToAll;
	Button btnCancel;

	/**
	 * Code of the pressed button. It stays 0, which no constant uses, when the shell is closed
	 * through its title-bar close button.
	 */
	int result;
	String message;
	String messageCaption;
	Image icon;

	/**
	 * Return codes of open, one per button, numbered 1 to 5.
	 */
	public static final int YES = 1;
	public static final int YESTOALL = 2;
	public static final int NO = 3;
	public static final int NOTOALL = 4;
	public static final int CANCEL = 5;

	/**
	 * Standard constructor
	 * 
	 * @param parent - Parent shell
	 * @param style - style of the dialog
	 * @param icon - icon to display
	 */
	public CustomMessageBox1(Shell parent, int style, Image icon) {
		
		super(parent, style);
		this.icon = icon;
	}

	/**
	 * Constructor using the default style
	 * 
	 * @param parent - Parent shell
	 * @param icon - icon to use
	 */
	public CustomMessageBox1(Shell parent, Image icon) {
		this(parent, SWT.NONE, icon);
	}

	/**
	 * Opens the dialog box.
	 * 
	 * @return int code indicating what button the user clicked.
	 */
	public int open() {
		// The session must hold a Display under "DISPLAY"; otherwise the getBounds call below
		// throws a NullPointerException.
		display = (Display) Session.getAttribute("DISPLAY");
		Shell parent = getParent();
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		shell.setText(getText());
		
        shell.setSize(440, 180);
        Rectangle rect = display.getBounds();
        rect = shell.getBounds();
        
		// Centring uses the 440x180 size set just above, so changing setSize also moves the
		// dialog.
		int x = XMLEditor.getCenterXofWorkbench(rect.width);
    	int y = XMLEditor.getCenterYofWorkbench(rect.height);
        shell.setLocation(x, y);
        
		shell.setLayout(new FormLayout());

		Label lblErrorIcon = new Label(shell, SWT.NONE);
		lblErrorIcon.setImage(icon);

		lblMessageCaption = new Label(shell, SWT.LEFT | SWT.WRAP);
		// setMessageCaption must have been called first, because an SWT Label rejects a null text.
		lblMessageCaption.setText(messageCaption);
		// The message label exists only for a non-empty message. The same test guards its layout
		// data further down.
		if (message!=null && message.length()>0){
			lblMessage = new Label(shell, SWT.LEFT | SWT.WRAP);
			lblMessage.setText(message);
		}
		
		btnYes = new Button(shell, SWT.PUSH);
		btnYes.setText(LocalizedText.getLocalizedString("BTN_YES"));
		// Every button handler follows one pattern: record the code in result, then dispose the
		// shell, which releases the wait loop at the end of open.
		btnYes.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				result = YES;
				shell.dispose();
			} 
		});
		btnYesToAll = new Button(shell, SWT.PUSH);
		btnYesToAll.setText(LocalizedText.getLocalizedString("BTN_YES_TO_ALL"));
		btnYesToAll.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				result = YESTOALL;
				shell.dispose();
			} 
		});
		btnNo = new Button(shell, SWT.PUSH);
		btnNo.setText(LocalizedText.getLocalizedString("BTN_NO"));
		btnNo.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				result = NO;
				shell.dispose();
			} 
		});
		btnNoToAll = new Button(shell, SWT.PUSH);
		btnNoToAll.setText(LocalizedText.getLocalizedString("BTN_NO_TO_ALL"));
		btnNoToAll.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				result = NOTOALL;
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
		// The icon sits 10 pixels from the top-left corner, and the caption starts 20 pixels to
		// its right.
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 10);
		lblErrorIcon.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(0, 20);
		data.left = new FormAttachment(lblErrorIcon, 20);
		data.right = new FormAttachment(100, -10);
		// With no message, the caption alone gets a fixed 80-pixel height to fill the body.
		if(message==null||message.length()==0){
			data.height=80;
		}
		lblMessageCaption.setLayoutData(data);
		
		if (message!=null && message.length()>0){
			data = new FormData();
			// The message is attached 4 pixels below the icon and spans the full width, with its
			// left edge 10 pixels in.
			data.top = new FormAttachment(lblErrorIcon, 4);
			data.left = new FormAttachment(0, 10);
			data.right = new FormAttachment(100, -10);
			data.height=60;
			lblMessage.setLayoutData(data);
		}

		data = new FormData();
		// All five buttons share a top edge 30 pixels above the bottom. They are chained left to
		// right at 75 pixels wide with 10-pixel gaps, so the row ends at 10 + 5*75 + 4*10 = 425 in
		// a shell sized 440 wide.
		data.top = new FormAttachment(100, -30);
		data.left = new FormAttachment(0, 10);
		data.width = 75;
		btnYes.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(100, -30);
		data.left = new FormAttachment(btnYes, 10);
		data.width = 75;
		btnYesToAll.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(100, -30);
		data.left = new FormAttachment(btnYesToAll, 10);
		data.width = 75;
		btnNo.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100, -30);
		data.left = new FormAttachment(btnNo, 10);
		data.width = 75;
		btnNoToAll.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(100, -30);
		data.left = new FormAttachment(btnNoToAll, 10);
		data.width = 75;
		btnCancel.setLayoutData(data);

		shell.open();
		// Wait until the shell is disposed before going on
		Display display = parent.getDisplay();
		// open blocks here and keeps dispatching events until a handler or the close button
		// disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	public void setMessage(String value){
		// Null is stored as empty, which open treats as no message: there is no message label, and
		// the caption gets the taller layout.
		if (value == null){
			value = "";
		}
		this.message=value;
	}
	public void setMessageCaption(String value){
		// Null becomes empty so the caption label never receives null in open.
		if (value == null){
			value = "";
		}
		this.messageCaption=value;
	}
	
}
