package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.Field;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * Base of the builders that describe a template as an XML schema for a web service operation.
 * Elements are created once for each path of names (the key), so the template's records and
 * loops can be walked repeatedly; a template without content gives the operation's generic
 * "in" / "out" element.
 */
public abstract class ToXSD {

	protected String fileType;
	protected String accountName;
	protected String operationName;
	protected String rootElement = "";
	/**
	 * Lives as long as the builder, so a later call with the same key returns the element made
	 * earlier, even under another schema.
	 */
	private final Map<String, OMElement> created = new HashMap<String, OMElement>();

	/** The schema of the operation: from the template, or the generic one when that adds nothing. */
	public void createSchema(OMFactory fac, OMNamespace xs, OMElement schema) {
		readTemplateAndCreateSchema(fac, xs, schema);
		// The generic element is used only when the template added no child element at all.
		if (!schema.getChildElements().hasNext()) emptySchema(fac, xs, schema);
	}

	protected abstract void emptySchema(OMFactory fac, OMNamespace xs, OMElement schema);

	protected abstract void readTemplateAndCreateSchema(OMFactory fac, OMNamespace xs, OMElement schema);

	public String getRootElement() { return rootElement; }
	/**
	 * Null is stored as "".
	 */
	public void setRootElement(String s) { rootElement = s == null ? "" : s; }

	/** The schema type of a field's value (xs:string for anything else). */
	public static String getFieldType(Object item) {
		String t = item instanceof Field ? ((Field) item).getFieldType() : null;
		// Null, field types not listed here, and objects that are not Fields all map to xs:string.
		if ("INTEGER".equals(t) || "NUMERIC".equals(t) || "PACKED_INT".equals(t) || "ZONED_INT".equals(t)) return "xs:integer";
		if ("FLOAT".equals(t) || "DOUBLE".equals(t)) return "xs:decimal";
		if ("BOOLEAN".equals(t)) return "xs:boolean";
		return "xs:string";
	}

	/** The name attribute of a schema element; "" for anything else. */
	protected String getElementName(Object obj) {
		if (!(obj instanceof OMElement)) return "";
		String name = ((OMElement) obj).getAttributeValue(new QName("name"));
		// For example, xs:element name="Order" gives "Order"; an element without a name attribute
		// gives its local name.
		return name != null ? name : ((OMElement) obj).getLocalName();
	}

	/** The element created for the key under parent, made on first use. */
	protected OMElement createNewElementIfDoesnotExist(OMFactory fac, OMNamespace ns, OMElement parent, String[] key, String elementName) {
		String k = String.join("/", key);
		OMElement e = created.get(k);
		if (e == null) {
			// The parent matters only on first creation; later calls return the existing element
			// wherever it was attached.
			e = fac.createOMElement(elementName, ns, parent);
			created.put(k, e);
		}
		return e;
	}

	/** Adds the attribute unless the element has it already (or the value is null). */
	protected void createNewAttributeIfDoesNotExist(OMElement e, String name, String value, OMNamespace ns) {
		if (value != null && e.getAttributeValue(new QName(name)) == null) e.addAttribute(name, value, ns);
	}
}
