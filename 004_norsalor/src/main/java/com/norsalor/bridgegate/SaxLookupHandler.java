/*
 * Finds one value in an XML document through SAX callbacks: startElement picks the first element
 * of the wanted name and either takes the attribute at once or starts collecting text, characters
 * appends that text, and endElement turns it into the result that getDataToReturn reads after
 * parsing.
 */
package com.norsalor.bridgegate;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds one value in an XML document: the attribute of the first element of the given name, or
 * that element's text when no attribute is named.
 */
public class SaxLookupHandler extends DefaultHandler {

	private final String elementName;
	private final String attribName;
	private String dataToReturn;
	private StringBuilder text;

	public SaxLookupHandler(String elementName, String attribName) {
		this.elementName = elementName;
		this.attribName = attribName;
	}

	public String getDataToReturn() {
		return dataToReturn;
	}

	private static String name(String localName, String qName) {
		return localName != null && localName.length() > 0 ? localName : qName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// A match whose attribute is absent leaves the result null, so a later element of the same
		// name can still supply it.
		if (dataToReturn != null || !elementName.equals(name(localName, qName))) return;
		if (attribName != null && attribName.length() > 0) dataToReturn = attributes.getValue(attribName);
		else text = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Text of nested child elements is collected too, because characters appends everything
		// until this element closes.
		if (text != null && elementName.equals(name(localName, qName))) {
			dataToReturn = text.toString();
			text = null;
		}
	}
}
