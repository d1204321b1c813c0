/*
 * Resolves the schedule behind a fired Quartz job and queues one ScheduleThread per assigned
 * workflow. run first drops the key from the waiting-for-queuing list, then getScheduleFromCache
 * runs a system maintenance task, returns the cached schedule, or handles a miss: a first pass
 * parks the key for a file-system refresh, a reprocess pass deletes the job and its calendar from
 * Quartz.
 */
package com.norsalor.bridgegate.threadqueue;

import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.scheduler.ScheduleThread;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.util.Calendar;

import org.quartz.JobKey;

class FindScheduleAndQueue implements Runnable {
	public FindScheduleAndQueue(JobKey jobKey) {
		this.jobKey = jobKey;
	}

	public FindScheduleAndQueue(JobKey jobKey, boolean reprocessSchedule) {
		this.jobKey = jobKey;
		this.reprocessSchedule = reprocessSchedule;
	}

	private boolean reprocessSchedule = false;

	private JobKey jobKey;

	/**
	 * Returns null whenever run has nothing to queue; BridgeGateSystem keys run their archive or
	 * purge task here, and any other name goes to runDataArchiver.
	 */
	private Schedule getScheduleFromCache(JobKey jobKey) {
		String schedKeyStr = jobKey.getName();
		System.out.println("EXECUTE RUNNING:"+schedKeyStr);
		ScheduleKey schedKey = new ScheduleKey(schedKeyStr);
		if (schedKey.getAccountName().equals("BridgeGateSystem")) {
			if (schedKey.getScheduleName().equals("Database Backup Administrative Tables")) {
				Scheduler.getInstance().runDBArchiver();
				return null;
			} else if (schedKey.getScheduleName().equals("Database Backup Transaction Tables")) {
				Scheduler.getInstance().runDBTransactionsArchiver();
				return null;
			} else if (schedKey.getScheduleName().equals("Data History Purge")) {
				Scheduler.getInstance().runDBPurgeDataHistory();
				return null;
			} else {
				Scheduler.getInstance().runDataArchiver(schedKey.getScheduleName());
				System.out.println("EXECUTE RUNNING: RETURN ( 70 )"+schedKeyStr);
				return null;
			}
		}
		Schedule schedule = Scheduler.getInstance().getSchedule(schedKey,
				false);

		if (schedule != null) {
			return schedule;
		} else {
			// The schedule was not found: on the first attempt queue it for a
			// refresh, otherwise remove it from quartz.

			if (!reprocessSchedule) {
				// Keys parked here are resubmitted with reprocessSchedule true by
				// processScheduleLoaderWaitingQueue, so a second miss reaches the delete branch.
				SchedulerThreadQueue.addToWaitingForRefreshQueue(jobKey);
				Scheduler.getInstance().refreshFromFileSystem(true);
			} else {

				deleteScheduleFromQuartz(jobKey);
			}
		}

		return null;

	}

	/**
	 * Failures deleting the job or calendar are only logged at debug level, so cleanup problems
	 * never propagate to run.
	 */
	public void deleteScheduleFromQuartz(JobKey jobKey) {
		try {
			Scheduler.getInstance().deleteJob(jobKey);
			Scheduler.getInstance().deleteCalendar(jobKey);
		} catch (Exception e) {
			Log.debug(this.getClass(),"Could not delete the schedule from quartzwhich was missing in file system ");
		}
	}

	@Override
	public void run() {
		String schedKeyStr = this.jobKey.getName();
		try {
			// Done first so the key leaves the waiting list even when the lookup returns early or
			// throws.
			SchedulerThreadQueue.removeFromWaitingToQueue(this.jobKey);
			ScheduleKey schedKey = new ScheduleKey(schedKeyStr);

			Schedule schedule = getScheduleFromCache(this.jobKey);
			if (schedule == null) {
				// Only a reprocess pass treats null as an error; on a first pass null follows a
				// refresh request or a system task.
				if (reprocessSchedule) {
					Log.error(this.getClass(),
									LocalizedText
											.getLocalizedString("ERR_LOC_SCHEDULE_DEL_TRIGGER")
											+ schedKey.getKeyString());
				}
				return;
			} else if (!schedule.isScheduleRunningWithinTime(Calendar
					.getInstance())) {
				Log.debug(this.getClass(),
								"Schedule cannot run as it is out side the date/time range "
										+ schedKey.getKeyString());
				return;
			} else {
				if (schedule.getWorkflows() != null
						&& schedule.getWorkflows().size() > 0) {
					// Queue every workflow of the schedule
					for (WorkflowKey wfKey : schedule.getWorkflows()) {

						Log.debug(this.getClass(),"EXECUTE RUNNING: ADDING TO SCHEDULE ( 100 )"+schedKeyStr);
						// Each workflow gets its own ScheduleThread, registered with the Scheduler
						// and submitted to the priority pool.
						ScheduleThread thread = new ScheduleThread(schedule,wfKey);

						Scheduler.addQueuedSchedule(thread);
						SchedulerThreadQueue.addRunnableToQueue(thread);

					}
				} else {
					Log.debug(this.getClass(),"EXECUTE RUNNING: ELSE COND ( 110 )"+schedKeyStr);
					// With no workflows nothing is queued; the localized message is persisted as
					// the schedule's status with an empty WorkflowKey.
					EncodeableMessage msg = new EncodeableMessage(
							"NO_ASSIGNED_WRKFLOWS");
					msg.addArgument(schedule.getName());
					String errMsg = LocalizedText.encodeMessage(msg);
					try {
						BridgegatePersister.getInstance().logScheduleStatus(
								schedule, new WorkflowKey(), errMsg, "");
					} catch (Exception ex) {
						Log.error(this.getClass(),ex.getMessage(), ex);
					}
				}
			}
		} catch (Exception e) {
			// Every exception is caught and printed, so run itself never throws.
			System.out.println("EXECUTE RUNNING: EXCEPTION THROWN ( 999 )"+schedKeyStr+" "+e.getMessage());
			e.printStackTrace();
		}
	}
}
