/*
 * Adds an interval built from the count and the unit to the timestamp argument.
 */
package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * TIMESTAMPADD(SQL_TSI_unit, count, timestamp) as the timestamp plus an interval of count units.
 */
public class ConvertTimestampAddScalarFunction extends EscapeConverter {
    public String processTokens(String keyword, StringTokenizer tokens, LocalEscapeFunctions functions) throws SQLException {
        List<String> args = args(tokens);
        // TIMESTAMPADD(SQL_TSI_DAY, 5, t) becomes (t + CAST(5 AS INTERVAL DAY(4))).
        return "(" + arg(args, 2) + " + CAST(" + arg(args, 1) + " AS INTERVAL " + unit(arg(args, 0)) + "(4)))" + rest(tokens);
    }

    /**
     * Also used by ConvertTimestampDiffScalarFunction; the name is upper-cased and the
     * eight-character SQL_TSI_ prefix is dropped, while a name without the prefix passes through
     * upper-cased.
     */
    static String unit(String tsi) {
        String u = tsi.toUpperCase();
        return u.startsWith("SQL_TSI_") ? u.substring(8) : u;
    }
}
