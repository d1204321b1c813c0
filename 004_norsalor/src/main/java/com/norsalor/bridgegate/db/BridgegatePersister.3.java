package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionStats;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.util.Timer;
import com.norsalor.util.log.Log;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class BridgegatePersister extends DBUtils {
	private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd");

	/**
	 * For these transaction IDs, returns the count and the transactions.
	 * @param ids - array of transaction IDs
	 * @param doFetchAll - whether to include workflow details
	 * @return - a List of two Objects: Integer (count of results) and the
	 *        list of transactions.
	 * @throws Exception
	 */
	public List<Object> getTransactionsByIdList(String[] ids,
			boolean doFetchAll) throws Exception {
		Log.debug(getClass(), " getTransactionByIdRange() started.");
		Timer timer = new Timer();
		timer.start();

		List<Object> transactionsInfo = new ArrayList<Object>();

		// The count query and the row query use the same IN clause, so both need the ids bound in
		// the same order.
		StringBuilder queryCheckCount = new StringBuilder("SELECT ").append(
				"count(*) as COUNT ");
		queryCheckCount.append(" FROM bg_transaction WHERE ").append(
				generateInPlaceholders("TRANS_ID", ids));

		StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");

		queryCheck.append("  FROM bg_transaction WHERE ").append(
				generateInPlaceholders("TRANS_ID", ids));

		Connection conn = DBPool.getConnection();
		try {
			int count = 0;
			Log.debug(getClass(), queryCheckCount);
			PreparedStatement stmt = null;
			ResultSet result = null;
			try {
				stmt = conn.prepareStatement(queryCheckCount.toString());
				bindValues(stmt, ids);

				result = stmt.executeQuery();
				// A count(*) without GROUP BY always returns exactly one row, so next() is not
				// checked here.
				result.next();
				count = result.getInt("COUNT");
			} finally {
				closeDBObjects(result, stmt, null);
			}
			// Element 0 of the result is the Integer count; element 1 is the transaction list.
			transactionsInfo.add(Integer.valueOf(count));

			Log.debug(getClass(), queryCheck);
			PreparedStatement stmt1 = null;
			ResultSet result1 = null;
			try {
				stmt1 = conn.prepareStatement(queryCheck.toString());
				bindValues(stmt1, ids);
				result1 = stmt1.executeQuery();

				transactionsInfo.add(fillInTransactions(result1, doFetchAll));
			} finally {
				closeDBObjects(result1, stmt1, conn);
			}
		} finally {
			closeDBObjects(null, null, conn);
		}

		timer.stop();
		Log.debug(getClass(),
				" getTransactionByIdRange() Query Execution Time: "
						+ timer.getTime() + " seconds.");
		return transactionsInfo;
	}

	/**
	 * Fetches a page of transactions filtered by account(s), workflow group
	 * and host, newest first.
	 * 
	 * @param account
	 * @param wfGroup
	 * @param offset
	 * @param numRecords
	 * @param accnts
	 * @param conn - connection to use; a new one is taken if null
	 * @param includeRules
	 * @param selectedHost
	 * @throws Exception
	 */
	ArrayList<Transaction> getTransactionByWfGroup(String account,
			String wfGroup, int offset, int numRecords, String[] accnts,
			Connection conn, boolean includeRules, String selectedHost)
			throws Exception {
		Log.debug(getClass(), " getTransactionByWfGroup() started.");
		Timer timer = new Timer();
		timer.start();
		ArrayList<Transaction> retList = new ArrayList<Transaction>();
		AdminPersister db = AdminPersister.getInstance();
		Account acc;
		StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");

		queryCheck.append(" FROM bg_transaction");
		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			// The single-account filter takes precedence over accnts. Any value other than empty
			// or "ALL" is looked up by name.
			acc = db.getAccountByName(account);
			queryCheck.append(" WHERE ACCOUNT_ID = ")
					.append(quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			// Names that resolve to no account, or to an account without an id, are left out of
			// the IN list.
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement("ACCOUNT_ID", array);
			queryCheck.append(" WHERE ").append(queryString);
		} else {
			// With neither a single account nor a list, every transaction that has an account
			// matches.
			queryCheck.append(" WHERE ACCOUNT_ID IS NOT NULL");
		}
		boolean byHost = !(selectedHost == null || selectedHost.length() == 0
				|| selectedHost.toUpperCase().equalsIgnoreCase("ALL"));
		if (byHost) {
			// HOSTNAME is the only bound parameter in this query, hence index 1 below. Account ids
			// and the group id are written into the SQL text.
			queryCheck.append(" AND HOSTNAME = ?");
		}

		if (wfGroup != null && wfGroup.length() > 0) {
			queryCheck.append(" AND WORKFLOW_GROUP_XREF = ").append(
					BridgeGateController.getWFGroupIdByName(account, wfGroup));
		} else {
			queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
		}
		// TRANS_ID breaks ties between equal START_TIMEs, so the order is stable and pages from
		// LIMIT do not overlap or skip rows.
		queryCheck.append(" ORDER BY START_TIME DESC, TRANS_ID DESC ");
		// numRecords 0 means no LIMIT (all rows). Otherwise "LIMIT offset,count": offset 20 with
		// 10 records returns rows 21 to 30.
		if (numRecords != 0) {
			queryCheck.append(" LIMIT ").append(offset).append(",")
					.append(numRecords);
		}
		// A caller may pass its own connection; either way it is closed in the finally below.
		if (conn == null) {
			conn = DBPool.getConnection();
		}
		PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());
		ResultSet result = null;
		try {
			Log.debug(getClass(), queryCheck);
			if (byHost) {
				stmt.setString(1, selectedHost);
			}
			result = stmt.executeQuery();

			retList = fillInTransactions(result, includeRules);
		} finally {
			closeDBObjects(result, stmt, conn);

		}
		timer.stop();
		Log.debug(getClass(),
				" getTransactionByWfGroup() Query Execution Time: "
						+ timer.getTime() + " seconds.");
		return retList;
	}

	/**
	 * Returns the total count of matching transactions together with one page
	 * of them.
	 * 
	 * @param account
	 * @param wfGroup
	 * @param offset
	 * @param numRecords
	 * @param accnts
	 * @return a List of two Objects: Integer (count of results) and the list
	 *         of transactions
	 * @throws Exception
	 */
	public List<Object> getTransactionsInfo(String account, String wfGroup,
			int offset, int numRecords, String[] accnts, boolean includeRules,
			String selectedHost) throws Exception {
		Log.debug(getClass(), " getTransactionsInfo() -for group search- started.");
		Timer timer = new Timer();
		timer.start();
		List<Object> transactionsInfo = new ArrayList<Object>();
		AdminPersister db = AdminPersister.getInstance();

		Account acc;
		StringBuffer queryCheck = new StringBuffer();
		queryCheck.append("SELECT ");
		queryCheck.append("count(*) as COUNT ");
		queryCheck.append(" FROM bg_transaction");

		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			acc = db.getAccountByName(account);
			queryCheck.append(" WHERE ACCOUNT_ID = ")
					.append(quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement("ACCOUNT_ID", array);
			queryCheck.append(" WHERE ").append(queryString);
		} else {
			queryCheck.append(" WHERE ACCOUNT_ID IS NOT NULL");
		}

		if (wfGroup != null && wfGroup.length() > 0) {
			queryCheck.append(" AND WORKFLOW_GROUP_XREF = ").append(
					BridgeGateController.getWFGroupIdByName(account, wfGroup));
		} else {
			queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
		}
		boolean byHost = !(selectedHost == null || selectedHost.length() == 0
				|| selectedHost.toUpperCase().equalsIgnoreCase("ALL"));
		if (byHost) {
			// HOSTNAME is again the only placeholder here, so it is bound at index 1.
			queryCheck.append(" AND HOSTNAME = ?");
		}
		Connection conn = DBPool.getConnection();
		PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());
		ResultSet result = null;
		try {
			Log.debug(getClass(), queryCheck);
			if (byHost) {
				stmt.setString(1, selectedHost);
			}
			result = stmt.executeQuery();
			result.next();
			int count = result.getInt("COUNT");
			transactionsInfo.add(Integer.valueOf(count));
			// This reuses the same connection for the page query; getTransactionByWfGroup closes
			// it when done.
			transactionsInfo.add(getTransactionByWfGroup(account, wfGroup,
					offset, numRecords, accnts, conn, includeRules,
					selectedHost));
		} finally {
			closeDBObjects(result, stmt, conn);
		}
		timer.stop();
		Log.debug(getClass(),
				" getTransactionsInfo() -for group search- Query Execution Time: "
						+ timer.getTime() + " seconds.");
		return transactionsInfo;
	}

	/**
	 * Compiles statistics (transaction count, total and max transaction time,
	 * inbound and outbound sizes) for the given account, workflow group and
	 * workflow name within the date range.
	 * 
	 * @param account
	 * @param wfGroup
	 * @param wfName
	 * @param sDate 
	 * @param eDate 
	 * @return
	 * @throws Exception
	 */
	public TransactionStats getTransactionsStatsBy(String account,
			String wfGroup, String wfName, Date sDate, Date eDate) throws Exception {
		return getTransactionsStatsBy(account, null, wfGroup, wfName, sDate, eDate);
	}

	/**
	 * Runs four aggregate queries (count, time, inbound size, outbound size) over the same
	 * account, group, name and date filters, and packs the results into one TransactionStats.
	 */
	public TransactionStats getTransactionsStatsBy(String account,
			String[] accnts, String wfGroup, String wfName, Date sDate, Date eDate) throws Exception {
		Log.debug(getClass(), " getTransactionsStatsBy() started.");

		String accountString = null;
		TransactionStats stats = new TransactionStats(wfGroup);

		AdminPersister db = AdminPersister.getInstance();
		Account acc = null;
		long tm = System.currentTimeMillis();
		Timer timer = new Timer();
		timer.start();

		// Get the count of TRANSACTIONS for the given wf group
		StringBuilder cntQuery = new StringBuilder();
		cntQuery.append("SELECT ").append("count(*) as cnt FROM bg_transaction");

		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			acc = db.getAccountByName(account);
			cntQuery.append(" WHERE ACCOUNT_ID = ")
					.append(quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement("ACCOUNT_ID", array);
			cntQuery.append(" WHERE ").append(queryString);
		} else {
			cntQuery.append(" WHERE ACCOUNT_ID IS NOT NULL");
		}

		if (wfGroup != null && !wfGroup.equals("ALL")
				&& !wfGroup.equals("- All Workflow Groups -")
				&& !wfGroup.equals("")) {
			cntQuery.append(" and WORKFLOW_GROUP_XREF = ").append(
					BridgeGateController.getWFGroupIdByName(account, wfGroup));
		} else {
			cntQuery.append(" and WORKFLOW_GROUP_XREF IS NOT NULL ");
		}

		// An empty or "ALL" wfName adds no workflow name filter to this query.
		if (wfName != null && (wfName.equals("ALL") || wfName.equals(""))) {
			// do nothing
		} else {
			cntQuery.append(" AND WORKFLOW_NAME_XREF= ").append(
					WorkFlowPersister.getWFIdByName(account, wfGroup, wfName));
		}

		// Unqualified columns are fine here because only bg_transaction is queried.
		cntQuery = getStartAndEndDateForQuery(cntQuery, sDate, eDate, true);

		// Get the total and max trans time for all transactions
		StringBuilder timeQuery = new StringBuilder();
		timeQuery.append("SELECT ")
				.append("sum(TRANS_TIME) AS total_trans_time, ");
		timeQuery
				.append("max(TRANS_TIME) as max_trans_time FROM bg_transaction WHERE ");

		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			acc = db.getAccountByName(account);
			timeQuery.append(" bg_transaction.ACCOUNT_ID = ").append(
					quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement(
					"bg_transaction.ACCOUNT_ID", array);
			timeQuery.append(queryString);
		} else {
			timeQuery.append(" bg_transaction.ACCOUNT_ID IS NOT NULL");
		}

		if (wfGroup != null && !wfGroup.equals("ALL")
				&& !wfGroup.equals("- All Workflow Groups -")
				&& !wfGroup.equals("")) {
			timeQuery
					.append(" AND bg_transaction.WORKFLOW_GROUP_XREF = ")
					.append(BridgeGateController.getWFGroupIdByName(account,
							wfGroup));
		} else {
			timeQuery
					.append(" AND bg_transaction.WORKFLOW_GROUP_XREF IS NOT NULL ");
		}

		// The condition runs "ALL".equals first, so a null wfName is never dereferenced.
		if (!"ALL".equals(wfName) && wfName != null && !wfName.equals("")) {
			timeQuery.append(" AND NAME_XREF= ").append(
					WorkFlowPersister.getWFIdByName(account, wfGroup, wfName));
		}
		// The table name is passed because the size queries below join two tables; this keeps
		// START_TIME and DAY_OF_MONTH qualified the same way in every query.
		timeQuery = getStartAndEndDateForQuery(timeQuery, sDate, eDate, true,
				"bg_transaction");

		// Get the total size of all messages for triggered "GET_DATA" workflow
		// items
		// for the given wf groups,
		// These are the inbound messages for a given workflow group
		StringBuilder inSizeQuery = new StringBuilder();
		inSizeQuery.append("SELECT ")
				.append("sum(RECORD_SIZE) AS in_size FROM bg_workflow_item,bg_transaction WHERE ");

		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			acc = db.getAccountByName(account);
			inSizeQuery.append(" bg_transaction.ACCOUNT_ID = ").append(
					quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement(
					"bg_transaction.ACCOUNT_ID", array);
			inSizeQuery.append(queryString);
		} else {
			inSizeQuery.append(" bg_transaction.ACCOUNT_ID IS NOT NULL");
		}

		// This join keeps only workflow items that belong to the filtered transactions.
		inSizeQuery
				.append(" AND bg_transaction.trans_id = bg_workflow_item.trans_id");

		if (!"ALL".equals(wfGroup) && !"- All Workflow Groups -".equals(wfGroup)
				&& wfGroup != null && !wfGroup.equals("")) {
			inSizeQuery
					.append(" AND bg_transaction.WORKFLOW_GROUP_XREF = ")
					.append(BridgeGateController.getWFGroupIdByName(account,
							wfGroup));
		} else {
			inSizeQuery
					.append(" and bg_transaction.WORKFLOW_GROUP_XREF IS NOT NULL ");
		}

		// The item type restricts the sum to GET_DATA items, which are counted as inbound size.
		inSizeQuery.append(" AND WF_ITEM_TYPE_XREF = "
				+ ManagedValueFactory.intVal(BridgeGateController
						.getXRefWFItemType("GET_DATA")));
		if (!"ALL".equals(wfName) && wfName != null && !wfName.equals("")) {
			inSizeQuery
					.append(" AND NAME_XREF= ").append(
							WorkFlowPersister.getWFIdByName(account, wfGroup,
									wfName));
		}
		inSizeQuery = getStartAndEndDateForQuery(inSizeQuery, sDate, eDate,
				true, "bg_transaction");

		// Get the total size of all messages for triggered "SEND_DATA" workflow
		// items
		// for the given wf group,
		// This is the outbound messages for a given workflow group
		StringBuilder outSizeQuery = new StringBuilder();
		outSizeQuery.append("SELECT ")
				.append("sum(RECORD_SIZE) AS out_size FROM bg_workflow_item,bg_transaction WHERE ");

		if (account != null && account.length() > 0
				&& !account.equalsIgnoreCase("ALL")) {
			acc = db.getAccountByName(account);
			outSizeQuery.append(" bg_transaction.ACCOUNT_ID = ").append(
					quote(acc.getAccountId()));
		} else if (accnts != null) {
			List<String> list = new ArrayList<String>();
			Account accountEntry = null;
			for (String accnt : accnts) {
				accountEntry = db.getAccountByName(accnt);
				if (accountEntry != null && accountEntry.getAccountId() != null
						&& !accountEntry.getAccountId().isEmpty())
					list.add(accountEntry.getAccountId());
			}
			String[] array = new String[list.size()];
			array = list.toArray(array);
			String queryString = generateInStatement(
					"bg_transaction.ACCOUNT_ID", array);
			outSizeQuery.append(queryString);
		} else {
			outSizeQuery.append(" bg_transaction.ACCOUNT_ID IS NOT NULL");
		}
		outSizeQuery
				.append(" AND bg_transaction.trans_id = bg_workflow_item.trans_id");

		if (!"ALL".equals(wfGroup) && !"- All Workflow Groups -".equals(wfGroup)
				&& wfGroup != null && !wfGroup.equals("")) {
			outSizeQuery
					.append(" AND bg_transaction.WORKFLOW_GROUP_XREF = ")
					.append(BridgeGateController.getWFGroupIdByName(account,
							wfGroup));
		} else {
			outSizeQuery
					.append(" and bg_transaction.WORKFLOW_GROUP_XREF IS NOT NULL ");
		}

		// The item type restricts the sum to send items, which are counted as outbound size.
		outSizeQuery.append(" AND WF_ITEM_TYPE_XREF = "
				+ ManagedValueFactory.intVal(BridgeGateController
						.getXRefWFItemType("IWorkflowItem.SEND_DATA")));
		if (!"ALL".equals(wfName) && wfName != null && !wfName.equals("")) {
			outSizeQuery
					.append(" AND NAME_XREF= ").append(
							WorkFlowPersister.getWFIdByName(account, wfGroup,
									wfName));
		}
		outSizeQuery = getStartAndEndDateForQuery(outSizeQuery, sDate, eDate,
				true, "bg_transaction");

		Connection conn = DBPool.getConnection();
		try {
			long cnt = 0;
			long totalTime = 0;
			long maxTime = 0;
			long inSize = 0;
			long outSize = 0;

			// run the cnt query
			Log.debug(getClass(), cntQuery);
			PreparedStatement stmt = null;
			ResultSet cntResult = null;
			try {
				stmt = conn.prepareStatement(cntQuery.toString());
				cntResult = stmt.executeQuery();
				// If no row comes back, the value stays 0. A NULL sum or max, from no matching
				// rows, is read by getLong as 0 under JDBC.
				if (cntResult.next()) {
					cnt = cntResult.getLong("cnt");
				}
			} finally {
				closeDBObjects(cntResult, stmt, null);
			}

			// run the time query
			Log.debug(getClass(), timeQuery);
			ResultSet timeResult = null;
			try {
				stmt = conn.prepareStatement(timeQuery.toString());
				timeResult = stmt.executeQuery();
				if (timeResult.next()) {
					totalTime = timeResult.getLong("total_trans_time");
					maxTime = timeResult.getLong("max_trans_time");
				}
			} finally {
				closeDBObjects(timeResult, stmt, null);
			}

			// run the inbound file size query
			Log.debug(getClass(), inSizeQuery);
			ResultSet inResult = null;
			try {
				stmt = conn.prepareStatement(inSizeQuery.toString());
				inResult = stmt.executeQuery();
				if (inResult.next()) {
					inSize = inResult.getLong("in_size");
				}
			} finally {
				closeDBObjects(inResult, stmt, null);
			}

			// run the outbound file size query
			Log.debug(getClass(), outSizeQuery);
			ResultSet outResult = null;
			try {
				stmt = conn.prepareStatement(outSizeQuery.toString());
				outResult = stmt.executeQuery();
				if (outResult.next()) {
					outSize = outResult.getLong("out_size");
				}
			} finally {
				closeDBObjects(outResult, stmt, null);
			}

			// The two 0L arguments are values this method does not compute.
			stats.setTransStatusInfo(cnt, 0L, totalTime, 0L, maxTime, inSize,
					outSize);

			timer.stop();
			Log.debug(getClass(), ".................. Stats Query Execution Time: "
					+ timer.getTime() + " seconds.");
		} finally {
			closeDBObjects(null, null, conn);
		}

		// This duration also covers building the queries and the account lookups, not just the
		// database time measured by the timer.
		Log.debug(getClass(), "The getTransactionsStatsBy for " + wfGroup
				+ " took " + (System.currentTimeMillis() - tm));
		return stats;
	}

	/**
	 * Builds "column IN (?,?,...)" with one placeholder per value. For example, three ids give
	 * "TRANS_ID IN (?,?,?)". A null or empty array falls back to generateInStatement. bindValues
	 * must then bind the same array in the same order.
	 */
	private String generateInPlaceholders(String column, String[] values) {
		if (values == null || values.length == 0)
			return generateInStatement(column, values);
		StringBuilder sb = new StringBuilder(column).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(")").toString();
	}

	/**
	 * Binds values to parameters 1..n in array order, matching the placeholders from
	 * generateInPlaceholders. A null array binds nothing.
	 */
	private void bindValues(PreparedStatement stmt, String[] values)
			throws SQLException {
		if (values == null)
			return;
		for (int i = 0; i < values.length; i++) {
			stmt.setString(i + 1, values[i]);
		}
	}

	/**
	 * Passes no table name, so START_TIME and DAY_OF_MONTH stay unqualified; only for queries over
	 * the single bg_transaction table.
	 */
	private StringBuilder getStartAndEndDateForQuery(StringBuilder query, Date sDate, Date eDate, boolean dateOnly){
		return this.getStartAndEndDateForQuery(query, sDate, eDate, dateOnly, null);
	}
	
	/**
	 * Appends the start/end bounds and a DAY_OF_MONTH filter to the query and returns it. A null
	 * query starts a new builder with " AND ". A null date adds no bound for that side. When
	 * tableName is non-empty, the columns are prefixed with "tableName." so they resolve in joined
	 * queries.
	 */
	private StringBuilder getStartAndEndDateForQuery(StringBuilder query, Date sDate, Date eDate, boolean dateOnly, String tableName) {
		if (query == null)
			query = new StringBuilder(" AND ");
		// add the actual date constraints
		query = addDate(
				query,
				sDate,
				dateOnly,
				" AND " + (tableName != null && !tableName.isEmpty() ? tableName + "." : "") + "START_TIME >= ",
				" 00:00:00 ");
		// The end bound is strict ("<"). With dateOnly it is compared against the end date at "
		// 23:59:59".
		query = addDate(
				query,
				eDate,
				dateOnly,
				" AND " + (tableName != null && !tableName.isEmpty() ? tableName + "." : "") + "START_TIME < ",
				" 23:59:59 ");

		// constrain to the days of month covered by the sDate/eDate range
		this.addDaysInMonth(query, sDate, eDate, tableName);

		return query;
	}
	
	/**
	 * Adds "DAY_OF_MONTH IN (...)" listing the day number of every calendar day from sDate to
	 * eDate, both included. For example, a range from the 30th of a 31-day month to the 2nd of the
	 * next gives IN ( 30,31,1,2 ). If either date is null, nothing is added.
	 */
	private void addDaysInMonth(StringBuilder query, Date sDate, Date eDate, String tableName) {
		List<Integer> days = new ArrayList<Integer>();
		if (sDate != null && eDate != null) {
			LocalDate start = new LocalDate(sDate);
			LocalDate end = new LocalDate(eDate);
			// If eDate is before sDate, this is negative and the loop below never runs, so no day
			// filter is added. A range longer than a month repeats day numbers in the list.
			int totalDays = Days.daysBetween(start, end).getDays();

			// "<=" makes the end day part of the list; a same-day range yields one entry.
			for (int i = 0; i <= totalDays; i++) {
				LocalDate d = start.plusDays(i);
				days.add(d.getDayOfMonth());
			}
		}
		if (days.size() > 0) {
			query.append(" AND " + (tableName != null && !tableName.isEmpty() ? tableName + "." : "") + "DAY_OF_MONTH IN ( ");
			query.append(StringUtils.join(days, ","));
			query.append(" )");
			query.append(" ");
		}
	}

	/**
	 * Appends startPart followed by the quoted formatted date, but only when date is non-null.
	 * With dateOnly the value is "yyyy-MM-dd" plus endPart. Otherwise it is "yyyy-MM-dd HH:mm" and
	 * endPart is dropped.
	 */
	private StringBuilder addDate(StringBuilder query, Date date,
			boolean dateOnly, String startPart, String endPart) {
		SimpleDateFormat formatter;
		if (dateOnly)
			formatter = dateFormatter;
		else {
			formatter = dateTimeFormatter;
			endPart = "";
		}
		
		if (date != null) {
			query.append(startPart);
			query.append(quote(formatter.format(date) + endPart));
		}
		return query;
	}
}
