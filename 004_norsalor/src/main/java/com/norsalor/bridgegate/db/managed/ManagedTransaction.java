/*
 * Runs process as one transaction: the current auto-commit mode is saved and turned off, a
 * successful result is committed, and a SQLException or RuntimeException triggers a rollback. The
 * saved mode is restored in finally whatever the outcome.
 */
package com.norsalor.bridgegate.db.managed;

import com.google.common.collect.ComputationException;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class ManagedTransaction<A> implements ManagedConnection<A>{
	@Override
	public A apply(Connection conn){
		try{
			// The outer catch covers getAutoCommit and both setAutoCommit calls, including the
			// restore in finally.
			boolean autoCommit = conn.getAutoCommit();
			try {
				conn.setAutoCommit(false);
				A value = process(conn);
				conn.commit();
				return value;
			}catch(SQLException sqle){
				// A rollback failure is only logged, so the original exception still propagates.
				try {
					conn.rollback();
				}catch(SQLException sqle2){
					Log.info(this.getClass(), "Rollback failed.", sqle2);
				}
				Log.warn(this.getClass(), "Could not retrieve data", sqle);
				// Wrapped because apply cannot throw the checked SQLException.
				throw new ComputationException(sqle);
			}catch(RuntimeException re){
				try {
					conn.rollback();
				}catch(SQLException sqle2){
					Log.info(this.getClass(), "Rollback failed.", sqle2);
				}
				// Runtime exceptions are rethrown unchanged after the rollback.
				throw re;
			}finally{
				conn.setAutoCommit(autoCommit);
			}
		}catch(SQLException sqle2){
			Log.warn(this.getClass(), "Could not get auto commit value from the database. Aborting transaction");
			throw new ComputationException(sqle2);
		}
	}
}
