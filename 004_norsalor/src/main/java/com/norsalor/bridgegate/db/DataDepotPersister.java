/*
 * Manages user-defined data depots, which are per-account tables whose definitions live in
 * BG_DATA_DEPOTS and BG_DATA_DEPOT_FIELDS, and writes transaction values into them in the
 * background. writeDataFields and writeRecord add transaction maps to a shared static queue and
 * start one worker thread through spawnThread. The worker runs runTask, which takes entries from
 * the head of the queue and inserts one row per field map into the depot's physical table,
 * matching fields to columns by field UID. Depot lookups check that the physical table still
 * exists, and getDataDepots caches its results per account until saveDataDepot or deleteDataDepot
 * clears that account's entry. Schema edits go through processChanges, which compares fields by ID
 * and alters the table.
 */
package com.norsalor.bridgegate.db;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.ManagedValue;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UID;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton: the only instance comes from the holder class below, and the constructor is private.
 */
public class DataDepotPersister
{
    /**
     * Supplies table and column metadata, inserts, type mapping and schema changes for depot
     * tables.
     */
    private final BGSQL bgsql;
    /**
     * Used only to turn an account name into the numeric ACCOUNT_ID stored on depot rows.
     */
    private final AdminPersister bgp;
    /**
     * Prefix for every physical depot table name generated by getDataDepotTableName(DataDepot).
     */
    private static final String TABLE_PREFIX = "BG_UDT_";
    private static final String DD_TABLE = "BG_DATA_DEPOTS";
    private static final String DD_FIELD_TABLE = "BG_DATA_DEPOT_FIELDS";

    //bill pugh singleton
    private static class ResourceHolder
    {
        /**
         * The JVM initializes ResourceHolder on first access, so the instance is built lazily and
         * exactly once, with class-initialization locking preventing a second instance.
         */
        public static final DataDepotPersister instance = new DataDepotPersister();
    }

    /**
     * Read without a lock by writers and waitForThreadCompletion. It is set under the class lock
     * in spawnThread and the worker's finally block, and cleared under the queue's lock in runTask
     * once the queue stays empty.
     */
    private static volatile boolean threadRunning = false;
    /**
     * Holds the most recently started worker, so that a finishing thread can tell whether it is
     * still the current one.
     */
    private static Thread worker;
    /**
     * Queue of pending transactions. Each entry maps a depot ID to a list of field maps (field UID
     * to value), plus a "TRANS_ID" key holding a one-element list with the map {"TRANS_ID":
     * transactionId}.
     */
    private final static List<Map<String, List<Map<String, String>>>> reportFieldList = Collections.synchronizedList(new LinkedList<Map<String, List<Map<String, String>>>>());

    /**
     * Depot lists keyed by account name. Filled by getDataDepots and removed by clearCache before
     * a save or delete.
     */
    private final Map<String, List<DataDepot>> depotCache = new ConcurrentHashMap<>();

    private DataDepotPersister()
    {
        this.bgp = AdminPersister.getInstance();
        this.bgsql = BGSQL.getInstance();
    }

    public static DataDepotPersister getInstance()
    {
        return ResourceHolder.instance;
    }

    //if the size of the queue is greater than 1000 return true
    public boolean isDataDepotQueueOverloaded() {
        // Counts queued transaction entries, not field rows; one entry can hold several depots and
        // field maps.
        return reportFieldList.size() > 1000;
    }

    /**
     * Static and synchronized on the class, so concurrent writers that both see threadRunning as
     * false still start only one worker.
     */
    private static synchronized void spawnThread()
    {
        // A second caller that got past the unlocked check in a writer returns here without
        // starting a thread.
        if (threadRunning)
            return;
        threadRunning = true;

        Thread t = new Thread("DataDepotPerister")
        {
            @Override
            public void run()
            {
                try
                {
                    // runTask returns when the queue is drained or when no connection is
                    // available; in both cases the finally block below runs.
                    DataDepotPersister.getInstance().runTask();
                } finally
                {
                    Log.debug(getClass(), "*** Setting threadRunning as false");
                    // Uses the same class lock as spawnThread, so the compare-and-clear cannot
                    // interleave with starting a new worker.
                    synchronized (DataDepotPersister.class)
                    {
                        // runTask may already have cleared threadRunning, letting a writer start a
                        // newer worker while this one is still exiting. Without this check the old
                        // thread would clear the flag the new worker just set, and a later writer
                        // would start a duplicate worker.
                        if (worker == this)
                            threadRunning = false;
                    }
                }
            }
        };
        // Assigned before start() and while the class lock is held, so the new thread's finally
        // block compares against itself.
        worker = t;
        t.start();
    }

    /**
     * Drains reportFieldList one entry at a time. For each depot in an entry it resolves the depot
     * and its UID-to-column map, fills the column values and calls bgsql.insert. Insert failures
     * are collected and reported once in the finally block, so one bad record does not stop the
     * rest of the drain.
     */
    private void runTask()
    {
        // Set by any insert failure other than the skipped ACCOUNT_ID case, and by a write to an
        // unknown depot. It triggers the admin email in finally.
        boolean errorSavingReportFields = false;
        // Error messages used as keys so each distinct message appears once per run. LinkedHashMap
        // keeps first-seen order, and the values are empty strings.
        LinkedHashMap<String, String> persistorError = new LinkedHashMap<>();  //For persistor Errors to email
        // Keyed by "transId=<id>~<message>", with the rendered INSERT SQL as the value. Filled
        // only for foreign-key failures when isAllowReportNullNames is on.
        LinkedHashMap<String, String> persistorErrorToNotify = new LinkedHashMap<>();
        long tm = new Date().getTime();
        // Snapshot used to enter the loop; it is re-read after every entry.
        int size = reportFieldList.size();
        Log.debug(getClass(), "Starting the saving of ReportValues size");
        // Counts loop passes for the closing debug line.
        int cnt = 0;


        try (Connection conn = DBPool.getConnection()) {
            // Without a connection the queue is left untouched. The worker's finally clears
            // threadRunning, so the next enqueue starts a new attempt.
            if (conn == null) {
                Log.debug(getClass(), "Unable to access database to save Data Depot fields.  Will retry.");
                return;
            } else {

                while (size > 0) {
                    try {
                        cnt++;
                        // Reads the head without removing it; it is removed only after its
                        // transaction ID has been extracted.
                        Map<String, List<Map<String, String>>> transData = reportFieldList.get(0);

                        if (transData != null) {
                            // A missing TRANS_ID entry raises a NullPointerException here, which
                            // the catch below logs at debug level.
                            Map<String, String> tmp = transData.get("TRANS_ID").get(0);

                            String transId = tmp.get("TRANS_ID");
                            // Removed from the map so the loop below sees only depot IDs as keys.
                            // This mutates the queued map, which is a HashMap in both writers.
                            transData.remove("TRANS_ID");
                            // List.remove(Object) drops the first element equal to transData,
                            // which is the head just read.
                            reportFieldList.remove(transData);

                            for (String ddIdString : transData.keySet()) {
                                List<Map<String, String>> list = transData.get(ddIdString);
                                for (Map<String, String> ddMap : list) {
                                    // One slot more than the field count, for the transaction ID
                                    // column. Unmatched fields leave trailing nulls: with 3 fields
                                    // of which 1 is unknown, slots 0–1 hold fields, slot 2 holds
                                    // the transaction ID and slot 3 stays null.
                                    DBColumn[] values = new DBColumn[ddMap.keySet().size() + 1];


                                    int i = 0;
                                    // Looked up per field map with no account filter. It returns
                                    // null if the depot row is soft-deleted or its table no longer
                                    // exists.
                                    DataDepot dd = getDataDepotByID(ddIdString);
                                    if (dd != null) {
                                        // Rebuilt for every record from the live table columns, so
                                        // the DBColumn objects filled below are not shared between
                                        // records.
                                        Map<String, DBColumn> colMap = getDataDepotDBColumnsByID(dd);

                                        for (String fieldId : ddMap.keySet()) {
                                            String fieldValue = ddMap.get(fieldId);
                                            DBColumn col = colMap.get(fieldId);
                                            if (col != null) {
                                                // The value is stored as the raw string from the
                                                // queued map; the DBColumn decides how it is
                                                // written.
                                                col.setData(fieldValue);
                                                values[i] = col;
                                                i++;
                                            } else {
                                                // i is not advanced, so later matched fields close
                                                // up the gap.
                                                Log.warn(getClass(), " runTask() skipping NULL DBColumn at index=" + i + " with fieldId=" + fieldId + "  fieldValue=" + fieldValue + "  DataDepotID=" + ddIdString);
                                            }


                                        }
                                        //Write TRANSACTION_ID with every transaction record
                                        DBColumn col = bgsql.getTransactionIdColumn();
                                        // Placed right after the last matched field, at index i.
                                        col.setData(transId);
                                        values[i] = col;

                                        try {
                                            // The table name comes from the depot row, so each
                                            // depot writes to its own table.
                                            bgsql.insert(dd.getTableName(), values);
                                        } catch (Exception ex) {
                                            //Handle Missing column field without logging as an error
                                            if (null != ex && ex.getMessage() != null && !ex.getMessage().isEmpty() && ex.getMessage().contains("ACCOUNT_ID") && ex.getMessage().contains("default value")) {
                                                // Only failures whose message contains both
                                                // "ACCOUNT_ID" and "default value" are skipped here,
                                                // with no email and no log. The loop moves on to the
                                                // next field map.
                                                continue; //skip this record
                                            } else {
                                                // Every other insert failure is recorded and logged,
                                                // and processing continues with the next record.
                                                errorSavingReportFields = true;
                                                if (!persistorError.containsKey(ex.getMessage())) {
                                                    persistorError.put(ex.getMessage(), "");
                                                }

                                                // Rendering the INSERT SQL may itself throw; that is
                                                // swallowed so the drain goes on.
                                                try {
                                                    //If the Control Flag is on for Allow Report Null Names, send the Row data as well
                                                    if (BridgeGateController.getInstance().isAllowReportNullNames) {
                                                        // Case-insensitive match, because the message is
                                                        // upper-cased before the check.
                                                        if (ex.getMessage().toUpperCase().contains("FOREIGN KEY")) {
                                                            // The key includes the transaction ID, so the same
                                                            // foreign-key message from two transactions gives
                                                            // two entries.
                                                            persistorErrorToNotify.put("transId=" + transId + "~" + ex.getMessage(), bgsql.getInsertStatement(dd.getTableName(), values).toSQL());
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    //Ignore
                                                }

                                                Log.exception(getClass(), ex);
                                            }
                                        }
                                    } else {
                                        // A depot key that is null or the literal text "null" (any
                                        // case) is skipped with no error. For example,
                                        // writeDataFields called with a null depotId queues a null
                                        // key, which HashMap allows.
                                        if (ddIdString != null && !"null".equalsIgnoreCase(ddIdString)) {
                                            errorSavingReportFields = true;
                                            // The localized prefix is followed directly by the
                                            // depot ID, with no separator.
                                            String msg = LocalizedText.getLocalizedString("ERR_WRITE_TO_NONEXISTENT_DATA_DEPOT") + ddIdString;
                                            if (!persistorError.containsKey(msg)) {
                                                persistorError.put(msg, "");
                                            }
                                            Log.warn(getClass(), "[DataDepotPersister] Could not write to nonexistent data depot " + ddIdString + " for transaction " + transId);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (NullPointerException npe) {
                        //Ignore
                        if (Log.isDebug(getClass()))
                            Log.debug(getClass(), npe);
                    }

                    // Picks up entries added while this one was being written.
                    size = reportFieldList.size();

                    // A one-second pause gives late writers a chance to enqueue before the worker
                    // gives up.
                    if (size == 0) {
                        //sleep for awhile and then make sure the queue is still empty
                        Thread.sleep(1000);
                        // Synchronizes on the list itself, which is the monitor
                        // Collections.synchronizedList uses for add. A writer's add therefore
                        // happens either before this check, so size is greater than 0 and the loop
                        // continues, or after it, in which case the writer sees threadRunning as
                        // false and spawns a new worker.
                        synchronized (reportFieldList) {
                            size = reportFieldList.size();
                            if (size == 0) {
                                // Cleared inside runTask rather than only in the thread's finally
                                // block, so a writer arriving from now on starts a fresh worker.
                                // The worker == this check then keeps this thread from resetting
                                // that worker's flag.
                                threadRunning = false;
                            }
                        }
                    }
                } //end while()
            }
        } catch (Exception ex) {
            // Builds a plain-text stack trace for the email body. This path also catches an
            // InterruptedException from the sleep above.
            StackTraceElement[] ste = ex.getStackTrace();
            String traceString = ex.toString() + "\n";
            for (StackTraceElement aSte : ste) {
                traceString += "\tat " + aSte.toString() + "\n";
            }
            Log.debug(getClass(), "Exception processing report Field list: " + ex.toString());
            Log.debug(getClass(), "Report Field exception trace: " + traceString);
            BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("BG_EXCEPTION")
                    , LocalizedText.getLocalizedString("ERR_BG_SERV_EXCEPT_SAVING_REPORT_FIELD_") + '\n' + traceString);

            // Also notifies support when the trace or the collected rows mention FOREIGN KEY.
            reportToBridgeGateSupport(persistorErrorToNotify, traceString);


        } finally {
            // Runs on every exit path. After the early return for a missing connection the flag is
            // still false, so nothing is sent.
            if (errorSavingReportFields) {
                StringBuilder sb = new StringBuilder();
                // Messages are joined with no separator between them.
                for (String key : persistorError.keySet()) {
                    sb.append(key);
                }

                BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("BG_EXCEPTION"), LocalizedText.getLocalizedString("ERR_BG_SERV_EXCEPT_SAVING_REPORT_FIELD_") + '\n' + sb.toString());

                // An empty trace means only the collected foreign-key rows can trigger the
                // notification here.
                reportToBridgeGateSupport(persistorErrorToNotify, "");
            }
        }
        // cnt is the number of loop passes; the time is elapsed milliseconds since the start of
        // the run.
        Log.debug(getClass(), "ReportValues size=" + cnt + " time=" + (new Date().getTime() - tm));
    }


    /**
     * Does anything only when isAllowReportNullNames is on. It concatenates each key with its SQL,
     * one per line, and sends to support only if that text or the trace contains FOREIGN KEY in
     * any case. Every exception is swallowed, so callers in finally blocks complete normally.
     */
    public void reportToBridgeGateSupport(LinkedHashMap<String, String> persistorErrorToNotify, String traceString){

        try {
            //If the Control Flag is on for Allow Report Null Names, notify BG
            if (BridgeGateController.getInstance().isAllowReportNullNames) {

                StringBuilder sb = new StringBuilder();

                //which ever error is returned pass it along.  Since we only notify on FK
                if (!persistorErrorToNotify.isEmpty()) {
                    for (String key :  persistorErrorToNotify.keySet()) {
                        sb.append(key).append(persistorErrorToNotify.get(key)).append("\r\n");
                    }
                }

                // A null trace is allowed; it is treated as not matching and printed as an empty
                // string.
                if (sb.toString().toUpperCase().contains("FOREIGN KEY")||(traceString!=null&&traceString.toUpperCase().contains("FOREIGN KEY"))) {
                    BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_EXCEPTION") , LocalizedText.getLocalizedString("ERR_BG_SERV_EXCEPT_SAVING_REPORT_FIELD_") + "\r\n" +(traceString != null ? traceString:"")+ "\r\n" +sb.toString()) ;
                }
            }
        } catch (Exception e){
            //Ignore
        }

    }


    /**
     * Queues one depot's fields for one transaction. For example, ("T1", "D9", {u1: "5"}) queues
     * {"D9": [{u1: "5"}], "TRANS_ID": [{"TRANS_ID": "T1"}]}. The outer map must be a mutable
     * HashMap because runTask removes its TRANS_ID key.
     */
    public void writeDataFields(String transId, String depotId, Map<String, String> dataDepotFields)
    {
        Map<String, String> transIdMap = ImmutableMap.of("TRANS_ID", transId);
        Map<String, List<Map<String, String>>> transactionMap = new HashMap<>();
        transactionMap.put(depotId, ImmutableList.of(dataDepotFields));
        transactionMap.put("TRANS_ID", ImmutableList.of(transIdMap));

        // Added before the flag check, so a worker about to stop either sees this entry or has
        // already cleared the flag.
        reportFieldList.add(transactionMap);

        // An unlocked check to avoid taking the class lock on every call; spawnThread checks again
        // under the lock.
        if (!threadRunning)
        {
            spawnThread();
        }
    }

    //a transaction ID with its field values
    public static class DepotRecord {
        public final String transactionID;
        public final ImmutableMap<String,String> fields;
        public DepotRecord(String transactionID, Map<String, String> fields) {
            this.transactionID = transactionID;
            // Guava's copyOf makes an immutable copy and throws NullPointerException on a null key
            // or value in fields.
            this.fields = ImmutableMap.copyOf(fields);
        }
    }

    /**
     * Queues every depot's field values for a transaction as one entry, using the map from
     * ReportFieldPersister. That map is changed here by adding TRANS_ID and later in runTask by
     * removing it, so it has to be modifiable.
     */
    public void writeRecord(String transId, boolean isInbound, String key)
    {
        try
        {
            Map<String, List<Map<String, String>>> data = ReportFieldPersister.getInstance().getReportFieldValues(transId, isInbound, key);

            // A null result queues nothing and does not start the worker.
            if (data != null)
            {
                List<Map<String, String>> list = new ArrayList<>();
                Map<String, String> transIdMap = new HashMap<String,String>();
                transIdMap.put("TRANS_ID",transId);
                list.add(transIdMap);
                // Replaces any TRANS_ID entry already in the map with the transId passed in.
                data.put("TRANS_ID", list);

                Log.debug(getClass(), "[DataDepotPersister] " + transId + "(" + data.size() + ") ***");
                Log.debug(getClass(), "*** threadRunning = " + threadRunning + " ***");

                // Queued before the threadRunning check, for the same reason as in
                // writeDataFields.
                reportFieldList.add(data);

                if (!threadRunning)
                {
                    spawnThread();
                }
            }
        } catch (NullPointerException npe)
        {
            // Any NullPointerException in this block is reported as nothing to write, and nothing
            // is queued.
            Log.warn(getClass(), "Nothing to write for transaction ID: " + transId);
        }
    }

    /**
     * Lower-cases every table name and strips any qualifier up to the last dot, so
     * "DBO.BG_UDT_A_B" becomes "bg_udt_a_b". Callers compare against it with lower-cased depot
     * table names.
     */
    private ArrayList<String> getLowerCaseTableNames()
    {
        ArrayList<String> tables = new ArrayList<>();

        for (String s : bgsql.getTables(false))
        {
            String table = s.toLowerCase();
            if (table.contains("."))
            {
                table = table.substring(table.lastIndexOf(".") + 1);
            }
            tables.add(table);
        }

        return tables;
    }

    /**
     * Returns the account's non-deleted depots, each with its fields, ordered by id. Cached lists
     * are returned as is. On a cache miss, depots whose physical table is missing are soft-deleted
     * as a side effect, and the list is cached even when empty, including the empty list returned
     * for an account ID that is not accepted.
     */
    public List<DataDepot> getDataDepots(String accountName)
    {
        List<DataDepot> depots;
        if (depotCache.containsKey(accountName)) {
            depots = depotCache.get(accountName);
        } else {
            depots = new ArrayList<>();
            ArrayList<String> tables = getLowerCaseTableNames();
            // Integer.parseInt throws NumberFormatException for a null or non-numeric ID; that
            // happens outside the try below and reaches the caller.
            int accountId = Integer.parseInt(bgp.getAccountIdForAccountName(accountName));
            // Only positive IDs or exactly -1 are queried; 0 or any other negative ID yields an
            // empty list.
            if (accountId > 0 || accountId == -1) {
                String sql = "SELECT id, name, table_name FROM " + DD_TABLE + " where ACCOUNT_ID=? AND DELETED IS NULL ORDER BY id ASC";

                try (Connection conn = DBPool.getConnection();
                     PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setInt(1, accountId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        while (rs.next()) {
                            String id = rs.getString(1);
                            String name = rs.getString(2);
                            String table = rs.getString(3);

                            //handle the scenario where the user deleted the table manually. If we don't we get an error when we try to access the GUI screen
                            if (tables.contains(table.toLowerCase())) {
                                DataDepot dd = new DataDepot(name);
                                dd.setId(id);
                                dd.setTableName(table);
                                dd.setAccountName(accountName);
                                depots.add(dd);
                                // The fields are loaded after dd is added to the list, and they
                                // are visible there because dd is the same object.
                                dd.getFields().addAll(getDataDepotFields(dd));
                            } else {
                                Log.debug(getClass(), "<DataDepotPersister> Data Depot Table " + table + " does not exist");
                                Log.debug(getClass(), "<DataDepotPersister> Data Depot Table " + table + " will be deleted to avoid GUI data depot creation issues.");
                                // Marks the depot row as deleted so later lookups skip it; the
                                // loop continues with the next row.
                                deleteDataDepot(id);
                                Log.debug(getClass(), "<DataDepotPersister> Data Depot Table " + table + " has been deleted.");
                            }
                        }
                    }
                } catch (Exception ex) {
                    BridgeGateException bge = new BridgeGateException("Error retrieving data depots", ex);
                    Log.error(getClass(), ex);
                    // Thrown before the cache put below, so a failed load is not cached.
                    throw bge;
                }
            }
        }

        // Also runs on a cache hit, putting back the same list.
        depotCache.put(accountName, depots);
        return depots;
    }

    public DataDepot getDataDepotByName(String accountName, String name)
    {
        return getDataDepotByName(accountName, name, true);
    }

    /**
     * With checkTables false the existence check on the physical table is skipped, which
     * createDataDepot relies on. Only the first matching row, the lowest id, is used. Database
     * errors are logged and null is returned, so callers treat them as "not found".
     */
    private DataDepot getDataDepotByName(String accountName, String name, boolean checkTables)
    {
        ArrayList<String> tables = null;
        DataDepot dd = null;
        if (checkTables)
            tables = getLowerCaseTableNames();
        int accountId = Integer.parseInt(bgp.getAccountIdForAccountName(accountName));
        if (accountId > 0 || accountId == -1) {
            String sql = "SELECT id, table_name FROM " + DD_TABLE + " where ACCOUNT_ID=? AND name=? AND DELETED IS NULL ORDER BY id ASC";
            try (Connection conn = DBPool.getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, accountId);
                pstmt.setString(2, name);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        String id = rs.getString(1);
                        String table = rs.getString(2);

                        //handle the scenario where the user deleted the table manually. If we don't we get an error when we try to access the GUI screen
                        if (!checkTables || tables.contains(table.toLowerCase())) {
                            dd = new DataDepot(name);
                            dd.setId(id);
                            dd.setTableName(table);
                            dd.setAccountName(accountName);
                        } else {
                            Log.debug(getClass(), "<DataDepotPersister> Data Depot Table " + table + " does not exist");
                        }
                    }
                }
            } catch (Exception ex) {
                BridgeGateException bge = new BridgeGateException("Error retrieving data depot " + name, ex);
                Log.error(getClass(), ex);
            }
        }
        return dd;
    }

    /**
     * Queries on the caller's connection, so saveFieldName sees a depot row inserted earlier in
     * the same open transaction. It returns null when there is no non-deleted row or the query
     * fails.
     */
    private String getDataDepotTableName(Connection conn, String depotId) throws BridgeGateException
    {
        String tableName = null;
        try
        {
            String sql = "SELECT table_name FROM " + DD_TABLE + " WHERE ID=? AND DELETED IS NULL";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, depotId);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next())
            {
                tableName = rs.getString(1);
            }
        } catch (Exception ex)
        {
            Log.exception(getClass(), ex);
        }

        return tableName;
    }

    /**
     * Used by createDataDepot right after its insert, on the same connection, to read back the
     * stored ID. It returns null on no match or on error.
     */
    private String getDataDepotID(Connection conn, String depotName, int accountId) throws BridgeGateException
    {
        String depotId = null;
        try
        {
            String sql = "SELECT id FROM " + DD_TABLE + " WHERE NAME=? AND ACCOUNT_ID=? AND DELETED IS NULL";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, depotName);
            pstmt.setInt(2, accountId);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next())
            {
                depotId = rs.getString(1);
            }
        } catch (Exception ex)
        {
            Log.exception(getClass(), ex);
        }
        return depotId;
    }

    private DataDepot getDataDepotByID(String depotId)
    {
        // A null account name drops the ACCOUNT_ID condition; runTask uses this form because
        // queued entries carry only depot IDs.
        return getDataDepotByID(null, depotId);
    }

    /**
     * Looks up one non-deleted depot by ID, optionally also by account, and returns it only if its
     * physical table exists. Account rules match getDataDepots: an ID that is not accepted, or any
     * error, gives null. Fields are not loaded.
     */
    private DataDepot getDataDepotByID(String accountName, String depotId)
    {
        final List<String> tables = getLowerCaseTableNames();
        // With no account name, 0 is used only as a placeholder and never bound, because the
        // ACCOUNT_ID clause is skipped below.
        final int accountId = accountName == null ? 0 : Integer.parseInt(bgp.getAccountIdForAccountName(accountName));


        if (accountName == null || accountId > 0 || accountId == -1) {
            try {
                return DBPool.with(new ManagedConnection<DataDepot>() {
                    @Override
                    public DataDepot process(Connection conn) throws SQLException {
                        final ImmutableList.Builder<ManagedValue> values = ImmutableList.builder();
                        // The SQL text and the values list grow together, so each placeholder
                        // lines up with its value.
                        final StringBuilder sql = new StringBuilder("SELECT name, table_name FROM ").append(DD_TABLE);

                        sql.append(" WHERE id=?");
                        values.add(ManagedValueFactory.stringVal(depotId));

                        if (accountName != null) {
                            sql.append(" AND ACCOUNT_ID=?");
                            values.add(ManagedValueFactory.intVal(accountId));
                        }

                        sql.append(" AND DELETED IS NULL ORDER BY id ASC");
                        return new ManagedStatement(sql.toString(), values.build()).executeQuery(conn, new ManagedResultSet<DataDepot>() {
                            @Override
                            public DataDepot process(ResultSet rs) throws SQLException {
                                if (rs.next()) {
                                    String name = rs.getString(1);
                                    String table = rs.getString(2);

                                    //handle the scenario where the user deleted the table manually. If we don't we get an error when we try to access the GUI screen
                                    if (tables.contains(table.toLowerCase())) {

                                        DataDepot dd = new DataDepot(name);
                                        dd.setId(depotId);
                                        // The account name may be null on the worker's lookup
                                        // path.
                                        dd.setAccountName(accountName);
                                        dd.setTableName(table);
                                        return dd;
                                    } else {
                                        Log.debug(getClass(), "<DataDepotPersister> Data Depot Table " + table + " does not exist");
                                    }
                                }
                                return null;
                            }
                        });
                    }
                });
            } catch (Exception ex) {
                BridgeGateException bge = new BridgeGateException("Error retrieving data depot " + depotId, ex);
                Log.error(getClass(), ex);
                return null;
            }
        }
        return null;
    }

    private Map<String, String> getFieldIDMap(String dataDepotId)
    {
        return getFieldIDMap(dataDepotId, false);
    }

    /**
     * Reads every field row of a depot. With byID false it maps FIELD_NAME to UID, with byID true
     * it maps UID to FIELD_NAME. For duplicate keys the last row read wins. On error the partly
     * filled or empty map is returned after logging.
     */
    private Map<String, String> getFieldIDMap(String dataDepotId, boolean byID)
    {
        Map<String, String> fields = new HashMap<>();
        String sql = "SELECT UID, FIELD_NAME FROM " + DD_FIELD_TABLE + " WHERE DEPOT_ID=?";
        try (Connection conn = DBPool.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, dataDepotId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String uid = rs.getString(1);
                    String fieldName = rs.getString(2);
                    if (byID) {
                        fields.put(uid, fieldName);
                    } else {
                        fields.put(fieldName, uid);
                    }
                }
            }
        } catch (Exception ex) {
            BridgeGateException bge = new BridgeGateException("Error retrieving data fields for data depot " + dataDepotId, ex);
            Log.error(getClass(), ex);
        }
        return fields;
    }

    /**
     * Runs on its own pooled connection, separate from any connection a caller passes to
     * saveFieldName. It returns null when no row matches or the query fails.
     */
    private String getFieldName(String dataDepotId, String fieldID)
    {
        String fieldName = null;
        String sql = "SELECT FIELD_NAME FROM " + DD_FIELD_TABLE + " WHERE UID=? AND DEPOT_ID=?";
        try (Connection conn = DBPool.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, fieldID);
            pstmt.setString(2, dataDepotId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    fieldName = rs.getString(1);
                }
            }
        } catch (Exception ex) {
            BridgeGateException bge = new BridgeGateException("Error retrieving data field " + fieldID, ex);
            Log.error(getClass(), ex);
        }
        return fieldName;
    }

    /**
     * Joins the live table's columns with the field rows by exact column name. For example, the
     * row (UID "f1", FIELD_NAME "AMOUNT") plus a column AMOUNT gives {"f1": AMOUNT column}.
     * Columns with no field row, such as the transaction ID column, are logged and left out.
     */
    private Map<String, DBColumn> getDataDepotDBColumnsByID(DataDepot dd)
    {
        Map<String, DBColumn> cols = new HashMap<>();
        DBColumn[] ddColumns = bgsql.getColumns(dd.getTableName());

        Map<String, String> fieldNameMap = getFieldIDMap(dd.getId());
        for (DBColumn ddColumn : ddColumns)
        {
            String id = fieldNameMap.get(ddColumn.getName());
            if (id != null)
            {
                cols.put(id, ddColumn);
            } else
            {
                Log.debug(getClass(), "<DataDepotPersister> Unknown data field: " + ddColumn.getName());
            }
        }
        return cols;
    }

    /**
     * Builds DataDepotField objects with the same column-to-field-row join as
     * getDataDepotDBColumnsByID, with each data type taken from the live column. A depot without
     * an ID gives an empty list.
     */
    private List<DataDepotField> getDataDepotFields(DataDepot dd)
    {
        List<DataDepotField> fields = new ArrayList<>();
        if (dd.getId() != null)
        {
            DBColumn[] ddColumns = bgsql.getColumns(dd.getTableName());
            Map<String, String> fieldNameMap = getFieldIDMap(dd.getId());
            for (DBColumn ddColumn : ddColumns)
            {
                String id = fieldNameMap.get(ddColumn.getName());
                if (id != null)
                {
                    DataDepotField ddf = new DataDepotField();
                    ddf.setFieldName(ddColumn.getName());
                    ddf.setId(id);
                    ddf.setDataType(ddColumn.getDataType());
                    fields.add(ddf);
                } else
                {
                    Log.debug(getClass(), "<DataDepotPersister> Unknown data field: " + ddColumn.getName());
                }
            }
        }
        return fields;
    }
    /**
     * Same as the two-argument form, but leaves out fields whose data type is in
     * fieldTypeExclusions; an unknown depot gives an empty list.
     */
    public List<DataDepotField> getDataDepotFields(String accountName,String dataDepotName,final List<String> fieldTypeExclusions)
    {
        List<DataDepotField> fields = new ArrayList<>();
        DataDepot dd = getDataDepotByName(accountName, dataDepotName);
        if (dd != null)
            return getDataDepotFields(dd,fieldTypeExclusions);
        return fields;
    }


    /**
     * Exclusion uses case-sensitive equals, so an exclusion "BLOB" drops a field typed "BLOB" but
     * keeps one typed "blob". A null exclusion list keeps every matched field.
     */
    private List<DataDepotField> getDataDepotFields(DataDepot dd,List<String> typeExclusions){

        List<DataDepotField> fields = new ArrayList<>();
        if (dd.getId() != null)
        {
            DBColumn[] ddColumns = bgsql.getColumns(dd.getTableName());
            Map<String, String> fieldNameMap = getFieldIDMap(dd.getId());
            for (DBColumn ddColumn : ddColumns)
            {
                Log.debug(getClass(), "*******name : "+ddColumn.getName() +"] datatype ["+ddColumn.getDataType()+"]");
                String id = fieldNameMap.get(ddColumn.getName());
                if (id != null)
                {
                    DataDepotField ddf = new DataDepotField();
                    ddf.setFieldName(ddColumn.getName());
                    ddf.setId(id);
                    ddf.setDataType(ddColumn.getDataType());
                    boolean isExcluded = false;

                    // The labeled break leaves the whole if-block as soon as one exclusion
                    // matches.
                    scan:if(null != typeExclusions){

                        for(String exclude : typeExclusions){
                            if(ddf.getDataType().equals(exclude)){
                                isExcluded = true;
                                break scan;
                            }
                        }

                    }
                    Log.debug(getClass(), "Fields list :");
                    if(!isExcluded) fields.add(ddf);

                } else
                {
                    Log.debug(getClass(), "<DataDepotPersister> Unknown data field: " + ddColumn.getName());
                }
            }

        }
        return fields;

    }

    public List<DataDepotField> getDataDepotFields(String accountName, String dataDepotName)
    {
        List<DataDepotField> fields = new ArrayList<>();
        DataDepot dd = getDataDepotByName(accountName, dataDepotName);
        if (dd != null)
            return getDataDepotFields(dd);
        return fields;
    }

    /**
     * Maps field ID to field in the depot's field order. processChanges removes entries from it as
     * it matches them.
     */
    private Map<String,DataDepotField> buildFieldCache(DataDepot depot){
        LinkedHashMap<String,DataDepotField> fieldCache = new LinkedHashMap<>();
        for(DataDepotField field : depot.getFields()){
            fieldCache.put(field.getId(),field);
        }
        return fieldCache;
    }


    /**
     * Fields are matched by ID. A field new to the map is created, a type change goes to the
     * modify list and a name change is renamed at once, and a field can be both modified and
     * renamed. For example, old {a: INT, b: TEXT} and new {a: FLOAT, c: TEXT} modify a, create c
     * and delete b.
     */
    private void processChanges(DataDepot oldDepot,DataDepot newDepot) throws BridgeGateException{

        //compares the new fields with the stored ones and sorts them into created, modified and deleted fields
        Map<String,DataDepotField> fieldCache = buildFieldCache(oldDepot);

        ArrayList<DataDepotField> createList = new ArrayList<>();
        ArrayList<DataDepotField> modifyList = new ArrayList<>();
        ArrayList<DataDepotField> deleteList = new ArrayList<>();

        Iterator<DataDepotField> fieldIterator = newDepot.getFields().iterator();

        Connection conn = null;

        try {
            // One connection serves every field-row insert, update and delete in this method.
            conn = DBPool.getConnection();

            while (fieldIterator.hasNext()) {
                DataDepotField newField = fieldIterator.next();

                DataDepotField oldField = fieldCache.get(newField.getId());

                if (oldField == null) { //this is a newly created field
                    // getFieldName finds no row for this UID, so saveFieldName inserts one.
                    saveFieldName(conn, newDepot.getId(), newField.getId(), newField.getFieldName());
                    createList.add(newField);
                } else {

                    if (dataTypeChanged(oldField, newField))
                        modifyList.add(newField);
                    if (nameChanged(oldField, newField)) {
                        // The rename runs inside this loop, before the alterTable calls below, so
                        // a field both renamed and retyped is modified under its new name.
                        saveFieldName(conn, newDepot.getId(), newField.getId(), newField.getFieldName());
                    }
                    //now remove this durable element from the cache
                    fieldCache.remove(oldField.getId());
                }
            }

            //the fields still left in the cache were removed from the depot
            for (String fieldId : fieldCache.keySet()) {
                //delete the field's row
                removeField(conn, newDepot.getId(), fieldId);
                //add to delete list
                deleteList.add(fieldCache.get(fieldId));
            }

            //apply deletions, then modifications, then additions
            if (deleteList.size() > 0) {
                // Deletions run before additions, so a new field that reuses a removed field's
                // name can be created.
                Log.debug(getClass(), "Deleting " + deleteList.size() + " fields");
                bgsql.alterTable(1, newDepot.getTableName(), getDBColumns(deleteList));
            }

            if (modifyList.size() > 0) {
                Log.debug(getClass(), "Modifying " + modifyList.size() + " fields");
                bgsql.alterTable(3, newDepot.getTableName(), getDBColumns(modifyList));
            }
            if (createList.size() > 0) {
                Log.debug(getClass(), "Creating " + createList.size() + " fields");
                bgsql.alterTable(0, newDepot.getTableName(), getDBColumns(createList));
            }
        } catch( SQLException ex){
            // Other failures, including a BridgeGateException from saveFieldName or removeField,
            // are wrapped under the generic message below.
            throw new BridgeGateException("Could not modify data depot " + newDepot.getName(),ex);
        } catch (Exception ex) {
            throw new BridgeGateException("Error saving data depot", ex);
        } finally {
            // Closed by hand because this connection is not in a try-with-resources.
            try {
                if( conn != null )
                    conn.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Entry point for creating or updating a depot. It clears the account's cache first so the
     * next getDataDepots reloads. Without an ID the depot is matched by name and either created or
     * updated. With an ID at least one field is required, and the stored depot is diffed against
     * this one; if the ID is not found, it falls back to matching by name.
     */
    public void saveDataDepot(DataDepot depot) throws BridgeGateException
    {
        clearCache(depot.getAccountName());
        if (depot.getId() == null)
        {

            DataDepot dupeCheck = getDataDepotByName(depot.getAccountName(), depot.getName());
            updateDepot(depot, dupeCheck);

        } else
        {
            if (depot.getFields().size() > 0) {
                // The account name is included, so an ID belonging to another account is treated
                // as not found.
                DataDepot oldDepot = getDataDepotByID(depot.getAccountName(), depot.getId());
                if (oldDepot != null) {
                    if (depot.getTableName() == null)
                        depot.setTableName(oldDepot.getTableName());
                    // The old fields are rebuilt from the live table columns joined with the field
                    // rows, so the diff compares against what physically exists.
                    oldDepot.getFields().addAll(getDataDepotFields(oldDepot));
                    processChanges(oldDepot, depot);
                } else {
                    Log.warn(getClass(), "Could not find depot for ID: " + depot.getId() + "; Checking names.");
                    DataDepot dupeCheck = getDataDepotByName(depot.getAccountName(), depot.getName());
                    updateDepot(depot, dupeCheck);
                }

            } else {
                // Thrown only for a depot that already has an ID; a new depot with no fields
                // passes to createDataDepot, which then creates no table.
                throw new BridgeGateException("No data fields are specified for Data Depot: " + depot.getAccountName() + "/" + depot.getName());
            }
        }

    }

    /**
     * When a depot with this name exists, its ID and table name are copied in and saveDataDepot
     * runs again, this time taking the update branch.
     */
    private void updateDepot(DataDepot depot, DataDepot dupeCheck) {
        if (dupeCheck == null) {
            createDataDepot(depot);
        } else {
            depot.setId(dupeCheck.getId());
            depot.setTableName(dupeCheck.getTableName());
            saveDataDepot(depot);
        }
    }

    /**
     * The next getDataDepots call for this account queries the database again.
     */
    private void clearCache(String accountName){
        depotCache.remove(accountName);
    }

    //deletes a data field's row
    private void removeField(Connection conn,String depotId,String fieldId) throws BridgeGateException{
        PreparedStatement pstmt = null;
        try {

            String sql = "DELETE FROM " + DD_FIELD_TABLE + " WHERE DEPOT_ID=? AND UID=?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, depotId);
            pstmt.setString(2, fieldId);
            pstmt.executeUpdate();
        } catch (Exception ex) {
            Log.exception(getClass(), ex);
            throw new BridgeGateException("Error saving data field " + fieldId, ex);
        } finally {
            DBUtils.closeDBObjects(null,pstmt,null);
        }
    }

    /**
     * Inserts the field row when getFieldName finds none for this depot and UID. Otherwise it
     * renames the physical column first and then updates the row. All three SQL forms bind name,
     * depot and UID in the same order, so any new form has to keep that order.
     */
    private void saveFieldName(Connection conn,String depotId,String fieldId, String fieldName) throws BridgeGateException
    {
        PreparedStatement pstmt = null;
        try
        {
            String oldFieldName = getFieldName(depotId, fieldId);
            String sql;
            if (oldFieldName == null)
            { //new
                sql = "INSERT INTO " + DD_FIELD_TABLE + " (FIELD_NAME, DEPOT_ID, UID) VALUES (?,?,?)";
            } else
            { //rename
                // Read on the caller's connection so that a depot row inserted in the same open
                // transaction is found.
                String tableName = getDataDepotTableName(conn, depotId);
                bgsql.alterTableRenameColumn(tableName,oldFieldName,fieldName);
                sql = "UPDATE " + DD_FIELD_TABLE + " SET FIELD_NAME=? WHERE DEPOT_ID=? AND UID=?";
            }
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, fieldName);
            pstmt.setString(2, depotId);
            pstmt.setString(3, fieldId);
            pstmt.executeUpdate();

        } catch (Exception ex)
        {
            Log.exception(getClass(), ex);
            throw new BridgeGateException("Error saving data field " + fieldName, ex);
        } finally {
            DBUtils.closeDBObjects(null,pstmt,null);
        }
    }

    private boolean dataTypeChanged(DataDepotField origColumn, DataDepotField newColumn)
    {
        // Case-insensitive, so "int" compared with "INT" is not a change.
        return !origColumn.getDataType().equalsIgnoreCase(newColumn.getDataType());
    }

    private boolean nameChanged(DataDepotField origColumn, DataDepotField newColumn)
    {
        // Case-insensitive, so a rename that only changes case, such as "Amount" to "AMOUNT", is
        // not applied.
        return !origColumn.getFieldName().equalsIgnoreCase(newColumn.getFieldName());
    }

    /**
     * Returns the columns in the list's order, one per field.
     */
    private DBColumn[] getDBColumns(List<DataDepotField> fields) throws BridgeGateException
    {
        DBColumn[] dbcols = new DBColumn[fields.size()];
        int i = 0;
        Iterator<DataDepotField> fieldIterator = fields.iterator();
        while (fieldIterator.hasNext())
        {
            DBColumn col = getDBColumnFromDataDepotField(fieldIterator.next());
            dbcols[i] = col;
            i++;
        }
        return dbcols;
    }

    /**
     * Maps the field's type name to a SQL type name and then to a type code, both through bgsql.
     * The column name is the field name unchanged.
     */
    private DBColumn getDBColumnFromDataDepotField(DataDepotField ddField) throws BridgeGateException
    {
        DBColumn col = new DBColumn();
        col.setName(ddField.getFieldName());
        String sqlType = bgsql.getSQLTypeNameFromBGType(ddField.getDataType());
        int typeInt = bgsql.getDataType(sqlType);
        col.setDataType(typeInt);
        col.setTypeName(sqlType);
        return col;
    }

    /**
     * Does nothing unless ID, name and table name are all set and there is at least one field.
     * Field rows are written on the caller's connection before createTable, so the caller's commit
     * or rollback covers those rows.
     */
    private void createDataDepotTable(Connection conn, DataDepot depot) throws BridgeGateException
    {
        if (depot.getId() != null && depot.getName() != null && depot.getTableName() != null)
        {
            if (depot.getFields().size() > 0)
            {
                try
                {
                    List<DataDepotField> fields = depot.getFields();
                    DBColumn[] dbColumn = new DBColumn[fields.size()];
                    Iterator<DataDepotField> fieldIterator = fields.iterator();
                    int i = 0;
                    while (fieldIterator.hasNext())
                    {
                        DataDepotField field = fieldIterator.next();
                        DBColumn col = getDBColumnFromDataDepotField(field);
                        saveFieldName(conn, depot.getId(), field.getId(), field.getFieldName());
                        dbColumn[i] = col;
                        i++;
                    }
                    if (dbColumn.length > 0)
                    {
                        bgsql.createTable(depot.getTableName(), dbColumn);
                    }
                } catch (Exception ex)
                {
                    Log.exception(getClass(), ex);
                    throw new BridgeGateException("Error saving data depot " + depot.getName(), ex);
                }
            }
        }
    }

    private String getDataDepotTableName(DataDepot depot)
    {
        List<String> tables = getLowerCaseTableNames();
        // A taken name, compared case-insensitively, gets a counter: if BG_UDT_X_Y exists,
        // BG_UDT_X_Y_1 is tried next, then BG_UDT_X_Y_2, and so on.
        String newTableName = TABLE_PREFIX + TextUtil.replaceWithUnderscores(depot.getAccountName()) + "_" + TextUtil.replaceWithUnderscores(depot.getName());
        String baseName = newTableName;
        int count = 1;
        while (tables.contains(newTableName.toLowerCase()))
        {
            newTableName = baseName + "_" + count;
            count++;
        }
        return newTableName;
    }

    /**
     * Acts only when the depot lacks an ID or a table name. It rejects a name already used by a
     * non-deleted depot of the account, whether or not its table exists. It then inserts the depot
     * row, reads back its ID, writes field rows and creates the table in one transaction. Any
     * failure is logged and rethrown wrapped.
     */
    public void createDataDepot(DataDepot depot) throws BridgeGateException
    {
        if (depot.getId() == null || depot.getTableName() == null)
        {

            DataDepot dupeCheck = getDataDepotByName(depot.getAccountName(), depot.getName(), false);
            if (dupeCheck != null)
            {
                String error = "Data Depot " + depot.getName() + " for account " + depot.getAccountName() + " already exists";
                Log.error(getClass(), error);
                throw new BridgeGateException(error);
            }

            String tableName = getDataDepotTableName(depot);

            depot.setTableName(tableName);

            try (Connection conn = DBPool.getConnection()) {
                //restored once the work is committed or rolled back
                boolean origAutoCommit = conn.getAutoCommit();
                conn.setAutoCommit(false);
                int accountId = Integer.parseInt(bgp.getAccountIdForAccountName(depot.getAccountName()));

                // A new UID is generated and written as the row's ID.
                depot.setId(UID.getUID());

                String sql = "INSERT INTO " + DD_TABLE + " (NAME, TABLE_NAME, ACCOUNT_ID, ID) VALUES (?, ?, ?, ?)";

                Log.debug(getClass(), "Loading data depot: " + depot.getName());

                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {

                    pstmt.setString(1, depot.getName());
                    pstmt.setString(2, depot.getTableName());
                    pstmt.setInt(3, accountId);
                    pstmt.setString(4, depot.getId());

                    int rowCount = pstmt.executeUpdate();
                    if (rowCount != 0) {
                        // Looks up by name and account on the same connection, so the uncommitted
                        // row is visible.
                        String depotId = getDataDepotID(conn, depot.getName(), accountId); // read back the stored id
                        depot.setId(depotId);
                        // Field rows and the physical table are created only after the depot row
                        // insert succeeds.
                        createDataDepotTable(conn, depot);
                        conn.commit();
                        conn.setAutoCommit(origAutoCommit);
                    } else {
                        throw new BridgeGateException("Could not update " + DD_TABLE + " table");
                    }
                } catch ( BridgeGateException | SQLException ex) {
                    // Undoes the depot row and any field rows written on this connection before
                    // rethrowing.
                    conn.rollback();
                    throw ex;
                } finally {
                    // Restores auto-commit on every path before the connection goes back to the
                    // pool.
                    conn.setAutoCommit(origAutoCommit);
                }
            } catch (Exception ex) {
                Log.exception(getClass(), ex);
                throw new BridgeGateException("Error saving data depot " + depot.getName(), ex);
            }
        }
    }

    /**
     * Soft delete: every query here filters on DELETED IS NULL, so the depot disappears from
     * lookups. Its field rows and physical table are left in place.
     */
    private void deleteDataDepot(String depotId) throws BridgeGateException
    {
        String sql = "UPDATE " + DD_TABLE + " SET DELETED=1 WHERE ID=?";
        try (Connection conn = DBPool.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, depotId);
            int rows = pstmt.executeUpdate();
            Log.debug(getClass(), "<DataDepotPersister> Marked " + rows + " depots as deleted");
        } catch (Exception ex) {
            Log.exception(getClass(), ex);
            throw new BridgeGateException("Error deleting data depot " + depotId, ex);
        }
    }

    /**
     * Resolves a depot without an ID by name, then calls itself once with the ID set; an unknown
     * name throws.
     */
    public void deleteDataDepot(DataDepot depot) throws BridgeGateException
    {
        clearCache(depot.getAccountName());
        if (depot.getId() == null)
        {
            DataDepot dupeCheck = getDataDepotByName(depot.getAccountName(), depot.getName());
            if (dupeCheck != null)
            {
                depot.setId(dupeCheck.getId());
                depot.setTableName(dupeCheck.getTableName());
                deleteDataDepot(depot);
            } else
            {
                throw new BridgeGateException("Data Depot " + depot.getAccountName() + "_" + depot.getName() + " does not exist");
            }
        } else
        {
            deleteDataDepot(depot.getId());
        }
    }

    /**
     * Hard-deletes the depot row and then its field rows as two separate statements; the physical
     * table is not dropped here.
     */
    private void dropDataDepot(String depotId) throws BridgeGateException
    {
        try (Connection conn = DBPool.getConnection();) {
            String sql = "DELETE FROM " + DD_TABLE + " WHERE ID=?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, depotId);
                pstmt.executeUpdate();
            }
            sql = "DELETE FROM " + DD_FIELD_TABLE + " WHERE DEPOT_ID=?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, depotId);
                pstmt.executeUpdate();
            }
        } catch (Exception ex) {
            Log.exception(getClass(), ex);
            throw new BridgeGateException("Error deleting data depot " + depotId, ex);
        }
    }

    /**
     * Resolves by name like deleteDataDepot. This method does not call clearCache.
     */
    public void dropDataDepot(DataDepot depot) throws BridgeGateException {
        if (depot.getId() == null) {
            DataDepot dupeCheck = getDataDepotByName(depot.getAccountName(), depot.getName());
            if (dupeCheck != null) {
                depot.setId(dupeCheck.getId());
                depot.setTableName(dupeCheck.getTableName());
                dropDataDepot(depot);
            } else {
                throw new BridgeGateException("Data Depot " + depot.getAccountName() + "_" + depot.getName() + " does not exist");
            }
        } else {
            dropDataDepot(depot.getId());
        }
    }

    /**
     * Runs the caller's SQL exactly as given, with no bound parameters, and turns each row into a
     * DBRow of typed column values. TRANS_ID is read if the result has that column, otherwise it
     * is set to an empty string. Null or empty values become the INVALID_DATA text, and a
     * conversion failure flags the column, the row and the table. Any other failure is rethrown
     * wrapped with an empty message.
     */
    public DBTable dataGrid(final String dynSQL)
    {
        final DBTable table = new DBTable();
        try (Connection conn = DBPool.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(dynSQL);
             ResultSet rs = pstmt.executeQuery()) {

            ResultSetMetaData rsmd = rs.getMetaData();

            while (rs.next()) {
                DBRow row = new DBRow();
                try {
                    row.setTxnId(rs.getString("TRANS_ID"));
                } catch (Exception txnEx) {
                    row.setTxnId("");
                }
                // The driver's row number for the current row.
                row.setRowNum(rs.getRow());
                List<DBColumn> columns = new ArrayList<>();
                // JDBC columns are 1-based, so this runs from 1 to the column count inclusive.
                for (int i = 1; i < rsmd.getColumnCount() + 1; i++) {
                    DBColumn column = new DBColumn();
                    column.setName(rsmd.getColumnName(i));
                    column.setDataType(rsmd.getColumnType(i));
                    try {
                        if (rs.getString(i) != null && !"".equals(rs.getString(i))) {
                            // DATE and TIME types are read through DBUtils.getTimeStamp by column
                            // name; FLOAT and INTEGER columns are both read as double.
                            if (column.getDataType().contains("DATE") || column.getDataType().contains("TIME")) {
                                column.setUntypeData(DBUtils.getTimeStamp(rs, rs.getMetaData().getColumnName(i)));
                            } else if (column.getDataType().equalsIgnoreCase(BGSQL.FLOAT)) {
                                column.setUntypeData(rs.getDouble(i));
                            } else if (column.getDataType().equalsIgnoreCase(BGSQL.INTEGER)) {
                                column.setUntypeData(rs.getDouble(i));
                            } else {
                                column.setUntypeData(rs.getString(i));
                            }
                        } else {
                            column.setUntypeData(LocalizedText.getLocalizedString("INVALID_DATA"));
                        }
                    } catch (Exception columnEx) {
                        column.setUntypeData(LocalizedText.getLocalizedString("INVALID_DATATYPE"));
                        column.setColError(true);
                        row.setRowError(true);
                        table.setDataErrors(true);
                    }
                    columns.add(column);
                }
                // The raw cast needs columns to be an ArrayList, which it is because it was
                // created that way above.
                row.setColumns((ArrayList) columns);
                table.getDbRows().add(row);
            }

        } catch (Exception ex) {
            Log.exception(getClass(), ex);
            throw new BridgeGateException("", ex);
        }
        return table;
    }

    public List<String> getDepotFieldGroupedData(DataDepot depot, boolean grouped) throws BridgeGateException{
            // Returns null for any input, so callers must handle null.
            return null;
    }

    /**
     * Polls every 100 ms until threadRunning is false, returning at once when no worker is
     * running. An interrupt is logged and the loop keeps waiting. The flag can clear inside
     * runTask before the worker thread has fully exited.
     */
    public static void waitForThreadCompletion() {
        while(threadRunning) {
            try {
                Thread.sleep(100);
            }catch (Exception ex) {
                Log.warn(DataDepotPersister.class, " waitForThreadCompletion() sleep interrupted"+ex.getMessage());
            }
        }

    }
}
