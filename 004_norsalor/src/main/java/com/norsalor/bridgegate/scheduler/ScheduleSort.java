/*
 * Orders Schedule objects by up to eight columns, each column holding ASCENDING, DESCENDING or
 * NOSORT. A sort can be built from per-column directions or from a two-character key. getKeyString
 * and setSortFromKey convert between the two forms, so a single chosen column can be carried as
 * text and restored. compare applies the enabled columns in a fixed order and falls back to a
 * group-plus-name order on ties. Instances hold no other state, so one can be reused across sorts.
 */
package com.norsalor.bridgegate.scheduler;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.Comparator;

/**
 * As a raw Comparator it accepts any objects, and non-Schedule input is logged rather than
 * rejected.
 */
public class ScheduleSort implements Serializable, Comparator
{
    private static final long serialVersionUID = 1L;
    
    public static final int ASCENDING=1;
    public static final int DESCENDING=-1;
    public static final int NOSORT=0;
    
    /**
     * Each direction field only ever holds -1, 0 or 1; the full constructor and setSortFromKey
     * enforce this.
     */
    private int byGrpName = NOSORT;
    private int byWfName = NOSORT;
    private int bySchedName = NOSORT;
    private int byStatus = NOSORT;
    private int byInterval = NOSORT;
    private int byLastRun = NOSORT;
    private int byNextRun = NOSORT;
    private int byRunFrom = NOSORT;
    
    /**
     * Leaves every column at NOSORT, and with that compare reduces to the ascending
     * group-plus-name fallback.
     */
    private ScheduleSort()
    {
        // default constructor is private, only let instances be created if using providing sort ordering
    }
    
    /**
     * setSortFromKey decodes the key, so an unrecognised or null key yields group-name ascending.
     */
    public ScheduleSort(String sortKey)
    {
        this.setSortFromKey(sortKey);
    }
    
    /**
     * Each shorter constructor passes NOSORT for the columns it omits and chains to the
     * eight-argument form.
     */
    public ScheduleSort(int byGrpName, int byWfName, int bySchedName)
    {
        this(byGrpName,byWfName,bySchedName,NOSORT);
    }
    
    public ScheduleSort(int byGrpName, int byWfName, int bySchedName, int byStatus)
    {
        this(byGrpName,byWfName,bySchedName,byStatus,NOSORT);
    }
    
    public ScheduleSort(int byGrpName, int byWfName, int bySchedName, int byStatus, int byInterval)
    {
        this(byGrpName,byWfName,bySchedName,byStatus,byInterval,NOSORT);
    }
    
    public ScheduleSort(int byGrpName, int byWfName, int bySchedName, int byStatus, int byInterval, int byLastRun)
    {
        this(byGrpName,byWfName,bySchedName,byStatus,byInterval,byLastRun,NOSORT);
    }
    
    public ScheduleSort(int byGrpName, int byWfName, int bySchedName, int byStatus, int byInterval, int byLastRun, int byNextRun)
    {
        this(byGrpName,byWfName,bySchedName,byStatus,byInterval,byLastRun,byNextRun,NOSORT);
    }
    
    public ScheduleSort(int byGrpName, int byWfName, int bySchedName, int byStatus, int byInterval, int byLastRun, int byNextRun, int byRunFrom)
    {
        // Values outside -1..1 are coerced to NOSORT, so passing 2 or -5 disables that column
        // rather than sorting by it.
        this.byGrpName = ((byGrpName>=DESCENDING) && (byGrpName<=ASCENDING))?byGrpName:NOSORT;
        this.byWfName = ((byWfName>=DESCENDING) && (byWfName<=ASCENDING))?byWfName:NOSORT;
        this.bySchedName = ((bySchedName>=DESCENDING) && (bySchedName<=ASCENDING))?bySchedName:NOSORT;
        this.byStatus = ((byStatus>=DESCENDING) && (byStatus<=ASCENDING))?byStatus:NOSORT;
        this.byInterval = ((byInterval>=DESCENDING) && (byInterval<=ASCENDING))?byInterval:NOSORT;
        this.byLastRun = ((byLastRun>=DESCENDING) && (byLastRun<=ASCENDING))?byLastRun:NOSORT;
        this.byNextRun = ((byNextRun>=DESCENDING) && (byNextRun<=ASCENDING))?byNextRun:NOSORT;
        this.byRunFrom = ((byRunFrom>=DESCENDING) && (byRunFrom<=ASCENDING))?byRunFrom:NOSORT;
    }

    /**
     * compare two schedules for sorting purposes
     * 
     * @param o1 the first object to compare
     * @param o2 the second object to compare
     * @return negative, zero or positive as o1 sorts before, equal to or after o2; 0 if either is not a Schedule
     */
    @Override
    public int compare(Object o1, Object o2) 
    {
        int returnVal = 0;
        
        // instanceof is false for null, so a null argument also takes the logging branch.
        if (o1 instanceof Schedule && o2 instanceof Schedule)
        {
            Schedule sch1 = (Schedule) o1;
            Schedule sch2 = (Schedule) o2;
            // Tie-break keys are built for every pair, even when a column comparison settles the
            // order; a group of Ops and a name of Daily give OpsDaily.
            StringBuilder schSB1 = new StringBuilder();
            StringBuilder schSB2 = new StringBuilder();
            
            // set up the string keys
            schSB1.append(sch1.getWfGroup());
            schSB1.append(sch1.getName());
            schSB2.append(sch2.getWfGroup());
            schSB2.append(sch2.getName());
            
            // Each enabled column below overwrites returnVal instead of being used only on ties.
            // When several are enabled, the last one in this order decides: group, workflow,
            // schedule, status, interval, last run, next run, run-from. For example, with group
            // ascending and status descending, status alone sets the result, and group only
            // matters through the final fallback.
            if (this.getByGrpName() != NOSORT)
            {
                if(this.getByGrpName()==ASCENDING) { returnVal = sch1.getWfGroup().compareTo(sch2.getWfGroup()); }
                else { returnVal =  (sch1.getWfGroup().compareTo(sch2.getWfGroup())) * -1; }
            }
            
            if (this.getByWfName() != NOSORT)
            {
                if(this.getByWfName()==ASCENDING) { returnVal = sch1.getWFName().compareTo(sch2.getWFName()); }
                else { returnVal = (sch1.getWFName().compareTo(sch2.getWFName())) * -1; }
            }
            
            if (this.getBySchedName() != NOSORT)
            { 
                if(this.getBySchedName()==ASCENDING) { returnVal =  sch1.getName().compareTo(sch2.getName()); }
                else { returnVal = (sch1.getName().compareTo(sch2.getName())) * -1; }
            }
            
            if (this.getByStatus() != NOSORT)
            {
                // Boolean.compare treats false as less than true, so ascending lists disabled
                // schedules before enabled ones.
                if(this.getByStatus()==ASCENDING) { returnVal = Boolean.compare(sch1.isEnabled(), sch2.isEnabled()); }
                else { returnVal = Boolean.compare(sch1.isEnabled(), sch2.isEnabled()) * -1; }
            }
            
            if (this.getByInterval() != NOSORT)
            {
                // Sort fields are compared without null checks; a null group, workflow, name,
                // interval, time or run-from value throws a NullPointerException.
                if(this.getByInterval()==ASCENDING) { returnVal = sch1.getIntervalEncoded().compareTo(sch2.getIntervalEncoded()); }
                else { returnVal = (sch1.getIntervalEncoded().compareTo(sch2.getIntervalEncoded())) * -1; }
            }
            
            if (this.getByLastRun() != NOSORT)
            {
                if(this.getByLastRun()==ASCENDING) { returnVal = sch1.getLastRunTimeStr().compareTo(sch2.getLastRunTimeStr()); }
                else { returnVal = (sch1.getLastRunTimeStr().compareTo(sch2.getLastRunTimeStr())) * -1; }
            }
        
            if (this.getByNextRun() != NOSORT)
            {
                if(this.getByNextRun()==ASCENDING) { returnVal = sch1.getNextRunTime().compareTo(sch2.getNextRunTime()); }
                else { returnVal = (sch1.getNextRunTime().compareTo(sch2.getNextRunTime())) * -1; }
            }
            
            if (this.getByRunFrom() != NOSORT)
            {
                if(this.getByRunFrom()==ASCENDING) { returnVal = sch1.getRunFromStr().compareTo(sch2.getRunFromStr()); }
                else { returnVal = (sch1.getRunFromStr().compareTo(sch2.getRunFromStr())) * -1; }
            }
            
            // When the columns tie or none is enabled, the concatenated group and name decide.
            // This fallback is reversed only when group is DESCENDING, whatever direction the
            // other columns use. For example, OpsDaily against OpsHourly gives a negative result,
            // so Daily comes first.
            if (returnVal == 0)
            {
                if (this.getByGrpName() == DESCENDING) { returnVal = (schSB1.toString()).compareTo(schSB2.toString()) * -1; }
                else { returnVal = (schSB1.toString()).compareTo(schSB2.toString()); }
            }
        }
        else {Log.error(this.getClass(),"Invalid object passed to ScheduleSort.compare");}
        // Two Schedules whose enabled columns and group-plus-name key all match also return 0.
        return returnVal;
    }

    /**
     * @return the byGrpName
     */
    public int getByGrpName() {
        return byGrpName;
    }

    /**
     * @return the byWfName
     */
    public int getByWfName() {
        return byWfName;
    }

    /**
     * @return the bySchedName
     */
    public int getBySchedName() {
        return bySchedName;
    }

    /**
     * @return the byStatus
     */
    public int getByStatus() {
        return byStatus;
    }

    /**
     * @return the byInterval
     */
    public int getByInterval() {
        return byInterval;
    }

    /**
     * @return the byLastRun
     */
    public int getByLastRun() {
        return byLastRun;
    }

    /**
     * @return the byNextRun
     */
    public int getByNextRun() {
        return byNextRun;
    }

    /**
     * @return the byRunFrom
     */
    public int getByRunFrom() {
        return byRunFrom;
    }


    /**
     * Encodes the sort as a column letter (g, w, s, t, i, l, n, r) plus A or D. Only the first
     * enabled column in that order is encoded, so a sort with workflow ascending and schedule
     * descending gives wA and loses the schedule direction.
     */
    public String getKeyString()
    {
        // This is the default when every column is NOSORT, and it matches what setSortFromKey
        // chooses for an unknown key.
        String returnVal = "gA";
        
        if (this.getByGrpName() != NOSORT)
        {
            if(this.getByGrpName()==ASCENDING) { returnVal = "gA"; }
            else { returnVal = "gD"; }
        }
        else if (this.getByWfName() != NOSORT)
        {
            if(this.getByWfName()==ASCENDING) { returnVal = "wA"; }
            else { returnVal = "wD"; }
        }
        else if (this.getBySchedName() != NOSORT)
        { 
            if(this.getBySchedName()==ASCENDING) { returnVal = "sA"; }
            else { returnVal = "sD"; }
        }
        else if (this.getByStatus() != NOSORT)
        {
            if(this.getByStatus()==ASCENDING) { returnVal = "tA"; }
            else { returnVal = "tD"; }
        }
        else if (this.getByInterval() != NOSORT)
        {
            if(this.getByInterval()==ASCENDING) { returnVal = "iA"; }
            else { returnVal = "iD"; }
        }
        else if (this.getByLastRun() != NOSORT)
        {
            if(this.getByLastRun()==ASCENDING) { returnVal = "lA"; }
            else { returnVal = "lD"; }
        }
        else if (this.getByNextRun() != NOSORT)
        {
            if(this.getByNextRun()==ASCENDING) { returnVal = "nA"; }
            else { returnVal = "nD"; }
        }
        else if (this.getByRunFrom() != NOSORT)
        {
            if(this.getByRunFrom()==ASCENDING) { returnVal = "rA"; }
            else { returnVal = "rD"; }
        }
        return returnVal;
    }
    
    /**
     * Clears every column first so that exactly one column is enabled afterwards. Each known key
     * sets one column, and anything else, including null, falls back to group ascending.
     */
    public void setSortFromKey(String key)
    {
        this.byGrpName = NOSORT;
        this.byWfName = NOSORT;
        this.bySchedName = NOSORT;
        this.byStatus = NOSORT;
        this.byInterval = NOSORT;
        this.byLastRun = NOSORT;
        this.byNextRun = NOSORT;
        this.byRunFrom = NOSORT;
        
        if ("gA".equals(key)) { this.byGrpName = ASCENDING; }
        else if ("gD".equals(key)) { this.byGrpName = DESCENDING; }
        else if ("wA".equals(key)) { this.byWfName = ASCENDING; }
        else if ("wD".equals(key)) { this.byWfName = DESCENDING; }
        else if ("sA".equals(key)) { this.bySchedName = ASCENDING; }
        else if ("sD".equals(key)) { this.bySchedName = DESCENDING; }
        else if ("tA".equals(key)) { this.byStatus = ASCENDING; }
        else if ("tD".equals(key)) { this.byStatus = DESCENDING; }
        else if ("iA".equals(key)) { this.byInterval = ASCENDING; }
        else if ("iD".equals(key)) { this.byInterval = DESCENDING; }
        else if ("lA".equals(key)) { this.byLastRun = ASCENDING; }
        else if ("lD".equals(key)) { this.byLastRun = DESCENDING; }
        else if ("nA".equals(key)) { this.byNextRun = ASCENDING; }
        else if ("nD".equals(key)) { this.byNextRun = DESCENDING; }
        else if ("rA".equals(key)) { this.byRunFrom = ASCENDING; }
        else if ("rD".equals(key)) { this.byRunFrom = DESCENDING; }
        else { this.byGrpName = ASCENDING; }
    }
    
    @Override
    public String toString()
    {
        // Lists the eight directions in field order separated by |, for example
        // ScheduleSort(1|0|0|0|0|0|0|0) for the gA sort.
        return "ScheduleSort("+this.byGrpName+"|"+this.byWfName+"|"+this.bySchedName+"|"+this.byStatus+"|"+this.byInterval+"|"+this.byLastRun+"|"+this.byNextRun+"|"+this.byRunFrom+")";
    }
}
