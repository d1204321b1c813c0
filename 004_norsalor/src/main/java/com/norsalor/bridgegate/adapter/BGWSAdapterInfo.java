/*
 * Provides the inbound configuration of the WebServices adapter. Static name sets translate
 * session variables between core names and localized labels. getInboundArgumentNames lists the
 * form fields, and setPDCProperty writes each submitted field back into the property map, one
 * field per call. The outbound sets are created empty, so outbound list queries yield empty lists
 * and outbound lookups return their input unchanged. The service flag is always true.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.localization.LocalizedText;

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
* Adapter info for the WebServices adapter.
* <br>
*/

abstract class BGWSAdapterInfo extends AdapterBase {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Core names of inbound session variables. Because this is a HashSet, lists built from it
	 * follow no fixed order.
	 */
	private static final Set<String> IB_SESSION_VARS = new HashSet<>();
	/**
	 * The static block leaves this empty, so getOutboundLocalizedSessionVars returns an empty list
	 * and both outbound lookups fall through to their input.
	 */
	private static final Set<String> OB_SESSION_VARS;
	/**
	 * Kept in insertion order and handed out as core names by getInboundSpecificKeys.
	 */
	private static final List<String> IN_ONLY_ATTR_NAMES;
	private static final List<String> OUT_ONLY_ATTR_NAMES;
	
	static {
		
		IB_SESSION_VARS.add("CONTENT_LENGTH");
		IB_SESSION_VARS.add("CONTENT_TYPE");
		IB_SESSION_VARS.add("DATA_FOUND");
		IB_SESSION_VARS.add("DATA_SIZE");
		IB_SESSION_VARS.add("REFERRER");
		IB_SESSION_VARS.add("REMOTE_ADDR");
		IB_SESSION_VARS.add("REMOTE_HOST");
		IB_SESSION_VARS.add("REQUEST_ELEMENT_NAME");
		IB_SESSION_VARS.add("REQUEST_ELEMENT_NAMESPACE");
		IB_SESSION_VARS.add("REQUEST_URL");
		IB_SESSION_VARS.add("SOAP_ACTION");
		IB_SESSION_VARS.add("SOAP_HEADER");
		IB_SESSION_VARS.add("USERNAME");
		IB_SESSION_VARS.add("OPERATION_NAME");	

		OB_SESSION_VARS = new HashSet<>();

		IN_ONLY_ATTR_NAMES = new LinkedList<>();

		IN_ONLY_ATTR_NAMES.add("PASSWORD");
		IN_ONLY_ATTR_NAMES.add("REQUEST_ELEMENT_NAME");
		IN_ONLY_ATTR_NAMES.add("RESPONSE_ELEMENT_NAME");
		IN_ONLY_ATTR_NAMES.add("SEND_SOURCE_AS_SOAP_BODY");
		IN_ONLY_ATTR_NAMES.add("SOAP_ACTION");
		IN_ONLY_ATTR_NAMES.add("TARGET_NAMESPACE");
		IN_ONLY_ATTR_NAMES.add("USERNAME");
		IN_ONLY_ATTR_NAMES.add("WRITE_SOAP_BODY");
		IN_ONLY_ATTR_NAMES.add("OPERATION_NAME");
		
		OUT_ONLY_ATTR_NAMES = new LinkedList<>();
	}

	@Override
	public ArrayList<String> getInboundLocalizedSessionVars(){
		// Each core name is localized; the order follows the hash set's iteration.
		ArrayList<String> list = new ArrayList<>(BGWSAdapterInfo.IB_SESSION_VARS.size());
		Iterator<String> it = IB_SESSION_VARS.iterator();
		while(it.hasNext()){
			list.add(LocalizedText.getLocalizedString(it.next()));
		}
		return list;
	}

	@Override
	public ArrayList<String> getOutboundLocalizedSessionVars(){
		// Stays empty as long as OB_SESSION_VARS has no entries.
		ArrayList<String> list = new ArrayList<>(BGWSAdapterInfo.OB_SESSION_VARS.size());
		Iterator<String> it = OB_SESSION_VARS.iterator();
		while(it.hasNext()){
			list.add(LocalizedText.getLocalizedString(it.next()));
		}
		return list;
	}

	@Override
	public HashMap<String,String> getDefaultSessionVarValues() {
		// DATA_SIZE defaults to "0" and USERNAME to an empty string. The other eleven inbound
		// variables get no default.
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("DATA_FOUND", "FALSE");
		map.put("DATA_SIZE", "0");
		map.put("USERNAME", "");
		return map;
	}

	@Override
	public String getInboundCoreSessionVar(String locVal){
		// A linear reverse lookup where the first label match wins and an unmatched input is
		// returned as is. locVal must be non-null. For example, the localized label of SOAP_ACTION
		// maps back to "SOAP_ACTION", while "foo" returns "foo".
		String coreVal = locVal;
		String tmp;
		Iterator<String> it = BGWSAdapterInfo.IB_SESSION_VARS.iterator();
		while(it.hasNext()){
			tmp = it.next();
			if(locVal.equals(LocalizedText.getLocalizedString(tmp))){
				coreVal = tmp;
				break;
			}
		}
		return coreVal;
	}

	@Override
	public String getOutboundCoreSessionVar(String locVal){
		// With the outbound set empty, the loop body never runs, so locVal is returned unchanged.
		String coreVal = locVal;
		String tmp;
		Iterator<String> it = BGWSAdapterInfo.OB_SESSION_VARS.iterator();
		while(it.hasNext()){
			tmp = it.next();
			if(locVal.equals(LocalizedText.getLocalizedString(tmp))){
				coreVal = tmp;
				break;
			}
		}
		return coreVal;
	}

	@Override
	public String getInboundLocalizedSessionVar(String coreVal) {
		String locVal = coreVal;
		// Only known inbound names are localized; anything else passes through.
		if(IB_SESSION_VARS.contains(coreVal)){
			locVal = LocalizedText.getLocalizedString(coreVal);
		}
		return locVal;
	}

	@Override
	public String getOutboundLocalizedSessionVar(String coreVal) {
		String locVal = coreVal;
		if(OB_SESSION_VARS.contains(coreVal)){
			locVal = LocalizedText.getLocalizedString(coreVal);
		}
		return locVal;
	}

	@Override
	public ArrayList<String> getInboundSpecificKeys() {
		// Returns a fresh copy of the core names, not localized, so callers can change it without
		// touching the shared static list.
		ArrayList<String> retVal = new ArrayList<>(BGWSAdapterInfo.IN_ONLY_ATTR_NAMES);
		return retVal;
	}

	@Override
	public ArrayList<String> getOutboundSpecificKeys() {
		ArrayList<String> retVal = new ArrayList<>(BGWSAdapterInfo.OUT_ONLY_ATTR_NAMES);
		return retVal;
	}

	@Override
	public boolean isServiceSupported() {
		return true;
	}

	// Get adapter specific arguments  
	@Override
	public List<AdapterArg> getInboundArgumentNames() {
		
		// Fields appear in the order they are added. RESULT, BTN_SEND_SYNC_RESPONSE and
		// SEND_SOURCE_AS_SOAP_BODY are the keys setPDCProperty handles.
		List<AdapterArg> inboundArgumentNames = new ArrayList<AdapterArg>();
		
		// ** --- Webservice Endpoint --- **
		AdapterArg wsEndPoint = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_SERVICE_ENDPOINT_URL"), "CONNECTIONSTRING",
				new String[] {"CONNECTIONSTRING"}, new String[] {""}, "", " style=\"width:250px\" ");
		inboundArgumentNames.add(wsEndPoint);

		// ** --- Webservice Name --- **
		AdapterArg serviceName = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_SERVICE"), "SERVICE_NAME",
				new String[] {"SERVICE_NAME"}, new String[] {""}, "", "");
		inboundArgumentNames.add(serviceName);
		
		// ** --- Webservice Target Namespace --- **
		AdapterArg targetNSNMame = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_TARGET_NAMESPACE"), "TARGET_NAMESPACE",
				new String[] {"TARGET_NAMESPACE"}, new String[] {""}, "", "");
		inboundArgumentNames.add(targetNSNMame);

		// ** --- Authenticate --- **
		AdapterArg authenticate = new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_AUTHENTICATION"),
				"AUTHENTICATE", new String[] {"NONE", "BASIC", "BRIDGEGATE"}, new String[] {"AUTHENTICATE"}, new String[] {""}, "", "");
		inboundArgumentNames.add(authenticate);

		
		// ** --- Username --- **
		AdapterArg username = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"), "USERNAME",
				new String[] {"USERNAME"}, new String[] {""}, "", "");
		inboundArgumentNames.add(username);
		
		// ** --- Password --- **
		AdapterArg password = new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD",
				new String[] {"PASSWORD"}, new String[] {""}, "", "");
		inboundArgumentNames.add(password);
		
		// ** ---  RESULT --- **
		AdapterArg result_radio = new AdapterArg("RADIO", " ", "RESULT", new String[] {LocalizedText.getLocalizedString("BTN_WS_SOAP_INBOUND_VALUE_AS_RESULT"), LocalizedText.getLocalizedString("BTN_WS_SOAP_ENVELOPE_AS_RESULT"), LocalizedText.getLocalizedString("BTN_WS_SOAP_BODY_AS_RESULT_RADIO")},
				new AdapterArg.OptionArg[] {
						(new AdapterArg()).new OptionArg(LocalizedText.getLocalizedString("BTN_WS_SOAP_INBOUND_VALUE_AS_RESULT"), new String[] {"WRITE_SOAP_BODY", "SOAP_USE_ENVELOPE_AS_RESULT"}, new String[] {"FALSE", "FALSE"}),
						(new AdapterArg()).new OptionArg(LocalizedText.getLocalizedString("BTN_WS_SOAP_ENVELOPE_AS_RESULT"), new String[] {"WRITE_SOAP_BODY", "SOAP_USE_ENVELOPE_AS_RESULT"}, new String[] {"FALSE", "TRUE"}),
						(new AdapterArg()).new OptionArg(LocalizedText.getLocalizedString("BTN_WS_SOAP_BODY_AS_RESULT_RADIO"), new String[] {"WRITE_SOAP_BODY", "SOAP_USE_ENVELOPE_AS_RESULT"}, new String[] {"TRUE", "FALSE"})}, LocalizedText.getLocalizedString("BTN_WS_SOAP_INBOUND_VALUE_AS_RESULT"), "");
		// Adds the RESULT radio group. Its three options each set the pair WRITE_SOAP_BODY /
		// SOAP_USE_ENVELOPE_AS_RESULT: inbound value is FALSE/FALSE, envelope is FALSE/TRUE and
		// body is TRUE/FALSE, so the pair is never both TRUE. The inbound-value option is
		// preselected.
		inboundArgumentNames.add(result_radio);
		
		// ** --- Checkbox : Send source of processing step in synchronous response --- **
		AdapterArg synchronousResponse = new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_WS_SEND_SYNC_RESPONSE"),
				 "BTN_SEND_SYNC_RESPONSE", new String[] {"BTN_SEND_SYNC_RESPONSE"}, new String[] {"ISNULL"}, "", "");
		inboundArgumentNames.add(synchronousResponse);
		
		// ** --- Checkbox : Send source of processing step in synchronous response as SOAP BODY --- **
		AdapterArg synchronousResponseAsSOAPBody = new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_WS_SEND_SYNC_AS_SOAP_BODY"),
				 "SEND_SOURCE_AS_SOAP_BODY", new String[] {"SEND_SOURCE_AS_SOAP_BODY"} , new String[] {"TRUE"}, "", "");
		inboundArgumentNames.add(synchronousResponseAsSOAPBody);

		return inboundArgumentNames;
	}

	/**
	 * Maps one submitted field into props and returns the same map, changed in place. Any
	 * direction other than "IN", or an unhandled formKey, leaves props unchanged.
	 */
	@Override
	public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey, String formValue, HttpServletRequest request) {

		// ------ IN ------
		if (direction != null && "IN".equals(direction)) {

			// Get the result value button
			if ("RESULT".equals(formKey)) {

				// Uses the same label-to-pair mapping as the RESULT options. For example, the
				// envelope label stores FALSE/TRUE. If formValue is null or matches no label, both
				// properties keep their previous values.
				if (formValue != null && formValue.equals(LocalizedText.getLocalizedString("BTN_WS_SOAP_INBOUND_VALUE_AS_RESULT"))) {
					props.put("WRITE_SOAP_BODY", "FALSE");
					props.put("SOAP_USE_ENVELOPE_AS_RESULT", "FALSE");
				}
				else if (formValue != null && formValue.equals(LocalizedText.getLocalizedString("BTN_WS_SOAP_ENVELOPE_AS_RESULT"))) {
					props.put("WRITE_SOAP_BODY", "FALSE");
					props.put("SOAP_USE_ENVELOPE_AS_RESULT", "TRUE");
				}
				else if (formValue != null && formValue.equals(LocalizedText.getLocalizedString("BTN_WS_SOAP_BODY_AS_RESULT_RADIO"))) {
					props.put("WRITE_SOAP_BODY", "TRUE");
					props.put("SOAP_USE_ENVELOPE_AS_RESULT", "FALSE");
				}
			}
			
			//Get Synchronous response button
			else if ("BTN_SEND_SYNC_RESPONSE".equals(formKey)) {
				//check whether "send source as SOAP body" is checked or not
				String soapAsSrcBody = request.getParameter("arg_SEND_SOURCE_AS_SOAP_BODY");
				// request.getParameter runs for every call with this key, so request must not be
				// null here. If the box is checked and the SOAP-body parameter is missing or
				// "FALSE", the property is forced to FALSE; any other value leaves it as stored.
				// If the box is unchecked, it is always FALSE.
				if (formValue != null && formValue != null) {
					if (soapAsSrcBody == null || "FALSE".equals(soapAsSrcBody)) 
						props.put("SEND_SOURCE_AS_SOAP_BODY", "FALSE");
				}
				else {
					props.put("SEND_SOURCE_AS_SOAP_BODY", "FALSE");
				}
			}
			
			//Get Send source as SOAP body button
			else if ("SEND_SOURCE_AS_SOAP_BODY".equals(formKey)) {
				// A non-null value stores TRUE. This branch and the one above write the same
				// property, so whichever key is handled last decides the stored value.
				if (formValue != null && formValue != null) {
					props.put("SEND_SOURCE_AS_SOAP_BODY", "TRUE");
				}
				else {
					props.put("SEND_SOURCE_AS_SOAP_BODY", "FALSE");
				}
			}
		}
		return props;
	}  

}
