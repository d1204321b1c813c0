/*
 * Rewrites the comma form of SUBSTRING in the FROM ... FOR form.
 */
package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * SUBSTRING(s, start[, length]) as SUBSTRING(s FROM start [FOR length]).
 */
public class ConvertSubStringScalarFunction extends EscapeConverter {
    public String processTokens(String keyword, StringTokenizer tokens, LocalEscapeFunctions functions) throws SQLException {
        List<String> args = args(tokens);
        // The length is optional, so args.get(2) runs only when size() > 2; SUBSTRING(s, 2, 3)
        // becomes SUBSTRING(s FROM 2 FOR 3), and a fourth argument is dropped.
        return "SUBSTRING(" + arg(args, 0) + " FROM " + arg(args, 1) + (args.size() > 2 ? " FOR " + args.get(2) : "") + ")" + rest(tokens);
    }
}
