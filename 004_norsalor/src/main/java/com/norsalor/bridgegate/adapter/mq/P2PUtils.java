/*
 * Gets point-to-point messaging objects through JNDI. Each call builds an initial context from the
 * given context string and provider URL, using the inherited getInitialContext. It then looks up a
 * queue connection factory and opens a new QueueConnection, or looks up a Queue by name.
 */
package com.norsalor.bridgegate.adapter.mq;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;

public class P2PUtils extends JmsUtils {
  public QueueConnection getConnection(String initialContextStr,
                                       String provUrl, String connectionFactoryStr)
    throws NamingException, JMSException {
    Context context = getInitialContext(initialContextStr, provUrl);
    QueueConnectionFactory qcf = (QueueConnectionFactory) context.lookup(connectionFactoryStr);
    // Each call opens a separate connection.
    return qcf.createQueueConnection();
  }

  public Queue getQueue(String initialContextStr, String provUrl,
                        String destName) throws NamingException {
    Context context = getInitialContext(initialContextStr, provUrl);
    Queue queue = (Queue) context.lookup(destName);
    return queue;
  }
}
