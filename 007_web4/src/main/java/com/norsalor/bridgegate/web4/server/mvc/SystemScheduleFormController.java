/*
 * Serves the admin pages for system schedules. formBackingObject builds the Schedule form object,
 * read from request attributes: AID is the account, MODE is the action and SCHED is a schedule
 * key. It finds the stored schedule whose key string matches SCHED, turns its dates and times into
 * display strings, and loads the workflow and calendar choices, marking the ones already chosen.
 * referenceData adds list boxes to the model. editSysSched saves an edited schedule, pushes
 * retention settings to the controller singleton and refreshes the scheduler. viewScheds can run a
 * database backup and then lists schedules, and chngStatus enables or disables one schedule.
 */
package com.norsalor.bridgegate.web4.server.mvc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.schedule.mvc.ScheduleMgrController;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.oam.DatabaseBackupTransactionArchiver;
import com.norsalor.util.log.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;

/**
 * Collaborators come in through the setters below. The request methods call sessionMgr,
 * scheduleService, groupService, lbInputUtil and msger without null checks, so each must be
 * injected before a request is served.
 */
public class SystemScheduleFormController extends ExtAbstractMultiFormController {
	private SessionManager sessionMgr;
	private IGroupService groupService;
	private IScheduleService scheduleService;
	private String successView2;
	private ListBoxInputUtil lbInputUtil;
	private WorkFlowMgrController wfMgrController;
	
	private ScheduleMgrController scheduleMgrController;
	private Msger msger;
	
	
	
	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public ScheduleMgrController getScheduleMgrController() {
		return scheduleMgrController;
	}

	public void setScheduleMgrController(
			ScheduleMgrController scheduleMgrController) {
		this.scheduleMgrController = scheduleMgrController;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public IGroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(IGroupService groupService) {
		this.groupService = groupService;
	}

	public IScheduleService getScheduleService() {
		return scheduleService;
	}

	public String getSuccessView2() {
		return successView2;
	}

	public void setSuccessView2(String successView2) {
		this.successView2 = successView2;
	}

	public void setScheduleService(IScheduleService scheduleService) {
		this.scheduleService = scheduleService;
	}
	
	public WorkFlowMgrController getWfMgrController() {
		return wfMgrController;
	}

	public void setWfMgrController(WorkFlowMgrController wfMgrController) {
		this.wfMgrController = wfMgrController;
	}

	

	/**
	 * Does no initialization and checks no injected properties.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		
	}

	/**
	 * Builds the command object from scratch on every call, with a fresh Schedule as the starting
	 * point.
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {		
		Map _model = new HashMap();
		Schedule command = new Schedule();
		// AID carries an account name, and its presence decides whether an existing schedule is
		// looked up.
		String accountName = (String)request.getAttribute("AID");
		String mode = (String)request.getAttribute("MODE");
		// The session account option may be the literal "ALL".
		String accountId = (String)sessionMgr.getAccountOption(request);
		ArrayList<Account> _sessAccs = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
		
		// A stored schedule is loaded only when MODE is not "new" (case-insensitive) and AID is
		// present; otherwise the command stays a blank Schedule.
		if( !StringUtils.equalsIgnoreCase(mode, "new")&& accountName!=null ) {
			
			// With option "ALL" the account name becomes "ALL"; otherwise it is the first session
			// account's name, which assumes the session holds at least one account.
			if(StringUtils.equals(accountId, "ALL")){
				command.setAccountName(accountId);
			}else{
				command.setAccountName( ((ArrayList<Account>)sessionMgr.getAccountRefs(request)).get(0).getAccountName());
			}
			
			// SCHED is compared exactly with each schedule's getKeyString().
			String scheduleKey = (String)request.getAttribute("SCHED");
			try{
				if (scheduleKey != null){
			    	// Linear scan in which the first matching schedule replaces the command
			    	// object, so the account name set above is kept only when nothing matches.
			    	List<Schedule> sysScheds = BridgegatePersister.getInstance().getSystemSchedules();
			    	for (Schedule sched : sysScheds){
			    		if (sched.getKeyString().equals(scheduleKey)){		    			
			    			command = sched;
							break;
			    		}
			    	}
			         
			        // Build the string display of end date
			        if (command.getEndDate() != null){
			            // Dates are formatted for the request locale, while the three times below
			            // use a fixed 24-hour pattern, e.g. 2:05 pm becomes "14:05".
			            command.setEndDateString(DateUtil.formatDate(command.getEndDate().getTime(), LocaleContextHolder.getLocale()));
			        }
			        
			        // Build the string display of start date
			        if (command.getStartDate() != null){
			            command.setStartDateString(DateUtil.formatDate(command.getStartDate().getTime(), LocaleContextHolder.getLocale()));
			        }
			        
					// Build the string display of time
					if (command.getTime() != null){
						command.setTimeString(DateUtil.formatDate(command.getTime().getTime(),"HH:mm"));
					}
					
					// Build the string display of end time
					if (command.getEndTime() != null){
						command.setEndTimeString(DateUtil.formatDate(command.getEndTime().getTime(),"HH:mm"));
					}
									
					// Build the string display of run time
					if (command.getRunTime() != null){
						command.setRunTimeString(DateUtil.formatDate(command.getRunTime().getTime(),"HH:mm"));
					}
					
				}
			}catch(Throwable e){
				command = new Schedule();
				Log.error(getClass(),"Failed. Errors found while trying to get schedule with scheduleKey="+scheduleKey.toString()); 
			} 
		}
		
		// The choice lists come from the AID account when it is non-empty, otherwise from the
		// first session account.
		String newAccountName = "";
		if (accountName !=null && !StringUtils.isEmpty(accountName)) {
			newAccountName = accountName;
		}else {
			newAccountName = _sessAccs.get(0).getAccountName();
		}
		
		try{
			// Each of the four lists is fetched in its own try block, so one failure is logged and
			// leaves only that list unset. The Avail workflow list is trimmed below while the Tot
			// list is iterated.
			command.setWfsAvailList( scheduleService.getWorkflowsForAccountSorted(newAccountName, LocaleContextHolder.getLocale()) );
		}catch (Throwable t) { 
			Log.error(getClass(),"Failed. Errors found while trying to edit schedule calling setWfsAvailList"); 
		}
		try{	
			command.setWfsAvailListTot( scheduleService.getWorkflowsForAccountSorted(newAccountName, LocaleContextHolder.getLocale()) );
		}catch (Throwable t) { 
			Log.error(getClass(),"Failed. Errors found while trying to edit schedule calling setWfsAvailListTot"); 
		}
		try{
			command.setCalsAvailList( scheduleService.getCalendars(newAccountName, LocaleContextHolder.getLocale()) );                                                               
		}catch (Throwable t) { 
			Log.error(getClass(),"Failed. Errors found while trying to edit schedule calling setCalsAvailList"); 
		}
		try{
			command.setCalsAvailListTot( scheduleService.getCalendars(newAccountName, LocaleContextHolder.getLocale()) );
		}catch (Throwable t) { 
			Log.error(getClass(),"Failed. Errors found while trying to edit schedule calling setCalsAvailListTot"); 
		}
		
		//build workflow ids string
		if ( command.getWorkflows()!=null ) {
			StringBuffer wfsb = new StringBuffer();
			int i=0;
			for(WorkflowKey wfk : command.getWorkflows()) {
				String idkey = "item/"+wfk.getWorkflowGroup()+"/"+wfk.getWorkflowName();
				if (i==0)
					wfsb.append(idkey);
				else
					wfsb.append("~"+idkey);
				command.setWfIds(wfsb.toString());
				i++;
				//remove from drop down 
				for (Workflow awf : command.getWfsAvailListTot()){
					if (StringUtils.equals(awf.getName(), wfk.getWorkflowName() ) && 
						StringUtils.equals(awf.getWfGroup().getName(), wfk.getWorkflowGroup() ) &&
						StringUtils.equals(awf.getWfGroup().getAccountName(), wfk.getAccountName()) ){
						command.getWfsAvailList().remove(awf);
					}
				}
				 
			}
		}
		
		//build calendar names string
		ArrayList<ScheduleCalendar> scList = new ArrayList<ScheduleCalendar>();
		// Shared across all calendars so that "~" is placed only between parts, never before the
		// first.
		boolean isFirstTime = true;
		StringBuffer sb = new StringBuffer();
		if(command.getCalsAvailListTot()!=null) {
			for(ScheduleCalendar sc : command.getCalsAvailListTot()) {
				boolean isFound = false;
				for(String nm : command.getCalendarNames() ) {
					if (StringUtils.equalsIgnoreCase(sc.getCalendarName(), nm)) {
						String idkey = "item/Calendars/"+nm;
						if (!isFirstTime)
							sb.append("~");
						sb.append(idkey);
						command.setCalIds(sb.toString());
						isFound = true;
						isFirstTime = false;
					}
				}
				if (!isFound)
					scList.add(sc);
			}
			// The available calendar list is replaced only when the full list loaded; otherwise it
			// keeps whatever was set above.
			command.setCalsAvailList(scList);
		}
		
		// Interval unit type 0 selects "month1" and "year1"; any other value selects "month2" and
		// "year2".
		if(command.getIntervalUnitType() == 0)
			command.setMonthRadio("month1");
		else
			command.setMonthRadio("month2");
		
		if(command.getIntervalUnitType() == 0)
			command.setYearRadio("year1");
		else
			command.setYearRadio("year2");
		
		// Priority is copied into its string form field for display, e.g. 5 becomes "5".
		command.setPriorityString( String.valueOf(command.getPriority()) );
		
		return command;
	}


	/**
	 * Supplies the list-box models for the form view. A command that is not a Schedule falls back
	 * to a blank Schedule's defaults.
	 */
	@Override
	protected Map referenceData(HttpServletRequest request
								,Object object
								,Errors errors) throws CommandExecutionException {
		Schedule _schedule = new Schedule();
	    if (object instanceof Schedule) 
	    	_schedule = (Schedule)object;
	    
	    
		Map model = new HashMap();
		String accOption = (String)sessionMgr.getAccountOption(request);
		ArrayList<Account> _accounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
		// Account box built from the session's account references.
		model.put("ACCOUNTS", lbInputUtil.listDynAccsBox(null, _accounts, true));
		// Status box preselected with the enabled flag as text, "true" or "false".
		model.put("schedStatusByLB", lbInputUtil.listSchedChngStatusBox( String.valueOf( _schedule.getEnabled() )));
		
		// Builds both misfire boxes, cron items and simple items, each preselected with the
		// schedule's localized misfire instruction.
		model.put("schedMisfireCronByLB", lbInputUtil.listSchedMisfireBox(_schedule.getMisfireInstructionLocalized(_schedule.getMisfireInstruction()), Schedule.getMisfireCronItems()));
		model.put("schedMisfireSimpleByLB", lbInputUtil.listSchedMisfireBox(_schedule.getMisfireInstructionLocalized(_schedule.getMisfireInstruction()), Schedule.getMisfireSimpleItems()));

		// An interval unit of "ADVANCED" (any case) exposes the cron box as schedMisfireByLB;
		// every other unit, null included, exposes the simple box.
		if("ADVANCED".equalsIgnoreCase(_schedule.getIntervalUnit())){
			model.put("schedMisfireByLB", model.get("schedMisfireCronByLB"));
		}else{
			model.put("schedMisfireByLB", model.get("schedMisfireSimpleByLB"));
		}

		return model;
	}

	/**
	 * Saves a system schedule.
	 * @param request
	 * @param response
	 * @param form
	 * @param errors
	 * @return ModelAndView
	 */
	public ModelAndView editSysSched(HttpServletRequest request
			 						,HttpServletResponse response
			 						,Schedule form
			 						,BindException errors) throws CommandExecutionException {
		// Controller singleton that receives the retention settings below.
		BridgeGateController bgc = BridgeGateController.getInstance();
		Map model = new HashMap();
		
		Schedule schdule = form;
		// The persister returns the model map. Its "SUCCESS" entry is unboxed as a Boolean, so it
		// must be present, and "VALIDATION_ERRORS" holds any error text.
		model = BridgegatePersister.getInstance().updateSystemSchedule(model, form);
		
		//If Schedule Name is equal to Database Transaction History Purge, save new DB Active Retention Days
		if(schdule.getKey().getScheduleName().equalsIgnoreCase("Database Transaction History Purge"))
		{
			//Save new DB Active Retention Days in db
			BridgegatePersister.getInstance().updateActiveRetentionDays(form.getRetentionDays());
		}
		
		// These three retention values are pushed to the controller on every save, whichever
		// schedule was edited and whether or not the save succeeded.
		bgc.setDbActiveRetentionPeriod(String.valueOf(form.getActiveTransRetentionDays()));
		bgc.setDbHistoricallRetentionPeriod(String.valueOf(form.getHistoricalTransRetentionDays()));
		bgc.setDBHistoryPeriod(String.valueOf(form.getRetentionDays()));
		
		// The scheduler is refreshed only after a successful save; a refresh error is logged and
		// does not change the response.
		boolean success = ((Boolean)model.get( "SUCCESS" )).booleanValue();
		if (success) {
			try {
		        SystemManager.getSystem().refreshScheduler();
		    } catch (Exception ex) {
		        Log.error(getClass(), "chngStatus() error Refreshing Scheduler", ex);
		    }
		}
		
		// Non-empty validation text is added as a global error, and the form view is rendered
		// again with its reference data and the binding model, so the user sees the message beside
		// the entered values.
		String errorMsg = (String)model.get("VALIDATION_ERRORS");
		if(errorMsg!=null && errorMsg.length()>0) {
			Log.error(getClass(),"Failed. Errors found while trying to edit schedule");
			errors.reject(null,errorMsg);
			
			ModelAndView mav = new ModelAndView();
			mav.setViewName(getFormView());
			mav.addAllObjects(referenceData(request, form, errors));
			mav.addAllObjects(errors.getModel());
			
			return mav; //send directly to the form.
		}else {
			// The localized "SCHED_SAVED" text goes to the user and the English sentence goes with
			// it.
			msger.INFO( LocalizedText.getLocalizedString("SCHED_SAVED", LocaleContextHolder.getLocale()), "Success. Schedule "+form.getName()+" was successfully modified. " );
			
			// Clears the schedule kept in the session before returning to the list.
			request.getSession().removeAttribute("_schedule");
			model.put("_schedule", "BAM Adapter History Purge");
			model.put("_schedule", "BAM Event History Purge");
			model.put("_schedule", "BridgeGate Connect History Purge");
			model.put("_schedule", "Cloud History Purge");
			model.put("_schedule", "Data Depot History Purge");
			model.put("_schedule", "Workflow Data Archive Retention");
			model.put("_schedule", "Database Backup Administrative Tables");
			model.put("_schedule", "Database Backup Transaction Tables");
			model.put("_schedule","Database Transaction History Purge");
			model.put("_schedule","Server Stats History Purge");
			model.put("_schedule","User Interaction History Purge");
			model.put("_schedule","Data History Purge");
			// The success view is returned without the model map.
			return new ModelAndView (getSuccessView());
		}
	}

	/**
	 * Lists the system schedules, running a backup first when requested.
	 * @param request
	 * @param response
	 * @return ModelAndView
	 */
	public ModelAndView viewScheds(HttpServletRequest request
									,HttpServletResponse response
									,Schedule form
									,BindException errors) throws CommandExecutionException{
		// Lists schedules, running a backup first when MODE is "BACKUPNOW".
		Map model = new HashMap();
		String accOption = (String)sessionMgr.getAccountOption(request);
		String mode = (String)request.getAttribute("MODE");
		
		User _user = (User)sessionMgr.getUser(request);
		String accountName = "";
		String accountId = (String)sessionMgr.getAccountOption(request);
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
		// With exactly one session account that account is used; with none or several, the name is
		// "ALL" and a blank Account is used for event logging.
		if( _accounts!=null && _accounts.size()==1  ) {
			accountName = _accounts.get(0).getAccountName();
			account = _accounts.get(0);
		}
		else {
			accountName = "ALL";
			account = new Account();
		}
		
		//BACKUP NOW
		
		if ("BACKUPNOW".equalsIgnoreCase(mode)){
			try {
				// SCHED is matched case-insensitively against the two backup schedule names. The
				// administrative one runs the scheduler's database archiver and the transaction
				// one backs up today's data; each logs a "BACKUP_NOW_HISTORY" user event. Any
				// other key runs nothing.
				String scheduleKey = (String)request.getAttribute("SCHED");
				if("Database Backup Administrative Tables".equalsIgnoreCase(scheduleKey))
				{
					//Perform the Administrate Table backup Now
			         Scheduler.getInstance().runDBArchiver();
			         
			         groupService.logUserEvent(account, accOption, _user, "BACKUP_NOW_HISTORY", request, LocaleContextHolder.getLocale());
			         		         
				}
				else if ("Database Backup Transaction Tables".equalsIgnoreCase(scheduleKey))
				{
					DatabaseBackupTransactionArchiver archiver = new DatabaseBackupTransactionArchiver();
					archiver.backUpTodaysData();
					
					groupService.logUserEvent(account, accOption, _user, "BACKUP_NOW_HISTORY", request, LocaleContextHolder.getLocale());
					
				}
			} catch (Exception ex) {
			// A backup failure is logged and shown as an error message, and the listing still
			// follows.
			Log.error(getClass(), "sysSchedsView() error running Backup Now:", ex);
			msger.ERR("Backup Now failed.", "Failed. Errors found while trying to run Backup Now");
			}	
		}
		
		
		// /end for backup now
		if (accountId!=null && accountId.length()>0) {
			// Looks up the account with its dependants, and its name replaces accountName only
			// when both the account and its name are non-null. Lookup exceptions are ignored.
			try{
				Account _account = groupService.getSinAccWithDependants(_user, accountId, "ALL", LocaleContextHolder.getLocale());
				if (_account==null || _account.getAccountName()==null) {
				}else {
					accountName = _account.getAccountName();
				}
			}catch (Exception le) {
			}
		}
		
		
		String accountSId = "";
		String groupBy = (String)request.getAttribute("SCHED_GROUP_BY");
		String wfGroup = (String)request.getAttribute("WORKFLOW_GROUP");
		String status = (String)request.getAttribute("SCHEDULE_STATUS");
		String sort = (String)request.getAttribute("SCHEDULE_SORT");

		// Status defaults to "SCHEDULE_ACTIVE" when missing or empty; sort defaults to "gA" only
		// when missing, so an empty sort is passed on unchanged.
		if( status==null || status.length()==0 ) 
			status = "SCHEDULE_ACTIVE";
		if( sort == null)
			sort = "gA";
		
		try{
			// The service fills and returns the model, given an empty list argument. If it throws,
			// the error is swallowed and the page gets only the group-by box.
			model = scheduleService.getSchedules(model, new ArrayList<>(), wfGroup, status, sort, sessionMgr.getSessionLocale(request) );
		}catch (Throwable synx) {
		}
		
		// Group-by box preselected with the SCHED_GROUP_BY attribute.
		model.put("schedGrpByLB", lbInputUtil.listSchedLstGrpByBox(groupBy));
		
		return new ModelAndView (getSuccessView(),model);
	}
	
	
	/**
	 * Enables or disables a system schedule.
	 * @param request
	 * @param response
	 * @return ModelAndView
	 */
	public ModelAndView chngStatus(HttpServletRequest request
									,HttpServletResponse response
									,Schedule form
									,BindException errors) throws CommandExecutionException{
		// SCHED names the schedule and MODE gives the wanted state.
		Map model = new HashMap();
		
		String mode = (String)request.getAttribute("MODE");
		String scheduleKey = (String)request.getAttribute("SCHED");
		// The key string is parsed into a ScheduleKey to get its account name.
		ScheduleKey sk = new ScheduleKey(scheduleKey);
		Account _account = new Account();
		_account.setAccountName(sk.getAccountName());
		Schedule schedule  = new Schedule();
		
		try{
			if (sk != null){
   			 	// Same exact key-string scan as formBackingObject; when nothing matches, schedule
   			 	// stays a blank Schedule.
   			 	List<Schedule> sysScheds = BridgegatePersister.getInstance().getSystemSchedules();
   			 	for (Schedule sched : sysScheds){
   			 		if (sched.getKeyString().equals(scheduleKey)){
   			 			schedule = sched;
   			 			break;
   			 		}
   			 	}
			}	
		}catch(Throwable e){
			schedule  = new Schedule();
			Log.error(getClass(),"Failed. Errors found while trying to get schedule with scheduleKey="+scheduleKey.toString()); 
		} 
		
		boolean success = false;

		
		// Only the exact, case-sensitive modes "DISABLE" and "ENABLE" update anything; any other
		// mode leaves success false and adds no success message.
		if (schedule!=null && mode!=null && ("DISABLE".equals(mode) || "ENABLE".equals(mode))) {
			// Enabled becomes true only for "ENABLE".
			schedule.setEnabled( "ENABLE".equals(mode));
			model = BridgegatePersister.getInstance().updateSystemSchedule(model, schedule);
			
			// As in editSysSched, the persister's "SUCCESS" entry must be a Boolean.
			success = ((Boolean)model.get( "SUCCESS" )).booleanValue();
			if (success) {
				try {
			        // On success the scheduler is refreshed through the controller singleton; a
			        // failure is logged only.
			        BridgeGateController.getInstance().refreshScheduler();
			    } catch (Exception ex) {
			        Log.error(getClass(), "chngStatus() error Refreshing Scheduler", ex);
			    }
			}
			
		} 
		String errorMsg = (String)model.get("VALIDATION_ERRORS");
		if(errorMsg!=null && errorMsg.length()>0) {
			// Validation errors are reported through msger, and the same success view is still
			// returned below.
			msger.ERR(errorMsg,"Failed. Errors found while trying to change schedules status" );
		}
		if(success) {
			if(StringUtils.equals(mode, "ENABLE")) {
				// The message names the bound form's schedule, not the schedule found by the key
				// lookup.
				msger.INFO( MessageFormat.format(LocalizedText.getLocalizedString("SCHED_NM_ENABLED", LocaleContextHolder.getLocale()), form.getName()), "Success. Schedule "+form.getName()+" was successfully enabled " );
			}else {
				msger.INFO( MessageFormat.format(LocalizedText.getLocalizedString("SCHED_NM_DISABLED", LocaleContextHolder.getLocale()), form.getName()), "Success. Schedule "+form.getName()+" was successfully disabled " );
			}
		}
		
		return new ModelAndView (getSuccessView());
	}
	
	
	
	/**
	 * Compares the request method with "POST" case-sensitively, so "post" or "GET" is not treated
	 * as a submission.
	 */
	@Override
	protected boolean isFormSubmission(HttpServletRequest request){
		boolean retVal=false;
		String reqAction = request.getRequestURI();
		String mode = (String)request.getAttribute("MODE");
		// The status-change URI, as every other, counts as a form submission on a POST only (the
		// list's changeStat posts it); a plain link does not change a schedule.
		if ("/bridgegate/admin/servmgmt/sysscheds/chngstat".equals(reqAction)){
			retVal = "POST".equals(request.getMethod());
		}else{
			retVal =  "POST".equals(request.getMethod());
		}
		return retVal;
	}	
	
	
}
