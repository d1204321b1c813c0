package com.norsalor.bridgegate;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLParserUtil {

    public static final XMLParserUtil instance  = new XMLParserUtil();

    public StringBuffer printDOMTree(Node node,StringBuffer req,String nodename,boolean addformat)
    {
       return printDOMTree(node,req,nodename,addformat,true);
    }
	

    public StringBuffer printDOMTree(Node node,StringBuffer req,String nodename,boolean addformat, boolean addVersion)
	{
        int type = -1;
	    if (node != null) type = node.getNodeType();
		
	    switch (type)
	    {
	      // print the document element
	      case Node.DOCUMENT_NODE: 
	      {

	    // The declaration written is XML 1.1, which allows the control-character references that
	    // escape() produces.
	    if(addVersion){
            	req.append("<?xml version=\"1.1\" ?>");
	    }
            if(addformat){
    		  req.append("\r\n");
            }

        req=printDOMTree(((Document)node).getDocumentElement(),req,node.getNodeName(),addformat);
	        break;
	      }
	
	      // print element with attributes
	      case Node.ELEMENT_NODE: 
	      {
		    req.append("<");
	        req.append(node.getNodeName());
	        NamedNodeMap attrs = node.getAttributes();
	        for (int i = 0; i < attrs.getLength(); i++) 
	        {
	          Node attr = attrs.item(i);
	          req.append(" " + attr.getNodeName() +
	                      "=\"" + escape(attr.getNodeValue(), true) + "\"");
	        }
	
            NodeList children = node.getChildNodes();
	        if (children.getLength() > 0)
	        {
	            req.append(">");
	            // No newline goes before text content, so formatting
	            // does not add whitespace to element values.
	            if(addformat && (children.item(0).getNodeType() !=Node.TEXT_NODE) ){
		            req.append("\r\n");
                }
	        }
	        else
	        { 
	        	req.append("/>");
	        	if(addformat)
	        	{
                    req.append("\r\n");
	        	}
	        }

	        if (children.getLength() > 0)
	        {
	            int len = children.getLength();
	            for (int i = 0; i < len; i++)
	            {
	                req = printDOMTree(children.item(i),req,node.getNodeName(),addformat);
	            }
	        }
	        break;
	      }
	      
	      // print the text node
	      case Node.TEXT_NODE: 
	      {
	    	 // Text node content goes through escapeText(), so "<", "&" and ">" are written as
	    	 // entity references. Attribute values go through escape().
	    	 req.append(escapeText(node.getNodeValue()));
	        break;
	      }
	
	      case Node.CDATA_SECTION_NODE: 
	      {
	    	req.append("<![CDATA["); 
	        req.append(node.getNodeValue());
	        req.append("]]>");
	        break;
	      }
	
	      case Node.ENTITY_REFERENCE_NODE: 
	      {
	    	req.append("&"); 
	        req.append(node.getNodeName());
	        req.append(";");
	        break;
	      }
	
	      case Node.PROCESSING_INSTRUCTION_NODE: 
	      {
	        	req.append("<?");
	        	req.append(node.getNodeName());
	        	String data = node.getNodeValue();
	        	req.append(" ");
	        	req.append(data);
	        	req.append("?>");
	        	break;
	      }
	    }
	
	        // Closing tags are written here, after the switch, so they follow all recursively
	        // printed children. Elements with no children were already self-closed.
	        if (type == Node.ELEMENT_NODE
	                && node.getChildNodes().getLength() > 0) {
	        	req.append("</");
	        	req.append(node.getNodeName());
	        	req.append(">");
				if(addformat)
	               req.append("\r\n");
	    }
			return req;
	}  
	
	public static String encode(String str) throws Exception 
	{
		if (str == null) return "";
		// encode and decode both map null to "" and use form encoding, so a space becomes "+".
		return URLEncoder.encode(str, "UTF-8"); 
	}
	
	public static String decode(String str) throws Exception 
	{
		if (str == null) return "";
		return URLDecoder.decode(str, "UTF-8"); 
	}


	private String getEntityRef(char ch) 
	{
	    // Encode special XML characters into the equivalent character references.
	    // These five are defined by default for all XML documents.
	      switch (ch) {
	      case '<':
	        return "lt";
	      case '>':
	        return "gt";
	      case '"':
	        return "quot";
	      case '\'':
	        return "apos";
	      case '&':
	        return "amp";
	    }
	    return null;
	  }

	  /**
	   * Escapes the five predefined XML characters (&lt;, &gt;, &amp;, quote and
	   * apostrophe) as entity references, and control characters and '\u00f7' as
	   * numeric character references.
	   *
	   * @param source    the text to be converted.
	   * @param escapeWS  when true, tab, newline and carriage return are also
	   *  written as numeric character references.
	   * @return the escaped string.
	   */
	  public String escape(String source, boolean escapeWS)
	  {
	    // source must not be null; a null throws here.
	    StringBuffer result = new StringBuffer(source.length());

	    for(int i=0; i < source.length(); i++) 
	    {
	      char ch = source.charAt(i);

	      // Control characters below 32 always become numeric references. Tab, CR and LF stay
	      // literal only when escapeWS is false, so a newline becomes "&#10;" when it is true.
	      boolean passedLow = ((ch >= 32) ||
	                           (!escapeWS && ((ch == '\t') || 
	                                          (ch == '\n') || 
	                                          (ch == '\r'))));
	      // Character 247 is always written as "&#247;", even though it is printable.
	      if (passedLow && (ch != 247)) {
	        String charRef = getEntityRef(ch);
	        if(charRef==null){
	      	    result.append(ch);
	        } else {
	                result.append('&').append(charRef).append(';');
	        }
	      } else {
	        result.append("&#").append(Integer.toString(ch)).append(';');
	      }
	    }

	    return result.toString();
	  }
	  
	  /**
	   * escapeText covers only <, & and >, which is enough for element text but not for quoted
	   * attribute values.
	   */
	  public String escapeText(String source){
	        StringBuffer result = new StringBuffer(source.length());
		    for(int i=0; i < source.length(); i++){
		      char ch = source.charAt(i);
		      if(ch=='<')
		          result.append("&lt;");
		      else if(ch=='&')
		          result.append("&amp;");
		      else if(ch=='>')
		          result.append("&gt;");
		      else
		    	result.append(ch);
		    }
		    
		    String retVal = result.toString();
		    return retVal;
	  }
}
