/*
 * Routes every connection request of this Spring DataSource to the BridgeGate database pool
 * instead of a JDBC driver. Both driver-level hooks ignore their url and properties and go through
 * getConnectionFromBridgeGate. That method wraps any failure as SQLException.
 */
package com.norsalor.bridgegate.web4.common;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.DBPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DataSourceManager extends DriverManagerDataSource {
	
	protected Connection getConnectionFromBridgeGate() throws SQLException {
		try {
			// The pool is created from the controller's pool attributes on each connection
			// request, before a connection is taken from it.
			DBPool.createInstance(BridgeGateController.getInstance().getDBPoolAttributes());
			return DBPool.getConnection();
		}
		catch (Exception e) {
			// Wraps any failure, checked or runtime, so callers only ever see SQLException.
			throw new SQLException(e);
		}
	}

	protected Connection getConnectionFromDriver(Properties props) throws SQLException {
		return getConnectionFromBridgeGate();
	}

	protected Connection getConnectionFromDriverManager(String url, Properties props) throws SQLException {
		return getConnectionFromBridgeGate();
	}

}
