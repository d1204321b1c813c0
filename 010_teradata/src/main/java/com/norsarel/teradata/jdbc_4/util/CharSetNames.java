package com.norsarel.teradata.jdbc_4.util;

import java.util.HashMap;

/**
 * Maps the session character set names of the URL (CHARSET=...) to Java encodings.
 */
public class CharSetNames {
    private static final HashMap names = new HashMap();

    static {
        names.put("ASCII", "ASCII");
        names.put("UTF8", "UTF8");
        names.put("UTF16", "UTF-16BE");
        names.put("EBCDIC", "Cp037");
        names.put("LATIN1_0A", "ISO8859_1");
        names.put("LATIN1252_0A", "Cp1252");
    }

    /** The Java encoding of a session character set, or null for an unknown one. */
    public String getMappedName(String name) {
        // The name is upper-cased before lookup, so "utf8" finds UTF8; keys must be stored in
        // upper case.
        return name == null ? null : (String) names.get(name.toUpperCase());
    }
}
