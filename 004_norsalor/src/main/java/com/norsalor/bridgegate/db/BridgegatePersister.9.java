package com.norsalor.bridgegate.db;
import com.norsalor.bridgegate.bam.EventHistory;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.util.log.Log;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.impl.calendar.HolidayCalendar;

public class BridgegatePersister  extends DBUtils {	
	
	/**
	 * Returns rules grouped by rule_group_id, one inner list per group, in ascending group order
	 * and by id inside a group. Each filter is skipped when null or empty, and the three name
	 * filters are also skipped for "ALL" in any case. Example: statuses {"A","B"} with account "X"
	 * gives "WHERE RULE_STATUS IN (?,?) AND MONITOR_ACCOUNT = ?" with params A, B, X.
	 */
	public ArrayList<ArrayList<Rule>>  getBamRulesGrouped(final String[] filterStatuses,final String accountName,final String workflowGroupName,final String workflowName) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM bg_bam_rules ");
		List<String> params = new ArrayList<String>();
		boolean hasWhereClause=false;		
		if (filterStatuses != null || accountName != null || workflowGroupName != null || workflowName != null ) {	
			// An empty status array adds no clause, so the next filter that applies must open the
			// WHERE itself, which hasWhereClause tracks.
			if (filterStatuses != null && filterStatuses.length >0) {
				StringBuilder inClause = new StringBuilder("bg_bam_rules.RULE_STATUS IN (");
				for (int i = 0; i < filterStatuses.length; i++) {
					inClause.append(i > 0 ? ",?" : "?");
					params.add(filterStatuses[i]);
				}
				inClause.append(")");
				String queryString = inClause.toString();
				sql.append(" WHERE ");
				sql.append(queryString);
				hasWhereClause = true;
			}
			if (accountName != null && accountName.length()>0 && !accountName.equalsIgnoreCase("ALL")) {
				if (!hasWhereClause) {
					sql.append(" WHERE ");
				} else {
					sql.append(" AND ");
				}
				sql.append("bg_bam_rules.MONITOR_ACCOUNT = ?");
				params.add(accountName);
				hasWhereClause =true;
			}
			if (workflowGroupName != null && workflowGroupName.length()>0 && !workflowGroupName.equalsIgnoreCase("ALL")) {
				if (!hasWhereClause) {
					sql.append(" WHERE ");
				} else {
					sql.append(" AND ");
				}
				sql.append("bg_bam_rules.MONITOR_WF_GROUP= ?");
				params.add(workflowGroupName);
				hasWhereClause =true;
			}
			if (workflowName != null && workflowName.length()>0 && !workflowName.equalsIgnoreCase("ALL")) {
				if (!hasWhereClause) {
					sql.append(" WHERE ");
				} else {
					sql.append(" AND ");
				}
				sql.append("bg_bam_rules.MONITOR_WORKFLOW= ?");
				params.add(workflowName);
			}
		}
		// Grouping below relies on this ordering. Without it, rows of one group would not be
		// adjacent and would be split into several inner lists.
		sql.append(" order by rule_group_id,id");
		Log.debug(getClass(), sql.toString());
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		ArrayList<ArrayList<Rule>> rules = new ArrayList<ArrayList<Rule>>();
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// Parameters are bound in the order they were appended, which matches the order of the
			// placeholders in the SQL.
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			result = stmt.executeQuery();
			// Zero stands for "no group seen yet". A row whose rule_group_id is 0 keeps this value
			// at zero, so every such row opens a new inner list.
			int lastGroupId=0;
			while (result.next()) {
				Rule rule = new Rule();
				rule.setId(result.getInt("id"));
				rule.setName(result.getString("name"));
				rule.setAs2_id(result.getString("as2_id"));
				rule.setGroup_id(result.getInt("rule_group_id"));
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
				rule.setStatus(result.getString("rule_status"));
				rule.setIcon(result.getString("icon"));
				rule.setAutoResolve(result.getBoolean("autoresolve"));
				rule.setCronExpr(result.getString("cron_expr"));
				rule.setRecurrence(result.getBoolean("recurrence_flag"));
				rule.setRule_pdc(result.getString("rule_pdc"));
				if(rule.getRule_pdc() != null && !rule.getRule_pdc().isEmpty()){
				rule.setEmailpdc("PDC");	
				}
				rule.setRule_pdc_warn(result.getString("rule_pdc_warn"));
				if(rule.getRule_pdc_warn() != null && !rule.getRule_pdc_warn().isEmpty()){
				rule.setEmailpdcwarn("PDC");
				}				
				rule.setActivationTime(result.getTimestamp("ACTIVATION_TIMESTAMP"));
				rule.setBgTimestamp(result.getTimestamp("BG_TIMESTAMP"));
				//Here we will group all rules with same group id as it's used to group Activity and Alerts of same rule.
				//In DB the rule_group_id is sorted so we can check if it is the next rule_group_id and form object respectively
				if (lastGroupId==0) {
					rules.add(new ArrayList<Rule>());
					lastGroupId = rule.getGroup_id();
				} else {
					if (lastGroupId != rule.getGroup_id()) {
						rules.add(new ArrayList<Rule>());
						lastGroupId = rule.getGroup_id();
					}
				}
				rules.get(rules.size()-1).add(rule);						
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return rules;
	}
	
	/**
	 * Walks rules in list order, carrying the group id forward. A rule with no group id of its own
	 * joins the group of the rule saved before it. Example: group ids [5, 0, 0] are all saved
	 * under group 5. If the first rule has no group, insertRule allocates a new one and the rest
	 * join it. Null entries are skipped.
	 */
	public void saveBamRules(ArrayList<Rule> rules) {
		int groupId=0;
		for (Rule r: rules) {
			if (r!=null) {
				if (r.getGroup_id()>0) {
					groupId = r.getGroup_id();
				}
				// Deleted rules are removed before the group id is reassigned and do not change
				// the carried group id.
				if("DELETE".equals(r.getStatus())){
					deleteRule(r);
					continue;
				}
				r.setGroup_id(groupId);
				if (r.getId()==0) {
					insertRule(r);					
				}
				else {
					updateRule(r);
				}
				// Read back after the save because insertRule may have allocated a new group id
				// that the following rules must share.
				groupId = r.getGroup_id();
			}
		}
	}

	/**
	 * Inserts the rule, then looks it up again by name to learn its generated id so calendars can
	 * be linked. Insert failures are only printed, not rethrown.
	 */
	void insertRule(Rule rule) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			// A group id of 0 means "new group", so the next free id is allocated and written back
			// into the rule for the caller.
			if (rule.getGroup_id() == 0) {
				rule.setGroup_id(getNextGroupID());
			}
			StringBuilder sql = new StringBuilder();
			sql.append(
					"INSERT INTO bg_bam_rules (rule_group_id,name,email,email_warn,sla_alert_interval,sla_warn_interval,monitor_account,monitor_wf_group,monitor_workflow,notify_account,notify_wf_group,notify_workflow,as2_id,rule_type,description,rule_status,icon,autoresolve,rule_pdc,rule_pdc_warn,activation_timestamp,subject,cron_expr,recurrence_flag) ");
			sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String actvtnTmStr;
			try {
				actvtnTmStr = formatter.format(new Date(rule.getActivationTime().getTime()));
			} catch (Exception ex) {
				// Used when the activation time cannot be read, for example when it is null, so
				// the insert still runs.
				actvtnTmStr = "0000-00-00 00:00:00";
				Log.debug(getClass(), " Error getting rule ActivationTime" ,ex);
			}
			Log.debug(getClass(), sql);
			stmt = conn.prepareStatement(sql.toString());
			int i = 1;
			stmt.setInt(i++, rule.getGroup_id());
			stmt.setString(i++, rule.getName());
			stmt.setString(i++, rule.getEmail());
			stmt.setString(i++, rule.getEmailwarn());
			stmt.setInt(i++, rule.getInterval());
			stmt.setInt(i++, rule.getWarn_interval());
			stmt.setString(i++, rule.getMonitor_account());
			stmt.setString(i++, rule.getMonitor_wf_group());
			stmt.setString(i++, rule.getMonitor_workflow());
			stmt.setString(i++, rule.getNotify_account());
			stmt.setString(i++, rule.getNotify_wf_group());
			stmt.setString(i++, rule.getNotify_workflow());
			stmt.setString(i++, rule.getAs2_id());
			stmt.setString(i++, rule.getRule_type());
			stmt.setString(i++, rule.getDescription());
			stmt.setString(i++, rule.getStatus());
			stmt.setString(i++, rule.getIcon());
			stmt.setInt(i++, rule.isAutoResolve() ? 1 : 0);
			stmt.setString(i++, rule.getRule_pdc());
			stmt.setString(i++, rule.getRule_pdc_warn());
			stmt.setString(i++, actvtnTmStr);
			stmt.setString(i++, rule.getSubject());
			stmt.setString(i++, rule.getCronExpr());
			stmt.setInt(i++, rule.isRecurrence() ? 1 : 0);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
		
		//fetch the id of inserted rule for assigning calendars if any 
		try {
			ArrayList<Rule> rules = getBamRules();
			// Takes the first rule whose name matches without regard to case. If several rules
			// share a name, the calendars may be linked to another rule's id. If none match, get()
			// throws and the error is only printed.
			Rule insertedRule = rules.stream().filter(s -> s.getName().equalsIgnoreCase(rule.getName())).findFirst().get();
			int ruleId = insertedRule.getId();
			assignCalsForRule(rule.getCalendarNames(), ruleId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each name, tries an exact suffix match first, then the same name with '-' replaced by
	 * '/'. If both fail, calName is null and a row with a null calendar name is still inserted.
	 */
	private void assignCalsForRule(List<String> calendarNames, int ruleId) {
		for(String cal : calendarNames) {
			String calName = fetchCalendarByName(cal);
					if(calName == null) {
						calName = fetchCalendarByName(cal.replace("-", "/"));	
					}
			insertRuleCalendar(ruleId, calName);
					
		}
	}

	/**
	 * The names are joined with '|' into one REGEXP pattern. Any regex characters in a name are
	 * read as pattern syntax, and an empty list gives an empty pattern. The REGEXP operator must
	 * be supported by the database.
	 */
	public List<String> fetchSchdulersByCalName(List<String> calenderNames) {
		List<String> schNames = new ArrayList<>();
		String sql = "SELECT sched_name from QRTZ_CALENDARS where calendar_name REGEXP ( ? )";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, String.join("|", calenderNames));
			result = stmt.executeQuery();
			while (result.next()) {
				schNames.add(result.getString("sched_name"));
			}
		} catch (Exception e){
			e.printStackTrace();	
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return schNames;
	}

	/**
	 * Uses the same REGEXP matching as fetchSchdulersByCalName. Each CALENDAR blob is
	 * Java-deserialized and cast to HolidayCalendar. Any failure stops the loop and returns the
	 * calendars read so far.
	 */
	public List<HolidayCalendar> fetchCalendarsByNames(List<String> calenderNames) {
		List<HolidayCalendar> cals = new ArrayList<>();
		String sql = "SELECT CALENDAR from QRTZ_CALENDARS where calendar_name REGEXP ( ? )";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, String.join("|", calenderNames));
			result = stmt.executeQuery();
			while (result.next()) {
				HolidayCalendar cal = (HolidayCalendar)SerializationUtils.deserialize(result.getBlob("CALENDAR").getBinaryStream());
				cals.add(cal);
			}
		} catch (Exception e){
			e.printStackTrace();	
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return cals;
	}

	/**
	 * Matches names that end with the given text, because the pattern is "%" + name. It returns
	 * the first match or null, including when an error occurs.
	 */
	public String fetchCalendarByName(String calenderName) {
		String sql = "SELECT CALENDAR_NAME FROM QRTZ_CALENDARS where calendar_name like ?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, "%" + calenderName);
			result = stmt.executeQuery();
			if (result.next()) {
				return result.getString("CALENDAR_NAME");
			}
		} catch (Exception e){
			e.printStackTrace();	
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return null;
	}

	/**
	 * Matches the calendar name anywhere in the stored name. The "inner join ... where" form joins
	 * on the WHERE condition. Blank rule names are dropped.
	 */
	public List<String> fetchAssignedRuleCalendarsByCalName(String calName) {
		String sql = "SELECT br.name FROM  bg_rule_calendar bc inner join bg_bam_rules br where br.id = bc.RULE_ID and bc.calendar_name like ?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		List<String> ruleNames = new ArrayList<>();
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, "%" + calName + "%");
			result = stmt.executeQuery();
			while (result.next()) {
				String ruleName = result.getString("name");
				if(StringUtils.isNotBlank(ruleName)) {
					ruleNames.add(ruleName);
				}
			}
		} catch (Exception e){
			e.printStackTrace();	
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return ruleNames;
	}

	/**
	 * fetch calendar names assigned to a rule
	 * @param ruleId
	 * @return
	 */
	public List<String> fetchAssignedCalendarsByRuleId(int ruleId) {
		String sql = "SELECT CALENDAR_NAME FROM bg_rule_calendar where RULE_ID = ?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		List<String> calendarNames = new ArrayList<>();
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, ruleId);
			result = stmt.executeQuery();
			while (result.next()) {
				String calName = result.getString("CALENDAR_NAME");
				// Only the part after the first '/' is returned. Example: "grp/holidays" becomes
				// "holidays". assignCalsForRule accepts such a short name back through its suffix
				// lookup.
				if(calName.contains("/")) {
					calName = calName.substring(calName.indexOf("/")+1);
				}
				calendarNames.add(calName);
			}
		} catch (Exception e){
			e.printStackTrace();	
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return calendarNames;
	}

	void insertRuleCalendar(int ruleId, String calendarName) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();			
			StringBuilder sql = new StringBuilder();
			sql.append(
					"INSERT INTO bg_rule_calendar (RULE_ID,CALENDAR_NAME) ");
			sql.append("VALUES (?, ?)");
			Log.debug(getClass(), sql);
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, ruleId);
			stmt.setString(2, calendarName);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}

	/**
	 * Updates every column by id, then replaces the rule's calendar links. Each step uses its own
	 * connection, so a failure after the update leaves the old or partial calendar links in place.
	 */
	void updateRule(Rule rule) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("UPDATE bg_bam_rules SET ");			
			query.append(" sla_alert_interval=?");
			query.append(", sla_warn_interval=?");
			query.append(", name=?");
			query.append(", email=?");
			query.append(", email_warn=?");
			query.append(", monitor_account=?");
			query.append(", monitor_wf_group=?");
			query.append(", monitor_workflow=?");
			query.append(", notify_account=?");
			query.append(", notify_wf_group=?");
			query.append(", notify_workflow=?");
			query.append(", as2_id=?");
			query.append(", rule_type=?");
			query.append(", description=?");
			query.append(", rule_status=?");
			query.append(", icon=?");
			query.append(", autoresolve=?");
			query.append(", rule_pdc=?");
			query.append(", rule_pdc_warn=?");
			// The date is formatted here, but it is bound only after all earlier placeholders. The
			// order of the setX calls below must match the order of the appended columns.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String actvtnTmStr;
			try {
				actvtnTmStr = formatter.format(new Date(rule.getActivationTime().getTime()));
			} catch (Exception ex) {
				actvtnTmStr = "0000-00-00 00:00:00";
				Log.debug(getClass(), " Error getting rule ActivationTime" ,ex);
			}
			query.append(", activation_timestamp=?");
			query.append(", subject=?");
			query.append(", cron_expr=?");
			query.append(", recurrence_flag=?");
			query.append(" WHERE id=?");
			Log.debug(getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			int i = 1;
			stmt.setInt(i++, rule.getInterval());
			stmt.setInt(i++, rule.getWarn_interval());
			stmt.setString(i++, rule.getName());
			stmt.setString(i++, rule.getEmail());
			stmt.setString(i++, rule.getEmailwarn());
			stmt.setString(i++, rule.getMonitor_account());
			stmt.setString(i++, rule.getMonitor_wf_group());
			stmt.setString(i++, rule.getMonitor_workflow());
			stmt.setString(i++, rule.getNotify_account());
			stmt.setString(i++, rule.getNotify_wf_group());
			stmt.setString(i++, rule.getNotify_workflow());
			stmt.setString(i++, rule.getAs2_id());
			stmt.setString(i++, rule.getRule_type());
			stmt.setString(i++, rule.getDescription());
			stmt.setString(i++, rule.getStatus());
			stmt.setString(i++, rule.getIcon());
			stmt.setInt(i++, rule.isAutoResolve() ? 1 : 0);
			stmt.setString(i++, rule.getRule_pdc());
			stmt.setString(i++, rule.getRule_pdc_warn());
			stmt.setString(i++, actvtnTmStr);
			stmt.setString(i++, rule.getSubject());
			stmt.setString(i++, rule.getCronExpr());
			stmt.setInt(i++, rule.isRecurrence() ? 1 : 0);
			// The id is bound last because it fills the WHERE placeholder.
			stmt.setInt(i++, rule.getId());
			stmt.executeUpdate();
			//Delete existing calendars for rule and create new if assigned
			deleteCalendarsForRule(rule.getId());
			assignCalsForRule(rule.getCalendarNames(), rule.getId());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}

	void deleteCalendarsForRule(int ruleId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("DELETE from bg_rule_calendar WHERE RULE_ID=?");
			Log.debug(getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			stmt.setInt(1, ruleId);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}

	/**
	 * Only the rule row is removed. Its rows in bg_rule_calendar are not touched here.
	 */
	void deleteRule(Rule rule) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("DELETE from bg_bam_rules WHERE id=?");
			Log.debug(getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			stmt.setInt(1, rule.getId());
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}

	/**
	 * Returns max(rule_group_id) + 1. An aggregate always returns one row, so on an empty table
	 * getInt reads NULL as 0 and the result is 1. The else branch never runs. Two concurrent
	 * callers can receive the same id.
	 */
	int getNextGroupID() throws Exception {
		String sql = "SELECT max(rule_group_id) as max_id FROM bg_bam_rules";
		int grpId=0;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			conn = DBPool.getConnection();
			stmt = conn.prepareStatement(sql);
			result = stmt.executeQuery();
			if (result.next()) {
				grpId = result.getInt("max_id");
			} else {
				grpId=1;
			}
		} finally {
			closeDBObjects(result, stmt, null);
			closeConnection(conn, false);
		}
		return grpId+1; //just increment old one by 1
	}
	
	public void resolveBamEvent(EventHistory eventHist) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("UPDATE bg_bam_event_history SET ");			
			query.append(" STATUS=?");
			query.append(", RESOLUTION_NOTES=?");
			query.append(", RESOLVED_BY=?");		
			// The resolution time is taken from the application clock, not the database clock.
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dtStr = formatter.format(date);
			query.append(", RESOLVED_TIMESTAMP=?");	
			query.append(" WHERE id=?");
			Log.debug(getClass(), query);
			
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, eventHist.getStatus());
			stmt.setString(2, eventHist.getResolution_notes());
			stmt.setString(3, eventHist.getResolved_by());
			stmt.setString(4, dtStr);
			// The id is bound as a string, and the database is left to convert it for the
			// comparison.
			stmt.setString(5, String.valueOf(eventHist.getId()));
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}
	/**
	 * Copies the rule into a history row. original_status and status both start as the rule's
	 * status. A null tp is stored as an empty string.
	 */
	public void saveBamEvent(Rule rule,String tp) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			if (tp == null) {
				tp = "";
			}
			StringBuilder sql = new StringBuilder();
			sql.append(
					"INSERT INTO bg_bam_event_history (rule_id,rule_group_id,trading_partner,original_status,status,action,rule_description,rule_email,rule_icon,rule_name,rule_sla_alert_interval,rule_sla_warn_interval,rule_type,rule_monitor_account,rule_monitor_wf_group,rule_monitor_workflow,as2_id,subject,resolved_by,resolution_notes,event_transactions,rule_pdc,details,cron_expr) ");
			sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			Log.debug(getClass(), sql);
			stmt = conn.prepareStatement(sql.toString());
			int i = 1;
			stmt.setInt(i++, rule.getId());
			stmt.setInt(i++, rule.getGroup_id());
			stmt.setString(i++, tp);
			stmt.setString(i++, rule.getStatus());
			stmt.setString(i++, rule.getStatus());
			stmt.setString(i++, "");
			stmt.setString(i++, rule.getDescription());
			// The email and pdc columns take the alert values only when the status is "ALERT" in
			// any case. For any other status they take the warn values.
			if("ALERT".equalsIgnoreCase(rule.getStatus())) {
				stmt.setString(i++, rule.getEmail());
			} else {
				stmt.setString(i++, rule.getEmailwarn());
			}
			stmt.setString(i++, rule.getIcon());
			stmt.setString(i++, rule.getName());
			stmt.setInt(i++, rule.getInterval());
			stmt.setInt(i++, rule.getWarn_interval());
			stmt.setString(i++, rule.getRule_type());
			stmt.setString(i++, rule.getMonitor_account());
			stmt.setString(i++, rule.getMonitor_wf_group());
			stmt.setString(i++, rule.getMonitor_workflow());
			stmt.setString(i++, rule.getAs2_id());
			stmt.setString(i++, rule.getEmailSubject());
			stmt.setString(i++, "");
			stmt.setString(i++, "");
			stmt.setString(i++, rule.getTransactionLinks());
			if("ALERT".equalsIgnoreCase(rule.getStatus())) {
				stmt.setString(i++, rule.getRule_pdc());
			} else {
				stmt.setString(i++, rule.getRule_pdc_warn());
			}
			stmt.setString(i++, rule.getDetails());
			stmt.setString(i++, rule.getCronExpr());
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}
}
