/*
 * Runs the last page of the new-inbound-template wizard as a modal SWT dialog: it asks for a
 * template name and, on Finish, writes the template into the "inbound_templates" folder of the
 * selected workflow group under the account root. The constructor finds the workflow group from
 * the selection in the Session's current InboundSash, builds the dialog, and runs its own event
 * loop until the shell is disposed. createTemplate checks the name and then picks one builder by
 * the props "TYPE" value: a blank CSV template, a copy, schema or sample conversion (DTD, XSD,
 * XML), EDI generation (SEF file or EDI standard), or SQL parsing. Each builder returns true after
 * adding a tree item, which lets the dialog close; false leaves it open for another name. The
 * props map is shared by all wizard pages and carries earlier choices in and the typed name back
 * out.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Clause;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.inbound.InboundController;
import com.norsalor.bridgegate.gui.screen.inbound.InboundSash;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.importUtils.TemplateWizardConstants;
import com.norsalor.bridgegate.importUtils.dr.builder.TemplateGenerator;
import com.norsalor.bridgegate.importUtils.dr.builder.in.EDIInTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.out.EDI997OutTemplateBuilder;
import com.norsalor.bridgegate.importUtils.xml.DTDToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XMLToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XSDToInboundTemplate;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.sql.verifier.SQLBundle;
import com.norsalor.bridgegate.sql.verifier.SQLField;
import com.norsalor.bridgegate.sql.verifier.SQLVerifier;
import com.norsalor.bridgegate.util.UnicodeSupport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class CreateNewInboundWizard4 implements TemplateWizardConstants {
	/**
	 * Stays null when the navigator has no selection, because the constructor then shows only an
	 * error box and builds no dialog.
	 */
	Shell shell;
	Text txtName;
	Tree workflowGroupNavigatorTree;

	/**
	 * The workflow group's tree node; every builder adds its new template item beneath it.
	 */
	TreeItem parentItem;
	BridgeGateController bc = BridgeGateController.getInstance();
	ClientController client = ClientController.getInstance();

	/**
	 * accountName and workflowGroupName are the two middle folders of every template path, as in
	 * root/account/group/inbound_templates/name.xml.
	 */
	String accountName;
	String workflowGroupName;
	
	/**
	 * Wizard state shared with the other pages; this page reads TYPE, NAME, PATH, COPYFILE, ROOT,
	 * XSD, DTD, XML, EDI_RELEASE, EDI_TRX and GENERATE_997, and writes NAME.
	 */
	HashMap props;
	Display display = (Display) Session.getAttribute("DISPLAY");  
	
	/**
	 * Does not return until the dialog is closed, because it runs the SWT event loop itself at the
	 * end.
	 */
	public CreateNewInboundWizard4(Tree tree, HashMap props) {
		workflowGroupNavigatorTree = tree;
		this.props = props;

		accountName = (String)Session.getAttribute("ACCOUNT_NAME");
		ClientSashForm sash = (ClientSashForm)Session.getAttribute("CURRENT_SASH");
		InboundSash isash = (InboundSash)sash;
		Tree workflowNavigatorTree = isash.workflowNavigatorTree;
		
		TreeItem[] items = workflowNavigatorTree.getSelection();
		// With an empty selection the else branch only reports that no workflow group exists yet.
		if (items.length > 0) {
			TreeItem item = items[0];
			// A node whose data is "inbound_templates" is used as the group itself. Any other
			// selected node is treated as a child of the group, so its parent supplies both the
			// node and the name.
			if ("inbound_templates".equals(item.getData())) {
				workflowGroupName = item.getText();
				parentItem = item;
			} else {
				parentItem = item.getParentItem();
				workflowGroupName = parentItem.getText();
			}
			
			shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
			shell.setText(LocalizedText.getLocalizedString("TIT_NEW_IN_TEM_WIZ"));
			shell.setSize(495, 495);
			shell.setImage(ImageManager.imgApplicationIcon16);
	
			// Reuses the bounds saved by the last wizard page so that moving from page to page
			// keeps the dialog in the same place. Only the first page gets centered on the
			// workbench.
			if (ClientController.getWizardLocation() != null) {
				Rectangle rect = ClientController.getWizardLocation();
				shell.setBounds(rect);
			} else {
				Rectangle rect = shell.getBounds();
				int x = XMLEditor.getCenterXofWorkbench(rect.width);
				int y = XMLEditor.getCenterYofWorkbench(rect.height);
				shell.setLocation(x, y);
			}
	
			// Closing from the title bar saves the bounds here. The Back, Finish and Cancel
			// handlers save them themselves because shell.dispose() does not fire shellClosed.
			shell.addShellListener(new ShellAdapter() {
				public void shellClosed(ShellEvent e) {
					Rectangle rect = shell.getBounds();
					ClientController.setWizardLocation(rect);
				}
			});
			// Escape disposes the dialog without saving its bounds, so the next wizard reopens at
			// the last position that was saved.
			shell.addListener(SWT.Traverse, new Listener() {
				public void handleEvent(Event e) {
					if (e.detail == SWT.TRAVERSE_ESCAPE) {
						shell.dispose();
					}
				}
			});
	
			Label lblTitle = new Label(shell, SWT.NONE);
			lblTitle.setBackground(Session.getWhite());
			lblTitle.setFont(Session.getDialogTitleFont());
			// Only the title wording depends on whether this is a copy; the rest of the page is
			// the same for every type.
			if (props.get("TYPE") != null && props.get("TYPE").toString().equals("COPY")) {
				lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_INBOUND_WIZARD4_COPY_TIT"));
			} else {
				lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_INBOUND_WIZARD4_TIT"));
			}
	
			Label lblDescription = new Label(shell, SWT.NONE);
			lblDescription.setBackground(Session.getWhite());
			lblDescription.setFont(Session.getDialogDescriptionFont());
			lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_INBOUND_WIZARD4_DESC"));
			
			Label lblBlackLine = new Label(shell, SWT.NONE);
			lblBlackLine.setImage(ImageManager.imgBlackLine);
	
			Label lblBlueSwoosh = new Label(shell, SWT.NONE);
			lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);
	
			Label label = new Label(shell, SWT.NONE);
			label.setText(LocalizedText.getLocalizedString("LBL_IN_TEM_NM"));
	
			txtName = new Text(shell, SWT.BORDER);
			// Names longer than 50 characters cannot be typed; later steps add ".xml" to the name
			// to get the file name.
			txtName.setTextLimit(50);
			txtName.setText(props.get("NAME") != null?(String)props.get("NAME"):"");
			// Without a NAME from an earlier page, the name is taken from the PATH file name.
			// Example: "C:/in/orders.v2.xml" becomes "C:\in\orders.v2.xml", then "orders.v2.xml"
			// after the last backslash, then "orders" before the first dot.
			if (txtName.getText().length() == 0) {
				String path = (String)props.get("PATH");
				if (path != null) {
					path = path.replace('/', '\\');
					path = path.substring(path.lastIndexOf("\\") + 1);
					if (path.indexOf(".") != -1) {
						path = path.substring(0, path.indexOf("."));
					}
					txtName.setText(path);
					// Selecting the suggested name lets the first keystroke replace it.
					txtName.selectAll();
				}
			}
			
			Label lblLine = new Label(shell, SWT.NONE);
			lblLine.setImage(ImageManager.imgLine);
	
			final Button btnBack = new Button(shell, SWT.PUSH);
			btnBack.setText(LocalizedText.getLocalizedString("BTN_BACK"));
			
			// A "COPY" popup action marks this as the first page shown, so Back is disabled. The
			// flag is reset to the string "NULL" so that a later wizard opened from elsewhere has
			// Back enabled again.
			if (Session.getAttribute("MENU_POPUP_ACTION_TYPE") != null && (Session.getAttribute("MENU_POPUP_ACTION_TYPE").toString().equals("COPY"))) {
				Session.setAttribute("MENU_POPUP_ACTION_TYPE", "NULL");
				btnBack.setEnabled(false);
			} else {
				btnBack.setEnabled(true);
			}
			btnBack.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					Rectangle rect = shell.getBounds();
					ClientController.setWizardLocation(rect);
					
					// The typed name is saved into props before disposing, so the earlier page and
					// a later return here keep it. The earlier page is picked by TYPE: none goes
					// to page 1; DTD, XSD, SEF and SQL go to page 2; COPY and STL go to page 3;
					// EDI_STD goes to the EDI standard page with isOutbound false. Any other TYPE
					// value just closes the dialog.
					String type = (String)props.get("TYPE");
					props.put("NAME", txtName.getText());
					// Dispose first, because the next page's constructor runs its own modal loop
					// and would otherwise sit on top of this shell.
					shell.dispose();
	
					if (type == null) {
						new CreateNewInboundWizard1(workflowGroupNavigatorTree, props);
					} else if (type.equals("DTD") || type.equals("XSD") || type.equals("SEF") || type.equals("SQL")) {
						new CreateNewInboundWizard2(workflowGroupNavigatorTree, props);
					} else if (type.equals("COPY") || type.equals("STL")) {
						new CreateNewInboundWizard3(workflowGroupNavigatorTree, props);
					} else if (type.equals("EDI_STD")) {
						boolean isOutbound = false;
						new CreateFromEDIStd3(workflowGroupNavigatorTree, props,isOutbound );
					}
				}
			});	
			
			final Button btnNext = new Button(shell, SWT.PUSH);
			btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT"));
			// Next is never enabled here; Finish is the only way forward.
			btnNext.setEnabled(false);
			
			final Button btnFinish = new Button(shell, SWT.PUSH);
			btnFinish.setText(LocalizedText.getLocalizedString("BTN_FINISH"));
			// Finish does not close the dialog itself; createTemplate disposes the shell only when
			// a builder succeeds.
			btnFinish.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					Rectangle rect = shell.getBounds();
					ClientController.setWizardLocation(rect);
		
					createTemplate(props);
				}
			});
	
			final Button btnCancel = new Button(shell, SWT.PUSH);
			btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
			btnCancel.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					Rectangle rect = shell.getBounds();
					ClientController.setWizardLocation(rect);
		
					shell.dispose();
				}
			});
		
			FormLayout form = new FormLayout();
			shell.setLayout(form);
			
			FormData data = new FormData();
			data.top = new FormAttachment(0, 0);
			// The swoosh image sits in the last 47 pixels of the width, so the title and
			// description stop at that edge.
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
			// The separator line sits 45 pixels above the bottom, just over the button row, which
			// starts 30 pixels from the bottom.
			data.top = new FormAttachment(100, -45);
			lblLine.setLayoutData(data);
	
			data = new FormData();
			// The name label is fixed 100 pixels from the top and 20% across; the text field
			// follows 5 pixels to its right.
			data.top = new FormAttachment(0, 100);
			data.left = new FormAttachment(20, 0);
			label.setLayoutData(data);
	
			data = new FormData();
			data.top = new FormAttachment(0, 100);
			data.left = new FormAttachment(label, 5);
			data.width = 125;
			txtName.setLayoutData(data);
	
			// The buttons are laid out from the right. Cancel starts 75 pixels from the right
			// edge, Finish and Next each sit 4 pixels to the left of the button before them, and
			// Back touches Next.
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
	
			// Enter in the name field triggers Finish.
			shell.setDefaultButton(btnFinish);
	
			shell.open();
			// Dispatches events until some handler disposes the shell; only then does the
			// constructor return.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} else {
			// Here shell is still null, so the message box is parented to the navigator's shell.
			MessageBox box = new MessageBox(workflowNavigatorTree.getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_NO_WF_GROUPS_CREATED__CREATE_ONE_FIRST"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
		}
	}

	/**
	 * Trims the name and writes it back into the field, then checks that it is not empty and that
	 * Utils.validateFileName accepts it. Each builder also lowercases it, so "  Orders " is saved
	 * as "orders.xml". On any failure it returns early, leaving the dialog open and skipping the
	 * navigator refresh. A TYPE that matches no branch creates nothing and leaves the dialog open,
	 * but still refreshes the navigator selection.
	 */
	private void createTemplate(HashMap props) {
		String type = (String)props.get("TYPE");
		
		String name = txtName.getText();
		name = name.trim();
		txtName.setText(name);

		if (name == null || name.trim().length() == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_IN_TEM"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
		}
        
        if (!Utils.validateFileName(name)) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NAMES_CANNOT_CONTAIN_CERTAIN_CHARS_OR_SPACES"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
        }

		if (type == null) {
			if (!newIn()) return;
			shell.dispose();
		} else if (type.equals("COPY")) {
			if (!copyIn()) return;
			shell.dispose();
		} else if (type.equals("STL")) {
			if (!copyIn()) return;
			shell.dispose();
		} else if (type.equals("DTD")) {
			if (!dtdIn()) return;
			shell.dispose();
		} else if (type.equals("XSD")) {
			if (!xsdIn()) return;
			shell.dispose();
		} else if (type.equals("XML")) {
			if (!xmlIn()) return;
			shell.dispose();
		} else if (type.equals("SEF")) {
			if (!sefIn()) return;
			shell.dispose();
		} else if (type.equals("EDI_STD")) {
			if (!ediSDRIn()) return;
			shell.dispose();
		} else if (type.equals("SQL")) {
			if (!sqlIn()) return;
			shell.dispose();				
		}

		InboundController.setWorkflowGroupNavigatorSelection();
	}

	/**
	 * Builds an inbound template from the SEF file named by PATH, and optionally a 997 outbound
	 * template too. The template folder is created before the existence check so that generation
	 * has somewhere to write.
	 */
	private boolean sefIn() {
		String name = txtName.getText();
		name = name.toLowerCase().trim();
		txtName.setText(name);

		String path = (String) props.get("PATH");

		File file = new File(bc.getAccountRootDir()
				+ "/"
				+ accountName
				+ "/"
				+ workflowGroupName
				+ "/"
				+ "inbound_templates");
		file.mkdirs();
		
		file = new File(bc.getAccountRootDir()
				+ "/"
				+ accountName
				+ "/"
				+ workflowGroupName
				+ "/"
				+ "inbound_templates"
				+ "/"
				+ name
				+ ".xml");
		if (file.exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		} 

		try {
			// The information box is modal, so parsing starts only after the user confirms the
			// notice.
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_PARSING_MAY_TAKE_A_MINUTE"));
			box.open();
			
			// The generator takes the location relative to the account root, without the root
			// prefix that the mkdirs calls add.
			String xmlLocation = accountName + "/"+ workflowGroupName + "/"+ "inbound_templates";
			TemplateGenerator sef = new TemplateGenerator(new EDIInTemplateBuilder(path));
			sef.generateTemplate(xmlLocation, name + ".xml");
			
			// The 997 is an outbound template: it goes to the group's outbound templates as
			// "997_for_<name>", so the inbound template just created stays.
			if("TRUE".equals(props.get("GENERATE_997"))){
				TemplateGenerator edi997Template2 = new TemplateGenerator(new EDI997OutTemplateBuilder("", "SEF"));
				String ackLocation = accountName + "/" + workflowGroupName + "/" + "outbound_templates";
				new File(bc.getAccountRootDir() + "/" + ackLocation).mkdirs();
 				edi997Template2.generateTemplate(ackLocation, ("997_" + LocalizedText.getLocalizedString("FOR") + "_" + name + ".xml").toLowerCase());
			}
			
			// Errors point the user to the client error log under the BridgeGate root. Warnings
			// are listed in the success box. Because the count is checked after the warning is
			// appended and before it is incremented, the list stops after the 17th warning: the
			// check is 0 for the first and 16 for the 17th.
			if (sef.getErrors().size() == 0) {
				box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
				
				String message = LocalizedText.getLocalizedString("BOX_IN_TEM_SUCCESSFULLY_CREATED_FROM_SEF_FILE");
				if(sef.getWarnings().size() > 0){
					message += "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
					int totalWarningCount = 0;
					message += "\n\n";
					Iterator iterator = sef.getWarnings().iterator();
					while (iterator.hasNext()){
	                    String warning = (String) iterator.next();
						message += warning + "\n";
						if(totalWarningCount++ > 15){
							break;
						}
					}
				}
				box.setMessage(message);
				box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
				box.open();

			} else {
				String logPath = bc.getBridgeGateRootDir() + File.separator + "client" + File.separator + "BridgeGateClient.err.txt";
				box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_EDI") + "\n" + logPath);
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
			}
			// The tree item is added after either box, so it appears and true is returned even
			// when the generator reported errors.
			TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
			newItem.setText(name);
			newItem.setImage(ImageManager.imgInboundTemplate16);
			newItem.setData("TEMPLATE");
			workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });

		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SEF_FILE__POSSIBLE_SEF_MALFORMED_OR_VERSION_INCOMP") + e.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		}
		return true;
	}

	/**
	 * Generates the inbound template from an EDI release and transaction set chosen on an earlier
	 * page instead of from a file. A missing props key is turned into the text "null" by the
	 * string concatenation.
	 */
	private boolean ediSDRIn() {
		String name = txtName.getText();
		name = name.toLowerCase().trim();
		txtName.setText(name);

		String releaseUID = "" + props.get("EDI_RELEASE");
		String trxSetID = "" + props.get("EDI_TRX");
		
		File file = new File(bc.getAccountRootDir()
				+ "/"
				+ accountName
				+ "/"
				+ workflowGroupName
				+ "/"
				+ "inbound_templates");
		file.mkdirs();
		
		file = new File(bc.getAccountRootDir()
				+ "/"
				+ accountName
				+ "/"
				+ workflowGroupName
				+ "/"
				+ "inbound_templates"
				+ "/"
				+ name
				+ ".xml");
		if (file.exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		} 

		try {
			String xmlLocation = accountName + "/"+ workflowGroupName + "/"+ "inbound_templates";
			// Unlike sefIn, no error list is checked here; only an exception counts as failure.
			TemplateGenerator ediBldr = new TemplateGenerator(new EDIInTemplateBuilder(releaseUID, trxSetID));
			ediBldr.generateTemplate(xmlLocation, name + ".xml");
			
			if("TRUE".equals(props.get("GENERATE_997"))){
				// The 997 builder gets the same release and transaction set IDs as the inbound
				// template.
				TemplateGenerator edi997Template2 = new TemplateGenerator(new EDI997OutTemplateBuilder(releaseUID, trxSetID));
				String ackLocation = accountName + "/" + workflowGroupName + "/" + "outbound_templates";
				new File(bc.getAccountRootDir() + "/" + ackLocation).mkdirs();
 				edi997Template2.generateTemplate(ackLocation, ("997_" + LocalizedText.getLocalizedString("FOR") + "_" + name + ".xml").toLowerCase());
			}

			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			String message = LocalizedText.getLocalizedString("BOX_IN_TEM_SUCCESSFULLY_CREATED_FROM_EDI_SDR");
			if (ediBldr.getWarnings().size() > 0) {
				message += "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
				int totalWarningCount = 0;
				message += "\n\n";
				Iterator iterator = ediBldr.getWarnings().iterator();
				while (iterator.hasNext()) {
					String warning = (String) iterator.next();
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
			newItem.setImage(ImageManager.imgInboundTemplate16);
			newItem.setData("TEMPLATE");
			workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });
		
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			// The exception text passes through LocalizedText.expandCoreSubString before it is
			// added to the message.
			box.setMessage(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_EDI") + LocalizedText.expandCoreSubString(e.getMessage()));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		}
		return true;
	}

	/**
	 * Converts the XSD parser an earlier page stored under "XSD" into an inbound template rooted
	 * at the element named by ROOT. The existence check runs before the folder is created; a
	 * missing folder just means the file does not exist yet.
	 */
	private boolean xsdIn() {
		String name = txtName.getText();
		name = name.toLowerCase().trim();
		txtName.setText(name);
		File file = new File(bc.getAccountRootDir()
				+ "/"
				+ accountName
				+ "/"
				+ workflowGroupName
				+ "/"
				+ "inbound_templates"
				+ "/"
				+ name
				+ ".xml");
		if (file.exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		} 

		try {
			XSDToInboundTemplate xsdIn = (XSDToInboundTemplate)props.get("XSD");
			String root = (String)props.get("ROOT");	
			InboundTemplateMaintenance itMaint = xsdIn.createTemplate(root);
			
			// Wraps the maintenance object in an InboundTemplate with one condition,
			// "INTERNAL_NEW3", that names the file. conditionalTemplateFileName gets the relative
			// path, for example acct/group/inbound_templates/orders.xml.
			InboundTemplate it = new InboundTemplate();
			it.setInboundTemplateMaintenance(itMaint);
			it.setTemplateLocation(accountName+ "/"+ workflowGroupName+ "/"+ "inbound_templates");
			ConditionalTemplate ct = new ConditionalTemplate();
			ct.setName("INTERNAL_NEW3");
			itMaint.conditionalTemplateFileName = it.getTemplateLocation() + "/" + name+ ".xml";
			ct.setTemplateName(name + ".xml");
			it.addCondition(ct);

			// The folder must exist before saveTemplate runs.
			file = new File(bc.getAccountRootDir() + "/" + it.getTemplateLocation());
			file.mkdirs();

			String result = itMaint.saveTemplate();
			// saveTemplate returning null counts as a failed save; any non-null result counts as
			// success.
			if (result == null) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				return false;
			}
			
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_IN_TEM_SUCCESSFULLY_CREATED_FROM_SCHEMA_DOC"));
			box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
			box.open();
			TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
			newItem.setText(name);
			newItem.setImage(ImageManager.imgInboundTemplate16);
			newItem.setData("TEMPLATE");
			workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });

		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SCHEMA_DOC__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		}
		return true;
	}

	/**
	 * Same steps as xsdIn, but the parser comes from the "DTD" key. The whole body is inside the
	 * try, so any exception, even from the name check, shows the DTD parse message.
	 */
	private boolean dtdIn() {
		try {
			String name = txtName.getText();
			name = name.toLowerCase().trim();
			txtName.setText(name);
			File file = new File(bc.getAccountRootDir()
					+ "/"
					+ accountName
					+ "/"
					+ workflowGroupName
					+ "/"
					+ "inbound_templates"
					+ "/"
					+ name
					+ ".xml");
			if (file.exists()) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				return false;
			} 
				
			DTDToInboundTemplate dtdit = (DTDToInboundTemplate)props.get("DTD");
			String root = (String)props.get("ROOT");
			InboundTemplateMaintenance itMaint = dtdit.createTemplate(root);
			
			InboundTemplate it = new InboundTemplate();
			it.setInboundTemplateMaintenance(itMaint);
			it.setTemplateLocation(accountName+ "/"+ workflowGroupName+ "/"+ "inbound_templates");
			ConditionalTemplate ct = new ConditionalTemplate();
			ct.setName("INTERNAL_NEW3");
			itMaint.conditionalTemplateFileName = it.getTemplateLocation() + "/"+ name+ ".xml";
			ct.setTemplateName(name + ".xml");
			it.addCondition(ct);

			file = new File(bc.getAccountRootDir() + "/" + it.getTemplateLocation());
			file.mkdirs();
			String result = itMaint.saveTemplate();
			if (result == null) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				return false;
			}
			
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_IN_TEM_SUCCESSFULLY_CREATED_FROM_DTD_FILE"));
			box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
			box.open();
			TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
			newItem.setText(name);
			newItem.setImage(ImageManager.imgInboundTemplate16);
			newItem.setData("TEMPLATE");
			workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });

		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_DTD_FILE__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		}
		return true;
	}

	/**
	 * Same steps as dtdIn, using the "XML" key, which holds a template built from a sample XML
	 * document. The existence check here joins the path with File.separator rather than "/".
	 */
	private boolean xmlIn() {
		try {
			String name = txtName.getText();
			name = name.toLowerCase().trim();
			txtName.setText(name);
			
			String templateLocation = bc.getAccountRootDir()
									+ File.separator
									+ accountName
									+ File.separator
									+ workflowGroupName
									+ File.separator
									+ "inbound_templates"
									+ File.separator
									+ name
									+ ".xml";
			File file = new File(templateLocation);
			
			if (file.exists()) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
					box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
					box.open();
					return false;
			} 
				
			XMLToInboundTemplate xmlIn = (XMLToInboundTemplate)props.get("XML");
			String root = (String)props.get("ROOT");
			InboundTemplateMaintenance itMaint = xmlIn.createTemplate(root);
			
			InboundTemplate it = new InboundTemplate();
			it.setInboundTemplateMaintenance(itMaint);
			it.setTemplateLocation(accountName+ "/"+ workflowGroupName+ "/"+ "inbound_templates");
			ConditionalTemplate ct = new ConditionalTemplate();
			ct.setName("INTERNAL_NEW3");
			itMaint.conditionalTemplateFileName = it.getTemplateLocation() + "/" + name+ ".xml";
			ct.setTemplateName(name + ".xml");
			it.addCondition(ct);

			file = new File(bc.getAccountRootDir() + "/" + it.getTemplateLocation());
			file.mkdirs();
			String result = itMaint.saveTemplate();
			if (result == null) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				return false;
			}
			
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_IN_TEM_SUCCESSFULLY_CREATED_FROM_XML_FILE"));
			box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
			box.open();
			TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
			newItem.setText(name);
			newItem.setImage(ImageManager.imgInboundTemplate16);
			newItem.setData("TEMPLATE");
			workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });

		} catch (Exception e) {
			// Only this builder also prints the stack trace before showing the box.
			e.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_XML_FILE__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		}
		return true;
	}

	/**
	 * Copies an existing template file byte for byte under the new name, then resets its revision.
	 * COPYFILE holds the source path without its extension; ".xml" is added when it is opened.
	 */
	private boolean copyIn() {
		String name = txtName.getText();
		String copy = (String) props.get("COPYFILE");

		name = name.toLowerCase().trim();
		txtName.setText(name);

		File file = new File(bc.getAccountRootDir()
				+ "/"
				+ accountName
				+ "/"
				+ workflowGroupName
				+ "/"
				+ "inbound_templates");
		if (!file.isDirectory()){ 
			file.mkdirs();
		}
		
		file = new File(bc.getAccountRootDir()
				+ "/"
				+ accountName
				+ "/"
				+ workflowGroupName
				+ "/"
				+ "inbound_templates"
				+ "/"
				+ name
				+ ".xml");
		if (file.exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		} 

		try {
			byte[] data = new byte[1024];
			int totalCount = 0;
			int byteCount;
			FileInputStream fis = new FileInputStream(copy + ".xml");
			BufferedInputStream bis = new BufferedInputStream(fis);
			FileOutputStream fos = new FileOutputStream(bc.getAccountRootDir()
					+ "/"
					+ accountName
					+ "/"
					+ workflowGroupName
					+ "/"
					+ "inbound_templates"
					+ "/"
					+ name
					+ ".xml");
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// Reads up to 1024 bytes at a time and writes exactly the count returned, so the last
			// partial block is copied without extra bytes.
			while ((byteCount = bis.read(data, 0, 1024)) > -1) {
				totalCount += byteCount;
				bos.write(data, 0, byteCount);
			}
			bis.close();
			fis.close();
			bos.close();
			fos.close();
			
			// Reset the revision id of the copied template to 1
			BufferedReader br = UnicodeSupport.createBufferedReader(new File(bc.getAccountRootDir()
				+ "/"
				+ accountName
				+ "/"
				+ workflowGroupName
				+ "/"
				+ "inbound_templates"
				+ "/"
				+ name
				+ ".xml"), "UTF-8");
			StringBuffer buffer = new StringBuffer();
			String str = "";
			// Rewrites the first REVISION_ID on each line by keeping the text up to the attribute
			// name and skipping past its two quotes. Example: <INFO REVISION_ID="7"></INFO> keeps
			// "<INFO REVISION_ID", skips ="7", keeps "></INFO>", and becomes <INFO
			// REVISION_ID="1"></INFO>.
			while ((str = br.readLine()) != null) {
				if (str.indexOf("REVISION_ID") != -1) {
					String pre = str.substring(0,str.indexOf("REVISION_ID") + "REVISION_ID".length());
					str = str.substring(str.indexOf("REVISION_ID") + "REVISION_ID".length());
					str = str.substring(str.indexOf("\"") + 1);
					str = str.substring(str.indexOf("\"") + 1);
					str = pre + "=\"" + 1 + "\"" + str;
				}
				// Every line is rejoined with CRLF, whatever line endings the source file used.
				buffer.append(str + "\r\n");
			}
			br.close();
			
			BufferedWriter bw = null;
			// An IOException while writing the file back is caught here and ignored; the byte copy
			// already exists and the method goes on to report success.
			try {
				bw = UnicodeSupport.createBufferWriter(new File(bc.getAccountRootDir()
					+ "/"
					+ accountName
					+ "/"
					+ workflowGroupName
					+ "/"
					+ "inbound_templates"
					+ "/"
					+ name
					+ ".xml"), "UTF-8");
				bw.write(buffer.toString());
				bw.flush();
				bw.close();
			} catch (IOException ex) {
			}

		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_COPYING_IN_TEM") + e.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		}

		TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
		newItem.setText(name);
		newItem.setImage(ImageManager.imgInboundTemplate16);
		newItem.setData("TEMPLATE");
		workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });
		return true;
	}

	/**
	 * Creates an empty template: a fixed XML skeleton with CSV file type and revision 0 in its
	 * header and an empty BODY. The file goes through FileWriter, which uses the platform's
	 * default encoding rather than the UTF-8 used in copyIn.
	 */
	private boolean newIn() {
		String name = txtName.getText();
		name = name.toLowerCase().trim();
		txtName.setText(name);
		File file = new File(bc.getAccountRootDir()
				+ "/"
				+ accountName
				+ "/"
				+ workflowGroupName
				+ "/"
				+ "inbound_templates");
		file.mkdirs();
		
		file = new File(bc.getAccountRootDir()
				+ "/"
				+ accountName
				+ "/"
				+ workflowGroupName
				+ "/"
				+ "inbound_templates"
				+ "/"
				+ name
				+ ".xml");
		if (file.exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		} 
		try {
			file.createNewFile();
			BufferedWriter out = new BufferedWriter(new FileWriter(bc.getAccountRootDir()
					+ "/"
					+ accountName
					+ "/"
					+ workflowGroupName
					+ "/"
					+ "inbound_templates"
					+ "/"
					+ name
					+ ".xml"));
			out.write("<?xml version=\"1.0\" ?><TEMPLATE><TEMPLATE_HEADER><INFO VERSION=\"6.0\"></INFO><INFO DELIMITER=\"%2C\"></INFO><INFO LINEDELIMITER=\"CRLF\"></INFO><INFO TRIMDATA=\"FALSE\"></INFO><INFO URLDECODE=\"FALSE\"></INFO><INFO REVISION_ID=\"0\"></INFO><INFO FILETYPE=\"CSV\"></INFO><INFO UNCSV=\"FALSE\"></INFO></TEMPLATE_HEADER><BODY></BODY></TEMPLATE>");
			out.flush();
			out.close();
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_IN_TEM") + e.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return false;
		}

		TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
		newItem.setText(name);
		newItem.setData("TEMPLATE");
		newItem.setImage(ImageManager.imgInboundTemplate16);
		workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });
		return true;
	}
	
	/**
	 * Builds a database-type inbound template from the SELECT statement in the file named by PATH.
	 * Catching Throwable means parser errors are shown in the box as well as exceptions.
	 */
	private boolean sqlIn() {
		String name = txtName.getText().toLowerCase();
		name = name.trim();
		txtName.setText(name);

		String path = (String)props.get("PATH");
		MessageBox box = null;
		File file = new File(bc.getAccountRootDir()
						+ "/"
						+ accountName
						+ "/"
						+ workflowGroupName
						+ "/" + "inbound_templates"
						+ "/"
						+ name
						+ ".xml");
		if (file.exists()) {
				box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				return false;
		}
		try {
			String xmlLocation = accountName + "/"+ workflowGroupName + "/"+ "inbound_templates";
			String SQL = getFileContentsAsString(new File(path));
			// An empty result means getFileContentsAsString found no SELECT; the thrown message
			// then appears in the catch's error box.
			if (SQL.length() == 0) {
				throw new Exception(LocalizedText.getLocalizedString("BOX_SQL_MUST_BEGIN_WITH_SELECT"));
			}
			SQLBundle sqlb = new SQLVerifier().parse(SQL);
			// The full parse result is printed to standard output.
			System.out.println(sqlb.toFullString());
			createInbound(xmlLocation, name + ".xml", SQL, sqlb);
			
			box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			String message = LocalizedText.getLocalizedString("BOX_IN_TEM_SUCCESSFULLY_CREATED_FROM_SQL_FILE");
			box.setMessage(message);
			box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
			box.open();
			TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
			newItem.setText(name);
			newItem.setImage(ImageManager.imgInboundTemplate16);
			newItem.setData("TEMPLATE");
			workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });

		} catch (Throwable t) {
				box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SQL_FILE") + t.toString());
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				return false;
		}
		return true;
	}
	
	
	/**
	 * Reads the whole file as UTF-8 in 1024-character chunks and returns the text from the first
	 * "SELECT", in any letter case, to the end. Example: "-- q\nselect a from t" returns "select a
	 * from t". Text with no SELECT returns "". A failure to close the reader is printed, not
	 * thrown.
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
				sql = sql.substring(sql.toUpperCase().indexOf("SELECT"));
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
	 * Saves an inbound template with a single record whose fields are the parsed SELECT columns.
	 * The target file is created empty if it is missing, before a maintenance object is requested
	 * for condition "INTERNAL_NEW". The header marks the template as DATABASE with an empty
	 * SUB_TYPE.
	 */
	private void createInbound(String xmlFileLocation, 
			String xmlFileName, 
			String sql, 
			SQLBundle sqlb) throws Exception {
		InboundTemplate it = new InboundTemplate();
		InboundTemplateMaintenance itMaint = null;
		ArrayList records = new java.util.ArrayList();
		ConditionalTemplate ct = new ConditionalTemplate();
		File file = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + xmlFileLocation + "/" + xmlFileName);
		if (!file.exists()) {
			file.createNewFile();
		}
		ct.setName("INTERNAL_NEW");
		ct.setTemplateName(xmlFileName);
		it.addCondition(ct);
		it.setTemplateLocation(xmlFileLocation);
		itMaint = it.getInboundTemplateMaintenance("INTERNAL_NEW");
		Map info = itMaint.getTemplateHeader();
		info.put("SUB_TYPE", "");
		info.put("FILETYPE", "DATABASE");

		itMaint.setRecordList(records);
		itMaint.setConditions(null);
		// The single record gets the localized UNNAMED name, parent "NONE" and query type SELECT.
		Record record = new Record();
		record.setName(LocalizedText.getLocalizedString("UNNAMED"));
		record.setParent("NONE");
		record.setQueryType("SELECT");
		if (sqlb.getSqlFields() != null) {
			String selMod = sqlb.getSelectModifiers();
			boolean selModApplied = false;
			for (Iterator iter = sqlb.getSqlFields().iterator(); iter.hasNext();) {
				SQLField fld = (SQLField) iter.next();
				String tab = "";
				if (fld.getTableName() != null) {
					tab = fld.getTableName().trim();
				}

				String col = "";
				if (fld.getColumn() != null) {
					col = fld.getColumn().trim();
				}

				// The select modifier is folded into the first field only, and that field loses
				// its table. Example: modifier "DISTINCT", table "orders" and column "id" give
				// column "DISTINCT orders.id" with table "". Later fields keep their own table and
				// column.
				if (!selModApplied) {
					if (selMod != null && !selMod.trim().equals("")) {
						if (tab != null && !tab.trim().equals("")) {
							col = selMod.trim() + " " + tab + "." + col;
						} else {
							col = selMod.trim() + " " + col;
						}
						tab = "";
						selModApplied = true;
					}
				}
				Field field = new Field();
				field.setDescr(col);
				field.setFieldName(col);
				field.setMapName(col);
				field.setColumnName(col);
				field.setTableName(tab);
				// A field without a column type gets the localized ALPHA type.
				if(fld.getColumnType()!= null && fld.getColumnType().trim().length()!=0){
					field.setFieldType(fld.getColumnType());
				} else{
					field.setFieldType(LocalizedText.getLocalizedString("ALPHA"));
				}
				record.getFieldList().add(field);
			}

			// The rest of the statement from the first "FROM", in any letter case, is stored as a
			// Clause labelled "WHERE". Example: "select a from t where x=1" stores "from t where
			// x=1". Text without FROM gets no clause list.
			int index = sql.toUpperCase().indexOf("FROM");
			if (index != -1) {
				String fromString = sql.substring(index);
				Clause clause = new Clause("WHERE", fromString);
				java.util.List list = new java.util.ArrayList();
				list.add(clause);
				record.setClauseList(list);
			}
		}
		records.add(record);
		// The result of saveTemplate is not checked; only exceptions reach sqlIn.
		itMaint.saveTemplate();
	}

}
