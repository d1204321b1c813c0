/*
 * Web-side schedule service that sits between controllers and the scheduler EJB, the workflow
 * persisters and the gateway controller, for schedules, calendars, queues and the scheduler
 * switch. Most methods fetch the scheduler from SystemManager for each call and make one remote
 * call. The Map-returning methods write results into a model map under fixed keys and return it.
 * Error strings the scheduler returns are stored under VALIDATION_ERRORS, while thrown exceptions
 * become CommandExecutionException with a localized message. getSchedules adds cluster-wide
 * remaining counts to each schedule, and the queue-removal methods pause queued-workflow
 * reprocessing around their updates and pass batches to processQueueList.
 */
package com.norsalor.bridgegate.web4.schedule.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.QueuedItem;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.schedule.AccountQueueList;
import com.norsalor.bridgegate.web4.schedule.QueueManager;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.quartz.Calendar;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Stateless apart from the calls it makes, so one instance can serve all requests; every method
 * gets the scheduler fresh from SystemManager rather than keeping it in a field.
 */
public class ScheduleServiceImpl implements IScheduleService {
	@Override
	public Map addSchedule(Map model, Schedule schedule, Locale locale) throws CommandExecutionException {
		ArrayList errors = new ArrayList();
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			
			// A group given as "account/group" is cut to the part after the slash, e.g.
			// "acme/inbound" becomes "inbound". A value with no slash or with two or more slashes
			// is passed on unchanged.
			if (schedule.getWfGroup() != null) {
				String[] wfGroup = schedule.getWfGroup().split("/");
				if (wfGroup.length == 2) {
					schedule.setWfGroup(wfGroup[1]);	
				}
			}
			
			// A non-empty string from the scheduler is a validation message, not a failure; null
			// or "" means the schedule was accepted.
			String error = scheduler.addSchedule(schedule);
			if (error != null && error.length() > 0) {
				errors.add(error);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(
				LocalizedText.getLocalizedString("ERR_SAVING_SCHEDULE_", locale) + schedule.getKeyString(),
				e
			);
		}
		// On validation errors the submitted schedule is put back under SCHEDULE_MODEL together
		// with the messages. On success the model is left untouched.
		if (errors.size() > 0) {
			model.put("SCHEDULE_MODEL", schedule);
			model.put("VALIDATION_ERRORS", errors);
		}
		
		return model;
	}

	@Override
	public Map getSchedule(Map model, Account account, String scheduleName, String wfGroup, Locale locale) throws CommandExecutionException {
		Schedule schedule = new Schedule();
		try {
			schedule.setAccountName(account.getAccountName());
			schedule.setWfGroup(wfGroup);
			schedule.setName(scheduleName);
			schedule = SystemManager.getSchedulerEJB().getSchedule(schedule);
		} catch (Exception e) {
			// The cause is not attached, so only the localized message reaches the caller. A null
			// account also lands here, because getAccountName throws inside the try.
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_EXC_RETRIEVING_THE_SCHED", locale));
		}
		model.put("SCHEDULE_MODEL", schedule);

		return model;
	}

	@Override
	public ArrayList<Schedule> getSchedulesForAccountSorted(String accountName)	throws CommandExecutionException {
		ArrayList<Schedule> schedules = new ArrayList<Schedule>();
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			schedules = scheduler.getAccountScheduleNames(accountName);
		} catch (Exception e) {
			Log.error(this.getClass(), e);
		}
		return schedules;
	}

	@Override
	public ArrayList getSchedNamesForAccountSorted(String accountName) throws CommandExecutionException {
		ArrayList scheduleNames = new ArrayList();
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			ArrayList schedules = scheduler.getAccountScheduleNames(accountName);
			
			Schedule sched;
			String schedName;
			for (Iterator schItr = schedules.iterator(); schItr.hasNext();) {
				sched = (Schedule) schItr.next();
				schedName = sched.getName();
				scheduleNames.add(schedName);
			}
		
		} catch (Exception e) {
			Log.error(this.getClass(), e);
		}
		return scheduleNames;
	}

	/**
	 * Calendar here is the scheduler library's calendar type, not java.util.Calendar. It is null
	 * if the scheduler returns none.
	 */
	public Calendar getCalendar(String accountName, String calendarName, Locale locale)	throws CommandExecutionException {
		Calendar cal = null;		
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			
			cal = scheduler.getCalendar(accountName, calendarName);
		} catch (Exception e) {
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_EXC_RETRIEVING_THE_SCHED", locale));
		}
		
		return cal;
	}
	
	/**
	 * Adds or overwrites the named calendar for the account in one scheduler call. Failures use
	 * the same retrieval message key as the read methods.
	 */
	public void addOrReplaceCalendar(String accountName, String calendarName, Calendar cal, Locale locale)	throws CommandExecutionException {
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			scheduler.addOrReplaceCalendar(accountName, calendarName, cal);
		} catch (Exception e) {
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_EXC_RETRIEVING_THE_SCHED", locale));
		}	
	}	
	/**
	 * Returns the scheduler's own result. It is false only when the scheduler reports so, because
	 * an exception is turned into CommandExecutionException rather than a false return.
	 */
	public boolean deleteCalendar(String accountName, String calendarName, Locale locale) throws CommandExecutionException {
		boolean result = false;
		
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			result = scheduler.deleteCalendar(accountName, calendarName);
		} catch (Exception e) {
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_EXC_RETRIEVING_THE_SCHED", locale));
		}
		
		return result;
	}
	/**
	 * Every failure is rethrown without its cause, like the other calendar methods.
	 */
	public List<ScheduleCalendar> getCalendars(String accountName, Locale locale) throws CommandExecutionException {
		List<ScheduleCalendar> cals = new ArrayList<ScheduleCalendar>();
		
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			cals = scheduler.getCalendars(accountName);
		} catch (Exception e) {
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_EXC_RETRIEVING_THE_SCHED", locale));
		}
		
		return cals;
	}
	
	
	@SuppressWarnings("unchecked")
	public Map getSchedules(Map model, ArrayList<Account> _accounts, String wfGroup, String status, String sort, Locale locale) throws CommandExecutionException {
		HashMap<String,List<Schedule>> scheduleMap = new HashMap<String,List<Schedule>>();
		ArrayList<Schedule> allSch = new ArrayList<Schedule>();
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			for (Account _account : _accounts) {
				// The per-group call is made only when wfGroup is non-null and not "ALL". Both
				// null and "ALL" fetch every schedule of the account.
				if (wfGroup != null && (wfGroup == null || !"ALL".equals(wfGroup))) {
					scheduleMap.putAll(scheduler.getWfGroupSchedules(_account.getAccountName(), wfGroup, status, sort,true));
				} else {
					scheduleMap.putAll(scheduler.getAccountSchedules(_account.getAccountName(), status, sort, true,true));
				}
				// this is the special lengths map - remove this so it doesn't obscure the model items
				if(scheduleMap != null && scheduleMap.get("MAXLENGTHS") != null){
					ArrayList lengths = (ArrayList)scheduleMap.get("MAXLENGTHS");
					model.put("SCHEDULE_TBL_LNGTH0", lengths.get(0));
					model.put("SCHEDULE_TBL_LNGTH1", lengths.get(1));
					model.put("SCHEDULE_TBL_LNGTH2", lengths.get(2));
					// Removed before the loop below, which casts every value to a schedule list;
					// that cast would fail on the lengths entry.
					scheduleMap.remove("MAXLENGTHS");
				}
				// Each key maps to a list of schedules; the keys themselves are not kept in the
				// result.
				for ( Iterator itr = scheduleMap.keySet().iterator(); itr.hasNext(); ) {
					String key = (String) itr.next();
					ArrayList<Schedule> al = (ArrayList<Schedule>) scheduleMap.get(key);
					for (Schedule sched : al) {
						// A failure while counting is printed and the schedule is still listed,
						// with whatever values updateRemainingCount left on it.
						try{
					        updateRemainingCount(sched);
					    }catch(Exception ex){
					        ex.printStackTrace();
					    }
						allSch.add(sched);
						
					}
				}
				// Cleared for each account so the next putAll does not carry this account's lists
				// into the next pass and add them again.
				scheduleMap.clear();
			}
		} catch (RemoteException re) {
			re.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("REMOTE_EXCEPTION_ADMIN_SCHEDULES_CMD_", locale)	+ re.getMessage(), re);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_ADMIN_SCHEDULES_CMD_", locale) + e.getMessage(), e);
		}
		model.put("SCHEDULES_MODEL", allSch);
		return model;
	}

    /**
     * Sums the remaining file count for the schedule over all cluster servers and
     * marks it as executing if any server reports it as registered with a thread list.
     * @param sched
     */
    @SuppressWarnings("unchecked")
    void updateRemainingCount(Schedule sched) {
    	// Starts at zero and not executing, so a schedule with no cluster data or no reachable
    	// servers shows "0" and false.
    	long remainingCount = 0;
    	boolean isScheduleRegisteredAndHasList = false;
    	try{
    	Map<ServerLoadStats, ActiveThreads> clusterThreads = SystemManager.getClusterActiveThreads();
		if(clusterThreads != null && !clusterThreads.isEmpty()){
			ISystem sys;
			for (Map.Entry<ServerLoadStats, ActiveThreads> entry : clusterThreads.entrySet()) {
				try{
					// Each server's system interface is resolved and asked separately. A failure
					// on one server is printed and skipped, and its count is simply left out of
					// the sum.
					sys = (SystemManager.getSystem(entry.getKey())).get();
					Tuple2<Long,Boolean> tupl = sys.getRemainingFilesForSchedule(sched);
					// Counts add up across servers: if one server reports (3, false) and another
					// (5, true), the count is 8 and the executing flag is true.
					remainingCount = remainingCount + tupl.getFirst();
					// Once one server reports the schedule as registered, later false answers
					// cannot clear the flag.
					if(!isScheduleRegisteredAndHasList){
						isScheduleRegisteredAndHasList = tupl.getSecond();
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
    	}finally{
    		// Written in finally, so the schedule always gets a count and flag, even if getting
    		// the cluster map throws.
    		sched.setRemainingCount(String.valueOf(remainingCount));
    		sched.setIsExecuting(isScheduleRegisteredAndHasList);
    	}
    	
	}

	@SuppressWarnings("unchecked")
	public List<String> getWfGroupNamesForAccountSorted(String accountName, Locale locale) throws CommandExecutionException {
		List<String> wfGroupsForAccount = new ArrayList<String>();
		try {
			wfGroupsForAccount = BridgeGateController.getInstance().getWfGroupNamesForAccountSorted(accountName);
		} catch (Exception e) {
			Log.error(this.getClass(), e);
		}
		return wfGroupsForAccount;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList getWorkflowsForAccountSorted(String accountName, Locale locale) {
		ArrayList workflowsForAccount = new ArrayList();
		// Reloads the controller's group map on every call. Each key is expected to have the form
		// "account/group".
		Map<String, WorkflowGroup> workflowGroups = BridgeGateController.getInstance().refreshWfGroupMap();
		ArrayList wfGroupList = new ArrayList();
		
		for (Iterator itr = workflowGroups.keySet().iterator(); itr.hasNext();) {
			String key = (String) itr.next();
			// The account is the text before the first slash, compared without case, so
			// "Acme/Inbound" matches account "acme". A key with no slash makes substring throw.
			String workflowAccount = key.substring(0, key.indexOf("/"));
			if (accountName.toLowerCase().equals(workflowAccount.toLowerCase())) {
				wfGroupList.add(key);
			}
		}
		
		// Groups are ordered by their full key, and each group's workflows follow that group's own
		// sorted name list.
		Collections.sort(wfGroupList);
			for (Iterator itr1 = wfGroupList.iterator(); itr1.hasNext();) {
				String wfGroupName = (String) itr1.next();
				WorkflowGroup workflowGroup = workflowGroups.get(wfGroupName);
				Map<String, Workflow> workflows = workflowGroup.getWorkFlowMap();
				ArrayList list = workflowGroup.getWorkFlowsSorted();
				for (Iterator it2 = list.iterator(); it2.hasNext();) {
					String key2 = (String) it2.next();
					// Looks each sorted name up in the group's map, so the result holds Workflow
					// objects rather than names.
					Workflow workflow = workflows.get(key2);
					workflowsForAccount.add(workflow);
				}
			}
		return workflowsForAccount;
	}
	
	@SuppressWarnings("unchecked")
	public Map getSystemSchedules(Map model, Locale locale) throws CommandExecutionException {
		// The empty list is only a placeholder; it is replaced by the scheduler's list or
		// abandoned when the call throws.
		List<Schedule> systemSch = new ArrayList<Schedule>(1);
		try {
			systemSch = SystemManager.getSchedulerEJB().getSystemSchedules();
		} catch (RemoteException re) {
			re.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("REMOTE_EXCEPTION_ADMIN_SCHEDULES_CMD_", locale) + re.getMessage(), re);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_ADMIN_SCHEDULES_CMD_", locale) + e.getMessage(), e);
		}
		model.put("SYSTEM_SCHEDULE_MODEL", systemSch);
		return model;
	}
	
	/**
	 * Same flow as addSchedule, but the group value is not split and the schedule is not echoed
	 * into the model on validation errors.
	 */
	public Map modifySchedule(Map model, Schedule schedule, Locale locale) throws CommandExecutionException {
		ArrayList errors = new ArrayList();
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			String error = scheduler.setSchedule(schedule);
			if (error != null && error.length() > 0) {
				errors.add(error);
			}
		} catch (Exception e) {
			// Exceptions here are logged and rethrown, so the caller can tell the update failed.
			Log.error(this.getClass(), e);
			throw new CommandExecutionException(
				LocalizedText.getLocalizedString("ERR_SAVING_SCHEDULE_", locale) + schedule.getKeyString(),
				e
			);
		}
		if (errors.size() > 0) {
			model.put("VALIDATION_ERRORS", errors);
		}
		
		return model;
	}
	
	/**
	 * Sets the local controller flag first, then the scheduler's flag, then starts it. If a remote
	 * call throws, the local flag stays changed.
	 */
	public boolean startBridgeGateScheduler( Locale locale ) throws CommandExecutionException {
		boolean success = false;
		try {
			BridgeGateController.setBridgeGateSchedulerEnabled(true);
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			scheduler.setBridgeGateSchedulerEnabled(true);
			scheduler.startBridgeGateScheduler();
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_SCHEDULER_ENABLE_" , locale) + e.getMessage(), e);
		}
		
		// The returned value is never changed from its initial false in this method, so callers
		// learn of failure only through the exception.
		return success;
	}	
	
	/**
	 * Mirrors startBridgeGateScheduler in the same order, clearing the flags before stopping the
	 * scheduler.
	 */
	public boolean stopBridgeGateScheduler( Locale locale ) throws CommandExecutionException {
		boolean success = false;
		try {
			BridgeGateController.setBridgeGateSchedulerEnabled(false);
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			scheduler.setBridgeGateSchedulerEnabled(false);
			scheduler.stopBridgeGateScheduler();			
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_SCHEDULER_DISABLE_" , locale) + e.getMessage(), e);
		}

		return success;
	}
	
	/**
	 * Applies one running or stopped state to all schedules of an account, or of one group in it,
	 * and echoes the action back under SCHEDULE_STATUS.
	 */
	public Map setStatusForAccountSchedules(Map model, String scheduleAction, String wfGroup, String selectedAccountName, Locale locale) throws CommandExecutionException {
		ArrayList errors = new ArrayList();
		boolean setRunning = true;
		// Only "SCHEDULE_INACTIVE" stops schedules. Any other action, including null or an unknown
		// string, leaves setRunning true.
		if ("SCHEDULE_INACTIVE".equals(scheduleAction)) {
			setRunning = false;	
		} else if ("SCHEDULE_ACTIVE".equals(scheduleAction)) {
			setRunning = true;
		}
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			// "ALL" is sent to the scheduler as a null group; any other value, null included, is
			// passed through as given.
			if (null != wfGroup && "ALL".equals(wfGroup)) {
				errors = scheduler.setStatusForAccountSchedules(selectedAccountName, null, setRunning);
			} else {
				errors = scheduler.setStatusForAccountSchedules(selectedAccountName, wfGroup, setRunning);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(
				LocalizedText.getLocalizedString("ERR_SCHED_OCC_SETTING_SCHED_STAT", locale) + e.getMessage(), e);
		}
		// Uses the scheduler's returned list directly as the validation errors; an empty list adds
		// nothing to the model.
		if (errors.size() > 0) {
			model.put("VALIDATION_ERRORS", errors);
		}
		model.put("SCHEDULE_STATUS", scheduleAction);
		return model;
	}
	
	/**
	 * Sets one schedule running or stopped; a non-empty reply string is reported as a validation
	 * error, not thrown.
	 */
	public Map setStatusForSchedule(Map model, Schedule schedule, boolean status, Locale locale) throws CommandExecutionException {
		ArrayList errors = new ArrayList();
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			String error = scheduler.setStatusForSchedule(schedule, status);
			if (error != null && error.length() > 0) {
				errors.add(error);
			}
		} catch (Exception e) {
			Log.error(this.getClass(), e);
			throw new CommandExecutionException(
				LocalizedText.getLocalizedString("ERR_SCHED_OCC_SETTING_SCHED_STAT", locale) + e.getMessage(), e);
		}
		if (errors.size() > 0) {
			model.put("VALIDATION_ERRORS", errors);
		}

		return model;
	}

	/**
	 * Same pattern as modifySchedule; a failure reuses the save-error message with the schedule
	 * key appended.
	 */
	public Map removeSchedule(Map model, Schedule schedule, Locale locale) throws CommandExecutionException {
		ArrayList errors = new ArrayList();
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			String error = scheduler.removeSchedule(schedule);
			if (error != null && error.length() > 0) {
				errors.add(error);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(
				LocalizedText.getLocalizedString("ERR_SAVING_SCHEDULE_", locale) + schedule.getKeyString(),
				e
			);
		}
		if (errors.size() > 0) {
			model.put("VALIDATION_ERRORS", errors);
		}
		
		return model;
	}
	
	/**
	 * More than one account builds queue counts for all accounts, while exactly one builds them
	 * for that account only. An empty list makes get(0) throw, which is reported as a
	 * CommandExecutionException.
	 */
	public Map queManagerList(ArrayList<Account> accounts, Locale locale) throws CommandExecutionException {
		Map model = new HashMap();
		QueueManager queueManager = new QueueManager();
		Account account = null;
		try {
			if (accounts.size() > 1) {
				queueManager.incrementInboundQueue();
				queueManager.incrementOutboundQueue();
			} else {
				account = accounts.get(0);
				queueManager.incrementInboundQueue(account);
				queueManager.incrementOutboundQueue(account);	
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_ITEMS_GET_QUEUED_", locale)	+ e.getMessage(), e);
		}
		// Both results come from the same QueueManager, so QUEUE_LIST and QUEUE_MAP describe the
		// same snapshot.
		AccountQueueList accountQueueList = queueManager.getAccountQueueList();
		model.put("QUEUE_LIST", accountQueueList);
		model.put("QUEUE_MAP", queueManager.getQueueMap());
		
		return model;
	}
	
	/**
	 * queueType is matched without case to "SCHEDULED" or "RUNNING". Any other value leaves both
	 * model entries null, and a null queueType throws a NullPointerException outside any handling.
	 */
	public Map getScheduleQueue(String queueType, Locale locale) throws CommandExecutionException {
		Map model = new HashMap();
		Map schedMap = null;
		String displayType = null;

		try {
			if (queueType.equalsIgnoreCase("SCHEDULED")) {
				schedMap = SystemManager.getSchedulerEJB().getQueuedSchedulesMap();
				// Uses the overload without a locale, unlike the error messages, which use the
				// given locale.
				displayType = LocalizedText.getLocalizedString("QUEUED_SCHEDULES");
			} else if (queueType.equalsIgnoreCase("RUNNING")) {
				schedMap = SystemManager.getSchedulerEJB().getRunningSchedulesMap();
				displayType = LocalizedText.getLocalizedString("RUNNING_SCHEDULES");
			}
		} catch (RemoteException re) {
			re.printStackTrace();
			throw new CommandExecutionException(
				LocalizedText.getLocalizedString("REMOTE_EXCEPTION_SCHEDULES_CMD_", locale)	+ re.getMessage(),
				re
			);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(
				LocalizedText.getLocalizedString("EXCEPTION_ADMIN_CMD_", locale) + e.getMessage(),
				e
			);
		}
	
		model.put("SCHEDULE_PROCESS_MODEL", schedMap);
		model.put("DISPLAY_TYPE", displayType);
	
		return model;
	}

	/**
	 * Filters a scheduler process map by account. With more than one account every entry is
	 * copied. With one account, only keys whose parsed account name matches it, ignoring case, are
	 * kept.
	 */
	public Map dispScheduleProcess(ArrayList<Account> accounts, Map scheduleProcessMap, Locale locale) throws CommandExecutionException {
		Map model = new HashMap();
		HashMap scheduleProcessMapForAccount = new HashMap();
		String key = "";
		for (Iterator itr = scheduleProcessMap.keySet().iterator(); itr.hasNext();) {
			key = (String) itr.next();
			// Every key is parsed, even when more than one account makes the parsed name unused.
			ScheduleKey schedKey = new ScheduleKey(key);
			if (accounts.size() > 1) {
				List scheduleList = (List) scheduleProcessMap.get(key);
				scheduleProcessMapForAccount.put(key, scheduleList);
			} else {
				if (schedKey.getAccountName() != null && schedKey.getAccountName().equalsIgnoreCase(accounts.get(0).getAccountName())) {
					List scheduleList = (List) scheduleProcessMap.get(key);
					scheduleProcessMapForAccount.put(key, scheduleList);
				}
			}
		}
		model.put("SCHEDULE_PROCESS_MODEL", scheduleProcessMapForAccount);

		return model;
	}
	
	/**
	 * Returns the list stored under the key, or an empty list when the map is null or lacks the
	 * key, so the view always gets a list.
	 */
	public Map getOutboundQueueByWf(String queueMapKey, Map queueMap, Locale locale) throws CommandExecutionException {
		Map model = new HashMap();
		ArrayList queueList = new ArrayList();
	
		 if (queueMap != null &&  queueMap.containsKey(queueMapKey)) {
			 queueList = (ArrayList) queueMap.get(queueMapKey);
         }
	
		model.put("QUEUE_LIST", queueList);

		return model;
	}
	
	/**
	 * Looks up the status log for one schedule by account, group and name.
	 */
	public Map getScheduleLog(String accountName, String scheduleKey, String isAdminSchedule, String wfGroup, Locale locale) throws CommandExecutionException {
		Map model = new HashMap();
		ArrayList scheduleLogList = null;
		Schedule schedule = new Schedule();
		
		// Any non-null value, even "false", marks the lookup as a system schedule; only null
		// leaves it an account schedule.
		if (isAdminSchedule != null) {
			schedule.setSystemSchedule(true);
		}
		
		schedule.setAccountName(accountName);
		schedule.setWfGroup(wfGroup);
		schedule.setName(scheduleKey);
		
		try {
			BridgegatePersister bp = BridgegatePersister.getInstance();
			scheduleLogList = bp.getScheduleStatusLog(schedule, 50);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_SCHEDULE_GET_LOG_", locale)	+ e.getMessage(), e);
		}
		model.put("SCHEDULE_MODEL", scheduleLogList);
		model.put("SCHEDULE_NAME", scheduleKey);

		return model;
	}

	/**
	 * Removes one queued workflow item, updating the transaction, the workflow and the item in
	 * that order, each through the persister.
	 */
	public Map removeQueuedItem(User user, String transId, String wfItemId, Locale locale) throws CommandExecutionException	{
		Map model = new HashMap();
		String comment = "";
		String errorMessage = null;
		try	{
			WorkFlowPersister wfPersister = WorkFlowPersister.getInstance();
			Workflow workflow = wfPersister.getWorkFlow(transId);
			// Throws inside the try if transId finds no workflow; the handler then wraps it as a
			// transaction-info error.
			IWorkflowItem queuedItem = workflow.getWfItemById(wfItemId);
			Transaction trans = workflow.getWfSession().getTransaction();
			// Pattern with a 12-hour clock and an AM/PM marker. SimpleDateFormat is created for
			// each call, so no formatter is shared between threads.
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
			String dtStr = formatter.format(new java.util.Date()).toString();
			// Stop the transaction polling thread
			WebUtil.stopReprocessingQueuedWorkflows();
			// A new entry is appended to any existing comment after a "<br>". Both branches record
			// the old status, the user and the new removed-from-queue status.
			if (trans.getComment() != null && trans.getComment().length() > 0) {
				comment = trans.getComment() + "<br>" + dtStr + " " + user.getUserName() + "->" 
				+ LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_",locale) + trans.getStatus() + LocalizedText.getLocalizedString("_FRG_TO_",locale) 
				+ IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE + "<br>";
			} else {
				comment = dtStr + " " + user.getUserName() + "->" 
				+ LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_",locale) + trans.getStatus() + LocalizedText.getLocalizedString("_FRG_TO_",locale) 
				+ IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE + "<br>";
            }
			trans.setComment(comment);
			trans.appendStatusMessage(comment);
			trans.setStatus(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE);
			wfPersister.updateTransaction(trans);
			workflow.setStatus(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE);
			wfPersister.updateWorkFlow(workflow);
			
			// also mark the workflow item as removed from the queue
			if (queuedItem != null) {
				queuedItem.setStatus(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE);
				queuedItem.appendStatusMessage(
					dtStr + ": " + LocalizedText.getLocalizedString("MSG_QUEUE_REMOVED", locale) + " - " + user.getUserName()
				);
				
				wfPersister.updateWorkFlow(queuedItem);					
			}
		} catch (Exception e) {
			e.printStackTrace();					
			errorMessage = LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET",locale);
			throw new CommandExecutionException(
				LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET",locale) + e.getMessage(),
				e
			);
		} finally {
			// Restart the transaction polling thread
			WebUtil.allowReprocessQueuedWorkflows();
		}
		
		return model;
	}
	
	/**
	 * Convenience overload that always pauses queue reprocessing during the removal.
	 */
	public Map removeQueuedItems(User user, String[] txnqueued, Map queueMap, Locale locale) throws CommandExecutionException {
		return removeQueuedItems(user, txnqueued, queueMap, locale, true);
	}
	
	
	@SuppressWarnings("unchecked")
	public Map removeQueuedItems(User user, String[] txnqueued, Map queueMap, Locale locale, boolean pauseQueueProcesssing) throws CommandExecutionException {
		Map model = new HashMap();
		String comment = "";
		String errorMessage = null;
		String queueMapKey = "";
		try {
			WorkFlowPersister wfPersister = WorkFlowPersister.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
			String dtStr = formatter.format(new java.util.Date()).toString();
			
			ArrayList<QueuedItem> queueList = new ArrayList<QueuedItem>();
			for (int i = 0; i < txnqueued.length; i++) {
				queueMapKey = txnqueued[i];
				// Reset for each key, so a key with no entry starts with an empty list rather than
				// the previous key's items.
				queueList = new ArrayList<QueuedItem>();
				if (queueMap != null &&  queueMap.containsKey(queueMapKey)) {
					queueList = (ArrayList<QueuedItem>) queueMap.get(queueMapKey);
				}
				
				if ((queueList == null) || (queueList.isEmpty())) { // endeavour to remove any queued items not in the QueueMap
					IScheduler iScheduler = SystemManager.getSchedulerEJB();
					HashMap<String,Workflow> queuedWfMap = (HashMap<String,Workflow>) iScheduler.getQueuedWorkflowsMap();
					
					// Only workflows whose workflow key equals the requested key are taken out of
					// the scheduler's queue. The scheduler map key, not the workflow key, is
					// passed to the removal call.
					for (Iterator itr = queuedWfMap.keySet().iterator(); itr.hasNext();) {
						String wfMapKey = (String) itr.next();
						Workflow wf = queuedWfMap.get(wfMapKey); 
		                if (wf != null && queueMapKey.equals(wf.getWfKey())) {
		                	iScheduler.removeQueuedWorkflows(wfMapKey);
		                	
		                	// Builds a filter on the workflow's account id, group id and workflow
		                	// id, looked up with lower-cased group and workflow names, and on the
		                	// GET_DATA item type.
		                	String where = "WHERE wfi.STATUS_XREF = 6 AND t.ACCOUNT_ID = " 
		                		+ AdminPersister.getAccountIdByName(wf.getAccountName()) + " AND t.WORKFLOW_GROUP_XREF = " 
		                		+ ManagedValueFactory.intVal(BridgeGateController.getWFGroupIdByName(
		                		wf.getAccountName(), wf.getWorkflowGroupName().toLowerCase(), null)) 
		                		+ " AND t.WORKFLOW_NAME_XREF = " 
		                		+ ManagedValueFactory.intVal(WorkFlowPersister.getWFIdByName(wf.getAccountName(), wf.getWorkflowGroupName().toLowerCase(), wf.getName().toLowerCase(), null)) 
		                		+ " AND wfi.WF_ITEM_TYPE_XREF = " + BridgegatePersister.getInstance().getWFItemTypeId("GET_DATA");
		                	queueList = wfPersister.getQueuedWorkFlows(where);
		                	
		                	processQueueList(queueList, user, locale);
		                }
					}
				} else {
					// The pause wraps only the direct path. The finally block still re-enables
					// reprocessing whenever the flag is set, whichever path ran.
					if (pauseQueueProcesssing) {
						// Stop the transaction polling thread
						WebUtil.stopReprocessingQueuedWorkflows();
					}
					processQueueList(queueList, user, locale);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();					
			errorMessage = LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET",locale);
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET",locale) + e.getMessage(), e);
		} finally {
			if (pauseQueueProcesssing) {
				// Restart the transaction polling thread
				WebUtil.allowReprocessQueuedWorkflows();
			}
		}
		return model;
	}
	/**
	 * Marks every item in the list as removed from the queue with one persister call. A null or
	 * empty list is a no-op. Failures are logged and rethrown as unchecked exceptions, so callers
	 * can tell whether the update happened.
	 */
	public void processQueueList( List<QueuedItem> queueList, User user, Locale locale) {
		if (queueList != null && !queueList.isEmpty()) {
			
			try {
				WorkFlowPersister wfPersister = WorkFlowPersister.getInstance();
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
				String dtStr = formatter.format(new java.util.Date()).toString();
				// The transaction comment always names the queued status as the old one, rather
				// than reading each transaction's current status.
				String comment = dtStr + " " + user.getUserName() + "->"
				+ LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_", locale) + " " + IWorkflowStatus.STATUS_QUEUED
				+ LocalizedText.getLocalizedString("_FRG_TO_", locale) + " " + IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE + "<br>";
				
				// Takes its locale from the Spring context holder, not from the locale parameter,
				// so this message and the comment above can be in different languages.
				String wfItemStatusMsg = 
					dtStr + ": " + LocalizedText.getLocalizedString("MSG_QUEUE_REMOVED", LocaleContextHolder.getLocale()) + " - " + user.getUserName();
		
				List<String> txnIds = new ArrayList<String>(1);
				List<String> wfItemIds = new ArrayList<String>(1);
		
				// The two id lists stay aligned by index, position for position, which is how the
				// persister pairs each transaction with its item.
				for (QueuedItem queuedItem : queueList) {
					txnIds.add(queuedItem.getTransId());
					wfItemIds.add(queuedItem.getWfItemId());
				}
				
				if (txnIds != null && !txnIds.isEmpty()) {
					wfPersister.updateRemoveFromQueueStatus(txnIds.toArray(new String[] {}), wfItemIds.toArray(new String[] {}), comment, wfItemStatusMsg);
				}
			} catch (Exception ex) {
				Log.error(getClass(), " processQueueList() ", ex);
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * The force-disable flag overrides the enabled flag, so a force-disabled scheduler reports
	 * false even when enabled.
	 */
	public boolean schedulerStatus(Locale locale)	{
		boolean retVal = BridgeGateController.isBridgeGateSchedulerEnabled();
		if (BridgeGateController.isBridgeGateSchedulerForceDisabled()) {
			retVal = Boolean.FALSE;
		}
		return retVal;
	}	

	/**
	 * Same pattern as getCalendars, but not limited to one account; failures are rethrown without
	 * the cause.
	 */
	public List<ScheduleCalendar> getCalendarsForAllAccounts(Locale locale)	throws CommandExecutionException {
		List<ScheduleCalendar> cals = new ArrayList<ScheduleCalendar>();
		try {
			IScheduler scheduler = SystemManager.getSchedulerEJB();
			cals = scheduler.getCalendarsForAllAccounts();
		} catch (Exception e) {
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_EXC_RETRIEVING_THE_SCHED", locale));
		}
		
		return cals;	
	}

}
