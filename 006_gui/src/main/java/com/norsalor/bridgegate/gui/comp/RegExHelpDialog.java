/*
 * Opens a modal help window that shows an HTML page from the docs folder in an embedded browser,
 * with a Close button below it. Either constructor sets the page path, the default or an override,
 * and then calls buildPage. buildPage runs its own event loop, so construction returns only after
 * the window is closed by Close, Escape or the window's close control.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class RegExHelpDialog {

    Shell shell;
    /**
     * Path appended after the docs folder and RESOURCE_PATH; the one-argument constructor replaces
     * it before buildPage runs.
     */
    String helpPage = "/Workbench/dialogs/regex.html";
    
    public RegExHelpDialog(){
        buildPage();
    }
    
    public RegExHelpDialog(String helpPageOverride){
    	helpPage = helpPageOverride;
    	buildPage();
    }
    
    public void buildPage(){
    	Display display = (Display)Session.getAttribute("DISPLAY"); 

        shell = new Shell(display,SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        shell.setText(LocalizedText.getLocalizedString(""));
        shell.setSize(600, 350);
        shell.setImage(ImageManager.imgApplicationIcon16);  
        
        //Center the dialog
        display.getBounds();
        Rectangle rect = shell.getBounds();
        int x = XMLEditor.getCenterXofWorkbench(rect.width);
        int y = XMLEditor.getCenterYofWorkbench(rect.height);        
        shell.setLocation(x, y);
        
        // Escape disposes the dialog; for other traversal keys the switch does nothing, so normal
        // traversal goes on.
        shell.addListener (SWT.Traverse, new Listener () {
            public void handleEvent (Event e) {
		        switch (e.detail) {
		           case SWT.TRAVERSE_ESCAPE: shell.dispose(); break;
		        }
            }
        });  
                
        File file = new File(".");
        // Resolves against the working directory: with it at /opt/app/bin and RESOURCE_PATH "en",
        // url is /opt/app/bin/./../docs/en/Workbench/dialogs/regex.html.
        String url = file.getAbsolutePath() + "/../docs/" + Session.getAttribute("RESOURCE_PATH") + helpPage;
        Browser browser = Session.createHelpScreen(shell, url);
        
        Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText(LocalizedText.getLocalizedString("BTN_CLOSE"));
        okButton.addListener (SWT.Selection, new Listener () {
            public void handleEvent (Event event) {                             
                shell.dispose();
            }
        });            
        
        FormLayout form = new FormLayout();
        shell.setLayout (form);
        FormData data;                   
                   
        data = new FormData ();
        data.top = new FormAttachment (0,10);
        data.left = new FormAttachment (0,10);
        data.right = new FormAttachment (100, -10);
        // The browser fills the shell with 10 px margins and stops 35 px above the bottom. That
        // leaves room for the 22 px Close button, placed 25 px above the bottom edge and flush
        // with the right edge.
        data.bottom = new FormAttachment (100, -35);
        browser.setLayoutData (data);           
        
        data = new FormData ();
        data.top = new FormAttachment (100, -25);                            
        data.left = new FormAttachment (100, -80);
        data.height = 22;
        data.width = 80;
        okButton.setLayoutData (data);           
        
        shell.setDefaultButton(okButton);
        shell.open();
        
        // Blocks until the shell is disposed, so buildPage and the constructors return only after
        // the dialog closes.
        while (!shell.isDisposed ()) {
            if (!display.readAndDispatch ())
                display.sleep ();
           }     
    }
    

}
