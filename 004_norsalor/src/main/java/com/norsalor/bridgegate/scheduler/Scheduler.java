/*
 * Keeps one process-wide scheduler that mirrors a cache of Schedule objects into a Quartz
 * scheduler and tracks which schedule runs are queued or running. Schedules come from three
 * places: the controller's workflow-group map, persisted dynamic schedules, and a set of named
 * system schedules held in fields. refreshFromFileSystem compares these with the cached copies,
 * flags vanished ones for deletion and passes the changed set to synchWithQuartzSchedule. That
 * method deletes, rebuilds or creates each Quartz job and trigger, attaches calendars, then pauses
 * or resumes the trigger. Refreshes and calendar calls return early or throw until startInstance
 * has created Quartz. Static maps hold queued and running ScheduleThreads per schedule key, and
 * each run* method starts its archive or purge thread only when no run of that schedule is
 * registered.
 */
package com.norsalor.bridgegate.scheduler;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cache.EhCacheManager;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.oam.BridgeGateDatabaseArchiver;
import com.norsalor.oam.DatabaseBackupTransactionArchiver;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public class Scheduler
{
  /**
   * INTERNAL_ACCT_NAME and INTERNAL_WF_GROUP together form the "BridgeGateSystem/NONE" group key
   * under which getSystemSchedules looks up system schedules; delSchedFromCache also uses the
   * account name to leave system schedules alone.
   */
  public final static int INTERNAL_ACCT_NAME_ID = -1;
  public final static String INTERNAL_ACCT_NAME = "BridgeGateSystem";
  public final static String INTERNAL_WF_GROUP = "NONE";
  public final static String INTERNAL_WF_NAME = "NONE";
  public final static String DATA_ARCHIVE_NAME = "BridgeGate Data Archive Schedule";
  public final static String DB_ARCHIVE_NAME = "BridgeGate DB Backup Schedule";
  public final static String DB_TRANSACTION_ARCHIVE_NAME = "BridgeGate DB Backup Transaction Schedule";
  public final static String LICENSE_CHECK_NAME = "BridgeGate License Expiration Notification";

  /**
   * These three system schedules are set by createSystemSchedules and updateSystemSchedule and
   * cleared by nullSystemSchedule, always matched by schedule name. runDataArchiver, runDBArchiver
   * and runDBTransactionsArchiver fall back to them when the newer schedule fields are null.
   */
  private Schedule dataArchiveSchedule = null;
  private Schedule dbArchiveSchedule = null;
  private Schedule dbArchiveTransactionSchedule = null;
  /**
   * Schedule names for the twelve system schedules listed in SYSTEM_SCHEDULES; each has a matching
   * field below that the name-based switch methods read and write.
   */
  public static final String BAM_ADAPTER_HISTORY_SCHEDULE_NAME = "BAM Adapter History Purge";
  public static final String BAM_EVENT_HISTORY_SCHEDULE_NAME = "BAM Event History Purge";
  public static final String BG_CONNECT_HISTORY_SCHEDULE_NAME = "BridgeGate Connect History Purge";
  public static final String CLOUD_HISTORY_SCHEDULE_NAME = "Cloud History Purge";
  public static final String DATA_DEPOT_HISTORY_SCHEDULE_NAME = "Data Depot History Purge";
  public static final String DATA_RETENTION_SCHEDULE_NAME = "Workflow Data Archive Retention";
  public static final String DATABASE_BACKUP_ADMINISTRATIVE_TABLES = "Database Backup Administrative Tables";
  public static final String DB_TRANSACTION_SCHEDULE_NAME = "Database Transaction History Purge";
  public static final String USER_INTERACTION_SCHEDULE_NAME = "User Interaction History Purge";
  public static final String SERVER_STATS_SCHEDULE_NAME = "Server Stats History Purge";
  public static final String DATABASE_BACKUP_TRANSACTION_TABLES = "Database Backup Transaction Tables";
  public static final String DATABASE_HISTORY= "Data History Purge";
  /**
   * One holder per name above. A field stays null until a persisted system schedule with that
   * exact name is loaded or passed to updateSystemSchedule.
   */
  private Schedule bamAdapterHistorySchedule   = null;
  private Schedule bamEventHistorySchedule   = null;
  private Schedule bgConnectHistorySchedule   = null;
  private Schedule cloudHistorySchedule = null;
  private Schedule dataDepotHistorySchedule  = null;
  private Schedule dataRetentionSchedule  = null;
  private Schedule dbBackupSchedule  = null;
  private Schedule dbTransactionHistorySchedule = null;
  private Schedule userInteractionHistorySchedule = null;
  private Schedule serverStatsHistorySchedule  = null;
  private Schedule dbHistory  = null;
  private Schedule dbBackupTransactionTables  = null;
  /**
   * Names checked against the text after the last "/" of a job name, both to mark a job as a
   * system schedule and to force rebuilds in synchWithQuartzSchedule. refreshFromFileSystem also
   * iterates this list to push system schedules to Quartz, so the three *_ARCHIVE_NAME schedules,
   * which are not in it, are never pushed by that loop.
   */
  private final static Collection<String> SYSTEM_SCHEDULES = Arrays.asList(BAM_ADAPTER_HISTORY_SCHEDULE_NAME,
                                                                           BAM_EVENT_HISTORY_SCHEDULE_NAME,
                                                                           BG_CONNECT_HISTORY_SCHEDULE_NAME,
                                                                           CLOUD_HISTORY_SCHEDULE_NAME,
                                                                           DATA_DEPOT_HISTORY_SCHEDULE_NAME,
                                                                           DATA_RETENTION_SCHEDULE_NAME,
                                                                           DATABASE_BACKUP_ADMINISTRATIVE_TABLES,
                                                                           DATABASE_BACKUP_TRANSACTION_TABLES,
                                                                           DB_TRANSACTION_SCHEDULE_NAME,
                                                                           USER_INTERACTION_SCHEDULE_NAME,
                                                                           SERVER_STATS_SCHEDULE_NAME,
                                                                           DATABASE_HISTORY);
  private final BridgeGateController bc = BridgeGateController.getInstance();
  /**
   * Single cache key under which schedCache holds a HashMap from schedule key string to Schedule;
   * every reader in this class casts the element value to that map.
   */
  private final static String SCHEDULES = "SCHEDULES";
  /**
   * Per schedule key string, the ScheduleThreads waiting to run. Every access locks this map
   * itself, not the Scheduler instance, so static helpers can use it without the singleton.
   */
  private final static HashMap<String, List<ScheduleThread>> queuedSchedules = new HashMap<String, List<ScheduleThread>>();
  /**
   * Per schedule key string, the ScheduleThreads currently registered as running, guarded by its
   * own monitor. The inner lists are synchronizedLists created by addRunningSchedule.
   */
  private final static HashMap<String, List<ScheduleThread>> runningSchedules = new HashMap<String, List<ScheduleThread>>();
  /**
   * Workflows waiting to run, keyed by caller-chosen names; a later put under the same key
   * replaces the earlier workflow.
   */
  private final static HashMap<String, Workflow> queuedWorkflows = new HashMap<String, Workflow>();
  /**
   * Counter read by getSchedulerThreadCount and changed only by the static increment and decrement
   * helpers; nothing in this class calls those helpers itself.
   */
  private static AtomicLong threadCount = new AtomicLong(0);
  private final Cache schedCache;
  /**
   * Volatile so the double-checked read in getInstance sees a fully assigned reference.
   */
  private static volatile Scheduler scheduler;
  /**
   * Background checker thread. It is created in startRunningInstance and stopped and joined in
   * stopRunningInstance; non-null together with quartzScheduler means the instance is fully
   * started.
   */
  private BGScheduleChecker checker;
  /**
   * Null whenever Quartz is not running. Most methods read it under the instance lock and return
   * or throw when it is null.
   */
  private org.quartz.Scheduler quartzScheduler;
  /**
   * Guarded by the instance lock; set while refreshFromFileSystem is working so that a second
   * concurrent call returns at once instead of syncing twice.
   */
  private boolean currentlyRefreshing;

  private Scheduler()
  {
    // The schedule cache is shared through EhCacheManager, so an existing SCHEDULES map is reused
    // and only a missing one is replaced with an empty map.
    schedCache = EhCacheManager.getInstance().getScheduleCache();

    synchronized (this)
    {
      if (schedCache.get(Scheduler.SCHEDULES) == null)
      {
        schedCache.put(new Element(Scheduler.SCHEDULES, new HashMap<String, Schedule>()));
      }
    }
  }

  public static Scheduler getInstance()
  {
    // Double-checked locking: the lock is taken only while the singleton is null, and
    // createSystemSchedules runs once, inside that lock, right after construction.
    if (scheduler == null)
    {
      synchronized (Scheduler.class)
      {
        if (scheduler == null)
        {
          scheduler = new Scheduler();
          scheduler.createSystemSchedules();
        }
      }
    }
    return scheduler;
  }

  public static long getNumberOfQueuedSchedules()
  {
    long l;
    synchronized (queuedSchedules)
    {
      l = queuedSchedules.size();
    }
    return l;
  }

  public static long getSchedulerThreadCount()
  {
    return threadCount.get();
  }

  public static long incrementAndGetThreadCount()
  {
    return threadCount.incrementAndGet();
  }

  public static long decrementAndGetThreadCount()
  {
    return threadCount.decrementAndGet();
  }

  public Schedule getSchedule(ScheduleKey scheduleKey)
  {
    // Defaults to asking for a Quartz sync before reading the cache.
    return getSchedule(scheduleKey, true);
  }

  public Schedule getSchedule(ScheduleKey scheduleKey, boolean syncWithQuartz)
  {
    // Looks the key string up in the cached schedule map and returns a clone of the entry, or null
    // if absent.
    Schedule retSchedule = null;

    @SuppressWarnings("unchecked")
    Map<String, Schedule> lastSchedCache = (HashMap<String, Schedule>) schedCache.get(Scheduler.SCHEDULES).getValue();

    if (syncWithQuartz)
    {
      try
      {
        // With updateQuartz false, synchWithQuartz only checks that Quartz exists and returns, so
        // this step leaves the cached schedules as they were; a SchedulerException is logged and
        // the lookup still proceeds.
        synchWithQuartz(lastSchedCache, false);
      } catch (SchedulerException e)
      {
        BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("PROCESS_SCHED_EXCEPTION_") + e.getMessage(), e);
        Log.error(getClass(), bge.getMessage(), bge);
      }
    }

    retSchedule = lastSchedCache.get(scheduleKey.getKeyString());

    if (retSchedule != null)
    {
      // The caller gets the object produced by clone(), not the instance stored in the cache map.
      retSchedule = (Schedule) retSchedule.clone();
    }

    return retSchedule;
  }

  public static void startInstance()
  {
    // Called for its side effect before isBGProxy is read; a BG proxy never starts the scheduler
    // and only logs the current stack at debug level.
    BridgeGateController.getInstance();
    if (BridgeGateController.isBGProxy)
    {
      Log.debug(Scheduler.class, () -> { return "Scheduler startInstance denied for BGProxy here is current Stack:\n\r" + Arrays.toString(Thread.currentThread().getStackTrace()); });
    } else
    {
      // getInstance guarantees the static field is set before startRunningInstance is invoked on
      // it.
      Scheduler.getInstance();
      scheduler.startRunningInstance();
    }
  }

  public static void stopInstance()
  {
    // Stopping also goes through getInstance, so calling it before any start creates the singleton
    // and loads system schedules first.
    Scheduler.getInstance().stopRunningInstance();
  }

  public static boolean isRunning()
  {
    // Creates the singleton if needed, then reports whether either the checker or Quartz is
    // present.
    Scheduler.getInstance();
    return scheduler.isRunningInstance();
  }

  private synchronized void stopRunningInstance()
  {
    // Shutdown order: first flag every running schedule thread as disabled, then stop and join the
    // checker, then shut Quartz down, and last disable the SchedulerThreadQueue.
    Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_STOPPING"));

    stopAllCurrentRunning();

    if (checker != null)
    {
      try
      {
        // request that the current job stop
        checker.requestStop();

        // join on worker so that it properly completes
        while (checker.isAlive())
        {
          // An interrupt while joining is swallowed and join is retried until the checker thread
          // is no longer alive, so this method cannot return while the checker still runs.
          try
          {
            checker.join();
          } catch (InterruptedException e)
          {
            // ignore
          }
        }
      } finally
      {
        // Cleared even if requestStop throws, so a later start creates a fresh checker.
        checker = null;
      }
    }

    if (quartzScheduler != null)
    {
      try
      {
        // Quartz's no-argument shutdown does not wait for executing jobs to finish.
        quartzScheduler.shutdown();

        // reset next run time
        Map<String, Schedule> cache = (HashMap<String, Schedule>) schedCache.get(SCHEDULES).getValue();
        // With Quartz gone no trigger will fire, so every cached schedule loses its next run time
        // until a later sync sets it again.
        if (cache != null)
          for (String key : cache.keySet())
            cache.get(key).setNextRunTime(null);
      } catch (SchedulerException ex)
      {
        Log.error(getClass(), "An error occurred shutting down the Quartz scheduler", ex);
      } finally
      {
        // Cleared even when shutdown fails, so isRunningInstance reports false once the checker is
        // also gone.
        quartzScheduler = null;
      }
    }

    try
    {
      // Errors here are logged only, so a failure to disable the queue does not undo the steps
      // already taken.
      SchedulerThreadQueue.disableSchedulerThreadQueue();
    } catch (Exception ex)
    {
      Log.error(this.getClass(), "An error occurred disabling the SchedulerThreadQueue: ", ex);
    }
  }

  private synchronized void startRunningInstance()
  {
    Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_STARTING"));

    // Both parts already exist, so the instance is fully started and nothing is repeated; if only
    // one exists, the missing one is created below.
    if (checker != null && quartzScheduler != null)
    {
      return;
    }

    try
    {
      if (quartzScheduler == null)
      {
        // Runs only when Quartz is absent, so a restart after a checker-only failure keeps the
        // existing Quartz instance.
        createAndStartQuartzScheduler();
      }

      // check for BridgeGate license expiration
      {
        try
        {
          // Runs on every start. A failure to register the license job is logged without stopping
          // the checker from being started.
          configureLicenseCheck();
        } catch (SchedulerException e)
        {
          Log.error(this.getClass(), "Could not load BridgeGate License Expiration Notification", e);
        }
      }

      if (checker == null)
      {
        // The checker receives this instance and is started only after Quartz exists.
        checker = new BGScheduleChecker(this);
        checker.start();
      }

    } catch (Exception e)
    {
      // Any startup failure is reported three ways: a localized e-mail to the system
      // administrator, an English notice to support and an error log. It is not rethrown, so the
      // caller sees a normal return.
      BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("ERR_UNREC_BG_EXCEPT_IN_START_SCHED"),
          LocalizedText.getLocalizedString("ERR_START_BG_SCHED")
              + LocalizedText.getLocalizedString("_EXCEPTION_") + e.toString() + e.getMessage());
      BridgeGateController.notifyBridgeGateSupport(LocalizedText.getEnglishCoreString("ERR_UNREC_BG_EXCEPT_IN_START_SCHED"),
          LocalizedText.getEnglishCoreString("ERR_START_BG_SCHED")
              + LocalizedText.getEnglishCoreString("_EXCEPTION_") + e.toString() + e.getMessage());
      Log.error(this.getClass(), LocalizedText.getLocalizedString("ERR_UNREC_BG_EXCEPT_IN_START_SCHED"), e);
    }
  }

  private void configureLicenseCheck() throws SchedulerException
  {
    // remove old job
    quartzScheduler.deleteJob(new JobKey(LICENSE_CHECK_NAME));

    // build new job
    JobDetail licenseJob = JobBuilder.newJob(LicenseChecker.class).withIdentity(LICENSE_CHECK_NAME).build();
    // The old job was deleted first because scheduling a job under a key that already exists fails
    // in Quartz. The cron fires daily at 00:00, and fire-and-proceed means a missed midnight fires
    // once as soon as Quartz is running again.
    Trigger nightly = TriggerBuilder.newTrigger()
        .withIdentity(LICENSE_CHECK_NAME + "-trigger")
        .startNow()
        .withSchedule(CronScheduleBuilder.dailyAtHourAndMinute(0, 0).withMisfireHandlingInstructionFireAndProceed())
        .forJob(licenseJob)
        .build();
    quartzScheduler.scheduleJob(licenseJob, nightly);
  }

  /**
   * Check to see if the scheduler is running.
   *
   * @return true if the checker thread or quartz scheduler is not null
   */
  private synchronized boolean isRunningInstance()
  {
    // A partly started instance, with Quartz present but no checker or the other way round, also
    // counts as running.
    return (checker != null || quartzScheduler != null);
  }

  public static Calendar createCalendarFromTime(String time)
  {
    try
    {
      // For "14:30", indexOf(":") is 2, so hour is "14" and minute is "30". Without a colon,
      // indexOf returns -1, substring throws, and the method logs and returns null.
      String _hour = time.substring(0, time.indexOf(":"));
      String _minute = time.substring(time.indexOf(":") + 1);
      int hour = Integer.parseInt(_hour);
      int minute = Integer.parseInt(_minute);

      // Only hour and minute are set, so the date, seconds and milliseconds come from the current
      // time.
      Calendar cal = java.util.Calendar.getInstance();
      cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
      cal.set(java.util.Calendar.MINUTE, minute);
      return cal;
    } catch (Exception e)
    {
      Log.error(Scheduler.class, LocalizedText.getLocalizedString("ERR_CREATE_DATA_ARCH_SCHED_") + e.getMessage(), e);
    }
    return null;
  }

  public ArrayList getSystemSchedules()
  {
    List<Schedule> list = null;
    Map<String, List<Schedule>> cachedSchedules = getSchedules();
    if (cachedSchedules != null)
    {
      // System schedules are grouped by getSchedules under "BridgeGateSystem/NONE". The result is
      // null when that group is absent.
      list = cachedSchedules.get(Scheduler.INTERNAL_ACCT_NAME + "/" + Scheduler.INTERNAL_WF_GROUP);
    }
    // The cast holds because getSchedules builds each group's list as an ArrayList.
    return (ArrayList) list;
  }

  private synchronized void createAndStartQuartzScheduler() throws Exception
  {
    org.quartz.Scheduler localQuartzScheduler = null;

    try
    {
      // create Quartz scheduler properties
      Properties quartzDefaultProps = new Properties();
      try
      {
        // The path is relative to this class's package, so quartz.properties must sit beside
        // Scheduler on the classpath. An IOException is logged, and startup continues with
        // whatever was loaded.
        quartzDefaultProps.load(Scheduler.class.getResourceAsStream("quartz.properties"));
      } catch (IOException e)
      {
        BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("PROCESS_SCHED_EXCEPTION_") + e.getMessage(), e);
        Log.error(getClass(), bge.getMessage(), bge);
      }

      // configured thread count overrides the default when greater than 1
      int quartzThreadsFromDB = bc.getQuartzThreads();
      // Example: a database value of 10 replaces the file's threadPool.threadCount with "10". A
      // value of 0 or 1 leaves the file's setting in place.
      if (quartzThreadsFromDB > 1)
      {
        quartzDefaultProps.put("org.quartz.threadPool.threadCount", String.valueOf(quartzThreadsFromDB));
      }

      // The file and database values become defaults. Keys loaded next from the stored properties
      // text override them, and keys absent there fall back to the defaults, so a stored
      // threadCount=5 beats both.
      Properties quartzProps = new Properties(quartzDefaultProps);

      String quartzPropsStr = bc.getQuartzProperties();

      if (quartzPropsStr != null)
      {
        try
        {
          // A read failure on the in-memory text is ignored, leaving only the defaults in effect.
          quartzProps.load(new StringReader(quartzPropsStr));
        } catch (IOException e)
        {
          // ignore
        }
      }

      // start scheduler
      StdSchedulerFactory schedFact = new StdSchedulerFactory(quartzProps);

      // The factory is built from the merged properties, so every override above takes effect
      // here.
      localQuartzScheduler = schedFact.getScheduler();
      localQuartzScheduler.start();

      // The field is assigned only after start succeeds, so other threads never see a Quartz
      // instance that failed to start.
      quartzScheduler = localQuartzScheduler;
    } catch (Exception e)
    {
      // A scheduler that was created but failed during start is shut down before the original
      // exception is rethrown, leaving the field null.
      if (localQuartzScheduler != null)
      {
        try
        {
          localQuartzScheduler.shutdown();
        } catch (Exception e2)
        {
          Log.error(this.getClass(), LocalizedText.getLocalizedString("ERR_UNREC_BG_EXCEPT_IN_START_SCHED"), e2);
        }
      }

      throw e;
    }
  }

  public synchronized void nullSystemSchedule(String sysSchedName)
  {
    synchronized (this)
    {
      // Clears the field whose name matches; a name matching none of the fifteen leaves everything
      // unchanged.
      if (Scheduler.DATA_ARCHIVE_NAME.equals(sysSchedName))
      {
        dataArchiveSchedule = null;
      } else if (Scheduler.DB_ARCHIVE_NAME.equals(sysSchedName))
      {
        dbArchiveSchedule = null;
      } else if (Scheduler.DB_TRANSACTION_ARCHIVE_NAME.equals(sysSchedName))
      {
        dbArchiveTransactionSchedule = null;
      } else if (BAM_ADAPTER_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
      {
        bamAdapterHistorySchedule = null;
      } else if (BAM_EVENT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
      {
        bamEventHistorySchedule = null;
      } else if (BG_CONNECT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
      {
        bgConnectHistorySchedule = null;
      } else if (CLOUD_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
      {
        cloudHistorySchedule = null;
      } else if (DATA_DEPOT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
      {
        dataDepotHistorySchedule = null;
      } else if (DATA_RETENTION_SCHEDULE_NAME.equals(sysSchedName))
      {
        dataRetentionSchedule = null;
      } else if (DATABASE_BACKUP_ADMINISTRATIVE_TABLES.equals(sysSchedName))
      {
        dbBackupSchedule = null;
      } else if (DATABASE_BACKUP_TRANSACTION_TABLES.equals(sysSchedName))
      {
        dbBackupTransactionTables = null;
      } else if (DB_TRANSACTION_SCHEDULE_NAME.equals(sysSchedName))
      {
        dbTransactionHistorySchedule = null;
      } else if (USER_INTERACTION_SCHEDULE_NAME.equals(sysSchedName))
      {
        userInteractionHistorySchedule = null;
      } else if (SERVER_STATS_SCHEDULE_NAME.equals(sysSchedName))
      {
        serverStatsHistorySchedule = null;
      } else if (DATABASE_HISTORY.equals(sysSchedName))
      {
        dbHistory = null;
      }
    }
  }

  public synchronized void updateSystemSchedule(Schedule systemSchedule)
  {
    synchronized (this)
    {
      try {
        // A null schedule or key throws here. The exception is caught and logged, and no field is
        // changed.
        String sysSchedName = systemSchedule.getKey().getScheduleName();
        if (Scheduler.DATA_ARCHIVE_NAME.equals(sysSchedName))
        {
          dataArchiveSchedule = systemSchedule;
        } else if (Scheduler.DB_ARCHIVE_NAME.equals(sysSchedName))
        {
          dbArchiveSchedule = systemSchedule;
        } else if (Scheduler.DB_TRANSACTION_ARCHIVE_NAME.equals(sysSchedName))
        {
          dbArchiveTransactionSchedule = systemSchedule;
        } else if (BAM_ADAPTER_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
        {
          bamAdapterHistorySchedule = systemSchedule;
        } else if (BAM_EVENT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
        {
          bamEventHistorySchedule = systemSchedule;
        } else if (BG_CONNECT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
        {
          bgConnectHistorySchedule = systemSchedule;
        } else if (CLOUD_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
        {
          cloudHistorySchedule = systemSchedule;
        } else if (DATA_DEPOT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
        {
          dataDepotHistorySchedule = systemSchedule;
        } else if (DATA_RETENTION_SCHEDULE_NAME.equals(sysSchedName))
        {
          dataRetentionSchedule = systemSchedule;
        } else if (DATABASE_BACKUP_ADMINISTRATIVE_TABLES.equals(sysSchedName))
        {
          dbBackupSchedule = systemSchedule;
        } else if (DATABASE_BACKUP_TRANSACTION_TABLES.equals(sysSchedName))
        {
          dbBackupTransactionTables = systemSchedule;
        } else if (DB_TRANSACTION_SCHEDULE_NAME.equals(sysSchedName))
        {
          dbTransactionHistorySchedule = systemSchedule;
        } else if (USER_INTERACTION_SCHEDULE_NAME.equals(sysSchedName))
        {
          userInteractionHistorySchedule = systemSchedule;
        } else if (SERVER_STATS_SCHEDULE_NAME.equals(sysSchedName))
        {
          serverStatsHistorySchedule = systemSchedule;
        } else if (DATABASE_HISTORY.equals(sysSchedName))
        {
          dbHistory = systemSchedule;
        }
      }catch(Exception ex)
      {
        Log.error(getClass(),"",ex);
      }
    }
  }

  private synchronized void createSystemSchedules()
  {
    synchronized (this)
    {
      try
      {
        BridgegatePersister bp = BridgegatePersister.getInstance();
        // Reads all persisted system schedules and keeps each one whose name matches a field. When
        // two share a name, the later one wins, and unmatched names are ignored.
        List<Schedule> systemSchedules = bp.getSystemSchedules();
        for (Schedule sched : systemSchedules)
        {
          String sysSchedName = sched.getKey().getScheduleName();

          if (Scheduler.DATA_ARCHIVE_NAME.equals(sysSchedName))
          {
            this.dataArchiveSchedule = sched;
          } else if (Scheduler.DB_ARCHIVE_NAME.equals(sysSchedName))
          {
            this.dbArchiveSchedule = sched;
          } else if (Scheduler.DB_TRANSACTION_ARCHIVE_NAME.equals(sysSchedName))
          {
            this.dbArchiveTransactionSchedule = sched;
          } else if (BAM_ADAPTER_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
          {
            this.bamAdapterHistorySchedule = sched;
          } else if (BAM_EVENT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
          {
            this.bamEventHistorySchedule = sched;
          } else if (BG_CONNECT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
          {
            this.bgConnectHistorySchedule = sched;
          } else if (CLOUD_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
          {
            this.cloudHistorySchedule = sched;
          } else if (DATA_DEPOT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
          {
            this.dataDepotHistorySchedule = sched;
          } else if (DATA_RETENTION_SCHEDULE_NAME.equals(sysSchedName))
          {
            this.dataRetentionSchedule = sched;
          } else if (DATABASE_BACKUP_ADMINISTRATIVE_TABLES.equals(sysSchedName))
          {
            this.dbBackupSchedule = sched;
          } else if (DATABASE_BACKUP_TRANSACTION_TABLES.equals(sysSchedName))
          {
            this.dbBackupTransactionTables = sched;
          } else if (DB_TRANSACTION_SCHEDULE_NAME.equals(sysSchedName))
          {
            this.dbTransactionHistorySchedule = sched;
          } else if (USER_INTERACTION_SCHEDULE_NAME.equals(sysSchedName))
          {
            this.userInteractionHistorySchedule = sched;
          } else if (SERVER_STATS_SCHEDULE_NAME.equals(sysSchedName))
          {
            this.serverStatsHistorySchedule = sched;
          } else if (DATABASE_HISTORY.equals(sysSchedName))
          {
            this.dbHistory = sched;
          }
        }
      }catch (Exception ex)
      {
        // Any persistence failure is logged only, so the singleton still comes up, with the
        // affected fields left null.
        Log.error(this.getClass(),"",ex);
      }
    }
  }

  /**
   * Retrieve the System Schedule for the specified schedule name.
   *
   * @param sysSchedName the system schedule name
   * @param clone whether to return a copy of the schedule
   * @return the system schedule
   */
  public synchronized Schedule getSystemSchedule(String sysSchedName, boolean clone)
  {
    // For a name that matches no field, this fresh Schedule is what gets returned (cloned when
    // asked). A known name whose field is still null returns null.
    Schedule retSchedule = new Schedule();
    try
    {
      if (Scheduler.DATA_ARCHIVE_NAME.equals(sysSchedName))
        retSchedule = dataArchiveSchedule;
      else if (Scheduler.DB_ARCHIVE_NAME.equals(sysSchedName))
        retSchedule = dbArchiveSchedule;
      else if (Scheduler.DB_TRANSACTION_ARCHIVE_NAME.equals(sysSchedName))
        retSchedule = dbArchiveTransactionSchedule;
      else if (Scheduler.BAM_ADAPTER_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
        retSchedule = bamAdapterHistorySchedule;
      else if (Scheduler.BAM_EVENT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
        retSchedule = bamEventHistorySchedule;
      else if (BG_CONNECT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
        retSchedule = bgConnectHistorySchedule;
      else if (CLOUD_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
        retSchedule = cloudHistorySchedule;
      else if(DATA_DEPOT_HISTORY_SCHEDULE_NAME.equals(sysSchedName))
        retSchedule = dataDepotHistorySchedule;
      else if(DATA_RETENTION_SCHEDULE_NAME.equals(sysSchedName))
        retSchedule = dataRetentionSchedule;
      else if(DATABASE_BACKUP_ADMINISTRATIVE_TABLES.equals(sysSchedName))
        retSchedule = dbBackupSchedule;
      else if(DATABASE_BACKUP_TRANSACTION_TABLES.equals(sysSchedName))
        retSchedule = dbBackupTransactionTables;
      else if(DB_TRANSACTION_SCHEDULE_NAME.equals(sysSchedName))
        retSchedule = dbTransactionHistorySchedule;
      else if(USER_INTERACTION_SCHEDULE_NAME.equals(sysSchedName))
        retSchedule = userInteractionHistorySchedule;
      else if(SERVER_STATS_SCHEDULE_NAME.equals(sysSchedName))
        retSchedule = serverStatsHistorySchedule;
      else if(DATABASE_HISTORY.equals(sysSchedName))
        retSchedule = dbHistory;
    }catch(Exception ex)
    {
      Log.error(this.getClass(), "", ex);
    }
    // With clone false, the caller receives the held instance itself, so changes to it, such as
    // setLastRunTime, affect what the other methods read.
    return ((null!=retSchedule && clone)?(Schedule)retSchedule.clone():retSchedule);
  }

  protected boolean isUpdated(Schedule sched)
  {
    // A schedule counts as unchanged only when a cached entry under the same key has an equal
    // hashCode. A missing entry or a different hash both count as updated.
    boolean updated = true;

    Map<String, Schedule> cache = (HashMap<String, Schedule>) schedCache.get(Scheduler.SCHEDULES).getValue();

    Schedule cachedSched = cache.get(sched.getKeyString());

    if (cachedSched != null)
    {
      int hashStore = cachedSched.hashCode();
      if (sched.hashCode() == hashStore)
        updated = false;
    }

    return updated;
  }

  /**
   * Delete schedule from cache which has no associated workflow group
   * @param scheduleMap: contains hashMap of <wfGrpName,List<schedules>>
   * @return: deleted associated schedules
   */
  protected Map<String, Schedule> delSchedFromCache(Map<String, List<Schedule>> scheduleMap)
  {
    // Returns the cached schedules that no longer appear in scheduleMap, each marked disabled and
    // flagged for deletion so synchWithQuartzSchedule deletes their Quartz job. They are also
    // dropped from the cached map.
    Map<String, Schedule> newScheduleCache = new HashMap<String, Schedule>();
    Map<String, Schedule> cache = (HashMap<String, Schedule>) schedCache.get(Scheduler.SCHEDULES).getValue();
    // The scan runs over the current map while removals go to this copy, which then replaces the
    // cached map as a new Element.
    Map<String, Schedule> remaining = new HashMap<String, Schedule>(cache);

    for (String key : cache.keySet())
    {
      boolean delete = true;
      Schedule cachedSched = cache.get(key);

      // System schedules come from the fields rather than from scheduleMap, so entries of the
      // internal account are never flagged here.
      if (cachedSched == null || Scheduler.INTERNAL_ACCT_NAME.equals(cachedSched.getAccountName()))
        continue;

      // Linear search through every group's list for a matching key string. The inner break leaves
      // only the inner loop, but the flag already records the match.
      for (List<Schedule> schedulesForWFGroup : scheduleMap.values())
      {
        for (Schedule sched : schedulesForWFGroup)
        {
          if (sched.getKeyString().equals(key))
          {
            delete = false;
            break;
          }
        }
      }

      if (delete)
      {
        Log.debug(this.getClass(), "flagging schedule: " + cachedSched.getKeyString() + " for deletion");

        // The cached instance is changed in place, so any caller still holding it also sees it as
        // disabled and flagged for deletion.
        cachedSched.setEnabled(false);
        cachedSched.setDeleteFlag(true);
        remaining.remove(key);
        newScheduleCache.put(key, cachedSched);
      }
    }
    
    /* update cache to avoid concurrent modification exceptions */
    schedCache.put(new Element(SCHEDULES, remaining));

    // Contains only the flagged schedules, never the ones that were kept.
    return newScheduleCache;
  }

  public void refreshFromFileSystem()
  {
    // Defaults to reloading the workflow-group map before syncing.
    refreshFromFileSystem(true);
  }

  public void refreshFromFileSystem(boolean refreshWFGroup)
  {
    // newScheduleCache collects new or changed schedules, which are written back to the cache in
    // the finally block. modifyScheduleCache adds the deletions and is what gets pushed to Quartz.
    Map<String, Schedule> newScheduleCache = new HashMap<String, Schedule>();
    Map<String, Schedule> modifyScheduleCache = new HashMap<String, Schedule>();

    // Checking and setting the flag under one lock lets exactly one refresh proceed at a time. A
    // call that sees the flag already set returns without touching Quartz.
    synchronized (this)
    {
      // if we are already refreshing, then exit
      if (currentlyRefreshing)
        return;
      // we are currently refreshing
      currentlyRefreshing = true;

      // if the quartzScheduler is null, then error, exit gracefully
      if (quartzScheduler == null)
      {
        // The flag must be cleared before this early return; otherwise every later refresh would
        // also return immediately.
        currentlyRefreshing = false;
        return;
      }
    }

    try
    {
      // need to reload the wf map, then reload all the files and sync them
      // with quartz
      if (refreshWFGroup)
        bc.loadWfGroupMap();

      // Map from workflow-group key to that group's schedules. Only schedules found here survive
      // delSchedFromCache.
      HashMap<String, List<Schedule>> scheduleMap = bc.getWfGroupSchedules();

      // de-schedule the schedules that have no associated workflow
      modifyScheduleCache.putAll(this.delSchedFromCache(scheduleMap));

      // Only schedules whose hash differs from the cached copy, or that are not cached yet, are
      // queued for Quartz.
      for (List<Schedule> schedulesForWFGroup : scheduleMap.values())
      {
        for (Schedule sched : schedulesForWFGroup)
        {
          if (isUpdated(sched))
          {
            newScheduleCache.put(sched.getKeyString(), sched);
          }
        }
      }

      synchronized (this)
      {
        // we must do the system schedules too
        for (Iterator<String> sysSchedIter = SYSTEM_SCHEDULES.iterator(); sysSchedIter.hasNext();)
        {
          String sysSchedName = sysSchedIter.next();
          // clone is false, so the held system-schedule instance is compared and queued; Quartz
          // sync later sets its run times on that same object.
          Schedule systemSchedule = getSystemSchedule(sysSchedName, false);

          if (systemSchedule != null)
          {
            if (isUpdated(systemSchedule))
            {
              newScheduleCache.put(systemSchedule.getKeyString(), systemSchedule);
            }
          }
        }
      }

      //New dynamic schedules
      BridgegatePersister bgp = BridgegatePersister.getInstance();

      // add dynamically added schedules that are not currently loaded
      for(Schedule sched : bgp.getDynamicSchedules())
        if(sched != null && !sched.isRealTime() && isUpdated(sched))
          newScheduleCache.put(sched.getKeyString(), sched);

      // re-schedule the schedules that changed
      modifyScheduleCache.putAll(this.delSchedFromCache(scheduleMap));
      // Additions and changes are merged last, so a key present in both maps keeps the new
      // schedule rather than the deletion-flagged one.
      modifyScheduleCache.putAll(newScheduleCache);

      // no need to synch with quartz if there are no updates
      if (modifyScheduleCache.size() > 0)
      {
        Log.debug(this.getClass(), "Found new, altered, or deleted schedules to sync with quartz");
        // updateQuartz is true here, so every job in the map is deleted, rebuilt or created in
        // Quartz.
        synchWithQuartz(modifyScheduleCache, true);
      }
    } catch (BridgeGateException bge)
    {
      // A failure is logged, and the finally block still merges, clears the flag and runs the
      // follow-up steps.
      Log.error(this.getClass(), bge.getMessage(), bge);
    } catch (Exception e)
    {
      BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("PROCESS_SCHED_EXCEPTION_") + e.getMessage(), e);
      Log.error(this.getClass(), bge.getMessage(), bge);
    }finally
    {
      try
      {
        // New and changed schedules are merged into the cache even if the Quartz sync failed part
        // way. Deletions were already removed by delSchedFromCache.
        synchronized (this)
        {
          @SuppressWarnings("unchecked")
          Map<String, Schedule> updateScheduleCache = (HashMap<String, Schedule>) schedCache.get(Scheduler.SCHEDULES).getValue();
          updateScheduleCache.putAll(newScheduleCache);
          
          schedCache.put(new Element(Scheduler.SCHEDULES, updateScheduleCache));

          currentlyRefreshing = false;
        }
        // process any entries that were in the waiting queue
        SchedulerThreadQueue.processScheduleLoaderWaitingQueue();
      } finally
      {
        // Runs even when processing the waiting queue throws, so disabled schedules are checked
        // after every refresh.
        SystemManager.getSystem().checkDisabledSchedules();
      }
    }
  }

  /**
   * Gets all user calendars known to the Quartz scheduler
   *
   * @return A list of calendars, or null if the scheduler is not available
   */
  public List<ScheduleCalendar> getCalendars()
  {
    synchronized (this)
    {
      // Without Quartz, null is returned rather than an empty list, so callers can tell
      // "unavailable" from "no calendars".
      if (quartzScheduler == null)
      {
        return null;
      }
    }
    List<String> calendarNames;
    try
    {
      // Any failure while listing or loading calendars makes the whole method return null, not a
      // partial list.
      calendarNames = quartzScheduler.getCalendarNames();
    } catch (SchedulerException e)
    {
      BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("PROCESS_SCHED_EXCEPTION_") + e.getMessage(), e);
      Log.error(this.getClass(), bge.getMessage(), bge);
      return null;
    }

    List<ScheduleCalendar> userCalendars = new LinkedList<ScheduleCalendar>();
    for (String calendarName : calendarNames)
    {
      // don't include generated calendars
      if (calendarName.startsWith("_AUTOGEN_"))
      {
        // Skips the per-trigger calendars that setupCalendar builds under the "_AUTOGEN_" prefix.
        continue;
      }

      // don't include system calendars
      if (!calendarName.contains("/"))
      {
        // User calendars are stored as "account/calendar", so a name without "/" is not one of
        // them.
        continue;
      }

      org.quartz.Calendar cal;
      try
      {
        cal = quartzScheduler.getCalendar(calendarName);
        if (cal == null)
        {
          continue;
        }
      } catch (SchedulerException e)
      {
        BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("PROCESS_SCHED_EXCEPTION_") + e.getMessage(), e);
        Log.error(this.getClass(), bge.getMessage(), bge);
        return null;
      }

      ScheduleCalendar sc = new ScheduleCalendar();
      // The limit of 2 splits only at the first "/": "acct/holidays/eu" gives account "acct" and
      // calendar name "holidays/eu".
      String[] nameComps = calendarName.split("/", 2);
      sc.setAccountName(nameComps[0]);
      sc.setCalendarName(nameComps[1]);
      sc.setDescription(cal.getDescription());
      userCalendars.add(sc);
    }

    return userCalendars;
  }

  /**
   * Gets the calendar
   *
   * @param accountName
   * @param calendarName
   * @return the calendar
   */
  public org.quartz.Calendar getCalendar(String accountName, String calendarName)
  {
    synchronized (this)
    {
      if (quartzScheduler == null)
      {
        return null;
      }
    }
    try
    {
      // Uses the same "account/calendar" naming that addOrReplaceCalendar writes and setupCalendar
      // reads.
      return quartzScheduler.getCalendar(accountName + "/" + calendarName);
    } catch (SchedulerException e)
    {
      BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("PROCESS_SCHED_EXCEPTION_") + e.getMessage(), e);
      Log.error(this.getClass(), bge.getMessage(), bge);
      return null;
    }
  }

  public void addOrReplaceCalendar(String accountName, String calendarName, org.quartz.Calendar cal) throws BridgeGateException
  {
    synchronized (this)
    {
      if (quartzScheduler == null)
      {
        throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_SCHEDULER"));
      }
    }
    try
    {
      // replace lets an existing calendar with this name be overwritten. updateTriggers makes
      // Quartz recompute fire times of triggers that already use it.
      boolean replace = true;
      boolean updateTriggers = true;
      quartzScheduler.addCalendar(accountName + "/" + calendarName, cal, replace, updateTriggers);
    } catch (SchedulerException e)
    {
      BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_SCHEDULER"), e);
      Log.error(this.getClass(), bge.getMessage(), bge);
      throw bge;
    }
  }

  /**
   * Delete the given calendar from the Quartz scheduler.
   *
   * @param accountName The account associated with the calendar to be deleted.
   * @param calendarName The calendar name to be removed.
   * @return true if successfully deleted else false.
   * @throws BridgeGateException if error in accessing scheduler
   */
  public boolean deleteCalendar(String accountName, String calendarName) throws BridgeGateException
  {
    synchronized (this)
    {
      if (quartzScheduler == null)
      {
        throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_SCHEDULER"));
      }
    }
    try
    {
      // Returns Quartz's answer, false when no such calendar exists. A SchedulerException, such as
      // Quartz refusing a calendar still referenced by a trigger, is rethrown as
      // BridgeGateException.
      return quartzScheduler.deleteCalendar(accountName + "/" + calendarName);
    } catch (SchedulerException e)
    {
      BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_SCHEDULER"), e);
      Log.error(this.getClass(), bge.getMessage(), bge);
      throw bge;
    }
  }

  private void synchWithQuartz(Map<String, Schedule> _scheduleCache, boolean updateQuartz) throws SchedulerException
  {
    // Defaults to replacing each schedule's last run time with the one from its schedule log.
    synchWithQuartz(_scheduleCache,updateQuartz,true);
  }

  private void synchWithQuartz(Map<String, Schedule> _scheduleCache,boolean updateQuartz,boolean overwriteLastRunTime) throws SchedulerException
  {
    // A null map is treated as empty, so nothing is pushed.
    if (_scheduleCache == null)
    {
      _scheduleCache = new HashMap<String, Schedule>();
    }

    // Only the null check is locked. The Quartz calls below run without the instance lock, so
    // stopRunningInstance can clear the field during a sync.
    synchronized (this)
    {
      // if the quartzScheduler is null there is nothing we can do
      if (quartzScheduler == null)
      {
        return;
      }
    }

    if (updateQuartz)
    {
      // Each map key is used as the Quartz job name and trigger name in the
      // BRIDGEGATE_USER_SCHEDULES group.
      for (String jobName : _scheduleCache.keySet())
      {
        Schedule sched = _scheduleCache.get(jobName);
        synchWithQuartzSchedule(jobName, sched, updateQuartz, overwriteLastRunTime);
      }
    }
  }

  private void synchWithQuartzSchedule(String jobName,Schedule sched,boolean updateQuartz,boolean overwriteLastRunTime) throws SchedulerException
  {
    BridgegatePersister bgPersister = BridgegatePersister.getInstance();

    if (updateQuartz)
    {
      // try and get the job
      JobDetail jobDetail = quartzScheduler.getJobDetail(JobKey.jobKey(jobName, "BRIDGEGATE_USER_SCHEDULES"));
      // The job and its trigger share the job's name and group, so both are looked up with the
      // same key.
      Trigger trigger = quartzScheduler.getTrigger(TriggerKey.triggerKey(jobName, "BRIDGEGATE_USER_SCHEDULES"));

      if(trigger==null)
      {
        Log.debug(Scheduler.class," trigger is null, jobName="+jobName);
      }

      // Deleting the job in Quartz also removes its triggers. The "_AUTOGEN_" calendar built for
      // that trigger by setupCalendar is then removed by name.
      if (sched.isDeleteFlag())
      {
        Log.debug(this.getClass(), "attempting to delete schedule: " + sched.getKeyString() + " from quartz");

        // delete the job
        quartzScheduler.deleteJob(JobKey.jobKey(jobName, "BRIDGEGATE_USER_SCHEDULES"));

        // delete generated calendar if found
        quartzScheduler.deleteCalendar("_AUTOGEN_" + jobName);
      } else
      {
        // job is already there so alter it
        if (jobDetail != null && trigger != null)
        {
          Log.debug(this.getClass(), "attempting to modify schedule: " + sched.getKeyString() + " in quartz");
          try
          {
            // The trigger description is compared with the schedule's revision id. The rebuild is
            // skipped only when both are non-empty and equal, the schedule is not a system
            // schedule, and it has no calendar names. Example: revision "7" on both sides with no
            // calendars keeps the existing job.
            boolean deleteAndCreateSchedule=true;
            boolean newCalenderAdded = false;
            if (sched.getCalendarNames().size() > 0)
              newCalenderAdded = true;

            // Text after the last "/" of the job name is the schedule name matched against
            // SYSTEM_SCHEDULES.
            String schedulename = jobName.substring(jobName.lastIndexOf("/") + 1);

            if (!Strings.isNullOrEmpty(trigger.getDescription()) && !Strings.isNullOrEmpty(sched.getRevisionId()))
            {
              if (trigger.getDescription().equals(sched.getRevisionId()) && !SYSTEM_SCHEDULES.contains(schedulename) && !newCalenderAdded)
              {
                deleteAndCreateSchedule = false;
              }
              //else condition already true
            }
            if (deleteAndCreateSchedule)
            {
              // delete the trigger
              quartzScheduler.deleteJob(JobKey.jobKey(jobName, "BRIDGEGATE_USER_SCHEDULES"));

              // delete generated calendar if found
              quartzScheduler.deleteCalendar("_AUTOGEN_" + jobName);

              // create the job
              jobDetail = QuartzImplUtils.genQuartzJobDetail(sched);

              // trying to transfer last run time for system trigger
              String lastFireTimeStr = jobDetail.getJobDataMap().getString("LastFireTime");

              // When the new job detail carries no LastFireTime, a system schedule takes it from
              // the old trigger's previous fire time. The value is copied both into the job data,
              // as Date.toString text, and into the schedule's last run time.
              if(lastFireTimeStr==null && trigger!=null && trigger.getPreviousFireTime()!=null)
              {
                if(SYSTEM_SCHEDULES.contains(schedulename))
                {
                  lastFireTimeStr = trigger.getPreviousFireTime().toString();
                  Calendar lastFireTimeCal = new GregorianCalendar();
                  lastFireTimeCal.setTime(trigger.getPreviousFireTime());
                  sched.setLastRunTime(lastFireTimeCal);
                }
              }
              if (lastFireTimeStr != null)
              {
                jobDetail.getJobDataMap().put("LastFireTime", lastFireTimeStr);
              }
              // register the job
              quartzScheduler.addJob(jobDetail, true);

              // schedule the trigger
              TriggerWithCalendar twc = QuartzImplUtils.genQuartzTrigger(sched);
              // setupCalendar may itself schedule the trigger when a calendar applies, which is
              // why the checkExists test below picks rescheduleJob in that case.
              setupCalendar(sched, twc);

              // Priority is set only for triggers without a calendar, and it is negated. Schedule
              // priority 3 becomes Quartz priority -3. Since Quartz fires the higher priority
              // first among triggers due at the same time, a smaller schedule number goes first.
              if(null==twc.trigger.getCalendarName()
              ){
                twc.trigger=twc.trigger.getTriggerBuilder().withPriority(-1*sched.getPriority()).build();
              }

              // Replacing an existing trigger with rescheduleJob avoids the failure that
              // scheduleJob raises for a trigger key already present.
              boolean triggerExists = quartzScheduler.checkExists(twc.trigger.getKey());
              if(triggerExists)
              {
                quartzScheduler.rescheduleJob(twc.trigger.getKey(), twc.trigger);
              }
              else
              {
                quartzScheduler.scheduleJob(twc.trigger);
              }
            }
          } catch (Exception e)
          {
            // BridgeGateException messages are logged as they are; other errors are wrapped as
            // SCHED_DEF_ERR with the exception message as argument. The status is written to the
            // schedule log.
            String errMsg;
            if (e instanceof BridgeGateException)
              errMsg = e.getMessage();
            else
            {
              EncodeableMessage msg = new EncodeableMessage("SCHED_DEF_ERR");
              msg.addArgument(e.getMessage());
              errMsg = LocalizedText.encodeMessage(msg);
            }

            try
            {
              bgPersister.logScheduleStatus(sched, new WorkflowKey(), errMsg, "");
            } catch (Exception ex)
            {
              Log.error(this.getClass(), ex.getMessage(), ex);
            }

            // A schedule that failed to rebuild shows no next run time.
            sched.setNextRunTime(null);
          }
        }
        // job was not found so add it
        else
        {
          // A job without a trigger, or a trigger without a job, also lands here. Any leftover job
          // and generated calendar are deleted before the job is created again.
          Log.debug(this.getClass(), "attempting to create new schedule: " + sched.getKeyString() + " in quartz");
          try
          {
            // delete the job and trigger
            quartzScheduler.deleteJob(JobKey.jobKey(jobName, "BRIDGEGATE_USER_SCHEDULES"));

            // delete generated calendar if found
            quartzScheduler.deleteCalendar("_AUTOGEN_" + jobName);

            // make the job
            JobDetail newJobDetail = QuartzImplUtils.genQuartzJobDetail(sched);

            // register the job
            quartzScheduler.addJob(newJobDetail, true);

            // make a trigger schedule the trigger
            TriggerWithCalendar twc = QuartzImplUtils.genQuartzTrigger(sched);
            // Same calendar and priority handling as the rebuild path above.
            setupCalendar(sched, twc);

            if(null==twc.trigger.getCalendarName()
            ){
              twc.trigger=twc.trigger.getTriggerBuilder().withPriority(-1*sched.getPriority()).build();
            }

            boolean triggerExists = quartzScheduler.checkExists(twc.trigger.getKey());
            if(triggerExists)
            {
              quartzScheduler.rescheduleJob(twc.trigger.getKey(), twc.trigger);
            }
            else
            {
              quartzScheduler.scheduleJob(twc.trigger);
            }

            // get the next scheduled run time and set it
            Calendar nextRunTime = Calendar.getInstance();
            // Reads the next fire time from the trigger that was just scheduled. Any failure,
            // including one here, goes to the status log below.
            nextRunTime.setTime(twc.trigger.getNextFireTime());
            sched.setNextRunTime(nextRunTime);
          } catch (Exception e)
          {
            // Unlike the rebuild path, a failed create leaves the schedule's next run time
            // unchanged.
            Log.error(this.getClass(), "scheduler error due to : " + e.getMessage());
            String errMsg;
            if (e instanceof BridgeGateException)
              errMsg = e.getMessage();
            else
            {
              EncodeableMessage msg = new EncodeableMessage("SCHED_DEF_ERR");
              msg.addArgument(e.getMessage());
              errMsg = LocalizedText.encodeMessage(msg);
            }
            try
            {
              bgPersister.logScheduleStatus(sched, new WorkflowKey(), errMsg, "");
          Log.warn(this.getClass(), errMsg);
            } catch (Exception ex)
            {
              Log.error(this.getClass(), ex.getMessage(), ex);
            }
          }
        }
      }
      // Runs after delete, rebuild or create. It reads the trigger's current state so the
      // schedule's enabled flag can be applied.
      Trigger.TriggerState state = quartzScheduler.getTriggerState(TriggerKey.triggerKey(jobName, "BRIDGEGATE_USER_SCHEDULES"));
      boolean enabledInQuartz = (state != Trigger.TriggerState.PAUSED);
      boolean needToEnable = !enabledInQuartz && sched.isEnabled();
      boolean needToDisable = enabledInQuartz && !sched.isEnabled();

      // Taken together, the first branch runs whenever the schedule is disabled and the second
      // whenever it is enabled. So each sync pauses or resumes the trigger, including after a
      // delete, whose schedule was marked disabled.
      if (needToDisable || !sched.isEnabled())
      {
        Log.debug(this.getClass(), "attempting to disable schedule: " + sched.getKeyString() + " in quartz");
        quartzScheduler.pauseTrigger(TriggerKey.triggerKey(jobName, "BRIDGEGATE_USER_SCHEDULES"));
      } else if (needToEnable || sched.isEnabled())
      {
        Log.debug(this.getClass(), "attempting to resume disabled schedule: " + sched.getKeyString() + " in quartz");
        quartzScheduler.resumeTrigger(TriggerKey.triggerKey(jobName, "BRIDGEGATE_USER_SCHEDULES"));
      }
    }
    // Runs whether or not updateQuartz is set. It scans the group's jobs for this job name and
    // copies run times and state back into the schedule.
    Set<JobKey> jobKeys = quartzScheduler.getJobKeys(GroupMatcher
        .jobGroupEquals("BRIDGEGATE_USER_SCHEDULES"));
    Iterator<JobKey> iter = jobKeys.iterator();
    while (iter.hasNext())
    {
      JobKey jobKey = iter.next();

      if (jobKey.getName().equals( jobName))
      {
        if(overwriteLastRunTime)
        {
          // The last run time is first taken from the schedule log. If none is found it stays
          // null, and the trigger's previous fire time fills it just below.
          overwriteScheduleLastRunTimeWithWorkFlowRunTime(sched, jobKey.getName());
        }

        // get the trigger for the job
        Trigger trigger = quartzScheduler.getTrigger(TriggerKey.triggerKey(jobKey.getName(), jobKey.getGroup()));
        // A job with no trigger leaves the schedule's run times as they were.
        if(trigger!=null)
        {
          // the trigger will not fire again
          if (trigger.getNextFireTime() == null)
          {
            sched.setNextRunTime(null);
          }
          // if there is a next fire time then the trigger is good
          else
          {
            // get the next fire time and set it
            Calendar nextRunTime = Calendar.getInstance();
            nextRunTime.setTime(trigger.getNextFireTime());
            sched.setNextRunTime(nextRunTime);
          }

          // The previous fire time is used only when the schedule log gave no last run time.
          if(trigger.getPreviousFireTime()!=null && sched.getLastRunTime()==null)
          {
            Calendar lastRunTime = Calendar.getInstance();
            lastRunTime.setTime(trigger.getPreviousFireTime());
            sched.setLastRunTime(lastRunTime);
          }
          // A trigger in ERROR state is rescheduled with itself to reset it in Quartz. It is then
          // paused, the schedule is disabled through the scheduler EJB, and ERR_TRIGGER_MISFIRE is
          // written to the schedule log.
          Trigger.TriggerState state = quartzScheduler.getTriggerState(TriggerKey.triggerKey(jobKey.getName(),jobKey.getGroup()));
          if (state == Trigger.TriggerState.ERROR)
          {
            Log.error(getClass(), sched.getKeyString() + " trigger state is error disabling the schedule");
            try
            {
              quartzScheduler.rescheduleJob(TriggerKey.triggerKey(
                  jobKey.getName(), jobKey.getGroup()), trigger);
              quartzScheduler.pauseTrigger(TriggerKey.triggerKey(
                  jobKey.getName(), jobKey.getGroup()));

              IScheduler scheduler = SystemManager.getSchedulerEJB();
              scheduler.setStatusForSchedule(sched, false);

              try
              {
                EncodeableMessage msg = new EncodeableMessage("SCHED_DEF_ERR");
                msg.addArgument("ERR_TRIGGER_MISFIRE");
                String errMsg = LocalizedText.encodeMessage(msg);

                bgPersister.logScheduleStatus(sched, new WorkflowKey(), errMsg, "");
              } catch (Exception ex)
              {
                Log.error(this.getClass(), ex.getMessage(), ex);
              }
            } catch (Exception e)
            {
              // Reset, pause or disable failures are written to the schedule log, and the
              // schedule's next run time is cleared.
              String errMsg;
              if (e instanceof BridgeGateException)
                errMsg = e.getMessage();
              else
              {
                EncodeableMessage msg = new EncodeableMessage("SCHED_DEF_ERR");
                msg.addArgument(e.getMessage());
                errMsg = LocalizedText.encodeMessage(msg);
              }
              try
              {
                bgPersister.logScheduleStatus(sched, new WorkflowKey(), errMsg, "");
              } catch (Exception ex)
              {
                Log.error(this.getClass(), ex.getMessage(), ex);
              }
              sched.setNextRunTime(null);
            }
          }
        }
      }
    }
  }

  private void overwriteScheduleLastRunTimeWithWorkFlowRunTime(Schedule sched,String jobName)
  {
    // Cleared first so that a missing or failing log lookup leaves the last run time null rather
    // than stale.
    sched.setLastRunTime(null);
    try
    {
      BridgegatePersister bgp = BridgegatePersister.getInstance();
      List<ScheduleLog> scheduleLog = null;
      String schedulename = jobName.substring(jobName.lastIndexOf("/") + 1);

      // System schedules are marked as such. Their latest log entry is looked up by the
      // backup-start and archive-start keys, while user schedules use the transaction-processing
      // and last-execution keys.
      if (SYSTEM_SCHEDULES.contains(schedulename))
      {
        sched.setSystemSchedule(true);

        scheduleLog = bgp.getScheduleStatusLog(sched, 1, Lists.newArrayList("FRG_DB_BACKUP_STARTED", "FRG_DATA_ARCH_START_AT"));
      }
      else
      {
        scheduleLog = bgp.getScheduleStatusLog(sched, 1, Lists.newArrayList("FRG_TRANS_PROCESS", "LAST_EXEC"));
      }

      // The 1 passed above asks for a single entry, and its timestamp becomes the last run time.
      if (scheduleLog != null && scheduleLog.size() > 0)
      {
        ScheduleLog schedLog = scheduleLog.get(0);
        Calendar lastRunTime = Calendar.getInstance();
        lastRunTime.setTime(schedLog.getDateTimestamp());

        sched.setLastRunTime(lastRunTime);
      }
    } catch (Exception e)
    {
      Log.error(this.getClass(), "Error Fetching Schedule Log "+ e.getMessage());
    }
  }

  /**
   * Sets the calendar to the trigger which belongs to this WorkflowGroup.
   *
   * @param sched
   * @param twc
   * @throws SchedulerException
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private void setupCalendar(Schedule sched, TriggerWithCalendar twc)
      throws SchedulerException, IOException, ClassNotFoundException
  {
    // Builds the calendar chain for the trigger in twc and leaves the possibly rebuilt trigger
    // back in twc.trigger.
    Trigger newTrigger = twc.trigger;
    String triggerName = newTrigger.getKey().getName();

    org.quartz.Calendar baseCal = null;

    List<String> calNames = sched.getCalendarNames();
    List<org.quartz.Calendar> sharedCals = new ArrayList<org.quartz.Calendar>(calNames.size());

    // retrieve calendars if found and chain them together using base calendars
    String firstSharedCalName = null;
    for (String calName : calNames)
    {
      // Shared calendars are looked up as "account/calendar", the naming used by
      // addOrReplaceCalendar.
      org.quartz.Calendar cal = quartzScheduler.getCalendar(sched.getAccountName() + "/" + calName);

      // A missing calendar is logged with the schedule key and name and then skipped; the schedule
      // is still built with the remaining calendars.
      if (cal == null)
      {
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SCHED_REF_MISSING_CALENDAR"));
        dt.setNextPlaceHolder(sched.getKeyString());
        dt.setNextPlaceHolder(calName);
        Log.warn(this.getClass(), dt.getText());
        continue;
      }
      sharedCals.add(cal);
      if (firstSharedCalName == null)
      {
        firstSharedCalName = sched.getAccountName() + "/" + calName;
      }
    }

    // initialize the base calendar with the first shared calendar
    if (sharedCals.size() >= 1)
    {
      // The first shared calendar found becomes the bottom of the chain as it is, without being
      // copied.
      baseCal = sharedCals.get(0);
    }

    // copy and chain the rest of the calendars
    if (sharedCals.size() > 1)
    {
      // Each later calendar is copied and given the previous link as its base. With A, B and C
      // found, the result is C' on B' on A, and C' is the final base calendar.
      for (int i = 1; i < sharedCals.size(); i++)
      {
        org.quartz.Calendar sharedCal = sharedCals.get(i);

        org.quartz.Calendar sharedCalCopy;
        // The copy is made by Java serialization, so setBaseCalendar changes the copy rather than
        // the object returned by getCalendar.
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(byteOut))
        {
          out.writeObject(sharedCal);

          try (ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
               ObjectInputStream in = new ObjectInputStream(byteIn))
          {
            sharedCalCopy = (org.quartz.Calendar) in.readObject();
            sharedCalCopy.setBaseCalendar(baseCal);
          }
        }

        baseCal = sharedCalCopy;
      }
    }

    // add the custom cal if set
    if (twc.calendar == null && sharedCals.size() <= 1)
    {
      // associate the single shared calendar to the trigger if appropriate
      if (sharedCals.size() == 1)
      {
        // One shared calendar and no custom calendar: the trigger refers to the shared calendar by
        // name and is scheduled here. With no calendars at all, nothing is scheduled and the
        // trigger is left unchanged.
        newTrigger = newTrigger.getTriggerBuilder().modifiedByCalendar(firstSharedCalName).build();

        // add the trigger to the quartz scheduler
        quartzScheduler.scheduleJob(newTrigger);
      }
    }
    // create the calendar if a custom schedule is set
    else
    {
      // A custom calendar, or two or more shared calendars, are combined into a per-trigger
      // calendar named "_AUTOGEN_" plus the trigger name. The custom calendar, when present, sits
      // on top of the shared chain.
      org.quartz.Calendar customCal;

      if (twc.calendar != null)
      {
        customCal = twc.calendar;

        if (baseCal != null)
        {
          customCal.setBaseCalendar(baseCal);
        }
      } else
      {
        customCal = baseCal;
      }

      // add autogenerated calendar to scheduler (overwrite if existing)
      quartzScheduler.addCalendar("_AUTOGEN_" + triggerName, customCal, true, false);

      // The generated calendar is added with replace true and updateTriggers false. The trigger is
      // rebuilt to use it and scheduled immediately.
      newTrigger = newTrigger.getTriggerBuilder().modifiedByCalendar("_AUTOGEN_" + triggerName).build();

      // add the trigger to the quartz scheduler
      quartzScheduler.scheduleJob(newTrigger);
    }

    twc.trigger = newTrigger;
  }

  public synchronized void runDataArchiver()
  {
    // Without a name, only the data-archive field schedule is considered.
    runDataArchiver(null);
  }

  public synchronized void runDataArchiver(String scheduleName)
  {
    if(scheduleName !=null && !scheduleName.isEmpty())
    {
      // clone is false, so the held system schedule is checked and its last run time updated in
      // place before a clone is handed to the worker thread.
      Schedule systemSchedule = getSystemSchedule(scheduleName, false);
      if (systemSchedule != null)
      {
        // A system schedule runs only once at a time. If its key already has a running entry, the
        // call only logs how long it has been running.
        ScheduleThread runningSystemSchedule = getFirstRunningSchedule(systemSchedule.getKeyString());
        if (runningSystemSchedule != null)
        {
          Log.info(getClass(), "[" + systemSchedule.getName() + "]" + LocalizedText.getLocalizedString("FRG_IS_RUNNING_NON_CONCUR_MODE_RUNTIME") + (System.currentTimeMillis() - systemSchedule.getLastRunTime().getTimeInMillis()) + LocalizedText.getLocalizedString("MS"));
        } else
        {
          Log.info(getClass(), "[" + systemSchedule.getName() + "]" + LocalizedText.getLocalizedString("_FRG_READY_RUN"));
          // Set before the thread starts, so the running-time message of an overlapping call
          // measures from this moment.
          systemSchedule.setLastRunTime(Calendar.getInstance());

          Schedule schedClone = (Schedule) systemSchedule.clone();
          doRunDataArchiver(schedClone);
        }
      }
    }
    else if (dataArchiveSchedule != null)
    {
      ScheduleThread runningDataArchiveSchedule = getFirstRunningSchedule(dataArchiveSchedule.getKeyString());
      if (runningDataArchiveSchedule != null)
      {
        Log.info(getClass(), "[" + dataArchiveSchedule.getName() + "]" + LocalizedText.getLocalizedString("FRG_IS_RUNNING_NON_CONCUR_MODE_RUNTIME")
            + (System.currentTimeMillis() - dataArchiveSchedule.getLastRunTime().getTimeInMillis()) +
            LocalizedText.getLocalizedString("MS"));
      } else
      {
        Log.info(getClass(), "[" + dataArchiveSchedule.getName() + "]" + LocalizedText.getLocalizedString("_FRG_READY_RUN"));
        dataArchiveSchedule.setLastRunTime(Calendar.getInstance());

        Schedule schedClone = (Schedule) dataArchiveSchedule.clone();
        doRunDataArchiver(schedClone);
      }
    }
  }

  public synchronized void runDBArchiver()
  {
    // The administrative-tables backup schedule takes precedence; the older database-archive
    // schedule is used only when that field is null.
    if (dbBackupSchedule != null)
    {

      ScheduleThread runningDBBackupSchedule = getFirstRunningSchedule(dbBackupSchedule.getKeyString());
      if (runningDBBackupSchedule != null)
      {
        Log.info(getClass(), "[" + dbBackupSchedule.getName() + "]" + LocalizedText.getLocalizedString("FRG_IS_RUNNING_NON_CONCUR_MODE_RUNTIME")
            + (System.currentTimeMillis() - dbBackupSchedule.getLastRunTime().getTimeInMillis()) + LocalizedText.getLocalizedString("MS"));
      } else
      {
        Log.info(getClass(), "[" + dbBackupSchedule.getName() + "]" + LocalizedText.getLocalizedString("_FRG_READY_RUN"));
        dbBackupSchedule.setLastRunTime(Calendar.getInstance());

        Schedule schedClone = (Schedule) dbBackupSchedule.clone();
        doRunDBArchiver(schedClone);
      }
    }
    else if (dbArchiveSchedule != null)
    {

      ScheduleThread runningDBArchiveSchedule = getFirstRunningSchedule(dbArchiveSchedule.getKeyString());
      if (runningDBArchiveSchedule != null)
      {
        Log.info(getClass(), "[" + dbArchiveSchedule.getName() + "]" + LocalizedText.getLocalizedString("FRG_IS_RUNNING_NON_CONCUR_MODE_RUNTIME")
            + (System.currentTimeMillis() - dbArchiveSchedule.getLastRunTime().getTimeInMillis()) + LocalizedText.getLocalizedString("MS"));
      } else
      {
        Log.info(getClass(), "[" + dbArchiveSchedule.getName() + "]" + LocalizedText.getLocalizedString("_FRG_READY_RUN"));
        dbArchiveSchedule.setLastRunTime(Calendar.getInstance());

        Schedule schedClone = (Schedule) dbArchiveSchedule.clone();
        doRunDBArchiver(schedClone);
      }
    }
  }

  private void doRunDBDataHistoryPurge(Schedule schedClone)
  {
    // The worker thread is named after the schedule and works on the clone, so the held system
    // schedule is not touched while it runs.
    new Thread(schedClone.getKey().getScheduleName()) {
      @Override
      public void run()
      {
        try {
          // The entry uses the schedule's first workflow, so the schedule must have at least one.
          // Registering it makes overlapping run* calls see this run as in progress.
          ScheduleThread dummy = new ScheduleThread(schedClone, schedClone.getWorkflows().get(0));
          Scheduler.addRunningSchedule(dummy);

          StringBuilder status = new StringBuilder();
          
          // Only the DATABASE_HISTORY schedule purges. For any other schedule an empty status is
          // logged.
          if (Scheduler.DATABASE_HISTORY.equals(schedClone.getKey().getScheduleName())) {
            for(ServerLoadStats curServ : SystemManager.activeServers()) {  
              try {  
                // Every active server except BG proxies is asked to purge, through each of its
                // system EJBs. Results are appended into one status, and each failure is logged
                // and skipped.
                if (!curServ.isBGProxyServer()) {
                  for (ISystem ejb : SystemManager.getSystem(curServ)) {
                    try {
                      status.append(ejb.purgeDataHistory());  
                    } catch(Exception e) {
                      Log.error(this.getClass(), e.getMessage(), e);
                    }
                  } 
                } 
              } catch(Exception e1 ) {
                Log.error(this.getClass(), e1.getMessage(), e1);
              }
            } 
          }   
          
          try  {
            BridgegatePersister pDB = BridgegatePersister.getInstance();
            pDB.logScheduleStatus(schedClone, schedClone.getWorkflows().get(0), status.toString(),"");
          } catch (Exception e) {
            Log.error(this.getClass(), e.getMessage(), e);
          }
        } finally  {
          if(schedClone != null) {
            // Removes every running entry for this key, not only the one registered above.
            Scheduler.removeRunningSchedule(schedClone.getKeyString());
          }
        }
      }
    }.start();
  }

  public synchronized void runDBPurgeDataHistory() 
  {
    // Same single-run check as the other run* methods, applied to the data-history purge schedule.
    if (dbHistory != null) 
    {   
      ScheduleThread runningDBBackupSchedule = getFirstRunningSchedule(dbHistory.getKeyString());
      
      if (runningDBBackupSchedule != null) 
      {
        Log.info(getClass(), "[" + dbHistory.getName() + "]" + LocalizedText.getLocalizedString("FRG_IS_RUNNING_NON_CONCUR_MODE_RUNTIME")
        + (System.currentTimeMillis() - dbHistory.getLastRunTime().getTimeInMillis()) + LocalizedText.getLocalizedString("MS"));
      } else 
      {
        Log.info(getClass(), "[" + dbHistory.getName() + "]" + LocalizedText.getLocalizedString("_FRG_READY_RUN"));
        dbHistory.setLastRunTime(Calendar.getInstance());
        Schedule schedClone = (Schedule) dbHistory.clone();
        doRunDBDataHistoryPurge( schedClone);
      }
    }
  }

  public synchronized void runDBTransactionsArchiver()
  {
    // The transaction-tables backup schedule takes precedence over the older transaction-archive
    // schedule.
    if (dbBackupTransactionTables != null)
    {
      ScheduleThread runningDBBackupSchedule = getFirstRunningSchedule(dbBackupTransactionTables.getKeyString());
      if (runningDBBackupSchedule != null)
      {
        Log.info(getClass(), "[" + dbBackupTransactionTables.getName() + "]" + LocalizedText.getLocalizedString("FRG_IS_RUNNING_NON_CONCUR_MODE_RUNTIME")
            + (System.currentTimeMillis() - dbBackupTransactionTables.getLastRunTime().getTimeInMillis()) + LocalizedText.getLocalizedString("MS"));
      } else
      {
        Log.info(getClass(), "[" + dbBackupTransactionTables.getName() + "]" + LocalizedText.getLocalizedString("_FRG_READY_RUN"));
        dbBackupTransactionTables.setLastRunTime(Calendar.getInstance());

        Schedule schedClone = (Schedule) dbBackupTransactionTables.clone();
        doRunDBTransArchiver(schedClone);
      }
    } else if (dbArchiveTransactionSchedule != null)
    {
      ScheduleThread runningDBArchiveSchedule = getFirstRunningSchedule(dbArchiveTransactionSchedule.getKeyString());
      if (runningDBArchiveSchedule != null)
      {
        Log.info(getClass(), "[" + dbArchiveTransactionSchedule.getName() + "]" + LocalizedText.getLocalizedString("FRG_IS_RUNNING_NON_CONCUR_MODE_RUNTIME")
            + (System.currentTimeMillis() - dbArchiveTransactionSchedule.getLastRunTime().getTimeInMillis()) + LocalizedText.getLocalizedString("MS"));
      } else
      {
        Log.info(getClass(), "[" + dbArchiveTransactionSchedule.getName() + "]" + LocalizedText.getLocalizedString("_FRG_READY_RUN"));
        dbArchiveTransactionSchedule.setLastRunTime(Calendar.getInstance());

        Schedule schedClone = (Schedule) dbArchiveTransactionSchedule.clone();
        doRunDBTransArchiver(schedClone);
      }
    }
  }

  synchronized void checkForTimedOutThreads()
  {
    // Walks every cached schedule and warns when a non-concurrent schedule's first running thread
    // has been running longer than six hours.
    @SuppressWarnings("unchecked")
    Map<String, Schedule> scheduleCache = (HashMap<String, Schedule>) schedCache.get(Scheduler.SCHEDULES).getValue();

    try
    {
      Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_RET_SCHED_SCHED_IS_") + LocalizedText.getLocalizedString("_FRG_ENABLED"));
      Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_TOT_SCHED_FOUND_") + "[ " + scheduleCache.size() + " ]");
      Log.debug(this.getClass(), "-------------------------------------------------------------------------");
      for (Schedule schedule : scheduleCache.values())
      {
        // Real-time schedules are not timed.
        if (schedule.isRealTime())
          continue;

        // Only the first registered thread per key is examined.
        ScheduleThread runningThread = getFirstRunningSchedule(schedule.getKeyString());
        // if the schedule doesn't allow concurrent runs then we can check
        // for a long running schedule
        if (schedule.runConcurrent() || runningThread == null)
        {
          // nothing to check: concurrent schedule or not running
        } else
        // this is a non concurrent schedule that is already running
        {
          // Example: a start seven hours ago gives runTime 25,200,000 ms. That exceeds 21,600,000,
          // so an administrator e-mail and an info log follow on each check until the run ends.
          long startTime = runningThread.getStartTime();
          // assume it is running < 1 ms if the startTime was not set yet
          long runTime = startTime < 0 ? 0L : System.currentTimeMillis() - startTime;

          Log.debug(this.getClass(), "[" + schedule.getWfGroup() + "-" + schedule.getName() + "]" + LocalizedText.getLocalizedString("FRG_IS_RUNNING_NON_CONCUR_MODE_RUNTIME") + runTime + LocalizedText.getLocalizedString("MS"));

          // 6 hrs = 6*60*60*1000 = 21600000 ms
          if (runTime > (6 * 60 * 60 * 1000))
          {
            BridgeGateController.sendSysAdminErrorEmail("Schedule timeout", "Found a schedule running more than 6 hours. \n\n" + runningThread.getSchedule().toStringFormatted());
            Log.info(this.getClass(), "Found a schedule running more than 6 hours. " + runningThread.getSchedule().toStringFormatted());
          }
        }
      }
      Log.debug(this.getClass(), "-------------------------------------------------------------------------");
    } catch (Throwable t)
    {
      BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("READY_SCHED_EXCEPTION_") + t.getMessage(), t);
      Log.error(this.getClass(), LocalizedText.getLocalizedString("READY_SCHED_EXCEPTION_") + t.getMessage());
      Log.debug(this.getClass(), t);
    }
  }

  public HashMap<String, List<Schedule>> getSchedules()
  {
    // Defaults to a Quartz sync and to taking last run times from the schedule log.
    return getSchedules(true, true);
  }

  public HashMap<String, List<Schedule>> getSchedules(boolean synchWithQuartz, boolean overwriteLastRunTime)
  {
    // Groups clones of all cached schedules under "account/workflowGroup" keys parsed from each
    // schedule key string. A missing cache yields an empty map.
    HashMap<String, List<Schedule>> retMap = new HashMap<String, List<Schedule>>();

    if (schedCache == null || schedCache.get(Scheduler.SCHEDULES) == null)
    {
      BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("PROCESS_SCHED_EXCEPTION_") + "Schedule cache is null or empty");
      Log.error(this.getClass(), bge.getMessage(), bge);
      return retMap;
    }

    @SuppressWarnings("unchecked")
    Map<String, Schedule> lastSchedCache = (HashMap<String, Schedule>) schedCache.get(Scheduler.SCHEDULES).getValue();
    try
    {
      if (synchWithQuartz)
        synchWithQuartz(lastSchedCache, false,overwriteLastRunTime);
    } catch (SchedulerException e)
    {
      BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("PROCESS_SCHED_EXCEPTION_") + e.getMessage(), e);
      Log.error(this.getClass(), bge.getMessage(), bge);

      // shutdown the scheduler because it's having issues
      new Thread()
      {
        @Override
        public void run()
        {
          // The stop runs on a separate thread so this caller does not wait for the checker join
          // and the Quartz shutdown.
          Scheduler.this.stopRunningInstance();
        }
      }.start();
    }

    for (String key : lastSchedCache.keySet())
    {
      ScheduleKey schedKey = new ScheduleKey(key);
      String wfGrpKey = schedKey.getAccountName() + "/" + schedKey.getWorkflowGroup();

      List<Schedule> schedList = retMap.get(wfGrpKey);
      if (schedList == null)
      {
        schedList = new ArrayList<Schedule>();
        retMap.put(wfGrpKey, schedList);
      }

      Schedule sched = lastSchedCache.get(key);
      // Callers get clones, so their changes do not reach the cached map.
      sched = (Schedule) sched.clone();
      schedList.add(sched);
    }

    return retMap;
  }

  /***
   * Method to get all individual schedules for account
   *
   * @param accountName -- Account
   * @return -- HashMap of <accountName/workflowGroup,List<Schedule>>
   */
  public HashMap<String, List<Schedule>> getSchedules(String accountName, boolean synchWithQuartz, boolean overwriteLastRunTime)
  {
    // Same grouping as getSchedules, limited to keys whose account equals accountName. A null
    // accountName throws here.
    HashMap<String, List<Schedule>> retMap = new HashMap<String, List<Schedule>>();

    if (schedCache == null || schedCache.get(Scheduler.SCHEDULES) == null)
    {
      BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("PROCESS_SCHED_EXCEPTION_") + "Schedule cache is null or empty");
      Log.error(this.getClass(), bge.getMessage(), bge);
      return retMap;
    }

    @SuppressWarnings("unchecked")
    Map<String, Schedule> lastSchedCache = (HashMap<String, Schedule>) schedCache.get(Scheduler.SCHEDULES).getValue();

    for (String key : lastSchedCache.keySet())
    {
      ScheduleKey schedKey = new ScheduleKey(key);
      // Compared with the account parsed from the key, so only exact matches are kept.
      if(!accountName.equals(schedKey.getAccountName()))
        continue;

      String wfGrpKey = schedKey.getAccountName() + "/" + schedKey.getWorkflowGroup();

      List<Schedule> schedList = retMap.get(wfGrpKey);
      if (schedList == null)
      {
        schedList = new ArrayList<Schedule>();
        retMap.put(wfGrpKey, schedList);
      }

      Schedule sched = lastSchedCache.get(key);
      sched = (Schedule) sched.clone();

      try
      {
        // Here each clone is passed with updateQuartz true, so its job is rebuilt or created in
        // Quartz and its run times are read back into the clone.
        if (synchWithQuartz)
          synchWithQuartzSchedule(key, sched, synchWithQuartz,overwriteLastRunTime);
      } catch (SchedulerException e)
      {
        BridgeGateException bge = new BridgeGateException(LocalizedText.encodeKey("PROCESS_SCHED_EXCEPTION_") + e.getMessage(), e);
        Log.error(this.getClass(), bge.getMessage(), bge);

        // shutdown the scheduler because it's having issues
        new Thread()
        {
          @Override
          public void run()
          {
            // As in getSchedules, a SchedulerException stops the scheduler on a separate thread;
            // the remaining schedules are still returned.
            Scheduler.this.stopRunningInstance();
          }
        }.start();
      }
      schedList.add(sched);
    }

    return retMap;
  }

  private void doRunDataArchiver(Schedule schedClone)
  {
    // Runs the archive on a thread named after the schedule, so the synchronized run* caller
    // returns right away.
    new Thread(schedClone.getKey().getScheduleName()) 
    {
      @Override
      public void run()
      {
        try {
          // The schedule's first workflow is required to register the running entry.
          ScheduleThread dummy = new ScheduleThread(schedClone, schedClone.getWorkflows().get(0));
          Scheduler.addRunningSchedule(dummy);
  
          StringBuilder status = new StringBuilder();
          
          List<Schedule> sysScheds = null;
          try {
            // If loading the system schedules fails, the retention run still goes ahead with a
            // null list.
            sysScheds = BridgegatePersister.getInstance().getSystemSchedules();
          } catch (Exception e) {
            Log.error(this.getClass(), e.getMessage(), e);
          }

          // Retention runs on every active server, through each of its system EJBs. Other archive
          // schedules make a single call to the data-archiver EJB.
          if (Scheduler.DATA_RETENTION_SCHEDULE_NAME.equals(schedClone.getKey().getScheduleName())) 
          {
            for(ServerLoadStats curServ : SystemManager.activeServers()) 
            {
              for (ISystem ejb : SystemManager.getSystem(curServ)) 
              {
                // Exceptions in this loop are not caught here, so the status log below is skipped,
                // but the finally block still clears the running entry.
                status.append(ejb.runDataArchiver(schedClone.getKey().getScheduleName(),sysScheds));
              }
            }
          } else 
          {  
            try 
            {
              status.append(SystemManager.getDataArchiverSystemEJB().runDataArchiver(schedClone.getKey().getScheduleName()));
            } catch (Exception e) 
            {
              Log.error(this.getClass(), e.getMessage(), e);
            } 
          }

          try  {
            BridgegatePersister pDB = BridgegatePersister.getInstance();
            pDB.logScheduleStatus(schedClone, schedClone.getWorkflows().get(0), status.toString(),"");
          } catch (Exception e) {
            Log.error(this.getClass(), e.getMessage(), e);
          }
        } finally {
          if(schedClone != null) {
            // Removes all running entries for the key.
            Scheduler.removeRunningSchedule(schedClone.getKeyString());
          }
        }
      }
    }.start();
  }

  public static Map<String, List<ScheduleThread>> getQueuedSchedules()
  {
    Map<String, List<ScheduleThread>> copy;
    synchronized (queuedSchedules)
    {
      // Shallow copy: the map is new, but the lists inside are the live ones.
      copy = new HashMap<String, List<ScheduleThread>>(queuedSchedules);
    }
    return copy;
  }

  public static Map<String, List<ScheduleThread>> getRunningSchedules()
  {
    Map<String, List<ScheduleThread>> copy;
    synchronized (runningSchedules)
    {
      // Shallow copy. The inner lists are the synchronizedLists still in use, so callers iterating
      // them should lock the list.
      copy = new HashMap<String, List<ScheduleThread>>(runningSchedules);
    }
    return copy;
  }

  public static Map getQueuedWorkflows()
  {
    Map copy;
    synchronized (queuedWorkflows)
    {
      // HashMap.clone is shallow; the Workflow objects are shared.
      copy = (Map) queuedWorkflows.clone();
    }
    return copy;
  }

  private static ScheduleThread getFirstRunningSchedule(String keyName)
  {
    ScheduleThread runningSched = null;
    synchronized (runningSchedules)
    {
      // Returns the first thread registered under the key, or null when none is.
      List<ScheduleThread> schedList = runningSchedules.get(keyName);
      if (schedList != null && schedList.size() > 0)
      {
        runningSched = schedList.get(0);
      }
    }
    return runningSched;
  }

  static ScheduleThread removeQueuedSchedule(String keyName, ScheduleThread searchThread)
  {
    ScheduleThread removedSched = null;
    synchronized (queuedSchedules)
    {
      List<ScheduleThread> schedList = queuedSchedules.get(keyName);
      if (schedList != null)
      {
        for (Iterator<ScheduleThread> iter = schedList.iterator(); iter.hasNext();)
        {
          ScheduleThread schedThread = iter.next();
          // A null searchThread removes the first queued thread; otherwise the exact instance is
          // removed, compared with ==.
          if (searchThread == null || schedThread == searchThread)
          {
            iter.remove();
            removedSched = schedThread;
            break;
          }
        }
        // Empty lists are dropped so getNumberOfQueuedSchedules counts only keys with waiting
        // threads.
        if (schedList.size() == 0)
          queuedSchedules.remove(keyName);
      }
    }
    return removedSched;
  }

  private static void removeRunningSchedule(String keyName)
  {
    synchronized (runningSchedules)
    {
      if (keyName != null)
      {
        // Drops the whole list for the key, whatever threads it holds.
        runningSchedules.remove(keyName);
      }
    }
  }

  public static ScheduleThread removeRunningSchedule(String keyName, ScheduleThread searchThread)
  {
    ScheduleThread removedSched = null;
    synchronized (runningSchedules)
    {
      List<ScheduleThread> schedList = runningSchedules.get(keyName);
      if (schedList != null)
      {
        for (Iterator<ScheduleThread> iter = schedList.iterator(); iter.hasNext();)
        {
          ScheduleThread schedThread = iter.next();
          // Same matching as removeQueuedSchedule: null removes the first entry, otherwise only
          // the same instance is removed.
          if (searchThread == null || schedThread == searchThread)
          {
            iter.remove();
            removedSched = schedThread;
            break;
          }
        }
        if (schedList.size() == 0)
        {
          runningSchedules.remove(keyName);
        }
      }
    }
    return removedSched;
  }

  public static void addQueuedSchedule(ScheduleThread schedThread)
  {
    Schedule sched = schedThread.getSchedule();
    String keyName = sched.getKeyString();
    synchronized (queuedSchedules)
    {
      // Queued threads are appended per key in arrival order.
      List<ScheduleThread> schedList = queuedSchedules.get(keyName);
      if (schedList == null)
      {
        // don't really think we'll need a synchronizedList for the queued
        // schedules
        schedList = new ArrayList<ScheduleThread>(1);
        // A plain ArrayList is used here; all queue access goes through the queuedSchedules lock.
        queuedSchedules.put(keyName, schedList);
      }

      schedList.add(schedThread);
    }
  }

  static boolean addRunningSchedule(ScheduleThread schedThread)
  {
    Schedule sched = schedThread.getSchedule();
    String keyName = sched.getKeyString();
    synchronized (runningSchedules)
    {
      List<ScheduleThread> schedList = runningSchedules.get(keyName);
      // For a non-concurrent schedule, a second thread is refused only when an already running
      // thread has the same workflow key. Example: wf A running and wf B arriving is accepted; A
      // arriving again returns false.
      if (!sched.runConcurrent() && schedList != null && schedList.size() > 0)
      {
        for (ScheduleThread runningSched : schedList)
        {
          WorkflowKey runningWF = runningSched.getWfKeyToRun();
          /*
           * workflow may be null if an exception was thrown while the workflow
           * was loading.
           */
          if (runningWF != null)
          {
            if (runningWF.equals(schedThread.getWfKeyToRun()))
            {
              // The thread is not added, and the caller learns this only from the false result.
              return false;
            }
          }
        }
      }

      if (schedList == null)
      {
        // A synchronizedList, because getRunningSchedules hands these lists out beyond the map
        // lock.
        schedList = Collections.synchronizedList(new ArrayList<ScheduleThread>(1));
        runningSchedules.put(keyName, schedList);
      }

      schedList.add(schedThread);
      return true;
    }
  }

  public static boolean addQueuedWorkflows(Workflow wf, String keyName)
  {
    synchronized (queuedWorkflows)
    {
      // Always returns true; an existing workflow under the same key is replaced.
      queuedWorkflows.put(keyName, wf);
    }
    return true;
  }

  public static Workflow removeQueuedWorkflows(String keyName)
  {
    Workflow wf = null;
    synchronized (queuedWorkflows)
    {
      // Returns null when the key is absent.
      if (queuedWorkflows.containsKey(keyName))
      {
        wf = queuedWorkflows.remove(keyName);
      }
    }
    return wf;
  }

  private void doRunDBArchiver(Schedule schedClone)
  {
    new Thread("DBArchiver") {
      @Override
      public void run() {
        try {
          // When migration is not finished, nothing is registered or logged, but the finally block
          // still clears this key's running entries.
          if (!SchemaMigratorUtil.isMigrationFinished()) {
            return;
          }

          // Registered so overlapping runDBArchiver calls skip while the backup runs.
          ScheduleThread dummy = new ScheduleThread(schedClone, schedClone.getWorkflows().get(0));
          Scheduler.addRunningSchedule(dummy);

          String status = new BridgeGateDatabaseArchiver().execute();
          BridgegatePersister pDB = BridgegatePersister.getInstance();
          pDB.logScheduleStatus(schedClone, schedClone.getWorkflows().get(0), status,"");
        } catch (Exception e) {
          Log.error(this.getClass(), e.getMessage(), e);
        } finally {
          if(schedClone != null)
          {
            // Failures are logged, and the running entries for the key are removed in every case.
            Scheduler.removeRunningSchedule(schedClone.getKeyString());
          }
        }
      }
    }.start();
  }

  private void doRunDBTransArchiver(Schedule schedClone)
  {
    new Thread("DBTransArchiver") {
      @Override
      public void run() {
        try {
          // Same flow as doRunDBArchiver, using the transaction-tables archiver.
          if (!SchemaMigratorUtil.isMigrationFinished()) {
            return;
          }

          ScheduleThread dummy = new ScheduleThread(schedClone, schedClone.getWorkflows().get(0));
          Scheduler.addRunningSchedule(dummy);

          String status = new DatabaseBackupTransactionArchiver().execute();
          BridgegatePersister pDB = BridgegatePersister.getInstance();
          pDB.logScheduleStatus(schedClone, schedClone.getWorkflows().get(0), status,"");
        } catch (Exception e) {
          Log.error(this.getClass(), e.getMessage(), e);
        } finally {
          if(schedClone != null)
          {
            Scheduler.removeRunningSchedule(schedClone.getKeyString());
          }
        }
      }
    }.start();
  }

  public void deleteJob(JobKey jobKey)
  {
    try
    {
      // Errors, including a null Quartz field, are logged at info level and not rethrown.
      quartzScheduler.deleteJob(jobKey);
    } catch (Exception e)
    {
      Log.info(this.getClass(), "Unable to delete schedule " + jobKey.getName() , e);
    }
  }

  public void deleteCalendar(JobKey jobKey)
  {
    try
    {
      // Removes the generated calendar that setupCalendar created for the job's trigger.
      quartzScheduler.deleteCalendar("_AUTOGEN_" + jobKey.getName());
    } catch (Exception e)
    {
      Log.info(this.getClass(), "Unable to delete calendar associated with  " + jobKey.getName() , e);
    }
  }

  // BridgeGate license expiration checker
  public static class LicenseChecker implements Job
  {
    /**
     * Runs at midnight through the job from configureLicenseCheck. For each known server it
     * computes the days left on its license, logs servers with 90 or fewer days left, and e-mails
     * the administrator only on the exact days 90, 60, 30 and 7.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
      StringBuilder status = new StringBuilder();
      // Exact matches only. A server with 31 days left is logged but not mailed, and one with 30
      // is mailed.
      final List<Long> notifyOn = Lists.newArrayList(90L, 60L, 30L, 7L);
      // The list is copied once so the lazy FluentIterable below works on a fixed snapshot.
      final List<ServerLoadStats> clusterInfo = FluentIterable.from(SystemManager.getServerLoadStats()).toList();
      FluentIterable<Tuple2<ServerLoadStats, Long>> notify = FluentIterable.from(clusterInfo)
          .transform(new Function<ServerLoadStats, Tuple2<ServerLoadStats, Long>>() {
            @Override
            public Tuple2<ServerLoadStats, Long> apply(ServerLoadStats input)
            {
              // Whole days until the license expiry date, as computed by GeneralUtil.timeUntil.
              long daysLeft = GeneralUtil.timeUntil(input.getLicenseExpireDate()).getStandardDays();
              if(daysLeft <= 90)
                Log.info(Scheduler.class, MessageFormat.format("Server {0} has {1} days left on its license",
                    input.getName(), daysLeft));
              return new Tuple2<>(input, daysLeft);
            }
          })
          .filter(new Predicate<Tuple2<ServerLoadStats, Long>>() {
            @Override
            public boolean apply(Tuple2<ServerLoadStats, Long> input)
            {
              return notifyOn.contains(input.getSecond());
            }
          });

      // The filtered view is lazy, so isEmpty and the loop below each run the transform again.
      if(!notify.isEmpty())
      {
        String subject = LocalizedText.getLocalizedString("WARN_LICENSE_EXPIRING");
        String format = LocalizedText.getLocalizedString("WARN_LICENSE_EXPIRING_MSG");

        for(Tuple2<ServerLoadStats, Long> serverInfo : notify)
        {
          // The server is identified by name, IP address and port in the message body.
          String serverName = serverInfo.getFirst().getName()
              + "/" + serverInfo.getFirst().getIpAddress()
              + ":" + serverInfo.getFirst().getPort()
              + ")";

          String body = MessageFormat.format(format, serverName, serverInfo.getSecond());

          body += "\n" + BridgeGateController.getInstance().getServerInfo();
          status.append(body).append("\n");

          // One e-mail per matching server, each with this server's info appended.
          BridgeGateController.sendEmail(subject, body, BridgeGateController.getInstance().getSysAdminEmail());
        }
      }
    }
  }

  /**
   * Asks every running schedule thread to check whether it has been disabled.
   */
  public static void checkAllDisabled()
  {
    try
    {
      // Works on a snapshot of the map, but the lists inside are the live synchronized ones.
      Map<String,List<ScheduleThread>> running = Scheduler.getRunningSchedules();
      if(running!=null && !running.isEmpty())
      {
        for (String keyName: running.keySet())
        {
          List<ScheduleThread> schedList = running.get(keyName);
          if(schedList!=null)
          {
            for (ScheduleThread theScheduleThread : schedList)
            {
              if (theScheduleThread != null)
              {
                // Each ScheduleThread decides for itself whether it has been disabled.
                theScheduleThread.checkDisabled();
              }
            }
          }
        }
      }
    } catch(Exception ex)
    {
      Log.debug(Scheduler.class, () -> " checkAllDisabled() Exception thrown.", ex);
    }
  }

  /**
   * Marks all running schedule threads as disabled.
   */
  public static void stopAllCurrentRunning()
  {
    try
    {
      Map<String,List<ScheduleThread>> running = Scheduler.getRunningSchedules();
      if(running!=null && !running.isEmpty())
      {
        for (String keyName: running.keySet())
        {
          List<ScheduleThread> schedList = running.get(keyName);
          if(schedList!=null)
          {
            for (ScheduleThread theScheduleThread : schedList)
            {
              if (theScheduleThread != null)
              {
                // Threads are only flagged as disabled; their running entries stay in place until
                // the threads remove them.
                theScheduleThread.setDisabled(true);
              }
            }
          }
        }
      }
    } catch(Exception ex)
    {
      Log.debug(Scheduler.class, () -> " checkAllDisabled() Exception thrown.", ex);
    }
  }

  public Tuple2<Long, Boolean> getRemainingFilesForSchedule(Schedule sched) throws Exception {
    long count = 0;
    boolean isScheduleRegisteredAndHasList = false;
    List<ScheduleThread> svcList;
    // Holds the running-map lock for the whole count. The nested lock taken by
    // isScheduleRegisteredAndHasList is the same monitor, so it is re-entered.
    synchronized (Scheduler.runningSchedules) {
      if (Scheduler.isScheduleRegisteredAndHasList(sched.getKeyString())) {
        svcList = Scheduler.runningSchedules.get(sched.getKeyString());
        for(ScheduleThread st : svcList) {
          // Sums pending files over all running threads of the schedule. Threads with 3 and 5
          // pending give (8, true). An absent or empty list gives (0, false).
          count += st.getPendingFileCount();
          isScheduleRegisteredAndHasList = true;
        }
      }
    }
    return new Tuple2<>(count, isScheduleRegisteredAndHasList);
  }

  public static boolean isScheduleRegisteredAndHasList(String key)
  {
    List<ScheduleThread> svcList;
    boolean isScheduleRegisteredAndHasList = false;
    synchronized (runningSchedules)
    {
      // An empty or null list under the key is removed as a side effect, so a check also clears
      // stale keys.
      if ( runningSchedules.containsKey(key) )
      {
        svcList = runningSchedules.get(key);
        if (svcList != null && !svcList.isEmpty())
        {
          isScheduleRegisteredAndHasList = true;
          Log.debug(Scheduler.class, () -> {return " isScheduleRegisteredAndHasList()  svcList.size()=" + svcList.size(); });
        }else
        {
          runningSchedules.remove(key);
          Log.debug(Scheduler.class, () -> {return " isScheduleRegisteredAndHasList()  svcList.size()=0"; });
        }
      }
    }
    return isScheduleRegisteredAndHasList;
  }
}
