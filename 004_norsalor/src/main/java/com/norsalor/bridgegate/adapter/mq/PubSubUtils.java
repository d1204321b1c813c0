/*
 * Gets publish/subscribe messaging objects through JNDI. Each call builds an initial context from
 * the given context string and provider URL, using the inherited getInitialContext. It then looks
 * up a topic connection factory and opens a new TopicConnection, or looks up a Topic by name.
 */
package com.norsalor.bridgegate.adapter.mq;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;

public class PubSubUtils extends JmsUtils {
  public TopicConnection getConnection(String initialContextStr,
                                       String provUrl, String connectionFactoryStr)
    throws NamingException, JMSException {
    Context context = getInitialContext(initialContextStr, provUrl);
    TopicConnectionFactory qcf = (TopicConnectionFactory) context.lookup(connectionFactoryStr);
    // Each call opens a separate connection.
    return qcf.createTopicConnection();
  }

  public Topic getTopic(String initialContextStr, String provUrl,
                        String destName) throws NamingException {
    Context context = getInitialContext(initialContextStr, provUrl);
    Topic topic = (Topic) context.lookup(destName);
    return topic;
  }
}
