/*
 * Keeps a rolling history of background-process load and computes per-account counts for the
 * monitoring page. A single daemon thread, started by the first getInstance call, samples the
 * real-time manager every minute into a static map guarded by its own lock, and readers get
 * copies. The per-account figures are worked out afresh on each call from the controller's
 * workflow groups and the QOS manager's real-time workflows.
 */
package com.norsalor.bridgegate.apm;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.services.QOSManager;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Gathers, once a minute, how busy the background processes are (real-time services running, file
 * listeners open) for the background-process charts, keeping the last hour; and builds the per-account
 * figures the page shows (enabled services, enabled schedules, queued transactions).
 */
public class Collector {

    public enum Process { RTP_SERVICES, RTP_FILE_LISTENERS }

    /**
     * At one sample a minute, 60 samples hold about an hour per process.
     */
    private static final int KEEP = 60;
    private static volatile Collector instance;
    /**
     * Static, so the samples outlive shutdownGatherer; every access synchronizes on the map
     * itself.
     */
    private static final Map<Process, List<Map<String, Object>>> stats = new HashMap<>();
    /**
     * A daemon thread, so gathering never keeps the JVM alive.
     */
    private final ScheduledExecutorService gatherer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "APM-Collector");
        t.setDaemon(true);
        return t;
    });

    private Collector() {
        // The first sample is taken at once, then one each minute; with a single thread, an
        // overrunning gather delays the next run but never overlaps it.
        gatherer.scheduleAtFixedRate(Collector::gather, 0, 1, TimeUnit.MINUTES);
    }

    /** The collector; the first call starts gathering. */
    public static Collector getInstance() {
        if (instance == null) {
            synchronized (Collector.class) {
                if (instance == null) instance = new Collector();
            }
        }
        return instance;
    }

    /**
     * Stops the thread and clears the instance, so a later getInstance starts a fresh gatherer
     * while the samples gathered so far stay.
     */
    public static void shutdownGatherer() {
        if (instance != null) instance.gatherer.shutdownNow();
        instance = null;
    }

    static void gather() {
        try {
            // Both counts share one timestamp cut to whole seconds, so the two series carry
            // identical times.
            String time = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            add(Process.RTP_SERVICES, time, RealTimeManager.getInstance().getActiveServiceCount());
            add(Process.RTP_FILE_LISTENERS, time, RealTimeManager.getFileListenerCount());
        } catch (Throwable t) {
            // Catching everything matters here: an exception escaping a scheduleAtFixedRate task
            // cancels all of its later runs.
            Log.warn(Collector.class, "Unable to gather background process stats: " + t.getMessage());
        }
    }

    private static void add(Process p, String time, long value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", time);
        m.put(p.name(), value);
        synchronized (stats) {
            List<Map<String, Object>> l = stats.computeIfAbsent(p, k -> new ArrayList<>());
            // Appends the sample, then drops the oldest from the front until 60 remain, so the
            // list holds the latest samples in time order.
            l.add(m);
            while (l.size() > KEEP) l.remove(0);
        }
    }

    /** The samples of the process: maps of "time" (ISO local date-time) and the process name to its count. */
    public static List<Map<String, Object>> getProcessStatsByKey(Process p) {
        synchronized (stats) {
            // Returns a copy taken under the lock, so callers can iterate while the gatherer keeps
            // adding; a process with no samples gives an empty list.
            return new ArrayList<>(stats.getOrDefault(p, new ArrayList<>()));
        }
    }

    /** Every account that has workflow groups, with the count 0. */
    public Map<String, Long> initAllAccounts(Map<String, Long> map) {
        for (WorkflowGroup g : BridgeGateController.getInstance().getWfGroups()) map.putIfAbsent(g.getAccountName(), 0L);
        return map;
    }

    /** Enabled services, enabled schedules and queued transactions, per account. */
    public static List<Displayable> getDisplayableStats() {
        Collector c = getInstance();
        // Each map starts with every account at 0, so accounts with nothing enabled or queued
        // still appear.
        Map<String, Long> services = c.initAllAccounts(new HashMap<>()), schedules = c.initAllAccounts(new HashMap<>()), queued = c.initAllAccounts(new HashMap<>());
        for (WorkflowGroup g : BridgeGateController.getInstance().getWfGroups()) {
            for (Workflow wf : g.getWorkFlowMap().values())
                if (wf.isService() && wf.getService().isEnabled()) services.merge(g.getAccountName(), 1L, Long::sum);
            for (Schedule s : g.getScheduleMap().values()) if (s.isEnabled()) schedules.merge(g.getAccountName(), 1L, Long::sum);
        }
        // Queued transactions are counted by the part of each key before the first slash; a key
        // without a slash counts as a whole.
        for (String key : QOSManager.getInstance().getRealtimeWorkflows()) queued.merge(key.split("/")[0], 1L, Long::sum);
        List<Displayable> out = new ArrayList<>();
        for (Object[] d : new Object[][] {{"Enabled Services", services}, {"Enabled Schedules", schedules}, {"Queued Transactions", queued}}) {
            Displayable disp = new Displayable((String) d[0], true);
            @SuppressWarnings("unchecked") Map<String, Long> m = (Map<String, Long>) d[1];
            disp.setStatsByAccount(m);
            // The shown total is the sum over accounts; for example, accounts with 2 and 3 enabled
            // services show 5.
            disp.addStat(String.valueOf(m.values().stream().mapToLong(Long::longValue).sum()));
            out.add(disp);
        }
        return out;
    }
}
