/*
 * Empties an MQ queue as a workflow plugin step, with connection settings taken from a predefined
 * connection or from individual arguments. execute first has setArguments fill the connection
 * fields from session-expanded arguments, then dispatches on COMMAND. A null command and PURGE
 * both lead to emptyQueue, while GET and SEND go to methods that return an empty string.
 * emptyQueue first tries a PCF clear-queue command through clearQueue and, if that fails or
 * reports a nonzero reason, falls back to opening the queue and reading messages until none
 * remain. The connection fields persist on the instance between calls.
 */
package com.plugin;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.MQCFH;
import com.ibm.mq.pcf.MQCFST;
import com.ibm.mq.pcf.PCFAgent;
import com.ibm.mq.pcf.PCFParameter;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class MQSeriesPlugin extends PluginBase {
	private static final long serialVersionUID = 1L;
	/**
	 * Name of the predefined connection chosen in PREDEFINED, after session expansion; it also
	 * decides getPredefinedDirection.
	 */
	private String predefined;

	/**
	 * These defaults hold only until setArguments runs, since each of its branches assigns host,
	 * port, queue, channel and queue manager.
	 */
	private int port = 1414;
	private String host = "localhost";
	private String queue_name = "UNKNOWN";
	private String channel = "SYSTEM.DEF.SVRCONN";
	private String qManager = "UNKNOWN";
	private String command = "";
	private String accountName = null;
	/**
	 * Reason code the MQ library reports when a get finds no message; the drain loop treats it as
	 * normal completion.
	 */
	private static final int QUEUE_EMPTY = MQConstants.MQRC_NO_MSG_AVAILABLE;
	public static final String PURGE_QUEUE = "PURGE".intern();
	public static final String GET_FROM_QUEUE = "GET".intern();
	public static final String SEND_TO_QUEUE = "SEND".intern();

	public HashMap execute(HashMap<String, String> args) throws BridgeGateException {
		try{
			setArguments(args);

			// Commands match case-insensitively, and an unrecognized command does nothing. The
			// returned map is always empty, matching the empty output list.
			if (command == null)
				emptyQueue();
			else if (command.toUpperCase().equals(MQSeriesPlugin.PURGE_QUEUE)) {
				emptyQueue();
			} else if (command.toUpperCase().equals(MQSeriesPlugin.GET_FROM_QUEUE)) {
				getMessage();
			} else if (command.toUpperCase().equals(MQSeriesPlugin.SEND_TO_QUEUE)) {
				sendMessage();
			}
		} catch (Exception mqe) {
			// Every failure, including configuration errors from setArguments, leaves as a
			// BridgeGateException carrying only the exception's toString text.
			throw new BridgeGateException(mqe.toString());

		}
		return new HashMap();
	}

	private String sendMessage() throws Exception {
		return "";
	}

	private String getMessage() throws Exception {
		return "";
	}

	/**
	 * Sends a PCF clear-queue command. Returns false if any response has a nonzero reason code. The
	 * agent is disconnected even when an exception is thrown.
	 */
	public boolean clearQueue() throws Exception {
		PCFAgent agent = null;
		// The agent is created before the try, so a connection failure throws without reaching the
		// finally.
		agent = new PCFAgent(host, port, channel);
		try {
			PCFParameter[] parameters = { new MQCFST(MQConstants.MQCA_Q_NAME, queue_name) };

			MQMessage[] responses = agent.send(MQConstants.MQCMD_CLEAR_Q, parameters);
			boolean isClear = true;

			for (int i = 0; i < responses.length; i++) {

				MQCFH cfh = new MQCFH(responses[i]);
				// Each response carries its own PCF header; checking all of them means a single
				// failed response is enough to return false.
				if (cfh.reason != MQConstants.MQRC_NONE) {
					isClear = false;
				}
			}
			return isClear;
		} finally {
			agent.disconnect();
		}
	}

	private void emptyQueue() throws Exception {
		try {

			// A false result is turned into an exception, so it shares the fallback path in the
			// catch with any exception thrown by clearQueue.
			boolean isEmpty = clearQueue();
			if (!isEmpty)
				throw new Exception("Clear queue didn't work using distructive."); 
		} catch (Exception ex) {
			// fall back to draining the queue message by message

			MQEnvironment.port = port;
			// MQEnvironment fields are static, so these settings apply to every MQ client
			// connection later made in the same JVM, not just this one.
			MQEnvironment.hostname = host;
			MQEnvironment.channel = channel;

			// needed so that it won't complain about no ssl cipher suite needed
			if (MQEnvironment.properties.containsKey("SSL Cipher Suite"))
				MQEnvironment.properties.remove("SSL Cipher Suite");

			// hide all log output...
			MQException.log = null;
			// connect to the queue manager and open the queue for input
			MQQueueManager qm = new MQQueueManager(qManager);
			MQQueue queue;
			try {
				// If the queue cannot be opened, the queue manager connection is closed first and
				// the open failure is rethrown to execute.
				queue = qm.accessQueue(queue_name, MQConstants.MQOO_INPUT_AS_Q_DEF);
			} catch (Exception openEx) {
				try {
					qm.close();
				} catch (Exception f) {
				} // do nothing if close fails
				throw openEx;
			}
			// need both message and message options to clear to the queue
			MQMessage message = new MQMessage();
			// MQGMO_NONE requests no wait, so a get on an empty queue fails at once with the
			// no-message reason instead of blocking.
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// get a message from queue ...
			gmo.options = MQConstants.MQGMO_NONE;

			try {
				while (true) {
					// reset ids so that any message matches
					message.messageId = null;
					message.correlationId = null;
					// Each successful get removes one message; the loop ends only through an
					// exception.
					queue.get(message, gmo);
				}

			} catch (MQException mqex) {
				// Any other MQ reason code is recorded as an error message and logged but not
				// thrown, so the step still returns normally.
				if (mqex.reasonCode == QUEUE_EMPTY) { // queue drained, nothing to report

				} else {
					appendErrorMessage("A websphere error occured : " + "Completion code " + mqex.completionCode
							+ " Reason code " + mqex.reasonCode);
					Log.debug(getWfKey(), this.getClass(),
							"A websphere error occured : " + "Completion code " + mqex.completionCode + " Reason code "
									+ mqex.reasonCode);
				}
			} catch (Exception mqe) {
				// Non-MQ failures while draining are wrapped; the finally below still closes the
				// queue and the queue manager, ignoring close errors.
				throw new BridgeGateException(mqe.toString());
			} finally {
				try {
					queue.close();
				} catch (Exception f) {
				} // do nothing if close fails
				try {
					qm.close();
				} catch (Exception f) {
				} // do nothing if close fails
			}
		}

	}

	@SuppressWarnings("unchecked")
	public void setArguments(HashMap args) throws BridgeGateException {

		try {
			// The account name is added to args as ACCOUNT. A missing session account raises
			// NullPointerException, which is swallowed and leaves accountName unchanged.
			args.put("ACCOUNT", getWfSession().getAccount().getAccountName());

			accountName = getWfSession().getAccount().getAccountName();
		} catch (NullPointerException e) {
			// ok, no account
		}
		predefined = wfSession.expandWithSessionVars("", (String) args.get("PREDEFINED"));

		// The placeholder entries "-- Empty --" and "-- Select --" count as no predefined
		// connection, so the individual arguments are used.
		if (predefined != null && predefined.length() > 0 && !"-- Empty --".equals(predefined)
				&& !"-- Select --".equals(predefined)) {

			// Predefined settings use their own keys: QUEUE_OR_TOPIC_NAME supplies the queue name
			// and CONNECTION_FACTORY_LOOKUP the queue manager.
			HashMap<String, String> hm = BridgeGateController.getInstance().getPredefinedSettings(accountName,
					predefined, null);
			if (hm == null) {
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_PREDEFINED_CONN") + predefined);
			}

			try {
				// Session variables are expanded before the port is parsed, so a port given
				// as a variable reference is accepted.
				port = Integer.parseInt(wfSession.expandWithSessionVars("", hm.get("PORT")));
			} catch (Exception exc) {
				// A missing or non-numeric port, after expansion, is reported with this single
				// message.
				throw new BridgeGateException("Invalid port entered");
			}

			host = wfSession.expandWithSessionVars("", hm.get("HOST_NAME"));
			queue_name = wfSession.expandWithSessionVars("", hm.get("QUEUE_OR_TOPIC_NAME"));
			channel = wfSession.expandWithSessionVars("", hm.get("CHANNEL"));
			qManager = wfSession.expandWithSessionVars("", hm.get("CONNECTION_FACTORY_LOOKUP"));
		} else {

			try {
				port = Integer.parseInt(wfSession.expandWithSessionVars("", (String) args.get("PORT")));
			} catch (Exception exc) {
				throw new BridgeGateException("Invalid port entered");
			}

			host = wfSession.expandWithSessionVars("", (String) args.get("HOST_NAME"));
			queue_name = wfSession.expandWithSessionVars("", (String) args.get("QUEUE_NAME"));
			channel = wfSession.expandWithSessionVars("", (String) args.get("CHANNEL"));
			qManager = wfSession.expandWithSessionVars("", (String) args.get("QMGR_NAME"));
		}

		// COMMAND is always read from args, whichever branch supplied the connection settings.
		command = wfSession.expandWithSessionVars("", (String) args.get("COMMAND"));

	}

	@SuppressWarnings("unchecked")
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();

		// PREDEFINED is offered as a choice among the available MQ connections for any direction.
		inboundArgumentNames
				.add(new PluginInboundArg("PREDEFINED", SessionBase.getMQSeriesDataConnections("ALL")));
		inboundArgumentNames.add("HOST_NAME");
		inboundArgumentNames.add("PORT");
		inboundArgumentNames.add("QUEUE_NAME");
		inboundArgumentNames.add("CHANNEL");
		inboundArgumentNames.add("QMGR_NAME");
		inboundArgumentNames.add("COMMAND");

		return inboundArgumentNames;
	}

	@Override
	public String getPredefinedDirection() {
		String direction = null;

		// Returns "ALL" only when a predefined connection name is set, and null otherwise.
		if (predefined != null && predefined.trim().length() > 0) {
			direction = "ALL"; // both outbound and inbound connections allowed
		}

		return direction;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList getOutboundMapNames() {
		return new ArrayList();
	}

	@Override
	public String getPluginDescription() {
		return LocalizedText.encodeKey("MQSeriesPlugin_DESCR");
	}

	public String getPredefined() {
		return predefined;
	}

	public void setPredefined(String predefined) {
		this.predefined = predefined;
	}

}
