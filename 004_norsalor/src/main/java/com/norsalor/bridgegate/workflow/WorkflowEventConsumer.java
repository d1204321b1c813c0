/*
 * Bundles a workflow with one event so a queue worker can later pass the event to that workflow's
 * doConsumeEvent.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.threadqueue.IWorker;

public class WorkflowEventConsumer
    implements IWorker
{
    private Workflow workflow = null;
    private BridgeGateEvent bridgeGateEvent = null;

    public WorkflowEventConsumer(Workflow _workflow, BridgeGateEvent be)
    {
        this.setWorkflow(_workflow);
        this.setBridgeGateEvent(be);
    }

    /**
     * Does nothing when either the workflow or the event is null. Any Throwable, Errors included,
     * is printed to standard error and not passed on to the caller.
     */
    @Override
    public void execute()
    {
        try
        {
            if (getWorkflow() != null && getBridgeGateEvent() != null)
            {
                getWorkflow().doConsumeEvent(getBridgeGateEvent());
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
    }

    public Workflow getWorkflow()
    {
        return workflow;
    }

    public void setWorkflow(Workflow workflow)
    {
        this.workflow = workflow;
    }

    public BridgeGateEvent getBridgeGateEvent()
    {
        return bridgeGateEvent;
    }

    public void setBridgeGateEvent(BridgeGateEvent bridgeGateEvent)
    {
        this.bridgeGateEvent = bridgeGateEvent;
    }
}
