/*
 * Holds the engine's configuration and its state for the whole process. The first getInstance call
 * builds the single controller: it configures log4j from ROOT/conf/log4j.xml when that file
 * exists, then loadSettings reads ROOT/conf/bridgegate.xml into one static Properties table.
 * loadSettings copies typed values into public fields that other classes read directly, while many
 * getters read the table again through str, num, lng and bool on each call, so those follow a
 * refresh at once. The controller also keeps concurrent caches shared across threads: workflow
 * groups loaded from the account directories, cross-reference ids, data-connection settings and
 * transactions in progress. Further methods empty working directories, prepare administrator
 * e-mails, build cluster and load reports and read the key stores.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.atomic.InconsistentStateException;
import com.norsalor.bridgegate.atomic.TransactionManager;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.LegacyScheduleMigrator;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleMigrationException;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.settings.ClusterSettings;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.email.Email;
import com.norsalor.email.EmailClient;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The engine's centre: one per JVM. It reads the server's settings from
 * ROOT/conf/bridgegate.xml (a java.util.Properties XML file; ROOT is the BRIDGEGATE_ROOT system
 * property or environment variable, else the working directory), holds the loaded workflow groups,
 * the transactions in progress and the engine's shared services, and answers the settings that the
 * rest of the server asks for. Setting keys are the member names with an upper-case first letter
 * (AccountRootDir, MaxPostSize, KerberosConfFile, ...).
 */
public class BridgeGateController implements BridgeGateControllerInterface {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built controller to
     * other threads.
     */
    private static volatile BridgeGateController instance;
    /**
     * Shared by every thread and every instance method. loadSettings clears it and refills it in
     * place, and the static helpers str, num, lng and bool read it directly.
     */
    private static final Properties settings = new Properties();
    /**
     * Changed only through their setters. volatile makes a change visible to other threads without
     * locking.
     */
    private static volatile boolean serverActive = true;
    private static volatile boolean schedulerEnabled = true;
    /**
     * Kept only for callers to read back; nothing in this class sets it except its setter.
     */
    private static String clusterBindErrorWarning;
    /**
     * Filled by the first getRootDir call and never recomputed, so a later change to
     * BRIDGEGATE_ROOT has no effect.
     */
    private static String rootDir;

    // settings read by name across the server
    public static String serverMode = "S", client = "", loginServer = "", bgProxyServerURL = "";
    /**
     * Null when the settings do not name them. The support e-mail signs in only when both are
     * non-empty.
     */
    public static String sysAdminUsername, sysAdminPassword;
    public static boolean sysAdminSSL, sysAdminTLS;
    /**
     * Each one is read through bool, so "true", "Y" and "yes" in any case mean true.
     */
    public static boolean isBGProxy, isAS2Enabled, isShowAS2Mgmt, isShowFTPMgmt, isShowAS2MgmtFeatures, isShowFTPMgmtFeatures,
            isShowTPMgmt, isShowTrackingReports, isBAMActive, isChartsActive, isReportsActive, isDashboardActive, isConnectActive,
            isCloudDriveActive, isRealTimeMonitorActive, isSocketServerEnabled, isStartStopNotify, isCheckDBOnStartup,
            isBridgegateAuthService, isCloudAuthService, rememberPassword, siteMonitorEnabled, preferredPrimary,
            hasBridgeGateFTPProxy, memoryManagementSwitchEdi, memoryManagementSwitchOther;
    public static int as2MgmtDetailsLimit, as2StatsUpdateRate, realTimeBG_MAXSockets, maxParserRelations, maxStatusContainerLength,
            maxDataStreamCallWorkflowsToDisplay, MAX_RECURSIVE_WEB_CALLS;
    public static String BAMAdapterRetentionDays, BAMEventHistoryRetentionDays, BAMPortalRefreshRate, RestoreRefreshRate,
            dbHistoryRetentionDays;
    /**
     * Filled by TimeUnit.valueOf, so the setting must be an exact constant name such as SECONDS;
     * any other value throws while the settings load.
     */
    public static TimeUnit tryLockDurationUnit = TimeUnit.MILLISECONDS;
    /**
     * Built from FtpServer.NAME keys, with NAME as the map key. It is cleared and refilled on
     * every load.
     */
    public static final Map<String, String> ftpServerMap = new ConcurrentHashMap<>();
    /**
     * Caches for xref, mapping a name to its id text. Nothing here clears them, so a name keeps
     * the id it was first given.
     */
    public static final Map<String, String> xrefNameMap = new ConcurrentHashMap<>(), xrefStatusMap = new ConcurrentHashMap<>(),
            xrefAdapterTypeMap = new ConcurrentHashMap<>(), xrefWFItemTypeMap = new ConcurrentHashMap<>();

    // per-instance settings
    public String AS2Root, AS2ServerIP, AS2LogLevel, AS2KeyStorePass, AS2PathToKeyStore, AS2PDCRefreshTimeIntervalInSeconds,
            X509KeyStorePass, X509PathToKeyStore, JMS_URL, as2FilenameDelim, serverUrl, serverSocketPingRate, ftpUserRoot,
            ftpProxyServerHostIP, ftpProxyServerPort, ftpSSHServerPort, ftpSSHServerRSAHostKey, ftpSSHServerRSAHostKeyPassword,
            ftpSSHServerDSAHostKey, ftpSSHServerDSAHostKeyPassword, templateArchiveZipLocation, useSSL, productBrandType, AS2UnsecuredPort,
            AS2SecuredPort;
    public int AS2SendPollingRate, AS2SendMsgSentWait, AS2SendMDNRcvWait, AS2SendMDNRcvRetry,
            AS2GetDataEventChkRetry, AS2CheckMDNEventRetry, ftpClientMinPort, ftpClientMaxPort, ftpsslClientMinPort,
            ftpsslClientMaxPort, maxRemoveFromQueueThreads;
    public long AS2SendSleep, AS2SendMDNRcvSleep, AS2GetDataEventChkSleep, AS2CheckMDNEventSleep, AS2CheckProcessedEventsIOEWait,
            AS2EventsExpire, executeServletTimeOutInSeconds;
    public boolean isAllowForceClusterRejoin, isAllowReportNullNames, showSessionTimeoutWarning,
            useTranslateServletLegacyAuthentication;
    /**
     * Empty when CommonNameList is unset or empty.
     */
    public String[] commonNameList;

    /**
     * Getters put rootDrive as plain text in front of the account, archive, temp and history
     * directories. It is empty unless setRootDrive sets it.
     */
    private String bridgeGateRootDir, accountRootDir, dataArchiveRootDir, dataTempRootDir, dataHistoryRootDir, rootDrive = "";
    private String dbHistoryPeriod, dbHistoryRunTime, dbHistoryZipPwd, dataHistoryRunTime, dataHistoryZipPwd, dataRetentionPeriod,
            dbTransactionRetentionPeriod, dbActiveRetentionPeriod, dbHistoricalRetentionPeriod;
    /**
     * Null when CommandLineProxyPort is unset or empty.
     */
    private Integer commandLineProxyPort;
    /**
     * Keyed by key(account, group), which is lower-cased, so lookups ignore case.
     */
    private final Map<String, WorkflowGroup> wfGroupMap = new ConcurrentHashMap<>();
    private final Set<String> transactionsInProgress = ConcurrentHashMap.newKeySet();
    /**
     * The key is account/connection/direction with the account lower-cased. Entries are filled
     * from the database on first use.
     */
    private final Map<String, HashMap<String, String>> predefinedSettings = new ConcurrentHashMap<>();
    /**
     * Created by the first getFileTrxMgr call and kept afterwards.
     */
    private TransactionManager fileTrxMgr;

    protected BridgeGateController() {
        // The server's logging settings (ROOT/conf/log4j.xml, edited on the server configuration page), when present.
        File log4j = new File(getRootDir(), "conf" + File.separator + "log4j.xml");
        // A missing log4j.xml leaves logging as the JVM already set it up.
        if (log4j.isFile()) {
            // Sets the property only when the root came from the environment or the working
            // directory, so ${BRIDGEGATE_ROOT} in log4j.xml still resolves.
            if (System.getProperty("BRIDGEGATE_ROOT") == null) System.setProperty("BRIDGEGATE_ROOT", getRootDir());
            org.apache.log4j.xml.DOMConfigurator.configure(log4j.getPath());
        }
        // Runs after logging is configured, so anything loadSettings logs goes to the configured
        // appenders.
        loadSettings();
    }

    /** The one controller; the first call reads the settings. */
    public static BridgeGateController getInstance() {
        // The unlocked first check keeps every later call from taking the class lock.
        if (instance == null) {
            synchronized (BridgeGateController.class) {
                // The second check, made under the lock, stops two threads that both saw null from
                // building two controllers.
                if (instance == null) instance = new BridgeGateController();
            }
        }
        return instance;
    }

    // ---- settings file ----

    /** ROOT: the BRIDGEGATE_ROOT system property or environment variable, else the working directory. */
    public static String getRootDir() {
        if (rootDir == null) {
            // The system property wins. When it is absent, getProperty returns the environment
            // variable, which may also be null.
            String r = System.getProperty("BRIDGEGATE_ROOT", System.getenv("BRIDGEGATE_ROOT"));
            // Stored as an absolute path, so later changes to the working directory do not move
            // ROOT.
            rootDir = new File(r != null ? r : System.getProperty("user.dir")).getAbsolutePath();
        }
        return rootDir;
    }

    public static File getSettingsFile() {
        return new File(getRootDir(), "conf" + File.separator + "bridgegate.xml");
    }

    /**
     * A missing file is only warned about, and every field then takes its default. An unreadable
     * file is logged, and fields fall back to defaults for whatever was not read.
     */
    private synchronized void loadSettings() {
        // Clearing first drops keys that have been removed from the file since the last load.
        settings.clear();
        File f = getSettingsFile();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                settings.loadFromXML(in);
            } catch (IOException e) {
                Log.error(BridgeGateController.class, "Unable to read " + f + ": " + e.getMessage(), e);
            }
        } else {
            Log.warn(BridgeGateController.class, "No settings file " + f + ", using defaults");
        }
        String root = getRootDir();
        // The directories default to folders under ROOT, such as ROOT/accounts and
        // ROOT/data/archive.
        bridgeGateRootDir = str("BridgeGateRootDir", root);
        accountRootDir = str("AccountRootDir", new File(root, "accounts").getPath());
        dataArchiveRootDir = str("DataArchiveRootDir", new File(root, "data" + File.separator + "archive").getPath());
        dataTempRootDir = str("DataTempRootDir", new File(root, "data" + File.separator + "temp").getPath());
        dataHistoryRootDir = str("DataHistoryRootDir", new File(root, "data" + File.separator + "history").getPath());
        // The previous mode serves as the default, so a missing key keeps the current mode. "C"
        // makes isServerMode false.
        serverMode = str("ServerMode", serverMode);
        client = str("Client", "");
        loginServer = str("LoginServer", "");
        bgProxyServerURL = str("BgProxyServerURL", "");
        sysAdminUsername = str("SysAdminUsername", null);
        sysAdminPassword = str("SysAdminPassword", null);
        sysAdminSSL = bool("SysAdminSSL", false);
        sysAdminTLS = bool("SysAdminTLS", false);
        isBGProxy = bool("IsBGProxy", false);
        isAS2Enabled = bool("IsAS2Enabled", false);
        isShowAS2Mgmt = bool("IsShowAS2Mgmt", false);
        isShowFTPMgmt = bool("IsShowFTPMgmt", false);
        isShowAS2MgmtFeatures = bool("IsShowAS2MgmtFeatures", false);
        isShowFTPMgmtFeatures = bool("IsShowFTPMgmtFeatures", false);
        isShowTPMgmt = bool("IsShowTPMgmt", false);
        isShowTrackingReports = bool("IsShowTrackingReports", false);
        isBAMActive = bool("IsBAMActive", false);
        isChartsActive = bool("IsChartsActive", false);
        isReportsActive = bool("IsReportsActive", false);
        isDashboardActive = bool("IsDashboardActive", false);
        isConnectActive = bool("IsConnectActive", false);
        isCloudDriveActive = bool("IsCloudDriveActive", false);
        isRealTimeMonitorActive = bool("IsRealTimeMonitorActive", false);
        isSocketServerEnabled = bool("IsSocketServerEnabled", false);
        isStartStopNotify = bool("IsStartStopNotify", false);
        // These two default to true, unlike the flags around them.
        isCheckDBOnStartup = bool("IsCheckDBOnStartup", true);
        isBridgegateAuthService = bool("IsBridgegateAuthService", true);
        isCloudAuthService = bool("IsCloudAuthService", false);
        rememberPassword = bool("RememberPassword", false);
        siteMonitorEnabled = bool("SiteMonitorEnabled", false);
        preferredPrimary = bool("PreferredPrimary", false);
        hasBridgeGateFTPProxy = bool("HasBridgeGateFTPProxy", false);
        memoryManagementSwitchEdi = bool("MemoryManagementSwitchEdi", false);
        memoryManagementSwitchOther = bool("MemoryManagementSwitchOther", false);
        // A non-numeric value makes num throw NumberFormatException. That ends loadSettings, and
        // the fields after this point keep their previous values.
        as2MgmtDetailsLimit = num("As2MgmtDetailsLimit", 500);
        as2StatsUpdateRate = num("As2StatsUpdateRate", 10);
        realTimeBG_MAXSockets = num("RealTimeBG_MAXSockets", 50);
        maxParserRelations = num("MaxParserRelations", 1000);
        maxStatusContainerLength = num("MaxStatusContainerLength", 1000000);
        maxDataStreamCallWorkflowsToDisplay = num("MaxDataStreamCallWorkflowsToDisplay", 10);
        MAX_RECURSIVE_WEB_CALLS = num("MAX_RECURSIVE_WEB_CALLS", 10);
        BAMAdapterRetentionDays = str("BAMAdapterRetentionDays", "30");
        BAMEventHistoryRetentionDays = str("BAMEventHistoryRetentionDays", "30");
        BAMPortalRefreshRate = str("BAMPortalRefreshRate", "60");
        RestoreRefreshRate = str("RestoreRefreshRate", "10");
        dbHistoryRetentionDays = str("DbHistoryRetentionDays", "30");
        tryLockDurationUnit = TimeUnit.valueOf(str("TryLockDurationUnit", "MILLISECONDS"));
        // Cleared first, so a server removed from the file disappears too. For example,
        // "FtpServer.main=host" puts main -> host.
        ftpServerMap.clear();
        for (String k : settings.stringPropertyNames())
            if (k.startsWith("FtpServer.")) ftpServerMap.put(k.substring("FtpServer.".length()), settings.getProperty(k));

        // AS2 files go under ROOT/as2 unless AS2Root says otherwise.
        AS2Root = str("AS2Root", new File(root, "as2").getPath());
        AS2ServerIP = str("AS2ServerIP", "localhost");
        AS2LogLevel = str("AS2LogLevel", "INFO");
        AS2KeyStorePass = str("AS2KeyStorePass", "");
        AS2PathToKeyStore = str("AS2PathToKeyStore", "");
        AS2PDCRefreshTimeIntervalInSeconds = str("AS2PDCRefreshTimeIntervalInSeconds", "60");
        X509KeyStorePass = str("X509KeyStorePass", "");
        X509PathToKeyStore = str("X509PathToKeyStore", new File(root, "conf" + File.separator + "x509.keystore").getPath());
        JMS_URL = str("JMS_URL", "");
        // The delimiter defaults to "~".
        as2FilenameDelim = str("As2FilenameDelim", "~");
        serverUrl = str("ServerUrl", "");
        serverSocketPingRate = str("ServerSocketPingRate", "5000");
        ftpUserRoot = str("FtpUserRoot", new File(root, "ftproot").getPath());
        ftpProxyServerHostIP = str("FtpProxyServerHostIP", "");
        ftpProxyServerPort = str("FtpProxyServerPort", "21");
        ftpSSHServerPort = str("FtpSSHServerPort", "22");
        ftpSSHServerRSAHostKey = str("FtpSSHServerRSAHostKey", "");
        ftpSSHServerRSAHostKeyPassword = str("FtpSSHServerRSAHostKeyPassword", "");
        ftpSSHServerDSAHostKey = str("FtpSSHServerDSAHostKey", "");
        ftpSSHServerDSAHostKeyPassword = str("FtpSSHServerDSAHostKeyPassword", "");
        templateArchiveZipLocation = str("TemplateArchiveZipLocation", new File(root, "data" + File.separator + "templates").getPath());
        useSSL = str("UseSSL", "false");
        productBrandType = str("ProductBrandType", "");
        AS2UnsecuredPort = str("AS2UnsecuredPort", "10080");
        AS2SecuredPort = str("AS2SecuredPort", "10443");
        AS2SendPollingRate = num("AS2SendPollingRate", 5);
        AS2SendMsgSentWait = num("AS2SendMsgSentWait", 60);
        AS2SendMDNRcvWait = num("AS2SendMDNRcvWait", 60);
        AS2SendMDNRcvRetry = num("AS2SendMDNRcvRetry", 3);
        AS2GetDataEventChkRetry = num("AS2GetDataEventChkRetry", 60);
        AS2CheckMDNEventRetry = num("AS2CheckMDNEventRetry", 60);
        ftpClientMinPort = num("FtpClientMinPort", 0);
        ftpClientMaxPort = num("FtpClientMaxPort", 0);
        ftpsslClientMinPort = num("FtpsslClientMinPort", 0);
        ftpsslClientMaxPort = num("FtpsslClientMaxPort", 0);
        maxRemoveFromQueueThreads = num("MaxRemoveFromQueueThreads", 5);
        AS2SendSleep = lng("AS2SendSleep", 1000);
        AS2SendMDNRcvSleep = lng("AS2SendMDNRcvSleep", 1000);
        AS2GetDataEventChkSleep = lng("AS2GetDataEventChkSleep", 1000);
        AS2CheckMDNEventSleep = lng("AS2CheckMDNEventSleep", 1000);
        AS2CheckProcessedEventsIOEWait = lng("AS2CheckProcessedEventsIOEWait", 5000);
        AS2EventsExpire = lng("AS2EventsExpire", 60);
        executeServletTimeOutInSeconds = lng("ExecuteServletTimeOutInSeconds", 300);
        isAllowForceClusterRejoin = bool("IsAllowForceClusterRejoin", false);
        isAllowReportNullNames = bool("IsAllowReportNullNames", false);
        showSessionTimeoutWarning = bool("ShowSessionTimeoutWarning", true);
        useTranslateServletLegacyAuthentication = bool("UseTranslateServletLegacyAuthentication", false);
        // Blanks around the commas are dropped, so "a, b ,c" becomes [a, b, c]. An unset or empty
        // value gives an empty array, not [""].
        commonNameList = str("CommonNameList", "").isEmpty() ? new String[0] : str("CommonNameList", "").split("\\s*,\\s*");
        // The default is the DbHistoryRetentionDays value read earlier, so that read must stay
        // ahead of this one.
        dbHistoryPeriod = str("DBHistoryPeriod", dbHistoryRetentionDays);
        dbHistoryRunTime = str("DBHistoryRunTime", null);
        dbHistoryZipPwd = str("DBHistoryZipPwd", "");
        dataHistoryRunTime = str("DataHistoryRunTime", null);
        dataHistoryZipPwd = str("DataHistoryZipPwd", "");
        dataRetentionPeriod = str("DataRetentionPeriod", "30");
        dbTransactionRetentionPeriod = str("DBTransactionRetentionPeriod", "30");
        dbActiveRetentionPeriod = str("DbActiveRetentionPeriod", "30");
        dbHistoricalRetentionPeriod = str("DbHistoricalRetentionPeriod", "365");
        String clp = str("CommandLineProxyPort", null);
        // A non-numeric port makes Integer.valueOf throw NumberFormatException.
        commandLineProxyPort = clp == null || clp.isEmpty() ? null : Integer.valueOf(clp);
    }

    private static String str(String key, String def) {
        String v = settings.getProperty(key);
        // Values are trimmed. A missing key gives the default, but an empty value stays "" here.
        return v == null ? def : v.trim();
    }

    private static int num(String key, int def) {
        String v = str(key, null);
        // Unlike str, an empty value counts as missing and gives def.
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    private static long lng(String key, long def) {
        String v = str(key, null);
        return v == null || v.isEmpty() ? def : Long.parseLong(v);
    }

    private static boolean bool(String key, boolean def) {
        String v = str(key, null);
        // "true", "Y" and "yes" in any case give true. Any other non-empty value, such as "no" or
        // "1", gives false.
        return v == null || v.isEmpty() ? def : Boolean.parseBoolean(v) || "Y".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
    }

    /** All settings as read from the settings file. */
    public static Map<String, String> getProperties() {
        // A sorted copy, so changing it does not change the settings.
        Map<String, String> m = new TreeMap<>();
        for (String k : settings.stringPropertyNames()) m.put(k, settings.getProperty(k));
        return m;
    }

    public static String getPropertyValue(String key) {
        return str(key, null);
    }

    /** Reads the settings file again. */
    public void refreshBridgeGate() {
        // Rereads the whole file and overwrites every field, including values set through setters
        // since the last load.
        loadSettings();
    }

    @Override
    public void refreshBridgeGateController() {
        loadSettings();
    }

    // ---- server state ----

    public static boolean isServerActive() { return serverActive; }

    public static void setServerActive(boolean active) { serverActive = active; }

    /**
     * Any mode except "C" counts as server mode, the default "S" included.
     */
    public boolean isServerMode() { return !"C".equals(serverMode); }

    public static boolean isConnectActive() { return isConnectActive; }

    /**
     * Both the runtime flag and the BridgeGateSchedulerEnabled setting, which defaults to true,
     * must allow the scheduler.
     */
    public static boolean isBridgeGateSchedulerEnabled() { return schedulerEnabled && bool("BridgeGateSchedulerEnabled", true); }

    public static void setBridgeGateSchedulerEnabled(boolean enabled) { schedulerEnabled = enabled; }

    public static boolean isBridgeGateSchedulerForceDisabled() { return bool("BridgeGateSchedulerForceDisabled", false); }

    public static String getClusterBindErrorWarning() { return clusterBindErrorWarning; }

    public static void setClusterBindErrorWarning(String msg) { clusterBindErrorWarning = msg; }

    /**
     * Compares the start of os.name, ignoring case, so "Windows 10" and "Windows Server" both
     * match.
     */
    public static boolean isWindows() { return System.getProperty("os.name", "").toLowerCase().startsWith("windows"); }

    public static boolean onWindows() { return isWindows(); }

    public static String getOperatingSystemInfo() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
    }

    /**
     * Uses the DefaultEncoding setting, then the JVM's file.encoding, then UTF-8.
     */
    public static String getDefaultEncoding() { return str("DefaultEncoding", System.getProperty("file.encoding", "UTF-8")); }

    /** The encoding given, or the default one when none is given. */
    public static String getDefaultEncoding(String encoding) { return encoding == null || encoding.trim().isEmpty() ? getDefaultEncoding() : encoding; }

    public static String getEncryptionAlgorithm() { return str("EncryptionAlgorithm", "AES"); }

    public static String getKerberosConfFile() { return str("KerberosConfFile", "conf" + File.separator + "krb5.conf"); }

    public static String getKerberosLoginFile() { return str("KerberosLoginFile", "conf" + File.separator + "login.conf"); }

    public static String getDefaultAuthService() { return str("DefaultAuthService", "BRIDGEGATE"); }

    public static int getMaxSqlErrors() { return num("MaxSqlErrors", 10); }

    public static int getMqPeekTime() { return num("MqPeekTime", 1000); }

    public static int getMqReconnectTime() { return num("MqReconnectTime", 30000); }

    public static int getMsmqPeekTime() { return num("MsmqPeekTime", 1000); }

    public static int getMsmqReconnectTime() { return num("MsmqReconnectTime", 30000); }

    /**
     * Parsed on each call, so a non-numeric value throws NumberFormatException here and not at
     * load.
     */
    public static float getMaxMemoryThreshold() { return Float.parseFloat(str("MaxMemoryThreshold", "0.90")); }

    public static float getThrottle() { return Float.parseFloat(str("Throttle", "0.80")); }

    /**
     * The default of 3600000 ms is one hour.
     */
    public static long getEmailOccurrence() { return lng("EmailOccurrence", 3600000L); }

    public static boolean isMemoryManagerEnabled() { return bool("MemoryManagerEnabled", false); }

    public static boolean isThrottleEnabled() { return bool("ThrottleEnabled", false); }

    public static int getServerStatusRecordInterval() { return num("ServerStatusRecordInterval", 60); }

    public static int getLoadBalancerRefreshJMSIncrement() { return num("LoadBalancerRefreshJMSIncrement", 10); }

    public static long getServicePackDeploymentTimeOut() { return lng("ServicePackDeploymentTimeOut", 30); }

    /**
     * The default of 300000 ms is five minutes, the same as the initial delay below.
     */
    public static long getWfGroupMapLoadDelay() { return lng("WfGroupMapLoadDelay", 300000L); }

    public static long getWfGroupMapLoadInitialDelay() { return lng("WfGroupMapLoadInitialDelay", 300000L); }

    /**
     * The default of 86400000 ms is one day; the initial delay defaults to one minute.
     */
    public static long getLatestServicePackLocationLoadDelay() { return lng("LatestServicePackLocationLoadDelay", 86400000L); }

    public static long getLatestServicePackLocationLoadInitialDelay() { return lng("LatestServicePackLocationLoadInitialDelay", 60000L); }

    public static int getFtpMgmtRefreshRate() { return num("FtpMgmtRefreshRate", 5); }

    /**
     * Filled on first use and kept until a call asks for a reload.
     */
    private static volatile String latestServicePackLocation;

    public static String getLatestServicePackLocation() { return getLatestServicePackLocation(false, false); }

    /** The configured service-pack location; reload reads the setting again, log notes it. */
    public static String getLatestServicePackLocation(boolean reload, boolean log) {
        // The setting is read only when reload is asked for or nothing is cached yet, so a
        // settings refresh alone does not change the cached value.
        if (reload || latestServicePackLocation == null) latestServicePackLocation = str("LatestServicePackLocation", "");
        if (log) Log.debug(BridgeGateController.class, "Latest service pack location: " + latestServicePackLocation);
        return latestServicePackLocation;
    }

    // site defaults for connect sites
    public static String getSiteDefaultConnectionType() { return str("SiteDefaultConnectionType", "SOCKET"); }
    /**
     * Like most site defaults here, this reads the table on each call, so a refresh takes effect
     * at once.
     */
    public static long getSiteDefaultHeartBeatInterval() { return lng("SiteDefaultHeartBeatInterval", 60000L); }
    public static String getSiteDefaultEodChar() { return str("SiteDefaultEodChar", ""); }
    public static boolean getSiteDefaultSocketKeepAlive() { return bool("SiteDefaultSocketKeepAlive", true); }
    public static String getSiteDefaultSocketPort() { return str("SiteDefaultSocketPort", ""); }
    public static boolean getSiteDefaultSocketSynchronous() { return bool("SiteDefaultSocketSynchronous", true); }
    public static long getSiteDefaultTimeout() { return lng("SiteDefaultTimeout", 30000L); }
    public static String getSiteDefaultSocketAccount() { return str("SiteDefaultSocketAccount", ""); }
    public static String getSiteDefaultSocketWfGroup() { return str("SiteDefaultSocketWfGroup", ""); }
    public static String getSiteDefaultSocketWorkflow() { return str("SiteDefaultSocketWorkflow", ""); }
    public static String getSiteDefaultURL() { return str("SiteDefaultURL", ""); }
    public static String getSiteDefaultStatus() { return str("SiteDefaultStatus", "ACTIVE"); }
    public static String getSiteDefaultFileDeliveryScheduleId() { return str("SiteDefaultFileDeliveryScheduleId", ""); }
    public static String getSiteDefaultTimeToExecute() { return str("SiteDefaultTimeToExecute", ""); }
    public static String getSiteDefaultSourceLocation() { return str("SiteDefaultSourceLocation", ""); }
    public static String getSiteDefaultSourceMask() { return str("SiteDefaultSourceMask", "*"); }
    public static String getSiteDefaultArchiveLocation() { return str("SiteDefaultArchiveLocation", ""); }
    public static String getSiteDefaultDownloadLocation() { return str("SiteDefaultDownloadLocation", ""); }
    public static boolean isSiteDefaultArchvieFlag() { return bool("SiteDefaultArchiveFlag", false); }
    public static boolean isSiteDefaultDeleteFlag() { return bool("SiteDefaultDeleteFlag", false); }
    public static String getSiteDefaultFileAccount() { return str("SiteDefaultFileAccount", ""); }
    public static String getSiteDefaultFileWfGroup() { return str("SiteDefaultFileWfGroup", ""); }
    public static String getSiteDefaulFileWorkflow() { return str("SiteDefaultFileWorkflow", ""); }

    // ---- directories ----

    public String getBridgeGateRootDir() { return bridgeGateRootDir; }
    public void setBridgeGateRootDir(String dir) { bridgeGateRootDir = dir; }
    /**
     * Computed on each call from ServerRootDir, else from bridgeGateRootDir/server, so
     * setBridgeGateRootDir changes it at once.
     */
    public String getServerRootDir() { return str("ServerRootDir", new File(bridgeGateRootDir, "server").getPath()); }
    /**
     * The drive is joined as plain text: drive "D:" and directory "\data\accounts" give
     * "D:\data\accounts".
     */
    public String getAccountRootDir() { return rootDrive + accountRootDir; }
    public void setAccountRootDir(String dir) { accountRootDir = dir; }
    public String getDataArchiveRootDir() { return rootDrive + dataArchiveRootDir; }
    public void setDataArchiveRootDir(String dir) { dataArchiveRootDir = dir; }
    public String getDataTempRootDir() { return rootDrive + dataTempRootDir; }
    public void setDataTempRootDir(String dir) { dataTempRootDir = dir; }
    public String getDataHistoryRootDir() { return rootDrive + dataHistoryRootDir; }
    /**
     * Null becomes "", so the directory getters never start with "null".
     */
    public void setRootDrive(String drive) { rootDrive = drive == null ? "" : drive; }
    /**
     * Both backup locations default to folders under the history root and so include rootDrive.
     */
    public String getDbBackUpActiveTransLoc() { return str("DbBackUpActiveTransLoc", new File(getDataHistoryRootDir(), "active").getPath()); }
    public String getDbBackUpHistoryTransLoc() { return str("DbBackUpHistoryTransLoc", new File(getDataHistoryRootDir(), "history").getPath()); }

    /** Empties the temporary files of the web container (ROOT/server/temp). */
    public static void cleanTomcatTempDirectory() { emptyDir(new File(getInstance().getServerRootDir(), "temp"), false); }

    /** Empties the compiled-page cache of the web container (ROOT/server/work). */
    public static void cleanTomcatWorkDirectory() { emptyDir(new File(getInstance().getServerRootDir(), "work"), false); }

    /** Empties ROOT/conf/data_formats/temp, where data format imports unpack. */
    public static void cleanDataFormatDirectories() { emptyDir(new File(getRootDir(), "conf" + File.separator + "data_formats" + File.separator + "temp"), false); }

    /** Empties the adapters' temporary directory. */
    public static void cleanTempAdapterDirectories() { emptyDir(new File(getInstance().getDataTempRootDir()), false); }

    /** Deletes the adapters' temporary files older than TempFileMaxAgeMillis (a day by default). */
    public static void cleanTempAdapterFiles() {
        // Files last modified before now minus the age are deleted; the default age is 86400000
        // ms, one day.
        long cutoff = System.currentTimeMillis() - lng("TempFileMaxAgeMillis", 86400000L);
        // Only plain files directly in the temp root are looked at; subdirectories are left alone.
        File[] files = new File(getInstance().getDataTempRootDir()).listFiles();
        // listFiles returns null for a missing or unreadable directory, and nothing happens then.
        // A file that cannot be deleted is only logged.
        if (files != null) for (File f : files) if (f.isFile() && f.lastModified() < cutoff && !f.delete()) Log.warn(BridgeGateController.class, "Unable to delete " + f);
    }

    /** Empties the proxy's transfer directory (ROOT/bgproxy). */
    public static void cleanBGProxyDirectory() { emptyDir(new File(getRootDir(), "bgproxy"), false); }

    /** Deletes log files older than LogRetentionDays; at startup also the empty ones. */
    public static void cleanLogDirectories(boolean startup) {
        // LogRetentionDays, default 30, is turned into milliseconds.
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(num("LogRetentionDays", 30));
        File[] files = new File(getRootDir(), "logs").listFiles();
        // At startup an empty log file is deleted whatever its age.
        if (files != null) for (File f : files)
            if (f.isFile() && (f.lastModified() < cutoff || (startup && f.length() == 0)) && !f.delete()) Log.warn(BridgeGateController.class, "Unable to delete " + f);
    }

    /** Settings files of releases before 4.1 (conf/*.properties) are renamed *.properties.old. */
    public static void renameOlder41PropertyFiles() {
        // Only the top level of ROOT/conf is searched.
        File[] files = new File(getRootDir(), "conf").listFiles((d, n) -> n.endsWith(".properties"));
        // Each file becomes NAME.properties.old. A failed rename is logged and the next file is
        // tried.
        if (files != null) for (File f : files) if (!f.renameTo(new File(f.getPath() + ".old"))) Log.warn(BridgeGateController.class, "Unable to rename " + f);
    }

    /**
     * Depth first: children are emptied and deleted before their directory. With self false the
     * starting directory stays. For a plain file listFiles returns null, so the file is simply
     * deleted.
     */
    private static void emptyDir(File dir, boolean self) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) emptyDir(f, true);
        if (self && !dir.delete()) Log.warn(BridgeGateController.class, "Unable to delete " + dir);
    }

    // ---- workflow groups ----

    private static String key(String account, String wfGroup) {
        // Lower-cased, so "A/G" and "a/g" share one entry. A null account or group throws
        // NullPointerException.
        return account.toLowerCase() + "/" + wfGroup.toLowerCase();
    }

    /** Loads every workflow group under the account root (ACCOUNT/GROUP/*.xml) into the map. */
    public synchronized void loadWfGroupMap() {
        // Only directories count as accounts, and inside them only directories count as groups.
        File[] accounts = new File(getAccountRootDir()).listFiles(File::isDirectory);
        Map<String, WorkflowGroup> loaded = new HashMap<>();
        if (accounts != null) for (File acct : accounts) {
            File[] groups = acct.listFiles(File::isDirectory);
            if (groups != null) for (File g : groups) {
                WorkflowGroup wfg = loadGroup(acct.getName(), g.getName());
                // A group that loadGroup cannot read comes back null and is left out, so the code
                // below also removes it from the map.
                if (wfg != null) loaded.put(key(acct.getName(), g.getName()), wfg);
            }
        }
        // Entries whose groups are gone are dropped, then fresh groups replace or join the rest.
        // Readers never see the map empty during a reload, as they would with clear-then-fill.
        wfGroupMap.keySet().retainAll(loaded.keySet());
        wfGroupMap.putAll(loaded);
    }

    /** The group's workflows and schedules as stored under the account root. */
    private static WorkflowGroup loadGroup(String account, String wfGroup) {
        // Workflows come first, and their schedules are then attached to the same group object.
        WorkflowGroup wfg = new WorkFlowTemplateMaintenance().loadWf(account, wfGroup);
        if (wfg != null) ScheduleTemplateMaintenance.loadSchedules(wfg);
        return wfg;
    }

    public synchronized Map<String, WorkflowGroup> refreshWfGroupMap() {
        loadWfGroupMap();
        // Returns the live shared map, not a copy.
        return wfGroupMap;
    }

    /** Reloads the workflows whose loaded state the caller asks for again. */
    public void refreshWorkflows() {
        loadWfGroupMap();
    }

    /** Reloads the one group that holds a changed file. */
    public void reloadWfGroupMapByFile(String account, String wfGroup, String name, boolean isSchedule) {
        // The whole group is reread, whatever file changed.
        WorkflowGroup wfg = loadGroup(account, wfGroup);
        // A group that no longer loads is removed from the map.
        if (wfg == null) wfGroupMap.remove(key(account, wfGroup));
        else wfGroupMap.put(key(account, wfGroup), wfg);
    }

    public Map<String, WorkflowGroup> getWfGroupMap() {
        // An empty map triggers a full load on first use. With no groups on disk, every call loads
        // again.
        if (wfGroupMap.isEmpty()) loadWfGroupMap();
        return wfGroupMap;
    }

    public void setWfGroupMap(Map<String, WorkflowGroup> map) {
        // The final shared map keeps its identity; only its contents are replaced.
        wfGroupMap.clear();
        if (map != null) wfGroupMap.putAll(map);
    }

    public WorkflowGroup getWfGroupByName(String account, String wfGroup) {
        // Null names give null before any lookup, because key() would throw on them.
        if (account == null || wfGroup == null) return null;
        WorkflowGroup wfg = getWfGroupMap().get(key(account, wfGroup));
        if (wfg == null) {
            // A group missing from the map is loaded on demand, for example one created after the
            // last full load.
            wfg = loadGroup(account, wfGroup);
            if (wfg != null) wfGroupMap.put(key(account, wfGroup), wfg);
        }
        return wfg;
    }

    public ArrayList<WorkflowGroup> getWfGroups() {
        // A snapshot list; later reloads do not change it.
        return new ArrayList<>(getWfGroupMap().values());
    }

    public List<WorkflowGroup> getWfGroupsByAccount(String account) {
        // account must not be null. The account matches ignoring case, and the groups are sorted
        // by name ignoring case.
        return getWfGroupMap().values().stream().filter(g -> account.equalsIgnoreCase(g.getAccountName()))
                .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName())).collect(Collectors.toList());
    }

    public List<String> getWfGroupNamesForAccountSorted(String account) {
        return getWfGroupsByAccount(account).stream().map(WorkflowGroup::getName).collect(Collectors.toList());
    }

    /** Copies of the account's groups holding only their workflows whose first adapter is of the type (only services when asked); groups with none are left out. */
    public List<WorkflowGroup> getWfGroupsByAccAndAdaptTypeOptSvc(String account, String adapterType, boolean servicesOnly) {
        List<WorkflowGroup> out = new ArrayList<>();
        for (WorkflowGroup g : getWfGroupsByAccount(account)) {
            // Filtering works on the clones, so the cached groups keep all their workflows.
            WorkflowGroup c = (WorkflowGroup) g.clone();
            // A workflow stays only if its first adapter type matches, ignoring case, and, when
            // servicesOnly is set, it is a service.
            c.getWorkFlowMap().values().removeIf(wf -> !adapterType.equalsIgnoreCase(wf.getFirstAdapterType()) || (servicesOnly && !wf.isService()));
            // Groups left with no workflows are not returned.
            if (!c.getWorkFlowMap().isEmpty()) out.add(c);
        }
        return out;
    }

    /**
     * Workflows whose first GET_DATA (or SEND_DATA) uses the adapter type with all the given adapter settings; the
     * workflow stored at excludePath (/account/group/name.xml) is left out.
     */
    public List<Workflow> getWorkFlowsByAdaptrAndParams(String itemType, String adapterType, Map<String, String> params, boolean enabledOnly, String excludePath) {
        List<Workflow> out = new ArrayList<>();
        for (WorkflowGroup g : getWfGroupMap().values())
            for (Workflow wf : g.getWorkFlowMap().values()) {
                if (enabledOnly && !wf.isEnabled()) continue;
                // SEND_DATA selects the workflow's first send step; any other item type selects
                // its first get step. A workflow without that step is skipped.
                Map<?, ?> attrs = "SEND_DATA".equals(itemType) ? (wf.getFirstSendData() == null ? null : wf.getFirstSendData().getAdapterAttribMap())
                        : (wf.getFirstGetData() == null ? null : wf.getFirstGetData().getAdapterAttribMap());
                // String.valueOf turns a missing ADAPTER_TYPE into "null", which matches no type.
                if (attrs == null || !adapterType.equalsIgnoreCase(String.valueOf(attrs.get("ADAPTER_TYPE")))) continue;
                boolean match = true;
                // Every given parameter must equal the step's value, and a missing attribute
                // compares as "null". An empty params map matches every workflow of the type.
                for (Map.Entry<String, String> e : params.entrySet()) match &= e.getValue().equals(String.valueOf(attrs.get(e.getKey())));
                String path = "/" + g.getAccountName() + "/" + g.getName() + "/" + wf.getName() + ".xml";
                // excludePath has its backslashes turned into slashes and is compared ignoring
                // case, so "\a\g\w.xml" excludes the workflow at /A/G/W.xml.
                if (match && (excludePath == null || !excludePath.replace('\\', '/').equalsIgnoreCase(path))) out.add(wf);
            }
        return out;
    }

    public String getWfGroupsJSONByAccount(String account) {
        // Builds a JSON member without braces, such as
        // "workflow_groups":[{"name":"G","workflows":["a","b"]}], with workflow names sorted and
        // double quotes in names escaped.
        return "\"workflow_groups\":[" + getWfGroupsByAccount(account).stream().map(g -> "{\"name\":\"" + g.getName().replace("\"", "\\\"") + "\",\"workflows\":["
                + g.getWorkFlowMap().keySet().stream().sorted().map(n -> "\"" + n.replace("\"", "\\\"") + "\"").collect(Collectors.joining(",")) + "]}")
                .collect(Collectors.joining(",")) + "]";
    }

    /** The group's workflow names; null for an unknown group (TranslationServlet reports it so). */
    public List<String> getWorkflowNamesForWfGroup(String account, String wfGroup) {
        // Null for an unknown group, as against the empty list the three-argument form gives.
        // Callers depend on which of the two they get.
        return getWfGroupByName(account, wfGroup) == null ? null : getWorkflowNamesForWfGroup(account, wfGroup, false);
    }

    /** As below; includeSubElements also lists the workflows that other workflows call (all are loaded alike). */
    public ArrayList<String> getWorkflowNamesForWfGroup(String account, String wfGroup, boolean excludeDisabled, boolean includeSubElements) {
        // includeSubElements does not change the result; the list is a mutable copy.
        return new ArrayList<>(getWorkflowNamesForWfGroup(account, wfGroup, excludeDisabled));
    }

    /** The group's workflow names, sorted; empty for an unknown group (the web's workflow lists sort it as it comes). */
    public List<String> getWorkflowNamesForWfGroup(String account, String wfGroup, boolean excludeDisabled) {
        WorkflowGroup g = getWfGroupByName(account, wfGroup);
        if (g == null) return new ArrayList<>();
        // With excludeDisabled, disabled workflows are dropped before the names are sorted.
        return g.getWorkFlowMap().values().stream().filter(w -> !excludeDisabled || w.isEnabled()).map(Workflow::getName).sorted().collect(Collectors.toList());
    }

    public Workflow getWorkflowByName(String account, String wfGroup, String wfName) {
        // Returns a copy by default, so the caller can change it without touching the cache.
        return getWorkflowByName(account, wfGroup, wfName, true);
    }

    /** The loaded workflow; cloned unless the caller asks for the shared copy. */
    public Workflow getWorkflowByName(String account, String wfGroup, String wfName, boolean copy) {
        WorkflowGroup g = getWfGroupByName(account, wfGroup);
        // The name is lower-cased for the lookup, so workflow names are found ignoring case.
        Workflow wf = g == null || wfName == null ? null : g.getWorkFlowMap().get(wfName.toLowerCase());
        // The uncloned workflow is the cached one, and every caller shares it.
        return wf != null && copy ? (Workflow) wf.clone() : wf;
    }

    /** Schedules of all loaded groups, by "account/group". */
    @Override
    public HashMap<String, List<Schedule>> getWfGroupSchedules() {
        HashMap<String, List<Schedule>> m = new HashMap<>();
        // Keys are the lower-cased "account/group" map keys, and each list is a copy of that
        // group's schedules.
        for (Map.Entry<String, WorkflowGroup> e : getWfGroupMap().entrySet()) m.put(e.getKey(), new ArrayList<>(e.getValue().getScheduleMap().values()));
        return m;
    }

    /** Services (real-time listeners) of the loaded workflows whose adapter type is in the list. */
    public ArrayList<Service> getServicesByTypes(List<String> types) {
        ArrayList<Service> out = new ArrayList<>();
        // types.contains compares exactly, so case matters here, unlike the other adapter-type
        // filters.
        for (WorkflowGroup g : getWfGroupMap().values())
            for (Workflow wf : g.getWorkFlowMap().values()) if (wf.isService() && types.contains(wf.getFirstAdapterType())) out.add(wf.getService());
        return out;
    }

    public static int getWorkflowCount() {
        // Loads the groups on first use if the map is still empty.
        return getInstance().getWfGroupMap().values().stream().mapToInt(g -> g.getWorkFlowMap().size()).sum();
    }

    public static int getTemplatewCount() {
        int n = 0;
        File[] accounts = new File(getInstance().getAccountRootDir()).listFiles(File::isDirectory);
        if (accounts != null) for (File acct : accounts) {
            File[] groups = acct.listFiles(File::isDirectory);
            // Counts .xml files, in any case, in each group's inbound_templates and
            // outbound_templates folders. A missing folder counts as zero.
            if (groups != null) for (File g : groups) for (String dir : new String[] {"inbound_templates", "outbound_templates"}) {
                String[] xml = new File(g, dir).list((d, name) -> name.toLowerCase().endsWith(".xml"));
                n += xml == null ? 0 : xml.length;
            }
        }
        return n;
    }

    /** True when the loaded workflows or templates pass what the licence allows. */
    public static boolean hasTemplateWorkflowLimites() {
        return getLicenseViolationMessage().length() > 0;
    }

    public static String getLicenseViolationMessage() {
        StringBuilder sb = new StringBuilder();
        int wf = getWorkflowCount(), tp = getTemplatewCount();
        // A negative limit skips that check. For example, 12 workflows against a limit of 10 adds
        // one sentence.
        int maxWf = Ldtr.getCurrentLicenseNumWorkflows(), maxTp = Ldtr.getCurrentLicenseNumTemplates(), maxBoth = Ldtr.getCurrentLicenseNumTemplatesAndWorkflows();
        if (maxWf >= 0 && wf > maxWf) sb.append("The number of workflows (").append(wf).append(") exceeds the licensed ").append(maxWf).append(". ");
        if (maxTp >= 0 && tp > maxTp) sb.append("The number of templates (").append(tp).append(") exceeds the licensed ").append(maxTp).append(". ");
        if (maxBoth >= 0 && wf + tp > maxBoth) sb.append("The number of workflows and templates (").append(wf + tp).append(") exceeds the licensed ").append(maxBoth).append(". ");
        // Trimming drops the trailing blank; an empty string means no limit is passed.
        return sb.toString().trim();
    }

    // ---- transactions in progress ----

    public void addtInProgressTransaction(String transactionId) { transactionsInProgress.add(transactionId); }

    public void removeTransactionInProgress(String transactionId) { transactionsInProgress.remove(transactionId); }

    public boolean isTransactionInProgress(String transactionId) { return transactionsInProgress.contains(transactionId); }

    public static ActiveThreads getActiveThreads() { return ActiveThreads.getInstance(); }

    /** The file transaction manager (DATA_TEMP/transactions); starting it rolls back what a crash left open. */
    public synchronized TransactionManager getFileTrxMgr() throws IOException, InconsistentStateException {
        // Created on first use, under the temp root at call time.
        if (fileTrxMgr == null) fileTrxMgr = new TransactionManager(new File(getDataTempRootDir(), "transactions"));
        return fileTrxMgr;
    }

    // ---- predefined data connections ----

    /** Settings of the account's data connection, read from the database once and kept. */
    @SuppressWarnings("rawtypes")
    public HashMap getPredefinedSettings(String account, String connection, String direction) {
        if (account == null || connection == null) return null;
        // A null direction becomes "", so the key always has three parts.
        String k = account.toLowerCase() + "/" + connection + "/" + (direction == null ? "" : direction);
        HashMap<String, String> m = predefinedSettings.get(k);
        if (m == null) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> read = (HashMap<String, String>) BridgegatePersister.getInstance().getDataConnectionByAcctName_ConnName(account, connection, direction);
            // A null result is not cached, so an unknown connection is asked of the database on
            // every call.
            if (read != null) predefinedSettings.put(k, m = read);
        }
        return m;
    }

    /** Forgets the account's data connection settings, so they are read again. */
    public void clearPredefinedSettings(String account) {
        // Matching on "account/" keeps account "ab" from clearing "abc". A null account throws.
        predefinedSettings.keySet().removeIf(k -> k.startsWith(account.toLowerCase() + "/"));
    }

    public void setPredefinedSettings(String account, DataConnection dc) {
        // Uses the same key layout as getPredefinedSettings, so a later read returns these
        // properties without asking the database.
        predefinedSettings.put(account.toLowerCase() + "/" + dc.getName() + "/" + (dc.getDirection() == null ? "" : dc.getDirection()), dc.getProps());
    }

    // ---- cross references (id of a name in the bg_xref_* tables) ----

    /** The id of the name, from the cache or from the database function that adds unknown names. */
    private static int xref(Map<String, String> map, String function, String name) {
        // -1 means no id: the name is null or the database returns none.
        if (name == null) return -1;
        String id = map.get(name);
        if (id == null) {
            id = BridgegatePersister.getInstance().getXRefID(name, function);
            if (id == null) return -1;
            // Only ids that were found are cached.
            map.put(name, id);
        }
        // Ids are kept as text and trimmed, then parsed on each call. A non-numeric id throws
        // NumberFormatException.
        return Integer.parseInt(id.trim());
    }

    public static int getXRefName(String name) { return xref(xrefNameMap, "get_xref_name", name); }
    public static int getXRefStatus(String name) { return xref(xrefStatusMap, "get_xref_status", name); }
    public static int getXRefAdapterType(String name) { return xref(xrefAdapterTypeMap, "get_xref_adapter_type", name); }
    public static int getXRefWFItemType(String name) { return xref(xrefWFItemTypeMap, "get_xref_wf_item_type", name); }

    /** The id of the workflow group in bg_xref_wf_group (groups are stored by name). */
    public static int getWFGroupIdByName(String account, String wfGroup) {
        return getWFGroupIdByName(account, wfGroup, "");
    }

    /** As above; identifyingInfo names the caller in the log when the lookup fails. */
    public static int getWFGroupIdByName(String account, String wfGroup, String identifyingInfo) {
        try {
            // Only the group name goes to the database; the account appears just in the log line.
            return BridgegatePersister.getInstance().getWorkFlowGroupId(wfGroup);
        } catch (Exception e) {
            Log.error(BridgeGateController.class, "Unable to read the id of workflow group " + account + "/" + wfGroup + " " + identifyingInfo + ": " + e.getMessage(), e);
            // Any failure is logged and gives -1, the same value xref returns when no id is found.
            return -1;
        }
    }

    // ---- e-mail ----

    public String getSMTPServer() { return str("SMTPServer", "localhost"); }
    public String getSysAdminEmail() { return str("SysAdminEmail", ""); }
    public String getMailSmtpTimeout() { return str("MailSmtpTimeout", "60000"); }

    /** An e-mail prepared with the system administrator's mail server, sign-in and sender. */
    public static Email getBridgeGateSupportEmail() {
        Email email = new Email();
        email.setMailServer(getInstance().getSMTPServer());
        // The mail server sign-in is used only when both the user name and the password are
        // non-empty.
        boolean auth = sysAdminUsername != null && sysAdminPassword != null && !sysAdminUsername.isEmpty() && !sysAdminPassword.isEmpty();
        email.setAuthRequired(auth);
        if (auth) {
            email.setUsername(sysAdminUsername);
            email.setPassword(sysAdminPassword);
        }
        email.setUseSsl(sysAdminSSL);
        email.setUseTls(sysAdminTLS);
        // Uses SysAdminFromEmail, else SysAdminEmail.
        email.setMailFrom(str("SysAdminFromEmail", getInstance().getSysAdminEmail()));
        return email;
    }

    /** Sends a mail to the addresses given (comma separated); nothing is sent without an address. */
    public static boolean sendEmail(String subject, String body, String to) {
        // Without an address, the method returns false before building any mail.
        if (to == null || to.trim().isEmpty()) return false;
        try {
            Email email = getBridgeGateSupportEmail();
            email.setMailTo(to);
            email.setSubject(subject);
            email.setBody(body);
            new EmailClient().getWriter().sendEmail(email);
            return true;
        } catch (Throwable t) {
            Log.error(BridgeGateController.class, "Unable to send e-mail '" + subject + "' to " + to + ": " + t.getMessage(), t);
            return false;
        }
    }

    /** Logs the error and mails it to the system administrator. */
    public static void sendSysAdminErrorEmail(String subject, String body) {
        Log.error(BridgeGateController.class, subject + ": " + body);
        doSysAdminErrorEmail(subject, body);
    }

    public static void doSysAdminErrorEmail(String subject, String body) {
        // The server details are appended. With an empty SysAdminEmail, sendEmail returns without
        // sending.
        sendEmail(subject, body + "\n\n" + getInstance().getServerInfo(), getInstance().getSysAdminEmail());
    }

    /** Mails the support address named by the settings (SupportEmail), if any. */
    public static void notifyBridgeGateSupport(String subject, String body) {
        // Nothing is sent unless NotifySupport is true and SupportEmail is set.
        if (bool("NotifySupport", false)) sendEmail(subject, body + "\n\n" + getInstance().getServerInfo(), str("SupportEmail", ""));
    }

    // ---- this server ----

    public String getAliasName() { return str("AliasName", getHostName()); }
    public String getCommonName() { return str("CommonName", getHostName()); }

    public String getHostName() {
        // UnknownHostException is an IOException, so an unresolved host gives "localhost"; the
        // address below falls back to 127.0.0.1.
        try { return InetAddress.getLocalHost().getHostName(); } catch (IOException e) { return "localhost"; }
    }

    public String getIpAddress() {
        try { return InetAddress.getLocalHost().getHostAddress(); } catch (IOException e) { return "127.0.0.1"; }
    }

    public int getPort() { return num("Port", 8080); }
    public String getSSLPort() { return str("SSLPort", null); }
    /**
     * getClusterSettings rebuilds the settings from the table on each call; a standalone server
     * gets the values of ClusterSettings.STANDALONE.
     */
    public float getWeight() { return getClusterSettings().getWeight(); }
    public boolean isFailOver() { return getClusterSettings().isFailover(); }
    public boolean isPrimaryServer() { return bool("PrimaryServer", true); }
    public String getVersion() { return Version.getVersion(); }
    public String getVersionBuild() { return str("VersionBuild", ""); }
    public String getProductType() { return str("ProductType", null); }
    /**
     * ServerPingRate, when set, overrides the cluster's ping rate.
     */
    public long getServerPingRate() { return lng("ServerPingRate", getClusterSettings().getPingRate()); }

    public String getServerInfo() {
        return "Server: " + getAliasName() + " (" + getHostName() + "/" + getIpAddress() + ":" + getPort() + ")\nRoot: " + getBridgeGateRootDir()
                + "\nOS: " + getOperatingSystemInfo() + "\nJava: " + System.getProperty("java.version");
    }

    /**
     * Defaults to the JVM's maximum heap.
     */
    public long getMaxMemoryUseAllowed() { return lng("MaxMemoryUseAllowed", Runtime.getRuntime().maxMemory()); }
    public long getMaxConcurrentTransactions() { return lng("MaxConcurrentTransactions", 100); }

    /** This server's load, as the cluster reports it: under the name the cluster knows it by (a standalone server's instance name). */
    public ServerLoadStats getLocalServerLoadStats() {
        // The cluster's record for this node supplies the name; without one the alias is used.
        ServerLoadStats known = SystemManager.getCluster().getServerLoadStats(SystemManager.getCluster().getSelf());
        // The active workflow count is taken from ActiveThreads at the time of the call.
        return new ServerLoadStats(known != null ? known.getName() : getAliasName(), getCommonName(), getPort(), 0, getIpAddress(), ActiveThreads.getInstance().getWorkflows().size(), getWeight(),
                isFailOver(), isBGProxy, preferredPrimary, getMaxMemoryUseAllowed(), getMaxConcurrentTransactions());
    }

    public ServerLoadStats getServerLoadStats() { return getLocalServerLoadStats(); }

    /** Cluster settings: ClusterName, ClusterPassword, ClusterBindAddresses, ... ; standalone when no cluster is named. */
    public ClusterSettings getClusterSettings() {
        String name = str("ClusterName", null);
        // No ClusterName, or an empty one, means standalone, and none of the other cluster keys
        // are read.
        if (name == null || name.isEmpty()) return ClusterSettings.STANDALONE;
        String pw = str("ClusterPassword", null), cfg = str("ClusterConfigFile", null), clientCfg = str("ClusterClientConfigFile", null), mc = str("ClusterManagementCenter", null);
        String bind = str("ClusterBindAddresses", "");
        // Optional values become None when absent and Some when set. The bind addresses are split
        // on commas with blanks removed. Defaults include weight 1.0, a 30000 ms ping rate and 200
        // threads.
        return new ClusterSettings(Some.of(name), pw == null ? None.<String>of() : Some.of(pw),
                bind.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(bind.split("\\s*,\\s*")), bool("ClusterFailover", false),
                Float.parseFloat(str("ClusterWeight", "1.0")), lng("ClusterPingRate", 30000L), bool("ClusterUseSynchronization", true),
                num("ClusterMaxThreads", 200), num("ClusterNodeTimeout", 30), cfg == null ? None.<String>of() : Some.of(cfg),
                clientCfg == null ? None.<String>of() : Some.of(clientCfg), mc == null ? None.<String>of() : Some.of(mc),
                lng("ClusterValidationInterval", 300000L));
    }

    /**
     * Loads the workflow groups and logs what the engine holds. On the server, schedules still
     * written inside their workflows (the old SCHEDULING element) move to schedule files first.
     */
    public static void loadBridgeGateStats() {
        BridgeGateController bc = getInstance();
        // Groups load before any migration, and the map is not reloaded after migrating here.
        bc.loadWfGroupMap();
        // Migration runs only in server mode and only when old-style schedules exist.
        if (bc.isServerMode() && LegacyScheduleMigrator.legacySchedulesExist()) {
            try {
                LegacyScheduleMigrator.migrateLegacySchedules();
            } catch (ScheduleMigrationException e) {
                // A failed migration is logged together with the workflows that were not updated,
                // and startup continues.
                Log.error(BridgeGateController.class, LocalizedText.getLocalizedString("ERR_MIGRATING_SCHEDULES") + " " + e.getWorkflowsNotUpdated(), e);
            }
        }
        Log.info(BridgeGateController.class, "Loaded " + bc.wfGroupMap.size() + " workflow groups, " + getWorkflowCount() + " workflows, "
                + getTemplatewCount() + " templates");
    }

    // ---- database ----

    /** JDBC settings of the engine's database: DRIVER, JDBCURL, USERNAME, PASSWORD and the pool sizes. */
    public Map<String, String> getDBPoolAttributes() {
        // A LinkedHashMap keeps the keys in the order they are put in.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("DRIVER", str("DBDriver", "com.mysql.cj.jdbc.Driver"));
        m.put("JDBCURL", str("DBUrl", "jdbc:mysql://localhost:3306/bridgegate"));
        m.put("USERNAME", str("DBUsername", "bridgegate"));
        m.put("PASSWORD", str("DBPassword", ""));
        m.put("MAXCONN", str("DBMaxConn", "20"));
        m.put("IDLETIME", str("DBIdleTime", "600"));
        m.put("CHECKOUTTIME", str("DBCheckoutTime", "30"));
        m.put("READ_ONLY_MODE", str("DBReadOnlyMode", "false"));
        return m;
    }

    /** JDBC settings of the connect-site tracking database; the engine's own unless DBConnect* is set. */
    public Map<String, String> getDbConnectPoolMap() {
        // Starts from a new engine map, so these overrides do not reach the engine's own settings.
        Map<String, String> m = getDBPoolAttributes();
        // Each DBConnect* key overrides one value; the pool sizes and read-only mode stay the
        // engine's.
        m.put("DRIVER", str("DBConnectDriver", m.get("DRIVER")));
        m.put("JDBCURL", str("DBConnectUrl", m.get("JDBCURL")));
        m.put("USERNAME", str("DBConnectUsername", m.get("USERNAME")));
        m.put("PASSWORD", str("DBConnectPassword", m.get("PASSWORD")));
        return m;
    }

    public String getDbConnectTableName() { return str("DbConnectTableName", "bg_connect_site_tracking"); }
    public boolean getDBOptimize() { return bool("DBOptimize", false); }
    public boolean isCDInstallWithSystemScheds() { return bool("CDInstallWithSystemScheds", false); }
    public HashMap<String, HashMap<String, String>> getDatabaseDrivers() { return group("DatabaseDriver."); }
    public HashMap<String, HashMap<String, String>> getEncryptionMap() { return group("Encryption."); }
    /**
     * Copies the grouped settings into a map of the wider declared type.
     */
    public Map<String, Map<String, String>> getCompressionMap() { return new HashMap<>(group("Compression.")); }
    /** The engine's adapters by type, one of each, made anew on each call so that no caller's changes reach another. */
    public HashMap<String, IAdapter> getAdapterMap() { return AdapterFactory.getAdapterMap(); }

    public HashMap<String, String> getAdapterNameMap() {
        HashMap<String, String> m = new HashMap<>();
        // An adapter without a name is listed under its type key.
        for (Map.Entry<String, IAdapter> e : getAdapterMap().entrySet()) m.put(e.getKey(), e.getValue().getName() != null ? e.getValue().getName() : e.getKey());
        return m;
    }

    /** Settings PREFIX.NAME.ATTR=value as NAME -> (ATTR -> value). */
    private static HashMap<String, HashMap<String, String>> group(String prefix) {
        HashMap<String, HashMap<String, String>> m = new HashMap<>();
        for (String k : settings.stringPropertyNames()) {
            // Keys without the prefix are skipped.
            if (!k.startsWith(prefix)) continue;
            String rest = k.substring(prefix.length());
            int dot = rest.indexOf('.');
            // "Encryption.P.KeyFile=k" gives P -> (KeyFile -> k). Only the first dot splits, so
            // ATTR may contain dots; a key with no dot after the prefix, or one where that dot
            // comes first, is skipped.
            if (dot > 0) m.computeIfAbsent(rest.substring(0, dot), x -> new HashMap<>()).put(rest.substring(dot + 1), settings.getProperty(k));
        }
        return m;
    }

    public String getQuartzProperties() { return str("QuartzProperties", ""); }
    public int getQuartzThreads() { return num("QuartzThreads", 10); }
    public int getScheduleMaxThreads() { return num("ScheduleMaxThreads", 20); }
    public long getSchedulerSleepTime() { return lng("SchedulerSleepTime", 60000L); }
    /**
     * Rereads every setting, not only the scheduler's.
     */
    public void refreshScheduler() { loadSettings(); }

    public String getDBHistoryPeriod() { return dbHistoryPeriod; }
    /**
     * The setters change only the copy in memory; the next loadSettings overwrites them from the
     * file.
     */
    public void setDBHistoryPeriod(String v) { dbHistoryPeriod = v; }
    public String getDBHistoryRunTime() { return dbHistoryRunTime; }
    public String getDBHistoryZipPwd() { return dbHistoryZipPwd; }
    public String getDataHistoryRunTime() { return dataHistoryRunTime; }
    public String getDataHistoryZipPwd() { return dataHistoryZipPwd; }
    public void setDataHistoryZipPwd(String v) { dataHistoryZipPwd = v; }
    public String getDataRetentionPeriod() { return dataRetentionPeriod; }
    public void setDataRetentionPeriod(String v) { dataRetentionPeriod = v; }
    public String getDBTransactionRetentionPeriod() { return dbTransactionRetentionPeriod; }
    public void setDbTransactionRetentionPeriod(String v) { dbTransactionRetentionPeriod = v; }
    public String getDbActiveRetentionPeriod() { return dbActiveRetentionPeriod; }
    public void setDbActiveRetentionPeriod(String v) { dbActiveRetentionPeriod = v; }
    public String getDbHistoricallRetentionPeriod() { return dbHistoricalRetentionPeriod; }
    public void setDbHistoricallRetentionPeriod(String v) { dbHistoricalRetentionPeriod = v; }
    public String getDBCloudRetentionPeriod() { return str("DBCloudRetentionPeriod", "30"); }
    public String getDBConnectRetentionPeriod() { return str("DBConnectRetentionPeriod", "30"); }
    public String getDBDataDepotRetentionPeriod() { return str("DBDataDepotRetentionPeriod", "30"); }

    // ---- adapters and services ----

    public int getInMemMaxSize() { return num("InMemMaxSize", 1048576); }
    public int getMaxXMLErrorMessage() { return num("MaxXMLErrorMessage", 1000); }
    public int getReadBufferSize() { return num("ReadBufferSize", 8192); }
    public int getReadBufferTimeout() { return num("ReadBufferTimeout", 1000); }
    /**
     * Defaults are 2097152 bytes for the post limit and 8192 bytes for the read buffer.
     */
    public int getMaxPostSize() { return num("MaxPostSize", 2097152); }
    public int getMaxQOSThreads() { return num("MaxQOSThreads", 10); }
    public long getQueueMgrPingRate() { return lng("QueueMgrPingRate", 5000L); }
    public boolean isQueueMgrActive() { return bool("QueueMgrActive", false); }
    public boolean isFinalNameInTempFileName() { return bool("FinalNameInTempFileName", false); }
    public boolean isStringsCached() { return bool("StringsCached", false); }
    /**
     * Returns the text itself, default "FALSE", not a boolean.
     */
    public String isSynchronizeActive() { return str("SynchronizeActive", "FALSE"); }
    public boolean isShowPortalErrors() { return bool("ShowPortalErrors", false); }
    public boolean logCloudFTPActivity() { return bool("LogCloudFTPActivity", false); }
    /**
     * Defaults to the serverUrl field read at load.
     */
    public String getPasswordAssistLinkURL() { return str("PasswordAssistLinkURL", serverUrl); }
    public String getBAMConnMonClearDays() { return str("BAMConnMonClearDays", ""); }
    public String getBAMConnMonClearTime() { return str("BAMConnMonClearTime", ""); }
    public int getFtpTimeout() { return num("FtpTimeout", 60000); }
    public int getFtpSSLTimeout() { return num("FtpSSLTimeout", 60000); }
    public int getFtpSSHMaxConnections() { return num("FtpSSHMaxConnections", 100); }
    public int getFtpSSHMaxConnectionsPerUser() { return num("FtpSSHMaxConnectionsPerUser", 10); }
    public boolean isUseMSMQPool() { return bool("UseMSMQPool", false); }
    public int getMinMSMQPoolSize() { return num("MinMSMQPoolSize", 1); }
    public int getMaxMSMQPoolSize() { return num("MaxMSMQPoolSize", 10); }
    public long getMaxMSMQPooledConnectionAge() { return lng("MaxMSMQPooledConnectionAge", 3600000L); }
    public long getMaxMSMQIdleAge() { return lng("MaxMSMQIdleAge", 600000L); }
    public long getMSMQConnectionTestInterval() { return lng("MSMQConnectionTestInterval", 60000L); }
    public long getMsmqSendTimeout() { return lng("MsmqSendTimeout", 30000L); }
    public long getMsmqTestConnectionTimeout() { return lng("MsmqTestConnectionTimeout", 30L); }
    /**
     * Returns the field read at load, not the current table value.
     */
    public long getAS2CheckProcessedEventsIOEWait() { return AS2CheckProcessedEventsIOEWait; }
    public boolean isAS2ServerLocal() { return bool("AS2ServerLocal", true); }

    /** AS2 identifiers this server sends from (AS2SenderIds, comma separated). */
    public List<String> getAS2SenderIds() {
        String ids = str("AS2SenderIds", "");
        // Returns a new mutable list on each call; blanks around the commas are dropped.
        return ids.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split("\\s*,\\s*")));
    }

    /** The account's AS2 identifiers (AS2SenderIds.ACCOUNT), else the server's. */
    public List<String> getAS2SenderIds(String account) {
        // The account in the key is lower-cased, so the setting must be written AS2SenderIds.acct.
        // An unset or empty value falls back to the server list.
        String ids = account == null ? null : str("AS2SenderIds." + account.toLowerCase(), null);
        return ids == null || ids.isEmpty() ? getAS2SenderIds() : new ArrayList<>(Arrays.asList(ids.split("\\s*,\\s*")));
    }

    /** AS2 identifier -> certificate alias (settings AS2Id.ID=alias). */
    public Map<String, String> getAS2BridgeGateAS2IdMap() {
        Map<String, String> m = new HashMap<>();
        // The substring drops the "AS2Id." prefix, leaving the identifier.
        for (String k : settings.stringPropertyNames()) if (k.startsWith("AS2Id.")) m.put(k.substring(6), settings.getProperty(k));
        return m;
    }

    // ---- key store ----

    public File getKeystore() { return new File(str("Keystore", new File(getRootDir(), "conf" + File.separator + "bridgegate.keystore").getPath())); }
    public String getKeystorePassword() { return str("KeystorePassword", ""); }

    private KeyStore loadKeyStore(File file, String password) throws Exception {
        // Uses the JVM's default key store type. The file is read again on each call and nothing
        // is cached.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    /** True when the server key store holds the alias. */
    public boolean hasKeystoreAlias(String alias) {
        // Any failure, including a missing file or a wrong password, counts as false.
        try { return loadKeyStore(getKeystore(), getKeystorePassword()).containsAlias(alias); } catch (Exception e) { return false; }
    }

    /** True when the server key store holds a private key under the alias. */
    public boolean hasKeyAlias(String alias) {
        // isKeyEntry is true only for entries that hold a key, not for trusted certificates.
        try { return loadKeyStore(getKeystore(), getKeystorePassword()).isKeyEntry(alias); } catch (Exception e) { return false; }
    }

    /** Aliases of the X.509 (AS2) key store. */
    public static List<String> getX509Aliases() {
        BridgeGateController bc = getInstance();
        // The X.509 store path and password come from the fields read at load. On failure the
        // caller gets an empty list and a warning is logged.
        try { return Collections.list(bc.loadKeyStore(new File(bc.X509PathToKeyStore), bc.X509KeyStorePass).aliases()); } catch (Exception e) {
            Log.warn(BridgeGateController.class, "Unable to read " + bc.X509PathToKeyStore + ": " + e.getMessage());
            return new ArrayList<>();
        }
    }

    // ---- command line proxy ----

    public boolean isCommandLineProxyEnabled() { return bool("CommandLineProxyEnabled", false); }
    /**
     * Parsed at load; setCommandLineProxyPort overrides it until the next load.
     */
    public Integer getCommandLineProxyPort() { return commandLineProxyPort; }
    public void setCommandLineProxyPort(Integer port) { commandLineProxyPort = port; }
    public boolean isCommandLineProxyDebug() { return bool("CommandLineProxyDebug", false); }
    public boolean isCommandLineProxyDebugSuspend() { return bool("CommandLineProxyDebugSuspend", false); }
    public String getCommandLineProxyDebugPort() { return str("CommandLineProxyDebugPort", null); }
}
