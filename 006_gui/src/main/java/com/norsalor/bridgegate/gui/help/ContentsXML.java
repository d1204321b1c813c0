/*
 * Parses the help contents XML into a tree of ContentsItem objects held by one shared instance.
 * load stores the file path and then builds or rebuilds that instance, while getInstance loads it
 * lazily from a path stored earlier. Parsing walks the DOM recursively, turns each ITEM element
 * into a ContentsItem nested under the nearest enclosing ITEM, and replaces %RESOURCE_PATH% in
 * resource paths with the session's resource path.
 */
package com.norsalor.bridgegate.gui.help;

import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.GeneralUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContentsXML {

	static ContentsXML instance;

	static String confXMLAbsolutePath;

	/**
	 * This is read once when the class initializes, so RESOURCE_PATH must be in the session before
	 * ContentsXML is first used, and later changes to it are not seen.
	 */
	static String locale = (String) Session.getAttribute("RESOURCE_PATH");
	public ArrayList items = new ArrayList();

	private ContentsXML() {
		loadConfXML();
	}

	public static void load(String path) {
		ContentsXML.confXMLAbsolutePath = path;
		if (instance == null) {
			instance = new ContentsXML();
		} else {
			instance.loadConfXML();
		}
	}

	public static ContentsXML getInstance() {
		if (instance == null) {
			if (ContentsXML.confXMLAbsolutePath != null) {
				ContentsXML.load(ContentsXML.confXMLAbsolutePath);
			} else {
				// With no stored path nothing can be loaded, and null is returned.
				System.out.println("Please call load() before attempting to getInstance for the first time.");
			}
		}

		return instance;
	}

	private void loadConfXML() {
		// The list is cleared first so that a reload replaces the previous entries rather than
		// adding to them.
		items.clear();

		System.out.println("Loading XML from " + confXMLAbsolutePath);

		try {
			loadDOMTree(DOM.parse(new File(confXMLAbsolutePath)), "Doc", null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("XML successfully loaded.");

	}

	public void loadDOMTree(Node node, String prevNodeName, ContentsItem parentItem) {

		int type = node.getNodeType();

		// Text, comment and other node types match no case and are skipped.
		switch (type) {

			case Node.DOCUMENT_NODE: {
				Node doc = ((Document) node).getDocumentElement();
				loadDOMTree(doc, node.getNodeName(), null);
				break;
			}
			case Node.ELEMENT_NODE: {

				ContentsItem item = null;

				// Non-ITEM elements create nothing and pass null to their children, so ITEMs
				// directly under them become top-level entries; for example Doc containing ITEM A,
				// which contains ITEM B, gives items [A] with B in A's list.
				if (node.getNodeName().equals("ITEM")) {
					item = getItemFromNode(node);

					if (parentItem == null) {
						items.add(item);
					} else {
						parentItem.getItems().add(item);
					}
				}

				NodeList children = node.getChildNodes();
				if (children != null) {
					int len = children.getLength();
					for (int i = 0; i < len; i++) {
						loadDOMTree(children.item(i), node.getNodeName(), item);
					}
				}

				break;

			}

		}

	}

	public ContentsItem getItemFromNode(Node nodeIn) {

		if (nodeIn == null) {
			return null;
		}

		NamedNodeMap attrs = nodeIn.getAttributes();

		if (attrs.getLength() > 0) {
			HashMap attribTable = new HashMap();

			for (int j = 0; j < attrs.getLength(); j++) {
				Node attr = attrs.item(j);
				attribTable.put(attr.getNodeName(), attr.getNodeValue());
			}

			String name = (String) attribTable.get("NAME");
			String localizedKey = (String) attribTable.get("LOCALIZED_KEY");
			String resourceType = (String) attribTable.get("RESOURCE_TYPE");
			String resourcePath = (String) attribTable.get("RESOURCE_PATH");
			// Any attribute missing from the element comes back as null from the map.
			resourcePath = GeneralUtil.replace(resourcePath, "%RESOURCE_PATH%", locale);

			return new ContentsItem(name, localizedKey, resourceType, resourcePath);

		}

		return null;

	}

	public ArrayList getItems() {
		return items;
	}

}
