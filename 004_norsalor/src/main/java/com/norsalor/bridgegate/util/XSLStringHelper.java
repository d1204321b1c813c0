/*
 * Provides string helpers that first URL-decode their input through decode and then apply a regex
 * replacement or insert text after every fixed-length run of characters.
 */
package com.norsalor.bridgegate.util;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XSLStringHelper {

    public XSLStringHelper() {
    	
    }
    
    /**
     * from is a regex and to a replacement string, applied to the decoded text.
     */
    public String replaceAll(String src, String from, String to) {
    	return decode(src).replaceAll(from, to);
    }
    /**
     * Each run of exactly period chars gets insert appended, and DOTALL makes newlines count:
     * "abcdefg", "-", 3 gives "abc-def-g".
     */
    public String insert(String text, String insert, int period) {
        Pattern p = Pattern.compile("(.{" + period + "})", Pattern.DOTALL);
        Matcher m = p.matcher(decode(text));

        return m.replaceAll("$1" + insert);
    }
    /**
     * %1E and %1F become " , " and " -> " before decoding. Malformed escapes make URLDecoder
     * throw, and then the input is returned unchanged.
     */
    public String decode(String text) {
        try
        {
           String parsed = text.replace("%1E", " , ");
            parsed = parsed.replace("%1F", " -> ");
           return URLDecoder.decode(parsed);
        } catch (Exception e) {
            // silently eat exceptions
            return text;
        }
    }
    
}
