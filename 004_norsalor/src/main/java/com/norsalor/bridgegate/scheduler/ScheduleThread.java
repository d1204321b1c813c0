package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One run of one workflow of a schedule, queued in the scheduler's thread pool. A schedule that must not run
 * concurrently is skipped while the same workflow of it still runs. The outcome (started transactions or the
 * reason it did not run) goes to the schedule status log.
 */
public class ScheduleThread implements Runnable, Comparable<ScheduleThread> {

    private static final AtomicLong SEQUENCE = new AtomicLong();
    private final Schedule schedule;
    private final WorkflowKey wfKeyToRun;
    private final long sequence = SEQUENCE.getAndIncrement();
    private volatile long startTime;

    public ScheduleThread(Schedule schedule, WorkflowKey wfKeyToRun) {
        this.schedule = schedule;
        this.wfKeyToRun = wfKeyToRun;
    }

    public Schedule getSchedule() { return schedule; }
    public WorkflowKey getWfKeyToRun() { return wfKeyToRun; }
    /** When the run started (0 while queued). */
    public long getStartTime() { return startTime; }

    @Override
    public void run() {
        String key = schedule.getKeyString();
        Scheduler.removeQueuedSchedule(key, this);
        if (!Scheduler.addRunningSchedule(this)) {
            log("SCHEDULE_ALREADY_RUNNING", "");
            return;
        }
        startTime = System.currentTimeMillis();
        try {
            Workflow wf = BridgeGateController.getInstance().getWorkflowByName(wfKeyToRun.getAccountName(), wfKeyToRun.getWorkflowGroup(), wfKeyToRun.getWorkflowName());
            if (wf == null) {
                log("ERR_WORKFLOW_NOT_FOUND " + wfKeyToRun.getKeyString(), "");
            } else if (!wf.isEnabled()) {
                log("WORKFLOW_DISABLED " + wfKeyToRun.getKeyString(), "");
            } else {
                WFSession wfs = new WFSession();
                wfs.init(wf);
                wf.setWfSession(wfs);
                wf.execute(wfs);
                log("SCHEDULE_EXECUTED", String.join(",", wf.getTransactionIds()));
            }
        } catch (Throwable t) {
            Log.error(getClass(), "Schedule " + key + " failed running " + wfKeyToRun + ": " + t.getMessage(), t);
            log("ERR_SCHEDULE_EXECUTION " + t.getMessage(), "");
        } finally {
            Scheduler.removeRunningSchedule(key, this);
        }
    }

    private void log(String status, String transIds) {
        try {
            BridgegatePersister.getInstance().logScheduleStatus(schedule, wfKeyToRun, status, transIds);
        } catch (Exception e) {
            Log.error(getClass(), "Unable to log the status of schedule " + schedule.getKeyString() + ": " + e.getMessage(), e);
        }
    }

    /** Higher-priority (lower number) schedules first, then the order they were queued. */
    @Override
    public int compareTo(ScheduleThread o) {
        int c = Integer.compare(schedule.getPriority(), o.schedule.getPriority());
        return c != 0 ? c : Long.compare(sequence, o.sequence);
    }
}
