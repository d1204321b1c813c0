package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.gui.comp.TreeItemHolder;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.controller.TemplateController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;
import java.util.ArrayList;
import java.util.Map;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Inserting and building tree items for inbound records, fields, field groups
 * and comments, helpers that check the active data type and tab, and the
 * creation of new records.
 */
public class InboundController extends TemplateController
{
	/**
	 * Places a dragged item next to the comment it was dropped on, under the comment's parent. The
	 * copied subtree keeps its order. An answer of YES or NO is returned as given; any other
	 * answer returns YES. A rejected placement shows a message box first and then throws, so the
	 * caller can abandon the drop.
	 */
	private static int insertTreeItemComment(TreeItemHolder sourceNode, TreeItem targetNode, int answer, Tree destTree) throws Exception
	{
		TreeItem ti = null;
		Object sourceNodeData = sourceNode.getData();
		int retVal = SWT.YES;

		boolean ans = true;
		if (answer == SWT.YES || answer == SWT.NO) {
			ans = false;
			retVal = answer;
		}

		CommentItem ci = (CommentItem)( targetNode.getData() );
		if (sourceNode.getData() instanceof FieldGroup) {
			/*
			 * Field Group
			 */
			int currentFGCount = Utils.getFieldGroupCountForLineage(targetNode);
			int proposedFGCount = Utils.getFieldGroupCountForChildren(sourceNode);

			// EDI allows only one field group in a lineage. Any field group already above the
			// target rejects the drop.
			if ((isEDI() && Utils.getFieldGroupCountForLineage(targetNode) > 0))
			{
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mb.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_ONE"));
				mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				mb.open();
				throw new Exception("Cannot place here");
			}
			
			else if (isMultiDelimiter() && (currentFGCount + proposedFGCount) > 2) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mb.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_TWO"));
				mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				mb.open();
				throw new Exception("Cannot place here");
			}
			
			TreeItem tiParent = targetNode.getParentItem();
			// Under XML a field group goes first under the parent. Other types put it directly
			// after the comment.
			if (isXML()) {
				ti = new TreeItem(tiParent, 0, 0);
			} else {
				ti = new TreeItem(tiParent, 0, getNextIndex(targetNode, tiParent));
			}

			ti.setText(sourceNodeData.toString());
			ti.setData(sourceNodeData);

			setIcon(sourceNodeData, ti);

			if (sourceNode.getItemCount() > 0)
				recurseChildren(sourceNode, ti);
		} else if (sourceNode.getData() instanceof Record) {
			/*
			 * Record
			 */
			if (Utils.getFieldGroupCountForLineage(targetNode) > 0) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mb.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_OBJ_HERE"));
				mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				mb.open();
				throw new Exception("Cannot place here");
			}
			
			TreeItem tiParent = targetNode.getParentItem();
			// The record goes ahead of the parent's first child record, so fields and comments
			// stay before records.
			ti = new TreeItem(tiParent, 0, getFirstRecordIndex(tiParent));

			ti.setText(sourceNodeData.toString());
			ti.setData(sourceNodeData);
			Record r = (Record)sourceNode.getData();
			Record r2 = (Record)tiParent.getData();

			// The model parent is set before the conditions are remapped, so the remap sees the
			// new parent's record type.
			r.setParentRecord(r2);
			
         remapRecordConditions(r, r2.getRecordType());

			setIcon(sourceNodeData, ti);
			if (sourceNode.getItemCount() > 0)
				recurseChildren(sourceNode, ti);
		} else if (sourceNode.getData() instanceof CommentItem) {
			/*
			 * Comment
			 */
			TreeItem tiParent = targetNode.getParentItem();
			ti = new TreeItem(tiParent, 0, getNextIndex(targetNode, tiParent));

			ti.setText(sourceNodeData.toString());
			ti.setData(sourceNodeData);

			setIcon(sourceNodeData, ti);
			if (sourceNode.getItemCount() > 0)
				recurseChildren(sourceNode, ti);
		} else if (sourceNode.getData() instanceof Field) {
			/*
			 * Field
			 */
			Field sourceField = (Field)sourceNode.getData();
			// A moved field takes on the destination record's name as its record type.
			Record destRecord = (Record)targetNode.getParentItem().getData();
			sourceField.setParentRecord(destRecord);
			sourceField.setRecordType(destRecord.getName());

			TreeItem tiParent = targetNode.getParentItem();
			ti = new TreeItem(tiParent, 0, getNextIndex(targetNode, tiParent));

			ti.setText(sourceNodeData.toString());
			ti.setData(sourceNodeData);

			setIcon(sourceNodeData, ti);
			if (sourceNode.getItemCount() > 0)
				recurseChildren(sourceNode, ti);
		}

		// The inserted item is scrolled into view and becomes the only selection.
		destTree.showItem(ti);
		destTree.setSelection(new TreeItem[] { ti });

		showTreeItem(true); 

		return retVal;
	}
	
	/**
	 * Adds a record, with its copied subtree, at the top of the destination tree, detached from
	 * any ancestor. Any other object only shows an error.
	 */
	public static void insertTreeItemFromAction(Tree destTree, TreeItemHolder source) throws Exception
	{
		Object o = source.getData();

		if (o instanceof Record) {
			Record r = (Record)o;

			// The tab name is appended to the name. The header is tab 0 and the trailer is tab 2.
			if (isHeader()) {
				r.setName(r.getName() + "_" + LocalizedText.getLocalizedString("TAB_HEADER"));
			}
			if (isTrailer()) {
				r.setName(r.getName() + "_" + LocalizedText.getLocalizedString("TAB_TRAILER"));
			}
			
			// A top-level database record keeps no query link to a former ancestor.
			if (isDatabase()) {
				/*
				 * Remove link to ancestor record
				 */
				r.setQueryLinkList(null);
			}
			
			// Index 0 makes the record the first item in the tree.
			TreeItem newItem = new TreeItem(destTree, 0, 0);
			newItem.setText(o.toString());
			newItem.setData(o);

			/*
			 * Remove ancestor record link (if any)
			 */
			r.setParentRecord(null);
			
			setIcon(o, newItem);

         /*
          * Remove ancestor record name/conditions
          */
         remapRecordConditions(r, "NONE");

			if (source.getItemCount() > 0)
				recurseChildren(source, newItem);

			destTree.showItem(newItem);
			destTree.setSelection(new TreeItem[] { newItem });

			showTreeItem(false);
		} else {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(LocalizedText.getLocalizedString("BOX_YOU_MUST_CREATE_A_RECORD_FIRST"));
			mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			mb.open();
		}
	}

	/**
	 * Returns the index of the first child record, or the child count when there is none, which
	 * appends at the end. Field groups do not count as records. For [Field, Comment, Record], it
	 * returns 2.
	 */
	private static int getFirstRecordIndex(TreeItem parent)
	{
		TreeItem[] children = parent.getItems();
		for(int i = 0; i < children.length; i++)
			if (children[i].getData() instanceof Record && !(children[i].getData() instanceof FieldGroup))
				return i;

		return children.length;
	}

	/**
	 * Returns the slot right after the child, or 0 when the parent is null or the child is not
	 * found, which inserts at the top.
	 */
	private static int getNextIndex(TreeItem child, Tree parent)
	{
		if (parent != null) {
			TreeItem children[] = parent.getItems();
			for(int i = 0; i < children.length; i++)
			{
				if (child == children[i])
				{
					return i + 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Copies the holder's children into new tree items. Each one is appended, so the source order
	 * is kept, and the copy recurses into each child.
	 */
	private static void recurseChildren(TreeItemHolder oldParent, TreeItem newParent)
	{
		
		for (int i = 0; i < oldParent.getItemCount(); i++) {

			TreeItemHolder oldChild = oldParent.getChildAt(i);

			Object o = oldChild.getData();

			// Outside HL7, a header field group is replaced by its direct fields and comments. The
			// group's own tree children are not copied. If the group's list fails, the error is
			// logged and the group is skipped.
			if (isHeader() && !isHL7()) {
				if (o instanceof FieldGroup) {
					// In the header, a field group is flattened into its fields and comments
					FieldGroup fg = (FieldGroup)o;
					try {
						for(int j = 0; j < fg.getFieldList().size(); j++) {
							Object oo = fg.getFieldList().get(j);
							if (oo instanceof Field) {
								TreeItem newChild = new TreeItem(newParent, 0);

								newChild.setText(oo.toString());
								newChild.setData(oo);

								setIcon(oo, newChild);
							} else if (oo instanceof CommentItem) {
								CommentItem tmp = (CommentItem)oo;
								TreeItem newChild = new TreeItem(newParent, 0);

								newChild.setText(tmp.toString());
								newChild.setData(tmp);

								setIcon(tmp, newChild);
							}
						}
						// Skips the generic copy below, so the group itself never appears in the
						// header.
						continue;
					} catch (Exception ex) {
						Log.error(InboundController.class, " recurseChildren() unable to process FieldGroup.", ex);
						continue;
					}
				}
				else if (o instanceof Field) {
					Field field = (Field)o;
					// Header fields do not repeat.
					field.setRepeatingField(false);
				}
			}
 
			TreeItem newChild = new TreeItem(newParent, 0);

			newChild.setText(o.toString());
			newChild.setData(o);

			setIcon(o, newChild);

			// A nested record gets its parent name refreshed from its model parent. Its conditions
			// are then remapped to the record type of the record it was copied under.
			if (o instanceof Record && oldParent.getData() instanceof Record) {
				Record r = (Record)o;
				Record parent = (Record)oldParent.getData();
				if (r.getParentRecord() != null)
					r.setParent(r.getParentRecord().getRecordType());
				
            /*
             * Check the parent and remap the conditions from the parent record to the child record
             */
            remapRecordConditions(r, parent.getRecordType());
			}

			if (oldChild.getItemCount() > 0)
				recurseChildren(oldChild, newChild);
		}
	}

	/**
	 * Chooses the icon from the object's type, the data type and the item's position in the tree.
	 */
	private static void setIcon(Object o, TreeItem item) 
	{
		if (o instanceof FieldGroup) {
			FieldGroup fg = (FieldGroup)o;

			item.setImage(getFieldGroupImage(fg));

		} else if (o instanceof Record) {
			Record r = (Record)o;
			// Under JSON, a top-level record always gets the root icon, whatever its other flags.
			if (isJSON() && isTopLevelRecord(item)) {
				// JSON data type
				item.setImage(ImageManager.imgJsonRootRecord);
			} else if (r.isXML) {
				if (!r.isRepeatingField()) {
					// An XML element with no children and a real parent, one other than the
					// localized "NONE", is shown with the loop icon. The repeating and
					// non-repeating branches apply the same rule.
					if (item.getItemCount() == 0 && r.getRecordList().size() == 0 && r.getFieldList().size() == 0 && r.getParent() != null && !r.getParent().equals( LocalizedText.getLocalizedString("NONE") ))
						item.setImage(ImageManager.imgElementLoop16);
					else
						item.setImage(ImageManager.imgElement16);
				} else {
					if (item.getItemCount() == 0 && r.getRecordList().size() == 0 && r.getFieldList().size() == 0 && r.getParent() != null && !r.getParent().equals( LocalizedText.getLocalizedString("NONE") ))
						item.setImage(ImageManager.imgElementLoop16);
					else
						item.setImage(ImageManager.imgElement16);
				}
			} else {
				// Database records use the custom field icon rather than the record icon.
				if (DataProvider.getDataType().equals("DATABASE")) {
					item.setImage(ImageManager.imgCustomDBField16);
				} else {
					item.setImage(ImageManager.imgRecord16);
				}
			}
		} else if (o instanceof Field) {
			Field f = (Field)o;
			if (f.isXML) {
				if (f.isAttribute())
					item.setImage(ImageManager.imgAttribute16);
				else
					item.setImage(ImageManager.imgElement16);
			}
			else
				item.setImage(getFieldImage(f));
		} else if (o instanceof CommentItem) {
			item.setImage(ImageManager.imgComment16);
		}
	}
	
  public static boolean isXML() {
     return DataProvider.getDataType().equals("XML");
  }
  
  public static boolean isJSON() {
    return DataType.getDataType(DataProvider.getDataType()).isJSON();
  }

  public static boolean isStreaming() {
    String dataType = DataProvider.getDataType();
    return dataType.equals("JSON") || dataType.equals("XML");
  }
  
  public static boolean isSalesForce() {
    return DataProvider.getDataType().equals("SALESFORCE");
  }
  
  public static boolean isDatabase() {
     return DataProvider.getDataType().equals("DATABASE");
  }
  
  public static boolean isExcel() {
     return DataProvider.getDataType().equals("EXCEL");
  }
  
  public static boolean isNVP() {
    return DataProvider.getDataType().equals("NVP");
  }
  
  public static boolean isFixedLength() {
    return DataProvider.getDataType().equals("FIXED_LENGTH");
  }

  public static boolean isCSV() {
    return DataProvider.getDataType().equals("CSV");
  }
  
  public static boolean isMultiDelimiter() {
    return DataProvider.getDataType().equals("HL7") || DataProvider.getDataType().equals("MULIT_DELIMITED");
  }
  
 public static boolean isHL7() {
  return DataProvider.getDataType().equals("HL7");
  }

  public static boolean isEDI() {
  return DataProvider.getDataType().equals("EDI");
}
  
   // Whether record-level mapping conditions carry the full parent name
   public static boolean isUsingFullParentInRecordMappingConditions() {
      return isEDI();
   }

  public static boolean isNCPDP() {
    return DataProvider.getDataType().equals("DELIM_FLD_ID");
  }
  
  /**
   * A DELIM_FLD_ID header is laid out like fixed length. Its body and trailer are not.
   */
  public static boolean isFixedLengthLike() {
    if (isFixedLength())
      return true;
    
    if (isNCPDP()) {
      if (isHeader())
        return true;
    }
    
    return false;
  }
  
  /**
   * Expects the session's current sash to be an InboundSash. Any other type fails the cast. Tab 0
   * is the header.
   */
  public static boolean isHeader() {
    ClientSashForm sash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    final InboundSash inboundSash = (InboundSash)sash;
    
    TabFolder tabFolder = inboundSash.tabFolder;
    int i = tabFolder.getSelectionIndex();
    return i == 0;
  }

  /**
   * Tab 2 is the trailer.
   */
  public static boolean isTrailer() {
    ClientSashForm sash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    final InboundSash inboundSash = (InboundSash)sash;
    
    TabFolder tabFolder = inboundSash.tabFolder;
    int i = tabFolder.getSelectionIndex();
    return i == 2;
  }

  // Applies the encoding to every field in the header, body and trailer trees that has no override yet
  public static void setAllFieldLevelEncodings(String enc) {
    ClientSashForm sash = (ClientSashForm)Session.getAttribute("CURRENT_SASH");
    InboundSash inboundSash = (InboundSash)sash;
    Tree headerTree = inboundSash.headerTree;
    Tree bodyTree = inboundSash.bodyTree;
    Tree trailerTree = inboundSash.trailerTree;
    
    setAllFieldLevelEncodingsRecurse(headerTree.getItems(), enc);
    setAllFieldLevelEncodingsRecurse(bodyTree.getItems(), enc);
    setAllFieldLevelEncodingsRecurse(trailerTree.getItems(), enc);
  }
  
  /**
   * Walks every level of the tree.
   */
  private static void setAllFieldLevelEncodingsRecurse(TreeItem[] items, String enc) {
    if (items != null) {
      for (int i=0; i < items.length; i++) {
        TreeItem item = items[i];
        
        if (item.getData() instanceof Field) {
          Field field = (Field)item.getData();
          // Only a null or empty override is replaced, so encodings set per field survive.
          if (field.getEncodingOverride() == null || field.getEncodingOverride().length() == 0) {
            field.setEncodingOverride(enc);
          }
        }
        
        if (item.getItemCount() > 0) {
          setAllFieldLevelEncodingsRecurse(item.getItems(), enc);
        }
      }
    }
  }

  /**
   * Uses the template cached in the session if there is one. Otherwise it loads
   * "<account>/<workflow group>/inbound_templates/<template name>.xml".
   */
  public static InboundTemplateMaintenance getSelectedInboundTemplate() {
    InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
    if (itMaint == null) {
      // Not cached in the session, so load it from the account's workflow group
      String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
      itMaint = Session.getInboundTemplate(accountName + "/" + getSelectedWorkflowGroupName() + "/" + "inbound_templates",
          getInboundTemplateName() + ".xml", 1);
    }
    return itMaint;
  }

  /**
   * Creates a record whose position follows the selection in the current tab. It also registers a
   * mapping condition for the record in the selected template. Without a selection in the workflow
   * navigator, it only shows an error.
   */
  public static void createNewRecord() {
    ClientSashForm sash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    final InboundSash inboundSash = (InboundSash)sash;

    Tree inboundTree = inboundSash.workflowNavigatorTree;

    if (inboundTree.getSelection().length == 0) {
      MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      mb.setMessage(LocalizedText.getLocalizedString("BOX_SEL_IN_TEM_FIRST"));
      mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
      mb.open();
      return;
    }

    Tree selectedTree = getCurrentTree();

    TreeItem[] selectedItems = selectedTree.getSelection();
    TreeItem selectedTreeItem = null;

    // With nothing selected, the first top-level item stands in. An empty tree leaves this null.
    if (selectedItems.length > 0) {
      selectedTreeItem = selectedItems[0];
    } else if (selectedTree.getItemCount() > 0) {
      selectedItems = selectedTree.getItems();
      selectedTreeItem = selectedItems[0];
    }

    Record newRecord = new Record();
    newRecord.isXML = isXML();
    newRecord.setName(createNewRecordName());
    newRecord.setDataType(DataType.getDataType(DataProvider.getDataType()));
    if (selectedTreeItem != null) {
      // String data marks a root holder, so the record has no parent and takes the tab suffix.
      if (selectedTreeItem.getData() instanceof java.lang.String) {
        newRecord.setParent("NONE");
        if (isHeader())
          newRecord.setName(newRecord.getName() + "_" + LocalizedText.getLocalizedString("TAB_HEADER"));
        else
          if (isTrailer())
            newRecord.setName(newRecord.getName() + "_" + LocalizedText.getLocalizedString("TAB_TRAILER"));
      } else if (selectedTreeItem.getData() instanceof Record) {
        Record parentRecord = (Record)selectedTreeItem.getData();
        newRecord.setParent(parentRecord.getName());
      } else {
        // A field, comment or field group passes its enclosing record on as the parent.
        TreeItem parentItem = selectedTreeItem.getParentItem();
        if (parentItem != null && parentItem.getData() instanceof Record) {
          Record parentRecord = (Record) parentItem.getData();
          newRecord.setParent(parentRecord.getName());
        }
      }
    } else {
      newRecord.setParent("NONE");
      if (isHeader())
        newRecord.setName(newRecord.getName() + "_" + LocalizedText.getLocalizedString("TAB_HEADER"));
      else
        if (isTrailer())
          newRecord.setName(newRecord.getName() + "_" + LocalizedText.getLocalizedString("TAB_TRAILER"));
    }

    InboundTemplateMaintenance itMaint = getSelectedInboundTemplate();

    // Each new record gets a condition named "<record> Mapping" that matches when its record type
    // is not empty. The parent string is copied now and may be changed below.
    Condition c = new Condition();
    c.setName(newRecord.getName() + " Mapping");
    c.setRecordType(newRecord.getName());
    c.setCompare("EMPTY");
    c.setCompareActionNot(true);
    c.setParentString(newRecord.getParent());
    
    ArrayList conditions = itMaint.getConditions();
    // A template with no condition list gets a new one before the add.
    if (conditions == null) {
      conditions = new ArrayList();
      itMaint.setConditions(conditions);
    }
    conditions.add(c);

    // In an empty tree, the record becomes the template's header or trailer record type on those
    // tabs.
    if (selectedTreeItem == null) {
      TreeItem newItem = new TreeItem(selectedTree, 0);
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);

      selectedTree.setSelection(new TreeItem[] { newItem });
      showTreeItem(false);
      if (isHeader())
      {
        Map th = itMaint.getTemplateHeader();
        th.put("HEADER_RECORD_TYPE", newRecord.getName());
      }
      
      if (isTrailer())
      {
        Map th = itMaint.getTemplateHeader();
        th.put("TRAILER_RECORD_TYPE", newRecord.getName());
      }

    } else if (selectedTreeItem.getData() instanceof FieldGroup) {

      TreeItem newItem = null;
      {
        // The record goes right after the field group as a sibling. Its parent becomes the
        // enclosing record's own parent, or "NONE" at the top, and the condition is kept in step.
        newItem = new TreeItem(selectedTreeItem.getParentItem(), 0, getNextIndex(selectedTreeItem, selectedTreeItem.getParentItem()));
        if (selectedTreeItem.getParentItem().getData() instanceof Record) {
          Record parentRecord = (Record) selectedTreeItem.getParentItem()
              .getData();
          c.setParentString(parentRecord.getParent());
          newRecord.setParent(parentRecord.getParent());
        } else {
          c.setParentString("NONE");
          newRecord.setParent("NONE");
        }
      }
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);
      selectedTree.setSelection(new TreeItem[] { newItem });
      showTreeItem(false);
    } else if (selectedTreeItem.getData() instanceof Record) {
      int result = SWT.YES;

      // Below the top level, ask whether the record goes inside the selected one or after it
      if (selectedTreeItem.getParentItem() != null) {
        MessageBox mb = new MessageBox(shell, SWT.ICON_QUESTION
            | SWT.YES | SWT.NO | SWT.CANCEL);
        mb.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_REC_INSIDE_CURR_REC_OR_DIRECTLY_AFTER"));
        mb.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
        result = mb.open();
      }

      TreeItem newItem = null;
      if (result == SWT.YES) {
        // YES nests the record ahead of the selected record's first child record.
        newItem = new TreeItem(selectedTreeItem, 0, getFirstRecordIndex(selectedTreeItem));
      } else if (result == SWT.NO) {
        // NO places it right after the selection. The parent moves up a level, to the enclosing
        // record's parent or "NONE", and the condition follows.
        newItem = new TreeItem(selectedTreeItem.getParentItem(), 0, getNextIndex(selectedTreeItem, selectedTreeItem.getParentItem()));
        if (selectedTreeItem.getParentItem().getData() instanceof Record) {
          Record parentRecord = (Record) selectedTreeItem.getParentItem()
              .getData();
          c.setParentString(parentRecord.getParent());
          newRecord.setParent(parentRecord.getParent());
        } else {
          c.setParentString("NONE");
          newRecord.setParent("NONE");
        }
      } else {
        // Cancel adds no tree item.
        return;
      }
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);

      selectedTree.setSelection(new TreeItem[] { newItem });

      showTreeItem(false);
    } else if (selectedTreeItem.getData() instanceof CommentItem) {

      // A selected comment or field sends the record ahead of the first record under the same
      // parent, not next to the selection.
      TreeItem newItem = new TreeItem(selectedTreeItem.getParentItem(), 0, getFirstRecordIndex(selectedTreeItem.getParentItem()));
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);
      selectedTree.setSelection(new TreeItem[] { newItem });

      showTreeItem(false);
    } else if (selectedTreeItem.getData() instanceof Field) {

      TreeItem newItem = new TreeItem(selectedTreeItem.getParentItem(), 0, getFirstRecordIndex(selectedTreeItem.getParentItem()));
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);
      selectedTree.setSelection(new TreeItem[] { newItem });

      showTreeItem(false);
    } else if (selectedTreeItem.getData() instanceof String) {

      // Under a root holder, the record is appended as the last child.
      TreeItem newItem = new TreeItem(selectedTreeItem, 0);
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);
      selectedTree.setSelection(new TreeItem[] { newItem });

      showTreeItem(false);
    } 
  }
  
}
