package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.ServiceLog;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.springframework.context.i18n.LocaleContextHolder;

public class BridgegatePersister extends DBUtils {
	
	private final SchemaMigratorUtil schemaMigratorUtil = new SchemaMigratorUtil(this);
	
	/**
	 * Runs the sync in one transaction on a pooled connection. It returns true only when commit
	 * succeeded; otherwise the connection is closed with rollback. Because the inner method
	 * swallows its own errors, true can still follow individual statements that failed.
	 */
	public boolean setDataConnectionsForAccount(HashMap<?, ?> connections, String accountName, String clientNewVersion,
			User user) {
		
		Connection conn = null;
		boolean rollback = true;
		try {
			conn = DBPool.getConnection();
			conn.setAutoCommit(false);
			setDataConnectionsForAccount(connections, accountName, conn, clientNewVersion, user);
			conn.commit();
			rollback = false;
		} catch (Exception ex) {
			Log.debug(getClass(),
					" setDataConnectionsForAccount() error setting Data Connections for Account= " + accountName, ex);
		} finally {
			DBUtils.closeConnection(conn, rollback);
		}
		return !rollback;
	}

	/**
	 * Makes the stored connections for the account match the incoming map: rows missing from the
	 * map are deleted, new keys are inserted and changed ones are updated, each with a user event
	 * logged first. It runs on the caller's connection and never commits. Failures are logged here
	 * and not rethrown, so the caller cannot tell a partial sync from a full one.
	 */
	private void setDataConnectionsForAccount(HashMap<?, ?> connections, String accountName, Connection conn,
			String clientNewVersion, User user) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// Keys are "<name><delim><direction>"; the delimiter depends on the client.
			String delim = "%1D";
			if (clientNewVersion != null)
				delim = "%1E";

			String accountId = AdminPersister.getInstance().getAccountIdForAccountName(accountName);

			ArrayList<DataConnection> currentPDC = getDataConnectionsByAccount(accountName);

			for (DataConnection cpdc : currentPDC) {
				boolean deletePDC = true;
				for (Object o : connections.keySet()) {
					String connectionName = (String) o;
					// Each stored connection is kept only if some incoming key has the same name
					// and direction; the incoming map is scanned again for every stored row.
					String _connName = connectionName.substring(0, connectionName.indexOf(delim));
					// The direction starts 3 characters past the delimiter, the length of "%1D" or
					// "%1E"; for "orders%1DIN" the name is "orders" and the direction "IN". A key
					// without the delimiter makes indexOf return -1 and substring throw, which
					// ends the whole update.
					String _direction = connectionName.substring(connectionName.indexOf(delim) + 3);
					if (cpdc.getName().equals(_connName) && cpdc.getDirection().equals(_direction)) {
						deletePDC = false;
						break;
					}
				}
				if (deletePDC) {
					addPDCLogEvent(user, accountId, "DELETE_PDC_LOG", "DELETE_PDC_LOGGED", cpdc.getName(),
							cpdc.getDirection());
					try {
						String query = "DELETE FROM bg_data_connection_repository WHERE account_id=?"
								+ " AND name= ? AND direction= ?";
						Log.debug(getClass(), query);

						stmt = conn.prepareStatement(query);
						stmt.setString(1, accountId);
						stmt.setString(2, cpdc.getName().trim());
						stmt.setString(3, cpdc.getDirection());
						stmt.execute();
					} catch (Exception ex) {
						Log.debug(getClass(), " updateDataConnectionForAccount() error deleting Data Connection", ex);
					} finally {
						closeDBObjects(null, stmt, null);
						// The statement is reset to null so the outer finally does not close it a
						// second time.
						stmt = null;
					}
				}
			}
			// Second pass: every incoming key becomes either an insert or an update.
			for (Object o : connections.keySet()) {
				String connectionName = (String) o;
				String _connName = connectionName.substring(0, connectionName.indexOf(delim));
				String _direction = connectionName.substring(connectionName.indexOf(delim) + 3);
				String connectionData = (String) connections.get(connectionName);

				DataConnection currentDC = null;
				for (DataConnection cpdc : currentPDC) {
					if (cpdc.getName().equals(_connName) && cpdc.getDirection().equals(_direction)) {
						currentDC = cpdc;
						break;
					}
				}

				if (currentDC == null) {
					addPDCLogEvent(user, accountId, "INSERT_PDC_LOG", "INSERT_PDC_LOGGED", _connName, _direction);
					StringBuilder sql = new StringBuilder();

					sql.append(
							"INSERT INTO bg_data_connection_repository (account_id,name,direction,props) VALUES (");
					sql.append("?,?,?,AES_ENCRYPT(?,?))");

					stmt = conn.prepareStatement(sql.toString());
					stmt.setString(1, accountId);
					stmt.setString(2, _connName.trim());
					stmt.setString(3, _direction);
					stmt.setString(4, connectionData);
					stmt.setString(5, "AES_KEY_PLACEHOLDER");
					stmt.execute();
				} else {
					DataConnection update_dc = new DataConnection(_connName, _direction,
							URLDecoder.decode(connectionData, "UTF-8"));

					// A stored row with null properties is never updated, and neither is one whose
					// properties equal the URL-decoded incoming data. The comparison uses the
					// decoded form, while the value written to the table is the raw, still-encoded
					// string.
					if (currentDC.getProperties() == null
							|| currentDC.getProperties().equals(update_dc.getProperties())) {
						Log.debug(getClass(), "No change to PDC. Skipping. " + _connName);
						continue;
					} else {
						try {
							addPDCLogEvent(user, accountId, "UPDATE_PDC_LOG", "UPDATE_PDC_LOGGED", _connName,
									_direction);
							StringBuilder sql = new StringBuilder();

							sql.append("UPDATE bg_data_connection_repository SET props = ");
							sql.append("AES_ENCRYPT(?,?)");
							sql.append(" WHERE account_id = ?");
							sql.append(" AND  name = ?");
							sql.append(" AND  direction = ?");

							stmt = conn.prepareStatement(sql.toString());
							stmt.setString(1, connectionData);
							stmt.setString(2, "AES_KEY_PLACEHOLDER");
							stmt.setString(3, accountId);
							stmt.setString(4, _connName);
							stmt.setString(5, _direction);
							stmt.execute();
						} catch (Exception ex) {
							Log.debug(getClass(), " updateDataConnectionForAccount() error updating Data Connection",
									ex);
						} finally {
							closeDBObjects(null, stmt, null);
							stmt = null;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.error(getClass(), "Exception processing PDC Change", e);
		} finally {
			closeDBObjects(null, stmt, null);
		}
	} 
	
	/**
	 * Updates only the connections that already exist, with no inserts or deletes, and runs in
	 * auto-commit mode, so each update is final as soon as it runs. Keys must contain the
	 * delimiter, as in the sync method.
	 */
	public void updateDataConnectionForAccount(Map<String, String> connections, String accountName,
			String clientNewVersion, User user) {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = DBPool.getConnection();
			String accountId = AdminPersister.getInstance().getAccountIdForAccountName(accountName);

			String delim = "%1D";
			if (clientNewVersion != null)
				delim = "%1E";

			ArrayList<DataConnection> currentPDC = getDataConnectionsByAccount(accountName);

			for (String s : connections.keySet()) {

				String connectionName = s;
				String _connName = connectionName.substring(0, connectionName.indexOf(delim));
				String _direction = connectionName.substring(connectionName.indexOf(delim) + 3);
				String connectionData = connections.get(connectionName);

				DataConnection currentDC = null;
				for (DataConnection cpdc : currentPDC) {
					if (cpdc.getName().equals(_connName) && cpdc.getDirection().equals(_direction)) {
						currentDC = cpdc;
						break;
					}
				}
				DataConnection update_dc = new DataConnection(_connName, _direction,
						URLDecoder.decode(connectionData, "UTF-8"));
				// currentDC is null when the key names no stored connection. Dereferencing it
				// throws, the outer catch logs the error, and the remaining keys are left
				// unprocessed.
				if (currentDC.getProperties() == null
						|| currentDC.getProperties().equals(update_dc.getProperties())) {
					Log.debug(getClass(), "No change to PDC. Skipping. " + _connName);
					continue;
				} else {
					try {
						addPDCLogEvent(user, accountId, "UPDATE_PDC_LOG", "UPDATE_PDC_LOGGED", _connName,
								_direction);
						StringBuilder sql = new StringBuilder();

						sql.append("UPDATE bg_data_connection_repository SET props = ");
						sql.append("AES_ENCRYPT(?,?)");
						sql.append(" WHERE account_id = ?");
						sql.append(" AND  name = ?");
						sql.append(" AND  direction = ?");

						stmt = conn.prepareStatement(sql.toString());
						stmt.setString(1, connectionData);
						stmt.setString(2, "AES_KEY_PLACEHOLDER");
						stmt.setString(3, accountId);
						stmt.setString(4, _connName);
						stmt.setString(5, _direction);
						stmt.execute();
					} catch (Exception ex) {
						Log.debug(getClass(), " updateDataConnectionForAccount() error updating Data Connection",
								ex);
					} finally {
						closeDBObjects(null, stmt, null);
						stmt = null;
					}
				}
			}
		} catch (Exception ex) {
			Log.debug(getClass(), " updateDataConnectionForAccount() error inserting/updating Data Connection ", ex);
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}
	
	/**
	 * Writes an audit event naming the user, the user's IP and the connection; "IN" in any case
	 * marks a source, every other direction a destination. Any failure is logged and ignored, so
	 * logging never blocks the data change.
	 */
	private void addPDCLogEvent(User user, String accountId, String eventType, String logType, String pdcName,
			String dir) {
		UserEvent userEvent = new UserEvent();
		try {
			String second = URLDecoder.decode(pdcName, "UTF-8");
			if (dir != null && dir.equalsIgnoreCase("IN")) {
				second = second + " (Data Source Connection)";
			} else {
				second = second + " (Data Destination Connection)";
			}
			userEvent.setAccountId(accountId);
			// user is dereferenced here before the null check below, so a null user goes straight
			// to the catch and no event is logged.
			userEvent.setUserId(user.getId());
			userEvent.setType(eventType);
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(logType, LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder(user.getIpAddressAction());
			dt.setNextPlaceHolder(second);
			userEvent.setDescription(dt.getText());

			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
			Log.error(getClass(), "Error logging Event for PDC", e);
		}
	}
	
	/**
	 * Entry point that starts the controller and then runs the schema migration.
	 */
	public static void main(String[] args) {
		BridgegatePersister bp = BridgegatePersister.getInstance();
		BridgeGateController.getInstance();
		bp.migrateDBSchema();
	}

	public void migrateDBSchema() {
		schemaMigratorUtil.migrateDBSchema();
	}

	/**
	 * Background thread that sends queued transactions to a remote URL every 30 seconds. Each
	 * request's response is read to the end and then discarded.
	 */
	class RemoteLogging extends Thread implements Serializable {

		private static final long serialVersionUID = 1L;

		public RemoteLogging() {
			super("RemoteLogging");
		}

		private final List<Transaction> transList = Collections
				.synchronizedList(new ArrayList<Transaction>());

		@Override
		public void run() {
			ArrayList<Transaction> failedList;
			Transaction trans = null;
			URL remoteURL;
			for (;;) {
				try {
					Thread.sleep(30000);
					failedList = new ArrayList<Transaction>();
					// The queue is drained until it is empty. Failures are set aside in failedList
					// and added back only after the loop, so a failing transaction is retried once
					// per pass rather than in a tight loop.
					while (transList.size() > 0) {
						try {
							trans = transList.remove(0);
							if (trans != null) {
								String urlStr = "http://remote-log.example/admin/adminServlet?process=transactions&action=remote_transaction&"
										+ trans.getRemoteURLString();

								// The controller's client name, when set and non-empty, takes
								// precedence over the transaction's own account name.
								if (BridgeGateController.client != null && BridgeGateController.client.length() > 0) {
									urlStr += "&Account=" + BridgeGateController.client;
								} else {
									urlStr += "&Account=" + trans.getAccountName();
								}
								remoteURL = new URL(urlStr);
								BufferedReader updateReader;
								updateReader = new BufferedReader(new InputStreamReader(remoteURL.openStream()));
								while (updateReader.readLine() != null) {
								}
							}
						} catch (Exception e) {
							// Failed transactions are queued again for the next pass.
							failedList.add(trans);
						}

					}
					transList.addAll(failedList);
				} catch (Exception e) {
				}
			}
		}

		public void logTransaction(Transaction trans) {
			try {
				// This adds to the queue of the static remoteLogging instance, not to this
				// thread's own list.
				remoteLogging.transList.add(trans);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static RemoteLogging remoteLogging = null;

	/**
	 * Returns one entry per account, workflow group, workflow and service, each with its latest
	 * run time. When an account id cannot be resolved, the raw id is shown as the account name.
	 */
	ArrayList<ServiceLog> getServiceHistory() throws Exception {
		StringBuilder sqlSB = new StringBuilder();

		sqlSB.append("SELECT ACCOUNT_ID AS ACCOUNT, ");
		sqlSB.append("get_wf_group_from_xref(WORKFLOW_GROUP_XREF) AS WF_GROUP, ");
		sqlSB.append("get_name_from_xref(WORKFLOW_NAME_XREF) AS WF_NAME, ");
		sqlSB.append("get_name_from_xref(SERVICE_NAME_XREF) AS SERVICE_NAME, ");
		sqlSB.append("MAX(DATE_TIME) LATEST_RUN_TIME ");
		sqlSB.append("FROM bg_service_history ");
		sqlSB.append("GROUP BY ACCOUNT_ID, ");
		sqlSB.append("WORKFLOW_GROUP_XREF, ");
		sqlSB.append("WORKFLOW_NAME_XREF, ");
		sqlSB.append("SERVICE_NAME_XREF ");
		sqlSB.append("ORDER BY BG_TIMESTAMP");

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;

		ArrayList<ServiceLog> services = new ArrayList<ServiceLog>();

		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sqlSB.toString());
			result = stmt.executeQuery();

			AdminPersister db = AdminPersister.getInstance();
			while (result.next()) {

				ServiceLog service = new ServiceLog();
				String accountId = result.getString("ACCOUNT");
				Account account = db.getAccountById(accountId);
				service.setAccountName(account != null ? account.getAccountName() : accountId);
				service.setWFGroup(result.getString("WF_GROUP"));
				service.setWFName(result.getString("WF_NAME"));
				service.setName(result.getString("SERVICE_NAME"));

				service.setLogDate(getTimeStamp(result, "LATEST_RUN_TIME"));

				services.add(service);
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}

		return services;
	}
	
	/**
	 * Loads active rules ordered by group. The left join returns one row per trading-partner link,
	 * so a rule with several links is returned several times, and each row triggers a separate
	 * calendar lookup.
	 */
	public ArrayList<Rule> getBamRules() throws Exception {
		String sql = "SELECT * FROM bg_bam_rules LEFT JOIN bg_bam_tp_xref ON  bg_bam_rules.id = bg_bam_tp_xref.ruleId where bg_bam_rules.rule_status='Active' order by rule_group_id";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;

		ArrayList<Rule> rules = new ArrayList<Rule>();
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			result = stmt.executeQuery();
			while (result.next()) {
				Rule rule = new Rule();
				rule.setId(result.getInt("id"));
				rule.setAs2_id(result.getString("as2_id"));
				rule.setName(result.getString("name"));
				rule.setInterval(result.getInt("sla_alert_interval"));
				rule.setWarn_interval(result.getInt("sla_warn_interval"));
				rule.setGroup_id(result.getInt("rule_group_id"));
				rule.setEmail(result.getString("email"));
				rule.setEmailwarn(result.getString("email_warn"));
				rule.setMonitor_account(result.getString("monitor_account"));
				rule.setMonitor_wf_group(result.getString("monitor_wf_group"));
				rule.setMonitor_workflow(result.getString("monitor_workflow"));
				rule.setNotify_account(result.getString("notify_account"));
				rule.setNotify_wf_group(result.getString("notify_wf_group"));
				rule.setNotify_workflow(result.getString("notify_workflow"));
				rule.setRule_type(result.getString("rule_type"));
				rule.setDescription(result.getString("description"));
				rule.setSubject(result.getString("subject"));
				rule.setTradingPartner(result.getString("trading_partner"));
				rule.setStatus(result.getString("rule_status"));
				rule.setIcon(result.getString("icon"));
				rule.setAutoResolve(result.getBoolean("autoresolve"));
				rule.setCronExpr(result.getString("cron_expr"));
				rule.setRecurrence(result.getBoolean("recurrence_flag"));
				rule.setRule_pdc(result.getString("rule_pdc"));
				// The "PDC" marker is set only when the rule has a non-empty PDC value; the
				// warning variant below follows the same rule.
				if (rule.getRule_pdc() != null && !rule.getRule_pdc().isEmpty())
					rule.setEmailpdc("PDC");
				rule.setRule_pdc_warn(result.getString("rule_pdc_warn"));
				if (rule.getRule_pdc_warn() != null && !rule.getRule_pdc_warn().isEmpty())
					rule.setEmailpdcwarn("PDC");
				rule.setActivationTime(result.getTimestamp("ACTIVATION_TIMESTAMP"));
				rule.setBgTimestamp(result.getTimestamp("BG_TIMESTAMP"));
				rule.setCalendarNames(new TreeSet<>(fetchAssignedCalendarsByRuleId(rule.getId())));
				rules.add(rule);
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return rules;
	}
	
	/**
	 * The rule id is an int and is concatenated straight into the SQL. With several joined rows,
	 * the last one wins.
	 */
	public Rule getBamRuleById(int ruleId) throws Exception {
		String sql = "SELECT * FROM bg_bam_rules LEFT JOIN bg_bam_tp_xref ON  bg_bam_rules.id = bg_bam_tp_xref.ruleId where bg_bam_rules.id=" + ruleId ;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		Rule rule = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			result = stmt.executeQuery();
			while (result.next()) {
				rule = new Rule();
				rule.setId(result.getInt("id"));
				rule.setName(result.getString("name"));
				rule.setAs2_id(result.getString("as2_id"));
				rule.setInterval(result.getInt("sla_alert_interval"));
				rule.setWarn_interval(result.getInt("sla_warn_interval"));
				rule.setGroup_id(result.getInt("rule_group_id"));
				rule.setEmail(result.getString("email"));
				rule.setEmailwarn(result.getString("email_warn"));
				rule.setMonitor_account(result.getString("monitor_account"));
				rule.setMonitor_wf_group(result.getString("monitor_wf_group"));
				rule.setMonitor_workflow(result.getString("monitor_workflow"));
				rule.setNotify_account(result.getString("notify_account"));
				rule.setNotify_wf_group(result.getString("notify_wf_group"));
				rule.setNotify_workflow(result.getString("notify_workflow"));
				rule.setRule_type(result.getString("rule_type"));
				rule.setDescription(result.getString("description"));
				rule.setSubject(result.getString("subject"));
				rule.setTradingPartner(result.getString("trading_partner"));
				rule.setStatus(result.getString("rule_status"));
				rule.setIcon(result.getString("icon"));
				rule.setAutoResolve(result.getBoolean("autoresolve"));
				rule.setCronExpr(result.getString("cron_expr"));
				rule.setRecurrence(result.getBoolean("recurrence_flag"));
				rule.setRule_pdc(result.getString("rule_pdc"));
				if (rule.getRule_pdc() != null && !rule.getRule_pdc().isEmpty())
					rule.setEmailpdc("PDC");
				rule.setRule_pdc_warn(result.getString("rule_pdc_warn"));
				if (rule.getRule_pdc_warn() != null && !rule.getRule_pdc_warn().isEmpty())
					rule.setEmailpdcwarn("PDC");
				rule.setActivationTime(result.getTimestamp("ACTIVATION_TIMESTAMP"));
				rule.setBgTimestamp(result.getTimestamp("BG_TIMESTAMP"));
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		// Calendars are loaded after the connection is released, and only when a rule was found,
		// so the method returns null for an unknown id.
		if (rule != null) {
			rule.setCalendarNames(new TreeSet<>(fetchAssignedCalendarsByRuleId(ruleId)));
		}
		return rule;
	}
	
	/**
	 * Works like getBamRules but filters by group and applies no status filter or ordering.
	 */
	public ArrayList<Rule> getBamRulesByGroupId(int groupId) throws Exception {
		String sql = "SELECT * FROM bg_bam_rules LEFT JOIN bg_bam_tp_xref ON  bg_bam_rules.id = bg_bam_tp_xref.ruleId where bg_bam_rules.rule_group_id=" + groupId;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		
		ArrayList<Rule> rules = new ArrayList<Rule>();
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			result = stmt.executeQuery();
			while (result.next()) {
				Rule rule = new Rule();
				rule.setId(result.getInt("id"));
				rule.setName(result.getString("name"));
				rule.setAs2_id(result.getString("as2_id"));
				rule.setInterval(result.getInt("sla_alert_interval"));
				rule.setWarn_interval(result.getInt("sla_warn_interval"));
				rule.setGroup_id(result.getInt("rule_group_id"));
				rule.setEmail(result.getString("email"));
				rule.setEmailwarn(result.getString("email_warn"));
				rule.setMonitor_account(result.getString("monitor_account"));
				rule.setMonitor_wf_group(result.getString("monitor_wf_group"));
				rule.setMonitor_workflow(result.getString("monitor_workflow"));
				rule.setNotify_account(result.getString("notify_account"));
				rule.setNotify_wf_group(result.getString("notify_wf_group"));
				rule.setNotify_workflow(result.getString("notify_workflow"));
				rule.setRule_type(result.getString("rule_type"));
				rule.setDescription(result.getString("description"));
				rule.setSubject(result.getString("subject"));
				rule.setTradingPartner(result.getString("trading_partner"));
				rule.setStatus(result.getString("rule_status"));
				rule.setIcon(result.getString("icon"));
				rule.setAutoResolve(result.getBoolean("autoresolve"));
				rule.setCronExpr(result.getString("cron_expr"));
				rule.setRecurrence(result.getBoolean("recurrence_flag"));
				rule.setRule_pdc(result.getString("rule_pdc"));
				if (rule.getRule_pdc() != null && !rule.getRule_pdc().isEmpty())
					rule.setEmailpdc("PDC");
				rule.setRule_pdc_warn(result.getString("rule_pdc_warn"));
				if (rule.getRule_pdc_warn() != null && !rule.getRule_pdc_warn().isEmpty())
					rule.setEmailpdcwarn("PDC");
				rule.setActivationTime(result.getTimestamp("ACTIVATION_TIMESTAMP"));
				rule.setBgTimestamp(result.getTimestamp("BG_TIMESTAMP"));
				rule.setCalendarNames(new TreeSet<>(fetchAssignedCalendarsByRuleId(rule.getId())));
				rules.add(rule);
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return rules;
	}
	
	/**
	 * Delegates to the four-argument overload with every filter set to null.
	 */
	public ArrayList<ArrayList<Rule>> getBamRulesGrouped() throws Exception{
		return getBamRulesGrouped(null, null, null, null);
	}

}
