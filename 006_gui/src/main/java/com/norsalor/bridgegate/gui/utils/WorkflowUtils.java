package com.norsalor.bridgegate.gui.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds in a workflow file (its XML) what the server must check before the file is sent: the
 * BridgeGate socket and web service adapters it listens with, the data connections it names, the
 * error handlers' outbound templates and Windows-style paths.
 */
public class WorkflowUtils {
	/**
	 * Matches start and empty tags whose attributes are all double-quoted. A tag with a
	 * single-quoted or unquoted attribute is not matched at all. Entities are not decoded.
	 */
	static final Pattern ELEMENT = Pattern.compile("<(\\w+)((?:\\s+[\\w:.-]+\\s*=\\s*\"[^\"]*\")*)\\s*/?>");
	static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");
	/**
	 * A double-quoted value starting with a drive letter and backslash, or with two backslashes.
	 * Example: "C:\in" or "\\host\share".
	 */
	static final Pattern WINDOWS_PATH = Pattern.compile("\"([A-Za-z]:\\\\[^\"]*|\\\\\\\\[^\"]+)\"");

	/** The attributes of each element of the XML, with the element name under "#". */
	static List<Map<String, String>> elements(String xml) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Matcher m = ELEMENT.matcher(xml == null ? "" : xml);
		while (m.find()) {
			Map<String, String> attrs = new HashMap<String, String>();
			attrs.put("#", m.group(1));
			Matcher a = ATTRIBUTE.matcher(m.group(2));
			while (a.find()) attrs.put(a.group(1), a.group(2));
			list.add(attrs);
		}
		return list;
	}

	static String get(Map<String, String> attrs, String key) {
		// A missing attribute gives "", so the joined results always keep all their '~' fields.
		return attrs.containsKey(key) ? attrs.get(key) : "";
	}

	/** "path~port~data connection account~data connection" of each BridgeGate socket listener. */
	public static List<String> discoverBGSocketAdapters(String path, String xml) {
		List<String> found = new ArrayList<String>();
		for (Map<String, String> e : elements(xml)) {
			if ("BridgeGateSocket".equalsIgnoreCase(e.get("ADAPTER_TYPE"))) {
				// Example: "wf.xml~5000~acct~conn".
				found.add(path + "~" + get(e, "PORT") + "~" + get(e, "PDC_ACCOUNT") + "~" + get(e, "PREDEFINED"));
			}
		}
		return found;
	}

	/** "path~service" of each BridgeGate web service the workflow offers. */
	public static List<String> discoverBGWebSvcAdapters(String path, String xml) {
		List<String> found = new ArrayList<String>();
		for (Map<String, String> e : elements(xml)) {
			if ("BridgeGateWebService".equalsIgnoreCase(e.get("ADAPTER_TYPE"))) found.add(path + "~" + get(e, "URL"));
		}
		return found;
	}

	/** The data connections (predefined adapter settings) the workflow's adapters name. */
	public static List<String> discoverPredefinedConnections(String xml) {
		List<String> found = new ArrayList<String>();
		for (Map<String, String> e : elements(xml)) {
			String name = e.get("PREDEFINED");
			// TRUE and FALSE are flag values, not connection names. Duplicates are kept.
			if (name != null && name.length() > 0 && !"FALSE".equalsIgnoreCase(name) && !"TRUE".equalsIgnoreCase(name)) found.add(name);
		}
		return found;
	}

	/** The outbound templates (location/name.xml) of the workflow's error handlers. */
	public static List<String> discoverErrorHandlerOBTs(String xml) {
		List<String> found = new ArrayList<String>();
		boolean inHandler = false;
		// Tracks whether an OUTBOUND tag lies between an opening and a closing ERROR_HANDLER. Any
		// closing tag ends the span, even a nested one.
		Matcher m = Pattern.compile("</?ERROR_HANDLER\\b|<OUTBOUND\\b[^>]*>").matcher(xml == null ? "" : xml);
		while (m.find()) {
			String tag = m.group();
			if (tag.startsWith("<ERROR_HANDLER")) inHandler = true;
			else if (tag.startsWith("</ERROR_HANDLER")) inHandler = false;
			else if (inHandler) {
				Map<String, String> attrs = elements(tag).isEmpty() ? new HashMap<String, String>() : elements(tag).get(0);
				String loc = attrs.get("TEMPLATE_LOCATION"), name = attrs.get("TEMPLATE");
				// Example: TEMPLATE_LOCATION="loc" and TEMPLATE="orders" give "loc/orders.xml". A
				// name already ending in .xml is left as is.
				if (name != null && name.length() > 0) found.add((loc != null && loc.length() > 0 ? loc + "/" : "") + (name.toLowerCase().endsWith(".xml") ? name : name + ".xml"));
			}
		}
		return found;
	}

	/** "path~value" of each attribute value that is a Windows path (drive letter or share). */
	public static List<String> discoverWindowsPaths(String path, String xml) {
		List<String> found = new ArrayList<String>();
		Matcher m = WINDOWS_PATH.matcher(xml == null ? "" : xml);
		while (m.find()) found.add(path + "~" + m.group(1));
		return found;
	}
}
