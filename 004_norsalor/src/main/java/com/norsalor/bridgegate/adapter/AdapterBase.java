/*
 * Gives every adapter a shared attribute map and the framing around a read or write.
 * readFromAdapter and writeToAdapter set the direction, call the matching init hook, run the
 * subclass's abstract read or write, then register the adapter in the session's commit map under
 * the item id and direction. Attributes drive the retry settings, the transactional and
 * distributed flags and the data location, and can be filled from a predefined data connection
 * cached by the controller. Item, session, collector, template and status container are transient,
 * so a deserialized adapter needs them set again.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataCollector;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * What all adapters share: their attributes, the workflow item and session they work for, retry
 * settings, predefined data connections, and the read/write steps around the adapter's own
 * readDataFromAdapter and writeDataToAdapter.
 */
public abstract class AdapterBase implements IAdapter, java.io.Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Values are read through String.valueOf, so a missing key reads as the text "null" in the
	 * TRUE checks and in attrLong; the setter replaces a null map with an empty one.
	 */
	protected HashMap<String, Object> attributeMap = new HashMap<String, Object>();
	protected transient IWorkflowItem wfItem;
	protected transient WFSession wfSession;
	/**
	 * Kept apart from the transient wfItem so the item id survives serialization; setWorkFlowItem
	 * updates it only for a non-null item, so passing null keeps the previous id.
	 */
	protected String wfItemId;
	protected transient DataCollector dataCollector;
	protected String predefined;
	protected ArrayList inboundFieldList = new ArrayList();
	protected ArrayList outboundFieldList = new ArrayList();
	protected transient InboundTemplate inboundTemplate;
	protected String templateFile;
	protected String name;
	protected String syncLinkName;
	protected String direction;
	protected String fullFileName;
	protected String fileName;
	protected String fileLocation;
	protected String sendEachRelationSeq = "0";
	/**
	 * hasMoreData, outstanding count and the file names below are per-run state that clear()
	 * resets.
	 */
	protected boolean hasMoreData = false;
	protected long numOfOutstandingFiles = 0;
	protected transient StatusContainer statusContainer;
	protected List<WorkflowGroup> wfGroups;

	/** reads the adapter's data; null when there is none */
	public abstract DataStream readDataFromAdapter() throws Exception;

	/** writes the data stream; true when it was written */
	public abstract boolean writeDataToAdapter(DataStream ds) throws Exception;

	/** called before each read */
	protected void initAdapterForRead() throws Exception
	{
	}

	/** called before each write */
	protected void initAdapterForWrite() throws Exception
	{
	}

	/**
	 * Reads through the adapter. The adapter is registered with the session, so the workflow
	 * finalizes it (and commits a transactional one) when all its items have run.
	 */
	public DataStream readFromAdapter() throws Exception
	{
		// The direction must be set before the read so register keys the adapter as "<itemId>/IN".
		direction = "IN";
		initAdapterForRead();
		DataStream ds = readDataFromAdapter();
		// Registered even when the read returned null, whereas a write registers only on success.
		register();
		return ds;
	}

	public boolean writeToAdapter(DataStream ds) throws Exception
	{
		direction = "OUT";
		initAdapterForWrite();
		boolean ok = writeDataToAdapter(ds);
		// A failed write is not registered, so the session will not finalize this adapter for OUT.
		if (ok)
			register();
		return ok;
	}

	private void register()
	{
		// The key is item id plus direction, so an adapter that both reads and writes for one item
		// gets two entries; nothing is registered without a session and an item.
		if (wfSession != null && wfItem != null)
			wfSession.getAdaptersToCommit().put(wfItem.getId() + "/" + direction, this);
	}

	public String getTemplateFile() { return templateFile; }
	public void setTemplateFile(String s) { templateFile = s; }
	public void setInboundTemplate(InboundTemplate t) { inboundTemplate = t; }
	public IWorkflowItem getWorkFlowItem() { return wfItem; }

	public void setWorkFlowItem(IWorkflowItem i)
	{
		wfItem = i;
		if (i != null)
			wfItemId = i.getId();
	}

	public void setSession(WFSession s) { wfSession = s; }
	public WFSession getSession() { return wfSession; }
	public HashMap<String, Object> getAdapterAttributeMap() { return attributeMap; }
	public void setAdapterAttributeMap(HashMap<String, Object> m) { attributeMap = m == null ? new HashMap<String, Object>() : m; }
	public long getNumOfOutstandingFiles() { return numOfOutstandingFiles; }
	public void setNumOfOutstandingFiles(long n) { numOfOutstandingFiles = n; }
	public void setName(String n) { name = n; }
	public String getName() { return name; }
	public boolean isServiceSupported() { return false; }
	public String getSyncLinkName() { return syncLinkName; }
	public void setSyncLinkName(String s) { syncLinkName = s; }
	public boolean hasMoreData() { return hasMoreData; }
	public void setHasMoreData(boolean b) { hasMoreData = b; }
	public String getDirection() { return direction; }
	public void setDirection(String d) { direction = d; }
	public String getFileName() { return fileName; }
	public String getFileLocation() { return fileLocation; }
	public void setFullFileName(String f) { fullFileName = f; }
	public String getFullFileName() { return fullFileName; }
	public String getSendEachRelationSeq() { return sendEachRelationSeq; }
	public void setSendEachRelationSeq(String s) { sendEachRelationSeq = s; }
	public ArrayList getInboundFieldList() { return inboundFieldList; }
	public void setInboundFieldList(ArrayList l) { inboundFieldList = l; }
	public ArrayList getOutboundFieldList() { return outboundFieldList; }
	public void setOutboundFieldList(ArrayList l) { outboundFieldList = l; }
	public List<WorkflowGroup> getWfGroups() { return wfGroups; }
	public void setWfGroups(List<WorkflowGroup> l) { wfGroups = l; }
	public void setStatusContainer(StatusContainer c) { statusContainer = c; }

	/**
	 * A container set directly wins; otherwise the item's is used, and null comes back only when
	 * neither exists.
	 */
	public StatusContainer getStatusContainer()
	{
		if (statusContainer == null && wfItem != null)
			return wfItem.getStatusContainer();
		return statusContainer;
	}

	public String getDataLocation()
	{
		Object loc = attributeMap.get("FILE_LOCATION");
		// FILE_LOCATION is used whenever it has any non-null value, even an empty string;
		// otherwise CONNECTIONSTRING is returned, null when absent.
		return loc != null ? String.valueOf(loc) : (String) attributeMap.get("CONNECTIONSTRING");
	}

	/**
	 * The base list is empty, so inFileList is false unless a subclass supplies files.
	 */
	public ArrayList getFileList() throws Exception { return new ArrayList(); }

	public boolean inFileList(String location, String file) throws Exception
	{
		// Matches an entry whose string form equals the name, or a FileProperties whose file name
		// equals it.
		for (Object o : getFileList())
			if (String.valueOf(o).equals(file) || (o instanceof FileProperties && file.equals(((FileProperties) o).getFileName())))
				return true;
		return false;
	}

	public ArrayList<FileProperties> refreshFileList() throws Exception { return new ArrayList<FileProperties>(); }

	public void closeDataCollector(boolean success)
	{
		if (dataCollector != null)
			dataCollector.close();
		dataCollector = null;
	}

	/**
	 * Only the run state is reset; attributes, item and session stay.
	 */
	public void clear()
	{
		hasMoreData = false;
		numOfOutstandingFiles = 0;
		fileName = null;
		fileLocation = null;
		fullFileName = null;
	}

	private long attrLong(String key)
	{
		try
		{
			// A missing key becomes "null" and an unparsable value throws; both give 0. Example: "
			// 3 " trims to 3.
			return Long.parseLong(String.valueOf(attributeMap.get(key)).trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public long getRetryCount() { return attrLong("RETRY_COUNT"); }
	public long getRetryWaitTime() { return attrLong("RETRY_WAIT_TIME"); }
	/**
	 * Only counts above one mean retry: RETRY_COUNT absent or 1 gives false, 2 gives true.
	 */
	public boolean retryOnFailure() { return getRetryCount() > 1; }

	public void waitAfterFailure()
	{
		try
		{
			// The wait is in milliseconds; an absent RETRY_WAIT_TIME gives 0 and returns at once,
			// and a negative value makes Thread.sleep throw IllegalArgumentException, which is not
			// caught here.
			Thread.sleep(getRetryWaitTime());
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so callers can still see it; the wait simply ends early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Any casing of TRUE counts; a missing key reads "null" and gives false.
	 */
	public boolean isTransactional() { return "TRUE".equalsIgnoreCase(String.valueOf(attributeMap.get("TRANSACTIONAL"))); }
	public boolean hasDistributedProcessingEnabled() { return "TRUE".equalsIgnoreCase(String.valueOf(attributeMap.get("DISTRIBUTED_PROCESSING"))); }

	public ArrayList getInboundSpecificKeys() { return new ArrayList(); }
	public ArrayList getOutboundSpecificKeys() { return new ArrayList(); }

	public List<AdapterArg> getInboundArgumentNames() { return new ArrayList<AdapterArg>(); }
	public List<AdapterArg> getOutboundArgumentNames() { return new ArrayList<AdapterArg>(); }

	public List<AdapterArg> getArgumentNames(String passedDirection)
	{
		// IN or INBOUND in any case picks the inbound arguments; anything else, null included,
		// picks the outbound ones.
		return "IN".equalsIgnoreCase(passedDirection) || "INBOUND".equalsIgnoreCase(passedDirection) ? getInboundArgumentNames()
				: getOutboundArgumentNames();
	}

	/** a form value of the data connection page becomes a property when it names an argument */
	public Map<String, String> setPDCProperty(Map<String, String> props, String dir, String formKey, String formValue, HttpServletRequest request)
	{
		// A form field is kept only when it equals some argument's idName; other fields are not
		// added to props.
		for (AdapterArg a : getArgumentNames(dir))
			if (a.getIdName() != null && a.getIdName().equals(formKey))
				props.put(formKey, formValue);
		return props;
	}

	public String peekFromAdapter(String flowName, String itemKey) throws Exception
	{
		// Subclasses that can peek or delete must override these.
		throw new UnsupportedOperationException(getAdapterType() + " adapters cannot peek");
	}

	public String deleteFromAdapter(String itemKey) throws Exception
	{
		throw new UnsupportedOperationException(getAdapterType() + " adapters cannot delete items");
	}

	/** the text with the session variables of the item expanded */
	public String expandWithSessionVars(String itemId, String text, String attrName)
	{
		// With no session or no text, the text is returned unchanged.
		return wfSession == null || text == null ? text : wfSession.expandWithSessionVars(itemId, text);
	}

	public String getWfKey()
	{
		return wfSession != null && wfSession.getWorkflow() != null ? wfSession.getWorkflow().getWfKey() : null;
	}

	private String accountName()
	{
		// Lookup order: the session's account, then the ACCOUNT attribute, then the workflow's
		// account name; null when none is found.
		if (wfSession != null && wfSession.getAccount() != null)
			return wfSession.getAccount().getAccountName();
		if (attributeMap.get("ACCOUNT") != null)
			return String.valueOf(attributeMap.get("ACCOUNT"));
		return wfSession != null && wfSession.getWorkflow() != null ? wfSession.getWorkflow().getAccountName() : null;
	}

	/**
	 * Fills the attributes not set on the adapter itself from the account's predefined data
	 * connection; returns the connection's settings.
	 */
	public HashMap initPredefinedSettings(String connection, String dir)
	{
		HashMap<String, String> pre = BridgeGateController.getInstance().getPredefinedSettings(accountName(), connection, dir);
		// A null result from the controller gives an empty map and leaves the attributes
		// untouched.
		if (pre == null)
			return new HashMap();
		for (Map.Entry<String, String> e : pre.entrySet())
		{
			Object v = attributeMap.get(e.getKey());
			// Only absent or empty-string attributes are filled, so the adapter's own values win.
			// Example: PORT "" with predefined PORT "21" becomes "21"; PORT "2121" stays.
			if (v == null || "".equals(v))
				attributeMap.put(e.getKey(), e.getValue());
		}
		// A new map is returned, so callers changing it do not alter the controller's map.
		return new HashMap(pre);
	}

	/** reads the predefined connection again from the database into the controller's cache */
	@SuppressWarnings("unchecked")
	public static void refreshDataConnectionsLocal(String account, String connection, String dir)
	{
		try
		{
			Map<String, String> m = (Map<String, String>) BridgegatePersister.getInstance().getDataConnectionByAcctName_ConnName(account, connection, dir);
			// A null result keeps the cached connection; exceptions are only logged at debug
			// level, so a failed refresh does not reach the caller.
			if (m != null)
				BridgeGateController.getInstance().setPredefinedSettings(account, new DataConnection(connection, dir, m));
		}
		catch (Exception e)
		{
			Log.debug(AdapterBase.class, "refreshDataConnectionsLocal() " + e.getMessage());
		}
	}

	@Override
	public Object clone()
	{
		try
		{
			// super.clone shares the field lists, item and session with the original; the
			// attribute map gets its own copy so one clone's attributes never reach the other, and
			// the collector is dropped so they never close the same one.
			AdapterBase a = (AdapterBase) super.clone();
			a.attributeMap = new HashMap<String, Object>(attributeMap);
			a.dataCollector = null;
			return a;
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so this wrap only satisfies the checked exception.
			throw new IllegalStateException(e);
		}
	}
}
