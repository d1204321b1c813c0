/*
 * Builds the properties tab for the XML element selected in the inbound tree, where the element is
 * held in `object` as either a Field or a Record. The constructor reads the shell from the
 * Session, builds the widgets in showElementProperties, and then fills them in
 * populateElementProps, which needs those widgets to exist already. Listeners write edits straight
 * back into the model. On focus loss the name is cleaned and checked against its siblings. The
 * type combo sets the field type and switches the date-pattern controls on or off. The repeating
 * checkbox swaps the object between Field and Record and rebinds it to the tree item.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.fieldtypes.FieldType;
import com.norsalor.bridgegate.gui.comp.DatePatternBuilderDialog;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.template.DataDepotScreen;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ElementScreen extends InboundScreenBase {
	Display display;
	Shell shell;
	Composite centerComposite;
	TreeItem selectedTreeItem;
	Label lblPattern, lblElementName;
	Text txtName, txtPattern, txtRepeatingElement;
	Combo cmbFieldType;
	Button btnPattern, btnRepeatingElement;
	/**
	 * Holds the element being edited. It starts as DataProvider's selected item and is replaced
	 * whenever a Record/Field conversion happens, so the listeners act on whatever it refers to
	 * when they fire.
	 */
	public Object object;
	
	public ElementScreen(Tree tree, TreeItem treeItem, SashForm sashForm) {
		System.out.println("<ElementScreen> loading...");
		display = (Display) Session.getAttribute("DISPLAY");
		shell = (Shell) Session.getAttribute("SHELL");
		
		// Read before the tab is built, because showElementProperties and every listener test this
		// item's children and parent.
		selectedTreeItem = DataProvider.getSelectedTreeItem();
	
		TabFolder tabFolder = new TabFolder(sashForm, SWT.TOP );
		showElementProperties(tabFolder);
		
		populateElementProps();
		String registryKey = "/bridgegate/client/4.0/inbound/ElementScreen";
		Utils.createHelpScreen(sashForm, "/Workbench/screens/inbound/element.html", registryKey, true);
		// The tab and help panes split 100 between them. For example, if the stored position is
		// 30, the tab gets 70 and the help screen gets 30.
		int y = Utils.getHelpScreenPosition(registryKey, "50");
		sashForm.setWeights(new int[] { 100-y, y});
	}
	
	/**
	 * Nothing blocks leaving this screen; bad names are corrected while they are typed instead.
	 */
	public boolean isValid() {
		return true;
	}

	private void showElementProperties(TabFolder tabFolder) {
		TabItem tabProperties = new TabItem(tabFolder, SWT.NULL);
		tabProperties.setText(LocalizedText.getLocalizedString("LBL_ELEM_PROPERTIES"));
		tabProperties.setImage(ImageManager.imgViewerIcon16);
		object = DataProvider.getSelectedItem();
		boolean isRepeatingElement = false;
		// With no selection, only the empty tab item is created and no widgets are built.
		if (object == null) return;
		if (object instanceof Record) {
			// A Record with no tree children under a non-root parent is turned into a Field and
			// rebound to the tree item, but only when the repeating checkbox already exists and is
			// unchecked.
			if (selectedTreeItem.getItemCount() == 0 && selectedTreeItem.getParentItem() != null && ! (selectedTreeItem.getParentItem().getData() instanceof String) && btnRepeatingElement!=null && !btnRepeatingElement.getSelection()) {
				Record oldRecord = (Record) object;
				Field field = InboundController.toXmlField(oldRecord, null, false);
				selectedTreeItem.setData(field);
				object = field;
				oldRecord = null;
			}
			else if (selectedTreeItem.getItemCount() == 0) { // this Record is really a Field
				Record record = (Record) object;
				// A childless Record with empty record and field lists and a real parent (not the
				// localized NONE) is treated as a repeating element. It gets the loop icon, and
				// the checkbox below starts checked.
				if (selectedTreeItem.getItemCount() == 0 && record.getRecordList().size() == 0 && record.getFieldList().size() == 0 && record.getParent() != null && !record.getParent().equals(LocalizedText.getLocalizedString("NONE"))) {
					selectedTreeItem.setImage(ImageManager.imgElementLoop16); // could it be a repeating field?
					isRepeatingElement = true;
				}
				else {
					selectedTreeItem.setImage(ImageManager.imgElement16);
				}
			}
		}
		ScrolledComposite scroller = new ScrolledComposite(tabFolder, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		Composite centerComposite = new Composite(scroller, SWT.NULL);
		centerComposite.setLayout(new FormLayout());
		scroller.setContent(centerComposite);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		// These minimums make the scroller show scrollbars once the tab is smaller than 250 by 90
		// pixels.
		scroller.setMinWidth(250);
		scroller.setMinHeight(90);
	
		lblElementName = new Label(centerComposite, SWT.NONE);
		lblElementName.setText(LocalizedText.getLocalizedString("LBL_ELEM_NAME"));
		
		txtName = new Text(centerComposite, SWT.BORDER);
		// Cleans the name in stages, showing an error box for each fix. For example, " 1my name"
		// is trimmed, loses its leading "1", and becomes "my_name". Only then is the name checked
		// against siblings and written to the model.
		txtName.addFocusListener( new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				try {
					txtName.setText(txtName.getText().trim());
					String oldElemName = null;
					String elementName = txtName.getText();
					// An empty name is not stored. The text reverts to the tree label with its
					// brackets stripped, so "<Order>" gives "Order", and the model is left
					// untouched.
					if ((elementName == null) || (elementName.length() == 0)) {
						elementName = selectedTreeItem.getText();
						elementName = elementName.replace('<',' ');
						elementName = elementName.replace('>',' ');
						txtName.setText(elementName.trim());
						return;
					}
					char c = elementName.charAt(0);
					if (!Character.isLetter(c)) {
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						box.setMessage(LocalizedText.getLocalizedString("BOX_ELEM_NAMES_MUST_START_WITH_LETTER__MODIFY_ELEM_NM"));
						box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
						box.open();		
						elementName = Utils.removeLeadingNonLetters(elementName);
						// If removing the leading characters left nothing, the current tree label
						// is used instead.
						if (elementName.length() == 0) {
							String name = selectedTreeItem.getText();
							name = name.replace('<',' ');
							name = name.replace('>',' ');
							elementName = name.trim();
						}
						txtName.setText(elementName);			
					}
					if (elementName.indexOf(" ") != -1) {
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						box.setMessage(LocalizedText.getLocalizedString("BOX_ELEM_NAMES_CANNOT_HAVE_SPACE__CONSIDER_USING_UNDERSCORE"));
						box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
						box.open();		
						
						elementName = elementName.replace( ' ', '_');
						txtName.setText(elementName);
					}
					
					if (! Utils.validateXMLElementName(elementName)) {
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						box.setMessage(LocalizedText.getLocalizedString("BOX_ELEM_NAMES_CANNOT_HAVE_SPECIAL_CHARS"));
						box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
						box.open();
						
						elementName = Utils.fixXMLElementName(elementName);
						// The same fallback as above applies when fixing special characters
						// empties the name.
						if (elementName.length() == 0) {
							String name = selectedTreeItem.getText();
							name = name.replace('<',' ');
							name = name.replace('>',' ');
							elementName = name.trim();
						}
						txtName.setText(elementName);
					}
					
					TreeItem parentItem = selectedTreeItem.getParentItem();
					if (parentItem != null) {
						// verify that the current TreeItem is unique
						TreeItem[] siblings = parentItem.getItems();
						for (int i=0;i<siblings.length;i++) {
							TreeItem thisItem = siblings[i];
							// compare the current TreeItem to other tree items
							if (thisItem != selectedTreeItem && ("<"+txtName.getText().toLowerCase()+">").equals(thisItem.getText().toLowerCase())) {
								// there is already a Record or Field with this same name
								MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
								box.setMessage(LocalizedText.getLocalizedString("BOX_ELEM_NAMES_MUST_BE_UNIQUE"));
								box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
								box.open();								
								String name = selectedTreeItem.getText();
								name = name.replace('<',' ');
								name = name.replace('>',' ');
								elementName = name.trim();
								txtName.setText(elementName);
								break;
							}
						}
					}
					if (object instanceof Field) {
						Field field = (Field) object;
						oldElemName = field.getElementName();
						field.setElementName(elementName);
						field.setMapName(elementName);
						// A renamed Field keeps its element and map names equal and is always
						// marked as an element, not an attribute.
						field.setIsAttribute(false);
						selectedTreeItem.setText(field.toString()); // add brackets "<>"
					}
					else {
						Record record = (Record) object;
						// A parent holding a String means this Record is the root element, so the
						// template header's ROOT_ELEMENT entry follows the rename.
						if (selectedTreeItem.getParentItem().getData() instanceof String) {
							//if this Record's parent was 'None', then this would be considered the root element
							InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
							Map templateHeader = itMaint.getTemplateHeader();
							templateHeader.put("ROOT_ELEMENT", elementName);
						}
						oldElemName = record.getName();
						record.setName(elementName);
						selectedTreeItem.setText(record.toString()); // add brackets "<>"
					}
					
					// Renames are propagated only when there was a non-blank old name and it
					// changed. If the override-root combo shows the old name, it is rewritten as
					// "<new>" after the list is reloaded, so the new entry exists among the
					// combo's items.
					if (oldElemName != null && oldElemName.trim().length() > 0 && !oldElemName.equals(elementName)) {
						ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
						InboundSash inboundSash = (InboundSash) currentSash;
						String rootRecordName = inboundSash.templatePropertiesScreen.cmbXMLOverrideRootRecord.getText();
						if (rootRecordName != null && rootRecordName.trim().length() > 0) {
							rootRecordName = rootRecordName.replaceAll("<", "");
							rootRecordName = rootRecordName.replaceAll(">", "");
							if (rootRecordName.equals(oldElemName)) {
								rootRecordName = "<"+elementName+">";
								inboundSash.templatePropertiesScreen.populateRootElementProperties(); // reload
								inboundSash.templatePropertiesScreen.cmbXMLOverrideRootRecord.setText(rootRecordName);
								DataProvider.setOverrideRootElementName(rootRecordName);
							}
						}
						inboundSash.templatePropertiesScreen.populateRootElementProperties(); // reload
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		Label lblElementFieldType = new Label(centerComposite, SWT.NONE);
		lblElementFieldType.setText(LocalizedText.getLocalizedString("LBL_FLD_TYPE"));

		cmbFieldType = new Combo(centerComposite, SWT.READ_ONLY | SWT.BORDER);
		String[] fieldTypeNames = FieldType.getLocalizedFieldTypes();
		// Every localized field type except CONSTANT is offered.
		fieldTypeNames = FieldType.removeFieldType(fieldTypeNames, LocalizedText.getLocalizedString("CONSTANT"));
		cmbFieldType.setItems(fieldTypeNames);
		cmbFieldType.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String fieldType = cmbFieldType.getText();
				// The localized label is mapped back to the internal type code, which is then
				// compared with "DATE".
				fieldType = FieldType.getFieldTypeFromLocalizedType(fieldType);
				Field field = null;
				if (object instanceof Field) {
					field = (Field) object;
					// Choosing the SELECT entry clears the type and returns before the pattern
					// controls or the data depot are touched.
					if (fieldType.equals(LocalizedText.getLocalizedString("SELECT"))) {
						field.setFieldType(null);
						return;
					}
					field.setFieldType(fieldType);					
				}
				else {
					Record record = (Record) object;
					if (fieldType.equals(LocalizedText.getLocalizedString("SELECT"))) {
						record.setFieldType(null);
						return;
					}
					record.setFieldType(fieldType);	
				}
				if (fieldType.equals("DATE")) {
					txtPattern.setEnabled(true);
					btnPattern.setEnabled(true);
					lblPattern.setEnabled(true);
				}
				else {
					// Any type other than DATE empties the pattern box; for a Field the stored
					// pattern is cleared too.
					txtPattern.setText("");
					if (field != null) field.setPattern("");
					txtPattern.setEnabled(false);
					btnPattern.setEnabled(false);
					lblPattern.setEnabled(false);
				}
				// The data depot panel is refreshed after every type change that is not SELECT.
				dds.populate();
			}});
		
		lblPattern = new Label(centerComposite, SWT.NONE);
		lblPattern.setText(LocalizedText.getLocalizedString("LBL_PATTERN"));
		lblPattern.setEnabled(false);
		
		txtPattern = new Text(centerComposite, SWT.BORDER);
		txtPattern.setEnabled(false);
		txtPattern.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				// The pattern is saved only on focus loss, into whichever kind of object is
				// current.
				if (object instanceof Field) {
					Field field = (Field) object;
					field.setPattern(txtPattern.getText());	
				}
				else {
					Record record = (Record) object;
					record.setPattern(txtPattern.getText());					
				}
			}});
		
		btnPattern = new Button(centerComposite, SWT.PUSH);
		btnPattern.setText("...");
		btnPattern.setEnabled(false);
		btnPattern.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// txtPattern is passed to the date pattern builder dialog, with the
				// inbound-element mode.
				new DatePatternBuilderDialog(txtPattern, DatePatternBuilderDialog.INBOUND_ELEMENT, null);
			}});
		
		// The data depot panel is created for the object's kind as it is at this point.
		if (object instanceof Field) {
			dds = DataDepotScreen.getInstance(centerComposite, SWT.NONE, (Field) object);
		}
		else {
			dds = DataDepotScreen.getInstance(centerComposite, SWT.NONE, (Record) object);
		}
		
		btnRepeatingElement = new Button(centerComposite, SWT.CHECK);
		btnRepeatingElement.setText(LocalizedText.getLocalizedString("BTN_REPEATING_ELEMENT"));
		btnRepeatingElement.setEnabled(isRepeatingElement);
		btnRepeatingElement.setVisible(isRepeatingElement);
		btnRepeatingElement.setSelection(isRepeatingElement);
		// A Record that starts out detected as repeating is flagged on the model right away, not
		// only in the checkbox.
		if (isRepeatingElement && object instanceof Record) {
			((Record)object).setRepeatingField(true);
		}
		// Checking the box on a Field converts it to a repeating Record. Unchecking it on a Record
		// clears the flag and converts it back to a Field. Any other combination leaves the object
		// unchanged.
		btnRepeatingElement.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (object instanceof Field && btnRepeatingElement.getSelection()) {
					object = InboundController.toXmlRecord((Field)object, null);
					selectedTreeItem.setData(object);
					selectedTreeItem.setImage(ImageManager.imgElementLoop16);
					((Record)object).setRepeatingField(true);
				}
				else if (object instanceof Record && !btnRepeatingElement.getSelection()) {
					((Record)object).setRepeatingField(false);
					object = InboundController.toXmlField((Record)object, null, false);
					selectedTreeItem.setImage(ImageManager.imgElement16);
					selectedTreeItem.setData(object);
				}
			}
		});
				
		// Labels sit 10px from the left and inputs start at 120px, stretching to 10px from the
		// right edge. Each row sits 8px below the label of the row above.
		FormData data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 10);
		lblElementName.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 120);
		data.right = new FormAttachment(100, -10);
		txtName.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblElementName, 8);
		data.left = new FormAttachment(0, 10);
		lblElementFieldType.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(lblElementName, 8);
		data.left = new FormAttachment(0, 120);
		data.right = new FormAttachment(100, -10);
		cmbFieldType.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblElementFieldType, 8);
		data.left = new FormAttachment(0, 10);
		lblPattern.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(lblElementFieldType, 8);
		data.left = new FormAttachment(0, 120);
		// The pattern box stops 40px short of the right edge, leaving room for the "..." button
		// attached 1px after it.
		data.right = new FormAttachment(100, -40);
		txtPattern.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(lblElementFieldType, 8);
		data.left = new FormAttachment(txtPattern, 1);
		data.right = new FormAttachment(100, -10);
		data.height = 20;
		btnPattern.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment( btnPattern, 15);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		dds.setLayoutData(data);
				
		data = new FormData();
		data.top = new FormAttachment( dds, 8);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		btnRepeatingElement.setLayoutData(data);

		tabProperties.setControl(scroller);
		centerComposite.layout();
	}

	/**
	 * Fills the widgets from the current object. A null name is replaced by the localized UNNAMED
	 * and written back to the model. A missing type is shown as ALPHA without being stored. A type
	 * other than DATE wipes any stored pattern.
	 */
	private void populateElementProps() {
		boolean isRecordObject = false;
		if (object instanceof Field) {
			Field field = (Field) object;
			String name = field.getElementName();
			if (name == null) {
				name = LocalizedText.getLocalizedString("UNNAMED");
				field.setElementName(name);
				field.setMapName(name);
			}
			txtName.setText(name);
			
			String fieldType = (field.getFieldType()!=null?field.getFieldType():"ALPHA");
			cmbFieldType.setText(FieldType.getLocalizedTypeFromFieldType(fieldType));
	
			boolean enable = false;
			if (fieldType.equals("DATE")) {
				enable = true;
			}
			else {
				field.setPattern("");
			}
			lblPattern.setEnabled(enable);
			txtPattern.setEnabled(enable);
			btnPattern.setEnabled(enable);
			txtPattern.setText((field.getPattern()!=null?field.getPattern():""));
		}
		else {
			isRecordObject = true;
			Record record = (Record) object;
			String name = record.getName();
			if (name == null) {
				name = LocalizedText.getLocalizedString("UNNAMED");
				record.setName(name);
			}
			txtName.setText(name);
			
			String fieldType = (record.getFieldType()!=null?record.getFieldType():"ALPHA");
			cmbFieldType.setText(FieldType.getLocalizedTypeFromFieldType(fieldType));
	
			boolean enable = false;
			if (fieldType.equals("DATE")) {
				enable = true;
			}
			else {
				record.setPattern("");
			}
			lblPattern.setEnabled(enable);
			txtPattern.setEnabled(enable);
			btnPattern.setEnabled(enable);
			txtPattern.setText((record.getPattern()!=null?record.getPattern():""));
		}
		// The repeating checkbox is offered only for a childless item whose parent is not the root
		// placeholder. It starts checked exactly when the object is a Record, which is then
		// flagged as repeating. Otherwise the checkbox is hidden, disabled and unchecked.
		if (selectedTreeItem.getItemCount() == 0 && selectedTreeItem.getParentItem() != null && ! (selectedTreeItem.getParentItem().getData() instanceof String)) {
			btnRepeatingElement.setSelection(isRecordObject);
			if (isRecordObject && object instanceof Record) {
				((Record)object).setRepeatingField(true);
			}
			btnRepeatingElement.setEnabled(true);
			btnRepeatingElement.setVisible(true);
		}
		else {
			btnRepeatingElement.setSelection(false);
			btnRepeatingElement.setEnabled(false);
			btnRepeatingElement.setVisible(false);			
		}
	}
}
