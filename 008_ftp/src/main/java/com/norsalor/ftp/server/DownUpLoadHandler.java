/*
 * SAX handler that turns a stats XML document into nested Properties. The root STATS entry maps to
 * one stats_setting Properties, or to a Vector of them when there are several. Each setting holds
 * its version and either a single files Properties or a Vector of them. Each stats_setting or
 * files start tag begins a new Properties, and the counters detect a second sibling. At that point
 * storage switches from a single object to a Vector that starts with the earlier sibling. Text is
 * gathered in textValue and stored at the end tag; child elements of a files block become keys
 * whose values are URL-decoded.
 */
package com.norsalor.ftp.server;

import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class DownUpLoadHandler extends DefaultHandler implements BenXMLDefinition {

 private Properties  property;
 private Properties  statsProperty;
 private Properties  statssettingProperty;
 private Properties  fileProperty;
 private Vector      statsSetting = null;
 private Vector      filesVector = null;
 
 private boolean     fileSection = false;
 
 private String      textValue;

 private int         fileCount;
 private int         settingCount;

 DownUpLoadHandler (Properties p) {
	property = p;
	statsProperty = null;
	statssettingProperty = null;
	fileProperty = null;
	
	fileCount = 0;
	settingCount = 0;
 }

 public void startDocument() throws SAXException {
	statsProperty = new Properties();
 }

 public void endDocument() throws SAXException {
    // The caller's Properties is emptied so that only the parsed STATS entry remains in it.
    property.clear();
   
    property.put(STATS, statsProperty);
 }

 public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
  String eName = sName; // element name
  
  // The value is cleared at each start tag so that each element's text starts empty.
  textValue = null;
  
  if ("".equals(eName)){
     eName = qName;
  }
  
  if (eName.equals(STATS)) {
     ; //nothing to do here 
  } else if (eName.equals(STATS_SETTING)) {
     if (statssettingProperty != null) {   
    	// Example: the first stats_setting is not counted. On the second, settingCount becomes 1
    	// and the Vector is created holding the first setting, and the second is added at its end
    	// tag. A third only raises the count.
    	settingCount = settingCount + 1;
    	
    	if (settingCount == 1) {
    		statsSetting = new Vector();
    		
    		statsSetting.addElement(statssettingProperty);
    	}
     }
     
  	 statssettingProperty = new Properties();
  	 
  	 // File state is reset so that files from one setting do not carry over into the next.
  	 filesVector = null;
  	 fileProperty = null;
  	 fileCount = 0;
  } else if (eName.equals(VERSION)) {
	 ;// nothing to do here 
  } else if (eName.equals(FILES)) {
    if (fileProperty != null) { // the last file node data stored or init the vector
    	fileCount = fileCount + 1;
    	    	
    	if (fileCount == 1) {
        	filesVector = new Vector();
    		
    		filesVector.addElement(fileProperty);	
    	}
    } 
    
    fileSection = true;
    
  	fileProperty = new Properties();
  }
}

 public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
  String eName = sName; // element name
  
  if ("".equals(eName)){
	  eName = qName;
  }

  if (eName.equals(VERSION)) {
    if (textValue != null) {    
       statssettingProperty.put(VERSION, textValue);
    }
  } else if (eName.equals(FILES)) {
	if (filesVector != null) {
		// Once a Vector is in use, each non-empty file is appended at its end tag; a lone empty
		// file is dropped by nulling it.
		if (!fileProperty.isEmpty())
		    filesVector.addElement(fileProperty); 
	} else {
		if (fileProperty.isEmpty()) {
			fileProperty = null;
		}
	}
  } else if (eName.equals(STATS_SETTING)) {
	 if (filesVector != null) {
		 statssettingProperty.put(FILES, filesVector);
	 } else if (fileProperty != null){
	     statssettingProperty.put(FILES, fileProperty);
	 }
	
	 if (statsSetting != null) {
		if (!statssettingProperty.isEmpty())
	        statsSetting.addElement(statssettingProperty);
	 } else {
		 if (statssettingProperty.isEmpty()) {
			statssettingProperty = null;
		 }
	 }	
  } else if (eName.equals(STATS)) {
	 if (statsSetting != null) {
	    statsProperty.put(STATS_SETTING, statsSetting);
	 } else if (statssettingProperty != null) {
	    statsProperty.put(STATS_SETTING, statssettingProperty);
	 }
  } else {
     if (fileSection) {
   	    if (textValue != null) {
   		    // File field text is stored URL-decoded; an element with no text is stored as an empty
   		    // string.
   		    textValue = URLCoding.URLDeCoding(textValue);
   		 
   		    fileProperty.put(eName, textValue);
        } else {
           fileProperty.put(eName, ""); 
   	    }
     }
  }
}

 public void characters(char[] buf, int offset, int len) throws SAXException {
   // SAX may split text into several chunks, so each chunk is appended to the current value.
   if (textValue == null) {
      textValue = new String(buf, offset, len);
   } else {
      textValue = textValue + new String(buf, offset, len);
   }
}

}
