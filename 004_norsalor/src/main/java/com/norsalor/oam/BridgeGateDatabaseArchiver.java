/*
 * Builds a SQL script that restores the engine's settings tables. execute lists the tables with a
 * bg_ prefix through JDBC metadata and drops those matching RUN_DATA. For each remaining table it
 * writes a DELETE, then lets dumpRows write one INSERT IGNORE per row. The connection is shared
 * across all tables. dumpRows takes any query and its parameters, so it can dump any result set.
 * execute returns a localized key followed by the file path or the error message.
 */
package com.norsalor.oam;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The "Database Backup Administrative Tables" system schedule: writes the engine's settings tables
 * (every bg_ table except the transaction, history and statistics tables) to a SQL script under
 * the data history directory (admin/bg_admin_yyMMdd.sql), one DELETE and one INSERT per row, that
 * BridgegatePersister.importSQL can run to restore them.
 */
public class BridgeGateDatabaseArchiver {
    /** Tables that hold run data rather than settings; the transaction backup and purges handle them. */
    private static final String RUN_DATA = "bg_transaction|bg_transaction_link|bg_workflow_item|bg_udt_.*|.*_history"
            + "|bg_report_values|bg_report_reconciliation.*|bg_connect_stats|bg_connect_activity_log|bg_server_stats"
            + "|bg_as2server_stats|bg_migration_status|.*_8";

    public String execute() {
        // The date stamp gives one file per day, and a second run on the same day truncates and
        // rewrites it.
        String day = new SimpleDateFormat("yyMMdd").format(new Date());
        File file = new File(new File(BridgeGateController.getInstance().getDataHistoryRootDir(), "admin"), "bg_admin_" + day + ".sql");
        try (Connection conn = DBPool.getConnection()) {
            List<String> tables = new ArrayList<String>();
            // The backslash escapes the underscore, which in a metadata pattern would otherwise
            // match any single character.
            try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, "bg\\_%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    String t = rs.getString("TABLE_NAME");
                    // Names are lowercased because the patterns are lowercase, and matches needs
                    // the whole name to fit. For example, "BG_User_History" matches ".*_history"
                    // and is skipped, while "bg_transaction_x" is not caught by "bg_transaction".
                    if (!t.toLowerCase().matches(RUN_DATA)) tables.add(t);
                }
            }
            // The mkdirs result is not checked, so if the directory can't be made, the writer
            // below throws and the error branch runs.
            file.getParentFile().mkdirs();
            try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                for (String t : tables) {
                    // The DELETE comes before the table's inserts, so a restore replaces the rows
                    // instead of merging with them. An empty table yields only this line.
                    out.write("DELETE FROM " + t + ";\n");
                    dumpRows(conn, t, "SELECT * FROM " + t, out);
                }
            }
            Log.info(getClass(), "Backed up " + tables.size() + " tables to " + file);
            return LocalizedText.encodeKey("SUCCESS") + " " + file.getPath();
        } catch (Exception e) {
            Log.error(getClass(), "Backup of the administrative tables failed: " + e.getMessage(), e);
            // Every failure is returned as text rather than thrown, and a script already partly
            // written stays on disk.
            return LocalizedText.encodeKey("ERROR") + " " + e.getMessage();
        }
    }

    /** One "INSERT IGNORE INTO table (...) VALUES (...);" line per row of the query. */
    static int dumpRows(Connection conn, String table, String query, Writer out, Object... params) throws SQLException, IOException {
        DBUtils q = new DBUtils();
        int n = 0;
        try (PreparedStatement stmt = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            // Parameters are bound in order to placeholders 1, 2, and so on.
            for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                StringBuilder cols = new StringBuilder();
                // The column list is built once and reused for every row, for example `id`,`name`.
                for (int i = 1; i <= md.getColumnCount(); i++) cols.append(i > 1 ? "," : "").append('`').append(md.getColumnName(i)).append('`');
                while (rs.next()) {
                    // IGNORE makes a restore skip rows whose keys already exist instead of
                    // stopping the script.
                    StringBuilder sb = new StringBuilder("INSERT IGNORE INTO ").append(table).append(" (").append(cols).append(") VALUES (");
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        if (i > 1) sb.append(',');
                        int type = md.getColumnType(i);
                        // Binary columns become hex literals: bytes 0x0A,0xFF give X'0aff', an
                        // empty array gives '' and null gives NULL.
                        if (type == Types.BLOB || type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
                            byte[] b = rs.getBytes(i);
                            sb.append(b == null ? "NULL" : b.length == 0 ? "''" : "X'" + hex(b) + "'");
                        } else {
                            String s = rs.getString(i);
                            // Line breaks are escaped after quoting so that each INSERT stays on a
                            // single line of the script.
                            sb.append(s == null ? "NULL" : q.quote(s).replace("\n", "\\n").replace("\r", "\\r"));
                        }
                    }
                    out.write(sb.append(");\n").toString());
                    n++;
                }
            }
        }
        // The count of rows written, which execute does not use.
        return n;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // The mask after the shift removes sign extension. For the byte 0xFF (value -1), -1 >> 4
        // is still -1, and & 15 gives 15, which forDigit turns into lowercase "f".
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }
}
