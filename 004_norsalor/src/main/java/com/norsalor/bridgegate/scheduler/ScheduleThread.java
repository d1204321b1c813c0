package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One run of one workflow of a schedule, queued in the scheduler's thread pool. A schedule that must not run
 * concurrently is skipped while the same workflow of it still runs. A workflow that starts by reading files
 * runs once per file waiting in its first GET_DATA's directory (FILE_LOCATION, or CONNECTIONSTRING, and FILENAMEMASK), oldest
 * first, until none is left or the schedule is disabled; any other workflow runs once. The outcome (started
 * transactions or the reason it did not run) goes to the schedule status log.
 */
public class ScheduleThread implements Runnable, Comparable<ScheduleThread> {

    /**
     * This counter is shared by all runs, so runs with equal priority keep their queue order.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private final Schedule schedule;
    private final WorkflowKey wfKeyToRun;
    private final long sequence = SEQUENCE.getAndIncrement();
    /**
     * The field is volatile because other threads read it while the run is going.
     */
    private volatile long startTime;
    /**
     * The field is volatile because it is set from other threads and read before each file.
     */
    private volatile boolean disabled;
    /**
     * This is guarded by this object's lock; scan, next and getPendingFileCount are synchronized.
     */
    private final Deque<FileProperties> pending = new ArrayDeque<>();

    public ScheduleThread(Schedule schedule, WorkflowKey wfKeyToRun) {
        this.schedule = schedule;
        this.wfKeyToRun = wfKeyToRun;
    }

    public Schedule getSchedule() { return schedule; }
    public WorkflowKey getWfKeyToRun() { return wfKeyToRun; }
    /** When the run started (0 while queued). */
    public long getStartTime() { return startTime; }

    public synchronized int getPendingFileCount() { return pending.size(); }

    /** With true the run stops after the current file. */
    public void setDisabled(boolean disabled) { this.disabled = disabled; }

    /** Stops the run after the current file when the schedule was disabled or removed meanwhile. */
    public void checkDisabled() {
        WorkflowGroup g = BridgeGateController.getInstance().getWfGroupByName(schedule.getAccountName(), schedule.getWfGroup());
        Schedule current = g == null ? null : g.getScheduleMap().get(schedule.getName().toLowerCase());
        // The run also stops when the group itself is gone.
        if (current == null || !current.isEnabled()) disabled = true;
    }

    private synchronized void scan(Workflow wf) {
        GetData gd = wf.getFirstGetData();
        Map<?, ?> attrs = gd == null ? null : gd.getAdapterAttribMap();
        // FILE_LOCATION wins over CONNECTIONSTRING. With neither, nothing is queued and the run
        // executes nothing.
        Object dir = attrs == null ? null : attrs.get("FILE_LOCATION") != null ? attrs.get("FILE_LOCATION") : attrs.get("CONNECTIONSTRING");
        Object mask = attrs == null ? null : attrs.get("FILENAMEMASK");
        if (dir == null) return;
        File[] files = com.norsalor.util.FileUtil.getFileListingFiltered(dir.toString(), mask == null ? "*" : mask.toString());
        // Oldest modification time first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) pending.add(new FileProperties(f.getName(), f.getParent(), new Date(f.lastModified()), f.length()));
    }

    private synchronized FileProperties next() {
        return pending.poll();
    }

    @Override
    public void run() {
        String key = schedule.getKeyString();
        // The run leaves the queue before it tries to register as running.
        Scheduler.removeQueuedSchedule(key, this);
        if (!Scheduler.addRunningSchedule(this)) {
            // The return comes before the try, so a run that never registered is never removed
            // from the running set.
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
                List<String> transIds = new ArrayList<>();
                if ("FILE".equalsIgnoreCase(wf.getFirstAdapterType())) {
                    scan(wf);
                    FileProperties fp;
                    // disabled is checked only between files, so the current file always finishes.
                    while (!disabled && (fp = next()) != null) {
                        // Files deleted or moved since the scan are skipped.
                        if (!new File(fp.getFilePath(), fp.getFileName()).isFile()) continue;
                        transIds.addAll(execute(wf, fp));
                    }
                } else {
                    transIds.addAll(execute(wf, null));
                }
                // This is logged even when no file ran, with an empty id list.
                log("SCHEDULE_EXECUTED", String.join(",", transIds));
            }
        } catch (Throwable t) {
            Log.error(getClass(), "Schedule " + key + " failed running " + wfKeyToRun + ": " + t.getMessage(), t);
            log("ERR_SCHEDULE_EXECUTION " + t.getMessage(), "");
        } finally {
            Scheduler.removeRunningSchedule(key, this);
        }
    }

    private static List<String> execute(Workflow master, FileProperties file) {
        // Each file runs on a clone so its file override stays apart from the shared workflow.
        // Runs without a file use the master itself.
        Workflow wf = file == null ? master : (Workflow) master.clone();
        WFSession wfs = new WFSession();
        wfs.init(wf);
        if (file != null) wfs.setFileNameOverride(file);
        wf.setWfSession(wfs);
        wf.execute(wfs);
        return wf.getTransactionIds();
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
        // A lower priority number runs first.
        int c = Integer.compare(schedule.getPriority(), o.schedule.getPriority());
        return c != 0 ? c : Long.compare(sequence, o.sequence);
    }
}
