package com.norsalor.bridgegate.gui.screen.inbound;
import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.NotesDialog;
import com.norsalor.bridgegate.gui.comp.TreeItemHolder;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.controller.TemplateController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import java.util.ArrayList;
import java.util.Iterator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class InboundController extends TemplateController {

    /**
     * Walks a freshly created copy of a subtree. For every Record it resets the parent link and
     * gives the record its own cloned conditions, stamped with its record type. It recurses
     * through both FieldGroup and Record children.
     */
    private static void pasteItemRecurse(TreeItemHolder parentItemHolder) {
        for (int i = 0; i < parentItemHolder.getChildren().size(); i++) {
            TreeItemHolder itemHolder = (TreeItemHolder) parentItemHolder.getChildren().get(i);
            if (itemHolder.getData() instanceof FieldGroup) {
                if (itemHolder.getChildren().size() > 0) {
                    pasteItemRecurse(itemHolder);
                }
            } else if (itemHolder.getData() instanceof Record) {
                Record newRecord = (Record) itemHolder.getData();

                // A record nested directly in a field group keeps whatever parent record it
                // already had. Only a Record holder is set as its parent.
                if (parentItemHolder.getData() instanceof Record) {
                    newRecord.setParentRecord((Record) parentItemHolder.getData());
                }

                ArrayList oldMappings = newRecord.getRecordMappingsForGUI();
                ArrayList newMappings = new ArrayList();
                for (int j = 0; j < oldMappings.size(); j++) {
                    Condition oldCond = (Condition) oldMappings.get(j);
                    Condition newCond = (Condition) oldCond.clone();
                    newCond.setRecordType(newRecord.getRecordType());

                    // Only the first level of nested conditions gets the new record type. Deeper
                    // levels keep their old type.
                    if (!newCond.getConditionList().isEmpty()) {
                        Iterator iter = newCond.getConditionList().iterator();
                        while (iter.hasNext()) {
                            Condition innerCond = (Condition) iter.next();
                            innerCond.setRecordType(newRecord.getRecordType());
                        }
                    }
                    newMappings.add(newCond);
                }
                newRecord.setRecordMappingsForGUI(newMappings);

                if (itemHolder.getChildren().size() > 0) {
                    pasteItemRecurse(itemHolder);
                }
            }
        }

    }

    /**
     * Pastes every item in the session clipboard into the current tree, under the selected node or
     * at the top level. It returns quietly when there is no paste source or no clipboard. An
     * exception on one item is printed and the loop moves on to the next item.
     */
    public static void pasteItem() {
        try {
            Tree selectedTree = getCurrentTree();
            String SOURCE_TO_PASTE_FROM = (String) Session.getAttribute("INBOUND_SOURCE_TO_PASTE_FROM");
            if (SOURCE_TO_PASTE_FROM == null || SOURCE_TO_PASTE_FROM.length() == 0) {
                return;
            }

            ArrayList clipboardItems = (ArrayList) Session.getAttribute("INBOUND_CLIPBOARD");
            if (clipboardItems == null) {
                return;
            }

            for (int i = 0; i < clipboardItems.size(); i++) {
                TreeItemHolder clipboardItem = (TreeItemHolder) clipboardItems.get(i);

                // The selection is read again for each clipboard item. When nothing is selected
                // and the tree has items, the first item is selected, so every paste after that
                // goes under it.
                TreeItem target[] = selectedTree.getSelection();
                if (target.length == 0) {
                    if (selectedTree.getItems() != null && selectedTree.getItems().length > 0) {
                        selectedTree.setSelection(selectedTree.getItem(0));
                        target = selectedTree.getSelection();
                    }
                }

                if (isEDI()) {
                    int currentFGCount = 0;
                    int proposedFGCount = 0;

                    if (target.length > 0) {
                        currentFGCount = Utils.getFieldGroupCountForLineage(target[0]);
                    }

                    proposedFGCount = Utils.getFieldGroupCountForChildren(clipboardItem);

                    // A plain Record does not count toward the field group limit, even when it has
                    // field group children. Only a FieldGroup keeps the count from its children,
                    // since FieldGroup is checked as a kind of Record here.
                    if (clipboardItem.getData() instanceof Record) {
                        if (!(clipboardItem.getData() instanceof FieldGroup)) {
                            proposedFGCount = 0;
                        }
                    }

                    // In EDI mode the selected item's lineage and the pasted item together may
                    // hold at most one field group. For example, a lineage count of 1 plus a
                    // pasted group count of 1 gives 2, which is rejected. The return aborts any
                    // clipboard items that have not been pasted yet.
                    if (currentFGCount + proposedFGCount > 1) {
                        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                        box.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_ONE"));
                        box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                        box.open();
                        return;
                    }
                }

                // With no target at all, because the tree is empty, items are inserted at the top
                // level of the tree.
                if (target.length == 0) {
                    try {
                        // Only "COPY" pastes anything. Any other source value does nothing for
                        // that item.
                        if (SOURCE_TO_PASTE_FROM.equals("COPY")) {
                            TreeItemHolder itemHolder = Session.createTreeItemHolder(clipboardItem, true, isXML(), Session.INBOUND);
                            if (itemHolder.getData() instanceof FieldGroup) {
                                FieldGroup newFieldGroup = (FieldGroup) itemHolder.getData();

                                // In a header, a field group is not pasted as a group. Its Field
                                // and CommentItem entries are inserted one by one, and the group
                                // itself is skipped by the continue.
                                if (isHeader()) {
                                    for (int j = 0; j < newFieldGroup.getFieldList().size(); j++) {
                                        Object obj = (Object) newFieldGroup.getFieldList().get(j);
                                        if (obj instanceof Field) {
                                            TreeItemHolder newTIH = new TreeItemHolder();
                                            newTIH.setData(obj);
                                            insertTreeItemFromAction(selectedTree, newTIH);
                                        } else if (obj instanceof CommentItem) {
                                            TreeItemHolder newTIH = new TreeItemHolder();
                                            newTIH.setData(obj);
                                            insertTreeItemFromAction(selectedTree, newTIH);
                                        }
                                    }
                                    continue;
                                } else {
                                    newFieldGroup.setName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newFieldGroup.getName());
                                    if (itemHolder.getChildren().size() > 0) {
                                        pasteItemRecurse(itemHolder);
                                    }
                                }
                            } else if (itemHolder.getData() instanceof Record) {
                                Record newRecord = (Record) itemHolder.getData();
                                // A top-level paste has no parent record, so the parent link
                                // copied from the source is cleared.
                                newRecord.setParentRecord(null);

                                newRecord.setName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newRecord.getName());
                                ArrayList oldMappings = newRecord.getRecordMappingsForGUI();
                                ArrayList newMappings = new ArrayList();
                                for (int j = 0; j < oldMappings.size(); j++) {
                                    Condition oldCond = (Condition) oldMappings.get(j);
                                    Condition newCond = (Condition) oldCond.clone();
                                    newCond.setRecordType(newRecord.getRecordType());

                                    if (!newCond.getConditionList().isEmpty()) {
                                        Iterator iter = newCond.getConditionList().iterator();
                                        while (iter.hasNext()) {
                                            Condition innerCond = (Condition) iter.next();
                                            innerCond.setRecordType(newRecord.getRecordType());
                                        }
                                    }
                                    newMappings.add(newCond);
                                }
                                newRecord.setRecordMappingsForGUI(newMappings);
                                if (itemHolder.getChildren().size() > 0) {
                                    pasteItemRecurse(itemHolder);
                                }
                            } else if (itemHolder.getData() instanceof Field) {
                                Field newField = (Field) itemHolder.getData();
                                newField.setMapName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newField.getMapName());
                                // Header fields are pasted as non-repeating, whatever the copied
                                // field had.
                                if (isHeader()) {
                                    newField.setRepeatingField(false);
                                }
                            }

                            insertTreeItemFromAction(selectedTree, itemHolder);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    TreeItem parentNode = target[0];

                    try {
                        if (SOURCE_TO_PASTE_FROM.equals("COPY")) {
                            TreeItemHolder itemHolder = Session.createTreeItemHolder(clipboardItem, true, isXML(), Session.INBOUND);
                            if (itemHolder.getData() instanceof FieldGroup) {
                                FieldGroup newFieldGroup = (FieldGroup) itemHolder.getData();

                                if (isHeader()) {
                                    System.out.println("header size =:" + newFieldGroup.getFieldList().size());
                                    for (int j = 0; j < newFieldGroup.getFieldList().size(); j++) {
                                        Object obj = newFieldGroup.getFieldList().get(j);
                                        if (obj instanceof Field) {
                                            TreeItemHolder newTIH = new TreeItemHolder();
                                            newTIH.setData(obj);
                                            // Fields go under the selected node at position 999.
                                            // Comment items, by contrast, go through the overload
                                            // that does not take a parent.
                                            insertTreeItemFromAction(selectedTree, newTIH, parentNode, 999);
                                        } else if (obj instanceof CommentItem) {
                                            TreeItemHolder newTIH = new TreeItemHolder();
                                            newTIH.setData(obj);
                                            insertTreeItemFromAction(selectedTree, newTIH);
                                        }
                                    }
                                    continue;
                                } else {
                                    newFieldGroup.setName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newFieldGroup.getName());
                                    if (itemHolder.getChildren().size() > 0) {
                                        pasteItemRecurse(itemHolder);
                                    }
                                }

                            } else if (itemHolder.getData() instanceof Record) {
                                Record newRecord = (Record) itemHolder.getData();
                                if (parentNode.getData() instanceof Record) {
                                    newRecord.setParentRecord((Record) parentNode.getData());
                                }

                                // Picks a name unique among the target's direct children, compared
                                // without case. Plain "copy of" is used when free; otherwise the
                                // first free numbered form, e.g. "(1)", "(2)", is taken by
                                // counting up from 1.
                                if (doesRecordNameExist(parentNode, (LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newRecord.getName()))) {
                                    int count = 1;
                                    // The loop ends only when a numbered name is free. The search
                                    // covers only the immediate children of parentNode, not the
                                    // whole tree.
                                    while (doesRecordNameExist(parentNode, (LocalizedText.getLocalizedString("FRG_COPY_OF_") + "(" + count + ") " + newRecord.getName()))) {
                                        count++;
                                    }
                                    newRecord.setName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + "(" + count + ") " + newRecord.getName());
                                } else {
                                    newRecord.setName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newRecord.getName());
                                }

                                // Unlike the other branches, the conditions are read from the
                                // clipboard record, not the newly created holder. Each one is
                                // cloned so that edits to the pasted record never change the
                                // conditions of the source record.
                                Record oldRecord = (Record) clipboardItem.getData();
                                ArrayList oldMappings = oldRecord.getRecordMappingsForGUI();
                                ArrayList newMappings = new ArrayList();
                                for (int j = 0; j < oldMappings.size(); j++) {
                                    Condition oldCond = (Condition) oldMappings.get(j);
                                    Condition newCond = (Condition) oldCond.clone();
                                    newCond.setRecordType(newRecord.getRecordType());

                                    if (!newCond.getConditionList().isEmpty()) {
                                        Iterator iter = newCond.getConditionList().iterator();
                                        while (iter.hasNext()) {
                                            Condition innerCond = (Condition) iter.next();
                                            innerCond.setRecordType(newRecord.getRecordType());
                                        }
                                    }
                                    newMappings.add(newCond);
                                }
                                newRecord.setRecordMappingsForGUI(newMappings);

                                if (itemHolder.getChildren().size() > 0) {
                                    pasteItemRecurse(itemHolder);
                                }
                            } else if (itemHolder.getData() instanceof Field) {
                                Field newField = (Field) itemHolder.getData();
                                // A null map name or description is replaced with the "unnamed"
                                // text, not with a prefixed string.
                                if (newField.getMapName() == null) {
                                    newField.setMapName(LocalizedText.getLocalizedString("UNNAMED"));
                                } else {
                                    newField.setMapName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newField.getMapName());
                                }

                                if (newField.getDescr() == null) {
                                    newField.setDescr(LocalizedText.getLocalizedString("UNNAMED"));
                                } else {
                                    newField.setDescr(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newField.getDescr());
                                }

                            	// Attribute names are only prefixed for XML templates. A null
                            	// attribute name becomes the localized "unnamed" text and never a
                            	// prefixed "null".
                            	if(isXML()) {
                            		if(newField.getAttribName() == null) {
                                		newField.setAttribName(LocalizedText.getLocalizedString("UNNAMED"));
                                	}
                                	else {
                                		newField.setAttribName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newField.getAttribName());
                                	}
                            	}



                                if (isHeader()) {
                                    newField.setRepeatingField(false);
                                }

                            }
                            insertTreeItemFromAction(selectedTree, itemHolder, parentNode, 999);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            showTreeItem(false);
        } catch (Throwable t) {
            new ExceptionScreen(t);
        }
    }

    /**
     * Compares record names case-insensitively, and only among the direct children of the given
     * item.
     */
    private static boolean doesRecordNameExist(TreeItem parentItem, String recordName) {
        TreeItem[] items = parentItem.getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                TreeItem item = items[i];
                if (item.getData() instanceof Record) {
                    Record record = (Record) item.getData();
                    if (recordName.equalsIgnoreCase(record.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the index of the first child that is not an attribute Field, or the child count when
     * every child is an attribute. For example, with children [attr, attr, field] it returns 2.
     */
    private static int getFirstNonAttributeIndex(TreeItem parent) {
        TreeItem[] children = parent.getItems();
        for (int i = 0; i < children.length; i++) {
            if (!(children[i].getData() instanceof Field)) {
                return i;
            } else {
                TreeItem item = (TreeItem) children[i];
                Field field = (Field) item.getData();
                if (!field.isAttribute()) {
                    return i;
                }
            }
        }
        return children.length;
    }

    public static void processNotesAction() {
        try {

            // The dialog edits the buffer in place, and the result is written back after the
            // dialog returns.
            StringBuffer notes = new StringBuffer(DataProvider.getNotesContent());

            new NotesDialog(notes, (String) Session.getAttribute("ACCOUNT_NAME"));

            DataProvider.setNotesContent(notes.toString());
        } catch (Throwable t) {
            new ExceptionScreen(t);
        }
    }

    /**
     * The order matters here. The template and its trees are loaded first, and the panels are
     * enabled before rights are restricted, so that the restriction applies last.
     */
    private static void selectTemplate() {

        //load the selected template and its record trees
        loadSelectedTemplate();
        populateRecordTrees();

        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;



        Utils.enableComposite(inboundSash.tempPropertiesTabFolder, true);
        Utils.enableComposite(inboundSash.recTreeViewForm, true);
        inboundSash.templatePropertiesScreen.restrictRights();

        loadTemplatePropertiesViewForm();

        try {
            // Any database connection left open from the previously selected template is closed,
            // and the connect button is reset.
            if (inboundSash.templatePropertiesScreen.connection != null && !inboundSash.templatePropertiesScreen.connection.isClosed()) {
                inboundSash.templatePropertiesScreen.connection.close();
            }
            if (inboundSash.templatePropertiesScreen.btnConnect != null) {
                inboundSash.templatePropertiesScreen.btnConnect.setText(LocalizedText.getLocalizedString("BTN_CONNECT_TO_SEL_DB"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (inboundSash.templatePropertiesScreen.lblManufacturerType != null) {
                if (inboundSash.templatePropertiesScreen.btnCSVFL_OverrideEncodingAtFieldLevel != null) {
                    // The manufacturer type controls are enabled only when the client setting is
                    // "TRUE" and the override checkbox is selected. Without the checkbox they stay
                    // disabled.
                    inboundSash.templatePropertiesScreen.lblManufacturerType.setEnabled("TRUE".equals(ClientController.getOverrideEncodingAtFieldLevel()) && inboundSash.templatePropertiesScreen.btnCSVFL_OverrideEncodingAtFieldLevel.getSelection());
                } else {
                    inboundSash.templatePropertiesScreen.lblManufacturerType.setEnabled(false);
                }
            }
            if (inboundSash.templatePropertiesScreen.cmbManufacturerType != null) {
                if (inboundSash.templatePropertiesScreen.btnCSVFL_OverrideEncodingAtFieldLevel != null) {
                    inboundSash.templatePropertiesScreen.cmbManufacturerType.setEnabled("TRUE".equals(ClientController.getOverrideEncodingAtFieldLevel()) && inboundSash.templatePropertiesScreen.btnCSVFL_OverrideEncodingAtFieldLevel.getSelection());
                } else {
                    inboundSash.templatePropertiesScreen.cmbManufacturerType.setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            inboundSash.inboundDescScreen.populateTemplateProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //show help screen
        showHelpScreen();

        if (ClientController.getAutoExpandCollapseTrees()) {
            Utils.expandTreeOneLevel(inboundSash.bodyTree);
        }

        try {
            // Selects and expands the first body item when there is one. Any failure here is
            // ignored.
            TreeItem items[] = inboundSash.bodyTree.getItems();
            if (items.length != 0) {
                inboundSash.bodyTree.setSelection(items[0]);
                items[0].setExpanded(true);
                showTreeItem(true);
            }
        } catch (Exception ex) {
        }
    }

    private static void loadTemplatePropertiesViewForm() {
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;

        inboundSash.templatePropertiesScreen.populateTemplateProperties();
        inboundSash.tempPropertiesTabFolder.setSelection(0);
        inboundSash.leftSash.layout(true);
    }

    /**
     * Clears the tree and disables the template panels, because a directory has no template to
     * edit.
     */
    private static void selectDirectory() {
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;

        Tree tree = getCurrentTree();
        if (tree != null) {
            tree.removeAll();
        }

        Utils.enableComposite(inboundSash.tempPropertiesTabFolder, false);
        Utils.enableComposite(inboundSash.recTreeViewForm, false);
        inboundSash.templatePropertiesScreen.restrictRights();
        showHelpScreen();

        Session.setAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE", null);
    }

    private static void selectDocument(String docName) {
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;

        Tree tree = getCurrentTree();
        if (tree != null) {
            tree.removeAll();
        }

        Utils.enableComposite(inboundSash.tempPropertiesTabFolder, false);
        Utils.enableComposite(inboundSash.recTreeViewForm, false);
        inboundSash.templatePropertiesScreen.restrictRights();
        showDocumentScreen(docName);

        Session.setAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE", null);
    }

    /**
     * Drops the cached table lists and the open connection before rebuilding, so that stale
     * database data is not reused.
     */
    public static void applyChanges() {
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;

        Session.setAttribute(Session.INBOUND_TABLE_LIST, null);
        try {
            if (inboundSash.templatePropertiesScreen.connection != null && !inboundSash.templatePropertiesScreen.connection.isClosed()) {
                inboundSash.templatePropertiesScreen.connection.close();
            }
            Session.setAttribute("INBOUND_TABLES", null);
        } catch (Throwable t) {
            new ExceptionScreen(t);
        }

        reconstructInboundTemplateMaintenance();

        Session.setAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE", null);

        TreeItem[] items = inboundSash.workflowNavigatorTree.getSelection();
        if (items.length != 0) {
            TreeItem item = items[0];
            // For a template, the selection in each of the three trees is saved as a path along
            // with the template, group and account. Trees with no selection leave their earlier
            // saved value unchanged.
            if ("TEMPLATE".equals(item.getData())) {
                String inboundTemplate = item.getText();
                // This assumes a template or document node always has a parent group item.
                TreeItem parentItem = item.getParentItem();

                Preferences prefs = Preferences.of("/bridgegate/client/4.0/InboundSash");
                prefs.put("INBOUND_TEMPLATE", inboundTemplate);
                prefs.put("WORKFLOW_GROUP", parentItem.getText());
                prefs.put("ACCOUNT", (String) Session.getAttribute("ACCOUNT_NAME"));

                items = inboundSash.headerTree.getSelection();
                if (items.length != 0) {
                    prefs.put("HEADER_ITEM_LINEAGE", Utils.constructPathForTreeItem(items[0]));
                }

                items = inboundSash.bodyTree.getSelection();
                if (items.length != 0) {
                    prefs.put("BODY_ITEM_LINEAGE", Utils.constructPathForTreeItem(items[0]));
                }

                items = inboundSash.trailerTree.getSelection();
                if (items.length != 0) {
                    prefs.put("TRAILER_ITEM_LINEAGE", Utils.constructPathForTreeItem(items[0]));
                }

                System.out.println("HEADER_ITEM_LINEAGE: " + prefs.get("HEADER_ITEM_LINEAGE", null));
                System.out.println("BODY_ITEM_LINEAGE: " + prefs.get("BODY_ITEM_LINEAGE", null));
                System.out.println("TRAILER_ITEM_LINEAGE: " + prefs.get("TRAILER_ITEM_LINEAGE", null));
            } else if ("DOCUMENT".equals(item.getData())) {
                String inboundTemplate = item.getText();
                TreeItem parentItem = item.getParentItem();

                Preferences prefs = Preferences.of("/bridgegate/client/4.0/InboundSash");
                prefs.put("INBOUND_TEMPLATE", inboundTemplate);
                prefs.put("WORKFLOW_GROUP", parentItem.getText());
                prefs.put("ACCOUNT", (String) Session.getAttribute("ACCOUNT_NAME"));
            }
        }
    }

    public static boolean isValid() {

        return true;
    }

    /**
     * In EDI mode each condition takes the record's own simple parent string. In other modes it
     * takes newParent. Either way, the record's parent is set to newParent. All nested conditions
     * then get the same parent string and record type.
     */
    private static void remapRecordConditions(Record sourceRecord, String newParent) {
        ArrayList myConditions = sourceRecord.getRecordMappingsForGUI();
        if (myConditions.size() > 0) {
            for (int i = 0; i < myConditions.size(); i++) {
                Condition c = (Condition) myConditions.get(i);
                if (isEDI()) {
                    String parentStr = sourceRecord.getParentStringSimple();
                    c.setParentString(parentStr);
                } else {
                    c.setParentString(newParent);
                }

                sourceRecord.setParent(newParent);
                c.setRecordType(sourceRecord.getRecordType());

                resetSubConditions(c, c.getParentString(), sourceRecord);
            }
        }
    }

    /**
     * Recurses through the whole condition tree and stops at a null list.
     */
    private static void resetSubConditions(Condition c, String parentString, Record sourceRecord) {
        if (c.getConditionList() == null) {
            return;
        }

        for (Condition cond : c.getConditionList()) {
            cond.setParentString(parentString);
            cond.setRecordType(sourceRecord.getRecordType());
            resetSubConditions(cond, parentString, sourceRecord);
        }
    }
}
