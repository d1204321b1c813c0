package com.norsalor.bridgegate.gui.screen.inbound;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.controller.TemplateController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.importUtils.dr.builder.TemplateGenerator;
import com.norsalor.bridgegate.importUtils.dr.builder.out.EDI997OutTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7TemplateBuilder;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.StringTokenizer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class InboundController extends TemplateController {
	public static InboundScreenBase selectedItemScreen = null;
	public static TreeItem selectedRecordTreeItem = null;

	static final int NONE = 0;
	static final int DTD = 1;
	static final int SCHEMA = 2;

	/**
	 * The navigator must be populated before preferences are restored, because the restore looks
	 * up the saved template among the tree items.
	 */
	public static void initInboundSashData() {
		populateWorkflowGroupNavigator();
		restorePreferences();
	}

	public static void restorePreferences() {
		Preferences prefs = Preferences.of("/bridgegate/client/4.0/InboundSash");
		String inboundTemplate = prefs.get("INBOUND_TEMPLATE", null);
		String workflowGroup = prefs.get("WORKFLOW_GROUP", null);

		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;

		// Set the selected inbound template
		if (inboundTemplate != null) {
			// Look up the previously selected template and select it if it exists
			TreeItem[] items = inboundSash.workflowNavigatorTree.getItems(); TreeItem item = Utils.getTreeItemFromText(items, workflowGroup, inboundTemplate);
			// A saved template that no longer exists is ignored and leaves the selection
			// unchanged.
			if (item != null) {
				inboundSash.workflowNavigatorTree.setSelection(new TreeItem[] {item});
			}
		}

		setWorkflowGroupNavigatorSelection();

		// Select the record item
		if (inboundTemplate != null && !FileUtil.isHTML(inboundTemplate)) {
			String headerLineage = prefs.get("HEADER_ITEM_LINEAGE", null);
			if (headerLineage != null && ! inboundSash.headerTree.isDisposed()) {
				TreeItem[] items = inboundSash.headerTree.getItems();
				if (items.length != 0) {
					// The lineage is a "/"-separated path of item texts, for example "A/B/C". Each
					// token is matched only among the children of the previous match. On the first
					// miss, item becomes null and items keeps the level where the search stopped.
					StringTokenizer tokenizer = new StringTokenizer(headerLineage, "/"); TreeItem item = null;
					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						item = Utils.getTreeItemFromText(items, token);
						if (item == null) {
							break;
						}
						items = item.getItems();
					}
					if (item != null) {
						inboundSash.headerTree.setSelection(new TreeItem[] {item});
					}
				}
			}
			String bodyLineage = prefs.get("BODY_ITEM_LINEAGE", null);
			if (bodyLineage != null && ! inboundSash.bodyTree.isDisposed()) {
				TreeItem[] items = inboundSash.bodyTree.getItems();
				if (items.length != 0) {
					StringTokenizer tokenizer = new StringTokenizer(bodyLineage, "/"); TreeItem item = null;
					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						item = Utils.getTreeItemFromText(items, token);
						if (item == null) {
							break;
						}
						items = item.getItems();
					}
					if (item != null) {
						inboundSash.bodyTree.setSelection(new TreeItem[] {item});
						showTreeItem(true);
					} else {
						try {
							// The fallback selects the first item at the level where the match
							// failed, not always the first root. If that level has no items,
							// items[0] throws and the exception is swallowed, so nothing is
							// selected.
							inboundSash.bodyTree.setSelection(items[0]);
							items[0].setExpanded(true);
							showTreeItem(true);
						} catch (Exception e) {
						}
					}
				}
			}
			String trailerLineage = prefs.get("TRAILER_ITEM_LINEAGE", null);
			if (trailerLineage != null && ! inboundSash.trailerTree.isDisposed()) {
				TreeItem[] items = inboundSash.trailerTree.getItems();
				if (items.length != 0) {
					StringTokenizer tokenizer = new StringTokenizer(trailerLineage, "/"); TreeItem item = null;
					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						item = Utils.getTreeItemFromText(items, token);
						if (item == null) {
							break;
						}
						items = item.getItems();
					}
					if (item != null) {
						inboundSash.trailerTree.setSelection(new TreeItem[] {item});
					}
				}
			}
		}
	}

	public static void populateWorkflowGroupNavigator() {
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;

		inboundSash.workflowNavigatorTree.removeAll(); String accountRoot = BridgeGateController.getInstance().getAccountRootDir(); String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		// listFiles returns null when the account directory is missing or unreadable. In that case
		// the navigator is simply left empty.
		File acctRootDir = new File(accountRoot + "/" + accountName); File[] workflowGroupDirs = acctRootDir.listFiles();
		if (workflowGroupDirs != null) {
			ArrayList orderedWfGroupList = new ArrayList(); ArrayList orderedFileList; HashMap hm = new HashMap();
			// Collect the workflow group directories by name for sorting
			for (int i = 0; i < workflowGroupDirs.length; i++) {
				File workflowGroupDir = workflowGroupDirs[i];
				hm.put(workflowGroupDir.getName(), workflowGroupDir);
				orderedWfGroupList.add(workflowGroupDir.getName());
			}
			// The sort is case-insensitive, but hm is keyed by the exact directory name, so each
			// sorted key still finds its own File.
			Collections.sort(orderedWfGroupList, String.CASE_INSENSITIVE_ORDER);
			for (int i = 0; i < orderedWfGroupList.size(); i++) {
				String key = (String) orderedWfGroupList.get(i); File workflowGroupDir = (File) hm.get(key);
				if (workflowGroupDir.isDirectory()) {
					// Group names are shown lowercased, while the directory on disk keeps its own
					// case. The item data "inbound_templates" is what deleteInboundTemplate checks
					// to recognise a group item.
					TreeItem workflowGroupItem = new TreeItem(inboundSash.workflowNavigatorTree, SWT.NULL); workflowGroupItem.setText(workflowGroupDir.getName().toLowerCase()); workflowGroupItem.setImage(ImageManager.imgWorkflowGroup16); workflowGroupItem.setData("inbound_templates");
					File inboundDir = new File(workflowGroupDir.getAbsolutePath() + "/" + "inbound_templates");
					File[] files = inboundDir.listFiles();	// Listing of inbound XML templates and HTML documents

					if (files != null) {
						orderedFileList = new ArrayList();
						for (int j = 0; j < files.length; j++) {
							File file = files[j];
							if (file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
								// Strips the four-character ".xml" extension and lowercases the
								// rest, so "Orders.XML" is shown as "orders". Later code appends
								// ".xml" back to the item text to rebuild the file name.
								String templateName = file.getName().substring(0, file.getName().length() - 4).toLowerCase();
								orderedFileList.add(templateName);
							} else if (FileUtil.isHTML(file.getAbsolutePath())) {
								String templateName = file.getName().toLowerCase();
								orderedFileList.add(templateName);
							}
						}
						Collections.sort(orderedFileList, String.CASE_INSENSITIVE_ORDER);
						for (int j = 0; j < orderedFileList.size(); j++) {
							String templateName = (String) orderedFileList.get(j); TreeItem item = new TreeItem(workflowGroupItem, SWT.NULL);
							if (FileUtil.isHTML(templateName)) {
								item.setText(templateName); item.setImage(ImageManager.imgPage16); item.setData("DOCUMENT");
							} else {
								item.setText(templateName); item.setImage(ImageManager.imgInboundTemplate16); item.setData("TEMPLATE");
							}
						}
					}
				}
			}
		}
	}

	public static void generate997() {
		try {
			ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
			InboundSash inboundSash = (InboundSash) currentSash;

			TreeItem[] items = inboundSash.workflowNavigatorTree.getSelection();
			// With no selection there is nothing to generate from, so the method returns without a
			// message.
			if (items.length <= 0) {
				return;
			}
			TreeItem item = items[0]; TreeItem parentItem = item.getParentItem();
			// A null parent means a workflow group is selected rather than a template, so nothing
			// is generated.
			if (parentItem != null) {
				String fileName = item.getText() + ".xml";
				String accountName = (String) Session.getAttribute("ACCOUNT_NAME"); String wfGroupName = parentItem.getText();
				String fileLocation = accountName + File.separator + wfGroupName + File.separator + "inbound_templates";
				// The file type version is used when it is non-empty. Otherwise the
				// EDI_RELEASE_UID header value is used; if that is absent, the concatenation
				// yields "null".
				InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE"); String version = ((itMaint.getFileTypeVersion() != null) && (itMaint.getFileTypeVersion().length() > 0)) ? itMaint.getFileTypeVersion() : ("" + itMaint.getTemplateHeader().get("EDI_RELEASE_UID"));
				// Only "5010" and "5010H2" produce a 5010 builder. Every other version, including
				// "null", falls back to "4010".
				TemplateGenerator ediBldr = new TemplateGenerator(new EDI997OutTemplateBuilder((version.equals("5010H2") || version.equals("5010") ? "5010" : "4010"), "997")); ediBldr.generateTemplate(fileLocation, fileName); String newName = "997_" + LocalizedText.getLocalizedString("FOR") + "_" + item.getText();
				if (ediBldr.isTemplateCreated()) {
					// The whole success message is lowercased, including the localized text around
					// newName.
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION); DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("LBL_997_GENERATION_SUCCESSFUL")); dt.setNextPlaceHolder(newName); box.setMessage(dt.getText().toLowerCase()); box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS")); box.open();
				} else {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR); box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_OUT_TEM") + "\n" + newName + "\n\n" + LocalizedText.getLocalizedString("BOX_ERR_CANNOT_PARSE_INBOUND_EDI_FORMAT")); box.setText(LocalizedText.getLocalizedString("BOX_ERR")); box.open();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void generateHL7Ack() {
		try {
			ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
			InboundSash inboundSash = (InboundSash) currentSash;

			TreeItem[] items = inboundSash.workflowNavigatorTree.getSelection();
			if (items.length <= 0) {
				return;
			}
			TreeItem item = items[0]; TreeItem parentItem = item.getParentItem();
			if (parentItem != null) {
				String fileName = item.getText() + ".xml";
				String accountName = (String) Session.getAttribute("ACCOUNT_NAME"); String wfGroupName = parentItem.getText();
				String fileLocation = accountName + File.separator + wfGroupName + File.separator + "inbound_templates";
				// fileName already ends in ".xml", so ackFileName becomes "ack_<FOR>_orders.xml"
				// and is written under outbound_templates. newName is built without the extension.
				InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE"); String ackFileName = "ack_" + LocalizedText.getLocalizedString("FOR") + "_" + fileName; String ackFileLocation = accountName + File.separator + wfGroupName + File.separator + "outbound_templates";
				// A version of exactly "25" builds a version 25 ACK; anything else builds version
				// 28. The version comes from the file type version, or else from the
				// FILETYPE_VERSION header.
				String version = ((itMaint.getFileTypeVersion() != null) && (itMaint.getFileTypeVersion().length() > 0)) ? itMaint.getFileTypeVersion() : ("" + itMaint.getTemplateHeader().get("FILETYPE_VERSION")); HL7TemplateBuilder hl7ackBldr = new HL7TemplateBuilder((version.equals("25") ? "25" : "28"), "ACK"); hl7ackBldr.createACKForInbound(ackFileLocation, ackFileName, fileLocation, fileName); String newName = "ack_" + LocalizedText.getLocalizedString("FOR") + "_" + item.getText();
				if (hl7ackBldr.isAckCreated()) {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION); DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("LBL_HL7__ACK_GENERATION_SUCCESSFUL")); dt.setNextPlaceHolder(newName); box.setMessage(dt.getText()); box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS")); box.open();
				} else {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR); box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_OUT_TEM") + "\n" + newName + "\n\n" + LocalizedText.getLocalizedString("BOX_ERR_CANNOT_PARSE_INBOUND_HL7_FORMAT")); box.setText(LocalizedText.getLocalizedString("BOX_ERR")); box.open();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method discards all the changes to the template since the last save
	 * by reloading the template at current selection of the Workflow tree.
	 */
	public static void reloadInboundTemplate() {
		reloadInboundTemplate(true);
	}

	public static void reloadInboundTemplate(boolean promptUser) {
		try {
			ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
			InboundSash inboundSash = (InboundSash) currentSash;

			TreeItem[] items = inboundSash.workflowNavigatorTree.getSelection();
			if (items.length > 0) {
				// The result defaults to YES, so a call with promptUser false reloads without
				// asking.
				TreeItem item = items[0]; int result = SWT.YES;
				if (promptUser) {
					MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION); box.setMessage(LocalizedText.getLocalizedString("BOX_ARE_YOU_SURE_YOU_WANT_TO_RELOAD_") + "[" + item.getText() + "]?\n" + LocalizedText.getLocalizedString("BOX_ALL_CHANGES_WILL_BE_LOST_SINCE_LAST_SAVE")); box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM")); result = box.open();
				}
				if (result == SWT.YES) {
					InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
					// Dropping the maintenance object from the save cache discards unsaved edits.
					// This happens before the selection is re-applied, so the template is re-read
					// from disk.
					Session.removeFromSaveCache(itMaint, true);
					setWorkflowGroupNavigatorSelection();
					System.out.println("Setting Inbound Name " + item.getText());
					Preferences prefs = Preferences.of("/bridgegate/client/4.0/InboundSash");
					// The reloaded name is stored so that restorePreferences selects the same
					// template next time.
					prefs.put("INBOUND_TEMPLATE", item.getText());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteInboundTemplate() {
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;

		TreeItem[] items = inboundSash.workflowNavigatorTree.getSelection();
		if (items.length == 0) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR); box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_IN_TEM_TO_DEL")); box.setText(LocalizedText.getLocalizedString("BOX_ERR")); box.open();
		} else if (items.length > 0) {
			TreeItem item = items[0];
			// Group items carry the data "inbound_templates" and cannot be deleted here. Only
			// items below a group reach the else branch, so parentItem is set there.
			if ("inbound_templates".equals(item.getData())) {
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR); box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_WF_GROUP__SEL_IN_TEM_TO_DEL")); box.setText(LocalizedText.getLocalizedString("BOX_ERR")); box.open();
			} else {
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BOX_ARE_YOU_SURE_YOU_WANT_TO_DEL_")); dt.setNextPlaceHolder(item.getText());
				MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION); box.setMessage(dt.getText()); box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM")); int result = box.open();
				if (result == SWT.YES) {
					String accountName = (String) Session.getAttribute("ACCOUNT_NAME"); TreeItem parentItem = item.getParentItem(); String workflowGroupName = parentItem.getText();
					File file = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "recycle_bin");
					if (!file.exists()) {
						// The recycle_bin directory is created on demand inside the workflow
						// group.
						file.mkdir();
					}
					// Move the template into the recycle bin; delete it if the move fails
					file = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "inbound_templates" + "/" + item.getText() + ".xml"); boolean b = file.renameTo(new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "recycle_bin" + "/" + item.getText() + ".xml"));
					// The template is deleted outright only when the move into recycle_bin fails.
					// If the delete also fails, the tree and the cache are left untouched.
					if (!b) {
						b = file.delete();
						if (!b) {
							box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR); box.setMessage(LocalizedText.getLocalizedString("BOX_UNABLE_TO_DEL_FILE")); box.setText(LocalizedText.getLocalizedString("BOX_ERR")); box.open(); return;
						}
					}
					// The cached maintenance object is removed before the item is disposed.
					// Selection then moves to the parent group, and selectDirectory refreshes the
					// view for that group.
					Session.removeFromSaveCache((InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE"), true); item.dispose(); inboundSash.workflowNavigatorTree.setSelection(new TreeItem[] { parentItem }); selectDirectory();
				}
			}
		}
	}
	public static void populateRecordTrees() {
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;

		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE"); Record records = itMaint.getTempBody();
		String dataType = DataProvider.getDataType();
		// XML, DATABASE, JSON and SALESFORCE have no header or trailer, so both tabs share one
		// composite that holds a notice.
		if (dataType.equals("XML") || dataType.equals("DATABASE") || dataType.equals("JSON") || dataType.equals("SALESFORCE")) {
			// Header and trailer are not supported for these data types,
			// so a notice is shown instead of a blank tab.
			Composite hdrComp = new Composite(inboundSash.tabFolder, SWT.NONE);
			hdrComp.setLayout(new FormLayout());
			Label lblHeaderTreeLabel = new Label(hdrComp, SWT.CENTER);
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("LBL_NO_HEADER_TRAILER_ALLOWED")); dt.setNextPlaceHolder(DataType.getLocalizedTypeFromDataType(dataType)); lblHeaderTreeLabel.setText(dt.getText());
			FormData data = new FormData();
			data.top = new FormAttachment(0, 10); data.left = new FormAttachment(0, 10);
			data.right = new FormAttachment(100, -10); data.bottom = new FormAttachment(100, -10);
			lblHeaderTreeLabel.setLayoutData(data);
			inboundSash.headerTab.setControl(hdrComp);
			inboundSash.trailerTab.setControl(hdrComp);
		} else {
			// For other data types the real trees are put back, since a previous template may have
			// replaced them with the notice.
			inboundSash.headerTab.setControl(inboundSash.headerTree);
			inboundSash.trailerTab.setControl(inboundSash.trailerTree);
		}
		inboundSash.tabFolder.layout(true);
		// All three trees are rebuilt even when their tabs show the notice.
		buildHeaderTree(records, itMaint, inboundSash.headerTree); buildBodyTree(records, itMaint, inboundSash.bodyTree); buildTrailerTree(records, itMaint, inboundSash.trailerTree);
		// Selecting tab 0 first and then tab 1 makes both tabs lay out once, and leaves the body
		// tab selected.
		inboundSash.tabFolder.setSelection(0); // just to init
		inboundSash.tabFolder.layout(true);
		inboundSash.tabFolder.setSelection(1); // reset to body tab
		inboundSash.tabFolder.layout(true);
		// SALESFORCE is not in this list, so the title bar options stay enabled for it whatever
		// tab is shown.
		if ("XML".equals(DataProvider.getDataType()) || "DATABASE".equals(DataProvider.getDataType()) || "JSON".equals(DataProvider.getDataType())) {
			if ((inboundSash.tabFolder.getSelectionIndex() == 0) || (inboundSash.tabFolder.getSelectionIndex() == 2)) {
				enableRecordNavigatorTitleBarOptions(false);
			} else {
				enableRecordNavigatorTitleBarOptions(true);
			}
		} else {
			enableRecordNavigatorTitleBarOptions(true);
		}
	}
	/**
	 * All four record navigator title bar buttons are enabled or disabled together.
	 */
	public static void enableRecordNavigatorTitleBarOptions(boolean b) {
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;

		inboundSash.btnCollapseAll.setEnabled(b); inboundSash.btnExpandAll.setEnabled(b); inboundSash.btnRecordMenu.setEnabled(b); inboundSash.btnSearch.setEnabled(b);
	}
	private static void buildHeaderTree(Record records, InboundTemplateMaintenance itMaint, Tree headerTree) {
		// Records are processed from level 1. For EDI, the second-level field groups are removed
		// from the header tree after it is built.
		headerTree.removeAll(); processRecordsNested(records, itMaint, headerTree, null, 1, true); if (isEDI()) { TreeItem[] items = headerTree.getItems(); deleteSecondLevelFieldGroup(items); } // for EDI, hide the second-level field groups in the header tree
		// The popup menu is attached again after every rebuild.
		Menu m1 = MenubarManager.getInboundItemPopupMenu(headerTree); headerTree.setMenu(m1);
	}
}
