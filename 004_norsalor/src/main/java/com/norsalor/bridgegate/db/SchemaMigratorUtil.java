/*
 * Brings the database schema up to the newest version at startup, and copies the history held in
 * the *_8 tables into the current tables on a background thread. migrateDBSchema reads the number
 * after the last underscore of bg_schema_version. It then walks a chain of separate if (versionNum
 * <= N) blocks in ascending order, and each block applies its changes and writes the next version
 * string. Most blocks end the JVM when they fail, so a restart resumes at the failed block. While
 * the *_8 tables remain, migrateDBSchema stores their id ranges in static fields and starts a
 * second instance whose run() calls the copy procedures through a WorkerGroup and then drops those
 * tables. The static status fields are shared by that thread, by getMigrationStatus (which reads
 * bg_migration_status) and by the IWM readiness checks.
 */
package com.norsalor.bridgegate.db;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.services.IncompleteWFManager;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.oam.TemplateArchiveManager;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * migrateDBSchema creates a second instance with a null persister and starts it, so run() works on
 * its own thread while the calling thread goes on with the later version blocks.
 */
public class SchemaMigratorUtil extends Thread {
    /**
     * Holds the background instance that migrateDBSchema starts on the copy path; it is assigned
     * only there.
     */
    private static SchemaMigratorUtil migrationThread = null;
    /**
     * Used for quote() when values are written into SQL text. The background instance gets null
     * here, so code reached from run() must not call quote(). run() reaches only
     * executeMigrationSQL, getSchemaVersionNumber and migrationCompleted, and none of them uses
     * this field.
     */
    private final BridgegatePersister bridgegatePersister;
    /**
     * Status text for display. getMigrationStatus rebuilds it from bg_migration_status on each
     * call, and run() replaces it with a completion message when the background copy ends.
     */
    private static String migrationStatus = "Migrating Historical Data.";
    /**
     * Starts true, so a database with nothing to copy reports finished. migrateDBSchema sets it
     * false when it enters the 9.0 preprocess or the copy path. run() sets it true again in its
     * finally block, even when the copy threw.
     */
    private static boolean migrationFinished = true;
    private static int migrationThreadsFinished = 0;
    /**
     * Highest and lowest transaction and workflow ids, read from bg_transaction_8 and
     * bg_workflow_8 before the background thread starts. run() writes them as text into the CALL
     * strings for migrateTransactions, migrateWorkflows and migrateUpdateParentID. They stay null
     * when the copy was already complete at that point, and run() then skips those calls.
     */
    public static Long maxTransid;
    public static Long minTransid;
    public static Long maxWorkflowid;
    public static Long minWorkflowid;
    /**
     * Set by checkIWMMigrated once enough transaction or workflow rows have been copied.
     * isIncompleteWorkflowMigrationFinished needs both to be true, unless migrationFinished is
     * already true.
     */
    public static boolean txnDoneForIWM = false;
    public static boolean wfDoneForIWM = false;

    /**
     * MariaDB's errors for a table (1050), column (1060), index (1061) or row (1062) that already
     * exists, and for an index or column to drop that no longer exists (1091).
     */
    private static final Set<Integer> ALREADY_APPLIED = new HashSet<Integer>(Arrays.asList(1050, 1060, 1061, 1062, 1091));

    /**
     * Keeps the persister used for quoting values. A null argument is accepted, and
     * migrateDBSchema passes null for the background instance.
     */
    public SchemaMigratorUtil(BridgegatePersister mainpdr) {
        bridgegatePersister = mainpdr;
    }

    /**
     * Builds an HTML fragment with one line per tracked table from bg_migration_status, and feeds
     * each row to checkIWMMigrated. Errors are logged and swallowed. If the failure comes before
     * the header is written, the previous status text is returned unchanged.
     */
    public static String getMigrationStatus() {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBPool.getConnection();
            // runtime is the gap between start_time and run_time in seconds, turned by SEC_TO_TIME
            // into an hours:minutes:seconds string.
            String sql = "select table_name,rows_migrated,total_rows,SEC_TO_TIME(unix_timestamp(run_time)-unix_timestamp(start_time)) as runtime from bg_migration_status";
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            // The text is reset on each call, so lines from earlier calls do not pile up. Each row
            // then appends one line ending in <br>.
            migrationStatus = "Schema Version 8.x migration to 9.0 in progress.<br>";
            while (rs.next()) {
                String tbl_name = rs.getString(1);
                Long rows_migrated = rs.getLong(2);
                Long total_rows = rs.getLong(3);
                String rtime = rs.getString(4);
                // Percent uses double division and then truncates: 2,500 of 10,000 rows gives 25,
                // and 9,999 of 10,000 gives 99. With zero total rows the division yields NaN or
                // Infinity. The cast turns that into a number without throwing, and the check
                // below replaces it with 100.
                Long percent = (long) (((double) rows_migrated / total_rows) * 100);
                if (total_rows == 0) {
                    percent = 100L;
                }
                migrationStatus += "Migration of " + tbl_name + " is " + percent + "% Complete. Rows migrated=" +
                        TextUtil.formatNumber(rows_migrated) + " Total rows=" + TextUtil.formatNumber(total_rows) + " Migration Time=" + rtime + "<br>";
                // checkIWMMigrated is called only from here, so polling this method is what moves
                // txnDoneForIWM and wfDoneForIWM forward during a copy.
                checkIWMMigrated(tbl_name, rows_migrated, total_rows);
            }
        } catch (Exception se){
            new BridgeGateException("Error adding Functions and StoreProcs", se);
            Log.error(se);
        } finally {
            DBUtils.closeDBObjects(rs, stmt, conn);
        }
        return migrationStatus;
    }

    /**
     * Counts a finished migration thread.
     */
    public static void incMigrationThreadFinished() {
        synchronized (migrationStatus) {
            migrationThreadsFinished++;
        }
    }

    /**
     * Reads the static flag only. It is true before any migration starts and again after run()
     * ends.
     */
    public static boolean isMigrationFinished() {
        return migrationFinished;
    }

    /**
     * check if IWM Transactions and Workfflows are migrated
     * @param tbl_name
     * @param rows_migrated
     * @param total_rows
     */
    private static void checkIWMMigrated(String tbl_name, Long rows_migrated, Long total_rows) {
        try {
            // A bg_transaction row counts as ready once 10,000 rows are copied or all rows are. A
            // bg_workflow row counts once 30,000 are or all are. For example, 12,000 of 50,000
            // workflow rows sets nothing, while 500 of 500 sets wfDoneForIWM. Long.equals compares
            // values, so 0 copied of 0 total counts as done. Because migrationFinished is tested
            // in the first branch, when it is true only txnDoneForIWM is set, whatever the table.
            if (migrationFinished || ("bg_transaction".equalsIgnoreCase(tbl_name)
                    && (rows_migrated >= 10000 || rows_migrated.equals(total_rows)))) {
                txnDoneForIWM = true;
            } else if (migrationFinished || ("bg_workflow".equalsIgnoreCase(tbl_name)
                    && (rows_migrated >= 30000 || rows_migrated.equals(total_rows)))) {
                wfDoneForIWM = true;
            }
        } catch (Exception ex) {
            Log.error(SchemaMigratorUtil.class, " checkIWMMigrated() error checking IWM txn and wf migration completed. ", ex);
        }
    }

    /**
     * True when the whole copy has ended, or when both thresholds have been seen through
     * getMigrationStatus. Before any polling both flags are false, so during a copy this stays
     * false until getMigrationStatus has been called.
     */
    public static boolean isIncompleteWorkflowMigrationFinished() {
        if (migrationFinished || (txnDoneForIWM && wfDoneForIWM)) {
            return true;
        }
        return false;
    }

    /**
     * Lists the procedures and functions of the current schema and compares them with the sixteen
     * names below. If any name is absent, the whole 9999.sql script is replayed on the same
     * connection, not just the absent routines. Errors are logged and not thrown, so the caller
     * goes on either way.
     */
    public void verifyFunctionsAndStoredProcs() {
        Statement stmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try {
            conn = DBPool.getConnection();
            String sql;
            sql = "SELECT SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE (ROUTINE_TYPE=\"PROCEDURE\" or ROUTINE_TYPE=\"FUNCTION\") AND ROUTINE_SCHEMA=DATABASE()";
            Log.debug(getClass(), sql);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            List<String> dbListed = new ArrayList<String>();

            while (rs.next()) {
                // Names are trimmed before the comparison. List.removeAll uses String.equals,
                // which is case-sensitive, so a routine stored under a different case counts as
                // absent.
                dbListed.add(rs.getString("SPECIFIC_NAME").trim());
            }
            List<String> checkList = new ArrayList<>(Arrays.asList("getNextSequence","get_account_from_xref","get_adapter_type_from_xref",
                    "get_name_from_xref","get_status_from_xref","get_wf_group_from_xref","get_wf_item_type_from_xref",
                    "get_xref_account_id","get_xref_adapter_type","get_xref_name","get_xref_status",
                    "get_xref_wf_group","get_xref_wf_item_type","incr","nextseq","verifyseq"));
            // Example: if only incr and verifyseq are absent from the schema, checkList ends as
            // [incr, verifyseq]. Its size is 2, so the script is run.
            checkList.removeAll(dbListed);
            if (checkList.size()>0) {
                Log.info(getClass(), "Missed Function & Stored Procedures are "+checkList.toString());
                // The whole script is run through updateSchema. The first command that throws
                // stops it, and the exception ends in the catch below, which only logs it.
                updateSchema(conn,9999);
            } else {
                Log.info(getClass(), "Function & Stored Procedures are verified.");
                return;
            }
        } catch (Exception se) {
            new BridgeGateException("Error adding Functions and StoreProcs", se);
            Log.error(getClass(), se);
        } finally {
            // Runs on every exit path, including the early return after a successful check, so the
            // connection is always closed here.
            Log.info(getClass(), "***** Functions and Stored Procs added *****");
            DBUtils.closeDBObjects(rs,stmt,conn);
        }
    }

    /**
     * Runs every version block that applies to the stored schema number, in ascending order, on
     * one pooled connection. The number read at the start is never updated. A database at 145
     * therefore runs the 145 block, which writes 8.0_146, then falls into the 146 block, and so on
     * through the last block in the same call. Most blocks write the next version after their own
     * work, so a block that ends the JVM leaves the last finished version for the next start.
     */
    public void migrateDBSchema() {

        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet rs = null;

        int versionNum;

        try {
            conn = DBPool.getConnection();
            // A statement prepared once as a carrier. Later calls pass their own SQL text to
            // execute or executeUpdate, so the SELECT 1 text itself is never run.
            stmt = conn.prepareStatement("SELECT 1");

            try {
                // A failure to read bg_schema_version ends the JVM; the migration does not go on
                // without a known version.
                versionNum = getSchemaVersionNumber(conn);
            } catch (BridgeGateException be) {
                versionNum = 0;
                System.exit(-1);
                return;
            }
            // Stored numbers up to 136 are older than the first step this method knows, so the
            // process stops. A number that could not be parsed also reads as 0 and stops here.
            // Example: '8.0_136' gives 136 and exits, while '8.0_137' gives 137 and enters the
            // first block.
            if (versionNum <= 136) {
                Log.error(getClass(), "*************************************************************************");
                Log.info(getClass(), "Unable to perform schema mirgration. Verify you have a min version of BridgeGate 8.0  Version=" + versionNum);
                Log.error(getClass(), "*************************************************************************");
                System.exit(-1);
            }

            // The blocks are plain if statements, not else-if, so every block whose bound is at or
            // above the stored number runs. There is no separate block for 139 or 140; those
            // numbers fall through to the 141 block.
            if (versionNum <= 137) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..137! Please wait...");
                    // If SCHED_TIME already exists, MariaDB returns error 1060.
                    // executeMigrationSQL passes over that error, so a rerun still reaches the
                    // version write.
                    executeMigrationSQL(stmt, "ALTER TABLE QRTZ_FIRED_TRIGGERS ADD COLUMN SCHED_TIME BIGINT(13) NOT NULL", "Adding SCHED_TIME field to QRTZ_FIRED_TRIGGERS table");
                    // If the change throws, this write is skipped and the catch below ends the
                    // JVM, so the next start repeats this block.
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_138'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 138: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 138) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..138! Please wait...");
                    // One ALTER both relaxes LINK_DATE and adds ROOT_TRANS_IDX. On a rerun the
                    // duplicate-index error 1061 is passed over, and the block still advances the
                    // version.
                    executeMigrationSQL(stmt, "ALTER TABLE bg_transaction_link MODIFY LINK_DATE DATETIME DEFAULT NULL,  ADD INDEX ROOT_TRANS_IDX (ROOT_TRANS_ID ASC)", "Adding Index for bg_transaction_link table");
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_139'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 139: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 141) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..141! Please wait...");

                    //check whether the EMAIL column already exists
                    boolean emailExists = false;
                    // The probe sets emailExists only when the table has at least one row. On an
                    // empty table, or when the column is absent and the SELECT fails, the ADD
                    // COLUMN below runs. If the column was in fact present, that statement's 1060
                    // error is passed over.
                    try {
                        String sql = "SELECT EMAIL from bg_portal_user limit 1";
                        stmt = conn.prepareStatement(sql);
                        rs = stmt.executeQuery();
                        if (rs.next()) {
                            emailExists = true;
                        }
                    } catch (Exception sql) {
                        Log.debug(getClass(), " Error: ", sql);
                    }
                    if (!emailExists) {
                        executeMigrationSQL(stmt, "ALTER TABLE `bg_portal_user` ADD COLUMN `EMAIL` varchar(100)", "Adding EMAIL for bg_portal_user table");
                    }

                    try {
                        // Dropping first means the index on EMAIL is always rebuilt. A 1091 for an
                        // absent index is passed over, and the inner catch absorbs anything else
                        // so the add still runs. false turns off logging of that expected error.
                        executeMigrationSQL(stmt, "ALTER TABLE `bg_portal_user` DROP INDEX `EMAIL_IDX`", "Dropping Index for bg_portal_user table", false);
                    } catch (Exception sql) {
                        Log.debug(getClass(), " Error: ", sql);
                    }
                    executeMigrationSQL(stmt, "ALTER TABLE `bg_portal_user` ADD INDEX EMAIL_IDX (EMAIL)", "Adding Index for bg_portal_user table", false);

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_142'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 142: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 142) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..142! Please wait...");

                    // Five columns are added in one statement. If any of them already exists,
                    // MariaDB rejects the statement with 1060, which is passed over, and the
                    // version still advances.
                    executeMigrationSQL(stmt, "ALTER TABLE bg_portal_user ADD COLUMN PWD_RESET TINYINT(1) NULL  AFTER EMAIL , ADD COLUMN PWD_EXPIRY INT(10) NULL  AFTER PWD_RESET  , ADD COLUMN PWD_EXPIRES TINYINT(1) NULL  AFTER PWD_EXPIRY  , ADD COLUMN LOGIN_DATE DATE NULL  AFTER PWD_EXPIRY  , ADD COLUMN PWD_CHANGED DATE NULL  AFTER LOGIN_DATE", "Adding fields for password control to bg_portal_user table");

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_143'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 143: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 143) {
                PreparedStatement permissionStmt = null;
                ResultSet permissionRs = null;
                try {
                    Log.info(getClass(), "Performing Database schema migration..143! Please wait...");

                    // Permission 47 is inserted directly. On a rerun the duplicate-key error 1062
                    // is passed over.
                    executeMigrationSQL(stmt,
                            "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (47, 'FOLDER_FULL_RIGHTS')", "Adding Folder Full right");

                    //update user rights
                    String user_id;
                    // The IN list is built from the numeric ids: in (8,9,12,40,41).
                    String _uid_tuple = "8,9,12,40,41";
                    // distinct makes a user who holds several of those five permissions come back
                    // once.
                    String permissionSql = "select distinct bg_user_permissions.user_id from bg_user_permissions where bg_user_permissions.permission_id in (" + _uid_tuple + ")";
                    Log.debug(getClass(), permissionSql);
                    // A separate statement carries the user query because the loop runs further
                    // SQL through stmt. Under JDBC, running a new command on a statement closes
                    // the ResultSet it had open, which would end this loop early.
                    permissionStmt = conn.prepareStatement(permissionSql);
                    permissionRs = permissionStmt.executeQuery();
                    while (permissionRs.next()) {
                        user_id = permissionRs.getString(1);
                        // Deleting before inserting leaves each selected user with one row for 47,
                        // even when the block is rerun after a partial pass.
                        executeMigrationSQL(stmt,
                                "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(user_id) + " and PERMISSION_ID in (47)", "Clearing existing bg Folder rights to avoid dupes");
                        executeMigrationSQL(stmt,
                                "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(user_id) +
                                        ",'47',CURRENT_TIMESTAMP)", "Adding bg Folder Full right");
                    }
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_144'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 144: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                } finally {
                    // The permission statement and its result set belong to this block only, so
                    // they are closed here whether the block succeeds or not.
                    try {
                        if (permissionRs != null) permissionRs.close();
                        if (permissionStmt != null) permissionStmt.close();
                    } catch (Exception se) {
                        se.printStackTrace();
                    }
                }
            }

            if (versionNum <= 144) {
                try {
                    // This block only records 8.0_145; no other SQL runs in it.
                    Log.info(bridgegatePersister.getClass(), "Performing Database schema migration..updating nextseq function...");
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_145'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 145 where version <= 144: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }
            if (versionNum <= 145) { //if version 8.0.145 then upgrade
                //recreate the GROUPBY_IDX index if it is missing
                try {
                    Log.info(bridgegatePersister.getClass(), "Performing Database schema migration..updating bg_service_history index...");

                    // Counts index rows named groupby_idx on bg_service_history in the current
                    // schema. information_schema.STATISTICS has one row per indexed column, so an
                    // existing five-column index gives 5, and any value above zero skips the
                    // create.
                    String sql = "SELECT count(*) as CNT FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_NAME=\"bg_service_history\" AND INDEX_NAME=\"groupby_idx\" AND table_schema = DATABASE()";
                    Log.debug(getClass(), sql);
                    stmt = conn.prepareStatement(sql);
                    rs = stmt.executeQuery();
                    // count(*) always returns exactly one row, so next() needs no check before the
                    // read.
                    rs.next();
                    int size = rs.getInt("CNT");
                    if (size <= 0) {
                        Statement createIdx = null;
                        try {
                            createIdx = conn.createStatement();

                            // A failure to create the index is logged but not rethrown. The
                            // version still moves to 146, and because later starts skip this
                            // block, this method does not try the index again.
                            createIdx.execute("CREATE INDEX `GROUPBY_IDX` ON `bg_service_history` (`ACCOUNT`,`WF_GROUP`,`WF_NAME`,`SERVICE_NAME`,`DATE_TIME`)");
                        } catch (SQLException sqle) {
                            new BridgeGateException("Error migrating database (CREATE INDEX `GROUPBY_IDX` ON `bg_service_history`)",sqle);
                            Log.error(getClass(), "Error creating SEQ_IDX index", sqle);
                        } finally {
                            if (createIdx != null) {
                                createIdx.close();
                            }
                        }
                    } else {
                        Log.info(getClass(), "Index already exists.");
                    }

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_146'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 146 where version <= 145: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 146) { //if version 8.0.146 then upgrade
                //create history schedule db tbl if not exists
                try {
                    Log.info(bridgegatePersister.getClass(), "Performing Database schema migration..creating bg_system_schedules...");

                    // The table is created and seeded only when it is absent. Rerunning this block
                    // against a database that already has bg_system_schedules adds no rows.
                    String sql = "SELECT count(*) as CNT FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME=\"bg_system_schedules\" AND table_schema = DATABASE()";
                    Log.debug(getClass(), sql);
                    stmt = conn.prepareStatement(sql);
                    rs = stmt.executeQuery();
                    rs.next();
                    int size = rs.getInt("CNT");
                    if (size <= 0) {
                        Statement statement = null;
                        try {
                            // name is the primary key, so each seeded schedule name can appear
                            // once; a second insert of the same name fails with a duplicate key.
                            sql = "CREATE TABLE `bg_system_schedules` (\n" +
                                    "  `name` varchar(100) NOT NULL,\n" +
                                    "  `enabled` tinyint(1) DEFAULT NULL,\n" +
                                    "  `run_time` varchar(6) DEFAULT NULL,\n" +
                                    "  `retention_days` int(6) DEFAULT NULL,\n" +
                                    "  `min_rows` int(25) DEFAULT NULL,\n" +
                                    "  `zip_password` blob,\n" +
                                    "  `interval_qty` int(4) DEFAULT NULL,\n" +
                                    "  `interval_unit` varchar(50) DEFAULT NULL,\n" +
                                    "  `day_of_month` int(2) DEFAULT NULL,\n" +
                                    "  `day_of_week` int(2) DEFAULT NULL,\n" +
                                    "  `week_of_month` int(2) DEFAULT NULL,\n" +
                                    "  `month_of_year` int(2) DEFAULT NULL,\n" +
                                    "  `priority` int(4) DEFAULT '0',\n" +
                                    "  `real_time` tinyint(1) DEFAULT '0',\n" +
                                    "  `concurrent` tinyint(1) DEFAULT '0',\n" +
                                    "  `cron_string` varchar(80) DEFAULT NULL,\n" +
                                    "  `bg_timestamp` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
                                    "  PRIMARY KEY (`name`),\n" +
                                    "  KEY `BG_TIMESTAMP_IDX` (`bg_timestamp`)\n" +
                                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8\n";

                            statement = conn.createStatement();
                            statement.execute(sql);

                            //pop with existing system values
                            BridgeGateController bc = BridgeGateController.getInstance();
                            String time;
                            int enabled = 1;

                            //DB Archive
                            time = (bc.getDBHistoryRunTime() != null ? bc.getDBHistoryRunTime() : null);
                            // Seed values come from the controller's current settings. When no run
                            // time is set and isCDInstallWithSystemScheds() is true, 02:00 is
                            // used. If time is still null, enabled becomes 0 and time stays null;
                            // Java string concatenation writes that as the word null, so run_time
                            // is stored as SQL NULL. A time that is set is passed through quote()
                            // before it goes into the text.
                            if (time == null && bc.isCDInstallWithSystemScheds() )  {
                                time = "02:00";
                            }
                            if (time == null) {
                                enabled = 0;
                            } else {
                                time = bridgegatePersister.quote(time);
                            }
                            // Each seed insert has its own try, so a failed Database Backup row
                            // does not stop the Data Retention row or the purge rows.
                            try {
                                String zipPassword = bc.getDBHistoryZipPwd();
                                StringBuilder query = new StringBuilder();
                                // The VALUES list follows the column order: the name, enabled,
                                // run_time, retention_days from getDBHistoryPeriod(), min_rows
                                // '0', then zip_password. After that come the fixed tail of
                                // interval 1 DAY, four NULL calendar fields, priority, real_time
                                // and concurrent set to '0', and a NULL cron_string.
                                query.append("INSERT INTO `bg_system_schedules` (`name`, `enabled`, `run_time`, `retention_days`, `min_rows`, `zip_password`, `interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`) VALUES('Database Backup',")
                                        .append(enabled+"," + time + "," + bc.getDBHistoryPeriod() +",'0',");
                                // A non-empty zip password is stored encrypted by the database's
                                // AES_ENCRYPT with the quoted key literal; a null or empty one
                                // stores NULL. Both branches end with a comma, so the fixed tail
                                // appended next lines up with its columns.
                                if(zipPassword != null && !zipPassword.isEmpty()) {
                                    query.append("AES_ENCRYPT(").append(bridgegatePersister.quote(zipPassword)).append(",").append(bridgegatePersister.quote("ZIP_PASSWORD_KEY_PLACEHOLDER")).append("), ");
                                } else {
                                    query.append("NULL,");
                                }
                                query.append("'1'," + "'DAY'"+",NULL,NULL,NULL,NULL,'0','0','0',NULL);\n");
                                statement.execute(query.toString());
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            //Data Archive
                            enabled = 1;
                            // enabled is reset before the second schedule because the first may
                            // have set it to 0. time is worked out the same way, with a default of
                            // 01:00.
                            time = (bc.getDataHistoryRunTime() != null ? bc.getDataHistoryRunTime() : null);
                            if (time == null && bc.isCDInstallWithSystemScheds() )  {
                                time = "01:00";
                            }
                            if (time == null) {
                                enabled = 0;
                            } else {
                                time = bridgegatePersister.quote(time);
                            }
                            try {
                                String zipPassword = bc.getDataHistoryZipPwd();
                                StringBuilder query = new StringBuilder();
                                query.append("INSERT INTO `bg_system_schedules` (`name`, `enabled`, `run_time`, `retention_days`, `min_rows`, `zip_password`, `interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`) VALUES('Data Retention',")
                                        .append(enabled+"," + time + "," + bc.getDataRetentionPeriod() +",'0',");
                                if(zipPassword != null && !zipPassword.isEmpty()) {
                                    query.append("AES_ENCRYPT(").append(bridgegatePersister.quote(zipPassword)).append(",").append(bridgegatePersister.quote("ZIP_PASSWORD_KEY_PLACEHOLDER")).append("), ");
                                } else {
                                    query.append("NULL,");
                                }
                                query.append("'1'," + "'DAY'"+",NULL,NULL,NULL,NULL,'0','0','0',NULL);\n");
                                statement.execute(query.toString());
                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                            //Purge Schedules
                            try {
                                // The purge rows reuse enabled and time as the Data Retention step
                                // left them, so they all share its run time and on/off state; only
                                // retention_days differs. User Interaction, Server Stats and
                                // Database Transaction History all use
                                // getDBTransactionRetentionPeriod(). All eight inserts share one
                                // try, so the first failure skips the rest.
                                statement.execute("INSERT INTO `bg_system_schedules` (`name`, `enabled`, `run_time`, `retention_days`, `min_rows`, `zip_password`, `interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`) VALUES('BAM Event History',"+enabled+"," + time + ","+BridgeGateController.BAMEventHistoryRetentionDays+",'0',NULL,'1','DAY',NULL,NULL,NULL,NULL,'0','0','0',NULL);\n");
                                statement.execute("INSERT INTO `bg_system_schedules` (`name`, `enabled`, `run_time`, `retention_days`, `min_rows`, `zip_password`, `interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`) VALUES('BAM Adapter History',"+enabled+"," + time + "," + BridgeGateController.BAMAdapterRetentionDays+ ",'0',NULL,'1','DAY',NULL,NULL,NULL,NULL,'0','0','0',NULL);\n");
                                statement.execute("INSERT INTO `bg_system_schedules` (`name`, `enabled`, `run_time`, `retention_days`, `min_rows`, `zip_password`, `interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`) VALUES('BridgeGate Connect History',"+enabled+"," + time + "," + bc.getDBConnectRetentionPeriod() +",'0',NULL,'1','DAY',NULL,NULL,NULL,NULL,'0','0','0',NULL);\n");
                                statement.execute("INSERT INTO `bg_system_schedules` (`name`, `enabled`, `run_time`, `retention_days`, `min_rows`, `zip_password`, `interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`) VALUES('Cloud History',"+enabled+"," + time + "," + bc.getDBCloudRetentionPeriod() +",'0',NULL,'1','DAY',NULL,NULL,NULL,NULL,'0','0','0',NULL);\n");
                                statement.execute("INSERT INTO `bg_system_schedules` (`name`, `enabled`, `run_time`, `retention_days`, `min_rows`, `zip_password`, `interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`) VALUES('Data Depot History',"+enabled+"," + time + "," + bc.getDBDataDepotRetentionPeriod() +",'0',NULL,'1','DAY',NULL,NULL,NULL,NULL,'0','0','0',NULL);\n");
                                statement.execute("INSERT INTO `bg_system_schedules` (`name`, `enabled`, `run_time`, `retention_days`, `min_rows`, `zip_password`, `interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`) VALUES('User Interaction History',"+enabled+"," + time + "," + bc.getDBTransactionRetentionPeriod() +",'0',NULL,'1','DAY',NULL,NULL,NULL,NULL,'0','0','0',NULL);\n");
                                statement.execute("INSERT INTO `bg_system_schedules` (`name`, `enabled`, `run_time`, `retention_days`, `min_rows`, `zip_password`, `interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`) VALUES('Server Stats History',"+enabled+"," + time + "," + bc.getDBTransactionRetentionPeriod() +",'0',NULL,'1','DAY',NULL,NULL,NULL,NULL,'0','0','0',NULL);\n");
                                statement.execute("INSERT INTO `bg_system_schedules` (`name`, `enabled`, `run_time`, `retention_days`, `min_rows`, `zip_password`, `interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`) VALUES('Database Transaction History',"+enabled+"," + time + "," + bc.getDBTransactionRetentionPeriod() +",'0',NULL,'1','DAY',NULL,NULL,NULL,NULL,'0','0','0',NULL);\n");
                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                            //migrate new history
                            try {
                                // Existing history rows under the old schedule names are renamed
                                // to the seeded names, so history rows and schedule rows match by
                                // name.
                                statement.execute("UPDATE `bg_schedule_history` set SCHEDULE_NAME = 'Data Retention' where SCHEDULE_NAME = 'BridgeGate Data Archive Schedule' ");
                                statement.execute("UPDATE `bg_schedule_history` set SCHEDULE_NAME = 'Database Backup' where SCHEDULE_NAME = 'BridgeGate DB Backup Schedule' ");
                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (SQLException sqle) {
                            // A failure to create or seed the table is logged and not rethrown, so
                            // the version still moves to 147.
                            new BridgeGateException("Error migrating database (CREATE TABLE `bg_system_schedules`)",sqle);
                            Log.error(getClass(), "Error creating  TABLE `bg_system_schedules`", sqle);
                        } finally {
                            DBUtils.closeDBObjects(null,statement,null);
                        }
                    } else {
                        Log.info(getClass(), "TABLE `bg_system_schedules` already exists.");
                    }

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_147'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 147 where version <= 146: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 147) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..147! Please wait...");

                    executeMigrationSQL(stmt, "ALTER TABLE bg_server_stats ADD COLUMN SYSTEM_TOTAL_TRANSACTIONS BIGINT(20) NOT NULL  AFTER ACTIVE_SCHEDULES", "Adding fields for transaction count between snapshots to bg_portal_user table");

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_148'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 148 where version <= 147: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 148) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..148! Please wait...");
                    // The permission row is deleted before the insert, so a rerun rewrites it
                    // instead of meeting a duplicate. Unlike the 143 block, this does not depend
                    // on 1062 being passed over.
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 48", "Clearing existing FTP Admin Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (48, 'FTP_ADMIN_RIGHTS')", "Adding FTP Admin Right as number 48");

                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new FTP Admin Rights)! Please wait...");
                    //update user rights //now add the ftp node rights to admin nodes if they had admin right
                    String permissionSql = "select distinct bg_user_permissions.user_id from bg_user_permissions where bg_user_permissions.permission_id = '3'"; //gets the admins
                    Log.debug(getClass(), permissionSql);
                    // Users holding permission 3 each get permission 48. The user query gets its
                    // own statement for the same reason as in the 143 block: stmt runs other SQL
                    // inside the loop. The ResultSet closes through try-with-resources and the
                    // statement closes in the finally block.
                    PreparedStatement permissionStmt = conn.prepareStatement(permissionSql);
                    try (ResultSet permissionRs = permissionStmt.executeQuery()) {
                        while (permissionRs.next()) {
                            String userId = permissionRs.getString(1);
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (48)", "Clearing existing FTP Admin Rights to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'48',CURRENT_TIMESTAMP)", "Adding FTP Admin Right");
                        }
                    } finally {
                        if (permissionStmt != null) permissionStmt.close();
                    }

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_149'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 148 where version <= 148: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 149) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..149.....dropping indexes! Please wait...");

                    // For each table, only the index names in its list are dropped, and only when
                    // they exist; other indexes are left in place.
                    String[] tables = {"bg_workflow", "bg_transaction", "bg_transaction_com", "bg_udt_admin_adapter", "bg_udt_admin_system"};
                    String[] bg_workflow_indexes = {"TIME_INDEX", "ACCOUNT_IDX", "ID_INDEX", "WF_GRP_IDX", "WF_TYPE_INDEX", "END_TIME_IDX", "TIME_IDX", "SIZE_IDX", "Q_IDX"};
                    String[] bg_transaction_indexes = {"OUT_REC_SIZEX", "IN_REC_SIZEX",
                            "TRANS_TIMEX", "TRANS_CNT", "WF_ID", "SITE_ID_IDX"};
                    String[] bg_transaction_com_indexes = {"TRANS_ID_IDX"};

                    String[] bg_udt_admin_adapter_indexes = {"BG_UDT_admin_adapter_TRANS_ID_IDX",
                            "BG_UDT_admin_adapter_ADAPTER_TYPE_IDX",
                            "BG_UDT_admin_adapter_SUCCESS_IDX",
                            "BG_UDT_admin_adapter_DATASIZE_IDX",
                            "BG_UDT_admin_adapter_TRANSFERTIME_IDX",
                            "BG_UDT_admin_adapter_RETRIES_IDX",
                            "BG_UDT_admin_adapter_DIRECTION_IDX",
                            "BG_UDT_admin_adapter_ACCOUNT_NAME_IDX",
                            "BG_UDT_admin_adapter_NAME_IDX"};

                    String[] bg_udt_admin_system_indexes = {"BG_UDT_admin_system_TRANS_ID_IDX",
                            "BG_UDT_admin_system_HOSTNAME_IDX",
                            "BG_UDT_admin_system_CPU_USED_IDX",
                            "BG_UDT_admin_system_MEMORY_USED_IDX",
                            "BG_UDT_admin_system_ACTIVE_TRANSACTIONS_IDX",
                            "BG_UDT_admin_system_ACTIVE_SCHEDULES_IDX",
                            "BG_UDT_admin_system_SCHEDULER_ACTIVE_IDX"};
                    //iterate table list
                    BridgeGateException lastException = null;
                    for (String tableName : tables) {
                        // SHOW INDEX returns one row per indexed column, with the index name in
                        // column 3 (Key_name). The Set keeps a single entry for a multi-column
                        // index that shows up on several rows.
                        String indexSql = "SHOW INDEX FROM " + tableName + ";";
                        Log.debug(getClass(), indexSql);
                        PreparedStatement indexStmt = conn.prepareStatement(indexSql);
                        try (ResultSet indexRs = indexStmt.executeQuery()) {
                            StringBuilder dropSql = new StringBuilder();
                            Set<String> indexes = new HashSet<>(0);

                            while (indexRs.next()) {
                                String indexName = indexRs.getString(3);
                                if (indexName == null || indexName.isEmpty()) {
                                    continue;
                                }

                                Log.debug(getClass(), " index: " + indexName);

                                //scan for matching index from the table
                                switch (tableName) {
                                    case "bg_workflow":
                                        // List.contains uses exact, case-sensitive equals, so an
                                        // index is dropped only when its reported name matches a
                                        // listed name character for character.
                                        if (Arrays.asList(bg_workflow_indexes).contains(indexName)) {
                                            indexes.add(indexName);
                                        }
                                        break;
                                    case "bg_transaction":
                                        if (Arrays.asList(bg_transaction_indexes).contains(indexName)) {
                                            indexes.add(indexName);
                                        }
                                        break;
                                    case "bg_transaction_com":
                                        if (Arrays.asList(bg_transaction_com_indexes).contains(indexName)) {
                                            indexes.add(indexName);
                                        }
                                        break;
                                    case "bg_udt_admin_adapter":
                                        if (Arrays.asList(bg_udt_admin_adapter_indexes).contains(indexName)) {
                                            indexes.add(indexName);
                                        }
                                        break;
                                    case "bg_udt_admin_system":
                                        if (Arrays.asList(bg_udt_admin_system_indexes).contains(indexName)) {
                                            indexes.add(indexName);
                                        }
                                        break;
                                }
                            }
                            // An empty set skips the ALTER for a table that has none of the listed
                            // indexes.
                            if (indexes != null && !indexes.isEmpty()) {
                                try {
                                    // All matching indexes of one table are dropped in a single
                                    // ALTER. For example, TIME_INDEX and Q_IDX on bg_workflow give
                                    // ALTER TABLE bg_workflow DROP INDEX TIME_INDEX, DROP INDEX
                                    // Q_IDX; in the HashSet's order.
                                    buildDropIndexesSql(dropSql, tableName, indexes);
                                    Log.info(getClass(), dropSql.toString());
                                    executeMigrationSQL(stmt, dropSql.toString(), "Dropping select indexes from " + tableName);
                                } catch (Exception e) {
                                    // A failed table is recorded and the loop goes on with the
                                    // other tables. Only the last failure is kept, and it is
                                    // thrown after the loop so the version does not advance to
                                    // 150.
                                    lastException = new BridgeGateException("Error dropping select indexes from " + tableName, e);
                                }
                            }
                        } finally {
                            if (indexStmt != null) indexStmt.close();
                        }
                    }   //end table list iter
                    if(lastException != null) throw lastException;
                    //update schema version

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_150'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema.  If you are running an older version of mysql you must grant SUPER permission to the bridgegate mysql user. Run the following cmds on the mysql database and then restart bridgegate.");
                    Log.error(getClass(), "GRANT SUPER  ON *.* TO bridgegate@localhost  WITH GRANT OPTION;");
                    Log.error(getClass(), "GRANT SUPER  ON *.* TO bridgegate@\"%\"  WITH GRANT OPTION;");
                    Log.error(getClass(), "*************************************************************************");

                    Log.error(getClass(), "Error migrating schema: " + esql.getLocalizedMessage());
                    System.exit(-1);
                    return;
                }
            }

            // This block runs only while the major field of Version.getVersionInfo() is below 9,
            // so a running version of 9 or above at 150 skips the WF_TYPE_INDEX restore.
            if (versionNum <= 150 && Version.getVersionInfo().major < 9) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..150.....restore index if missing! Please wait...");
                    //verify wf type index exists else restore to match schema created version
                    boolean restoreIndex = true;
                    // SHOW INDEX lists one row per indexed column; a match on any row is enough to
                    // leave the index alone.
                    String indexSql = "SHOW INDEX FROM bg_workflow;";
                    Log.debug(getClass(), indexSql);
                    PreparedStatement indexStmt = conn.prepareStatement(indexSql);
                    try (ResultSet indexRs = indexStmt.executeQuery()) {
                        while (indexRs.next()) {
                            String indexName = indexRs.getString(3);
                            // The index name is matched without regard to case. Finding it ends
                            // the scan and skips the restore.
                            if("WF_TYPE_INDEX".equalsIgnoreCase(indexName)){
                                restoreIndex = false;
                                break;
                            }
                        }
                    } finally {
                        if (indexStmt != null) indexStmt.close();
                    }

                    if(restoreIndex) {
                        // The ADD INDEX runs on its own thread, and the main flow does not wait
                        // for it, so the blocks below run while the index is being built. The
                        // thread records 8.0_151 after the index is added.
                        new Thread(getClass() +"-Restore-Index"){
                            @Override
                            public void run() {
                                // The thread takes its own pooled connection, because the main
                                // connection is closed when migrateDBSchema returns.
                                Connection restoreConn = null;
                                PreparedStatement restoreStmt = null;
                                try{
                                    String restoreSql = "ALTER TABLE bg_workflow ADD INDEX `WF_TYPE_INDEX` (`WF_TYPE` ASC)";
                                    Log.debug(getClass(), restoreSql);
                                    restoreConn = DBPool.getConnection();
                                    restoreStmt = restoreConn.prepareStatement(restoreSql);
                                    restoreStmt.executeUpdate();
                                    Log.info(getClass(), "Finished restoring bg_workflow WF_TYPE_INDEX");

                                    //update schema version
                                    restoreStmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_151'");
                                    Log.info(getClass(), "Updating BridgeGate sequence schema to 151");
                                }catch(Exception e) {
                                    new BridgeGateException("Error migrating database", e);
                                    Log.error(getClass(),e);
                                } finally {
                                    Log.info(getClass(), "***** Database schema migration finished *****");
                                    try {
                                        if (restoreStmt != null) restoreStmt.close();
                                        if (restoreConn != null) restoreConn.close();
                                    } catch (Exception se) {
                                        se.printStackTrace();
                                    }
                                }
                            }
                        }.start();
                    }
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema.  If you are running an older version of mysql you must grant SUPER permission to the bridgegate mysql user. Run the following cmds on the mysql database and then restart bridgegate.");
                    Log.error(getClass(), "GRANT SUPER  ON *.* TO bridgegate@localhost  WITH GRANT OPTION;");
                    Log.error(getClass(), "GRANT SUPER  ON *.* TO bridgegate@\"%\"  WITH GRANT OPTION;");
                    Log.error(getClass(), "*************************************************************************");

                    Log.error(getClass(), "Error migrating schema: " + esql.getLocalizedMessage());
                    System.exit(-1);
                    return;
                }
            }

            verifyFunctionsAndStoredProcs();                //all procs and functions MUST be here!

            // From here the move to 9.0 begins. migrationFinished goes false before the
            // preprocess, so status callers see the migration as unfinished from this point on.
            if (versionNum <= 151) {
                migrationFinished = false;
                try {
                    // The result is discarded; the call is made only for the side effects of
                    // getInstance(), before the preprocess runs.
                    BridgeGateController.getInstance();
                    IncompleteWFManager.getInstance().do90MigrationPreProcess();
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error running IncompleteWFManager do90MigrationPreProcess() where version <= 151: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
                try {
                    // Reset the bg_timestamp column definition of bg_schedule_history
                    String alterSch = " ALTER TABLE bg_schedule_history CHANGE COLUMN `bg_timestamp` `bg_timestamp` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ;";
                    executeMigrationSQL(stmt, alterSch, "Performing Database schema migration on bg_schedule_history.");

                    // Add xref tables

                    String bg_xref_name_SQL = "CREATE TABLE `bg_xref_name` ("
                            + "  `ID` int(10) NOT NULL AUTO_INCREMENT,"
                            + "  `NAME` VARBINARY(200) NOT NULL UNIQUE,"
                            + "PRIMARY KEY (`ID`),"
                            + "  KEY `NAME_IDX` (`NAME`)"
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8;";

                    // bg_xref_name is created only when addDatabaseTable finds no entry for it.
                    // NAME is unique, which the later insert ignore statements rely on to skip
                    // repeated names.
                    addDatabaseTable(conn, "bg_xref_name", bg_xref_name_SQL);

                    // Update the schema version
                    updateSchema(conn, 160);
                    // 160.sql has just run through updateSchema, which splits it on $$. If any
                    // command in it throws, the catch below ends the JVM, and on the next start
                    // the block repeats from the script's first command.
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_159'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating 8-x to 90 schema : " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 159) {
                try {
                    // Each addDatabaseColumn call checks information_schema first, so these four
                    // do nothing when the column is present. A failed check or ALTER throws
                    // BridgeGateException, and the catch below then ends the JVM.
                    addDatabaseColumn(conn, "BG_CLOUD_BRANDING", "USE_PORTAL_EMAIL", "tinyint(4) DEFAULT NULL");
                    addDatabaseColumn(conn, "bg_system_schedules", "active_transaction_retention_days", "int(6) DEFAULT NULL");
                    addDatabaseColumn(conn, "bg_system_schedules", "historical_transaction_retention_days", "int(6) DEFAULT NULL");
                    addDatabaseColumn(conn, "bg_backup_history", "SHOW_DATA", "tinyint(4) DEFAULT NULL");
                    String alterSystemSch = " ALTER TABLE bg_system_schedules CHANGE COLUMN `bg_timestamp` `bg_timestamp` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ;";
                    executeMigrationSQL(stmt, alterSystemSch, "Performing Database schema migration on bg_system_schedules.");
                    //reset the built-in portal user password
                    executeMigrationSQL(stmt, "update bg_portal_user set PASSWORD=AES_ENCRYPT('CHANGE_ME_ADMIN_PASSWORD','CHANGE_ME_AES_KEY') where username='adminoi';", "");

                    // migrateDataDepotFieldsfor90

                    migrateDataDepotFieldsfor90(stmt, "BG_UDT_admin_adapter", "ADAPTER_TYPE", "ADAPTER_TYPE_XREF");
                    // Renames five field definitions of the BG_UDT_admin_adapter data depot to
                    // their new names. Each call changes at most one field row and does nothing
                    // once the old name is gone, so a rerun changes nothing.
                    migrateDataDepotFieldsfor90(stmt, "BG_UDT_admin_adapter", "ACCOUNT_NAME", "ACCOUNT_ID");
                    migrateDataDepotFieldsfor90(stmt, "BG_UDT_admin_adapter", "WORKFLOW_GROUP", "WORKFLOW_GROUP_XREF");
                    migrateDataDepotFieldsfor90(stmt, "BG_UDT_admin_adapter", "WORKFLOW_NAME", "WORKFLOW_NAME_XREF");
                    migrateDataDepotFieldsfor90(stmt, "BG_UDT_admin_adapter", "NAME", "NAME_XREF");

                    // Targets bg_workflow_8, the same table the workflow id range and the
                    // parent-id count are read from; the other indexes go on current tables.
                    addDatabaseIndex(conn, "bg_workflow_8", "WF_TYPE_INDEX", "(`WF_TYPE` ASC)");

                    addDatabaseIndex(conn, "bg_bam_event_history", "BG_TIMESTAMP_IDX", "(`BG_TIMESTAMP`)");
                    addDatabaseIndex(conn, "bg_bam_event_history", "rule_search_idx", "(`rule_monitor_account`, `rule_monitor_wf_group`, `rule_monitor_workflow`)");
                    addDatabaseIndex(conn, "bg_bam_rules", "rule_status_idx", "(`rule_status`)");
                    addDatabaseIndex(conn, "bg_bam_tp_xref", "rule_id_idx", "(`ruleId`)");
                    addDatabaseIndex(conn, "bg_accounts", "account_name_idx", "(`ACCOUNT_NAME`)");

                    try {
                        // Copies the retention_days of the 'Database Transaction History Purge'
                        // row into active_transaction_retention_days of the 'Database Backup
                        // Transaction Tables' row. The same statement sets that row's historical
                        // days to 365 and clears its retention_days. If either row is absent, the
                        // join matches nothing and no row changes. Errors are only logged, so the
                        // block still completes.
                        stmt.executeUpdate("UPDATE `bg_system_schedules` t2, "
                                + "(SELECT * FROM `bg_system_schedules`"
                                + " WHERE `name` ='Database Transaction History Purge') t1"
                                + " SET t2.retention_days = NULL, "
                                + "t2.historical_transaction_retention_days = '365' , "
                                + "t2.active_transaction_retention_days = t1.retention_days"
                                + " WHERE t2.name='Database Backup Transaction Tables'");
                    } catch (Exception dbe) {
                        new BridgeGateException("Error migrating database ", dbe);
                        Log.exception(getClass(), dbe);
                    }

                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 160 where version <= 159: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            // The copy path is taken when the number is 160 or lower, or when bg_transaction_8
            // still exists at any number. Example: 185 with bg_transaction_8 present goes down the
            // copy path. 185 without it only raises the auto-increment floors: a bg_transaction at
            // 500 is moved to 1,000,001, and a bg_connect_sites at 2,000 is left alone.
            if (versionNum > 160 && !tableExists(conn, "bg_transaction_8")) {
                ensureAutoIncrement(conn, ImmutableMap.of(
                        "bg_transaction", 1000001L,
                        "bg_connect_sites", 1000L
                ));
            } else {
                // Set false even when the copy turns out to be complete below. The background
                // thread started after this sets it true again when it finishes.
                migrationFinished = false;
                // When the copy is complete, the id ranges, auto-increment settings and xref
                // seeding are skipped. The thread started below then only records 9.0_161 if
                // needed and drops the *_8 tables.
                if (!migrationCompleted(conn)) {
                    try {
                        String sql = "select max(trans_id),min(trans_id)  from bg_transaction_8";
                        Log.debug(getClass(), sql);
                        stmt = conn.prepareStatement(sql);
                        rs = stmt.executeQuery();
                        rs.next();
                        // getLong returns 0 for SQL NULL, so an empty bg_transaction_8 gives 0 for
                        // both max and min.
                        maxTransid = rs.getLong(1);
                        minTransid = rs.getLong(2);
                        // bg_transaction's AUTO_INCREMENT is set to the highest bg_transaction_8
                        // id, and bg_workflow_item's to the highest bg_workflow_8 id, before any
                        // copying starts.
                        setAutoIncrement(conn, "bg_transaction", maxTransid);

                        sql = "select max(wf_id) ,min(wf_id)   from bg_workflow_8";
                        Log.debug(getClass(), sql);
                        stmt = conn.prepareStatement(sql);
                        rs = stmt.executeQuery();
                        rs.next();

                        maxWorkflowid = rs.getLong(1);
                        minWorkflowid = rs.getLong(2);
                        setAutoIncrement(conn, "bg_workflow_item", maxWorkflowid);

                        // Schema can be updated at this stage
                        stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_160'");
                    } catch (Exception esql) {
                        new BridgeGateException("Error migrating database", esql);
                        Log.exception(getClass(), esql);
                        Log.error(getClass(), "*************************************************************************");
                        Log.error(getClass(), "Error migrating schema to 160 where version <= 160: " + esql.getLocalizedMessage());
                        Log.error(getClass(), "*************************************************************************");
                        System.exit(-1);
                        return;
                    }

                    boolean skipXref = false;

                    try {
                        String sql = "select count(*) from bg_xref_name";
                        stmt = conn.prepareStatement(sql);
                        rs = stmt.executeQuery();
                        rs.next();

                        // More than 30 rows in bg_xref_name is taken to mean it is already seeded,
                        // so the name imports below are skipped. With 30 rows or fewer, or when
                        // the count fails, they run. The group import always runs.
                        if (rs.getLong(1) > 30) {
                            skipXref = true;
                        }
                    } catch (Exception esql) {
                        Log.error(getClass(), "Error Checking bg_xref_name table " + esql.getLocalizedMessage());
                    }

                    try {
                        Log.info(getClass(), "Building bg_xref_name table from bg_transaction_8 - Group");
                        // insert ignore turns duplicate-key errors into skipped rows, so running
                        // this again adds only groups not yet present.
                        stmt = conn.prepareStatement("insert ignore into bg_xref_wf_group (group_name) "
                                + "SELECT distinct(com_group) FROM bg_transaction_8 ");
                        stmt.executeUpdate();

                    } catch (Exception esql) {
                        Log.error(getClass(), "Error Building bg_xref_name table from bg_transaction_8 - Group" + esql.getLocalizedMessage());
                    }

                    if (!skipXref) {
                        try {
                            Log.info(getClass(), "Building bg_xref_name table from bg_transaction_8 - Name");
                            // Each name source has its own try, so one absent *_8 table does not
                            // stop the others; failures are only logged.
                            stmt = conn.prepareStatement("insert ignore into bg_xref_name (name) "
                                    + "SELECT distinct(COM_NAME) FROM bg_transaction_8 ");
                            stmt.executeUpdate();

                        } catch (Exception esql) {
                            Log.error(getClass(), "Error Building bg_xref_name table from bg_transaction_8 - Group" + esql.getLocalizedMessage());
                        }

                        try {
                            Log.info(getClass(), "Building bg_xref_name table from bg_workflow_8");
                            stmt = conn.prepareStatement("insert ignore into bg_xref_name (name) "
                                    + "SELECT distinct(name) FROM bg_workflow_8 ");
                            stmt.executeUpdate();

                        } catch (Exception esql) {
                            Log.error(getClass(), "Error Building bg_xref_name table from bg_transaction_8 - Group" + esql.getLocalizedMessage());
                        }

                        try {
                            Log.info(getClass(), "Building bg_xref_name table from bg_service_history_8");
                            stmt = conn.prepareStatement("insert ignore into bg_xref_name (name) "
                                    + "SELECT distinct(SERVICE_NAME) FROM bg_service_history_8 ");
                            stmt.executeUpdate();

                        } catch (Exception esql) {
                            Log.error(getClass(), "Error Building bg_xref_name table from bg_transaction_8 - Group" + esql.getLocalizedMessage());
                        }

                        try {
                            Log.info(getClass(), "Building bg_xref_name table from bg_schedule_history_8");
                            stmt = conn.prepareStatement("insert ignore into bg_xref_name (name) "
                                    + "SELECT distinct(SCHEDULE_NAME) FROM bg_schedule_history_8 ");
                            stmt.executeUpdate();

                        } catch (Exception esql) {
                            Log.error(getClass(), "Error Building bg_xref_name table from bg_transaction_8 - Group" + esql.getLocalizedMessage());
                        }
                    }
                }
                try {
                    Log.info(getClass(), "Starting SchemaMigration in the background");
                    //setup migration processing
                    migrationThread = new SchemaMigratorUtil(null);
                    migrationThread.start(); //set migrationfinsihed

                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating 8-x to 90 schema to 161 where version <= 160: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 161) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..162! Please wait...");

                    // The CCX permission rows 45 and 46 are removed first; the loop below then
                    // removes each user's grants of them.
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 45", "Clearing existing CCX permissions");
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 46", "Clearing existing CCX permissions");

                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing users do not have CCX permissions)! Please wait...");
                    //update user rights
                    String permissionSql = "select distinct bg_user_permissions.user_id from bg_user_permissions where bg_user_permissions.permission_id in ('45','46')"; // gets the users with CCX permissions
                    Log.debug(getClass(), permissionSql);
                    PreparedStatement permissionStmt = conn.prepareStatement(permissionSql);
                    try (ResultSet permissionRs = permissionStmt.executeQuery()) {
                        while (permissionRs.next()) {
                            String userId = permissionRs.getString(1);
                            // Only users who held 45 or 46 are touched, and their other
                            // permissions stay.
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in ('45','46')", "Clearing existing CCX rights");
                        }
                    } finally {
                        if (permissionStmt != null) permissionStmt.close();
                    }

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_162'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 162 where version <= 161: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 162) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..163! Please wait...");

                    addDatabaseColumn(conn, "bg_bam_rules", "as2_id", "varchar(200) DEFAULT NULL");
                    addDatabaseColumn(conn, "bg_bam_event_history", "as2_id", "varchar(200) DEFAULT NULL");

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_163'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 163 where version <= 162: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 163) {
                try {
                    //add the details column to bg_bam_event_history if it does not exist
                    Log.info(getClass(), "Performing Database schema migration..164! Please wait...");

                    addDatabaseColumn(conn, "bg_bam_event_history", "details", "TEXT DEFAULT NULL");

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_164'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 164 where version <= 163: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 164) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..165.....add column ftp_dirs to bg_portal_user! Please wait...");
                    //add the ftp_dirs column to bg_portal_user if it does not exist
                    addDatabaseColumn(conn, "bg_portal_user", "ftp_dirs", "TEXT DEFAULT NULL");

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_165'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 164 where version <= 164: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 165) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..165! Please wait...");

                    addDatabaseColumn(conn, "bg_bam_rules", "email_warn", "varchar(255) DEFAULT NULL");
                    addDatabaseColumn(conn, "bg_bam_rules", "rule_pdc_warn", "varchar(255) DEFAULT NULL");

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_166'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 166 where version <= 165: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 166) {
                PreparedStatement authStmt = null;
                PreparedStatement insertStmt = null;
                ResultSet authRs = null;
                try {
                    //add an empty DESTINATION row for every auth id in bg_auth_param
                    Log.info(getClass(), "Performing Database schema migration..166! Please wait...");

                    String authSql = "select AUTH_ID,PARAM_KEY,PARAM_VALUE from bg_auth_param";
                    String insertSql = "INSERT INTO bg_auth_param (AUTH_ID, PARAM_KEY, PARAM_VALUE) values(?, ?, ?)";
                    Log.debug(getClass(), authSql);
                    authStmt = conn.prepareStatement(authSql);
                    insertStmt = conn.prepareStatement(insertSql);

                    authRs = authStmt.executeQuery();

                    // Collects distinct AUTH_IDs, since each id has one row per parameter.
                    // Example: rows for (3, A), (3, B) and (7, A) give ids 3 and 7, so two
                    // DESTINATION rows are inserted.
                    Set<Integer> authIds = new HashSet<>();
                    while (authRs.next()) {
                        int authId = authRs.getInt("AUTH_ID");
                        authIds.add(authId);
                    }

                    // read() returns -1 at once, so the bound value is a zero-length binary. The
                    // same stream can be bound for every insert because it never holds any data.
                    InputStream empty = new InputStream() {
                        @Override
                        public int read() {
                            return -1;
                        }
                    };

                    // The one prepared insert is run once per id, and only the first parameter
                    // changes between runs.
                    for (Integer authId : authIds) {
                        insertStmt.setInt(1, authId);
                        insertStmt.setString(2, "DESTINATION");
                        insertStmt.setBinaryStream(3, empty);
                        insertStmt.executeUpdate();
                    }

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_167'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 167 where version <= 166: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 167) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..167! Please wait...");

                    // Copies each rule's existing email and rule_pdc into the warn columns added
                    // by the 165 block, which runs before this one in the same pass.
                    stmt.executeUpdate("update bg_bam_rules set email_warn=email, rule_pdc_warn=rule_pdc");

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_168'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 168 where version <= 167: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 168) {
                try {
                    //add the subject column to bg_bam_rules and bg_bam_event_history if it does not exist
                    Log.info(getClass(), "Performing Database schema migration..168.....add column subject to bg_bam_rules! Please wait...");

                    addDatabaseColumn(conn, "bg_bam_rules", "subject", "TEXT DEFAULT NULL");
                    addDatabaseColumn(conn, "bg_bam_event_history", "subject", "TEXT DEFAULT NULL");

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_169'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 164 where version <= 168: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 169) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..169! Please wait...");
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 49", "Clearing existing AS2 Admin Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (49, 'AS2_ADMIN_RIGHTS')", "Adding AS2 Admin Right as number 49");

                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new AS2 Admin Rights)! Please wait...");
                    //update user rights //now add the AS2 node rights to admin nodes if they had admin right
                    String permissionSql = "select distinct bg_user_permissions.user_id from bg_user_permissions where bg_user_permissions.permission_id = '3'"; //gets the admins
                    Log.debug(getClass(), permissionSql);
                    PreparedStatement permissionStmt = conn.prepareStatement(permissionSql);
                    try (ResultSet permissionRs = permissionStmt.executeQuery()) {
                        while (permissionRs.next()) {
                            String userId = permissionRs.getString(1);
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (49)", "Clearing existing AS2 Admin Rights to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'49',CURRENT_TIMESTAMP)", "Adding AS2 Admin Right");
                        }
                    } finally {
                        if (permissionStmt != null) permissionStmt.close();
                    }

                    // Records 8.0_170. Only the number after the last underscore is read back, so
                    // the next start reads 170.
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '8.0_170'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 148 where version <= 169: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 170) {
                try {
                    //cron expressions for rules
                    Log.info(getClass(), "Performing Database schema migration..170.....add column cron_expr to bg_bam_rules & bg_bam_event_history ! Please wait...");

                    // cron_expr is added to both the rules table and the event history table;
                    // either call skips a column that is already there.
                    addDatabaseColumn(conn, "bg_bam_rules", "cron_expr", "varchar(50) DEFAULT NULL");
                    addDatabaseColumn(conn, "bg_bam_event_history", "cron_expr", "varchar(50) DEFAULT NULL");

                    // The calendar table is created with RULE_ID as its primary key; the 172 block
                    // drops that key.
                    String bg_rule_calendar_SQL = "CREATE TABLE `bg_rule_calendar` ("
                            + "  `RULE_ID` int(10) NOT NULL, "
                            + "`CALENDAR_NAME` varchar(80) NOT NULL, "
                            + "PRIMARY KEY (`RULE_ID`), "
                            + " KEY `CALENDAR_NAME_IDX` (`CALENDAR_NAME`)) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
                    addDatabaseTable(conn, "bg_rule_calendar", bg_rule_calendar_SQL);

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_171'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 169 where version <= 170: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 171) {
                try {
                    //Recurrence flag 
                    Log.info(getClass(), "Performing Database schema migration..171.....add column recurrence_flag to bg_bam_rules & bg_bam_event_history ! Please wait...");

                    addDatabaseColumn(conn, "bg_bam_rules", "recurrence_flag", "tinyint(1) DEFAULT '0'");
                    
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_172'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 170 where version <= 171: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 172) {
                try {
                    //Drop primary key for rule ID
                    Log.info(getClass(), "Performing Database schema migration..172.....drop primary key(RULE_ID) from bg_rule_calendar table ! Please wait...");
                    // Without the primary key, bg_rule_calendar can hold several calendar rows for
                    // one rule. If there is no key to drop, the 1091 error is passed over, and
                    // logging of it is off.
                    executeMigrationSQL(stmt, "ALTER TABLE `bg_rule_calendar` DROP PRIMARY KEY", "Dropping Primary key for bg_rule_calendar table", false);
                                     
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_173'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 171 where version <= 172: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 173) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..173! Please wait...");

                    // Permissions 50 to 56 are each deleted and reinserted. Then every user with
                    // permission 3 has each of the seven deleted and reinserted, leaving one row
                    // per user per permission.
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 50", "Clearing existing Certificate Management Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (50, 'CERT_MGR_RIGHTS')", "Adding Certificate Management Right as number 50");
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 51", "Clearing existing Certificate Management View to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (51, 'CERT_MGR_RIGHTS_VIEW')", "Adding Certificate Management View as number 51");
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 52", "Clearing existing Certificate Management Add to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (52, 'CERT_MGR_RIGHTS_ADD')", "Adding Certificate Management Add as number 52");
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 53", "Clearing existing Certificate Management Delete to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (53, 'CERT_MGR_RIGHTS_DELETE')", "Adding Certificate Management Delete as number 53");
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 54", "Clearing existing Server/Cluster Management Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (54, 'SERVER_CLUSTER_RIGHTS')", "Adding Server/Cluster Management Right as number 54");
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 55", "Clearing existing Action Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (55, 'ACTION_RIGHTS')", "Adding Action Right as number 55");
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 56", "Clearing existing Server Config Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (56, 'SERVER_CONFIG_RIGHTS')", "Adding Server Config Right as number 56");

                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Certificate Management Right)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Certificate Management View)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Certificate Management Add)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Certificate Management Delete)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Server/Cluster Management Right)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Action Right)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Server Config Right)! Please wait...");
                    //update user rights //now add the new rights to admin nodes if they had admin right
                    String permissionSql = "select distinct bg_user_permissions.user_id from bg_user_permissions where bg_user_permissions.permission_id = '3'"; //gets the admins
                    Log.debug(getClass(), permissionSql);
                    PreparedStatement permissionStmt = conn.prepareStatement(permissionSql);
                    try (ResultSet permissionRs = permissionStmt.executeQuery()) {
                        while (permissionRs.next()) {
                            String userId = permissionRs.getString(1);
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (50)", "Clearing existing Certificate Management Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'50',CURRENT_TIMESTAMP)", "Adding Certificate Management Right");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (51)", "Clearing existing Certificate Management View to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'51',CURRENT_TIMESTAMP)", "Adding Certificate Management View");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (52)", "Clearing existing Certificate Management Add to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'52',CURRENT_TIMESTAMP)", "Adding Certificate Management Add");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (53)", "Clearing existing Certificate Management Delete to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'53',CURRENT_TIMESTAMP)", "Adding Certificate Management Delete");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (54)", "Clearing existing Server/Cluster Management Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'54',CURRENT_TIMESTAMP)", "Adding Server/Cluster Management Right");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (55)", "Clearing existing Action Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'55',CURRENT_TIMESTAMP)", "Adding Action Right");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (56)", "Clearing existing Server Config Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'56',CURRENT_TIMESTAMP)", "Adding Server Config Right");
                        }
                    } finally {
                        if (permissionStmt != null) {
                            permissionStmt.close();
                        }
                    }

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_174'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 174 where version <= 173: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 174) {
                try {
                    // Adds an index on STATUS_XREF to bg_transaction when no index of that name
                    // exists.
                    addDatabaseIndex(conn, "bg_transaction", "STATUS_XREF_IDX", "(`STATUS_XREF`)");

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_175'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 175 where version <= 174: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 175) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..175.....add column filename to bg_workflow_item ! Please wait...");
                    Log.warn(getClass(), "*************************************************************************");
                    Log.warn(getClass(), "Migrating schema to 9.0_176 may take an extended amount of time on large databases with millions of rows.");
                    Log.warn(getClass(), "Release notes for BridgeGate 9.0.13 explains that, for large databases with millions of rows, ");
                    Log.warn(getClass(), "Manually running the following 2 queries prior to performing service pack upgrade may be preferred. ");
                    Log.warn(getClass(), "ALTER TABLE bg_workflow_item ADD FILENAME TEXT DEFAULT NULL ");
                    Log.warn(getClass(), "ALTER TABLE bg_workflow_item ADD INDEX FILENAME_IDX (`FILENAME`(100)) ");
                    Log.warn(getClass(), "*************************************************************************");
                    // The column is added before the index because the index covers a
                    // 100-character prefix of FILENAME. If both were already added by hand as the
                    // warning suggests, both calls find them and do nothing.
                    addDatabaseColumn(conn, "bg_workflow_item", "FILENAME", "text DEFAULT NULL");
                    addDatabaseIndex(conn, "bg_workflow_item", "FILENAME_IDX", "(`FILENAME`(100))");
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_176'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 176 where version <= 175: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 176) {
                try {
                    // This block writes no version of its own; the 177 block, which always follows
                    // it in the same pass, writes 9.0_178.
                    String threadName = getClass() +"-populate-filename";
                    Log.info(getClass(), "Performing Database schema migration..176..... populate new filename column from status_msg ! seperate thread..."+"threadName="+threadName);
        
                    new Thread(threadName){
                        @Override
                        public void run() {
                            // max(WF_ITEM_ID) is read first, so the update is limited to items
                            // that existed when the thread began. For an empty table the max is
                            // NULL and getString returns null.
                            String maxWfItemId = "";
                            // The thread takes its own pooled connection, returned by
                            // try-with-resources, because the main connection is closed when
                            // migrateDBSchema returns.
                            try (Connection threadConn = DBPool.getConnection()){
                                try (PreparedStatement maxIdStmt = threadConn.prepareStatement("select max(WF_ITEM_ID) from bg_workflow_item");
                                    ResultSet maxIdRs = maxIdStmt.executeQuery()) {
                                    if (maxIdRs.next()) {
                                        maxWfItemId = maxIdRs.getString(1);
                                    }
                                }

                                DBUtils dbu = new DBUtils();
                                // The expression takes the value between |FILENAME= and the next
                                // |. For uncompressed vars |A=1|FILENAME=in.csv|B=2, the inner
                                // SUBSTRING_INDEX keeps in.csv|B=2 and the outer one keeps in.csv.
                                // Rows whose vars lack the marker get an empty string, and only
                                // rows whose FILENAME is NULL are selected.
                                StringBuilder populateSql = new StringBuilder("UPDATE bg_workflow_item set FILENAME=( IF(LOCATE('|FILENAME=', UNCOMPRESS(wfitem_vars))>0,");
                                populateSql.append("(SUBSTRING_INDEX(SUBSTRING_INDEX(UNCOMPRESS(wfitem_vars), '|FILENAME=', -1), '|', 1)),'')");
                                populateSql.append(") WHERE FILENAME IS NULL ");
                                populateSql.append(" AND WF_ITEM_ID < ").append(dbu.quote(maxWfItemId));
                                // Only the item types GET_DATA, SEND_DATA and CALL_PLUGIN, given
                                // by their xref ids, are included.
                                populateSql.append(" AND WF_ITEM_TYPE_XREF IN (");
                                populateSql.append(BridgeGateController.getXRefWFItemType("GET_DATA"));
                                populateSql.append(","+BridgeGateController.getXRefWFItemType("SEND_DATA"));
                                populateSql.append(","+BridgeGateController.getXRefWFItemType("CALL_PLUGIN"));
                                populateSql.append(")");
                                Log.debug(getClass(), populateSql);

                                Log.info(getClass(), "Finished populate new filename column ");
                            } catch (Exception e) {
                                Log.warn(getClass(), "*************************************************************************");
                                Log.warn(getClass(), "Unable to update FILENAME from Workflow Vars. "+e.getLocalizedMessage());
                                Log.warn(getClass(), "*************************************************************************");
                            }
                        }
                    }.start();
                } catch (Exception e) {
                    // A failure to start the thread only logs a warning, and the migration goes
                    // on.
                    Log.warn(getClass(), "*************************************************************************");
                    Log.warn(getClass(), "Unable to update FILENAME from Workflow Vars. "+e.getLocalizedMessage());
                    Log.warn(getClass(), "*************************************************************************");
                }
            }

            if (versionNum <= 177) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..177! Please wait...");

                    //Permission 57 - SERVER_LOG_CONFIGURATION_RIGHTS
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 57", "Clearing existing 177 Right to avoid dupes");
                    // Permissions 57 to 64 follow the same delete-then-insert pattern as the
                    // earlier blocks, and each user with permission 3 then gets all eight.
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (57, 'SERVER_LOG_CONFIGURATION_RIGHTS')", "Adding Server Log Configuration Right as number 57");

                    //Permission 58 - WORKFLOW_LOG_CONFIGURATION_RIGHTS
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 58", "Clearing existing Workflow Log Configuration Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (58, 'WORKFLOW_LOG_CONFIGURATION_RIGHTS')", "Adding Workflow Log Configuration Right as number 58");

                    //Permission 59 - KERBEROS_ADMINISTRATION_RIGHTS
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 59", "Clearing existing Kerberos Administration Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (59, 'KERBEROS_ADMINISTRATION_RIGHTS')", "Adding Kerberos Administration Right as number 59");

                    //Permission 60 - View tab
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 60", "Clearing existing View Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (60, 'VIEW_RIGHTS')", "Adding View Right as number 60");

                    //Permission 61 - Server Config View right
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 61", "Clearing existing Server Config View Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (61, 'SERVER_CONFIG_RIGHTS_VIEW')", "Adding Server Config View Right as number 61");

                    //Permission 62 - Restore Transaction History Right
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 62", "Clearing existing Restore Transaction History Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (62, 'RESTORE_RIGHTS')", "Adding Restore Transaction History Right as number 62");

                    //Permission 63 - System Schedules Right
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 63", "Clearing existing System Schedules Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (63, 'SYSTEM_RIGHTS')", "Adding System Schedules Right as number 63");

                    //Permission 64 - Server Database Pool Right
                    executeMigrationSQL(stmt, "DELETE FROM bg_permissions where ID = 64", "Clearing existing Server Database Pool Right to avoid dupes");
                    executeMigrationSQL(stmt, "INSERT INTO bg_permissions (ID, PERMISSION_TYPE) VALUES (64, 'SERVER_POOL_RIGHTS')", "Adding Server Database Pool Right as number 64");
                            
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Server Log Configuration Right)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Workflow Log Configuration Right)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Kerberos Administration Right)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new View Right)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Server Config View Right)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Restore Transaction History Right)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new System Schedules Right)! Please wait...");
                    Log.info(getClass(), "Performing Database schema upgrade: (ensuring the existing admin users have new Database Pool Right)! Please wait...");

                    //update user rights //now add the new rights to admin nodes if they had admin right
                    String permissionSql = "select distinct bg_user_permissions.user_id from bg_user_permissions where bg_user_permissions.permission_id = '3'"; //gets the admins
                    Log.debug(getClass(), permissionSql);
                    PreparedStatement permissionStmt = conn.prepareStatement(permissionSql);
                    try (ResultSet permissionRs = permissionStmt.executeQuery()) {
                        while (permissionRs.next()) {
                            String userId = permissionRs.getString(1);
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (57)", "Clearing existing Server Log Configuration Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'57',CURRENT_TIMESTAMP)", "Adding Server Log Configuration Right");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (58)", "Clearing existing Workflow Log Configuration Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'58',CURRENT_TIMESTAMP)", "Adding Workflow Log Configuration Right");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (59)", "Clearing existing Kerberos Administration Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'59',CURRENT_TIMESTAMP)", "Adding Kerberos Administration Right");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (60)", "Clearing existing View Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'60',CURRENT_TIMESTAMP)", "Adding View Right");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (61)", "Clearing existing Server Config View Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'61',CURRENT_TIMESTAMP)", "Adding Server Config View Right");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (62)", "Clearing existing Restore Transaction History Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'62',CURRENT_TIMESTAMP)", "Adding Restore Transaction History Right");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (63)", "Clearing existing System Schedules Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'63',CURRENT_TIMESTAMP)", "Adding System Schedules Right");
                            executeMigrationSQL(stmt,
                                    "DELETE FROM bg_user_permissions where USER_ID=" + bridgegatePersister.quote(userId) + " and PERMISSION_ID in (64)", "Clearing existing Database Pool Right to avoid dupes");
                            executeMigrationSQL(stmt,
                                    "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + bridgegatePersister.quote(userId) +
                                            ",'64',CURRENT_TIMESTAMP)", "Adding Database Pool Right");
                        }
                    } finally {
                        if (permissionStmt != null) {
                            permissionStmt.close();
                        }
                    }

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_178'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 178 where version <= 177: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 178) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..179.....Adding table bg_as2server_stats ! Please wait...");
                    // MSG_ID is varchar(500), but the primary key covers only its first 100
                    // characters, so two message ids that differ only after character 100 clash.
                    String bg_as2server_stats_SQL = "CREATE TABLE `bg_as2server_stats` ( "
                            + "`MSG_ID` varchar(500) NOT NULL, "
                            + "`SERVER_KEY` varchar(500) NOT NULL DEFAULT '',  "
                            + "`RCVR_ID` varchar(500) NOT NULL DEFAULT '',  "
                            + "`SNDR_ID` varchar(500) NOT NULL DEFAULT '',  "
                            + "`STATUS` varchar(50) NOT NULL DEFAULT '',  "
                            + "`DIRECTION` varchar(50) NOT NULL DEFAULT '',  "
                            + "`BYTES` int(11) NOT NULL DEFAULT '0',  "
                            + "`MSG_TIMESTAMP` timestamp NOT NULL,  "
                            + "`LAST_EVENT` text,  "
                            + "`DETAILS` text,  "
                            + "`BG_TIMESTAMP` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, "
                            + "PRIMARY KEY (`MSG_ID`(100)), "
                            + "KEY `SERVER_KEY_IDX` (`SERVER_KEY`), "
                            + "KEY `RCVR_ID_IDX` (`RCVR_ID`), "
                            + "KEY `SNDR_ID_IDX` (`SNDR_ID`), "
                            + "KEY `DIRECTION_IDX` (`DIRECTION`), "
                            + "KEY `STATUS_IDX` (`STATUS`), "
                            + "KEY `BG_TIMESTAMP_IDX` (`BG_TIMESTAMP`)) "
                            + "ENGINE=InnoDB DEFAULT CHARSET=utf8;";
                    addDatabaseTable(conn, "bg_as2server_stats", bg_as2server_stats_SQL);
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_179'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 179 where version <= 178: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 179) {
                try {
                    //add the GROUP_ID column to bg_portal_user if it does not exist
                    Log.info(getClass(), "Performing Database schema migration..179.....add column GROUP_ID to bg_portal_user! Please wait...");
                    addDatabaseColumn(conn, "bg_portal_user", "GROUP_ID", "int(11) DEFAULT NULL");
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_180'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 180 where version <= 179: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            // The bound is 181, so stored numbers 180 and 181 both run this block and both move to
            // 182.
            if (versionNum <= 181) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..180.......creating bg_system_schedules...! Please wait...");
                    try {
                        // Replaces the 'Database History' schedule with a 'Data History Purge'
                        // row. Any error in this pair is swallowed without logging, so the version
                        // still moves to 182.
                        stmt.execute("DELETE FROM bg_system_schedules where name='Database History'");
                        stmt.execute("INSERT INTO `bg_system_schedules` (`name`, `enabled`, `run_time`, `retention_days`, `active_transaction_retention_days`, `historical_transaction_retention_days`, `min_rows`, `zip_password`, `interval_qty`, `interval_unit`, `day_of_month`, `day_of_week`, `week_of_month`, `month_of_year`, `priority`, `real_time`, `concurrent`, `cron_string`) VALUES('Data History Purge','0','00:00'," + BridgeGateController.dbHistoryRetentionDays+ ",NULL,NULL,'0',NULL,'1','DAY',NULL,NULL,NULL,NULL,'0','0','0',NULL);\n");
                    } catch (Exception e) {
                    }
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_182'");
                } catch (Exception esql) {
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 182 where version <= 180: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 182) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..182.....add column identifier to bg_workflow_item ! Please wait...");
                    Log.warn(getClass(), "*************************************************************************");
                    Log.warn(getClass(), "Migrating schema to 9.0_183 may take an extended amount of time on large databases with millions of rows.");
                    Log.warn(getClass(), "Release notes for BridgeGate 9.0.16 explains that, for large databases with millions of rows, ");
                    Log.warn(getClass(), "Manually running the following 2 queries prior to performing service pack upgrade may be preferred. ");
                    Log.warn(getClass(), "ALTER TABLE bg_workflow_item ADD IDENTIFIER varchar(255) DEFAULT NULL ");
                    Log.warn(getClass(), "ALTER TABLE bg_workflow_item ADD INDEX IDENTIFIER_IDX (`IDENTIFIER`) ");
                    Log.warn(getClass(), "*************************************************************************");
                    addDatabaseColumn(conn, "bg_workflow_item", "IDENTIFIER", "varchar(255) DEFAULT NULL");
                    addDatabaseIndex(conn, "bg_workflow_item", "IDENTIFIER_IDX", "(`IDENTIFIER`)");
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_183'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 183 where version <= 182: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 183) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..183.....ensuring BG built-in users and BG ADMIN(s) have FOLDER_FULL_RIGHTS and FTP_ADMIN_RIGHTS ! Please wait...");
                    //update user rights //ensure built in accounts have both bg folder full right AND FTP right
                    String user_id;
                    // The built-in ids are kept as strings so they compare equal to ids read with
                    // getString.
                    List<String> userIdList = Lists.newArrayList();
                    userIdList.add("0"); //ensure built in accounts have both bg folder full right AND FTP right
                    userIdList.add("1");
                    userIdList.add("2");
                    String permissionSql = "select distinct bg_user_permissions.user_id from bg_user_permissions where bg_user_permissions.permission_id = '3'"; //gets the admins
                    Log.debug(getClass(), permissionSql);
                    PreparedStatement permissionStmt = conn.prepareStatement(permissionSql);
                    try (ResultSet permissionRs = permissionStmt.executeQuery()) {
                        while (permissionRs.next()) {
                            user_id = permissionRs.getString(1);
                            // Null, empty and already-listed ids are skipped, so the built-in ids
                            // 0, 1 and 2 and each admin appear once. Example: admins 2 and 15 give
                            // [0, 1, 2, 15].
                            if(user_id != null && !user_id.isEmpty() && !userIdList.contains(user_id) ){
                                userIdList.add(user_id);
                            }
                        }
                    } finally {
                        if (permissionStmt != null) {
                            permissionStmt.close();
                        }
                    }

                    DBUtils dbUtils = new DBUtils();
                    // One DELETE built with DBUtils.flatten clears 47 and 48 for every listed
                    // user; the loop below then gives each of them one 47 row and one 48 row.
                    executeMigrationSQL(stmt,
                            "DELETE FROM bg_user_permissions where USER_ID IN (" + dbUtils.flatten((ArrayList) userIdList,true) + ") and PERMISSION_ID in ('47','48')", "Clearing existing bg Folder rights to avoid dupes");

                    //add rights
                    for(String userId : userIdList) {
                        executeMigrationSQL(stmt,
                                "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + dbUtils.quote(userId) +
                                        ",'47',CURRENT_TIMESTAMP)", "Adding bg Folder Full right to user id 0");
                        executeMigrationSQL(stmt,
                                "INSERT INTO bg_user_permissions (USER_ID,PERMISSION_ID,BG_TIMESTAMP) values(" + dbUtils.quote(userId) +
                                        ",'48',CURRENT_TIMESTAMP)", "Adding bg FTP admin right to user id 0");
                    }

                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_184'");
                } catch (Exception esql) {
                    new BridgeGateException("Error migrating database", esql);
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "*************************************************************************");
                    Log.error(getClass(), "Error migrating schema to 184 where version <= 183: " + esql.getLocalizedMessage());
                    Log.error(getClass(), "*************************************************************************");
                    System.exit(-1);
                    return;
                }
            }

            if (versionNum <= 184) {
                try {
                    Log.info(getClass(), "Performing Database schema migration..184.....bg_auth_param values in a binary column ! Please wait...");
                    // 185.sql is run the same way as 160.sql. A failure ends the JVM with the
                    // version still at 184 or below.
                    updateSchema(conn, 185);
                    stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_185'");
                } catch (Exception esql) {
                    Log.exception(getClass(), esql);
                    Log.error(getClass(), "Error migrating schema to 185 where version <= 184: " + esql.getLocalizedMessage());
                    System.exit(-1);
                    return;
                }
            }

            try {
                // This check and the next run on every start, whatever the version, so any
                // database without bg_as2server_stats gets it here. Failures are only logged, and
                // the run goes on.
                if (!tableExists(conn, "bg_as2server_stats")) {
                    Log.info(getClass(), "Performing Database schema migration...Adding table bg_as2server_stats ! Please wait...");
                    String bg_as2server_stats_SQL = "CREATE TABLE `bg_as2server_stats` ( "
                            + "`MSG_ID` varchar(500) NOT NULL, "
                            + "`SERVER_KEY` varchar(500) NOT NULL DEFAULT '',  "
                            + "`RCVR_ID` varchar(500) NOT NULL DEFAULT '',  "
                            + "`SNDR_ID` varchar(500) NOT NULL DEFAULT '',  "
                            + "`STATUS` varchar(50) NOT NULL DEFAULT '',  "
                            + "`DIRECTION` varchar(50) NOT NULL DEFAULT '',  "
                            + "`BYTES` int(11) NOT NULL DEFAULT '0',  "
                            + "`MSG_TIMESTAMP` timestamp NOT NULL,  "
                            + "`LAST_EVENT` text,  "
                            + "`DETAILS` text,  "
                            + "`BG_TIMESTAMP` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, "
                            + "PRIMARY KEY (`MSG_ID`(100)), "
                            + "KEY `SERVER_KEY_IDX` (`SERVER_KEY`), "
                            + "KEY `RCVR_ID_IDX` (`RCVR_ID`), "
                            + "KEY `SNDR_ID_IDX` (`SNDR_ID`), "
                            + "KEY `DIRECTION_IDX` (`DIRECTION`), "
                            + "KEY `STATUS_IDX` (`STATUS`), "
                            + "KEY `BG_TIMESTAMP_IDX` (`BG_TIMESTAMP`)) "
                            + "ENGINE=InnoDB DEFAULT CHARSET=utf8;";
                    // Same definition as in the 178 block, for a database whose version is past
                    // that block but which lacks the table.
                    addDatabaseTable(conn, "bg_as2server_stats", bg_as2server_stats_SQL);
                }
            } catch (Exception esql) {
                new BridgeGateException("Error migrating database", esql);
                Log.exception(getClass(), esql);
                Log.error(getClass(), "*************************************************************************");
                Log.error(getClass(), "Error creating bg_as2server_status: " + esql.getLocalizedMessage());
                Log.error(getClass(), "*************************************************************************");
            }

            try {
                if (!tableExists(conn, "bg_revision_history")) {
                    Log.info(getClass(), "Performing Database schema migration...Adding table bg_revision_history ! Please wait...");
                    // The unique key allows one row per path and revision_id pair, and PATH_IDX
                    // speeds lookups by path.
                    String bg_revision_history_SQL = "CREATE TABLE `bg_revision_history` ( "
                            + "`ID` int(11) NOT NULL AUTO_INCREMENT, "
                            + "`path` varchar(500) NOT NULL DEFAULT '',  "
                            + "`revision_id` varchar(50) NOT NULL DEFAULT '',  "
                            + "`last_modified_user` varchar(100) NOT NULL DEFAULT '',  "
                            + "`revision_date` timestamp NOT NULL,  "
                            + "`comment` TEXT,  "
                            + "`data` LONGTEXT,  "
                            + "PRIMARY KEY (`ID`), "
                            + "UNIQUE KEY (path,revision_id),"
                            + "KEY `PATH_IDX` (`path`)) "
                            + "ENGINE=InnoDB;";
                    addDatabaseTable(conn, "bg_revision_history", bg_revision_history_SQL);
                }
            } catch (Exception esql) {
                new BridgeGateException("Error migrating database", esql);
                Log.exception(getClass(), esql);
                Log.error(getClass(), "*************************************************************************");
                Log.error(getClass(), "Error creating bg_revision_history: " + esql.getLocalizedMessage());
                Log.error(getClass(), "*************************************************************************");
            }

            //above updates schema, can now access the db tbl to put data items into it
            TemplateArchiveManager.getInstance().runTemplateArchiveZipToDB();

        } catch (Exception es) {
            // Anything not handled by a block's own catch ends here. It is logged, and the method
            // returns normally after the finally block closes the last statement, result set and
            // connection.
            new BridgeGateException("Error migrating database", es);
            Log.error(getClass(), es);
        } finally {
            Log.info(getClass(), "***** Database schema migration finished *****");
            DBUtils.closeDBObjects(rs,stmt,conn);
        }
    }

    /**
     * Perform the heavy duty migration work in background thread
     */
    @Override
    public void run() {
        // When the copy is not complete, queues five stored-procedure calls and one count query,
        // waits for all of them, then runs the parent-id update with the count as an argument. It
        // then records 9.0_161 if the version is lower, and drops the *_8 tables.
        Statement stmt = null;

        Connection conn = null;
        //Migrate Historical data if needed
        try {
            conn = DBPool.getConnection();
            if (!migrationCompleted(conn)) {
                Log.info(getClass(), "**** Starting historical database migration  ******");

                //start the migration processing
                WorkerGroup writers = new WorkerGroup(6, "DB Historical Migration");
                // The group is started before any work is added.
                writers.start();

                //Start adapter and service migration
                String bgSchedule_history = "{CALL migrateSchedule_history()}";
                // The three history procedures take no arguments; the two range procedures below
                // get the ids that migrateDBSchema read.
                String bgService_history = "{CALL migrateService_history()}";
                String bgUDT = "{CALL migrateUDT_admin_adapter()}";

                //Transaction
                String workFlowQuery = "{CALL migrateWorkflows(" + maxWorkflowid + "," + minWorkflowid + ")}";
                // maxTransid and minTransid are written into the call text as they are;
                // migrateDBSchema set them just before it started this thread.
                String transQuery = "{CALL migrateTransactions(" + maxTransid + "," + minTransid + ")}";
                // Counts bg_workflow_8 rows whose parent is a WORK_FLOW row. pIDWorker keeps the
                // result, which becomes the third argument of migrateUpdateParentID.
                String parentIdUpdateCnt = "SELECT count(*) FROM bg_workflow_8 where parent_id in (select wf_id from bg_workflow_8 where wf_type='WORK_FLOW')";

                writers.addWork(new DbMigrationWorker(bgSchedule_history));
                writers.addWork(new DbMigrationWorker(bgService_history));
                writers.addWork(new DbMigrationWorker(bgUDT));
                writers.addWork(new DbMigrationWorker(transQuery));
                writers.addWork(new DbMigrationWorker(workFlowQuery));
                DbMigrationWorker pIDWorker = new DbMigrationWorker(parentIdUpdateCnt, true);
                writers.addWork(pIDWorker);

                //Once all workers are finished tell them so that they can begin closing down and waitUntilFinished
                writers.finishedAddingWork();
                // The parent-id update below needs every queued call to have returned and
                // pIDWorker's result to be filled in, which is why it comes after this wait.
                writers.waitUntilFinished();
                writers.close();

                stmt = conn.createStatement();

                //Update parentId's for new workflows
                String updateSql = "{CALL migrateUpdateParentID(" + maxWorkflowid + "," + minWorkflowid + "," + pIDWorker.result_1_String + ")}";
                Log.info(getClass(), "Executing history migration: " + updateSql);

                stmt.executeUpdate(updateSql);
                Log.info(getClass(), "Finished Executing history migration: " + updateSql);
            }

            // Runs even when the copy was already complete, so a database at 160 still moves to
            // 161; a number of 161 or more is left as it is.
            if (getSchemaVersionNumber(conn) < 161) {
                //Increment Schema version so we don't run this again 
                if (stmt == null) {
                    stmt = conn.createStatement();
                }
                stmt.executeUpdate("UPDATE bg_schema_version set version = '9.0_161'");
                Log.info(getClass(), "Updating BridgeGate sequence schema to 9.0_161");
            }

            //Delete the migrated tables: bg_workflow, bg_transaction, bg_service_history, bg_schedule_history, bg_udt_admin_adapter
            PreparedStatement dropStmt = conn.prepareStatement("SELECT 1");
            try {
                // The *_8 tables are dropped only after the copy and version steps succeed. If
                // anything above throws, they remain, and the next start sees bg_transaction_8 and
                // takes the copy path again. IF EXISTS turns each drop into a no-op when the table
                // is already gone.
                executeMigrationSQL(dropStmt, "DROP TABLE IF EXISTS  bg_workflow_8", "Cleaning up migrated tables - bg_workflow_8");
                executeMigrationSQL(dropStmt, "DROP TABLE IF EXISTS  bg_transaction_8", "Cleaning up migrated tables - bg_transaction_8");
                executeMigrationSQL(dropStmt, "DROP TABLE IF EXISTS  bg_schedule_history_8", "Cleaning up migrated tables - bg_schedule_history_8");
                executeMigrationSQL(dropStmt, "DROP TABLE IF EXISTS  bg_service_history_8", "Cleaning up migrated tables - bg_service_history_8");
                executeMigrationSQL(dropStmt, "DROP TABLE IF EXISTS  bg_udt_admin_adapter_8", "Cleaning up migrated tables - bg_udt_admin_adapter_8");
                executeMigrationSQL(dropStmt, "DROP TABLE IF EXISTS  bg_transaction_com_8", "Cleaning up migrated tables - bg_transaction_com_8");
            } finally {
                if (dropStmt != null) {
                    dropStmt.close();
                }
            }
        } catch (Exception es) {
            es.printStackTrace();
            new BridgeGateException("Error migrating historical database", es);
            Log.error(getClass(), "Error migrating historical database", es);
        } finally {
            Log.info(getClass(), "***** ALL Database historical load finished *****");
            DBUtils.closeDBObjects(null, stmt, conn);

            // migrationFinished is set true here even after a failure, so status callers report
            // the copy as done. The message set here lasts until getMigrationStatus next rebuilds
            // it.
            synchronized (migrationStatus) {
                migrationStatus = "Historical database migration complete.";
                SchemaMigratorUtil.migrationFinished = true;
            }
        }
    }

    /**
     * Build drop indexes sql statement
     *
     * @param sb
     * @param tableName
     * @param indexes
     */
    private void buildDropIndexesSql(StringBuilder sb, String tableName, Set<String> indexes) {
        // The first name starts the statement with ALTER TABLE, and each later name adds a comma
        // and DROP INDEX. So {A, B} on table t gives ALTER TABLE t DROP INDEX A, DROP INDEX B; in
        // the set's order. A builder that is not empty on entry gets a leading comma instead. An
        // empty set leaves the builder unchanged, with no semicolon.
        Log.debug(getClass(), " buildDropIndexesSql() tableName=" + tableName + " indexes=" + indexes);
        for (String indexName : indexes) {
            if (sb != null && sb.length() == 0) {
                sb.append("ALTER TABLE ").append(tableName).append(" DROP INDEX ").append(indexName);
            } else {
                sb.append(",").append(" DROP INDEX ").append(indexName);
            }
        }
        if (sb != null && sb.length() > 0) {
            sb.append(";");
        }
        Log.debug(getClass(), " buildDropIndexesSql() sb=" + sb);
    }

    private Option<Integer> currentAutoIncrement(final Connection conn, final String tableName)
            throws SQLException {
        // Reads AUTO_INCREMENT for the named table from SHOW TABLE STATUS. Some holds the value
        // when a row matches and None when none does. For a table without an auto-increment column
        // the value is NULL, which getInt reads as 0.
        try (PreparedStatement stmt = conn.prepareStatement("SHOW TABLE STATUS WHERE `Name` = ?")) {
            stmt.setString(1, tableName);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Some.of(rs.getInt("auto_increment"));
                }
            }
        }
        return None.of();
    }

    private void setAutoIncrement(final Connection conn, final String tableName, final long autoIncrement)
            throws SQLException {
        Preconditions.checkArgument(!tableName.contains("`"), "Attempted SQL injection error!");
        // The name goes inside backticks in the DDL text, so any backtick in it is rejected before
        // the statement is built. The value itself is bound as a parameter.
        try (PreparedStatement stmt = conn.prepareStatement("ALTER TABLE `" + tableName + "` AUTO_INCREMENT=?")) {
            stmt.setLong(1, autoIncrement);
            stmt.executeUpdate();
        }
    }

    /**
     * Ensure an that an auto increment value starts at at least the given value.
     * <p>
     * Use this method when we know that the table entries probably won't enter the range given, to create gaps in
     * auto increment id values.
     *
     * @param conn          {@link Connection} to operate on
     * @param tableName     tableName to perform operation on
     * @param autoIncrement AUTO_INCREMENT value to which we hope table is at least on
     * @throws SQLException If anything goes wrong.
     */
    private void ensureAutoIncrement(final Connection conn, final String tableName, final long autoIncrement)
            throws SQLException {
        Preconditions.checkArgument(!tableName.contains("`"), "Attempted SQL injection error!");

        Log.info(getClass(), "Setting AUTO_INCREMENT for " + tableName + " to " + autoIncrement);
        // A table that SHOW TABLE STATUS does not find gives -1, which is below any floor, so the
        // set is attempted. Example: a current value of 500 with a floor of 1,000,001 is raised,
        // while 2,000,000 is left alone.
        final int currentValue = currentAutoIncrement(conn, tableName).getOrElse(-1);
        if (currentValue < autoIncrement) {
            setAutoIncrement(conn, tableName, autoIncrement);
        }
    }

    private void ensureAutoIncrement(final Connection conn, final Map<String, Long> requirements)
            throws SQLException {
        Log.info(getClass(), "Performing Database schema migration.. auto_increment");
        // Floors are applied in the map's iteration order. ImmutableMap keeps insertion order, so
        // bg_transaction is handled before bg_connect_sites.
        for (Map.Entry<String, Long> requirement : requirements.entrySet()) {
            ensureAutoIncrement(conn, requirement.getKey(), requirement.getValue());
        }
    }

    /**
     * Update the schema of a database.
     * <p>
     * Given a database connection to operator on, and a schema number, execute their `.sql` file contents as schema
     * creation commands to update the database.
     *
     * @param conn {@link Connection} to operate on.
     * @param schemaNumber number of schema to synchronize.
     * @throws IOException On failure to find or read script.
     * @throws SQLException On failure to execute schema.
     */
    private void updateSchema(final Connection conn, final int schemaNumber)
            throws IOException, SQLException {

        // The script is loaded from the classpath as com/norsalor/bridgegate/schema/<n>.sql. For
        // example, schemaNumber 160 reads 160.sql, and 9999 reads 9999.sql, the script that holds
        // the stored procedures and functions.
        final InputStream scriptStream = getClass().getClassLoader().getResourceAsStream(
                String.format("com/norsalor/bridgegate/schema/%d.sql", schemaNumber));
        final byte[] bytes = FileUtil.readStreamAsBytes(scriptStream);
        // The script bytes are decoded as UTF-8.
        final String script = new String(bytes, Charset.forName("UTF-8"));

        if (schemaNumber == 9999) {
            Log.info(getClass(), "Creating Store Procedures and Functions.");
        } else {
            Log.info(getClass(), String.format("Updating BridgeGate sequence schema to %d", schemaNumber));
        }
        // $$ separates commands, so each piece between markers runs as one command, whatever
        // semicolons it holds. escapeRegex is needed because split takes a regular expression, in
        // which $ is an anchor. Example: CREATE A$$CREATE B$$ splits into three parts, the last
        // one empty.
        final String[] commands = script.split(TextUtil.escapeRegex("$$"));

        for (String command : commands) {
            // Blank pieces, such as the one after a trailing $$, are skipped. Each other piece
            // runs on the caller's connection, and the first one that throws stops the loop.
            if (!command.trim().isEmpty()) {
                Log.debug(getClass(), "Executing command:\n" + command);
                new ManagedStatement(command).executeUpdate(conn);
            }
        }
    }

    private String getHash(int schemaNumber) throws IOException {
        // Loads schemaHashes.properties from the classpath and returns the value for the key
        // <n>.sql, for example 160.sql for 160. An absent key returns null, and a load failure is
        // logged and rethrown.
        final Properties props = new Properties();
        final InputStream hashStream = getClass().getClassLoader().getResourceAsStream(String.format("com/norsalor/bridgegate/schemaHashes.properties"));
        try {
            props.load(hashStream);
            String version = props.getProperty("" + schemaNumber +".sql");
            return version;
        } catch (IOException e) {
            Log.error(getClass(), "Cannot find hash information for SchemaNumber = "+schemaNumber+" "+e);
            Log.exception(getClass(), e);
            throw e;
        }
    }

    //Check if table/column exists first  
    private void addDatabaseColumn(Connection conn, String tableName, String columnName, String type) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sqlSB = new StringBuilder();
        try {
            // Blank arguments only log a warning and return, and the caller goes on as though the
            // column were present.
            if (tableName == null || tableName.isEmpty()
                    || columnName == null || columnName.isEmpty()
                    || type == null || type.isEmpty()) {
                Log.warn(getClass(), "addDatabaseColumn() Invalid arguments:"
                        + "tableName=" + tableName
                        + " columnName=" + columnName
                        + " type=" + type);
                return;
            }
            // The table and column names are compared as quoted literals against
            // information_schema.columns for the current schema; a count of 0 leads to the ALTER.
            sqlSB.append("SELECT COUNT(*) FROM information_schema.columns WHERE TABLE_SCHEMA = DATABASE() ");
            sqlSB.append(" AND TABLE_NAME = ").append(bridgegatePersister.quote(tableName));
            sqlSB.append(" AND COLUMN_NAME = ").append(bridgegatePersister.quote(columnName));

            stmt = conn.prepareStatement(sqlSB.toString());
            // executeQuery returns null when the query fails. No column is then added, and no
            // error reaches the caller.
            rs = executeQuery(stmt, sqlSB.toString(), "Executing: " + sqlSB, true);
            if (rs != null && rs.next()) {
                if (rs.getInt(1) <= 0) {
                    // The count statement is reused to carry the ALTER text, with type appended as
                    // given. For example, (bg_portal_user, GROUP_ID, int(11) DEFAULT NULL) gives
                    // ALTER TABLE bg_portal_user ADD GROUP_ID int(11) DEFAULT NULL.
                    sqlSB = new StringBuilder("ALTER TABLE ").append(tableName);
                    sqlSB.append(" ADD " + columnName + " " + type);
                    executeMigrationSQL(stmt, sqlSB.toString(), "Executing add new column: " + sqlSB);
                }
            }
        } catch (Exception esql) {
            Log.exception(getClass(), esql);
            Log.error(getClass(), "*************************************************************************");
            Log.error(getClass(), "Error migrating schema " + esql.getLocalizedMessage());
            Log.error(getClass(), "*************************************************************************");
            // Other failures are rethrown as BridgeGateException. Every version block that calls
            // this method catches it and ends the JVM.
            throw new BridgeGateException("Error adding column to database ", esql);
        } finally {
            try {
                sqlSB = null;
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception esql) {
            }
        }
    }

    //Check if table/column exists first
    private void addDatabaseTable(Connection conn, String tableName, String tableCreateSQL) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sqlSB = new StringBuilder();
        try {
            if (tableName == null || tableName.isEmpty()
                    || tableCreateSQL == null || tableCreateSQL.isEmpty()) {
                Log.warn(getClass(), "addDatabaseTable() Invalid arguments:"
                        + "tableName=" + tableName
                        + " tableCreateSQL=" + tableCreateSQL);
                return;
            }
            // Counts rows in information_schema.statistics for the table, that is, its index
            // entries. A table that exists but has no index counts 0. The CREATE that follows then
            // fails with 1050, which executeMigrationSQL passes over.
            sqlSB.append("SELECT COUNT(*) FROM information_schema.statistics WHERE TABLE_SCHEMA = DATABASE() ");
            sqlSB.append(" AND TABLE_NAME = ").append(bridgegatePersister.quote(tableName));

            stmt = conn.prepareStatement(sqlSB.toString());
            rs = executeQuery(stmt, sqlSB.toString(), "Executing: " + sqlSB, true);
            if (rs != null && rs.next()) {
                if (rs.getInt(1) <= 0) {
                    // The CREATE text runs through the same statement that carried the count
                    // query.
                    executeMigrationSQL(stmt, tableCreateSQL, "Executing table creation: " + sqlSB);
                }
            }
        } catch (Exception esql) {
            Log.exception(getClass(), esql);
            Log.error(getClass(), "*************************************************************************");
            Log.error(getClass(), "Error migrating schema " + esql.getLocalizedMessage());
            Log.error(getClass(), "*************************************************************************");
            throw new BridgeGateException("Error adding table to database ", esql);
        } finally {
            try {
                sqlSB = null;
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception esql) {
            }
        }
    }

    //Check if table/index exists first Can update this if needed to handle multiple included columns
    private void addDatabaseIndex(Connection conn, String tableName, String indexName, String indexParams) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sqlSB = new StringBuilder();
        try {
            if (tableName == null || tableName.isEmpty()
                    || indexName == null || indexName.isEmpty()
                    || indexParams == null || indexParams.isEmpty()) {
                Log.warn(getClass(), "addDatabaseIndex() Invalid arguments:"
                        + "tableName=" + tableName
                        + " indexName=" + indexName
                        + " indexParams=" + indexParams);
                return;
            }
            // Counts statistics rows for this table and index name. A multi-column index gives one
            // row per column, and any count above zero skips the ALTER.
            sqlSB.append("SELECT COUNT(*) FROM information_schema.statistics WHERE TABLE_SCHEMA = DATABASE() ");
            sqlSB.append(" AND TABLE_NAME = ").append(bridgegatePersister.quote(tableName));
            sqlSB.append(" AND INDEX_NAME = ").append(bridgegatePersister.quote(indexName));

            stmt = conn.prepareStatement(sqlSB.toString());
            rs = executeQuery(stmt, sqlSB.toString(), "Executing: " + sqlSB, true);
            if (rs != null && rs.next()) {
                if (rs.getInt(1) <= 0) {
                    // Example: (bg_transaction, STATUS_XREF_IDX, (`STATUS_XREF`)) gives ALTER
                    // TABLE bg_transaction ADD INDEX STATUS_XREF_IDX (`STATUS_XREF`).
                    sqlSB = new StringBuilder("ALTER TABLE ").append(tableName);
                    sqlSB.append(" ADD INDEX " + indexName + " " + indexParams);
                    executeMigrationSQL(stmt, sqlSB.toString(), "Executing add index: " + sqlSB);
                }
            }
        } catch (Exception esql) {
            Log.exception(getClass(), esql);
            Log.error(getClass(), "*************************************************************************");
            Log.error(getClass(), "Error migrating schema " + esql.getLocalizedMessage());
            Log.error(getClass(), "*************************************************************************");
            throw new BridgeGateException("Error adding index to database ", esql);
        } finally {
            try {
                sqlSB = null;
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception esql) {
            }
        }
    }

    /**
     * A failure that says the change is already there (see ALREADY_APPLIED) is passed over, so a
     * step can be rerun; any other failure is thrown, and the step's caller exits the JVM before
     * it writes the next version. logExceptions only controls logging.
     */
    private void executeMigrationSQL(PreparedStatement stmt, String sql, String descr, boolean logExceptions) {
        try {
            Log.info(getClass(), descr + "..Please wait...");
            // Only SQLException is caught here; any other exception from execute reaches the
            // caller unchanged.
            stmt.execute(sql);
        } catch (SQLException esql) {
            if (logExceptions) {
                Log.exception(getClass(), esql);
            }
            if (!ALREADY_APPLIED.contains(esql.getErrorCode())) {
                throw new BridgeGateException("Error migrating database ", esql);
            }
        }
    }

    private void executeMigrationSQL(PreparedStatement stmt, String sql, String descr) {
        // The three-argument form always logs the SQLException before deciding whether it counts
        // as already applied.
        executeMigrationSQL(stmt, sql, descr, true);
    }

    private ResultSet executeQuery(PreparedStatement stmt, String sql, String descr, boolean logExceptions) {
        ResultSet res = null;
        try {
            Log.info(getClass(), descr + "..Please wait...");
            // Any exception yields null, and callers check for null and treat it as nothing found.
            // With logExceptions false, a failure leaves no trace in the log.
            res = stmt.executeQuery(sql);
        } catch (Exception esql) {
            if (logExceptions) {
                new BridgeGateException("Error migrating database ", esql);
                Log.exception(getClass(), esql);
            }
        }
        return res;
    }

    private void dropDataDepot(String name, String account) throws BridgeGateException {
        // Looks the depot up by account and name. Nothing is dropped when the depot is absent or
        // has no table name.
        DataDepot depot = DataDepotPersister.getInstance().getDataDepotByName(account, name);
        if (depot != null) {
            if (depot.getTableName() != null) {
                DataDepotPersister.getInstance().dropDataDepot(depot);
            }
        }
    }

    private void createDataDepot(String name, String account, String[] fieldNames, String[] fieldTypes) throws BridgeGateException {
        DataDepot newDepot = new DataDepot(name);
        newDepot.setAccountName(account);
        // fieldNames and fieldTypes are paired by index, so fieldTypes must be at least as long as
        // fieldNames or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldNames.length; i++) {
            DataDepotField f = new DataDepotField(fieldNames[i], fieldTypes[i]);
            newDepot.getFields().add(f);
        }
        DataDepotPersister.getInstance().createDataDepot(newDepot);
    }

    private void migrateDataDepotFieldsfor90(PreparedStatement stmt, String ddTableName, String origFieldName, String newFieldName) {
        ResultSet rs = null;
        StringBuilder sqlSB = new StringBuilder();
        try {
            if (ddTableName == null || ddTableName.isEmpty()
                    || origFieldName == null || origFieldName.isEmpty()
                    || newFieldName == null || newFieldName.isEmpty()) {
                Log.warn(getClass(), "migrateDataDepotFieldsfor90() Invalid arguments:"
                        + "ddTableName=" + ddTableName
                        + " origFieldName=" + origFieldName
                        + " newFieldName=" + newFieldName);
                return;
            }
            // Finds the field uids of the depot whose table_name matches and whose field_name is
            // still the old name.
            sqlSB.append("select df.uid from bg_data_depot_fields df, bg_data_depots dd where dd.table_name= ");
            sqlSB.append(bridgegatePersister.quote(ddTableName));
            sqlSB.append(" and dd.id=df.depot_id and df.field_name= ").append(bridgegatePersister.quote(origFieldName));

            rs = executeQuery(stmt, sqlSB.toString(), "Executing: " + sqlSB, true);
            // Only the first match is renamed. executeMigrationSQL then runs on the same
            // statement, which under JDBC closes rs, and rs is not read again. Example:
            // (BG_UDT_admin_adapter, ACCOUNT_NAME, ACCOUNT_ID) sets that field's name to
            // ACCOUNT_ID. Once it is renamed, a later call finds no row and does nothing.
            if (rs != null && rs.next()) {
                sqlSB = new StringBuilder("update bg_data_depot_fields set field_name= ").append(bridgegatePersister.quote(newFieldName));
                sqlSB.append(" where uid = ").append(bridgegatePersister.quote(rs.getString(1)));
                executeMigrationSQL(stmt, sqlSB.toString(), "Executing: " + sqlSB);
            }
        } catch (Exception esql) {
            Log.exception(getClass(), esql);
            Log.error(getClass(), "*************************************************************************");
            Log.error(getClass(), "Error migrating schema " + esql.getLocalizedMessage());
            Log.error(getClass(), "*************************************************************************");
            throw new BridgeGateException("Error migrating DataDepot Fields for 9.0", esql);
        } finally {
            try {
                sqlSB = null;
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception esql) {
            }
        }
    }

    private void setDefaultArchiveInterval(PreparedStatement stmt) throws SQLException {
        DataDepotPersister ddp = DataDepotPersister.getInstance();
        // Adds an archive interval of 30 for the admin adapter depot and of 7 for the admin system
        // depot, each only when the depot is found.
        DataDepot dd = ddp.getDataDepotByName("admin", "adapter");
        if (dd != null)
            stmt.execute("INSERT INTO BG_DATA_DEPOT_ARCHIVE (DEPOT_ID, `INTERVAL`) VALUES (" + dd.getId() + ", 30);");
        dd = ddp.getDataDepotByName("admin", "system");
        if (dd != null)
            stmt.execute("INSERT INTO BG_DATA_DEPOT_ARCHIVE (DEPOT_ID, `INTERVAL`) VALUES (" + dd.getId() + ", 7);");
    }

    private void setDefaultThresholdValues(PreparedStatement stmt) throws SQLException {
        DataDepotPersister ddp = DataDepotPersister.getInstance();
        ddp.getDataDepotByName("admin", "adapter");
        HashMap<String, String> defaultValues = new HashMap<String, String>();
        long totalMemory = Runtime.getRuntime().totalMemory();
        // MEMORY_USED gets 90% of the JVM's current total memory, computed in double, narrowed to
        // float and then to long. For example, 1,000,000,000 bytes gives 900,000,000. The value
        // depends on the heap size at the moment this runs.
        Float thresholdMemory = new Float((double) totalMemory * 0.9); //distressed at 90%>
        defaultValues.put("MEMORY_USED", Long.toString(thresholdMemory.longValue()));
        defaultValues.put("ACTIVE_TRANSACTIONS", "100");
        defaultValues.put("ACTIVE_SCHEDULES", "100");
        defaultValues.put("SCHEDULER_ACTIVE", "0");
        String threshold;

        List<DataDepotField> ddFields = ddp.getDataDepotFields("admin", "system");
        Iterator<DataDepotField> fieldIterator = ddFields.iterator();
        DataDepotField field;
        while (fieldIterator.hasNext()) {
            field = fieldIterator.next();
            // One BAM rule is inserted for each admin system field whose name is a key in the map;
            // fields without a default get no rule.
            threshold = defaultValues.get(field.getFieldName());
            if (threshold != null)
                stmt.execute("INSERT INTO BG_BAM_RULES (field, threshold, user) values ('" + field.getId() + "', '" + threshold + "', 'admin');");
        }

        // The map is reused for the admin adapter depot, where RETRIES gets 2 and SUCCESS gets 0.
        defaultValues.clear();
        defaultValues.put("RETRIES", "2");
        defaultValues.put("SUCCESS", "0");

        ddFields = ddp.getDataDepotFields("admin", "adapter");
        fieldIterator = ddFields.iterator();
        while (fieldIterator.hasNext()) {
            field = fieldIterator.next();
            threshold = defaultValues.get(field.getFieldName());
            if (threshold != null)
                stmt.execute("INSERT INTO BG_BAM_RULES (field, threshold, user) values ('" + field.getId() + "', '" + threshold + "', 'admin');");
        }

    }

    /**
     * Returns a Java.sql.Type int to represent the type of the database column, or null if there was an error.
     *
     * @param tableName
     * @param columnName
     * @return
     */
    private Integer getDatabaseColumnType(PreparedStatement stmt, String tableName, String columnName) {
        Integer type = null;

        try {
            // limit 1 keeps the query small. The metadata describes the column even when the table
            // has no rows, so an empty table still gives a type.
            ResultSet rs = stmt.executeQuery("select " + columnName + " from " + tableName + " limit 1");
            ResultSetMetaData rsmd = rs.getMetaData();
            // The value is the java.sql.Types code of the single selected column.
            type = new Integer(rsmd.getColumnType(1));
        } catch (NullPointerException npe) {
            Log.error(getClass(), "Could not get database column type", npe);
        } catch (SQLException sqle) {
            Log.error(getClass(), "There was an error getting the column type for " + tableName + "." + columnName, sqle);
        }

        return type;
    }

    private int getSchemaVersionNumber(Connection conn) throws Exception {
        int versionNum = 0;
        String version = "";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT version from bg_schema_version";
            Log.debug(getClass(), sql);
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();
            // Only the first row of bg_schema_version is read.
            if (rs.next()) {
                version = rs.getString("version");
                Log.info(getClass(), "BridgeGate Database schema version: " + version);
            }
            try {
                if (version != null) {
                    // The number after the last underscore is parsed, so 9.0_184 gives 184. Text
                    // with no underscore is parsed whole, because lastIndexOf returns -1, so 150
                    // gives 150. With no row, version stays empty, the parse fails and 0 is
                    // returned; a non-numeric suffix also gives 0.
                    versionNum = Integer.parseInt(version.substring(version.lastIndexOf('_') + 1));
                }
            } catch (Exception ex) {
                Log.debug(getClass(), () -> " Error getting BridgeGate Database schema. ", ex);
            }
        } catch (Exception sql) {
            Log.info(getClass(), "Error getting bg_schema_version " + sql.getLocalizedMessage());
            Log.error(getClass(), "*************************************************************************");
            Log.info(getClass(), "Unable to access bg_schema_version from BridgeGate DB.  Verify you have a min of BridgeGate 8.0");
            Log.error(getClass(), "*************************************************************************");
            Log.error(getClass(), "Error migrating schema " + sql.getLocalizedMessage());
            // A failed query is rethrown as BridgeGateException, which migrateDBSchema treats as
            // fatal.
            throw new BridgeGateException(sql.getLocalizedMessage(), sql);
        } finally {
            DBUtils.closeDBObjects(rs, stmt, null);
        }

        return versionNum;
    }

    private boolean tableExists(Connection conn, String tableName) {
        boolean tableExists = false;
        ResultSet rs = null;
        Statement stmt = null;
        String sql = null;
        try {
            // The name is placed inside double quotes in the SQL text. A count above zero means
            // the table is present. Any SQL or null-pointer error is logged and reported as
            // absent.
            sql = "SELECT count(*) as CNT FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME=\"" + tableName + "\" AND table_schema = DATABASE()";
            Log.debug(getClass(), sql);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            // count(*) always returns one row, so next() needs no check.
            rs.next();
            int size = rs.getInt("CNT");
            if (size > 0) {
                tableExists = true;
            }
        } catch (NullPointerException npe) {
            Log.error(getClass(), "Could not get database column type sql=" + sql, npe);
        } catch (SQLException sqle) {
            Log.error(getClass(), "There was an error getting the column type for " + tableName + " bridgegatesql=" + sql, sqle);
        } finally {
            DBUtils.closeDBObjects(rs, stmt, null);
        }
        return tableExists;
    }

    private boolean migrationCompleted(Connection conn) {
        boolean migrationCompleted = false;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            if (tableExists(conn, "bg_migration_status")) {
                // SUM is the number of rows still to copy across all tables, and CNT is the number
                // of tracked tables. The copy counts as complete when nothing is left and at least
                // six tables are tracked. Six rows with 0 left give true; five rows with 0 left,
                // or six rows with 10 left, give false. With no rows, SUM is NULL and reads as 0,
                // but CNT is 0, so the result is false. An absent table also gives false.
                String sql = "SELECT sum(total_rows-rows_migrated) as SUM, count(*) as CNT FROM bg_migration_status";

                Log.debug(getClass(), sql);
                stmt = conn.prepareStatement(sql);
                rs = stmt.executeQuery();
                rs.next();
                long sum = rs.getLong("SUM");
                long count = rs.getLong("CNT");
                if (sum <= 0 && count >= 6) {
                    migrationCompleted = true;
                }
            }
        } catch (NullPointerException npe) {
            Log.error(getClass(), "Could not get database column type", npe);
        } catch (SQLException sqle) {
            Log.error(getClass(), " migrationCompleted() There was an error getting the bg_migration_status", sqle);
        } finally {
            DBUtils.closeDBObjects(rs, stmt, null);
        }
        return migrationCompleted;
    }
}
