/*
 * Runs workflow event consumers on a shared WorkerGroup built with a size argument of 5. The
 * shared instance is created on the first getInstance() call. Its constructor registers a JVM
 * shutdown hook that calls shutDown(). The constructor is public, so each extra instance gets its
 * own group and its own hook.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.threadqueue.WorkerGroup;
import com.norsalor.util.log.Log;

public class WorkflowEventsProcessor
{
    WorkerGroup workerGroup = null;

    public WorkflowEventsProcessor()
    {
        workerGroup = new WorkerGroup(5);

        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                shutDown();
            }
        });
    }

    /**
     * The JVM initializes the holder class lazily and only once, so the instance is built on first
     * use without explicit locking.
     */
    private static class Holder
    {
        public final static WorkflowEventsProcessor instance = new WorkflowEventsProcessor();
    }

    public static WorkflowEventsProcessor getInstance()
    {
        return Holder.instance;
    }

    /**
     * If adding the work fails, only the Throwable's message is logged and the caller is not told.
     */
    public void addToQueue(WorkflowEventConsumer work)
    {
        try
        {
            workerGroup.addWork(work);
        }
        catch (Throwable th)
        {
            Log.error(getClass(), th.getMessage());
        }
    }

    /**
     * First signals that no more work will come, then waits for queued work to finish, then closes
     * the group. The close step has its own try, so it still runs if waiting throws.
     */
    public void shutDown()
    {
        Log.info(getClass(), "shutDown()");

        // shutdown event processor worker group
        try
        {
            if (workerGroup != null)
            {
                workerGroup.finishedAddingWork();
                workerGroup.waitUntilFinished();
            }
        }
        catch (Throwable th)
        {
            Log.error(getClass(), th.getMessage());
        }

        try
        {
            if (workerGroup != null)
            {
                workerGroup.close();
            }
        }
        catch (Throwable th)
        {
            Log.error(getClass(), th.getMessage());
        }
    }
}
