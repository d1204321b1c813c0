/*
 * Reads XML input with a SAX parser supplied by an XMLValidator, in one of two ways. getField()
 * runs a SaxLookupHandler to pull a single element or attribute value from the stream.
 * processData() runs a SaxToRelHandler, configured with the root element, parser, workflow item
 * and session, to turn the document into relations. Parse errors are recorded as validation errors
 * on the workflow item. The parser is created once and reused, while reset() replaces the relation
 * handler.
 */
package com.norsalor.bridgegate;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.xml.XMLValidator;
import com.norsalor.charset.CustomCharMapping;

import java.io.BufferedInputStream;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLDataHandler extends StreamingDataHandler implements IDataHandler 
{
	private static final long serialVersionUID = 1L;

	protected Document doc = null;
	/**
	 * Set from the data handler attributes or by getField(); processData() reads its root element
	 * from the template header instead.
	 */
	protected String rootElement = null;
	
	private XMLValidator validator = null;
	private SAXParser saxParser = null;
	/**
	 * Builds relations during processData(); reset() swaps in a fresh instance so no state carries
	 * over between runs.
	 */
	private SaxToRelHandler handler = null;
		
    protected XMLDataHandler()
    {
    }

	
    public XMLDataHandler(BufferedInputStream stream, XMLValidator v, String charsetName, CustomCharMapping ccm)
    {
        super(stream,charsetName,ccm);
        delimiterfound = true; // Don't bother looking for the delimiter since it is a single record only
        this.validator = v;
        
        handler = new SaxToRelHandler();
    }

    
	public void initSaxParser()
		throws Exception
	{
		if (validator == null) validator = new XMLValidator(); 
		// The parser is created and the entity features are set only on the first call; later
		// calls reuse it with whatever features were set since.
		if (this.saxParser == null)
		{
			this.saxParser = validator.getSaxParser();
			// Do not resolve external entities from the parsed input.
			this.saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
	}

	/**
	 * Must override from Base class.
	 */
	
    @Override
    public String getField(ImmutableList<String> path)
    {
        String retVal = null;
        // A path needs an element and an attribute name; anything shorter gives null, and extra
        // entries are ignored.
        if (path.size() >= 2)
        {
            String elementName = path.get(0);
            String attributeName = path.get(1);
            
            retVal = getField(elementName,attributeName);
        }
        return retVal;
    }
    

    
	public String getField(String elementName, String attribName)
	{
		String retVal = null;
		
		try
		{
			// The lookup also replaces the stored root element with the requested element name.
			setRootElement(elementName);
			initSaxParser();
			
			InputSource inSource = new InputSource(inputStream);
		    
			SaxLookupHandler lookupHandler = new SaxLookupHandler(elementName, attribName);
			saxParser.setContentHandler(lookupHandler);
			saxParser.parse(inSource);
			retVal = lookupHandler.getDataToReturn();
		}
		catch (Exception e)
		{
			// Every failure, including a parse error, surfaces as BridgeGateException with only
			// the original message.
			throw new BridgeGateException(e.getMessage());
		}
		
		return retVal;
	}

	
	@Override
	public Relation processData(DataCollector dataCollector, Relation relation, String recordType,
            Map templateHeader, InboundTemplate inTemplate, Translator translator) throws BridgeGateException 
    {
		boolean returnStatus = true;
        wfSession = translator.getWfSession();
        
        parser.setWfItemId(wfItemId);
        parser.setTranslator(translator);
        parser.setInTemplate(inTemplate);
        
		try
        {		        
		    // OVERRIDE_ROOT_ELEMENT wins when set and not blank; otherwise ROOT_ELEMENT is used.
		    String rootElement = (String)templateHeader.get("OVERRIDE_ROOT_ELEMENT");
            if (rootElement == null || rootElement.trim().length() == 0)
            {
                rootElement = (String)templateHeader.get("ROOT_ELEMENT");
            }
            
	        // The root element name serves as the record delimiter for the translator.
	        translator.getTranslatorInfo().setLineDelimiter(rootElement);
	        
	        int recNum = 0;
	        
		    InputSource inSource = new InputSource(inputStream);

			initSaxParser();
			
            saxParser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			saxParser.setFeature("http://xml.org/sax/features/namespaces", true);
	      
			saxParser.setContentHandler(handler);
			
			handler.setRootRelationElement(rootElement);
			handler.setBgParser(parser);
            handler.setWfItem(wfSession.getWfItemById(wfItemId));
            handler.setWfSession(wfSession);
	        handler.setTopDefinedElement((String)templateHeader.get("ROOT_ELEMENT"));
	        
			// Parse errors do not abort processing: they are added as validation errors and the
			// run is marked failed, but the relation count is still checked.
			try
	        {
				saxParser.parse( inSource );
	        }
	        catch (Exception e)
	        {
	        	 wfSession.getWfItemById(wfItemId).getStatusContainer().addValidationError(e);
	        	 wfSession.addWfItemVar(wfItemId, "VALIDATION_ERRORS", "TRUE");
	        	 wfSession.incrementValidationErrorCount();
	        	 returnStatus = false;
	        }
			
			recNum = handler.getTotalRelations();
			
			// Finding no relations with an empty relation counts as failure even when parsing
			// succeeded.
			if (recNum == 0 && relation.isEmpty()) returnStatus = false;
        }
        catch (Exception e)
        {
        	processUnknownException(e);
        	returnStatus = false;
        }
		
		if (returnStatus) return relation;
		
		Relation retRelation = null;
		
		// On failure, return the root relation if it holds any data.
    	Relation rootRel = relation.getParentRelation("NONE");
    	// On failure the caller gets the root relation only when it holds data, and null
    	// otherwise.
    	if (rootRel != null && !rootRel.isEmpty()) retRelation = rootRel;
    	
		return retRelation;
	}

    
    /**
     * Obtains the root element from the dataHandler attributes,
     * preferring OVERRIDE_ROOT_ELEMENT over ROOT_ELEMENT.
     * 
     * @param dhAttribs
     */

    @Override
    public void setAttribs(Map<String, ?> dhAttribs)
    {
        String rootElement = (String)dhAttribs.get("OVERRIDE_ROOT_ELEMENT");
        if (rootElement == null || rootElement.trim().length() == 0)
        {
            rootElement = (String)dhAttribs.get("ROOT_ELEMENT");
        }
        this.rootElement = rootElement;
    }

    
    @Override
    public void reset()
    {
        super.reset();
        // The parent reset runs first, then a fresh handler is created for the next parse.
        handler = new SaxToRelHandler();
    }

    
	public String getRootElement()
    {
        return rootElement;
    }


    public void setRootElement(String string)
    {
        rootElement = string;
    }


    public SAXParser getSaxParser()
    {
        return saxParser;
    }


    public void setSaxParser(SAXParser saxParser)
    {
        this.saxParser = saxParser;
    }	
}
