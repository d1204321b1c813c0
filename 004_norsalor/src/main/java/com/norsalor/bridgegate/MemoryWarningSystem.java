package com.norsalor.bridgegate;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import javax.management.NotificationEmitter;

/**
 * Watches garbage collections and hands the MemoryManager a low-memory report when the heap is still
 * above its threshold after a collection.
 */
public class MemoryWarningSystem {

	public static void installGCMonitoring(final MemoryManager mm) {
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			// Only collectors that emit notifications are watched, and every notification they
			// send triggers the check.
			if (gc instanceof NotificationEmitter) {
				((NotificationEmitter) gc).addNotificationListener((notification, handback) -> {
					MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
					// getMax is -1 when the heap has no defined limit, and then no report is made.
					// Used 900 MB of a 1000 MB max gives 0.9, which reports at a threshold of
					// 0.85.
					if (mm.isEnabled() && heap.getMax() > 0 && (float) heap.getUsed() / heap.getMax() >= mm.getThreshold()) {
						// notifyMemoryUsage sleeps, so it runs off the notification thread
						Thread t = new Thread(mm::notifyMemoryUsage, "MemoryWarning");
						// Daemon, so a pending report never keeps the JVM from exiting.
						t.setDaemon(true);
						t.start();
					}
				}, null, null);
			}
		}
	}
}
