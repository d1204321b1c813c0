package com.norsalor.ftp.server;

/**
 * Decodes the values of the stats XML files as plugin wrote them: "%0D" for a line break, "%%"
 * for "%" and "%XX" for other characters.
 */
class URLCoding {
    public static String URLDeCoding(String text) {
        plugin p = new plugin();
        // The %0D swap must come first, because url_decode alone would turn it into a bare CR
        // rather than CR LF.
        return p.url_decode(p.replace_str(text, "%0D", "\r\n"));
    }
}
