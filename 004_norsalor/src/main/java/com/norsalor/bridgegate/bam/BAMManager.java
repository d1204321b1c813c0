package com.norsalor.bridgegate.bam;

import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the active business activity monitoring rules of the database at hand for the monitors, reading
 * them again every minute; stopInstance stops the refresh (server shutdown).
 */
public class BAMManager {

    private static volatile BAMManager instance;
    /**
     * Daemon, so the refresh thread does not keep the JVM alive.
     */
    private final ScheduledExecutorService refresher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BAMManager");
        t.setDaemon(true);
        return t;
    });
    /**
     * Replaced as a whole, never changed in place, so readers see either the old or the new list;
     * empty until the first read.
     */
    private volatile List<Rule> rules = new ArrayList<>();

    private BAMManager() {
        // The first read starts at once on the refresher thread; each later one comes a minute
        // after the previous one ended.
        refresher.scheduleWithFixedDelay(this::refresh, 0, 1, TimeUnit.MINUTES);
    }

    public static BAMManager getInstance() {
        if (instance == null) {
            synchronized (BAMManager.class) {
                if (instance == null) instance = new BAMManager();
            }
        }
        return instance;
    }

    public static void stopInstance() {
        synchronized (BAMManager.class) {
            // A later getInstance builds a new manager with a new refresh thread.
            if (instance != null) instance.refresher.shutdownNow();
            instance = null;
        }
    }

    void refresh() {
        try {
            // On failure the rules last read stay in use.
            rules = BridgegatePersister.getInstance().getBamRules();
        } catch (Exception e) {
            Log.warn(BAMManager.class, "Unable to read the BAM rules: " + e.getMessage());
        }
    }

    /** The active rules as last read. */
    public List<Rule> getRules() {
        return rules;
    }
}
