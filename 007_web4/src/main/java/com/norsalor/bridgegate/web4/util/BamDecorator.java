/*
 * Supplies the per-row cell values for displaytag tables of BAM event history, BAM rules and
 * connection statistics, as a TableDecorator whose getters the table calls once per row. Each
 * getter group casts getCurrentRowObject() to EventHistory, Rule or ConnectionStats, so a table
 * must only use the getters that match its row type. init must run before any row is rendered,
 * because it captures the request, the session locale and the session user that the icon, link and
 * label code reads. Text fields are HTML-escaped, and detail links pack a row's fields into a
 * properties string that is percent-doubled and URL-encoded into a popup call. Workflow BAM status
 * is looked up through WorkFlowTemplateMaintenance.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.bam.ConnectionStats;
import com.norsalor.bridgegate.bam.EventHistory;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.ImageUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.context.i18n.LocaleContextHolder;

public class BamDecorator extends TableDecorator {
	/**
	 * Set only in init; the icon getters read its context path and the rule action links pass it
	 * to QueryCrypt.encrypt, so it must be set before those getters run.
	 */
	private HttpServletRequest request;
	/**
	 * Starts as the JVM default and is replaced in init by the session locale. It supplies the
	 * language and country popup parameters and most labels, but some labels and number formats
	 * use LocaleContextHolder's locale instead.
	 */
	private Locale currentLocale = Locale.getDefault();
	/**
	 * One instance per decorator, used only by getWorkflowLogAdapterDetailsForBAM to load a
	 * workflow definition for each key checked.
	 */
	private WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
	/**
	 * Filled from the session in init. When it stays null, getBamRuleActions leaves bamViewOnly
	 * false and shows the edit links.
	 */
	private User _user = null;
	public BamDecorator() {
    }
    
    /**
     * Builds a 30x30 img tag for the event's rule icon, or returns an empty string when there is
     * no row or no icon. The src is the context path plus "/images" plus the path mapped by
     * getIconImagePath; for example, context "/app" and icon "error" give "/app/images" followed
     * by ImageUtil.BAM_ICON_ERROR.
     */
    public String getBamEventHistoryIcon(){
        String retVal = "";
        
        String icon = (getCurrentRowObject() !=null && ((EventHistory)getCurrentRowObject()).getRuleIcon() != null) ? ((EventHistory)getCurrentRowObject()).getRuleIcon() : null ;
        if(icon != null) {
            String imgPath = request.getContextPath() + "/images" + BamDecorator.getIconImagePath(icon);
            retVal = "<img height=\"30px\" width=\"30px\" src=\"" + imgPath + "\" border=0/>";
        }
        return retVal;
    }
    
    /**
     * Returns the raw icon key with no markup, or an empty string when there is no row or icon,
     * unlike getBamEventHistoryIcon.
     */
    public String getBamEventHistoryIconStr() {
        String retVal = "";
        retVal = (getCurrentRowObject() !=null && ((EventHistory)getCurrentRowObject()).getRuleIcon() != null) ? ((EventHistory)getCurrentRowObject()).getRuleIcon() : "" ;
        return retVal;
    }
    
    /**
     * Uses the event time's own toString, so the result does not follow the session locale, unlike
     * getConnStatsLastRcvTime.
     */
    public String getBamEventHistoryEventTime(){
        return (getCurrentRowObject() !=null && ((EventHistory)getCurrentRowObject()).getEventTime() != null) ? ((EventHistory)getCurrentRowObject()).getEventTime().toString() : "";
    }
    
    /**
     * Status is returned as stored, without passing through escapeHtml.
     */
    public String getBamEventHistoryEventStatus(){
        return (getCurrentRowObject() !=null && ((EventHistory)getCurrentRowObject()).getStatus() != null) ? ((EventHistory)getCurrentRowObject()).getStatus() : "";
    }
    
    /**
     * Description, subject and AS2 id pass through escapeHtml because they are written into the
     * table's HTML.
     */
    public String getBamEventHistoryDescription(){
        return (getCurrentRowObject() !=null && ((EventHistory)getCurrentRowObject()).getRuleDescription() != null) ? escapeHtml(((EventHistory)getCurrentRowObject()).getRuleDescription()) : "";
    }
    
    public String getBamEventHistorySubject() {
        return (getCurrentRowObject() !=null && ((EventHistory)getCurrentRowObject()).getSubject() != null) ? escapeHtml(((EventHistory)getCurrentRowObject()).getSubject()) : "";
    }
    
    public String getBamEventHistoryAs2id() {
        return (getCurrentRowObject() !=null && ((EventHistory)getCurrentRowObject()).getAs2_id() != null) ? escapeHtml(((EventHistory)getCurrentRowObject()).getAs2_id()) : "";
    }
    
    /**
     * Replaces the five HTML-significant characters with entities and copies every other character
     * unchanged; for example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". It reads s.length()
     * at once, so every caller checks for null before calling it.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Joins the escaped rule name, a space and the details link from getEventHistoryDetails. A
     * Throwable is printed and whatever was appended before it is returned, so the name can appear
     * without its link.
     */
    public String getBamEventHistoryName(){
    	StringBuffer retVal = new StringBuffer();
        try
        {
        	retVal.append((getCurrentRowObject() !=null && ((EventHistory)getCurrentRowObject()).getRuleName() != null) ? escapeHtml(((EventHistory)getCurrentRowObject()).getRuleName()) : ""); 
        	retVal.append(" ");
        	retVal.append(getEventHistoryDetails());
    	}
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        
        return retVal.toString();
    }
    
    /**
     * Returns the escaped monitored workflow group; any Throwable is printed and an empty string
     * results.
     */
    public String getBamEventHistoryGroup(){
    	StringBuffer retVal = new StringBuffer();
    	try
    	{
        	retVal.append((getCurrentRowObject() !=null && ((EventHistory)getCurrentRowObject()).getRuleMonitorWfGroup() != null) ? escapeHtml(((EventHistory)getCurrentRowObject()).getRuleMonitorWfGroup()) : ""); 
    	}
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        
        return retVal.toString();
    }
    
    /**
     * Same pattern as getBamEventHistoryGroup, for the monitored workflow name.
     */
    public String getBamEventHistoryWorkflow(){
    	StringBuffer retVal = new StringBuffer();
    	try
    	{
    		retVal.append((getCurrentRowObject() !=null && ((EventHistory)getCurrentRowObject()).getRuleMonitorWorkflow() != null) ? escapeHtml(((EventHistory)getCurrentRowObject()).getRuleMonitorWorkflow()) : "");
    	}
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        
        return retVal.toString();
    }
    
    /**
     * The row is cast without a null check, so a missing row throws inside the try and yields an
     * empty string. A null status is not equal to "RESOLVED", so such rows still get the resolve
     * link.
     */
    public String getBamEventHistoryActions() {
        StringBuffer retVal = new StringBuffer();
        try
        {
            EventHistory currentEventHistory = (EventHistory)getCurrentRowObject();
            
            // Only display resolve link if not resolved
            if(!"RESOLVED".equalsIgnoreCase(currentEventHistory.getStatus())){
                 retVal.append("<a id=\"bameventresolve\" style=\"font-size:10px; text-align:left; whitespace:nowrap; font-family: Verdana, Arial, Helvetica, sans-serif;\" ");
                 // paramString packs the event id, "~~", the language and "~" and the country; id
                 // 42 with en_US gives "paramString=42~~en~US".
                 retVal.append("onclick=\"popWindow('fragments/popup_bameventresolve.jsp','paramString=" + currentEventHistory.getId());
                 retVal.append("~~" + currentLocale.getLanguage() + "~" + currentLocale.getCountry()+ "','bameventresolve','");
                 // These three labels use LocaleContextHolder's locale, not the session locale
                 // read in init.
                 retVal.append(LocalizedText.getLocalizedString("BAM_RESOLVE",LocaleContextHolder.getLocale()));
                 retVal.append("')\" href=\"javascript://nop/\" class=\"bameventresolve\" title=\""+LocalizedText.getLocalizedString("BAM_RESOLVE_ALT",LocaleContextHolder.getLocale())+"\" >");
                 retVal.append("["+LocalizedText.getLocalizedString("RESOLVE",LocaleContextHolder.getLocale())+"]" + " ");
                 retVal.append("</a>");
            }
               
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        return retVal.toString();
    }
    
    /**
     * Collects the event's fields into Properties, formats them as one string and builds a [DET]
     * popup link carrying it as the value parameter. String.valueOf turns null fields into the
     * text "null". If any step throws, including a null details value at the length check, the
     * buffer is replaced and an empty string is returned, so no half-built link is written.
     */
    public String getEventHistoryDetails()
	{
        StringBuffer detailsSb = new StringBuffer();
        String eventHistoryProperties = "";
        try{
            EventHistory currentEventHistory = (EventHistory)getCurrentRowObject();                
            Properties eventHistoryProps = new Properties();
            eventHistoryProps.put("EventHistory ID",String.valueOf(currentEventHistory.getId()));
            eventHistoryProps.put("EventHistory EventTime",String.valueOf(currentEventHistory.getEventTime()));
            eventHistoryProps.put("EventHistory Original Status",String.valueOf(currentEventHistory.getOriginal_status()));
            eventHistoryProps.put("EventHistory Resolved By",String.valueOf(currentEventHistory.getResolved_by()));
            eventHistoryProps.put("EventHistory Resolved Time",String.valueOf(currentEventHistory.getResolved_timestamp()));
            eventHistoryProps.put("EventHistory Resolution Notes",String.valueOf(currentEventHistory.getResolution_notes()));
            eventHistoryProps.put("EventHistory Status",String.valueOf(currentEventHistory.getStatus()));
            eventHistoryProps.put("EventHistory Action",String.valueOf(currentEventHistory.getAction()));
            eventHistoryProps.put("EventHistory Rule Description",String.valueOf(currentEventHistory.getRuleDescription()));
            eventHistoryProps.put("EventHistory Rule Subject",String.valueOf(currentEventHistory.getSubject()));
            eventHistoryProps.put("EventHistory Rule Email",String.valueOf(currentEventHistory.getRuleEmail()));
            eventHistoryProps.put("EventHistory Rule PDC",String.valueOf(currentEventHistory.getRulePdc()));
            eventHistoryProps.put("EventHistory Rule Icon",String.valueOf(currentEventHistory.getRuleIcon()));
            eventHistoryProps.put("EventHistory Rule Name",String.valueOf(currentEventHistory.getRuleName()));
            eventHistoryProps.put("EventHistory Rule SLA Alert Interval",String.valueOf(currentEventHistory.getRuleSLAAlertInterval()));
            eventHistoryProps.put("EventHistory Rule SLA Warn Interval",String.valueOf(currentEventHistory.getRuleSLAWarnInterval()));
            eventHistoryProps.put("EventHistory Rule Type",String.valueOf(currentEventHistory.getRuleType()));
            eventHistoryProps.put("EventHistory Rule Monitor Account",String.valueOf(currentEventHistory.getRuleMonitorAccount()));
            eventHistoryProps.put("EventHistory Rule Monitor WfGroup",String.valueOf(currentEventHistory.getRuleMonitorWfGroup()));
            eventHistoryProps.put("EventHistory Rule Monitor Workflow",String.valueOf(currentEventHistory.getRuleMonitorWorkflow()));
            eventHistoryProps.put("EventHistory Cron Expression",String.valueOf(currentEventHistory.getCronExpr()));
            eventHistoryProps.put("EventHistory Event Count",String.valueOf(currentEventHistory.getEvent_count()));
            
            // Details are added only when non-empty, with each '=' rewritten as "%3D" before the
            // whole string is encoded.
            if (currentEventHistory.getDetails().length() > 0)
            {
            	String detStr = currentEventHistory.getDetails();
            	detStr =detStr.replaceAll("=", "%3D");
                eventHistoryProps.put("EventHistory AS2 Message Details",detStr);
            }
            eventHistoryProperties = com.norsalor.bridgegate.util.TextUtil.formatPropertiesToString(eventHistoryProps);
            // convert all % to %25 and then URL-encode the result, so the values end up double encoded
            eventHistoryProperties = eventHistoryProperties.replaceAll("%", "%25");
            eventHistoryProperties = java.net.URLEncoder.encode(eventHistoryProperties,"UTF-8");
            // getViewIndex gives each row its own anchor id and popup window name, for example
            // "ruleProperties3" for row index 3.
            detailsSb.append("<a id=\"ruleProperties" + getViewIndex() + "\" onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp','field=ruleProperties&" + "localeLang=" + currentLocale.getLanguage() + "&localeCntry=" + currentLocale.getCountry());
            detailsSb.append("&value=" + LocalizedText.getLocalizedString("BAM_EVENTHISTORY_DETAILS", currentLocale) + "~" + eventHistoryProperties + "','ruleProperties" + getViewIndex() + "')\" href=\"javascript://nop/\" class=\"ruleProperties\">[" + LocalizedText.getLocalizedString("DET", currentLocale) + "]</a>");
        }
		catch (Exception ex)
		{
			detailsSb = new StringBuffer();
    	    Log.debug(this.getClass()," getDetails() error building details link for properties",ex);
		}
        return detailsSb.toString();
    }
    
    /**
     * Uses String.valueOf, so null details show as "null" rather than an empty string.
     */
    public String getBamDetails(){
    	return (getCurrentRowObject() !=null) ? String.valueOf(((Rule)getCurrentRowObject()).getDetails()) : "";
    }

    
    /**
     * Rule counterpart of getBamEventHistoryIcon, reading Rule.getIcon and building the same img
     * tag.
     */
    public String getBamRuleIcon(){
        String retVal = "";
        
        String icon = (getCurrentRowObject() !=null && ((Rule)getCurrentRowObject()).getIcon() != null) ? ((Rule)getCurrentRowObject()).getIcon() : null ;
        if(icon != null) {
            String imgPath = request.getContextPath() + "/images" + BamDecorator.getIconImagePath(icon);
            retVal = "<img height=\"30px\" width=\"30px\" src=\"" + imgPath + "\" border=0/>";
        }
        return retVal;
    }
    
    /**
     * Raw rule icon key, or an empty string when there is no row or icon.
     */
    public String getBamRuleIconStr() {
        String retVal = "";
        retVal = (getCurrentRowObject() !=null && ((Rule)getCurrentRowObject()).getIcon() != null) ? ((Rule)getCurrentRowObject()).getIcon() : "" ;
        return retVal;
    }
    
    /**
     * Name, description and subject are escaped; a missing row or a null value gives an empty
     * string.
     */
    public String getBamRuleName(){
        return (getCurrentRowObject() !=null && ((Rule)getCurrentRowObject()).getName() != null) ? escapeHtml(((Rule)getCurrentRowObject()).getName()) : "";
    }
   
    
    public String getBamRuleDescription(){
        return (getCurrentRowObject() !=null && ((Rule)getCurrentRowObject()).getDescription() != null) ? escapeHtml(((Rule)getCurrentRowObject()).getDescription()) : "";
    }
    
    public String getBamRuleSubject() {
        return (getCurrentRowObject() !=null && ((Rule)getCurrentRowObject()).getSubject() != null) ? escapeHtml(((Rule)getCurrentRowObject()).getSubject()) : "";
    }
    
    /**
     * String.valueOf of the rule id; an empty string only when there is no row.
     */
    public String getBamRuleId(){
        return (getCurrentRowObject() !=null) ? String.valueOf(((Rule)getCurrentRowObject()).getId()) : "";
    }
    
    /**
     * Returns the rule's list itself, and null rather than an empty list when there is no row.
     */
    public List<String> getBamRuleWfGroups(){
        return (getCurrentRowObject() !=null) ? ((Rule)getCurrentRowObject()).getWfGroups() : null;
    }
    
    /**
     * Returns the rule's workflow keys as stored, and null when there is no row.
     */
    public List<WorkflowKey> getBamRuleWorkflows(){
        return (getCurrentRowObject() !=null) ? ((Rule)getCurrentRowObject()).getWorkflows() : null;
    }

    
    /**
     * Builds an HTML table with one row per non-null workflow key, showing "account/group/name -"
     * and a BAM Enabled or Disabled cell. For the three AS2 rule types the || short-circuits, so
     * no workflow is loaded. No workflows gives an empty string. An exception, such as a null rule
     * type hitting equals, is logged at debug and the table built so far is returned.
     */
    public String getBamRuleWorkflowDisplayString(){
        StringBuffer retVal = new StringBuffer();
        
        try
        {
            Rule currentRule = (Rule)getCurrentRowObject();
            if(currentRule.getWorkflows()!= null && !currentRule.getWorkflows().isEmpty()){
                retVal.append("<table>");
                Iterator<WorkflowKey> itr = currentRule.getWorkflows().iterator();
                while(itr.hasNext()){
                    WorkflowKey key = itr.next();
                    if(key != null) {
                        retVal.append("<tr><td style=\"text-align: right\">");
                        // Key parts come from stored data, so the joined key is escaped before it
                        // goes into the cell.
                        retVal.append(escapeHtml(getKeyDisplayString(key)));
                        retVal.append(" -</td>");
                        
                         
                        // AS2 rule types always count as BAM enabled; otherwise check the workflow
                        if (currentRule.getRule_type().equals("BAM_AS2_UNKNOWN_PARTNERSHIP") || 
                        		currentRule.getRule_type().equals("BAM_AS2_RECEIVE_MESSAGE_ERRORS") || 
                        		currentRule.getRule_type().equals("BAM_AS2_SEND_MESSAGE_ERRORS") ||
                        		getWorkflowLogAdapterDetailsForBAM(key))
                        {
                        	retVal.append("<td style=\"text-align: left\">");
                        	retVal.append("BAM Enabled");
                        	retVal.append("</td>");
                        }
                        else
                        {
                        	retVal.append("<td style=\"text-align: left\">");
                        	retVal.append("BAM Disabled");
                        	retVal.append("</td></tr>");
                        }
                    }
                }
                retVal.append("</tr></table>");
            }
        }
        catch(Exception ex){
            Log.debug(this.getClass(),"",ex);
        }
        
        return retVal.toString();
    }
    
    /**
     * When a user is present and lacks BAM_RIGHTS, only the details link is produced. Otherwise it
     * writes Delete, then Disable for an "Active" status (case-insensitive) or Enable for any
     * other status including null, then Edit. Each query string goes through QueryCrypt.encrypt
     * with the request. For rule 7 with status Active, the second link encrypts
     * "operation=disableRule&rule=7".
     */
    public String getBamRuleActions() {
        StringBuffer retVal = new StringBuffer();
        try
        {
           	boolean bamViewOnly = false;
        	if (_user != null)
        	{
        		// User must have BAM Rights
        		bamViewOnly = !_user.hasRight("BAM_RIGHTS");
        	}

            // The cast has no null check; a missing row throws, is printed by the catch, and
            // whatever was appended so far is returned.
            Rule currentRule = (Rule)getCurrentRowObject();
            String action = "";
            String eparams = "";
            if (!bamViewOnly)
            {
	            retVal.append("<span style='white-space: nowrap;'>");
	            action = LocalizedText.getLocalizedString("DELETE", currentLocale);
	            eparams = "operation=deleteRule&rule=" + currentRule.getId();
	            retVal.append("<a href=\"/bridgegate/dashboard/bam/rules?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
	            retVal.append("</span>");
	            retVal.append("<span style='white-space: nowrap;'>");
	            	if ("Active".equalsIgnoreCase(currentRule.getStatus()))
	            	{
	            		retVal.append("<span style='white-space: nowrap;'>");
	            		action = LocalizedText.getLocalizedString("DISABLE", currentLocale);
	            		eparams = "operation=disableRule&rule=" + currentRule.getId();
	            		retVal.append("<a href=\"/bridgegate/dashboard/bam/rules?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
	            		retVal.append("</span>");
	            		retVal.append("<span style='white-space: nowrap;'>");
	            	}
	            	else
	            	{
	            		retVal.append("<span style='white-space: nowrap;'>");
	            		action = LocalizedText.getLocalizedString("ENABLE", currentLocale);
	            		eparams = "operation=enableRule&rule=" + currentRule.getId();
	            		retVal.append("<a href=\"/bridgegate/dashboard/bam/rules?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
	            		retVal.append("</span>");
	            		retVal.append("<span style='white-space: nowrap;'>");
		            	}
	            	 action = LocalizedText.getLocalizedString("EDIT", currentLocale);
	            	// The edit link goes to the separate /rules/edit path; for rule 7 it encrypts
	            	// "operation=modifyRule&rule=7&MODE=edit".
	            	eparams = "operation=modifyRule&rule=" + currentRule.getId() + "&" + "MODE" + "=edit";
	            	retVal.append("<a href=\"/bridgegate/dashboard/bam/rules/edit?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
	            retVal.append("</span>");
            }
        	// Appended for every user, including view-only users.
        	retVal.append(getRuleDetailsLink(currentRule));
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        return retVal.toString();
    }
    
    /**
     * Wraps getRuleDetails in the same popup anchor the event history uses, with id and window
     * name "ruleProperties" plus the view index. getRuleDetails returns "" on its own failures, so
     * the link can carry an empty value after the "~".
     */
    public String getRuleDetailsLink(Rule currentRule)
	{
        StringBuffer detailsSb = new StringBuffer();
        String ruleProperties = "";
        try{
            ruleProperties = getRuleDetails(currentRule);
            detailsSb.append("<a id=\"ruleProperties" + getViewIndex() + "\" onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp','field=ruleProperties&" + "localeLang=" + currentLocale.getLanguage() + "&localeCntry=" + currentLocale.getCountry() );
            detailsSb.append("&value=" + LocalizedText.getLocalizedString("BAM_RULE_DETAILS", currentLocale) + "~" + ruleProperties + "','ruleProperties" + getViewIndex() + "')\" href=\"javascript://nop/\" class=\"ruleProperties\">[" + LocalizedText.getLocalizedString("DET", currentLocale) + "]</a>");
        }
		catch (Exception ex)
		{
			detailsSb = new StringBuffer();
    	    Log.debug(this.getClass()," getRuleDetailsLink() error building details link for properties",ex);
		}
        return detailsSb.toString();
    }
    
    /**
     * Null string fields become "" here, while the event history details show "null". An empty
     * activation string is shown as the text "null". Alert_interval repeats getInterval as a
     * string. Workflow lines are built in an inner try, so a failure there only drops the
     * "Workflows" entry. An outer failure returns "".
     */
    public String getRuleDetails(Rule currentRule)
	{
        String ruleProperties = "";
        try{
                Properties ruleProps = new Properties();
                ruleProps.put("RULE NAME",String.valueOf(currentRule.getName()));
                ruleProps.put("RULE ID",String.valueOf(currentRule.getId()));
                ruleProps.put("RULE Description",currentRule.getDescription() != null ? currentRule.getDescription() : "");
                ruleProps.put("RULE Subject",currentRule.getSubject() != null ? currentRule.getSubject() : "");
                ruleProps.put("RULE Email",currentRule.getEmail() != null ? currentRule.getEmail() : "");
                ruleProps.put("RULE Email Warn",currentRule.getEmailwarn() != null ? currentRule.getEmailwarn() : "");
                ruleProps.put("RULE PDC",currentRule.getRule_pdc() != null ? currentRule.getRule_pdc() : "");
                ruleProps.put("RULE PDC Warn",currentRule.getRule_pdc_warn() != null ? currentRule.getRule_pdc_warn() : "");
                ruleProps.put("RULE Group_id",currentRule.getGroup_id());
                ruleProps.put("RULE Interval",currentRule.getInterval());
                ruleProps.put("RULE Type",currentRule.getRule_type() != null ? currentRule.getRule_type() : "");
                ruleProps.put("RULE Status",currentRule.getStatus() != null ? currentRule.getStatus() : "");
                ruleProps.put("RULE Alert_interval",currentRule.getInterval()+"");
                ruleProps.put("RULE Warn_interval",currentRule.getWarn_interval()+"");
                ruleProps.put("RULE Auto Resolve",(currentRule.isAutoResolve()?"True":"False"));
                ruleProps.put("RULE Activation Date/Time",  (currentRule.getActivationDateTimeStr().isEmpty()?"null":currentRule.getActivationDateTimeStr()));
                ruleProps.put("RULE AS2 ID",currentRule.getAs2_id() != null ? currentRule.getAs2_id() : "");
                ruleProps.put("RULE Advanced Activation",(currentRule.isRecurrence()?"True":"False"));
                ruleProps.put("RULE Cron Expression",currentRule.getCronExpr() != null ? currentRule.getCronExpr() : "");
                
                // get the WF details
                try
                {
                	StringBuffer sb = new StringBuffer();
                	sb.append(ruleProperties);
                	if (currentRule.getWorkflows()!= null && !currentRule.getWorkflows().isEmpty())
                    {
                        Iterator<WorkflowKey> itr = currentRule.getWorkflows().iterator();
                        
                        while(itr.hasNext()) 
                        {
                            WorkflowKey key = itr.next();
                            if(key != null)
                            {
                                // With key A/G/W this gives "A/G/W -    BAM Enabled" or "A/G/W -
                                // BAM Disabled", each followed by a newline.
                                sb.append(getKeyDisplayString(key) + " - ");
                                
                                // AS2 rule types always count as BAM enabled; otherwise check the workflow
                                if (    currentRule.getRule_type().equals("BAM_AS2_UNKNOWN_PARTNERSHIP") || 
                                		currentRule.getRule_type().equals("BAM_AS2_RECEIVE_MESSAGE_ERRORS") ||
                                		currentRule.getRule_type().equals("BAM_AS2_SEND_MESSAGE_ERRORS")   ||
    		                      			getWorkflowLogAdapterDetailsForBAM(key))
                                {
                               	 	sb.append( "   BAM Enabled");
                                }
                                else
                                {
                               	 	sb.append( " BAM Disabled");
                                }
                                sb.append("\n");
                            }
                        }
                    }
                	ruleProps.put("Workflows", sb.toString());
                }
                catch(Exception ex)
                {
                    Log.debug(this.getClass(),"",ex);
                }
                ruleProperties = com.norsalor.bridgegate.util.TextUtil.formatPropertiesToString(ruleProps);
                // convert all % to %25 and then URL-encode the result, so the values end up double encoded
                ruleProperties = ruleProperties.replaceAll("%", "%25");
                // Same percent doubling and URL encoding as the event history details, so the
                // popup receives the same encoding for both.
                ruleProperties = java.net.URLEncoder.encode(ruleProperties,"UTF-8");
        }
		catch (Exception ex)
		{
			ruleProperties = "";
    	    Log.debug(this.getClass()," getDetails() error building details properties",ex);
		}
        return ruleProperties;
    }
    
    /**
     * Maps the seven known icon keys to ImageUtil paths by exact, case-sensitive match. Any other
     * key, including null, falls back to the default icon, since "default".equals(null) is false.
     */
    public static String getIconImagePath(String icon){
    	if("default".equals(icon)){
    		return ImageUtil.BAM_ICON_DEFAULT;
    	}
    	else if("comm".equals(icon)){
    		return ImageUtil.BAM_ICON_COMMS;
    	}
    	else if("error".equals(icon)){
    		return ImageUtil.BAM_ICON_ERROR;
    	}
    	else if("broken-com".equals(icon)){
    		return ImageUtil.BAM_ICON_BROKEN_COMMS;
    	}
    	else if("processing".equals(icon)){
    		return ImageUtil.BAM_ICON_PROCESSING;
    	}
    	else if("time-compy".equals(icon)){
    		return ImageUtil.BAM_ICON_TIMECOMPLY;
    	}
    	else if("get-data".equals(icon)){
    		return ImageUtil.BAM_ICON_GETDATA;
    	}
    	
    	
    	return ImageUtil.BAM_ICON_DEFAULT;
    }
    
    @Override
    public void init(PageContext context, Object decorated, TableModel model)
    {
        // The superclass init comes first so the row and view-index methods work before the
        // request is read.
        super.init(context, decorated, model);
        this.request = (HttpServletRequest) context.getRequest();
        
        // Set lang/cntry locale
        SessionManager sm;
        // With no request, the default locale and a null user stay in place.
        if(request != null){
            sm = new SessionManager();
            if(sm != null) {
            	currentLocale = sm.getSessionLocale(request);
            	_user = (User) sm.getUser(request);
            }
        }
    }
    
    /**
     * Joins account, group and name with "/", so account A, group G and name W give "A/G/W"; a
     * null part appears as "null". The key itself must be non-null, and both callers skip null
     * keys.
     */
    public String getKeyDisplayString(WorkflowKey key)
    {
        String keyString = key.getAccountName() + "/" + key.getWorkflowGroup() + "/" + key.getWorkflowName();
        return keyString;
    }
    
    /**
     * Loads the workflow for the key and returns its log-adapter-details-for-BAM flag. A missing
     * workflow or any exception gives false, and the exception is logged at error level. This
     * method keeps no cache of its own, so each key is loaded again for every call from the
     * display string and the details builder.
     */
    public boolean getWorkflowLogAdapterDetailsForBAM(WorkflowKey key)
    {
        boolean bamEnabled = false;
        
        try
        {
        	Workflow masterWf = wftm.loadWfFromWfGroup(key.getAccountName(),key.getWorkflowGroup(),key.getWorkflowName());
        	if (masterWf != null)
        	{
        		bamEnabled = masterWf.isLogAdapterDetailsForBAM();
        	}
        }
        catch(Exception ex)
        {
            Log.error(this.getClass()," getWorkflowBAMEnabled() error getting BAM Enabled for workflow" + key,ex);
        }
        return bamEnabled;
    }
    
    /**
     * ConnectionStats counterpart of the rule icon getter, reading ConnectionStats.getIcon.
     */
    public String getConnStatsIcon(){
    	String retVal = "";
    	
    	String icon = (getCurrentRowObject() !=null && ((ConnectionStats)getCurrentRowObject()).getIcon() != null) ? ((ConnectionStats)getCurrentRowObject()).getIcon() : null ;
    	if(icon != null) {
    		String imgPath = request.getContextPath() + "/images" + BamDecorator.getIconImagePath(icon);
    		retVal = "<img height=\"30px\" width=\"30px\" src=\"" + imgPath + "\" border=0/>";
    	}
    	
		return retVal;
    }
    
    public String getConnStatsIconStr(){
    	String retVal = "";
    	
    	// Raw icon key, or an empty string when there is no row or icon.
    	retVal = (getCurrentRowObject() !=null && ((ConnectionStats)getCurrentRowObject()).getIcon() != null) ? ((ConnectionStats)getCurrentRowObject()).getIcon() : "" ;
    	return retVal;
    }
    
    /**
     * Only the associated names are escaped; status, status description and port are returned as
     * stored.
     */
    public String getConnStatsName(){
    	return (getCurrentRowObject() !=null && ((ConnectionStats)getCurrentRowObject()).getAssociatedNames() != null) ? escapeHtml(((ConnectionStats)getCurrentRowObject()).getAssociatedNames()) : "";
    }
    
    public String getConnStatsStatus(){
    	return (getCurrentRowObject() !=null && ((ConnectionStats)getCurrentRowObject()).getStatus() != null) ? ((ConnectionStats)getCurrentRowObject()).getStatus() : "";
    }
    
    public String getConnStatsStatusDescr(){
    	return (getCurrentRowObject() !=null && ((ConnectionStats)getCurrentRowObject()).getStatusDescr() != null) ? ((ConnectionStats)getCurrentRowObject()).getStatusDescr() : "";
    }
    
    public String getConnStatsPort(){
    	return (getCurrentRowObject() !=null && ((ConnectionStats)getCurrentRowObject()).getListeningPort() != null) ? ((ConnectionStats)getCurrentRowObject()).getListeningPort() : "";
    }
    
    /**
     * Writes a [DET] popup with the encoded connection details and a clear-stats link that calls
     * setActionAndSubmitForm with "CLEARSTATS" and the row's port key. The anchor id is
     * "ruleProperties" plus the view index, while the window name is "connectionStatsProperties"
     * plus the index. Any exception, such as a missing row, discards both links.
     */
    public String getConnStatsActions(){
    	StringBuffer connStatsActions = new StringBuffer();
    	String connectionStatsProperties = "";
    	try
    	{
    		String portKey = ((ConnectionStats)getCurrentRowObject()).getPortKey();

    		connectionStatsProperties = getConnStatsDetails((ConnectionStats)getCurrentRowObject());
    		
    		connStatsActions.append("<a id=\"ruleProperties" + getViewIndex() + "\" onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp','field=ruleProperties&" + "localeLang=" + currentLocale.getLanguage() + "&localeCntry=" + currentLocale.getCountry() );
    		connStatsActions.append("&value=" + LocalizedText.getLocalizedString("CONNECTION_STATS_DETAILS", currentLocale) + "~" + connectionStatsProperties + "','connectionStatsProperties" + getViewIndex() + "')\" href=\"javascript://nop/\" class=\"connectionStatsProperties\">[" + LocalizedText.getLocalizedString("DET", currentLocale) + "]&nbsp;&nbsp;&nbsp;</a>");
    		
    		connStatsActions.append("<a href=\"#\" onclick=\"javascript:return setActionAndSubmitForm('CLEARSTATS','" + portKey +"');\" title=\"" +LocalizedText.getLocalizedString("TOOLTIP_CLEAR_STATS", currentLocale)+"\" >[" + LocalizedText.getLocalizedString("LBL_CLEARSTATS", currentLocale) + "]&nbsp;&nbsp;&nbsp;</a>");
    	}
    	catch (Exception ex)
		{
    		connStatsActions = new StringBuffer();
    	    Log.debug(this.getClass()," getRuleDetailsLink() error building details link for properties",ex);
		}
    	return connStatsActions.toString();
    }
    
    /**
     * Zero or negative times, and a missing row, give an empty string; otherwise the millisecond
     * time is formatted in the session locale, and a null or empty result also leaves it empty.
     */
    public String getConnStatsLastRcvTime(){
    	String lastRcvdTimeStr = "";
    	long lastRcvdTime = (getCurrentRowObject() !=null) ? ((ConnectionStats)getCurrentRowObject()).getLastReceivedTime(): 0L;
    	if (lastRcvdTime > 0)
    	{
    		Date sd = new Date(lastRcvdTime);
    		java.lang.String stTime = DateUtil.formatDateTimeMS(sd,currentLocale);
            if((stTime != null) && (stTime.length() > 0)){
            	lastRcvdTimeStr = stTime;
            }
    	}
    	return lastRcvdTimeStr;
    }
    
    /**
     * Returns "0" when there is no row or formatting throws. The number uses LocaleContextHolder's
     * locale, not the session locale.
     */
    public String getConnStatsMsgCount(){
    	String connStatsMsgCount = "0";
    	try
    	{
    		if (getCurrentRowObject() !=null)
    		{
    			connStatsMsgCount = TextUtil.formatNumber(((ConnectionStats)getCurrentRowObject()).getMesssageCount(),LocaleContextHolder.getLocale());
    		}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return 	connStatsMsgCount;
    }
    
/**
 * Same as getConnStatsMsgCount, for the count over the last minute.
 */
public String getConnStatsMsgCountLastMinute(){
    	
    	String connStatsMsgCountLastMinute = "0";
    	try
    	{
    		if (getCurrentRowObject() !=null)
    		{
    			connStatsMsgCountLastMinute = TextUtil.formatNumber(((ConnectionStats)getCurrentRowObject()).getMessageCountLastMinute(),LocaleContextHolder.getLocale());
    		}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return connStatsMsgCountLastMinute;
    }
    
    /**
     * Formats the size only when signum is positive, so zero or negative sizes show "0"; an empty
     * formatted result and a null size (caught as an exception) also give "0".
     */
    public String getConnStatsDataRcvd(){
    	
    	String connStatsDataRcvd = "0";
    	try
    	{
    		if (getCurrentRowObject() !=null && ((ConnectionStats)getCurrentRowObject()).getDataSize().signum() > 0)
    		{
    			connStatsDataRcvd = TextUtil.formatSizeString(((ConnectionStats)getCurrentRowObject()).getDataSize(),false,LocaleContextHolder.getLocale());
    			if(connStatsDataRcvd.isEmpty()){
    				connStatsDataRcvd = "0";
    			}
    		}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return connStatsDataRcvd;
    }
    
    /**
     * Puts the adapter type, port, status, server, workflows, up-times, formatted counts and size
     * into Properties under CONN_MON_ keys, with client IP and port shown as "N/A" when null. The
     * event message is added only when it is non-empty. The result gets the same percent doubling
     * and URL encoding, and "" is returned on any failure, including a null argument.
     */
    public String getConnStatsDetails(ConnectionStats connectionStats){
    	 String connectionStatsProperties = "";
         try
         {
	        
	         Properties connectionStatsProps = new Properties();
	         connectionStatsProps.put("CONN_MON_CONNECTION_ADAPTER_TYPE",String.valueOf(connectionStats.getType()));
	         connectionStatsProps.put("CONN_MON_LISTENING_PORT",String.valueOf(connectionStats.getListeningPort()));
	         connectionStatsProps.put("CONN_MON_STATUS",String.valueOf(connectionStats.getStatus()));
	         connectionStatsProps.put("CONN_MON_STATUS_DESCRIPTION",String.valueOf(connectionStats.getStatusDescr()));
	         connectionStatsProps.put("CONN_MON_SERVER",String.valueOf(connectionStats.getServer()));
	         connectionStatsProps.put("CONN_MON_ASSOC_WORKFLOWS", String.valueOf(connectionStats.getAssociatedWorkflows()));
	         connectionStatsProps.put("CONN_MON_SERVER_UP_TIME",DateUtil.formatTimeString(connectionStats.getServerUpTime(),LocaleContextHolder.getLocale()));
	         connectionStatsProps.put("CONN_MON_CONNECTION_UP_TIME",DateUtil.formatTimeString(connectionStats.getConnectionUpTime(),LocaleContextHolder.getLocale()));
	         String connStatsDataRcvd = "0";
	         if (connectionStats.getDataSize().signum() > 0)
	         {
	        	 connStatsDataRcvd = TextUtil.formatSizeString(connectionStats.getDataSize(),false,LocaleContextHolder.getLocale());
	         }
	         connectionStatsProps.put("CONN_MON_DATA_RECEIVED",connStatsDataRcvd);
	         connectionStatsProps.put("CONN_MON_KEEPALIVE",String.valueOf(connectionStats.isConnectionKeepalive() ? "TRUE" : "FALSE"));
	         connectionStatsProps.put("CONN_MON_MESSAGE_COUNT",TextUtil.formatNumber(connectionStats.getMesssageCount(),LocaleContextHolder.getLocale()));
	         connectionStatsProps.put("CONN_MON_MESSAGE_COUNT_MINUTE",TextUtil.formatNumber(connectionStats.getMessageCountLastMinute(),LocaleContextHolder.getLocale()));
	         connectionStatsProps.put("CONN_MON_NUMBER_OF_CONNECTIONS",TextUtil.formatNumber(connectionStats.getConnectionCount(),LocaleContextHolder.getLocale()));
	         connectionStatsProps.put("CONN_MON_CLIENT_IP",String.valueOf(connectionStats.getClientIP() != null ? connectionStats.getClientIP() : "N/A"));
	         connectionStatsProps.put("CONN_MON_CLIENT_PORT",String.valueOf(connectionStats.getClientPort() != null ? connectionStats.getClientPort() : "N/A"));
	         connectionStatsProps.put("CONN_MON_ESTABLISHED_PORTS",String.valueOf(connectionStats.getEstablishedPorts()));
	         
	         if (connectionStats.getEventMessage() != null && !connectionStats.getEventMessage().isEmpty()){
	        	 connectionStatsProps.put("CONN_MON_EVENT_MESSAGE",String.valueOf(connectionStats.getEventMessage()));
	         }
	         
	         connectionStatsProperties = com.norsalor.bridgegate.util.TextUtil.formatPropertiesToString(connectionStatsProps);
	         // convert all % to %25 and then URL-encode the result, so the values end up double encoded
	         connectionStatsProperties = connectionStatsProperties.replaceAll("%", "%25");
	         connectionStatsProperties = java.net.URLEncoder.encode(connectionStatsProperties,"UTF-8");
                
         }
 		catch (Exception ex)
 		{
 			connectionStatsProperties = "";
     	    Log.debug(this.getClass()," getDetails() error building details properties",ex);
 		}
         return connectionStatsProperties;
    }
    
    /**
     * Cron expression is returned as stored, without escaping, or "" when there is no row or no
     * expression.
     */
    public String getBamRuleCron(){
    	return (getCurrentRowObject() !=null && ((Rule)getCurrentRowObject()).getCronExpr() != null) ? ((Rule)getCurrentRowObject()).getCronExpr() : "";
    }
    
	/**
	 * EventHistory counterpart of getBamRuleCron.
	 */
	public String getBamEventHistoryCron() {
		return (getCurrentRowObject() != null && ((EventHistory) getCurrentRowObject()).getCronExpr() != null) ? ((EventHistory) getCurrentRowObject()).getCronExpr() : "";
	}
}
