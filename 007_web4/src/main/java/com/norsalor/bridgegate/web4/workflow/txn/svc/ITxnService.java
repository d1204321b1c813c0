package com.norsalor.bridgegate.web4.workflow.txn.svc;

import com.norsalor.bridgegate.TransactionStats;
import com.norsalor.bridgegate.db.DBTable;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.workflow.proc.ActvTxnParams;
import com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Service for transaction history, active transactions and statistics, queried per workflow or
 * customer account. Every lookup takes the caller's Locale, and failures surface as
 * CommandExecutionException rather than being swallowed. The getTransactionsBy overloads take a
 * mutable values map plus the search form and return a model map; the extra flag chooses whether
 * the search form's filter values are kept. Temporary archive cleanup takes the workflow, an
 * archive location and the file names to remove, with an executor variant alongside the direct
 * one.
 */
public interface ITxnService {

	/**
	 * Method called to get file history for a given workflow id
	 * @param workflowId
	 */
	public ArrayList<HashMap<String, String>> getFileHistoryByWorkFlowId(String workflowId, Locale locale)
	throws CommandExecutionException;

	/**
	 * Method called to get workflow for a given transaction id
	 * @param transactionId
	 */
	public Workflow getWorkFlowByTxnId(String transactionId, Locale locale)
	throws CommandExecutionException;

	/**
	 * Method to get transaction data and other filter information for transactions
	 */
	@SuppressWarnings("unchecked")
	public Map getTransactionsBy(Map values, TxnSearchParams searchForm, Locale locale)
	throws CommandExecutionException;

	/**
	 * Method to get transaction data and other filter information for transactions
	 */
	@SuppressWarnings("unchecked")
	public Map getTransactionsBy(Map values, TxnSearchParams searchForm, Locale locale, boolean preserveSearchFormFilter)
	throws CommandExecutionException;

	/**
	 * Method to get the list of workflow groups for a customer.
	 * @param customerId
	 */
	public List<String> getWfGroupNamesForAccountSorted(String customerId, Locale locale)
	throws CommandExecutionException;
	
	/**
	 * Get the list of workflows associated with a customer 
	 * @param customerId
	 * @return A list of workflow objects
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getWorkflowsForAccountSorted(String customerId, Locale locale)
	throws CommandExecutionException;

	/**
	 * Returns the report stats information
	 * @param transactionType The type of transaction to filter on
	 */
	public TransactionStats getTransactionsStatsBy(String workflowId, String[] sourceTypeFilter, String transactionType, Date startDate, Date endDate, Locale locale)
	throws CommandExecutionException;

	/**
	 * Get the processed workflow items for a historical transaction.
	 * 
	 * @param filesList The list of files to display
	 * @param workflow The workflow
	 * @return A table of the processed item times
	 */
	public DBTable getProcessedWFItemTimes(ArrayList<WorkflowItem> filesList, Workflow workflow);

	/**
	 * Method to get the current working transactions
	 * 
	 * @param values The values
	 * @param form The form inputs for filtering
	 * @param locale The request local
	 * @return A model
	 */
	@SuppressWarnings("unchecked")
	public Map getActiveTransactions(Map values, ActvTxnParams form, Locale locale)
	throws CommandExecutionException;

	/**
	 * cleanupTempArchiveFiles()
	 *
	 * @param workflow
	 * @param archiveLoc
	 * @param fileNames
	 */
	public void cleanupTempArchiveFiles(Workflow workflow, String archiveLoc, ArrayList fileNames);

	/**
	 * cleanupTempArchiveFilesExecutor()
	 *
	 * @param workflow
	 * @param archiveLoc
	 * @param fileNames
	 */
	public void cleanupTempArchiveFilesExecutor(Workflow workflow, String archiveLoc, ArrayList fileNames);
}
