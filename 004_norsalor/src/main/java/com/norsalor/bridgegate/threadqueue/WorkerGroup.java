package com.norsalor.bridgegate.threadqueue;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is used for asynchronously adding tasks to a fixed number of
 * threads.<br>
 *
 * This class is designed to provide a high level API that meets the following
 * criteria:
 * <ul>
 * <li>Work can be added asynchronously indefinitely to the WorkerGroup</li>
 * <li>Necessary functionality is present to wait until all work has been
 * completed, and then to indicate the end</li>
 * </ul>
 *
 *
 * <strong>Basic Usage</strong><br>
 * Here is a simple example showing the basic usage of the class:<br>
 *
 * <code>
 * <br>WorkerGroup jp = new WorkerGroup(8);
 * <br>
 * <br>for(int i = 0; i &lt; 100; i++){
 * <br>
 * <br>jp.addWork(new IWorker(){
 * <br>
 * <br>public void execute() {System.out.println("Working!");}});
 * <br>
 * <br>}
 * <br>
 * <br>// This will wait until all workers have finished.
 * <br>jp.waitUntilFinished();
 * </code>
 */
public class WorkerGroup implements Serializable, Cloneable {
	/**
	 * Work queue for worker threads
	 */
	private final BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<Runnable>();

	/**
	 * The serial version UID for serialization
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * The worker threadpool
	 */
	private final transient ThreadPoolExecutor threadPool;

	/**
	 * Whether or not there is more work to be processed
	 */
	private boolean moreWork = true;

	/**
	 * The name of the thread pool - used to identify threads
	 */
	private String name = null;

	/**
	 * Create a new WorkerGroup with the given thread count
	 *
	 * @param threadCount
	 *            The amount of threads to use
	 */
	public WorkerGroup(final int threadCount) {
		// A random UUID keeps thread names unique between groups.
		this(threadCount, "WorkerGroup-" + UUID.randomUUID().toString());
	}

	/**
	 * Create a new WorkerGroup with the given thread count and thread name
	 *
	 * @param threadCount
	 *            The amount of threads to use
	 * @param threadName
	 *            The name associated with the WorkerGroup for reference
	 */
	public WorkerGroup(final int threadCount, final String threadName) {
		// Fewer than one thread is rejected here; ThreadPoolExecutor would reject a zero maximum
		// anyway.
		if (threadCount < 1)
			throw new IllegalArgumentException("WorkerGroup must have at least one thread.");
		threadPool = new ThreadPoolExecutor(threadCount, threadCount, 30, TimeUnit.SECONDS, workQueue,
				new ThreadFactory() {
			// Used only inside the pool's thread creation, so count just numbers the threads.
			int count = 0;

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r,
					threadName + (name==null?"":"-" + name) + "-" + count);
			count++;
			// Daemon threads do not keep the JVM alive, so work still queued at exit can be lost.
			t.setDaemon(true);
			return t;
		}
		});
		// Idle threads exit after 30 seconds, including core ones, so an idle group holds no
		// threads.
		threadPool.allowCoreThreadTimeOut(true);
	}

	/**
	 * Start the worker group. Does nothing at the moment.
	 */
	public void start() {}

	/**
	 * Add work to the queue
	 *
	 * @param work
	 *            The Worker implementation to be used in this loop
	 */
	public void addWork(final IWorker work) {
		// moreWork is not volatile or synchronized, so another thread may not see
		// finishedAddingWork right away.
		if (!moreWork)
			throw new IllegalStateException(
					"WorkerGroup: The producer attempted to add more work after indicating it had finished.");
		threadPool.submit(new Runnable() {
			@Override
			public void run() {
				work.execute();
			}
		});
	}

	/**
	 * Tell the WorkerGroup that the producer has finished submitting work
	 */
	public void finishedAddingWork() {
		moreWork = false;
	}

	/**
	 * Wait until the current work has completed before continuing
	 */
	public void waitUntilFinished() {
		// Shuts the pool down, so no work can be added afterwards even though moreWork stays true.
		threadPool.shutdown();
		boolean done = false;
		while (!done)
			try {
				done = threadPool.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// An interrupt does not end the wait unless the pool has already terminated, and
				// the interrupt status is dropped.
				done = threadPool.isTerminated();
			}
	}

	/**
	 * Called to stop all workerGroup processing and drop pending work
	 */
	public void stop() {
		moreWork = false;
		threadPool.shutdown();
		// Clearing the queue after shutdown drops pending tasks; running tasks still finish.
		workQueue.clear();
	}

	/**
	 * Always returns null.
	 *
	 * @return null
	 */
	public synchronized IWorker getWork() {
		return null;
	}

	/**
	 * Find out how many threads remain
	 *
	 * @return The number of threads
	 */
	public int getThreadsLeft() {
		// Counts threads running a task right now, not queued work.
		return threadPool.getActiveCount();
	}

	/**
	 * Get the number of workers
	 *
	 * @return The number of workers able to process work at any one time
	 */
	public int getWorkerCount() {
		return threadPool.getMaximumPoolSize();
	}

	/**
	 * Stop the WorkerGroup and clean up its resources
	 */
	public void close() {
		threadPool.shutdown();
		stop();
	}

	/**
	 * Check whether there is more work pending
	 *
	 * @return If there is more work pending
	 */
	public boolean getMoreWork() {
		return moreWork;
	}

	/**
	 * Set the name of the WorkerGroup.<br>
	 * <strong>NOTE: This must be set before adding work</strong>
	 *
	 * @param thename
	 *            The new name
	 */
	public void setName(final String thename) {
		name = thename;
	}

	/**
	 * Get the current size of the work queue
	 *
	 * @return The size of the work queue
	 */
	public int getWorkQueueSize() {
		return workQueue.size();
	}

	/**
	 * Is the worker still getting work
	 *
	 * @return If the worker is still getting work
	 */
	public boolean hasMoreWork() {
		return moreWork;
	}
}
