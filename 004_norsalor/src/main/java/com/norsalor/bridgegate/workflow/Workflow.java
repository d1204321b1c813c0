/*
 * Runs one workflow: an item that holds an ordered list of workflow items, executes them in order
 * against a WFSession and its Transaction, then commits adapters, computes and saves status, and
 * deletes the temp files of items that do not archive. execute() drives a run. While it runs, the
 * workflow is registered as an event consumer, so consumeEvent and doConsumeEvent can set kill or
 * stop flags on the shared session; the item loop checks those flags before each item. Recursive
 * helpers walk the items and the IF and ELSE lists of each ItemList to find items by id, action,
 * status or name, using a lazily built id multimap and a translate map filled at the same time.
 * init() reads settings from an attribute map, and isExclusiveForwardOnlyNoArchive decides whether
 * GetData and SendData files count as exclusive forward-only with no archive.
 */
package com.norsalor.bridgegate.workflow;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.TestingSession;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.FileAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.TestingEvent;
import com.norsalor.bridgegate.events.WFSessionEvent;
import com.norsalor.bridgegate.events.WorkflowEvent;
import com.norsalor.bridgegate.events.consumer.BridgeGateRemoteEventConsumer;
import com.norsalor.bridgegate.events.publisher.BaseEventPublisher;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.events.publisher.BridgeGateRemoteEventPublisher;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;
import com.norsalor.bridgegate.util.ImageUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.monitor.ConcurrencyController;
import com.norsalor.oam.ArchiveableData;
import com.norsalor.oam.ArchiveableDataManager;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The workflow is itself a WorkflowItem, so it carries its own id, status, status container and
 * itemList. It implements the remote event consumer interface so execute() can register it on the
 * system topic for the length of a run.
 */
public class Workflow extends WorkflowItem implements BridgeGateRemoteEventConsumer
{
	private static final long serialVersionUID = 2L;

	/**
	 * Maps error handler ids to OutboundTemplate values. clone() gives the copy its own cloned
	 * templates, and discoverNextWorkflowId counts the numeric keys when it looks for the highest
	 * id in use.
	 */
	private HashMap errorHandlerMap = new HashMap(1);
	/**
	 * Maps string keys to OutboundTemplate values. clone() replaces it in the copy with a map of
	 * cloned templates, so the two workflows do not share template objects.
	 */
	private HashMap outboundMap = new HashMap(1);
	/**
	 * Set by init() only when PROCESS_ONLY_ONCE is TRUE, in any case. Any other value, or a
	 * missing key, leaves the current value unchanged.
	 */
	private boolean processOnlyOnce = false;
	private boolean inboundExceptions = false;
	/**
	 * Cache that getFilesRemaining() overwrites on every call. It keeps its previous value when
	 * the item list is empty.
	 */
	private int filesRemaining = 0;
	private WorkflowGroup wfGroup;
	/**
	 * Transient, so it is not serialized. getWorkerGroup() creates it on first use for concurrent
	 * items, and execute() drains and waits on it after the item loop.
	 */
	private transient WorkerGroup workerGroup = null;
	/**
	 * Size of the worker group for concurrent items. init() falls back to 5 when MAX_THREADS is
	 * missing, empty or not an integer.
	 */
	private int maxWFItemConcurrentThreads = 5;
	/**
	 * Read from MAX_CONCURRENT_WF_THREADS, with 1 as the fallback. In this class it is only
	 * reported, for example in setWorkflowPropertiesStatus when it is above 1.
	 */
	private int maxConcurrentWorkflowThreads = 1;
	private List<ScheduleKey> legacySchedules;
	private Service workflowServer;

	/**
	 * Links collected through addTransactionLink during a run. At the end of execute() each link
	 * is stamped with this workflow's id and handed to the transaction. A clone starts with an
	 * empty list.
	 */
	protected ArrayList transactionLinks = new ArrayList(1);
	/**
	 * Held as a decimal string. setRevisionId turns missing or non-integer input into "0", and
	 * incrementRevisionId relies on that form.
	 */
	private String revisionId = "0";
	
	/**
	 * Logging levels compared against loggingLevel. In execute(), LOG_IF_GET_DATA_HAS_DATA deletes
	 * the transaction's status records when the first GetData found nothing and there were no
	 * errors. LOG_ON_ERROR and LOG_WF_ALL_ON_ERROR save all items only when errors occurred.
	 * LOG_NONE stops getTransactionIds from reporting this workflow's own id.
	 */
	public final static int LOG_ALL = 0;
	public final static int LOG_IF_DATA_FOUND = 1;
	public final static int LOG_NONE = 2;
	public final static int LOG_ON_ERROR = 4;
	public final static int LOG_WF_ALL_ON_ERROR = 5;
	public final static int LOG_IF_GET_DATA_HAS_DATA = 6;
	private int loggingLevel = LOG_ALL;
	
	/**
	 * Null until getWorkFlowItemsFlat() builds it from itemList. It then stays cached, so later
	 * changes to the item list are not reflected. clone() resets it to null so the copy builds its
	 * own map.
	 */
	private Multimap<String,IWorkflowItem> wfItemMap = null;
	/**
	 * Filled only as a side effect of buildWorkFlowItemsFlat. It maps each outbound id named by a
	 * Translate's conditions to that Translate. getWfItemById builds the flat map first, but
	 * getTranslateWFItemById reads this map as it stands.
	 */
	private Multimap<String,IWorkflowItem> wfItemTranslateMap = HashMultimap.<String,IWorkflowItem>create();
	private boolean onDemand = false;
	private boolean logAdapterDetailsForBAM = false;
	private String priority = "";
	private String buildNumber = "";
	private String lastModDate = "";
	private String lastModBy = "";
	private String lockedBy = "";
	/**
	 * Starts as "ENABLED". execute() treats only the exact string "DISABLED" as disabled, together
	 * with the isEnabled() flag.
	 */
	private String workflowState = "ENABLED";
	/**
	 * Passed to the session at the start of each run. It is 0 when HIGH_VOL_MAX_TRANS is missing
	 * or not an integer.
	 */
	private int highVolumeTransactionMax = 0;
	private boolean blockedRunDueToFailover = false;
	
	
	public Workflow()
	{
		super();
		setAction("WORK_FLOW");
		setType("WORK_FLOW");
	}
	
	/**
	 * Builds from a settings map through init(). With a null map, init() returns early, so action
	 * and type stay unset, unlike the no-argument constructor.
	 */
	public Workflow(HashMap attribMap)
	{
		super();
		init(attribMap);
	}

	public boolean isLogAdapterDetailsForBAM() 
	{
		return logAdapterDetailsForBAM;
	}
	
	public int getHighVolumeTransactionMax()
	{
		return highVolumeTransactionMax;
	}

	public void setHighVolumeTransactionMax(int highVolumeTransactionMax)
	{
		this.highVolumeTransactionMax = highVolumeTransactionMax;
	}

	public void setLogAdapterDetailsForBAM(boolean logAdapterDetailsForBAM)
	{
		this.logAdapterDetailsForBAM = logAdapterDetailsForBAM;
	}

	/**
	 * Display label made of the localized WORKFLOW_ prefix, a space and the workflow name.
	 */
	@Override
	public String getNameAndType()
	{
		return LocalizedText.getLocalizedString("WORKFLOW_") + " " + getName();
	}

	/**
	 * Reads workflow settings from string values. Numeric fields fall back to their defaults when
	 * a value is missing, empty or not parseable: MAX_THREADS "abc" gives 5, and an empty
	 * MAX_CONCURRENT_WF_THREADS gives 1. Boolean flags are only switched on by TRUE in any case,
	 * except ARCHIVE_TRANSACTION_FILES, which only switches archiving off for FALSE. Flags already
	 * set by an earlier call are not reset.
	 */
	public void init(HashMap attribMap)
	{
		if(attribMap == null) return;
		setId((String) attribMap.get("ID"));
		setName((String) attribMap.get("NAME"));
		setAction("WORK_FLOW");
		setType("WORK_FLOW");
		String mt = (String) attribMap.get("MAX_THREADS");
		// setRevisionId normalizes the value: "07" becomes "7", and null or "x" becomes "0".
		setRevisionId((String)attribMap.get("REVISION_ID"));
		String maxConWF = (String) attribMap.get("MAX_CONCURRENT_WF_THREADS");
	
		setPriority((String) attribMap.get("PRIORITY"));
		String tf = (String) attribMap.get("ARCHIVE_TRANSACTION_FILES");

		if("FALSE".equalsIgnoreCase(tf))
			archiveTransaction = false;

		tf = (String) attribMap.get("PROCESS_ONLY_ONCE");
		if("TRUE".equalsIgnoreCase(tf))
			processOnlyOnce = true;
		if(maxConWF == null || maxConWF.isEmpty())
		{
			maxConcurrentWorkflowThreads = 1;
		}
		else
		{
			try
			{
				maxConcurrentWorkflowThreads = Integer.parseInt(maxConWF);
			}
			catch(Exception e)
			{
				maxConcurrentWorkflowThreads = 1;
			}
		}
		if(mt == null || mt.isEmpty())
			maxWFItemConcurrentThreads = 5;
		else
		{
			try
			{
				maxWFItemConcurrentThreads = Integer.parseInt(mt);
			}
			catch(Exception e)
			{
				maxWFItemConcurrentThreads = 5;
			}
		}
		String ll = (String) attribMap.get("TRANSACTION_LOGGING_LEVEL");
		if(ll == null || ll.isEmpty())
		{
			loggingLevel = LOG_ALL;
		}
		else
		{
			try
			{
				loggingLevel = Integer.parseInt(ll);
			}
			catch(Exception e)
			{
				loggingLevel = LOG_ALL;
			}
		}
		// A missing key passes null to parseInt, which throws NumberFormatException. The catch
		// turns that into 0, the same result as a non-numeric value.
		try	{
			highVolumeTransactionMax = Integer.parseInt((String) attribMap.get("HIGH_VOL_MAX_TRANS"));
		} catch(Exception ex)	{
			highVolumeTransactionMax = 0;
		}

		String workflowState = (String) attribMap.get("WORKFLOW_STATE");
		// A missing state counts as ENABLED. Any other string is kept as given, and only
		// "DISABLED" changes how execute() sets the final status.
		setWorkflowState((workflowState == null)?"ENABLED":workflowState);
	
		String blog = (String) attribMap.get("BAM_LOG_ENABLED");
		if(blog != null && "TRUE".equalsIgnoreCase(blog))
			logAdapterDetailsForBAM = true;
		
		String biwm = (String) attribMap.get("BYPASS_INCOMPLETE_WF_MANAGER");
		if("TRUE".equalsIgnoreCase(biwm))
			setBypassIncompleteWorkflowManager(true);
	}

	/**
	 * True as soon as any top-level item reports that it performed an action. Each item answers
	 * for its own children. An empty list gives false.
	 */
	@Override
	public boolean performedAction()
	{
		Iterator itr = itemList.iterator();
		IWorkflowItem wfItem;
		while(itr.hasNext())
		{
			wfItem = (IWorkflowItem) itr.next();
			if(wfItem.performedAction())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * At depth 2, writes every attribute from getTemplateAttribs as lowercased quoted keys with
	 * quoted values, followed by an empty itemlist array. At any other depth, writes only id and
	 * name; the id is not quoted, so id 12 with name A gives {"id": 12, "name": "A"}.
	 */
	public String toJSON(int depth)
	{
		StringBuilder json = new StringBuilder();
		if(depth == 2)
		{
			json.append("\"workflow\": {");
			HashMap hm = getTemplateAttribs();
			Iterator itr = hm.keySet().iterator();
			String key;
			String value;
			boolean firstTime = true;
			while(itr.hasNext())
			{
				key = (String)itr.next();
				value = (String) hm.get(key);

				if(!firstTime)
					json.append(",");

				firstTime = false;
				json.append(TextUtil.quote(key.toLowerCase()) + ":" + TextUtil.quote(value));
			}

			json.append(", " + "{ \"itemlist\": [");
			json.append("]}");
		}
		else
		{
			json.append("{ " +  TextUtil.quote("id") + ": " + getId() + ", ");
			json.append(TextUtil.quote("name") + ": " + TextUtil.quote(name));
			json.append("}");
		}
		return json.toString();
	}

	/**
	 * Scans the top-level items in order. It takes the first GetData found, or the first GetData
	 * an ItemList reports from its own search, and stops at the first non-null result. It returns
	 * null when neither kind of item yields one.
	 */
	public GetData getFirstGetData()
	{
		GetData firstGetData =  null;
		Iterator itr = getItemList().iterator();
		IWorkflowItem wi;
		while(itr.hasNext() && firstGetData == null)
		{
			wi = (IWorkflowItem)itr.next();
			if(wi instanceof GetData)
				firstGetData = (GetData) wi;
			else if(wi instanceof ItemList)
			{
				firstGetData = ((ItemList) wi).getFirstGetData();
			}
		}
		return firstGetData;
	}
	
	/**
	 * Reports the first GetData's dataFound() flag. It is false when the workflow has no GetData
	 * at all.
	 */
	public boolean firstGetDataHasData()
	{
		boolean result = false;
		GetData gd = getFirstGetData();
		if(gd != null)
			return gd.dataFound();
		return result;
	}
	
	/**
	 * True only when the first GetData's item variables hold HAS_MORE_DATA = TRUE and its adapter
	 * type is MSMQ, ActiveMQ, AmazonSQS or MQ Series, compared in any case. A FILE adapter
	 * reporting HAS_MORE_DATA TRUE still gives false. A missing adapter or a null variable map
	 * gives false.
	 */
	public boolean firstGetDataHasMoreData()
    {
        boolean result = false;
        GetData gd = getFirstGetData();
        if (gd != null) {
        	IAdapter adapter = gd.getAdapter(wfSession);
        	String aType = null;
        	if(adapter != null)
        	{
        		aType = adapter.getAdapterType();
        	}
        	
        	Map getDataVarItems = gd.getWorkflowItemMap();
        	if(getDataVarItems != null)
        	{
        		// only queue based adapters report more data waiting
        		String hasMore = ((String)getDataVarItems.get("HAS_MORE_DATA"));
				if(hasMore != null && 
						hasMore.equalsIgnoreCase("TRUE") &&
						aType != null &&
					   (aType.equalsIgnoreCase("MSMQ") || 
							aType.equalsIgnoreCase("ActiveMQ") ||
							aType.equalsIgnoreCase("AmazonSQS") ||
									aType.equalsIgnoreCase("MQ Series")))
					result = true;
        	}
        } 
        return result;
    }
	
	/**
     * Identifies the ADAPTER_TYPE of the first GetData, or of the first SendData if there is no GetData.
     */
    public String getFirstAdapterType()
    {
        String retval = null;

        GetData firstGetData = null;
        IWorkflowItem wi;
        Iterator itr = getItemList().iterator();
        // An ItemList that holds no GetData lets the scan move on to the next item. The first
        // GetData found, whether at top level or nested, ends the loop.
        while (itr.hasNext()) {
            wi = (IWorkflowItem) itr.next();
            if (wi instanceof GetData) {
                firstGetData = (GetData) wi;
                if (firstGetData == null)
                    continue;
            } else if (wi instanceof ItemList) {
                firstGetData = ((ItemList) wi).getFirstGetData();
                if (firstGetData == null)
                    continue;
            } else {
                continue;
            }
            break;
        }
        if (firstGetData == null) {
            // no GetData, fall back to the first SendData
            SendData firstSendData = null;
            itr = getItemList().iterator();
            while (itr.hasNext()) {
                wi = (IWorkflowItem) itr.next();
                if (wi instanceof SendData) {
                    firstSendData = (SendData) wi;
                    if (firstSendData == null)
                        continue;
                } else if (wi instanceof ItemList) {
                    firstSendData = ((ItemList) wi).getFirstSendData();
                    if (firstSendData == null)
                        continue;
                } else {
                    continue;
                }
                break;
            }
            if (firstSendData != null)
            {
                // Grab the ADAPTER_TYPE from the first SendData's outbound template attrib map
                retval = (String) firstSendData.outboundTemplate.getAdapterAttributeMap().get("ADAPTER_TYPE");
            }
            return retval;
        }

        // Grab the ADAPTER_TYPE from the first getData's adapter attrib map
        IAdapter adapter = firstGetData.getAdapter(wfSession);
        if (adapter != null)
        {
        	if(adapter.getAdapterAttributeMap() != null)
        		retval = (String) adapter.getAdapterAttributeMap().get("ADAPTER_TYPE");
        }
        return retval;
    }

	/**
	 * Returns the first top-level SendData. If an ItemList comes first, the search ends there with
	 * whatever that ItemList reports from getFirstSendData, which may be null.
	 */
	public SendData getFirstSendData()
	{
		Iterator itr = getItemList().iterator();
		IWorkflowItem wi;
		while(itr.hasNext())
		{
			wi = (IWorkflowItem)itr.next();
			if(wi instanceof SendData)
				return (SendData) wi;
			else if(wi instanceof ItemList)
			{
				return ((ItemList) wi).getFirstSendData();
			}
		}
		return null;
	}
	
	/**
	 * Walks the sequential item list and remembers the most recent SendData or ErrorHandler. When
	 * it reaches the CallPlugin with the given id, it returns the one remembered. For example,
	 * [SendData s1, CallPlugin p1] with id p1 gives s1. It returns null for a null id, an unknown
	 * id, or a plugin with no SendData or ErrorHandler before it.
	 */
	public WorkflowItem getPreviousSendDataOrErrorHandler(String id)
	{
		IWorkflowItem last = null;
		if(id == null)
			return null;
		Iterator itr = getWorkFlowItemsSequential().iterator();
		while(itr.hasNext())
		{
			IWorkflowItem wi = (IWorkflowItem)itr.next();
			if(wi instanceof SendData || wi instanceof ErrorHandler)
				last = wi;
			else if(wi instanceof CallPlugin && last != null)
			{
				CallPlugin cp = (CallPlugin)wi;
				if(id.equals(cp.getId()))
				{
					return (WorkflowItem)last;
				}
			}
		}
		return null;
	}

	/**
	 * Convenience entry point with no initial thread. ActiveThreads receives null as the initial
	 * thread.
	 */
	@Override
	public WFSession execute(WFSession newWfSession)
	{
		return execute(newWfSession, null);
	}
	
	/**
	 * Runs every item once for the session's transaction. The order is: register for system
	 * events, bind the session, refuse a transaction id that is already in progress, run the items
	 * with stop flags checked before each one, then finish the run. Finishing means computing
	 * status, finalizing adapters, waiting for concurrent workers, saving the workflow and
	 * transaction, archiving and closing connections. It returns the session on the normal path
	 * and on the already-in-progress path, and null when the finishing block fails or a throwable
	 * escapes. The outer finally always releases the concurrency count, the event registrations,
	 * the logger thread and the ActiveThreads entry.
	 */
	public WFSession execute(WFSession newWfSession, Object initialThread)
	{
        try {
	        try {
				// Test sessions register with the local publisher and all others with the remote
				// one. If registration fails, it is only logged, and the run goes on without
				// event-driven kills.
				BaseEventPublisher publisher = newWfSession.isTestWorkflow ? BridgeGateLocalEventPublisher.getInstance()
						: BridgeGateRemoteEventPublisher.getInstance();
	
			  	publisher.addEventConsumer(this, "topic/bridgegate/system");
	        } catch(Exception e) {
	            Log.info(getWfKey(), getClass(), "Unable to add event consumer, skipping.");
	        }
		
			try
			{
				setExecuted(true);
				
				// The session is stored in the field, so that consumeEvent, the archive cleanup
				// and other helpers, all called later, work on this run's session.
				wfSession = newWfSession;
				wfSession.setLogAdapterDetailsForBAM(logAdapterDetailsForBAM);
				boolean localComplete = true;
				Transaction trans = wfSession.getTransaction();
	
				// Registers the current thread for this workflow. removeThread in the outer
				// finally undoes it on every exit path, including the early return below.
				ActiveThreads.addThread(Thread.currentThread(), this, initialThread);
				
				wfSession.setHighVolumeTransactionMax(highVolumeTransactionMax);
				BridgeGateController bgc = BridgeGateController.getInstance();
				// A second run for the same transaction id returns at once without touching any
				// item. The id added on the next line is removed near the end of the run, either
				// on the normal path or in its error handler.
				if (bgc.isTransactionInProgress(trans.getTransactionId()))
				{
					Log.info(getWfKey(), getClass(), "Transaction " + trans.getTransactionId()
							+ " is already in progress");
					return wfSession;
				}
				bgc.addtInProgressTransaction(trans.getTransactionId());
				trans.setWorkflowItem(this);
				trans.setCommName(getName());
				// The transaction keeps the group name it already had when this workflow has no
				// group.
				trans.setWorkflowGroupName(getWfGroup()!=null?getWfGroup().getName():trans.getWorkflowGroupName());
				wfSession.init(this);
	
				try
				{
					Log.debug(getWfKey(), getClass(), "Trans: [" + trans.getTransactionId() + "] Begin execution of workflow");
					beginWorkFlowTime();
					status = STATUS_PROCESSING;
					// Records the skip on the workflow and the session. The workflow's final
					// status is set to DISABLED again after the loop, whatever the items report.
					if(!isEnabled() || "DISABLED".equals(getWorkflowState()))
					{
						appendStatusMessage(LocalizedText.encodeKey("WF_SKIPPED"));
						setStatus(STATUS_DISABLED);
						wfSession.appendStatusMessage(LocalizedText.encodeKey("WF_SKIPPED") + " " + getWfGroup().getName() + " wfName=" + getName(), null);
					}
					
					// flags whether incomplete workflow processing is being reprocessed
					wfSession.getMiscHashMap().put("IS_PROCESS_INCOMPLETE", ""+isReprocessingIncomplete());
					Iterator itr = itemList.iterator();
					IWorkflowItem wfItem;
					while(itr.hasNext())
					{
						wfItem = (IWorkflowItem)itr.next();
						// A disabled comment item is passed over without any status. Other
						// disabled items are marked complete further down.
						if (wfItem instanceof CommentItem && !wfItem.isEnabled())
						{
							continue;
						}
						// The session is set before the stop checks, so even an item that gets
						// cancelled refers to this run's session.
						wfItem.setWfSession(wfSession);
						Log.debug(getWfKey(), getClass(), (trans.getTransactionId()!=null)?("Trans: [" + trans.getTransactionId() + "] Executing WFItem: " + wfItem.getName()):
							("TransactionWfLink: [" + trans.getTransactionWfRefId() + "] Executing WFItem: " + wfItem.getName()));

						// Kill Workflow Processing Logic if the "Stop Workflow Immediate" Workflow Event
						// has been received, the current item is cancelled and processing stops
						if (wfSession.isKillWorkflowFromWorkflowEvent() || wfSession.isStopAllWorkflowProcessingAction() || wfSession.isActvTxnStopAllWorkflowProcessing())
						{
							if (wfSession.isKillWorkflowFromWorkflowEvent())
							{
								wfSession.appendStatusMessage(LocalizedText.encodeKey("WF_KILL_WORKFLOW_EVENT_EXECUTED"), wfItem.getId());
							}
							else if (wfSession.isStopAllWorkflowProcessingAction())
							{
								String actionItemTransId = wfSession.getStopAllWorkflowProcessingActionTxnId();
								DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WF_STOP_ALL_WORKFLOW_PROCESSING_ACTION_EXECUTED"));
								// The placeholder becomes " on Transaction TxnId <id>" when the
								// session holds a transaction id, and is empty otherwise.
								dt.setNextPlaceHolder(((actionItemTransId != null && !actionItemTransId.isEmpty())?(" on Transaction TxnId " + actionItemTransId):""));								
								wfSession.appendStatusMessage(dt.getText(), wfItem.getId());
							}
							else if (wfSession.isActvTxnStopAllWorkflowProcessing())
							{
								String stopAllUser = wfSession.getStopAllWorkflowProcessingActionTxnId();
								DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING_EXECUTED"));
								dt.setNextPlaceHolder(((stopAllUser != null && !stopAllUser.isEmpty())?("  by User " + stopAllUser):""));								
								wfSession.appendStatusMessage(dt.getText(), wfItem.getId());
							}

							wfItem.setStatus(STATUS_USER_CANCELLED);
							try
							{
								WorkFlowPersister.getInstance().saveWorkFlowItem(wfItem);
							}
							catch(Throwable th)
							{
								Log.exception(getWfKey(), getClass(), th);
							}
							break;
						}
						else if (wfSession.isStopWorkflow())
						{
							break;
						}
						else
					    {
							try
							{
								// notify the testing session before execution
								if(wfSession.getTestingSession() != null && 
								   wfSession.getTestingSession().notify(wfItem, TestingEvent.PRE_EXECUTION, "PRE") == TestingSession.STOP)
								{
									wfSession.setStopWorkflow(true);
									break;
								}
								else if(!wfItem.isEnabled())
								{
									// disabled items are skipped
									wfItem.appendStatusMessage(LocalizedText.encodeKey("WF_ITEM_SKIPPED"));
									wfItem.setStatus(STATUS_COMPLETE);
									continue;
								}
								else
								{
									// A SendData whose adapter is Data Stream with
									// SEND_EACH_RELATION TRUE is marked complete before dispatch.
									// The already-complete branch below then passes it over
									// instead of running it in a WorkflowThread, unless the
									// reprocessing-queued check applies. Its status is set after
									// the loop from its children.
									if(wfItem instanceof SendData &&
										((SendData)wfItem).getOutboundTemplate() != null &&
											((SendData)wfItem).getOutboundTemplate().getAdapterOrNull(wfSession, wfItem.getId()) != null &&
												"Data Stream".equals(
														((SendData)wfItem).getOutboundTemplate().getAdapter(wfSession, wfItem.getId()).getAdapterType()))
									{
										String sendEach = (String)((SendData)wfItem).getOutboundTemplate().getAdapterAttributeMap().get("SEND_EACH_RELATION");
										if(sendEach != null && "TRUE".equalsIgnoreCase(sendEach))
										{
											wfItem.setComplete(true);
										}
									}

			                    	// When queuedNotGuarantyDelivery holds, the item is not run
			                    	// again. Its status is derived from its subworkflow
			                    	// transaction links: each linked transaction is loaded, and
			                    	// every status other than PROCESSING or NOT_EXECUTED is
			                    	// collected. If none is collected, the item's current status
			                    	// stays a candidate, and filterHighestPriorityStatus picks the
			                    	// result.
			                    	if(queuedNotGuarantyDelivery(wfItem))
			                        {
			                            try
		                                {
			                            	List<String> stats = new ArrayList<String>();
		                    				ArrayList<TransactionLink> links = null;
		                    				if(wfItem != null)
		                    				{
		                    					if(wfItem.getWfSession() != null &&
		                    					wfItem.getWfSession().getTransaction() != null)
		                    					{
		                    						links = wfItem.getWfSession().getTransaction().getTransactionLinksByType(TransactionLink.SUBWORKFLOW);
		                    					}
		                    				}
		                    				if(links != null && !links.isEmpty())
		                    				{
		                    					Transaction tLinkTrans;
		                                        for(TransactionLink tLink : links)
		                                        {
		                                            tLinkTrans = BridgegatePersister.getInstance().getTransactionById(tLink.getTransactionLinkId(), null, null, false);
		                                            if(!IWorkflowStatus.STATUS_PROCESSING.equals(tLinkTrans.getStatus()) && !IWorkflowStatus.STATUS_NOT_EXECUTED.equals(tLinkTrans.getStatus()))
		                                            {
		                                                stats.add(tLinkTrans.getStatus());
		                                            }
		                                        }
		                                        String origStatus = wfItem.getStatus();
		                                        if(stats.isEmpty())
		                                        {
		                                        	stats.add(origStatus);
		                                        }
		                                        wfItem.setStatus(filterHighestPriorityStatus(stats));
		                                        
		                                        // A SendData that comes out as SUCCESS this way is
		                                        // also flagged as having sent its data.
		                                        if(wfItem instanceof SendData && IWorkflowStatus.STATUS_SUCCESS.equals(wfItem.getStatus()))
		                                        {
		                                        	((SendData) wfItem).setDataSent(true);
		                                        }
				                            }
		                                    Log.debug(wfItem.getWfSession().getWorkflow().getWfKey(), getClass(), " After queuedNotGuarantyDelivery() test wfItem id: " + wfItem.getId() + 
		                                    							"\twfItem status: " + wfItem.getStatus());
			                        	}
			                    		catch(Exception ex)
										{
                                            Log.debug(getClass()," execute() error updating status for queued Not GuarantyDelivery wfItem", ex);
			                            }
			                        }
									else if (wfItem.isComplete() && !isWfItemGetDataDatabase(wfItem) && !isReprocessingQueuedAndHasQueuedChild(this, wfItem))
									{
										Log.debug(getWfKey(), getClass(), "Item already complete.");
										if(wfSession.getTestingSession() != null)
											wfSession.getTestingSession().notify(wfItem, TestingEvent.POST_EXECUTION, "POST");
									}
									else
									{
										WorkflowThread wft = new WorkflowThread(wfSession);
										wft.setWfItem(wfItem);
										// check for bypass IWM flag and disable wf item - set status STATUS_ERROR
										if(isReprocessingIncomplete())
										{
											wfItem.setReprocessingIncomplete(isReprocessingIncomplete());
											if(!archiveTransactionData() && !wfItem.isGuarantyDelivery() && !IWorkflowStatus.STATUS_QUEUED.equals(wfItem.getStatus()) && !isReprocessingQueued())
											{
												wfItem.setStatus(STATUS_ERROR);
												wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_INCOMPLETE_WF_MGR_ARCHIVE_NO_DATA"));
											}
											if(wfItem instanceof CallWorkflow && ((CallWorkflow)wfItem).isCalledWorkflowBypassIncompleteWorkflowManager(wfSession))
											{
												wfItem.setStatus(STATUS_ERROR);
												wfItem.appendErrorMessage(LocalizedText.encodeKey("_CALLWORKFLOW_BYPASS_INCOMPLETE_WF_MGR_STATUS_TO_ERROR_"));
											}
										}
										
										// Concurrent items are added to the shared worker group.
										// start() is called for each one and the group stays open,
										// so several items run in parallel until the group is
										// drained after the loop. Other items run on this thread
										// once the remaining-file count is stored in the session
										// as a string.
										if(wfItem.isConcurrent())
										{
											getWorkerGroup().start();
											/** worker group is left "open" so WorkFlowThreads can be added **/
											getWorkerGroup().addWork(wft);
										}
										else
										{
											wfSession.getMiscHashMap().put("REMAINING_FILES", ""+getFilesRemaining());
											wft.execute();
										}
									}
								}
							}
							catch(Exception e1)
	                        {
					            try {
		                        	if(newWfSession.isTestWorkflow)
		                                BridgeGateLocalEventPublisher.getInstance().publishEvent(new WFSessionEvent(-1,LocalizedText.getLocalizedString("PROGRESS_EXECUTE")+" "+wfItem.getType()+" ("+wfItem.getName()+")", new Date()), "topic/bridgegate/core/workflowstatus");
					            } catch(Exception e) {
						            Log.info(getWfKey(),getClass(),"Unable to publish event, skipping.");
					            }
		
	                            Log.error(getWfKey(), getClass(), e1.getMessage(), e1);
	                            status = STATUS_ERROR;
	                            String nm = "";
	                            if (wfItem != null && wfItem.getName() != null)
	                            	nm = wfItem.getName();
								wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_UNABLE_TO_PROCESS_WF") + nm);
	                            localComplete = false;
	                        }

	                        // Runs after every SendData that reaches this point, including failed
	                        // ones. It first waits for that item's send-each-relation and
	                        // data-stream worker groups, so its children have finished before its
	                        // status is read. For a Data Stream adapter, the SUCCESS the stream
	                        // reports is replaced by the highest-priority status of its first
	                        // child, or by its own highest-priority status when it has no
	                        // children, and the item is saved.
	                        if(wfItem != null && wfItem instanceof SendData)
	                        {
                            	waitOnSendDataWorkers((SendData)wfItem);
                				if(((SendData) wfItem).getOutboundTemplate() != null)
                				{
                					try
                					{
                						if(((SendData) wfItem).getOutboundTemplate().getAdapterOrNull(wfSession, wfItem.getId()) != null &&
                								"Data Stream".equals(((SendData) wfItem).getOutboundTemplate().getAdapter(wfSession, wfItem.getId()).getAdapterType()))
	                        			{
	                                        // Data stream will report SUCCESS, but really is a containing
                                            // item, so need to reset the workflow item status here...
	                                        if(((SendData) wfItem).getItemList() != null
	                                        		&& !((SendData) wfItem).getItemList().isEmpty())
	                                        {
	                                        	wfItem.setStatus(((WorkflowItem) ((SendData) wfItem).getItemList().get(0)).getHighestPriorityStatus());
	                                        }
	                                        else
	                                        {
	                                        	wfItem.setStatus(((SendData) wfItem).getHighestPriorityStatus());
	                                        }
	                                        
	                                        // For send-each-relation streams, the item's end time
	                                        // and per-relation statistics are written before the
	                                        // save below.
	                                        if(((SendData) wfItem).isSendEachRelation())
	                                        {
	                                        	try
	                                        	{
                                        			wfItem.endWorkFlowTime();
		                                        	wfItem.appendStatusMessages(wfItem.getItemStatsList());
	                                        	}
	                                        	catch(Exception ex)
	                                        	{
	                                                Log.error(getClass()," execute() "
                                                			+ " Error setting, Data Stream SendData's Status.", ex);
	                                        	}
	                                        }
	                                        // save the data stream status here
	                                        WorkFlowPersister.getInstance().saveWorkFlowItem(wfItem);
	                        			}
                					}
                                    catch(Exception ex)
                                    {
                                        Log.error(getClass()," execute() "
                                    			+ " Error setting, Data Stream SendData's Status.", ex);
                                    }
                				}
	                        }
	                    }
					}
	
					// move the held temp outbound file names into the session's map
                	if(wfSession.getTmpOutboundFileNamesHolder() != null && wfSession.getTmpOutboundFileNamesHolder().size()  > 0)
                    {
                		wfSession.getTmpOutboundFileNames().putAll(wfSession.getTmpOutboundFileNamesHolder());
                		wfSession.getTmpOutboundFileNamesHolder().clear();
                    }
				}
				catch(Exception e)
				{
					appendErrorMessage(LocalizedText.encodeKey("ERR_PROCESS_TRANS_") + " " + e.getMessage());
					e.printStackTrace();
					status = STATUS_ERROR;
					localComplete = false;
				}
				finally
				{
					// The run counts as complete only if no item, and nothing outside the items,
					// threw.
					setComplete(localComplete);
					try
					{
						// With LOG_IF_GET_DATA_HAS_DATA, a run whose first GetData found nothing
						// and that had no errors has its transaction's status records deleted.
						if(getLoggingLevel() == Workflow.LOG_IF_GET_DATA_HAS_DATA && !firstGetDataHasData() && !hasErrors())
						{
							String transactionId = wfSession.getTransaction().getTransactionId();
							List<String> transIds = new ArrayList<String>();
							transIds.add(transactionId);
							WorkFlowPersister.getInstance().deleteMissingStatusTransactions(transIds);
						}
						try
						{
							trans.setWorkflowId(getWorkflowId());
						}catch(Throwable th){Log.exception(getWfKey(), getClass(),th);}
						/**
						 * Link called workflows that logged on error and failed to this transaction.
						 */
						try
						{
							// For each CallWorkflow whose called workflow logs on error, did work,
							// has errors and whose transaction has no links yet, two links are
							// added to the child's transaction: PARENT pointing to this
							// transaction and SUBWORKFLOW pointing back. The child transaction and
							// workflow are then saved. The empty-links check keeps a link pair
							// from being added twice.
							if(!getAllCallWorkflowItems().isEmpty())
							{
								for(CallWorkflow cw : getAllCallWorkflowItems())
								{
									Workflow wf = cw.getCalledWf();
									if(wf != null && (wf.getLoggingLevel() == Workflow.LOG_ON_ERROR 
												   || wf.getLoggingLevel() == Workflow.LOG_WF_ALL_ON_ERROR)
											&& wf.performedAction())
									{
										if(wf.hasErrors() && wf.getWfSession() != null && 
											wf.getWfSession().getTransaction() != null &&
											wf.getWfSession().getTransaction().getTransactionLinks() != null &&
											wf.getWfSession().getTransaction().getTransactionLinks().isEmpty())
										{
											String parentTransId = getTransactionId();
											String childTransId = wf.getTransactionId();							
											wf.getWfSession().getTransaction().addTransactionLink(new TransactionLink(childTransId, parentTransId, cw.getId(), TransactionLink.PARENT, System.currentTimeMillis()));
											wf.getWfSession().getTransaction().addTransactionLink(new TransactionLink(parentTransId, childTransId, wf.getId(), TransactionLink.SUBWORKFLOW, System.currentTimeMillis()));
										
											try
											{
												WorkFlowPersister.getInstance().saveTransactionItem(wf.getWfSession().getTransaction(), wf.getWfSession());
												WorkFlowPersister.getInstance().saveWorkFlowItem(wf);
											}
											catch(Exception ignore)
											{
												Log.warn(getWfKey(),this.getClass()," Error saving Transaction Links",ignore);
											}
										}
									}
								}
							}
						}
						catch(Exception e)
						{
							Log.debug(getWfKey(),this.getClass()," Error creating Transaction Links", e);
						}
	
						// A workflow still marked PROCESSING when its items are done becomes
						// SUCCESS before the item statuses are merged in.
						if(IWorkflowStatus.STATUS_PROCESSING == status)
							status = STATUS_SUCCESS;
						try
						{
							IAdapter adapterToCommit;
			                // Each adapter the session registered for commit has finalizeAction
			                // called, unless the reprocessing-incomplete, archive-off check blocks
			                // it. Its item is saved again because finalizing can change the item's
			                // status. The map is then cleared so the same adapters are not
			                // finalized twice.
			                for(Iterator adapterList = wfSession.getAdaptersToCommit().keySet().iterator();adapterList.hasNext();)
			                {
			                    adapterToCommit = (IAdapter) wfSession.getAdaptersToCommit().get(adapterList.next()); 
								if(!isBlockFinalizeActionDueToReprocessingIncompleteWithArchiveOff(adapterToCommit.getWorkFlowItem()))
								{
				                    adapterToCommit.finalizeAction();
			
                    				// possible change to adapters and wfitem status on first attempt - resave...
	                                try
	                                {
	                                	WorkFlowPersister.getInstance().saveWorkFlowItem(adapterToCommit.getWorkFlowItem());
	                            	}
	                            	catch(Exception ex)
	                            	{
	                                    Log.debug(getWfKey(),this.getClass()," Error saving WorkflowItem after calling finalizeAction() ", ex);
	                            	}
								}
			                }
			                wfSession.getAdaptersToCommit().clear();
			
							Log.debug(getWfKey(), getClass(), "Trans: [" + trans.getTransactionId() + "] End execution of workflow");
							// The first status pass merges the item statuses, or forces DISABLED.
							if(isEnabled() && !"DISABLED".equals(getWorkflowState()))
							{
								setStatus(getHighestPriorityStatus());
							}
							else
							{
								setStatus(STATUS_DISABLED);
							}
							// The transaction id is released before the wait for concurrent
							// workers below.
							bgc.removeTransactionInProgress(trans.getTransactionId());
							// Concurrent items only finish here. finishedAddingWork closes the
							// group and waitUntilFinished blocks until every queued WorkflowThread
							// has ended. That is why status is worked out a second time just
							// below.
							if (workerGroup != null)
							{
								workerGroup.finishedAddingWork();
								workerGroup.waitUntilFinished();
							}
							if(isEnabled() && !"DISABLED".equals(getWorkflowState()))
							{
								// A null or NOT_EXECUTED status becomes SUCCESS before the merge,
								// so a workflow whose items did nothing still ends successfully.
								if(status == null || status == IWorkflowStatus.STATUS_NOT_EXECUTED)
									status = STATUS_SUCCESS;
								setStatus(getHighestPriorityStatus());
							}
							else
							{
								setStatus(STATUS_DISABLED);
							}
							trans.setStatus(getStatus());
							// Links gathered through addTransactionLink are stamped with this
							// workflow's id and then attached to the session's transaction.
							Iterator itr = transactionLinks.iterator();
							TransactionLink tl;
							while(itr.hasNext())
							{
								tl = (TransactionLink) itr.next();
								tl.setWorkflowLinkId(getWorkflowId());
							}
							wfSession.getTransaction().addTransactionLinks(transactionLinks);
							// The on-error logging levels save every item's details only when the
							// run had errors.
							if((getLoggingLevel() == Workflow.LOG_ON_ERROR 
									   || getLoggingLevel() == Workflow.LOG_WF_ALL_ON_ERROR)
									&& hasErrors())
							{
								WorkFlowPersister.getInstance().saveAllWorkFlowItems(this);
							
							}
	                        
	                        // The logger thread is closed and joined, so it has ended before its
	                        // logging time is read and recorded below.
	                        if (wfSession.getLoggerThread(false) != null) {
	                            try {
	                                    wfSession.getLoggerThread().close();
	                                    wfSession.getLoggerThread().join();
	                            } catch (Throwable e) {
	                                    Log.error(this.getClass(), e);
	                            }
	                        }

							endWorkFlowTime();
							wfSession.addWfItemVar(getId(),
												"Workflow Log Time", wfSession.getLoggerThread().getLoggingTime());
							trans.setStatusMessage("Workflow Logging Time: " + wfSession.getLoggerThread().getLoggingTime() + "ms");
							WorkFlowPersister.getInstance().saveWorkFlowItem(this);
							// The workflow is saved first, then the transaction is ended and
							// saved. Archive cleanup and the closing of database connections come
							// last.
							trans.endTransaction();
							WorkFlowPersister.getInstance().saveTransactionItem(trans, wfSession);
							Log.debug(getWfKey(), getClass(), "****** post transaction cleanup");
							archiveData();
		                    DBPool.closeAll(wfSession);
		                    wfSession.closeAllConnections();
	                        if(getWfSession().getTestingSession() != null)
	                        	getWfSession().getTestingSession().notify(this, TestingEvent.POST_EXECUTION, "POST");
							return getWfSession();
						}
						catch (Exception e1)
						{
							bgc.removeTransactionInProgress(trans.getTransactionId());
							endWorkFlowTime();
							Log.error(getWfKey(), getClass(), e1.getMessage(), e1);
							status = STATUS_ERROR;
							trans.setStatus(STATUS_ERROR);
							setStatus(STATUS_ERROR);
							appendErrorMessage(LocalizedText.encodeKey("ERR_UNABLE_TO_PROCESS_WF") + " " + e1.getMessage());
	
							try
							{
								WorkFlowPersister.getInstance().saveTransactionItem(trans,wfSession);
								WorkFlowPersister.getInstance().saveWorkFlowItem(this);
								DBPool.closeAll(wfSession);
								wfSession.closeAllConnections();
							}
							catch(Exception ignore)
							{
								Log.warn(getWfKey(),this.getClass()," Error saving Transaction or Workflow in WorkFlowPersister",ignore);
							}
						}
					}
					catch(Throwable th)
					{
						Log.exception(getWfKey(), getClass(),th);
					}
				}
			}
			catch(Throwable th)
			{
				Log.warn(getWfKey(), getClass(),th.getMessage(),th);
			}
        } catch(Throwable ignore) {
        	Log.warn(getWfKey(), getClass(), ignore.getMessage(), ignore);
        } finally {
			try
			{
				// Non-test runs give back their slot in the ConcurrencyController. The key is the
				// account, group and workflow name joined by a separator character. The workflow
				// is removed from both publishers whichever one it registered with.
				if(!getWfSession().isTestWorkflow())
				{
					ConcurrencyController cc = ConcurrencyController.getInstance();
					cc.remCnt(getAccountName() + "\u001d" + getWfGroup().getName() + "\u001d" + getName());
				}
				BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(this, "topic/bridgegate/system");
				BridgeGateRemoteEventPublisher.getInstance().removeEventConsumer(this,"topic/bridgegate/system");
			}
			catch(Exception ignore)
			{
				Log.debug(getWfKey(), getClass(),
								" Error removing ID From WorkFlowPersisterThreadList",
								ignore);
			}
			// The logger thread is closed and joined again here, because paths such as the early
			// return or a failure while finishing the run skip the close above.
			if (getWfSession() != null)
			{
                if (getWfSession().getLoggerThread(false) != null) {
                    try {
                            getWfSession().getLoggerThread().close();
                            getWfSession().getLoggerThread().join();
                    } catch (Throwable e) {
                            Log.error(this.getClass(), e);
                    }
                }
				getWfSession().closeLoggerThread();
			}
			ActiveThreads.removeThread(Thread.currentThread(), this, initialThread);
        }
		return null;
	}
	
	/**
	 * True if the item is a GetData with a DATABASE adapter.
	 */
	private boolean isWfItemGetDataDatabase(IWorkflowItem wfItem)
	{
		boolean flag = false;
		if(wfItem instanceof GetData)
		{
			GetData gd = (GetData) wfItem;
			if(gd.getAdapterAttribMap() != null && gd.getAdapterAttribMap().containsKey("ADAPTER_TYPE"))
			{
				String adapterType = (String) gd.getAdapterAttribMap().get("ADAPTER_TYPE");
				
				flag = adapterType.equals("DATABASE");
			}
		}
		return flag;
	}
	
	/**
	 * Queues the cleanup with ArchiveableDataManager. If addWork throws, doArchiveData runs inline
	 * on the calling thread instead.
	 */
	public void archiveData() throws Exception
	{
		/*
		 * hand off to the ArchiveableDataManager, archive inline if that fails
		 */
		try
		{
			ArchiveableDataManager.getInstance().addWork(new ArchiveableData(this));
		}
		catch(Exception ex)
		{
			Log.debug(getClass(), () -> " archiveData() error: " + ex.getMessage());
			doArchiveData();
		}
	}
	
	/**
	 * Deletes the temp files of items that do not archive their data. The steps run in this order:
	 * abandoned forward-only files, encryption and decryption artifacts, GetData inbound files,
	 * SendData outbound files, then error handler files. Test workflows only get the first step.
	 */
	public void doArchiveData() throws Exception
	{
		if (getWfSession() != null)
		{
			deleteAbandonedExclusiveForwardOnlyNoArchiveFiles(getWfSession().getFileListToDeleteExclusiveForwardOnlyNoArchive());
		}
		
		if (!getWfSession().isTestWorkflow())
		{
			// clean up all Encrypt/Decrypt file artifacts
			deleteEncryptDecryptFiles(getWfSession().getFileListToDeleteEncryptionDecryption());
		
			Map ibDsMap = getWfSession().getInboundDataStreamMap();
			List getDatas = getWfItemsByAction("GET_DATA", getItemList());
			Iterator itr = getDatas.iterator();
			while (itr.hasNext()) {
				GetData getData = (GetData) itr.next();
				
				// GetData files are removed only when the item does not archive and the item is
				// not an exclusive forward-only, no-archive GetData (checked in delete mode). In
				// that case the files are left on disk.
				if(!getData.archiveTransactionData() && !isExclusiveForwardOnlyNoArchive(getData.getId(), true))
				{
					// A GetData without a recorded inbound data stream has nothing to clean here.
					DataStream inboundDs = (DataStream)ibDsMap.get(getData.getId());
					if(inboundDs == null) continue;
					
					// get the other files if any, pending delete
					List fileList = getData.getFileList();
					if(fileList != null && !fileList.isEmpty())
					{
						Iterator fileItr = fileList.iterator();
						while(fileItr.hasNext())
						{
							String fileName = (String)fileItr.next();
							// Extra files in the GetData's list are deleted unless the file is the
							// stream's own file or the stream is an archive temp file. A failed
							// deletion adds an error message, and the loop carries on.
							if(!fileName.equals(inboundDs.getFileName()) && !inboundDs.isArchiveTempFile())
							{
								DataStream ds = new DataStream(new File(inboundDs.getFileLocation(),fileName));
								try
								{
									Log.debug(getWfKey(), getClass(), getTransactionId() + ") Deleting inbound archive file: " + fileName);
									ds.getFile().delete();
								}
								catch(Exception e)
								{
									e.printStackTrace();
									appendErrorMessage(LocalizedText.encodeKey("ERR_REMOVING_TEMP_FILE_")+inboundDs.getFileLocation()+fileName);
								}
								ds.close();
							}
						}
					}
					try {
						// remove the inbound archive temp files
						if(inboundDs != null && !inboundDs.isArchiveTempFile())
						{
	                     	File indsFile = inboundDs.getFile();
	                        if(indsFile != null)
	                        	indsFile.delete();
	                    }
					}
					catch(Exception e)
					{
						e.printStackTrace();
						appendErrorMessage(LocalizedText.encodeKey("ERR_REMOVING_TEMP_FILE_")+inboundDs.getFileLocation()+"/"+inboundDs.getFileName());
					}
				}
				else
				{
					Log.debug(getWfKey(), getClass(), getTransactionId() + ") Leaving inbound archive files on filesystem");
				}
			}
			
			List sendDatas = getWfItemsByAction("SEND_DATA", getItemList());
			itr = sendDatas.iterator();
			while (itr.hasNext())
			{
				SendData sendData = (SendData) itr.next();
				// SendData cleanup applies when the item does not archive and its inbound id is
				// not exclusive forward-only. This check runs without the delete mode used for
				// GetData.
				if((!sendData.archiveTransactionData() && !isExclusiveForwardOnlyNoArchive(sendData.getInboundId())))
				{
					// remove the outbound temp archive files
					ArrayList<DataStream> fileNameList = (ArrayList) getWfSession().getTmpOutboundFileNames().get(sendData.getOutboundId());
					if (fileNameList != null && !fileNameList.isEmpty())
					{
						Iterator outFileItr = fileNameList.iterator();
						while (outFileItr.hasNext())
						{
							DataStream ds = (DataStream)outFileItr.next();
							File fileName = null;
							if(ds != null && !ds.isArchiveTempFile())
							{
								fileName = ds.getFile();
								if (fileName != null && fileName.exists())
								{
									try 
	                                {
										Log.debug(getWfKey(), getClass(), transId + ") Deleting outbound archive file: " + fileName);
										fileName.delete();
	                                }
									catch(Exception e)
									{
										e.printStackTrace();
										appendErrorMessage(LocalizedText.encodeKey("ERR_REMOVING_TEMP_FILE_") + fileName);
									}
								}
							}
						}
					}
					// send data
					Map obDsMap = (Map)GeneralUtil.getDSMapFromWFItem(sendData, getWfSession());
					DataStream outboundDs = (DataStream)obDsMap.get(sendData.getId());
					if(outboundDs == null) continue;
					
					// get the other files if any, pending delete
					List fileList = sendData.getFileList();
					if(fileList != null && !fileList.isEmpty())
					{
						Iterator fileItr = fileList.iterator();
						while(fileItr.hasNext())
						{
							String fileName = (String)fileItr.next();
							// A QUEUED SendData keeps its files. So does the outbound stream's own
							// file, which is handled separately below.
							if(fileName != null && (!fileName.equals(outboundDs.getFileName()) &&
								!IWorkflowStatus.STATUS_QUEUED.equals(sendData.getStatus())))
							{
								DataStream ds = new DataStream(new File(outboundDs.getFileLocation(),fileName));
								try
								{
									Log.debug(getWfKey(), getClass(), getTransactionId() + ") Deleting outbound archive file: " + fileName);
									ds.getFile().delete();
								}
								catch(Exception e)
								{
									e.printStackTrace();
									appendErrorMessage(LocalizedText.encodeKey("ERR_REMOVING_TEMP_FILE_")+outboundDs.getFileLocation()+"/"+fileName);
								}
								ds.close();
							}
						}
					}
					try 
					{	
						// remove the outbound archive temp files
	                    if(outboundDs != null && !outboundDs.isArchiveTempFile() && !IWorkflowStatus.STATUS_QUEUED.equals(sendData.getStatus()))
	                    {
	                    	File outdsFile = outboundDs.getFile();
	                    	if(outdsFile != null)
	                    		outdsFile.delete();
	                    }
					}
					catch(Exception e)
					{
						e.printStackTrace();
						appendErrorMessage(LocalizedText.encodeKey("ERR_REMOVING_TEMP_FILE_")+outboundDs.getFileLocation()+"/"+outboundDs.getFileName());
					}
				}
				else
				{
					Log.debug(getWfKey(), getClass(), getTransactionId() + ") Leaving outbound archive files on filesystem");
				}
			}
			
			// lastly, remove the error handler temp/archive files, if necessary
			List errorDatas = getWfItemsByAction("ERROR_HANDLER", getItemList());
			itr = errorDatas.iterator();
			while (itr.hasNext()) {
				ErrorHandler errData = (ErrorHandler) itr.next();
				ArrayList<DataStream> fileNameList = (ArrayList) getWfSession().getTmpOutboundFileNames()
						.get(errData.getId());
				if (fileNameList != null && !fileNameList.isEmpty()) {
					Iterator outFileItr = fileNameList.iterator();
					while (outFileItr.hasNext()) {
						DataStream ds = (DataStream)outFileItr.next();
						
						File fileName = null;
						if(ds != null) {
							fileName = ds.getFile();
							if(fileName != null && fileName.exists()) {
								if (errData.archiveTransactionData()) {
									Log.debug(getWfKey(), getClass(), getTransactionId()
											+ ") Leaving error handler archive file: " + fileName + " on filesystem.");
								} else {
									try {
										// remove the outbound archive temp files
										Log.debug(getWfKey(), getClass(), getTransactionId()
												+ ") Deleting error handler archive file: " + fileName);
										fileName.delete();
									} catch (Exception e) {
										e.printStackTrace();
										appendErrorMessage(LocalizedText.encodeKey("ERR_REMOVING_TEMP_FILE_") + fileName);
									}
								}
							}
							else {
								if(fileName == null || errData.archiveTransactionData()) {
							    	// create the error handler archive file from the data stream
									fileName = ds.getFile(true,false);
									if(fileName != null) {
										Log.debug(getWfKey(), getClass(), getTransactionId()
												+ ") Creating error handler archive file: " + fileName);
										ds.copyFile(fileName.getAbsolutePath(),false,ds.getEncoding());
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Cleans up Encrypt/Decrypt files.
	 * @param fileListToDeleteEncryptionDecryption - List<String> files to delete 
	 */
	private void deleteEncryptDecryptFiles(List<String> fileListToDeleteEncryptionDecryption)
	{
		// Each path is deleted. File.delete reports failure by returning false rather than
		// throwing, so an undeleted file goes unreported. The catch covers exceptions, such as one
		// from a null path.
		fileListToDeleteEncryptionDecryption.stream().forEach(filePath
											-> 
												{
													File f = null;
													try
													{
														f = new File(filePath);
														f.delete();
													}
													catch(Exception e1)
													{
														Log.info(getClass(),"Unable to delete file "+filePath);
													}
												});
	}
	
	/**
	 * Cleanup logic for FORWARD_ONLY_DATA_NO_ARCHIVE
	 * @param fileListToDeleteExclusiveForwardOnlyNoArchive List of Files to be cleaned up...
	 */
	private void deleteAbandonedExclusiveForwardOnlyNoArchiveFiles(List<String> fileListToDeleteExclusiveForwardOnlyNoArchive)
	{		
		try {
			String transId = wfSession != null && wfSession.getTransaction() != null ? wfSession.getTransaction().getTransactionId() : "unknown";
			// Each non-empty path that exists is deleted. If delete returns false, deleteOnExit
			// schedules removal when the JVM exits. The outer catch covers failures such as a null
			// list.
			fileListToDeleteExclusiveForwardOnlyNoArchive.stream().forEach(filePath
					-> {
						try 
						{
							if(filePath != null && !filePath.isEmpty())
							{
								File f = new File(filePath);
								if(f.exists())
								{
									Log.debug(getWfKey(),getClass(),()-> "Trans: " + transId + " deleteAbandonedExclusiveForwardOnlyNoArchiveFiles() attempting to delete: "+f.getAbsolutePath());
									if(!f.delete())
									{
										f.deleteOnExit();
										Log.debug(getWfKey(),getClass(),()-> "Trans: " + transId + " deleteAbandonedExclusiveForwardOnlyNoArchiveFiles() delete failed attempting to deleteOnExit: "+f.getAbsolutePath());
									}
								}
							}
						} 
						catch(Exception e1) {
							Log.debug(getClass(),()-> "Trans: " + transId + " deleteAbandonedExclusiveForwardOnlyNoArchiveFiles() unable to delete file:"+filePath + " error:" + e1.getMessage(), e1);
						}
					});
		}
		catch(Exception e) {
			Log.debug(getClass(), () -> " deleteAbandonedExclusiveForwardOnlyNoArchiveFiles() error:" + e.getMessage(), e);
		}
	}
	
	public Service getService()
	{
		return this.workflowServer;
	}

	/**
	 * Stamps a non-null service with this workflow's account, group name and workflow name, so
	 * wfGroup must already be set. setWorkflowServer stores a service without stamping it.
	 */
	public void setService(Service s)
	{
		if(s != null)
		{
			s.setAccountName(wfGroup.getAccountName());
			s.setWFGroup(wfGroup.getName());
			s.setContainingWorkflow(name);
		}	// service isn't null
		workflowServer = s;
	}

	public List<ScheduleKey> getLegacySchedules()
	{
		return  legacySchedules;
	}
	
	public boolean hasLegacySchedules()
	{
		return legacySchedules != null && legacySchedules.size() > 0;
	}

	public void setLegacySchedules(List<ScheduleKey> list)
	{
		legacySchedules = list;
	}

	public HashMap getErrorHandlerMap()
	{
		return errorHandlerMap;
	}

	public void setErrorHandlerMap(HashMap errorHandlerMap)
	{
		this.errorHandlerMap = errorHandlerMap;
	}

	/**
	 * Flattens the workflow's own processing errors, followed by those of each top-level item, in
	 * list order.
	 */
	@Override
	@Deprecated
	public ArrayList<String> getErrorMessages()
	{
		ArrayList<String> list = new ArrayList<String>();
		CollectionUtil.addAll(list, getStatusContainer().getProcessingErrorsIterable());
		for (IWorkflowItem wfItem : itemList) {
				CollectionUtil.addAll(list, wfItem.getStatusContainer().getProcessingErrorsIterable());
		}
		return list;
	}

	@Override
	@Deprecated
	public ArrayList getStatusMessages()
	{
		// Same order as getErrorMessages, for status messages.
		ArrayList<String> list = new ArrayList<String>();
		CollectionUtil.addAll(list, getStatusContainer().getStatusMessagesIterable());
		for (IWorkflowItem wfItem : itemList)
			CollectionUtil.addAll(list, wfItem.getStatusContainer().getStatusMessagesIterable());
		return list;
	}

	@Override
	public ArrayList getTranslationErrorMessages()
	{
		ArrayList list = new ArrayList();
		list.addAll(getStatusContainer().getTranslationError());
		Iterator itr = itemList.iterator();
		IWorkflowItem wfItem;
		while(itr.hasNext())
		{
			wfItem = (IWorkflowItem) itr.next();
			list.addAll(wfItem.getStatusContainer().getTranslationError());
		}
		return list;
	}

	/**
	 * A workflow that performed an action and does not use LOG_NONE reports only its own
	 * transaction id. Otherwise it gathers ids from each top-level item, so under LOG_NONE only
	 * the items' own ids appear.
	 */
	@Override
	public ArrayList<String> getTransactionIds()
	{
		ArrayList<String> list = new ArrayList<String>();
		if(performedAction() && (loggingLevel != LOG_NONE))
		{
			list.add(getTransactionId());
		}
		else
		{
			IWorkflowItem wfItem;
			Iterator itr = itemList.iterator();
			while(itr.hasNext())
			{
				wfItem = (IWorkflowItem) itr.next();
				list.addAll(wfItem.getTransactionIds());
			}
		}
		return list;
	}

	@Override
	public ArrayList getValidationErrorMessages()
	{
		ArrayList list = new ArrayList();
		list.addAll(getStatusContainer().getValidationErrors());
		Iterator itr = itemList.iterator();
		IWorkflowItem wfItem;
		while(itr.hasNext())
		{
			wfItem = (IWorkflowItem) itr.next();
			list.addAll(wfItem.getStatusContainer().getValidationErrors());
		}
		return list;
	}

	public HashMap getOutboundMap()
	{
		return outboundMap;
	}

	public void setOutboundMap(HashMap outboundMap)
	{
		this.outboundMap = outboundMap;
	}

	public boolean isService()
	{
		return workflowServer != null;
	}

	//***************************************************************************************************
	
	public boolean isProcessOnlyOnce()
	{
		return processOnlyOnce;
	}

	public void setProcessOnlyOnce(boolean b)
	{
		processOnlyOnce = b;
	}
	//***************************************************************************************************

	@Override
	public HashMap getTemplateAttribs()
	{
		HashMap attribMap = new HashMap();
		attribMap.put("NAME", getName());
		attribMap.put("ID", getId());
		attribMap.put("NAME", getInboundName());
		attribMap.put("MAX_THREADS", "" + getMaxThreads());
		attribMap.put("TRANSACTION_LOGGING_LEVEL", "" + getLoggingLevel());
		attribMap.put("BAM_LOG_ENABLED", (""+isLogAdapterDetailsForBAM()).toUpperCase());
		attribMap.put("LOG_WFITEM_DETAILS",!isLogWfItemDetails()?"FALSE":"TRUE");
		attribMap.put("BYPASS_INCOMPLETE_WF_MANAGER",isBypassIncompleteWorkflowManager()?"TRUE":"FALSE");
		return attribMap;
	}
	
	/**
	 * Returns the first positive count among the top-level items. If none is positive, it returns
	 * the last item's count. With no items, the previously cached value is returned.
	 */
	@Override
	public int getFilesRemaining()
	{
		Iterator itr = itemList.iterator();
		IWorkflowItem item;
		while(itr.hasNext())
		{
			item = (IWorkflowItem) itr.next();
			filesRemaining = item.getFilesRemaining();
			if(filesRemaining > 0) break;
		}
		
		return filesRemaining;
	}
	
	public boolean hasInboundExceptions()
	{
		return inboundExceptions;
	}
	
	/**
	 * Depth-first search through IF lists only, not ELSE lists. A match found on one item ends the
	 * search at the start of the next iteration, so the first match in list order wins.
	 */
	public IWorkflowItem getWfItemByName(String nameToSearch, ArrayList wfItems)
	{
		IWorkflowItem retItem = null;
		Iterator itr = wfItems.iterator();
		IWorkflowItem item;
		while (itr.hasNext())
		{
			item = (IWorkflowItem) itr.next();
			if (retItem != null)
				break;
			if (nameToSearch.equals(item.getName()))
				retItem = item;
			else if (item instanceof ItemList)
			{
				retItem = getWfItemByName(nameToSearch, ((ItemList) item).getItemList());
			}
		}

		return retItem;
	}
	
    /**
     * Returns the first value stored for the id, or null when there is none. For duplicate ids,
     * the iteration order of a HashMultimap's values is not defined, so which item comes back is
     * not fixed.
     */
    private <A,B> B getItemFromMapById(Multimap<A,B> map, A id) {
		B retItem = null;
        Collection<B> itemsForId = map.get(id);
        try {
            if (itemsForId != null && !itemsForId.isEmpty())
                retItem = itemsForId.iterator().next();
        } catch (Exception e) {
            Log.error(this.getClass(), e);
        }
		return retItem;
	}   
    
	/** Returns the corresponding IWorkflowItem for the id
     *  - uses Workflow.WorkFlowItemMap
	 * @param srchId - WFItem Id
	 * @return IWorkflowItem
	 */
	public IWorkflowItem getWfItemById(String srchId)
	{
	    IWorkflowItem retItem = getItemFromMapById(getWorkFlowItemsFlat(), srchId);

	    // fall back to translate items indexed by outbound data id
	    if(retItem == null)
	    	retItem = getItemFromMapById(wfItemTranslateMap, srchId);
		return retItem;
	}

	/**
	 * Collects items whose status equals sts. An ItemList that matches is not descended. Its ELSE
	 * list is searched only when nothing at all has been collected so far, counting earlier
	 * siblings.
	 */
	public ArrayList<IWorkflowItem> getWfItemsByStatus(String sts, ArrayList<IWorkflowItem> wfItems)
	{
		ArrayList<IWorkflowItem> retList = new ArrayList<IWorkflowItem>(1);
		for(IWorkflowItem item : wfItems)
		{
			if(sts.equals(item.getStatus()))
			{
				retList.add(item);
			}
			else if(item instanceof ItemList)
			{
				retList.addAll(getWfItemsByStatus(sts, ((ItemList)item).getItemList()));
                if(retList.isEmpty())
                    retList.addAll(getWfItemsByStatus(sts, ((ItemList)item).getElseItemList()));
			}
		}
		return retList;
	}
	
	/**
	 * Collects every item whose action equals the given action, depth-first, a parent before its
	 * IF children and then its ELSE children. A matching ItemList is both added and descended.
	 */
	public ArrayList getWfItemsByAction(String action, ArrayList wfItems)
	{
		ArrayList retList = new ArrayList(1);
		Iterator itr = wfItems.iterator();
		IWorkflowItem item;
		while(itr.hasNext())
		{
			item = (IWorkflowItem) itr.next();
			if(action.equals(item.getAction()))
			{
				retList.add(item);
			}
			if(item instanceof ItemList)
			{
				retList.addAll(getWfItemsByAction(action, ((ItemList)item).getItemList()));
				retList.addAll(getWfItemsByAction(action, ((ItemList)item).getElseItemList()));
			}
		}
		return retList;
	}
	
	/**
	 * Walks the parent chain, nearest parent first, and excludes the item itself.
	 */
	public ArrayList getPriorWfItems(IWorkflowItem item)
	{
		ArrayList retList = new ArrayList();
		IWorkflowItem parent;
		for(parent = item.getParentItem();parent != null;parent = parent.getParentItem())
		{
			retList.add(parent);
		}
		return retList;
	}
	
	/**
	 * Returns items in order up to and including wfItem, descending into ItemLists. For [A, If{B,
	 * C}, D] with target C, the recursion on [B, C] returns [B, C]. C is then last, so the result
	 * is [A, If, B, C].
	 */
	public ArrayList getPriorWfItems(IWorkflowItem wfItem, ArrayList wfItems)
	{
		ArrayList retList = new ArrayList(1);
		Iterator itr = wfItems.iterator();
		IWorkflowItem item;
		IWorkflowItem lastItem;
		while(itr.hasNext())
		{
			item = (IWorkflowItem) itr.next();
			retList.add(item);
			if(wfItem.getId().equals(item.getId()))
				break;
			
			if(item instanceof ItemList)
			{
				retList.addAll(getPriorWfItems(wfItem, ((ItemList)item).getItemList()));
				
				// added check on ELSE item when if occurs as last item before else
				lastItem = (IWorkflowItem) retList.get(retList.size()-1);
				if(wfItem.getId().equals(lastItem.getId()))
					break;
				
				retList.addAll(getPriorWfItems(wfItem, ((ItemList)item).getElseItemList()));
				lastItem = (IWorkflowItem) retList.get(retList.size()-1);
				if(wfItem.getId().equals(lastItem.getId()))
					break;
			}
		}
		return retList;
	}

	
	
	/**
	 * Reads only the translate map, which is filled when the flat item map is built.
	 */
	public IWorkflowItem getTranslateWFItemById(String srchId)
	{
		return getItemFromMapById(wfItemTranslateMap, srchId);
	}

	/**
	 * The variable list is the same for every id: only the localized elapsed-time name.
	 */
	@Override
	public ArrayList getSessionVarNames(String id)
	{
		ArrayList retList = new ArrayList();
		retList.add(LocalizedText.getLocalizedString("ELAPSED_TIME"));
		return retList;
	}
	
	public WorkflowGroup getWfGroup()
	{
		return wfGroup;
	}

	public void setWfGroup(WorkflowGroup wfGroup)
	{
		this.wfGroup = wfGroup;
	}

	public boolean hasWorkerGroup()
	{
		return (workerGroup != null);
	}

	/**
	 * Lazily creates the worker group used for concurrent workflow items.
	 * 
	 * @return WorkerGroup - workerGroup
	 */
	public WorkerGroup getWorkerGroup()
	{
		if (workerGroup == null)
		{
			// The size is fixed when the group is first created. setMaxThreads called later does
			// not resize an existing group.
			workerGroup = new WorkerGroup(maxWFItemConcurrentThreads, "Workflow");
		}
		return workerGroup;
	}

	public void setWorkerGroup(WorkerGroup workerGroup)
	{
		this.workerGroup = workerGroup;
	}

	
	public int getMaxConcurrentWorkflowThreads()
	{
		return maxConcurrentWorkflowThreads;
	}

	public int getMaxThreads()
	{
		return maxWFItemConcurrentThreads;
	}

	public void setLoggingLevel(int logLevel)
	{
		this.loggingLevel = logLevel;
	}

	public int getLoggingLevel()
	{
		return loggingLevel;
	}

	public void setMaxThreads(int mx)
	{
		maxWFItemConcurrentThreads = mx;
	}

	public void setMaxConcurrentWorkflowThreads(int mt)
	{
		maxConcurrentWorkflowThreads = mt;
	}

	@Override
	public StatusContainer getStatusContainer()
	{
		// Created lazily, with the workflow id and name.
		if (statusContainer == null){
			statusContainer = new StatusContainer(getWorkflowId(), name);
		}

		return statusContainer;
	}
	
	/**
	 * Returns null when no item or Translate answers to the id.
	 */
	public StatusContainer getStatusContainer(String wfItemId)
	{
		StatusContainer retSc = null;
		IWorkflowItem wfi = getWfItemById(wfItemId);
		if(wfi != null)
		{
			retSc = wfi.getStatusContainer();
		}
		return retSc;
	}

	public ArrayList<StatusContainer> getAllStatusContainers()
	{
		return getAllStatusContainers(itemList);
	}

	/**
	 * Use to determine whether errors need to be put in front of the user
	 * 
	 * @return boolean
	 */
	public boolean hasCommunicationErrors()
	{
		return wfSession.isCommunicationErrorsFound();
	}
	
	/**
	 * Use to determine whether errors need to be put in front of the user
	 * 
	 * @return boolean
	 */
	public boolean hasProcessingErrors()
	{
		// Takes its answer from the first container that reports processing errors: true when that
		// container has at least one non-empty message.
		ArrayList scList = getAllStatusContainers();
		StatusContainer sc;
		for(int i=0;i<scList.size();i++)
		{
			sc = (StatusContainer) scList.get(i);

			if(sc != null){
                if(sc.hasProcessingErrors()){
                    // check for non-empty errors
                    final Option<String> err = CollectionUtil.find(sc.getProcessingErrorsIterable(), new Predicate<String>() {
                        @Override
                        public boolean apply(@Nullable String input) {
                            return input.length() > 0;
                        }
                    });
                    return err.getOrElse("").length() > 0;
			}
		}
        }
		return false;
	}	

	/**
	 * Depth-first list of containers: each item's container, then those from its IF list, then
	 * those from its ELSE list.
	 */
	public ArrayList<StatusContainer> getAllStatusContainers(ArrayList wfItems)
	{
		ArrayList retList = new ArrayList(1);
		Iterator itr = wfItems.iterator();
		IWorkflowItem item;
		while(itr.hasNext())
		{
			item = (IWorkflowItem) itr.next();
			retList.add(item.getStatusContainer());
			if(item instanceof ItemList)
			{

				retList.addAll(getAllStatusContainers(((ItemList)item).getItemList()));
				retList.addAll(getAllStatusContainers(((ItemList)item).getElseItemList()));
			}
		}
		return retList;
	}

	/**
	 * Containers of the items up to and including wfItemId, reversed so the nearest come first. It
	 * returns an empty list for an unknown id or when an exception is logged.
	 */
	public List<StatusContainer> getAllPriorStatusContainers(String wfItemId)
	{
		ArrayList<StatusContainer> retList = new ArrayList<StatusContainer>(1);
		try
		{
			IWorkflowItem wfItem = getWfItemById(wfItemId); 
			if(wfItem != null)
			{
				List<WorkflowItem> wfItemList = getWorkFlowItemsSequential();
				if(wfItemList != null)
				{
					List<WorkflowItem> priorWfItemList = getPriorWfItems(wfItem, (ArrayList)wfItemList);
					if(wfItemList != null)
					{
						Collections.reverse(priorWfItemList);
						retList = getAllStatusContainers((ArrayList<WorkflowItem>) priorWfItemList);
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.debug(getClass()," getAllPriorStatusContainers() ",ex);
		}
		return retList;
	}
	
	public HashMap getStatusContainerMap()
	{
		return getStatusContainerMap(itemList);
	}

	/**
	 * Covers top-level items only, keyed by name. Two items with the same name leave only the
	 * later one's container.
	 */
	public HashMap getStatusContainerMap(ArrayList wfItems)
	{
		HashMap retMap = new HashMap();
		Iterator itr = wfItems.iterator();
		IWorkflowItem item;
		while(itr.hasNext())
		{
			item = (IWorkflowItem) itr.next();
			retMap.put(item.getName(), item.getStatusContainer());
		}
		return retMap;
	}

	/**
	 * A root id of "0" adds no link. Each link is stamped with the current time in milliseconds.
	 */
	public void addTransactionLink(String rootTransId, String linkTransId, String linkWfId, String type)
	{
		if(rootTransId != null && rootTransId.equals("0"))
			return;
		long tm = new Date().getTime();
		transactionLinks.add(new TransactionLink(rootTransId, linkTransId, linkWfId, type, tm));
	}
	
    /**
     * Clears the complete flag on every item, including IF and ELSE lists at any depth, so the
     * next execute() runs them instead of passing them over as already complete. Always returns
     * null.
     */
    public IWorkflowItem resetFlagsForSyncWF(ArrayList wfItems)
	{
		IWorkflowItem retItem = null;
		Iterator itr = wfItems.iterator();
		IWorkflowItem item;
		while(itr.hasNext())
		{
			item = (IWorkflowItem) itr.next();
			item.setComplete(false);
			if(item instanceof ItemList)
			{
				resetFlagsForSyncWF(((ItemList)item).getItemList());
			    resetFlagsForSyncWF(((ItemList)item).getElseItemList());
			}
		}
		return retItem;
	}

    public String getRevisionId()
    {
        // Empty or null values read back as "0" and are stored as such.
        if(revisionId == null || revisionId.length() == 0)
            revisionId = "0";
        return revisionId;
    }

    /**
     * Stores Integer.parseInt's canonical form, so "007" becomes "7". Null, empty or non-integer
     * input gives "0".
     */
    public void setRevisionId(String rid)
    {
        if(rid != null && !rid.isEmpty())
        {
            try
            {
                revisionId = "" + Integer.parseInt(rid);
            }
            catch(Exception e)
            {
                revisionId = "0";
            }
        }
        else
        {
            revisionId = "0";
        }
    }

    /**
     * Lightweight copy that shares this workflow's session and group and keeps only the items
     * currently in PROCESSING status. With none processing, the copy keeps its own empty item
     * list.
     */
    public Workflow cloneForActiveThreads()
    {
    	Workflow wf = new Workflow();
    	wf.setId(getId());
    	wf.setWfSession(getWfSession());
    	wf.setWorkflowId(getWorkflowId());
    	wf.setTransactionId(getTransactionId());
    	wf.setHighVolumeTransactionMax(getHighVolumeTransactionMax());
    	
    	wf.setName(getName());
    	wf.setAction("WORK_FLOW");
    	wf.setType("WORK_FLOW");
    	wf.setPriority(getPriority());
    	wf.setWfGroup(getWfGroup());
    	wf.setBeginWorkFlowTime(getBeginWorkFlowTime());
    	wf.setBuildNumber(getBuildNumber());
    	List<IWorkflowItem> wfitms = getWfItemsByStatus(Transaction.STATUS_PROCESSING, getItemList());
    	if(wfitms != null && !wfitms.isEmpty())
    	{
    		wf.setItemList((ArrayList)wfitms);
    	}
    	return wf;
    }
    
    /**
     * Copy with a new session and group that carry only the account, group name, workflow name and
     * a new Transaction with the same id. If a step throws, the trace is printed and the partly
     * filled copy is returned.
     */
    public Workflow webOnlyInfo()
    {
    	Workflow wf = new Workflow();
    	try
    	{
	    	wf.setId(getId());
	    	wf.setWorkflowId(getWorkflowId());
	    	wf.setTransactionId(getTransactionId());
	    	
	    	wf.setName(getName());
	    	wf.setWfSession(new WFSession());
	    	if(getWfSession() != null)
	    	{
	    		wf.getWfSession().setAccount(getWfSession().getAccount());
	    	}
	    	wf.setWfGroup(new WorkflowGroup());
	    	if(getWfGroup() != null)
	    	{
	    		wf.getWfGroup().setAccountName(getWfGroup().getAccountName());
		    	wf.getWfGroup().setName(getWfGroup().getName());
	    	}
	    	wf.getWfSession().setTransaction(new Transaction(getTransactionId()));
	    	if(wf.getWfSession().getTransaction() != null && getWfGroup() != null)
	    	{
	    		wf.getWfSession().getTransaction().setWorkflowGroupName(getWfGroup().getName());
	    	}
	    	
	    	wf.setAction(this.action);
    		wf.setBeginWorkFlowTime(getBeginWorkFlowTime());
	    	wf.setEndWorkFlowTime(getEndWorkFlowTime(false));
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return wf;
    }

	/**
	 * Starts from super.clone and gives the copy its own cloned error-handler and outbound
	 * templates, an empty transaction link list, a cloned service, and its own copy of the
	 * schedule list. Both lookup maps are reset so the copy builds them from its own items. It
	 * returns null if super.clone throws.
	 */
	@Override
	public Object clone()
	{
		Workflow newWf = null;
		try
		{
			newWf = (Workflow)super.clone();
            HashMap newErrMap = new HashMap();
            Iterator it = errorHandlerMap.keySet().iterator();
            while(it.hasNext())
            {
            	String key = (String) it.next();
            	OutboundTemplate ot = (OutboundTemplate) (errorHandlerMap.get(key));
            	newErrMap.put(key, ot.clone());
            }
            newWf.setErrorHandlerMap(newErrMap);
            

            HashMap outHash = new HashMap();
            it = outboundMap.keySet().iterator();
            while(it.hasNext())
            {
            	String key = (String) it.next();
            	OutboundTemplate ot = (OutboundTemplate) (outboundMap.get(key));
            	outHash.put(key, ot.clone());
            }
            newWf.setOutboundMap(outHash);

			newWf.transactionLinks = new ArrayList();
			if(workflowServer != null) newWf.workflowServer = (Service)workflowServer.clone();
			if(legacySchedules != null) newWf.legacySchedules = new ArrayList<ScheduleKey>(legacySchedules);
			newWf.wfItemMap = null;
			newWf.wfItemTranslateMap = HashMultimap.<String,IWorkflowItem>create();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return newWf;
	}
	
	/**
	 * @param workflow
	 * @param getDataId
	 * @return
	 */
	public Translate getTranslateByInboundId(Workflow workflow, String getDataId)
	{
		if(workflow != null)
		{
			for(int i=0;i<workflow.getItemList().size();i++)
			{
				WorkflowItem wfItem = (WorkflowItem) workflow.getItemList().get(i);
				if ( wfItem instanceof Translate )
				{
					Translate translate = (Translate)wfItem;

					/**
					 * Checking for dynamic variables - may not always resolve
					 */
					StatusContainer sc = translate.getStatusContainer();
					if(sc != null)
					{
						Map hm = sc.getWfItemVariables();
						String inboundId = (String)hm.get("INBOUND_ID");
						if(inboundId != null && inboundId.length() > 0)
							translate.setInboundId(inboundId);
					}
					if (getDataId != null && getDataId.equals(translate.getInboundId()) )
					{
						return translate;
					}
				}
				if(wfItem != null && wfItem.getItemList() != null && wfItem.getItemList().size() > 0 )
				{
					Translate translate = getTranslateByInboundIdRecurse(wfItem.getItemList(),getDataId);
					if(translate != null)
						return translate;
				}
			}
		}
		return null;
	}

	/**
	 * Nested search that compares the stored inbound id as it stands, without the variable refresh
	 * done at top level.
	 */
	private Translate getTranslateByInboundIdRecurse(ArrayList wfItems, String getDataId)
	{
		if(wfItems != null)
		{
			for(int i=0;i<wfItems.size();i++)
			{
				WorkflowItem wfItem = (WorkflowItem) wfItems.get(i);
				if ( wfItem instanceof Translate )
				{
					Translate translate = (Translate)wfItem;
					if (translate.getInboundId() != null && translate.getInboundId().equals(getDataId) )
					{
						return translate;
					}
				}
				if(wfItem.getItemList().size() > 0)
				{
					Translate translate = getTranslateByInboundIdRecurse(wfItem.getItemList(),getDataId);
					if(translate != null)
						return translate;
				}
			}
		}
		return null;
	}
	
	/**
	 * Appends labels in a fixed order separated by "<BR>": the logging level, then
	 * process-only-once or the concurrency count (shown only above 1), then archive all or archive
	 * none.
	 */
	public void setWorkflowPropertiesStatus()
	{
		appendStatusMessage(LocalizedText.getLocalizedString("LBL_WORKFLOW_PROPERTIES"));
		appendStatusMessage("<BR>");
		if(Workflow.LOG_NONE == getLoggingLevel())
			appendStatusMessage(LocalizedText.getLocalizedString("LBL_LOG_NO_WORKFLOW_DETAILS"));
		if(Workflow.LOG_ON_ERROR == getLoggingLevel())
			appendStatusMessage(LocalizedText.getLocalizedString("LBL_LOG_WORKFLOW_DETAILS_ON_ERROR"));
		if(Workflow.LOG_ALL == getLoggingLevel())
			appendStatusMessage(LocalizedText.getLocalizedString("LBL_LOG_ALL_WORKFLOW_DETAILS"));
		if(Workflow.LOG_IF_DATA_FOUND == getLoggingLevel())
			appendStatusMessage(LocalizedText.getLocalizedString("LBL_LOG_WORKFLOW_DETAILS_IFDATA"));
		if(Workflow.LOG_WF_ALL_ON_ERROR == getLoggingLevel())
			appendStatusMessage(LocalizedText.getLocalizedString("LBL_LOG_WORKFLOW_STATS_ALL_ON_ERROR"));
		if(Workflow.LOG_IF_GET_DATA_HAS_DATA == getLoggingLevel())
			appendStatusMessage(LocalizedText.getLocalizedString("LOG_WORKFLOW_DETAILS_IF_DATA_FOUND_TRUE_OR_ON_ERROR"));
		appendStatusMessage("<BR>");
		if(isProcessOnlyOnce())
			appendStatusMessage(LocalizedText.getLocalizedString("LBL_PROCESS_ALL_DATA"));
		else
		{
			appendStatusMessage(LocalizedText.getLocalizedString("LBL_WORKFLOW_PROPERTIES"));
			if(getMaxConcurrentWorkflowThreads() > 1)
				appendStatusMessage(LocalizedText.getLocalizedString("LBL_RUN_CONCURRENTLY") + getMaxConcurrentWorkflowThreads());
		}
		appendStatusMessage("<BR>");
		if(archiveTransactionData())
			appendStatusMessage(LocalizedText.getLocalizedString("LBL_ARCHIVE_ALL_DATA"));
		else
			appendStatusMessage(LocalizedText.getLocalizedString("LBL_ARCHIVE_NO_DATA"));
	}
	
	/**
	 * Returns true if any wfItem is GetData with a service adapter
	 */
	public boolean hasServiceGetData()
	{
		boolean retVal = false;

		retVal = hasServiceDataRecurse(retVal, itemList);
		return retVal;
	}
	
	/**
	 * Searches GetData items, and their IF and ELSE lists, for a service adapter.
	 * @param retVal - set to true when a GetData with a service adapter is found
	 * @param wfItems - wfItem list to be searched
	 */
	private boolean hasServiceDataRecurse(boolean retVal, ArrayList wfItems)
	{
		for(int i=0;i<wfItems.size();i++)
		{
			WorkflowItem wfItem = (WorkflowItem) wfItems.get(i);
			if ( wfItem instanceof GetData )
			{
				GetData getData = (GetData)wfItem;
				// Only GetData items are examined. Their own child lists and, for an ItemList, the
				// ELSE list are searched. Other items, including ItemLists that are not GetData,
				// are not descended.
				retVal = AdapterFactory.isInServiceAdapterList(getData.getAdapter(wfSession));
				if(retVal)
					return true;
				if(wfItem.getItemList().size() > 0)
				{
					retVal = hasServiceDataRecurse(retVal,wfItem.getItemList());
				}
				// check the ELSE list
				if(wfItem instanceof ItemList)
				{
					ItemList wfItemList = (ItemList) wfItem;
					retVal = hasServiceDataRecurse(retVal,wfItemList.getElseItemList());
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Adds one to the stored revision: "9" becomes "10", and a non-integer revision becomes "1".
	 */
	public void incrementRevisionId()
	{
		String revId = getRevisionId();
		int revIdNum = 0;
		if(revId != null && !revId.isEmpty() && TextUtil.isIntegralNumeric(revId))
		{
			try
			{
				revIdNum = Integer.parseInt(revId);
			}
			catch(Exception e)
			{
				revIdNum = 0;
			}
		}
		else
		{
			revIdNum = 0;
		}

		setRevisionId(String.valueOf(++revIdNum));
	}
	
	/**
	 * Sets the archive data flags programmatically 
     * e.g. Workflow.setArchiveTransactionDataAllItems(true);
	 * @param wfValue
	 */
	public void setArchiveTransactionDataAllItems(boolean wfValue)
	{
		// Covers nested items too, since getWfItemsByAction walks both IF and ELSE lists. The
		// workflow's own archive flag is not changed.
		List itemList = getWfItemsByAction("GET_DATA", getItemList());
		Iterator itr = itemList.iterator();
		GetData getData;
		while(itr.hasNext())
		{
			getData = (GetData) itr.next();
			getData.setArchiveTransactionData(wfValue);
		}

		itemList = getWfItemsByAction("SEND_DATA", getItemList());
		itr = itemList.iterator();
		SendData sendData;
		while(itr.hasNext())
		{
			sendData = (SendData) itr.next();
			sendData.setArchiveTransactionData(wfValue);
		}

		itemList = getWfItemsByAction("ERROR_HANDLER", getItemList());
		itr = itemList.iterator();
		ErrorHandler errH;
		while(itr.hasNext())
		{
			errH = (ErrorHandler) itr.next();
			errH.setArchiveTransactionData(wfValue);
		}
	}
	
	/**
	 * Checks the archive data flags programmatically
	 * 
	 *
	 * @param wfValue - value to test flag 
	 * @return int - number of flags which do not match wfValue
	 */
	public int checkArchiveTransactionDataAllItems(boolean wfValue)
	{
		// Counts mismatches across the three item kinds. With wfValue true, two archiving GetData
		// and one non-archiving SendData give 1.
		int result = 0;
		List itemList = getWfItemsByAction("GET_DATA", getItemList());
		Iterator itr = itemList.iterator();
		GetData getData;
		while(itr.hasNext())
		{
			getData = (GetData) itr.next();
			if(wfValue != getData.archiveTransactionData())
			{
				result++;
			}
		}

		itemList = getWfItemsByAction("SEND_DATA", getItemList());
		itr = itemList.iterator();
		SendData sendData;
		while(itr.hasNext())
		{
			sendData = (SendData) itr.next();
			if(wfValue != sendData.archiveTransactionData())
			{
				result++;
			}
		}

		itemList = getWfItemsByAction("ERROR_HANDLER", getItemList());
		itr = itemList.iterator();
		ErrorHandler errH;
		while(itr.hasNext())
		{
			errH = (ErrorHandler) itr.next();
			if(wfValue != errH.archiveTransactionData())
			{
				result++;
			}
		}
		return result;
	}
	
	public Multimap<String,IWorkflowItem> getWorkFlowItemsFlat()
	{
		// Built on first use and cached. Only clone() resets it.
		if (wfItemMap == null)
		{
			wfItemMap = buildWorkFlowItemsFlat(itemList);
		}
		return wfItemMap;
	}
	
	/**
	 * Indexes every item by id, merging the maps of IF and ELSE lists. HashMultimap keeps one
	 * entry for an identical id and item pair. Translates also go into the translate map under
	 * each outbound id of their conditions. That map is never cleared here, so repeated builds add
	 * to it.
	 */
	private Multimap<String,IWorkflowItem> buildWorkFlowItemsFlat(ArrayList wfItems)
	{
	    Multimap<String,IWorkflowItem> retMap = HashMultimap.<String,IWorkflowItem>create();

		for(Iterator itr = wfItems.iterator();itr.hasNext();)
		{
			IWorkflowItem item = (IWorkflowItem) itr.next();
			retMap.put(item.getId(),item);
			if(item instanceof ItemList)
			{
			    ItemList itemList = (ItemList)item;
			    Multimap<String,IWorkflowItem> ifItemsFlat = buildWorkFlowItemsFlat(itemList.getItemList());
			    Multimap<String,IWorkflowItem> elseItemsFlat = buildWorkFlowItemsFlat(itemList.getElseItemList());
			    addAllMultiMap(retMap,ifItemsFlat);
			    addAllMultiMap(retMap,elseItemsFlat);
			}
			else if(item instanceof Translate && item.getCondTemplateList() != null)
			{
				// index translates by the outbound ids of their conditions
				for(Iterator itrSC = item.getCondTemplateList().iterator();itrSC.hasNext();)
				{
					ConditionalTemplate ct = (ConditionalTemplate)itrSC.next();
					if(ct != null)
					{
						for(Iterator itr2 = ct.getOutboundConditions().iterator();itr2.hasNext();)
						{
							OutboundCondition oc = (OutboundCondition)itr2.next();
							wfItemTranslateMap.put(oc.getOutboundId(), item);
						}
					}
						
				}
			}
		}
		
		return retMap;
	}
	
    /**
     * Copies every key and its items into destMap.
     */
    private void addAllMultiMap(Multimap<String,IWorkflowItem> destMap, Multimap<String,IWorkflowItem> srcMap){
        for(String key : srcMap.keySet()){
            Collection<IWorkflowItem> itemsForKey = srcMap.get(key);
            if(itemsForKey == null){               
                continue;
            }
            destMap.putAll(key, itemsForKey);            
        }
    }	 

    /**
     * Queues kill and stop workflow events that apply to this workflow's transaction.
     *
     * @param be - BridgeGateEvent
     */
	@Override
	public void consumeEvent(BridgeGateEvent be)
	{
		// Event types are tested by bit in a fixed order: kill one, kill all, stop all,
		// active-transaction stop all. An event carrying several bits is handled as the first one
		// that matches. Kill-one and both stop events are handed to WorkflowEventsProcessor only
		// when they apply to this transaction. Kill-all is applied to the session at once.
		// Throwables inside the try are swallowed.
		String myTransactionId = wfSession.getTransaction().getTransactionId();
		Log.debug(getWfKey(),getClass(),() -> "Trans: ["+myTransactionId+"] ConsumeEvent: " + be);
		try
		{
			if(be instanceof WorkflowEvent)
			{
				if((be.getType() & WorkflowEvent.KILL_WORKFLOW) != 0)
				{
				    WorkflowEvent we = (WorkflowEvent)be;
				    String transIdToKill = (String)we.getData("TRANS_ID");
					HashSet<String> transIdSetToKill = (HashSet<String>)we.getData("TRANS_ID_SET");
				    Log.debug(getWfKey(),getClass(),"Trans: ["+myTransactionId+"] Received WorkflowEvent to Kill Workflow for Trans Id ["+transIdToKill+"]");

				    if(myTransactionId != null && (myTransactionId.equals(transIdToKill) || (transIdSetToKill != null && transIdSetToKill.contains(myTransactionId))))
					{
						WorkflowEventConsumer wec = new WorkflowEventConsumer(this,be);
						WorkflowEventsProcessor.getInstance().addToQueue(wec);
					}
				}
				else if((be.getType() & WorkflowEvent.KILL_ALL_WORKFLOWS) != 0)
				{
					Log.debug(getWfKey(),getClass(),"Trans: ["+myTransactionId+"] Received WorkflowEvent to Kill Workflow for ALL Transactions");		
					wfSession.setKillWorkflowFromWorkflowEvent(true);
					wfSession.appendStatusMessage(LocalizedText.encodeKey("WF_KILL_WORKFLOW_EVENT_EXECUTED"), getId());
					Log.info(getWfKey(), getClass(), "Trans: ["+myTransactionId+"] I will stop executing upon completion of the current workflow item");					
				}
				else if((be.getType() & WorkflowEvent.STOP_ALL_WORKFLOW_PROCESSING) != 0)
				{
					if(stopAllWorkflowProcessingActionApplies(be) && !isComplete())
					{ 
						wfSession.setStopAllWorkflowProcessingAction(true);
						wfSession.setStopAllWorkflowProcessingActionTxnId((String)((WorkflowEvent)be).getData("TRANS_ID"));

						WorkflowEventConsumer wec = new WorkflowEventConsumer(this,be);
						WorkflowEventsProcessor.getInstance().addToQueue(wec);

						Log.info(getWfKey(), getClass(), "Trans: ["+myTransactionId+"] Received Stop All Workflow Processing Action Event. ");
					}
				}
				else if((be.getType() & WorkflowEvent.ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING) != 0)
				{
					if(actvTxnStopAllWorkflowProcessingActionApplies(be))
					{
						wfSession.setActvTxnStopAllWorkflowProcessing(true);
						
						WorkflowEventConsumer wec = new WorkflowEventConsumer(this,be);
						WorkflowEventsProcessor.getInstance().addToQueue(wec);

						Log.info(getWfKey(), getClass(), "WFKey: ["+getWfKey()+"] Received Active TXN Stop All Workflow Processing Event. ");
					}
				}
			}
		}			
		catch(Throwable e)
		{
		}
	}
	
	/**
	 * Performs the queued event. For a kill aimed at this transaction, the status message is
	 * tagged with the user or with [SystemEventPlugin], so user admin gives
	 * "WF_KILL_WORKFLOW_EVENT_EXECUTED [admin]". The kill and stop flags are then set, the thread
	 * sleeps two seconds, and the transaction is saved as USER_CANCELLED before
	 * ActiveThreads.stop. The item loop sees the flags before the next item.
	 */
	public void doConsumeEvent(BridgeGateEvent be)
	{
		String myTransactionId = wfSession.getTransaction().getTransactionId();
		Log.debug(getWfKey(),getClass(),() -> "Trans: ["+myTransactionId+"] doConsumeEvent: " + be);
		try
		{
			if(be instanceof WorkflowEvent)
			{
				if((be.getType() & WorkflowEvent.KILL_WORKFLOW) != 0)
				{
				    WorkflowEvent we = (WorkflowEvent)be;
				    String transIdToKill = (String)we.getData("TRANS_ID");
					HashSet<String> transIdSetToKill = (HashSet<String>)we.getData("TRANS_ID_SET");
					String user = (String)we.getData("USER");
					boolean killThisWorkflow = false;
					if(myTransactionId != null && (myTransactionId.equals(transIdToKill) || (transIdSetToKill != null && transIdSetToKill.contains(myTransactionId))))
					{
						killThisWorkflow = true;
					}
					if(killThisWorkflow)
					{
						String sts = "WF_KILL_WORKFLOW_EVENT_EXECUTED";
						String eventTrigger = " [SystemEventPlugin]";
						if(user != null && user.length() > 0)
							eventTrigger = " [" + user + "]";
							
						sts += eventTrigger;
						wfSession.appendStatusMessage(LocalizedText.encodeKey(sts), getId());
						wfSession.setKillWorkflowFromWorkflowEvent(true);
						wfSession.setStopWorkflow(true);
						Log.info(getWfKey(), getClass(), "Trans: ["+myTransactionId+"] I will stop executing upon completion of the current workflow item. \nReceived WorkflowEvent to Kill this Workflow Transaction by " + eventTrigger);
						// give some time for the status to get out...
						Thread.sleep(2000L);
						// set the status of the transaction
						wfSession.getTransaction().setStatus(STATUS_USER_CANCELLED);
						WorkFlowPersister.getInstance().saveTransactionItem(wfSession.getTransaction(), wfSession);
						ActiveThreads.stop(myTransactionId, user, false);
					}
				}
				else if((be.getType() & WorkflowEvent.KILL_ALL_WORKFLOWS) != 0)
				{
					wfSession.setKillWorkflowFromWorkflowEvent(true);
					wfSession.appendStatusMessage(LocalizedText.encodeKey("WF_KILL_WORKFLOW_EVENT_EXECUTED"), getId());
					Log.info(getWfKey(), getClass(), "Trans: ["+myTransactionId+"] I will stop executing upon completion of the current workflow item. \nReceived WorkflowEvent to Kill ALL Workflow Transactions. ");
				}
				else if((be.getType() & WorkflowEvent.STOP_ALL_WORKFLOW_PROCESSING) != 0)
				{
					// A stop-all event that applies is ignored once the workflow is complete.
					// Otherwise the session is flagged, and the message names the event's
					// transaction id when it has one.
					if(stopAllWorkflowProcessingActionApplies(be) && !isComplete())
					{ 
						wfSession.setStopAllWorkflowProcessingAction(true);
						String actionItemTransId = (String)((WorkflowEvent)be).getData("TRANS_ID");
						wfSession.setStopAllWorkflowProcessingActionTxnId(actionItemTransId);

						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WF_STOP_ALL_WORKFLOW_PROCESSING_ACTION_EXECUTED"));
						dt.setNextPlaceHolder(((actionItemTransId != null && !actionItemTransId.isEmpty())?(" on Transaction TxnId " + actionItemTransId):""));								
						wfSession.appendStatusMessage(dt.getText(), getId());

						Log.info(getWfKey(), getClass(), "Trans: ["+myTransactionId+"] I will stop executing upon completion of the current workflow item. \n" + dt.getText() + "]");
					}
				}
				else if((be.getType() & WorkflowEvent.ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING) != 0)
				{
					if(actvTxnStopAllWorkflowProcessingActionApplies(be))
					{
						// The message is built from two placeholders: the user, or UNKNOWN, and "
						// on Workflow WFKey <key>" when a key exists. Then it waits, marks the
						// transaction USER_CANCELLED, saves it and stops the threads, as for a
						// single kill.
						wfSession.setActvTxnStopAllWorkflowProcessing(true);

						String user = (String)((WorkflowEvent)be).getData("USER");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING"));
						dt.setNextPlaceHolder(((user != null && !user.isEmpty())?user:"UNKNOWN"));								
						dt.setNextPlaceHolder(((getWfKey() != null && !getWfKey().isEmpty())?(" on Workflow WFKey " + getWfKey()):""));								
						wfSession.appendStatusMessage(dt.getText(), getId());

						Log.info(getWfKey(), getClass(), "WFKey: ["+getWfKey()+"] I will stop executing upon completion of the current workflow item. \n" + dt.getText() + "]");

						// give some time for the status to get out...
						Thread.sleep(2000L);
						// set the status of the transaction
						wfSession.getTransaction().setStatus(STATUS_USER_CANCELLED);
						WorkFlowPersister.getInstance().saveTransactionItem(wfSession.getTransaction(), wfSession);
						ActiveThreads.stop(myTransactionId, user, false);
					}
				}
			}
		}			
		catch(Throwable e)
		{
		}
	}

	/**
	 * Applies when the session's stop-all action id equals the event's STOP_ALL_ID, or when the
	 * session workflow's key equals the event's USER value. Both sides must be non-empty. An
	 * exception while testing gives false.
	 */
	private boolean stopAllWorkflowProcessingActionApplies(BridgeGateEvent be)
	{
		boolean appliesToMe = false;
		try
		{
			Log.debug(getClass(), "stopAllWorkflowProcessingActionAppliesToMe()");
			if(be instanceof WorkflowEvent && (be.getType() & WorkflowEvent.STOP_ALL_WORKFLOW_PROCESSING) != 0)
			{
				String myStopAllWorkflowProcessingActionId = ((wfSession.getStopAllWorkflowProcessingActionId() != null && !wfSession.getStopAllWorkflowProcessingActionId().isEmpty())?wfSession.getStopAllWorkflowProcessingActionId():null);
				String myStopAllWorkflowProcessingActionUser = ((wfSession.getWorkflow() != null)?wfSession.getWorkflow().getWfKey():null);
					
			    WorkflowEvent we = (WorkflowEvent)be;
			    String stopAllWorkflowProcessingActionId = (String)we.getData("STOP_ALL_ID");
				String stopAllWorkflowProcessingActionUser = (String)we.getData("USER");
				
				Log.debug(getClass(), "stopAllWorkflowProcessingActionAppliesToMe() myStopAllWorkflowProcessingActionId=" + myStopAllWorkflowProcessingActionId
									+ " myStopAllWorkflowProcessingActionUser=" + myStopAllWorkflowProcessingActionUser
									+ " stopAllWorkflowProcessingActionId=" + stopAllWorkflowProcessingActionId
									+ " stopAllWorkflowProcessingActionUser=" + stopAllWorkflowProcessingActionUser);
				
				if((myStopAllWorkflowProcessingActionId != null && !myStopAllWorkflowProcessingActionId.isEmpty() && myStopAllWorkflowProcessingActionId.equals(stopAllWorkflowProcessingActionId)) ||
				   (myStopAllWorkflowProcessingActionUser != null && !myStopAllWorkflowProcessingActionUser.isEmpty() && myStopAllWorkflowProcessingActionUser.equals(stopAllWorkflowProcessingActionUser)))
				{
					appliesToMe = true;
				}
			}
		}
		catch(Exception ex)
		{
			Log.debug(getClass(), "stopAllWorkflowProcessingActionAppliesToMe() error testing event: ", ex);
		}
		Log.debug(getClass(), "stopAllWorkflowProcessingActionAppliesToMe() appliesToMe=" + appliesToMe);
		return appliesToMe;
	}
	
	/**
	 * Applies when this transaction's id equals TRANS_ID or is in TRANS_ID_SET, or when the
	 * session workflow's key is in WORKFLOW_SET. No match is possible without a transaction id.
	 */
	private boolean actvTxnStopAllWorkflowProcessingActionApplies(BridgeGateEvent be)
	{
		boolean appliesToMe = false;
		try
		{
			Log.debug(getClass(), "stopAllWorkflowProcessingActionAppliesToMe()");
			if(be instanceof WorkflowEvent && (be.getType() & WorkflowEvent.ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING) != 0)
			{
			    WorkflowEvent we = (WorkflowEvent)be;
			    String transIdToKill = (String)we.getData("TRANS_ID");
				HashSet<String> transIdSetToKill = (HashSet<String>)we.getData("TRANS_ID_SET");
				HashSet<String> wfSetToKill = (HashSet<String>)we.getData("WORKFLOW_SET");

				String myTransactionId = ((wfSession.getTransaction() != null)?wfSession.getTransaction().getTransactionId():null);
				String myWFKey = ((wfSession.getWorkflow() != null)?wfSession.getWorkflow().getWfKey():null);
				
				if(Log.isDebug(getClass()))
				{
					String stopAllWorkflowProcessingUser = (String)we.getData("USER");
					Log.debug(getClass(), "actvTxnStopAllWorkflowProcessingActionApplies() myWFKey=" + myWFKey
										+ " myTransactionId=" + myTransactionId
										+ " stopAllWorkflowProcessingUser=" + stopAllWorkflowProcessingUser
										+ " transIdSetToKill=" + transIdSetToKill
										+ " wfSetToKill=" + wfSetToKill
										+ " transIdToKill=" + transIdToKill);
				}
				
				if((myTransactionId != null) &&
				   (myTransactionId.equals(transIdToKill) || 
				    (transIdSetToKill != null && transIdSetToKill.contains(myTransactionId)) ||
					(wfSetToKill != null && wfSetToKill.contains(myWFKey))))
				{
					appliesToMe = true;
				}
			}
		}
		catch(Exception ex)
		{
			Log.debug(getClass(), "actvTxnStopAllWorkflowProcessingActionApplies() error testing event: ", ex);
		}
		Log.debug(getClass(), "actvTxnStopAllWorkflowProcessingActionApplies() appliesToMe=" + appliesToMe);
		return appliesToMe;
	}

	public Service getWorkflowServer() 
	{
		return workflowServer;
	}

	/**
	 * Stores the service as given, without the account, group and name stamping that setService
	 * applies.
	 */
	public void setWorkflowServer(Service workflowServer) 
	{
		this.workflowServer = workflowServer;
	}
	
	public boolean getOnDemand()
	{
		return onDemand;
	}

	public void setOnDemand(boolean b)
	{
		this.onDemand = b;
	}

	@Override
	public String getImagePath16()
	{
		return ImageUtil.imgWorkflow16;
	}
        
        @Override
        public String getImagePath24x16()
        {
                return ImageUtil.imgWorkflow24x16;
        }

	@Override
	public String getWithDescrImagePath16()
	{
		return ImageUtil.imgWorkflowWithDescr16;
	}

	@Override
	public String getImagePath32()
	{
		return ImageUtil.imgWorkflow32;
	}

	/**
	 * A null priority reads back as an empty string.
	 */
	public String getPriority() {
		if (priority == null){
			return "";
		}
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getBuildNumber() {
		if(buildNumber == null)
			return "";
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public void setLastModDate(String lastModDate) {
		this.lastModDate = lastModDate;
	}

	/**
	 * An empty value is replaced by "Unknown", and the replacement is stored. The same holds for
	 * lastModBy and lockedBy below.
	 */
	public String getLastModDate() {
		if(lastModDate.isEmpty())
			lastModDate = "Unknown";
		return lastModDate;
	}

	public void setLastModBy(String lastModBy) {
		this.lastModBy = lastModBy;
	}

	public String getLastModBy() {
		if(lastModBy.isEmpty())
			lastModBy = "Unknown";
		return lastModBy;
	}

	public void setLockedBy(String lockedBy) {
		this.lockedBy = lockedBy;
	}

	public String getLockedBy() {
		if(lockedBy.isEmpty())
			lockedBy = "Unknown";
		return lockedBy;
	}

	/**
	 * Key of the form account/group/name, for example acct1/grp1/wf1. It is empty when the
	 * workflow has no group or no name.
	 */
	public String getWfKey()
	{
		String retval = "";
		if(getWfGroup() != null && getName() != null)
			retval = getWfGroup().getAccountName() + "/" + getWfGroup().getName() + "/" + getName();
		return retval;
	}

	public void setWorkflowState(String wrkflwState)
	{
		this.workflowState = wrkflwState;
	}
	
	public String getWorkflowState()
	{
		return this.workflowState;
	}
	
	/**
	 * Enables or disables every item. Error handlers, matched by type in any case, also get the
	 * opposite value on their disable flag.
	 */
	public void setAllWorkflowItemsState(boolean wfValue)
	{
		Iterator itr = getWorkFlowItemsSequential().iterator();
		WorkflowItem wi;
		while(itr.hasNext())
		{
			wi = (WorkflowItem) itr.next();
			if(wi != null)
			{
				wi.setEnabled(wfValue);
				if(wi.getType().equalsIgnoreCase("ERROR_HANDLER"))
				{
					((ErrorHandler)wi).setDisableErrorHandler(!wfValue);
				}
			}
		}
	}
	
	/**
	 * Calls rollback on each item, skipping those blocked by the reprocessing-incomplete,
	 * archive-off check. Each outcome is logged, and a throwable is logged as a failed rollback
	 * without stopping the loop.
	 */
	public void rollbackAllItems()
	{
		Iterator itr = getWorkFlowItemsSequential().iterator();
		WorkflowItem wfItem;
		while(itr.hasNext())
		{
			wfItem = (WorkflowItem) itr.next();
			if(wfItem != null && !isReprocessingIncompleteWithArchiveOff(wfItem))
			{
				// call rollback
				try
				{
					boolean rolledBack = wfItem.executeRollback();
				    if(wfItem.getNameAndType() != null)
				    	Log.info(getWfKey(),getClass(), wfItem.getNameAndType() + " Rolledback=" + rolledBack);
				}
				catch(Throwable th)
				{
				    if(wfItem.getNameAndType() != null)
				    	Log.info(getWfKey(),getClass(), wfItem.getNameAndType() + " Rolledback=false");
				}
			}
		}
	}
	
	/**
	 * Maps each id to the names that use it, in sequential order. Items 5 "A" and 5 "B" give 5 →
	 * [A, B].
	 */
	public Map<String,List<String>> getWfItemIdMap()
	{
		Map<String,List<String>> wfItemIdMap = new HashMap<String,List<String>>();
		ArrayList<WorkflowItem> wfItemList = getWorkFlowItemsSequential();
		if(wfItemList != null && !wfItemList.isEmpty())
		{
			Iterator itr = wfItemList.iterator();
			WorkflowItem wi;
			while(itr.hasNext())
			{
				wi = (WorkflowItem) itr.next();
				if(wi != null)
				{
					String wfItemId = wi.getId();
					if(!wfItemIdMap.containsKey(wfItemId))
					{
						List<String> wfItemlist = new ArrayList<String>();
						wfItemlist.add(wi.getName());
						wfItemIdMap.put(wfItemId, wfItemlist);
					}
					else
					{
						wfItemIdMap.get(wfItemId).add(wi.getName());
					}
				}
			}
		}
		return wfItemIdMap;
	}
	
	/**
	 * Acts only while incomplete work is being reprocessed. It searches today's archive folder,
	 * <account path>/<group>/<archive date>/, for
	 * "<transId>.<ACCOUNT>.<WORKFLOW>.*.TRANSLATED.DAT", with account and workflow upper-cased,
	 * and deletes each file that matches.
	 */
	public void cleanupIncompleteWorkflowTranslateTempFiles()
	{
		if (isReprocessingIncomplete())
		{
			StringBuffer filePathSB = new StringBuffer();
			StringBuffer fileNameSB = new StringBuffer();

			try
			{
				if(wfSession != null && wfSession.getTransaction() != null)
				{
				String acctName = wfSession.getTransaction().getAccountName();
				String comGroupName = wfSession.getTransaction().getWorkflowGroupName();
				String wfName = wfSession.getWorkflowName();
	
				filePathSB.append(FileUtil.makeFilePath(acctName)).append("/").append(comGroupName);
				filePathSB.append("/").append(FileUtil.getArchiveDateString(new Date())).append("/");
	
				fileNameSB.append(wfSession.getTransaction().getTransactionId());
				fileNameSB.append(".").append(acctName.toUpperCase());
				fileNameSB.append(".").append(wfName.toUpperCase());
				fileNameSB.append(".*.").append("TRANSLATED.DAT");
				
				File file;
				File[] fileList = FileUtil.getFileListingFiltered(FileUtil.makePathConsistant(filePathSB.toString()), fileNameSB.toString());

				for (int idx=0; idx < fileList.length; idx++)
				{
					file = fileList[idx];
					try
					{
						file.delete();
					}
					catch (Exception ex)
					{
						if (Log.isDebug(getClass()))
							Log.debug(getClass(), " cleanupIncompleteWorkflowTranslateTempFiles() error deleting file=" + (file != null ? file.getName() : "null"), ex);
					}
				}
				}
				else if(Log.isDebug(getClass()))
					Log.debug(getClass(), " cleanupIncompleteWorkflowTranslateTempFiles() unable to delete temp files because wfSession or wfSession.getTransaction() was NULL");
			}
			catch (Exception ex)
			{
				if (Log.isDebug(getClass()))
					Log.debug(getClass(), " cleanupIncompleteWorkflowTranslateTempFiles() error cleaning up TRANSLATED.DAT files from " + filePathSB.toString(), ex);
			}
		}
	}

	/**
	 * Acts only when the workflow does not archive. For each top-level GetData that does not
	 * archive, it deletes "<transId>.<ACCOUNT>.<NAME>.<workflow id>.<item id>.TMP" from today's
	 * archive folder. Nested GetData items are not visited.
	 */
	public void cleanupIncompleteWorkflowGetDataTempFiles()
	{
		Log.info(getClass(), " cleanupIncompleteWorkflowGetDataTempFiles()");
		if (!archiveTransactionData())
		{
			Log.info(getClass(), " cleanupIncompleteWorkflowGetDataTempFiles() !archiveTransactionData()");
			StringBuffer filePathSB = new StringBuffer();
			StringBuffer fileNameSB = new StringBuffer();

			try
			{
				filePathSB.append(FileUtil.makeFilePath(getAccountName())).append("/").append(getWfGroup().getName());
				filePathSB.append("/").append(FileUtil.getArchiveDateString(new Date())).append("/");

				fileNameSB.append(getTransactionId());
				fileNameSB.append(".").append(getAccountName().toUpperCase());
				fileNameSB.append(".").append(getName().toUpperCase());
				fileNameSB.append(".").append(getId());
				
				ArrayList<IWorkflowItem> itemList = getItemList();
				File file;
				for (IWorkflowItem wfItem : itemList)
				{
					if (wfItem instanceof GetData && !((GetData) wfItem).archiveTransactionData())
					{
						String tmpFileName = fileNameSB.toString() + "." + wfItem.getId() + ".TMP";
						file = new File(FileUtil.makePathConsistant(filePathSB.toString()), tmpFileName);
						Log.info(getClass(), " cleanupIncompleteWorkflowGetDataTempFiles() attempting cleaning up file=" + (file != null ? file.getAbsolutePath() : "null"));
						try
						{
							file.delete();
						}
						catch (Exception ex)
						{
							if (Log.isDebug(getClass()))
								Log.debug(getClass(), " cleanupIncompleteWorkflowGetDataTempFiles() error deleting file=" + (file != null ? file.getName() : "null"), ex);
						}
					}
				}
			}
			catch (Exception ex)
			{
				if (Log.isDebug(getClass()))
					Log.debug(getClass(), " cleanupIncompleteWorkflowGetDataTempFiles() error cleaning up .TMP files from " + filePathSB.toString() + " for workflow " + getWfKey(), ex);
			}
		}
	}

	/**
	 * Archive flag of the SendData with this outbound id. It is false when no such SendData
	 * exists.
	 */
	public boolean getArchiveDataFlagByOutboundId(String outboundId)
	{
		return getSendDataByOutboundId(outboundId).map(new Function<IWorkflowItem, Boolean>() {
			@Nullable
			@Override
			public Boolean apply(IWorkflowItem input) {
				return ((SendData)input).archiveTransactionData();
			}
		}).getOrElse(Boolean.FALSE);
	}

	/**
	 * True when the matching SendData has a non-empty compression type. It is false when there is
	 * no match.
	 */
	public boolean hasCompressionEnabledOnSendData(String outboundId)
	{
		return getSendDataByOutboundId(outboundId).map(new Function<IWorkflowItem, Boolean>() {
			@Nullable
			@Override
			public Boolean apply(IWorkflowItem input) {
				return !Strings.isNullOrEmpty(((SendData)input).getCompressionType());
			}
		}).getOrElse(Boolean.FALSE);
	}
	
	/**
	 * Returns the first SendData, in depth-first order, whose outbound id equals the argument. An
	 * exception, such as one from a null argument, is logged and gives None.
	 */
	public Option<IWorkflowItem> getSendDataByOutboundId(String outboundId)
	{
		try
		{
			List itemList = getWfItemsByAction("SEND_DATA", getItemList());
	        for(Iterator itr = itemList.iterator();itr.hasNext();)
	        {
	        	IWorkflowItem sendDataWfItem = (IWorkflowItem) itr.next();
				if(outboundId.equals(((SendData)sendDataWfItem).getOutboundId()))
					return Some.of(sendDataWfItem);
	        }
		}
		catch(Exception ex)
		{
			Log.debug(getClass()," getSendDataByOutboundId(",ex);
		}
		return None.of();
	}

    /**
     * Finds the highest numeric id among the items, the SendData outbound template IDs, the
     * SendData child items and the error handler keys, and adds one. For example, items 3 and 7
     * with handler 12 give "13". With no numeric ids the result is "1", and if an exception is
     * logged it is "0".
     */
    public String discoverNextWorkflowId()
    {		
    	String strNewId = "0";
    	try
		{
    		int maxId = 0;
    		
    		List<WorkflowItem> items = getWorkFlowItemsList();
			if(items != null)
			{
				for(int i=0;i<items.size();i++)
				{
					WorkflowItem workflowItem = items.get(i);
					
					String wfItemId = workflowItem.getId();
					if(wfItemId != null && wfItemId.length() > 0 && TextUtil.isNumeric(wfItemId))
					{
						int thisId = Integer.parseInt(wfItemId);
						maxId = Math.max(thisId, maxId);
					}
					
					if(workflowItem instanceof SendData)
					{
						SendData sendData = (SendData)workflowItem;
						if (sendData.getOutboundTemplate() != null)
	                    {
                            OutboundTemplate ot = sendData.getOutboundTemplate();
                            String id = (String)ot.getAdapterAttributeMap().get("ID");

							if(id != null && id.length() > 0 && TextUtil.isNumeric(id))
							{
								int thisId = Integer.parseInt(id);
								maxId = Math.max(thisId, maxId);
							}
	                    }
						if(sendData.getItemList() != null && !sendData.getItemList().isEmpty())
						{
							List<WorkflowItem> sendDataItems = sendData.getWorkFlowItemsSequential();
							if(sendDataItems != null)
							{
								for(int ix=0;ix<sendDataItems.size();ix++)
								{
									WorkflowItem sendDataWfItem = sendDataItems.get(ix);
									
									String sendDataWfItemId = sendDataWfItem.getId();
									if(sendDataWfItemId != null && sendDataWfItemId.length() > 0 && TextUtil.isNumeric(sendDataWfItemId))
									{
										int thisId = Integer.parseInt(sendDataWfItemId);
										maxId = Math.max(thisId, maxId);
									}
								}
							}
						}
					}
				}
			}

			// findId of ErrorHandler
			HashMap errMap = getErrorHandlerMap();
			String id;
			Iterator it2 = errMap.keySet().iterator();
			while(it2.hasNext())
			{
				id = (String) it2.next();
				if(id != null && id.length() > 0 && TextUtil.isNumeric(id))
				{
					int thisId = Integer.parseInt(id);
					maxId = Math.max(thisId, maxId);
				}
			}
			
			strNewId = "" + ++maxId;
		}
    	catch(Exception ex)
    	{
    		Log.debug(getClass()," discoverNextWorkflowId(",ex);
    	}
    	return strNewId;
    }

    /**
     * Blocks until a SendData's cached worker groups have finished. The send-each-relation group
     * is keyed by outbound id, and the data-stream group, used when USE_CALL_WF_FOR_DATASTREAM is
     * TRUE, is keyed by item id. Each group is closed and removed from the session, so execute()
     * reads the SendData's status only after its workers are done.
     */
    private void waitOnSendDataWorkers(SendData sendDataWfItem)
    {
        /**
         * Check and process sendEachRelationWorkerGroup for outbound
         * group...
         */
    	if(sendDataWfItem.isSendEachRelation())
    	{
            try
            {
                if(wfSession.getCachedSendEachRelationWorker(sendDataWfItem.getOutboundId()) != null)
                {
                	WorkerGroup cachedSendEachRelationWorkerGroup = wfSession.getCachedSendEachRelationWorker(sendDataWfItem.getOutboundId());
					cachedSendEachRelationWorkerGroup.finishedAddingWork();
					cachedSendEachRelationWorkerGroup.waitUntilFinished();
					// **********************************************************
					try{if(cachedSendEachRelationWorkerGroup!=null)cachedSendEachRelationWorkerGroup.close();}catch(Exception e){
						Log.info(getClass(),"closeWorkerGroup() Exception:"+e.getMessage());}
					finally
					{
						cachedSendEachRelationWorkerGroup = null;
						wfSession.getSendEachRelationWorkers().remove(sendDataWfItem.getOutboundId());
					}
					// **********************************************************
                }
            }
            catch(Exception ex)
            {
                Log.error(getClass()," execute() "
            			+ " Error handling cachedSendEachRelationWorkerGroup. ", ex);
            }
    	}
        /**
         * WorkerGroup cleanup for DataStream support
         */
    	if(sendDataWfItem.getOutboundTemplate() != null)
        {
	        try
	        {
	        	if(sendDataWfItem.getOutboundTemplate().getAdapterAttributeMap() != null &&
	        		"TRUE".equals(sendDataWfItem.getOutboundTemplate().getAdapterAttributeMap().get("USE_CALL_WF_FOR_DATASTREAM")))
	        	{
	        		if (wfSession.getCachedDataStreamWorker(sendDataWfItem.getId()) != null)
	                {
	                	WorkerGroup cachedDataStreamWorkerGroup = wfSession.getCachedDataStreamWorker(sendDataWfItem.getId());
	                	cachedDataStreamWorkerGroup.finishedAddingWork();
	    				cachedDataStreamWorkerGroup.waitUntilFinished();
						try{if(cachedDataStreamWorkerGroup!=null)cachedDataStreamWorkerGroup.close();}catch(Exception e){
							Log.info(getClass(),"closeWorkerGroup() Exception:"+e.getMessage());}
						finally
						{
							cachedDataStreamWorkerGroup = null;
							wfSession.getDataStreamWorkers().remove(sendDataWfItem.getId());
						}
	                }
	        	}
	        }
	        catch(Exception ex)
	        {
	            Log.error(getClass()," execute() "
            			+ " Error handling cachedDataStreamWorkerGroup. ", ex);
	        }
        }
    }

   	/**
	 * Identifies whether any workflow item within the current workflow has a "hard" dependency
	 * on the named workflow...
	 * 
	 * @param origWorkflowWFGroup
	 * @param origWorkflowName
	 * @return
	 */
	public boolean hasDependency(String origWorkflowWFGroup, String origWorkflowName)
	{
		boolean isDependent = false;

		Multimap<String,IWorkflowItem> wfItems = getWorkFlowItemsFlat();
		
        // Checks each item in the flat map, and the first dependent item ends the loop. The
        // instanceof tests run in a fixed order, so an item is handled by the first type it
        // matches. Items of other types are not checked.
        for(IWorkflowItem item : wfItems.values())
        {
        	//check item scripts, translate maps, config values, query values, set tos, static vars
        	if(item instanceof VariableItem)
        	{
        		isDependent = ((VariableItem)item).isDependent(origWorkflowWFGroup,origWorkflowName);
        	}
        	else if(item instanceof Translate)
			{
			    isDependent = ((Translate)item).isDependent(origWorkflowWFGroup,origWorkflowName);
			}
        	else if(item instanceof GetData)
			{
			    isDependent = ((GetData)item).isDependent(origWorkflowWFGroup,origWorkflowName);
			}
			else if(item instanceof SendData)
			{
			    isDependent = ((SendData)item).isDependent(origWorkflowWFGroup,origWorkflowName);
			}
			else if(item instanceof ErrorHandler)
			{
			    isDependent = ((ErrorHandler)item).isDependent(origWorkflowWFGroup,origWorkflowName);
			}
			else if(item instanceof CallWorkflow)
			{
			    isDependent = ((CallWorkflow)item).isDependent(origWorkflowWFGroup,origWorkflowName);
			}
			else if(item instanceof CallPlugin)
			{
			    isDependent = ((CallPlugin)item).isDependent(origWorkflowWFGroup,origWorkflowName);
			}
			else if(item instanceof ItemList)
			{
			    isDependent = ((ItemList)item).isDependent(origWorkflowWFGroup,origWorkflowName);
			}
			
			if(isDependent){
				break;
			}
        }
		
		return isDependent;
	}  
	
	public boolean updateDependency(String origWorkflowWFGroup, String origWorkflowName, String newWorkflowWFGroup, String newWorkflowName)
	{
		boolean success = false;

		Multimap<String,IWorkflowItem> wfItems = getWorkFlowItemsFlat();
		
        // Updates every item of a listed type. The flag returned is whatever the last handled item
        // reported.
        for(IWorkflowItem item : wfItems.values())
        {
        	//check item scripts, translate maps, config values, query values, set tos, static vars
        	if(item instanceof VariableItem)
        	{
        		success = ((VariableItem)item).updateDependent(origWorkflowWFGroup,origWorkflowName,newWorkflowWFGroup,newWorkflowName);
        	}
        	else if(item instanceof Translate)
			{
			    success = ((Translate)item).updateDependent(origWorkflowWFGroup,origWorkflowName,newWorkflowWFGroup,newWorkflowName);
			}
        	else if(item instanceof GetData)
			{
			    success = ((GetData)item).updateDependent(origWorkflowWFGroup,origWorkflowName,newWorkflowWFGroup,newWorkflowName);
			}
			else if(item instanceof SendData)
			{
			    success = ((SendData)item).updateDependent(origWorkflowWFGroup,origWorkflowName,newWorkflowWFGroup,newWorkflowName);
			}
			else if(item instanceof ErrorHandler)
			{
			    success = ((ErrorHandler)item).updateDependent(origWorkflowWFGroup,origWorkflowName,newWorkflowWFGroup,newWorkflowName);
			}
			else if(item instanceof CallWorkflow)
			{
			    success = ((CallWorkflow)item).updateDependent(origWorkflowWFGroup,origWorkflowName,newWorkflowWFGroup,newWorkflowName);
			}
			else if(item instanceof CallPlugin)
			{
			    success = ((CallPlugin)item).updateDependent(origWorkflowWFGroup,origWorkflowName,newWorkflowWFGroup,newWorkflowName);
			}
			else if(item instanceof ItemList)
			{
			    success = ((ItemList)item).updateDependent(origWorkflowWFGroup,origWorkflowName,newWorkflowWFGroup,newWorkflowName);
			}
        }
		
		return success;
	}  
	
	/**
	 * Runs the check without the delete-mode rule about deleting GetData and FTP SendData.
	 */
	public boolean isExclusiveForwardOnlyNoArchive(String getDataId)
	{
		return isExclusiveForwardOnlyNoArchive(getDataId, false);
	}
	
	/**
	 * Attempts to identify Forward Only No Archive and Forward only and Check for Delay in Forwarding DPM configurations...
	 * 
	 * Rules:
	 * 1.  No messages are passed through intermediate format 
	 * - (e.g. checks all TRANSLATE to ensure none are mapped to getData ID)
	 * 2.  Incoming data was not archived 
	 * 3.  Destination(s) do not get saturated with duplicate incoming message(s)
	 * - (e.g. checks to ensure one and only one SendData Forward Only configured)
	 * 4.  Origin and Destination are ‘of a type’
	 * - (e.g. checks to ensure origin and destination are of type File and FTP)
	 * 5.  Encryption/decryption/zip/unzip are not used
	 * - (e.g. ensures, getData encryption/zip) not configured
	 * - (e.g. ensures, sendData encryption/compression/append) not configured
	 * 6.  Incoming object ID exists...
	 * 
	 * @param getDataId - String GetData Id 
	 * @param checkForDelete - also fails when the GetData deletes its file and the SendData is FTP
	 * @return boolean
	 */
	public boolean isExclusiveForwardOnlyNoArchive(String getDataId, boolean checkForDelete)
	{
		// Starts true, and each failed rule sets it false. The rule checks never set it back to
		// true.
		boolean isExclusiveForwardOnlyNoArchive = true;
		
		try
		{
			boolean isGetDataDelete = false;
			boolean isSendDataFTP = false;
			boolean foundGetDataForId = false;
			boolean foundSendDataMappedToGetDataId = false;
			
			// 0. Must have GetData ID
			if(getDataId == null || getDataId.isEmpty())
			{
				return false;
			}
			else
			{
				// 1.  No messages are passed through intermediate format
				// - (checks all TRANSLATE to ensure none are mapped to getData ID)
				List xlates = getWfItemsByAction("TRANSLATE", getItemList());
				Iterator itr = xlates.iterator();
				while(itr.hasNext())
				{
					Object obj = itr.next();
					if(obj instanceof Translate)
					{
						Translate xlate = (Translate) obj;
						if(getDataId.equals(xlate.getInboundId()))
						{
							// using intermediate format here - not True 
							isExclusiveForwardOnlyNoArchive = false;
						}
					}
				}

				// 2. Incoming data was not archived
				// 3. one and only one SendData Forward Only configured
				if(isExclusiveForwardOnlyNoArchive)
				{
					List sendDatas = getWfItemsByAction("SEND_DATA", getItemList());
					Iterator itr1 = sendDatas.iterator();
					
					SendData sendData;
					while(itr1.hasNext())
					{
						sendData = (SendData) itr1.next();
						if(getDataId.equals(sendData.getInboundId()))
						{
							// A second SendData fed by the same GetData fails rule 3 on its own.
							if(foundSendDataMappedToGetDataId)
							{
								isExclusiveForwardOnlyNoArchive = false;
							}
							else
							{
								foundSendDataMappedToGetDataId = true;
								
								// SendData check
								// (4)
								if((!isWfItemOfAdapterType(sendData, "FILE") && !isWfItemOfAdapterType(sendData, "FTP"))
								   // (3) 
								   || !"FORWARD_ONLY_DATA".equals(sendData.getSourceType())
								   // (2)
								   || sendData.archiveTransactionData()
								   // (5)
								   || wfItemUsesFeature(sendData, "ENCRYPTION_TYPE", wfSession, false)
								   // (5)
								   || wfItemUsesFeature(sendData, "APPEND_FILE", wfSession, true)
								   // (5)
								   || !Strings.isNullOrEmpty(sendData.getCompressionType())
								   )
								{
									// one of the fail cases found
									isExclusiveForwardOnlyNoArchive = false;
								}
							}
							
							// In delete mode, records whether any SendData fed by this GetData
							// uses FTP.
							if(checkForDelete && isWfItemOfAdapterType(sendData, "FTP"))
							{
								isSendDataFTP = true;
							}
						}
					}
				}
				
				// complete check
				if(isExclusiveForwardOnlyNoArchive)
				{
					List getDatas = getWfItemsByAction("GET_DATA", getItemList());
					Iterator itr1 = getDatas.iterator();
					
					GetData getData;
					while(itr1.hasNext())
					{
						getData = (GetData) itr1.next();
						if(getDataId.equals(getData.getId()))
						{
							foundGetDataForId = true;
							
							// GetData check
							// (4)
							if(!isWfItemOfAdapterType(getData, "FILE")
							   // (2)
							   || getData.archiveTransactionData()
							   // (5)
							   || wfItemUsesFeature(getData, "ENCRYPTION_TYPE", wfSession, false)
							   // (5)
							   || wfItemUsesFeature(getData, "ZIP", wfSession, false))
							{
								isExclusiveForwardOnlyNoArchive = false;
							}
							if(checkForDelete && !getData.isLeaveFile())
							{
								isGetDataDelete = true;
							}
						}
					}
				}
			}	// getDataId
			
			// Both the GetData and a SendData fed by it must have been found. In delete mode, a
			// GetData that removes its file feeding an FTP SendData also fails. Example that
			// passes: a FILE GetData with no archive and no Translate reading it, feeding one FILE
			// FORWARD_ONLY_DATA SendData without archive, encryption, append or compression.
			if(!foundGetDataForId || !foundSendDataMappedToGetDataId || (checkForDelete && isGetDataDelete && isSendDataFTP))
			{
				isExclusiveForwardOnlyNoArchive = false;
			}								
		}
		catch(Exception ex)
		{
			/*
			 * test fail-safe, leaves files in directory...
			 */
			isExclusiveForwardOnlyNoArchive = false;
			Log.error(getClass()," isExclusiveForwardOnlyNoArchive() error: ", ex);
		}
		return isExclusiveForwardOnlyNoArchive;
	}
	
	/**
	 * Compares ADAPTER_TYPE exactly, with case mattering, from the GetData attribute map or the
	 * SendData outbound template map. Other item types, or a missing key, give false.
	 */
	private boolean isWfItemOfAdapterType(IWorkflowItem wfItem, String typeOf)
	{
		boolean isTypeOf = false;
		
		try
		{
			if(wfItem != null && typeOf != null && !typeOf.isEmpty())
			{
				HashMap<String,Object> adapterAttribMap = null;
				if(wfItem instanceof GetData)
				{
					adapterAttribMap = ((GetData)wfItem).getAdapterAttribMap();
				}
				else if(wfItem instanceof SendData)
				{
					adapterAttribMap = ((SendData)wfItem).getOutboundTemplate().getAdapterAttributeMap();
				}
				if(adapterAttribMap != null && adapterAttribMap.containsKey("ADAPTER_TYPE"))
				{
					isTypeOf = typeOf.equals(((String)adapterAttribMap.get("ADAPTER_TYPE")));
				}
			}
		}
		catch(Exception ex)
		{
			/*
			 * test fail-safe, leaves files in directory...
			 */
			isTypeOf = false;
			Log.error(getClass()," isWfItemOfAdapterType() error: ", ex);
		}
		return isTypeOf;
	}
	
	/**
	 * Looks up the feature in the item's map first, then in the adapter's map, then in a
	 * FileAdapter's connection map. The text "null", and ENCRYPTION_TYPE "NONE", count as absent.
	 * With requireTrue, only TRUE counts, so APPEND_FILE "false" gives false. Without it, any
	 * non-empty value counts, so ENCRYPTION_TYPE "AES" gives true.
	 */
	private boolean wfItemUsesFeature(IWorkflowItem wfItem, String feature, WFSession wfSession, boolean requireTrue)
	{
		boolean hasFeature = false;
		
		try
		{
			if(wfItem != null && feature != null && !feature.isEmpty())
			{
				HashMap<String,Object> adapterAttribMap = null;
				if(wfItem instanceof GetData)
				{
					adapterAttribMap = ((GetData)wfItem).getAdapterAttribMap();
				}
				else if(wfItem instanceof SendData)
				{
					adapterAttribMap = ((SendData)wfItem).getOutboundTemplate().getAdapterAttributeMap();
				}
				
				if(adapterAttribMap != null)
				{
					String featureSetting = (String)adapterAttribMap.get(feature);

					// not in the item's map, look it up on the adapter
					if(featureSetting == null && wfItem instanceof GetData)
					{
						InboundTemplate inputTemplate = new InboundTemplate();
						inputTemplate.setAdapterAttributeMap(adapterAttribMap);

						// A temporary InboundTemplate built around the item's map is used only to
						// obtain the GetData's adapter.
						IAdapter iadapter = inputTemplate.getAdapter(wfSession, ((GetData)wfItem).getId(), ((GetData)wfItem).getAccountName() );
						featureSetting = (String)iadapter.getAdapterAttributeMap().get(feature);
						if(featureSetting == null && iadapter instanceof FileAdapter)
						{
							// A missing connection entry becomes an empty string, which counts as
							// unused.
							featureSetting = ""+GeneralUtil.getOrElse(((FileAdapter)iadapter).getConnAttribMap().get(feature), "");
						}
					}
					else if(featureSetting == null && wfItem instanceof SendData )
					{
						IAdapter iadapter = ((SendData)wfItem).getOutboundTemplate().getAdapterOrNull(wfSession, wfItem.getId());
						featureSetting = (String)iadapter.getAdapterAttributeMap().get(feature);
						if(featureSetting == null && iadapter instanceof FileAdapter)
						{
							featureSetting = ""+GeneralUtil.getOrElse(((FileAdapter)iadapter).getConnAttribMap().get(feature), "");
						}
					}
					
					if("null".equalsIgnoreCase(featureSetting)  || 
						(("ENCRYPTION_TYPE".equalsIgnoreCase(feature) && 
							"NONE".equalsIgnoreCase(featureSetting))))
					{
						featureSetting = null;
					}
					
					if(requireTrue && "TRUE".equalsIgnoreCase(featureSetting))
					{
						hasFeature = true;
					}
					else if(!requireTrue && !Strings.isNullOrEmpty(featureSetting))
					{
						hasFeature = true;
					}
				}
			}
		}
		catch(Exception ex)
		{
			/*
			 * test fail-safe, leaves files in directory...
			 */
			hasFeature = false;
			Log.error(getClass()," wfItemUsesFeature() error: ", ex);
		}
		return hasFeature;
	}

	public void setBlockedRunDueToFailover(boolean blockedRunDueToFailover) 
	{
		this.blockedRunDueToFailover = blockedRunDueToFailover;
	}
	
	public boolean isBlockedRunDueToFailover() 
	{
		return blockedRunDueToFailover;
	}
}
