/*
 * Describes the connect tracking table's columns without reading any of its rows. The WHERE 1=0
 * query matches nothing, but its result still carries column metadata, and that metadata is turned
 * into a single model. The method only uses the connection passed to process: it closes its own
 * statement and result set and leaves the connection open for the caller.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connect.ConnectSiteTracking;
import com.norsalor.bridgegate.db.managed.ManagedConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Column model of the connect site tracking table: one entry whose table data holds every column
 * of the table (empty values), read from the metadata of a query that returns no rows.
 */
class ConnectSiteTrackingModelReader implements ManagedConnection<List<ConnectSiteTracking>> {
    final BridgegatePersister bridgegatePersister;

    ConnectSiteTrackingModelReader(BridgegatePersister bridgegatePersister) {
        this.bridgegatePersister = bridgegatePersister;
    }

    @Override
    public List<ConnectSiteTracking> process(Connection conn) throws SQLException {
        // The table name comes from the controller's settings and is joined into the SQL text
        // unquoted, so it must be a bare table name.
        String table = BridgeGateController.getInstance().getDbConnectTableName();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM " + table + " WHERE 1=0")) {
            ResultSetMetaData metaData = rs.getMetaData();
            // LinkedHashMap keeps the metadata's column order, so callers see the columns in table
            // order. Two columns with the same label collapse into one key.
            Map<String, String> columns = new LinkedHashMap<String, String>();
            // JDBC numbers result columns from 1 to getColumnCount inclusive.
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // The label is the alias when the query sets one and the column name otherwise;
                // with SELECT * these are the column names.
                columns.put(metaData.getColumnLabel(i), "");
            }
            ConnectSiteTracking model = new ConnectSiteTracking();
            model.setTableData(columns);
            List<ConnectSiteTracking> list = new ArrayList<ConnectSiteTracking>();
            list.add(model);
            return list;
        }
    }
}
