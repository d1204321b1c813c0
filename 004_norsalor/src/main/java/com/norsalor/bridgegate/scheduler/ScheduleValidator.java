package com.norsalor.bridgegate.scheduler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Checks and converts the dates (MM/dd/yyyy) and times (HH:mm) entered for schedules.
 */
public class ScheduleValidator {

    /**
     * Blank and unparseable text both give null.
     */
    private static Date parse(String s, String pattern) {
        if (s == null || s.trim().isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects values such as 13/45/2020 instead of rolling them into a
        // later date.
        f.setLenient(false);
        try {
            return f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static Calendar calendar(Date d) {
        if (d == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    /** True when the text is a valid MM/dd/yyyy date. */
    public static boolean checkDate(String date) {
        return parse(date, "MM/dd/yyyy") != null;
    }

    /** The MM/dd/yyyy date at midnight, null when it is not a date. */
    public static Calendar createCalendarFromDate(String date) {
        return calendar(parse(date, "MM/dd/yyyy"));
    }

    /**
     * This is the same as createCalendarFromDate.
     */
    public static Calendar convertDateToCalendar(String date) {
        return createCalendarFromDate(date);
    }

    /** The HH:mm time (on 1 January 1970), null when it is not a time. */
    public static Calendar convertTimeToCalendar(String time) {
        return calendar(parse(time, "HH:mm"));
    }
}
