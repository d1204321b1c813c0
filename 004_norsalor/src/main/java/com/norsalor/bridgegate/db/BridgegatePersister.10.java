package com.norsalor.bridgegate.db;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.bam.EventHistory;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.scheduler.ScheduleSort;
import com.norsalor.bridgegate.services.ServiceLog;
import com.norsalor.util.log.Log;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class BridgegatePersister extends DBUtils {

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
}
