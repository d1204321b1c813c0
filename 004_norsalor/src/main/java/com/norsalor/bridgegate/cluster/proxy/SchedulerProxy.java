/*
 * Each public method wraps its work in a Call lambda and hands it to on(). The static helpers
 * below run inside those lambdas on the target member, against its Scheduler singleton and
 * controller. Read methods build fresh maps and lists, reducing scheduler threads to workflow key
 * strings. Schedule changes go through save, which writes or deletes the schedule file and then
 * reloads the workflow group and the scheduler. stopBridgeGateScheduler alone uses executeOnAll.
 */
package com.norsalor.bridgegate.cluster.proxy;

import com.hazelcast.core.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.atomic.Transaction;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleSort;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.scheduler.ScheduleThread;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import org.quartz.Calendar;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * The scheduler service (IScheduler) of a cluster member: each call runs on that member (directly when it
 * is this server) against its Scheduler and its schedule files.
 */
public class SchedulerProxy extends ClusterProxy implements IScheduler {

    /** Code sent to the member; it must be serializable. */
    interface Call<V> extends Callable<V>, Serializable {}

    public SchedulerProxy(Member target) {
        super(target);
    }

    /**
     * Typing the parameter as Call makes every lambda passed here serializable, because a lambda
     * is serializable when its target type is. The arguments it captures travel with it, so they
     * must be serializable too.
     */
    private <V> V on(Call<V> c) {
        return executeOnCluster(c);
    }

    /**
     * With a null account it takes every schedule the scheduler holds; otherwise it takes the
     * account's schedules. The per-key lists are flattened into one list in the map's iteration
     * order.
     */
    private static List<Schedule> all(String account) {
        List<Schedule> out = new ArrayList<>();
        for (List<Schedule> l : (account == null ? Scheduler.getInstance().getSchedules() : Scheduler.getInstance().getSchedules(account, true, false)).values()) out.addAll(l);
        return out;
    }

    private static HashMap<String, Schedule> byKey(List<Schedule> l) {
        HashMap<String, Schedule> m = new HashMap<>();
        for (Schedule s : l) m.put(s.getKeyString(), s);
        return m;
    }

    /** Writes (or with remove deletes) the schedule's file, then reloads its group and the scheduler. */
    private static String save(Schedule s, boolean remove) throws Exception {
        if (remove) {
            // The file is ACCOUNT_ROOT/account/group/SCHEDULES_FOLDER/name.xml with the name
            // lower-cased. A schedule "Nightly" of account "acme" and group "orders" maps to
            // acme/orders/<SCHEDULES_FOLDER>/nightly.xml.
            File f = new File(BridgeGateController.getInstance().getAccountRootDir(), s.getAccountName() + File.separator + s.getWfGroup()
                    + File.separator + ScheduleTemplateMaintenance.SCHEDULES_FOLDER + File.separator + s.getName().toLowerCase() + ".xml");
            // A file that is already gone counts as removed. Only a failed delete returns early,
            // with a message and without the reloads below.
            if (f.exists() && !f.delete()) return "Unable to delete " + f;
        } else {
            Transaction trx = BridgeGateController.getInstance().getFileTrxMgr().beginTransaction();
            ScheduleTemplateMaintenance.saveScheduleEx(s, trx, true);
            // The commit flag is set only after saveScheduleEx has returned without throwing.
            trx.shouldCommit(true);
            trx.end();
        }
        // Both branches reach these reloads, so afterwards the member's in-memory workflow group
        // and scheduler match the files. The empty string returned next means success; any other
        // returned text is a message.
        BridgeGateController.getInstance().reloadWfGroupMapByFile(s.getAccountName(), s.getWfGroup(), s.getName(), true);
        Scheduler.getInstance().refreshFromFileSystem(false);
        return "";
    }

    @Override public void startBridgeGateScheduler() { on(() -> { Scheduler.startInstance(); return null; }); }
    @Override public void stopLocalBridgeGateScheduler() { on(() -> { Scheduler.stopInstance(); return null; }); }
    @Override public void stopBridgeGateScheduler() { executeOnAll((Call<Void>) () -> { Scheduler.stopInstance(); return null; }); }

    /**
     * The account's schedules by "account/group", each list sorted with the sort key (ScheduleSort); status
     * SCHEDULE_ACTIVE or SCHEDULE_INACTIVE keeps only enabled or disabled ones (anything else keeps all).
     */
    private static HashMap<String, ArrayList<Schedule>> listed(String account, String wfGroup, String status, String sort) {
        HashMap<String, ArrayList<Schedule>> m = new HashMap<>();
        for (Schedule s : all(account)) {
            // A null wfGroup keeps every group; otherwise the group name must match, ignoring
            // case.
            if (wfGroup != null && !wfGroup.equalsIgnoreCase(s.getWfGroup())) continue;
            // && binds tighter than ||. So this skips a disabled schedule when SCHEDULE_ACTIVE is
            // asked for, and an enabled one when SCHEDULE_INACTIVE is asked for. Any other status,
            // null included, skips nothing.
            if ("SCHEDULE_ACTIVE".equals(status) && !s.isEnabled() || "SCHEDULE_INACTIVE".equals(status) && s.isEnabled()) continue;
            m.computeIfAbsent(s.getAccountName() + "/" + s.getWfGroup(), k -> new ArrayList<>()).add(s);
        }
        // Each group's list is sorted on its own. A null or empty sort falls back to the "lD" key.
        for (ArrayList<Schedule> l : m.values()) l.sort(new ScheduleSort(sort == null || sort.isEmpty() ? "lD" : sort));
        return m;
    }

    @Override
    public HashMap getAccountSchedules(String accountName, String status) {
        return on(() -> listed(accountName, null, status, null));
    }

    @Override
    public HashMap getAccountSchedules(String accountName, String status, String sort, boolean active, boolean showAllSchedules) {
        // When showAllSchedules is false, status is ignored and active alone picks the enabled or
        // the disabled schedules. When it is true, status filters as in listed.
        return on(() -> listed(accountName, null, showAllSchedules ? status : (active ? "SCHEDULE_ACTIVE" : "SCHEDULE_INACTIVE"), sort));
    }

    @Override
    public ArrayList getAccountScheduleNames(String acctId) {
        // Names from every group are merged and sorted in natural, case-sensitive String order. A
        // name used in two groups appears twice.
        return on(() -> all(acctId).stream().map(Schedule::getName).sorted().collect(Collectors.toCollection(ArrayList::new)));
    }

    /** The user calendars Quartz holds; none while the scheduler is not running. */
    private static List<ScheduleCalendar> calendars() {
        List<ScheduleCalendar> l = Scheduler.getInstance().getCalendars();
        return l == null ? new ArrayList<>() : l;
    }

    @Override
    public List<ScheduleCalendar> getCalendars(String accountName) {
        return on(() -> calendars().stream().filter(c -> accountName.equalsIgnoreCase(c.getAccountName())).collect(Collectors.toList()));
    }

    @Override public List<ScheduleCalendar> getCalendarsForAllAccounts() { return on(() -> new ArrayList<>(calendars())); }
    @Override public Calendar getCalendar(String accountName, String calendarName) { return on(() -> Scheduler.getInstance().getCalendar(accountName, calendarName)); }

    @Override
    public void addOrReplaceCalendar(String accountName, String calendarName, Calendar calendar) {
        on(() -> { Scheduler.getInstance().addOrReplaceCalendar(accountName, calendarName, calendar); return null; });
    }

    @Override public boolean deleteCalendar(String accountName, String calName) { return on(() -> Scheduler.getInstance().deleteCalendar(accountName, calName)); }

    @Override
    public HashMap getWfGroupSchedules(String accountName, String wfGroup, String status) {
        return on(() -> listed(accountName, wfGroup, status, null));
    }

    @Override
    public HashMap getWfGroupSchedules(String accountName, String wfGroup, String status, String sort, boolean currCpuOnly) {
        return on(() -> listed(accountName, wfGroup, status, sort));
    }

    @Override public Schedule getSchedule(Schedule sch) { return on(() -> Scheduler.getInstance().getSchedule(sch.getKey())); }
    @Override public HashMap getScheduleMap() { return on(() -> byKey(all(null))); }
    @Override public ArrayList getSystemSchedules() { return on(() -> Scheduler.getInstance().getSystemSchedules()); }
    @Override public long getNumberOfQueuedSchedules() { return on(Scheduler::getNumberOfQueuedSchedules); }

    private static Map<String, List<String>> workflows(Map<String, List<ScheduleThread>> threads) {
        Map<String, List<String>> m = new HashMap<>();
        // Each ScheduleThread is reduced to its workflow key string, so only strings and lists go
        // back to the caller.
        threads.forEach((k, l) -> m.put(k, l.stream().map(t -> t.getWfKeyToRun().getKeyString()).collect(Collectors.toList())));
        return m;
    }

    /** Schedule key -> the workflows waiting to run for it. */
    @Override public Map getQueuedSchedulesMap() { return on(() -> workflows(Scheduler.getQueuedSchedules())); }

    /** Schedule key -> the workflows running for it. */
    @Override public Map getRunningSchedulesMap() { return on(() -> workflows(Scheduler.getRunningSchedules())); }

    /** Schedule key -> the workflow queued for it. */
    @Override
    public Map getQueuedWorkflowsMap() {
        return on(() -> {
            Map<String, String> m = new HashMap<>();
            // With several workflows queued under one key, the map keeps the last one in the list.
            // For a list [A, B] the key maps to B.
            Scheduler.getQueuedSchedules().forEach((k, l) -> l.forEach(t -> m.put(k, t.getWfKeyToRun().getKeyString())));
            return m;
        });
    }

    @Override public String setSchedule(Schedule schedule) { return on(() -> save(schedule, false)); }
    @Override public String addSchedule(Schedule schedule) { return on(() -> save(schedule, false)); }
    @Override public String removeSchedule(Schedule schedule) { return on(() -> save(schedule, true)); }

    @Override
    public String setStatusForSchedule(Schedule schId, boolean enabled) {
        return on(() -> {
            // The schedule is looked up again on the member, so the scheduler's own schedule is
            // changed and saved, not the copy the caller sent. An unknown key returns a message
            // and saves nothing.
            Schedule s = Scheduler.getInstance().getSchedule(schId.getKey());
            if (s == null) return "Schedule " + schId.getKeyString() + " not found";
            s.setEnabled(enabled);
            return save(s, false);
        });
    }

    /** Enables or disables every schedule of the account that runs the workflow; returns their names. */
    @Override
    public ArrayList setStatusForAccountSchedules(String acctId, String wfName, boolean status) {
        return on(() -> {
            ArrayList<String> names = new ArrayList<>();
            for (Schedule s : all(acctId))
                if (s.getWorkflows().stream().map(WorkflowKey::getWorkflowName).anyMatch(n -> n.equalsIgnoreCase(wfName))) {
                    s.setEnabled(status);
                    save(s, false);
                    names.add(s.getName());
                }
            return names;
        });
    }

    @Override public void setBridgeGateSchedulerEnabled(boolean enable) { on(() -> { BridgeGateController.setBridgeGateSchedulerEnabled(enable); return null; }); }
    @Override public void refreshSchedules() { on(() -> { Scheduler.getInstance().refreshFromFileSystem(); return null; }); }

    /** Drops the account's workflows waiting in the scheduler queue. */
    @Override
    public void removeQueuedWorkflows(String acctId) {
        on(() -> {
            // The keys are copied first so that removing entries cannot disturb the iteration. The
            // lower-cased prefix means account "acme" matches "ACME/orders/x" but not
            // "acme2/orders/x".
            for (String key : new ArrayList<>(Scheduler.getQueuedSchedules().keySet()))
                if (key.toLowerCase().startsWith(acctId.toLowerCase() + "/")) Scheduler.removeQueuedWorkflows(key);
            return null;
        });
    }
}
