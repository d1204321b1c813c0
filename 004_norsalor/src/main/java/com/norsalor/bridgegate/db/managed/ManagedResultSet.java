package com.norsalor.bridgegate.db.managed;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Callback that reads a ResultSet while executeQuery still holds the statement and result set
 * open.
 */
public interface ManagedResultSet<A> {
	
	/**
	 * Processing on the resultset. Keep in mind that the statement cannot
	 * live longer than the connection, but executeQuery uses process
	 * from within a try/finally block. So don't attempt to iterate over the
	 * resultset outside of process.
	 * 
	 * Oh,and don't leave this function with an open resultset.
	 */
	public A process(ResultSet rs) throws SQLException;

}
