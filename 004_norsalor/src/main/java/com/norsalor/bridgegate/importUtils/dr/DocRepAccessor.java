/*
 * Base for repository accessors; close hands the result set, statement and connection to DBUtils.
 */
package com.norsalor.bridgegate.importUtils.dr;

import com.norsalor.bridgegate.db.DBUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public abstract class DocRepAccessor {

	public void close(Statement stmt, Connection conn, ResultSet rs) {
		DBUtils.closeDBObjects(rs, stmt, conn);
	}
	
}
