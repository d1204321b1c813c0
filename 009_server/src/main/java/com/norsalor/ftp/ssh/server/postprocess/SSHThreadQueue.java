/*
 * Runs post-processing for SSH events on a small priority thread pool. Each event's action picks a
 * cloud file history logging function, or a real-time workflow processing call, and wraps it in a
 * task carrying a priority. When a task runs, it first checks cluster availability under a
 * timeout; workflow runs also check that a remote workflow engine is available. Events that fail
 * these checks go into a bounded waiting queue, and each insertion schedules a one-shot job 30
 * seconds later that takes one waiting event and routes it through addToQueue again. The pool,
 * scheduler and waiting queue are static and shared by all callers.
 */
package com.norsalor.ftp.ssh.server.postprocess;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.ftp.ssh.server.BGRTP;
import com.norsalor.ftp.ssh.server.CloudFileHistoryWriter;
import com.norsalor.util.CallableUtil;
import com.norsalor.util.ComparableFutureTask;
import com.norsalor.util.PriorityExecutor;
import com.norsalor.util.log.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class SSHThreadQueue {


    private static final BlockingQueue<Runnable> priorityQueueForThreadPool = new PriorityBlockingQueue<>();
    private static final int maxThreads = 5;

    /**
     * One core thread, at most five, idle threads kept for five minutes; a rejected task is logged
     * and submitted again to the same executor rather than dropped.
     */
    private static final PriorityExecutor poolExecutor = new PriorityExecutor(1, maxThreads, 5L, TimeUnit.MINUTES,
            priorityQueueForThreadPool, (r, executor) -> {
                System.out.println("Rejected Job..resubmitting");
                Log.info(SSHThreadQueue.class, "Rejected Job..resubmitting");
                executor.submit(r);
            });

    /**
     * Single scheduler thread that only runs the delayed retry jobs created by addToWaitingQueue.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /*
     * Bounded queue of events waiting to be resubmitted
     */

    private static final BlockingQueue<SSHProcessEvent> waitingEvents = new ArrayBlockingQueue<>(100000);

    /**
     * Waits up to one second for a single waiting event and dispatches it again by action; since
     * each addToWaitingQueue schedules one such call, retries match queued events one for one.
     */
    private static boolean resubmitWaitingTasks() {
        try {
            SSHProcessEvent e = waitingEvents.poll(1000, TimeUnit.MILLISECONDS);
            addToQueue(e);
        } catch (InterruptedException e) {
            Log.info(SSHThreadQueue.class, "Could not read data from SSH event queue...");
        }
        return true;
    }

    /**
     * Each logging function builds a history record from the event fields and passes it to
     * SystemManager.logCloudFileHistory; when the writer yields no record, get() throws
     * NoSuchElementException, which isClusterActive catches without requeueing.
     */
    public static final Function<SSHProcessEvent, Future<String>> LOG_DELETE = (e) -> CloudFileHistoryWriter
            .removeFileHistory(e.getFilePath(), e.getUserName(), e.getHomeDirectory(), e.getIpAddress())
            .map(cfh -> SystemManager.logCloudFileHistory(cfh, e.getUserName())).get();
    public static final Function<SSHProcessEvent, Future<String>> LOG_DOWNLOAD = (e) -> CloudFileHistoryWriter
            .downloadFileHistory(e.getFilePath(), e.getUserName(), e.getHomeDirectory(), e.getIpAddress())
            .map(cfh -> SystemManager.logCloudFileHistory(cfh, e.getUserName())).get();
    /**
     * Rename records take the old path from renamedFrom and the new path from filePath.
     */
    public static final Function<SSHProcessEvent, Future<String>> LOG_RENAME = (e) -> CloudFileHistoryWriter
            .renameFileHistory(e.getRenamedFrom(), e.getFilePath(), e.getUserName(), e.getHomeDirectory(),
                    e.getIpAddress())
            .map(cfh -> SystemManager.logCloudFileHistory(cfh, e.getUserName())).get();
    public static final Function<SSHProcessEvent, Future<String>> LOG_UPLOAD = (e) -> CloudFileHistoryWriter
            .addFileHistory(e.getFilePath(), e.getUserName(), e.getHomeDirectory(), e.getIpAddress())
            .map(cfh -> SystemManager.logCloudFileHistory(cfh, e.getUserName())).get();

    /**
     * Looks up the existing history record for the file and hands its account, full directory and
     * the record itself to the real-time processor, returning the processor's boolean.
     */
    public static final Function<SSHProcessEvent, Boolean> CALL_RTP = (e) -> CloudFileHistoryWriter
            .getFileHistory(e.getFilePath(), e.getUserName(), e.getHomeDirectory(), e.getIpAddress()).map(
                    cfh -> BGRTP.realTimeProcess(e.getUserName(), cfh.getAccount(), e.getFilePath(),
                            cfh.getFullFileDirectory(), cfh, e.getIpAddress()))
            .get();

    /**
     * Returns true only when f ran to completion. A failed cluster check requeues the event, and
     * so does any exception other than NoSuchElementException, including one thrown by f itself. A
     * NoSuchElementException is only logged, so that event is not retried.
     */
    public static final <T> boolean isClusterActive(Function<SSHProcessEvent, T> f, SSHProcessEvent e) {
        try {
            // The check is bounded by CallableUtil.timeout with 10 * 1000; the log text below
            // calls this 10 seconds.
            Boolean b = CallableUtil.timeout(10 * 1000, () -> SystemManager.getCluster() != null && x == y);
            if (b) {
                f.apply(e);
                return true;
            } else {
                Log.debug(SSHThreadQueue.class,
                        "Cluster is down. Adding to Wait Queue " + e.getFilePath() + "/" + e.getFileName());
                addToWaitingQueue(e);
            }

        } catch (NoSuchElementException nex) {
            Log.debug(SSHThreadQueue.class, "NoSuch Element Exception  while trying to run function  " + e.getFilePath()
                    + "/" + e.getFileName());
        } catch (Exception ex) {
            Log.debug(SSHThreadQueue.class, ex);
            Log.debug(SSHThreadQueue.class, "Unable to join cluster - in 10 seconds. Waiting for few seconds "
                    + e.getFilePath() + "/" + e.getFileName());
            addToWaitingQueue(e);
        }
        return false;
    }

    static int x = 1;
    static int y = 1;

    /**
     * Needs two checks to pass, the cluster and then the remote workflow engine for this
     * controller's alias. Failing either check, or an exception in the checks, requeues the event.
     * An exception from f itself is only logged and returns false, so a failed processor run is
     * never retried.
     */
    public static final <T> boolean isBridgegateWfAvailable(Function<SSHProcessEvent, T> f, SSHProcessEvent e) {
        try {
            Boolean b1 = CallableUtil.timeout(10 * 1000, () -> SystemManager.getCluster() != null && x == y);
            if (b1) {
                Boolean b2 = CallableUtil.timeout(10 * 1000,
                        () -> BGRTP.isRemoteWfAvailable(
                                BridgeGateController.getInstance().getAliasName())
                                .isPresent()
                                && x == y);
                if (b2) {
                    try {
                        f.apply(e);
                    } catch (Exception fex) {
                        Log.debug(SSHThreadQueue.class, fex);
                        Log.debug(SSHThreadQueue.class, "Exception while running real time processor for "
                                + e.getFilePath() + "/" + e.getFileName());
                        return false;
                    }
                    return true;
                } else
                    Log.debug(SSHThreadQueue.class,
                            "BG WF on Current machine is not available.. While trying to run real time processor for "
                                    + e.getFilePath() + "/" + e.getFileName());
            } else
                Log.debug(SSHThreadQueue.class,
                        "Unable to connect to hazelcast.. While trying to run real time processor for "
                                + e.getFilePath() + "/" + e.getFileName());

        } catch (Exception ex) {
            Log.debug(SSHThreadQueue.class, "Exception getting BG WF on current machine.. While trying to run real time processor for " + e.getFilePath() + "/" + e.getFileName());
        }

        addToWaitingQueue(e);
        return false;

    }

    /**
     * ArrayBlockingQueue.add throws IllegalStateException once 100000 events are waiting, and in
     * that case no retry is scheduled.
     */
    private static void addToWaitingQueue(SSHProcessEvent t) {
        waitingEvents.add(t);
        scheduler.schedule(() -> resubmitWaitingTasks(), 30, TimeUnit.SECONDS);

    }

    /**
     * The task wraps isClusterActive, so the availability check runs on a pool thread at execution
     * time, not at submission; failures to submit are only logged.
     */
    public static void submit(SSHProcessEvent e, Function<SSHProcessEvent, Future<String>> f, int priority) {
        try {
            poolExecutor.submit(new ComparableFutureTask<Boolean>(() -> SSHThreadQueue.isClusterActive(f, e), null, priority));
        }

        catch (Exception ex) {
            Log.info(SSHThreadQueue.class, "Cloud History Logging: Error logging to cloud history " + e.getFilePath() + "/" + e.getFileName());
        }

    }

    /**
     * Same as submit but wraps isBridgegateWfAvailable, for functions returning Boolean rather
     * than a Future.
     */
    public static void submitRTP(SSHProcessEvent e, Function<SSHProcessEvent, Boolean> f, int priority) {
        try {
            poolExecutor.submit(new ComparableFutureTask<Boolean>(
                    () -> SSHThreadQueue.isBridgegateWfAvailable(f, e), null, priority));
        }

        catch (Exception ex) {
            Log.info(SSHThreadQueue.class,
                    "RTP call:  Exception while calling RTP "+ e.getFilePath() + "/" + e.getFileName());
        }

    }

    /**
     * Private constructor: all state and behaviour are static.
     */
    private SSHThreadQueue() {

    }

    /**
     * Shuts down poolExecutor and scheduler.
     */
    public static void shutDown() {
        System.out.println("Initiating SSH Shutdown");
        Log.info(SSHThreadQueue.class, "Initiating SSH Shutdown");
        // Both executors stop taking new work first, then each gets up to 10 seconds to finish; an
        // interrupted or failed wait is only logged.
        poolExecutor.shutdown();
        scheduler.shutdown();
        try {
            poolExecutor.awaitTermination(10, TimeUnit.SECONDS);
            scheduler.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.info(SSHThreadQueue.class,
                    "Exception while awaiting termination of executor service and threadpool " + e.toString());
        }
    }

    /**
     * Priorities are UPLOAD 5, DOWNLOAD 3, DELETE 5, RENAME 5 and RUN_WF 8. The checks are
     * independent ifs, but an event has one action, so exactly one submission happens. The same
     * event object is returned to the caller.
     */
    public static SSHProcessEvent addToQueue(SSHProcessEvent event) {
        if (event.getAction().equals(SSHProcessEvent.ACTION.UPLOAD))
            submit(event, LOG_UPLOAD,5);
        if (event.getAction().equals(SSHProcessEvent.ACTION.DOWNLOAD))
            submit(event, LOG_DOWNLOAD,3);
        if (event.getAction().equals(SSHProcessEvent.ACTION.DELETE))
            submit(event, LOG_DELETE,5);
        if (event.getAction().equals(SSHProcessEvent.ACTION.RENAME))
            submit(event, LOG_RENAME,5);
        if (event.getAction().equals(SSHProcessEvent.ACTION.RUN_WF))
            submitRTP(event, CALL_RTP,8);

        return event;

    }
}
