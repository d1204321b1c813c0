/*
 * One pooled task that reprocesses the queued workflow of a single transaction through
 * BridgeGateWFAPI, using the persister, template maintenance and start time its creator supplies.
 * It reads QOSManager's pause flag when it runs, not when it is created, so tasks queued before a
 * pause are skipped.
 */
package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.bridgegate.workflow.BridgeGateWFAPI;
import com.norsalor.util.log.Log;

public class QOSWorker implements IWorker
{
  private WorkFlowTemplateMaintenance wftm = null;
  private WorkFlowPersister wfp = null;
  private BridgeGateWFAPI bgwfapi = null;
  private String txnId = null;
  /**
   * The constructor overwrites this default, and the caller's value is passed on to
   * reprocessQueuedWorkflow.
   */
  private long startTime = System.currentTimeMillis();

  public QOSWorker(BridgeGateWFAPI _bgwfapi, String _txnId, WorkFlowPersister _wfp, WorkFlowTemplateMaintenance _wftm, long _startTime)
  {
    this.wftm = _wftm;
    this.wfp = _wfp;
    this.bgwfapi =_bgwfapi;
    this.txnId = _txnId;
    this.startTime = _startTime;
  }

  @Override
  public void execute()
  {
    try
    {
      if ( txnId != null )
      {
        if(QOSManager.getInstance().isStopReprocessingQueuedWorkflows())
        {
          Log.debug(getClass(), () -> " BridgeGateWFAPI - reprocessQueuedWorkflows() | ProcessQOSWorker execute() found StopReprocessingQueuedWorkflows true skipping Transaction with Id=" +
                  txnId );
        }

        else
        {
          //reprocess the queued Workflow of this transaction
          bgwfapi.reprocessQueuedWorkflow(txnId, wfp, wftm, startTime);
        }
      }
    }

    catch (Exception ex)
    {
      // The exception is logged at debug level and does not propagate out of execute.
      Log.debug(getClass(), () -> " BridgeGateWFAPI - reprocessQueuedWorkflows() | ProcessQOSWorker execute() error while processing Transaction with Id=" +
              txnId, ex);
    }
  }
}
