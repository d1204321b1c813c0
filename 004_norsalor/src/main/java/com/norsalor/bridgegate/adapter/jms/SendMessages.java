/*
 * Sends text messages to one JMS queue or topic per instance. The constructor does all the setup:
 * it builds the JNDI environment, looks up the connection factory and destination, and opens the
 * connection, session and sender or publisher, keeping them in fields. Callers then call send()
 * any number of times and finally close(), each with the same queueOrTopic value the constructor
 * got, since that value picks which set of fields is used. Status text goes to the workflow item,
 * or to the debug log when none is given.
 */
package com.norsalor.bridgegate.adapter.jms;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.util.log.Log;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Sends text messages to JMS queues or topics.
 */
public class SendMessages {

	/**
	 * Looked up by each instance, with its own factory name and provider URL.
	 */
	private QueueConnectionFactory queueConnFactory = null;
	private TopicConnectionFactory topicConnFactory = null;

	private Queue queue = null;
	/**
	 * Public and null until the constructor takes the queue branch; in topic mode it stays null.
	 */
	public QueueSession queueSession = null;
	private QueueConnection queueConn = null;

	public QueueSender queueSender = null;

	/**
	 * Set only on the topic path; they stay null when the instance was built for a queue.
	 */
	private Topic topic;
	private TopicSession topicSession;
	private TopicConnection topicConn;

	private TopicPublisher topicPublisher;

	public SendMessages(String queueOrTopic, String connectionFactoryName,
			String destinationName, String ctx_FACTORY, String init_URL,
			String userName, String password, IWorkflowItem wfItem)
			throws JMSException, NamingException {

		Hashtable<String, String> env = new Hashtable<String, String>();
		if (ctx_FACTORY != null) {
			env.put(Context.INITIAL_CONTEXT_FACTORY, ctx_FACTORY);
		}

		if (init_URL != null) {
			env.put(Context.PROVIDER_URL, init_URL);

		}

		if (userName != null && userName.isEmpty() == false) {
			env.put(Context.SECURITY_PRINCIPAL, userName);
		}
		if (password != null && password.isEmpty() == false) {
			env.put(Context.SECURITY_CREDENTIALS, password);
		}
		// The referral setting is added only for URLs starting with "t3:", whereas GetMessages
		// sets it for every URL.
		if (init_URL != null && init_URL.startsWith("t3:")) {
			env.put(Context.REFERRAL, "throw");
		}

		// Ensure we dont display password in GUI
		@SuppressWarnings("unchecked")
		Hashtable<String, String> clone = (Hashtable<String, String>) env
				.clone();
		// Only the copy is changed; env keeps the credentials for InitialDirContext.
		clone.remove(Context.SECURITY_CREDENTIALS);
		logMessage(LocalizedText
				.encodeKey("MSG_JMS_CONNECTING_USING_ENV_SETTINGS")
				+ ": " + clone, wfItem);
		Context context = new InitialDirContext(env);

		// Compares content, so any "TOPIC" string selects a topic.
		if ("TOPIC".equals(queueOrTopic)) {
			// The field is null in a new instance, so this lookup runs on every construction.
			if (topicConnFactory == null) {
				topicConnFactory = getTopicConnectionFactoryFromJNDI(context,
						connectionFactoryName);
			}
			logMessage(LocalizedText
					.encodeKey("MSG_JMS_CREATING_TOPIC_CONNECTION")
					+ ": "
					+ connectionFactoryName, wfItem);
			topicConn = topicConnFactory.createTopicConnection();
			topicConn.start();
			boolean transacted = false;
			logMessage(LocalizedText
					.encodeKey("MSG_JMS_CREATING_TOPIC_SESSION") + ": "
					+ destinationName, wfItem);
			topicSession = topicConn.createTopicSession(transacted,
					Session.AUTO_ACKNOWLEDGE);
			// If the first lookup fails with something other than a NamingException,
			// getTopicFromJNDI closes the session and connection and returns null rather than
			// throwing.
			topic = getTopicFromJNDI(context, destinationName);
			topicPublisher = topicSession.createPublisher(topic);

		} else {
			if (queueConnFactory == null) {
				queueConnFactory = getQueueConnectionFactoryFromJNDI(context,
						connectionFactoryName);
			}
			logMessage(LocalizedText
					.encodeKey("MSG_JMS_CREATING_QUEUE_CONNECTION")
					+ ": "
					+ connectionFactoryName, wfItem);
			queueConn = queueConnFactory.createQueueConnection();
			queueConn.start();
			boolean transacted = false;
			logMessage(LocalizedText
					.encodeKey("MSG_JMS_CREATING_QUEUE_SESSION") + ": "
					+ destinationName, wfItem);
			queueSession = queueConn.createQueueSession(transacted,
					Session.AUTO_ACKNOWLEDGE);
			queue = getQueueFromJNDI(context, destinationName);
			queueSender = queueSession.createSender(queue);
		}
	}

	/**
	 * Lets the class be used without a workflow item: a null wfItem sends the text to the debug
	 * log instead.
	 */
	private void logMessage(String message, IWorkflowItem wfItem) {
		if (wfItem == null) {
			Log.debug(this.getClass(), message);
		} else {
			wfItem.appendStatusMessage(message);
		}
	}

	/**
	 * Must get the same value as the constructor; the first exception ends the sequence and is
	 * swallowed.
	 */
	public void close(String queueOrTopic) {
		try {
			if ("TOPIC".equals(queueOrTopic)) {
				topicPublisher.close();
				topicSession.close();
				topicSession = null;
				topicConn.close();
				topicConn = null;
			} else {
				queueSender.close();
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
	 * queueOrTopic must match the constructor's choice, since the other branch's session and
	 * sender fields are null.
	 */
	public void send(String msg, String queueOrTopic) throws Exception {
		TextMessage message = null;
		if ("TOPIC".equals(queueOrTopic)) {
			message = topicSession.createTextMessage();
			message.setText(msg);
			topicPublisher.send(message);
		} else {
			message = queueSession.createTextMessage();
			message.setText(msg);
			queueSender.send(message);
		}
	}

	/**
	 * A NamingException on the plain name leads to "queue/" and then "cn=" lookups; if both fail,
	 * the session and connection are closed and a JMSException linked to the last failure is
	 * thrown. Any other exception from the first lookup, such as a failed cast, is handled by the
	 * second catch, which closes the same objects and returns null.
	 */
	private Queue getQueueFromJNDI(Context ctx, String name)
			throws JMSException {
		// Try the plain name first
		Queue ioQueue = null;
		try {
			ioQueue = (Queue) ctx.lookup(name);
		} catch (NamingException e) {
			// then the "queue/" prefix and finally the "cn=" prefix
			try {
				ioQueue = (Queue) ctx.lookup("queue/" + name);
			} catch (Exception e2) {
				try {
					ioQueue = (Queue) ctx.lookup("cn=" + name);
				} catch (Exception e3) {
					// Close the session and connection
					queueSession.close();
					queueSession = null;
					queueConn.close();
					queueConn = null;
					JMSException je = new JMSException(LocalizedText
							.encodeKey("ERR_RET_QUE_JNDI_")
							+ name);
					je.setLinkedException(e3);
					throw je;
				}
			}
		} catch (Exception e) {
			// Close the session and connection
			queueSession.close();
			queueSession = null;
			queueConn.close();
			queueConn = null;
		}
		return ioQueue;
	}

	/**
	 * Same structure as getQueueFromJNDI with the "topic/" prefix, but the thrown exception links
	 * the failure from the "topic/" lookup.
	 */
	private Topic getTopicFromJNDI(Context ctx, String name)
			throws JMSException {
		// Try the plain name first
		Topic topic = null;
		try {
			topic = (Topic) ctx.lookup(name);
		} catch (NamingException e) {
			// then the "topic/" prefix and finally the "cn=" prefix
			try {
				topic = (Topic) ctx.lookup("topic/" + name);
			} catch (Exception e2) {
				try {
					topic = (Topic) ctx.lookup("cn=" + name);
				} catch (Exception e3) {
					// Close the session and connection
					topicSession.close();
					topicSession = null;
					topicConn.close();
					topicConn = null;
					JMSException je = new JMSException(LocalizedText
							.encodeKey("ERR_RET_TOPIC_JNDI_")
							+ name);
					je.setLinkedException(e2);
					throw je;
				}
			}
		} catch (Exception e) {
			// Close the session and connection
			topicSession.close();
			topicSession = null;
			topicConn.close();
			topicConn = null;
		}
		return topic;
	}

	/**
	 * The "cn=" form is tried only after a NameNotFoundException; any other failure, or a failed
	 * retry, is wrapped in a JMSException whose cause is set with initCause.
	 */
	private static QueueConnectionFactory getQueueConnectionFactoryFromJNDI(
			Context ctx, String name) throws JMSException {
		// Try the plain name, then the "cn=" prefix
		QueueConnectionFactory factory = null;
		try {
			try {
				factory = (QueueConnectionFactory) ctx.lookup(name);
			} catch (NameNotFoundException e) {
				factory = (QueueConnectionFactory) ctx.lookup("cn=" + name);
			}
		} catch (Exception ex) {
			JMSException je = new JMSException(LocalizedText
					.encodeKey("ERR_RET_QCF_JNDI"));
			je.initCause(ex);
			throw je;
		}
		return factory;
	}

	/**
	 * Same as the queue version, but it wraps failures under the ERR_RET_TCF_JNDI key.
	 */
	private static TopicConnectionFactory getTopicConnectionFactoryFromJNDI(
			Context ctx, String name) throws JMSException {
		// Try the plain name, then the "cn=" prefix
		TopicConnectionFactory factory = null;
		try {
			try {
				factory = (TopicConnectionFactory) ctx.lookup(name);
			} catch (NameNotFoundException e) {
				factory = (TopicConnectionFactory) ctx.lookup("cn=" + name);
			}
		} catch (Exception ex) {
			JMSException je = new JMSException(LocalizedText
					.encodeKey("ERR_RET_TCF_JNDI"));
			je.initCause(ex);
			throw je;
		}
		return factory;
	}

}
