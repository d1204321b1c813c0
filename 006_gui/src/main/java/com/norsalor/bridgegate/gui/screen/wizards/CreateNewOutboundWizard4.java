/*
 * Lets the user name a new outbound template in the last wizard step, then creates it as an XML
 * file in the selected workflow group's outbound_templates folder. The constructor reads the
 * display, account and selected navigator item from the Session, builds a modal shell and runs its
 * own event loop until that shell is disposed. Finish calls createTemplate, which checks the name
 * and picks one of seven builders by the props TYPE key. Each builder returns true only after
 * adding a TreeItem under parentItem, and only then is the shell disposed. Back saves the typed
 * name into props and reopens the earlier step that TYPE came from. The props map and
 * ClientController's saved wizard bounds carry state between wizard steps.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundSash;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.importUtils.TemplateWizardConstants;
import com.norsalor.bridgegate.importUtils.dr.builder.TemplateGenerator;
import com.norsalor.bridgegate.importUtils.dr.builder.out.EDIOutTemplateBuilder;
import com.norsalor.bridgegate.importUtils.xml.DTDToOutboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XMLToOutboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XSDToOutboundTemplate;
import com.norsalor.bridgegate.localization.LocalizedText;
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
import java.util.HashMap;
import java.util.Iterator;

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

public class CreateNewOutboundWizard4 implements TemplateWizardConstants {
	Shell				shell;
	Text				txtName;
	/**
	 * Navigator tree passed in by the previous step; it is handed back to earlier steps on Back,
	 * and each builder selects its new item in it.
	 */
	Tree				workflowGroupNavigatorTree;
	/**
	 * Group node that new template items are added under. It is set from the outbound navigator
	 * selection before the shell exists.
	 */
	TreeItem			parentItem;
	
	BridgeGateController		bc		= BridgeGateController.getInstance();
	ClientController		client	= ClientController.getInstance();
	
	String				accountName;
	/**
	 * Folder name of the workflow group under the account directory, taken from the text of the
	 * resolved tree item.
	 */
	String				workflowGroupName;

	/**
	 * Map shared by all wizard steps. This step reads TYPE, NAME, PATH, COPYFILE, COPYDIR, XSD,
	 * DTD, XML, ROOT, EDI_RELEASE and EDI_TRX, and writes NAME back on Back.
	 */
	HashMap				props;
	
	Display				display;

	/**
	 * Does not return until the wizard shell is disposed, because the event loop at the end of
	 * this constructor blocks the caller.
	 */
	public CreateNewOutboundWizard4(Tree tr, HashMap hm) {
		display = (Display) Session.getAttribute("DISPLAY");
		
		workflowGroupNavigatorTree = tr;

		props = hm;

		accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		// This cast requires the current sash to be the outbound screen; any other sash type
		// throws ClassCastException here.
		OutboundSash sash = (OutboundSash) currentSash;
		Tree outboundTree = sash.workflowNavigatorTree;

		TreeItem[] items = outboundTree.getSelection();
		if (items.length > 0) {
			TreeItem item = items[0];

			// An item whose data is "outbound_templates" is the group node itself. Any other
			// selected item, such as an existing template, is taken to be a child, so its parent
			// is used as the group.
			if ("outbound_templates".equals(item.getData())) {
				workflowGroupName = item.getText();
				parentItem = item;
			} else {
				parentItem = item.getParentItem();
				workflowGroupName =parentItem.getText();
			}
		} else {
			// The shell is still null at this point, so the navigator's shell parents the message
			// box. The early return leaves the wizard without a shell or event loop.
			MessageBox box = new MessageBox(outboundTree.getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_NO_WF_GROUPS_CREATED__CREATE_ONE_FIRST"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();

			return;
		}

		shell = new Shell(display, (SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER));
		shell.setText(LocalizedText.getLocalizedString("TIT_NEW_OUT_TEM_WIZ"));
		shell.setSize(495, 495);
		shell.setImage(ImageManager.imgApplicationIcon16);

		// Reusing the last saved bounds keeps successive wizard steps at the same place and size.
		// Without saved bounds, the 495x495 shell is centred on the workbench.
		if (ClientController.getWizardLocation() != null) {
			Rectangle rect = ClientController.getWizardLocation();
			shell.setBounds(rect);
		} else {
			Rectangle rect = shell.getBounds();

			int x = XMLEditor.getCenterXofWorkbench(rect.width);
			int y = XMLEditor.getCenterYofWorkbench(rect.height);

			shell.setLocation(x, y);
		}

		shell.addShellListener(new ShellAdapter() {
			// Saving the bounds on close lets the next wizard opened later appear where this one
			// was.
			public void shellClosed(ShellEvent e) {
				Rectangle rect = shell.getBounds();
				ClientController.setWizardLocation(rect);
			}
		});

		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				// Escape disposes the shell directly, which also ends the event loop below.
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					shell.dispose();
				}
			}
		});

		// Title configuration
		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		
		// A COPY flow gets its own title; every other TYPE, including none, uses the generic
		// title.
		if (hm.get("TYPE") != null && hm.get("TYPE").toString().equals("COPY")) {
			lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_OUTBOUND_WIZARD4_COPY_TIT"));
		} else {
			lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_OUTBOUND_WIZARD4_TIT"));
		}
		

		// Description configuration
		Label lblDescription = new Label(shell, SWT.NONE);
		lblDescription.setBackground(Session.getWhite());
		lblDescription.setFont(Session.getDialogDescriptionFont());
		
		lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_OUTBOUND_WIZARD4_DESC"));
		
		// Line configuration
		Label lblBlackLine = new Label(shell, SWT.NONE);
		lblBlackLine.setImage(ImageManager.imgBlackLine);

		// Swoosh configuration
		Label lblBlueSwoosh = new Label(shell, SWT.NONE);
		lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);

		// Name label
		Label label;

		label = new Label(shell, SWT.NONE);
		label.setText(LocalizedText.getLocalizedString("LBL_OUT_TEM_NM"));

		// Name textbox
		txtName = new Text(shell, SWT.BORDER);
		txtName.setTextLimit(50);
		// A name kept from an earlier pass through this step (stored by Back) takes priority over
		// a name derived from PATH.
		txtName.setText((props.get("NAME") != null ? (String) props.get("NAME") : ""));

		if (txtName.getText().length() == 0) {
			// Suggests the source file's base name. For example, "C:/data/orders.v2.xsd" becomes
			// "C:\data\orders.v2.xsd", then "orders.v2.xsd" after the last backslash, then
			// "orders" at the first dot. It is selected so that typing replaces it.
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

		// Line
		Label lblLine = new Label(shell, SWT.NONE);
		lblLine.setImage(ImageManager.imgLine);
		
		// Back button
		Button btnBack = new Button(shell, SWT.PUSH);
		btnBack.setText(LocalizedText.getLocalizedString("BTN_BACK"));

		// A COPY started from the popup menu has no earlier step to go back to, so Back is
		// disabled. The flag is overwritten with the string "NULL" so it affects only this one
		// wizard.
		if (Session.getAttribute("MENU_POPUP_ACTION_TYPE") != null && Session.getAttribute("MENU_POPUP_ACTION_TYPE").toString().equals("COPY")) {
			Session.setAttribute("MENU_POPUP_ACTION_TYPE", "NULL");
			
			btnBack.setEnabled(false);
		} else {
			btnBack.setEnabled(true);
		}

		btnBack.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The bounds are stored before dispose so the earlier step opens in the same
				// place.
				Rectangle rect = shell.getBounds();
				
				ClientController.setWizardLocation(rect);
				
				String type = (String) props.get("TYPE");
				
				// Storing the typed name lets this step refill txtName if the user comes forward
				// again.
				props.put("NAME", txtName.getText());

				// The shell is disposed before the previous step is built, so this wizard's event
				// loop ends once the handler returns.
				shell.dispose();

				// Each TYPE returns to the step that produced it: no TYPE to step 1, file-based
				// sources to step 2, COPY and STL to step 3, and EDI_STD to the EDI standard
				// picker. An unrecognised TYPE only closes this wizard.
				if (type == null) {
					new CreateNewOutboundWizard1(workflowGroupNavigatorTree, props);					
				} else if (type.equals("DTD") || type.equals("XSD") || type.equals("XML") || type.equals("SEF")) {
					new CreateNewOutboundWizard2(workflowGroupNavigatorTree, props);
				} else if (type.equals("COPY") || type.equals("STL")) {
					new CreateNewOutboundWizard3(workflowGroupNavigatorTree, props);
				} else if (type.equals("EDI_STD")) {
					boolean isOutbound = true;
					
					new CreateFromEDIStd3(workflowGroupNavigatorTree, props, isOutbound);
				}
			}
		});

		// Next button
		Button btnNext = new Button(shell, SWT.PUSH);
		btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT"));
		// This is the final step, so Next stays disabled.
		btnNext.setEnabled(false);

		// Finish button
		Button btnFinish = new Button(shell, SWT.PUSH);
		btnFinish.setText(LocalizedText.getLocalizedString("BTN_FINISH"));
		btnFinish.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Rectangle rect = shell.getBounds();
				
				ClientController.setWizardLocation(rect);
				
				// The shell is not disposed here; createTemplate disposes it only on success, so a
				// rejected name or a failed build leaves the wizard open for another try.
				createTemplate(props);
			}
		});

		// Cancel button
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Rectangle rect = shell.getBounds();
				
				ClientController.setWizardLocation(rect);
				
				shell.dispose();
			}
		});

		// Layout configuration
		FormLayout form = new FormLayout();
		shell.setLayout(form);

		FormData data;

		// The swoosh image sits 47 pixels from the right edge, and the title and description end
		// at that same offset so they do not overlap it.
		data = new FormData();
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
		// Separator line placed 45 pixels above the bottom, just above the button row at 30 pixels
		// above the bottom.
		data.top = new FormAttachment(100, -45);
		lblLine.setLayoutData(data);

		data = new FormData();
		// The name label sits at y=100 and starts at 20% of the shell width; the text box follows
		// it 5 pixels to the right.
		data.top = new FormAttachment(0, 100);
		data.left = new FormAttachment(20, 0);
		label.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 100);
		data.left = new FormAttachment(label, 5);
		data.width = 125;
		txtName.setLayoutData(data);

		// The buttons chain from right to left: Cancel starts 75 pixels from the right edge, then
		// Finish and Next each sit 4 pixels left of their neighbour, and Back touches Next.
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

		// Enter in the name field activates Finish.
		shell.setDefaultButton(btnFinish);

		shell.open();

		// A standard SWT loop, which keeps the constructor blocked while the modal wizard is open.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Validates the name, then sends control by TYPE to one builder. Each builder shows its own
	 * message boxes and returns false to keep the wizard open.
	 */
	private void createTemplate(HashMap props) {
		String type = (String) props.get("TYPE");
		
		String name = txtName.getText();
		// The trimmed name is written back into txtName, and the builders read it from there. For
		// example, "  Orders " passes validation as "Orders", and the builder then lowercases it
		// to "orders".
		name = name.trim();
		txtName.setText(name);

		if (name == null || name.trim().length() == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_OUT_TEM"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();

			return;
		} else if (!Utils.validateFileName(name)) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NAMES_CANNOT_CONTAIN_CERTAIN_CHARS_OR_SPACES"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			
			return;
		}

		// COPY and STL both copy an existing template file through copyOut. Any TYPE not listed
		// runs no builder and does not dispose the shell.
		if (type == null) {
			if (!newOut()) {
				return;
			}
			
			shell.dispose();
		} else if (type.equals("COPY")) {
			if (!copyOut()) {
				return;
			}
			
			shell.dispose();
		} else if (type.equals("STL")) {
			if (!copyOut()) {
				return;
			}
			
			shell.dispose();
		} else if (type.equals("DTD")) {
			if (!dtdOut()) {
				return;
			}
			
			shell.dispose();
		} else if (type.equals("XSD")) {
			if (!xsdOut()) {
				return;
			}
			
			shell.dispose();
		} else if (type.equals("XML")) {
			if (!xmlOut()) {
				return;
			}
			
			shell.dispose();
		} else if (type.equals("SEF")) {
			if (!sefOut()) {
				return;
			}
			
			shell.dispose();
		} else if (type.equals("EDI_STD")) {
			if (!ediSDROut()) {
				return;
			}
			
			shell.dispose();
		}

		// Reached after any successful build, and also when TYPE matches no branch.
		OutboundController.setWorkflowGroupNavigatorSelection();
	}
	
	/**
	 * Builds a template from the SEF file at props PATH using TemplateGenerator with an
	 * EDIOutTemplateBuilder.
	 */
	private boolean sefOut() {
		String name = txtName.getText();
		// Names are stored lowercase, so the existence check and the file name both use the
		// lowercased form.
		name = name.toLowerCase().trim();
		txtName.setText(name);

		File file = new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates");
		file.mkdirs();

		// The existence check uses the absolute path under the account root, so an existing
		// template of the same lowercase name is never overwritten.
		file = new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml");
		
		if (file.exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			
			return false;
		}

		String path = (String) props.get("PATH");

		try {
			// This box is modal, so generation starts only after the user dismisses it. Generation
			// then runs on the UI thread.
			MessageBox box = new MessageBox(shell,
					SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_PARSING_MAY_TAKE_A_MINUTE"));
			box.open();
			
			// The generator receives the location relative to the account root, not the absolute
			// path checked above.
			String xmlLocation = accountName + "/" + workflowGroupName + "/" + "outbound_templates";
			TemplateGenerator sef = new TemplateGenerator(new EDIOutTemplateBuilder(path));
			sef.generateTemplate(xmlLocation, name + ".xml");
						
			// Success means zero errors, and any warnings are appended to the success text.
			if (sef.getErrors().size() == 0) {
				box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		
				String message = LocalizedText.getLocalizedString("BOX_OUT_TEM_SUCCESSFULLY_CREATED_FROM_SEF_FILE");
		
				if (sef.getWarnings().size() > 0) {
					message = message + "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
					message = message + "\n\n";

					int totalWarningCount = 0;
					
					for (Iterator iterator = sef.getWarnings().iterator(); iterator
							.hasNext();) {
						String warning = (String) iterator.next();
						
						message = message + warning + "\n";
						
						// The count is incremented after each comparison, so the loop breaks after
						// appending the 17th warning. At most 17 warnings are listed.
						if (totalWarningCount++ > 15) {
							break;
						}
					}
				}
		
				box.setMessage(message);
				box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
				
				box.open();
			} else {
				// With errors, the user is pointed to the client error log. Execution still
				// continues to add the tree item and return true.
				String logPath = bc.getBridgeGateRootDir() + File.separator + "client" + File.separator + "BridgeGateClient.err.txt";
		
				box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_EDI") + "\n" + logPath);
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
			}
		
			TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
			newItem.setText(name);
			newItem.setData("TEMPLATE");
			newItem.setImage(ImageManager.imgOutboundTemplate16);
			
			workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });
		} catch (Exception e1) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SEF_FILE__POSSIBLE_SEF_MALFORMED_OR_VERSION_INCOMP") + e1.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();

			return false;
		}
		
		return true;
	}
	
	/**
	 * Generates a template from an EDI release and transaction set chosen in earlier steps instead
	 * of from a file.
	 */
	private boolean ediSDROut() {
		String name = txtName.getText();
		name = name.toLowerCase().trim();
		txtName.setText(name);

		// Concatenating with "" turns a missing key into the string "null" rather than a null
		// reference.
		String releaseUID = ""+props.get("EDI_RELEASE");
		String trxSetID = ""+props.get("EDI_TRX");

		File file = new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates");
		file.mkdirs();

		file = new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml");
		
		if (file.exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			
			return false;
		}
		
		try {
			String xmlLocation = accountName + "/" + workflowGroupName + "/" + "outbound_templates";
			// This builder constructor takes the release and transaction identifiers, unlike the
			// file path constructor used for SEF.
			TemplateGenerator ediBldr = new TemplateGenerator(new EDIOutTemplateBuilder(releaseUID, trxSetID));
			
			ediBldr.generateTemplate(xmlLocation, name + ".xml");
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);

			String message = LocalizedText.getLocalizedString("BOX_OUT_TEM_SUCCESSFULLY_CREATED_FROM_EDI_SDR");
			
			if (ediBldr.getWarnings().size() > 0) {
				message = message + "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
				message = message + "\n\n";

				int totalWarningCount = 0;
				
				for (Iterator iterator = ediBldr.getWarnings().iterator(); iterator
						.hasNext();) {
					String warning = (String) iterator.next();
					
					message = message + warning + "\n";
					
					// The same warning cap applies as in sefOut: at most 17 warnings are listed.
					if (totalWarningCount++ > 15) {
						break;
					}
				}
			}
			
			box.setMessage(message);
			
			box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
			box.open();
			
			// Unlike sefOut, this branch is reached only when generation threw nothing.
			TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
			newItem.setText(name);
			newItem.setImage(ImageManager.imgOutboundTemplate16);
			newItem.setData("TEMPLATE");
			workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });
			
			return true;
		} catch (Exception e1) {
			String logPath = bc.getBridgeGateRootDir() + File.separator + "client" + File.separator + "BridgeGateClient.err.txt";

			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			// The exception text goes through expandCoreSubString before it is shown next to the
			// error log path.
			box.setMessage(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_FROM_EDI_SDR") + " " + logPath + "\n" + LocalizedText.expandCoreSubString(e1.getMessage()));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();

			return false;
		}
	}	

	/**
	 * Turns the parsed schema object from an earlier step into a template rooted at props ROOT,
	 * then saves it.
	 */
	private boolean xsdOut() {
		String name = txtName.getText();
		name = name.toLowerCase().trim();
		txtName.setText(name);

		File file = new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml");
		
		if (file.exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			
			return false;
		}
		
		try {
			// A missing XSD entry or a wrong type fails inside this try and is reported with the
			// schema parse error message.
			XSDToOutboundTemplate xsdOut = (XSDToOutboundTemplate) props.get("XSD");
			String root = (String) props.get("ROOT");
			
			// createTemplate only builds the in-memory template; nothing is written until
			// saveTemplate.
			OutboundTemplateMaintenance otMaint = xsdOut.createTemplate(root);
			
			// The file name is relative to the account root, matching the absolute path checked
			// for existence above.
			otMaint.setFileName(accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml");
	
			OutboundTemplate ot = new OutboundTemplate();
	
			ot.setOutboundTemplateMaintenance(otMaint);
			ot.setTemplateLocation(accountName + "/" + workflowGroupName + "/" + "outbound_templates");
			ot.setTemplateFileName(name + ".xml");
	
			file = new File(ot.getTemplateLocation());
			file.mkdirs();
	
			// A null result from saveTemplate means the save failed, so the wizard stays open and
			// no tree item is added.
			String result = otMaint.saveTemplate();
			
			if (result == null) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				
				return false;
			}
			
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_OUT_TEM_SUCCESSFULLY_CREATED_FROM_SCHEMA_DOC"));
			box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
			box.open();
	
			TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
			newItem.setText(name);
			newItem.setData("TEMPLATE");
			newItem.setImage(ImageManager.imgOutboundTemplate16);
			
			workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });
		} catch (Exception e1) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SCHEMA_DOC__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e1.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			
			return false;
		}
		
		return true;
	}

	/**
	 * Same flow as xsdOut but for a DTD object in props DTD. Here the name handling and existence
	 * check are also inside the try.
	 */
	private boolean dtdOut() {	
		try {
			String name = txtName.getText();
			name = name.toLowerCase().trim();
			txtName.setText(name);
	
			File file = new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml");
			
			if (file.exists()) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				
				return false;
			}
			
			DTDToOutboundTemplate dtdOut = (DTDToOutboundTemplate) props.get("DTD");
			String root = (String) props.get("ROOT");
			
			OutboundTemplateMaintenance otMaint = dtdOut.createTemplate(root);
			
			otMaint.setFileName(accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml");
	
			OutboundTemplate ot = new OutboundTemplate();
	
			ot.setOutboundTemplateMaintenance(otMaint);
			ot.setTemplateLocation(accountName + "/" + workflowGroupName + "/" + "outbound_templates");
			ot.setTemplateFileName(name + ".xml");
	
			file = new File(ot.getTemplateLocation());
			file.mkdirs();
	
			String result = otMaint.saveTemplate();
			
			if (result == null) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				
				return false;
			}
			
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_OUT_TEM_SUCCESSFULLY_CREATED_FROM_DTD_FILE"));
			box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
			box.open();
	
			TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
			newItem.setText(name);
			newItem.setData("TEMPLATE");
			newItem.setImage(ImageManager.imgOutboundTemplate16);
			
			workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });		
		} catch (Exception e1) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_DTD_FILE__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e1.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same flow as xsdOut but for an XML sample object in props XML. The existence check builds
	 * its path with File.separator.
	 */
	private boolean xmlOut() {	
		try {
			String name = txtName.getText();
			name = name.toLowerCase().trim();
			txtName.setText(name);
			
			String templateLocation = bc.getAccountRootDir() + File.separator + accountName + File.separator + workflowGroupName + File.separator  + "outbound_templates" + File.separator + name + ".xml";		
			File file = new File(templateLocation);
			
			if (file.exists()) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				
				return false;
			}
			
			XMLToOutboundTemplate xmlOut = (XMLToOutboundTemplate) props.get("XML");
			String root = (String) props.get("ROOT");
			
			// These lines print to standard output. A missing XML entry throws here and is
			// reported through the catch below.
			System.out.println("DEBUG: props.XML=" + xmlOut.toString());
			System.out.println("DEBUG: props.ROOT=" + root);
			
			OutboundTemplateMaintenance otMaint = xmlOut.createTemplate(root);
			
			otMaint.setFileName(accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml");
	
			OutboundTemplate ot = new OutboundTemplate();
	
			ot.setOutboundTemplateMaintenance(otMaint);
			ot.setTemplateLocation(accountName + "/" + workflowGroupName + "/" + "outbound_templates");
			ot.setTemplateFileName(name + ".xml");
	
			file = new File(ot.getTemplateLocation());
			file.mkdirs();
	
			String result = otMaint.saveTemplate();
			
			if (result == null) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				
				return false;
			}
			
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_OUT_TEM_SUCCESSFULLY_CREATED_FROM_XML_FILE"));
			box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS"));
			box.open();
	
			TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
			newItem.setText(name);
			newItem.setData("TEMPLATE");
			newItem.setImage(ImageManager.imgOutboundTemplate16);
			
			workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });
		} catch (Exception e1) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_XML_FILE__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e1.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			
			return false;
		}
		
		return true;
	}

	/**
	 * Copies an existing template file byte for byte, sets its revision to 1, and qualifies its
	 * dependency path relative to the source group.
	 */
	private boolean copyOut() {
		String name = txtName.getText();
		// COPYFILE is the source path without the ".xml" extension, which is added when the file
		// is opened. COPYDIR is the source group's path used to qualify dependencies.
		String copyFile = (String) props.get("COPYFILE");
		String copyDir = (String) props.get("COPYDIR");

		name = name.toLowerCase().trim();
		txtName.setText(name);

		File file = new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates");
		
		if (!file.isDirectory()) {
			file.mkdirs();
		}

		file = new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml");
		
		if (file.exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			
			return false;
		}

		try {
			byte[] data = new byte[1024];

			FileInputStream fis = new FileInputStream(copyFile + ".xml");
			BufferedInputStream bis = new BufferedInputStream(fis);
			FileOutputStream fos = new FileOutputStream(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml");
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			int byteCount;

			// read returns -1 at end of file. With a length of 1024 it returns at least one byte
			// before that, so each pass writes exactly what was read.
			while ((byteCount = bis.read(data, 0, 1024)) > -1) {
				bos.write(data, 0, byteCount);
			}

			bis.close();
			fis.close();

			bos.close();
			fos.close();

			// Reset the revision id of the copied template to 1
			BufferedReader br = UnicodeSupport.createBufferedReader(new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml"), "UTF-8");
			StringBuffer buffer = new StringBuffer();
			String str = "";

			// The copy is read back as UTF-8, and each line is rejoined with CRLF whatever its
			// original ending was.
			while ((str = br.readLine()) != null) {
				if (str.indexOf("REVISION_ID") != -1) {
					// Only the first REVISION_ID on a line is rewritten. The text is cut after the
					// name, then after the next two quotes. For example, `<INFO
					// REVISION_ID="7"></INFO>` gives the prefix `<INFO REVISION_ID` and the rest
					// `></INFO>`, which rebuild to `<INFO REVISION_ID="1"></INFO>`.
					String pre = str.substring(0, str.indexOf("REVISION_ID") + "REVISION_ID".length());
					str = str.substring(str.indexOf("REVISION_ID") + "REVISION_ID".length());
					str = str.substring(str.indexOf("\"") + 1);
					str = str.substring(str.indexOf("\"") + 1);
					str = pre + "=\"" + 1 + "\"" + str;
				}

				buffer.append(str + "\r\n");
			}

			br.close();

			BufferedWriter bw = null;

			try {
				bw = UnicodeSupport.createBufferWriter(new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml"), "UTF-8");
				
				bw.write(buffer.toString());

				bw.flush();
				bw.close();
			} catch (IOException e) {}
			
			// Reloads the copied file through the Session so its header can be edited and saved
			// again.
			OutboundTemplateMaintenance otMaint = Session.getOutboundTemplate(accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/", name + ".xml", false);
			String dependency = (String) otMaint.getTemplateHeader().get("DEPENDENCIES");

			// Qualify a bare dependency name with the source group's inbound folder
			if (dependency != null) {
				// Only a bare dependency name without '/' is rewritten. For example,
				// "customers.xml" with COPYDIR "acct/groupA" becomes
				// "acct/groupA/inbound_templates/customers.xml". The file is saved again only in
				// that case.
				if (dependency.indexOf("/") == -1) {
					dependency = copyDir + "/" + "inbound_templates" + "/" + dependency;
					otMaint.getTemplateHeader().put("DEPENDENCIES", dependency);
					otMaint.saveTemplate();
				}
			}
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_COPYING_OUT_TEM") + e.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			
			return false;
		}

		// The tree item is added only after the copy and rewrite finished without an exception.
		TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
		newItem.setText(name);
		newItem.setData("TEMPLATE");
		newItem.setImage(ImageManager.imgOutboundTemplate16);
		
		workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });
		
		return true;
	}

	/**
	 * Creates an empty template with default header settings when no source TYPE was chosen.
	 */
	private boolean newOut() {
		String name = txtName.getText();
		name = name.toLowerCase().trim();
		txtName.setText(name);
		
		File file = new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates");
		file.mkdirs();

		file = new File(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml");
		
		if (file.exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			
			return false;
		}

		try {
			// createNewFile makes the empty file, and the FileWriter then overwrites it with the
			// skeleton.
			file.createNewFile();
			
			BufferedWriter out = new BufferedWriter(new FileWriter(bc.getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "outbound_templates" + "/" + name + ".xml"));

			// A new template starts with REVISION_ID 0, while copies are set to 1. The skeleton is
			// one line: a CSV file type, a single-loop empty BODY, and the header INFO entries.
			out.write("<?xml version=\"1.0\" ?><TEMPLATE>" + "<TEMPLATE_HEADER>" + "<INFO VERSION=\"" + "6.0" + "\"></INFO>" + "<INFO DELIMITER=\""
					+ "%2C" + "\"></INFO>" + "<INFO LINEDELIMITER=\"" + "CRLF" + "\"></INFO>" + "<INFO TRIMDATA=\"" + "FALSE" + "\"></INFO>" + "<INFO URLENCODE=\"" + "FALSE"
					+ "\"></INFO>" + "<INFO REVISION_ID=\"" + "0" + "\"></INFO>" + "<INFO FILETYPE=\"" + "CSV" + "\"></INFO>" + "</TEMPLATE_HEADER>" + "<BODY LOOP=\"" + "SINGLE" + "\"></BODY>" + "</TEMPLATE>");
			
			out.flush();
			out.close();
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_OUT_TEM") + e.getMessage());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();

			return false;
		}

		// The new item is marked "TEMPLATE" so the navigator treats it as a template node rather
		// than a group.
		TreeItem newItem = new TreeItem(parentItem, SWT.NONE);
		newItem.setText(name);
		newItem.setData("TEMPLATE");
		newItem.setImage(ImageManager.imgOutboundTemplate16);
		workflowGroupNavigatorTree.setSelection(new TreeItem[] { newItem });
		
		return true;
	}
}
