/*
 * Moves text messages between a workflow and an ActiveMQ queue or topic. readDataFromAdapter and
 * writeDataToAdapter each read connection settings from attributeMap, expand them with the
 * workflow session's variables, open a connection, do one receive or one send, and close it again,
 * so nothing stays open between calls. Outcomes are reported through the workflow item's status
 * and error messages and the DATA_SIZE and DATA_FOUND session variables rather than by throwing.
 * The remaining methods describe the adapter to its host: type, configurable keys, form arguments
 * and the mapping between the core DATA_SIZE name and its localized label.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.servlet.http.HttpServletRequest;

import org.apache.activemq.ActiveMQConnectionFactory;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ActiveMQAdapter extends AdapterBase implements IAdapter, ExceptionListener {

	private static final long serialVersionUID = 1L;

	// Replaces the settings map that read and write look up by key; both dereference it, so it has
	// to be set before either runs.
	public void setAdapterAttributeMap(HashMap adapterMap) {
		this.attributeMap = adapterMap;
	}

	public String getAdapterType() {
		return "ActiveMQ";
	}

	@Override
	public ArrayList<String> getInboundLocalizedSessionVars() {
		final ArrayList list = new ArrayList(1);
		list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
		return list;
	}

	@Override
	public HashMap getDefaultSessionVarValues() {
		// Seeds DATA_SIZE with "0", the same value readDataFromAdapter writes before it tries to
		// receive.
		final HashMap map = new HashMap();
		map.put("DATA_SIZE", "0");
		return map;
	}

	// Registered only on the connection opened by readDataFromAdapter; asynchronous broker
	// failures are appended to the workflow item's errors, one caller at a time because the method
	// is synchronized.
	public synchronized void onException(final JMSException ex) {
		this.getWorkFlowItem().appendErrorMessage("ActiveMQ Exception occured. " + ex);
	}

	@Override
	public ArrayList<String> getOutboundLocalizedSessionVars() {
		final ArrayList list = new ArrayList(1);
		list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
		return list;
	}

	@Override
	public String getInboundCoreSessionVar(String varName) {
		// Maps the localized label back to the core name DATA_SIZE; any other name is returned
		// unchanged.
		String coreVal = varName;
		if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) {
			coreVal = "DATA_SIZE";
		}
		return coreVal;
	}

	@Override
	public String getOutboundCoreSessionVar(String varName) {
		// Same mapping as the inbound variant.
		String coreVal = varName;
		if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) {
			coreVal = "DATA_SIZE";
		}
		return coreVal;
	}

	@Override
	public String getInboundLocalizedSessionVar(String varName) {
		// Reverse direction: only the core name DATA_SIZE is turned into its localized label.
		String locVal = varName;
		if (varName.equals("DATA_SIZE")) {
			locVal = LocalizedText.getLocalizedString("DATA_SIZE");
		}
		return locVal;
	}

	@Override
	public String getOutboundLocalizedSessionVar(String varName) {
		String locVal = varName;
		if (varName.equals("DATA_SIZE")) {
			locVal = LocalizedText.getLocalizedString("DATA_SIZE");
		}
		return locVal;
	}

	@Override
	public DataStream readDataFromAdapter() throws Exception {
		// DATA_SIZE is reset first so a failed or empty receive never leaves a value from an
		// earlier run.
		this.wfSession.addWfItemVar(this.wfItem.getId(), "DATA_SIZE", "0");

		// Denotes the Destination (e.g. Queue or Topic) name which the consumer
		// will be attached to.
		String queueOrTopic;
		// Denotes the provider specific location (e.g. JNDI initial context
		// URL).
		String INIT_URL;
		// Denotes the username (if needed) to authenticate the consumer with
		// for the destination.
		String userName;
		// Denotes the password (if needed) to authenticate the consumer with
		// for the destination.
		String password;
		String id = this.wfItem.getId();

		// Exact empty strings become null before expansion, so a blank setting enters expansion as
		// null.
		userName = this.emptyToNull(this.attributeMap.get("USERNAME"));
		password = this.emptyToNull(this.attributeMap.get("PASSWORD"));
		INIT_URL = this.emptyToNull(this.attributeMap.get("INIT_URL"));
		queueOrTopic = (String) this.attributeMap.get("QUEUE_OR_TOPIC_NAME");

		String destinationType;
		destinationType = (String) this.attributeMap.get("DESTINATION_TYPE");
		queueOrTopic = this.expandWithSessionVars(id, queueOrTopic, "QUEUE_OR_TOPIC_NAME");
		INIT_URL = this.expandWithSessionVars(id, INIT_URL, "INIT_URL");
		userName = this.expandWithSessionVars(id, userName, "USERNAME");
		password = this.expandWithSessionVars(id, password, "PASSWORD");

		// Receive wait in milliseconds; a missing or non-numeric TIMEOUT makes parseInt throw and
		// keeps 100, so "abc" or null both give 100.
		int timout = 100;
		try {
			timout = Integer.parseInt((String) this.attributeMap.get("TIMEOUT"));
		} catch (Exception e) {
			// Nah will just set Timout for 100
		}

		String txtMsg = null;
		Connection connection = null;
		try {
			ActiveMQConnectionFactory connectionFactory = null;
			// Credentials are used only for a user name of two or more characters; a one-character
			// name falls back to the factory without credentials.
			if (userName != null && userName.length() > 1) {
				connectionFactory = new ActiveMQConnectionFactory(INIT_URL, userName, password);
			} else {
				connectionFactory = new ActiveMQConnectionFactory(INIT_URL);
			}

			connection = connectionFactory.createConnection();
			connection.start();
			connection.setExceptionListener(this);
			final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = null;
			// Only TOPIC, in any case, selects a topic; any other value, including null, selects a
			// queue.
			if ("TOPIC".equalsIgnoreCase(destinationType)) {
				destination = session.createTopic(queueOrTopic);
			} else {
				// destination by default is QUEUE
				destination = session.createQueue(queueOrTopic);
			}

			final MessageConsumer consumer = session.createConsumer(destination);
			// Blocks for at most timout milliseconds and yields null if nothing arrives in that
			// time.
			Message message = consumer.receive(timout);

			if (message == null) {
				this.setHasMoreData(false);
				this.getWorkFlowItem().appendStatusMessage( "No Message in queue");
			} else if (message instanceof TextMessage) {
				final TextMessage textMessage = (TextMessage) message;
				txtMsg = textMessage.getText();
				this.getWorkFlowItem().appendStatusMessage("Message retrieved from ActiveMQ");
			} else {
				this.getWorkFlowItem().appendStatusMessage( "Message retrieved from ActiveMQ");
			}

			consumer.close();
			session.close();
			connection.close();
		} catch (final Exception e) {
			// Failures are logged, not thrown; txtMsg stays null and the method returns null.
			this.getWorkFlowItem().appendErrorMessage("Unable to Get Message from Queue. " + e.toString());
		} finally {
			// Closes the connection on every path, so a failure between creation and the close
			// above still releases it; a JMSException here is ignored.
			if (connection != null) {
				try {
					connection.close();
				} catch (final JMSException ce) {
					// already closed or broker gone
				}
			}
		}

		if (this.wfItem != null) {
			// An empty TextMessage gives txtMsg "", so hasMoreData is true, DATA_SIZE is "0",
			// DATA_FOUND is FALSE and an empty DataStream is returned; no message gives
			// hasMoreData false, DATA_FOUND FALSE and a null result.
			final int msgLen = (txtMsg != null ? txtMsg.length() : 0);
			this.setHasMoreData(txtMsg != null);

			this.wfSession.addWfItemVar(this.wfItem.getId(), "DATA_SIZE", "" + msgLen);
			if (msgLen > 0) {
				this.wfSession.addWfItemVar(this.wfItem.getId(), "DATA_FOUND", "TRUE");
			} else {
				this.wfSession.addWfItemVar(this.wfItem.getId(), "DATA_FOUND", "FALSE");
			}

		}

		if (txtMsg != null) {
			return new DataStream(new StringBuffer(txtMsg));
		} else {
			return null;
		}

	}

	// Sends dc as one persistent text message; success or failure comes back as the return value,
	// not as an exception.
	public boolean writeDataToAdapter(DataStream dc) throws Exception {
		String id;

		// An ID attribute overrides the workflow item id only for expanding settings; DATA_SIZE
		// below is still stored under the workflow item id.
		id = (String) this.attributeMap.get("ID");
		if (id == null) {
			id = this.wfItem.getId();
		}

		String queueOrTopic;
		// Denotes the provider specific location (e.g. JNDI initial context
		// URL).
		String INIT_URL;
		// Denotes the username (if needed) to authenticate the consumer with
		// for the destination.
		String userName;
		// Denotes the password (if needed) to authenticate the consumer with
		// for the destination.
		String password;

		queueOrTopic = (String) this.attributeMap.get("QUEUE_OR_TOPIC_NAME");

		String destinationType;
		destinationType = (String) this.attributeMap.get("DESTINATION_TYPE");
		INIT_URL = this.emptyToNull(this.attributeMap.get("INIT_URL"));
		userName = this.emptyToNull(this.attributeMap.get("USERNAME"));
		password = this.emptyToNull(this.attributeMap.get("PASSWORD"));

		queueOrTopic = this.expandWithSessionVars(id, queueOrTopic, "QUEUE_OR_TOPIC_NAME");
		INIT_URL = this.expandWithSessionVars(id, INIT_URL, "INIT_URL");
		userName = this.expandWithSessionVars(id, userName, "USERNAME");
		password = this.expandWithSessionVars(id, password, "PASSWORD");

		Connection connection = null;
		try {
			ActiveMQConnectionFactory connectionFactory = null;
			if (userName != null && userName.length() > 1) {
				connectionFactory = new ActiveMQConnectionFactory(INIT_URL, userName, password);
			} else {
				connectionFactory = new ActiveMQConnectionFactory(INIT_URL);
			}

			connection = connectionFactory.createConnection();
			connection.start();

			// Create a Session
			final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = null;

			if ("TOPIC".equalsIgnoreCase(destinationType)) {
				destination = session.createTopic(queueOrTopic);

			} else {
				destination = session.createQueue(queueOrTopic);

			}

			// Create a MessageProducer from the Session to the Queue
			final MessageProducer producer = session.createProducer(destination);
			// Persistent delivery asks the broker to keep the message across a broker restart.
			producer.setDeliveryMode(DeliveryMode.PERSISTENT);

			// Create a messages
			final String data = dc.getAsString(this.wfSession.getEncoding());
			final TextMessage message = session.createTextMessage(data);
			// The payload is decoded with the session's encoding, and DATA_SIZE counts characters
			// of that string, not bytes.
			this.wfSession.addWfItemVar(this.wfItem.getId(), "DATA_SIZE", "" + data.length());
			// Tell the producer to send the message
			producer.send(message);
			this.getWorkFlowItem().appendStatusMessage("Message sent to ActiveMQ " + queueOrTopic);
			// Clean up
			session.close();
			connection.close();
		} catch (final Exception mqe) {
			this.getWorkFlowItem().appendErrorMessage("Unable to Send Message to Queue. " + mqe.toString());
			// Any failure returns false after logging, and the finally block still closes the
			// connection.
			return false;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (final JMSException ce) {
					// already closed or broker gone
				}
			}
		}

		return true;
	}

	// Each read and write opens and closes its own connection, so nothing is left here to release.
	public void closeDataCollector(boolean status) {
	}

	// Only an exact empty string becomes null; null passes through, and any non-String value fails
	// the cast with ClassCastException.
	private String emptyToNull(Object input) {
		if ("".equals(input)) {
			return null;
		} else {
			return (String) input;
		}
	}

	@Override
	public ArrayList<String> getInboundSpecificKeys() {
		// The inbound list includes TIMEOUT, which readDataFromAdapter parses; the outbound list
		// omits it, and writeDataToAdapter never reads it.
		final ArrayList retVal = new ArrayList();
		retVal.add("QUEUE_OR_TOPIC_NAME");
		retVal.add("INIT_URL");
		retVal.add("TIMEOUT");
		retVal.add("USERNAME");
		retVal.add("PASSWORD");
		retVal.add("QMGR_NAME");

		return retVal;
	}

	@Override
	public ArrayList<String> getOutboundSpecificKeys() {
		final ArrayList retVal = new ArrayList();
		retVal.add("QUEUE_OR_TOPIC_NAME");
		retVal.add("INIT_URL");
		retVal.add("USERNAME");
		retVal.add("PASSWORD");
		retVal.add("QMGR_NAME");

		return retVal;
	}

	// Sessions are non-transacted with automatic acknowledgement, so commit, rollback and
	// finalizeAction do nothing and return false.
	public boolean commit() {
		return false;
	}

	public boolean rollback() {
		return false;
	}

	public boolean finalizeAction() {
		return false;
	}

	// Each AdapterArg pairs a control kind (TEXT, SELECT or PASSWORD), a localized label and the
	// attribute key it fills; DESTINATION_TYPE offers QUEUE and TOPIC.
	public List<AdapterArg> getInboundArgumentNames() {
		final List<AdapterArg> inboundArgumentNames = new ArrayList<AdapterArg>();

		inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_CONTEXT_URL"), "INIT_URL", new String[] { "INIT_URL" }, new String[] { "" }, "", ""));
		inboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_DESTINATION_TYPE"), "DESTINATION_TYPE", new String[] { "QUEUE", "TOPIC" }, new String[] { "DESTINATION_TYPE" }, new String[] { "" }, "", ""));
		inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_DESTINATION_NAME"), "QUEUE_OR_TOPIC_NAME", new String[] { "QUEUE_OR_TOPIC_NAME" }, new String[] { "" }, "", ""));
		inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_DURABLE_CLIENT_ID"), "DURABLE_SUBSCRIPTION_CLIENT_ID", new String[] { "DURABLE_SUBSCRIPTION_CLIENT_ID" }, new String[] { "" }, "", ""));
		inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"), "USERNAME", new String[] { "USERNAME" }, new String[] { "" }, "", ""));
		inboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD", new String[] { "PASSWORD" }, new String[] { "" }, "", ""));
		return inboundArgumentNames;
	}

	// Uses the same fields as the inbound form, so both directions are configured alike.
	public List<AdapterArg> getOutboundArgumentNames() {
		final List<AdapterArg> outboundArgumentNames = new ArrayList<AdapterArg>();

		outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_CONTEXT_URL"), "INIT_URL", new String[] { "INIT_URL" }, new String[] { "" }, "", ""));
		outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_DESTINATION_TYPE"), "DESTINATION_TYPE", new String[] { "QUEUE", "TOPIC" }, new String[] { "DESTINATION_TYPE" }, new String[] { "" }, "", ""));
		outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_DESTINATION_NAME"), "QUEUE_OR_TOPIC_NAME", new String[] { "QUEUE_OR_TOPIC_NAME" }, new String[] { "" }, "", ""));
		outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_DURABLE_CLIENT_ID"), "DURABLE_SUBSCRIPTION_CLIENT_ID", new String[] { "DURABLE_SUBSCRIPTION_CLIENT_ID" }, new String[] { "" }, "", ""));
		outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"), "USERNAME", new String[] { "USERNAME" }, new String[] { "" }, "", ""));
		outboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD", new String[] { "PASSWORD" }, new String[] { "" }, "", ""));
		return outboundArgumentNames;
	}

	// Returns the properties unchanged; no form value is copied into them.
	public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey, String formValue, HttpServletRequest request) {
		return props;
	}

}
