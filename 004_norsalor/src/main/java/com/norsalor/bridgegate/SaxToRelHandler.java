package com.norsalor.bridgegate;

import com.norsalor.bridgegate.parser.IParser;
import com.norsalor.bridgegate.parser.Parser;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds relations from an XML document by its inbound template: an element whose name is a
 * record's ELEMENT_NAME (or its TYPE) below the current record starts a relation of that record;
 * the record's fields take the element's attributes (fields marked ATTRIBUTE) and the text of
 * its child elements, by ELEMENT_NAME or MAPNAME, formatted by the field's type. When the
 * document ends, the relations are written to the outbound templates.
 */
public class SaxToRelHandler extends DefaultHandler {

	private IParser bgParser;
	private IWorkflowItem wfItem;
	private WFSession wfSession;
	private String rootRelationElement;
	private String topDefinedElement;
	private int totalRelations;
	private final Relation root = new Relation();
	/**
	 * Stack of open records. Each entry holds the Record, its Relation and the element name that
	 * opened it.
	 */
	private final Deque<Object[]> open = new ArrayDeque<Object[]>();
	private Field textField;
	private StringBuilder text;

	public void setBgParser(IParser p) { bgParser = p; }
	public void setWfItem(IWorkflowItem item) { wfItem = item; }
	public void setWfSession(WFSession s) { wfSession = s; }
	public void setRootRelationElement(String s) { rootRelationElement = s; }
	public void setTopDefinedElement(String s) { topDefinedElement = s; }
	/** The relations started by the root relation element (all top records when none is set). */
	public int getTotalRelations() { return totalRelations; }

	private static String name(String localName, String qName) {
		return localName != null && localName.length() > 0 ? localName : qName;
	}

	private static String elementOf(Object item) {
		if (item instanceof Field) {
			Field f = (Field) item;
			return f.getElementName() != null && f.getElementName().length() > 0 ? f.getElementName() : f.getMapName();
		}
		Record r = (Record) item;
		Object e = r.getAttribs().get("ELEMENT_NAME");
		return e != null ? e.toString() : r.getRecordType();
	}

	/** Formats the value by its field's type (through the parser) into the relation. */
	private void put(Relation rel, Field field, String value) {
		((Parser) bgParser).processParsedValue(rel.getType(), field, value, rel.getRelationMap(), 0);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String n = name(localName, qName);
		// Top-level elements are matched against the children of the body record.
		Record parent = open.isEmpty() ? bgParser.getTranslatorInfo().getBodyRecord() : (Record) open.peek()[0];
		for (Object o : parent.getRecordList()) {
			Record r = (Record) o;
			// The first record whose element matches wins.
			if (!n.equals(elementOf(r))) continue;
			Relation rel = new Relation();
			rel.setType(r.getRecordType());
			rel.setParsedRelationRecord(r);
			// Numbered from 1 across the whole document, so compareTo sorts relations in document
			// order.
			rel.setRecordNumber(++totalRelations);
			(open.isEmpty() ? root : (Relation) open.peek()[1]).addRelation(rel);
			for (Object f : r.getFieldList()) {
				if (!(f instanceof Field)) continue;
				Field field = (Field) f;
				// An explicit attribute name is preferred, otherwise the field's element or map
				// name. Every field of the record is tried.
				String attr = field.getAttribName() != null ? field.getAttribName() : elementOf(field);
				if (attributes.getValue(attr) != null) put(rel, field, attributes.getValue(attr));
			}
			open.push(new Object[] { r, rel, n });
			return;
		}
		// Elements outside any open record are ignored.
		if (open.isEmpty()) return;
		for (Object f : ((Record) open.peek()[0]).getFieldList()) {
			// The field's text is collected until its end tag.
			if (f instanceof Field && n.equals(elementOf(f))) {
				textField = (Field) f;
				text = new StringBuilder();
				return;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String n = name(localName, qName);
		// Field text is stored before any record is closed, in the relation on top of the stack.
		if (textField != null && n.equals(elementOf(textField))) {
			put((Relation) open.peek()[1], textField, text.toString());
			textField = null;
			text = null;
		} else if (!open.isEmpty() && n.equals(open.peek()[2])) open.pop();
	}

	@Override
	public void endDocument() {
		// When the root element is not the top defined element, the count becomes the number of
		// top-level relations. Example: 3 ORDER relations with 10 children gives 3 instead of 13.
		if (rootRelationElement != null && rootRelationElement.length() > 0 && !rootRelationElement.equals(topDefinedElement)) {
			int n = 0;
			for (Object o : root.getRelationMap().values()) if (o instanceof java.util.List) n += ((java.util.List) o).size();
			totalRelations = n;
		}
		// Nothing is written when no relation was built.
		if (totalRelations > 0) bgParser.createOutRecord(root, wfSession, bgParser.getTranslatorInfo());
	}
}
