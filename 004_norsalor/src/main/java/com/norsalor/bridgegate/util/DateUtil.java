package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;

/**
 * Date parsing and formatting of the engine and the pages. Parsing is strict; text that is not a date gives
 * null (or None) instead of an exception.
 */
public class DateUtil {

    /**
     * The first pattern that reads the whole text wins, so the order of these entries matters.
     */
    private static final String[] GUESSED_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "yyyyMMdd"};

    private static Date parseStrict(String s, DateFormat f) {
        if (s == null || s.trim().isEmpty()) return null;
        // Non-lenient, so "2024-02-30" gives null instead of rolling into March.
        f.setLenient(false);
        try {
            // parse(String) stops where the pattern ends, so text after a valid date is ignored;
            // parseWhole rejects it.
            return f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** As parseStrict, but null unless the pattern reads the whole text. */
    private static Date parseWhole(String s, DateFormat f) {
        if (s == null || s.trim().isEmpty()) return null;
        f.setLenient(false);
        String t = s.trim();
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(t, pos);
        // The date counts only when the whole trimmed text was read; a failed parse leaves the
        // index at 0.
        return pos.getIndex() == t.length() ? d : null;
    }

    /** The text as a date in the pattern; None when it is not one. */
    public static Option<Date> parse(String s, String pattern) {
        // A new SimpleDateFormat on every call, since instances are not thread-safe.
        Date d = parseStrict(s, new SimpleDateFormat(pattern));
        return d == null ? None.<Date>of() : Some.of(d);
    }

    public static Date createDate(String s, String pattern) {
        return parseStrict(s, new SimpleDateFormat(pattern));
    }

    /** A date written in the pages' format (see getDataFormat). */
    public static Date convertDate(String s, Locale locale) {
        return parseStrict(s, new SimpleDateFormat(getDataFormat(locale), locale));
    }

    /** A date and time (yyyy-MM-dd HH:mm[:ss]), or only a date in the pages' format. */
    public static Date convertDateTime(String s, Locale locale) {
        // Longest pattern first: trailing text is ignored, so "yyyy-MM-dd" tried first would read
        // "2024-01-02 10:30:15" as midnight.
        for (String p : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            Date d = parseStrict(s, new SimpleDateFormat(p, locale));
            if (d != null) return d;
        }
        // Otherwise falls back to the pages' yyyy/MM/dd.
        return convertDate(s, locale);
    }

    public static Date convertDateMMDDYYYY(String s) {
        return parseStrict(s, new SimpleDateFormat("MMddyyyy"));
    }

    /** A Calendar of today at the time given as HH:mm. */
    public static Calendar convertTimeToCalendar(String time) {
        // The parsed date lies on 1970-01-01; only its hour and minute are carried over to today.
        Date d = parseStrict(time, new SimpleDateFormat("HH:mm"));
        if (d == null) return null;
        Calendar t = Calendar.getInstance(), c = Calendar.getInstance();
        t.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** A Calendar of text in one of the usual date/time formats. */
    public static Calendar createCalendarFromString(String s) {
        for (String f : GUESSED_FORMATS) {
            Date d = parseWhole(s, new SimpleDateFormat(f));
            if (d != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                return c;
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    /** An XML Schema dateTime (ISO 8601) as a Calendar; IllegalArgumentException when it is not one. */
    public static Calendar getGregorianDateTime(String s) {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(s.trim()).toGregorianCalendar();
        } catch (javax.xml.datatype.DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An XML Schema dateTime, date (dateOnly) or time (timeOnly); null when the text is not one. */
    public static Date parseXMLDateTime(String s, boolean dateOnly, boolean timeOnly) {
        try {
            javax.xml.datatype.XMLGregorianCalendar c = DatatypeFactory.newInstance().newXMLGregorianCalendar(s.trim());
            // The schema type follows the fields present: "2024-01-02" is date, "10:00:00" is
            // time, both together are dateTime. With both flags false only dateTime passes; with
            // both true nothing does.
            boolean isDate = c.getXMLSchemaType().getLocalPart().equals("date"), isTime = c.getXMLSchemaType().getLocalPart().equals("time");
            return dateOnly == isDate && timeOnly == isTime ? c.toGregorianCalendar().getTime() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The format (of the usual ones) that reads the text completely, if any. */
    public static Option<String> getDateFormatFromString(String s) {
        for (String f : GUESSED_FORMATS) if (parseWhole(s, new SimpleDateFormat(f)) != null) return Some.of(f);
        return None.of();
    }

    /**
     * The date pattern of the pages, yyyy/MM/dd, in every locale: the schedule and calendar forms accept only
     * year/month/day (ScheduleFormValidator.checkDateLocal) and the transaction search reads its dates back so.
     */
    public static String getDataFormat(Locale locale) {
        return "yyyy/MM/dd";
    }

    /** The day of the date at midnight. */
    public static Date removeTime(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** True when the yyMMdd date is before the other. */
    public static boolean isDateBeforeCompareDate_yymmdd(String date, String compareDate) {
        // yy is placed within 80 years before and 20 after now. If either text does not parse, the
        // result is false.
        Date a = parseStrict(date, new SimpleDateFormat("yyMMdd")), b = parseStrict(compareDate, new SimpleDateFormat("yyMMdd"));
        return a != null && b != null && a.before(b);
    }

    public static String formatDate(Date d, String pattern) {
        return d == null ? "" : new SimpleDateFormat(pattern).format(d);
    }

    /** The date in the locale's format (see getDataFormat). */
    public static String formatDate(Date d, Locale locale) {
        return d == null ? "" : new SimpleDateFormat(getDataFormat(locale), locale).format(d);
    }

    public static String formatDateMMddyyyy(Date d) {
        return formatDate(d, "MM/dd/yyyy");
    }

    public static String formatDateTime(Date d, Locale locale) {
        return d == null ? "" : new SimpleDateFormat(getDataFormat(locale) + " HH:mm", locale).format(d);
    }

    public static String formatDateTimeSS(Date d, Locale locale) {
        return d == null ? "" : new SimpleDateFormat(getDataFormat(locale) + " HH:mm:ss", locale).format(d);
    }

    public static String formatDateTimeMS(Date d, Locale locale) {
        return d == null ? "" : new SimpleDateFormat(getDataFormat(locale) + " HH:mm:ss.SSS", locale).format(d);
    }

    /** The date in the pattern, in the named time zone. */
    public static String format(Date d, String pattern, String timeZoneId) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // An unknown zone id gives GMT.
        f.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return f.format(d);
    }

    public static String toString(Date d, String pattern, String timeZoneId) {
        return d == null ? "" : format(d, pattern, timeZoneId);
    }

    public static String formatTimeString(long millis) {
        return formatTimeString(millis, Locale.getDefault());
    }

    /** An up time as text, with the moment it started, e.g. "1h 2m 3.004s (since 2026/12/12 10:00:00)". */
    public static String formatTimeString(org.joda.time.Duration upTime, Locale locale, org.joda.time.DateTime since) {
        return formatTimeString(upTime.getMillis(), locale) + (since == null ? "" : " (" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale).format(since.toDate()) + ")");
    }

    /** A duration in milliseconds as text, e.g. "1h 2m 3.004s" or "15ms". */
    public static String formatTimeString(long millis, Locale locale) {
        // Under one second the result is whole milliseconds, with no fraction.
        if (millis < 1000) return millis + "ms";
        // Example: 3723004 ms gives h = 1, m = 62 % 60 = 2, s = 3004 / 1000.0, so "1h 2m 3.004s".
        long h = millis / 3600000, m = millis / 60000 % 60;
        double s = millis % 60000 / 1000.0;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append("h ");
        // Minutes are shown whenever hours are, even at 0: 3600500 ms gives "1h 0m 0.500s".
        if (h > 0 || m > 0) sb.append(m).append("m ");
        // The locale sets the decimal separator, e.g. "3,004s" in a locale that uses a comma.
        return sb.append(String.format(locale, "%.3f", s)).append('s').toString();
    }
}
