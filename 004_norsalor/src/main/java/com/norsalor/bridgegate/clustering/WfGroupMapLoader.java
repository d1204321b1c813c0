/*
 * Periodically reloads the WfGroupMap on a single daemon executor thread. getInstance creates and
 * starts one shared instance. Its run method only schedules the task and then returns, so the
 * thread itself ends while the executor keeps refreshing the controller and then refreshing and
 * loading the map. shutdown stops the executor.
 */
package com.norsalor.bridgegate.clustering;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.concurrent.DaemonThreadFactory;
import com.norsalor.util.log.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WfGroupMapLoader extends Thread {

    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
            new DaemonThreadFactory("WfGroupMapLoader")
    );
    private static WfGroupMapLoader instance = null;

    public WfGroupMapLoader() {
        super("WfGroupMapLoader");
    }

    /**
     * Synchronized so that concurrent first calls cannot create and start two loaders.
     */
    public synchronized static WfGroupMapLoader getInstance() {
        if (instance == null) {
            instance = new WfGroupMapLoader();
            instance.start();
            return instance;
        }
        return instance;
    }

    @Override
    public void run() {
        // The fixed delay counts from the end of one run to the start of the next, and both delays
        // are in milliseconds.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    Log.debug(WfGroupMapLoader.class, " Started reLoading WfGroupMap. ");

                    BridgeGateController bc = BridgeGateController.getInstance();
                    bc.refreshBridgeGateController();
                    bc.refreshWfGroupMap();
                    bc.loadWfGroupMap();

                    Log.debug(WfGroupMapLoader.class, " Finished reLoading WfGroupMap, will run again after delaying for " + BridgeGateController.getWfGroupMapLoadDelay() + " milliseconds.");
                } catch (Throwable t) {
                    Log.error(WfGroupMapLoader.class, " Exception occured while reLoading WfGroupMap " + t.getMessage(), t);
                }
            }
        }, BridgeGateController.getWfGroupMapLoadInitialDelay(), BridgeGateController.getWfGroupMapLoadDelay(), TimeUnit.MILLISECONDS);

    }

    /**
     * With no instance, the executor is left alone. Otherwise shutdownNow also interrupts a reload
     * in progress. The instance stays set, so getInstance will not start a new loader.
     */
    public static void shutdown() {
        try {
            if (instance != null) {
                if (getInstance().scheduledExecutorService != null) {
                    getInstance().scheduledExecutorService.shutdownNow();
                }
            }
            Log.info(WfGroupMapLoader.class, "shutdown()");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}
