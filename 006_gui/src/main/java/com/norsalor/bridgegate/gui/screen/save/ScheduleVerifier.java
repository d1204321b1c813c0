package com.norsalor.bridgegate.gui.screen.save;

import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.warnings.WarningFactory;

import java.util.ArrayList;
import java.util.Calendar;

import org.quartz.CronExpression;

public class ScheduleVerifier {

    static WarningFactory wf;
    static ArrayList warnings;
    /**
     * Read once when the class is loaded, so a later change to the session attribute is not
     * reflected here.
     */
    static String accountName = (String) Session.getAttribute("ACCOUNT_NAME");

    /**
     * Resets the static factory and list on every call, so the returned list is replaced by the
     * next verify; this shared state also means concurrent calls would mix results.
     */
    public static ArrayList verify(Schedule schedule) {

        /** Initialize a new WarningFactory object. */
        wf = new WarningFactory();

        /** Initialize the warnings ArrayList. This ArrayList will be used to store all of the
         * warnings about the schedule. */
        warnings = new ArrayList();

        verifySchedule(schedule);

        return warnings;
    }

    /** Ensures that all necessary components of the current schedule were configured by the
     * user. */
    private static void verifySchedule(Schedule schedule) {

        String unit = schedule.getIntervalUnit();
        int qty = schedule.getIntervalQty();

        /** Ensure that the Schedule has a positive quantity. */
        if (!"YEAR".equals(unit) && !"ONCE".equals(unit) && !"ADVANCED".equals(unit)) {
            if (qty <= 0) {
                Warning warning = wf.createWarning(4001, 3, schedule.getName(), schedule.getWfGroup());
                warning.setNextPlaceHolder(schedule.getName());
                warnings.add(warning);
            }
        }

        /** Ensure that a Schedule with an End Date also has a Start Date. */
        if ((schedule.getStartDate() == null && schedule.getEndDate() != null) ||
                (schedule.getStartDate() != null && schedule.getEndDate() == null)) {
            // Only a missing start date with an end date present is reported; an end date missing
            // with a start date present passes silently.
            if (schedule.getStartDate() == null) {
                Warning warning = wf.createWarning(4005, 3, schedule.getName(), schedule.getWfGroup());
                warning.setNextPlaceHolder(schedule.getName());
                warnings.add(warning);
            }
        }

        /** Ensure that the Start Date does not come after the End Date. */
        if (schedule.getStartDate() != null && schedule.getEndDate() != null) {
            // When both dates fall on the same day, order is decided by the full date-times, and
            // only if both times are set; otherwise a same-day range is accepted.
            if (schedule.getStartDate().get(Calendar.YEAR) == schedule.getEndDate().get(Calendar.YEAR) &&
                    schedule.getStartDate().get(Calendar.MONTH) == schedule.getEndDate().get(Calendar.MONTH) &&
                    schedule.getStartDate().get(Calendar.DATE) == schedule.getEndDate().get(Calendar.DATE)) {
                if (schedule.getTime() != null && schedule.getEndTime() != null) {
                    if (schedule.getStartDateTime().compareTo(schedule.getEndDateTime()) > 0) {
                        Warning warning = wf.createWarning(4007, 3, schedule.getName(), schedule.getWfGroup());
                        warning.setNextPlaceHolder(schedule.getName());
                        warnings.add(warning);
                    }
                }
            } else if (schedule.getStartDate().compareTo(schedule.getEndDate()) > 0) {
                Warning warning = wf.createWarning(4007, 3, schedule.getName(), schedule.getWfGroup());
                warning.setNextPlaceHolder(schedule.getName());
                warnings.add(warning);
            }
        }

        /** Ensure that the Schedule has a time interval. */
        if ((unit == null) || (unit.length() == 0)) {
            Warning warning = wf.createWarning(4003, 3, schedule.getName(), schedule.getWfGroup());
            warning.setNextPlaceHolder(schedule.getName());
            warnings.add(warning);
        } else {
            /** Depending on the unit of time, ensure that the start time has been defined. This is not
             * necessary for the second, minute and hour intervals. */
            if (!unit.equals("SECOND") && !unit.equals("MINUTE") && !unit.equals("HOUR")) {
                if ((schedule.getRunTime() == null) && (schedule.getTime() == null)) {
                    Warning warning = wf.createWarning(4004, 3, schedule.getName(), schedule.getWfGroup());
                    warning.setNextPlaceHolder(schedule.getName());
                    // The warning takes two placeholders, filled in order: the schedule name, then
                    // the unit.
                    warning.setNextPlaceHolder(unit);
                    warnings.add(warning);
                }
            }
        }

        /** Weekly schedules must include at least one week day. */
        if (schedule.getIntervalUnit() != null && schedule.getIntervalUnit().trim().equals("WEEK")) {
            boolean tempFlag = true;
            boolean flag[] = schedule.getIncludeDays();
            // Warns when no day is selected, including when the array is empty.
            for (int i = 0; i < flag.length; i++) {
                if (flag[i]) {
                    tempFlag = false;
                }
            }

            if (tempFlag) {
                Warning warning = wf.createWarning(4011, 3, schedule.getName(), schedule.getWfGroup());
                warning.setNextPlaceHolder(schedule.getName());
                warnings.add(warning);
            }

        }
        if ("ADVANCED".equals(schedule.getIntervalUnit())) {
            String cronStr = schedule.getCronExprBuilder().toString();
            try {
                // The expression is only parsed to validate it; any exception from the parse is
                // reported as a single warning.
                new CronExpression(cronStr);
            } catch(Exception e) {
                Warning warning = wf.createWarning(4010, 3, schedule.getName(), schedule.getWfGroup());
                warning.setNextPlaceHolder(schedule.getName());
                warnings.add(warning);
            }
        }
    }

}
