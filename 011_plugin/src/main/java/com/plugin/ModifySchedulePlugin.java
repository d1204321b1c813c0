/*
 * Enables or disables a named schedule and can move it to a single run at a given date and time.
 * execute looks up the schedule through the scheduler EJB by account, workflow group and name. It
 * can rewrite the cron fields with setScheduleToRunOnce and save the schedule, then sets its
 * status. SUCCESS is TRUE only when the status update reports no error, and under a test workflow
 * nothing is changed. After a successful change, the scheduler and its schedules are refreshed in
 * a background task.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.util.ConcurrentUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.quartz.CronExpression;

public class ModifySchedulePlugin extends PluginBase 
{
	private static final long serialVersionUID = 1L;

	/**
	 * This is an instance field, so every call on this plugin returns the same map, with SUCCESS
	 * overwritten each time.
	 */
	HashMap retVal = new HashMap();
		
	@Override
	public String getPluginDescription() 
	{
		return "The Modify Schedule plugin provides the ability "
		+ "to enable/disable a schedule "
		+ "or set a date/time for the schedule to execute. \n "
		+ "The Modify Schedule plugin will not modify a "
		+ "Schedule if executed in Test By Workflow. "
		+ "It must execute on the Server.";
	}

	@Override
	public HashMap execute(HashMap args) throws BridgeGateException {
		Log.debug(this.getClass(), "<Modify Schedule Plugin> Executing Plugin Logic");
		boolean success = false;

		
		try {
			boolean skipSettingStatus = false;
			// Boolean.parseBoolean is true only for "true" in any case, so a missing or other
			// ENABLE value means disable.
			boolean status = Boolean.parseBoolean((String)args.get("ENABLE")); 
			String error = "";

			// This Schedule carries only the key fields; it is replaced by the stored schedule
			// fetched below.
			Schedule schedule = new Schedule();
			schedule.setAccountName(wfSession.getAccount().getAccountName());
			schedule.setWfGroup((String)args.get("WORKFLOW GROUP"));
			schedule.setName((String)args.get("SCHEDULE NAME"));

			
			try {
				if(wfSession != null && wfSession.getAccount() != null) {
					this.appendStatusMessage("ModifySchedulePlugin ACCOUNT NAME: " + wfSession.getAccount().getAccountName());
				}
				if(args != null) {
					this.appendStatusMessage("ModifySchedulePlugin WORKFLOW GROUP: " + (String)args.get("WORKFLOW GROUP"));
					this.appendStatusMessage("ModifySchedulePlugin SCHEDULE NAME: " + (String)args.get("SCHEDULE NAME"));
					this.appendStatusMessage("ModifySchedulePlugin Execute Date: " + (String)args.get("Execute Date (yyyy/mm/dd)"));
					this.appendStatusMessage("ModifySchedulePlugin Execute Time: " + (String)args.get("Execute Time (24 hour hh:mm)"));
				}
			}
			catch(Exception e) {
				Log.debug(this.getClass(), " unable to appendStatusMessages ",e);
			}
			

			// In a test workflow the schedule is neither fetched nor changed, and SUCCESS stays
			// FALSE.
			if(wfSession.isTestWorkflow) {
				wfSession.appendStatusMessage("Schedule Status Updated in Workbench is disabled.  Schedule is not modified. TEST ONLY   Status=" + (String)args.get("ENABLE"), wfItemId);
			}
			else {
				
				// The key is taken before the lookup because schedule becomes null when nothing is
				// found, and the not-found message still needs the key.
				String scheduleKey = schedule.getKeyString();
				schedule = SystemManager.getSchedulerEJB().getSchedule(schedule);
				if(schedule != null) {
					IScheduler scheduler = SystemManager.getSchedulerEJB();
					
							
					try {
						String dateStr = (String)args.get("Execute Date (yyyy/mm/dd)");
						String timeStr = (String)args.get("Execute Time (24 hour hh:mm)");
						
						// Null arguments become empty strings, so the check below needs only
						// isEmpty. If either the date or the time is empty, the run time is left
						// unchanged and only the status is set.
						dateStr = dateStr != null ? dateStr.trim() : "";
						timeStr = timeStr != null ? timeStr.trim() : "";
						
						Calendar runTime = null;
						
						if(dateStr != null && !dateStr.isEmpty() 
							&& timeStr != null && !timeStr.isEmpty() )
						{
							
							String dateTimeStr = dateStr+" "+timeStr;
							
							try {
								// A parse failure is reported and leaves runTime null, which the
								// else branch below handles.
								runTime = DateUtil.createCalendarFromString(dateTimeStr);
							}
							catch(Exception ex) {
								this.appendMessage("Error creating date/time from provided values for \"Execute Date\" and \"Execute Time\" : "+ex.getMessage(), true);
								ex.printStackTrace();
							}
							
							if(runTime != null) {
								
								setScheduleToRunOnce(schedule,runTime);
								
								// make sure cron expression can evaluate
								String cronStr = schedule.getCronExprBuilder().toString();
								try {
									// A rejected expression is only reported; the schedule is
									// still saved below.
									new CronExpression(cronStr);
								}
								catch(Exception ex) {
									this.appendMessage("Error setting cron expression for \"Execute Date\" and \"Execute Time\" : "
										+ex.getMessage(), true);
									ex.printStackTrace();
								}
								
								error = scheduler.setSchedule(schedule);
								if(error != null && error.length() > 0) {
									this.appendMessage(error,true);
								}
								else {
									this.appendMessage("Schedule, "+schedule.getKeyString() +", updated to run once at "+dateStr+" "+timeStr, false);
									
									
								}
							}
							else {
								// Reached when the date and time do not parse; as in the catch
								// block, only an enable request is then held back.
								skipSettingStatus = status;
								this.appendMessage("Unable to set Schedule runtime, invalid \"Execute Date\" and \"Execute Time\" provided.",false);
							}
						}
					}
					catch(Exception e) {
						// The schedule time is not set; an enable request is skipped, a disable request continues.
						skipSettingStatus = status;
						Log.error(this.getClass(), e);
						this.appendMessage("Unable to set Schedule runtime: " + e.getMessage(), true);
					}
					

					if(skipSettingStatus) {
						this.appendMessage("Schedule status was NOT changed since an invalid \"Execute Date\" and \"Execute Time\" provided.",false);
					}
					else {
						// success becomes true only here, so a saved run time followed by a failed
						// status update still reports FALSE.
						error = scheduler.setStatusForSchedule(schedule, status);
						if(error != null && error.length() > 0) {
							this.appendMessage(error,true);
						}
						else {
							this.appendMessage("Schedule, "+ schedule.getKeyString()+", status updated to " + (String)args.get("ENABLE"), false);
							
							success = true;
						}
					}
				}
				else {
					this.appendMessage("Schedule Not found, unable to Modify " +scheduleKey, true);
				}
			}
			

		}
		catch (Exception e) {
			Log.error(this.getClass(),e);
			this.appendMessage("Unable to Modify Schedule. Please verify Workflow Group and Schedule Name",false);
		}
		finally {
			
			// This runs even after an exception, so SUCCESS is set to "TRUE" or "FALSE" on every
			// return.
			this.retVal.put("SUCCESS", Boolean.toString(success).toUpperCase());
			this.appendStatusMessage("ModifySchedulePlugin SUCCESS: " + retVal.get("SUCCESS"));

			// if Modified a schedule, refresh the scheduler and the schedules
			if(success) {
	
				Log.debug(this.getClass(), () -> " execute() refreshing Scheduler and Schedules. ");
				
				try {
					
					// The refresh runs off the calling thread, so execute returns without waiting.
					// Each refresh step has its own catch, so a failure in the first does not skip
					// the second.
					ConcurrentUtil.async( () -> {
						// refresh scheduler list of schedules
						try {
							SystemManager.getSystem().refreshScheduler();
						}
						catch(Exception ex1) {
							Log.error(this.getClass(), " execute() error calling refreshScheduler(): ",ex1);
						}
						// refresh the status of schedules
						try {
							SystemManager.getSchedulerEJB().refreshSchedules();
						}
						catch(Exception ex1) {
							Log.error(this.getClass(), " execute() error calling Scheduler refreshFromFileSystem(): ",ex1);
						}
						Log.debug(this.getClass(), () -> " execute() refresh of Scheduler and Schedules finished. ");

					});
					
				}
				catch(Exception e) {
					Log.warn(this.getClass(), " execute() error  refreshing Schedules "+e.getMessage());
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Routes a message to the session's error or status list under this item's id. The message is
	 * dropped when there is no session or when it is null or empty.
	 */
	private void appendMessage(String message, boolean isError) {
		if ((wfSession != null) && (message != null) && (!message.isEmpty())) {
			if (isError)
				wfSession.appendErrorMessage(message, wfItemId);
			else
				wfSession.appendStatusMessage(message, wfItemId);
		}

	}
	
	/**
	 * Makes the schedule an ADVANCED cron schedule whose second, minute, hour, day, month and year
	 * fields equal the given moment, so it can fire only then. Calendar.MONTH is zero-based, hence
	 * the +1: January, held as 0, is written as "1". A run at 14:05 gives hours "14" and minutes
	 * "5", and the run time is rebuilt from the string "14:5".
	 */
	private void setScheduleToRunOnce(Schedule schedule, Calendar runDateTime)
	{
		
		schedule.setIntervalUnit("ADVANCED");
		schedule.setIntervalQty(0);
		
		schedule.getCronExprBuilder().setSeconds(""+ runDateTime.get(Calendar.SECOND));
		schedule.getCronExprBuilder().setMinutes(""+ runDateTime.get(Calendar.MINUTE));
		schedule.getCronExprBuilder().setHours(""+ runDateTime.get(Calendar.HOUR_OF_DAY));
		schedule.getCronExprBuilder().setDayOfMonth(""+ runDateTime.get(Calendar.DAY_OF_MONTH));
		schedule.getCronExprBuilder().setMonth(""+ (runDateTime.get(Calendar.MONTH) + 1) );
		schedule.getCronExprBuilder().setYear(""+ runDateTime.get(Calendar.YEAR));
		
		// The start date is the run's day with the time removed. End date, time and end time are
		// cleared, so only the cron fields and the run time describe the schedule.
		schedule.setStartDate( schedule.truncateTime(runDateTime) );
		schedule.setEndDate(null);
		
		Calendar runTime = DateUtil.convertTimeToCalendar( ""+runDateTime.get(Calendar.HOUR_OF_DAY) + ":"+ runDateTime.get(Calendar.MINUTE) );

		schedule.setRunTime(runTime);
		schedule.setTime(null);
		schedule.setEndTime(null);
	}

	@Override
	public ArrayList getOutboundMapNames() {
		
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("SUCCESS");
		
		return outboundMapNames;
	}

	@Override
	public ArrayList getInboundArgumentNames() {
		// These labels are the exact keys execute reads from its argument map, so renaming one
		// here needs the same change there. The date and time arguments are typed DATE and TIME.
		ArrayList inboundArgumentNames = new ArrayList();
		
		inboundArgumentNames.add("WORKFLOW GROUP");
		inboundArgumentNames.add("SCHEDULE NAME");
		inboundArgumentNames.add(new PluginInboundArg("ENABLE",new String[]{"TRUE","FALSE"}));
		inboundArgumentNames.add( new PluginInboundArg("Execute Date (yyyy/mm/dd)", "DATE" ) );
		inboundArgumentNames.add( new PluginInboundArg("Execute Time (24 hour hh:mm)", "TIME" ) );
	    
					
		return inboundArgumentNames;
	}

}
