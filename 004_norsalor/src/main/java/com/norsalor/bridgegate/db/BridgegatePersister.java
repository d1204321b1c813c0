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

public class BridgegatePersister extends DBUtils {
    private static final long serialVersionUID = -4135618128507151935L;

    private Map<String, Integer> wfItemTypeCache = Collections.synchronizedMap(new SoftHashMap());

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
                                        .prepareStatement("SELECT AES_DECRYPT(props,'AES_KEY_PLACEHOLDER') as props,direction FROM bg_data_connection_repository WHERE account_id=? "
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
                            + FilenameUtils.removeExtension(new File(fileName).getName()) + extracted;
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

}
