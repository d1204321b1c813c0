/*
 * Reads at most one text message per call from a JMS queue or topic found through JNDI.
 * Credentials must be set through setUserName and setPassword before getNextMessage, which uses
 * them to build the JNDI environment. It then opens a connection, session and receiver for the
 * chosen kind of destination, waits briefly for a message and returns its text, or null if none
 * arrived. The JMS objects are kept in fields so that close(), called from getNextMessage's
 * finally block with the same queueOrTopic value, can release them. Factory and destination names
 * are resolved by trying a few name forms in turn.
 */
package com.norsalor.bridgegate.adapter.jms;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.IWorkflowItem;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

/**
 * Reads messages from a JMS queue or topic.
 */
public class GetMessages {

	/**
	 * Held in fields rather than locals so close() can reach them; each getNextMessage call on the
	 * queue path replaces them.
	 */
	private Queue queue = null;
	private QueueSession queueSession = null;
	private QueueConnection queueConn = null;
	private QueueConnectionFactory queueConnFactory = null;
	private QueueReceiver queueReceiver = null;

	/**
	 * Used only on the topic path; close() sets the session and connection back to null but leaves
	 * topic and topicSubscriber as they are.
	 */
	private Topic topic = null;
	private TopicSession topicSession = null;
	private TopicConnection topicConn = null;
	private TopicConnectionFactory topicConnFactory = null;
	private TopicSubscriber topicSubscriber;

	/**
	 * A null or empty value leaves the matching JNDI security entry out of the environment
	 * altogether.
	 */
	private String userName;
	private String password;

	public void setUserName(String username) {
		this.userName = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Reads the next message from the configured queue or topic, returns
	 * the message as a string if found, otherwise returns null.
	 */

	public String getNextMessage(String queueOrTopic,
			String connectionFactoryName, String destinationName,
			String initialContextFactory, String providerURL,
			IWorkflowItem wfItem) throws Exception {
		// Stays null when nothing arrives within the receive timeout, so a null return means no
		// message rather than an error.
		String txtMsg = null;

		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			if (initialContextFactory != null) {
				env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
			}
			if (providerURL != null) {
				env.put(Context.PROVIDER_URL, providerURL);
			}

			if (userName != null && userName.isEmpty() == false) {
				env.put(Context.SECURITY_PRINCIPAL, userName);
			}
			if (password != null && password.isEmpty() == false) {
				env.put(Context.SECURITY_CREDENTIALS, password);
			}
			// With "throw", JNDI raises a ReferralException instead of following a referral on its
			// own.
			env.put(Context.REFERRAL, "throw");

			// Ensure we dont display password in GUI
			@SuppressWarnings("unchecked")
			Hashtable<String, String> clone = (Hashtable<String, String>) env
					.clone();
			// Only the copy loses the credentials entry; env still carries it into
			// InitialDirContext below.
			clone.remove(Context.SECURITY_CREDENTIALS);
			wfItem.appendStatusMessage(LocalizedText
					.encodeKey("MSG_JMS_CONNECTING_USING_ENV_SETTINGS")
					+ ": " + clone);
			Context context = new InitialDirContext(env);

			Message inMessage = null;

			// Compares content, so only the value "TOPIC" selects a topic; any other value
			// falls through to a queue.
			if ("TOPIC".equals(queueOrTopic)) {
				topicConnFactory = getTopicConnectionFactoryFromJNDI(context,
						connectionFactoryName);
				wfItem.appendStatusMessage(LocalizedText
						.encodeKey("MSG_JMS_CREATING_TOPIC_CONNECTION")
						+ ": "
						+ connectionFactoryName);
				topicConn = topicConnFactory.createTopicConnection();
				topicConn.start();
				boolean transacted = false;
				wfItem.appendStatusMessage(LocalizedText
						.encodeKey("MSG_JMS_CREATING_TOPIC_SESSION")
						+ ": "
						+ destinationName);
				topicSession = topicConn.createTopicSession(transacted,
						Session.AUTO_ACKNOWLEDGE);

				topic = getTopicFromJNDI(context, destinationName);
				topicSubscriber = topicSession.createSubscriber(topic);
				// Waits at most one millisecond; a subscriber created this moment only gets
				// messages published while it exists, so earlier topic messages are not seen.
				inMessage = topicSubscriber.receive(1);

			} else {
				queueConnFactory = getQueueConnectionFactoryFromJNDI(context,
						connectionFactoryName);
				wfItem.appendStatusMessage(LocalizedText
						.encodeKey("MSG_JMS_CREATING_QUEUE_CONNECTION")
						+ ": "
						+ connectionFactoryName);
				queueConn = queueConnFactory.createQueueConnection();
				queueConn.start();
				boolean transacted = false;
				wfItem.appendStatusMessage(LocalizedText
						.encodeKey("MSG_JMS_CREATING_QUEUE_SESSION") + ": "
						+ destinationName);
				queueSession = queueConn.createQueueSession(transacted,
						Session.AUTO_ACKNOWLEDGE);
				queue = getQueueFromJNDI(context, destinationName);
				queueReceiver = queueSession.createReceiver(queue);
				// Waits at most one millisecond and returns null if no message is ready on the
				// queue in that time.
				inMessage = queueReceiver.receive(1);
			}

			if (inMessage != null) {
				if (inMessage instanceof TextMessage) {
					wfItem.appendStatusMessage(LocalizedText
							.encodeKey("MSG_JMS_MESSAGE_RECEIVED"));
					txtMsg = ((TextMessage) inMessage).getText();
				} else {
					// The finally block below still runs, so the connection is closed before this
					// exception reaches the caller.
					throw new BridgeGateException(
							LocalizedText
									.encodeKey("MSG_INVALID_MESSAGE_TYPE_EXPECTED_TEXT_MESSAGE"));
				}

			} else {
				wfItem.appendStatusMessage(LocalizedText
						.encodeKey("MSG_JMS_NO_MESSAGE_FOUND"));
			}

		} finally {
			// Runs on success and on failure, using the same queueOrTopic so the branch matches
			// the objects that were opened.
			close(queueOrTopic);
		}
		return txtMsg;
	}

	/**
	 * Closes the connections
	 */
	public void close(String queueOrTopic) {
		try {
			// The same comparison as the read path decides which objects to close.
			if ("TOPIC".equals(queueOrTopic)) {
				// The first exception in this sequence ends the branch and is swallowed, so any
				// close calls after it are skipped.
				topicSubscriber.close();
				topicSession.close();
				topicSession = null;
				topicConn.close();
				topicConn = null;
			} else {
				queueReceiver.close();
				queueSession.close();
				queueSession = null;
				queueConn.close();
				queueConn = null;
			}
		} catch (Exception ex) {
			// ignore exceptions when closing resources.
		}

	}

	/**
	 * Tries three names in turn, for example "orders", then "queue/orders", then "cn=orders"; any
	 * exception, including a failed cast, moves on to the next form. When all three fail, the
	 * thrown JMSException links the failure from the second lookup.
	 */
	private static Queue getQueueFromJNDI(Context ctx, String name)
			throws JMSException {
		// Try the plain name first
		Queue ioQueue = null;
		try {
			ioQueue = (Queue) ctx.lookup(name);
		} catch (Exception e) {
			// then the "queue/" prefix and finally the "cn=" prefix
			try {
				ioQueue = (Queue) ctx.lookup("queue/" + name);
			} catch (Exception e2) {
				try {
					ioQueue = (Queue) ctx.lookup("cn=" + name);
				} catch (Exception e3) {
					JMSException je = new JMSException(LocalizedText
							.encodeKey("ERR_RET_QUE_JNDI_")
							+ name);
					je.setLinkedException(e2);
					throw je;
				}
			}
		}
		return ioQueue;
	}

	/**
	 * Same three-step search as getQueueFromJNDI but with the "topic/" prefix; the error links the
	 * second lookup's failure.
	 */
	private static Topic getTopicFromJNDI(Context ctx, String name)
			throws JMSException {
		// Try the plain name first
		Topic topic = null;
		try {
			topic = (Topic) ctx.lookup(name);
		} catch (Exception e) {
			// then the "topic/" prefix and finally the "cn=" prefix
			try {
				topic = (Topic) ctx.lookup("topic/" + name);
			} catch (Exception e2) {
				try {
					topic = (Topic) ctx.lookup("cn=" + name);
				} catch (Exception e3) {
					JMSException je = new JMSException(LocalizedText
							.encodeKey("ERR_RET_TOPIC_JNDI_")
							+ name);
					je.setLinkedException(e2);
					throw je;
				}
			}
		}
		return topic;
	}

	/**
	 * Only two forms are tried, the plain name and "cn=" plus the name; the error message omits
	 * the name and links the failure of the "cn=" lookup.
	 */
	private static QueueConnectionFactory getQueueConnectionFactoryFromJNDI(
			Context ctx, String connectionFactoryName) throws JMSException {
		// Try to look up queue connection factory by its plain name
		QueueConnectionFactory factory = null;
		try {
			factory = (QueueConnectionFactory) ctx
					.lookup(connectionFactoryName);
		} catch (Exception e2) {
			// Try to lookup the JNDI entry using "cn=" prefix
			try {
				factory = (QueueConnectionFactory) ctx.lookup("cn="
						+ connectionFactoryName);
			} catch (Exception e3) {
				JMSException je = new JMSException(LocalizedText
						.encodeKey("ERR_RET_QCF_JNDI"));
				je.setLinkedException(e3);
				throw je;
			}
		}
		return factory;
	}

	/**
	 * Mirrors getQueueConnectionFactoryFromJNDI for topic connection factories and throws with the
	 * same error key.
	 */
	private static TopicConnectionFactory getTopicConnectionFactoryFromJNDI(
			Context ctx, String connectionFactoryName) throws JMSException {
		// Try to look up topic connection factory by its plain name
		TopicConnectionFactory factory = null;
		try {
			factory = (TopicConnectionFactory) ctx.lookup(connectionFactoryName);
		} catch (Exception e2) {
			// Try to lookup the JNDI entry using "cn=" prefix
			try {
				factory = (TopicConnectionFactory) ctx.lookup("cn=" + connectionFactoryName);
			} catch (Exception e3) {
				JMSException je = new JMSException(LocalizedText
						.encodeKey("ERR_RET_QCF_JNDI"));
				je.setLinkedException(e3);
				throw je;
			}

		}
		return factory;
	}
}
