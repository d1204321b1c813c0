package com.norsalor.bridgegate.db;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.compressor.ZipCompressor;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.util.SoftHashMap;
import com.norsalor.oam.BackUpStatus;
import com.norsalor.oam.TransBackupHistory;
import com.norsalor.util.Timer;
import com.norsalor.util.log.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.mysql.cj.jdbc.exceptions.MySQLTransactionRollbackException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.TransactionStats;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.bam.EventHistory;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.cache.AccountCache;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.clustering.as2.AS2Identifier;
import com.norsalor.bridgegate.clustering.as2.AS2MessageStats;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.connect.ConnectActivity;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.connect.ConnectSiteStats;
import com.norsalor.bridgegate.connect.ConnectSiteTracking;
import com.norsalor.bridgegate.connection.as2.AS2Constants;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.ManagedTransaction;
import com.norsalor.bridgegate.db.managed.ManagedValue;
import com.norsalor.bridgegate.events.AS2ServerEvent;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.LegacySchedule;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleLog;
import com.norsalor.bridgegate.scheduler.ScheduleSort;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.ServiceLog;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.ExecuteWorkflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.GeneralUtil;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import org.apache.commons.lang.SerializationUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.quartz.impl.calendar.HolidayCalendar;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Read-side persistence for transactions, transaction links, service and schedule status history,
 * and dynamic schedules. Every method borrows its own pooled connection and releases it in a
 * finally block, except getTransactionsBy, which may be handed one.
 */
public class BridgegatePersister extends DBUtils {
    private static final long serialVersionUID = -4135618128507151935L;
	private Map<String, Integer> wfItemTypeCache = Collections.synchronizedMap(new SoftHashMap<String, Integer>());

    public static class PDCDescription {
        final String accountName;
        String connName;
        final String direction;

        public PDCDescription(String accountName, String connName, String direction) {
            this.accountName = accountName;
            this.connName = connName;
            this.direction = direction;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getConnName() {
            return connName;
        }

        public String getDirection() {
            return direction;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((accountName == null) ? 0 : accountName.hashCode());
            result = prime * result + ((connName == null) ? 0 : connName.hashCode());
            result = prime * result + ((direction == null) ? 0 : direction.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PDCDescription other = (PDCDescription) obj;
            if (accountName == null) {
                if (other.accountName != null)
                    return false;
            } else if (!accountName.equals(other.accountName))
                return false;
            if (connName == null) {
                if (other.connName != null)
                    return false;
            } else if (!connName.equals(other.connName))
                return false;
            if (direction == null) {
                if (other.direction != null)
                    return false;
            } else if (!direction.equals(other.direction))
                return false;
            return true;
        }
    }

    private final LoadingCache<PDCDescription, ImmutableMap<String, String>> dataConnectionCache = CacheBuilder
            .newBuilder().maximumSize(100).build(
                    new CacheLoader<PDCDescription, ImmutableMap<String, String>>() {

                        public ImmutableMap<String, String> load(PDCDescription input) {
                            ImmutableMap<String, String> connection = null;
                            ResultSet rs = null;
                            Connection conn = null;
                            PreparedStatement stmt = null;
                            try {
                                if (input.accountName == null || input.connName == null)
                                    return ImmutableMap.of();

                                conn = DBPool.getConnection();
                                String accountId = AdminPersister.getInstance().getAccountIdForAccountName(
                                        input.accountName);
                                input.connName = URLEncoder.encode(input.connName.trim(), "UTF-8");
                                stmt = conn
                                        .prepareStatement("SELECT AES_DECRYPT(props,'PDC_AES_KEY_PLACEHOLDER') as props,direction FROM bg_data_connection_repository WHERE account_id=? "
                                                + " and RTRIM(name) = ?");
                                stmt.setString(1, accountId);
                                stmt.setString(2, input.connName);
                                rs = stmt.executeQuery();
                                while (connection == null && rs.next()) {
                                    String properties = rs.getString(1);
                                    String thisDirection = rs.getString(2);
                                    if (properties == null || properties.length() <= 0)
                                        continue;
                                    DataConnection dc = new DataConnection(URLDecoder.decode(input.connName, "UTF-8"),
                                            URLDecoder.decode(properties, "UTF-8"));
                                    dc.direction = input.direction;
                                    if (input.direction == null) {
                                        connection = new ImmutableMap.Builder<String, String>().putAll(dc.getProps())
                                                .build();
                                    } else if (thisDirection == null || thisDirection.length() == 0) {
                                        connection = new ImmutableMap.Builder<String, String>().putAll(dc.getProps())
                                                .build();
                                    } else if (input.direction.equals(thisDirection)) {
                                        connection = new ImmutableMap.Builder<String, String>().putAll(dc.getProps())
                                                .build();
                                    }
                                }
                            } catch (Throwable t) {
                                new BridgeGateException("Error in getDataConnectionByAcctName_ConnName", t);
                                t.printStackTrace();
                            } finally {
                                DBUtils.closeDBObjects(rs, stmt, conn);
                            }
                            if (connection == null) {
                                connection = ImmutableMap.of();
                            }
                            return connection;
                        }
                    });

    public void clearDataConnectionCache() {
        dataConnectionCache.invalidateAll();
    }

    public static final String SELECT_CONNECT_SITE = "SELECT BCS.SITE_ID, BCSC.SITE_ID AS socket_site_id, BCFC.SITE_ID AS file_site_id, ORG_NAME, BRANCH_NAME, BCSC.ACCOUNT, BCSC.WFGROUP, BCSC.WORKFLOW, URL, CREATION_DATE, CONNECTION_TYPE, USERNAME, IP_ADDRESS, MAC_ADDRESS, OS_TYPE, TIMEZONE, STATUS, SOCKET_PORT, SOCKET_KEEP_ALIVE, SOCKET_SYNCHRONOUS, EOD_CHAR, TIMEOUT, LAST_ACCESS_TIME, SERVICE_UP_TIME, VERSION, PUBLIC_KEY, FILE_DELIVERY_SCHEDULE_ID, TIME_TO_EXECUTE, ARCHIVE_LOCATION, DOWNLOAD_LOCATION, SOURCE_LOCATION, SOURCE_MASK, ARCHIVE_FLAG, DELETE_FLAG, BCFC.ACCOUNT, BCFC.WFGROUP, BCFC.WORKFLOW FROM BG_CONNECT_SITES as BCS ";

    private static BridgegatePersister bgPersister = null;

    // ==============SQL=============
    private static final String TRANSACTION_SELECT = "TRANS_ID," + "ACCOUNT_ID,"
            + " get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP,"
            + " get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME," + " START_TIME," + "TRANS_TIME,"
            + "HOSTNAME," + "get_status_from_xref(STATUS_XREF) as STATUS," + " STATUS_MSG," + "COMMENTS";

    private static RemoteLogging remoteLogging = null;
    private static final String SCHED_DYNAMIC = "DYNAMIC";

    private BridgegatePersister() throws Exception {
        DBPool.createInstance(BridgeGateController.getInstance().getDBPoolAttributes());
    }

    public static BridgegatePersister getInstance() {
        if (bgPersister == null) {
            try {
                bgPersister = new BridgegatePersister();
                if (BridgeGateController.serverMode != null && BridgeGateController.serverMode.equals("R"))
                    bgPersister.createRemoveLogging();
                bgPersister.initXRefMaps();
            } catch (Exception e) {
                Log.error(BridgegatePersister.class, e.getMessage(), e);
            }
        }
        return bgPersister;
    }

    private void initXRefMaps() {
        if (BridgeGateController.xrefNameMap.size() == 0 && !BridgeGateController.serverMode.equals("C")) {
            try {
                this.initXRefMap(BridgeGateController.xrefNameMap, "bg_xref_name");
                this.initXRefMap(BridgeGateController.xrefAdapterTypeMap, "bg_xref_adapter_type");
                this.initXRefMap(BridgeGateController.xrefStatusMap, "bg_xref_status");
                this.initXRefMap(BridgeGateController.xrefWFItemTypeMap, "bg_xref_wf_item_type");
            } catch (Exception e) {
                Log.error("Error init XRef Maps" + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    void createRemoveLogging() {
        remoteLogging = new RemoteLogging();
        remoteLogging.start();
    }

    public boolean doesAccountExist(String account) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBPool.getConnection();
            StringBuilder sql = new StringBuilder("SELECT count(*) AS COUNT FROM bg_accounts WHERE ACCOUNT_NAME =")
                    .append(quote(account));
            Log.debug(getClass(), sql);

            stmt = conn.prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            rs.next();
            int count = rs.getInt("COUNT");
            return (count > 0);
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
    }

    public Map<String, Integer> getxRefDetails() throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Map<String, Integer> xfDetais = new HashMap<String, Integer>();
            conn = DBPool.getConnection();
            StringBuilder sql = new StringBuilder("select ID, NAME from bg_xref_name");
            Log.debug(getClass(), sql);

            stmt = conn.prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            while (rs.next())
                xfDetais.put(rs.getString("NAME").trim().toLowerCase(), rs.getInt("ID"));
            return xfDetais;
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
    }

    public void initXRefMap(Map<String, String> xrefNameMap, String table) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            new HashMap<String, Integer>();
            conn = DBPool.getConnection();
            StringBuilder sql = new StringBuilder("select * from " + table);
            Log.debug(getClass(), sql);

            stmt = conn.prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            xrefNameMap.clear();
            while (rs.next()) {
                xrefNameMap.put(rs.getString(2), rs.getString(1));
            }
        } catch (Exception e) {
            if (!e.getMessage().contains("doesn't exist")) {
                Log.error(getClass(), "Error loading xref table " + table);
                Log.exception(getClass(), e);
            }
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
    }

    public String getXRefID(String key, String table) {
        if (key == null || table == null)
            return null;
        Connection conn = null;
        CallableStatement stmt = null;
        try {
            conn = DBPool.getConnection();
            stmt = conn.prepareCall("{?= call " + table + "(?)}");
            stmt.registerOutParameter(1, java.sql.Types.INTEGER);
            stmt.setString(2, key);
            stmt.execute();
            int count = stmt.getInt(1);
            return "" + count;
        } catch (Exception e) {
            Log.error(getClass(), "Error getting xref id {?= call " + table + "(" + key + ")} ");
            Log.exception(getClass(), e);
            return null;
        } finally {
            closeDBObjects(null, stmt, conn);
        }

    }

    public Map<String, Integer> getWorkFlowGroups() throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Map<String, Integer> wfGroups = new HashMap<String, Integer>();
            conn = DBPool.getConnection();
            StringBuilder sql = new StringBuilder("select ID, GROUP_NAME from bg_xref_wf_group");
            Log.debug(getClass(), sql);

            stmt = conn.prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            while (rs.next())
                wfGroups.put(rs.getString("GROUP_NAME").trim().toLowerCase(), rs.getInt("ID"));
            return wfGroups;
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
    }

    public int getWorkFlowGroupId(String wfName) throws Exception {
        Connection conn = null;
        CallableStatement stmt = null;
        try {
            conn = DBPool.getConnection();
            stmt = conn.prepareCall("{?= call get_xref_wf_group(?)}");
            stmt.registerOutParameter(1, java.sql.Types.INTEGER);
            stmt.setString(2, wfName.trim());
            stmt.execute();
            int count = stmt.getInt(1);
            return count;
        } finally {
            closeDBObjects(null, stmt, conn);
        }
    }

    private static final String SYSTEM_STATS_DUMMY_TRANSACTION = "-1";

    private static String systemStatsDataDepotId = null;
    private static HashMap<String, String> systemStatsFieldMap = null;

    public TransBackupHistory getBackupHistoryByFileName(String fileName) throws BridgeGateException {
        TransBackupHistory history = new TransBackupHistory();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBPool.getConnection();
            if (fileName.length() == 0)
                return null;
            fileName = FilenameUtils.removeExtension(fileName);
            stmt = conn.prepareStatement("SELECT * FROM " + "bg_backup_history " + "WHERE file_name="
                    + this.quote(fileName + ".zip") + " or file_name=" + this.quote(fileName + ".sql"));

            rs = stmt.executeQuery();
            while (rs.next()) {
                history.setId(rs.getLong("id"));
                boolean purged = rs.getInt("PURGE_DATA") == 1;
                history.setDataPurged(purged);
                history.setStatus(rs.getString("STATUS"));
                history.setRestoredBy(String.valueOf(rs.getInt("RESTORED_BY")));
                boolean showData = rs.getInt("SHOW_DATA") == 1;
                history.setShowData(showData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
        return history;
    }

    public void updateBackupHistoryByFileName(String fileName, String status, String restoredBy) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DBPool.getConnection();
            if (StringUtils.isBlank(fileName))
                return;
            StringBuilder builder = new StringBuilder("update bg_backup_history set status = ").append("concat(status,")
                    .append("?").append(")");

            boolean hasRestoredBy = StringUtils.isNotBlank(restoredBy);
            if (hasRestoredBy) {
                builder.append(", restored_by = ?");
            }

            builder.append(" WHERE file_name=?");

            stmt = conn.prepareStatement(builder.toString());
            int index = 1;
            stmt.setString(index++, "$" + status);
            if (hasRestoredBy) {
                stmt.setString(index++, restoredBy);
            }
            stmt.setString(index, fileName);
            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDBObjects(null, stmt, conn);
        }
    }

    public void updateBackupHistoryByIds(String[] ids, String status, String restoredBy) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DBPool.getConnection();
            if (null == ids || ids.length == 0)
                return;
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(ids));
            list.removeAll(Arrays.asList("", null));
            StringBuilder builder = new StringBuilder("update bg_backup_history set status = ").append("concat(status,")
                    .append("?").append(")");

            boolean hasRestoredBy = StringUtils.isNotBlank(restoredBy);
            if (hasRestoredBy) {
                builder.append(", restored_by = ?");
            }

            builder.append(", show_data = 1 ");

            builder.append(" WHERE ID IN (");
            for (int i = 0; i < list.size(); i++) {
                builder.append(i == 0 ? "?" : ",?");
            }
            builder.append(" )");

            stmt = conn.prepareStatement(builder.toString());
            int index = 1;
            stmt.setString(index++, "$" + status);
            if (hasRestoredBy) {
                stmt.setString(index++, restoredBy);
            }
            for (String id : list) {
                stmt.setString(index++, id);
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDBObjects(null, stmt, conn);
        }
    }

    public void updateBackupHistoryShowData(boolean showData) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DBPool.getConnection();
            StringBuilder builder = new StringBuilder("update bg_backup_history set SHOW_DATA = ")
                    .append(showData ? 1 : 0);
            stmt = conn.prepareStatement(builder.toString());
            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDBObjects(null, stmt, conn);
        }
    }

    public void updateHistoryByFileNames(List<String> fileNames, String status) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DBPool.getConnection();
            if (CollectionUtils.isEmpty(fileNames))
                return;
            StringBuilder builder = new StringBuilder("update bg_backup_history set status = ").append("concat(status,")
                    .append(quote("$" + status)).append(")");

            builder.append("WHERE file_name IN (").append(new DBUtils().flatten(new ArrayList<String>(fileNames), true))
                    .append(" )");

            stmt = conn.prepareStatement(builder.toString());
            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDBObjects(null, stmt, conn);
        }
    }

    public String fldDelim = "";
    public String recDelim = "";
    public String grpDelim = "";

    private final SchemaMigratorUtil schemaMigratorUtil = new SchemaMigratorUtil(this);
    private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat as2MessageDateTimeFormatter = new SimpleDateFormat(
            "EEE, dd MMM yyyy hh:mm:ss zzz");

    private static final SimpleDateFormat as2DateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void importSQL(Connection conn, InputStream in) throws SQLException {
        Scanner s = new Scanner(in);
        s.useDelimiter("(;(\r)?\n)|(--\n)");
        Statement st = null;
        try {
            st = conn.createStatement();
            while (s.hasNext()) {
                String line = s.next();
                // unwrap MySQL conditional comments such as "/*!40101 ... */"
                if (line.startsWith("/*!") && line.endsWith("*/")) {
                    int i = line.indexOf(' ');
                    line = line.substring(i + 1, line.length() - " */".length());
                }

                if (line.trim().length() > 0) {
                    st.execute(line);
                }
            }
        } finally {
            closeDBObjects(null, st, null);
        }
        if (s != null)
            s.close();
    }

    public boolean executeBackupScript(String fileName) throws Exception {
        Log.debug(getClass(), " executeBackupScript() started for file : " + fileName);

        Timer timer = new Timer();
        timer.start();

        boolean executed = false;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String extracted = null;
        String directoryPath = null;
        try {
            conn = DBPool.getConnection();
            if (fileName.toLowerCase().endsWith(".zip")) {

                String zipPwd = getZipPasswordForSchdule("Database Backup Transaction Tables");
                ZipCompressor zipCompressor = new ZipCompressor();

                String[] fileList = zipCompressor.extractZipFile(FilenameUtils.removeExtension(fileName),
                        FilenameUtils.removeExtension(fileName), fileName, null, null, zipPwd);
                extracted = fileList[0];

                if (!new File(extracted).exists()) {
                    extracted = new File(fileName).getParent() + File.separator
                            + FilenameUtils.removeExtension(new File(fileName).getName()) + File.separator + extracted;
                }
                importSQL(conn, new FileInputStream(new File(extracted)));
                Log.debug(getClass(), "Executed successfully zip file" + extracted);
                directoryPath = new File(fileName).getParent() + File.separator
                        + FilenameUtils.removeExtension(new File(fileName).getName());
            } else {
                importSQL(conn, new FileInputStream(new File(fileName)));
            }

            Log.debug(getClass(), "Executed successfully " + fileName);
            executed = true;
            SimpleDateFormat statusFormatter = new SimpleDateFormat("yyMMdd HH:mm:ss");
            String status = statusFormatter.format(new Date()) + " - " + BackUpStatus.RESTORE_SUCCESSFUL.getStatus();
            StringBuilder query = new StringBuilder("UPDATE bg_backup_history SET ");
            query.append(" PURGE_DATA=0, ");
            query.append(" PURGE_DATE=").append(ManagedValueFactory.dateVal(new Date()).toString());
            query.append(", STATUS=").append("concat(status,").append(quote("$" + status)).append(")");
            query.append(" where FILE_NAME = ").append(quote(new File(fileName).getName()));
            stmt = conn.prepareStatement(query.toString());
            unlockTables();
            stmt.executeUpdate();

        } catch (Exception e) {
            Log.debug(getClass(), " executeBackupScript() Error:" + e);
            SimpleDateFormat statusFormatter = new SimpleDateFormat("yyMMdd HH:mm:ss");
            String status = statusFormatter.format(new Date()) + " - " + BackUpStatus.ERROR.getStatus() + ":"
                    + e.getMessage();
            unlockTables();
            updateBackupHistoryByFileName(new File(fileName).getName(), status, null);
            throw e;
        } finally {
            closeDBObjects(rs, stmt, conn);
            try {
                if (null != directoryPath && new File(directoryPath).exists())
                    FileUtils.deleteDirectory(new File(directoryPath));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        timer.stop();
        Log.debug(getClass(),
                " executeBackupScript()  : executed successfully: " + executed + " Query Execution Time: "
                        + timer.getTime() + " seconds.");
        return executed;

    }

    public void unlockTables() throws Exception {
        Log.debug(getClass(), " unlockTables() ");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBPool.getConnection();
            StringBuilder query = new StringBuilder("UNLOCK TABLES");
            stmt = conn.prepareStatement(query.toString());
            stmt.executeUpdate();
        } catch (Exception e) {
            Log.debug(getClass(), " unlockTables() Error:" + e);
            throw e;
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
    }

    public void lockTables() throws Exception {
        Log.debug(getClass(), " lockTables() ");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBPool.getConnection();
            StringBuilder query = new StringBuilder("LOCK TABLES");
            stmt = conn.prepareStatement(query.toString());
            stmt.executeUpdate();
        } catch (Exception e) {
            Log.debug(getClass(), " lockTables() Error:" + e);
            throw e;
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
    }

    public String getZipPasswordForSchdule(String schduleName) throws Exception
    {
        for (Schedule sched : getSystemSchedules()) {
            if (sched != null && schduleName.equals(sched.getName())) {
                if (sched.getZipPassword() != null && sched.getZipPassword().isEmpty() == false) {
                   return  sched.getZipPassword();
                }
            }
        }

        return null;
    }
    
    public void addEntryinControlTable(String fileDateStr1, File testFile) throws Exception
    {
        BridgegatePersister bgPersister = BridgegatePersister.getInstance();
        
        List<Object> trasactionsInfo = bgPersister.getTransactionsByIdDate(fileDateStr1);
        
        if (trasactionsInfo != null) {
            int totalTransInQuery = (int) trasactionsInfo.get(0);
            if (totalTransInQuery > 0) { // at least one transaction exists for that date
                List<Transaction> transList = (ArrayList<Transaction>) trasactionsInfo.get(1);
                TransBackupHistory history = new TransBackupHistory();
                history.setTotalTransactions(totalTransInQuery);
                
                String firstTrans = transList.get(0).getTransactionId();
                String endTrans = transList.get(transList.size() - 1).getTransactionId();
                Path filePath = testFile.toPath();
                Files.readAttributes(filePath, BasicFileAttributes.class);
                // setting the attributes
                history.setFileName(testFile.getName());
                history.setTransIdStart(firstTrans);
                history.setTransIdEnd(endTrans);
                
                SimpleDateFormat transactionDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                Date tDay = transactionDateFormatter.parse(fileDateStr1);
                
                history.setTransactionDate(tDay);
                history.setDataPurged(false);
                // setting the transactionDay (the day of month of the transaction date)
                SimpleDateFormat formatNowDay = new SimpleDateFormat("dd");
                history.setTransactionDay(Integer.parseInt(formatNowDay.format(tDay)));
                // status is prefixed with the current date and time
                SimpleDateFormat statusFormatter = new SimpleDateFormat("yyMMdd HH:mm:ss");
                String status = statusFormatter.format(new Date()) + " - " + BackUpStatus.ACTIVE_TRANSACTION_BACKUP.getStatus();
                history.setStatus(status);
                history.setShowData(true);

                AdminPersister ap = AdminPersister.getInstance();
                ap.createBackupHistory(history);
            }
        }
    }
    
    public List<TransBackupHistory> getBackupHistoryByIds(String ids[]) throws BridgeGateException
    {
          List<TransBackupHistory> historyList = new ArrayList<TransBackupHistory>();
          Connection conn = null;
          PreparedStatement stmt = null;
          ResultSet rs = null;
          try
          {
              conn = DBPool.getConnection();

              final ArrayList<String> list = new ArrayList<String>(Arrays.asList(ids));
                // removes empty and null values from list if there are any
                list.removeAll(Arrays.asList("", null));
              
                StringBuilder queryCheck = new StringBuilder("SELECT ")
                    .append(" * FROM bg_backup_history WHERE ID IN (")
                            .append(new DBUtils().flatten(list, false)).append(" )");

              stmt = conn.prepareStatement(queryCheck.toString());
              rs = stmt.executeQuery();
              while (rs.next())
              {
                  TransBackupHistory history = new TransBackupHistory();
                  history.setId(rs.getLong("ID"));
                  boolean purged = (rs.getInt("PURGE_DATA") ==1)? true:false; 
                  history.setDataPurged(purged);
                  history.setStatus(rs.getString("STATUS"));
                  history.setFileName(rs.getString("FILE_NAME"));
                  historyList.add(history);
              }


          } catch (Exception e)
          {
              e.printStackTrace();
              return historyList;
          } finally
          {
                  closeDBObjects(rs, stmt, conn);
          }

          return historyList;
    }
    
    public String getOldestBgTrans() throws BridgeGateException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String bgTimeStamp = null;
        try
        {
            conn = DBPool.getConnection();
            StringBuilder queryCheck = new StringBuilder("SELECT BG_TIMESTAMP FROM bg_transaction ORDER BY BG_TIMESTAMP LIMIT 1");
            stmt = conn.prepareStatement(queryCheck.toString());
            rs = stmt.executeQuery();
            while (rs.next())
            {
                bgTimeStamp = rs.getString("BG_TIMESTAMP");
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            return bgTimeStamp;

        } finally
        {
            closeDBObjects(rs, stmt, conn);
        }

        return bgTimeStamp;
    }
    
    public int getWorkFlowXrefId(String wfName) throws Exception
    {
    	Connection conn = null;
    	CallableStatement stmt = null;
    	try{
    	conn = DBPool.getConnection();
    	stmt = conn.prepareCall("{? = call get_xref_name(?)}");
    	stmt.registerOutParameter(1, java.sql.Types.INTEGER);
    	 stmt.setString(2, wfName.trim());
    	stmt.execute();
    	int count = stmt.getInt(1);
     	
    	return count;
    	}finally{
    		closeDBObjects(null, stmt, conn);
    	}
    	
    }
    
    public int getWFItemTypeXrefId(String wfItemType) throws Exception
	{
		Connection conn = null;
		CallableStatement stmt = null;
		try
		{
			conn = DBPool.getConnection();
			stmt = conn.prepareCall("{? = call get_xref_wf_item_type(?)}");
			stmt.registerOutParameter(1, java.sql.Types.INTEGER);
			stmt.setString(2, wfItemType.trim());
			stmt.execute();
			int count = stmt.getInt(1);

			return count;
		} finally
		{
			closeDBObjects(null, stmt, conn);
		}
	}

    
    public Integer getWFItemTypeId(String wfItemType)
	{
		Integer wfItemTypeID = wfItemTypeCache.get(wfItemType.toLowerCase());
		if (wfItemTypeID == null)
		{
			try
			{
				wfItemTypeID = getWFItemTypeXrefId(wfItemType);
				if (wfItemTypeID != null)
				{
					synchronized (wfItemTypeCache)
					{
						wfItemTypeCache.put(wfItemType.toLowerCase(), wfItemTypeID);
					}
				}
			} catch (Exception ex)
			{
				Log.debug(getClass(), " getWFItemTypId() error: ", ex);
			}
		}
		return wfItemTypeID;
	}

    public boolean doesCommGroupExist(String comGroup)throws Exception
    {
    Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try{
        conn = DBPool.getConnection();
        StringBuilder sql = new StringBuilder("SELECT count(*) AS COUNT FROM bg_portal_permissions ");
        sql.append("WHERE perm_type='COMMUNICATION_GROUP' AND value=?");
        Log.debug(getClass(),sql);
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, comGroup);
        rs =  stmt.executeQuery();
        rs.next();
        int count=rs.getInt("COUNT");
      return  (count>0);
    }
    finally{
      closeDBObjects(rs,stmt,conn);
    }
    }
    public boolean doesUserNameExist(String name)throws Exception
    {
        Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try{
        conn = DBPool.getConnection();
        StringBuilder sql = new StringBuilder("SELECT id FROM bg_portal_user WHERE username=?");
        Log.debug(getClass(),sql);
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, name);
        rs =  stmt.executeQuery();
        return  rs.next();
    }
    finally{
      closeDBObjects(rs,stmt,conn);
    }
    }
		public Transaction getTransactionById(String txId,String account,String wfGroup,boolean includeWorkflow) throws Exception
		{
			Log.debug(getClass(), " getTransactionById() started.");
			Timer timer = new Timer();
			timer.start();

			Transaction trans=null;

			StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");
			queryCheck.append(" FROM bg_transaction WHERE TRANS_ID=?");
			
			if (wfGroup != null && wfGroup.length() > 0)
				queryCheck.append(" AND WORKFLOW_GROUP_XREF = ").append(
					BridgeGateController.getWFGroupIdByName(account, wfGroup));
			else
			{
				queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
			}

			if (account != null && account.length() > 0 && !account.equalsIgnoreCase("ALL"))
				queryCheck.append(" AND ACCOUNT_ID = ").append(
					AdminPersister.getAccountIdByName(account));
			else
			{
				queryCheck.append(" AND ACCOUNT_ID IS NOT NULL");
			}

			Connection conn = DBPool.getConnection();
			PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());

			ResultSet result = null;
			try
			{
					stmt.setString(1, txId);
					Log.debug(getClass(), queryCheck);
					result = stmt.executeQuery();
					trans = fillInTransaction(result, includeWorkflow);
			} finally
			{
				closeDBObjects(result, stmt, conn);
			}

			timer.stop();
			Log.debug(getClass(), " getTransactionById() Query Execution Time: "
				+ timer.getTime() + " seconds.");

			return trans;
		}
		
		public List<Object> getTransactionsByIdWithSubWorkflows(String txId, String account,String wfGroup,boolean includeWorkflow) 
			throws Exception
		{
			Log.debug(getClass(), " getTransactionByIdRange() started.");
			Timer timer = new Timer();
			timer.start();

			List<Object> transactionsInfo = new ArrayList<Object>(1);
			
			List<String> transIdList = new ArrayList<String>(1);
			if (txId != null){
			transIdList.add(txId);
			transIdList = getAllSubTransactionLinksByRootId(txId, transIdList);
			}

			if (transIdList != null && ! transIdList.isEmpty()){
			StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");
			queryCheck.append(" FROM bg_transaction WHERE TRANS_ID IN (");
			for (int i = 0; i < transIdList.size(); i++)
				queryCheck.append(i == 0 ? "?" : ",?");
			queryCheck.append(" )");
			
			if (wfGroup != null && wfGroup.length() > 0)
				queryCheck.append(" AND WORKFLOW_GROUP_XREF = ").append(
					BridgeGateController.getWFGroupIdByName(account, wfGroup));
			else
			{
				queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
			}

			if (account != null && account.length() > 0 && !account.equalsIgnoreCase("ALL"))
				queryCheck.append(" AND ACCOUNT_ID = ").append(
					AdminPersister.getAccountIdByName(account));
			else
			{
				queryCheck.append(" AND ACCOUNT_ID IS NOT NULL");
			}

			Connection conn = DBPool.getConnection();
			PreparedStatement stmt = null;

			ResultSet result = null;
			try
			{

					stmt = conn.prepareStatement(queryCheck.toString());
					for (int i = 0; i < transIdList.size(); i++)
						stmt.setString(i + 1, transIdList.get(i));
					Log.debug(getClass(), queryCheck);
					result = stmt.executeQuery();
					
					transactionsInfo.add(fillInTransactions(result, includeWorkflow));					
					transactionsInfo.add(0,transactionsInfo.size());
			} finally
			{
				closeDBObjects(result, stmt, conn);
			}
			}
			
			timer.stop();
			Log.debug(getClass(), " getTransactionByIdRange() Query Execution Time: "
				+ timer.getTime() + " seconds.");
			return transactionsInfo;
		}
		// recursively adds the ids of all sub-workflow transactions below rootId to transIdList
		private List<String> getAllSubTransactionLinksByRootId(String rootId, List<String> transIdList) throws Exception{
			List<TransactionLink> transLinkList;
			List<String> tempList;
			
			if (rootId != null){
				tempList = new ArrayList<String>(1);
				transLinkList = getTransactionLinksByRoot(rootId);
				for(TransactionLink txnLink:transLinkList){
					if (TransactionLink.SUBWORKFLOW.equals(txnLink.getType()) && !transIdList.contains(txnLink.getTransactionLinkId())){
						tempList.add(txnLink.getTransactionLinkId());
						
					}
				}
				if (! tempList.isEmpty()){
					transIdList.addAll(tempList);
					for(String linkId : tempList){
						List<String> newList = getAllSubTransactionLinksByRootId(linkId, transIdList);
						if(newList != null && ! newList.isEmpty()){
							if (! transIdList.containsAll(newList)){
								for (String newLinkId : newList){
									if(! transIdList.contains(newLinkId)){
										transIdList.add(newLinkId);
									}else{
										break;
										}
								}
							}
						}
					}
				}
			}
			return transIdList;
		}
    public List<Object> getTransactionsByIdRange(String txIdRngFm, String txIdRngTo,String account,String wfGroup,String wfName,boolean includeWorkflow) throws Exception
    {
    	Log.debug(getClass(), " getTransactionByIdRange() started.");
        Timer timer = new Timer();
        timer.start();
        
        // first item: total number of transactions in the query, second item: the transactions
        List<Object> transactionsInfo = new ArrayList<Object>();
		StringBuilder queryCheckCount = new StringBuilder("SELECT ")
				.append("count(*) as COUNT ");
		queryCheckCount.append(" FROM bg_transaction WHERE TRANS_ID BETWEEN ? AND ?");
		
		if (wfGroup != null && wfGroup.length() > 0)
		{
			queryCheckCount.append(" AND WORKFLOW_GROUP_XREF = ").append(BridgeGateController.getWFGroupIdByName(account, wfGroup));
		} else
		{
			queryCheckCount.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
		}

		if (account != null && account.length() > 0 && !account.equalsIgnoreCase("ALL"))
		{
			queryCheckCount.append(" AND ACCOUNT_ID = ").append(AdminPersister.getAccountIdByName(account));
		} else
		{
			queryCheckCount.append(" AND ACCOUNT_ID IS NOT NULL");
		}
		
		if (wfName != null && wfName.length() > 0)
		{
		    queryCheckCount.append(" AND WORKFLOW_NAME_XREF= ").append(WorkFlowPersister.getWFIdByName(account, wfGroup, wfName));
		} else
		{
		    queryCheckCount.append(" AND WORKFLOW_NAME_XREF IS NOT NULL");
		}
		
        
		StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");
		queryCheck.append(" FROM bg_transaction WHERE TRANS_ID BETWEEN ? AND ?");
		
		if (wfGroup != null && wfGroup.length() > 0)
		{
			queryCheck.append(" AND WORKFLOW_GROUP_XREF = ").append(BridgeGateController.getWFGroupIdByName(account, wfGroup));
		} else
		{
			queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
		}

		if (account != null && account.length() > 0 && !account.equalsIgnoreCase("ALL"))
		{
			queryCheck.append(" AND ACCOUNT_ID = ").append(AdminPersister.getAccountIdByName(account));
		} else
		{
			queryCheck.append(" AND ACCOUNT_ID IS NOT NULL");
		}
		
		if (wfName != null && wfName.length() > 0)
		{
		    queryCheck.append(" AND WORKFLOW_NAME_XREF= ").append(WorkFlowPersister.getWFIdByName(account, wfGroup, wfName));
		} else
		{
		    queryCheck.append(" AND WORKFLOW_NAME_XREF IS NOT NULL");
		}

		Connection conn = DBPool.getConnection();
		try
		{
			// This section is for the count purposes
			PreparedStatement stmt = null;
			ResultSet result = null;
			try
			{
				Log.debug(getClass(), queryCheckCount);
				stmt = conn.prepareStatement(queryCheckCount.toString());
				stmt.setString(1, txIdRngFm);
				stmt.setString(2, txIdRngTo);
				result = stmt.executeQuery();
				result.next();
				int count = result.getInt("COUNT");
				transactionsInfo.add(count);
			} finally
			{
				closeDBObjects(result, stmt, null);
			}
		 
			// this section is for bringing back the details
			PreparedStatement stmt1 = null;
			ResultSet result1 = null;
			try
			{
				Log.debug(getClass(), queryCheck);
				stmt1 = conn.prepareStatement(queryCheck.toString());
				stmt1.setString(1, txIdRngFm);
				stmt1.setString(2, txIdRngTo);
				result1 = stmt1.executeQuery();
				transactionsInfo.add(fillInTransactions(result1, includeWorkflow));
			} finally
			{
				closeDBObjects(result1, stmt1, conn);
			}
		} finally
		{
			closeDBObjects(null,null, conn);
		}

		timer.stop();
		Log.debug(getClass(), " getTransactionByIdRange() Query Execution Time: "
			+ timer.getTime() + " seconds.");
		return transactionsInfo;
    }

    public LinkedHashMap<String,String> getBackupTransactionsDetailsByFileName(String fileName) throws Exception
    {
    	LinkedHashMap<String,String> backupDetails = new LinkedHashMap<String,String>();
    	backupDetails.put("MAX_ID", " ");
    	backupDetails.put("MIN_ID", " ");
    	backupDetails.put("TOTAL_TRANS", "0");
    	backupDetails.put("STATUS", " ");

    	
    	StringBuilder backUpQuery = new StringBuilder("SELECT ")
			.append("TRANS_START_ID as MINID, TRANS_END_ID as MAXID, TRANSACTION_COUNT as Count, STATUS");
		backUpQuery.append("  FROM bg_backup_history WHERE ").
		append("FILE_NAME=?");

        Connection conn = DBPool.getConnection();
    	PreparedStatement stmt = null;

        ResultSet result = null;
        try{   
            stmt = conn.prepareStatement(backUpQuery.toString());
            stmt.setString(1, fileName);
            Log.debug(getClass(), backUpQuery);
            result = stmt.executeQuery();
            if(null != result)
            {
            	if(result.next()){
            		backupDetails.put("MAX_ID", result.getString("MAXID"));
                	backupDetails.put("MIN_ID",result.getString("MINID"));
                    backupDetails.put("TOTAL_TRANS",result.getInt("Count")+"");
                    String status = result.getString("STATUS");
                    // several statuses are stored separated by '$'
                    if (status.contains("$"))
                    {
                        String statuses[] = status.split("\\$");
                        int i=0;
                        for(String stat:statuses)
                        {
                            backupDetails.put("STATUS"+i, stat);  
                            i++; 
                        }
                    }
                    else backupDetails.put("STATUS", result.getString("STATUS"));
            	}
            }
        }finally{
            closeDBObjects(result,stmt, conn);
        }
    	
    	
    	return backupDetails;
    }
	    
    public List<Object> getTransactionsByIdDate(String date) throws Exception
    {
    	Log.debug(getClass(), " getTransactionsByIdDate() started.");
        Timer timer = new Timer();
        timer.start();    
        
        // first item: total number of transactions on that date, second item: the transactions
        List<Object> transactionsInfo = new ArrayList<Object>();
        
    	SimpleDateFormat transactionDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date dateObj = transactionDateFormatter.parse(date);
        		
        StringBuilder queryCheckCount = new StringBuilder("SELECT ").append("count(*) as COUNT ");
		queryCheckCount.append(" FROM bg_transaction WHERE ");
		addDate(queryCheckCount, dateObj, true, " BG_TIMESTAMP >= ", " 00:00:00 ");
		addDate(queryCheckCount, dateObj, true, " AND  BG_TIMESTAMP <= ", " 23:59:59 ");
		
        
		StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");   
		queryCheck.append("  FROM bg_transaction WHERE ");
		addDate(queryCheck, dateObj, true, " BG_TIMESTAMP >= ", " 00:00:00 ");
		addDate(queryCheck, dateObj, true, " AND  BG_TIMESTAMP <= ", " 23:59:59 ");
		

		Connection conn = DBPool.getConnection();
		try
		{
			// This section is for the count purposes
			PreparedStatement stmt = null;
			ResultSet result = null;
			try
			{
				Log.debug(getClass(), queryCheckCount);
				stmt = conn.prepareStatement(queryCheckCount.toString());
				result = stmt.executeQuery();
				result.next();
				int count = result.getInt("COUNT");
				transactionsInfo.add(count);
			} finally
			{
				closeDBObjects(result, stmt, null);
			}
		 
			// this section is for bringing back the details
			PreparedStatement stmt1 = null;
			ResultSet result1 = null;
			try
			{
				Log.debug(getClass(), queryCheck);
				stmt1 = conn.prepareStatement(queryCheck.toString());
				result1 = stmt1.executeQuery();
				transactionsInfo.add(fillInTransactions(result1, false));
			} finally
			{
				closeDBObjects(result1, stmt1, conn);
			}
		} finally
		{
			closeDBObjects(null,null, conn);
		}

		timer.stop();
		Log.debug(getClass(), " getTransactionByIdRange() Query Execution Time: "
			+ timer.getTime() + " seconds.");
		return transactionsInfo;
    }

	/**
	 * For these transaction IDs, returns the count and the transactions.
	 * @param ids - array of transaction IDs
	 * @param doFetchAll - whether to include workflow details
	 * @return - a List of two Objects: Integer (count of results) and the
	 *        list of transactions.
	 * @throws Exception
	 */
	public List<Object> getTransactionsByIdList(String[] ids,
			boolean doFetchAll) throws Exception {
		Log.debug(getClass(), " getTransactionByIdRange() started.");
		Timer timer = new Timer();
		timer.start();

		List<Object> transactionsInfo = new ArrayList<Object>();

		// The count query and the row query use the same IN clause, so both need the ids bound in
		// the same order.
		StringBuilder queryCheckCount = new StringBuilder("SELECT ").append(
				"count(*) as COUNT ");
		queryCheckCount.append(" FROM bg_transaction WHERE ").append(
				generateInPlaceholders("TRANS_ID", ids));

		StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");

		queryCheck.append("  FROM bg_transaction WHERE ").append(
				generateInPlaceholders("TRANS_ID", ids));

		Connection conn = DBPool.getConnection();
		try {
			int count = 0;
			Log.debug(getClass(), queryCheckCount);
			PreparedStatement stmt = null;
			ResultSet result = null;
			try {
				stmt = conn.prepareStatement(queryCheckCount.toString());
				bindValues(stmt, ids);

				result = stmt.executeQuery();
				// A count(*) without GROUP BY always returns exactly one row, so next() is not
				// checked here.
				result.next();
				count = result.getInt("COUNT");
			} finally {
				closeDBObjects(result, stmt, null);
			}
			// Element 0 of the result is the Integer count; element 1 is the transaction list.
			transactionsInfo.add(Integer.valueOf(count));

			Log.debug(getClass(), queryCheck);
			PreparedStatement stmt1 = null;
			ResultSet result1 = null;
			try {
				stmt1 = conn.prepareStatement(queryCheck.toString());
				bindValues(stmt1, ids);
				result1 = stmt1.executeQuery();

				transactionsInfo.add(fillInTransactions(result1, doFetchAll));
			} finally {
				closeDBObjects(result1, stmt1, conn);
			}
		} finally {
			closeDBObjects(null, null, conn);
		}

		timer.stop();
		Log.debug(getClass(),
				" getTransactionByIdRange() Query Execution Time: "
						+ timer.getTime() + " seconds.");
		return transactionsInfo;
	}

	/**
	 * Fetches a page of transactions filtered by account(s), workflow group
	 * and host, newest first.
	 * 
	 * @param account
	 * @param wfGroup
	 * @param offset
	 * @param numRecords
	 * @param accnts
	 * @param conn - connection to use; a new one is taken if null
	 * @param includeRules
	 * @param selectedHost
	 * @throws Exception
	 */
	ArrayList<Transaction> getTransactionByWfGroup(String account,
			String wfGroup, int offset, int numRecords, String[] accnts,
			Connection conn, boolean includeRules, String selectedHost)
			throws Exception {
		Log.debug(getClass(), " getTransactionByWfGroup() started.");
		Timer timer = new Timer();
		timer.start();
		ArrayList<Transaction> retList = new ArrayList<Transaction>();
		AdminPersister db = AdminPersister.getInstance();
		Account acc;
		StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");

		queryCheck.append(" FROM bg_transaction");
		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			// The single-account filter takes precedence over accnts. Any value other than empty
			// or "ALL" is looked up by name.
			acc = db.getAccountByName(account);
			queryCheck.append(" WHERE ACCOUNT_ID = ")
					.append(quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			// Names that resolve to no account, or to an account without an id, are left out of
			// the IN list.
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement("ACCOUNT_ID", array);
			queryCheck.append(" WHERE ").append(queryString);
		} else {
			// With neither a single account nor a list, every transaction that has an account
			// matches.
			queryCheck.append(" WHERE ACCOUNT_ID IS NOT NULL");
		}
		boolean byHost = !(selectedHost == null || selectedHost.length() == 0
				|| selectedHost.toUpperCase().equalsIgnoreCase("ALL"));
		if (byHost) {
			// HOSTNAME is the only bound parameter in this query, hence index 1 below. Account ids
			// and the group id are written into the SQL text.
			queryCheck.append(" AND HOSTNAME = ?");
		}

		if (wfGroup != null && wfGroup.length() > 0) {
			queryCheck.append(" AND WORKFLOW_GROUP_XREF = ").append(
					BridgeGateController.getWFGroupIdByName(account, wfGroup));
		} else {
			queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
		}
		// TRANS_ID breaks ties between equal START_TIMEs, so the order is stable and pages from
		// LIMIT do not overlap or skip rows.
		queryCheck.append(" ORDER BY START_TIME DESC, TRANS_ID DESC ");
		// numRecords 0 means no LIMIT (all rows). Otherwise "LIMIT offset,count": offset 20 with
		// 10 records returns rows 21 to 30.
		if (numRecords != 0) {
			queryCheck.append(" LIMIT ").append(offset).append(",")
					.append(numRecords);
		}
		// A caller may pass its own connection; either way it is closed in the finally below.
		if (conn == null) {
			conn = DBPool.getConnection();
		}
		PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());
		ResultSet result = null;
		try {
			Log.debug(getClass(), queryCheck);
			if (byHost) {
				stmt.setString(1, selectedHost);
			}
			result = stmt.executeQuery();

			retList = fillInTransactions(result, includeRules);
		} finally {
			closeDBObjects(result, stmt, conn);

		}
		timer.stop();
		Log.debug(getClass(),
				" getTransactionByWfGroup() Query Execution Time: "
						+ timer.getTime() + " seconds.");
		return retList;
	}

	/**
	 * Returns the total count of matching transactions together with one page
	 * of them.
	 * 
	 * @param account
	 * @param wfGroup
	 * @param offset
	 * @param numRecords
	 * @param accnts
	 * @return a List of two Objects: Integer (count of results) and the list
	 *         of transactions
	 * @throws Exception
	 */
	public List<Object> getTransactionsInfo(String account, String wfGroup,
			int offset, int numRecords, String[] accnts, boolean includeRules,
			String selectedHost) throws Exception {
		Log.debug(getClass(), " getTransactionsInfo() -for group search- started.");
		Timer timer = new Timer();
		timer.start();
		List<Object> transactionsInfo = new ArrayList<Object>();
		AdminPersister db = AdminPersister.getInstance();

		Account acc;
		StringBuffer queryCheck = new StringBuffer();
		queryCheck.append("SELECT ");
		queryCheck.append("count(*) as COUNT ");
		queryCheck.append(" FROM bg_transaction");

		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			acc = db.getAccountByName(account);
			queryCheck.append(" WHERE ACCOUNT_ID = ")
					.append(quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement("ACCOUNT_ID", array);
			queryCheck.append(" WHERE ").append(queryString);
		} else {
			queryCheck.append(" WHERE ACCOUNT_ID IS NOT NULL");
		}

		if (wfGroup != null && wfGroup.length() > 0) {
			queryCheck.append(" AND WORKFLOW_GROUP_XREF = ").append(
					BridgeGateController.getWFGroupIdByName(account, wfGroup));
		} else {
			queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
		}
		boolean byHost = !(selectedHost == null || selectedHost.length() == 0
				|| selectedHost.toUpperCase().equalsIgnoreCase("ALL"));
		if (byHost) {
			// HOSTNAME is again the only placeholder here, so it is bound at index 1.
			queryCheck.append(" AND HOSTNAME = ?");
		}
		Connection conn = DBPool.getConnection();
		PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());
		ResultSet result = null;
		try {
			Log.debug(getClass(), queryCheck);
			if (byHost) {
				stmt.setString(1, selectedHost);
			}
			result = stmt.executeQuery();
			result.next();
			int count = result.getInt("COUNT");
			transactionsInfo.add(Integer.valueOf(count));
			// This reuses the same connection for the page query; getTransactionByWfGroup closes
			// it when done.
			transactionsInfo.add(getTransactionByWfGroup(account, wfGroup,
					offset, numRecords, accnts, conn, includeRules,
					selectedHost));
		} finally {
			closeDBObjects(result, stmt, conn);
		}
		timer.stop();
		Log.debug(getClass(),
				" getTransactionsInfo() -for group search- Query Execution Time: "
						+ timer.getTime() + " seconds.");
		return transactionsInfo;
	}

	/**
	 * Compiles statistics (transaction count, total and max transaction time,
	 * inbound and outbound sizes) for the given account, workflow group and
	 * workflow name within the date range.
	 * 
	 * @param account
	 * @param wfGroup
	 * @param wfName
	 * @param sDate 
	 * @param eDate 
	 * @return
	 * @throws Exception
	 */
	public TransactionStats getTransactionsStatsBy(String account,
			String wfGroup, String wfName, Date sDate, Date eDate) throws Exception {
		return getTransactionsStatsBy(account, null, wfGroup, wfName, sDate, eDate);
	}

	/**
	 * Runs four aggregate queries (count, time, inbound size, outbound size) over the same
	 * account, group, name and date filters, and packs the results into one TransactionStats.
	 */
	public TransactionStats getTransactionsStatsBy(String account,
			String[] accnts, String wfGroup, String wfName, Date sDate, Date eDate) throws Exception {
		Log.debug(getClass(), " getTransactionsStatsBy() started.");

		String accountString = null;
		TransactionStats stats = new TransactionStats(wfGroup);

		AdminPersister db = AdminPersister.getInstance();
		Account acc = null;
		long tm = System.currentTimeMillis();
		Timer timer = new Timer();
		timer.start();

		// Get the count of TRANSACTIONS for the given wf group
		StringBuilder cntQuery = new StringBuilder();
		cntQuery.append("SELECT ").append("count(*) as cnt FROM bg_transaction");

		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			acc = db.getAccountByName(account);
			cntQuery.append(" WHERE ACCOUNT_ID = ")
					.append(quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement("ACCOUNT_ID", array);
			cntQuery.append(" WHERE ").append(queryString);
		} else {
			cntQuery.append(" WHERE ACCOUNT_ID IS NOT NULL");
		}

		if (wfGroup != null && !wfGroup.equals("ALL")
				&& !wfGroup.equals("- All Workflow Groups -")
				&& !wfGroup.equals("")) {
			cntQuery.append(" and WORKFLOW_GROUP_XREF = ").append(
					BridgeGateController.getWFGroupIdByName(account, wfGroup));
		} else {
			cntQuery.append(" and WORKFLOW_GROUP_XREF IS NOT NULL ");
		}

		// An empty or "ALL" wfName adds no workflow name filter to this query.
		if (wfName != null && (wfName.equals("ALL") || wfName.equals(""))) {
			// do nothing
		} else {
			cntQuery.append(" AND WORKFLOW_NAME_XREF= ").append(
					WorkFlowPersister.getWFIdByName(account, wfGroup, wfName));
		}

		// Unqualified columns are fine here because only bg_transaction is queried.
		cntQuery = getStartAndEndDateForQuery(cntQuery, sDate, eDate, true);

		// Get the total and max trans time for all transactions
		StringBuilder timeQuery = new StringBuilder();
		timeQuery.append("SELECT ")
				.append("sum(TRANS_TIME) AS total_trans_time, ");
		timeQuery
				.append("max(TRANS_TIME) as max_trans_time FROM bg_transaction WHERE ");

		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			acc = db.getAccountByName(account);
			timeQuery.append(" bg_transaction.ACCOUNT_ID = ").append(
					quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement(
					"bg_transaction.ACCOUNT_ID", array);
			timeQuery.append(queryString);
		} else {
			timeQuery.append(" bg_transaction.ACCOUNT_ID IS NOT NULL");
		}

		if (wfGroup != null && !wfGroup.equals("ALL")
				&& !wfGroup.equals("- All Workflow Groups -")
				&& !wfGroup.equals("")) {
			timeQuery
					.append(" AND bg_transaction.WORKFLOW_GROUP_XREF = ")
					.append(BridgeGateController.getWFGroupIdByName(account,
							wfGroup));
		} else {
			timeQuery
					.append(" AND bg_transaction.WORKFLOW_GROUP_XREF IS NOT NULL ");
		}

		// The condition runs "ALL".equals first, so a null wfName is never dereferenced.
		if (!"ALL".equals(wfName) && wfName != null && !wfName.equals("")) {
			timeQuery.append(" AND NAME_XREF= ").append(
					WorkFlowPersister.getWFIdByName(account, wfGroup, wfName));
		}
		// The table name is passed because the size queries below join two tables; this keeps
		// START_TIME and DAY_OF_MONTH qualified the same way in every query.
		timeQuery = getStartAndEndDateForQuery(timeQuery, sDate, eDate, true,
				"bg_transaction");

		// Get the total size of all messages for triggered "GET_DATA" workflow
		// items
		// for the given wf groups,
		// These are the inbound messages for a given workflow group
		StringBuilder inSizeQuery = new StringBuilder();
		inSizeQuery.append("SELECT ")
				.append("sum(RECORD_SIZE) AS in_size FROM bg_workflow_item,bg_transaction WHERE ");

		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			acc = db.getAccountByName(account);
			inSizeQuery.append(" bg_transaction.ACCOUNT_ID = ").append(
					quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement(
					"bg_transaction.ACCOUNT_ID", array);
			inSizeQuery.append(queryString);
		} else {
			inSizeQuery.append(" bg_transaction.ACCOUNT_ID IS NOT NULL");
		}

		// This join keeps only workflow items that belong to the filtered transactions.
		inSizeQuery
				.append(" AND bg_transaction.trans_id = bg_workflow_item.trans_id");

		if (!"ALL".equals(wfGroup) && !"- All Workflow Groups -".equals(wfGroup)
				&& wfGroup != null && !wfGroup.equals("")) {
			inSizeQuery
					.append(" AND bg_transaction.WORKFLOW_GROUP_XREF = ")
					.append(BridgeGateController.getWFGroupIdByName(account,
							wfGroup));
		} else {
			inSizeQuery
					.append(" and bg_transaction.WORKFLOW_GROUP_XREF IS NOT NULL ");
		}

		// The item type restricts the sum to GET_DATA items, which are counted as inbound size.
		inSizeQuery.append(" AND WF_ITEM_TYPE_XREF = "
				+ ManagedValueFactory.intVal(BridgeGateController
						.getXRefWFItemType("GET_DATA")));
		if (!"ALL".equals(wfName) && wfName != null && !wfName.equals("")) {
			inSizeQuery
					.append(" AND NAME_XREF= ").append(
							WorkFlowPersister.getWFIdByName(account, wfGroup,
									wfName));
		}
		inSizeQuery = getStartAndEndDateForQuery(inSizeQuery, sDate, eDate,
				true, "bg_transaction");

		// Get the total size of all messages for triggered "SEND_DATA" workflow
		// items
		// for the given wf group,
		// This is the outbound messages for a given workflow group
		StringBuilder outSizeQuery = new StringBuilder();
		outSizeQuery.append("SELECT ")
				.append("sum(RECORD_SIZE) AS out_size FROM bg_workflow_item,bg_transaction WHERE ");

		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			acc = db.getAccountByName(account);
			outSizeQuery.append(" bg_transaction.ACCOUNT_ID = ").append(
					quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement(
					"bg_transaction.ACCOUNT_ID", array);
			outSizeQuery.append(queryString);
		} else {
			outSizeQuery.append(" bg_transaction.ACCOUNT_ID IS NOT NULL");
		}
		outSizeQuery
				.append(" AND bg_transaction.trans_id = bg_workflow_item.trans_id");

		if (!"ALL".equals(wfGroup) && !"- All Workflow Groups -".equals(wfGroup)
				&& wfGroup != null && !wfGroup.equals("")) {
			outSizeQuery
					.append(" AND bg_transaction.WORKFLOW_GROUP_XREF = ")
					.append(BridgeGateController.getWFGroupIdByName(account,
							wfGroup));
		} else {
			outSizeQuery
					.append(" and bg_transaction.WORKFLOW_GROUP_XREF IS NOT NULL ");
		}

		// The item type restricts the sum to send items, which are counted as outbound size.
		outSizeQuery.append(" AND WF_ITEM_TYPE_XREF = "
				+ ManagedValueFactory.intVal(BridgeGateController
						.getXRefWFItemType("IWorkflowItem.SEND_DATA")));
		if (!"ALL".equals(wfName) && wfName != null && !wfName.equals("")) {
			outSizeQuery
					.append(" AND NAME_XREF= ").append(
							WorkFlowPersister.getWFIdByName(account, wfGroup,
									wfName));
		}
		outSizeQuery = getStartAndEndDateForQuery(outSizeQuery, sDate, eDate,
				true, "bg_transaction");

		Connection conn = DBPool.getConnection();
		try {
			long cnt = 0;
			long totalTime = 0;
			long maxTime = 0;
			long inSize = 0;
			long outSize = 0;

			// run the cnt query
			Log.debug(getClass(), cntQuery);
			PreparedStatement stmt = null;
			ResultSet cntResult = null;
			try {
				stmt = conn.prepareStatement(cntQuery.toString());
				cntResult = stmt.executeQuery();
				// If no row comes back, the value stays 0. A NULL sum or max, from no matching
				// rows, is read by getLong as 0 under JDBC.
				if (cntResult.next()) {
					cnt = cntResult.getLong("cnt");
				}
			} finally {
				closeDBObjects(cntResult, stmt, null);
			}

			// run the time query
			Log.debug(getClass(), timeQuery);
			ResultSet timeResult = null;
			try {
				stmt = conn.prepareStatement(timeQuery.toString());
				timeResult = stmt.executeQuery();
				if (timeResult.next()) {
					totalTime = timeResult.getLong("total_trans_time");
					maxTime = timeResult.getLong("max_trans_time");
				}
			} finally {
				closeDBObjects(timeResult, stmt, null);
			}

			// run the inbound file size query
			Log.debug(getClass(), inSizeQuery);
			ResultSet inResult = null;
			try {
				stmt = conn.prepareStatement(inSizeQuery.toString());
				inResult = stmt.executeQuery();
				if (inResult.next()) {
					inSize = inResult.getLong("in_size");
				}
			} finally {
				closeDBObjects(inResult, stmt, null);
			}

			// run the outbound file size query
			Log.debug(getClass(), outSizeQuery);
			ResultSet outResult = null;
			try {
				stmt = conn.prepareStatement(outSizeQuery.toString());
				outResult = stmt.executeQuery();
				if (outResult.next()) {
					outSize = outResult.getLong("out_size");
				}
			} finally {
				closeDBObjects(outResult, stmt, null);
			}

			// The two 0L arguments are values this method does not compute.
			stats.setTransStatusInfo(cnt, 0L, totalTime, 0L, maxTime, inSize,
					outSize);

			timer.stop();
			Log.debug(getClass(), ".................. Stats Query Execution Time: "
					+ timer.getTime() + " seconds.");
		} finally {
			closeDBObjects(null, null, conn);
		}

		// This duration also covers building the queries and the account lookups, not just the
		// database time measured by the timer.
		Log.debug(getClass(), "The getTransactionsStatsBy for " + wfGroup
				+ " took " + (System.currentTimeMillis() - tm));
		return stats;
	}

	/**
	 * Builds "column IN (?,?,...)" with one placeholder per value. For example, three ids give
	 * "TRANS_ID IN (?,?,?)". A null or empty array falls back to generateInStatement. bindValues
	 * must then bind the same array in the same order.
	 */
	private String generateInPlaceholders(String column, String[] values) {
		if (values == null || values.length == 0)
			return generateInStatement(column, values);
		StringBuilder sb = new StringBuilder(column).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(")").toString();
	}

	/**
	 * Binds values to parameters 1..n in array order, matching the placeholders from
	 * generateInPlaceholders. A null array binds nothing.
	 */
	private void bindValues(PreparedStatement stmt, String[] values)
			throws SQLException {
		if (values == null)
			return;
		for (int i = 0; i < values.length; i++) {
			stmt.setString(i + 1, values[i]);
		}
	}

	/**
	 * Passes no table name, so START_TIME and DAY_OF_MONTH stay unqualified; only for queries over
	 * the single bg_transaction table.
	 */
	private StringBuilder getStartAndEndDateForQuery(StringBuilder query, Date sDate, Date eDate, boolean dateOnly){
		return this.getStartAndEndDateForQuery(query, sDate, eDate, dateOnly, null);
	}
	
	/**
	 * Appends the start/end bounds and a DAY_OF_MONTH filter to the query and returns it. A null
	 * query starts a new builder with " AND ". A null date adds no bound for that side. When
	 * tableName is non-empty, the columns are prefixed with "tableName." so they resolve in joined
	 * queries.
	 */
	private StringBuilder getStartAndEndDateForQuery(StringBuilder query, Date sDate, Date eDate, boolean dateOnly, String tableName) {
		if (query == null)
			query = new StringBuilder(" AND ");
		// add the actual date constraints
		query = addDate(
				query,
				sDate,
				dateOnly,
				" AND " + (tableName != null && !tableName.isEmpty() ? tableName + "." : "") + "START_TIME >= ",
				" 00:00:00 ");
		// The end bound is strict ("<"). With dateOnly it is compared against the end date at "
		// 23:59:59".
		query = addDate(
				query,
				eDate,
				dateOnly,
				" AND " + (tableName != null && !tableName.isEmpty() ? tableName + "." : "") + "START_TIME < ",
				" 23:59:59 ");

		// constrain to the days of month covered by the sDate/eDate range
		this.addDaysInMonth(query, sDate, eDate, tableName);

		return query;
	}
	
	/**
	 * Adds "DAY_OF_MONTH IN (...)" listing the day number of every calendar day from sDate to
	 * eDate, both included. For example, a range from the 30th of a 31-day month to the 2nd of the
	 * next gives IN ( 30,31,1,2 ). If either date is null, nothing is added.
	 */
	private void addDaysInMonth(StringBuilder query, Date sDate, Date eDate, String tableName) {
		List<Integer> days = new ArrayList<Integer>();
		if (sDate != null && eDate != null) {
			LocalDate start = new LocalDate(sDate);
			LocalDate end = new LocalDate(eDate);
			// If eDate is before sDate, this is negative and the loop below never runs, so no day
			// filter is added. A range longer than a month repeats day numbers in the list.
			int totalDays = Days.daysBetween(start, end).getDays();

			// "<=" makes the end day part of the list; a same-day range yields one entry.
			for (int i = 0; i <= totalDays; i++) {
				LocalDate d = start.plusDays(i);
				days.add(d.getDayOfMonth());
			}
		}
		if (days.size() > 0) {
			query.append(" AND " + (tableName != null && !tableName.isEmpty() ? tableName + "." : "") + "DAY_OF_MONTH IN ( ");
			query.append(StringUtils.join(days, ","));
			query.append(" )");
			query.append(" ");
		}
	}

	/**
	 * Appends startPart followed by the quoted formatted date, but only when date is non-null.
	 * With dateOnly the value is "yyyy-MM-dd" plus endPart. Otherwise it is "yyyy-MM-dd HH:mm" and
	 * endPart is dropped.
	 */
	private StringBuilder addDate(StringBuilder query, Date date,
			boolean dateOnly, String startPart, String endPart) {
		SimpleDateFormat formatter;
		if (dateOnly)
			formatter = dateFormatter;
		else {
			formatter = dateTimeFormatter;
			endPart = "";
		}
		
		if (date != null) {
			query.append(startPart);
			query.append(quote(formatter.format(date) + endPart));
		}
		return query;
	}
	//-- begin transaction persister
	/**
	 * Get the stats for wf transactions for the system monitor.
	 */
	public TransactionStats getTransactionsStatsForSystem(int daysBack) throws Exception
	{
		TransactionStats stats = new TransactionStats();
		
		java.util.Calendar cEnd=Calendar.getInstance();
		Date startDate = new Date();
		cEnd.add(Calendar.DATE, -1 * daysBack);
		Date endDate = cEnd.getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String bDtStr = formatter.format(startDate) + " 00:00:00";
		String eDtStr = formatter.format(endDate) + " 23:59:59";
		
		long tm = System.currentTimeMillis();
		StringBuilder queryCheck = new StringBuilder("SELECT count(*) as cnt,sum(TRANSLATION_CNT) as total_trans_cnt, ");
		queryCheck.append(" sum( in_rec_size) total_in_size,sum( out_rec_size) total_out_size FROM bg_transaction WHERE ");
		queryCheck.append( "START_TIME BETWEEN ")
		.append( quote(eDtStr))
		.append(" AND ")
		.append( quote(bDtStr) );
		

        Connection conn = DBPool.getConnection();
        PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());
		ResultSet result = null;
		try
		{
			Log.debug(getClass(), queryCheck);
			result = stmt.executeQuery();
			if (result.next())
			{
				stats.setTransStatusInfo( result.getLong("cnt"),result.getLong("total_trans_cnt"),result.getLong("total_in_size"),result.getLong("total_out_size") );
			}
		}
		finally
		{
			closeDBObjects( result, stmt, conn );
		}
		Log.debug(this.getClass(), "The getTransactionsStatsBy for the System Monitor took " +( System.currentTimeMillis() - tm ));
		return stats;
	}
		
	/**
	 * Search transactions by the given criteria.
	 *
	 * @return 		List<Object> holding the total count and the list of matching transactions
	 * @exception	Exception
	 */
	public List<Object> getTransactionsInfo(String accountName, String wfGroupName, String wfName, String [] transactionStatus, Date startDate, Date endDate, int offset, int numRecords,			
															int recSz, boolean useLtRecSz, String inRecord, int elapseTm, boolean useLtElapseTm, String [] accnts,
															String wfDataDepot, String wfDataField, String wfSrchField, String filename, String dataConnection, boolean includeWorkflow,
															boolean skipCountsSql, String ipAddress, String identifier, String identifierType) throws Exception
	{
		Log.debug(getClass()," getTransactionsInfo() -for search by- started.");
		
		Timer timer = new Timer();
		timer.start();
		
		List<Object>	transactionsInfo = new ArrayList<>(); //list of 2 items, total rows and actual rows
		AdminPersister db = AdminPersister.getInstance();	
		StringBuilder queryCheck = new StringBuilder();
         
      //the counts query is only built and run when not skipped.
		if (!skipCountsSql)
		{
			queryCheck.append("SELECT ");
			queryCheck.append("count(*) as COUNT ");
			queryCheck.append(" FROM bg_transaction");
	
			if (accountName != null && accountName.length() >0 && !accountName.equalsIgnoreCase("ALL"))
			{
				Account account = db.getAccountByName(accountName);
				queryCheck.append(" WHERE ACCOUNT_ID = ")
				.append( quote( account.getAccountId()) );
			}
			else
			{
				if (accnts != null)
				{
					List<String> list = new ArrayList<>();
					Account account = null;
					
					//restrict the query to the ids of the given accounts.
					for (String accnt : accnts)
					{
						account = db.getAccountByName(accnt);
						
						if (account != null && account.getAccountId() != null
								&& !account.getAccountId().isEmpty())
						{
							list.add(account.getAccountId());
						}
					}
					
					String [] arr = new String[list.size()];
					arr = list.toArray(arr);
					String queryString = generateInStatement("ACCOUNT_ID", arr);
					queryCheck.append(" WHERE ")
					.append( queryString );
				}
				else
				{
					queryCheck.append(" WHERE ACCOUNT_ID IS NOT NULL");
				}
			}

			if (wfGroupName != null && wfGroupName.length() > 0)
				queryCheck.append(" AND WORKFLOW_GROUP_XREF = ")
							.append(BridgeGateController.getWFGroupIdByName(accountName, wfGroupName));
			else
				queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
				
			//add IP address to sql statement.
			if (ipAddress != null && ipAddress.length() > 0 && !ipAddress.toUpperCase().equalsIgnoreCase("ALL"))
				queryCheck.append(" AND HOSTNAME = ").append( quote(ipAddress) );
				
			if (wfName != null && wfName.length() > 0)
				queryCheck.append(" AND WORKFLOW_NAME_XREF= ")
						.append(WorkFlowPersister.getWFIdByName( accountName, wfGroupName,wfName ));
			else
				queryCheck.append(" AND WORKFLOW_NAME_XREF IS NOT NULL");
		
			queryCheck = getStartAndEndDateForQuery(queryCheck, startDate, endDate, false);
			
			if (transactionStatus != null && transactionStatus.length > 0)
			{
				StringBuilder querySB = new StringBuilder();
				querySB.append("(STATUS_XREF IN(SELECT ID FROM bg_xref_status WHERE ");
				querySB.append( generateInStatement("STATUS", transactionStatus));
				querySB.append("))");
				queryCheck.append(" AND ").append(querySB.toString());
			}
			
			//adds wf runtime to dsbd query for running wfs
			if (elapseTm > 0)
			{
				queryCheck.append(" AND ( (TRANS_TIME > 0 AND TRANS_TIME");
				if (useLtElapseTm)
					queryCheck.append(" < ");
				else
					queryCheck.append(" > ");
					
				queryCheck.append(elapseTm);
				queryCheck.append(") OR ( (TRANS_TIME = 0 OR TRANS_TIME IS NULL) AND START_TIME");
				
				if (useLtElapseTm)
					queryCheck.append(" > ");
				else
					queryCheck.append(" < ");
				
				//--start time limit: now minus elapseTm
				queryCheck.append(ManagedValueFactory.timestampVal(
											new DateTime().minus(elapseTm).toInstant().toDate() ));
				queryCheck.append(" ) )");
			}			
			
			//record size is checked on the workflow items.
			if (recSz > 0 && inRecord != null && inRecord.length() > 0)
			{
				queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE WF_ITEM_TYPE_XREF ");
				switch (inRecord)
				{
					case "IN":
						queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
						break;
					case "OUT":
						queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")));
						break;
					default: 	queryCheck.append(" in (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")))
									.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")))
									.append(")");
				}
				
				queryCheck.append(" AND RECORD_SIZE");
				if (useLtRecSz)
					queryCheck.append(" < ");
				else
					queryCheck.append(" > ");
				queryCheck.append(recSz);
				queryCheck.append(" ) ");
        
			}
			
			if (wfDataDepot != null && wfDataDepot.length() > 0 &&
					wfDataField != null && wfDataField.length() > 0 &&
					wfSrchField != null && wfSrchField.length() > 0)
			{
				DataDepotPersister ddDB = DataDepotPersister.getInstance();
				DataDepot depot = ddDB.getDataDepotByName( accountName, wfDataDepot );
				
				if (depot != null && depot.getTableName() != null && depot.getTableName().length() > 0)
				{
					queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM ")
						.append(depot.getTableName());
					queryCheck.append(" WHERE ").append("`").append(wfDataField.replace("`", "``")).append("`").append(" = ")
						.append( quote(wfSrchField) );
					queryCheck.append(" ) ");
				}  
			}
      
			//filename and identifier are searched on incoming and/or outgoing workflow items.
			if ( filename != null && filename.length() > 0 )
			{
		         queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE FILENAME LIKE '%")
		                   .append( filename.toLowerCase().replace("\\", "\\\\").replace("'", "''") ) // make case insensitive.
		                   .append("%'");
		          queryCheck.append(" AND WF_ITEM_TYPE_XREF ");
		          switch (dataConnection)
		          {
			          case "IN":
			        	  queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")) );
			              break;
			          case "OUT":
			        	  queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) );
			              break;
			          default: 	queryCheck.append(" IN (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
			        	  			queryCheck.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")))
			        	  					.append(")");
		          }
		
		          queryCheck.append(" ) ");
	    	}
	    	if ( identifier != null && identifier.length() > 0 )
	    	{
	        	queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE IDENTIFIER LIKE '%")
	                   .append( identifier.toLowerCase().replace("\\", "\\\\").replace("'", "''") ) // make case insensitive.
	                   .append("%'");
	        	queryCheck.append(" AND WF_ITEM_TYPE_XREF ");
	        	switch (identifierType)
	        	{
	            	case "IN":
	                	queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")) );
	                	break;
	            	case "OUT":
	                	queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) );
	                	break;
	            	default: 	queryCheck.append(" IN (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
	                	queryCheck.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) )
	                   		.append(")");
	        	}
	
	        queryCheck.append(" ) ");
	    }          
	
		} // if (!skipCountsSql)
		//--Now connect and get the total rows and matching transactions from query above
        Connection conn = DBPool.getConnection();
        PreparedStatement stmt = null;;
		ResultSet result = null;
		try
		{	
			Log.debug(getClass(), queryCheck);

			if (skipCountsSql) //-999 stands for a count that was not queried.
			{
				transactionsInfo.add(-999);
			}
			else
			{
				stmt = conn.prepareStatement(queryCheck.toString());
				result = stmt.executeQuery();
				result.next();
				int count = result.getInt("COUNT");
				transactionsInfo.add(count);
			}
			
			//--call the method with the query to get the list and fill in the result set
			transactionsInfo.add(getTransactionsBy( accountName, wfGroupName, wfName,transactionStatus, startDate, endDate, offset,  numRecords,			
					recSz, useLtRecSz, inRecord, elapseTm, useLtElapseTm, accnts,	wfDataDepot, wfDataField, wfSrchField, conn, filename, dataConnection, 
					includeWorkflow, ipAddress, identifier, identifierType));
		}
		finally
		{
			closeDBObjects( result, stmt, conn );
		}
		
		timer.stop();
		
		Log.debug(getClass()," getTransactionsInfo() -for search by- Query Execution Time: " + timer.getTimeMilli() + " ms.");
		
		return transactionsInfo;
	}	
    
	/**
	 * Get the list of transactions matching the given criteria.
	 *
	 * @return 		ArrayList<Transaction>
	 * @exception	Exception
	 */
	ArrayList<Transaction> getTransactionsBy( String accountName, String wfGroupName, String wfName, String [] transactionStatus, Date startDate, Date endDate, 
			int offset, int numRecords, int recSz, boolean useLtRecSz, String inRecord, int elapseTm, boolean useLtElapseTm,
			String [] accnts, String wfDataDepot, String wfDataField, String wfSrchField, Connection conn, String filename, String dataConnection, boolean includeWorkflow, String ipAddress, String identifier, String identifierType) throws Exception
	{
		Log.debug(getClass()," getTransactionsBy() started.");
		
		Timer timer = new Timer();
		timer.start();
		
		ArrayList<Transaction> retList = new ArrayList<>();
		AdminPersister db = AdminPersister.getInstance();
		StringBuilder queryCheck = new StringBuilder();

		//--Start building query for transaction table
		queryCheck.append("SELECT ");
		queryCheck.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME," +
				"TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");
		queryCheck.append(" FROM bg_transaction");
				
		if (accountName != null && accountName.length() >0 && !accountName.equalsIgnoreCase("ALL"))
		{
			Account account = db.getAccountByName(accountName);
			queryCheck.append(" WHERE ACCOUNT_ID = ")
					.append( quote( account.getAccountId()) );
		}
		else
		{
			if (accnts != null)
			{
				List<String> list = new ArrayList<>();
				Account account = null;
				
				//restrict the query to the ids of the given accounts.
				for (String accnt : accnts)
				{
					account = db.getAccountByName(accnt);
					
					if (account != null && account.getAccountId() != null
							&& !account.getAccountId().isEmpty())
					{
						list.add(account.getAccountId());
					}
				}
				
				String [] arr = new String[list.size()];
				arr = list.toArray(arr);
				String queryString = generateInStatement("ACCOUNT_ID", arr);
				queryCheck.append(" WHERE ")
					.append( queryString );
			}
			else
			{
				queryCheck.append(" WHERE ACCOUNT_ID IS NOT NULL");
			}
		}
		
		//add IP address to sql statement.
		if (ipAddress != null && ipAddress.length() > 0 && !ipAddress.toUpperCase().equalsIgnoreCase("ALL"))
			queryCheck.append(" AND HOSTNAME = ").append( quote(ipAddress) );

		if (wfGroupName != null && wfGroupName.length() > 0)
			queryCheck.append(" AND WORKFLOW_GROUP_XREF = ")
						.append(BridgeGateController.getWFGroupIdByName(accountName, wfGroupName));
		else
			queryCheck.append(" AND WORKFLOW_GROUP_XREF  IS NOT NULL");
			
		if (wfName != null && wfName.length() > 0)
			queryCheck.append(" AND WORKFLOW_NAME_XREF= ")
					.append(WorkFlowPersister.getWFIdByName(accountName, wfGroupName, wfName));
		else
			queryCheck.append(" AND WORKFLOW_NAME_XREF  IS NOT NULL");
			
		queryCheck = getStartAndEndDateForQuery(queryCheck, startDate, endDate, false);
		
		if (transactionStatus != null && transactionStatus.length > 0)
		{
			StringBuilder querySB = new StringBuilder();
			querySB.append("(STATUS_XREF IN(SELECT ID FROM bg_xref_status WHERE ");
			querySB.append( generateInStatement("STATUS", transactionStatus));
			querySB.append("))");
			queryCheck.append(" AND ").append(querySB.toString());
		}
		
		//adds wf runtime to query for running wfs 
		if (elapseTm > 0)
		{
			queryCheck.append(" AND ( (TRANS_TIME > 0 AND TRANS_TIME");
			if (useLtElapseTm)
				queryCheck.append(" < ");
			else
				queryCheck.append(" > ");
				
			queryCheck.append(elapseTm);
			queryCheck.append(") OR ( (TRANS_TIME = 0 OR TRANS_TIME IS NULL) AND START_TIME");
			
			if (useLtElapseTm)
				queryCheck.append(" > ");
			else
				queryCheck.append(" < ");
			
			//--start time limit: now minus elapseTm
			queryCheck.append(ManagedValueFactory.timestampVal(
										new DateTime().minus(elapseTm).toInstant().toDate() ));
			queryCheck.append(" ) )");
		}			
		
		//--IN and OUT data file sizes in bytes are checked on the workflow items
		if (recSz > 0 && inRecord != null && inRecord.length() > 0)
		{
			queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE WF_ITEM_TYPE_XREF ");
			switch (inRecord)
			{
				case "IN":
					queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
					break;
				case "OUT":
					queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")));
					break;
				default: 	queryCheck.append(" in (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")))
								.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")))
								.append(")");
			}
			
			queryCheck.append(" AND RECORD_SIZE");
			if (useLtRecSz)
				queryCheck.append(" < ");
			else
				queryCheck.append(" > ");
			
			queryCheck.append(recSz);
			queryCheck.append(" ) ");
		}
		
		if (wfDataDepot != null && wfDataDepot.length() > 0 &&
				wfDataField != null && wfDataField.length() > 0 &&
				wfSrchField != null && wfSrchField.length() > 0)
		{
			DataDepotPersister ddDB = DataDepotPersister.getInstance();
			DataDepot depot = ddDB.getDataDepotByName( accountName, wfDataDepot );
			
			if (depot != null && depot.getTableName() != null && depot.getTableName().length() > 0)
			{
				queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM ")
					.append(depot.getTableName());
				queryCheck.append(" WHERE ").append("`").append(wfDataField.replace("`", "``")).append("`").append(" = ")
					.append( quote(wfSrchField) );
				queryCheck.append(" ) ");
			}  
		}
      
		//filename and identifier are searched on incoming and/or outgoing workflow items.
		if ( filename != null && filename.length() > 0 )
		{
          queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE FILENAME LIKE '%")
                   .append( filename.toLowerCase().replace("\\", "\\\\").replace("'", "''") ) // make case insensitive.
                   .append("%'");
          queryCheck.append(" AND WF_ITEM_TYPE_XREF ");
          switch (dataConnection)
          {
	          case "IN":
	        	  queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")) );
	              break;
	          case "OUT":
	        	  queryCheck.append(" ="+ ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) );
	              break;
	          default: 	queryCheck.append(" IN (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
	        	  			queryCheck.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")))
	        	  					.append(")");
          }

          queryCheck.append(" ) ");
      }
      
    	if ( identifier != null && identifier.length() > 0 )
    	{
        	queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE IDENTIFIER LIKE '%")
                   .append( identifier.toLowerCase().replace("\\", "\\\\").replace("'", "''") ) // make case insensitive.
                   .append("%'");
        	queryCheck.append(" AND WF_ITEM_TYPE_XREF ");
        	switch (identifierType)
        	{
	            case "IN":
	            	queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")) );
	                break;
	            case "OUT":
	            	queryCheck.append(" ="+ ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) );
	                break;
	            default: 	queryCheck.append(" IN (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
	            	queryCheck.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) )
	               		.append(")");
        	}

        queryCheck.append(" ) ");
    	}          
  
		queryCheck.append(" ORDER BY START_TIME DESC, TRANS_ID DESC ");
		if (numRecords != 0)
		{
			queryCheck.append(" LIMIT ");
			queryCheck.append(offset);
			queryCheck.append(",");
			queryCheck.append(numRecords);
		}
		//--Now connect and get the matching transactions from query above.
		if (conn == null)
			conn = DBPool.getConnection();
			
        PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());
		ResultSet result = null;
		
		try
		{	
			Log.debug(getClass(), queryCheck);
			result = stmt.executeQuery();
			retList = fillInTransactions(result, includeWorkflow);
		}
		finally
		{
			closeDBObjects( result, stmt, conn );
		}	
		
		timer.stop();
		
		Log.debug(getClass()," getTransactionsBy() Query Execution Time: " + timer.getTimeMilli() + " ms.");
		
		return retList;
	}

	/**
	 * Get the total count and the list of transactions for an account, without search criteria.
	 *
	 * @return 		List<Object>
	 * @exception	Exception
	 */
	public List<Object> getTransactionsInfo(String accountName, int offset, int numRecords, boolean includeWorkflow, String ipAddress)
				throws Exception
	{
		Log.debug(getClass()," getTransactionsInfo() -noSearchParams- started.");
		
		Timer timer = new Timer();
		timer.start();
		
		List<Object> transactionsInfo = new ArrayList<>();
		AdminPersister db = AdminPersister.getInstance();		
		StringBuilder queryCheck = new StringBuilder();
      //--Start building query for transaction table
		queryCheck.append("SELECT ");
		queryCheck.append("count(*) as COUNT ");
		queryCheck.append(" FROM bg_transaction");
		
		if (accountName != null && accountName.length() >0 && !accountName.equalsIgnoreCase("ALL"))
		{
			Account account = db.getAccountByName(accountName);
			queryCheck.append(" WHERE ACCOUNT_ID = ")
						.append( quote( account.getAccountId()) );
		}
		else
		{
			queryCheck.append(" WHERE ACCOUNT_ID IS NOT NULL");
		}
			
		//add IP address to sql statement.
		if (ipAddress != null && ipAddress.length() > 0 && !ipAddress.toUpperCase().equalsIgnoreCase("ALL"))
			queryCheck.append(" AND HOSTNAME = ").append( quote(ipAddress) );
		//--Now connect and get the total rows and transactions from query above
       Connection conn = DBPool.getConnection();
       PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());
	   ResultSet result = null;
		
       try
       {	
           Log.debug(getClass(), queryCheck);
           result = stmt.executeQuery();
           result.next();
           int count = result.getInt("COUNT"); 
				
           transactionsInfo.add(count);
		       //--call the method with the query to get the list and fill in the result set.
           transactionsInfo.add(getTransactionsBy( 	accountName, offset, numRecords, conn, includeWorkflow, ipAddress));
		}
		finally
		{
			closeDBObjects( result, stmt, conn );
		} 
       
		timer.stop();
		
		Log.debug(getClass()," getTransactionsInfo() -noSearchParams- Query Execution Time: " + timer.getTime() + " seconds.");
		
		return transactionsInfo;
	}
    //-- end transaction persister

  // Loads a page of transactions, optionally filtered by account and host address.
  ArrayList<Transaction> getTransactionsBy(String accountName, int offset, int numRecords,
    Connection conn, boolean includeWorkflow, String ipAddress) throws Exception {
    Log.debug(getClass(), " getTransactionsBy() -noSearchParams- started.");
    Timer timer = new Timer();
    timer.start();

    ArrayList<Transaction> retList = new ArrayList<>();

    AdminPersister db = AdminPersister.getInstance();

    StringBuilder queryCheck = new StringBuilder();
    queryCheck.append("SELECT ");
    queryCheck.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");
    queryCheck.append(" FROM bg_transaction");

    // "ALL", in any case, or a null or empty name means every account. The IS NOT NULL clause
    // keeps a WHERE in place so the optional AND below can always be appended.
    if (accountName != null && accountName.length() > 0 && !accountName.equalsIgnoreCase("ALL")) {
      Account account = db.getAccountByName(accountName);
      queryCheck.append(" WHERE ACCOUNT_ID = " + quote(account.getAccountId()));
    } else {
      queryCheck.append(" WHERE ACCOUNT_ID IS NOT NULL");
    }

    if (ipAddress != null && ipAddress.length() > 0 && !ipAddress.toUpperCase().equalsIgnoreCase("ALL")) {
      queryCheck.append(" AND HOSTNAME = " + quote(ipAddress));
    }

    // TRANS_ID breaks ties between equal start times, so pages do not overlap or skip rows.
    queryCheck.append(" ORDER BY START_TIME DESC, TRANS_ID DESC ");
    // A numRecords of 0 means no limit. Otherwise this uses the LIMIT offset,count form. For
    // example, an offset of 20 and numRecords of 10 return the 21st to 30th rows.
    if (numRecords != 0) {
      queryCheck.append(" LIMIT ");
      queryCheck.append(offset);
      queryCheck.append(",");
      queryCheck.append(numRecords);
    }

    // A connection passed in is also closed in the finally block below, so the caller must not
    // reuse it.
    if (conn == null) {
      conn = DBPool.getConnection();
    }
    PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());

    ResultSet result = null;
    try {
      Log.debug(getClass(), queryCheck);
      result = stmt.executeQuery();

      retList = fillInTransactions(result, includeWorkflow);
    } finally {
      closeDBObjects(result, stmt, conn);
    }

    timer.stop();
    Log.debug(getClass(), " getTransactionsBy() -noSearchParams- Query Execution Time: " + timer.getTime() + " seconds.");
    return retList;
  }

  /**
   * Links in which the given transaction is the root, newest first. Each link is built from this
   * row, with the root id taken from the argument.
   */
  public ArrayList<TransactionLink> getTransactionLinksByRoot(String rootId) throws Exception {
    ArrayList<TransactionLink> retList = new ArrayList<>();
    StringBuilder query = new StringBuilder("SELECT LINKED_TRANS_ID,LINKED_WF_ID,TYPE,LINK_DATE FROM ");
    query.append("bg_transaction_link WHERE ROOT_TRANS_ID=").append("?").append(" ORDER BY LINK_DATE DESC");
    Connection conn = DBPool.getConnection();
    PreparedStatement stmt = conn.prepareStatement(query.toString());
    ResultSet result = null;
    try {
      stmt.setString(1, rootId);
      Log.debug(getClass(), query);
      result = stmt.executeQuery();
      while (result != null && result.next()) {
        String lnkid = result.getString("LINKED_TRANS_ID");
        String wfid = result.getString("LINKED_WF_ID");
        String type = result.getString("TYPE");

        Timestamp startTime = getTimeStamp(result, "LINK_DATE");
        retList.add(new TransactionLink(rootId, lnkid, wfid, type, startTime.getTime(), true));
      }
    } finally {
      closeDBObjects(result, stmt, conn);
    }

    return retList;
  }

  /**
   * Reverse lookup of links in which the given transaction is the linked side, newest first.
   */
  public ArrayList<TransactionLink> getTransactionLinksByLinkedTransID(String id) throws Exception {
    ArrayList<TransactionLink> retList = new ArrayList<>();
    StringBuilder query = new StringBuilder("SELECT ROOT_TRANS_ID,LINKED_TRANS_ID, LINKED_WF_ID, TYPE, LINK_DATE FROM ");
    query.append("bg_transaction_link WHERE LINKED_TRANS_ID=").append("?").append(" ORDER BY LINK_DATE DESC");
    Connection conn = DBPool.getConnection();
    PreparedStatement stmt = conn.prepareStatement(query.toString());
    ResultSet result = null;
    try {
      stmt.setString(1, id);
      Log.debug(getClass(), query);
      result = stmt.executeQuery();
      while (result != null && result.next()) {
        String rootId = result.getString("ROOT_TRANS_ID");
        String lnkid = result.getString("LINKED_TRANS_ID");
        String wfid = result.getString("LINKED_WF_ID");
        String type = result.getString("TYPE");

        Timestamp startTime = getTimeStamp(result, "LINK_DATE");
        retList.add(new TransactionLink(rootId, lnkid, wfid, type, startTime.getTime(), true));
      }
    } finally {
      closeDBObjects(result, stmt, conn);
    }

    return retList;
  }

  private ArrayList<Transaction> fillInTransactions(ResultSet result, boolean includeWorkflow) throws Exception {
    ArrayList<Transaction> retList = new ArrayList<>();
    try {
      // Any exception while reading rows is logged and swallowed, so the caller may get a partial
      // list rather than an error.
      while (result != null && !result.isClosed() && result.next()) {
        Transaction trans = new Transaction(result.getString("TRANS_ID"),
          AdminPersister.getAccountNameById(result.getString("ACCOUNT_ID")),
          result.getString("WORKFLOW_GROUP"),
          result.getString("WORKFLOW_NAME"));
        trans.setComment(result.getString("COMMENTS"));
        trans.setTotalTransactionTime(result.getLong("TRANS_TIME"));
        long transTime = result.getLong("TRANS_TIME");
        trans.setTotalTransactionTime(transTime);
        trans.setBeginTransactionTime(getTimeFromTimeStamp(result, "START_TIME"));

        // Negative transaction times are clamped to 0 for setValues, while setTotalTransactionTime
        // keeps the raw value.
        trans.setValues(getTimeFromTimeStamp(result, "START_TIME"), transTime > 0 ? transTime : 0);
        String status = result.getString("STATUS");
        // A missing or empty status is reported as an error status.
        if (status == null || status.length() == 0) {
          trans.setStatus(Transaction.STATUS_ERROR);
        } else {
          trans.setStatus(status);
        }
        if (includeWorkflow) {
          try {
            // If the workflow cannot be loaded, the failure is only logged and the transaction is
            // still returned, without a workflow.
            trans.setWorkflowItem(WorkFlowPersister.getInstance().getWorkFlow(trans.getTransactionId(), -1));
          } catch (Exception ex) {
            Log.debug(getClass(), " fillInTransactions()1  " + ((ex != null) ? ex.getMessage() : "null"));
          }
        }
        retList.add(trans);
      }
    } catch (Exception ex) {
      Log.debug(getClass(), " fillInTransactions()2 " + ((ex != null) ? ex.getMessage() : "null"));
    }
    return retList;
  }

  /**
   * Reads only the next row. Returns null when there is no row, the result set is null, or it is
   * closed. Unlike fillInTransactions, text fields pass through localization expansion here.
   */
  private Transaction fillInTransaction(ResultSet result, boolean includeWorkflow) throws Exception {
    Transaction trans = null;
    if (result != null && !result.isClosed() && result.next()) {

      String id = result.getString("TRANS_ID");
      String accountName = AdminPersister.getAccountNameById(result.getString("ACCOUNT_ID"));
      String comGrp = result.getString("WORKFLOW_GROUP");
      String comName = result.getString("WORKFLOW_NAME");
      String hostname = result.getString("HOSTNAME");
      String com1 = LocalizedText.expandCoreSubString(result.getString("COMMENTS"));
      String status = LocalizedText.expandCoreSubString(result.getString("STATUS"));
      String statusMessage = LocalizedText.expandCoreSubString(result.getString("STATUS_MSG"));
      trans = new Transaction(id, accountName, comGrp, comName);
      trans.setHostAddress(hostname);
      trans.setStatusMessage(statusMessage);
      trans.setComment(com1);
      trans.setWorkflowId(id);
      long transTime = result.getLong("TRANS_TIME");
      trans.setTotalTransactionTime(transTime);
      trans.setBeginTransactionTime(getTimeFromTimeStamp(result, "START_TIME"));

      trans.setValues(getTimeFromTimeStamp(result, "START_TIME"), transTime > 0 ? transTime : 0);
      trans.setStatus(status);

      // Runs one extra query, with its own connection, for each transaction loaded.
      trans.setTransactionLinks(getTransactionLinksByRoot(id));

      if (includeWorkflow) {
        try {
          trans.setWorkflowItem(WorkFlowPersister.getInstance().getWorkFlow(trans.getTransactionId(), -1));
        } catch (Throwable th) {
          th.printStackTrace();
        }
      }
    }
    return trans;
  }

  /**
   * Retrieves the most recent status log entries for a specific service.
   *
   * @param service the service whose history is read
   * @param rowcnt maximum number of rows to read
   * @return the log entries, newest first
   * @throws Exception
   */
  public ArrayList<ServiceLog> getServiceStatusLog(Service service, int rowcnt) throws Exception {
    ArrayList<ServiceLog> retList = new ArrayList<>();

    // A null service yields an empty list without touching the database.
    if (service == null) {
      return retList;
    }
    StringBuilder queryCheck = new StringBuilder("SELECT DATE_TIME, ");
    queryCheck.append("get_wf_group_from_xref(WORKFLOW_GROUP_XREF) AS WF_GROUP, ");
    queryCheck.append("get_name_from_xref(WORKFLOW_NAME_XREF) AS WF_NAME, ");
    queryCheck.append("get_name_from_xref(SERVICE_NAME_XREF) AS SERVICE_NAME, ");
    queryCheck.append("STATUS, TRANSACTION_IDS ");
    queryCheck.append("FROM bg_service_history ");
    queryCheck.append("WHERE ACCOUNT_ID = ? ");
    queryCheck.append("AND WORKFLOW_GROUP_XREF = ? ");
    queryCheck.append("AND WORKFLOW_NAME_XREF = ? ");
    queryCheck.append("AND SERVICE_NAME_XREF = ? ");
    // rowcnt is placed directly into the LIMIT clause. A value of 0 returns no rows.
    queryCheck.append("ORDER BY BG_TIMESTAMP DESC LIMIT 0," + rowcnt);
    Log.debug(getClass(), queryCheck);
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet result = null;

    try {
      conn = DBPool.getConnection();
      stmt = conn.prepareStatement(queryCheck.toString());
      AdminPersister db = AdminPersister.getInstance();
      Account account = db.getAccountByName(service.getAccountName());
      stmt.setString(1, account.getAccountId());
      // The group, workflow and service name xrefs are resolved to integer ids so they can be
      // compared with the XREF columns. The placeholder order must match the WHERE clause above.
      stmt.setInt(2, BridgeGateController.getWFGroupIdByName(service.getAccountName(), service.getWFGroup()));
      stmt.setInt(3, WorkFlowPersister.getWFIdByName(service.getAccountName(), service.getWFGroup(), service.getContainingWorkflow()));
      stmt.setInt(4, new Integer(BridgeGateController.getXRefName(service.getName())).intValue());

      result = stmt.executeQuery();
      String pre = "";
      while (result.next()) {
        ServiceLog sl = new ServiceLog();
        sl.setWFGroup(result.getString("WF_GROUP"));
        sl.setWFName(result.getString("WF_NAME"));
        sl.setName(result.getString("SERVICE_NAME"));
        sl.setStatus(result.getString("STATUS"));
        sl.setLogDate(getTimeStamp(result, "DATE_TIME"));
        String tranId = result.getString("TRANSACTION_IDS");
        sl.setTransactionIds(tranId);
        //If there are consecutive entries that are the same
        //only pick out the first one
        if (tranId.length() == 0 || !tranId.equals(pre)) {
          retList.add(sl);
        }
        pre = tranId;
      }
    } finally {
      // Statement and result set are closed first, then the connection is released on its own
      // through closeConnection.
      closeDBObjects(result, stmt, null);
      closeConnection(conn, false);
    }
    return retList;
  }

  /**
   * Retrieves the latest status log entry of every service, keyed by account, workflow group,
   * workflow name and service name.
   *
   * @return the latest log entries
   * @throws Exception
   */
  public Map<String, List<ServiceLog>> getAllLastServiceStatusLog() throws Exception {
    Map<String, java.util.List<ServiceLog>> retMap = new java.util.HashMap<>(1);
    StringBuilder queryCheck = new StringBuilder("SELECT ");
    queryCheck.append("DATE_TIME, bg_service_history.ACCOUNT_ID, ");
    queryCheck.append("get_wf_group_from_xref(bg_service_history.WORKFLOW_GROUP_XREF) AS WF_GROUP, ");
    queryCheck.append("get_name_from_xref(bg_service_history.WORKFLOW_NAME_XREF) AS WF_NAME, ");
    queryCheck.append("get_name_from_xref(bg_service_history.SERVICE_NAME_XREF) AS SERVICE_NAME, ");
    queryCheck.append("STATUS, TRANSACTION_IDS ");
    queryCheck.append("FROM ");
    queryCheck.append("(SELECT ");
    // The subquery finds the newest DATE_TIME for each account, group, workflow and service. The
    // join then fetches the full row at that time. If two rows share that time, both match, and
    // the later one read replaces the earlier one in the map.
    queryCheck.append("ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, SERVICE_NAME_XREF, MAX(DATE_TIME) AS LAST_DATE_TIME ");
    queryCheck.append("FROM ");
    queryCheck.append("bg_service_history ");
    queryCheck.append("GROUP BY ");
    queryCheck.append("ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, SERVICE_NAME_XREF) AS latest_logs ");
    queryCheck.append("INNER JOIN ");
    queryCheck.append("bg_service_history ");
    queryCheck.append("ON ");
    queryCheck.append("bg_service_history.ACCOUNT_ID = latest_logs.ACCOUNT_ID AND ");
    queryCheck.append("bg_service_history.WORKFLOW_GROUP_XREF = latest_logs.WORKFLOW_GROUP_XREF AND ");
    queryCheck.append("bg_service_history.WORKFLOW_NAME_XREF = latest_logs.WORKFLOW_NAME_XREF AND ");
    queryCheck.append("bg_service_history.SERVICE_NAME_XREF = latest_logs.SERVICE_NAME_XREF AND ");
    queryCheck.append("bg_service_history.DATE_TIME = latest_logs.LAST_DATE_TIME ");
    Log.debug(getClass(), queryCheck);
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet result = null;

    try {
      conn = DBPool.getConnection();
      stmt = conn.prepareStatement(queryCheck.toString());
      result = stmt.executeQuery();
      AdminPersister db = AdminPersister.getInstance();

      while (result.next()) {
        ServiceLog sl = new ServiceLog();
        String accountId = result.getString("ACCOUNT_ID");
        Account account = db.getAccountById(accountId);
        // If the account can no longer be resolved, the raw account id is used as the name, so the
        // entry is still returned.
        sl.setAccountName(account != null ? account.getAccountName() : accountId);
        sl.setWFGroup(result.getString("WF_GROUP"));
        sl.setWFName(result.getString("WF_NAME"));
        sl.setName(result.getString("SERVICE_NAME"));
        sl.setStatus(result.getString("STATUS"));
        sl.setLogDate(getTimeStamp(result, "DATE_TIME"));
        String tranId = result.getString("TRANSACTION_IDS");
        sl.setTransactionIds(tranId);
        // Each key maps to a single-element list, so every service has at most one entry.
        String key = sl.getAccountName() + "" + sl.getWFGroup() + "" + sl.getWFName() + "" + sl.getName();
        List<ServiceLog> l = new ArrayList<>(1);
        l.add(sl);
        retMap.put(key, l);
      }
    } finally {
      closeDBObjects(result, stmt, null);
      closeConnection(conn, false);
    }
    return retMap;
  }

  /**
   * Retrieves the most recent status log entries for a specific schedule.
   *
   * @param schedule the schedule whose history is read
   * @param rowcnt maximum number of rows to read
   * @return the log entries, newest first
   * @throws Exception
   */
  public ArrayList<ScheduleLog> getScheduleStatusLog(Schedule schedule, int rowcnt) throws Exception {
    return getScheduleStatusLog(schedule, rowcnt, null);
  }

  /**
   * Appends one AND group of substring matches joined by OR. Null or empty entries are skipped,
   * and if nothing is left the query is unchanged. For example, ["FAIL", "", "OK"] appends " AND (
   * STATUS like '%FAIL%' OR  STATUS like '%OK%')".
   */
  private void addStatusFilter(StringBuilder queryCheck, List<String> status) {

    if (status == null || status.size() == 0) {
      return;
    }
    String statusText = "";
    boolean includeAnd = false;
    for (String tmpStatus : status) {
      if (Strings.isNullOrEmpty(tmpStatus)) {
        continue;
      }
      if (!includeAnd) {
        includeAnd = true;
      } else {
        statusText += " OR ";
      }
      // Escape the value before it is placed inside the SQL string literal
      String safeStatus = tmpStatus.replace("\\", "\\\\").replace("'", "''");
      statusText += " STATUS like '%" + safeStatus + "%'";
    }
    if (includeAnd) {
      queryCheck.append(" AND ( ").append(statusText).append(")");
    }
  }

  public ArrayList<ScheduleLog> getScheduleStatusLog(Schedule schedule, int rowcnt, List<String> status) throws Exception {
    ArrayList<ScheduleLog> retList = new ArrayList<>();

    // A null schedule yields an empty list without touching the database.
    if (schedule == null) {
      return retList;
    }
    StringBuilder queryCheck = new StringBuilder("SELECT DATE_TIME, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) AS WORKFLOW_NAME, SCHEDULE_INTERVAL, STATUS, TRANSACTION_IDS FROM bg_schedule_history");
    // Each branch adds a different number of placeholders: two for system schedules, four for
    // real-time schedules and three otherwise. The binding branches below must keep exactly these
    // counts and this order.
    if (schedule.isSystemSchedule()) {
      queryCheck.append(" WHERE ACCOUNT_ID = ? AND SCHEDULE_NAME_XREF = ?");
      addStatusFilter(queryCheck, status);
    } else if (schedule.isRealTime()) {
      queryCheck.append(" WHERE TYPE = 'REAL_TIME' AND ACCOUNT_ID = ? AND WORKFLOW_GROUP_XREF = ? AND WORKFLOW_NAME_XREF = ? AND SCHEDULE_NAME_XREF = ?");
      addStatusFilter(queryCheck, status);
    } else {
      // Besides a real NULL, TYPE counts as a normal entry when it holds 'LAST' or the literal
      // text 'null'.
      queryCheck.append(" WHERE ACCOUNT_ID = ? AND (     SCHEDULE_WF_GROUP_XREF IS NOT NULL     AND SCHEDULE_WF_GROUP_XREF = ?     AND SCHEDULE_NAME_XREF = ? ) AND (TYPE IS NULL OR TYPE = 'LAST' OR TYPE = 'null')");
      addStatusFilter(queryCheck, status);
    }
    queryCheck.append(" ORDER BY DATE_TIME DESC LIMIT 0," + rowcnt);
    Log.debug(getClass(), queryCheck);
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet result = null;

    try {
      conn = DBPool.getConnection();
      stmt = conn.prepareStatement(queryCheck.toString());
      AdminPersister db = AdminPersister.getInstance();
      db.getAccountByName(schedule.getAccountName());
      if (schedule.isSystemSchedule()) {
        // System schedules are stored under account id -1 rather than under the schedule's
        // account.
        stmt.setInt(1, -1);
        stmt.setInt(2, new Integer(BridgeGateController.getXRefName(schedule.getName())).intValue());
      } else if (schedule.isRealTime()) {
        stmt.setInt(1, AdminPersister.getAccountIdByName(schedule.getAccountName()));
        stmt.setInt(2, BridgeGateController.getWFGroupIdByName(schedule.getAccountName(), schedule.getWfGroup()));
        stmt.setString(3, schedule.getContainingWorkflow());
        stmt.setInt(4, WorkFlowPersister.getWFIdByName(schedule.getAccountName(), schedule.getWfGroup(), schedule.getName()));
      } else {
        stmt.setInt(1, AdminPersister.getAccountIdByName(schedule.getAccountName()));
        stmt.setInt(2, BridgeGateController.getWFGroupIdByName(schedule.getAccountName(), schedule.getWfGroup()));
        stmt.setInt(3, WorkFlowPersister.getWFIdByName(schedule.getAccountName(), schedule.getWfGroup(), schedule.getName()));
      }

      result = stmt.executeQuery();

      String pre = "";
      while (result.next()) {
        ScheduleLog sl = new ScheduleLog();
        sl.setWFGroup(result.getString("WORKFLOW_GROUP"));
        sl.setWFName(result.getString("WORKFLOW_NAME"));
        sl.setInterval(result.getString("SCHEDULE_INTERVAL"));
        sl.setStatus(result.getString("STATUS"));
        sl.setLogDate(getTimeStamp(result, "DATE_TIME"));
        String tranId = result.getString("TRANSACTION_IDS");
        sl.setTransactionIds(tranId);
        //If there are consecutive entries that are the same
        //only pick out the first one
        if (tranId.length() == 0 || !tranId.equals(pre)) {
          retList.add(sl);
        }
        pre = tranId;
      }
    } finally {
      closeDBObjects(result, stmt, null);
      closeConnection(conn, false);
    }
    return retList;
  }

  public List<Schedule> getDynamicSchedules() throws Exception {
    StringBuilder sql = new StringBuilder("SELECT ACCOUNT_ID,");
    sql.append(" get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP,");
    sql.append(" get_name_from_xref(WORKFLOW_NAME_XREF) AS WORKFLOW_NAME,");
    sql.append(" get_wf_group_from_xref(SCHEDULE_WF_GROUP_XREF) AS SCHEDULE_WF_GROUP,");
    sql.append(" get_name_from_xref(SCHEDULE_NAME_XREF) AS SCHEDULE_NAME,");
    sql.append(" NEXT_RUN_TIME");
    sql.append(" FROM bg_schedule_history");
    sql.append(" WHERE TYPE=").append(quote("DYNAMIC"));

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet result = null;
    ArrayList<Schedule> scheds = new ArrayList<>();

    Calendar runTime = Calendar.getInstance();

    try {
      conn = DBPool.getConnection();
      // If the pool cannot provide a connection, an empty list is returned instead of an error.
      if (conn == null) {
        Log.debug(getClass(), "Database is down..Can not load dynamic schedules.");
        // Cannot connect to database
        return scheds;
      }
      stmt = conn.prepareStatement(sql.toString());
      result = stmt.executeQuery();
      while (result.next()) {
        // Errors are caught per row, so one bad row drops only that schedule and the rest still
        // load.
        try {
          String acctName = AdminPersister.getAccountNameById(result.getString("ACCOUNT_ID"));
          // Required to create Workflow key on constructor
          String wfGroupToExecute = result.getString("WORKFLOW_GROUP");
          String wfNameToExecute = result.getString("WORKFLOW_NAME");

          Schedule sched = new Schedule();
          sched.setAccountName(acctName);
          sched.setWfGroup(result.getString("SCHEDULE_WF_GROUP"));
          sched.setName(result.getString("SCHEDULE_NAME"));

          // The workflow the schedule runs comes from the WORKFLOW_ columns, while the schedule's
          // own group and name come from the SCHEDULE_ columns.
          sched.addWorkflow(new WorkflowKey(acctName, wfGroupToExecute, wfNameToExecute));

          runTime.setTime(getTimeStamp(result, "NEXT_RUN_TIME"));
          sched.setRunOnce(runTime);

          scheds.add(sched);
        } catch (Exception ex) {
          Log.debug(getClass(), "getDynamicSchedules() error: ", ex);
        }
      }
    } finally {
      closeDBObjects(result, stmt, conn);
    }

    return scheds;
  }

	/**
	 * Builds one text blob from the listed error keys, each entry being key, then its "%VALUE%"
	 * entry, then its "%OCCURRANCES%" entry, followed by "<br>". A missing value or occurrence
	 * entry adds nothing. The result is cut to at most 4000 characters. For example, key "E1" with
	 * value ":x" and occurrences "2" yields "E1:x2<br>".
	 */
	private String getUniqueString(ArrayList<?> keys, HashMap<?, ?> errorValues) {
		StringBuilder result = new StringBuilder();
		for (Object key : keys) {
			// Keys and map values are cast to String, so any other type throws ClassCastException.
			String errorString = (String)key;
			String occurrences = (String)errorValues.get(errorString+"%OCCURRANCES%");
			if (occurrences == null) occurrences = "";
			String errorValue = (String)errorValues.get(errorString+"%VALUE%");
			if (errorValue == null) errorValue = ""; 
			result.append(errorString).append(errorValue).append(occurrences);
			result.append("<br>");
		}

		// Truncation can split an entry or its "<br>" tag partway through.
		if (result.length() > 4000)
			return result.substring(0, 4000);
		else
			return result.toString();
		
	}

	/**
	 * Writes one DYNAMIC history row for the schedule, with an empty status and no transaction
	 * ids. The schedule's next run time must be set, because it is formatted without a null check.
	 */
	public void createDynamicSchedule(Schedule schedule) throws Exception {
		String status = "";
		String transIds = "";
		if (schedule == null)
			return;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dtStr = formatter.format(new java.util.Date());
		
		String nextDtStr = formatter.format(schedule.getNextRunTime().getTime());
		
		String intvl = schedule.getIntervalEncoded();
		String accountName = schedule.getAccountName() != null ? schedule.getAccountName().toLowerCase() : "";
		String comGrp = schedule.getFirstWFGroup() != null ? schedule.getFirstWFGroup() : "";
		String comNm = schedule.getFirstWFName() != null ? schedule.getFirstWFName() : "";
		String schWFGroup = schedule.getWfGroup();
		String schName = schedule.getName() != null ? schedule.getName() : "";
		String type = "DYNAMIC";

		// query insert
		Connection conn = DBPool.getConnection();
		// Autocommit is on so the single insert is committed as soon as it runs.
		conn.setAutoCommit(true);

		PreparedStatement stmt = null;
		StringBuilder queryInsert = null;
		ManagedStatement insertStmt = null;
		try {
			// This text goes with any failed statement into the SQL queue, so the failure can be
			// traced to its schedule and workflow.
			String identifyingInfo = "Schedule="+(schedule != null ? schedule.getKey().getKeyString(): "Unknown")+" Workflow="+accountName+" "+comGrp+" "+comNm;

			try {
				//insert
				queryInsert = new StringBuilder("INSERT INTO bg_schedule_history (  ");
				queryInsert
						.append("DATE_TIME, ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, SCHEDULE_WF_GROUP_XREF, SCHEDULE_NAME_XREF, SCHEDULE_INTERVAL, ");
				queryInsert.append("STATUS,TRANSACTION_IDS,NEXT_RUN_TIME, TYPE) VALUES (?,");
				// The account, group and name ids are written straight into the SQL text. Only the
				// date, interval, status, transaction ids, next run time and type are bound
				// parameters.
				queryInsert.append(AdminPersister.getAccountIdByName(accountName)).append(",");
				queryInsert.append(BridgeGateController.getWFGroupIdByName(accountName, comGrp, identifyingInfo)).append(",");
				queryInsert.append(WorkFlowPersister.getWFIdByName(accountName, comGrp, comNm, identifyingInfo)).append(",");
				queryInsert.append(BridgeGateController.getWFGroupIdByName(accountName, schWFGroup, identifyingInfo)).append(",");
				queryInsert.append(WorkFlowPersister.getWFIdByName(accountName, schWFGroup, schName, identifyingInfo)).append(",");
				queryInsert.append("?,?,?,?,?)");
				insertStmt = new ManagedStatement(queryInsert.toString(), ImmutableList.of(
						ManagedValueFactory.stringVal(dtStr),
						ManagedValueFactory.stringVal(intvl),
						ManagedValueFactory.stringVal(status),
						ManagedValueFactory.stringVal(limit(transIds, 60000)),
						ManagedValueFactory.stringVal(nextDtStr),
						ManagedValueFactory.stringVal(type)));
				Log.debug(getClass(), insertStmt.toSQL());
				insertStmt.executeUpdate(conn);
			} catch(SQLException sqle) { 
				// A failed insert is queued for later instead of being thrown. If the statement
				// was never built, the raw query text is queued in its place.
				DBSQLQueue.addSQLToQueue(insertStmt != null ? insertStmt.toSQL() : queryInsert.toString(), sqle, identifyingInfo);
			}
		} finally {
			closeDBObjects(null, stmt, null);
			
			// Autocommit is turned off again before the connection is closed.
			conn.setAutoCommit(false);
			closeDBObjects(null, null, conn);
		}
	}
	
	/**
	 * Keeps a single TYPE='LAST' history row per account, workflow and schedule. An existing row
	 * is updated; if none exists, a new one is inserted. The status argument is always replaced by
	 * the encoded LAST_EXEC key, so the caller's value is never stored.
	 */
	public void updateScheduleStatus(Schedule schedule, WorkflowKey wfKey, String status, String transIds) throws Exception {
		String nextDtStr;
		String lastDtStr;
		String comNm;
		if (schedule == null)
			return;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dtStr = formatter.format(new java.util.Date());
		// A missing next or last run time is recorded as the current time.
		if (schedule.getNextRunTime() != null)
			nextDtStr = formatter.format(schedule.getNextRunTime().getTime());
		else
			nextDtStr = formatter.format(new java.util.Date());
		if (schedule.getLastRunTime() != null)
			lastDtStr = formatter.format(schedule.getLastRunTime().getTime());
		else
			lastDtStr = formatter.format(new java.util.Date());

		String intvl = schedule.getIntervalEncoded();
		String accountName = (schedule.getAccountName() != null ? schedule.getAccountName().toLowerCase() : "");
		// Real-time schedules take the workflow name from the schedule itself. Other schedules
		// need a workflow key and do nothing without one.
		if (schedule.isRealTime())
			comNm = (schedule.getContainingWorkflow() != null ? schedule.getContainingWorkflow() : "");
		else {
			if (wfKey == null)
				return;
			comNm = (wfKey.getWorkflowName() != null ? wfKey.getWorkflowName() : "");
		}

		String schWFGroup = schedule.getWfGroup() != null ? schedule.getWfGroup() : "";
		String schName = schedule.getName() != null ? schedule.getName() : "";

		// query insert
		Connection conn = DBPool.getConnection();
		// Autocommit is on so each update or insert is committed by itself.
		conn.setAutoCommit(true);

		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder queryInsert = null;
		try {
			boolean callInsert = false;
			status = LocalizedText.encodeKey("LAST_EXEC");

			// real-time schedules may come without a workflow key
			String identifyingInfo = "Schedule="+(schedule != null ? schedule.getKey().getKeyString(): "Unknown")+" Workflow="+(wfKey != null ? wfKey.getKeyString() : "Unknown");

			// Select statement to check for result set
				StringBuilder query = new StringBuilder("SELECT get_name_from_xref(SCHEDULE_NAME_XREF) AS SCHEDULE_NAME, TYPE");
				query.append(" FROM bg_schedule_history");
				// System schedules are matched under account id -1 rather than by account name.
				query.append(" WHERE ACCOUNT_ID=").append(schedule.isSystemSchedule()?-1:AdminPersister.getAccountIdByName(accountName));
				query.append(" AND WORKFLOW_GROUP_XREF = ").append(BridgeGateController.getWFGroupIdByName(accountName.toLowerCase(), schWFGroup, identifyingInfo));
				query.append(" AND WORKFLOW_NAME_XREF = ").append(WorkFlowPersister.getWFIdByName(accountName.toLowerCase(), schWFGroup, comNm, identifyingInfo));
				query.append(" AND SCHEDULE_WF_GROUP_XREF = ").append(BridgeGateController.getWFGroupIdByName(accountName.toLowerCase(), schWFGroup, identifyingInfo));
				query.append(" AND SCHEDULE_NAME_XREF = ").append(WorkFlowPersister.getWFIdByName(accountName.toLowerCase(), schWFGroup, schName, identifyingInfo));
				query.append(" AND TYPE ='LAST'");
				stmt = conn.prepareStatement(query.toString());
				rs = stmt.executeQuery(query.toString());;

				// If no results then call insert query
				if (rs.next() == true) {
					
					// Update the record, retrying a few times
					// if the transaction is rolled back
					int count = 0;
					boolean success = false;
					// Makes at most three attempts, and only a transaction-rollback exception
					// leads to another try. Any other SQLException leaves the method at once. The
					// count goes up before the update runs, so the logged value is the number of
					// the attempt that failed.
					while (!success && count < 3) {
						try {	
							query = new StringBuilder("UPDATE bg_schedule_history SET ");
							query.append(" DATE_TIME=?");
							query.append(", SCHEDULE_INTERVAL=?");
							query.append(", STATUS=?");
							query.append(", TRANSACTION_IDS=?");
							query.append(", NEXT_RUN_TIME=?");
							query.append(", LAST_RUN_TIME=?");
							query.append(" WHERE ACCOUNT_ID = ").append(schedule.isSystemSchedule()?-1:AdminPersister.getAccountIdByName(accountName));
							query.append(" AND WORKFLOW_GROUP_XREF = ").append(BridgeGateController.getWFGroupIdByName(accountName, schWFGroup, identifyingInfo));
							query.append(" AND WORKFLOW_NAME_XREF = ").append(WorkFlowPersister.getWFIdByName(accountName, schWFGroup, comNm, identifyingInfo));
							query.append(" AND SCHEDULE_WF_GROUP_XREF = ").append(BridgeGateController.getWFGroupIdByName(accountName, schWFGroup, identifyingInfo));
							query.append(" AND SCHEDULE_NAME_XREF = ").append(WorkFlowPersister.getWFIdByName(accountName, schWFGroup, schName, identifyingInfo));
							query.append(" AND TYPE ='LAST'");
							Log.debug(getClass(), query);
							count ++;
							PreparedStatement updateStatement= conn.prepareStatement(query.toString());
							try {
								updateStatement.setString(1, dtStr);
								updateStatement.setString(2, intvl);
								updateStatement.setString(3, status);
								updateStatement.setString(4, limit(transIds, 60000));
								updateStatement.setString(5, nextDtStr);
								updateStatement.setString(6, lastDtStr);
								updateStatement.executeUpdate();
								success = true;
							} finally {
								closeDBObjects(null, updateStatement, null);
							}
						} catch (MySQLTransactionRollbackException e) {
							Log.info(getClass(), "Exception **" + e.toString() + "** while updating the bg_schedule_history table..times tried = " + count);
						}
					}
					
					// Running out of retries is only logged and is not thrown to the caller.
					if (!success && count >= 3) {
						Log.error(getClass(), "Failed updating the bg_schedule_history table status for schedule "+schWFGroup+"/"+schName);
					}
				} else
					callInsert = true;

				// insert record
				if (callInsert == true) {
					
					//insert
					ManagedStatement insertStmt = null;
					try {
						queryInsert = new StringBuilder("INSERT INTO bg_schedule_history (  ");
						queryInsert.append("DATE_TIME, ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, SCHEDULE_WF_GROUP_XREF, SCHEDULE_NAME_XREF, SCHEDULE_INTERVAL, ");
						queryInsert.append("STATUS,TRANSACTION_IDS,NEXT_RUN_TIME, TYPE) VALUES (?,");
						queryInsert.append(AdminPersister.getAccountIdByName(accountName)).append(",");
						queryInsert.append(BridgeGateController.getWFGroupIdByName(accountName, schWFGroup, identifyingInfo)).append(",");
						queryInsert.append(WorkFlowPersister.getWFIdByName(accountName, schWFGroup, comNm, identifyingInfo)).append(",");
						queryInsert.append(BridgeGateController.getWFGroupIdByName(accountName, schWFGroup, identifyingInfo)).append(",");
						queryInsert.append(WorkFlowPersister.getWFIdByName(accountName, schWFGroup, schName, identifyingInfo)).append(",");
						queryInsert.append("?,?,?,?,?)");
						String type = "LAST";
						insertStmt = new ManagedStatement(queryInsert.toString(), ImmutableList.of(
								ManagedValueFactory.stringVal(dtStr),
								ManagedValueFactory.stringVal(intvl),
								ManagedValueFactory.stringVal(status),
								ManagedValueFactory.stringVal(limit(transIds, 60000)),
								ManagedValueFactory.stringVal(nextDtStr),
								ManagedValueFactory.stringVal(type)));
						Log.debug(getClass(), insertStmt.toSQL());
						insertStmt.executeUpdate(conn);
					} catch(SQLException sqle) { 
						// A failed insert is queued for later instead of being thrown.
						DBSQLQueue.addSQLToQueue(insertStmt != null ? insertStmt.toSQL() : queryInsert.toString(), sqle, identifyingInfo);
					}
				}
		} finally {
			closeDBObjects(rs, stmt, null);
			
			// Autocommit is turned off again before the connection is closed.
			conn.setAutoCommit(false);
			closeDBObjects(null, null, conn);
		}
	}

	/**
	 * Adds a new history row on every call, so repeated calls for the same schedule add more rows.
	 * Non-real-time schedules without a workflow key are skipped.
	 */
	public void logScheduleStatus(Schedule schedule, WorkflowKey wfKey, String status, String transIds) throws Exception {
		Log.debug(getClass(), "Coming into method logScheduleStatus");
		if (schedule == null)
			return;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dtStr = formatter.format(new java.util.Date());

		String intvl = schedule.getIntervalEncoded();
		String comNm;
		if (schedule.isRealTime()) {
			String comGrp = (schedule.getWfGroup() != null ? schedule.getWfGroup() : "");
			comNm = (schedule.getContainingWorkflow() != null ? schedule.getContainingWorkflow() : "");
		} else {
			if (wfKey == null)
				return;
			String comGrp = (wfKey.getWorkflowGroup() != null ? wfKey.getWorkflowGroup() : "");
			comNm = (wfKey.getWorkflowName() != null ? wfKey.getWorkflowName() : "");
		}

		String schWFGroup = (schedule.getWfGroup() != null ? schedule.getWfGroup() : "");
		String schName = (schedule.getName() != null ? schedule.getName() : "");
		String accName = (schedule.getAccountName() != null ? schedule.getAccountName().toLowerCase() : "");
		// For schedules that are not real-time, TYPE is the four-character string "null" and not
		// an SQL NULL.
		String type = schedule.isRealTime() ? "REAL_TIME" : "null";
		
		// real-time schedules may come without a workflow key
		String identifyingInfo = "Schedule="+(schedule != null ? schedule.getKey().getKeyString(): "Unknown")+" Workflow="+(wfKey != null ? wfKey.getKeyString() : "Unknown");

		StringBuilder query = new StringBuilder("INSERT INTO bg_schedule_history (  ");
		query.append("DATE_TIME, ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, SCHEDULE_WF_GROUP_XREF, SCHEDULE_NAME_XREF, SCHEDULE_INTERVAL, ");
		query.append("STATUS,TRANSACTION_IDS, TYPE) VALUES (?,");
		Log.debug(getClass(), "is System Schdule: "+schedule.isSystemSchedule()+" schduleName: "+schName);;
		// System schedules are stored under account id -1.
		query.append(schedule.isSystemSchedule()?-1:AdminPersister.getAccountIdByName(accName)).append(",");
		query.append(BridgeGateController.getWFGroupIdByName(accName, schWFGroup, identifyingInfo)).append(",");
		query.append(WorkFlowPersister.getWFIdByName(accName, schWFGroup, comNm, identifyingInfo)).append(",");
		query.append(BridgeGateController.getWFGroupIdByName(accName, schWFGroup, identifyingInfo)).append(",");
		query.append(WorkFlowPersister.getWFIdByName(accName, schWFGroup, schName, identifyingInfo)).append(",");
		query.append("?,?,?,?)");
		ManagedStatement insertStmt = new ManagedStatement(query.toString(), ImmutableList.of(
				ManagedValueFactory.stringVal(dtStr),
				ManagedValueFactory.stringVal(intvl),
				ManagedValueFactory.stringVal(status),
				ManagedValueFactory.stringVal(limit(transIds, 60000)),
				ManagedValueFactory.stringVal(type)));

		Connection conn = null;
		try {
			Log.debug(getClass(), "Execuring query: "+insertStmt.toSQL());
			// The statement is fully built before a connection is taken, so lookup failures never
			// hold a connection.
			conn = DBPool.getConnection();
			insertStmt.executeUpdate(conn);
		} catch(SQLException sqle) { 
			// A failed insert is queued and the method returns quietly. The connection is still
			// closed in the finally block.
			DBSQLQueue.addSQLToQueue(insertStmt.toSQL(), sqle, identifyingInfo);
			return;
		} finally {
		    closeConnection(conn, false);
		}
	}

	/**
	 * Adds one service history row per call. A missing name, group, account or adapter type stays
	 * null rather than becoming an empty string.
	 */
	public void logServiceStatus(ExecuteWorkflow executeWorkflow, String status, String transIds) throws Exception {
		
		if (executeWorkflow == null)
			return;

		String wfNm = executeWorkflow.getContainingWorkflow() != null ? executeWorkflow.getContainingWorkflow() : null;
		String wfGroup = executeWorkflow.getWFGroup() != null ? executeWorkflow.getWFGroup() : null;
		String svcName = executeWorkflow.getName() != null ? executeWorkflow.getName() : null;
		String accName = executeWorkflow.getAccountName() != null ? executeWorkflow.getAccountName().toLowerCase() : null;
		String adapterType = executeWorkflow.getAdapterType() != null ? executeWorkflow.getAdapterType().toUpperCase() : null;
		
		String identifyingInfo = "Service="+svcName+" Workflow="+accName+"/"+wfGroup+"/"+wfNm;

		// The adapter type is stored as its cross-reference id, turned into a string here and
		// bound as an int below.
		if (adapterType != null)
			adapterType = ""+ BridgeGateController.getXRefAdapterType(adapterType); 
		
        String sql="INSERT INTO bg_service_history (DATE_TIME, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, ACCOUNT_ID, SERVICE_NAME_XREF, STATUS, TRANSACTION_IDS, ADAPTER_TYPE_XREF) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        final ManagedStatement stmt=new ManagedStatement(sql, ImmutableList.of(
					ManagedValueFactory.timestampVal(new java.util.Date()),
					ManagedValueFactory.intVal(BridgeGateController.getWFGroupIdByName(accName, wfGroup, identifyingInfo)),
					ManagedValueFactory.intVal(WorkFlowPersister.getWFIdByName(accName, wfGroup, wfNm, identifyingInfo)),
					ManagedValueFactory.intVal(AdminPersister.getAccountIdByName(accName)),
					ManagedValueFactory.intVal(BridgeGateController.getXRefName(svcName)),
					ManagedValueFactory.stringVal(status),
					ManagedValueFactory.stringVal(limit(transIds,60000)),
					ManagedValueFactory.intVal(adapterType)));
        try {
        	// DBPool.with supplies the connection for the insert, so this method opens and closes
        	// none itself.
        	DBPool.with(new ManagedConnection<Void>(){
				@Override
				public Void process(Connection conn) throws SQLException {
					stmt.executeUpdate(conn);
					return null;
				}
        	});
		} catch (SQLException sqle) {
			// A failed insert is queued as SQL text together with the service and workflow
			// details, and it is not thrown to the caller.
			String sqlToQueue = stmt.toSQL();
			Log.debug(getClass(),"There was a problem updating the service history: "+sqlToQueue);
			DBSQLQueue.addSQLToQueue(sqlToQueue.toString(), sqle, identifyingInfo);
		}
	}
	
	/**
	 * Loads every bg_cache row for the account into a new AccountCache. If no connection is
	 * available, an empty cache is returned rather than an error.
	 */
	public AccountCache getAccountCache(String account) throws Exception {
		StringBuilder query = new StringBuilder("SELECT CACHE_KEY,TYPE,FIELD_KEY,FIELD_VALUE FROM ");
		// Sorting by cache key and then field key hands each cache's fields to the cache in a
		// fixed order.
		query.append("bg_cache WHERE ACCOUNT=?").append(" ORDER BY CACHE_KEY, FIELD_KEY ASC");

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		AccountCache acctCache = null;
		try {
			conn = DBPool.getConnection();
			acctCache = new AccountCache(account);
			if (conn == null)
				return acctCache;
			
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, account);
			Log.debug(getClass(), query);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String cacheKey = rs.getString("CACHE_KEY");
				String key = rs.getString("FIELD_KEY");
				String value = rs.getString("FIELD_VALUE");
				acctCache.addKeyValue(cacheKey, key, value);
			}
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return acctCache;
	}
	
	/**
	 * Reports whether at least one row exists for the account and key. Any failure also returns
	 * false, so an error cannot be told apart from a missing key.
	 */
	public boolean doesCacheKeyExistForAccount(String accountName, String cacheKey) throws Exception {
		StringBuilder query = new StringBuilder("SELECT ACCOUNT, CACHE_KEY FROM bg_cache WHERE ACCOUNT = ");
		query.append("?").append(" AND CACHE_KEY = ").append("?");

		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists = false;
		try {
			conn = DBPool.getConnection();
			
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, accountName);
			stmt.setString(2, cacheKey);
			Log.debug(getClass(), query);
			rs = stmt.executeQuery();
			exists = rs.next();
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return exists;
	}
	
	/**
	 * Stores a STRING cache entry as one row whose FIELD_KEY is an empty string literal. Returns
	 * false on any error, including a failed insert.
	 */
	public boolean addStringCacheKey(String accountName, String cacheKey, String cacheValue) throws Exception{
		StringBuilder values = new StringBuilder();
		values.append("?");
		values.append(",");
		values.append("?");
		values.append(",");
		values.append("?");
		values.append(",");
		values.append("''");
		values.append(",");
		values.append("?");

		StringBuilder query = new StringBuilder("INSERT INTO bg_cache (ACCOUNT,CACHE_KEY,TYPE,FIELD_KEY,FIELD_VALUE) VALUES(");
		query.append(values).append(")");

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, accountName);
			stmt.setString(2, cacheKey);
			stmt.setString(3, "STRING");
			stmt.setString(4, cacheValue);
			Log.debug(getClass(), query);
			stmt.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDBObjects(null, stmt, conn);
		}
		return true;
	}

	/**
	 * Stores a MAP cache entry as one row per map entry, all under the same account and cache key.
	 * An empty map inserts no rows and still returns true.
	 */
	public boolean addMapCacheKey(String accountName, String cacheKey, HashMap<?, ?> cacheMap) throws Exception{
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = DBPool.getConnection();
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		try {
			StringBuilder query = new StringBuilder("INSERT INTO bg_cache (ACCOUNT,CACHE_KEY,TYPE,FIELD_KEY,FIELD_VALUE) ");
			query.append("VALUES(?,?,?,?,?)");
			// One prepared statement is reused for every entry, and all five parameters are set
			// again each time.
			stmt = conn.prepareStatement(query.toString());
			Iterator<?> iter = cacheMap.keySet().iterator();
			while(iter.hasNext()) {
				// Map keys and values are cast to String. Any other type throws, and that error is
				// caught and reported as false.
				String fieldKey = (String)iter.next();
				String fieldValue = (String)cacheMap.get(fieldKey);

				stmt.setString(1, accountName);
				stmt.setString(2, cacheKey);
				stmt.setString(3, "MAP");
				stmt.setString(4, fieldKey);
				stmt.setString(5, fieldValue);
				Log.debug(getClass(), query);
				stmt.executeUpdate();
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDBObjects(null, stmt, conn);
		}
		return true;
	}

	/**
	 * Returns false on any failure; zero matching rows still counts as success.
	 */
	public boolean modifyStringCacheKey(String accountName, String cacheKey, String cacheValue) throws Exception {
		StringBuilder query = new StringBuilder();
		query.append("UPDATE bg_cache SET FIELD_VALUE = ?");
		query.append(" WHERE ACCOUNT = ?");
		query.append(" AND CACHE_KEY = ?");

		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, cacheValue);
			stmt.setString(2, accountName);
			stmt.setString(3, cacheKey);
			Log.debug(getClass(), query);
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDBObjects(null, stmt, conn);
		}
		return true;
	}

	/**
	 * Deleting a key that does not exist still returns true.
	 */
	public boolean removeCacheKey(String accountName, String cacheKey) throws Exception {
		StringBuilder query = new StringBuilder();
		query.append("DELETE from bg_cache WHERE ACCOUNT = ?");
		query.append(" AND CACHE_KEY = ?");

		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, accountName);
			stmt.setString(2, cacheKey);
			Log.debug(getClass(), query);
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDBObjects(null, stmt, conn);
		}
		return true;
	}

	public boolean insertDataConnections(HashMap<?, ?> connections, String accountName, String clientVersion, User user) {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = DBPool.getConnection();
			String accountId = AdminPersister.getInstance().getAccountIdForAccountName(accountName);
			for (Object o : connections.keySet()) {
				String connectionName = (String) o;
				String connectionData = (String) connections.get(connectionName);
				// Store in DB and delete from affected accounts
				char delim = 29;
				if (clientVersion != null) {
					delim = (char) 30;
				}
				String _connName = connectionName;
				String _direction = connectionData.substring(0, connectionData.indexOf(delim));
				// Everything after the first separator is stored encrypted as props, so further
				// separators stay inside the properties text.
				connectionData = connectionData.substring(connectionData.indexOf(delim) + 1);

				Log.info(this.getClass(), "connection name: " + _connName);
				Log.info(this.getClass(), "connection direction: " + _direction);

				addPDCLogEvent(user, accountId, "INSERT_PDC_LOG", "INSERT_PDC_LOGGED", _connName, _direction);

				StringBuilder sql = new StringBuilder();
				sql.append("INSERT INTO bg_data_connection_repository (account_id,name,direction, props) VALUES (");
				sql.append("?,");
				sql.append("?,");
				sql.append("?,");
				sql.append("AES_ENCRYPT(?,");
				sql.append(quote("PDC_AES_KEY_PLACEHOLDER")).append("))");
				// A fresh statement is prepared per connection without closing the previous one.
				// Only the last statement is closed in finally.
				stmt = conn.prepareStatement(sql.toString());
				stmt.setString(1, accountId);
				stmt.setString(2, _connName.trim());
				stmt.setString(3, _direction);
				stmt.setString(4, connectionData);
				stmt.execute();
			}
			// The account is cleared only after every row is inserted. An exception part way
			// leaves earlier rows committed and returns false without clearing.
			DBPool.clearAccount(accountName);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDBObjects(null, stmt, conn);
		}
		return true;
	}

	public HashMap<String, ArrayList<String>> getServerStatRecords(String ipAddress, Date startDate, Date endDate) {

		HashMap<String, ArrayList<String>> returnMap = new HashMap<>();

		if ((ipAddress == null) || (startDate == null) || (endDate == null)) {
			return returnMap;
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DBPool.getConnection();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String sDtStr = formatter.format(startDate);
			String eDtStr = formatter.format(endDate);
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT BG_TIMESTAMP,HOSTNAME,MEMORY_USED,ACTIVE_TRANSACTIONS,");
			sql.append("ACTIVE_SCHEDULES,SYSTEM_TOTAL_TRANSACTIONS FROM ");
			sql.append("bg_server_stats WHERE HOSTNAME = ?");
			sql.append(" AND BG_TIMESTAMP BETWEEN ?");
			sql.append(" AND ?").append(" ORDER BY BG_TIMESTAMP");

			Log.debug(this.getClass(), sql);
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ipAddress);
			stmt.setString(2, sDtStr);
			stmt.setString(3, eDtStr);
			rs = stmt.executeQuery();

			while (rs.next()) {
				String bgTimeStamp = rs.getString(1);
				String hostName = rs.getString(2);
				String memoryUsed = rs.getString(3);
				String activeTransactions = rs.getString(4);
				String activeSchedules = rs.getString(5);
				String systemTotalTransactions = rs.getString(6);

				ArrayList<String> statsAl = new ArrayList<>();
				statsAl.add(bgTimeStamp);
				statsAl.add(hostName);
				statsAl.add(memoryUsed);
				// A column that fails to parse is dropped rather than defaulted, so a row's list
				// can have fewer than six entries and later positions shift. Non-positive counts
				// become "0".
				try {
					statsAl.add((Integer.parseInt(activeTransactions) > 0) ? activeTransactions : "0");
				} catch (NumberFormatException e) {
				}
				try {
					statsAl.add((Integer.parseInt(activeSchedules) > 0) ? activeSchedules : "0");
				} catch (NumberFormatException e) {
				}
				try {
					statsAl.add((Integer.parseInt(systemTotalTransactions) > 0) ? systemTotalTransactions : "0");
				} catch (NumberFormatException e) {
				}

				// The key is the timestamp string, so two rows with equal BG_TIMESTAMP keep only
				// the last.
				returnMap.put(bgTimeStamp, statsAl);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return returnMap;
	}

	public HashMap<String, ArrayList<String>> getServerStatWFRecords(String ipAddress, Date wfDate) {

		HashMap<String, ArrayList<String>> returnMap = new HashMap<>();

		if ((ipAddress == null) || (wfDate == null)) {
			return returnMap;
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DBPool.getConnection();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String wfDtStr = formatter.format(wfDate);
			String SQL_SELECT = "TRANS_ID, ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP," +
					" get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, TRANS_TIME, HOSTNAME";
			StringBuilder sql = new StringBuilder("SELECT ").append(SQL_SELECT);
			sql.append(" FROM bg_transaction WHERE HOSTNAME=?");
			// Selects transactions started by the given time that were still running within 30
			// seconds before it. TRANS_TIME is treated as milliseconds, e.g. a 45000 ms run
			// started at t-60s ends at t-15s and qualifies.
			sql.append(" AND START_TIME <= ?");
			sql.append(" AND (UNIX_TIMESTAMP(START_TIME)+(TRANS_TIME/1000)) >=");
			sql.append(" UNIX_TIMESTAMP(DATE_SUB(?,INTERVAL 30 SECOND))");
			sql.append(" ORDER BY BG_TIMESTAMP");

			Log.debug(this.getClass(), sql.toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ipAddress);
			stmt.setString(2, wfDtStr);
			stmt.setString(3, wfDtStr);
			rs = stmt.executeQuery();

			while (rs.next()) {
				String transID = rs.getString(1);
				String account = rs.getString(2); // get account name from ID
				String comGroup = rs.getString(3); // get Workflow Group from xref
				String comName = rs.getString(4); // get Workflow Name from xref
				String elapseTime = rs.getString(5);
				String hostname = rs.getString(6);

				ArrayList<String> statsAl = new ArrayList<>();
				statsAl.add(transID);
				statsAl.add(comGroup);
				statsAl.add(comName);
				statsAl.add(elapseTime);
				// The account id is swapped for the account name at position 4. A failed lookup
				// throws and ends the whole loop, returning partial results.
				statsAl.add(AdminPersister.getInstance().getAccountById(account).getAccountName());
				statsAl.add(hostname);

				returnMap.put(transID, statsAl);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return returnMap;
	}

	public HashMap<String, ArrayList<String>> getServerStatWFCounts(String ipAddress, Date wfDate) {

		HashMap<String, ArrayList<String>> returnMap = new HashMap<>();

		if ((ipAddress == null) || (wfDate == null)) {
			return returnMap;
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DBPool.getConnection();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String wfDtStr = formatter.format(wfDate);
			String SQL_SELECT = "count(*) AS COUNT, ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP," +
					" get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, HOSTNAME";
			StringBuilder sql = new StringBuilder("SELECT ").append(SQL_SELECT);
			sql.append(" FROM bg_transaction WHERE HOSTNAME=?");
			sql.append(" AND START_TIME <= ?");
			sql.append(" AND (UNIX_TIMESTAMP(START_TIME)+(TRANS_TIME/1000)) >=");
			sql.append(" UNIX_TIMESTAMP(DATE_SUB(?,INTERVAL 30 SECOND))");
			sql.append(" GROUP BY ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF");

			Log.debug(this.getClass(), sql.toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ipAddress);
			stmt.setString(2, wfDtStr);
			stmt.setString(3, wfDtStr);
			rs = stmt.executeQuery();

			while (rs.next()) {
				String count = rs.getString(1);
				String account = rs.getString(2); // get account name from ID
				String comGroup = rs.getString(3); // get Workflow Group from xref
				String comName = rs.getString(4); // get Workflow Name from xref
				String hostname = rs.getString(5);

				ArrayList<String> statsAl = new ArrayList<>();
				statsAl.add(count);
				statsAl.add(comGroup);
				statsAl.add(comName);
				statsAl.add(AdminPersister.getInstance().getAccountById(account).getAccountName());
				statsAl.add(hostname);

				// The key is the result-set row number, unique per row, since grouped rows have no
				// single natural key.
				returnMap.put("" + rs.getRow(), statsAl);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return returnMap;
	}

	/**
	 * Both statics are filled only once per JVM and never refreshed. If the depot is not found on
	 * the first call, the id stays null and the lookup repeats on every save, while an empty field
	 * map is kept for good.
	 */
	private void loadDataDepotInformation() {
		if (systemStatsDataDepotId == null) {
			DataDepotPersister ddp = DataDepotPersister.getInstance();
			DataDepot ddStats = ddp.getDataDepotByName("admin", "system");
			if (ddStats != null) {
				systemStatsDataDepotId = ddStats.getId();
			}
		}
		if (systemStatsFieldMap == null) {
			DataDepotPersister ddp = DataDepotPersister.getInstance();
			systemStatsFieldMap = new HashMap<>();
			// Find fields for the system statistics data depot
			List<DataDepotField> ddFields = ddp.getDataDepotFields("admin", "system");
			if (ddFields != null) {
				for (DataDepotField field : ddFields) {
					systemStatsFieldMap.put(field.getFieldName(), field.getId());
				}
			}
		}
	}

	public void saveServerStatRecord(ServerLoadStats stats, Date dt) {

		if (stats == null) {
			return;
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// Store in the standard statistics data depot:
			loadDataDepotInformation();
			Map<String, String> depotFields = new HashMap<>();
			depotFields.put(systemStatsFieldMap.get("HOSTNAME"), stats.getIpAddress());
			depotFields.put(systemStatsFieldMap.get("MEMORY_USED"), Long.toString(stats.getMemoryUsed()));
			depotFields.put(systemStatsFieldMap.get("ACTIVE_TRANSACTIONS"), Long.toString(stats.getThreadCount()));
			depotFields.put(systemStatsFieldMap.get("ACTIVE_SCHEDULES"), Long.toString(stats.getSchedulerThreadCount()));
			depotFields.put(systemStatsFieldMap.get("SCHEDULER_ACTIVE"), stats.isSchedulerRunning() ? "1" : "0");
			DataDepotPersister.getInstance().writeDataFields("-1", systemStatsDataDepotId, depotFields);

			conn = DBPool.getConnection();
			// store data in bg_server_stats table
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dtstr = formatter.format(dt);

			StringBuilder sql = new StringBuilder();
			sql.append("INSERT INTO bg_server_stats (BG_TIMESTAMP,HOSTNAME,MEMORY_USED,ACTIVE_TRANSACTIONS,");
			sql.append("ACTIVE_SCHEDULES,SYSTEM_TOTAL_TRANSACTIONS) ");
			sql.append("VALUES (?, ");
			sql.append("?, ");
			// The three counters are appended as literals rather than bound, so they come from
			// typed getters only. The delta column is appended the same way below.
			sql.append(stats.getMemoryUsed()).append(", ");
			sql.append(stats.getThreadCount()).append(", ");
			sql.append(stats.getSchedulerThreadCount()).append(", ");

			Long previousCount = SystemManager.getStatsSaveLastTransactionCount().get();
			SystemManager.setStatsSaveLastTransactionCount(stats.getTranslationCount());
			// Read the previous total before storing the new one; swapping these two calls would
			// make the inserted delta always zero. The first save subtracts whatever start value
			// SystemManager holds, e.g. previous 1200 and current 1250 store 50.
			sql.append(stats.getTranslationCount() - previousCount).append(")");

			Log.debug(this.getClass(), sql);
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, dtstr);
			stmt.setString(2, stats.getIpAddress());
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}

	/**
	 * This method returns available data connections by account.
	 */
	public String getDataConnectionsForAccount(String accountName) {
		StringBuilder retVal = new StringBuilder();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DBPool.getConnection();
			String accountId = AdminPersister.getInstance().getAccountIdForAccountName(accountName);
			if (accountId.length() == 0) {
				return "";
			}
			stmt = conn.prepareStatement("SELECT name,direction,AES_DECRYPT(props," + quote("PDC_AES_KEY_PLACEHOLDER") +
					") as props FROM bg_data_connection_repository WHERE account_id=? ORDER BY name");
			stmt.setString(1, accountId);

			rs = stmt.executeQuery();

			verifyDelimiters();

			while (rs.next()) {
				retVal.append(grpDelim).append(rs.getString(1).trim());
				// With a "~" field delimiter the direction is prefixed by char 29 instead of
				// recDelim, so readers in that mode split name and direction on char 29.
				// verifyDelimiters only replaces an empty or null fldDelim, so "~" survives it.
				if (fldDelim.equals("~")) {
					retVal.append((char) 29).append(rs.getString(2));
				} else {
					retVal.append(recDelim).append(rs.getString(2));
				}
				retVal.append(recDelim).append(rs.getString(3));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return retVal.toString();
	}

	public ArrayList<DataConnection> getDataConnectionsByAccount(String accountName) {
		ArrayList<DataConnection> returnPDC = new ArrayList<>();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DBPool.getConnection();
			String accountId = AdminPersister.getInstance().getAccountIdForAccountName(accountName);
			// An unknown account returns null here but an empty string in the string variants.
			// getAccountIdForAccountName returning null would throw and be caught, yielding the
			// empty list instead.
			if (accountId.length() == 0) {
				return null;
			}
			stmt = conn.prepareStatement("SELECT name,direction,AES_DECRYPT(props," + quote("PDC_AES_KEY_PLACEHOLDER") +
					") as props FROM bg_data_connection_repository WHERE account_id=? ORDER BY name");
			stmt.setString(1, accountId);

			rs = stmt.executeQuery();

			verifyDelimiters();

			while (rs.next()) {
				// Props are URL-decoded here but returned raw by the string-building methods.
				returnPDC.add(new DataConnection(rs.getString(1).trim(), rs.getString(2), URLDecoder.decode(rs.getString(3), "UTF-8")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return returnPDC;
	}

	/**
	 * If delimiters aren't set, then set them to new values.
	 */
	private void verifyDelimiters() {
		if (fldDelim == null || fldDelim.length() == 0) {
			fldDelim = "\u001F";
			recDelim = "\u001E";
			grpDelim = "\u001D";
		}
	}

	public String getDataConnectionsForAllAccounts() {
		return getDataConnectionsForAllAccounts(null);
	}

	/**
	 * This method returns the BG_DATA_CONNECTION repository information of all accounts,
	 * optionally limited to one adapter type.
	 */
	public String getDataConnectionsForAllAccounts(String adapterType) {
		StringBuilder retVal = new StringBuilder();
		String name = "";
		String direction = "";
		String props = "";
		String accntId = "";
		try {
			String sql = "SELECT name,direction,AES_DECRYPT(props," + quote("PDC_AES_KEY_PLACEHOLDER") +
					") as props, account_id FROM bg_data_connection_repository ORDER BY name";
			String adapterFilter = null;
			if (adapterType != null && !adapterType.isEmpty()) {
				sql = "SELECT name,direction,AES_DECRYPT(props," + quote("PDC_AES_KEY_PLACEHOLDER") +
						") as props, account_id FROM bg_data_connection_repository WHERE AES_DECRYPT(props,"+
						quote("PDC_AES_KEY_PLACEHOLDER") + ") LIKE ? ORDER BY name";
				// The LIKE pattern looks for "ADAPTER_TYPE=<type>," in URL-encoded props; the
				// escaped percent signs match literal "%3D" and "%2C". The adapter type itself is
				// not escaped, so "_" or "%" in it act as wildcards.
				adapterFilter = "%ADAPTER_TYPE\\%3D" + adapterType + "\\%2C%";
			}
			try (Connection conn = DBPool.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
				if (adapterFilter != null) {
					stmt.setString(1, adapterFilter);
				}
				try (ResultSet rs = stmt.executeQuery()) {
					verifyDelimiters();
					while (rs.next()) {
						name = rs.getString(1).trim();
						direction = rs.getString(2);
						props = rs.getString(3);
						accntId = rs.getString(4);
						if (!TextUtil.isNullOrEmpty(name)) {
							// Each record is grpDelim, name, then direction, props and account id,
							// each led by recDelim. Rows with an empty trimmed name are skipped
							// entirely.
							retVal.append(grpDelim).append(name);
							retVal.append(recDelim).append(direction);
							retVal.append(recDelim).append(props);
							retVal.append(recDelim).append(accntId);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal.toString();
	}

	/**
	 * Returns the cached properties of one data connection of an account.
	 */
	public HashMap<?, ?> getDataConnectionByAcctName_ConnName(String accountName, String connName, String direction) {
		PDCDescription desc = new PDCDescription(accountName, connName, direction);
		try {
			// The returned copy is mutable, so callers cannot alter the cached immutable map. Load
			// failures are logged at debug level and yield null.
			return new HashMap<>(dataConnectionCache.get(desc));
		} catch (ExecutionException e) {
			Log.debug(getClass(), "Could not retrieve data connection", e);
			return null;
		}
	}

	/**
	 * Returns available PDC entries passed in parameter grouped by account.
	 */
	public Map<String, String> getDataConnectionsByAcctName(String accountName) {
		Map<String, String> retVal = new HashMap<>();
		if (accountName != null) {
			retVal.put(accountName, getDataConnectionsForAccount(accountName));
		}
		return retVal;
	}

	/**
	 * Returns available PDC entries passed in parameter grouped by account.
	 */
	public Map<String, String> getDataConnectionsByAcctName(String[] accountNames) {
		// The result of this stream is discarded; it also throws on a null array or duplicate
		// names before the null check below runs.
		Arrays.stream(accountNames).collect(Collectors.toMap(name -> name, this::getDataConnectionsForAccount));
		Map<String, String> retVal = new HashMap<>();
		if (accountNames != null) {
			for (String accountName : accountNames) {
				String pdcStr = getDataConnectionsForAccount(accountName);
				// Accounts with no connections are left out of the map.
				if (pdcStr != null && !pdcStr.isEmpty()) {
					retVal.put(accountName, pdcStr);
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns a specific data connection from a list of server data connections, i.e. one that is associated
	 * with an account.
	 */
	public String getDataConnection(String accountName, String connName, String direction) {
		StringBuilder retVal = new StringBuilder();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DBPool.getConnection();
			String accountId = AdminPersister.getInstance().getAccountIdForAccountName(accountName);
			if (accountId.length() == 0) {
				return "";
			}
			stmt = conn.prepareStatement("SELECT name,direction,AES_DECRYPT(props," + quote("PDC_AES_KEY_PLACEHOLDER") +
					") as props FROM bg_data_connection_repository WHERE account_id=?" +
					" AND name=? AND direction=?");
			stmt.setString(1, accountId);
			// Names are matched in URL-encoded form, so stored names are expected to be encoded.
			// For example, "my conn" is searched as "my+conn".
			stmt.setString(2, URLEncoder.encode(connName, StandardCharsets.UTF_8.name()));
			stmt.setString(3, direction);

			rs = stmt.executeQuery();

			verifyDelimiters();

			while (rs.next()) {
				retVal.append(grpDelim).append(rs.getString(1).trim());
				// Same framing as getDataConnectionsForAccount: "~" mode puts char 29 before the
				// direction.
				if (fldDelim.equals("~")) {
					retVal.append((char) 29).append(rs.getString(2));
				} else {
					retVal.append(recDelim).append(rs.getString(2));
				}
				retVal.append(recDelim).append(rs.getString(3));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return retVal.toString();
	}

	public Cache<PDCDescription, ImmutableMap<String, String>> getDataConnectionCache() {
		return dataConnectionCache;
	}

	/*
	 * Splits input on the first instance of the delimiter and returns an array with 2 elements, the first being
	 * everything preceding the delimiter and the second everything after the delimiter's first character. If the
	 * delimiter is not found, both elements are null.
	 */
	public String[] split(String in, String del) {
		String[] out = new String[2];
		// Only one character is skipped after the match, so a multi-character delimiter leaves its
		// tail at the start of out[1]. A null input throws.
		int ndx = in.indexOf(del);
		if (ndx > -1) {
			out[0] = in.substring(0, ndx);
			out[1] = in.substring(ndx + 1, in.length());
		}
		return out;
	}
	
	/**
	 * Runs the sync in one transaction on a pooled connection. It returns true only when commit
	 * succeeded; otherwise the connection is closed with rollback. Because the inner method
	 * swallows its own errors, true can still follow individual statements that failed.
	 */
	public boolean setDataConnectionsForAccount(HashMap<?, ?> connections, String accountName, String clientNewVersion,
			User user) {
		
		Connection conn = null;
		boolean rollback = true;
		try {
			conn = DBPool.getConnection();
			conn.setAutoCommit(false);
			setDataConnectionsForAccount(connections, accountName, conn, clientNewVersion, user);
			conn.commit();
			rollback = false;
		} catch (Exception ex) {
			Log.debug(getClass(),
					" setDataConnectionsForAccount() error setting Data Connections for Account= " + accountName, ex);
		} finally {
			DBUtils.closeConnection(conn, rollback);
		}
		return !rollback;
	}

	/**
	 * Makes the stored connections for the account match the incoming map: rows missing from the
	 * map are deleted, new keys are inserted and changed ones are updated, each with a user event
	 * logged first. It runs on the caller's connection and never commits. Failures are logged here
	 * and not rethrown, so the caller cannot tell a partial sync from a full one.
	 */
	private void setDataConnectionsForAccount(HashMap<?, ?> connections, String accountName, Connection conn,
			String clientNewVersion, User user) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// Keys are "<name><delim><direction>"; the delimiter depends on the client.
			String delim = "%1D";
			if (clientNewVersion != null)
				delim = "%1E";

			String accountId = AdminPersister.getInstance().getAccountIdForAccountName(accountName);

			ArrayList<DataConnection> currentPDC = getDataConnectionsByAccount(accountName);

			for (DataConnection cpdc : currentPDC) {
				boolean deletePDC = true;
				for (Object o : connections.keySet()) {
					String connectionName = (String) o;
					// Each stored connection is kept only if some incoming key has the same name
					// and direction; the incoming map is scanned again for every stored row.
					String _connName = connectionName.substring(0, connectionName.indexOf(delim));
					// The direction starts 3 characters past the delimiter, the length of "%1D" or
					// "%1E"; for "orders%1DIN" the name is "orders" and the direction "IN". A key
					// without the delimiter makes indexOf return -1 and substring throw, which
					// ends the whole update.
					String _direction = connectionName.substring(connectionName.indexOf(delim) + 3);
					if (cpdc.getName().equals(_connName) && cpdc.getDirection().equals(_direction)) {
						deletePDC = false;
						break;
					}
				}
				if (deletePDC) {
					addPDCLogEvent(user, accountId, "DELETE_PDC_LOG", "DELETE_PDC_LOGGED", cpdc.getName(),
							cpdc.getDirection());
					try {
						String query = "DELETE FROM bg_data_connection_repository WHERE account_id=?"
								+ " AND name= ? AND direction= ?";
						Log.debug(getClass(), query);

						stmt = conn.prepareStatement(query);
						stmt.setString(1, accountId);
						stmt.setString(2, cpdc.getName().trim());
						stmt.setString(3, cpdc.getDirection());
						stmt.execute();
					} catch (Exception ex) {
						Log.debug(getClass(), " updateDataConnectionForAccount() error deleting Data Connection", ex);
					} finally {
						closeDBObjects(null, stmt, null);
						// The statement is reset to null so the outer finally does not close it a
						// second time.
						stmt = null;
					}
				}
			}
			// Second pass: every incoming key becomes either an insert or an update.
			for (Object o : connections.keySet()) {
				String connectionName = (String) o;
				String _connName = connectionName.substring(0, connectionName.indexOf(delim));
				String _direction = connectionName.substring(connectionName.indexOf(delim) + 3);
				String connectionData = (String) connections.get(connectionName);

				DataConnection currentDC = null;
				for (DataConnection cpdc : currentPDC) {
					if (cpdc.getName().equals(_connName) && cpdc.getDirection().equals(_direction)) {
						currentDC = cpdc;
						break;
					}
				}

				if (currentDC == null) {
					addPDCLogEvent(user, accountId, "INSERT_PDC_LOG", "INSERT_PDC_LOGGED", _connName, _direction);
					StringBuilder sql = new StringBuilder();

					sql.append(
							"INSERT INTO bg_data_connection_repository (account_id,name,direction,props) VALUES (");
					sql.append("?,?,?,AES_ENCRYPT(?,?))");

					stmt = conn.prepareStatement(sql.toString());
					stmt.setString(1, accountId);
					stmt.setString(2, _connName.trim());
					stmt.setString(3, _direction);
					stmt.setString(4, connectionData);
					stmt.setString(5, "PDC_AES_KEY_PLACEHOLDER");
					stmt.execute();
				} else {
					DataConnection update_dc = new DataConnection(_connName, _direction,
							URLDecoder.decode(connectionData, "UTF-8"));

					// A stored row with null properties is never updated, and neither is one whose
					// properties equal the URL-decoded incoming data. The comparison uses the
					// decoded form, while the value written to the table is the raw, still-encoded
					// string.
					if (currentDC.getProperties() == null
							|| currentDC.getProperties().equals(update_dc.getProperties())) {
						Log.debug(getClass(), "No change to PDC. Skipping. " + _connName);
						continue;
					} else {
						try {
							addPDCLogEvent(user, accountId, "UPDATE_PDC_LOG", "UPDATE_PDC_LOGGED", _connName,
									_direction);
							StringBuilder sql = new StringBuilder();

							sql.append("UPDATE bg_data_connection_repository SET props = ");
							sql.append("AES_ENCRYPT(?,?)");
							sql.append(" WHERE account_id = ?");
							sql.append(" AND  name = ?");
							sql.append(" AND  direction = ?");

							stmt = conn.prepareStatement(sql.toString());
							stmt.setString(1, connectionData);
							stmt.setString(2, "PDC_AES_KEY_PLACEHOLDER");
							stmt.setString(3, accountId);
							stmt.setString(4, _connName);
							stmt.setString(5, _direction);
							stmt.execute();
						} catch (Exception ex) {
							Log.debug(getClass(), " updateDataConnectionForAccount() error updating Data Connection",
									ex);
						} finally {
							closeDBObjects(null, stmt, null);
							stmt = null;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.error(getClass(), "Exception processing PDC Change", e);
		} finally {
			closeDBObjects(null, stmt, null);
		}
	} 
	
	/**
	 * Updates only the connections that already exist, with no inserts or deletes, and runs in
	 * auto-commit mode, so each update is final as soon as it runs. Keys must contain the
	 * delimiter, as in the sync method.
	 */
	public void updateDataConnectionForAccount(Map<String, String> connections, String accountName,
			String clientNewVersion, User user) {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = DBPool.getConnection();
			String accountId = AdminPersister.getInstance().getAccountIdForAccountName(accountName);

			String delim = "%1D";
			if (clientNewVersion != null)
				delim = "%1E";

			ArrayList<DataConnection> currentPDC = getDataConnectionsByAccount(accountName);

			for (String s : connections.keySet()) {

				String connectionName = s;
				String _connName = connectionName.substring(0, connectionName.indexOf(delim));
				String _direction = connectionName.substring(connectionName.indexOf(delim) + 3);
				String connectionData = connections.get(connectionName);

				DataConnection currentDC = null;
				for (DataConnection cpdc : currentPDC) {
					if (cpdc.getName().equals(_connName) && cpdc.getDirection().equals(_direction)) {
						currentDC = cpdc;
						break;
					}
				}
				DataConnection update_dc = new DataConnection(_connName, _direction,
						URLDecoder.decode(connectionData, "UTF-8"));
				// currentDC is null when the key names no stored connection. Dereferencing it
				// throws, the outer catch logs the error, and the remaining keys are left
				// unprocessed.
				if (currentDC.getProperties() == null
						|| currentDC.getProperties().equals(update_dc.getProperties())) {
					Log.debug(getClass(), "No change to PDC. Skipping. " + _connName);
					continue;
				} else {
					try {
						addPDCLogEvent(user, accountId, "UPDATE_PDC_LOG", "UPDATE_PDC_LOGGED", _connName,
								_direction);
						StringBuilder sql = new StringBuilder();

						sql.append("UPDATE bg_data_connection_repository SET props = ");
						sql.append("AES_ENCRYPT(?,?)");
						sql.append(" WHERE account_id = ?");
						sql.append(" AND  name = ?");
						sql.append(" AND  direction = ?");

						stmt = conn.prepareStatement(sql.toString());
						stmt.setString(1, connectionData);
						stmt.setString(2, "PDC_AES_KEY_PLACEHOLDER");
						stmt.setString(3, accountId);
						stmt.setString(4, _connName);
						stmt.setString(5, _direction);
						stmt.execute();
					} catch (Exception ex) {
						Log.debug(getClass(), " updateDataConnectionForAccount() error updating Data Connection",
								ex);
					} finally {
						closeDBObjects(null, stmt, null);
						stmt = null;
					}
				}
			}
		} catch (Exception ex) {
			Log.debug(getClass(), " updateDataConnectionForAccount() error inserting/updating Data Connection ", ex);
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}
	
	/**
	 * Writes an audit event naming the user, the user's IP and the connection; "IN" in any case
	 * marks a source, every other direction a destination. Any failure is logged and ignored, so
	 * logging never blocks the data change.
	 */
	private void addPDCLogEvent(User user, String accountId, String eventType, String logType, String pdcName,
			String dir) {
		UserEvent userEvent = new UserEvent();
		try {
			String second = URLDecoder.decode(pdcName, "UTF-8");
			if (dir != null && dir.equalsIgnoreCase("IN")) {
				second = second + " (Data Source Connection)";
			} else {
				second = second + " (Data Destination Connection)";
			}
			userEvent.setAccountId(accountId);
			// user is dereferenced here before the null check below, so a null user goes straight
			// to the catch and no event is logged.
			userEvent.setUserId(user.getId());
			userEvent.setType(eventType);
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(logType, LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder(user.getIpAddressAction());
			dt.setNextPlaceHolder(second);
			userEvent.setDescription(dt.getText());

			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
			Log.error(getClass(), "Error logging Event for PDC", e);
		}
	}
	
	/**
	 * Entry point that starts the controller and then runs the schema migration.
	 */
	public static void main(String[] args) {
		BridgegatePersister bp = BridgegatePersister.getInstance();
		BridgeGateController.getInstance();
		bp.migrateDBSchema();
	}

	public void migrateDBSchema() {
		schemaMigratorUtil.migrateDBSchema();
	}

	/**
	 * Background thread that sends queued transactions to a remote URL every 30 seconds. Each
	 * request's response is read to the end and then discarded.
	 */
	class RemoteLogging extends Thread implements Serializable {

		private static final long serialVersionUID = 1L;

		public RemoteLogging() {
			super("RemoteLogging");
		}

		private final List<Transaction> transList = Collections
				.synchronizedList(new ArrayList<Transaction>());

		@Override
		public void run() {
			ArrayList<Transaction> failedList;
			Transaction trans = null;
			URL remoteURL;
			for (;;) {
				try {
					Thread.sleep(30000);
					failedList = new ArrayList<Transaction>();
					// The queue is drained until it is empty. Failures are set aside in failedList
					// and added back only after the loop, so a failing transaction is retried once
					// per pass rather than in a tight loop.
					while (transList.size() > 0) {
						try {
							trans = transList.remove(0);
							if (trans != null) {
								String urlStr = "http://remote-log.example/admin/adminServlet?process=transactions&action=remote_transaction&"
										+ trans.getRemoteURLString();

								// The controller's client name, when set and non-empty, takes
								// precedence over the transaction's own account name.
								if (BridgeGateController.client != null && BridgeGateController.client.length() > 0) {
									urlStr += "&Account=" + URLEncoder.encode(BridgeGateController.client, "UTF-8");
								} else {
									urlStr += "&Account=" + URLEncoder.encode(trans.getAccountName(), "UTF-8");
								}
								remoteURL = new URL(urlStr);
								BufferedReader updateReader;
								updateReader = new BufferedReader(new InputStreamReader(remoteURL.openStream()));
								while (updateReader.readLine() != null) {
								}
							}
						} catch (Exception e) {
							// Failed transactions are queued again for the next pass.
							failedList.add(trans);
						}

					}
					transList.addAll(failedList);
				} catch (Exception e) {
				}
			}
		}

		public void logTransaction(Transaction trans) {
			try {
				// This adds to the queue of the static remoteLogging instance, not to this
				// thread's own list.
				remoteLogging.transList.add(trans);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns one entry per account, workflow group, workflow and service, each with its latest
	 * run time. When an account id cannot be resolved, the raw id is shown as the account name.
	 */
	ArrayList<ServiceLog> getServiceHistory() throws Exception {
		StringBuilder sqlSB = new StringBuilder();

		sqlSB.append("SELECT ACCOUNT_ID AS ACCOUNT, ");
		sqlSB.append("get_wf_group_from_xref(WORKFLOW_GROUP_XREF) AS WF_GROUP, ");
		sqlSB.append("get_name_from_xref(WORKFLOW_NAME_XREF) AS WF_NAME, ");
		sqlSB.append("get_name_from_xref(SERVICE_NAME_XREF) AS SERVICE_NAME, ");
		sqlSB.append("MAX(DATE_TIME) LATEST_RUN_TIME ");
		sqlSB.append("FROM bg_service_history ");
		sqlSB.append("GROUP BY ACCOUNT_ID, ");
		sqlSB.append("WORKFLOW_GROUP_XREF, ");
		sqlSB.append("WORKFLOW_NAME_XREF, ");
		sqlSB.append("SERVICE_NAME_XREF ");
		sqlSB.append("ORDER BY BG_TIMESTAMP");

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;

		ArrayList<ServiceLog> services = new ArrayList<ServiceLog>();

		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sqlSB.toString());
			result = stmt.executeQuery();

			AdminPersister db = AdminPersister.getInstance();
			while (result.next()) {

				ServiceLog service = new ServiceLog();
				String accountId = result.getString("ACCOUNT");
				Account account = db.getAccountById(accountId);
				service.setAccountName(account != null ? account.getAccountName() : accountId);
				service.setWFGroup(result.getString("WF_GROUP"));
				service.setWFName(result.getString("WF_NAME"));
				service.setName(result.getString("SERVICE_NAME"));

				service.setLogDate(getTimeStamp(result, "LATEST_RUN_TIME"));

				services.add(service);
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}

		return services;
	}
	
	/**
	 * Loads active rules ordered by group. The left join returns one row per trading-partner link,
	 * so a rule with several links is returned several times, and each row triggers a separate
	 * calendar lookup.
	 */
	public ArrayList<Rule> getBamRules() throws Exception {
		String sql = "SELECT * FROM bg_bam_rules LEFT JOIN bg_bam_tp_xref ON  bg_bam_rules.id = bg_bam_tp_xref.ruleId where bg_bam_rules.rule_status='Active' order by rule_group_id";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;

		ArrayList<Rule> rules = new ArrayList<Rule>();
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			result = stmt.executeQuery();
			while (result.next()) {
				Rule rule = new Rule();
				rule.setId(result.getInt("id"));
				rule.setAs2_id(result.getString("as2_id"));
				rule.setName(result.getString("name"));
				rule.setInterval(result.getInt("sla_alert_interval"));
				rule.setWarn_interval(result.getInt("sla_warn_interval"));
				rule.setGroup_id(result.getInt("rule_group_id"));
				rule.setEmail(result.getString("email"));
				rule.setEmailwarn(result.getString("email_warn"));
				rule.setMonitor_account(result.getString("monitor_account"));
				rule.setMonitor_wf_group(result.getString("monitor_wf_group"));
				rule.setMonitor_workflow(result.getString("monitor_workflow"));
				rule.setNotify_account(result.getString("notify_account"));
				rule.setNotify_wf_group(result.getString("notify_wf_group"));
				rule.setNotify_workflow(result.getString("notify_workflow"));
				rule.setRule_type(result.getString("rule_type"));
				rule.setDescription(result.getString("description"));
				rule.setSubject(result.getString("subject"));
				rule.setTradingPartner(result.getString("trading_partner"));
				rule.setStatus(result.getString("rule_status"));
				rule.setIcon(result.getString("icon"));
				rule.setAutoResolve(result.getBoolean("autoresolve"));
				rule.setCronExpr(result.getString("cron_expr"));
				rule.setRecurrence(result.getBoolean("recurrence_flag"));
				rule.setRule_pdc(result.getString("rule_pdc"));
				// The "PDC" marker is set only when the rule has a non-empty PDC value; the
				// warning variant below follows the same rule.
				if (rule.getRule_pdc() != null && !rule.getRule_pdc().isEmpty())
					rule.setEmailpdc("PDC");
				rule.setRule_pdc_warn(result.getString("rule_pdc_warn"));
				if (rule.getRule_pdc_warn() != null && !rule.getRule_pdc_warn().isEmpty())
					rule.setEmailpdcwarn("PDC");
				rule.setActivationTime(result.getTimestamp("ACTIVATION_TIMESTAMP"));
				rule.setBgTimestamp(result.getTimestamp("BG_TIMESTAMP"));
				rule.setCalendarNames(new TreeSet<>(fetchAssignedCalendarsByRuleId(rule.getId())));
				rules.add(rule);
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return rules;
	}
	
	/**
	 * The rule id is an int and is concatenated straight into the SQL. With several joined rows,
	 * the last one wins.
	 */
	public Rule getBamRuleById(int ruleId) throws Exception {
		String sql = "SELECT * FROM bg_bam_rules LEFT JOIN bg_bam_tp_xref ON  bg_bam_rules.id = bg_bam_tp_xref.ruleId where bg_bam_rules.id=" + ruleId ;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		Rule rule = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			result = stmt.executeQuery();
			while (result.next()) {
				rule = new Rule();
				rule.setId(result.getInt("id"));
				rule.setName(result.getString("name"));
				rule.setAs2_id(result.getString("as2_id"));
				rule.setInterval(result.getInt("sla_alert_interval"));
				rule.setWarn_interval(result.getInt("sla_warn_interval"));
				rule.setGroup_id(result.getInt("rule_group_id"));
				rule.setEmail(result.getString("email"));
				rule.setEmailwarn(result.getString("email_warn"));
				rule.setMonitor_account(result.getString("monitor_account"));
				rule.setMonitor_wf_group(result.getString("monitor_wf_group"));
				rule.setMonitor_workflow(result.getString("monitor_workflow"));
				rule.setNotify_account(result.getString("notify_account"));
				rule.setNotify_wf_group(result.getString("notify_wf_group"));
				rule.setNotify_workflow(result.getString("notify_workflow"));
				rule.setRule_type(result.getString("rule_type"));
				rule.setDescription(result.getString("description"));
				rule.setSubject(result.getString("subject"));
				rule.setTradingPartner(result.getString("trading_partner"));
				rule.setStatus(result.getString("rule_status"));
				rule.setIcon(result.getString("icon"));
				rule.setAutoResolve(result.getBoolean("autoresolve"));
				rule.setCronExpr(result.getString("cron_expr"));
				rule.setRecurrence(result.getBoolean("recurrence_flag"));
				rule.setRule_pdc(result.getString("rule_pdc"));
				if (rule.getRule_pdc() != null && !rule.getRule_pdc().isEmpty())
					rule.setEmailpdc("PDC");
				rule.setRule_pdc_warn(result.getString("rule_pdc_warn"));
				if (rule.getRule_pdc_warn() != null && !rule.getRule_pdc_warn().isEmpty())
					rule.setEmailpdcwarn("PDC");
				rule.setActivationTime(result.getTimestamp("ACTIVATION_TIMESTAMP"));
				rule.setBgTimestamp(result.getTimestamp("BG_TIMESTAMP"));
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		// Calendars are loaded after the connection is released, and only when a rule was found,
		// so the method returns null for an unknown id.
		if (rule != null) {
			rule.setCalendarNames(new TreeSet<>(fetchAssignedCalendarsByRuleId(ruleId)));
		}
		return rule;
	}
	
	/**
	 * Works like getBamRules but filters by group and applies no status filter or ordering.
	 */
	public ArrayList<Rule> getBamRulesByGroupId(int groupId) throws Exception {
		String sql = "SELECT * FROM bg_bam_rules LEFT JOIN bg_bam_tp_xref ON  bg_bam_rules.id = bg_bam_tp_xref.ruleId where bg_bam_rules.rule_group_id=" + groupId;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		
		ArrayList<Rule> rules = new ArrayList<Rule>();
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			result = stmt.executeQuery();
			while (result.next()) {
				Rule rule = new Rule();
				rule.setId(result.getInt("id"));
				rule.setName(result.getString("name"));
				rule.setAs2_id(result.getString("as2_id"));
				rule.setInterval(result.getInt("sla_alert_interval"));
				rule.setWarn_interval(result.getInt("sla_warn_interval"));
				rule.setGroup_id(result.getInt("rule_group_id"));
				rule.setEmail(result.getString("email"));
				rule.setEmailwarn(result.getString("email_warn"));
				rule.setMonitor_account(result.getString("monitor_account"));
				rule.setMonitor_wf_group(result.getString("monitor_wf_group"));
				rule.setMonitor_workflow(result.getString("monitor_workflow"));
				rule.setNotify_account(result.getString("notify_account"));
				rule.setNotify_wf_group(result.getString("notify_wf_group"));
				rule.setNotify_workflow(result.getString("notify_workflow"));
				rule.setRule_type(result.getString("rule_type"));
				rule.setDescription(result.getString("description"));
				rule.setSubject(result.getString("subject"));
				rule.setTradingPartner(result.getString("trading_partner"));
				rule.setStatus(result.getString("rule_status"));
				rule.setIcon(result.getString("icon"));
				rule.setAutoResolve(result.getBoolean("autoresolve"));
				rule.setCronExpr(result.getString("cron_expr"));
				rule.setRecurrence(result.getBoolean("recurrence_flag"));
				rule.setRule_pdc(result.getString("rule_pdc"));
				if (rule.getRule_pdc() != null && !rule.getRule_pdc().isEmpty())
					rule.setEmailpdc("PDC");
				rule.setRule_pdc_warn(result.getString("rule_pdc_warn"));
				if (rule.getRule_pdc_warn() != null && !rule.getRule_pdc_warn().isEmpty())
					rule.setEmailpdcwarn("PDC");
				rule.setActivationTime(result.getTimestamp("ACTIVATION_TIMESTAMP"));
				rule.setBgTimestamp(result.getTimestamp("BG_TIMESTAMP"));
				rule.setCalendarNames(new TreeSet<>(fetchAssignedCalendarsByRuleId(rule.getId())));
				rules.add(rule);
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return rules;
	}
	
	/**
	 * Delegates to the four-argument overload with every filter set to null.
	 */
	public ArrayList<ArrayList<Rule>> getBamRulesGrouped() throws Exception{
		return getBamRulesGrouped(null, null, null, null);
	}	
	
	/**
	 * Returns rules grouped by rule_group_id, one inner list per group, in ascending group order
	 * and by id inside a group. Each filter is skipped when null or empty, and the three name
	 * filters are also skipped for "ALL" in any case. Example: statuses {"A","B"} with account "X"
	 * gives "WHERE RULE_STATUS IN (?,?) AND MONITOR_ACCOUNT = ?" with params A, B, X.
	 */
	public ArrayList<ArrayList<Rule>>  getBamRulesGrouped(final String[] filterStatuses,final String accountName,final String workflowGroupName,final String workflowName) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM bg_bam_rules ");
		List<String> params = new ArrayList<String>();
		boolean hasWhereClause=false;		
		if (filterStatuses != null || accountName != null || workflowGroupName != null || workflowName != null ) {	
			// An empty status array adds no clause, so the next filter that applies must open the
			// WHERE itself, which hasWhereClause tracks.
			if (filterStatuses != null && filterStatuses.length >0) {
				StringBuilder inClause = new StringBuilder("bg_bam_rules.RULE_STATUS IN (");
				for (int i = 0; i < filterStatuses.length; i++) {
					inClause.append(i > 0 ? ",?" : "?");
					params.add(filterStatuses[i]);
				}
				inClause.append(")");
				String queryString = inClause.toString();
				sql.append(" WHERE ");
				sql.append(queryString);
				hasWhereClause = true;
			}
			if (accountName != null && accountName.length()>0 && !accountName.equalsIgnoreCase("ALL")) {
				if (!hasWhereClause) {
					sql.append(" WHERE ");
				} else {
					sql.append(" AND ");
				}
				sql.append("bg_bam_rules.MONITOR_ACCOUNT = ?");
				params.add(accountName);
				hasWhereClause =true;
			}
			if (workflowGroupName != null && workflowGroupName.length()>0 && !workflowGroupName.equalsIgnoreCase("ALL")) {
				if (!hasWhereClause) {
					sql.append(" WHERE ");
				} else {
					sql.append(" AND ");
				}
				sql.append("bg_bam_rules.MONITOR_WF_GROUP= ?");
				params.add(workflowGroupName);
				hasWhereClause =true;
			}
			if (workflowName != null && workflowName.length()>0 && !workflowName.equalsIgnoreCase("ALL")) {
				if (!hasWhereClause) {
					sql.append(" WHERE ");
				} else {
					sql.append(" AND ");
				}
				sql.append("bg_bam_rules.MONITOR_WORKFLOW= ?");
				params.add(workflowName);
			}
		}
		// Grouping below relies on this ordering. Without it, rows of one group would not be
		// adjacent and would be split into several inner lists.
		sql.append(" order by rule_group_id,id");
		Log.debug(getClass(), sql.toString());
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		ArrayList<ArrayList<Rule>> rules = new ArrayList<ArrayList<Rule>>();
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// Parameters are bound in the order they were appended, which matches the order of the
			// placeholders in the SQL.
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			result = stmt.executeQuery();
			// Zero stands for "no group seen yet". A row whose rule_group_id is 0 keeps this value
			// at zero, so every such row opens a new inner list.
			int lastGroupId=0;
			while (result.next()) {
				Rule rule = new Rule();
				rule.setId(result.getInt("id"));
				rule.setName(result.getString("name"));
				rule.setAs2_id(result.getString("as2_id"));
				rule.setGroup_id(result.getInt("rule_group_id"));
				rule.setInterval(result.getInt("sla_alert_interval"));
				rule.setWarn_interval(result.getInt("sla_warn_interval"));
				rule.setGroup_id(result.getInt("rule_group_id"));
				rule.setEmail(result.getString("email"));
				rule.setEmailwarn(result.getString("email_warn"));				
				rule.setMonitor_account(result.getString("monitor_account"));
				rule.setMonitor_wf_group(result.getString("monitor_wf_group"));
				rule.setMonitor_workflow(result.getString("monitor_workflow"));
				rule.setNotify_account(result.getString("notify_account"));
				rule.setNotify_wf_group(result.getString("notify_wf_group"));
				rule.setNotify_workflow(result.getString("notify_workflow"));
				rule.setRule_type(result.getString("rule_type"));
				rule.setDescription(result.getString("description"));
				rule.setSubject(result.getString("subject"));
				rule.setStatus(result.getString("rule_status"));
				rule.setIcon(result.getString("icon"));
				rule.setAutoResolve(result.getBoolean("autoresolve"));
				rule.setCronExpr(result.getString("cron_expr"));
				rule.setRecurrence(result.getBoolean("recurrence_flag"));
				rule.setRule_pdc(result.getString("rule_pdc"));
				if(rule.getRule_pdc() != null && !rule.getRule_pdc().isEmpty()){
				rule.setEmailpdc("PDC");	
				}
				rule.setRule_pdc_warn(result.getString("rule_pdc_warn"));
				if(rule.getRule_pdc_warn() != null && !rule.getRule_pdc_warn().isEmpty()){
				rule.setEmailpdcwarn("PDC");
				}				
				rule.setActivationTime(result.getTimestamp("ACTIVATION_TIMESTAMP"));
				rule.setBgTimestamp(result.getTimestamp("BG_TIMESTAMP"));
				//Here we will group all rules with same group id as it's used to group Activity and Alerts of same rule.
				//In DB the rule_group_id is sorted so we can check if it is the next rule_group_id and form object respectively
				if (lastGroupId==0) {
					rules.add(new ArrayList<Rule>());
					lastGroupId = rule.getGroup_id();
				} else {
					if (lastGroupId != rule.getGroup_id()) {
						rules.add(new ArrayList<Rule>());
						lastGroupId = rule.getGroup_id();
					}
				}
				rules.get(rules.size()-1).add(rule);						
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return rules;
	}
	
	/**
	 * Walks rules in list order, carrying the group id forward. A rule with no group id of its own
	 * joins the group of the rule saved before it. Example: group ids [5, 0, 0] are all saved
	 * under group 5. If the first rule has no group, insertRule allocates a new one and the rest
	 * join it. Null entries are skipped.
	 */
	public void saveBamRules(ArrayList<Rule> rules) {
		int groupId=0;
		for (Rule r: rules) {
			if (r!=null) {
				if (r.getGroup_id()>0) {
					groupId = r.getGroup_id();
				}
				// Deleted rules are removed before the group id is reassigned and do not change
				// the carried group id.
				if("DELETE".equals(r.getStatus())){
					deleteRule(r);
					continue;
				}
				r.setGroup_id(groupId);
				if (r.getId()==0) {
					insertRule(r);					
				}
				else {
					updateRule(r);
				}
				// Read back after the save because insertRule may have allocated a new group id
				// that the following rules must share.
				groupId = r.getGroup_id();
			}
		}
	}

	/**
	 * Inserts the rule, then looks it up again by name to learn its generated id so calendars can
	 * be linked. Insert failures are only printed, not rethrown.
	 */
	void insertRule(Rule rule) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			// A group id of 0 means "new group", so the next free id is allocated and written back
			// into the rule for the caller.
			if (rule.getGroup_id() == 0) {
				rule.setGroup_id(getNextGroupID());
			}
			StringBuilder sql = new StringBuilder();
			sql.append(
					"INSERT INTO bg_bam_rules (rule_group_id,name,email,email_warn,sla_alert_interval,sla_warn_interval,monitor_account,monitor_wf_group,monitor_workflow,notify_account,notify_wf_group,notify_workflow,as2_id,rule_type,description,rule_status,icon,autoresolve,rule_pdc,rule_pdc_warn,activation_timestamp,subject,cron_expr,recurrence_flag) ");
			sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String actvtnTmStr;
			try {
				actvtnTmStr = formatter.format(new Date(rule.getActivationTime().getTime()));
			} catch (Exception ex) {
				// Used when the activation time cannot be read, for example when it is null, so
				// the insert still runs.
				actvtnTmStr = "0000-00-00 00:00:00";
				Log.debug(getClass(), " Error getting rule ActivationTime" ,ex);
			}
			Log.debug(getClass(), sql);
			stmt = conn.prepareStatement(sql.toString());
			int i = 1;
			stmt.setInt(i++, rule.getGroup_id());
			stmt.setString(i++, rule.getName());
			stmt.setString(i++, rule.getEmail());
			stmt.setString(i++, rule.getEmailwarn());
			stmt.setInt(i++, rule.getInterval());
			stmt.setInt(i++, rule.getWarn_interval());
			stmt.setString(i++, rule.getMonitor_account());
			stmt.setString(i++, rule.getMonitor_wf_group());
			stmt.setString(i++, rule.getMonitor_workflow());
			stmt.setString(i++, rule.getNotify_account());
			stmt.setString(i++, rule.getNotify_wf_group());
			stmt.setString(i++, rule.getNotify_workflow());
			stmt.setString(i++, rule.getAs2_id());
			stmt.setString(i++, rule.getRule_type());
			stmt.setString(i++, rule.getDescription());
			stmt.setString(i++, rule.getStatus());
			stmt.setString(i++, rule.getIcon());
			stmt.setInt(i++, rule.isAutoResolve() ? 1 : 0);
			stmt.setString(i++, rule.getRule_pdc());
			stmt.setString(i++, rule.getRule_pdc_warn());
			stmt.setString(i++, actvtnTmStr);
			stmt.setString(i++, rule.getSubject());
			stmt.setString(i++, rule.getCronExpr());
			stmt.setInt(i++, rule.isRecurrence() ? 1 : 0);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
		
		//fetch the id of inserted rule for assigning calendars if any 
		try {
			ArrayList<Rule> rules = getBamRules();
			// Takes the first rule whose name matches without regard to case. If several rules
			// share a name, the calendars may be linked to another rule's id. If none match, get()
			// throws and the error is only printed.
			Rule insertedRule = rules.stream().filter(s -> s.getName().equalsIgnoreCase(rule.getName())).findFirst().get();
			int ruleId = insertedRule.getId();
			assignCalsForRule(rule.getCalendarNames(), ruleId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each name, tries an exact suffix match first, then the same name with '-' replaced by
	 * '/'. If both fail, calName is null and a row with a null calendar name is still inserted.
	 */
	private void assignCalsForRule(List<String> calendarNames, int ruleId) {
		for(String cal : calendarNames) {
			String calName = fetchCalendarByName(cal);
					if(calName == null) {
						calName = fetchCalendarByName(cal.replace("-", "/"));	
					}
			insertRuleCalendar(ruleId, calName);
					
		}
	}

	/**
	 * The names are joined with '|' into one REGEXP pattern. Any regex characters in a name are
	 * read as pattern syntax, and an empty list gives an empty pattern. The REGEXP operator must
	 * be supported by the database.
	 */
	public List<String> fetchSchdulersByCalName(List<String> calenderNames) {
		List<String> schNames = new ArrayList<>();
		String sql = "SELECT sched_name from QRTZ_CALENDARS where calendar_name REGEXP ( ? )";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, String.join("|", calenderNames));
			result = stmt.executeQuery();
			while (result.next()) {
				schNames.add(result.getString("sched_name"));
			}
		} catch (Exception e){
			e.printStackTrace();	
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return schNames;
	}

	/**
	 * Uses the same REGEXP matching as fetchSchdulersByCalName. Each CALENDAR blob is
	 * Java-deserialized and cast to HolidayCalendar. Any failure stops the loop and returns the
	 * calendars read so far.
	 */
	public List<HolidayCalendar> fetchCalendarsByNames(List<String> calenderNames) {
		List<HolidayCalendar> cals = new ArrayList<>();
		String sql = "SELECT CALENDAR from QRTZ_CALENDARS where calendar_name REGEXP ( ? )";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, String.join("|", calenderNames));
			result = stmt.executeQuery();
			while (result.next()) {
				HolidayCalendar cal = (HolidayCalendar)SerializationUtils.deserialize(result.getBlob("CALENDAR").getBinaryStream());
				cals.add(cal);
			}
		} catch (Exception e){
			e.printStackTrace();	
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return cals;
	}

	/**
	 * Matches names that end with the given text, because the pattern is "%" + name. It returns
	 * the first match or null, including when an error occurs.
	 */
	public String fetchCalendarByName(String calenderName) {
		String sql = "SELECT CALENDAR_NAME FROM QRTZ_CALENDARS where calendar_name like ?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, "%" + calenderName);
			result = stmt.executeQuery();
			if (result.next()) {
				return result.getString("CALENDAR_NAME");
			}
		} catch (Exception e){
			e.printStackTrace();	
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return null;
	}

	/**
	 * Matches the calendar name anywhere in the stored name. The "inner join ... where" form joins
	 * on the WHERE condition. Blank rule names are dropped.
	 */
	public List<String> fetchAssignedRuleCalendarsByCalName(String calName) {
		String sql = "SELECT br.name FROM  bg_rule_calendar bc inner join bg_bam_rules br where br.id = bc.RULE_ID and bc.calendar_name like ?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		List<String> ruleNames = new ArrayList<>();
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, "%" + calName + "%");
			result = stmt.executeQuery();
			while (result.next()) {
				String ruleName = result.getString("name");
				if(StringUtils.isNotBlank(ruleName)) {
					ruleNames.add(ruleName);
				}
			}
		} catch (Exception e){
			e.printStackTrace();	
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return ruleNames;
	}

	/**
	 * fetch calendar names assigned to a rule
	 * @param ruleId
	 * @return
	 */
	public List<String> fetchAssignedCalendarsByRuleId(int ruleId) {
		String sql = "SELECT CALENDAR_NAME FROM bg_rule_calendar where RULE_ID = ?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		List<String> calendarNames = new ArrayList<>();
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, ruleId);
			result = stmt.executeQuery();
			while (result.next()) {
				String calName = result.getString("CALENDAR_NAME");
				// Only the part after the first '/' is returned. Example: "grp/holidays" becomes
				// "holidays". assignCalsForRule accepts such a short name back through its suffix
				// lookup.
				if(calName.contains("/")) {
					calName = calName.substring(calName.indexOf("/")+1);
				}
				calendarNames.add(calName);
			}
		} catch (Exception e){
			e.printStackTrace();	
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return calendarNames;
	}

	void insertRuleCalendar(int ruleId, String calendarName) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();			
			StringBuilder sql = new StringBuilder();
			sql.append(
					"INSERT INTO bg_rule_calendar (RULE_ID,CALENDAR_NAME) ");
			sql.append("VALUES (?, ?)");
			Log.debug(getClass(), sql);
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, ruleId);
			stmt.setString(2, calendarName);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}

	/**
	 * Updates every column by id, then replaces the rule's calendar links. Each step uses its own
	 * connection, so a failure after the update leaves the old or partial calendar links in place.
	 */
	void updateRule(Rule rule) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("UPDATE bg_bam_rules SET ");			
			query.append(" sla_alert_interval=?");
			query.append(", sla_warn_interval=?");
			query.append(", name=?");
			query.append(", email=?");
			query.append(", email_warn=?");
			query.append(", monitor_account=?");
			query.append(", monitor_wf_group=?");
			query.append(", monitor_workflow=?");
			query.append(", notify_account=?");
			query.append(", notify_wf_group=?");
			query.append(", notify_workflow=?");
			query.append(", as2_id=?");
			query.append(", rule_type=?");
			query.append(", description=?");
			query.append(", rule_status=?");
			query.append(", icon=?");
			query.append(", autoresolve=?");
			query.append(", rule_pdc=?");
			query.append(", rule_pdc_warn=?");
			// The date is formatted here, but it is bound only after all earlier placeholders. The
			// order of the setX calls below must match the order of the appended columns.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String actvtnTmStr;
			try {
				actvtnTmStr = formatter.format(new Date(rule.getActivationTime().getTime()));
			} catch (Exception ex) {
				actvtnTmStr = "0000-00-00 00:00:00";
				Log.debug(getClass(), " Error getting rule ActivationTime" ,ex);
			}
			query.append(", activation_timestamp=?");
			query.append(", subject=?");
			query.append(", cron_expr=?");
			query.append(", recurrence_flag=?");
			query.append(" WHERE id=?");
			Log.debug(getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			int i = 1;
			stmt.setInt(i++, rule.getInterval());
			stmt.setInt(i++, rule.getWarn_interval());
			stmt.setString(i++, rule.getName());
			stmt.setString(i++, rule.getEmail());
			stmt.setString(i++, rule.getEmailwarn());
			stmt.setString(i++, rule.getMonitor_account());
			stmt.setString(i++, rule.getMonitor_wf_group());
			stmt.setString(i++, rule.getMonitor_workflow());
			stmt.setString(i++, rule.getNotify_account());
			stmt.setString(i++, rule.getNotify_wf_group());
			stmt.setString(i++, rule.getNotify_workflow());
			stmt.setString(i++, rule.getAs2_id());
			stmt.setString(i++, rule.getRule_type());
			stmt.setString(i++, rule.getDescription());
			stmt.setString(i++, rule.getStatus());
			stmt.setString(i++, rule.getIcon());
			stmt.setInt(i++, rule.isAutoResolve() ? 1 : 0);
			stmt.setString(i++, rule.getRule_pdc());
			stmt.setString(i++, rule.getRule_pdc_warn());
			stmt.setString(i++, actvtnTmStr);
			stmt.setString(i++, rule.getSubject());
			stmt.setString(i++, rule.getCronExpr());
			stmt.setInt(i++, rule.isRecurrence() ? 1 : 0);
			// The id is bound last because it fills the WHERE placeholder.
			stmt.setInt(i++, rule.getId());
			stmt.executeUpdate();
			//Delete existing calendars for rule and create new if assigned
			deleteCalendarsForRule(rule.getId());
			assignCalsForRule(rule.getCalendarNames(), rule.getId());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}

	void deleteCalendarsForRule(int ruleId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("DELETE from bg_rule_calendar WHERE RULE_ID=?");
			Log.debug(getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			stmt.setInt(1, ruleId);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}

	/**
	 * Only the rule row is removed. Its rows in bg_rule_calendar are not touched here.
	 */
	void deleteRule(Rule rule) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("DELETE from bg_bam_rules WHERE id=?");
			Log.debug(getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			stmt.setInt(1, rule.getId());
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}

	/**
	 * Returns max(rule_group_id) + 1. An aggregate always returns one row, so on an empty table
	 * getInt reads NULL as 0 and the result is 1. The else branch never runs. Two concurrent
	 * callers can receive the same id.
	 */
	int getNextGroupID() throws Exception {
		String sql = "SELECT max(rule_group_id) as max_id FROM bg_bam_rules";
		int grpId=0;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			result = stmt.executeQuery();
			if (result.next()) {
				grpId = result.getInt("max_id");
			} else {
				grpId=1;
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return grpId+1; //just increment old one by 1
	}
	
	public void resolveBamEvent(EventHistory eventHist) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("UPDATE bg_bam_event_history SET ");			
			query.append(" STATUS=?");
			query.append(", RESOLUTION_NOTES=?");
			query.append(", RESOLVED_BY=?");		
			// The resolution time is taken from the application clock, not the database clock.
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dtStr = formatter.format(date);
			query.append(", RESOLVED_TIMESTAMP=?");	
			query.append(" WHERE id=?");
			Log.debug(getClass(), query);
			
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, eventHist.getStatus());
			stmt.setString(2, eventHist.getResolution_notes());
			stmt.setString(3, eventHist.getResolved_by());
			stmt.setString(4, dtStr);
			// The id is bound as a string, and the database is left to convert it for the
			// comparison.
			stmt.setString(5, String.valueOf(eventHist.getId()));
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}
	/**
	 * Copies the rule into a history row. original_status and status both start as the rule's
	 * status. A null tp is stored as an empty string.
	 */
	public void saveBamEvent(Rule rule,String tp) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			if (tp == null) {
				tp = "";
			}
			StringBuilder sql = new StringBuilder();
			sql.append(
					"INSERT INTO bg_bam_event_history (rule_id,rule_group_id,trading_partner,original_status,status,action,rule_description,rule_email,rule_icon,rule_name,rule_sla_alert_interval,rule_sla_warn_interval,rule_type,rule_monitor_account,rule_monitor_wf_group,rule_monitor_workflow,as2_id,subject,resolved_by,resolution_notes,event_transactions,rule_pdc,details,cron_expr) ");
			sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			Log.debug(getClass(), sql);
			stmt = conn.prepareStatement(sql.toString());
			int i = 1;
			stmt.setInt(i++, rule.getId());
			stmt.setInt(i++, rule.getGroup_id());
			stmt.setString(i++, tp);
			stmt.setString(i++, rule.getStatus());
			stmt.setString(i++, rule.getStatus());
			stmt.setString(i++, "");
			stmt.setString(i++, rule.getDescription());
			// The email and pdc columns take the alert values only when the status is "ALERT" in
			// any case. For any other status they take the warn values.
			if("ALERT".equalsIgnoreCase(rule.getStatus())) {
				stmt.setString(i++, rule.getEmail());
			} else {
				stmt.setString(i++, rule.getEmailwarn());
			}
			stmt.setString(i++, rule.getIcon());
			stmt.setString(i++, rule.getName());
			stmt.setInt(i++, rule.getInterval());
			stmt.setInt(i++, rule.getWarn_interval());
			stmt.setString(i++, rule.getRule_type());
			stmt.setString(i++, rule.getMonitor_account());
			stmt.setString(i++, rule.getMonitor_wf_group());
			stmt.setString(i++, rule.getMonitor_workflow());
			stmt.setString(i++, rule.getAs2_id());
			stmt.setString(i++, rule.getEmailSubject());
			stmt.setString(i++, "");
			stmt.setString(i++, "");
			stmt.setString(i++, rule.getTransactionLinks());
			if("ALERT".equalsIgnoreCase(rule.getStatus())) {
				stmt.setString(i++, rule.getRule_pdc());
			} else {
				stmt.setString(i++, rule.getRule_pdc_warn());
			}
			stmt.setString(i++, rule.getDetails());
			stmt.setString(i++, rule.getCronExpr());
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}

  public EventHistory getBamEventById(int eventId) throws Exception {
    PreparedStatement stmt = null;
    ResultSet result = null;
    Connection conn = null;
    EventHistory eventHist = new EventHistory();
    try {
      conn = DBPool.getConnection();
      // build the query to run
      StringBuilder query = new StringBuilder();
      query.append("SELECT * FROM bg_bam_event_history bbeh " + "WHERE bbeh.ID = ?");
      Log.debug(this.getClass(), query.toString());
      // prepare the statement and add the parameters
      stmt = conn.prepareStatement(query.toString());
      stmt.setInt(1, eventId);
      // execute the query
      result = stmt.executeQuery();
      // read off all the event_history events
      while (result.next()) {
        String ruleId = result.getString("RULE_ID");
        Timestamp bgTimestamp = result.getTimestamp("BG_TIMESTAMP");
        String origStatus = result.getString("ORIGINAL_STATUS");
        String status = result.getString("STATUS");
        String resolutionNotes = result.getString("RESOLUTION_NOTES");
        String resolvedBy = result.getString("RESOLVED_BY");
        Timestamp resolvedTimestamp = result.getTimestamp("RESOLVED_TIMESTAMP");
        int ruleGroupId = result.getInt("RULE_GROUP_ID");
        int eventCount = result.getInt("EVENT_COUNT");
        String action = result.getString("ACTION");
        String ruleDescription = result.getString("RULE_DESCRIPTION");
        String ruleEmail = result.getString("RULE_EMAIL");
        String rulePdc = result.getString("RULE_PDC");
        String ruleIcon = result.getString("RULE_ICON");
        String ruleName = result.getString("RULE_NAME");
        String ruleSLAAlertInterval = result.getString("RULE_SLA_ALERT_INTERVAL");
        String ruleSLAWarnInterval = result.getString("RULE_SLA_WARN_INTERVAL");
        String ruleType = result.getString("RULE_TYPE");
        String ruleMonitorAccount = result.getString("RULE_MONITOR_ACCOUNT");
        String ruleMonitorWfGroup = result.getString("RULE_MONITOR_WF_GROUP");
        String ruleMonitorWorkflow = result.getString("RULE_MONITOR_WORKFLOW");
        String transLinks = result.getString("event_transactions");
        String details = result.getString("details");
        String as2Id = result.getString("as2_id");
        String subject = result.getString("subject");
        String cronExpr = result.getString("cron_expr");
        eventHist.setEvent_count(eventCount);
        eventHist.setEventTime(bgTimestamp);
        eventHist.setId(eventId);
        eventHist.setOriginal_status(origStatus);
        eventHist.setResolution_notes(resolutionNotes);
        eventHist.setResolved_by(resolvedBy);
        eventHist.setResolved_timestamp(resolvedTimestamp);
        eventHist.setRule_group_id(ruleGroupId);
        eventHist.setRule_id(Integer.parseInt(ruleId));
        eventHist.setStatus(status);
        eventHist.setDetails(details);
        eventHist.setAs2_id(as2Id);
        eventHist.setSubject(subject);
        eventHist.setCronExpr(cronExpr);
        eventHist.setAction(action);
        eventHist.setRuleDescription(ruleDescription);
        eventHist.setRuleEmail(ruleEmail);
        eventHist.setRulePdc(rulePdc);
        eventHist.setRuleIcon(ruleIcon);
        eventHist.setRuleName(ruleName);
        eventHist.setRuleSLAAlertInterval(ruleSLAAlertInterval);
        eventHist.setRuleSLAWarnInterval(ruleSLAWarnInterval);
        eventHist.setRuleType(ruleType);
        eventHist.setRuleMonitorAccount(ruleMonitorAccount);
        eventHist.setRuleMonitorWfGroup(ruleMonitorWfGroup);
        eventHist.setRuleMonitorWorkflow(ruleMonitorWorkflow);
        if (transLinks != null && transLinks.length() > 0) {
          eventHist.setTransactionLinks(transLinks);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      this.closeDBObjects(result, stmt, conn);
    }
    return eventHist;
  }

  /**
   * This method returns all of the most recent event history values from the
   * BAM_EVENT_HISTORY table. These are the various event values that were shown in
   * BAM @ the time of the event.
   * @return ArrayList of EventHistory objects
   */
  public ArrayList<EventHistory> getBamEventHistory(String[] filterStatuses, String accountName,
      String workflowGroupName, String workflowName) {
    return this.getBamEventHistory(filterStatuses, accountName, workflowGroupName, workflowName, -1,
        null);
  }

  public ArrayList<EventHistory> getBamEventHistory(String[] filterStatuses, String accountName,
      String workflowGroupName, String workflowName, int limit) {
    return this.getBamEventHistory(filterStatuses, accountName, workflowGroupName, workflowName,
        limit, null);
  }

  public ArrayList<EventHistory> getBamEventHistory(String[] filterStatuses, String accountName,
      String workflowGroupName, String workflowName, int limit, Timestamp bgtm) {
    PreparedStatement stmt = null;
    ResultSet result = null;
    Connection conn = null;
    ArrayList<EventHistory> list = new ArrayList<EventHistory>();
    try {
      conn = DBPool.getConnection();
      // build the query to run
      StringBuilder query = new StringBuilder();
      query.append("SELECT bbeh.ID as EVENT_ID, bbeh.RULE_ID, bbeh.EVENT_TRANSACTIONS, "
          + "bbeh.BG_TIMESTAMP, bbeh.ORIGINAL_STATUS,");
      query.append(" bbeh.STATUS, bbeh.RESOLUTION_NOTES, bbeh.RESOLVED_BY,"
          + " bbeh.RESOLVED_TIMESTAMP,");
      query.append(" bbeh.ACTION, bbeh.RULE_DESCRIPTION, bbeh.RULE_EMAIL, bbeh.RULE_ICON,");
      query.append(" bbeh.RULE_NAME, bbeh.RULE_SLA_ALERT_INTERVAL, bbeh.RULE_SLA_WARN_INTERVAL,");
      query.append(" bbeh.RULE_TYPE, bbeh.RULE_MONITOR_ACCOUNT, bbeh.RULE_MONITOR_WF_GROUP,"
          + " bbeh.DETAILS, bbeh.SUBJECT, bbeh.AS2_ID,");
      query.append(
          " bbeh.RULE_MONITOR_WORKFLOW, bbeh.TRADING_PARTNER, bbeh.RULE_GROUP_ID, bbeh.EVENT_COUNT, bbeh.RULE_PDC");
      query.append(" FROM bg_bam_event_history bbeh");
      // values bound to the '?' placeholders, in order
      ArrayList<String> params = new ArrayList<String>();
      // check to see if we are filtering on event statuses
      boolean hasWhereClause = false;
      if (filterStatuses != null || accountName != null || workflowGroupName != null
          || workflowName != null || bgtm != null) {
        if (filterStatuses != null && filterStatuses.length > 0) {
          StringBuilder inClause = new StringBuilder("bbeh.STATUS IN (");
          for (int i = 0; i < filterStatuses.length; i++) {
            if (i > 0) {
              inClause.append(", ");
            }
            inClause.append("?");
            params.add(filterStatuses[i]);
          }
          inClause.append(")");
          query.append(" WHERE ");
          query.append(inClause);
          hasWhereClause = true;
        }
        if (accountName != null && accountName.length() > 0 && !accountName.equalsIgnoreCase
            ("ALL")) {
          if (!hasWhereClause) {
            query.append(" WHERE ");
          } else {
            query.append(" AND ");
          }
          query.append("bbeh.RULE_MONITOR_ACCOUNT = ?");
          params.add(accountName);
          hasWhereClause = true;
        }//if account is not all
        if (workflowGroupName != null && workflowGroupName.length() > 0 && !workflowGroupName
            .equalsIgnoreCase("ALL")) {
          if (!hasWhereClause) {
            query.append(" WHERE ");
          } else {
            query.append(" AND ");
          }
          query.append("bbeh.RULE_MONITOR_WF_GROUP= ?");
          params.add(workflowGroupName);
          hasWhereClause = true;
        }//if wfg is not all
        if (workflowName != null && workflowName.length() > 0 && !workflowName.equalsIgnoreCase
            ("ALL")) {
          if (!hasWhereClause) {
            query.append(" WHERE ");
          } else {
            query.append(" AND ");
          }
          query.append("bbeh.RULE_MONITOR_WORKFLOW= ?");
          params.add(workflowName);
          hasWhereClause = true;
        }//if wf is not all
        if (bgtm != null) {
          if (!hasWhereClause) {
            query.append(" WHERE ");
          } else {
            query.append(" AND ");
          }
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String bgtmStr = formatter.format(new java.util.Date(bgtm.getTime()));
          query.append("bbeh.BG_TIMESTAMP>= ").append(this.quote(bgtmStr));
        }
      }//if filter statuses != null || accountName!='' ETC
      query.append(" ORDER BY bbeh.BG_TIMESTAMP DESC");
      if (limit > 0) {
        query.append(" LIMIT ").append(limit);
      }
      Log.debug(this.getClass(), query.toString());
      // prepare the statement and add the parameters
      stmt = conn.prepareStatement(query.toString());
      for (int i = 0; i < params.size(); i++) {
        stmt.setString(i + 1, params.get(i));
      }
      // execute the query
      result = stmt.executeQuery();
      // read off all the event_history events
      while (result.next()) {
        int eventId = result.getInt("EVENT_ID");
        String ruleId = result.getString("RULE_ID");
        Timestamp bgTimestamp = result.getTimestamp("BG_TIMESTAMP");
        String origStatus = result.getString("ORIGINAL_STATUS");
        String status = result.getString("STATUS");
        String resolutionNotes = result.getString("RESOLUTION_NOTES");
        String resolvedBy = result.getString("RESOLVED_BY");
        Timestamp resolvedTimestamp = result.getTimestamp("RESOLVED_TIMESTAMP");
        int ruleGroupId = result.getInt("RULE_GROUP_ID");
        int eventCount = result.getInt("EVENT_COUNT");
        String transLinks = result.getString("event_transactions");
        String action = result.getString("ACTION");
        String ruleDescription = result.getString("RULE_DESCRIPTION");
        String ruleEmail = result.getString("RULE_EMAIL");
        String rulePdc = result.getString("RULE_PDC");
        String ruleIcon = result.getString("RULE_ICON");
        String ruleName = result.getString("RULE_NAME");
        String ruleSLAAlertInterval = result.getString("RULE_SLA_ALERT_INTERVAL");
        String ruleSLAWarnInterval = result.getString("RULE_SLA_WARN_INTERVAL");
        String ruleType = result.getString("RULE_TYPE");
        String ruleMonitorAccount = result.getString("RULE_MONITOR_ACCOUNT");
        String ruleMonitorWfGroup = result.getString("RULE_MONITOR_WF_GROUP");
        String ruleMonitorWorkflow = result.getString("RULE_MONITOR_WORKFLOW");
        String details = result.getString("details");
        String as2Id = result.getString("as2_id");
        String subject = result.getString("subject");
        // add this to the events list
        EventHistory eventHist = new EventHistory();
        eventHist.setEvent_count(eventCount);
        eventHist.setEventTime(bgTimestamp);
        eventHist.setId(eventId);
        eventHist.setOriginal_status(origStatus);
        eventHist.setResolution_notes(resolutionNotes);
        eventHist.setResolved_by(resolvedBy);
        eventHist.setResolved_timestamp(resolvedTimestamp);
        eventHist.setRule_group_id(ruleGroupId);
        eventHist.setRule_id(Integer.parseInt(ruleId));
        eventHist.setStatus(status);
        eventHist.setDetails(details);
        eventHist.setAs2_id(as2Id);
        eventHist.setSubject(subject);
        if (transLinks != null && transLinks.length() > 0) {
          eventHist.setTransactionLinks(transLinks);
        }
        eventHist.setAction(action);
        eventHist.setRuleDescription(ruleDescription);
        eventHist.setRuleEmail(ruleEmail);
        eventHist.setRulePdc(rulePdc);
        eventHist.setRuleIcon(ruleIcon);
        eventHist.setRuleName(ruleName);
        eventHist.setRuleSLAAlertInterval(ruleSLAAlertInterval);
        eventHist.setRuleSLAWarnInterval(ruleSLAWarnInterval);
        eventHist.setRuleType(ruleType);
        eventHist.setRuleMonitorAccount(ruleMonitorAccount);
        eventHist.setRuleMonitorWfGroup(ruleMonitorWfGroup);
        eventHist.setRuleMonitorWorkflow(ruleMonitorWorkflow);
        list.add(eventHist);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      this.closeDBObjects(result, stmt, conn);
    }
    return list;
  }

  /**
   * This method returns the services from the service history that belong to the given
   * account and workflow group ("ALL" matches every workflow group of the account).
   * @param accountName The name of the account for which see the schedules for.
   * @param wfGroup The name of the group for which we see the schedules for within an account.
   * @return HashMap with list of ServiceLog objects and integers to determine display
   * sizes.
   */
  public HashMap<String, ArrayList<?>> getRealTimeScheduleMap(String accountName, String wfGroup,
      String sortBy) {
    HashMap<String, ArrayList<?>> retMap = new HashMap();
    ArrayList<ServiceLog> retScheds = new ArrayList<ServiceLog>();
    ArrayList<ServiceLog> realTimeScheds = new ArrayList<ServiceLog>();
    try {
      realTimeScheds = getServiceHistory();
    } catch (Throwable th) {
      Log.debug(this.getClass(), "Could not retrieve service history: ", th);
    }
    if (realTimeScheds == null) {
      realTimeScheds = new ArrayList<ServiceLog>();
    }
    int maxLengthGrp = -1;
    int maxLengthWkflw = -1;
    int maxLengthSched = -1;
    for (ServiceLog sched : realTimeScheds) {
      //filter on accountName and wfGroup
      if (accountName != null && accountName.length() > 0 && accountName.equalsIgnoreCase(sched
          .getAccountName())) {
        if (wfGroup != null && wfGroup.length() > 0 && (wfGroup.equalsIgnoreCase(sched
            .getWFGroup()) || wfGroup.equalsIgnoreCase("ALL"))) {
          //then this event qualifies
          retScheds.add(sched);
          String groupName = sched.getWFGroup();
          String schedName = sched.getName();
          String wfName = sched.getWFName();
          if (groupName != null && groupName.length() > maxLengthGrp) {
            maxLengthGrp = groupName.length();
          }
          if (schedName != null && schedName.length() > maxLengthSched) {
            maxLengthSched = schedName.length();
          }
          if (wfName != null && wfName.length() > maxLengthWkflw) {
            maxLengthWkflw = wfName.length();
          }
        }
      }
    }
    if (retScheds.size() > 0) {
      Collections.sort(retScheds, new ScheduleSort(sortBy != null ? sortBy : "lD"));
      retMap.put("REALTIMESCHEDS", retScheds);
    }
    ArrayList<String> lengths = new ArrayList();
    lengths.add(String.valueOf(maxLengthGrp));
    lengths.add(String.valueOf(maxLengthWkflw));
    lengths.add(String.valueOf(maxLengthSched));
    retMap.put("MAXLENGTHS", lengths);
    return retMap;
  }

  public void saveFileHistory(String userId, String wfId, String filePath, String comment) {
    if (filePath == null) {
      return;
    }
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn = DBPool.getConnection();
      StringBuilder sql = new StringBuilder();
      sql.append("INSERT INTO bg_wf_file_history (USER_ID,WF_ID,FILE_PATH,COMMENT) ");
      sql.append("VALUES (?, ?, ?, ?)");
      Log.debug(this.getClass(), sql);
      stmt = conn.prepareStatement(sql.toString());
      stmt.setString(1, userId);
      stmt.setString(2, wfId);
      stmt.setString(3, filePath);
      stmt.setString(4, comment);
      stmt.execute();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      this.closeDBObjects(null, stmt, conn);
    }
  }

  public ArrayList<HashMap<String, String>> getFileHistoryForWorkFlowID(String wfId)
      throws Exception {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet result = null;
    ArrayList<HashMap<String, String>> files = new ArrayList();
    try {
      conn = DBPool.getConnection();
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT bh.ID, bh.USER_ID, bh.WF_ID, bh.FILE_PATH, bh.COMMENT");
      sql.append(", date_format(bh.BG_TIMESTAMP, '%M %d, %Y %H:%i') AS DISPLAY_Date");
      sql.append(", bh.BG_TIMESTAMP,bu.USERNAME");
      sql.append(" FROM bg_wf_file_history bh, bg_portal_user bu");
      sql.append(" WHERE bh.USER_ID = bu.ID AND WF_ID=");
      sql.append("?").append(" ORDER BY bh.BG_TIMESTAMP DESC");
      Log.debug(this.getClass(), sql.toString());
      stmt = conn.prepareStatement(sql.toString());
      stmt.setString(1, wfId);
      result = stmt.executeQuery();
      while (result.next()) {
        HashMap<String, String> fileMap = new HashMap();
        fileMap.put("ID", result.getString(1));
        fileMap.put("USER_ID", result.getString(2));
        fileMap.put("WF_ID", result.getString(3));
        fileMap.put("FILE_PATH", result.getString(4));
        fileMap.put("COMMENT", result.getString(5));
        fileMap.put("DISPLAY_Date", result.getString(6));
        fileMap.put("BG_TIMESTAMP", result.getTimestamp(7).toString());
        fileMap.put("USER_NAME", result.getString(8));
        files.add(fileMap);
      }
    } catch (SQLException se) {
      if (!(se.getMessage().contains("Truncation") || se.getMessage().contains("truncation"))) {
        throw se;
      }
    } finally {
      this.closeDBObjects(result, stmt, conn);
    }
    return files;
  }

  /**
   * This method returns an ArrayList of strings representing the tables in the
   * Database.
   * @param tblNmPattern
   *          - a pattern for the table name to look for
   * @return an ArrayList of strings representing the tables in the Database
   */
  public ArrayList<String> getTableNames(String tblNmPattern) {
    ArrayList<String> list = new ArrayList<String>();
    String catalog = null;
    String schemaPattern = "%";
    String[] types = {"TABLE"};
    Connection conn = null;
    ResultSet rs = null;
    try {
      conn = DBPool.getConnection();
      DatabaseMetaData md = conn.getMetaData();
      rs = md.getTables(catalog, schemaPattern, tblNmPattern, types);
      while (rs.next()) {
        String tblNm = rs.getString("TABLE_NAME");
        list.add(tblNm);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return list;
  }//ends getTableNames()

  public LinkedHashMap<String, ArrayList<?>> findByDynamicSQL(String dynSQL)
      throws Exception {
    LinkedHashMap<String, ArrayList<?>> returnMap = new LinkedHashMap();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = DBPool.getConnection();
      StringBuilder sql = new StringBuilder();
      sql.append(dynSQL);
      Log.debug(this.getClass(), sql);
      stmt = conn.prepareStatement(sql.toString());
      rs = stmt.executeQuery();
      ResultSetMetaData rsmd = rs.getMetaData();
      while (rs.next()) {
        String srowNum = String.valueOf(rs.getRow());
        int colCount = rsmd.getColumnCount();
        ArrayList<String> arr = new ArrayList();
        for (int i = 1; i < colCount + 1; i++) {
          arr.add(rsmd.getColumnName(i));
          arr.add(rs.getString(i));
        }
        returnMap.put(srowNum, arr);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new Exception(e);
    } finally {
      this.closeDBObjects(rs, stmt, conn);
    }
    return returnMap;
  }//ENDS findByDynamicSQL(String dynSQL)

  /**
   * Gets the adapter types that appear in the service history.
   */
  public ArrayList<String> getServiceAdapters() throws Exception {
    String sql =
        "SELECT ADAPTER_TYPE FROM bg_xref_adapter_type WHERE ID IN(SELECT "
            + "DISTINCT adapter_type_xref FROM bg_service_history)"
            + " ORDER BY ADAPTER_TYPE";
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet result = null;
    ArrayList<String> adapters = new ArrayList<String>();
    try {
      conn = DBPool.getConnection();
      stmt = conn.prepareStatement(sql);
      result = stmt.executeQuery();
      while (result.next()) {
        String adapterType = result.getString("ADAPTER_TYPE");
        if (adapterType != null && adapterType.length() > 0) {
          adapters.add(adapterType);
        }
      } //while there are results
    } finally {
      this.closeDBObjects(result, stmt, null);
      this.closeConnection(conn, false);
    }
    return adapters;
  }

  public String getUserIdByName(final String name) throws Exception {
    return DBPool.with(new ManagedConnection<String>() {
      @Override
      public String process(Connection conn) throws SQLException {
        ManagedStatement stmt = new ManagedStatement("SELECT ID FROM bg_portal_user WHERE "
            + "username=?", ImmutableList.of(ManagedValueFactory.stringVal(name)));
        return stmt.executeQuery(conn, new ManagedResultSet<String>() {
          @Override
          public String process(ResultSet rs) throws SQLException {
            if (rs.next()) {
              return rs.getString("ID");
            }
            return "";
          }
        });
      }
    });
  }
	

	
	public ConnectSite insertSite(final ConnectSite site){
		try {
			return DBPool.with(new ManagedTransaction<ConnectSite>() {
				@Override
				public ConnectSite process(Connection conn) throws SQLException {
					List<String> fieldNames = new ArrayList<String>();
					List<ManagedValue> values = new ArrayList<>();
					
					Date now = new Date();
					fieldNames.add("ORG_NAME"); values.add(ManagedValueFactory.stringVal(site.getOrgName()));
					fieldNames.add("BRANCH_NAME"); values.add(ManagedValueFactory.stringVal(site.getBranchName()));
					fieldNames.add("CONNECTION_TYPE"); values.add(ManagedValueFactory.stringVal(site.getConnectionType()));
					fieldNames.add("USERNAME"); values.add(ManagedValueFactory.stringVal(site.getUsername()));
					fieldNames.add("IP_ADDRESS"); values.add(ManagedValueFactory.stringVal(site.getIp_address()));
					fieldNames.add("MAC_ADDRESS"); values.add(ManagedValueFactory.stringVal(site.getMac_address()));
					fieldNames.add("OS_TYPE"); values.add(ManagedValueFactory.stringVal(site.getOsType()));
					fieldNames.add("TIMEZONE"); values.add(ManagedValueFactory.stringVal(site.getTimezone()));
					fieldNames.add("LAST_ACCESS_TIME"); values.add(ManagedValueFactory.dateVal(now));
					fieldNames.add("CREATION_DATE"); values.add(ManagedValueFactory.dateVal(now));
					fieldNames.add("STATUS"); values.add(ManagedValueFactory.stringVal(site.getStatus()));
					fieldNames.add("URL"); values.add(ManagedValueFactory.stringVal(site.getUrl()));
					fieldNames.add("VERSION"); values.add(ManagedValueFactory.stringVal(site.getVersion()));
					fieldNames.add("PUBLIC_KEY"); values.add(ManagedValueFactory.stringVal(site.getPublicKey()));
					
					// Everything below runs inside the same transaction, so the id read next
					// belongs to this insert, and the config rows and user link are written under
					// that id.
					insert(conn, "BG_CONNECT_SITES", fieldNames, values);

					// Set the ID in the site object
					long id = lastInsertId(conn);
					site.setSiteId(id);

					// The insert methods report failures through their returned lists, which are
					// ignored here, so a failed config insert does not stop the site insert.
					insertSiteFileConfig(site, conn);
					insertSiteSocketConfig(site, conn);

					processSiteUserLink(site, conn);
					return site;
				}
				
			});
			
		} catch (Exception e) {
			Log.warn(getClass(), "Could not insert site");
			Log.debug(getClass(), e);
			return null;
		}
	}
	
	/**
	 * Links the site to the user or group user named by its username, adding a row only when no
	 * link exists yet. Errors are logged and not rethrown, so the caller's transaction goes on.
	 */
	public void processSiteUserLink(ConnectSite site, Connection conn) throws BridgeGateException{
		// Sites with no stored id cannot be linked yet.
		if(site == null || site.getSiteId() <= 0){ return; }
		
		PreparedStatement stmt = null;
		try {
			
			String siteId = String.valueOf(site.getSiteId());
			
			AdminPersister ap = AdminPersister.getInstance();
			User _user = ap.getUserOrGroupUserWithoutPassword(site.getUsername());
			
			if(siteId != null && !siteId.isEmpty() && _user != null && _user.getId() != null){
				String userId = String.valueOf(_user.getId());
				boolean alreadyExists = ap.doesUserSiteLinkExist(userId,siteId);
				if(!alreadyExists){
                    StringBuilder sql = new StringBuilder("INSERT INTO bg_connect_sites_user (USER_ID, SITE_ID) values (");
                    sql.append(userId).append(",").append(siteId).append(")");
                    Log.debug(getClass(), sql);
                    // INSERT THE NEW USER/SITE LINK
                    stmt = conn.prepareStatement(sql.toString());
                    stmt.executeUpdate(sql.toString());
				}
			}
			
		} catch (Exception e) {
			Log.warn(getClass(), "Could not process Site User Link");
			Log.debug(getClass(), e);
		}
		finally {
			closeDBObjects(null, stmt, null);
		}
	}
	
	
	

	/**
	 * Returns an empty list on success, or a one-element list holding the error message. The site
	 * must already have an id of 1 or more.
	 */
	public List<String> insertSiteFileConfig(ConnectSite site, Connection conn) {
		if(site == null || site.getSiteId() < 1){
			return ImmutableList.of("The site has not been initialized");
		}

		PreparedStatement stmt = null;
		try {
			StringBuilder query = new StringBuilder();
			query.append("INSERT INTO BG_CONNECT_FILE_CONFIG (SITE_ID, FILE_DELIVERY_SCHEDULE_ID, TIME_TO_EXECUTE, ARCHIVE_LOCATION, DOWNLOAD_LOCATION, SOURCE_LOCATION, SOURCE_MASK, ARCHIVE_FLAG, DELETE_FLAG, ACCOUNT, WFGROUP, WORKFLOW)");
			query.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			Log.debug(getClass(), query.toString());
			stmt = conn.prepareStatement(query.toString());

			stmt.setLong(1, site.getSiteId());
			stmt.setString(2, site.getFileDeliveryScheduleId());
			stmt.setString(3, site.getTimeToExecute());
			stmt.setString(4, site.getArchiveLocation());
			stmt.setString(5, site.getDownloadLocation());
			stmt.setString(6, site.getSourceLocation());
			stmt.setString(7, site.getSourceMask());
			stmt.setBoolean(8, site.getArchiveFlag());
			stmt.setBoolean(9, site.getDeleteFlag());
			stmt.setString(10, site.getFileAccount());
            stmt.setString(11, site.getFileWfGroup());
            stmt.setString(12, site.getFileWfName());

            stmt.executeUpdate();
		} catch (Exception e) {
			Log.warn(getClass(), "Could not insert File Config");
			Log.debug(getClass(), e);
			return ImmutableList.of("Could not insert file configuration: " + e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return ImmutableList.of();
	}
	
	/**
	 * Same contract as insertSiteFileConfig: an empty list means success, and an unset id returns
	 * an error message without touching the database.
	 */
	public List<String> insertSiteSocketConfig(ConnectSite site, Connection conn) {
		if(site == null || site.getSiteId() < 1){
			return ImmutableList.of("The site has not been initialized");
		}

		PreparedStatement stmt = null;
		try {
			StringBuilder query = new StringBuilder();
			query.append("INSERT INTO BG_CONNECT_SOCKET_CONFIG (SITE_ID, SOCKET_PORT, SOCKET_KEEP_ALIVE, SOCKET_SYNCHRONOUS, EOD_CHAR, TIMEOUT, ACCOUNT, WFGROUP, WORKFLOW)");
			query.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			Log.debug(getClass(), query.toString());
			stmt = conn.prepareStatement(query.toString());

			stmt.setLong(1, site.getSiteId());
			stmt.setString(2, site.getSocket_port());
			stmt.setBoolean(3, site.isSocket_keep_alive());
			stmt.setBoolean(4, site.isSocket_synchronous());
			stmt.setString(5, site.getPersistableEOD());
			stmt.setLong(6, site.getTimeout());
			stmt.setString(7, site.getSocketAccount());
            stmt.setString(8, site.getSocketWfGroup());
            stmt.setString(9, site.getSocketWfName());
			stmt.executeUpdate();
		} catch (Exception e) {
			Log.warn(getClass(), "Could not insert Socket Config");
			Log.debug(getClass(), e);
			return ImmutableList.of("Could not insert socket configuration: " + e.getMessage());
		} finally {
			closeDBObjects(null, stmt, null);
		}
		
		return ImmutableList.of();
	}
	
	/**
	 * Removes the site and its file config, socket config and user link rows in one batch. Returns
	 * false without any delete when the site or its username is missing, and returns false when
	 * any statement fails.
	 */
	public boolean deleteSite(ConnectSite site) throws Exception {
		boolean success = true;
		if (site == null || Strings.isNullOrEmpty(site.getUsername())) {
			return false;
		}
		Statement stmt = null;
		Connection conn = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			stmt.addBatch("DELETE FROM BG_CONNECT_SITES WHERE SITE_ID = "+site.getSiteId());
			stmt.addBatch("DELETE FROM BG_CONNECT_FILE_CONFIG WHERE SITE_ID = "+site.getSiteId());
			stmt.addBatch("DELETE FROM BG_CONNECT_SOCKET_CONFIG WHERE SITE_ID = "+site.getSiteId());
			stmt.addBatch("DELETE FROM BG_CONNECT_SITES_USER WHERE SITE_ID = "+site.getSiteId());
			stmt.executeBatch();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
		return success;
	}
	
	/**
	 * Returns None for ids of zero or less, for no matching row, or on any error. The left joins
	 * keep a site that has no file or socket config.
	 */
	public Option<ConnectSite> lookupConnectSite(final long id) {
		if(id <= 0){ return None.of(); }
		try {
			return DBPool.with(new ManagedConnection<Option<ConnectSite>>() {
				@Override
				public Option<ConnectSite> process(Connection conn) throws SQLException {
					ManagedStatement stmt = new ManagedStatement("SELECT BCS.SITE_ID, BCSC.SITE_ID AS socket_site_id,"
							+ " BCFC.SITE_ID AS file_site_id, ORG_NAME, BRANCH_NAME, BCSC.ACCOUNT, BCSC.WFGROUP, BCSC.WORKFLOW,"
							+ " URL, CREATION_DATE, CONNECTION_TYPE, USERNAME, IP_ADDRESS, MAC_ADDRESS,"
							+ " OS_TYPE, TIMEZONE, STATUS, SOCKET_PORT, SOCKET_KEEP_ALIVE, SOCKET_SYNCHRONOUS, EOD_CHAR, TIMEOUT,"
							+ " LAST_ACCESS_TIME, SERVICE_UP_TIME, VERSION, PUBLIC_KEY,"
							+ " FILE_DELIVERY_SCHEDULE_ID, TIME_TO_EXECUTE, ARCHIVE_LOCATION, DOWNLOAD_LOCATION, SOURCE_LOCATION, SOURCE_MASK,"
							+ " ARCHIVE_FLAG, DELETE_FLAG, BCFC.ACCOUNT, BCFC.WFGROUP, BCFC.WORKFLOW FROM BG_CONNECT_SITES as BCS"
							+ " LEFT JOIN `BG_CONNECT_FILE_CONFIG` AS BCFC ON BCS.SITE_ID = BCFC.SITE_ID"
							+ " LEFT JOIN `BG_CONNECT_SOCKET_CONFIG` AS BCSC ON BCS.SITE_ID = BCSC.SITE_ID"
							+ " WHERE BCS.SITE_ID = ?", ImmutableList.<ManagedValue>of(ManagedValueFactory.longVal(id)));
					
					return stmt.executeQuery(conn, new ManagedResultSet<Option<ConnectSite>>() {
						@Override
						public Option<ConnectSite> process(ResultSet rs) throws SQLException {
							if (rs.next()) {
								try {
									ConnectSite site = fillConnectSite(rs);
									return Some.of(site);
								} catch (Exception e) {
									Log.warn(getClass(), "Could not load info for site " + id);
									Log.debug(getClass(), e);
									return None.of();
								}
							} 
							return None.of();
						}
					});
				}	
			});
			
		} catch (Exception e) {
			Log.warn(getClass(), "Could not load info for site " + id);
			Log.debug(getClass(), e);
			return None.of();
		}	
	}
	
	public ConnectSite getOrCreateSite(ConnectSite site, boolean includeActivity) throws Exception{
		return getOrCreateSite(site, includeActivity, new HashMap<String, String>(), false, new HashMap<String, String>());
	}
	
	/**
	 * Returns null for a missing site or username. Stats are always added to an existing site;
	 * tracking is added only when includeTracking is set.
	 */
	public ConnectSite getOrCreateSite(ConnectSite site, boolean includeActivity, final Map<String, String> activityFilters, boolean includeTracking, final Map<String, String> trackingFilters) throws Exception{
		if (site == null || Strings.isNullOrEmpty(site.getUsername())) {
			return null;
		}
		
		// The site doesn't exist yet, so go ahead and insert it and return the full site object
		if(site.getSiteId() <= 0){
			return insertSite(site);
		}
		
		Option<ConnectSite> siteOpt = lookupConnectSite(site.getSiteId()).map(new Function<ConnectSite, ConnectSite>() {
			@Override
			public ConnectSite apply(ConnectSite input) {
				return getSiteStats(input);
			}
		});
		
		// The result of this map is discarded; the activity step only has effect if
		// getSiteActivity changes the site object in place.
		siteOpt.map(new Function<ConnectSite, ConnectSite>() {
					@Override
					public ConnectSite apply(ConnectSite input) {
						return includeActivity ? getSiteActivity(input, activityFilters) : input;
					}
				});
				
		// Transaction information
		return siteOpt.map(new Function<ConnectSite,ConnectSite>() {
					@Override
					public ConnectSite apply(ConnectSite input) {
						return includeTracking ? fillInConnectSiteTracking(input, trackingFilters) : input ;
					}
				}).orNull();
	}

	public ArrayList<ConnectSite> getSitesByUser(String username) throws Exception{
		return getSitesByUser(username,false);
	}
	
	public ArrayList<ConnectSite> getSitesByUser(String username, boolean includeStats) throws Exception{
		return getSitesByUser(username, includeStats, false);
	}
	
	public ArrayList<ConnectSite> getSitesByUser(String username, boolean includeStats, boolean includeTracking) throws Exception{
		return getSitesByUser(username, includeStats, includeTracking, null, false);
	}

	public ArrayList<ConnectSite> getSitesByUser(String username, boolean includeStats, boolean includeTracking, Map<String, String> filterBy, boolean useUserSiteIDList) throws Exception{
		return getSitesByUser(username, includeStats, includeTracking, filterBy, useUserSiteIDList, null);
	}
	
	// this is used as the actual method that is always ran
	public ArrayList<ConnectSite> getSitesByUser(String username, boolean includeStats, boolean includeTracking, Map<String, String> filterBy, boolean useUserSiteIDList, String[] users) throws Exception{
		
		ArrayList<ConnectSite> sites = new ArrayList<>();
		
		PreparedStatement stmt = null;
		ResultSet result = null;
		Connection conn = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder();			
			query.append("SELECT BCS.SITE_ID, BCSC.SITE_ID AS socket_site_id,"
							+ " BCFC.SITE_ID AS file_site_id, ORG_NAME, BRANCH_NAME, BCSC.ACCOUNT, BCSC.WFGROUP, BCSC.WORKFLOW,"
							+ " URL, CREATION_DATE, CONNECTION_TYPE, USERNAME, IP_ADDRESS, MAC_ADDRESS,"
							+ " OS_TYPE, TIMEZONE, STATUS, SOCKET_PORT, SOCKET_KEEP_ALIVE, SOCKET_SYNCHRONOUS, EOD_CHAR, TIMEOUT,"
							+ " LAST_ACCESS_TIME, SERVICE_UP_TIME, VERSION, PUBLIC_KEY,"
							+ " FILE_DELIVERY_SCHEDULE_ID, TIME_TO_EXECUTE, ARCHIVE_LOCATION, DOWNLOAD_LOCATION, SOURCE_LOCATION, SOURCE_MASK,"
							+ " ARCHIVE_FLAG, DELETE_FLAG, BCFC.ACCOUNT, BCFC.WFGROUP, BCFC.WORKFLOW FROM BG_CONNECT_SITES as BCS ");
			
			List<String> siteIDList = useUserSiteIDList ?   getUserSiteIDList(username) : null;
			
			// The site-ID branch is taken only when the list is non-empty and the username is not
			// "ALL"; otherwise the query falls back to matching by USERNAME alone, so an empty ID
			// list never produces an empty IN clause.
			if(useUserSiteIDList && siteIDList != null && !siteIDList.isEmpty() && !"ALL".equals(username)){
				query.append(" LEFT JOIN `BG_CONNECT_FILE_CONFIG` AS BCFC ON BCS.SITE_ID = BCFC.SITE_ID"
						+ " LEFT JOIN `BG_CONNECT_SOCKET_CONFIG` AS BCSC ON BCS.SITE_ID = BCSC.SITE_ID ");
				
				query.append(" WHERE ( BCS.SITE_ID IN (");
				// The IN list is built from the stored id strings by flatten; those values come
				// from getUserSiteIDList rather than from request input.
				query.append(new DBUtils().flatten((ArrayList<String>) siteIDList, true)).append(" )");
				
				if(users != null && users.length > 0){
				    query.append(" OR " + buildInPlaceholders("USERNAME", users.length) + ") ");
                } else if(username == null || username.isEmpty() || "ALL".equals(username)){
                    // DO NOTHING
				} else {
				    query.append(" OR USERNAME = ? ) ");
				}
			} else {
			    if(users != null && users.length > 0){
			        query.append(" LEFT JOIN `BG_CONNECT_FILE_CONFIG` AS BCFC ON BCS.SITE_ID = BCFC.SITE_ID"
                            + " LEFT JOIN `BG_CONNECT_SOCKET_CONFIG` AS BCSC ON BCS.SITE_ID = BCSC.SITE_ID WHERE " + buildInPlaceholders("USERNAME", users.length));
                } else if(username == null || username.isEmpty() || "ALL".equals(username)) {
                    query.append(" LEFT JOIN `BG_CONNECT_FILE_CONFIG` AS BCFC ON BCS.SITE_ID = BCFC.SITE_ID"
								+ " LEFT JOIN `BG_CONNECT_SOCKET_CONFIG` AS BCSC ON BCS.SITE_ID = BCSC.SITE_ID");
				} else {
					query.append(" LEFT JOIN `BG_CONNECT_FILE_CONFIG` AS BCFC ON BCS.SITE_ID = BCFC.SITE_ID"
							+ " LEFT JOIN `BG_CONNECT_SOCKET_CONFIG` AS BCSC ON BCS.SITE_ID = BCSC.SITE_ID WHERE USERNAME = ? ");
				}
			}
			
			boolean hasSiteFilter = hasSiteFilter(filterBy);
			
			// When the username is "ALL" no WHERE clause has been written yet, so the filter
			// starts its own WHERE with no leading AND. For a null or empty username the query
			// also has no WHERE, yet " AND " is still used.
			if(hasSiteFilter){
				String andPart = " AND ";
				if("ALL".equals(username)){
					query.append(" WHERE ");
					andPart = "";
				}
				
				query = buildSiteFilterByQuery(andPart, query, filterBy);
			}
			
			Log.debug(getClass(), query.toString());
			
			stmt = conn.prepareStatement(query.toString());
			
			int idx = 0;
			
			// Bind order must follow the placeholder order built above: every entry of users
			// first, else the single username, and only then the filter values starting after idx.
			// If users is non-empty the username is not bound even when it was also given.
			if(users != null && users.length > 0){
				for(String user : users){
					++idx;
					stmt.setString(idx, user);
				}
			} else if(username != null && !username.isEmpty() && !"ALL".equals(username)){
				++idx;
				stmt.setString(idx, username);
			}
			
			if(hasSiteFilter){
				stmt = buildSiteFilterByStatement(idx, stmt, filterBy);
			}
			
			Log.debug(getClass(), stmt.toString());
			
			result = stmt.executeQuery();
			
			while(result.next()){
				ConnectSite site = fillConnectSite(result);
				
				boolean addSite = true;
				
				// HEART BEAT ATTRIBUTES
				if(filterBy != null && filterBy.get("uptime") != null && !filterBy.get("uptime").isEmpty()){
					addSite = false;
					
					try {
						if(site != null && site.getServerUpTime() > 0){
	
		                    DateTime now = DateTime.now();
		                    DateTime last = new DateTime(site.getLastAccessed());
		                    // Example: with a heartbeat interval of 60000 ms the cutoff is 300000
		                    // ms (five minutes) before now.
		                    DateTime cutoff = now.minus(BridgeGateController.getSiteDefaultHeartBeatInterval() * 5);
		                    
		                    if(!last.isAfter(cutoff)){
		                    	addSite = true;
		                    }
						} else { addSite = true; }
					} catch (Exception e){
						Log.debug(getClass(), "", e);
					}
					
					if(!"OFFLINE".equalsIgnoreCase(filterBy.get("uptime"))){
						addSite = !addSite;
					}						
				}
					
				if(addSite){
					site = getSiteStats(site);
	
					if(includeStats){
						// A failure to load stats is logged and the site is still included without
						// them.
						try {
							ConnectSiteStats stat = getInstance().getLastStats(site);
							if(stat != null){
								site.addConnectSiteStats(stat);
							}
						} catch (Exception ex){
							String err = "An error occurred getting Stats for site ["+site.getSiteId()+"]: "+ex.getLocalizedMessage();
							Log.debug(getClass(), err, ex);
						}
					}
					
		            if(includeTracking){
		            	site = fillInConnectSiteTracking(site, new HashMap<String, String>());
		            }
					
					sites.add(site);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(result, stmt, conn);
		}
		return sites;
	}
	
	/**
	 * Builds "column IN (?, ?, ?)" for count 3. A count of zero would produce "column IN ()", so
	 * callers pass it only when the array is non-empty.
	 */
	private String buildInPlaceholders(String column, int count){
		StringBuilder sb = new StringBuilder(column).append(" IN (");
		for(int i = 0; i < count; i++){
			if(i > 0){ sb.append(", "); }
			sb.append("?");
		}
		return sb.append(")").toString();
	}
	
	/**
	 * True when any filter that buildSiteFilterByQuery handles is present. startdate and enddate
	 * count when present even if empty, unlike the other keys.
	 */
	public boolean hasSiteFilter(Map<String, String> filterBy){
		boolean hasSiteFilter = false;
		
		try {
			if (filterBy != null && !filterBy.isEmpty()) {
				String siteid = filterBy.get("siteid");
				String field = filterBy.get("field");
				String contains = filterBy.get("contains");
				String startdate = filterBy.get("startdate");
				String enddate = filterBy.get("enddate");
				String status = filterBy.get("status");
				String protocol = filterBy.get("protocol");
				
				if(siteid != null && !siteid.isEmpty()){
					hasSiteFilter = true;
				}
				if(field != null && !field.isEmpty() && contains != null && !contains.isEmpty()){
					hasSiteFilter = true;
				}
				if(status != null && !status.isEmpty()){
					hasSiteFilter = true;
				}
				if(protocol != null && !protocol.isEmpty()){
					hasSiteFilter = true;
				}
				if(startdate != null || enddate != null){
					hasSiteFilter = true;
				}
			}
		} catch (Exception e){
			Log.debug(getClass(), e);
		}
		
		return hasSiteFilter;
	}
	
	/**
	 * Appends WHERE conditions for the site list to query, each one prefixed by andPart, which
	 * turns into " AND " once any condition is written. A null or empty map adds nothing.
	 * Exceptions are logged at debug level and the query is returned as built so far.
	 */
	public StringBuilder buildSiteFilterByQuery(String andPart, StringBuilder query, Map<String, String> filterBy){
		try{
			if (filterBy != null && !filterBy.isEmpty()){
				String siteid = filterBy.get("siteid");
				String field = filterBy.get("field");
				String contains = filterBy.get("contains");
				String startdate = filterBy.get("startdate");
				String enddate = filterBy.get("enddate");
				String status = filterBy.get("status");
				String protocol = filterBy.get("protocol");
				String uptime = filterBy.get("uptime");
								
				if(siteid != null && !siteid.isEmpty()){
					query.append(andPart + "BCS.SITE_ID = ?");
					andPart = " AND ";
				}
				
				// The column name is put into the SQL text, so only plain identifiers are accepted
				if(field != null && !field.isEmpty() && field.matches("[A-Za-z0-9_.]+")){
					if(contains != null && !contains.isEmpty()){
						query.append(andPart + field.toUpperCase() + " LIKE ?");
						andPart = " AND ";
					}
				}
				
				if(status != null && !status.isEmpty()){
					query.append(andPart + "STATUS = ?");
					andPart = " AND ";
				}
				
				// Protocol adds a fixed literal with no placeholder, so the statement side binds
				// nothing for it. An unknown protocol value appends nothing but still switches
				// andPart to " AND ".
				if(protocol != null && !protocol.isEmpty()){
					if("FILE".equalsIgnoreCase(protocol)){ 
						query.append(andPart + "CONNECTION_TYPE IN ('BOTH','FILE')"); 
					}else if("SOCKET".equalsIgnoreCase(protocol)){ 
						query.append(andPart + "CONNECTION_TYPE IN ('BOTH','SOCKET')"); 
					}
					andPart = " AND ";
				}
				
				if(uptime != null && !uptime.isEmpty() ){
					if( "OFFLINE".equalsIgnoreCase(uptime)){
					}
				}
				
				// One date gives an open range and both give BETWEEN. Each "?" here is bound as a
				// string by buildSiteFilterByStatement in the same order, start before end.
				if (startdate != null || enddate != null){
					if(startdate != null && enddate == null){
						query.append(andPart + "LAST_ACCESS_TIME >= ?");
					}else if(startdate == null && enddate != null){
						query.append(andPart + "LAST_ACCESS_TIME < ?");
					}else{
						query.append(andPart + "LAST_ACCESS_TIME BETWEEN ? AND ?");
					}
				}
			}
		}catch(Exception e){
			Log.debug(getClass(), e);
		}
		
		return query;
	}
	
	/**
	 * Must be kept in step with buildSiteFilterByQuery: it binds one value for each "?" that
	 * method appended, in the same order (siteid, contains, status, then dates), starting after
	 * the idx placeholders already bound by the caller. If a clause is added there, its value must
	 * be bound here at the same position or every later parameter shifts.
	 */
	public PreparedStatement buildSiteFilterByStatement(int idx, PreparedStatement stmt, Map<String, String> filterBy){
		try{
			if (filterBy != null && !filterBy.isEmpty()){
				String siteid = filterBy.get("siteid");
				String field = filterBy.get("field");
				String contains = filterBy.get("contains");
				String startdate = filterBy.get("startdate");
				String enddate = filterBy.get("enddate");
				String status = filterBy.get("status");
				String protocol = filterBy.get("protocol");
				String uptime = filterBy.get("uptime");
								
				if(siteid != null && !siteid.isEmpty()){
					idx++;
					stmt.setString(idx, siteid);
				}
				
				// Same test as the query builder, so a field that fails the identifier check adds
				// no placeholder and binds no value.
				if(field != null && !field.isEmpty() && field.matches("[A-Za-z0-9_.]+")){
					if(contains != null && !contains.isEmpty()){
						idx++;
						// Wraps the text in % so LIKE matches it anywhere in the column. Any % or
						// _ in the input still acts as a wildcard.
						stmt.setString(idx, "%"+contains+"%");
					}
				}
				
				if(status != null && !status.isEmpty()){
					idx++;
					stmt.setString(idx, status);
				}
				
				if(protocol != null && !protocol.isEmpty()){ }
				
				if(uptime != null && !uptime.isEmpty() ){
					if( "OFFLINE".equalsIgnoreCase(uptime)){
					}
				}
				
				if (startdate != null || enddate != null){
					if(startdate != null && enddate == null){
						idx++;
						stmt.setString(idx, startdate);
					}else if(startdate == null && enddate != null){
						idx++;
						stmt.setString(idx, enddate);
					}else{
						idx++;
						stmt.setString(idx, startdate);
						idx++;
						stmt.setString(idx, enddate);
					}
				}
			}
		}catch(Exception e){
			Log.debug(getClass(), e);
		}
		
		return stmt;
	}
	
	/**
	 * Returns the site ids linked to the user as strings. If the user is unknown or the lookup
	 * fails, it returns an empty list and never null.
	 */
	public List<String> getUserSiteIDList(String userName) throws Exception{
		try {
			final AdminPersister db = AdminPersister.getInstance();
			// Get sites associated with this user
			final User _user = db.getUserOrGroupUserWithoutPassword(userName);
			if (_user != null){
				return DBPool.with(new ManagedConnection<List<String>>() {
					@Override
					public List<String> process(Connection conn) throws SQLException {
						ManagedStatement query = new ManagedStatement("SELECT SITE_ID FROM BG_CONNECT_SITES_USER " +
								"WHERE USER_ID = ?", ImmutableList.of(ManagedValueFactory.longVal(_user.getId())));
						return query.executeQuery(
							conn,
							new ManagedResultSet<List<String>>() {
								@Override public List<String> process(ResultSet rs) throws SQLException {
									List<String> userSiteIDList = new ArrayList<String>(1);
									while(rs.next()){
										userSiteIDList.add(String.valueOf(rs.getLong("SITE_ID")));
									}
									return userSiteIDList;
								}
							}
						);
					}
				});
			}
		}catch(Exception e){
			Log.info(getClass(), "Could not get siteID(s) for user: "+e.getMessage());
			Log.debug(getClass(), e);
		}
		
		return new ArrayList<String>(1);
	}
	
	public List<String> updateSite(ConnectSite site) {
		return updateSite(site, true);
	}
	
	/**
	 * Rewrites every site column from the object, so null getters overwrite stored values with
	 * null. The config and user-link updates run only when the site row exists, and on the same
	 * connection. Their messages are collected, and an empty list means success.
	 */
	public List<String> updateSite(final ConnectSite site, final boolean setLastAccessed) {
		try {
			return DBPool.with(new ManagedConnection<List<String>>() {
				@Override
				public List<String> process(Connection conn) throws SQLException {
					StringBuilder sql = new StringBuilder("UPDATE BG_CONNECT_SITES SET ");
					ImmutableList.Builder<ManagedValue> values = ImmutableList.builder();
					
					sql.append("USERNAME = ?,");
					values.add(ManagedValueFactory.stringVal(site.getUsername()));
					sql.append("ORG_NAME = ?,");
					values.add(ManagedValueFactory.stringVal(site.getOrgName()));
					sql.append("BRANCH_NAME = ?,");
					values.add(ManagedValueFactory.stringVal(site.getBranchName()));
					sql.append("URL = ?,");
					values.add(ManagedValueFactory.stringVal(site.getUrl()));
					sql.append("CONNECTION_TYPE = ?,");
					values.add(ManagedValueFactory.stringVal(site.getConnectionType()));
					sql.append("IP_ADDRESS = ?,");
					values.add(ManagedValueFactory.stringVal(site.getIp_address()));
					sql.append("MAC_ADDRESS = ?,");
					values.add(ManagedValueFactory.stringVal(site.getMac_address()));
					sql.append("OS_TYPE = ?,");
					values.add(ManagedValueFactory.stringVal(site.getOsType()));
					sql.append("TIMEZONE = ?,");
					values.add(ManagedValueFactory.stringVal(site.getTimezone()));
					//for updating status and uptime
					sql.append("STATUS = ?,");
					values.add(ManagedValueFactory.stringVal(site.getStatus()));
					sql.append("SERVICE_UP_TIME = ?,");
					values.add(ManagedValueFactory.longVal(site.getServerUpTime()));
					sql.append("VERSION = ?,");
					values.add(ManagedValueFactory.stringVal(site.getVersion()));
					
					sql.append("LAST_ACCESS_TIME = ? ");
					// With setLastAccessed false, the site's stored time is written back unchanged
					// instead of the current time.
					values.add(ManagedValueFactory.dateVal(setLastAccessed ? new Date() : site.getLastAccessed()));
					
					sql.append(" WHERE SITE_ID = ?");
					values.add(ManagedValueFactory.longVal(site.getSiteId()));
					ManagedStatement stmt = new ManagedStatement(sql.toString(), values.build());
					List<String> errors = Lists.newArrayList();
					// Zero rows means no such SITE_ID, and that case returns an empty error list
					// and is not reported.
					if (stmt.executeUpdate(conn) > 0) {
						errors.addAll(updateSiteSocketConfig(site, conn));
						errors.addAll(updateSiteFileConfig(site, conn));
						processSiteUserLink(site, conn);
					}
					return errors;
				}
			});
		} catch (Exception e) {
			Log.debug(getClass(), e);
			Log.info(getClass(),"Could not update site: "+site);
			return ImmutableList.of("Could not update site: " + e.getMessage());
		}
	}
	
	/**
	 * The table name is concatenated into the SQL, so callers pass only the fixed table constants
	 * below. COUNT(*) always returns exactly one row, which is why rs.next() is not checked.
	 */
	protected boolean siteConfigExists(final String configTable, final ConnectSite site, Connection conn) throws SQLException {
		return new ManagedStatement(
			"SELECT COUNT(*) AS count FROM " + configTable + " WHERE SITE_ID=?",
			ImmutableList.of(ManagedValueFactory.longVal(site.getSiteId()))
		).executeQuery(
			conn,
			new ManagedResultSet<Boolean>() {
				@Override
				public Boolean process(ResultSet rs) throws SQLException {
					rs.next();
					return rs.getInt("count") > 0;
				}
			}
		);
	}
	
	protected boolean siteSocketConfigExists(ConnectSite site, Connection conn) throws SQLException {
		return siteConfigExists("BG_CONNECT_SOCKET_CONFIG", site, conn);
	}
	
	protected boolean siteFileConfigExists(ConnectSite site, Connection conn) throws SQLException {
		return siteConfigExists("BG_CONNECT_FILE_CONFIG", site, conn);
	}
	
	/**
	 * Deletes all config rows of the site in the given table. Failures are returned as a message,
	 * not thrown. The message says "file config" even for the socket table.
	 */
	public List<String> deleteSiteAdapterConfig(String table, ConnectSite site, Connection conn) {
		try {
			ManagedStatement delete = new ManagedStatement("DELETE FROM " + table + " WHERE SITE_ID=?", 
					ImmutableList.of(ManagedValueFactory.longVal(site.getSiteId())));
			delete.executeUpdate(conn);
			return ImmutableList.of();
		} catch (SQLException e) {
			return ImmutableList.of("Could not delete file config: " + e.getMessage());
		}
	}
	
	public List<String> deleteSiteFileConfig(ConnectSite site, Connection conn) {
		return deleteSiteAdapterConfig("BG_CONNECT_FILE_CONFIG", site, conn);
	}
	
	public List<String> deleteSiteSocketConfig(ConnectSite site, Connection conn) {
		return deleteSiteAdapterConfig("BG_CONNECT_SOCKET_CONFIG", site, conn);
	}
	
	/**
	 * Zero updated rows is reported as an error message, so a site with no file config row yields
	 * "No file configurations were updated" from updateSite.
	 */
	public List<String> updateSiteFileConfig(ConnectSite site, Connection conn) {
		try {
			StringBuilder sql = new StringBuilder("UPDATE BG_CONNECT_FILE_CONFIG SET ");
			ImmutableList.Builder<ManagedValue> values = ImmutableList.builder();
			sql.append("ACCOUNT = ?,");
			values.add(ManagedValueFactory.stringVal(site.getFileAccount()));
			sql.append("WFGROUP = ?,");
			values.add(ManagedValueFactory.stringVal(site.getFileWfGroup()));
			sql.append("WORKFLOW = ?,");
			values.add(ManagedValueFactory.stringVal(site.getFileWfName()));
			
			sql.append("FILE_DELIVERY_SCHEDULE_ID = ?,");
			values.add(ManagedValueFactory.stringVal(site.getFileDeliveryScheduleId()));
			sql.append("TIME_TO_EXECUTE = ?,");
			values.add(ManagedValueFactory.stringVal(site.getTimeToExecute()));
			sql.append("ARCHIVE_LOCATION = ?,");
			values.add(ManagedValueFactory.stringVal(site.getArchiveLocation()));
			sql.append("DOWNLOAD_LOCATION = ?,");
			values.add(ManagedValueFactory.stringVal(site.getDownloadLocation()));
			sql.append("SOURCE_LOCATION = ?,");
			values.add(ManagedValueFactory.stringVal(site.getSourceLocation()));
			sql.append("SOURCE_MASK = ?,");
			values.add(ManagedValueFactory.stringVal(site.getSourceMask()));
			sql.append("ARCHIVE_FLAG = ?,");
			values.add(ManagedValueFactory.boolVal(site.getArchiveFlag()));
			sql.append("DELETE_FLAG = ?");
			values.add(ManagedValueFactory.boolVal(site.getDeleteFlag()));
			
			sql.append(" WHERE SITE_ID = ?");
			values.add(ManagedValueFactory.longVal(site.getSiteId()));
			ManagedStatement stmt = new ManagedStatement(sql.toString(), values.build());
			return stmt.executeUpdate(conn) > 0 ? ImmutableList.<String>of() : 
				ImmutableList.of("No file configurations were updated"); 
		}catch (Exception e){
			Log.debug(getClass(), e);
			Log.info(getClass(),"Could not update site file config: " + site);
			return ImmutableList.of(e.getMessage());
		}
	}
	
	public List<String> updateSiteSocketConfig(ConnectSite site, Connection conn) {
		try {
			StringBuilder sql = new StringBuilder("UPDATE BG_CONNECT_SOCKET_CONFIG SET ");
			ImmutableList.Builder<ManagedValue> values = ImmutableList.builder();
			sql.append("ACCOUNT = ?,");
			values.add(ManagedValueFactory.stringVal(site.getSocketAccount()));
			sql.append("WFGROUP = ?,");
			values.add(ManagedValueFactory.stringVal(site.getSocketWfGroup()));
			sql.append("WORKFLOW = ?,");
			values.add(ManagedValueFactory.stringVal(site.getSocketWfName()));
			
			sql.append("SOCKET_PORT = ?,");
			values.add(ManagedValueFactory.intVal(site.getSocket_port()));
			sql.append("SOCKET_KEEP_ALIVE = ?,");
			values.add(ManagedValueFactory.boolVal(site.isSocket_keep_alive()));
			sql.append("SOCKET_SYNCHRONOUS = ?,");
			values.add(ManagedValueFactory.boolVal(site.isSocket_synchronous()));
			sql.append("EOD_CHAR = ?,");
			// Stores the EOD character in its persistable form; fillConnectSite reads it back
			// through setEod_char, falling back to the controller default when it is null.
			values.add(ManagedValueFactory.stringVal(site.getPersistableEOD()));
			sql.append("TIMEOUT = ?");
			values.add(ManagedValueFactory.longVal(site.getTimeout()));
			
			sql.append(" WHERE SITE_ID = ?");
			values.add(ManagedValueFactory.longVal(site.getSiteId()));
			ManagedStatement stmt = new ManagedStatement(sql.toString(), values.build());
			return stmt.executeUpdate(conn) > 0 ? ImmutableList.<String>of() :
				ImmutableList.of("No socket configurations were updated");
		} catch (Exception e){
			Log.debug(getClass(), e);
			Log.info(getClass(),"Could not update site socket config: "+site);
			return ImmutableList.of(e.getMessage());
		}
	}
	
	/**
	 * An absent key writes NULL to PUBLIC_KEY. Returns false both when no row matched and on any
	 * error.
	 */
	public boolean updateConnectPublicKey(final long id, final Option<String> publicKey) {
		try {
			return DBPool.with(new ManagedConnection<Boolean>() {
				@Override
				public Boolean process(Connection conn) throws SQLException {
					String sql = "UPDATE BG_CONNECT_SITES SET PUBLIC_KEY=? WHERE SITE_ID=?";
					ImmutableList<ManagedValue> values = ImmutableList.<ManagedValue>builder()
							.add(ManagedValueFactory.stringVal(publicKey.orNull()))
							.add(ManagedValueFactory.longVal(id))
							.build();
					return new ManagedStatement(sql, values).executeUpdate(conn) > 0;
				}
			});
		} catch (Exception e) {
			Log.info(getClass(), "Could not update site: " + id + ": " + e.getMessage());
			Log.debug(getClass(), e);
		}
		return false;
	}
	
	/**
	 * Expects a row from a query that left-joins both config tables under aliases BCSC and BCFC
	 * and exposes socket_site_id and file_site_id. A null join id means the site has no config of
	 * that kind, and those fields stay unset.
	 */
	protected ConnectSite fillConnectSite(ResultSet result) throws Exception {
		ConnectSite cs = new ConnectSite();
		cs.setSiteId(result.getLong("SITE_ID"));
		cs.setOrgName(result.getString("ORG_NAME"));
		cs.setBranchName(result.getString("BRANCH_NAME"));
		cs.setUrl(result.getString("URL"));
		cs.setConnectionType(result.getString("CONNECTION_TYPE"));
		cs.setUsername(result.getString("USERNAME"));
		cs.setIp_address(result.getString("IP_ADDRESS"));
		cs.setMac_address(result.getString("MAC_ADDRESS"));
		cs.setOsType(result.getString("OS_TYPE"));
		cs.setTimezone(result.getString("TIMEZONE"));
		cs.setStatus(result.getString("STATUS"));
		
		if (result.getObject("socket_site_id") != null) {
			cs.setSocket_port(result.getString("SOCKET_PORT"));
			cs.setSocket_keep_alive(result.getBoolean("SOCKET_KEEP_ALIVE"));
			cs.setSocket_synchronous(result.getBoolean("SOCKET_SYNCHRONOUS"));
			cs.setEod_char(GeneralUtil.getOrElse(result.getString("EOD_CHAR"), BridgeGateController.getSiteDefaultEodChar()));
			cs.setTimeout(result.getLong("TIMEOUT"));
			cs.setSocketAccount(result.getString("BCSC.ACCOUNT"));
			cs.setSocketWfGroup(result.getString("BCSC.WFGROUP"));
			cs.setSocketWfName(result.getString("BCSC.WORKFLOW"));
		}
		if (result.getObject("file_site_id") != null) {
			cs.setFileDeliveryScheduleId(result.getString("FILE_DELIVERY_SCHEDULE_ID"));
			cs.setTimeToExecute(result.getString("TIME_TO_EXECUTE"));
			cs.setArchiveLocation(result.getString("ARCHIVE_LOCATION"));
			cs.setDownloadLocation(result.getString("DOWNLOAD_LOCATION"));
			cs.setSourceLocation(result.getString("SOURCE_LOCATION"));
			cs.setSourceMask(result.getString("SOURCE_MASK"));
			cs.setArchiveFlag(result.getBoolean("ARCHIVE_FLAG"));
			cs.setDeleteFlag(result.getBoolean("DELETE_FLAG"));
			cs.setFileAccount(result.getString("BCFC.ACCOUNT"));
			cs.setFileWfGroup(result.getString("BCFC.WFGROUP"));
			cs.setFileWfName(result.getString("BCFC.WORKFLOW"));
		}
		cs.setServerUpTime(result.getLong("SERVICE_UP_TIME"));
		cs.setLastAccessed(result.getTimestamp("LAST_ACCESS_TIME"));
		cs.setCreateDate(result.getTimestamp("CREATION_DATE"));
		cs.setVersion(result.getString("VERSION"));
		cs.setPublicKey(result.getString("PUBLIC_KEY"));
		return cs;
	}
	
	/**
	 * Adds the site's activity log entries to site, newest first, and returns the same object.
	 * Errors are printed and whatever entries were read so far are kept. The connection is always
	 * closed in finally.
	 */
	public ConnectSite getSiteActivity(ConnectSite site, Map<String, String> activityFilters) {
		PreparedStatement stmt = null;
		ResultSet result = null;
		Connection conn = null;
		
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder();
			query.append("SELECT ID, SITE_ID, TIME, LEVEL, SOURCE, MESSAGE FROM BG_CONNECT_ACTIVITY_LOG WHERE SITE_ID = ?");

			// Date filters
			DateTime limitStartDT = activityFilters.get("startdate") != null && !activityFilters.get("startdate").isEmpty() ? new DateTime(DateUtil.convertDateTime(activityFilters.get("startdate"), Locale.US)) : null;
			DateTime limitEndDT = activityFilters.get("enddate") != null && !activityFilters.get("enddate").isEmpty() ? new DateTime(DateUtil.convertDateTime(activityFilters.get("enddate"), Locale.US)) : null;
			
			if (limitStartDT != null || limitEndDT != null){
				// With only a start date, BETWEEN is still used, and its end is filled with the
				// current time when binding below.
				if(limitStartDT == null && limitEndDT != null){
					query.append(" AND TIME < ?");
				}else{
					query.append(" AND TIME BETWEEN ? AND ?");
				}
			}
			
			// Are there any other filters set?
			String activityLevel = activityFilters.get("activityLevel");
			String activitySource = activityFilters.get("activitySource");
			String activityMessageFilter = activityFilters.get("activityMessageFilter");
			
			if (activityLevel != null && !activityLevel.isEmpty()) {
				query.append(" AND LEVEL = ?");	
			}
			
			if (activitySource != null && !activitySource.isEmpty()) {
				query.append(" AND SOURCE = ?");
			}
			
			if (activityMessageFilter != null && !activityMessageFilter.isEmpty()) {
				query.append(" AND MESSAGE like ?"); 
			}
			
			query.append(" ORDER BY TIME DESC ");
			Log.debug(getClass(), query.toString());
			stmt = conn.prepareStatement(query.toString());
			// The site id always takes placeholder 1, so every optional filter is bound from index
			// 2 upward in the same order its clause was appended above.
			int idx = 1;
			stmt.setLong(idx, site.getSiteId());
			
			if (limitStartDT != null || limitEndDT != null){
				if(limitStartDT == null && limitEndDT != null){
					// Times are bound as "yyyy-MM-dd HH:mm:ss" strings, for example 2020-01-31
					// 23:05:00, and the database converts them for comparison with TIME.
					String eDtStr = DateUtil.formatDate(limitEndDT.toDate(), "yyyy-MM-dd HH:mm:ss");
					idx++;
					stmt.setString(idx, eDtStr);
				}else{
					if(limitEndDT == null){ limitEndDT = new DateTime(); }
					String sDtStr = DateUtil.formatDate(limitStartDT.toDate(), "yyyy-MM-dd HH:mm:ss");
					String eDtStr = DateUtil.formatDate(limitEndDT.toDate(), "yyyy-MM-dd HH:mm:ss");
					idx++;
					stmt.setString(idx, sDtStr);
					idx++;
					stmt.setString(idx, eDtStr);
				}
			}
			
			if (activityLevel != null && !activityLevel.isEmpty()) {
				idx++;
				stmt.setString(idx, activityLevel);	
			}
			
			if (activitySource != null && !activitySource.isEmpty()) {
				idx++;
				stmt.setString(idx, activitySource);
			}
			
			if (activityMessageFilter != null && !activityMessageFilter.isEmpty()) {
				idx++;
				stmt.setString(idx, "%"+activityMessageFilter+"%"); 
			}
		
			result = stmt.executeQuery();
			// The ResultSet is valid only until the statement is closed or the next result is retrieved.
			while (result.next()) {
				ConnectActivity connectActivity = new ConnectActivity();
				connectActivity.setID(result.getLong("ID"));
				connectActivity.setSiteID(result.getLong("SITE_ID"));
				connectActivity.setLevel(result.getString("LEVEL"));
				connectActivity.setSource(result.getString("SOURCE"));
				connectActivity.setMessage(result.getString("MESSAGE"));
				connectActivity.setTime(result.getTimestamp("TIME"));
				site.addConnectActivity(connectActivity);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			closeDBObjects(result, stmt, conn);
		}
		
		return site;
	}

  /**
   * Returns the row read last, or null when the site has no row in the window or the query fails.
   * Failures are only printed and never thrown.
   */
  public ConnectActivity getTodaysActivity(ConnectSite site) {
    ConnectActivity todaysActivity = null;
    PreparedStatement stmt = null;
    ResultSet result = null;
    Connection conn = null;
    try {
      conn = DBPool.getConnection();
      StringBuilder query = new StringBuilder();
      query.append("SELECT ID, SITE_ID, TIME, LEVEL, SOURCE, MESSAGE " +
              "FROM BG_CONNECT_ACTIVITY_LOG WHERE SITE_ID = ? AND TIME BETWEEN ? AND ?");
      Log.debug(this.getClass(), query.toString());
      stmt = conn.prepareStatement(query.toString());
      stmt.setLong(1, site.getSiteId());
      // The window runs from 23:59:59 on the previous day to 00:00:00 on the next day, and BETWEEN
      // includes both ends. Run on day D, it binds "D-1 23:59:59" and "D+1 00:00:00", so it takes
      // in one second of each neighbouring day as well as all of D.
      Calendar c = Calendar.getInstance();
      c.add(Calendar.DATE, -1);
      String sDtStr = DateUtil.formatDate(c.getTime(), "yyyy-MM-dd") + " 23:59:59";
      // Adds two days because the calendar was already moved back by one, which lands on the day
      // after today.
      c.add(Calendar.DATE, 2);
      String eDtStr = DateUtil.formatDate(c.getTime(), "yyyy-MM-dd") + " 00:00:00";
      stmt.setString(2, sDtStr);
      stmt.setString(3, eDtStr);
      result = stmt.executeQuery();
      // Each row replaces the previous one, so only the last row returned is kept. The query has
      // no ORDER BY, so which row that is depends on the database.
      while (result.next()) {
        todaysActivity = new ConnectActivity();
        todaysActivity.setID(result.getLong("ID"));
        todaysActivity.setSiteID(result.getLong("SITE_ID"));
        todaysActivity.setLevel(result.getString("LEVEL"));
        todaysActivity.setSource(result.getString("SOURCE"));
        todaysActivity.setMessage(result.getString("MESSAGE"));
        todaysActivity.setTime(result.getTimestamp("TIME"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeDBObjects(result, stmt, conn);
    }
    return todaysActivity;
  }

  public ConnectSite getSiteStats(ConnectSite site) {
    return getSiteStats(site, null, null);
  }

  /**
   * Both bounds are dates as text, read by convertDateMMDDYYYY. Null or empty means no bound. Rows
   * come newest first and are appended to the given site, which is also returned. On failure the
   * site is returned with whatever rows were added before the error.
   */
  public ConnectSite getSiteStats(ConnectSite site, String startDtStr, String endDtStr) {
    PreparedStatement stmt = null;
    ResultSet result = null;
    Connection conn = null;
    try {
      conn = DBPool.getConnection();
      StringBuilder query = new StringBuilder();
      query.append("SELECT ID, SITE_ID, PROTOCOL, BYTES," +
              " MESSAGES, BG_TIMESTAMP FROM BG_CONNECT_STATS WHERE SITE_ID = ?");
      Date startDate = DateUtil.convertDateMMDDYYYY(startDtStr);
      if (startDtStr != null && !startDtStr.isEmpty()) {
        startDate = DateUtil.convertDateMMDDYYYY(startDtStr);
      }
      Date endDate = null;
      if (endDtStr != null && !endDtStr.isEmpty()) {
        endDate = DateUtil.convertDateMMDDYYYY(endDtStr);
      }
      // The clause chosen here must match the placeholders bound below. With only a start, the end
      // becomes today. With only an end, the range is open below.
      if (startDate != null || endDate != null) {
        if (startDate != null && endDate == null) {
          query.append(" AND BG_TIMESTAMP BETWEEN ? AND ?");
        } else {
          if (startDate == null && endDate != null) {
            query.append(" AND BG_TIMESTAMP < ?");
          } else {
            query.append(" AND BG_TIMESTAMP BETWEEN ? AND ?");
          }
        }
      }
      query.append(" ORDER BY BG_TIMESTAMP DESC ");
      Log.debug(this.getClass(), query.toString());
      stmt = conn.prepareStatement(query.toString());
      stmt.setLong(1, site.getSiteId());
      if (startDate != null || endDate != null) {
        // With only a start date, the range runs to 23:59:59 of the current day.
        if (startDate != null && endDate == null) {
          endDate = new Date();
          StringBuilder sb = addDate(new StringBuilder(), startDate, true, "", " 00:00:00");
          stmt.setString(2, sb.toString());
          sb = addDate(new StringBuilder(), endDate, true, "", " 23:59:59");
          stmt.setString(3, sb.toString());
        } else {
          // With only an end, BG_TIMESTAMP < "end 23:59:59" keeps the end day except for its final
          // second.
          if (startDate == null && endDate != null) {
            StringBuilder sb = addDate(new StringBuilder(), endDate, true, "", " 23:59:59");
            stmt.setString(2, sb.toString());
          } else {
            StringBuilder sb = addDate(new StringBuilder(), startDate, true, "", " 00:00:00");
            stmt.setString(2, sb.toString());
            sb = addDate(new StringBuilder(), endDate, true, "", " 23:59:59");
            stmt.setString(3, sb.toString());
          }
        }
      }
      result = stmt.executeQuery();
      while (result.next()) {
        ConnectSiteStats stats = new ConnectSiteStats();
        stats.setID(result.getLong("ID"));
        stats.setSiteID(result.getLong("SITE_ID"));
        stats.setBytes(result.getLong("BYTES"));
        stats.setMessages(result.getLong("MESSAGES"));
        stats.setBgTimestamp(result.getTimestamp("BG_TIMESTAMP"));
        stats.setProtocol(result.getString("PROTOCOL"));
        site.addConnectSiteStats(stats);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeDBObjects(result, stmt, conn);
    }
    return site;
  }

  /**
   * Returns today's rows keyed by protocol in lower case. If two rows share a protocol, the later
   * one overwrites the earlier. Any failure gives an empty map, never null.
   */
  public Map<String, ConnectSiteStats> getTodaysStats(final ConnectSite site) {
    try {
      return DBPool.with(new ManagedConnection<Map<String, ConnectSiteStats>>() {
        @Override
        public Map<String, ConnectSiteStats> process(Connection conn) throws SQLException {
          ManagedStatement query = new ManagedStatement(
                  "SELECT ID, SITE_ID, BYTES, MESSAGES, BG_TIMESTAMP, PROTOCOL " +
                          "FROM BG_CONNECT_STATS WHERE SITE_ID = ? AND BG_TIMESTAMP >= CURDATE() " +
                          "GROUP BY PROTOCOL",
                  ImmutableList.of(ManagedValueFactory.longVal(site.getSiteId()))
          );
          return query.executeQuery(conn, new ManagedResultSet<Map<String, ConnectSiteStats>>() {
            @Override
            public Map<String, ConnectSiteStats> process(ResultSet rs) throws SQLException {
              Map<String, ConnectSiteStats> stats = new HashMap<String, ConnectSiteStats>();
              while (rs.next()) {
                ConnectSiteStats stat = new ConnectSiteStats(
                        site.getSiteId(),
                        rs.getLong("BYTES"),
                        rs.getLong("MESSAGES"),
                        rs.getTimestamp("BG_TIMESTAMP"),
                        rs.getString("PROTOCOL"));
                stat.setID(rs.getLong("ID"));
                // A null PROTOCOL would throw here, and the method would then return an empty map.
                stats.put(rs.getString("PROTOCOL").toLowerCase(), stat);
              }
              return stats;
            }
          });
        }
      });
    } catch (Exception e) {
      Log.info(this.getClass(), "Could not read today's site statistics: " + e.getMessage());
      Log.debug(this.getClass(), e);
      return new HashMap<String, ConnectSiteStats>();
    }

  }

  /**
   * Takes the first of today's rows in ascending BG_TIMESTAMP order. Returns null when there are
   * no rows today or the read fails.
   */
  public ConnectSiteStats getLastStats(final ConnectSite site) {
    try {
      return DBPool.with(new ManagedConnection<ConnectSiteStats>() {
        @Override
        public ConnectSiteStats process(Connection conn) throws SQLException {
          ManagedStatement query =
                  new ManagedStatement("SELECT ID, SITE_ID, BYTES, MESSAGES, BG_TIMESTAMP, " +
                          "PROTOCOL FROM BG_CONNECT_STATS WHERE SITE_ID = ? AND BG_TIMESTAMP >= CURDATE() " +
                          "ORDER BY " +
                          "BG_TIMESTAMP",
                          ImmutableList.of(ManagedValueFactory.longVal(site.getSiteId()))
                          );
          return query.executeQuery(conn, new ManagedResultSet<ConnectSiteStats>() {
            @Override
            public ConnectSiteStats process(ResultSet rs) throws SQLException {
              ConnectSiteStats stat = null;
              if (rs.next()) {
                stat = new ConnectSiteStats(
                        site.getSiteId(),
                        rs.getLong("BYTES"),
                        rs.getLong("MESSAGES"),
                        rs.getTimestamp("BG_TIMESTAMP"),
                        rs.getString("PROTOCOL"));
                stat.setID(rs.getLong("ID"));
              }
              return stat;
            }
          });
        }
      });
    } catch (Exception e) {
      Log.info(this.getClass(), "Could not read last site statistics: " + e.getMessage());
      Log.debug(this.getClass(), e);
      return null;
    }
  }

  /**
   * Returns false if the insert fails. The stored BG_TIMESTAMP is the current time, not a value
   * taken from the stats object.
   */
  public boolean insertStats(ConnectSiteStats stats) {
    boolean success = true;
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      DBPool.with(new ManagedConnection<Boolean>(){
       @Override public Boolean process(Connection conn) throws SQLException{
         ImmutableList.Builder<String> fields = ImmutableList.builder();
         ImmutableList.builder();
         fields.add("PROTOCOL");
       return false;}
      });
    } catch(Exception e){
      e.printStackTrace();
    }
    try {
      conn = DBPool.getConnection();
      StringBuilder query = new StringBuilder();
      query.append("INSERT INTO BG_CONNECT_STATS (SITE_ID, BYTES," +
              " MESSAGES, BG_TIMESTAMP, PROTOCOL) VALUES (?, ?, ?, ?, ?)");
      Log.debug(this.getClass(), query.toString());
      stmt = conn.prepareStatement(query.toString());
      stmt.setLong(1, stats.getSiteID());
      stmt.setLong(2, stats.getBytes());
      stmt.setLong(3, stats.getMessages());
      // Uses the moment of insertion. Any timestamp already held by the stats object is ignored.
      stmt.setTimestamp(4, new Timestamp(Calendar.getInstance().getTimeInMillis()));
      stmt.setString(5, stats.getProtocol());
      stmt.executeUpdate();
    } catch (Exception e) {
      success = false;
      e.printStackTrace();
    } finally {
      closeDBObjects(null, stmt, conn);
    }
    return success;
  }

  /**
   * Matches on both SITE_ID and ID, so a stats object whose ID belongs to another site changes
   * nothing and still returns true. BG_TIMESTAMP is reset to the current time.
   */
  public boolean updateStats(ConnectSiteStats stats) {
    boolean success = true;
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn = DBPool.getConnection();
      StringBuilder query = new StringBuilder();
      query.append("UPDATE BG_CONNECT_STATS SET BYTES = ?, MESSAGES = ?, BG_TIMESTAMP= ?, PROTOCOL  =" +
              " ? WHERE SITE_ID = ? AND ID = ?");
      Log.debug(this.getClass(), query.toString());
      stmt = conn.prepareStatement(query.toString());
      stmt.setLong(1, stats.getBytes());
      stmt.setLong(2, stats.getMessages());
      stmt.setTimestamp(3, new Timestamp(Calendar.getInstance().getTimeInMillis()));
      stmt.setString(4, stats.getProtocol());
      stmt.setLong(5, stats.getSiteID());
      stmt.setLong(6, stats.getID());
      stmt.executeUpdate();
    } catch (Exception e) {
      success = false;
      e.printStackTrace();
    } finally {
      closeDBObjects(null, stmt, conn);
    }
    return success;
  }



  @SuppressWarnings("unchecked")
  public ConnectSite fillInConnectSiteTracking(ConnectSite site, Map<String, String> trackingFilters) {
    try {
      List<ConnectSiteTracking> trackingList = getConnectSiteTracking(site, trackingFilters);
      if ((trackingList != null) && (!trackingList.isEmpty())) {
        for (ConnectSiteTracking tracking : trackingList) {
          site.addConnectSiteTracking(tracking);
        }
      }
    } catch (Exception ex) {
      String err = "An error occurred getting Tracking for site [" + site.getSiteId() + "]: " + ex.getLocalizedMessage();
      Log.debug(getClass(), err, ex);
    }

    return site;
  }

  /**
   * Returns null on any failure; an empty result gives an empty list. trackingFilters must not be
   * null. It may hold "startdate", "enddate", "trackingField" and "trackingMessageFilter", and
   * empty strings count as absent.
   */
  public List<ConnectSiteTracking> getConnectSiteTracking(final ConnectSite site,
                                                          final Map<String, String> trackingFilters) {
    try {
      return DBPool.with(BridgeGateController.getInstance().getDbConnectPoolMap(),
              new ManagedConnection<List<ConnectSiteTracking>>() {
                @Override
                public List<ConnectSiteTracking> process(Connection conn) throws SQLException {
                  StringBuilder querySB = new StringBuilder();
                  // The table name comes from the controller and goes straight into the SQL text,
                  // so it cannot be a bound parameter.
                  querySB.append("SELECT * FROM " + BridgeGateController.getInstance().getDbConnectTableName() + " WHERE SITE_ID = ? ");

                  // Dates are parsed with Locale.US.
                  DateTime limitStartDT =
                          ((trackingFilters.get("startdate") != null) && (!trackingFilters.get("startdate").isEmpty()) ? new DateTime(
                                  DateUtil.convertDateTime(trackingFilters.get("startdate"), Locale.US)) : null);
                  DateTime limitEndDT = ((trackingFilters.get("enddate") != null) && (!trackingFilters.get("enddate").isEmpty()) ? new DateTime(
                          DateUtil.convertDateTime(trackingFilters.get("enddate"), Locale.US)) : null);
                  // Only an end gives an open range below it. A start, with or without an end,
                  // gives BETWEEN, and a missing end is filled with the current time further down.
                  if ((limitStartDT != null) || (limitEndDT != null)) {
                    if ((limitStartDT == null) && (limitEndDT != null)) {
                      querySB.append(" AND BG_TIMESTAMP < ?");
                    } else {
                      querySB.append(" AND BG_TIMESTAMP BETWEEN ? AND ?");
                    }
                  }

                  String trackingField = trackingFilters.get("trackingField");
                  String trackingMessageFilter = trackingFilters.get("trackingMessageFilter");
                  // the column name is put into the SQL text, so only plain identifiers are accepted
                  if ((trackingField != null) && (!trackingField.isEmpty()) && trackingField.matches("\\w+") && (trackingMessageFilter != null) && (!trackingMessageFilter.isEmpty())) {
                    querySB.append(" AND " + trackingField + " like ?");
                  }

                  querySB.append(" ORDER BY BG_TIMESTAMP DESC ");
                  final ImmutableList.Builder<ManagedValue> builder4 = ImmutableList.builder();
                  builder4.add(ManagedValueFactory.longVal(site.getSiteId()));
                  // The placeholder values must be added in the same order as the clauses were
                  // appended: site, then dates, then the LIKE pattern.
                  if ((limitStartDT != null) || (limitEndDT != null)) {
                    if ((limitStartDT == null) && (limitEndDT != null)) {
                      String eDtStr = DateUtil.formatDate(limitEndDT.toDate(), "yyyy-MM-dd HH:mm:ss");
                      builder4.add(ManagedValueFactory.stringVal(eDtStr));
                    } else {
                      if (limitEndDT == null) {
                        limitEndDT = new DateTime();
                      }
                      String sDtStr = DateUtil.formatDate(limitStartDT.toDate(), "yyyy-MM-dd HH:mm:ss");
                      String eDtStr = DateUtil.formatDate(limitEndDT.toDate(), "yyyy-MM-dd HH:mm:ss");
                      builder4.add(ManagedValueFactory.stringVal(sDtStr));
                      builder4.add(ManagedValueFactory.stringVal(eDtStr));
                    }
                  }

                  // This test must stay the same as the one that appended the LIKE clause. If they
                  // differ, the number of values no longer matches the number of placeholders.
                  if ((trackingField != null) && (!trackingField.isEmpty()) && trackingField.matches("\\w+") && (trackingMessageFilter != null) && (!trackingMessageFilter.isEmpty())) {
                    // The filter is wrapped as "%text%" for a substring match. Any % or _ inside
                    // the filter still act as LIKE wildcards.
                    builder4.add(ManagedValueFactory.stringVal("%" + trackingMessageFilter + "%"));
                  }

                  ManagedStatement query = new ManagedStatement(querySB.toString(), builder4.build());

                  return query.executeQuery(conn, new ManagedResultSet<List<ConnectSiteTracking>>() {
                    @Override
                    public List<ConnectSiteTracking> process(ResultSet rs) throws SQLException {
                      List<ConnectSiteTracking> depots = new ArrayList();
                      while (rs.next()) {
                        ConnectSiteTracking depot = new ConnectSiteTracking(site.getSiteId(), rs.getTimestamp("BG_TIMESTAMP"));
                        ResultSetMetaData metaData = rs.getMetaData();

                        int count = metaData.getColumnCount();
                        Map<String, String> dataDepots = new HashMap(count);
                        // Every column is copied as a string, keyed by its label, so the map
                        // follows whatever columns the configured table has. JDBC column indexes
                        // start at 1.
                        for (int i = 1; i <= count; i++) {
                          dataDepots.put(metaData.getColumnLabel(i), rs.getString(i));
                        }
                        depot.setTableData(dataDepots);
                        depots.add(depot);
                      }
                      return depots;
                    }
                  });
                }
              });
    } catch (Exception e) {
      Log.error(getClass(), "Could not read connect site tracking from table:" + BridgeGateController.getInstance().getDbConnectTableName() + " , ensure SITE_ID and BG_TIMESTAMP columns exist. " + "\r\nException:" + e.getMessage());
    }
    return null;
  }

  public List<ConnectSiteTracking> getConnectSiteTrackingModel() {
    try {
      return DBPool.with(BridgeGateController.getInstance().getDbConnectPoolMap(),
              new ConnectSiteTrackingModelReader(this));
    } catch (Exception e) {
      Log.error(getClass(), "Could not read connect site tracking from table:" +
              BridgeGateController.getInstance().getDbConnectTableName() +
              " , ensure SITE_ID and BG_TIMESTAMP columns exist. " + "\r\nException:" + e.getMessage());
    }
    return null;
  }

  /**
   * Changes only the schedule row with that exact name. Errors are printed and never reported to
   * the caller.
   */
  public void updateActiveRetentionDays(int days) {
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn = DBPool.getConnection();
      StringBuilder query = new StringBuilder();
      query.append("UPDATE bg_system_schedules SET active_transaction_retention_days = ? " +
              "where name = 'Database Backup Transaction Tables'");
      Log.debug(this.getClass(), query.toString());
      stmt = conn.prepareStatement(query.toString());
      int idx = 1;
      stmt.setInt(idx++, days);

      stmt.executeUpdate();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeDBObjects(null, stmt, conn);
    }
  }

  /**
   * Puts SUCCESS true or false into the given model and returns the same map. The schedule row is
   * found by its schedule name.
   */
  public Map updateSystemSchedule(Map model, Schedule schedule) {
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn = DBPool.getConnection();
      StringBuilder query = new StringBuilder();
      String zipPassword = schedule.getZipPassword();
      query.append("UPDATE bg_system_schedules SET enabled = ?, run_time = ?," +
              " retention_days = ?, active_transaction_retention_days = ?, historical_transaction_retention_days = ?," +
              " min_rows = ?, ");
      // The encrypting form uses two placeholders and the other form uses one. The running idx
      // keeps every later index aligned in both cases.
      if ((zipPassword != null) && (!zipPassword.isEmpty())) {
        query.append(" zip_password = AES_ENCRYPT(?, ?) ,");
      } else {
        query.append(" zip_password = ? ,");
      }

      query.append(" interval_qty = ?, interval_unit = ?, day_of_month = ?, " +
              "day_of_week = ?, week_of_month = ?, month_of_year = ?, priority = ?," +
              " real_time = ?, concurrent = ?, cron_string = ? " +
              " WHERE name = ?");
      Log.debug(this.getClass(), query.toString());
      stmt = conn.prepareStatement(query.toString());

      // The values must be bound in the same order as the columns in the SET list above, ending
      // with the name used in WHERE.
      int idx = 1;
      stmt.setInt(idx++, schedule.getEnabled() ? 1 : 0);
      stmt.setString(idx++, schedule.getRunTimeString());
      stmt.setInt(idx++, schedule.getRetentionDays());
      stmt.setInt(idx++, schedule.getActiveTransRetentionDays());
      stmt.setInt(idx++, schedule.getHistoricalTransRetentionDays());
      stmt.setInt(idx++, schedule.getMinRows());
      if ((zipPassword != null) && (!zipPassword.isEmpty())) {
        stmt.setString(idx++, zipPassword);
        stmt.setString(idx++, "ZIP_PASSWORD_KEY_PLACEHOLDER");
      } else {
        //clear password
        stmt.setString(idx++, zipPassword);
      }

      stmt.setInt(idx++, schedule.getIntervalQty());
      stmt.setString(idx++, schedule.getIntervalUnit());
      stmt.setInt(idx++, schedule.getDayOfMonth());
      stmt.setInt(idx++, schedule.getDayOfWeek());
      stmt.setInt(idx++, schedule.getWeekOfMonth());
      stmt.setInt(idx++, schedule.getMonthOfYear());
      stmt.setInt(idx++, schedule.getPriority());
      stmt.setInt(idx++, (schedule.isRealTime() ? 1 : 0));
      stmt.setInt(idx++, (schedule.getRunConcurrent() ? 1 : 0));
      stmt.setString(idx++, schedule.getCronExprBuilder().toString());

      stmt.setString(idx++, schedule.getKey().getScheduleName());

      stmt.executeUpdate();

      model.put("SUCCESS", true);
    } catch (Exception e) {
      model.put("SUCCESS", false);
      e.printStackTrace();
    } finally {
      closeDBObjects(null, stmt, conn);
    }
    return model;
  }

    public List<Schedule> getSystemSchedules() throws Exception {
        Log.debug(getClass()," getSystemSchedules() started.");
        Timer timer = new Timer();
        timer.start();
        final List<Schedule> schedules = new ArrayList<>(1);

        StringBuilder query = new StringBuilder("SELECT `name`, `enabled`, `run_time`, `retention_days`," + "`active_transaction_retention_days`, `historical_transaction_retention_days`, `min_rows`, AES_DECRYPT(zip_password,'ZIP_PASSWORD_KEY_PLACEHOLDER') as zipPwd, ");
        query.append("`interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`");
        query.append(" FROM bg_system_schedules ");
        query.append(" ORDER BY name asc");

        Connection conn = DBPool.getConnection();
        PreparedStatement stmt = conn.prepareStatement(query.toString());
        ResultSet rs = null;
        try {
            Scheduler.getInstance();
            Log.debug(getClass(),query);
            rs = stmt.executeQuery();

            while (rs.next()) {
                try {
                    Schedule tmpSchedule = new Schedule();
                    tmpSchedule.setName(rs.getString("name"));
                    tmpSchedule.setAccountName("BridgeGateSystem");
                    tmpSchedule.setWfGroup("NONE");
                    tmpSchedule.addWorkflow(new WorkflowKey("BridgeGateSystem","NONE","NONE"));
                    tmpSchedule.setIntervalQty(rs.getInt("interval_qty"));
                    tmpSchedule.setIntervalUnit(rs.getString("interval_unit"));

                    tmpSchedule.setRunConcurrent(false);
                    tmpSchedule.setDayOfMonth(rs.getInt("day_of_month"));
                    tmpSchedule.setWeekOfMonth(rs.getInt("day_of_week"));
                    tmpSchedule.setDayOfWeek(rs.getInt("week_of_month"));
                    tmpSchedule.setMonthOfYear(rs.getInt("month_of_year"));
                    String runTimeStr = rs.getString("run_time");
                    tmpSchedule.setRunTimeString(runTimeStr);
                    if (runTimeStr != null && !runTimeStr.isEmpty()) {
                        try {
                            Timestamp time = LegacySchedule.getTimestampFromString(runTimeStr, "HH:mm");
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(time);
                            tmpSchedule.setRunTime(cal);
                            tmpSchedule.setTime(cal);
                        } catch (Exception ex) {
                            Log.error(getClass(),ex);
                        }
                    }
                    tmpSchedule.setStartDate(null);
                    tmpSchedule.setEndDate(null);
                    tmpSchedule.setEnabled(rs.getBoolean("enabled"));
                    tmpSchedule.setRetentionDays(rs.getInt("retention_days"));
                    tmpSchedule.setActiveTransRetentionDays(rs.getInt("active_transaction_retention_days"));
                    tmpSchedule.setHistoricalTransRetentionDays(rs.getInt("historical_transaction_retention_days"));
                    tmpSchedule.setMinRows(rs.getInt("min_rows"));
                    tmpSchedule.setMisfireInstruction(null);
                    tmpSchedule.setZipPassword(rs.getString("zipPwd"));
                    try {
                        tmpSchedule.getCronExprBuilder().setToCronString(rs.getString("cron_string"));
                    } catch (ParseException e) {
                    }
                    tmpSchedule.setSystemSchedule(true);

                    schedules.add(tmpSchedule);
                } catch (Exception e) {
                    Log.debug(getClass(),"getSystemSchedules() error: ", e);
                }
            }

        } finally {
            closeDBObjects(rs, stmt, conn);
        }
        timer.stop();
        Log.debug(getClass()," getSystemSchedules() Query Execution Time: "+timer.getTime()+" seconds.");

        return schedules;
    }

    public void saveAS2ServerStatRecords(AS2Stats stats) {
        if (stats == null) { return; }
        Connection conn = null;
        PreparedStatement stmt = null;
        Statement upStmt = null;
        ResultSet result = null;

        try {
            conn = DBPool.getConnection();

            StringBuilder sql = new StringBuilder();

            List<String> updateList = new ArrayList<>(1);
            // query to see if record already exists
            try {
                sql = new StringBuilder();
                sql.append("SELECT MSG_ID FROM bg_as2server_stats WHERE ").append(generateInStatement("MSG_ID",stats.getAS2MessageStats().keySet().asList().toArray(new String[0])));
                Log.debug(getClass(),sql);
                stmt = conn.prepareStatement(sql.toString());
                result = stmt.executeQuery();

                while (result.next()) {
                    String msgId = result.getString("MSG_ID");
                    if (msgId != null && msgId.length() > 0) {
                        updateList.add(msgId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDBObjects(result,null,null);
            }

            // insert records
            try {
                sql = new StringBuilder();
                sql.append(createAS2ServerStatInsertSQL(stats, updateList));
                Log.debug(getClass(),sql);
                stmt = conn.prepareStatement(sql.toString());
                stmt.execute();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDBObjects(null,stmt,null);
            }

            //do batch update for records that already exist
            upStmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
            try {
                if (updateList != null && !updateList.isEmpty())  {
                    upStmt = createAS2ServerStatUpdateSQL(upStmt, stats, updateList);
                    upStmt.executeBatch();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDBObjects(null,upStmt,null);
            }



        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            closeDBObjects(null,upStmt,null);
            closeDBObjects(result,stmt,conn);
        }
    }

    public String buildAS2ServerStatInsertValuesSQL(String serverKey,AS2MessageStats as2MessageStats) {
        String retVal = "";
        if (serverKey == null || serverKey.isEmpty()) { return retVal; }
        if (as2MessageStats == null) { return retVal; }
        try {
            String dtstr = null;
            try {
                String msgDateStr = as2MessageStats.getEvent().getMessage().getHeader("Date");
                if (msgDateStr == null || "null".equalsIgnoreCase(msgDateStr)) {
                    msgDateStr = as2MessageStats.getMessageDetails().get("Date");
                }
                if (msgDateStr != null && !"null".equalsIgnoreCase(msgDateStr)) {
                    Date msgDate = as2MessageDateTimeFormatter.parse(msgDateStr);
                    dtstr = as2DateTimeFormatter.format(msgDate);
                }else{
                    Date msgDate = new Date(System.currentTimeMillis());
                    dtstr = as2DateTimeFormatter.format(msgDate);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            StringBuilder sql = new StringBuilder();
            //(MSG_ID,SERVER_KEY,RCVR_ID,SNDR_ID,STATUS,DIRECTION,BYTES,MSG_TIMESTAMP,LAST_EVENT,DETAILS)
            sql.append(" (");
            sql.append(quote(as2MessageStats.getMessageID())).append(", ");
            sql.append(quote(serverKey)).append(", ");
            AS2ServerEvent as2Event = as2MessageStats.getEvent();

            String senderID = as2Event.getMessage().getPartnership().getSenderID("as2_id");
            if (senderID == null || senderID.isEmpty()) {
                if (as2MessageStats.getMessageDetails() != null && as2MessageStats.getMessageDetails().getOrDefault("AS2_SENDER_ID",null) != null) {
                    senderID = as2MessageStats.getMessageDetails().getOrDefault("AS2_SENDER_ID",null);
                }
            }

            String receiverID = as2Event.getMessage().getPartnership().getReceiverID("as2_id");
            if (receiverID == null || receiverID.isEmpty()) {
                if (as2MessageStats.getMessageDetails() != null && as2MessageStats.getMessageDetails().getOrDefault("AS2_RECEIVER_ID",null) != null) {
                    receiverID = as2MessageStats.getMessageDetails().getOrDefault("AS2_RECEIVER_ID",null);
                }
            }
            sql.append(quote(receiverID != null ? receiverID : "")).append(", ");
            sql.append(quote(senderID != null ? senderID : "")).append(", ");

            if (as2MessageStats.getStatus() != null) {
                sql.append(quote(as2MessageStats.getStatus().toString())).append(", ");
            } else {
                sql.append(quote("")).append(", ");
            }
            if (as2MessageStats.getDirection() != null) {
                sql.append(quote(as2MessageStats.getDirection().toString())).append(", ");
            } else {
                sql.append(quote("")).append(", ");
            }
            if (as2MessageStats.getMessageDetails() != null && as2MessageStats.getMessageDetails().get("BYTES") != null) {
                sql.append(quote(as2MessageStats.getMessageDetails().get("BYTES"))).append(", ");
            } else {
                sql.append(quote("")).append(", ");
            }
            if (dtstr != null) {
                sql.append(quote(dtstr)).append(", ");
            } else {
                sql.append(quote("")).append(", ");
            }
            String detail = as2MessageStats.getMessageDetails().get("AS2EVENTDETAIL");
            if (detail == null) {
                detail = as2MessageStats.getEvent().getDetail();
            }
            String details = as2MessageStats.getMessageDetails().get("AS2EVENTDETAILS");
            if (details == null) {
                details = as2MessageStats.getEvent().getDetails();
            }
            if (detail != null) {
                sql.append(quote(detail)).append(", ");
            } else {
                sql.append(quote("")).append(", ");
            }
            if (details != null) {
                sql.append(quote(details));
            } else {
                sql.append(quote(""));
            }
            sql.append(")");
            retVal = sql.toString();
            Log.debug(getClass(),sql);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public String buildAS2ServerStatUpdateSQL(AS2MessageStats as2MessageStats) {
        StringBuilder sql = new StringBuilder();
        if (as2MessageStats != null) {
            try {
                sql.append("UPDATE bg_as2server_stats SET STATUS =  ");
                if (as2MessageStats.getStatus() != null) {
                    sql.append("IF(STATUS IS NULL OR STATUS = ''," + quote(as2MessageStats.getStatus().toString()) + ", STATUS)");
                } else {
                    sql.append("IF(STATUS IS NULL OR STATUS = ''," + quote("") + ", STATUS)");
                }
                sql.append(", LAST_EVENT = ");
                if (as2MessageStats.getEvent() != null) {
                    sql.append(quote(as2MessageStats.getEvent().toString()));
                } else {
                    sql.append("IF(LAST_EVENT IS NULL OR LAST_EVENT = ''," + quote("") + ", LAST_EVENT)");
                }
                String details = as2MessageStats.getMessageDetails().get("AS2EVENTDETAILS");
                if (details == null) {
                    details = as2MessageStats.getEvent().getDetails();
                }
                sql.append(", DETAILS = ");
                if (details != null) {
                    sql.append(quote(details));
                } else {
                    sql.append("IF(DETAILS IS NULL OR DETAILS = ''," + quote("") + ", DETAILS)");
                }
                sql.append(" WHERE MSG_ID = " + quote(as2MessageStats.getMessageID()));
                Log.debug(getClass(),sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sql.toString();
    }

    public String createAS2ServerStatInsertSQL(AS2Stats stats,List<String> updateList) {

        StringBuilder sql = new StringBuilder();
        if (stats != null) {
            try {
                sql.append("INSERT INTO bg_as2server_stats (MSG_ID,SERVER_KEY,RCVR_ID,SNDR_ID,STATUS,DIRECTION,BYTES,MSG_TIMESTAMP,LAST_EVENT,DETAILS) ");
                sql.append("VALUES ");

                ImmutableMap<String,AS2MessageStats> as2MessageStats = stats.getAS2MessageStats();
                int count = 0;
                String serverKey = stats.getIpAddressKey();
                Iterator<AS2MessageStats> iterator = as2MessageStats.values().iterator();
                while (iterator.hasNext()) {
                    AS2MessageStats msgStat = iterator.next();
                    if (serverKey == null || serverKey.isEmpty()) { continue; }
                    if (msgStat == null || updateList.contains(msgStat.getMessageID())) { continue; }

                    if (++count > 1) {
                        sql.append(",");
                    }
                    sql.append(buildAS2ServerStatInsertValuesSQL(serverKey,msgStat));
                }
                Log.debug(getClass(),sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sql.toString();
    }

    public Statement createAS2ServerStatUpdateSQL(Statement upStmt, AS2Stats stats,List<String> updateList) {

        if (stats != null) {
            try {
                ImmutableMap<String,AS2MessageStats> as2MessageStats = stats.getAS2MessageStats();
                try {
                    Iterator<AS2MessageStats> iterator = as2MessageStats.values().iterator();
                    while (iterator.hasNext()) {
                        AS2MessageStats msgStat = iterator.next();
                        if (msgStat == null || !updateList.contains(msgStat.getMessageID())) {
                            continue;
                        }
                        upStmt.addBatch(buildAS2ServerStatUpdateSQL(msgStat));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return upStmt;
    }

    public AS2Stats getAS2ServerStats(AS2Stats as2Stats,String AS2Id,
                                      String direction,String accountName,String limit,String selectedStat) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            boolean doSql = true;
            if (TextUtil.isIntegralNumeric(limit)) {
                int portalLimit = Integer.parseInt(limit);
                if (portalLimit < 1) {
                    doSql = false;
                }
            }

            if (doSql) {
                conn = DBPool.getConnection();
                String serverKey = as2Stats.getIpAddressKey();
                stmt = conn.prepareStatement(createAS2ServerStatSelectSQL(as2Stats,serverKey,AS2Id,direction,accountName,limit,selectedStat));
                rs = stmt.executeQuery();
                String msgID = null;
                String srvrKey = null;
                String rcvrID = null;
                String sndrID = null;
                String status = null;
                int bytes = 0;
                String dirStr = null;
                Timestamp msgTS = null;
                String lastEvent = null;
                String details = null;
                String account = null;
                String as2Id = null;

                AS2ServerEvent event = null;
                //MSG_ID,SERVER_KEY,RCVR_ID,SNDR_ID,STATUS,DIRECTION,BYTES,MSG_TIMESTAMP,LAST_EVENT,DETAILS
                while (rs.next()) {
                    AS2MessageStats msgStats = null;
                    try {
                        srvrKey = rs.getString("SERVER_KEY");
                        if (serverKey.equals(srvrKey)) {
                            msgID = rs.getString("MSG_ID");
                            rcvrID = rs.getString("RCVR_ID");
                            sndrID = rs.getString("SNDR_ID");
                            status = rs.getString("STATUS");
                            bytes = rs.getInt("BYTES");
                            dirStr = rs.getString("DIRECTION");
                            msgTS = rs.getTimestamp("MSG_TIMESTAMP");
                            lastEvent = rs.getString("LAST_EVENT");
                            details = rs.getString("DETAILS");

                            account = null;
                            if (details != null && !details.isEmpty() && details.contains("ACCOUNT=")) {
                                try {
                                    int acctidx = details.indexOf("ACCOUNT=");
                                    int commaidx = details.indexOf(",",acctidx);
                                    account = details.substring(acctidx,commaidx).trim();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            as2Id = null;
                            if (AS2Constants.DIRECTION.valueOf(dirStr) == AS2Constants.DIRECTION.IN) {
                                as2Id = rcvrID;
                            } else {
                                as2Id = sndrID;
                            }

                            event = new AS2ServerEvent();
                            event.setDetail(lastEvent);
                            event.setData("AS2Message",details);

                            msgStats = new AS2MessageStats(account,as2Id,
                                    AS2Constants.DIRECTION.valueOf(dirStr),null,msgID,null,
                                    AS2Constants.MSGSTATUS.valueOf(status), null);
                            msgStats.setEvent(event);
                            msgStats.setSndrID(sndrID);
                            msgStats.setRcvrID(rcvrID);
                            msgStats.setStatusDsply(status);
                            msgStats.setDetails(details);

                            try {
                                msgStats.setMsgDateTime(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(msgTS));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        if (msgStats != null) {
                            as2Stats.addMessage(msgStats.getMessageID(),msgStats);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return as2Stats;
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
        return as2Stats;
    }

    public String createAS2ServerStatSelectSQL(AS2Stats as2Stats,String serverKey,String AS2Id,
                                               String direction,String accountName,String limit,String selectedStat) {
        StringBuilder sql = new StringBuilder();
        if (serverKey != null) {
            try {
                sql.append("SELECT * FROM bg_as2server_stats WHERE SERVER_KEY = " + quote(serverKey));
                if (direction != null && !direction.isEmpty()) {
                    sql.append(" AND DIRECTION = " + quote(direction.toUpperCase()));
                }
                if (selectedStat != null && !selectedStat.isEmpty()) {
                    if ("RCVDSUCCESS".equalsIgnoreCase(selectedStat)) {
                        selectedStat = "RCVD";
                    } else if ("RCVDFAIL".equalsIgnoreCase(selectedStat)) {
                        selectedStat = "RCVD_FAILED";
                    } else if ("SENTSUCCESS".equalsIgnoreCase(selectedStat)) {
                        selectedStat = "SENT";
                    } else if ("SENTFAIL".equalsIgnoreCase(selectedStat)) {
                        selectedStat = "SEND_FAILED";
                    }
                    sql.append(" AND STATUS = " + quote(selectedStat.toUpperCase()));
                }
                if(AS2Id == null || AS2Id.isEmpty() || "ALL".equalsIgnoreCase(AS2Id)) {
                    if (accountName != null && !accountName.isEmpty() && !"ALL".equalsIgnoreCase(accountName)) {
                        List<String> as2IDs = Lists.newArrayList();
                        BridgeGateController.getInstance().getAS2SenderIds(accountName).forEach(id -> {
                            for (AS2Identifier as2ident : as2Stats.getA2Identifiers()) {
                                if (id != null && id.equalsIgnoreCase(as2ident.getAs2Id())) {
                                    if (!as2IDs.contains(id)) {
                                        as2IDs.add(id);
                                    }
                                }
                                for (String as2pid : as2ident.getAs2PartnerIds()) {
                                    if (as2pid != null && !as2IDs.contains(as2pid)) {
                                        as2IDs.add(as2pid);
                                    }
                                }
                            }
                        });
                        if (as2IDs != null && !as2IDs.isEmpty()) {
                            StringBuilder sb = new StringBuilder();
                            for (String as2Id : as2IDs) {
                                if (sb.length() > 0) { sb.append(","); }
                                sb.append(quote(as2Id));
                            }
                            sql.append(" AND (RCVR_ID in (" + sb.toString() + ") OR SNDR_ID in (" + sb.toString() + "))");
                        }
                    }
                }else{
                    sql.append(" AND (RCVR_ID = " + quote(AS2Id) + " OR SNDR_ID = " + quote(AS2Id) + ")");
                }
                sql.append(" ORDER BY BG_TIMESTAMP DESC");
                BridgeGateController.getInstance();
                int bgLimit = BridgeGateController.as2MgmtDetailsLimit;
                if (TextUtil.isIntegralNumeric(limit)) {
                    int portalLimit = Integer.parseInt(limit);
                    if (portalLimit < bgLimit) {
                        bgLimit = portalLimit;
                    }
                }
                sql.append(" LIMIT "+bgLimit);
                Log.debug(getClass(),sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sql.toString();
    }

    public ArrayList<String> getHostAddresses() throws Exception{

        String sql = "SELECT distinct HOSTNAME FROM bg_transaction WHERE HOSTNAME  IS NOT NULL";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet result = null;

        ArrayList<String> hostNames = new ArrayList<>();
        try {
            conn = DBPool.getConnection();
            stmt = conn.prepareStatement(sql);
            result = stmt.executeQuery();

            while (result.next()) {
                String hostName = result.getString("HOSTNAME");
                if (hostName != null && hostName.length() > 0) {
                    hostNames.add(hostName);
                }
            }
        } finally {
            closeDBObjects(result,stmt,null);
            closeConnection(conn,false);
        }
        return hostNames;

    }


}
