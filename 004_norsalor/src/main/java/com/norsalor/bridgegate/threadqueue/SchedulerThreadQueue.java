package com.norsalor.bridgegate.threadqueue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.scheduler.ScheduleThread;
import com.norsalor.util.PriorityExecutor;
import com.norsalor.util.log.Log;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;

/**
 * The Class SchedulerThreadQueue.
 */
public class SchedulerThreadQueue {
	/** The queue. */
	private static SchedulerThreadQueue queue = new SchedulerThreadQueue();

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -4750305217253518630L;

	/** The work queue of the threadpool. */
	private static final BlockingQueue<Runnable> priorityQueueForThreadPool = new PriorityBlockingQueue<Runnable>();

	/** The number of schedule threads. */
	private static final int maxThreads = BridgeGateController
			.getInstance().getScheduleMaxThreads();

	/**
	 * Core and maximum sizes are equal and the queue is unbounded, so the pool stays at maxThreads
	 * and extra tasks wait in priority order.
	 */
	private final static PriorityExecutor poolExecutor = new PriorityExecutor(
			maxThreads, // core pool size
			maxThreads, // maximum pool size
			5, // keep-alive when idle
			TimeUnit.MINUTES, // keep-alive time units
			priorityQueueForThreadPool, // priority queue
			new RejectedExecutionHandler() { // handler for rejected tasks
				// Resubmits to the same executor unless it has been shut down, in which case
				// the task is dropped.
				@Override
				public void rejectedExecution(Runnable r,
						ThreadPoolExecutor executor) {
					if (executor.isShutdown()) {
						Log.info(SchedulerThreadQueue.class,
								"Task rejected after executor shutdown, not queued");
						return;
					}
					// Retry to queue
					executor.submit(r);
				}
			});
	private static final ExecutorService scheduleLoaderService;

	private static final List<JobKey> schedulesWaitingForQueuing;

	private static final List<JobKey> schedulesWaitingForRefresh;
	private static final String LAST_FIRE_TIME = "LastFireTime";

	/**
	 * Creates the loader service and the waiting lists.
	 */
	static {
		Log.info(SchedulerThreadQueue.class,
				"Schedule Threads Created: [" + maxThreads + "]");
		// Lookups run on a separate cached pool so that slow file-system or database lookups do
		// not take priority pool threads.
		scheduleLoaderService = Executors.newCachedThreadPool();
		schedulesWaitingForQueuing = new CopyOnWriteArrayList<JobKey>();
		schedulesWaitingForRefresh = new CopyOnWriteArrayList<JobKey>();
	}

	/**
	 * Does nothing while the scheduler is disabled or force-disabled, so fires during that time
	 * are dropped rather than deferred.
	 */
	public static void addToQuartzJobScheduleQueue(JobExecutionContext context) {
		if(BridgeGateController.isBridgeGateSchedulerEnabled() && !BridgeGateController.isBridgeGateSchedulerForceDisabled()){
			Log.debug(SchedulerThreadQueue.class,
					"DDD Adding to schedule"
							+ context.getJobDetail().getKey().getName() + " ["
							+ priorityQueueForThreadPool.size() + "]");
			JobDataMap jdMap = context.getJobDetail().getJobDataMap();
			long lastFireTime = context.getFireTime().getTime();
			// Stores the fire time in the job data map as a decimal string of epoch milliseconds.
			jdMap.put(LAST_FIRE_TIME, "" + lastFireTime);
			SchedulerThreadQueue.schedulesWaitingForQueuing.add(context
					.getJobDetail().getKey());
			scheduleLoaderService.submit(new FindScheduleAndQueue(context
					.getJobDetail().getKey()));
		}
	}

	/**
	 * Clears only the waiting lists; tasks already submitted to either executor still run.
	 */
	public static void disableSchedulerThreadQueue() {
		schedulesWaitingForQueuing.clear();
		schedulesWaitingForRefresh.clear();
	}

	/**
	 * Add THis To List of schedules and that processed by scheduleLoaderService.
	 *
	 * @param jobKey the job key
	 */
	public static void addToWaitingForRefreshQueue(JobKey jobKey) {
		schedulesWaitingForRefresh.add(jobKey);
		Log.debug(SchedulerThreadQueue.class, " Adding to waiting queue new size="
				+ schedulesWaitingForRefresh.size());
	}

	/**
	 * Process schedule loader waiting queue.
	 */
	public static void processScheduleLoaderWaitingQueue() {
		Log.debug(SchedulerThreadQueue.class, " processing waiting queue size = "
				+ schedulesWaitingForRefresh.size());
		// The copy-on-write list iterates over a snapshot, so removing while looping is allowed,
		// and keys added during the loop wait for the next call.
		for (JobKey jobKey : schedulesWaitingForRefresh) {
			scheduleLoaderService.submit(new FindScheduleAndQueue(jobKey, true));
			// Now Remove this element from this List
			schedulesWaitingForRefresh.remove(jobKey);
		}
	}

	/**
	 * Remove From Waiting Queue.
	 *
	 * @param jobKey the job key
	 */
	public static void removeFromWaitingToQueue(JobKey jobKey) {
		schedulesWaitingForQueuing.remove(jobKey);
	}

	/**
	 * Shutdown.
	 */
	public static void shutdown() {
		// Both executors are told to stop before either is awaited, so each gets up to 10 seconds.
		scheduleLoaderService.shutdown();
		poolExecutor.shutdown();
		try {
			scheduleLoaderService.awaitTermination(10, TimeUnit.SECONDS);
			poolExecutor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			Log.info(SchedulerThreadQueue.class,
					"Exception while awaiting termination of executor service and threadpool "
							+ e.toString());
		}
	}

	public static BlockingQueue<Runnable> getPriorityQueueForThreadPool() {
		return priorityQueueForThreadPool;
	}

	/**
	 * Adds the runnable to queue.
	 *
	 * @param thread the schedule thread
	 */
	public static void addRunnableToQueue(ScheduleThread thread) {
		poolExecutor.submit(new ScheduleThreadComparableFutureTask(thread));
	}
}
