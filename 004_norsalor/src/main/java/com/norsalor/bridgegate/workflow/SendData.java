/*
 * Sends one item's data by handing the item and its session to Transporter.sendOutboundData. It
 * then sets SUCCESS or SUCCESS_NO_DATA from the dataSent flag, unless an error or queueing was
 * already recorded. setAttribs reads the SOURCE, inbound/outbound and compression keys into
 * fields, and getTemplateAttribs writes them back, so the two form a round trip. The outbound
 * template supplies the adapter attributes behind the encoding and synchronous-response getters.
 * Synchronous responses wait in a transient first-in, first-out queue guarded by the object's
 * lock, and getFileList reads the streams the session holds for the outbound id.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.Transporter;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Workflow step that sends data through the adapter of its outbound template: the translated
 * output of that template, session data, a file, or static data, as SOURCE says.
 */
public class SendData extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	/**
	 * Public and also read through its getter; clone replaces it with the template's clone.
	 */
	public OutboundTemplate outboundTemplate;
	private String inboundId;
	private String outboundId;
	private String outboundName;
	private String sourceType;
	private String sourceWFItemId;
	private String sourceWfItemName;
	private String sourceMapName;
	private String sourceFileDirectory;
	private String sourceFileMask;
	private boolean sourceFileDoNotDelete;
	private String syncWfId;
	private String syncWfName;
	private String compressionType;
	/**
	 * The send-each-relation flag comes from SEND_EACH_RELATION, while the sequence, highest item
	 * id and stream below are filled through their setters. The stream is transient and is not
	 * serialized.
	 */
	private boolean sendEachRelation;
	private int sendEachRelationSeq;
	private String sendEachRelationMaxWFItemID;
	private transient DataStream sendEachRelationDataStream;
	/**
	 * Set during the transport call through setDataSent; both execute and performedAction read it.
	 */
	private boolean dataSent = false;
	private long nextQueTime = 0;
	private int dataStreamSendOutDataLogCount = 0;
	/**
	 * Transient, so a deserialized item has it null; addSynchronousData recreates it and
	 * getNextSynchronousData treats null as empty.
	 */
	private transient LinkedList<DataStream> synchronousData = new LinkedList<DataStream>();

	public SendData()
	{
		setAction("SEND_DATA");
		setType("SEND_DATA");
	}

	@Override
	public WFSession execute(WFSession session)
	{
		setWfSession(session);
		setExecuted(true);
		new Transporter().sendOutboundData(this, session);
		// Keeps an ERROR or QUEUED status and any recorded errors; only a clean run is rewritten
		// to SUCCESS or SUCCESS_NO_DATA.
		if (!hasErrors() && !STATUS_ERROR.equals(getStatus()) && !STATUS_QUEUED.equals(getStatus()))
			setStatus(dataSent ? STATUS_SUCCESS : STATUS_SUCCESS_NO_DATA);
		return session;
	}

	@Override
	public void setAttribs(HashMap m)
	{
		super.setAttribs(m);
		inboundId = (String) m.get("INBOUND_ID");
		outboundId = (String) m.get("OUTBOUND_ID");
		outboundName = (String) m.get("OUTBOUND_NAME");
		sourceType = (String) m.get("SOURCE");
		sourceWFItemId = (String) m.get("SOURCE_WFITEM");
		sourceWfItemName = (String) m.get("SOURCE_WFITEM_NAME");
		sourceMapName = (String) m.get("SOURCE_MAP_NAME");
		sourceFileDirectory = (String) m.get("SOURCE_LOCATION");
		sourceFileMask = (String) m.get("SOURCE_MASK");
		// Only the text TRUE, in any case, sets the flag; a missing key reads as false.
		sourceFileDoNotDelete = "TRUE".equalsIgnoreCase((String) m.get("SOURCE_DO_NOT_DELETE"));
		compressionType = (String) m.get("COMPRESSION_TYPE");
		sendEachRelation = "TRUE".equalsIgnoreCase((String) m.get("SEND_EACH_RELATION"));
	}

	@Override
	public HashMap getTemplateAttribs()
	{
		HashMap m = super.getTemplateAttribs();
		// Null fields are left out, so a later setAttribs reads them back as null again.
		put(m, "INBOUND_ID", inboundId); put(m, "OUTBOUND_ID", outboundId); put(m, "OUTBOUND_NAME", outboundName);
		put(m, "SOURCE", sourceType); put(m, "SOURCE_WFITEM", sourceWFItemId); put(m, "SOURCE_WFITEM_NAME", sourceWfItemName);
		put(m, "SOURCE_MAP_NAME", sourceMapName); put(m, "SOURCE_LOCATION", sourceFileDirectory); put(m, "SOURCE_MASK", sourceFileMask);
		put(m, "COMPRESSION_TYPE", compressionType);
		// The two flags are always written, as TRUE or FALSE.
		m.put("SOURCE_DO_NOT_DELETE", sourceFileDoNotDelete ? "TRUE" : "FALSE");
		m.put("SEND_EACH_RELATION", sendEachRelation ? "TRUE" : "FALSE");
		return m;
	}

	private static void put(HashMap m, String k, String v)
	{
		if (v != null)
			m.put(k, v);
	}

	public OutboundTemplate getOutboundTemplate() { return outboundTemplate; }
	public void setOutboundTemplate(OutboundTemplate ot) { outboundTemplate = ot; }
	public String getInboundId() { return inboundId; }
	public void setInboundId(String s) { inboundId = s; }
	public String getOutboundId() { return outboundId; }
	public void setOutboundId(String s) { outboundId = s; }
	public String getOutboundName() { return outboundName; }
	public void setOutboundName(String s) { outboundName = s; }
	public String getSourceType() { return sourceType; }
	public void setSourceType(String s) { sourceType = s; }
	public String getSourceWFItemId() { return sourceWFItemId; }
	public void setSourceWFItemId(String s) { sourceWFItemId = s; }
	public String getSourceWfItemName() { return sourceWfItemName; }
	public void setSourceWfItemName(String s) { sourceWfItemName = s; }
	public String getSourceMapName() { return sourceMapName; }
	public void setSourceMapName(String s) { sourceMapName = s; }
	public String getSourceFileDirectory() { return sourceFileDirectory; }
	public String getSourceFileMask() { return sourceFileMask; }
	public boolean isSourceFileDoNotDelete() { return sourceFileDoNotDelete; }
	public String getSyncWfId() { return syncWfId; }
	public void setSyncWfId(String s) { syncWfId = s; }
	public String getSyncWfName() { return syncWfName; }
	public void setSyncWfName(String s) { syncWfName = s; }
	public String getCompressionType() { return compressionType; }
	public boolean isSendEachRelation() { return sendEachRelation; }
	public int getSendEachRelationSeq() { return sendEachRelationSeq; }
	public void setSendEachRelationSeq(int i) { sendEachRelationSeq = i; }
	public String getSendEachRelationMaxWFItemID() { return sendEachRelationMaxWFItemID; }
	public void setSendEachRelationMaxWFItemID(String s) { sendEachRelationMaxWFItemID = s; }
	public DataStream getSendEachRelationDataStream() { return sendEachRelationDataStream; }
	public void setSendEachRelationDataStream(DataStream ds) { sendEachRelationDataStream = ds; }
	public boolean isDataSent() { return dataSent; }
	public void setDataSent(boolean b) { dataSent = b; }
	public long getNextQueTime() { return nextQueTime; }
	public void setNextQueTime(long l) { nextQueTime = l; }
	/**
	 * Pre-increment, so the first call returns 1.
	 */
	public int incrementDataStreamSendOutDataLogCount() { return ++dataStreamSendOutDataLogCount; }
	public String getEncoding() { return outboundTemplate == null ? null : (String) outboundTemplate.getAdapterAttributeMap().get("ENCODING"); }

	/** the id of the GetData that reads the response of this send, when the adapter is synchronous */
	public String getSyncGetDataId() { return outboundTemplate == null ? null : (String) outboundTemplate.getAdapterAttributeMap().get("SYNC_GET_DATA_ID"); }

	/**
	 * True when the adapter attributes name a response GetData or when a synchronous workflow id
	 * is set; either alone is enough.
	 */
	public boolean isReceiveSynchronousResponse() { return getSyncGetDataId() != null || syncWfId != null; }

	/**
	 * Shares the object lock with getNextSynchronousData, so producers and consumers on different
	 * threads see one queue.
	 */
	public synchronized void addSynchronousData(DataStream ds)
	{
		if (synchronousData == null)
			synchronousData = new LinkedList<DataStream>();
		synchronousData.add(ds);
	}

	/** the synchronous responses in arrival order; null when none is left */
	public synchronized DataStream getNextSynchronousData()
	{
		return synchronousData == null ? null : synchronousData.poll();
	}

	public HashMap getAdapterAttribMap() { return outboundTemplate == null ? null : outboundTemplate.getAdapterAttributeMap(); }

	@Override
	public ArrayList getFileList()
	{
		ArrayList list = new ArrayList();
		// No session, no entry for the outbound id, or an entry that is not a list each give an
		// empty list; streams without a file name are skipped.
		Object files = getWfSession() == null ? null : getWfSession().getTmpOutboundFileNames().get(outboundId);
		if (files instanceof List)
			for (Object o : (List) files)
				if (o instanceof DataStream && ((DataStream) o).getFileName() != null)
					list.add(((DataStream) o).getFileName());
		return list;
	}

	@Override
	public boolean performedAction() { return executed && dataSent; }

	@Override
	public String getNameAndType() { return LocalizedText.getLocalizedString("SEND_DATA") + ": " + getName(); }

	@Override
	public String getImagePath16() { return ImageUtil.imgOutboundTemplate16; }

	@Override
	public Object clone()
	{
		SendData sd = (SendData) super.clone();
		sd.outboundTemplate = outboundTemplate == null ? null : (OutboundTemplate) outboundTemplate.clone();
		// The clone starts with an empty response queue and dataSent false, so it neither sees
		// this item's pending responses nor reports a send it has not made.
		sd.synchronousData = new LinkedList<DataStream>();
		sd.dataSent = false;
		return sd;
	}
}
