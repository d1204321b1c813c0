/*
 * Wraps one IBM MQ queue manager connection and one queue opened for both get and put. initQ must
 * run first: it builds the client connection properties, connects, opens the queue and records
 * whether gets and puts run under syncpoint. commit and backout then end that unit of work on the
 * queue manager. peekMessage performs the get, getMessage turns the no-message reason into an
 * empty result, and errorCondition records connect or get failures other than an empty queue. The
 * two property helpers turn a received message's descriptor fields and named properties into maps.
 */
package com.norsalor.bridgegate.adapter.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.norsalor.bridgegate.adapter.BridgeGateMQSeriesAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * A connection to one queue of an IBM MQ queue manager (client bindings): gets messages (under
 * syncpoint when transactional, committed or backed out by the adapter), puts messages, and reads
 * a message's descriptor fields and properties. The queue manager is the adapter's QMGR_NAME
 * (else the connection factory name given); USERNAME and PASSWORD sign in.
 */
public class MQEngine
{
	private MQQueueManager qmgr;
	private MQQueue queue;
	private String host;
	private String queueName;
	private boolean transactional;
	private volatile boolean errorCondition = false;

	/** connects to the queue, for reading and writing */
	public void initQ(IAdapter ia, String qmgrLookup, String host, int port, String channel, String queueName, boolean transacted, String cipher,
			String selector) throws MQException
	{
		this.host = host;
		this.queueName = queueName;
		this.transactional = transacted;
		// Credentials and QMGR_NAME come from the adapter's raw attribute map, so they are used
		// without session-variable expansion.
		Map<String, Object> a = ia == null ? new HashMap<String, Object>() : ia.getAdapterAttributeMap();
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(CMQC.HOST_NAME_PROPERTY, host);
		props.put(CMQC.PORT_PROPERTY, port);
		// A null channel falls back to SYSTEM.DEF.SVRCONN, the same default MQSeriesAdapter
		// passes.
		props.put(CMQC.CHANNEL_PROPERTY, channel == null ? "SYSTEM.DEF.SVRCONN" : channel);
		props.put(CMQC.TRANSPORT_PROPERTY, CMQC.TRANSPORT_MQSERIES_CLIENT);
		if (cipher != null && !cipher.isEmpty())
			props.put(CMQC.SSL_CIPHER_SUITE_PROPERTY, cipher);
		// Credentials and MQCSP authentication are set only when USERNAME is present and
		// non-empty.
		if (a.get("USERNAME") != null && !"".equals(a.get("USERNAME")))
		{
			props.put(CMQC.USER_ID_PROPERTY, String.valueOf(a.get("USERNAME")));
			props.put(CMQC.PASSWORD_PROPERTY, String.valueOf(a.get("PASSWORD")));
			props.put(CMQC.USE_MQCSP_AUTHENTICATION_PROPERTY, Boolean.TRUE);
		}
		Object qm = a.get("QMGR_NAME");
		try
		{
			// A non-empty QMGR_NAME wins, else qmgrLookup, else an empty name.
			qmgr = new MQQueueManager(qm != null && !"".equals(qm) ? String.valueOf(qm) : qmgrLookup == null ? "" : qmgrLookup, props);
			// The queue is opened for input with the queue's default sharing, for output and for
			// inquiry, and opening fails while the queue manager is quiescing.
			queue = qmgr.accessQueue(queueName, CMQC.MQOO_INPUT_AS_Q_DEF | CMQC.MQOO_OUTPUT | CMQC.MQOO_INQUIRE | CMQC.MQOO_FAIL_IF_QUIESCING);
			// A successful connect clears an earlier error flag.
			errorCondition = false;
		}
		catch (MQException e)
		{
			errorCondition = true;
			throw e;
		}
	}

	/** waits up to the timeout (ms) for a message and takes it off the queue */
	public MQMessage peekMessage(int timeout) throws MQException
	{
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		// Gets under syncpoint when transactional, so the message stays recoverable until commit
		// or backout.
		gmo.options = CMQC.MQGMO_WAIT | CMQC.MQGMO_FAIL_IF_QUIESCING | (transactional ? CMQC.MQGMO_SYNCPOINT : CMQC.MQGMO_NO_SYNCPOINT);
		gmo.waitInterval = timeout;
		MQMessage msg = new MQMessage();
		try
		{
			queue.get(msg, gmo);
			return msg;
		}
		catch (MQException e)
		{
			// An empty queue is not an error; any other reason code marks the engine as failed
			// before rethrowing.
			if (e.getReason() != CMQC.MQRC_NO_MSG_AVAILABLE)
				errorCondition = true;
			throw e;
		}
	}

	/** the body of the next message, empty when the queue has none */
	public ByteArrayOutputStream getMessage() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			MQMessage msg = peekMessage(0);
			// Reads the whole body in one go, sized by getDataLength.
			byte[] b = new byte[msg.getDataLength()];
			msg.readFully(b);
			bos.write(b);
		}
		catch (MQException e)
		{
			// Only the no-message reason is swallowed, giving an empty stream; other MQ failures
			// propagate.
			if (e.getReason() != CMQC.MQRC_NO_MSG_AVAILABLE)
				throw e;
		}
		return bos;
	}

	/** puts a message with the properties given on the queue */
	public void putMessage(byte[] data, Map<String, Object> properties) throws Exception
	{
		MQMessage msg = new MQMessage();
		if (properties != null)
			for (Map.Entry<String, Object> e : properties.entrySet())
				if (e.getValue() != null)
					msg.setObjectProperty(e.getKey(), e.getValue());
		msg.write(data);
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		// Puts join the same syncpoint as gets when the engine is transactional.
		pmo.options = transactional ? CMQC.MQPMO_SYNCPOINT : CMQC.MQPMO_NO_SYNCPOINT;
		queue.put(msg, pmo);
	}

	public void commit() throws MQException { if (qmgr != null) qmgr.commit(); }
	public void backout() throws MQException { if (qmgr != null) qmgr.backout(); }

	/** the descriptor fields of the message by name */
	public static Map<String, Object> getAdvancedProperties(MQMessage msg)
	{
		Map<String, Object> m = new HashMap<String, Object>();
		if (msg == null)
			return m;
		// IDs become upper-case hex, e.g. the bytes 0x0A and 0xFF give 0AFF.
		m.put("MESSAGE_ID", hex(msg.messageId));
		m.put("CORRELATION_ID", hex(msg.correlationId));
		m.put("FORMAT", msg.format == null ? null : msg.format.trim());
		m.put("PRIORITY", msg.priority);
		m.put("PERSISTENCE", msg.persistence);
		m.put("REPLY_TO_QUEUE", msg.replyToQueueName == null ? null : msg.replyToQueueName.trim());
		m.put("REPLY_TO_QMGR", msg.replyToQueueManagerName == null ? null : msg.replyToQueueManagerName.trim());
		m.put("PUT_APPLICATION", msg.putApplicationName == null ? null : msg.putApplicationName.trim());
		m.put("PUT_DATE_TIME", msg.putDateTime == null ? null : msg.putDateTime.getTime());
		m.put("USER_ID", msg.userId == null ? null : msg.userId.trim());
		// Null entries are removed so callers only see the fields that are set.
		m.values().removeIf(java.util.Objects::isNull);
		return m;
	}

	/** the message properties (MQRFH2 / named properties) of the message */
	public Map<String, Object> processMessageProperties(BridgeGateMQSeriesAdapter adapter, MQMessage msg)
	{
		Map<String, Object> m = new HashMap<String, Object>();
		if (msg == null)
			return m;
		try
		{
			// The pattern % asks for every property name.
			for (Enumeration<String> names = msg.getPropertyNames("%"); names.hasMoreElements();)
			{
				String n = names.nextElement();
				m.put(n, msg.getObjectProperty(n));
			}
		}
		catch (MQException e)
		{
			// A failed property read is logged, and the properties read so far are returned.
			Log.debug(getClass(), "processMessageProperties() " + e.getMessage());
		}
		return m;
	}

	private static String hex(byte[] b)
	{
		if (b == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	public boolean isErrorCondition() { return errorCondition; }
	public boolean isTransactional() { return transactional; }
	/**
	 * False before initQ and after disconnect; MQSeriesAdapter builds a new engine in that case.
	 */
	public boolean isConnected() { return qmgr != null && qmgr.isConnected(); }
	public String getHost() { return host; }
	public String getQueueName() { return queueName; }

	public void disconnect()
	{
		try
		{
			// The queue is closed before the queue manager disconnects, and both fields are reset
			// even when closing fails.
			if (queue != null)
				queue.close();
			if (qmgr != null)
				qmgr.disconnect();
		}
		catch (MQException e)
		{
			Log.debug(getClass(), "disconnect() " + e.getMessage());
		}
		queue = null;
		qmgr = null;
	}
}
