package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the workflows of real-time services when their listeners (socket, JMS, MQ, MSMQ...) receive data.
 * Events of one service run one after another on the service's own thread; processMultiEvent hands them to
 * the service's worker group to run side by side. No event runs before the service registry opens (after
 * the templates are synchronized at start-up). It also holds the file listeners that polling services
 * open, so that shutdown can close them all.
 */
public class RealTimeManager {

    /**
     * A count of 1 means one countDown opens it for every waiter, and it never closes again.
     */
    private static final CountDownLatch serviceRegistry = new CountDownLatch(1);
    /**
     * A plain list, guarded by synchronizing on the list itself.
     */
    private static final List<AutoCloseable> fileListeners = new ArrayList<>();
    private static volatile RealTimeManager instance;
    private final Map<String, ExecutorService> serviceThreads = new ConcurrentHashMap<>();
    private final AtomicLong eventsProcessed = new AtomicLong();

    public static RealTimeManager getInstance() {
        // Double-checked locking. It needs the volatile field to publish a fully built instance.
        if (instance == null) {
            synchronized (RealTimeManager.class) {
                if (instance == null) instance = new RealTimeManager();
            }
        }
        return instance;
    }

    /** Opened (counted down once) when the services may start running. */
    public static CountDownLatch getServiceRegistry() {
        return serviceRegistry;
    }

    public static void registerFileListener(AutoCloseable listener) {
        synchronized (fileListeners) {
            fileListeners.add(listener);
        }
    }

    public static int getFileListenerCount() {
        synchronized (fileListeners) {
            return fileListeners.size();
        }
    }

    /** Closes every open file listener (server shutdown). */
    public static void closeAllFileListeners() {
        synchronized (fileListeners) {
            for (AutoCloseable l : fileListeners) {
                try {
                    l.close();
                } catch (Exception e) {
                    Log.warn(RealTimeManager.class, "Unable to close file listener " + l + ": " + e.getMessage());
                }
            }
            fileListeners.clear();
        }
    }

    public int getActiveServiceCount() {
        return serviceThreads.size();
    }

    public long getEventsProcessed() {
        return eventsProcessed.get();
    }

    public void processEvent(String type, String file, Service svc) {
        processEvent(type, file, svc, null);
    }

    /** Runs the service's workflow for the event (the data in file, if any) after the service's earlier events. */
    public void processEvent(String type, String file, Service svc, WFSession wfs) {
        // One single-thread executor per service key, made on its first event. It keeps a
        // service's events in arrival order while different services run side by side.
        serviceThreads.computeIfAbsent(svc.getKeyString(), k -> Executors.newSingleThreadExecutor(r -> new Thread(r, "RealTime-" + k)))
                .submit(() -> run(type, file, svc, wfs));
    }

    /** Runs the service's workflow for the event on the worker group, beside its other events. */
    public void processMultiEvent(String type, String file, Service svc, WFSession wfs, WorkerGroup workerGroup) {
        workerGroup.addWork(() -> run(type, file, svc, wfs));
    }

    private void run(String type, String file, Service svc, WFSession session) {
        try {
            // Waits at most 10 minutes. After that the event runs anyway, so a registry that never
            // opens cannot block it forever.
            if (!serviceRegistry.await(10, TimeUnit.MINUTES)) Log.warn(getClass(), "Service registry still closed, running " + svc + " anyway");
            WFSession wfs = session;
            // A session that already holds a workflow keeps it. Otherwise the workflow is looked
            // up by name for every event.
            Workflow wf = wfs != null && wfs.getWorkflow() != null ? wfs.getWorkflow()
                    : BridgeGateController.getInstance().getWorkflowByName(svc.getAccountName(), svc.getWFGroup(), svc.getWFName());
            if (wf == null) {
                Log.error(getClass(), type + " event for " + svc + ": the workflow no longer exists");
                return;
            }
            if (wfs == null) {
                wfs = new WFSession();
                wfs.init(wf);
            }
            if (file != null) {
                File f = new File(file);
                // Points the workflow at the event's file instead of the file location in its
                // template.
                wfs.setFileNameOverride(new FileProperties(f.getName(), f.getParent()));
            }
            wf.setWfSession(wfs);
            wf.execute(wfs);
            // Counted only when execute returns without throwing.
            eventsProcessed.incrementAndGet();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the thread's owner. The event is not run.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            Log.error(getClass(), type + " event for " + svc + " failed: " + t.getMessage(), t);
        }
    }
}
