package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.Session;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * This is the parent class of all dialog classes. It exposes a swt shell and 
 * the ability to persist it's size and position.
 * 
 * It also has the ability to chose the font on systems like linux where the font
 * uses poor rendering.
 */
public class DialogBase {

	/**
	 * The swt display
	 */
	public Display display;

	/**
	 * The swt shell
	 */
	public Shell shell;

	/**
	 * The font to be used
	 */
	public Font font;

	/**
	 * Preferences node for location and font; subclasses should give each dialog its own key or
	 * they overwrite each other.
	 */
	public String dialogPrefsKey = "/bridgegate/client/4.0/dialogbase";
	
	public int shellDefaultWidth = 500;
	public int shellDefaultHeight = 365;
	
	public DialogBase() {
		display = (Display)Session.getAttribute("DISPLAY");

		// Every dialog opens modal over the display stored in the session.
		shell =  new Shell(display,SWT.APPLICATION_MODAL | SWT.BORDER | SWT.DIALOG_TRIM);
	}
	
	/**
	 * Dispose the dialog
	 */
	public void dispose() {
		// Safe to call more than once or after the user has already closed the shell.
		if((shell != null) && (!shell.isDisposed())) {
			shell.dispose();
		}
	}
	
	/**
	 * Set the shell's postion from the previous time it was closed.
	 */
	public void setShellPostion() {
		String rect = ClientController.getProperty(dialogPrefsKey,"LOCATION",null);
		if(rect != null) {
			try {
				// Parses Rectangle.toString output such as "Rectangle {10, 20, 500, 365}" saved by
				// saveLastPostion into left, top, width, height.
				rect = rect.substring(rect.indexOf("{")+1);
				rect = rect.substring(0,rect.indexOf("}"));
				
				StringTokenizer tokenizer = new StringTokenizer(rect,",");
				int left = Integer.parseInt(tokenizer.nextToken().trim());
				int top = Integer.parseInt(tokenizer.nextToken().trim());
				int winWidth = Integer.parseInt(tokenizer.nextToken().trim());
				int winHeight = Integer.parseInt(tokenizer.nextToken().trim());
				// A malformed value throws and is swallowed, leaving the shell at its current size
				// and place with no fallback to the defaults.
				shell.setBounds(left,top,winWidth,winHeight);
			} catch(Exception e) { 
				/* ignore a malformed stored location */ 
			}
		} else {
			// First use: the default size, centred on the workbench.
			shell.setSize(shellDefaultWidth,shellDefaultHeight);
			
	        // Determine what the width of the screen is
	        Rectangle screenSize = display.getBounds();
	        
	        // Determine what the bounds of the dialog are
	        Rectangle dialogSize = shell.getBounds();

	        // center the dialog on the screen
	        int x = XMLEditor.getCenterXofWorkbench(dialogSize.width);
	        int y = XMLEditor.getCenterYofWorkbench(dialogSize.height);
	        shell.setLocation(x,y);	
		}
	}
	
	/**
	 * Store the windows current postion
	 */
	public void saveLastPostion() {
		Rectangle location = shell.getBounds();
		ClientController.setProperty(dialogPrefsKey,"LOCATION",location.toString());
	}

	/**
	 * Let the user pick a font and store the choice in the preferences
	 */
	public Font menuFont() {
		String dialogFontPrefsKey = dialogPrefsKey + "/font";
		FontDialog fontDialog = new FontDialog(shell);
		// font must already be set, otherwise this throws NullPointerException.
		fontDialog.setFontList(font.getFontData());
		
		FontData fontData = fontDialog.open();
		
		// save value
		if(fontData != null) {
			// Height and style are saved as strings; a cancelled dialog returns the current font
			// unchanged.
			font = new Font(display,fontData);
			ClientController.setProperty(dialogFontPrefsKey,"NAME",fontData.getName());
			ClientController.setProperty(dialogFontPrefsKey,"HEIGHT","" + fontData.getHeight());
			ClientController.setProperty(dialogFontPrefsKey,"STYLE","" + fontData.getStyle());
		}
		
		return font;
	}

	public int getShellDefaultWidth() {
		return shellDefaultWidth;
	}

	public int getShellDefaultHeight() {
		return shellDefaultHeight;
	}
	public void setShellDefaultWidth(int shellDefaultWidth) {
		this.shellDefaultWidth = shellDefaultWidth;
	}

	public String getDialogPrefsKey() {
		return dialogPrefsKey;
	}
	public void setShellDefaultHeight(int shellDefaultHeight) {
		this.shellDefaultHeight = shellDefaultHeight;
	}
	
	public void setDialogPrefsKey(String dialogPrefsKey) {
		this.dialogPrefsKey = dialogPrefsKey;
	}
}
