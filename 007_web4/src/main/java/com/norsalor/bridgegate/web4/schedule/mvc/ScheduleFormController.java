package com.norsalor.bridgegate.web4.schedule.mvc;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Multi-action form controller for schedules: edit, delete, create, list and enable/disable. A
 * failed edit, delete or create re-renders the form view with reference data and errors, and a
 * success goes to the success view.
 */
public class ScheduleFormController extends ExtAbstractMultiFormController {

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

	public void setScheduleMgrController(ScheduleMgrController scheduleMgrController) {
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

	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * Returns the backing object that corresponds to the current form.
	 *
	 * @param request current HTTP request
	 * @return the backing object
	 * @throws Exception in case of invalid state or arguments
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {

		Map model = new HashMap();
		// Check if we are here to edit an existing schedule
		// if so then stick it in
		Schedule command = new Schedule();
		
		// Set the default runOnServer to "Run on any server"
		command.setRunOnServer(LocalizedText.getLocalizedString("LBL_RUN_ON_ANY_SERVER"));
		
		String accountName = (String) request.getAttribute("AID");
		String mode = (String) request.getAttribute("MODE");
		String AID = (String) sessionMgr.getAccountOption(request);
		ArrayList<Account> _sessAccs = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
		// If we are editing an existing schedule
		// get the schedule from storage
		if (!StringUtils.equalsIgnoreCase(mode, "new") && accountName != null) {
			// With account option "ALL", the literal "ALL" is kept as the account name. Otherwise
			// the first session account is used.
			if (StringUtils.equals(AID, "ALL"))
				command.setAccountName(AID);
			else
				command.setAccountName(((ArrayList<Account>) sessionMgr.getAccountRefs(request)).get(0).getAccountName());

			String scheduleKey = (String) request.getAttribute("SCHED");
			try {
				if (scheduleKey != null) {
					ScheduleKey sk = new ScheduleKey(scheduleKey);
					// The key's account replaces the AID attribute, so the lists below match the
					// schedule being edited.
					accountName = sk.getAccountName();
					// create the account container
					Account acc = new Account();
					acc.setAccountName(accountName);
					model = scheduleService.getSchedule(model, acc, sk.getScheduleName(), sk.getWorkflowGroup(), LocaleContextHolder.getLocale());
					command = (Schedule) model.get("SCHEDULE_MODEL");
			
					// convert the stored runOnServer key to the localized string
					// so it is properly represented in the view
					if (StringUtils.isNotBlank(command.getRunOnServer()) && command.getRunOnServer().equalsIgnoreCase("LBL_RUN_ON_PRIMARY")) {
						// Only the stored key LBL_RUN_ON_PRIMARY is matched, ignoring case. Any
						// other stored value is shown as it is.
						command.setRunOnServer(LocalizedText.getLocalizedString("LBL_RUN_ON_PRIMARY"));
					}
					
					// normalize calendar names from group-calendar to group/calendar
					List<String> calNames = command.getCalendarNames();
					// The TreeSet sorts the names and drops duplicates after they are normalized.
					// Every hyphen is replaced, so "grp-cal" becomes "grp/cal" and "a-b-c" becomes
					// "a/b/c".
					SortedSet<String> modifyCalNames = new TreeSet<String>();
					for (String calName : calNames)
						if (calName.contains("-"))
							modifyCalNames.add(calName.replace("-", "/"));
						else
							modifyCalNames.add(calName);
					command.setCalendarNames(modifyCalNames);

					// Dates
					if (command.getEndDate() != null)
						command.setEndDateString(DateUtil.formatDate(command.getEndDate().getTime(), LocaleContextHolder.getLocale()));

					if (command.getStartDate() != null)
						command.setStartDateString(DateUtil.formatDate(command.getStartDate().getTime(), LocaleContextHolder.getLocale()));

					// Times
					if (command.getTime() != null)
						command.setTimeString(DateUtil.formatDate(command.getTime().getTime(), "HH:mm"));
					if (command.getEndTime() != null)
						command.setEndTimeString(DateUtil.formatDate(command.getEndTime().getTime(), "HH:mm"));
					if (command.getRunTime() != null)
						command.setRunTimeString(DateUtil.formatDate(command.getRunTime().getTime(), "HH:mm"));
				}

			} catch (Throwable th) {
				// Any failure while reading the schedule leaves the form with a blank Schedule.
				// The lists below are still loaded for it.
				command = new Schedule();
				Log.error(getClass(), "Failed. Errors found while trying to get schedule with scheduleKey=" + scheduleKey.toString());
			}
		}
		// Lists are loaded for the key's account when a schedule was read. Otherwise the AID
		// attribute is used, and failing that the first session account, which needs a non-empty
		// session account list.
		String newAccountName = "";
		if (!StringUtils.isEmpty(accountName))
			newAccountName = accountName;
		else
			newAccountName = _sessAccs.get(0).getAccountName();
		// This item gets workflows for the given account at the scheduler level
		try {
			// Avail and Tot come from separate calls because Avail is trimmed below while Tot is
			// iterated. Each fetch has its own try, so one failure leaves the others set.
			command.setWfsAvailList(scheduleService.getWorkflowsForAccountSorted(newAccountName, LocaleContextHolder.getLocale()));
		} catch (Throwable th) {
			Log.error(getClass(), "Failed. Errors found while trying to edit schedule calling setWfsAvailList");
		}

		try {
			command.setWfsAvailListTot(scheduleService.getWorkflowsForAccountSorted(newAccountName, LocaleContextHolder.getLocale()));
		} catch (Throwable th) {
			Log.error(getClass(), "Failed. Errors found while trying to edit schedule calling setWfsAvailListTot");
		}

		try {
			command.setCalsAvailList(scheduleService.getCalendars(newAccountName, LocaleContextHolder.getLocale()));
		} catch (Throwable th) {
			Log.error(getClass(), "Failed. Errors found while trying to edit schedule calling setCalsAvailList");
		}

		try {
			command.setCalsAvailListTot(scheduleService.getCalendars(newAccountName, LocaleContextHolder.getLocale()));
		} catch (Throwable th) {
			Log.error(getClass(), "Failed. Errors found while trying to edit schedule calling setCalsAvailListTot");
		}

		// wfIds joins "item/group/name" ids with "~", e.g. "item/g1/a~item/g2/b". It is set again
		// on every pass, so its last value holds all ids. Each selected workflow is removed from
		// the available list while the full list is iterated, so the two must be different list
		// objects.
		if (command.getWorkflows() != null) {
			String idkey = "";
			StringBuffer wfsb = new StringBuffer();
			int i = 0;
			for (WorkflowKey wfk : command.getWorkflows()) {
				idkey = "item" + '/' + wfk.getWorkflowGroup() + '/' + wfk.getWorkflowName();
				if (i == 0)
					wfsb.append(idkey);
				else
					wfsb.append("~" + idkey);
				command.setWfIds(wfsb.toString());
				i++;

				// Build up the unselected list so we don't have selected (dup) workflows
				// in the 'available' bin
				for (Workflow awf : command.getWfsAvailListTot()) {
					if (StringUtils.equals(awf.getName(), wfk.getWorkflowName()) && StringUtils.equals(awf.getWfGroup().getName(), wfk.getWorkflowGroup())
							&& StringUtils.equals(awf.getWfGroup().getAccountName(), wfk.getAccountName())) {
						// if the workflow group and workflow name and account is present
						command.getWfsAvailList().remove(awf);
					}
				}
			}
		}
		// Splits the full calendar list in two. Matches go into calIds, joined with "~", e.g.
		// "item/Calendars/a~item/Calendars/b". The rest go into scList, which replaces the
		// available list. If the full list is null, the available list keeps what was fetched
		// above.
		ArrayList<ScheduleCalendar> scList = new ArrayList<ScheduleCalendar>();
		boolean isFirstTime = true;
		StringBuffer sb = new StringBuffer();
		if (command.getCalsAvailListTot() != null) {
			for (ScheduleCalendar sc : command.getCalsAvailListTot()) {
				boolean isFound = false;
				for (String nm : command.getCalendarNames()) {
					// If the schedule has group/calendar format but the available
					// calendar does not, compare on the calendar part only
					if (nm.contains("/") && !sc.getCalendarName().contains("/")) {
						nm = nm.substring(nm.indexOf("/") + 1);
					}
					// Matching ignores case, and the id uses the name as shortened above. For
					// example, schedule calendar "grp/cal1" against available "cal1" gives
					// "item/Calendars/cal1". A calendar that matches several names adds one id per
					// match.
					if (StringUtils.equalsIgnoreCase(sc.getCalendarName(), nm)) {
						String idkey = "item" + '/' + "Calendars" + '/' + nm;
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
			command.setCalsAvailList(scList);
		}

		// Month radio logic
		if (command.getIntervalUnitType() == 0)
			command.setMonthRadio("month1");
		else
			command.setMonthRadio("month2");

		// Year radio logic
		if (command.getIntervalUnitType() == 0)
			command.setYearRadio("year1");
		else
			command.setYearRadio("year2");

		// stick the priority in a string for the view
		command.setPriorityString(String.valueOf(command.getPriority()));

		return command;
	}

	/**
	 * Returns the reference data model, consisting of list box
	 * options and other data that is not part of the command object.
	 * The returned Map will be included in the model of the form view.
	 *
	 * @param request current servlet request
	 * @param object form object with request parameters bound onto it
	 * @param errors validation errors holder
	 * @return a Map with reference data entries
	 * @throws CommandExecutionException in case of invalid state or arguments
	 */
	@Override
	protected Map referenceData(HttpServletRequest request, Object object, Errors errors) throws CommandExecutionException {

		Schedule _schedule = new Schedule();
		// Any other form object falls back to a default Schedule, so the status and misfire boxes
		// still render with default selections.
		if (object instanceof Schedule) {
			_schedule = (Schedule) object;
		}

		Map model = new HashMap();

		String accOption = (String) sessionMgr.getAccountOption(request);
		ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);

		model.put("ACCOUNTS", lbInputUtil.listDynAccsBox(null, _accounts, true));

		// get the runOn server AS ids options as strings,
		// the fixed options come first
		String[] defaults = { LocalizedText.getLocalizedString("LBL_RUN_ON_ANY_SERVER"), LocalizedText.getLocalizedString("LBL_RUN_ON_PRIMARY") };
		// The two fixed labels always come first, followed by the server common names. These are
		// the same localized labels that formBackingObject puts into runOnServer, so the selection
		// matches.
		String[] runOnOptions = (String[]) ArrayUtils.addAll(defaults, BridgeGateController.getInstance().commonNameList);
		model.put("RUN_SERVER", runOnOptions);

		// Get the status options, default to what was selected
		model.put("schedStatusByLB", lbInputUtil.listSchedChngStatusBox(String.valueOf(_schedule.getEnabled())));
		model.put("schedMisfireCronByLB", lbInputUtil.listSchedMisfireBox(_schedule.getMisfireInstructionLocalized(_schedule.getMisfireInstruction()), Schedule.getMisfireCronItems()));
		model.put("schedMisfireSimpleByLB", lbInputUtil.listSchedMisfireBox(_schedule.getMisfireInstructionLocalized(_schedule.getMisfireInstruction()), Schedule.getMisfireSimpleItems()));
		// ADVANCED schedules use the cron misfire options, and every other interval unit uses the
		// simple ones. Both lists stay in the model.
		if ("ADVANCED".equalsIgnoreCase(_schedule.getIntervalUnit()))
			model.put("schedMisfireByLB", model.get("schedMisfireCronByLB"));
		else
			model.put("schedMisfireByLB", model.get("schedMisfireSimpleByLB"));

		return model;
	}

	/***********************************************************************************
	 * Schedule Mgmt Editor methods *
	 ************************************************************************************/

	@SuppressWarnings( { "unchecked", "null" })
	public ModelAndView editSched(HttpServletRequest request, HttpServletResponse response, Schedule form, BindException errors) throws CommandExecutionException {
		Map model = new HashMap();
		// The form holds the localized label shown in the list box. It goes through
		// getRunOnServerCore before saving.
		form.setRunOnServer(form.getRunOnServerCore(form.getRunOnServer()));
		model = scheduleService.modifySchedule(model, form, LocaleContextHolder.getLocale());
		// StringUtils.join returns null for a null error list, so both null and empty mean
		// success.
		String errorMsg = StringUtils.join((List) model.get("VALIDATION_ERRORS"), " ");
		if (errorMsg != null && errorMsg.length() > 0) {
			Log.error(getClass(), "Failed. Errors found while trying to edit schedule");
			errors.reject(null, errorMsg);
			ModelAndView mav = new ModelAndView();
			mav.setViewName(getFormView());
			mav.addAllObjects(referenceData(request, form, errors));
			mav.addAllObjects(errors.getModel());
			return mav;
		} else {
			msger.INFO(LocalizedText.getLocalizedString("SCHED_SAVED", LocaleContextHolder.getLocale()), "Success. Schedule " + form.getName() + " was successfully modified. ");
		}
		// The cached "_schedule" session attribute is dropped only after a successful save.
		request.getSession().removeAttribute("_schedule");

		String origScheduleKey = (String) request.getAttribute("SCHED");
		// If we changed the schedule name then delete the one that was there prior
		// BUT only if it was a successful edit
		if ((errorMsg == null || errorMsg.isEmpty()) && origScheduleKey != null) {
			String[] splits = origScheduleKey.split("/");
			if (splits.length > 3) {
				// extract the schedule name
				String originalScheduelName = splits[3];
				if (originalScheduelName != null) {
					if (!originalScheduelName.equals(form.getName())) {
						Schedule origSchedule = new Schedule();
						origSchedule.setAccountName(form.getAccountName());
						origSchedule.setWfGroup(form.getWfGroup());
						origSchedule.setName(originalScheduelName);
						if (origSchedule != null) {
							// The old entry is looked up with the form's account and workflow
							// group, not with the ones in the original key.
							scheduleService.removeSchedule(new HashMap(), origSchedule, LocaleContextHolder.getLocale());
						}
					}

				}
			}
		}

		return new ModelAndView(getSuccessView());
	}

	@SuppressWarnings( { "unchecked", "null" })
	public ModelAndView delSched(HttpServletRequest request, HttpServletResponse response, Schedule form, BindException errors) throws CommandExecutionException {
		Map model = new HashMap();
		// Grab the key from the request and pull it out
		String scheduleKey = (String) request.getAttribute("SCHED");
		ScheduleKey sk = new ScheduleKey(scheduleKey);
		// Create a dummy Account so we can grab it
		Account _account = new Account();
		_account.setAccountName(sk.getAccountName());
		model = scheduleService.getSchedule(model, _account, sk.getScheduleName(), sk.getWorkflowGroup(), LocaleContextHolder.getLocale());
		Schedule sched = (Schedule) model.get("SCHEDULE_MODEL");
		if (sched != null) {
			model.clear();
			model = scheduleService.removeSchedule(model, sched, LocaleContextHolder.getLocale());
			String errorMsg = (String) model.get("VALIDATION_ERRORS");
			if (errorMsg != null && errorMsg.length() > 0) {
				Log.error(getClass(), "Failed. Errors found while trying to delete schedule");
				errors.reject(null, errorMsg);
				ModelAndView mav = new ModelAndView();
				mav.setViewName(getFormView());
				mav.addAllObjects(referenceData(request, form, errors));
				mav.addAllObjects(errors.getModel());
				return mav;
			}
		}
		// A key that finds no schedule is not an error, and the success message is still posted.
		msger.INFO(LocalizedText.getLocalizedString("SCHED_DELETED", LocaleContextHolder.getLocale()), "Success. Schedule " + form.getName() + " was successfully deleted. ");

		return new ModelAndView(getSuccessView());
	}

	@SuppressWarnings( { "unchecked", "null" })
	public ModelAndView newSched(HttpServletRequest request, HttpServletResponse response, Schedule form, BindException errors) throws CommandExecutionException {
		Map model = new HashMap();
		// Create a dummy Account so we can grab it
		Account _account = new Account();
		_account.setAccountName(form.getAccountName());

		try {
			// the workflow group may come as prefix/group
			// but gets stored without the prefix, so pop it off
			String wfGroup = form.getWfGroup();
			// Only a value with exactly two segments is trimmed: "prefix/billing" becomes
			// "billing", while "billing" or "a/b/c" stay unchanged.
			if (wfGroup != null) {
				String[] splitGroup = wfGroup.split("/");
				if (splitGroup.length == 2) {
					wfGroup = splitGroup[1];
					form.setWfGroup(wfGroup);
				}
			}

			// convert the runOnServer string if any
			form.setRunOnServer(form.getRunOnServerCore(form.getRunOnServer()));

			// Set the schedule name to lowercase
			form.setName(form.getName() != null ? form.getName().toLowerCase() : "");

			// First check if the schedule was already created (call to getSchedule)
			// This will prevent dup schedules from being created
			model = scheduleService.getSchedule(model, _account, form.getName(), wfGroup, sessionMgr.getSessionLocale(request));
			// The lookup uses the lowercased name and the trimmed group, the same values that
			// addSchedule receives.
			Schedule sched = (Schedule) model.get("SCHEDULE_MODEL");
			if (sched != null) {
				// If the schedule exists
				Log.error(getClass(), "Failed. Schedule already exists");
				errors.reject(null, LocalizedText.getLocalizedString("SCHEDULE_NAME_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
				ModelAndView mav = new ModelAndView();
				mav.setViewName(getFormView());
				mav.addAllObjects(referenceData(request, form, errors));
				mav.addAllObjects(errors.getModel());
				return mav;
			}

			// Otherwise go on and create it
			model = scheduleService.addSchedule(model, form, sessionMgr.getSessionLocale(request));
			// Validation errors are thrown so that they and any service failure share the single
			// error path below, which reports th.getMessage().
			String errorMsg = StringUtils.join((List) model.get("VALIDATION_ERRORS"), " ");
			if (errorMsg != null && errorMsg.length() > 0)
				throw new Exception(errorMsg);
		} catch (Throwable th) {
			th.printStackTrace();
			Log.error(getClass(), "Failed. Errors found while trying to add schedule");
			errors.reject(null, th.getMessage());
			ModelAndView mav = new ModelAndView();
			mav.setViewName(getFormView());
			mav.addAllObjects(referenceData(request, form, errors));
			mav.addAllObjects(errors.getModel());
			return mav;
		}

		msger.INFO(LocalizedText.getLocalizedString("SCHED_SAVED", LocaleContextHolder.getLocale()), "Success. Schedule " + form.getName() + " was successfully created. ");

		request.getSession().removeAttribute("_schedule");
		return new ModelAndView(getSuccessView());
	}

	@SuppressWarnings("unchecked")
	public ModelAndView viewScheds(HttpServletRequest request, HttpServletResponse response, Schedule form, BindException errors) throws CommandExecutionException {
		Map model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		User _user = (User) sessionMgr.getUser(request);
		String accountName = null;

		// Try to resolve the account from context first
		String accountId = (String) sessionMgr.getAccountOption(request);
		if (accountId != null && accountId.length() > 0) {
			try {
				Account _account = groupService.getSinAccWithDependants(_user, accountId, "ALL", LocaleContextHolder.getLocale());
				if (_account != null && _account.getAccountName() != null)
					accountName = _account.getAccountName();
			} catch (Exception e) {
				// errors resolving the account are ignored
			}
		}
		String accountSId = "", accOption = "";

		// Set up attribute flags to hand off a page load and/or sort
		String groupBy = (String) request.getAttribute("SCHED_GROUP_BY");
		String wfGroup = (String) request.getAttribute("WORKFLOW_GROUP");
		String status = (String) request.getAttribute("SCHEDULE_STATUS");
		String sort = (String) request.getAttribute("SCHEDULE_SORT");
		// A missing or empty status lists active schedules.
		if (status == null || status.length() == 0) {
			status = "SCHEDULE_ACTIVE";
		}

		//Initialize the sort if not already initialized
		if (sort == null)
			sort = "gA";

		try {
			// If loading fails, model is still the empty map created above, so the page renders
			// with only the group-by box.
			model = scheduleService.getSchedules(model, new ArrayList(), wfGroup, status, sort, sessionMgr.getSessionLocale(request));
		} catch (Throwable th) {
			// errors loading the schedules are ignored here
		}
		
		model.put("schedGrpByLB", lbInputUtil.listSchedLstGrpByBox(groupBy));

		return new ModelAndView(getSuccessView(), model);
	}

	public ModelAndView chngStatus(HttpServletRequest request, HttpServletResponse response, Schedule form, BindException errors) throws CommandExecutionException {
		Map model = new HashMap();
		String mode = (String) request.getAttribute("MODE");

		String scheduleKey = (String) request.getAttribute("SCHED");

		// Paging and sort info we are going to keep to pass along
		// so the activations flow back to the same page layout
		String groupBy = (String) request.getAttribute("SCHED_GROUP_BY");
		String wfGroup = (String) request.getAttribute("WORKFLOW_GROUP");
		String status = (String) request.getAttribute("SCHEDULE_STATUS");
		String sort = (String) request.getAttribute("SCHEDULE_SORT");

		// Grab the key from the request and pull it out
		ScheduleKey sk = new ScheduleKey(scheduleKey);
		// Create a dummy Account so we can grab it
		Account _account = new Account();
		_account.setAccountName(sk.getAccountName());
		
		// Get the schedule
		model = scheduleService.getSchedule(model, _account, sk.getScheduleName(), sk.getWorkflowGroup(), LocaleContextHolder.getLocale());
		Schedule sched = (Schedule) model.get("SCHEDULE_MODEL");
		// Only the exact upper-case modes ENABLE and DISABLE change anything. A missing schedule
		// or any other mode goes straight to the messages.
		if (sched != null && mode != null && ("DISABLE".equals(mode) || "ENABLE".equals(mode))) {
			model = scheduleService.setStatusForSchedule(model, sched, StringUtils.equals(mode, "ENABLE"), LocaleContextHolder.getLocale());
			
			// Log the user event; failures here are only logged
			try {
				// Grab the schedule again
				model = scheduleService.getSchedule(model, _account, sk.getScheduleName(), sk.getWorkflowGroup(), LocaleContextHolder.getLocale());
				sched = (Schedule) model.get("SCHEDULE_MODEL");
				WebUtil.logUserEvent(null, null, sessionMgr, request, LocaleContextHolder.getLocale(), null, sched);
			} catch (Throwable th) {
				Log.info(getClass(), "Error logging user event for:" + sched);
			}
		}
		
		String errorMsg = (String) model.get("VALIDATION_ERRORS");
		if (errorMsg != null && errorMsg.length() > 0) {
			msger.ERR(errorMsg, "Failed. Errors found while trying to change schedules status");
		}
		
		// Every mode other than ENABLE, including a missing one, reports "disabled".
		if (StringUtils.equals(mode, "ENABLE"))
			msger.INFO(MessageFormat.format(LocalizedText.getLocalizedString("SCHED_NM_ENABLED", LocaleContextHolder.getLocale()), form.getName()),
					"Success. Schedule " + form.getName() + " was successfully " + "enabled ");
		else
			msger.INFO(MessageFormat.format(LocalizedText.getLocalizedString("SCHED_NM_DISABLED", LocaleContextHolder.getLocale()), form.getName()),
					"Success. Schedule " + form.getName() + " was successfully " + "disabled ");

		// The four list settings are carried back in the encrypted query string. A missing one is
		// appended as the text "null".
		String paramStr = new StringBuilder().append("SCHED_GROUP_BY").append("=").append(groupBy).append("&").append("WORKFLOW_GROUP").append("=").append(wfGroup).append("&").append(
				"SCHEDULE_STATUS").append("=").append(status).append("&").append("SCHEDULE_SORT").append("=").append(sort).toString();
		// A RedirectView with false is not context-relative, hence the explicit "/bridgegate/"
		// prefix.
		QueryCrypt qshelp = QueryCrypt.getInstance();
		// Bounce back to the page we came from
		return new ModelAndView(new RedirectView("/bridgegate/" + getSuccessView() + "?" + qshelp.encrypt(request, paramStr), false));
	}

	// Change-status and delete requests count as form submissions
	// regardless of the request method
	@Override
	protected boolean isFormSubmission(HttpServletRequest request) {
		boolean retVal = false;
		String reqAction = request.getRequestURI();
		String mode = (String) request.getAttribute("MODE");
		// These two URIs count as submissions for any method, so a GET runs the handler instead of
		// showing the form. URIs are compared exactly, including the "/bridgegate" context path.
		if ("/bridgegate/ops/schedadmin/sched/chngstat".equals(reqAction))
			retVal = true;
		else if ("/bridgegate/ops/schedadmin/sched/del".equals(reqAction))
			retVal = true;
		else
			retVal = "POST".equals(request.getMethod());

		return retVal;
	}

}
