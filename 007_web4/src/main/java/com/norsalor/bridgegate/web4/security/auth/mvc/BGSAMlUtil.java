/*
 * Decodes a base64 SAML 2 response, parses it into a DOM with DOCTYPE declarations refused, and
 * unmarshals it with OpenSAML. When the status code contains Success, it copies the first
 * assertion's NameID and its attribute values into a string map. Any Exception is logged, and the
 * caller then gets whatever the map held so far, empty or partial, instead of an exception.
 */
package com.norsalor.bridgegate.web4.security.auth.mvc;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.schema.impl.XSAnyImpl;
import org.opensaml.xml.schema.impl.XSStringImpl;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BGSAMlUtil {
	
	final static Logger log = Logger.getLogger(BGSAMlUtil.class);

	/**
	 * Fetches account details from saml response and returns a map object
	 * @param samlResponse base64 encoded SAML response
	 */
	public static Map<String, String> parseResponse(final String samlResponse)
	{
		log.debug("parseResponse(): started processing SAML Response");
		Map<String,String> paramsMap = new HashMap<String,String>();
		try
		{
			final byte[] base64DecodedResponse = Base64.decode(samlResponse);
			final ByteArrayInputStream is = new ByteArrayInputStream(base64DecodedResponse);

			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for OpenSAML to choose an unmarshaller by the
			// element's qualified name.
			documentBuilderFactory.setNamespaceAware(true);
			// reject DOCTYPE declarations to prevent external entity expansion
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
			final Document document = docBuilder.parse(is);
			final Element element = document.getDocumentElement();

			final UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
			// The factory returns unmarshallers only for element types registered in OpenSAML's
			// global Configuration. The root is expected to be a Response; otherwise the cast
			// below fails and the parse ends in the catch.
			final Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
			final XMLObject responseXmlObj = unmarshaller.unmarshall(element);

			final Response response = (Response) responseXmlObj;


			final String statusCode = response.getStatus().getStatusCode().getValue();
			log.info("parseResponse(): statusCode: "+statusCode);
			// This is a substring test on the status code URI:
			// urn:oasis:names:tc:SAML:2.0:status:Success matches, and any other status leaves the
			// map empty.
			if(null!=statusCode && statusCode.contains("Success"))
			{
				final List<Assertion> assertions = response.getAssertions();
				// Only the first assertion is read; with no assertions get(0) throws and the map
				// stays empty.
				final String userName = assertions.get(0).getSubject().getNameID().getValue();
				paramsMap.put("nameID", userName);

				final Assertion assertion	 = response.getAssertions().get(0);
				final List<AttributeStatement> attrStatements = assertion.getAttributeStatements();

				if(CollectionUtils.isNotEmpty(attrStatements))
				{
					for(final AttributeStatement e : attrStatements) {
						final List<Attribute> attrs = e.getAttributes();
						for(final Attribute attr : attrs) {
							final List<XMLObject> values = attr.getAttributeValues();
							for(final XMLObject xml : values) {
								String value = "";
								try
								{
									// A value is read as xs:string first. If that cast fails it is
									// read as xs:any text content, and any other type ends the
									// parse through the outer catch.
									value= ((XSStringImpl) xml).getValue();
								}
								catch(final Exception ex) {
									log.debug("parseResponse(): casting exception "+ex.getMessage());
									final XSAnyImpl anyVal = (XSAnyImpl) xml;
									value = anyVal.getTextContent();
								}

								final String attrName = attr.getName();
								// customRole, matched ignoring case, is stored under CUSTOMROLE
								// with its values joined by commas, e.g. roles a then b give
								// "a,b". Any other attribute keeps its own name, and a later value
								// replaces an earlier one.
								if(attrName.equalsIgnoreCase("customRole"))
								{
									if(paramsMap.containsKey(attrName.toUpperCase()))
									{
										value = paramsMap.get(attrName.toUpperCase())+","+value;
									}
									paramsMap.put(attrName.toUpperCase(), value);
								}
								else
									paramsMap.put(attrName, value);
							}

						}
					}
				}
			}
		}
		catch(final Exception e)
		{
			log.error("parseResponse(): error "+e.getMessage());
			e.printStackTrace();
		}
		log.info("parseResponse(): paramsMap: "+paramsMap);
		return paramsMap;
	}

	public static String prettyPrintXML(final String response)
	{
		try
		{
			// The decoded bytes are returned as a String in the platform default charset, without
			// reformatting; on a decode failure the error is logged and null is returned.
			final byte[] base64DecodedResponse =  Base64.decode(response);

			return new String(base64DecodedResponse);

		}
		catch(final Exception e)
		{
			log.error("prettyPrintXML(): error "+e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
}
