/*
 * Starts, supervises and stops one BridgeGate node. The constructor checks the database, migrates
 * the schema and sets cluster mode. run() then takes the proxy or the full start-up path,
 * launching services and looping every pingRate milliseconds while BridgeGateController reports
 * the server active. On each full-mode pass, and when a member joins or leaves, checkScheduler
 * lets the cluster master stop the scheduler on every server but one target and start it there.
 * UpdateStats publishes this node's load figures into the cluster's ServerLoadStats, which the
 * static orderings and predicates rank. shutdown(), called directly or by the JVM hook, acts only
 * once.
 */
package com.norsalor.bridgegate.clustering;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ComputationException;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.ListenableFuture;
import com.hazelcast.core.Member;
import com.norsalor.as2.GetDataEventConsumer;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.MemoryManager;
import com.norsalor.bridgegate.NetworkInfo;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.apm.Collector;
import com.norsalor.bridgegate.bam.BAMManager;
import com.norsalor.bridgegate.bam.ConnectionStatsMonitor;
import com.norsalor.bridgegate.cluster.ClusterListener;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBSQLQueue;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.exceptions.BridgeGateClusterException;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.services.IncompleteWFManager;
import com.norsalor.bridgegate.services.QOSManager;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.as2.AS2Manager;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.services.socket.ServerSocketManager;
import com.norsalor.bridgegate.services.socket.UDPServerSocketManager;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.commandline.CommandLineProxy;
import com.norsalor.oam.ArchiveableDataManager;
import com.norsalor.oam.apm.SiteMonitor;
import com.norsalor.oam.synchronizer.TemplateSynchronizer;
import com.norsalor.util.CallableUtil;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.ConcurrentUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class BridgeGateLoadBalancePolicy implements Runnable {

    /**
     * Instance counter of getScheduleEJB retries when no scheduler is found. Starting from 0 it
     * allows four checkScheduler-and-retry rounds before a 10 second back-off, after which it
     * restarts at 1 rather than 0.
     */
    private int attemptsToRetrieveScheduler = 0;
    /**
     * Shared host-name to address cache. The key "LOCAL" stands for this machine's own address,
     * and any other key is resolved with InetAddress.getByName. Entries expire 90 seconds after
     * being loaded. An unknown host is wrapped in ComputationException, which reaches callers
     * through the cache instead of being stored as a value.
     */
    public static final LoadingCache<String, InetAddress> addressCache = CacheBuilder.newBuilder()
            .expireAfterWrite(90, TimeUnit.SECONDS)
            .initialCapacity(2)
            .build(new CacheLoader<String, InetAddress>() {
                @Override
                public InetAddress load(String input) {
                    try {
                        if ("LOCAL".equals(input)) {
                            return InetAddress.getLocalHost();
                        }
                        return InetAddress.getByName(input);
                    } catch (UnknownHostException e) {
                        throw new ComputationException(e);
                    }
                }
            });
    /**
     * True for the stats entry whose server address equals this member's own cluster socket
     * address. It reads the cluster's self member on each call rather than keeping it.
     */
    public static final Predicate<ServerLoadStats> localServer = input -> input.isServer(SystemManager.getCluster().getSelf().getSocketAddress().getAddress());
    /**
     * Sleep between passes of both run loops, in milliseconds; it is separate from the cluster
     * ping rate used to schedule UpdateStats. At 30000 ms the every-61-passes temp file clean runs
     * about every 30.5 minutes, and the alive log line appears every minute.
     */
    private static long pingRate = 30000;
    /**
     * Shared result of the constructor's database check. True means the check failed, which keeps
     * the constructor from entering cluster mode or starting the persisters.
     */
    protected static boolean stopDueToFailedDBCheck = false;
    /**
     * Captured once when the class loads. UpdateStats raises the published server start time to at
     * least this value, so a published start time is never earlier than this process's own start.
     */
    private final static long bgServerStartTime = System.currentTimeMillis();
    /**
     * Set true at the end of every loop pass in either mode and never set back to false, so it
     * reports that at least one pass has completed.
     */
    private static boolean bgLoadBalanceUp = false;
    /**
     * Ranks candidates for running the scheduler: non-failover servers come before failover ones,
     * and within each group the earlier start time comes first. Example: a main server started at
     * 200 and a failover started at 100 puts the main server first; two main servers started at
     * 100 and 200 put the one at 100 first.
     */
    public static final Ordering<ServerLoadStats> SchedulerOrdering = new Ordering<ServerLoadStats>() {
        @Override
        public int compare(ServerLoadStats left, ServerLoadStats right) {
            if (left.isFailOverServer() && !right.isFailOverServer()) {
                return 1;
            } else if (right.isFailOverServer() && !left.isFailOverServer()) {
                return -1;
            }
            return Longs.compare(left.getServerStartTime(), right.getServerStartTime());
        }
    };
    /**
     * Selects servers whose published stats say their scheduler is running; checkScheduler uses it
     * to find the schedulers to stop.
     */
    public static final Predicate<ServerLoadStats> isSchedulerRunning = new Predicate<ServerLoadStats>() {
        @Override
        public boolean apply(ServerLoadStats input) {
            return input.isSchedulerRunning();
        }
    };
    public static Predicate<ServerLoadStats> active = new Predicate<ServerLoadStats>() {
        @Override
        public boolean apply(ServerLoadStats server) {
            return server.isActive();
        }
    };
    public static Predicate<ServerLoadStats> failover = new Predicate<ServerLoadStats>() {
        @Override
        public boolean apply(ServerLoadStats server) {
            return server.isFailOverServer();
        }
    };
    /**
     * True when the server's configured maximum memory is greater than the memory its real-time
     * stats report as used, that is while the server is still under its limit. Equal values give
     * false.
     */
    public static Predicate<LoadBalanceData> exceedsMax = new Predicate<LoadBalanceData>() {
        @Override
        public boolean apply(LoadBalanceData data) {
            return data.server.getMaxMemoryUseAllowed() > data.stats.getMemoryUsed();
        }
    };
    /**
     * Orders LoadBalanceData with the least-loaded main server first. Failover servers always sort
     * after main ones, then the lower threads-per-weight score wins, then the earlier last-call
     * time. Example: 10 threads at weight 2 scores 5.0 and 6 threads at weight 1 scores 6.0, so
     * the first server sorts ahead.
     */
    public static Ordering<BridgeGateLoadBalancePolicy.LoadBalanceData> loadBalancePolicy = new Ordering<LoadBalanceData>() {

        // The long thread count is promoted to double, so a weight of 0 gives Infinity, or NaN
        // when there are no threads. Double.compare puts both after every finite score instead of
        // throwing.
        private double getScore(LoadBalanceData s) {
            // Divide the number of threads by the servers weight
            long threadCount = s.stats.getThreadCount();
            double weight = s.server.getServerWeight();
            double score = threadCount / weight;
            return score;
        }

        // Returns 1 when only the left side is a failover server and -1 when only the right is.
        // Two failovers or two mains fall through to the score comparison. Each call logs at debug
        // level, so sorting a list writes several lines per comparison.
        @Override
        public int compare(LoadBalanceData left, LoadBalanceData right) {
            if (left.server.isFailOverServer() && !right.server.isFailOverServer()) {
                Log.debug(getClass(), "Comparing Score " + left.server.getName() + "(l) = is failover " + right.server.getName() + "(r) = is MAIN");
                return 1;
            } else if (!left.server.isFailOverServer() && right.server.isFailOverServer()) {
                Log.debug(getClass(), "Comparing Score " + right.server.getName() + "(r) = is failover " + left.server.getName() + "(l) = is MAIN");
                return -1;
            }

            double leftScore = getScore(left);
            double rightScore = getScore(right);
            int cmp = Double.compare(leftScore, rightScore);

            // Equal scores are broken by the real-time last-call timestamp, so the server used
            // longest ago comes first. If those also match the result is 0, and the pair keep
            // whatever order the sort gives equal elements.
            if (cmp == 0) {
                cmp = Long.compare(left.stats.getLastTimeCalled(), right.stats.getLastTimeCalled());
                if (Log.isDebug(getClass())) Log.debug(getClass(), "Comparing Last Time " + left.server.getIpAddress() + " = " + left.server.getLastTime() + " " + right.server.getIpAddress() + " = " + right.stats.getLastTimeCalled() + "  cmp=" + cmp);
            }

            Log.debug(getClass(), "Comparing Score " + left.server.getIpAddress() + " = " + leftScore + " " + right.server.getIpAddress() + " = " + rightScore + "  cmp=" + cmp);
            return cmp;
        }
    };
    /**
     * Static guard shared by all instances, so shutdown() runs its body once even when both the
     * JVM hook and an explicit call reach it.
     */
    private static AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * Builds the node in three phases: the database check and schema migration in standalone mode,
     * the switch to cluster mode, then the memory and persistence singletons. Each singleton
     * starts in its own try, so one failure only logs a warning. The service pack loader is
     * started in every case, even after a failed check.
     */
    public BridgeGateLoadBalancePolicy() {

        try {
            // Stays standalone until the database is proven usable. The finally block moves to
            // cluster mode only after a check that did not fail on an active server.
            SystemManager.clusterType = ClusterType.STANDALONE;

            Ldtr.check();
            if (BridgeGateController.isServerActive()) {

                // Do a DB Check to see if we can connect
                final BridgeGateController bgcontroller = BridgeGateController.getInstance();
                // Proxy nodes skip the database check and never assign the flag here. The command
                // line proxy server and the schema migration start only after a check that did not
                // fail.
                if (!BridgeGateController.isBGProxy) {
                    stopDueToFailedDBCheck = checkDB();

                    if (!stopDueToFailedDBCheck) {
                        if (bgcontroller.isCommandLineProxyEnabled()) {
                            CommandLineProxy.startProxyServer();
                        }
                        //migrate any DB Structures
                        BridgegatePersister.getInstance().migrateDBSchema();
                    }
                }
            }
        } finally {
            // Runs even when an earlier step throws, so a node that passed the check still
            // switches to cluster mode and calls leaveCluster before the exception leaves the
            // constructor.
            if (!stopDueToFailedDBCheck && BridgeGateController.isServerActive()) {
                SystemManager.clusterType = ClusterType.CLUSTER;
                SystemManager.leaveCluster();
            }
        }

        // The persisters are started only on an active, non-proxy node whose check did not fail.
        if (!stopDueToFailedDBCheck && BridgeGateController.isServerActive()) {
            BridgeGateController.getInstance();
            if (!BridgeGateController.isBGProxy) {
                try {
                    MemoryManager.getInstance();
                } catch (Throwable t) {
                    Log.warn(this.getClass(), " Unable to start MemoryManager " + t.getMessage(), t);
                }
                try {
                    WorkFlowPersister.getInstance();
                } catch (Throwable t) {
                    Log.warn(this.getClass(), " Unable to start WorkFlowPersister " + t.getMessage(), t);
                }
                try {
                    DataDepotPersister.getInstance();
                } catch (Throwable t) {
                    Log.warn(this.getClass(), " Unable to start DataDepotPersister " + t.getMessage(), t);
                }
            }
        }

        // Started regardless of the database result or proxy mode; a failure only logs.
        try {
            LatestServicePackLocationLoader.getInstance();
        } catch (Throwable t) {
            Log.warn(this.getClass(), " Unable to start LatestServicePackLocationLoader " + t.getMessage(), t);
        }
    }

    /**
     * Returns true when the node should stop. When the startup check is switched off it returns
     * false without touching the database. Otherwise it starts at true, loads the configured JDBC
     * driver and opens a direct connection with the pool's URL and credentials. It turns false
     * once the account query has been read, and any SQLException or other exception sets it back
     * to true.
     */
    private boolean checkDB() {
        boolean doShutdown = false;
        try {
            BridgeGateController bgController = BridgeGateController.getInstance();
            // doShutdown is set before any database work, so an unexpected exception that falls to
            // the outer catch still reports failure.
            if (BridgeGateController.isCheckDBOnStartup) {
                doShutdown = true;
                Log.info(getClass(), "checkDB() Starting DB check!");

                // Load up the JDBC driver
                Map<String, String> jdbcProps = bgController.getDBPoolAttributes();
                // A missing driver class is only logged; the connection attempt below then decides
                // the outcome.
                String driver = jdbcProps.get("DRIVER");
                try {
                    Log.info(getClass(), "checkDB() JDBC Driver=" + driver);
                    Class.forName(driver);
                    Log.info(getClass(), "checkDB() JDBC Driver loaded!");
                } catch (ClassNotFoundException ex) {
                    Log.error(getClass(), "checkDB() Cannot find the JDBC Driver in the classpath!", ex);
                }

                // Create connection to the database
                String url = jdbcProps.get("JDBCURL");
                String username = jdbcProps.get("USERNAME");
                String password = jdbcProps.get("PASSWORD");
                // The account list and the schema version are read only for the log lines. The
                // result depends only on whether the queries run without an SQLException.
                String sql = "select * from bg_accounts";
                List list = new ArrayList();
                String schemaVersion = "UNKNOWN";

                try (Connection con = DriverManager.getConnection(url, username, password);
                     PreparedStatement ps = con.prepareStatement(sql)) {
                    // Get the list
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            list.add(rs.getString("ACCOUNT_NAME"));
                        }

                        // Reached even when bg_accounts is empty, so an empty table still counts
                        // as a successful read.
                        doShutdown = false;
                    }

                    // Get the schema version
                    sql = "SELECT version from bg_schema_version";
                    try (PreparedStatement ps2 = con.prepareStatement(sql);
                         ResultSet rs1 = ps2.executeQuery()) {
                        while (rs1.next()) {
                            schemaVersion = rs1.getString("version");
                        }

                        // A failure of this second query is an SQLException that sets doShutdown
                        // back to true. A database without a readable bg_schema_version therefore
                        // fails the check even though bg_accounts was readable.
                        doShutdown = false;
                    }

                    Log.info(getClass(), "checkDB() bg_accounts.account_name = " + (list != null && !list.isEmpty() ? list : "Nothing found!"));
                    Log.info(getClass(), "checkDB() Schema bg_schema_version.version = " + schemaVersion);

                } catch (SQLException e) {
                    doShutdown = true;
                    Log.error(getClass(), "checkDB() Error executing sql! ", e); //$NON-NLS-1$
                }
            } else {
                Log.info(getClass(), "checkDB() Skipping DB check due to bridgegate.xml setting!" + "\n\r" +
                        "To perform DBCheck set bridgegate.xml node CHECKDB_ON_STARTUP under section BRIDGEGATE_REPORTING to TRUE!");
            }


        } catch (Exception ex) {
            doShutdown = true;
            Log.error(getClass(), "checkDB() Error testing DB connection! ", ex);
        } finally {
            // Logs the final verdict only when the check was enabled; a disabled check has already
            // logged its own skip message.
            BridgeGateController.getInstance();
            if (BridgeGateController.isCheckDBOnStartup) {
                if (doShutdown) {
                    Log.info(getClass(), "checkDB() failed! Shutting Down!");
                } else {
                    Log.info(getClass(), "checkDB() successful!");
                }
            }
        }

        return doShutdown;
    }

    /**
     * Logs on each call and returns the shared static flag set by the last constructor run.
     */
    public boolean isStopDueToFailedDBCheck() {
        Log.info(getClass(), "isStopDueToFailedDBCheck()=" + stopDueToFailedDBCheck);
        return stopDueToFailedDBCheck;
    }

    /**
     * Chooses the start-up path once, from the controller's proxy flag. Either path keeps the
     * caller's thread busy until the server is marked inactive.
     */
    @Override
    public void run() {
        BridgeGateController.getInstance();
        if (BridgeGateController.isBGProxy) {
            runAsProxy();
        } else {
            runFull();
        }
    }

    /**
     * Reduced start-up for proxy nodes. It starts site monitoring, stats publishing and directory
     * cleaning, but no scheduler, queues, persisters or listeners, then runs a lighter loop. Every
     * step sits in its own try, so a failure logs and start-up continues.
     */
    public void runAsProxy() {
        // Site Monitor
        try {
            SiteMonitor.getInstance();
        } catch (Throwable t) {
            Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() starting SiteMonitor thread " + t.getMessage(), t);
        }

        // Update Stats
        try {
            // The first stats update runs immediately, then repeats at the cluster settings' ping
            // rate in milliseconds.
            ConcurrentUtil.scheduleAtFixedRate(new UpdateStats(), 0L, BridgeGateController.getInstance().getClusterSettings().getPingRate(), TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating UpdateStats thread " + t.getMessage(), t);
        }

        // Clean Temp Directories
        try {
            // Cleans the proxy directory at once and then every 3600000 ms, one hour. Exceptions
            // are caught inside the task, so the task itself never throws.
            ConcurrentUtil.scheduleAtFixedRate(() -> {
                try {
                    BridgeGateController.cleanBGProxyDirectory();
                } catch (Exception e) {
                    Log.warn(getClass(), "  Unable to clean BGProxy temp Directories() " + e.getMessage());
                }
            }, 0L, 3600000L, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating cleanBGProxyDirectory thread " + t.getMessage(), t);
        }

        // Load Bridge Gate Services
        try {
            // The shutdown hook is registered before the stats load, so a failure while loading
            // still leaves a hook in place for an orderly stop.
            addShutdownHooks();
            BridgeGateController.loadBridgeGateStats();
        } catch (Throwable t) {
            Log.warn(this.getClass(), " Error in BridgeGateLoadBalancePolicy.Run() " + t.getMessage(), t);
            BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
        }

        try {
            BridgeGateController.cleanTomcatTempDirectory();
        } catch (Throwable t) {
            Log.warn(this.getClass(), " Unable to cleanTomcatWorkTmpDirectory() " + t.getMessage());
        }
        try {
            BridgeGateController.cleanTomcatWorkDirectory();
        } catch (Throwable t) {
            Log.warn(this.getClass(), " Unable to cleanTomcatTempDirectories() " + t.getMessage());
        }
        // Data-format, temp-adapter and property-file housekeeping runs only in server mode.
        if (BridgeGateController.getInstance().isServerMode()) {
            // Clean Data formats
            try {
                BridgeGateController.cleanDataFormatDirectories();
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to cleanDataFormatDirectories() " + t.getMessage());
            }
            // Clean Temp Adapter Directories
            try {
                BridgeGateController.cleanTempAdapterDirectories();
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to cleanTempAdapterDirectories() " + t.getMessage());
            }
            try {
                BridgeGateController.renameOlder41PropertyFiles();
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to renameOlder41PropertyFiles() " + t.getMessage());
            }
        }

        try {
            // true is passed only on this first cleanup before the loop; each loop pass passes
            // false.
            BridgeGateController.cleanLogDirectories(true);
        } catch (Throwable t) {
            Log.warn(getClass(), t.getMessage());
        }

        // Loop-local counters. notifiedStartup stops repeat start-up emails, logIAmAliveCount
        // makes the alive line appear every second pass, and cleanTempAdapterFilesCount counts
        // passes up to the 61st.
        boolean notifiedStartup = false;
        int logIAmAliveCount = 0;
        int cleanTempAdapterFilesCount = 0;
        // Exits only when BridgeGateController reports the server inactive, which shutdown() sets.
        // The test runs once per pass after the sleep, so the loop can take up to pingRate to
        // notice.
        while (BridgeGateController.isServerActive()) // Run the server
        {
            try {
                if (!SiteMonitor.isRunning() && BridgeGateController.siteMonitorEnabled) {
                    SiteMonitor.getInstance();
                }
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Error in BridgeGateLoadBalancePolicy.Run() restarting SiteMonitor thread " + t.getMessage(), t);
            }

            try {
                BridgeGateController.cleanLogDirectories(false);
            } catch (Throwable t) {
                Log.warn(getClass(), t.getMessage());
            }

            // Clean Temp Adapter Files once every 61 loop passes
            try {
                // The counter resets after the 61st pass. The clean is handed to
                // ConcurrentUtil.blocking, and its future is not awaited, so the loop goes on
                // without waiting for the files.
                cleanTempAdapterFilesCount++;
                if (cleanTempAdapterFilesCount > 60) {
                    cleanTempAdapterFilesCount = 0;
                    ConcurrentUtil.blocking(() -> {
                        try {
                            BridgeGateController.cleanTempAdapterFiles();
                        } catch (Exception e) {
                            Log.debug(getClass(), "There was a problem calling cleanTempAdapterFiles() error: ", e);
                        }
                    });
                }
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to cleanTempAdapterDirectories() " + t.getMessage());
            }

            try {
                // sendStartStopEmail always returns true, so one attempt, successful or not, sets
                // notifiedStartup and the start-up email is never retried.
                if (!notifiedStartup && BridgeGateController.getInstance().isServerMode()) {
                    Log.info(getClass(), "******************     Sending Startup email.     ********************");
                    notifiedStartup = sendStartStopEmail("START_BG_SERV");
                }
            } catch (Throwable t) {
            }

            try {
                // Alternates: the pass that finds 0 increments it, and the next logs the active
                // threads summary and resets it, so the line appears every second pass.
                if (logIAmAliveCount >= 1) {
                    Log.info(getClass(), " run() " + BridgeGateController.getInstance().getActiveThreads().getLogEntryForLoadBalancePolicy());
                    logIAmAliveCount = 0;
                } else {
                    logIAmAliveCount++;
                }
            } catch (Exception e) {
            }

            // Marks the load balancer up after the first complete pass, before sleeping.
            bgLoadBalanceUp = true;
            GeneralUtil.sleep(pingRate);
        } // End of While Loop

        try {
            Log.info(getClass(), " run() has stopped.");
        } catch (Exception ex) {
        }
    }

    /**
     * Starts all BridgeGate services and runs the server loop
     */
    public void runFull() {

        // Full start-up for a server node. The shutdown hook, template synchronizer, SQL queue and
        // stats load come first, then the BAM and data-event services, then housekeeping. In
        // server mode only, the QOS, incomplete workflow, JMS, socket, AS2 and real-time services
        // follow, and finally the cluster listener that triggers scheduler checks.
        checkMemoryUsage();

        // Site Monitor
        try {
            SiteMonitor.getInstance();
        } catch (Throwable t) {
            Log.warn(this.getClass(), " Error in BridgeGateLoadBalancePolicy.Run() starting SiteMonitor thread " + t.getMessage(), t);
        }

        // Update Stats
        ConcurrentUtil.scheduleAtFixedRate(new UpdateStats(), 0L, BridgeGateController.getInstance().getClusterSettings().getPingRate(), TimeUnit.MILLISECONDS);

        // Load Bridge Gate Services
        try {
            // The UpdateStats schedule just before this block has no try of its own, so an
            // exception while scheduling it propagates out of runFull. The hook is registered
            // before the services below, so a later failure still leaves a shutdown path.
            addShutdownHooks();

            // In server mode the synchronizer runs through ConcurrentUtil.blocking, and
            // runTemplateSynchronizer counts down the real-time service registry when it
            // completes.
            if (BridgeGateController.getInstance().isServerMode()) {
                runTemplateSynchronizer();
            }

            // The SQL queue starts before the stats load in the same try, so a queue failure skips
            // loading stats and goes straight to the support notification.
            DBSQLQueue.startupQueue();
            BridgeGateController.loadBridgeGateStats();
        } catch (Throwable t) {
            Log.warn(this.getClass(), " Error in BridgeGateLoadBalancePolicy.Run() " + t.getMessage(), t);
            BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
        }

        // ConnectionStatsMonitor and BAMManager share one try. A failure in the first leaves
        // BAMManager unstarted, and the message names only ConnectionStatsMonitor.
        if (BridgeGateController.getInstance().isServerMode()) {
            // start up the ConnectionStatsMonitor
            try {
                ConnectionStatsMonitor.getInstance();
                BAMManager.getInstance();
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to start ConnectionStatsMonitor " + t.getMessage(), t);
                BridgeGateController.notifyBridgeGateSupport("Unable to start ConnectionStatsMonitor", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
            }
        }

        if (BridgeGateController.getInstance().isServerMode()) {
            // start up the GetDataEventConsumer
            try {
                GetDataEventConsumer.getInstance();
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to start GetDataEventConsumer " + t.getMessage(), t);
                BridgeGateController.notifyBridgeGateSupport("Unable to start GetDataEventConsumer", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
            }
        }

        // cnt paces the template version write, notifyExceededWFTemplateCnt stops repeat license
        // violation emails once one is sent, and lastServerStatsTime is the base for the
        // server-stats record interval.
        int cnt = 0;
        int notifyExceededWFTemplateCnt = 0;
        Calendar lastServerStatsTime = Calendar.getInstance();
        try {
            // Rounds the current time down to a ten-minute mark by string. Minute 7 has one digit
            // and becomes 0; minute 47 becomes "4"+"0" = 40. So a start at 10:47:33 yields
            // 10:40:00.
            String m = Integer.toString(lastServerStatsTime.get(Calendar.MINUTE));
            if (m.length() == 1) {
                lastServerStatsTime.set(Calendar.MINUTE, 0);
            } else {
                m = m.charAt(0) + "" + "0";
                int i = Integer.parseInt(m);
                lastServerStatsTime.set(Calendar.MINUTE, i);
            }
            lastServerStatsTime.set(Calendar.SECOND, 0);
            lastServerStatsTime.set(Calendar.MILLISECOND, 0);
        } catch (Exception e) {
            Log.debug(this.getClass(), "TODO: couldn't round minutes to the next 10 minutes", e);
        }

        try {
            BridgeGateController.cleanTomcatTempDirectory();
        } catch (Throwable t) {
            Log.warn(this.getClass(), " Unable to cleanTomcatTempDirectories() " + t.getMessage());
        }
        try {
            BridgeGateController.cleanTomcatWorkDirectory();
        } catch (Throwable t) {
            Log.warn(this.getClass(), " Unable to cleanTomcatTempDirectories() " + t.getMessage());
        }
        if (BridgeGateController.getInstance().isServerMode()) {
            // Clean Data formats
            try {
                BridgeGateController.cleanDataFormatDirectories();
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to cleanDataFormatDirectories() " + t.getMessage());
            }
            // Clean Temp Adapter Directories
            try {
                BridgeGateController.cleanTempAdapterDirectories();
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to cleanTempAdapterDirectories() " + t.getMessage());
            }
            try {
                BridgeGateController.renameOlder41PropertyFiles();
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to renameOlder41PropertyFiles() " + t.getMessage());
            }
        }


        try {
            BridgeGateController.cleanLogDirectories(true);
        } catch (Throwable t) {
            Log.warn(getClass(), t.getMessage());
        }

        // Started in both server and client mode; a failure is logged and reported to support.
        try {
            WfGroupMapLoader.getInstance();
        } catch (Throwable t) {
            Log.warn(this.getClass(), " Unable to start WfGroupMapLoader " + t.getMessage(), t);
            BridgeGateController.notifyBridgeGateSupport("Unable to start WfGroupMapLoader", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
        }


        if (BridgeGateController.getInstance().isServerMode()) {
            // Now start the QOS Processor thread
            try {
                // The QOS and incomplete workflow managers run as blocking tasks whose futures are
                // not kept, so only exceptions thrown while submitting them are caught here.
                ConcurrentUtil.blocking(QOSManager.getInstance());
            } catch (Throwable t) {
                Log.warn(getClass(), " Error starting QOSManager " + t.getMessage(), t);
                BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
            }

            // Now test the incomplete workflows
            try {
                ConcurrentUtil.blocking(IncompleteWFManager.getInstance());
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Error starting IncompleteWFManager " + t.getMessage(), t);
                BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
            }

            //initialize all JMS Message Queues in their own thread
            try {
                // Starts the JMS queue refresh asynchronously at start-up; the loop then calls the
                // synchronous refreshRealTimeQueues on each server-mode pass.
                JMSManager.getInstance().refreshRealTimeQueuesAsync();
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to start JMSManager " + t.getMessage(), t);
                BridgeGateController.notifyBridgeGateSupport("Unable to start MessageQueueManager", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
            }

            // startup the BridgeGate server socket
            try {
                // Both the TCP and UDP socket managers depend on the same isSocketServerEnabled
                // flag.
                if (BridgeGateController.isSocketServerEnabled) {
                    ServerSocketManager.getInstance();
                }
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to start ServerSocketManager " + t.getMessage(), t);
                BridgeGateController.notifyBridgeGateSupport("Unable to start ServerSocketManager", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
            }

            // startup the BridgeGate UDP server socket
            try {
                if (BridgeGateController.isSocketServerEnabled) {
                    UDPServerSocketManager.getInstance();
                }
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to start UDPServerSocketManager " + t.getMessage(), t);
                BridgeGateController.notifyBridgeGateSupport("Unable to start UDPServerSocketManager", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
            }

            // startup AS2 Listeners and Senders
            try {
                if (BridgeGateController.isAS2Enabled) {
                    AS2Manager.getInstance();
                }
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to start AS2Manager " + t.getMessage(), t);
                BridgeGateController.notifyBridgeGateSupport("Unable to start AS2Manager", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
            }


            try {
                if (BridgeGateController.isRealTimeMonitorActive) {
                    RealTimeManager.getInstance();
                }
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to start Real Time Monitor " + t.getMessage(), t);
                BridgeGateController.notifyBridgeGateSupport("Unable to start Real Time Monitor", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
            }

            // Registered last and only in server mode, so scheduler placement on join or leave
            // starts only after this node's services are up.
            SystemManager.getCluster().addListener(new SchedulerListener());
        }

        boolean notifiedStartup = false;
        int logIAmAliveCount = 0;
        int cleanTempAdapterFilesCount = 0;
        while (BridgeGateController.isServerActive()) // Run the server
        {
            try {
                if (!SiteMonitor.isRunning() && BridgeGateController.siteMonitorEnabled) {
                    SiteMonitor.getInstance();
                }
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Error in BridgeGateLoadBalancePolicy.Run() restarting SiteMonitor thread " + t.getMessage(), t);
            }

            try {
                BridgeGateController.cleanLogDirectories(false);
            } catch (Throwable t) {
                Log.warn(getClass(), t.getMessage());
            }

            // Clean Temp Adapter Files once every 61 loop passes
            try {
                cleanTempAdapterFilesCount++;
                if (cleanTempAdapterFilesCount > 60) {
                    cleanTempAdapterFilesCount = 0;
                    ConcurrentUtil.blocking(() -> {
                        try {
                            BridgeGateController.cleanTempAdapterFiles();
                        } catch (Exception e) {
                            Log.debug(getClass(), "There was a problem calling cleanTempAdapterFiles() error: ", e);
                        }
                    });
                }
            } catch (Throwable t) {
                Log.warn(this.getClass(), " Unable to cleanTempAdapterDirectories() " + t.getMessage());
            }

            try {
                // Runs every pass in both server and client mode, unlike the server-mode block
                // below.
                BridgeGateController.getInstance().getActiveThreads().cleanHistoricalList();
            } catch (Throwable t) {
                Log.warn(getClass(), t.getMessage());
            }

            // Main loop
            if (BridgeGateController.getInstance().isServerMode()) {
                try {
                    // Check for exceeded WORKFLOW Template Limits
                    if (notifyExceededWFTemplateCnt == 0) {
                        if (BridgeGateController.hasTemplateWorkflowLimites()) {
                            String msg = BridgeGateController.getLicenseViolationMessage();
                            if (msg != null && msg.length() > 0) {
                                notifyExceededWFTemplateCnt++;
                                //Send Email to System Admin
                                BridgeGateController.sendSysAdminErrorEmail(msg, msg);
                                //Send Email to BridgeGate Support
                                BridgeGateController.notifyBridgeGateSupport(msg, msg);

                                Log.error(getClass(), msg);
                            }
                        }
                    }

                    // Only cluster communication failures are swallowed here. Other exceptions
                    // from checkScheduler reach the outer catch, which notifies support, and the
                    // rest of this block is skipped for that pass.
                    try {
                        checkScheduler();
                    } catch (BridgeGateClusterException e) {
                        Log.debug(getClass(), () -> "There was a problem communicating with the cluster" + e.getMessage());
                    }
                    // Periodically update the template version number
                    if (cnt > BridgeGateController.getLoadBalancerRefreshJMSIncrement()) {
                        cnt = 0;
                    }
                    cnt++;
                    if (cnt == BridgeGateController.getLoadBalancerRefreshJMSIncrement()) {
                        cnt = 0;

                        // Trigger the version of all the templates by updating the registry
                        try {
                            // The preference value is the current time in milliseconds. A failure
                            // only logs an error, and the loop continues.
                            Preferences.of("version/numb3r").put("int", "" + (new Date()).getTime());
                        } catch (Throwable t) {
                            Log.error(getClass(), "Unable to update windows registry Software\\JavaSoft\\Prefs\\version\\numb3r  The History and Versioning of your templates and schema will not be saved.");
                        }
                    }
                    // Refresh the real time JMS queues
                    try {
                        // Refreshed on every server-mode pass; failures are only logged.
                        JMSManager.getInstance().refreshRealTimeQueues();
                    } catch (Throwable t) {
                        Log.warn(this.getClass(), " Unable to start ServerSocketManager " + t.getMessage(), t);
                    }

                } catch (Exception e) {
                    Log.error(getClass(), "An exception occurred in BridgeGateLoadBalancePolicy run()", e);
                    BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + e.getMessage());
                } catch (Throwable t) {
                    Log.error(getClass(), "A throwable exception occurred in BridgeGateLoadBalancePolicy run()", t);
                    BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
                }

                try {
                    // getInstance is called on every server-mode pass while the dashboard flag is
                    // set; exceptions are logged at debug only.
                    if (BridgeGateController.isDashboardActive)
                        Collector.getInstance();
                } catch (Exception ex) {
                    Log.debug(this.getClass(), " Error starting Background Processes Collector: ", ex);
                }
            } // end if main loop

            try {
                // Compares now, with seconds zeroed, to the last record time plus the configured
                // interval in minutes. Example: with the last mark at 10:40 and an interval of 15,
                // the first pass at or after 10:55:00 writes the record.
                boolean runNow = false;
                // Check to store server stats
                Calendar rightNow = Calendar.getInstance();
                rightNow.set(Calendar.SECOND, 0);
                rightNow.set(Calendar.MILLISECOND, 0);
                int interval = BridgeGateController.getServerStatusRecordInterval();
                Calendar nextTime = (Calendar) lastServerStatsTime.clone();
                nextTime.add(Calendar.MINUTE, interval);
                if (rightNow.equals(nextTime) || rightNow.after(nextTime)) {
                    runNow = true;
                }

                if (runNow) {
                    // The next base is now rounded to the nearest minute by adding 30 seconds
                    // before zeroing: 10:55:40 becomes 10:56:00 and 10:55:20 becomes 10:55:00. The
                    // record itself is stamped with rightNow, the current minute.
                    lastServerStatsTime = Calendar.getInstance();
                    lastServerStatsTime.add(Calendar.SECOND, 30);
                    lastServerStatsTime.set(Calendar.SECOND, 0);
                    lastServerStatsTime.set(Calendar.MILLISECOND, 0);
                    ServerLoadStats stats = null;
                    // Finds this server's own entry among the cluster stats. stats stays null when
                    // no entry matches the local address, and that null is passed to
                    // saveServerStatRecord.
                    for (final ServerLoadStats aBgServerCluster : SystemManager.getServerClusterStats()) {
                        stats = aBgServerCluster;
                        final InetAddress inet = SystemManager.getLocalServer();
                        if (stats.isServer(inet)) {
                            break;
                        } else {
                            stats = null;
                        }
                    }
                    BridgegatePersister.getInstance().saveServerStatRecord(stats, rightNow.getTime());
                }
            } catch (Throwable e) {
                Log.error(getClass(), "An exception occurred in BridgeGateLoadBalancePolicy run()", e);
            }

            try {
                if (!notifiedStartup && BridgeGateController.getInstance().isServerMode()) {
                    Log.info(getClass(), "******************     Sending Startup email.     ********************");
                    notifiedStartup = sendStartStopEmail("START_BG_SERV");
                }
            } catch (Throwable t) {
            }

            try {
                if (logIAmAliveCount >= 1) {
                    Log.info(getClass(), " run() " + BridgeGateController.getInstance().getActiveThreads().getLogEntryForLoadBalancePolicy());
                    logIAmAliveCount = 0;
                } else {
                    logIAmAliveCount++;
                }
            } catch (Exception e) {
            }

            // After the loop ends, the scheduler is stopped before the final log line.
            bgLoadBalanceUp = true;
            GeneralUtil.sleep(pingRate);
        } // End of While Loop

        // Stop the scheduler
        Scheduler.stopInstance();
        try {
            Log.info(getClass(), " run() has stopped.");
        } catch (Exception ex) {
        }
    }

    /**
     * Runs the synchronizer through ConcurrentUtil.blocking without waiting for it. The completion
     * callback logs and then counts down the RealTimeManager service registry.
     */
    private void runTemplateSynchronizer() {
        final ListenableFuture<?> synchronizer = ConcurrentUtil.blocking(TemplateSynchronizer.getInstance());
        ConcurrentUtil.onComplete(synchronizer, new Runnable() {
            @Override
            public void run() {
                Log.debug(TemplateSynchronizer.class, "TemplateSynchronizer complete");
                RealTimeManager.getServiceRegistry().countDown();
            }
        });
    }

    /**
     * Each call registers another JVM hook; shutdown()'s guard keeps repeated hooks from doing the
     * work twice. Each run path calls it once.
     */
    private void addShutdownHooks() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
    }

    /**
     * Sizes are in units of 1,000,000 bytes. Example: an allowed 1,500 against a JVM maximum of
     * 4,000 gives 37 percent, below 75, so the warning is logged. Any exception, including a
     * failing localized text lookup, is logged at debug and start-up continues.
     */
    private void checkMemoryUsage() {
        try {
            // Warn when the BridgeGate maximum is below 75% of the JVM maximum
            Long bgMaxMem = BridgeGateController.getInstance().getMaxMemoryUseAllowed() / (1000000L);
            Long jvmMaxMem = Runtime.getRuntime().maxMemory() / (1000000L);
            // The division is done in double. A JVM maximum under one million bytes, with a
            // nonzero allowed maximum, divides by 0, gives an infinite result that casts to
            // Integer.MAX_VALUE, and no warning is logged.
            int percentage = (int) (bgMaxMem * 100.0 / jvmMaxMem);
            if (percentage < 75) {
                StringBuilder sb = new StringBuilder();
                sb.append("\n\n***********************************************************\n");

                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_BG_MAXMEM_PERCENT_OF_JVM_MAXMEM"), Integer.toString(percentage), Long.toString(jvmMaxMem), Long.toString(bgMaxMem));
                sb.append(dt.getText());

                sb.append("\n\n***********************************************************\n");
                Log.warn(getClass(), sb.toString());
            }
        } catch (Exception ex) {
            Log.debug(getClass(), "", ex);
        }
    }

    /**
     * Returns null when getScheduleEJB yields null or the remote call fails, because both end in
     * the catch; callers must handle null.
     */
    public HashMap getSchedules() {
        HashMap sch = null;
        try {
            sch = getScheduleEJB().getScheduleMap();

        } catch (Exception e) {
            Log.exception(getClass(), e);
        }
        return sch;
    }

    /**
     * Unlike getSchedules, it checks for a missing scheduler first. A null result here with no
     * logged exception means no scheduler was found.
     */
    public ArrayList getSystemSchedules() {
        ArrayList sch = null;
        try {
            IScheduler theSched = getScheduleEJB();
            if (theSched != null) {
                sch = theSched.getSystemSchedules();
            }
        } catch (Exception e) {
            Log.exception(getClass(), e);
        }
        return sch;
    }

    /**
     * Walks the cluster stats in their given order and returns the scheduler of the first server
     * not skipped, even if that lookup gives null. A lookup that throws moves on to the next
     * server. When none qualifies, it asks checkScheduler to place a scheduler and tries again,
     * bounded by attemptsToRetrieveScheduler. From 0 it does four rounds, then sleeps 10 seconds,
     * leaves the counter at 1 and returns null.
     */
    public IScheduler getScheduleEJB() {
        for (final ServerLoadStats curServ : SystemManager.getServerClusterStats()) {
            try {
                // On a proxy node every server is skipped. Otherwise a server is skipped only when
                // it is inactive and its scheduler is not running, and this node's own enabled and
                // force-disabled flags are both false. Those two flags are local, not the remote
                // server's.
                if (BridgeGateController.isBGProxy
                        || (!curServ.isActive()
                        && !BridgeGateController.isBridgeGateSchedulerEnabled()
                        && !curServ.isSchedulerRunning()
                        && !BridgeGateController.isBridgeGateSchedulerForceDisabled())) {
                    Log.debug(getClass(), "BridgeGate Scheduler is disabled on BridgeGate Server (Name/Ip): " + curServ.getName() + "/" + curServ.getIpAddress() + "");
                    continue;
                }
                Log.debug(getClass(), "Retrieving BridgeGate Scheduler from (Name/Ip): " + curServ.getName() + "/" + curServ.getIpAddress() + "");
                return SystemManager.getSchedulerEJB(curServ).orNull();
            } catch (Exception e) {
                Log.info(getClass(), "***************************************************************************************************************************************************************");
                Log.info(getClass(), "Could not retrieve ScheduleEJB from BridgeGate Server (name/ip address/url) :" + curServ.getName() + "/" + curServ.getIpAddress() + "/" + curServ.getURL());
                Log.info(getClass(), "***************************************************************************************************************************************************************");
            }
        }
        Log.info(getClass(), "getScheduleEJB - A BridgeGate Scheduler could not be found. Checking cluster for active server to run Scheduler.");
        // The recursion depth follows the counter, since the recursive call sees the incremented
        // value. With the counter at 4, the back-off branch runs instead.
        if (attemptsToRetrieveScheduler <= 3) {
            //Active Scheduler Could Not Be Found. Needs to check cluster and startup Scheduler.
            checkScheduler();
            attemptsToRetrieveScheduler++;
            return getScheduleEJB();
        } else {
            try {
                Thread.sleep(10 * 1000);
            } catch (Exception ex) {
            }
            attemptsToRetrieveScheduler = 0;
        }
        // After the back-off this leaves the counter at 1, so the next failing lookup gets three
        // rounds instead of four.
        attemptsToRetrieveScheduler++;
        return null;
    }


    // Called when a server joins or leaves the cluster and on each pass of the main loop.
    private void checkScheduler() {
        // Only the cluster master decides; on other nodes this does nothing.
        if (SystemManager.isMaster()) {
            Log.debug(getClass(), "Running scheduler check");
            // Sorted by SchedulerOrdering, so main servers with the earliest start time are tried
            // first.
            List<ServerLoadStats> servers = FluentIterable.from(SystemManager.activeServers()).toSortedList(SchedulerOrdering);
            Log.debug(getClass(), "Found " + servers.size() + " servers");
            // FluentIterable is lazy, so first() stops at the first non-proxy server whose cluster
            // member answers SchedulerEnabled with true within one second; servers after it are
            // never asked. A timeout, an interruption or a remote error counts as not enabled.
            com.google.common.base.Optional<ServerLoadStats> targetFirst = FluentIterable
                    .from(servers)
                    .filter(stats -> !stats.isBGProxyServer())
                    .transformAndConcat(new Function<ServerLoadStats, Iterable<ServerLoadStats>>() {
                        @Override public Iterable<ServerLoadStats> apply(ServerLoadStats stats) {
                            com.google.common.base.Optional<Member> mOpt = SystemManager.getCluster().getMember(stats);
                            if (!stats.isBGProxyServer() && mOpt.isPresent()) {
                                Future<Boolean> bool = SystemManager.getCluster().runOnServer(mOpt.get(), new SchedulerEnabled());
                                try {
                                    if (bool.get(1, TimeUnit.SECONDS)) {
                                        return ImmutableList.of(stats);
                                    } else {
                                        return ImmutableList.of();
                                    }
                                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                                    Log.debug(getClass(), "Could not determine scheduler enabled", e);
                                    return ImmutableList.of();
                                }
                            }
                            return ImmutableList.of();
                        }
                    }).first();
            // The first preferred-primary server that has a present cluster member; it is not
            // asked whether its scheduler is enabled.
            com.google.common.base.Optional<ServerLoadStats> preferredTarget =
                    FluentIterable.from(servers).filter(stats ->
                            stats.isPreferredPrimary() && SystemManager.getCluster().getMember(stats) != null && SystemManager.getCluster().getMember(stats).isPresent()).first();
            // The preferred primary replaces the chosen target only when some server already
            // qualified. If none answered enabled, no scheduler is started even when a preferred
            // primary exists. The two are compared by reference.
            if (preferredTarget.isPresent() && preferredTarget.get() != null && targetFirst.isPresent() && preferredTarget.get() != targetFirst.get()) {
                targetFirst = com.google.common.base.Optional.of(preferredTarget.get());
            }
            final com.google.common.base.Optional<ServerLoadStats> target = targetFirst;
            Log.debug(getClass(), "Found target " + target);
            try {
                // Every running scheduler other than the target is stopped, or all of them when
                // there is no target. Exceptions are discarded so that the start step below still
                // runs.
                stopScheduler(FluentIterable.from(servers).filter(isSchedulerRunning).filter(new Predicate<ServerLoadStats>() {
                    @Override public boolean apply(@Nullable ServerLoadStats stats) {
                        return !target.isPresent() || target.get() != stats;
                    }
                }).toList());
            } catch (Exception ex) {
            }
            // asSet turns each Optional into a set of zero or one element, so the start runs only
            // when both a target and its member exist.
            for (final ServerLoadStats tgt : target.asSet()) {
                for (final Member targetMember : SystemManager.getCluster().getMember(tgt).asSet()) {
                    try {
                        startScheduler(targetMember);
                    } catch (RemoteException ex) {
                        Log.debug(getClass(), "Could not start scheduler on " + tgt.getName(), ex);
                    }
                }
            }
        }
    }

    // Stop the scheduler on each of the given servers.
    private void stopScheduler(List<ServerLoadStats> servers) {
        // A null list or a null entry is skipped. A RemoteException from one scheduler, or any
        // failure reaching a server, is logged for that server, and the remaining servers are
        // still stopped.
        if (servers != null) {
            for (ServerLoadStats server : servers) {
                if (server != null) {
                    try {
                        for (IScheduler scheduler : SystemManager.getSchedulerEJB(server)) {
                            try {
                            if (scheduler != null) {
                                scheduler.stopLocalBridgeGateScheduler();
                            }
                            } catch (RemoteException e) {
                                Log.warn(getClass(), "Could not stop scheduler on " + server.getIpAddress());
                                Log.debug(getClass(), () -> e);
                            }
                        }
                    } catch (Exception e) {
                        Log.warn(getClass(), "Trying to stop scheduler on " + server.getIpAddress() + " but remote server not reachable");
                        Log.debug(getClass(), () -> e);
                    }
                }
            }
        }
    }

    // startScheduler on the specified target
    void startScheduler(Member member) throws RemoteException {
        // Starts every handle returned for the member. The first RemoteException propagates and
        // skips the rest, and checkScheduler only logs it.
        for (IScheduler proxy : SystemManager.getSchedulerEJB(member)) {
            proxy.startBridgeGateScheduler();
        }
    }

    /**
     * Marks the server inactive so both run loops exit, then shuts down ConcurrentUtil and runs
     * ShutdownHooks. On non-proxy nodes it then releases JMS, file listeners, BAM, memory, the SQL
     * queue, the pool and AS2, and last it leaves the cluster again.
     */
    public void shutdown()
    {
        // getAndSet returns the old value, so only the first caller sees false and runs the body.
        // The flag is never reset, so a second shutdown in the same JVM does nothing.
        if (!shuttingDown.getAndSet(true)) { // check to ensure only called once
            BridgeGateController.setServerActive(false);
            ConcurrentUtil.shutdown();
            new ShutdownHooks().run();
            if (!BridgeGateController.getInstance().isBGProxy) {
                JMSManager.getInstance().unregisterAll();
                RealTimeManager.closeAllFileListeners();
                BAMManager.stopInstance();
                MemoryManager.shutdown();
                DBSQLQueue.shutdown();
                DBPool.shutdown();
                AS2Manager.shutdown();
            }
            SystemManager.leaveCluster();
            Log.info(getClass(), "BridgeGate shutdown completed");
        }
    }

    /**
     * Builds and sends the start or stop notice only when notifications are on and type is
     * non-empty; type is a localized-text key used in both the subject and the body. The subject
     * reads "<text> on <addresses> (<alias>)". The body adds a millisecond timestamp, memory
     * figures and system properties. It always returns true, even when sending fails or is
     * skipped.
     */
    private static boolean sendStartStopEmail(final String type) {
        try {
            if (BridgeGateController.isStartStopNotify) {
                DateTime now = new DateTime();
                String subject = null;
                String body = null;

                if (type != null && !type.isEmpty()) {
                    String aliasName = BridgeGateController.getInstance().getAliasName();
                    String hostName = InetAddress.getLocalHost().getHostName();

                    List<InetAddress> ip;
                    // Lists all addresses of the local host name. If that name cannot be resolved,
                    // the local interface addresses from NetworkInfo are used instead.
                    try {
                        ip = Arrays.asList(InetAddress.getAllByName(hostName));
                    } catch (UnknownHostException e) {
                        ip = FluentIterable.from(NetworkInfo.localAddresses()).toList();
                    }

                    String IPs = CollectionUtil.mkString(ip, " ");

                    subject = LocalizedText.getLocalizedString(type);
                    subject += " on " + IPs + " (" + aliasName + ")";

                    body = LocalizedText.getLocalizedString(type);
                    body += " at " + DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss:SSS").print(now);
                    body += "\r\n\r\nThis message was sent from " + IPs + " (" + aliasName + ")" +
                            "\r\n\tBridgeGate Version=" + Version.getVersionBuild() +
                            "\r\n\tTotal Memory = " + TextUtil.formatMemorySizeString(Runtime.getRuntime().totalMemory()) +
                            "\r\n\tMax Memory   = " + TextUtil.formatMemorySizeString(Runtime.getRuntime().maxMemory()) +
                            "\r\n\tUsed Memory   = " + TextUtil.formatMemorySizeString(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) +
                            "\r\n\tFree Memory  = " + TextUtil.formatMemorySizeString(Runtime.getRuntime().freeMemory()) +
                            "\r\n\tLicense Info = " + Ldtr.getLicDetails() +
                            "\r\n\tBG Login Server=" + BridgeGateController.loginServer +
                            "\r\n\tjava.runtime.version=" + System.getProperty("java.runtime.version") +
                            "\r\n\tfile.encoding=" + System.getProperty("file.encoding") +
                            "\r\n\tuser.language=" + System.getProperty("user.language") +
                            "\r\n\tuser.timezone=" + System.getProperty("user.timezone") +
                            "\r\n\tos.version=" + System.getProperty("os.version") +
                            "\r\n\tos.name=" + System.getProperty("os.name") +
                            "\r\n\tsun.cpu.isalist=" + System.getProperty("sun.cpu.isalist") +
                            "\r\n\tuser.home=" + System.getProperty("user.home") +
                            "\r\n\tBG Client=" + BridgeGateController.client +
                            "\r\n\tBRIDGEGATE_ROOT=" + System.getProperty("BRIDGEGATE_ROOT") +
                            "\r\n";

                    Log.info(BridgeGateLoadBalancePolicy.class, "sendStartStopEmail() subject:" + subject + " body:" + body);
                }

                if (subject != null && body != null) {
                    BridgeGateController.sendEmail(subject, body, BridgeGateController.getInstance().getSysAdminEmail());
                }
            }
        } catch (Exception e) {
            Log.info(BridgeGateLoadBalancePolicy.class, "sendStartStopEmail() error:" + e.getMessage());
        }
        // Exceptions are caught above and logged at info, so callers cannot tell a failed send
        // from a successful one.
        return true;
    }

    /**
     * Reports whether any run loop has finished a pass since the class loaded.
     */
    public static boolean isBGLoadBalanceUp() {
        return bgLoadBalanceUp;
    }

    /**
     * Pairs a server's configured stats (weight, failover flag, memory limit) with its live
     * real-time stats, so loadBalancePolicy and exceedsMax can compare both at once. Both fields
     * are public and final.
     */
    public static class LoadBalanceData {
        public final ServerLoadStats server;
        public final RealTimeStats stats;

        public LoadBalanceData(ServerLoadStats server, RealTimeStats stats) {
            this.server = server;
            this.stats = stats;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("server", server).add("stats", stats).toString();
        }
    }

    /**
     * Callable that runs on the cluster member it is sent to through runOnServer, so the flags it
     * reads are that member's own. It is true only when the scheduler is enabled, not
     * force-disabled, and the member is not a proxy. It is Serializable so it can travel between
     * members.
     */
    private static class SchedulerEnabled implements Callable<Boolean>, Serializable {
        public static final long serialVersionUID = 151214L;

        @Override public Boolean call() throws Exception {
            return BridgeGateController.isBridgeGateSchedulerEnabled() &&
                    !BridgeGateController.isBridgeGateSchedulerForceDisabled() &&
                    !BridgeGateController.isBGProxy;
        }
    }

    /**
     * Inner, non-static class so its callbacks can call this instance's checkScheduler. A join and
     * a leave both rerun the full placement.
     */
    public class SchedulerListener implements ClusterListener<Member> {

        @Override public void onJoin(Member newMember) {
            checkScheduler();
        }

        @Override public void onLeave(Member member) {
            checkScheduler();
        }
    }

    /**
     * Stops services one at a time, each in its own try with the error swallowed, so one failing
     * step does not block the rest. The server is marked inactive again before several steps.
     * Proxy nodes only stop site monitoring and the service pack loader, leave the cluster and may
     * send the stop email.
     */
    private static class ShutdownHooks implements Runnable {
        @Override public void run() {
            Log.info(this.getClass(), "******************System Requested to shutdown BridgeGate.*************");
            try {
                Log.info(getClass(), "******************Shutting Down SiteMonitor.********************");
                SiteMonitor.getInstance(false).shutdown();
            } catch (Throwable e) {
            }
            // Stop the LatestServicePackLocationLoader thread
            try {
                Log.info(getClass(), "******************Shutting Down LatestServicePackLocationLoader.********************");
                LatestServicePackLocationLoader.shutdown();
            } catch (Throwable e) {
            }
            if (!BridgeGateController.getInstance().isBGProxy) {
                try {
                    Log.info(getClass(), "******************Shutting Down Background Processes charting.********************");
                    Collector.shutdownGatherer();
                } catch (Throwable e) {
                }
                try {
                    // Transactions are rolled back after the chart gatherer stops and before the
                    // scheduler and the other services are stopped.
                    Log.info(getClass(), "******************Starting Rollback of ALL transactions.*************");
                    ActiveThreads.rollbackAllTransactions();
                    Log.info(getClass(), "******************Completed Rollback of all transactions.********************");
                } catch (Throwable e) {
                }
                try {
                    Log.info(getClass(), "******************Shutting Down WfGroupMapLoader.********************");
                    WfGroupMapLoader.shutdown();
                } catch (Throwable e) {
                }
                try {
                    Log.info(getClass(), "******************Shutting Down ActiveStatsManager.********************");
                    BridgeGateController.getActiveThreads().shutdownActiveStatsManager();
                } catch (Throwable e) {
                }
                try {
                    BridgeGateController.setServerActive(false);
                    Log.info(getClass(), "******************Shutting Down Scheduler.********************");
                    // The scheduler is stopped before its thread queue is shut down.
                    Scheduler.stopInstance();
                    SchedulerThreadQueue.shutdown();
                } catch (Throwable e) {
                }
                try {
                    BridgeGateController.setServerActive(false);
                    Log.info(getClass(), "******************Shutting Down ConnectionStatsMonitor.********************");
                    ConnectionStatsMonitor.stopInstance();
                } catch (Throwable e) {
                }
                try {
                    BridgeGateController.setServerActive(false);
                    Log.info(getClass(), "******************Shutting Down GetDataEventConsumer.********************");
                    GetDataEventConsumer.getInstance().stopInstance();
                } catch (Throwable e) {
                }
                try {
                    BridgeGateController.setServerActive(false);
                    Log.info(getClass(), "******************Shutting Down ArchiveableDataManager.********************");
                    ArchiveableDataManager.shutdown();
                } catch (Throwable e) {
                }
                try {
                    Log.info(getClass(), "******************Shutting Down QOSManager.********************");
                    QOSManager.getInstance().shutdown();
                } catch (Throwable t) {
                }
            }
            // Leaving the cluster runs on both proxy and full nodes; shutdown() calls leaveCluster
            // once more afterwards.
            try {
                BridgeGateController.setServerActive(false);
                Log.info(getClass(), "******************     Leaving Cluster.     ********************");
                SystemManager.leaveCluster();
            } catch (Throwable t) {
            }

            // The stop email is sent last, after the cluster has been left, and only in server
            // mode; its result is ignored.
            try {
                if (BridgeGateController.getInstance().isServerMode()) {
                    Log.info(getClass(), "******************     Sending Shutdown email.     ********************");
                    sendStartStopEmail("STOP_BG_SERV");
                }
            } catch (Throwable t) {
            }

        }
    }

    /**
     * Periodic task scheduled by both run paths at the cluster ping rate. It rewrites this node's
     * load figures through the cluster's ServerLoadStats mapping.
     */
    public static class UpdateStats implements Runnable {

        /**
         * Returns a fresh copy rather than changing the input, and null for null. A proxy node
         * reports zero threads, transactions and traffic, no running scheduler, and the current
         * time as its last call, so its published load is always zero.
         */
        private static Function<ServerLoadStats, ServerLoadStats> updateServerLoadStats = new Function<ServerLoadStats, ServerLoadStats>() {
            @Override @Nullable public ServerLoadStats apply(@Nullable ServerLoadStats input) {
                Log.debug(getClass(), "Updating server stats");
                if (input == null) {
                    return null;
                }
                ServerLoadStats update = input.copy();
                // Raises but never lowers the start time: a stored start of 1000 with this JVM
                // started at 5000 becomes 5000. A restarted node therefore ranks as newly started
                // in SchedulerOrdering.
                if (bgServerStartTime > update.getServerStartTime()) {
                    update.setServerStartTime(bgServerStartTime);
                }
                BridgeGateController.getInstance();
                boolean isBGProxy = BridgeGateController.isBGProxy;
                update.setBGProxyServer(isBGProxy);
                update.setTotalMemory(Runtime.getRuntime().totalMemory());
                update.setFreeMemory(Runtime.getRuntime().freeMemory());
                update.setOperationSystem(BridgeGateController.getOperatingSystemInfo());
                update.setSchedulerRunning(isBGProxy ? false : Scheduler.isRunning());
                update.setSchedulerThreadCount(isBGProxy ? 0L : Scheduler.getSchedulerThreadCount());
                update.setThreadCount(isBGProxy ? new AtomicLong(0L) : SystemManager.getThreadCount());
                update.setLastTime(isBGProxy ? System.currentTimeMillis() : SystemManager.getLastTimeCalled());
                update.setTransactionCount(isBGProxy ? 0L : SystemManager.getTransactionCount());
                update.setInboundTotalSize(isBGProxy ? 0L : SystemManager.getInboundDataSize());
                update.setOutboundTotalSize(isBGProxy ? 0L : SystemManager.getOutboundDataSize());
                update.updateServerUpTime();
                update.updateLicensesInfo();
                return update;
            }
        };

        /**
         * Passes updateServerLoadStats to the cluster's mapServerLoadStats and returns its result.
         */
        private static Callable<ServerLoadStats> mapServerLoadStats = new Callable<ServerLoadStats>() {
            @Override public ServerLoadStats call() throws Exception {
                return SystemManager.getCluster().mapServerLoadStats(updateServerLoadStats);
            }
        };

        /**
         * Delegates to CallableUtil.retry with a count of 3.
         */
        @Override public void run() {
            CallableUtil.retry(3, mapServerLoadStats);
        }
    }
}
