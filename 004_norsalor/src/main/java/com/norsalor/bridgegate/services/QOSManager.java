/*
 * Runs a background loop that reprocesses queued workflows for this server and keeps a shared list
 * of "realtime" workflow keys. When the queue manager is active, startup loads that list from
 * queued transactions assigned to this host, releases a latch that waitForCompletion waits on, and
 * waits 30 seconds. Each pass then resets the persister's queued list, reprocesses, clears the
 * realtime list and sleeps for the configured ping rate. Other threads pause and resume passes
 * through the stop and allow methods, and QOSWorker reads the same flag before each transaction. A
 * shared worker pool is created on demand and closed by shutdown.
 */
package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;
import com.norsalor.bridgegate.workflow.BridgeGateWFAPI;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 *
 * Periodically reprocesses queued Workflows and keeps track of realtime Workflows.
 *
 * An unhandled error is reported to the system administrator and BridgeGate support,
 * and processing continues after a pause.
 */
public class QOSManager implements Runnable
{
  /**
   * Holder class: the singleton is built when getInstance first touches it, and JVM class
   * initialization runs that construction once.
   */
  private static class _INSTANCE
  {
    public static final QOSManager instance = new QOSManager();
  }

  /**
   * Milliseconds to sleep between passes; 300000 ms is five minutes. run replaces it with the
   * controller's configured rate and re-reads it after every sleep.
   */
  private static long pingRate = 300000;
  /**
   * While this pause flag is set, the loop keeps waking and sleeping but skips reprocessing, so
   * work resumes up to one ping interval after it is cleared.
   */
  private boolean stopReprocessingQueuedWorkflows = false;
  /**
   * True only while reprocessQueuedWorkflows is in progress; cleared both on normal completion and
   * in the catch block.
   */
  private boolean isReprocessingQueuedWorkflows = false;
  
  /**
   * Synchronized so that add, remove, contains and clear from other threads do not corrupt the
   * list. The run loop clears it at the end of every pass, so the startup contents last only until
   * the first pass ends.
   */
  private final List<String> realtimeWorkflows = Collections.synchronizedList(new ArrayList<String>(1));
  private static boolean isRealtimeWorkflowListLoaded = false;
  
  /**
   * Released once: after the realtime list is loaded, or at once when the queue manager is
   * inactive.
   */
  private final CountDownLatch qualityOfServiceLatch = new CountDownLatch(1);
  private static WorkerGroup workerGroup = null;

  /**
   * Static, and nothing in this class sets it back to false. After shutdown, a later run on the
   * same instance skips the reprocessing loop.
   */
  private static boolean shutdown = false;

  //Singleton
  private QOSManager()
  {

  }

  public static QOSManager getInstance()
  {
    return QOSManager._INSTANCE.instance;
  }

  @Override
  public void run()
  {
    // if the queue manager is not active, all we want to do is countDown() and quit.
    if(BridgeGateController.getInstance().isQueueMgrActive())
    {
      try
      {
        Log.info(getClass(),
                 "...... QOSManager starting. initializing RealtimeWorkflows list.");
        // Loading the list also releases the latch, so waitForCompletion callers are unblocked
        // before the 30 second startup wait begins.
        initRealtimeWorkflows();
        Log.info(getClass(), "......QOSManager Waiting 30 seconds for for all services to start.");
        //sleep to allow everything else to initialize
        try
        {
          Thread.sleep(30000);
        }
        catch (InterruptedException ie)
        {
          Log.debug(getClass(), "QOSManager Thread.sleep(30000) Interrupted ");
        }
        catch ( Exception e )
        {
          e.printStackTrace();
        }
        Log.info(getClass(), "QOSManager is now running");
        Log.info(getClass(), "Processing all Queued workflows.");
        // The configured ping rate is read only after the startup wait; if anything above throws,
        // the default rate stays in force until the first loop sleep ends.
        pingRate = BridgeGateController.getInstance().getQueueMgrPingRate();
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        // A startup failure is reported by email and to support but does not stop the service; the
        // loop below still starts.
        BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("PROCESS_QUEUED_TRANS_EXCEPTION"),
                                            LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + e.getMessage());
        BridgeGateController.notifyBridgeGateSupport(LocalizedText.getEnglishCoreString("PROCESS_QUEUED_TRANS_EXCEPTION"),
                                             LocalizedText.getEnglishCoreString("ERR_UNREC_EXCEPT_IN_BG_SERV") + e.getMessage());

      }
      
      Log.info(getClass(), "...... QOSManager is started");
      
      /*
       * Start reprocessing Queued Workflows.
       */
      while (BridgeGateController.isServerActive() && !shutdown)
      {
        try
        {
          if (stopReprocessingQueuedWorkflows)
          {
            //paused while the user is modifying Workflow statuses
            Log.debug(getClass(), "...... QOSManager is stopped while Portal is modifying statuses");
          }
          
          else
          {
	          Log.debug(getClass(), "...... QOSManager is now running");
	          Log.debug(getClass(), "...... Processing all Queued Workflows.");
	          isReprocessingQueuedWorkflows = true;
	          BridgeGateWFAPI bgwfapi = new BridgeGateWFAPI();
	
	          //reset the queued Workflow list before reprocessing
	          WorkFlowPersister.getInstance().resetQueuedWfList();
	
	          long startTime = System.currentTimeMillis();
	          Log.debug(getClass(), "...... Starting reprocessQueuedWorkflows ");
	          // Runs a whole pass on this thread. The next pass begins only after this returns and
	          // the ping-rate sleep ends, so passes of this loop never overlap.
	          bgwfapi.reprocessQueuedWorkflows();
	          Log.debug(getClass(),
	                    "...... Finished reprocessQueuedWorkflows elapsedTime=" + (System.currentTimeMillis() - startTime));
	          isReprocessingQueuedWorkflows = false;
	          Log.debug(getClass(), "...... Sleeping for " + pingRate);
          }
        }
        catch (Throwable e)
        {
          isReprocessingQueuedWorkflows = false;
          e.printStackTrace();
          String msg = e.getMessage();
          // Some throwables carry no message, or the literal text "null"; the stack trace is sent
          // instead so the report still has detail.
          if (msg == null || "null".equals(msg))
          {
            msg = Arrays.toString(e.getStackTrace());
          }
          BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("PROCESS_QUEUED_TRANS_EXCEPTION"),
                                              LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + msg);

          BridgeGateController.notifyBridgeGateSupport(LocalizedText.getEnglishCoreString("PROCESS_QUEUED_TRANS_EXCEPTION"),
                                               LocalizedText.getEnglishCoreString("ERR_UNREC_EXCEPT_IN_BG_SERV") + msg);

          try
          {
            // After an unhandled error the loop backs off ten minutes (10 × 60 × 1000 ms) on top
            // of the normal ping-rate sleep below.
            Thread.sleep(10 * 60 * 1000);
          }
          catch (InterruptedException ie)
          {
            Log.debug(getClass(), "QOSManager Thread.sleep(10 * 60 * 1000); Interrupted ");
          }
          catch ( Exception ee )
          {
            e.printStackTrace();
          }

          Log.debug(getClass(), "...... An unrecoverable error occurred. Sleeping for " + pingRate);
        }

        finally
        {
          //regardless of Exception or completing iteration clear all realtimeWorkflows from the realtimeWorkflows List.
          clearRealtimeWorkflows();
        }

        try
        {
          // This sleep follows the finally block, so it runs after successful passes, failed
          // passes and paused iterations alike. The rate is re-read afterwards, so a configuration
          // change applies from the next interval; an interrupt skips that re-read.
          Thread.sleep(pingRate);
          pingRate = BridgeGateController.getInstance().getQueueMgrPingRate();
        }
        catch (InterruptedException ie)
        {
          Log.debug(getClass(), "QOSManager Thread.sleep(pingRate) Interrupted ");
        }
        catch ( Exception e )
        {
          e.printStackTrace();
        }
      }
    }
    
    else
    {
      // With the queue manager inactive, nothing is loaded or reprocessed; releasing the latch
      // keeps waitForCompletion callers from waiting.
      qualityOfServiceLatch.countDown();
    }
  }

  public boolean isReprocessingQueuedWorkflows()
  {
    return isReprocessingQueuedWorkflows;
  }
  
  public boolean isStopReprocessingQueuedWorkflows()
  {
    return stopReprocessingQueuedWorkflows;
  }
  
  /**
   * stop the QOSManager from processing any Workflow and Service statuses after this call until the user finishes
   * modifying the status from the Workflow Detail windows (View->Statuses)
   */
  public void stopReprocessingQueuedWorkflows()
  {
    Log.debug(getClass(), "...... QOSManager stopping while Portal modifies statuses.");
    // Blocks new passes; a pass already running is not aborted, but QOSWorker tasks that start
    // after this call skip their transactions.
    stopReprocessingQueuedWorkflows = true;
  }

  /**
   * allow the QOSManager from processing any Workflow and Service statuses after the user is finished
   * modifying the status from the Workflow Detail windows (View->Statuses)
   */
  public void allowReprocessQueuedWorkflows()
  {
    Log.debug(getClass(), "...... QOSManager reset to allow Reprocessing QueuedWorkflows to resume.");
    stopReprocessingQueuedWorkflows = false;
  }

  private void addRealtimeWorkflow(String workflowKey)
  {
    getRealtimeWorkflows().add(workflowKey);
  }

  private void addAllRealtimeWorkflows(List<String> workflows)
  {
    // Null or empty input adds nothing and only logs the current list.
    if ( workflows != null && !workflows.isEmpty() )
    {
      Workflow masterWf = null;
      Workflow wf = null;
      IWorkflowItem wfItem;
      BridgeGateWFAPI bgwfapi;
      ArrayList<IWorkflowItem> itemList;
      WorkFlowTemplateMaintenance workFlowTemplateMaintenance = new WorkFlowTemplateMaintenance();
      WorkFlowPersister wfp = WorkFlowPersister.getInstance();
      WFSession wfSess;
      for ( String txnId : workflows )
      {
        if ( txnId != null )
        {
          // Reset for each entry so a failed lookup is not mistaken for the previous transaction's
          // workflow.
          wf = null;
          try
          {
            wf = wfp.getWorkFlow(txnId);
          }
          catch (Exception ex)
          {
            Log.debug(getClass(), " addAllRealtimeWorkflows error getting workflow by transaction ID", ex);
          }
          if ( wf != null )
          {
            wfSess = wf.getWfSession();

            //make sure the Workflow session has an Account
            if ( wfSess.getAccount() == null || wfSess.getAccount().getAccountName() == null || wfSess.getAccount().getAccountId() == null )
            {
              // A missing account name or id triggers a lookup by the workflow's account name. If
              // that returns nothing, or an account without a name, a new Account built from the
              // name is used.
              wfSess.setAccount(AdminPersister.getInstance().getAccountByName(wf.getAccountName()));
              if ( wfSess.getAccount() == null || wfSess.getAccount().getAccountName() == null )
              {
                wfSess.setAccount(new Account(wf.getAccountName()));
              }
            }

            //load the master Workflow from its Workflow Group
            masterWf = workFlowTemplateMaintenance.loadWfFromWfGroup(wf.getAccountName(), wf.getWorkflowGroupName(), wf.getName());

            // If no master workflow is found in the workflow group, the transaction is skipped and
            // not listed.
            if ( masterWf != null )
            {
              // The master definition takes the queued workflow's workflow and transaction ids,
              // then each of its items is updated from the queued workflow.
              masterWf.setWorkflowId(wf.getWorkflowId());
              masterWf.setTransactionId(wf.getTransactionId());
              itemList = masterWf.getItemList();
              //loop thru it's Workflow Items and update them from the queued Workflow
              bgwfapi = new BridgeGateWFAPI();
              for ( Iterator<IWorkflowItem> i = itemList.iterator(); i.hasNext(); )
              {
                wfItem = i.next();
                bgwfapi.updateQOSItemDeep(wfItem, wf);
              }

              // Only masters that report service get-data become realtime entries; the others are
              // loaded and updated but not listed.
              if (masterWf.hasServiceGetData())
              {
                addRealtimeWorkflow(masterWf.getWfKey());
              }
            }
          }
        }
      }
    }
    
    Log.debug(getClass(), " All RealtimeWorkflows:\n" + this.getRealtimeWorkflows());
  }

  public void clearRealtimeWorkflows()
  {
    getRealtimeWorkflows().clear();
  }

  public boolean containsRealtimeWorkflow(String workflowKey)
  {
    return getRealtimeWorkflows().contains(workflowKey);
  }
  
  public List<String> getRealtimeWorkflows()
  {
    return realtimeWorkflows;
  }
  
  private void initRealtimeWorkflows()
  {   
    try
    {
      //only load the ones allocated to this host server.
      WorkFlowPersister wfp = WorkFlowPersister.getInstance();
      // Queries only transactions assigned to this server's host address.
      List<String> wfList = wfp.getQueuedWorkflowTransactionIds(0, SystemManager.getLocalServer().getHostAddress());
      Log.info(getClass(), " initRealtimeWorkflows AllQueuedWorkflows size=" + (wfList != null ? wfList.size() : "null"));
      if ( wfList != null && !wfList.isEmpty() )
      {
        this.addAllRealtimeWorkflows(wfList);
      }
    }

    catch (Exception ex)
    {
      // Failures are only logged at debug level. The loaded flag and the latch below are still
      // set, so startup goes on with an empty or partial list.
      Log.debug(getClass(), " initRealtimeWorkflows()", ex);
    }
    
    setRealtimeWorkflowListLoaded(true);
    qualityOfServiceLatch.countDown();
  }
  
  public void removeRealtimeWorkflow(String workflowKey)
  {
    getRealtimeWorkflows().remove(workflowKey);
  }

  public static boolean isRealtimeWorkflowListLoaded()
  {
    return isRealtimeWorkflowListLoaded;
  }

  private static void setRealtimeWorkflowListLoaded(boolean isRealtimeWorkflowListLoaded)
  {
    QOSManager.isRealtimeWorkflowListLoaded = isRealtimeWorkflowListLoaded;
  }

  public boolean waitForCompletion(long duration, TimeUnit unit)
  {
    try
    {
      // Returns true at once when the queue manager is inactive. Otherwise it returns true if the
      // latch is released within the given time and false on timeout; waitForCompletion(60,
      // TimeUnit.SECONDS) returns false if loading has not finished after a minute.
      return !BridgeGateController.getInstance().isQueueMgrActive() || qualityOfServiceLatch.await(duration, unit);
    }
    catch (InterruptedException e)
    {
      Log.debug(getClass(), "Interrupted while waiting for IncomleteWFManager", e);
      // An interrupt counts as not completed.
      return false;
    }
  }

  public static void closeWorkerGroup()
  {
    try
    {
      if ( getWorkerGroup() != null )
      {
        getWorkerGroup().close();
      }
    }

    catch (Exception e)
    {
      Log.debug(QOSManager.class, "Error closing WorkerGroup.");
    }

    finally
    {
      // The reference is dropped even if close fails, so the next getWorkerGroup(true) builds and
      // starts a new pool.
      workerGroup = null;
    }
  }

  public static WorkerGroup getWorkerGroup()
  {
    // Does not create a pool, and returns null if none exists yet.
    return getWorkerGroup(false);
  }

  public static WorkerGroup getWorkerGroup(boolean create)
  {
    // Created with the controller's maximum QOS thread count and started before it is returned.
    if ( workerGroup == null && create )
    {
      //number of thread in thread pool
      workerGroup = new WorkerGroup(BridgeGateController.getInstance().getMaxQOSThreads(), "QOSManager-threads");
      workerGroup.start();
    }
    return workerGroup;
  }

  public void shutdown()
  {
    try
    {
      // The static flag ends the run loop once its current sleep finishes. The pause flag makes
      // QOSWorker tasks still pending skip their transactions. Then the pool is closed, and any
      // Throwable thrown here is swallowed.
      shutdown = true;
      stopReprocessingQueuedWorkflows();
      Log.info(QOSManager.class, "******************Shutting Down QOSManager WorkerGroup.********************");
      closeWorkerGroup();
    }

    catch (Throwable t)
    {

    }
  }
}
