package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the persisters: closing of JDBC objects, quoting of values for the MySQL-dialect SQL
 * the persisters build, and the list/IN-clause helpers they share.
 */
public class DBUtils implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Separator of list values stored in one column (FTP_DIRS). */
    protected static final String LIST_DELIM = "|";
    /**
     * SimpleDateFormat is not thread-safe, and this one is shared by every thread using the
     * instance.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void closeDBObjects(ResultSet rs, Statement stmt, Connection conn) {
        // Each close has its own try, so a failure still lets the later objects close. The order
        // is rs, stmt, conn.
        try { if (rs != null) rs.close(); } catch (SQLException e) { Log.debug(DBUtils.class, "close ResultSet: " + e.getMessage()); }
        try { if (stmt != null) stmt.close(); } catch (SQLException e) { Log.debug(DBUtils.class, "close Statement: " + e.getMessage()); }
        try { if (conn != null) conn.close(); } catch (SQLException e) { Log.debug(DBUtils.class, "close Connection: " + e.getMessage()); }
    }

    /** Rolls back open work when asked (and the connection is not in auto-commit), then closes. */
    public static void closeConnection(Connection conn, boolean rollback) {
        if (conn == null) return;
        try {
            // Rolling back in auto-commit mode would throw. A failed rollback is logged and the
            // close still happens.
            if (rollback && !conn.getAutoCommit()) conn.rollback();
        } catch (SQLException e) {
            Log.warn(DBUtils.class, "rollback failed: " + e.getMessage());
        }
        closeDBObjects(null, null, conn);
    }

    /** SQL string literal of the value, with quotes and backslashes escaped; null gives NULL. */
    public String quote(String value) {
        if (value == null) return "NULL";
        // MySQL treats the backslash as an escape by default, so it is doubled. For example O'B\c
        // becomes 'O''B\\c'.
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    public String quoteStr(String value) {
        return quote(value);
    }

    /** The values joined with commas, each quoted when asked. */
    public String flatten(Collection<?> values, boolean quoted) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (sb.length() > 0) sb.append(",");
            // A null element gives NULL when quoted and "null" when not.
            sb.append(quoted ? quote(v == null ? null : v.toString()) : String.valueOf(v));
        }
        return sb.toString();
    }

    /** "column IN ('a','b')"; no values gives a clause that matches nothing. */
    public String generateInStatement(String column, String[] values) {
        // SQL has no empty IN list. "1=0" keeps the WHERE clause valid and matching no rows.
        if (values == null || values.length == 0) return "1=0";
        List<String> list = new ArrayList<String>();
        for (String v : values) list.add(v);
        return column + " IN (" + flatten(list, true) + ")";
    }

    /** The text cut to at most max characters, so it fits its column. */
    public String limit(String text, int max) {
        // Null stays null. For example limit("abcdef", 4) gives "abcd".
        return text != null && text.length() > max ? text.substring(0, max) : text;
    }

    public String tokenize(List<String> values, int max) {
        if (values == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            // Null and empty values are skipped: ["a", "", "b"] gives "a|b". The cut by max may
            // end mid-value.
            if (v == null || v.isEmpty()) continue;
            if (sb.length() > 0) sb.append(LIST_DELIM);
            sb.append(v);
        }
        return limit(sb.toString(), max);
    }

    public List<String> untokenizeArrayList(String text) {
        List<String> list = new ArrayList<String>();
        if (text == null) return list;
        // split takes a regex, where a bare "|" would match everywhere, so it is escaped. Values
        // are trimmed and blanks dropped.
        for (String s : text.split("\\" + LIST_DELIM)) {
            if (!s.trim().isEmpty()) list.add(s.trim());
        }
        return list;
    }

    /** The column as a Timestamp; a null or zero date ("0000-00-00") reads as null. */
    public static Timestamp getTimeStamp(ResultSet rs, String column) throws SQLException {
        try {
            return rs.getTimestamp(column);
        } catch (SQLException e) {
            // Some drivers throw on zero dates. Those values, and nulls, read as null; any other
            // failure is rethrown.
            if (rs.getString(column) == null || rs.getString(column).startsWith("0000")) return null;
            throw e;
        }
    }

    /** The column as milliseconds since the epoch, 0 when it is null. */
    public long getTimeFromTimeStamp(ResultSet rs, String column) throws SQLException {
        Timestamp ts = getTimeStamp(rs, column);
        return ts == null ? 0 : ts.getTime();
    }

    public static String formatErrorText(WFSession wfSession, String key) {
        return LocalizedText.encodeKey(key);
    }

    /** Marks a message as a database error, naming the database type when known. */
    public static String makeClearlyDBError(String msg, String databaseType) {
        return LocalizedText.encodeKey("DB_EXCEPTION_")
                + (databaseType == null || databaseType.isEmpty() ? "" : "[" + databaseType + "] ") + msg;
    }

    /** Refuses an UPDATE or DELETE without a WHERE clause, which would change every row. */
    public static void protectAgainstNoWhereClause(String sql) throws SQLException {
        if (sql == null) return;
        String s = sql.trim().toUpperCase();
        // (?s) lets . cross newlines, so a WHERE on a later line counts. \b stops words such as
        // NOWHERE from matching.
        if ((s.startsWith("UPDATE") || s.startsWith("DELETE")) && !s.matches("(?s).*\\bWHERE\\b.*")) {
            throw new SQLException("Refusing to run an UPDATE or DELETE without a WHERE clause: " + sql);
        }
    }
}
