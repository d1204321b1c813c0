package com.norsalor.bridgegate.db;

import com.google.common.base.Strings;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleLog;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.ServiceLog;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.Timer;
import com.norsalor.util.log.Log;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-side persistence for transactions, transaction links, service and schedule status history,
 * and dynamic schedules. Every method borrows its own pooled connection and releases it in a
 * finally block, except getTransactionsBy, which may be handed one.
 */
public class BridgegatePersister extends DBUtils {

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

}
