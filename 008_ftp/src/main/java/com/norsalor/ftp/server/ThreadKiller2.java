/*
 * Sleeps sleep_interval milliseconds and then interrupts the_thread once; interrupting the
 * sleeping runnable first cancels that.
 */
package com.norsalor.ftp.server;

// used to interrupt a thread
class ThreadKiller2 implements Runnable {
	int sleep_interval = 5000;
	Thread the_thread = null;
	public ThreadKiller2(int sleep_interval, Thread the_thread) {
		this.sleep_interval = sleep_interval;
		this.the_thread = the_thread;
	}
	public void run() {
		try {
			Thread.sleep(sleep_interval);
			try { the_thread.interrupt(); } catch (Exception e) { }
		} catch (Exception e) { }
	}
}
