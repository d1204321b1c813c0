package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.xml.DOM;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Builds an inbound template from a sample XML document: each element that has attributes or
 * child elements becomes a record below its parent's, its attributes and text-only child
 * elements become fields. Repeated elements are described once.
 */
public class XMLToInboundTemplate {

	private final Document doc;

	public XMLToInboundTemplate(InputStream xml) throws BridgeGateException {
		try {
			doc = DOM.parse(xml);
		} catch (Exception e) {
			// Every parse failure, checked or not, is reported as a BridgeGateException with the
			// cause kept.
			throw new BridgeGateException("Could not read the XML file: " + e.getMessage(), e);
		}
	}

	/** The name of the document's root element. */
	public String getRootName() {
		return XMLToOutboundTemplate.name(doc.getDocumentElement());
	}

	/** The template for the document, from its element of that name (the root when not found). */
	public InboundTemplateMaintenance createTemplate(String rootName) {
		// A null or unknown name falls back to the document element.
		Element root = XMLToOutboundTemplate.find(doc.getDocumentElement(), rootName);
		ArrayList<Record> records = new ArrayList<Record>();
		records.add(record(root, "NONE"));
		InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
		itm.setTemplateHeader(TemplateHelper.buildTemplateHeaderMap(XMLToOutboundTemplate.name(root), TemplateHelper.TEMPLATE_INBOUND, TemplateHelper.FILE_XML));
		itm.setRecordList(records);
		return itm;
	}

	private Record record(Element e, String parent) {
		String name = XMLToOutboundTemplate.name(e);
		Record r = TemplateHelper.createRecordElement(name, parent, TemplateHelper.TEMPLATE_INBOUND, TemplateHelper.FILE_XML);
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			// Namespace declarations (xmlns and xmlns:p) are not data, so they never become
			// fields.
			if (a.getNodeName().startsWith("xmlns")) continue;
			Field f = TemplateHelper.createFieldAttribute(a.getNodeName(), name, TemplateHelper.TEMPLATE_INBOUND, TemplateHelper.FILE_XML);
			f.setParentRecord(r);
			r.getFieldList().add(f);
		}
		Set<String> seen = new HashSet<String>();
		for (Element c : XMLToOutboundTemplate.children(e)) {
			String cn = XMLToOutboundTemplate.name(c);
			// Only the first child of each name is described, so a later sibling with the same
			// name that has extra attributes or children adds nothing. If that first child is a
			// leaf, the name becomes a field.
			if (!seen.add(cn)) continue;
			if (XMLToOutboundTemplate.isLeaf(c)) {
				Field f = TemplateHelper.createFieldElement(cn, name, TemplateHelper.TEMPLATE_INBOUND, TemplateHelper.FILE_XML);
				f.setParentRecord(r);
				r.getFieldList().add(f);
			} else {
				// Recursion depth follows the nesting of the sample document.
				Record child = record(c, name);
				child.setParentRecord(r);
				r.getRecordList().add(child);
			}
		}
		return r;
	}
}
