/*
 * Shows a modal SWT dialog where the user types a time zone ID, previews the current moment
 * formatted in the default zone and in the entered one, and on confirmation writes the value back.
 * The constructor builds the widgets and lays them out with a FormLayout. It then runs its own
 * event loop until the shell is disposed, so the call does not return until the dialog closes. The
 * type code passed in decides where a confirmed value goes: into txtRemote and a Record, Field or
 * map taken from the selection, the session or the passed object, or, for STRING, appended to
 * txtRemote as a %TODAY,zone% token.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.inbound.DataProvider;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TimeZoneBuilderDialog {
	Shell shell;
	
	/**
	 * Selects the write-back branch in the OK handler; the constructor always overwrites this
	 * default.
	 */
	int type = 0;
	/**
	 * Target for INBOUND_DATABASE (used only if it is a Field), for OUTBOUND_FIELD and
	 * OUTBOUND_FIELD_INBOUND_DATE_PATTERN (cast to Field), and for the two INBOUND_DATE_PATTERN
	 * map types (cast to HashMap); a value of another class makes those casts throw
	 * ClassCastException.
	 */
	Object object;
	/**
	 * With STRING, txtRemote is only appended to and its text is not copied into the input.
	 * OUTBOUND_VARIABLE and QUICK_ADD_DIALOG have no branch in the OK handler, so for them
	 * confirming only sets txtRemote and closes.
	 */
	public static final int STRING = -1;
	public static final int INBOUND_FIELD = 0;
	public static final int OUTBOUND_DEFAULT_DATE_FIELD_TYPE = 1;
	public static final int OUTBOUND_FIELD = 2;
	public static final int INBOUND_DATABASE = 3;
	public static final int INBOUND_ELEMENT = 4;
	public static final int OUTBOUND_VARIABLE = 5;
	public static final int OUTBOUND_FIELD_INBOUND_DATE_PATTERN = 6;
	public static final int OUTBOUND_VARIABLE_INBOUND_DATE_PATTERN = 7;
	public static final int QUICK_ADD_DIALOG = 8;
	public static final int OUTBOUND_CONDITION_INBOUND_DATE_PATTERN = 9;
	
	/**
	 * Expects a Display stored in the Session under "DISPLAY" and a non-null txtRemote, which is
	 * read and written for every type.
	 */
	public TimeZoneBuilderDialog(final Text txtRemote, final int t, Object o) {
		this.type = t;
		this.object = o;
		Display display = (Display)Session.getAttribute("DISPLAY");
		shell = new Shell(display, SWT.APPLICATION_MODAL |
				                          SWT.DIALOG_TRIM |
				                          SWT.MIN   |
				                          SWT.MAX   |
				                          SWT.RESIZE);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setSize(650,700);
		shell.setImage(ImageManager.imgApplicationIcon16);
		Rectangle screen = display.getBounds();
		// The centering helpers receive the shell's own size, the 650x700 just set, rather than
		// the display bounds.
		screen = shell.getBounds();
		int x = XMLEditor.getCenterXofWorkbench(screen.width);
		int y = XMLEditor.getCenterYofWorkbench(screen.height);
		shell.setLocation(x, y);
		// close the dialog on Escape
	    shell.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event e) {
                if (e.detail == SWT.TRAVERSE_ESCAPE) {
                    shell.dispose();
                }
            }
        });
		
		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_TIMEZONE_BUILDER_TIT"));
		
		Label lblDescription = new Label(shell, SWT.NONE);
		lblDescription.setBackground(Session.getWhite());
		lblDescription.setFont(Session.getDialogDescriptionFont());
		lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_TIMEZONE_BUILDER_DESC"));
		
		Label lblBlackLine = new Label(shell, SWT.NONE);
		lblBlackLine.setImage(ImageManager.imgBlackLine);
		
		Label lblBlueSwoosh = new Label(shell, SWT.NONE);
		lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);

		// The help page path is resolved from the working directory, as
		// <cwd>/./../docs/<RESOURCE_PATH>/Workbench/dialogs/timezone.html.
		File file = new File(".");
		String url = file.getAbsolutePath() + 
		                         "/../docs/" + 
		                         Session.getAttribute("RESOURCE_PATH") + 
		                         "/Workbench/dialogs/timezone.html";
		final Browser browser = Session.createHelpScreen(shell, url);
		
		Label lblSample = new Label(shell, SWT.NONE);
		lblSample.setText(LocalizedText.getLocalizedString("LBL_ENTER_TIMEZONE_HERE"));
		
		final Text txtSample = new Text(shell, SWT.BORDER);
		txtSample.setFocus();
		// For every type except STRING, the input starts with the remote field's current value, so
		// the user edits it instead of retyping it.
		if(type != STRING) {
			txtSample.setText(txtRemote.getText());
		}
		
		Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText(LocalizedText.getLocalizedString("BTN_OK"));
		okButton.addListener(SWT.Selection , new Listener() {
			public void handleEvent(Event event) {
				// Flow: an empty input gives a warning; otherwise the zone is tested, a yes/no
				// preview is shown, and only YES writes anything back.
				String testingField = txtSample.getText();
				String result = "";
				if(testingField.length() > 0){
					String verbage = LocalizedText.getLocalizedString("VAL_HERE_IS_RESULT_OF_TEST");
					// The literal INBOUND is accepted without a conversion test and gets its own
					// confirmation text.
					if(testingField.equals("INBOUND")) {
						verbage = LocalizedText.getLocalizedString("INBOUND_TIMEZONE_USED");
					}else{
						try{
						  Date testDate = new Date();
						  // Both lines format the same Date, so the two times differ only by the
						  // zones' offsets. If DateUtil.format throws for the entered text, an
						  // error box is shown and the handler returns with the dialog still open.
						  result = "Current Timezone: " + DateUtil.format(testDate,"yyyy/MM/dd HH:mm:ss", TimeZone.getDefault().getID()) + "\n" + 
						               "Converted Timezone: " + DateUtil.format(testDate,"yyyy/MM/dd HH:mm:ss", testingField);
						}catch(Exception e){
							MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
							box.setMessage(LocalizedText.getLocalizedString("BOX_FORMAT_ENTERED_ISNT_VALID_TM_DT_FORMAT__CORRECT_IT"));
							box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
							box.open();
							return;
						}
						verbage += LocalizedText.getLocalizedString("VAL_TODAYS_DT") + result + LocalizedText.getLocalizedString("VAL_LIKE_TO_USE_THIS_TIMEZONE");
					}
					MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					box.setMessage(verbage);
					box.setText(LocalizedText.getLocalizedString("BOX_RESULTS"));
					int retVal = box.open();
					// Answering NO leaves the dialog open so the zone can be corrected.
					if(retVal == SWT.YES){
						if(type != STRING) {
							txtRemote.setText(testingField);
							txtRemote.setFocus();
							// The selected item may be a Record or a Field; any other selection
							// gets no pattern, but txtRemote is already set.
							if(type == INBOUND_ELEMENT){
							  Object o = DataProvider.getSelectedItem();
							  if(o instanceof Record){
								  Record record = (Record)o;
								  record.setPattern(txtSample.getText());
							  }else if(o instanceof Field){
							      Field field = (Field)o;
								  field.setPattern(txtSample.getText());
							  }
							}else if(type == INBOUND_FIELD){
							  // The cast assumes the current selection is a Field; a null
							  // selection would throw NullPointerException.
							  Field field = (Field)DataProvider.getSelectedItem();
							  field.setPattern(txtSample.getText());
							}else if(type == INBOUND_DATABASE){
							   if(object instanceof Field){
								  ((Field)object).setPattern(txtSample.getText());
							   }
							}else if(type == OUTBOUND_DEFAULT_DATE_FIELD_TYPE){
							  // Requires the session to hold the selected template under this key
							  // and its field type map to contain a "DATE" map, whose PATTERN
							  // entry is replaced.
							  OutboundTemplateMaintenance otMaint = (OutboundTemplateMaintenance)Session.getAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE");
							  HashMap fieldTypes = otMaint.getFieldTypeMap();
							  HashMap dateMap = (HashMap)fieldTypes.get("DATE");
							  dateMap.put("PATTERN", txtSample.getText());
							}else if(type == OUTBOUND_FIELD){
								Field field = (Field)object;
								field.setTimeZone(txtSample.getText());
							}else if(type == OUTBOUND_FIELD_INBOUND_DATE_PATTERN){
								Field field = (Field)object;
								field.setInboundPattern(txtSample.getText());
							}else if(type == OUTBOUND_VARIABLE_INBOUND_DATE_PATTERN){
								HashMap fieldMap = (HashMap)object;
								fieldMap.put("INBOUND_PATTERN", txtSample.getText());
							}else if(type == OUTBOUND_CONDITION_INBOUND_DATE_PATTERN){
								HashMap conditionMap = (HashMap)object;
								conditionMap.put("INBOUND_PATTERN", txtSample.getText());
							}
							// Disposing the shell ends the event loop at the bottom of the
							// constructor, which lets the constructor return.
							shell.dispose();
						}else{
							// append a %TODAY,<timezone>% token to the remote text
							String text = txtRemote.getText();
							// Example: remote text "Report " with zone GMT becomes "Report
							// %TODAY,GMT%".
							text += "%TODAY," + 
							             testingField + 
							             "%";
							txtRemote.setText(text);
						    txtRemote.setFocus();
						    shell.dispose();
						}
					}
				}else{
					// An empty input only warns; the dialog stays open.
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(LocalizedText.getLocalizedString("BOX_NO_FORMAT_WAS_SPECIFIED__SEL_CANCEL_TO_CLS_DIALOG_AND_RET_TO_MAIN_SCREEN"));
					box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
					box.open();
				}
			}
		});
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		cancelButton.addListener(SWT.Selection , new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});
		
		// Header labels sit at the top, the help browser fills from 60 px down to 50 px above the
		// bottom, and a row 25 px from the bottom holds the label, the input and the OK and Cancel
		// buttons.
		FormLayout form = new FormLayout();
	    shell.setLayout(form);
	    FormData data = new FormData();
	    data.top    = new FormAttachment(0,0);
	    // The swoosh is pinned 47 px in from the right edge, and the title and description end at
	    // that same offset so they do not overlap it.
	    data.left   = new FormAttachment(100, -47);
	    data.height = 40;
	    lblBlueSwoosh.setLayoutData(data);
	    
	    data = new FormData();
	    data.top    = new FormAttachment(0,0);
	    data.left   = new FormAttachment(0,0);
	    data.right   = new FormAttachment(100, -47);
	    data.height = 20;
	    lblTitle.setLayoutData(data);
	    
	    data = new FormData();
	    data.top    = new FormAttachment(lblTitle,0);
	    data.left   = new FormAttachment(0,0);
	    data.right   = new FormAttachment(100, -47);
	    data.height = 20;
	    lblDescription.setLayoutData(data);
	    
	    data = new FormData();
	    data.top    = new FormAttachment(lblBlueSwoosh,0);
	    data.left   = new FormAttachment(0,0);
	    data.right   = new FormAttachment(100, 0);
	    data.height = 5;
	    lblBlackLine.setLayoutData(data);
	    
	    data = new FormData();
	    data.top    = new FormAttachment(0,60);
	    data.left   = new FormAttachment(0,10);
	    data.right   = new FormAttachment(100,-10);
	    data.bottom   = new FormAttachment(100,-50);
	    browser.setLayoutData(data);
	    
	    data = new FormData();
	    data.top    = new FormAttachment(100, -25);
		data.left  = new FormAttachment(0, 10);
		lblSample.setLayoutData(data);
		
		data = new FormData();
	    data.top    = new FormAttachment(100, -25);
		data.left  = new FormAttachment(lblSample, 4);
		data.width  = 200;
		txtSample.setLayoutData(data);
		
		data = new FormData();
	    data.top    = new FormAttachment(100, -25);
		data.left  = new FormAttachment(100, -75);
		data.height  = 22;
		data.width  = 70;
		cancelButton.setLayoutData(data);
		
		data = new FormData();
	    data.top    = new FormAttachment(100, -25);
		// OK is placed 4 px to the left of Cancel, which is anchored 75 px from the right edge.
		data.right  = new FormAttachment(cancelButton, -4);
		data.height  = 22;
		data.width  = 70;
		okButton.setLayoutData(data);
		// Pressing Enter in the input triggers the OK handler.
		shell.setDefaultButton(okButton);
	    
		shell.open();
	    // Modal loop: it runs until OK, Cancel, Escape or the window's close control disposes the
	    // shell.
	    while(!shell.isDisposed()){
	    	if(!display.readAndDispatch()){
	    		display.sleep();
	    	}
	    }
	}
	
}
