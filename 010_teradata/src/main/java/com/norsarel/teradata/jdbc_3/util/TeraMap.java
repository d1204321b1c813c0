package com.norsarel.teradata.jdbc_3.util;

import java.sql.Types;
import java.util.HashMap;

/**
 * Maps the column type codes of the data dictionary (HELP COLUMN: "I", "CV", "DA", ...) to JDBC
 * types, type names and display sizes.
 */
public class TeraMap {
    /**
     * Both maps are keyed by the trimmed code. They are filled once in the static block and only
     * read afterwards.
     */
    private static final HashMap types = new HashMap();
    private static final HashMap names = new HashMap();

    static {
        put("I1", Types.TINYINT, "BYTEINT");
        put("I2", Types.SMALLINT, "SMALLINT");
        put("I", Types.INTEGER, "INTEGER");
        put("I8", Types.BIGINT, "BIGINT");
        put("F", Types.DOUBLE, "FLOAT");
        put("D", Types.DECIMAL, "DECIMAL");
        put("CF", Types.CHAR, "CHAR");
        put("CV", Types.VARCHAR, "VARCHAR");
        put("GF", Types.CHAR, "GRAPHIC");
        put("GV", Types.VARCHAR, "VARGRAPHIC");
        put("BF", Types.BINARY, "BYTE");
        put("BV", Types.VARBINARY, "VARBYTE");
        put("CO", Types.CLOB, "CLOB");
        put("BO", Types.BLOB, "BLOB");
        put("DA", Types.DATE, "DATE");
        put("AT", Types.TIME, "TIME");
        put("TS", Types.TIMESTAMP, "TIMESTAMP");
        put("TZ", Types.TIME, "TIME WITH TIME ZONE");
        put("SZ", Types.TIMESTAMP, "TIMESTAMP WITH TIME ZONE");
        // UD and US share the name "UDT" but map to different JDBC types.
        put("UD", Types.JAVA_OBJECT, "UDT");
        put("US", Types.STRUCT, "UDT");
        String[][] intervals = {{"YR", "YEAR"}, {"YM", "YEAR TO MONTH"}, {"MO", "MONTH"}, {"DY", "DAY"},
            {"DH", "DAY TO HOUR"}, {"DM", "DAY TO MINUTE"}, {"DS", "DAY TO SECOND"}, {"HR", "HOUR"},
            {"HM", "HOUR TO MINUTE"}, {"HS", "HOUR TO SECOND"}, {"MI", "MINUTE"}, {"MS", "MINUTE TO SECOND"},
            {"SC", "SECOND"}};
        // Every interval code maps to CHAR and is named "INTERVAL " plus its range, e.g. "DS"
        // gives "INTERVAL DAY TO SECOND".
        for (int i = 0; i < intervals.length; i++)
            put(intervals[i][0], Types.CHAR, "INTERVAL " + intervals[i][1]);
    }

    private static void put(String code, int type, String name) {
        types.put(code, new Integer(type));
        names.put(code, name);
    }

    /** The JDBC type of a type code, Types.OTHER for an unknown one. */
    public static int getSQLType(String code) {
        // The code is trimmed first, so a blank-padded "I " still finds "I". A null code throws
        // NullPointerException.
        Integer t = (Integer) types.get(code.trim());
        return t == null ? Types.OTHER : t.intValue();
    }

    public static String getTdatSQLType(String code) {
        String n = (String) names.get(code.trim());
        // An unknown code is returned as its trimmed self, not as null.
        return n == null ? code.trim() : n;
    }

    /**
     * The size of a column: the total digits of a decimal, the length of a character or byte
     * column, a fixed width for the other numbers and times.
     */
    public static int getDisplaySize(String code, int digits, int length) {
        // The size follows the JDBC type, so TZ takes TIME's 15 and SZ takes TIMESTAMP's 26.
        // Intervals, mapped to CHAR, fall to the default and take length.
        switch (getSQLType(code)) {
            case Types.TINYINT: return 4;
            case Types.SMALLINT: return 6;
            case Types.INTEGER: return 11;
            case Types.BIGINT: return 20;
            case Types.DOUBLE: return 22;
            case Types.DECIMAL: return digits;
            case Types.DATE: return 10;
            case Types.TIME: return 15;
            case Types.TIMESTAMP: return 26;
            // Two characters per byte, e.g. a length of 8 gives 16.
            case Types.BINARY: case Types.VARBINARY: return length * 2;
            default: return length;
        }
    }
}
