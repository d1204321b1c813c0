package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Runs the workflow of a WorkflowKey for an ExecuteWorkflow: a fresh copy of the workflow for each
 * run, in the session given for the first run. Unless it runs only once, it runs again while the
 * first GetData reports more data; with a file adapter and more than one thread allowed, the
 * waiting files are spread over a worker group, one run per file.
 */
public class ExecuteWorkflowThread extends WorkerThread
{
	private static final long serialVersionUID = 1L;

	/**
	 * When true, the run stops after the first execution, even if the first GetData reports more
	 * data.
	 */
	private final boolean runOnce;
	/**
	 * Set only by the first executeWorkflow that enters the synchronized block. Later runs leave
	 * it unchanged, and it is not serialized.
	 */
	private transient Workflow firstWorkflow;
	private transient WorkerGroup workerGroup;

	public ExecuteWorkflowThread(ExecuteWorkflow execWorkflow, WorkflowKey key, WFSession session, boolean runOnce)
	{
		super(execWorkflow, key, session, new ArrayList<Workflow>());
		this.runOnce = runOnce;
	}

	public Workflow getFirstWorkflow() { return firstWorkflow; }
	public synchronized WorkerGroup getWorkerGroup() { return workerGroup; }

	/**
	 * Tells the group that no more work is coming, then closes it. Does nothing before runPerFile
	 * has created a group.
	 */
	public synchronized void closeWorkerGroup()
	{
		if (workerGroup != null)
		{
			workerGroup.finishedAddingWork();
			workerGroup.close();
		}
	}

	/** the workflow of the key, as loaded by the controller */
	private Workflow template()
	{
		WorkflowKey k = getWfKeyToRun();
		return BridgeGateController.getInstance().getWorkflowByName(k.getAccountName(), k.getWorkflowGroup(), k.getWorkflowName());
	}

	/** runs a copy of the workflow in the session; returns that copy, or null without a workflow */
	@Override
	public Workflow executeWorkflow(WFSession session)
	{
		Workflow t = template();
		if (t == null)
		{
			getStatus().add(LocalizedText.encodeKey("ERR_WF_NOT_FOUND") + " " + getWorkflowKey());
			return null;
		}
		if (session.getAccount() == null)
		{
			// the run's account, as the services set it on the sessions they start
			try { session.setAccount(com.norsalor.bridgegate.db.AdminPersister.getInstance().getAccountByName(getWfKeyToRun().getAccountName())); }
			catch (Exception e) { Log.warn(getClass(), "No account for " + getWorkflowKey() + ": " + e.getMessage()); }
		}
		// Each run works on its own clone of the template, so one run's item state does not carry
		// into the next. The workflow group is then set from the template.
		Workflow wf = (Workflow) t.clone();
		wf.setWfGroup(t.getWfGroup());
		session.setWorkflow(wf);
		wf.setWfSession(session);
		setWf(wf);
		synchronized (this)
		{
			if (firstWorkflow == null)
				firstWorkflow = wf;
		}
		wf.execute(session);
		// The session must hold a transaction by now. Otherwise this throws, and run() logs the
		// error and records it in the status.
		addTransaction(session.getTransaction().getTransactionId());
		getStatus().add(wf.getStatus());
		return wf;
	}

	@Override
	public void run()
	{
		setStartTime(System.currentTimeMillis());
		ExecuteWorkflow ew = getExecuteWorkflow();
		// A disabled ExecuteWorkflow returns before being marked as executing or getting a last
		// run time.
		if (ew != null && !ew.isEnabled())
			return;
		if (ew != null)
		{
			ew.setIsExecuting(true);
			ew.setLastRunTime(Calendar.getInstance());
		}
		try
		{
			Workflow wf = executeWorkflow(getInitialWFSession() != null ? getInitialWFSession() : new WFSession());
			// Stop after one run when there is no workflow, when runOnce is set, or when the
			// initial session asks to process only once.
			if (wf == null || runOnce || getInitialWFSession() != null && getInitialWFSession().isProcessOnlyOnceOverride())
				return;
			int threads = ew == null ? 1 : ew.getMaxConcurrentWorkflowThreads();
			// Files are spread over workers only with more than one thread and a file adapter
			// first. Otherwise runs follow one another, each in a new session, until there is no
			// more data or a stop is requested.
			if (threads > 1 && isFirstGetDataFileAdapter())
				runPerFile(wf, threads);
			else
				while (wf != null && hasMoreData(wf) && !wf.getWfSession().isStopAllWorkflowProcessingAction())
					wf = executeWorkflow(new WFSession());
		}
		catch (Throwable t)
		{
			Log.error(getClass(), "run() " + getWorkflowKey(), t);
			getStatus().add(String.valueOf(t.getMessage()));
		}
		finally
		{
			// Always cleared, also after an error, so the ExecuteWorkflow is never left marked as
			// executing.
			if (ew != null)
				ew.setIsExecuting(false);
		}
	}

	/** whether the first GetData of the run found data and its adapter has more waiting */
	private static boolean hasMoreData(Workflow wf)
	{
		GetData gd = wf.getFirstGetData();
		if (gd == null || !gd.dataFound())
			return false;
		com.norsalor.bridgegate.adapter.IAdapter a = gd.getAdapter(wf.getWfSession());
		return a != null && a.hasMoreData();
	}

	/** one run per waiting file of the first GetData, on a worker group of the threads given */
	private void runPerFile(Workflow wf, int threads) throws Exception
	{
		// Assumes the first GetData and its adapter exist. run() calls this only when
		// isFirstGetDataFileAdapter holds.
		List<FileProperties> files = wf.getFirstGetData().getAdapter(wf.getWfSession()).refreshFileList();
		if (files.isEmpty())
			return;
		fileListing.addAll(files);
		setPendingFileCount(files.size());
		setRunningWorkerGroup(true);
		synchronized (this)
		{
			workerGroup = new WorkerGroup(threads, getThreadName());
		}
		workerGroup.start();
		// At most one worker per file: 5 threads and 2 files give 2 workers.
		for (int i = 0; i < Math.min(threads, files.size()); i++)
			workerGroup.addWork(new WorkflowWorker(this));
		workerGroup.finishedAddingWork();
		workerGroup.waitUntilFinished();
		setRunningWorkerGroup(false);
	}
}
