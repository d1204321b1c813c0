/*
 * Builds the application's SWT toolbars inside the cool bar that Session holds, and swaps them as
 * the user moves between screens. setInitialToolbar must run first: it loads the display, shell
 * and cool bar that every other method uses, and it adds the login, save and help buttons.
 * setClientToolbar1 builds the account selector once and then refreshes the account data, and
 * setClientToolbar2 rebuilds the screen-navigation toolbar. Each screen-specific setter first
 * calls stripContextualToolBars and then adds its own cool item. Widgets are shared through static
 * fields, and screen state through Session attributes such as CURRENT_SASH, ACCOUNT_NAME and the
 * display-mode keys.
 */
package com.norsalor.bridgegate.gui.control;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.screen.inbound.InboundSash;
import com.norsalor.bridgegate.gui.screen.login.LoginDialog;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundSash;
import com.norsalor.bridgegate.gui.screen.save.SaveDialog;
import com.norsalor.bridgegate.gui.screen.save.WarningsDialog;
import com.norsalor.bridgegate.gui.screen.testing.DataViewerDialog;
import com.norsalor.bridgegate.gui.screen.testing.TestingController;
import com.norsalor.bridgegate.gui.screen.testtemplate.TestTemplateController;
import com.norsalor.bridgegate.gui.screen.workflow.VisualWorkflowScreen;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowSash;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.workflow.Workflow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;

public class ToolbarManager {

	/**
	 * Read from Session when the class loads, and read again in setInitialToolbar, so a shell
	 * stored after class loading is still picked up.
	 */
	static Shell shell = (Shell) Session.getAttribute ("SHELL");
	
	/**
	 * Assigned only in setInitialToolbar. stripContextualToolBars and setTestByWorkflowToolbar
	 * call syncExec on it, so they depend on that method having run.
	 */
	static Display display;

	static ToolItem itmSave;
			
	static CoolBar coolbar;

	/**
	 * Built once by setClientToolbar1. Later calls see it is non-null and only repopulate
	 * cmbAccounts.
	 */
	static ToolBar accountToolbar;
	/**
	 * Disposed and rebuilt on every setClientToolbar2 call, together with clientCoolItem.
	 */
	static ToolBar clientToolbar;

	public static CoolItem initialCoolItem;
	public static CoolItem accountsCoolItem;
	public static CoolItem clientCoolItem;
	/**
	 * The four contextual cool items below (test workflow, test template, outbound, workflow) are
	 * the ones stripContextualToolBars disposes and resets to null. A non-null value means that
	 * toolbar is currently shown.
	 */
	public static CoolItem testWorkflowCoolItem;
	public static CoolItem testTemplateCoolItem;
	public static CoolItem outboundCoolItem;
	public static CoolItem workflowCoolItem;
	public static CoolItem visualWorkflowCoolItem;


	public static ToolItem itmHex;
	public static ToolItem itmTextViewer;
	/**
	 * Assigned by both test setters. It is a push item in the test-by-workflow toolbar and a check
	 * item in the test-by-template toolbar, so it refers to whichever of the two was built last.
	 */
	public static ToolItem itmDataViewer;
	public static ToolItem itmExternalViewer;

	/**
	 * Assigned by setOutboundToolbar. The outbound button in setClientToolbar2 also uses
	 * mappingButton and btnLinkMode when it leaves mapping mode.
	 */
	public static ToolItem mappingButton;
	public static ToolItem visualButton;
	public static ToolItem itmVisualMode;
	public static Button btnLinkMode;

	public static Combo cmbAccounts;
	
	public static void setInitialToolbar () {

		display = (Display) Session.getAttribute ("DISPLAY");
		shell = (Shell) Session.getAttribute ("SHELL");

		coolbar = (CoolBar) Session.getAttribute ("COOLBAR");
		
		// Runs after the user drags or resizes a band. The redraw and the two layouts make the
		// shell re-flow around the cool bar's new height.
		coolbar.addMouseListener(new MouseAdapter() {
			public void mouseUp (MouseEvent e) {
				
				try {
					coolbar.redraw();
					coolbar.layout(true);
					shell.layout(true);
				} catch (Throwable t) {
					new ExceptionScreen (t);
				}

			}

		});
		
		ToolBar initialToolbar = new ToolBar (coolbar, SWT.FLAT);

		// LOGIN
		ToolItem itmLogin = new ToolItem (initialToolbar, SWT.PUSH);
		itmLogin.setToolTipText(LocalizedText.getLocalizedString("TOOL_LOGIN"));
		itmLogin.setText(LocalizedText.getLocalizedString("TOOL_LOGIN"));
		itmLogin.setImage (ImageManager.imgLogin32);
		// Login is enabled only when no product type is set.
		itmLogin.setEnabled(ClientController.getProductType() == null);
		itmLogin.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event event) {

				try {
                    new LoginDialog(null);
                } catch (Throwable t) {
					new ExceptionScreen (t);
				}
				
			}
		});
		
		
		// SAVE
		itmSave = new ToolItem (initialToolbar, SWT.PUSH);
		itmSave.setToolTipText(LocalizedText.getLocalizedString("TOOL_SAVE"));
		itmSave.setText(LocalizedText.getLocalizedString("TOOL_SAVE"));
		itmSave.setImage (ImageManager.imgSave32);
		itmSave.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event event) {

				try {

					// If a save or warnings dialog is already open (Session stores the instance
					// under these keys), it gets focus and no second dialog opens.
					if (Session.getAttribute ("SAVE_DIALOG_VISIBLE") != null) {
						SaveDialog sd = (SaveDialog) Session.getAttribute ("SAVE_DIALOG_VISIBLE");
						sd.setFocus ();
						return;
					}
					if (Session.getAttribute ("WARNING_DIALOG_VISIBLE") != null) {
						WarningsDialog wd = (WarningsDialog) Session.getAttribute ("WARNING_DIALOG_VISIBLE");
						wd.setFocus ();
						return;
					}
					
					// Saves the current navigator selection before the save dialog opens, so the
					// selection is stored even if the dialog changes the screen.
					savePreferences ();

					new SaveDialog (false);
					
				} catch (Throwable t) {
					new ExceptionScreen (t);
				}

			}
		});

		// HELP
		ToolItem itmHelp = new ToolItem (initialToolbar, SWT.PUSH);
		itmHelp.setToolTipText(LocalizedText.getLocalizedString("TOOL_HELP"));
		itmHelp.setText(LocalizedText.getLocalizedString("TOOL_HELP"));
		itmHelp.setImage (ImageManager.imgHelp32);
		itmHelp.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event event) {

				try {
					SashManager.showStartupScreen ();
				} catch (Throwable t) {
					new ExceptionScreen (t);
				}
			}
		});	
		
		// The toolbar is packed first so that getSize returns its natural size. The cool item is
		// then given that size plus 5 pixels of width, for example a 180x40 toolbar gets a
		// preferred size computed from 185x40.
		initialToolbar.pack ();
		
		Point size = initialToolbar.getSize ();

		initialCoolItem = new CoolItem (coolbar, SWT.PUSH);
		initialCoolItem.setControl (initialToolbar);
		Point preferred = initialCoolItem.computeSize (size.x + 5, size.y);
		initialCoolItem.setPreferredSize (preferred);
		
		// Lays the shell out again so the new band takes space below the cool bar.
		shell.layout ();

	}
		
	/**
	 * Saves the first selected navigator item of the current screen to a preferences node for
	 * inbound, outbound or workflow. What gets saved depends on the item's data: "TEMPLATE" saves
	 * the template, its group, the account and the header, body and trailer tree paths. "DOCUMENT"
	 * saves the same names without paths. A Workflow saves from WorkflowController's selection.
	 */
	public static void savePreferences () {
		
		TreeItem items[] = null;
		
		// If there is no current sash, or it is disposed, nothing is saved. A sash of any other
		// type leaves items null and also saves nothing.
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute ("CURRENT_SASH");
		if (currentSash != null && ! currentSash.isDisposed ()) {
		
			if (currentSash instanceof InboundSash) {

				InboundSash inboundSash = (InboundSash) currentSash;
														
				items = inboundSash.workflowNavigatorTree.getSelection ();
				
			} else if (currentSash instanceof OutboundSash) {

				OutboundSash outboundSash = (OutboundSash) currentSash;
												
				items = outboundSash.workflowNavigatorTree.getSelection ();
				
			} else if (currentSash instanceof WorkflowSash) {

				WorkflowSash workflowSash = (WorkflowSash) currentSash;
																		
				items = workflowSash.workflowNavigatorTree.getSelection ();
			}
					
			// An empty selection saves nothing. Only items[0] is used when several items are
			// selected.
			if (items != null && items.length != 0) {
				
				TreeItem item = items [0];
				
				if ("TEMPLATE".equals (item.getData ())) {

					if (currentSash instanceof InboundSash) {
						
						String inboundTemplate = item.getText ();
				
						// The parent item's text is stored as WORKFLOW_GROUP, so a template item
						// is expected to sit under a group item in the navigator tree.
						TreeItem parentItem = item.getParentItem ();
				
						Preferences prefs = Preferences.of ("/bridgegate/client/4.0/InboundSash");
						prefs.put ("INBOUND_TEMPLATE", inboundTemplate);
						prefs.put ("WORKFLOW_GROUP", parentItem.getText ());
						prefs.put ("ACCOUNT", (String) Session.getAttribute ("ACCOUNT_NAME"));

						// items is reused for each of the three detail trees. A tree with no
						// selection writes no key, so any path stored earlier for that key stays
						// as it was.
						items = ((InboundSash) currentSash).headerTree.getSelection ();
						
						if (items.length != 0) {
							// Utils.constructPathForTreeItem turns the selected tree item into a
							// stored path string, presumably so the same node can be found again
							// later.
							prefs.put ("HEADER_ITEM_LINEAGE", Utils.constructPathForTreeItem (items [0]));
						}
						
						items = ((InboundSash) currentSash).bodyTree.getSelection ();
						
						if (items.length != 0) {
							prefs.put ("BODY_ITEM_LINEAGE", Utils.constructPathForTreeItem (items [0]));
						}
						
						
						items = ((InboundSash) currentSash).trailerTree.getSelection ();
						
						if (items.length != 0) {
							prefs.put ("TRAILER_ITEM_LINEAGE", Utils.constructPathForTreeItem (items [0]));
						}

					} else if (currentSash instanceof OutboundSash) {

						String outboundTemplate = item.getText ();
				
						TreeItem parentItem = item.getParentItem ();
				
						Preferences prefs = Preferences.of ("/bridgegate/client/4.0/OutboundSash");
						prefs.put ("OUTBOUND_TEMPLATE", outboundTemplate);
						prefs.put ("WORKFLOW_GROUP", parentItem.getText ());
						prefs.put ("ACCOUNT", (String) Session.getAttribute ("ACCOUNT_NAME"));
						
						items = ((OutboundSash) currentSash).headerTree.getSelection ();
						
						if (items.length != 0) {
							prefs.put ("HEADER_ITEM_LINEAGE", Utils.constructPathForTreeItem (items [0]));
						}
						
						items = ((OutboundSash) currentSash).bodyTree.getSelection ();
						
						if (items.length != 0) {
							prefs.put ("BODY_ITEM_LINEAGE", Utils.constructPathForTreeItem (items [0]));
						}
						
						
						items = ((OutboundSash) currentSash).trailerTree.getSelection ();
						
						if (items.length != 0) {
							prefs.put ("TRAILER_ITEM_LINEAGE", Utils.constructPathForTreeItem (items [0]));
						}

					}
					
				} else if ("DOCUMENT".equals (item.getData ())) {

					if (currentSash instanceof InboundSash) {
						
						String inboundTemplate = item.getText ();
				
						TreeItem parentItem = item.getParentItem ();
				
						Preferences prefs = Preferences.of ("/bridgegate/client/4.0/InboundSash");
						prefs.put ("INBOUND_TEMPLATE", inboundTemplate);
						prefs.put ("WORKFLOW_GROUP", parentItem.getText ());
						prefs.put ("ACCOUNT", (String) Session.getAttribute ("ACCOUNT_NAME"));

					} else if (currentSash instanceof OutboundSash) {

						String outboundTemplate = item.getText ();
				
						TreeItem parentItem = item.getParentItem ();
				
						Preferences prefs = Preferences.of ("/bridgegate/client/4.0/OutboundSash");
						prefs.put ("OUTBOUND_TEMPLATE", outboundTemplate);
						prefs.put ("WORKFLOW_GROUP", parentItem.getText ());
						prefs.put ("ACCOUNT", (String) Session.getAttribute ("ACCOUNT_NAME"));

					}
					
				} else if (item.getData () != null && item.getData () instanceof Workflow && currentSash instanceof WorkflowSash) {

					if (WorkflowController.selectedWorkflow != null) {

						Preferences prefs = Preferences.of ("/bridgegate/client/4.0/WorkflowSash");
						prefs.put ("SELECTED_WORKFLOW", WorkflowController.selectedWorkflow.getName ());
						prefs.put ("SELECTED_WORKFLOW_GROUP", WorkflowController.selectedWorkflowGroup.getName ()); 
						// The workflow node stores the account under ACCOUNT_NAME, while the
						// inbound and outbound nodes use ACCOUNT.
						prefs.put ("ACCOUNT_NAME", (String) Session.getAttribute ("ACCOUNT_NAME"));
						
						if (WorkflowController.selectedWorkflowItemTreeItem != null) {
							prefs.put ("ITEM_LINEAGE", Utils.constructPathForTreeItem (WorkflowController.selectedWorkflowItemTreeItem));
						}

					} else if (WorkflowController.selectedWorkflowDocument != null) {
						
						Preferences prefs = Preferences.of ("/bridgegate/client/4.0/WorkflowSash");
						// When no Workflow object is selected, the selected document name is
						// stored under the same SELECTED_WORKFLOW key instead.
						prefs.put ("SELECTED_WORKFLOW", WorkflowController.selectedWorkflowDocument);
						prefs.put ("SELECTED_WORKFLOW_GROUP", WorkflowController.selectedWorkflowGroup.getName ()); 
						prefs.put ("ACCOUNT_NAME", (String) Session.getAttribute ("ACCOUNT_NAME"));
						
					}
					

				}

			}					

		}

	}
	
	/**
	 * Shows the account selector and makes the chosen account current. The selector widgets are
	 * built only on the first call. On every call the combo is refilled, the saved account is
	 * selected when it is still listed, ACCOUNT_NAME and the window title are updated, and the
	 * account's Session data is refreshed.
	 */
	public static void setClientToolbar1 () {

		stripContextualToolBars ();
		
		if (accountToolbar == null) {
		
			accountToolbar = new ToolBar (coolbar, SWT.FLAT);
	
			// A separator tool item is used as a container, so the composite with the image, label
			// and combo can sit inside the toolbar. Its width is set to 200 below.
			ToolItem sep1 = new ToolItem (accountToolbar, SWT.SEPARATOR);
				
			Composite accountComposite = new Composite (accountToolbar, SWT.NONE);
			accountComposite.setLayout(new FormLayout());
				
			Label lblAccountsImage = new Label (accountComposite, SWT.NONE);
			lblAccountsImage.setImage(ImageManager.imgAccounts32);

			Label lblAccounts = new Label (accountComposite, SWT.NONE);
			lblAccounts.setText(LocalizedText.getLocalizedString("LBL_ACCOUNT"));

			cmbAccounts = new Combo (accountComposite,  SWT.READ_ONLY);
								
			// Layout: the image sits top-left, the label sits under the image, and the combo sits
			// right of the image and stretches to 5 pixels from the right edge.
			FormData data = new FormData ();
			data.top = new FormAttachment (0, 0);
			data.left = new FormAttachment (0, 5);
			lblAccountsImage.setLayoutData (data);
			
			data = new FormData ();
			data.top = new FormAttachment (lblAccountsImage, 0);
			data.left = new FormAttachment (0, 5);
			lblAccounts.setLayoutData (data);
				
			data = new FormData ();
			data.top = new FormAttachment (0, 0);
			data.left = new FormAttachment (lblAccountsImage, 5);
			data.right = new FormAttachment (100, - 5);
			cmbAccounts.setLayoutData (data);
						
			sep1.setWidth (200);
			sep1.setControl (accountComposite);
	
			// The combo has no items yet at this point, so the account part of this title is
			// blank. The title is set again further down, once an account is chosen.
			shell.setText(LocalizedText.getLocalizedString("FRG_BG_CLIENT_[ACC_") + cmbAccounts.getText () + LocalizedText.getLocalizedString("FRG_]USER[") + LocalizedText.getLocalizedString("OFFLINE_MSG_USER") + "]");
	
			cmbAccounts.addListener (SWT.Selection, new Listener () {
				public void handleEvent (Event event) {
					
					try {
						
						// When the account changes, the listener stores the new account and sets
						// the title in one of three ways: product edition, then logged-in user,
						// then the offline-user text. It saves the choice, shows a modal wait
						// window while it refreshes the account's Session data, and finally
						// reloads the current screen.
						String accountName = cmbAccounts.getText ();

						Session.setAttribute ("ACCOUNT_NAME", accountName);

						if(ClientController.getProductType() != null)
						{
							shell.setText("BridgeGate Client - " + ClientController.getProductType() + " EDITION");
						}
						else if(Session.getAttribute("LOGIN_NAME") != null && !"".equals(Session.getAttribute("LOGIN_NAME"))){
							shell.setText(LocalizedText.getLocalizedString("FRG_BG_CLIENT_[ACC_") + cmbAccounts.getText () + LocalizedText.getLocalizedString("FRG_]USER[") + Session.getAttribute("LOGIN_NAME") + "]");
						}
						else{
							shell.setText(LocalizedText.getLocalizedString("FRG_BG_CLIENT_[ACC_") + cmbAccounts.getText () + LocalizedText.getLocalizedString("FRG_]USER[") + LocalizedText.getLocalizedString("OFFLINE_MSG_USER") + "]");
						}

						Preferences prefs = Preferences.of ("/bridgegate/client/4.0/account");
						prefs.put ("ACCOUNT_NAME", cmbAccounts.getText ());

						// A 300x70 modal window, centred on the workbench, shows the wait message
						// while the refreshes below run on the UI thread.
						Shell splashScreen = new Shell (display, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
						splashScreen.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));	
						
						int x = XMLEditor.getCenterXofWorkbench (300);
						int y = XMLEditor.getCenterYofWorkbench (70);				
		
						splashScreen.setSize (300, 70);
						splashScreen.setLocation (x, y);
						  
						Label lblMessage = new Label (splashScreen, SWT.NONE);
						lblMessage.setText(LocalizedText.getLocalizedString("FRG_LOAD_ACC_INFO_PLEASE_WAIT."));
						lblMessage.setSize (300, 70);
						
						splashScreen.open ();
						
						// Same refresh sequence as at the end of setClientToolbar1. Data
						// connections load locally when a product type is set and remotely
						// otherwise.
						Session.refreshDistinctAccountKeys ();
						Session.refreshDistinctTradingPartnerKeys ();
						Session.refreshAccount ();
						Session.refreshDistinctTradingPartnerNames ();
						Session.refreshDistinctTradingPartnerKeysAndSearchables();
						Session.refreshEncodingConversions ();
						Session.refreshMessageQueues ();
						Session.refreshDataDepots ();
						if(ClientController.getProductType() != null){
							Session.refreshDataConnectionsLocal ();
							
						}
						else{
							Session.refreshDataConnectionsRemote ();
						}
						Session.refreshScheduleCalendars ();

	
						splashScreen.dispose ();

						// The current screen is reloaded after the refresh, so it shows the new
						// account's data.
						SashManager.reloadCurrentScreen();
						
						MenubarManager.itmRepository.setEnabled(Session.enableRepositoryMenu());

					} catch (Throwable t) {
						new ExceptionScreen (t);
					}

				}
	
			});
			
			// Each key press in the combo is passed to Utils.ignoreMouseWheel. Any failure is
			// shown in ExceptionScreen.
			cmbAccounts.addKeyListener (new KeyAdapter () {
				
				public void keyPressed (KeyEvent event) {

	                try {
						Utils.ignoreMouseWheel (event);
					} catch (Throwable t) {
						new ExceptionScreen (t);
					}

			  	}

			});

			accountToolbar.pack ();
			Point  size  =  accountToolbar.getSize ();

			accountsCoolItem = new CoolItem (coolbar, SWT.PUSH);
			accountsCoolItem.setControl (accountToolbar);
			Point preferred = accountsCoolItem.computeSize (size.x + 5, size.y);
			accountsCoolItem.setPreferredSize (preferred);
			
		}
		
		// Runs on every call, not just the first, so the list follows the accounts of whichever
		// user is current.
		populateAccounts (cmbAccounts);

		// The first entry is the fallback. The saved account replaces it only if that name is in
		// the list. For example, a saved "acme" missing from [ops, samples] leaves "ops" selected.
		// With no saved value, "samples" is tried.
		cmbAccounts.select (0);
		
		Preferences prefs = Preferences.of ("/bridgegate/client/4.0/account");
		String accountName = prefs.get ("ACCOUNT_NAME", "samples");
		if (accountName != null && cmbAccounts.indexOf (accountName) != -1) {
			cmbAccounts.setText (accountName);
		}
		
		accountName = cmbAccounts.getText ();
		Session.setAttribute ("ACCOUNT_NAME", accountName);

		// The repository menu item's enabled state is updated for the newly selected account.
		MenubarManager.itmRepository.setEnabled(Session.enableRepositoryMenu());
		if(ClientController.getProductType() != null){
			shell.setText("BridgeGate Client - " + ClientController.getProductType() + " EDITION");
		}
		else{
			String text = LocalizedText.getLocalizedString("FRG_BG_CLIENT_[ACC_") + accountName + LocalizedText.getLocalizedString("FRG_]USER[") + ClientController.getLastLoginDisplayName() + "]";
			// The SAML group is added to the title only when isAuthSAML is TRUE and a groupName is
			// stored in Session.
			if (null != Session.getAttribute ("isAuthSAML") && (Boolean) Session.getAttribute ("isAuthSAML") && null != Session.getAttribute ("groupName")) {
				String groupName = (String) Session.getAttribute ("groupName");
				text += LocalizedText.getLocalizedString("HEADER_GROUP") + groupName + "]";
			} 
			shell.setText(text);
		}

		// Loads the selected account's data into Session. The order and the local-versus-remote
		// choice match the combo listener.
		Session.refreshDistinctAccountKeys ();
		Session.refreshDistinctTradingPartnerKeys ();
		Session.refreshAccount ();
		Session.refreshDistinctTradingPartnerNames ();
		Session.refreshDistinctTradingPartnerKeysAndSearchables ();
		Session.refreshEncodingConversions ();
		Session.refreshMessageQueues();
		Session.refreshDataDepots ();
		if(ClientController.getProductType() != null){
			Session.refreshDataConnectionsLocal ();
		}
		else{
			Session.refreshDataConnectionsRemote ();
		}
		Session.refreshScheduleCalendars ();
	}

	/**
	 * Same as setClientToolbar2(true), so the transfer button is included.
	 */
	public static void setClientToolbar2 () {
		setClientToolbar2(true);
	}
	
	/**
	 * Rebuilds the navigation toolbar: inbound, outbound, workflow, test template, test workflow,
	 * services and schedules, plus transfer when loggedIn is true. When loggedIn is false, the
	 * title is rebuilt from cmbAccounts, so setClientToolbar1 must have run before this.
	 */
	public static void setClientToolbar2 (boolean loggedIn) {

		// Contextual cool items are removed before the client toolbar is rebuilt.
		stripContextualToolBars ();
		if(!loggedIn) {
			if(Session.getAttribute("LOGIN_NAME") != null  && !"".equals(Session.getAttribute("LOGIN_NAME"))){
				shell.setText(LocalizedText.getLocalizedString("FRG_BG_CLIENT_[ACC_") + cmbAccounts.getText () + LocalizedText.getLocalizedString("FRG_]USER[") + Session.getAttribute("LOGIN_NAME") + "]");
			}
			else{
				shell.setText(LocalizedText.getLocalizedString("FRG_BG_CLIENT_[ACC_") + cmbAccounts.getText()
						+LocalizedText.getLocalizedString("FRG_]USER[") + LocalizedText.getLocalizedString("OFFLINE_MSG_USER") + "]");
			}
		}
		if (clientToolbar != null) {
			// The client cool item is disposed through its own field, so its position in the
			// cool bar does not matter.
			clientCoolItem.dispose ();
			clientToolbar.dispose ();
		}
			
		clientToolbar = new ToolBar (coolbar, SWT.FLAT);

		// INBOUND
		ToolItem itmInboundTemplates = new ToolItem (clientToolbar, SWT.PUSH);
		itmInboundTemplates.setToolTipText(LocalizedText.getLocalizedString("TOOL_MANAGE_IN_TEM"));
		itmInboundTemplates.setText(LocalizedText.getLocalizedString("INBOUND"));
		itmInboundTemplates.setImage (ImageManager.imgInboundTemplate32);
		itmInboundTemplates.addListener (SWT.Selection, new Listener () {
			
			public void handleEvent (Event event) {

				try {
					// Each navigation button opens its screen through SashManager and reports any
					// failure in ExceptionScreen.
					SashManager.showInboundTemplateScreen ();
				} catch (Throwable t) {
					new ExceptionScreen (t);
				}

			}

		});
			
		
		
		// OUTBOUND
		ToolItem itmOutboundTemplates = new ToolItem (clientToolbar, SWT.PUSH);
		itmOutboundTemplates.setToolTipText(LocalizedText.getLocalizedString("TOOL_MANAGE_OUT_TEM"));
		itmOutboundTemplates.setText(LocalizedText.getLocalizedString("OUTBOUND"));
		itmOutboundTemplates.setImage (ImageManager.imgOutboundTemplate32);
		itmOutboundTemplates.addListener (SWT.Selection, new Listener () {
			
			public void handleEvent (Event event) {

				try {

					String mode = (String) Session.getAttribute ("CURRENT_OUTBOUND_DISPLAY");
																
					// In mapping (DRAG_DROP) mode, this button leaves mapping mode on the current
					// outbound screen, using the same steps as unchecking the mapping toggle, and
					// does not open the screen again. The casts assume the current sash is an
					// OutboundSash.
					if ("DRAG_DROP".equals (mode)) {

						ClientSashForm currentSash = (ClientSashForm) Session.getAttribute ("CURRENT_SASH");
						OutboundSash outboundSash = (OutboundSash) currentSash;
						
						Session.setAttribute ("CURRENT_OUTBOUND_DISPLAY", "SHOW_ITEM");
						
						if (outboundSash.isInoutMap ()) {
							OutboundController.disposeMappingPanel ();
						}
						
						mappingButton.setSelection (false);
			
						outboundSash.createTemplatePropertiesViewForm ();
											
						OutboundController.loadTemplatePropertiesViewForm (false);
						
						OutboundController.selectedRecordTreeItem = null;
						OutboundController.setTargetTreeItemSelection ();
						
						btnLinkMode.setEnabled (false);
						
						outboundSash.triSashForm.layout ();
						
					} else {
												
						SashManager.showOutboundTemplateScreen ();
					}
					

				} catch (Throwable t) {
					new ExceptionScreen (t);
				}
				
			}

		});	
		
		
		// WORKFLOW
		ToolItem itemWorkflow = new ToolItem (clientToolbar, SWT.PUSH);
		itemWorkflow.setToolTipText(LocalizedText.getLocalizedString("TOOL_MANAGE_WORKFLOWS"));
		itemWorkflow.setImage (ImageManager.imgWorkflow32);
		itemWorkflow.setText(LocalizedText.getLocalizedString("STAT_WORKFLOW"));
		itemWorkflow.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event event) {
				
				try {
					SashManager.showWorkflowScreen ();
				} catch (Throwable t) {
					new ExceptionScreen (t);
				}
					
			}
		});
		
		
		// TEST TEMPLATE
		ToolItem itmTestTemplate = new ToolItem (clientToolbar, SWT.PUSH);
		itmTestTemplate.setToolTipText(LocalizedText.getLocalizedString("TOOL_TEST_TEM_TRANSLATION"));
		itmTestTemplate.setText(LocalizedText.getLocalizedString("STAT_TEST_TEMPLATE"));
		itmTestTemplate.setImage (ImageManager.imgTestTemplate32);
		itmTestTemplate.addListener (SWT.Selection, new Listener () {
			
			public void handleEvent (Event event) {

				try {
					SashManager.showTestTemplatesScreen ();
				} catch (Throwable t) {
					new ExceptionScreen (t);
				}

			}

		});	
		
		// TEST COMMUNICATON
		ToolItem itmTestCommunication = new ToolItem (clientToolbar, SWT.PUSH);
		// The tooltip uses a different text key depending on whether a product type is set.
		itmTestCommunication.setToolTipText(LocalizedText.getLocalizedString(ClientController.getProductType() == null ? "TOOL_TEST_WF_TRANSLATION" : "LBL_RUN_WORKFLOW"));
		itmTestCommunication.setText(LocalizedText.getLocalizedString("STAT_TEST_WORKFLOW"));
		itmTestCommunication.setImage (ImageManager.imgTestWorkflow32);
		itmTestCommunication.addListener (SWT.Selection, new Listener () {
			
			public void handleEvent (Event event) {

				try {
					SashManager.showTestCommunicationScreen ();
				} catch (Throwable t) {
					new ExceptionScreen (t);
				}

			}

		});		

		// SERVICES
		ToolItem itemServices = new ToolItem (clientToolbar, SWT.PUSH);
		itemServices.setToolTipText(LocalizedText.getLocalizedString("TOOL_SERVICES"));
		itemServices.setText(LocalizedText.getLocalizedString("SERVICES"));
		itemServices.setImage (ImageManager.imgServices32);
		itemServices.addListener (SWT.Selection, new Listener () {
			
			public void handleEvent (Event event) {
				
				try {
					SashManager.showServicesScreen ();
				} catch (Throwable t) {
					new ExceptionScreen (t);
				}
					
			}

		});	
				
		// SCHEDULES
		ToolItem itmSchedules = new ToolItem (clientToolbar, SWT.PUSH);
		itmSchedules.setToolTipText(LocalizedText.getLocalizedString("TOOL_MANAGE_SCHEDULES"));
		itmSchedules.setText(LocalizedText.getLocalizedString("LBL_SCHEDULES"));
		itmSchedules.setImage (ImageManager.imgSchedule32);
		// Schedules are disabled whenever a product type is set.
		itmSchedules.setEnabled(ClientController.getProductType() == null);
		itmSchedules.addListener (SWT.Selection, new Listener () {
			
			public void handleEvent (Event event) {
			
				try {
					SashManager.showScheduleScreen ();
				} catch (Throwable t) {
					new ExceptionScreen (t);
				}
					
			}

		});

		if (loggedIn) {

			// separator
			new ToolItem (clientToolbar, SWT.SEPARATOR);
			
			// TRANSFER
			ToolItem itmTransfer = new ToolItem (clientToolbar, SWT.PUSH);
			itmTransfer.setToolTipText(LocalizedText.getLocalizedString("TOOL_TRANS_TEM_BETWEEN_SERV"));
			itmTransfer.setText(LocalizedText.getLocalizedString("MNU_TRANSFER"));
			itmTransfer.setImage (ImageManager.imgTransfer32);
			// The transfer button is created only when logged in, and it is enabled only when
			// Session.enableTransferMenu allows it.
			itmTransfer.setEnabled(Session.enableTransferMenu());		
			itmTransfer.addListener (SWT.Selection, event -> {
                
                try {
                    SashManager.showTransferScreen ();
                } catch (Throwable t) {
                    new ExceptionScreen (t);
                }
                    
            });
		}

		clientToolbar.pack ();
		
		Point size  = clientToolbar.getSize ();

		// A new cool item is created for each rebuild. Contextual items were stripped at the
		// start, so this one comes after the initial and account bands.
		clientCoolItem = new CoolItem (coolbar, SWT.PUSH);
		clientCoolItem.setControl (clientToolbar);
		Point preferred = clientCoolItem.computeSize (size.x + 5, size.y);
		clientCoolItem.setPreferredSize (preferred);
		
	
	}
	
	// WORKFLOW TOOLBAR
	public static void setWorkflowToolbar () {

		stripContextualToolBars ();
		
		final ToolBar toolbar2 = new ToolBar (coolbar, SWT.FLAT);
				
		itmVisualMode = new ToolItem (toolbar2, SWT.CHECK);
		itmVisualMode.setToolTipText(LocalizedText.getLocalizedString("TOOL_TOGGLE_VISUAL_MODE"));
		itmVisualMode.setText(LocalizedText.getLocalizedString("LBL_VISUAL"));
		itmVisualMode.setImage (ImageManager.imgVisualWorkflow32);
		itmVisualMode.setSelection (false);
		itmVisualMode.setEnabled (false);
		itmVisualMode.addListener (SWT.Selection, new Listener () {
			
			public void handleEvent (Event event) {
					
				String mode = (String) Session.getAttribute ("CURRENT_WORKFLOW_DISPLAY");
					
				if ("VISUAL".equals (mode)) {
						
					Session.setAttribute ("CURRENT_WORKFLOW_DISPLAY", "SHOW_ITEM");
					
					itmVisualMode.setSelection (false);
						
				} else {
						
					Session.setAttribute ("CURRENT_WORKFLOW_DISPLAY", "VISUAL");

					itmVisualMode.setSelection (true);
					
					// check to see if we changed workflows
					Preferences prefs = Preferences.of ("/bridgegate/client/4.0/WorkflowSash");
					
					// The workflow key is compared with the last one shown in visual mode,
					// ignoring case. For example, "WF_A" after "wf_a" keeps the scale, while
					// "WF_B" after "wf_a" resets it to 1.0. With no workflow selected, an empty
					// key is used and then stored.
					String currentSelectedWfName = WorkflowController.selectedWorkflow != null ? WorkflowController.selectedWorkflow.getWfKey () : "";
					String lastVisualWF = prefs.get ("VISUAL_CURRENT_WF", null);
					if (lastVisualWF != null && currentSelectedWfName != null && !lastVisualWF.equalsIgnoreCase (currentSelectedWfName)) {
						// reset the scale
						prefs.put ("VISUAL_SCALE", "1.0");
					}
					prefs.put ("VISUAL_CURRENT_WF", currentSelectedWfName);
					
				}
				// The item selection is cleared and the item tree re-synced after either mode
				// switch.
				WorkflowController.selectedWorkflowItemTreeItem = null;
				WorkflowController.setWorkflowItemTreeSelection (true);
				
				// Deferred with asyncExec so it runs after this event finishes. testCompatible is
				// called only when the HTML5 canvas check fails and the visual screen, its sash
				// form and its browser all still exist.
				display.asyncExec(new Runnable() {
					public void run() {
						try {
							if (!Session.isHtml5CanvasCompatible ()) {
								if(VisualWorkflowScreen.currentVisualWorkflowScreen !=null &&
								   VisualWorkflowScreen.sashForm != null && !VisualWorkflowScreen.sashForm.isDisposed () &&
								   VisualWorkflowScreen.browser != null && !VisualWorkflowScreen.browser.isDisposed ()) {
									VisualWorkflowScreen.currentVisualWorkflowScreen.testCompatible ();
								}
							}
						} catch (Exception e) {e.printStackTrace();}
					}
				});
			}
		});

		workflowCoolItem = new CoolItem (coolbar, SWT.PUSH);
		workflowCoolItem.setControl (toolbar2);
		// The size is computed from the toolbar's natural size and applied with setSize. The
		// initial and client bands use setPreferredSize instead.
		Point pt2 = toolbar2.computeSize (SWT.DEFAULT, SWT.DEFAULT);
		pt2 = workflowCoolItem.computeSize (pt2.x, pt2.y);
		workflowCoolItem.setSize (pt2);
		
	}

	// OUTBOUND TOOLBAR
	public static void setOutboundToolbar () {
			
		stripContextualToolBars ();
			
		final ToolBar toolbar2 = new ToolBar (coolbar, SWT.FLAT);

		mappingButton = new ToolItem (toolbar2, SWT.CHECK);
		mappingButton.setToolTipText(LocalizedText.getLocalizedString("TOOL_TOGGLE_MAPPING_MODE"));
		mappingButton.setText(LocalizedText.getLocalizedString("LBL_DATA_MAPPING_"));
		mappingButton.setImage (ImageManager.inOutMapIcon);
		mappingButton.addListener (SWT.Selection, new Listener () {
			
			public void handleEvent (Event event) {

				try {
					
					String mode = (String) Session.getAttribute ("CURRENT_OUTBOUND_DISPLAY");
					ClientSashForm currentSash = (ClientSashForm) Session.getAttribute ("CURRENT_SASH");
					OutboundSash outboundSash = (OutboundSash) currentSash;
																
					// Leaving mapping mode: the mode goes to SHOW_ITEM, the mapping panel is
					// disposed if open, the properties view is rebuilt and reloaded, the record
					// selection is cleared, link mode is disabled, and the three-way sash is laid
					// out again. Entering mapping mode builds the map tree and the mapping screen,
					// then enables link mode.
					if ("DRAG_DROP".equals (mode)) {
						
						Session.setAttribute ("CURRENT_OUTBOUND_DISPLAY", "SHOW_ITEM");
						
						if (outboundSash.isInoutMap ()) {
							OutboundController.disposeMappingPanel ();
						}
						
						mappingButton.setSelection (false);
			
						outboundSash.createTemplatePropertiesViewForm ();
											
						OutboundController.loadTemplatePropertiesViewForm (false);
						
						OutboundController.selectedRecordTreeItem = null;
						OutboundController.setTargetTreeItemSelection ();
						
						btnLinkMode.setEnabled (false);
						
						outboundSash.triSashForm.layout ();
						
					} else {

						outboundSash.populateMapTreeScreen ();
						outboundSash.setInoutMap (true);
					
						OutboundController.showFieldProperties ();

						Session.setAttribute ("CURRENT_OUTBOUND_DISPLAY", "DRAG_DROP");
						mappingButton.setSelection (true);
						
						OutboundController.createMappingScreen ();
						
						btnLinkMode.setEnabled (true);
						
					}
					
				} catch (Throwable th) {
					new ExceptionScreen (th);
				}

			}

		});
		
		// A 10-pixel separator spaces the toggle from the link-mode control.
		ToolItem seprator = new ToolItem (toolbar2, SWT.SEPARATOR);
		seprator.setWidth (10);
		
		// A second separator holds the checkbox. The button is packed first so the separator can
		// take its exact width.
		ToolItem itmLinkMode = new ToolItem (toolbar2, SWT.SEPARATOR);
		
		 btnLinkMode = new Button (toolbar2, SWT.CHECK);
		btnLinkMode.setText(LocalizedText.getLocalizedString("BTN_LINK_MODE"));
		btnLinkMode.pack ();		
		btnLinkMode.setEnabled (false);
		
		itmLinkMode.setWidth (btnLinkMode.getSize ().x);
		itmLinkMode.setControl (btnLinkMode);
				


		
		outboundCoolItem = new CoolItem (coolbar, SWT.PUSH);
		outboundCoolItem.setControl (toolbar2);
		Point pt2 = toolbar2.computeSize (SWT.DEFAULT, SWT.DEFAULT);
		pt2 = outboundCoolItem.computeSize (pt2.x, pt2.y);
		outboundCoolItem.setSize (pt2);			
	}
		
	// TEST BY WORKFLOW TOOLBAR
	public static void setTestByWorkflowToolbar () {
		
		display.syncExec (new Runnable () {
			
			public void run () {
			
				try {
		
					stripContextualToolBars ();
					
					final ToolBar toolbar = new ToolBar (coolbar, SWT.FLAT);
	
					itmDataViewer = new ToolItem (toolbar, SWT.PUSH);
					itmDataViewer.setToolTipText(LocalizedText.getLocalizedString("TOOL_VIEW_IN_DATA_VIEWER"));
					itmDataViewer.setImage (ImageManager.imgTextViewer16);
					itmDataViewer.setText(LocalizedText.getLocalizedString("DATA_VIEWER"));
					itmDataViewer.addListener (SWT.Selection, new Listener () {
						
						public void handleEvent (Event event) {
			
							try {
								// Both items act on TestingController's selected item. The
								// test-template toolbar below uses TestTemplateController instead.
								TestingController.showDataDialogForSelectedItem ();
							} catch (Throwable t) {
								new ExceptionScreen (t);
							}
			
						}
			
					});
			
					itmExternalViewer = new ToolItem (toolbar, SWT.PUSH);
					itmExternalViewer.setToolTipText(LocalizedText.getLocalizedString("TOOL_VIEW_IN_EXTERNAL_EDITOR"));
					itmExternalViewer.setImage (ImageManager.imgExternalViewer16);
					itmExternalViewer.setText(LocalizedText.getLocalizedString("EXTERNAL_EDITOR"));
					itmExternalViewer.addListener (SWT.Selection, new Listener () {
						
						public void handleEvent (Event event) {
			
							try {
								TestingController.showFileForSelectedItem ();
							} catch (Throwable t) {
								new ExceptionScreen (t);
							}
			
						}
			
					});
						
					testWorkflowCoolItem = new CoolItem (coolbar, SWT.PUSH);
					testWorkflowCoolItem.setControl (toolbar);
					Point pt2 = toolbar.computeSize (SWT.DEFAULT, SWT.DEFAULT);
					pt2 = testWorkflowCoolItem.computeSize (pt2.x, pt2.y);
					testWorkflowCoolItem.setSize (pt2);			
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} );

	}
		
	
	// TEST BY TEMPLATE TOOLBAR
	public static void setTestByTemplateToolbar () {
		
		stripContextualToolBars ();
							
		final ToolBar toolbar = new ToolBar (coolbar, SWT.FLAT);
		
		itmDataViewer = new ToolItem (toolbar, SWT.CHECK);
		itmDataViewer.setToolTipText(LocalizedText.getLocalizedString("TOOL_VIEW_IN_DATA_VIEWER"));
		itmDataViewer.setImage (ImageManager.imgTextViewer16);
		itmDataViewer.setText(LocalizedText.getLocalizedString("DATA_VIEWER"));
		itmDataViewer.addListener (SWT.Selection, new Listener () {
			
			public void handleEvent (Event event) {
				try {
					  // When unchecked, the open data viewer found in Session is closed. Its
					  // bounds are first stored as text under LOCATION in the dataviewer
					  // preferences node. Checking it opens the viewer for the selected item.
					  if (!itmDataViewer.getSelection ()) {
					    try {
					      final DataViewerDialog dataViewer = (DataViewerDialog) Session.getAttribute ("DataViewerDialog");
					      Preferences prefs = Preferences.of("/bridgegate/client/4.0/dataviewer");
					      if (dataViewer != null) {
				              // save the current size and location of the shell
				              Rectangle location = dataViewer.shell.getBounds();
				              prefs.put("LOCATION", location.toString());
					        dataViewer.dispose ();
					      }
					    } catch (Exception e) {
					      e.printStackTrace ();
					    }
					  } else {
					    TestTemplateController.showDataDialogForSelectedItem ();
					  }
					} catch (Throwable t) {
					  new ExceptionScreen (t);
					}
				}
			});
		
		itmExternalViewer = new ToolItem (toolbar, SWT.PUSH);
		itmExternalViewer.setToolTipText(LocalizedText.getLocalizedString("TOOL_VIEW_IN_EXTERNAL_EDITOR"));
		itmExternalViewer.setImage (ImageManager.imgExternalViewer16);
		itmExternalViewer.setText(LocalizedText.getLocalizedString("EXTERNAL_EDITOR"));
		itmExternalViewer.addListener (SWT.Selection, new Listener () {
			
			public void handleEvent (Event event) {

				try {
					TestTemplateController.showFileForSelectedItem ();
				} catch (Throwable t) {
					new ExceptionScreen (t);
				}

			}

		});

		
		testTemplateCoolItem = new CoolItem (coolbar, SWT.PUSH);
		testTemplateCoolItem.setControl (toolbar);
		Point pt2 = toolbar.computeSize (SWT.DEFAULT, SWT.DEFAULT);
		pt2 = testTemplateCoolItem.computeSize (pt2.x, pt2.y);
		testTemplateCoolItem.setSize (pt2);
		
	}
		
	/**
	 * Disposes every contextual cool item and its toolbar, and clears its field so a later strip does nothing for
	 * it. The client, accounts and initial items are left alone. Runs synchronously on the UI
	 * thread, and any exception during disposal is discarded.
	 */
	public static void stripContextualToolBars () {

		display.syncExec (new Runnable () {
			
			public void run () {

	            try{
					if (outboundCoolItem != null) {
						// The toolbar is a child of the cool bar, not of the cool item, so it is
						// disposed explicitly before the item. Because all four blocks share one
						// try, a failure in one block skips the blocks after it.
						outboundCoolItem.getControl ().dispose ();
						outboundCoolItem.dispose ();
						outboundCoolItem = null;
					}
					if (testWorkflowCoolItem != null) {
						testWorkflowCoolItem.getControl ().dispose ();
						testWorkflowCoolItem.dispose ();
						testWorkflowCoolItem = null;
					}
					if (testTemplateCoolItem != null) {
						testTemplateCoolItem.getControl ().dispose ();
						testTemplateCoolItem.dispose ();
						testTemplateCoolItem = null;
					}
					if (workflowCoolItem != null) {
						workflowCoolItem.getControl ().dispose ();
						workflowCoolItem.dispose ();
						workflowCoolItem = null;
					}

	                }catch(Exception e){
	                }                                
			}
		} );		

	}
	
	/**
	 * Replaces the combo's entries with Session's accounts for the current user. The previous
	 * selection does not carry over, so callers such as setClientToolbar1 select an entry
	 * afterwards.
	 */
	public static void populateAccounts (Combo combo) {
			
		combo.removeAll ();
		 
		combo.setItems (Session.getAllAccountsForUser ());
		
	}
	
}
