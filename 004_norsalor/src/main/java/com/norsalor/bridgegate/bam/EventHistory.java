package com.norsalor.bridgegate.bam;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Optional;

/**
 * Row of rule event history, with its rule settings and the linked transaction ids.
 */
public class EventHistory {
	private int id;
	private int rule_id;
	private int rule_group_id;
	private Timestamp eventTime;
	private String original_status;
	private String status;
	private String resolution_notes;
	private String resolved_by;
	private Timestamp resolved_timestamp;
	private int event_count;
	private String action;
	private String ruleDescription;
	private String ruleDetails;
	private String ruleIcon;
	private String ruleName;
	private String ruleSLAAlertInterval;
	private String ruleSLAWarnInterval;
	private String ruleType;
	private String ruleMonitorAccount;
	private String ruleMonitorWfGroup;
	private String ruleMonitorWorkflow;
	private String ruleEmail;
	private String rulePdc;
	private String as2_id;
	private String subject;
	private String cronExpr;
	private boolean recurrence;


	private ArrayList<String> transLinkIds = new ArrayList<String>(1);

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the rule_id
	 */
	public int getRule_id() {
		return rule_id;
	}

	/**
	 * @param rule_id the rule_id to set
	 */
	public void setRule_id(int rule_id) {
		this.rule_id = rule_id;
	}

	/**
	 * @return the eventTime
	 */
	public Timestamp getEventTime() {
		return eventTime;
	}

	/**
	 * @param eventTime the eventTime to set
	 */
	public void setEventTime(Timestamp eventTime) {
		this.eventTime = eventTime;
	}

	/**
	 * Stores the rule details. getDetails() returns "" instead of null.
	 */
	public void setDetails(String dt){
		ruleDetails = dt;
	}

	public String getDetails(){
		// Never returns null, so callers can use the result without a check.
		return Optional.ofNullable(ruleDetails).orElse("");
	}

	/**
	 * @return the original_status
	 */
	public String getOriginal_status() {
		return original_status;
	}

	/**
	 * @param original_status the original_status to set
	 */
	public void setOriginal_status(String original_status) {
		this.original_status = original_status;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @return the transaction ids, comma-separated
	 */
	public String getTransactionLinks() {
		StringBuilder sb = new StringBuilder();
		Iterator<String> itr = transLinkIds.iterator();

		while(itr.hasNext()){
			if(sb.length() > 0){
				sb.append(",");
			}

			sb.append(itr.next());
		}
		return sb.toString();
	}

	/**
	 * @param s the comma-separated transaction ids to set
	 */
	public void setTransactionLinks(String s) {

		// A null argument throws NullPointerException. "" yields one empty id, and trailing empty
		// pieces are dropped by split. Example: "a,b,," becomes [a, b].
		String[] sp = s.split(",");

		// The list is replaced, not appended to, so earlier ids are discarded.
		transLinkIds = new ArrayList<String>();

		for(int i = 0; i < sp.length; i++){
			transLinkIds.add(sp[i]);
		}
	}

	/**
	 * Returns the live list, so changes made by the caller affect this object.
	 */
	public ArrayList<String> getTransactionLinkArray(){
		return transLinkIds;
	}

	/**
	 * One link per id, each followed by a space. The id is inserted as given, both in the query
	 * string and in the link text.
	 */
	public String getTransactionLinkHTML(){
		StringBuilder transLink = new StringBuilder();

		if(transLinkIds != null) {
			Iterator<String> itr = transLinkIds.iterator();
			while(itr.hasNext()){
				String id = itr.next();
				transLink.append("<a href=\"");
				transLink.append("/bridgegate/ops/txn/dtl/view?TRANS_ID=");transLink.append(id);
				transLink.append("\">");transLink.append(id);transLink.append("</a> ");
			}
		}

		return transLink.toString();
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the resolution_notes
	 */
	public String getResolution_notes() {
		return resolution_notes;
	}

	/**
	 * @param resolution_notes the resolution_notes to set
	 */
	public void setResolution_notes(String resolution_notes) {
		this.resolution_notes = resolution_notes;
	}

	/**
	 * @return the resolved_by
	 */
	public String getResolved_by() {
		return resolved_by;
	}

	/**
	 * @param resolved_by the resolved_by to set
	 */
	public void setResolved_by(String resolved_by) {
		this.resolved_by = resolved_by;
	}

	/**
	 * @return the resolved_timestamp
	 */
	public Timestamp getResolved_timestamp() {
		return resolved_timestamp;
	}

	/**
	 * @param resolved_timestamp the resolved_timestamp to set
	 */
	public void setResolved_timestamp(Timestamp resolved_timestamp) {
		this.resolved_timestamp = resolved_timestamp;
	}

	public int getRule_group_id() {
		return rule_group_id;
	}

	public void setRule_group_id(int rule_group_id) {
		this.rule_group_id = rule_group_id;
	}


	public int getEvent_count() {
		return event_count;
	}

	/**
	 * @param event_count the event_count to set
	 */
	public void setEvent_count(int event_count) {
		this.event_count = event_count;
	}

	public String getAction() {
		return action;
	}

	public String getRuleDescription() {
		// The links are appended after a "<br>" only when at least one id exists. A null
		// description becomes the text "null" in that case.
		if(transLinkIds != null && transLinkIds.size() > 0){
			return ruleDescription + "<br>" + getTransactionLinkHTML();
		}else{
			return ruleDescription;
		}
	}

	public String getRuleEmail() {
		return ruleEmail;
	}

	public String getRuleIcon() {
		return ruleIcon;
	}

	public String getRuleName() {
		return ruleName;
	}

	public String getRulePdc() {
		return rulePdc;
	}

	public String getRuleSLAAlertInterval() {
		return ruleSLAAlertInterval;
	}

	public String getRuleSLAWarnInterval() {
		return ruleSLAWarnInterval;
	}

	public String getRuleType() {
		return ruleType;
	}

	public String getRuleMonitorAccount() {
		return ruleMonitorAccount;
	}

	public String getRuleMonitorWfGroup() {
		return ruleMonitorWfGroup;
	}

	public String getRuleMonitorWorkflow() {
		return ruleMonitorWorkflow;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * @param ruleDescription the ruleDescription to set
	 */
	public void setRuleDescription(String ruleDescription) {
		this.ruleDescription = ruleDescription;
	}

	/**
	 * @param ruleEmail the ruleEmail to set
	 */
	public void setRuleEmail(String ruleEmail) {
		this.ruleEmail = ruleEmail;
	}

	/**
	 * @param ruleIcon the ruleIcon to set
	 */
	public void setRuleIcon(String ruleIcon) {
		this.ruleIcon = ruleIcon;
	}

	/**
	 * @param ruleName the ruleName to set
	 */
	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	/**
	 * @param rulePdc the rulePdc to set
	 */
	public void setRulePdc(String rulePdc) {
		this.rulePdc = rulePdc;
	}

	/**
	 * @param ruleSLAAlertInterval the ruleSLAAlertInterval to set
	 */
	public void setRuleSLAAlertInterval(String ruleSLAAlertInterval) {
		this.ruleSLAAlertInterval = ruleSLAAlertInterval;
	}

	/**
	 * @param ruleSLAWarnInterval the ruleSLAWarnInterval to set
	 */
	public void setRuleSLAWarnInterval(String ruleSLAWarnInterval) {
		this.ruleSLAWarnInterval = ruleSLAWarnInterval;
	}

	/**
	 * @param ruleType the ruleType to set
	 */
	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	/**
	 * @param ruleMonitorAccount the ruleMonitorAccount to set
	 */
	public void setRuleMonitorAccount(String ruleMonitorAccount) {
		this.ruleMonitorAccount = ruleMonitorAccount;
	}

	/**
	 * @param ruleMonitorWfGroup the ruleMonitorWfGroup to set
	 */
	public void setRuleMonitorWfGroup(String ruleMonitorWfGroup) {
		this.ruleMonitorWfGroup = ruleMonitorWfGroup;
	}

	/**
	 * @param ruleMonitorWorkflow the ruleMonitorWorkflow to set
	 */
	public void setRuleMonitorWorkflow(String ruleMonitorWorkflow) {
		this.ruleMonitorWorkflow = ruleMonitorWorkflow;
	}

	/**
	 * @return the as2_id
	 */
	public String getAs2_id() {
		return as2_id;
	}

	/**
	 * @param as2_id the as2_id to set
	 */
	public void setAs2_id(String as2_id) {
		this.as2_id = as2_id;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the cronExpr
	 */
	public String getCronExpr() {
		return cronExpr;
	}

	/**
	 * @param cronExpr the cronExpr to set
	 */
	public void setCronExpr(String cronExpr) {
		this.cronExpr = cronExpr;
	}

	public boolean isRecurrence() {
		return recurrence;
	}

	public void setRecurrence(boolean recurrence) {
		this.recurrence = recurrence;
	}

}
