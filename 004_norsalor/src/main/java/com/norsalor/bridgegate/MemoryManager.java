/*
 * Tracks JVM heap use against a configured maximum, pauses workflow callers when usage passes the
 * throttle ratio, and emails the sysadmin when usage reaches the higher threshold. getInstance
 * builds one shared instance from BridgeGateController settings, passes it to
 * MemoryWarningSystem.installGCMonitoring, and starts this thread when the manager is enabled. run
 * marks the manager active and, when throttling is on, starts the inner MemoryMonitor. Callers of
 * waitForMoreMemory block on lockObject until MemoryMonitor, polling every 500 ms, notifies them
 * once memory is back under the throttle ratio. shutdown clears isActive, which ends the monitor
 * loop.
 */
package com.norsalor.bridgegate;

import com.google.common.base.Strings;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * MemoryManager: Provides a mechanism for low server available memory. 
 * 
 *  
 */
public class MemoryManager extends Thread{

	// Force this thread to send notification when memory usage exceeds 90%
	private float threshold = .90f;
	// threshold that prevents workflows from starting.
	private float throttle = .80f;
	/**
	 * Set as soon as an email thread is started, and cleared by notifyMemoryUsage once
	 * emailOccurrence milliseconds have passed since lastNotificationSent.
	 */
	private boolean notificationSent = false;
	private boolean isActive = false;
	private static MemoryManager mm = null;
	private Timestamp lastNotificationSent = null;
	/**
	 * Default of one hour in milliseconds (1000 * 60 * 60 = 3,600,000); getInstance replaces it
	 * with the configured value.
	 */
	private long emailOccurrence = 1000l * 60 * 60;
	/**
	 * Denominator for every usage ratio, where used memory is totalMemory minus freeMemory.
	 */
	private long maxMemory = 0;
	private boolean enabled = false;
	private boolean throttleEnabled = false;
	private MemoryMonitor monitor = new MemoryMonitor();
	// queue used to limit concurrent transactions. When bridgegate exceeds throttle threshold engine is paused.
	private BlockingQueue<Byte> queue = null;
	/**
	 * Monitor object shared by waitForMoreMemory, which waits on it, and MemoryMonitor, which
	 * notifies it.
	 */
	private Object lockObject = new Object();
	
	public void waitForMoreMemory(String message){
		try{
			// Pauses only when the manager and the throttle are both enabled and usage is above
			// the throttle ratio; otherwise the method returns at once.
			if(isEnabled() && isThrottleEnabled() && !isMemoryAvaliable()){
				Log.warn(getClass(), "BRIDGEGATE WORKFLOW PAUSED BECAUSE MEMORY IS LOW! " + message);
				// The entry goes in before waiting so that MemoryMonitor sees a non-empty queue;
				// because the monitor keeps notifying in a loop while entries remain, a notify
				// sent between this put and the wait is repeated rather than lost.
				queue.put(new Byte("0"));
				synchronized(lockObject){
					try{
						// Returns after a single notify without rechecking memory itself;
						// MemoryMonitor only notifies while isMemoryAvaliable is true.
						lockObject.wait();
					}finally{
						// Runs in finally so the entry is removed even when the wait is
						// interrupted, keeping the queue size equal to the number of waiters.
						queue.poll();
					}
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see that the thread was
			// interrupted.
			Thread.currentThread().interrupt();
			Log.error(getClass(), e.getMessage(), e);
		}
	}
	
	/**
	 * Private constructor
	 */
	private MemoryManager() {
		setName("MemoryManager");
	}

	/**
	 * Settings are read from BridgeGateController only on the first call; later calls return the
	 * same instance.
	 */
	public static MemoryManager getInstance() {
		if (mm == null) {
			mm = new MemoryManager();
			mm.threshold = BridgeGateController.getMaxMemoryThreshold();
			mm.emailOccurrence = BridgeGateController.getEmailOccurrence();
			mm.maxMemory = BridgeGateController.getInstance().getMaxMemoryUseAllowed();
			if (mm.queue == null) {
				// The capacity is the configured transaction limit cast to int;
				// LinkedBlockingQueue rejects a capacity of zero or less.
				mm.queue = new LinkedBlockingQueue<Byte>(
						(int) BridgeGateController.getInstance().getMaxConcurrentTransactions());
			}
			mm.throttle = BridgeGateController.getThrottle();
			mm.enabled = BridgeGateController.isMemoryManagerEnabled();
			if(!mm.isEnabled()){
				Log.info(MemoryManager.class,"\n*************\nMemoryManager is NOT enabled.\n*************\n");
			}else{
				Log.info(MemoryManager.class,"\n*************\nMemoryManager IS enabled.\n*************\n");
			}
			mm.throttleEnabled = BridgeGateController.isThrottleEnabled();
			if(!mm.isThrottleEnabled()){
				Log.info(MemoryManager.class,"\n*************\nThrottle feature of MemoryManager is NOT enabled.\n*************\n");
			}else{
				Log.info(MemoryManager.class,"\n*************\nThrottle feature of MemoryManager IS enabled.\n*************\n");
			}
			
			MemoryWarningSystem.installGCMonitoring(mm);
		}
		// The thread is started only while isActive is false and it has never been started, so a
		// second call made before run() executes, or after shutdown, does not start it again.
		if (!mm.isActive && mm.isEnabled() && mm.getState() == Thread.State.NEW){
			mm.start();
		}
		return mm;
	}

	/**
	 * Returns true when disabled. Example: maxMemory 1,000 MB with 850 MB used gives 0.85, which
	 * is above a throttle of 0.80, so the result is false.
	 */
	public boolean isMemoryAvaliable(){
		boolean retval = true;
		if(isEnabled()){
			Runtime r = Runtime.getRuntime();
			long total = mm.maxMemory;
			long used = r.totalMemory() - r.freeMemory();
			float usage = (float) used / total;
			// compare to throttle threshold
			retval = usage <= getThrottle();
		}
		return retval;
	}
	
	private class MemoryMonitor extends Thread{
		public MemoryMonitor(){
			this.setName("MemoryMonitor");
		}
		
		public void run(){
			// The loop runs only if both flags are set when the thread starts; otherwise the
			// thread ends at once.
			if(isEnabled() && isThrottleEnabled()){
				// run sets isActive before it starts this thread, so the loop is entered; shutdown
				// clears the flag to end it.
				while(isActive()){
					try{
						// Keeps notifying while callers are waiting and memory is available; each
						// notify wakes one waiter, which then removes its own entry.
						while(!queue.isEmpty() && isMemoryAvaliable() ){
							synchronized(lockObject){
								lockObject.notify();
							}
						}
						sleep(500);
					}catch(Exception e){
						Log.error(getClass(), e.getMessage(), e);
					}
				}
			}
		}
	}
	
	/**
	 * Marks the manager active and, when throttling is enabled, starts the memory monitor.
	 */
	@Override
	public void run() {
		if(isEnabled()){
			setActive(true);
			if(isThrottleEnabled()){
				monitor.start();
			}
		}
	}

	/**
	 * Builds the warning text, manages the rate limit, starts the email if needed and then sleeps
	 * 30 seconds on the calling thread.
	 */
	public void notifyMemoryUsage() {
		try {
			Runtime r = Runtime.getRuntime();
			long total = mm.maxMemory;
			long used = r.totalMemory() - r.freeMemory();
			float usage = (float) used / total;

			DecimalFormat formatter = new DecimalFormat("#0%");
			StringBuffer msg = new StringBuffer();
			msg
					.append("Bridgegate available memory is running low. Do one of the following to resolve this issue: ");

			msg.append("\r\n\t-- Increase the MAX MEMORY setting which is currently set to ("
							+ TextUtil.formatMemorySizeString(maxMemory) + ")");

			msg.append("\r\n\t-- Increase the MEMORY THRESHOLD setting which is currently set to ("
							+ formatter.format(getThreshold()) + ")");

			msg.append("\r\n\tMemory usage:" + formatter.format(usage)
					+ "\r\n\tMemory threshold:"
					+ formatter.format(getThreshold()));

			// Example: with emailOccurrence 3,600,000 and the last email sent at time T, a call at
			// T + 3,600,000 clears the flag, so this same call can send again below.
			if (isNotificationSent() && lastNotificationSent != null
					&& (new Date().getTime() - lastNotificationSent.getTime()) >= getEmailOccurrence() ) {
				Log.debug(getClass(), "Setting notification to false");
				setNotificationSent(false);
			} else {	
				// Any exception while building this debug line is ignored; for example, it is
				// skipped when lastNotificationSent is still null.
				try{
					Log.debug(getClass(), "Not Setting notification to false " 
							+ "NOTIFICATIONSENTFLAG=" +Strings.isNullOrEmpty(isNotificationSent()+"") 
							+ " TIMENOW=" + new Date().getTime()
							+ " LASTNOTIFICATIONSENT=" + Strings.isNullOrEmpty(lastNotificationSent+"") 
							+ " EMAILOCCURENCE=" + Strings.isNullOrEmpty(getEmailOccurrence()+"") 
							+ " OCCURENCEEXCEEDED" + ((new Date().getTime() - lastNotificationSent.getTime()) >= getEmailOccurrence()));
				}catch(Exception e){}
			}

			// Uses >= against the email threshold, while isMemoryAvaliable uses <= against the
			// lower throttle ratio.
			if (usage >= getThreshold()) {
				if (!isNotificationSent()) {
					Log.debug(getClass(), "Usage > Threshold and sending SysAdmin Email");
					// Sends on a new thread so the caller does not wait on mail delivery; the
					// thread's context class loader is set to this runnable's loader.
					new Thread(new Runnable(){
						public void run(){
							Log.debug(getClass(), "E-Mail Notification code for low memory");
							Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
							BridgeGateController.doSysAdminErrorEmail(
									"BRIDGEGATE AVAILABLE MEMORY RUNNING LOW!", msg.toString());
						}
					}).start();
					// The flag and timestamp are set right after the thread starts, not after the
					// email succeeds.
					setNotificationSent(true);
					lastNotificationSent = new Timestamp(new Date().getTime());
				}else{
					Log.debug(getClass(), "Usage > Threshold and NOT sending SysAdmin Email");
				}
			}
			Log.debug(getClass(), msg.toString());
			// Thread.sleep is static, so this pauses whichever thread called notifyMemoryUsage.
			sleep(30000);
		} catch (Exception e) {
			Log.error(getClass(), e.getMessage(), e);
		}
	}

	/**
	 * Goes through mm; because the constructor is private and only getInstance creates an
	 * instance, mm and this are the same object.
	 */
	public void setNotificationSent(boolean notificationSent) {
		mm.notificationSent = notificationSent;
	}

	public boolean isNotificationSent() {
		return mm.notificationSent;
	}

	/***
	 * thershold must be value between 0 and 1.0
	 * representing 0% to 100% of utilized heap space
	 * 
	 * @param threshold
	 */
	public void setThreshold(float threshold) {
		mm.threshold = threshold;
	}

	/***
	 * returns value between 0 and 1.0 representing
	 * 0% to 100% of utilized heap space
	 * @return
	 */
	public float getThreshold() {
		return mm.threshold;
	}

	public void setActive(boolean isActive) {
		mm.isActive = isActive;
	}

	public boolean isActive() {
		return mm.isActive;
	}

	public void setEmailOccurrence(long emailOccurrence) {
		this.emailOccurrence = emailOccurrence;
	}

	public long getEmailOccurrence() {
		return emailOccurrence;
	}
	
	public void setThrottle(float throttle) {
		this.throttle = throttle;
	}

	public float getThrottle() {
		return throttle;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isThrottleEnabled() {
		return throttleEnabled;
	}

	public void setThrottleEnabled(boolean throttleEnabled) {
		this.throttleEnabled = throttleEnabled;
	}
	
	/**
	 * marks the manager inactive and waits briefly for the memory monitor to stop
	 */
	public static void shutdown(){
		if(mm != null){
			mm.isActive = false;
			try{
				// Waits at most 1000 ms; the monitor may be in its 500 ms sleep, and if it was
				// never started join returns at once.
				mm.monitor.join(1000);
			}catch(InterruptedException e){
				Log.debug(MemoryManager.class, "Timeout shutting down memory monitor");
			}
		}
	}
}
