/*
 * Drives a step-by-step migration wizard. All steps share one MigrationModel stored in the HTTP
 * session under "_command". Each wzStep handler reads that model and fills in the options, login
 * details or lists of selectable items for its step. It then writes the model back to the session,
 * to the request attribute "command" and to the view model, and returns a view name injected
 * through a setter. Selections arrive as "~"-separated ids of the form "item/<account>/<name>",
 * and only accounts held by the current session are kept. Remote checks go through the migration
 * service. A MigrationModel must already be in the session before the steps that use it run.
 */
package com.norsalor.bridgegate.web4.migrate.mvc;

import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.migrate.models.MigrationModel;
import com.norsalor.bridgegate.web4.migrate.svc.IMigrationService;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Migration controller to provide a wizard for step-by-step migration of aspects of
 * this BridgeGate instance to another instance.
 */
public class MigrationMgrController extends ExtMultiActionController {

    /**
     * Supplies the session's account references, which filter selected ids, and the current
     * account option, which drives the trading-partner and account-key steps.
     */
    private SessionManager sessionMgr;
    /**
     * Source of per-account workflows, schedules and calendars offered in the wizard trees.
     */
    private IScheduleService scheduleService;

    /**
     * View names returned by the wizard steps, one per step; all are set by injection and none has
     * a default.
     */
    private String migWizOptView;
    private String migWizLoginView;
    private String migWizWfTreeView;
    private String migWizSchedTreeView;
    private String migWizDepotTreeView;
    private String migWizTPTreeView;
    private String migWizAKTreeView;

    /**
     * Performs the target-side work: listing data connections and depots, excluding items before
     * they are offered, and checking the login and server versions.
     */
    private IMigrationService migrationService;

    /**
     * Problem messages are read from and cleared on this object by validateLogin.
     */
    private Msger msger;

    /**
     * Needed by validateLogin; without it, a failed validation has no problem list to read.
     */
    public void setMsger(Msger msger) {
        this.msger = msger;
    }

    /**
     * @return the migWizDepotTreeView
     */
    public String getMigWizDepotTreeView() {
        return migWizDepotTreeView;
    }

    /**
     * @param migWizDepotTreeView the migWizDepotTreeView to set
     */
    public void setMigWizDepotTreeView(String migWizDepotTreeView) {
        this.migWizDepotTreeView = migWizDepotTreeView;
    }

    /**
     * @return the migrationService
     */
    public IMigrationService getMigrationService() {
        return migrationService;
    }

    /**
     * @param migrationService the migrationService to set
     */
    public void setMigrationService(IMigrationService migrationService) {
        this.migrationService = migrationService;
    }

    /**
     * @return the migWizOptView
     */
    public String getMigWizOptView() {
        return migWizOptView;
    }

    /**
     * @param migWizOptView the migWizOptView to set
     */
    public void setMigWizOptView(String migWizOptView) {
        this.migWizOptView = migWizOptView;
    }

    /**
     * @return the migWizLoginView
     */
    public String getMigWizLoginView() {
        return migWizLoginView;
    }

    /**
     * @param migWizLoginView the migWizLoginView to set
     */
    public void setMigWizLoginView(String migWizLoginView) {
        this.migWizLoginView = migWizLoginView;
    }

    /**
     * @return the migWizWfTreeView
     */
    public String getMigWizWfTreeView() {
        return migWizWfTreeView;
    }

    /**
     * @param migWizWfTreeView the migWizWfTreeView to set
     */
    public void setMigWizWfTreeView(String migWizWfTreeView) {
        this.migWizWfTreeView = migWizWfTreeView;
    }

    /**
     * @return the migWizSchedTreeView
     */
    public String getMigWizSchedTreeView() {
        return migWizSchedTreeView;
    }

    /**
     * @param migWizSchedTreeView the migWizSchedTreeView to set
     */
    public void setMigWizSchedTreeView(String migWizSchedTreeView) {
        this.migWizSchedTreeView = migWizSchedTreeView;
    }

    /**
     * @return the scheduleService
     */
    public IScheduleService getScheduleService() {
        return scheduleService;
    }

    /**
     * @param scheduleService the scheduleService to set
     */
    public void setScheduleService(IScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    /**
     * @return the sessionMgr
     */
    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    /**
     * @param sessionMgr the sessionMgr to set
     */
    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    /**
     * Intentionally empty: no initialisation or checks run after property injection.
     */
    public void afterPropertiesSet() throws Exception {
    }

    /**
     * Returns the names of the accounts held in the session, in session order, or an empty list
     * when the session has no account references. The selection parsers use it so ids naming other
     * accounts are ignored.
     */
    private List<String> getSessionAccountNames(HttpServletRequest request) throws CommandExecutionException {
        List<String> names = new ArrayList<>();
        // The cast requires the session manager to hand back an ArrayList; any other List
        // implementation fails here with a ClassCastException.
        ArrayList<Account> refs = (ArrayList<Account>) this.sessionMgr.getAccountRefs(request);
        if (refs != null) {
            for (Account ref : refs) {
                names.add(ref.getAccountName());
            }
        }
        return names;
    }

    /**
     * Returns a two-element raw list: first the data connections the migration service reports for
     * the chosen accounts, then a map from each connection property name to its localized label.
     * An empty or null accsStr short-circuits to an empty list, so callers must handle both
     * shapes.
     */
    public List<DataConnection> getDataConnsByAccs(HttpServletRequest request, String accsStr, String url)
            throws CommandExecutionException {

        MigrationModel mm = new MigrationModel();
        ArrayList returnedList = new ArrayList();
        // Labels use the locale stored in the session under "LOCALE", while the service call below
        // uses the thread's LocaleContextHolder locale. The two can differ, and the session
        // attribute may be null. getSession(true) creates a session if none exists.
        Locale locale = (Locale) request.getSession(true).getAttribute("LOCALE");

        String splitAcc;
        String parId = "";
        if (StringUtils.isEmpty(accsStr)) {
            return new ArrayList();
        }
        // Each entry is expected to contain at least one "/". An entry without it throws
        // ArrayIndexOutOfBoundsException at the split below.
        String[] splitAccs = accsStr.split("~");
        List<String> sessionAccounts = getSessionAccountNames(request);

        // Ids look like "item/<account>/..."; repeated consecutive accounts leave null slots
        String trunArr[] = new String[splitAccs.length];
        // For example, "item/A/x~item/A/y~item/B/z" with session accounts A and B gives ["A",
        // null, "B"]. The array keeps one slot per id, so skipped ids leave nulls.
        for (int i = 0; i < splitAccs.length; i++) {
            if (!StringUtils.isBlank(splitAccs[i])) {
                splitAcc = splitAccs[i].split("/")[1];
                // parId is updated even when the account is not in the session, so a run of ids
                // from a foreign account is skipped entirely. Only consecutive repeats collapse:
                // A, B, A still yields three entries. Blank entries neither fill a slot nor reset
                // parId.
                if (!StringUtils.equals(splitAcc, parId) && sessionAccounts.contains(splitAcc)) {
                    trunArr[i] = splitAcc;
                }
                parId = splitAcc;
            }


        }


        // The accounts array may contain null slots; the migration service receives it as built.
        mm.setAccounts(trunArr);
        mm.setMigrationUrl(url);
        Map map = migrationService.getDataConns(mm, LocaleContextHolder.getLocale());

        ArrayList<DataConnection> connList = (ArrayList<DataConnection>) map.get("dataConnections");
        // The connection list is element 0 of the result; the label map added later is element 1.
        returnedList.add(connList);

        HashMap<String, String> propMap = null;
        HashSet<String> propSet = new HashSet<>();
        HashMap<String, String> localePropsMap = new HashMap<>();
        String propertyName;

        // Collects the union of property keys across all connections, so each property name is
        // localized only once however many connections share it.
        for (DataConnection connection : connList) {
            propMap = connection.getProps();
            propSet.addAll(propMap.keySet());

        }

        Iterator setIter = propSet.iterator();

        while (setIter.hasNext()) {
            propertyName = (String) setIter.next();
            // Falls back to whatever LocalizedText returns for names it cannot resolve; the key is
            // kept either way.
            localePropsMap.put(propertyName, LocalizedText.getLocalizedString(propertyName, locale));

        }
        returnedList.add(localePropsMap);

        return returnedList;
    }

    /**
     * Options step. With request parameter MODE equal to "WIZ1", copies the eleven migration
     * checkboxes onto the session model; any absent checkbox becomes false. With any other MODE,
     * the model is shown unchanged. The session must already hold "_command", or the setters throw
     * NullPointerException.
     */
    public ModelAndView wzStep0(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        MigrationModel command = (MigrationModel) request.getSession().getAttribute("_command");
        String mode = request.getParameter("MODE");
        if (StringUtils.equals(mode, "WIZ1")) {
            boolean overWrite = ServletRequestUtils.getBooleanParameter(request, "overWrite", false);
            boolean migWfs = ServletRequestUtils.getBooleanParameter(request, "migWfs", false);
            boolean migTemplates = ServletRequestUtils.getBooleanParameter(request, "migTemplates", false);
            boolean migScheds = ServletRequestUtils.getBooleanParameter(request, "migScheds", false);
            boolean migCals = ServletRequestUtils.getBooleanParameter(request, "migCals", false);
            boolean migCharMaps = ServletRequestUtils.getBooleanParameter(request, "migCharMaps", false);
            boolean migDataConns = ServletRequestUtils.getBooleanParameter(request, "migDataConns", false);
            boolean migDepots = ServletRequestUtils.getBooleanParameter(request, "migDepots", false);
            boolean migSelectAll = ServletRequestUtils.getBooleanParameter(request, "migSelectAll", false);
            boolean migTradingPartners = ServletRequestUtils.getBooleanParameter(request, "migTradingPartners", false);
            boolean migAccountKeys = ServletRequestUtils.getBooleanParameter(request, "migAccountKeys", false);
            command.setOverWrite(overWrite);
            command.setMigWfs(migWfs);
            command.setMigTemplates(migTemplates);
            command.setMigScheds(migScheds);
            command.setMigCals(migCals);
            command.setMigCharMaps(migCharMaps);
            command.setMigDataConns(migDataConns);
            command.setMigDepots(migDepots);
            command.setMigSelectAll(migSelectAll);
            command.setMigTradingPartners(migTradingPartners);
            command.setMigAccountKeys(migAccountKeys);
        }

        Map model = new HashMap();

        request.getSession().setAttribute("_command", command);
        request.setAttribute("command", command);
        model.put("command", command);
        // MODE is copied to a request attribute because the later steps read it from the request
        // attribute, not from a parameter. They see a value only when it was set earlier in the
        // same request.
        request.setAttribute("MODE", mode);
        return new ModelAndView(this.migWizOptView, model);
    }

    /**
     * Login step. Only when the request attribute MODE is "WIZ2" does it store the migration URL,
     * user name and password on the session model; absent parameters store null. Otherwise the
     * model passes through untouched. The password stays in the session model for later steps.
     */
    public ModelAndView wzStep1(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        MigrationModel command = (MigrationModel) request.getSession().getAttribute("_command");
        String mode = (String) request.getAttribute("MODE");
        if (StringUtils.equals(mode, "WIZ2")) {
            String migUrl = ServletRequestUtils.getStringParameter(request, "migrationUrl", null);
            String userName = ServletRequestUtils.getStringParameter(request, "userName", null);
            String password = ServletRequestUtils.getStringParameter(request, "password", null);
            command.setMigrationUrl(migUrl);
            command.setUserName(userName);
            command.setPassword(password);
        }
        Map model = new HashMap();

        request.getSession().setAttribute("_command", command);
        request.setAttribute("command", command);
        model.put("command", command);
        request.setAttribute("MODE", mode);
        return new ModelAndView(this.migWizLoginView, model);
    }

    /**
     * Workflow-tree step. It fills the available workflow list once per model, only while the
     * model holds no workflows. It then hides the tree when no option that depends on workflows
     * was chosen.
     */
    public ModelAndView wzStep2(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        ArrayList<Account> _accounts = (ArrayList<Account>) this.sessionMgr.getAccountRefs(request);
        String mode = (String) request.getAttribute("MODE");
        MigrationModel command = (MigrationModel) request.getSession().getAttribute("_command");
        ArrayList<Workflow> wfList = new ArrayList<>();
        // For each session account, adds its workflows sorted by the schedule service. An account
        // with none gets one placeholder whose name and group name are a single space, so the
        // account still appears.
        if ((command.getWorkflows() == null) || (command.getWorkflows().size() < 1)) {
            for (Account _account : _accounts) {
                ArrayList accountWfs = this.scheduleService.getWorkflowsForAccountSorted(_account.getAccountName(), LocaleContextHolder.getLocale());
                if (accountWfs.size() > 0) {
                    wfList.addAll(accountWfs);
                } else {
                    // Placeholder entry so the account still shows in the tree
                    Workflow wf = new Workflow();
                    WorkflowGroup wfg = new WorkflowGroup();
                    wfg.setAccountName(_account.getAccountName());
                    wfg.setName(" ");
                    wf.setWfGroup(wfg);
                    wf.setName(" ");
                    wfList.add(wf);
                }
            }
            // The available list and the total list are the same list instance, so a later
            // in-place change to one is seen through the other.
            command.setWfsAvailList(wfList);
            command.setWfsAvailListTot(wfList);
        }

        // The six flags checked are workflows, templates, schedules, calendars, character maps and
        // depots. For example, choosing only data connections or trading partners clears both
        // lists and sets showWf to false.
        if ((!command.isMigWfs()) && (!command.isMigTemplates()) && (!command.isMigScheds()) && (!command.isMigCals()) && (!command.isMigCharMaps()) && (!command.isMigDepots())) {
            command.setWfsAvailList(null);
            command.setWfsAvailListTot(null);
            command.setShowWf(false);
        }

        request.getSession().setAttribute("_command", command);
        request.setAttribute("command", command);
        Map model = new HashMap();
        model.put("command", command);
        request.setAttribute("MODE", mode);
        return new ModelAndView(this.migWizWfTreeView, model);
    }

    /**
     * Schedule and calendar step. It derives the accounts from the selected workflows, offers
     * their schedules and calendars, and moves any already-selected schedule or calendar ids from
     * the available lists into the selected lists.
     */
    public ModelAndView wzStep3(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        MigrationModel command = (MigrationModel) request.getSession().getAttribute("_command");
        String mode = (String) request.getAttribute("MODE");
        String wfIds = ServletRequestUtils.getStringParameter(request, "wfIds", null);
        String schedIds = ServletRequestUtils.getStringParameter(request, "schedIds", null);
        String calIds = ServletRequestUtils.getStringParameter(request, "calIds", null);
        ArrayList<String> accounts = new ArrayList<>();
        ArrayList<Schedule> _schedules = new ArrayList<>();
        ArrayList<ScheduleCalendar> _calendars = new ArrayList<>();
        // Builds a distinct, first-seen-order list of accounts from the selected workflow ids,
        // keeping only session accounts. For example, "item/A/w1~item/A/w2~item/C/w3" with session
        // account A gives [A]. A blank wfIds leaves the list empty, so every list below becomes
        // empty.
        if (!StringUtils.isBlank(wfIds)) {
            String[] wfArr = wfIds.split("~");
            List<String> sessionAccounts = getSessionAccountNames(request);
            for (String wfItem : wfArr) {
                if (!StringUtils.isBlank(wfItem) && !accounts.contains(wfItem.split("/")[1]) && sessionAccounts.contains(wfItem.split("/")[1])) {
                    accounts.add(wfItem.split("/")[1]);
                }
            }
        }

        for (String accountName : accounts) {
            ArrayList<Schedule> tmpScheds = this.scheduleService.getSchedulesForAccountSorted(accountName);
            List<ScheduleCalendar> tmpCals = this.scheduleService.getCalendars(accountName, LocaleContextHolder.getLocale());
            // When overwrite is off, each account's schedules and calendars are filtered by the
            // migration service against the migration URL. When it is on, everything found locally
            // is offered.
            if (!command.isOverWrite()) {
                _schedules.addAll(this.migrationService.excludeRemScheds(tmpScheds, command.getMigrationUrl(), LocaleContextHolder.getLocale()));
                _calendars.addAll(this.migrationService.excludeRemCals(tmpCals, command.getMigrationUrl(), LocaleContextHolder.getLocale()));
            } else {
                _schedules.addAll(tmpScheds);
                _calendars.addAll(tmpCals);
            }
        }

        // The total list keeps every calendar offered. The available list is the total minus the
        // current selection.
        command.setCalsAvailListTot(_calendars);
        // Each calIds entry has the form "item/<account>/<calendar>". For example, calIds
        // "item/A/c1~item/B/c2" with accounts [A] selects A/c1, rewrites calIds to "item/A/c1",
        // drops B/c2 and removes A/c1 from the available list.
        if (!StringUtils.isBlank(calIds)) {
            String[] arr = calIds.split("~");
            ArrayList<ScheduleCalendar> calsAvail = command.getCalsAvailListTot();
            ArrayList<ScheduleCalendar> newList = new ArrayList<>();
            // Removal happens on this copy while the loop at 413 iterates the total list. Removing
            // from the list being iterated would throw ConcurrentModificationException.
            newList.addAll(calsAvail);
            ArrayList<ScheduleCalendar> calsList = new ArrayList<>();
            ScheduleCalendar cal = null;
            int i = 0;
            StringBuffer sb = new StringBuffer();

            for (String item : arr) {
                if (!StringUtils.isBlank(item)) {
                    cal = new ScheduleCalendar();
                    cal.setAccountName(item.split("/")[1]);
                    cal.setCalendarName(item.split("/")[2]);
                    boolean accExist = false;

                    // The accounts list is distinct, so each id matches at most once. The counter
                    // i only decides whether a "~" separator comes first.
                    for (String accountName : accounts) {
                        if (StringUtils.equals(cal.getAccountName(), accountName)) {
                            if (i != 0) {
                                sb.append("~");
                            }

                            sb.append("item/").append(cal.getAccountName()).append("/").append(cal.getCalendarName());
                            accExist = true;
                            ++i;
                        }
                    }

                    if (accExist) {
                        calsList.add(cal);
                    }

                    // An available calendar is removed only when both its name and account match a
                    // kept id. remove relies on ScheduleCalendar equality and drops the first
                    // equal element.
                    for (ScheduleCalendar sc : calsAvail) {
                        if (StringUtils.equals(sc.getCalendarName(), item.split("/")[2]) && StringUtils.equals(sc.getAccountName(), item.split("/")[1]) && accExist) {
                            newList.remove(sc);
                        }
                    }
                }
            }

            command.setCalsAvailList(newList);
            command.setCalendarsList(calsList);
            command.setCalIds(sb.toString());
        } else {
            command.setCalsAvailList(_calendars);
            command.setCalendarsList(null);
        }

        // Same pattern as calendars. Each selected schedule also takes the workflow group of the
        // matching available schedule.
        command.setSchedsAvailListTot(_schedules);
        if (!StringUtils.isBlank(schedIds)) {
            String[] arr = schedIds.split("~");
            ArrayList<Schedule> schedsAvail = command.getSchedsAvailListTot();
            ArrayList<Schedule> newList = new ArrayList<>();
            newList.addAll(schedsAvail);
            ArrayList<Schedule> schedsList = new ArrayList<>();
            Schedule sched = null;
            StringBuffer sb = new StringBuffer();
            int i = 0;

            for (String item : arr) {
                if (!StringUtils.isBlank(item)) {
                    sched = new Schedule();
                    sched.setAccountName(item.split("/")[1]);
                    sched.setName(item.split("/")[2]);
                    boolean accExist = false;

                    // Rebuilds the schedule id string with only ids whose account is in the
                    // derived account list, using i to place "~" between entries.
                    for (String accountName : accounts) {
                        if (StringUtils.equals(sched.getAccountName(), accountName)) {
                            if (i != 0) {
                                sb.append("~");
                            }

                            sb.append("item/").append(sched.getAccountName()).append("/").append(sched.getName());
                            accExist = true;
                            ++i;
                        }
                    }

                    String wfGroup = null;

                    // If several available schedules match, the last one's workflow group wins and
                    // all of them are removed. With no match, the selected schedule's group stays
                    // null.
                    for (Schedule s : schedsAvail) {
                        if (accExist && StringUtils.equals(s.getName(), item.split("/")[2]) && StringUtils.equals(s.getAccountName(), item.split("/")[1])) {
                            wfGroup = s.getWfGroup();
                            newList.remove(s);
                        }
                    }

                    sched.setWfGroup(wfGroup);
                    if (accExist) {
                        schedsList.add(sched);
                    }
                }
            }

            command.setSchedsAvailList(newList);
            command.setSchedulesList(schedsList);
            command.setSchedIds(sb.toString());
        } else {
            // No schedule ids: all schedules are available, none are selected, and schedIds is not
            // reset.
            command.setSchedsAvailList(_schedules);
            command.setSchedulesList(null);
        }

        Map model = new HashMap();
        request.getSession().setAttribute("_command", command);
        request.setAttribute("command", command);
        model.put("command", command);
        request.setAttribute("MODE", mode);
        return new ModelAndView(this.migWizSchedTreeView, model);
    }

    /**
     * Depot step, following the wzStep3 pattern. Accounts come from the selected workflow ids, and
     * depots come from the migration service per account. Unless overwrite is on, they are
     * filtered against the migration URL before the selected ddIds are split off.
     */
    public ModelAndView wzStep4(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        String mode = (String) request.getAttribute("MODE");
        MigrationModel command = (MigrationModel) request.getSession().getAttribute("_command");
        String wfIds = ServletRequestUtils.getStringParameter(request, "wfIds", null);
        String ddIds = ServletRequestUtils.getStringParameter(request, "ddIds", null);
        ArrayList<String> accounts = new ArrayList<>();
        ArrayList<DataDepot> _depots = new ArrayList<>();
        if (!StringUtils.isBlank(wfIds)) {
            String[] wfArr = wfIds.split("~");
            List<String> sessionAccounts = getSessionAccountNames(request);

            for (String wfItem : wfArr) {
                // Collects each session account once, in first-seen order, from the
                // "item/<account>/..." workflow ids.
                if (!StringUtils.isBlank(wfItem) && !accounts.contains(wfItem.split("/")[1]) && sessionAccounts.contains(wfItem.split("/")[1])) {
                    accounts.add(wfItem.split("/")[1]);
                }
            }
        }

        for (String accountName : accounts) {
            ArrayList<DataDepot> tmpDepots = this.migrationService.getDepotsByAcc(accountName, LocaleContextHolder.getLocale());
            if (!command.isOverWrite()) {
                _depots.addAll(this.migrationService.excludeRemDepots(tmpDepots, command.getMigrationUrl(), LocaleContextHolder.getLocale()));
            } else {
                _depots.addAll(tmpDepots);
            }
        }

        // The total depot list holds everything offered; the available list below is the total
        // minus the kept selection.
        command.setDepotsAvailListTot(_depots);
        if (!StringUtils.isBlank(ddIds)) {
            String[] arr = ddIds.split("~");
            ArrayList<DataDepot> availLst = command.getDepotsAvailListTot();
            ArrayList<DataDepot> newList = new ArrayList<>();
            newList.addAll(availLst);
            ArrayList<DataDepot> tmpLst = new ArrayList<>();
            DataDepot dd = null;
            StringBuffer sb = new StringBuffer();
            int i = 0;

            for (String item : arr) {
                if (!StringUtils.isBlank(item)) {
                    // The depot is built from the account segment of the id and also gets it as
                    // its account name; the third segment becomes the depot name.
                    dd = new DataDepot(item.split("/")[1]);
                    dd.setAccountName(item.split("/")[1]);
                    dd.setName(item.split("/")[2]);
                    boolean accExist = false;

                    // Only depots whose account is among the derived accounts are kept, and only
                    // those appear in the rebuilt ddIds string.
                    for (String accountName : accounts) {
                        if (StringUtils.equals(dd.getAccountName(), accountName)) {
                            if (i != 0) {
                                sb.append("~");
                            }

                            sb.append("item/").append(dd.getAccountName()).append("/").append(dd.getName());
                            accExist = true;
                            ++i;
                        }
                    }

                    if (accExist) {
                        tmpLst.add(dd);
                    }

                    // Removes from the copy while iterating the original, matching on both name
                    // and account, and only for kept ids.
                    for (DataDepot depot : availLst) {
                        if (accExist && StringUtils.equals(depot.getName(), item.split("/")[2]) && StringUtils.equals(depot.getAccountName(), item.split("/")[1])) {
                            newList.remove(depot);
                        }
                    }
                }
            }

            command.setDepotsAvailList(newList);
            command.setDepotsList(tmpLst);
            command.setDepotIds(sb.toString());
        } else {
            // No depot ids: every depot is available, the selection is null, and depotIds keeps
            // its previous value.
            command.setDepotsAvailList(_depots);
            command.setDepotsList(null);
        }

        Map model = new HashMap();
        request.getSession().setAttribute("_command", command);
        request.setAttribute("command", command);
        model.put("command", command);
        request.setAttribute("MODE", mode);
        return new ModelAndView(this.migWizDepotTreeView, model);
    }

    /**
     * Trading-partner step. Lists partners for the session's current account option, not for the
     * accounts chosen earlier in the wizard, and records that account's name on the model.
     */
    public ModelAndView wzStep5(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        String mode = (String) request.getAttribute("MODE");
        MigrationModel command = (MigrationModel) request.getSession().getAttribute("_command");
        TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
        List<String> tpList = new ArrayList<>();
        String sessAccountId = (String) this.sessionMgr.getAccountOption(request);
        String accName = AdminPersister.getInstance().getAccountNameForAccountId(sessAccountId);
        command.setAccountName(accName);
        ArrayList tradingPartnerListForAccount = tpPersister.getTradingPartnerListForAccount(sessAccountId);
        if (CollectionUtils.isNotEmpty(tradingPartnerListForAccount)) {
            tpList.addAll(tradingPartnerListForAccount);
        }

        // Available and total trading-partner lists share one instance. The same list is also
        // exposed to the view as TP_LBL.
        command.setTradingPartnersAvailList(tpList);
        command.setTradingPartnersAvailListTot(tpList);
        Map model = new HashMap();
        request.getSession().setAttribute("_command", command);
        request.setAttribute("command", command);
        model.put("command", command);
        model.put("TP_LBL", tpList);
        model.put("loadTpSelectAll", Boolean.valueOf(true));

        try {
            // SELECT_ALL is false only when loadTpSelectAll is present and parses to false; an
            // absent parameter means true. If the lookup throws a binding exception, the trace is
            // printed and SELECT_ALL is not set at all.
            if (null != ServletRequestUtils.getBooleanParameter(request, "loadTpSelectAll") && !ServletRequestUtils.getBooleanParameter(request, "loadTpSelectAll").booleanValue()) {
                model.put("SELECT_ALL", false);
            } else {
                model.put("SELECT_ALL", true);
            }
        } catch (ServletRequestBindingException e) {
            e.printStackTrace();
        }

        request.setAttribute("MODE", mode);
        return new ModelAndView(this.migWizTPTreeView, model);
    }

    /**
     * Account-key step. Loads the key/value pairs of the session's current account and offers each
     * pair as "key~value". A blank value leaves a trailing "~", so "region" with an empty value
     * becomes "region~".
     */
    public ModelAndView wzStep6(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        String mode = (String) request.getAttribute("MODE");
        MigrationModel command = (MigrationModel) request.getSession().getAttribute("_command");
        TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
        List<String> akList = new ArrayList<>();
        String sessAccountId = (String) this.sessionMgr.getAccountOption(request);
        String accName = AdminPersister.getInstance().getAccountNameForAccountId(sessAccountId);
        command.setAccountName(accName);
        ArrayList accountKeysAndValuesForAccountName = tpPersister.getAccountKeysAndValuesForAccountName(accName);
        if (CollectionUtils.isNotEmpty(accountKeysAndValuesForAccountName)) {
            // Each element is a single-entry map of account key to value
            for (Object accountMapObj : accountKeysAndValuesForAccountName) {
                Map<String, String> accountMap = (Map) accountMapObj;
                // Only the first entry of each map is read; any further entries in the same map
                // are ignored.
                Map.Entry<String, String> entry = (Map.Entry) accountMap.entrySet().iterator().next();
                akList.add(entry.getKey() + "~" + (StringUtils.isNotBlank(entry.getValue()) ? entry.getValue() : ""));
            }
        }

        // Available and total account-key lists share one instance, which is also exposed to the
        // view as AK_LBL.
        command.setAccountKeysAvailList(akList);
        command.setAccountKeysAvailListTot(akList);
        Map model = new HashMap();
        request.getSession().setAttribute("_command", command);
        request.setAttribute("command", command);
        model.put("command", command);
        model.put("AK_LBL", akList);
        model.put("loadAkSelectAll", Boolean.valueOf(true));

        try {
            // Same rule as the trading-partner step: SELECT_ALL is false only for an explicit
            // false loadAkSelectAll, and it is missing from the model if reading the parameter
            // throws.
            if (null != ServletRequestUtils.getBooleanParameter(request, "loadAkSelectAll") && !ServletRequestUtils.getBooleanParameter(request, "loadAkSelectAll").booleanValue()) {
                model.put("SELECT_ALL", false);
            } else {
                model.put("SELECT_ALL", true);
            }
        } catch (ServletRequestBindingException e) {
            e.printStackTrace();
        }

        request.setAttribute("MODE", mode);
        return new ModelAndView(this.migWizAKTreeView, model);
    }

    /**
     * Checks the credentials against the target, then the server versions, the second only if the
     * first passed. It returns true on success and never returns false: any failure throws
     * instead.
     */
    public boolean validateLogin(HttpServletRequest request, String url, String user, String pwrd) throws UserInputValidationException {
        boolean valid = false;
        valid = this.migrationService.verifyLogin(url, user, pwrd, LocaleContextHolder.getLocale());
        if (valid) {
            valid = this.migrationService.validateServerVersions(url, LocaleContextHolder.getLocale());
        }

        if (!valid) {
            // The exception text joins whatever problems msger holds at this moment, each followed
            // by "<br/>". It is empty when none were recorded.
            StringBuffer sb = new StringBuffer();
            List<String> problems = this.msger.getProblems();

            for (String s : problems) {
                sb.append(s).append("<br/>");
            }

            // Problems are cleared before throwing, so the same messages do not carry over into
            // the next validation.
            this.msger.clearProblems();
            throw new UserInputValidationException(sb.toString());
        } else {
            return valid;
        }
    }


    /**
     * View name returned by wzStep5 for the trading-partner tree.
     */
    public String getMigWizTPTreeView() {
        return this.migWizTPTreeView;
    }

    public void setMigWizTPTreeView(String migWizTradingPartnersTreeView) {
        this.migWizTPTreeView = migWizTradingPartnersTreeView;
    }

    /**
     * View name returned by wzStep6 for the account-key tree.
     */
    public String getMigWizAKTreeView() {
        return this.migWizAKTreeView;
    }

    public void setMigWizAKTreeView(String migWizAKTreeView) {
        this.migWizAKTreeView = migWizAKTreeView;
    }


}
