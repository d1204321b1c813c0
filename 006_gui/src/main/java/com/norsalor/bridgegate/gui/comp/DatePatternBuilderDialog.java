/*
 * Shows a modal SWT window where the user types a date pattern, tests it by formatting the current
 * date, and on confirmation writes it back. The constructor builds the widgets, lays them out with
 * form attachments, and then runs its own event loop. It therefore does not return until the shell
 * is disposed by Escape, Cancel or a confirmed OK. The type code from the caller decides where an
 * accepted pattern goes. For most codes it replaces the caller's text and is also stored in a
 * Field, Record, map or session object. For STRING it is appended to the text as a today-date
 * token.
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

/**
 * This class is responsible for creating the date formatter dialog
 */
public class DatePatternBuilderDialog {
	/**
	 * The modal shell. The Escape, OK and Cancel handlers each dispose it, and that is what ends
	 * the constructor's event loop.
	 */
	Shell shell;
	/**
	 * Destination code, one of the constants below; the constructor overwrites this default with
	 * its argument.
	 */
	int type = INBOUND_FIELD;
	/**
	 * Target for codes that write into a Field or HashMap supplied by the caller. Codes that read
	 * the current selection or the session ignore it, and callers may pass null for them.
	 */
	Object object;
	
	/**
	 * STRING makes OK append a "%TODAY,pattern%" token to the remote text instead of replacing it,
	 * and skips prefilling the sample field.
	 */
	public static final int STRING=-1;
	public static final int INBOUND_FIELD = 0;
	public static final int OUTBOUND_DEFAULT_DATE_FIELD_TYPE = 1;
	public static final int OUTBOUND_FIELD = 2;
	public static final int INBOUND_DATABASE = 3;
	public static final int INBOUND_ELEMENT = 4;
	public static final int OUTBOUND_VARIABLE = 5;
	public static final int OUTBOUND_FIELD_INBOUND_DATE_PATTERN = 6;
	public static final int OUTBOUND_VARIABLE_INBOUND_DATE_PATTERN = 7;
	/**
	 * QUICK_ADD_DIALOG has no branch of its own in the OK handler, and neither has
	 * OUTBOUND_VARIABLE, so confirming only replaces the remote text.
	 */
	public static final int QUICK_ADD_DIALOG = 8;
	public static final int OUTBOUND_CONDITION_INBOUND_DATE_PATTERN = 9;
	
	
	/**
	 * This constructor creates the date formatter dialog.
	 * 
	 * @param txtRemote
	 * @param type
	 * @param object
	 */
	public DatePatternBuilderDialog(final Text txtRemote, int type, Object object) {
		this.type = type;
		this.object = object;
		
		// get the display and shell objects
		final Display display = (Display)Session.getAttribute("DISPLAY");
		shell = new Shell(display,SWT.SHELL_TRIM | 
    			  					SWT.APPLICATION_MODAL |  // means prevent acess to main screen whilst open
    			  					SWT.MAX | 
    			  					SWT.BORDER);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		// The size is set before the bounds are read below, because the centre position is
		// computed from the dialog's width and height.
		shell.setSize(1000, 950);
		shell.setImage(ImageManager.imgApplicationIcon16);

		// Determine what the width of the screen is
        Rectangle screenSize = display.getBounds();
        
        // Determine what the bounds of the dialog are
        Rectangle dialogSize = shell.getBounds();

        // center the dialog on the screen
        int centerX = XMLEditor.getCenterXofWorkbench(dialogSize.width);
        // Centring is relative to the workbench through XMLEditor, not to the display bounds read
        // above.
        int centerY = XMLEditor.getCenterYofWorkbench(dialogSize.height);
        shell.setLocation(centerX,centerY);	
        
        // pressing escape closes the dialog
        shell.addListener (SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				// Escape is caught as a traversal and disposes the shell without touching the
				// remote text or any target.
				if(e.detail == SWT.TRAVERSE_ESCAPE)
					shell.dispose();
			}
        });
        
        Label lblTitle = new Label(shell, SWT.NONE);
        lblTitle.setBackground(Session.getWhite());
        lblTitle.setFont(Session.getDialogTitleFont());
        lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_DATE_PATTERN_BUILDER_TIT"));
        
    	Label lblDescription = new Label(shell, SWT.NONE);
    	lblDescription.setBackground(Session.getWhite());
    	lblDescription.setFont(Session.getDialogDescriptionFont());
    	lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_DATE_PATTERN_BUILDER_DESC"));
    	
    	Label lblBlackLine = new Label(shell, SWT.NONE);
    	lblBlackLine.setImage(ImageManager.imgBlackLine);
    	
    	Label lblBlueSwoosh = new Label(shell, SWT.NONE);
    	lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);

		File file = new File(".");
		// The help page is found relative to the working directory. For example, a working
		// directory of /opt/app/bin with a RESOURCE_PATH of en gives
		// /opt/app/bin/./../docs/en/Workbench/dialogs/DateFormatter.html.
		String url = file.getAbsolutePath() + "/../docs/" + Session.getAttribute("RESOURCE_PATH") + "/Workbench/dialogs/DateFormatter.html";
		Browser browser = Session.createHelpScreen(shell, url);

		// create the lblSample field
		Label lblSample = new Label(shell, SWT.NONE);
		lblSample.setText(LocalizedText.getLocalizedString("LBL_ENTER_DT_FORMAT_HERE"));

		
		// create the txtSample field
		final Text txtSample = new Text(shell, SWT.BORDER);
		txtSample.setFocus();
		// Prefills the current pattern from the caller's text, except for STRING, where that text
		// is free text rather than a pattern.
		if(this.type != STRING)
			txtSample.setText(txtRemote.getText());


		// create an okay button
		Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText(LocalizedText.getLocalizedString("BTN_OK"));
		okButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The pattern is read when the button is clicked, so edits made after a failed
				// test are picked up on the next click.
				String testingField = txtSample.getText();
				String result = "";
				
				// Empty input only shows a warning and keeps the dialog open.
				if(testingField.length() > 0) {
					try {
						Date testDate = new Date();
						// Trial run with the current time in the default time zone. Any exception
						// counts as an invalid pattern: an error box is shown and the handler
						// returns, leaving the dialog open with the input intact.
						result = DateUtil.format(testDate,testingField,TimeZone.getDefault().getID());
					} catch(Exception ex) {
						ex.printStackTrace();
						
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						box.setMessage(LocalizedText.getLocalizedString("BOX_FORMAT_ENTERED_ISNT_VALID_TM_DT_FORMAT__CORRECT_IT")); //$NON-NLS-1$
						box.setText(LocalizedText.getLocalizedString("BOX_ERR")); //$NON-NLS-1$
						box.open();
						return;
					}
					
					// here is the result of the test
					String verbage = LocalizedText.getLocalizedString("VAL_HERE_IS_RESULT_OF_TEST");
					// The prompt is three localized pieces joined around the formatted date, so
					// the user sees today's date rendered in the pattern before committing.
					verbage +=  LocalizedText.getLocalizedString("VAL_TODAYS_DT_WITH_FORMAT") + result + LocalizedText.getLocalizedString("VAL_LIKE_TO_USE_THIS_FORMAT");
					
					MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					box.setMessage(verbage);
					box.setText(LocalizedText.getLocalizedString("BOX_RESULTS")); //$NON-NLS-1$
					int retVal = box.open();
					
					// Answering No leaves the dialog open for further editing.
					if(retVal == SWT.YES) {
						if(type != STRING) {
							// For every non-STRING code the remote text is replaced first, then
							// the code-specific target below is updated.
							txtRemote.setText(testingField);
							txtRemote.setFocus();
							
							if(type == INBOUND_ELEMENT) {
								// The current selection may be a Record or a Field, and both get
								// the pattern; any other selection is left alone.
								Object selected = DataProvider.getSelectedItem();
								if(selected instanceof Record) {
									Record record = (Record)selected;
									record.setPattern(txtSample.getText());
								}
								else if(selected instanceof Field) {
									Field field = (Field)selected;
									field.setPattern(txtSample.getText());
								}
							}
							else if(type == INBOUND_FIELD) {
								// Here the selection is cast directly to Field, so this code is
								// meant for screens where a field is selected.
								Field field = (Field)DataProvider.getSelectedItem();
								field.setPattern(txtSample.getText());
							}
							else if(type == INBOUND_DATABASE) {
								if(object instanceof Field) {
									((Field)object).setPattern(txtSample.getText());
								}
							}
							else if(type == OUTBOUND_DEFAULT_DATE_FIELD_TYPE) {
								// The default outbound date pattern is stored under "PATTERN" in
								// the "DATE" map inside the field type map of the template
								// maintenance object held in the session.
								OutboundTemplateMaintenance otMaint = (OutboundTemplateMaintenance)Session.getAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE");
								HashMap fieldTypes = otMaint.getFieldTypeMap();
								HashMap dateMap = (HashMap)fieldTypes.get("DATE");
								dateMap.put("PATTERN",txtSample.getText());
							}
							else if(type == OUTBOUND_FIELD) {
								Field field = (Field)object;
								field.setPattern(txtSample.getText());
							}
							else if(type == OUTBOUND_FIELD_INBOUND_DATE_PATTERN) {
								Field field = (Field)object;
								// Sets the inbound pattern, the format used to read incoming
								// dates, instead of the field's own pattern.
								field.setInboundPattern(txtSample.getText());
							}
							else if(type == OUTBOUND_VARIABLE_INBOUND_DATE_PATTERN) {
								// The variable and condition codes both treat the target as a
								// HashMap and store the pattern under "INBOUND_PATTERN".
								HashMap fieldMap = (HashMap)object;
								fieldMap.put("INBOUND_PATTERN",txtSample.getText());
							}
							else if(type == OUTBOUND_CONDITION_INBOUND_DATE_PATTERN) {
								HashMap conditionMap = (HashMap)object;
								conditionMap.put("INBOUND_PATTERN",txtSample.getText());
							}
							
							// Disposed only after all writes, which ends the event loop and lets
							// the constructor return to its caller.
							shell.dispose();
						}
						else {
							// append a date token with the chosen format to the remote text
							String text = txtRemote.getText();
							// For example, remote text "Report " with pattern yyyyMMdd becomes
							// "Report %TODAY,yyyyMMdd%".
							text += "%TODAY," + testingField + "%";
								
							// now set the text in the string field
							txtRemote.setText(text);
							txtRemote.setFocus();
							
							shell.dispose();
						}
					}
				}
				else {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(LocalizedText.getLocalizedString("BOX_NO_FORMAT_WAS_SPECIFIED__SEL_CANCEL_TO_CLS_DIALOG_AND_RET_TO_MAIN_SCREEN")); //$NON-NLS-1$
					box.setText(LocalizedText.getLocalizedString("BOX_WARN")); //$NON-NLS-1$
					box.open();
				}
			}
		});

		// create a cancel button
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		cancelButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});

		// set the dialog layout manager.
		FormLayout form = new FormLayout();
		shell.setLayout(form);

		// instantiate the form data
		FormData data = new FormData();
        data.top = new FormAttachment(0, 0);
        // The swoosh image is pinned 47 px from the right edge; the title and description stop at
        // that same offset so they do not overlap it.
        data.left = new FormAttachment(100, -47);
        data.height = 40;
        lblBlueSwoosh.setLayoutData(data);
        
        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, -47);
        data.height = 20;
        lblTitle.setLayoutData(data);
        
        data = new FormData();
        data.top = new FormAttachment(lblTitle,0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, -47);
        data.height = 20;
        lblDescription.setLayoutData(data);
        
        data = new FormData();
        // The black separator sits directly under the 40 px swoosh.
        data.top = new FormAttachment(lblBlueSwoosh,0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);  
        data.height = 5;
        lblBlackLine.setLayoutData(data);
        
		data = new FormData();
		// The help browser fills the space from 60 px below the top to 50 px above the bottom,
		// leaving room for the input row.
		data.top = new FormAttachment(0, 60);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		data.bottom = new FormAttachment(100, -50);
		browser.setLayoutData(data);
        
        
		data = new FormData();
		// The label, text field and both buttons share one row 25 px above the bottom edge.
		data.top = new FormAttachment(100, -25);
		data.left = new FormAttachment(0, 10);
		lblSample.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100, -25);
		data.left = new FormAttachment(lblSample, 4);
		data.width = 200;
		txtSample.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(100, -25);
		// Cancel starts 75 px from the right and is 70 px wide; OK is placed to its left with a 4
		// px gap.
		data.left = new FormAttachment(100, -75);
		data.height = 22;
		data.width = 70;
		cancelButton.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100, -25);
		data.right = new FormAttachment(cancelButton, -4);
		data.height = 22;
		data.width = 70;
		okButton.setLayoutData(data);

		// make the okButton the default (ENTER)
		shell.setDefaultButton(okButton);


		// open the dialog
		shell.open();

		// run the event loop until the dialog is disposed
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
