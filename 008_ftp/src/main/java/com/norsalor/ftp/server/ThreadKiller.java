/*
 * A watchdog runnable sleeps sleep_interval milliseconds, then, unless die_now is set, marks
 * calling_session as timed out, interrupts the_thread and calls do_kill. Each step has its own
 * catch, so a null session still lets the interrupt happen. Interrupting the watchdog's sleep ends
 * it with no action.
 */
package com.norsalor.ftp.server;

class ThreadKiller implements Runnable {
	int sleep_interval = 5000;
	Thread the_thread = null;
	ServerSession calling_session = null;
	boolean die_now = false;
	public ThreadKiller(ServerSession calling_session, int sleep_interval, Thread the_thread) {
		this.calling_session = calling_session;
		this.sleep_interval = sleep_interval;
		this.the_thread = the_thread;
	}
	public void run() {
		try {
			Thread.sleep(sleep_interval);
			if (!die_now) {
				try { calling_session.idle_time_thread = null; } catch (Exception e) { }
				try { calling_session.termination_message = "TIMEOUT"; } catch (Exception e) { }
				try { calling_session.not_done = false; } catch (Exception e) { }
				try { the_thread.interrupt(); } catch (Exception e) { }
				try { calling_session.do_kill(); } catch (Exception e) { }
			}
		} catch (Exception e) { }
	}
}
