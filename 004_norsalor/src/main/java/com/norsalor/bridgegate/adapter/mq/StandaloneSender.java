/*
 * Sends test text messages to a JMS queue from the command line. connect gets a queue connection
 * through P2PUtils, opens a queue session on it and creates a sender for the looked-up queue. main
 * then sends the same text 100 times and prints each message ID. connect must run before
 * sendMessage, because sendMessage uses the session and sender fields that connect fills.
 */
package com.norsalor.bridgegate.adapter.mq;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.NamingException;

/**
 * This class is a standalone test program that serves to exercise the P2PUtils utility class.
 * This program connects to a server, puts some test messages onto a queue, and quits.
 * <p>
 * Parameters: None.
 */
public class StandaloneSender {

    private QueueSession session;

    private QueueSender sender;

    private QueueConnection connection;

    /**
     * connect uses this for both the connection lookup and the queue lookup, passing the same JNDI
     * class name and URL to each.
     */
    private P2PUtils utils = new P2PUtils();

    private static final String QCF_NAME = "QM2";
    private static final String QUEUE_NAME = "QUEUE2";
    private static final String CF_CLASS_NAME = "com.ibm.mq.jms.context.WMQInitialContextFactory";
    private static final String WMQ_URL = "localhost:1416/SYSTEM.DEF.SVRCONN";

    public static void main(String[] args) throws NamingException, JMSException, IOException {
        String qin = "QUEUE2";
        String qifName = "QM2";
        String jndiImplClassName = "com.ibm.mq.jms.context.WMQInitialContextFactory";
        String url = "localhost:1416/SYSTEM.DEF.SVRCONN";

        StandaloneSender sender = new StandaloneSender();

        sender.connect(jndiImplClassName, url, qifName, qin);
        String msg = "test";
        for (int i = 0; i < 100; i++) {
            if (msg.length() > 0) {
                sender.sendMessage(msg);
            }

        }
    }

    public void connect(String jndiImplClassName, String url, String qifName, String qName) throws NamingException, JMSException {

        connection = utils.getConnection(jndiImplClassName, url, qifName);
        // Passing false makes the session non-transacted, so each send takes effect without a
        // commit.
        session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        sender = session.createSender(utils.getQueue(jndiImplClassName, url, qName));

        System.out.println("Sender started.");
    }

    public void sendMessage(String message) throws JMSException {

        Message msg = session.createTextMessage(message);
        sender.send(msg);

        // The ID is read after send because the JMS provider assigns it during send.
        System.out.println("Sent message <" + message + "> with ID <" + msg.getJMSMessageID() + ">");
    }

    /**
     * Closes objects in the reverse of their creation order: the sender, then its session, then
     * the connection that owns both.
     */
    public void disconnect() throws JMSException {
        sender.close();
        session.close();
        connection.close();

        System.out.println("Sender stopped.");
    }

}
