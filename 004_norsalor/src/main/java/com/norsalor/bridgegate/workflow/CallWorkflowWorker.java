/*
 * Queue worker that runs one child workflow on behalf of a CallWorkflow item and merges the
 * child's results back into the parent session. execute hands the parent session to
 * executeWorkflow and turns any throwable into an error appended to the called workflow.
 * executeWorkflow either resumes an incomplete child through BridgeGateWFAPI or clones the called
 * workflow, builds a new session and transaction linked to the parent, passes the file override
 * and remaining files, and executes it. It then merges the child session into the parent and
 * raises the parent's error flags. Its finally block ends timing, saves the transaction, publishes
 * status, persists the child and closes its logger thread.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.util.log.Log;

import java.util.ArrayList;

/**
 * This worker runs the child workflow and merges needed session
 * variables back to the parent
 */
public class CallWorkflowWorker implements IWorker {
  /**
   * The CallWorkflow item that queued this worker; it receives the child's transaction id, error
   * flags, status and item list.
   */
  private CallWorkflow parentCallWorkflow = null;
  /**
   * Workflow to run; executeWorkflow runs a clone of it or a resumed incomplete copy, not this
   * instance.
   */
  private Workflow calledWorkflow = null;
  private WFSession parentWfSession = null;
  private FileProperties fileProp = null;
  /**
   * Passed unchanged to the child as the REMAINING_FILES session-only variable.
   */
  private String remainingFiles = null;

  public CallWorkflowWorker(CallWorkflow _parentCallWorkflow, Workflow _calledWorkflow, WFSession _parentWfSession, FileProperties _fileProp, String _remainingFiles) {
    setParentCallWorkflow(_parentCallWorkflow);
    setCallWorkflow(_calledWorkflow);
    setParentWfSession(_parentWfSession);
    setFileProp(_fileProp);
    setRemainingFiles(_remainingFiles);
  }

  @Override
  public void execute() {
    try {
      // lastSession and newTrans start as null, so the lastSession copy step below is skipped on
      // this path; the new session passed here is replaced before use.
      executeWorkflow(parentWfSession, calledWorkflow, null, new WFSession(), null);
    } catch (Throwable th) {
      th.printStackTrace();
      calledWorkflow.appendErrorMessage(LocalizedText.encodeKey("ERR_UNABLE_TO_PROCESS_WF") + calledWorkflow.getName());
    }
  }

  private void executeWorkflow(WFSession sess, Workflow calledWf, WFSession lastSession, WFSession newWfSession, Transaction newTrans) throws Exception {
    try {
        // Read first because the parent transaction id is needed for the child's parent id and
        // both transaction links; the parent session must already have a transaction.
        String parentTransId = sess.getTransaction().getTransactionId();
        Workflow incompleteChildWorkflow = null;
        /**
         * Check if this workflow was previously processed and didn't complete
         * successfully.
         */
        if (parentCallWorkflow.isReprocessingIncomplete()) {
          // Resuming is only attempted while the parent item is reprocessing incomplete work; when
          // no incomplete child is found the run starts fresh.
          incompleteChildWorkflow = parentCallWorkflow.getIncompleteChildWorkflow(calledWf);
        }
        if (incompleteChildWorkflow == null) {
          /**
           * Otherwise run a fresh clone of the called workflow
           */
          calledWf = (Workflow) calledWf.clone();
          // When the parent session was itself started by a call and its caller holds an item with
          // this CallWorkflow's parent workflow id that is a SendData, that item becomes the
          // child's parent item; it selects the outbound data stream below.
          if ((sess != null) && (sess.getParentCallWorkflow() != null)
                  && (sess.getParentCallWorkflow().getWfItemById(parentCallWorkflow.getParentWorkflowId()) != null)) {
            IWorkflowItem parentWFItem = sess.getParentCallWorkflow().getWfItemById(parentCallWorkflow.getParentWorkflowId());
            if (parentWFItem instanceof SendData) {
              calledWf.setParentWorkflowId(parentWFItem.getWorkflowId());
              calledWf.setParentItem(parentWFItem);
            }
          }
          // Cleared so the transaction used in the finally block is the one created for this
          // child.
          newTrans = null;
          // Timing starts here and is always ended in the finally block.
          calledWf.beginWorkFlowTime();
          /**
           * Setup child workflow's wfSession
           */
          newWfSession = new WFSession();

          // setting origin workflow of direct parent workflow
          newWfSession.setParentCallWorkflow(sess.getWorkflow());

          // Processed files, connections, misc values and the stop-all processing flags carry over
          // only when a previous session is supplied.
          if (lastSession != null) {
            newWfSession.setProcessedFiles(lastSession.getProcessedFiles());
            newWfSession.setFileNameOverride(lastSession.getFileNameOverride());
            newWfSession.setFileListing(new ArrayList<>(lastSession.getFileListing()));
            newWfSession.setConnections(lastSession.getConnections());
            newWfSession.getMiscHashMap().putAll(lastSession.getMiscHashMap());

            newWfSession.setStopAllWorkflowProcessingAction(lastSession.isStopAllWorkflowProcessingAction());
            newWfSession.setStopAllWorkflowProcessingActionId(lastSession.getStopAllWorkflowProcessingActionId());
            newWfSession.setStopAllWorkflowProcessingActionTxnId(lastSession.getStopAllWorkflowProcessingActionTxnId());
            // Set flags if StopAllWorkflowAction is performed in transaction context
            newWfSession.setActvTxnStopAllWorkflowProcessing(lastSession.isActvTxnStopAllWorkflowProcessing());
            newWfSession.setActvTxnStopAllWorkflowProcessingUser(lastSession.getActvTxnStopAllWorkflowProcessingUser());
          }
          lastSession = newWfSession;

          // The child's input stream is the parent's outbound stream stored under the parent
          // item's id, so both the map and that id must be present.
          if ((sess.getOutboundDataStreamMap() != null) && (calledWf.getParentItem() != null)
                  && (calledWf.getParentItem().getId() != null)) {
            newWfSession.setCWFDataStream((DataStream) (sess.getOutboundDataStreamMap().get(calledWf.getParentItem().getId())));
          }
          newWfSession.setOutboundDataStreamMap(sess.getOutboundDataStreamMap());
          newWfSession.setTestWorkflow(sess.isTestWorkflow());
          newWfSession.setTestDBAccess(sess.isTestDBAccess());
          newWfSession.setAccount(sess.getAccount());
          newWfSession.setWorkflow(calledWf);
          // Captured before the merge of the parent's concurrent values and set back after it, so
          // the child keeps this transaction.
          newTrans = newWfSession.getTransaction();
          newWfSession.mergeConcurrentWFSessionValues(sess);
          newWfSession.isRealTimeWorkflow = false;
          newWfSession.setParentTransactionId(parentTransId);
          newWfSession.setTransaction(newTrans);
          calledWf.setWfSession(newWfSession);

          SystemManager.addTransactionCount();

          newTrans.setAccountName(sess.getTransaction().getAccountName());
          newTrans.setCommName(calledWf.getName());
          newTrans.setWorkflowGroupName(calledWf.getWfGroup().getName());
          // Both the child and the parent CallWorkflow record the child's transaction id.
          calledWf.setTransactionId(newTrans.getTransactionId());
          parentCallWorkflow.setTransactionId(newTrans.getTransactionId());
          // Items are saved only when the child session logs; the transaction and the two-way
          // links (child to parent as PARENT, parent to child as SUBWORKFLOW) are added only when
          // the parent logs too, with workflow id "0" when the parent has none.
          if (newWfSession.logWorkflow()) {
            WorkFlowPersister.getInstance().saveWorkFlowItem(parentCallWorkflow);
            WorkFlowPersister.getInstance().saveWorkFlowItem(calledWf);
            if (sess.logWorkflow()) {
              newTrans
                      .setWorkflowId((parentCallWorkflow.getWorkflowId() != null) ? parentCallWorkflow.getWorkflowId() : "0");
              WorkFlowPersister.getInstance().saveTransactionItem(newTrans, parentCallWorkflow.wfSession);
              newTrans.addTransactionLink(new TransactionLink(newTrans.getTransactionId(), parentTransId,
                      parentCallWorkflow.getId(), TransactionLink.PARENT, System.currentTimeMillis()));
              sess.getTransaction().addTransactionLink(new TransactionLink(parentTransId,
                      newTrans.getTransactionId(), calledWf.getId(), TransactionLink.SUBWORKFLOW, System
                      .currentTimeMillis()));
            }
          }

          // File override and REMAINING_FILES are set on the new session and again through
          // calledWf's session.
          newWfSession.setFileNameOverride(getFileProp());

          // Pass remaining file(s) via session variable
          newWfSession.addSessionOnlyVariable("REMAINING_FILES", getRemainingFiles());

          //set in calledWf as well
          calledWf.getWfSession().setFileNameOverride(getFileProp());
          calledWf.getWfSession().addSessionOnlyVariable("REMAINING_FILES", getRemainingFiles());

          Log.info(newWfSession.getWorkflow().getWfKey(), this.getClass(), "CallWorkflowWorker.execute() Running WF "
                  + calledWf.getAccountName() + "-" + calledWf.getWfGroup().getName() + "-"
                  + calledWf.getName());
          // The child runs on this worker's thread; the merge below happens only after it returns.
          calledWf.execute(newWfSession);
        } else {
          try {
            // The resumed copy keeps the incomplete child's original item list and session, so
            // reprocessing continues from that saved state.
            calledWf = (Workflow) incompleteChildWorkflow.clone();
            calledWf.setItemList(incompleteChildWorkflow.getItemList());
            calledWf.setWfSession(incompleteChildWorkflow.getWfSession());
            calledWf.setReprocessingIncomplete(parentCallWorkflow.isReprocessingIncomplete());
            newTrans = calledWf.getWfSession().getTransaction();
            BridgeGateWFAPI bgwfapi = new BridgeGateWFAPI();
            // The workflow returned by reprocessing replaces calledWf, and its session is the one
            // merged into the parent.
            calledWf = bgwfapi.reprocessIncompleteCalledWorkflow(calledWf);
            newWfSession = calledWf.getWfSession();
            lastSession = newWfSession;
            // Only the parent-to-child SUBWORKFLOW link is added here; no PARENT link is created
            // on the resume path.
            if (newWfSession.logWorkflow()) {
              WorkFlowPersister.getInstance().saveWorkFlowItem(parentCallWorkflow);
              WorkFlowPersister.getInstance().saveWorkFlowItem(calledWf);

              if (sess.logWorkflow()) {
                WorkFlowPersister.getInstance().saveTransactionItem(newTrans, parentCallWorkflow.wfSession);

                /**
                 * Link the parent transaction to the child transaction
                 */
                sess.getTransaction().addTransactionLink(
                        new TransactionLink(parentTransId, newTrans.getTransactionId(), calledWf
                        .getId(), TransactionLink.SUBWORKFLOW, System.currentTimeMillis()));
              }
            }
          } catch (Exception ex) {
            // Errors while resuming an incomplete child are logged at debug level and passed on to
            // the caller; the merge below does not run.
            if (Log.isDebug(getClass())) {
              Log.debug(this.getClass(), " CallWorkflow.execute() Error processing incompleteChildWorkflow. ", ex);
            }
            // Rethrown so execute records the failure; the finally block still runs.
            throw ex;
          }
        }
        /**
         * Merge the child session values into the parent WFSession
         */
        sess.mergeConcurrentWFSessionValues(newWfSession, true);
        //update communication errors
        if (!parentCallWorkflow.communicationErrors) {
          // The parent's error flags only ever go from false to true, so a clean child never
          // clears an error raised by an earlier one.
          parentCallWorkflow.communicationErrors = calledWf.hasCommunicationErrors();
        }
        //update validation errors
        if (!parentCallWorkflow.validationErrors && (sess.getValidationErrorCount() > 0L)) {
          // The validation count is read from the parent session after the merge, so it includes
          // the child's validation errors.
          parentCallWorkflow.validationErrors = true;
        }
        //update translation errors
        if (!parentCallWorkflow.translationErrors) {
          parentCallWorkflow.translationErrors = sess.isTranslationErrorsFound();
        }
    } finally {
      // Runs on success and on failure, using whichever workflow calledWf refers to at that point.
      calledWf.endWorkFlowTime();
      WorkFlowPersister.getInstance().saveTransactionItem(newTrans, parentCallWorkflow.wfSession);
      // Status and item list are published to the parent only when its misc map already holds an
      // entry under the parent's name and type.
      if (parentCallWorkflow.wfSession.getMiscHashMap().get(parentCallWorkflow.getNameAndType()) != null) {
        parentCallWorkflow.wfSession.putMiscHashMapValue(parentCallWorkflow.getNameAndType(), calledWf.getStatus());
        parentCallWorkflow.setItemList(calledWf.getItemList());
      }
      try {
        if (parentCallWorkflow.wfSession.logWorkflow()) {
          // The overload is chosen by whether the child session already has a logger thread;
          // persistence failures are printed and ignored.
          if (calledWf.getWfSession().getLoggerThread(false) != null) {
            WorkFlowPersister.getInstance().saveWorkFlowItem(calledWf);
          } else {
            WorkFlowPersister.getInstance().saveWorkFlowItem(calledWf, true);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // The logger thread is closed and then joined, so its pending writes finish before the
      // worker returns.
      if (calledWf.getWfSession().getLoggerThread(false) != null) {
        try {
          calledWf.getWfSession().getLoggerThread().close();
          calledWf.getWfSession().getLoggerThread().join();
        } catch (Throwable e) {
          Log.error(this.getClass(), e);
        }
      }
    }
  }

  /**
   * @return return the workflow that is being called.(using cloned WF)
   */
  public Workflow getCallWorkflow() {
    return calledWorkflow;
  }

  /**
   * set the workflow that is being called.(using cloned WF)
   */
  public void setCallWorkflow(Workflow _calledWorkflow) {
    calledWorkflow = _calledWorkflow;
  }

  public WFSession getParentWfSession() {
    return parentWfSession;
  }

  public void setParentWfSession(WFSession _parentWfSession) {
    parentWfSession = _parentWfSession;
  }

  /**
   * Get Parent CallWorkflow instance.
   */
  public CallWorkflow getParentCallWorkflow() {
    return parentCallWorkflow;
  }

  /**
   * Set Parent CallWorkflow instance.
   */
  public void setParentCallWorkflow(CallWorkflow _parentCallWorkflow) {
    parentCallWorkflow = _parentCallWorkflow;
  }

  public FileProperties getFileProp() {
    return fileProp;
  }

  /**
   * @param _fileProp The FileProperties to set.
   */
  public void setFileProp(FileProperties _fileProp) {
    fileProp = _fileProp;
  }

  public String getRemainingFiles() {
    return remainingFiles;
  }

  public void setRemainingFiles(String remainingFiles) {
    this.remainingFiles = remainingFiles;
  }
}
