/*
 * Carries the state that one workflow run shares between its items and threads: the transaction,
 * the data streams read and written, each item's status container with its messages and variables,
 * the adapters and connections to close, and the stop and failure flags. Items are found by id or
 * name through the bound Workflow, and ids that name no item get a status container kept by the
 * session itself. Variable lookup tries the item's own variables, then ITEM.NAME, session-only,
 * misc and workflow variables, every container, and finally TRANS_ID and WORKFLOW_NAME;
 * expandWithSessionVars applies this to each %NAME% in a text. init binds the session to its
 * workflow before items run, mergeConcurrentWFSessionValues folds a parallel or called run back
 * in, and closeAllConnections releases files, connections and inbound adapters at the end.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.TestingSession;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.adapter.BridgeGateHTTPAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.db.LoggerThread;
import com.norsalor.bridgegate.domain.audit.EDIErrorContainer;
import com.norsalor.bridgegate.domain.audit.EDIFGrpInfo;
import com.norsalor.bridgegate.domain.audit.EDITSetInfo;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;
import com.norsalor.util.log.Log;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The state of one run of a workflow: its transaction, the data streams read and written by its
 * items, the items' variables and messages, the adapters to commit and the flags that stop it.
 * Session variables are referenced in texts as %NAME% or %ITEM_NAME.NAME%.
 */
public class WFSession implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Seeded with the clock once per class load; each new transaction takes the next value, so
	 * with seed T the first id is T+1.
	 */
	private static final AtomicLong TRANS_SEQ = new AtomicLong(System.currentTimeMillis());
	/**
	 * Matches % followed by one or more characters that are neither % nor whitespace, then a
	 * closing %. %ITEM.NAME% yields ITEM.NAME, while 100% and 50% is not matched because of the
	 * spaces.
	 */
	private static final Pattern VAR = Pattern.compile("%([^%\\s]+)%");

	public boolean isTestWorkflow = false;
	public boolean isRealTimeWorkflow = true;
	public boolean isTracingEnabled = false;
	public final AtomicLong reportableFieldCount = new AtomicLong();

	private transient Workflow workflow;
	private String workflowName;
	private transient Workflow parentCallWorkflow;
	private String parentTransactionId;
	private Transaction transaction;
	private Account account;
	private String encoding;
	private transient TestingSession testingSession;
	/**
	 * Only status starts true; the other flags declared here start false.
	 */
	private boolean testDBAccess, testTemplate, stopWorkflow, communicationFailure, processingFailure, status = true;
	private boolean killWorkflowFromWorkflowEvent, stopAllWorkflowProcessingAction, actvTxnStopAllWorkflowProcessing;
	private String stopAllWorkflowProcessingActionId, stopAllWorkflowProcessingActionTxnId, actvTxnStopAllWorkflowProcessingUser;
	private boolean processOnlyOnceOverride, logAdapterDetailsForBAM;
	private int highVolumeTransactionMax;
	private long validationErrorCount;
	private boolean translationErrorsFound;
	private StringBuffer tempMessage = new StringBuffer();
	private String lastOutboundId;
	private Date originalTransDate, archiveDate = new Date();
	private transient FileProperties fileNameOverride;
	private transient DataStream cwfDataStream, dataStreamOverride;
	private transient LoggerThread loggerThread;
	private transient BridgeGateHTTPAdapter bridgegateHttpAdapter;
	private transient EDIErrorContainer lastEdiErrorContainer;
	private transient EDIFGrpInfo lastFunctionalGroupInfo;
	/**
	 * Read through getCallWorkflowSequenceAndIncrement, which returns 0 on the first call.
	 */
	private final AtomicLong callWorkflowSequence = new AtomicLong();

	/**
	 * The maps and lists below are transient, so a deserialized session has them null. The
	 * concurrent ones also reject null keys and values, so the put helpers below skip nulls.
	 */
	private transient Map<String, String> miscHashMap = new ConcurrentHashMap<String, String>();
	private transient Map<String, Map<String, String>> delimiterSets = new ConcurrentHashMap<String, Map<String, String>>();
	private transient Map inboundDataStreamMap = new ConcurrentHashMap();
	private transient Map outboundDataStreamMap = new ConcurrentHashMap();
	private transient Map tmpOutboundFileNames = new ConcurrentHashMap();
	private transient Map tmpOutboundFileNamesHolder = new ConcurrentHashMap();
	private transient Map<String, String> outboundFileLocations = new ConcurrentHashMap<String, String>();
	private transient Map inboundAdapters = new ConcurrentHashMap();
	/**
	 * A synchronized LinkedHashMap, so adapters keep the order in which they were added.
	 */
	private transient Map adaptersToCommit = Collections.synchronizedMap(new LinkedHashMap());
	private transient Map syncAdapterMap = new ConcurrentHashMap();
	private transient Map syncOutLinkMap = new ConcurrentHashMap();
	private transient Map outboundMap = new ConcurrentHashMap();
	private transient Map errorHandlerMap = new ConcurrentHashMap();
	/**
	 * Session-only variables, stored as text.
	 */
	private transient Map<String, String> sessionOnlyMap = new ConcurrentHashMap<String, String>();
	/**
	 * Containers for ids that name no item of the workflow, created on demand by
	 * getStatusContainer.
	 */
	private transient Map<String, StatusContainer> statusContainers = new ConcurrentHashMap<String, StatusContainer>();
	private transient Map processedFiles = new ConcurrentHashMap();
	private transient List fileListing = Collections.synchronizedList(new ArrayList());
	private transient Map connections = new ConcurrentHashMap();
	private transient Map sendEachRelationMaxWFItemID = new ConcurrentHashMap();
	private transient Map<String, WorkerGroup> dataStreamWorkers = new ConcurrentHashMap<String, WorkerGroup>();
	private transient Map<String, WorkerGroup> sendEachRelationWorkers = new ConcurrentHashMap<String, WorkerGroup>();
	private transient Map<String, Object> runningPlugins = new ConcurrentHashMap<String, Object>();
	private transient Map pluginSessionData = new ConcurrentHashMap();
	private transient Map<String, RandomAccessFile> tempTranslateFiles = new ConcurrentHashMap<String, RandomAccessFile>();
	private transient Map<String, Map<String, Object>> outboundConditionMap = new ConcurrentHashMap<String, Map<String, Object>>();
	private transient List<String> fileListToDeleteEncryptionDecryption = Collections.synchronizedList(new ArrayList<String>());
	private transient List<String> fileListToDeleteExclusiveForwardOnlyNoArchive = Collections.synchronizedList(new ArrayList<String>());

	public WFSession()
	{
	}

	/** binds the session to the workflow it runs: its outbound templates and error handlers */
	public void init(Workflow wf)
	{
		workflow = wf;
		workflowName = wf.getName();
		// Copies the entries, so templates the workflow adds later are not seen.
		if (wf.getOutboundMap() != null)
			outboundMap.putAll(wf.getOutboundMap());
		for (Object o : wf.getWfItemsByAction("ERROR_HANDLER", wf.getItemList()))
		{
			ErrorHandler eh = (ErrorHandler) o;
			// Error handlers lacking a template or an outbound id are skipped; the rest are
			// registered under their outbound id.
			if (eh.getOutboundTemplate() != null && eh.getOutboundId() != null)
				errorHandlerMap.put(eh.getOutboundId(), eh.getOutboundTemplate());
		}
		// Without an account, the transaction, created here if needed, takes the account name of
		// the workflow's group.
		if (account == null && wf.getWfGroup() != null)
			getTransaction().setAccountName(wf.getWfGroup().getAccountName());
	}

	public Workflow getWorkflow() { return workflow; }
	public void setWorkflow(Workflow wf) { workflow = wf; if (wf != null) workflowName = wf.getName(); }
	/**
	 * Prefers the stored name, which outlives the transient workflow field across serialization.
	 */
	public String getWorkflowName() { return workflowName != null ? workflowName : (workflow != null ? workflow.getName() : null); }
	public void setWorkflowName(String s) { workflowName = s; }
	public Workflow getParentCallWorkflow() { return parentCallWorkflow; }
	public void setParentCallWorkflow(Workflow wf) { parentCallWorkflow = wf; }

	/** the first workflow of a chain of called workflows */
	public Workflow getTopParentCallWorkflow()
	{
		// Starts from the caller, or from the own workflow when there is none, and climbs while
		// each workflow's session names a different caller. Stopping at this session or at a
		// self-reference prevents an endless loop. With C called by B called by A, a call from C's
		// session returns A.
		Workflow wf = parentCallWorkflow == null ? workflow : parentCallWorkflow;
		while (wf != null && wf.getWfSession() != null && wf.getWfSession() != this && wf.getWfSession().getParentCallWorkflow() != null
				&& wf.getWfSession().getParentCallWorkflow() != wf)
			wf = wf.getWfSession().getParentCallWorkflow();
		return wf;
	}

	public String getParentTransactionId() { return parentTransactionId; }
	public void setParentTransactionId(String s) { parentTransactionId = s; }

	/** the transaction of this run, made with a new id on first use */
	public synchronized Transaction getTransaction()
	{
		if (transaction == null)
		{
			// Lazy and synchronized, so items on different threads share one transaction and one
			// id.
			transaction = new Transaction(String.valueOf(TRANS_SEQ.incrementAndGet()));
			// The account name is copied only if the account is known when the transaction is
			// created.
			if (account != null)
				transaction.setAccountName(account.getAccountName());
		}
		return transaction;
	}

	public synchronized void setTransaction(Transaction t) { transaction = t; }
	public Account getAccount() { return account; }
	public void setAccount(Account a) { account = a; }

	/** an account data value (account key) of the session's account */
	public String getAccountData(String key)
	{
		if (account == null)
			return null;
		// Returns the value of the first partner, in list order, that has one for the key; null
		// when no partner has one or there is no account.
		for (Object o : account.getTradingPartnerInfoList())
		{
			String v = ((com.norsalor.bridgegate.accountMgt.TradingPartnerInfo) o).getValueByKey(key);
			if (v != null)
				return v;
		}
		return null;
	}

	public String getEncoding() { return encoding; }
	public void setEncoding(String s) { encoding = s; }
	public TestingSession getTestingSession() { return testingSession; }
	public void setTestingSession(TestingSession t) { testingSession = t; }
	public boolean isTestWorkflow() { return isTestWorkflow; }
	public void setTestWorkflow(boolean b) { isTestWorkflow = b; }
	public boolean isTestDBAccess() { return testDBAccess; }
	public void setTestDBAccess(boolean b) { testDBAccess = b; }
	public boolean isTestTemplate() { return testTemplate; }
	public void setTestTemplate(boolean b) { testTemplate = b; }

	/** the item a test run of a single template reports on: the workflow's first item */
	public IWorkflowItem getTestWorkflowItem()
	{
		// Falls back to the workflow itself, or null without one, when it has no items.
		return workflow == null || workflow.getItemList().isEmpty() ? workflow : workflow.getItemList().get(0);
	}

	public boolean isStopWorkflow() { return stopWorkflow; }
	public void setStopWorkflow(boolean b) { stopWorkflow = b; }
	public boolean isCommunicationFailure() { return communicationFailure; }
	public void setCommunicationFailure(boolean b) { communicationFailure = b; }
	public boolean isProcessingFailure() { return processingFailure; }
	public void setProcessingFailure(boolean b) { processingFailure = b; }
	public boolean getStatus() { return status; }
	public void setStatus(boolean b) { status = b; }
	public boolean isKillWorkflowFromWorkflowEvent() { return killWorkflowFromWorkflowEvent; }
	public void setKillWorkflowFromWorkflowEvent(boolean b) { killWorkflowFromWorkflowEvent = b; }
	public boolean isStopAllWorkflowProcessingAction() { return stopAllWorkflowProcessingAction; }
	public void setStopAllWorkflowProcessingAction(boolean b) { stopAllWorkflowProcessingAction = b; }
	public String getStopAllWorkflowProcessingActionId() { return stopAllWorkflowProcessingActionId; }
	public void setStopAllWorkflowProcessingActionId(String s) { stopAllWorkflowProcessingActionId = s; }
	public String getStopAllWorkflowProcessingActionTxnId() { return stopAllWorkflowProcessingActionTxnId; }
	public void setStopAllWorkflowProcessingActionTxnId(String s) { stopAllWorkflowProcessingActionTxnId = s; }
	public boolean isActvTxnStopAllWorkflowProcessing() { return actvTxnStopAllWorkflowProcessing; }
	public void setActvTxnStopAllWorkflowProcessing(boolean b) { actvTxnStopAllWorkflowProcessing = b; }
	public String getActvTxnStopAllWorkflowProcessingUser() { return actvTxnStopAllWorkflowProcessingUser; }
	public void setActvTxnStopAllWorkflowProcessingUser(String s) { actvTxnStopAllWorkflowProcessingUser = s; }

	/** stops the run after the current item; false, as the action item reads true as failure */
	public boolean stopAllWorkflowProcessing()
	{
		stopAllWorkflowProcessingAction = true;
		// Records which transaction asked for the stop; getTransaction creates one if none exists
		// yet.
		stopAllWorkflowProcessingActionTxnId = getTransaction().getTransactionId();
		stopWorkflow = true;
		return false;
	}

	public boolean isProcessOnlyOnceOverride() { return processOnlyOnceOverride; }
	public void setProcessOnlyOnceOverride(boolean b) { processOnlyOnceOverride = b; }
	public boolean isLogAdapterDetailsForBAM() { return logAdapterDetailsForBAM; }
	public void setLogAdapterDetailsForBAM(boolean b) { logAdapterDetailsForBAM = b; }
	public int getHighVolumeTransactionMax() { return highVolumeTransactionMax; }
	public void setHighVolumeTransactionMax(int i) { highVolumeTransactionMax = i; }
	public long getValidationErrorCount() { return validationErrorCount; }
	/**
	 * Synchronized because the increment is a read-modify-write on a long.
	 */
	public synchronized void incrementValidationErrorCount() { validationErrorCount++; }
	public boolean isTranslationErrorsFound() { return translationErrorsFound; }
	public StringBuffer getTempMessage() { return tempMessage; }
	public void setTempMessage(StringBuffer sb) { tempMessage = sb; }
	public String getLastOutboundId() { return lastOutboundId; }
	public void setLastOutboundId(String s) { lastOutboundId = s; }
	public Date getOriginalTransDate() { return originalTransDate; }
	public void setOriginalTransDate(Date d) { originalTransDate = d; }

	/** the date archive folders of this run are named by: the original date when reprocessing */
	public Date getArchiveDate() { return originalTransDate != null ? originalTransDate : archiveDate; }

	/** a reprocessed run keeps its files under the archive date of the original run */
	public void changeTempFileLocations(Date original) { originalTransDate = original; }

	public FileProperties getFileNameOverride() { return fileNameOverride; }
	public void setFileNameOverride(FileProperties f) { fileNameOverride = f; }
	public DataStream getDataStreamOverride() { return dataStreamOverride; }
	public void setDataStreamOverride(DataStream ds) { dataStreamOverride = ds; }
	public DataStream getCWFDataStream() { return cwfDataStream; }
	public void setCWFDataStream(DataStream ds) { cwfDataStream = ds; }
	public BridgeGateHTTPAdapter getBridgegateHttpAdapter() { return bridgegateHttpAdapter; }
	public void setBridgegateHttpAdapter(BridgeGateHTTPAdapter a) { bridgegateHttpAdapter = a; }
	public EDIErrorContainer getLastEdiErrorContainer() { return lastEdiErrorContainer; }
	public void setLastEdiErrorContainer(EDIErrorContainer c) { lastEdiErrorContainer = c; }
	public void clearLastEdiErrorContainer() { lastEdiErrorContainer = null; }
	public EDIFGrpInfo getLastFunctionalGroupInfo() { return lastFunctionalGroupInfo; }
	public void setLastFunctionalGroupInfo(EDIFGrpInfo o) { lastFunctionalGroupInfo = o; }
	/** the HL7 delimiter sets met in this run (MSH1, MSH2, ...) */
	public Map<String, Map<String, String>> getDelimiterSets() { return delimiterSets; }
	public long getCallWorkflowSequenceAndIncrement() { return callWorkflowSequence.getAndIncrement(); }

	/** the key of an EDI transaction set within this run */
	public String createTSetInfoKey(WFSession session, EDITSetInfo info)
	{
		// Uses the session passed in, not this one, and the identity hash of the info object, so
		// the same object gives the same key, for example 1001_45678.
		return session.getTransaction().getTransactionId() + "_" + System.identityHashCode(info);
	}

	/** whether this run's items are logged: not for test runs nor for workflows that log nothing */
	public boolean logWorkflow()
	{
		// A session with no workflow bound is logged.
		return !isTestWorkflow && (workflow == null || workflow.getLoggingLevel() != Workflow.LOG_NONE);
	}

	public synchronized LoggerThread getLoggerThread()
	{
		// A missing or finished logger thread is replaced by a new one bound to this session.
		if (loggerThread == null || !loggerThread.isAlive())
		{
			loggerThread = LoggerThread.createInstance();
			loggerThread.setWFSession(this);
		}
		return loggerThread;
	}

	/**
	 * With create false it may return null.
	 */
	public synchronized LoggerThread getLoggerThread(boolean create) { return create ? getLoggerThread() : loggerThread; }
	public synchronized void setLoggerThread(LoggerThread lt) { loggerThread = lt; }

	public synchronized void closeLoggerThread()
	{
		// After closing, the field is cleared so the next getLoggerThread call creates a new
		// thread.
		if (loggerThread != null)
			loggerThread.close();
		loggerThread = null;
	}

	public Map<String, String> getMiscHashMap() { return miscHashMap; }
	public void putMiscHashMapValue(String k, String v) { if (k != null && v != null) miscHashMap.put(k, v); }
	public Map getInboundDataStreamMap() { return inboundDataStreamMap; }
	public Map getOutboundDataStreamMap() { return outboundDataStreamMap; }
	public void setOutboundDataStreamMap(Map m) { outboundDataStreamMap = m; }
	public Map getTmpOutboundFileNames() { return tmpOutboundFileNames; }
	public Map getTmpOutboundFileNamesHolder() { return tmpOutboundFileNamesHolder; }
	public Map getInboundAdapters() { return inboundAdapters; }
	public Map getAdaptersToCommit() { return adaptersToCommit; }
	public Map getSyncAdapterMap() { return syncAdapterMap; }
	public Map getSyncOutLinkMap() { return syncOutLinkMap; }
	public Map getOutboundMap() { return outboundMap; }
	public Map getErrorHandlerMap() { return errorHandlerMap; }
	public Map getProcessedFiles() { return processedFiles; }
	public void setProcessedFiles(Map m) { processedFiles = m; }
	public List getFileListing() { return fileListing; }
	public void setFileListing(List l) { fileListing = l; }
	public Map getConnections() { return connections; }
	public void setConnections(Map m) { connections = m; }
	public Map getSendEachRelationMaxWFItemID() { return sendEachRelationMaxWFItemID; }
	public Map<String, WorkerGroup> getDataStreamWorkers() { return dataStreamWorkers; }
	public WorkerGroup getCachedDataStreamWorker(String id) { return dataStreamWorkers.get(id); }
	public Map<String, WorkerGroup> getSendEachRelationWorkers() { return sendEachRelationWorkers; }
	public WorkerGroup getCachedSendEachRelationWorker(String id) { return sendEachRelationWorkers.get(id); }
	public List<String> getFileListToDeleteEncryptionDecryption() { return fileListToDeleteEncryptionDecryption; }
	public void addFileListToDeleteEncryptionDecryption(String f) { fileListToDeleteEncryptionDecryption.add(f); }
	public List<String> getFileListToDeleteExclusiveForwardOnlyNoArchive() { return fileListToDeleteExclusiveForwardOnlyNoArchive; }

	/** true when an outbound template of this run has the name given */
	public boolean hasOutboundByName(String name)
	{
		for (Object o : outboundMap.values())
			if (name != null && name.equals(((OutboundTemplate) o).getOutboundName()))
				return true;
		return false;
	}

	/** the outbound data streams made for an outbound template in this run, never null */
	@SuppressWarnings("unchecked")
	public List<DataStream> getTmpOutboundFileNameList(String outboundId)
	{
		// Locking the map makes the check and the put one step, so two threads asking for a new id
		// get the same list.
		synchronized (tmpOutboundFileNames)
		{
			List<DataStream> l = (List<DataStream>) tmpOutboundFileNames.get(outboundId);
			if (l == null)
			{
				l = new ArrayList<DataStream>();
				tmpOutboundFileNames.put(outboundId, l);
			}
			return l;
		}
	}

	/** the outbound data stream of the file name given, added to the template's list when new */
	public DataStream getTmpOutboundFileName(String fileName, String outboundId)
	{
		List<DataStream> l = getTmpOutboundFileNameList(outboundId);
		// The list's own lock covers both the search and the append. Files are compared by
		// absolute path, so a relative name is resolved against the working directory first.
		synchronized (l)
		{
			for (DataStream ds : l)
				if (ds.getFile() != null && ds.getFile().getAbsolutePath().equals(new java.io.File(fileName).getAbsolutePath()))
					return ds;
			DataStream ds = new DataStream(new java.io.File(fileName));
			l.add(ds);
			return ds;
		}
	}

	/** true when the file was made for an outbound template of this run */
	public boolean containsCreatedButUnusedTmpOutboundFileNameList(String path)
	{
		// Compared with the stored absolute paths exactly, so the path given must be absolute to
		// match.
		for (Object l : tmpOutboundFileNames.values())
			for (Object o : (List) l)
				if (((DataStream) o).getFile() != null && ((DataStream) o).getFile().getAbsolutePath().equals(path))
					return true;
		return false;
	}

	/**
	 * A null location removes the entry, so the file falls back to its plain name.
	 */
	public void setOutboundFileLocation(String fileName, String location) { if (location == null) outboundFileLocations.remove(fileName); else outboundFileLocations.put(fileName, location); }

	/** the properties of an outbound file written in this run */
	public FileProperties getOutboundFileProperties(String fileName)
	{
		String loc = outboundFileLocations.get(fileName);
		// With location /data/out and name a.edi, the result has name a.edi and path /data/out;
		// without a location, the name is split as given.
		java.io.File f = loc == null ? new java.io.File(fileName) : new java.io.File(loc, fileName);
		FileProperties fp = new FileProperties();
		fp.setFileName(f.getName());
		fp.setFilePath(f.getParent());
		return fp;
	}

	/** forgets a file this run had marked processed for an item, so a later run reads it again */
	public void removeFromProcessedFiles(FileProperties fp, String itemId)
	{
		// Removes the file from the item's collection when there is one, and also drops any
		// top-level entry keyed by the file itself.
		Object files = processedFiles.get(itemId);
		if (files instanceof java.util.Collection)
			((java.util.Collection) files).remove(fp);
		processedFiles.remove(fp);
	}

	public void addRunningPlugin(String key, Object plugin) { runningPlugins.put(key, plugin); }
	public void removeRunningPlugin(String key) { runningPlugins.remove(key); }
	public void addPluginSessionData(String key, ArrayList data) { pluginSessionData.put(key, data); }
	public Object getPluginSessionData(String key) { return pluginSessionData.get(key); }
	public void addTempTranslateRandomAccessFile(String key, RandomAccessFile f) { tempTranslateFiles.put(key, f); }
	public RandomAccessFile getTempTranslateRandomAccessFile(String key) { return tempTranslateFiles.get(key); }

	public void addToOutboundConditionMap(String wfItemId, String outboundId, String key, int value)
	{
		// One inner map per item and outbound pair, keyed by item id, underscore, outbound id. The
		// value is also mirrored as text among the outbound id's session variables.
		Map<String, Object> m = outboundConditionMap.get(wfItemId + "_" + outboundId);
		if (m == null)
			outboundConditionMap.put(wfItemId + "_" + outboundId, m = new ConcurrentHashMap<String, Object>());
		m.put(key, value);
		getStatusContainer(outboundId).getSessionVarMap().put(key, String.valueOf(value));
	}

	/** the item of this run's workflow with the id given, or the called workflow's item */
	public IWorkflowItem getWfItemById(String id)
	{
		if (workflow == null || id == null)
			return null;
		// The workflow's own id resolves to the workflow.
		if (id.equals(workflow.getId()))
			return workflow;
		return workflow.getWfItemById(id);
	}

	public IWorkflowItem getWfItemByName(String name)
	{
		return workflow == null ? null : workflow.getWfItemByName(name, workflow.getItemList());
	}

	/** the status container of an item; ids that name no item get a container of the session */
	public StatusContainer getStatusContainer(String id)
	{
		IWorkflowItem item = getWfItemById(id);
		if (item != null)
			return item.getStatusContainer();
		// A null id shares the container kept under the empty key.
		String key = id == null ? "" : id;
		StatusContainer sc = statusContainers.get(key);
		if (sc == null)
			statusContainers.put(key, sc = new StatusContainer(key, key));
		return sc;
	}

	public void appendStatusMessage(String msg, String itemId) { getStatusContainer(itemId).addStatusMessage(msg); }
	public void appendErrorMessage(String msg, String itemId) { getStatusContainer(itemId).addProcessingError(msg); }

	public void appendTranslationErrorMessage(String msg, String itemId)
	{
		// Set on any translation error, for whichever item it belongs to.
		translationErrorsFound = true;
		getStatusContainer(itemId).addTranslationError(msg);
	}

	public boolean isCommunicationErrorsFound()
	{
		if (communicationFailure)
			return true;
		// Looks at the session's own containers and at all containers of the workflow.
		for (StatusContainer sc : allStatusContainers())
			if (!sc.getCommunicationError().isEmpty())
				return true;
		return false;
	}

	/** how often a message starting with the text given was recorded as an error of the item */
	public int getErrorCountByItemId(String text, String itemId)
	{
		int n = 0;
		// Counts messages that contain the text anywhere; a null text counts all of them.
		for (String e : getStatusContainer(itemId).getProcessingErrorsIterable())
			if (text == null || e.contains(text))
				n++;
		return n;
	}

	private List<StatusContainer> allStatusContainers()
	{
		// A copy, so callers iterate over a snapshot.
		List<StatusContainer> l = new ArrayList<StatusContainer>(statusContainers.values());
		if (workflow != null)
			l.addAll(workflow.getAllStatusContainers());
		return l;
	}

	public void addWfItemVar(String itemId, String name, Object value)
	{
		// A null name or value is ignored.
		if (name != null && value != null)
			getStatusContainer(itemId).getWfItemVariables().put(name, value);
	}

	public Object getWfItemVar(String itemId, String name) { return getWfItemVar(itemId, name, null); }

	/**
	 * An item variable; for a Translate source with a field naming an outbound template, the
	 * translated output of that template.
	 */
	public Object getWfItemVar(String itemId, String name, Field field)
	{
		Object v = getStatusContainer(itemId).getWfItemVariable(name);
		// Only when the item has no variable of that name: returns the first stream recorded for
		// the outbound template whose name the field gives, if any.
		if (v == null && field != null && field.getOutboundName() != null)
			for (Object o : outboundMap.entrySet())
			{
				Map.Entry e = (Map.Entry) o;
				if (field.getOutboundName().equals(((OutboundTemplate) e.getValue()).getOutboundName()))
				{
					List l = (List) tmpOutboundFileNames.get(e.getKey());
					if (l != null && !l.isEmpty())
						return l.get(0);
				}
			}
		return v;
	}

	public void putSessionVar(String itemId, String name, Object value)
	{
		if (name != null && value != null)
			getStatusContainer(itemId).getSessionVarMap().put(name, String.valueOf(value));
	}

	public Map<String, String> getSessionVarMap(String itemId) { return getStatusContainer(itemId).getSessionVarMap(); }

	public Object getSessionVar(String itemId, String name) { return getSessionVar(itemId, name, false); }

	/** a session variable of the item, else (or with searchAll first) of any item or the session */
	public Object getSessionVar(String itemId, String name, boolean searchAll)
	{
		// An empty or null item id skips the item and goes straight to the session-wide lookup.
		// With an item id, the wider lookup runs only with searchAll, so getSessionVar for an item
		// lacking X returns null.
		Object v = (itemId == null || itemId.isEmpty()) ? null : lookupItemVar(getStatusContainer(itemId), name);
		if (v == null && (searchAll || itemId == null || itemId.isEmpty()))
			v = lookup(name);
		return v;
	}

	/** the first session variable whose name ends with the text given */
	public Object getSessionVarByEndsWith(String itemId, String suffix)
	{
		// Session variables are searched before item variables, each in its map's iteration order.
		for (Map.Entry<String, String> e : getSessionVarMap(itemId).entrySet())
			if (e.getKey().endsWith(suffix))
				return e.getValue();
		for (Object o : getStatusContainer(itemId).getWfItemVariables().entrySet())
			if (((String) ((Map.Entry) o).getKey()).endsWith(suffix))
				return ((Map.Entry) o).getValue();
		return null;
	}

	public void addSessionOnlyVariable(String name, Object value) { if (name != null && value != null) sessionOnlyMap.put(name, String.valueOf(value)); }
	public void addSessionOnlyVariables(Map<String, String> m) { for (Map.Entry<String, String> e : m.entrySet()) addSessionOnlyVariable(e.getKey(), e.getValue()); }
	public String getSessionOnlyVariable(String name) { return sessionOnlyMap.get(name); }
	public Map<String, String> getSessionOnlyMap() { return sessionOnlyMap; }

	/** the workflow variables (VariableItem values) of this run by name */
	public Map getWorkflowVariableMap()
	{
		// Built on every call; a later variable with the same name replaces an earlier one.
		Map m = new HashMap();
		if (workflow != null)
			for (Object o : workflow.getWfItemsByAction("VARIABLE_ITEM", workflow.getItemList()))
				for (Variable v : ((VariableItem) o).getVariableList())
					m.put(v.getName(), v);
		return m;
	}

	public Object getWfVariableValue(String name)
	{
		Variable v = (Variable) getWorkflowVariableMap().get(name);
		// Session-only values are used only when no workflow variable has that name; a variable
		// whose value is null gives null.
		return v == null ? sessionOnlyMap.get(name) : v.getValue();
	}

	/** a workflow variable of the top calling workflow, so called workflows share it */
	public Object getGlobalWfVariableValue(String name)
	{
		Workflow top = getTopParentCallWorkflow();
		// Without a calling chain, or without a session on the top workflow, this session answers.
		WFSession s = top == null || top.getWfSession() == null ? this : top.getWfSession();
		return s.getWfVariableValue(name);
	}

	private Object lookupItemVar(StatusContainer sc, String name)
	{
		Object v = sc.getWfItemVariable(name);
		// An item variable wins over a session variable of the same name.
		return v != null ? v : sc.getSessionVarMap().get(name);
	}

	/** NAME or ITEM.NAME (item by name or id), then session-only, misc and workflow variables */
	private Object lookup(String key)
	{
		// Splits at the last dot, so A.B.C looks for variable C on the item named A.B or with id
		// A.B; a leading dot does not count.
		int dot = key.lastIndexOf('.');
		if (dot > 0)
		{
			String itemKey = key.substring(0, dot);
			IWorkflowItem item = getWfItemByName(itemKey);
			if (item == null)
				item = getWfItemById(itemKey);
			if (item != null)
			{
				Object v = lookupItemVar(item.getStatusContainer(), key.substring(dot + 1));
				if (v != null)
					return v;
			}
		}
		// Also reached when the ITEM.NAME form finds nothing, now with the whole key, dot
		// included.
		if (sessionOnlyMap.get(key) != null)
			return sessionOnlyMap.get(key);
		if (miscHashMap.get(key) != null)
			return miscHashMap.get(key);
		Object v = getWfVariableValue(key);
		if (v != null)
			return v;
		for (StatusContainer sc : allStatusContainers())
			if ((v = lookupItemVar(sc, key)) != null)
				return v;
		// These two built-ins come last, so a variable named TRANS_ID or WORKFLOW_NAME takes
		// precedence.
		if ("TRANS_ID".equals(key))
			return getTransaction().getTransactionId();
		if ("WORKFLOW_NAME".equals(key))
			return getWorkflowName();
		return null;
	}

	public String expandWithSessionVars(String itemId, String text) { return expandWithSessionVars(itemId, text, false); }

	/**
	 * Replaces each %NAME% in the text by the session variable: the item's own first, then the
	 * rest of the session. Unknown names stay as written, or become empty with blankUnknown. A
	 * text without % that is the name of a session variable gives that variable's value.
	 */
	public String expandWithSessionVars(String itemId, String text, boolean blankUnknown)
	{
		if (text == null)
			return null;
		if (text.indexOf('%') < 0)
		{
			// A text without % is treated as a whole variable name, so ORDER_NO gives its value;
			// an empty text or an unknown name is returned unchanged.
			Object v = text.isEmpty() ? null : getSessionVar(itemId, text, true);
			return v == null ? text : String.valueOf(v);
		}
		// For Order %ORDER_NO% for %X% with ORDER_NO 42 and X unknown, the result is Order 42 for
		// %X%, or Order 42 for with blankUnknown. quoteReplacement keeps $ and backslash in values
		// literal.
		Matcher m = VAR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			Object v = getSessionVar(itemId, m.group(1), true);
			m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? String.valueOf(v) : blankUnknown ? "" : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Takes over what a concurrent or called run left in the other session: its item variables,
	 * session-only variables, output streams, adapters and failure flags. With back set the
	 * values flow from a called workflow back to its caller, errors included.
	 */
	public void mergeConcurrentWFSessionValues(WFSession other) { mergeConcurrentWFSessionValues(other, false); }

	public void mergeConcurrentWFSessionValues(WFSession other, boolean back)
	{
		// Merging with null or with itself does nothing.
		if (other == null || other == this)
			return;
		// Values from the other session overwrite those of the same name here.
		sessionOnlyMap.putAll(other.sessionOnlyMap);
		miscHashMap.putAll(other.miscHashMap);
		// Containers already present are kept; only ids new to this session are added, sharing the
		// other's objects.
		for (Map.Entry<String, StatusContainer> e : other.statusContainers.entrySet())
			if (!statusContainers.containsKey(e.getKey()))
				statusContainers.put(e.getKey(), e.getValue());
		if (encoding == null)
			encoding = other.encoding;
		if (account == null)
			account = other.account;
		// Flags are ORed, so a true on either side stays true.
		testDBAccess |= other.testDBAccess;
		isTracingEnabled |= other.isTracingEnabled;
		if (back)
		{
			// The other run's outbound streams go into the holder map, not into this run's own
			// map; an outbound id present in both keeps the other's list.
			tmpOutboundFileNamesHolder.putAll(other.tmpOutboundFileNames);
			communicationFailure |= other.communicationFailure;
			processingFailure |= other.processingFailure;
			translationErrorsFound |= other.translationErrorsFound;
			// Counts are summed, not replaced.
			validationErrorCount += other.validationErrorCount;
			fileListToDeleteEncryptionDecryption.addAll(other.fileListToDeleteEncryptionDecryption);
			stopAllWorkflowProcessingAction |= other.stopAllWorkflowProcessingAction;
			if (other.stopAllWorkflowProcessingActionTxnId != null)
				stopAllWorkflowProcessingActionTxnId = other.stopAllWorkflowProcessingActionTxnId;
		}
	}

	/** closes the connections the adapters of this run cached; false when all closed */
	public boolean closeAllCachedConnections()
	{
		boolean err = false;
		// Every cached connection is removed even when closing it fails; objects that are neither
		// IConnection nor AutoCloseable are just dropped. The result is true when any close
		// failed.
		for (Iterator itr = connections.values().iterator(); itr.hasNext();)
		{
			Object c = itr.next();
			try
			{
				if (c instanceof com.norsalor.bridgegate.connection.IConnection)
					((com.norsalor.bridgegate.connection.IConnection) c).disconnect();
				else if (c instanceof AutoCloseable)
					((AutoCloseable) c).close();
			}
			catch (Exception e)
			{
				err = true;
				Log.debug(getClass(), "closeAllCachedConnections() " + e.getMessage());
			}
			itr.remove();
		}
		return err;
	}

	public void closeCachedFTPConnections()
	{
		// Only FTP connections are disconnected and removed; the others stay cached.
		for (Iterator itr = connections.values().iterator(); itr.hasNext();)
		{
			Object c = itr.next();
			if (c instanceof com.norsalor.bridgegate.connection.FTPConnection)
			{
				try
				{
					((com.norsalor.bridgegate.connection.FTPConnection) c).disconnect();
				}
				catch (Exception e)
				{
					Log.debug(getClass(), "closeCachedFTPConnections() " + e.getMessage());
				}
				itr.remove();
			}
		}
	}

	/** ends the run's use of adapters and connections: the temp translate files and the cache */
	public void closeAllConnections()
	{
		// A file that fails to close is logged and the rest still close; the map is then emptied.
		for (RandomAccessFile f : tempTranslateFiles.values())
		{
			try
			{
				f.close();
			}
			catch (Exception e)
			{
				Log.debug(getClass(), "closeAllConnections() " + e.getMessage());
			}
		}
		tempTranslateFiles.clear();
		// Cached connections close after the temp files. Then each inbound adapter's data
		// collector is closed with true, or with false when a communication failure was recorded.
		closeAllCachedConnections();
		for (Object a : inboundAdapters.values())
			((IAdapter) a).closeDataCollector(!communicationFailure);
	}
}
