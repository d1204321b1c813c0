package com.norsalor.util;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.util.log.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * Utility class containing various shortcuts for locking and concurrency.
 */
public class ConcurrentUtil {
	
	private static class NamedThreadFactory implements ThreadFactory {
		
		private final String threadName;

		public NamedThreadFactory(String name) {
			this.threadName = name;
		}

		@Override
		public Thread newThread(final Runnable r) {
			// Every thread from this factory gets the same name. Threads from one pool cannot be
			// told apart by name.
			Thread t = new Thread(r, threadName);
			// Daemon threads do not keep the JVM alive once the main threads have finished.
			t.setDaemon(true);
			return t;
		}
		
	}
	
	private static class _Executor {
		
		/**
		 * Wraps the JVM-wide ForkJoinPool common pool, so work submitted here shares threads with
		 * parallel streams and other users of the common pool.
		 */
		public static ListeningExecutorService service = MoreExecutors.listeningDecorator(ForkJoinPool.commonPool());
		
		public static final ListeningExecutorService blocking = new Callable<ListeningExecutorService>() {
			public ListeningExecutorService call() {
			    // Starts with 500 core threads. With a bounded queue, extra threads beyond the
			    // core are only created once 500 tasks are already queued, so the pool grows to
			    // Integer.MAX_VALUE threads only under a backlog.
			    final ThreadPoolExecutor executor = new ThreadPoolExecutor(500, Integer.MAX_VALUE,
			                                      30L, TimeUnit.SECONDS,
			                                      new LinkedBlockingQueue<>(500), namedThreadFactory("BridgeGate-Blocking"));
			    // Allows even core threads to exit after 30 seconds idle, so the 500-thread core
			    // is not kept alive when the pool is quiet.
			    executor.allowCoreThreadTimeOut(true);
			    // Replaces the default abort policy. Rejections during shutdown are logged and
			    // dropped, and any other rejection is logged and rethrown.
			    executor.setRejectedExecutionHandler(new RejectedExecutionHandlerImpl());
			    return MoreExecutors.listeningDecorator(executor);
			}
		}.call();
		
		
		/**
		 * Uses a single scheduler thread for every scheduled task, so a long-running scheduled
		 * task delays all the others. Keep scheduled tasks short or hand them off to another pool.
		 */
		public static ListeningScheduledExecutorService scheduler = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(1, namedThreadFactory("BridgeGate-Scheduled")));
		
		static {
			// On JVM exit, each pool is interrupted and waited on for at most 300 ms, so shutdown
			// takes no longer than about 0.9 s in total. Calling shutdownNow on the common pool
			// wrapper does not stop the common pool itself.
			Runtime.getRuntime().addShutdownHook(new Thread() {
			    public void run() {
			    	for (ExecutorService es : FluentIterable.from(Lists.newArrayList(service, blocking, scheduler))) {
			    		es.shutdownNow();
			    		try {
							es.awaitTermination(300, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							Log.debug(ConcurrentUtil.class, "Shutdown hooko interrupted while stopping " + es.toString());
						}
			    	}
			    }
			});
		}
		
		public static void shutdown() {
			blocking.shutdownNow();
			service.shutdownNow();
			scheduler.shutdownNow();
		}
		
	}
	
    private static class RejectedExecutionHandlerImpl implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) throws RejectedExecutionException {
        	
        	boolean throwException = true;
        	
        	String rootMessage = "Task " + r.toString() +
                    " rejected from " +
                    executor.toString();
        	
        	StringBuilder sb = new StringBuilder(rootMessage);
        	
        	// A pool that is shutting down rejects every new task, so such rejections are only
        	// logged. This keeps late submissions during shutdown from throwing at callers.
        	if (executor.isTerminating() || executor.isShutdown() || executor.isTerminated()) {
        		sb.append("\nThreadPoolExecutor is Shutting Down and unable to accept tasks. ");
        		throwException = false;
        	}
        	
        	// The first pair of numbers is the current pool size over the core size, for example
        	// [500/500] when the core is full.
        	sb.append(String.format("\n[ThreadPoolExecutor] [%d/%d] Active: %d, Completed: %d, Task: %d, isShutdown: %s, isTerminated: %s",
                    executor.getPoolSize(),
                    executor.getCorePoolSize(),
                    executor.getActiveCount(),
                    executor.getCompletedTaskCount(),
                    executor.getTaskCount(),
                    executor.isShutdown(),
                    executor.isTerminated()));
        	
        	Log.warn(RejectedExecutionHandlerImpl.class, sb.toString());
        	
        	if (throwException) {
        		throw new RejectedExecutionException(rootMessage);
        	}
        	
        	
        }
    }
    
	/**
	 * Creates a factory for daemon threads carrying the given name.
	 */
	public static ThreadFactory namedThreadFactory(String name) {
		return new NamedThreadFactory(name);
	}
	/**
	 * Obtains an exclusive lock (interruptibly) and releases it on completion.
	 * 
	 * @param lock - The lock or null
	 * @param f - The worker function
	 * @return A result of computing the function
	 * @throws InterruptedException - when the thread is interrupted while waiting for the lock
	 */
	public static <A> A lockInterruptibly(Lock lock, Function0<A> f) throws InterruptedException {
		// A null lock runs the function without any locking. The lock is taken before the try
		// block, so a wait that is interrupted never reaches the unlock.
		if (lock != null) lock.lockInterruptibly();
		try {
			return f.apply();
		} finally {
			if (lock != null) lock.unlock();
		}
		
	}
	
	/**
	 * Acquires the lock uninterruptibly and releases it even if the function throws. A null lock
	 * means no locking.
	 */
	public static <A> A lock(Lock lock, Function0<A> f) {
		if (lock != null) lock.lock();
		try {
			return f.apply();
		} finally {
			if (lock != null) lock.unlock();
		}
		
	}
	/**
	 * Tries to obtain the lock within the given time and releases it on completion.
	 * If the lock cannot be obtained in time or the wait is interrupted, the function is not run.
	 * @param lock - The lock or null
	 * @return The result of computing the function, or none
	 */
	public static <A> Option<A> tryLock(final Lock lock, long duration, TimeUnit timeUnit, Function0<A> f) {
		try {
			// A null lock runs the function immediately. A non-null lock waits at most for the
			// given duration.
			if (lock == null || lock.tryLock(duration, timeUnit)) {
				try {
					// Option.of receives whatever the function returns, including null.
					return Option.of(f.apply());
				}
				finally {
					if (null != lock) {
						lock.unlock();
					}
				}
			} else {
				Log.debug(ConcurrentUtil.class, "Could not obtain lock");
				return None.of();
		    }
		} catch (InterruptedException e) {
			Log.debug(ConcurrentUtil.class, "Interrupt Exception during tryLock "+e.toString());
			Log.debug(ConcurrentUtil.class, e);
			e.printStackTrace();
			return None.of();
		}
	}
	
	/**
	 * Simply a shortcut for asynchronously executing the Callable on the common thread pool.
	 */
	public static <T> ListenableFuture<T> future(Callable<T> callable) {
		return ConcurrentUtil._Executor.service.submit(callable);
	}
	
	
	/**
	 * Simply a shortcut for asynchronously executing the Callable on the blocking thread pool.
	 */
	public static <T> ListenableFuture<T> blocking(Callable<T> callable) {
		return ConcurrentUtil._Executor.blocking.submit(callable);
	}
	
	/**
	 * Simply a shortcut for asynchronously executing the Runnable on the blocking thread pool.
	 */
	public static ListenableFuture<?> blocking(Runnable callable) {
		return ConcurrentUtil._Executor.blocking.submit(callable);
	}
	
	/**
	 *  Executes on the common threadpool.
	 */
	public static ListenableFuture<?> async(Runnable runnable) {
		return ConcurrentUtil._Executor.service.submit(runnable);
	}
	
	/**
	 * Runs the given task on the common thread pool once the future completes.
	 */
	public static <A> void onComplete(ListenableFuture<A> future, Runnable complete) {
		// The listener runs on the common pool once the future completes, whether it succeeds,
		// fails or is cancelled.
		future.addListener(complete, _Executor.service);
	}
	
	/**
	 * Converts a sequence of futures into a Future of a sequence of the results.
	 * 
	 * Effectively a shortcut to avoid having to recollect the results of the provided futures into a list.
	 * Unwrapping waits for each future, so it runs on the blocking thread pool.
	 * 
	 * @param fs A list of futures to unwrap
	 * @return A future which wraps an iterable with the results
	 */
	public static <T> ListenableFuture<Iterable<T>> sequence(Iterable<Future<T>> fs) {
		// Blocks on each future in turn, so the result completes only after every input future has
		// finished. The results are concatenated through transformAndConcat in the input order.
		return blocking(() -> 
		    Lists.newArrayList(FluentIterable.from(fs)
			    .transformAndConcat(Functions.getFromFuture()))
			);
	}

	/**
	 * Schedules a task to run in the future.
	 * @param delay - The time from now to delay execution
	 * @param unit - The time unit define the delay parameter
	 * @param timeout - The task to run
	 * @return A future for the scheduled task
	 */
	public static <T> ListenableScheduledFuture<T> schedule(long delay,
			TimeUnit unit, Callable<T> timeout) {
		// Runs on the single scheduler thread.
		return _Executor.scheduler.schedule(timeout, delay, unit);
	}
	
	/**
	 * Schedules a task to run in the future.
	 * @param delay - The time from now to delay execution
	 * @param unit - The time unit define the delay parameter
	 * @param timeout - The task to run
	 * @return A future for the scheduled task
	 */
	public static ListenableScheduledFuture<?> schedule(long delay,
			TimeUnit unit, Runnable timeout) {
		return _Executor.scheduler.schedule(timeout, delay, unit);
	}
	
	/**
	 * Schedules a task to run repeatedly.
	 * @param command - The task to run
	 * @param initialDelay - The time from now to delay the first execution
	 * @param period - The time between executions
	 * @param unit - The time unit of the delay and period parameters
	 * @return A future for the scheduled task
	 */
	public static ListenableScheduledFuture<?> scheduleAtFixedRate(
			Runnable command,
			long initialDelay,
			long period,
			TimeUnit unit) {
		// If one run throws, all later runs are suppressed. If a run takes longer than the period,
		// the next one starts late rather than running at the same time.
		return _Executor.scheduler.scheduleAtFixedRate(command, initialDelay, period, unit);
	}

	/**
	 * Retrieves the blocking pool
	 * @return pool
	 */
	public static ExecutorService blockingPool() {
		return _Executor.blocking;
	}
	
	/**
	 * Shuts down all pools.
	 */
	public static void shutdown() {
		_Executor.shutdown();
	}

}
