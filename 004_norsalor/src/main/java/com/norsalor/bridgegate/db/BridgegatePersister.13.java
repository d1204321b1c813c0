package com.norsalor.bridgegate.db;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connect.ConnectActivity;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.connect.ConnectSiteStats;
import com.norsalor.bridgegate.connect.ConnectSiteTracking;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.ManagedValue;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.util.log.Log;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.joda.time.DateTime;

public class BridgegatePersister extends DBUtils {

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
                          ((trackingFilters.get("startdate") != null) && (!((String) trackingFilters.get("startdate")).isEmpty()) ? new DateTime(
                                  DateUtil.convertDateTime((String) trackingFilters.get("startdate"), Locale.US)) : null);
                  DateTime limitEndDT = ((trackingFilters.get("enddate") != null) && (!((String) trackingFilters.get("enddate")).isEmpty()) ? new DateTime(
                          DateUtil.convertDateTime((String) trackingFilters.get("enddate"), Locale.US)) : null);
                  // Only an end gives an open range below it. A start, with or without an end,
                  // gives BETWEEN, and a missing end is filled with the current time further down.
                  if ((limitStartDT != null) || (limitEndDT != null)) {
                    if ((limitStartDT == null) && (limitEndDT != null)) {
                      querySB.append(" AND BG_TIMESTAMP < ?");
                    } else {
                      querySB.append(" AND BG_TIMESTAMP BETWEEN ? AND ?");
                    }
                  }

                  String trackingField = (String) trackingFilters.get("trackingField");
                  String trackingMessageFilter = (String) trackingFilters.get("trackingMessageFilter");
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
              new BridgegatePersisterClosure17(this));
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
}
