package com.norsalor.bridgegate.web4.workflow.txn;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is used as a means to get parameter values from a
 * submitted search request.
 * 
 */
public class TxnSearchParams {

	/**
	 * Account name.
	 */
	private String accountName = null;
	/**
	 * Workflow group.
	 */
	private String wfGroup = null;
	/**
	 * Workflow name.
	 */
	private String wfName = null;
	/**
	 * Transaction status.
	 */
	private String[] transactionStatus = null;
	/**
	 * Start date object.
	 */
	private Date startDate = null;
	/**
	 * Start date string.
	 */
	private String startDateStr = null;
	/**
	 * Start time string.
	 */
	private String startTimeStr = null;
	/**
	 * End date object.
	 */
	private Date endDate = null;
	/**
	 * End date string.
	 */
	private String endDateStr = null;
	/**
	 * End time string.
	 */
	private String endTimeStr = null;
	/**
	 * 1st record in returned record set.
	 */
	private int lowerLimit = 0;
	/**
	 * Qty of records to return.
	 */
	private int qty = 50;
	/**
	 * Record size value.
	 */
	private int recSz = 0;
	/**
	 * Record size string.
	 */
	private String recSzStr = null;
	/**
	 * Record size type (KB, MB, GB).
	 */
	private String recSzType = "KB";	
	/**
	 * Flag indicating if less than the record size in size should
	 * be used.
	 */
	private boolean useLtRecSz = false;
	/**
	 * In-record indicator.
	 */
	private String inRecord = "IN";
	/**
	 * Elapsed time value.
	 */
	private int elapseTm = 0;
	/**
	 * Flag indicating if less than the elapsed time should
	 * be used.
	 */
	private boolean useLtElapseTm = false;
	/**
	 * Type of search being performed.
	 */
	private String searchType = "GROUP";
	/**
	 * Transactions array list.
	 */
	private ArrayList<Transaction> transactions = new ArrayList<Transaction>();
	/**
	 * Elapsed hours.
	 */
	private String elapseTmHr = null;
	/**
	 * Elapsed minutes.
	 */
	private String elapseTmMin = null;
	/**
	 * Elapsed seconds.
	 */
	private String elapseTmSec = null;
	/**
	 * Record size: less than flag.
	 */
	private String inRecLt = "GT";
	/**
	 * Elapsed time: less than flag.
	 */
	private String elapseTmLt = "GT";
	/**
	 * Transaction id.
	 */
	private String transactionId = null;
	/**
	 * Include sub-workflows flag.
	 */
	private boolean includeSubWorkflows = false;

	/**
	 * Transaction id range from.
	 */
	private String transactionIdRngFm = null;
	/**
	 * Transaction id range to.
	 */
	private String transactionIdRngTo = null;
	/**
	 * Advanced search flag.
	 */
	private boolean isAdvancedSearch = false;
	/**
	 * Workflow data account.
	 */
	private String wfAccountName = null;
	/**
	 * Workflow data depot.
	 */
	private String wfDataDepot = null;
	/**
	 * Workflow data field.
	 */
	private String wfDataField = null;
	/**
	 * Workflow search field.
	 */
	private String wfSrchField = null;
	/**
	 * Ip address.
	 */
	private String ipAddress = null;
	/**
	 * Status change.
	 */
	private String changeStatus = null;
	/**
	 * Transactions array for status change.
	 */
	private String[] transactionsForStatusChange = null;
	/**
	 * Status change type.
	 */
	private String statusChgType = null;
	/**
	 * Server load stats.
	 */
	private ArrayList<ServerLoadStats> serverStats = new ArrayList<ServerLoadStats>();
	/**
	 * Total records found  by class.
	 */
	private long totalRecordsFound = 0L;
	/**
	 * Data direction.
	 */
	private String dataDirection = null;
	/**
	 * Search (id) type.
	 */
	private String srchidType = null;
	/**
	 * Search (id).
	 */
	private String srchid = null;
	/**
	 * File name.
	 */
	private String filename = null;
	
	/**
	 * SQL like.
	 */
	private String sqlLike = null;
	
	/**
	 * Skip total count query flag.
	 */
	private boolean skipTotalCountQuery = true; //skip
	/**
	 * Retain search criteria values flag.
	 */
	private boolean retainValues = false;
	
	/**
	 * When true, initDateRange builds a rolling range ending now; otherwise it builds today from
	 * 00:00:00 to 23:59:59.
	 */
	boolean last24Hrs = false;
	
	/**
	 * Returns account name.
	 * @return account name.
	 */
	public String getAccountName(){
		
		// These calls are made for their side effect. When wfGroup holds "acct/grp",
		// getWfGroupSplit sets accountName to "acct" before it is read below.
		getWfGroupSplit();
		getWfNameSplit();
		
		return accountName != null ? accountName : "";  
	}
	
	/**
	 * Returns the new transaction status to set.
	 * @return new transaction status to set.
	 */
	public String getChangeStatus(){
		
		return changeStatus != null ? changeStatus : "";  
	}
	
	/**
	 * Returns the data direction.
	 * @return dataDirection 	data direction.
	 */
	public String getDataDirection() {
		
		return dataDirection;
	}
	
	/**
	 * Returns the search id type.
	 * @return srchidType 	search id type.
	 */
	public String getSrchidType() {
		
		return srchidType;
		
	}
	
	
	/**
	 * Returns file name.
	 * @return filename.
	 */
	public String getFilename() {
		
		return filename;
	}
	
	/**
	 * Returns the status change type.
	 * @return statusChgType status change type.
	 */
	public String getStatusChgType(){
		
		return statusChgType != null ? statusChgType : "";  
	}
	
	/**
	 * Returns the workflow group.
	 * @return wfGroup workflow group.
	 */
	public String getWfGroup(){
		
		return wfGroup != null ? wfGroup : "";  
	}
	
	/**
	 * Returns workflow group (split).
	 * @return wfGroupSplit workflow group (split).
	 */
	public String getWfGroupSplit() {
		
		String retVal = wfGroup != null ? wfGroup : "";
		// This splits on "/". For "acct/grp" it sets accountName to "acct" and returns "grp". With
		// no slash, the whole value is returned and accountName is left unchanged. Only the first
		// two parts are used, so "a/b/c" still returns "b".
		String[] theSplit = retVal.split("/");
		if ((theSplit != null) && (theSplit.length > 1)) {
			
			this.setAccountName(theSplit[0]);
			retVal = theSplit[1];
		}

		return retVal != null ? retVal : "";
	}
	
	/**
	 * Returns the workflow name.
	 * @return wfName workflow name.
	 */
	public String getWfName(){
		
		return wfName != null ? wfName : "";  
	}
	
	/**
	 * Returns the workflow name (split).
	 * @return wfName workflow name.
	 */
	public String getWfNameSplit() {

		String retVal = wfName != null ? wfName : "";
		// The name is taken from the third "/" part. For "acct/grp/flow" it returns "flow". Values
		// with fewer than three parts are returned whole.
		String[] theSplit = retVal.split("/");
		if ((theSplit != null) && (theSplit.length > 2)) {
			retVal = theSplit[2];
		}

		return retVal != null ? retVal : "";  
	}
	
	/**
	 * Returns transactions for status change.
	 * @return transactionsForStatusChange transactions for status change.
	 */
	public String[] getTransactionsForStatusChange(){
		
		return transactionsForStatusChange != null ? transactionsForStatusChange : null;  
	}
	
	/**
	 * Returns array of transaction statuses used in search.
	 * @return transactionStatus array of transaction statuses used in search.
	 */
	public String[] getTransactionStatus(){
		
		return transactionStatus != null ? transactionStatus : null;  		
	}

	/**
	 * Returns start date object.
	 * @return startDate start date.
	 */
	public Date getStartDate() {
		
		// The start date is rebuilt from startDateStr on every call, so any value stored with
		// setStartDate is replaced here. It becomes null when the string is empty.
		startDate = null;
		String stDateObj = null;
		
		if ((getStartDateStr() != null) && (getStartDateStr().length() > 0)) {
			
			// The string may carry a time after whitespace, such as "D 08:30", in which case
			// startTimeStr is overwritten with "08:30". Without whitespace, startTimeStr is
			// cleared. A "HH:mm" time gets ":00" appended, giving "08:30:00". A missing time means
			// midnight, "00:00:00".
			if (getStartDateStr().contains(" ")) {
				
				stDateObj = getStartDateStr().split("\\s+")[0];
				this.setStartTimeStr(getStartDateStr().split("\\s+")[1]);
				
			} else {
				
				stDateObj = getStartDateStr();
				this.setStartTimeStr("");
			}			
			
			startDate = GeneralUtil.parseDateyyyyMMdd(stDateObj, ((getStartTimeStr() != null) && (getStartTimeStr().length() > 0)) ? getStartTimeStr() + ":00" : "00:00:00");
		} 
		
		return startDate != null ? startDate : null;
	}

	/**
	 * Returns string form of start date.
	 * @return startDateStr string form of start date.
	 */
	public String getStartDateStr() {
		
		return startDateStr != null && startDateStr.length() > 0 ? startDateStr : "";
	}

	/**
	 * Returns start time string.
	 * @return startTimeStr start time string.
	 */
	public String getStartTimeStr() {
		
		return startTimeStr != null && startTimeStr.length() > 0 ? startTimeStr : "";
	}

	/**
	 * Returns end date object.
	 * @return endDate end date object.
	 */
	public Date getEndDate() {
		
		// This mirrors getStartDate, but the range end is made inclusive. "D 17:45" is parsed with
		// "17:45:59", and a date with no time is parsed with "23:59:59". Any stored endDate is
		// replaced on every call.
		endDate = null;
		String endDateObj = null;
		
		if ((getEndDateStr() != null) && (getEndDateStr().length() > 0)) {
			
			// A time part after whitespace overwrites endTimeStr. Without one, endTimeStr is
			// cleared.
			if (getEndDateStr().contains(" ")) {
				
				endDateObj = getEndDateStr().split("\\s+")[0];
				this.setEndTimeStr(getEndDateStr().split("\\s+")[1]);
			} else {
				
				endDateObj = getEndDateStr();
				this.setEndTimeStr("");
			}
			
			endDate = GeneralUtil.parseDateyyyyMMdd(endDateObj, ((getEndTimeStr() != null) && (getEndTimeStr().length() > 0)) ? getEndTimeStr() + ":59" : "23:59:59");
		}
		
		return endDate != null ? endDate : null;
	}

	/**
	 * Returns end date string.
	 * @return endDateStr end date string.
	 */
	public String getEndDateStr() {
		
		return endDateStr != null && endDateStr.length() > 0 ? endDateStr : "";
	}

	/**
	 * Returns end time string.
	 * @return endTimeStr end time string.
	 */
	public String getEndTimeStr() {
		
		return endTimeStr != null && endTimeStr.length() > 0 ? endTimeStr : "";
	}

	/**
	 * Returns lower limit value for results.
	 * @return lowerLimit lower limit value for results.
	 */
	public int getLowerLimit() {
		
		return lowerLimit;
	}
	
	/**
	 * Returns quantity records wanted for results.
	 * @return qty quantity records wanted for results.
	 */
	public int getQty() {
		
		return qty;
	}
	
	/**
	 * Returns record size.
	 * @return recSz record size.
	 */
	public int getRecSz() {
		
		return recSz;
	}

	/**
	 * Returns record size string.
	 * @return recSzStr record size string.
	 */
	public String getRecSzStr() {
		
		return recSzStr != null && recSzStr.length() > 0 ? recSzStr : "";
	}
	
	/**
	 * Returns true/false if less than record size is to be used.
	 * @return useLtRecSz true/false if less than record size
	 * is to be used.
	 */
	public boolean getUseLtRecSz() {
		
		return useLtRecSz;
	}
	
	/**
	 * Returns in(out) record flag.
	 * @return inRecord in(out) record flag.
	 */
	public String getInRecord() {
		
		return inRecord != null ? inRecord : "";
	}
	
	/**
	 * Returns elapsed time.
	 * @return elapseTm elapsed time.
	 */
	public int getElapseTm() {
		
		return elapseTm;
	}
	
	/**
	 * Returns the use-less-than-time value.
	 * @return useLtElapseTm use-less-than-time value.
	 */
	public boolean getUseLtElapseTm() {
		
		return useLtElapseTm;
	}
	
	/**
	 * Returns search type.
	 * @return searchType search type.
	 */
	public String getSearchType() {
		
		return searchType;
	}
	
	/**
	 * Returns server statistics.
	 * @return serverStats server statistics.
	 */
	public ArrayList<ServerLoadStats> getServerStats() {
		
		return serverStats;
	}
	
	/**
	 * Returns transactions ArrayList.
	 * @return transactions ArrayList.
	 */
	public ArrayList<Transaction> getTransactions() {
		
		return transactions;
	}
	
	/**
	 * Returns elapsed hours.
	 * @return elapsed hours.
	 */
	public String getElapseTmHr() {
		
		return elapseTmHr != null ? elapseTmHr : "";
	}
	
	/**
	 * Returns elapsed minutes.
	 * @return elapsed minutes.
	 */
	public String getElapseTmMin() {
		
		return elapseTmMin != null ? elapseTmMin : "";
	}
	
	/**
	 * Returns elapsed seconds.
	 * @return elapsed seconds.
	 */
	public String getElapseTmSec() {
		
		return elapseTmSec != null ? elapseTmSec : "";
	}
	
	/**
	 * Returns in-record less-than flag.
	 * @return inRecLt in-record less-than flag.
	 */
	public String getInRecLt() {
		
		return inRecLt != null ? inRecLt : "";
	}
	
	/**
	 * Returns elapsed time less-than flag.
	 * @return elapseTmLt elapsed time less-than flag.
	 */
	public String getElapseTmLt() {
		
		return elapseTmLt != null ? elapseTmLt : "";
	}
	
	/**
	 * Returns transaction id.
	 * @return transactionId transaction id.
	 */
	public String getTransactionId() {
		
		return transactionId != null ? transactionId : "";
	}
	
	/**
	 * Returns transaction id range from.
	 * @return transactionIdRngFm transaction id range from.
	 */
	public String getTransactionIdRngFm() {
		
		return transactionIdRngFm != null ? transactionIdRngFm : "";
	}
	
	/**
	 * Returns transaction id range to.
	 * @return transactionIdRngTo transaction id range to.
	 */
	public String getTransactionIdRngTo() {
		
		return transactionIdRngTo != null ? transactionIdRngTo : "";
	}
	
	/**
	 * Returns search criteria type for parameters (GROUP, BY, ID).
	 * @return retVal search criteria type for parameters (GROUP, BY, ID).
	 */
	public String getSearchTypeForParams(){
		
		// The result is also stored through setSearchType, so calling this method changes
		// getSearchType.
		String retVal = "GROUP";
		
		// A single id, or both ends of an id range, always makes this an ID search. One range end
		// on its own is not enough.
		if (((getTransactionId() != null) && (getTransactionId().length() > 0)) || ((getTransactionIdRngFm() != null) && (getTransactionIdRngFm().length() > 0) && (getTransactionIdRngTo() != null) && (getTransactionIdRngTo().length() > 0))) {
			
			retVal = "ID";
			setSearchType("ID");
		} else if ((((transactionId != null) && ((transactionId == null) || (transactionId.length() != 0))) || (((getWfNameSplit() == null) || (getWfNameSplit().length() <= 0) || "ALL".equals(getWfNameSplit())) && (startDate == null) && (recSz <= 0) && (elapseTm <= 0) && ((inRecLt == null) || (inRecLt.length() <= 0)) && ((elapseTmLt == null) || (elapseTmLt.length() <= 0)) && ((inRecord == null) || (inRecord.length() <= 0)) && ((transactionStatus == null) || (transactionStatus[0] == null) || (transactionStatus[0].length() <= 0)))) && ((transactionIdRngFm == null) || (transactionIdRngFm.length() == 0)) && ((transactionIdRngTo == null) || (transactionIdRngTo.length() == 0)) && ((wfDataDepot == null) || (wfDataDepot.length() <= 0) || (wfDataField == null) || (wfDataField.length() <= 0) || (wfSrchField == null) || (wfSrchField.length() <= 0))) {
			
			retVal = "GROUP";
			setSearchType("GROUP");
		} else {
			
			retVal = "BY";
			setSearchType("BY");
		}
		
		
		return retVal;		
	}
	
	/**
	 * Returns list of data connection types.
	 * @return list of data connection types.
	 */
	public static Map<String, String> getDataConnections(){
		
		// A new map is built on each call. Its keys ALL, IN and OUT are fixed, and the labels for
		// IN and OUT are localized.
		Map<String, String> dataConnections = new HashMap<String, String>(); 
		
		dataConnections.put("ALL", "ALL");
		dataConnections.put("IN", LocalizedText.getLocalizedString("DATA_SRC_CONN"));
		dataConnections.put("OUT", LocalizedText.getLocalizedString("DATA_DEST_CONN"));
		
		return dataConnections;		
	}
	
	/**
	 * Returns array of valid statuses for search/change
	 * @return array of valid statuses for search/change
	 */
	public String[] getStatuses(){
		
		// The order of this list is the order in which the statuses are returned.
		ArrayList<String> al = new ArrayList<String>();
		
		al.add(IWorkflowStatus.STATUS_COMPLETE);
		al.add(IWorkflowStatus.STATUS_ERROR);
		al.add(IWorkflowStatus.STATUS_ERROR_INPROGRESS);
		al.add(IWorkflowStatus.STATUS_PROCESSING);
		al.add(IWorkflowStatus.STATUS_QUEUED_FOR_REPROCESS);
		al.add(IWorkflowStatus.STATUS_QUEUED);	
		al.add(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE);	
		al.add(IWorkflowStatus.STATUS_RESOLVED);	
		al.add(IWorkflowStatus.STATUS_SUCCESS);	
		al.add(IWorkflowStatus.STATUS_SUCCESS_NO_DATA);	
		al.add(IWorkflowStatus.STATUS_TRANSLATION_ERRORS);	
		al.add(IWorkflowStatus.STATUS_USER_CANCELLED);	
		al.add(IWorkflowStatus.STATUS_VALIDATION_ERRORS);	
		al.add(IWorkflowStatus.STATUS_CONCURRENCY_EXCEEDED);	
		al.add(IWorkflowStatus.STATUS_NOT_EXECUTED);	
		
		return al.toArray(new String[al.size()]);		
	}
	
	/**
	 * Returns the total number of records returned through search.
	 * @return totalRecordsFound total number of records returned through search.
	 */
	public long getTotalRecordsFound() {
		
		return totalRecordsFound;
	}
	
	/**
	 * Returns workflow account name.
	 * @return wfAccountName workflow account name.
	 */
	public String getWfAccountName(){
		
		return wfAccountName != null ? wfAccountName : "";   		
	}
	
	/**
	 * Returns workflow data depot.
	 * @return wfDataDepot workflow data depot.
	 */
	public String getWfDataDepot(){
		
		return wfDataDepot != null ? wfDataDepot : "";
	}
	
	/**
	 * Returns workflow data field.
	 * @return wfDataField workflow data field.
	 */
	public String getWfDataField(){
		
		return wfDataField != null ? wfDataField : "";   		
	}
	
	/**
	 * Returns workflow search field.
	 * @return wfSrchField workflow search field.
	 */
	public String getWfSrchField(){
		
		return wfSrchField != null ? wfSrchField : "";   		
	}
	
	/**
	 * Sets the account name.
	 * @param accountName account name.
	 */
	public void setAccountName(String accountName){
		
		this.accountName = accountName;
	}
	
	/**
	 * Sets the new transaction status.
	 * @param changeStatus new transaction status.
	 */
	public void setChangeStatus(String changeStatus){
		
		this.changeStatus = changeStatus;
	}
	
	/**
	 * Sets the change status type.
	 * @param statusChgType change status type.
	 */
	public void setStatusChgType(String statusChgType){
		
		this.statusChgType = statusChgType;
	}
	
	/**
	 * Sets workflow group.
	 * @param wfGroup workflow group.
	 */
	public void setWfGroup(String wfGroup){
		
		this.wfGroup = wfGroup;
	}
	
	/**
	 * Sets workflow name.
	 * @param wfName workflow name.
	 */
	public void setWfName(String wfName){
		
		this.wfName = wfName;
	}	
	
	/**
	 * Sets transactions for status change.
	 * @param transactionsForStatusChange transactions for status change.
	 */
	public void setTransactionsForStatusChange(String[] transactionsForStatusChange){
		
		this.transactionsForStatusChange = transactionsForStatusChange;
	}	
	
	/**
	 * Sets transaction status.
	 * @param transactionStatus transaction status.
	 */
	public void setTransactionStatus(String[] transactionStatus){
		
		this.transactionStatus = transactionStatus;
	}	

	/**
	 * Sets the start date.
	 * @param startDate start date.
	 */
	public void setStartDate(Date startDate) {
		
		this.startDate = startDate;
	}

	/**
	 * Sets the start date string.
	 * @param startDateStr start date string.
	 */
	public void setStartDateStr(String startDateStr) {
		
		this.startDateStr = startDateStr;
	}

	/**
	 * Sets the start time string.
	 * @param startTimeStr start time string.
	 */
	public void setStartTimeStr(String startTimeStr) {
		
		this.startTimeStr = startTimeStr;
	}
	
	/**
	 * Sets end date.
	 * @param endDate end date.
	 */
	public void setEndDate(Date endDate) {
		
		this.endDate = endDate;
	}
	
	/**
	 * Sets end date string.
	 * @param endDateStr end date string.
	 */
	public void setEndDateStr(String endDateStr) {
		
		this.endDateStr = endDateStr;
	}

	/**
	 * Sets end time string.
	 * @param endTimeStr end time string.
	 */
	public void setEndTimeStr(String endTimeStr) {
		
		this.endTimeStr = endTimeStr;
	}

	/**
	 * Sets lower limit value for results.
	 * @param lowerLimit lower limit value for results.
	 */
	public void setLowerLimit(int lowerLimit) {
		
		this.lowerLimit = lowerLimit;
	}

	/**
	 * Sets quantity value for results.
	 * @param qty quantity value for results.
	 */
	public void setQty(int qty) {
		
		this.qty = qty;
	}

	/**
	 * Sets record size.
	 * @param recSz record size.
	 */
	public void setRecSz(int recSz) {
		
		this.recSz = recSz;
	}	
	
	/**
	 * Sets record size string.
	 * @param recSzStr record size string.
	 */
	public void setRecSzStr(String recSzStr) {
		
		this.recSzStr = recSzStr;
	}
	
	/**
	 * Sets the use-less-than-record-size value.
	 * @param useLtRecSz use-less-than-record-size value.
	 */
	public void setUseLtRecSz(boolean useLtRecSz) {
		
		this.useLtRecSz = useLtRecSz;
	}
	
	/**
	 * Sets in-record flag.
	 * @param inRecord  in-record flag.
	 */
	public void setInRecord(String inRecord) {
		
		this.inRecord = inRecord;
	}
	
	/**
	 * Sets the elapsed time.
	 * @param elapseTm elapsed time.
	 */
	public void setElapseTm(int elapseTm) {
		
		this.elapseTm = elapseTm;
	}
	
	/**
	 * Sets the use-less-than-time value.
	 * @param useLtElapseTm use-less-than-time value.
	 */
	public void setUseLtElapseTm(boolean useLtElapseTm) {
		
		this.useLtElapseTm = useLtElapseTm;
	}
	
	/**
	 * Sets the search type.
	 * @param searchType search type.
	 */
	public void setSearchType(String searchType) {
		
		this.searchType = searchType;
	}
	
	/**
	 * Sets the server statistics.
	 * @param serverStats server statistics.
	 */
	public void setServerStats(ArrayList<ServerLoadStats> serverStats) {
		
		this.serverStats = serverStats;
	}
	
	/**
	 * Sets transactions ArrayList.
	 * @param transactions transactions ArrayList.
	 */
	public void setTransactions(ArrayList<Transaction> transactions) {
		
		this.transactions = transactions;
	}
	
	/**
	 * Sets the elapsed hours.
	 * @param elapseTmHr elapsed hours.
	 */
	public void setElapseTmHr(String elapseTmHr) {
		
		this.elapseTmHr = elapseTmHr;
	}
	
	/**
	 * Sets the elapsed minutes.
	 * @param elapseTmMin elapsed minutes.
	 */
	public void setElapseTmMin(String elapseTmMin) {
		
		this.elapseTmMin = elapseTmMin;
	}
	
	/**
	 * Sets the elapsed seconds.
	 * @param elapseTmSec elapsed seconds.
	 */
	public void setElapseTmSec(String elapseTmSec) {
		
		this.elapseTmSec = elapseTmSec;
	}
	
	/**
	 * Sets the in-record less-than flag.
	 * @param inRecLt in-record less-than flag.
	 */
	public void setInRecLt(String inRecLt) {
		
		this.inRecLt = inRecLt;
	}
	
	/**
	 * Sets the elapsed time less-than flag.
	 * @param elapseTmLt elapsed time less-than flag.
	 */
	public void setElapseTmLt(String elapseTmLt) {
		
		this.elapseTmLt = elapseTmLt;
	}	
	
	/**
	 * Sets transaction id.
	 * @param transactionId transaction id.
	 */
	public void setTransactionId(String transactionId) {
		
		this.transactionId = transactionId;
	}
	
	/**
	 * Sets transaction id range from.
	 * @param transactionIdRngFm transaction id range from.
	 */
	public void setTransactionIdRngFm(String transactionIdRngFm) {
		
		this.transactionIdRngFm = transactionIdRngFm;
	}	
	
	/**
	 * Sets transaction id range to.
	 * @param transactionIdRngTo transaction id range to.
	 */
	public void setTransactionIdRngTo(String transactionIdRngTo) {
		
		this.transactionIdRngTo = transactionIdRngTo;
	}	
	
	/**
	 * Returns advanced search flag.
	 * @return retVal advanced search flag.
	 */
	public boolean getAdvancedSearch() {
		
		boolean retVal = false;
		
		// Because && binds tighter than ||, the data depot, data field and search field count only
		// when all three are non-empty. Any one of the other tests is enough on its own. A
		// non-null transactionStatus must have at least one element, because element 0 is read.
		if ((recSz > 0) || (elapseTm > 0) || ((elapseTmHr != null) && (elapseTmHr.length() > 0)) || ((elapseTmMin != null) && (elapseTmMin.length() > 0)) || ((elapseTmSec != null) && (elapseTmSec.length() > 0)) || ((transactionStatus != null) && (transactionStatus[0] != null) && (transactionStatus[0].length() > 0)) || ((wfDataDepot != null) && (wfDataDepot.length() > 0)) && ((wfDataField != null) && (wfDataField.length() > 0)) && ((wfSrchField != null) && (wfSrchField.length() > 0)) || ((filename != null) && (filename.length() > 0))) {
			
			retVal = true;
			setIsAdvancedSearch(true);
		} 
		// The flag is always overwritten with the computed value, so a value given earlier to
		// setIsAdvancedSearch does not survive this call.
		setIsAdvancedSearch(retVal);
		
		return retVal;
	}
	
	/**
	 * Returns advanced search flag.
	 * @return retVal advanced search flag.
	 */
	public boolean getIsAdvancedSearch() {
		
		// The flag is recomputed from the current criteria before it is returned.
		getAdvancedSearch();
		
		return isAdvancedSearch;		
	}
	
	/**
	 * Sets advanced search flag.
	 * @param isAdvancedSearch advanced search flag.
	 */
	public void setIsAdvancedSearch(boolean isAdvancedSearch) {
		
		this.isAdvancedSearch = isAdvancedSearch;		
	}
	
	/**
	 * Sets total records found for class.
	 * @param totalRecordsFound total records found.
	 */
	public void setTotalRecordsFound(long totalRecordsFound) {
		
		this.totalRecordsFound = totalRecordsFound;
	}	
	
	/**
	 * Sets workflow account name.
	 * @param wfAccountName workflow account name.
	 */
	public void setWfAccountName(String wfAccountName) {
		
		this.wfAccountName = wfAccountName;
	}	
	
	/**
	 * Sets workflow data depot.
	 * @param wfDataDepot workflow data depot.
	 */
	public void setWfDataDepot(String wfDataDepot) {
		
		this.wfDataDepot = wfDataDepot;
	}	
	
	/**
	 * Sets workflow data field.
	 * @param wfDataField workflow data field.
	 */
	public void setWfDataField(String wfDataField) {
		
		this.wfDataField = wfDataField;
	}	
	
	/**
	 * Sets workflow search field.
	 * @param wfSrchField workflow search field.
	 */
	public void setWfSrchField(String wfSrchField) {
		
		this.wfSrchField = wfSrchField;
	}	
	
	/**
	 * toString
	 */
	@Override
	public String toString() {
		return "TxnSearchParams [accountName=" + accountName + ", changeStatus=" + changeStatus + ", elapseTm=" + elapseTm + ", elapseTmHr=" + elapseTmHr
				+ ", elapseTmLt=" + elapseTmLt + ", elapseTmMin=" + elapseTmMin + ", elapseTmSec=" + elapseTmSec + ", endDate=" + endDate + ", endDateStr="
				+ endDateStr + ", endTimeStr=" + endTimeStr + ", inRecLt=" + inRecLt + ", inRecord=" + inRecord + ", isAdvancedSearch=" + isAdvancedSearch
				+ ", lowerLimit=" + lowerLimit + ", qty=" + qty + ", recSz=" + recSz + ", recSzStr=" + recSzStr + ", searchType=" + searchType 
				+ ", serverStats=" + serverStats + ", startDate=" + startDate + ", startDateStr=" + startDateStr + ", startTimeStr=" + startTimeStr
				+ ", statusChgType=" + statusChgType + ", totalRecordsFound=" + totalRecordsFound + ", transactionId=" + transactionId + ", includeSubWorkflows=" + includeSubWorkflows
				+ ", transactionIdRngFm=" + transactionIdRngFm + ", transactionIdRngTo=" + transactionIdRngTo + ", transactionStatus=" + Arrays.toString(transactionStatus)
				+ ", transactions=" + transactions + ", transactionsForStatusChange=" + Arrays.toString(transactionsForStatusChange) + ", useLtElapseTm="
				+ useLtElapseTm + ", useLtRecSz=" + useLtRecSz + ", wfAccountName=" + wfAccountName + ", wfDataDepot=" + wfDataDepot
				+ ", wfDataField=" + wfDataField + ", wfGroup=" + wfGroup + ", wfName=" + wfName + ", wfSrchField=" + wfSrchField + "]";
	}	
	
	/**
	 * Returns true/false if no search parameters were entered.
	 * @return true/false if no search parameters were entered.
	 */
	public boolean isNoParams(){
		
		boolean retVal = false;	
		
		// This check uses the startDate and endDate fields rather than the date strings, so its
		// result depends on whether those dates were already set or derived. It also recomputes
		// the advanced-search flag.
		if (!getIsAdvancedSearch() && ((wfGroup == null) || ( (wfGroup != null) && (wfGroup.length() == 0))) && ((wfName == null) || ((wfName != null) && (wfName.length() == 0))) && ((transactionId == null) || ((transactionId != null) && (transactionId.length() == 0))) && ((transactionIdRngFm == null) || ((transactionIdRngFm != null) && (transactionIdRngFm.length() == 0))) && ((transactionIdRngTo == null) || ((transactionIdRngTo != null) && (transactionIdRngTo.length() == 0))) && (startDate == null) && (endDate == null) && (getWfNameSplit().length() == 0)) {
			
			retVal = true;
		}
		
		return retVal;
	}

	/**
	 * Returns whether or not to include sub-workflows in the search.
	 * @return whether or not to include sub-workflows in the search.
	 */
	public boolean isIncludeSubWorkflows() {
		return includeSubWorkflows;
	}

	/**
	 * Sets whether or not to include sub-workflows in the search.
	 * @param _includeSubWorkflows whether or not to include sub-workflows in the search.
	 */
	public void setIncludeSubWorkflows(boolean _includeSubWorkflows) {
		includeSubWorkflows = _includeSubWorkflows;
	}	
	
	/**
	 * Sets data direction.
	 * @param _dataDirection data direction.
	 */
	public void setDataDirection(String _dataDirection) {
		
		this.dataDirection = _dataDirection;
	}
	
	/**
	 * Sets search id type.
	 * @param _srchidType search id type.
	 */
	public void setSrchidType(String _srchidType) {
		
		this.srchidType = _srchidType;
	}
	
	/**
	 * Sets filename (wild-card can be used).
	 * @param _filename filename (wild-card can be used).
	 */
	public void setFilename(String _filename) {
	
		this.filename = _filename;
	}

	/**
	 * @return the sqlLike
	 */
	public String getSqlLike() {
		return sqlLike;
	}
	
	/**
	 * Initializes the search date range: the last 24 hours, or today
	 * from 00:00 to 23:59.
	 */
	public void initDateRange(){
		
		// Rolling range. The end date is the current instant. Minutes are zeroed only for the
		// string, which holds the date alone. With the time strings cleared, a later getEndDate
		// turns that string into 23:59:59 of the same day.
		if(last24Hrs) {
			
			//end date (anchor)
			Calendar cal = Calendar.getInstance();
			//today
			this.setEndDate(cal.getTime());
			cal.set(Calendar.MINUTE, 0);
			this.setEndDateStr(DateUtil.formatDate(cal.getTime(), "yyyy/MM/dd"));
			//hour
			this.setEndTimeStr("");
			
			//begin date 
			cal.add(Calendar.DAY_OF_MONTH, -1);//yesterday
			this.setStartDate(cal.getTime());			
			this.setStartDateStr(DateUtil.formatDate(cal.getTime(), "yyyy/MM/dd"));
			//hour
			this.setStartTimeStr("");
			
		} else {
	
			//End Date (anchor)			
			Date today = new Date();
			// Today in the default time zone. The end is 23:59:59 and is formatted with the US
			// locale, so a later parse of the string sees a fixed format.
			Calendar cal = GregorianCalendar.getInstance();
			cal.clear();
			cal.setTimeZone(TimeZone.getDefault());
			cal.setTime(today);
			//set the hour
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			this.setEndDate(cal.getTime());			
			this.setEndDateStr(DateUtil.formatDateTime(cal.getTime(), java.util.Locale.forLanguageTag("US")));
			//hour
			this.setEndTimeStr("23:59");
			
			//Start Date
			cal.clear();
			cal.setTimeZone(TimeZone.getDefault());
			cal.setTime(today);
			//set the hour
			cal.set(Calendar.HOUR_OF_DAY, 00);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);		
			this.setStartDate(cal.getTime());			
			this.setStartDateStr(DateUtil.formatDateTime(cal.getTime(), java.util.Locale.forLanguageTag("US")));
			//hour 
			this.setStartTimeStr("00:00");
		}
		
	}
	
	/**
	 * Sets the skip total count query.
	 * @param _skipTotalCountQuery skip total count query.
	 */
	public void setSkipTotalCountQuery(boolean _skipTotalCountQuery){
		
		this.skipTotalCountQuery = _skipTotalCountQuery;
	}
	
	/**
	 * Returns the skip total count query flag.
	 * @return skipTotalCountQuery skip total count query flag.
	 */
	public boolean isSkipTotalCountQuery(){
		
		return this.skipTotalCountQuery;
	}	

	public boolean isRetainValues() {
		return retainValues;
	}

	public void setRetainValues(boolean retainValues) {
		this.retainValues = retainValues;
	}	
	
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Returns a map from host address to display text. Cluster stats first map each distinct IP to
	 * a server name. A host whose address matches an IP is then shown as "host - name", and any
	 * other host as the address alone.
	 */
	public static Map<String, String> getHostAddresses(){
	
		Map<String, String> hostAddresses = new HashMap<String, String>();
		HashMap<String, String> serverUrlMap = new HashMap<String, String>();
		try {
			
			Iterable<ServerLoadStats> clusterStats = SystemManager.getServerClusterStats();
			ArrayList<String> serverUrls = new ArrayList<String>();

			try {
				
				if (clusterStats != null){

					for (ServerLoadStats stats : clusterStats) {

						// Null stats or null IPs are skipped. Only the first name seen for an IP
						// is kept.
						if (stats != null && stats.getIpAddress() != null && !serverUrls.contains(stats.getIpAddress())) {
							serverUrls.add(stats.getIpAddress());
							serverUrlMap.put(stats.getIpAddress(), stats.getName());
						}
					}
				}				
			} catch (Exception ex) {} 
			
		} catch (Exception ex) { ex.printStackTrace(); }
		
		try {
			
			List<String> hostNames = BridgegatePersister.getInstance().getHostAddresses();
			if (hostNames != null && hostNames.size() > 0){
				String displayHostName;
				for (String hostname: hostNames) {
					displayHostName = hostname;
					if(serverUrlMap.get(hostname) != null){
						displayHostName = displayHostName +" - "+serverUrlMap.get(hostname);
					}
					hostAddresses.put(hostname, displayHostName);
				}
			}		
			
		} catch (Exception ex) { ex.printStackTrace(); }
		
		return hostAddresses;		
	}
	
	/**
	 * A new map is built on each call. Its keys ALL, IN and OUT are fixed, and the labels for IN
	 * and OUT are localized.
	 */
	public static Map<String, String> getIdTypes(){
		
		Map<String, String> idTypes = new HashMap<String, String>(); 
		
		idTypes.put("ALL", "ALL");
		idTypes.put("IN", LocalizedText.getLocalizedString("ID_RCVR"));
		idTypes.put("OUT", LocalizedText.getLocalizedString("ID_SNDR"));
				
		return idTypes;		
	}
		
	/**
	 * @return the srchid
	 */
	public String getSrchid() {
		return srchid;
	}

	/**
	 * @param srchid the srchid to set
	 */
	public void setSrchid(String srchid) {
		this.srchid = srchid;
	}

	/**
	 * Returns record size type string.
	 * @return recSzType record size type string.
	 */
	public String getRecSzType() {
		
		return recSzType;
	}
	
	/**
	 * Sets the record size type value.
	 * @param _recSzType record size type value.
	 */
	public void setRecSzType(String _recSzType) {
		
		this.recSzType = _recSzType;
	}
}
