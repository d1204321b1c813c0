/*
 * Builds nested Properties from a stats XML document into the map given to the constructor: stats
 * holds stats_setting, which maps each child element name to a Properties whose "ips" entry is a
 * Vector of Properties, one per non-empty ips element. The userSection flag tells endElement
 * whether a closing tag ends a user element or a leaf inside ips, and textValue gathers leaf text
 * between startElement and endElement.
 */
package com.norsalor.ftp.server;

import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class LoginHandler extends DefaultHandler implements BenXMLDefinition{
	private String textValue;
	private Properties property;

	private Properties ipProperty = null;
	private Properties logProperty = null;
	private Vector currVector = null;
	private boolean userSection = false;

	private Properties statsProperty = null;
	private Properties statsSettingProperty = null;

	LoginHandler(Properties property){
		this.property = property;
	}
	public void startElement(String namespaceURI, String sName,
			String qName, Attributes attrs) throws SAXException {
		// Cleared here so a leaf with no text is stored as an empty string.
		textValue = null;
		String eName = sName;
		if ("".equals(eName)) {
			eName = qName;
		}
		if (eName.equals("stats"))
			statsProperty = new Properties();
		else if (eName.equals("stats_setting")) {
			statsSettingProperty = new Properties();
			userSection = true;
		}else if (eName.equals("ips")) {
			userSection = false;
			ipProperty = new Properties();
		}else if(userSection) {
			// each element directly under stats_setting collects its own list of ip entries
			currVector = new Vector();
		}
	}

	public void endElement(String namespaceURI, String sName, String qName) throws SAXException{
		String eName = sName;
		if ("".equals(eName)) {
			eName = qName;
		}

		if (eName.equals("stats")) {
			property.put("stats", statsProperty);
		} else if (eName.equals("stats_setting")) {
			statsProperty.put("stats_setting", statsSettingProperty);
		} else if (eName.equals("ips")) {
			// Returning to user level lets the user's closing tag be recognised; an ips element
			// with no leaves is dropped.
			userSection = true;
			if(!ipProperty.isEmpty())
				currVector.addElement(ipProperty);
		} else if(userSection) {
			logProperty = new Properties();
			logProperty.put("ips", currVector);
			statsSettingProperty.put(eName, logProperty);
		} else if (textValue != null) {
			// Leaf text is URL-decoded before storing.
			textValue = URLCoding.URLDeCoding(textValue);
			ipProperty.put(eName, textValue);
		} else
			ipProperty.put(eName, "");
	}

	/**
	 * Appends each chunk the parser delivers, so text split across several calls is kept whole.
	 */
	public void characters(char[] buf, int offset, int len) throws SAXException
	{
		if (textValue == null)
			textValue = new String(buf, offset, len);
		else
			textValue += new String(buf, offset, len);
	}
}
