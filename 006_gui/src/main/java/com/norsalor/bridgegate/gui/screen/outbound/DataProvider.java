package com.norsalor.bridgegate.gui.screen.outbound;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Data of the selected outbound template for its screens: the inbound template it depends on,
 * and the map names and source item types offered in mappings.
 */
public class DataProvider {
	/** The source items of the outbound and system source editors (OutboundDataSourceComposite, SystemConstantDataSourceComposite). */
	static final List<String> OUTBOUND_ITEMS = Arrays.asList("CUSTOM_DB_FIELD", "PLUGIN", "SEQUENCE", "VARIABLE", "VARIABLE_COLLECTION", "OUTBOUND_ITEM");
	static final List<String> SYSTEM_ITEMS = Arrays.asList("SYSTEM_DATA", "SESSION_DATA", "ACCOUNT_KEYS", "TRADING_PARTNER_KEYS", "LOOP_COUNT", "GLOBAL_SEGMENT_COUNT",
			"SEGMENT_COUNT", "STATUS_MESSAGES", "PROCESSING_ERRORS", "TRANSLATION_ERRORS", "VALIDATION_ERRORS", "SEG_VAL_ERR", "ELEM_VAL_ERR",
			"TRN_SET_VAL_ERR", "FNCT_GRP_VAL_ERR", "CONSTANT");

	/** The template whose map names the mapping lookups use, when not the selected one. */
	static OutboundTemplateMaintenance mapTemplate;

	public static InboundTemplateMaintenance getInboundDependency() {
		return getInboundDependency((OutboundTemplateMaintenance) Session.getAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE"));
	}

	/**
	 * The inbound template named by the header's DEPENDENCIES: a bare name lies in the template's
	 * own workflow group, else the value is "group/inbound_templates/name".
	 */
	public static InboundTemplateMaintenance getInboundDependency(OutboundTemplateMaintenance ot) {
		if (ot == null || ot.getTemplateHeader() == null) return null;
		String dep = (String) ot.getTemplateHeader().get("DEPENDENCIES");
		if (dep == null || dep.trim().length() == 0) return null;
		String account = (String) Session.getAttribute("ACCOUNT_NAME");
		String folder;
		if (dep.indexOf('/') == -1) {
			// The template's file name is split on "/" and element 1 is the group. For example,
			// "acme/orders/outbound_templates/x.xml" gives "orders".
			String group = ot.getFileName().split("/")[1];
			folder = account + "/" + group + "/inbound_templates";
		} else {
			// For example, "sales/inbound_templates/orders" gives the folder account +
			// "/sales/inbound_templates" and the name "orders".
			folder = account + "/" + dep.substring(0, dep.lastIndexOf('/'));
			dep = dep.substring(dep.lastIndexOf('/') + 1);
		}
		InboundTemplateMaintenance selected = (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		String file = dep.endsWith(".xml") ? dep : dep + ".xml";
		// The server copy is imported only when this folder and file are not yet in the save
		// cache. A failed import falls back to whatever is stored locally.
		if (Session.isLoggedIn() && !Session.saveCache.containsKey("INBOUND:" + folder + "/" + file)) {
			try {
				Session.importFromServer(folder + "/" + file);
			} catch (IOException e) {
				e.printStackTrace(); // the local copy, if any, is used
			}
		}
		InboundTemplateMaintenance it = Session.getInboundTemplate(folder, file, 1);
		// The previously selected inbound template is put back, so looking up the dependency
		// leaves the inbound screens' selection as it was.
		Session.setAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE", selected);
		return it;
	}

	static List<String> localized(List<String> keys) {
		List<String> list = new ArrayList<String>();
		for (String k : keys) list.add(LocalizedText.getLocalizedString(k, Locale.getDefault(), false));
		return list;
	}

	public static List<String> getLocalizedOutboundItemList() {
		return localized(OUTBOUND_ITEMS);
	}

	public static List<String> getLocalizedSystemItemList() {
		return localized(SYSTEM_ITEMS);
	}

	/** The map names of the selected template's fields of the given record type. */
	public static List<String> getMapNamesForRecordType(String recordType) {
		// Case-insensitive, so map names that differ only in case are listed once, in sorted
		// order.
		TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		OutboundTemplateMaintenance ot = mapTemplate != null ? mapTemplate : (OutboundTemplateMaintenance) Session.getAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE");
		if (ot != null) for (Loop loop : new Loop[] { ot.getHeaderLoop(), ot.getBody(), ot.getTrailerLoop() }) collect(loop, recordType, names);
		return new ArrayList<String>(names);
	}

	static void collect(Loop loop, String recordType, TreeSet<String> names) {
		if (loop == null) return;
		for (Object o : loop.getFieldList()) {
			// Nested loops are searched too, at any depth.
			if (o instanceof Loop) collect((Loop) o, recordType, names);
			else if (o instanceof Field && recordType.equals(((Field) o).getRecordType()) && ((Field) o).getMapName() != null) names.add(((Field) o).getMapName());
		}
	}
}
