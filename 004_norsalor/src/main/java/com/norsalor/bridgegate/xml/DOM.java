package com.norsalor.bridgegate.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DOM {
	
	private static DOMParserPool pool = new DOMParserPool();

	/**
	 * Parse a XML document to a Document
	 *
	 * @param parse
	 *            to parse
	 * @return a Document
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document parse(final InputSource parse) throws IOException, SAXException {
		// Builders are pooled because a DocumentBuilder is not safe for concurrent use.
		final DocumentBuilder parser = pool.get();
		final Document doc = parser.parse(parse);
		// Release is skipped when parse throws, so a failed parse does not return its builder to
		// the pool.
		pool.release(parser);
		return doc;
	}

	/**
	 * Parse a XML document to a Document
	 *
	 * @param f
	 *            a file (xml)
	 * @return a Document
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document parse(final File f) throws IOException, SAXException {
		// The stream is closed when parsing finishes or fails; the InputStream and Reader
		// overloads leave closing to the caller.
		try (InputStream stream = new FileInputStream(f)) {
			return parse(new InputSource(stream));
		}
	}

	/**
	 * Parse a XML document to a Document
	 *
	 * @param stream
	 *            to read the XML from
	 * @return a Document
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document parse(final InputStream stream) throws IOException, SAXException {
		return parse(new InputSource(stream));
	}

	/**
	 * Parse a XML document to a Document
	 *
	 * @param reader
	 *            to read the XML from
	 * @return a Document
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document parse(final Reader reader) throws IOException, SAXException {
		return parse(new InputSource(reader));
	}

	/**
	 * Parse a XML document to a Document
	 *
	 * @param xml
	 *            as XML source
	 * @return a Document
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document parseXML(final String xml) throws IOException, SAXException {
		return parse(new StringReader(xml));
	}
}
