/*
 * Runs a daemon thread that saves loggable items in the background through WorkFlowPersister,
 * sending Transaction items to saveTransaction and IWorkflowItem items to saveWorkFlowItem.
 * Callers hand items to addWork, which queues them while the thread still takes work and otherwise
 * saves them at once on the caller's thread. The thread stops once hasMoreWork is false and the
 * queue is empty, either after close() or after about 30 idle seconds. It then drops its queue, so
 * later addWork calls take the direct path. totalLogTime adds up the time spent saving.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.workflow.ILoggable;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.log.Log;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LoggerThread extends Thread {

	boolean hasMoreWork = true;
	boolean shutdownNow = false;

	BlockingQueue<ILoggable> queue = new LinkedBlockingQueue<ILoggable>();
	WorkFlowPersister wfP = WorkFlowPersister.getInstance();
	WFSession wfSession = null;
	
	long totalLogTime = 0;
	
	public LoggerThread() {
		super("LoggerThread " + UUID.randomUUID().toString());
		this.setDaemon(true);
	}
	
	/**
	 * Starts the thread before returning, so items passed to addWork are picked up without any
	 * further call.
	 */
	public static LoggerThread createInstance() {
		LoggerThread lt = new LoggerThread();
		lt.start();
		Log.debug(LoggerThread.class, () -> " createInstance() " + lt.getName() + " queue:" + (lt.queue != null ? lt.queue.size() : "0" ), new Throwable("NO ACTUAL EXCEPTION THROWN - Just Getting StackTrace"));
		return lt;
	}

	public void run() {
		try {
			int logCounter = 0;
			int shutdownCounter = 0;
			// Items left in the queue are still drained after hasMoreWork turns false.
			while (hasMoreWork || !queue.isEmpty()) {
				ILoggable loggableItem = null;
				try {
					loggableItem = queue.poll(1, TimeUnit.SECONDS);
					if (loggableItem != null) {			
						shutdownCounter = 0;
						processItem(loggableItem);		
					} else {
						shutdownCounter++;
						logCounter++;
						// Each empty poll waits one second, so the 31st empty poll in a row ends
						// the thread, but only if nothing has arrived in the meantime. The check
						// runs under the queue lock so that addWork cannot queue an item at that
						// moment.
						if (shutdownCounter > 30) { 	
							// force shutdown after 30 seconds 
							synchronized(queue) {
								if (queue.isEmpty()) {
									hasMoreWork = false;
									int counter = shutdownCounter;
									Log.debug(this.getClass(), () -> " run() force shutdown - loggableItem is null " + getName() + " queue:" + (queue != null ? queue.size() : "0" ) + " shutdownCounter=" + counter + " hasMoreWork=" + hasMoreWork, new Throwable("NO ACTUAL EXCEPTION THROWN - Just Getting StackTrace"));		
								}
							}
						}
						// logCounter is not reset when an item arrives, so this idle message
						// appears after every 16 empty polls in total.
						if (hasMoreWork && logCounter > 15) {
							int counter = logCounter;
							Log.debug(this.getClass(), () -> " run() loggableItem is null " + getName() + " queue:" + (queue != null ? queue.size() : "0" ) + " logCounter=" + counter, new Throwable("NO ACTUAL EXCEPTION THROWN - Just Getting StackTrace"));		
							logCounter = 0;
						}
					}
				} catch (Exception e) {
					Log.error(this.getClass(), "Exception in Logging thread trying to log item" + (loggableItem != null ? loggableItem.toString() : ""));
					Log.exception(this.getClass(), e);
				}
			} 
		}
		finally {
			hasMoreWork = false;
			wfP = null;
			// A null queue is what tells addWork and getQueueSize that the thread has finished.
			queue = null;
			wfSession = null;
		}
		Log.debug(this.getClass(), () -> " run() quitting " + getName());		
	}
	
	private void processItem(ILoggable item) throws Exception {
		if (item == null) {
			return;
		}

		int cmeRetry = 0;

		long start = System.currentTimeMillis();

		// Up to three attempts are made, and only the third failure is logged. An item that is
		// neither a Transaction nor an IWorkflowItem does nothing in each attempt and still goes
		// through all three.
		while (cmeRetry <= 2)  { 
			try { 
				if (wfP == null) {
					wfP = WorkFlowPersister.getInstance();					
				}
				
				if (item instanceof Transaction) {
					Log.debug(this.getClass(), () -> " Processing transaction: " + ((Transaction)item).getTransactionWfRefId());	
					wfP.saveTransaction((Transaction) item);
					totalLogTime += (System.currentTimeMillis() - start);
					return;
				} else if (item instanceof IWorkflowItem) {
					Log.debug(this.getClass(), () -> " Processing workflow: " + ((IWorkflowItem)item).getName());
					wfP.saveWorkFlowItem((IWorkflowItem) item, true);
					totalLogTime += (System.currentTimeMillis() - start);
					return;
				}
			} catch (Exception cme) { 
				if (cmeRetry == 2) { 
					Log.exception(this.getClass(),cme);
				} 			
			}
			cmeRetry++;
			Log.debug(this.getClass(), () -> " processItem() queued - Loggable Item: " + ((item instanceof WorkflowItem) ? ((WorkflowItem)item).getName() : (item instanceof Transaction) ? ((Transaction)item).getTransactionId() : "" ));
		}
		
		// Time spent on failed or unmatched items is counted too.
		totalLogTime += (System.currentTimeMillis() - start);
	}
		
	public long getLoggingTime() {
		return totalLogTime;
	}

	public void addWork(ILoggable object) {
		try {
			// hasMoreWork is read under the queue's lock, where run() and close() stop taking work,
			// so an item is never put in a queue that is no longer read.
			BlockingQueue<ILoggable> q = queue;
			if (q != null) {
				synchronized (q) {
					if (hasMoreWork) {
						q.put(object);
						return;
					}
				}
			}
			if (wfP == null) {
				wfP = WorkFlowPersister.getInstance();
			}
			processItem(object);
		} catch (Throwable th) {
			String str = (object != null) ? object.toString() : "Null param";
			Log.error(this.getClass(), "Exception in Logging thread trying to add work" + str);
			Log.exception(this.getClass(), th);				
		}
	}
	
	public void close() {
		Log.debug(this.getClass(), () -> " close() " + this.getName() + " queue:" + (queue != null ? queue.size() : "0" ), new Throwable("NO ACTUAL EXCEPTION THROWN - Just Getting StackTrace"));
		
		BlockingQueue<ILoggable> q = queue;
		if (q != null) {
			synchronized (q) {
				// This is set under the same lock that addWork holds while queuing, so once close
				// returns no new item enters the queue; items already queued are still saved by
				// run().
				hasMoreWork = false;
			}
		}
		// Also covers the case where run() has already dropped the queue.
		hasMoreWork = false;
	}

	public void setWFSession(WFSession _wfSession) {
		wfSession = _wfSession;
	}
	
	public long getQueueSize() {
		long queueSize = 0;
		try {
			if (queue != null) {
				synchronized(queue) {
					queueSize = queue.size();
				}
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), () -> " getQueueSize() error:" + ex.getMessage());
		}
		return queueSize;
	}
}
