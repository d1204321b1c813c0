package com.norsalor.bridgegate.workflow;

import java.util.Date;

/**
 * One logged run of a workflow started by a schedule or a service: what ran, when, with which
 * status and transactions.
 */
public class ExecuteWorkflowLog implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private String accountName;
	private String wfGroup;
	private String wfName;
	private String status;
	private String transactionIds;
	/**
	 * getLogDate and setLogDate share the caller's Date object. Only getDateTimestamp hands out a
	 * copy, so changing that copy leaves the log unchanged.
	 */
	private Date logDate;

	public String getAccountName() { return accountName; }
	public void setAccountName(String s) { accountName = s; }
	public String getWFGroup() { return wfGroup; }
	public void setWFGroup(String s) { wfGroup = s; }
	public String getWFName() { return wfName; }
	public void setWFName(String s) { wfName = s; }
	public String getStatus() { return status; }
	public void setStatus(String s) { status = s; }
	public String getTransactionIds() { return transactionIds; }
	public void setTransactionIds(String s) { transactionIds = s; }
	public Date getLogDate() { return logDate; }
	public void setLogDate(Date d) { logDate = d; }

	/** the time of the run as a plain Date */
	public Date getDateTimestamp() { return logDate == null ? null : new Date(logDate.getTime()); }
}
