package com.norsalor.bridgegate.gui.screen.inbound;
import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.gui.comp.TreeItemHolder;
import com.norsalor.bridgegate.gui.controller.TemplateController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Backend controller managing <strong>Inbound Archetypes</strong> in the Bridgegate project.
 *
 * <p>This is a static controller providing utility methods for managing the
 * Inbound (the specification of data that is being moved from the outside into
 * the internal system) of a Bridgegate template.</p>
 */
public class InboundController extends TemplateController {


    //Inserts the source node when it is dropped onto a Record
    private static int insertTreeItemRecord(TreeItemHolder sourceNode, TreeItem targetNode, int defaultAnswer, Tree tree) throws Exception {
        TreeItem retVal = null;
        Object data = sourceNode.getData();
        int result = SWT.YES;
        boolean noDefaultAnswer = true;
        // A default answer of YES or NO stands in for the user's choice, so no confirmation box is
        // shown and that answer is used for every placement choice below. Any other value, such as
        // CANCEL or zero, leaves result at YES and lets the dialog ask.
        if (defaultAnswer == SWT.YES || defaultAnswer == SWT.NO) {
            noDefaultAnswer = false;
            result = defaultAnswer;
        }


        if (sourceNode.getData() instanceof FieldGroup) {  //MOVING FIELD GROUP
            retVal = new TreeItem((TreeItem) targetNode, 0, getFirstNonAttributeIndex(targetNode));
            retVal.setText(data.toString());
            retVal.setData(data);
            Record sourceRecord = (Record) sourceNode.getData();
            Record targetRecord = (Record) targetNode.getData();
            remapRecordConditions(sourceRecord, targetRecord.getRecordType());
            setIcon(data, retVal);
            if (sourceNode.getItemCount() > 0) {
                // Child items of the source are copied beneath the new item, so the whole subtree
                // moves with it.
                recurseChildren(sourceNode, retVal);
            }


        } else if (sourceNode.getData() instanceof Record) {
            //XML, have to determine if moving a record down the tree or if moving up the tree (to the record posn, sticking a record inside)
            if (!isXML() || !(targetNode.getParentItem().getData() instanceof String)) {
                if (noDefaultAnswer) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_REC_INSIDE_CURR_REC_OR_DIRECTLY_AFTER"));
                    box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                    result = box.open();
                }
            }
            if (result == SWT.YES) {
                if (isXML()) {
                    // XML elements go in as the first child. Other formats insert at
                    // getFirstRecordIndex, so existing fields stay ahead of nested records.
                    retVal = new TreeItem((TreeItem) targetNode, 0, 0);  //Place FIRST...

                } else {
                    retVal = new TreeItem((TreeItem) targetNode, 0, getFirstRecordIndex(targetNode)); // EDI/JSON/DB
                }
                retVal.setText(data.toString());
                retVal.setData(data);
                Record sourceRecord = (Record) sourceNode.getData();
                Record targetRecord = (Record) targetNode.getData();
                // Nesting makes the target the source's parent record. Its conditions are then
                // remapped to the target's record type.
                sourceRecord.setParentRecord(targetRecord);
                remapRecordConditions(sourceRecord, targetRecord.getRecordType());
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            } else if (result == SWT.NO) {
                TreeItem grandparentNode = targetNode.getParentItem();
                if (isXML()) {
                    retVal = new TreeItem((TreeItem) grandparentNode, 0, 0);
                } else {
                    retVal = new TreeItem((TreeItem) grandparentNode, 0, getNextIndex(targetNode, grandparentNode)); // EDI,DB,JSON
                }
                retVal.setText(data.toString());
                retVal.setData(data);
                Record sourceRecord = (Record) sourceNode.getData();
                Record targetRecord = (Record) targetNode.getData();
                // Placing directly after the target makes the source a sibling, so it takes the
                // target's parent record. Its conditions are remapped against the target's parent,
                // not the target's record type.
                sourceRecord.setParentRecord(targetRecord.getParentRecord());
                remapRecordConditions(sourceRecord, targetRecord.getParent());
                //If moving inside the root, get rid of any Query Link
                if (isDatabase() && targetNode.getParentItem().getData() instanceof String) {
                    sourceRecord.setQueryLinkList(null);
                }
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (result == SWT.CANCEL) {
                // Cancelling throws, so the caller stops the operation. Any items already created
                // stay as they are, because the exception is raised before any item is added here.
                throw new Exception("User cancelled");
            }
        } else if (sourceNode.getData() instanceof CommentItem) {
            // With no parent, or with the root item as parent, there is no enclosing record to
            // place the item after. The dialog is skipped and result keeps its default of YES,
            // which places the item inside the target.
            if (!(targetNode.getParentItem() == null) && !(targetNode.getParentItem().getData() instanceof String)) {  // Can't place comemnt directly after root?
                if (noDefaultAnswer) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_REC_OR_DIRECTLY_AFTER"));
                    box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                    result = box.open();
                }
            }
            // Inserting at the first non-attribute index keeps attributes ahead of the comment, so
            // attributes always lead a record's children.
            if (result == SWT.YES) {   //Between attributes & fields
                retVal = new TreeItem((TreeItem) targetNode, 0, getFirstNonAttributeIndex(targetNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            } else if (result == SWT.NO) {
                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem((TreeItem) grandparentNode, 0, getNextIndex(targetNode, grandparentNode));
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
            Field field = (Field) sourceNode.getData();
            if (field.isAttribute()) {
                Record parentRecord = (Record) (Record) targetNode.getData();
                field.setParentRecord(parentRecord);
                field.setRecordType(parentRecord.getName());
                // Attributes are inserted at index 0, so they stay ahead of fields, groups and
                // nested records.
                retVal = new TreeItem((TreeItem) targetNode, 0, 0);
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            } else {
                // This follows the same rule as for comments. A Field dropped on a top-level
                // Record with no default answer always goes inside that Record.
                if (!(targetNode.getParentItem() == null) && !(targetNode.getParentItem().getData() instanceof String)) {  // Can't place field directly after root?
                    if (noDefaultAnswer) {
                        MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
                        box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_REC_OR_DIRECTLY_AFTER"));
                        box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                        result = box.open();
                    }
                }
                if (result == SWT.YES) {   //Between attributes & fields
                    Record parentRecord = (Record) (Record) targetNode.getData();
                    field.setParentRecord(parentRecord);
                    field.setRecordType(parentRecord.getName());
                    retVal = new TreeItem((TreeItem) targetNode, 0, getFirstNonAttributeIndex(targetNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                } else if (result == SWT.NO) {
                    Record parentRecord = (Record) (Record) targetNode.getParentItem().getData();
                    field.setParentRecord(parentRecord);
                    field.setRecordType(parentRecord.getName());
                    TreeItem grandparentNode = targetNode.getParentItem();
                    retVal = new TreeItem((TreeItem) grandparentNode, 0, getNextIndex(targetNode, grandparentNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }
                } else if (result == SWT.CANCEL) {
                    throw new Exception("User cancelled");
                }
            }
        }
        // Every branch that does not throw sets retVal, so the new item is scrolled into view and
        // selected. The returned result tells the caller which choice was made, so it can be
        // reused as a default answer for further items.
        tree.showItem(retVal);
        tree.setSelection(new TreeItem[]{retVal});
        return result;
    }

    //Inserts the source node when it is dropped onto a Field, turning the target Field into an XML Record where needed
    private static int insertTreeItemField(TreeItemHolder sourceNode, TreeItem targetNode, int defaultAnswer, Tree tree) throws Exception {
        TreeItem retVal = null;
        Object data = sourceNode.getData();
        int result = SWT.YES;
        boolean noDefaultAnswer = true;
        // A default answer of YES or NO skips the confirmation dialog and is used as the result.
        // Any other value keeps YES and leaves the question to the dialog.
        if (defaultAnswer == SWT.YES || defaultAnswer == SWT.NO) {
            noDefaultAnswer = false;
            result = defaultAnswer;
        }
        Field targetField = (Field) targetNode.getData();
        // Dropping onto an attribute never nests anything. Attributes go after the target
        // attribute, and other items go after the attribute block of the enclosing record.
        if (targetField.isAttribute()) { //Field to be dropped on is an attribute
            boolean sourceWasAttribute = false;
            if (sourceNode.getData() instanceof Field) {
                Field sourceField = (Field) sourceNode.getData();
                if (sourceField.isAttribute()) {
                    Record parentRecord = (Record) (Record) targetNode.getParentItem().getData();
                    sourceField.setParentRecord(parentRecord);
                    sourceField.setRecordType(parentRecord.getName());
                    sourceWasAttribute = true;

                    TreeItem grandparentNode = targetNode.getParentItem();
                    retVal = new TreeItem((TreeItem) grandparentNode, 0, getNextIndex(targetNode, grandparentNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                }
                if (!sourceWasAttribute) {
                    TreeItem grandparentNode = targetNode.getParentItem();
                    // A non-attribute Field dropped on an attribute is placed at the first
                    // non-attribute slot of the parent, so it cannot land among the attributes.
                    retVal = new TreeItem((TreeItem) grandparentNode, 0, getFirstNonAttributeIndex(grandparentNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                }
            } else if (sourceNode.getData() instanceof CommentItem) {
                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem((TreeItem) grandparentNode, 0, getNextIndex(targetNode, grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }

            }
        } else if (sourceNode.getData() instanceof FieldGroup) {
            // The count covers field groups already above the target. proposedFGCount counts the
            // groups inside the dropped subtree. For example, one enclosing group plus a dropped
            // group holding one more gives 1 + 2 = 3, which exceeds the multi-delimiter limit of
            // 2.
            int currentFGCount = Utils.getFieldGroupCountForLineage(targetNode);
            int proposedFGCount = Utils.getFieldGroupCountForChildren(sourceNode);

            // EDI allows only one level of field group, so any group already in the target's
            // lineage refuses the drop before any tree item is created.
            if (isEDI() && (Utils.getFieldGroupCountForLineage(targetNode) > 0)) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_ONE"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                // Throwing here aborts the whole insert, and the message box has already told the
                // user why. Callers treat the exception as a refused drop.
                throw new Exception("Cannot place here");
            }
            if (isMultiDelimiter() && (currentFGCount + proposedFGCount) > 2) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_TWO"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                throw new Exception("Cannot place here");
            }

            TreeItem parentNode = targetNode.getParentItem();
            if (isXML()) {
                retVal = new TreeItem((TreeItem) parentNode, 0, 0);  //Place FIRST?
            } else {
                retVal = new TreeItem((TreeItem) parentNode, 0, getNextIndex(targetNode, parentNode));
            }
            retVal.setText(data.toString());
            retVal.setData(data);
            setIcon(data, retVal);
            if (sourceNode.getItemCount() > 0) {
                recurseChildren(sourceNode, retVal);
            }  //recursively add any Node data children

        } else if (sourceNode.getData() instanceof Record) {
            if (isXML()) {
                if (noDefaultAnswer) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_ELEM_INSIDE_CURR_ELEM_OR_DIRECTLY_AFTER"));
                    box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                    result = box.open();
                }
                if (result == SWT.YES) {
                    // Turn the target Field into a Record
                    Record newRecord = toXmlRecord(targetField, null);
                    // The target tree item keeps its position but now holds a Record built from
                    // the target Field. This lets the dropped element become its first child, and
                    // later drops onto this node are handled as drops onto a Record.
                    targetNode.setData(newRecord);
                    retVal = new TreeItem((TreeItem) targetNode, 0, 0);  //Place FIRST...
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                } else if (result == SWT.NO) {
                    TreeItem grandparentNode = targetNode.getParentItem();
                    retVal = new TreeItem((TreeItem) grandparentNode, 0, getNextIndex(targetNode, grandparentNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                } else if (result == SWT.CANCEL) {
                    throw new Exception("User cancelled");
                }
            } else if (isJSON()) {
                // A Record dropped on a JSON field always becomes the next sibling of that field,
                // without asking.
                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem((TreeItem) grandparentNode, 0, getNextIndex(targetNode, grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            } else {
                // Can't place on a field group!
                if (Utils.getFieldGroupCountForLineage(targetNode) > 0) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_OBJ_HERE"));
                    box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                    box.open();
                    throw new Exception("Cannot place here");
                }
                TreeItem grandparentNode = targetNode.getParentItem();
                // The Record becomes a child of the target Field's parent record, inserted at the
                // first record index, so it follows all fields of that parent.
                retVal = new TreeItem((TreeItem) grandparentNode, 0, getFirstRecordIndex(grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                Record sourceRecord = (Record) sourceNode.getData();
                Record targetRecord = (Record) grandparentNode.getData();
                sourceRecord.setParentRecord(targetRecord);
                remapRecordConditions(sourceRecord, targetRecord.getRecordType());
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            }

        } else if (sourceNode.getData() instanceof CommentItem) {
            TreeItem grandparentNode = targetNode.getParentItem();
            retVal = new TreeItem((TreeItem) grandparentNode, 0, getNextIndex(targetNode, grandparentNode));
            retVal.setText(data.toString());
            retVal.setData(data);
            setIcon(data, retVal);
            if (sourceNode.getItemCount() > 0) {
                recurseChildren(sourceNode, retVal);
            }  //recursively add any Node data children

        } else if (sourceNode.getData() instanceof Field) {
            Field sourceField = (Field) sourceNode.getData();
            if (sourceField.isAttribute()) {
                // Turn the target Field into a Record
                Record newRecord = toXmlRecord(sourceField, null);
                // The target node's data is replaced by a Record built from the dropped attribute
                // Field, not from the target Field. The attribute is then added as the first child
                // of that node.
                targetNode.setData(newRecord);

                Record parentRecord = (Record) (Record) targetNode.getParentItem().getData();
                sourceField.setParentRecord(parentRecord);
                sourceField.setRecordType(parentRecord.getName());
                retVal = new TreeItem((TreeItem) targetNode, 0, 0);
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            } else if (isXML()) {
                if (noDefaultAnswer) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_ELEM_INSIDE_CURR_ELEM_OR_DIRECTLY_AFTER"));
                    box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                    result = box.open();
                }
                if (result == SWT.YES) {
                    // Turn the target Field into a Record
                    Record newRecord = toXmlRecord(targetField, null);
                    targetNode.setData(newRecord);
                    Record parentRecord = (Record) (Record) targetNode.getData();
                    sourceField.setParentRecord(parentRecord);
                    sourceField.setRecordType(parentRecord.getName());

                    retVal = new TreeItem((TreeItem) targetNode, 0, 0);  //Place FIRST
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                } else if (result == SWT.NO) {
                    // The parent is taken from the target Field's own parent record, not from the
                    // tree item above it. The new sibling shares the target's parent.
                    Record parentRecord = ((Field) targetNode.getData()).getParentRecord();
                    sourceField.setParentRecord(parentRecord);
                    sourceField.setRecordType(parentRecord.getName());
                    TreeItem grandparentNode = targetNode.getParentItem();
                    retVal = new TreeItem((TreeItem) grandparentNode, 0, getNextIndex(targetNode, grandparentNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                } else if (result == SWT.CANCEL) {
                    throw new Exception("User cancelled");
                }
            } else {
                Record parentRecord = (Record) (Record) targetNode.getParentItem().getData();
                sourceField.setParentRecord(parentRecord);
                sourceField.setRecordType(parentRecord.getName());

                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem((TreeItem) grandparentNode, 0, getNextIndex(targetNode, grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            }
        }
        tree.showItem(retVal);
        tree.setSelection(new TreeItem[]{retVal});
        // Unlike the other insert routines, this also calls showTreeItem(true) after selecting the
        // new item.
        showTreeItem(true);
        return result;

    }

    //Inserts the source node at the root; only Records may be placed there, and never for XML or JSON
    private static int insertTreeItemRoot(TreeItemHolder sourceNode, TreeItem targetNode, int defaultAnswer, Tree tree) throws Exception {
        TreeItem retVal = null;
        Object data = sourceNode.getData();
        int result = SWT.YES;
        if (defaultAnswer == SWT.YES || defaultAnswer == SWT.NO) {
            result = defaultAnswer;
        }
        // XML and JSON templates have a single root element, so nothing may be added directly at
        // the tree root.
        if (isXML() || isJSON()) {
            MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_OBJ_HERE"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            throw new Exception("Cannot place here");
        } else {
            if (data instanceof FieldGroup) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_FLD_GRP_HERE"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                throw new Exception("Cannot place here");
            } else if (data instanceof Record) {
                // Records at the root go after any existing non-record items, at
                // getFirstRecordIndex.
                retVal = new TreeItem((TreeItem) targetNode, 0, getFirstRecordIndex(targetNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                Record sourceRecord = (Record) data;
                // A Record at the root has no parent record. Its conditions are remapped against
                // "NONE" and, for a database template, its query links are cleared.
                sourceRecord.setParentRecord(null);  // Record moving up to root, remove parent
                remapRecordConditions(sourceRecord, "NONE");
                if (isDatabase()) {
                    sourceRecord.setQueryLinkList(null);
                }
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (sourceNode.getData() instanceof CommentItem) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_FLD_HERE"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                throw new Exception("Cannot place here");
            } else if (data instanceof Field) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_FLD_HERE"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                throw new Exception("Cannot place here");
            }


            // This is reached only when the source is a Record, or when the source is none of the
            // checked types, in which case retVal stays null.
            tree.showItem(retVal);
            tree.setSelection(new TreeItem[]{retVal});
            return result;
        }
    }


// *********************************************************************************************
// Insert (copy/paste) ROUTINES
// *********************************************************************************************

    //Drop a treeItem onto the tree. You are not allowed to drop a field or a fieldgroup onto the very top of the tree.
    public static int insertTreeItemFromAction(Tree tree, TreeItemHolder sourceNode, TreeItem targetNode, int defaultAnswer) throws Exception {
        // This result is overwritten by whichever insert routine runs. It is returned unchanged
        // only when the target data matches none of the checked types.
        int result = SWT.YES;
        if (defaultAnswer == SWT.YES || defaultAnswer == SWT.NO) {
            result = defaultAnswer;
        }

        // The root item is the only node whose data is a String, so this check must come before
        // the type checks below. Record is tested before Field, and each target type has its own
        // placement rules.
        if (targetNode.getData() instanceof String) {
            result = insertTreeItemRoot(sourceNode, targetNode, defaultAnswer, tree);
        } else if (targetNode.getData() instanceof CommentItem) {
            result = insertTreeItemComment(sourceNode, targetNode, defaultAnswer, tree);
        } else if (targetNode.getData() instanceof FieldGroup) {
            result = insertTreeItemFieldGroup(sourceNode, targetNode, defaultAnswer, tree);
        } else if (targetNode.getData() instanceof Record) {
            result = insertTreeItemRecord(sourceNode, targetNode, defaultAnswer, tree);
        } else if (targetNode.getData() instanceof Field) {
            result = insertTreeItemField(sourceNode, targetNode, defaultAnswer, tree);
        }
        // After an EDI insert, field groups nested at a second level are pruned from the whole
        // tree, which enforces the one-group limit.
        if (isEDI()) {
            deleteSecondLevelFieldGroup(tree.getItems());
        }  //Prune filed groups
        return result;

    }


}
