/*
 * Carries the settings of an old-style schedule and converts them into the current Service and
 * Schedule objects. Setters fill the fields, then createService copies the naming fields and the
 * enabled flag. createSchedule also maps the interval, time and day settings onto a Schedule,
 * reading dayOf differently for each interval unit. A static helper parses date strings into
 * Timestamps.
 */
package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LegacySchedule
{
  private String accountName;
  private String wfGroup;
  private String wfName;
  private String name;
  private String intervalUnit;
  private String intervalQty;
  private Calendar time;
  private int dayOf;
  private Calendar startDate;
  private Calendar endDate;
  /**
   * A schedule whose flags are never set comes out enabled, non-concurrent and not real-time.
   */
  private boolean enabled = true;
  private boolean runConcurrent = false;
  private boolean isRealTime = false;



  public LegacySchedule()
  {
  }

  public Service createService()
  {
    Service service = new Service();
    service.setAccountName(accountName);
    service.setWFGroup(wfGroup);
    service.setContainingWorkflow(wfName);
    service.setName(name);
    service.setEnabled(enabled);
    return service;
  }

  public Schedule createSchedule()
  {
    Schedule schedule = new Schedule();
    schedule.setAccountName(accountName);
    schedule.setWfGroup(wfGroup);
    // Real-time schedules keep their own name inside the workflow; others are renamed into a
    // workflow-qualified form and attached to that workflow by key.
    if (this.isRealTime)
    {
      schedule.setContainingWorkflow(wfName);
      schedule.setName(name);
    }
    else
    {
      // Dots in the name become underscores, so the only dot separates workflow from schedule:
      // workflow "Orders" with name "daily.run" gives "Orders.daily_run".
      schedule.setName(wfName + "." + name.replace(".", "_"));
      schedule.addWorkflow(new WorkflowKey(accountName, wfGroup, wfName));
    }


    schedule.setIntervalUnit(intervalUnit);
    try
    {
      schedule.setIntervalQty(Integer.parseInt(intervalQty));
    }
    catch (Exception ex)
    {
      // Any parse failure, including a null or non-numeric quantity, leaves an interval quantity
      // of 0.
      schedule.setIntervalQty(0);
    }
    schedule.setTime(time);

    // dayOf means day of week for WEEK, day of month for MONTH and day of year for YEAR; other
    // units ignore it.
    if ("WEEK".equals(intervalUnit))
    {
      //only valid days of the week are included
      if (dayOf > 0 && dayOf <= 7)
      {
        schedule.setIncludeDays(dayOf, true);
      }
    }
    else if ("MONTH".equals(intervalUnit))
    {
      //dayOf is correct already when it's month
      schedule.setDayOfMonth(dayOf);
    }
    else if ("YEAR".equals(intervalUnit))
    {
      if (dayOf > 0)
      {
        Calendar tempCal = Calendar.getInstance();
        // Days of year are mapped with the current year's calendar, so the limit is 365 or 366.
        // For example, day 60 becomes March 1 in a common year but February 29 in a leap year.
        int lastDay = tempCal.getActualMaximum(Calendar.DAY_OF_YEAR);
        if (dayOf > lastDay)
        {
          // The clamp writes back to the dayOf field, so later calls see the clamped value.
          dayOf = lastDay;
        }

        tempCal.set(Calendar.DAY_OF_YEAR, dayOf);
        // Calendar.MONTH counts from 0, hence the +1 for a 1-based month.
        schedule.setMonthOfYear(tempCal.get(Calendar.MONTH) + 1);
        schedule.setDayOfMonth(tempCal.get(Calendar.DAY_OF_MONTH));
      }
    }

    schedule.setStartDate(startDate);
    schedule.setEndDate(endDate);
    schedule.setEnabled(enabled);
    schedule.setRunConcurrent(runConcurrent);
    schedule.setRealTime(isRealTime);

    return schedule;

  }

  public String getAccountName()
  {
    return accountName;
  }


  public void setAccountName(String accountName)
  {
    this.accountName = accountName;
  }

  public String getWfGroup()
  {
    return wfGroup;
  }


  public void setWfGroup(String s)
  {
    this.wfGroup = s;
  }

  public String getWfName()
  {
    return wfName;
  }


  public void setWfName(String newWfName)
  {
    this.wfName = newWfName;
  }


  public String getName()
  {
    return name;
  }


  public void setName(String n)
  {
    this.name = n;
  }


  public String getIntervalUnit()
  {
    return intervalUnit;
  }


  public void setIntervalUnit(String newIntervalUnit)
  {
    this.intervalUnit = newIntervalUnit;
  }


  public String getIntervalQty()
  {
    return intervalQty;
  }


  public void setIntervalQty(String newIntervalQty)
  {
    this.intervalQty = newIntervalQty;
  }


  public Calendar getTime()
  {
    return time;
  }


  public void setTime(Calendar newTime)
  {
    this.time = newTime;
  }

  public int getDayOf()
  {
    return dayOf;
  }

  public void setDayOf(String newDayOf)
  {
    try
    {
      // Integer.valueOf throws NumberFormatException for null or non-numeric text; the exception
      // is swallowed, so dayOf keeps its previous value, which is 0 if it was never set.
      dayOf = java.lang.Integer.valueOf(newDayOf);
    }
    catch (NumberFormatException numberFormatException)
    {
    }
  }

  public Calendar getStartDate()
  {
    return startDate;
  }


  public void setStartDate(Calendar newStartDate)
  {
    this.startDate = newStartDate;
  }


  public Calendar getEndDate()
  {
    return endDate;
  }


  public void setEndDate(Calendar newEndDate)
  {
    this.endDate = newEndDate;
  }



  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enb)
  {
    this.enabled = enb;
  }

  public boolean isRunConcurrent()
  {
    return runConcurrent;
  }

  public void setRunConcurrent(boolean runC)
  {
    this.runConcurrent = runC;
  }

  public boolean isRealTime()
  {
    return isRealTime;
  }

  public void setRealTime(boolean realTime)
  {
    isRealTime = realTime;
  }

  public static Timestamp getTimestampFromString(String actDate,
                                                  String pattern)
  {

    //use the default pattern when none is given
    if (pattern == null)
    {
      pattern = "MM/dd/yyyy";
    }

    SimpleDateFormat formatter =
      new SimpleDateFormat(pattern);

    ParsePosition pos = new ParsePosition(0);

    // Parsing with a ParsePosition returns null on failure instead of throwing, and any text after
    // the matched prefix is ignored.
    Date date = formatter.parse(actDate, pos);
    if (date == null)
    {
      return null;
    }

    Timestamp timestamp = new Timestamp(date.getTime());

    return timestamp;
  }
}
