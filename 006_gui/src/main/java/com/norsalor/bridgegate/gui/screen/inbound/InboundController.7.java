package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.EditRule;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.QueryLink;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.TreeItemHolder;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.controller.TemplateController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class InboundController extends TemplateController {

	public static InboundScreenBase selectedItemScreen;

	/**
	 * Deletes only the first selected edit rule, from both the field group's rule list and the
	 * tree. The field group comes from DataProvider's selection, not from the screen.
	 */
	public static void deleteSelectedRecordFieldGroupEditRule() {
		RecordFieldGroupScreen screen = (RecordFieldGroupScreen) selectedItemScreen;
		Tree fieldRuleTree = screen.fieldRuleTree;
		TreeItem[] items = fieldRuleTree.getSelection();
		if (items.length == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText
					.getLocalizedString("BOX_SEL_SIT_FLD_RULE_TO_DEL"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
		}
		TreeItem item = items[0];
		EditRule rule = (EditRule) item.getData();
		FieldGroup record = (FieldGroup) DataProvider.getSelectedItem();
		deleteEditRuleInList(record, rule);
		item.dispose();
		// Menu item 1 is disabled once no rules are left; the index must match the tree's menu.
		if (fieldRuleTree.getItems().length <= 0) {
			Menu condMenu = fieldRuleTree.getMenu();
			condMenu.getItem(1).setEnabled(false);
		}
		screen.selectEditRule();
	}

	public static void deleteEditRuleInList(FieldGroup fieldGroup, EditRule rule) {
		ArrayList rules = fieldGroup.getEditRuleList();
		rules.remove(rule);
	}


	/**
	 * Adds a compound condition group with child operator AND and two unnamed FIELD level
	 * conditions under it. With no selection it goes at the end of the top level; a selected top
	 * level item gets the group right after it; a selected child gets it after that child inside
	 * the same parent.
	 */
	public static void createNewCompoundRecordMapping() {
		RecordScreen screen = (RecordScreen) selectedItemScreen;
		Record record = screen.record;
		Tree recordMappingTree = screen.recordMappingTree;
		Menu condMenu = recordMappingTree.getMenu();
		// Menu item 3 is enabled here and disabled again in deleteSelectedRecordMapping once the
		// tree is empty; the two indexes must stay in step with the tree's menu.
		condMenu.getItem(3).setEnabled(true);
		Tree selectedTree = getCurrentTree();
		TreeItem[] items = selectedTree.getSelection();

		Condition c1 = new Condition();
		c1.setName(LocalizedText.getLocalizedString("COMP_COND"));
		c1.setChildOperator("AND");
		c1.setRecordType(screen.txtName.getText());
		c1.setParentString(screen.parentString);
		c1.setMapName("");
		c1.isConditionGroup = true;
		TreeItem item = null;

		// The selection of getCurrentTree is replaced here by the mapping tree's own selection, so
		// only recordMappingTree decides where the group is placed.
		items = recordMappingTree.getSelection();
		if (items.length == 0) {
			item = new TreeItem(recordMappingTree, SWT.NONE);
			item.setText(c1.toString() + getAndOrGuiText(c1));
			item.setData(c1);
			item.setImage(ImageManager.imgCompoundRecordMapping16);
			ArrayList conditions = record.getRecordMappingsForGUI();
			conditions.add(c1);
		} else {
			TreeItem selectedItem = items[0];
			if (selectedItem.getParentItem() == null) {
				item = new TreeItem(recordMappingTree, SWT.NONE,
						getNextIndex(selectedItem, recordMappingTree));
				item.setText(c1.toString() + getAndOrGuiText(c1));
				item.setData(c1);
				item.setImage(ImageManager.imgCompoundRecordMapping16);
				ArrayList conditions = record.getRecordMappingsForGUI();
				conditions.add(c1);
			} else {
				TreeItem parentItem = selectedItem.getParentItem();
				item = new TreeItem(parentItem, SWT.NONE,
						getNextIndex(selectedItem, parentItem));
				item.setText(c1.toString() + getAndOrGuiText(c1));
				item.setData(c1);
				item.setImage(ImageManager.imgCompoundRecordMapping16);
				// A child that is selected is placed under its parent's condition, which is
				// expected to be a group with a condition list.
				Condition condition = (Condition) parentItem.getData();
				condition.getConditionList().add(c1);
			}
		}

		ArrayList condList = new ArrayList();
		Condition c2 = new Condition();
		c2.setName(LocalizedText.getLocalizedString("UNNAMED") + "1");
		c2.setRecordType(screen.txtName.getText());
		c2.setParentString(screen.parentString);
		c2.setLevel("FIELD");
		Condition c3 = new Condition();
		c3.setName(LocalizedText.getLocalizedString("UNNAMED") + "2");
		c3.setRecordType(screen.txtName.getText());
		c3.setParentString(screen.parentString);
		c3.setLevel("FIELD");

		condList.add(c2);
		condList.add(c3);
		c1.setConditionList(condList);

		// The child items are built after c1 is placed so that they hang under whichever item was
		// created above.
		TreeItem item2 = new TreeItem(item, SWT.NONE);
		item2.setText(c2.toString());
		item2.setData(c2);
		item2.setImage(ImageManager.imgRecordMapping16);
		TreeItem item3 = new TreeItem(item, SWT.NONE);
		item3.setText(c3.toString());
		item3.setData(c3);
		item3.setImage(ImageManager.imgRecordMapping16);

		item.setExpanded(true);
		recordMappingTree.setSelection(new TreeItem[] { item });

		screen.setConditionTreeSelection();
	}

	public static void createNewDynamicClauseValue() {
		RecordDatabaseScreen screen = (RecordDatabaseScreen) selectedItemScreen;
		Tree dynamicClauseTree = screen.dynamicClauseTree;
		ArrayList clauseFieldList = screen.clauseFieldList;
		Field field = new Field();
		field.setArgName("UNNAMED");
		field.setFieldType("ALPHA");
		field.setArgType("IN");
		clauseFieldList.add(field);
		TreeItem item = new TreeItem(dynamicClauseTree, SWT.NONE);
		item.setData(field);
		item.setText("%UNNAMED%");
		item.setImage(ImageManager.imgCustomDBField16);
		dynamicClauseTree.setSelection(new TreeItem[] { item });
		screen.selectDynamicClauseValue();
	}

	public static void createNewSubQueryLink() {
		RecordDatabaseScreen screen = (RecordDatabaseScreen) selectedItemScreen;
		Tree subQueryTree = screen.subQueryTree;
		ArrayList queryLinks = screen.queryLinks;
		QueryLink ql = new QueryLink(new HashMap());
		queryLinks.add(ql);
		TreeItem item = new TreeItem(subQueryTree, SWT.NONE);
		item.setData(ql);
		item.setText(ql.toString());
		item.setImage(ImageManager.imgCustomDBField16);
		subQueryTree.setSelection(new TreeItem[] { item });
		screen.selectSubQueryLink();
	}

	/**
	 * Adds one unnamed FIELD level condition with compare EMPTY negated. It goes inside a selected
	 * group, beside a selected child in the same parent, or at the top level otherwise, and it
	 * takes the child operator of the group it joins.
	 */
	public static void createNewRecordMapping() {
		RecordScreen screen = (RecordScreen) selectedItemScreen;
		Record record = screen.record;
		Tree recordMappingTree = screen.recordMappingTree;
		Menu condMenu = recordMappingTree.getMenu();
		condMenu.getItem(3).setEnabled(true);
		Tree selectedTree = getCurrentTree();
		TreeItem[] items = selectedTree.getSelection();
		
		Condition c1 = new Condition();
		c1.setName(LocalizedText.getLocalizedString("UNNAMED"));
		c1.setRecordType(screen.txtName.getText());
		c1.setParentString(screen.parentString);
		c1.setLevel("FIELD");
		c1.setCompare("EMPTY");
		c1.setCompareActionNot(true);
		

		items = recordMappingTree.getSelection();
		if ((items != null) && (items.length > 0)) {
			TreeItem selectedItem = items[0];
			Condition selectedCondition = (Condition) selectedItem.getData();
			
			//check if selectedItem is Group, use as parent
			if (selectedCondition.isConditionGroup) {
				TreeItem item = new TreeItem(selectedItem, SWT.NONE);
				item.setText(c1.toString());
				item.setData(c1);
				item.setImage(ImageManager.imgRecordMapping16);
				recordMappingTree.setSelection(new TreeItem[] { item });
				c1.setOperator(selectedCondition.getChildOperator());
				selectedCondition.getConditionList().add(c1);
			} else {
			
				//check parent of selected item
				if (selectedItem.getParentItem() != null) {
					TreeItem parentItem = selectedItem.getParentItem();
					Condition parentCondition = (Condition) parentItem.getData();
					TreeItem item = new TreeItem(parentItem, SWT.NONE);
					item.setText(c1.toString());
					item.setData(c1);
					item.setImage(ImageManager.imgRecordMapping16);
					recordMappingTree.setSelection(new TreeItem[] { item });
					c1.setOperator(parentCondition.getChildOperator());
					parentCondition.getConditionList().add(c1);
				} else {
					TreeItem item = new TreeItem(recordMappingTree, SWT.NONE);
					item.setText(c1.toString());
					item.setData(c1);
					item.setImage(ImageManager.imgRecordMapping16);
					recordMappingTree.setSelection(new TreeItem[] { item });
					ArrayList conditions = record.getRecordMappingsForGUI();
					conditions.add(c1);
				}
			}
		} else {
			TreeItem item = new TreeItem(recordMappingTree, SWT.NONE);
			item.setText(c1.toString());
			item.setData(c1);
			item.setImage(ImageManager.imgRecordMapping16);
			recordMappingTree.setSelection(new TreeItem[] { item });
			ArrayList conditions = record.getRecordMappingsForGUI();
			conditions.add(c1);
		}
		screen.setConditionTreeSelection();
	}

	/**
	 * Removes the selected mapping from its parent group's list, or from the record's top level
	 * list, before disposing of the tree item; disposing first would lose the parent link.
	 */
	public static void deleteSelectedRecordMapping() {
		RecordScreen screen = (RecordScreen) selectedItemScreen;
		Record record = screen.record;
		Tree recordMappingTree = screen.recordMappingTree;
		TreeItem[] items = recordMappingTree.getSelection();
		if (items.length == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText
					.getLocalizedString("BOX_SEL_REC_MAPPING_TO_DEL"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
		}
		TreeItem item = items[0];
		Condition c1 = (Condition) item.getData();
		if (item.getParentItem() != null) {
			TreeItem selectedParentItem = item.getParentItem();
			Condition parentCondition = (Condition) selectedParentItem
					.getData();
			parentCondition.getConditionList().remove(c1);
		} else {
			ArrayList conditions = record.getRecordMappingsForGUI();
			if (!conditions.isEmpty()) {
				conditions.remove(c1);
			}
		}
		item.dispose();
		if (recordMappingTree.getItems().length <= 0) {
			Menu condMenu = recordMappingTree.getMenu();
			condMenu.getItem(3).setEnabled(false);
		}
		screen.setConditionTreeSelection();
	}

	/**
	 * Rebuilds the selected template's body from the header, body and trailer trees of the current
	 * inbound sash and returns the same maintenance object, or null when none is selected or a
	 * placeholder item is shown. The record and field lists of every record are replaced with new
	 * lists before refilling, so each call rebuilds them from the trees rather than appending.
	 */
	public static InboundTemplateMaintenance reconstructInboundTemplateMaintenance() {
		ClientSashForm currentSash = (ClientSashForm) Session
				.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session
				.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) {
			return null;
		} else {
			Map templateHeader = itMaint.getTemplateHeader();
			Record records = itMaint.getTempBody();
			records.setDataType(DataType.getDataType(DataProvider.getDataType()));
			records.setRecordList(new ArrayList());
			records.setFieldList(new ArrayList());
			TreeItem[] headerItems = inboundSash.headerTree.getItems();
			if ((headerItems != null) && (headerItems.length > 0)) {
				TreeItem headerItem = headerItems[0];
				// A header showing the "no template selected" placeholder makes the whole result
				// null, even though the body lists were already cleared above.
				if (headerItem.getText().equals(LocalizedText.getLocalizedString("TXT_NO_IN_TEM_SEL"))) {
					return null;
				} else {
					if (headerItem.getData() instanceof Record) {
						Record record = (Record) headerItem.getData();
						record.setDataType(DataType.getDataType(DataProvider.getDataType()));
						record.setFieldList(new ArrayList());
						record.setRecordList(new ArrayList());
						record.setParent("NONE");
						records.getRecordList().add(record);
						InboundController.reconstructInboundTemplateMaintenanceRecurse(itMaint, inboundSash.headerTree, record,
								headerItem);
						templateHeader.put("HEADER_RECORD_TYPE", record
								.getRecordType());
					}
				}
			}

			TreeItem[] bodyItems = inboundSash.bodyTree.getItems();
			// Only the children of the first body item are added as top level records; the first
			// item itself is a container and is not added.
			if ((bodyItems != null) && (bodyItems.length > 0)) {
				TreeItem bodyItem = bodyItems[0];
				TreeItem[] children = bodyItem.getItems();
				int currentSortOrder = 0;
				for (int i = 0; i < children.length; i++) {
					TreeItem thisBodyItem = children[i];
					if (thisBodyItem.getData() instanceof Record) {
						Record record = (Record) thisBodyItem.getData();
						record.setDataType(DataType.getDataType(DataProvider
								.getDataType()));
						record.setFieldList(new ArrayList());
						record.setRecordList(new ArrayList());
						record.setParent("NONE");
						// Top level body records are numbered 1, 2, 3 in tree order only when
						// streaming; otherwise their sort order is left as it was.
						if (InboundController.isStreaming()) {
							currentSortOrder++;
							record.setGuiXMLSortOrder(currentSortOrder);
						}
						records.getRecordList().add(record);
						InboundController.reconstructInboundTemplateMaintenanceRecurse(itMaint, inboundSash.bodyTree,
								record, thisBodyItem);
					}
				}
			}

			TreeItem[] trailerItems = inboundSash.trailerTree.getItems();
			if ((trailerItems != null) && (trailerItems.length > 0)) {
				TreeItem trailerItem = trailerItems[0];
				// The trailer check runs after the body has already been rebuilt, so a null result
				// here still leaves the body lists refilled.
				if (trailerItem.getText().equals(LocalizedText.getLocalizedString("TXT_NO_IN_TEM_SEL"))) {
					return null;
				}
				if (trailerItem.getData() instanceof Record) {
					Record record = (Record) trailerItem.getData();
					record.setDataType(DataType.getDataType(DataProvider
							.getDataType()));
					record.setFieldList(new ArrayList());
					record.setRecordList(new ArrayList());
					record.setParent("NONE");
					records.getRecordList().add(record);
					InboundController.reconstructInboundTemplateMaintenanceRecurse(itMaint,inboundSash.trailerTree,
							record, trailerItem);
					templateHeader.put("TRAILER_RECORD_TYPE", record
							.getRecordType());
				}
			}
			return itMaint;
		}
	}

	/**
	 * Walks one tree level under parentItem and rebuilds the model beneath parentRecord: child
	 * lists are reset first, then refilled in tree order. Records recurse; FieldGroup children,
	 * comments and fields go into the field list; other records go into the record list.
	 */
	private static void reconstructInboundTemplateMaintenanceRecurse(
			InboundTemplateMaintenance itMaint, Tree tree,
			Record parentRecord, TreeItem parentItem) {
		TreeItem[] children = parentItem.getItems();
		// The sort order restarts at 0 for each parent, so with streaming on, the children of one
		// node are numbered 1, 2, 3 in tree order whatever their kind: a field, a comment and a
		// nested record get 1, 2 and 3.
		int currentSortOrder = 0;
		for (int i = 0; i < children.length; i++) {
			TreeItem childNode = children[i];
			if (childNode.getData() instanceof Record) {
				Record childRecord = (Record) childNode.getData();
				childRecord.setDataType(DataType.getDataType(DataProvider
						.getDataType()));
				childRecord.setFieldList(new ArrayList());
				childRecord.setRecordList(new ArrayList());
				// The parent name is taken from the parent item's data text; a value shown as
				// "<Order>" is stored as "Order" with the angle brackets stripped. Text without
				// both brackets is used as it stands.
				String parentName = parentItem.getData().toString();
				if (parentName.startsWith("<") && parentName.endsWith(">")) {
					parentName = parentName.substring(1, parentName
							.lastIndexOf(">"));
				}
				childRecord.setParentRecord(parentRecord);
				childRecord.setParent(parentName);
				// This check must come before the plain Record branch, because FieldGroup data is
				// also taken to be a Record in this method; FieldGroups go into the field list,
				// not the record list.
				if (childRecord instanceof FieldGroup) {
					parentRecord.getFieldList().add(childRecord);
				} else {
					parentRecord.getRecordList().add(childRecord);
				}

				if (InboundController.isStreaming()) {
					currentSortOrder++;
					childRecord.setGuiXMLSortOrder(currentSortOrder);
				}

				InboundController.reconstructInboundTemplateMaintenanceRecurse(itMaint, tree, childRecord,
						childNode);
			} else if (childNode.getData() instanceof CommentItem) {
				CommentItem comment = (CommentItem) childNode.getData();
				if (InboundController.isStreaming()) {
					currentSortOrder++;
					comment.setGuiXMLSortOrder(currentSortOrder);
				}
				parentRecord.getFieldList().add(comment);
			} else if (childNode.getData() instanceof Field) {
				Field fld = (Field) childNode.getData();
				if (InboundController.isStreaming()) {
					currentSortOrder++;
					fld.setGuiXMLSortOrder(currentSortOrder);
				}
				parentRecord.getFieldList().add(fld);
			}
		}
	}

	public static String getSelectedWorkflowGroupName() {
		String retVal = "";
		ClientSashForm currentSash = (ClientSashForm) Session
				.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree inboundTree = inboundSash.workflowNavigatorTree;
		TreeItem[] items = inboundTree.getSelection();
		if ((items != null) && (items.length > 0)) {
			TreeItem item = items[0];
			if (item.getParentItem() == null) {
				retVal = item.getText();
			} else {
				TreeItem parentItem = item.getParentItem();
				retVal = parentItem.getText();
			}
		}
		return retVal;
	}

	public static String getSelectedInboundTemplateName() {
		String retVal = "";
		ClientSashForm currentSash = (ClientSashForm) Session
				.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree inboundTree = inboundSash.workflowNavigatorTree;
		TreeItem[] items = inboundTree.getSelection();
		if ((items != null) && (items.length > 0)) {
			TreeItem item = items[0];
			// A top level selection is a workflow group, not a template, so null is returned; an
			// empty selection returns "".
			if (item.getParentItem() == null) {
				retVal = null;
			} else {
				retVal = item.getText();
			}
		}
		return retVal;
	}

	public static String getInboundTemplateName() {
		ClientSashForm currentSash = (ClientSashForm) Session
				.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree inboundTree = inboundSash.workflowNavigatorTree;
		TreeItem[] items = inboundTree.getSelection();
		// Expects a non-empty selection; with none selected, indexing the empty array throws.
		TreeItem item = items[0];
		return item.getText();
	}

	/**
	 * With no attribute names the combo holds one "empty" entry; otherwise a "select" prompt is
	 * put first, so two names give three entries.
	 */
	public static String[] getMapNameComboValues(String recType) {
		ArrayList mapList = new ArrayList();
		mapList = DataProvider.getAttributeNamesForRecordType(recType);
		if (mapList.isEmpty()) {
			mapList.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
		} else if (mapList.size() >= 1) {
			mapList.add(0, LocalizedText.getLocalizedString("SELECT"));
		}
		return (String[]) mapList.toArray(new String[0]);
	}

	public static void loadSelectedTemplate() {
		selectedItemScreen = null;
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		Session.getInboundTemplate(accountName + "/"
				+ getSelectedWorkflowGroupName() + "/"
				+ "inbound_templates", getInboundTemplateName() + ".xml", 1);
	}

	/**
	 * The model is rebuilt from the trees before the navigator selection is acted on, so edits on
	 * the screen being left are kept in the template object.
	 */
	public static void setWorkflowGroupNavigatorSelection() {
		try {
			InboundController.reconstructInboundTemplateMaintenance();
			ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
			InboundSash inboundSash = (InboundSash) currentSash;
			Tree inboundTree = inboundSash.workflowNavigatorTree;
			TreeItem[] items = inboundTree.getSelection();
			if ((items.length == 0) || ("inbound_templates".equals(items[0].getData()))) {
				InboundController.selectDirectory();
			} else if ("TEMPLATE".equals(items[0].getData())) {
				InboundController.selectTemplate();
			} else {
				InboundController.selectDocument(items[0].getText());
			}
		} catch (Throwable t) {
			new ExceptionScreen(t);
		}
	}

	private static void copyItemRecurse(TreeItem parentItem) {
		TreeItem[] items = parentItem.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem item = items[i];
			if (item.getData() instanceof FieldGroup) {
				if (item.getItemCount() > 0) {
					copyItemRecurse(item);
				}
			} else if (item.getData() instanceof Record) {
				if (item.getItemCount() > 0) {
					copyItemRecurse(item);
				}
			}
		}
	}

	/**
	 * Stores holders for the selected items, with items nested under other selected items removed,
	 * in the inbound clipboard and marks the source as COPY. The outbound clipboard and its source
	 * are always cleared, even when nothing was selected or an error was shown.
	 */
	public static void copyItem() {
		try {
			Tree selectedTree = InboundController.getCurrentTree();
			TreeItem[] items = selectedTree.getSelection();
			if (items.length > 0) {
				items = Utils.removeChildItems(items);
				ArrayList itemList = new ArrayList();
				for (int i = 0; i < items.length; i++) {
					TreeItem item = items[i];
					if (item.getData() instanceof FieldGroup) {
						if (item.getItemCount() > 0) {
							copyItemRecurse(item);
						}
					} else if (item.getData() instanceof Record) {
						if (item.getItemCount() > 0) {
							copyItemRecurse(item);
						}
					}
					TreeItemHolder itemHolder = new TreeItemHolder(item, true);
					itemList.add(itemHolder);
				}
				Session
						.setAttribute("INBOUND_CLIPBOARD", itemList);
				Session.setAttribute(
						"INBOUND_SOURCE_TO_PASTE_FROM", "COPY");
			}
		} catch (Throwable t) {
			new ExceptionScreen(t);
		}
		Session.setAttribute(
				"OUTBOUND_SOURCE_TO_PASTE_FROM", null);
		Session.setAttribute("OUTBOUND_CLIPBOARD", null);
	}

}
