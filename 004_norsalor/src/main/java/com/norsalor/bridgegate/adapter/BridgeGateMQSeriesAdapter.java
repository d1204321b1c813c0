/*
 * Carries queue messages into and out of a workflow through MQEngine. Inbound, a listener sets the
 * data stream and header map; readDataFromAdapter hands the stream over once and copies the
 * headers into the item's session variables. Outbound, writeDataToAdapter builds and connects an
 * engine from the attributes when none is connected, then puts the bytes with the current header
 * map. After the run, finalizeAction backs out if the item ended in error and commits otherwise;
 * both do nothing unless the adapter is transactional.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.mq.MQEngine;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter of MQ Series services (BridgeGateMQSeries): inbound it hands on the message the
 * listener took off the queue, with the message's header values as session variables; outbound it
 * puts the data on the queue of its attributes (HOST_NAME, PORT, CHANNEL, QMGR_NAME,
 * QUEUE_OR_TOPIC_NAME). A transactional engine commits or backs out with the workflow.
 */
public class BridgeGateMQSeriesAdapter extends AdapterBase implements IAdapter
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized adapter has no engine and its next write connects a new one.
	 */
	private transient MQEngine engine;
	private transient DataStream inboundDataStream;
	/**
	 * One map serves both as inbound session variables and as outbound message headers.
	 */
	private Map<String, Object> headerValues = new HashMap<String, Object>();
	/**
	 * Set by the listener; either this flag or the TRANSACTIONAL attribute makes the adapter
	 * transactional.
	 */
	private boolean transactional;

	public String getAdapterType() { return "BridgeGateMQSeries"; }
	public boolean isServiceSupported() { return true; }
	public void setEngine(MQEngine e) { engine = e; }
	public MQEngine getEngine() { return engine; }
	public void setInboundDataStream(DataStream ds) { inboundDataStream = ds; }
	public Map<String, Object> getHeaderValues() { return headerValues; }
	public void setHeaderValues(Map<String, Object> m) { headerValues = m == null ? new HashMap<String, Object>() : m; }
	public void setTransactional(boolean b) { transactional = b; }
	@Override
	public boolean isTransactional() { return transactional || super.isTransactional(); }
	/**
	 * True unless AUTO_COMMIT is FALSE in any case; a missing key gives true.
	 */
	public boolean isAutoCommit() { return !"FALSE".equalsIgnoreCase(String.valueOf(attributeMap.get("AUTO_COMMIT"))); }

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		DataStream ds = inboundDataStream;
		// Cleared so a second read in the same run returns null and the message is handed on only
		// once.
		inboundDataStream = null;
		// Headers become session variables only when a message was present and an item and session
		// are set.
		if (ds != null && wfSession != null && wfItem != null)
			for (Map.Entry<String, Object> e : headerValues.entrySet())
				wfSession.addWfItemVar(wfItem.getId(), e.getKey(), e.getValue());
		hasMoreData = false;
		return ds;
	}

	private String attr(String k, String def)
	{
		Object v = attributeMap.get(k);
		// Missing or empty values give the default; others are expanded with the item's session
		// variables. Example: no PORT attribute gives "1414".
		return v == null || "".equals(v) ? def : expandWithSessionVars(wfItemId, String.valueOf(v), k);
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		// A connected engine is reused across writes; only a missing or disconnected one is
		// rebuilt.
		if (engine == null || !engine.isConnected())
		{
			engine = new MQEngine();
			// A non-numeric PORT throws NumberFormatException before any connection; the cipher is
			// passed only when SSL is exactly "TRUE".
			engine.initQ(this, attr("CONNECTION_FACTORY_LOOKUP", ""), attr("HOST_NAME", "localhost"), Integer.parseInt(attr("PORT", "1414")),
					attr("CHANNEL", "SYSTEM.DEF.SVRCONN"), attr("QUEUE_OR_TOPIC_NAME", null), isTransactional(),
					"TRUE".equals(attributeMap.get("SSL")) ? attr("CIPHER", null) : null, null);
		}
		// The same headerValues map goes out as headers, so headers set by an inbound message are
		// sent unchanged unless replaced.
		engine.putMessage(ds.getAsByteArray(), headerValues);
		return true;
	}

	public boolean commit()
	{
		try
		{
			// Without an engine or transaction this returns true and touches nothing; a failure is
			// logged and reported as false.
			if (engine != null && isTransactional())
				engine.commit();
			return true;
		}
		catch (Exception e)
		{
			Log.debug(getClass(), "commit() " + e.getMessage());
			return false;
		}
	}

	public boolean rollback()
	{
		try
		{
			if (engine != null && isTransactional())
				engine.backout();
			return true;
		}
		catch (Exception e)
		{
			Log.debug(getClass(), "rollback() " + e.getMessage());
			return false;
		}
	}

	/** commits when the item ended without error, else backs out */
	public boolean finalizeAction()
	{
		// With no item the run counts as successful and commits.
		boolean failed = wfItem != null && com.norsalor.bridgegate.workflow.IWorkflowStatus.STATUS_ERROR.equals(wfItem.getStatus());
		return failed ? rollback() : commit();
	}

	/**
	 * Copies, so callers cannot change the header map through these results.
	 */
	public HashMap getDefaultSessionVarValues() { return new HashMap(headerValues); }
	public ArrayList getInboundLocalizedSessionVars() { return new ArrayList(headerValues.keySet()); }
	public ArrayList getOutboundLocalizedSessionVars() { return new ArrayList(); }
	public String getInboundCoreSessionVar(String n) { return n; }
	public String getOutboundCoreSessionVar(String n) { return n; }
	public String getInboundLocalizedSessionVar(String n) { return n; }
	public String getOutboundLocalizedSessionVar(String n) { return n; }
	public List<AdapterArg> getInboundArgumentNames() { return new ArrayList<AdapterArg>(); }
	public List<AdapterArg> getOutboundArgumentNames() { return new ArrayList<AdapterArg>(); }
}
