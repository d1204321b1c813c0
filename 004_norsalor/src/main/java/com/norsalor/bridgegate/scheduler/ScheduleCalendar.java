package com.norsalor.bridgegate.scheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Calendars order by account name, then calendar name; a null name sorts before any non-null one,
 * and two nulls compare equal.
 */
public class ScheduleCalendar implements Serializable, Comparable<ScheduleCalendar>
{
    private static final long serialVersionUID = -9004328019583606091L;
    
    public static final String AUTO_SCHED_PREFIX = "_AUTOGEN_";
    
    private String accountName;
    private String calendarName;
    private String description;
    
    /**
     * @return the name of the account
     */
    public String getAccountName() {
        return accountName;
    }
    
    /**
     * @param accountName the name of the account
     */
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    
    /**
     * @return the name of the calendar
     */
    public String getCalendarName() {
        return calendarName;
    }
    
    /**
     * @param calendarName the name of the calendar
     */
    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }
    
    /**
     * @return the calendar description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * public compare this object against another for sorting purposes
     * 
     * @param otherCal the object to compare
     * @return an integer to compare the objects
     */
    @Override
    public int compareTo(ScheduleCalendar otherCal)
    {
        // A null argument throws a NullPointerException on the first field access; only null
        // fields are tolerated.
        int result = 0;
        
        if (accountName == null)
        {
            result = (otherCal.accountName == null) ? 0 : -1;
        }
        else
        {
            result = (otherCal.accountName == null) ? 1 : accountName.compareTo(otherCal.accountName);
        }
        
        if (result == 0)
        {
            if (calendarName == null)
            {
                result = (otherCal.calendarName == null) ? 0 : -1;
            }
            else
            {
                result = (otherCal.calendarName == null) ? 1 : calendarName.compareTo(otherCal.calendarName);
            }
        }
        
        return result;
    }

    private List<String[]> calParams = new ArrayList<String[]>();
    /**
     * Defaults to "N"; the setter accepts any string and does no checking.
     */
    private String infinite = "N";

    public List<String[]> getCalParams()
    {
        List<String[]> retval = calParams;
        // This getter mutates state: an empty or null list gains one blank row of five null cells,
        // so callers always see at least one day entry.
        if (calParams == null || calParams.size() == 0)
        {
            // if list is null or empty, allocate one - there is always *at least* one day
            if (calParams == null)
            {
                calParams = new ArrayList<String[]>();
            }
            calParams.add(new String[5]);
            retval = calParams;
        }
        return retval;
    }

    /**
     * @return the number of rows in the calParams array (i.e. the number day calendar entries)
     */
    public int getCalParamsSize()
    {
        // Because it goes through getCalParams, the size is never 0; an empty calendar reports 1.
        int retVal = getCalParams().size();
        return retVal;
    }
        
    /**
     * @param calParams the calParams to set
     */
    public void setCalParams(List<String[]> calParams) {
        // Storing null or an empty list is allowed; the next getCalParams call restores a single
        // blank row.
        this.calParams = calParams;
    }

    /**
     * @return the infinite
     */
    public String getInfinite() {
        return infinite;
    }


    /**
     * @param infinite the infinite to set
     */
    public void setInfinite(String infinite) {
        this.infinite = infinite;
    }
}
