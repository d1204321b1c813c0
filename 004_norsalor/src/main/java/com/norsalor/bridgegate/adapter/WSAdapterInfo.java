/*
 * Supplies the fixed configuration data for a web-service adapter: its inbound and outbound
 * session variable names, their default values, the attribute keys specific to each direction, the
 * form argument definitions, and the conversion of submitted checkbox fields into TRUE/FALSE
 * properties. The static sets and lists are filled once when the class loads and are only read
 * afterwards. The getters return newly built collections, so callers never receive the static
 * ones. Session variable names are stored as core names and turned into display names through
 * LocalizedText, and the reverse lookups turn those display names back into core names.
 */
package com.norsalor.bridgegate.adapter;

import com.google.common.collect.Lists;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract, so a concrete subclass must provide whatever AbstractSSLAdapter still requires; this
 * class fills in only the descriptive and form-handling overrides.
 */
abstract class WSAdapterInfo  extends AbstractSSLAdapter {
		private static final long serialVersionUID = 1L;

		/**
		 * Core names of inbound session variables, the only names that the inbound localize and
		 * core lookups translate.
		 */
		private static final Set<String> IB_SESSION_VARS = new HashSet<>();
		static{
			IB_SESSION_VARS.add("CONNECTIONSTRING");
			IB_SESSION_VARS.add("DATA_FOUND");
			IB_SESSION_VARS.add("DATA_SIZE");
			IB_SESSION_VARS.add("USERNAME");
			IB_SESSION_VARS.add("TIMEOUT");
		}
		/**
		 * Same as the inbound set minus DATA_FOUND, so an outbound lookup leaves DATA_FOUND
		 * untranslated.
		 */
		private static final Set<String> OB_SESSION_VARS = new HashSet<>();
		static{
			OB_SESSION_VARS.add("CONNECTIONSTRING");
			OB_SESSION_VARS.add("DATA_SIZE");
			OB_SESSION_VARS.add("USERNAME");
			OB_SESSION_VARS.add("TIMEOUT");
		}

		/**
		 * Inbound attribute keys, handed out only as copies by getInboundSpecificKeys.
		 */
		private static final List<String> IN_ONLY_ATTR_NAMES = new LinkedList<>();
		static{
			IN_ONLY_ATTR_NAMES.add("CONNECTIONSTRING");
			IN_ONLY_ATTR_NAMES.add("PASSWORD");
			IN_ONLY_ATTR_NAMES.add("REQUEST_ELEMENT_NAME");
			IN_ONLY_ATTR_NAMES.add("SOAP_ACTION");
			IN_ONLY_ATTR_NAMES.add("TARGET_NAMESPACE");
			IN_ONLY_ATTR_NAMES.add("USERNAME");
			IN_ONLY_ATTR_NAMES.add("WRITE_SOAP_BODY");
			IN_ONLY_ATTR_NAMES.add("TIMEOUT");
			IN_ONLY_ATTR_NAMES.add("MAINTAIN_SESSION");
			IN_ONLY_ATTR_NAMES.add("KEY_ALIAS");
		}
		/**
		 * Outbound keys: the inbound ones plus SEND_SOURCE_AS_SOAP_BODY and DISABLE_CHUNKED_DATA.
		 */
		private static final List<String> OUT_ONLY_ATTR_NAMES = new LinkedList<>();
		static{
			OUT_ONLY_ATTR_NAMES.add("CONNECTIONSTRING");
			OUT_ONLY_ATTR_NAMES.add("PASSWORD");
			OUT_ONLY_ATTR_NAMES.add("REQUEST_ELEMENT_NAME");
			OUT_ONLY_ATTR_NAMES.add("SEND_SOURCE_AS_SOAP_BODY");
			OUT_ONLY_ATTR_NAMES.add("DISABLE_CHUNKED_DATA");
			OUT_ONLY_ATTR_NAMES.add("SOAP_ACTION");
			OUT_ONLY_ATTR_NAMES.add("TARGET_NAMESPACE");
			OUT_ONLY_ATTR_NAMES.add("USERNAME");
			OUT_ONLY_ATTR_NAMES.add("WRITE_SOAP_BODY");
			OUT_ONLY_ATTR_NAMES.add("TIMEOUT");
			OUT_ONLY_ATTR_NAMES.add("MAINTAIN_SESSION");
			OUT_ONLY_ATTR_NAMES.add("KEY_ALIAS");
		}

		@Override
		public ArrayList<String> getInboundLocalizedSessionVars() {
			// HashSet iteration order is unspecified, so the localized names come out in hash
			// order, not the order of the add calls above. The list has one display name per set
			// entry, five inbound and four outbound.
			ArrayList<String> list = new ArrayList<>(IB_SESSION_VARS.size());
			for (String var : IB_SESSION_VARS) {
				list.add(LocalizedText.getLocalizedString(var));
			}
			return list;
		}
		@Override
		public ArrayList<String> getOutboundLocalizedSessionVars() {
			ArrayList<String> list = new ArrayList<>(OB_SESSION_VARS.size());
			for (String var : OB_SESSION_VARS) {
				list.add(LocalizedText.getLocalizedString(var));
			}
			return list;
		}

		@Override
		public HashMap<String,String> getDefaultSessionVarValues(){
			// A new map on each call, keyed by every name in both session sets, so callers may
			// change it freely. DATA_FOUND starts as FALSE and DATA_SIZE as 0, while the other
			// entries start as empty strings.
			HashMap<String,String> map = new HashMap<>();
			map.put("CONNECTIONSTRING","");
			map.put("DATA_FOUND","FALSE");
			map.put("DATA_SIZE","0");
			map.put("USERNAME","");
			map.put("TIMEOUT","");
			return map;
		}

		@Override
		public String getInboundCoreSessionVar(String var) {
			// check if it is any of the inbound session vars by name
			String coreVal = var;
			for (String coreVar : IB_SESSION_VARS) {
				if (var.equals(LocalizedText.getLocalizedString(coreVar))){
					coreVal = coreVar;
					break;
				}
			}
			return coreVal;
		}
		@Override
		public String getOutboundCoreSessionVar(String var) {
			// check if it is any of the outbound session vars by name
			String coreVal = var;
			// Same search over the outbound set, so the localized DATA_FOUND label is not mapped
			// back here.
			for (String coreVar : OB_SESSION_VARS) {
				if (var.equals(LocalizedText.getLocalizedString(coreVar))){
					coreVal = coreVar;
					break;
				}
			}
			return coreVal;
		}
		@Override
		public String getInboundLocalizedSessionVar(String var) {
			// Forward lookup: only core names in the inbound set are localized, and any other
			// text, including a label that is already localized, is returned as given.
			String locVal = var;
			if (IB_SESSION_VARS.contains(var)){
				locVal = LocalizedText.getLocalizedString(var);
			}
			return locVal;
		}
		@Override
		public String getOutboundLocalizedSessionVar(String var) {
			String locVal = var;
			// A name outside the outbound set, such as DATA_FOUND, comes back unchanged.
			if (OB_SESSION_VARS.contains(var)){
				locVal = LocalizedText.getLocalizedString(var);
			}
			return locVal;
		}

		@Override
		public ArrayList<String> getInboundSpecificKeys() {
			// Lists.newArrayList copies the elements into a new ArrayList, so changes a caller
			// makes never reach the static list.
			ArrayList<String> retVal =  Lists.newArrayList(IN_ONLY_ATTR_NAMES);
			return retVal;
		}
		@Override
		public ArrayList<String> getOutboundSpecificKeys() {
			// The copy keeps the static list's insertion order.
			ArrayList<String> retVal = new ArrayList<>(OUT_ONLY_ATTR_NAMES); // pass a copy
			return retVal;
		}
		@Override
		public boolean finalizeAction() {
			// Nothing to do
			return false;
		}

		@Override
		public List<AdapterArg> getInboundArgumentNames() {
			// Builds a new list of eighteen entries on each call, with labels localized at call
			// time. Every CHECKBOX entry here (USE_WSDL, WRITE_SOAP_BODY, MAINTAIN_SESSION) has a
			// matching IN branch in setPDCProperty. A new inbound checkbox needs a branch there
			// too, or its value is never turned into TRUE/FALSE.
			List<AdapterArg> inboundArgumentNames = new ArrayList<>();
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_KEY_ALIAS"),
					"KEY_ALIAS", new String[] { "KEY_ALIAS" }, new String[] { "" }, "",""));
			inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_WS_USE_WSDL"),
					"USE_WSDL", new String[] { "USE_WSDL" }, new String[] { "TRUE" }, "",""));
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_WSDL_PATH"),
					"WSDL_PATH", new String[] { "WSDL_PATH" }, new String[] { "" }, "",""));
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_BINDING"),
					"WSDL_BINDING", new String[] { "WSDL_BINDING" }, new String[] { "" }, "", ""));
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_BINDING_OPERATION"),
					"WSDL_BINDING_OPERATION", new String[] { "WSDL_BINDING_OPERATION" }, new String[] { "" }, "", ""));
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_BINDING_SERVICE"),
					"WSDL_BINDING_SERVICE", new String[] { "WSDL_BINDING_SERVICE" }, new String[] { "" }, "",""));
			// The entries for the endpoint, namespace and request element pass an extra style
			// string that sets a width of 250px.
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_SERVICE_ENDPOINT_URL"),
					"CONNECTIONSTRING", new String[] { "CONNECTIONSTRING" }, new String[] { "" }, "", " style=\"width:250px\" "));
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_TARGET_NAMESPACE"),
					"TARGET_NAMESPACE", new String[] { "TARGET_NAMESPACE" }, new String[] { "" }, "",  " style=\"width:250px\" "));
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_REQUEST_ELEMENT"),
					"REQUEST_ELEMENT_NAME", new String[] { "REQUEST_ELEMENT_NAME" }, new String[] { "" }, "", " style=\"width:250px\" "));
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_SOAP_ACTION"),
					"SOAP_ACTION", new String[] { "SOAP_ACTION" }, new String[] { "" }, "",""));
			// Unlike the other entries, SOAP_PREFIX passes a localized default value instead of an
			// empty string.
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_SOAP_PREFIX"),
					"SOAP_PREFIX", new String[] { "SOAP_PREFIX" }, new String[] { "" },LocalizedText.getLocalizedString("SOAP_DEFAULT_PREFIX"), ""));
			// The SELECT entry takes one more array than the other entries: the three choices
			// NONE, BASIC and KERBEROS.
			inboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_AUTHENTICATION"),
					"AUTHENTICATE", new String[] { "NONE", "BASIC", "KERBEROS" }, new String[] { "AUTHENTICATE" },
					new String[] { "" }, "", ""));
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"), "USERNAME",
					new String[] { "USERNAME" }, new String[] { "" }, "", ""));
			inboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD",
					new String[] { "PASSWORD" }, new String[] { "" }, "", ""));
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_REALM"), "REALM",
					new String[] { "REALM" }, new String[] { "" }, "", ""));
			inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_TIMEOUT"),"TIMEOUT", new String[] { "TIMEOUT" }, new String[] { ""},"",""));
			inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_WS_SOAP_BODY_AS_RESULT"),
					"WRITE_SOAP_BODY", new String[] { "WRITE_SOAP_BODY" }, new String[] { "TRUE" },"", ""));
			inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("MAINTAIN_SESSION"),
					"MAINTAIN_SESSION", new String[] { "MAINTAIN_SESSION" }, new String[] { "TRUE" },"", ""));
			return inboundArgumentNames;
		}
		@Override
		public List<AdapterArg> getOutboundArgumentNames() {
			// The same eighteen entries as the inbound list, plus three outbound-only checkboxes
			// at the end, twenty-one in all. All six checkbox keys here are handled by the non-IN
			// branch of setPDCProperty.
			List<AdapterArg> outboundArgumentNames = new ArrayList<>();
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_KEY_ALIAS"),
					"KEY_ALIAS", new String[] { "KEY_ALIAS" }, new String[] { "" }, "",""));
			outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_WS_USE_WSDL"),
					"USE_WSDL", new String[] { "USE_WSDL" }, new String[] { "TRUE" }, "",""));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_WSDL_PATH"),
					"WSDL_PATH", new String[] { "WSDL_PATH" }, new String[] { "" }, "",""));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_BINDING"),
					"WSDL_BINDING", new String[] { "WSDL_BINDING" }, new String[] { "" }, "",""));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_BINDING_OPERATION"),
					"WSDL_BINDING_OPERATION", new String[] { "WSDL_BINDING_OPERATION" }, new String[] { "" }, "",""));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_BINDING_SERVICE"),
					"WSDL_BINDING_SERVICE", new String[] { "WSDL_BINDING_SERVICE" }, new String[] { "" }, "",""));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_SERVICE_ENDPOINT_URL"),
					"CONNECTIONSTRING", new String[] { "CONNECTIONSTRING" }, new String[] { "" }, "", " style=\"width:250px\" "));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_TARGET_NAMESPACE"),
					"TARGET_NAMESPACE", new String[] { "TARGET_NAMESPACE" }, new String[] { "" }, "", " style=\"width:250px\" "));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_REQUEST_ELEMENT"),
					"REQUEST_ELEMENT_NAME", new String[] { "REQUEST_ELEMENT_NAME" }, new String[] { "" }, "", " style=\"width:250px\" "));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_SOAP_ACTION"),
					"SOAP_ACTION", new String[] { "SOAP_ACTION" }, new String[] { "" }, "",""));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_WS_SOAP_PREFIX"),
					"SOAP_PREFIX", new String[] { "SOAP_PREFIX" }, new String[] { "" },LocalizedText.getLocalizedString("SOAP_DEFAULT_PREFIX"), ""));
			outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_AUTHENTICATION"),
					"AUTHENTICATE", new String[] { "NONE", "BASIC", "KERBEROS" }, new String[] { "AUTHENTICATE" },
					new String[] { "" }, "", ""));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"), "USERNAME",
					new String[] { "USERNAME" }, new String[] { "" }, "", ""));
			outboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD",
					new String[] { "PASSWORD" }, new String[] { "" }, "", ""));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_REALM"), "REALM",
					new String[] { "REALM" }, new String[] { "" }, "", ""));
			outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_TIMEOUT"),"TIMEOUT", new String[] { "TIMEOUT" }, new String[] { ""},"",""));
			outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_WS_SOAP_BODY_AS_RESULT"),
					"WRITE_SOAP_BODY", new String[] { "WRITE_SOAP_BODY" }, new String[] { "TRUE" },"", ""));
			outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("MAINTAIN_SESSION"),
					"MAINTAIN_SESSION", new String[] { "MAINTAIN_SESSION" }, new String[] { "TRUE" },"", ""));
			// SYNCHRONOUS appears only as a form argument and in setPDCProperty; it is not in
			// OUT_ONLY_ATTR_NAMES, so getOutboundSpecificKeys does not return it.
			outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_WS_SOAP_BODY_SEND_SOURCE"),
					"SEND_SOURCE_AS_SOAP_BODY", new String[] { "SEND_SOURCE_AS_SOAP_BODY" }, new String[] { "TRUE" },"", ""));
			outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_WS_RECEIVE_SYNC_RESPONSE"),
					"SYNCHRONOUS", new String[] { "SYNCHRONOUS" }, new String[] { "TRUE" },"", ""));
			outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_WS_DISABLE_CHUNKED_DATA"),
					"DISABLE_CHUNKED_DATA", new String[] { "DISABLE_CHUNKED_DATA" }, new String[] { "TRUE" },"", ""));
			return outboundArgumentNames;
		}
		@Override
		public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey, String formValue,
				HttpServletRequest request) {
			// Only the exact string IN selects the inbound branch. Null or any other direction,
			// such as OUT, goes to the outbound branch, which handles a larger set of keys.
			if (direction != null && "IN".equals(direction)) {
				// A checkbox field counts as checked whenever formValue is non-null, whatever its
				// text, so both "TRUE" and "" store TRUE, and only null stores FALSE. Keys not
				// named in a branch leave props untouched.
				if ("USE_WSDL".equals(formKey)) {
					if (formValue != null) {
						props.put("USE_WSDL", "TRUE");
					} else {
						props.put("USE_WSDL", "FALSE");
					}
				}
				else if("WRITE_SOAP_BODY".equals(formKey)) {
					if (formValue != null) {
						props.put("WRITE_SOAP_BODY", "TRUE");
					} else {
						props.put("WRITE_SOAP_BODY", "FALSE");
					}
				}
				else if("MAINTAIN_SESSION".equals(formKey)) {
					if (formValue != null) {
						props.put("MAINTAIN_SESSION", "TRUE");
					} else {
						props.put("MAINTAIN_SESSION", "FALSE");
					}
				}
			}
			else {
				// Handles the three inbound checkboxes plus SEND_SOURCE_AS_SOAP_BODY, SYNCHRONOUS
				// and DISABLE_CHUNKED_DATA. If an IN direction carried one of those last three
				// keys, it would be ignored.
				if ("USE_WSDL".equals(formKey)) {
					if (formValue != null) {
						props.put("USE_WSDL", "TRUE");
					} else {
						props.put("USE_WSDL", "FALSE");
					}
				}
				else if("WRITE_SOAP_BODY".equals(formKey)) {
					if (formValue != null) {
						props.put("WRITE_SOAP_BODY", "TRUE");
					} else {
						props.put("WRITE_SOAP_BODY", "FALSE");
					}
				}
				else if("MAINTAIN_SESSION".equals(formKey)) {
					if (formValue != null) {
						props.put("MAINTAIN_SESSION", "TRUE");
					} else {
						props.put("MAINTAIN_SESSION", "FALSE");
					}
				}
				else if("SEND_SOURCE_AS_SOAP_BODY".equals(formKey)) {
					if (formValue != null) {
						props.put("SEND_SOURCE_AS_SOAP_BODY", "TRUE");
					} else {
						props.put("SEND_SOURCE_AS_SOAP_BODY", "FALSE");
					}
				}
				else if("SYNCHRONOUS".equals(formKey)) {
					if (formValue != null) {
						props.put("SYNCHRONOUS", "TRUE");
					} else {
						props.put("SYNCHRONOUS", "FALSE");
					}
				}
				else if("DISABLE_CHUNKED_DATA".equals(formKey)) {
					if (formValue != null) {
						props.put("DISABLE_CHUNKED_DATA", "TRUE");
					} else {
						props.put("DISABLE_CHUNKED_DATA", "FALSE");
					}
				}
			}
			// props is changed in place, and that same map is returned rather than a copy.
			return props;
		}
}
