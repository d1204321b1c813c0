package com.norsalor.bridgegate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads inbound data from a database: each row of the query of the template's first record
 * (its QUERY value) is one record. Child records can be read on demand by a sub query saved on a
 * relation; their SQL results are logged by query number.
 */
public class DatabaseDataHandler extends DataHandlerBase {

	private static final long serialVersionUID = 1L;

	private transient Connection connection;
	private transient Statement statement;
	private transient ResultSet resultSet;
	private final transient Map<Relation, ResultSet> subQueries = new HashMap<Relation, ResultSet>();
	private final Map<Integer, String> subQueryLog = new HashMap<Integer, String>();

	public DatabaseDataHandler() {
	}

	public DatabaseDataHandler(Connection connection) {
		this.connection = connection;
	}

	@Override
	public Object getNext(String delim) throws Exception {
		// Both forms ignore their argument and return the same ResultSet moved to its next row, so
		// a row must be read before the next call.
		return nextRow();
	}

	@Override
	public Object getNext(int lineLength) throws Exception {
		return nextRow();
	}

	/** The result set on its next row, or null after the last. */
	private ResultSet nextRow() throws SQLException {
		if (resultSet == null) {
			// The query runs lazily, on the first call only.
			Record query = firstQuery(getParser().getTranslatorInfo().getBodyRecord());
			if (query == null) throw new BridgeGateException("The inbound template has no query");
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query.getQueryValue());
		}
		return resultSet.next() ? resultSet : null;
	}

	private static Record firstQuery(Record parent) {
		// The search is depth first: a record's own query comes before its children's, and earlier
		// siblings come first.
		for (Object o : parent.getRecordList()) {
			Record r = (Record) o;
			if (r.getQueryValue() != null && r.getQueryValue().trim().length() > 0) return r;
			Record child = firstQuery(r);
			if (child != null) return child;
		}
		return null;
	}

	/**
	 * The next row of the sub query saved on the relation, as a relation of the relation's type
	 * whose values are keyed by column label; null when there are no more rows.
	 */
	public Relation getNextSubQueryResult(Relation root, boolean restart) {
		try {
			// A restart always runs the query again, even if an earlier result is cached.
			ResultSet rs = restart ? null : subQueries.get(root);
			if (rs == null) {
				// A null saved query is sent as the text "null".
				rs = connection.createStatement().executeQuery(String.valueOf(root.getSavedSubQuery()));
				subQueries.put(root, rs);
			}
			// Once exhausted, the entry is removed, so the next call runs the query again from the
			// start.
			if (!rs.next()) {
				rs.getStatement().close();
				subQueries.remove(root);
				return null;
			}
			Relation r = new Relation();
			r.setType(root.getType());
			r.setParentRelation(root.getParentRelation());
			ResultSetMetaData md = rs.getMetaData();
			// JDBC columns are numbered from 1.
			for (int i = 1; i <= md.getColumnCount(); i++) r.put(md.getColumnLabel(i), rs.getObject(i));
			return r;
		} catch (SQLException e) {
			throw new BridgeGateException("Sub query failed: " + root.getSavedSubQuery() + ": " + e.getMessage(), e);
		}
	}

	public Map<Integer, String> getSubQueryLog() {
		return subQueryLog;
	}

	@Override
	public void close() {
		try {
			if (statement != null) statement.close();
		} catch (SQLException e) {
			// already closed
		}
		for (ResultSet rs : subQueries.values()) {
			try {
				rs.getStatement().close();
			} catch (SQLException e) {
				// already closed
			}
		}
		subQueries.clear();
		// The main query runs again on the next getNext. The connection is not closed here.
		resultSet = null;
	}
}
