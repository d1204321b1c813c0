/*
 * Contract for the scheduling operations behind the web pages: adding, changing, removing and
 * enabling schedules; managing Quartz calendars per account; listing workflows, groups and
 * schedule names; reading queues and logs; and starting or stopping the scheduler. Most methods
 * take a Locale, and many take a model Map and return a Map that the caller goes on to use, as the
 * list controller does with getSchedules.
 */
package com.norsalor.bridgegate.web4.schedule.svc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.quartz.Calendar;

public interface IScheduleService {

	public Map addSchedule(Map model, Schedule schedule, Locale locale)
			throws CommandExecutionException;

	/**
	 * Here Calendar is the Quartz calendar, stored per account under a file name; getCalendars
	 * returns the ScheduleCalendar wrapper type instead.
	 */
	public void addOrReplaceCalendar(String accountId,
			String fileName, Calendar calendar, Locale locale)
			throws CommandExecutionException;

	public boolean deleteCalendar(String accountName, String calName,
			Locale locale) throws CommandExecutionException;

	public Calendar getCalendar(String accountId, String fileName, Locale locale)
			throws CommandExecutionException;
	
	public List<ScheduleCalendar> getCalendars(String accountName, Locale locale) throws CommandExecutionException;

	public Map getSchedule(Map model, Account account, String schedName,
			String wfGroup, Locale locale) throws CommandExecutionException;

	public ArrayList getSchedNamesForAccountSorted(String accountName)
			throws CommandExecutionException;

	public List<String> getWfGroupNamesForAccountSorted(String accountName,
			Locale locale) throws CommandExecutionException;

	/**
	 * Called twice in a row by the controller to fill both the available and total workflow lists
	 * of the session schedule.
	 */
	public ArrayList getWorkflowsForAccountSorted(String accountName,
			Locale locale) throws CommandExecutionException;

	public Map modifySchedule(Map model, Schedule schedule, Locale locale)
			throws CommandExecutionException;

	public Map removeSchedule(Map model, Schedule schedule, Locale locale)
			throws CommandExecutionException;

	public Map setStatusForAccountSchedules(Map model, String accountName,
			String wfName, String status, Locale locale)
			throws CommandExecutionException;

	public Map setStatusForSchedule(Map model, Schedule schedule,
			boolean enabled, Locale locale) throws CommandExecutionException;

	public boolean startBridgeGateScheduler(Locale locale)
			throws CommandExecutionException;

	public boolean stopBridgeGateScheduler(Locale locale)
			throws CommandExecutionException;
	
	/**
	 * The controller may pass an empty account list when the requested account is not the user's
	 * own. It passes wfGroup with any "prefix/" removed and status defaulting to "SCHEDULE_ALL".
	 */
	public Map getSchedules(Map model, ArrayList<Account> _accounts, String wfGroup,
			String status, String sort, Locale locale) throws CommandExecutionException ;	
	
	public Map queManagerList(ArrayList<Account> accounts, Locale locale ) throws CommandExecutionException;
	
	public Map getScheduleQueue(String accountName, Locale locale )  throws CommandExecutionException;
	
	public Map dispScheduleProcess( ArrayList<Account> accounts, Map model, Locale locale ) throws CommandExecutionException;
	
	public Map getOutboundQueueByWf( String wfName, Map model, Locale locale ) throws CommandExecutionException;
	
	public Map getScheduleLog( String accountName, String schedName, String wfGroup, String logDate, Locale locale ) throws CommandExecutionException;
		
	public Map removeQueuedItem(User user, String wfName, String id, Locale locale) throws CommandExecutionException;
	
	public Map removeQueuedItems(User user, String[] ids, Map model, Locale locale)
			throws CommandExecutionException;

	/**
	 * Returns the scheduler's status.
	 * @param locale
	 * @return
	 */
	public boolean schedulerStatus( Locale locale );	
	
	public ArrayList<Schedule> getSchedulesForAccountSorted(String accountName) throws CommandExecutionException;

	public Map getSystemSchedules(Map model, Locale locale) throws CommandExecutionException ;
	
	public List<ScheduleCalendar> getCalendarsForAllAccounts( Locale locale ) throws CommandExecutionException;
}
