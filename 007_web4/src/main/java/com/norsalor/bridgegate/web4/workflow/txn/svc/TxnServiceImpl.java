/*
 * Serves the web layer's transaction screens by reading transactions, workflows, file history and
 * statistics through the persister and controller singletons. Lookup failures are rethrown as
 * CommandExecutionException with a localized prefix. Search and active-transaction results are
 * written into the caller's model map under fixed keys, and the same map is returned. The
 * active-transaction view reads either live per-server workflows or stored history snapshots,
 * which it rebuilds through needsFiltered, matchesFilter and includesBGProxy when the filters ask
 * for less than the snapshots hold. Other paths build per-item duration tables by recursing
 * through nested if/else item lists, and delete temporary outbound files after a rollback, either
 * inline or on a one-off background thread.
 */
package com.norsalor.bridgegate.web4.workflow.txn.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionStats;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBColumn;
import com.norsalor.bridgegate.db.DBRow;
import com.norsalor.bridgegate.db.DBTable;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.workflow.proc.ActvTxnParams;
import com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.log.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TxnServiceImpl implements ITxnService {
	@Override
	public ArrayList<HashMap<String, String>> getFileHistoryByWorkFlowId(final String wfItemId,
			Locale locale) throws CommandExecutionException {

		// This empty list is replaced by whatever the persister returns, so the result is that
		// value unchanged; any exception skips the return and is rethrown with the
		// ERR_TRANS_INFO_GET text ahead of the cause's message.
		ArrayList<HashMap<String, String>> files = new ArrayList<>();

    	try {

	        // Get data from database
	        BridgegatePersister bp = BridgegatePersister.getInstance();
	        files = bp.getFileHistoryForWorkFlowID(wfItemId);

        } catch (Exception e) {
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", locale) + e.getMessage(), e);
        }

		return files;
	}

	@Override
	public Workflow getWorkFlowByTxnId(final String transId, Locale locale) throws CommandExecutionException {

		Workflow wf = new Workflow();

    	try {

    		// Get Workflow
            WorkFlowPersister wfPersister = WorkFlowPersister.getInstance();

            int maxCallWorkflowItemsToDisplay = BridgeGateController.maxDataStreamCallWorkflowsToDisplay;
            // The controller-wide display limit goes to the persister with the id, and the loaded
            // workflow then gets DATA_TYPE filled into its GET_DATA items; a null workflow passes
            // through fillInGetDataDataType and is returned as null.
            wf = fillInGetDataDataType(wfPersister.getWorkFlow(transId, maxCallWorkflowItemsToDisplay));

        } catch (Exception e) {
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", locale) + e.getMessage(), e);
        }

		return wf;
	}

	@Override
	public Map getTransactionsBy(Map model, TxnSearchParams srchParams, Locale locale) throws CommandExecutionException {
		// Delegates with includeWorkflow false, so the persister is asked for transactions without
		// their workflows.
		return getTransactionsBy(model, srchParams, locale, false);
	}

	@Override
	public Map getTransactionsBy(Map model, TxnSearchParams srchParams, Locale locale, boolean includeWorkflow) throws CommandExecutionException {
		// Picks one query by testing, in order: searchType "ID", then no ACCNTS_LIST with no
		// criteria, then "BY", then "TXNLIST" with a non-null id list, and otherwise the default
		// account/group listing. Whatever it finds goes into the model as TOTAL_RECORDS,
		// TRANSACTION_SEARCH_LIST and TRANSACTION_SEARCH_PARAMS.
		try {

        	int totalTransInQuery = 0;
        	// Only an ACCNTS_LIST already in the model sets this; its presence stops the
        	// no-criteria branch from being chosen, and it is passed on to the "BY" and default
        	// queries.
        	String[] accnts = null;

        	if (model.get("ACCNTS_LIST") != null) {
        		accnts = (String[])model.get("ACCNTS_LIST");
        	}

            ArrayList<Transaction> transList = new ArrayList<>();

            // Get data from database
            BridgegatePersister bgPersister = BridgegatePersister.getInstance();

            List<Object> txnInfo = null;

            if ("ID".equals(srchParams.getSearchType())) {

            	// A single id wins over the range fields; an "ID" search with neither an id nor
            	// both range ends runs no query, so the model gets an empty list and TOTAL_RECORDS
            	// "0".
            	if (srchParams.getTransactionId() != null && !srchParams.getTransactionId().isEmpty()) {

            		if (srchParams.isIncludeSubWorkflows()) {

            			// The sub-workflow variant returns the same count-and-list pair as the
            			// other queries, while the plain lookup below returns one Transaction or
            			// null.
            			txnInfo = bgPersister.getTransactionsByIdWithSubWorkflows(srchParams.getTransactionId(), srchParams.getAccountName(), null, includeWorkflow);

            		} else {

            			Transaction trans = bgPersister.getTransactionById(srchParams.getTransactionId(),
                                                srchParams.getAccountName(), null, includeWorkflow);

            			if (trans != null) {
                			transList.add(trans);
                    		// Set only when the transaction exists, so a missing id yields
                    		// TOTAL_RECORDS "0" rather than "1".
                    		totalTransInQuery = 1;
            			}

            		}

            	} else if (srchParams.getTransactionIdRngFm() != null && !srchParams.getTransactionIdRngFm().isEmpty() &&
            			srchParams.getTransactionIdRngTo() != null && !srchParams.getTransactionIdRngTo().isEmpty()){

            		txnInfo = bgPersister.getTransactionsByIdRange(srchParams.getTransactionIdRngFm(), srchParams.getTransactionIdRngTo(),
                            										srchParams.getAccountName(), srchParams.getWfGroupSplit(), srchParams.getWfNameSplit(), includeWorkflow);
            	}

            } else if (accnts == null && srchParams.isNoParams()) {

                // Reached only for non-ID searches with no account list and no criteria; rows are
                // paged by lower limit and quantity.
                txnInfo = bgPersister.getTransactionsInfo(srchParams.getAccountName(), srchParams.getLowerLimit(), srchParams.getQty(), includeWorkflow, srchParams.getIpAddress());

            } else if ("BY".equals(srchParams.getSearchType())) {

            	// The "BY" search hands every criterion through unchanged; skipTotalCountQuery is
            	// left for the persister to act on.
            	txnInfo = bgPersister.getTransactionsInfo(srchParams.getAccountName(), srchParams.getWfGroupSplit(), srchParams.getWfNameSplit(), srchParams.getTransactionStatus(),
            													srchParams.getStartDate(), srchParams.getEndDate(), srchParams.getLowerLimit(), srchParams.getQty(), srchParams.getRecSz(), srchParams.getUseLtRecSz(),
            													srchParams.getInRecord(), srchParams.getElapseTm(), srchParams.getUseLtElapseTm(), accnts, srchParams.getWfDataDepot(), srchParams.getWfDataField(),
            													srchParams.getWfSrchField(), srchParams.getFilename(), srchParams.getDataDirection(), includeWorkflow, srchParams.isSkipTotalCountQuery(),
            													srchParams.getIpAddress(), srchParams.getSrchid(), srchParams.getSrchidType());

            } else if ("TXNLIST".equals(srchParams.getSearchType()) && srchParams.getTransactionsForStatusChange() != null) {

            	// If searchType is "TXNLIST" but the id list is null, this branch is skipped and
            	// the default query below runs instead.
            	txnInfo = bgPersister.getTransactionsByIdList(srchParams.getTransactionsForStatusChange(), includeWorkflow);

            } else {

                txnInfo = bgPersister.getTransactionsInfo(srchParams.getAccountName(), srchParams.getWfGroupSplit(), srchParams.getLowerLimit(), srchParams.getQty(), accnts, includeWorkflow, srchParams.getIpAddress());

            }

            // Every list-returning query uses the same contract: element 0 is the Integer count
            // and element 1 the ArrayList of transactions. The count comes from the persister, not
            // from the list size.
            if (txnInfo != null) {
        		totalTransInQuery = (Integer)txnInfo.get(0);
        		transList = (ArrayList)txnInfo.get(1);
            }

            if (transList != null) {
            	// Adds a progress label to transactions that a cluster server is still running.
            	transList = (ArrayList)fillinDisplayPercent(transList);
            }

            // Stored as a String, so views read TOTAL_RECORDS as text.
            model.put("TOTAL_RECORDS", String.valueOf(totalTransInQuery));
            model.put("TRANSACTION_SEARCH_LIST", transList);
            model.put("TRANSACTION_SEARCH_PARAMS", srchParams);

        } catch (Exception e) {
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_TRANS_GET_", locale) + e.getMessage(), e);
        }

		return model;
	}


	 /**
	  * For each transaction, searches the cluster's active threads for the server running it and
	  * copies that server's display percent onto the transaction. The list is changed in place and
	  * also returned.
	  */
	 private List<Transaction> fillinDisplayPercent(List<Transaction> transList) {
		 try {
			 if (transList != null) {
				 // When the cluster map is null, the list comes back untouched.
				 Map<ServerLoadStats, ActiveThreads> mp = SystemManager.getClusterActiveThreads();
				 if (mp != null) {
					 for (int i=0; i<transList.size(); i++) {
						 String txnId = transList.get(i).getTransactionId();
						 for (Map.Entry<ServerLoadStats, ActiveThreads> entry : mp.entrySet()) {
				             ActiveThreads activeThreads = entry.getValue();
				             // The first server holding the transaction decides; the loop stops
				             // there whether or not a percent was set.
				             if (activeThreads != null && activeThreads.getWorkflow(txnId) != null) {
				            	 String p = (String)activeThreads.getTxnDsplyPercent(txnId);
				            	 // A value such as "45%" becomes "<br>45%". An empty value or
				            	 // "100%" leaves the transaction's own field as it was.
				            	 if (p != null && p.length() > 0 && !"100%".equals(p)) {
				            		 transList.get(i).setTxnDsplyPercent("<br>"+p);
				            	 }
				            	 break;
				             }
				         }
					 }
				 }
	         }
      } catch (Exception e) {}
      // Any exception is swallowed, so the list returns with whatever labels were set before the
      // failure.
      return transList;
	}

    @Override
    public List<String> getWfGroupNamesForAccountSorted(final String accountName, Locale locale) throws CommandExecutionException {
        // Unlike the lookups above, a failure here is only logged, and the caller gets this empty
        // list instead of an exception.
        List<String> wfGroupsForAccount = new ArrayList<>();
        try {
        	wfGroupsForAccount = BridgeGateController.getInstance().getWfGroupNamesForAccountSorted(accountName);
        } catch (Exception e) {
        	Log.error(this.getClass(), e);
        }

        return wfGroupsForAccount;
    }


    @Override
    public TransactionStats getTransactionsStatsBy(String accountName, String[] accnts, String wfGroup, Date startDate, Date endDate, Locale locale) throws CommandExecutionException {

    	TransactionStats wfGroupStats = null;

    	// A null or empty group returns null without touching the database, so callers must handle
    	// a null TransactionStats.
    	if (wfGroup != null && wfGroup.length() > 0) {
        	try {
                // Get Wf Group Stats
                BridgegatePersister bgPersister = BridgegatePersister.getInstance();
                // The fixed "ALL" is always passed as the fourth argument; only the account,
                // account list, group and date range vary.
                wfGroupStats = bgPersister.getTransactionsStatsBy(accountName, accnts, wfGroup, "ALL", startDate, endDate);

    		} catch (Exception e) {
    			// The error text puts the group name between the localized prefix and the cause's
    			// message.
    			String wfGrpForErr = wfGroup.length() > 0 ? wfGroup : "";
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_TRANS_GET_", locale) + wfGrpForErr.toString() +  e.getMessage(), e);
            }
    	}

        return wfGroupStats;
    }


    /**
     * This method will retrieve the workflow groups for an account and
     * sort by group name and then workflow name
     *
     * @param accountName This parameter is the search criteria for
     *        the workflow groups.
     * @return The return value is a list of the workflows sorted
     *         by group and workflow name.
     */
    @Override
    public ArrayList getWorkflowsForAccountSorted(final String accountName, Locale locale) {

        ArrayList workflowsForAccount = new ArrayList();

        // The group map is refreshed from the controller on every call, and its keys are
        // "account/group" strings.
        Map<String, WorkflowGroup> workflowGroups = BridgeGateController.getInstance().refreshWfGroupMap();
        ArrayList wfGroupList = new ArrayList();

        // Create a separate key list that consists only of the
        // keys that have the accountName in them.
        Iterator itr = workflowGroups.keySet().iterator();

        while (itr.hasNext()) {
            String key = (String) itr.next();
            // Each key must contain a slash, or substring throws. For key "acct1/grpA" the account
            // part is "acct1".
            String workflowAccount = key.substring(0, key.indexOf("/"));
            // Compared case-insensitively, so "ACCT1" also selects "acct1/grpA"; a null
            // accountName throws here.
            if (accountName.toLowerCase().equals(workflowAccount.toLowerCase())) {
                wfGroupList.add(key);
            }
        }

        // Sort by the list of keys
        Collections.sort(wfGroupList);

        // For each key in order, retrieve the WorkflowGroup, pull out its
        // map of workflows, get a list of keys in order, and retrieve those.
        Iterator itr1 = wfGroupList.iterator();

        // Groups are visited in sorted key order, and within each group workflows follow the
        // group's own sorted key list, which gives the group-then-name ordering.
        while (itr1.hasNext()) {
            String wfGroupName = (String) itr1.next();
            WorkflowGroup workflowGroup = workflowGroups.get(wfGroupName);

            Map<String, Workflow> workflows = workflowGroup.getWorkFlowMap();
            ArrayList list = workflowGroup.getWorkFlowsSorted();

            Iterator it2 = list.iterator();
            while (it2.hasNext()) {
                String key = (String) it2.next();
                Workflow workflow = workflows.get(key);
                // Each workflow from the group map is given DATA_TYPE values in place before it is
                // added, so the map's own objects change too.
                workflow = fillInGetDataDataType(workflow);
                workflowsForAccount.add(workflow);
            }
        }

        return workflowsForAccount;
    }

    /**
     * For each GET_DATA item, finds the Translate whose inbound id is that item's id and copies
     * the Translate's DATA_TYPE into the item's status variables. The same workflow object is
     * returned, and null comes back unchanged.
     */
    private Workflow fillInGetDataDataType(Workflow wf) {
        if (wf != null) {
            try {
                List itemList;
                itemList = wf.getWfItemsByAction("GET_DATA", wf.getItemList());
                Iterator itr = itemList.iterator();

                while (itr.hasNext()) {

                    try {
                        // Each item has its own try, so a failed cast or lookup skips only that
                        // item.
                        GetData getData = (GetData)itr.next();

                        // Get translate to see if data type contains anything
                        Translate translate = wf.getTranslateByInboundId(wf, getData.getId());
                        String dataType = null;
                        if (translate != null) {
                            Map hm = translate.getWorkflowItemMap();
                            dataType = (String)hm.get("DATA_TYPE");
                        }

                        // The key is written with an empty string when no Translate or no
                        // DATA_TYPE exists, so readers of a processed item find the key present.
                        getData.getStatusContainer().getWfItemVariables().put("DATA_TYPE", (dataType != null) ? dataType : "");

                    } catch (Exception e) {
                        // don't want to break out of whole loop, just
                        //  go to next iteration
                    }
                }
            } catch (Exception e) {
                // Go on it's not the end of the world
            }
        }
        return wf;
    }

    /**
     * recursively loop through wfItems list and all else-lists under the if-list,
     * populating the the DBRow objects into a DBTable object,
     * then return the DBTable object populated with all the durations for all the
     * fully qualified wfItems tree/branches
     *
     * @param wfItems the top level workflow items
     * @param wf the workflow, used for the remaining (other) elapsed time row
     * @return the table of item durations
     */
    @Override
    public DBTable getProcessedWFItemTimes(ArrayList<WorkflowItem> wfItems, Workflow wf) {

    	// Rows hold workflow id, label and elapsed time. With top-level items A (10) and if-list X
    	// holding B (5) and C (3), and a transaction total of 30, rows 1–3 are A, "(X)"+B and
    	// "(X)"+C, and row 4 is the "(Other)" row with 30 − 18 = 12.
    	DBTable table = new DBTable();

    	// Row numbers start at 1, and the count and running elapsed total are carried through
    	// every recursion so numbering stays continuous across nested lists.
    	int row_count = 1;
    	long wfItemsTotalElapsedTime = 0L;

        for (WorkflowItem item : wfItems) {

            // Lists are never given a row of their own; only their leaf items are, under a label
            // prefixed with the list's name.
            if ((Object) item instanceof ItemList) {

            	ItemList itemList = (ItemList) (Object) item;

            	// look for the wf items in the if list
            	if (itemList.getItemList().size() > 0) {

            		String rootWFItemName = item.getName();

            		// The recursive call returns the updated row count and elapsed sum as a
            		// two-element list, which must be read back here or later rows would reuse
            		// numbers and the Other row would be wrong.
            		List<Object> paramList = this.getProcessedWFItemTimesRecursive(table, itemList.getItemList(), rootWFItemName, row_count, wfItemsTotalElapsedTime);

            		row_count = Integer.parseInt(paramList.get(0).toString());
            		wfItemsTotalElapsedTime = Long.parseLong(paramList.get(1).toString());

            	}

            	// look for the wf items in the else list
            	ElseItemList elseItem = itemList.getElseItem();
            	// The else list is walked after the if list, so its rows follow the if rows, and
            	// its own name becomes the prefix.
            	if (elseItem != null && elseItem.getItemList().size() > 0) {

            		String rootElseItemName = elseItem.getName();

            		List<Object> paramList = this.getProcessedWFItemTimesRecursive(table, elseItem.getItemList(), rootElseItemName, row_count, wfItemsTotalElapsedTime);

            		row_count = Integer.parseInt(paramList.get(0).toString());
            		wfItemsTotalElapsedTime = Long.parseLong(paramList.get(1).toString());

            	}

            } else {

            	// create a table entry for this item ( as root node )
            	DBRow row = new DBRow();
        		row.setRowNum(row_count);

        		DBColumn column = new DBColumn();
        		// Column order is fixed: workflow id, then item name, then elapsed time. Callers
        		// read the columns by position.
        		column.setUntypeData(item.getWorkflowId());
        		row.getColumns().add(column);

        		column = new DBColumn();
        		column.setUntypeData(item.getName());
        		row.getColumns().add(column);

        		column = new DBColumn();
        		long workFlowElapseTime = item.getWorkFlowElapseTime();
        		column.setUntypeData(workFlowElapseTime);
        		row.getColumns().add(column);

        		table.getDbRows().add(row);

        		row_count++;
        		wfItemsTotalElapsedTime += workFlowElapseTime;

            }

        }

        // add a row for the workflow time not spent in any of the items

        if (wf != null) {

        	// Needs the workflow's session and transaction to be present; the row takes the next
        	// free row number after all item rows.
        	DBRow row = new DBRow();
    		row.setRowNum(row_count);

    		DBColumn column = new DBColumn();
    		column.setUntypeData(wf.getName());
    		row.getColumns().add(column);

    		column = new DBColumn();
    		column.setUntypeData(wf.getName() + " (Other) ");
    		row.getColumns().add(column);

    		column = new DBColumn();
    		// The workflow's own time is the transaction total minus the sum of all item rows. It
    		// goes negative whenever the items add up to more than the total.
    		long wfExclusiveElapsedTime = wf.getWfSession().getTransaction().getTotalTransactionTime() - wfItemsTotalElapsedTime;
    		column.setUntypeData(wfExclusiveElapsedTime);
    		row.getColumns().add(column);

    		table.getDbRows().add(row);

        }

        return table;
    }

    /**
     * recursive method for getProcessedWFItemTimes() method
     *
     * @param wfItems the items to add
     * @param rootName the qualified name of the parent list
     */
    public List<Object> getProcessedWFItemTimesRecursive(DBTable theTable, List<IWorkflowItem> wfItems, String rootName, int row_count, long wfItemsTotalElapsedTime) {

        // Works like the top-level loop, but the label of each leaf item is prefixed with its
        // parent's qualified name. As lists nest, the prefixes wrap one inside another.
        for (IWorkflowItem item : wfItems) {

        	if (item instanceof ItemList) {

        		ItemList itemList = (ItemList) item;

            	// look for the wf items in the if list
            	if (itemList.getItemList().size() > 0) {

            		// The child list's prefix wraps the current prefix in parentheses and appends
            		// the child's name, so each level adds one more layer of nesting.
            		String rootWFItemName = "(" + rootName + ")\\n\\r" + item.getName();
            		List<Object> paramList = this.getProcessedWFItemTimesRecursive(theTable, itemList.getItemList(), rootWFItemName, row_count, wfItemsTotalElapsedTime);

            		row_count = Integer.parseInt(paramList.get(0).toString());
            		wfItemsTotalElapsedTime = Long.parseLong(paramList.get(1).toString());

            	}

            	// look for the wf items in the else list
            	ElseItemList elseItem = itemList.getElseItem();
            	if (elseItem != null && elseItem.getItemList().size() > 0) {

            		String rootElseItemName = "(" + rootName + ")\\n\\r" + elseItem.getName();
            		List<Object> paramList = this.getProcessedWFItemTimesRecursive(theTable, elseItem.getItemList(), rootElseItemName, row_count, wfItemsTotalElapsedTime);

            		row_count = Integer.parseInt(paramList.get(0).toString());
            		wfItemsTotalElapsedTime = Long.parseLong(paramList.get(1).toString());

            	}

            } else {

                // create a table entry for this item
        		DBRow row = new DBRow();
        		row.setRowNum(row_count);

        		DBColumn column = new DBColumn();
        		column.setUntypeData(item.getWorkflowId());
        		row.getColumns().add(column);

        		column = new DBColumn();
        		column.setUntypeData("(" + rootName + ")\n\r" + item.getName());
        		row.getColumns().add(column);

        		column = new DBColumn();
        		long workFlowElapseTime = item.getWorkFlowElapseTime();
        		column.setUntypeData(workFlowElapseTime);
        		row.getColumns().add(column);

        		theTable.getDbRows().add(row);

            	row_count++;
            	wfItemsTotalElapsedTime += workFlowElapseTime;

            }

        }

        // Index 0 is the next free row number and index 1 the running elapsed sum, which is the
        // order the callers parse back.
        List<Object> paramList = new ArrayList<>();
        paramList.add(row_count);
        paramList.add(wfItemsTotalElapsedTime);

        return paramList;
    }

    /**
     * {@inheritDoc}
     *
     */
	@Override
	public Map getActiveTransactions(Map model, ActvTxnParams actvTxnParams, Locale locale) throws CommandExecutionException {
		// With ajaxmode "TXN", builds live per-server workflow lists; in any other mode, puts the
		// stored history snapshots into the model, rebuilt to match the filters when needsFiltered
		// says so. Both modes also put the SERVERS map of IP to server name.
		try {
			ArrayList<String> accounts = new ArrayList<>();
			String[] accnts = null;

			// The visible accounts are the non-empty ACCNTS_LIST entries, or else the single
			// ACCOUNT_NAME. With neither, the list stays empty and live mode matches no workflow.
			if (model.get("ACCNTS_LIST") != null) {
        		accnts = (String[])model.get("ACCNTS_LIST");
        		for (int i=0; i<accnts.length; i++) {
        			String accnt = accnts[i];
        			if (accnt != null && accnt.length() > 0) {
        				accounts.add(accnt);
        			}
        		}
        	} else if (model.get("ACCOUNT_NAME") != null) {
        		accounts.add((String)model.get("ACCOUNT_NAME"));
        	}

			Iterable<ServerLoadStats> clusterStats = new ArrayList<>();
			try {
				// A failure here leaves the empty list in place, so the page still renders, just
				// with no SERVERS entries.
				clusterStats = SystemManager.getActiveServerClusterStatsRealTime();
			} catch (Exception e) { /* continue without cluster stats */ }

			ArrayList<String> serverUrls = new ArrayList<>();
			HashMap<String, String> serverUrlMap = new HashMap<>();

			try {
				if (clusterStats != null) {
		  	        for (ServerLoadStats stats : clusterStats) {
		  	        	try {
		         		   	if (stats != null && stats.getIpAddress() != null) {
		         		   		// Deduplicated by IP, so the first name seen for an IP is the one
		         		   		// kept in SERVERS.
		         		   		if (!serverUrls.contains(stats.getIpAddress())) {
		         		   			serverUrls.add(stats.getIpAddress());
		         		   			serverUrlMap.put(stats.getIpAddress(), stats.getName());
		         		   		}
		         		   	}
		  	        	} catch (Exception e) {
		  	        		e.printStackTrace();
		  	        	}
		         	}
			  	}
			} catch (Exception e) { /* continue without cluster stats */ }

		  	// put map of server ips to server names in model
            model.put("SERVERS", serverUrlMap);

            String frmAccount = null;
        	String wfGroup = null;
        	String wfName = null;
        	String selectedSrvr = null;

        	// Empty strings are turned into null here, and matchesFilter treats null as no
        	// restriction.
        	if (actvTxnParams.getAccountName() != null && actvTxnParams.getAccountName().length() > 0) {
        		frmAccount = actvTxnParams.getAccountName();
        	}
           	if (actvTxnParams.getWfGroupSplit() != null && actvTxnParams.getWfGroupSplit().length() > 0) {
           		wfGroup = actvTxnParams.getWfGroupSplit();
        	}
           	if (actvTxnParams.getWfNameSplit() != null && actvTxnParams.getWfNameSplit().length() > 0) {
           		wfName = actvTxnParams.getWfNameSplit();
        	}
           	if (actvTxnParams.getSrvrSelect() != null && actvTxnParams.getSrvrSelect().length() > 0) {
           		selectedSrvr = actvTxnParams.getSrvrSelect();
        	}

           	ArrayList<String> accntsFound = new ArrayList<>();
			ArrayList<Workflow> workflowList = new ArrayList<>();
			ArrayList<Workflow> allWfList = new ArrayList<>();

			// Live mode: reads current workflows per server, keeps those of visible accounts that
			// pass the filters, and tags each with its server's name.
			if ("TXN".equals((String)model.get("ajaxmode"))) {
				// get the currently active threads
				HashMap<ServerLoadStats, ArrayList<Workflow>> wfByIPMap = getActiveTransactions();
		  		HashMap<String, ArrayList<Workflow>> wfByUrlMap = new HashMap<>();

		  		for (ServerLoadStats stats : wfByIPMap.keySet()) {

		  			try {
		  				workflowList = new ArrayList<>();
		  				// With no server selected every server is used; otherwise only the server
		  				// whose name equals the selection, ignoring case.
		  				if (selectedSrvr == null || (stats != null && selectedSrvr.equalsIgnoreCase(stats.getName()))) {

		  					ArrayList<Workflow> wfList = wfByIPMap.get(stats);
			  				if (wfList != null) {

			  					// only workflows of accounts the user may see
			  					Iterator<Workflow> itr2 = wfList.iterator();
			  					while (itr2.hasNext()) {

			  						try {
			  							Workflow workflow = itr2.next();
			  							// The visibility check comes before the filter, and
			  							// accntsFound records every visible account seen even when
			  							// the filter drops its workflows, which the chart mode
			  							// below relies on.
			  							if (workflow != null && accounts.contains(workflow.getAccountName())) {

			  								// see if workflow matches filter params
			  								if (matchesFilter(workflow, wfGroup, accounts, frmAccount, wfName)) {
			  									// This changes the live Workflow object returned by
			  									// the active-thread lookup, not a copy made here.
			  									workflow.getWfSession().getTransaction().setHostName(stats.getName());
			  									workflowList.add(workflow);
			  								}

			  								if (!accntsFound.contains(workflow.getAccountName())) {
			  									accntsFound.add(workflow.getAccountName());
			  								}

			  							}

			  						} catch (Exception ex) {
			  							ex.printStackTrace();
			  						}
			  					}

			  				}

			  				// Keyed by server name, not URL, and an unselected server gets no
			  				// entry.
			  				wfByUrlMap.put(stats.getName(), workflowList);
			  				allWfList.addAll(workflowList);
		  				}

		  			} catch (Exception ex) {
		  				ex.printStackTrace();
		  			}
		  		}

		  		model.put("WORKFLOWS", allWfList);
		  		model.put("ACTIVE_TRANSACTION_SEARCH_PARAMS", actvTxnParams);

		  		String chartMode = "ACCNT";
		  		// The chart shows groups when a group filter is set or exactly one visible account
		  		// has active work. With two accounts seen and no group filter, it stays "ACCNT".
		  		if ((wfGroup != null && wfGroup.length() > 0) || (accntsFound.size() == 1)) {
		  			chartMode = "WFG";
		  		}
		  		model.put("ACTVTXN_CHART_MODE", chartMode);

		  		model.put("wfByUrlMap", wfByUrlMap);

			} else {

				// History mode: each snapshot is a map with "time" and host-prefixed keys such as
				// "srv1_wfsMap", "srv1_Active" and "srv1_memUsed".
				List<Map<String, Object>> filteredActiveThreadsHistoricalStats = new ArrayList<>();

				// get active threads from historical stats rather than instantaneous stats
				List<Map<String, Object>> activeThreadsHistoricalStats = getActiveThreadsHistoricalStats();

				// see if historical stats maps need to be changed
				if (needsFiltered(selectedSrvr, wfGroup, accounts, frmAccount, activeThreadsHistoricalStats, wfName)) {

					// get all of the server names and host names
					List<String> hostNames = new ArrayList<>();

					// Host names come from the first snapshot's keys, e.g. "srv1_Active" gives
					// "srv1". needsFiltered returns false for an empty history, so this get(0)
					// runs only when at least one snapshot exists.
					for (String key : activeThreadsHistoricalStats.get(0).keySet()) {
						try {
							if (!"time".equals(key) && key.contains("_")) {
								String[] splits = key.split("_");
								if (!hostNames.contains(splits[0])) {
									hostNames.add(splits[0]);
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (hostNames != null && !hostNames.isEmpty()) {
						try {
							List<String> filteredHostNames = new ArrayList<>();
							// Keeps only hosts found in the cluster stats that are not proxy
							// servers; if fetching the stats fails, the unfiltered host list is
							// used.
							List<ServerLoadStats> allStats = SystemManager.getServerClusterStats();
							for (String hostName : hostNames) {
								try {
									ServerLoadStats stat = allStats.stream().filter(s -> s.getName().equalsIgnoreCase(hostName)).findFirst().orElse(null);
									if (stat != null && !stat.isBGProxyServer()) {
										filteredHostNames.add(hostName);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							hostNames = filteredHostNames;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// Each snapshot is rebuilt from scratch, carrying over its time and the
					// per-host keys for the hosts that pass the server filter. The stored history
					// is read but not written.
					for (Map<String, Object> statsMap : activeThreadsHistoricalStats) {

						try {
							Map<String, Object> filteredStatsMap = new HashMap();

							// add the time
							filteredStatsMap.put("time", statsMap.get("time"));

							// The counts map is made once per snapshot and shared by every host's
							// "_wfs" entry, so it holds the snapshot's counts over all hosts, which
							// is what the workflow chart reads from any one of them.
							Map<String, Long> wfCountsMap = new HashMap<>();

							// loop through the host names to get active workflows and server stats
							for (String hostName : hostNames) {
								// The lists are made per host, so each host's Active and Total
								// figures hold its own workflows only.
								List<Workflow> actvWfList = new ArrayList<>();
								List<Workflow> totalWfList = new ArrayList<>();
								// A host that fails the server filter gets no keys at all in the
								// rebuilt snapshot, rather than zero values.
								try {
									// single server filter; the stored history itself is left unchanged
									if (hostName.equalsIgnoreCase(selectedSrvr)
											|| selectedSrvr == null || selectedSrvr.isEmpty()
											|| "ALL".equalsIgnoreCase(selectedSrvr)
											) {

										// the actual stats are two lists, one for active and one for total wfs
										Map<String, List<Workflow>> wfsMap = (Map<String, List<Workflow>>)statsMap.get(hostName + "_wfsMap");

										// Expects the keys "actvWfList" and "totalWfList". When
										// the map is missing or empty, the host's keys are still
										// written with counts of "0".
										if (wfsMap != null && !wfsMap.isEmpty()) {
											// loop over the list of active workflows and filter
											// on account/group/name
											for (Workflow wf : wfsMap.get("actvWfList")) {
												try {
													if (matchesFilter(wf, wfGroup, accounts, frmAccount, wfName)) {
														actvWfList.add(wf);
														// Counts by workflow key, e.g. two matching active
														// runs of one workflow give it a count of 2.
														wfCountsMap.merge(wf.getWfKey(), 1L, Long::sum);
													}
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}

											// loop over the list of total workflows and filter
											// on account/group/name
											for (Workflow wf : wfsMap.get("totalWfList")) {
												try {
													// see if the workflow matches the account results
													if (matchesFilter(wf, wfGroup, accounts, frmAccount, wfName)) {
														// Completed workflows are filtered but not counted
														// per workflow key, so the per-key counts cover
														// active workflows only.
														totalWfList.add(wf);
													}
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}

										}

										// add the values to the new filtered list
										filteredStatsMap.put(hostName + "_Active", String.valueOf(actvWfList.size()));
										// For example, two matching active and three matching
										// completed workflows give "_Active" "2" and "_Total" "5",
										// both stored as strings.
										filteredStatsMap.put(hostName + "_wfs", wfCountsMap);

										// total = completed + active
										filteredStatsMap.put(hostName + "_Total", String.valueOf(totalWfList.size() + actvWfList.size()));

										// we cannot filter this by host, just propagate the same value
										filteredStatsMap.put(hostName + "_memUsed", statsMap.get(hostName + "_memUsed"));

									}

								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}

							// add the filtered values
							filteredActiveThreadsHistoricalStats.add(filteredStatsMap);

						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}

					// add the new corrected list of historical stats map to model
					model.put("activeThreadsHistoricalStats", filteredActiveThreadsHistoricalStats);

				} else {

					// add the unfiltered list of historical stats map to model
					model.put("activeThreadsHistoricalStats", activeThreadsHistoricalStats);

				}

			}

			// The same model instance that came in is returned, now holding the added entries.
			return model;

        } catch (Exception e) {
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_TRANS_GET_", locale) + e.getMessage(), e);
        }
	}

	/**
	 * A null or empty account, group or name means no restriction, and "ALL" also lifts the
	 * account restriction. All comparisons ignore case; any exception gives false.
	 */
	private boolean matchesFilter(Workflow wf, String wfGroup, List<String> accounts, String frmAccount, String wfName) {
		boolean matches = false;
		try {
			String wfAccNm = (wf != null ? wf.getAccountName() : "");
			String wfGrpNm = (wf != null ? wf.getWorkflowGroupName() : "");
			String wfNm = (wf != null ? wf.getName() : "");

			// For example, account "ALL", group "grpA" and no name match every workflow whose
			// group is "GRPA" or "grpa", whatever its account or name.
			if ((frmAccount == null || frmAccount.isEmpty() || "ALL".equalsIgnoreCase(frmAccount) || (wf != null && frmAccount.equalsIgnoreCase(wfAccNm)))
					&& (wfGroup == null || wfGroup.isEmpty() || (wf != null && wfGroup.equalsIgnoreCase(wfGrpNm)))
					&& (wfName == null || wfName.isEmpty() || (wf != null && wfName.equalsIgnoreCase(wfNm)))
					) {
				matches = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return matches;
	}

	/**
	 * Decides whether the stored snapshots hold more than the filters ask for. Each snapshot's
	 * "filterKeys" map lists the servers, accounts, groups and workflow names it covers, and the
	 * first snapshot showing a mismatch returns true.
	 */
	private boolean needsFiltered(String selectedSrvr, String wfGroup, List<String> accounts,
			String frmAccount, List<Map<String, Object>> activeThreadsHistoricalStats, String wfName) {
		boolean needsFiltered = false;
		try {
			// When there is no server, account list, group or account filter, nothing is checked
			// and the history is used as stored.
			if ((selectedSrvr != null && !"ALL".equalsIgnoreCase(selectedSrvr)) || (accounts != null && !accounts.isEmpty()) || (wfGroup != null) || (frmAccount != null)) {
				for (Map<String, Object> statsMap : activeThreadsHistoricalStats) {
					Map<String, Set<String>> filterKeys = (HashMap<String, Set<String>>)statsMap.get("filterKeys");
					// An empty filterKeys map leaves the result false and moves on to the next
					// snapshot instead of stopping.
					if (filterKeys != null && filterKeys.isEmpty()) {
						needsFiltered = false;
					} else if (selectedSrvr != null && !selectedSrvr.isEmpty()
							&& !"ALL".equalsIgnoreCase(selectedSrvr)
							&& (filterKeys.get("servers").size() > 1 || (filterKeys.get("servers").size() > 0 && !filterKeys.get("servers").contains(selectedSrvr)))
							) {
						needsFiltered = true;
						break;
					} else if (includesBGProxy(filterKeys)) {
						// if even just one has a BG proxy, then need to filter
						needsFiltered = true;
						break;
					} else if (frmAccount != null && !frmAccount.isEmpty()
							&& !"ALL".equalsIgnoreCase(frmAccount)
							&& (filterKeys.get("accounts").size() > 1 || (filterKeys.get("accounts").size() > 0 && !filterKeys.get("accounts").contains(frmAccount)))
							) {
						needsFiltered = true;
						break;
					} else if (wfGroup != null && !wfGroup.isEmpty()
							&& (filterKeys.get("groups").size() > 1 || (filterKeys.get("groups").size() > 0 && !filterKeys.get("groups").contains(wfGroup)))
							) {
						needsFiltered = true;
						break;
					} else if (wfName != null && !wfName.isEmpty()
							&& (filterKeys.get("wfnames").size() > 1 || (filterKeys.get("wfnames").size() > 0 && !filterKeys.get("wfnames").contains(wfName)))
							) {
						needsFiltered = true;
						break;
					}
				}
			} else {
				needsFiltered = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return needsFiltered;
	}

	/**
	 * Looks up each server name from filterKeys in the cluster stats, ignoring case, and returns
	 * true on the first one flagged as a proxy. Names missing from the stats count as not proxies,
	 * and any exception gives false.
	 */
	private boolean includesBGProxy(Map<String, Set<String>> filterKeys) {
		boolean retVal = false;
		try {
			if (filterKeys != null && !filterKeys.isEmpty()
					&& filterKeys.get("servers") != null && !filterKeys.get("servers").isEmpty()
					) {
				List<ServerLoadStats> allStats = SystemManager.getServerClusterStats();

				for (String srvr : filterKeys.get("servers")) {
					ServerLoadStats stat = allStats.stream().filter(s -> s.getName().equalsIgnoreCase(srvr)).findFirst().orElse(null);
					if (stat != null && stat.isBGProxyServer()) {
						retVal = true;
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	public HashMap<ServerLoadStats, ArrayList<Workflow>> getActiveTransactions() {

		// get the currently active threads
		HashMap<ServerLoadStats, ArrayList<Workflow>> actvTxnMap = new HashMap<>();

	    // Uses the "webOnlyInfo" view of every server's active threads; a null list is replaced by
	    // an empty one so callers can iterate without null checks.
	    Map<ServerLoadStats, ActiveThreads> mp = SystemManager.getSystem().getAllActiveThreads("webOnlyInfo");

	    if (mp != null) {
	    	for (Map.Entry<ServerLoadStats, ActiveThreads> entry : mp.entrySet()) {
	    		ServerLoadStats stats = entry.getKey();
	    		ArrayList<Workflow> workflowList = entry.getValue().getWorkflows();
	    		actvTxnMap.put(stats, (workflowList != null ? workflowList : new ArrayList<Workflow>()));
	    	}
	    }

	    return actvTxnMap;
	}

	/**
	 * Same as the live lookup above but keyed by server IP; two entries with the same IP leave
	 * only the last one.
	 */
	public HashMap<String, ArrayList<Workflow>> getActiveTransactionsByServer(Iterable<ServerLoadStats> clusterStats, Locale locale) {

		// get the currently active threads
		HashMap<String, ArrayList<Workflow>> actvTxnMap = new HashMap<>();

	    Map<ServerLoadStats, ActiveThreads> mp = SystemManager.getSystem().getAllActiveThreads("webOnlyInfo");

	    if (mp != null) {
	    	for (Map.Entry<ServerLoadStats, ActiveThreads> entry : mp.entrySet()) {
	    		ServerLoadStats stats = entry.getKey();
	    		ArrayList<Workflow> workflowList = entry.getValue().getWorkflows();
	    		actvTxnMap.put(stats.getIpAddress(), (workflowList != null ? workflowList : new ArrayList<Workflow>()));
	    	}
	    }

	    return actvTxnMap;
	}

	public HashMap<String, ArrayList<Workflow>> getHistoricalActiveTransactionsByServer(Iterable<ServerLoadStats> clusterStats, Locale locale) {

		// get the historical active threads
		HashMap<String, ArrayList<Workflow>> actvTxnMap = new HashMap<>();

	    // The "historicalWebOnlyInfo" view is read here, and the historical workflow lists rather
	    // than the live ones are taken from it.
	    Map<ServerLoadStats, ActiveThreads> mp = SystemManager.getSystem().getAllActiveThreads("historicalWebOnlyInfo");

	    if (mp != null) {
	    	for (Map.Entry<ServerLoadStats, ActiveThreads> entry : mp.entrySet()) {
	    		ServerLoadStats stats = entry.getKey();
	    		ArrayList<Workflow> workflowList = entry.getValue().getHistoricalWorkflows();
	    		actvTxnMap.put(stats.getIpAddress(), (workflowList != null ? workflowList : new ArrayList<Workflow>()));
	    	}
	    }

	    return actvTxnMap;
	}

	public List<Map<String, Object>> getActiveThreadsHistoricalStats() {
		BridgeGateController bgController = BridgeGateController.getInstance();
        // Returns the local controller's own history snapshots, not those of other cluster
        // servers.
        return bgController.getActiveThreads().getHistoricalStats();
	}

	public Map<String, List<Map<String, Object>>> getHistoricalActiveThreadsStatsByServer(Iterable<ServerLoadStats> clusterStats, Locale locale) {

		// get the historical active threads
		Map<String, List<Map<String, Object>>> historicalActiveThreadsMap = new HashMap<>();

	    Map<ServerLoadStats, ActiveThreads> mp = SystemManager.getSystem().getAllActiveThreads("historicalWebOnlyInfo");

	    if (mp != null) {
	    	for (Map.Entry<ServerLoadStats, ActiveThreads> entry : mp.entrySet()) {
	    		ServerLoadStats stats = entry.getKey();
	    		List<Map<String, Object>> historicalActiveThreadsStats = entry.getValue().getHistoricalStats();
	    		// A null history is replaced by an empty list, so every server in the map has a
	    		// list.
	    		historicalActiveThreadsMap.put(stats.getIpAddress(), (historicalActiveThreadsStats != null ? historicalActiveThreadsStats : new ArrayList<Map<String, Object>>()));
	    	}
	    }

	    return historicalActiveThreadsMap;
	}

	@Override
	public void cleanupTempArchiveFilesExecutor(final Workflow workflow, final String existingStatus, final ArrayList queuedList) {

		// A new single-thread executor is created per call, so the caller returns at once and the
		// cleanup runs on its own thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();

        // submit the cleanup task to the executor
        executor.submit(() -> {

            // The task shuts down its own executor after the cleanup, and the finally block forces
            // shutdownNow, so the thread does not outlive this one job.
            try {

                // clean up the temp archive files
            	cleanupTempArchiveFiles(workflow, existingStatus, queuedList);

                // shutdown the executor
                executor.shutdown();

                // wait and give 5 sec for it to finish
                executor.awaitTermination(5, TimeUnit.SECONDS);

            } catch (InterruptedException e) {
                Log.debug(getClass(), () -> "cleanupTempArchiveFilesExecutor() error: " + e.getMessage(), e);
            } finally {
                if (!executor.isTerminated()) {
                	Log.debug(getClass(), () -> "cleanupTempArchiveFilesExecutor() executor is not terminated().");
                }

                executor.shutdownNow();
                Log.debug(getClass(), () -> "cleanupTempArchiveFilesExecutor() calling executor shutdownNow().");
            }
        });

	}

	/**
	 *
	 * This method will cleanup the temp outbound files linked to the workflow Object.
	 *
	 * @param workflow Workflow which contains the tempOutboundFiles and transaction Object
	 * @param existingStatus The initial status before the rollback.
	 * @param queuedList The list of outbound files that have been generated thus far.
	 *        This list will be included for rollback from completed status.
	 */
	@Override
	public void cleanupTempArchiveFiles(final Workflow workflow, final String existingStatus, final ArrayList queuedList) {
		try {

			// Without a session and its transaction, nothing is done.
			if (workflow != null && workflow.getWfSession() != null && workflow.getWfSession().getTransaction() != null) {

				Transaction trans = workflow.getWfSession().getTransaction();
				boolean cleanupFiles = false;

				// Cleanup runs only when the transaction was queued or some outbound items were
				// already generated. A null existingStatus throws here, and the exception is only
				// logged by the outer catch.
				if (existingStatus.equalsIgnoreCase(IWorkflowStatus.STATUS_QUEUED) || (queuedList != null &&!queuedList.isEmpty())) {
				    cleanupFiles = true;
				    WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
				    // The stored template is reloaded to restore the group, archive flags and
				    // SendData inbound/outbound ids, which the file lookups below need to rebuild
				    // paths.
				    Workflow masterWf = wftm.loadWfFromWfGroup(workflow.getAccountName(),
				    		                               workflow.getWorkflowGroupName(),
				    		                               workflow.getName());

				    if (masterWf != null) {
					    workflow.setWfGroup(masterWf.getWfGroup());
					    workflow.setArchiveTransactionData(masterWf.archiveTransactionData());
				        // Items are matched by id; template items with no counterpart in the
				        // running workflow are skipped.
				        Iterator itr1 = masterWf.getWorkFlowItemsSequential().iterator();
				        while (itr1.hasNext()) {
				        	IWorkflowItem masterWfItem = (IWorkflowItem)itr1.next();
				        	if (masterWfItem != null) {
				        		IWorkflowItem workflowItem = workflow.getWfItemById(masterWfItem.getId());
				        		if (workflowItem != null) {
				        			workflowItem.setArchiveTransactionData(masterWfItem.archiveTransactionData());
				        			if (workflowItem instanceof SendData) {
				        				((SendData)workflowItem).setInboundId(((SendData)masterWfItem).getInboundId());
				        				((SendData)workflowItem).setOutboundId(((SendData)masterWfItem).getOutboundId());
				        	        }
				        		}
				        	}
				        }

					    Date originalDate = workflow.getWfSession().getOriginalTransDate();
					    workflow.getWfSession().setOriginalTransDate(originalDate);
					    // Temp file locations are rebuilt from the transaction's original date, so
					    // the files found below are those of the original run.
					    workflow.getWfSession().changeTempFileLocations(originalDate);
					    workflow.getWfSession().setWorkflowName(masterWf.getName());
					    workflow.getWfSession().setWorkflow(workflow);

				    }
				}

				try {
				    if (cleanupFiles && queuedList != null) {
					    Iterator itr2 = queuedList.iterator();
					    while (itr2.hasNext()) {
					    	IWorkflowItem queuedItem = (IWorkflowItem) itr2.next();
					    	if (queuedItem instanceof SendData) {

					    		// Only SendData items that do not archive their data are deleted;
					    		// items that archive keep their files.
					    		if (!((SendData)queuedItem).archiveTransactionData()) {

									// check if an archive file exists
							    	DataStream outboundDs = getTransactionsArchivedFile(workflow.getWfSession(), (SendData)queuedItem, trans);

							    	if (outboundDs != null) {
							    		try {
							    		    // A failed delete is logged, and the stream is still
							    		    // closed.
							    		    outboundDs.getFile().delete();
							    		} catch (Exception e) {
							    			Log.debug(getClass(), e.getMessage());
							    		}

							    		outboundDs.close();

						    		} else {

						    			// Temporary outbound files are listed by the item's
						    			// outbound id; each is deleted and its stream closed.
						    			ArrayList<DataStream> fileNameList = (ArrayList)workflow.getWfSession().getTmpOutboundFileNames().get(((SendData)queuedItem).getOutboundId());
						    			if (fileNameList != null && !fileNameList.isEmpty()) {
						    				Iterator outFileItr = fileNameList.iterator();
						    				while (outFileItr.hasNext()) {

						    					DataStream ds = (DataStream)outFileItr.next();
						    					if (ds != null) {
						    						try {
									    				ds.getFile().delete();
									    			} catch (Exception e) {
									    				Log.debug(getClass(), e.getMessage());
									    			}

									    			ds.close();
						    					}
						    				}
						    			}
						    		}
								}
					    	}
					    }
				    }

				} catch (Exception e) {
					Log.debug(getClass(), e.getMessage());
				}

			}

		} catch (Throwable th) {
			// Any error, including a null status, ends the cleanup with only a debug log entry, so
			// callers never see it.
			Log.debug(getClass(), () -> th.getMessage(), th);
		}
	}

	/**
	 * This method will retrieve the archived outbound file.
	 *
	 * @param wfSession WFSession object
	 * @param sendData SendData object
	 * @param trans Transaction object

	 * @return Data Stream object
	 */
	public DataStream getTransactionsArchivedFile(WFSession wfSession, SendData sendData, Transaction trans) {
    	// Builds the path where an item's archived inbound data would be stored and registers a
    	// DataStream for it. Returns null when the item has no inbound id.
    	DataStream ds = null;
    	String inboundID = sendData.getInboundId();

    	if (inboundID != null && !inboundID.isEmpty()) {

	        // Get the accountName, workflow groupName, and datastream from workflow session
	        String transID = trans.getTransactionId();
	        String accountName = wfSession.getAccount().getAccountName();
	        String wfGroupName = wfSession.getWorkflow().getWfGroup().getName();
	        String wfName = wfSession.getWorkflowName();
	        String wfID = wfSession.getWorkflow().getId();
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
	        String dtFmt = formatter.format(wfSession.getOriginalTransDate()).toString();
	        // For transaction "T1", account "Acct", workflow "Wf" with id "9" and inbound "IN1",
	        // this gives <archive root>/acct/<group lowercased>/<yyyyMMdd of original
	        // date>/T1.Acct.Wf.9.IN1.DAT. The account is lowercased in the directory but kept
	        // as-is in the file name.
	        String fileLocation = BridgeGateController.getInstance().getDataArchiveRootDir() + File.separator + accountName.toLowerCase() +
	                File.separator + wfGroupName.toLowerCase() + File.separator + dtFmt;
    		String fileName = transID + "." + accountName + "." + wfName + "." + wfID + "." + inboundID + ".DAT";
	    	File dsFile = new File(fileLocation + File.separator + fileName);
	       	ds = new DataStream(dsFile);
	       	// The stream is registered in the session under the inbound id, replacing any stream
	       	// already stored there.
	       	wfSession.getInboundDataStreamMap().put(inboundID, ds);
    	}
    	return ds;
    }

}
