package com.norsalor.bridgegate.db;
import com.google.common.collect.ImmutableList;
import com.mysql.cj.jdbc.exceptions.MySQLTransactionRollbackException;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.cache.AccountCache;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.workflow.ExecuteWorkflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class BridgegatePersister extends DBUtils {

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
	
}
