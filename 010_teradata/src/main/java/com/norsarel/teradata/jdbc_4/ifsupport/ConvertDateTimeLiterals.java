/*
 * Turns a date, time or timestamp escape into a typed literal placed in front of the quoted text
 * that follows the keyword.
 */
package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * {d 'yyyy-mm-dd'}, {t 'hh:mm:ss'}, {ts '...'}: DATE, TIME and TIMESTAMP literals.
 */
public class ConvertDateTimeLiterals extends EscapeConverter {
    public String processTokens(String keyword, StringTokenizer tokens, LocalEscapeFunctions functions) throws SQLException {
        // Any keyword other than D or T, such as TS, gives TIMESTAMP.
        String type = keyword.equals("D") ? "DATE" : keyword.equals("T") ? "TIME" : "TIMESTAMP";
        return type + " " + rest(tokens).trim();
    }
}
