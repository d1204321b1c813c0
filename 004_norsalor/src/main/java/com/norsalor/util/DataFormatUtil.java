package com.norsalor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Formatting of field data (implied decimals, quotes, blanks) and parsing of the packed record lists kept
 * in template attributes: records split by RECORD_SEPARATOR, fields by FIELD_SEPARATOR, the fields named in
 * order by RECORD_LIST.
 */
public class DataFormatUtil {

    /**
     * The records of the text, each a map of the field names of RECORD_LIST to their values (a record with
     * fewer fields leaves the rest out); no text gives no records.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ArrayList parseRecord(String data, HashMap recordMap) {
        ArrayList records = new ArrayList();
        if (data == null || data.isEmpty()) return records;
        String fieldSep = (String) recordMap.get("FIELD_SEPARATOR"), recordSep = (String) recordMap.get("RECORD_SEPARATOR");
        List<String> names = (List<String>) recordMap.get("RECORD_LIST");
        // Pattern.quote takes separators such as "|" literally; limit -1 keeps trailing empty
        // fields.
        for (String rec : data.split(java.util.regex.Pattern.quote(recordSep), -1)) {
            // Empty records, e.g. after a trailing record separator, are skipped.
            if (rec.isEmpty()) continue;
            String[] values = rec.split(java.util.regex.Pattern.quote(fieldSep), -1);
            HashMap<String, String> m = new HashMap<>();
            // Values beyond the names are dropped: "a,b,c" with names X, Y gives {X=a, Y=b}.
            for (int i = 0; i < values.length && i < names.size(); i++) m.put(names.get(i), values[i]);
            records.add(m);
        }
        return records;
    }

    /** The FIND/REPLACE pairs of a replace attribute (see parseRecord). */
    @SuppressWarnings("rawtypes")
    public ArrayList parseReplaceString(String data, Map<String, Object> recordMap) {
        // Copied into a HashMap because parseRecord takes one.
        return parseRecord(data, new HashMap<>(recordMap));
    }

    /**
     * The number with its implied decimal places made explicit: "12345" at precision 2 is "123.45",
     * "-5" is "-0.05". With keepLeadingZeros the integer part keeps its leading zeros. Precision 0 or none
     * leaves the number as it is.
     */
    public static String applyPrecision(String data, String precision, boolean keepLeadingZeros) {
        int p;
        try {
            // A precision that is not a number counts as 0.
            p = precision == null || precision.trim().isEmpty() ? 0 : Integer.parseInt(precision.trim());
        } catch (NumberFormatException e) {
            p = 0;
        }
        // A value already holding a '.' is returned unchanged and untrimmed.
        if (data == null || p <= 0 || data.indexOf('.') >= 0) return data;
        String s = data.trim();
        String sign = s.startsWith("-") || s.startsWith("+") ? s.substring(0, 1) : "";
        String digits = s.substring(sign.length());
        while (digits.length() <= p) digits = "0" + digits;
        String whole = digits.substring(0, digits.length() - p), frac = digits.substring(digits.length() - p);
        // The lookahead keeps the last digit: "00123" at precision 2 gives "1.23", or "001.23"
        // with keepLeadingZeros.
        if (!keepLeadingZeros) whole = whole.replaceFirst("^0+(?=\\d)", "");
        // A "+" sign is dropped, a "-" kept.
        return ("+".equals(sign) ? "" : sign) + whole + "." + frac;
    }

    /** The text without one pair of surrounding double (or single) quotes. */
    public static String stripQuotes(String data) {
        // The same kind of quote must open and close; a lone quote character is not stripped.
        if (data != null && data.length() >= 2 && (data.startsWith("\"") && data.endsWith("\"") || data.startsWith("'") && data.endsWith("'")))
            return data.substring(1, data.length() - 1);
        return data;
    }

    /** The text without leading and trailing blanks. */
    public static String trimData(String data) {
        return data == null ? null : data.trim();
    }

    /** A CSV value as its text: surrounding quotes removed and doubled quotes made single (unescape), trimmed when asked. */
    public static String unCSV(String value, boolean trim, boolean unescape) {
        if (value == null) return null;
        String v = trim ? value.trim() : value;
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            v = v.substring(1, v.length() - 1);
            // E.g. "a""b" becomes a"b.
            if (unescape) v = v.replace("\"\"", "\"");
        }
        // Trimmed again after the quotes go, so blanks inside the quotes are removed too.
        return trim ? v.trim() : v;
    }
}
