/*
 * Creates a dynamic schedule entry when a workflow runs, so the same workflow in the same account
 * and group is queued to run again at a configured date and time. Configuration arrives as a
 * string map through setAttribs, which parses START_DATE as MM/dd/yyyy and TIME as HH:mm into
 * Calendar fields, and getTemplateAttribs writes them back with the same patterns. execute reads
 * the running transaction from the session, builds a Schedule named after that transaction,
 * computes its next run time from the two fields and hands it to the persister. clone rebuilds a
 * copy from the template map and then copies the fields directly.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.util.ImageUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ScheduleWorkflow extends WorkflowItem {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Optional prefix for the schedule name; null or empty means the schedule is named by the
	 * transaction id alone.
	 */
	private String scheduleName;
    
    /**
     * Only the year, month and day of this value are used by execute; null means the run date
     * stays today.
     */
    private Calendar startDate;
    
    /**
     * Only the hour and minute of this value are used by execute; null means the current clock
     * time is kept.
     */
    private Calendar time;
    
    public ScheduleWorkflow() {
        this.setAction("SCHEDULE_WORKFLOW");
        this.setType("SCHEDULE_WORKFLOW");
    }
    
    
    @Override
    public WFSession execute(WFSession wfSession) {

        // The item is marked executed before any work and marked complete at the end even when
        // scheduling throws, since the catch below only records the error.
        setExecuted(true);
        
        Transaction trans = null;
        
        try {
            Schedule schedule = new Schedule();
            schedule.setAccountName(this.getAccountName());
            schedule.setWfGroup(this.getWorkflowGroupName());
            
            // name of schedule is same as transaction id with base name in front
            // if there is no base name, it is just same as transaction id.
            trans = wfSession.getTransaction();
            String transID = trans.getTransactionId();
            String baseName = this.scheduleName;
            
            // Example: scheduleName "Nightly" and transaction id T42 give the name "Nightly T42",
            // while a null or empty scheduleName gives just "T42".
            if(baseName == null || baseName.equals("")) {
                schedule.setName(transID);
            }
            else {
                schedule.setName(baseName + " " + transID);
            }
            
            String wfName = wfSession.getTransaction().getWorkflowName();
            // The schedule reruns the workflow of the current transaction, keyed by this item's
            // account and group.
            schedule.addWorkflow(new WorkflowKey(this.getAccountName(), this.getWorkflowGroupName(), wfName));
            
            // Starts from now and overrides only the fields that are configured. Example: a start
            // date and time 14:30 give that day at 14:30:00.000, while a start date alone keeps
            // the current hour, minute and second.
            Calendar nextRunTime = Calendar.getInstance();
            if (this.startDate != null) {
                nextRunTime.set(Calendar.YEAR, this.startDate.get(Calendar.YEAR));
                nextRunTime.set(nextRunTime.MONTH, this.startDate.get(Calendar.MONTH));
                nextRunTime.set(nextRunTime.DAY_OF_MONTH, this.startDate.get(Calendar.DAY_OF_MONTH));
                nextRunTime.getTimeInMillis();   // forces recomputation of the calendar fields
            }
            if (this.time != null) {
                nextRunTime.set(nextRunTime.HOUR_OF_DAY, this.time.get(Calendar.HOUR_OF_DAY));
                nextRunTime.set(nextRunTime.MINUTE, this.time.get(Calendar.MINUTE));
                nextRunTime.set(nextRunTime.SECOND, 0);
                nextRunTime.set(nextRunTime.MILLISECOND, 0);
                nextRunTime.getTimeInMillis();   // forces recomputation of the calendar fields
            }
            schedule.setNextRunTime(nextRunTime);
            BridgegatePersister bgp = BridgegatePersister.getInstance();
            // Any exception from building or persisting the schedule is caught below and appended
            // to the item's error message instead of stopping the workflow.
            bgp.createDynamicSchedule(schedule);
            
        } 
        catch (Exception e) {
            appendErrorMessage(e);
        }
        setComplete(true);
        return wfSession;
    }
    
    
    @Override
    public String getNameAndType() {
        return LocalizedText.getLocalizedString("LBL_SCHEDULE") + " " + this.getName();
    }
    
    
    @Override
    public void setAttribs(HashMap attribMap) {
        // A missing START_DATE or TIME key leaves that field as it was, while an unparsable value
        // clears it to null.
        this.scheduleName = (String)attribMap.get("SCHEDULE_NAME");
        
        SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy");
        String startDateStr = (String)attribMap.get("START_DATE");
        if (startDateStr != null) {
            try {
                this.startDate = Calendar.getInstance();
                this.startDate.setTime(formatDate.parse(startDateStr));
            }
            catch (ParseException ex) {
                this.startDate = null;
            }
        }
        
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
        String timeStr = (String)attribMap.get("TIME");
        if (timeStr != null) {
            try {
                this.time = Calendar.getInstance();
                // Parsing HH:mm yields a Calendar on the epoch date; only its hour and minute
                // matter to execute.
                this.time.setTime(formatTime.parse(timeStr));
            }
            catch (ParseException ex) {
                this.time = null;
            }
        }
 
        // The base class reads its own attributes from the same map after the schedule fields are
        // set.
        super.setAttribs(attribMap);
    }
    
    
    @Override
    public HashMap getTemplateAttribs() {
        HashMap attribMap = new HashMap();
        
        attribMap.put("NAME", this.getName());
        attribMap.put("CONCURRENT", (this.isConcurrent() ? "TRUE" : "FALSE"));
        attribMap.put("ACTION", this.getAction());
        attribMap.put("ID", this.getId());
        attribMap.put("VLOC", this.getVisualLocation());
        attribMap.put("VLINK", this.getVisualLink());
        if (this.scheduleName != null) {
            attribMap.put("SCHEDULE_NAME", this.scheduleName);
        }
        
        // Same patterns as setAttribs, so a template written here parses back to the same date and
        // time fields.
        SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
        
        if (this.startDate != null) {
            String startDateStr = formatDate.format(this.startDate.getTime());
            attribMap.put("START_DATE", startDateStr);
        }
        if (this.time != null) {
            String timeStr = formatTime.format(this.time.getTime());
            attribMap.put("TIME", timeStr);
        }
        
        // log detail setting
        String logWfItemDetail = isLogWfItemDetails()?"TRUE":"FALSE";
	    attribMap.put("LOG_WFITEM_DETAILS", logWfItemDetail);
        
        return attribMap;
    }
    
    
    @Override
    public ArrayList getSessionVarNames(String idIn) {
        // Always empty: this item exposes no session variables.
        ArrayList retList = new ArrayList();
        return retList;
    }
    
    
    @Override
    public Object clone() {
        ScheduleWorkflow newScheduleWfItem = new ScheduleWorkflow();
        // The template map keeps only the date part of startDate and the hour and minute of time,
        // so the fields are then copied directly, cloning each Calendar so the copy shares no
        // mutable state with this item.
        newScheduleWfItem.setAttribs((HashMap)getTemplateAttribs().clone());
        
        // copy members
        newScheduleWfItem.scheduleName = this.scheduleName;
        if (this.startDate != null) 
            newScheduleWfItem.startDate = (Calendar)this.startDate.clone();
        if (this.time != null) 
            newScheduleWfItem.time = (Calendar)this.time.clone();
        
        return newScheduleWfItem;
    }
    
    
    // getters/setters
    
    public String getScheduleName() {
        return scheduleName;
    }
    
    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }
    
    public Calendar getStartDate() {
        return startDate;
    }
    
    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }
    
    public Calendar getTime() {
        return time;
    }
    
    public void setTime(Calendar time) {
        this.time = time;
    }

    @Override
    public String getImagePath16() {
    	return ImageUtil.imgSchedule16;
    }
    
    @Override
    public String getImagePath24x16() {
    	return ImageUtil.imgSchedule24x16;
    }
    
    @Override
    public String getWithDescrImagePath16() {
    	return ImageUtil.imgScheduleWithDescr16;
    }
    
    @Override
    public String getImagePath32() {
    	return ImageUtil.imgSchedule32;
    }
}
