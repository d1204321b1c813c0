/*
 * Writes MOD and CONCAT as infix operators between their two arguments.
 */
package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Two-argument functions written as operators: MOD(a, b) and CONCAT(a, b).
 */
public class ConvertSplitScalarFunction extends EscapeConverter {
    public String processTokens(String keyword, StringTokenizer tokens, LocalEscapeFunctions functions) throws SQLException {
        List<String> args = args(tokens);
        // Any keyword other than MOD, meaning CONCAT, gets the || operator.
        String op = keyword.equals("MOD") ? " MOD " : " || ";
        // The parentheses keep the operator bound to its two arguments inside a larger expression.
        return "(" + arg(args, 0) + op + arg(args, 1) + ")" + rest(tokens);
    }
}
