/*
 * Holds the state shared by every workflow step: configuration flags read from an attribute map, a
 * run status, timing, status messages, adapter commit and rollback, and a tree of child items.
 * Status queries walk the child tree recursively and rank statuses by a fixed priority list, so a
 * group reports its most severe child status, with errors from a lazily created status container
 * folded in. The owning workflow is found by walking parent links, falling back to the session,
 * and the derived workflow id and key depend on it. The base execute only attaches the session and
 * marks the item executed; clone deep-copies the child tree and clears per-run state.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ItemStats;
import com.norsalor.bridgegate.TransactionComInfo;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of every step of a workflow: identity, status, timing, messages, conditions and the child
 * items of container steps. Subclasses do the work in execute.
 */
public class WorkflowItem implements IWorkflowItem, java.io.Serializable, Cloneable
{
	/**
	 * The session field is transient, so after deserialization it is null and the lookups that use
	 * it fall back to their no-session results until setWfSession is called again.
	 */
	private static final long serialVersionUID = 1L;

	/** status order, lowest priority first: the overall status of a group is the highest present */
	private static final List<String> PRIORITY = Arrays.asList(STATUS_NOT_EXECUTED, STATUS_DISABLED, STATUS_COMPLETE,
			STATUS_SUCCESS_NO_DATA, STATUS_SUCCESS, STATUS_RESOLVED, STATUS_REMOVED_FROM_QUEUE, STATUS_QUEUED_FOR_REPROCESS,
			STATUS_QUEUED, STATUS_PROCESSING, STATUS_PAUSED, STATUS_BREAKPOINT, STATUS_STOPPED, STATUS_USER_CANCELLED,
			STATUS_CONCURRENCY_EXCEEDED, STATUS_VALIDATION_ERRORS, STATUS_TRANSLATION_ERRORS, STATUS_ERROR_INPROGRESS, STATUS_ERROR);

	protected String id = "";
	protected String name = "";
	protected String action = "";
	protected String type = "";
	protected String comments = "";
	protected String status = STATUS_NOT_EXECUTED;
	/**
	 * Null means no explicit id; getTransactionId then falls back to the session's transaction.
	 */
	protected String transId;
	/**
	 * Null until set; getWorkflowId derives a value on each call while it stays null.
	 */
	protected String workflowId;
	protected String visualLocation = "";
	protected String visualLink = "";
	protected boolean enabled = true;
	protected boolean executed = false;
	protected boolean complete = false;
	protected boolean concurrent = false;
	protected boolean guarantyDelivery = false;
	protected boolean logWfItemDetails = false;
	protected boolean archiveTransaction = true;
	protected boolean reprocessingIncomplete = false;
	protected boolean reprocessingQueued = false;
	protected boolean bypassIncompleteWorkflowManager = false;
	protected long beginTime = 0;
	protected long endTime = 0;
	protected long recordSize = 0;
	protected IWorkflowItem parentItem;
	protected transient WFSession wfSession;
	/**
	 * Child items of container steps; recursive status, error, reset and clone logic all descend
	 * through this list.
	 */
	protected ArrayList<IWorkflowItem> itemList = new ArrayList<IWorkflowItem>();
	/**
	 * Elements are cast to Condition in evaluateConditions, so only Condition objects may be
	 * added.
	 */
	protected ArrayList conditionList = new ArrayList();
	protected ArrayList condTemplateList = new ArrayList();
	protected ArrayList errorConditions = new ArrayList();
	protected ArrayList<TransactionComInfo> transComInfos = new ArrayList<TransactionComInfo>();
	/**
	 * The raw attribute map from setAttribs; getTemplateAttribs overlays the current field values
	 * on a copy of it.
	 */
	protected HashMap attribs = new HashMap();
	protected StatusContainer statusContainer;
	protected boolean breakPoint = false;
	protected String parentWorkflowId;
	protected String identifier;
	protected ArrayList<String> fileNames = new ArrayList<String>();
	protected ArrayList<String> finalFileNames = new ArrayList<String>();
	/**
	 * Keyed by statistic name; LinkedHashMap keeps the lines of getItemStatsList in first-recorded
	 * order.
	 */
	protected Map<String, ItemStats> itemStats = new java.util.LinkedHashMap<String, ItemStats>();

	public WorkflowItem()
	{
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getComments() { return comments; }
	public void setComments(String comments) { this.comments = comments; }
	public String getVisualLocation() { return visualLocation; }
	public void setVisualLocation(String s) { visualLocation = s; }
	public String getVisualLink() { return visualLink; }
	public void setVisualLink(String s) { visualLink = s; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public boolean isExecuted() { return executed; }
	public void setExecuted(boolean executed) { this.executed = executed; }
	public boolean isComplete() { return complete; }
	public void setComplete(boolean complete) { this.complete = complete; }
	public boolean isConcurrent() { return concurrent; }
	public void setConcurrent(boolean concurrent) { this.concurrent = concurrent; }
	public boolean isGuarantyDelivery() { return guarantyDelivery; }
	public void setGuarantyDelivery(boolean b) { guarantyDelivery = b; }
	public boolean isLogWfItemDetails() { return logWfItemDetails; }
	public void setLogWfItemDetails(boolean b) { logWfItemDetails = b; }
	public boolean archiveTransactionData() { return archiveTransaction; }
	public void setArchiveTransactionData(boolean b) { archiveTransaction = b; }
	public boolean isReprocessingIncomplete() { return reprocessingIncomplete; }
	public void setReprocessingIncomplete(boolean b) { reprocessingIncomplete = b; }
	public boolean isReprocessingQueued() { return reprocessingQueued; }
	public void setReprocessingQueued(boolean b) { reprocessingQueued = b; }
	public boolean isBypassIncompleteWorkflowManager() { return bypassIncompleteWorkflowManager; }
	public void setBypassIncompleteWorkflowManager(boolean b) { bypassIncompleteWorkflowManager = b; }
	/** the id set on this item, else the id of its session's transaction */
	public String getTransactionId()
	{
		// Only an unset transId falls back to the session; an explicitly set id always wins, even
		// if the session's transaction differs.
		if (transId == null && wfSession != null && wfSession.getTransaction() != null)
			return wfSession.getTransaction().getTransactionId();
		return transId;
	}
	public void setTransactionId(String transId) { this.transId = transId; }
	public long getRecordSize() { return recordSize; }
	public void setRecordSize(long l) { recordSize = l; }
	public IWorkflowItem getParentItem() { return parentItem; }
	public void setParentItem(IWorkflowItem parentItem) { this.parentItem = parentItem; }
	public WFSession getWfSession() { return wfSession; }
	public void setWfSession(WFSession wfSession) { this.wfSession = wfSession; }
	public ArrayList<IWorkflowItem> getItemList() { return itemList; }
	public void setItemList(ArrayList itemList) { this.itemList = itemList; }
	public ArrayList getConditionList() { return conditionList; }
	public ArrayList getCondTemplateList() { return condTemplateList; }
	public ArrayList getErrorConditions() { return errorConditions; }
	/**
	 * Returns a fresh empty list each call; adding to it changes nothing on the item.
	 */
	public ArrayList getFileList() { return new ArrayList(); }
	public int getFilesRemaining() { return 0; }

	/** the workflow id of an item is the owning workflow's id joined to the item id */
	public String getWorkflowId()
	{
		if (workflowId != null)
			return workflowId;
		// Derived on every call while the field is null; for example an item with id "7" in
		// workflow "W1" yields "W1_7", and the workflow itself or an item with no workflow yields
		// just its own id.
		Workflow wf = getWorkflow();
		return (wf == null || wf == this) ? id : wf.getId() + "_" + id;
	}

	public void setWorkflowId(String workflowId) { this.workflowId = workflowId; }

	/** the workflow that holds this item, from the parent chain or the session */
	public Workflow getWorkflow()
	{
		if (this instanceof Workflow)
			return (Workflow) this;
		IWorkflowItem p = parentItem;
		// Climbs parent links until a Workflow is met; the session is consulted only when no
		// ancestor is a Workflow.
		while (p != null && !(p instanceof Workflow))
			p = p.getParentItem();
		if (p != null)
			return (Workflow) p;
		return wfSession != null ? wfSession.getWorkflow() : null;
	}

	public String getAccountName()
	{
		Workflow wf = getWorkflow();
		return (wf == null || wf.getWfGroup() == null) ? null : wf.getWfGroup().getAccountName();
	}

	public String getWorkflowGroupName()
	{
		Workflow wf = getWorkflow();
		return (wf == null || wf.getWfGroup() == null) ? null : wf.getWfGroup().getName();
	}

	public String getWfKey()
	{
		Workflow wf = getWorkflow();
		// Items delegate to their workflow's key, so every item of a workflow shares it; a null
		// account or group name appears as the text "null" in the key, e.g. "null/null/Orders".
		return (wf == null || wf == this) ? getAccountName() + "/" + getWorkflowGroupName() + "/" + name : wf.getWfKey();
	}

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }

	/**
	 * Sets the status on the given item, not on this one.
	 */
	public void setStatus(IWorkflowItem item, String status) { item.setStatus(status); }

	public String getStatusAsString() { return getStatusAsString(status); }

	public static String getStatusAsString(String status)
	{
		return status == null ? "" : LocalizedText.getLocalizedString(status);
	}

	public static String getStatusImagePath16(String status) { return statusImage(status, "16"); }

	public static String getStatusImagePath32(String status) { return statusImage(status, "32"); }

	private static String statusImage(String status, String size)
	{
		try
		{
			// Looks up a public static field of ImageUtil by name, e.g. status "ERROR" and size
			// "16" give STATUS_ERROR_16.
			return (String) ImageUtil.class.getField("STATUS_" + status + "_" + size).get(null);
		}
		catch (Exception e)
		{
			// Any failure of the lookup, such as no field with that name, falls back to the
			// unknown-status image of the requested size.
			return "16".equals(size) ? ImageUtil.STATUS_UNKNOWN_16 : ImageUtil.STATUS_UNKNOWN_32;
		}
	}

	public String getImagePath16() { return getStatusImagePath16(status); }
	/**
	 * Both variants reuse the 16-pixel status image.
	 */
	public String getImagePath24x16() { return getImagePath16(); }
	public String getWithDescrImagePath16() { return getImagePath16(); }
	public String getImagePath32() { return getStatusImagePath32(status); }

	/** the higher of two statuses by PRIORITY; unknown statuses rank lowest */
	public static String higherStatus(String a, String b)
	{
		if (a == null) return b;
		if (b == null) return a;
		// indexOf returns -1 for a status not in PRIORITY, so it loses to any listed one; on equal
		// rank the first argument is kept.
		return PRIORITY.indexOf(b) > PRIORITY.indexOf(a) ? b : a;
	}

	/**
	 * Returns null for an empty list, since the fold starts from null and higherStatus(null, s)
	 * returns s.
	 */
	public String filterHighestPriorityStatus(List<String> statuses)
	{
		String result = null;
		for (String s : statuses)
			result = higherStatus(result, s);
		return result;
	}

	/**
	 * The item's own status raised by its child items'. A successful item whose children had
	 * errors reports the children's error status.
	 */
	public String getHighestPriorityStatus()
	{
		String result = status;
		for (IWorkflowItem item : itemList)
		{
			// Recurses through WorkflowItem children so a grandchild's error reaches the top;
			// other implementations contribute only their own status.
			String s = item instanceof WorkflowItem ? ((WorkflowItem) item).getHighestPriorityStatus() : item.getStatus();
			// Children that never ran or are disabled are skipped, so they cannot lower or raise
			// the group's status.
			if (!STATUS_NOT_EXECUTED.equals(s) && !STATUS_DISABLED.equals(s))
				result = higherStatus(result, s);
		}
		// Container errors are folded in only when the result ranks below ERROR and is not the
		// PROCESSING constant itself, so a running item is not reported as failed mid-run.
		if (getStatusContainer().hasErrors() && PRIORITY.indexOf(result) < PRIORITY.indexOf(STATUS_ERROR) && STATUS_PROCESSING != result)
		{
			// Example: own status SUCCESS with one translation error gives TRANSLATION_ERRORS;
			// adding a validation error raises it to VALIDATION_ERRORS, which ranks higher.
			if (!getStatusContainer().getTranslationError().isEmpty())
				result = higherStatus(result, STATUS_TRANSLATION_ERRORS);
			if (!getStatusContainer().getValidationErrors().isEmpty())
				result = higherStatus(result, STATUS_VALIDATION_ERRORS);
			// Processing or communication errors override the translation and validation results
			// outright, giving ERROR.
			if (getStatusContainer().hasProcessingErrors() || !getStatusContainer().getCommunicationError().isEmpty())
				result = STATUS_ERROR;
		}
		return result;
	}

	public boolean hasErrors()
	{
		// True on the first error found, checking this item's container and status before
		// descending depth first into WorkflowItem children.
		if (getStatusContainer().hasErrors() || STATUS_ERROR.equals(status))
			return true;
		for (IWorkflowItem item : itemList)
			if (item instanceof WorkflowItem && ((WorkflowItem) item).hasErrors())
				return true;
		return false;
	}

	public StatusContainer getStatusContainer()
	{
		// Created on first use with the id and name current at that moment, so id and name should
		// be set before any status message is added.
		if (statusContainer == null)
			statusContainer = new StatusContainer(id, name);
		return statusContainer;
	}

	public void setStatusContainer(StatusContainer sc) { statusContainer = sc; }

	public void appendStatusMessage(String msg)
	{
		getStatusContainer().addStatusMessage(msg);
	}

	public void appendStatusMessages(List msgs)
	{
		if (msgs != null)
			for (Object o : msgs)
				appendStatusMessage(String.valueOf(o));
	}

	public void appendErrorMessage(String msg)
	{
		getStatusContainer().addProcessingError(msg);
	}

	public void appendErrorMessage(Exception e)
	{
		// BridgeGateException instances go to the container as exceptions; any other exception
		// becomes text, using toString when it has no message.
		if (e instanceof BridgeGateException)
			getStatusContainer().addProcessingError(e);
		else
			appendErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	public ArrayList getStatusMessages() { return getStatusContainer().getStatusMessages(); }
	public ArrayList<String> getErrorMessages() { return getStatusContainer().getProcessingError(); }
	public ArrayList getTranslationErrorMessages() { return getStatusContainer().getTranslationError(); }
	public ArrayList getValidationErrorMessages() { return getStatusContainer().getValidationErrors(); }

	public String getStatusMessagesFormatted(String separator)
	{
		StringBuilder sb = new StringBuilder();
		for (String s : getStatusContainer().getStatusMessagesIterable())
			sb.append(sb.length() > 0 ? separator : "").append(s);
		return sb.toString();
	}

	/**
	 * Holds only the explicitly set id; unlike getTransactionId there is no session fallback, so
	 * the list may be empty.
	 */
	public ArrayList<String> getTransactionIds()
	{
		ArrayList<String> list = new ArrayList<String>();
		if (transId != null)
			list.add(transId);
		return list;
	}

	/** merges the statistics of a repeated action (by name) into the item's */
	public synchronized void setItemStats(ItemStats is)
	{
		// Stats with the same name are merged into the first object stored; later ItemStats
		// objects are folded in, not kept.
		ItemStats old = itemStats.get(is.getName());
		if (old == null)
			itemStats.put(is.getName(), is);
		else
			old.updateStats(is);
	}

	/** one line per recorded statistic, appended to the item's messages when it ends */
	public synchronized ArrayList getItemStatsList()
	{
		// Synchronized with setItemStats so the map is not changed while it is read.
		ArrayList list = new ArrayList();
		for (ItemStats is : itemStats.values())
			list.add(is.getName() + ": " + is.getTotalItemCount() + " / " + is.getAvgItemTime() + " ms (min " + is.getMinItemTime()
					+ ", max " + is.getMaxItemTime() + ")");
		return list;
	}

	/** all items below this one, depth first, else branches after their lists */
	public ArrayList<WorkflowItem> getWorkFlowItemsSequential()
	{
		ArrayList<WorkflowItem> list = new ArrayList<WorkflowItem>();
		addSequential(itemList, list);
		return list;
	}

	private static void addSequential(List<IWorkflowItem> items, ArrayList<WorkflowItem> list)
	{
		for (IWorkflowItem i : items)
		{
			// Every descendant is cast to WorkflowItem, so a child of any other IWorkflowItem type
			// throws ClassCastException here.
			list.add((WorkflowItem) i);
			addSequential(i.getItemList(), list);
			// Order example: for items A (children A1, A2, else item E with child E1) and B, the
			// list is A, A1, A2, E, E1, B.
			if (i instanceof ItemList && ((ItemList) i).getElseItem() != null)
			{
				list.add(((ItemList) i).getElseItem());
				addSequential(((ItemList) i).getElseItemList(), list);
			}
		}
	}

	public ArrayList<WorkflowItem> getWorkFlowItemsList() { return getWorkFlowItemsSequential(); }

	public List<CallWorkflow> getAllCallWorkflowItems()
	{
		List<CallWorkflow> list = new ArrayList<CallWorkflow>();
		for (WorkflowItem i : getWorkFlowItemsSequential())
			if (i instanceof CallWorkflow)
				list.add((CallWorkflow) i);
		return list;
	}

	public String getInboundName() { return name; }
	public String getParentWorkflowId() { return parentWorkflowId; }
	public void setParentWorkflowId(String s) { parentWorkflowId = s; }
	public String getIdentifier() { return identifier; }
	public void setIdentifier(String s) { identifier = s; }
	public void addFileName(String f) { fileNames.add(f); }
	public ArrayList<String> getFileNames() { return fileNames; }
	public void addFinalFileName(String f) { finalFileNames.add(f); }
	public ArrayList<String> getFinalFileNames() { return finalFileNames; }
	/**
	 * A missing attribute becomes the text "null" and so reads as false; only a value of "true" in
	 * any case enables it.
	 */
	public boolean isUseFileBasedProc() { return "TRUE".equalsIgnoreCase(String.valueOf(attribs.get("USE_FILE_BASED_PROC"))); }
	public boolean isBreakPoint() { return breakPoint; }
	public void setBreakPoint(boolean b) { breakPoint = b; }

	/** takes the breakpoints of the items of the other workflow that have the same ids */
	public void updateBreakPoints(Workflow other)
	{
		Map<String, Boolean> bp = new HashMap<String, Boolean>();
		// Built from the other workflow first; if ids repeat there, the last item visited sets the
		// flag for that id.
		for (WorkflowItem i : other.getWorkFlowItemsSequential())
			bp.put(i.getId(), i.isBreakPoint());
		for (WorkflowItem i : getWorkFlowItemsSequential())
			if (bp.containsKey(i.getId()))
				i.setBreakPoint(bp.get(i.getId()));
	}

	/**
	 * Resets the end time so an item that is rerun reports a live elapsed time instead of the
	 * previous run's end.
	 */
	public void beginWorkFlowTime() { beginTime = System.currentTimeMillis(); endTime = 0; }
	public void endWorkFlowTime() { endTime = System.currentTimeMillis(); }
	public long getBeginWorkFlowTime() { return beginTime; }
	public void setBeginWorkFlowTime(long l) { beginTime = l; }
	public long getEndWorkFlowTime() { return endTime; }
	public void setEndWorkFlowTime(long l) { endTime = l; }

	/** the end time, or with whileRunning the current time while the item has not ended */
	public long getEndWorkFlowTime(boolean whileRunning)
	{
		return (endTime == 0 && whileRunning) ? System.currentTimeMillis() : endTime;
	}

	public long getWorkFlowElapseTime()
	{
		// Zero when the item never began; while running it grows with the clock, e.g. begun at
		// 1000 and checked at 1500 without an end gives 500.
		return beginTime == 0 ? 0 : getEndWorkFlowTime(true) - beginTime;
	}

	public void addTransComInfo(TransactionComInfo tci) { transComInfos.add(tci); }

	public TransactionComInfo addTransactionComInfo(HashMap attribs, String direction)
	{
		// Uses getTransactionId, so the session's transaction id is taken when none is set on the
		// item.
		TransactionComInfo tci = new TransactionComInfo(getTransactionId(), direction, attribs);
		transComInfos.add(tci);
		return tci;
	}

	public ArrayList<TransactionComInfo> getTransComInfos() { return transComInfos; }

	public TransactionComInfo getCurrentTransComInfo()
	{
		// The last element added counts as current; null when nothing has been recorded.
		return transComInfos.isEmpty() ? null : transComInfos.get(transComInfos.size() - 1);
	}

	/** the latest communication of the type (IN or OUT) */
	public TransactionComInfo getTransComInfoByType(String type)
	{
		// Searches newest first; a null type matches any entry, returning the same as
		// getCurrentTransComInfo.
		for (int i = transComInfos.size() - 1; i >= 0; i--)
			if (type == null || type.equals(transComInfos.get(i).getType()))
				return transComInfos.get(i);
		return null;
	}

	/** the item variables recorded in the session for this item */
	public Map getWorkflowItemMap()
	{
		// Without a session a new empty map is returned on each call, so changes to it are lost.
		return wfSession == null ? new HashMap() : getStatusContainer().getWfItemVariables();
	}

	/**
	 * All conditions of the item must pass; an item without conditions runs. Messages of the
	 * conditions go to the session's temp message.
	 */
	public boolean evaluateConditions(WFSession session)
	{
		for (Object o : conditionList)
		{
			// The session is attached to each condition before compare; the loop stops at the
			// first failing condition, so later conditions are not evaluated.
			Condition c = (Condition) o;
			c.setWfSession(session);
			if (!c.compare(session, id))
				return false;
		}
		return true;
	}

	public boolean performedAction()
	{
		// True only for an executed item whose status shows it did something; SUCCESS_NO_DATA
		// counts as not having acted.
		return executed && !STATUS_NOT_EXECUTED.equals(status) && !STATUS_SUCCESS_NO_DATA.equals(status) && !STATUS_DISABLED.equals(status);
	}

	public WFSession execute(WFSession session)
	{
		setWfSession(session);
		setExecuted(true);
		return session;
	}

	/** rolls back the adapter of this item; true on failure */
	public boolean executeRollback()
	{
		IAdapter a = getItemAdapter();
		// Also reports failure when no adapter of this item is registered in the session.
		return a == null || !a.rollback();
	}

	/** commits the adapter of this item; true on failure */
	public boolean executeCommit()
	{
		IAdapter a = getItemAdapter();
		// As with rollback, a missing adapter or session counts as a failed commit.
		return a == null || !a.commit();
	}

	/** the adapter this item registered with the session, if any */
	protected IAdapter getItemAdapter()
	{
		if (wfSession == null)
			return null;
		for (Object o : wfSession.getAdaptersToCommit().values())
			if (((IAdapter) o).getWorkFlowItem() == this)
				return (IAdapter) o;
		return null;
	}

	public boolean isReprocessingIncompleteWithArchiveOff(WorkflowItem item)
	{
		Workflow wf = getWorkflow();
		// The item argument is only checked for null; the flags come from the workflow that owns
		// this item.
		return item != null && wf != null && wf.isReprocessingIncomplete() && !wf.archiveTransactionData();
	}

	public boolean queuedNotGuarantyDelivery(IWorkflowItem item)
	{
		// The reprocessing flag is this item's, while the status and delivery flag come from the
		// given item.
		return isReprocessingQueued() && STATUS_QUEUED.equals(item.getStatus()) && !item.isGuarantyDelivery();
	}

	public boolean isReprocessingQueuedAndHasQueuedChild(Workflow wf, IWorkflowItem item)
	{
		// Returns false immediately unless the workflow reprocesses queued items; otherwise
		// searches the whole subtree depth first for a QUEUED descendant.
		if (!wf.isReprocessingQueued())
			return false;
		for (IWorkflowItem child : item.getItemList())
			if (STATUS_QUEUED.equals(child.getStatus()) || isReprocessingQueuedAndHasQueuedChild(wf, child))
				return true;
		return false;
	}

	public boolean isBlockFinalizeActionDueToReprocessingIncompleteWithArchiveOff(IWorkflowItem item)
	{
		// Blocks finalizing only for a WorkflowItem without guaranteed delivery that is not
		// queued, in a workflow reprocessing incomplete runs with archiving off.
		return item instanceof WorkflowItem && isReprocessingIncompleteWithArchiveOff((WorkflowItem) item)
				&& !item.isGuarantyDelivery() && !STATUS_QUEUED.equals(item.getStatus()) && !isReprocessingQueued();
	}

	/** items still processing or queued are set to error, with the message given */
	public void setStatusToErrorForProcessingOrQueue() { setStatusToErrorForProcessingOrQueue(null, true); }

	/**
	 * Queued items are included in both shorter overloads; the no-argument form passes a null
	 * message, so no error text is added.
	 */
	public void setStatusToErrorForProcessingOrQueue(String msg) { setStatusToErrorForProcessingOrQueue(msg, true); }

	public void setStatusToErrorForProcessingOrQueue(String msg, boolean includeQueued)
	{
		if (STATUS_PROCESSING.equals(status) || (includeQueued && STATUS_QUEUED.equals(status)))
		{
			// The status field is written directly rather than through setStatus, so subclass
			// overrides of setStatus are not called here.
			status = STATUS_ERROR;
			if (msg != null)
				appendErrorMessage(msg);
		}
		// Children are visited whether or not this item's status changed, so a completed parent
		// still resets running descendants.
		for (IWorkflowItem item : itemList)
			if (item instanceof WorkflowItem)
				((WorkflowItem) item).setStatusToErrorForProcessingOrQueue(msg, includeQueued);
	}

	public void setStatusToProcessingForQueuedForReprocessing(boolean deep)
	{
		// Only QUEUED_FOR_REPROCESS is moved to PROCESSING; other statuses are left alone.
		if (STATUS_QUEUED_FOR_REPROCESS.equals(status))
			status = STATUS_PROCESSING;
		if (deep)
			for (IWorkflowItem item : itemList)
				if (item instanceof WorkflowItem)
					((WorkflowItem) item).setStatusToProcessingForQueuedForReprocessing(true);
	}

	public String getNameAndType() { return LocalizedText.getLocalizedString(type) + ": " + name; }

	public ArrayList getSessionVarNames(String id) { return new ArrayList(); }

	public String getCoreSessionVarName(String varName) { return varName; }

	public String getLocalizedSessionVarName(String varName) { return varName; }

	/** the attributes shared by all items; missing flags keep their defaults */
	public void setAttribs(HashMap attribMap)
	{
		// Keeps the caller's map itself, not a copy, so later changes to that map show in
		// getTemplateAttribs.
		attribs = attribMap;
		if (attribMap.get("ID") != null) setId((String) attribMap.get("ID"));
		if (attribMap.get("NAME") != null) setName((String) attribMap.get("NAME"));
		if (attribMap.get("VLOC") != null) setVisualLocation((String) attribMap.get("VLOC"));
		if (attribMap.get("VLINK") != null) setVisualLink((String) attribMap.get("VLINK"));
		// ENABLED defaults to true unless it is exactly "false" in any case, while the other flags
		// default to false unless "true"; values must be Strings or the cast fails.
		enabled = !"FALSE".equalsIgnoreCase((String) attribMap.get("ENABLED"));
		concurrent = "TRUE".equalsIgnoreCase((String) attribMap.get("CONCURRENT"));
		guarantyDelivery = "TRUE".equalsIgnoreCase((String) attribMap.get("GUARANTY_DELIVERY"));
		logWfItemDetails = "TRUE".equalsIgnoreCase((String) attribMap.get("LOG_WFITEM_DETAILS"));
		// ARCHIVE_TRANSACTION_FILES changes the flag only when present, so a missing key keeps the
		// current value.
		if (attribMap.get("ARCHIVE_TRANSACTION_FILES") != null)
			archiveTransaction = !"FALSE".equalsIgnoreCase((String) attribMap.get("ARCHIVE_TRANSACTION_FILES"));
	}

	public HashMap getTemplateAttribs()
	{
		// Current field values overwrite the stored attributes, so a setter called after
		// setAttribs shows up here and round-trips through setAttribs.
		HashMap map = new HashMap(attribs);
		map.put("ID", id);
		map.put("NAME", name);
		map.put("ACTION", action);
		map.put("ENABLED", enabled ? "TRUE" : "FALSE");
		map.put("VLOC", visualLocation);
		map.put("VLINK", visualLink);
		map.put("CONCURRENT", concurrent ? "TRUE" : "FALSE");
		map.put("GUARANTY_DELIVERY", guarantyDelivery ? "TRUE" : "FALSE");
		map.put("LOG_WFITEM_DETAILS", logWfItemDetails ? "TRUE" : "FALSE");
		map.put("ARCHIVE_TRANSACTION_FILES", archiveTransaction ? "TRUE" : "FALSE");
		return map;
	}

	/** true when an attribute of the item names the workflow group/name given */
	public boolean isDependent(String wfGroup, String wfName)
	{
		// A substring test: a reference "G/W" also matches a value containing "G/W2"; null
		// arguments become the text "null".
		String ref = wfGroup + "/" + wfName;
		for (Object v : getTemplateAttribs().values())
			if (v instanceof String && ((String) v).contains(ref))
				return true;
		return wfName != null && wfName.equals(attribs.get("WF_NAME")) && wfGroup != null && wfGroup.equals(attribs.get("WF_GROUP"));
	}

	/** renames the references to a workflow in the item's attributes; true when one changed */
	public boolean updateDependent(String wfGroup, String wfName, String newGroup, String newName)
	{
		if (!isDependent(wfGroup, wfName))
			return false;
		HashMap map = getTemplateAttribs();
		// Every string attribute gets the plain text replacement, e.g. "G/W" becomes "N/V" in
		// every value that contains it.
		for (Iterator itr = map.entrySet().iterator(); itr.hasNext();)
		{
			Map.Entry e = (Map.Entry) itr.next();
			if (e.getValue() instanceof String)
				e.setValue(((String) e.getValue()).replace(wfGroup + "/" + wfName, newGroup + "/" + newName));
		}
		// WF_NAME and WF_GROUP are stored separately and hold no "G/W" pair, so the replacement
		// loop leaves them and they are renamed here.
		if (wfName.equals(map.get("WF_NAME")) && wfGroup.equals(map.get("WF_GROUP")))
		{
			map.put("WF_NAME", newName);
			map.put("WF_GROUP", newGroup);
		}
		// Reapplies the whole map, so ID, NAME and every flag are reset from it along with the
		// renamed references.
		setAttribs(map);
		return true;
	}

	@Override
	public Object clone()
	{
		try
		{
			WorkflowItem copy = (WorkflowItem) super.clone();
			// super.clone shares the child list, so a new list is built with cloned children whose
			// parent is reset to the copy.
			copy.itemList = new ArrayList<IWorkflowItem>();
			for (IWorkflowItem item : itemList)
			{
				IWorkflowItem c = (IWorkflowItem) item.clone();
				c.setParentItem(copy);
				copy.itemList.add(c);
			}
			// Condition lists are new lists holding the same condition objects, so conditions
			// themselves are shared with the original.
			copy.conditionList = new ArrayList(conditionList);
			copy.condTemplateList = new ArrayList(condTemplateList);
			copy.errorConditions = new ArrayList(errorConditions);
			// Per-run data is cleared so the copy starts without the original's messages, files
			// and statistics; status, times and session are kept from super.clone.
			copy.transComInfos = new ArrayList<TransactionComInfo>();
			copy.attribs = new HashMap(attribs);
			// Null makes the copy build its own container on first use, with its own id and name.
			copy.statusContainer = null;
			copy.fileNames = new ArrayList<String>();
			copy.finalFileNames = new ArrayList<String>();
			copy.itemStats = new java.util.LinkedHashMap<String, ItemStats>();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot occur while the class implements Cloneable; wrapped as an unchecked exception
			// so clone needs no throws clause.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		// Returns only the name, which defaults to the empty string.
		return name;
	}
}
