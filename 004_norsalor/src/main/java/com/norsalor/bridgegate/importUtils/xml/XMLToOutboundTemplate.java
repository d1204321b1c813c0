package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.xml.DOM;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds an outbound template from a sample XML document: each element that has attributes or
 * child elements becomes a loop inside its parent's, its attributes and text-only child elements
 * become fields. Repeated elements are described once.
 */
public class XMLToOutboundTemplate {

	private final Document doc;

	public XMLToOutboundTemplate(InputStream xml) throws BridgeGateException {
		try {
			doc = DOM.parse(xml);
		} catch (Exception e) {
			throw new BridgeGateException("Could not read the XML file: " + e.getMessage(), e);
		}
	}

	public String getRootName() {
		return name(doc.getDocumentElement());
	}

	/** The template for the document, from its element of that name (the root when not found). */
	public OutboundTemplateMaintenance createTemplate(String rootName) {
		Element root = find(doc.getDocumentElement(), rootName);
		OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
		otm.setTemplateHeader(TemplateHelper.buildTemplateHeaderMap(name(root), TemplateHelper.TEMPLATE_OUTBOUND, TemplateHelper.FILE_XML));
		// The top loop's parent is "NONE", matching the inbound root record.
		otm.setBody(loop(root, "NONE"));
		return otm;
	}

	private Loop loop(Element e, String parent) {
		String name = name(e);
		Loop l = TemplateHelper.createLoopElement(name, parent, TemplateHelper.TEMPLATE_OUTBOUND, TemplateHelper.FILE_XML);
		l.setType(name);
		l.setParentString(parent);
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			if (a.getNodeName().startsWith("xmlns")) continue;
			Field f = TemplateHelper.createFieldAttribute(a.getNodeName(), name, TemplateHelper.TEMPLATE_OUTBOUND, TemplateHelper.FILE_XML);
			f.setParentLoop(l);
			l.getFieldList().add(f);
		}
		Set<String> seen = new HashSet<String>();
		for (Element c : children(e)) {
			// Only the first child of each name is described, so later same-named siblings are
			// ignored even if their shape differs.
			if (!seen.add(name(c))) continue;
			if (isLeaf(c)) {
				Field f = TemplateHelper.createFieldElement(name(c), name, TemplateHelper.TEMPLATE_OUTBOUND, TemplateHelper.FILE_XML);
				f.setParentLoop(l);
				l.getFieldList().add(f);
			} else {
				Loop child = loop(c, name);
				child.setParentLoop(l);
				// Child loops and fields share one list, in the order their first occurrences
				// appear in the document.
				l.getFieldList().add(child);
			}
		}
		return l;
	}

	static String name(Element e) {
		// When the element has no local name, the qualified node name is used, prefix included.
		return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
	}

	static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = e.getChildNodes();
		// Text, comment and processing-instruction nodes are skipped; only element children count.
		for (int i = 0; i < nl.getLength(); i++) if (nl.item(i) instanceof Element) list.add((Element) nl.item(i));
		return list;
	}

	/** An element without attributes or child elements: a field. */
	static boolean isLeaf(Element e) {
		// Namespace declarations do not count, so an element carrying only xmlns attributes and
		// text is still a leaf, and so is an empty element.
		for (int i = 0; i < e.getAttributes().getLength(); i++) if (!e.getAttributes().item(i).getNodeName().startsWith("xmlns")) return false;
		return children(e).isEmpty();
	}

	/** The first element of the name, depth first, else the start element. */
	static Element find(Element start, String name) {
		Element f = search(start, name);
		// When no element has the name, the start element is returned, never null.
		return f == null ? start : f;
	}

	private static Element search(Element e, String name) {
		// A null name matches the start element itself; otherwise the search is pre-order, so the
		// first match in document order wins.
		if (name == null || name.equals(name(e))) return e;
		for (Element c : children(e)) {
			Element f = search(c, name);
			if (f != null) return f;
		}
		return null;
	}
}
