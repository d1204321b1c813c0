package com.norsalor.bridgegate.ejb.scheduler;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.Calendar;

/**
 * Remote scheduler operations; every method can throw RemoteException, and some also throw
 * BridgeGateException or Exception, which callers must handle.
 */
public interface IScheduler {

	/**
	 * Starts the BridgeGate scheduler
	 */
	public void startBridgeGateScheduler() throws RemoteException;
	
	/**
	 * Stops the BridgeGate scheduler on this server
	 */
	public void stopLocalBridgeGateScheduler() throws RemoteException;
	
	/**
	 * Stops the BridgeGate scheduler
	 */
	public void stopBridgeGateScheduler() throws RemoteException;
	
	/**
	 * Returns a map of all the schedules for the specified account ID.
	 * 
	 * @param accountId      - Account ID to check schedules for
	 * @param serverName     - Name of the server you are trying to retrieve the data from
	 * @return HashMap       - Key = Category (Either: WFName or EventType), Value = ArrayList of Schedules
	 */
	@SuppressWarnings("rawtypes")
	public HashMap getAccountSchedules(String accountId, String serverName) throws RemoteException;
	 
	/**
	 * Returns a map of all the schedules for the specified account ID scheduled against the specified workflow
	 * 
	 * @param accountId      - Account ID to check schedules for
	 * @param serverName     - Name of the server you are trying to retrieve the data from
	 * @return HashMap       - Key = WFName, Value = ArrayList of Schedules
	 */
	@SuppressWarnings("rawtypes")
	public HashMap getAccountSchedules(String accountId, String serverName, String xmlScheduleFileName, boolean active, boolean showAllSchedules) throws RemoteException;
	
	
	/**
	 * Raw ArrayList of schedule names for one account; element types are not fixed by the
	 * signature.
	 */
	public ArrayList getAccountScheduleNames(String acctId) throws RemoteException;

	/**
	 * Retrieve all calendars for an account ordered by calendar name
	 * @param accountName
	 * @return
	 * @throws RemoteException
	 */
	public List<ScheduleCalendar> getCalendars(String accountName) throws RemoteException;
	
	/**
	 * Get a single calendar defined for an account
	 *  
	 * @param accountName
	 * @param calendarName  Name of calendar to retrieve
	 * @return Calendar
	 */
	public Calendar getCalendar(String accountName, String calendarName) throws RemoteException;

	/**
	 * Add/replace a function calendar for an account
	 * @param accountName
	 * @param calendarName
	 * @param calendar
	 */
	public void addOrReplaceCalendar(String accountName, String calendarName, Calendar calendar) throws BridgeGateException, RemoteException;
	
	/**
	 * Delete a calendar for an account
	 * @param accountName
	 * @param calName
	 * @return
	 */
	public boolean deleteCalendar(String accountName, String calName)throws BridgeGateException, RemoteException;
	
	 /**
	 * Returns a map of all the schedules in the system for the specified account ID scheduled against the specified workflow
	 * 
	 * @param acctId         - Account ID to check schedules for
	 * @param wfName         - Name of the workflow to retrieve schedules from
	 * @param wfGroup        - Workflow Group filter
	 * @return HashMap       - Key = Category (Either: WFName or EventType), Value = ArrayList of Schedules
	 */
	@SuppressWarnings("rawtypes")
	public HashMap getWfGroupSchedules(String acctId, String wfName, String wfGroup) throws RemoteException;
	
	/**
	 * Returns a map of all the schedules in the system for the specified account ID and workflow name scheduled against the specified workflow
	 * 
	 * @param acctId         - Account ID to check schedules for
	 * @param wfName         - WFName filter
	 * @param wfGroup        - Workflow Group filter
	 * @param schName        - Schedule Name filter
	 * @return HashMap       - Key = Category (Workflow Name), Value = ArrayList of Schedules
	 */
	@SuppressWarnings("rawtypes")
	public HashMap getWfGroupSchedules(String acctId, String wfName, String wfGroup, String schName, boolean currCpuOnly) throws RemoteException;
	
	
	/**
	 * Returns a single schedule for the specified schedule ID
	 * 
	 * @param schId        - ID of schedule filter
	 * @return Schedule    - a single schedule
	 */
	public Schedule getSchedule(Schedule schId) throws RemoteException;
	
	/**
	 * Returns a map containing Key = ScheduleId, Value = Schedule from SchedulerPlugin cache.
	 * This includes all active schedules in the system.
	 * 
	 * @return HashMap       - Key = ScheduleId, Value = Schedule
	 */
	@SuppressWarnings("rawtypes")
	public HashMap getScheduleMap() throws RemoteException;
	 
	/**
	 * Raw ArrayList of system-level schedules, unlike the account-scoped lookups above.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getSystemSchedules() throws RemoteException;
	
	/**
	 * Retrieve count of schedules that have been processed where waitForLicense was set to true
	 * @return long - number of schedules
	 */
	public long getNumberOfQueuedSchedules() throws RemoteException;
	
	/**
	 * Get a map of schedules that have been queued as a result of waitForLicense being set to true
	 * @return Map - key = ScheduleId, value Schedule
	 */
	@SuppressWarnings("rawtypes")
	public Map getQueuedSchedulesMap() throws RemoteException;
	
	/**
	 * Returns a map of currently running schedules
	 * @return  Map - key = ScheduleId, value Schedule
	 */
	@SuppressWarnings("rawtypes")
	public Map getRunningSchedulesMap()throws RemoteException, Exception;
	
	/**
	 * Get a map of queued workflows/schedules
	 * @return
	 * @throws RemoteException
	 */
	@SuppressWarnings("rawtypes")
	public Map getQueuedWorkflowsMap()throws RemoteException;

	
	 /**
	 * Updates the given schedule
	 * 
	 * @param schedule        - schedule object
	 * @return                - result of the update
	 */
	public String setSchedule(Schedule schedule) throws RemoteException;
	
	/**
	 * Sets the status of the schedules for the given account and workflow
	 */
	public ArrayList setStatusForAccountSchedules(String acctId, String wfName, boolean status) throws RemoteException, Exception;
	
	/**
	 * Method to toggle a single schedule
	 * @param schId
	 * @param enabled
	 * @return
	 * @throws Exception
	 */
	public String setStatusForSchedule(Schedule schId, boolean enabled) throws RemoteException, Exception;
	
	/**
	 * Adds a schedule to the database
	 * @param schedule      - Schedule to add
	 * @return DatabaseName - Database the schedule is being added to
	 */
	public String addSchedule(Schedule schedule) throws RemoteException;
	
	 /**
	 * Removes a schedule from the database
	 * @param schedule      - Schedule to remove
	 * @return DatabaseName - Database the schedule is being removed from
	 */
	public String removeSchedule(Schedule schedule) throws RemoteException;
	
	/**
	 * Set the state of the BridgeGate scheduler
	 * @param enableScheduler          - If true, allow schedules to begin running, if false prevent schedules from starting
	 */
	public void setBridgeGateSchedulerEnabled(boolean enableScheduler) throws RemoteException;
	
	/**
	 * Sends a request to all the BridgeGate servers to reload their schedule cache
	 */
	public void refreshSchedules()throws RemoteException;
	
	/**
	 * Cleans the waiting for license workflows queue
	 * @param acctId         - Account ID
	 */
	public void removeQueuedWorkflows(String acctId)throws RemoteException;
	
	/**
	 * Retrieve all function calendars that are defined independent of accounts
	 * @return List<ScheduleCalendar> - List of function calendars
	 */
	 public List<ScheduleCalendar> getCalendarsForAllAccounts() throws RemoteException;
	
}
