/*
 * Periodically asks the controller to reload the latest service pack location. getInstance creates
 * and starts the singleton thread. That thread's run only schedules the repeating job on a
 * single-thread daemon executor and then ends, so the reloads themselves run on the executor
 * thread until shutdown stops it.
 */
package com.norsalor.bridgegate.clustering;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.concurrent.DaemonThreadFactory;
import com.norsalor.util.log.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LatestServicePackLocationLoader extends Thread {
	private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("WfGroupMapLoader"));

	private static LatestServicePackLocationLoader instance = null;

	public LatestServicePackLocationLoader() {
		super("LatestServicePackLocationLoader");
	}

	/**
	 * Synchronized so concurrent first calls create and start only one loader; every later call
	 * returns that same instance.
	 */
	public static synchronized LatestServicePackLocationLoader getInstance() {
		if (instance == null) {
			instance = new LatestServicePackLocationLoader();
			instance.start();
			return instance;
		} else {
			return instance;
		}
	}

	/**
	 * Both the initial delay and the repeat delay are read from the controller once, when the job
	 * is scheduled.
	 */
	public void run() {
		// periodically reload the latest service pack location
		scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				// Catches Throwable because an exception escaping a scheduleWithFixedDelay task
				// would cancel all later runs.
				try {
					Log.debug(LatestServicePackLocationLoader.class,
							" Started reLoading LatestServicePackLocation. ");
					BridgeGateController.getLatestServicePackLocation(true, true);
					Log.debug(
						LatestServicePackLocationLoader.class,
						" Finished reLoading LatestServicePackLocation, will run again after delaying for "
						+ BridgeGateController.getLatestServicePackLocationLoadDelay() +
						" milliseconds.");
				} catch (Throwable t) {
					Log.error(
						LatestServicePackLocationLoader.class,
						" Exception occured while reLoading LatestServicePackLocation "
						+ t.getMessage(), t);
				}
			}
		}, BridgeGateController.getLatestServicePackLocationLoadInitialDelay(),
		BridgeGateController.getLatestServicePackLocationLoadDelay(), TimeUnit.MILLISECONDS);
	}

	public static void shutdown() {
		try {
			// shutdownNow interrupts a reload in progress and cancels future runs; when no
			// instance exists yet, nothing is created.
			if ((instance != null) && (getInstance().scheduledExecutorService != null))
				getInstance().scheduledExecutorService.shutdownNow();
			
			Log.info(LatestServicePackLocationLoader.class, "shutdown()");
		} catch (Throwable e) {e.printStackTrace();}
	}
}
