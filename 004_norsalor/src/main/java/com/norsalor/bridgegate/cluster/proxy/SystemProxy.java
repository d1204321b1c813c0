/*
 * Each public method packs its work into a Call lambda and runs it through on() on the target
 * member, or through all() via executeOnAll. The static helpers run inside those lambdas against
 * that member's singletons and files. each() builds a new SystemProxy for every cluster member and
 * collects one result per member, keyed by its ServerLoadStats. Request maps that a lambda uses
 * are copied into a HashMap, or reduced to the Strings needed, before capture. Key store helpers
 * follow one sequence: store() loads the file or starts an empty store, entries change in memory,
 * then save() writes the whole store back. Replacements call backup() first. The validate methods,
 * and the upload methods that return a map, report through result() instead of throwing.
 */
package com.norsalor.bridgegate.cluster.proxy;

import com.hazelcast.core.Member;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.PooledDataSource;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.KeyStoreProperties;
import com.norsalor.bridgegate.RestoreKeystoreProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.SystemStats;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.bam.ConnectionStats;
import com.norsalor.bridgegate.bam.ConnectionStatsMonitor;
import com.norsalor.bridgegate.cache.AccountCache;
import com.norsalor.bridgegate.cache.CacheManager;
import com.norsalor.bridgegate.cluster.TestCallable;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.clustering.SoftwareInstall;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CloudFilePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.ServiceThread;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.services.socket.ServerSocketManager;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.util.CreateJKSData;
import com.norsalor.bridgegate.util.PEMImporter;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.oam.DatabaseDataHistoryPurger;
import com.norsalor.oam.TransactionDataArchiver;
import com.norsalor.util.log.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * The system service (ISystem) of a cluster member: each call runs on that member (directly when it is this
 * server) against its BridgeGateController, scheduler, caches and key store. The cluster-wide forms run the
 * "Local" form on every member. The key store is the server's X.509 key store (X509PathToKeyStore); copies
 * made before it is replaced are kept in keystore_backups beside it.
 */
public class SystemProxy extends ClusterProxy implements ISystem {

    /** Code sent to the member; it must be serializable. */
    interface Call<V> extends Callable<V>, Serializable {}

    public SystemProxy(Member target) {
        super(target);
    }

    /**
     * Typing the parameter as Call makes each lambda passed here serializable, so it can be sent
     * to the member together with the arguments it captures.
     */
    private <V> V on(Call<V> c) {
        return executeOnCluster(c);
    }

    /**
     * Runs the call through executeOnAll. No value comes back, so only the side effects on the
     * members count.
     */
    private void all(Call<Void> c) {
        executeOnAll(c);
    }

    /** The result of the call on each member, by its load stats. */
    private <V> Map<ServerLoadStats, V> each(java.util.function.Function<SystemProxy, V> f) {
        // A LinkedHashMap keeps the cluster's member order. Each member gets its own SystemProxy,
        // so f makes one separate call per member.
        Map<ServerLoadStats, V> m = new LinkedHashMap<>();
        for (Member mb : getCluster().members()) m.put(getCluster().getServerLoadStats(mb), f.apply(new SystemProxy(mb)));
        return m;
    }

    private static BridgeGateController bgc() {
        return BridgeGateController.getInstance();
    }

    // ---- server, settings, caches ----

    @Override
    public String testClustering() {
        StringBuilder sb = new StringBuilder();
        for (Member mb : getCluster().members()) {
            try {
                // get() blocks until that member answers. An exception from one member is written
                // into its line and the loop goes on, so the result has one line per member.
                sb.append(mb).append(" -> ").append(getCluster().runOnServer(mb, new TestCallable()).get()).append('\n');
            } catch (Exception e) {
                sb.append(mb).append(" failed: ").append(e.getMessage()).append('\n');
            }
        }
        return sb.toString();
    }

    @Override public ServerLoadStats getServerLoadStats() { return on(() -> bgc().getLocalServerLoadStats()); }
    @Override public void save(Transaction stats) { on(() -> { SystemStats.getInstance().save(stats); return null; }); }
    @Override public BridgeGateController getBridgeGateController() { return on(BridgeGateController::getInstance); }
    @Override public SystemStats getSystemStats() { return on(SystemStats::getInstance); }
    @Override public HashMap getAdapterList() { return on(() -> bgc().getAdapterMap()); }
    @Override public void refreshLocalBridgeGateController() { on(() -> { bgc().refreshBridgeGateController(); return null; }); }
    /**
     * The non-Local form of each pair here runs the same lambda through all() instead of on().
     */
    @Override public void refreshBridgeGateController() { all(() -> { bgc().refreshBridgeGateController(); return null; }); }
    @Override public void refreshLocalCache(String acctId) { on(() -> { CacheManager.getInstance().resetCacheForAccount(acctId); return null; }); }
    @Override public void refreshCache(String acctId) { all(() -> { CacheManager.getInstance().resetCacheForAccount(acctId); return null; }); }
    @Override public void refreshLocalLicense() { on(() -> { Ldtr.check(); return null; }); }
    @Override public void refreshLicenses() { all(() -> { Ldtr.check(); return null; }); }
    @Override public void checkDisabledSchedules() { all(() -> { Scheduler.checkAllDisabled(); return null; }); }
    @Override public void checkLocalDisabledSchedules() { on(() -> { Scheduler.checkAllDisabled(); return null; }); }
    @Override public void refreshLocalWorkflows() { on(() -> { bgc().refreshWorkflows(); return null; }); }
    @Override public void refreshWorkflows() { all(() -> { bgc().refreshWorkflows(); return null; }); }

    /** Re-reads the real-time listeners, so disabled services stop and enabled ones start. */
    private static Void checkServices() {
        ServerSocketManager.getInstance().forceRefreshMap();
        JMSManager.getInstance().refreshRealTimeQueuesAsync();
        return null;
    }

    @Override public void checkDisabledServices() { all(SystemProxy::checkServices); }
    @Override public void checkLocalDisabledServices() { on(SystemProxy::checkServices); }

    private static Void clearPools(String acct) {
        // The account's predefined settings are cleared before its database pools, both on the
        // member that runs this.
        bgc().clearPredefinedSettings(acct);
        DBPool.clearAccount(acct);
        return null;
    }

    @Override public void clearLocalPredefinedPools(String acctId) { on(() -> clearPools(acctId)); }
    @Override public void clearPredefinedPools(String acctId) { all(() -> clearPools(acctId)); }
    /**
     * Unlike getLocalAccountCache, this does not go through on(); it asks SystemManager on the
     * calling server.
     */
    @Override public AccountCache getAccountCache(String acctId) { return SystemManager.getAccountCache(acctId); }
    @Override public AccountCache getLocalAccountCache(String acctId) { return on(() -> CacheManager.getInstance().getAccountCache(acctId)); }

    // ---- workflows ----

    @Override
    public ArrayList getWfGroupsByAccount(String acctId) {
        // Copied into a new ArrayList, so an ArrayList comes back whatever collection the
        // controller returns.
        return on(() -> new ArrayList<>(bgc().getWfGroupsByAccount(acctId)));
    }

    @Override public List<String> getWfGroupNamesForAccountSorted(String accountName) { return on(() -> bgc().getWfGroupNamesForAccountSorted(accountName)); }
    @Override public List<String> getWorkflowNamesForWfGroup(String acctId, String wfGroup) { return on(() -> bgc().getWorkflowNamesForWfGroup(acctId, wfGroup)); }

    @Override
    public List<String> getWorkflowNamesForWfGroup(String acctId, String wfGroup, boolean includeSubElements) {
        return on(() -> bgc().getWorkflowNamesForWfGroup(acctId, wfGroup, false, includeSubElements));
    }

    @Override
    public List<String> getWorkflowNamesForAccount(String acctId) {
        return on(() -> {
            List<String> names = new ArrayList<>();
            // Names have the form "group/workflow", for example "orders/import". Groups come in
            // the controller's order and each group's workflows in getWorkFlowsSorted order.
            for (WorkflowGroup g : bgc().getWfGroupsByAccount(acctId)) for (String n : g.getWorkFlowsSorted()) names.add(g.getName() + "/" + n);
            return names;
        });
    }

    @Override public Workflow getWorkflowByName(String acctName, String wfGroup, String wfName) { return on(() -> bgc().getWorkflowByName(acctName, wfGroup, wfName)); }

    /** The workflows of the account's group (every group when wfGroup is null or empty) whose name matches (all when null). */
    private static ArrayList<Workflow> workflows(String account, String wfGroup, String name, boolean exact) {
        ArrayList<Workflow> out = new ArrayList<>();
        for (WorkflowGroup g : bgc().getWfGroupsByAccount(account))
            if (wfGroup == null || wfGroup.isEmpty() || g.getName().equalsIgnoreCase(wfGroup))
                for (Workflow wf : g.getWorkFlowMap().values())
                    if (name == null || (exact ? wf.getName().equalsIgnoreCase(name) : wf.getName().toLowerCase().contains(name.toLowerCase()))) out.add(wf);
        return out;
    }

    /**
     * The workflows in the state that the workflow page's status filter (the callers' last argument) asks for:
     * WORKFLOW_ACTIVE the enabled ones, WORKFLOW_INACTIVE the disabled ones (WORKFLOW_STATE), any other value all of them.
     */
    private static ArrayList<Workflow> inState(ArrayList<Workflow> wfs, String status) {
        // The predicate removes a workflow when "is disabled" equals "active wanted". For
        // WORKFLOW_ACTIVE, a DISABLED workflow gives true == true and is removed, while an enabled
        // one gives false == true and stays. For WORKFLOW_INACTIVE the same workflows give true ==
        // false (kept) and false == false (removed). The list passed in is changed in place.
        if ("WORKFLOW_ACTIVE".equals(status) || "WORKFLOW_INACTIVE".equals(status)) wfs.removeIf(wf -> "DISABLED".equals(wf.getWorkflowState()) == "WORKFLOW_ACTIVE".equals(status));
        return wfs;
    }

    @Override public ArrayList<Workflow> getWfsByAcct(String accountId, String status) { return on(() -> inState(workflows(accountId, null, null, true), status)); }
    @Override public ArrayList<Workflow> getWFsByWfg(String acctId, String wfGroup, String status) { return on(() -> inState(workflows(acctId, wfGroup, null, true), status)); }

    @Override
    public ArrayList<Workflow> getWFByName(String accountName, String wfGroupName, String workflowName, String status) {
        // Here the name is matched as a substring (exact is false), unlike the two lookups above.
        return on(() -> inState(workflows(accountName, wfGroupName, workflowName, false), status));
    }

    @Override public Boolean doesWfGroupExistForAccount(String acctId, String wfGroup, boolean includeSubfolders) {
        // With includeSubfolders, a group whose name begins with wfGroup plus "/" also counts. So
        // "orders" matches "orders/daily" but not "ordersX".
        return on(() -> bgc().getWfGroupsByAccount(acctId).stream().anyMatch(g -> g.getName().equalsIgnoreCase(wfGroup)
                || includeSubfolders && g.getName().toLowerCase().startsWith(wfGroup.toLowerCase() + "/")));
    }

    @Override public Boolean doesWorkflowExistForWfGroup(String acctId, String wfGroup, String workflow) { return on(() -> bgc().getWorkflowByName(acctId, wfGroup, workflow) != null); }

    /** Hands the event string to the account's EVENT services. */
    @Override
    public void sendWorkflowEvent(String accountId, String fileName) {
        on(() -> {
            for (Service svc : bgc().getServicesByTypes(Collections.singletonList("EVENT")))
                if (svc.isEnabled() && svc.getAccountName().equalsIgnoreCase(accountId)) RealTimeManager.getInstance().processEvent("EVENT", fileName, svc);
            return null;
        });
    }

    // ---- archiving, upgrade, commands ----

    @Override public String runDataArchiver(String acctId) { return on(() -> new TransactionDataArchiver(acctId).execute()); }

    @Override
    public String runDataArchiver(String acctId, List<Schedule> workflowList) {
        // Copied outside the lambda so the captured list is an ArrayList, which serializes,
        // whatever List the caller passed. null stays null.
        ArrayList<Schedule> scheds = workflowList == null ? null : new ArrayList<>(workflowList);
        return on(() -> {
            TransactionDataArchiver a = new TransactionDataArchiver(acctId);
            a.setSysScheds(scheds);
            return a.execute();
        });
    }

    @Override public String purgeDataHistory() { return on(() -> new DatabaseDataHistoryPurger().execute()); }
    @Override public void localPerformSoftwareUpgrade(String olifansBin) { on(() -> { new SoftwareInstall().localPerformSoftwareUpgrade(olifansBin); return null; }); }
    /**
     * Delegates to the Local form, so it reads only the target member.
     */
    @Override public HashMap loadRevisionIds() { return loadLocalRevisionIds(); }
    @Override public HashMap loadLocalRevisionIds() { return on(() -> new HashMap<>(TemplateRevisionUtil.loadRevisionIds())); }

    /** Runs the command line in the server's root directory; its output goes to the log. */
    private static Void command(String command) throws Exception {
        // Running through cmd /c or sh -c lets the command use shell syntax such as pipes and
        // redirection.
        String[] cmd = BridgeGateController.isWindows() ? new String[]{"cmd", "/c", command} : new String[]{"sh", "-c", command};
        // The server's root directory is the working directory. stderr is merged into stdout so
        // one stream carries all the output.
        Process p = new ProcessBuilder(cmd).directory(new File(BridgeGateController.getRootDir())).redirectErrorStream(true).start();
        try (InputStream in = p.getInputStream()) {
            // readAllBytes blocks until the process closes its output, so the call returns only
            // after the command has finished writing. The text is decoded with the platform
            // charset.
            Log.info(SystemProxy.class, "[" + command + "] " + new String(in.readAllBytes()));
        }
        return null;
    }

    @Override public void runLocalSystemCommand(String command) { on(() -> command(command)); }

    @Override
    public void runRemoteSystemCommand(String serverName, String command) {
        for (Member mb : getCluster().members())
            if (serverName.equalsIgnoreCase(getCluster().getServerLoadStats(mb).getName())) new SystemProxy(mb).runLocalSystemCommand(command);
    }

    @Override public ArrayList getAllUsers() { return on(() -> new ArrayList<>(AdminPersister.getInstance().getUserList("userName"))); }

    @Override
    public Path createFTPDir(User user) {
        String dir = on(() -> {
            String root = CloudFilePersister.getUserRoot(user.getUserName());
            // A null or empty user root yields null. Otherwise the directory under ftpUserRoot is
            // created with any missing parents, and an existing one is accepted. The path goes
            // back as a String, because Path is not Serializable, and is turned back into a Path
            // below.
            return root == null || root.isEmpty() ? null : Files.createDirectories(Paths.get(bgc().ftpUserRoot, root)).toString();
        });
        return dir == null ? null : Paths.get(dir);
    }

    // ---- data connections and pools ----

    @Override public void clearDataConnectionCacheLocal() { on(() -> { BridgegatePersister.getInstance().clearDataConnectionCache(); return null; }); }
    @Override public void clearDataConnectionCache() { all(() -> { BridgegatePersister.getInstance().clearDataConnectionCache(); return null; }); }

    /** Settings and use of each pooled (c3p0) data source of this server, under the DB pool page's names. */
    private static List<Properties> pools() throws Exception {
        List<Properties> out = new ArrayList<>();
        for (Object o : C3P0Registry.getPooledDataSources()) {
            // The registry returns plain Objects, each cast to c3p0's PooledDataSource. The
            // connection counts apply to every kind; the settings below apply only to
            // ComboPooledDataSource.
            PooledDataSource ds = (PooledDataSource) o;
            Properties p = new Properties();
            p.setProperty("IdentityToken", ds.getIdentityToken());
            // String.valueOf turns a null value into the text "null", because a Properties table
            // cannot store null.
            p.setProperty("DataSourceName", String.valueOf(ds.getDataSourceName()));
            p.setProperty("ServerIP", SystemManager.getLocalIPAddress());
            p.setProperty("NumConnections", String.valueOf(ds.getNumConnectionsAllUsers()));
            p.setProperty("NumBusyConnections", String.valueOf(ds.getNumBusyConnectionsAllUsers()));
            p.setProperty("NumIdleConnections", String.valueOf(ds.getNumIdleConnectionsAllUsers()));
            if (ds instanceof ComboPooledDataSource) {
                ComboPooledDataSource c = (ComboPooledDataSource) ds;
                p.setProperty("DriverClass", String.valueOf(c.getDriverClass()));
                p.setProperty("JdbcUrl", String.valueOf(c.getJdbcUrl()));
                p.setProperty("User", String.valueOf(c.getUser()));
                p.setProperty("MinPoolSize", String.valueOf(c.getMinPoolSize()));
                p.setProperty("MaxPoolSize", String.valueOf(c.getMaxPoolSize()));
                p.setProperty("MaxIdleTime", String.valueOf(c.getMaxIdleTime()));
                p.setProperty("IdleConnectionTestPeriod", String.valueOf(c.getIdleConnectionTestPeriod()));
                p.setProperty("AcquireIncrement", String.valueOf(c.getAcquireIncrement()));
                p.setProperty("AcquireRetryDelay", String.valueOf(c.getAcquireRetryDelay()));
                p.setProperty("AcquireRetryAttempts", String.valueOf(c.getAcquireRetryAttempts()));
                p.setProperty("MaxConnectionAge", String.valueOf(c.getMaxConnectionAge()));
                p.setProperty("PreferredTestQuery", String.valueOf(c.getPreferredTestQuery()));
                p.setProperty("AutoCommitOnClose", String.valueOf(c.isAutoCommitOnClose()));
                p.setProperty("MaxStatements", String.valueOf(c.getMaxStatements()));
            }
            out.add(p);
        }
        return out;
    }

    @Override public List<Properties> getLocalComboPooledDataSourcePropertiesList() { return on(SystemProxy::pools); }
    /**
     * Keyed by each member's load stats, with that member's pool list as the value.
     */
    @Override public Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap() { return each(SystemProxy::getLocalComboPooledDataSourcePropertiesList); }

    /** Closes the pooled data source with the identity token (or name) on every server; its next use opens it anew. */
    @Override
    public void removeDSFromPool(String dataSourceName) {
        all(() -> {
            DBPool.reload(dataSourceName);
            return null;
        });
    }

    /** The server's log files (ROOT/logs), which the admin pages offer for download. */
    @Override
    public List<FileProperties> getLocalDownloadableFilesList() {
        return on(() -> {
            List<FileProperties> out = new ArrayList<>();
            File[] files = new File(BridgeGateController.getRootDir(), "logs").listFiles(File::isFile);
            // listFiles returns null when the logs directory is missing or unreadable, which gives
            // an empty list. File::isFile leaves out subdirectories.
            if (files != null) for (File f : files) out.add(new FileProperties(f.getName(), f.getParent(), new Date(f.lastModified()), f.length()));
            return out;
        });
    }

    /** The downloadable files of the server with that IP address (of every server when none has it), or those named so. */
    @Override
    public Map<ServerLoadStats, List<FileProperties>> getDownloadableFilesMap(String fileName) {
        Map<ServerLoadStats, List<FileProperties>> m = each(SystemProxy::getLocalDownloadableFilesList);
        // By case: null returns every member's full list. A string equal to some member's IP
        // address keeps only the members with that address, with their lists unchanged. Any other
        // text keeps all members, but only files whose name contains it (case-sensitive), so
        // "server" keeps "server.log".
        if (fileName == null) return m;
        if (m.keySet().stream().anyMatch(s -> fileName.equals(s.getIpAddress()))) {
            m.keySet().removeIf(s -> !fileName.equals(s.getIpAddress()));
            return m;
        }
        m.replaceAll((s, l) -> l.stream().filter(fp -> fp.getFileName().contains(fileName)).collect(Collectors.toList()));
        return m;
    }

    // ---- process information ----

    @Override public Map<String, String> getSystemEnv() { return on(() -> new TreeMap<>(System.getenv())); }

    @Override
    public Map<String, String> getSystemProperties() {
        return on(() -> {
            Map<String, String> m = new TreeMap<>();
            // stringPropertyNames keeps only entries whose key and value are both Strings.
            for (String k : System.getProperties().stringPropertyNames()) m.put(k, System.getProperty(k));
            return m;
        });
    }

    @Override public Map<String, String> getBridgeGateControllerProperties() { return on(BridgeGateController::getProperties); }

    @Override
    public String getBridgeGatePropertyValue(String property) {
        // The key is matched ignoring case, and the first match in the map's order wins. When none
        // matches, defaultValue asks the controller's getter.
        return on(() -> BridgeGateController.getProperties().entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(property))
                .map(Map.Entry::getValue).findFirst().orElseGet(() -> defaultValue(property)));
    }

    /** What the controller's getter gives for a setting the settings file does not hold ("" when it has none). */
    private static String defaultValue(String property) {
        try {
            // The getter is found by name: "get" plus the property as given, so "AliasName" calls
            // getAliasName(). getMethod is case-sensitive, although the lookup above is not. A
            // getter returning null gives the text "null".
            return String.valueOf(BridgeGateController.class.getMethod("get" + property).invoke(bgc()));
        } catch (Exception e) {
            return "";
        }
    }

    @Override public ActiveThreads getActiveThreads() { return on(() -> BridgeGateController.getActiveThreads().cloneForWeb()); }
    /** The server's active workflows; "webOnlyInfo" (the transaction pages' choice) takes only what the pages show. */
    @Override
    public ActiveThreads getLocalActiveThreads(String accountId) {
        // Any accountId other than "webOnlyInfo" gives the full web copy.
        return on(() -> "webOnlyInfo".equals(accountId) ? BridgeGateController.getActiveThreads().webOnlyInfo() : BridgeGateController.getActiveThreads().cloneForWeb());
    }
    @Override public Map<ServerLoadStats, ActiveThreads> getAllActiveThreads(String accountId) { return each(p -> p.getLocalActiveThreads(accountId)); }

    private static String now() {
        // A new SimpleDateFormat is made per call because it is not thread-safe. The time is this
        // member's clock in its default zone, led by its alias name.
        return bgc().getAliasName() + ": " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z").format(new Date());
    }

    @Override public String getServerCurrentTimeLocal() { return on(SystemProxy::now); }
    /**
     * One line per member in member order, joined with HTML line breaks.
     */
    @Override public String getServerClusterCurrentTimes() { return String.join("<br>", each(SystemProxy::getServerCurrentTimeLocal).values()); }

    @Override public List<ConnectionStats> getLocalConnectionStats() { return on(() -> new ArrayList<>(ConnectionStatsMonitor.getInstance().getConnectionStats())); }

    @Override
    public List<ConnectionStats> getAllConnectionStats() {
        List<ConnectionStats> out = new ArrayList<>();
        each(SystemProxy::getLocalConnectionStats).values().forEach(out::addAll);
        return out;
    }

    @Override public String getLocalSocketsExceedMax(String threshold) { return on(() -> ConnectionStatsMonitor.getInstance().getSocketsExceedMax(threshold)); }
    /**
     * One entry per member, in member order.
     */
    @Override public List<String> getAllSocketsExceedMax(String threshold) { return new ArrayList<>(each(p -> p.getLocalSocketsExceedMax(threshold)).values()); }
    @Override public void clearConnectionStats(String acctId) { all(() -> { ConnectionStatsMonitor.getInstance().clearConnectionStats(acctId); return null; }); }
    @Override public void clearLocalConnectonStats(String acctId) { on(() -> { ConnectionStatsMonitor.getInstance().clearConnectionStats(acctId); return null; }); }
    @Override public void refreshLocalScheduler() { on(() -> { bgc().refreshScheduler(); return null; }); }
    @Override public void refreshScheduler() { all(() -> { bgc().refreshScheduler(); return null; }); }

    @Override public void clearTPICache() { all(() -> { TradingPartnerPersister.getInstance().clearCache(); return null; }); }
    @Override public void clearTPICacheLocal() { on(() -> { TradingPartnerPersister.getInstance().clearCache(); return null; }); }
    @Override public void clearAccntKeyCache(String acctName) { all(() -> { TradingPartnerPersister.getInstance().clearAccountKeyCache(acctName); return null; }); }
    @Override public void clearAccntKeyCacheLocal(String acctName) { on(() -> { TradingPartnerPersister.getInstance().clearAccountKeyCache(acctName); return null; }); }

    /**
     * The root appenders and the loggers (filtered by logNameFilter) as the rows that the web's
     * SrvrLog4jPropertiesListDecorator reads, under LOG4J_PROPERTIES; a request first applies its
     * operation (changeAppenderLevel, or a logger operation of Log.setLoggerLevel).
     */
    @Override
    public Map<String, Object> getLocalLog4jProperties(Map<String, String> map) {
        // Copied into a HashMap so the captured request serializes whatever Map type was passed.
        HashMap<String, String> req = new HashMap<>(map);
        return on(() -> {
            String op = req.get("targetOperation"), filter = req.get("logNameFilter");
            // Done before the rows are read, so they show the new threshold. log4j's Level.toLevel
            // gives DEBUG for a null or unknown level name.
            if ("changeAppenderLevel".equals(op)) Log.setAppenderThreshold(req.get("appender"), Level.toLevel(req.get("newThreshold")));
            List<Map<String, String>> rows = new ArrayList<>();
            for (AppenderSkeleton a : Log.getAllAppenders())
                rows.add(row("AppenderSkeletonName", a.getName(), "AppenderSkeletonThreshold", a.getThreshold() == null ? "" : a.getThreshold().toString()));
            @SuppressWarnings("unchecked")
            Map<String, Logger> loggers = new TreeMap<>((Map<String, Logger>) Log.getLoggersMap().get("LOGGERSMAP"));
            for (Logger l : loggers.values()) {
                // With any operation set, every logger is passed to setLoggerLevel before its row
                // is built, whether filtered out or not, so the rows already show the change. A
                // missing targetLogger arrives as the text "null".
                if (op != null) Log.setLoggerLevel(l, String.valueOf(req.get("targetLogger")), req.get("targetLogLevel"), op);
                if (filter == null || filter.isEmpty() || l.getName().contains(filter))
                    rows.add(row("LoggerName", l.getName(), "LoggerLevel", l.getLevel() == null ? null : l.getLevel().toString(),
                            "LoggerEffectiveLevel", l.getEffectiveLevel().toString(), "LoggerParent", l.getParent() == null ? "" : l.getParent().getName()));
            }
            Map<String, Object> m = new HashMap<>();
            m.put("LOG4J_PROPERTIES", rows);
            return m;
        });
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Takes the arguments as key, value pairs. An odd count would throw
        // ArrayIndexOutOfBoundsException on the last key; every caller here passes pairs.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** The server's threads (name, state, daemon) under BKGRD_PROCS. */
    @Override
    public Map<String, Object> getLocalBkgrdProc(Map<String, Object> map) {
        return on(() -> {
            List<Map<String, String>> procs = new ArrayList<>();
            // getAllStackTraces gives a snapshot of the live threads, which are then sorted by
            // name ignoring case.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                Map<String, String> p = new LinkedHashMap<>();
                p.put("NAME", t.getName());
                p.put("STATE", t.getState().name());
                p.put("DAEMON", String.valueOf(t.isDaemon()));
                procs.add(p);
            }
            procs.sort((a, b) -> a.get("NAME").compareToIgnoreCase(b.get("NAME")));
            Map<String, Object> m = new HashMap<>();
            m.put("BKGRD_PROCS", procs);
            return m;
        });
    }

    /**
     * The workflows' own log levels (Log's custom loggers, by workflow key) as the rows that the web's
     * SrvrLogWorkflowPropertiesListDecorator reads, under CUSTOM_LOGGERS; a request first sets the chosen
     * workflow's level (workflow and targetLogLevel) or applies its operation (changeWorkflowLoggerLevel,
     * removeWorkflowLogger) to targetLogger.
     */
    @Override
    public Map<String, Object> getLogWorkflowProperties(Map<String, String> map) {
        HashMap<String, String> req = new HashMap<>(map);
        return on(() -> {
            String wf = req.get("workflow"), level = req.get("targetLogLevel"), op = req.get("targetOperation"), logger = req.get("targetLogger");
            // Three steps in order. A named workflow with a level gets that level.
            // changeWorkflowLoggerLevel sets targetLogger to targetLogLevel. removeWorkflowLogger
            // removes targetLogger. A change with no level sets DEBUG, through
            // Level.toLevel(null).
            if (wf != null && !wf.isEmpty() && level != null && !level.isEmpty()) Log.getCustomLoggerMap().put(wf, Level.toLevel(level));
            if ("changeWorkflowLoggerLevel".equals(op) && logger != null) Log.getCustomLoggerMap().put(logger, Level.toLevel(level));
            if ("removeWorkflowLogger".equals(op) && logger != null) Log.getCustomLoggerMap().remove(logger);
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map.Entry<String, Level> e : Log.getCustomLoggerList()) rows.add(row("CustomLoggerKey", e.getKey(), "CustomLoggerLevel", e.getValue().toString()));
            // Rows are sorted by key in case-sensitive order.
            rows.sort((a, b) -> a.get("CustomLoggerKey").compareTo(b.get("CustomLoggerKey")));
            Map<String, Object> m = new HashMap<>();
            m.put("CUSTOM_LOGGERS", rows);
            return m;
        });
    }

    // ---- services and schedules ----

    @Override
    public Tuple2<Long, Boolean> getRemainingFilesForRealTimeFileAdapterService(Service service) {
        return on(() -> {
            // The ServiceThread is built only to ask about its first data step; the null second
            // argument is passed as is.
            ServiceThread st = new ServiceThread(service, null);
            boolean file = st.isFirstGetDataFileAdapter();
            // A service whose first get-data step is not a file adapter gives (0, false) without
            // counting. Otherwise the result is (pending file count, true).
            return Tuple2.of(file ? (long) st.getPendingFileCount() : 0L, file);
        });
    }

    @Override public Tuple2<Long, Boolean> getRemainingFilesForSchedule(Schedule sched) { return on(() -> Scheduler.getInstance().getRemainingFilesForSchedule(sched)); }

    // ---- key store ----

    private static File jks() {
        // The path is read from the controller on each call, so a change to X509PathToKeyStore
        // applies to the next key store call.
        return new File(bgc().X509PathToKeyStore);
    }

    private static File backups() {
        // getAbsoluteFile comes first because a bare name such as "server.jks" has no parent, and
        // getParentFile would return null.
        return new File(jks().getAbsoluteFile().getParentFile(), "keystore_backups");
    }

    private static KeyStore load(File f, String type, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(f)) {
            // A null password loads the store without checking its integrity, as KeyStore.load
            // does.
            ks.load(in, password == null ? null : password.toCharArray());
        }
        return ks;
    }

    /** The server's key store; empty while its file is not written yet (a fresh server). */
    private static KeyStore store() throws Exception {
        if (jks().exists()) return load(jks(), "jks", bgc().X509KeyStorePass);
        KeyStore ks = KeyStore.getInstance("jks");
        // load(null, null) initializes an empty store. Without it, the KeyStore would reject any
        // use as uninitialized.
        ks.load(null, null);
        return ks;
    }

    private static void save(KeyStore ks) throws Exception {
        jks().getAbsoluteFile().getParentFile().mkdirs();
        // The whole store is written over the file, so every change made in memory since store()
        // lands together.
        try (OutputStream out = new FileOutputStream(jks())) {
            ks.store(out, bgc().X509KeyStorePass.toCharArray());
        }
    }

    /** A file sent to the server's tmp directory when it is not at the given path. */
    private static File local(String path) {
        File f = new File(path);
        // When the path does not exist, ROOT/tmp is tried with the same file name. That file is
        // not checked here, so a missing one fails when it is opened.
        return f.exists() ? f : new File(new File(BridgeGateController.getRootDir(), "tmp"), f.getName());
    }

    /** Copies the key store into the backup directory, named by the time. */
    private static void backup() throws Exception {
        // No file yet means nothing to back up. Backup names are the key store name plus "." and
        // the time as yyyyMMddHHmmss. A second backup in the same second throws
        // FileAlreadyExistsException, because Files.copy is called without REPLACE_EXISTING.
        if (!jks().isFile()) return;
        Files.createDirectories(backups().toPath());
        Files.copy(jks().toPath(), new File(backups(), jks().getName() + "." + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).toPath());
    }

    /** Replaces the key store by the file (kept as a backup first); a password given becomes the key store's. */
    private static Void replace(File f, String password) throws Exception {
        // Loading first checks the file and the password. A wrong password or a bad file throws
        // before the backup and the copy, leaving the current key store as it was.
        load(f, "jks", password == null ? bgc().X509KeyStorePass : password);
        backup();
        Files.copy(f.toPath(), jks().toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The new password is set only on this member's controller field, after the copy. With a
        // null password the old one stays.
        if (password != null) bgc().X509KeyStorePass = password;
        return null;
    }

    /** Copies every entry of the other key store into the server's; keys keep the password given. */
    private static Void merge(KeyStore from, String password) throws Exception {
        KeyStore ks = store();
        // A null password becomes an empty char array. It is used both to read each key from the
        // source and to protect it in the server's store.
        char[] pw = password == null ? new char[0] : password.toCharArray();
        for (String a : Collections.list(from.aliases())) {
            // An alias already in the server's store is overwritten by the source entry. Key
            // entries keep their certificate chain; the rest are stored as trusted certificates.
            if (from.isKeyEntry(a)) ks.setKeyEntry(a, from.getKey(a, pw), pw, from.getCertificateChain(a));
            else ks.setCertificateEntry(a, from.getCertificate(a));
        }
        // Saved once after all entries, so an exception part way leaves the file unchanged.
        save(ks);
        return null;
    }

    private static Map<String, Object> result(Callable<?> c, String okKey) {
        Map<String, Object> m = new HashMap<>();
        try {
            c.call();
            m.put(okKey, true);
        } catch (Exception e) {
            m.put(okKey, false);
            // The message is used when there is one, otherwise the exception's toString, so the
            // map always carries text on failure.
            m.put("exception", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return m;
    }

    @Override
    public List<KeyStoreProperties> getKeyStoreCerts() {
        return on(() -> {
            KeyStore ks = store();
            List<KeyStoreProperties> out = new ArrayList<>();
            for (String a : Collections.list(ks.aliases())) {
                Certificate c = ks.getCertificate(a);
                X509Certificate x = c instanceof X509Certificate ? (X509Certificate) c : null;
                // A non-X.509 certificate leaves subject, issuer and signature algorithm empty. An
                // alias without a certificate also leaves type and key algorithm empty.
                KeyStoreProperties p = new KeyStoreProperties(a, c == null ? "" : c.getType(), c == null ? "" : c.getPublicKey().getAlgorithm(), ks.isKeyEntry(a),
                        ks.isCertificateEntry(a), x == null ? "" : x.getSubjectDN().getName(), x == null ? "" : x.getIssuerDN().getName(), x == null ? "" : x.getSigAlgName());
                // Validity dates are set only for X.509 certificates.
                if (x != null) {
                    p.setFromDate(x.getNotBefore());
                    p.setToDate(x.getNotAfter());
                }
                out.add(p);
            }
            return out;
        });
    }

    @Override
    public void restoreJksOnCluster(String serverName) {
        on(() -> {
            File[] files = backups().listFiles();
            if (files == null || files.length == 0) throw new IllegalStateException("No key store backup in " + backups());
            // Sorted newest first by modification time, so files[0] is the latest backup. It
            // replaces the key store using the current password.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            return replace(files[0], null);
        });
    }

    /**
     * The second argument is handed to replace as the new key store password.
     */
    @Override public void uploadJksOnCluster(File certFile, String pathToJks) { String p = certFile.getPath(); on(() -> replace(local(p), pathToJks)); }

    /** A key store at the file location holding a new RSA key with a self-signed certificate under the alias. */
    @Override
    public Boolean createJksOnCluster(CreateJKSData data) {
        return on(() -> {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            X500Name dn = new X500Name("CN=" + data.getKeyAlias());
            Date from = new Date();
            // The certificate is self-signed: subject and issuer are both CN=alias, the serial is
            // the current time in milliseconds, and it is signed with SHA256withRSA. Validity is
            // 365L * 24 * 3600 * 1000 = 31,536,000,000 ms, one year; the L keeps the product out
            // of int overflow.
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(from.getTime()), from,
                    new Date(from.getTime() + 365L * 24 * 3600 * 1000), dn, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
            KeyStore ks = KeyStore.getInstance("jks");
            ks.load(null, null);
            char[] pw = bgc().X509KeyStorePass.toCharArray();
            // The private key is protected with the key store password.
            ks.setKeyEntry(data.getKeyAlias(), kp.getPrivate(), pw, new Certificate[]{cert});
            File f = data.getFileLocation() == null || data.getFileLocation().isEmpty() ? jks() : new File(data.getFileLocation());
            // An empty or missing fileLocation targets the server's key store, which is backed up
            // first. Any other location is written without a backup, replacing any file there.
            if (f.equals(jks())) backup();
            try (OutputStream out = new FileOutputStream(f)) {
                ks.store(out, pw);
            }
            return true;
        });
    }

    /**
     * One password opens the source store and each of its keys, and then protects the keys after
     * the merge.
     */
    @Override public void addJksOnCluster(File jksFile, String password) { String p = jksFile.getPath(); on(() -> merge(load(local(p), "jks", password), password)); }

    @Override
    public void addPFXorPC12ToJks(Map<String, String> params) {
        String src = params.get("srcKs"), pw = params.get("srcStorePass");
        // The same merge for a PKCS12 (PFX) file, with srcStorePass serving as both store and key
        // password.
        on(() -> merge(load(local(src), "PKCS12", pw), pw));
    }

    /** The certificate stored under the alias (FILE), DER encoded. */
    @Override
    public byte[] downloadJksOnCluster(Map<String, String> data) {
        String alias = data.get("FILE");
        return on(() -> {
            Certificate c = store().getCertificate(alias);
            // null when the alias has no certificate.
            return c == null ? null : c.getEncoded();
        });
    }

    @Override
    public void deleteJksOnCluster(Map<String, String> data) {
        String alias = data.get("FILE");
        on(() -> {
            KeyStore ks = store();
            ks.deleteEntry(alias);
            save(ks);
            return null;
        });
    }

    private static Void addCertificate(String path, String alias) throws Exception {
        KeyStore ks = store();
        try (InputStream in = new FileInputStream(local(path))) {
            // An existing entry under the alias is replaced by this trusted certificate.
            ks.setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        save(ks);
        return null;
    }

    @Override public void uploadCertToKeystoreOnCluster(String pathToJKS, String pathToFile) { on(() -> addCertificate(pathToJKS, pathToFile)); }

    @Override
    public List<RestoreKeystoreProperties> loadBackupKeystores() {
        return on(() -> {
            List<RestoreKeystoreProperties> out = new ArrayList<>();
            File[] files = backups().listFiles(File::isFile);
            if (files != null) for (File f : files) out.add(new RestoreKeystoreProperties(f.getName(), String.valueOf(f.length()), new Date(f.lastModified())));
            // Newest first by modification date.
            out.sort((a, b) -> b.getDate().compareTo(a.getDate()));
            return out;
        });
    }

    @Override public String getJksPath() { return on(() -> jks().getAbsolutePath()); }

    /** Whether the backup opens with the password (the key store's own when null): validPassword, exception. */
    @Override
    public Map<String, Object> validateBackupKSPassword(String pathToJKSBackup, String password) {
        // Only the file name of the given path is used, resolved in the backup directory, so
        // "any/dir/ks.bak" opens keystore_backups/ks.bak.
        return on(() -> result(() -> load(new File(backups(), new File(pathToJKSBackup).getName()), "jks", password == null ? bgc().X509KeyStorePass : password), "validPassword"));
    }

    @Override
    public void uploadJKSandUpdatePaths(String pathToKeyStoreToUpload, String jksPass) {
        // Uses the same name resolution as validateBackupKSPassword. The chosen backup then
        // replaces the key store through replace, which makes a fresh backup first.
        on(() -> replace(new File(backups(), new File(pathToKeyStoreToUpload).getName()), jksPass));
    }

    @Override
    public Map<String, Object> validatePK12File(String pathToKeyStoreToUpload, String jksPass) {
        // The file counts as valid when it opens as PKCS12 with the password.
        return on(() -> result(() -> load(local(pathToKeyStoreToUpload), "PKCS12", jksPass), "validPassword"));
    }

    @Override
    public Map<String, Object> validatePEMandCERFile(String certProps, String privateProps, String password) {
        return on(() -> result(() -> {
            if (PEMImporter.createCertificates(local(certProps)).length == 0) throw new IllegalArgumentException("No certificate in " + certProps);
            // The key file is checked only when one is named. Either check failing gives valid
            // false with its message.
            if (privateProps != null && ((Object[]) PEMImporter.createCertOrKey(local(privateProps)).get("keys")).length == 0) throw new IllegalArgumentException("No private key in " + privateProps);
            return null;
        }, "valid"));
    }

    @Override
    public Map<String, Object> validateCRTandKEY(String certProps, String privateProps, String chainProps, String password, String alias) {
        // Checks only the certificate and private key files, through validatePEMandCERFile.
        return validatePEMandCERFile(certProps, privateProps, password);
    }

    /** A certificate file (alias, inputFilePath) added as a trusted entry. */
    @Override
    public Map<String, Object> uploadCerOrDerToKS(Map<String, String> data) {
        HashMap<String, String> d = new HashMap<>(data);
        return on(() -> result(() -> addCertificate(d.get("inputFilePath"), d.get("alias")), "success"));
    }

    /**
     * A certificate with its private key: PEM files (crtFilePath, keyFilePath, keyPasword), or one PKCS12 file
     * when both paths name it (srcstorepass).
     */
    @Override
    public Map<String, Object> uploadCrtCpmOrKey(Map<String, String> data) {
        HashMap<String, String> d = new HashMap<>(data);
        return on(() -> result(() -> {
            String crt = d.get("crtFilePath"), key = d.get("keyFilePath");
            // The same path in both fields means one PKCS12 file, merged with srcstorepass.
            // Different paths take the PEM route.
            if (crt.equals(key)) return merge(load(local(crt), "PKCS12", d.get("srcstorepass")), d.get("srcstorepass"));
            // An absent or empty keyPasword falls back to the key store password.
            String pw = d.get("keyPasword") != null && !d.get("keyPasword").isEmpty() ? d.get("keyPasword") : bgc().X509KeyStorePass;
            PEMImporter.addKeyAndBodytoJKS(local(key), local(crt), pw, d.get("alias"), null);
            return null;
        }, "success"));
    }

    /**
     * PEM text sent as files: certificateBody with certPrivateKey and certificateChain, or one file holding
     * them all (inputFilePath, multipleEntries).
     */
    @Override
    public Map<String, Object> updatePEMAndPrivateKey(Map<String, String> data) {
        HashMap<String, String> d = new HashMap<>(data);
        return on(() -> result(() -> {
            // "password" is preferred, and "dstPassword" is used only when that key is absent. An
            // empty result falls back to the key store password.
            String pw = d.getOrDefault("password", d.get("dstPassword"));
            if (pw == null || pw.isEmpty()) pw = bgc().X509KeyStorePass;
            // Only the exact text "true" selects the single combined file. Otherwise the private
            // key and the chain are optional and passed as null when not given.
            if ("true".equals(d.get("multipleEntries"))) PEMImporter.addCertKeyAndChainSet(local(d.get("inputFilePath")), pw, d.get("alias"));
            else PEMImporter.addKeyAndBodytoJKS(d.get("certPrivateKey") == null ? null : local(d.get("certPrivateKey")), local(d.get("certificateBody")), pw, d.get("alias"),
                    d.get("certificateChain") == null ? null : local(d.get("certificateChain")));
            return null;
        }, "success"));
    }
}
