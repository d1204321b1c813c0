package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.ActionItem;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Properties and help screen for one ActionItem; edits are written straight into the action object
 * and mirrored onto the selected tree item in WorkflowController.
 */
public class ActionScreen extends WorkflowScreenBase {

    Shell shell;
    WorkflowItem selectedWfItem;
    public ViewForm handlerViewForm;
    Text txtName;
    Label  lblName, lblWfItem, lblAction, lblConcurrentItemsWarning, lblDesc, lblWfItemId;
    Combo cmbWfItem, cmbAction;
    Button chkDisableAction, btnLogNoWfItemDetails;
    TabFolder tabFolder;
    TabItem propertiesTab, descriptionTab;
    ActionItem action;
    ScrolledComposite scroller;
    ViewForm actionViewForm, fieldTypeViewForm;
    Composite centerComposite;



    /**********************************************************************
     * Builds the action screen tabs and its help pane.
     **********************************************************************/
    public ActionScreen(SashForm centerSash, ActionItem wfItem) {
        super();
        System.out.println("<ActionScreen> loading...");
        // The shell is read from the session and used as the parent of the error box and as the
        // source of system colors for the tree item.
        shell = (Shell) Session.getAttribute("SHELL");
        action = wfItem;
        selectedTreeItem = DataProvider.getSelectedTreeItem();

        createTabProperties(centerSash);

        // Create Help screen
        String registryKey = "/bridgegate/client/4.0/workflow/ActionScreen";
        Utils.createHelpScreen(centerSash, "/Workbench/screens/workflow/action.html", registryKey, true);
        // The help pane share is kept per registry key, with 35 as the default; with y = 35 the
        // weights are 65 for the tabs and 35 for help.
        int y = Utils.getHelpScreenPosition(registryKey, "35");
        centerSash.setWeights(new int[] {100-y, y});

    }

    /**********************************************************************
     * Name: createTabProperties
     * Description: attach tabs onto a new TabFolder in the sash that is passed in
     **********************************************************************/
    private void createTabProperties(SashForm sashForm) {
        // The tab folder must be created before the help screen so it takes the first sash slot,
        // matching the first weight.
        tabFolder = new TabFolder(sashForm, SWT.TOP);

        // Main Properties tab
        propertiesTab = new TabItem(tabFolder, SWT.NONE);
        propertiesTab.setText(LocalizedText.getLocalizedString("LBL_ACTION_PROP"));
        propertiesTab.setImage(ImageManager.imgViewerIcon24x16);
        createActionProperties();
        // This populates a second time after the one at the end of createActionProperties; it only
        // sets text and selections again, so the values stay the same.
        this.populateItemProperties();

        // Description tab
        descriptionTab = new TabItem(tabFolder, SWT.TOP);
        descriptionTab.setText(LocalizedText.getLocalizedString("TBL_DESCRIPTION"));

        // If Description field has data, set loaded icon in tabfolder.
        if ((WorkflowController.selectedWorkflowItem != null) && (WorkflowController.selectedWorkflowItem.getComments() != null) && (!WorkflowController.selectedWorkflowItem.getComments().isEmpty())) {
            descriptionTab.setImage(ImageManager.imgViewerIconWithDescr16);
        } else {
            descriptionTab.setImage(ImageManager.imgViewerIcon24x16);
        }

        // The description tab icon is chosen from the selected workflow item's comments, not from
        // this action's comments.
        createActionDescription(tabFolder, descriptionTab);
    }


    /**********************************************************************
     * Name: createActionProperties
     * Description: builds the properties tab with the name, action type,
     * source Workflow Item and option controls of the action.
     **********************************************************************/
    private void createActionProperties() {

        // Minimum size 395 by 470 makes scroll bars show up before the controls get squeezed below
        // that.
        scroller = new ScrolledComposite(tabFolder, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        centerComposite = new Composite(scroller, SWT.NONE);
        FormLayout centerCompositeLayout = new FormLayout();
        centerComposite.setLayout(centerCompositeLayout);

        scroller.setContent(centerComposite);
        scroller.setExpandHorizontal (true);
        scroller.setExpandVertical (true);
        scroller.setMinWidth(395);
        scroller.setMinHeight(470);
        scroller.getVerticalBar().setPageIncrement(200);

        // Workflow Item Name
        lblName = new Label(centerComposite, SWT.NONE);
        lblName.setText(LocalizedText.getLocalizedString("LBL_NAME"));
        txtName = new Text(centerComposite, SWT.BORDER);
        // The name is only committed on focus loss, and only when isUniqueItemName accepts it; a
        // rejected name is put back to the stored one.
        txtName.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    // Bail if name isn't modified,  or if name isn't valid/unique.
                    if (!isUniqueItemName()) return;

                    // apply changes to item memory object
                    String name = txtName.getText();
                    action.setName(name);

                    // apply changes to visible item treeItem
                    WorkflowController.selectedWorkflowItemTreeItem.setText(name);

                }
                catch (Throwable t) { new ExceptionScreen(t); }
            }
        });

        // Workflow ID
        lblWfItemId = new Label(centerComposite, SWT.NONE);
        lblWfItemId.setText(LocalizedText.getLocalizedString("LBL_WFITEMID") + (this.action != null ? this.action.getId() : ""));

        // Action type label
        lblAction = new Label(centerComposite, SWT.NONE);
        lblAction.setText("Action:");
        // Action type combo
        cmbAction = new Combo(centerComposite, SWT.BORDER | SWT.READ_ONLY);
        // This fills the action combo and selects the stored action type before any listener is
        // attached, so no selection event handler runs yet.
        setActionCombo();
        cmbAction.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                try {
                    String source = cmbAction.getText( );
                    // The placeholder entries are not real action types and must never be stored
                    // as the action name.
                    if (source.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || source.equals(LocalizedText.getLocalizedString("SELECT"))) return;

                    // Set Action Type
                    action.setActionName(source);

                    // Show or hide the concurrent items warning for the new action type
                    setConcurrentItemsWarning();

                    // Update source Workflow Item selection
                    updateSourceWfItemSelection();

                    // If Description field has data, set loaded desc icon in tabfolder and in tree.
                    if ((WorkflowController.selectedWorkflowItem != null) && (WorkflowController.selectedWorkflowItem.getComments() != null) && (!WorkflowController.selectedWorkflowItem.getComments().isEmpty())) {
                        descriptionTab.setImage(ImageManager.imgViewerIconWithDescr16);
                        WorkflowController.selectedWorkflowItemTreeItem.setImage(ImageManager.imageMap.get(action.getWithDescrImagePath16()));
                    } else {
                        descriptionTab.setImage(ImageManager.imgViewerIcon24x16);
                        WorkflowController.selectedWorkflowItemTreeItem.setImage(ImageManager.imageMap.get(action.getImagePath24x16()));
                    }
                }
                catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });


        // Custom Workflow Item Name selection
        lblWfItem = new Label(centerComposite, SWT.NONE);
        lblWfItem.setText("Workflow Item:");
        cmbWfItem = new Combo(centerComposite, SWT.BORDER | SWT.READ_ONLY);
        cmbWfItem.setItems(WorkflowController.getAvailableCustomWFActionEnabledNames());
        // This must run after cmbAction is filled, since it reads the action combo's text to
        // decide whether the source combo is enabled.
        updateSourceWfItemSelection();
        cmbWfItem.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                try {
                    // The source name is cleared first, so choosing a placeholder leaves the
                    // action with no source item.
                    action.setSourceWfItemName(null);
                    String source = cmbWfItem.getText( );
                    if (source.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || source.equals(LocalizedText.getLocalizedString("SELECT"))) return;


                    setSourceWfItemSelection(source);   // Capture selection as Workflow Item object
                    // Refilling the combo also resets the tree item icon from the selected item's
                    // description state.
                    setActionCombo();                   // Refresh the action combo after selecting the source
                }
                catch (Throwable t) { new ExceptionScreen(t); }
            }
        });

        // Disable Action mode
        chkDisableAction = new Button(centerComposite, SWT.CHECK);
        chkDisableAction.setText("Disable Action");
        // The check box is inverted: checked means the action is disabled.
        chkDisableAction.setSelection(!action.isEnabled());
        chkDisableAction.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                action.setEnabled( !chkDisableAction.getSelection() );
                chkDisableAction();
            }

            // Gray text marks a disabled item in the tree; re-enabling restores black and the
            // plain action icon.
            private void chkDisableAction() {

                if (chkDisableAction.getSelection()) {

                    // Set Workflow Item name color
                    WorkflowController.selectedWorkflowItemTreeItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
                } else {

                    // Reset Workflow Item name color
                    WorkflowController.selectedWorkflowItemTreeItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_BLACK));

                    // Set the action icon
                    WorkflowController.selectedWorkflowItemTreeItem.setImage(ImageManager.imageMap.get(action.getImagePath24x16()));
                }
            }
        });

        // Do Not Log Workflow Item Details
        btnLogNoWfItemDetails = new Button(centerComposite, SWT.CHECK);
        btnLogNoWfItemDetails.setText(LocalizedText.getLocalizedString("LBL_LOG_NO_WFITEM_DETAILS"));
        // The check box is inverted: checked means workflow item details are not logged.
        btnLogNoWfItemDetails.setSelection(!action.isLogWfItemDetails());
        btnLogNoWfItemDetails.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                try {
                    action.setLogWfItemDetails( !btnLogNoWfItemDetails.getSelection() );
                } catch (Throwable t) { new ExceptionScreen(t); }
            }
        });

        // Informational warning about concurrent Workflow Items
        lblConcurrentItemsWarning = new Label(centerComposite, SWT.WRAP | SWT.LEFT);
        lblConcurrentItemsWarning.setText(LocalizedText.getLocalizedString("LBL_ACTIONITEM_CONCURRENT_WARN_EXISTING_ITEM"));
        // Visibility is set at build time and again on every action type change.
        setConcurrentItemsWarning();

        // Lay out the controls
        FormData data = new FormData();
        data.top = new FormAttachment(0, 10);
        data.left = new FormAttachment(0, 10);
        lblName.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(0, 10);
        data.left = new FormAttachment(0, 150);
        // The name field stops 80 pixels short of the right edge, leaving room for the ID label
        // attached to its right side.
        data.right = new FormAttachment(100, -80);
        txtName.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(0, 10);
        data.left = new FormAttachment(txtName, 10);
        lblWfItemId.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblName, 8);
        data.left = new FormAttachment(0, 150);
        btnLogNoWfItemDetails.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(btnLogNoWfItemDetails, 0);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, -10);
        chkDisableAction.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(chkDisableAction, 8);
        data.left = new FormAttachment(0, 10);
        lblAction.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(chkDisableAction, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, -10);
        cmbAction.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblAction, 10);
        data.left = new FormAttachment(0, 10);
        lblWfItem.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(lblAction, 10);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, -10);
        cmbWfItem.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(lblWfItem, 20);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);
        lblConcurrentItemsWarning.setLayoutData(data);

        // Populate the Fields of the Screen - This is done last since Fields and Items exist now.
        populateItemProperties();

        propertiesTab.setControl(scroller);
        centerComposite.layout(true);
    }


    /**********************************************************************
     * Name: createActionDescription
     * Description: line up the layout of the description field of
     * the currently selected item in the FormLayout of the composite of the tab.
     **********************************************************************/
    private void createActionDescription(TabFolder tabFolder, TabItem tabItem) {

        ScrolledComposite scroller = new ScrolledComposite(tabFolder, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        final Composite descriptionComposite = new Composite(scroller, SWT.NONE);
        FormLayout descriptionCompositeLayout = new FormLayout();
        descriptionComposite.setLayout(descriptionCompositeLayout);

        scroller.setContent(descriptionComposite);
        scroller.setExpandHorizontal (true);
        scroller.setExpandVertical (true);
        scroller.setMinWidth(300);
        scroller.setMinHeight(50);
        scroller.getVerticalBar().setPageIncrement(200);


        lblDesc = new Label(descriptionComposite, SWT.NONE);
        // The tab heading is built from the action name with a limit of 50, the same value the
        // label width of 500 is sized around.
        lblDesc.setText(WorkflowController.setDescriptionTabName(action.getName(), 50));

        final Text txtComments = new Text(descriptionComposite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        txtComments.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    action.setComments(txtComments.getText());

                    // If Description field has data, set loaded desc icon in tabfolder and in tree.
                    if ((txtComments.getText() != null) && (!txtComments.getText().isEmpty())) {
                        descriptionTab.setImage(ImageManager.imgViewerIconWithDescr16);
                        WorkflowController.selectedWorkflowItemTreeItem.setImage(ImageManager.imageMap.get(action.getWithDescrImagePath16()));
                    } else {
                        descriptionTab.setImage(ImageManager.imgViewerIcon24x16);
                        WorkflowController.selectedWorkflowItemTreeItem.setImage(ImageManager.imageMap.get(action.getImagePath24x16()));
                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });
        // A null description shows as an empty field, so saving it on focus loss stores an empty
        // string, not null.
        txtComments.setText((action.getComments() != null) ? action.getComments() : "");

        FormData data = new FormData();
        data.top = new FormAttachment(0, 10);
        data.left = new FormAttachment(0, 10);
        data.width = 500;
        lblDesc.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(lblDesc, 10);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);

        data.bottom = new FormAttachment(100, -10);
        data.height = 100;
        txtComments.setLayoutData(data);

        descriptionComposite.layout(true);
        tabItem.setControl(scroller);
    }

    /**********************************************************
     * Name: isUniqueItemName
     * Description: Check the name this ACTION is being set to.
     *              returns true if this is a modified, unique name.
     ***********************************************************/
    private boolean isUniqueItemName() {

        // Bail if name isn't modified.
        String newName = txtName.getText().trim();
        // This expects the action to already have a name; a null name here would throw, and that
        // is caught and shown by the focus listener.
        String oldName = action.getName().trim();
        if (newName == null || newName.length() == 0 || newName.equals(oldName)) {
            txtName.setText(oldName);
            return false;
        }

        if ( WorkflowController.doesWfItemExistByName(newName) ) {
            // A duplicate name gets a modal error box, and then the old name is restored.
            MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            box.setMessage(LocalizedText.getLocalizedString("BOX_WFITEM_NAMES_MUST_BE_UNIQUE"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            txtName.setText(oldName);
            return false;
        } else {

            // Put the trimmed name back into the field
            txtName.setText(newName);
            return true;
        }
    }

    /**********************************************************
     * Name: setSourceWfItemSelection & updateSourceWfItemSelection
     * Description: Set the source Workflow Item of the ActionItem
     **********************************************************/
    private void setSourceWfItemSelection(String dataSource) {

        // Capture selection as Workflow Item object
        WorkflowItem wfItem = WorkflowController.getWfItemByName(dataSource);
        if (wfItem == null) {
            action.setSourceWfItemName(null);
            cmbWfItem.setText(cmbWfItem.getItem(0));
            return;
        }

        // Set properties in memory object
        action.setSourceWfItemName(dataSource);
        action.setSourceWFItem(wfItem);
        action.setSourceWFItemID(wfItem.getId());

    }
    /**
     * The disabled branch selects index 0; the enabled branch shows the action's stored source,
     * or the first entry when there is none.
     */
    private void updateSourceWfItemSelection() {

        // If this is the ACTION that closes all Workflow Items or stops processing
        if (cmbAction.getText().equals(ActionItem.getLocalizedTypeFromActionType("ACTION_CLOSE_ALL")) || cmbAction.getText().equals(ActionItem.getLocalizedTypeFromActionType("ACTION_STOP_WORKFLOW_PROCESSING"))) {

            // Disable source WF Item selection combo
            cmbWfItem.setItems(new String[] {""});
            cmbWfItem.select(0);
            cmbWfItem.setEnabled(false);

        } else {
            cmbWfItem.setItems( WorkflowController.getAvailableCustomWFActionEnabledNames() );
            if (action.getSourceWfItemName() != null) cmbWfItem.setText(action.getSourceWfItemName());
            else cmbWfItem.select(0);
            cmbWfItem.setEnabled(true);
        }

    }

    /**********************************************************
     * Name: populateItemProperties
     * Description: populate the screen fields from this action item.
     **********************************************************/
    private void populateItemProperties() {

        // Set ACTION name in name field
        txtName.setText((action.getName() != null) ? action.getName() : "");

        // Bail out if there is no source Workflow Item saved for this action
        if (action.getSourceWfItemName() == null) return;
        cmbWfItem.setText(action.getSourceWfItemName());
        if (cmbWfItem.getText().equals(LocalizedText.getLocalizedString("SELECT")) || cmbWfItem.getText().equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || cmbWfItem.getText().equals("")) {
            cmbWfItem.select(0);
            cmbWfItem.setText(LocalizedText.getLocalizedString("SELECT"));
        }

        // Populate Workflow Item data
        chkDisableAction.setSelection(!"ENABLED".equals(WorkflowController.selectedWorkflow.getWorkflowState()) || !action.isEnabled());
        chkDisableAction.setEnabled("ENABLED".equals(WorkflowController.selectedWorkflow.getWorkflowState()));

        // Refresh the action selections once a source Workflow Item is selected
        String source = cmbWfItem.getText( );
        if (source.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || source.equals(LocalizedText.getLocalizedString("SELECT"))) return;
        setActionCombo();

    }

    /**
     * Rebuilds the list of action types and reselects the stored type; if that type is missing or
     * is a placeholder, it falls back to entry 0 labelled SELECT.
     */
    private void setActionCombo() {
        cmbAction.setItems(ActionItem.getLocalizedActionTypes());
        cmbAction.setText(action.getActionName());
        if (cmbAction.getText().equals(LocalizedText.getLocalizedString("SELECT")) || cmbAction.getText().equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || cmbAction.getText().equals("")) {
            cmbAction.select(0);
            cmbAction.setText(LocalizedText.getLocalizedString("SELECT"));
        }

        // If there is a Description, set the Loaded Desc icon in the tree.
        if ((WorkflowController.selectedWorkflowItem != null) && (WorkflowController.selectedWorkflowItem.getComments() != null) && (!WorkflowController.selectedWorkflowItem.getComments().isEmpty())) {
            WorkflowController.selectedWorkflowItemTreeItem.setImage(ImageManager.imageMap.get(action.getWithDescrImagePath16()));
        } else {
            WorkflowController.selectedWorkflowItemTreeItem.setImage(ImageManager.imageMap.get(action.getImagePath24x16()));
        }
    }

    /**********************************************************
     * Name: setConcurrentItemsWarning
     * Description: Shows the warning when this action closes all items and a
     * concurrent Workflow Item exists above it; hides it otherwise.
     **********************************************************/
    private void setConcurrentItemsWarning() {
        // The warning only appears for the close-all type and only when a concurrent item sits
        // above the selected item in the selected workflow; null controller state hides it.
        if (ActionItem.getLocalizedTypeFromActionType("ACTION_CLOSE_ALL").equals(action.getActionName()) && (WorkflowController.selectedWorkflow != null) && WorkflowController.selectedWorkflowItem != null && (WorkflowController.doesConcurrentWfItemExistAboveActionItem(WorkflowController.selectedWorkflow, WorkflowController.selectedWorkflowItem)) ) {
            lblConcurrentItemsWarning.setVisible(true);
        } else {
            lblConcurrentItemsWarning.setVisible(false);
        }
    }

}
