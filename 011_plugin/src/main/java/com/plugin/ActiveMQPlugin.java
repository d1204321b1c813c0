/*
 * Sends a text message to, or takes the next message from, an ActiveMQ queue named by the
 * arguments, chosen by COMMAND. Each run builds its own connection factory, connection and session
 * and closes the connection in a finally block, so nothing is kept between runs. Failures inside
 * either command are added as error messages and the step still returns its results map. Anything
 * escaping those inner handlers is wrapped in a BridgeGateException. The plugin also listens for
 * errors on the receiving connection.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;

import java.util.ArrayList;
import java.util.HashMap;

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

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 *	ActiveMQ Transport Plugin for BridgeGate
 *
 */
public class ActiveMQPlugin extends PluginBase implements ExceptionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Registered only on the GET NEXT connection; errors the connection reports outside of a call
	 * are added to the step's error messages.
	 */
	@Override
	public synchronized void onException(JMSException ex) {		 
		appendErrorMessage("ActiveMQ Exception occured. " + ex);
	}

	@Override
	public HashMap execute(HashMap<String, String> args)
			throws BridgeGateException {
		HashMap results = new HashMap();
		
		try { 
			
			// Empty arguments become null through emptyToNull, so an empty URL, queue name or data
			// reaches the JMS calls as null.
			String url = emptyToNull(args.get("CONNECTIONSTRING"));
			String command = emptyToNull(args.get("COMMAND"));
			String queuename = emptyToNull(args.get("QUEUE_NAME"));
			// Timeout in milliseconds for receive; a missing or non-numeric TIMEOUT leaves the 100
			// ms default, since Integer.parseInt fails on both and the exception is ignored.
			int timout = 100;
			try {
				timout = Integer.parseInt(args.get("TIMEOUT"));
			}
			catch (Exception e) {}
			
			appendStatusMessage(command + " using " + url + " queue name " + queuename);
			
			// The command is compared ignoring case, so "send message" also matches; null or any
			// other value ends in the Invalid Command error.
			if ("SEND MESSAGE".equalsIgnoreCase(command)) {
				
				Connection connection = null;
				try {
											
					ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(url);
			
					connection = connectionFactory.createConnection();				
					connection.start();					
					// Non-transacted session with auto acknowledgement: each send or receive
					// completes on its own, with no commit step.
					Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					Destination destination = session.createQueue(queuename);
					MessageProducer producer = session.createProducer(destination);
					// Persistent delivery asks the broker to store the message so it outlives a
					// broker restart.
					producer.setDeliveryMode(DeliveryMode.PERSISTENT);
					TextMessage message = session.createTextMessage(emptyToNull(args.get("DATA")));
					producer.send(message);
					appendStatusMessage("Message sent to ActiveMQ");
					session.close();
					connection.close();
			
				} 
				catch (Exception mqe) {
					appendErrorMessage("Unable to Send Message to Queue. " + mqe.toString());
				}
				finally {
					// After an error the connection is closed here, and its session with it; closing
					// it again after a successful send does nothing.
					if (connection != null)
						try { connection.close(); } catch (Exception e) {}
				}
				
				
			
			} else if ("GET NEXT".equalsIgnoreCase(command)) {
				
				Connection connection = null;
				try { 
					// DATA_FOUND is set to FALSE before anything can fail, so the key is present
					// even when an error is reported.
					results.put("DATA_FOUND", "FALSE");
					
					ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(url);
			
					connection = connectionFactory.createConnection();
					connection.start();					
					connection.setExceptionListener(this);				
					// With auto acknowledgement the received message is acknowledged when receive
					// returns it, so it leaves the queue even if later steps fail.
					Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					Destination destination = session.createQueue(queuename);										
					MessageConsumer consumer = session.createConsumer(destination);						
					// Blocks up to the timeout; a null return means no message arrived in that
					// time.
					Message message = consumer.receive(timout);					
					if (message == null) {
						results.put("DATA_FOUND", "FALSE");
						appendStatusMessage("No Message in queue");
					} else {
						if (message instanceof TextMessage) {
							TextMessage textMessage = (TextMessage) message;
							results.put("DATA", textMessage.getText());
							results.put("DATA_FOUND", "TRUE"); 
							appendStatusMessage("Message retrieved from ActiveMQ");
						} else {
							// For a non-text message DATA holds the message's toString text and
							// DATA_FOUND stays FALSE.
							results.put("DATA", message.toString());
							appendStatusMessage("Message retrieved from ActiveMQ");
						}				
					}						
					consumer.close();
					session.close();
					connection.close();
					
				} 
				catch (Exception e) {
					appendErrorMessage("Unable to Get Message from Queue. " + e.toString());
				}
				finally {
					// After an error the connection is closed here, and its session and consumer with
					// it; closing it again after a successful receive does nothing.
					if (connection != null)
						try { connection.close(); } catch (Exception e) {}
				}				
			} else {
				appendErrorMessage("Invalid Command");
			}	
			
		} catch (Exception mqe) {
			throw new BridgeGateException(mqe.toString());
		}

		return results;
	}
	
	/**
	 * Only the empty string maps to null; null and any other string are returned unchanged.
	 */
	private String emptyToNull(Object input) {
		if ("".equals(input)) {			
			return null;			
		} else {			
			return (String) input;
		}
	}
	
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		
		// COMMAND is offered as a choice of the two values execute recognises; the other arguments
		// are free text.
		inboundArgumentNames.add(new PluginInboundArg("COMMAND", new String[]{"SEND MESSAGE","GET NEXT"}));
		inboundArgumentNames.add("CONNECTIONSTRING");		
		inboundArgumentNames.add("QUEUE_NAME");
		inboundArgumentNames.add("TIMEOUT");
		inboundArgumentNames.add("DATA");
		
		return inboundArgumentNames;

	}

	/**
	 * DATA_FOUND is always returned after a GET NEXT, while DATA is present only when a message
	 * was received.
	 */
	public ArrayList getOutboundMapNames() {
		ArrayList outboundArgumentNames = new ArrayList();
		
		outboundArgumentNames.add("DATA_FOUND");
		outboundArgumentNames.add("DATA");
		
		return outboundArgumentNames;
	}
	
	public String getPluginDescription() {
		return LocalizedText.encodeKey("ACTIVEMQ_PLUGIN_DESC");
	}

}
