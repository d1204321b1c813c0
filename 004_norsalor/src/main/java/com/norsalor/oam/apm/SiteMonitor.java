/*
 * Runs a single background thread that logs a WARN to a site's activity log when an active site
 * goes silent, and an INFO when it calls in again. getInstance starts the thread, and run calls
 * check once per default interval. The silent set holds the sites already warned about, so each
 * change is logged only once.
 */
package com.norsalor.oam.apm;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * Watches the connect sites: an active site that has not called in for five heart beats (its own
 * interval, else the default) is recorded in its activity log as silent, and again when it calls
 * in once more. Runs on one daemon thread, checking once per default heart beat interval.
 */
public class SiteMonitor extends Thread {
    private static SiteMonitor instance;
    /**
     * Site ids already reported silent; only the monitor thread reads or changes it, through
     * check.
     */
    private final Set<Long> silent = new HashSet<Long>();
    /**
     * Volatile so that a shutdown called from another thread stops the loop.
     */
    private volatile boolean running = true;

    private SiteMonitor() {
        super("SiteMonitor");
        setDaemon(true);
    }

    public static synchronized SiteMonitor getInstance() {
        return getInstance(true);
    }

    /** The running monitor; with create, one is started when none runs. */
    public static synchronized SiteMonitor getInstance(boolean create) {
        // A new monitor replaces a stopped or dead one with an empty silent set, so sites that are
        // still late are warned about again.
        if (create && !isRunning()) {
            instance = new SiteMonitor();
            instance.start();
        }
        return instance;
    }

    public static synchronized boolean isRunning() {
        return instance != null && instance.running && instance.isAlive();
    }

    public void shutdown() {
        running = false;
        // The interrupt wakes the sleep so the loop ends at once instead of after a full interval.
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            try {
                check();
                Thread.sleep(BridgeGateController.getSiteDefaultHeartBeatInterval());
            } catch (InterruptedException e) {
                running = false;
            } catch (Exception e) {
                Log.warn(getClass(), "Connect site check failed: " + e.getMessage());
            }
        }
    }

    void check() throws Exception {
        long now = System.currentTimeMillis();
        for (ConnectSite site : BridgegatePersister.getInstance().getSitesByUser("ALL", false, false, null, false)) {
            // Inactive or never-accessed sites are skipped and keep any silent mark they have.
            if (!site.isActive() || site.getLastAccessed() == null) continue;
            long beat = site.getHeartBeatInterval() > 0 ? site.getHeartBeatInterval() : BridgeGateController.getSiteDefaultHeartBeatInterval();
            // With a beat of 60000 ms, a site counts as late after more than 300000 ms without
            // access.
            boolean late = now - site.getLastAccessed().getTime() > 5 * beat;
            // Set.add is true only on the first late check, and remove is true only for a site
            // warned before.
            if (late && silent.add(site.getSiteId())) {
                log(site.getSiteId(), "WARN", "No heart beat since " + new Timestamp(site.getLastAccessed().getTime()));
            } else if (!late && silent.remove(site.getSiteId())) {
                log(site.getSiteId(), "INFO", "Heart beat resumed");
            }
        }
    }

    private void log(long siteId, String level, String message) throws SQLException {
        try (Connection conn = DBPool.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT INTO BG_CONNECT_ACTIVITY_LOG (SITE_ID, LEVEL, SOURCE, MESSAGE) VALUES (?,?,?,?)")) {
            stmt.setLong(1, siteId);
            stmt.setString(2, level);
            stmt.setString(3, "SiteMonitor");
            stmt.setString(4, message);
            stmt.executeUpdate();
        }
    }
}
