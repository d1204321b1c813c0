/*
 * Lets the priority queue order schedule tasks by ScheduleThread's own compareTo.
 */
package com.norsalor.bridgegate.threadqueue;

import com.norsalor.bridgegate.scheduler.ScheduleThread;
import com.norsalor.util.ComparableFutureTask;

class ScheduleThreadComparableFutureTask extends ComparableFutureTask {
	private ScheduleThread t;

	public ScheduleThread getScheduleThread() {
		return t;
	}

	public ScheduleThreadComparableFutureTask(ScheduleThread t) {
		super(t, null);
		this.t = t;
	}

	@Override
	public int compareTo(ComparableFutureTask o) {
		if (o instanceof ScheduleThreadComparableFutureTask) {
			return getScheduleThread().compareTo(
					((ScheduleThreadComparableFutureTask) o).getScheduleThread());
		}
		// Against any other task type this one compares smaller, so it sorts first.
		return -1;
	}
}
