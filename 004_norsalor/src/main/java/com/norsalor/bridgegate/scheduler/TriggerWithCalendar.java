package com.norsalor.bridgegate.scheduler;

import org.quartz.Calendar;
import org.quartz.Trigger;

/**
 * A Quartz trigger made for a schedule, with the calendar the schedule's own settings need (its time window
 * and week days), or null when it needs none.
 */
public class TriggerWithCalendar {

    /**
     * Both fields are public and mutable; calendar may be null.
     */
    public Trigger trigger;
    public Calendar calendar;

    public TriggerWithCalendar(Trigger trigger, Calendar calendar) {
        this.trigger = trigger;
        this.calendar = calendar;
    }
}
