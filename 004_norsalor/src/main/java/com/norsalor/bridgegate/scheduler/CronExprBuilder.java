/*
 * Holds the seven fields of a Quartz cron expression as separate strings, so they can be edited
 * one by one and joined back with toString. A full expression is checked by constructing a Quartz
 * CronExpression before it is split into fields. The single-field setters only cut input down to
 * its first whitespace-free run and do no validation. The defaults give "0 0 0 * * ?", which fires
 * at midnight every day with no year.
 */
package com.norsalor.bridgegate.scheduler;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

import org.quartz.CronExpression;

public class CronExprBuilder implements Serializable, Cloneable
{
   private static final long serialVersionUID = -8969392722339446933L;

   private String seconds;
   private String minutes;
   private String hours;
   private String dayOfMonth;
   private String month;
   private String dayOfWeek;
   private String year;

   private static final String SPACE = " ";

   public CronExprBuilder()
   {
      setToDefaults();
   }

   public CronExprBuilder(String cronExpr) throws ParseException
   {
      setToCronString(cronExpr);
   }

   public void setToDefaults()
   {
      seconds = "0";
      minutes = "0";
      hours = "0";
      dayOfMonth = "*";
      month = "*";
      dayOfWeek = "?";
      year = "";
   }

   public void setToCronString(String cronExpr) throws ParseException
   {
      if (cronExpr != null)
      {
         //this call will verify that cronExpr meets the spec
         //otherwise it will throw a ParseException
         new CronExpression(cronExpr);
         // Splits on each single whitespace character; fields 0 to 5 are always read, and an
         // optional seventh becomes the year.
         String[] fields = cronExpr.split("\\s");
         seconds = fields[0];
         minutes = fields[1];
         hours = fields[2];
         dayOfMonth = fields[3];
         month = fields[4];
         dayOfWeek = fields[5];
         if (fields.length > 6)
            year = fields[6];
         else
            year = "";
      }
      else
      {
         // A null expression clears every field to null rather than to the defaults.
         seconds = null;
         minutes = null;
         hours = null;
         dayOfMonth = null;
         month = null;
         dayOfWeek = null;
         year = null;
      }
   }

   @Override
   public String toString()
   {
      // The space before the year is added only when the year is non-empty, so the defaults print
      // as six fields.
      return seconds + SPACE + minutes + SPACE + hours + SPACE + dayOfMonth + SPACE + month + SPACE + dayOfWeek + ("".equals(year) ? "" : SPACE) + year;
   }

   public String getSeconds()
   {
      return seconds;
   }

   public void setSeconds(String s)
   {
      seconds = beforeWhitespace(s);
   }

   public String getMinutes()
   {
      return minutes;
   }

   public void setMinutes(String s)
   {
      minutes = beforeWhitespace(s);
   }

   public String getHours()
   {
      return hours;
   }

   public void setHours(String s)
   {
      hours = beforeWhitespace(s);
   }

   public String getDayOfMonth()
   {
      return dayOfMonth;
   }

   public void setDayOfMonth(String s)
   {
      dayOfMonth = beforeWhitespace(s);
   }

   public String getMonth()
   {
      return month;
   }

   public void setMonth(String s)
   {
      month = beforeWhitespace(s);
   }

   public String getDayOfWeek()
   {
      return dayOfWeek;
   }

   public void setDayOfWeek(String s)
   {
      dayOfWeek = beforeWhitespace(s);
   }

   public String getYear()
   {
      return year;
   }

   public void setYear(String s)
   {
      year = beforeWhitespace(s);
   }

   public void setTimeOfDay(Calendar timeOfDay)
   {
      if (timeOfDay != null)
      {
         // HOUR_OF_DAY gives 0 to 23 and values are not zero-padded: 14:05 stores hours "14" and
         // minutes "5", while seconds and the date fields are left as they were.
         hours = "" + timeOfDay.get(Calendar.HOUR_OF_DAY);
         minutes = "" + timeOfDay.get(Calendar.MINUTE);
      }
   }

   @Override
   public Object clone()
   {
      try
      {
         // A shallow copy is enough because every field is an immutable String.
         return super.clone();
      }
      catch (CloneNotSupportedException ex)
      {
         throw new Error(ex);
      }
   }

   private String beforeWhitespace(String s)
   {
      if (s == null)
         return s;
      String[] parts = s.split("\\s");
      // Keeps the text before the first whitespace: "5 10" becomes "5", and " 5" gives "" because
      // split leaves an empty first part. An all-whitespace string splits to no parts and also
      // gives "".
      String bw = parts.length == 0 ? "" : parts[0];
      return bw;
   }
}
