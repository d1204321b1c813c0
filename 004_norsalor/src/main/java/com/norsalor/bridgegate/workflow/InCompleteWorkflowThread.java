/*
 * Reruns one incomplete workflow as a queued worker job. execute() first marks the stored
 * transaction PROCESSING and persists it, then checks the workflows of its parent transactions.
 * Unless the transaction is already running or a parent is still incomplete, it loads the current
 * definition of the same workflow from its group and executes that master copy with the incomplete
 * workflow's session, ids and item statuses. DataStream adapter checks and the master's bypass
 * setting can instead set the workflow to error or paused without a rerun. Afterwards the
 * session's logger thread is closed and IncompleteWFManager is told to drop the workflow and count
 * it as processed.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.data.Tuple3;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.IncompleteWFManager;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.util.log.Log;

import java.util.ArrayList;

public class InCompleteWorkflowThread implements IWorker {

	/**
	 * The workflow being rerun; the constructor casts it to Workflow without a check.
	 */
	private IWorkflowItem incompleteWorkflow = null;
	/**
	 * Key passed to logging and to IncompleteWFManager.removeRealtimeWorkflow. It starts as the
	 * incomplete workflow's key and is replaced by the master workflow's key once a master is
	 * found.
	 */
	private String workflowKey = null;

	/**
	 * A null argument fails here with NullPointerException, and one that is not a Workflow fails
	 * with ClassCastException, before any job runs.
	 */
	public InCompleteWorkflowThread(IWorkflowItem _incompleteWorkflow) {
		super();
		setIncompleteWorkflow(_incompleteWorkflow);
		setWfKey(((Workflow)_incompleteWorkflow).getWfKey());
	}


	@Override
	public void execute() {
		Log.info(getClass(), "execute() - Started InComplete Workflow Thread for Transaction" + getIncompleteWorkflow().getTransactionId());
		try {
			WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
			
			Workflow wf =  (Workflow) getIncompleteWorkflow() ;
			
			// Set only when a parent transaction's workflow loads and is not complete; it makes
			// the later step skip the rerun.
			boolean parentIncomplete = false;
			if (wf != null && wf.getWfSession() != null && wf.getWfSession().getTransaction() != null) {
				// A failure to save this status is only logged at debug level and does not stop
				// the rerun.
				try {
					//mark wf as processing
					wf.getWfSession().getTransaction().setStatus(IWorkflowStatus.STATUS_PROCESSING);
					WorkFlowPersister.getInstance().saveTransactionItem(wf.getWfSession().getTransaction(), wf.getWfSession());

				} catch (Exception ex) {
					if (Log.isDebug(getClass())) {
						Log.debug(getClass(), "execute() Error setting transaction status", ex);
					}
				}

				try {  // set workflow to PROCESSING from QUEUED_FOR_REPROCESSING
					boolean processing = true;
					wf.setStatusToProcessingForQueuedForReprocessing(processing);
				} catch (Exception ex) {
					if (Log.isDebug(getClass())) {
						Log.debug(getClass(), " Error setting workflow status to PROCESSING from QUEUED_FOR_REPROCESSING", ex);
					}
				}				
				
				
				
				try {
					ArrayList<TransactionLink> parentWorkflowList = wf.getWfSession().getTransaction().getTransactionLinksByType(TransactionLink.PARENT);
					// A parent that is still incomplete stops the scan with break, and this thread
					// then skips the rerun steps below.
					if (parentWorkflowList != null && parentWorkflowList.size() > 0) {
						for (TransactionLink tl : parentWorkflowList) {
							// If a parent's workflow cannot be loaded (null), it neither blocks
							// nor errors this one.
							Workflow parentWf = WorkFlowPersister.getInstance().getWorkFlow(tl.getTransactionRootId(), -1, true);
							if (parentWf != null && !parentWf.isComplete()) {
								//if one of the parent's workflow is not complete, then it  is not time to restart this workflow - skip
								parentIncomplete = true;
								break;
							}
							// An errored parent sets this workflow to error with a localized key.
							// It leaves parentIncomplete false and keeps the loop running, so the
							// rerun steps below are still tried.
							if (parentWf != null && IWorkflowStatus.STATUS_ERROR.equals(parentWf.getStatus())) {
								try {
									String errMsg = LocalizedText.encodeKey("_PARENT_WF_OF_INCOMPLETE_WF_IS_ERROR_");
									wf.setStatusToErrorForProcessingOrQueue(errMsg);
								} catch (Exception ex) {
										if (Log.isDebug(getClass())) {
											Log.debug(getClass(), " Error setting workflow status", ex);
										}
								}
							}
						}
					}
				} catch (Exception ex) {
					if (Log.isDebug(getClass())) {
						Log.debug(getClass(), "execute() error getting parentWorkflowList. ", ex);
					}
				}
				
			}
			

			try {

				// A transaction that the controller reports as in progress is left alone, and this
				// check takes precedence over the parent check.
				boolean isInProgress = BridgeGateController.getInstance().isTransactionInProgress(wf.getTransactionId());
				if (isInProgress) {
					Log.debug(getWfKey(), getClass(), () -> "execute() Transaction number found in the inprogress list " + wf.getTransactionId());
				} else if (parentIncomplete) {
					Log.debug(getWfKey(), getClass(), () -> "execute() Parent workflow not complete, skipping rerun of " + wf.getTransactionId());
				} else {
					Log.debug(getWfKey(), getClass(), () -> "execute() Transaction number **** NOT **** found in the inprogress list " + wf.getTransactionId());

					// The session needs an account with a name and an id. It is reloaded by the
					// workflow's account name, and if that yields no account or no name, a new
					// Account built from the name alone is set.
					if (wf.getWfSession().getAccount() == null || wf.getWfSession().getAccount().getAccountName() == null || wf.getWfSession().getAccount().getAccountId() == null) {
						wf.getWfSession().setAccount( AdminPersister.getInstance().getAccountByName(wf.getAccountName()));
						if (wf.getWfSession().getAccount() == null || wf.getWfSession().getAccount().getAccountName() == null) {
							wf.getWfSession().setAccount(new Account(wf.getAccountName()));
						}
					}

					if (Log.isDebug(getClass())) {
						Log.debug(getWfKey(), getClass(), () -> "execute() - workflow: " + getWfKey());
					}
					

					// The group is loaded from the templates by account and group name, and the
					// master is the group's workflow with the same name. The current definition
					// runs, not the stored copy.
					WorkflowGroup wfg =  wftm.loadWf(wf.getAccountName(), wf.getWorkflowGroupName());
					if (wfg != null) {
						Workflow masterWf = wfg.getWorkflow(wf.getName());

						if (masterWf != null) {
	
							// From here on, the logs and the final removeRealtimeWorkflow call use
							// the master's key.
							setWfKey(masterWf.getWfKey());
	
							boolean skipRunningIncompleteWorkflow = false;
							try {
								// With the first flag false nothing changes. With it true, a false
								// second flag gives error; otherwise the inner first or second
								// flag gives error, and if neither is set the incomplete items are
								// paused. All four of these outcomes set
								// skipRunningIncompleteWorkflow, so a workflow reported with a
								// DataStream adapter is not rerun here.
								Tuple3<Boolean, Boolean, Tuple3<Boolean, Boolean, Boolean>> results = BridgeGateWFAPI.hasDataStreamAdapter(masterWf, wf);
								if (results.getFirst()) {
									Tuple3<Boolean, Boolean, Boolean> tests = results.getThird();
									if (!results.getSecond()) {
										skipRunningIncompleteWorkflow = true;
										BridgeGateWFAPI.setDataStreamIncompletesToError(wf, true, LocalizedText.encodeKey("_DATASTREAM_NOARCHIVE_IWF_MGR_STATUS_TO_ERROR_"), LocalizedText.encodeKey("_DATASTREAM_CW_NOARCHIVE_IWF_MGR_STATUS_TO_ERROR_"));
									} else {
										if (tests.getFirst()) {
											skipRunningIncompleteWorkflow = true;
											BridgeGateWFAPI.setDataStreamIncompletesToError(wf, true, LocalizedText.encodeKey("_DATASTREAM_SENDEACH_IWF_MGR_STATUS_TO_ERROR_"), 	LocalizedText.encodeKey("_DATASTREAM_CW_SENDEACH_IWF_MGR_STATUS_TO_ERROR_"));			
										} else if (tests.getSecond()) {
											skipRunningIncompleteWorkflow = true;
											BridgeGateWFAPI.setDataStreamIncompletesToError(wf, true, LocalizedText.encodeKey("_DATASTREAM_NOLINKS_IWF_MGR_STATUS_TO_ERROR_"), LocalizedText.encodeKey("_DATASTREAM_CW_NOLINKS_IWF_MGR_STATUS_TO_ERROR_"));			
										} else {
											// Reached only when the second flag is true, so this
											// branch always pauses, passing STATUS_PAUSED and null
											// as the second message.
											if (results.getSecond()) {
												skipRunningIncompleteWorkflow = true;
												BridgeGateWFAPI.setDataStreamIncompletesToStatus(wf, true, LocalizedText.encodeKey("_DATASTREAM_ARCHIVE_IWF_MGR_STATUS_TO_PAUSE_"), null, IWorkflowStatus.STATUS_PAUSED, false);
											}
										}
									}
								}
	
							} catch (Exception ex) {
								// If the check throws, the failure is logged at debug level and
								// skip stays false, so the rerun still goes ahead.
								if (Log.isDebug(getClass())) {
									Log.debug(getClass(), "execute() error determining if worfklow has DataStream Adapter. ", ex);
								}
							}
	
							// Bypass is tested before the DataStream skip, so it wins. The
							// transaction is ended, set to ERROR and persisted, then the workflow
							// itself is set to error with a localized key.
							if (masterWf.isBypassIncompleteWorkflowManager()) {
								if (wf != null && wf.getWfSession() != null && wf.getWfSession().getTransaction() != null) {
									try {
										wf.getWfSession().getTransaction().endTransaction();
										wf.getWfSession().getTransaction().setStatus(IWorkflowStatus.STATUS_ERROR);
										WorkFlowPersister.getInstance().saveTransactionItem(wf.getWfSession().getTransaction(), wf.getWfSession());

									} catch (Exception ex) {
										if (Log.isDebug(getClass())) {
											Log.debug(getClass(), "execute() Error setting transaction status", ex);
										}
									}
								}

								try {
									wf.setStatusToErrorForProcessingOrQueue(LocalizedText.encodeKey("_BYPASS_INCOMPLETE_WF_MGR_STATUS_TO_ERROR_"), true);
	
									String wkg = wfg == null ? "" : wfg.toString();
									String nm = wf == null ? "" : wf.toString();
									if (Log.isDebug(getClass())) {
										Log.debug(getWfKey(), getClass(), "execute() - This Workflow has Bypass Incomplete Workflow Manager enabled "
												+ "which results in the Status of this Workflow and the Workflow Item to be set to Error. "
												+ "Changing status to Error for: " + wkg + " - Workflow Name: " + nm);
									}
								} catch (Exception ex) {
									if (Log.isDebug(getClass())) {
										Log.debug(getClass(), "execute() Error setting workflow status", ex);
									}
								}
							} else if (skipRunningIncompleteWorkflow) {
								Log.info(getClass(), "execute() skip Running IncompleteWorkflow due to DataStream adapter - Workflow - " + masterWf.getName() + " TransId " +  masterWf.getTransactionId());
							} else {
								// The master takes the incomplete run's workflow and transaction
								// ids, and setWFItemStatus gets the master's items together with
								// the incomplete workflow. Execution then continues the same
								// transaction using the stored session.
								masterWf.setWorkflowId(wf.getWorkflowId());
								masterWf.setTransactionId(wf.getTransactionId());
								Log.info(getWfKey(), getClass(), "execute() - Workflow - " + masterWf.getName() + " TransId " +  masterWf.getTransactionId());
								BridgeGateWFAPI.setWFItemStatus(masterWf.getItemList(), wf);

								if (Log.isDebug(getClass())) {
									Log.debug(getWfKey(), getClass(), "execute() - transactionId:" + wf.getWfSession().getTransaction().getTransactionId());
									Log.debug(getWfKey(), getClass(), "execute() - master workflow: " + masterWf.getWfKey());
									Log.debug(getWfKey(), getClass(), "execute() -  wf.getWfSession().getInboundDataStreamMap(): " + wf.getWfSession().getInboundDataStreamMap());
								}
								// Flagged as a reprocess before execute is called. Any Throwable
								// from the run is logged here, so the cleanup below still happens.
								masterWf.setReprocessingIncomplete(true);
								try {
									masterWf.execute(wf.getWfSession());									
								} catch (Throwable t) {
									Log.error(getWfKey(), getClass(), "execute() - Throwable", t);
								}
							}
						} else {
							// The group loaded but holds no workflow of this name, so the
							// incomplete one is set to error instead of run.
							wf.setStatusToErrorForProcessingOrQueue();
							String wkg = wfg == null ? "" : wfg.toString();
							String nm = wf == null ? "" : wf.toString();
							Log.error(getWfKey(), getClass(), "execute() - Workflow is not found on server. Changing status to Error for: " + wkg + " - Workflow Name: " + nm);							
						}
					} else {
						// No group was found for this account and group name, so the workflow is
						// set to error.
						wf.setStatusToErrorForProcessingOrQueue();

						String wkg = wfg == null ? "" : wfg.toString();
						String nm = wf == null ? "" : wf.toString();
						Log.error(getWfKey(), getClass(), "execute() - Workflow is not found on server. Changing status to Error for: " + wkg + " - Workflow Name: " + nm);							
					}
				}
			} catch (Throwable t) {
				// Any failure in the steps above sets the workflow to error; if that also throws,
				// the second Throwable is logged.
				try {
					wf.setStatusToErrorForProcessingOrQueue();
				} catch ( Throwable t2) {
					Log.error(getWfKey(), getClass(), "execute() - Throwable", t2);
				}
			} finally {
				
				//this closes the logger thread of the workflow session
				if (wf != null && wf.getWfSession() != null) wf.getWfSession().closeLoggerThread();
			}
			
			// Reached only when nothing escapes the inner block. A Throwable from the template
			// maintenance constructor, or from closing the logger thread, skips this removal and
			// goes to the printStackTrace handler.
			IncompleteWFManager.getInstance().removeRealtimeWorkflow(getWfKey());
			
		} catch (Throwable t) {			
			t.printStackTrace();
		} finally {
			if (Log.isDebug(getClass())) {
				Log.debug(getWfKey(), getClass(), "execute() - Finished re-processing InComplete Workflow " + getWfKey());
			}

			// Counted even when the job failed or was skipped, so the processed count grows by one
			// for every job that entered this try block.
			IncompleteWFManager.getInstance().incrementProcessed();
		}


	}


	private IWorkflowItem getIncompleteWorkflow() {
		return incompleteWorkflow;
	}


	private void setIncompleteWorkflow(IWorkflowItem _incompleteWorkflow) {
		this.incompleteWorkflow = _incompleteWorkflow;
	}


	private String getWfKey() {
		return workflowKey;
	}


	private void setWfKey(String workflowKey) {
		this.workflowKey = workflowKey;
	}
}
