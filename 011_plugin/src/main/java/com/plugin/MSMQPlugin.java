/*
 * Checks or empties an MSMQ queue as a workflow plugin step. execute first calls setArguments,
 * which fills the shared connection fields either from a stored connection looked up by account
 * and name or from the raw arguments, then expands session variables in them. execute then builds
 * a read-direction engine from those fields, checks its state, dispatches on COMMAND to peek or
 * purge, and releases the engine in a finally block. Every call overwrites the fields, so
 * setArguments must run before the engine is built. Any failure is rethrown as BridgeGateException
 * carrying the original exception text.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngine;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngineFactory;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngineInfo;
import com.norsalor.bridgegate.adapter.msmq.MSMQTransaction;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.GeneralUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MSMQPlugin extends PluginBase {	
	private static final long serialVersionUID = 1L;	

	/**
	 * predefined names a stored connection; accountName scopes the lookup of that connection.
	 */
	private String predefined = null, accountName = null;
	// obtained from wfSession
	private String command = "", userName = "", password = "";
	private String domain = "", url = "", queueName = "", privatePublic = "";
	private boolean isTransactional = false, isDeadLetter = false;
	private boolean useNTLMv1 = false, useNTLMv2 = false;
	private MSMQEngine mqEng = null;
	
	public static final String PEEK_QUEUE = "PEEK"; 
	public static final String PURGE_QUEUE = "PURGE"; 
	public static final String GET_FROM_QUEUE = "GET";
	public static final String SEND_TO_QUEUE = "SEND";
	
	public MSMQPlugin(){
		super();
	}	
	/**
	 * PEEK fills DATA_FOUND; PURGE leaves the map empty; any other command still opens and cleans
	 * the engine and returns an empty map.
	 */
	public HashMap execute(HashMap<String, String> args) throws BridgeGateException {
		HashMap results = new HashMap<>();
		try {
			setArguments(args);			
			// The queue is public only when PRIVATE_PUBLIC equals PUBLIC ignoring case, so the
			// default PRIVATE selects a private queue, and SSO turns on when either NTLM flag is
			// set.
			MSMQEngineInfo info = MSMQEngineInfo.builder(queueName).host(url).domain(domain).user(userName).password(password)
			.publicQueue("PUBLIC".equalsIgnoreCase(privatePublic)).deadLetter(isDeadLetter)				
			.SSO(useNTLMv1 || useNTLMv2).useNTLMv2(useNTLMv2).transactional(isTransactional)
			.direction(MSMQEngineInfo.Direction.READ).build();
			mqEng = MSMQEngineFactory.getInstance().getEngine(info); 
			// A null engine or a state other than MQ_OK stops before any command runs; the catch
			// below rewraps the exception.
			if (mqEng == null || mqEng.getQueueState() != MSMQEngine.MQ_OK) {
				throw new Exception("Error initializing MSMQEngine.");
			}	
			if (command == null){
				peekQueue(results);
			}
			else if (command.toUpperCase().equals(PEEK_QUEUE)){
				peekQueue(results);
			}
			else if (command.toUpperCase().equals(PURGE_QUEUE)){
				emptyQueue();
			}			
		} catch (Exception mqe) {
			// toString keeps the original exception class name in the message.
			throw new BridgeGateException(mqe.toString());
		} finally {
			// Runs on success and failure alike; clearing the field stops a later call from
			// reusing a cleaned engine.
			if (mqEng != null) {
				mqEng.clean();
				mqEng = null;
			}
		}
		return results;
	}
	
	/**
	 * Trims the URL before comparing, so " localhost " or " . " count as direct, as does a missing
	 * URL or one GeneralUtil reports as local.
	 */
	private boolean isDirectConnection(String url) {
		return TextUtil.isNullOrEmpty(url)  || ".".equals(url.trim()) 
			|| "localhost".equalsIgnoreCase(url.trim()) 
			|| GeneralUtil.isLocalHost(url);
	}
	
	public void setArguments(HashMap args) throws BridgeGateException {
		try {
			// A NullPointerException here is swallowed, so without a session account the ACCOUNT
			// entry is not added and accountName keeps its previous value.
			args.put("ACCOUNT", getWfSession().getAccount().getAccountName());
			accountName = getWfSession().getAccount().getAccountName();
		} catch (NullPointerException e) {
		}
		command = wfSession.expandWithSessionVars("", (String)args.get("COMMAND"));	
		predefined = wfSession.expandWithSessionVars("", (String)args.get("PREDEFINED"));
		// The placeholder labels "-- Empty --" and "-- Select --" count as no stored connection,
		// so the raw arguments are used instead.
		if (predefined != null && predefined.length() > 0 && !"-- Empty --".equals(predefined) && !"-- Select --".equals(predefined)) {
			HashMap<String, String> hm = BridgeGateController.getInstance().getPredefinedSettings(accountName, predefined, null);
			if (hm != null) {
				userName = emptyToNull(hm.get("USERNAME"));
				password = emptyToNull(hm.get("PASSWORD"));
				domain = emptyToNull(hm.get("DOMAIN"));
				url = emptyToNull(hm.get("URL"));
				queueName = hm.get("QUEUE_NAME");
				privatePublic = hm.get("PRIVATE_PUBLIC");
				isDeadLetter = "TRUE".equalsIgnoreCase(hm.get("DEADLETTER"));
				isTransactional = "TRUE".equalsIgnoreCase(hm.get("TRANSACTIONAL"));
				useNTLMv1 = "TRUE".equalsIgnoreCase(hm.get("useNTLMv1"));
				useNTLMv2 = "TRUE".equalsIgnoreCase(hm.get("NTLMv2"));
			} else {
				// A name the controller cannot resolve for this account aborts with the localized
				// key followed by that name.
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_PREDEFINED_CONN") + predefined);
			}
		}
		else {
			userName = emptyToNull(args.get("USERNAME"));
			password = emptyToNull(args.get("PASSWORD"));
			domain = emptyToNull(args.get("DOMAIN"));
			url = emptyToNull(args.get("URL"));
			queueName = (String) args.get("QUEUE_NAME");
			privatePublic = (String) args.get("PRIVATE_PUBLIC");
			isDeadLetter = "TRUE".equalsIgnoreCase((String)args.get("DEADLETTER"));
			isTransactional = "TRUE".equalsIgnoreCase((String)args.get("TRANSACTIONAL"));
			useNTLMv1 = "TRUE".equalsIgnoreCase((String)args.get("useNTLMv1"));
			useNTLMv2 = "TRUE".equalsIgnoreCase((String)args.get("NTLMv2"));
		}
		// The default is set before expansion, so a missing value ends as a private queue.
		if (privatePublic == null)
			privatePublic = "PRIVATE";
		userName = wfSession.expandWithSessionVars("", userName);	
		password = wfSession.expandWithSessionVars("", password);
		domain = wfSession.expandWithSessionVars("", domain);
		url = wfSession.expandWithSessionVars("", url);
		privatePublic = wfSession.expandWithSessionVars("", privatePublic);
		queueName = wfSession.expandWithSessionVars("", queueName);				
		// NTLMv1 sign-on runs without explicit credentials
		if (useNTLMv1) {
			userName = "";
			password = "";
			domain = "";
		}		
	} 
	private void peekQueue(HashMap results) { 		
		// Stores the peek result as the string TRUE or FALSE.
		results.put("DATA_FOUND", mqEng.peekMessage(100)? "TRUE" : "FALSE");
	}
	private void emptyQueue() {
		// A transaction exists only for transactional queues; otherwise commit receives null.
		MSMQTransaction transaction = isTransactional ? mqEng.createTransaction()
				: null; 
		mqEng.purge();
		mqEng.commit(transaction);
	}
	/**
	 * Only the empty string becomes null; null and other strings pass through unchanged.
	 */
	private String emptyToNull(Object input) {
		if ("".equals(input))
			return null;
		return (String)input;
	}
	/**
	 * Returns "ALL" when a non-blank stored connection name is set, otherwise null.
	 */
	public String getPredefinedDirection() {
		String direction = null;
		if (predefined != null && predefined.trim().length() > 0)
			direction = "ALL";
		return direction;
	}	
	/**
	 * PluginInboundArg entries carry fixed choice lists; plain strings are free-text arguments,
	 * and COMMAND offers only PEEK and PURGE.
	 */
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList<>();	
		inboundArgumentNames.add(new PluginInboundArg("PREDEFINED", SessionBase.getMSMQDataConnections("ALL")));
		inboundArgumentNames.add(new PluginInboundArg("COMMAND", new String[] {PEEK_QUEUE, PURGE_QUEUE}));
		inboundArgumentNames.add("USERNAME");
		inboundArgumentNames.add("PASSWORD");		
		inboundArgumentNames.add("DOMAIN");
		inboundArgumentNames.add("URL");
		inboundArgumentNames.add("QUEUE_NAME");
		inboundArgumentNames.add(new PluginInboundArg("PRIVATE_PUBLIC", new String[] {"PUBLIC", "PRIVATE"}));
		inboundArgumentNames.add(new PluginInboundArg("DEADLETTER", new String[] {"FALSE", "TRUE"}));
		inboundArgumentNames.add(new PluginInboundArg("TRANSACTIONAL", new String[] {"FALSE", "TRUE"}));
		
		inboundArgumentNames.add(new PluginInboundArg("useNTLMv1", new String[] {"FALSE", "TRUE"}));
		inboundArgumentNames.add(new PluginInboundArg("NTLMv2", new String[] {"FALSE", "TRUE"}));

		return inboundArgumentNames;
	}
	/**
	 * Lists the result keys this plugin can report.
	 */
	public ArrayList getOutboundMapNames() {
		ArrayList outboundArgumentNames = new ArrayList<>();		
		outboundArgumentNames.add("DATA_FOUND");
		outboundArgumentNames.add("MESSAGES_PURGED");		
		return outboundArgumentNames;
	}
	public String getPluginDescription() {		
		return LocalizedText.encodeKey("MSMQPlugin_DESCR");
	}
	public String getPredefined() {
		return predefined;
	}
	public void setPredefined(String predefined) {
		this.predefined = predefined;
	}
}
