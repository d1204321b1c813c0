/*
 * Parses an XML stats file from disk into a Properties object by running a SAX parser with a
 * handler that fills the Properties passed to it. Each call builds a fresh parser with external
 * general and parameter entities turned off. The two methods differ only in the handler:
 * DownUpLoadHandler for transfer stats and LoginHandler for login stats. I/O, parse and
 * configuration errors propagate to the caller.
 */
package com.norsalor.ftp.server;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BenXMLParser {
	
	public static Properties getDownUpStats(String fName) throws IOException, SAXException, ParserConfigurationException{
		Properties p = new Properties();
		DefaultHandler handler = new DownUpLoadHandler(p);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		// Parsing is synchronous, so p holds whatever the handler stored by the time parse
		// returns.
		saxParser.parse(new File(fName), handler);
		
		return p;
	}

	public static Properties getLoginStats(String fName) throws IOException, SAXException, ParserConfigurationException{
		Properties p = new Properties();
		DefaultHandler handler = new LoginHandler(p);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(new File(fName), handler);
		
		return p;
	}

}
