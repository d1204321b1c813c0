/*
 * Reads and sends MSMQ messages through an engine that engine() builds from the merged attribute
 * map on first use and then keeps in mqEng, together with one transaction when the adapter is
 * transactional. Reads and writes both pass that transaction to the engine, so the messages of the
 * run share it until finalizeAction ends it. finalizeAction commits, or rolls back when the work
 * item ended in error, and then drops both the engine and the transaction. commit and rollback log
 * a failure and return false instead of throwing. The session-variable and argument methods return
 * empty lists or echo the name given.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngine;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngineFactory;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngineInfo;
import com.norsalor.bridgegate.adapter.msmq.MSMQTransaction;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads messages from and sends messages to a Microsoft Message Queue over DCOM: URL (host),
 * QUEUE_NAME, PRIVATE_PUBLIC, DOMAIN / USERNAME / PASSWORD, TRANSACTIONAL, DEADLETTER, LABEL.
 * A transactional adapter commits or aborts its MSMQ transaction with the workflow.
 */
public class MSMQAdapter extends AdapterBase implements IAdapter
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set by engine() on first use or from outside through setMqEng. While non-null, engine()
	 * returns it as is, whatever direction is asked for, until finalizeAction clears it.
	 */
	protected transient MSMQEngine mqEng;
	/**
	 * Created once per engine in engine() for a transactional adapter. When it is null, commit and
	 * rollback do nothing and return true.
	 */
	protected transient MSMQTransaction transaction;

	public String getAdapterType() { return "MSMQ"; }
	public void setMqEng(MSMQEngine e) { mqEng = e; }
	public void setTransaction(MSMQTransaction t) { transaction = t; }

	/**
	 * Returns null for a missing key and otherwise the value with session variables expanded, so
	 * an empty value stays empty rather than becoming null.
	 */
	private String attr(Map<String, Object> m, String k)
	{
		Object v = m.get(k);
		return v == null ? null : expandWithSessionVars(wfItemId, String.valueOf(v), k);
	}

	/** the engine for the queue of the attributes, in the direction given */
	protected MSMQEngine engine(MSMQEngineInfo.Direction dir) throws Exception
	{
		if (mqEng != null)
			return mqEng;
		// The merged map is read instead of attributeMap alone; DEADLETTER, useNTLMv1 and NTLMv2
		// are compared raw, without session-variable expansion.
		Map<String, Object> m = AdapterFactory.getMergedMap(attributeMap);
		// A public queue is used only for PUBLIC in any case. DEADLETTER and useNTLMv1 must be
		// exactly TRUE. NTLMv2 goes through Boolean.valueOf, so a missing key gives the text
		// "null" and therefore false.
		MSMQEngineInfo info = MSMQEngineInfo.builder(attr(m, "QUEUE_NAME")).host(attr(m, "URL")).domain(attr(m, "DOMAIN")).user(attr(m, "USERNAME"))
				.password(attr(m, "PASSWORD")).direction(dir).publicQueue("PUBLIC".equalsIgnoreCase(attr(m, "PRIVATE_PUBLIC")))
				.deadLetter("TRUE".equals(m.get("DEADLETTER"))).transactional(isTransactional()).SSO("TRUE".equals(m.get("useNTLMv1")))
				.useNTLMv2(Boolean.valueOf(String.valueOf(m.get("NTLMv2")))).build();
		mqEng = MSMQEngineFactory.getInstance().getEngine(info);
		// The transaction is made right after the engine, so the first read or write of a
		// transactional adapter already runs inside it.
		if (isTransactional() && transaction == null)
			transaction = mqEng.createTransaction();
		return mqEng;
	}

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		// The message comes back as a map: BODY holds the payload and the other keys become
		// work-item variables below; an empty map means nothing was received.
		Map<String, Object> data = engine(MSMQEngineInfo.Direction.READ).getMessage(transaction);
		Object body = data.get("BODY");
		// Computed before the null-body check, so hasMoreData is false whenever the map is empty
		// and otherwise follows the engine's peekMessage(0).
		hasMoreData = !data.isEmpty() && mqEng.peekMessage(0);
		if (body == null)
			return null;
		if (wfSession != null && wfItem != null)
			for (Map.Entry<String, Object> e : data.entrySet())
				if (!"BODY".equals(e.getKey()) && e.getValue() != null)
					wfSession.addWfItemVar(wfItem.getId(), e.getKey(), e.getValue());
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		// A byte[] body is copied as is; any other body is turned into text and encoded as UTF-8,
		// e.g. a String body "AB" becomes two bytes.
		bos.write(body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return new DataStream(bos);
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		// The session's encoding, else UTF-8, both turns the data into a string and is handed to
		// sendMessage as the message encoding.
		String enc = wfSession != null && wfSession.getEncoding() != null ? wfSession.getEncoding() : "UTF-8";
		// Only String-valued attributes go to the engine as parameters; values of any other type
		// are left out.
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, Object> e : attributeMap.entrySet())
			if (e.getValue() instanceof String)
				params.put(e.getKey(), (String) e.getValue());
		engine(MSMQEngineInfo.Direction.SEND).sendMessage(attr(attributeMap, "LABEL"), ds.getAsString(enc), enc, params, transaction);
		return true;
	}

	/** whether the workflow commits the message itself rather than the receive doing it */
	public boolean notAutoCommit() { return "FALSE".equalsIgnoreCase(String.valueOf(attributeMap.get("AUTO_COMMIT"))); }

	public boolean commit()
	{
		try
		{
			if (transaction != null)
				mqEng.commit(transaction);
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
			if (transaction != null)
				mqEng.rollback(transaction);
			return true;
		}
		catch (Exception e)
		{
			Log.debug(getClass(), "rollback() " + e.getMessage());
			return false;
		}
	}

	/** commits when the item succeeded, else rolls back; the engine goes back to its pool */
	public boolean finalizeAction()
	{
		// Only the STATUS_ERROR status of the work item rolls back; a missing work item or any
		// other status commits.
		boolean failed = wfItem != null && com.norsalor.bridgegate.workflow.IWorkflowStatus.STATUS_ERROR.equals(wfItem.getStatus());
		boolean ok = failed ? rollback() : commit();
		try
		{
			if (mqEng != null)
				mqEng.clean();
		}
		catch (Exception e)
		{
			Log.debug(getClass(), "finalizeAction() " + e.getMessage());
		}
		// Clearing both fields makes the next engine() call build a fresh engine and, if
		// transactional, a fresh transaction. They are cleared even when clean threw.
		mqEng = null;
		transaction = null;
		return ok;
	}

	public HashMap getDefaultSessionVarValues() { return new HashMap(); }
	public ArrayList getInboundLocalizedSessionVars() { return new ArrayList(); }
	public ArrayList getOutboundLocalizedSessionVars() { return new ArrayList(); }
	public String getInboundCoreSessionVar(String n) { return n; }
	public String getOutboundCoreSessionVar(String n) { return n; }
	public String getInboundLocalizedSessionVar(String n) { return n; }
	public String getOutboundLocalizedSessionVar(String n) { return n; }
	public List<AdapterArg> getInboundArgumentNames() { return new ArrayList<AdapterArg>(); }
	public List<AdapterArg> getOutboundArgumentNames() { return new ArrayList<AdapterArg>(); }
}
