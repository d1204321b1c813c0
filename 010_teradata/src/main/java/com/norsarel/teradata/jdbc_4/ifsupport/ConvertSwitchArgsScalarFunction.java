package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Functions whose arguments change places: LOCATE(a, b) is POSITION(a IN b), ATAN2(x, y) is ATAN2(y, x).
 */
public class ConvertSwitchArgsScalarFunction extends EscapeConverter {
    public String processTokens(String keyword, StringTokenizer tokens, LocalEscapeFunctions functions) throws SQLException {
        List<String> args = args(tokens);
        // LOCATE keeps its argument order; a third argument is ignored.
        if (keyword.equals("LOCATE")) return "POSITION(" + arg(args, 0) + " IN " + arg(args, 1) + ")" + rest(tokens);
        // Any keyword but LOCATE is taken as ATAN2 and gets its two arguments swapped.
        return "ATAN2(" + arg(args, 1) + ", " + arg(args, 0) + ")" + rest(tokens);
    }
}
