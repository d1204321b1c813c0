/*
 * A modal dialog with a caption, an optional scrollable message and either Yes/No/Cancel buttons
 * or a single OK button. open returns SWT.YES, SWT.NO or SWT.CANCEL. The OK variant is chosen only
 * when the dialog's style equals SWT.OK | SWT.ICON_ERROR. Callers set the caption and message,
 * then call open. open builds a 650x520 shell centred on the workbench and runs its own event loop
 * until a button handler stores a code and disposes the shell.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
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
public class CustomMessageBox3 extends Dialog {

	Display display;
	Shell shell;
	StyledText txtMessage;
	Label lblMessageCaption;
	Button btnYes;
	Button btnNo;
	Button btnCancel;

	Button btnOk;
	
	/**
	 * Code of the pressed button. It stays 0, matching no constant, when the title-bar close
	 * button is used.
	 */
	int result;
	String message;
	String messageCaption;
	Image icon;

	/**
	 * The return codes reuse SWT's own button constants, so callers can compare against SWT.YES
	 * and the like.
	 */
	public static final int YES = SWT.YES;
	public static final int NO = SWT.NO;
	public static final int CANCEL = SWT.CANCEL;
	public static final int ok = SWT.OK;

	/**
	 * Standard constructor - a style of SWT.OK | SWT.ICON_ERROR shows only an OK button,
	 * any other style shows Yes, No and Cancel buttons
	 * 
	 * @param parent - Parent shell
	 * @param style - style of the message
	 * @param icon - icon to display
	 */
	public CustomMessageBox3(Shell parent, int style, Image icon) {
		
		super(parent, style);
		this.icon = icon;
	}

	/**
	 * Constructor using the default style
	 * 
	 * @param parent - Parent shell
	 * @param icon - icon to use
	 */
	public CustomMessageBox3(Shell parent, Image icon) {
		this(parent, SWT.NONE, icon);
	}

	/**
	 * Opens the dialog box.
	 * 
	 * @return int code indicating what button the user clicked.
	 */
	public int open() {
		display = (Display) Session.getAttribute("DISPLAY");
		Shell parent = getParent();
		
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		
		shell.setText(getText());
		
        shell.setSize(650, 520);

        // The bounds read back from the shell give the 650x520 size that the workbench centring
        // needs.
        Rectangle rect = shell.getBounds();
        
		int x = XMLEditor.getCenterXofWorkbench(rect.width);
    	int y = XMLEditor.getCenterYofWorkbench(rect.height);
        shell.setLocation(x, y);
        
		shell.setLayout(new FormLayout());

		Label lblErrorIcon = new Label(shell, SWT.NONE);
		lblErrorIcon.setImage(icon);

		lblMessageCaption = new Label(shell, SWT.LEFT | SWT.WRAP);
		// setMessageCaption must be called before open, since an SWT Label rejects null text.
		lblMessageCaption.setText(messageCaption);
		if (message!=null && message.length()>0){
			// Long messages go into a read-only StyledText with both scroll bars, not a label, so
			// the text can be scrolled and selected.
			txtMessage = new StyledText(shell, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL );
			txtMessage.setText(message);
		}
		
		btnYes = new Button(shell, SWT.PUSH);
		btnYes.setText(LocalizedText.getLocalizedString("BTN_YES"));
		btnYes.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				result = YES;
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
		btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				result = CANCEL;
				shell.dispose();
			} 
		});
		
			// OK-only error dialog
			int checkStyle = this.getStyle();
			// This is an exact comparison with the style returned by getStyle, not a bit test. A
			// style carrying any further bit gets the Yes/No/Cancel row instead.
			if(checkStyle==(ok | SWT.ICON_ERROR)) {
				btnOk = new Button(shell, SWT.PUSH);
				btnOk.setText(LocalizedText.getLocalizedString("BTN_OK"));
				btnOk.addListener(SWT.Selection, new Listener(){
					public void handleEvent(Event e) {
						// OK reports CANCEL, so a caller cannot tell OK from Cancel by the
						// returned code.
						result = CANCEL;
						shell.dispose();
					} 
				});
			}
		FormData data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 10);
		lblErrorIcon.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(0, 20);
		data.left = new FormAttachment(lblErrorIcon, 20);
		data.right = new FormAttachment(100, -10);
		// With no message, the caption alone gets an 80-pixel height.
		if(message==null||message.length()==0){
			data.height=80;
		}
		lblMessageCaption.setLayoutData(data);
		
		if (message!=null && message.length()>0){
			data = new FormData();
			// The message box hangs 4 pixels below the caption, spans the width with 10-pixel
			// margins, and is 350 pixels tall.
			data.top = new FormAttachment(lblMessageCaption, 4);
			data.left = new FormAttachment(0, 10);
			data.right = new FormAttachment(100, -10);
			data.height=350;
			txtMessage.setLayoutData(data);
		}

		if (checkStyle == (ok | SWT.ICON_ERROR)) {
			// In OK mode the three choice buttons are still created but hidden, so only OK is
			// visible and focused.
			btnYes.setVisible(false);
			btnNo.setVisible(false);
			btnCancel.setVisible(false);
			data = new FormData();
			data.top = new FormAttachment(100, -30);
			// OK starts 325 pixels from the left edge, ending at 400.
			data.left = new FormAttachment(0, 325);
			data.width = 75;
			btnOk.setLayoutData(data);
			btnOk.setFocus();
		} else {

			data = new FormData();
			data.top = new FormAttachment(100, -30);
			// The row starts 200 pixels in; with 75-pixel buttons and 10-pixel gaps it ends at 200
			// + 3*75 + 2*10 = 445.
			data.left = new FormAttachment(0, 200);
			data.width = 75;
			btnYes.setLayoutData(data);
			
			data = new FormData();
			data.top = new FormAttachment(100, -30);
			data.left = new FormAttachment(btnYes, 10);
			data.width = 75;
			btnNo.setLayoutData(data);
	
			data = new FormData();
			data.top = new FormAttachment(100, -30);
			data.left = new FormAttachment(btnNo, 10);
			data.width = 75;
			btnCancel.setLayoutData(data);
		
			// Yes gets the initial focus, so pressing Enter straight away presumably selects Yes.
			btnYes.setFocus();
		}

		shell.open();
		// Wait until the shell is disposed before going on
		Display display = parent.getDisplay();
		// open blocks here, dispatching events, until a button or the close box disposes the
		// shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	public void setMessage(String value){
		// Null becomes empty, which open treats as no message: no StyledText is created.
		if (value == null){
			value = "";
		}
		this.message=value;
	}
	public void setMessageCaption(String value){
		// Null becomes empty so the caption label never receives null.
		if (value == null){
			value = "";
		}
		this.messageCaption=value;
	}
	
}
