package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.controller.TemplateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class InboundController extends TemplateController {

	/**
	 * Adds a new element to the current tree near the selection. If nothing is selected, the first
	 * top-level item is used, and an empty tree adds nothing. The placement depends on the type of
	 * data held by that item.
	 */
	public static void createNewElement() {
		Tree selectedTree = getCurrentTree();
		TreeItem[] selectedItems = selectedTree.getSelection();
		TreeItem selectedTreeItem = null;
		if (selectedItems.length > 0) {
			selectedTreeItem = selectedItems[0];
		} else if (selectedTree.getItemCount() > 0) {
			selectedItems = selectedTree.getItems();
			selectedTreeItem = selectedItems[0];
		}

		Field newField = toXmlField(
			null, 
			createNewElementName(), 
			false);
      
		if (selectedTreeItem != null) {
			// String data marks the top-level node, which can hold only one root element.
			if (selectedTreeItem.getData() instanceof String) {
				if (selectedTreeItem.getItemCount() > 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(LocalizedText.getLocalizedString("BOX_XML_HAS_SINGLE_ROOT_ELEM__CREATE_ELEM_BELOW_THIS_ROOT"));
					box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
					box.open();
				} else {
					// add below root
					Record newRecord = toXmlRecord(null, LocalizedText.getLocalizedString("UNNAMED"));
					TreeItem newItem = new TreeItem(selectedTreeItem, SWT.NULL);
					newItem.setText(newRecord.toString());
					newItem.setData(newRecord);
					newItem.setImage(ImageManager.imgElement16);
					selectedTree.setSelection(new TreeItem[]{newItem});
					showTreeItem(false);
					InboundTemplateMaintenance itMaint =(InboundTemplateMaintenance)  Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
					// The template header is kept in step with the tree, so the new root element's
					// name is stored as ROOT_ELEMENT.
					itMaint.getTemplateHeader().put("ROOT_ELEMENT", LocalizedText.getLocalizedString("UNNAMED"));
				}
			} else if (selectedTreeItem.getData() instanceof Record) { // record selected
				int result = SWT.YES;
				
				// the root element always gets the new element inside; other records ask where to place it
				if (selectedTreeItem.getParentItem() != null && !(selectedTreeItem.getParentItem().getData() instanceof String)) {
					MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
					box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_ELEM_INSIDE_CURR_ELEM_OR_DIRECTLY_AFTER"));
					box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
					result = box.open();
				}
				
				if (result == SWT.YES) {
					// create sub element
					TreeItem newItem = new TreeItem(selectedTreeItem, SWT.NULL, getFirstNonAttributeIndex(selectedTreeItem));
					newItem.setText(newField.toString());
					newItem.setData(newField);
					newItem.setImage(ImageManager.imgElement16);
					selectedTree.setSelection(new TreeItem[]{newItem});
					showTreeItem(false);
				} else if (result == SWT.NO){
					TreeItem parentNode = selectedTreeItem.getParentItem();
					TreeItem newItem = new TreeItem(parentNode, SWT.NULL, getNextIndex(selectedTreeItem, parentNode));
					newItem.setText(newField.toString());
					newItem.setData(newField);
					newItem.setImage(ImageManager.imgElement16);
					selectedTree.setSelection(new TreeItem[]{newItem});
					showTreeItem(false);
				}
			} else if (selectedTreeItem.getData() instanceof Field) { // field selected
				Field field = (Field) selectedTreeItem.getData();
            
				// An attribute cannot contain elements, so the new element is placed under the
				// attribute's parent, after that parent's attributes.
				if (field.isAttribute()) { // sibling
					selectedTree.setSelection(
						new TreeItem[]{addTreeItem(	
							selectedTreeItem.getParentItem(), 
							newField, 
							ImageManager.imgElement16,
							newField.toString(),
							getFirstNonAttributeIndex(selectedTreeItem.getParentItem()))}); 
					showTreeItem(false);
				} else { 
					MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
					box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_ELEM_INSIDE_CURR_ELEM_OR_DIRECTLY_AFTER"));
					box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
					int result = box.open();
					if (result == SWT.YES) {
						//create a sub element
						Record newRecord = toXmlRecord(field, null);
						// A plain field that receives a child becomes a record, so its item data
						// is replaced before the child is added.
						selectedTreeItem.setData(newRecord);
						selectedTree.setSelection(
							new TreeItem[]{addTreeChild(
								selectedTreeItem, 
								newField, 
								ImageManager.imgElement16)});
							showTreeItem(false);
					} else if (result == SWT.NO) {
						//create new sibling item
						selectedTree.setSelection(
							new TreeItem[]{addTreeSibling(
								selectedTreeItem, 
								newField, 
								ImageManager.imgElement16)});
							showTreeItem(false);
					}
				}
			}
		}
	}

	/**
	 * Inserts directly after item under the same parent item. A null parent item refers to a
	 * top-level item, and the index comes from getNextIndex.
	 */
	public static TreeItem addTreeSibling(TreeItem item, Object obj, Image img){
		return addTreeItem(item.getParentItem(), obj, img, obj.toString(), getNextIndex(item, item.getParentItem()));
	}

	/**
	 * Inserts at index 0, so the new child becomes the first child of parent.
	 */
	public static TreeItem addTreeChild(TreeItem parent, Object obj, Image img){
		return addTreeItem(parent, obj, img, obj.toString(), 0);
	}
	
	
	private static TreeItem addTreeItem(TreeItem parent, Object obj, Image img, String label, int index){
			TreeItem newItem = new TreeItem(parent, SWT.NULL, index);
			newItem.setText(label);
			newItem.setData(obj);
			newItem.setImage(img);
			return newItem;
	}

	/**
	 * Adds an attribute under the selected element, or after it when the selection is itself an
	 * attribute. Other kinds of data add nothing.
	 */
	public static void createNewAttribute() {
		
		Field newField = toXmlField(null, createNewAttributeName(), true);
		Tree selectedTree = getCurrentTree();
		TreeItem[] items = selectedTree.getSelection();

		if (items.length == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_ELEM_TO_ADD_ATTR_TO"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
		}
		TreeItem item = items[0];
		
		if (item.getData() instanceof Field){
			Field field =(Field) item.getData();
			if (field.isAttribute()) { // sibling
				selectedTree.setSelection(
					new TreeItem[]{
						addTreeSibling(item, newField, ImageManager.imgAttribute16)
				});
				showTreeItem(false);
			} else { //create a sub element
				// Adding an attribute to a plain field turns the field into a record, the same way
				// adding a child element does.
				Record newRecord = toXmlRecord(field, null);
				item.setData(newRecord);
				selectedTree.setSelection(
					new TreeItem[]{
						addTreeChild(item, newField, ImageManager.imgAttribute16)});
				showTreeItem(false);
			}
		} else if (item.getData() instanceof Record) {
			selectedTree.setSelection(new TreeItem[] {
				addTreeChild(item, newField, ImageManager.imgAttribute16)});
			showTreeItem(false);
		}
	}
		
	public static String createNewFieldName(TreeItem parentItem) {
	
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		String strNumber = null;
		int newNumber = 0;
		int i = 0;
		TreeItem[] siblings = parentItem.getItems();
		TreeItem sibling = null;
		while (i < siblings.length) {
			sibling = siblings[i];
			if (sibling.getData() instanceof Field) {
				Field field = (Field) sibling.getData();
				String thisFieldName = field.getMapName();
				if (thisFieldName != null && thisFieldName.toUpperCase().startsWith(retVal.toUpperCase())) {
					try {
						// The suffix is taken after the first case-sensitive match of the base
						// name, so only digits directly after it count; for example, with the base
						// "Unnamed", "Unnamed7" gives 7 and "Unnamed7a" is ignored.
						strNumber = thisFieldName.substring(thisFieldName.indexOf(retVal) + retVal.length());
						if (strNumber != null && !strNumber.isEmpty() && TextUtil.isNumeric(strNumber)) {
							// Only the highest number among sibling fields is kept, so gaps are
							// not reused: siblings numbered 2 and 5 lead to the name ending in 6.
							int thisNumber = Integer.parseInt(strNumber);
							newNumber = Math.max(thisNumber, newNumber);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			i++;
		}
		// With no numbered sibling the count stays 0, so the first generated name ends in 1.
		newNumber++;
		return retVal + newNumber;
	}
	
	public static String createNewFieldGroupName(TreeItem parentItem) {
		
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		String strNumber = null;
		int newNumber = 0;
		int i = 0;
		TreeItem[] siblings = parentItem.getItems();
		TreeItem sibling = null;
		while (i < siblings.length) {
			sibling = siblings[i];
			if (sibling.getData() instanceof FieldGroup) {
				FieldGroup fieldGroup = (FieldGroup) sibling.getData();
				String thisFieldGroupName = fieldGroup.getName();
				if (thisFieldGroupName != null && thisFieldGroupName.toUpperCase().startsWith(retVal.toUpperCase())) {
					try {
						strNumber = thisFieldGroupName.substring(thisFieldGroupName.indexOf(retVal) + retVal.length());
						if (strNumber != null && !strNumber.isEmpty() && TextUtil.isNumeric(strNumber)) {
							int thisNumber = Integer.parseInt(strNumber);
							newNumber = Math.max(thisNumber, newNumber);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			i++;
		}
		newNumber++;
		return retVal + newNumber;
	}

	public static String createNewElementName() {

		ClientSashForm currentSash = ((ClientSashForm) Session.getAttribute("CURRENT_SASH"));
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree bodyTree = inboundSash.bodyTree;
		
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		int bodyNum = 0;
		int i = 0;
		try {
			TreeItem item;
			// The first top-level item of the body tree is treated as the root, and only the
			// subtrees below it are searched for existing numbered names.
			TreeItem[] items = bodyTree.getItems();
			if (items.length > 0){ 
				item =items[0];
				items = item.getItems();
				if (items.length > 0) {
					while (i < items.length) {
						item = items[i]; 
						bodyNum = createNewElementNameRecurse(item, 0);
						i++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		bodyNum++;
		return retVal + bodyNum;
	}
	
	private static int createNewElementNameRecurse(TreeItem parentItem, int newNumber) {

		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		String strNumber = null;
		String thisItemName = parentItem.getText();
		// Element items show their names in angle brackets, so these are blanked and trimmed
		// before the name is compared with the base name.
		thisItemName = thisItemName.replace('<', ' ');
		thisItemName = thisItemName.replace('>', ' ');
		thisItemName = thisItemName.trim();
		Object obj = parentItem.getData();
		if ((obj instanceof Record) || (obj instanceof Field)) {

			//attributes are not counted
			if ((obj instanceof Field)) {
			   Field fld = (Field)obj;
			   if (fld.isAttribute()){
			   	// An attribute item ends the walk for that branch, so nothing below it is counted.
			   	return newNumber;
			   }
			}
			
			if (thisItemName != null && thisItemName.toUpperCase().startsWith(retVal.toUpperCase())) {
				try {
					strNumber = thisItemName.substring(thisItemName.indexOf(retVal) + retVal.length());
					if (strNumber != null && !strNumber.isEmpty() && TextUtil.isNumeric(strNumber)) {
						int thisNumber = Integer.parseInt(strNumber);
						newNumber = Math.max(thisNumber, newNumber);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			TreeItem item;
			TreeItem[] items = parentItem.getItems();
			if (items.length > 0) {
				int i = 0;
				while (i < items.length) {
					item = items[i]; 
					newNumber = createNewElementNameRecurse(item, newNumber);
					i++;
				}
			}
		}
		return newNumber;
	}

	public static String createNewAttributeName() {

		ClientSashForm currentSash = ((ClientSashForm) Session.getAttribute("CURRENT_SASH"));
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree bodyTree = inboundSash.bodyTree;
		
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		int bodyNum = 0;
		int i = 0;
		try {
			TreeItem item;
			TreeItem[] items = bodyTree.getItems();
			if (items.length > 0){ 
				item =items[0];
				items = item.getItems();
				if (items.length > 0) {
					while (i < items.length) {
						item = items[i]; 
						bodyNum = createNewAttributeNameRecurse(item, 0);
						i++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		bodyNum++;
		return retVal + bodyNum;
	}
	
	private static int createNewAttributeNameRecurse(TreeItem parentItem, int newNumber) {

		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		String strNumber = null;
		String thisItemName = parentItem.getText();
		// Attribute labels carry this prefix, which is removed before the name is compared with
		// the base name.
		thisItemName = thisItemName.replace("Attribute:", "");
		thisItemName = thisItemName.trim();
		Object obj = parentItem.getData();

			//find attributes
			if ((obj instanceof Field)) {
			   Field fld = (Field)obj;
			   if (fld.isAttribute()){
					if (thisItemName != null && thisItemName.toUpperCase().startsWith(retVal.toUpperCase())) {
						try {
							strNumber = thisItemName.substring(thisItemName.indexOf(retVal) + retVal.length());
							if (strNumber != null && !strNumber.isEmpty() && TextUtil.isNumeric(strNumber)) {
								int thisNumber = Integer.parseInt(strNumber);
								newNumber = Math.max(thisNumber, newNumber);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			   }
			}

		
		TreeItem item;
		TreeItem[] items = parentItem.getItems();
		if (items.length > 0) {
			int i = 0;
			while (i < items.length) {
				item = items[i]; 
				newNumber = createNewAttributeNameRecurse(item, newNumber);
				i++;
			}
		}
		
		return newNumber;
	}
	
	public static String createNewRecordName() {
	
		ClientSashForm currentSash = ((ClientSashForm) Session.getAttribute("CURRENT_SASH"));
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree headerTree = inboundSash.headerTree;
		Tree bodyTree = inboundSash.bodyTree;
		Tree trailerTree = inboundSash.trailerTree;
		
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		int newNumber = 0;
		int headerNum = 0;
		int bodyNum = 0;
		int tempBodyNum = 0;
		int trailerNum = 0;
		int i = 0;
		try {
			TreeItem[] items = headerTree.getItems();
			if (items.length > 0) {
				// The header and trailer trees are each walked from their first top-level item, so
				// record names are unique across all three trees.
				headerNum = createNewRecordNameRecurse(items[0], 0);
			}
			TreeItem item;
			items = bodyTree.getItems();
			if (items.length > 0){ 
				item =items[0];
				items = item.getItems();
				if (items.length > 0) {
					for (i = 0; i < items.length; i++) {
						item = items[i]; 
						tempBodyNum = createNewRecordNameRecurse(item, 0);
						// Body subtrees are combined with max, so the highest suffix in any of
						// them sets the next number.
						bodyNum = Math.max(tempBodyNum, bodyNum);
					}
				}
			}
			items = trailerTree.getItems();
			if (items.length > 0) {
				trailerNum = createNewRecordNameRecurse(items[0], 0);
			}
			newNumber = Math.max(headerNum, bodyNum);
			newNumber = Math.max(newNumber, trailerNum);
		} catch (Exception e) {
			e.printStackTrace();
		}
		newNumber++;
		return retVal + newNumber;
	}
	
	private static int createNewRecordNameRecurse(TreeItem parentItem, int newNumber) {
		
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		String strNumber = null;
		// Every item reached here must hold a Record, because children are only followed when
		// their data is a Record.
		Record record = (Record)parentItem.getData();
		String thisRecordName = record.getName();
		if (thisRecordName != null && thisRecordName.toUpperCase().startsWith(retVal.toUpperCase())) {
			try {
				strNumber = thisRecordName.substring(thisRecordName.indexOf(retVal) + retVal.length());
				if (strNumber != null && !strNumber.isEmpty() && TextUtil.isNumeric(strNumber)) {
					int thisNumber = Integer.parseInt(strNumber);
					newNumber = Math.max(thisNumber, newNumber);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		TreeItem item;
		TreeItem[] items = parentItem.getItems();
		for (int i = 0; i < items.length; i++) {
			item = items[i];
			if (item.getData() instanceof Record) {
				newNumber = createNewRecordNameRecurse(item, newNumber);
			}
		}
		return newNumber;
	}
	
	/**
	 * Adds a field to the selected record, or after the selected field or comment. A selection in
	 * the workflow navigator is required first, then a selection in the current tree.
	 */
	public static void createNewField() {
		
		ClientSashForm currentSash = ((ClientSashForm) Session.getAttribute("CURRENT_SASH"));
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree inboundTree = inboundSash.workflowNavigatorTree;
		if (inboundTree.getSelection().length == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_IN_TEM_FIRST"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
		}
		
		Tree selectedTree = getCurrentTree();
		TreeItem[] items = selectedTree.getSelection();

		if (items.length == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_REC_TO_ADD_FLD_TO"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
		}
		TreeItem item = items[0];
		Field field = new Field();
		field.setFieldType("ALPHA");
		// Every new field starts as ALPHA using the default encoding. Its name and parent record
		// are set by the branch below.
		field.setEncodingOverride(DataProvider.getDefaultEncoding());

		if (item.getData() instanceof String) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_CANNOT_PLACE_FLD_HERE_MUST_BE_ADDED_TO_REC"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
		} else if (item.getData() instanceof Record) {
			int result = SWT.YES;
			int index = 0;
			TreeItem parentItem = item;
			// The name is based on the children of the selected item, even when NO later places
			// the field beside it under another parent.
			String newFieldName = createNewFieldName(item);
			field.setMapName(newFieldName);
			field.setDescr(newFieldName);
			// Only field groups ask where the field goes. For any other record the result stays
			// YES, and the field is added as the first child at index 0.
			if (item.getData() instanceof FieldGroup) {
				MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
				box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_FLDGRP_OR_DIRECTLY_AFTER"));
				box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
				result = box.open();
			} 
      	
			if (result == SWT.CANCEL) {
				return;
			} else if (result == SWT.NO) {
				parentItem = item.getParentItem();
				index = getNextIndex(item, parentItem);
			}
			// The field's record comes from the parent it is actually placed under, so after NO it
			// belongs to the field group's parent.
			field.setParentRecord(((Record) parentItem.getData()));
			field.setRecordType(((Record) parentItem.getData()).getName());
				
			selectedTree.setSelection(new TreeItem[] {addTreeItem(parentItem, field, ImageManager.imgField16, field.toString(), index)});
			showTreeItem(false);
		} else if (item.getData() instanceof CommentItem){
			TreeItem parentItem = item.getParentItem();
			if (parentItem != null && parentItem.getData() instanceof Record){
				// add a sibling with parent items
				String newFieldName = createNewFieldName(parentItem);
				field.setMapName(newFieldName);
				field.setDescr(newFieldName); 
            field.setParentRecord(((Record) parentItem.getData()));
            field.setRecordType(((Record) parentItem.getData()).getName());
			} else {
				// add a sibling with no parent items
				field.setMapName(LocalizedText.getLocalizedString("UNNAMED"));
		      field.setDescr(LocalizedText.getLocalizedString("UNNAMED")); 
			}
			TreeItem newItem = addTreeSibling(item, field, ImageManager.imgField16);
			selectedTree.setSelection(new TreeItem[] {newItem});
			showTreeItem(false);
		} else if (item.getData() instanceof Field) { // just create a sibling field
			TreeItem parentItem = item.getParentItem();
			if (parentItem != null && parentItem.getData() instanceof Record){
				// add a sibling with parent items
				String newFieldName = createNewFieldName(parentItem);
				field.setMapName(newFieldName);
				field.setDescr(newFieldName); 
				field.setParentRecord(((Record) parentItem.getData()));
				field.setRecordType(((Record) parentItem.getData()).getName());
			} else {
				// add a sibling with no parent items
				field.setMapName(LocalizedText.getLocalizedString("UNNAMED"));
				field.setDescr(LocalizedText.getLocalizedString("UNNAMED")); 
			}
			// HL7 templates also give new sibling fields the ST data type. Fields added in the
			// other branches do not get this.
			if (isHL7()) {
				field.setHl7DataType("ST");
			}
			TreeItem newItem = addTreeSibling(item, field, ImageManager.imgField16);
			selectedTree.setSelection(new TreeItem[] {newItem});
			showTreeItem(false);
		}
	}
	
 
}
