package com.norsalor.bridgegate.xml;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Acts as its own ErrorHandler: validation errors and fatal errors throw, warnings are only
 * logged.
 */
public class XMLValidator implements ErrorHandler
{
	// Validation types (DTD or SCHEMA)
	private String validationType;

	// Path to file where DTD or SCHEMA is located
	private String schemaPath;

	// "TRUE" if the schemaPath is an XMLSchema location with a namespace
	// otherwise the schemaPath is an XMLSchema document that has no namespace
	private String useNamespace;

	// Parser used for validation
	private SAXParser saxParser;
	
	private String account;
	private String workflow;
	private String wfGroup;
	private String transactionId;


	/**
	 * Default Constructor - creates an XMLValidator that is turned off.
	 */
	public XMLValidator() throws BridgeGateException
	{
		try
		{
			saxParser = new SAXParser();
			saxParser.setErrorHandler(this);
			// Validation is off, so this instance only checks that the XML is well formed.
			saxParser.setFeature("http://xml.org/sax/features/validation", false);
			saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			Log.info(this.getClass(),LocalizedText.getLocalizedString("FRG_XML_VALID_OFF" ));

		}
		catch( Exception e )
		{
			// Any setup failure is wrapped, keeping only the cause's message.
			throw new BridgeGateException(LocalizedText.encodeKey( "ERR_CREATE_VALIDATOR_" )+ e.getMessage());
		}
	}


	/**
	 * Constructor
	 *
	 * @param type Either "DTD" or "SCHEMA"
	 * @param filePath File where the validation document is located
	 * @param namespace If validation file contains a namespace or not
	 */
	public XMLValidator( String type, String filePath, String namespace, 
			String account, String wfGroup, String workflow, String transactionId )
			throws BridgeGateException
	{
		try
		{
			this.account = account;
			this.workflow = workflow;
			this.wfGroup = wfGroup;
			this.transactionId = transactionId;
			validationType = type;
			schemaPath = filePath;
			useNamespace = namespace;

			saxParser = new SAXParser();
			saxParser.setErrorHandler(this);
			saxParser.setFeature("http://xml.org/sax/features/validation", true);
			saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// Any type other than "SCHEMA", null included, is handled as DTD.
			if( "SCHEMA".equals( validationType ) )
			{
				saxParser.setFeature("http://apache.org/xml/features/validation/schema", true);
				saxParser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);

				// Only the exact string "TRUE" chooses the namespaced schema location; anything
				// else uses the no-namespace location.
				if( "TRUE".equals( useNamespace ) )
					saxParser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", schemaPath);
				else
					saxParser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", schemaPath);
			}
			else
			{
				saxParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
			}

			Log.info(this.getClass(),LocalizedText.getLocalizedString("FRG_XML_VALID_ON" ));

		}
		catch( Exception e )
		{
			throw new BridgeGateException(LocalizedText.encodeKey( "ERR_CREATE_VALIDATOR_" )+ e.getMessage());
		}
	}


	/**
	 * Get the Validation Type
	 *
	 * @return The Validation Type (DTD or SCHEMA)
	 */
	public String getValidationType()
	{
		return validationType;
	}


	/**
	 * Get the Validation File Path
	 *
	 * @return The Validation File Path
	 */
	public String getSchemaPath()
	{
		return schemaPath;
	}


	/**
	 * If SCHEMA, does validation document use a namespace
	 *
	 * @return "TRUE" if there is a namespace
	 */
	public String useNamespace()
	{
		return useNamespace;
	}


	/**
	 * Called when a recoverable error occurred while validating XML
	 *
	 * @param e SAXParseException
	 * @exception SAXException
	 */
	@Override
	public void error(SAXParseException e) throws SAXException
	{
		StringBuffer messageSB = new StringBuffer();

		String errString = e.getMessage();

		messageSB.append( LocalizedText.encodeKey( "ERR_VALIDATING_XML" ) + ' ');

		try
		{
			if( errString != null && BridgeGateController.getInstance().getMaxXMLErrorMessage() > 0
				&& errString.length() > BridgeGateController.getInstance().getMaxXMLErrorMessage())
			{
				// Keeps max-1 characters; with a limit of 100, a 300 character message keeps
				// characters 0 to 98.
				messageSB.append(errString.substring( 0, BridgeGateController.getInstance().getMaxXMLErrorMessage() - 1 ));
				// When more than 50 characters were cut, the tail from the last quote before the
				// final 10 characters is appended after "...".
				if((errString.length() - BridgeGateController.getInstance().getMaxXMLErrorMessage()) > 50)
				{	int idx=0;
					idx = (errString.substring( 0, errString.length() - 10 ).lastIndexOf("'"));
					// A quote found between positions 31 and 49 is replaced by a fixed start of
					// 33.
					if(idx > 30 && idx < 50)idx = 33;
					messageSB.append ("..." + errString.substring(idx));
				}
			}
			else if (errString != null)
				messageSB.append(errString);
		}
		catch( Exception ee )
		{
			// If reading the limit or cutting the message fails, the full message is used instead.
			messageSB.append(errString);
		}
		messageSB.append(" - ");

		messageSB.append(LocalizedText.encodeKey( "_LINE_" ) + ' ' + e.getLineNumber() + "," + LocalizedText.encodeKey( "_COLUMN_" ) + ' ' + e.getColumnNumber()) ;
		messageSB.append( LocalizedText.encodeKey( "ERR_VALIDATING_XML_FRG_1" ));

		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_VALIDATING_XML_DETAILS" ));
		// The "" prefix turns null context fields into the text "null" rather than failing.
		dt.setNextPlaceHolder( ""+account);
		dt.setNextPlaceHolder( ""+wfGroup);
		dt.setNextPlaceHolder( ""+workflow);
		dt.setNextPlaceHolder( ""+transactionId);
		messageSB.append(dt.getText());

		messageSB.append( LocalizedText.encodeKey( "ERR_VALIDATING_XML_FRG_2" ));

		// Add a hint when an element in the XML is not declared in the schema
		if(e != null && e.getMessage()!=null && e.getMessage().contains("Cannot find the declaration of element"))
			messageSB.append(LocalizedText.encodeKey("NOTE_XML_SCHEMA_INSTANCE"));

		// Throwing stops parsing at the first validation error rather than collecting them all.
		throw new SAXException( messageSB.toString() );
	}


	/**
	 * Called when a warning occurred while validating XML
	 *
	 * @param e SAXParseException
	 * @exception SAXException
	 */
	@Override
	public void warning(SAXParseException e) throws SAXException
	{
		String errString = e.getMessage();

		// Warnings are cut to the same max-1 length but never stop parsing.
		if( errString != null && BridgeGateController.getInstance().getMaxXMLErrorMessage() > 0
			&& errString.length() > BridgeGateController.getInstance().getMaxXMLErrorMessage())
			errString = errString.substring( 0, BridgeGateController.getInstance().getMaxXMLErrorMessage() - 1 );

		Log.warn(this.getClass(),( "Warning occurred while validating XML: " + errString ));
		Log.warn(this.getClass(), LocalizedText.getLocalizedString("FRG_CONT_TRANSLATE" ));
	}


	/**
	 * Called when a non recoverable error occurred while validating XML
	 *
	 * @param e SAXParseException
	 * @exception SAXException
	 */
	@Override
	public void fatalError(SAXParseException e) throws SAXException
	{
		String errString = e.getMessage();

		if( errString != null && BridgeGateController.getInstance().getMaxXMLErrorMessage() > 0
			&& errString.length() > BridgeGateController.getInstance().getMaxXMLErrorMessage())
			errString = errString.substring( 0, BridgeGateController.getInstance().getMaxXMLErrorMessage() - 1 );

		// Fatal errors are cut to the same length and always throw, with line and column.
		throw new SAXException( LocalizedText.encodeKey( "ERR_FATAL_VALIDATING_XML" ) + ' ' + errString + " - " + LocalizedText.encodeKey( "_LINE_" ) + ' ' + e.getLineNumber() + "," + LocalizedText.encodeKey( "_COLUMN_" ) + ' ' + e.getColumnNumber());
	}


	/**
	 * toString - Get the validation type and file path as a String
	 *
	 * @return The validation type and file path as a string
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append( validationType );

		// append a comma
		buf.append( ", "+  schemaPath );

		return buf.toString();
	}


	/**
	 * Get the SAX Parser
	 *
	 * @return The SAX Parser reference
	 */
	public SAXParser getSaxParser()
	{
		return saxParser;
	}


	/**
	 * Set the SAX Parser
	 *
	 * @param saxParser The SAX Parser reference
	 */
	public void setSaxParser( SAXParser saxParser )
	{
		this.saxParser = saxParser;
	}
}
