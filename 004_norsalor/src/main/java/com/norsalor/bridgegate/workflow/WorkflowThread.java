/*
 * Runs one workflow item against a workflow session as a queued unit of work. execute() checks the
 * item's conditions and records status messages. When the conditions pass, it saves the item and
 * then runs it. Then, whatever happened, it ends timing, releases the thread count, reports to any
 * testing session, saves the item again, and closes the session's logger thread. setWfItem must be
 * called before execute(); every path, including the outer catches, uses wfItem.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.TestingSession;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.events.TestingEvent;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.util.log.Log;

public class WorkflowThread
    implements IWorker
{
    private IWorkflowItem wfItem = null;
    private WFSession wfSession = null;
    private boolean wfItemExecute = false;
    private String workflowKey = null;

    /**
     * The session and its workflow must be non-null, because the workflow key is read here.
     */
    public WorkflowThread(WFSession sess)
    {
        wfSession = sess;
        setWfKey(wfSession.getWorkflow().getWfKey());
    }

    /**
     * True once the execute branch is entered, that is, when the conditions passed or the item is
     * a GetData. It stays true even if the item was disabled or later threw.
     */
    public boolean didWFItemExecute()
    {
        return wfItemExecute;
    }

    @Override
    public void execute()
    {
        try
        {
            try
            {
                // Paired with deleteThreadCount in the finally block.
                SystemManager.addThreadCount();
                wfItem.beginWorkFlowTime();
                wfItem.setTransactionId(wfSession.getTransaction().getTransactionId());
                // A fresh buffer so that only messages written during this run's condition check
                // and execution are appended below.
                wfSession.setTempMessage(new StringBuffer());

                // Before an error handler runs, the workflow's worker group is told that no more
                // work is coming and is waited on, so the handler starts only after that queued
                // work finishes.
                if (wfItem instanceof ErrorHandler && wfSession.getWorkflow().hasWorkerGroup())
                {
                    wfSession.getWorkflow().getWorkerGroup().finishedAddingWork();
                    wfSession.getWorkflow().getWorkerGroup().waitUntilFinished();
                }

                // Evaluate any conditions assigned, if false, do not execute work item
                if (!(wfItem instanceof GetData) && !wfItem.evaluateConditions(wfSession))
                {
                    // The "not executed" marker is appended only if the item's messages don't
                    // already contain it. The item is then marked complete even though it did not
                    // run.
                    if (wfItem.getStatusMessagesFormatted("").indexOf(LocalizedText.encodeKey("MSG_WFITEM_NOT_EXECUTED")) == -1)
                    {
                        wfItem.appendStatusMessage(LocalizedText.encodeKey("MSG_WFITEM_NOT_EXECUTED") + " (" + wfItem.getName() + ")");
                    }

                    if (wfSession.getTempMessage().length() > 0)
                    {
                        wfItem.appendStatusMessage(LocalizedText.encodeKey("ERR_COND_RET_FALSE_FOR_") + wfItem.getName() + " " + wfSession.getTempMessage().toString());
                    }

                    wfItem.setStatus(IWorkflowStatus.STATUS_COMPLETE);
                }
                else
                {
                    wfItemExecute = true;

                    if (wfItem.getStatusMessagesFormatted("").indexOf(LocalizedText.encodeKey("MSG_WFITEM_EXECUTED")) == -1)
                    {
                        wfItem.appendStatusMessage(LocalizedText.encodeKey("MSG_WFITEM_EXECUTED") + " (" + wfItem.getName() + ")");
                    }

                    if (wfSession.getTempMessage().length() > 0)
                    {
                        wfItem.appendStatusMessage(wfSession.getTempMessage().toString());
                    }

                    // Queued items are not saved here. An empty, null or not-executed status
                    // becomes processing first, so the saved record shows the item as in progress.
                    if (!IWorkflowStatus.STATUS_QUEUED.equals(wfItem.getStatus()))
                    {
                        if (wfItem.getStatus() == null || wfItem.getStatus().length() < 1 || IWorkflowStatus.STATUS_NOT_EXECUTED.equals(wfItem.getStatus()))
                        {
                            wfItem.setStatus(IWorkflowStatus.STATUS_PROCESSING);
                        }

                        WorkFlowPersister.getInstance().saveWorkFlowItem(wfItem);
                    }

                    // The status is set to complete before execute(), so the item's own execute
                    // can replace it; a concurrency-exceeded status is left as it is.
                    if (!IWorkflowStatus.STATUS_CONCURRENCY_EXCEEDED.equals(wfItem.getStatus()))
                    {
                        wfItem.setStatus(IWorkflowStatus.STATUS_COMPLETE);
                    }

                    // A disabled item still counts as executed and is saved in the finally block
                    // with a skipped message.
                    if (!wfItem.isEnabled())
                    {
                        wfItem.appendStatusMessage(LocalizedText.encodeKey("WF_ITEM_SKIPPED"));
                    }
                    else
                    {
                        wfItem.execute(wfSession);
                    }
                }
            }
            catch (Throwable t)
            {
                String msg = "";

                // ThreadDeath, as raised by Thread.stop, is not logged and is recorded as "Thread
                // stopped."; any other Throwable is logged with its message, and OutOfMemoryError
                // adds an extra message key.
                if (!(t instanceof ThreadDeath))
                {
                    Log.error(getWfKey(), getClass(), t.getMessage(), t);
                    msg = "(" + t.getMessage() + ") ";

                    if (t instanceof OutOfMemoryError)
                    {
                        msg += LocalizedText.encodeKey("ERR_OUT_OF_MEM");
                    }
                }
                else
                {
                    msg = "Thread stopped.";
                }

                wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_UNREC_EXCEPT_IN_BG_SERV") + " " + msg);
                wfItem.setStatus(IWorkflowStatus.STATUS_ERROR);
            }
            finally
            {
                // Runs after success or failure so that timing, the thread count and persistence
                // are always handled.
                wfItem.endWorkFlowTime();

                try
                {
                    SystemManager.deleteThreadCount();
                }
                catch (Exception e)
                {
                    Log.exception(getClass(), e);
                }

                wfItem.appendStatusMessages(wfItem.getItemStatsList());

                // When the testing session answers STOP, the workflow is flagged to stop and the
                // method returns at once, skipping the save and the logger close below.
                if (wfSession.getTestingSession() != null && wfSession.getTestingSession().notify(wfItem, TestingEvent.POST_EXECUTION, "POST") == TestingSession.STOP)
                {
                    wfSession.setStopWorkflow(true);
                    return;
                }

                // ItemList items are saved even when their conditions failed. The single-argument
                // save is used when a logger thread exists; otherwise the save is called with
                // true.
                if (wfItemExecute || wfItem instanceof ItemList)
                {
                    if (wfItem.getWfSession().getLoggerThread(false) != null)
                    {
                        WorkFlowPersister.getInstance().saveWorkFlowItem(wfItem);
                    }
                    else
                    {
                        WorkFlowPersister.getInstance().saveWorkFlowItem(wfItem, true);
                    }
                }

                // close() is followed by join(), so this call waits for the logger thread to end
                // before returning.
                if (wfItem.getWfSession().getLoggerThread(false) != null)
                {
                    try
                    {
                        wfItem.getWfSession().getLoggerThread().close();
                        wfItem.getWfSession().getLoggerThread().join();
                    }
                    catch (Throwable e1)
                    {
                        Log.error(this.getClass(), e1);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_UNABLE_TO_PROCESS_WF") + wfItem.getName());
        }
        catch (Throwable t)
        {
            if (!(t instanceof ThreadDeath))
            {
                t.printStackTrace();
            }
            wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_UNABLE_TO_PROCESS_WF") + wfItem.getName());
        }
    }

    public IWorkflowItem getWfItem()
    {
        return wfItem;
    }

    public void setWfItem(IWorkflowItem wfItem)
    {
        this.wfItem = wfItem;
    }

    public WFSession getWfSession()
    {
        return wfSession;
    }

    public void setWfSession(WFSession wfSession)
    {
        this.wfSession = wfSession;
    }

    private String getWfKey()
    {
        return workflowKey;
    }

    private void setWfKey(String workflowKey)
    {
        this.workflowKey = workflowKey;
    }
}
