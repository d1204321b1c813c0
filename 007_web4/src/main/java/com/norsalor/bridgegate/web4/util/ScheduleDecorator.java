/*
 * Renders the cells of schedule and calendar tables as HTML, as a displaytag table decorator. The
 * init method runs first and captures the request, session locale, user id, permission string and
 * menu-action map from the page context. Each public getter then reads the current row object,
 * casting it to Schedule or ScheduleCalendar, and returns markup for one cell. Link-building
 * getters put their parameters in a query string that is encrypted with QueryCrypt.encrypt against
 * the captured request. getRunCriteria and getSysSchedRunCriteria build multi-line descriptions of
 * when a schedule runs, and getRunCriteria ends with getAssignedCal, which also records the row's
 * workflows and calendars in the two per-row maps.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

/**
 * A single decorator instance serves every row of a table, so the fields set in init are shared by
 * all row getters, and the two maps gather entries across rows.
 */
public class ScheduleDecorator extends TableDecorator
{
	// per-row workflow keys and calendar names, keyed by row number
	Map totwfkMap = new LinkedHashMap ();
	/**
	 * Same row-number keys as totwfkMap, but each value is the "~"-joined list of calendar names.
	 * getAssignedCal writes both maps and reads them back to build the popup value.
	 */
	Map totcalMap = new LinkedHashMap ();
	/**
	 * Set in init and passed to QueryCrypt.encrypt by every link builder, so init must run before
	 * any link getter is called.
	 */
	private HttpServletRequest request;
	/**
	 * Starts as the JVM default locale and is replaced in init by the session locale. It chooses
	 * the language of every localized label and date.
	 */
	private Locale currentLocale = Locale.getDefault();
	/**
	 * Holds the request context path once init runs, and prefixes the popup image URL in
	 * getAssignedCal.
	 */
	private String imagesRoot = "";
	private String currentAccountId = "";
	/**
	 * Copied from the request attribute "ID" in init and sent as the UID parameter in schedule
	 * links. It stays an empty string only when init sees no request.
	 */
	private String currentUserId = "";
	/**
	 * Filled from the page-context attribute MNU_ACTN_GROUP. getCalNameLink reads it directly, so
	 * that attribute must have been found in init before calendar name links are rendered.
	 */
	private Map actionsMap = null;
	/**
	 * Permission string from the page-context attribute "userperm". isDisabledSched and
	 * isDisabledCal compare it, ignoring case, to decide whether links get the disabled CSS class.
	 */
	private String userperm = "";
	
	/**
	 * Static, built once when the class loads and shared by every instance. It maps exact system
	 * schedule names to hover text, always fetched with Locale.US whatever the session locale is.
	 * getScheduleName looks names up case-sensitively, so a key must match the stored schedule
	 * name exactly.
	 */
	static Map<String, String> helpTextMap = null;
	static {
		helpTextMap = new HashMap<String, String>();
		helpTextMap.put("BAM Adapter History Purge",  LocalizedText.getLocalizedString("BAM_ADAPTER_HISTORY_PURGE_HOVER", Locale.US));
		 helpTextMap.put("BAM Event History Purge",  LocalizedText.getLocalizedString("BAM_EVENT_HISTORY_PURGE_HOVER", Locale.US));
		 helpTextMap.put("BridgeGate Connect History Purge",  LocalizedText.getLocalizedString("BRIDGEGATE_CONNECT_HISTORY_PURGE_HOVER", Locale.US));
		 helpTextMap.put("Cloud History Purge",  LocalizedText.getLocalizedString("CLOUD_HISTORY_PURGE_HOVER", Locale.US));
		 helpTextMap.put("Data Depot History Purge",  LocalizedText.getLocalizedString("DATA_DEPOT_HISTORY_PURGE_HOVER", Locale.US));
		 helpTextMap.put("Workflow Data Archive Retention",  LocalizedText.getLocalizedString("WORKFLOW_DATA_ARCHIVE_RETENTION_HOVER", Locale.US));
		helpTextMap.put("Database Backup Administrative Tables", LocalizedText.getLocalizedString("DATABASE_BACKUP_ADMINISTRATIVE_TABLES_HOVER", Locale.US));
		helpTextMap.put("Database Transaction History Purge", LocalizedText.getLocalizedString("DATABASE_TRANSACTION_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("User Interaction History Purge", LocalizedText.getLocalizedString("USER_INTERACTION_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("Server Stats History Purge" , LocalizedText.getLocalizedString("SERVER_STATS_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("Database Backup Transaction Tables" , LocalizedText.getLocalizedString("DATABASE_BACKUP_TRANSACTION_TABLES_HOVER", Locale.US));
		helpTextMap.put("Data History Purge" , LocalizedText.getLocalizedString("DATABASE_HISTORY_HOVER", Locale.US));
	}
	
	public ScheduleDecorator()
	{
		super();
	}
	
	/**
	 * Builds the action cell for a Schedule row: an Edit link, then either a Disable or an Enable
	 * link depending on the row's enabled flag. Every anchor gets the attribute from
	 * isDisabledSched. Edit is a plain href. The toggle submits through the page's
	 * formActionSubmit function on form 'schedform'.
	 */
	public String getAction()
	{
		// The schedule key is URL-encoded so that any "&" or "=" in it cannot split the parameter
		// list. The account name is inserted as is. The whole string is then encrypted, so only
		// ciphertext reaches the href.
		String eparams = "SCHED="+ encodeString(((Schedule)getCurrentRowObject()).getKeyString()) + "&" +
					     "AID" + "=" + ((Schedule)getCurrentRowObject()).getAccountName() + "&" +
					     "UID" + "=" + currentUserId;
		
		String retVal = "<a href=\"" + "/bridgegate/ops/schedadmin/sched/edit" + "?" + QueryCrypt.encrypt( request, eparams) + "\" " +isDisabledSched() + " >"+ LocalizedText.getLocalizedString("EDIT", currentLocale) + "</a>" + "&nbsp;&nbsp;" ;
		
		// The toggle is the opposite of the current state: an enabled row is offered MODE=DISABLE
		// and a disabled row MODE=ENABLE. Both target the same chngstat path.
		boolean enabled = ((Schedule)getCurrentRowObject()).getEnabled();
		
		if (enabled)
		{
			// disable option
			eparams = "SCHED="+ encodeString(((Schedule)getCurrentRowObject()).getKeyString()) + "&" +
				       "AID" + "=" + ((Schedule)getCurrentRowObject()).getAccountName() + "&" +
				       "UID" + "=" + currentUserId + "&"+
				       "MODE" +"=DISABLE";
				
			retVal = retVal + "<a href=\"#\" onclick=\"formActionSubmit('schedform','" + "/bridgegate/ops/schedadmin/sched/chngstat" + "?" + QueryCrypt.encrypt(request,eparams) + "');\" "+ isDisabledSched()+" >"  + LocalizedText.getLocalizedString("DISABLE", currentLocale) + "</a>";
		}
		else
		{
			// enable option
			 eparams = "SCHED="+ encodeString(((Schedule)getCurrentRowObject()).getKeyString()) + "&" +
				        "AID" + "=" + ((Schedule)getCurrentRowObject()).getAccountName() + "&" +
				        "UID" + "=" + currentUserId + "&"+
				        "MODE" +"=ENABLE";
			
			retVal = retVal + "<a href=\"#\" onclick=\"formActionSubmit('schedform','"+ "/bridgegate/ops/schedadmin/sched/chngstat" + "?" + QueryCrypt.encrypt(request,eparams) + "');\" "+isDisabledSched()+" >" + LocalizedText.getLocalizedString("ENABLE", currentLocale) + "</a>";
		}
		
		return retVal;
	}
	/**
	 * Restricts everyone except the admin and schedadmin permissions, ignoring case. For example
	 * "viewOnly" or the default empty string returns class="disabled", while "SchedAdmin" returns
	 * "". A null permission also returns "", because the null check must pass before any
	 * restriction applies.
	 */
	private String isDisabledSched()
	{
		if(userperm!= null && !"admin".equalsIgnoreCase(userperm) && !"schedadmin".equalsIgnoreCase(userperm)){
			return "class=\"disabled\"";
		}else {
			return "";
		}
		
	}
	/**
	 * Uses the reverse rule from isDisabledSched: only "viewOnly" and "modifyValue", ignoring
	 * case, get the disabled class. Every other value, including null and the empty default,
	 * returns "".
	 */
	private String isDisabledCal()
	{
		
		if(null != userperm && (userperm.equalsIgnoreCase("viewOnly") ||  userperm.equalsIgnoreCase("modifyValue") )){
			return "class=\"disabled\"";
		}else {
			return "";
		}
	}
	
	/**
	 * Edit link for a ScheduleCalendar row. CAL carries the URL-encoded calendar name and
	 * accountName the raw account name, both encrypted into the query string. The two non-breaking
	 * spaces sit inside the anchor text.
	 */
	public String getCalAction()
	{
		String eparams =  "CAL="+encodeString(((ScheduleCalendar)getCurrentRowObject()).getCalendarName()) + "&" +
			     "accountName" + "=" + ((ScheduleCalendar)getCurrentRowObject()).getAccountName();
		String retVal = "<a href=\"" + "/bridgegate/ops/schedadmin/cal/edit" + "?" + QueryCrypt.encrypt(request,eparams) + "\" >" + LocalizedText.getLocalizedString("EDIT", currentLocale) + "&nbsp;&nbsp;</a>";
		
		return retVal;
	}
	
	/**
	 * Escapes the description for HTML so that markup typed into a calendar description is shown
	 * as text.
	 */
	public String getCalDesc()
	{
		return StringEscapeUtils.escapeHtml(((ScheduleCalendar)getCurrentRowObject()).getDescription());
	}
	
	public String getCalName()
	{
		return StringEscapeUtils.escapeHtml(((ScheduleCalendar)getCurrentRowObject()).getCalendarName());
	}
	
	/**
	 * Returns an empty cell unless the action map has a non-null entry under "1_b_3_b". When it
	 * does, the cell is an edit link whose visible text is the HTML-escaped calendar name and
	 * whose query is built the same way as in getCalAction.
	 */
	public String getCalNameLink()
	{
		String retVal = "";
		String eparams = "CAL="+encodeString(((ScheduleCalendar)getCurrentRowObject()).getCalendarName()) + "&" +
			     "accountName" + "=" + ((ScheduleCalendar)getCurrentRowObject()).getAccountName();
		
		String retval1 = "1_b_3_b";
		if(actionsMap.get(retval1) != null)
			retVal = "<a href=\"" + "/bridgegate/ops/schedadmin/cal/edit" + "?" + QueryCrypt.encrypt(request,eparams)  + "\" >" + StringEscapeUtils.escapeHtml(((ScheduleCalendar)getCurrentRowObject()).getCalendarName()) + "</a>";
		
		return retVal;
	}
	

	/**
	 * Combines quantity and localized unit text, with the label key formed as "INTERVAL_" plus the
	 * unit. For example, unit "HOUR" with quantity 2 gives "2 " followed by the INTERVAL_HOUR
	 * text, while "ONCE" gives only the INTERVAL_ONCE text. A null unit gives an empty cell.
	 */
	public String getInterval()
	{
		String retVal = "";
		String intervalUnit =	((Schedule)getCurrentRowObject()).getIntervalUnit();
		String intervalQty = ((Schedule)getCurrentRowObject()).getIntervalQty()+"";
		if(intervalUnit!=null){
			if (!intervalUnit.equals("ONCE")){
				retVal =   intervalQty+" ";
			}
			retVal = retVal +LocalizedText.getLocalizedString("INTERVAL_" + intervalUnit, currentLocale);
		}
		
		return retVal;
	}
	
	/**
	 * Formats the last run time in the session locale and adds a bold "Executing" suffix while the
	 * schedule runs. A null last run time on an executing schedule gives just " -
	 * <b>Executing</b>". Any exception is printed, and whatever text was built before it is
	 * returned.
	 */
	public String getLastRunTime()
	{
		String retVal = "";
		Calendar aCal;
		try{
			aCal = ((Schedule)getCurrentRowObject()).getLastRunTime();
			if (aCal != null)
			{
				retVal = DateUtil.formatDateTime(aCal.getTime(), currentLocale);
			}
			
			if(((Schedule)getCurrentRowObject()).isExecuting()) {
				
				retVal += " - <b>" + "Executing" + "</b>";
			}
		}catch(Exception ex) {
			ex.printStackTrace();

		}
		
		return retVal;
	}
	
	/**
	 * Returns the schedule's remaining-count string, or "" when there is no current row.
	 * Exceptions are printed and also yield the value built so far.
	 */
	public String getRemainingCount() {

		String retVal = "";
		try {
			if (this != null && (Schedule)getCurrentRowObject() != null) {	
				retVal = ((Schedule)getCurrentRowObject()).getRemainingCount();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			
		}
		return retVal;
	
	}
	/**
	 * Get the next scheduled run time for this schedule.
	 * 
	* @return Returns the next run time formatted date time string.
	*/
	public String getNextRunTime()
	{
		String retVal = "";
		// This uses the schedule's range-aware next run time. A null result leaves the cell empty.
		Calendar aCal = ((Schedule)getCurrentRowObject()).getNextRunTimeBasedOnTimeRange();
		if (aCal != null)
		{
			retVal = DateUtil.formatDateTime(aCal.getTime(), currentLocale);
		}
		
		return retVal;
	}
	/**
	 * Return runAtTime string.
	 * 
	* @return runTime
	*/
	private String runAtTime(Schedule sched){
		// Formats only hours and minutes on a 24-hour clock, so a run time of 14:05 becomes " at
		// 14:05". A missing run time returns "", which lets callers append the result without
		// checking.
		if ( sched.getRunTime() != null)
			return " at " + DateUtil.formatDate(sched.getRunTime().getTime(), "HH:mm");
		else
			return "";
	}
	/**
	 * Get the Schedule Criteria for this schedule.
	 * 
	* @return Returns the Schedule Criteria.
	*/
	public String getRunCriteria()
	{
		StringBuffer sb = new StringBuffer();
		Schedule sched = (Schedule)getCurrentRowObject();
		
		// Writes both radio fields on the row's Schedule object from intervalUnitType before
		// anything reads them. Type 0 selects month1 and year1, the day-of-month forms. Any other
		// type selects month2 and year2, the week-based forms. The MONTH and YEAR sections below
		// branch on these values.
		if (sched.getIntervalUnitType() == 0)
			sched.setMonthRadio("month1");
		else
			sched.setMonthRadio("month2");
		if (sched.getIntervalUnitType() == 0)
			sched.setYearRadio("year1");
		else
			sched.setYearRadio("year2");
		
		// --- run dates
		sb.append("<b>" + LocalizedText.getLocalizedString("RUN_DATES", currentLocale) + ":</b>");  
		// A failure while formatting the run dates is swallowed. Text appended before the failure
		// stays in the buffer, and the line break after the block is still added.
		try{
		// Start date in the session locale, followed by the schedule time as HH:mm. The end date
		// follows with a "-" prefix, so an entry reads like "<start> 08:00-<end> 17:00".
		if (sched.getStartDate() != null)
		{
				if (sched.getStartDate().getTime() != null ){
					sb.append(DateUtil.formatDate(sched.getStartDate().getTime(), currentLocale));
				}
				if(sched.getTime()!=null ){
					sb.append(" ").append(DateUtil.formatDate(sched.getTime().getTime(), "HH:mm"));
				}
		}
		if (sched.getEndDate() != null)
		{
			if(sched.getEndDate().getTime()!=null)
				sb.append("-"+ DateUtil.formatDate(sched.getEndDate().getTime(), currentLocale));
			if(sched.getEndTime()!=null)
				sb.append(" ").append(DateUtil.formatDate(sched.getEndTime().getTime(), "HH:mm"));
		}
		}catch(Exception e)
		{
		}
		sb.append("<br/>");
		
		// --- recurrence
		sb.append("<b>" + LocalizedText.getLocalizedString("LBL_RECURRENCE", currentLocale) + ":</b>").append(LocalizedText.getLocalizedString("BTN_RUN_EVERY_DAY", currentLocale)+" ");


		// Each unit check below is an independent, case-insensitive and null-safe comparison, so
		// at most one block matches. A null or unrecognised unit leaves only the recurrence label
		// and its trailing space. Unit names here are localized with the one-argument
		// getLocalizedString, without currentLocale.
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "SECOND")){
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "MINUTE")){
		
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "HOUR")){
		
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		// DAY is the only one of the simple units that adds the run time. For example, quantity 1
		// with run time 06:30 appends "1 <day label> at 06:30".
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "DAY")){
			
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			sb.append(runAtTime(sched));
		}
		
		// Lists the included weekdays inside parentheses in Sunday-first order. Monday and
		// Wednesday, for example, give "( <Mon> <Wed>)" followed by the run time. With no days
		// included the parentheses are left empty.
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "WEEK")){
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			sb.append("(");
		if (sched.getIncludeDays(Calendar.SUNDAY ))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.MONDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.TUESDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.WEDNESDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.THURSDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.FRIDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.SATURDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
		sb.append(")");
		sb.append(runAtTime(sched));
		}
		
		// The MONTH text depends on the radio value set at the top. month1 shows either a day of
		// the month or a week-of-month weekday. month2 shows only the week-of-month weekday. Both
		// end with the interval quantity and unit, and then the run time.
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(),"MONTH")){
			if(sched.getMonthRadio().equals("month1")){
				// English ordinal suffixes: 1, 21 and 31 take "st", 2 and 22 take "nd", 3 and 23
				// take "rd", and every other positive day takes "th". So 22 becomes "22nd" and 12
				// becomes "12th".
				if(sched.getDayOfMonth()>0){
					if(sched.getDayOfMonth()==1){
						sb.append(sched.getDayOfMonth()+"st");	
					}else if(sched.getDayOfMonth()==2){
						sb.append(sched.getDayOfMonth()+"nd");
					}else if(sched.getDayOfMonth()==3){
						sb.append(sched.getDayOfMonth()+"rd");
					}else if(sched.getDayOfMonth()==21){
						sb.append(sched.getDayOfMonth()+"st");
					}else if(sched.getDayOfMonth()==22){
						sb.append(sched.getDayOfMonth()+"nd");
					}else if(sched.getDayOfMonth()==23){
						sb.append(sched.getDayOfMonth()+"rd");
					}else if(sched.getDayOfMonth()==31){
						sb.append(sched.getDayOfMonth()+"st");
					}
					else{
						sb.append(sched.getDayOfMonth()+"th");
					}
					sb.append(" at ");
					sb.append(sched.getRunTimeString());
				}
				else if(sched.getWeekOfMonth()>0 ){
				if(sched.getWeekOfMonth()==1 )
					sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
				
				if(sched.getWeekOfMonth()==2 )
					sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
				
				if(sched.getWeekOfMonth()==3 )
					sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
				
				if(sched.getWeekOfMonth()==4 )
					sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
				
				if(sched.getWeekOfMonth()==5 )
					sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
				
				if(sched.getDayOfWeek() == Calendar.SUNDAY  )
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.MONDAY )
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.TUESDAY)
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.WEDNESDAY)
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.THURSDAY)
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.FRIDAY )
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.SATURDAY)
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
				}
				sb.append(" ");
				sb.append(sched.getIntervalQty());
				sb.append(" ");
				sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			}else{
				if(sched.getWeekOfMonth()>0){
					if(sched.getWeekOfMonth()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					
					if(sched.getWeekOfMonth()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					
					if(sched.getWeekOfMonth()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					
					if(sched.getWeekOfMonth()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					
					if(sched.getWeekOfMonth()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					
					if(sched.getDayOfWeek() == Calendar.SUNDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.MONDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.TUESDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.WEDNESDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.THURSDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.FRIDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.SATURDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
					
					}
				sb.append(" ");
					sb.append(sched.getIntervalQty());
					sb.append(" ");
					sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			}
			sb.append(runAtTime(sched));

		}
		// For YEAR, month numbers are compared as 1 to 12, with 1 meaning January. The day of week
		// is still compared with the Calendar constants. In year1 with a day of month set, month 3
		// and day 15 give " <Mar> 15".
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "YEAR")){
			if(sched.getYearRadio().equals("year1")){
				if(sched.getDayOfMonth() > 0){
					if(sched.getMonthOfYear()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if(sched.getMonthOfYear()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if(sched.getMonthOfYear()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if(sched.getMonthOfYear()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if(sched.getMonthOfYear()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if(sched.getMonthOfYear()==6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if(sched.getMonthOfYear()==7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if(sched.getMonthOfYear()==8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if(sched.getMonthOfYear()==9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if(sched.getMonthOfYear()==10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if(sched.getMonthOfYear()==11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if(sched.getMonthOfYear()==12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));
					sb.append(" ").append (sched.getDayOfMonth());
				}else if(sched.getWeekOfMonth()>0){
					if(sched.getWeekOfMonth()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					
					if(sched.getWeekOfMonth()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					
					if(sched.getWeekOfMonth()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					
					if(sched.getWeekOfMonth()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					
					if(sched.getWeekOfMonth()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					
					if(sched.getDayOfWeek() == Calendar.SUNDAY )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.MONDAY )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.TUESDAY )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.WEDNESDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.THURSDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.FRIDAY )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.SATURDAY )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
					
					if(sched.getMonthOfYear()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if(sched.getMonthOfYear()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if(sched.getMonthOfYear()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if(sched.getMonthOfYear()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if(sched.getMonthOfYear()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if(sched.getMonthOfYear()==6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if(sched.getMonthOfYear()==7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if(sched.getMonthOfYear()==8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if(sched.getMonthOfYear()==9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if(sched.getMonthOfYear()==10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if(sched.getMonthOfYear()==11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if(sched.getMonthOfYear()==12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));

				}
			}else{
				// year2 uses only the week form. When no week of month is set, nothing but the run
				// time follows.
				if(sched.getWeekOfMonth()>0){
					if(sched.getWeekOfMonth()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					
					if(sched.getWeekOfMonth()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					
					if(sched.getWeekOfMonth()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					
					if(sched.getWeekOfMonth()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					
					if(sched.getWeekOfMonth()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					
					if(sched.getDayOfWeek() == Calendar.SUNDAY  )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.MONDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.TUESDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.WEDNESDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.THURSDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.FRIDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.SATURDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
					
					if(sched.getMonthOfYear()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if(sched.getMonthOfYear()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if(sched.getMonthOfYear()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if(sched.getMonthOfYear()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if(sched.getMonthOfYear()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if(sched.getMonthOfYear()==6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if(sched.getMonthOfYear()==7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if(sched.getMonthOfYear()==8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if(sched.getMonthOfYear()==9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if(sched.getMonthOfYear()==10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if(sched.getMonthOfYear()==11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if(sched.getMonthOfYear()==12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));
				
					}
			}
			sb.append(runAtTime(sched));

			}
		
		// ADVANCED prints the cron builder's seven fields in order, seconds, minutes, hours, day
		// of month, month, day of week and year, separated by single spaces.
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(),"ADVANCED")){
			sb.append(sched.getCronExprBuilder().getSeconds());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getMinutes());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getHours());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getDayOfMonth());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getMonth());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getDayOfWeek());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getYear());
		}
		
		//--- calendar
		
		sb.append(getAssignedCal());
		
		// The calendar section was added just before this by getAssignedCal, which also recorded
		// this row in totwfkMap and totcalMap.
		return sb.toString();
	}
	
	/*
	 *  Returns the single assigned calendar name, or an ellipsis link when several are assigned.
	 */
	public String getSchedCalendars()
	{
		String retVal = "";
		// The cast expects getCalendarNames to return an ArrayList or null. A null list or an
		// empty one leaves the cell empty.
		ArrayList<String> al = (ArrayList)((Schedule)getCurrentRowObject()).getCalendarNames();
		
		// Several calendars are collapsed into an ellipsis anchor with class schedCalendars. A
		// single calendar is shown as its escaped name.
		if (al != null && al.size() > 1)
			retVal = "<a href=\"javascript://nop/\" class=\"schedCalendars\">&hellip;</a>";
		else if (al != null && al.size() == 1)
			retVal = StringEscapeUtils.escapeHtml(al.get(0));

		return retVal;
	}

	/**
	 * Both branches below read the same name from the schedule key, so the enabled flag does not
	 * change the result.
	 */
	public String getScheduleName()
	{
		String retVal = "";
		StringBuilder retVal1 = new StringBuilder();
		boolean enabled = ((Schedule)getCurrentRowObject()).getEnabled();
		
		if (enabled)
		{
			retVal = ((Schedule)getCurrentRowObject()).getKey().getScheduleName();
		}
		else
		{
			retVal = ((Schedule)getCurrentRowObject()).getKey().getScheduleName();
		}
		
		// tool tips for system schedules
		
		if(null != helpTextMap.get(retVal)) {
			
			retVal1.append("<a href=\"javascript:void(0);\" class=\"tooltip\" >");
			retVal1.append(StringEscapeUtils.escapeHtml(retVal));
			retVal1.append("<span class=\"tooltiptext\">");
			retVal1.append(helpTextMap.get(retVal));
			retVal1.append("</span>");
			retVal1.append("</a>");
		 
			return retVal1.toString();

		}
		
		return StringEscapeUtils.escapeHtml(retVal);
	}
			
	/**
	 * Adds the css row class 'disabled' to rows which cointain disabled schedules.
	 * @return String
	 */
	public String addRowClass()
	{
		String retVal = "";
		// Rows that are not Schedule objects, such as calendar rows, return "". A disabled
		// schedule returns "disabled", and an enabled one returns null.
		if (getCurrentRowObject() instanceof com.norsalor.bridgegate.scheduler.Schedule)
		{
			retVal = (!((Schedule)getCurrentRowObject()).getEnabled())?"disabled":null; 
		}
		
		return retVal;
	}

	/**
	 * Gets a String indicating that a schedule is enabled or disabled.
	 * @return String
	 */
	public String getStatus()
	{
		// Wraps the localized enabled or disabled text in a span whose class, greenEnabled or
		// redDisabled, carries the colour.
		String retVal = "";
		
		boolean enabled = ((Schedule)getCurrentRowObject()).getEnabled();
		
		if (enabled)
		{
			retVal = "<span class=\"greenEnabled\">"+ LocalizedText.getLocalizedString("FRG_SCHED_ENABLED", currentLocale) + "</span>";
		}
		else
		{
			retVal = "<span class=\"redDisabled\">" + LocalizedText.getLocalizedString("FRG_SCHED_DISABLED", currentLocale) + "</span>";
		}
		return retVal;
	}
	
	/**
	 * Gets the Next schedule to run time for the schedule.
	 */
	public String getWillRunTime()
	{
		String retVal = "";
		// Formats the schedule's time field, the same value getRunCriteria prints after the start
		// date. A null value leaves the cell empty.
		Calendar aCal = ((Schedule)getCurrentRowObject()).getTime();
		if (aCal != null)
			retVal = DateUtil.formatDateTime(aCal.getTime(), currentLocale);
		
		return retVal;
	}
	/**
	 * Gets the Workflow Group for the schedule.
	 * 
	 * @return String
	 */
	public String getWorkflowGroup()
	{
		return StringEscapeUtils.escapeHtml(((Schedule)getCurrentRowObject()).getKey().getWorkflowGroup());
	}
	/**
	 * Gets the Workflow Name for the schedule.
	 * 
	 * @return String
	 */
	public String getWorkflowName()
	{
		String retVal = "";
		ArrayList<WorkflowKey> al = (ArrayList)((Schedule)getCurrentRowObject()).getWorkflows();
		// Only the first workflow is shown, so the schedule must have at least one workflow. Any
		// further workflows do not appear in this cell.
		retVal = StringEscapeUtils.escapeHtml(al.get(0).getWorkflowName());
		
		return retVal;
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel)
	{
		// super.init must run first because it stores the page context. getAssignedCal later reads
		// the row number through getPageContext.
		super.init(context, decorated, tableModel);
		request = (HttpServletRequest)context.getRequest();
		if (request != null)
		{
			// The locale comes from the session, so all labels and dates in the table follow the
			// user's session locale rather than the JVM default.
			SessionManager sm = new SessionManager();
			if (sm != null)
			{
				currentLocale = sm.getSessionLocale(request);
			}
			// The context path becomes the image root. For example, "/bridgegate" makes the popup
			// icon URL "/bridgegate/images/popup.gif".
			imagesRoot = request.getContextPath();
			currentAccountId = (String)request.getAttribute("AID");
			currentUserId = (String)request.getAttribute("ID");
		}
		if(context!= null){
			
			// findAttribute searches the page, request, session and application scopes in turn. An
			// absent "userperm" keeps the empty-string default, which isDisabledSched treats as
			// restricted.
			if(context.findAttribute("userperm")!= null) {
				userperm = (String) context.findAttribute("userperm");
			}
			// The map is wrapped with Collections.synchronizedMap. If the attribute is absent,
			// actionsMap keeps its null value.
			if(context.findAttribute("MNU_ACTN_GROUP")!= null)
				actionsMap = Collections.synchronizedMap((Map)context.findAttribute("MNU_ACTN_GROUP"));
		}
	}
	
	/**
	 * Encodes as application/x-www-form-urlencoded UTF-8, so "a b&c" becomes "a+b%26c". Any
	 * Throwable is swallowed and the input is returned unchanged; a null input makes encode throw
	 * and comes back as null.
	 */
	public String encodeString(String inVal)
	{
		String retVal = inVal;
		try {
			retVal = URLEncoder.encode(inVal, "UTF-8");
		} catch (Throwable t)  {}

		return retVal;
	}

	/*********************************************************************
	 *                SYSTEM SCHEDULES
	 */
	 
	public String getSysSchedAction()
	{
		String eparams = "SCHED="+ encodeString(((Schedule)getCurrentRowObject()).getKeyString()) + "&" +
					     "AID" + "=" + ((Schedule)getCurrentRowObject()).getAccountName() + "&" +
					     "UID" + "=" + currentUserId;
	
		
		String retVal = "<span style=\"white-space: nowrap;\"><a href=\"" + "/bridgegate/admin/servmgmt/sysscheds/edit" + "?" + QueryCrypt.encrypt( request, eparams) + "\" >"+ LocalizedText.getLocalizedString("EDIT", currentLocale) + "</a>" + "&nbsp;&nbsp;" ;
		
		boolean enabled = ((Schedule)getCurrentRowObject()).getEnabled();
		if (enabled)
		{
			eparams = "SCHED="+ encodeString(((Schedule)getCurrentRowObject()).getKeyString()) + "&" +
				      "AID" + "=" + ((Schedule)getCurrentRowObject()).getAccountName() + "&" +
				      "UID" + "=" + currentUserId + "&"+
				      "MODE" +"=DISABLE";

			retVal = retVal +"<a href=\"#\" onclick=\"changeStat('" + "/bridgegate/admin/servmgmt/sysscheds/chngstat" + "?" + QueryCrypt.encrypt(request,eparams) + "');\" >"  + LocalizedText.getLocalizedString("DISABLE", currentLocale) + "</a>";
		
		}
		else
		{
			 eparams = "SCHED="+ encodeString(((Schedule)getCurrentRowObject()).getKeyString()) + "&" +
				        "AID" + "=" + ((Schedule)getCurrentRowObject()).getAccountName() + "&" +
				        "UID" + "=" + currentUserId + "&"+
				        "MODE" +"=ENABLE";
			
			retVal = retVal + "<a href=\"#\" onclick=\"changeStat('"+ "/bridgegate/admin/servmgmt/sysscheds/chngstat" + "?" + QueryCrypt.encrypt(request,eparams) + "');\" >" + LocalizedText.getLocalizedString("ENABLE", currentLocale) + "</a>";
		}
		
		// The backup names are compared ignoring case here. getSysSchedRunCriteria compares the
		// same names case-sensitively.
		if("Database Backup Administrative Tables".equalsIgnoreCase(((Schedule)getCurrentRowObject()).getKey().getScheduleName()) || 
				"Database Backup Transaction Tables".equalsIgnoreCase(((Schedule)getCurrentRowObject()).getKey().getScheduleName()))
		{
			eparams = "SCHED="+ encodeString(((Schedule)getCurrentRowObject()).getKeyString()) + "&" +
				     "AID" + "=" + ((Schedule)getCurrentRowObject()).getAccountName() + "&" +
				     "UID" + "=" + currentUserId + "&"+
				     "MODE" +"=BACKUPNOW";

			// BACKUPNOW is sent with a plain href to the sysscheds list path, not to chngstat,
			// carrying the same encrypted SCHED, AID and UID parameters plus the mode.
			retVal = retVal + "&nbsp;&nbsp;<a href=\"" + "/bridgegate/admin/servmgmt/sysscheds" + "?" + QueryCrypt.encrypt(request,eparams) + "\" >" + LocalizedText.getLocalizedString("BACKUP_NOW", currentLocale) + "</a>" + "&nbsp;&nbsp;" ;
		
		}
		
		retVal = retVal +"</span>";
		
		return retVal;
	}
	/**
	 * Get the Schedule Criteria for this schedule.
	 * 
	* @return Returns the Schedule Criteria.
	*/
	public String getSysSchedRunCriteria()
	{
		StringBuffer sb = new StringBuffer();
		Schedule sched = (Schedule)getCurrentRowObject();
		
		if (sched.getIntervalUnitType() == 0)
			sched.setMonthRadio("month1");
		else
			sched.setMonthRadio("month2");
		if (sched.getIntervalUnitType() == 0)
			sched.setYearRadio("year1");
		else
			sched.setYearRadio("year2");
		
		// --- execute time
		sb.append("<b>" + LocalizedText.getLocalizedString("LBL_EXECUTE_TIME", currentLocale) + ":");  
		// Hourly and advanced schedules show "n/a" as the execute time. Other units use runAtTime,
		// which gives text like "at 02:00", or nothing when no run time is set.
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "HOUR")  || StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "ADVANCED")){
			sb.append("n/a");
		}else{
			sb.append(runAtTime(sched));
		}
		
		sb.append("<br/>");
		
		// --- retention settings
		if(!"Database Backup Transaction Tables".equals(sched.getKey().getScheduleName()))
			sb.append("<b>" + LocalizedText.getLocalizedString("LBL_RETENTION_DAYS", currentLocale) + ":").append(sched.getRetentionDays()).append("<br/>");
		
		// Minimum rows are shown for every system schedule except the two backup schedules,
		// Workflow Data Archive Retention and Data History Purge. These names must match exactly,
		// with case.
		if( !("Database Backup Administrative Tables".equals(sched.getKey().getScheduleName()) 
				||"Database Backup Transaction Tables".equals(sched.getKey().getScheduleName()) 
				||"Workflow Data Archive Retention".equals(sched.getKey().getScheduleName()) 
				|| "Data History Purge".equals(sched.getKey().getScheduleName())))
			sb.append("<b>" + LocalizedText.getLocalizedString("LBL_MIN_ROWS", currentLocale) + ":").append(sched.getMinRows()).append("<br/>");
		
		if("Database Backup Transaction Tables".equals(sched.getKey().getScheduleName())) {
			sb.append("<b>" + LocalizedText.getLocalizedString("ACTIVE_TRANSACTION_RETENTION_DAYS", currentLocale) + ":").append(sched.getActiveTransRetentionDays()).append("<br/>");
			sb.append("<b>" + LocalizedText.getLocalizedString("HISTORICAL_TRANSACTION_RETENTION_DAYS", currentLocale) + ":").append(sched.getHistoricalTransRetentionDays()).append("<br/>");
		}
		
		// The zip password itself is never written out. A non-empty password shows nine asterisks,
		// and a null or empty one shows nothing after the label.
		if("Database Backup Administrative Tables".equals(sched.getKey().getScheduleName()) || "Workflow Data Archive Retention".equals(sched.getKey().getScheduleName()) || "Database Backup Transaction Tables".equals(sched.getKey().getScheduleName())){
			sb.append("<b>" + LocalizedText.getLocalizedString("LBL_ZIP_PASSWORD", currentLocale) + ":").append(sched.getZipPassword() != null && !sched.getZipPassword().isEmpty() ? "*********" : "").append("<br/>");
		} 
		// --- recurrence
		sb.append("<b>" + LocalizedText.getLocalizedString("LBL_RECURRENCE", currentLocale) + ":</b>").append(LocalizedText.getLocalizedString("BTN_RUN_EVERY_DAY", currentLocale)+" ");


		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "SECOND")){
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "MINUTE")){
		
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "HOUR")){
		
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "DAY")){
			
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			sb.append(runAtTime(sched));
		}
		
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "WEEK")){
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			sb.append("(");
		if (sched.getIncludeDays(Calendar.SUNDAY ))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.MONDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.TUESDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.WEDNESDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.THURSDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.FRIDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
		if (sched.getIncludeDays(Calendar.SATURDAY))
			sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
		sb.append(")");
		sb.append(runAtTime(sched));
		}
		
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(),"MONTH")){
			if(sched.getMonthRadio().equals("month1")){
				if(sched.getDayOfMonth()>0){
					if(sched.getDayOfMonth()==1){
						sb.append(sched.getDayOfMonth()+"st");	
					}else if(sched.getDayOfMonth()==2){
						sb.append(sched.getDayOfMonth()+"nd");
					}else if(sched.getDayOfMonth()==3){
						sb.append(sched.getDayOfMonth()+"rd");
					}else if(sched.getDayOfMonth()==21){
						sb.append(sched.getDayOfMonth()+"st");
					}else if(sched.getDayOfMonth()==22){
						sb.append(sched.getDayOfMonth()+"nd");
					}else if(sched.getDayOfMonth()==23){
						sb.append(sched.getDayOfMonth()+"rd");
					}else if(sched.getDayOfMonth()==31){
						sb.append(sched.getDayOfMonth()+"st");
					}
					else{
						sb.append(sched.getDayOfMonth()+"th");
					}
					sb.append(" at ");
					sb.append(sched.getRunTimeString());
				}
				else if(sched.getWeekOfMonth()>0 ){
				if(sched.getWeekOfMonth()==1 )
					sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
				
				if(sched.getWeekOfMonth()==2 )
					sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
				
				if(sched.getWeekOfMonth()==3 )
					sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
				
				if(sched.getWeekOfMonth()==4 )
					sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
				
				if(sched.getWeekOfMonth()==5 )
					sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
				
				if(sched.getDayOfWeek() == Calendar.SUNDAY  )
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.MONDAY )
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.TUESDAY)
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.WEDNESDAY)
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.THURSDAY)
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.FRIDAY )
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
				
				if( sched.getDayOfWeek() == Calendar.SATURDAY)
					sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
				}
				sb.append(" ");
				sb.append(sched.getIntervalQty());
				sb.append(" ");
				sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			}else{
				if(sched.getWeekOfMonth()>0){
					if(sched.getWeekOfMonth()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					
					if(sched.getWeekOfMonth()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					
					if(sched.getWeekOfMonth()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					
					if(sched.getWeekOfMonth()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					
					if(sched.getWeekOfMonth()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					
					if(sched.getDayOfWeek() == Calendar.SUNDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.MONDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.TUESDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.WEDNESDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.THURSDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.FRIDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.SATURDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
					
					}
				sb.append(" ");
					sb.append(sched.getIntervalQty());
					sb.append(" ");
					sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			}
			sb.append(runAtTime(sched));

		}
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "YEAR")){
			if(sched.getYearRadio().equals("year1")){
				if(sched.getDayOfMonth() > 0){
					if(sched.getMonthOfYear()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if(sched.getMonthOfYear()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if(sched.getMonthOfYear()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if(sched.getMonthOfYear()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if(sched.getMonthOfYear()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if(sched.getMonthOfYear()==6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if(sched.getMonthOfYear()==7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if(sched.getMonthOfYear()==8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if(sched.getMonthOfYear()==9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if(sched.getMonthOfYear()==10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if(sched.getMonthOfYear()==11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if(sched.getMonthOfYear()==12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));
					sb.append(" ").append (sched.getDayOfMonth());
				}else if(sched.getWeekOfMonth()>0){
					if(sched.getWeekOfMonth()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					
					if(sched.getWeekOfMonth()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					
					if(sched.getWeekOfMonth()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					
					if(sched.getWeekOfMonth()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					
					if(sched.getWeekOfMonth()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					
					if(sched.getDayOfWeek() == Calendar.SUNDAY )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.MONDAY )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.TUESDAY )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.WEDNESDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.THURSDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.FRIDAY )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.SATURDAY )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
					
					if(sched.getMonthOfYear()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if(sched.getMonthOfYear()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if(sched.getMonthOfYear()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if(sched.getMonthOfYear()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if(sched.getMonthOfYear()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if(sched.getMonthOfYear()==6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if(sched.getMonthOfYear()==7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if(sched.getMonthOfYear()==8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if(sched.getMonthOfYear()==9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if(sched.getMonthOfYear()==10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if(sched.getMonthOfYear()==11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if(sched.getMonthOfYear()==12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));

				}
			}else{
				if(sched.getWeekOfMonth()>0){
					if(sched.getWeekOfMonth()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					
					if(sched.getWeekOfMonth()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					
					if(sched.getWeekOfMonth()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					
					if(sched.getWeekOfMonth()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					
					if(sched.getWeekOfMonth()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					
					if(sched.getDayOfWeek() == Calendar.SUNDAY  )
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.MONDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.TUESDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.WEDNESDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.THURSDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.FRIDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					
					if( sched.getDayOfWeek() == Calendar.SATURDAY)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
					
					if(sched.getMonthOfYear()==1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if(sched.getMonthOfYear()==2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if(sched.getMonthOfYear()==3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if(sched.getMonthOfYear()==4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if(sched.getMonthOfYear()==5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if(sched.getMonthOfYear()==6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if(sched.getMonthOfYear()==7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if(sched.getMonthOfYear()==8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if(sched.getMonthOfYear()==9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if(sched.getMonthOfYear()==10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if(sched.getMonthOfYear()==11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if(sched.getMonthOfYear()==12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));
				
					}
			}
			sb.append(runAtTime(sched));

			}
		
		
		if(StringUtils.equalsIgnoreCase(sched.getIntervalUnit(),"ADVANCED")){
			sb.append(sched.getCronExprBuilder().getSeconds());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getMinutes());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getHours());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getDayOfMonth());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getMonth());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getDayOfWeek());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getYear());
		}
		
		return sb.toString();
	}
	/**
	 * Builds the "calendars" part of getRunCriteria inside a nowrap span: "n/a" when there are
	 * none, the escaped name when there is one, and a popup icon when there are several. As a side
	 * effect it joins the row's workflow key strings and calendar names with "~" and stores them
	 * in totwfkMap and totcalMap under the current row number. An exception is printed and the
	 * partly built markup is returned.
	 */
	private String getAssignedCal()
	{
		StringBuffer sb = null;
		StringBuffer retSB = new StringBuffer();
		Integer rowCount = 0;
		try{
			
			retSB.append("<br/>");
			retSB.append("<span style=\"white-space:nowrap;display:inline-block;vertical-align:middle;\">");
			retSB.append("<b>"+LocalizedText.getLocalizedString("SCHED_CALENDARS", currentLocale)+":</b>&nbsp;");
			Schedule sched = (Schedule)getCurrentRowObject();
			List<String> a2 = sched.getCalendarNames();
			if(a2!= null && !a2.isEmpty())
			{
				sb = new StringBuffer();
				// The row number comes from the page attribute "parrow_rowNum". If it is missing
				// the key is null, which LinkedHashMap accepts, so such rows would overwrite a
				// single shared entry.
				rowCount = (Integer) getPageContext().getAttribute("parrow_rowNum");
				ArrayList<WorkflowKey> a1 = (ArrayList)sched.getWorkflows();
				// The workflow key strings are joined with "~". For example, keys k1 and k2 give
				// "k1~k2".
				for(int i=0;i<a1.size();i++)
				{
					if(i!=0)
					{
						sb.append("~");
					}
					sb.append(a1.get(i).getKeyString());
				}
				totwfkMap.put(rowCount,sb.toString());
				sb = new StringBuffer();
				for(int i=0;i<a2.size();i++)
				{
					if(i!=0)
					{
						sb.append("~");
					}
					sb.append(a2.get(i));
				}
				totcalMap.put(rowCount,sb.toString());
				// put returns the value previously mapped to the key, which the line before has
				// just set, so the result is the joined calendar list. Workflows k1,k2 with
				// calendars C1,C2 give "k1~k2CALENDAR_VALUEC1~C2".
				String finalValue = totwfkMap.get(rowCount)+"CALENDAR_VALUE"+totcalMap.put(rowCount,sb.toString());
				if(a2!= null  && (a2.size())>1)
				{
					// The value is escaped for JavaScript first and then for HTML, because it sits
					// in a JavaScript string inside an HTML attribute. The anchor id
					// calendarName<row> is passed to popWindowCntrd as well, along with the
					// session language and country for the popup page.
					retSB.append("<a id=\"calendarName"+rowCount+"\" onclick=\""+"popWindowCntrd('fragments/popup_itlists.jsp','field=adapterParms&localeLang="+currentLocale.getLanguage()+"&localeCntry="+currentLocale.getCountry()+"&value="+StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(finalValue))+"','calendarName"+rowCount+"')"+"\""+" href=\"javascript://nop/\" class=\"workflowName"+rowCount+"\""+"> <img src=\""+imagesRoot+"/images/popup.gif\" border=\"0\" style=\"display:inline-block;vertical-align:middle;\"></a>");
				}
				else if(a2!= null  && (a2.size())==1)
					retSB.append(StringEscapeUtils.escapeHtml(a2.get(0)));
			}
			else
			{
				// "n/a" is shown for a null or empty calendar list. In that case neither map
				// receives an entry for this row.
				retSB.append("n/a");
			}
			
			retSB.append("</span>");
			
		}
		
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retSB.toString();
	}
}
