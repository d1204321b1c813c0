/*
 * Spring multi-action web controller for the scheduling pages: each public handler reads request
 * attributes or parameters, consults the session manager for the user's accounts and rights, calls
 * the schedule service, and returns a model with one of the injected view names. The schedule
 * being edited lives in the HTTP session under "_schedule" and is shared by getWfsAndCals and
 * getMisfireInsts, so a form must have placed it there before either is called. The list handlers
 * fill list-box maps through lbInputUtil. The two calendar and schedule list handlers also record
 * the user's permission level in the session under "userperm".
 */
package com.norsalor.bridgegate.web4.schedule.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class ScheduleMgrController extends ExtMultiActionController {

	/**
	 * Source of the current user and of the accounts the user may see; only a setter is provided.
	 */
	private SessionManager sessionMgr;

	/**
	 * View rendered by listCals.
	 */
	private String listCalView;

	/**
	 * View rendered by listScheds.
	 */
	private String listSchedView;

	/**
	 * View rendered by getWfsAndCals.
	 */
	private String schedFormTreeView;
	
	/**
	 * View rendered by getSchedulerStatus.
	 */
	private String schedulerView;
	
	/**
	 * View rendered by schedsList.
	 */
	private String schedListView;

	/**
	 * @return the schedListView
	 */
	public String getSchedListView() {
		return schedListView;
	}

	/**
	 * @param schedListView
	 *            the schedListView to set
	 */
	public void setSchedListView(String schedListView) {
		this.schedListView = schedListView;
	}

	/**
	 * @return the schedulerView
	 */
	public String getSchedulerView() {
		return schedulerView;
	}

	/**
	 * @param schedulerView
	 *            the schedulerView to set
	 */
	public void setSchedulerView(String schedulerView) {
		this.schedulerView = schedulerView;
	}

	public String getSchedFormTreeView() {
		return schedFormTreeView;
	}

	public void setSchedFormTreeView(String schedFormTreeView) {
		this.schedFormTreeView = schedFormTreeView;
	}

	private IScheduleService scheduleService;

	/**
	 * @return the scheduleService
	 */
	public IScheduleService getScheduleService() {
		return scheduleService;
	}

	/**
	 * @param scheduleService
	 *            the scheduleService to set
	 */
	public void setScheduleService(IScheduleService scheduleService) {
		this.scheduleService = scheduleService;
	}

	/**
	 * 
	 * @return the listCalView
	 */
	public String getListCalView() {
		return listCalView;
	}

	public void setListCalView(String listCalView) {
		this.listCalView = listCalView;
	}

	public String getListSchedView() {
		return listSchedView;
	}

	public void setListSchedView(String listSchedView) {
		this.listSchedView = listSchedView;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	/**
	 * Builds the list-box maps (status, accounts, misfire choices) placed in the models.
	 */
	private ListBoxInputUtil lbInputUtil;

	/**
	 * @param sessionMgr
	 *            the sessionMgr to set
	 */
	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	/**
	 * Refreshes the session schedule's workflow and calendar choices when the user switches to
	 * another account via the "AID" parameter. If AID is non-empty, the session must already hold
	 * a Schedule, because its account name is read before anything else is checked.
	 */
	public ModelAndView getWfsAndCals(HttpServletRequest request,
			HttpServletResponse response) throws CommandExecutionException {

		String accountName = request.getParameter( "AID" );
		
		Schedule sched = (Schedule) request.getSession().getAttribute(
				"_schedule");

		ArrayList<Account> _accounts = (ArrayList<Account>) this.sessionMgr
				.getAccountRefs(request);

		// Reloads only when AID is given, differs case-insensitively from the schedule's current
		// account, and is one of the user's own accounts. A repeat request for the same account
		// therefore keeps any lists the form has already narrowed.
		if ( !StringUtils.isEmpty( accountName ) 
				&& !StringUtils.equalsIgnoreCase( sched.getAccountName(), accountName)
				&& isAccessibleAccount( _accounts, accountName ) ){
			// The available and total lists are fetched by separate service calls, so they hold
			// separate list objects.
			sched.setWfsAvailList(scheduleService.getWorkflowsForAccountSorted(
					accountName, LocaleContextHolder.getLocale()));
			sched.setWfsAvailListTot(scheduleService
					.getWorkflowsForAccountSorted(accountName,
							LocaleContextHolder.getLocale()));
			sched.setCalsAvailList(scheduleService.getCalendars(accountName,
					LocaleContextHolder.getLocale()));
			sched.setCalsAvailListTot(scheduleService.getCalendars(accountName,
					LocaleContextHolder.getLocale()));
			sched.setAccountName(accountName);
			
			// Written back so later requests in the session see the new account's lists.
			request.getSession().setAttribute("_schedule",
					sched);
		}

		Map model = new HashMap();

		
		model.put("command", sched);

		return new ModelAndView(getSchedFormTreeView(), model);
	}

	/**
	 * Returns the misfire-instruction choices for the session schedule, with the schedule's
	 * current instruction (as its localized label) passed as the selection. "ADVANCED" (any case)
	 * selects the cron set, and any other unit, including null, selects the simple set. The local
	 * model is not returned; only the chosen map is.
	 */
	public LinkedHashMap<String, String> getMisfireInsts(
			HttpServletRequest request, HttpServletResponse response,
			String unit) throws CommandExecutionException {

		Schedule _schedule = (Schedule) request.getSession().getAttribute(
				"_schedule");

		Map model = new HashMap();

		String sortby = _schedule.getMisfireInstructionLocalized(_schedule
				.getMisfireInstruction());

		model.put("schedMisfireCronByLB", lbInputUtil.listSchedMisfireBox(
				sortby, Schedule.getMisfireCronItems()));

		model.put("schedMisfireSimpleByLB", lbInputUtil.listSchedMisfireBox(
				sortby, Schedule.getMisfireSimpleItems()));

		if ("ADVANCED".equalsIgnoreCase(unit)) {
			model.put("schedMisfireByLB", model
					.get("schedMisfireCronByLB"));
		} else {
			model.put("schedMisfireByLB", model
					.get("schedMisfireSimpleByLB"));
		}

		model.put("command", _schedule);

		return (LinkedHashMap) model.get("schedMisfireByLB");
	}

	/**
	 * Prepares the schedule list page's filters (status box, account box, workflow group) and the
	 * user's rights, without loading schedules itself.
	 */
	public ModelAndView listScheds(HttpServletRequest request,
			HttpServletResponse response) throws CommandExecutionException {
		Map model = new HashMap();

		ArrayList<Account> _accounts = (ArrayList<Account>) this.sessionMgr
				.getAccountRefs(request);

		String wfGroup = (String) request.getAttribute("WORKFLOW_GROUP");

		String sort = (String) request.getAttribute("SCHEDULE_SORT");

		String status = (String) request.getAttribute("SCHEDULE_STATUS");

		// A missing or empty status means "SCHEDULE_ALL".
		if (status == null || status.length() == 0) {
			status = "SCHEDULE_ALL";
		}

		String accountName = (String) request.getAttribute("AID");

		// A group of the form "prefix/name" is reduced to "name"; values with no slash or with
		// more than one keep their full text.
		if (wfGroup != null) {
			String[] splitGroup = wfGroup.split("/");

			if (splitGroup.length == 2) {
				wfGroup = splitGroup[1];
			}
		}

		ArrayList<Account> cloneAccList = new ArrayList<Account>();

		// Accept only specific account when ALL or empty is not set.
		if (accountName != null && accountName.length() > 0
				&& !StringUtils.equals(accountName, "null")
				&& !StringUtils.equals(accountName, "ALL")) {
			Account _account = new Account();

			_account.setAccountName(accountName);

			cloneAccList.add(_account);
		} else {
			cloneAccList.addAll(_accounts);
		}

		model.put("schedStatusByLB", lbInputUtil.listSchedStatusBox(status));

		model.put("ACCOUNTS", lbInputUtil.listDynAccsBox(accountName,
				_accounts, false));

		if (wfGroup != null && wfGroup.length() > 0
				&& !StringUtils.equals(wfGroup, "null")) {
			Map wfMap = new HashMap();

			// The key is the original attribute and the value the reduced name, e.g. "GRP/Daily"
			// maps to "Daily".
			wfMap.put(request.getAttribute("WORKFLOW_GROUP"), wfGroup);

			model.put("wfGrpByLB", wfMap);
		}

		addUserRights(request, model, "SCHED");
		
		return new ModelAndView(getListSchedView(), model);
	}

	/**
	 * Exact, case-sensitive match on account name; a null list gives false and null entries are
	 * skipped.
	 */
	private boolean isAccessibleAccount(List<Account> accounts, String accountName) {
		if (accounts == null) {
			return false;
		}
		for (Account account : accounts) {
			if (account != null
					&& StringUtils.equals(account.getAccountName(), accountName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets session "userperm" from the user's rights, with ADMIN_RIGHTS ahead of
	 * SCHEDULE_ADMIN_RIGHTS ahead of the page-specific rights. On both the "SCHED" and "CAL"
	 * pages, a user with both calendar and schedule rights gets "schedcal", and a user with only
	 * one of them gets the matching value. Any other page name yields no page-specific value.
	 */
	private void addUserRights(HttpServletRequest request, Map model, String page) {
		String userperm = null;
		
		User _user = (User) sessionMgr.getUser(request);	
		if(null != _user) {
			if(_user.hasRight("ADMIN_RIGHTS")) {
				userperm = "admin";
			} else if(_user.hasRight("SCHEDULE_ADMIN_RIGHTS")) {
				userperm = "schedadmin";
			} else if("SCHED".equalsIgnoreCase(page)) { 
				if(_user.hasRight("SCHEDULE_RIGHTS")) {
					userperm = "sched";  
				} 
				if(_user.hasRight("SCHEDULE_CALENDAR_RIGHTS")) {
					userperm = "schedcal";    
				}	
			} else if("CAL".equalsIgnoreCase(page)) { 
				if(_user.hasRight("SCHEDULE_CALENDAR_RIGHTS")) {
					userperm = "schedcal";    
				} else if(_user.hasRight("SCHEDULE_RIGHTS")) {
					userperm = "sched";      
				}			
			} 
		} 
		// Removing the attribute when no right applies keeps a value from an earlier user or page
		// from carrying over.
		if(userperm != null)       		 
			request.getSession().setAttribute("userperm", userperm);
		else 
			request.getSession().removeAttribute("userperm");
	}	

	/**
	 * Gathers the calendars of all the user's accounts into one list for the calendar page.
	 */
	public ModelAndView listCals(HttpServletRequest request,
			HttpServletResponse response) throws CommandExecutionException {
		Map model = new HashMap();
		
		String mode = (String)request.getAttribute("MODE");

		User _user = (User)this.sessionMgr.getUser( request );

		String accountName = "";
		
		ArrayList<Account> _accounts = (ArrayList<Account>) this.sessionMgr
				.getAccountRefs(request);

		// A user with exactly one account sees that account's name; a null list, an empty list, or
		// several accounts give "ALL".
		if (_accounts != null && _accounts.size() == 1) {
			accountName = _accounts.get(0).getAccountName();
		} else {
			accountName = "ALL";
		}

		request.setAttribute("ACCOUNT_NAME", accountName);
		
		model.put("ACCOUNT_NAME", accountName);
		
		List<ScheduleCalendar> allCals = new ArrayList<ScheduleCalendar>();
		
		// Any exception in the loop, including one from iterating a null account list, is
		// swallowed. CALENDARS is then absent from the model, and calendars collected before the
		// failure are dropped.
		try {
			for (Account _account : _accounts) {
				List<ScheduleCalendar> cals = this.scheduleService
						.getCalendars(_account.getAccountName(),
								LocaleContextHolder.getLocale());
				if(cals != null && cals.size() > 0) {
					allCals.addAll(cals);
				}
			}
			
			model.put("CALENDARS", allCals);
		}catch(Exception e){}
		
		addUserRights(request, model, "CAL");
		
		return new ModelAndView(this.getListCalView(), model);
	}

	/**
	 * Puts the service's boolean scheduler status under "SCHEDULER".
	 */
	public ModelAndView getSchedulerStatus(HttpServletRequest request,
			HttpServletResponse response) throws CommandExecutionException {
		Map model = new HashMap();

		model.put("SCHEDULER", this.scheduleService
				.schedulerStatus(LocaleContextHolder.getLocale()));

		return new ModelAndView(schedulerView, model);
	}

	public void afterPropertiesSet() throws Exception {

	}

	/**
	 * List schedules matching the criteria.
	 * 
	 * @param request.AID
	 *            Account ID
	 * @param request.WORKFLOW_GROUP
	 *            Workflow group
	 * @param request.SCHEDULE_STATUS
	 *            Filters according to the selected status
	 * @param request.SCHEDULE_SORT
	 *            Sort by column
	 */
	public ModelAndView schedsList(HttpServletRequest request,
			HttpServletResponse response) throws CommandExecutionException {
		// Loads the matching schedules through the service, then adds the same filter list boxes
		// as listScheds.
		Map model = new HashMap();
		
		ArrayList<Account> _accounts = (ArrayList<Account>) this.sessionMgr
				.getAccountRefs(request);
				
		String wfGroup = (String) request.getAttribute("WORKFLOW_GROUP");
		
		String sort = (String) request.getAttribute("SCHEDULE_SORT");
		
		String status = (String) request.getAttribute("SCHEDULE_STATUS");

		if (status == null || status.length() == 0) {
			status = "SCHEDULE_ALL";
		}
		
		String accountName = (String) request.getAttribute("AID");
		
		if (wfGroup != null) {
			String[] splitGroup = wfGroup.split("/");

			if (splitGroup.length == 2) {
				wfGroup = splitGroup[1];
			}
		}

		// Accounts to query: a single placeholder Account named by AID, or all of the user's
		// accounts when AID is empty, "null" or "ALL".
		ArrayList<Account> cloneAccList = new ArrayList<Account>();

		// Accept only specific account when ALL or empty is not set.
		if (accountName != null && accountName.length() > 0
				&& !StringUtils.equals(accountName, "null")
				&& !StringUtils.equals(accountName, "ALL")) {
			Account _account = new Account();

			_account.setAccountName(accountName);

			cloneAccList.add(_account);
		} else {
			cloneAccList.addAll(_accounts);
		}

		// A single requested account that is not among the user's own is dropped, so the service
		// receives an empty list. For example, with accounts [A, B] and AID "C" the list is
		// cleared, while AID "A" is kept. When the list was copied from a one-account user list,
		// it holds the same objects, so the check is skipped.
		if (cloneAccList.size() == 1 && (_accounts.isEmpty() || !cloneAccList.containsAll(_accounts))
				&& !isAccessibleAccount(_accounts, cloneAccList.get(0).getAccountName())) {
			cloneAccList.clear();
		}
		
		// The service's returned map replaces the local model, and the list boxes below are added
		// to that map.
		model = scheduleService.getSchedules( model, cloneAccList, wfGroup, status,
				sort, sessionMgr.getSessionLocale(request) );
		
		model.put("schedStatusByLB", lbInputUtil.listSchedStatusBox(status));

		model.put("ACCOUNTS", lbInputUtil.listDynAccsBox(accountName,
				_accounts, false));

		if (wfGroup != null && wfGroup.length() > 0
				&& !StringUtils.equals(wfGroup, "null")) {
			Map wfMap = new HashMap();

			wfMap.put(request.getAttribute("WORKFLOW_GROUP"), wfGroup);

			model.put("wfGrpByLB", wfMap);
		}
		
		return new ModelAndView(this.getSchedListView(), model);
	}
}
