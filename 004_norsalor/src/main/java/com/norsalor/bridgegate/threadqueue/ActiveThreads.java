package com.norsalor.bridgegate.threadqueue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * The workflows running on this server, by transaction id, with the threads that run them; the workflows
 * finished in the last hour; and a sample, taken once a minute, of how many ran (the historical stats the
 * web pages chart). The copies made for the web (webOnlyInfo, cloneForWeb, historicalWebOnlyInfo) travel
 * between cluster members, so they carry no threads.
 */
public class ActiveThreads implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final long HISTORY_MILLIS = TimeUnit.HOURS.toMillis(1);
    /**
     * One sample a minute, so 60 samples cover the last hour.
     */
    private static final int MAX_STATS = 60;
    private static final ActiveThreads instance = new ActiveThreads();

    private final LinkedHashMap<String, Workflow> workflows = new LinkedHashMap<>();
    private final ArrayList<Workflow> historicalWorkflows = new ArrayList<>();
    private final ArrayList<Map<String, Object>> historicalStats = new ArrayList<>();
    /**
     * Transient: these fields are not serialized and are null in a deserialized copy. copy()
     * builds through the constructor, so its copies have them empty.
     */
    private transient Map<String, Set<Thread>> threads = new HashMap<>();
    private transient Map<Workflow, Long> finishedAt = new HashMap<>();
    private transient ScheduledExecutorService statsManager;

    public static ActiveThreads getInstance() {
        return instance;
    }

    private static String txnId(Workflow wf) {
        return wf.getWfSession().getTransaction().getTransactionId();
    }

    /** Registers the thread as running the workflow's transaction; the sampler starts with the first one. */
    public static void addThread(Thread thread, Workflow wf, Object initialThread) {
        // The static methods lock the singleton, the same monitor the synchronized instance
        // methods use.
        synchronized (instance) {
            String id = txnId(wf);
            instance.workflows.put(id, wf);
            // Several threads may run one transaction; the set holds them all.
            instance.threads.computeIfAbsent(id, k -> new HashSet<>()).add(thread);
            // Started lazily. After shutdownActiveStatsManager, the next addThread starts a new
            // sampler.
            if (instance.statsManager == null) instance.startActiveStatsManager();
        }
    }

    /** The thread is done; when no thread runs the transaction any more it moves to the finished list. */
    public static void removeThread(Thread thread, Workflow wf, Object initialThread) {
        synchronized (instance) {
            String id = txnId(wf);
            Set<Thread> set = instance.threads.get(id);
            if (set != null) set.remove(thread);
            // The transaction is finished only when its last thread leaves. The check on
            // workflows.remove keeps a repeated call from listing the workflow twice.
            if (set == null || set.isEmpty()) {
                instance.threads.remove(id);
                if (instance.workflows.remove(id) != null) {
                    instance.historicalWorkflows.add(wf);
                    // cleanHistoricalList reads this finish time.
                    instance.finishedAt.put(wf, System.currentTimeMillis());
                }
            }
        }
    }

    /** Asks the transaction's workflow to stop after its current item; with interrupt its threads are interrupted too. */
    public static void stop(String transactionId, String user, boolean interrupt) {
        synchronized (instance) {
            Workflow wf = instance.workflows.get(transactionId);
            if (wf == null) return;
            Log.info(ActiveThreads.class, "Stopping transaction " + transactionId + " for " + user);
            wf.getWfSession().setStopWorkflow(true);
            // Only threads registered at this moment are interrupted; a transaction without
            // threads interrupts none.
            if (interrupt) for (Thread t : instance.threads.getOrDefault(transactionId, new HashSet<>())) t.interrupt();
        }
    }

    /** Rolls back the items of every running workflow (server shutdown). */
    public static void rollbackAllTransactions() {
        List<Workflow> running;
        synchronized (instance) {
            // A snapshot taken under the lock; the rollbacks run outside it, so they do not hold
            // up addThread and removeThread.
            running = new ArrayList<>(instance.workflows.values());
        }
        for (Workflow wf : running) {
            // Throwable is caught so that one failing rollback does not stop the others.
            try {
                wf.rollbackAllItems();
            } catch (Throwable t) {
                Log.error(ActiveThreads.class, "Rollback of transaction " + txnId(wf) + " failed: " + t.getMessage(), t);
            }
        }
    }

    public synchronized Workflow getWorkflow(String transactionId) {
        return workflows.get(transactionId);
    }

    public synchronized ArrayList<Workflow> getWorkflows() {
        return new ArrayList<>(workflows.values());
    }

    public synchronized ArrayList<Workflow> getHistoricalWorkflows() {
        return new ArrayList<>(historicalWorkflows);
    }

    public synchronized Object getTxnDsplyPercent(String transactionId) {
        Workflow wf = workflows.get(transactionId);
        return wf == null ? null : wf.getWfSession().getTransaction().getTxnDsplyPercent();
    }

    public synchronized List<Map<String, Object>> getHistoricalStats() {
        return new ArrayList<>(historicalStats);
    }

    /** Forgets the workflows that finished more than an hour ago. */
    public synchronized void cleanHistoricalList() {
        long cutoff = System.currentTimeMillis() - HISTORY_MILLIS;
        // A workflow without a finish time counts as finished at 0, so it is always dropped.
        historicalWorkflows.removeIf(wf -> finishedAt.getOrDefault(wf, 0L) < cutoff);
        // Keeps finishedAt from holding workflows no longer listed.
        finishedAt.keySet().retainAll(historicalWorkflows);
    }

    public synchronized String getLogEntryForLoadBalancePolicy() {
        return "Active transactions=" + workflows.size() + " threads=" + threads.values().stream().mapToInt(Set::size).sum()
                + " finished (last hour)=" + historicalWorkflows.size();
    }

    /**
     * The copy gets fresh, empty thread and finish-time maps. Finished workflows and stats are
     * copied only when historical is true.
     */
    private synchronized ActiveThreads copy(UnaryOperator<Workflow> active, boolean historical) {
        ActiveThreads c = new ActiveThreads();
        for (Map.Entry<String, Workflow> e : workflows.entrySet()) c.workflows.put(e.getKey(), active.apply(e.getValue()));
        if (historical) {
            for (Workflow wf : historicalWorkflows) c.historicalWorkflows.add(wf.webOnlyInfo());
            c.historicalStats.addAll(historicalStats);
        }
        return c;
    }

    public ActiveThreads webOnlyInfo() {
        return copy(Workflow::webOnlyInfo, false);
    }

    public ActiveThreads historicalWebOnlyInfo() {
        return copy(Workflow::webOnlyInfo, true);
    }

    public ActiveThreads cloneForWeb() {
        return copy(Workflow::cloneForActiveThreads, false);
    }

    private void startActiveStatsManager() {
        statsManager = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ActiveStatsManager");
            // Daemon, so the sampler does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // The first sample is taken at once, then one every minute.
        statsManager.scheduleAtFixedRate(this::sample, 0, 1, TimeUnit.MINUTES);
    }

    /** One sample: time, HOST_Active, HOST_Total, HOST_memUsed and HOST_wfsMap (actvWfList, totalWfList). */
    synchronized void sample() {
        String host = BridgeGateController.getInstance().getAliasName();
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, List<Workflow>> wfs = new HashMap<>();
        // Both lists are copies, so a stored sample does not change with the live lists.
        wfs.put("actvWfList", getWorkflows());
        wfs.put("totalWfList", getHistoricalWorkflows());
        Runtime rt = Runtime.getRuntime();
        m.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        m.put(host + "_Active", String.valueOf(workflows.size()));
        m.put(host + "_Total", String.valueOf(workflows.size() + historicalWorkflows.size()));
        m.put(host + "_memUsed", String.valueOf(rt.totalMemory() - rt.freeMemory()));
        m.put(host + "_wfsMap", wfs);
        historicalStats.add(m);
        while (historicalStats.size() > MAX_STATS) historicalStats.remove(0);
    }

    public synchronized void shutdownActiveStatsManager() {
        if (statsManager != null) statsManager.shutdownNow();
        statsManager = null;
    }

    /** Stops the given transactions on a thread of its own, on behalf of the user. */
    public static class ActiveThreadStopper implements Runnable {
        private final List<String> transactionIds;
        private final String userName;

        public ActiveThreadStopper(List<String> transactionIds, User user) {
            this.transactionIds = transactionIds;
            this.userName = user == null ? null : user.getUserName();
            // The constructor starts the thread itself, so creating a stopper is enough; every
            // listed transaction is stopped with interrupt. A null user is logged as null.
            new Thread(this, "ActiveThreadStopper").start();
        }

        @Override
        public void run() {
            for (String id : transactionIds) stop(id, userName, true);
        }
    }
}
