/*
 * Wraps an incoming SOAP envelope together with two string maps, one for free-form request info
 * and one for HTTP header values, and resolves credentials from them. The username and password
 * are each searched for first among the SOAP header children, then in the "username" or "password"
 * header entry, then in a Basic authorization header. Passwords taken from the SOAP header or the
 * password entry are base64-decoded when they look like base64. The consumed flag is guarded by
 * the object's monitor, and notifyAll wakes any thread waiting on it.
 */
package com.norsalor.bridgegate.services.ws;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.commerce.util.BASE64Decoder;
import javax.commerce.util.BASE64Encoder;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.commons.codec.binary.Base64;

public class BGWebServiceRequest {
  // Standard SOAP envelope...
  private SOAPEnvelope envelope;

  /**
   * Read and written only inside synchronized methods, so the flag is visible across threads.
   */
  private boolean requestConsumed;
	
	private Map<String, String> requestInfo;
	
	/**
	 * Looked up with the exact lowercase keys "username", "password" and "authorization"; HashMap
	 * keys are case-sensitive.
	 */
	private Map<String, String> requestHeader;
	
	public BGWebServiceRequest(SOAPEnvelope envelope) {
		this.requestInfo = new HashMap<String, String>();
		this.requestHeader = new HashMap<String, String>();
		this.envelope = envelope;
	}
	
  public SOAPEnvelope getEnvelope() {
    return(this.envelope);
  }

  public OMElement getRequestBody() {
    return envelope.getBody();
  }

  public OMElement getRequestHeader(){
    return envelope.getHeader();
  }

  public synchronized boolean isRequestConsumed() {
    return(requestConsumed);
  }

  public synchronized void notifyRequestConsumed() {
    requestConsumed = true;
    notifyAll();
  }
  
  public void addRequestInfo(String key, String value) {
  	requestInfo.put(key, value);
  }
  
  /**
   * Stores the caller's map itself, so later changes the caller makes are seen here.
   */
  public void setRequestHeader(Map<String, String> hm) {
  	requestHeader = hm;
  }
  
  public String getRequestInfo(String key) {
  	return requestInfo.get(key);
  }
  
  public Set<String> getRequestInfoKeys() {
  	return requestInfo.keySet();
  }
  
  /**
   * True only when both lookups return non-null values.
   */
  public Boolean hasCredentials() {
  	return ( getUsername() != null && getPassword() != null );
  }
  
  /**
   * Searches for password in
   * 1. SOAP Request Header
   * 2. HTTP Header  
   * 3. HTTP Header Basic Auth
   */
  public String getPassword() { 
    String password = null;
    try {
      // An envelope without a header yields a null iterator, which skips straight to the HTTP
      // header sources.
      Iterator hbIter = getRequestHeader() != null ? getRequestHeader().getChildElements() : null;
      while(hbIter != null && hbIter.hasNext()) {
        OMElement child = (OMElement)hbIter.next(); 
        // Matches the first child whose local name is "Password" in any letter case and any
        // namespace.
        if (child.getLocalName().equalsIgnoreCase("Password")) {
          password = decode64( child.getText() );
          break;
        }
      }
      
      if ( password == null ) {
      	password = decode64(requestHeader.get("password"));
      }
      
      if ( password == null ) {
      	// Reached only when the earlier sources gave nothing; element 1 is the part after the
      	// first colon.
      	String[] authValues = parseAuthorization( requestHeader.get("authorization"));
      	if ( authValues != null && authValues.length > 1) {
  				password = authValues[1];
  			}
      }
      
      return password;
      
    } catch (Exception ex) {
    	ex.printStackTrace();
    }
    
    return(password);
  }
  
  /**
   * Searches for username in
   * 1. SOAP Request Header
   * 2. HTTP Header  
   * 3. HTTP Header BASIC Auth
   */
  public String getUsername() { 
    String username = null;
    try {
      Iterator hbIter = getRequestHeader() != null ? getRequestHeader().getChildElements() : null;
      while(hbIter != null && hbIter.hasNext()) {
        OMElement child = (OMElement)hbIter.next(); 
        if (child.getLocalName().equalsIgnoreCase("Username")) {
          username =  child.getText();
          break;
        }
      }
      
      if ( username == null ) {
      	username = requestHeader.get("username");
      }
      
      if ( username == null ) {
      	// Element 0 is the text before the first colon, or the whole decoded value when it has no
      	// colon.
      	String[] authValues = parseAuthorization( requestHeader.get("authorization"));
      	if ( authValues != null && authValues.length > 0) {
  				username = authValues[0];
  			}
      }
      
      return username;

    } catch (Exception ex) { 
    	ex.printStackTrace();
      return username;
    }
  }
  
  
  public static String[] parseAuthorization(String auth) {
  	// Requires the exact, case-sensitive prefix "Basic "; substring(6) removes it.
  	if( auth!=null && auth.startsWith("Basic ")){
  		auth = decode64(auth.substring(6));
  		// The limit of 2 keeps later colons in the password, so "user:pa:ss" gives "user" and
  		// "pa:ss". A value without a colon gives a single element, leaving the password null.
  		if ( auth != null ) {
  			// Split only at the first colon; the password may contain colons.
  			return auth.split(":", 2);
  		}
  	}
  	return null;
  }
  
  // Returns the data unchanged if it is not valid base64.
  public static String decode64(String data) {
		byte[] stuff = null;
		
		if (null == data) {
      return null;
    }else {
    	BASE64Decoder base64 = new BASE64Decoder();
      try {
      	// The regex accepts only complete four-character groups with "=" padding at the end; for
      	// example, a six-character value fails and is returned unchanged.
      	String base64Rejex = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
      	Pattern r = Pattern.compile(base64Rejex);
      	Matcher m = r.matcher(data);
      	// Both the commons-codec check and the regex must pass before decoding is attempted.
      	if ( !Base64.isBase64(data.getBytes()) || !m.find() )
      		return data;
      	stuff = base64.decodeBuffer(data);
      } catch (Exception e) {
      }
      
      // The decoded bytes are turned into text using the platform default charset.
      data = new String(stuff);
      return data;
    }
	}
    
  
  /**
   * If encoding throws, the input is returned unchanged.
   */
  public static String encode64(String data) {
  	BASE64Encoder base64 = new BASE64Encoder();
  	try {
			data = base64.encodeBuffer(data.getBytes());
		} catch (Exception e) {
		}
		return data;
  }
   
  
}
