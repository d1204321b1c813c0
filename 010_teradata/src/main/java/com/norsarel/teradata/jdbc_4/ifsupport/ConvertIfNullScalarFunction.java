/*
 * Rewrites IFNULL(a, b) as COALESCE(a, b), keeping whatever text follows the parentheses.
 */
package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * IFNULL(a, b) as COALESCE(a, b).
 */
public class ConvertIfNullScalarFunction extends EscapeConverter {
    public String processTokens(String keyword, StringTokenizer tokens, LocalEscapeFunctions functions) throws SQLException {
        List<String> args = args(tokens);
        // If the second argument is missing, arg throws an SQLException.
        return "COALESCE(" + arg(args, 0) + ", " + arg(args, 1) + ")" + rest(tokens);
    }
}
