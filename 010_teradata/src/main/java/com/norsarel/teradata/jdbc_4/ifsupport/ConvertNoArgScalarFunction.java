/*
 * Replaces an escape function that takes no arguments with a Teradata constant, a special register
 * or a session value.
 */
package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Functions without arguments: PI, CURDATE, CURTIME, NOW, DATABASE, USER and the session's logon sequence number.
 */
public class ConvertNoArgScalarFunction extends EscapeConverter {
    public String processTokens(String keyword, StringTokenizer tokens, LocalEscapeFunctions functions) throws SQLException {
        // The list is never read; the call only consumes the empty parentheses, so that tail
        // starts after them.
        List<String> args = args(tokens);
        String tail = rest(tokens);
        if (keyword.equals("PI")) return "3.14159265358979" + tail;
        if (keyword.equals("CURDATE")) return "CURRENT_DATE" + tail;
        if (keyword.equals("CURTIME")) return "CURRENT_TIME" + tail;
        if (keyword.equals("NOW")) return "CURRENT_TIMESTAMP" + tail;
        // The session value is quoted, so it becomes a character literal.
        if (keyword.equals("TERADATA_LOGON_SEQUENCE_NUMBER")) return "'" + functions.getLogonSequenceNumber() + "'" + tail;
        // Any other keyword, such as DATABASE or USER, passes through by name.
        return keyword + tail;
    }
}
