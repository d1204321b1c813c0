/*
 * Maps one-argument escape functions to Teradata expressions; most date parts become EXTRACT.
 */
package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * One-argument functions: LENGTH, LTRIM, RTRIM, LCASE, UCASE and the date parts (SECOND ... YEAR).
 */
public class ConvertScalarFunction extends EscapeConverter {
    public String processTokens(String keyword, StringTokenizer tokens, LocalEscapeFunctions functions) throws SQLException {
        // Only the first argument is used and any others are ignored; with no argument, arg throws
        // an SQLException.
        String x = arg(args(tokens), 0), tail = rest(tokens);
        if (keyword.equals("LENGTH")) return "CHARACTER_LENGTH(" + x + ")" + tail;
        if (keyword.equals("LTRIM")) return "TRIM(LEADING FROM " + x + ")" + tail;
        if (keyword.equals("RTRIM")) return "TRIM(TRAILING FROM " + x + ")" + tail;
        if (keyword.equals("LCASE")) return "LOWER(" + x + ")" + tail;
        if (keyword.equals("UCASE")) return "UPPER(" + x + ")" + tail;
        // Formatting with 'DDD' gives the day of the year, and (day + 6) / 7 numbers the weeks, so
        // day 1 gives 7 / 7 = 1 and day 8 gives 14 / 7 = 2.
        if (keyword.equals("WEEK")) return "((CAST(CAST(CAST(" + x + " AS DATE FORMAT 'DDD') AS CHAR(3)) AS INTEGER) + 6) / 7)" + tail;
        // YEAR(x) becomes EXTRACT(YEAR FROM x); DAYOFMONTH is renamed to the field DAY.
        return "EXTRACT(" + (keyword.equals("DAYOFMONTH") ? "DAY" : keyword) + " FROM " + x + ")" + tail;
    }
}
