package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;

import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.calendar.BaseCalendar;
import org.quartz.impl.calendar.DailyCalendar;
import org.quartz.impl.calendar.WeeklyCalendar;

import java.util.Calendar;
import java.util.Date;

/**
 * Turns a schedule into its Quartz job and trigger (group BRIDGEGATE_USER_SCHEDULES, named by the schedule's
 * key). MINUTE, HOUR and SECOND intervals repeat from the start; DAY, WEEK, MONTH and YEAR fire at the
 * schedule's time of day; ONCE fires at the start; CRON/ADVANCED use the schedule's cron expression. A time
 * window (time..end time) and the chosen week days of a repeating schedule become the trigger's calendar, as
 * does, for every N days, an OffDaysCalendar counted from the start date, and, for every N weeks, an
 * EveryNthWeekCalendar counted from the start date's week.
 */
public class QuartzImplUtils {

    public static final String GROUP = "BRIDGEGATE_USER_SCHEDULES";
    private static final String[] DAYS = {"", "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    /** The job Quartz runs when a schedule fires: the schedule's workflows are queued to run. */
    public static class ScheduleJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            SchedulerThreadQueue.addToQuartzJobScheduleQueue(context);
        }
    }

    public static JobDetail genQuartzJobDetail(Schedule sched) {
        JobBuilder b = JobBuilder.newJob(ScheduleJob.class).withIdentity(sched.getKeyString(), GROUP).storeDurably();
        if (sched.getLastRunTime() != null) b.usingJobData("LastFireTime", "" + sched.getLastRunTime().getTimeInMillis());
        return b.build();
    }

    public static TriggerWithCalendar genQuartzTrigger(Schedule sched) {
        String unit = sched.getIntervalUnit() == null ? "DAY" : sched.getIntervalUnit().toUpperCase();
        int qty = Math.max(1, sched.getIntervalQty());
        Calendar time = sched.getTime() != null ? sched.getTime() : sched.getRunTime();
        String s = time == null ? "0" : "" + time.get(Calendar.SECOND), m = time == null ? "0" : "" + time.get(Calendar.MINUTE),
                h = time == null ? "0" : "" + time.get(Calendar.HOUR_OF_DAY);
        String days = weekDays(sched);
        org.quartz.Calendar cal = null;
        ScheduleBuilder<? extends Trigger> builder;
        switch (unit) {
            case "SECOND":
            case "MINUTE":
            case "HOUR":
                SimpleScheduleBuilder simple = SimpleScheduleBuilder.simpleSchedule().repeatForever();
                simple = "SECOND".equals(unit) ? simple.withIntervalInSeconds(qty) : "MINUTE".equals(unit) ? simple.withIntervalInMinutes(qty) : simple.withIntervalInHours(qty);
                builder = simpleMisfire(simple, sched.getMisfireInstruction());
                cal = windowCalendar(sched, days);
                break;
            case "ONCE":
                builder = simpleMisfire(SimpleScheduleBuilder.simpleSchedule().withRepeatCount(0), sched.getMisfireInstruction());
                break;
            case "DAY":
                builder = cron(s + " " + m + " " + h + " * * ?", sched.getMisfireInstruction());
                if (qty > 1) cal = everyNthDay(sched, qty);
                break;
            case "WEEK":
                builder = cron(s + " " + m + " " + h + " ? * " + (days.isEmpty() ? "*" : days), sched.getMisfireInstruction());
                if (qty > 1) cal = everyNthWeek(sched, qty);
                break;
            case "MONTH":
                String dow = DAYS[Math.max(1, Math.min(7, sched.getDayOfWeek()))];
                builder = cron(s + " " + m + " " + h + " " + (sched.getDayOfMonth() > 0 ? sched.getDayOfMonth() + " 1/" + qty + " ?"
                        : "? 1/" + qty + " " + (sched.getWeekOfMonth() >= 5 ? dow + "L" : dow + "#" + Math.max(1, sched.getWeekOfMonth()))), sched.getMisfireInstruction());
                break;
            case "YEAR":
                builder = cron(s + " " + m + " " + h + " " + Math.max(1, sched.getDayOfMonth()) + " " + Math.max(1, sched.getMonthOfYear()) + " ?", sched.getMisfireInstruction());
                break;
            default:
                builder = cron(sched.getCronExprBuilder().toString(), sched.getMisfireInstruction());
        }
        TriggerBuilder<Trigger> tb = TriggerBuilder.newTrigger().withIdentity(sched.getKeyString(), GROUP).forJob(sched.getKeyString(), GROUP)
                .withDescription(sched.getRevisionId());
        Date start = startOf(sched, unit, time);
        if (start != null) tb.startAt(start); else tb.startNow();
        Calendar end = sched.getEndDateTime();
        if (end != null && !"ONCE".equals(unit)) tb.endAt(end.getTime());
        return new TriggerWithCalendar(tb.withSchedule(builder).build(), cal);
    }

    private static Date startOf(Schedule sched, String unit, Calendar time) {
        Calendar start = sched.getStartDateTime();
        if (start == null && "ONCE".equals(unit) && time != null) start = time;
        if (start == null) return null;
        return start.getTime().before(new Date()) && !"ONCE".equals(unit) ? DateBuilder.evenSecondDateAfterNow() : start.getTime();
    }

    /** Includes every qty-th day, counted from the schedule's start date (today without one). */
    private static OffDaysCalendar everyNthDay(Schedule sched, int qty) {
        Calendar start = sched.getStartDate() != null ? sched.getStartDate() : Calendar.getInstance();
        OffDaysCalendar days = new OffDaysCalendar();
        days.setDayCount(qty);
        days.setStartYear(start.get(Calendar.YEAR));
        days.setStartMonth(start.get(Calendar.MONTH));
        days.setStartDay(start.get(Calendar.DAY_OF_MONTH));
        return days;
    }

    /** Includes every qty-th week, counted from the week of the schedule's start date (this week without one). */
    private static EveryNthWeekCalendar everyNthWeek(Schedule sched, int qty) {
        return new EveryNthWeekCalendar(sched.getStartDate() != null ? sched.getStartDate() : Calendar.getInstance(), qty);
    }

    /** Includes the times of every weeks-th week from the first week; weeks begin on the locale's first week day. */
    public static class EveryNthWeekCalendar extends BaseCalendar {
        private static final long serialVersionUID = 1L;
        private final long firstWeek;
        private final int weeks;

        public EveryNthWeekCalendar(Calendar first, int weeks) {
            this.firstWeek = weekStart(first.getTimeInMillis());
            this.weeks = weeks;
        }

        private static long weekStart(long time) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        }

        @Override
        public boolean isTimeIncluded(long time) {
            // whole weeks between the week starts; rounding absorbs a daylight saving hour
            return super.isTimeIncluded(time) && Math.round((weekStart(time) - firstWeek) / (7 * 24 * 3600 * 1000d)) % weeks == 0;
        }
    }

    private static String weekDays(Schedule sched) {
        StringBuilder sb = new StringBuilder();
        boolean[] inc = sched.getIncludeDays();
        for (int d = 1; d <= 7 && d < inc.length; d++) if (inc[d]) sb.append(sb.length() > 0 ? "," : "").append(DAYS[d]);
        return sb.toString();
    }

    /** Excludes the week days not chosen and, with an end time, the hours outside time..end time. */
    private static org.quartz.Calendar windowCalendar(Schedule sched, String days) {
        WeeklyCalendar weekly = null;
        if (!days.isEmpty()) {
            weekly = new WeeklyCalendar();
            for (int d = 1; d <= 7; d++) weekly.setDayExcluded(d, !sched.getIncludeDays()[d]);
        }
        if (sched.getTime() != null && sched.getEndTime() != null) {
            DailyCalendar daily = new DailyCalendar(weekly, sched.getTime(), sched.getEndTime());
            daily.setInvertTimeRange(true);
            return daily;
        }
        return weekly;
    }

    private static CronScheduleBuilder cron(String expression, String misfire) {
        CronScheduleBuilder b = CronScheduleBuilder.cronSchedule(expression);
        if ("MISFIRE_INSTRUCTION_FIRE_ONCE_NOW".equals(misfire)) return b.withMisfireHandlingInstructionFireAndProceed();
        if ("MISFIRE_INSTRUCTION_DO_NOTHING".equals(misfire)) return b.withMisfireHandlingInstructionDoNothing();
        return b;
    }

    private static SimpleScheduleBuilder simpleMisfire(SimpleScheduleBuilder b, String misfire) {
        if ("MISFIRE_INSTRUCTION_FIRE_NOW".equals(misfire)) return b.withMisfireHandlingInstructionFireNow();
        if ("MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT".equals(misfire)) return b.withMisfireHandlingInstructionNowWithExistingCount();
        if ("MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT".equals(misfire)) return b.withMisfireHandlingInstructionNextWithRemainingCount();
        return b;
    }
}
