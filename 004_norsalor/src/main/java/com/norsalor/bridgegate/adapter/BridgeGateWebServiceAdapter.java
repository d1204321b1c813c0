package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.services.ws.BGWebServiceRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Iterator;

import org.apache.axiom.om.OMElement;

/**
 * The adapter of workflows published as web services (BridgeGateWebService): inbound it reads the
 * request the service received (the SOAP body's content with WRITE_SOAP_BODY, else the whole
 * envelope) and its request information as session variables; outbound it writes the answer into
 * the pipe the service replies from.
 */
public class BridgeGateWebServiceAdapter extends BGWSAdapterInfo implements IAdapter
{
	private static final long serialVersionUID = 1L;

	private transient BGWebServiceRequest holdRequest;
	private transient PipedOutputStream syncResponseOutPipe;

	public String getAdapterType() { return "BridgeGateWebService"; }
	public boolean isServiceSupported() { return true; }
	public void setHoldRequest(BGWebServiceRequest r) { holdRequest = r; }
	public BGWebServiceRequest getHoldRequest() { return holdRequest; }
	public void setSyncResponseOutPipe(PipedOutputStream p) { syncResponseOutPipe = p; }

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		BGWebServiceRequest r = holdRequest;
		// A request is read once; after notifyRequestConsumed, later reads return null.
		if (r == null || r.isRequestConsumed())
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if ("TRUE".equals(attributeMap.get("WRITE_SOAP_BODY")))
		{
			// Body children are written one after another, so several children give elements
			// without a common root.
			for (Iterator<?> itr = r.getEnvelope().getBody().getChildElements(); itr.hasNext();)
				((OMElement) itr.next()).serialize(bos);
		}
		else
			r.getEnvelope().serialize(bos);
		if (wfSession != null && wfItem != null)
		{
			for (String k : r.getRequestInfoKeys())
				wfSession.addWfItemVar(wfItem.getId(), k, r.getRequestInfo(k));
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(bos.size()));
			wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", bos.size() > 0 ? "TRUE" : "FALSE");
		}
		// Marked consumed only after the variables are set, so the service sees the full request
		// information.
		r.notifyRequestConsumed();
		hasMoreData = false;
		return new DataStream(bos);
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		if (syncResponseOutPipe == null)
			return false;
		try
		{
			// A piped write blocks while the reading side's buffer is full, until the service
			// reads from it.
			syncResponseOutPipe.write(ds.getAsByteArray());
			syncResponseOutPipe.flush();
		}
		finally
		{
			// The pipe is closed even when the write fails, so the waiting reply ends. Afterwards
			// the pipe is null, so a second write returns false.
			closePipe();
		}
		return true;
	}

	private void closePipe()
	{
		try
		{
			if (syncResponseOutPipe != null)
				syncResponseOutPipe.close();
		}
		catch (IOException ignore)
		{
		}
		syncResponseOutPipe = null;
	}

	/** a service whose workflow sent no answer still ends the waiting reply */
	public void closeDataCollector(boolean success) { closePipe(); }
	/** the reply is complete once the run ends */
	public boolean finalizeAction() { closePipe(); return true; }
	/**
	 * There is no transaction to commit or roll back.
	 */
	public boolean commit() { return true; }
	public boolean rollback() { return true; }
}
