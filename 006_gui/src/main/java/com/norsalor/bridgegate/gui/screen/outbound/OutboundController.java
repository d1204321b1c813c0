/*
 * Drives the outbound template screen through static state: the OutboundSash and the selected
 * template come from the Session, while the selected loop-tree item, the inbound tree and the
 * source form are kept in static fields. initOutboundSashData fills the navigator and reselects
 * the template remembered in preferences. Selecting a template fills the header, body and trailer
 * trees and shows the header's properties. Selecting a tree item shows its attributes and, when
 * the mapping panel from createMappingScreen exists, the field's source editor. Mapping choices,
 * from the inbound tree or a source editor, are written onto the selected field, and its
 * properties are shown again.
 */
package com.norsalor.bridgegate.gui.screen.outbound;

import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.ElseConditionWrapper;
import com.norsalor.bridgegate.gui.comp.TimeZoneBuilderDialog;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData.SourceType;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingDataGenerator;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound.OutboundDataSourceComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.system.SystemConstantDataSourceComposite;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The outbound template screen's actions: the navigator of the account's outbound templates (the
 * server's when signed in), loading the selected template into the loop trees, and showing and
 * editing the selected item's properties.
 */
public class OutboundController {
	/**
	 * The item selected in the active tab's loop tree; it can outlive its tree's contents, so
	 * readers check isDisposed before using it.
	 */
	public static TreeItem selectedRecordTreeItem;
	/**
	 * The folder under each workflow group that holds its outbound templates. Group items carry it
	 * as data and template items carry "TEMPLATE", which is how a selection tells them apart.
	 */
	static final String FOLDER = "outbound_templates";

	static OutboundSash sash() {
		return (OutboundSash) Session.getAttribute("CURRENT_SASH");
	}

	static OutboundTemplateMaintenance template() {
		return (OutboundTemplateMaintenance) Session.getAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE");
	}

	public static void initOutboundSashData() {
		// The navigator must be filled first, since the remembered group and template are found
		// among its items; if either no longer exists, nothing is selected and the trees stay
		// empty.
		populateWorkflowGroupNavigator();
		Preferences prefs = Preferences.of("/bridgegate/client/4.0/OutboundSash");
		String group = prefs.get("WORKFLOW_GROUP", null), name = prefs.get("OUTBOUND_TEMPLATE", null);
		for (TreeItem g : sash().workflowNavigatorTree.getItems()) {
			if (!g.getText().equals(group)) continue;
			for (TreeItem t : g.getItems()) if (t.getText().equals(name)) sash().workflowNavigatorTree.setSelection(t);
		}
		setWorkflowGroupNavigatorSelection();
	}

	/** The account's workflow groups and their outbound templates: the server's when signed in, else the local copy's. */
	public static void populateWorkflowGroupNavigator() {
		Tree tree = sash().workflowNavigatorTree;
		tree.removeAll();
		String account = (String) Session.getAttribute("ACCOUNT_NAME");
		try {
			// Groups are the account's directories; templates are the .xml files in each group's
			// outbound_templates folder.
			for (String group : Session.listFolder(account, "DIRECTORY")) {
				TreeItem g = new TreeItem(tree, SWT.NONE);
				g.setText(group);
				g.setImage(ImageManager.imgWorkflowGroup16);
				g.setData(FOLDER);
				for (String f : Session.listFolder(account + "/" + group + "/" + FOLDER, "xml")) {
					TreeItem t = new TreeItem(g, SWT.NONE);
					// Drops the four-character ".xml" suffix, so "orders.xml" shows as "orders";
					// loading appends it again.
					t.setText(f.substring(0, f.length() - 4));
					t.setImage(ImageManager.imgOutboundTemplate16);
					t.setData("TEMPLATE");
				}
			}
		} catch (Exception e) {
			// A failed listing leaves the groups listed so far in the tree.
			new ExceptionScreen(e);
		}
	}

	/** Loads the template selected in the navigator, or clears the trees for a group. */
	public static void setWorkflowGroupNavigatorSelection() {
		try {
			OutboundSash sash = sash();
			// Clearing mapTemplate makes map name lookups use the newly selected template again.
			DataProvider.mapTemplate = null;
			// All views are cleared before the selection is checked, so selecting a group or
			// nothing leaves them empty with no template selected.
			sash.headerTree.removeAll();
			sash.bodyTree.removeAll();
			sash.trailerTree.removeAll();
			sash.propertiesTable.removeAll();
			TreeItem[] items = sash.workflowNavigatorTree.getSelection();
			if (items.length == 0 || !"TEMPLATE".equals(items[0].getData())) {
				Session.setAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE", null);
				return;
			}
			// Template items always sit under a group item, so the parent gives the group name.
			String group = items[0].getParentItem().getText(), name = items[0].getText();
			String folder = Session.getAttribute("ACCOUNT_NAME") + "/" + group + "/" + FOLDER;
			// opened the first time: the server's copy replaces the local one
			if (Session.isLoggedIn() && !Session.saveCache.containsKey("OUTBOUND:" + folder + "/" + name + ".xml")) Session.importFromServer(folder + "/" + name + ".xml");
			OutboundTemplateMaintenance ot = Session.getOutboundTemplate(folder, name + ".xml", false);
			Session.setAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE", ot);
			// The group and template are remembered only once loading succeeded, for
			// initOutboundSashData to reselect next time.
			Preferences prefs = Preferences.of("/bridgegate/client/4.0/OutboundSash");
			prefs.put("WORKFLOW_GROUP", group);
			prefs.put("OUTBOUND_TEMPLATE", name);
			// Any of the three loops may be null; addLoop then adds nothing to that tree.
			addLoop(sash.headerTree, null, ot.getHeaderLoop());
			addLoop(sash.bodyTree, null, ot.getBody());
			addLoop(sash.trailerTree, null, ot.getTrailerLoop());
			loadTemplatePropertiesViewForm(false);
			// in mapping mode the inbound side is the newly selected template's dependency
			if ("DRAG_DROP".equals(Session.getAttribute("CURRENT_OUTBOUND_DISPLAY"))) createMappingScreen();
		} catch (Throwable t) {
			// Errors as well as exceptions are shown here rather than passed to the caller.
			new ExceptionScreen(t);
		}
	}

	static void addLoop(Tree tree, TreeItem parent, Loop loop) {
		if (loop != null) addItems(tree, parent, loop.getFieldList());
	}

	/** A condition shows its IF fields below it and, when it has an ELSE list, a sibling for the else fields. */
	static void addItems(Tree tree, TreeItem parent, List items) {
		for (Object o : items) {
			TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
			// Any item that is not a ConditionalFields must be a TemplateItem, or the cast fails.
			item.setText(o instanceof ConditionalFields ? "IF " + ((ConditionalFields) o).getCondition() : ((TemplateItem) o).getName());
			item.setData(o);
			item.setImage(o instanceof Loop || o instanceof ConditionalFields ? ImageManager.imgRecord16 : ImageManager.imgField16);
			if (o instanceof Loop) addLoop(tree, item, (Loop) o);
			if (!(o instanceof ConditionalFields)) continue;
			ConditionalFields cf = (ConditionalFields) o;
			addItems(tree, item, cf.getFieldList());
			// An ELSE entry is added only when the condition names an else list or has else
			// fields; with neither, the condition shows just its IF branch.
			if (cf.getElseFieldListName() == null && cf.getElseFieldList().isEmpty()) continue;
			ElseConditionWrapper wrapper = new ElseConditionWrapper();
			wrapper.setParentConditionalField(cf);
			// The ELSE item takes the IF item's parent, so it appears as its sibling directly
			// after the IF branch.
			TreeItem elseItem = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
			elseItem.setText("ELSE " + wrapper);
			elseItem.setData(wrapper);
			elseItem.setImage(ImageManager.imgRecord16);
			addItems(tree, elseItem, cf.getElseFieldList());
		}
	}

	/** With no item selected the properties are those of the template header, edited in place. */
	public static void loadTemplatePropertiesViewForm(boolean unused) {
		OutboundTemplateMaintenance ot = template();
		// Without a selected template, the table is filled from a null map and is not editable.
		showProperties(ot == null ? null : ot.getTemplateHeader(), ot != null);
	}

	public static void setTargetTreeItemSelection() {
		OutboundSash sash = sash();
		// Tab 0 is the header and tab 2 the trailer; any other index, including 1, is the body.
		Tree tree = sash.tabFolder.getSelectionIndex() == 0 ? sash.headerTree : sash.tabFolder.getSelectionIndex() == 2 ? sash.trailerTree : sash.bodyTree;
		selectedRecordTreeItem = tree.getSelection().length > 0 ? tree.getSelection()[0] : null;
		showFieldProperties();
	}

	/** Shows the selected loop's or field's attributes; a field's are edited in place (a loop is saved from its own members). */
	public static void showFieldProperties() {
		// A missing or disposed selection, as after another template was loaded, falls back to the
		// header properties.
		if (selectedRecordTreeItem == null || selectedRecordTreeItem.isDisposed()) {
			loadTemplatePropertiesViewForm(false);
			return;
		}
		Object data = selectedRecordTreeItem.getData();
		// A loop's attributes are shown read-only and a field's are editable; other items, such as
		// conditions and ELSE entries, get a null map.
		showProperties(data instanceof Loop ? ((Loop) data).getAttribMap() : data instanceof Field ? ((Field) data).getTemplateAttribs() : null, data instanceof Field);
		showMappingSource();
	}

	static Field selectedField() {
		Object data = selectedRecordTreeItem == null || selectedRecordTreeItem.isDisposed() ? null : selectedRecordTreeItem.getData();
		return data instanceof Field ? (Field) data : null;
	}

	/** The time zone builder on the selected field's time zone; the properties are shown anew when it closes. */
	static void editTimeZone() {
		Field field = selectedField();
		if (field == null) return;
		// A hidden Text on the properties table carries the current TIME_ZONE value into the
		// dialog, empty when that value is not a String. It is disposed as soon as the dialog's
		// constructor returns.
		Text zone = new Text(sash().propertiesTable, SWT.NONE);
		zone.setVisible(false);
		Object value = field.getTemplateAttribs().get("TIME_ZONE");
		zone.setText(value instanceof String ? (String) value : "");
		new TimeZoneBuilderDialog(zone, TimeZoneBuilderDialog.OUTBOUND_FIELD, field);
		zone.dispose();
		// Reshown from the field, so the table matches its attributes after the dialog.
		showFieldProperties();
	}

	/** An edited value goes straight into the template's map, which the save dialog writes and sends. */
	static void showProperties(Map map, boolean editable) {
		OutboundSash sash = sash();
		// The table is recreated when it does not exist yet or was disposed.
		if (sash.propertiesTable == null || sash.propertiesTable.isDisposed()) sash.createTemplatePropertiesViewForm();
		// When editable, each edit is put into the very map that was shown; otherwise no callback
		// is given.
		Utils.fillProperties(sash.propertiesTable, map, editable ? (key, value) -> map.put(key, value) : null);
	}

	/** The mapping view: the inbound dependency's records and fields, beside the source of the selected field. */
	public static void createMappingScreen() {
		OutboundSash sash = sash();
		// Any earlier panel is removed first, so repeated calls never stack panels.
		disposeMappingPanel();
		SashForm mapping = new SashForm(sash.triSashForm, SWT.HORIZONTAL);
		ViewForm vf = new ViewForm(mapping, SWT.BORDER);
		CLabel title = new CLabel(vf, SWT.NONE);
		title.setText("Inbound dependency");
		vf.setTopLeft(title);
		inboundTree = new Tree(vf, SWT.SINGLE);
		vf.setContent(inboundTree);
		InboundTemplateMaintenance it = DataProvider.getInboundDependency();
		// With no dependency or no body, the inbound tree stays empty.
		if (it != null && it.getTempBody() != null) addRecord(inboundTree, null, it.getTempBody());
		inboundTree.addListener(SWT.Selection, e -> mapFromInbound());
		// sourceForm must be set before showMappingSource, which returns at once without it.
		sourceForm = new ViewForm(mapping, SWT.BORDER);
		CLabel source = new CLabel(sourceForm, SWT.NONE);
		source.setText(LocalizedText.getLocalizedString("LBL_SOURCE_ITEM"));
		sourceForm.setTopLeft(source);
		showMappingSource();
		sash.triSashForm.layout(true);
	}

	static void addRecord(Tree tree, TreeItem parent, Record record) {
		// Depth-first: each record's fields are added as its children before its sub-records, so a
		// record A with fields f1 and f2 and a sub-record B lists f1, f2, B. The record passed in
		// is not shown itself, only its records.
		for (Object o : record.getRecordList()) {
			Record r = (Record) o;
			TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
			item.setText(r.getName());
			item.setData(r);
			item.setImage(ImageManager.imgRecord16);
			for (TemplateItem f : r.getFieldList()) {
				TreeItem fi = new TreeItem(item, SWT.NONE);
				fi.setText(f.getName());
				fi.setData(f);
				fi.setImage(ImageManager.imgField16);
			}
			addRecord(tree, item, r);
		}
	}

	/**
	 * These belong to the mapping panel and are disposed with it. The references remain, so users
	 * test isDisposed.
	 */
	static Tree inboundTree;
	static ViewForm sourceForm;
	/**
	 * The order of the kinds gives the combo indexes that showSourceEditor reads: 0 inbound, 1
	 * outbound, 2 system.
	 */
	static final List<String> SOURCE_KINDS = Arrays.asList("INBOUND", "OUTBOUND", "SYSTEM_DATA");

	/**
	 * The selected field's source as MappingDataGenerator finds it: an inbound record or field
	 * (selected in the inbound tree), or the editor of an outbound or system source, whose choices
	 * map the field.
	 */
	static void showMappingSource() {
		if (sourceForm == null || sourceForm.isDisposed()) return;
		// Only one source panel exists at a time: the old one is disposed before the new one is
		// set.
		if (sourceForm.getContent() != null) sourceForm.getContent().dispose();
		Composite panel = new Composite(sourceForm, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));
		sourceForm.setContent(panel);
		Field field = selectedField();
		if (field == null) {
			new Label(panel, SWT.WRAP).setText("Select an outbound field to map it.");
		} else {
			Option<MappingData> mapping = MappingDataGenerator.getMappingData(field);
			// An unmapped field, like an inbound one, selects index 0; a SYSTEM_DATA mapping
			// selects 2.
			SourceType type = mapping.isNone() ? SourceType.UNMAPPED : mapping.get().getSourceType();
			Combo kind = new Combo(panel, SWT.READ_ONLY);
			for (String k : SOURCE_KINDS) kind.add(LocalizedText.getLocalizedString(k));
			kind.select(type == SourceType.OUTBOUND_DATA ? 1 : type == SourceType.SYSTEM_DATA ? 2 : 0);
			Composite holder = new Composite(panel, SWT.NONE);
			holder.setLayoutData(new GridData(GridData.FILL_BOTH));
			holder.setLayout(new FillLayout());
			showSourceEditor(holder, field, kind.getSelectionIndex(), mapping);
			kind.addListener(SWT.Selection, e -> {
				for (Control c : holder.getChildren()) c.dispose();
				// Switching kind starts the new editor with no mapping instead of the field's
				// current one.
				showSourceEditor(holder, field, kind.getSelectionIndex(), None.<MappingData>of());
				holder.layout(true, true);
			});
		}
		sourceForm.layout(true, true);
	}

	static void showSourceEditor(Composite holder, Field field, int kind, Option<MappingData> mapping) {
		SourceMappingComposite<?> editor;
		if (kind == 1) {
			editor = new OutboundDataSourceComposite<OutboundMappingData>(holder, mapping.flatMap(Functions.to(OutboundMappingData.class)));
		} else if (kind == 2) {
			editor = new SystemConstantDataSourceComposite<SystemMappingData>(holder, mapping.flatMap(Functions.to(SystemMappingData.class)));
		} else {
			Option<InboundMappingData> inbound = mapping.flatMap(Functions.to(InboundMappingData.class));
			new Label(holder, SWT.WRAP).setText(inbound.isNone() ? "Select the inbound record or field that the field maps from."
					: "Mapped from " + field.getRecordType() + " / " + field.getMapName());
			// SWT's programmatic setSelection sends no Selection event, so highlighting the mapped
			// target does not rerun mapFromInbound.
			if (!inbound.isNone() && inboundTree != null && !inboundTree.isDisposed()) selectInTree(inboundTree.getItems(), inbound.get().getTarget());
			return;
		}
		// Every MappingData the editor reports is written onto the field, then the field's
		// properties are shown again.
		editor.addUpdateListener(m -> {
			for (MappingData data : m) data.map(field);
			showProperties(field.getTemplateAttribs(), true);
		});
	}

	/**
	 * A depth-first search by identity, so data must be the very object stored in a tree item, as
	 * addRecord stores it; the search stops at the first match.
	 */
	static boolean selectInTree(TreeItem[] items, Object data) {
		for (TreeItem item : items) {
			if (item.getData() == data) {
				item.getParent().setSelection(item);
				return true;
			}
			if (selectInTree(item.getItems(), data)) return true;
		}
		return false;
	}

	/** The inbound record or field selected in the mapping view becomes the selected field's source. */
	static void mapFromInbound() {
		Field field = selectedField();
		TreeItem[] items = inboundTree.getSelection();
		// Does nothing unless a live field and an inbound item are both selected.
		if (field == null || items.length == 0) return;
		new InboundMappingData((TemplateItem) items[0].getData()).map(field);
		showProperties(field.getTemplateAttribs(), true);
		// Rebuilding the source panel shows the new mapping as "Mapped from" the field's record
		// type and map name.
		showMappingSource();
	}

	public static void disposeMappingPanel() {
		OutboundSash sash = sash();
		// Child 0 is kept; every later child that is not a divider, such as the mapping panel, is
		// disposed.
		org.eclipse.swt.widgets.Control[] children = sash.triSashForm.getChildren();
		// the sash form's own dividers stay: it disposes them itself
		for (int i = 1; i < children.length; i++) if (!(children[i] instanceof org.eclipse.swt.widgets.Sash)) children[i].dispose();
		sash.setInoutMap(false);
	}

	/** Map name lookups are made in the given template until another template is selected. */
	public static void refreshCombinedMaps(OutboundTemplateMaintenance ot) {
		DataProvider.mapTemplate = ot;
	}

	/** The map names offered for a record type, e.g. "SESSION_DATA". */
	public static String[] getMapNameComboValues(String recordType) {
		// Names come sorted case-insensitively and without duplicates, gathered from the header,
		// body and trailer loops of mapTemplate, or else of the selected template.
		return DataProvider.getMapNamesForRecordType(recordType).toArray(new String[0]);
	}

	public static boolean isHL7() {
		OutboundTemplateMaintenance ot = template();
		// False when no template is selected; the file type must be exactly "HL7".
		return ot != null && "HL7".equals(ot.getFileType());
	}

	public static boolean isInboundDependencyXML() {
		// Each call resolves the dependency again, which may import it from the server when signed
		// in and not yet cached.
		InboundTemplateMaintenance it = DataProvider.getInboundDependency();
		return it != null && "XML".equals(it.getFileType());
	}

	/** Repeating fields are mapped in XML and JSON outbound templates. */
	public static boolean supportsRepeatingFields() {
		OutboundTemplateMaintenance ot = template();
		return ot != null && ("XML".equals(ot.getFileType()) || "JSON".equals(ot.getFileType()));
	}
}
