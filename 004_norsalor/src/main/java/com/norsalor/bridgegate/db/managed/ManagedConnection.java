/*
 * Runs caller-supplied work on a JDBC Connection through process, and apply adapts it to the
 * Function interface by turning a checked SQLException into an unchecked ComputationException.
 * insert and lastInsertId are helpers that build a statement and hand it to ManagedStatement,
 * which prepares, binds and closes it on the given connection. ManagedTransaction overrides apply
 * to add commit and rollback around process.
 */
package com.norsalor.bridgegate.db.managed;

import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.ComputationException;
import com.google.common.collect.FluentIterable;
import com.norsalor.bridgegate.function.Function;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

@FunctionalInterface
public interface ManagedConnection<A> extends Function<Connection,A>{
	/**
	 * Processing on the connection, without the commit/rollback handling
	 * that ManagedTransaction adds around it.
	 */
	public A process(Connection conn) throws SQLException;
	
	/**
	 * This is not optimized for multiple inserts.
	 */
	public default void insert(Connection conn, String table, List<String> fieldNames, List<ManagedValue> values) throws SQLException{
		// One "?" per value, so three values give "?,?,?"; ManagedStatement binds values by
		// position, so values must line up with fieldNames, and table and field names go into the
		// SQL text as given.
		String parameters = Joiner.on(",").join(
				FluentIterable.from(values).transform(Functions.constant("?")));
		String fields = Joiner.on(",").join(fieldNames);
		String sql = "INSERT INTO "+table+" ("+fields+") VALUES ("+parameters+")";
		new ManagedStatement(sql,values).executeUpdate(conn);
	}
	
	public default long lastInsertId(Connection conn) throws SQLException{
		// Reads column 1 of the first row as a long; executeQuery closes the result set and
		// statement after the lambda returns.
		return (new ManagedStatement("select last_insert_id() as ID")).executeQuery(conn,(ResultSet rs)->{
			rs.next();
			return rs.getLong(1);
		});
	}
	
	@Override
	default A apply(Connection conn){
		// Function.apply cannot throw the checked SQLException, so it is wrapped here.
		try {
			return process(conn);
		} catch (SQLException e) {
			throw new ComputationException(e);
		}
	}
}
