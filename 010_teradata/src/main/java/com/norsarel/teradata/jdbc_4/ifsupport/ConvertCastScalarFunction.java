/*
 * Rewrites a JDBC CONVERT escape as a CAST: the first argument is the value, and the second is the
 * type name, cleaned up before use.
 */
package com.norsarel.teradata.jdbc_4.ifsupport;

import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * CONVERT(value, SQL_type) as CAST(value AS type).
 */
public class ConvertCastScalarFunction extends EscapeConverter {
    public String processTokens(String keyword, StringTokenizer tokens, LocalEscapeFunctions functions) throws SQLException {
        List<String> args = args(tokens);
        String type = arg(args, 1).toUpperCase();
        // The substring(4) call drops exactly the four characters of "SQL_", so SQL_VARCHAR
        // becomes VARCHAR.
        if (type.startsWith("SQL_")) type = type.substring(4);
        if (type.equals("DOUBLE")) type = "FLOAT";
        if (type.equals("TINYINT")) type = "BYTEINT";
        return "CAST(" + arg(args, 0) + " AS " + type + ")" + rest(tokens);
    }
}
