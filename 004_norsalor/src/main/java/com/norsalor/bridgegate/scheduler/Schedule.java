/*
 * Holds one schedule's settings: which workflows run, the interval, the time of day, the date
 * range, the calendar names, the misfire choice and the retention values. QuartzImplUtils reads
 * these through the getters to build the Quartz job and trigger. It names both after getKeyString,
 * derives the start and end moments from getStartDateTime and getEndDateTime, and turns
 * getIncludeDays into week-day filters. equals, hashCode and clone all work from the serializable
 * state, so the transient form lists are left out of comparison and are shared rather than copied
 * by clone.
 */
package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * When and what to run: the workflows a schedule starts, its interval (a quantity of MINUTE, HOUR, DAY, WEEK,
 * MONTH or YEAR, or a cron expression for CRON), the time of day and the date range it runs in, the Quartz
 * calendars that exclude days, and the retention settings of the system schedules. The web pages also use it
 * as the form object of the schedule and calendar screens (the *String, *AvailList and cal* members).
 */
public class Schedule implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    /**
     * Misfire choices offered for cron-based triggers; index 0, the smart policy, is also the
     * fallback name in getMisfireInstructionLocalized, and QuartzImplUtils.cron leaves Quartz's
     * default for any value other than the other two.
     */
    private static final String[] MISFIRE_CRON = {"MISFIRE_INSTRUCTION_SMART_POLICY", "MISFIRE_INSTRUCTION_FIRE_ONCE_NOW", "MISFIRE_INSTRUCTION_DO_NOTHING"};
    /**
     * Misfire choices for simple (repeating or once) triggers; QuartzImplUtils.simpleMisfire maps
     * the last three and keeps the default for the smart policy or anything unknown.
     */
    private static final String[] MISFIRE_SIMPLE = {"MISFIRE_INSTRUCTION_SMART_POLICY", "MISFIRE_INSTRUCTION_FIRE_NOW",
            "MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT", "MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT"};

    /**
     * These four members make up the ScheduleKey, whose text names the Quartz job and trigger, so
     * changing any of them gives the schedule a different Quartz identity.
     */
    private String accountName, wfGroup, name, containingWorkflow;
    private ArrayList<WorkflowKey> workflows = new ArrayList<>();
    private List<String> calendarNames = new ArrayList<>();
    /**
     * QuartzImplUtils also treats a null unit as DAY and a quantity below 1 as 1, so these
     * defaults match what an unset schedule does.
     */
    private String intervalUnit = "DAY";
    private int intervalQty = 1, intervalUnitType, dayOfMonth, dayOfWeek, weekOfMonth, monthOfYear, priority;
    /**
     * time is the time of day used for start and trigger times; QuartzImplUtils falls back to
     * runTime only when time is null.
     */
    private Calendar time, endTime, runTime, startDate, endDate, lastRunTime, nextRunTime;
    private String timeString, endTimeString, runTimeString, startDateString, endDateString, monthRadio, yearRadio, priorityString;
    /**
     * Indexed directly by Calendar.SUNDAY (1) to Calendar.SATURDAY (7); slot 0 is never read by
     * the week-day code, hence the length of 8.
     */
    private boolean[] includeDays = new boolean[8];
    private boolean enabled = true, realTime, systemSchedule, deleteFlag, runConcurrent, isExecuting;
    private int retentionDays, activeTransRetentionDays, historicalTransRetentionDays, minRows;
    private String zipPassword, misfireInstruction, revisionId, runOnServer, remainingCount;
    /**
     * Supplies the expression for CRON and other non-standard units in QuartzImplUtils, and
     * setRunOnce fills it for one-off runs.
     */
    private CronExprBuilder cronExprBuilder = new CronExprBuilder();
    // form-only members
    private String wfIds, calIds, calendarName, description, infinite;
    /**
     * Transient, so serialization in clone drops these lists; clone then puts the same references
     * back.
     */
    private transient List<Workflow> wfsAvailList;
    private transient ArrayList<Workflow> wfsAvailListTot;
    private transient List<ScheduleCalendar> calsAvailList, calsAvailListTot;
    /**
     * Not transient, so clone serializes these arrays and the copy gets its own list, but they
     * take no part in equals.
     */
    private List<String[]> calParams = new ArrayList<>();

    /**
     * A new key is built on every call from the current field values.
     */
    public ScheduleKey getKey() {
        return new ScheduleKey(accountName, wfGroup, containingWorkflow, name);
    }

    public String getKeyString() {
        return getKey().getKeyString();
    }

    public String getAccountName() { return accountName; }
    public void setAccountName(String s) { accountName = s; }
    public String getWfGroup() { return wfGroup; }
    public void setWfGroup(String s) { wfGroup = s; }
    public String getWFGroup() { return wfGroup; }
    public String getName() { return name; }
    public void setName(String s) { name = s; }
    public String getContainingWorkflow() { return containingWorkflow; }
    public void setContainingWorkflow(String s) { containingWorkflow = s; }

    /** The workflow a real-time schedule belongs to, else the first workflow it runs. */
    public String getWFName() { return containingWorkflow != null ? containingWorkflow : getFirstWFName(); }

    public List<WorkflowKey> getWorkflows() { return workflows; }
    public void addWorkflow(WorkflowKey key) { workflows.add(key); }
    public void clearWorkflows() { workflows.clear(); }
    public String getFirstWFGroup() { return workflows.isEmpty() ? null : workflows.get(0).getWorkflowGroup(); }
    public String getFirstWFName() { return workflows.isEmpty() ? null : workflows.get(0).getWorkflowName(); }

    public List<String> getCalendarNames() { return calendarNames; }
    /**
     * The list is copied, and null becomes an empty list, so later changes to the caller's
     * collection do not reach the schedule.
     */
    public void setCalendarNames(java.util.Collection<String> names) { calendarNames = names == null ? new ArrayList<>() : new ArrayList<>(names); }
    public void addCalendarName(String n) { calendarNames.add(n); }
    public void clearCalendarNames() { calendarNames.clear(); }

    public String getIntervalUnit() { return intervalUnit; }
    public void setIntervalUnit(String s) { intervalUnit = s; }
    public int getIntervalQty() { return intervalQty; }
    public void setIntervalQty(int q) { intervalQty = q; }
    public int getIntervalUnitType() { return intervalUnitType; }
    public void setIntervalUnitType(int t) { intervalUnitType = t; }

    /** The interval as text that sorts by unit then quantity, e.g. DAY0001. */
    public String getIntervalEncoded() { return (intervalUnit == null ? "" : intervalUnit) + String.format("%04d", intervalQty); }

    public Calendar getTime() { return time; }
    public void setTime(Calendar c) { time = c; }
    public Calendar getEndTime() { return endTime; }
    public void setEndTime(Calendar c) { endTime = c; }
    public Calendar getRunTime() { return runTime; }
    public void setRunTime(Calendar c) { runTime = c; }
    public Calendar getStartDate() { return startDate; }
    public void setStartDate(Calendar c) { startDate = c; }
    public Calendar getEndDate() { return endDate; }
    public void setEndDate(Calendar c) { endDate = c; }
    public String getTimeString() { return timeString; }
    public void setTimeString(String s) { timeString = s; }
    public String getEndTimeString() { return endTimeString; }
    public void setEndTimeString(String s) { endTimeString = s; }
    public String getRunTimeString() { return runTimeString; }
    public void setRunTimeString(String s) { runTimeString = s; }
    public String getStartDateString() { return startDateString; }
    public void setStartDateString(String s) { startDateString = s; }
    public String getEndDateString() { return endDateString; }
    public void setEndDateString(String s) { endDateString = s; }

    /**
     * Clones the date so the caller's object is not changed, then keeps its year, month and day
     * and takes hour, minute and second from timeOfDay. A date of the 5th with time 14:30:15 gives
     * the 5th at 14:30:15.000, a null time gives midnight, and a null date gives null.
     */
    private static Calendar at(Calendar date, Calendar timeOfDay) {
        if (date == null) return null;
        Calendar c = (Calendar) date.clone();
        c.set(Calendar.HOUR_OF_DAY, timeOfDay == null ? 0 : timeOfDay.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, timeOfDay == null ? 0 : timeOfDay.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, timeOfDay == null ? 0 : timeOfDay.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The start date at the schedule's time of day. */
    public Calendar getStartDateTime() { return at(startDate, time); }

    /** The end date at the schedule's end time (end of the day when none). */
    public Calendar getEndDateTime() {
        // With no end time this starts at 00:00:00 and the next two lines move it to 23:59:00.
        // Seconds stay 0, so a moment such as 23:59:30 on the end date already counts as after the
        // end.
        Calendar c = at(endDate, endTime);
        if (c != null && endTime == null) c.set(Calendar.HOUR_OF_DAY, 23);
        if (c != null && endTime == null) c.set(Calendar.MINUTE, 59);
        return c;
    }

    /** The day of the calendar (date only, time set to midnight). */
    public Calendar truncateTime(Calendar c) { return at(c, null); }

    /** The schedule runs once, at the given moment. */
    public void setRunOnce(Calendar when) {
        // The quantity is 0 here, but QuartzImplUtils ignores the quantity for ONCE.
        intervalUnit = "ONCE";
        intervalQty = 0;
        // Start and end fall on the same day, and with time set below getStartDateTime rebuilds
        // exactly the given moment with milliseconds dropped.
        startDate = truncateTime(when);
        // Cloned so later changes to the caller's calendar do not move the run.
        time = (Calendar) when.clone();
        endDate = truncateTime(when);
        cronExprBuilder.setTimeOfDay(when);
        cronExprBuilder.setDayOfMonth("" + when.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH counts from 0 while cron months run 1 to 12, so a January date is stored
        // as 1.
        cronExprBuilder.setMonth("" + (when.get(Calendar.MONTH) + 1));
        // Cron cannot fix both day of month and day of week, so day of week is set to the no-value
        // marker.
        cronExprBuilder.setDayOfWeek("?");
        cronExprBuilder.setYear("" + when.get(Calendar.YEAR));
    }

    /** True when the moment is inside the date range and, when an end time is set, between the time and the end time. */
    public boolean isScheduleRunningWithinTime(Calendar now) {
        // Compared with the start day at midnight, so any moment on the start day counts, even one
        // before the schedule's time.
        if (startDate != null && now.before(truncateTime(startDate))) return false;
        if (endDate != null && now.after(getEndDateTime())) return false;
        if (time != null && endTime != null) {
            // The window is compared in minutes of the day, so seconds are ignored and both ends
            // are inclusive; 02:00:59 is still inside a window ending at 02:00.
            int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int from = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE), to = endTime.get(Calendar.HOUR_OF_DAY) * 60 + endTime.get(Calendar.MINUTE);
            // When from is greater than to, the window wraps past midnight. For 22:00 (1320) to
            // 02:00 (120), 01:30 (90) passes the m <= to test and is inside.
            return from <= to ? m >= from && m <= to : m >= from || m <= to;
        }
        return true;
    }

    /** Days of the week (Calendar.SUNDAY..SATURDAY) a weekly schedule runs on. */
    public boolean[] getIncludeDays() { return includeDays; }
    /**
     * day must be 1 to 7 as Calendar day constants; 0 is unused, and any value below 0 or above 7
     * throws ArrayIndexOutOfBoundsException.
     */
    public boolean getIncludeDays(int day) { return includeDays[day]; }
    public void setIncludeDays(int day, boolean on) { includeDays[day] = on; }
    /**
     * For MONTH, QuartzImplUtils uses dayOfMonth when it is above 0. Otherwise it uses dayOfWeek
     * clamped to 1..7 with weekOfMonth, where 5 or more means the last such day. For YEAR,
     * dayOfMonth and monthOfYear are each raised to at least 1.
     */
    public int getDayOfMonth() { return dayOfMonth; }
    public void setDayOfMonth(int d) { dayOfMonth = d; }
    public int getDayOfWeek() { return dayOfWeek; }
    public void setDayOfWeek(int d) { dayOfWeek = d; }
    public int getWeekOfMonth() { return weekOfMonth; }
    public void setWeekOfMonth(int w) { weekOfMonth = w; }
    public int getMonthOfYear() { return monthOfYear; }
    public void setMonthOfYear(int m) { monthOfYear = m; }
    public String getMonthRadio() { return monthRadio; }
    public void setMonthRadio(String s) { monthRadio = s; }
    public String getYearRadio() { return yearRadio; }
    public void setYearRadio(String s) { yearRadio = s; }

    public boolean isEnabled() { return enabled; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean b) { enabled = b; }
    public boolean isRealTime() { return realTime; }
    public void setRealTime(boolean b) { realTime = b; }
    public boolean isSystemSchedule() { return systemSchedule; }
    public void setSystemSchedule(boolean b) { systemSchedule = b; }
    public boolean isDeleteFlag() { return deleteFlag; }
    public void setDeleteFlag(boolean b) { deleteFlag = b; }
    public boolean getRunConcurrent() { return runConcurrent; }
    public boolean runConcurrent() { return runConcurrent; }
    public void setRunConcurrent(boolean b) { runConcurrent = b; }
    public void setIsExecuting(boolean b) { isExecuting = b; }
    public boolean getIsExecuting() { return isExecuting; }
    public boolean isExecuting() { return isExecuting; }
    public String getRemainingCount() { return remainingCount; }
    public void setRemainingCount(String s) { remainingCount = s; }

    public int getPriority() { return priority; }
    public void setPriority(int p) { priority = p; }
    public String getPriorityString() { return priorityString; }
    public void setPriorityString(String s) { priorityString = s; }

    public int getRetentionDays() { return retentionDays; }
    public void setRetentionDays(int d) { retentionDays = d; }
    public int getActiveTransRetentionDays() { return activeTransRetentionDays; }
    public void setActiveTransRetentionDays(int d) { activeTransRetentionDays = d; }
    public int getHistoricalTransRetentionDays() { return historicalTransRetentionDays; }
    public void setHistoricalTransRetentionDays(int d) { historicalTransRetentionDays = d; }
    public int getMinRows() { return minRows; }
    public void setMinRows(int r) { minRows = r; }
    public String getZipPassword() { return zipPassword; }
    public void setZipPassword(String s) { zipPassword = s; }

    public Calendar getLastRunTime() { return lastRunTime; }
    public void setLastRunTime(Calendar c) { lastRunTime = c; }
    public Calendar getNextRunTime() { return nextRunTime; }

    /** The next run time when it falls inside the schedule's date and time range, else null. */
    public Calendar getNextRunTimeBasedOnTimeRange() {
        // Uses the same start date, end moment and time-window rules as
        // isScheduleRunningWithinTime.
        return nextRunTime != null && isScheduleRunningWithinTime(nextRunTime) ? nextRunTime : null;
    }
    public void setNextRunTime(Calendar c) { nextRunTime = c; }

    /**
     * A new SimpleDateFormat is made on each call because instances are not thread-safe; the
     * pattern's text order matches time order, and null gives an empty string.
     */
    private static String format(Calendar c) { return c == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()); }

    public String getLastRunTimeStr() { return format(lastRunTime); }

    /** When the schedule starts running (start date and time), as sortable text. */
    public String getRunFromStr() { return format(getStartDateTime()); }

    public String getMisfireInstruction() { return misfireInstruction; }
    public void setMisfireInstruction(String s) { misfireInstruction = s; }
    /**
     * Returns copies so callers cannot change the shared arrays.
     */
    public static String[] getMisfireCronItems() { return MISFIRE_CRON.clone(); }
    public static String[] getMisfireSimpleItems() { return MISFIRE_SIMPLE.clone(); }

    /** The localized name of a misfire instruction (the smart policy when none is set). */
    public String getMisfireInstructionLocalized(String instruction) {
        // Null or empty input is shown as the smart policy.
        return LocalizedText.getLocalizedString(instruction == null || instruction.isEmpty() ? MISFIRE_CRON[0] : instruction);
    }

    public String getRevisionId() { return revisionId; }
    public void setRevisionId(String s) { revisionId = s; }
    public String getRunOnServer() { return runOnServer; }
    public void setRunOnServer(String s) { runOnServer = s; }

    /** The label key of a run-on choice shown localized (a server name stays as it is). */
    public String getRunOnServerCore(String shown) {
        // Accepts either the label key or its localized text and returns the key, so the localized
        // form of LBL_RUN_ON_PRIMARY gives back LBL_RUN_ON_PRIMARY; any other text, such as a
        // server name, is returned unchanged.
        for (String k : new String[] {"LBL_RUN_ON_PRIMARY", "LBL_RUN_ON_ANY_SERVER"})
            if (k.equals(shown) || LocalizedText.getLocalizedString(k).equals(shown)) return k;
        return shown;
    }

    public CronExprBuilder getCronExprBuilder() { return cronExprBuilder; }

    public String getWfIds() { return wfIds; }
    public void setWfIds(String s) { wfIds = s; }
    public String getCalIds() { return calIds; }
    public void setCalIds(String s) { calIds = s; }
    public List<Workflow> getWfsAvailList() { return wfsAvailList; }
    public void setWfsAvailList(List<Workflow> l) { wfsAvailList = l; }
    public ArrayList<Workflow> getWfsAvailListTot() { return wfsAvailListTot; }
    /**
     * The field is an ArrayList, so any other list type is copied into one; an ArrayList or null
     * is stored as given.
     */
    public void setWfsAvailListTot(List<Workflow> l) { wfsAvailListTot = l == null || l instanceof ArrayList ? (ArrayList<Workflow>) l : new ArrayList<>(l); }
    public List<ScheduleCalendar> getCalsAvailList() { return calsAvailList; }
    public void setCalsAvailList(List<ScheduleCalendar> l) { calsAvailList = l; }
    public List<ScheduleCalendar> getCalsAvailListTot() { return calsAvailListTot; }
    public void setCalsAvailListTot(List<ScheduleCalendar> l) { calsAvailListTot = l; }
    public String getCalendarName() { return calendarName; }
    public void setCalendarName(String s) { calendarName = s; }
    public String getDescription() { return description; }
    public void setDescription(String s) { description = s; }
    public String getInfinite() { return infinite; }
    public void setInfinite(String s) { infinite = s; }
    public List<String[]> getCalParams() { return calParams; }
    public void setCalParams(List<String[]> l) { calParams = l; }

    /**
     * The members that equals and hashCode compare. Left out are lastRunTime, nextRunTime,
     * deleteFlag, isExecuting, intervalUnitType, remainingCount and all form and *String members.
     * Changing a compared member while the schedule sits in a hash-based set or map leaves it
     * under its old hash.
     */
    private Object[] state() {
        // Calendars are reduced to epoch milliseconds, so two calendars for the same instant
        // compare equal whatever their other settings. includeDays is compared by content, and the
        // cron builder by its text.
        return new Object[] {accountName, wfGroup, name, containingWorkflow, workflows, calendarNames, intervalUnit, intervalQty, dayOfMonth, dayOfWeek,
                weekOfMonth, monthOfYear, priority, millis(time), millis(endTime), millis(runTime), millis(startDate), millis(endDate), Arrays.toString(includeDays),
                enabled, realTime, systemSchedule, runConcurrent, retentionDays, activeTransRetentionDays, historicalTransRetentionDays, minRows, zipPassword,
                misfireInstruction, revisionId, runOnServer, cronExprBuilder.toString()};
    }

    private static Long millis(Calendar c) { return c == null ? null : c.getTimeInMillis(); }

    /** Equal schedules define the same runs (run times and form-only members aside). */
    @Override
    public boolean equals(Object o) {
        // workflows and calendarNames are compared with list equality, in order, so the same
        // workflows in another order make the schedules unequal.
        return o instanceof Schedule && Arrays.deepEquals(state(), ((Schedule) o).state());
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(state());
    }

    /** A deep copy. */
    @Override
    public Object clone() {
        // Copies by serializing and reading back, so every non-transient member must be
        // serializable. A failure of any step surfaces as an IllegalStateException naming the
        // schedule.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                Schedule s = (Schedule) in.readObject();
                // The four transient lists were lost in the round trip; the copy gets the
                // original's references, so they are shared rather than deep-copied.
                s.wfsAvailList = wfsAvailList;
                s.wfsAvailListTot = wfsAvailListTot;
                s.calsAvailList = calsAvailList;
                s.calsAvailListTot = calsAvailListTot;
                return s;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to copy schedule " + name, e);
        }
    }

    @Override
    public String toString() {
        // Only the key text, so schedules that differ in other members print the same.
        return getKeyString();
    }

    /** The schedule's main settings, one per line (for mails and logs). */
    public String toStringFormatted() {
        // Start, last run and next run appear as empty text when the values are null.
        return "Schedule: " + getKeyString() + "\nWorkflows: " + workflows + "\nInterval: " + intervalQty + " " + intervalUnit
                + "\nStart: " + getRunFromStr() + "\nLast run: " + getLastRunTimeStr() + "\nNext run: " + format(nextRunTime)
                + "\nEnabled: " + enabled + "  Concurrent: " + runConcurrent;
    }
}
