/*
 * Runs the inbound template screen: it lists inbound templates and HTML documents per workflow
 * group in the navigator, loads the selected template, splits its Record hierarchy into header,
 * body and trailer trees, and folds the edited trees back into the template object. The trees are
 * the working copy, so inserts, pastes and deletes change tree items, and
 * reconstructInboundTemplateMaintenance later rebuilds every record list from them. State is
 * shared through Session attributes and the two static fields, and the data type tests read
 * DataProvider on each call. Drops and pastes go through insertTreeItemFromAction, which
 * dispatches on the target item's data type.
 */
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
import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.gui.comp.TreeItemHolder;
import com.norsalor.bridgegate.gui.utils.XMLElementTreeItemComparator;
import java.util.List;
import java.util.Map;
import com.norsalor.bridgegate.Condition;
import com.norsalor.util.log.Log;
import org.eclipse.swt.widgets.TabFolder;
import com.norsalor.bridgegate.util.TextUtil;
import org.eclipse.swt.graphics.Image;
import com.norsalor.bridgegate.EditRule;
import com.norsalor.bridgegate.QueryLink;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.CustomMessageBox3;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.widgets.Control;
import com.norsalor.bridgegate.gui.comp.NotesDialog;
import com.norsalor.bridgegate.gui.control.ClientController;
import java.util.Iterator;

/**
 * Builds the inbound template trees (body, trailer) from a Record hierarchy and handles inserting
 * dragged items into them.
 *
 * Backend controller managing <strong>Inbound Archetypes</strong> in the Bridgegate project.
 * <p>This is a static controller providing utility methods for managing the
 * Inbound (the specification of data that is being moved from the outside into
 * the internal system) of a Bridgegate template.</p>
 *
 * Inserting and building tree items for inbound records, fields, field groups
 * and comments, helpers that check the active data type and tab, and the
 * creation of new records.
 *
 * The controller class for the inbound screen.
 */
public class InboundController extends TemplateController {
	/**
	 * Detail screen that showTreeItem built for the current selection. The edit-rule, mapping,
	 * dynamic-clause and sub-query actions below cast it to RecordScreen, RecordFieldGroupScreen
	 * or RecordDatabaseScreen, so they assume that kind of screen is showing. loadSelectedTemplate
	 * resets it to null.
	 */
	public static InboundScreenBase selectedItemScreen = null;
	/**
	 * Tree item whose detail screen was built last. showTreeItem(false) returns early while the
	 * selection is still this item, so repeated selection events do not rebuild the screen;
	 * passing true bypasses the check.
	 */
	public static TreeItem selectedRecordTreeItem = null;

	static final int NONE = 0;
	static final int DTD = 1;
	static final int SCHEMA = 2;


	/**
	 * Fills the navigator before restoring preferences, because restorePreferences looks up the
	 * remembered workflow group and template among the navigator items.
	 */
	public static void initInboundSashData() {
		populateWorkflowGroupNavigator();
		restorePreferences();
	}


	/**
	 * Reselects the template and the header, body and trailer items that applyChanges saved under
	 * this preference node. Each lineage is split on '/' and walked one level per token: for 'A/B'
	 * the code finds A among the top items, then B among A's children, and selects B.
	 */
	public static void restorePreferences() {
		Preferences prefs = Preferences.of("/bridgegate/client/4.0/InboundSash");
		String inboundTemplate = prefs.get("INBOUND_TEMPLATE", null);
		String workflowGroup = prefs.get("WORKFLOW_GROUP", null);

		// CURRENT_SASH must hold the inbound sash here; the cast throws ClassCastException for any
		// other screen, as in the other methods that make this cast.
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;

		// Set the selected inbound template
		if (inboundTemplate != null) {
			// Look up the previously selected template and select it if it exists
			TreeItem[] items = inboundSash.workflowNavigatorTree.getItems(); TreeItem item = Utils.getTreeItemFromText(items, workflowGroup, inboundTemplate);
			// When no item matches the stored group and template, the navigator keeps its current
			// selection.
			if (item != null) {
				inboundSash.workflowNavigatorTree.setSelection(new TreeItem[] {item});
			}
		}

		// Runs even if nothing was reselected: it writes the current trees back, then loads the
		// selected template, or clears the panes for a group or an empty selection, which builds
		// the record trees that the lineage walks below search.
		setWorkflowGroupNavigatorSelection();

		// Select the record item
		if (inboundTemplate != null && !FileUtil.isHTML(inboundTemplate)) {
			String headerLineage = prefs.get("HEADER_ITEM_LINEAGE", null);
			// A disposed tree is skipped, since calling getItems on a disposed SWT widget throws.
			if (headerLineage != null && ! inboundSash.headerTree.isDisposed()) {
				TreeItem[] items = inboundSash.headerTree.getItems();
				// An empty header tree leaves its selection alone.
				if (items.length != 0) {
					StringTokenizer tokenizer = new StringTokenizer(headerLineage, "/"); TreeItem item = null;
					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						// Each token is matched only among the children of the previous match, so
						// a name that occurs in several branches resolves to the one on the stored
						// path.
						item = Utils.getTreeItemFromText(items, token);
						// A token with no match stops the walk with item null, so nothing is
						// selected in the header tree.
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
					// A full match selects the stored body item and forces its detail screen, even
					// if that item was shown before.
					if (item != null) {
						inboundSash.bodyTree.setSelection(new TreeItem[] {item});
						showTreeItem(true);
					} else {
						// Fallback for a partial match: items now holds the children of the
						// deepest matched level, so 'A/X' with X missing selects A's first child,
						// and a path whose first token fails selects the first top item, the body
						// root. An empty level throws on items[0], and that exception is ignored.
						try {
							inboundSash.bodyTree.setSelection(items[0]);
							items[0].setExpanded(true);
							showTreeItem(true);
						} catch (Exception e) {
						}
					}
				}
			}
			// The trailer follows the header's rule: no fallback when the path breaks.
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


	/**
	 * Rebuilds the navigator from the account folder under the account root: one item per workflow
	 * group directory, tagged with data 'inbound_templates', whose children are its XML templates
	 * tagged 'TEMPLATE' and HTML documents tagged 'DOCUMENT'. setWorkflowGroupNavigatorSelection,
	 * deleteInboundTemplate and applyChanges tell the three kinds apart by these tags.
	 */
	public static void populateWorkflowGroupNavigator() {
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;

		// Clearing first lets the method run again after templates are added or deleted without
		// duplicating items.
		inboundSash.workflowNavigatorTree.removeAll(); String accountRoot = BridgeGateController.getInstance().getAccountRootDir(); String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		// Signed in, the server's inbound templates are copied into the local account root first, except those opened and not saved yet.
		if (Session.isLoggedIn()) try { for (String g : Session.listServerFolder(accountName, "DIRECTORY")) for (String f : Session.listServerFolder(accountName + "/" + g + "/inbound_templates", "xml")) if (!Session.saveCache.containsKey("INBOUND:" + accountName + "/" + g.toLowerCase() + "/inbound_templates/" + f.toLowerCase())) Session.importFromServer(accountName + "/" + g + "/inbound_templates/" + f); } catch (Exception e) { new ExceptionScreen(e); }
		// listFiles returns null when the account folder is missing or cannot be read, which
		// leaves the navigator empty.
		File acctRootDir = new File(accountRoot + "/" + accountName); File[] workflowGroupDirs = acctRootDir.listFiles();
		if (workflowGroupDirs != null) {
			// hm maps each entry name back to its File, so the names can be sorted on their own
			// and turned back into directories afterwards.
			ArrayList orderedWfGroupList = new ArrayList(); ArrayList orderedFileList; HashMap hm = new HashMap();
			// Collect the workflow group directories by name for sorting
			for (int i = 0; i < workflowGroupDirs.length; i++) {
				File workflowGroupDir = workflowGroupDirs[i];
				hm.put(workflowGroupDir.getName(), workflowGroupDir);
				orderedWfGroupList.add(workflowGroupDir.getName());
			}
			// Case-insensitive order, e.g. 'beta', 'Alpha', 'gamma' is listed as Alpha, beta,
			// gamma.
			Collections.sort(orderedWfGroupList, String.CASE_INSENSITIVE_ORDER);
			for (int i = 0; i < orderedWfGroupList.size(); i++) {
				String key = (String) orderedWfGroupList.get(i); File workflowGroupDir = (File) hm.get(key);
				// Plain files in the account folder are collected and sorted too, but get no item.
				if (workflowGroupDir.isDirectory()) {
					// The group text is shown lowercased; its data tag 'inbound_templates' is what
					// marks an item as a group rather than a template or document.
					TreeItem workflowGroupItem = new TreeItem(inboundSash.workflowNavigatorTree, SWT.NULL); workflowGroupItem.setText(workflowGroupDir.getName().toLowerCase()); workflowGroupItem.setImage(ImageManager.imgWorkflowGroup16); workflowGroupItem.setData("inbound_templates");
					File inboundDir = new File(workflowGroupDir.getAbsolutePath() + "/" + "inbound_templates");
					File[] files = inboundDir.listFiles();	// Listing of inbound XML templates and HTML documents

					// A group without an inbound_templates folder still gets an item, just with no
					// children.
					if (files != null) {
						orderedFileList = new ArrayList();
						for (int j = 0; j < files.length; j++) {
							File file = files[j];
							// The test runs on the lowercased path, so 'Orders.XML' counts; the
							// last four characters are cut and the rest lowercased, giving
							// 'orders'.
							if (file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
								String templateName = file.getName().substring(0, file.getName().length() - 4).toLowerCase();
								orderedFileList.add(templateName);
							} else if (FileUtil.isHTML(file.getAbsolutePath())) {
								String templateName = file.getName().toLowerCase();
								orderedFileList.add(templateName);
							}
						}
						// Templates and documents are sorted in one list, so both kinds interleave
						// alphabetically under a group.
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


	/**
	 * Builds an outbound 997 template for the selected inbound template and reports the outcome in
	 * a message box. The release comes from the template's file type version, or from its
	 * EDI_RELEASE_UID header entry when that is empty; '5010' and '5010H2' select the 5010
	 * builder, anything else the 4010 one, including a missing entry, which becomes the string
	 * 'null'. Exceptions are printed and not shown to the user.
	 */
	public static void generate997() {
		try {
			ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
			InboundSash inboundSash = (InboundSash) currentSash;

			TreeItem[] items = inboundSash.workflowNavigatorTree.getSelection();
			// No navigator selection means nothing to generate from, so the method returns without
			// a message.
			if (items.length <= 0) {
				return;
			}
			TreeItem item = items[0]; TreeItem parentItem = item.getParentItem();
			// A group item has no parent item; only a template under a group proceeds.
			if (parentItem != null) {
				String fileName = item.getText() + ".xml";
				String accountName = (String) Session.getAttribute("ACCOUNT_NAME"); String wfGroupName = parentItem.getText();
				// Account-relative folder of the source template, e.g.
				// myacct/grp1/inbound_templates with file orders.xml for the item 'orders'.
				String fileLocation = accountName + File.separator + wfGroupName + File.separator + "inbound_templates";
				// The session's template object is the one loaded for the selected item and
				// supplies the release; for example a blank version and an EDI_RELEASE_UID of 5010
				// give '5010'.
				InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE"); String version = ((itMaint.getFileTypeVersion() != null) && (itMaint.getFileTypeVersion().length() > 0)) ? itMaint.getFileTypeVersion() : ("" + itMaint.getTemplateHeader().get("EDI_RELEASE_UID"));
				TemplateGenerator ediBldr = new TemplateGenerator(new EDI997OutTemplateBuilder((version.equals("5010H2") || version.equals("5010") ? "5010" : "4010"), "997")); ediBldr.generateTemplate(fileLocation, fileName); String newName = "997_" + LocalizedText.getLocalizedString("FOR") + "_" + item.getText();
				// The builder reports whether it wrote the template; a failure gets the message
				// about the inbound EDI format.
				if (ediBldr.isTemplateCreated()) {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION); DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("LBL_997_GENERATION_SUCCESSFUL")); dt.setNextPlaceHolder(newName); box.setMessage(dt.getText().toLowerCase()); box.setText(LocalizedText.getLocalizedString("BOX_SUCCESS")); box.open();
				} else {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR); box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_OUT_TEM") + "\n" + newName + "\n\n" + LocalizedText.getLocalizedString("BOX_ERR_CANNOT_PARSE_INBOUND_EDI_FORMAT")); box.setText(LocalizedText.getLocalizedString("BOX_ERR")); box.open();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Builds an HL7 ACK outbound template for the selected inbound template into the same group's
	 * outbound_templates folder and reports the outcome. The version comes from the file type
	 * version, else the FILETYPE_VERSION header entry; '25' selects the 25 builder and any other
	 * value, a missing entry included, selects 28.
	 */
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
				// ackFileName is built from fileName, so it keeps the .xml extension, while
				// newName, shown only in the message, uses the bare item text.
				InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE"); String ackFileName = "ack_" + LocalizedText.getLocalizedString("FOR") + "_" + fileName; String ackFileLocation = accountName + File.separator + wfGroupName + File.separator + "outbound_templates";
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


	/**
	 * Discards unsaved edits of the selected template once result is YES; promptUser false skips
	 * the question and keeps the default YES. Exceptions are printed and otherwise ignored.
	 */
	public static void reloadInboundTemplate(boolean promptUser) {
		try {
			ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
			InboundSash inboundSash = (InboundSash) currentSash;

			TreeItem[] items = inboundSash.workflowNavigatorTree.getSelection();
			if (items.length > 0) {
				// result starts at SWT.YES, so without a prompt the reload goes ahead.
				TreeItem item = items[0]; int result = SWT.YES;
				if (promptUser) {
					MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION); box.setMessage(LocalizedText.getLocalizedString("BOX_ARE_YOU_SURE_YOU_WANT_TO_RELOAD_") + "[" + item.getText() + "]?\n" + LocalizedText.getLocalizedString("BOX_ALL_CHANGES_WILL_BE_LOST_SINCE_LAST_SAVE")); box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM")); result = box.open();
				}
				if (result == SWT.YES) {
					InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
					// Must come before the selection handler below, which loads the selected
					// template again through loadSelectedTemplate.
					Session.removeFromSaveCache(itMaint, true);
					setWorkflowGroupNavigatorSelection();
					System.out.println("Setting Inbound Name " + item.getText());
					Preferences prefs = Preferences.of("/bridgegate/client/4.0/InboundSash");
					// restorePreferences reads this key to reselect the template when the screen
					// is next opened.
					prefs.put("INBOUND_TEMPLATE", item.getText());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Moves the selected template's XML file into the group's recycle_bin folder, falling back to
	 * deleting it, then removes it from the save cache and the navigator and leaves the group
	 * selected. Nothing happens unless the user confirms.
	 */
	public static void deleteInboundTemplate() {
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;

		TreeItem[] items = inboundSash.workflowNavigatorTree.getSelection();
		// An empty selection and a selected group both get an error box instead of a deletion.
		if (items.length == 0) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR); box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_IN_TEM_TO_DEL")); box.setText(LocalizedText.getLocalizedString("BOX_ERR")); box.open();
		} else if (items.length > 0) {
			TreeItem item = items[0];
			if ("inbound_templates".equals(item.getData())) {
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR); box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_WF_GROUP__SEL_IN_TEM_TO_DEL")); box.setText(LocalizedText.getLocalizedString("BOX_ERR")); box.open();
			} else {
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BOX_ARE_YOU_SURE_YOU_WANT_TO_DEL_")); dt.setNextPlaceHolder(item.getText());
				MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION); box.setMessage(dt.getText()); box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM")); int result = box.open();
				if (result == SWT.YES) {
					// A template item always has a group item as parent, since groups are the only
					// top-level navigator items.
					String accountName = (String) Session.getAttribute("ACCOUNT_NAME"); TreeItem parentItem = item.getParentItem(); String workflowGroupName = parentItem.getText();
					File file = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "recycle_bin");
					// Only the last folder is created; the group folder exists, since the
					// navigator was built from it.
					if (!file.exists()) {
						file.mkdir();
					}
					// Move the template into the recycle bin; delete it if the move fails
					file = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "inbound_templates" + "/" + item.getText() + ".xml"); boolean b = file.renameTo(new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + accountName + "/" + workflowGroupName + "/" + "recycle_bin" + "/" + item.getText() + ".xml"));
					// renameTo signals failure by returning false rather than throwing, so its
					// result decides whether to delete instead.
					if (!b) {
						b = file.delete();
						if (!b) {
							// If neither the move nor the delete worked, the item, the cache entry
							// and the selection stay as they were.
							box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR); box.setMessage(LocalizedText.getLocalizedString("BOX_UNABLE_TO_DEL_FILE")); box.setText(LocalizedText.getLocalizedString("BOX_ERR")); box.open(); return;
						}
					}
					// The cache entry is removed through the session's template object, the one
					// loaded for this item. Selecting the group and calling selectDirectory clears
					// the current record tree, disables the property panels and clears the session
					// template.
					Session.removeFromSaveCache((InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE"), true); item.dispose(); inboundSash.workflowNavigatorTree.setSelection(new TreeItem[] { parentItem }); selectDirectory();
				}
			}
		}
	}

	/**
	 * Fills the three tabs from the selected template's body Record. Header and trailer trees hold
	 * only the records named by HEADER_RECORD_TYPE and TRAILER_RECORD_TYPE, the body tree
	 * everything else under a root item; tab 0 is the header, 1 the body and 2 the trailer, as
	 * isHeader, isTrailer and getCurrentTree assume.
	 */
	public static void populateRecordTrees() {
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;

		// The session must hold a selected template here; getTempBody supplies the top Record
		// whose children are split across the tabs.
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE"); Record records = itMaint.getTempBody();
		String dataType = DataProvider.getDataType();
		// For these data types the header and trailer tabs show a label naming the localized type
		// instead of a tree.
		if (dataType.equals("XML") || dataType.equals("DATABASE") || dataType.equals("JSON") || dataType.equals("SALESFORCE")) {
			// Header and trailer are not supported for these data types,
			// so a notice is shown instead of a blank tab.
			Composite hdrComp = new Composite(inboundSash.tabFolder, SWT.NONE);
			hdrComp.setLayout(new FormLayout());
			Label lblHeaderTreeLabel = new Label(hdrComp, SWT.CENTER);
			// The label text is the localized message with its placeholder filled by the type's
			// localized name.
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("LBL_NO_HEADER_TRAILER_ALLOWED")); dt.setNextPlaceHolder(DataType.getLocalizedTypeFromDataType(dataType)); lblHeaderTreeLabel.setText(dt.getText());
			FormData data = new FormData();
			// The label fills the composite with a 10-pixel margin on each side.
			data.top = new FormAttachment(0, 10); data.left = new FormAttachment(0, 10);
			data.right = new FormAttachment(100, -10); data.bottom = new FormAttachment(100, -10);
			lblHeaderTreeLabel.setLayoutData(data);
			inboundSash.headerTab.setControl(hdrComp);
			// The same notice composite is given to both tabs.
			inboundSash.trailerTab.setControl(hdrComp);
		} else {
			// Other types put the trees back, since the tabs may still hold the notice composite
			// from the template selected before.
			inboundSash.headerTab.setControl(inboundSash.headerTree);
			inboundSash.trailerTab.setControl(inboundSash.trailerTree);
		}
		inboundSash.tabFolder.layout(true);
		// The trees are built even when their tabs show the notice; with no HEADER_RECORD_TYPE or
		// TRAILER_RECORD_TYPE entry processRecordsNested returns at once and those trees stay
		// empty.
		buildHeaderTree(records, itMaint, inboundSash.headerTree); buildBodyTree(records, itMaint, inboundSash.bodyTree); buildTrailerTree(records, itMaint, inboundSash.trailerTree);
		inboundSash.tabFolder.setSelection(0); // just to init
		inboundSash.tabFolder.layout(true);
		inboundSash.tabFolder.setSelection(1); // reset to body tab
		inboundSash.tabFolder.layout(true);
		// For XML, DATABASE and JSON the title-bar buttons are disabled only while the header or
		// trailer tab is selected; the body tab, selected just above, enables them.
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
	 * Enables or disables the collapse-all, expand-all, record menu and search buttons together.
	 */
	public static void enableRecordNavigatorTitleBarOptions(boolean b) {
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;

		inboundSash.btnCollapseAll.setEnabled(b); inboundSash.btnExpandAll.setEnabled(b); inboundSash.btnRecordMenu.setEnabled(b); inboundSash.btnSearch.setEnabled(b);
	}

	/**
	 * Header records become top-level items with no root item above them; for EDI, field groups
	 * nested inside another field group are then removed, and the item popup menu is attached.
	 */
	private static void buildHeaderTree(Record records, InboundTemplateMaintenance itMaint, Tree headerTree) {
		headerTree.removeAll(); processRecordsNested(records, itMaint, headerTree, null, 1, true); if (isEDI()) { TreeItem[] items = headerTree.getItems(); deleteSecondLevelFieldGroup(items); } // for EDI, hide the second-level field groups in the header tree
		Menu m1 = MenubarManager.getInboundItemPopupMenu(headerTree); headerTree.setMenu(m1);
	}


    /**
     * The body tree always starts with a localized root item whose data is an empty String. Other
     * methods rely on that: String data marks the body root for insertTreeItemFromAction,
     * createNewRecord, createNewElement and showTreeItem.
     */
    private static void buildBodyTree(Record records, InboundTemplateMaintenance itMaint, Tree bodyTree) {
        bodyTree.removeAll();
        TreeItem thisBranch = new TreeItem(bodyTree, SWT.NULL);
        thisBranch.setText(LocalizedText.getLocalizedString("BOX_BODY"));
        thisBranch.setImage(ImageManager.imgRoot16);
        thisBranch.setData("");

        // XML and JSON records keep their children in a sort order and are shown by
        // processElementsNested; other types use processRecordsNested.
        if (isStreaming()) {
            // processElementsNested gives an item only to records that have a parent record. When
            // the parentless top Record holds child records, its first child is linked back to it
            // so that child gets an item under the root; e.g. a body holding one 'Order' record
            // shows Order below the root.
            if (records != null && records.getParentRecord() == null &&
                    records.getRecordList() != null && !records.getRecordList().isEmpty()) {
                Record childRecord = records.getRecordList().get(0);
                childRecord.setParentRecord(records);
                processElementsNested(childRecord, itMaint, bodyTree, thisBranch, 2, true);
            } else {
                // Otherwise the top Record itself gets no item and its children attach directly to
                // the root.
                processElementsNested(records, itMaint, bodyTree, thisBranch, 2, true);
            }
        } else {
            // Mode 2 skips the records named as header or trailer.
            processRecordsNested(records, itMaint, bodyTree, thisBranch, 2, true);
        }
        // EDI permits one level of field groups, so deeper ones are dropped from the tree after
        // building.
        if (isEDI()) {
            TreeItem [] items=bodyTree.getItems();
            deleteSecondLevelFieldGroup(items);
        }
        Menu menu = MenubarManager.getInboundItemPopupMenu(bodyTree);
        bodyTree.setMenu(menu);
    }


    /**
     * Trailer records become top-level items like the header; mode 3 keeps only the record named
     * by TRAILER_RECORD_TYPE.
     */
    private static void buildTrailerTree(Record records, InboundTemplateMaintenance itMaint, Tree trailerTree) {
        trailerTree.removeAll();

        processRecordsNested(records, itMaint, trailerTree, null, 3, true);
        if (isEDI()) {
            TreeItem [] items=trailerTree.getItems();
            deleteSecondLevelFieldGroup(items);

        }
        Menu menu = MenubarManager.getInboundItemPopupMenu(trailerTree);
        trailerTree.setMenu(menu);
    }


    /**
     * Shows a streaming (XML or JSON) record and its descendants in the order given by
     * getChildrenSorted. A record with a parent record gets its own item; a record without one
     * gets none, and its child records are placed under parentBranch instead.
     */
    private static void processElementsNested(Record parentRecord, InboundTemplateMaintenance itMaint, Tree tree, TreeItem parentBranch, int whatToProcess, boolean initialEntry){
        boolean isXML = InboundController.isXML();
        // The isXML flag is stored on each record and field shown here, and setIcon reads it to
        // pick element icons.
        parentRecord.isXML = isXML;

        TreeItem thisBranch = null;

        if (parentRecord.getParentRecord() != null) {
            if (parentBranch != null) {
                thisBranch = new TreeItem(parentBranch,SWT.NULL);
            } else {
                thisBranch = new TreeItem(tree,SWT.NULL);
            }
            thisBranch.setText(parentRecord.toString());
            thisBranch.setData(parentRecord);
            setIcon(parentRecord, thisBranch);
        }

        List unifiedList = getChildrenSorted(parentRecord);
        for (int i=0; i<unifiedList.size(); i++) {
            Object o = unifiedList.get(i);
            if (o instanceof Field) {
                Field field = (Field)o;
                // XML fields take their element name as description.
                if (field.isXML()) {
                    field.setDescr(field.getElementName());
                }
                field.isXML = isXML;
                String description = field.getDescr();
                if (description == null || description.length() == 0) {
                    description = field.getMapName();
                }
                if (description == null || description.length() == 0) {
                    description = LocalizedText.getLocalizedString("UNNAMED");
                }
                TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                leaf.setText(field.toString());
                setIcon(field, leaf);
                leaf.setData(field);
            } else if (o instanceof CommentItem) {
                CommentItem comment = (CommentItem)o;
                TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                leaf.setText(comment.toString());
                setIcon(comment, leaf);
                leaf.setData(comment);
            } else if (o instanceof Record) {
                Record r = (Record)o;
                // Children of a shown record nest under its item; children of a parentless record
                // go to parentBranch, one level up.
                if (parentRecord.getParentRecord() != null) {
                    processElementsNested(r, itMaint, tree, thisBranch, whatToProcess, false);
                } else {
                    processElementsNested(r, itMaint, tree, parentBranch, whatToProcess, false);
                }
            }
        }

    }


    /**
     * Merges a record's field list, which also carries comments, with its child records and sorts
     * them with XMLElementTreeItemComparator. Items with sort order 0 get numbers after the
     * highest existing one, in list order, written back to the items: orders 3, 0, 1, 0 become 3,
     * 4, 1, 5.
     */
    static List<TemplateItem> getChildrenSorted(Record parentRecord) {
        List<TemplateItem> unifiedList = new ArrayList<TemplateItem>();
        unifiedList.addAll(parentRecord.getFieldList());
        unifiedList.addAll(parentRecord.getRecordList());
        // First pass: find the highest order already assigned, 3 in the example above.
        int currentSortOrder = 0;
        for (int i=0; i<unifiedList.size(); i++) {
            Object o = unifiedList.get(i);
            if (o instanceof Field) {
                Field f = (Field)o;
                currentSortOrder = Math.max(currentSortOrder,f.getGuiXMLSortOrder());
            } else if (o instanceof CommentItem) {
                CommentItem c = (CommentItem)o;
                currentSortOrder = Math.max(currentSortOrder,c.getGuiXMLSortOrder());
            } else if (o instanceof Record) {
                Record r = (Record)o;
                currentSortOrder = Math.max(currentSortOrder,r.getGuiXMLSortOrder());
            }
        }
        // Second pass: number the unplaced items; fields and comments come before child records
        // because of the list order.
        for (int i=0; i<unifiedList.size(); i++) {
            Object o = unifiedList.get(i);
            if (o instanceof Field) {
                Field field = (Field)o;
                if (field.getGuiXMLSortOrder() == 0) {
                    currentSortOrder++;
                    field.setGuiXMLSortOrder(currentSortOrder);
                }
            } else if (o instanceof CommentItem) {
                CommentItem comment = (CommentItem)o;
                if (comment.getGuiXMLSortOrder() == 0) {
                    currentSortOrder++;
                    comment.setGuiXMLSortOrder(currentSortOrder);
                }
            } else if (o instanceof Record) {
                Record record = (Record)o;
                if (record.getGuiXMLSortOrder() == 0) {
                    currentSortOrder++;
                    record.setGuiXMLSortOrder(currentSortOrder);
                }
            }
        }
        Collections.sort(unifiedList, new XMLElementTreeItemComparator());
        return unifiedList;
    }


    /**
     * Adds an item for each child record of records, with its fields, comments and field groups,
     * then recurses into grandchildren. Only the first call, with initialEntry true, filters: mode
     * 1 keeps the HEADER_RECORD_TYPE record, mode 3 the TRAILER_RECORD_TYPE record, mode 2 all
     * others. Recursive calls pass false, so every descendant of a kept record is shown.
     */
    private static void processRecordsNested(Record records,
                                             InboundTemplateMaintenance itMaint,
                                             Tree tree,
                                             TreeItem parentBranch,
                                             int whatToProcess,
                                             boolean initialEntry) {
        Map th = itMaint.getTemplateHeader();
        String header = (String)th.get("HEADER_RECORD_TYPE");
        String trailer = (String)th.get("TRAILER_RECORD_TYPE");

        for (int j=0; j<records.getRecordList().size(); j++) {
            Record record = records.getRecordList().get(j);
            String recordType = record.getName();

            if (initialEntry) {
                if (whatToProcess == 1) {
                    // No header type means no header records at all; return stops the loop at once
                    // rather than skipping one record.
                    if (header == null) {
                        return;
                    } else if (!header.equals(recordType)) {
                        continue;
                    }
                }
                if (whatToProcess == 2) {
                    // With header 'HDR' and trailer 'TRL', records named HDR or TRL are left for
                    // their own trees; a null type excludes nothing.
                    if (header!=null && header.equals(recordType) ||
                            trailer!=null && trailer.equals(recordType)) {
                        continue;
                    }
                }
                if (whatToProcess == 3) {
                    if (trailer == null) {
                        return;
                    } else if (!trailer.equals(recordType)) {
                        continue;
                    }
                }
            }


            record.isXML = isXML();
            record.setName(recordType);

            TreeItem thisBranch = null;
            // Without a parent item the record goes straight into the tree, as in the header and
            // trailer trees.
            if (parentBranch!=null) {
                thisBranch = new TreeItem(parentBranch,SWT.NULL);
            } else {
                thisBranch = new TreeItem(tree,SWT.NULL);
            }
            thisBranch.setText(record.toString());
            thisBranch.setData(record);
            setIcon(record, thisBranch);

            // Field list entries are shown in list order; a FieldGroup entry gets its own subtree
            // from processFieldGroup.
            for (int i=0; i<record.getFieldList().size(); i++) {
                Object obj = record.getFieldList().get(i);
                if (obj instanceof Field) {
                    Field field = (Field)obj;
                    field.isXML = isXML();
                    String description = field.getDescr();
                    if (description == null || description.length() == 0) {
                        description = field.getMapName();
                    }
                    if (description == null || description.length() == 0) {
                        description = LocalizedText.getLocalizedString("UNNAMED");
                    }
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(field.toString());
                    setIcon(field, leaf);
                    leaf.setData(field);
                } else if (obj instanceof CommentItem) {
                    CommentItem comment = (CommentItem)obj;
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(comment.toString());
                    setIcon(comment, leaf);
                    leaf.setData(comment);
                } else if (obj instanceof FieldGroup) {
                    FieldGroup fg = (FieldGroup)obj;
                    processFieldGroup(fg, itMaint, tree, thisBranch, whatToProcess, false);
                }

            }
            // Child records are added after the fields, so a record's fields are listed before its
            // nested records.
            if (record.getRecordList().size() > 0) {
                processRecordsNested(record, itMaint, tree, thisBranch, whatToProcess, false);
            }
        }

    }


    /**
     * Shows a field group and its contents. NCPDP, HL7, multi-delimited and EDI show the group
     * itself; other types show the Record returned by returnAsRecord, so the tree item's data is
     * that record.
     */
    private static void processFieldGroup(FieldGroup fieldGroup, InboundTemplateMaintenance itMaint, Tree tree, TreeItem parentBranch, int whatToProcess, boolean initialEntry) {
        Map th = itMaint.getTemplateHeader();
        String header = (String)th.get("HEADER_RECORD_TYPE");
        String trailer = (String)th.get("TRAILER_RECORD_TYPE");
        String recordType = fieldGroup.getName();

        if (initialEntry) {
            if (whatToProcess == 1 && header == null) {
                return;
            }
            if (whatToProcess == 3 && trailer == null) {
                return;
            }
        }

        if (isNCPDP() || isMultiDelimiter() || isEDI()) {
            fieldGroup.isXML = isXML();
            fieldGroup.setName(recordType);

            TreeItem thisBranch = null;
            if (parentBranch!=null) {
                thisBranch = new TreeItem(parentBranch, SWT.NULL);
            } else {
                thisBranch = new TreeItem(tree, SWT.NULL);
            }
            thisBranch.setText(fieldGroup.toString());
            setIcon(fieldGroup, thisBranch);
            thisBranch.setData(fieldGroup);

            for (int i=0; i<fieldGroup.getFieldList().size(); i++) {
                Object obj = fieldGroup.getFieldList().get(i);
                if (obj instanceof Field) {
                    Field field = (Field)obj;
                    field.isXML = isXML();
                    String description = field.getDescr();
                    if (description == null || description.length() == 0) {
                        description = field.getMapName();
                    }
                    if (description == null || description.length() == 0) {
                        description = LocalizedText.getLocalizedString("UNNAMED");
                    }
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(field.toString());
                    setIcon(field, leaf);
                    leaf.setData(field);
                } else if (obj instanceof CommentItem) {
                    CommentItem comment = (CommentItem)obj;
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(comment.toString());
                    setIcon(comment, leaf);
                    leaf.setData(comment);
                } else if (obj instanceof FieldGroup) {
                    FieldGroup fg = (FieldGroup)obj;
                    processFieldGroup(fg, itMaint, tree, thisBranch, whatToProcess, false);
                }

            }
        } else {
            // For the other data types the converted record supplies both the item's data and the
            // children shown.
            Record newRecord = fieldGroup.returnAsRecord();

            TreeItem thisBranch = null;
            if (parentBranch!=null) {
                thisBranch = new TreeItem(parentBranch,SWT.NULL);
            } else {
                thisBranch = new TreeItem(tree,SWT.NULL);
            }
            thisBranch.setText(newRecord.toString());
            setIcon(newRecord, thisBranch);
            thisBranch.setData(newRecord);

            for (int i=0; i<newRecord.getFieldList().size(); i++) {
                Object obj = newRecord.getFieldList().get(i);
                if (obj instanceof Field) {
                    Field field = (Field)obj;
                    field.isXML = isXML();
                    String description = field.getDescr();
                    if (description == null || description.length() == 0) {
                        description = field.getMapName();
                    }
                    if (description == null || description.length() == 0) {
                        description = LocalizedText.getLocalizedString("UNNAMED");
                    }
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(field.toString());
                    setIcon(field, leaf);
                    leaf.setData(field);
                } else if (obj instanceof CommentItem) {
                    CommentItem comment = (CommentItem)obj;
                    TreeItem leaf = new TreeItem(thisBranch,SWT.NULL);
                    leaf.setText(comment.toString());
                    setIcon(comment, leaf);
                    leaf.setData(comment);
                } else if (obj instanceof FieldGroup) {
                    FieldGroup fg = (FieldGroup)obj;
                    processFieldGroup(fg, itMaint, tree, thisBranch, whatToProcess, false);
                }
            }
        }
    }


    /**
     * Inserts the source where the drop target holds a FieldGroup. Answer YES puts it inside the
     * group before its first non-attribute child, NO puts it right after the group among its
     * siblings, CANCEL throws. A defaultAnswer of YES or NO skips every prompt; any other value,
     * such as 999 from pasteItem, lets them appear. Returns the answer used; refused spots throw
     * after an error box.
     */
    private static int insertTreeItemFieldGroup(TreeItemHolder sourceNode, TreeItem targetNode, int defaultAnswer, Tree tree) throws Exception {
        TreeItem retVal = null;
        Object data = sourceNode.getData();
        int result = SWT.YES;
        boolean noDefaultAnswer = true;
        // E.g. defaultAnswer 999 leaves noDefaultAnswer true and result at YES until a prompt
        // changes it.
        if (defaultAnswer == SWT.YES || defaultAnswer == SWT.NO) {
            noDefaultAnswer = false;
            result = defaultAnswer;
        }

        if (sourceNode.getData() instanceof FieldGroup) {
            // In EDI a moved field group always goes after the target, even with a preset YES.
            if (isEDI()){
                result = SWT.NO;//place it after EDI field groups (from second level)
            } else if (Utils.getFieldGroupCountForLineage(targetNode) > 0) {
                // Groups already above the target plus groups inside the source: 2 + 2 is refused,
                // other totals over 2, e.g. 2 + 1, force placement after the target, and totals up
                // to 2 may ask.
                int currentFGCount = Utils.getFieldGroupCountForLineage(targetNode);
                int proposedFGCount = Utils.getFieldGroupCountForChildren(sourceNode);
                System.out.println("currentFGCount:: " + currentFGCount);
                if (currentFGCount + proposedFGCount > 2) {
                    if (proposedFGCount == 2 && currentFGCount == 2) {
                        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                        box.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_TWO"));
                        box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                        box.open();
                        throw new Exception("Cannot place here");
                    } else {
                        //this case is if field group count of lineage + field group count of children = 3
                        //in that case we can still add the field group but we have to place it directly after the current field group
                        result = SWT.NO;
                    }
                } else if (noDefaultAnswer) {
                    MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_FLDGRP_OR_DIRECTLY_AFTER"));
                    box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                    result = box.open();
                }
            } else if (noDefaultAnswer
                    && targetNode.getParentItem()!=null
                    && !(targetNode.getParentItem().getData() instanceof String)) {
                // With no group in the target's lineage the user is asked only when the target is
                // not directly under the body root; there YES stands and the group goes inside.
                MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
                box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_FLDGRP_OR_DIRECTLY_AFTER"));
                box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                result = box.open();
            }

            if (result == SWT.YES) { //inside
                // Inside: the first non-attribute index, so attributes stay ahead of the other
                // children.
                retVal = new TreeItem(targetNode, SWT.NULL, getFirstNonAttributeIndex(targetNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);

                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (result == SWT.NO) {//directly after
                // After: the new item goes into the target's parent, right behind the target.
                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem(grandparentNode, SWT.NULL, getNextIndex(targetNode, grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);

                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (result == SWT.CANCEL) {
                throw new Exception("User cancelled");
            }

        } else if (sourceNode.getData() instanceof Field) {
            Field field = (Field)sourceNode.getData();

            // Fields prompt under the same condition: target not directly below the body root and
            // no preset answer.
            if (targetNode.getParentItem()!=null && !(targetNode.getParentItem().getData() instanceof String) && noDefaultAnswer) {
                MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
                box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_FLDGRP_OR_DIRECTLY_AFTER"));
                box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                result = box.open();
            }

            if (result == SWT.YES) { //inside
                // Inside: the group itself, cast to Record, becomes the field's parent record, and
                // the field's record type takes the group's name.
                Record parentRecord = (Record)targetNode.getData();
                field.setParentRecord(parentRecord);
                field.setRecordType(parentRecord.getName());

                retVal = new TreeItem(targetNode, SWT.NULL, getFirstNonAttributeIndex(targetNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);

                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (result == SWT.NO) {
                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem(grandparentNode, SWT.NULL, getNextIndex(targetNode, grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);

                // After: when the group has a parent record, the field takes that record's name,
                // link and the group's parent string, placing it beside the group.
                FieldGroup targetRecord = (FieldGroup)targetNode.getData();
                Field sourceField = (Field)sourceNode.getData();

                if (targetRecord != null && targetRecord.getParentRecord() != null) {
                    sourceField.setRecordType(targetRecord.getParentRecord().getName());
                    sourceField.setParentRecord(targetRecord.getParentRecord());
                    sourceField.setParent(targetRecord.getParent());
                }

                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (result == SWT.CANCEL) {
                throw new Exception("User cancelled");
            }
        } else if (sourceNode.getData() instanceof Record) {

            // Records are never nested in a field group: they always go right after it, and only
            // where Utils.isInsertRecordPermission allows.
            if (!Utils.isInsertRecordPermission(targetNode)) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_OBJ_HERE"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                throw new Exception("Cannot place here");
            }

            TreeItem grandparentNode = targetNode.getParentItem();
            retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode));
            retVal.setText(data.toString());
            retVal.setData(data);
            setIcon(data, retVal);

            if (sourceNode.getItemCount() > 0) {
                recurseChildren(sourceNode, retVal);
            }

        } else {
            //any other kind of tree data cannot be placed here
            MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_OBJ_HERE"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            throw new Exception("Cannot place here");
        }
        // The new item is scrolled into view and selected; pasteItem reads this selection to place
        // the next clipboard entry.
        tree.showItem(retVal);
        tree.setSelection(new TreeItem[]{retVal} );
        return result;
    }



    //Inserts the source node when it is dropped onto a Record
    private static int insertTreeItemRecord(TreeItemHolder sourceNode, TreeItem targetNode, int defaultAnswer, Tree tree) throws Exception {
        TreeItem retVal = null;
        Object data = sourceNode.getData();
        int result = SWT.YES;
        boolean noDefaultAnswer = true;
        if (defaultAnswer == SWT.YES || defaultAnswer == SWT.NO) {
            noDefaultAnswer = false;
            result = defaultAnswer;
        }


        // A field group always goes inside the target record after its attributes, without a
        // prompt, and its conditions are remapped to the target's record type.
        if (sourceNode.getData() instanceof FieldGroup) {  //MOVING FIELD GROUP
            retVal = new TreeItem(targetNode, SWT.NONE, getFirstNonAttributeIndex(targetNode));
            retVal.setText(data.toString());
            retVal.setData(data);
            // A FieldGroup is used as a Record here, as in the other casts of this class.
            Record sourceRecord = (Record) sourceNode.getData();
            Record targetRecord = (Record) targetNode.getData();
            remapRecordConditions(sourceRecord, targetRecord.getRecordType());
            setIcon(data, retVal);
            if (sourceNode.getItemCount() > 0) {
                recurseChildren(sourceNode, retVal);
            }


        } else if (sourceNode.getData() instanceof Record) {
            //XML, have to determine if moving a record down the tree or if moving up the tree (to the record posn, sticking a record inside)
            if (!isXML() || !(targetNode.getParentItem().getData() instanceof String)) {
                // The prompt is skipped for an XML record whose target sits directly under the
                // body root; YES stands there and the record goes inside that root element.
                if (noDefaultAnswer) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_REC_INSIDE_CURR_REC_OR_DIRECTLY_AFTER"));
                    box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                    result = box.open();
                }
            }
            // Inside: XML puts the record first; other types put it at the first record index,
            // e.g. children [field, field, record] give index 2, before the existing child
            // records.
            if (result == SWT.YES) {
                if (isXML()) {
                    retVal = new TreeItem(targetNode, SWT.NONE, 0);  //Place FIRST...

                } else {
                    retVal = new TreeItem(targetNode, SWT.NONE, getFirstRecordIndex(targetNode)); // EDI/JSON/DB
                }
                retVal.setText(data.toString());
                retVal.setData(data);
                Record sourceRecord = (Record) sourceNode.getData();
                Record targetRecord = (Record) targetNode.getData();
                // The moved record now belongs to the target, and its mapping conditions name the
                // target's record type as parent.
                sourceRecord.setParentRecord(targetRecord);
                remapRecordConditions(sourceRecord, targetRecord.getRecordType());
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            } else if (result == SWT.NO) {
                // After: XML makes the record the first child of the target's parent; other types
                // insert it right behind the target.
                TreeItem grandparentNode = targetNode.getParentItem();
                if (isXML()) {
                    retVal = new TreeItem(grandparentNode, SWT.NONE, 0);
                } else {
                    retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode)); // EDI,DB,JSON
                }
                retVal.setText(data.toString());
                retVal.setData(data);
                Record sourceRecord = (Record) sourceNode.getData();
                Record targetRecord = (Record) targetNode.getData();
                // The record joins the target's parent record, and its conditions take the
                // target's parent name.
                sourceRecord.setParentRecord(targetRecord.getParentRecord());
                remapRecordConditions(sourceRecord, targetRecord.getParent());
                //If moving inside the root, get rid of any Query Link
                if (isDatabase() && targetNode.getParentItem().getData() instanceof String) {
                    sourceRecord.setQueryLinkList(null);
                }
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (result == SWT.CANCEL) {
                throw new Exception("User cancelled");
            }
        } else if (sourceNode.getData() instanceof CommentItem) {
            // A comment dropped on a top-level record, or on one directly below the body root,
            // goes inside without a prompt.
            if (!(targetNode.getParentItem() == null) && !(targetNode.getParentItem().getData() instanceof String)) {  // Can't place comemnt directly after root?
                if (noDefaultAnswer) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_REC_OR_DIRECTLY_AFTER"));
                    box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                    result = box.open();
                }
            }
            if (result == SWT.YES) {   //Between attributes & fields
                retVal = new TreeItem(targetNode, SWT.NONE, getFirstNonAttributeIndex(targetNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            } else if (result == SWT.NO) {
                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (result == SWT.CANCEL) {
                throw new Exception("User cancelled");
            }

        } else if (sourceNode.getData() instanceof Field) {
            Field field = (Field) sourceNode.getData();
            // An attribute always goes inside at index 0, ahead of element children, without a
            // prompt.
            if (field.isAttribute()) {
                Record parentRecord = (Record) targetNode.getData();
                field.setParentRecord(parentRecord);
                field.setRecordType(parentRecord.getName());
                retVal = new TreeItem(targetNode, SWT.NONE, 0);
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            } else {
                if (!(targetNode.getParentItem() == null) && !(targetNode.getParentItem().getData() instanceof String)) {  // Can't place field directly after root?
                    if (noDefaultAnswer) {
                        MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
                        box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_REC_OR_DIRECTLY_AFTER"));
                        box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                        result = box.open();
                    }
                }
                if (result == SWT.YES) {   //Between attributes & fields
                    Record parentRecord = (Record) targetNode.getData();
                    field.setParentRecord(parentRecord);
                    field.setRecordType(parentRecord.getName());
                    retVal = new TreeItem(targetNode, SWT.NONE, getFirstNonAttributeIndex(targetNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                } else if (result == SWT.NO) {
                    // After: the field belongs to the record that holds the target.
                    Record parentRecord = (Record) targetNode.getParentItem().getData();
                    field.setParentRecord(parentRecord);
                    field.setRecordType(parentRecord.getName());
                    TreeItem grandparentNode = targetNode.getParentItem();
                    retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }
                } else if (result == SWT.CANCEL) {
                    throw new Exception("User cancelled");
                }
            }
        }
        tree.showItem(retVal);
        tree.setSelection(new TreeItem[]{retVal});
        return result;
    }


    //Inserts the source node when it is dropped onto a Field, turning the target Field into an XML Record where needed
    private static int insertTreeItemField(TreeItemHolder sourceNode, TreeItem targetNode, int defaultAnswer, Tree tree) throws Exception {
        TreeItem retVal = null;
        Object data = sourceNode.getData();
        int result = SWT.YES;
        boolean noDefaultAnswer = true;
        if (defaultAnswer == SWT.YES || defaultAnswer == SWT.NO) {
            noDefaultAnswer = false;
            result = defaultAnswer;
        }
        // The target item's data must be a Field; attribute targets are handled first.
        Field targetField = (Field) targetNode.getData();
        // On an attribute: an attribute source goes right after it, a non-attribute field goes
        // before the parent's first non-attribute child, i.e. right after the attribute block, and
        // a comment goes right after it.
        if (targetField.isAttribute()) { //Field to be dropped on is an attribute
            boolean sourceWasAttribute = false;
            if (sourceNode.getData() instanceof Field) {
                Field sourceField = (Field) sourceNode.getData();
                if (sourceField.isAttribute()) {
                    // The attribute's parent record is the record item holding the target
                    // attribute.
                    Record parentRecord = (Record) targetNode.getParentItem().getData();
                    sourceField.setParentRecord(parentRecord);
                    sourceField.setRecordType(parentRecord.getName());
                    sourceWasAttribute = true;

                    TreeItem grandparentNode = targetNode.getParentItem();
                    retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                }
                if (!sourceWasAttribute) {
                    TreeItem grandparentNode = targetNode.getParentItem();
                    retVal = new TreeItem(grandparentNode, SWT.NONE, getFirstNonAttributeIndex(grandparentNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                }
            } else if (sourceNode.getData() instanceof CommentItem) {
                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }

            }
        } else if (sourceNode.getData() instanceof FieldGroup) {
            // Counts of field groups above the target and inside the source, used by the limits
            // below.
            int currentFGCount = Utils.getFieldGroupCountForLineage(targetNode);
            int proposedFGCount = Utils.getFieldGroupCountForChildren(sourceNode);

            // EDI: no group may be placed once the target's lineage already holds one.
            if (isEDI() && (Utils.getFieldGroupCountForLineage(targetNode) > 0)) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_ONE"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                throw new Exception("Cannot place here");
            }
            // Multi-delimited: at most two levels, so 1 above plus 2 inside the source is refused.
            if (isMultiDelimiter() && (currentFGCount + proposedFGCount) > 2) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_TWO"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                throw new Exception("Cannot place here");
            }

            TreeItem parentNode = targetNode.getParentItem();
            // XML puts the group first in the parent; other types put it right after the target
            // field.
            if (isXML()) {
                retVal = new TreeItem(parentNode, SWT.NONE, 0);  //Place FIRST?
            } else {
                retVal = new TreeItem(parentNode, SWT.NONE, getNextIndex(targetNode, parentNode));
            }
            retVal.setText(data.toString());
            retVal.setData(data);
            setIcon(data, retVal);
            if (sourceNode.getItemCount() > 0) {
                recurseChildren(sourceNode, retVal);
            }  //recursively add any Node data children

        } else if (sourceNode.getData() instanceof Record) {
            // XML: YES turns the target field into an element record that can hold the source; NO
            // places the source after the field.
            if (isXML()) {
                if (noDefaultAnswer) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_ELEM_INSIDE_CURR_ELEM_OR_DIRECTLY_AFTER"));
                    box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                    result = box.open();
                }
                if (result == SWT.YES) {
                    // Turn the target Field into a Record
                    Record newRecord = toXmlRecord(targetField, null);
                    // The item's data is replaced, so when the trees are folded back the new
                    // record, not the old field, appears in the template.
                    targetNode.setData(newRecord);
                    retVal = new TreeItem(targetNode, SWT.NONE, 0);  //Place FIRST...
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                } else if (result == SWT.NO) {
                    TreeItem grandparentNode = targetNode.getParentItem();
                    retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                } else if (result == SWT.CANCEL) {
                    throw new Exception("User cancelled");
                }
            } else if (isJSON()) {
                // JSON: records always go after the field, without a prompt.
                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            } else {
                // Can't place on a field group!
                if (Utils.getFieldGroupCountForLineage(targetNode) > 0) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_OBJ_HERE"));
                    box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                    box.open();
                    throw new Exception("Cannot place here");
                }
                // Other types: the record joins the field's parent record at its first record
                // index, following the parent's fields; a field group in the target's lineage was
                // refused above.
                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem(grandparentNode, SWT.NONE, getFirstRecordIndex(grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                Record sourceRecord = (Record) sourceNode.getData();
                Record targetRecord = (Record) grandparentNode.getData();
                sourceRecord.setParentRecord(targetRecord);
                // Conditions are remapped to the record type of the field's parent record, the
                // record's new parent.
                remapRecordConditions(sourceRecord, targetRecord.getRecordType());
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            }

        } else if (sourceNode.getData() instanceof CommentItem) {
            TreeItem grandparentNode = targetNode.getParentItem();
            retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode));
            retVal.setText(data.toString());
            retVal.setData(data);
            setIcon(data, retVal);
            if (sourceNode.getItemCount() > 0) {
                recurseChildren(sourceNode, retVal);
            }  //recursively add any Node data children

        } else if (sourceNode.getData() instanceof Field) {
            Field sourceField = (Field) sourceNode.getData();
            // An attribute dropped on an element field: the target item's data becomes
            // toXmlRecord(sourceField, null), the attribute goes first inside it, and its parent
            // record is set to the record of the target's parent item.
            if (sourceField.isAttribute()) {
                // Turn the target Field into a Record
                Record newRecord = toXmlRecord(sourceField, null);
                targetNode.setData(newRecord);

                Record parentRecord = (Record) targetNode.getParentItem().getData();
                sourceField.setParentRecord(parentRecord);
                sourceField.setRecordType(parentRecord.getName());
                retVal = new TreeItem(targetNode, SWT.NONE, 0);
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            } else if (isXML()) {
                if (noDefaultAnswer) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_ELEM_INSIDE_CURR_ELEM_OR_DIRECTLY_AFTER"));
                    box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
                    result = box.open();
                }
                if (result == SWT.YES) {
                    // Turn the target Field into a Record
                    Record newRecord = toXmlRecord(targetField, null);
                    targetNode.setData(newRecord);
                    // This reads back the record just stored on the item, so the field's parent is
                    // the new element record.
                    Record parentRecord = (Record) targetNode.getData();
                    sourceField.setParentRecord(parentRecord);
                    sourceField.setRecordType(parentRecord.getName());

                    retVal = new TreeItem(targetNode, SWT.NONE, 0);  //Place FIRST
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                } else if (result == SWT.NO) {
                    // NO keeps the field beside the target, in the target field's own parent
                    // record.
                    Record parentRecord = ((Field) targetNode.getData()).getParentRecord();
                    sourceField.setParentRecord(parentRecord);
                    sourceField.setRecordType(parentRecord.getName());
                    TreeItem grandparentNode = targetNode.getParentItem();
                    retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode));
                    retVal.setText(data.toString());
                    retVal.setData(data);
                    setIcon(data, retVal);
                    if (sourceNode.getItemCount() > 0) {
                        recurseChildren(sourceNode, retVal);
                    }  //recursively add any Node data children
                } else if (result == SWT.CANCEL) {
                    throw new Exception("User cancelled");
                }
            } else {
                // Non-XML fields always go right after the target, in the same record, without a
                // prompt.
                Record parentRecord = (Record) targetNode.getParentItem().getData();
                sourceField.setParentRecord(parentRecord);
                sourceField.setRecordType(parentRecord.getName());

                TreeItem grandparentNode = targetNode.getParentItem();
                retVal = new TreeItem(grandparentNode, SWT.NONE, getNextIndex(targetNode, grandparentNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }  //recursively add any Node data children
            }
        }
        tree.showItem(retVal);
        tree.setSelection(new TreeItem[]{retVal});
        // Unlike record drops, the detail screen is forced to rebuild for the new selection.
        showTreeItem(true);
        return result;

    }


    //Inserts the source node at the root; only Records may be placed there, and never for XML or JSON
    private static int insertTreeItemRoot(TreeItemHolder sourceNode, TreeItem targetNode, int defaultAnswer, Tree tree) throws Exception {
        TreeItem retVal = null;
        Object data = sourceNode.getData();
        int result = SWT.YES;
        // No prompts occur here, so only a preset YES or NO changes result.
        if (defaultAnswer == SWT.YES || defaultAnswer == SWT.NO) {
            result = defaultAnswer;
        }
        // XML and JSON bodies hold their content under one top element or object, so nothing may
        // be dropped on the body root itself.
        if (isXML() || isJSON()) {
            MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_OBJ_HERE"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
            throw new Exception("Cannot place here");
        } else {
            if (data instanceof FieldGroup) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_FLD_GRP_HERE"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                throw new Exception("Cannot place here");
            } else if (data instanceof Record) {
                // The record goes in at the root's first record index and is detached from any
                // parent.
                retVal = new TreeItem(targetNode, SWT.NONE, getFirstRecordIndex(targetNode));
                retVal.setText(data.toString());
                retVal.setData(data);
                Record sourceRecord = (Record) data;
                sourceRecord.setParentRecord(null);  // Record moving up to root, remove parent
                // 'NONE' is the parent name this class gives top-level records, as in
                // createNewRecord and reconstructInboundTemplateMaintenance.
                remapRecordConditions(sourceRecord, "NONE");
                // Database records at the top level keep no query links.
                if (isDatabase()) {
                    sourceRecord.setQueryLinkList(null);
                }
                setIcon(data, retVal);
                if (sourceNode.getItemCount() > 0) {
                    recurseChildren(sourceNode, retVal);
                }
            } else if (sourceNode.getData() instanceof CommentItem) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_FLD_HERE"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                throw new Exception("Cannot place here");
            } else if (data instanceof Field) {
                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                box.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_FLD_HERE"));
                box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                box.open();
                throw new Exception("Cannot place here");
            }


            tree.showItem(retVal);
            tree.setSelection(new TreeItem[]{retVal});
            return result;
        }
    }


// *********************************************************************************************
// Insert (copy/paste) ROUTINES
// *********************************************************************************************

    //Drop a treeItem onto the tree. You are not allowed to drop a field or a fieldgroup onto the very top of the tree.
    public static int insertTreeItemFromAction(Tree tree, TreeItemHolder sourceNode, TreeItem targetNode, int defaultAnswer) throws Exception {
        // result is replaced by whichever routine handles the target; a target whose data is none
        // of these types keeps the preset answer or YES.
        int result = SWT.YES;
        if (defaultAnswer == SWT.YES || defaultAnswer == SWT.NO) {
            result = defaultAnswer;
        }

        // String data marks the body root. FieldGroup is tested before Record because a FieldGroup
        // is also a Record, as the casts in the insert routines show.
        if (targetNode.getData() instanceof String) {
            result = insertTreeItemRoot(sourceNode, targetNode, defaultAnswer, tree);
        } else if (targetNode.getData() instanceof CommentItem) {
            result = insertTreeItemComment(sourceNode, targetNode, defaultAnswer, tree);
        } else if (targetNode.getData() instanceof FieldGroup) {
            result = insertTreeItemFieldGroup(sourceNode, targetNode, defaultAnswer, tree);
        } else if (targetNode.getData() instanceof Record) {
            result = insertTreeItemRecord(sourceNode, targetNode, defaultAnswer, tree);
        } else if (targetNode.getData() instanceof Field) {
            result = insertTreeItemField(sourceNode, targetNode, defaultAnswer, tree);
        }
        // For EDI, field groups nested in another group are pruned after every insert, including
        // any just placed.
        if (isEDI()) {
            deleteSecondLevelFieldGroup(tree.getItems());
        }  //Prune filed groups
        return result;

    }


	/**
	 * Inserts the source beside a comment target, in the comment's parent; no prompt is shown, so
	 * the preset answer, or YES, is returned.
	 */
	private static int insertTreeItemComment(TreeItemHolder sourceNode, TreeItem targetNode, int answer, Tree destTree) throws Exception
	{
		TreeItem ti = null;
		Object sourceNodeData = sourceNode.getData();
		int retVal = SWT.YES;

		boolean ans = true;
		if (answer == SWT.YES || answer == SWT.NO) {
			ans = false;
			retVal = answer;
		}

		CommentItem ci = (CommentItem)( targetNode.getData() );
		if (sourceNode.getData() instanceof FieldGroup) {
			/*
			 * Field Group
			 */
			int currentFGCount = Utils.getFieldGroupCountForLineage(targetNode);
			int proposedFGCount = Utils.getFieldGroupCountForChildren(sourceNode);

			// Same field group limits as a drop on a field: one level for EDI, two for
			// multi-delimited.
			if ((isEDI() && Utils.getFieldGroupCountForLineage(targetNode) > 0))
			{
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mb.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_ONE"));
				mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				mb.open();
				throw new Exception("Cannot place here");
			}
			
			else if (isMultiDelimiter() && (currentFGCount + proposedFGCount) > 2) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mb.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_TWO"));
				mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				mb.open();
				throw new Exception("Cannot place here");
			}
			
			TreeItem tiParent = targetNode.getParentItem();
			// XML puts the group first in the parent, other types right after the comment.
			if (isXML()) {
				ti = new TreeItem(tiParent, SWT.NONE, 0);
			} else {
				ti = new TreeItem(tiParent, SWT.NONE, getNextIndex(targetNode, tiParent));
			}

			ti.setText(sourceNodeData.toString());
			ti.setData(sourceNodeData);

			setIcon(sourceNodeData, ti);

			if (sourceNode.getItemCount() > 0)
				recurseChildren(sourceNode, ti);
		} else if (sourceNode.getData() instanceof Record) {
			/*
			 * Record
			 */
			if (Utils.getFieldGroupCountForLineage(targetNode) > 0) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mb.setMessage(LocalizedText.getLocalizedString("BOX_YOU_CANNOT_PLACE_OBJ_HERE"));
				mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				mb.open();
				throw new Exception("Cannot place here");
			}
			
			// Records go to the parent's first record index rather than right after the comment,
			// and the parent item's Record becomes their parent.
			TreeItem tiParent = targetNode.getParentItem();
			ti = new TreeItem(tiParent, SWT.NONE, getFirstRecordIndex(tiParent));

			ti.setText(sourceNodeData.toString());
			ti.setData(sourceNodeData);
			Record r = (Record)sourceNode.getData();
			Record r2 = (Record)tiParent.getData();

			r.setParentRecord(r2);
			
         remapRecordConditions(r, r2.getRecordType());

			setIcon(sourceNodeData, ti);
			if (sourceNode.getItemCount() > 0)
				recurseChildren(sourceNode, ti);
		} else if (sourceNode.getData() instanceof CommentItem) {
			/*
			 * Comment
			 */
			TreeItem tiParent = targetNode.getParentItem();
			ti = new TreeItem(tiParent, SWT.NONE, getNextIndex(targetNode, tiParent));

			ti.setText(sourceNodeData.toString());
			ti.setData(sourceNodeData);

			setIcon(sourceNodeData, ti);
			if (sourceNode.getItemCount() > 0)
				recurseChildren(sourceNode, ti);
		} else if (sourceNode.getData() instanceof Field) {
			/*
			 * Field
			 */
			Field sourceField = (Field)sourceNode.getData();
			// A field becomes part of the record holding the comment and is placed right after it.
			Record destRecord = (Record)targetNode.getParentItem().getData();
			sourceField.setParentRecord(destRecord);
			sourceField.setRecordType(destRecord.getName());

			TreeItem tiParent = targetNode.getParentItem();
			ti = new TreeItem(tiParent, SWT.NONE, getNextIndex(targetNode, tiParent));

			ti.setText(sourceNodeData.toString());
			ti.setData(sourceNodeData);

			setIcon(sourceNodeData, ti);
			if (sourceNode.getItemCount() > 0)
				recurseChildren(sourceNode, ti);
		}

		destTree.showItem(ti);
		destTree.setSelection(new TreeItem[] { ti });

		showTreeItem(true); 

		return retVal;
	}

	
	/**
	 * Inserts without a target, as when pasting into an empty tree: only a Record is allowed,
	 * placed first at the top level; anything else gets an error box. On the header or trailer tab
	 * the name gets a suffix, e.g. R becomes R_ plus the localized tab name.
	 */
	public static void insertTreeItemFromAction(Tree destTree, TreeItemHolder source) throws Exception
	{
		Object o = source.getData();

		if (o instanceof Record) {
			Record r = (Record)o;

			if (isHeader()) {
				r.setName(r.getName() + "_" + LocalizedText.getLocalizedString("TAB_HEADER"));
			}
			if (isTrailer()) {
				r.setName(r.getName() + "_" + LocalizedText.getLocalizedString("TAB_TRAILER"));
			}
			
			if (isDatabase()) {
				/*
				 * Remove link to ancestor record
				 */
				r.setQueryLinkList(null);
			}
			
			// Index 0 puts the record above any existing top-level items.
			TreeItem newItem = new TreeItem(destTree, SWT.NONE, 0);
			newItem.setText(o.toString());
			newItem.setData(o);

			/*
			 * Remove ancestor record link (if any)
			 */
			r.setParentRecord(null);
			
			setIcon(o, newItem);

         /*
          * Remove ancestor record name/conditions
          */
         remapRecordConditions(r, "NONE");

			if (source.getItemCount() > 0)
				recurseChildren(source, newItem);

			destTree.showItem(newItem);
			destTree.setSelection(new TreeItem[] { newItem });

			showTreeItem(false);
		} else {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(LocalizedText.getLocalizedString("BOX_YOU_MUST_CREATE_A_RECORD_FIRST"));
			mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			mb.open();
		}
	}


	/**
	 * Index of the first child holding a Record that is not a FieldGroup, or the child count when
	 * there is none: [field, group, comment, record] gives 3, [field, comment] gives 2.
	 */
	private static int getFirstRecordIndex(TreeItem parent)
	{
		TreeItem[] children = parent.getItems();
		for(int i = 0; i < children.length; i++)
			if (children[i].getData() instanceof Record && !(children[i].getData() instanceof FieldGroup))
				return i;

		return children.length;
	}


	/**
	 * Index just after child among the top-level items of parent, e.g. 3 for a child at index 2; 0
	 * when parent is null or child is not one of its top-level items.
	 */
	private static int getNextIndex(TreeItem child, Tree parent)
	{
		if (parent != null) {
			TreeItem children[] = parent.getItems();
			for(int i = 0; i < children.length; i++)
			{
				if (child == children[i])
				{
					return i + 1;
				}
			}
		}
		return 0;
	}


	/**
	 * Copies the holder's descendants into new tree items under newParent, giving each item the
	 * holder's own data object. On the header tab, unless the type is HL7, a field group is not
	 * copied as a group: its Field and CommentItem entries go straight under newParent, and copied
	 * fields are made non-repeating.
	 */
	private static void recurseChildren(TreeItemHolder oldParent, TreeItem newParent)
	{
		
		for (int i = 0; i < oldParent.getItemCount(); i++) {

			TreeItemHolder oldChild = oldParent.getChildAt(i);

			Object o = oldChild.getData();

			if (isHeader() && !isHL7()) {
				if (o instanceof FieldGroup) {
					// In the header, a field group is flattened into its fields and comments
					FieldGroup fg = (FieldGroup)o;
					try {
						for(int j = 0; j < fg.getFieldList().size(); j++) {
							Object oo = fg.getFieldList().get(j);
							if (oo instanceof Field) {
								TreeItem newChild = new TreeItem(newParent, SWT.NONE);

								newChild.setText(oo.toString());
								newChild.setData(oo);

								setIcon(oo, newChild);
							} else if (oo instanceof CommentItem) {
								TreeItem newChild = new TreeItem(newParent, SWT.NONE);

								newChild.setText(oo.toString());
								newChild.setData(oo);

								setIcon(oo, newChild);
							}
						}
						// continue skips both the group's own item and the group holder's
						// children.
						continue;
					} catch (Exception ex) {
						Log.error(InboundController.class, " recurseChildren() unable to process FieldGroup.", ex);
						continue;
					}
				}
				else if (o instanceof Field) {
					Field field = (Field)o;
					field.setRepeatingField(false);
				}
			}
 
			TreeItem newChild = new TreeItem(newParent, SWT.NONE);

			newChild.setText(o.toString());
			newChild.setData(o);

			setIcon(o, newChild);

			// For a record nested in a record, the parent name follows its parent record's type
			// and its conditions are remapped to the holder record's type.
			if (o instanceof Record && oldParent.getData() instanceof Record) {
				Record r = (Record)o;
				Record parent = (Record)oldParent.getData();
				if (r.getParentRecord() != null)
					r.setParent(r.getParentRecord().getRecordType());
				
            /*
             * Check the parent and remap the conditions from the parent record to the child record
             */
            remapRecordConditions(r, parent.getRecordType());
			}

			if (oldChild.getItemCount() > 0)
				recurseChildren(oldChild, newChild);
		}
	}


	/**
	 * Chooses an item's icon from its data and the current data type; FieldGroup is tested first
	 * because it is also a Record. XML records get the loop icon only when empty (no items, child
	 * records or fields) and their parent name is neither null nor the localized NONE; otherwise
	 * the element icon.
	 */
	private static void setIcon(Object o, TreeItem item) 
	{
		if (o instanceof FieldGroup) {
			FieldGroup fg = (FieldGroup)o;

			item.setImage(getFieldGroupImage(fg));

		} else if (o instanceof Record) {
			Record r = (Record)o;
			// isTopLevelRecord reads the item's parent and data, so a JSON record gets the root
			// icon only if its data was set before this call.
			if (isJSON() && isTopLevelRecord(item)) {
				// JSON data type
				item.setImage(ImageManager.imgJsonRootRecord);
			} else if (r.isXML) {
				if (!r.isRepeatingField()) {
					if (item.getItemCount() == 0 && r.getRecordList().size() == 0 && r.getFieldList().size() == 0 && r.getParent() != null && !r.getParent().equals( LocalizedText.getLocalizedString("NONE") ))
						item.setImage(ImageManager.imgElementLoop16);
					else
						item.setImage(ImageManager.imgElement16);
				} else {
					if (item.getItemCount() == 0 && r.getRecordList().size() == 0 && r.getFieldList().size() == 0 && r.getParent() != null && !r.getParent().equals( LocalizedText.getLocalizedString("NONE") ))
						item.setImage(ImageManager.imgElementLoop16);
					else
						item.setImage(ImageManager.imgElement16);
				}
			} else {
				// Non-XML records: the database field icon for DATABASE, the record icon
				// otherwise.
				if (DataProvider.getDataType().equals("DATABASE")) {
					item.setImage(ImageManager.imgCustomDBField16);
				} else {
					item.setImage(ImageManager.imgRecord16);
				}
			}
		} else if (o instanceof Field) {
			Field f = (Field)o;
			// XML fields use attribute or element icons; others the field icon, or its loop
			// variant for repeating fields.
			if (f.isXML) {
				if (f.isAttribute())
					item.setImage(ImageManager.imgAttribute16);
				else
					item.setImage(ImageManager.imgElement16);
			}
			else
				item.setImage(getFieldImage(f));
		} else if (o instanceof CommentItem) {
			item.setImage(ImageManager.imgComment16);
		}
	}

	
  /**
   * The data type tests read DataProvider's current type on every call, so they follow whichever
   * template is loaded.
   */
  public static boolean isXML() {
     return DataProvider.getDataType().equals("XML");
  }

  
  public static boolean isJSON() {
    // JSON is decided by the DataType object rather than by comparing the string.
    return DataType.getDataType(DataProvider.getDataType()).isJSON();
  }


  /**
   * Streaming types keep child order in guiXMLSortOrder, which buildBodyTree and
   * reconstructInboundTemplateMaintenance use.
   */
  public static boolean isStreaming() {
    String dataType = DataProvider.getDataType();
    return dataType.equals("JSON") || dataType.equals("XML");
  }

  
  public static boolean isSalesForce() {
    return DataProvider.getDataType().equals("SALESFORCE");
  }

  
  public static boolean isDatabase() {
     return DataProvider.getDataType().equals("DATABASE");
  }

  
  public static boolean isExcel() {
     return DataProvider.getDataType().equals("EXCEL");
  }

  
  public static boolean isNVP() {
    return DataProvider.getDataType().equals("NVP");
  }

  
  public static boolean isFixedLength() {
    return DataProvider.getDataType().equals("FIXED_LENGTH");
  }


  public static boolean isCSV() {
    return DataProvider.getDataType().equals("CSV");
  }

  
  public static boolean isMultiDelimiter() {
    // HL7 counts as multi-delimited, so the two-level field group limit applies to it.
    return DataProvider.getDataType().equals("HL7") || DataProvider.getDataType().equals("MULIT_DELIMITED");
  }

  
 public static boolean isHL7() {
  return DataProvider.getDataType().equals("HL7");
  }


  public static boolean isEDI() {
  return DataProvider.getDataType().equals("EDI");
}

  
   // Whether record-level mapping conditions carry the full parent name
   public static boolean isUsingFullParentInRecordMappingConditions() {
      return isEDI();
   }


  public static boolean isNCPDP() {
    return DataProvider.getDataType().equals("DELIM_FLD_ID");
  }

  
  /**
   * Fixed length always counts; NCPDP only while the header tab is selected.
   */
  public static boolean isFixedLengthLike() {
    if (isFixedLength())
      return true;
    
    if (isNCPDP()) {
      if (isHeader())
        return true;
    }
    
    return false;
  }

  
  /**
   * Tab 0 is the header, matching getCurrentTree.
   */
  public static boolean isHeader() {
    ClientSashForm sash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    final InboundSash inboundSash = (InboundSash)sash;
    
    TabFolder tabFolder = inboundSash.tabFolder;
    int i = tabFolder.getSelectionIndex();
    return i == 0;
  }


  /**
   * Tab 2 is the trailer; the body is tab 1.
   */
  public static boolean isTrailer() {
    ClientSashForm sash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    final InboundSash inboundSash = (InboundSash)sash;
    
    TabFolder tabFolder = inboundSash.tabFolder;
    int i = tabFolder.getSelectionIndex();
    return i == 2;
  }


  // Applies the encoding to every field in the header, body and trailer trees that has no override yet
  public static void setAllFieldLevelEncodings(String enc) {
    ClientSashForm sash = (ClientSashForm)Session.getAttribute("CURRENT_SASH");
    InboundSash inboundSash = (InboundSash)sash;
    Tree headerTree = inboundSash.headerTree;
    Tree bodyTree = inboundSash.bodyTree;
    Tree trailerTree = inboundSash.trailerTree;
    
    setAllFieldLevelEncodingsRecurse(headerTree.getItems(), enc);
    setAllFieldLevelEncodingsRecurse(bodyTree.getItems(), enc);
    setAllFieldLevelEncodingsRecurse(trailerTree.getItems(), enc);
  }

  
  private static void setAllFieldLevelEncodingsRecurse(TreeItem[] items, String enc) {
    if (items != null) {
      for (int i=0; i < items.length; i++) {
        TreeItem item = items[i];
        
        if (item.getData() instanceof Field) {
          Field field = (Field)item.getData();
          // A null or empty override counts as unset and takes enc; a field that already has an
          // override keeps it.
          if (field.getEncodingOverride() == null || field.getEncodingOverride().length() == 0) {
            field.setEncodingOverride(enc);
          }
        }
        
        if (item.getItemCount() > 0) {
          setAllFieldLevelEncodingsRecurse(item.getItems(), enc);
        }
      }
    }
  }


  /**
   * Returns the session's template object or, when none is cached there, loads it through Session
   * for the navigator's selected group and template; the name lookup requires a navigator
   * selection.
   */
  public static InboundTemplateMaintenance getSelectedInboundTemplate() {
    InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
    if (itMaint == null) {
      // Not cached in the session, so load it from the account's workflow group
      String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
      itMaint = Session.getInboundTemplate(accountName + "/" + getSelectedWorkflowGroupName() + "/" + "inbound_templates",
          getInboundTemplateName() + ".xml", 1);
    }
    return itMaint;
  }


  /**
   * Creates an empty record named by createNewRecordName, places it relative to the selection in
   * the current tab, and adds a record-mapping condition named after it plus ' Mapping', with
   * compare EMPTY and the not flag set, to the template's conditions. With nothing selected the
   * tree's first item is used; an empty tree gets a top-level record.
   */
  public static void createNewRecord() {
    ClientSashForm sash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    final InboundSash inboundSash = (InboundSash)sash;

    Tree inboundTree = inboundSash.workflowNavigatorTree;

    // Without a selected template there is no condition list to add to, so an error is shown.
    if (inboundTree.getSelection().length == 0) {
      MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      mb.setMessage(LocalizedText.getLocalizedString("BOX_SEL_IN_TEM_FIRST"));
      mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
      mb.open();
      return;
    }

    Tree selectedTree = getCurrentTree();

    TreeItem[] selectedItems = selectedTree.getSelection();
    TreeItem selectedTreeItem = null;

    if (selectedItems.length > 0) {
      selectedTreeItem = selectedItems[0];
    } else if (selectedTree.getItemCount() > 0) {
      selectedItems = selectedTree.getItems();
      selectedTreeItem = selectedItems[0];
    }

    Record newRecord = new Record();
    newRecord.isXML = isXML();
    newRecord.setName(createNewRecordName());
    newRecord.setDataType(DataType.getDataType(DataProvider.getDataType()));
    if (selectedTreeItem != null) {
      // The body root selected: the record is top-level, with parent 'NONE'.
      if (selectedTreeItem.getData() instanceof java.lang.String) {
        newRecord.setParent("NONE");
        if (isHeader())
          newRecord.setName(newRecord.getName() + "_" + LocalizedText.getLocalizedString("TAB_HEADER"));
        else
          if (isTrailer())
            newRecord.setName(newRecord.getName() + "_" + LocalizedText.getLocalizedString("TAB_TRAILER"));
      } else if (selectedTreeItem.getData() instanceof Record) {
        Record parentRecord = (Record)selectedTreeItem.getData();
        // A selected record becomes the parent by default; a NO answer below changes that.
        newRecord.setParent(parentRecord.getName());
      } else {
        // Fields, comments and groups: the parent is the record holding them, if there is one.
        TreeItem parentItem = selectedTreeItem.getParentItem();
        if (parentItem != null && parentItem.getData() instanceof Record) {
          Record parentRecord = (Record) parentItem.getData();
          newRecord.setParent(parentRecord.getName());
        }
      }
    } else {
      newRecord.setParent("NONE");
      if (isHeader())
        newRecord.setName(newRecord.getName() + "_" + LocalizedText.getLocalizedString("TAB_HEADER"));
      else
        if (isTrailer())
          newRecord.setName(newRecord.getName() + "_" + LocalizedText.getLocalizedString("TAB_TRAILER"));
    }

    InboundTemplateMaintenance itMaint = getSelectedInboundTemplate();

    // The condition copies the record's name and parent now; placements below that move the record
    // beside its target update both.
    Condition c = new Condition();
    c.setName(newRecord.getName() + " Mapping");
    c.setRecordType(newRecord.getName());
    c.setCompare("EMPTY");
    c.setCompareActionNot(true);
    c.setParentString(newRecord.getParent());
    
    // A template without conditions yet gets a new list stored on it.
    ArrayList conditions = itMaint.getConditions();
    if (conditions == null) {
      conditions = new ArrayList();
      itMaint.setConditions(conditions);
    }
    conditions.add(c);

    // Empty tree: a top-level item. On the header or trailer tab the name is stored as
    // HEADER_RECORD_TYPE or TRAILER_RECORD_TYPE, so later builds of the trees put the record in
    // that tab.
    if (selectedTreeItem == null) {
      TreeItem newItem = new TreeItem(selectedTree, SWT.NONE);
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);

      selectedTree.setSelection(new TreeItem[] { newItem });
      showTreeItem(false);
      if (isHeader())
      {
        Map th = itMaint.getTemplateHeader();
        th.put("HEADER_RECORD_TYPE", newRecord.getName());
      }
      
      if (isTrailer())
      {
        Map th = itMaint.getTemplateHeader();
        th.put("TRAILER_RECORD_TYPE", newRecord.getName());
      }

    } else if (selectedTreeItem.getData() instanceof FieldGroup) {

      TreeItem newItem = null;
      {
        // After a selected field group, in the same parent; record and condition take the parent
        // name of the record holding the group, or 'NONE'.
        newItem = new TreeItem(selectedTreeItem.getParentItem(), SWT.NONE, getNextIndex(selectedTreeItem, selectedTreeItem.getParentItem()));
        if (selectedTreeItem.getParentItem().getData() instanceof Record) {
          Record parentRecord = (Record) selectedTreeItem.getParentItem()
              .getData();
          c.setParentString(parentRecord.getParent());
          newRecord.setParent(parentRecord.getParent());
        } else {
          c.setParentString("NONE");
          newRecord.setParent("NONE");
        }
      }
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);
      selectedTree.setSelection(new TreeItem[] { newItem });
      showTreeItem(false);
    } else if (selectedTreeItem.getData() instanceof Record) {
      int result = SWT.YES;

      // Below the top level, ask whether the record goes inside the selected one or after it
      if (selectedTreeItem.getParentItem() != null) {
        MessageBox mb = new MessageBox(shell, SWT.ICON_QUESTION
            | SWT.YES | SWT.NO | SWT.CANCEL);
        mb.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_REC_INSIDE_CURR_REC_OR_DIRECTLY_AFTER"));
        mb.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
        result = mb.open();
      }

      TreeItem newItem = null;
      if (result == SWT.YES) {
        // YES: inside the selected record, before its existing child records.
        newItem = new TreeItem(selectedTreeItem, SWT.NONE, getFirstRecordIndex(selectedTreeItem));
      } else if (result == SWT.NO) {
        // NO: right after the selected record in its parent; record and condition take that parent
        // record's own parent name, or 'NONE' when there is no record above.
        newItem = new TreeItem(selectedTreeItem.getParentItem(), SWT.NONE, getNextIndex(selectedTreeItem, selectedTreeItem.getParentItem()));
        if (selectedTreeItem.getParentItem().getData() instanceof Record) {
          Record parentRecord = (Record) selectedTreeItem.getParentItem()
              .getData();
          c.setParentString(parentRecord.getParent());
          newRecord.setParent(parentRecord.getParent());
        } else {
          c.setParentString("NONE");
          newRecord.setParent("NONE");
        }
      } else {
        // CANCEL leaves the tree unchanged.
        return;
      }
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);

      selectedTree.setSelection(new TreeItem[] { newItem });

      showTreeItem(false);
    } else if (selectedTreeItem.getData() instanceof CommentItem) {

      // A selected comment or field: the record goes into their parent at its first record index.
      TreeItem newItem = new TreeItem(selectedTreeItem.getParentItem(), SWT.NONE, getFirstRecordIndex(selectedTreeItem.getParentItem()));
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);
      selectedTree.setSelection(new TreeItem[] { newItem });

      showTreeItem(false);
    } else if (selectedTreeItem.getData() instanceof Field) {

      TreeItem newItem = new TreeItem(selectedTreeItem.getParentItem(), SWT.NONE, getFirstRecordIndex(selectedTreeItem.getParentItem()));
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);
      selectedTree.setSelection(new TreeItem[] { newItem });

      showTreeItem(false);
    } else if (selectedTreeItem.getData() instanceof String) {

      // The body root selected: the record is appended as the root's last child.
      TreeItem newItem = new TreeItem(selectedTreeItem, SWT.NONE);
      newItem.setText(newRecord.toString());
      newItem.setData(newRecord);
      newItem.setImage(ImageManager.imgRecord16);
      selectedTree.setSelection(new TreeItem[] { newItem });

      showTreeItem(false);
    } 
  }


	/**
	 * Creates an XML element named by createNewElementName relative to the selection in the
	 * current tab. On the empty body root it creates the root element as a record and stores its
	 * name as ROOT_ELEMENT; with an empty tree nothing happens.
	 */
	public static void createNewElement() {
		Tree selectedTree = getCurrentTree();
		TreeItem[] selectedItems = selectedTree.getSelection();
		TreeItem selectedTreeItem = null;
		if (selectedItems.length > 0) {
			selectedTreeItem = selectedItems[0];
		} else if (selectedTree.getItemCount() > 0) {
			selectedItems = selectedTree.getItems();
			selectedTreeItem = selectedItems[0];
		}

		Field newField = toXmlField(
			null, 
			createNewElementName(), 
			false);
      
		if (selectedTreeItem != null) {
			if (selectedTreeItem.getData() instanceof String) {
				// The root already holds its element, so another one is refused.
				if (selectedTreeItem.getItemCount() > 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(LocalizedText.getLocalizedString("BOX_XML_HAS_SINGLE_ROOT_ELEM__CREATE_ELEM_BELOW_THIS_ROOT"));
					box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
					box.open();
				} else {
					// add below root
					Record newRecord = toXmlRecord(null, LocalizedText.getLocalizedString("UNNAMED"));
					TreeItem newItem = new TreeItem(selectedTreeItem, SWT.NULL);
					newItem.setText(newRecord.toString());
					newItem.setData(newRecord);
					newItem.setImage(ImageManager.imgElement16);
					selectedTree.setSelection(new TreeItem[]{newItem});
					showTreeItem(false);
					InboundTemplateMaintenance itMaint =(InboundTemplateMaintenance)  Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
					// ROOT_ELEMENT is set to the same localized text the new root element was
					// named with.
					itMaint.getTemplateHeader().put("ROOT_ELEMENT", LocalizedText.getLocalizedString("UNNAMED"));
				}
			} else if (selectedTreeItem.getData() instanceof Record) { // record selected
				int result = SWT.YES;
				
				// the root element always gets the new element inside; other records ask where to place it
				if (selectedTreeItem.getParentItem() != null && !(selectedTreeItem.getParentItem().getData() instanceof String)) {
					MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
					box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_ELEM_INSIDE_CURR_ELEM_OR_DIRECTLY_AFTER"));
					box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
					result = box.open();
				}
				
				if (result == SWT.YES) {
					// create sub element
					TreeItem newItem = new TreeItem(selectedTreeItem, SWT.NULL, getFirstNonAttributeIndex(selectedTreeItem));
					newItem.setText(newField.toString());
					newItem.setData(newField);
					newItem.setImage(ImageManager.imgElement16);
					selectedTree.setSelection(new TreeItem[]{newItem});
					showTreeItem(false);
				} else if (result == SWT.NO){
					TreeItem parentNode = selectedTreeItem.getParentItem();
					// After: right behind the selected record in its parent.
					TreeItem newItem = new TreeItem(parentNode, SWT.NULL, getNextIndex(selectedTreeItem, parentNode));
					newItem.setText(newField.toString());
					newItem.setData(newField);
					newItem.setImage(ImageManager.imgElement16);
					selectedTree.setSelection(new TreeItem[]{newItem});
					showTreeItem(false);
				}
			} else if (selectedTreeItem.getData() instanceof Field) { // field selected
				Field field = (Field) selectedTreeItem.getData();
            
				// An attribute selected: the element goes into the same parent, just after the
				// attributes.
				if (field.isAttribute()) { // sibling
					selectedTree.setSelection(
						new TreeItem[]{addTreeItem(	
							selectedTreeItem.getParentItem(), 
							newField, 
							ImageManager.imgElement16,
							newField.toString(),
							getFirstNonAttributeIndex(selectedTreeItem.getParentItem()))}); 
					showTreeItem(false);
				} else { 
					MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
					box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_ELEM_INSIDE_CURR_ELEM_OR_DIRECTLY_AFTER"));
					box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
					int result = box.open();
					if (result == SWT.YES) {
						//create a sub element
						Record newRecord = toXmlRecord(field, null);
						// The field item becomes an element record so it can hold the new child,
						// which goes first.
						selectedTreeItem.setData(newRecord);
						selectedTree.setSelection(
							new TreeItem[]{addTreeChild(
								selectedTreeItem, 
								newField, 
								ImageManager.imgElement16)});
							showTreeItem(false);
					} else if (result == SWT.NO) {
						//create new sibling item
						selectedTree.setSelection(
							new TreeItem[]{addTreeSibling(
								selectedTreeItem, 
								newField, 
								ImageManager.imgElement16)});
							showTreeItem(false);
					}
				}
			}
		}
	}


	/**
	 * Inserts right after item in item's parent item.
	 */
	public static TreeItem addTreeSibling(TreeItem item, Object obj, Image img){
		return addTreeItem(item.getParentItem(), obj, img, obj.toString(), getNextIndex(item, item.getParentItem()));
	}


	/**
	 * Inserts as the first child of parent.
	 */
	public static TreeItem addTreeChild(TreeItem parent, Object obj, Image img){
		return addTreeItem(parent, obj, img, obj.toString(), 0);
	}
	
	
	private static TreeItem addTreeItem(TreeItem parent, Object obj, Image img, String label, int index){
			TreeItem newItem = new TreeItem(parent, SWT.NULL, index);
			newItem.setText(label);
			newItem.setData(obj);
			newItem.setImage(img);
			return newItem;
	}


	/**
	 * Creates an XML attribute named by createNewAttributeName: next to a selected attribute,
	 * first inside a selected record, or first inside a selected element field, which becomes a
	 * record to hold it.
	 */
	public static void createNewAttribute() {
		
		Field newField = toXmlField(null, createNewAttributeName(), true);
		Tree selectedTree = getCurrentTree();
		TreeItem[] items = selectedTree.getSelection();

		if (items.length == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_ELEM_TO_ADD_ATTR_TO"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
		}
		TreeItem item = items[0];
		
		if (item.getData() instanceof Field){
			Field field =(Field) item.getData();
			if (field.isAttribute()) { // sibling
				selectedTree.setSelection(
					new TreeItem[]{
						addTreeSibling(item, newField, ImageManager.imgAttribute16)
				});
				showTreeItem(false);
			} else { //create a sub element
				Record newRecord = toXmlRecord(field, null);
				item.setData(newRecord);
				selectedTree.setSelection(
					new TreeItem[]{
						addTreeChild(item, newField, ImageManager.imgAttribute16)});
				showTreeItem(false);
			}
		} else if (item.getData() instanceof Record) {
			selectedTree.setSelection(new TreeItem[] {
				addTreeChild(item, newField, ImageManager.imgAttribute16)});
			showTreeItem(false);
		}
	}

		
	/**
	 * Returns the localized UNNAMED text followed by one more than the highest number found after
	 * that prefix in the map names of parentItem's field children. With prefix P, siblings P2 and
	 * P7 give P8; no numbered siblings give P1.
	 */
	public static String createNewFieldName(TreeItem parentItem) {
	
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		String strNumber = null;
		int newNumber = 0;
		int i = 0;
		TreeItem[] siblings = parentItem.getItems();
		TreeItem sibling = null;
		while (i < siblings.length) {
			sibling = siblings[i];
			if (sibling.getData() instanceof Field) {
				Field field = (Field) sibling.getData();
				String thisFieldName = field.getMapName();
				// The prefix test ignores case; the rest of the name must be numeric, so P2a is
				// not counted.
				if (thisFieldName != null && thisFieldName.toUpperCase().startsWith(retVal.toUpperCase())) {
					try {
						strNumber = thisFieldName.substring(thisFieldName.indexOf(retVal) + retVal.length());
						if (strNumber != null && !strNumber.isEmpty() && TextUtil.isNumeric(strNumber)) {
							int thisNumber = Integer.parseInt(strNumber);
							newNumber = Math.max(thisNumber, newNumber);
						}
					} catch (Exception e) {
						// A number too large for int makes parseInt throw; it is printed and that
						// sibling skipped.
						e.printStackTrace();
					}
				}
			}
			i++;
		}
		newNumber++;
		return retVal + newNumber;
	}

	
	/**
	 * Same numbering as createNewFieldName, over the names of field group children.
	 */
	public static String createNewFieldGroupName(TreeItem parentItem) {
		
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		String strNumber = null;
		int newNumber = 0;
		int i = 0;
		TreeItem[] siblings = parentItem.getItems();
		TreeItem sibling = null;
		while (i < siblings.length) {
			sibling = siblings[i];
			if (sibling.getData() instanceof FieldGroup) {
				FieldGroup fieldGroup = (FieldGroup) sibling.getData();
				String thisFieldGroupName = fieldGroup.getName();
				if (thisFieldGroupName != null && thisFieldGroupName.toUpperCase().startsWith(retVal.toUpperCase())) {
					try {
						strNumber = thisFieldGroupName.substring(thisFieldGroupName.indexOf(retVal) + retVal.length());
						if (strNumber != null && !strNumber.isEmpty() && TextUtil.isNumeric(strNumber)) {
							int thisNumber = Integer.parseInt(strNumber);
							newNumber = Math.max(thisNumber, newNumber);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			i++;
		}
		newNumber++;
		return retVal + newNumber;
	}


	/**
	 * Names a new element as the UNNAMED text plus one more than the highest number used by
	 * non-attribute items under the body root. Each child of the root is scanned from 0, and the
	 * value kept is the one returned for the last child.
	 */
	public static String createNewElementName() {

		ClientSashForm currentSash = ((ClientSashForm) Session.getAttribute("CURRENT_SASH"));
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree bodyTree = inboundSash.bodyTree;
		
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		int bodyNum = 0;
		int i = 0;
		try {
			TreeItem item;
			TreeItem[] items = bodyTree.getItems();
			if (items.length > 0){ 
				item =items[0];
				items = item.getItems();
				if (items.length > 0) {
					while (i < items.length) {
						item = items[i]; 
						bodyNum = createNewElementNameRecurse(item, 0);
						i++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without numbered items the name ends in 1.
		bodyNum++;
		return retVal + bodyNum;
	}

	
	/**
	 * Returns the highest number found in this item and its descendants, at least newNumber. Angle
	 * brackets are removed from the item text first, so '<P4>' reads as P4. Attribute fields and
	 * their children are skipped, and items that are neither records nor fields are neither
	 * counted nor descended.
	 */
	private static int createNewElementNameRecurse(TreeItem parentItem, int newNumber) {

		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		String strNumber = null;
		String thisItemName = parentItem.getText();
		thisItemName = thisItemName.replace('<', ' ');
		thisItemName = thisItemName.replace('>', ' ');
		thisItemName = thisItemName.trim();
		Object obj = parentItem.getData();
		if ((obj instanceof Record) || (obj instanceof Field)) {

			//attributes are not counted
			if ((obj instanceof Field)) {
			   Field fld = (Field)obj;
			   if (fld.isAttribute()){
			   	return newNumber;
			   }
			}
			
			if (thisItemName != null && thisItemName.toUpperCase().startsWith(retVal.toUpperCase())) {
				try {
					strNumber = thisItemName.substring(thisItemName.indexOf(retVal) + retVal.length());
					if (strNumber != null && !strNumber.isEmpty() && TextUtil.isNumeric(strNumber)) {
						int thisNumber = Integer.parseInt(strNumber);
						newNumber = Math.max(thisNumber, newNumber);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			TreeItem item;
			TreeItem[] items = parentItem.getItems();
			if (items.length > 0) {
				int i = 0;
				while (i < items.length) {
					item = items[i]; 
					newNumber = createNewElementNameRecurse(item, newNumber);
					i++;
				}
			}
		}
		return newNumber;
	}


	public static String createNewAttributeName() {

		ClientSashForm currentSash = ((ClientSashForm) Session.getAttribute("CURRENT_SASH"));
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree bodyTree = inboundSash.bodyTree;
		
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		int bodyNum = 0;
		int i = 0;
		try {
			TreeItem item;
			TreeItem[] items = bodyTree.getItems();
			if (items.length > 0){ 
				item =items[0];
				items = item.getItems();
				if (items.length > 0) {
					while (i < items.length) {
						item = items[i]; 
						bodyNum = createNewAttributeNameRecurse(item, 0);
						i++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		bodyNum++;
		return retVal + bodyNum;
	}

	
	/**
	 * Like the element scan, but counts only attribute fields, after removing the 'Attribute:'
	 * text from their labels, and descends through every item.
	 */
	private static int createNewAttributeNameRecurse(TreeItem parentItem, int newNumber) {

		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		String strNumber = null;
		String thisItemName = parentItem.getText();
		thisItemName = thisItemName.replace("Attribute:", "");
		thisItemName = thisItemName.trim();
		Object obj = parentItem.getData();

			//find attributes
			if ((obj instanceof Field)) {
			   Field fld = (Field)obj;
			   if (fld.isAttribute()){
					if (thisItemName != null && thisItemName.toUpperCase().startsWith(retVal.toUpperCase())) {
						try {
							strNumber = thisItemName.substring(thisItemName.indexOf(retVal) + retVal.length());
							if (strNumber != null && !strNumber.isEmpty() && TextUtil.isNumeric(strNumber)) {
								int thisNumber = Integer.parseInt(strNumber);
								newNumber = Math.max(thisNumber, newNumber);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			   }
			}

		
		TreeItem item;
		TreeItem[] items = parentItem.getItems();
		if (items.length > 0) {
			int i = 0;
			while (i < items.length) {
				item = items[i]; 
				newNumber = createNewAttributeNameRecurse(item, newNumber);
				i++;
			}
		}
		
		return newNumber;
	}

	
	/**
	 * Names a new record as the UNNAMED text plus one more than the highest number used by record
	 * names in all three trees: the first header item's subtree, each record under the body root,
	 * and the first trailer item's subtree. E.g. P3 in the header and P5 in the body give P6.
	 */
	public static String createNewRecordName() {
	
		ClientSashForm currentSash = ((ClientSashForm) Session.getAttribute("CURRENT_SASH"));
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree headerTree = inboundSash.headerTree;
		Tree bodyTree = inboundSash.bodyTree;
		Tree trailerTree = inboundSash.trailerTree;
		
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		int newNumber = 0;
		int headerNum = 0;
		int bodyNum = 0;
		int tempBodyNum = 0;
		int trailerNum = 0;
		int i = 0;
		try {
			TreeItem[] items = headerTree.getItems();
			if (items.length > 0) {
				headerNum = createNewRecordNameRecurse(items[0], 0);
			}
			TreeItem item;
			items = bodyTree.getItems();
			if (items.length > 0){ 
				item =items[0];
				items = item.getItems();
				if (items.length > 0) {
					for (i = 0; i < items.length; i++) {
						item = items[i]; 
						tempBodyNum = createNewRecordNameRecurse(item, 0);
						bodyNum = Math.max(tempBodyNum, bodyNum);
					}
				}
			}
			items = trailerTree.getItems();
			if (items.length > 0) {
				trailerNum = createNewRecordNameRecurse(items[0], 0);
			}
			newNumber = Math.max(headerNum, bodyNum);
			newNumber = Math.max(newNumber, trailerNum);
		} catch (Exception e) {
			e.printStackTrace();
		}
		newNumber++;
		return retVal + newNumber;
	}

	
	/**
	 * The item's data must be a Record; only child items holding records, field groups included,
	 * are descended.
	 */
	private static int createNewRecordNameRecurse(TreeItem parentItem, int newNumber) {
		
		String retVal = LocalizedText.getLocalizedString("UNNAMED");
		String strNumber = null;
		Record record = (Record)parentItem.getData();
		String thisRecordName = record.getName();
		if (thisRecordName != null && thisRecordName.toUpperCase().startsWith(retVal.toUpperCase())) {
			try {
				strNumber = thisRecordName.substring(thisRecordName.indexOf(retVal) + retVal.length());
				if (strNumber != null && !strNumber.isEmpty() && TextUtil.isNumeric(strNumber)) {
					int thisNumber = Integer.parseInt(strNumber);
					newNumber = Math.max(thisNumber, newNumber);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		TreeItem item;
		TreeItem[] items = parentItem.getItems();
		for (int i = 0; i < items.length; i++) {
			item = items[i];
			if (item.getData() instanceof Record) {
				newNumber = createNewRecordNameRecurse(item, newNumber);
			}
		}
		return newNumber;
	}

	
	/**
	 * Creates an ALPHA field with the default encoding as override and places it by the selection:
	 * into a selected record, inside or after a selected field group as the user answers, or right
	 * after a selected field or comment. The body root is refused.
	 */
	public static void createNewField() {
		
		ClientSashForm currentSash = ((ClientSashForm) Session.getAttribute("CURRENT_SASH"));
		InboundSash inboundSash = (InboundSash) currentSash;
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
			box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_REC_TO_ADD_FLD_TO"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
		}
		TreeItem item = items[0];
		Field field = new Field();
		field.setFieldType("ALPHA");
		field.setEncodingOverride(DataProvider.getDefaultEncoding());

		if (item.getData() instanceof String) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_CANNOT_PLACE_FLD_HERE_MUST_BE_ADDED_TO_REC"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
		} else if (item.getData() instanceof Record) {
			int result = SWT.YES;
			int index = 0;
			TreeItem parentItem = item;
			String newFieldName = createNewFieldName(item);
			field.setMapName(newFieldName);
			field.setDescr(newFieldName);
			// A field group asks inside or after; a plain record gets the field first, at index 0.
			if (item.getData() instanceof FieldGroup) {
				MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
				box.setMessage(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_FLD_INSIDE_CURR_FLDGRP_OR_DIRECTLY_AFTER"));
				box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
				result = box.open();
			} 
      	
			if (result == SWT.CANCEL) {
				return;
			} else if (result == SWT.NO) {
				parentItem = item.getParentItem();
				index = getNextIndex(item, parentItem);
			}
			// The parent item's data is cast to Record to give the field its record and record
			// type.
			field.setParentRecord(((Record) parentItem.getData()));
			field.setRecordType(((Record) parentItem.getData()).getName());
				
			selectedTree.setSelection(new TreeItem[] {addTreeItem(parentItem, field, ImageManager.imgField16, field.toString(), index)});
			showTreeItem(false);
		} else if (item.getData() instanceof CommentItem){
			TreeItem parentItem = item.getParentItem();
			// A comment under a record gets a name numbered among that record's fields; elsewhere
			// it gets the plain UNNAMED text.
			if (parentItem != null && parentItem.getData() instanceof Record){
				// add a sibling with parent items
				String newFieldName = createNewFieldName(parentItem);
				field.setMapName(newFieldName);
				field.setDescr(newFieldName); 
            field.setParentRecord(((Record) parentItem.getData()));
            field.setRecordType(((Record) parentItem.getData()).getName());
			} else {
				// add a sibling with no parent items
				field.setMapName(LocalizedText.getLocalizedString("UNNAMED"));
		      field.setDescr(LocalizedText.getLocalizedString("UNNAMED")); 
			}
			TreeItem newItem = addTreeSibling(item, field, ImageManager.imgField16);
			selectedTree.setSelection(new TreeItem[] {newItem});
			showTreeItem(false);
		} else if (item.getData() instanceof Field) { // just create a sibling field
			TreeItem parentItem = item.getParentItem();
			if (parentItem != null && parentItem.getData() instanceof Record){
				// add a sibling with parent items
				String newFieldName = createNewFieldName(parentItem);
				field.setMapName(newFieldName);
				field.setDescr(newFieldName); 
				field.setParentRecord(((Record) parentItem.getData()));
				field.setRecordType(((Record) parentItem.getData()).getName());
			} else {
				// add a sibling with no parent items
				field.setMapName(LocalizedText.getLocalizedString("UNNAMED"));
				field.setDescr(LocalizedText.getLocalizedString("UNNAMED")); 
			}
			// HL7 fields made this way start with data type ST.
			if (isHL7()) {
				field.setHl7DataType("ST");
			}
			TreeItem newItem = addTreeSibling(item, field, ImageManager.imgField16);
			selectedTree.setSelection(new TreeItem[] {newItem});
			showTreeItem(false);
		}
	}


    /**
   * Creates a new FieldGroup.
   */
  public static void createNewFieldGroup() {
    ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    InboundSash inboundSash = (InboundSash) currentSash;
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
      box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_REC_TO_ADD_FLD_TO"));
      box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
      box.open();
      return;
    }
    TreeItem item = items[0];
    // Placement follows the selection: after a field, first inside a record, and for a selected
    // field group by data type: EDI beside it, NCPDP first inside it, others inside while the
    // lineage holds fewer than two groups, else beside it at Utils.getSelectedTreeIndex.
    FieldGroup fieldGroup = new FieldGroup();
    if (item.getData() instanceof String) {
      MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      box.setMessage(LocalizedText.getLocalizedString("BOX_CANNOT_PLACE_FLD_GRP_HERE_MUST_BE_ADDED_TO_REC"));
      box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
      box.open();
    } else if (item.getData() instanceof FieldGroup) {
      String newFieldName = createNewFieldGroupName(item);
      fieldGroup.setName(newFieldName);
      TreeItem newItem = null;
      // In EDI the new group is named among the selected group's siblings and placed right after
      // it.
      if (isEDI()) {
        TreeItem parentItem = item.getParentItem();
        if (parentItem != null && parentItem.getData() instanceof Record) {
          newFieldName = createNewFieldGroupName(parentItem);
          fieldGroup.setName(newFieldName);
          fieldGroup.setParentRecord((Record) parentItem.getData());
        } else {
          fieldGroup.setName(LocalizedText.getLocalizedString("UNNAMED"));
        }
        newItem = new TreeItem(item.getParentItem(), SWT.NULL, getNextIndex(item, item.getParentItem()));
      } else if (isNCPDP()) {
        newItem = new TreeItem(item, SWT.NULL, 0);
      } else {
        // Other types nest up to two levels; with two groups in the lineage the new one goes
        // beside the selection instead.
        if (Utils.getFieldGroupCountForLineage(item) < 2) {
          newItem = new TreeItem(item, SWT.NULL, 0);
        } else {
          newItem = new TreeItem(item.getParentItem(), SWT.NULL, Utils.getSelectedTreeIndex(selectedTree));
        }
      }
      newItem.setText(fieldGroup.toString());
      newItem.setData(fieldGroup);
      // The new group's parent record is set to the selected group.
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
    // Items directly in the body tree, such as the root, can't be deleted; header and trailer
    // items always can.
    if ((testForRoot.getParentItem() != null && (!isJSON() || !isTopLevelRecord(testForRoot)))
        || isHeader() || isTrailer())
    {
      String message = "";
      for (int i = 0; i < items.length; i++) {
        TreeItem item = items[i];
        // The confirmation lists each selected item by its data's text.
        message += "[" + item.getData() + "]\n";
      }
      CustomMessageBox3 box = new CustomMessageBox3(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO, ImageManager.imgMessageBoxInfoIcon32);
      box.setMessageCaption(LocalizedText.getLocalizedString("BOX_SURE_YOU_WANT_TO_DEL"));
      box.setMessage(message);
      box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
      int result = box.open();
      if (result == SWT.YES) {
        // Deleting the top-level header or trailer record also removes the matching record type
        // from the template header.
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
          // Each deletion returns the item to select next, which is passed to the following
          // deletion as its fallback.
          pItem = deleteCurrentItem(item, pItem);
        }
        if (selectedTree.getItemCount() > 0) {
          selectedTree.setSelection(new TreeItem[] {selectedTree.getParentItem()});
          // With no candidate, the first remaining item is selected.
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


  public static Tree getHeaderTree() {
    return ((InboundSash) Session.getAttribute("CURRENT_SASH")).headerTree;
  }

  public static Tree getBodyTree() {
    return ((InboundSash) Session.getAttribute("CURRENT_SASH")).bodyTree;
  }

  public static Tree getTrailerTree() {
    return ((InboundSash) Session.getAttribute("CURRENT_SASH")).trailerTree;
  }

  /** EDI allows one level of field groups: a field group nested in another is left out of the tree. */
  static void deleteSecondLevelFieldGroup(TreeItem[] items) {
    for (TreeItem item : items) {
      // Disposing a group also disposes its children, so the walk does not descend into it.
      if (item.getData() instanceof FieldGroup && Utils.getFieldGroupCountForLineage(item) > 1) {
        item.dispose();
      } else {
        deleteSecondLevelFieldGroup(item.getItems());
      }
    }
  }

  /**
   * True for a record placed directly in the tree, with no parent item.
   */
  static boolean isTopLevelRecord(TreeItem item) {
    return item.getParentItem() == null && item.getData() instanceof Record;
  }

  /**
   * An XML element or attribute field: a new one, or one made from a record (an element that
   * turned out to hold no children), keeping its attributes and name.
   */
  public static Field toXmlField(Record record, String name, boolean isAttribute) {
    // The record's attribute map is copied into a new HashMap, so later changes to the field's map
    // don't reach the record's.
    Field field = record == null ? new Field() : new Field(new HashMap(record.getAttribs()));
    if (record != null) field.setName(record.getName());
    if (name != null) {
      field.setFieldName(name);
      field.setElementName(name);
    }
    // ALPHA is the default field type when none is set.
    if (field.getFieldType() == null) field.setFieldType("ALPHA");
    field.setXML(true);
    field.setIsAttribute(isAttribute);
    return field;
  }

  /** An XML element record: a new one, or one made from a field that becomes repeating. */
  public static Record toXmlRecord(Field field, String name) {
    // Same map copy, from the field's template attributes.
    Record record = field == null ? new Record() : new Record(new HashMap(field.getTemplateAttribs()));
    if (field != null) record.setName(field.getName());
    if (name != null) record.setName(name);
    record.isXML = true;
    return record;
  }

  static Image getFieldGroupImage(FieldGroup fieldGroup) {
    return fieldGroup.isRepeatingField() ? ImageManager.imgFieldGroupLoop16 : ImageManager.imgFieldGroup16;
  }

  static Image getFieldImage(Field field) {
    return field.isRepeatingField() ? ImageManager.imgFieldLoop16 : ImageManager.imgField16;
  }

  /** How a compound record mapping joins its conditions, as the tree shows it. */
  static String getAndOrGuiText(Condition condition) {
    // E.g. AND gives ' [AND]'; a null operator gives ''.
    return condition.getChildOperator() == null ? "" : " [" + condition.getChildOperator() + "]";
  }

  /**
   * Removes the item from its tree (the template is rebuilt from the trees) and gives the item to
   * select next: the previous sibling, else the parent, else the item given.
   */
  static TreeItem deleteCurrentItem(TreeItem item, TreeItem pItem) {
    TreeItem parent = item.getParentItem();
    // A top-level item's siblings are the tree's own items.
    TreeItem[] siblings = parent != null ? parent.getItems() : item.getParent().getItems();
    int i = java.util.Arrays.asList(siblings).indexOf(item);
    // With siblings a, b, c: deleting b selects a; deleting a selects its parent or, at the top
    // level, the pItem carried from the previous deletion.
    TreeItem next = i > 0 ? siblings[i - 1] : parent != null ? parent : pItem;
    item.dispose();
    return next;
  }

  /**
   * @return selected tree
   */
  public static Tree getCurrentTree() {
    ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
    InboundSash inboundSash = (InboundSash) currentSash;
    TabFolder tabFolder = inboundSash.tabFolder;
    int i = tabFolder.getSelectionIndex();
    // Maps the selected tab to its tree: 0 header, 1 body, 2 trailer; any other index, e.g. -1
    // with no tab selected, gives null.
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
          // The early return only skips rebuilding for the same item; a new item is recorded
          // below.
          if (selectedRecordTreeItem != null && item == selectedRecordTreeItem) {
            return;
          }
        }
        selectedRecordTreeItem = item;
        // The placeholder item shown when no template is loaded has no detail screen.
        if (item.getText().equals(LocalizedText.getLocalizedString("TXT_NO_IN_TEM_SEL"))) {
          return;
        }
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;
        SashForm centerSash = inboundSash.centerSash;
        // The previous detail screen's controls are disposed before the new one is built.
        removeAllControls(centerSash);
        Object data = selectedRecordTreeItem.getData();
        // Dispatch order: body root, comment, database and Salesforce types, then field group
        // before record, since a field group is also a record.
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
        // Group-by properties are refreshed after each selection; root-element properties only for
        // XML and JSON.
        inboundSash.templatePropertiesScreen.populateGroupByProperties();
        if (isStreaming()) {
          inboundSash.templatePropertiesScreen.populateRootElementProperties();
        }
        centerSash.layout(true);
      } else {
        showHelpScreen();
      }
    } catch (Throwable t) {
      // Any failure, errors included, is shown in an ExceptionScreen instead of propagating to the
      // event loop.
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
    // The help page path is relative to the working directory:
    // ../docs/<RESOURCE_PATH>/Workbench/screens/inbound/index.html.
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
    // The caption shows the part after the last dot, e.g. 'html' for 'guide.html'; a name without
    // a dot is shown whole.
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
    // The document is opened from the selected group's inbound_templates folder under the account
    // root.
    String url = BridgeGateController.getInstance().getAccountRootDir() + "/" + acctGroupFolder + "/" + docName;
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
    // Enables the second item of the rule tree's menu; deleteSelectedRecordEditRule disables it
    // again once the tree is empty.
    condMenu.getItem(1).setEnabled(true);
    EditRule rule = new EditRule();
    rule.setRuleType("FIELD_RULE");
    // DataProvider's selected item must be the Record this screen shows.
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
    record.addRule(rule);
    // The rule is added first; an edit rule list that is still null is then replaced by an empty
    // list stored on the group.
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
    // The model list entry and the tree item are removed together, then the first remaining item
    // is selected.
    clauseFieldList.remove(field);
    item.dispose();
    if (dynamicClauseTree.getItemCount() > 0) {
      items = dynamicClauseTree.getItems();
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
    rules.remove(rule);
    item.dispose();
    // With no rules left, the second menu item is disabled again.
    if (fieldRuleTree.getItems().length <= 0) {
      Menu condMenu = fieldRuleTree.getMenu();
      condMenu.getItem(1).setEnabled(false);
    }
    screen.selectEditRule();
  }


	public static void deleteSelectedRecordFieldGroupEditRule() {
		RecordFieldGroupScreen screen = (RecordFieldGroupScreen) selectedItemScreen;
		Tree fieldRuleTree = screen.fieldRuleTree;
		TreeItem[] items = fieldRuleTree.getSelection();
		if (items.length == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText
					.getLocalizedString("BOX_SEL_SIT_FLD_RULE_TO_DEL"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
		}
		TreeItem item = items[0];
		EditRule rule = (EditRule) item.getData();
		FieldGroup record = (FieldGroup) DataProvider.getSelectedItem();
		deleteEditRuleInList(record, rule);
		item.dispose();
		if (fieldRuleTree.getItems().length <= 0) {
			Menu condMenu = fieldRuleTree.getMenu();
			condMenu.getItem(1).setEnabled(false);
		}
		screen.selectEditRule();
	}


	public static void deleteEditRuleInList(FieldGroup fieldGroup, EditRule rule) {
		// Removing a rule that is not in the list leaves it unchanged.
		ArrayList rules = fieldGroup.getEditRuleList();
		rules.remove(rule);
	}


	/**
	 * Adds an AND condition group holding two FIELD-level conditions named with the UNNAMED text
	 * plus 1 and 2, all tied to the record type and parent string of the RecordScreen. With no
	 * mapping selected it is appended at the top; beside a top-level selection it goes after it in
	 * the tree and is appended to the record's mappings; beside a nested selection it joins the
	 * parent group's list.
	 */
	public static void createNewCompoundRecordMapping() {
		RecordScreen screen = (RecordScreen) selectedItemScreen;
		Record record = screen.record;
		Tree recordMappingTree = screen.recordMappingTree;
		Menu condMenu = recordMappingTree.getMenu();
		// The fourth menu item is enabled here and disabled by deleteSelectedRecordMapping when
		// the tree empties.
		condMenu.getItem(3).setEnabled(true);
		Tree selectedTree = getCurrentTree();
		TreeItem[] items = selectedTree.getSelection();

		Condition c1 = new Condition();
		c1.setName(LocalizedText.getLocalizedString("COMP_COND"));
		c1.setChildOperator("AND");
		c1.setRecordType(screen.txtName.getText());
		c1.setParentString(screen.parentString);
		c1.setMapName("");
		c1.isConditionGroup = true;
		TreeItem item = null;

		items = recordMappingTree.getSelection();
		if (items.length == 0) {
			item = new TreeItem(recordMappingTree, SWT.NONE);
			item.setText(c1.toString() + getAndOrGuiText(c1));
			item.setData(c1);
			item.setImage(ImageManager.imgCompoundRecordMapping16);
			ArrayList conditions = record.getRecordMappingsForGUI();
			conditions.add(c1);
		} else {
			TreeItem selectedItem = items[0];
			if (selectedItem.getParentItem() == null) {
				item = new TreeItem(recordMappingTree, SWT.NONE,
						getNextIndex(selectedItem, recordMappingTree));
				item.setText(c1.toString() + getAndOrGuiText(c1));
				item.setData(c1);
				item.setImage(ImageManager.imgCompoundRecordMapping16);
				ArrayList conditions = record.getRecordMappingsForGUI();
				conditions.add(c1);
			} else {
				TreeItem parentItem = selectedItem.getParentItem();
				item = new TreeItem(parentItem, SWT.NONE,
						getNextIndex(selectedItem, parentItem));
				item.setText(c1.toString() + getAndOrGuiText(c1));
				item.setData(c1);
				item.setImage(ImageManager.imgCompoundRecordMapping16);
				Condition condition = (Condition) parentItem.getData();
				condition.getConditionList().add(c1);
			}
		}

		ArrayList condList = new ArrayList();
		Condition c2 = new Condition();
		c2.setName(LocalizedText.getLocalizedString("UNNAMED") + "1");
		c2.setRecordType(screen.txtName.getText());
		c2.setParentString(screen.parentString);
		c2.setLevel("FIELD");
		Condition c3 = new Condition();
		c3.setName(LocalizedText.getLocalizedString("UNNAMED") + "2");
		c3.setRecordType(screen.txtName.getText());
		c3.setParentString(screen.parentString);
		c3.setLevel("FIELD");

		condList.add(c2);
		condList.add(c3);
		// The group's list holds both children before their tree items are created.
		c1.setConditionList(condList);

		TreeItem item2 = new TreeItem(item, SWT.NONE);
		item2.setText(c2.toString());
		item2.setData(c2);
		item2.setImage(ImageManager.imgRecordMapping16);
		TreeItem item3 = new TreeItem(item, SWT.NONE);
		item3.setText(c3.toString());
		item3.setData(c3);
		item3.setImage(ImageManager.imgRecordMapping16);

		item.setExpanded(true);
		recordMappingTree.setSelection(new TreeItem[] { item });

		screen.setConditionTreeSelection();
	}


	public static void createNewDynamicClauseValue() {
		RecordDatabaseScreen screen = (RecordDatabaseScreen) selectedItemScreen;
		Tree dynamicClauseTree = screen.dynamicClauseTree;
		ArrayList clauseFieldList = screen.clauseFieldList;
		Field field = new Field();
		field.setArgName("UNNAMED");
		field.setFieldType("ALPHA");
		field.setArgType("IN");
		clauseFieldList.add(field);
		TreeItem item = new TreeItem(dynamicClauseTree, SWT.NONE);
		item.setData(field);
		item.setText("%UNNAMED%");
		item.setImage(ImageManager.imgCustomDBField16);
		dynamicClauseTree.setSelection(new TreeItem[] { item });
		screen.selectDynamicClauseValue();
	}


	public static void createNewSubQueryLink() {
		RecordDatabaseScreen screen = (RecordDatabaseScreen) selectedItemScreen;
		Tree subQueryTree = screen.subQueryTree;
		ArrayList queryLinks = screen.queryLinks;
		// The new link starts with an empty attribute map.
		QueryLink ql = new QueryLink(new HashMap());
		queryLinks.add(ql);
		TreeItem item = new TreeItem(subQueryTree, SWT.NONE);
		item.setData(ql);
		item.setText(ql.toString());
		item.setImage(ImageManager.imgCustomDBField16);
		subQueryTree.setSelection(new TreeItem[] { item });
		screen.selectSubQueryLink();
	}


	/**
	 * Adds a FIELD-level condition with compare EMPTY and the not flag set: into a selected group,
	 * taking its child operator; into the group holding a selected condition, taking that group's
	 * operator; or at the top, appended to the record's mappings.
	 */
	public static void createNewRecordMapping() {
		RecordScreen screen = (RecordScreen) selectedItemScreen;
		Record record = screen.record;
		Tree recordMappingTree = screen.recordMappingTree;
		Menu condMenu = recordMappingTree.getMenu();
		condMenu.getItem(3).setEnabled(true);
		Tree selectedTree = getCurrentTree();
		TreeItem[] items = selectedTree.getSelection();
		
		Condition c1 = new Condition();
		c1.setName(LocalizedText.getLocalizedString("UNNAMED"));
		c1.setRecordType(screen.txtName.getText());
		c1.setParentString(screen.parentString);
		c1.setLevel("FIELD");
		c1.setCompare("EMPTY");
		c1.setCompareActionNot(true);
		

		items = recordMappingTree.getSelection();
		if ((items != null) && (items.length > 0)) {
			TreeItem selectedItem = items[0];
			Condition selectedCondition = (Condition) selectedItem.getData();
			
			//check if selectedItem is Group, use as parent
			if (selectedCondition.isConditionGroup) {
				TreeItem item = new TreeItem(selectedItem, SWT.NONE);
				item.setText(c1.toString());
				item.setData(c1);
				item.setImage(ImageManager.imgRecordMapping16);
				recordMappingTree.setSelection(new TreeItem[] { item });
				c1.setOperator(selectedCondition.getChildOperator());
				selectedCondition.getConditionList().add(c1);
			} else {
			
				//check parent of selected item
				if (selectedItem.getParentItem() != null) {
					TreeItem parentItem = selectedItem.getParentItem();
					Condition parentCondition = (Condition) parentItem.getData();
					TreeItem item = new TreeItem(parentItem, SWT.NONE);
					item.setText(c1.toString());
					item.setData(c1);
					item.setImage(ImageManager.imgRecordMapping16);
					recordMappingTree.setSelection(new TreeItem[] { item });
					c1.setOperator(parentCondition.getChildOperator());
					parentCondition.getConditionList().add(c1);
				} else {
					TreeItem item = new TreeItem(recordMappingTree, SWT.NONE);
					item.setText(c1.toString());
					item.setData(c1);
					item.setImage(ImageManager.imgRecordMapping16);
					recordMappingTree.setSelection(new TreeItem[] { item });
					ArrayList conditions = record.getRecordMappingsForGUI();
					conditions.add(c1);
				}
			}
		} else {
			TreeItem item = new TreeItem(recordMappingTree, SWT.NONE);
			item.setText(c1.toString());
			item.setData(c1);
			item.setImage(ImageManager.imgRecordMapping16);
			recordMappingTree.setSelection(new TreeItem[] { item });
			ArrayList conditions = record.getRecordMappingsForGUI();
			conditions.add(c1);
		}
		screen.setConditionTreeSelection();
	}


	public static void deleteSelectedRecordMapping() {
		RecordScreen screen = (RecordScreen) selectedItemScreen;
		Record record = screen.record;
		Tree recordMappingTree = screen.recordMappingTree;
		TreeItem[] items = recordMappingTree.getSelection();
		if (items.length == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText
					.getLocalizedString("BOX_SEL_REC_MAPPING_TO_DEL"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
		}
		TreeItem item = items[0];
		Condition c1 = (Condition) item.getData();
		// A nested condition is removed from its group's list, a top-level one from the record's
		// mappings.
		if (item.getParentItem() != null) {
			TreeItem selectedParentItem = item.getParentItem();
			Condition parentCondition = (Condition) selectedParentItem
					.getData();
			parentCondition.getConditionList().remove(c1);
		} else {
			ArrayList conditions = record.getRecordMappingsForGUI();
			if (!conditions.isEmpty()) {
				conditions.remove(c1);
			}
		}
		item.dispose();
		if (recordMappingTree.getItems().length <= 0) {
			Menu condMenu = recordMappingTree.getMenu();
			condMenu.getItem(3).setEnabled(false);
		}
		screen.setConditionTreeSelection();
	}


	/**
	 * Rebuilds the template's body Record from the three trees and returns the template, or null
	 * when none is selected or a tree shows the no-template placeholder. Each record's field and
	 * record lists are reset and refilled from the tree items in tree order: the first header
	 * item, each record under the body root, then the first trailer item.
	 */
	public static InboundTemplateMaintenance reconstructInboundTemplateMaintenance() {
		ClientSashForm currentSash = (ClientSashForm) Session
				.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance) Session
				.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) {
			return null;
		} else {
			Map templateHeader = itMaint.getTemplateHeader();
			Record records = itMaint.getTempBody();
			records.setDataType(DataType.getDataType(DataProvider.getDataType()));
			// The top Record's lists are cleared before refilling, so items removed from the trees
			// drop out of the template.
			records.setRecordList(new ArrayList());
			records.setFieldList(new ArrayList());
			TreeItem[] headerItems = inboundSash.headerTree.getItems();
			if ((headerItems != null) && (headerItems.length > 0)) {
				TreeItem headerItem = headerItems[0];
				if (headerItem.getText().equals(LocalizedText.getLocalizedString("TXT_NO_IN_TEM_SEL"))) {
					return null;
				} else {
					if (headerItem.getData() instanceof Record) {
						Record record = (Record) headerItem.getData();
						record.setDataType(DataType.getDataType(DataProvider.getDataType()));
						record.setFieldList(new ArrayList());
						record.setRecordList(new ArrayList());
						// Top-level records get parent 'NONE', the same value
						// remapRecordConditions receives for the root.
						record.setParent("NONE");
						records.getRecordList().add(record);
						InboundController.reconstructInboundTemplateMaintenanceRecurse(itMaint, inboundSash.headerTree, record,
								headerItem);
						// The header record type is taken from the record now in the header tree.
						templateHeader.put("HEADER_RECORD_TYPE", record
								.getRecordType());
					}
				}
			}

			TreeItem[] bodyItems = inboundSash.bodyTree.getItems();
			if ((bodyItems != null) && (bodyItems.length > 0)) {
				TreeItem bodyItem = bodyItems[0];
				TreeItem[] children = bodyItem.getItems();
				int currentSortOrder = 0;
				for (int i = 0; i < children.length; i++) {
					TreeItem thisBodyItem = children[i];
					if (thisBodyItem.getData() instanceof Record) {
						Record record = (Record) thisBodyItem.getData();
						record.setDataType(DataType.getDataType(DataProvider
								.getDataType()));
						record.setFieldList(new ArrayList());
						record.setRecordList(new ArrayList());
						record.setParent("NONE");
						// Streaming top-level records are numbered 1, 2, 3 in tree order, which
						// getChildrenSorted reads when the tree is built again.
						if (InboundController.isStreaming()) {
							currentSortOrder++;
							record.setGuiXMLSortOrder(currentSortOrder);
						}
						records.getRecordList().add(record);
						InboundController.reconstructInboundTemplateMaintenanceRecurse(itMaint, inboundSash.bodyTree,
								record, thisBodyItem);
					}
				}
			}

			TreeItem[] trailerItems = inboundSash.trailerTree.getItems();
			if ((trailerItems != null) && (trailerItems.length > 0)) {
				TreeItem trailerItem = trailerItems[0];
				if (trailerItem.getText().equals(LocalizedText.getLocalizedString("TXT_NO_IN_TEM_SEL"))) {
					return null;
				}
				if (trailerItem.getData() instanceof Record) {
					Record record = (Record) trailerItem.getData();
					record.setDataType(DataType.getDataType(DataProvider
							.getDataType()));
					record.setFieldList(new ArrayList());
					record.setRecordList(new ArrayList());
					record.setParent("NONE");
					records.getRecordList().add(record);
					InboundController.reconstructInboundTemplateMaintenanceRecurse(itMaint,inboundSash.trailerTree,
							record, trailerItem);
					templateHeader.put("TRAILER_RECORD_TYPE", record
							.getRecordType());
				}
			}
			return itMaint;
		}
	}


	/**
	 * Copies one item's children into parentRecord: records and field groups with parent links and
	 * names, fields and comments into the field list. For XML and JSON all children share one
	 * counter, so [field, record, comment] get sort orders 1, 2, 3.
	 */
	private static void reconstructInboundTemplateMaintenanceRecurse(
			InboundTemplateMaintenance itMaint, Tree tree,
			Record parentRecord, TreeItem parentItem) {
		TreeItem[] children = parentItem.getItems();
		int currentSortOrder = 0;
		for (int i = 0; i < children.length; i++) {
			TreeItem childNode = children[i];
			if (childNode.getData() instanceof Record) {
				Record childRecord = (Record) childNode.getData();
				childRecord.setDataType(DataType.getDataType(DataProvider
						.getDataType()));
				childRecord.setFieldList(new ArrayList());
				childRecord.setRecordList(new ArrayList());
				// The parent name comes from the parent item's data text with surrounding angle
				// brackets removed: '<Order>' gives 'Order'.
				String parentName = parentItem.getData().toString();
				if (parentName.startsWith("<") && parentName.endsWith(">")) {
					parentName = parentName.substring(1, parentName
							.lastIndexOf(">"));
				}
				childRecord.setParentRecord(parentRecord);
				childRecord.setParent(parentName);
				// Field groups go into the field list with the fields, plain records into the
				// record list.
				if (childRecord instanceof FieldGroup) {
					parentRecord.getFieldList().add(childRecord);
				} else {
					parentRecord.getRecordList().add(childRecord);
				}

				if (InboundController.isStreaming()) {
					currentSortOrder++;
					childRecord.setGuiXMLSortOrder(currentSortOrder);
				}

				InboundController.reconstructInboundTemplateMaintenanceRecurse(itMaint, tree, childRecord,
						childNode);
			} else if (childNode.getData() instanceof CommentItem) {
				CommentItem comment = (CommentItem) childNode.getData();
				if (InboundController.isStreaming()) {
					currentSortOrder++;
					comment.setGuiXMLSortOrder(currentSortOrder);
				}
				parentRecord.getFieldList().add(comment);
			} else if (childNode.getData() instanceof Field) {
				Field fld = (Field) childNode.getData();
				if (InboundController.isStreaming()) {
					currentSortOrder++;
					fld.setGuiXMLSortOrder(currentSortOrder);
				}
				parentRecord.getFieldList().add(fld);
			}
		}
	}


	/**
	 * The group of the selected navigator item: its own text for a group, its parent's for a
	 * template or document, '' with no selection.
	 */
	public static String getSelectedWorkflowGroupName() {
		String retVal = "";
		ClientSashForm currentSash = (ClientSashForm) Session
				.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree inboundTree = inboundSash.workflowNavigatorTree;
		TreeItem[] items = inboundTree.getSelection();
		if ((items != null) && (items.length > 0)) {
			TreeItem item = items[0];
			if (item.getParentItem() == null) {
				retVal = item.getText();
			} else {
				TreeItem parentItem = item.getParentItem();
				retVal = parentItem.getText();
			}
		}
		return retVal;
	}


	/**
	 * null when a group is selected, '' when nothing is.
	 */
	public static String getSelectedInboundTemplateName() {
		String retVal = "";
		ClientSashForm currentSash = (ClientSashForm) Session
				.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree inboundTree = inboundSash.workflowNavigatorTree;
		TreeItem[] items = inboundTree.getSelection();
		if ((items != null) && (items.length > 0)) {
			TreeItem item = items[0];
			if (item.getParentItem() == null) {
				retVal = null;
			} else {
				retVal = item.getText();
			}
		}
		return retVal;
	}


	/**
	 * Requires a navigator selection; items[0] throws on an empty one.
	 */
	public static String getInboundTemplateName() {
		ClientSashForm currentSash = (ClientSashForm) Session
				.getAttribute("CURRENT_SASH");
		InboundSash inboundSash = (InboundSash) currentSash;
		Tree inboundTree = inboundSash.workflowNavigatorTree;
		TreeItem[] items = inboundTree.getSelection();
		TreeItem item = items[0];
		return item.getText();
	}


	/**
	 * E.g. [a, b] becomes [SELECT text, a, b] and [] becomes [EMPTY_COMBO text]; entries are added
	 * to the list DataProvider returned.
	 */
	public static String[] getMapNameComboValues(String recType) {
		ArrayList mapList = new ArrayList();
		mapList = DataProvider.getAttributeNamesForRecordType(recType);
		if (mapList.isEmpty()) {
			mapList.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
		} else if (mapList.size() >= 1) {
			mapList.add(0, LocalizedText.getLocalizedString("SELECT"));
		}
		return (String[]) mapList.toArray(new String[0]);
	}


	/**
	 * Clears the detail screen reference, then has Session load the template at the navigator's
	 * group and name.
	 */
	public static void loadSelectedTemplate() {
		selectedItemScreen = null;
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		Session.getInboundTemplate(accountName + "/"
				+ getSelectedWorkflowGroupName() + "/"
				+ "inbound_templates", getInboundTemplateName() + ".xml", 1);
	}


	/**
	 * Handles a navigator selection change. The trees are written back first, into the template
	 * the session still holds; then a group or empty selection clears the panes, a template is
	 * loaded and shown, and a document is opened. Errors go to an ExceptionScreen.
	 */
	public static void setWorkflowGroupNavigatorSelection() {
		try {
			InboundController.reconstructInboundTemplateMaintenance();
			ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
			InboundSash inboundSash = (InboundSash) currentSash;
			Tree inboundTree = inboundSash.workflowNavigatorTree;
			TreeItem[] items = inboundTree.getSelection();
			if ((items.length == 0) || ("inbound_templates".equals(items[0].getData()))) {
				InboundController.selectDirectory();
			} else if ("TEMPLATE".equals(items[0].getData())) {
				InboundController.selectTemplate();
			} else {
				InboundController.selectDocument(items[0].getText());
			}
		} catch (Throwable t) {
			new ExceptionScreen(t);
		}
	}


	private static void copyItemRecurse(TreeItem parentItem) {
		TreeItem[] items = parentItem.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem item = items[i];
			if (item.getData() instanceof FieldGroup) {
				if (item.getItemCount() > 0) {
					copyItemRecurse(item);
				}
			} else if (item.getData() instanceof Record) {
				if (item.getItemCount() > 0) {
					copyItemRecurse(item);
				}
			}
		}
	}


	public static void copyItem() {
		try {
			Tree selectedTree = InboundController.getCurrentTree();
			TreeItem[] items = selectedTree.getSelection();
			if (items.length > 0) {
				// Utils.removeChildItems filters the selection before the holders are built.
				items = Utils.removeChildItems(items);
				ArrayList itemList = new ArrayList();
				for (int i = 0; i < items.length; i++) {
					TreeItem item = items[i];
					if (item.getData() instanceof FieldGroup) {
						if (item.getItemCount() > 0) {
							copyItemRecurse(item);
						}
					} else if (item.getData() instanceof Record) {
						if (item.getItemCount() > 0) {
							copyItemRecurse(item);
						}
					}
					// Each selected item is kept as a TreeItemHolder in INBOUND_CLIPBOARD, with
					// the source tag COPY that pasteItem requires.
					TreeItemHolder itemHolder = new TreeItemHolder(item, true);
					itemList.add(itemHolder);
				}
				Session
						.setAttribute("INBOUND_CLIPBOARD", itemList);
				Session.setAttribute(
						"INBOUND_SOURCE_TO_PASTE_FROM", "COPY");
			}
		} catch (Throwable t) {
			new ExceptionScreen(t);
		}
		// The outbound clipboard keys are cleared whether or not the copy succeeded.
		Session.setAttribute(
				"OUTBOUND_SOURCE_TO_PASTE_FROM", null);
		Session.setAttribute("OUTBOUND_CLIPBOARD", null);
	}


    /**
     * For each nested record of a pasted copy: links it to its parent record and replaces its
     * record mappings with clones whose record type, and that of their direct sub-conditions, is
     * the record's own. Field groups are only walked through.
     */
    private static void pasteItemRecurse(TreeItemHolder parentItemHolder) {
        for (int i = 0; i < parentItemHolder.getChildren().size(); i++) {
            TreeItemHolder itemHolder = (TreeItemHolder) parentItemHolder.getChildren().get(i);
            if (itemHolder.getData() instanceof FieldGroup) {
                if (itemHolder.getChildren().size() > 0) {
                    pasteItemRecurse(itemHolder);
                }
            } else if (itemHolder.getData() instanceof Record) {
                Record newRecord = (Record) itemHolder.getData();

                if (parentItemHolder.getData() instanceof Record) {
                    newRecord.setParentRecord((Record) parentItemHolder.getData());
                }

                ArrayList oldMappings = newRecord.getRecordMappingsForGUI();
                ArrayList newMappings = new ArrayList();
                for (int j = 0; j < oldMappings.size(); j++) {
                    Condition oldCond = (Condition) oldMappings.get(j);
                    Condition newCond = (Condition) oldCond.clone();
                    newCond.setRecordType(newRecord.getRecordType());

                    if (!newCond.getConditionList().isEmpty()) {
                        Iterator iter = newCond.getConditionList().iterator();
                        while (iter.hasNext()) {
                            Condition innerCond = (Condition) iter.next();
                            innerCond.setRecordType(newRecord.getRecordType());
                        }
                    }
                    newMappings.add(newCond);
                }
                newRecord.setRecordMappingsForGUI(newMappings);

                if (itemHolder.getChildren().size() > 0) {
                    pasteItemRecurse(itemHolder);
                }
            }
        }

    }


    /**
     * Pastes each clipboard entry at the current selection of the current tab. Entries become
     * fresh holders through Session.createTreeItemHolder and get names prefixed with the localized
     * FRG_COPY_OF_ text, cloned mappings and, on the header tab, non-repeating fields.
     */
    public static void pasteItem() {
        try {
            Tree selectedTree = getCurrentTree();
            String SOURCE_TO_PASTE_FROM = (String) Session.getAttribute("INBOUND_SOURCE_TO_PASTE_FROM");
            if (SOURCE_TO_PASTE_FROM == null || SOURCE_TO_PASTE_FROM.length() == 0) {
                return;
            }

            ArrayList clipboardItems = (ArrayList) Session.getAttribute("INBOUND_CLIPBOARD");
            if (clipboardItems == null) {
                return;
            }

            for (int i = 0; i < clipboardItems.size(); i++) {
                TreeItemHolder clipboardItem = (TreeItemHolder) clipboardItems.get(i);

                // The selection is read again for each entry, and each insert selects what it
                // placed, so the second entry is placed relative to the first.
                TreeItem target[] = selectedTree.getSelection();
                if (target.length == 0) {
                    // With no selection the first item is selected and used; an empty tree leaves
                    // target empty.
                    if (selectedTree.getItems() != null && selectedTree.getItems().length > 0) {
                        selectedTree.setSelection(selectedTree.getItem(0));
                        target = selectedTree.getSelection();
                    }
                }

                // EDI: the target's lineage plus the groups in the entry may hold at most one
                // group, and a plain record counts as zero. A refusal stops the rest of the paste.
                if (isEDI()) {
                    int currentFGCount = 0;
                    int proposedFGCount = 0;

                    if (target.length > 0) {
                        currentFGCount = Utils.getFieldGroupCountForLineage(target[0]);
                    }

                    proposedFGCount = Utils.getFieldGroupCountForChildren(clipboardItem);

                    if (clipboardItem.getData() instanceof Record) {
                        if (!(clipboardItem.getData() instanceof FieldGroup)) {
                            proposedFGCount = 0;
                        }
                    }

                    if (currentFGCount + proposedFGCount > 1) {
                        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                        box.setMessage(LocalizedText.getLocalizedString("BOX_FIELD_GROUPS_LIMIT_OF_ONE"));
                        box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                        box.open();
                        return;
                    }
                }

                // Empty tree: entries go through the target-less insert, which takes only records.
                if (target.length == 0) {
                    try {
                        if (SOURCE_TO_PASTE_FROM.equals("COPY")) {
                            TreeItemHolder itemHolder = Session.createTreeItemHolder(clipboardItem, true, isXML(), Session.INBOUND);
                            if (itemHolder.getData() instanceof FieldGroup) {
                                FieldGroup newFieldGroup = (FieldGroup) itemHolder.getData();

                                // On the header tab a field group is flattened: its fields and
                                // comments are inserted one by one and the group itself is
                                // skipped.
                                if (isHeader()) {
                                    for (int j = 0; j < newFieldGroup.getFieldList().size(); j++) {
                                        Object obj = newFieldGroup.getFieldList().get(j);
                                        if (obj instanceof Field) {
                                            TreeItemHolder newTIH = new TreeItemHolder();
                                            newTIH.setData(obj);
                                            insertTreeItemFromAction(selectedTree, newTIH);
                                        } else if (obj instanceof CommentItem) {
                                            TreeItemHolder newTIH = new TreeItemHolder();
                                            newTIH.setData(obj);
                                            insertTreeItemFromAction(selectedTree, newTIH);
                                        }
                                    }
                                    continue;
                                } else {
                                    newFieldGroup.setName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newFieldGroup.getName());
                                    if (itemHolder.getChildren().size() > 0) {
                                        pasteItemRecurse(itemHolder);
                                    }
                                }
                            } else if (itemHolder.getData() instanceof Record) {
                                Record newRecord = (Record) itemHolder.getData();
                                // A record pasted into an empty tree is top-level, so it drops its
                                // parent link.
                                newRecord.setParentRecord(null);

                                newRecord.setName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newRecord.getName());
                                ArrayList oldMappings = newRecord.getRecordMappingsForGUI();
                                ArrayList newMappings = new ArrayList();
                                for (int j = 0; j < oldMappings.size(); j++) {
                                    Condition oldCond = (Condition) oldMappings.get(j);
                                    Condition newCond = (Condition) oldCond.clone();
                                    newCond.setRecordType(newRecord.getRecordType());

                                    if (!newCond.getConditionList().isEmpty()) {
                                        Iterator iter = newCond.getConditionList().iterator();
                                        while (iter.hasNext()) {
                                            Condition innerCond = (Condition) iter.next();
                                            innerCond.setRecordType(newRecord.getRecordType());
                                        }
                                    }
                                    newMappings.add(newCond);
                                }
                                newRecord.setRecordMappingsForGUI(newMappings);
                                if (itemHolder.getChildren().size() > 0) {
                                    pasteItemRecurse(itemHolder);
                                }
                            } else if (itemHolder.getData() instanceof Field) {
                                Field newField = (Field) itemHolder.getData();
                                newField.setMapName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newField.getMapName());
                                if (isHeader()) {
                                    newField.setRepeatingField(false);
                                }
                            }

                            insertTreeItemFromAction(selectedTree, itemHolder);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Entries are pasted relative to the selected item.
                    TreeItem parentNode = target[0];

                    try {
                        if (SOURCE_TO_PASTE_FROM.equals("COPY")) {
                            TreeItemHolder itemHolder = Session.createTreeItemHolder(clipboardItem, true, isXML(), Session.INBOUND);
                            if (itemHolder.getData() instanceof FieldGroup) {
                                FieldGroup newFieldGroup = (FieldGroup) itemHolder.getData();

                                if (isHeader()) {
                                    System.out.println("header size =:" + newFieldGroup.getFieldList().size());
                                    for (int j = 0; j < newFieldGroup.getFieldList().size(); j++) {
                                        Object obj = newFieldGroup.getFieldList().get(j);
                                        if (obj instanceof Field) {
                                            TreeItemHolder newTIH = new TreeItemHolder();
                                            newTIH.setData(obj);
                                            // 999 is neither YES nor NO, so the insert routine may
                                            // ask inside or after.
                                            insertTreeItemFromAction(selectedTree, newTIH, parentNode, 999);
                                        } else if (obj instanceof CommentItem) {
                                            TreeItemHolder newTIH = new TreeItemHolder();
                                            newTIH.setData(obj);
                                            insertTreeItemFromAction(selectedTree, newTIH);
                                        }
                                    }
                                    continue;
                                } else {
                                    newFieldGroup.setName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newFieldGroup.getName());
                                    if (itemHolder.getChildren().size() > 0) {
                                        pasteItemRecurse(itemHolder);
                                    }
                                }

                            } else if (itemHolder.getData() instanceof Record) {
                                Record newRecord = (Record) itemHolder.getData();
                                if (parentNode.getData() instanceof Record) {
                                    newRecord.setParentRecord((Record) parentNode.getData());
                                }

                                // Unique name among parentNode's direct children: prefix plus a
                                // space first, then prefix(1), prefix(2) and so on; with prefix C,
                                // existing 'C Rec' and 'C(1) Rec' give 'C(2) Rec'.
                                if (doesRecordNameExist(parentNode, (LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newRecord.getName()))) {
                                    int count = 1;
                                    while (doesRecordNameExist(parentNode, (LocalizedText.getLocalizedString("FRG_COPY_OF_") + "(" + count + ") " + newRecord.getName()))) {
                                        count++;
                                    }
                                    newRecord.setName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + "(" + count + ") " + newRecord.getName());
                                } else {
                                    newRecord.setName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newRecord.getName());
                                }

                                // Mappings are cloned from the clipboard's record, and each clone
                                // gets the new record's type.
                                Record oldRecord = (Record) clipboardItem.getData();
                                ArrayList oldMappings = oldRecord.getRecordMappingsForGUI();
                                ArrayList newMappings = new ArrayList();
                                for (int j = 0; j < oldMappings.size(); j++) {
                                    Condition oldCond = (Condition) oldMappings.get(j);
                                    Condition newCond = (Condition) oldCond.clone();
                                    newCond.setRecordType(newRecord.getRecordType());

                                    if (!newCond.getConditionList().isEmpty()) {
                                        Iterator iter = newCond.getConditionList().iterator();
                                        while (iter.hasNext()) {
                                            Condition innerCond = (Condition) iter.next();
                                            innerCond.setRecordType(newRecord.getRecordType());
                                        }
                                    }
                                    newMappings.add(newCond);
                                }
                                newRecord.setRecordMappingsForGUI(newMappings);

                                if (itemHolder.getChildren().size() > 0) {
                                    pasteItemRecurse(itemHolder);
                                }
                            } else if (itemHolder.getData() instanceof Field) {
                                Field newField = (Field) itemHolder.getData();
                                // A missing map name or description becomes the UNNAMED text
                                // instead of a prefixed null.
                                if (newField.getMapName() == null) {
                                    newField.setMapName(LocalizedText.getLocalizedString("UNNAMED"));
                                } else {
                                    newField.setMapName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newField.getMapName());
                                }

                                if (newField.getDescr() == null) {
                                    newField.setDescr(LocalizedText.getLocalizedString("UNNAMED"));
                                } else {
                                    newField.setDescr(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newField.getDescr());
                                }

                            	// XML attribute names get the same prefix, or the UNNAMED text
                            	// when missing.
                            	if(isXML()) {
                            		if(newField.getAttribName() == null) {
                                		newField.setAttribName(LocalizedText.getLocalizedString("UNNAMED"));
                                	}
                                	else {
                                		newField.setAttribName(LocalizedText.getLocalizedString("FRG_COPY_OF_") + " " + newField.getAttribName());
                                	}
                            	}



                                if (isHeader()) {
                                    newField.setRepeatingField(false);
                                }

                            }
                            // Every other entry goes through the four-argument insert, which
                            // dispatches on the target's data.
                            insertTreeItemFromAction(selectedTree, itemHolder, parentNode, 999);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // One refresh after all entries; it does nothing when the selection did not change.
            showTreeItem(false);
        } catch (Throwable t) {
            new ExceptionScreen(t);
        }
    }


    /**
     * Case-insensitive match among parentItem's direct children whose data is a Record, field
     * groups included.
     */
    private static boolean doesRecordNameExist(TreeItem parentItem, String recordName) {
        TreeItem[] items = parentItem.getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                TreeItem item = items[i];
                if (item.getData() instanceof Record) {
                    Record record = (Record) item.getData();
                    if (recordName.equalsIgnoreCase(record.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Index of the first child that isn't an attribute field, or the child count: [attr, attr,
     * element, attr] gives 2, [attr] gives 1. Inserting there keeps attributes ahead of elements.
     */
    private static int getFirstNonAttributeIndex(TreeItem parent) {
        TreeItem[] children = parent.getItems();
        for (int i = 0; i < children.length; i++) {
            if (!(children[i].getData() instanceof Field)) {
                return i;
            } else {
                TreeItem item = children[i];
                Field field = (Field) item.getData();
                if (!field.isAttribute()) {
                    return i;
                }
            }
        }
        return children.length;
    }


    /**
     * The dialog edits a StringBuffer, and its content once the NotesDialog constructor returns is
     * stored as the notes.
     */
    public static void processNotesAction() {
        try {

            StringBuffer notes = new StringBuffer(DataProvider.getNotesContent());

            new NotesDialog(notes, (String) Session.getAttribute("ACCOUNT_NAME"));

            DataProvider.setNotesContent(notes.toString());
        } catch (Throwable t) {
            new ExceptionScreen(t);
        }
    }


    /**
     * Loads the selected template before building its trees, since populateRecordTrees reads the
     * template from the session. Then enables the panels, fills the properties, closes any open
     * database connection, sets the encoding controls and selects the body root.
     */
    private static void selectTemplate() {

        //load the selected template and its record trees
        loadSelectedTemplate();
        populateRecordTrees();

        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;



        Utils.enableComposite(inboundSash.tempPropertiesTabFolder, true);
        Utils.enableComposite(inboundSash.recTreeViewForm, true);
        inboundSash.templatePropertiesScreen.restrictRights();

        loadTemplatePropertiesViewForm();

        try {
            // A connection left open from the previously shown template is closed and the button
            // gets its connect label back.
            if (inboundSash.templatePropertiesScreen.connection != null && !inboundSash.templatePropertiesScreen.connection.isClosed()) {
                inboundSash.templatePropertiesScreen.connection.close();
            }
            if (inboundSash.templatePropertiesScreen.btnConnect != null) {
                inboundSash.templatePropertiesScreen.btnConnect.setText(LocalizedText.getLocalizedString("BTN_CONNECT_TO_SEL_DB"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The manufacturer type controls are enabled only when ClientController's field-level
            // encoding override setting is 'TRUE' and this template's override checkbox is
            // selected; without the checkbox they stay disabled.
            if (inboundSash.templatePropertiesScreen.lblManufacturerType != null) {
                if (inboundSash.templatePropertiesScreen.btnCSVFL_OverrideEncodingAtFieldLevel != null) {
                    inboundSash.templatePropertiesScreen.lblManufacturerType.setEnabled("TRUE".equals(ClientController.getOverrideEncodingAtFieldLevel()) && inboundSash.templatePropertiesScreen.btnCSVFL_OverrideEncodingAtFieldLevel.getSelection());
                } else {
                    inboundSash.templatePropertiesScreen.lblManufacturerType.setEnabled(false);
                }
            }
            if (inboundSash.templatePropertiesScreen.cmbManufacturerType != null) {
                if (inboundSash.templatePropertiesScreen.btnCSVFL_OverrideEncodingAtFieldLevel != null) {
                    inboundSash.templatePropertiesScreen.cmbManufacturerType.setEnabled("TRUE".equals(ClientController.getOverrideEncodingAtFieldLevel()) && inboundSash.templatePropertiesScreen.btnCSVFL_OverrideEncodingAtFieldLevel.getSelection());
                } else {
                    inboundSash.templatePropertiesScreen.cmbManufacturerType.setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            inboundSash.inboundDescScreen.populateTemplateProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //show help screen
        showHelpScreen();

        // With automatic expansion on, the body tree opens one level.
        if (ClientController.getAutoExpandCollapseTrees()) {
            Utils.expandTreeOneLevel(inboundSash.bodyTree);
        }

        try {
            TreeItem items[] = inboundSash.bodyTree.getItems();
            if (items.length != 0) {
                // The body root is selected and expanded; its String data makes showTreeItem show
                // the help screen again.
                inboundSash.bodyTree.setSelection(items[0]);
                items[0].setExpanded(true);
                showTreeItem(true);
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Fills the template properties and selects the first properties tab.
     */
    private static void loadTemplatePropertiesViewForm() {
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;

        inboundSash.templatePropertiesScreen.populateTemplateProperties();
        inboundSash.tempPropertiesTabFolder.setSelection(0);
        inboundSash.leftSash.layout(true);
    }


    /**
     * Used for a group or empty selection: clears the current tab's tree, disables the panels,
     * shows help and clears the session template, so a later reconstructInboundTemplateMaintenance
     * returns null.
     */
    private static void selectDirectory() {
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;

        Tree tree = getCurrentTree();
        if (tree != null) {
            tree.removeAll();
        }

        Utils.enableComposite(inboundSash.tempPropertiesTabFolder, false);
        Utils.enableComposite(inboundSash.recTreeViewForm, false);
        inboundSash.templatePropertiesScreen.restrictRights();
        showHelpScreen();

        Session.setAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE", null);
    }


    /**
     * Same as selectDirectory, but the document is shown in the center pane.
     */
    private static void selectDocument(String docName) {
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;

        Tree tree = getCurrentTree();
        if (tree != null) {
            tree.removeAll();
        }

        Utils.enableComposite(inboundSash.tempPropertiesTabFolder, false);
        Utils.enableComposite(inboundSash.recTreeViewForm, false);
        inboundSash.templatePropertiesScreen.restrictRights();
        showDocumentScreen(docName);

        Session.setAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE", null);
    }


    /**
     * Closes any open database connection and clears the session's table lists, folds the trees
     * into the template, clears the session template, and saves the navigator selection and the
     * selected tree items' paths as preferences for restorePreferences.
     */
    public static void applyChanges() {
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        InboundSash inboundSash = (InboundSash) currentSash;

        Session.setAttribute(Session.INBOUND_TABLE_LIST, null);
        try {
            if (inboundSash.templatePropertiesScreen.connection != null && !inboundSash.templatePropertiesScreen.connection.isClosed()) {
                inboundSash.templatePropertiesScreen.connection.close();
            }
            Session.setAttribute("INBOUND_TABLES", null);
        } catch (Throwable t) {
            new ExceptionScreen(t);
        }

        reconstructInboundTemplateMaintenance();

        Session.setAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE", null);

        // Only template and document items store preferences; a selected group stores nothing.
        TreeItem[] items = inboundSash.workflowNavigatorTree.getSelection();
        if (items.length != 0) {
            TreeItem item = items[0];
            if ("TEMPLATE".equals(item.getData())) {
                String inboundTemplate = item.getText();
                TreeItem parentItem = item.getParentItem();

                Preferences prefs = Preferences.of("/bridgegate/client/4.0/InboundSash");
                prefs.put("INBOUND_TEMPLATE", inboundTemplate);
                prefs.put("WORKFLOW_GROUP", parentItem.getText());
                prefs.put("ACCOUNT", (String) Session.getAttribute("ACCOUNT_NAME"));

                items = inboundSash.headerTree.getSelection();
                if (items.length != 0) {
                    // Stored only when the tree has a selection; otherwise the earlier value
                    // stays.
                    prefs.put("HEADER_ITEM_LINEAGE", Utils.constructPathForTreeItem(items[0]));
                }

                items = inboundSash.bodyTree.getSelection();
                if (items.length != 0) {
                    prefs.put("BODY_ITEM_LINEAGE", Utils.constructPathForTreeItem(items[0]));
                }

                items = inboundSash.trailerTree.getSelection();
                if (items.length != 0) {
                    prefs.put("TRAILER_ITEM_LINEAGE", Utils.constructPathForTreeItem(items[0]));
                }

                System.out.println("HEADER_ITEM_LINEAGE: " + prefs.get("HEADER_ITEM_LINEAGE", null));
                System.out.println("BODY_ITEM_LINEAGE: " + prefs.get("BODY_ITEM_LINEAGE", null));
                System.out.println("TRAILER_ITEM_LINEAGE: " + prefs.get("TRAILER_ITEM_LINEAGE", null));
            } else if ("DOCUMENT".equals(item.getData())) {
                String inboundTemplate = item.getText();
                TreeItem parentItem = item.getParentItem();

                Preferences prefs = Preferences.of("/bridgegate/client/4.0/InboundSash");
                prefs.put("INBOUND_TEMPLATE", inboundTemplate);
                prefs.put("WORKFLOW_GROUP", parentItem.getText());
                prefs.put("ACCOUNT", (String) Session.getAttribute("ACCOUNT_NAME"));
            }
        }
    }


    public static boolean isValid() {

        return true;
    }


    /**
     * Points the record's mapping conditions at a new parent: EDI uses the record's simple parent
     * string, other types newParent. The record's parent name is set to newParent, each
     * condition's record type is refreshed, and nested conditions get the same parent string. A
     * record without conditions is left unchanged, parent name included.
     */
    private static void remapRecordConditions(Record sourceRecord, String newParent) {
        ArrayList myConditions = sourceRecord.getRecordMappingsForGUI();
        if (myConditions.size() > 0) {
            for (int i = 0; i < myConditions.size(); i++) {
                Condition c = (Condition) myConditions.get(i);
                if (isEDI()) {
                    String parentStr = sourceRecord.getParentStringSimple();
                    c.setParentString(parentStr);
                } else {
                    c.setParentString(newParent);
                }

                sourceRecord.setParent(newParent);
                c.setRecordType(sourceRecord.getRecordType());

                resetSubConditions(c, c.getParentString(), sourceRecord);
            }
        }
    }


    /**
     * A null list ends the walk; every nested level gets the parent string and the record type of
     * the top record.
     */
    private static void resetSubConditions(Condition c, String parentString, Record sourceRecord) {
        if (c.getConditionList() == null) {
            return;
        }

        for (Condition cond : c.getConditionList()) {
            cond.setParentString(parentString);
            cond.setRecordType(sourceRecord.getRecordType());
            resetSubConditions(cond, parentString, sourceRecord);
        }
    }
}
