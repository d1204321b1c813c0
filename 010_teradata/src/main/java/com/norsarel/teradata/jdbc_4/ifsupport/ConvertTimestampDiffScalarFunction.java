package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * TIMESTAMPDIFF(SQL_TSI_unit, start, end) as the interval from start to end in units.
 */
public class ConvertTimestampDiffScalarFunction extends EscapeConverter {
    public String processTokens(String keyword, StringTokenizer tokens, LocalEscapeFunctions functions) throws SQLException {
        List<String> args = args(tokens);
        // End minus start, read as an interval of the unit with precision 4, e.g. (end - start)
        // DAY(4).
        return "((" + arg(args, 2) + " - " + arg(args, 1) + ") " + ConvertTimestampAddScalarFunction.unit(arg(args, 0)) + "(4))" + rest(tokens);
    }
}
