package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Converts one JDBC escape ({d ...}, {fn NAME(...)}) to Teradata SQL. The tokenizer holds the
 * tokens after the keyword, delimiters included.
 */
public abstract class EscapeConverter {
    public abstract String processTokens(String keyword, StringTokenizer tokens, LocalEscapeFunctions functions) throws SQLException;

    /** The arguments of "(a, b, ...)", split at the commas outside quotes and parentheses. */
    protected static List<String> args(StringTokenizer tokens) {
        List<String> args = new ArrayList<String>();
        StringBuffer arg = new StringBuffer();
        // depth counts open parentheses; only tokens at depth 1 or more are copied.
        int depth = 0;
        String quote = null;
        while (tokens.hasMoreTokens()) {
            String t = tokens.nextToken();
            // Inside quotes every token, commas and parentheses included, is copied until the same
            // quote character comes again.
            if (quote != null) {
                if (t.equals(quote)) quote = null;
            } else if (t.equals("'") || t.equals("\"")) {
                quote = t;
            } else if (t.equals("(")) {
                // The outer opening parenthesis is skipped; nested ones are kept in the argument.
                if (depth++ == 0) continue;
            } else if (t.equals(")")) {
                // Stops at the matching parenthesis, leaving what follows for rest.
                if (--depth == 0) break;
            } else if (t.equals(",") && depth == 1) {
                args.add(arg.toString().trim());
                arg.setLength(0);
                continue;
            }
            if (depth > 0) arg.append(t);
        }
        // "()" gives no argument, while "(a, )" gives a trailing empty one.
        if (arg.toString().trim().length() > 0 || !args.isEmpty()) args.add(arg.toString().trim());
        return args;
    }

    /** What follows the converted part of the escape. */
    protected static String rest(StringTokenizer tokens) {
        StringBuffer sb = new StringBuffer();
        while (tokens.hasMoreTokens()) sb.append(tokens.nextToken());
        return sb.toString();
    }

    protected static String arg(List<String> args, int i) throws SQLException {
        // Positions in the message count from 1.
        if (i >= args.size()) throw new SQLException("missing argument " + (i + 1) + " of escape function");
        return args.get(i);
    }
}
