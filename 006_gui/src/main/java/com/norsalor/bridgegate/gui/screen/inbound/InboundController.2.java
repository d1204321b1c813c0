package com.norsalor.bridgegate.gui.screen.inbound;
import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.gui.comp.TreeItemHolder;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.controller.TemplateController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.gui.utils.XMLElementTreeItemComparator;
import com.norsalor.bridgegate.localization.LocalizedText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Builds the inbound template trees (body, trailer) from a Record hierarchy and handles inserting
 * dragged items into them.
 */
public class InboundController extends TemplateController {

    /**
     * Rebuilds the body tree from scratch under a single localized root whose data is an empty
     * String; that String data marks it as the top level for the placement checks.
     */
    private static void buildBodyTree(Record records, InboundTemplateMaintenance itMaint, Tree bodyTree) {
        bodyTree.removeAll();
        TreeItem thisBranch = new TreeItem(bodyTree, SWT.NULL);
        thisBranch.setText(LocalizedText.getLocalizedString("BOX_BODY"));
        thisBranch.setImage(ImageManager.imgRoot16);
        thisBranch.setData("");

        // A streaming record list holds its real content in its first child. That child is linked
        // back to the container so it gets its own branch below the root.
        if (isStreaming()) {
            if (records != null && records.getParentRecord() == null &&
                    records.getRecordList() != null && !records.getRecordList().isEmpty()) {
                Record childRecord = (Record)records.getRecordList().get(0);
                childRecord.setParentRecord(records);
                processElementsNested(childRecord, itMaint, bodyTree, thisBranch, 2, true);
            } else {
                processElementsNested(records, itMaint, bodyTree, thisBranch, 2, true);
            }
        } else {
            processRecordsNested(records, itMaint, bodyTree, thisBranch, 2, true);
        }
        // For EDI the field groups at the second level are removed after building.
        if (isEDI()) {
            TreeItem [] items=bodyTree.getItems();
            deleteSecondLevelFieldGroup(items);
        }
        Menu menu = MenubarManager.getInboundItemPopupMenu(bodyTree);
        bodyTree.setMenu(menu);
    }

    /**
     * The trailer tree has no synthetic root; trailer records become top-level items.
     */
    private static void buildTrailerTree(Record records, InboundTemplateMaintenance itMaint, Tree trailerTree) {
        trailerTree.removeAll();

        // whatToProcess selects the part: 1 header, 2 body, 3 trailer. The header and trailer
        // record types come from the template header.
        processRecordsNested(records, itMaint, trailerTree, null, 3, true);
        if (isEDI()) {
            TreeItem [] items=trailerTree.getItems();
            deleteSecondLevelFieldGroup(items);

        }
        Menu menu = MenubarManager.getInboundItemPopupMenu(trailerTree);
        trailerTree.setMenu(menu);
    }

    /**
     * Builds the tree for streaming templates. A record without a parent is treated as a
     * container: it gets no branch of its own, and its children attach to parentBranch.
     */
    private static void processElementsNested(Record parentRecord, InboundTemplateMaintenance itMaint, Tree tree, TreeItem parentBranch, int whatToProcess, boolean initialEntry){
        boolean isXML = InboundController.isXML();
        parentRecord.isXML = isXML;

        TreeItem thisBranch = null;

        if (parentRecord.getParentRecord() != null) {
            if (parentBranch != null) {
                thisBranch = new TreeItem(parentBranch,SWT.NULL);
            } else {
                thisBranch = new TreeItem(tree,SWT.NULL);
            }
            thisBranch.setText(parentRecord.toString());
            thisBranch.setData(parentRecord);
            setIcon(parentRecord, thisBranch);
        }

        // Children are shown in GUI sort order, with fields and records mixed together.
        List unifiedList = getChildrenSorted(parentRecord);
        for (int i=0; i<unifiedList.size(); i++) {
            Object o = unifiedList.get(i);
            if (o instanceof Field) {
                Field field = (Field)o;
                if (field.isXML()) {
                    field.setDescr(field.getElementName());
                }
                field.isXML = isXML;
                String description = field.getDescr();
                if (description == null || description.length() == 0) {
                    description = field.getMapName();
                }
                if (description == null || description.length() == 0) {
                    description = LocalizedText.getLocalizedString("UNNAMED");
                }
                // thisBranch is null when parentRecord has no parent, so fields directly under a
                // container record would have no branch to attach to.
                TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                leaf.setText(field.toString());
                setIcon(field, leaf);
                leaf.setData(field);
            } else if (o instanceof CommentItem) {
                CommentItem comment = (CommentItem)o;
                TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                leaf.setText(comment.toString());
                setIcon(comment, leaf);
                leaf.setData(comment);
            } else if (o instanceof Record) {
                Record r = (Record)o;
                if (parentRecord.getParentRecord() != null) {
                    processElementsNested(r, itMaint, tree, thisBranch, whatToProcess, false);
                } else {
                    processElementsNested(r, itMaint, tree, parentBranch, whatToProcess, false);
                }
            }
        }

    }

    /**
     * Merges a record's fields and child records into one list sorted by GUI sort order. A sort
     * order of 0 means unassigned. Such items get numbers above the current maximum, in list
     * order. Example: orders 3, 0, 5, 0 become 3, 6, 5, 7. This changes the items themselves.
     */
    static List<TemplateItem> getChildrenSorted(Record parentRecord) {
        List<TemplateItem> unifiedList = new ArrayList<TemplateItem>();
        unifiedList.addAll(parentRecord.getFieldList());
        unifiedList.addAll(parentRecord.getRecordList());
        int currentSortOrder = 0;
        for (int i=0; i<unifiedList.size(); i++) {
            Object o = unifiedList.get(i);
            if (o instanceof Field) {
                Field f = (Field)o;
                currentSortOrder = Math.max(currentSortOrder,f.getGuiXMLSortOrder());
            } else if (o instanceof CommentItem) {
                CommentItem c = (CommentItem)o;
                currentSortOrder = Math.max(currentSortOrder,c.getGuiXMLSortOrder());
            } else if (o instanceof Record) {
                Record r = (Record)o;
                currentSortOrder = Math.max(currentSortOrder,r.getGuiXMLSortOrder());
            }
        }
        // The numbers assigned here persist, so the next call leaves them alone and the order
        // stays stable.
        for (int i=0; i<unifiedList.size(); i++) {
            Object o = unifiedList.get(i);
            if (o instanceof Field) {
                Field field = (Field)o;
                if (field.getGuiXMLSortOrder() == 0) {
                    currentSortOrder++;
                    field.setGuiXMLSortOrder(currentSortOrder);
                }
            } else if (o instanceof CommentItem) {
                CommentItem comment = (CommentItem)o;
                if (comment.getGuiXMLSortOrder() == 0) {
                    currentSortOrder++;
                    comment.setGuiXMLSortOrder(currentSortOrder);
                }
            } else if (o instanceof Record) {
                Record record = (Record)o;
                if (record.getGuiXMLSortOrder() == 0) {
                    currentSortOrder++;
                    record.setGuiXMLSortOrder(currentSortOrder);
                }
            }
        }
        Collections.sort(unifiedList, new XMLElementTreeItemComparator());
        return unifiedList;
    }

    private static void processRecordsNested(Record records,
                                             InboundTemplateMaintenance itMaint,
                                             Tree tree,
                                             TreeItem parentBranch,
                                             int whatToProcess,
                                             boolean initialEntry) {
        Map th = itMaint.getTemplateHeader();
        String header = (String)th.get("HEADER_RECORD_TYPE");
        String trailer = (String)th.get("TRAILER_RECORD_TYPE");

        // The record-type filtering applies only on the first call; nested calls take every child
        // record.
        for (int j=0; j<records.getRecordList().size(); j++) {
            Record record = (Record)records.getRecordList().get(j);
            String recordType = record.getName();

            if (initialEntry) {
                if (whatToProcess == 1) {
                    if (header == null) {
                        // Without a header type defined there is no header, so the whole pass ends
                        // rather than skipping one record.
                        return;
                    } else if (!header.equals(recordType)) {
                        continue;
                    }
                }
                if (whatToProcess == 2) {
                    // Body processing skips only records whose type matches the header or the
                    // trailer.
                    if (header!=null && header.equals(recordType) ||
                            trailer!=null && trailer.equals(recordType)) {
                        continue;
                    }
                }
                if (whatToProcess == 3) {
                    if (trailer == null) {
                        return;
                    } else if (!trailer.equals(recordType)) {
                        continue;
                    }
                }
            }


            record.isXML = isXML();
            record.setName(recordType);

            TreeItem thisBranch = null;
            if (parentBranch!=null) {
                thisBranch = new TreeItem(parentBranch,SWT.NULL);
            } else {
                thisBranch = new TreeItem(tree,SWT.NULL);
            }
            thisBranch.setText(record.toString());
            thisBranch.setData(record);
            setIcon(record, thisBranch);

            // A record's field list may hold fields, comments and field groups, in their stored
            // order.
            for (int i=0; i<record.getFieldList().size(); i++) {
                Object obj = record.getFieldList().get(i);
                if (obj instanceof Field) {
                    Field field = (Field)obj;
                    field.isXML = isXML();
                    String description = field.getDescr();
                    if (description == null || description.length() == 0) {
                        description = field.getMapName();
                    }
                    if (description == null || description.length() == 0) {
                        description = LocalizedText.getLocalizedString("UNNAMED");
                    }
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(field.toString());
                    setIcon(field, leaf);
                    leaf.setData(field);
                } else if (obj instanceof CommentItem) {
                    CommentItem comment = (CommentItem)obj;
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(comment.toString());
                    setIcon(comment, leaf);
                    leaf.setData(comment);
                } else if (obj instanceof FieldGroup) {
                    FieldGroup fg = (FieldGroup)obj;
                    processFieldGroup(fg, itMaint, tree, thisBranch, whatToProcess, false);
                }

            }
            if (record.getRecordList().size() > 0) {
                processRecordsNested(record, itMaint, tree, thisBranch, whatToProcess, false);
            }
        }

    }

    /**
     * Adds a field group to the tree. For NCPDP, multi-delimiter and EDI templates it appears as a
     * group; for the other formats it is converted to a Record and shown as one.
     */
    private static void processFieldGroup(FieldGroup fieldGroup, InboundTemplateMaintenance itMaint, Tree tree, TreeItem parentBranch, int whatToProcess, boolean initialEntry) {
        Map th = itMaint.getTemplateHeader();
        String header = (String)th.get("HEADER_RECORD_TYPE");
        String trailer = (String)th.get("TRAILER_RECORD_TYPE");
        String recordType = fieldGroup.getName();

        if (initialEntry) {
            if (whatToProcess == 1 && header == null) {
                return;
            }
            if (whatToProcess == 3 && trailer == null) {
                return;
            }
        }

        if (isNCPDP() || isMultiDelimiter() || isEDI()) {
            fieldGroup.isXML = isXML();
            fieldGroup.setName(recordType);

            TreeItem thisBranch = null;
            if (parentBranch!=null) {
                thisBranch = new TreeItem(parentBranch, SWT.NULL);
            } else {
                thisBranch = new TreeItem(tree, SWT.NULL);
            }
            thisBranch.setText(fieldGroup.toString());
            setIcon(fieldGroup, thisBranch);
            thisBranch.setData(fieldGroup);

            for (int i=0; i<fieldGroup.getFieldList().size(); i++) {
                Object obj = fieldGroup.getFieldList().get(i);
                if (obj instanceof Field) {
                    Field field = (Field)obj;
                    field.isXML = isXML();
                    String description = field.getDescr();
                    if (description == null || description.length() == 0) {
                        description = field.getMapName();
                    }
                    if (description == null || description.length() == 0) {
                        description = LocalizedText.getLocalizedString("UNNAMED");
                    }
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(field.toString());
                    setIcon(field, leaf);
                    leaf.setData(field);
                } else if (obj instanceof CommentItem) {
                    CommentItem comment = (CommentItem)obj;
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(comment.toString());
                    setIcon(comment, leaf);
                    leaf.setData(comment);
                } else if (obj instanceof FieldGroup) {
                    FieldGroup fg = (FieldGroup)obj;
                    processFieldGroup(fg, itMaint, tree, thisBranch, whatToProcess, false);
                }

            }
        } else {
            // The tree data is the converted Record, not the FieldGroup, so edits through the tree
            // act on that Record.
            Record newRecord = fieldGroup.returnAsRecord();

            TreeItem thisBranch = null;
            if (parentBranch!=null) {
                thisBranch = new TreeItem(parentBranch,SWT.NULL);
            } else {
                thisBranch = new TreeItem(tree,SWT.NULL);
            }
            thisBranch.setText(newRecord.toString());
            setIcon(newRecord, thisBranch);
            thisBranch.setData(newRecord);

            for (int i=0; i<newRecord.getFieldList().size(); i++) {
                Object obj = newRecord.getFieldList().get(i);
                if (obj instanceof Field) {
                    Field field = (Field)obj;
                    field.isXML = isXML();
                    String description = field.getDescr();
                    if (description == null || description.length() == 0) {
                        description = field.getMapName();
                    }
                    if (description == null || description.length() == 0) {
                        description = LocalizedText.getLocalizedString("UNNAMED");
                    }
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(field.toString());
                    setIcon(field, leaf);
                    leaf.setData(field);
                } else if (obj instanceof CommentItem) {
                    CommentItem comment = (CommentItem)obj;
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(comment.toString());
                    setIcon(comment, leaf);
                    leaf.setData(comment);
                } else if (obj instanceof FieldGroup) {
                    FieldGroup fg = (FieldGroup)obj;
                    processFieldGroup(fg, itMaint, tree, thisBranch, whatToProcess, false);
                }
            }
        }
    }


    /**
     * Places a copy of sourceNode relative to targetNode, either inside it or directly after it.
     * Returns the SWT answer used and throws when the placement is refused or cancelled.
     */
    private static int insertTreeItemFieldGroup(TreeItemHolder sourceNode, TreeItem targetNode, int defaultAnswer, Tree tree) throws Exception {
        TreeItem retVal = null;
        Object data = sourceNode.getData();
        int result = SWT.YES;
        boolean noDefaultAnswer = true;
        if (defaultAnswer == SWT.YES || defaultAnswer == SWT.NO) {
            noDefaultAnswer = false;
            result = defaultAnswer;
        }

        if (sourceNode.getData() instanceof FieldGroup) {
            if (isEDI()){
                // For EDI a field group is always placed after the target, never inside it, and no
                // prompt is shown even without a default answer.
                result = SWT.NO;//place it after EDI field groups (from second level)
            } else if (Utils.getFieldGroupCountForLineage(targetNode) > 0) {
                int currentFGCount = Utils.getFieldGroupCountForLineage(targetNode);
                int proposedFGCount = Utils.getFieldGroupCountForChildren(sourceNode);
                System.out.println("currentFGCount:: " + currentFGCount);
                // A lineage may hold at most two levels of field groups. Example: a target already
                // two groups deep plus a source carrying two more gives 4, which is rejected with
                // an error.
                if (currentFGCount + proposedFGCount > 2) {
                    if (proposedFGCount == 2 && currentFGCount == 2) {
                        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                        box.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_TWO"));
                        box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                        // The error box is shown before the throw, so callers should catch the
                        // exception without reporting it again.
                        box.open();
                        throw new Exception("Cannot place here");
                    } else {
                        //this case is if field group count of lineage + field group count of children = 3
                        //in that case we can still add the field group but we have to place it directly after the current field group
                        result = SWT.NO;
                    }
                } else if (noDefaultAnswer) {
                    MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_FLDGRP_OR_DIRECTLY_AFTER"));
                    box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                    result = box.open();
                }
            } else if (noDefaultAnswer
                    && targetNode.getParentItem()!=null
                    && !(targetNode.getParentItem().getData() instanceof String)) {
                MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
                box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_FLDGRP_OR_DIRECTLY_AFTER"));
                box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                result = box.open();
            }

            // Inside means the new item comes before the target's first non-attribute child, so
            // attributes stay first.
            if (result == SWT.YES) { //inside
                retVal = new TreeItem(targetNode, SWT.NULL, getFirstNonAttributeIndex(targetNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);

                // The copy of the source's subtree is rebuilt under the new item; only the top
                // item is created here.
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (result == SWT.NO) {//directly after
                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem(grandparentNode, SWT.NULL, getNextIndex(targetNode, grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);

                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (result == SWT.CANCEL) {
                throw new Exception("User cancelled");
            }

        } else if (sourceNode.getData() instanceof Field) {
            Field field = (Field)sourceNode.getData();

            // A field dropped on a top-level target gets no prompt, so result keeps the default
            // answer, which is YES when none was given.
            if (targetNode.getParentItem()!=null && !(targetNode.getParentItem().getData() instanceof String) && noDefaultAnswer) {
                MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
                box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_FLDGRP_OR_DIRECTLY_AFTER"));
                box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                result = box.open();
            }

            if (result == SWT.YES) { //inside
                // Placing inside assumes the target's data is a Record. The field's parent record
                // and record type are updated so the model agrees with the tree.
                Record parentRecord = (Record)targetNode.getData();
                field.setParentRecord(parentRecord);
                field.setRecordType(parentRecord.getName());

                retVal = new TreeItem(targetNode, SWT.NULL, getFirstNonAttributeIndex(targetNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);

                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (result == SWT.NO) {
                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem(grandparentNode, SWT.NULL, getNextIndex(targetNode, grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);

                // Placing after assumes the target's data is a FieldGroup; the field then takes
                // over the group's parent record, record type and parent.
                FieldGroup targetRecord = (FieldGroup)targetNode.getData();
                Field sourceField = (Field)sourceNode.getData();

                if (targetRecord != null && targetRecord.getParentRecord() != null) {
                    sourceField.setRecordType(targetRecord.getParentRecord().getName());
                    sourceField.setParentRecord(targetRecord.getParentRecord());
                    sourceField.setParent(targetRecord.getParent());
                }

                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (result == SWT.CANCEL) {
                throw new Exception("User cancelled");
            }
        } else if (sourceNode.getData() instanceof Record) {

            // Records can only be placed after the target, and only where Utils allows a record.
            if (!Utils.isInsertRecordPermission(targetNode)) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_OBJ_HERE"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                throw new Exception("Cannot place here");
            }

            TreeItem grandparentNode = targetNode.getParentItem();
            retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode));
            retVal.setText(data.toString());
            retVal.setData(data);
            setIcon(data, retVal);

            if (sourceNode.getItemCount() > 0) {
                recurseChildren(sourceNode, retVal);
            }

        } else {
            //any other kind of tree data cannot be placed here
            MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_OBJ_HERE"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            throw new Exception("Cannot place here");
        }
        // Every branch that reaches this line has set retVal; every other path has already thrown.
        tree.showItem(retVal);
        tree.setSelection(new TreeItem[]{retVal} );
        // Returns the answer used, so callers can pass it back as defaultAnswer for the remaining
        // items of a multi-item drop.
        return result;
    }

}
