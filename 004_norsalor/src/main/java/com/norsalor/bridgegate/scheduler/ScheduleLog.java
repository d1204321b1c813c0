package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.workflow.ExecuteWorkflowLog;

/**
 * Provides a class that is used to store details about a schedule run instance.
 */
public class ScheduleLog extends ExecuteWorkflowLog
{
    /**
     * A run record that carries the schedule's interval alongside the inherited workflow execution
     * details.
     */
    private static final long serialVersionUID = 1L;

    /**
     * the identifier for the interval 
     */
    private String interval;

    /**
     * @return the interval
     */
    public String getInterval() {
        return interval;
    }

    /**
     * @param newInterval the string identifier/description of the interval
     */
    public void setInterval(String newInterval) {
        this.interval = newInterval;
    }
    
}
