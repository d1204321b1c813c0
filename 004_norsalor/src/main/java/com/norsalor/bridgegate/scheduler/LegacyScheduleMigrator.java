package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.atomic.InconsistentStateException;
import com.norsalor.bridgegate.atomic.Transaction;
import com.norsalor.bridgegate.atomic.TransactionException;
import com.norsalor.bridgegate.atomic.TransactionManager;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LegacyScheduleMigrator
{

  public static boolean legacySchedulesExist()
  {
    return legacySchedulesExist(null);
  }

  /**
   * A null account name searches every account.
   */
  public static boolean legacySchedulesExist(String accountName)
  {
    BridgeGateController bgc = BridgeGateController.getInstance();
    Map wfGroupMap = bgc.getWfGroupMap();
    Iterator iter = wfGroupMap.values().iterator();
    while (iter.hasNext())
    {
      WorkflowGroup wfGroup = (WorkflowGroup) iter.next();

      // if this is for a particular account, then skip anything outside of it
      if (accountName != null && !wfGroup.getAccountName().equals(accountName))
      {
        continue;
      }

      Iterator wfIter = wfGroup.getWorkFlowMap().values().iterator();
      while (wfIter.hasNext())
      {
        Workflow wf = (Workflow) wfIter.next();

        List<ScheduleKey> legacyScheds = wf.getLegacySchedules();
        if (legacyScheds != null
            && legacyScheds.size() > 0)
        {
          return true;
        }

      }
    }

    return false;
  }

  /**
   * Migrates any/all legacy schedules to their new form.
   * Any errors that occur during the migration process are collected into a Map,
   * the workflow keys serving as a map key, so that the client code can isolate
   * broken workflows from healthy ones
   */
  public static void migrateLegacySchedules()
      throws ScheduleMigrationException
  {
    migrateLegacySchedules(null);
  }

  /**
   * Migrates any/all legacy schedules to their new form.
   * Only schedules belonging to a particular account are touched if the
   * client supplies an account name.<br>
   * <br>
   * Any errors that occur during the migration process are collected into a Map,
   * the workflow keys serving as a map key, so that the client code can isolate
   * broken workflows from healthy ones
   *
   * @param accountName the name of the account for which the migration is being done
   */
  public static void migrateLegacySchedules(String accountName)
      throws ScheduleMigrationException
  {
    BridgeGateController bgc = BridgeGateController.getInstance();

    TransactionManager tm;

    try
    {
      tm = bgc.getFileTrxMgr();
    }
    catch (InconsistentStateException ex)
    {
      String msg = LocalizedText.getLocalizedString("ERR_INCONSISTENT_FILES");
      // The underlying cause is reported when there is one, so the message shows the real failure.
      Throwable cause = ex.getCause() == null ? ex : ex.getCause();
      throw new ScheduleMigrationException(msg, cause);
    }
    catch (IOException ex)
    {
      throw new ScheduleMigrationException(ex);
    }

    Map<WorkflowKey, Throwable> workflowsNotUpdated = new HashMap<WorkflowKey, Throwable>();
    Map wfGroupMap = bgc.getWfGroupMap();
    Iterator wfGroupIter = wfGroupMap.values().iterator();
    outer1:
    while (wfGroupIter.hasNext())
    {
      WorkflowGroup wfGroup = (WorkflowGroup) wfGroupIter.next();

      // if this is for a particular account, then skip anything outside of it
      if (accountName != null && !wfGroup.getAccountName().equals(accountName))
      {
        continue;
      }

      Iterator wfIter = wfGroup.getWorkFlowMap().values().iterator();
      while (wfIter.hasNext())
      {
        Workflow wf = (Workflow) wfIter.next();

        List<ScheduleKey> legacyScheds = wf.getLegacySchedules();
        if (legacyScheds == null || legacyScheds.size() == 0)
        {
          continue;
        }

        // Each workflow gets its own transaction, so a failure in one does not undo another that
        // has already committed.
        Transaction trx = null;
        try
        {
          trx = tm.beginTransaction();
          Iterator<ScheduleKey> legacyIter = legacyScheds.iterator();
          while (legacyIter.hasNext())
          {
            ScheduleKey schedKey = legacyIter.next();
            // Schedules that already have a file are treated as migrated and skipped, so the
            // migration can be run again.
            if (ScheduleTemplateMaintenance.doesScheduleFileNameExist(wfGroup, schedKey.getScheduleName()))
            {
              // the schedule file name exists; do nothing
              continue;
            }

            Schedule sched = wfGroup.getSchedule(schedKey.getScheduleName().toLowerCase());

            // a legacy schedule for the workflow that doesn't exist in this group
            if (sched == null)
            {
              // skip it
              continue;
            }

            ScheduleTemplateMaintenance.saveScheduleEx(sched, trx, true);
          }

          // back up the workflow file, just to be safe
          String wfFileName = bgc.getAccountRootDir() + File.separator + wfGroup.getAccountName()
              + File.separator + wfGroup.getName() + File.separator + wf.getName() + ".xml";
          // The backup is written in the same transaction, so it is created only if the workflow
          // save commits.
          FileUtil.copyFileEx(wfFileName, wfFileName + ".3x.bak", trx);

          // at this point, save the workflow and commit the trx
          WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
          wftm.saveWorkflowEx(wfGroup, wf, trx, true);

          trx.shouldCommit(true);
          // Cleared before ending, since end() finishes the transaction even when it throws; the
          // error handler then knows there is nothing left to roll back.
          Transaction ending = trx;
          trx = null;
          ending.end();

          // successful save, so now remove the migrated schedules from the workflow object
          wf.setLegacySchedules(null);
        }
        catch (Exception ex)
        {
          WorkflowKey wfKey = new WorkflowKey(wfGroup.getAccountName(), wfGroup.getName(), wf.getName());
          workflowsNotUpdated.put(wfKey, ex);

          if (ex instanceof InconsistentStateException)
          {
            // the files are left inconsistent; report it and stop migrating
            String msg = LocalizedText.getLocalizedString("ERR_INCONSISTENT_FILES");
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            workflowsNotUpdated.put(wfKey, new BridgeGateException(msg, cause));
            // Inconsistent files make further migration unsafe, so every remaining workflow is
            // skipped.
            break outer1;
          }

          if (trx == null)
          {
            // no open transaction to roll back; move to the next one
            continue;
          }

          try
          {
            trx.shouldCommit(false);
            trx.end();
          }
          catch (InconsistentStateException ise)
          {
            // the files are left inconsistent; report it and stop migrating
            String msg = LocalizedText.getLocalizedString("ERR_INCONSISTENT_FILES");
            Throwable cause = ise.getCause() == null ? ise : ise.getCause();
            workflowsNotUpdated.put(wfKey, new BridgeGateException(msg, cause));
            break outer1;
          }
          catch (TransactionException te)
          {
            // A rollback that fails for any other reason is treated as impossible and ends the
            // thread.
            throw new Error(te);
          }
        }
      }
    }

    if (workflowsNotUpdated.size() > 0)
    {
      // All collected failures are reported together, keyed by workflow.
      throw new ScheduleMigrationException(workflowsNotUpdated);
    }
  }

}
