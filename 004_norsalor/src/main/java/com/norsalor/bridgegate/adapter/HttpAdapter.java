/*
 * Moves data between workflow items and an HTTP or HTTPS endpoint. readDataFromAdapter fetches a
 * URL into a DataStream. writeDataToAdapter sends a DataStream with the configured request method
 * and leaves the response body in iStream. iStream is the shared hand-off: a write followed by a
 * read returns the write's response, and closeDataCollector closes and clears it. Settings come
 * from attributeMap, mostly expanded through expandWithSessionVars, and results such as status,
 * headers, DATA_SIZE and DATA_FOUND are published as workflow item variables through wfSession;
 * the remaining methods describe the adapter to its configuration form.
 */
package com.norsalor.bridgegate.adapter;

import com.google.common.base.Preconditions;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.http.HTTPConstants;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.util.TextUtils;

/**
 * Host http(s) adapter
 */
public class HttpAdapter extends AbstractSSLAdapter implements IAdapter {

    private static final long serialVersionUID = -4365370958125401325L;
    /**
     * Chunk size for copying a response into memory; error pages are read into buffers of half
     * this size (4096 bytes) in handleRespCode and doDelete.
     */
    static final int BUF_SIZE = 8192;
   
    /**
     * Pending response body shared between calls. The do* methods used by writeDataToAdapter leave
     * the response here, readDataFromAdapter buffers it instead of opening a new connection when
     * it is non-null, and closeDataCollector closes and clears it. Transient, so it is not part of
     * the serialized adapter.
     */
    private transient InputStream iStream = null;

    /**
     * Counts failures that asked for a retry on this adapter instance. It is compared with
     * getRetryCount() so the attempt where numTries + 1 equals the retry count reports the error
     * instead of asking again. Nothing in this class resets it.
     */
    private int numTries = 0;
  

    /* (non-Javadoc)
     * @see com.norsalor.bridgegate.adapter.IAdapter#getInboundLocalizedSessionVars()
     */
    public ArrayList getInboundLocalizedSessionVars() {
		// Localized display names of the variables a read publishes; the list grows past its
		// initial capacity of 2 as needed. USERNAME has no branch in getInboundCoreSessionVar, so
		// its localized name passes through that mapping unchanged.
		ArrayList list = new ArrayList(2);
		list.add(LocalizedText.getLocalizedString("CONNECTIONSTRING"));
		list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
		list.add(LocalizedText.getLocalizedString("HTTP_STATUS_CODE"));
		list.add(LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE"));
		list.add(LocalizedText.getLocalizedString("CONTENT_TYPE"));
		list.add(LocalizedText.getLocalizedString("CONTENT_LENGTH"));
		list.add(LocalizedText.getLocalizedString("USERNAME"));
		return list;
	}

	/* (non-Javadoc)
	 * @see com.norsalor.bridgegate.adapter.IAdapter#getOutboundLocalizedSessionVars()
	 */
	public ArrayList getOutboundLocalizedSessionVars() {
		// CONTENT_TYPE and REQUEST_TYPE are added raw rather than localized;
		// getOutboundCoreSessionVar and getOutboundLocalizedSessionVar have no branch for them
		// either, so they round-trip unchanged.
		ArrayList list = new ArrayList(2);
		list.add(LocalizedText.getLocalizedString("HTTP_HEADER_ALLOW"));
		list.add(LocalizedText.getLocalizedString("CONNECTIONSTRING"));
		list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
		list.add(LocalizedText.getLocalizedString("HTTP_STATUS_CODE"));
		list.add(LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE"));
		list.add("CONTENT_TYPE");
		list.add("REQUEST_TYPE");
		return list;
	}

	/* (non-Javadoc)
	 * @see com.norsalor.bridgegate.adapter.IAdapter#getDefaultSessionVarValues()
	 */
	public HashMap getDefaultSessionVarValues() {
		// Defaults keyed by core variable name; HTTP_HEADER_ALLOW has no default entry.
		HashMap map = new HashMap();
		map.put("CONNECTIONSTRING", "");
		map.put("DATA_SIZE", "0");
		map.put("HTTP_STATUS_CODE", "");
		map.put("HTTP_STATUS_MESSAGE", "");
		map.put("CONTENT_TYPE", "");
		map.put("CONTENT_LENGTH", "0");
		// This second put for CONTENT_TYPE replaces the empty value put earlier, so the returned
		// default is text/html.
		map.put("CONTENT_TYPE", "text/html");
		map.put("REQUEST_TYPE", "GET");
		map.put("USERNAME", ""); 
		return map;
	}

	/* (non-Javadoc)
	 * @see com.norsalor.bridgegate.adapter.IAdapter#getInboundCoreSessionVar(java.lang.String)
	 */
	public String getInboundCoreSessionVar(String varName) {
		  // Maps a localized display name back to its core name by comparing it with each
		  // localized string in turn. Any name that matches none, including a core name passed in
		  // directly, is returned as given. A null varName throws NullPointerException at the
		  // first equals.
		  String coreVal = varName;
	      if (varName.equals(LocalizedText.getLocalizedString("CONNECTIONSTRING")))
	          coreVal = "CONNECTIONSTRING";
	      else if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE")))
	          coreVal = "DATA_SIZE";
	      else if (varName.equals(LocalizedText.getLocalizedString("HTTP_STATUS_CODE")))
	          coreVal = "HTTP_STATUS_CODE";
	      else if (varName.equals(LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE")))
	          coreVal = "HTTP_STATUS_MESSAGE";
	      else if (varName.equals(LocalizedText.getLocalizedString("CONTENT_TYPE")))
	          coreVal = "CONTENT_TYPE";
	      else if (varName.equals(LocalizedText.getLocalizedString("CONTENT_LENGTH")))
	          coreVal = "CONTENT_LENGTH";
	      return coreVal;
	}

	/* (non-Javadoc)
	 * @see com.norsalor.bridgegate.adapter.IAdapter#getOutboundCoreSessionVar(java.lang.String)
	 */
	public String getOutboundCoreSessionVar(String varName) {
		// Same mapping for outbound names. It recognizes HTTP_HEADER_ALLOW instead of CONTENT_TYPE
		// and CONTENT_LENGTH.
		String coreVal = varName;
	      if (varName.equals(LocalizedText.getLocalizedString("CONNECTIONSTRING")))
	          coreVal = "CONNECTIONSTRING";
	      else if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE")))
	          coreVal = "DATA_SIZE";
	      else if (varName.equals(LocalizedText.getLocalizedString("HTTP_STATUS_CODE")))
	          coreVal = "HTTP_STATUS_CODE";
	      else if (varName.equals(LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE")))
	          coreVal = "HTTP_STATUS_MESSAGE";
	      else if (varName.equals(LocalizedText.getLocalizedString("HTTP_HEADER_ALLOW")))
	          coreVal = "HTTP_HEADER_ALLOW";
	      return coreVal;
	}

	/* (non-Javadoc)
	 * @see com.norsalor.bridgegate.adapter.IAdapter#getInboundLocalizedSessionVar(java.lang.String)
	 */
	public String getInboundLocalizedSessionVar(String varName) {
	    // Inverse of getInboundCoreSessionVar: each of the six known core names becomes its
	    // localized text, and any other name comes back unchanged.
	    String locVal = varName;
        if (varName.equals("CONNECTIONSTRING"))
            locVal = LocalizedText.getLocalizedString("CONNECTIONSTRING");
        else if (varName.equals("DATA_SIZE"))
            locVal = LocalizedText.getLocalizedString("DATA_SIZE");
        else if (varName.equals("HTTP_STATUS_CODE"))
            locVal = LocalizedText.getLocalizedString("HTTP_STATUS_CODE");
        else if (varName.equals("HTTP_STATUS_MESSAGE"))
            locVal = LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE");
        else if (varName.equals("CONTENT_TYPE"))
            locVal = LocalizedText.getLocalizedString("CONTENT_TYPE");
        else if (varName.equals("CONTENT_LENGTH"))
            locVal = LocalizedText.getLocalizedString("CONTENT_LENGTH");
        return locVal;
	}

	/* (non-Javadoc)
	 * @see com.norsalor.bridgegate.adapter.IAdapter#getOutboundLocalizedSessionVar(java.lang.String)
	 */
	public String getOutboundLocalizedSessionVar(String varName) {
		// Inverse of getOutboundCoreSessionVar for the five outbound core names it knows; other
		// names come back unchanged.
		String locVal = varName;
        if (varName.equals("CONNECTIONSTRING"))
            locVal = LocalizedText.getLocalizedString("CONNECTIONSTRING");
        else if (varName.equals("DATA_SIZE"))
            locVal = LocalizedText.getLocalizedString("DATA_SIZE");
        else if (varName.equals("HTTP_STATUS_CODE"))
            locVal = LocalizedText.getLocalizedString("HTTP_STATUS_CODE");
        else if (varName.equals("HTTP_STATUS_MESSAGE"))
            locVal = LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE");
        else if (varName.equals("HTTP_HEADER_ALLOW"))
            locVal = LocalizedText.getLocalizedString("HTTP_HEADER_ALLOW");
        return locVal;
	}


	/**
	 * Delegates to GeneralUtil. The read and write paths call it unless URLENCODE is exactly
	 * FALSE.
	 */
	public static String encodeURL(String url) {
		return GeneralUtil.encodeURL(url);
	}
	
	private void captureHeaderFields(HttpURLConnection c, int respCode) {
		// Publishes every response header as a workflow item variable so later workflow steps can
		// read it. It must run after getResponseCode, once the response headers are available.
		Map<String,List<String>> map = c.getHeaderFields();
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// HttpURLConnection reports the status line under a null key, so that entry is
			// skipped; captureWfItemVars records status code and message separately.
			if (key != null) {
				// The value is the header's List rendered with toString, so a header with several
				// values is stored as, for example, [GET, POST].
				String value = "" + c.getHeaderFields().get(key);
				// An Allow header is stored under HTTP_HEADER_ALLOW, the outbound core variable
				// name. Every other header is stored under its upper-cased name, e.g. Content-Type
				// becomes CONTENT-TYPE.
				if ("ALLOW".equalsIgnoreCase(key)) {
					try {
						wfSession.addWfItemVar(wfItem.getId(), "HTTP_HEADER_ALLOW", value);
					} catch (Throwable th) {
						th.printStackTrace();
					}
				} else {
					wfSession.addWfItemVar(wfItem.getId(), key.toUpperCase(), value);
				}
				Log.debug(getWfKey(), this.getClass(), key.toUpperCase() + " " + value);
			}
		}
	}

	private void captureWfItemVars(HttpURLConnection c, int respCode) throws IOException {
		// Records status code, status message and Last-Modified. When the Last-Modified header is
		// absent, getLastModified returns 0, so FILE_DATE still holds a rendered Date rather than
		// being empty.
		String respMessage = c.getResponseMessage();
		String lastModified = "" + new Date(c.getLastModified());
		wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_CODE", respCode);
		wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_MESSAGE", respMessage);
		wfSession.addWfItemVar(wfItem.getId(), "FILE_DATE", lastModified);
        Log.debug(getWfKey(), this.getClass(), "writeDataToAdapter using HTTPS, respCode: " + respCode);
		Log.debug(getWfKey(), this.getClass(), "writeDataToAdapter using HTTPS, respMessage: " + respMessage);
		Log.debug(getWfKey(), this.getClass(), "FILE_DATE" + lastModified);
	}

	/**
	 * Compares the session-only CALL_CNT with BridgeGateController.MAX_RECURSIVE_WEB_CALLS and
	 * fails once it is exceeded. The method reads the counter but does not increment it; the
	 * portal/translate branches forward the value as a CALL_CNT URL parameter.
	 */
	public void checkForRecursiveCalls() throws Exception {
	    String callCntStr = wfSession.getSessionOnlyVariable("CALL_CNT");
	    int iCnt = 1;
	    // On first use the counter is seeded with 1. This also means the later portal/translate
	    // branches append a number rather than null.
	    if (callCntStr == null || callCntStr.length() <= 0) {
	        wfSession.addSessionOnlyVariable("CALL_CNT", "1");
	    } else {
	        try {
	            // A value that is not an integer is ignored, and the check proceeds with 1.
	            iCnt = Integer.parseInt(callCntStr);
	        } catch (Exception ex) {
	        }
	    }
	    // Example: with a maximum of 5, CALL_CNT=5 passes and CALL_CNT=6 throws
	    // BridgeGateException with the MAX_CALL_WF key.
	    if (iCnt > BridgeGateController.MAX_RECURSIVE_WEB_CALLS) {
	        throw new BridgeGateException(LocalizedText.encodeKey("MAX_CALL_WF"));
	    }
	}
	
    /* (non-Javadoc)
     * @see com.norsalor.bridgegate.adapter.IAdapter#readDataFromAdapter()
     */
    public DataStream readDataFromAdapter() throws Exception {
    	// Reads the configured source into a DataStream. A one-shot file name override wins when
    	// set. Otherwise a new connection is opened when iStream is null, or else the response a
    	// preceding write left in iStream is used. The recursion check runs first, so an over-deep
    	// call chain fails before any network work.
    	checkForRecursiveCalls();
        DataStream dataStream = null;

        // Variables are reset to empty defaults before reading. The exception is a SendData item
        // waiting for a synchronous response, where the values the write just recorded must
        // survive for the read that follows.
        if (!((wfItem instanceof SendData) && (((SendData) wfItem).isReceiveSynchronousResponse()))) { 
	    	wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "0");
	    	wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_CODE", "");
	    	wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_MESSAGE", "");
	    	wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE", "");
	    	wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH", "0");
        }

        // If the keystore alias was specified, make sure it has been provisioned
        try {
            // The alias check only adds status messages and logs its own failures, so a missing
            // alias does not stop the read. connectGracefully still uses whatever alias is
            // configured.
            String alias = expandWithSessionVars(wfItem.getId(), (String) attributeMap.get("KEY_ALIAS"), "KEY_ALIAS");
            // Two levels of diagnosis: one message when hasKeyAlias rejects the alias, and a
            // second when hasKeystoreAlias still finds it. Both name the keystore's absolute path.
            if (!TextUtils.isEmpty(alias) && !BridgeGateController.getInstance().hasKeyAlias(alias)) {
                EncodeableMessage encMsg = new EncodeableMessage("FRG_MISSING_PRIVATE_ALIAS_");
                encMsg.addArgument(alias);
                encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeMessage(encMsg));
                if (BridgeGateController.getInstance().hasKeystoreAlias(alias)) {
                    encMsg = new EncodeableMessage("FRG_KEYSTORE_ALIAS");
                    encMsg.addArgument(alias);
                    encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeMessage(encMsg));
                }
            }
        } catch (Exception ex) {
            Log.error(getClass(), " readDataFromAdapter() error checking keystore alias: ", ex);
        }

        // The override is consumed once and cleared, so the next read goes back to the URL.
        // captureIdentifier still computes the URL so the item's identifier matches what a network
        // read would show.
        if (null != wfSession.getFileNameOverride()) {
            dataStream = new DataStream(new File(wfSession.getFileNameOverride().toString()));
            wfSession.addWfItemVar(wfItem.getId(), "FILENAME", wfSession.getFileNameOverride().toString());
            wfSession.setFileNameOverride(null);

            // attempt to set the wfItem's identifier
            captureIdentifier();
        } else if (iStream == null) {
                String id = wfItem.getId();
                // CONNECTIONSTRING records the expanded URL before the CALL_CNT suffix and URL
                // encoding are applied, so the variable shows the configured address.
                String urlStr = expandWithSessionVars(id, (String) attributeMap.get("CONNECTIONSTRING"), "");
                wfSession.addWfItemVar(wfItem.getId(), "CONNECTIONSTRING", urlStr);
                String username = expandWithSessionVars(id, (String) attributeMap.get("USERNAME"), "");
                String password = expandWithSessionVars(id, (String) attributeMap.get("PASSWORD"), "");
                // errMsg keeps the expanded URL for error texts and falls back to the
                // ERR_PROPERTIES_NOT_SET key when expansion yields null.
                String errMsg = urlStr;
                if (errMsg == null) errMsg = LocalizedText.encodeKey("ERR_PROPERTIES_NOT_SET");
                Log.debug(getWfKey(), this.getClass(),LocalizedText.getLocalizedString("FRG_ACCESS_URL_") + " " + urlStr);
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_ACCESS_URL_") + " " + errMsg);
        
                try {
                    setHasMoreData(false);
        
                    if (urlStr.indexOf("portal/translate") > -1 || urlStr.indexOf("portal\\translate") > -1) {
                        urlStr += "&CALL_CNT="+wfSession.getSessionOnlyVariable("CALL_CNT");
                    }

                    // use the setting for encoding the URL unless it's explicitly set to false
                    if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
                        // Only the exact upper-case string FALSE disables encoding. An absent
                        // attribute, TRUE or a lower-case false all lead here.
                        urlStr = encodeURL(urlStr);
                    }

                    // A MalformedURLException from here is caught below: DATA_FOUND is set to
                    // FALSE and it is rethrown as an ERR_INVALID_URL_ BridgeGateException.
                    URL url = new URL(urlStr);
                    try {
                        // The encoded URL becomes the item's identifier. A failure to set it is
                        // only logged, so it cannot abort the read.
                        if ((wfItem != null) && (urlStr != null)) {
                            wfItem.setIdentifier(urlStr);
                        }
                    } catch (Exception ex) {
                        Log.debug(getClass(), "readDataFromAdapter() calling wfItem.setIdentifier() error: ", ex);
                    }
                    URLConnection c = url.openConnection();
                    c.setDoOutput(true);

                    // Basic authentication is added only for a non-empty user name. The header is
                    // Base64 of user:password in the platform default charset; user a with
                    // password b gives Basic YTpi. Only the user name is published as a workflow
                    // variable.
                    if ((username != null) && (username.length() > 0)) {
                        String userpass = username + ":" + password;
                        wfSession.addWfItemVar(wfItem.getId(), "USERNAME",  username);
                        getWorkFlowItem().appendStatusMessage(
                                LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
                        // encoding the username/password for basic authentication with the webservice provider
                        String basicAuth = "Basic " + javax.xml.bind.DatatypeConverter.printBase64Binary(userpass.getBytes());
                        c.setRequestProperty ("Authorization", basicAuth);
                    }

                    // Set the configured custom header fields on the request
                    try {
                    	// Custom header fields are parsed from the packed attribute. Each value is
                    	// expanded with session variables, published as a workflow variable and
                    	// set on the request, and the full list is echoed in one status message.
                    	// Any error is logged and the request goes ahead without the remaining
                    	// headers.
                    	String httpCustomHeaderFields = (String) attributeMap.get("HTTP_CUSTOM_HEADER_FIELDS");
            	    	Map<String, String> headerFields = getCustomHeaderFields (httpCustomHeaderFields);
            	    	if (headerFields != null && !headerFields.isEmpty()) {
            	    		StringBuffer sb = new StringBuffer();
                    		Iterator<Map.Entry<String, String>> it = headerFields.entrySet().iterator();
                    		while (it.hasNext()) {
                    	        Map.Entry<String, String> entry = it.next();
                    			String key = entry.getKey();
                    			String value = entry.getValue();
                    			if (key != null) {
                    				value = "" + expandWithSessionVars(wfItemId, value, key);
                    				getWorkFlowItem().getWfSession().addWfItemVar(getWorkFlowItem().getId(), key, value);
                    				c.setRequestProperty(key, value);
                    				sb.append(key + "=" + value +"\r\n");
                    			}
                    		}
		    				getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_GET_DATA_HEADER_FIELDS_") + sb.toString());
            	    	}
                    } catch (Exception ex) {
                        Log.error(getClass(), " readDataFromAdapter() error extracting/setting Custom Header Fields on HTTP GetData. ", ex);
                	}
                    
                	// Only the exact string TRUE counts as forcing host verification.
                	// connectGracefully configures HTTPS on the connection object c itself, so the
                	// later getHeaderField and getInputStream calls on c use that setup.
                	final String forceHostVerificationStr = (String) attributeMap.get("FORCE_HOST_VERIFICATION");
                	final Iterator<HttpURLConnection> iterator = connectGracefully(c, forceHostVerificationStr != null && forceHostVerificationStr.equals("TRUE")).iterator();
				    // Status handling runs for the HTTP view of c that connectGracefully returns.
				    // When it returns none, the code goes straight to reading the input stream
				    // without checking a status.
				    while (iterator.hasNext()) {
	        			final HttpURLConnection httpConn = iterator.next();
		        		// getResponseCode sends the request. Code and message are recorded before
		        		// any decision, so they are visible even when the read then fails.
		        		int respCode = httpConn.getResponseCode();
	                    final String resMsg = httpConn.getResponseMessage() == null ? "" : httpConn.getResponseMessage();
	                    
		        		wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_CODE", respCode);
	                    wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_MESSAGE", resMsg);
	                    // Any final status of 300 or above counts as a failure here: unfollowed
	                    // redirects and all client and server errors.
	                    if (respCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
				        	// report the error, or ask for a retry while retries remain
					        if (!retryOnFailure() || (retryOnFailure() && ( numTries + 1 == getRetryCount()))) {
			                    // This branch handles the last attempt: retries are off, or, with
			                    // a retry count of 3, numTries has reached 2 after two earlier
			                    // failures. The error page and status become error messages,
			                    // DATA_FOUND is set to FALSE, and the read returns null instead of
			                    // throwing.
			                    iStream = httpConn.getErrorStream();
			                    byte errPage[] = new byte[4096];
			                    while (iStream != null) {
			                        int charsRead = iStream.read(errPage);
			                        if (charsRead == -1) {
			                            break;
			                        }
			                    }
			                    // The page bytes are decoded with the controller's default
			                    // encoding. trim() also removes the zero bytes left at the end of
			                    // the 4096-byte buffer when the page was shorter, since NUL sorts
			                    // below space.
			                    String errPageString = new String(errPage, BridgeGateController.getDefaultEncoding());
			                    getWorkFlowItem().appendErrorMessage("HTTP_STATUS_CODE = " + respCode);
		                        getWorkFlowItem().appendErrorMessage("HTTP_STATUS_MESSAGE = " + resMsg);
			                    getWorkFlowItem().appendErrorMessage(LocalizedText.encodeKey("ERR_ACCESS_URL_")+errPageString.trim());
			    	        	wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
			    	        	
		                        return null;
			                }
			                // Not the last attempt yet: the counter is bumped, and an exception
			                // carrying the MSG_RETRYING_HTTP_GET key signals a retry. Example with
			                // retry count 3: the attempts with numTries 0 and 1 throw this, and
			                // the attempt with numTries 2 reports the error.
			                numTries++;
				        	throw new Exception(LocalizedText.encodeKey("MSG_RETRYING_HTTP_GET"));
	                    }
				    }

                    // no error response, so read the data
                    wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE", c.getHeaderField("Content-Type"));
                    wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH", c.getHeaderField("Content-Length"));
                    // The response body is kept in iStream and then buffered; the stream stays
                    // referenced until closeDataCollector clears it.
                    iStream = c.getInputStream();
                    dataStream = createDataStreamFromInputStream();
                } catch (MalformedURLException mUrl) {
	    	        // A malformed URL marks DATA_FOUND as FALSE and is rethrown as
	    	        // ERR_INVALID_URL_ followed by the expanded URL text.
	    	        wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
                    throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + errMsg +" : " + mUrl.getMessage(),
                            mUrl);
                } catch (Exception e) {
		    		// The retry signal is rethrown as a plain Exception with the same key, so it
		    		// is not wrapped in BridgeGateException and DATA_FOUND is left as it was.
		    		// Every other failure becomes ERR_ACCESS_URL_ with DATA_FOUND set to FALSE.
		    		if (e.getMessage() != null && e.getMessage().contains("MSG_RETRYING_HTTP_GET")) throw new Exception(LocalizedText.encodeKey("MSG_RETRYING_HTTP_GET"));
	    	    	wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
                    throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + errMsg+" : " + e.getMessage(), e);
                }
        } else {
        	// A response left by a preceding write is buffered without opening a new connection.
        	dataStream = createDataStreamFromInputStream();
        }
        // DATA_SIZE and DATA_FOUND come from the final stream size. An empty body and a null
        // stream both give DATA_SIZE 0 and DATA_FOUND FALSE.
        long dataSize = 0;
        if (null != dataStream) dataSize = dataStream.getDataStreamSize();

        // add DATA_SIZE to adapter context
        if (wfItem != null) {
            wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + dataSize);

            // add DATA_FOUND to adapter context
            if (dataSize > 0) {
                wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "TRUE");
            } else {
                wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
            }
        } else {
            Log.debug(getWfKey(), this.getClass(), "There is no wfItem set.");
        }
        return dataStream;
    }

    /**
     * Sets the item identifier to the URL a network read would use, with the same CALL_CNT suffix
     * and encoding rules, without connecting. Any failure, including a null CONNECTIONSTRING, is
     * logged at debug level and swallowed so the file-override read carries on.
     */
    private void captureIdentifier() {
        try {
            String id = wfItem.getId();
            String urlStr = expandWithSessionVars(id, (String) attributeMap.get("CONNECTIONSTRING"), "");
            wfSession.addWfItemVar(wfItem.getId(), "CONNECTIONSTRING", urlStr);
            if (urlStr.indexOf("portal/translate") > -1 || urlStr.indexOf("portal\\translate") > -1) {
                urlStr += "&CALL_CNT="+wfSession.getSessionOnlyVariable("CALL_CNT");
            }

            // use the setting for encoding the URL unless it's explicitly set to false
            if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
                urlStr = encodeURL(urlStr);
            }

            try {
                if ((wfItem != null) && (urlStr != null)) {
                    wfItem.setIdentifier(urlStr);
                }
            } catch (Exception ex) {
                Log.debug(getClass(), "captureIdentifier() calling wfItem.setIdentifier() error: ", ex);
            }
        } catch (Exception ex) {
            Log.debug(getClass(),"captureIdentifier()  error: ", ex);
        }
    }

    /**
	 * Copies the {@link InputStream} field {@link #iStream} to the specified
	 * {@link ByteArrayOutputStream}, stopping once the in memory limit has
	 * been exceeded.
	 * 
	 * @param boas
	 *            the ByteArrayOutputStream to copy the iStream into
	 * @return the number of bytes in the stream copied.
	 * @throws IOException
	 */
	public long copyIStreamToBoas(ByteArrayOutputStream boas)
			throws IOException {
		// Both checks throw NullPointerException, so iStream must be set first;
		// createDataStreamFromInputStream calls this only when iStream is non-null.
		Preconditions.checkNotNull(iStream);
		Preconditions.checkNotNull(boas);
		long total = 0;
		byte[] buf = new byte[BUF_SIZE];
		int r;
		// Reads 8192-byte chunks until end of stream, but stops right after the chunk that pushes
		// the total past getInMemMaxSize(). Example: with a limit of 10000, two chunks give 16384
		// and the loop stops, leaving the rest of the stream unread for the caller to spill to
		// disk. The return value is the count copied, not the stream length.
		do {
			r = iStream.read(buf);
			if (r != -1) {
				boas.write(buf, 0, r);
				total += r;
				if (BridgeGateController.getInstance().getInMemMaxSize() < total) {
					break;
				}
			}
		} while (r != -1);
		return total;
	}

    /**
     * Turns iStream into a DataStream, kept in memory when small and spilled to a temporary file
     * otherwise. The in-memory branch needs a non-empty copy strictly below the limit; a copy of
     * exactly the limit, or of zero bytes, goes to a file. Returns null when iStream is null.
     */
    private DataStream createDataStreamFromInputStream() throws IOException {
        DataStream returnDataStream = null;
        ByteArrayOutputStream boas = null;
        boolean closeBoas = true;
    	try {
	        if (iStream != null) {
				boas = new ByteArrayOutputStream();
				long size = copyIStreamToBoas(boas);
				
	        	// copyIStreamToBoas stops early only after exceeding the limit, so a size below
	        	// the limit means the whole stream is already in boas.
	        	if (size > 0 && BridgeGateController.getInstance().getInMemMaxSize() > size) {
	        		returnDataStream = new DataStream(boas);
	        		// Ownership of boas passes to the DataStream, so the finally block must not
	        		// close it.
	        		closeBoas = false;
	        	} else {
			        // File branch: the bytes already buffered are written first, then the rest of
			        // the stream is copied in 1 MiB chunks, so the file holds the whole body in
			        // order.
			        byte byt[] = new byte[1024 * 1024];
	                int len = 0;
			        String localFile = FileUtil.getTempFileName("BRIDGEGATE_HTTP", "http_", "DAT");
			        File file = new File(localFile);
			        // Only the temp file's name, not its path, is published as FILENAME.
			        wfSession.addWfItemVar(wfItem.getId(), "FILENAME", file.getName());
			
			        file.createNewFile();
			        try (FileOutputStream fo = new FileOutputStream(file)) {
			            if ((boas != null) && boas.size()>0) {
			            	byte[] bla = boas.toByteArray();
			                fo.write(bla, 0, bla.length);
			            }
			            while (iStream != null && (len = iStream.read(byt)) > -1) {
			                fo.write(byt, 0, len);
			            }
			        }
			        returnDataStream = new DataStream(file);
	        	}
	        }
        } finally {
        	// boas is closed only when it was not handed to the DataStream; a close failure is
        	// logged at debug level and not propagated.
        	try {
	        	if (closeBoas && boas != null) boas.close();
        	} catch (Exception e) {
        		Log.debug(HttpAdapter.class, e);
        	}
        }
        return returnDataStream;
    }

    /**
     * Wraps the connection as an HTTP connection, setting up SSL when it is an HTTPS connection.
     *
     * @param connection the connection
     * @param forceHostVerification force host verification
     *
     * @return  the HttpURLConnection, or an empty option if it could not be set up
     */
    private Option<HttpURLConnection> connectGracefully(final URLConnection connection, final boolean forceHostVerification) {
        // The connection is used through the HttpURLConnection view safeCast yields. When that
        // view is also HTTPS, an SSLContext is created for the SSL_TYPE attribute, defaulting to
        // TLS, and initialised with key managers from the controller keystore and the expanded
        // KEY_ALIAS. The null trust-manager argument makes SSLContext use its default trust
        // managers.
        try {
            final Iterator<HttpURLConnection> it = GeneralUtil.safeCast(connection, HttpURLConnection.class).iterator();
            if (it.hasNext()) {
                final HttpURLConnection http = it.next();
                for (final HttpsURLConnection https: GeneralUtil.safeCast(http, HttpsURLConnection.class)) {
                    final SSLContext sslContext = SSLContext.getInstance(
                    		Optional.ofNullable((String) this.attributeMap.get("SSL_TYPE")).orElse("TLS"));
                    final BridgeGateController controller = BridgeGateController.getInstance();
                    sslContext.init(
                            getKeyManagers(controller.getKeystore(), controller.getKeystorePassword(),
                            		expandWithSessionVars(wfItemId, (String) this.attributeMap.get("KEY_ALIAS"), "")),
                            null,
                            new SecureRandom());
                    // The factory is set on this connection instance only; the JVM-wide default
                    // HttpsURLConnection factory is left as it is.
                    https.setSSLSocketFactory(sslContext.getSocketFactory());
                }
                return Option.of(http);
            }
        } catch (final Exception e) {
            // Any failure, such as an unknown SSL_TYPE or a keystore problem, is added as an error
            // message on the item and an empty Option is returned, so callers get no exception
            // from here.
            this.wfSession.appendErrorMessage("Could not create HTTPS connection: " + e.getMessage(), this.getWorkFlowItem().getId());
            Log.debug(this.getClass(), "Could not create HTTPS connection", e);
        }
        return None.of();
    }

    /**
     * createConnection
     * 
     * @param urlStr
     *            string
     * 
     * @return HttpURLConnection
     */
    private HttpURLConnection createConnection(String urlStr) {
    	// Convenience overload without credentials, so no Authorization header is added.
    	return createConnection(urlStr, null, null);
    }
    
    /**
     * createConnection
     * 
     * @param urlStr
     *            string
     * @param username
     * @param password
     * 
     * @return HttpURLConnection
     */
    private HttpURLConnection createConnection(String urlStr, String username, String password) {
	    // Builds the connection for the write paths: REQUEST_TYPE as the method (default GET), the
	    // URL encoded unless URLENCODE is exactly FALSE, HTTPS set up by connectGracefully, Basic
	    // authentication for a non-empty user name, and redirects disabled. Any failure is logged
	    // at debug level and null is returned, which doPost checks for explicitly.
	    HttpURLConnection retVal = null;
        try {
        	String requestType = (String) attributeMap.get("REQUEST_TYPE");
        	if (requestType == null || requestType.length() == 0) requestType = "GET";
            
            if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
            	urlStr = encodeURL(urlStr);
            }
        	
            URL url = new URL(urlStr);
            final String forceHostVerificationStr = (String) this.attributeMap.get("FORCE_HOST_VERIFICATION");
            try {
                if ((wfItem != null) && (urlStr != null)) {
                    wfItem.setIdentifier(urlStr);
                }
            } catch (Exception ex) {
                Log.debug(getClass(), "createConnection() calling wfItem.setIdentifier() error: ", ex);
            }
        	
		    final Iterator<HttpURLConnection> iterator = connectGracefully(
		            url.openConnection(),
		            forceHostVerificationStr != null && forceHostVerificationStr.equals("TRUE")).iterator();
            if (iterator.hasNext()) {
	            final HttpURLConnection httpConn = iterator.next();
                if ((username != null) && (username.length() > 0)) {
                    String userpass = username + ":" + password;
                    wfSession.addWfItemVar(wfItem.getId(), "USERNAME",  username);
                    getWorkFlowItem().appendStatusMessage(
                            LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
                    // encoding the username/password for basic authentication with the webservice provider
                    String basicAuth = "Basic " + javax.xml.bind.DatatypeConverter.printBase64Binary(userpass.getBytes());
                    httpConn.setRequestProperty ("Authorization", basicAuth);
                }
			    retVal = httpConn;
            }
	        // With redirects off, a 3xx reply reaches the caller as is, and handleRespCode treats
	        // it as an error because it is at least 300.
	        retVal.setInstanceFollowRedirects(false);
	        // getConnectionOutputStream sets POST or PUT again for the methods that carry a body,
	        // so this value matters mainly for the methods without one.
	        retVal.setRequestMethod(requestType);
		} catch (Exception ex) {
	        Log.debug(getClass(), " createConnection() Exception:", ex);
	    }
    	
    	return retVal;
    }
    
    /* (non-Javadoc)
     * @see com.norsalor.bridgegate.adapter.IAdapter#getAdapterType()
     */
    public String getAdapterType() {
        return "HTTP";
    }
    
    /* (non-Javadoc)
     * @see com.norsalor.bridgegate.adapter.IAdapter#closeDataCollector(boolean)
     */
    public void closeDataCollector(boolean status) {
        // Closes any pending response stream and clears the field, so the next readDataFromAdapter
        // opens a fresh connection. A close failure is logged rather than thrown.
        try {
        	if (iStream != null) {
        		iStream.close();
        	}
        	iStream = null;
        } catch (Exception e) {
			Log.exception(getWfKey(), this.getClass(), e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.norsalor.bridgegate.adapter.IAdapter#writeDataToAdapter(com.norsalor.bridgegate.DataStream)
     */
    public boolean writeDataToAdapter(DataStream dc) throws Exception {
        // Sends dc to the configured URL with the method named by REQUEST_TYPE and leaves the
        // response in iStream for readDataFromAdapter. Only the exact upper-case names POST, PUT,
        // DELETE, HEAD, OPTIONS and TRACE select their handlers; anything else, including
        // lower-case post, falls through to doGet.
        boolean retVal = true;
		checkForRecursiveCalls();
		String encodingToSendWith = (String) attributeMap.get("ENCODING");
		// Resolved through BridgeGateController.getDefaultEncoding. The result encodes string
		// bodies and forms the charset of the default Content-Type.
		encodingToSendWith = BridgeGateController.getDefaultEncoding(encodingToSendWith);
		// An ID attribute overrides the item id as the scope for variable expansion, while
		// published variables still go under wfItem.getId().
		String id = (String) attributeMap.get("ID");
    	if (id == null) id = wfItem.getId();
        String urlStr = expandWithSessionVars(id, (String) attributeMap.get("CONNECTIONSTRING"), "");
        String errMsg = urlStr;
        if (errMsg == null) errMsg = LocalizedText.encodeKey("ERR_PROPERTIES_NOT_SET");
        
        String requestType = (String) attributeMap.get("REQUEST_TYPE");
        if (requestType == null || requestType.length() == 0) requestType = "GET";
        
        String contentType = expandWithSessionVars(id, (String) attributeMap.get("CONTENT_TYPE"), "");
        // Without a configured content type, the request declares HTML in the send encoding, e.g.
        // text/html; charset=UTF-8.
        if (contentType == null || contentType.length() == 0) {
            contentType = "text/html; charset=" + encodingToSendWith;
        }
        
        String SOAPAction = expandWithSessionVars(id, (String) attributeMap.get("SOAP_ACTION"), "");
        String httpCustomHeaderFields = (String) attributeMap.get("HTTP_CUSTOM_HEADER_FIELDS");
    	final Map<String, String> headerFields = getCustomHeaderFields(httpCustomHeaderFields);
        
    	// Request details are published before sending, and status code and message are cleared,
    	// so a failed send does not show values from an earlier run.
    	wfSession.addWfItemVar(wfItem.getId(), "REQUEST_TYPE", requestType);
    	wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE", contentType);
    	if (SOAPAction != null && SOAPAction.length() > 0) {
    		wfSession.addWfItemVar(wfItem.getId(), "SOAP_ACTION", SOAPAction);
    	}
        wfSession.addWfItemVar(wfItem.getId(), "CONNECTIONSTRING", urlStr);
        wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_CODE", "");
        wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_MESSAGE", "");
        
        String username = expandWithSessionVars(id, (String) attributeMap.get("USERNAME"), "");
        String password = expandWithSessionVars(id, (String) attributeMap.get("PASSWORD"), "");
		getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_URL_") + urlStr);

        // If the keystore alias was specified, make sure it has been provisioned
        try {
            // Same alias diagnosis as the read path: status messages only, failures logged, and
            // sending continues.
            String alias = expandWithSessionVars(id, (String) attributeMap.get("KEY_ALIAS"), "KEY_ALIAS");
            if (!TextUtils.isEmpty(alias) && !BridgeGateController.getInstance().hasKeyAlias(alias)) {
                EncodeableMessage encMsg = new EncodeableMessage("FRG_MISSING_PRIVATE_ALIAS_");
                encMsg.addArgument(alias);
                encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeMessage(encMsg));
                if (BridgeGateController.getInstance().hasKeystoreAlias(alias)) {
                    encMsg = new EncodeableMessage("FRG_KEYSTORE_ALIAS");
                    encMsg.addArgument(alias);
                    encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeMessage(encMsg));
                }
            }
        } catch (Exception ex) {
            Log.error(getClass(), " writeDataToAdapter() error checking keystore alias: ", ex);
        }

        if ("POST".equals(requestType)) {
        	retVal = doPost(dc, urlStr, headerFields, errMsg, encodingToSendWith, contentType, SOAPAction, username, password);
        } else
        if ("PUT".equals(requestType)) {
        	retVal = doPut(dc, urlStr, headerFields, errMsg, encodingToSendWith, contentType, SOAPAction, username, password);
        } else
        if ("DELETE".equals(requestType)) {
        	retVal = doDelete(urlStr, headerFields, errMsg, username, password);
        } else
        if ("HEAD".equals(requestType)) {
        	retVal = doHead(urlStr, headerFields, errMsg, username, password);
        } else
        if ("OPTIONS".equals(requestType)) {
        	retVal = doOptions(urlStr, headerFields, errMsg, username, password);
        } else
        if ("TRACE".equals(requestType)) {
        	retVal = doTrace(dc, urlStr, headerFields, errMsg, encodingToSendWith, contentType, SOAPAction, username, password);
        } else {
        	// doGet returns nothing, so a GET-style send reports true unless it throws.
        	doGet(dc, urlStr, headerFields, errMsg, username, password);
        }

        return retVal;
    }
    
    /**
     * Sends an OPTIONS request without a body and records its headers and status through the same
     * capture methods as the other request types.
     */
    private boolean doOptions(String urlStr, Map<String, String> headerFields, String errMsg, String username, String password) {
    	boolean retVal = true;
        try {
        	HttpURLConnection c = createConnection(urlStr, username, password);

            c = setRequestPropertiesFromCustomHeaderFields(c, headerFields);
	        int respCode = c.getResponseCode();
	        captureHeaderFields(c, respCode);
	        captureWfItemVars(c, respCode);
            try {
                // The Allow list replaces the body as iStream, so a following read returns the
                // permitted methods, e.g. [GET, POST, OPTIONS]. With no Allow header the stream
                // holds the four characters null.
                iStream = new ByteArrayInputStream(("" + c.getHeaderFields().get("Allow")).getBytes());
            } catch (Throwable th) {
                th.printStackTrace();
            }
	        // For statuses of 300 and above, handleRespCode puts the error stream into iStream,
	        // replacing the Allow bytes, and returns false.
	        retVal = handleRespCode(c, respCode);
        } catch (MalformedURLException mUrl) {
            // Exception mapping shared by the do* methods. Malformed URLs become ERR_INVALID_URL_,
            // unknown hosts become ERR_ACCESS_URL_ with an Unknown Host suffix, and anything else
            // becomes ERR_ACCESS_URL_ with the cause's message; each is chained to the original
            // exception.
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : " + mUrl.getMessage(),
                    mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + unHst.getMessage() +" Unknown Host.",
            		unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
    	return retVal;
    }

    private boolean doHead(String urlStr, Map<String, String> headerFields, String errMsg, String username, String password) {
    	// Sends a HEAD request and records its headers and status; the response stream is kept in
    	// iStream for a following read.
    	boolean retVal = true;
        try {
        	HttpURLConnection c = createConnection(urlStr, username, password);

            c = setRequestPropertiesFromCustomHeaderFields(c, headerFields);
	        int respCode = c.getResponseCode();
	        captureHeaderFields(c, respCode);
	        captureWfItemVars(c, respCode);
	        retVal = handleRespCode(c, respCode);
            iStream = c.getInputStream();
	        // The result depends on status 200 alone and overrides handleRespCode's verdict, so a
	        // 204 reply returns false even though handleRespCode returned true.
	        retVal = c.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : " + mUrl.getMessage(),
                    mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + unHst.getMessage() +" Unknown Host.",
            		unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
    	return retVal;
    }
    
    private boolean doDelete(String urlStr, Map<String, String> headerFields, String errMsg, String username, String password) {
    	// Sends a DELETE request with no body and stores text read from the response stream in the
    	// workflow variable HTTP.
    	boolean retVal = true;
        try {
        	HttpURLConnection c = createConnection(urlStr, username, password);
        	c.setDoOutput(true);
	        c.setDoInput(true);
	
	        c = setRequestPropertiesFromCustomHeaderFields(c, headerFields);
            int respCode = c.getResponseCode();
	        captureHeaderFields(c, respCode);
	        captureWfItemVars(c, respCode);
            retVal = handleRespCode(c, respCode);
            iStream = c.getInputStream();
            if (iStream != null) {
	        	// The body is read through a 4096-byte buffer. Each read fills it again from the
	        	// start, so the stored text is what the last read left there, padded with zero
	        	// bytes when shorter.
	        	byte errPage[] = new byte[BUF_SIZE/2];
	        	while (iStream != null){
	        		int charsRead = iStream.read(errPage);
	        		if (charsRead==-1) break;
	        	}
	        	String errPageString = new String(errPage, BridgeGateController.getDefaultEncoding());
	            wfSession.addWfItemVar(wfItem.getId(), "HTTP", errPageString);
            }
            iStream = c.getInputStream();
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : " + mUrl.getMessage(),
                    mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + unHst.getMessage() +" Unknown Host.",
            		unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
    	return retVal;
    }
    
    private boolean doPut(DataStream dc, String urlStr, final Map<String, String> headerFields, String errMsg, String encodingToSendWith, String contentType, String SOAPAction, String username, String password) {
    	// Uploads dc with PUT. A file is streamed when dc is backed by an existing regular file,
    	// otherwise the string form is sent; in both cases the declared Content-Length equals the
    	// bytes written.
    	boolean retVal = true;
    	try {
            // The counter is appended before createConnection, so it passes through the URL
            // encoding applied there.
            if (urlStr.indexOf("portal/translate") > -1 || urlStr.indexOf("portal\\translate") > -1) {
                urlStr += "&CALL_CNT="+wfSession.getSessionOnlyVariable("CALL_CNT");
            }
            HttpURLConnection c = createConnection(urlStr, username, password);
            File fileToSend = dc.getFile();
            byte[] bytesToSend = null;
            boolean sendFromFile = fileToSend != null && fileToSend.isFile();
            long contentLength;
            if (!sendFromFile){
            	// String data is read in the session encoding and re-encoded in the send encoding,
            	// so Content-Length counts encoded bytes; the 4-character string café is 5 bytes
            	// in UTF-8.
            	String stringToSend = dc.getAsString(wfSession.getEncoding());
            	if (stringToSend == null) stringToSend = "";
            	bytesToSend = stringToSend.getBytes(encodingToSendWith);
            	contentLength = bytesToSend.length;
            }else{
            	contentLength = fileToSend == null ? 0 : fileToSend.length();
            }
            		
            OutputStream dos = getConnectionOutputStream(c, c.getURL(), contentType, contentLength, "PUT", SOAPAction, headerFields);

            if (sendFromFile){
	            try (InputStream fileInput = new FileInputStream(fileToSend)) {
	                // File data is copied to the request body in 32 KB chunks.
	                byte[] buffer = new byte[32 * 1024];
	                int bytesRead;
	                while((bytesRead = fileInput.read(buffer)) != -1){
	                    dos.write(buffer, 0, bytesRead);
	                }
	            }
            }else{
            	dos.write(bytesToSend);
            }
            dos.flush();
            // Closing the output stream completes the request body before getResponseCode reads
            // the reply.
            dos.close();

	        // Headers, status and handleRespCode's verdict are captured; then the response body is
	        // left in iStream for a later read.
	        int respCode = c.getResponseCode();
	        captureHeaderFields(c, respCode);
	        captureWfItemVars(c, respCode);
	        retVal = handleRespCode(c, respCode);
            iStream = c.getInputStream();
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : " + mUrl.getMessage(),
                    mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + unHst.getMessage() +" Unknown Host.",
            		unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
    	return retVal;
    }
    
    private void doGet(DataStream dc, String urlStr, final Map<String, String> headerFields, String errMsg, String username, String password) {
    	// GET-style send: dc's content is appended to the URL as query text rather than sent as a
    	// body. It is read from the file when dc is backed by one, and from its string form
    	// otherwise.
    	try {
            try {
        		String pUrl = "";
            	File fileToSend = dc.getFile();
                boolean sendFromFile = fileToSend != null && fileToSend.isFile();
                if (!sendFromFile){
                	String stringToSend = dc.getAsString(wfSession.getEncoding());
                	if (stringToSend == null) stringToSend = "";
                	pUrl += stringToSend;
                }else{
                	// The whole file is read into memory through a reader in the session encoding,
                	// with a buffer of 1M characters, before it becomes part of the URL.
                	BufferedReader in = UnicodeSupport.createBufferedReader(fileToSend, wfSession.getEncoding());
                    StringBuffer resultsBF = new StringBuffer();
                    char[] inChar = new char[1024 * 1024];
                    int size = 0;
                    while ((size = in.read(inChar)) > -1) {
                        resultsBF.append(inChar, 0, size);
                    }
                    in.close();
                	pUrl += resultsBF.toString();
            		getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_URL_") + urlStr);
                }
                if (!urlStr.contains("?")){
                	urlStr += "?";
                }
				if (!StringUtils.isEmpty(pUrl) && !pUrl.startsWith("&") && !urlStr.endsWith("&") && !urlStr.endsWith("=")){
					urlStr += "&";
				}
				
				urlStr += pUrl;
                // Only the part before ? is logged, so the appended data stays out of the info
                // log.
                Log.info( getWfKey(), this.getClass(), "Sending data to URL: " + getUrlNoParams(urlStr));

                // CALL_CNT goes after the data and before the URL encoding.
                if (urlStr.indexOf("portal/translate") > -1 || urlStr.indexOf("portal\\translate") > -1) {
                    urlStr += "&CALL_CNT="+wfSession.getSessionOnlyVariable("CALL_CNT");
                }
                // use the setting for encoding the URL unless it's explicitly set to false
                if (!"FALSE".equals((String) attributeMap.get("URLENCODE"))) {
                    urlStr = encodeURL(urlStr);
                }
			    URL url = new URL(urlStr);
			    URLConnection uc = url.openConnection();
		    	final String forceHostVerificationStr = (String) this.attributeMap.get("FORCE_HOST_VERIFICATION");
			    // connectGracefully configures HTTPS on uc itself. The request goes out with the
			    // connection's default method, and redirect handling is left at its default.
			    connectGracefully(uc, forceHostVerificationStr != null && forceHostVerificationStr.equals("TRUE"));
		
			    if ((username != null) && (username.length() > 0)) {
                    String userpass = username + ":" + password;
                    wfSession.addWfItemVar(wfItem.getId(), "USERNAME",  username);
                    getWorkFlowItem().appendStatusMessage(
                            LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
                    // encoding the username/password for basic authentication with the webservice provider
                    String basicAuth = "Basic " + javax.xml.bind.DatatypeConverter.printBase64Binary(userpass.getBytes());
                    uc.setRequestProperty ("Authorization", basicAuth);
			    }

                try {
                	if (headerFields != null && !headerFields.isEmpty()) {
	            		StringBuffer sb = new StringBuffer();
                		Iterator<Map.Entry<String, String>> it = headerFields.entrySet().iterator();
                		while (it.hasNext()) {
                	        Map.Entry<String, String> entry = it.next();
                			String key = entry.getKey();
                			String value = entry.getValue();
                			if (key != null) {
                				value = "" + expandWithSessionVars(wfItemId, value, key);
                				getWorkFlowItem().getWfSession().addWfItemVar(getWorkFlowItem().getId(), key, value);
                    			uc.setRequestProperty(key, value);
                				sb.append(key + "=" + value +"\r\n");
                			}
                		}
        				getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
                	}
                } catch (Exception ex) {
                    Log.error(getClass(), " writeDataToAdapter() error extracting/setting Custom Header Fields on GET type HTTP SendData. ", ex);
            	}

                // getInputStream sends the request, and the response body becomes iStream for the
                // following read. This path records no status code or response headers.
                iStream = uc.getInputStream();
            } catch (MalformedURLException e) {
                // A malformed URL also adds the MALFORMED_URL_FOR_HTTP_SEND status message; the
                // outer catch then wraps it as ERR_INVALID_URL_.
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MALFORMED_URL_FOR_HTTP_SEND"));
                throw e;
            }
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : " + mUrl.getMessage(),
                    mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + unHst.getMessage() +" Unknown Host.",
            		unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
    }

	protected String getUrlNoParams(String urlStr) {
		String retVal = urlStr;
		try {
			if (StringUtils.isEmpty(urlStr)) {
				retVal = "";
			} else if (urlStr.indexOf("?") > -1) {
				retVal = urlStr.substring(0, urlStr.indexOf("?"));
			}
		} catch (Exception ex) {
			Log.error(this.getClass(), ex);
		}
		return retVal;
	}

    private boolean doPost(DataStream dc, String urlStr, final Map<String, String> headerFields, String errMsg, String encodingToSendWith, String contentType, String SOAPAction, String username, String password) {
    	// Uploads dc with POST in the same way as doPut. Here the output stream sits in
    	// try-with-resources, so it is closed even when a write fails, and the connection is
    	// null-checked because createConnection returns null on failure.
    	boolean retVal = true;

			try {
		    if (urlStr.indexOf("portal/translate") > -1 || urlStr.indexOf("portal\\translate") > -1) {
		        urlStr += "&CALL_CNT="+wfSession.getSessionOnlyVariable("CALL_CNT");
		    }
            HttpURLConnection conn = createConnection(urlStr, username, password);
                  
            // A null connection or URL becomes an ERR_ACCESS_URL_ exception, which the generic
            // catch below wraps once more.
            if (null == conn || null == conn.getURL()) {
		        throw new Exception(LocalizedText.encodeKey("ERR_ACCESS_URL_")+" Cannot access URL :" + urlStr);
            }
            
            File fileToSend = dc.getFile();
            byte[] bytesToSend = null;
            boolean sendFromFile = fileToSend != null && fileToSend.isFile();
            long contentLength;
            if (!sendFromFile){
            	String stringToSend = dc.getAsString(wfSession.getEncoding());
            	if (stringToSend == null) stringToSend = "";
            	bytesToSend = stringToSend.getBytes(encodingToSendWith);
            	contentLength = bytesToSend.length;
            }else{
            	contentLength = fileToSend == null ? 0 : fileToSend.length();
            }
            // getConnectionOutputStream sets method, headers and Content-Length. The stream is
            // closed at the end of this block, which finishes the request body before the response
            // is read.
            try (OutputStream dos = getConnectionOutputStream(conn, conn.getURL(), contentType, contentLength, "POST", SOAPAction, headerFields)) {
	            if (sendFromFile) {
		            try (InputStream fileInput = new FileInputStream(fileToSend)) {
		                byte[] buffer = new byte[32 * 1024];
		                int bytesRead;
		
		                while ((bytesRead = fileInput.read(buffer)) != -1) {
		                    dos.write(buffer, 0, bytesRead);
		                }
		            }
	            } else {
	            	dos.write(bytesToSend);
	            }
	            dos.flush();
            }
            
            // handleRespCode records the error page for statuses of 300 and above; its verdict is
            // returned while the response stream stays in iStream.
            int respCode = conn.getResponseCode();
            captureHeaderFields(conn, respCode);
            captureWfItemVars(conn, respCode);
		    retVal = handleRespCode(conn, respCode);
		    
            iStream = conn.getInputStream();
	    } catch (MalformedURLException mUrl) {
	        throw new BridgeGateException(
	        		LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : " + mUrl.getMessage(),
	                mUrl);
	    } catch (UnknownHostException unHst) {
	        throw new BridgeGateException(
	        		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + unHst.getMessage() +" Unknown Host.",
	        		unHst);
	    } catch (Exception e) {
	        throw new BridgeGateException(
	        		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
	    }
    	return retVal;
    }
    
    private boolean doTrace(DataStream dc, String urlStr, Map<String, String> headerFields, String errMsg, String encodingToSendWith, String contentType, String SOAPAction, String username, String password) {
    	// Sends a TRACE request without a body and records headers and status. As in doHead, the
    	// result is true only for status 200.
    	boolean retVal = true;
        try {
	        HttpURLConnection c = createConnection(urlStr, username, password);

	        c = setRequestPropertiesFromCustomHeaderFields(c, headerFields);
	        int respCode = c.getResponseCode();
	        captureHeaderFields(c, respCode);
	        captureWfItemVars(c, respCode);
            retVal = handleRespCode(c, respCode);
            iStream = c.getInputStream();
	        retVal = c.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : " + mUrl.getMessage(),
                    mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + unHst.getMessage() +" Unknown Host.",
            		unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
            		LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
    	return retVal;
    }
    
    
    private OutputStream getConnectionOutputStream(HttpURLConnection c, URL url, String contentType, long contentLength, String requestMethod, String SOAPAction, Map<String, String> headerFields) throws Exception {
    	// Prepares a request that carries a body and opens its output stream. Method, caching,
    	// user interaction, Content-Type, Content-Length, SOAPAction and custom headers are all
    	// set first, because request properties can no longer change once getOutputStream has
    	// connected.
    	OutputStream dos = null;
        try {
            c.setRequestMethod(requestMethod);
            c.setDoInput(true);
            c.setDoOutput(true);
            c.setUseCaches(false);
            c.setAllowUserInteraction(false);
            c.setRequestProperty("Content-Type", contentType);
            // Content-Length comes from the caller's byte or file count; DATA_SIZE publishes the
            // same number.
            c.setRequestProperty("Content-Length", "" + contentLength);
            wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + contentLength);
            if (SOAPAction != null && SOAPAction.length() > 0) {
				c.setRequestProperty(HTTPConstants.Headers.SOAP_ACTION, SOAPAction);
            }
            try {
            	if (headerFields != null && !headerFields.isEmpty()) {
            		StringBuffer sb = new StringBuffer();
            		Iterator<Map.Entry<String, String>> it = headerFields.entrySet().iterator();
            		while (it.hasNext()) {
            	        Map.Entry<String, String> entry = it.next();
            			String key = entry.getKey();
            			String value = entry.getValue();
            			if (key != null) {
            				value = "" + expandWithSessionVars(wfItemId, value, key);
            				getWorkFlowItem().getWfSession().addWfItemVar(getWorkFlowItem().getId(), key, value);
                			c.setRequestProperty(key, value);
            				sb.append(key + "=" + value +"\r\n");
            			}
            		}
    				getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
            	}
            } catch (Exception ex) {
                Log.error(getClass(), " getConnectionOutputStream() error extracting/setting Custom Header Fields on POST/PUT type HTTP SendData. ", ex);
        	}

            dos = c.getOutputStream();
        } catch (Exception e1) {
            // On failure, an HTTPS connection gets a second try: an SSLContext for the SSL
            // protocol name and the raw, unexpanded KEY_ALIAS, then getOutputStream once more. Any
            // other connection rethrows the original error.
            if (c instanceof HttpsURLConnection) {
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                final HttpsURLConnection https = (HttpsURLConnection) c;
                final BridgeGateController controller = BridgeGateController.getInstance();
                sslContext.init(
                        getKeyManagers(controller.getKeystore(), controller.getKeystorePassword(),(String) attributeMap.get("KEY_ALIAS")),
                        null,
                        new SecureRandom());
                ((HttpsURLConnection) c).setSSLSocketFactory(sslContext.getSocketFactory());
                dos = c.getOutputStream();
            } else {
                throw e1;
            }
        }
        return dos;
    }
    
    /* (non-Javadoc)
     * @see com.norsalor.bridgegate.adapter.IAdapter#getInboundSpecificKeys()
     */
    public ArrayList getInboundSpecificKeys() {
        
        // Attribute keys this adapter reads from its configuration when receiving.
        ArrayList retVal = new ArrayList();
        retVal.add("CONNECTIONSTRING");
        retVal.add("ZIP");
		retVal.add("URLENCODE");
		retVal.add("KEY_ALIAS");
		retVal.add("USERNAME");
		retVal.add("PASSWORD");

        return retVal;
    }
    
    /* (non-Javadoc)
     * @see com.norsalor.bridgegate.adapter.IAdapter#getOutboundSpecificKeys()
     */
    public ArrayList getOutboundSpecificKeys() {
        
        // Attribute keys used when sending; compared with receiving, they add request type,
        // content type, SOAP action and the name of the entry inside a zip.
        ArrayList retVal = new ArrayList();
        retVal.add("CONNECTIONSTRING");
        retVal.add("ZIP");
        retVal.add("FILE_NAME_WITHIN_ZIP");
        retVal.add("REQUEST_TYPE");
        retVal.add("CONTENT_TYPE");
		retVal.add("URLENCODE");
		retVal.add("SOAP_ACTION");
		retVal.add("KEY_ALIAS");
		retVal.add("USERNAME");
		retVal.add("PASSWORD");

        return retVal;
    }
    
    /**
     * This commits any resources in use.
     * @return true if the commit was successful, false if otherwise.
     */
    public boolean commit() {
        // No transactional resources are held: commit, rollback and finalizeAction each return
        // false without side effects.
        return false;
    }
    
    /**
     * This rollsback any resources in use.
     * @return true if the rollback was successful, false if otherwise.
     */
    public boolean rollback() {
        return false;
    }
    
    /**
     * This finalizes any resources in use.
     * @return true if all resources were closed, false if otherwise.
     */
    public boolean finalizeAction() {
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.norsalor.bridgegate.adapter.IAdapter#getInboundArgumentNames()
     */
	public List<AdapterArg> getInboundArgumentNames() {
		// Builds the read form's field descriptors in display order: URL, key alias, credentials,
		// the URL-encoding checkbox and the decompression options.
		List<AdapterArg> inboundArgumentNames = new ArrayList<AdapterArg>();
		
    	inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_URL"), "CONNECTIONSTRING", new String[]{"CONNECTIONSTRING"}, new String[]{""}, "", ""));
    	inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_KEY_ALIAS"), "KEY_ALIAS", new String[]{"KEY_ALIAS"}, new String[]{""}, "", ""));
        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"), "USERNAME", new String[]{"USERNAME"}, new String[]{""}, "", ""));
		inboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD", new String[]{"PASSWORD"}, new String[]{""}, "", ""));
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_URLENCODE"), "URLENCODE", new String[]{"URLENCODE"}, new String[]{"TRUE"}, "", ""));
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_USE_ZIP_DECOMPRESS"), "ZIP_CB", new String[]{"ZIP"}, new String[]{LocalizedText.getLocalizedString("ZIP"), LocalizedText.getLocalizedString("RAR")}, "", " onclick='enableDisableCompressionType();' "));
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("LBL_SPECIFY_DECOMPRESSION_DIRECTORY"), "DECOMPRESSION_DIRECTORY_CB", new String[]{"DECOMPRESSION_DIRECTORY"}, new String[]{"NOTNULL"}, "", ""));
        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_DECOMPRESS_DIRECTORY"), "DECOMPRESSION_DIRECTORY", new String[]{"DECOMPRESSION_DIRECTORY"}, new String[]{""}, "", ""));
    	return inboundArgumentNames;
    }
    
    /* (non-Javadoc)
     * @see com.norsalor.bridgegate.adapter.IAdapter#getOutboundArgumentNames()
     */
	public List<AdapterArg> getOutboundArgumentNames() {
		// Builds the send form's field descriptors. The REQUEST_TYPE choices are DELETE, GET,
		// HEAD, OPTIONS, POST and PUT; the content-type choices are form-encoded, XML and JSON.
		List<AdapterArg> outboundArgumentNames = new ArrayList<AdapterArg>();
		
    	outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_URL"), "CONNECTIONSTRING", new String[]{"CONNECTIONSTRING"}, new String[]{""}, "", ""));
    	outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_REQUEST_TYPE"), "REQUEST_TYPE", new String[]{LocalizedText.getLocalizedString("SELECT"), "DELETE", "GET", "HEAD", "OPTIONS", "POST", "PUT" }, new String[]{ "REQUEST_TYPE" }, new String[]{""}, "", ""));
    	outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_CONTENT_TYPE"), "CONTENT_TYPE", new String[]{"application/x-www-form-urlencoded", "text/xml; charset=utf-8", "application/json"}, new String[]{ "CONTENT_TYPE" }, new String[]{""}, "", ""));
    	outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_SOAP_ACTION"), "SOAP_ACTION", new String[]{"SOAP_ACTION"}, new String[]{""}, "", ""));
    	outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_KEY_ALIAS"), "KEY_ALIAS", new String[]{"KEY_ALIAS"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"), "USERNAME", new String[]{"USERNAME"}, new String[]{""}, "", ""));
		outboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD", new String[]{"PASSWORD"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_URLENCODE"), "URLENCODE", new String[]{"URLENCODE"}, new String[]{"TRUE"}, "", ""));
        outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_USE_ZIP_COMPRESS"), "ZIP_CB", new String[]{"ZIP"}, new String[]{LocalizedText.getLocalizedString("ZIP"), LocalizedText.getLocalizedString("RAR")}, "", " onclick='enableDisableCompressionType();' "));
        outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_COMPRESSION_TYPE"), "ZIP", new String[]{LocalizedText.getLocalizedString("ZIP"), LocalizedText.getLocalizedString("RAR")}, new String[]{"ZIP"}, new String[]{""}, "", ""));
		outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_ZIP_FILE_NAME"), "FILE_NAME_WITHIN_ZIP", new String[]{"FILE_NAME_WITHIN_ZIP"}, new String[]{""}, "", ""));
    	return outboundArgumentNames;
    }
    
    /* (non-Javadoc)
     * @see com.norsalor.bridgegate.adapter.IAdapter#setPDCProperty(java.util.Map, java.lang.String, java.lang.String, java.lang.String, javax.servlet.http.HttpServletRequest)
     */
	public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey, String formValue, HttpServletRequest request) {
		// Turns submitted form values into adapter properties. An unchecked checkbox is absent
		// from a submitted HTML form, so a null formValue means unchecked: URLENCODE becomes
		// FALSE, and ZIP becomes empty with its dependent property removed.
		if (direction != null && "IN".equals(direction)) {
			if ("URLENCODE".equals(formKey)) {
		        if (formValue != null) {
		        	props.put("URLENCODE", "TRUE");
		        } else {
		        	props.put("URLENCODE", "FALSE");
		        }
			} else if ("ZIP_CB".equals(formKey)) {
	            if (formValue != null) {
		            // With compression on, the type comes from the arg_ZIP request parameter and
		            // defaults to ZIP.
		            String zipType = request.getParameter("arg_ZIP");
	                props.put("ZIP", (zipType != null) ? zipType : "ZIP");
	            } else {
	                // Unchecking decompression also drops the decompression directory.
	                props.put("ZIP", "");
	                props.remove("DECOMPRESSION_DIRECTORY");
	            }
	        } else if ("DECOMPRESSION_DIRECTORY_CB".equals(formKey)) {
	            // A checked directory box leaves props as they are; only unchecking removes the
	            // directory.
	            if (formValue == null) {
	                props.remove("DECOMPRESSION_DIRECTORY");
	            }
	        }
	    } else {
			// Any direction other than IN, including null, is handled as outbound.
			if ("URLENCODE".equals(formKey)) {
		        if (formValue != null) {
		        	props.put("URLENCODE", "TRUE");
		        } else {
		        	props.put("URLENCODE", "FALSE");
		        }
			} else if ("ZIP_CB".equals(formKey)) {
	            if (formValue != null) {
		            String zipType = request.getParameter("arg_ZIP");
	                props.put("ZIP", (zipType != null) ? zipType : "ZIP");
	            } else {
	                props.put("ZIP", "");
	                // For sending, unchecking compression removes the file name used inside the
	                // archive.
	                props.remove("FILE_NAME_WITHIN_ZIP");
	            }
	        }
	    }
	    return props;
	}

	private Map<String, String> getCustomHeaderFields(String httpCustomHeaderFieldValuesByName) {
    	// Parses the packed header attribute: pairs are split on the ASCII record separator, and
    	// key from value on the ASCII unit separator. Example:
    	// Accept<US>application/json<RS>X-Id<US>42 gives {Accept=application/json, X-Id=42}. A
    	// pair without a value maps to an empty string, an empty key is dropped, a repeated key
    	// keeps its last value, and null input gives an empty map.
    	Map<String, String> retVal = new HashMap<String, String>();
		if (httpCustomHeaderFieldValuesByName == null) return retVal;

		String[] pairs = httpCustomHeaderFieldValuesByName.split("\u001e");
		if (pairs != null) {
			for (int i = 0; i < pairs.length; i++) {
	    		String thisPair = pairs[i];
	    		String[] keyValue = thisPair.split("\u001f");
	    		String key = "";
	    		if (keyValue.length > 0) {
	    			key = keyValue[0];
	    		}
	    		String value = "";
	    		if (keyValue.length > 1) {
	    			value = keyValue[1];
	    		}
	    		if (key.length() > 0) {
	    			retVal.put(key, value);
	    		}
			}
		}
		// HashMap keeps no input order, so callers set and list the headers in no particular
		// order.
		return retVal;
	}

	private boolean handleRespCode(HttpURLConnection c, int respCode) {
		// Treats any status of 300 or above as failure. The error page goes to the item's error
		// messages on the last attempt, or to processing errors while retries remain, using the
		// same numTries test as readDataFromAdapter. If reading the error page throws, the
		// exception is logged and true is returned.
		boolean retVal = true;
		
		try {
	        if (respCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                // For these statuses HttpURLConnection provides the body through getErrorStream,
                // which may return null when the server sent none; the read loop then does not
                // run.
                iStream = c.getErrorStream();
                byte errPage[] = new byte[BUF_SIZE / 2];
                while (iStream != null) {
                    int charsRead = iStream.read(errPage);
                    if (charsRead == -1) {
                        break;
                    }
                }
                String errPageString = new String(errPage, BridgeGateController.getDefaultEncoding());
                if (!retryOnFailure() || (retryOnFailure() && ( numTries + 1 == getRetryCount()))) {
                	getWorkFlowItem().appendErrorMessage(LocalizedText.encodeKey("ERR_ACCESS_URL_")+errPageString);
                } else {
                	getWorkFlowItem().getStatusContainer().addProcessingError(LocalizedText.encodeKey("ERR_ACCESS_URL_")+errPageString);
                }
	        	retVal = false;
	        }
        } catch (Exception ex) {
	        Log.debug(getClass(), " createConnection() Exception:", ex);
	    }
		
		return retVal;
	}

	private HttpURLConnection setRequestPropertiesFromCustomHeaderFields(HttpURLConnection c, Map<String, String> headerFields) {
        // Applies the parsed custom headers to c. Each value is expanded with session variables
        // and published as a workflow variable, and all of them are listed in one status message.
        // It must run before getResponseCode connects. Exceptions are logged and c is returned
        // either way, so a bad header does not stop the request.
        try {
        	if (headerFields != null && !headerFields.isEmpty()) {
	    		StringBuffer sb = new StringBuffer();
        		Iterator<Map.Entry<String, String>> it = headerFields.entrySet().iterator();
        		while (it.hasNext()) {
        	        Map.Entry<String, String> entry = it.next();
        			String key = entry.getKey();
        			String value = entry.getValue();
        			if (key != null) {
        				value = "" + expandWithSessionVars(wfItemId, value, key);
        				getWorkFlowItem().getWfSession().addWfItemVar(getWorkFlowItem().getId(), key, value);
            			c.setRequestProperty(key, value);

            			sb.append(key + "=" + value +"\r\n");
        			}
        		}
				getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
        	}
    	} catch (Exception ex) {
            Log.error(getClass(), " getConnectionOutputStream() error extracting/setting Custom Header Fields on POST/PUT type HTTP SendData. ", ex);
    	}

    	return c;
	}
}
