package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.jms.GetMessages;
import com.norsalor.bridgegate.adapter.jms.SendMessages;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/*
 * Write and read messages from JMS Queues and Topics
 *
 */

public class JMSAdapter extends AdapterBase implements IAdapter {

	private static final long serialVersionUID = 1L;
	private InputStream iStream = null;
	
	public JMSAdapter() {}
	
	/**
	 * Sets the map of adapter attributes.
	 * 
	 * @param adapterMap The map array of the adapter properties {attrName:attrValue}
	 */
	
	@Override
	public void setAdapterAttributeMap(HashMap adapterMap) {
		attributeMap = adapterMap;
	}
	
	/**
	 * Returns the adapter type
	 */
	
	@Override
	public String getAdapterType() {
		return "JMS";
	}
	
	/**
	 * Returns the localized inbound session variables
	 * as an ArrayList.
	 */
	
	@Override
	public ArrayList<String> getInboundLocalizedSessionVars() {
		ArrayList list = new ArrayList(1);
		list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
		return list;
	}
	
	/**
	 * The default "0" matches the value readDataFromAdapter stores before it reads.
	 */
	@Override
	public HashMap getDefaultSessionVarValues() {
		HashMap map = new HashMap();
		map.put("DATA_SIZE", "0");
		return map;
	}
	
	/**
	 * Returns the localized outbound session variables
	 * as an ArrayList.
	 */
	
	@Override
	public ArrayList<String> getOutboundLocalizedSessionVars() {
		ArrayList list = new ArrayList(1);
		list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
		return list;
	}
	
	/**
	 * Maps a localized inbound session variable name
	 * to its core name.
	 */
	
	@Override
	public String getInboundCoreSessionVar(String varName) {
		// Any name other than the localized DATA_SIZE is returned unchanged; a null name throws
		// NullPointerException.
		String coreVal = varName;
		if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) {
			coreVal = "DATA_SIZE";
		} 
		return coreVal;
	}
	
	/**
	 * Maps a localized outbound session variable name
	 * to its core name.
	 */
	
	@Override
	public String getOutboundCoreSessionVar(String varName) {
		String coreVal = varName;
		if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) {
			coreVal = "DATA_SIZE";
		} 
		return coreVal;
		
	}
	
	/**
	 * Maps a core inbound session variable name
	 * to its localized name.
	 */
	
	@Override
	public String getInboundLocalizedSessionVar(String varName) {
		String locVal = varName;
		if (varName.equals("DATA_SIZE")) {
			locVal = LocalizedText.getLocalizedString("DATA_SIZE");
		} 
		return locVal;
		
	}
	
	/**
	 * Maps a core outbound session variable name
	 * to its localized name; other names are
	 * returned unchanged.
	 */
	
	@Override
	public String getOutboundLocalizedSessionVar(String varName) {
		String locVal = varName;
		if (varName.equals("DATA_SIZE")) {
			locVal = LocalizedText.getLocalizedString("DATA_SIZE");
		} 
		return locVal;
	}
	
	/**
	 * Reads the next message from a JMS queue or topic.
	 * 
	 * @return DataStream  The next message, or null if there is none
	 * @throws Exception The descriptive exception
	 */
		
	@Override
	public DataStream readDataFromAdapter() throws Exception {
		// DATA_SIZE is reset to "0" before any lookup, so a read that throws leaves zero rather
		// than a previous item's size.
		wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE","0");
		String id = wfItem.getId();
		String CTX_FACTORY, INIT_URL, userName, password, 
		queueName, connectionFactoryName, queueOrTopic;
		/* ==========================================================
		 * First assign the properties from attributeMap...
		 * ==========================================================
		 */
		userName = emptyToNull(attributeMap.get("USERNAME"));
		password = emptyToNull(attributeMap.get("PASSWORD"));
		// Only the credentials, context factory and URL go through emptyToNull; an empty factory
		// lookup, destination name or type stays an empty string.
		connectionFactoryName = (String)attributeMap.get("CONNECTION_FACTORY_LOOKUP");
		CTX_FACTORY = emptyToNull(attributeMap.get("CTX_FACTORY"));
		INIT_URL = emptyToNull(attributeMap.get("INIT_URL"));
		queueName = (String)attributeMap.get("QUEUE_OR_TOPIC_NAME");
		// The destination type is never expanded with session variables and is used exactly as
		// configured.
		queueOrTopic = (String)attributeMap.get("DESTINATION_TYPE");
		// Now expand with substitution values - if present.
		connectionFactoryName = expandWithSessionVars(id, connectionFactoryName,
				"CONNECTION_FACTORY_LOOKUP");
		queueName = expandWithSessionVars(id, queueName, "QUEUE_OR_TOPIC_NAME");
		
		CTX_FACTORY = expandWithSessionVars(id, CTX_FACTORY, "CTX_FACTORY");
		INIT_URL = expandWithSessionVars(id, INIT_URL, "INIT_URL");
		
		userName  = expandWithSessionVars(id, userName, "USERNAME");
		password  = expandWithSessionVars(id, password, "PASSWORD");
		
		// A new receiver is built for every read, and credentials must be set before
		// getNextMessage.
		GetMessages rec = new GetMessages();
		rec.setUserName(userName);
		rec.setPassword(password);
		String txtMsg = rec.getNextMessage(queueOrTopic, 
				connectionFactoryName, 
				queueName, 
				CTX_FACTORY, 
				INIT_URL,
				getWorkFlowItem());
		if (wfItem != null) {
			int msgLen = txtMsg != null? txtMsg.length(): 0;
			// More data follows whether a message arrived, not its length: an empty message still
			// reports more data while DATA_FOUND is FALSE.
			setHasMoreData(txtMsg != null);
			// The size is the character count, e.g. a 12-character message stores "12".
			wfSession.addWfItemVar(wfItem.getId(),"DATA_SIZE", "" + msgLen);
			if (msgLen > 0) {
				wfSession.addWfItemVar(wfItem.getId(),"DATA_FOUND","TRUE");
			} else {
				wfSession.addWfItemVar(wfItem.getId(),"DATA_FOUND","FALSE");
			}
		}
		// A null return means no message was available.
		if (txtMsg != null) {
			return new DataStream(new StringBuffer(txtMsg));
		} else {
			return null;
		}
		
	}
	
	/**
	 * Sends the content as a message to a JMS queue or topic.
	 * 
	 * @param dc The DataStream containing the content to send.
	 * @return boolean True once the message has been sent.
	 * @throws Exception The descriptive exception
	 */
	
	@Override
	public boolean writeDataToAdapter(DataStream dc) throws Exception {
		String USERNAME, PASSWORD, QUEUE_OR_TOPIC_NAME,DESTINATION_TYPE,CONNECTION_FACTORY_LOOKUP, CTX_FACTORY, INIT_URL, userName, password, queueName, connectionFactoryName, queueOrTopic;
		// An ID attribute, when present, replaces the workflow item id as the key for variable
		// expansion; DATA_SIZE below is still stored under the item id.
		String id = (String)attributeMap.get("ID");
		if (id == null) {
		    id = wfItem.getId();
		}
		CONNECTION_FACTORY_LOOKUP =(String)attributeMap.get("CONNECTION_FACTORY_LOOKUP");
		QUEUE_OR_TOPIC_NAME =(String)attributeMap.get("QUEUE_OR_TOPIC_NAME");
		DESTINATION_TYPE =(String)attributeMap.get("DESTINATION_TYPE");
		CTX_FACTORY = emptyToNull(attributeMap.get("CTX_FACTORY"));
		INIT_URL = emptyToNull(attributeMap.get("INIT_URL"));
		USERNAME =  emptyToNull(attributeMap.get("USERNAME"));
		PASSWORD = emptyToNull(attributeMap.get("PASSWORD"));

		// Now expand with substitution values - if present.
		connectionFactoryName = expandWithSessionVars(id, CONNECTION_FACTORY_LOOKUP,
				"CONNECTION_FACTORY_LOOKUP");
		queueName = expandWithSessionVars(id, QUEUE_OR_TOPIC_NAME, "QUEUE_OR_TOPIC_NAME");
		CTX_FACTORY = expandWithSessionVars(id, CTX_FACTORY, "CTX_FACTORY");
		INIT_URL = expandWithSessionVars(id, INIT_URL, "INIT_URL");
		userName  = expandWithSessionVars(id, USERNAME, "USERNAME");
		password  = expandWithSessionVars(id, PASSWORD, "PASSWORD");
		// The same destination type value is passed to the constructor, send and close.
		queueOrTopic = DESTINATION_TYPE;
		SendMessages sender = new SendMessages(queueOrTopic, 
				connectionFactoryName, 
				queueName, 
				CTX_FACTORY, 
				INIT_URL, 
				userName, 
				password, 
				getWorkFlowItem());
		// Content is decoded with the session encoding, so DATA_SIZE counts characters, not bytes.
		String data = dc.getAsString(wfSession.getEncoding());
	    sender.send(data, queueOrTopic);
		sender.close(queueOrTopic);
		sender = null;
		// The status message is appended only after send returns normally.
		getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MSG_JMS_MESSAGE_SENT"));
		wfSession.addWfItemVar(wfItem.getId(),"DATA_SIZE", ""+data.length());
		// Failures surface as exceptions; a normal return is always true.
		return true;
	}
	
	/**
	 * This method closes the input stream if one is open.
	 */
	
	@Override
	public void closeDataCollector(boolean status) {
		// Close errors are logged, not thrown, and the status flag does not change this behaviour.
		try {
			if (iStream != null) {
				iStream.close();
			}
			iStream = null;
		} catch(Exception e) {
			Log.exception(getWfKey(), getClass(), e);
		}
	}
	
    /**
     * Returns null if the input string is empty.
     * 
     * @param input The input string to be checked.
     * @return null If the string is empty. Otherwise return the string passed in.
     */
	
	private String emptyToNull(Object input) {
		// "".equals also accepts null, which is returned as null; a non-String value throws
		// ClassCastException.
		if ("".equals(input)) {
			return null;
		} else {
			return (String)input;
		}
	}
	
	/**
	 * Get the Inbound Specific Keys for the this class.
	 * 
	 * @return An ArrayList containing the Inbound Specific Keys for this class
	 */
	
	@Override
	public ArrayList<String> getInboundSpecificKeys() {
		// The inbound and outbound key lists are identical and should be kept in step.
		ArrayList retVal = new ArrayList();
		retVal.add("USE_JNDI");
		retVal.add("QUEUE_OR_TOPIC_NAME");
		retVal.add("CONNECTION_FACTORY_LOOKUP");
		retVal.add("CTX_FACTORY");
		retVal.add("INIT_URL");
		retVal.add("USERNAME");
		retVal.add("PASSWORD");
		retVal.add("QMGR_NAME");
		return retVal;
	}
	
	/**
	 * Get the Outbound Specific Keys for the this class.
	 * 
	 * @return An ArrayList containing the Outbound Specific Keys for this class
	 */
	
	@Override
	public ArrayList<String> getOutboundSpecificKeys() {
		ArrayList retVal = new ArrayList();
		retVal.add("USE_JNDI");
		retVal.add("QUEUE_OR_TOPIC_NAME");
		retVal.add("CONNECTION_FACTORY_LOOKUP");
		retVal.add("CTX_FACTORY");
		retVal.add("INIT_URL");
		retVal.add("USERNAME");
		retVal.add("PASSWORD");
		retVal.add("QMGR_NAME");
		return retVal;
	}
	
	/**
	 * No transactional work is done here, so commit, rollback and finalizeAction all report false.
	 */
	@Override
	public boolean commit() {
		return false;
	}
	
	@Override
	public boolean rollback() {
		return false;
	}
	
	@Override
	public boolean finalizeAction() {
		return false;
	}
	
	@Override
	public List<AdapterArg> getInboundArgumentNames() {
		List<AdapterArg> inboundArgumentNames = new ArrayList<AdapterArg>();
		inboundArgumentNames.add(new AdapterArg("TEXT", 
				LocalizedText.getLocalizedString("LBL_CONN_FACTORY"),   
				"CONNECTION_FACTORY_LOOKUP", 
				new String[] {"CONNECTION_FACTORY_LOOKUP"}, 
				new String[] {""}, "", ""));
		inboundArgumentNames.add(new AdapterArg("TEXT", 
				LocalizedText.getLocalizedString("LBL_CONTEXT_FACTORY"), 
				"CTX_FACTORY", 
				new String[] {"CTX_FACTORY"}, 
				new String[] {""}, "", ""));
		inboundArgumentNames.add(new AdapterArg("TEXT", 
				LocalizedText.getLocalizedString("LBL_CONTEXT_URL"),   
				"INIT_URL",  
				new String[] {"INIT_URL"}, 
				new String[] {""}, "", ""));
		// A SELECT argument takes its option values {"QUEUE", "TOPIC"} as an extra array ahead of
		// the attribute array, unlike TEXT arguments.
		inboundArgumentNames.add(new AdapterArg("SELECT", 
				LocalizedText.getLocalizedString("LBL_DESTINATION_TYPE"),      
				"DESTINATION_TYPE",  
				new String[] {"QUEUE", "TOPIC"}, 
				new String[] {"DESTINATION_TYPE"}, 
				new String[] {""}, "", ""));
		inboundArgumentNames.add(new AdapterArg("TEXT",   
				LocalizedText.getLocalizedString("LBL_DESTINATION_NAME"),
				"QUEUE_OR_TOPIC_NAME", 
				new String[] {"QUEUE_OR_TOPIC_NAME"}, 
				new String[] {""}, "", ""));
		inboundArgumentNames.add(new AdapterArg("TEXT",   
				LocalizedText.getLocalizedString("LBL_DURABLE_CLIENT_ID"),
				"DURABLE_SUBSCRIPTION_CLIENT_ID", 
				new String[] {"DURABLE_SUBSCRIPTION_CLIENT_ID"}, 
				new String[] {""}, "", ""));
		inboundArgumentNames.add(new AdapterArg("TEXT", 
				LocalizedText.getLocalizedString("LBL_USERNAME"),    
				"USERNAME",  
				new String[] {"USERNAME"}, 
				new String[] {""}, "", ""));
		inboundArgumentNames.add(new AdapterArg("PASSWORD", 
				LocalizedText.getLocalizedString("LBL_PASSWORD"),    
				"PASSWORD",  
				new String[] {"PASSWORD"}, 
				new String[] {""}, "", ""));
		return inboundArgumentNames;
	}
	
	@Override
	public List<AdapterArg> getOutboundArgumentNames() {
		List<AdapterArg> outboundArgumentNames = new ArrayList<AdapterArg>();
		// Outbound arguments mirror the inbound list in the same order.
		outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_CONN_FACTORY"),   "CONNECTION_FACTORY_LOOKUP", new String[] {"CONNECTION_FACTORY_LOOKUP"}, new String[] {""},"", ""));
		outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_CONTEXT_FACTORY"), "CTX_FACTORY", new String[] {"CTX_FACTORY"}, new String[] {""},"", ""));
		outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_CONTEXT_URL"),   "INIT_URL",  new String[] {"INIT_URL"}, new String[] {""},"", ""));
		outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_DESTINATION_TYPE"),      "DESTINATION_TYPE",  new String[] {"QUEUE", "TOPIC"}, new String[] {"DESTINATION_TYPE"} , new String[] {""},"", ""));
		outboundArgumentNames.add(new AdapterArg("TEXT",   LocalizedText.getLocalizedString("LBL_DESTINATION_NAME"),"QUEUE_OR_TOPIC_NAME", new String[] {"QUEUE_OR_TOPIC_NAME"}, new String[] {""},"", ""));
		outboundArgumentNames.add(new AdapterArg("TEXT",   LocalizedText.getLocalizedString("LBL_DURABLE_CLIENT_ID"),"DURABLE_SUBSCRIPTION_CLIENT_ID", new String[] {"DURABLE_SUBSCRIPTION_CLIENT_ID"}, new String[] {""},"", ""));
		outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"),    "USERNAME",  new String[] {"USERNAME"}, new String[] {""},"", ""));
		outboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"),    "PASSWORD",  new String[] {"PASSWORD"}, new String[] {""},"", ""));
		return outboundArgumentNames;
	}
	
	/**
	 * No form-driven property changes apply to this adapter; props is returned as received.
	 */
	@Override
	public Map<String,String> setPDCProperty(Map<String,String> props, String direction, String formKey, String formValue, HttpServletRequest request) {
		return props;
	}
}
