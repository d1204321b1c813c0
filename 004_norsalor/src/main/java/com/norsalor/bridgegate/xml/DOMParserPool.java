/*
 * Pools DOM DocumentBuilders: the constructor hands ObjectPool a supplier that builds each new
 * parser from one shared factory with external entities turned off.
 */
package com.norsalor.bridgegate.xml;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.ObjectPool;
import com.norsalor.util.log.Log;

import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class DOMParserPool extends ObjectPool<DocumentBuilder> {

	public DOMParserPool() {
		super(create);
	}

	/**
	 * Holder class, so the factory is built when the supplier first touches it and the JVM
	 * initializes this class.
	 */
	private static class _Instance {

		private static DocumentBuilderFactory factory = createFactory();

		// External entities are not resolved to avoid XXE
		private static DocumentBuilderFactory createFactory() {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// If either setFeature throws, any later one is skipped and the factory is still
			// returned, with only a warning logged.
			try {
				f.setFeature("http://xml.org/sax/features/external-general-entities", false);
				f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (final ParserConfigurationException e) {
				Log.warn(DOMParserPool.class, "Could not disable external entities", e);
			}
			return f;
		}
	}

	/**
	 * A failure to create a builder is logged and rethrown as BridgeGateException.
	 */
	private static Supplier<DocumentBuilder> create = (() -> {
		try {
			return _Instance.factory.newDocumentBuilder();
		} catch (final ParserConfigurationException e) {
			Log.warn(DOMParserPool.class, "Could not create DOM parser", e);
			throw new BridgeGateException("Could not create DOM parser", e);
		}
	});

}
