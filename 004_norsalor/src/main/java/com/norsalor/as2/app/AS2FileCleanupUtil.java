/*
 * Deletes expired files under AS2Root/events. getInstance creates the single instance on first use
 * and schedules cleanup to run one minute later and every minute after that. Each run reads the
 * expiry and the root folder again from the controller, so a change to either takes effect at the
 * next run.
 */
package com.norsalor.as2.app;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Removes the AS2 server's event files (AS2Root/events) once they have expired (AS2EventsExpire
 * minutes), checking once a minute.
 */
public class AS2FileCleanupUtil {

    private static AS2FileCleanupUtil instance;

    /**
     * A daemon thread, so the scheduler never keeps the JVM running.
     */
    private final ScheduledExecutorService svc = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "AS2FileCleanup");
        t.setDaemon(true);
        return t;
    });

    public static synchronized AS2FileCleanupUtil getInstance() {
        if (instance == null) {
            instance = new AS2FileCleanupUtil();
            instance.svc.scheduleAtFixedRate(instance::cleanup, 1, 1, TimeUnit.MINUTES);
        }
        return instance;
    }

    void cleanup() {
        BridgeGateController c = BridgeGateController.getInstance();
        // For example, AS2EventsExpire = 60 deletes files whose last change is more than an hour
        // before this run.
        long oldest = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(c.AS2EventsExpire);
        delete(new File(c.AS2Root + File.separator + "events"), oldest);
    }

    private static void delete(File dir, long oldest) {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing or is not a directory; in that case
        // nothing is deleted.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Subfolders are walked to any depth, but folders themselves are kept, even once
                // they are empty.
                delete(f, oldest);
            } else if (f.lastModified() < oldest) {
                f.delete();
            }
        }
    }
}
