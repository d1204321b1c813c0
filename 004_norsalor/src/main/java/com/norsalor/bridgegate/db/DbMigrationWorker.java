/*
 * Runs one migration statement as a queued worker job on a pooled connection. When a result is
 * requested, the first column of the first row is kept in result_1_String for the caller to read
 * afterwards; otherwise the statement is only executed. Every run, whether it succeeds or fails,
 * ends by telling SchemaMigratorUtil that one migration thread has finished.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.util.log.Log;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;

public class DbMigrationWorker implements IWorker {
	private String query;
	public String result_1_String;
	private boolean getResult = false;

	public DbMigrationWorker(String theQuery, boolean getReslt) {
		this.query = theQuery;
		this.getResult = getReslt;
	}

	public DbMigrationWorker(String theQuery) {
		this.query = theQuery;
	}

	@Override
	public void execute() {
		Connection conn = null;
		CallableStatement stmt = null;
		ResultSet rs = null;

		try {
			Log.info(this.getClass(), "***** Executing history migration: " + query);
			DBPool.createInstance();
			conn = DBPool.getConnection();
			stmt = conn.prepareCall(query);

			if (getResult) {
				Exception lstExcptn = null;
				try {
					rs = stmt.executeQuery();

					if (rs.next()) {
						result_1_String = rs.getString(1);
					}
				} catch (Exception e) {
					lstExcptn = e;
				} finally {
					// Closing here and nulling the locals stops the outer finally from closing the
					// same objects again; the retry below opens its own connection, which that
					// finally then closes.
					DBUtils.closeDBObjects(rs, stmt, conn);
					conn = null;
					stmt = null;
					rs = null;
				}

				// retry once on a transaction deadlock
				if (lstExcptn != null) {
					// Only an error whose message contains this phrase gets one more attempt; if
					// the retry also fails, it just prints its stack trace.
					if (lstExcptn.getMessage() != null && lstExcptn.getMessage().toLowerCase().contains("try restarting transaction")) {
						conn = DBPool.getConnection();
						stmt = conn.prepareCall(query);

						if (getResult) {
							try {
								rs = stmt.executeQuery();

								if (rs.next()) {
									result_1_String = rs.getString(1);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						lstExcptn.printStackTrace();
					}
				}
			} else {
				stmt.execute();
			}
		} catch (Exception ex) {
			Log.error(this.getClass(), "Error migrating historical database: " + query);
			Log.exception(this.getClass(), ex);
		} finally {
			Log.info(this.getClass(), "***** Finished Executing history migration: " + query);
			SchemaMigratorUtil.incMigrationThreadFinished();
			DBUtils.closeDBObjects(rs, stmt, conn);
		}
	}
}
