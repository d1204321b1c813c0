/*
 * Holds one JDBC connection per adapter instance, opened lazily by connection() and reopened when
 * DBPool reports it invalid, and shared by the read, the write and the later commit, rollback and
 * close. A write turns auto-commit off for a single transaction, so its statements stay pending
 * until finalizeAction commits or rolls back according to the errors list handed to the DbWriter,
 * then closes and drops the connection. Reads and writes publish their counts as workflow item
 * variables when a session and an item are set.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataCollector;
import com.norsalor.bridgegate.DataCollectorProtector;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.util.log.Log;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DATABASE adapter, on the connection its attributes describe (DBPool). Inbound it runs the
 * QUERY_STRING and gives the rows as delimited text (DELIMITER, a comma by default) under a line
 * of column names; a session variable that stands as a whole quoted literal ('%NAME%') is bound
 * as a parameter, any other is expanded into the text. Outbound the data is SQL statements,
 * separated by DELIMITER, that a DbWriter runs; with TRANSACTION_TYPE SINGLE or SINGLE_NO_ERR
 * they commit together when the workflow finalizes.
 */
public class DBAdapter extends AdapterBase implements IAdapter
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized adapter starts without a connection, and connection() opens one
	 * on next use.
	 */
	private transient Connection connection;
	/**
	 * Passed to every DbWriter this adapter creates; finalizeAction commits only while it is
	 * empty, and clone gives each copy its own list.
	 */
	private List errors = new ArrayList();
	/**
	 * Group 1 is the %NAME% between single quotes, and the lookarounds skip a quote doubled on
	 * either side; for example WHERE ID = '%ORDER%' matches, and the quotes and the name together
	 * become one ? placeholder.
	 */
	private static final Pattern QUOTED_VAR = Pattern.compile("(?<!')'(%[^%\\s']+%)'(?!')");

	public String getAdapterType() { return "DATABASE"; }

	private Connection connection() throws Exception
	{
		// A cached connection is reused until it is invalid; createInstance runs before each new
		// connection is taken from the pool.
		if (connection == null || !DBPool.isConnectionValid(connection))
		{
			DBPool.createInstance();
			connection = DBPool.getConnection(attributeMap);
		}
		return connection;
	}

	private boolean singleTransaction()
	{
		// A missing attribute becomes the text "null", which counts as auto-commit.
		String t = String.valueOf(attributeMap.get("TRANSACTION_TYPE"));
		return "SINGLE".equals(t) || "SINGLE_NO_ERR".equals(t);
	}

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		Object q = attributeMap.get("QUERY_STRING");
		// A blank query reads nothing: the result is null, RECORD_COUNT is not set and hasMoreData
		// is left as it was.
		if (q == null || String.valueOf(q).trim().isEmpty())
			return null;
		String delim = attributeMap.get("DELIMITER") == null ? "," : String.valueOf(attributeMap.get("DELIMITER"));
		StringBuffer sb = new StringBuffer();
		int rows = 0;
		List<String> values = new ArrayList<String>();
		StringBuffer sql = new StringBuffer();
		Matcher m = QUOTED_VAR.matcher(String.valueOf(q));
		// Quoted variables are pulled out before the text expansion at the prepare call, so their
		// values reach the driver as bound strings; for example A='%X%' AND B=%Y% becomes A=? AND
		// B= followed by Y's value, with X's value bound to the placeholder.
		while (m.find())
		{
			values.add(expandWithSessionVars(wfItemId, m.group(1), "QUERY_STRING"));
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql);
		try (PreparedStatement st = connection().prepareStatement(expandWithSessionVars(wfItemId, sql.toString(), "QUERY_STRING"));
				ResultSet rs = bind(st, values).executeQuery())
		{
			ResultSetMetaData md = rs.getMetaData();
			// The label line is built even when no row follows, but the method then returns null.
			for (int i = 1; i <= md.getColumnCount(); i++)
				sb.append(i > 1 ? delim : "").append(md.getColumnLabel(i));
			sb.append('\n');
			while (rs.next())
			{
				rows++;
				for (int i = 1; i <= md.getColumnCount(); i++)
					sb.append(i > 1 ? delim : "").append(rs.getObject(i) == null ? "" : rs.getString(i));
				sb.append('\n');
			}
		}
		// One call returns the whole result, so no further read is asked for.
		hasMoreData = false;
		if (wfSession != null && wfItem != null)
			wfSession.addWfItemVar(wfItem.getId(), "RECORD_COUNT", String.valueOf(rows));
		return rows == 0 ? null : new DataStream(sb);
	}

	private static PreparedStatement bind(PreparedStatement st, List<String> values) throws Exception
	{
		for (int i = 0; i < values.size(); i++)
			st.setString(i + 1, values.get(i));
		return st;
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		boolean one = singleTransaction();
		Connection c = connection();
		// With auto-commit off, every statement waits for finalizeAction; with it on, each commits
		// as it runs.
		c.setAutoCommit(!one);
		DataCollector dc = new DataCollector(new ByteArrayInputStream(ds.getAsByteArray()), "UTF-8", null);
		// The writer gets a copy of the attributes; the flag after the transaction flag is true
		// only for SINGLE_NO_ERR.
		DbWriter w = new DbWriter(errors, new HashMap(attributeMap), new DataCollectorProtector(dc), one,
				"SINGLE_NO_ERR".equals(attributeMap.get("TRANSACTION_TYPE")), c);
		w.execute();
		if (wfSession != null && wfItem != null)
		{
			wfSession.addWfItemVar(wfItem.getId(), "INSERT_COUNT", String.valueOf(w.getInsertCount()));
			wfSession.addWfItemVar(wfItem.getId(), "UPDATE_COUNT", String.valueOf(w.getUpdateCount()));
			wfSession.addWfItemVar(wfItem.getId(), "DELETE_COUNT", String.valueOf(w.getDeleteCount()));
			for (Object e : w.getErrorList())
				wfItem.appendErrorMessage(String.valueOf(e));
		}
		// The result depends only on this writer's error list, not on errors from earlier writes.
		return w.getErrorList().isEmpty();
	}

	public List getErrors() { return errors; }

	public boolean commit()
	{
		try
		{
			// Does nothing and reports true when there is no connection or auto-commit is on; a
			// driver failure is logged and gives false.
			if (connection != null && !connection.getAutoCommit())
				connection.commit();
			return true;
		}
		catch (Exception e)
		{
			Log.debug(getClass(), "commit() " + e.getMessage());
			return false;
		}
	}

	public boolean rollback()
	{
		try
		{
			if (connection != null && !connection.getAutoCommit())
				connection.rollback();
			return true;
		}
		catch (Exception e)
		{
			Log.debug(getClass(), "rollback() " + e.getMessage());
			return false;
		}
	}

	/** commits a single-transaction write unless it had errors, then gives the connection back */
	public boolean finalizeAction()
	{
		boolean ok = errors.isEmpty() ? commit() : rollback();
		try
		{
			// A failing close is only logged; the connection is dropped either way, so the next
			// use opens a new one.
			if (connection != null)
				connection.close();
		}
		catch (Exception e)
		{
			Log.debug(getClass(), "finalizeAction() " + e.getMessage());
		}
		connection = null;
		return ok;
	}

	@Override
	public boolean isTransactional() { return singleTransaction(); }

	@Override
	public Object clone()
	{
		// The copy gets a new errors list and no connection, so it opens its own connection and
		// does not share the original's outcome.
		DBAdapter a = (DBAdapter) super.clone();
		a.errors = new ArrayList();
		a.connection = null;
		return a;
	}

	/**
	 * No default or localized session variables; every name maps to itself.
	 */
	public HashMap getDefaultSessionVarValues() { return new HashMap(); }
	public ArrayList getInboundLocalizedSessionVars() { return new ArrayList(); }
	public ArrayList getOutboundLocalizedSessionVars() { return new ArrayList(); }
	public String getInboundCoreSessionVar(String n) { return n; }
	public String getOutboundCoreSessionVar(String n) { return n; }
	public String getInboundLocalizedSessionVar(String n) { return n; }
	public String getOutboundLocalizedSessionVar(String n) { return n; }
}
