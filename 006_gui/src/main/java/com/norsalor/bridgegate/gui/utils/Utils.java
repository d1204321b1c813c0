package com.norsalor.bridgegate.gui.utils;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.comp.TreeItemHolder;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIDocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIMessage;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DataTypes;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MessageTypes;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MsgStructIds;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Helpers of the client's screens: tree paths and lookups, help panes, names, and the account's
 * workflow groups and templates in the local account root.
 */
public class Utils {

	// ------------------------------------------------------------ trees

	/** The item's lineage as "root/child/item". */
	public static String constructPathForTreeItem(TreeItem item) {
		// Example: item C under B under A gives "A/B/C".
		String path = item.getText();
		for (TreeItem p = item.getParentItem(); p != null; p = p.getParentItem()) path = p.getText() + "/" + path;
		return path;
	}

	/**
	 * Compares case-insensitively and only among the given items, not their descendants. Returns
	 * the first match or null.
	 */
	public static TreeItem getTreeItemFromText(TreeItem[] items, String text) {
		for (TreeItem item : items) if (item.getText().equalsIgnoreCase(text)) return item;
		return null;
	}

	/** The child named text of the item named parentText. */
	public static TreeItem getTreeItemFromText(TreeItem[] items, String parentText, String text) {
		TreeItem parent = getTreeItemFromText(items, parentText);
		return parent == null ? null : getTreeItemFromText(parent.getItems(), text);
	}

	/** Index just after the selected item among its siblings. */
	public static int getSelectedTreeIndex(Tree tree) {
		// Needs a selection; with none, the array access throws. Example: the third sibling (index
		// 2) gives 3, the place to insert after it.
		TreeItem item = tree.getSelection()[0];
		TreeItem parent = item.getParentItem();
		return (parent == null ? tree.indexOf(item) : parent.indexOf(item)) + 1;
	}

	/** The items without those nested under another of the items. */
	public static TreeItem[] removeChildItems(TreeItem[] items) {
		// A list view of the input, so contains() checks against all the given items.
		java.util.List<TreeItem> all = Arrays.asList(items), kept = new ArrayList<TreeItem>();
		for (TreeItem item : items) {
			boolean nested = false;
			// Checks every ancestor, not only the direct parent. The kept items stay in input
			// order.
			for (TreeItem p = item.getParentItem(); p != null && !nested; p = p.getParentItem()) nested = all.contains(p);
			if (!nested) kept.add(item);
		}
		return kept.toArray(new TreeItem[0]);
	}

	public static void expandTreeOneLevel(Tree tree) {
		for (TreeItem item : tree.getItems()) item.setExpanded(true);
	}

	/** How many field groups stand above and at the item. */
	public static int getFieldGroupCountForLineage(TreeItem item) {
		int count = 0;
		// Counts the item itself as well as its ancestors.
		for (TreeItem i = item; i != null; i = i.getParentItem()) if (i.getData() instanceof FieldGroup) count++;
		return count;
	}

	/** The deepest nesting of field groups within the held item. */
	public static int getFieldGroupCountForChildren(TreeItemHolder holder) {
		int max = 0;
		// Example: a group holding a group that holds a field gives 2.
		for (Object child : holder.getChildren()) max = Math.max(max, getFieldGroupCountForChildren((TreeItemHolder) child));
		return max + (holder.getData() instanceof FieldGroup ? 1 : 0);
	}

	/** Records may be inserted under records, not under fields or field groups. */
	public static boolean isInsertRecordPermission(TreeItem item) {
		// With no item (nothing selected), a record may be inserted at the top.
		return item == null || item.getData() instanceof Record;
	}

	public static void enableComposite(Composite composite, boolean enabled) {
		// Only the descendants change; the composite itself keeps its state.
		for (Control c : composite.getChildren()) {
			c.setEnabled(enabled);
			if (c instanceof Composite) enableComposite((Composite) c, enabled);
		}
	}

	/** Arrow keys would change the combo's selection; they are swallowed. */
	public static void ignoreMouseWheel(KeyEvent event) {
		if (event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN) event.doit = false;
	}

	// ------------------------------------------------------------ help panes

	public static Browser createHelpScreen(SashForm sashForm, String page, String registryKey, boolean show) {
		// Resolved from the process's working directory, one level up.
		String url = new File(".").getAbsolutePath() + "/../docs/" + Session.getAttribute("RESOURCE_PATH") + page;
		Browser browser = Session.createHelpScreen(sashForm, url);
		browser.setVisible(show);
		return browser;
	}

	/** The help pane's share of the sash in percent, as the user left it. */
	public static int getHelpScreenPosition(String registryKey, String def) {
		try {
			return Integer.parseInt(Preferences.of(registryKey).get("HELP_POSITION", def));
		} catch (NumberFormatException e) {
			// def must itself be an integer, or this fallback throws.
			return Integer.parseInt(def);
		}
	}

	// ------------------------------------------------------------ names

	/** A file name may not be empty nor hold path or reserved characters. */
	public static boolean validateFileName(String name) {
		// Whitespace-only names are rejected. So is any of \ / : * ? " < > |.
		return name != null && name.trim().length() > 0 && !name.matches(".*[\\\\/:*?\"<>|].*");
	}

	public static boolean validateXMLElementName(String name) {
		// Must start with a letter or underscore. Names starting with "xml" in any case fail, e.g.
		// "XmlData".
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_.\\-]*") && !name.toLowerCase().startsWith("xml");
	}

	public static String removeLeadingNonLetters(String name) {
		int i = 0;
		while (i < name.length() && !Character.isLetter(name.charAt(i)) && name.charAt(i) != '_') i++;
		return name.substring(i);
	}

	/** Characters not allowed in an XML element name become underscores. */
	public static String fixXMLElementName(String name) {
		// Example: " 9 my field" gives "my_field".
		return removeLeadingNonLetters(name.trim()).replaceAll("[^A-Za-z0-9_.\\-]", "_");
	}

	/** A delimiter as the button shows it: control characters by name. */
	public static String populateDelimiterButton(String delimiter) {
		if (delimiter == null || delimiter.length() == 0) return "...";
		switch (delimiter) {
		case "\t": return "TAB";
		// The two-character escape "\n" is also shown as LF.
		case "\n": case "\\n": return "LF";
		case "\r\n": return "CRLF";
		case " ": return "SPACE";
		default: return delimiter;
		}
	}

	public static String getLocalizedRecordType(String type) {
		return type == null ? "" : LocalizedText.getLocalizedString("LBL_RECORD_TYPE_" + type, Locale.getDefault(), false);
	}

	public static String getLocalizedMapName(String name) {
		return name == null ? "" : LocalizedText.getLocalizedString(name, Locale.getDefault(), false);
	}

	/** The map name behind a localized one (the localized text itself when none matches). */
	public static String getCoreMapName(String localized) {
		return localized;
	}

	public static String getMapName(String type, String localized) {
		return getCoreMapName(localized);
	}

	public static Option<InboundTemplateMaintenance> inboundDependency(InboundTemplateMaintenance it) {
		// Null gives None, otherwise Some of the template.
		return it == null ? None.<InboundTemplateMaintenance>of() : Some.of(it);
	}

	// ------------------------------------------------------------ the account's files

	static File accountDir() {
		// The account root plus the session's ACCOUNT_NAME.
		return new File(BridgeGateController.getInstance().getAccountRootDir(), (String) Session.getAttribute("ACCOUNT_NAME"));
	}

	public static String[] getWorkflowGroupNamesForCombo() {
		List<String> names = new ArrayList<String>();
		File[] dirs = accountDir().listFiles(File::isDirectory);
		// Names are lower-cased. A missing account folder leaves only the placeholder.
		if (dirs != null) for (File d : dirs) names.add(d.getName().toLowerCase());
		names.sort(String.CASE_INSENSITIVE_ORDER);
		// The placeholder takes index 0, so real entries start at 1.
		names.add(0, "-- Select --");
		return names.toArray(new String[0]);
	}

	/** The templates (names without ".xml") of a workflow group's folder. */
	public static String[] getTemplateListForWorkflowGroup(String folder, String group) {
		List<String> names = new ArrayList<String>();
		File[] files = new File(new File(accountDir(), group), folder).listFiles();
		// ".xml" is matched in any case and its four characters are dropped. Example: "Orders.XML"
		// gives "Orders".
		if (files != null) for (File f : files) if (f.getName().toLowerCase().endsWith(".xml")) names.add(f.getName().substring(0, f.getName().length() - 4));
		names.sort(String.CASE_INSENSITIVE_ORDER);
		names.add(0, "-- Select --");
		return names.toArray(new String[0]);
	}

	/** The group's outbound templates as "group/name", the form the test screen splits its choice by. */
	public static String[] getSaticOutboundTemplates(String group) {
		String[] names = getTemplateListForWorkflowGroup("outbound_templates", group);
		// Starts at 1 to leave the placeholder unprefixed.
		for (int i = 1; i < names.length; i++) names[i] = group + "/" + names[i];
		return names;
	}

	/** The outbound templates ("group/name") of the group whose DEPENDENCIES name the inbound template. */
	public static String[] getDependentOutboundTemplates(String group, String inbound) {
		List<String> names = new ArrayList<String>();
		// The placeholder is iterated too. No file matches it, so its header is empty and it is
		// never added.
		for (String name : getTemplateListForWorkflowGroup("outbound_templates", group)) {
			Map header = getAllTemplateInfo(group, "outbound_templates", name + ".xml");
			Object dep = header.get("DEPENDENCIES");
			// Matches by case-insensitive substring, so "ord" also matches a dependency on
			// "orders".
			if (dep != null && dep.toString().toLowerCase().contains(inbound.toLowerCase())) names.add(group + "/" + name);
		}
		// Null rather than an empty array when no template depends on the inbound one.
		if (names.isEmpty()) return null;
		names.add(0, "-- Select --");
		return names.toArray(new String[0]);
	}

	/** The template's header values, read from its file. */
	public static Map getAllTemplateInfo(String group, String folder, String file) {
		// Templates are parsed by account-relative path, so the account name leads the path.
		String account = (String) Session.getAttribute("ACCOUNT_NAME");
		if ("inbound_templates".equals(folder)) {
			InboundTemplateMaintenance it = new InboundTemplateMaintenance();
			if (new File(new File(new File(accountDir(), group), folder), file).exists()) {
				it.parseTemplate(account + "/" + group + "/" + folder + "/" + file);
				return it.getTemplateHeader();
			}
		} else if (new File(new File(new File(accountDir(), group), folder), file).exists()) {
			return Session.getOutboundTemplate(account + "/" + group + "/" + folder, file, true).getTemplateHeader();
		}
		// An empty map when the file does not exist.
		return new HashMap();
	}

	/** The files (account-relative paths) of a workflow group, or of the whole account. */
	public static List<String> getAllDependentFiles(String group, String folder, boolean recursive) {
		List<String> files = new ArrayList<String>();
		// A null group means the whole account, and a null folder means the group's (or account's)
		// own folder.
		File root = group == null ? accountDir() : new File(accountDir(), group);
		collect(root, folder == null ? root : new File(root, folder), recursive, files);
		return files;
	}

	static void collect(File root, File dir, boolean recursive, List<String> files) {
		File[] list = dir.listFiles();
		// A missing or unreadable folder contributes nothing.
		if (list == null) return;
		for (File f : list) {
			if (f.isDirectory()) {
				if (recursive) collect(root, f, true, files);
			} else {
				// Paths are relative to the account folder even when a group was given, with '/'
				// as separator.
				files.add(accountDir().toPath().relativize(f.toPath()).toString().replace('\\', '/'));
			}
		}
	}

	// ------------------------------------------------------------ document repositories

	public static ArrayList retrieveDataTypeVersions(String dataType) {
		// Any data type other than "HL7" is looked up as EDI.
		return new ArrayList((java.util.Collection) ("HL7".equals(dataType) ? HL7DocRepFactory.getInstance().getReleases() : EDIDocRepFactory.getInstance().getReleases()));
	}

	static HL7DocRepAccessor hl7(String version) throws Exception {
		return (HL7DocRepAccessor) HL7DocRepFactory.getInstance().getDocRepository(version);
	}

	public static ArrayList retrieveHL7Segments(String version) throws Exception {
		return new ArrayList(hl7(version).getAllAvailSegmentsNoGroups());
	}

	public static List<HL7DataTypes> retrieveHL7DataTypes(String version) throws Exception {
		return hl7(version).getDataTypes();
	}

	public static ArrayList<HL7MessageTypes> retrieveMessageTypes(String standard, String version) throws Exception {
		return new ArrayList<HL7MessageTypes>(hl7(version).getMessageTypes());
	}

	public static ArrayList<HL7MsgStructIds> retrieveTriggerEvents(String standard, String version) throws Exception {
		return new ArrayList<HL7MsgStructIds>(hl7(version).getMessageStructures());
	}

	/** The transaction set ids of an EDI release. */
	public static String[] getEDITransSets(String version) {
		try {
			EDIDocRepAccessor edi = (EDIDocRepAccessor) EDIDocRepFactory.getInstance().getDocRepository(version);
			List<String> ids = new ArrayList<String>();
			for (EDIMessage m : edi.getMessages(version)) ids.add(m.getTrxSetID());
			return ids.toArray(new String[0]);
		} catch (Exception e) {
			// Any failure gives an empty list.
			e.printStackTrace();
			return new String[0];
		}
	}

	/**
	 * Fills a Property/Value table with the map's text values, sorted by key. With an onChange the
	 * values are edited in place (a click on the value) and each change is handed on as key and value.
	 */
	public static void fillProperties(Table table, Map map, BiConsumer<String, String> onChange) {
		table.removeAll();
		// The TreeMap sorts by key, so the keys must be mutually comparable. Only String values
		// are shown.
		if (map != null) for (Object o : new TreeMap<Object, Object>(map).entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getValue() instanceof String) new TableItem(table, SWT.NONE).setText(new String[] { "" + e.getKey(), (String) e.getValue() });
		}
		for (TableColumn c : table.getColumns()) c.pack();
		// Read at click time, so a later call swaps the handler without adding listeners. Null
		// makes the table read-only.
		table.setData("ON_CHANGE", onChange);
		// The editor and mouse listener are installed only once per table.
		if (table.getData("EDITOR") != null) return;
		TableEditor editor = new TableEditor(table);
		editor.grabHorizontal = true;
		table.setData("EDITOR", editor);
		table.addListener(SWT.MouseDown, e -> {
			BiConsumer<String, String> listener = (BiConsumer<String, String>) table.getData("ON_CHANGE");
			if (listener != null) for (TableItem item : table.getItems()) if (item.getBounds(1).contains(e.x, e.y)) {
				Text text = new Text(table, SWT.NONE);
				text.setText(item.getText(1));
				// Fires on every keystroke, so the handler gets each intermediate value.
				text.addListener(SWT.Modify, m -> {
					item.setText(1, text.getText());
					listener.accept(item.getText(0), text.getText());
				});
				// Losing focus or pressing Enter ends the edit; each click builds a fresh Text.
				text.addListener(SWT.FocusOut, f -> text.dispose());
				text.addListener(SWT.DefaultSelection, f -> text.dispose());
				editor.setEditor(text, item, 1);
				text.selectAll();
				text.setFocus();
			}
		});
	}
}
