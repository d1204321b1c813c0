package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;

import java.util.Calendar;

/**
 * Something that starts a workflow: identified by a WorkflowKey (account, group, containing
 * workflow and its own name), with its enabled state, concurrency and run state. Services and
 * the servlets that run workflows use it with ExecuteWorkflowThread.
 */
public class ExecuteWorkflow implements java.io.Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private WorkflowKey workflowKey = new WorkflowKey();
	private boolean enabled = true;
	private String description = "";
	private int maxConcurrentWorkflowThreads = 1;
	private boolean save = true;
	/**
	 * Volatile, as it is set and read from different threads without a lock.
	 */
	private volatile boolean executing = false;
	private Calendar lastRunTime;
	private String remainingCount = "0";
	/**
	 * Not serialized: null after deserialization, and getWorkerGroup makes a new group on demand.
	 */
	private transient WorkerGroup workerGroup;

	public WorkflowKey getKey() { return workflowKey; }
	public void setWorkflowKey(WorkflowKey k) { workflowKey = k; }
	public String getKeyString() { return workflowKey.getKeyString(); }
	public String getName() { return workflowKey.getName(); }
	public String getWFGroup() { return workflowKey.getWorkflowGroup(); }
	public void setWFGroup(String s) { workflowKey.setWorkflowGroup(s); }
	public String getAccountName() { return workflowKey.getAccountName(); }

	/** the workflow this runs; the key's workflow name when no containing workflow is set */
	public String getContainingWorkflow()
	{
		// With a containing workflow set, that name wins over the key's workflow name.
		return workflowKey.getContainingWorkflow() != null ? workflowKey.getContainingWorkflow() : workflowKey.getWorkflowName();
	}

	public void setContainingWorkflow(String s) { workflowKey.setContainingWorkflow(s); }

	/** the adapter type of the first GetData of the workflow this runs, null when unknown */
	public String getAdapterType()
	{
		try
		{
			Workflow wf = BridgeGateController.getInstance().getWorkflowByName(getAccountName(), getWFGroup(), getContainingWorkflow());
			return wf == null ? null : wf.getFirstAdapterType();
		}
		catch (Exception e)
		{
			// Any failure of the lookup reads as unknown, the same as no workflow.
			return null;
		}
	}

	public boolean isEnabled() { return enabled; }
	public Boolean getEnabled() { return enabled; }
	public void setEnabled(boolean b) { enabled = b; }
	/**
	 * null means disabled.
	 */
	public void setEnabled(Boolean b) { enabled = b != null && b; }
	public String getDescription() { return description; }
	public void setDescription(String s) { description = s; }
	public int getMaxConcurrentWorkflowThreads() { return maxConcurrentWorkflowThreads; }
	public void setMaxConcurrentWorkflowThreads(int n) { maxConcurrentWorkflowThreads = n; }
	public boolean isSave() { return save; }
	public void setSave(boolean b) { save = b; }
	public boolean isExecuting() { return executing; }
	public void setIsExecuting(boolean b) { executing = b; }
	public Calendar getLastRunTime() { return lastRunTime; }
	public void setLastRunTime(Calendar c) { lastRunTime = c; }
	public String getRemainingCount() { return remainingCount; }
	public void setRemainingCount(String s) { remainingCount = s; }

	/**
	 * The group is made, checked and closed under this object's lock, so two callers can't create
	 * two groups.
	 */
	public synchronized boolean hasWorkerGroup() { return workerGroup != null; }

	/** the group of threads running the workflow once per file, made with the concurrency */
	public synchronized WorkerGroup getWorkerGroup()
	{
		if (workerGroup == null)
			workerGroup = new WorkerGroup(Math.max(1, maxConcurrentWorkflowThreads), getKeyString());
		return workerGroup;
	}

	/** lets the running workers finish and drops the group */
	public synchronized void closeWorkerGroup()
	{
		if (workerGroup != null)
		{
			// Adding work ends before close; after this, getWorkerGroup makes a new group.
			workerGroup.finishedAddingWork();
			workerGroup.close();
		}
		workerGroup = null;
	}

	@Override
	public String toString() { return getKeyString(); }
}
