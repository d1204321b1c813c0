package com.norsalor.bridgegate.services.jms;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.adapter.BridgeGateJMSAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.mq.IMQListener;
import com.norsalor.bridgegate.services.mq.MSMQListener;
import com.norsalor.bridgegate.services.mqseries.MQSeriesListener;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;

/**
 * Keeps the real-time message services running: a JMS consumer on the server at JMS_URL for each
 * BridgeGateJMS service, an MSMQListener or MQSeriesListener thread for each BridgeGateMSMQ or
 * BridgeGateMQSeries service. It also creates and removes the accounts' JMS destinations.
 */
public class JMSManager implements MessageServiceRegistration
{
	private static final JMSManager INSTANCE = new JMSManager();
	private static final String JMS = "BridgeGateJMS", MSMQ = "BridgeGateMSMQ", MQ = "BridgeGateMQSeries";

	/** service key to its running listener (a JMS session, or a listener thread) */
	private final Map<String, Object> running = new ConcurrentHashMap<String, Object>();
	/**
	 * Holds the same keys as running. Every removal takes the key out of both maps.
	 */
	private final Map<String, String> types = new ConcurrentHashMap<String, String>();
	/**
	 * Created on first use and shared by every session. It is only touched under this object's
	 * lock.
	 */
	private Connection connection;

	private JMSManager()
	{
	}

	public static JMSManager getInstance() { return INSTANCE; }

	private static String url()
	{
		String u = BridgeGateController.getInstance().JMS_URL;
		return u == null || u.isEmpty() ? "tcp://localhost:61616" : u.contains("://") ? u : "tcp://" + u;
	}

	private synchronized Connection connection() throws JMSException
	{
		if (connection == null)
		{
			connection = new ActiveMQConnectionFactory(url()).createConnection();
			// Consumers on the connection receive no messages until it is started.
			connection.start();
		}
		return connection;
	}

	/** makes the queue exist on the JMS server */
	public static void createQueue(String name) throws JMSException
	{
		Session s = INSTANCE.connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		try
		{
			// A producer is opened and closed at once. No message is sent.
			s.createProducer(s.createQueue(name)).close();
		}
		finally
		{
			// Closed even when creating the producer fails.
			s.close();
		}
	}

	/** makes the topic exist on the JMS server */
	public static void createTopic(String name) throws JMSException
	{
		Session s = INSTANCE.connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		try
		{
			s.createProducer(s.createTopic(name)).close();
		}
		finally
		{
			s.close();
		}
	}

	public void deleteQueue(String name) throws JMSException
	{
		((ActiveMQConnection) connection()).destroyDestination(new ActiveMQQueue(name));
	}

	/** moves the queue to its new name: the new one is made and the old one removed */
	public void modifyQueueName(String oldName, String newName) throws JMSException
	{
		// The new queue is made first, so if that fails the old one is left as it was.
		createQueue(newName);
		deleteQueue(oldName);
	}

	/** the queue the service's first GetData reads */
	private static String queueOf(Service svc, String type)
	{
		Workflow wf = BridgeGateController.getInstance().getWorkflowByName(svc.getAccountName(), svc.getWFGroup(), svc.getContainingWorkflow());
		GetData gd = wf == null ? null : wf.getFirstGetData();
		if (gd == null)
			return null;
		IAdapter a = gd.getAdapter(wf.getWfSession());
		if (a instanceof BridgeGateJMSAdapter)
			return ((BridgeGateJMSAdapter) a).getQueueOrTopicName();
		// JMS services name the destination in QUEUE_OR_TOPIC_NAME, MSMQ and MQSeries services in
		// QUEUE_NAME.
		Object q = gd.getAdapterAttribMap().get(JMS.equals(type) ? "QUEUE_OR_TOPIC_NAME" : "QUEUE_NAME");
		return q == null ? null : String.valueOf(q);
	}

	/**
	 * Starts a listener for each enabled message service that has none and stops the listeners
	 * whose service is gone or disabled.
	 */
	public synchronized void refreshRealTimeQueues()
	{
		Set<String> wanted = new HashSet<String>();
		for (Service svc : BridgeGateController.getInstance().getServicesByTypes(Arrays.asList(JMS, MSMQ, MQ)))
		{
			if (svc == null || !svc.isEnabled())
				continue;
			wanted.add(svc.getKeyString());
			register(svc);
		}
		// Iterates over a copy, because remove() changes running.
		for (String key : new HashSet<String>(running.keySet()))
			if (!wanted.contains(key))
				remove(key);
	}

	/** starts the listener of the message service when it has none */
	@Override
	public synchronized void register(Service svc)
	{
		String key = svc.getKeyString();
		// A running listener is never restarted here, even if its queue changed. It must be
		// removed first.
		if (running.containsKey(key))
			return;
		Workflow wf = BridgeGateController.getInstance().getWorkflowByName(svc.getAccountName(), svc.getWFGroup(), svc.getContainingWorkflow());
		String type = wf == null ? null : wf.getFirstAdapterType();
		String queue = type == null ? null : queueOf(svc, type);
		// With no workflow, type or queue, nothing starts and nothing is logged. The next refresh
		// tries again.
		if (queue == null)
			return;
		try
		{
			start(key, type, queue, svc);
		}
		catch (Exception e)
		{
			// The key stays out of running, so the next refresh tries to start it again.
			Log.warn(getClass(), "refreshRealTimeQueues() cannot start " + key + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void remove(Service svc)
	{
		remove(svc.getKeyString());
	}

	@Override
	public void remove(String key)
	{
		removeRunningService(key);
	}

	private void start(String key, String type, String queue, Service svc) throws JMSException
	{
		Object listener;
		if (JMS.equals(type))
		{
			Session s = connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer c = s.createConsumer(s.createQueue(queue));
			c.setMessageListener(new JMSListenerThread(queue, svc));
			// The session is kept as the listener. Closing it also closes its consumer.
			listener = s;
		}
		else if (MSMQ.equals(type))
		{
			MSMQListener l = new MSMQListener(queue, key, svc);
			l.start();
			listener = l;
		}
		else
		{
			MQSeriesListener l = new MQSeriesListener(queue, key, svc);
			l.start();
			listener = l;
		}
		// Recorded only after the listener has started, so a failed start leaves no entry.
		running.put(key, listener);
		types.put(key, type);
	}

	public void refreshRealTimeQueuesAsync()
	{
		// Each call starts a new thread. refreshRealTimeQueues is synchronized, so overlapping
		// refreshes run one after another.
		new Thread(this::refreshRealTimeQueues, "JMSManager-refresh").start();
	}

	public void refreshRealTimeQueuesThreaded()
	{
		refreshRealTimeQueuesAsync();
	}

	/** the running services of a type (BridgeGateJMS, BridgeGateMSMQ, BridgeGateMQSeries) by key */
	public Map<String, Object> getRunningServices(String type)
	{
		Map<String, Object> m = new HashMap<String, Object>();
		for (Map.Entry<String, Object> e : running.entrySet())
			if (type == null || type.equals(types.get(e.getKey())))
				m.put(e.getKey(), e.getValue());
		return m;
	}

	/** stops the listener of the service key */
	public void removeRunningService(String key)
	{
		// An unknown key gives null here, and nothing is closed.
		Object l = running.remove(key);
		types.remove(key);
		try
		{
			if (l instanceof IMQListener)
				((IMQListener) l).destroy();
			else if (l instanceof Session)
				((Session) l).close();
		}
		catch (Exception e)
		{
			// The listener has already left both maps, so a failed close is only logged.
			Log.debug(getClass(), "removeRunningService() " + e.getMessage());
		}
	}

	/** a listener that failed for good leaves the running services */
	public void close(IMQListener listener)
	{
		// Matched by identity. destroy is called even when the listener is not in running.
		for (Iterator<Map.Entry<String, Object>> itr = running.entrySet().iterator(); itr.hasNext();)
		{
			Map.Entry<String, Object> e = itr.next();
			if (e.getValue() == listener)
			{
				itr.remove();
				types.remove(e.getKey());
			}
		}
		listener.destroy();
	}

	/** stops every listener and the JMS connection */
	public synchronized void unregisterAll()
	{
		// Iterates over a copy, because removeRunningService changes running.
		for (String key : new HashSet<String>(running.keySet()))
			removeRunningService(key);
		try
		{
			if (connection != null)
				connection.close();
		}
		catch (JMSException e)
		{
			Log.debug(getClass(), "unregisterAll() " + e.getMessage());
		}
		// Cleared, so the next connection() opens a new connection.
		connection = null;
	}
}
