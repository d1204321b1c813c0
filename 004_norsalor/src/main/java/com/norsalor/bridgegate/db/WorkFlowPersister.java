/*
 * Persists workflow runs in two tables through pooled connections. Transactions are inserted or
 * upserted by id, and workflow items are upserted by transaction id plus a key built from the
 * chain of parent ids. The row of a workflow also keeps a gzipped serialized copy of the workflow
 * and its session, which getWorkFlow deserializes. Saves either write at once or go to the
 * session's logger thread. writeItem stores the database row id back on the item, and a later
 * child write reads that id as its PARENT_ID. Queued items are read through a join of both tables,
 * and a cached list of queued transaction ids lives until resetQueuedWfList clears it.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.QueuedItem;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.ILoggable;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes what a workflow run leaves behind: its transaction (bg_transaction, one row per run) and
 * its items (bg_workflow_item, one row per item and transaction, keyed by ITEM_KEY). The row of the
 * workflow itself also holds the serialized workflow and session (WF_OBJECT), from which getWorkFlow
 * rebuilds a run for display, reprocessing and queued items. An item's workflow id becomes its row
 * id once saved. Names, groups, statuses and item types are stored as xref ids. In client mode
 * (serverMode C: the desktop client's test runs, which have no engine database, as the xref maps
 * BridgegatePersister leaves unread there show) a run writes nothing.
 */
public class WorkFlowPersister extends DBUtils {
    private static final long serialVersionUID = 1L;
    /**
     * Lazily built singleton; it stays null when construction throws.
     */
    private static WorkFlowPersister instance;
    /** Workflows of queued items, by transaction id, read once per reprocessing pass. */
    private List<String> queuedWfList;

    /**
     * Building the persister also creates the connection pool from the controller's attributes, so
     * getInstance must run before any method that takes a pooled connection.
     */
    private WorkFlowPersister() throws Exception {
        DBPool.createInstance(BridgeGateController.getInstance().getDBPoolAttributes());
    }

    /**
     * Synchronized so that only one instance and one pool are made; a failed construction is
     * logged and returns null, and the next call tries again because instance is still null.
     */
    public static synchronized WorkFlowPersister getInstance() {
        if (instance == null) {
            try {
                instance = new WorkFlowPersister();
            } catch (Exception e) {
                Log.error(WorkFlowPersister.class, " getInstance() Exception:" + e.getMessage());
            }
        }
        return instance;
    }

    /** The xref id of a workflow name (names are shared by all accounts and groups). */
    public static int getWFIdByName(String account, String wfGroup, String wfName) {
        return getWFIdByName(account, wfGroup, wfName, null);
    }

    /**
     * Only the workflow name is looked up; account, group and identifyingInfo appear only in the
     * warning. A negative id is returned as it is and is stored in the row unchanged.
     */
    public static int getWFIdByName(String account, String wfGroup, String wfName, String identifyingInfo) {
        int id = BridgeGateController.getXRefName(wfName);
        if (id < 0) Log.warn(WorkFlowPersister.class, "No name id for workflow " + account + "/" + wfGroup + "/" + wfName
                + (identifyingInfo == null ? "" : " (" + identifyingInfo + ")"));
        return id;
    }

    /**
     * Joins entries as key=value pairs separated by '|' in the map's iteration order, with a null
     * value written as empty; for example {A=1, B=null} gives "A=1|B=". A null map gives "".
     */
    public String tokenize(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder();
        if (map != null) for (Map.Entry<?, ?> e : map.entrySet()) {
            if (sb.length() > 0) sb.append('|');
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }

    /**
     * Joins the messages with '|', so ["a","b"] gives "a|b"; a null iterable gives "".
     */
    public String tokenize(Iterable<String> messages) {
        StringBuilder sb = new StringBuilder();
        if (messages != null) for (String m : messages) {
            if (sb.length() > 0) sb.append('|');
            sb.append(m);
        }
        return sb.toString();
    }

    // ---- transactions ----

    public void saveTransactionItem(Transaction trans, WFSession wfSession) throws Exception {
        saveTransactionItem(trans, wfSession, false);
    }

    /**
     * A transaction without an id is inserted at once (its id is needed by the items); later
     * saves go through the session's logger thread unless now is set.
     */
    public void saveTransactionItem(Transaction trans, WFSession wfSession, boolean now) throws Exception {
        // A session with workflow logging turned off saves nothing.
        if (wfSession != null && !wfSession.logWorkflow()) return;
        LoggerThread lt = wfSession == null ? null : wfSession.getLoggerThread(false);
        // The write happens on this thread when forced, when there is no logger thread, or when
        // the transaction has no id yet. Only a transaction that already has an id is handed to
        // the logger thread.
        if (now || lt == null || isEmpty(trans.getTransactionId())) saveTransaction(trans);
        else lt.addWork(trans);
    }

    public void updateTransaction(Transaction trans) throws Exception {
        saveTransaction(trans);
    }

    /**
     * Synchronized on the persister, so it shares one lock with writeItem and the queued-id cache.
     */
    public synchronized void saveTransaction(Transaction trans) throws Exception {
        if (!BridgeGateController.getInstance().isServerMode()) return;
        // A begin time of zero or less falls back to the current time, which then feeds START_TIME
        // and DAY_OF_MONTH.
        long start = trans.getBeginTransactionTime() > 0 ? trans.getBeginTransactionTime() : System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start);
        String acct = trans.getAccountName();
        // isEmpty treats null, blank, "0" and "-1" as no id, and each of these takes the plain
        // insert path so the database assigns the id.
        boolean insert = isEmpty(trans.getTransactionId());
        String sql = insert
                ? "INSERT INTO bg_transaction (ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, START_TIME, TRANS_TIME,"
                + " HOSTNAME, STATUS_XREF, STATUS_MSG, COMMENTS, DAY_OF_MONTH) VALUES (?,?,?,?,?,?,?,?,?,?)"
                // a session's transaction comes with its id (WFSession): its first save inserts the row under that id
                : "INSERT INTO bg_transaction (ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, START_TIME, TRANS_TIME,"
                + " HOSTNAME, STATUS_XREF, STATUS_MSG, COMMENTS, DAY_OF_MONTH, TRANS_ID) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
                + " ON DUPLICATE KEY UPDATE ACCOUNT_ID=VALUES(ACCOUNT_ID), WORKFLOW_GROUP_XREF=VALUES(WORKFLOW_GROUP_XREF),"
                + " WORKFLOW_NAME_XREF=VALUES(WORKFLOW_NAME_XREF), START_TIME=VALUES(START_TIME), TRANS_TIME=VALUES(TRANS_TIME),"
                + " HOSTNAME=VALUES(HOSTNAME), STATUS_XREF=VALUES(STATUS_XREF), STATUS_MSG=VALUES(STATUS_MSG), COMMENTS=VALUES(COMMENTS),"
                + " DAY_OF_MONTH=VALUES(DAY_OF_MONTH)";
        try (Connection conn = DBPool.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // A transaction without an account name is stored with account id -1.
            stmt.setInt(1, acct == null ? -1 : AdminPersister.getAccountIdByName(acct));
            stmt.setInt(2, BridgeGateController.getWFGroupIdByName(acct, trans.getWorkflowGroupName()));
            stmt.setInt(3, getWFIdByName(acct, trans.getWorkflowGroupName(), trans.getWorkflowName()));
            stmt.setTimestamp(4, new Timestamp(start));
            stmt.setLong(5, trans.getTotalTransactionTime());
            stmt.setString(6, trans.getHostAddress());
            stmt.setInt(7, statusId(trans.getStatus()));
            stmt.setString(8, trans.getStatusMessage());
            stmt.setString(9, trans.getComment());
            // The day comes from the start time in the default time zone; a run that starts on the
            // 5th stores 5.
            stmt.setInt(10, cal.get(Calendar.DAY_OF_MONTH));
            // An id that passes isEmpty but is not digits, such as "abc", makes parseLong throw
            // here before anything is written.
            if (!insert) stmt.setLong(11, Long.parseLong(trans.getTransactionId()));
            stmt.executeUpdate();
            // LAST_INSERT_ID is per connection, so it must run on this same connection before the
            // connection goes back to the pool. Its result is passed to WorkFlowPersisterClosure2
            // together with the transaction.
            if (insert) new ManagedStatement("SELECT LAST_INSERT_ID() AS ID").executeQuery(conn, new WorkFlowPersisterClosure2(this, trans));
        }
    }

    /** Drops the given transactions when no status was ever written for them. */
    public void deleteMissingStatusTransactions(List<String> transIds) throws SQLException {
        if (!BridgeGateController.getInstance().isServerMode()) return;
        // Only rows whose status is NULL or not positive are deleted; a transaction with a real
        // status stays.
        try (Connection conn = DBPool.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "DELETE FROM bg_transaction WHERE TRANS_ID=? AND (STATUS_XREF IS NULL OR STATUS_XREF<=0)")) {
            for (String id : transIds) {
                // Blank, "0" and "-1" ids are skipped; any other id that is not digits makes
                // parseLong throw.
                if (isEmpty(id)) continue;
                stmt.setLong(1, Long.parseLong(id));
                stmt.executeUpdate();
            }
        }
    }

    /** Each row: transaction id, comment, status, workflow id, workflow status, workflow variables, status message. */
    public void updateStatusChgTransactions(List<String[]> rows) throws SQLException {
        try (Connection conn = DBPool.getConnection();
             PreparedStatement t = conn.prepareStatement("UPDATE bg_transaction SET COMMENTS=?, STATUS_XREF=?, STATUS_MSG=? WHERE TRANS_ID=?");
             PreparedStatement w = conn.prepareStatement("UPDATE bg_workflow_item SET STATUS_XREF=?, WFITEM_VARS=COMPRESS(?) WHERE WF_ITEM_ID=?")) {
            // Each row always updates its transaction. The item row is updated only when r[3] is a
            // positive integer, so rows without a saved item touch only bg_transaction.
            for (String[] r : rows) {
                t.setString(1, r[1]);
                t.setInt(2, statusId(r[2]));
                t.setString(3, r[6]);
                t.setString(4, r[0]);
                t.executeUpdate();
                if (isNumber(r[3])) {
                    w.setInt(1, statusId(r[4]));
                    // The variables text is compressed by the database's COMPRESS, matching the
                    // UNCOMPRESS in QUEUED_SELECT.
                    w.setString(2, r[5]);
                    w.setString(3, r[3]);
                    w.executeUpdate();
                }
            }
        }
    }

    /** Each row: item workflow id, status, status messages, variables. */
    public void updateStatusChgQueuedItems(List<String[]> rows) throws SQLException {
        try (Connection conn = DBPool.getConnection();
             PreparedStatement w = conn.prepareStatement(
                     "UPDATE bg_workflow_item SET STATUS_XREF=?, STATUS_MSG=?, WFITEM_VARS=COMPRESS(?) WHERE WF_ITEM_ID=?")) {
            for (String[] r : rows) {
                // Rows whose item id is not a positive integer are skipped whole.
                if (!isNumber(r[0])) continue;
                w.setInt(1, statusId(r[1]));
                w.setString(2, r[2]);
                w.setString(3, r[3]);
                w.setString(4, r[0]);
                w.executeUpdate();
            }
        }
    }

    /** Marks the transactions and their queued items as removed from the queue. */
    public void updateRemoveFromQueueStatus(String[] transIds, String[] wfItemIds, String comment, String wfItemStatusMsg)
            throws SQLException {
        // The removed-status id is looked up once and reused for every row.
        int removed = statusId(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE);
        try (Connection conn = DBPool.getConnection();
             PreparedStatement t = conn.prepareStatement(
                     "UPDATE bg_transaction SET STATUS_XREF=?, COMMENTS=CONCAT(IFNULL(COMMENTS,''),?) WHERE TRANS_ID=?");
             PreparedStatement w = conn.prepareStatement(
                     "UPDATE bg_workflow_item SET STATUS_XREF=?, STATUS_MSG=CONCAT(IFNULL(STATUS_MSG,''),'|',?) WHERE WF_ITEM_ID=? OR (TRANS_ID=? AND PARENT_ID IS NULL)")) {
            // The loop is driven by transIds, and wfItemIds is paired with it by index. When
            // wfItemIds is shorter, "-1" goes in its place, so only the transaction's top-level
            // items (PARENT_ID NULL) are targeted. The comment is appended to the existing one as
            // it is, while the item message is appended after a '|', so an empty prior message
            // becomes "|msg".
            for (int i = 0; i < transIds.length; i++) {
                t.setInt(1, removed);
                t.setString(2, comment);
                t.setString(3, transIds[i]);
                t.executeUpdate();
                w.setInt(1, removed);
                w.setString(2, wfItemStatusMsg);
                w.setString(3, i < wfItemIds.length ? wfItemIds[i] : "-1");
                w.setString(4, transIds[i]);
                w.executeUpdate();
            }
        }
    }

    // ---- workflow items ----

    public void saveWorkFlowItem(IWorkflowItem item) throws Exception {
        saveWorkFlowItem(item, false);
    }

    /** Writes the item now, or hands it to its session's logger thread when there is one and now is not set. */
    public void saveWorkFlowItem(IWorkflowItem item, boolean now) throws Exception {
        // A session with workflow logging turned off saves nothing.
        WFSession session = item.getWfSession();
        if (session != null && !session.logWorkflow()) return;
        LoggerThread lt = session == null ? null : session.getLoggerThread(false);
        // Only ILoggable items can be queued on the logger thread; other items are written at once
        // even when a thread exists.
        if (!now && lt != null && item instanceof ILoggable) lt.addWork((ILoggable) item);
        else writeItem(item);
    }

    public void updateWorkFlow(IWorkflowItem item) throws Exception {
        writeItem(item);
    }

    /** The workflow and every item under it, written now. */
    public void saveAllWorkFlowItems(Workflow wf) throws Exception {
        // The workflow is written before its items, so its row id is set by the time the items
        // read it as their PARENT_ID.
        writeItem(wf);
        saveItems(wf.getItemList());
    }

    /**
     * Depth-first order writes each parent before its children, which lets each child take its
     * parent's row id; null entries are skipped.
     */
    private void saveItems(List<IWorkflowItem> items) throws Exception {
        if (items == null) return;
        for (IWorkflowItem item : items) {
            if (item == null) continue;
            writeItem(item);
            saveItems(item.getItemList());
        }
    }

    /**
     * Falls back to the session's transaction id when the item has none of its own (null, blank,
     * "0" or "-1").
     */
    private String transIdOf(IWorkflowItem item) {
        String id = item.getTransactionId();
        if (isEmpty(id) && item.getWfSession() != null && item.getWfSession().getTransaction() != null)
            id = item.getWfSession().getTransaction().getTransactionId();
        return id;
    }

    /**
     * Builds a path of ids from the top ancestor down; item 3 under item 2 under item 1 gives
     * "1/2/3". The walk also stops at an item that is its own parent.
     */
    private static String itemKey(IWorkflowItem item) {
        StringBuilder sb = new StringBuilder(String.valueOf(item.getId()));
        for (IWorkflowItem p = item.getParentItem(); p != null && p != item; p = p.getParentItem()) sb.insert(0, p.getId() + "/");
        return sb.toString();
    }

    private synchronized void writeItem(IWorkflowItem item) throws Exception {
        String transId = transIdOf(item);
        // Items are silently not written when the transaction has no positive numeric id yet, or
        // outside server mode.
        if (!isNumber(transId) || !BridgeGateController.getInstance().isServerMode()) return;
        boolean isWorkflow = item instanceof Workflow;
        // The item variables are used twice: tokenized into WFITEM_VARS, and their FILENAME entry
        // copied into its own column.
        Map<?, ?> vars = item.getStatusContainer() == null ? null : item.getStatusContainer().getWfItemVariables();
        Object fileName = vars == null ? null : vars.get("FILENAME");
        Long parentRow = null;
        // PARENT_ID is set only when the parent already carries a numeric workflow id, which it
        // gets from an earlier writeItem; otherwise it is NULL.
        if (item.getParentItem() != null && isNumber(item.getParentItem().getWorkflowId())) parentRow = Long.valueOf(item.getParentItem().getWorkflowId());
        // The current time is the START_TIME fallback and gives DAY_OF_MONTH.
        Calendar cal = Calendar.getInstance();
        try (Connection conn = DBPool.getConnection()) {
            // On a duplicate key the row is updated, but TRANS_ID, ITEM_KEY, type, name,
            // START_TIME and DAY_OF_MONTH keep their first values. WF_OBJECT keeps its stored blob
            // when the new value is null, which happens for non-workflow items or when
            // serialization fails.
            ManagedStatement upsert = new ManagedStatement("INSERT INTO bg_workflow_item (TRANS_ID, ITEM_KEY, PARENT_ID,"
                    + " WF_ITEM_TYPE_XREF, NAME_XREF, STATUS_XREF, RECORD_SIZE, STATUS_MSG, WFITEM_VARS, FILENAME, START_TIME,"
                    + " ELAPSED_TIME, WF_OBJECT, DAY_OF_MONTH) VALUES (?,?,?,?,?,?,?,?,COMPRESS(?),?,?,?,?,?) ON DUPLICATE KEY UPDATE"
                    + " PARENT_ID=VALUES(PARENT_ID), STATUS_XREF=VALUES(STATUS_XREF), RECORD_SIZE=VALUES(RECORD_SIZE),"
                    + " STATUS_MSG=VALUES(STATUS_MSG), WFITEM_VARS=VALUES(WFITEM_VARS), FILENAME=VALUES(FILENAME),"
                    + " ELAPSED_TIME=VALUES(ELAPSED_TIME), WF_OBJECT=IFNULL(VALUES(WF_OBJECT),WF_OBJECT)",
                    java.util.Arrays.asList(
                            ManagedValueFactory.longVal(Long.parseLong(transId)),
                            ManagedValueFactory.stringVal(itemKey(item)),
                            parentRow == null ? ManagedValueFactory.stringVal(null) : ManagedValueFactory.longVal(parentRow),
                            ManagedValueFactory.intVal(BridgeGateController.getXRefWFItemType(item.getType())),
                            ManagedValueFactory.intVal(BridgeGateController.getXRefName(item.getName())),
                            ManagedValueFactory.intVal(statusId(item.getStatus())),
                            ManagedValueFactory.longVal(item.getRecordSize()),
                            ManagedValueFactory.stringVal(item.getStatusContainer() == null ? ""
                                    : tokenize(item.getStatusContainer().getStatusMessagesEncodedIterable())),
                            ManagedValueFactory.stringVal(tokenize(vars)),
                            ManagedValueFactory.stringVal(fileName == null ? null : fileName.toString()),
                            ManagedValueFactory.timestampVal((item.getBeginWorkFlowTime() > 0 ? item.getBeginWorkFlowTime() : cal.getTimeInMillis())),
                            ManagedValueFactory.longVal(item.getWorkFlowElapseTime()),
                            ManagedValueFactory.bytesVal(isWorkflow ? serialize((Workflow) item) : null),
                            ManagedValueFactory.intVal(cal.get(Calendar.DAY_OF_MONTH))));
            upsert.executeUpdate(conn);
            // The row id is read back by transaction and key, so the same query works whether the
            // upsert inserted or updated the row.
            String rowId = new ManagedStatement("SELECT WF_ITEM_ID FROM bg_workflow_item WHERE TRANS_ID=? AND ITEM_KEY=?",
                    java.util.Arrays.asList(ManagedValueFactory.longVal(Long.parseLong(transId)), ManagedValueFactory.stringVal(itemKey(item))))
                    .executeQuery(conn, rs -> rs.next() ? rs.getString(1) : null);
            // Only WorkflowItem instances receive the row id; children read it from here as their
            // PARENT_ID.
            if (rowId != null && item instanceof WorkflowItem) ((WorkflowItem) item).setWorkflowId(rowId);
        }
    }

    /**
     * The workflow and then its session go into one gzip stream. Closing the object stream in the
     * try block writes the gzip trailer before the bytes are taken. Any failure, such as a member
     * that cannot be serialized, is logged and yields null, so the stored blob is left as it was.
     */
    private static byte[] serialize(Workflow wf) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(wf);
            out.writeObject(wf.getWfSession());
        } catch (Exception e) {
            Log.warn(WorkFlowPersister.class, "Workflow " + wf.getName() + " could not be stored whole: " + e);
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * Objects are read back in the order serialize wrote them. The session is always read, but it
     * is tied to the workflow and its items only when withSession is set.
     */
    private static Workflow deserialize(byte[] data, boolean withSession) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            Workflow wf = (Workflow) in.readObject();
            WFSession session = (WFSession) in.readObject();
            if (session != null && withSession) {
                session.setWorkflow(wf);
                attach(wf, session);
            }
            return wf;
        }
    }

    /**
     * Sets the session on the item and then, recursively, on every non-null item below it.
     */
    private static void attach(IWorkflowItem item, WFSession session) {
        item.setWfSession(session);
        if (item.getItemList() != null) for (IWorkflowItem i : item.getItemList()) if (i != null) attach(i, session);
    }

    public Workflow getWorkFlow(String transId) throws Exception {
        return getWorkFlow(transId, -1, true);
    }

    public Workflow getWorkFlow(String transId, int maxItems) throws Exception {
        return getWorkFlow(transId, maxItems, true);
    }

    /**
     * The workflow of the transaction as last saved, with its session; maxItems (when not negative)
     * caps the items kept in each item list; withSession gives the items the run's session back.
     */
    public Workflow getWorkFlow(String transId, int maxItems, boolean withSession) throws Exception {
        // A transaction id that is null, not digits or "0" gives null without a query.
        if (!isNumber(transId)) return null;
        byte[] data;
        // The earliest top-level row with a stored blob is taken; LIMIT 1 keeps one row if several
        // exist.
        try (Connection conn = DBPool.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT WF_OBJECT FROM bg_workflow_item WHERE TRANS_ID=?"
                     + " AND WF_OBJECT IS NOT NULL AND PARENT_ID IS NULL ORDER BY WF_ITEM_ID LIMIT 1")) {
            stmt.setLong(1, Long.parseLong(transId));
            try (ResultSet rs = stmt.executeQuery()) {
                // No saved workflow for the transaction gives null.
                if (!rs.next()) return null;
                data = rs.getBytes(1);
            }
        }
        // Deserialization runs after the connection is closed, so the connection is not held while
        // objects are rebuilt.
        Workflow wf = deserialize(data, withSession);
        if (maxItems >= 0) trim(wf.getItemList(), maxItems);
        return wf;
    }

    /**
     * Removes from the end in place, keeping the first max entries at each level, then trims the
     * kept items' lists the same way. Five items with max 3 keep items 0 to 2, and max 0 empties
     * every list.
     */
    private static void trim(List<IWorkflowItem> items, int max) {
        if (items == null) return;
        while (items.size() > max) items.remove(items.size() - 1);
        for (IWorkflowItem i : items) if (i != null) trim(i.getItemList(), max);
    }

    // ---- queued items ----

    private static final String QUEUED_SELECT = "SELECT t.TRANS_ID, t.ACCOUNT_ID, t.START_TIME, wfi.WF_ITEM_ID,"
            + " get_wf_group_from_xref(t.WORKFLOW_GROUP_XREF) AS WF_GROUP, get_name_from_xref(t.WORKFLOW_NAME_XREF) AS WF_NAME,"
            + " UNCOMPRESS(wfi.WFITEM_VARS) AS VARS FROM bg_workflow_item wfi JOIN bg_transaction t ON t.TRANS_ID = wfi.TRANS_ID ";

    /** Queued items matching the where clause (aliases wfi for the item and t for its transaction). */
    public ArrayList<QueuedItem> getQueuedWorkFlows(String where) throws Exception {
        // The where text is appended to the query as given, so it must begin with WHERE and may
        // use the aliases t and wfi.
        ArrayList<QueuedItem> list = new ArrayList<QueuedItem>();
        try (Connection conn = DBPool.getConnection();
             PreparedStatement stmt = conn.prepareStatement(QUEUED_SELECT + where + " ORDER BY t.TRANS_ID");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                QueuedItem qi = new QueuedItem();
                qi.setTransId(rs.getString("TRANS_ID"));
                qi.setAccountName(AdminPersister.getAccountNameById(rs.getString("ACCOUNT_ID")));
                qi.setWfGroupName(rs.getString("WF_GROUP"));
                qi.setWfName(rs.getString("WF_NAME"));
                // Both the workflow id and the item id are set to the same item row id.
                qi.setWfId(rs.getString("WF_ITEM_ID"));
                qi.setWfItemId(rs.getString("WF_ITEM_ID"));
                qi.setTransDate(getTimeStamp(rs, "START_TIME"));
                // VARS comes back uncompressed in the '|'-joined key=value form written by
                // tokenize, and Transaction.untokenize turns it back into a map.
                qi.setWfItemVarMap(Transaction.untokenize(rs.getString("VARS")));
                list.add(qi);
            }
        }
        return list;
    }

    /**
     * Inlines the queued status id as a number, then appends the extra conditions, which must
     * begin with AND.
     */
    private String queuedWhere(String extra) {
        return "WHERE wfi.STATUS_XREF = " + statusId(IWorkflowStatus.STATUS_QUEUED) + extra;
    }

    public ArrayList<QueuedItem> getQueuedItemsForAccount(Account account) throws Exception {
        // The account id and the GET_DATA type id are inlined as numbers into the where clause.
        return getQueuedWorkFlows(queuedWhere(" AND t.ACCOUNT_ID = " + AdminPersister.getAccountIdByName(account.getAccountName())
                + " AND wfi.WF_ITEM_TYPE_XREF = " + BridgeGateController.getXRefWFItemType("GET_DATA")));
    }

    public ArrayList<QueuedItem> getQueuedOutboundWorkflows() throws Exception {
        // Selects every queued item of the SEND_DATA type, across all accounts.
        return getQueuedWorkFlows(queuedWhere(" AND wfi.WF_ITEM_TYPE_XREF = " + BridgeGateController.getXRefWFItemType("SEND_DATA")));
    }

    /** Ids of the transactions with queued workflows run on the host, from offset start. */
    public synchronized List<String> getQueuedWorkflowTransactionIds(int start, String hostAddress) throws SQLException {
        // The query runs only when there is no cached list, and later calls page through that list
        // until resetQueuedWfList clears it. A null hostAddress matches every host.
        if (queuedWfList == null) {
            List<String> ids = new ArrayList<String>();
            try (Connection conn = DBPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("SELECT DISTINCT t.TRANS_ID FROM bg_transaction t"
                         + " JOIN bg_workflow_item wfi ON t.TRANS_ID = wfi.TRANS_ID WHERE wfi.STATUS_XREF = ?"
                         + " AND (t.HOSTNAME = ? OR ? IS NULL) ORDER BY t.TRANS_ID")) {
                stmt.setInt(1, statusId(IWorkflowStatus.STATUS_QUEUED));
                stmt.setString(2, hostAddress);
                stmt.setString(3, hostAddress);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) ids.add(rs.getString(1));
                }
            }
            queuedWfList = ids;
        }
        // Returns a copy so callers cannot change the cache. With 10 ids, start 4 gives the last
        // six, and a start past the end gives an empty list.
        return new ArrayList<String>(queuedWfList.subList(Math.min(start, queuedWfList.size()), queuedWfList.size()));
    }

    /**
     * Clears the cached list; the next getQueuedWorkflowTransactionIds call queries again.
     */
    public synchronized void resetQueuedWfList() {
        queuedWfList = null;
    }

    /**
     * A null status maps to -1 without a lookup.
     */
    private static int statusId(String status) {
        return status == null ? -1 : BridgeGateController.getXRefStatus(status);
    }

    /**
     * Treats "0" and "-1" as empty, so either value means no id is set.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty() || "0".equals(s.trim()) || "-1".equals(s.trim());
    }

    /**
     * Accepts only digit strings other than "0"; "007" passes, while "-5" and "1.5" fail.
     */
    private static boolean isNumber(String s) {
        return s != null && s.trim().matches("\\d+") && !"0".equals(s.trim());
    }
}
