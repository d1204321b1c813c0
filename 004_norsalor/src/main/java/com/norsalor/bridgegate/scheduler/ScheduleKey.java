package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.workflow.WorkflowKey;

/**
 * Provides a class to display the parent key, header details of a Schedule object.
 */
public class ScheduleKey extends WorkflowKey
{
    private static final long serialVersionUID = 1L;
    
    public ScheduleKey () {}
    
    public ScheduleKey (String _accountName, String _workflowGroup, String _containingWorkflow, String _scheduleName) {
        super(_accountName,_workflowGroup,_containingWorkflow,_scheduleName);
    }
    
    public ScheduleKey (String keyString) {
        super(keyString);
    }
    
    /**
     * @return the name of the workflow that contains this schedule
     */
    @Override
    public String getContainingWorkflow() {
        // The containing workflow is kept in the parent's workflow name field, so both getters
        // return the same value.
        return this.getWorkflowName();
    }
    
    /**
     * @param containingWorkflow the name of the workflow that contains this schedule
     */
    @Override
    public void setContainingWorkflow(String containingWorkflow) {
        // A null workflow name is stored as an empty string, so the key never holds null here.
        this.setWorkflowName(containingWorkflow!=null?containingWorkflow:"");
        // Clearing the cached key string forces it to be rebuilt from the changed fields on next
        // use.
        this.keyString = null;
    }

    /**
     * @return the schedule name
     */
    public String getScheduleName() {
        return this.getName();
    }
    /**
     * @param _scheduleName the schedule name to set
     */
    public void setScheduleName(String _scheduleName) {
        this.setName(_scheduleName);
    }
}
