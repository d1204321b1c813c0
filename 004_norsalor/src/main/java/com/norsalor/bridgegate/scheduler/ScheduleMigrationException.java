/*
 * Signals a failure while migrating schedules. It carries either a cause or a map of workflows
 * that could not be updated, each paired with the error it raised.
 */
package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom exception for migrating schedules
 */
public class ScheduleMigrationException extends Exception
{
    private static final long serialVersionUID = -8917383991882305455L;
    
    private final Map<WorkflowKey, Throwable> workflowsNotUpdated;

    ScheduleMigrationException(String msg, Throwable cause)
    {
        super(msg, cause);
        this.workflowsNotUpdated = new HashMap<WorkflowKey, Throwable>();
    }

    ScheduleMigrationException(Throwable cause)
    {
        super(LocalizedText.encodeKey("ERR_MIGRATING_SCHEDULES"), cause);
        this.workflowsNotUpdated = new HashMap<WorkflowKey, Throwable>();
    }

    /**
     * Keeps the caller's map itself. The other constructors start with an empty map, so
     * getWorkflowsNotUpdated never returns null for them.
     */
    ScheduleMigrationException(Map<WorkflowKey, Throwable> workflowsNotRenamed)
    {
        super(LocalizedText.encodeKey("ERR_MIGRATING_SCHEDULES"));
        this.workflowsNotUpdated = workflowsNotRenamed;
    }

    public Map<WorkflowKey, Throwable> getWorkflowsNotUpdated()
    {
        return this.workflowsNotUpdated;
    }

}
