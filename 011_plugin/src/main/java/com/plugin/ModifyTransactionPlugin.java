/*
 * Implements a plugin that takes a transaction id with a new status and/or a comment, loads the
 * stored workflow for that id, and updates its transaction. execute reads the three inbound
 * arguments and gives a status change priority over a comment-only update. A status change pauses
 * the QOS manager's reprocessing of queued workflows and marks queued items as removed from the
 * queue, deleting their non-archived output files first. It then builds row arrays that
 * doChangeTxnStatus persists, and resumes reprocessing in a finally block. All results collect in
 * the instance map retVal, which every method writes to, and any error messages are returned under
 * ERRORS.
 */
package com.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.services.QOSManager;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Inbound arguments are TRANSACTION_ID, NEW_STATUS and COMMENT; outbound keys are SUCCESS
 * ("TRUE"/"FALSE") and ERRORS.
 */
public class ModifyTransactionPlugin extends PluginBase{

	private static final long serialVersionUID = 1L;
	private static final String TRANSACTION_ID = "TRANSACTION_ID";
	private static final String NEW_STATUS = "NEW_STATUS";
	private static final String COMMENT = "COMMENT";
	private static final String SUCCESS = "SUCCESS";
	private static final String ERRORS = "ERRORS";

	/**
	 * Created once per instance and never cleared, so a key written by one execute call, such as
	 * ERRORS, is still present in later calls on the same instance unless overwritten.
	 */
	private Map<String,Object> retVal = new HashMap();

	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("MODIFY_TXN_PLUGIN_DESCR");
	}

	public HashMap execute(HashMap args) throws BridgeGateException {
		// SUCCESS starts as "FALSE" on every call; only the handlers below set it to "TRUE".
		retVal.put(SUCCESS, "FALSE");
		// Each argument is read through Option with an empty-string default, so the checks below
		// compare against an empty string.
		String transId=Option.of((String)args.get(TRANSACTION_ID)).getOrElse("");
		String argsComment=Option.of((String)args.get(COMMENT)).getOrElse("");
		String newStatus=Option.of((String)args.get(NEW_STATUS)).getOrElse("");
		// The localized SELECT entry, listed first by getStatuses, means no status was chosen, so
		// it is treated as an empty status.
		if(LocalizedText.getLocalizedString("SELECT").equals(newStatus)){
			newStatus="";
		}
		appendStatusMessage("ModifyTransactionPlugin " + TRANSACTION_ID + ": " + transId);
		appendStatusMessage("ModifyTransactionPlugin " + COMMENT + ": " + argsComment);
		appendStatusMessage("ModifyTransactionPlugin " + NEW_STATUS + ": " + newStatus);
		// An empty id records an error and skips both handlers, leaving SUCCESS at "FALSE".
		if ((transId == null)  || (transId.length() == 0)) {
			appendErrorMessage("ModifyTransactionPlugin:" + LocalizedText.getLocalizedString("TRANSACTION_ID_REQUIRED"));
		} else {
			try {
				// When both a status and a comment are given, only doChangeStatus runs, and it
				// appends the comment to its status-change note; doAddComment runs only when no
				// status is given.
				if (!newStatus.isEmpty()) {
					retVal.putAll(doChangeStatus(args));
				} else if (!argsComment.isEmpty()) {
					retVal.putAll(doAddComment(args));
				} else {
					appendErrorMessage("ModifyTransactionPlugin:" + LocalizedText.getLocalizedString("STATUS_OR_COMMENT_REQUIRED"));
				}
			} catch (Exception e) {
				// Handler exceptions are only printed; SUCCESS keeps whatever value it had when
				// the exception was thrown.
				e.printStackTrace();
			}
		}

		if (!getErrorMessages().isEmpty()) {
			String errors;
			try {
				// Messages are returned as a JSON array string, e.g. ["a","b"]; if serialization
				// fails they are joined as a|b instead.
				errors = new ObjectMapper().writeValueAsString(getErrorMessages());
			} catch (JsonProcessingException e) {
				errors = Joiner.on("|").join(getErrorMessages());
			}
			retVal.put(ERRORS, errors);
		}
		
		appendStatusMessage("ModifyTransactionPlugin " + SUCCESS + ": " + retVal.get(SUCCESS));
		// The cast holds because retVal is created as a HashMap.
		return (HashMap) retVal;
	}

	public  Map<String, Object> doAddComment(HashMap args) throws BridgeGateException{
		String transId=Option.of((String)args.get(TRANSACTION_ID)).getOrElse("");
        String argsComment=Option.of((String)args.get(COMMENT)).getOrElse("");
        // The account id is read only when the current session has a transaction with an id;
        // otherwise it stays empty.
        String thisAccountID="";
        if(getWfSession() != null && getWfSession().getTransaction() !=null && getWfSession().getTransaction().getTransactionId()!=null){
            thisAccountID=getWfSession().getAccount().getAccountId();
        }

        String thisTxnID=null;
        if(getWfSession() != null && getWfSession().getTransaction()!=null && getWfSession().getTransaction().getTransactionId()!=null){
            thisTxnID=getWfSession().getTransaction().getTransactionId();
        }
		// The name recorded in comments and events is the current session's transaction id, or
		// "-999" when there is none; interactionUserID then receives the same value.
		String interactionUserName=Option.of(thisTxnID).getOrElse("-999");
		String interactionUserID=Option.of(interactionUserName).getOrElse("-999");
        String comment="";
		comment=argsComment;
		try{



			// The workflow is loaded by the id from the arguments, which is separate from the
			// session transaction used above.
			Workflow workflow=WorkFlowPersister.getInstance().getWorkFlow(transId);

			// transaction id's exists
			if (workflow != null  && workflow.getWfSession() != null &&
					workflow.getWfSession().getTransaction() != null){


				Transaction trans=workflow.getWfSession().getTransaction();

				try{
					// Timestamp uses a 12-hour clock with an AM/PM marker and no seconds.
					SimpleDateFormat formatter= new SimpleDateFormat("MM/dd/yyyy hh:mm a");
					String dtStr=formatter.format(new Date()).toString();
					if(comment!=null && comment.length()>0){
						// Each entry is "<timestamp> <name>-> <text>", appended to any existing
						// comment after a "<br>", so the whole history stays in one field; e.g.
						// existing "A" plus "B" gives "A<br><timestamp> -999-> B".
						comment=dtStr + " " + interactionUserName + "-> " + comment;
						if(trans.getComment()!=null && trans.getComment().length()>0){
							comment=trans.getComment() + "<br>" + comment;
						}
						trans.setComment(comment);
					}
					WorkFlowPersister.getInstance().updateTransaction(trans);
					// Set to "TRUE" only after updateTransaction returns without throwing.
					retVal.put(SUCCESS, "TRUE");

				}catch(Exception e){
					Log.error(this.getClass(), e.getMessage(), e);
					// A failure in formatting or in the update is reported with the
					// ERR_TRANS_INFO_GET message.
					appendErrorMessage(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET",LocaleContextHolder.getLocale()));
				}

				try {
					// The history event is logged whether or not the update succeeded, and any
					// failure here is ignored.
					UserEvent userEvent=new UserEvent();
					userEvent.setAccountId(thisAccountID);
					userEvent.setUserId(interactionUserID);
					userEvent.setType("TRANSACTION_UPDATE_HISTORY_");
					// Placeholders are filled in order: the name first, then the transaction id.
					DynamicText dt=new DynamicText(LocalizedText.getLocalizedString("MODIFIED_LOGGED_COMMENT_FOR_TRANS_ID",LocaleContextHolder.getLocale()));
					dt.setNextPlaceHolder(interactionUserName);
					dt.setNextPlaceHolder(trans.getTransactionId());
					userEvent.setDescription(dt.getText());
					UserEventPersister.logEvent(userEvent);
				} catch (Exception t) {
				}

				// transaction id invalid
			}else{
				// Reached when no workflow exists for the id or it lacks a session or transaction;
				// the error text includes the id that was given.
				DynamicText dt=new DynamicText(LocalizedText.getLocalizedString("TRANSACTION_ID_INVALID"));
				dt.setNextPlaceHolder(transId);
				appendErrorMessage(dt.getText());
			}



		}catch(Exception e){
			e.printStackTrace();
		}

		// Returns the shared retVal itself, so execute's putAll merges the map into itself.
		return retVal;

	}

	public Map<String, Object> doChangeStatus(HashMap args) throws BridgeGateException{
		String transId=Option.of((String)args.get(TRANSACTION_ID)).getOrElse("");
		String status = Option.of((String)args.get(NEW_STATUS)).getOrElse("");
        String argsComment=Option.of((String)args.get(COMMENT)).getOrElse("");
        String thisAccountID="";
        if(getWfSession() != null && getWfSession().getTransaction() !=null && getWfSession().getTransaction().getTransactionId()!=null){
            thisAccountID=getWfSession().getAccount().getAccountId();
        }

        String thisTxnID=null;
        if(getWfSession() != null && getWfSession().getTransaction()!=null && getWfSession().getTransaction().getTransactionId()!=null){
            thisTxnID=getWfSession().getTransaction().getTransactionId();
        }
		String interactionUserName=Option.of(thisTxnID).getOrElse("-999");
		String interactionUserID=Option.of(interactionUserName).getOrElse("-999");
		// Becomes true only when the transaction is currently PROCESSING; the transaction id is
		// then added to txnsToCancel below.
		boolean sendCancelEvent=false;
		Workflow workflow=null;
		String existingStatus = "";
        String comment="";
		List<IWorkflowItem> queuedList=null;
		// txnsToUpdate holds 7-field transaction rows and queuedToUpdate holds 4-field queued-item
		// rows; txnsToCancel is a set, so an id is cancelled at most once.
		List<String[]> txnsToUpdate=new ArrayList<String[]>();
		List<String[]> queuedToUpdate=new ArrayList<String[]>();
		HashSet<String> txnsToCancel = new HashSet<String>();

		try{
			workflow=WorkFlowPersister.getInstance().getWorkFlow(transId);

			if (workflow != null  && workflow.getWfSession() != null &&
					workflow.getWfSession().getTransaction() != null){
				Transaction trans = workflow.getWfSession().getTransaction();
				if (trans.getStatus() != null) {
					existingStatus = trans.getStatus();
				}

				queuedList=workflow.getWfItemsByStatus(IWorkflowStatus.STATUS_QUEUED, workflow.getItemList());
				// Because && binds tighter than ||, reprocessing is paused if queued items exist
				// or the transaction itself is QUEUED. It is paused before any queued item is
				// changed, and the finally block resumes it on every path.
				if(queuedList!=null && !queuedList.isEmpty() || existingStatus.equalsIgnoreCase(IWorkflowStatus.STATUS_QUEUED)){
					stopReprocessingQueuedWorkflows();
				}



				// the workflow is currently processing: send a cancel event for it.
				if(existingStatus.equalsIgnoreCase(IWorkflowStatus.STATUS_PROCESSING)){
					sendCancelEvent=true;
				}else if((queuedList!=null && !queuedList.isEmpty()) || existingStatus.equalsIgnoreCase(IWorkflowStatus.STATUS_QUEUED)){
					try {
						// sync the queued list only:
						// mark queued items as removed from queue and collect them for update.
						SimpleDateFormat formatter= new SimpleDateFormat("MM/dd/yyyy hh:mm a");
						String dtStr=formatter.format(new Date()).toString();
						ArrayList queuedItemList = workflow.getWfItemsByStatus(IWorkflowStatus.STATUS_QUEUED, workflow.getItemList());
						if(queuedItemList!=null && !queuedItemList.isEmpty()){
							// Files are cleaned up while the items still have QUEUED status,
							// before the loop marks them as removed.
							cleanupTempArchiveFiles(workflow,existingStatus,queuedItemList);
							Iterator itr2=queuedItemList.iterator();

							while(itr2.hasNext()){
								IWorkflowItem queuedItem=(IWorkflowItem)itr2.next();
								queuedItem.setStatus(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE);
								queuedItem.appendStatusMessage(dtStr + ": " + LocalizedText.getLocalizedString("MSG_QUEUE_REMOVED",LocaleContextHolder.getLocale())  + " - " + interactionUserName);
								// Row layout: workflow id, new item status, tokenized item status
								// messages, and tokenized variables of the whole workflow rather
								// than of the item.
								String[] arr=new String[4];
								arr[0]=queuedItem.getWorkflowId();
								arr[1]=queuedItem.getStatus();
								if (queuedItem.getStatusContainer()!=null && queuedItem.getStatusContainer().getStatusMessagesEncodedIterable()!=null) {
									arr[2]=WorkFlowPersister.getInstance().tokenize(queuedItem.getStatusContainer().getStatusMessagesEncodedIterable());
								} else {
									arr[2]= "";
								}
								if(workflow.getStatusContainer()!=null && workflow.getStatusContainer().getWfItemVariables()!=null){
									arr[3]=WorkFlowPersister.getInstance().tokenize(workflow.getStatusContainer().getWfItemVariables());
								} else {
									arr[3]="";
								}
								queuedToUpdate.add(arr);
							}
						}

					} catch (Exception e) {
						// A failure here is only logged at debug level; rows already added are
						// still saved later.
						Log.debug(this.getClass(), e.getMessage());
					}
				}

				try {
					SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
					String dtStr=formatter.format(new Date()).toString();

					if(status!=null) {

						// Choosing the current status again adds no row, so nothing is persisted
						// for the transaction, although a cancel can still be queued below.
						if (!trans.getStatus().equals(status)) {
							if(trans.getComment()!=null && trans.getComment().length()>0){
									// The note reads "<timestamp> <name> -><changed-from text>
									// <old><to text> <new><br>" and is appended to any existing
									// comment after a "<br>".
									comment= trans.getComment() + "<br>" + dtStr + " " + interactionUserName + " ->" + LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_",LocaleContextHolder.getLocale()) + " " + trans.getStatus() + LocalizedText.getLocalizedString("_FRG_TO_",LocaleContextHolder.getLocale())  + " " + status + "<br>";
							}else{
								comment= dtStr + " " + interactionUserName + " ->" + LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_",LocaleContextHolder.getLocale()) + " " + trans.getStatus() + LocalizedText.getLocalizedString("_FRG_TO_",LocaleContextHolder.getLocale())  + " " + status + "<br>";
							}
							if (argsComment != null && !argsComment.isEmpty()) {
								// The caller's comment follows the note with its own timestamp but
								// without the name.
								comment += "<br>" + dtStr + " " + argsComment + "<br>";
							}
							
							trans.setComment(comment);
							// The full accumulated comment, including earlier history, is also
							// appended to the status message.
							trans.appendStatusMessage(comment);
							trans.setStatus(status);
							workflow.setStatus(status);
							
							// Row layout: transaction id, comment, status, workflow id, workflow
							// status, tokenized workflow variables, status message; both
							// updateStatusChgTransactions and logModifyPluginEvents receive these
							// rows.
							String[] arr = new String[7];
							arr[0] = trans.getTransactionId();
							arr[1] = trans.getComment();
							arr[2] = trans.getStatus();
							arr[3] = workflow.getWorkflowId();
							arr[4] = workflow.getStatus();
							if (workflow.getStatusContainer() != null && workflow.getStatusContainer().getWfItemVariables() != null) {
								arr[5] = WorkFlowPersister.getInstance().tokenize(workflow.getStatusContainer().getWfItemVariables());
							} else {
								arr[5] = "";
							}
							arr[6] = trans.getStatusMessage();
							txnsToUpdate.add(arr);
						}
					}
				} catch (Exception e) {
					Log.debug(this.getClass(), e);
					appendErrorMessage(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET",LocaleContextHolder.getLocale()));
				}
				
				// A cancel is sent for a transaction that is PROCESSING or is being set to
				// USER_CANCELLED, whether or not a row was built.
				if(sendCancelEvent || IWorkflowStatus.STATUS_USER_CANCELLED.equals(status)){
					txnsToCancel.add(trans.getTransactionId());
				}
				try {
					// The order is: cancel event, transaction rows, queued item rows, then user
					// events. Each step only logs its own failure, so later steps still run;
					// SUCCESS is set to TRUE unless the transaction rows fail to update.
					retVal.put(SUCCESS, "TRUE");
					doChangeTxnStatus(txnsToUpdate, queuedToUpdate, txnsToCancel, interactionUserName, interactionUserID, thisAccountID);
				} catch (Exception e) {
					Log.debug(this.getClass(), e.getMessage());
				}
			}else{
				DynamicText dt=new DynamicText(LocalizedText.getLocalizedString("TRANSACTION_ID_INVALID"));
				dt.setNextPlaceHolder(transId);
				appendErrorMessage(dt.getText());
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			// Runs on every path, including an invalid id, and blocks until the QOS manager
			// reports that reprocessing has finished.
			allowReprocessQueuedWorkflows();
		}

		return retVal;
	}


	/**
	 * Reloads the master template's archive and send-item settings onto this workflow, then
	 * deletes output files for queued SendData items that do not archive transaction data. Every
	 * exception is logged and swallowed.
	 */
	public void cleanupTempArchiveFiles(Workflow workflow, String existingStatus, ArrayList queuedList) {
		try {
			
			if( workflow != null && workflow.getWfSession() != null && workflow.getWfSession().getTransaction() != null) {
				
				Transaction trans = workflow.getWfSession().getTransaction();
				boolean cleanupFiles=false;
				
				// Same condition the caller uses. cleanupFiles becomes true even if no master
				// workflow is found, in which case the deletion runs with the workflow's existing
				// settings.
				if((existingStatus.equalsIgnoreCase(IWorkflowStatus.STATUS_QUEUED) || queuedList!=null && !queuedList.isEmpty())) {
					cleanupFiles=true;
					WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
		    		// The master workflow is looked up by account name, workflow group name and
		    		// workflow name.
		    		Workflow masterWf = wftm.loadWfFromWfGroup(workflow.getAccountName(), workflow.getWorkflowGroupName(), workflow.getName());
		    		if (masterWf != null) {
		    			// The group and archive flags are copied from the master so that the
		    			// archive check and path lookup below use template values.
		    			workflow.setWfGroup(masterWf.getWfGroup());
		    			workflow.setArchiveTransactionData(masterWf.archiveTransactionData());
		    			Iterator itr1=masterWf.getWorkFlowItemsSequential().iterator();
						while (itr1.hasNext()) {
							IWorkflowItem masterWfItem = (IWorkflowItem) itr1.next();
							if (masterWfItem != null) {
								// Items are matched by id; a master item with no counterpart in
								// this workflow is skipped.
								IWorkflowItem workflowItem =  workflow.getWfItemById(masterWfItem.getId());
								if (workflowItem != null) {
									workflowItem.setArchiveTransactionData(masterWfItem.archiveTransactionData());
									if (workflowItem instanceof SendData) {
										((SendData)workflowItem).setInboundId(((SendData)masterWfItem).getInboundId());
										((SendData)workflowItem).setOutboundId(((SendData)masterWfItem).getOutboundId());
									}
								}
							}
						}
						// The original transaction date is read and set back unchanged; the temp
						// file locations are then changed against that date.
						Date originalDate = workflow.getWfSession().getOriginalTransDate();
						workflow.getWfSession().setOriginalTransDate(originalDate);		            			
	        			workflow.getWfSession().changeTempFileLocations(originalDate);
	        			workflow.getWfSession().setWorkflowName(masterWf.getName());
	            		workflow.getWfSession().setWorkflow(workflow);
		    		}

				}	

	    		try {

		            if (cleanupFiles && queuedList != null) {
			            Iterator itr2=queuedList.iterator();
			            while (itr2.hasNext()) {
			                IWorkflowItem queuedItem=(IWorkflowItem)itr2.next();
			            	// Only SendData items that do not archive transaction data have their
			            	// files deleted.
			            	if (queuedItem instanceof SendData && !((SendData) queuedItem).archiveTransactionData()) {
			    				// The archive-path stream is tried first; it is null when the item
			    				// has no inbound id, and then the session's temp outbound files
			    				// for the item's outbound id are deleted instead.
			    				DataStream outboundDs =getTransactionsArchivedFile(workflow.getWfSession(), (SendData)queuedItem, trans);
			    				if(outboundDs != null){
			    					try{
			    						// A failed delete is logged and the stream is still
			    						// closed.
			    						outboundDs.getFile().delete();
			    					}catch(Exception e){
			    						Log.debug(this.getClass(), e.getMessage());
			    					}
			    					outboundDs.close();
			    				}else{
			    					ArrayList<DataStream> fileNameList = (ArrayList<DataStream>)workflow.getWfSession().getTmpOutboundFileNames().get((((SendData)queuedItem).getOutboundId()));
									if(fileNameList != null && !fileNameList.isEmpty() ) {
										Iterator outFileItr = fileNameList.iterator();
										while(outFileItr.hasNext()){
											DataStream ds = (DataStream)outFileItr.next();
											if(ds != null){
												try{
													ds.getFile().delete();
												}catch(Exception e){
													Log.debug(this.getClass(), e.getMessage());
												}
												ds.close();
											}
										}
									}
			    				}
		    				}
		    			} 
		            }
	
	    		} catch (Exception e) {
	    			Log.debug(this.getClass(), e.getMessage());
	    		}
		    		
	    		
			}
		} catch (Throwable t) {
			// Throwable is caught, so nothing thrown here reaches doChangeStatus.
			Log.debug(this.getClass(), t.getMessage(), t);
		}

	}
	
	/**
	 * Builds, without checking that it exists, the archive file for one inbound id: <archive
	 * root>/<account, lowercased>/<group, lowercased>/<original date as
	 * yyyyMMdd>/<txn>.<account>.<workflow name>.<workflow id>.<inbound id>.DAT. For example,
	 * account "Acct", group "Orders", txn "T1", workflow "Load" with id "W9" and inbound "IN1"
	 * gives .../acct/orders/<yyyyMMdd>/T1.Acct.Load.W9.IN1.DAT.
	 */
	public DataStream getTransactionsArchivedFile(WFSession wfSession, SendData sendData, Transaction trans){
		DataStream ds = null;
		String inboundID = sendData.getInboundId();
		// A null or empty inbound id returns null, which makes the caller fall back to the temp
		// outbound files.
		if(inboundID!=null && !inboundID.isEmpty()){
			String transID=trans.getTransactionId();
			String accountName = wfSession.getAccount().getAccountName();
			String wfGroupName = wfSession.getWorkflow().getWfGroup().getName();
			String wfName = wfSession.getWorkflowName();
			String wfID = wfSession.getWorkflow().getId();
			SimpleDateFormat formatter= new SimpleDateFormat("yyyyMMdd");

			String dtFmt=formatter.format(wfSession.getOriginalTransDate()).toString();

			String fileLocation = BridgeGateController.getInstance().getDataArchiveRootDir() + 
			File.separator + accountName.toLowerCase() + File.separator + wfGroupName.toLowerCase() + File.separator + dtFmt;

			String fileName=transID + "." + accountName + "." + wfName + "." + wfID  + "." + inboundID + ".DAT" ;

			File dsFile = new File(fileLocation + File.separator + fileName);
			ds = new DataStream(dsFile);

			// The new stream is also registered in the session's inbound stream map under the
			// inbound id.
			wfSession.getInboundDataStreamMap().put(inboundID, ds);

		}

		return ds;
	}
	
	/**
	 * Re-enables queued reprocessing, then polls every 10 seconds until the QOS manager reports it
	 * is no longer reprocessing, so the status change does not return until that pass ends. An
	 * interrupt during the wait is logged and ends the wait.
	 */
	public void allowReprocessQueuedWorkflows() {
        try {
        	QOSManager.getInstance().allowReprocessQueuedWorkflows();
        	//wait for queued workflows to get reprocessed.
        	while(QOSManager.getInstance().isReprocessingQueuedWorkflows()){
        		Thread.sleep(1000*10);
        	}
		} catch (Exception e) {
			 Log.debug(this.getClass(), e.getMessage());
		}
	}
	
	/**
	 * Asks the QOS manager to stop, then polls every second until any reprocessing in progress has
	 * ended, so queued items are not picked up while they are being changed.
	 */
	public void stopReprocessingQueuedWorkflows(){
		try {
			QOSManager.getInstance().stopReprocessingQueuedWorkflows();
			while(QOSManager.getInstance().isReprocessingQueuedWorkflows()){
				Thread.sleep(1000*1);
			}
		} catch (Exception e) {
			Log.debug(this.getClass(), e.getMessage());
			
		}
	}
	
	/**
	 * Every failure is logged at debug level; a failed transaction row update also sets SUCCESS
	 * to FALSE and adds an error message.
	 */
	private void doChangeTxnStatus(List<String[]> txnsToUpdate, List<String[]> queuedToUpdate, HashSet<String> txnsToCancel, String interactionUserName, String interactionUserID, String accountId){
		try {
			Log.info(this.getClass()," doChangeTxnStatus started.");
			try{
				WorkFlowPersister wfPersister=WorkFlowPersister.getInstance();
				
				// Cancel events go out first, before any row is written.
				if(txnsToCancel!=null && !txnsToCancel.isEmpty()){
					try {
						if(Log.isDebug(this.getClass())){
			            	Log.debug(this.getClass(), "sending WorkflowCancelEvent for transactions=" + txnsToCancel);
			            } 
			            SystemManager.sendWorkflowCancelEvent(txnsToCancel,interactionUserName);
					} catch (Exception e) {
						Log.debug(this.getClass(), e.getMessage());
					}
				}
				if(txnsToUpdate!=null && !txnsToUpdate.isEmpty()){
					try {
						wfPersister.updateStatusChgTransactions(txnsToUpdate);
					} catch (Exception e) {
						Log.debug(this.getClass(), e.getMessage());
						retVal.put(SUCCESS, "FALSE");
						appendErrorMessage(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET",LocaleContextHolder.getLocale()));
					}
				}
				if(queuedToUpdate!=null && !queuedToUpdate.isEmpty()){
					try {
						// A failure on queued-item rows is logged only and does not change
						// SUCCESS.
						wfPersister.updateStatusChgQueuedItems(queuedToUpdate);
					} catch (Exception e) {
						Log.debug(this.getClass(), e.getMessage());
					}
				}
				if(txnsToUpdate!=null && !txnsToUpdate.isEmpty()){
					try {
						// History events are logged only for transaction rows, and only after the
						// row update has been attempted.
						UserEventPersister.logModifyPluginEvents(txnsToUpdate, accountId, interactionUserID, interactionUserName);
					} catch (Exception e) {
						Log.debug(this.getClass(), e.getMessage());
					}
				}
			} catch (Exception e) {
				Log.debug(this.getClass(), e.getMessage());
			}
			Log.info(this.getClass()," doChangeTxnStatus finished.");
		} catch (Exception e) {
			Log.debug(this.getClass(), e.getMessage());
		}
	}
	/**
	 * NEW_STATUS is offered with the fixed choices from getStatuses; the other two arguments are
	 * plain names.
	 */
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames=new ArrayList();
		inboundArgumentNames.add(TRANSACTION_ID);
		inboundArgumentNames.add(new PluginInboundArg(NEW_STATUS,getStatuses()));
		inboundArgumentNames.add(COMMENT);
		return inboundArgumentNames;
	}
	public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames=new ArrayList();
		outboundMapNames.add(SUCCESS);
		outboundMapNames.add(ERRORS);
		return outboundMapNames;
	}

	/**
	 * The first entry is the localized SELECT placeholder, which execute treats as no status
	 * chosen; the remaining entries are the workflow status constants.
	 */
	public String[] getStatuses(){
		List<String> al=new ArrayList();
		al.add(LocalizedText.getLocalizedString("SELECT"));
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
}
