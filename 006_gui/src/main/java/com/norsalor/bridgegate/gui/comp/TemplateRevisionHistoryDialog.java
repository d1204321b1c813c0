/*
 * Shows the revision list for the one template selected in the transfer screen's server tree and
 * lets the user restore one revision over the local copy. All the work happens in the constructor:
 * it builds the template path, asks the servlet for the revision list, fills a three-column table
 * and then runs its own event loop, so construction blocks until the shell is disposed. A session
 * attribute holds the open instance, so a second construction only focuses the existing dialog.
 * Retrieve calls retrieveFile, which downloads the chosen revision, writes it to the local file,
 * drops cached copies, records the revision id and date in preferences and rebuilds the local
 * tree.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.screen.transfer.TransferController;
import com.norsalor.bridgegate.gui.screen.transfer.TransferSash;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.GeneralUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Displays a list of revision entries for a particular template. You may use
 * this dialog to retrieve a particular version of a template.
 * 
 */
public class TemplateRevisionHistoryDialog {

    /**
     * Modal shell owned by this dialog; every close path disposes it, and requestFocus uses it
     * when a second dialog is requested.
     */
    Shell shell;
    /**
     * One row per revision; column 0 holds the revision id that retrieveFile sends back to the
     * servlet.
     */
    Table table;
    /**
     * Account-relative template path with forward slashes, such as
     * "acme/inbound_templates/orders"; retrieveFile reuses it for the request, the local file path
     * and the preference node, and lowercases it near its end.
     */
    String selectedTemplate;
    /**
     * Account name read from the session; retrieveFile also puts it on the placeholder workflow
     * group.
     */
    String account;    
    /**
     * Shared controller; retrieveFile uses it for the account root directory and to reload the
     * workflow group map.
     */
    BridgeGateController bc = BridgeGateController.getInstance();

    public TemplateRevisionHistoryDialog() {
        // The current sash is cast straight to TransferSash, so this dialog expects to be opened
        // from the transfer screen.
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        TransferSash sash = (TransferSash) currentSash;
        Tree serverTree = sash.serverTree;
        TreeItem[] items = serverTree.getSelection();
        // With no selection or several selected items, the constructor returns without creating a
        // shell.
        if (items != null && items.length == 1) {
            account = (String) Session.getAttribute("ACCOUNT_NAME");
            // Joining the account with the tree path can produce a doubled slash when the tree
            // path starts with one, so the next line collapses "//" to "/".
            selectedTemplate = account + "/" + TransferController.constructPathForTreeItem(items[0]);
            selectedTemplate = GeneralUtil.replace(selectedTemplate, "//", "/");
            String templateData = null;
            try {
                ArrayList params = new ArrayList();
                params.add(selectedTemplate);
                // The request runs before the check for an already open dialog, so it is sent even
                // when the call only refocuses the existing one.
                ArrayList portalReturnValues = GUIServletConnection.sendRequest("_RRH", params);
                // templateData becomes "" only after the request returns; if it throws, it stays
                // null and populateTable adds no rows.
                templateData = "";
                // Only even-indexed reply elements are joined, so a reply [a, x, b, y] yields
                // "ab".
                for (int i = 0; i < portalReturnValues.size(); i = i + 2) {
                    templateData = templateData + (String) portalReturnValues.get(i);
                }
            } catch (Exception e) {
                new ExceptionScreen(e);
            }

            // Only one dialog per session: an existing instance is focused and this constructor
            // returns before building any widgets.
            if (Session.getAttribute("TemplateRevisionHistoryDialog") != null) {
                try {
                    TemplateRevisionHistoryDialog existingDialog = (TemplateRevisionHistoryDialog) Session.getAttribute("TemplateRevisionHistoryDialog");
                    existingDialog.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            Display display = (Display) Session.getAttribute("DISPLAY");
            // Registered before the shell opens, so a nested construction during this dialog's
            // event loop finds this instance.
            Session.setAttribute("TemplateRevisionHistoryDialog", this);

            // APPLICATION_MODAL blocks input to the other application windows while the dialog is
            // open.
            shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
            shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
            shell.setSize(600, 350);
            shell.setImage(ImageManager.imgApplicationIcon16);
            // The 600x350 shell is centred on the workbench by taking its width and height from
            // the shell's bounds.
            Rectangle rect = shell.getBounds();
            int x = XMLEditor.getCenterXofWorkbench(rect.width);
            int y = XMLEditor.getCenterYofWorkbench(rect.height);
            shell.setLocation(x, y);

            // Clears the session slot when the window is closed from its title bar, so the next
            // request opens a new dialog.
            shell.addShellListener(new ShellAdapter() {

                @Override
                public void shellClosed(ShellEvent e) {
                    Session.setAttribute("TemplateRevisionHistoryDialog", null);
                }
            });

            shell.addListener(SWT.Traverse, new Listener() {

                public void handleEvent(Event e) {
                    // Escape closes the dialog the same way Cancel does, clearing the session slot
                    // first.
                    if (e.detail == SWT.TRAVERSE_ESCAPE) {
                        Session.setAttribute("TemplateRevisionHistoryDialog", null);
                        shell.dispose();
                    }
                }
            });

            Label lblTitle = new Label(shell, SWT.NONE);
            lblTitle.setBackground(Session.getWhite());
            lblTitle.setFont(Session.getDialogTitleFont());
            lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_REVISION_HISTORY_TIT"));

            Label lblDescription = new Label(shell, SWT.NONE);
            lblDescription.setBackground(Session.getWhite());
            lblDescription.setFont(Session.getDialogDescriptionFont());
            lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_REVISION_HISTORY_DESC"));

            Label lblBlackLine = new Label(shell, SWT.NONE);
            lblBlackLine.setImage(ImageManager.imgBlackLine);

            Label lblBlueSwoosh = new Label(shell, SWT.NONE);
            lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);


            // MULTI allows several rows to be selected, but retrieveFile acts only on the first
            // selected row.
            table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
            table.setLinesVisible(true);
            table.setHeaderVisible(true);

            // Column order must match the indexes used in populateTable: 0 revision id, 1 user, 2
            // date.
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText("Revision Id");
            column.setWidth(75);

            column = new TableColumn(table, SWT.NONE);
            column.setText("User");
            column.setWidth(150);

            column = new TableColumn(table, SWT.NONE);
            column.setText("Date");
            column.setWidth(150);

            Button btnCancel = new Button(shell, SWT.PUSH);
            btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
            btnCancel.addListener(SWT.Selection, new Listener() {

                public void handleEvent(Event event) {
                    Session.setAttribute("TemplateRevisionHistoryDialog", null);
                    shell.dispose();
                }
            });

            Button btnRetrieve = new Button(shell, SWT.PUSH);
            btnRetrieve.setText(LocalizedText.getLocalizedString("BTN_RETRIEVE"));
            btnRetrieve.addListener(SWT.Selection, new Listener() {

                public void handleEvent(Event event) {
                    // The dialog closes only when retrieveFile returns true; on failure or with no
                    // row selected it stays open.
                    if (retrieveFile()) {
                        Session.setAttribute("TemplateRevisionHistoryDialog", null);
                        shell.dispose();
                    }
                }
            });

            // Blue swoosh 47 pixels wide at the top right; title and description stacked to its
            // left; black line under the swoosh; table filling down to 35 pixels above the bottom;
            // Cancel at the bottom right with Retrieve 10 pixels to its left.
            FormLayout form = new FormLayout();
            shell.setLayout(form);
            FormData data = new FormData();
            data.top = new FormAttachment(0, 0);
            data.left = new FormAttachment(100, -47);
            data.height = 40;
            lblBlueSwoosh.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(0, 0);
            data.left = new FormAttachment(0, 0);
            data.right = new FormAttachment(100, -47);
            data.height = 20;
            lblTitle.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblTitle, 0);
            data.left = new FormAttachment(0, 0);
            data.right = new FormAttachment(100, -47);
            data.height = 20;
            lblDescription.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblBlueSwoosh, 0);
            data.left = new FormAttachment(0, 0);
            data.right = new FormAttachment(100, 0);
            data.height = 5;
            lblBlackLine.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblBlackLine, 10);
            data.left = new FormAttachment(0, 10);
            data.right = new FormAttachment(100, -10);
            data.bottom = new FormAttachment(100, -35);
            table.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(100, -25);
            data.right = new FormAttachment(100, -10);
            data.height = 22;
            data.width = 100;
            btnCancel.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(100, -25);
            data.right = new FormAttachment(btnCancel, -10);
            data.height = 22;
            data.width = 100;
            btnRetrieve.setLayoutData(data);

            // Rows are added before the shell opens, so the table is complete when it first
            // appears.
            populateTable(templateData);

            // Enter activates Cancel, not Retrieve.
            shell.setDefaultButton(btnCancel);
            shell.open();

            // This loop keeps the constructor from returning until one of the close paths disposes
            // the shell.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        }
    }

    /**
     * Returns true after the selected revision has been written locally and the cache step for its
     * kind has run; returns false when no row is selected or an exception is thrown before a
     * branch sets retVal.
     */
    private boolean retrieveFile() {
        boolean retVal = false;
        TransferSash sash = null;
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        // Unlike the constructor, this checks the type, so progress messages are skipped rather
        // than failing when another sash is current.
        if (currentSash instanceof TransferSash) {
            sash = (TransferSash) currentSash;
        }
        // The "retrieving" status is shown even when no row is selected, and it is not replaced in
        // that case.
        StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING"));
        if (sash != null) {
            sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING") + selectedTemplate);
        }
        TableItem[] items = table.getSelection();
        if (items != null && items.length > 0) {
            TableItem item = items[0];
            String revId = item.getText(0);
            try {
                ArrayList params = new ArrayList();
                params.add(selectedTemplate);
                params.add(revId);
                String fileData = "";
                ArrayList portalReturnValues = GUIServletConnection.sendRequest("_RSR", params);
                // Same reply format as the history request: only even-indexed elements carry data.
                for (int i = 0; i < portalReturnValues.size(); i = i + 2) {
                    fileData = fileData + (String) portalReturnValues.get(i);
                }

                // The local file is the template path under the account root with ".xml" added,
                // and writing it overwrites the current copy.
                String absolutePathForFile = bc.getAccountRootDir() + File.separator + selectedTemplate + ".xml";

                BufferedWriter out = UnicodeSupport.createBufferWriter(new File(absolutePathForFile), "UTF-8");
                out.write(fileData);
                out.flush();
                out.close();

                // Splits at the last slash: "acme/inbound_templates/orders" gives the name
                // "orders" and the path "acme/inbound_templates".
                String templateName = selectedTemplate.substring(selectedTemplate.lastIndexOf("/") + 1);
                String path = selectedTemplate.substring(0, selectedTemplate.lastIndexOf("/"));
                // Matches "inbound_templates" anywhere in the path and tests it before
                // "outbound_templates"; any other path is handled as a workflow.
                if (path.indexOf("inbound_templates") != -1) {
                    InboundTemplateMaintenance itMaint = Session.getInboundTemplate(path, templateName + ".xml", 1);
                    // The cached template is removed from the save cache so the freshly written
                    // file is used rather than unsaved in-memory data.
                    Session.removeFromSaveCache(itMaint, true);
                    retVal = true;
                    StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    if (sash != null) {
                        sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    }
                } else if (path.indexOf("outbound_templates") != -1) {
                    OutboundTemplateMaintenance otMaint = Session.getOutboundTemplate(path, templateName + ".xml", true);
                    Session.removeFromSaveCache(otMaint, true);
                    retVal = true;
                    StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    if (sash != null) {
                        sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    }
                } else { // Workflow

                    // The workflow group is the last segment of the path: "acme/groupA" gives
                    // "groupA".
                    String wfGroup = GeneralUtil.replace(path, "//", "/");
                    wfGroup = wfGroup.substring(wfGroup.lastIndexOf("/") + 1);
                    // Placeholder group carrying only the account and the group name, for
                    // readTemplate and saveWorkflow.
                    WorkflowGroup dummyWFGroup = new WorkflowGroup();
                    dummyWFGroup.setAccountName(account);
                    dummyWFGroup.setName(wfGroup);

                    WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
                    // Re-reads the file just written; when it has legacy schedules, it is saved
                    // back through saveWorkflow.
                    Workflow tempWF = wftm.readTemplate(dummyWFGroup, absolutePathForFile);
                    if (tempWF.hasLegacySchedules()) {
                        wftm.saveWorkflow(dummyWFGroup, tempWF);
                    }

                    // The cached workflow is dropped before the group map is refreshed and
                    // reloaded, so the reload does not pick up the cached copy.
                    Workflow workflow = Session.getWorkflowFromCache(templateName, wfGroup, account);
                    Session.removeFromSaveCache(workflow, true);
                    bc.refreshWfGroupMap();
                    bc.loadWfGroupMap();
                    retVal = true;
                    StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    if (sash != null) {
                        sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    }
                }

                // Normalised after the file has been written, so the preference node uses a
                // lowercase, forward-slash key.
                selectedTemplate = selectedTemplate.toLowerCase().replace('\\', '/');
                selectedTemplate = GeneralUtil.replace(selectedTemplate, "//", "/");
                // "acme/inbound_templates/orders" becomes
                // "/bridgegate/acme/inbound_templates/orders.xml"; a leading slash is kept without
                // doubling.
                String node = selectedTemplate + ".xml";
                if (node.startsWith("/")) {
                    node = "/bridgegate" + node;
                } else {
                    node = "/bridgegate/" + node;
                }

                Preferences prefs = Preferences.of(node.toLowerCase());
                // "?" appears only in the log line, when no revision id was stored before.
                String oldRevisionId = prefs.get("REVISION_ID", "?");
                prefs.put("REVISION_ID", "" + revId);
                System.out.println("<TransferManager> Updating revision id from: " + oldRevisionId + " to : " + revId + " for node: " + node);

                // store a date value for this template
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
                // Date uses month abbreviation, day, year and 12-hour time with an AM/PM marker,
                // in the default locale.
                prefs.put("DATE", dateFormat.format(new Date()));

                // Rebuilds the local tree so it shows the retrieved file.
                TransferController.createLocalTree();
            } catch (Exception e) {
                // An exception raised after a branch has already set retVal still returns true, so
                // the dialog closes after the error screen is shown.
                StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_ERROR"));
                if (sash != null) {
                    sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_ERROR"));
                }
                new ExceptionScreen(e);
            }
        }
        return retVal;
    }

    /**
     * The history text is records separated by the record-separator character, each holding user,
     * date and revision id separated by the unit-separator character.
     */
    private void populateTable(String templateData) {
        // Null means the history request failed, and the table stays empty.
        if (templateData != null) {
            // StringTokenizer skips empty records, so adjacent record separators add no blank
            // rows.
            StringTokenizer tokenizer = new StringTokenizer(templateData, "\u001e");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                String[] splits = token.split("\u001f");
                String thisUser = "";
                String thisDate = "";
                String thisRevId = "";
                // Missing trailing fields stay empty: a record with only a user and a date gets an
                // empty revision id, and retrieveFile would then send that empty id.
                if (splits.length > 0) {
                    thisUser = splits[0];
                }
                if (splits.length > 1) {
                    thisDate = splits[1];
                }
                if (splits.length > 2) {
                    thisRevId = splits[2];
                }
                // Fields are stored in a different order from the columns: the revision id goes to
                // column 0, the user to column 1 and the date to column 2.
                TableItem item = new TableItem(table, SWT.NONE);
                item.setImage(0, ImageManager.imgRevisionHistory16);
                item.setText(0, thisRevId);
                item.setText(1, thisUser);
                item.setText(2, thisDate);
            }
        }
    }

    /**
     * Called on the existing instance when the constructor finds one already registered in the
     * session.
     */
    public void requestFocus() {
        shell.setFocus();
    }
}
