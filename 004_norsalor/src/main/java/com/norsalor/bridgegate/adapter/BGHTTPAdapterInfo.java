/*
 * Provides the inbound configuration of an HTTP-style adapter. Fixed static name sets translate
 * session variables between core names and localized labels. getInboundArgumentNames lists the
 * form fields to show, and setPDCProperty turns each submitted field back into stored properties.
 * Both lookup directions read the same sets, which the static block fills once, so a new variable
 * must be added there before it can be listed or translated. Every outbound query returns null,
 * and three of the four also log an error, so callers must handle null.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Adapter info for the HTTP adapter.
 * <br>
 */

abstract class BGHTTPAdapterInfo extends AdapterBase {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Core names of the session variables an inbound step exposes. Because this is a HashSet, any
	 * list built by iterating it has no fixed order.
	 */
	private static final Set<String> IB_SESSION_VARS = new HashSet<>();
	/**
	 * Core names of properties that belong only to the inbound direction, kept in insertion order
	 * by the LinkedList.
	 */
	private static final List<String> IN_ONLY_ATTR_NAMES;

	static {
		IB_SESSION_VARS.add("DATA_FOUND");
		IB_SESSION_VARS.add("DATA_SIZE");
		IB_SESSION_VARS.add("COMMUNICATION_ERROR");
		IB_SESSION_VARS.add("ELAPSED_TIME");
		IB_SESSION_VARS.add("CONNECTIONSTRING");
		IB_SESSION_VARS.add("CONTENT_LENGTH");
		IB_SESSION_VARS.add("CONTENT_TYPE");
		IB_SESSION_VARS.add("REFERRER");
		IB_SESSION_VARS.add("SOAP_ACTION");
		IB_SESSION_VARS.add("REMOTE_ADDR");
		IB_SESSION_VARS.add("REMOTE_HOST");
		IB_SESSION_VARS.add("REQUEST_TYPE");
		IB_SESSION_VARS.add("FILENAME");
		
		IN_ONLY_ATTR_NAMES = new LinkedList<>();
		IN_ONLY_ATTR_NAMES.add("REC_POST_DATA");
		IN_ONLY_ATTR_NAMES.add("BTN_SEND_SYNC_RESPONSE");
		IN_ONLY_ATTR_NAMES.add("AUTHENTICATE");
		IN_ONLY_ATTR_NAMES.add("ZIP");
	}

	// Get Session content 
	@Override
	public HashMap getDefaultSessionVarValues() { 
		// Only six of the thirteen inbound variables get a default; the rest have no entry at all.
		// The flags start as the string "FALSE", not as a boolean.
		HashMap<String, String> map = new HashMap<>();
		map.put("DATA_SIZE", "");
		map.put("DATA_FOUND", "FALSE");
		map.put("COMMUNICATION_ERROR", "FALSE");
		map.put("CONTENT_TYPE", "");
		map.put("CONNECTIONSTRING", "");
		map.put("FILENAME", "");
		return map;
	}
	
	@Override
	public ArrayList<String> getOutboundLocalizedSessionVars() {
		Log.error(getWfKey(), getClass(), "Method getOutboundLocalizedSessionVars not supported for this adapter type");
		return null;
	}
	
	@Override
	public ArrayList<String> getInboundLocalizedSessionVars(){
        // The list is presized to the set, and each entry is the localized label of one core name,
        // in set iteration order.
        ArrayList<String> list = new ArrayList<>(BGHTTPAdapterInfo.IB_SESSION_VARS.size());
        Iterator<String> i = BGHTTPAdapterInfo.IB_SESSION_VARS.iterator();
        while(i.hasNext()){
            list.add(LocalizedText.getLocalizedString(i.next()));
        }
        return list;
    }

	@Override
	public String getInboundCoreSessionVar(String locVal){
        // This is a reverse lookup. It localizes every known core name and returns the first whose
        // label equals locVal; if none matches, the input comes back unchanged. locVal must not be
        // null, since equals is called on it. If two names share a label, set order decides which
        // one wins.
        String coreVal = locVal;
        String tmp;
        Iterator<String> i = BGHTTPAdapterInfo.IB_SESSION_VARS.iterator();
        while(i.hasNext()){
            tmp = i.next();
            if(locVal.equals(LocalizedText.getLocalizedString(tmp))){
                coreVal = tmp;
                break;
            }
        }
        return coreVal;
    }
	
	@Override
	public String getOutboundCoreSessionVar(String coreVal){
        Log.error(getWfKey(), getClass(), "Method getOutboundCoreSessionVar not supported for this adapter type");
        return null;
    }

	@Override
	public String getInboundLocalizedSessionVar(String coreVal){
        // Only names in the inbound set are translated; unknown names are returned untouched.
        String locVal = coreVal;
        if(BGHTTPAdapterInfo.IB_SESSION_VARS.contains(coreVal)){
            locVal = LocalizedText.getLocalizedString(coreVal);
        }
        return locVal;
    }

	@Override
	public String getOutboundLocalizedSessionVar(String coreVal){
        return null;
    }

	@Override
	public ArrayList<String> getInboundSpecificKeys(){
        // Returns the labels in IN_ONLY_ATTR_NAMES order, localized rather than as core names.
        ArrayList<String> list = new ArrayList<>();
        Iterator<String> i = BGHTTPAdapterInfo.IN_ONLY_ATTR_NAMES.iterator();
        while(i.hasNext()){
            list.add(LocalizedText.getLocalizedString(i.next()));
        }
        return list;
    }
	
	@Override
	public ArrayList<String> getOutboundSpecificKeys(){
	    Log.error(getWfKey(), getClass(), "Method getOutboundSpecificKeys not supported for this adapter type");
        return null;        
    }

	// Get adapter specific arguments  
	@Override
	public List<AdapterArg> getInboundArgumentNames() {
		
		// Fields appear in the order they are added. The third constructor argument (for example
		// ZIP_CB or FTP_MODE) is the formKey that setPDCProperty later matches.
		List<AdapterArg> inboundArgumentNames = new ArrayList<AdapterArg>();
		
		// ** --- URL PREVIEW --- **
		AdapterArg preview = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_URL_PREVIEW"), "CONNECTIONSTRING",
			   new String[] {"CONNECTIONSTRING"}, new String[] {""}, "", "");
		inboundArgumentNames.add(preview);
		
		// ** --- Checkbox : Send source of processing step in synchronous response --- **
		AdapterArg synchronousResponse = new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_WS_SEND_SYNC_RESPONSE"),
				 "BTN_SEND_SYNC_RESPONSE", new String[] {"BTN_SEND_SYNC_RESPONSE"}, new String[] {"TRUE"}, "", "");
		inboundArgumentNames.add(synchronousResponse);
		
		// ** --- Checkbox : Authenticate --- **
		AdapterArg authenticate = new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("AUTHENTICATE"),
				 "AUTHENTICATE", new String[] {"AUTHENTICATE"}, new String[] {"TRUE"}, "", "");
		inboundArgumentNames.add(authenticate);
		
		// ** --- Checkbox : Receive POST Data --- **
		AdapterArg receivePOST = new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_WS_RECEIVE_POST_DATA"),
				 "REC_POST_DATA", new String[] {"REC_POST_DATA"}, new String[] {"TRUE"}, "", "");
		inboundArgumentNames.add(receivePOST);
		
		// ** --- Checkbox : Use decompression --- **
		AdapterArg useDecompression = new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_USE_ZIP_DECOMPRESS"),
				 "ZIP_CB", new String[] {"ZIP"},	 new String[] {LocalizedText.getLocalizedString("ZIP"), LocalizedText.getLocalizedString("RAR")}, "", " onclick='enableDisableCompressionType();' ");
		// The checkbox is keyed ZIP_CB while its stored property is ZIP. setPDCProperty takes the
		// chosen method from the separate request parameter arg_ZIP, and the offered values are
		// the localized ZIP and RAR labels.
		inboundArgumentNames.add(useDecompression);
			
		// ** --- Checkbox : specify decompression directory --- **
		AdapterArg specifyDecom = new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("LBL_SPECIFY_DECOMPRESSION_DIRECTORY"),
				 "DECOMPRESSION_DIRECTORY_CB", new String[] {"DECOMPRESSION_DIRECTORY"}, new String[] {"NOTNULL"}, "", "");
		inboundArgumentNames.add(specifyDecom);
			
		// ** --- TEXT Input : Decompression directory --- **
		AdapterArg decompDir = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_DECOMPRESS_DIRECTORY"), "DECOMPRESSION_DIRECTORY",
				new String[] {"DECOMPRESSION_DIRECTORY"}, new String[] {""}, "", "");
		// setPDCProperty removes DECOMPRESSION_DIRECTORY when either the decompression checkbox or
		// the directory checkbox is unchecked.
		inboundArgumentNames.add(decompDir);

		// ** --- TEXTAREA : SSH SCRIPT --- **
		AdapterArg sshScript = new AdapterArg("TEXTAREA", LocalizedText.getLocalizedString("LBL_SCRIPT"), "SSH_SCRIPT",
				new String[] {"SSH_SCRIPT"}, new String[] {""}, "", "");
		inboundArgumentNames.add(sshScript);
		
		// ** --- TEXT Input : Value Name --- **
		AdapterArg valueName = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_VALUE_NAME"), "VALUE_NAME",
				new String[] {"VALUE_NAME"}, new String[] {""}, "", "");
		inboundArgumentNames.add(valueName);
		
		// ** --- RADIO FTP_MODE ---**
		AdapterArg testTypeArg ;
		AdapterArg.OptionArg csvOpt ;
		AdapterArg.OptionArg pdbOpt ;
		// Each option writes the property ASCII: the binary option stores FALSE and the ASCII
		// option stores TRUE. OptionArg is an inner class, so a throwaway AdapterArg serves as its
		// enclosing instance.
		pdbOpt = ( (new AdapterArg()) ).new OptionArg(LocalizedText.getLocalizedString("BTN_BINARY_MODE"), 
				new String[] {"ASCII"},
				new String[] {"FALSE"});
		csvOpt = ( (new AdapterArg()) ).new OptionArg(LocalizedText.getLocalizedString("BTN_ASCII_MODE"), 
				new String[] {"ASCII"},
				new String[] {"TRUE"});
		testTypeArg = new AdapterArg("RADIO", " ",
				"FTP_MODE", new String[] {LocalizedText.getLocalizedString("BTN_WS_USE_AS_SOURCE_DATA"), LocalizedText.getLocalizedString("BTN_WS_USE_IN_SESSION")},
				new AdapterArg.OptionArg[] {pdbOpt, csvOpt}, LocalizedText.getLocalizedString("BTN_BINARY_MODE"), "");
		// The radio group starts on the localized binary-mode label.
		inboundArgumentNames.add(testTypeArg);
		
		return inboundArgumentNames;
	}  

	/**
	 * Maps one submitted form field onto props and returns the same map, changed in place. Only
	 * direction "IN" is handled; any other direction, or an unknown formKey, leaves props as it
	 * was. A null formValue counts as unchecked.
	 */
	@Override
	public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey, String formValue, HttpServletRequest request) {

		// ------ IN ------
		if (direction != null && "IN".equals(direction)) {

			//Get Synchronous response button
			if ("BTN_SEND_SYNC_RESPONSE".equals(formKey)) {
				// Any non-null value, even an empty one, stores TRUE, and null stores FALSE. The
				// next two checkboxes follow the same rule.
				if (formValue != null && formValue != null) {
					props.put("BTN_SEND_SYNC_RESPONSE", "TRUE");
				}
				else {
					props.put("BTN_SEND_SYNC_RESPONSE", "FALSE");
				}

			}
			//Get Authenticate
			else if ("AUTHENTICATE".equals(formKey)) {
				if (formValue != null && formValue != null) {
					props.put("AUTHENTICATE", "TRUE");
				}
				else {
					props.put("AUTHENTICATE", "FALSE");
				}

			}
			//Get REC POST DATA
			else if ("REC_POST_DATA".equals(formKey)) {
				if (formValue != null && formValue != null) {
					props.put("REC_POST_DATA", "TRUE");
				}
				else {
					props.put("REC_POST_DATA", "FALSE");
				}
			}
			//Get the compression method
			else if ("ZIP_CB".equals(formKey)) {
				// request is read only on this path, so it must be non-null when ZIP_CB arrives
				// checked. For example, ZIP_CB "on" with no arg_ZIP parameter stores ZIP=ZIP.
				if (formValue != null) {
					String zipType = request.getParameter("arg_ZIP");
					props.put("ZIP", (zipType != null)?zipType:"ZIP");
				}
				else {
					// Unchecking decompression clears the method and also drops any stored
					// directory, so no stale directory stays behind.
					props.put("ZIP", "");
					props.remove("DECOMPRESSION_DIRECTORY");
				}
			}
			//Get the decompression directory
			else if ("DECOMPRESSION_DIRECTORY_CB".equals(formKey)) {
				// A checked box leaves props alone here.
				if (formValue == null) {
					props.remove("DECOMPRESSION_DIRECTORY");
				}
			}
			//Get the ASCII mode (For FTP Adapter)
			else if ("FTP_MODE".equals(formKey)) {
				// The comparison is against the localized ASCII label, so it matches only text in
				// the same locale as the form. Null, or any other value including the binary
				// label, stores FALSE.
				if (formValue != null && formValue.equals(LocalizedText.getLocalizedString("BTN_ASCII_MODE"))) {
					props.put("ASCII", "TRUE");
				}
				else {
					props.put("ASCII", "FALSE");
				}
			}
		}
		return props;
	}
	
}
