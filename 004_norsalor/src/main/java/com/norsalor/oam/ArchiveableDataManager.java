/*
 * Runs one daemon thread that drains a queue of IArchiveable items and archives each one.
 * getInstance lazily creates and starts the shared thread, and addWork feeds it. The loop ends
 * after close() clears hasMoreWork and the queue is empty, or by itself after more than 30 empty
 * polls with an empty queue. It then calls shutdown() to drop the shared instance; later addWork
 * calls run items on the caller's thread.
 */
package com.norsalor.oam;

import com.norsalor.util.log.Log;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ArchiveableDataManager extends Thread {
	
	/**
	 * Cleared by close() or the idle stop; while true, addWork queues items rather than running
	 * them.
	 */
	boolean hasMoreWork = true;

	BlockingQueue<IArchiveable> queue = new LinkedBlockingQueue<IArchiveable>();
	
	

	public ArchiveableDataManager() {
		super("ArchiveableDataManager " + UUID.randomUUID().toString());
		setDaemon(true);
	}

	private volatile static ArchiveableDataManager instance = null;

	/**
	 * Creates and starts the thread only on the first call; the volatile field lets the unlocked
	 * first check see a fully built instance.
	 */
	public static ArchiveableDataManager getInstance() {
		if (null == instance) { // Double check locking pattern
			synchronized (ArchiveableDataManager.class) {
				if (null == instance) { // Check for the second time.
					// if there is no instance available... create new one
					instance = new ArchiveableDataManager();
					instance.start();
				}
			}
		}
		return instance;
	}

	@Override
	public void run() {
		int archiveCounter = 0;
		// counts every empty poll over the thread's lifetime; never reset
		int shutdownCounter = 0;
		// Keeps looping after close() until already queued items are drained.
		while ((hasMoreWork) || (!queue.isEmpty())) {
			IArchiveable archiveableItem = null;
			try {
				// Waits at most one second, so the idle counters advance even when no work
				// arrives.
				archiveableItem = queue.poll(1L, TimeUnit.SECONDS);
				
				if (archiveableItem == null) {
					shutdownCounter++;
					archiveCounter++;
					// shutdownCounter is never reset, so the 31st empty poll over the thread's
					// life triggers the stop check, made under the queue lock that addWork holds
					// while putting.
					if (shutdownCounter > 30) {
						synchronized (queue) {
							if (queue.isEmpty()) {
								hasMoreWork = false;
								int counter = shutdownCounter;
								Log.debug(getClass(), () -> " run() force shutdown - archiveableItem is null " + this.getName() + " queue:" + ((queue != null) ? queue.size() : "0") + " shutdownCounter=" + counter + " hasMoreWork=" + hasMoreWork, new Throwable("NO ACTUAL EXCEPTION THROWN - Just Getting StackTrace"));
							}
						}
					}
					if (hasMoreWork) {
						// archiveCounter resets on each item and after logging, so the idle
						// message appears once per 16 consecutive empty polls.
						if (archiveCounter > 15) {
							int counter = archiveCounter;
							Log.debug(getClass(), () -> " run() archiveableItem is null " + this.getName() + " queue:" + ((queue != null) ? queue.size() : "0") + " archiveCounter=" + counter, new Throwable("NO ACTUAL EXCEPTION THROWN - Just Getting StackTrace"));
							archiveCounter = 0;
						}
					}
				} else {
					archiveCounter = 0;
					processItem(archiveableItem);
					
				}
				
			} catch (Exception e) {
				Log.error(this.getClass(),"Exception in Logging thread trying to log item" + (archiveableItem!=null ? archiveableItem.toString() :"") );
				Log.exception(this.getClass(), e);
			}
		}
		queue = null;
		// Clears the static instance so a later getInstance starts a fresh thread.
		shutdown();
		Log.debug(getClass(), () -> " run() quitting " + this.getName());
	}
	
	private void processItem(IArchiveable item) throws Exception {
		
		if (item != null) {
			try {
				// An item that is not ArchiveableData throws ClassCastException here, which is
				// logged rather than propagated.
				ArchiveableData data = (ArchiveableData)item;
				data.archiveData();
				
			} catch (Exception ex) {
				Log.error(getClass(),"processItem()n error: ",ex);
			}
		}
		
	}
	/**
	 * 
	 * @param object IArchiveable
	 */
	public void addWork(IArchiveable object) {
		try {  
			// Once stopped, items are archived synchronously on the caller's thread instead of
			// being queued.
			if (hasMoreWork) {
				synchronized (queue) {
					queue.put(object);
				}
			} else {
				Log.debug(getClass(),() -> "addWork() called processItem() immediately.");
				processItem(object);
			}
			
		} catch (Throwable th) { 
			Log.error(this.getClass(),th.getMessage());
		}
	}
	
	public void close() {
		
		Log.debug(getClass(), () -> " close() " + this.getName() + " queue:"+((queue != null) ? queue.size() : "0"), new Throwable("NO ACTUAL EXCEPTION THROWN - Just Getting StackTrace"));
		hasMoreWork = false;
	}
	
	

	public static void shutdown() {
		
		try {
			if (instance != null) {
				instance.close();
			}
			Log.info(ArchiveableDataManager.class, "shutdown()");
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		instance = null;
	}
	
	
}
