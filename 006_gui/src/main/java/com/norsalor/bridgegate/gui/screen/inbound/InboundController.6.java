package com.norsalor.bridgegate.gui.screen.inbound;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.EditRule;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.QueryLink;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.CustomMessageBox3;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.controller.TemplateController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The controller class for the inbound screen.
 */
public class InboundController extends TemplateController {

  public static InboundScreenBase selectedItemScreen;

  public static TreeItem selectedRecordTreeItem;

    /**
   * Creates a new FieldGroup.
   */
  public static void createNewFieldGroup() {
    ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    InboundSash inboundSash = (InboundSash) currentSash;
    Tree inboundTree = inboundSash.workflowNavigatorTree;
    // Both the navigator tree and the tab tree must have a selection: the first means a template
    // is open, the second picks where the group goes.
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
    FieldGroup fieldGroup = new FieldGroup();
    // String data marks placeholder items, which can hold no field group, so only a message is
    // shown.
    if (item.getData() instanceof String) {
      MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      box.setMessage(LocalizedText.getLocalizedString("BOX_CANNOT_PLACE_FLD_GRP_HERE_MUST_BE_ADDED_TO_REC"));
      box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
      box.open();
    } else if (item.getData() instanceof FieldGroup) {
      // The name is derived from the selected group first; the EDI branch below may replace it
      // with a name derived from the parent record.
      String newFieldName = createNewFieldGroupName(item);
      fieldGroup.setName(newFieldName);
      TreeItem newItem = null;
      if (isEDI()) {
        TreeItem parentItem = item.getParentItem();
        if (parentItem != null && parentItem.getData() instanceof Record) {
          newFieldName = createNewFieldGroupName(parentItem);
          fieldGroup.setName(newFieldName);
          fieldGroup.setParentRecord((Record) parentItem.getData());
        } else {
          fieldGroup.setName(LocalizedText.getLocalizedString("UNNAMED"));
        }
        // In EDI, a new group is always placed as a sibling of the selected group, right after it,
        // and named after the parent record rather than the selected group.
        newItem = new TreeItem(item.getParentItem(), SWT.NULL, getNextIndex(item, item.getParentItem()));
      } else if (isNCPDP()) {
        newItem = new TreeItem(item, SWT.NULL, 0);
      } else {
        // Outside EDI and NCPDP, a group is nested inside the selected group while its lineage
        // holds fewer than two field groups; from then on it is added as a sibling at the selected
        // tree index instead, which limits nesting depth.
        if (Utils.getFieldGroupCountForLineage(item) < 2) {
          newItem = new TreeItem(item, SWT.NULL, 0);
        } else {
          newItem = new TreeItem(item.getParentItem(), SWT.NULL, Utils.getSelectedTreeIndex(selectedTree));
        }
      }
      newItem.setText(fieldGroup.toString());
      newItem.setData(fieldGroup);
      // This runs for every FieldGroup branch and casts the selected item's data, which is a
      // FieldGroup here, to Record; it overrides any parent record set in the EDI branch.
      fieldGroup.setParentRecord((Record) item.getData());
      newItem.setImage(ImageManager.imgFieldGroup16);
      selectedTree.setSelection(new TreeItem[] {newItem});
      showTreeItem(false);
    } else if (item.getData() instanceof Record) {
      String newFieldName = createNewFieldGroupName(item);
      fieldGroup.setName(newFieldName);
      TreeItem newItem = new TreeItem(item, SWT.NULL, 0);
      newItem.setText(fieldGroup.toString());
      newItem.setData(fieldGroup);
      fieldGroup.setParentRecord((Record) item.getData());
      newItem.setImage(ImageManager.imgFieldGroup16);
      selectedTree.setSelection(new TreeItem[] {newItem});
      showTreeItem(false);
    } else if (item.getData() instanceof Field) {
      TreeItem parentItem = item.getParentItem();
      if (parentItem != null && parentItem.getData() instanceof Record) {
        String newFieldName = createNewFieldGroupName(parentItem);
        fieldGroup.setName(newFieldName);
        fieldGroup.setParentRecord((Record) parentItem.getData());
      } else {
        fieldGroup.setName(LocalizedText.getLocalizedString("UNNAMED"));
      }
      // A group added from a field goes next to that field under the same parent; without a Record
      // parent it is named from the localized "UNNAMED" text and gets no parent record.
      TreeItem newItem = new TreeItem(item.getParentItem(), SWT.NULL, getNextIndex(item, item.getParentItem()));
      newItem.setText(fieldGroup.toString());
      newItem.setData(fieldGroup);
      newItem.setImage(ImageManager.imgFieldGroup16);
      selectedTree.setSelection(new TreeItem[] {newItem});
      showTreeItem(false);
    }
  }

  /**
   * Deletes an item from the inbound tree.
   */
  public static void deleteItem() {
    ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    InboundSash inboundSash = (InboundSash) currentSash;
    TreeItem pItem = null;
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
      box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_ITEM_TO_DEL"));
      box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
      box.open();
      return;
    }
    selectedTree.indexOf(items[0]);
    if (items.length == 0) {
      MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_ITEM_TO_DEL"));
      box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
      box.open();
      return;
    }
    TreeItem testForRoot = items[0];
    // Deletion is refused only for a root item of the body tree, except a top-level JSON record;
    // on the header or trailer tab even a root item may be deleted after confirmation.
    if ((testForRoot.getParentItem() != null && (!isJSON() || !isTopLevelRecord(testForRoot)))
        || isHeader() || isTrailer())
    {
      String message = "";
      for (int i = 0; i < items.length; i++) {
        TreeItem item = items[i];
        message += "[" + item.getData() + "]\n";
      }
      CustomMessageBox3 box = new CustomMessageBox3(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO, ImageManager.imgMessageBoxInfoIcon32);
      box.setMessageCaption(LocalizedText.getLocalizedString("BOX_SURE_YOU_WANT_TO_DEL"));
      box.setMessage(message);
      box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
      int result = box.open();
      if (result == SWT.YES) {
        // Deleting a root header or trailer item also drops the matching record type key from the
        // template header, so the template no longer names a record that has no tree item.
        if (testForRoot.getParentItem() == null) {
          if (isHeader()) {
            InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
            itMaint.getTemplateHeader().remove("HEADER_RECORD_TYPE");
          } else if (isTrailer()) {
            InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
            itMaint.getTemplateHeader().remove("TRAILER_RECORD_TYPE");
          }
        }
        for (int i = 0; i < items.length; i++) {
          TreeItem item = items[i];
          // Each call receives the item returned by the previous one, and the last value decides
          // what gets selected afterwards; if every call returns null, the first remaining root
          // item is selected.
          pItem = deleteCurrentItem(item, pItem);
        }
        if (selectedTree.getItemCount() > 0) {
          selectedTree.setSelection(new TreeItem[] {selectedTree.getParentItem()});
          // With no returned item, selection falls back to the first root item; this branch is
          // reached only when the tree still has items, so index 0 exists.
          if (pItem == null) {
            selectedTree.setSelection(new TreeItem[] {selectedTree.getItems()[0]});
          } else {
            selectedTree.setSelection(pItem);
          }
        }
        showTreeItem(false);
      }
    } else {
      MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      box.setMessage(LocalizedText.getLocalizedString("BOX_CANNOT_DEL_TOP_LEVEL_ITEM"));
      box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
      box.open();
    }
  }

  /**
   * @return selected tree
   */
  public static Tree getCurrentTree() {
    ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    InboundSash inboundSash = (InboundSash) currentSash;
    TabFolder tabFolder = inboundSash.tabFolder;
    int i = tabFolder.getSelectionIndex();
    // Tab order is fixed as header, body, trailer; any other tab index, or no selection (-1),
    // yields null and callers must check for it.
    if (i == 0) {
      return inboundSash.headerTree;
    } else if (i == 1) {
      return inboundSash.bodyTree;
    } else if (i == 2) {
      return inboundSash.trailerTree;
    }
    return null;
  }

  /**
   * Shows the selected tree item's screen.
   *
   * @param forceRefresh forces the screen to be rebuilt even if the same
   *          selection is made
   */
  public static void showTreeItem(boolean forceRefresh) {
    try {
      Tree tree = getCurrentTree();
      if (tree == null) {
        return;
      }
      TreeItem[] items = tree.getSelection();
      if (items.length > 0) {
        TreeItem item = items[0];
        if (!forceRefresh) {
          // Reselecting the item already shown does nothing unless a refresh is forced, which
          // avoids disposing and rebuilding an identical screen.
          if (selectedRecordTreeItem != null && item == selectedRecordTreeItem) {
            return;
          }
        }
        // The item is remembered before the placeholder check, so clicking the placeholder again
        // also returns early.
        selectedRecordTreeItem = item;
        if (item.getText().equals(LocalizedText.getLocalizedString("TXT_NO_IN_TEM_SEL"))) {
          return;
        }
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;
        SashForm centerSash = inboundSash.centerSash;
        removeAllControls(centerSash);
        Object data = selectedRecordTreeItem.getData();
        // Checks run in order: help and comments first, then database and SalesForce templates,
        // whose Record and Field data get their own screens ahead of the format-specific ones.
        if (data instanceof String) {
          showHelpScreen();
        } else if (data instanceof CommentItem) {
          selectedItemScreen = new CommentScreen(tree, item, centerSash);
        } else if (isDatabase()) {
          if (data instanceof Record) {
            selectedItemScreen = new RecordDatabaseScreen(tree, item, centerSash);
          } else if (data instanceof Field) {
            selectedItemScreen = new FieldDatabaseScreen(centerSash);
          }
        } else if (isSalesForce()) {
          if (data instanceof Record) {
            selectedItemScreen = new RecordSalesForceScreen(tree, item, centerSash);
          } else if (data instanceof Field) {
            selectedItemScreen = new FieldSalesForceScreen(tree, item, centerSash);
          }
        } else if (data instanceof FieldGroup) {
          // The FieldGroup data is passed where a Record is declared; this relies on FieldGroup
          // being assignable to Record.
          selectedItemScreen = new RecordFieldGroupScreen((Record) data, centerSash);
        } else if (data instanceof Record) {
          if (isXML()) {
            selectedItemScreen = new ElementScreen(tree, item, centerSash);
          } else if (isJSON()) {
            selectedItemScreen = new JSONObjectScreen(tree, item, centerSash);
          } else {
            selectedItemScreen = new RecordScreen((Record) data, centerSash);
          }
        } else if (data instanceof Field) {
          if (isXML()) {
            Field field = (Field) data;
            if (field.isAttribute()) {
              selectedItemScreen = new AttributeScreen(tree, item, centerSash);
            } else {
              selectedItemScreen = new ElementScreen(tree, item, centerSash);
            }
          } else {
            selectedItemScreen = new FieldScreen(tree, item, centerSash);
          }
        }
        // Group-by properties are refilled after every screen change; root element properties only
        // for streaming templates.
        inboundSash.templatePropertiesScreen.populateGroupByProperties();
        if (isStreaming()) {
          inboundSash.templatePropertiesScreen.populateRootElementProperties();
        }
        centerSash.layout(true);
      } else {
        showHelpScreen();
      }
    } catch (Throwable t) {
      new ExceptionScreen(t);
    }
  }

  /**
   * Shows the help/information screen.
   */
  public static void showHelpScreen() {
    ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    InboundSash inboundSash = (InboundSash) currentSash;
    SashForm centerSash = inboundSash.centerSash;
    removeAllControls(centerSash);
    ViewForm viewForm = new ViewForm(centerSash, SWT.NULL);
    viewForm.marginHeight = 5;
    Composite leftComposite = new Composite(viewForm, SWT.NULL);
    leftComposite.setLayout(new FormLayout());

    Label lblIcon = new Label(leftComposite, SWT.LEFT);
    lblIcon.setImage(ImageManager.imgHelpIcon16);
    Label lblCaption = new Label(leftComposite, SWT.LEFT);
    lblCaption.setText(LocalizedText.getLocalizedString("LBL_HELP"));

    viewForm.setTopLeft(leftComposite);

    FormData data = new FormData();
    data.top = new FormAttachment(0, 0);
    data.left = new FormAttachment(0, 2);
    lblIcon.setLayoutData(data);

    data = new FormData();
    data.top = new FormAttachment(0, 2);
    data.left = new FormAttachment(lblIcon, 5);
    lblCaption.setLayoutData(data);

    File file = new File(".");
    // The help page path is built relative to the working directory, one level up, under the
    // session's resource path.
    String url = file.getAbsolutePath() + "/../docs/" + Session.getAttribute("RESOURCE_PATH") + "/Workbench/screens/inbound/index.html";
    Browser browser = Session.createHelpScreen(viewForm, url);
    viewForm.setContent(browser);
    centerSash.layout(true);
  }

   /**
   * Shows a document type screen.
   *
   * @param docName the name of the document file
   */
  public static void showDocumentScreen(String docName) {
    ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    InboundSash inboundSash = (InboundSash) currentSash;
    SashForm centerSash = inboundSash.centerSash;
    removeAllControls(centerSash);
    ViewForm viewForm = new ViewForm(centerSash, SWT.NULL);
    viewForm.marginHeight = 5;
    Composite leftComposite = new Composite(viewForm, SWT.NULL);
    leftComposite.setLayout(new FormLayout());
    Label lblIcon = new Label(leftComposite, SWT.LEFT);
    lblIcon.setImage(ImageManager.imgPage16);
    Label lblCaption = new Label(leftComposite, SWT.LEFT);
    // The caption shows only the text after the last dot of the document name, or the whole name
    // when it has no dot.
    lblCaption.setText(LocalizedText.getLocalizedString("LBL_DOCUMENT_TYPE") + ": " + docName.substring(docName.lastIndexOf(".") + 1));
    viewForm.setTopLeft(leftComposite);
    FormData data = new FormData();
    data.top = new FormAttachment(0, 0);
    data.left = new FormAttachment(0, 2);
    lblIcon.setLayoutData(data);
    data = new FormData();
    data.top = new FormAttachment(0, 2);
    data.left = new FormAttachment(lblIcon, 5);
    lblCaption.setLayoutData(data);
    String acctGroupFolder = (String) Session.getAttribute("ACCOUNT_NAME") + "/" + getSelectedWorkflowGroupName() + "/" +
      "inbound_templates";
    String url = BridgeGateController.getInstance().getAccountRootDir() + "/" + acctGroupFolder + "/" + docName;
    // The account root, account name, workflow group and template folder are joined with "/" and
    // then normalized by FileUtil.
    url = FileUtil.makePathConsistant(url);
    Browser browser = Session.createHelpScreen(viewForm, url);
    viewForm.setContent(browser);
    centerSash.layout(true);
  }

  /**
   * Clears all screens.
   *
   * @param inboundSash a <code>SashForm</code> for the inbound screen
   */
  private static void removeAllControls(SashForm inboundSash) {
    // Every child of the center sash is disposed before a new screen is built, so only one screen
    // is ever shown there.
    Control[] children = inboundSash.getChildren();
    for (int i = 0; i < children.length; i++) {
      Control c = children[i];
      if (c != null) {
        if (!c.isDisposed()) {
          c.dispose();
        }
      }
    }
    inboundSash.layout(true);
  }

  
  /**
   * Creat a new Record Edit Rule
   */
  public static void createNewRecordEditRule() {
    RecordScreen screen = (RecordScreen) selectedItemScreen;
    Tree fieldRuleTree = screen.fieldRuleTree;
    Menu condMenu = fieldRuleTree.getMenu();
    // Menu item 1 is enabled because the rule tree now holds at least one rule; deleting the last
    // rule disables it again.
    condMenu.getItem(1).setEnabled(true);
    EditRule rule = new EditRule();
    rule.setRuleType("FIELD_RULE");
    // The record is read from DataProvider rather than from the screen, so the tree selection must
    // still match the screen shown.
    Record record = (Record) DataProvider.getSelectedItem();
    record.addRule(rule);
    TreeItem item = new TreeItem(fieldRuleTree, SWT.NULL);
    item.setText(LocalizedText.getLocalizedString("TXT_INKNOWN_RULE_TYPE"));
    item.setData(rule);
    item.setImage(ImageManager.imgEditRule16);
    fieldRuleTree.setSelection(new TreeItem[] { item });
    screen.selectEditRule();
  }

  /**
   * Creat a new RecordFieldGroup Edit Rule
   */
  public static void createNewRecordFieldGroupEditRule() {
    RecordFieldGroupScreen screen = (RecordFieldGroupScreen) selectedItemScreen;
    Tree fieldRuleTree = screen.fieldRuleTree;
    Menu condMenu = fieldRuleTree.getMenu();
    condMenu.getItem(1).setEnabled(true);
    FieldGroup record = (FieldGroup) DataProvider.getSelectedItem();
    EditRule rule = addEditRuleInList(record);
    TreeItem item = new TreeItem(fieldRuleTree, SWT.NULL);
    item.setText(LocalizedText.getLocalizedString("TXT_INKNOWN_RULE_TYPE"));
    item.setData(rule);
    item.setImage(ImageManager.imgEditRule16);
    fieldRuleTree.setSelection(new TreeItem[] { item });
    screen.selectEditRule();
  }
  
  /**
   * Add a Edit Rule in List and return the Edit Rule object
   * @param record FieldGroup object to which the Edit Rule needs to be added
   * @return EditRule object added
   */
  public static EditRule addEditRuleInList(FieldGroup record) {
    EditRule rule = new EditRule();
    rule.setRuleType("FIELD_RULE");
    // The rule is added first, then the list is created if still null; a rule added while the list
    // was null is not in the new list.
    record.addRule(rule);
    ArrayList<EditRule> rules = record.getEditRuleList();
    if (rules == null) {
      rules = new ArrayList<EditRule>();
      record.setEditRuleList(rules);
    }
    return rule;
  }
  
  /**
   * Deletes the selected dynamic clause value.
   */
  public static void deleteSelectedDynamicClauseValue() {
    RecordDatabaseScreen screen = (RecordDatabaseScreen) selectedItemScreen;
    Tree dynamicClauseTree = screen.dynamicClauseTree;
    ArrayList clauseFieldList = screen.clauseFieldList;
    TreeItem[] items = dynamicClauseTree.getSelection();
    if (items.length == 0) {
      MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_DYNAMIC_CALUSE_TO_DEL"));
      box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
      box.open();
      return;
    }
    TreeItem item = items[0];
    Field field = (Field) item.getData();
    // The field is removed from the screen's clause list before its tree item is disposed, keeping
    // the list and the tree in step.
    clauseFieldList.remove(field);
    item.dispose();
    if (dynamicClauseTree.getItemCount() > 0) {
      items = dynamicClauseTree.getItems();
      // After a delete, the first remaining item is selected so the detail pane always shows an
      // existing entry.
      dynamicClauseTree.setSelection(new TreeItem[] { items[0] });
    }
    screen.selectDynamicClauseValue();
  }
    
  /**
   * Deletes the selected sub query link.
   */
  public static void deleteSelectedSubQueryLink() {
    RecordDatabaseScreen screen = (RecordDatabaseScreen) selectedItemScreen;
    Tree subQueryTree = screen.subQueryTree;
    ArrayList queryLinks = screen.queryLinks;
    TreeItem[] items = subQueryTree.getSelection();
    if (items.length == 0) {
      MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      // This reuses the dynamic clause message key for sub query links.
      box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_DYNAMIC_CALUSE_TO_DEL"));
      box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
      box.open();
      return;
    }
    TreeItem item = items[0];
    QueryLink ql = (QueryLink) item.getData();
    queryLinks.remove(ql);
    item.dispose();
    if (subQueryTree.getItemCount() > 0) {
      items = subQueryTree.getItems();
      subQueryTree.setSelection(new TreeItem[] { items[0] });
    }
    screen.selectSubQueryLink();
  }
    
  /**
   * Deletes the selected record edit rule.
   */
  public static void deleteSelectedRecordEditRule() {
    RecordScreen screen = (RecordScreen) selectedItemScreen;
    Tree fieldRuleTree = screen.fieldRuleTree;
    TreeItem[] items = fieldRuleTree.getSelection();
    if (items.length == 0) {
      MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_SIT_FLD_RULE_TO_DEL"));
      box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
      box.open();
      return;
    }
    TreeItem item = items[0];
    EditRule rule = (EditRule) item.getData();
    Record record = (Record) DataProvider.getSelectedItem();
    ArrayList rules = record.getEditRuleList();
    // Only the first selected rule is deleted even when several are selected.
    rules.remove(rule);
    item.dispose();
    // With no rules left, menu item 1 is disabled so it cannot act on an empty tree.
    if (fieldRuleTree.getItems().length <= 0) {
      Menu condMenu = fieldRuleTree.getMenu();
      condMenu.getItem(1).setEnabled(false);
    }
    screen.selectEditRule();
  }

}
