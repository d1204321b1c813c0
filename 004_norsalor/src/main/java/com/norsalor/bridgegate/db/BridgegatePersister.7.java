package com.norsalor.bridgegate.db;

import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableMap;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

public class BridgegatePersister extends DBUtils {

	public String fldDelim = "";
	public String recDelim = "";
	public String grpDelim = "";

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

	private static String systemStatsDataDepotId = null;
	private static HashMap<String, String> systemStatsFieldMap = null;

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



}
