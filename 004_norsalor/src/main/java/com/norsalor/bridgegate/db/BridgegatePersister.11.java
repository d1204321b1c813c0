package com.norsalor.bridgegate.db;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.connect.ConnectSiteStats;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.ManagedTransaction;
import com.norsalor.bridgegate.db.managed.ManagedValue;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.util.log.Log;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;

public class BridgegatePersister extends DBUtils {
	

	
	public ConnectSite insertSite(final ConnectSite site){
		try {
			return DBPool.with(new ManagedTransaction<ConnectSite>() {
				@Override
				public ConnectSite process(Connection conn) throws SQLException {
					List<String> fieldNames = new ArrayList<String>();
					List<ManagedValue> values = new ArrayList<>();
					
					Date now = new Date();
					fieldNames.add("ORG_NAME"); values.add(ManagedValueFactory.stringVal(site.getOrgName()));
					fieldNames.add("BRANCH_NAME"); values.add(ManagedValueFactory.stringVal(site.getBranchName()));
					fieldNames.add("CONNECTION_TYPE"); values.add(ManagedValueFactory.stringVal(site.getConnectionType()));
					fieldNames.add("USERNAME"); values.add(ManagedValueFactory.stringVal(site.getUsername()));
					fieldNames.add("IP_ADDRESS"); values.add(ManagedValueFactory.stringVal(site.getIp_address()));
					fieldNames.add("MAC_ADDRESS"); values.add(ManagedValueFactory.stringVal(site.getMac_address()));
					fieldNames.add("OS_TYPE"); values.add(ManagedValueFactory.stringVal(site.getOsType()));
					fieldNames.add("TIMEZONE"); values.add(ManagedValueFactory.stringVal(site.getTimezone()));
					fieldNames.add("LAST_ACCESS_TIME"); values.add(ManagedValueFactory.dateVal(now));
					fieldNames.add("CREATION_DATE"); values.add(ManagedValueFactory.dateVal(now));
					fieldNames.add("STATUS"); values.add(ManagedValueFactory.stringVal(site.getStatus()));
					fieldNames.add("URL"); values.add(ManagedValueFactory.stringVal(site.getUrl()));
					fieldNames.add("VERSION"); values.add(ManagedValueFactory.stringVal(site.getVersion()));
					fieldNames.add("PUBLIC_KEY"); values.add(ManagedValueFactory.stringVal(site.getPublicKey()));
					
					// Everything below runs inside the same transaction, so the id read next
					// belongs to this insert, and the config rows and user link are written under
					// that id.
					insert(conn, "BG_CONNECT_SITES", fieldNames, values);

					// Set the ID in the site object
					long id = lastInsertId(conn);
					site.setSiteId(id);

					// The insert methods report failures through their returned lists, which are
					// ignored here, so a failed config insert does not stop the site insert.
					insertSiteFileConfig(site, conn);
					insertSiteSocketConfig(site, conn);

					processSiteUserLink(site, conn);
					return site;
				}
				
			});
			
		} catch (Exception e) {
			Log.warn(getClass(), "Could not insert site");
			Log.debug(getClass(), e);
			return null;
		}
	}
	
	/**
	 * Links the site to the user or group user named by its username, adding a row only when no
	 * link exists yet. Errors are logged and not rethrown, so the caller's transaction goes on.
	 */
	public void processSiteUserLink(ConnectSite site, Connection conn) throws BridgeGateException{
		// Sites with no stored id cannot be linked yet.
		if(site == null || site.getSiteId() <= 0){ return; }
		
		PreparedStatement stmt = null;
		try {
			
			String siteId = String.valueOf(site.getSiteId());
			
			AdminPersister ap = AdminPersister.getInstance();
			User _user = ap.getUserOrGroupUserWithoutPassword(site.getUsername());
			
			if(siteId != null && !siteId.isEmpty() && _user != null && _user.getId() != null){
				String userId = String.valueOf(_user.getId());
				boolean alreadyExists = ap.doesUserSiteLinkExist(userId,siteId);
				if(!alreadyExists){
                    StringBuilder sql = new StringBuilder("INSERT INTO bg_connect_sites_user (USER_ID, SITE_ID) values (");
                    sql.append(userId).append(",").append(siteId).append(")");
                    Log.debug(getClass(), sql);
                    // INSERT THE NEW USER/SITE LINK
                    stmt = conn.prepareStatement(sql.toString());
                    stmt.executeUpdate(sql.toString());
				}
			}
			
		} catch (Exception e) {
			Log.warn(getClass(), "Could not process Site User Link");
			Log.debug(getClass(), e);
		}
		finally {
			closeDBObjects(null, stmt, null);
		}
	}
	
	
	

	/**
	 * Returns an empty list on success, or a one-element list holding the error message. The site
	 * must already have an id of 1 or more.
	 */
	public List<String> insertSiteFileConfig(ConnectSite site, Connection conn) {
		if(site == null || site.getSiteId() < 1){
			return ImmutableList.of("The site has not been initialized");
		}

		PreparedStatement stmt = null;
		try {
			StringBuilder query = new StringBuilder();
			query.append("INSERT INTO BG_CONNECT_FILE_CONFIG (SITE_ID, FILE_DELIVERY_SCHEDULE_ID, TIME_TO_EXECUTE, ARCHIVE_LOCATION, DOWNLOAD_LOCATION, SOURCE_LOCATION, SOURCE_MASK, ARCHIVE_FLAG, DELETE_FLAG, ACCOUNT, WFGROUP, WORKFLOW)");
			query.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			Log.debug(getClass(), query.toString());
			stmt = conn.prepareStatement(query.toString());

			stmt.setLong(1, site.getSiteId());
			stmt.setString(2, site.getFileDeliveryScheduleId());
			stmt.setString(3, site.getTimeToExecute());
			stmt.setString(4, site.getArchiveLocation());
			stmt.setString(5, site.getDownloadLocation());
			stmt.setString(6, site.getSourceLocation());
			stmt.setString(7, site.getSourceMask());
			stmt.setBoolean(8, site.getArchiveFlag());
			stmt.setBoolean(9, site.getDeleteFlag());
			stmt.setString(10, site.getFileAccount());
            stmt.setString(11, site.getFileWfGroup());
            stmt.setString(12, site.getFileWfName());

            stmt.executeUpdate();
		} catch (Exception e) {
			Log.warn(getClass(), "Could not insert File Config");
			Log.debug(getClass(), e);
			return ImmutableList.of("Could not insert file configuration: " + e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return ImmutableList.of();
	}
	
	/**
	 * Same contract as insertSiteFileConfig: an empty list means success, and an unset id returns
	 * an error message without touching the database.
	 */
	public List<String> insertSiteSocketConfig(ConnectSite site, Connection conn) {
		if(site == null || site.getSiteId() < 1){
			return ImmutableList.of("The site has not been initialized");
		}

		PreparedStatement stmt = null;
		try {
			StringBuilder query = new StringBuilder();
			query.append("INSERT INTO BG_CONNECT_SOCKET_CONFIG (SITE_ID, SOCKET_PORT, SOCKET_KEEP_ALIVE, SOCKET_SYNCHRONOUS, EOD_CHAR, TIMEOUT, ACCOUNT, WFGROUP, WORKFLOW)");
			query.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			Log.debug(getClass(), query.toString());
			stmt = conn.prepareStatement(query.toString());

			stmt.setLong(1, site.getSiteId());
			stmt.setString(2, site.getSocket_port());
			stmt.setBoolean(3, site.isSocket_keep_alive());
			stmt.setBoolean(4, site.isSocket_synchronous());
			stmt.setString(5, site.getPersistableEOD());
			stmt.setLong(6, site.getTimeout());
			stmt.setString(7, site.getSocketAccount());
            stmt.setString(8, site.getSocketWfGroup());
            stmt.setString(9, site.getSocketWfName());
			stmt.executeUpdate();
		} catch (Exception e) {
			Log.warn(getClass(), "Could not insert Socket Config");
			Log.debug(getClass(), e);
			return ImmutableList.of("Could not insert socket configuration: " + e.getMessage());
		} finally {
			closeDBObjects(null, stmt, null);
		}
		
		return ImmutableList.of();
	}
	
	/**
	 * Removes the site and its file config, socket config and user link rows in one batch. Returns
	 * false without any delete when the site or its username is missing, and returns false when
	 * any statement fails.
	 */
	public boolean deleteSite(ConnectSite site) throws Exception {
		boolean success = true;
		if (site == null || Strings.isNullOrEmpty(site.getUsername())) {
			return false;
		}
		Statement stmt = null;
		Connection conn = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			stmt.addBatch("DELETE FROM BG_CONNECT_SITES WHERE SITE_ID = "+site.getSiteId());
			stmt.addBatch("DELETE FROM BG_CONNECT_FILE_CONFIG WHERE SITE_ID = "+site.getSiteId());
			stmt.addBatch("DELETE FROM BG_CONNECT_SOCKET_CONFIG WHERE SITE_ID = "+site.getSiteId());
			stmt.addBatch("DELETE FROM BG_CONNECT_SITES_USER WHERE SITE_ID = "+site.getSiteId());
			stmt.executeBatch();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
		return success;
	}
	
	/**
	 * Returns None for ids of zero or less, for no matching row, or on any error. The left joins
	 * keep a site that has no file or socket config.
	 */
	public Option<ConnectSite> lookupConnectSite(final long id) {
		if(id <= 0){ return None.of(); }
		try {
			return DBPool.with(new ManagedConnection<Option<ConnectSite>>() {
				@Override
				public Option<ConnectSite> process(Connection conn) throws SQLException {
					ManagedStatement stmt = new ManagedStatement("SELECT BCS.SITE_ID, BCSC.SITE_ID AS socket_site_id,"
							+ " BCFC.SITE_ID AS file_site_id, ORG_NAME, BRANCH_NAME, BCSC.ACCOUNT, BCSC.WFGROUP, BCSC.WORKFLOW,"
							+ " URL, CREATION_DATE, CONNECTION_TYPE, USERNAME, IP_ADDRESS, MAC_ADDRESS,"
							+ " OS_TYPE, TIMEZONE, STATUS, SOCKET_PORT, SOCKET_KEEP_ALIVE, SOCKET_SYNCHRONOUS, EOD_CHAR, TIMEOUT,"
							+ " LAST_ACCESS_TIME, SERVICE_UP_TIME, VERSION, PUBLIC_KEY,"
							+ " FILE_DELIVERY_SCHEDULE_ID, TIME_TO_EXECUTE, ARCHIVE_LOCATION, DOWNLOAD_LOCATION, SOURCE_LOCATION, SOURCE_MASK,"
							+ " ARCHIVE_FLAG, DELETE_FLAG, BCFC.ACCOUNT, BCFC.WFGROUP, BCFC.WORKFLOW FROM BG_CONNECT_SITES as BCS"
							+ " LEFT JOIN `BG_CONNECT_FILE_CONFIG` AS BCFC ON BCS.SITE_ID = BCFC.SITE_ID"
							+ " LEFT JOIN `BG_CONNECT_SOCKET_CONFIG` AS BCSC ON BCS.SITE_ID = BCSC.SITE_ID"
							+ " WHERE BCS.SITE_ID = ?", ImmutableList.<ManagedValue>of(ManagedValueFactory.longVal(id)));
					
					return stmt.executeQuery(conn, new ManagedResultSet<Option<ConnectSite>>() {
						@Override
						public Option<ConnectSite> process(ResultSet rs) throws SQLException {
							if (rs.next()) {
								try {
									ConnectSite site = fillConnectSite(rs);
									return Some.of(site);
								} catch (Exception e) {
									Log.warn(getClass(), "Could not load info for site " + id);
									Log.debug(getClass(), e);
									return None.of();
								}
							} 
							return None.of();
						}
					});
				}	
			});
			
		} catch (Exception e) {
			Log.warn(getClass(), "Could not load info for site " + id);
			Log.debug(getClass(), e);
			return None.of();
		}	
	}
	
	public ConnectSite getOrCreateSite(ConnectSite site, boolean includeActivity) throws Exception{
		return getOrCreateSite(site, includeActivity, new HashMap<String, String>(), false, new HashMap<String, String>());
	}
	
	/**
	 * Returns null for a missing site or username. Stats are always added to an existing site;
	 * tracking is added only when includeTracking is set.
	 */
	public ConnectSite getOrCreateSite(ConnectSite site, boolean includeActivity, final Map<String, String> activityFilters, boolean includeTracking, final Map<String, String> trackingFilters) throws Exception{
		if (site == null || Strings.isNullOrEmpty(site.getUsername())) {
			return null;
		}
		
		// The site doesn't exist yet, so go ahead and insert it and return the full site object
		if(site.getSiteId() <= 0){
			return insertSite(site);
		}
		
		Option<ConnectSite> siteOpt = lookupConnectSite(site.getSiteId()).map(new Function<ConnectSite, ConnectSite>() {
			@Override
			public ConnectSite apply(ConnectSite input) {
				return getSiteStats(input);
			}
		});
		
		// The result of this map is discarded; the activity step only has effect if
		// getSiteActivity changes the site object in place.
		siteOpt.map(new Function<ConnectSite, ConnectSite>() {
					@Override
					public ConnectSite apply(ConnectSite input) {
						return includeActivity ? getSiteActivity(input, activityFilters) : input;
					}
				});
				
		// Transaction information
		return siteOpt.map(new Function<ConnectSite,ConnectSite>() {
					@Override
					public ConnectSite apply(ConnectSite input) {
						return includeTracking ? fillInConnectSiteTracking(input, trackingFilters) : input ;
					}
				}).orNull();
	}

	public ArrayList<ConnectSite> getSitesByUser(String username) throws Exception{
		return getSitesByUser(username,false);
	}
	
	public ArrayList<ConnectSite> getSitesByUser(String username, boolean includeStats) throws Exception{
		return getSitesByUser(username, includeStats, false);
	}
	
	public ArrayList<ConnectSite> getSitesByUser(String username, boolean includeStats, boolean includeTracking) throws Exception{
		return getSitesByUser(username, includeStats, includeTracking, null, false);
	}

	public ArrayList<ConnectSite> getSitesByUser(String username, boolean includeStats, boolean includeTracking, Map<String, String> filterBy, boolean useUserSiteIDList) throws Exception{
		return getSitesByUser(username, includeStats, includeTracking, filterBy, useUserSiteIDList, null);
	}
	
	// this is used as the actual method that is always ran
	public ArrayList<ConnectSite> getSitesByUser(String username, boolean includeStats, boolean includeTracking, Map<String, String> filterBy, boolean useUserSiteIDList, String[] users) throws Exception{
		
		ArrayList<ConnectSite> sites = new ArrayList<>();
		
		PreparedStatement stmt = null;
		ResultSet result = null;
		Connection conn = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder();			
			query.append("SELECT BCS.SITE_ID, BCSC.SITE_ID AS socket_site_id,"
							+ " BCFC.SITE_ID AS file_site_id, ORG_NAME, BRANCH_NAME, BCSC.ACCOUNT, BCSC.WFGROUP, BCSC.WORKFLOW,"
							+ " URL, CREATION_DATE, CONNECTION_TYPE, USERNAME, IP_ADDRESS, MAC_ADDRESS,"
							+ " OS_TYPE, TIMEZONE, STATUS, SOCKET_PORT, SOCKET_KEEP_ALIVE, SOCKET_SYNCHRONOUS, EOD_CHAR, TIMEOUT,"
							+ " LAST_ACCESS_TIME, SERVICE_UP_TIME, VERSION, PUBLIC_KEY,"
							+ " FILE_DELIVERY_SCHEDULE_ID, TIME_TO_EXECUTE, ARCHIVE_LOCATION, DOWNLOAD_LOCATION, SOURCE_LOCATION, SOURCE_MASK,"
							+ " ARCHIVE_FLAG, DELETE_FLAG, BCFC.ACCOUNT, BCFC.WFGROUP, BCFC.WORKFLOW FROM BG_CONNECT_SITES as BCS ");
			
			List<String> siteIDList = useUserSiteIDList ?   getUserSiteIDList(username) : null;
			
			// The site-ID branch is taken only when the list is non-empty and the username is not
			// "ALL"; otherwise the query falls back to matching by USERNAME alone, so an empty ID
			// list never produces an empty IN clause.
			if(useUserSiteIDList && siteIDList != null && !siteIDList.isEmpty() && !"ALL".equals(username)){
				query.append(" LEFT JOIN `BG_CONNECT_FILE_CONFIG` AS BCFC ON BCS.SITE_ID = BCFC.SITE_ID"
						+ " LEFT JOIN `BG_CONNECT_SOCKET_CONFIG` AS BCSC ON BCS.SITE_ID = BCSC.SITE_ID ");
				
				query.append(" WHERE ( BCS.SITE_ID IN (");
				// The IN list is built from the stored id strings by flatten; those values come
				// from getUserSiteIDList rather than from request input.
				query.append(new DBUtils().flatten((ArrayList<String>) siteIDList, true)).append(" )");
				
				if(users != null && users.length > 0){
				    query.append(" OR " + buildInPlaceholders("USERNAME", users.length) + ") ");
                } else if(username == null || username.isEmpty() || "ALL".equals(username)){
                    // DO NOTHING
				} else {
				    query.append(" OR USERNAME = ? ) ");
				}
			} else {
			    if(users != null && users.length > 0){
			        query.append(" LEFT JOIN `BG_CONNECT_FILE_CONFIG` AS BCFC ON BCS.SITE_ID = BCFC.SITE_ID"
                            + " LEFT JOIN `BG_CONNECT_SOCKET_CONFIG` AS BCSC ON BCS.SITE_ID = BCSC.SITE_ID WHERE " + buildInPlaceholders("USERNAME", users.length));
                } else if(username == null || username.isEmpty() || "ALL".equals(username)) {
                    query.append(" LEFT JOIN `BG_CONNECT_FILE_CONFIG` AS BCFC ON BCS.SITE_ID = BCFC.SITE_ID"
								+ " LEFT JOIN `BG_CONNECT_SOCKET_CONFIG` AS BCSC ON BCS.SITE_ID = BCSC.SITE_ID");
				} else {
					query.append(" LEFT JOIN `BG_CONNECT_FILE_CONFIG` AS BCFC ON BCS.SITE_ID = BCFC.SITE_ID"
							+ " LEFT JOIN `BG_CONNECT_SOCKET_CONFIG` AS BCSC ON BCS.SITE_ID = BCSC.SITE_ID WHERE USERNAME = ? ");
				}
			}
			
			boolean hasSiteFilter = hasSiteFilter(filterBy);
			
			// When the username is "ALL" no WHERE clause has been written yet, so the filter
			// starts its own WHERE with no leading AND. For a null or empty username the query
			// also has no WHERE, yet " AND " is still used.
			if(hasSiteFilter){
				String andPart = " AND ";
				if("ALL".equals(username)){
					query.append(" WHERE ");
					andPart = "";
				}
				
				query = buildSiteFilterByQuery(andPart, query, filterBy);
			}
			
			Log.debug(getClass(), query.toString());
			
			stmt = conn.prepareStatement(query.toString());
			
			int idx = 0;
			
			// Bind order must follow the placeholder order built above: every entry of users
			// first, else the single username, and only then the filter values starting after idx.
			// If users is non-empty the username is not bound even when it was also given.
			if(users != null && users.length > 0){
				for(String user : users){
					++idx;
					stmt.setString(idx, user);
				}
			} else if(username != null && !username.isEmpty() && !"ALL".equals(username)){
				++idx;
				stmt.setString(idx, username);
			}
			
			if(hasSiteFilter){
				stmt = buildSiteFilterByStatement(idx, stmt, filterBy);
			}
			
			Log.debug(getClass(), stmt.toString());
			
			result = stmt.executeQuery();
			
			while(result.next()){
				ConnectSite site = fillConnectSite(result);
				
				boolean addSite = true;
				
				// HEART BEAT ATTRIBUTES
				if(filterBy != null && filterBy.get("uptime") != null && !filterBy.get("uptime").isEmpty()){
					addSite = false;
					
					try {
						if(site != null && site.getServerUpTime() > 0){
	
		                    DateTime now = DateTime.now();
		                    DateTime last = new DateTime(site.getLastAccessed());
		                    // Example: with a heartbeat interval of 60000 ms the cutoff is 300000
		                    // ms (five minutes) before now.
		                    DateTime cutoff = now.minus(BridgeGateController.getSiteDefaultHeartBeatInterval() * 5);
		                    
		                    if(!last.isAfter(cutoff)){
		                    	addSite = true;
		                    }
						} else { addSite = true; }
					} catch (Exception e){
						Log.debug(getClass(), "", e);
					}
					
					if(!"OFFLINE".equalsIgnoreCase(filterBy.get("uptime"))){
						addSite = !addSite;
					}						
				}
					
				if(addSite){
					site = getSiteStats(site);
	
					if(includeStats){
						// A failure to load stats is logged and the site is still included without
						// them.
						try {
							ConnectSiteStats stat = getInstance().getLastStats(site);
							if(stat != null){
								site.addConnectSiteStats(stat);
							}
						} catch (Exception ex){
							String err = "An error occurred getting Stats for site ["+site.getSiteId()+"]: "+ex.getLocalizedMessage();
							Log.debug(getClass(), err, ex);
						}
					}
					
		            if(includeTracking){
		            	site = fillInConnectSiteTracking(site, new HashMap<String, String>());
		            }
					
					sites.add(site);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(result, stmt, conn);
		}
		return sites;
	}
	
	/**
	 * Builds "column IN (?, ?, ?)" for count 3. A count of zero would produce "column IN ()", so
	 * callers pass it only when the array is non-empty.
	 */
	private String buildInPlaceholders(String column, int count){
		StringBuilder sb = new StringBuilder(column).append(" IN (");
		for(int i = 0; i < count; i++){
			if(i > 0){ sb.append(", "); }
			sb.append("?");
		}
		return sb.append(")").toString();
	}
	
	/**
	 * True when any filter that buildSiteFilterByQuery handles is present. startdate and enddate
	 * count when present even if empty, unlike the other keys.
	 */
	public boolean hasSiteFilter(Map<String, String> filterBy){
		boolean hasSiteFilter = false;
		
		try {
			if (filterBy != null && !filterBy.isEmpty()) {
				String siteid = filterBy.get("siteid");
				String field = filterBy.get("field");
				String contains = filterBy.get("contains");
				String startdate = filterBy.get("startdate");
				String enddate = filterBy.get("enddate");
				String status = filterBy.get("status");
				String protocol = filterBy.get("protocol");
				
				if(siteid != null && !siteid.isEmpty()){
					hasSiteFilter = true;
				}
				if(field != null && !field.isEmpty() && contains != null && !contains.isEmpty()){
					hasSiteFilter = true;
				}
				if(status != null && !status.isEmpty()){
					hasSiteFilter = true;
				}
				if(protocol != null && !protocol.isEmpty()){
					hasSiteFilter = true;
				}
				if(startdate != null || enddate != null){
					hasSiteFilter = true;
				}
			}
		} catch (Exception e){
			Log.debug(getClass(), e);
		}
		
		return hasSiteFilter;
	}
	
}
