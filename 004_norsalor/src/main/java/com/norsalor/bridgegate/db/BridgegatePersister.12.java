package com.norsalor.bridgegate.db;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.connect.ConnectActivity;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.ManagedValue;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.joda.time.DateTime;

public class BridgegatePersister extends DBUtils {
	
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
			ImmutableList.of((ManagedValue) ManagedValueFactory.longVal(site.getSiteId()))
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
					ImmutableList.of((ManagedValue) ManagedValueFactory.longVal(site.getSiteId())));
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
}
