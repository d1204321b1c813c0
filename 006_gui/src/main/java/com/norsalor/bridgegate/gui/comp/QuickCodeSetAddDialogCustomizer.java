/*
 * Shows a modal dialog with one delimiter tab where the user picks the record and field delimiters
 * used by the quick code-set add dialog passed in. The constructor first reads the quick-add
 * preferences into three maps. It then builds and lays out the widgets and fills the delimiter
 * buttons from values held by ClientController. Last, it runs its own event loop, so it returns
 * only after the dialog is closed. Each delimiter button opens a DelimiterDialog and then copies
 * the updated value from ClientController into the matching field of the QFAD instance.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.util.GeneralUtil;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class QuickCodeSetAddDialogCustomizer{
    Shell       shell;
    /**
     * Both the display and the parent shell come from Session attributes. They are read when the
     * object is created, before the constructor body runs, so display is ready for the new Shell.
     */
    Display     display      = (Display)Session.getAttribute("DISPLAY"); 
    Shell       masterShell  = (Shell)Session.getAttribute("SHELL");
    
    TabFolder   tabFolder;
    Button      btnDone;
    
    
    //Delimiter Tab Widgets
    Button btnRecordDelimiter;
    Button btnFieldDelimiter;
    
    /**
     * Filled by loadJavaRegistry from preference strings parsed by prefsStringToHashMap.
     */
    HashMap dateFormats;
    HashMap constantValues;
    HashMap fieldTypes;
    
    
    /**
     * Receives the delimiters chosen in this dialog; the button listeners write its
     * recordDelimiter and fieldDelimiter fields.
     */
    QuickCodeSetAddDialog QFAD;
	
	public QuickCodeSetAddDialogCustomizer(QuickCodeSetAddDialog QFAD){
		this.QFAD = QFAD;
	    // Preferences are loaded before any widget is built, and any missing key is given a
	    // default and written back here.
	    loadJavaRegistry();
	    
	    shell = new Shell(display,SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
	    shell.setText(LocalizedText.getLocalizedString(""));
	    shell.setSize(450, 300);
	    shell.setImage(ImageManager.imgApplicationIcon16);		
	    
	    //Center the dialog
	    display.getBounds();
	    // The shell size was set just above, so these bounds give the width and height used to
	    // centre it on the workbench.
	    Rectangle rect = shell.getBounds();
	    int x = XMLEditor.getCenterXofWorkbench(rect.width);
	    int y = XMLEditor.getCenterYofWorkbench(rect.height);	    
	    shell.setLocation(x, y);
	    
	    //Create the top lines on the page		
	    Label lblBlackLine = new Label(shell, SWT.NONE);
	    lblBlackLine.setImage(ImageManager.imgBlackLine);
	    Label lblBlueSwoosh = new Label(shell, SWT.NONE);
	    lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);		
	    
	    Label lblTitle = new Label(shell, SWT.NONE);
	    lblTitle.setBackground(Session.getWhite());
	    lblTitle.setFont(Session.getDialogTitleFont());
	    lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_QUICK_CODESET_ADD_CUSTOMIZER_TIT"));
	    Label lblDescription = new Label(shell, SWT.NONE);
	    lblDescription.setBackground(Session.getWhite());
	    lblDescription.setFont(Session.getDialogDescriptionFont());
	    lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_QUICK_FIELD_ADD_CUSTOMIZER_DESC"));
	    
	    //Create the Tab Folder for the page
	    tabFolder = new TabFolder(shell, SWT.NONE);

        //Delimiter Tab
        TabItem tab1 = new TabItem(tabFolder,SWT.PUSH);
        tab1.setText(LocalizedText.getLocalizedString("TAB_DELIMITER") + ":");
	    
        
	    
	    //Create the Done Button
	    btnDone = new Button(shell, SWT.PUSH);
	    btnDone.setText(LocalizedText.getLocalizedString("BTN_DONE"));
	    btnDone.addListener (SWT.Selection, new Listener () {
	        public void handleEvent (Event event) {            		            	
	        	shell.dispose();
	        }
	    });
	    
	    //Add the components to the shell	
	    FormLayout form = new FormLayout();
	    shell.setLayout (form);
        FormData data;
	            
        data = new FormData ();
	    data.top = new FormAttachment (0,0);
	    // Starts the swoosh 47 px left of the right edge; the title ends at the same offset, so
	    // the two do not overlap.
	    data.left = new FormAttachment (100, -47);
	    data.height = 40;
	    lblBlueSwoosh.setLayoutData (data);
	    
	    data = new FormData ();
	    data.top = new FormAttachment (0,0);
	    data.left = new FormAttachment (0,0);		
	    data.right = new FormAttachment (100, -47);
	    data.height = 20;
	    lblTitle.setLayoutData (data);
	    
	    data = new FormData ();
	    data.top = new FormAttachment (lblTitle,0);
	    data.left = new FormAttachment (0,0);		
	    data.right = new FormAttachment (100, 0);
	    data.height = 27;
	    lblDescription.setLayoutData (data);
	    	    
	    data = new FormData ();
	    // The black line sits 7 px below the swoosh and spans the full width, and the tab folder
	    // is attached 10 px below it.
	    data.top = new FormAttachment (lblBlueSwoosh,7);
	    data.left = new FormAttachment (0,0);
	    data.right = new FormAttachment (100, 0);
	    data.height = 5;		  
	    lblBlackLine.setLayoutData (data);
	    
	    data = new FormData ();
	    data.top = new FormAttachment (lblBlackLine, 10);
	    data.left = new FormAttachment(0,10);		
	    data.right = new FormAttachment (100, -10);
	    // Leaves 30 px at the bottom for the Done button, which starts 25 px above the bottom edge
	    // and is 22 px high.
	    data.bottom = new FormAttachment (100, -30);
	    tabFolder.setLayoutData(data);

	    
	    data = new FormData ();
	    data.top = new FormAttachment (100, -25);				
	    data.right = new FormAttachment (100, -10);
	    data.height = 22;
	    data.width = 70;
	    btnDone.setLayoutData (data);

	    
	    // The tab must be created before it is populated, because populateDelimiterTab sets text
	    // on the buttons that createDelimiterTab creates; reversed, those fields would still be
	    // null.
	    createDelimiterTab(tab1);
	    populateDelimiterTab();
	    
	    shell.setDefaultButton(btnDone);
	    shell.open();
	    
	    // Runs a local event loop, so the constructor does not return until the shell is disposed
	    // by the Done button or by closing the window.
	    while (!shell.isDisposed()) {
	    	if (!display.readAndDispatch()){
	    		display.sleep();
	    	}
	   	}		
	}
	
	/**
	 * Shows the current delimiters on the buttons. Carriage returns and line feeds are removed
	 * first, so a stored ",\r\n" is passed as "," to Utils.populateDelimiterButton, which gives
	 * the button text.
	 */
	private void populateDelimiterTab(){
	    String recordDelim = ClientController.getQuickValueAddRecordDelimiter();
	    recordDelim = GeneralUtil.replace(recordDelim, "\r", "");
	    recordDelim = GeneralUtil.replace(recordDelim, "\n", "");
	    btnRecordDelimiter.setText(Utils.populateDelimiterButton(recordDelim));

	    String fieldDelim = ClientController.getQuickValueAddFieldDelimiter();
	    fieldDelim = GeneralUtil.replace(fieldDelim, "\r", "");
	    fieldDelim = GeneralUtil.replace(fieldDelim, "\n", "");
	    btnFieldDelimiter.setText(Utils.populateDelimiterButton(fieldDelim));
	}	
	
	/**
	 * Builds the delimiter tab's content: a wrapping message, then a label and a push button for
	 * the record delimiter and for the field delimiter.
	 */
	private void createDelimiterTab(TabItem tab){
        Composite comp = new Composite(tabFolder, SWT.NONE);
        comp.setLayout(new FormLayout());
        tab.setControl(comp);
        
        Label lblMessage = new Label(comp, SWT.WRAP|SWT.LEFT);
        lblMessage.setText(LocalizedText.getLocalizedString("LBL_QUICK_CODESET_ADD_CUSTOMIZE_DIALOG_DELIM_MESSAGE"));
		
	    Label lblRecordDelimiter = new Label(comp, SWT.NONE);
	    lblRecordDelimiter.setText(LocalizedText.getLocalizedString("LBL_REC_DELIM"));

	    Label lblFieldDelimiter = new Label(comp, SWT.NONE);
	    lblFieldDelimiter.setText(LocalizedText.getLocalizedString(""));

	    btnRecordDelimiter = new Button(comp, SWT.PUSH);
	    btnRecordDelimiter.setText("");
	    btnRecordDelimiter.addListener (SWT.Selection, new Listener () {
	        public void handleEvent (Event event) {
	        	try{
	        		new DelimiterDialog(btnRecordDelimiter, DelimiterDialog.QUICK_ADD_RECORD_DELIMITER, null);
	        		// After the DelimiterDialog is constructed, the record delimiter is read back
	        		// from ClientController so QFAD holds the same value. Any Throwable from
	        		// either step is shown in an ExceptionScreen instead of escaping the listener.
	        		QFAD.recordDelimiter = ClientController.getQuickValueAddRecordDelimiter();
	        	}catch (Throwable t){
	        		new ExceptionScreen(t);
	        	}
	        }
	    }); 

	    btnFieldDelimiter = new Button(comp, SWT.PUSH);
	    btnFieldDelimiter.setText("");
	    btnFieldDelimiter.addListener (SWT.Selection, new Listener () {
	        public void handleEvent (Event event) {
	        	try{
	        		new DelimiterDialog(btnFieldDelimiter, DelimiterDialog.QUICK_ADD_FIELD_DELIMITER, null);
	        		// Same pattern as the record button, applied to the field delimiter.
	        		QFAD.fieldDelimiter = ClientController.getQuickValueAddFieldDelimiter();
	        	}catch (Throwable t){
	        		new ExceptionScreen(t);
	        	}
	        }
	    });	    
		FormData data;
		
		data = new FormData ();
		data.top = new FormAttachment (0, 10);
		data.left = new FormAttachment(0, 10);		
		data.right = new FormAttachment (100, -10);
		data.height = 40;
		lblMessage.setLayoutData (data);		
	    
	    data = new FormData ();
	    data.top = new FormAttachment (lblMessage, 10);    
	    data.left = new FormAttachment (0, 10);
	    lblRecordDelimiter.setLayoutData (data);
	    
	    data = new FormData ();
	    data.top = new FormAttachment (lblMessage, 10);    
	    // Buttons start 110 px from the left, leaving 100 px beside the 10 px margin for the
	    // labels; the field row sits 5 px under the record button.
	    data.left = new FormAttachment (0, 110);
	    data.height = 20;
	    data.width = 130;
	    btnRecordDelimiter.setLayoutData (data);

	    data = new FormData ();
	    data.top = new FormAttachment (btnRecordDelimiter, 5);    
	    data.left = new FormAttachment (0, 10);
	    lblFieldDelimiter.setLayoutData (data);

	    data = new FormData ();
	    data.top = new FormAttachment (btnRecordDelimiter, 5);
	    data.left = new FormAttachment (0, 110);
	    data.height = 20;
	    data.width = 130;
	    btnFieldDelimiter.setLayoutData (data);		
	}
	
	// Parses pairs separated by char 31, with key and value separated by char 30
	private static HashMap prefsStringToHashMap(String s){
		// Each pair must contain char 30; otherwise substring gets index -1 and throws
		// StringIndexOutOfBoundsException. A repeated key keeps its last value. Example:
		// "a"+(char)30+"1"+(char)31+"b"+(char)30+"2" first splits off "a"→"1". That leaves
		// "b"+(char)30+"2", which has no char 31 and is added as "b"→"2" before returning.
		HashMap retVal = new HashMap();
		
		while(true){
			// Last pair: no char 31 remains, so the rest is added as one pair unless it is empty,
			// and the map is returned.
			if (s.indexOf((char)31) == -1){
				if (s.length() != 0){
					String pair = s;
					String key = pair.substring(0, pair.indexOf((char)30));
					String value = pair.substring(pair.indexOf((char)30)+1);
					retVal.put(key, value);
				}			
				return retVal;
			}
			
			String pair = s.substring(0, s.indexOf((char)31));
			s = s.substring(s.indexOf((char)31)+1);
			String key = pair.substring(0, pair.indexOf((char)30));
			String value = pair.substring(pair.indexOf((char)30)+1);
			retVal.put(key, value);		
			
			// Stops once the separator was the final character, so a trailing char 31 adds no
			// pair.
			if (s.length() != 0 && !s.equals("")){
				continue;
			}			
			return retVal;
		}			
	}
	
	private void loadJavaRegistry(){
		// All three keys are read from and written to this one preferences node.
		Preferences prefs = Preferences.of("/bridgegate/client/4.0/quick_add");
		//Load the needed registry keys

		//Date Format mapping
		String dates = prefs.get("DATE_FORMATS", null);
		// A missing key gets a default that is stored at once, so the next load reads it back
		// rather than rebuilding it.
		if (dates == null){		
			dates = "";
			dates += "";
			dates += "";
			dates += "";
			dates += "";
			dates += "";
			dates += "";
			dates += "";
			dates += "";
			prefs.put("DATE_FORMATS", dates);
		}
		dateFormats = prefsStringToHashMap(dates);

		//Constant value mapping
		String constants = prefs.get("CONSTANT_VALUES", null);
		if (constants == null){
			constants = "";
			prefs.put("CONSTANT_VALUES", constants);
		}
		
		constantValues = prefsStringToHashMap(constants);

		//Field type mapping
		String fTypes = prefs.get("FIELD_TYPES", null);
		if (fTypes == null){
			// Each default entry ends with char 31, the separator prefsStringToHashMap splits on,
			// and the type names come from LocalizedText.
			fTypes = "" + (LocalizedText.getLocalizedString("DATE")) + (char)31;
			fTypes += "" + (LocalizedText.getLocalizedString("DATE")) + (char)31;
			fTypes += "" + (LocalizedText.getLocalizedString("FLOAT")) + (char)31;
			fTypes += "" + (LocalizedText.getLocalizedString("INTEGER")) + (char)31;			
			fTypes += "" + (LocalizedText.getLocalizedString("INTEGER")) + (char)31;			
			fTypes += "" + (LocalizedText.getLocalizedString("DATE")) + (char)31;						
			fTypes += "" + (LocalizedText.getLocalizedString("INTEGER")) + (char)31;						
			fTypes += "" + (LocalizedText.getLocalizedString("ALPHA")) + (char)31;						
			fTypes += "" + (LocalizedText.getLocalizedString("INTEGER")) + (char)31;									
			fTypes += "" + (LocalizedText.getLocalizedString("ALPHA")) + (char)31;												
		}
		// FIELD_TYPES is written here whether or not it was read. It is written again at the end,
		// after any missing entries are appended.
		prefs.put("FIELD_TYPES", fTypes);
		fieldTypes = prefsStringToHashMap(fTypes);
		
		// These checks test the map parsed before appending. Appends change only fTypes, not
		// fieldTypes, so the map loaded here does not include them.
		if (fieldTypes.get("") == null){
			fTypes += "" + (LocalizedText.getLocalizedString("DATE")) + (char)31;						
		}
		
		if (fieldTypes.get("") == null){
			fTypes += "" + (LocalizedText.getLocalizedString("INTEGER")) + (char)31;									
		}
		
		if (fieldTypes.get("") == null){
			fTypes += "" + (LocalizedText.getLocalizedString("ALPHA")) + (char)31;												
		}		
		
		// When the map has no "9" key, two more entries are appended.
		if (fieldTypes.get("9") == null){
			fTypes += "" + (LocalizedText.getLocalizedString("INTEGER")) + (char)31;									
			fTypes += "" + (LocalizedText.getLocalizedString("ALPHA")) + (char)31;												
		}
		prefs.put("FIELD_TYPES", fTypes);		
	}
}
