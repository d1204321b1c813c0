/*
 * Defines an abstract Runnable base for a worker that runs one workflow key on its own thread.
 * start() builds a Thread named after the worker, records it, and starts it; join() and
 * forceDestroy() act on that recorded thread. Subclasses supply run() and executeWorkflow(). Other
 * threads feed and drain a queue of file listings and a list of transaction strings, each guarded
 * by its own lock. Because most state is transient, only keyName, wfKeyToRun, threadName,
 * runningWorkerGroup, pendingFileCount, useWorkerGroupFirst and startTime survive Java
 * serialization; the other fields come back null.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.adapter.FileAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class WorkerThread
    implements Runnable, Serializable
{
    private static final long serialVersionUID = 1L;

    private transient ExecuteWorkflow executeWorkflow;
    private final String keyName;
    private final WorkflowKey wfKeyToRun;
    private final transient WFSession initialWFSession;
    private transient Workflow wf = new Workflow();

    private final String threadName;
    /**
     * Written by start() before the thread begins; volatile so join() and forceDestroy() on other
     * threads see it.
     */
    private transient volatile Thread threadRunningMe;
    private boolean runningWorkerGroup;

    protected transient ConcurrentLinkedQueue<FileProperties> fileListing = new ConcurrentLinkedQueue<>();
    /**
     * Reported by getPendingFileCount() only while runningWorkerGroup is false; otherwise the live
     * queue size is used.
     */
    private int pendingFileCount;

    protected boolean useWorkerGroupFirst = false;

    /**
     * Stays -1 until setStartTime is called.
     */
    private volatile long startTime = -1;

    // The status property is accessed from several threads, so its accessors are synchronized.
    private transient ArrayList<String> status = new ArrayList<>(1);

    private transient List<String> listOfTransactions = new ArrayList<>(1);

    /**
     * The first argument must be an ExecuteWorkflow or the cast throws ClassCastException. The
     * thread name uses Class.toString(), so for key "acct/grp/wf" it reads "class <fully qualified
     * name>-acct/grp/wf". wf is not set here; it keeps the empty Workflow from its initializer
     * until setWf is called.
     */
    public WorkerThread(final Object _execWorkflow, final WorkflowKey workflowKeyToRun, final WFSession initialSession,
            final List<Workflow> workflowList)
    {
        this.keyName = ((ExecuteWorkflow)_execWorkflow).getKeyString();
        this.threadName = _execWorkflow.getClass() + "-" + this.keyName;
        this.executeWorkflow = ((ExecuteWorkflow)_execWorkflow);
        this.wfKeyToRun = workflowKeyToRun;
        this.initialWFSession = initialSession;
    }

    public abstract Workflow executeWorkflow(WFSession initialSession);

    @Override
    public abstract void run();

    public WFSession getInitialWFSession()
    {
        return this.initialWFSession;
    }

    public String getKeyName()
    {
        return this.keyName;
    }

    /**
     * Returns the head of the queue, or null when it is empty. The isEmpty check and the remove
     * happen under both this object's lock and the queue's lock, so two callers cannot both pass
     * the check for the last entry.
     */
    public synchronized FileProperties getNextFileListing()
    {
        synchronized (this.fileListing)
        {
            if (!this.fileListing.isEmpty())
            {
                return this.fileListing.remove();
            }
            return null;
        }
    }

    /**
     * With runningWorkerGroup true, the count is the number of listings still queued. Otherwise it
     * is the value last given to setPendingFileCount.
     */
    public synchronized int getPendingFileCount()
    {
        if (this.runningWorkerGroup)
            return this.fileListing.size();
        return this.pendingFileCount;
    }

    public boolean isRunningWorkerGroup()
    {
        return this.runningWorkerGroup;
    }

    public synchronized void setPendingFileCount(int _pendingFileCount)
    {
        this.pendingFileCount = _pendingFileCount;
    }

    public void setRunningWorkerGroup(boolean _runningWorkerGroup)
    {
        this.runningWorkerGroup = _runningWorkerGroup;
    }

    public String getThreadName()
    {
        return this.threadName;
    }

    /**
     * Unlike addTransaction, this adds every element of the list, null entries included.
     */
    public void addAllTransactions(ArrayList<String> newTransactions)
    {
        synchronized (this.listOfTransactions)
        {
            this.listOfTransactions.addAll(newTransactions);
        }
    }

    public void addTransaction(String newTransaction)
    {
        synchronized (this.listOfTransactions)
        {
            if (newTransaction != null)
            {
                this.listOfTransactions.add(newTransaction);
            }
        }
    }

    /**
     * The unmodifiable view is backed by the live list, so later additions show through it.
     */
    public List<String> getTransactions()
    {
        return Collections.unmodifiableList(this.listOfTransactions);
    }

    public WorkflowKey getWfKeyToRun()
    {
        return wfKeyToRun;
    }

    public String getWorkflowKey()
    {
        return wfKeyToRun.keyString;
    }

    /**
     * Thread.stop makes the target thread throw ThreadDeath. Any Throwable raised here is logged
     * as a warning and not rethrown. If the worker was never started, this only logs.
     */
    public void forceDestroy()
    {
        try
        {
            Log.info(this.getClass(), "forceDestroy() " + (getThreadRunningMe() != null ? getThreadRunningMe().getName() : ""));
            if (getThreadRunningMe() != null)
            {
                getThreadRunningMe().stop();
            }
        }
        catch (Throwable t)
        {
            Log.warn(getClass(), "forceDestroy() Exception:", t);
        }
    }

    /**
     * Returns at once if start() has not been called.
     */
    public void join() throws InterruptedException
    {
        if (threadRunningMe != null)
            threadRunningMe.join();
    }

    public void start()
    {
        // A worker can only be started once; a second start is rejected.
        if (getThreadRunningMe() != null)
        {
            throw new IllegalThreadStateException();
        }

        // Runs this object's run() on a new thread named by getThreadName().
        Thread threadToStart = new Thread(this, getThreadName());
        this.setThreadRunningMe(threadToStart);
        threadToStart.start();
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long _startTime)
    {
        startTime = _startTime;
    }

    public Thread getThreadRunningMe()
    {
        return threadRunningMe;
    }

    public void setThreadRunningMe(Thread _threadRunningMe)
    {
        this.threadRunningMe = _threadRunningMe;
    }

    public Workflow getWf()
    {
        return wf;
    }

    public void setWf(Workflow _wokflow)
    {
        wf = _wokflow;
    }

    /**
     * Compares the adapter type of the workflow's first GetData item with the type reported by a
     * new FileAdapter. Returns false when there is no workflow, no GetData item, no adapter, or
     * any exception along the way.
     */
    public boolean isFirstGetDataFileAdapter()
    {
        boolean firstGetDataIsFileAdapter = false;

        try
        {
            if (getWf() != null)
            {
                GetData gd = getWf().getFirstGetData();
                IAdapter iapter = null;

                if (gd != null)
                {
                    iapter = gd.getAdapter(wf.getWfSession());

                    if (iapter != null && new FileAdapter().getAdapterType().equals(iapter.getAdapterType()))
                    {
                        firstGetDataIsFileAdapter = true;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // eat the error and return false
            firstGetDataIsFileAdapter = false;
            Log.debug(getClass(), " isFirstGetDataFileAdapter() exception:", ex);
        }

        return firstGetDataIsFileAdapter;
    }

    /**
     * Returns the stored list itself, so the lock covers only reading and swapping the reference,
     * not changes made to the list afterwards.
     */
    public synchronized ArrayList<String> getStatus()
    {
        return status;
    }

    public synchronized void setStatus(final ArrayList<String> _status)
    {
        this.status = _status;
    }

    /**
     * @return the executeWorkflow
     */
    public ExecuteWorkflow getExecuteWorkflow()
    {
        return executeWorkflow;
    }
}
