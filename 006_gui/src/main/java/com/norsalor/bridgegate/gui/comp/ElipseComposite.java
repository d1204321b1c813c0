/*
 * Combines a text field and a "..." button in one composite; the button opens a dialog chosen by
 * the current fieldType. The type is compared with localized type names, and setFieldType is what
 * turns the button on for the supported types. Focus and key listeners added to the composite are
 * also registered on the inner text, so they fire when the user works in the field.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * A text field with an ellipsis button that opens a dialog matching the field type.
 */
public class ElipseComposite extends Composite {

	Text text;
	Button button;
	String fieldType;
	
	public ElipseComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FormLayout());
		text = new Text(this,SWT.BORDER);
		button = new Button(this,SWT.PUSH);
		button.setText("...");
		button.setEnabled(false); // by default this is disabled

		final ElipseComposite thisGuy = this;
		button.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event event) {
				// Only the first slot is filled, with the text field; the number dialog receives
				// the whole array.
				Control[] controls = new Control[3];
				controls[0] = text;
				
				if(LocalizedText.getLocalizedString("DATE").equals(fieldType))
					new DatePatternBuilderDialog(text,DatePatternBuilderDialog.QUICK_ADD_DIALOG,null);
				else if(LocalizedText.getLocalizedString("INTEGER").equals(fieldType))
					new NumberPatternBuilderDialog(controls,5,null);
				else if(LocalizedText.getLocalizedString("FLOAT").equals(fieldType))
					new NumberPatternBuilderDialog(controls,5,null);
				else if(LocalizedText.getLocalizedString("ACCOUNT_KEYS").equals(fieldType))
					new ConstantValueDialog(null,null,thisGuy,null,null,ConstantValueDialog.ACCOUNT_KEYS);
			}
		});
		
		if(LocalizedText.getLocalizedString("ACCOUNT_KEYS").equals(fieldType) ||
			LocalizedText.getLocalizedString("DATE").equals(fieldType) || 
			LocalizedText.getLocalizedString("INTEGER").equals(fieldType) || 
			LocalizedText.getLocalizedString("FLOAT").equals(fieldType)
			
		) {
			button.setEnabled(true);
		}
		
		FormData data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(0,0);
		// The text stops 20 px short of the right edge, and the button fills that gap.
		data.right = new FormAttachment(100,-20);
		data.bottom = new FormAttachment(100,0);
		text.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(text,0);
		data.right = new FormAttachment(100,0);
		data.bottom = new FormAttachment(100,0);
		button.setLayoutData(data);
		
	}
	
	public void enableButton(boolean enabled) {
		button.setEnabled(enabled);
	}
	
	public void setText(String value) {
		text.setText(value);
	}
	public String getText() {
		return text.getText();
	}
	
	public void addFocusListener(FocusListener listener) {
		super.addFocusListener(listener);
		// Registering on both the composite and the inner text means listeners react to focus and
		// keys in the text, where input actually happens.
		text.addFocusListener(listener);
	}
	public void addKeyListener(KeyListener listener) {
		super.addKeyListener(listener);
		text.addKeyListener(listener);
	}
	public void setTextFocus() {
		text.setFocus();
	}

	public String getFieldType() {
		return fieldType;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
		
		// Only the localized forms of the four type names enable the button. For example, the
		// localized text for "DATE" enables it, while null or any other value disables it.
		if(LocalizedText.getLocalizedString("ACCOUNT_KEYS").equals(fieldType) ||
			LocalizedText.getLocalizedString("DATE").equals(fieldType) || 
			LocalizedText.getLocalizedString("INTEGER").equals(fieldType) || 
			LocalizedText.getLocalizedString("FLOAT").equals(fieldType)
		) {
			button.setEnabled(true);
		} else {
			button.setEnabled(false);
		}
		
	}
}
