/*
 * Renames a workflow group from a modal first wizard page. The user edits the selected tree item's
 * name, and validateName checks the new name. create() then builds the new group's folders and
 * moves every file from the old group's inbound_templates, outbound_templates, schedules and
 * recycle_bin folders and its top folder through TemplateUtils, logging into a shared
 * StringBuffer. Results go into the props map, which the next wizard page receives. Because the
 * constructor runs its own SWT event loop, it blocks until the shell is disposed.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.utils.TemplateUtils;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

public class RenameWorkflowGroupWizard1
{
	/**
	 * Read from the session at construction; the modal shell and the blocking event loop both use
	 * this display.
	 */
	Display display = (Display) Session.getAttribute("DISPLAY");
	Shell shell;
	
	Text txtName;   
	
	Tree workflowGroupNavigatorTree;

	Button btnBack;
	Button btnNext;
	Button btnCancel;
	Button btnFinish;
	Label  lblStatus;

	BridgeGateController bc = BridgeGateController.getInstance();
	
	/**
	 * Map shared across the rename wizard pages. This page writes ORIGINAL_NAME, NAME,
	 * ERROR_MESSAGES, AFFECTED_TEMPLATES and, on some paths, RESTART_REQUIRED and the ORIG_/NEW_
	 * keys before handing it on.
	 */
	HashMap props;
	/**
	 * Name of the selected tree item, captured in the constructor before the shell opens; create()
	 * and moveMiscFile build every source path from it.
	 */
	String originalName;

	/**
	 * Requires the tree to have at least one selected item, since the first element of
	 * getSelection() is read without a check. The constructor does not return until this shell and
	 * any wizard page opened from its Next handler are closed.
	 */
	public RenameWorkflowGroupWizard1(final Tree tree, final HashMap properties)
	{
		workflowGroupNavigatorTree = tree;
		props = properties;
		
		shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setSize(495, 495);
		shell.setImage(ImageManager.imgApplicationIcon16);

		// Reuses the bounds saved by an earlier wizard page so consecutive pages appear in the
		// same place; otherwise the default 495x495 shell is centred on the workbench.
		if ( ClientController.getWizardLocation() != null )
		{
			Rectangle rect = ClientController.getWizardLocation();
			shell.setBounds(rect);
		}
		else
		{
			Rectangle rect = shell.getBounds();

			int x = XMLEditor.getCenterXofWorkbench(rect.width);
			int y = XMLEditor.getCenterYofWorkbench(rect.height);

			shell.setLocation(x, y);
		}

		// Saving the bounds on close lets the next wizard opened in this session reuse this
		// position.
		shell.addShellListener(new ShellAdapter()
		{
			public void shellClosed(ShellEvent e) 
			{
				Rectangle rect = shell.getBounds();
				ClientController.setWizardLocation(rect);
			}
		});

		// Escape disposes the shell directly, which ends the event loop at the bottom of the
		// constructor without running create().
		shell.addListener(SWT.Traverse, new Listener()
		{
			public void handleEvent(Event e)
			{			
				if ( e.detail == SWT.TRAVERSE_ESCAPE )
					shell.dispose();
			}
		});

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_RENAME_WORKFLOW_GROUP_TIT"));

		Label lblDescription = new Label(shell, SWT.NONE);
		lblDescription.setBackground(Session.getWhite());
		lblDescription.setFont(Session.getDialogDescriptionFont());
		lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_RENAME_WORKFLOW_GROUP_DESC"));

		Label lblBlackLine = new Label(shell, SWT.NONE);
		lblBlackLine.setImage(ImageManager.imgBlackLine);

		Label lblBlueSwoosh = new Label(shell, SWT.NONE);
		lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);

		Label lblMessage = new Label(shell, SWT.WRAP);
		lblMessage.setText(LocalizedText.getLocalizedString("WIZ_RENAME_WF_GROUP_1_MESSAGE"));

		Label lblName = new Label(shell, SWT.NONE);
		lblName.setText(LocalizedText.getLocalizedString("LBL_NEW_WF_GROUP_NAME"));

		txtName = new Text(shell, SWT.BORDER);
		// Same limit as the 50-character check in validateName, so that check only fires if the
		// text somehow exceeds the widget limit.
		txtName.setTextLimit(50);
		
		lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setText("");

		Label lblLine = new Label(shell, SWT.NONE);
		lblLine.setImage(ImageManager.imgLine);

		btnBack = new Button(shell, SWT.PUSH);
		btnBack.setText(LocalizedText.getLocalizedString("BTN_BACK"));
		// Back and Finish stay disabled; this page can only advance through Next or be cancelled.
		btnBack.setEnabled(false);

		btnNext = new Button(shell, SWT.PUSH);
		btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT"));
		
		btnNext.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				Rectangle rect = shell.getBounds();
				ClientController.setWizardLocation(rect);

				// validateName shows its own error box and returns false, so a rejected name
				// leaves the dialog open for correction.
				if ( validateName() ) 
				{
					// Buttons are disabled before create() starts moving files, so Next or Cancel
					// cannot be pressed again while the move runs.
					btnNext.setEnabled(false);
					btnCancel.setEnabled(false);
					
					// create() has already moved the files on disk when it returns true; it
					// returns false only if an exception escaped, after showing the exception
					// screen.
					if ( create() )
					{
						String newWorkflowGroupName = txtName.getText();
						// create() already lowercased and trimmed the field, so this repeats the
						// same normalisation on the text it wrote back.
						newWorkflowGroupName = newWorkflowGroupName.toLowerCase();
						newWorkflowGroupName = newWorkflowGroupName.trim();
						
						txtName.setText(newWorkflowGroupName);
						
						shell.dispose();
						
						try
						{
							// Takes the original name from the workflow controller's selected
							// group rather than from originalName, and passes it to the dependency
							// lookup.
							String originalWorkflowGroupName = WorkflowController.getSelectedWorkflowGroup().getName();
							
							List<String> allDependentFiles = Utils.getAllDependentFiles(originalWorkflowGroupName, null, true);
							
							// A null or empty list means no dependent files were found, so the
							// dependency page is skipped and the next rename page opens instead.
							if ( allDependentFiles != null && !allDependentFiles.isEmpty() )
							{
								// Show the wizard page listing the dependent files.
								props.put("ORIG_WFGROUPNAME", originalWorkflowGroupName);
								props.put("ORIG_WFNAME", null);
								props.put("NEW_WFNAME", null);
								props.put("NEW_WFGROUPNAME", newWorkflowGroupName);
								props.put("ALL_DEPENDENT_FILES", allDependentFiles);

								// Constructed after this shell is disposed; its own event loop
								// runs inside this Selection handler until that page closes.
								new RenameWorkflowGroupWizard1a(workflowGroupNavigatorTree, props);
							}
							else
							{
								// Proceed to the wizard page not showing dependencies.
								new RenameWorkflowGroupWizard2(workflowGroupNavigatorTree, props);
							}
						}
						catch(Exception ex)
						{
							// Failures of the dependency lookup or of opening the next page are
							// only printed; this shell is already disposed at that point.
							ex.printStackTrace();
						}
					}
					else
					{
						// Only Cancel is re-enabled after a failed create(); Next stays disabled
						// as set above.
						btnCancel.setEnabled(true);
					}
				}
			}
		});
		
		btnFinish = new Button(shell, SWT.PUSH);
		btnFinish.setText(LocalizedText.getLocalizedString("BTN_FINISH"));
		btnFinish.setEnabled(false);

		btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				Rectangle rect = shell.getBounds();
				ClientController.setWizardLocation(rect);
				shell.dispose();
			}
		});

		FormLayout form = new FormLayout();
		shell.setLayout(form);

		// The swoosh is anchored 47 pixels in from the right edge, and the title and description
		// labels stop at that same offset, so the text never overlaps the image.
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
		data.top = new FormAttachment(lblBlueSwoosh, 20);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		data.height = 80;
		lblMessage.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblMessage, 4);
		data.left = new FormAttachment(0, 50);
		lblName.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblMessage, 4);
		data.left = new FormAttachment(lblName, 5);
		data.width = 150;
		txtName.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100, -65);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		lblStatus.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100, -45);
		lblLine.setLayoutData(data);

		// The bottom buttons are chained right to left: Cancel sits 75 pixels from the right edge
		// and 30 from the bottom, Finish is 4 pixels left of Cancel, Next is 4 pixels left of
		// Finish, and Back touches Next. All are 70x22.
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
		shell.setDefaultButton(btnNext);

		// The field starts with the current group name, fully selected, so typing replaces it.
		TreeItem[] items = workflowGroupNavigatorTree.getSelection();
		TreeItem item = items[0];

		txtName.setText(item.getText());
		originalName = item.getText();
		
		// ORIGINAL_NAME lets later wizard pages know which group is being renamed.
		props.put("ORIGINAL_NAME", originalName);
		
		txtName.selectAll();

		shell.open();

		// Standard SWT modal loop; it keeps dispatching events until Escape, Cancel or a
		// successful Next disposes the shell.
		while ( !shell.isDisposed() )
		{
			if ( !display.readAndDispatch()) display.sleep();
		}
	}

	/**
	 * Checks run in order, and the first failure shows an error box and returns false: empty after
	 * trimming, more than 50 characters, rejected by Utils.validateFileName, then containing an
	 * apostrophe. Only then is the name lowercased and looked up for duplicates. The trimmed text
	 * is written back to the field even when a check fails.
	 */
	private boolean validateName()
	{
		//---------------------------------------------------------------------------
		// Check for null name.
		//---------------------------------------------------------------------------
		String name = txtName.getText();
		name = name.trim();
		txtName.setText(name);

		// The null test comes after trim() has already been called on the value, so in practice
		// only the empty case is decided here.
		if ( name == null || name.trim().length() == 0 ) 
		{
			MessageBox box = new MessageBox(shell, SWT.ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("DIAG_RENAME_WORKFLOW_GROUP_DESC"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));

			box.open();
			return false;
		}

		//---------------------------------------------------------------------------
		// Check for names greater than the max character length.
		//---------------------------------------------------------------------------
		if ( name.length() > 50 )
		{
			// The placeholder in the localized message is filled with the same 50 used in the
			// check.
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BOX_MAX_LENGTH_FOR_NAME_IS"));
			dt.setNextPlaceHolder("50");

			MessageBox box = new MessageBox(shell, SWT.ERROR | SWT.OK);
			box.setMessage(dt.getText());
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));

			box.open();
			return false;
		}
		
		//---------------------------------------------------------------------------
		// Validate file name.
		//---------------------------------------------------------------------------
		if ( !Utils.validateFileName(name) )
		{
			MessageBox box = new MessageBox(shell, SWT.ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_WF_NAMES_CANNOT_CONTAIN_CERTAIN_CHARS_OR_SPACES"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));

			box.open();
			return false;
		}
		
		//---------------------------------------------------------------------------
		// Check for names containing invalid characters.
		//---------------------------------------------------------------------------
		if ( name.indexOf("'") > -1)
		{
			MessageBox box = new MessageBox(shell, SWT.ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_WF_NAMES_CANNOT_CONTAIN_CERTAIN_CHARS_OR_SPACES"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));

			box.open();
			return false;
		}
		
		// The duplicate check uses the lowercased form, so "Orders" and "orders" collide. For
		// example, account "acme" with input " Orders " gives the key "acme/orders".
		name = name.toLowerCase();
		
		//---------------------------------------------------------------------------
		// Check for duplicate workflow group.
		//---------------------------------------------------------------------------
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		// The map is re-read from the controller for each check, so groups created since this
		// dialog opened are also seen.
		Map<String, WorkflowGroup> wfGroupMap = bc.refreshWfGroupMap();
		
		// If the group being renamed is itself in the map, resubmitting its current lowercase name
		// is rejected here as a duplicate.
		if ( wfGroupMap.containsKey(accountName + "/" + name))
		{
			MessageBox box = new MessageBox(shell, SWT.ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_NAME_ALREADY_EXISTS"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));

			box.open();
			return false;
		}
		
		// Stores the trimmed, lowercased name that passed every check.
		props.put("NAME", name);	// Add the name to the properties.

		return true;
	}
	
	/**
	 * Moves one file that is neither a directory nor an XML file from the old group to the same
	 * relative location in the new group. It reuses originalName and records each move in
	 * errorMessages.
	 */
	private void moveMiscFile(String accountName, String name, StringBuffer errorMessages, File file, String location)
	{
		// Callers also pass directories whose names do not end in .xml, so this early return skips
		// them.
		if ( file.isDirectory() ) return;
		
		if ( file.getName().toLowerCase().endsWith(".xml") ) return;
		
		// A null location is treated like the empty string. With location "" the path gets a
		// double slash, for example "acme/old//notes.txt".
		if ( location == null) location = "";
		
		String fromLocation = accountName + "/" + originalName + "/" + location + "/" + file.getName();
		String toLocation = accountName + "/" + name + "/" + location + "/" + file.getName();
		errorMessages.append(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation + LocalizedText.getLocalizedString("LBL_TO") + " " + toLocation + "\r\n");
		lblStatus.setText(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation);
		
		// The returned flag is only written to standard output; callers continue with the next
		// file either way.
		boolean hasCriticalError = TemplateUtils.moveMiscFile(fromLocation, toLocation, errorMessages);
		
		System.out.println("hasCriticalError: " + hasCriticalError);
		System.out.println("errorMessages: " + errorMessages);
		System.out.println("------------------------------------------------------");
	}
	
	/**
	 * Creates the new group and moves the old group's content into it, in a fixed order:
	 * inbound_templates, outbound_templates, schedules, recycle_bin, then files directly in the
	 * group folder. Each old folder is deleted after its files are moved. The old top folder is
	 * handled last, because File.delete removes only empty directories and this order lets it be
	 * empty by then. Returns true even when individual moves or deletions fail, and false only on
	 * an exception.
	 */
	private boolean create()
	{
		try
		{
			// Collect any error messages that occur while renaming
			// this workflow group.
			StringBuffer errorMessages = new StringBuffer();
			// The buffer and list are placed in props before any move, so later pages see every
			// entry appended during this call, even if an exception stops it partway.
			props.put("ERROR_MESSAGES", errorMessages);
			
			// Create an arraylist of all of the templates affected by this change.
			ArrayList affectedTemplates = new ArrayList();
			props.put("AFFECTED_TEMPLATES", affectedTemplates);
			
			String accountName = (String) Session.getAttribute("ACCOUNT_NAME");

			String name = txtName.getText();
			name = name.toLowerCase().trim();
			txtName.setText(name);

			// Registers the new group in the controller's map under "account/name" before any
			// files move, so it can be looked up during the moves.
			WorkflowGroup wfGroup = new WorkflowGroup();
			wfGroup.setName(name);
			wfGroup.setRoot(bc.getAccountRootDir());
			wfGroup.setAccountName(accountName);

			Map<String, WorkflowGroup> wfGroupMap = bc.refreshWfGroupMap();
			wfGroupMap.put(accountName + "/" + name, wfGroup);
			
			// Create the new workflow group path.
			File dir = new File(bc.getAccountRootDir() + "/" + accountName + "/" + name);
			// The new group's folder and its four subfolders are created up front, so each move
			// has a destination directory.
			dir.mkdirs();
			
			//-----------------------------------------------
			// Move IB templates.
			//-----------------------------------------------
			System.out.println("------------------- Inbound Templates ----------------");
			dir = new File(bc.getAccountRootDir() + "/" +accountName + "/" + name + "/" + "inbound_templates");
			dir.mkdirs();
			
			dir = new File(bc.getAccountRootDir() + "/" +accountName + "/" + name + "/" + "outbound_templates");
			dir.mkdirs();
			
			dir = new File(bc.getAccountRootDir() + "/" +accountName + "/" + name + "/" + "schedules");
			dir.mkdirs();
			
			dir = new File(bc.getAccountRootDir() + "/" +accountName + "/" + name + "/" + "recycle_bin");
			dir.mkdirs();
			
			System.out.println("------------------- Inbound Templates ----------------");
			dir = new File(bc.getAccountRootDir() + "/" +accountName + "/" + originalName + "/" + "inbound_templates");
			// listFiles() returns null when the old folder is missing or cannot be read, and the
			// null check skips that section.
			File[] files = dir.listFiles();
			
			if ( files != null ) 
			{
				for ( int i = 0; i < files.length; i++ )
				{
					File file = files[i];
					
					// Each entry that is a directory or whose name doesn't end in .xml goes to
					// moveMiscFile, which ignores directories, and the loop then continues. A
					// directory whose name ends in .xml skips both paths.
					if ( file.isDirectory() || !file.getName().toLowerCase().endsWith(".xml") )
					{
						if ( file.getName().toLowerCase().endsWith(".xml") == false ) 
							moveMiscFile(accountName, name, errorMessages, file, "inbound_templates");
						
						continue;
					}
					
					// TemplateUtils receives account-relative paths without the account root
					// directory, for example "acme/old/inbound_templates/a.xml" to
					// "acme/new/inbound_templates/a.xml".
					String fromLocation = accountName + "/" + originalName + "/" + "inbound_templates" + "/" + file.getName();
					String toLocation = accountName + "/" + name + "/" + "inbound_templates" + "/" + file.getName();
					errorMessages.append(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation + LocalizedText.getLocalizedString("LBL_TO") + " " + toLocation + "\r\n");
					lblStatus.setText(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation);
					
					// The move records changed templates in affectedTemplates, which later pages
					// read through props.
					boolean hasCriticalError = TemplateUtils.moveInboundTemplate(fromLocation, toLocation, errorMessages, affectedTemplates, false);
					
					System.out.println("hasCriticalError: " + hasCriticalError);
					System.out.println("errorMessages: " + errorMessages);
					System.out.println("------------------------------------------------------");
				}
			}
			
			if ( dir.exists())
			{
				// delete() fails if anything is left in the folder, such as subdirectories that
				// are never moved. The flag and message are then recorded, and deletion is retried
				// at JVM exit, which also removes only an empty directory.
				if ( !dir.delete() )
				{
					props.put("RESTART_REQUIRED", "TRUE");
					errorMessages.append(LocalizedText.getLocalizedString("WIZ_RENAME_WF_GROUP_1_UNABLE_TO_DELETE_INBOUND_FOLDER") + "\r\n");
					
					dir.deleteOnExit();
				}
			}
			
			//-----------------------------------------------
			// Move OB templates.
			//-----------------------------------------------
			System.out.println("------------------- Outbound Templates ----------------");
			// The outbound destination was already created above; calling mkdirs() again on an
			// existing folder changes nothing.
			dir = new File(bc.getAccountRootDir() + "/" +accountName + "/" + name + "/" + "outbound_templates");
			dir.mkdirs();
			
			dir = new File(bc.getAccountRootDir() + "/" +accountName + "/" + originalName + "/" + "outbound_templates");
			files = dir.listFiles();

			if ( files != null ) 
			{
				for ( int i = 0; i < files.length; i++ )
				{
					File file = files[i];
					
					if ( file.isDirectory() || !file.getName().toLowerCase().endsWith(".xml") ) 
					{
						if ( file.getName().toLowerCase().endsWith(".xml") == false ) 
							moveMiscFile(accountName, name, errorMessages, file, "outbound_templates");
						
						continue;
					}
					
					String fromLocation = accountName + "/" + originalName + "/" + "outbound_templates" + "/" + file.getName();
					String toLocation = accountName + "/" + name + "/" + "outbound_templates" + "/" + file.getName();
					
					errorMessages.append(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation + LocalizedText.getLocalizedString("LBL_TO") + " " + toLocation + "\r\n");
					lblStatus.setText(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation);
					
					// Same pattern as the inbound loop, but each XML file is passed to
					// TemplateUtils' outbound move method.
					boolean hasCriticalError = TemplateUtils.moveOutboundTemplate(fromLocation, toLocation, errorMessages, affectedTemplates, false);
					
					System.out.println("hasCriticalError: " + hasCriticalError);
					System.out.println("errorMessages: " + errorMessages);
					System.out.println("------------------------------------------------------");
				}
			}
			
			if ( dir.exists())
			{
				if ( !dir.delete() )
				{
					props.put("RESTART_REQUIRED", "TRUE");
					errorMessages.append(LocalizedText.getLocalizedString("WIZ_RENAME_WF_GROUP_1_UNABLE_TO_DELETE_OUTBOUND_FOLDER") + "\r\n");
					
					dir.deleteOnExit();
				}
			}
			
			//-----------------------------------------------
			// Move Schedule Templates
			//-----------------------------------------------
			System.out.println("------------------- Schedule Templates ----------------");
			// The schedules destination was created at the start of create(), so this section only
			// lists the old folder.
			dir = new File(bc.getAccountRootDir() + "/" +accountName + "/" + originalName + "/" + "schedules");
			files = dir.listFiles();

			if ( files != null ) 
			{
				for ( int i = 0; i < files.length; i++ )
				{
					File file = files[i];
					
					if ( file.isDirectory() || !file.getName().toLowerCase().endsWith(".xml") ) 
					{
						if ( file.getName().toLowerCase().endsWith(".xml") == false ) 
							moveMiscFile(accountName, name, errorMessages, file, "schedules");
						
						continue;
					}
					
					String fromLocation = accountName + "/" + originalName + "/" + "schedules" + "/" + file.getName();
					String toLocation = accountName + "/" + name + "/" + "schedules" + "/" + file.getName();
					
					errorMessages.append(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation + LocalizedText.getLocalizedString("LBL_TO") + " " + toLocation + "\r\n");
					lblStatus.setText(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation);
					
					// Schedule XML files also report the templates they affect through
					// affectedTemplates.
					boolean hasCriticalError = TemplateUtils.moveSchedule(fromLocation, toLocation, errorMessages, affectedTemplates, false);
					
					System.out.println("hasCriticalError: " + hasCriticalError);
					System.out.println("errorMessages: " + errorMessages);
					System.out.println("------------------------------------------------------");
				}
			}
			
			if ( dir.exists())
			{
				if ( !dir.delete() )
				{
					props.put("RESTART_REQUIRED", "TRUE");
					errorMessages.append(LocalizedText.getLocalizedString("WIZ_RENAME_WF_GROUP_1_UNABLE_TO_DELETE_SCHEDULE_FOLDER") + "\r\n");
					
					dir.deleteOnExit();
				}
			}
			
			//-----------------------------------------------
			// Move Recycle_Bin Templates
			//-----------------------------------------------
			System.out.println("------------------- Recycle_Bin Templates ----------------");
			dir = new File(bc.getAccountRootDir() + "/" +accountName + "/" + originalName + "/" + "recycle_bin");
			files = dir.listFiles();
			
			if ( files != null ) 
			{
				for ( int i = 0; i < files.length; i++ )
				{
					File file = files[i];
					
					if ( file.isDirectory() || !file.getName().toLowerCase().endsWith(".xml") ) 
					{
						if ( file.getName().toLowerCase().endsWith(".xml") == false ) 
							moveMiscFile(accountName, name, errorMessages, file, "recycle_bin");
						
						continue;
					}
					
					String fromLocation = accountName + "/" + originalName + "/" + "recycle_bin" + "/" + file.getName();
					String toLocation = accountName + "/" + name + "/" + "recycle_bin" + "/" + file.getName();
					
					errorMessages.append(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation + LocalizedText.getLocalizedString("LBL_TO") + " " + toLocation + "\r\n");
					lblStatus.setText(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation);
					
					// Unlike the other sections, recycle-bin files are moved without the
					// affected-templates list.
					boolean hasCriticalError = TemplateUtils.moveRecycleBinFolder(fromLocation, toLocation, errorMessages);
					
					System.out.println("hasCriticalError: " + hasCriticalError);
					System.out.println("errorMessages: " + errorMessages);
					System.out.println("------------------------------------------------------");
				}
			}
			
			if ( dir.exists())
			{
				if ( !dir.delete() )
				{
					props.put("RESTART_REQUIRED", "TRUE");
					errorMessages.append(LocalizedText.getLocalizedString("WIZ_RENAME_WF_GROUP_1_UNABLE_TO_DELETE_RECYCLE_BIN_FOLDER") + "\r\n");
					
					dir.deleteOnExit();
				}
			}

			//-----------------------------------------------
			// Move workflows.
			//-----------------------------------------------
			System.out.println("------------------- Workflow Templates ----------------");
			// This last pass lists the old group's top folder itself. By now the four subfolders
			// have been moved out or deleted, and what remains are the workflow XML files and any
			// miscellaneous files.
			dir = new File(bc.getAccountRootDir() + "/" + accountName + "/" + originalName);
			files = dir.listFiles();

			if ( files != null ) 
			{
				for ( int i = 0; i < files.length; i++ )
				{
					File file = files[i];
					
					// Misc files here pass an empty location, so their paths contain a double
					// slash between the group name and the file name.
					if ( file.isDirectory() || !file.getName().toLowerCase().endsWith(".xml") )  
					{
						if ( file.getName().toLowerCase().endsWith(".xml") == false ) 
							moveMiscFile(accountName, name, errorMessages, file, "");
						
						continue;
					}
					
					// Workflow files sit directly under the group folder, so no subfolder appears
					// in either path.
					String fromLocation = accountName + "/" + originalName + "/" + file.getName();
					String toLocation = accountName + "/" + name + "/" + file.getName();
					
					errorMessages.append(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation + LocalizedText.getLocalizedString("LBL_TO") + " " + toLocation + "\r\n");
					lblStatus.setText(LocalizedText.getLocalizedString("LBL_MOVING") + " " + fromLocation);
					
					boolean hasCriticalError = TemplateUtils.moveWorkflow(fromLocation, toLocation, errorMessages, affectedTemplates, false);
					
					System.out.println("hasCriticalError: " + hasCriticalError);
					System.out.println("errorMessages: " + errorMessages);
					System.out.println("------------------------------------------------------");
				}
			}
			
			// Deleting the old group folder succeeds only if every earlier move and subfolder
			// deletion left it empty.
			if ( dir.exists())
			{
				if ( !dir.delete() )
				{
					props.put("RESTART_REQUIRED", "TRUE");
					errorMessages.append(LocalizedText.getLocalizedString("WIZ_RENAME_WF_GROUP_1_UNABLE_TO_DELETE_WF_FOLDER") + "\r\n");
					
					dir.deleteOnExit();
				}
			}
			
			// This status text is shown even if some moves or deletions failed; those failures
			// appear only in errorMessages and the RESTART_REQUIRED flag.
			lblStatus.setText(LocalizedText.getLocalizedString("LBL_RENAME_COMPLETE"));

			// The map is refreshed and then loaded again so the controller reflects the folders
			// now on disk.
			bc.refreshWfGroupMap();
			bc.loadWfGroupMap();
			
			return true;
		}
		catch(Exception e)
		{
			// Files already moved stay in the new group, and the caller re-enables Cancel after
			// this false result.
			new ExceptionScreen(e);
			return false;
		}
	}
}
