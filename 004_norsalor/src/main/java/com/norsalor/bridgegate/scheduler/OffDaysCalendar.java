/*
 * A Quartz calendar that, on top of any base calendar, includes only the times falling every
 * dayCount days from midnight of a configured start date. Days are counted as fixed 24-hour blocks
 * from that start instant in the calendar's time zone, and nothing before it is included. The
 * start instant is computed lazily and cached, and each start-date setter and setTimeZone marks
 * the cache stale.
 */
package com.norsalor.bridgegate.scheduler;

import java.io.Serializable;
import java.util.TimeZone;

import org.quartz.Calendar;
import org.quartz.impl.calendar.BaseCalendar;

public class OffDaysCalendar extends BaseCalendar
    implements Calendar, Serializable
{
   private static final long serialVersionUID = -1352803851326941594L;

   private static final long MS_PER_DAY = 24 * 60 * 60 * 1000L;
   
   private int dayCount;
   private int startYear = -1;
   private int startMonth = -1;
   private int startDay = -1;
   private long startTime = -1;
   private boolean calcStartTime = true;

   public OffDaysCalendar()
   {
      this(null, null);
   }

   public OffDaysCalendar(Calendar baseCalendar)
   {
      this(baseCalendar, null);
   }

   public OffDaysCalendar(TimeZone timeZone)
   {
      super(null, timeZone);
   }

   public OffDaysCalendar(Calendar baseCalendar, TimeZone timeZone)
   {
      super(baseCalendar, timeZone);
   }

   public void setStartYear(int year)
   {
      calcStartTime = true;
      this.startYear = year;
   }

   public void setStartMonth(int month)
   {
      calcStartTime = true;
      this.startMonth = month;
   }

   public void setStartDay(int day)
   {
      calcStartTime = true;
      this.startDay = day;
   }

   @Override public void setTimeZone(TimeZone timeZone)
   {
      calcStartTime = true;
      super.setTimeZone(timeZone);
   }

   public void setDayCount(int count)
   {
      this.dayCount = count;
   }

   private long getStartTime()
   {
      // All three start parts must be non-negative; otherwise -1 is returned as the start.
      if (startYear >= 0 && startMonth >= 0 && startDay >= 0)
      {
         if (!calcStartTime)
         {
            return startTime;
         }

         TimeZone zone = getTimeZone();
         if (zone == null) { zone = TimeZone.getDefault(); }
         java.util.Calendar startDate = java.util.Calendar.getInstance(zone);
         startDate.set(java.util.Calendar.YEAR, startYear);
         // The month uses Calendar numbering from 0; days count from the start day's midnight.
         startDate.set(java.util.Calendar.MONTH, startMonth);
         startDate.set(java.util.Calendar.DAY_OF_MONTH, startDay);
         startDate.set(java.util.Calendar.HOUR_OF_DAY, 0);
         startDate.set(java.util.Calendar.MINUTE, 0);
         startDate.set(java.util.Calendar.SECOND, 0);
         startDate.set(java.util.Calendar.MILLISECOND, 0);
         startTime = startDate.getTimeInMillis();
         calcStartTime = false;
         return startTime;
      }
      return -1;
   }

   @Override public boolean isTimeIncluded(long timeStamp)
   {
      // The base calendar's exclusions apply first, so this calendar can only exclude more.
      if (!super.isTimeIncluded(timeStamp)) { return false; }

      if (timeStamp < getStartTime())
      {
         return false;
      }

      // included only every dayCount days from the start time
      long msDiff = timeStamp - getStartTime();
      int daysBetween = (int) (msDiff / MS_PER_DAY);
      // Elapsed days are truncated to whole days, so with dayCount 3 every time within days 0, 3
      // and 6 after the start is included, and days 1, 2, 4 and 5 are not.
      return (daysBetween % dayCount) == 0;
   }

   @Override public long getNextIncludedTime(long timeStamp)
   {
      // call base calendar implementation first
      long baseTime = super.getNextIncludedTime(timeStamp);
      // Zero from the base calendar is taken to mean there is no next included time.
      if (baseTime == 0) { return 0; }
      if (baseTime > timeStamp) { timeStamp = baseTime; }

      // nothing is included before the start date
      if (timeStamp < getStartTime())
      {
         timeStamp = getStartTime();
      }

      // the time may already be included
      if (isTimeIncluded(timeStamp))
      {
         return timeStamp;
      }

      // skip ahead to the next multiple of dayCount days from the start time
      long msDiff = timeStamp - getStartTime();
      int daysBetween = (int) (msDiff / MS_PER_DAY);
      // Example with dayCount 3: a time 4 days and 5 hours after the start gives daysBetween 4 and
      // a remainder of 1. It therefore jumps 2 days to 6 days and 5 hours, keeping the time of
      // day.
      int remainingDays = dayCount - (daysBetween % dayCount);
      // Recursing rather than returning directly lets the base calendar reject the new candidate
      // and push it further out.
      return getNextIncludedTime(timeStamp + (remainingDays * MS_PER_DAY));
   }
}
