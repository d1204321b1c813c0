/*
 * Runs the third step of renaming a workflow group as a modal SWT dialog where the user ticks the
 * servers that should receive the renamed group. The constructor builds the widgets, lays them out
 * and then runs its own event loop, so it does not return until the dialog is disposed. For each
 * ticked server, Finish builds a TransferQueue that first exports the renamed group's local XML
 * templates and any extra affected templates. The same queue then deletes the original group's
 * files and folders on that server, and the queue is started behind a progress dialog. Inputs come
 * from the props map (NAME, ORIGINAL_NAME, AFFECTED_TEMPLATES) and the Session (DISPLAY,
 * ACCOUNT_NAME).
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.transfer.TransferItem;
import com.norsalor.bridgegate.gui.screen.transfer.TransferQueue;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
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
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;

public class RenameWorkflowGroupWizard3{
	// Primitive Session Stuff
	Display display     	  =(Display)Session.getAttribute("DISPLAY");	
	// GUI Dialog
	Shell shell;
	// GUI Widgets	
  	Table serverTable;  	
  	Tree workflowGroupNavigatorTree;
  	Button btnBack;
  	Button btnNext;
  	Button btnCancel;
  	Button btnFinish;  
  	
  	BridgeGateController bc = BridgeGateController.getInstance();
  	/**
  	 * Wizard data handed in by the caller; this class reads NAME, ORIGINAL_NAME and
  	 * AFFECTED_TEMPLATES from it.
  	 */
  	HashMap props;
  	
  	/**
  	 * Builds and shows the dialog, then blocks in the event loop at the end until the shell is
  	 * disposed by Finish, Cancel, ESC or the window close button.
  	 */
  	public RenameWorkflowGroupWizard3(Tree tree, HashMap properties){
		//this is the workflow group navigator tree widget
		workflowGroupNavigatorTree = tree;
		props = properties;
    	// Create new shell Dialog
		shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
	    shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
	    shell.setSize(495, 495);
	    shell.setImage(ImageManager.imgApplicationIcon16);  
	    // Determine what postion to place the dialog, place in last postion if possible
	    if(ClientController.getWizardLocation() != null){
	    	Rectangle rect		= ClientController.getWizardLocation();	    	
	    	shell.setBounds(rect);		    	
	    }else{
			Rectangle rect 		= shell.getBounds();
			int x				= XMLEditor.getCenterXofWorkbench(rect.width);
			int y				= XMLEditor.getCenterYofWorkbench(rect.height);
			shell.setLocation(x, y);		    	
	    }
	    
	    // Setup listener so that when the window is closed it will
	    // save the postion of the window for next time it is opened
	    shell.addShellListener(new ShellAdapter(){
			// Saving the bounds here covers closing through the title bar; Cancel and Finish save
			// them explicitly before disposing.
			public void shellClosed(ShellEvent e) {
				Rectangle rect 	= shell.getBounds();
		    	ClientController.setWizardLocation(rect);
			}
	    });
	    
	    // Setup listener so that the ESC kay will close the dialog
	    shell.addListener(SWT.Traverse,new Listener(){
			public void handleEvent(Event e) {
				// This handler disposes the shell straight away and does not store the bounds
				// itself, unlike Cancel and Finish.
				if(e.detail==SWT.TRAVERSE_ESCAPE){
					shell.dispose();
				}						
			}
	    });    
	    
	    // Create Title
	    Label 	lblTitle 			= new Label(shell, SWT.NONE);
	    			lblTitle.setBackground(Session.getWhite());
	    			lblTitle.setFont(Session.getDialogTitleFont());
	    			lblTitle.setText(" "+LocalizedText.getLocalizedString("DIAG_RENAME_WORKFLOW_GROUP_TIT"));

	    Label	lblDescription 		= new Label(shell, SWT.NONE);
	    			lblDescription.setBackground(Session.getWhite());
	    			lblDescription.setFont(Session.getDialogDescriptionFont());
	    			lblDescription.setText("   "+LocalizedText.getLocalizedString("DIAG_RENAME_WORKFLOW_GROUP_DESC"));

	    Label 	lblBlackLine 		= new Label(shell, SWT.NONE);
    			lblBlackLine.setImage(ImageManager.imgBlackLine);

		Label 	lblBlueSwoosh 		= new Label(shell, SWT.NONE);
				lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);

		Label lblMessage = new Label(shell, SWT.WRAP);
			lblMessage.setText(LocalizedText.getLocalizedString("WIZ_RENAME_WF_GROUP_3_MESSAGE")); 



		// Column 0 holds a checkbox placed by a TableEditor, and column 1 holds the server URL
		// that doTransfer later reads back with getText(1).
		serverTable = new Table(shell, SWT.BORDER | SWT.SINGLE);
		serverTable.setHeaderVisible(true);
		serverTable.setLinesVisible(true);		
		TableColumn column;
		column = new TableColumn(serverTable, SWT.NONE);
										column.setText("  ");
										column.setWidth(40);
										column = new TableColumn(serverTable, SWT.NONE);
										column.setText(LocalizedText.getLocalizedString("TIT_BG_SERV"));
										column.setWidth(400);    

		// The checkbox listeners created here call showButtons, which uses btnNext and btnFinish.
		// This is fine because those buttons exist before the dialog opens and any click can
		// happen.
		populateServerTable();	

		Label 	lblLine 			= new Label(shell, SWT.NONE);
				lblLine.setImage(ImageManager.imgLine);

	    btnBack				= new Button(shell,SWT.PUSH);
 							  btnBack.setText(LocalizedText.getLocalizedString("BTN_BACK"));
							  // Back and Next stay disabled on this last step; Finish starts
							  // disabled and is enabled by showButtons once a server is ticked.
							  btnBack.setEnabled(false);

	    btnNext				= new Button(shell,SWT.PUSH);
							  btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT"));
    						  btnNext.setEnabled(false);

    	btnFinish				= new Button(shell,SWT.PUSH);
							  btnFinish.setText(LocalizedText.getLocalizedString("BTN_FINISH"));
							  btnFinish.setEnabled(false);
							  // The order matters: the bounds are saved while the shell still
							  // exists, doTransfer queues and starts the transfers, the current
							  // screen is reloaded, and only then is the shell disposed.
							  btnFinish.addListener(SWT.Selection, new Listener(){
									public void handleEvent(Event event) {
										Rectangle rect 	= shell.getBounds();
								    	ClientController.setWizardLocation(rect);
								    	doTransfer();
								    	SashManager.reloadCurrentScreen();
								    	shell.dispose();
									}
							  });

		btnCancel				= new Button(shell,SWT.PUSH);
							  btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
							  btnCancel.addListener(SWT.Selection, new Listener(){
								  	
									public void handleEvent(Event event) {

										Rectangle rect 	= shell.getBounds();
								    	ClientController.setWizardLocation(rect);
								    	shell.dispose();
									}
								
							  });	  
				
	    // set fixed layout				
		FormLayout form = new FormLayout ();
		shell.setLayout (form);

		FormData data;

			// Swish Graphic
			data = new FormData();
			data.top = new FormAttachment(0,0);
			// Attaching left at 100% minus 47 pixels pins the swoosh image to the rightmost 47
			// pixels, and the title and description stop at that same offset.
			data.left = new FormAttachment(100,-47);
			data.height = 40;
			lblBlueSwoosh.setLayoutData(data);		

			// Title Label
			data = new FormData();
			data.top = new FormAttachment(0,0);
			data.left = new FormAttachment(0,0);
			data.right = new FormAttachment(100,-47);
			data.height = 20;
			lblTitle.setLayoutData(data);		

			// Description
			data = new FormData();
			data.top = new FormAttachment(lblTitle,0);
			data.left = new FormAttachment(0,0);
			data.right = new FormAttachment(100,-47);
			data.height = 20;
			lblDescription.setLayoutData(data);		
			
			// Black line
			data = new FormData();
			data.top = new FormAttachment(lblBlueSwoosh,0);
			data.left = new FormAttachment(0,0);
			data.right = new FormAttachment(100,0);
			data.height = 5;
			lblBlackLine.setLayoutData(data);		

	
			// Message
			data = new FormData();	
			data.top = new FormAttachment(lblBlueSwoosh,20);
			data.left = new FormAttachment(0,10);
			data.right = new FormAttachment(100,-10);
			data.height = 30;
			lblMessage.setLayoutData(data);

			// Server Table
			data = new FormData();	
			data.top = new FormAttachment(lblMessage,10);
			data.left = new FormAttachment(0,10);
			data.right = new FormAttachment(100,-10);				
			// The table ends 65 pixels above the bottom, leaving room for the separator line at
			// -45 and the button row at -30.
			data.bottom = new FormAttachment(100,-65);				
			serverTable.setLayoutData(data);  

			// Line
			data = new FormData();
			data.top = new FormAttachment(100,-45);
			lblLine.setLayoutData(data);		
						
			// Cancel Button
			data = new FormData();
			data.top = new FormAttachment(100,-30);
			// Cancel is anchored 75 pixels from the right edge; Finish, Next and Back are chained
			// leftward from it, with 4-pixel gaps except between Back and Next.
			data.left = new FormAttachment(100,-75);
			data.height = 22;
			data.width = 70;
			btnCancel.setLayoutData(data);								

			// Finish Button
			data = new FormData();
			data.top = new FormAttachment(100,-30);
			data.right = new FormAttachment(btnCancel, -4);
			data.width = 70;
			data.height = 22;
			btnFinish.setLayoutData(data);		

			// Next Button
			data = new FormData();
			data.top = new FormAttachment(100,-30);
			data.right = new FormAttachment(btnFinish, -4);
			data.width = 70;
			data.height = 22;
			btnNext.setLayoutData(data);								

			// Back Button
			data = new FormData();
			data.top = new FormAttachment(100,-30);
			data.right = new FormAttachment(btnNext,0);
			data.width = 70;
			data.height = 22;
			btnBack.setLayoutData(data);								

		shell.setDefaultButton(btnNext);
		shell.open();	    

		// Standard SWT modal loop: dispatch pending events and sleep when there are none, until
		// the shell is disposed.
		while(!shell.isDisposed())
			if(!display.readAndDispatch())
			  display.sleep();		  
	}
		
   /**
	 * Fills the table with the available servers, one row per distinct
	 * server URL (without the "/portal/gui" suffix), each with a checkbox.
	 */
	private void populateServerTable(){
    	ArrayList availableServers = ClientController.getAvailableServers();
		HashMap removeDuplicates = new HashMap();
    	// URLs are cut at the first "/portal/gui", so "host:8080/portal/gui" and "host:8080" both
    	// become the key "host:8080" and produce a single row. A later duplicate overwrites the
    	// earlier alias, and the alias is never displayed.
    	for(int i=0;i<availableServers.size();i++){
    		HashMap server = (HashMap)availableServers.get(i);
				String url   = (String)server.get("URL");
    		String alias   = (String)server.get("ALIAS");
				if(url.indexOf("/portal/gui")!=-1){
					url = url.substring(0,url.indexOf("/portal/gui"));
				}  	
				removeDuplicates.put(url,alias);
			}
	    	// Rows follow HashMap key order, not the order of the available server list.
	    	for(Iterator it=removeDuplicates.keySet().iterator();it.hasNext();){
	    		String url 	= (String)it.next();
				TableItem item = new TableItem(serverTable,SWT.NONE);	 
				// Add checkbox
				TableEditor editor = new TableEditor(serverTable);
				Button button= new Button(serverTable,SWT.CHECK);
				button.setBackground(Session.getWhite());
				button.pack();
				button.addListener(SWT.Selection,new Listener(){
					public void handleEvent(Event event) {
						showButtons();
					}			
				});
				editor.minimumWidth = button.getSize().x;
				editor.horizontalAlignment = SWT.CENTER;		
				editor.setEditor(button,item,0);		
				// Set the server URL into the second table column
				item.setText(1,url);	
				// Keep the checkbox with the row so its selection can be read later
				item.setData(button);	
			}							
	}

	/**
	 * Walks the rows and enables Finish at the first one whose checkbox is selected, then stops
	 * scanning.
	 */
	private void showButtons(){
		btnNext.setEnabled(false);

		TableItem[] items = serverTable.getItems();
		if(items!=null){
			for(int i=0;i<items.length;i++){
				TableItem item = items[i];
				Button button = (Button) item.getData();
				if(button.getSelection()){
					btnFinish.setEnabled(true);
					return;
				}
			}
		}
	}
	
	/**
	 * Handles every ticked row independently, so each selected server gets its own queue, its own
	 * progress dialog and its own started transfer.
	 */
	private void doTransfer(){
		TableItem[] items = serverTable.getItems();
		if(items!=null){
			for(int i=0;i<items.length;i++){
				TableItem item = items[i];
				Button button = (Button) item.getData();
				if(button.getSelection()){
					String serverUrl 	= item.getText(1);
					// Puts back the suffix that populateServerTable stripped, for example
					// "host:8080" becomes "host:8080/portal/gui".
					if(serverUrl!=null && !serverUrl.endsWith("/portal/gui")){
						serverUrl+="/portal/gui";
					}
					TransferQueue queue = new TransferQueue(serverUrl);
					// Exports are pushed before deletes, so within a queue the renamed group is
					// sent before the original group is removed.
					transferWorkflowGroup(queue);
					deleteOriginalWorkflowGroup(queue);
			        //----------------------------------
			        // Loading...
			        Shell splashScreen 				= new Shell(display,SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
			        splashScreen.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
			        int x							= XMLEditor.getCenterXofWorkbench(300);
					int y							= XMLEditor.getCenterYofWorkbench(100);
			        splashScreen.setSize(300, 100);		        
					splashScreen.setLocation(x,y);
					splashScreen.setLayout(new FormLayout());
					Label lblMessage				= new Label(splashScreen, SWT.NONE);
					lblMessage.setText(LocalizedText.getLocalizedString("LBL_TRANSFERING_TEMPLATES"));
					
					ProgressBar bar = new ProgressBar(splashScreen,SWT.SMOOTH);
					// The maximum is set after both push phases, so it equals the total number of
					// export and delete items in this server's queue.
					bar.setMaximum(queue.queue.size());
					// The dialog and bar are published in the Session under these keys; with
					// several ticked servers, each later server replaces the earlier entries.
					Session.setAttribute("TRANSFER_PROGRESS_BAR_DIALOG",splashScreen);
					Session.setAttribute("TRANSFER_PROGRESS_BAR",bar);
					// Message 
					FormData data;
					data = new FormData();
			        data = new FormData();	        
					data.top = new FormAttachment(0,10);
					data.left = new FormAttachment(0,10);
					lblMessage.setLayoutData(data);
					
					data = new FormData();	
					data.top = new FormAttachment(lblMessage,10);
					data.left = new FormAttachment(0,10);
					data.right = new FormAttachment(100,-10);				
					bar.setLayoutData(data);				
					splashScreen.open();
					
					// The queue is started only after the progress dialog is open.
					queue.start();
			        
				}
			}
		}								
	}
	
	/**
	 * Deletes are queued under the original name from ORIGINAL_NAME, while exports use the new
	 * NAME.
	 */
	private void deleteOriginalWorkflowGroup(TransferQueue queue){
		String accountName 			= (String)Session.getAttribute("ACCOUNT_NAME");				
		String originalWfGroupName 	= (String)props.get("ORIGINAL_NAME");					

		/****Workflow Templates of this group***/
		String wfGroupPath;
		wfGroupPath = accountName+"/"+originalWfGroupName;
		// Files are queued from the server's listing of each folder before any folder delete, so
		// every folder is listed and emptied before its own removal entry.
		deleteFolder(wfGroupPath,".xml",queue);
		
		/****outbound templates of this group***/
		String outboundPath;
		outboundPath = accountName+"/"+originalWfGroupName+"/"+"outbound_templates";
		deleteFolder(outboundPath,".xml",queue);

		/****inbound templates of this group***/
		String inboundPath;
		inboundPath = accountName+"/"+originalWfGroupName+"/"+"inbound_templates";
		deleteFolder(inboundPath,".xml",queue);
		
		// The folder deletes come last: outbound and inbound first, then the group folder that
		// contains them.
		queue.push(new TransferItem(outboundPath,TransferItem.DELETE));
		queue.push(new TransferItem(inboundPath,TransferItem.DELETE));
		queue.push(new TransferItem(wfGroupPath,TransferItem.DELETE));

	}
	

	/**
	 * Lists the files on the server through the "_Q0" request and queues one DELETE per returned
	 * name.
	 */
	private static void deleteFolder(String dir, String extension,TransferQueue queue){
		try{
			// send request to the server to get the .xml files
			ArrayList params = new ArrayList();
			// Only the request arguments are lowercased; the queued paths below keep the original
			// case of dir.
			params.add(dir.toLowerCase());
			params.add(extension.toLowerCase());
			// Any failure of the request or the parsing is caught and printed below, so that
			// folder simply gets no file deletes queued.
			ArrayList portalReturnValues = GUIServletConnection.sendRequest("_Q0",params);
			// parse template names
			String templates = (String)portalReturnValues.get(0);
			if(templates==null)
				return;
			StringTokenizer tokenizer = new StringTokenizer(templates,"\u001e");
			while(tokenizer.hasMoreTokens()){
			String template = tokenizer.nextToken();
			String path = dir+"/"+template;
			queue.push(new TransferItem(path,TransferItem.DELETE));
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}


	}
	
	/**
	 * Scans the renamed group on local disk under the account root and queues an EXPORT for each
	 * XML file, using paths relative to that root.
	 */
	private void transferWorkflowGroup(TransferQueue queue){
		File dir;
		File[] files;
		File file;
		String exportPath;
		String accountName 			= (String)Session.getAttribute("ACCOUNT_NAME");		
		String wfGroupName 	= (String)props.get("NAME");
		
		
		/****inbound templates of this group***/
		System.out.println("------------------- Inbound Templates ----------------");
		dir = new File(bc.getAccountRootDir()+"/"+accountName+"/"+wfGroupName+"/"+"inbound_templates");
		// listFiles returns null when the folder does not exist, so a group without this subfolder
		// skips the section.
		files = dir.listFiles();
		if(files!=null){
			for(int i=0; i<files.length; i++ ){
				file = files[i];
				//ignore directories
				if(file.isDirectory()){
					continue;
				}
				//ignore template if it is not .xml
				if(!file.getName().toLowerCase().endsWith(".xml")){
					continue;
				}
				exportPath = accountName+"/"+wfGroupName+"/"+"inbound_templates"+"/"+file.getName();
				System.out.println("Exporting "+exportPath);
				queue.push(new TransferItem(exportPath,TransferItem.EXPORT));
				
			}
		}
		

		/****outbound templates of this group***/
		System.out.println("------------------- Outbound Templates ----------------");
		dir = new File(bc.getAccountRootDir()+"/"+accountName+"/"+wfGroupName+"/"+"outbound_templates");
		files = dir.listFiles();
		if(files!=null){
			for(int i=0; i<files.length; i++ ){
				file = files[i];
				//ignore directories
				if(file.isDirectory()){
					continue;
				}
				//ignore template if it is not .xml
				if(!file.getName().toLowerCase().endsWith(".xml")){
					continue;
				}
				exportPath = accountName+"/"+wfGroupName+"/"+"outbound_templates"+"/"+file.getName();
				System.out.println("Exporting "+exportPath);
				queue.push(new TransferItem(exportPath,TransferItem.EXPORT));
				
			}
		}
		

		/****Workflow Templates of this group***/
		System.out.println("------------------- Workflow Templates ----------------");
	
		// Only files directly in the group folder are taken; the directory check below skips the
		// inbound and outbound subfolders already handled above.
		dir = new File(bc.getAccountRootDir()+"/"+accountName+"/"+wfGroupName);
		files = dir.listFiles();
		if(files!=null){
			for(int i=0; i<files.length; i++ ){
				file = files[i];
				//ignore directories (inbound/outbound template folders)
				if(file.isDirectory()){
					continue;
				}
				//ignore template if it is not .xml
				if(!file.getName().toLowerCase().endsWith(".xml")){
					continue;
				}
				exportPath = accountName+"/"+wfGroupName+"/"+file.getName();
				System.out.println("Exporting "+exportPath);
				queue.push(new TransferItem(exportPath,TransferItem.EXPORT));
				
			}
		}

		/****other templates that need to be transferred, stored in AFFECTED_TEMPLATES****/
		System.out.println("---------------Transferring Additional affected files------------");
		// These paths are queued exactly as given, without the account or group prefix that the
		// other exports receive.
		ArrayList affectedTemplates = (ArrayList)props.get("AFFECTED_TEMPLATES");
		if(affectedTemplates!=null && affectedTemplates.size()>0){
			for(int i=0;i<affectedTemplates.size();i++){
				String path = (String)affectedTemplates.get(i);
				queue.push(new TransferItem(path,TransferItem.EXPORT));
			}
		}
	}



}
