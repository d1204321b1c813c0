package com.norsarel.teradata.jdbc_4.ifsupport;

/**
 * String helpers of the escape processing.
 */
public class EscapeStringUtil {
    /** s with the characters from start to end (both included) replaced by replacement. */
    public static String replace(int start, int end, String s, String replacement) {
        // end is inclusive: replace(1, 2, "abcd", "X") gives "aXd".
        return s.substring(0, start) + replacement + s.substring(end + 1);
    }
}
