/*
 * Serves the web pages that create, edit, delete and view Quartz exclusion calendars for the
 * accounts in the user's session. formBackingObject works out the owning account, loads a stored
 * HolidayCalendar or AnnualCalendar and flattens it into calParams rows. createBinder rebuilds
 * those rows from posted "calParams[i][j]" parameters, and newCal and editCal turn the rows back
 * into a Quartz calendar that scheduleService stores. Each row is a five-element string array: [0]
 * start date, [1] "Y" for a start-to-end range, [2] an annual flag, [3] a yearly recurrence count
 * and [4] the end date. Outcomes go to msger, and every handler returns the success view.
 */
package com.norsalor.bridgegate.web4.schedule.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.quartz.Calendar;
import org.quartz.impl.calendar.AnnualCalendar;
import org.quartz.impl.calendar.HolidayCalendar;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

public class CalendarFormController extends ExtAbstractMultiFormController
{

    private User _user = null;
    ArrayList accounts = null;

    /**
     * Supplies the user, the account list and the selected account option from the request's
     * session.
     */
    private SessionManager sessionMgr;
    /**
     * Resolves the session's account option into an active Account whose name keys calendar
     * storage.
     */
    private IGroupService groupService;
    /**
     * Reads, stores and deletes calendars per account, and lists schedules for the delete check.
     */
    private IScheduleService scheduleService;
    private String successView2;
    private ListBoxInputUtil lbInputUtil;
    /**
     * Receives the user-facing INFO and ERR messages, each given as a pair of strings.
     */
    private Msger msger;

    public void setMsger(Msger msger) {
        this.msger = msger;
    }
    public ListBoxInputUtil getLbInputUtil()
    {
        return lbInputUtil;
    }

    public void setLbInputUtil(ListBoxInputUtil lbInputUtil)
    {
        this.lbInputUtil = lbInputUtil;
    }

    public SessionManager getSessionMgr()
    {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr)
    {
        this.sessionMgr = sessionMgr;
    }

    public IGroupService getGroupService()
    {
        return groupService;
    }

    public void setGroupService(IGroupService groupService)
    {
        this.groupService = groupService;
    }

    public IScheduleService getScheduleService()
    {
        return scheduleService;
    }

    public String getSuccessView2()
    {
        return successView2;
    }

    public void setSuccessView2(String successView2)
    {
        this.successView2 = successView2;
    }

    public void setScheduleService(IScheduleService scheduleService)
    {
        this.scheduleService = scheduleService;
    }

    public void afterPropertiesSet()
            throws Exception
    {

    }

    /**
     * Builds the ScheduleCalendar command for the form. It first settles which account owns the
     * calendar named by the CAL request attribute. If it can, it loads that calendar and converts
     * its excluded dates into rows. A request without a calendar name gets an empty form with one
     * blank row.
     */
    protected Object formBackingObject(HttpServletRequest request)
            throws Exception
    {
		ScheduleCalendar command = new ScheduleCalendar();
        Map model = new HashMap();

        String mode = (String) request.getAttribute("MODE");
        String calName = (String) request.getAttribute("CAL");

        // This local hides the field of the same name, so the field is not set here.
        User _user = (User) sessionMgr.getUser(request);
        String accountName = (String) request.getAttribute("accountName");
        // The list may be null; then the accountName request attribute decides, falling back to
        // "ALL" when it is missing or empty.
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
        // A session with exactly one account uses that account's name, even when an accountName
        // attribute was supplied.
        if (_accounts != null && _accounts.size() == 1) {
            accountName = _accounts.get(0).getAccountName();
        }
        else if (accountName == null || accountName.length() == 0) {
            accountName = "ALL";
        }

        // Stores the account on the command when it is already known. The "ALL" case with a
        // calendar name goes on to search for the owner.
        if (!"ALL".equals(accountName)) {
            command.setAccountName(accountName);
        }
        else if (calName != null && calName.length() > 0 && "ALL".equals(accountName)) {
            // no single account selected, find the account that owns the calendar
            List<ScheduleCalendar> cals = null;
            ArrayList<ScheduleCalendar> _cals = new ArrayList<ScheduleCalendar>();
            try {
                // Every session account is searched. A null account list throws inside the try,
                // and the catch below swallows it, leaving accountName as "ALL".
                for (Account _account : _accounts) {
                    cals = this.scheduleService.getCalendars(_account.getAccountName(), LocaleContextHolder.getLocale());
                    Iterator it = cals.iterator();
                    while (it.hasNext()) {
                        ScheduleCalendar aSchedCal = (ScheduleCalendar) it.next();
                        // Each match overwrites accountName, so when several accounts hold a
                        // calendar with this name, the last matching account in the list wins.
                        if (calName.equals(aSchedCal.getCalendarName())) {
                            accountName = aSchedCal.getAccountName();
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        // The view reads the resolved name from this request attribute. The name may still be
        // "ALL" when no owner was found.
        request.setAttribute("ACCOUNT_NAME", accountName);
        model.put("ACCOUNT_NAME", accountName);

        // A calendar is loaded only when both a name and a concrete owning account are known.
        // Anything else falls through to the blank form below.
        if (calName != null && calName.length() > 0 && !"ALL".equals(accountName)) {
            command.setAccountName(accountName);
            command.setCalendarName(calName);
            Calendar cal = null;
            try {
                cal = scheduleService.getCalendar(accountName, calName, LocaleContextHolder.getLocale());
                // The flag is set as soon as getCalendar returns without throwing, even if it
                // returned null. An exception skips the flag.
                request.setAttribute("EDITMODE", true);

                // A null calendar leaves calParams unset, while the name and account are already
                // filled in.
                if (cal != null) {
                    command.setDescription(cal.getDescription());
                    List<String[]> calParams = new ArrayList<>();
                    // Each excluded date of a HolidayCalendar becomes a single-date row: no range,
                    // annual flag "N", recurrence "1" and no end date.
                    if (cal instanceof HolidayCalendar) {
                        SortedSet ss = ((HolidayCalendar)cal).getExcludedDates();
                        Iterator it = ss.iterator();
                        while (it.hasNext()) {
                            Date excludeDate = (Date) it.next();
                            String[] calParam = new String[5];
                            // A null entry still adds a row, but all five slots stay null.
                            if (excludeDate != null) {
                                calParam[0] = DateUtil.formatDate(excludeDate, LocaleContextHolder.getLocale());
                                calParam[1] = "N";
                                calParam[2] = "N";
                                calParam[3] = "1";
                                calParam[4] = "";
                            }
                            calParams.add(calParam);
                        }
                        // "N" makes the form treat the calendar as date-specific, and editCal then
                        // rebuilds a HolidayCalendar from it.
                        command.setInfinite("N");
                    }
                    else if (cal instanceof AnnualCalendar) {
                        // An AnnualCalendar's excluded days become single-date rows with annual
                        // flag "Y" and no recurrence. The shown date carries whatever year is in
                        // the stored Calendar object.
                        ArrayList<java.util.Calendar> al = ((AnnualCalendar)cal).getDaysExcluded();
                        Iterator it = al.iterator();
                        while (it.hasNext()) {
                            java.util.Calendar excludeDay = (java.util.Calendar) it.next();
                            String[] calParam = new String[5];
                            if (excludeDay != null) {
                                calParam[0] = DateUtil.formatDate(excludeDay.getTime(), LocaleContextHolder.getLocale());
                                calParam[1] = "N";
                                calParam[2] = "Y";
                                calParam[3] = "";
                                calParam[4] = "";
                            }
                            calParams.add(calParam);
                        }
                        // "Y" routes later saves to the AnnualCalendar branch of editCal and
                        // newCal.
                        command.setInfinite("Y");
                    }
                    command.setCalParams(calParams);
                }
            }
            catch (Exception ex) {
                // Lookup or conversion failures are only printed, and the command is returned with
                // whatever was filled so far.
                ex.printStackTrace();
            }
        }
        else {

            // A new calendar starts with an empty name and description.
            command.setCalendarName("");
            command.setDescription("");

            // One row of five empty strings gives the view a single blank row to render.
            List<String[]> calParams = new ArrayList<>();
            String[] calParam = new String[5];
            calParam[0] = "";
            calParam[1] = "";
            calParam[2] = "";
            calParam[3] = "";
            calParam[4] = "";
            calParams.add(calParam);

            command.setCalParams(calParams);
        }

        return command;
    }

    /**
     * Adds no reference data; the view gets an empty map.
     */
    protected Map referenceData(HttpServletRequest request, Object object, Errors errors)
            throws CommandExecutionException
    {

        Map model = new HashMap();

        return model;
    }

    /**
     * Rebuilds the calendar from the submitted rows and stores it under one resolved account name,
     * replacing any calendar of the same name. It reports success or failure through msger. When
     * calParams is null or empty, nothing is stored and the success message is still sent.
     */
    public ModelAndView editCal(HttpServletRequest request, HttpServletResponse response, ScheduleCalendar form, BindException errors)
            throws CommandExecutionException
    {
    	Map model = new HashMap();

        String accountName = request.getParameter("accountName");
        // The option is either an account id or "ALL".
        String accountId = (String) sessionMgr.getAccountOption(request);
        Account _account = null;
        // Lookup failures are swallowed, which leaves _account null and moves the decision to the
        // fallbacks below.
        if (accountId != null && !"ALL".equals(accountId)) {
            try {
                _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
            }
            catch (Exception ex) {
            }
        }
        // Precedence: the active account's name first. Otherwise, with option "ALL" and request
        // accountName "ALL", the form's accountName is used. Otherwise option "ALL" yields "ALL".
        // Example: option "ALL", request "ALL", form "acct2" gives "acct2". In any other case the
        // request parameter stands.
        if (_account != null && _account.getAccountName() != null) {
            accountName = _account.getAccountName();
        }
        else if (accountId.equals("ALL") && form.getAccountName() != null && "ALL".equals(accountName)) {
            accountName = form.getAccountName();
        }
        else if (accountId.equals("ALL")) {
            accountName = "ALL";
        }
        
        List<String[]> calParams = form.getCalParams();
        if (calParams != null && calParams.size() > 0) {
            boolean holidayCalendar = true;
            // Only an exact "Y" selects an AnnualCalendar; null or any other value builds a
            // HolidayCalendar.
            if ((form.getInfinite() != null) && ("Y".equals(form.getInfinite()))) {
                holidayCalendar = false;
            }
            if (holidayCalendar) {
                HolidayCalendar cal = new HolidayCalendar();
                cal.setDescription(form.getDescription());
                Iterator it = calParams.iterator();
                while (it.hasNext()) {
                    String[] calParam = (String []) it.next();
                    // A range row needs [1] equal to "Y" and both [0] and [4] non-empty. A "Y" row
                    // missing either date adds nothing, because it does not fall through to the
                    // single-date branch.
                    if (calParam[1] != null && calParam[1].length() > 0 && calParam[1].equals("Y")) {
                        if (calParam[0] != null && calParam[0].length() > 0 && calParam[4] != null && calParam[4].length() > 0) {
                            // START TO END
                            Date excludeDate = DateUtil.convertDate(calParam[0], LocaleContextHolder.getLocale());
                            cal.addExcludedDate(excludeDate);
                            // The recurrence repeats the start date in later years. With [3] =
                            // "3", the date is excluded in its own year and in the next two.
                            // Values of 1 or less, or non-integral text, add no copies.
                            if (calParam[3] != null && calParam[3].length() > 0 && TextUtil.isIntegralNumeric(calParam[3])) {
                                int recurrence = Integer.parseInt(calParam[3]);
                                if (recurrence > 1) {
                                    for (int numYears = 1; numYears < recurrence; numYears++) {
                                        GregorianCalendar gcal = new GregorianCalendar();
                                        gcal.setTime(excludeDate);
                                        gcal.add(GregorianCalendar.YEAR, numYears);
                                        cal.addExcludedDate(gcal.getTime());
                                    }
                                }
                            }
                            Date toDate = DateUtil.convertDate(calParam[4], LocaleContextHolder.getLocale());
                            // Divides the millisecond gap by the length of a day and rounds, so a
                            // one-hour daylight-saving shift still gives a whole day count. Start
                            // and end three days apart give dif 3. When the end is not after the
                            // start, dif is zero or less and only the start date is excluded.
                            int dif = (int) Math.round((toDate.getTime() - excludeDate.getTime())/(24.0*60*60*1000));
                            if (dif > 0) {
                                // Every later day in the range gets its own yearly copies. A range
                                // spanning two extra days with recurrence 3 excludes 3 days times
                                // 3 years, or 9 dates in all.
                                for (int numberOfDays = 1; numberOfDays <= dif; numberOfDays++) {
                                    GregorianCalendar gcal = new GregorianCalendar();
                                    gcal.setTime(excludeDate);
                                    // GregorianCalendar.add carries past the end of the month and
                                    // the year, so ranges may cross those boundaries.
                                    gcal.add(GregorianCalendar.DAY_OF_MONTH, numberOfDays);
                                    Date newDate = gcal.getTime();
                                    cal.addExcludedDate(newDate);
                                    if (calParam[3] != null && calParam[3].length() > 0 && TextUtil.isIntegralNumeric(calParam[3])) {
                                        int recurrence = Integer.parseInt(calParam[3]);
                                        if (recurrence > 1) {
                                            for (int numYears = 1; numYears < recurrence; numYears++) {
                                                GregorianCalendar gcal2 = new GregorianCalendar();
                                                gcal2.setTime(newDate);
                                                gcal2.add(GregorianCalendar.YEAR, numYears);
                                                cal.addExcludedDate(gcal2.getTime());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Any [1] other than "Y", including null or "N", is treated as one date
                        // plus its yearly recurrences. Rows with an empty start date are skipped.
                        if (calParam[0] != null && calParam[0].length() > 0) {
                            // SINGLE
                            Date excludeDate = DateUtil.convertDate(calParam[0], LocaleContextHolder.getLocale());
                            cal.addExcludedDate(excludeDate);
                            if (calParam[3] != null && calParam[3].length() > 0 && TextUtil.isIntegralNumeric(calParam[3])) {
                                int recurrence = Integer.parseInt(calParam[3]);
                                if (recurrence > 1) {
                                    for (int numYears = 1; numYears < recurrence; numYears++) {
                                        GregorianCalendar gcal = new GregorianCalendar();
                                        gcal.setTime(excludeDate);
                                        gcal.add(GregorianCalendar.YEAR, numYears);
                                        cal.addExcludedDate(gcal.getTime());
                                    }
                                }
                            }
                        }
                    }
                }
                try {
                    // Stores under the form's calendar name, replacing a calendar of the same name
                    // for the resolved account.
                    scheduleService.addOrReplaceCalendar(accountName, form.getCalendarName(), cal, LocaleContextHolder.getLocale());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed store returns at once with the error message, so the success
                    // message below is not sent.
                    String failMsg = "Failed. Calendar " + form.getCalendarName() + " was not modified. ";
                    msger.ERR(failMsg, failMsg);
                    return new ModelAndView(getSuccessView());
                }
            }
            else {
                // Quartz's AnnualCalendar matches excluded days by month and day in every year, so
                // this branch never reads the recurrence count [3].
                AnnualCalendar cal = new AnnualCalendar();
                cal.setDescription(form.getDescription());
                Iterator it = calParams.iterator();
                while (it.hasNext()) {
                    String[] calParam = (String []) it.next();
                    if (calParam[1] != null && calParam[1].length() > 0 && calParam[1].equals("Y")) {
                        if (calParam[0] != null && calParam[0].length() > 0 && calParam[4] != null && calParam[4].length() > 0) {
                            Date excludeDate = DateUtil.convertDate(calParam[0], LocaleContextHolder.getLocale());
                            GregorianCalendar gcal = new GregorianCalendar();
                            gcal.setTime(excludeDate);
                            // Only the month and day of this GregorianCalendar count, so the start
                            // date's year does not matter.
                            cal.setDayExcluded(gcal, true);

                            Date toDate = DateUtil.convertDate(calParam[4], LocaleContextHolder.getLocale());
                            // The same rounded day count as the holiday branch. A range that
                            // crosses the year end still excludes each month and day in between.
                            int dif = (int) Math.round((toDate.getTime() - excludeDate.getTime())/(24.0*60*60*1000));
                            if (dif > 0) {
                                for (int numberOfDays = 1; numberOfDays <= dif; numberOfDays++) {
                                    GregorianCalendar gcal1 = new GregorianCalendar();
                                    gcal1.setTime(excludeDate);
                                    gcal1.add(GregorianCalendar.DAY_OF_MONTH, numberOfDays);
                                    cal.setDayExcluded(gcal1, true);
                                }
                            }
                        }
                    }
                    else {
                        // A non-range row adds just its month and day, and an empty start date is
                        // ignored.
                        if (calParam[0] != null && calParam[0].length() > 0) {
                            Date excludeDate = DateUtil.convertDate(calParam[0], LocaleContextHolder.getLocale());
                            GregorianCalendar gcal = new GregorianCalendar();
                            gcal.setTime(excludeDate);
                            cal.setDayExcluded(gcal, true);
                        }
                    }
                }
                try {
                    // Replaces the stored calendar for the resolved account, just as the holiday
                    // branch does.
                    scheduleService.addOrReplaceCalendar(accountName, form.getCalendarName(), cal, LocaleContextHolder.getLocale());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    String failMsg = "Failed. Calendar " + form.getCalendarName() + " was not modified. ";
                    msger.ERR(failMsg, failMsg);
                    return new ModelAndView(getSuccessView());
                }
            }
        }
        // Sends the localized CAL_SAVED text together with an English message naming the calendar.
        msger.INFO(LocalizedText.getLocalizedString("CAL_SAVED", LocaleContextHolder.getLocale()),
                "Success. Calendar " + form.getCalendarName() + " was successfully modified. ");
    	return new ModelAndView(getSuccessView());
    }

    /**
     * Deletes the named calendar only when no schedule and no rule refers to it. Otherwise it
     * explains what still uses the calendar. Account resolution follows editCal, except that
     * option "ALL" without the form fallback keeps the request's accountName unchanged.
     */
    public ModelAndView delCal(HttpServletRequest request, HttpServletResponse response, ScheduleCalendar form, BindException errors)
            throws CommandExecutionException
    {
        Map model = new HashMap();
        String mode = request.getParameter("MODE");
        String accountName = request.getParameter("accountName");
        String accountId = (String) sessionMgr.getAccountOption(request);
        Account _account = null;
        if (accountId != null && !"ALL".equals(accountId)) {
            try {
                _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
            }
            catch (Exception ex) {
            }
        }
        // Precedence: the active account's name first. Otherwise, with option "ALL" and request
        // "ALL", the form's accountName is used. Otherwise the request parameter stands.
        if (_account != null && _account.getAccountName() != null && !"ALL".equals(accountId)) {
            accountName = _account.getAccountName();
        }
        else if (accountId.equals("ALL") && form.getAccountName() != null && "ALL".equals(accountName)) {
            accountName = form.getAccountName();
        }
        else if (accountId.equals("ALL")) {
        }

        // Finds schedules across all session accounts whose calendar lists contain this name.
        List < String > schdulersAssigned = fetchSchedulersForCalendar(request, model, form.getCalendarName());
        // Rules are looked up by calendar name alone, with no account given.
        List < String > ruleNames = BridgegatePersister.getInstance().fetchAssignedRuleCalendarsByCalName(form.getCalendarName());
        // Deletion goes ahead only when both lists are empty.
        if (CollectionUtils.isEmpty(schdulersAssigned) && CollectionUtils.isEmpty(ruleNames)) {
            try {
                // The account name passed here may be "ALL" when no concrete account was resolved.
                scheduleService.deleteCalendar(accountName, form.getCalendarName(), LocaleContextHolder.getLocale());
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed delete returns right away with an error message and skips the success
                // message.
                String failMsg = "Failed. Calendar " + form.getCalendarName() + " was not deleted. ";
                msger.ERR(failMsg, failMsg);
                return new ModelAndView(getSuccessView());
            }
            msger.INFO(LocalizedText.getLocalizedString("CAL_DELETED", LocaleContextHolder.getLocale()),
                    "Success. Calendar " + form.getCalendarName() + " was successfully deleted. ");
        } else {
            // Builds, for example, "This calendar is assigned to the following Schedules: s1,s2
            // and BAM Rules: r1. Please remove the calendar from these before deleting."
            StringBuilder sb = new StringBuilder("This calendar is assigned to the following ");
            if (!CollectionUtils.isEmpty(schdulersAssigned)) {
                sb.append("Schedules: ").append(String.join(",", schdulersAssigned));
            }
            // " and " is added only when both kinds of reference exist.
            if (!CollectionUtils.isEmpty(schdulersAssigned) && !CollectionUtils.isEmpty(ruleNames)) {
                sb.append(" and ");
            }
            if (!CollectionUtils.isEmpty(ruleNames)) {
                sb.append("BAM Rules: ").append(String.join(",", ruleNames));
            }
            sb.append(". Please remove the calendar from these before deleting.");
            // The blocking explanation is sent as INFO, not ERR, and the page returns to the same
            // success view.
            msger.INFO(sb.toString(), sb.toString());
        }
        return new ModelAndView(getSuccessView());
    }

    /**
     * Returns the names of all schedules, across every account in the session, whose calendar name
     * list contains calName. Matching uses List.contains, so it is exact and case-sensitive. The
     * model parameter is only reassigned locally, so the caller's map is not changed. On any
     * failure the trace is printed and the names collected so far are returned, possibly none.
     */
    private List < String > fetchSchedulersForCalendar(HttpServletRequest req, Map model, String calName) {
        List < String > schNames = new ArrayList();
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(req);
        try {
            // The service returns a model map, and the schedules are read from its
            // "SCHEDULES_MODEL" entry.
            model = scheduleService.getSchedules(new HashMap(), _accounts, "ALL", "SCHEDULE_ALL", null, sessionMgr.getSessionLocale(req));
            ArrayList allSch = (ArrayList) model.get("SCHEDULES_MODEL");
            String name;
            for(Object obj : allSch) {
                name = ((Schedule) obj).getKey().getScheduleName();
                List < String > schCalNames = (ArrayList) ((Schedule) obj).getCalendarNames();
                // A schedule with a null calendar list counts as not using the calendar.
                if (null != schCalNames && schCalNames.contains(calName)) {
                    schNames.add(name);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return schNames;
    }

    /**
     * Builds a calendar from the submitted rows exactly as editCal does. When the resolved account
     * is "ALL", it stores that calendar under every account in the session. One success or failure
     * message is sent at the end.
     */
    public ModelAndView newCal(HttpServletRequest request, HttpServletResponse response, ScheduleCalendar form, BindException errors)
            throws CommandExecutionException
    {
        Map model = new HashMap();
        // saved starts true and is only cleared by a failed store, so empty calParams still
        // reports success.
        boolean saved = true;
        String accountName = request.getParameter("accountName");
        String accountId = (String) sessionMgr.getAccountOption(request);
        Account _activeAccount = null;
        if (accountId != null && !"ALL".equals(accountId)) {
            try {
                _activeAccount = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
            }
            catch (Exception ex) {
            }
        }
        // Same account precedence as editCal: the active account, then the form's account when
        // option and request are both "ALL", then "ALL".
        if (_activeAccount != null && _activeAccount.getAccountName() != null) {
            accountName = _activeAccount.getAccountName();
        }
        else if (accountId.equals("ALL") && form.getAccountName() != null && "ALL".equals(accountName)) {
            accountName = form.getAccountName();
        }
        else if (accountId.equals("ALL")) {
            accountName = "ALL";
        }
        List<String[]> calParams = form.getCalParams();
        if (calParams != null && calParams.size() > 0) {
            boolean holidayCalendar = true;
            // An exact "Y" builds an AnnualCalendar; any other value builds a HolidayCalendar.
            if ((form.getInfinite() != null) && ("Y".equals(form.getInfinite()))) {
                holidayCalendar = false;
            }
            if (holidayCalendar) {
                HolidayCalendar cal = new HolidayCalendar();
                cal.setDescription(form.getDescription());
                Iterator it = calParams.iterator();
                while (it.hasNext()) {
                    String[] calParam = (String []) it.next();
                    // Range rows need [1] = "Y" plus non-empty [0] and [4]. Rows lacking either
                    // date add nothing.
                    if (calParam[1] != null && calParam[1].length() > 0 && calParam[1].equals("Y")) {
                        if (calParam[0] != null && calParam[0].length() > 0 && calParam[4] != null && calParam[4].length() > 0) {
                            // START TO END
                            Date excludeDate = DateUtil.convertDate(calParam[0], LocaleContextHolder.getLocale());
                            cal.addExcludedDate(excludeDate);
                            // Repeats the start date in the next recurrence minus 1 years when [3]
                            // is an integer above 1.
                            if (calParam[3] != null && calParam[3].length() > 0 && TextUtil.isIntegralNumeric(calParam[3])) {
                                int recurrence = Integer.parseInt(calParam[3]);
                                if (recurrence > 1) {
                                    for (int numYears = 1; numYears < recurrence; numYears++) {
                                        GregorianCalendar gcal = new GregorianCalendar();
                                        gcal.setTime(excludeDate);
                                        gcal.add(GregorianCalendar.YEAR, numYears);
                                        cal.addExcludedDate(gcal.getTime());
                                    }
                                }
                            }
                            Date toDate = DateUtil.convertDate(calParam[4], LocaleContextHolder.getLocale());
                            // A rounded whole-day count between start and end, as in editCal. A
                            // value of zero or less excludes only the start date.
                            int dif = (int) Math.round((toDate.getTime() - excludeDate.getTime())/(24.0*60*60*1000));
                            if (dif > 0) {
                                for (int numberOfDays = 1; numberOfDays <= dif; numberOfDays++) {
                                    GregorianCalendar gcal = new GregorianCalendar();
                                    gcal.setTime(excludeDate);
                                    gcal.add(GregorianCalendar.DAY_OF_MONTH, numberOfDays);
                                    Date newDate = gcal.getTime();
                                    cal.addExcludedDate(newDate);
                                    // Every day in the range gets the same yearly repeats as the
                                    // start date.
                                    if (calParam[3] != null && calParam[3].length() > 0 && TextUtil.isIntegralNumeric(calParam[3])) {
                                        int recurrence = Integer.parseInt(calParam[3]);
                                        if (recurrence > 1) {
                                            for (int numYears = 1; numYears < recurrence; numYears++) {
                                                GregorianCalendar gcal2 = new GregorianCalendar();
                                                gcal2.setTime(newDate);
                                                gcal2.add(GregorianCalendar.YEAR, numYears);
                                                cal.addExcludedDate(gcal2.getTime());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Any non-"Y" row with a start date excludes that date and its yearly
                        // repeats.
                        if (calParam[0] != null && calParam[0].length() > 0) {
                            // SINGLE
                            Date excludeDate = DateUtil.convertDate(calParam[0], LocaleContextHolder.getLocale());
                            cal.addExcludedDate(excludeDate);
                            if (calParam[3] != null && calParam[3].length() > 0 && TextUtil.isIntegralNumeric(calParam[3])) {
                                int recurrence = Integer.parseInt(calParam[3]);
                                if (recurrence > 1) {
                                    for (int numYears = 1; numYears < recurrence; numYears++) {
                                        GregorianCalendar gcal = new GregorianCalendar();
                                        gcal.setTime(excludeDate);
                                        gcal.add(GregorianCalendar.YEAR, numYears);
                                        cal.addExcludedDate(gcal.getTime());
                                    }
                                }
                            }
                        }
                    }
                }
                try {
                    // "ALL" fans out: the same built calendar object is passed to
                    // addOrReplaceCalendar once per session account.
                    if ("ALL".equals(accountName)) {
                        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
                        for (Account _account : _accounts) {
                            // Reassigns accountName on each pass, so after the loop it holds the
                            // last account's name.
                            accountName = _account.getAccountName();
                            try {
                                scheduleService.addOrReplaceCalendar(accountName, form.getCalendarName(), cal, LocaleContextHolder.getLocale());
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                saved = false;
                            }
                        }
                    }
                    else {
                        try {
                            scheduleService.addOrReplaceCalendar(accountName, form.getCalendarName(), cal, LocaleContextHolder.getLocale());
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            saved = false;
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    saved = false;
                }
            }
            else {
                // AnnualCalendar excludes by month and day only, so the recurrence count is not
                // read in this branch.
                AnnualCalendar cal = new AnnualCalendar();
                cal.setDescription(form.getDescription());
                Iterator it = calParams.iterator();
                while (it.hasNext()) {
                    String[] calParam = (String []) it.next();
                    // The range check matches the holiday branch: "Y" plus both dates, or nothing
                    // is added.
                    if (calParam[1] != null && calParam[1].length() > 0 && calParam[1].equals("Y")) {
                        if (calParam[0] != null && calParam[0].length() > 0 && calParam[4] != null && calParam[4].length() > 0) {
                            Date excludeDate = DateUtil.convertDate(calParam[0], LocaleContextHolder.getLocale());
                            GregorianCalendar gcal = new GregorianCalendar();
                            gcal.setTime(excludeDate);
                            cal.setDayExcluded(gcal, true);
                            Date toDate = DateUtil.convertDate(calParam[4], LocaleContextHolder.getLocale());
                            // The rounded day count between start and end decides how many
                            // following days are excluded.
                            int dif = (int) Math.round((toDate.getTime() - excludeDate.getTime())/(24.0*60*60*1000));
                            if (dif > 0) {
                                for (int numberOfDays = 1; numberOfDays <= dif; numberOfDays++) {
                                    GregorianCalendar gcal1 = new GregorianCalendar();
                                    gcal1.setTime(excludeDate);
                                    gcal1.add(GregorianCalendar.DAY_OF_MONTH, numberOfDays);
                                    cal.setDayExcluded(gcal1, true);
                                }
                            }
                        }
                    }
                    else {
                        // A single row contributes its month and day.
                        if (calParam[0] != null && calParam[0].length() > 0) {
                            Date excludeDate = DateUtil.convertDate(calParam[0], LocaleContextHolder.getLocale());
                            GregorianCalendar gcal = new GregorianCalendar();
                            gcal.setTime(excludeDate);
                            cal.setDayExcluded(gcal, true);
                        }
                    }
                }
                try {
                    // The same per-account fan-out for "ALL" as in the holiday branch.
                    if ("ALL".equals(accountName)) {
                        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
                        for (Account _account : _accounts) {
                            accountName = _account.getAccountName();
                            try {
                                scheduleService.addOrReplaceCalendar(accountName, form.getCalendarName(), cal, LocaleContextHolder.getLocale());
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                saved = false;
                            }
                        }
                    }
                    else {
                        try {
                            scheduleService.addOrReplaceCalendar(accountName, form.getCalendarName(), cal, LocaleContextHolder.getLocale());
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            saved = false;
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    saved = false;
                }
            }
        }
        // Only one message is sent even after several per-account stores. A partial failure
        // reports "not created", although some accounts may already hold the calendar.
        if (saved) {
            msger.INFO(LocalizedText.getLocalizedString("CAL_SAVED", LocaleContextHolder.getLocale()),
                    "Success. Calendar " + form.getCalendarName() + " was successfully created. ");
        }
        else {
            String failMsg = "Failed. Calendar " + form.getCalendarName() + " was not created. ";
            msger.ERR(failMsg, failMsg);
        }
    	return new ModelAndView(getSuccessView());
    }

    /**
     * Runs the same account-name resolution as the other handlers, then returns the success view
     * without adding any model data.
     */
    public ModelAndView viewCal(HttpServletRequest request, HttpServletResponse response, Schedule form, BindException errors)
            throws CommandExecutionException
    {
        Map model = new HashMap();
        String accountName = request.getParameter("accountName");
        String accountId = (String) sessionMgr.getAccountOption(request);
        Account _account = null;
        if (accountId != null && !"ALL".equals(accountId)) {
            try {
                _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
            }
            catch (Exception ex) {
            }
        }
        if (_account != null && _account.getAccountName() != null) {
            accountName = _account.getAccountName();
        }
        else if (accountId.equals("ALL") && form.getAccountName() != null && "ALL".equals(accountName)) {
            accountName = form.getAccountName();
        }
        else if (accountId.equals("ALL")) {
            accountName = "ALL";
        }
        return new ModelAndView(getSuccessView());
    }

	/**
	 * Treats the delete URI as a form submission whatever the HTTP method, so a GET to it also
	 * binds and dispatches. Every other URI counts as a submission only for POST.
	 */
	protected boolean isFormSubmission(HttpServletRequest request)
	{
		boolean retVal = false;
		String reqAction = request.getRequestURI();
		String mode =  (String) request.getAttribute("MODE");

		if ("/bridgegate/ops/schedadmin/cal/delete".equals(reqAction)) {
			retVal = true;
		}
		else {
			retVal = "POST".equals(request.getMethod());
		}
		return retVal;
	}

	/**
	 * Takes the standard binder, then replaces the command's calParams with rows rebuilt from
	 * POSTed parameters named "calParams[i][j]". This happens only for the edit and new URIs.
	 * Other requests leave the parameter map empty, so the command's rows are kept.
	 */
	@Override
    protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception {

        ServletRequestDataBinder binder =  super.createBinder(request, command);
        String reqAction = request.getRequestURI();
        String mode =  (String) request.getAttribute("MODE");
        HashMap reqParams = new HashMap();

        if ("POST".equals(request.getMethod())) {
            if ("/bridgegate/ops/schedadmin/cal/edit".equals(reqAction) ||
                    "/bridgegate/ops/schedadmin/cal/new".equals(reqAction)) {
                // ServletRequest.getParameter keeps only the first value of a parameter that was
                // sent more than once.
                Enumeration enumer = request.getParameterNames();
                while (enumer.hasMoreElements()) {
                    String key = (String) enumer.nextElement();
                    reqParams.put(key, request.getParameter(key));
                }
            }
        }

        List<String[]> newCalParams = new ArrayList<String[]>();
        // Row indexes are tried from 0 up to the total number of parameters minus one, so gaps are
        // allowed. Example: calParams[0][0], calParams[0][1], calParams[2][0] and calendarName
        // give size 4; i runs 0 to 3, and rows 0 and 2 are kept.
        for (int i=0; reqParams.size() > i; i++) {
            // A row is taken only when its start-date slot [0] was posted. Rows with only other
            // slots are dropped.
            if ((String) reqParams.get("calParams["+i+"][0]") != null) {
                String[] calParam = new String[5];
                calParam[0] = ((String) reqParams.get("calParams["+i+"][0]") != null) ? (String) reqParams.get("calParams["+i+"][0]") : "";
                // Missing slots get defaults: range "N", annual flag "N", recurrence "1" and an
                // empty end date. These match what the load path writes for holiday rows.
                calParam[1] = ((String) reqParams.get("calParams["+i+"][1]") != null) ? (String) reqParams.get("calParams["+i+"][1]") : "N";
                calParam[2] = ((String) reqParams.get("calParams["+i+"][2]") != null) ? (String) reqParams.get("calParams["+i+"][2]") : "N";
                calParam[3] = ((String) reqParams.get("calParams["+i+"][3]") != null) ? (String) reqParams.get("calParams["+i+"][3]") : "1";
                calParam[4] = ((String) reqParams.get("calParams["+i+"][4]") != null) ? (String) reqParams.get("calParams["+i+"][4]") : "";
                newCalParams.add(calParam);
            }
        }
        // Rows are replaced only when at least one was found, so a submission with no row
        // parameters keeps the command's existing rows.
        if (newCalParams != null && newCalParams.size() > 0) {
            ((ScheduleCalendar)command).setCalParams(newCalParams);
        }
        return binder;
    }
}
