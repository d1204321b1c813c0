/*
 * Runs the last page of the new-template wizard. It asks for a template name, then creates an
 * inbound or outbound template file in the selected workflow group's folder from the source that
 * earlier pages stored in the shared props map: an empty skeleton, a copy, a DTD, XSD or XML
 * converter, a SEF file, EDI or HL7 repository entries, SQL, JSON or CSV data. The constructor
 * finds the group from the session's current sash, builds a modal shell and blocks in its own
 * event loop until the shell is disposed. Finish calls createTemplate, which checks the name and
 * dispatches on the TYPE entry to one creator method; most creators refuse a name that already
 * exists, write the file, show a result box and on success add and select a tree item under the
 * group node. Back saves the typed name into props and reopens the page that matches TYPE.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Clause;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.inbound.InboundController;
import com.norsalor.bridgegate.gui.screen.inbound.InboundSash;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundSash;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.importUtils.TemplateWizardConstants;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.ITemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.TemplateGenerator;
import com.norsalor.bridgegate.importUtils.dr.builder.in.EDIInTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.out.EDI997OutTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.out.EDIOutTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.csv.InboundCSVTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.csv.OutboundCSVTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7TemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.json.builder.InboundJsonTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.json.builder.OutboundJsonTemplateBuilder;
import com.norsalor.bridgegate.importUtils.xml.DTDToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.DTDToOutboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XMLToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XMLToOutboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XSDToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XSDToOutboundTemplate;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.sql.verifier.SQLBundle;
import com.norsalor.bridgegate.sql.verifier.SQLField;
import com.norsalor.bridgegate.sql.verifier.SQLVerifier;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class CreateNewTemplateWizardEnterName implements TemplateWizardConstants {
    /**
     * Modal window of this page. It stays null when the constructor returns early because nothing
     * is selected in the navigator. Every handler and creator uses it as the parent of its message
     * boxes, and a successful creation disposes it, which ends the constructor's event loop.
     */
    Shell shell;

    /**
     * Name entry. Most creators lower-case and trim its text, write the result back into the
     * field, and use it as the base of the template file name, so "Orders " becomes "orders.xml".
     */
    Text txtName;

    /**
     * Tree passed in by the caller. It is handed on to whichever wizard page Back opens, and it
     * receives the selection of each template item this page adds.
     */
    Tree workflowGroupNavigatorTree;

    /**
     * Group node under which each new template item is appended. It is taken from the navigator
     * selection in the constructor.
     */
    TreeItem parentItem;

    BridgeGateController bc = BridgeGateController.getInstance();

    ClientController client = ClientController.getInstance();

    /**
     * Account name read from the session. It is the first path segment below the account root
     * directory in every folder and relative location built here.
     */
    String accountName;

    /**
     * Text of the group node. It is the second path segment, between the account name and the
     * inbound_templates or outbound_templates folder.
     */
    String workflowGroupName;

    /**
     * Wizard state shared between pages. This page reads SCREEN_TYPE, TYPE, NAME, PATH and the
     * source-specific entries, and writes NAME back before going to the previous page. The FHIR
     * branch writes COPYFILE.
     */
    Map<String, Object> props;

    /**
     * True only when SCREEN_TYPE is exactly "INBOUND"; any other value, including a missing entry,
     * makes the page build outbound templates. It selects the shell title, the target folder, the
     * builder class and the tree icon.
     */
    boolean isInbound;

    /**
     * Display taken from the session. It is used to create the shell, to run the event loop and to
     * show the busy cursor during EDI repository generation.
     */
    Display display = (Display) Session.getAttribute("DISPLAY");

    /**
     * Check box read after an inbound EDI repository template is created. It gets layout data only
     * when the page is inbound and TYPE is EDI_STD.
     */
    Button btn997;

    /**
     * Check box read after an HL7 repository template is created. It gets layout data only when
     * the page is inbound and TYPE is the HL7 standard type.
     */
    Button btnAck;


    /**
     * Builds the page and returns only after the shell is disposed, because it runs the SWT
     * read-and-dispatch loop itself. When the current navigator has no selection, it shows an
     * error box and returns before any shell exists.
     */
    public CreateNewTemplateWizardEnterName(final Tree tr, final Map<String, Object> hm) {
        workflowGroupNavigatorTree = tr;
        props = hm;
        // The comparison starts from the literal, so a missing SCREEN_TYPE simply yields outbound
        // rather than throwing.
        if ("INBOUND".equals(props.get("SCREEN_TYPE"))) {
            isInbound = true;
        } else {


            isInbound = false;
        }

        this.accountName = (String) Session.getAttribute("ACCOUNT_NAME");

        // The current sash is treated as an InboundSash when it is one, and otherwise cast to
        // OutboundSash. Only its navigator selection is used, and only the first selected item
        // counts.
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");

        TreeItem[] items;
        if (currentSash instanceof InboundSash) {
            InboundSash sash = (InboundSash) currentSash;
            Tree inboundTree = sash.workflowNavigatorTree;
            items = inboundTree.getSelection();
        } else {
            OutboundSash sash = (OutboundSash) currentSash;
            Tree outboundTree = sash.workflowNavigatorTree;
            items = outboundTree.getSelection();
        }

        if (items.length > 0) {
            TreeItem item = items[0];
            // A node whose data is inbound_templates or outbound_templates is the group node
            // itself, so its text is the group name. Any other node, such as a template under the
            // group, defers to its parent node.
            if ("inbound_templates".equals(item.getData())) {
                workflowGroupName = item.getText();
                parentItem = item;

            } else if ("outbound_templates".equals(item.getData())) {
                workflowGroupName = item.getText();
                parentItem = item;

            } else {
                parentItem = item.getParentItem();
                workflowGroupName = parentItem.getText();
            }
        } else {
            // shell is still null here, so the box uses the navigator tree's shell as its parent,
            // and the constructor returns before any wizard window is built.
            MessageBox box = new MessageBox(workflowGroupNavigatorTree.getShell(), SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_NO_WF_GROUPS_CREATED__CREATE_ONE_FIRST"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return;
        }
        // Open up the wizard
        shell = new Shell(display, SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
        if (isInbound) {
            shell.setText(LocalizedText.getLocalizedString("TIT_NEW_IN_TEM_WIZ"));
        } else {
            shell.setText(LocalizedText.getLocalizedString("TIT_NEW_OUT_TEM_WIZ"));
        }

        // The fixed size is applied first so that the centring branch below has a width and height
        // to centre. A remembered wizard rectangle replaces both the size and the position.
        shell.setSize(495, 495);
        shell.setImage(ImageManager.imgApplicationIcon16);

        if (ClientController.getWizardLocation() != null) {
            Rectangle rect = ClientController.getWizardLocation();
            shell.setBounds(rect);
        } else {
            Rectangle rect = shell.getBounds();
            int x = XMLEditor.getCenterXofWorkbench(rect.width);
            int y = XMLEditor.getCenterYofWorkbench(rect.height);
            shell.setLocation(x, y);
        }

        // Storing the bounds on close lets the next wizard window open where this one was. Back,
        // Finish and Cancel store them as well before they dispose the shell.
        shell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) { // if user "x"s out, set their current location
                Rectangle rect = shell.getBounds();

                ClientController.setWizardLocation(rect);
            }
        });


        // Escape disposes the shell straight away, which also ends the constructor's event loop.
        shell.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event e) { // if user presses "esc" key, close it out
                if (e.detail == SWT.TRAVERSE_ESCAPE) {
                    shell.dispose();
                }
            }
        });

        // Both header labels get a white background and a leading space (title) or three spaces
        // (description) before the localized text, to indent it inside the banner.
        Label lblTitle = new Label(shell, SWT.NONE);
        lblTitle.setBackground(Session.getWhite());
        lblTitle.setFont(Session.getDialogTitleFont());
        lblTitle.setFont(Session.getDialogTitleFont());
        if (isInbound) {
            lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_INBOUND_WIZARD4_TIT"));
        } else {
            lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_OUTBOUND_WIZARD4_TIT"));
        }

        Label lblDescription = new Label(shell, SWT.NONE);
        lblDescription.setBackground(Session.getWhite());
        lblDescription.setFont(Session.getDialogDescriptionFont());
        if (isInbound) {
            lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_INBOUND_WIZARD4_DESC"));
        } else {
            lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_OUTBOUND_WIZARD4_DESC"));
        }

        Label lblBlackLine = new Label(shell, SWT.NONE);
        lblBlackLine.setImage(ImageManager.imgBlackLine);

        Label lblBlueSwoosh = new Label(shell, SWT.NONE);
        lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);

        Label label = new Label(shell, SWT.NONE);
        label.setText(LocalizedText.getLocalizedString("LBL_ENTER_TEMPLATE_NAME"));

        btn997 = new Button(shell, SWT.CHECK);
        btn997.setText(LocalizedText.getLocalizedString("LBL_GENERATE_997"));

        btnAck = new Button(shell, SWT.CHECK);
        btnAck.setText(LocalizedText.getLocalizedString("LBL_GENERATE_HL7_ACK"));

        // A NAME already in props, such as the one Back saved when the user left this page
        // earlier, takes precedence over a name derived from the source path.
        txtName = new Text(shell, SWT.BORDER);
        txtName.setTextLimit(50);
        txtName.setText((props.get("NAME") != null ? (String) props.get("NAME") : ""));


        // Derivation example: PATH "C:/in/orders.v2.csv" becomes "C:\in\orders.v2.csv", then
        // "orders.v2.csv" after the last backslash, then "orders" before the first dot. The text
        // is selected so that typing replaces it.
        if (txtName.getText().length() == 0) {
            String path = (String) props.get("PATH");
            if (path != null) {
                path = path.replace('/', '\\');
                path = path.substring(path.lastIndexOf("\\") + 1);
                if (path.indexOf(".") != -1) {
                    path = path.substring(0, path.indexOf("."));
                }
                txtName.setText(path);
                txtName.selectAll();
            }
        }


        Label lblLine = new Label(shell, SWT.NONE);
        lblLine.setImage(ImageManager.imgLine);

        Button btnBack = new Button(shell, SWT.PUSH);
        btnBack.setText(LocalizedText.getLocalizedString("BTN_BACK"));
        // When the wizard was opened by a copy action, there is no earlier page to return to, so
        // Back is disabled. The session attribute is reset to the string "NULL" so that later
        // wizard openings do not inherit the copy mode.
        if (Session.getAttribute("MENU_POPUP_ACTION_TYPE") != null && Session.getAttribute("MENU_POPUP_ACTION_TYPE").toString().equals("COPY")) {
            Session.setAttribute("MENU_POPUP_ACTION_TYPE", "NULL");
            btnBack.setEnabled(false);
        } else {
            btnBack.setEnabled(true);
        }
        // Saves the location and the typed name, disposes this page and opens the page that
        // matches TYPE. The file-based types go to file selection, COPY goes to template
        // selection, and HL7 standard and FHIR share the HL7 page. No TYPE opens the main page,
        // and a TYPE that matches no branch opens nothing.
        btnBack.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                Rectangle rect = shell.getBounds();

                ClientController.setWizardLocation(rect);

                String type = (String) props.get("TYPE");
                props.put("NAME", txtName.getText());
                shell.dispose();

                if (type == null) {
                    new CreateNewTemplateWizardMain(workflowGroupNavigatorTree, props);
                } else {
                    if (type.equals("DTD") || type.equals("XSD") || type.equals("XML") || type.equals("SEF") ||
                            type.equals("SQL") || type.equals("JSON_DATA") || type.equals("CSV")
                    ) {
                        new CreateNewTemplateWizardSelectFile(workflowGroupNavigatorTree, props);
                    } else if (type.equals("COPY")) {
                        new CreateNewTemplateWizardSelectTemplate(workflowGroupNavigatorTree, props);
                    } else if (type.equals("NCPDP")) {
                        new CreateNewTemplateWizardNCPDP(workflowGroupNavigatorTree, props);
                    } else if (type.equals("EDI_STD")) {
                        new CreateNewTemplateWizardEDI(workflowGroupNavigatorTree, props);
                    } else if (type.equals(TemplateWizardConstants.TYPE_HL7_STD)) {
                        new CreateNewTemplateWizardHL7(workflowGroupNavigatorTree, props);
                    } else if (type.equals("FHIR")) {
                        new CreateNewTemplateWizardHL7(workflowGroupNavigatorTree, props);
                    }

                }
            }
        });

        Button btnNext = new Button(shell, SWT.PUSH);
        btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT"));
        // This is the final page, so Next never becomes enabled.
        btnNext.setEnabled(false);

        Button btnFinish = new Button(shell, SWT.PUSH);
        btnFinish.setText(LocalizedText.getLocalizedString("BTN_FINISH"));

        // The shell is not disposed here. createTemplate disposes it only after a creator
        // succeeds, so after a failure the user can change the name and press Finish again.
        btnFinish.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                Rectangle rect = shell.getBounds();

                ClientController.setWizardLocation(rect);

                createTemplate(props);
            }
        });

        Button btnCancel = new Button(shell, SWT.PUSH);
        btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));


        // Cancel keeps props unchanged and creates nothing.
        btnCancel.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                Rectangle rect = shell.getBounds();

                ClientController.setWizardLocation(rect);

                shell.dispose();
            }
        });


        // Form the layout for the shell:
        FormLayout form = new FormLayout();
        shell.setLayout(form);

        // The blue swoosh is pinned 47 pixels in from the right edge and 40 pixels high. The title
        // and description rows fill the width to its left, and the black line runs the full width
        // under the swoosh.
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
        // The separator line sits 45 pixels above the bottom edge, just over the button row.
        data.top = new FormAttachment(100, -45);
        lblLine.setLayoutData(data);

        data = new FormData();
        // The name prompt starts 100 pixels from the top and at 20% of the window width. The entry
        // field follows it 5 pixels to the right and is 125 pixels wide.
        data.top = new FormAttachment(0, 100); // Label top after title
        data.left = new FormAttachment(20, 0);
        label.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 100);
        data.left = new FormAttachment(label, 5); // text after label
        data.width = 125;
        txtName.setLayoutData(data);

        String type = (String) props.get("TYPE");
        // The check box sits 10 pixels below the prompt only for inbound EDI repository templates;
        // in every other case it gets no layout data of its own.
        if (isInbound && type != null && type.equals("EDI_STD")) { // Generate 997 check box location
            data = new FormData();
            data.top = new FormAttachment(label, 10);
            data.left = new FormAttachment(20, 0);
            btn997.setLayoutData(data);
        }
        if (isInbound && type != null && type.equals(TYPE_HL7_STD)) { // Generate ACK check box location
            data = new FormData();
            data.top = new FormAttachment(label, 10);
            data.left = new FormAttachment(20, 0);
            btnAck.setLayoutData(data);
        }

        // The buttons are placed right to left, all 30 pixels above the bottom and 22 high.
        // Cancel's left edge is 75 pixels from the right and it is 70 wide, which leaves a 5 pixel
        // margin. Finish ends 4 pixels left of Cancel, Next ends 4 pixels left of Finish, and Back
        // touches Next with no gap.
        data = new FormData();
        data.top = new FormAttachment(100, -30);
        data.left = new FormAttachment(100, -75);
        data.height = 22;
        data.width = 70;
        btnCancel.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(100, -30);
        data.right = new FormAttachment(btnCancel, -4);
        data.width = 70;
        data.height = 22;
        btnFinish.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(100, -30);
        data.right = new FormAttachment(btnFinish, -4);
        data.width = 70;
        data.height = 22;
        btnNext.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(100, -30);
        data.right = new FormAttachment(btnNext, 0);
        data.width = 70;
        data.height = 22;
        btnBack.setLayoutData(data);

        txtName.forceFocus();

        // Making Finish the default button lets Enter in the name field run createTemplate.
        shell.setDefaultButton(btnFinish);

        shell.open();
        // The loop blocks the constructor. A success, Cancel, Escape, Back or the close box
        // disposes the shell, and only then does the constructor return to its caller.
        while (shell.isDisposed() == false) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }


    }


    /**
     * Performs the same steps as the Back listener. The XML creator calls it when props hold no
     * outbound XML converter, to return the user to the page that supplies one.
     */
    private void goBack() {
        Rectangle rect = shell.getBounds();

        ClientController.setWizardLocation(rect);

        String type = (String) props.get("TYPE");
        props.put("NAME", txtName.getText());
        shell.dispose();

        if (type == null) {
            new CreateNewTemplateWizardMain(workflowGroupNavigatorTree, props);
        } else {
            if (type.equals("DTD") || type.equals("XSD") || type.equals("XML") || type.equals("SEF") ||
                    type.equals("SQL") || type.equals("JSON_DATA") || type.equals("CSV")) {
                new CreateNewTemplateWizardSelectFile(workflowGroupNavigatorTree, props);
            } else if (type.equals("COPY")) {
                new CreateNewTemplateWizardSelectTemplate(workflowGroupNavigatorTree, props);
            } else if (type.equals("NCPDP")) {
                new CreateNewTemplateWizardNCPDP(workflowGroupNavigatorTree, props);
            } else if (type.equals("EDI_STD")) {
                new CreateNewTemplateWizardEDI(workflowGroupNavigatorTree, props);
            } else if (type.equals(TemplateWizardConstants.TYPE_HL7_STD)) {
                new CreateNewTemplateWizardHL7(workflowGroupNavigatorTree, props);
            } else if (type.equals("FHIR")) {
                new CreateNewTemplateWizardHL7(workflowGroupNavigatorTree, props);
            }

        }
    }


    /**
     * Finish handler. It trims the name and writes it back, rejects an empty name or one that
     * Utils.validateFileName refuses, and otherwise runs the creator that matches TYPE. Each
     * branch returns without disposing the shell when its creator reports failure.
     */
    private void createTemplate(Map<String, Object> props) {
        String type = (String) props.get("TYPE");
        String name = txtName.getText();
        name = name.trim();
        txtName.setText(name);
        // getText does not return null here, so only the length test after trimming can reject the
        // name, for example an entry of just spaces.
        if (name == null || name.trim().length() == 0) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_IN_TEM"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
        } else if (!Utils.validateFileName(name)) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NAMES_CANNOT_CONTAIN_CERTAIN_CHARS_OR_SPACES"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
        } else { // executes a particular action based upon the type set previously
            // No TYPE means an empty template; the one-argument creator below writes a CSV
            // skeleton.
            if (type == null) {  // entered name is the only relevant info

                if (!createEmptyTemplate()) {
                    return;
                }

                shell.dispose();

            } else if (type.equals("COPY")) { // must copy template with new name
                if (!createTemplateFromCopy()) {
                    return;
                }

                shell.dispose();
            } else if (type.equals("DTD")) { // Try to create DTD template

                if (!createTemplateFromDTD()) {
                    return;
                }

                shell.dispose();
            } else if (type.equals("XSD")) { // Try to create XSD template

                if (!createTemplateFromXSD()) {
                    return;
                }

                shell.dispose();
            } else if (type.equals("NCPDP")) { // Try to create NCPDP template from XSD or copy
                // TEMPLATETYPE must be present. FROMXSD builds from the schema in props, FROMCOPY
                // copies an existing template, and any other value returns with the shell still
                // open.
                String templateType = (String) props.get("TEMPLATETYPE");

                if (templateType.equals("FROMXSD")) {
                    if (!createTemplateFromXSD()) {
                        return;
                    }
                }

                if (templateType.equals("FROMCOPY")) {
                    if (!createTemplateFromCopy()) {
                        return;
                    }
                }

                if (!templateType.equals("FROMXSD") && !templateType.equals("FROMCOPY")) {
                    return;
                }

                shell.dispose();

            } else if (type.equals("XML")) { // Try to create XML template
                if (!createTemplateFromXMLData()) {
                    return;
                }
                shell.dispose();
            } else if (type.equals("SEF")) { // Try to create SEF template
                if (!createTemplateFromSEF()) {
                    return;
                }
                shell.dispose();
            } else if (type.equals("EDI_STD")) { // create EDI from repository
                // The busy cursor shows while the repository builds the template. The result comes
                // back through a one-element array because the anonymous Runnable can only change
                // the contents of a final local, not reassign it.
                final boolean[] created = new boolean[1];
                BusyIndicator.showWhile(display, new Runnable() {
                    public void run() {
                        created[0] = createTemplateFromEDIRepository();
                    }
                });

                if (!created[0]) {
                    return;
                }

                shell.dispose();
            } else if (type.equals(TemplateWizardConstants.TYPE_HL7_STD)) { // create HL7 from repository
                if (!createTemplateFromHL7Repository()) {
                    return;
                }

                shell.dispose();
            } else if (type.equals("SQL")) { // Try to create SQL template
                if (!createTemplateFromSQL()) {
                    return;
                }

                shell.dispose();

            } else if (type.equals("JSON")) {
                if (!createEmptyTemplate("JSON")) {
                    return;
                }

                shell.dispose();


            } else if (type.equals("JSON_DATA")) {
                if (!createJSONTemplateFromData()) {
                    return;
                }
                shell.dispose();


            } else if (type.equals("FHIR")) { // FHIR
                // Create empty fhir templates by copying an existing fhir prototype
                String template = (String) props.get("FHIR_TEMPLATE_PATH");
                // The copy routine reads its source only from COPYFILE, so the FHIR prototype path
                // is stored there and the copy code does the rest.
                props.put("COPYFILE", template);
                if (!createTemplateFromCopy()) {
                    return;
                }

                shell.dispose();

            } else if (type.equals("CSV")) { // Try to create CSV template

                if (!createTemplateFromCSV()) {
                    return;
                }

                shell.dispose();
            }



            // Reached after every successful branch and also when TYPE matches no branch, in which
            // case the shell stays open. The group navigator selection is refreshed through the
            // matching screen controller.
            if (isInbound) {
                InboundController.setWorkflowGroupNavigatorSelection();
            } else
                OutboundController.setWorkflowGroupNavigatorSelection();
        }
    }

    /**
     * Builds the absolute template folder of the current group. For example, root "/srv/acc",
     * account "shop" and group "g1" give "/srv/acc/shop/g1/inbound_templates" for an inbound page
     * on a system that uses '/' as its separator.
     */
    private String getPathToTemplateFolder() {
        String path = bc.getAccountRootDir() + File.separator + accountName +
                File.separator + workflowGroupName + File.separator;

        if (isInbound) {
            path += "inbound_templates";
        } else {
            path += "outbound_templates";
        }

        return path;
    }

    /**
     * Ensures the group's template folder exists and returns the target file "name.xml" in it.
     * When that file already exists, it shows the duplicate-name box and returns None, so callers
     * iterating the result skip creation.
     */
    private Option<File> initializeTemplate(final String name) {
        String path = getPathToTemplateFolder();

        File file = new File(path);

        file.mkdirs();

        file = new File(path + File.separator + name + ".xml");

        if (file.exists()) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return None.of();
        }

        return Some.of(file);
    }


    /**
     * Shared path for builder-based sources (JSON and CSV). The name is lower-cased and trimmed,
     * and a null text is treated as empty. The loop runs only when initializeTemplate returned a
     * file. On success, a tree item is added and selected and true is returned; a
     * RepositoryException or IOException adds its message to a local list and leads to false.
     */
    private boolean createTemplate(ITemplateBuilder builder) {
        boolean success = false;

        String name = Option.of(txtName.getText()).getOrElse("").toLowerCase().trim();
        txtName.setText(name);

        TemplateGenerator generator = new TemplateGenerator(builder);

        final List<String> errors = new ArrayList<>();

        for (File templateFile : initializeTemplate(name)) {
            try {
                generator.generateTemplate(templateFile);
                success = true;

                // The new node carries the data "TEMPLATE" and the direction's icon, which marks
                // it as a template entry under the group node.
                TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
                newItem.setText(name);
                if (isInbound) {
                    newItem.setImage(ImageManager.imgInboundTemplate16);
                } else {
                    newItem.setImage(ImageManager.imgOutboundTemplate16);
                }
                newItem.setData(("TEMPLATE"));

                workflowGroupNavigatorTree.setSelection(new TreeItem[]{newItem});
                return true;
            } catch (RepositoryException e) {
                errors.add(e.getMessage());
                success = false;
            } catch (IOException e) {
                errors.add(e.getMessage());
                success = false;
            }
        }

        return success;
    }

    /**
     * PATH is checked first and wins over JSON_DATA when both are non-empty. For a file path the
     * JSON is read from that file; for raw data the string is encoded as UTF-8 bytes. The builder
     * result is then shown through displayErrors. A value that is not a String makes the loop body
     * skip, and the method returns false without a message.
     */
    private boolean createJSONTemplateFromData() {
        if (props.containsKey("PATH") && //
                props.get("PATH") != null && //
                !props.get("PATH").toString().isEmpty()) { //

            try {
                for (final String jsonPath : GeneralUtil.safeCast(props.get("PATH"), String.class)) {

                    // A missing file raises FileNotFoundException, which the catch below reports
                    // with the localized prefix followed by the exception message.
                    final InputStream jsonFile = new FileInputStream(jsonPath);
                    final ITemplateBuilder builder = isInbound ? //
                            new InboundJsonTemplateBuilder(jsonFile) : //
                            new OutboundJsonTemplateBuilder(jsonFile);

                    final boolean success = createTemplate(builder);
                    displayErrors(builder);
                    return success;
                }

                return false;
            } catch (final FileNotFoundException e) {
                final MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(LocalizedText.getLocalizedString("ERR_NO_JSON_DATA_FILE") + e.getMessage());
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                return false;
            }
        } else if (props.containsKey("JSON_DATA") && //
                    props.get("JSON_DATA") != null && //
                    !props.get("JSON_DATA").toString().isEmpty()) {
            try {
                for (final String jsonData : GeneralUtil.safeCast(props.get("JSON_DATA"), String.class)) {

                    // Raw JSON text is wrapped in an in-memory stream so that the same builder
                    // classes handle both file and pasted data.
                    final InputStream jsonFile = new ByteArrayInputStream(jsonData.getBytes("UTF-8"));
                    final ITemplateBuilder builder = isInbound ? //
                            new InboundJsonTemplateBuilder(jsonFile) : //
                            new OutboundJsonTemplateBuilder(jsonFile);

                    final boolean success = createTemplate(builder);
                    displayErrors(builder);
                    return success;
                }
            } catch (final Exception e) {
                final MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(LocalizedText.getLocalizedString("ERR_NO_JSON_DATA") + e.getMessage());
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                return false;
            }
        } else {
            final MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("ERR_NO_JSON_DATA_FILE_OR_RAW_DATA"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }
        return false;
    }

    /**
     * Shows one of three outcomes: a success box with up to 17 warnings when the builder created
     * the template with no errors, an error box when there are errors, and nothing when the
     * template was not created and no errors were recorded.
     */
    private void displayErrors(final ITemplateBuilder builder) {
        if (builder.isTemplateCreated() && //
                builder.getErrors().isEmpty()) {
            final MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);

            String message = LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED");

            if (builder.getWarnings().size() > 0) {
                message += "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
                message += "\n\n";
                // The count is tested before it is incremented, so the break comes after the 17th
                // warning is appended, when the count was 16 before incrementing; a longer warning
                // list is cut there.
                int totalWarningCount = 0;
                for (final String warning : builder.getWarnings()) {
                    message += warning + "\n";
                    if (totalWarningCount++ > 15) {
                        break;
                    }
                }
            }

            box.setMessage(message);

            box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
            box.open();
        } else if (!builder.getErrors().isEmpty()) {
            // The error log path is built from the root directory as client/ followed by the error
            // text file name, and it is shown to users of builders that do not list their errors.
            final String logPath = bc.getBridgeGateRootDir() + File.separator +
                    "client" + File.separator + "BridgeGateClient.err.txt";

            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
            // JSON builders get every error message listed in the box, one per line. Other
            // builders, such as the CSV ones, only point the user at the log file.
            if (builder instanceof InboundJsonTemplateBuilder || //
                    builder instanceof OutboundJsonTemplateBuilder) {


                final StringBuilder sb = new StringBuilder();
                try {
                    for (final String error : builder.getErrors()) {
                        sb.append(error).append("\n");
                    }
                } catch (Exception ex) {
                    Log.debug(this.getClass(), " Error creating error dialog box: ", ex);
                }

                box.setMessage(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_JSON_TEMPLATE") + "\n" + sb);

            } else {
                box.setMessage(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_TEMPLATE") + "\n" + logPath);
            }

            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
        }
    }


    /**
     * Builds an EDI template from a SEF file. It needs both PATH and SEF_EDI_SET to be non-empty,
     * and otherwise shows the SEF-required error and returns false. The optional SEF_VERSION is
     * trimmed when present.
     */
    private boolean createTemplateFromSEF() {
        String name = txtName.getText();
        name = name.toLowerCase().trim();
        txtName.setText(name);
        String pathToSEF = (String) props.get("PATH");
        String sefEdiSet = (String) props.get("SEF_EDI_SET");
        if (sefEdiSet == null || sefEdiSet.isEmpty() || pathToSEF == null || pathToSEF.isEmpty()) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_SEF_FILE_REQUIRED"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }

        // Keeps only the set code before " -", so a choice such as "850 - Purchase Order" becomes
        // "850".
        if (sefEdiSet != null && !sefEdiSet.isEmpty() && //
                sefEdiSet.indexOf(" -") > -1) {
            sefEdiSet = sefEdiSet.substring(0, sefEdiSet.indexOf(" -")).trim();
        }

        String sefVersion = (String) props.get("SEF_VERSION");

        if (sefVersion != null) {
            sefVersion = sefVersion.trim();
        }

        // The loop body runs only when the target name is free. The informational box is shown
        // before parsing, because generation from a SEF file is not wrapped in a busy indicator.
        for (final File templateFile : initializeTemplate(name)) {
            try {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
                box.setMessage(LocalizedText.getLocalizedString("BOX_PARSING_MAY_TAKE_A_MINUTE"));
                box.open();

                final ITemplateBuilder builder =
                        isInbound ? //
                                new EDIInTemplateBuilder(pathToSEF, sefVersion, sefEdiSet) : //
                                new EDIOutTemplateBuilder(pathToSEF, sefVersion, sefEdiSet);

                TemplateGenerator sef = new TemplateGenerator(builder);

                sef.generateTemplate(templateFile);

                // When the 997 option is set, the 997 goes to the group's outbound templates as
                // "997_for_<name>", so the file just produced from the SEF stays.
                if (isInbound && "TRUE".equals(props.get("GENERATE_997"))) {
                    TemplateGenerator edi997Bldr = new TemplateGenerator(new EDI997OutTemplateBuilder("", "SEF"));
                    String ackLocation = accountName + "/" + workflowGroupName + "/outbound_templates";
                    new File(bc.getAccountRootDir() + "/" + ackLocation).mkdirs();
                    edi997Bldr.generateTemplate(ackLocation, ("997_" + LocalizedText.getLocalizedString("FOR") + "_" + name + ".xml").toLowerCase());
                }

                // Errors recorded by the generator do not stop the method: after either the
                // success or the error box, the tree item is added and true is returned, so the
                // wizard closes.
                if (sef.getErrors().size() == 0) {
                    box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
                    String message = LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_SEF_FILE");

                    if (sef.getWarnings().size() > 0) {
                        message += "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
                        message += "\n\n";
                        int totalWarningCount = 0;
                        for (final String warning : sef.getWarnings()) {
                            message += warning + "\n";
                            if (totalWarningCount++ > 15) {
                                break;
                            }
                        }
                    }

                    box.setMessage(message);

                    box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
                    box.open();
                } else {
                    final String logPath = bc.getBridgeGateRootDir() + File.separator +
                            "client" + File.separator + "BridgeGateClient.err.txt";

                    box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
                    box.setMessage(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_EDI") + "\n" + logPath);
                    box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                    box.open();
                }

                TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
                newItem.setText(name);
                if (isInbound) {
                    newItem.setImage(ImageManager.imgInboundTemplate16);
                } else {
                    newItem.setImage(ImageManager.imgOutboundTemplate16);
                }
                newItem.setData(("TEMPLATE"));

                workflowGroupNavigatorTree.setSelection(new TreeItem[]{newItem});

                return true;
            } catch (Exception e1) {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SEF_FILE__POSSIBLE_SEF_MALFORMED_OR_VERSION_INCOMP") + e1.getMessage());
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                return false;
            }
        }

        return false;
    }

    /**
     * Builds an EDI template from repository entries EDI_RELEASE and EDI_TRX. String concatenation
     * turns a missing entry into the text "null". Writing uses a location relative to the account
     * root: "account/group/inbound_templates" or the outbound folder.
     */
    private boolean createTemplateFromEDIRepository() {
        String name = txtName.getText();
        name = name.toLowerCase().trim();
        txtName.setText(name);
        String releaseUID = "" + props.get("EDI_RELEASE");
        String trxSetID = "" + props.get("EDI_TRX");

        String path = getPathToTemplateFolder();

        File file = new File(path);
        file.mkdirs();

        // The same duplicate-name check as initializeTemplate, done inline because this method
        // returns a plain boolean.
        file = new File(path + File.separator + name + ".xml");
        if (file.exists()) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }

        try {
            final TemplateGenerator ediBldr;

            String xmlLocation = accountName + "/" + workflowGroupName + "/";

            if (isInbound) {
                ediBldr = new TemplateGenerator(new EDIInTemplateBuilder(releaseUID, trxSetID));
                xmlLocation += "inbound_templates";
                ediBldr.generateTemplate(xmlLocation, name + ".xml");

                // GENERATE_997 in props produces an outbound 997 template named
                // "997_<FOR>_<name>.xml" in lower case, in the group's outbound folder, which is
                // created first when missing.
                if ("TRUE".equals(props.get("GENERATE_997"))) {
                    TemplateGenerator edi997Bldr = new TemplateGenerator(new EDI997OutTemplateBuilder(releaseUID, trxSetID));
                    String ackLocation = accountName + "/" + workflowGroupName + "/outbound_templates";
                    new File(bc.getAccountRootDir() + "/" + ackLocation).mkdirs();
                    edi997Bldr.generateTemplate(ackLocation, ("997_" + LocalizedText.getLocalizedString("FOR") + "_" + name + ".xml").toLowerCase());
                }
            } else {
                ediBldr = new TemplateGenerator(new EDIOutTemplateBuilder(releaseUID, trxSetID));
                xmlLocation += "outbound_templates";
                ediBldr.generateTemplate(xmlLocation, name + ".xml");
            }

            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
            String message = LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_EDI_REPOSITORY");
            if (ediBldr.getWarnings().size() > 0) {
                message += "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
                message += "\n\n";
                int totalWarningCount = 0;
                for (final String warning : ediBldr.getWarnings()) {
                    message += warning + "\n";
                    if (totalWarningCount++ > 15) {
                        break;
                    }
                }
            }


            box.setMessage(message);
            box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
            box.open();

            TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
            newItem.setText(name);
            if (isInbound) {
                newItem.setImage(ImageManager.imgInboundTemplate16);
            } else {
                newItem.setImage(ImageManager.imgOutboundTemplate16);
            }
            newItem.setData(("TEMPLATE"));

            workflowGroupNavigatorTree.setSelection(new TreeItem[]{newItem});

            // The check box triggers a second, separate 997 step through generate997, after the
            // success box and the tree update.
            if (btn997.getSelection()) {
                generate997();
            }

            return true;
        } catch (Exception e1) {
            final String logPath = bc.getBridgeGateRootDir() + File.separator +
                    "client" + File.separator + "BridgeGateClient.err.txt";

            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_FROM_EDI_SDR") + //
                " " + logPath + "\n" + //
                    LocalizedText.expandCoreSubString(e1.getMessage()));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }
    }


    /**
     * Builds an HL7 template from HL7_RELEASE and the structure stored under HL7_STRUCT_KEY. That
     * entry must be present, because calling toString on a missing entry throws before the try
     * block starts.
     */
    private boolean createTemplateFromHL7Repository() {
        String name = txtName.getText(), typeStructure;
        name = name.toLowerCase().trim();
        txtName.setText(name);

        String releaseUID = "" + props.get("HL7_RELEASE");
        typeStructure = props.get(HL7_STRUCT_KEY).toString();

        String path = getPathToTemplateFolder();

        File file = new File(path);
        file.mkdirs();

        file = new File(path + File.separator + name + ".xml");
        if (file.exists()) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }

        try {
            // One builder serves both directions; createInbound or createOutbound writes
            // "name.xml" to the group's matching folder, given relative to the account root.
            HL7TemplateBuilder hl7Bldr = new HL7TemplateBuilder(releaseUID, typeStructure);
            if (isInbound) {
                String xmlLocation = accountName + "/" + workflowGroupName + "/" + "inbound_templates";
                hl7Bldr.createInbound(xmlLocation, name + ".xml");
            } else {
                String xmlLocation = accountName + "/" + workflowGroupName + "/" + "outbound_templates";
                hl7Bldr.createOutbound(xmlLocation, name + ".xml");
            }

            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
            String message = LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_HL7_REPOSITORY");
            if (hl7Bldr.getWarnings().size() > 0) {
                message += "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
                message += "\n\n";
                int totalWarningCount = 0;
                for (final String warning : hl7Bldr.getWarnings()) {
                    message += warning + "\n";
                    if (totalWarningCount++ > 15) {
                        break;
                    }
                }
            }

            box.setMessage(message);
            box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
            box.open();

            TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
            newItem.setText(name);
            if (isInbound) {
                newItem.setImage(ImageManager.imgInboundTemplate16);
            } else {
                newItem.setImage(ImageManager.imgOutboundTemplate16);
            }
            newItem.setData(("TEMPLATE"));

            workflowGroupNavigatorTree.setSelection(new TreeItem[]{newItem});

            // With the ACK box checked, generateAck then builds an acknowledgement template from
            // the inbound navigator's current selection.
            if (btnAck.getSelection()) {
                generateAck();
            }

            return true;
        } catch (Exception e1) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_HL7") + LocalizedText.expandCoreSubString(e1.getMessage()));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }
    }

    /**
     * Builds a template from the XSD converter object stored under XSD by the file page, starting
     * at the element named by ROOT. The converter must match the direction, because the cast is to
     * the inbound or outbound class.
     */
    private boolean createTemplateFromXSD() {
        String name = txtName.getText();
        name = name.toLowerCase().trim();
        txtName.setText(name);
        String path = getPathToTemplateFolder();

        File file = new File(path);
        file.mkdirs();

        file = new File(path + File.separator + name + ".xml");

        if (file.exists()) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }

        try {
            String result = "";

            if (isInbound) {
                XSDToInboundTemplate xsdIn = (XSDToInboundTemplate) props.get("XSD");
                String root = (String) props.get("ROOT");

                InboundTemplateMaintenance itMaint = xsdIn.createTemplate(root);
                InboundTemplate it = new InboundTemplate();

                it.setInboundTemplateMaintenance(itMaint);
                it.setTemplateLocation(accountName + "/" + workflowGroupName + "/" + "inbound_templates");

                // The inbound template gets one condition named INTERNAL_NEW3 that points at
                // "name.xml". The maintenance object's conditionalTemplateFileName is set to the
                // relative location plus that file name before saveTemplate runs.
                ConditionalTemplate ct = new ConditionalTemplate();
                ct.setName("INTERNAL_NEW3");

                itMaint.conditionalTemplateFileName = it.getTemplateLocation() + "/" + name + ".xml";

                ct.setTemplateName(name + ".xml");

                it.addCondition(ct);

                // The inbound folder is created under the account root before saving, in case it
                // is missing.
                file = new File(bc.getAccountRootDir() + "/" + it.getTemplateLocation());
                file.mkdirs();

                result = itMaint.saveTemplate();
            } else {
                XSDToOutboundTemplate xsdOut = (XSDToOutboundTemplate) props.get("XSD");
                String root = (String) props.get("ROOT");

                OutboundTemplateMaintenance otMaint = xsdOut.createTemplate(root);

                // For outbound templates, the maintenance object is given its file name as a
                // location relative to the account root:
                // "account/group/outbound_templates/name.xml".
                otMaint.setFileName(accountName + "/" + workflowGroupName + "/" + "outbound_templates" +
                        "/" + name + ".xml");

                OutboundTemplate ot = new OutboundTemplate();

                ot.setOutboundTemplateMaintenance(otMaint);
                ot.setTemplateLocation(accountName + "/" + workflowGroupName + "/" + "outbound_templates");
                ot.setTemplateFileName(name + ".xml");

                file = new File(ot.getTemplateLocation());
                file.mkdirs();

                result = otMaint.saveTemplate();
            }

            // A null result from saveTemplate is the only failure signal checked here; any
            // non-null string counts as saved.
            if (result == null) {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                return false;
            } else {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
                box.setMessage(LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_XSD_FILE"));
                box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
                box.open();
            }

            TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
            newItem.setText(name);
            if (isInbound) {
                newItem.setImage(ImageManager.imgInboundTemplate16);
            } else {
                newItem.setImage(ImageManager.imgOutboundTemplate16);
            }
            newItem.setData(("TEMPLATE"));

            workflowGroupNavigatorTree.setSelection(new TreeItem[]{newItem});
            return true;
        } catch (Exception e1) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SCHEMA_DOC__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e1.getMessage());
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }
    }

    /**
     * Builds a template from the DTD converter under DTD, following the same steps as the XSD
     * creator. The whole body sits inside the try block, so any exception, including one from the
     * folder or duplicate checks, produces the DTD parse error box.
     */
    private boolean createTemplateFromDTD() {
        try {
            String name = txtName.getText();
            name = name.toLowerCase().trim();
            txtName.setText(name);
            String path = bc.getAccountRootDir() + File.separator + accountName + File.separator +
                    workflowGroupName + File.separator;

            if (isInbound) {
                path += "inbound_templates";
            } else {
                path += "outbound_templates";
            }

            File file = new File(path);
            file.mkdirs();

            file = new File(path + File.separator + name + ".xml");

            if (file.exists()) {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                return false;
            }

            String result = "";

            if (isInbound) {
                DTDToInboundTemplate dtdit = (DTDToInboundTemplate) props.get("DTD");
                String root = (String) props.get("ROOT");
                InboundTemplateMaintenance itMaint = dtdit.createTemplate(root);
                InboundTemplate it = new InboundTemplate();

                it.setInboundTemplateMaintenance(itMaint);
                it.setTemplateLocation(accountName + "/" + workflowGroupName + "/" + "inbound_templates");

                ConditionalTemplate ct = new ConditionalTemplate();
                ct.setName("INTERNAL_NEW3");

                itMaint.conditionalTemplateFileName = it.getTemplateLocation() + "/" + name + ".xml";

                ct.setTemplateName(name + ".xml");

                it.addCondition(ct);

                file = new File(bc.getAccountRootDir() + "/" + it.getTemplateLocation());
                file.mkdirs();

                result = itMaint.saveTemplate();
            } else {
                DTDToOutboundTemplate dtdOut = (DTDToOutboundTemplate) props.get("DTD");
                String root = (String) props.get("ROOT");
                OutboundTemplateMaintenance otMaint = dtdOut.createTemplate(root);

                otMaint.setFileName(accountName + "/" + workflowGroupName + "/" + "outbound_templates" +
                        "/" + name + ".xml");

                OutboundTemplate ot = new OutboundTemplate();

                ot.setOutboundTemplateMaintenance(otMaint);
                ot.setTemplateLocation(accountName + "/" + workflowGroupName + "/" + "outbound_templates");
                ot.setTemplateFileName(name + ".xml");

                file = new File(ot.getTemplateLocation());
                file.mkdirs();

                result = otMaint.saveTemplate();
            }

            if (result == null) {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                return false;
            } else {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
                box.setMessage(LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_DTD_FILE"));
                box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
                box.open();
            }

            TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
            newItem.setText(name);
            if (isInbound) {
                newItem.setImage(ImageManager.imgInboundTemplate16);
            } else {
                newItem.setImage(ImageManager.imgOutboundTemplate16);
            }
            newItem.setData(("TEMPLATE"));

            workflowGroupNavigatorTree.setSelection(new TreeItem[]{newItem});

            return true;
        } catch (Exception e1) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_DTD_FILE__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e1.getMessage());
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }
    }

    /**
     * Builds a template from the XML sample converter under XML, with ROOT as the start element,
     * following the same steps as the XSD creator. Exceptions are also printed to the standard
     * error stream.
     */
    private boolean createTemplateFromXMLData() {
        try {
            String name = txtName.getText();
            name = name.toLowerCase().trim();
            txtName.setText(name);

            String path = bc.getAccountRootDir() + File.separator + accountName + File.separator +
                    workflowGroupName + File.separator;

            if (isInbound) {
                path += "inbound_templates";
            } else {
                path += "outbound_templates";
            }

            File file = new File(path);
            file.mkdirs();

            file = new File(path + File.separator + name + ".xml");

            if (file.exists()) {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                return false;
            }

            String result = "";

            if (isInbound) {
                XMLToInboundTemplate xmlIn = (XMLToInboundTemplate) props.get("XML");
                String root = (String) props.get("ROOT");
                InboundTemplateMaintenance itMaint = xmlIn.createTemplate(root);
                InboundTemplate it = new InboundTemplate();

                it.setInboundTemplateMaintenance(itMaint);
                it.setTemplateLocation(accountName + "/" + workflowGroupName + "/" + "inbound_templates");

                ConditionalTemplate ct = new ConditionalTemplate();
                ct.setName("INTERNAL_NEW3");

                itMaint.conditionalTemplateFileName = it.getTemplateLocation() + "/" + name + ".xml";

                ct.setTemplateName(name + ".xml");

                it.addCondition(ct);

                file = new File(bc.getAccountRootDir() + "/" + it.getTemplateLocation());
                file.mkdirs();

                result = itMaint.saveTemplate();
            } else {
                XMLToOutboundTemplate xmlOut = (XMLToOutboundTemplate) props.get("XML");
                String root = (String) props.get("ROOT");

                // Without an outbound converter, the method shows the save error, disposes this
                // page through goBack to return to the previous page, and returns false.
                if (xmlOut == null) {
                    MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM") + " check accounts directory/file permissions. Confirm the xml data is in the correct format. Try again.");
                    box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                    box.open();
                    this.goBack();
                    return false;
                }

                OutboundTemplateMaintenance otMaint = xmlOut.createTemplate(root);

                otMaint.setFileName(accountName + "/" + workflowGroupName + "/" + "outbound_templates" +
                        "/" + name + ".xml");

                OutboundTemplate ot = new OutboundTemplate();

                ot.setOutboundTemplateMaintenance(otMaint);
                ot.setTemplateLocation(accountName + "/" + workflowGroupName + "/" + "outbound_templates");
                ot.setTemplateFileName(name + ".xml");

                file = new File(ot.getTemplateLocation());
                file.mkdirs();

                result = otMaint.saveTemplate();
            }

            if (result == null) {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                return false;
            } else {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
                box.setMessage(LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_XML_FILE"));
                box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
                box.open();
            }

            TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
            newItem.setText(name);
            if (isInbound) {
                newItem.setImage(ImageManager.imgInboundTemplate16);
            } else {
                newItem.setImage(ImageManager.imgOutboundTemplate16);
            }
            newItem.setData(("TEMPLATE"));

            workflowGroupNavigatorTree.setSelection(new TreeItem[]{newItem});

            return true;
        } catch (Exception e1) {
            e1.printStackTrace();
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_XML_FILE__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e1.getMessage());
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }
    }

    /**
     * Copies the template named by COPYFILE into the group folder as "name.xml", then rewrites it
     * line by line so that the copy starts at revision 1. The file is created before the rewrite,
     * so a failure during the rewrite can leave a byte-for-byte copy on disk.
     */
    private boolean createTemplateFromCopy() {
        String name = txtName.getText();
        String templateToCopy = (String) props.get("COPYFILE");
        name = name.toLowerCase().trim();
        txtName.setText(name);

        String path = bc.getAccountRootDir() + File.separator + accountName + File.separator +
                workflowGroupName + File.separator;

        if (isInbound) {
            path += "inbound_templates";
        } else {
            path += "outbound_templates";
        }

        File file = new File(path);
        file.mkdirs();

        file = new File(path + File.separator + name + ".xml");

        if (file.exists()) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }

        try {
            FileInputStream fis;
            BufferedInputStream bis;
            FileOutputStream fos;
            BufferedOutputStream bos;
            byte[] data = new byte[1024];
            int byteCount;
            int totalCount = 0;

            // remove '.xml' from file name if it exists, the suffix is added again below
            if (templateToCopy.endsWith(".xml")) {
                templateToCopy = templateToCopy.substring(0, templateToCopy.lastIndexOf(".xml"));
            }

            // COPYFILE is a path with or without the .xml suffix; both forms open the same source
            // file.
            fis = new FileInputStream(templateToCopy + ".xml");
            bis = new BufferedInputStream(fis);

            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);

            // read returns -1 at end of stream, and each pass writes exactly the bytes read, up to
            // 1024 at a time.
            while ((byteCount = bis.read(data, 0, data.length)) > -1) {
                totalCount += byteCount;
                bos.write(data, 0, byteCount);
            }

            bis.close();
            fis.close();

            bos.close();
            fos.close();


            // Example: the line <INFO REVISION_ID="7"></INFO> keeps <INFO REVISION_ID, drops
            // everything up to and including the second quote, and becomes <INFO
            // REVISION_ID="1"></INFO>. Only the first REVISION_ID on a line is changed.
            BufferedReader br = UnicodeSupport.createBufferedReader(file, "UTF-8");
            StringBuffer buffer = new StringBuffer();
            String str = "";

            while ((str = br.readLine()) != null) {
                if (str.indexOf("REVISION_ID") != -1) {
                    String pre = str.substring(0, str.indexOf("REVISION_ID") + "REVISION_ID".length());

                    str = str.substring(str.indexOf("REVISION_ID") + ("REVISION_ID").length());

                    // Eliminate the old revision id
                    str = str.substring(str.indexOf("\"") + 1);
                    str = str.substring(str.indexOf("\"") + 1);

                    str = pre + "=\"" + 1 + "\"" + str;
                }

                // Every line, including the last, is written back with CRLF, whatever line ending
                // the source used.
                buffer.append(str + "\r\n");
            }

            br.close();

            BufferedWriter bw = null;

            try {
                bw = UnicodeSupport.createBufferWriter(file, "UTF-8");
                bw.write(buffer.toString());
                bw.flush();
                bw.close();
            } catch (IOException e) {
            }
        } catch (Exception e) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_COPYING_TEMPLATE") + e.getMessage());
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }

        MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
        box.setMessage(LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_EXISTING_TEMPLATE"));
        box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
        box.open();

        TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
        newItem.setText(name);
        if (isInbound) {
            newItem.setImage(ImageManager.imgInboundTemplate16);
        } else {
            newItem.setImage(ImageManager.imgOutboundTemplate16);
        }
        newItem.setData(("TEMPLATE"));

        workflowGroupNavigatorTree.setSelection(new TreeItem[]{newItem});

        return true;
    }

    /**
     * Builds a template from CSV data, with the same PATH-before-raw-data order as the JSON
     * creator, reading raw data from CSV_DATA. The field and record delimiters come from FLD_DELIM
     * and REC_DELIM and fall back to a comma and a newline when missing or not strings.
     */
    private boolean createTemplateFromCSV() {
        if (props.containsKey("PATH") && //
                props.get("PATH") != null && //
                !props.get("PATH").toString().isEmpty()) { //

            try {
                for (final String csvPath : GeneralUtil.safeCast(props.get("PATH"), String.class)) {
                    final InputStream csvFile = new FileInputStream(csvPath);
                    final String fldDelim = GeneralUtil.safeCast(props.get("FLD_DELIM"), String.class).getOrElse(",");
                    final String recDelim = GeneralUtil.safeCast(props.get("REC_DELIM"), String.class).getOrElse("\n");

                    final ITemplateBuilder builder = isInbound ? //
                            new InboundCSVTemplateBuilder(csvFile, fldDelim, recDelim) : //
                            new OutboundCSVTemplateBuilder(csvFile, fldDelim, recDelim);

                    final boolean success = createTemplate(builder);
                    displayErrors(builder);
                    return success;
                }
                return false;
            } catch (FileNotFoundException e) {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(LocalizedText.getLocalizedString("ERR_NO_CSV_DATA_FILE") + e.getMessage());
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                return false;
            }
        } else if (props.containsKey("CSV_DATA") && //
                    props.get("CSV_DATA") != null && //
                    !props.get("CSV_DATA").toString().isEmpty()) {
            try {
                for (final String csvData : GeneralUtil.safeCast(props.get("CSV_DATA"), String.class)) {
                    final InputStream csvFile = //
                            new ByteArrayInputStream(csvData.getBytes("UTF-8"));
                    final String fldDelim = GeneralUtil.safeCast(props.get("FLD_DELIM"), String.class).getOrElse(",");
                    final String recDelim = GeneralUtil.safeCast(props.get("REC_DELIM"), String.class).getOrElse("\n");

                    final ITemplateBuilder builder = isInbound ? //
                            new InboundCSVTemplateBuilder(csvFile, fldDelim, recDelim) : //
                            new OutboundCSVTemplateBuilder(csvFile, fldDelim, recDelim);

                    final boolean success = createTemplate(builder);
                    displayErrors(builder);
                    return success;
                }
            } catch (final Exception e) {
                final MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(LocalizedText.getLocalizedString("ERR_NO_CSV_DATA") + e.getMessage());
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                return false;
            }
        } else {
            final MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("ERR_NO_CSV_DATA_FILE_OR_RAW_DATA"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }
        return false;
    }

    /**
     * With no data type given, the empty template is a CSV one.
     */
    private boolean createEmptyTemplate() {
        return createEmptyTemplate("CSV");
    }

    /**
     * Writes a fixed XML skeleton with an empty body into "name.xml". Inbound and outbound
     * skeletons differ: inbound has URLDECODE and UNCSV entries, while outbound has URLENCODE and
     * a single-loop body. Both start at REVISION_ID 0 and a URL-encoded comma delimiter.
     */
    private boolean createEmptyTemplate(final String dataType) {
        // dataType is either CSV or JSON

        String name = txtName.getText();
        name = name.toLowerCase().trim();
        txtName.setText(name);
        String path = getPathToTemplateFolder();

        File file = new File(path);
        file.mkdirs();

        file = new File(path + File.separator + name + ".xml");
        if (file.exists()) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }

        try {
            file.createNewFile();
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            final String data = isInbound ? ("<?xml version=\"1.0\" ?><TEMPLATE><TEMPLATE_HEADER><INFO VERSION=\"6.0\"></INFO><INFO DELIMITER=\"%2C\"></INFO><INFO LINEDELIMITER=\"CRLF\"></INFO><INFO TRIMDATA=\"FALSE\"></INFO><INFO URLDECODE=\"FALSE\"></INFO><INFO REVISION_ID=\"0\"></INFO><INFO FILETYPE=\"CSV\"></INFO><INFO UNCSV=\"FALSE\"></INFO></TEMPLATE_HEADER><BODY></BODY></TEMPLATE>") :
                ("<?xml version=\"1.0\" ?><TEMPLATE><TEMPLATE_HEADER><INFO VERSION=\"6.0\"></INFO><INFO DELIMITER=\"%2C\"></INFO><INFO LINEDELIMITER=\"CRLF\"></INFO><INFO TRIMDATA=\"FALSE\"></INFO><INFO URLENCODE=\"FALSE\"></INFO><INFO REVISION_ID=\"0\"></INFO><INFO FILETYPE=\"CSV\"></INFO></TEMPLATE_HEADER><BODY LOOP=\"SINGLE\"></BODY></TEMPLATE>");

            // Only the quoted value "CSV" is replaced, which is the FILETYPE value, because UNCSV
            // appears as an attribute name, not as a quoted value. For JSON this gives
            // FILETYPE="JSON". FileWriter uses the platform's default charset.
            out.write(data.replaceAll("\"CSV\"", "\"" + dataType + "\""));

            out.flush();
            out.close();
        } catch (Exception e) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_IN_TEM") + e.getMessage());
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }

        TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
        newItem.setText(name);
        newItem.setData(("TEMPLATE"));
        if (isInbound) {
            newItem.setImage(ImageManager.imgInboundTemplate16);
        } else {
            newItem.setImage(ImageManager.imgOutboundTemplate16);
        }

        workflowGroupNavigatorTree.setSelection(new TreeItem[]{newItem});

        return true;
    }


    /**
     * Creates an inbound database template from the SQL file at PATH. The file is written to the
     * group's inbound_templates folder and the tree item gets the inbound icon, while the
     * duplicate-name check uses the folder for the page's direction.
     */
    private boolean createTemplateFromSQL() {
        String name = txtName.getText().toLowerCase().trim();
        txtName.setText(name);
        String pathToSQL = (String) props.get("PATH");
        MessageBox box = null;

        String path = getPathToTemplateFolder();

        File file = new File(path);
        file.mkdirs();

        file = new File(path + File.separator + name + ".xml");
        if (file.exists()) {
            box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            return false;
        }

        try {
            String xmlLocation = accountName + "/" + workflowGroupName + "/" + "inbound_templates";
            // Text without any SELECT is returned as empty. The exception thrown for it is caught
            // by the Throwable handler below, whose box shows it through toString.
            String sql = getFileContentsAsString(new File(pathToSQL));

            if (sql.length() == 0) {
                throw new Exception(LocalizedText.getLocalizedString("BOX_SQL_MUST_BEGIN_WITH_SELECT"));
            }

            SQLBundle sqlb = (new SQLVerifier()).parse(sql);

            // The parsed statement is also printed to standard output.
            System.out.println(sqlb.toFullString());

            createInbound(xmlLocation, name + ".xml", sql, sqlb);

            box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
            String message = LocalizedText.getLocalizedString("BOX_IN_TEM_SUCCESSFULLY_CREATED_FROM_SQL_FILE");
            box.setMessage(message);
            box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
            box.open();

            TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
            newItem.setText(name);
            newItem.setImage(ImageManager.imgInboundTemplate16);
            newItem.setData(("TEMPLATE"));

            workflowGroupNavigatorTree.setSelection(new TreeItem[]{newItem});

            return true;
        } catch (Throwable t) {
            box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SQL_FILE") + t.toString());
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
        }

        return false;
    }


    /**
     * Reads the whole file as UTF-8 in 1024-character chunks and returns the text from the first
     * SELECT onward, matched without regard to case. For example, "-- report\nselect a from t"
     * returns "select a from t". The reader is closed in every case, and a close failure is only
     * printed.
     */
    private String getFileContentsAsString(File file) throws Exception {
        String sql = "";
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;

        try {
            br = UnicodeSupport.createBufferedReader(file, "UTF-8");
            char[] inChar = new char[1024];
            int size = 0;

            while ((size = br.read(inChar)) > -1) {
                sb.append(inChar, 0, size);
            }

            sql = sb.toString();

            if (sql.toUpperCase().indexOf("SELECT") != -1) {
                sql = sql.substring((sql.toUpperCase()).indexOf("SELECT"));
            } else {
                sql = "";
            }
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return sql;
    }

    /**
     * Writes an inbound template with one SELECT record whose fields come from the parsed column
     * list, plus a clause taken from the first FROM in the text to the end. The maintenance object
     * comes from a new template with the single condition INTERNAL_NEW.
     */
    private void createInbound(String xmlFileLocation, String xmlFileName, String sql, SQLBundle sqlb) throws Exception {
        InboundTemplate it = new InboundTemplate();
        InboundTemplateMaintenance itMaint = null;
        ArrayList records = new ArrayList();
        ConditionalTemplate ct = new ConditionalTemplate();
        File file = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + xmlFileLocation + "/" + xmlFileName);

        // An empty file is created when absent, before the maintenance object for the INTERNAL_NEW
        // condition is fetched and saved.
        if (!file.exists()) {
            file.createNewFile();
        }

        ct.setName("INTERNAL_NEW");
        ct.setTemplateName(xmlFileName);
        it.addCondition(ct);
        it.setTemplateLocation(xmlFileLocation);
        itMaint = it.getInboundTemplateMaintenance("INTERNAL_NEW");

        // The header marks the template as a database type with an empty sub-type.
        Map info = itMaint.getTemplateHeader();
        info.put("SUB_TYPE", "");
        info.put("FILETYPE", "DATABASE");

        itMaint.setRecordList(records);
        itMaint.setConditions(null);

        // One record, named with the localized UNNAMED text and parented to NONE, holds every
        // field.
        Record record = new Record();
        record.setName(LocalizedText.getLocalizedString("UNNAMED"));
        record.setParent("NONE");
        record.setQueryType("SELECT");

        if (sqlb.getSqlFields() != null) {
            String selMod = sqlb.getSelectModifiers();
            boolean selModApplied = false;
            Iterator iter = sqlb.getSqlFields().iterator();

            while (iter.hasNext()) {
                SQLField fld = (SQLField) iter.next();

                String tab = "";
                if (fld.getTableName() != null) {
                    tab = fld.getTableName().trim();
                }

                String col = "";
                if (fld.getColumn() != null) {
                    col = fld.getColumn().trim();
                }

                // Select modifiers are folded into the first field only. For example, modifier
                // "DISTINCT" with table "t" and column "a" gives the column text "DISTINCT t.a"
                // and an empty table name, and later fields stay as parsed.
                if (!selModApplied && selMod != null && !selMod.trim().equals("")) {
                    if (tab != null && !tab.trim().equals("")) {
                        col = selMod.trim() + " " + tab + "." + col;
                    } else {
                        col = selMod.trim() + " " + col;
                    }
                    tab = "";
                    selModApplied = true;
                }

                // The column text serves as the description, field name, map name and column name.
                Field field = new Field();
                field.setDescr(col);
                field.setFieldName(col);
                field.setMapName(col);
                field.setColumnName(col);
                field.setTableName(tab);

                // A field whose parsed type is missing or blank falls back to the localized ALPHA
                // type.
                if (fld.getColumnType() != null && fld.getColumnType().trim().length() != 0) {
                    field.setFieldType(fld.getColumnType());
                } else {
                    field.setFieldType(LocalizedText.getLocalizedString("ALPHA"));
                }

                record.getFieldList().add(field);
            }

            // The search is done on an upper-cased copy, so any case of FROM matches. For example,
            // "select a from t where x=1" produces a WHERE clause holding "from t where x=1".
            int index = sql.toUpperCase().indexOf("FROM");

            if (index != -1) {
                String fromString = sql.substring(index);
                Clause clause = new Clause("WHERE", fromString);
                ArrayList list = new ArrayList();
                list.add(clause);
                record.setClauseList(list);
            }
        }

        records.add(record);

        itMaint.saveTemplate();
    }


    /**
     * Generates a 997 template for the inbound EDI template just named, using the generator's
     * location-and-name form with the inbound folder and "name.xml". The current sash must be
     * inbound, because it is cast directly. Any exception is only printed to standard error, with
     * no box.
     */
    private void generate997() {
        try {
            ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");

            InboundSash inboundSash = (InboundSash) currentSash;
            inboundSash.workflowNavigatorTree.getSelection();
            String name = txtName.getText();
            name = name.toLowerCase().trim();
            txtName.setText(name);

            // Inbound template the 997 is generated for
            String fileName = name + ".xml";
            String fileLocation = accountName + File.separator + workflowGroupName +
                    File.separator + "inbound_templates";

            InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)
                    Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");

            // Releases "5010H2" and "5010" map to "5010"; anything else, including a missing entry
            // that becomes "null", maps to "4010".
            String version = props.get("EDI_RELEASE") + "";
            if (!version.equals("5010H2") && !version.equals("5010")) {
                version = "4010";
            } else {
                version = "5010";
            }

            TemplateGenerator edi997Bldr = new TemplateGenerator(new EDI997OutTemplateBuilder(version, "997"));

            edi997Bldr.generateTemplate(fileLocation, fileName);

            // The name shown to the user is "997_" plus the localized FOR text plus the template
            // name; the success text is lower-cased as a whole.
            String newName = "997_" + LocalizedText.getLocalizedString("FOR") + "_" + name;

            if (edi997Bldr.isTemplateCreated()) {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("LBL_997_GENERATION_SUCCESSFUL"));
                dt.setNextPlaceHolder(newName);
                box.setMessage(dt.getText().toLowerCase().trim());
                box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
                box.open();
            } else {
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_OUT_TEM") + "\n" + newName + "\n\n" + LocalizedText.getLocalizedString("BOX_ERR_CANNOT_PARSE_INBOUND_EDI_FORMAT"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Generates an HL7 ACK outbound template for the first item selected in the inbound sash's
     * navigator, using that item's parent as the group. Nothing happens when nothing is selected
     * or the item has no parent, and exceptions are only printed.
     */
    private void generateAck() {
        try {
            ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
            InboundSash inboundSash = (InboundSash) currentSash;
            TreeItem[] items = inboundSash.workflowNavigatorTree.getSelection();

            if (items.length > 0) {
                TreeItem item = items[0];

                TreeItem parentItem = item.getParentItem();

                if (parentItem != null) {
                    // Inbound template the ACK is generated for
                    String fileName = item.getText() + ".xml";
                    String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
                    String wfGroupName = parentItem.getText();

                    String fileLocation = accountName + File.separator + wfGroupName +
                            File.separator + "inbound_templates";

                    // The ACK is written as an outbound template
                    String ackFileName = "ack_" + LocalizedText.getLocalizedString("FOR") + "_" + fileName;

                    String ackFileLocation = accountName + File.separator + wfGroupName +
                            File.separator + "outbound_templates";

                    // Release "25" is kept, and every other value, including a missing one,
                    // becomes "28".
                    String version = props.get("HL7_RELEASE") + "";
                    if (!version.equals("25")) {
                        version = "28";
                    }

                    HL7TemplateBuilder hl7ackBldr = new HL7TemplateBuilder(version, "ACK");
                    hl7ackBldr.createACKForInbound(ackFileLocation, ackFileName, fileLocation, fileName);
                    String newName = "ack_" + LocalizedText.getLocalizedString("FOR") + "_" + item.getText();
                    if (hl7ackBldr.isAckCreated()) {
                        MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
                        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("LBL_HL7__ACK_GENERATION_SUCCESSFUL"));
                        dt.setNextPlaceHolder(newName);
                        box.setMessage(dt.getText());
                        box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
                        box.open();
                    } else {
                        MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                        box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_OUT_TEM") + "\n" + newName + "\n\n" + LocalizedText.getLocalizedString("BOX_ERR_CANNOT_PARSE_INBOUND_HL7_FORMAT"));
                        box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                        box.open();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
