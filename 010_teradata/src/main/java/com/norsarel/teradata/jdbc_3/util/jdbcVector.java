package com.norsarel.teradata.jdbc_3.util;

import java.util.Vector;

/**
 * The fields of a gateway reply. A reply is a field count, then each field as its length and its
 * bytes; counts and lengths are decimal text padded with blanks to 10 characters.
 */
public class jdbcVector extends Vector {
    private static final int MSGLEN = 10;

    public jdbcVector() {
        super();
    }

    public jdbcVector(int capacity) {
        super(capacity);
    }

    public void setLength(int size) {
        setSize(size);
    }

    /** Replaces the contents with the reply's fields, as byte arrays. */
    public void ParseParamString(byte[] reply) {
        parse(reply, false);
    }

    /** Replaces the contents with the reply's fields, as strings. */
    public void ParseParamAsString(byte[] reply) {
        parse(reply, true);
    }

    private void parse(byte[] reply, boolean asString) {
        // Earlier contents are dropped first. If parsing then throws, the fields read so far stay
        // in the vector.
        removeAllElements();
        // Non-numeric text throws NumberFormatException. A reply shorter than the lengths it
        // claims throws IndexOutOfBoundsException.
        int fields = Integer.parseInt(new String(reply, 0, MSGLEN).trim());
        int pos = MSGLEN;
        for (int i = 0; i < fields; i++) {
            int len = Integer.parseInt(new String(reply, pos, MSGLEN).trim());
            pos += MSGLEN;
            byte[] field = new byte[len];
            System.arraycopy(reply, pos, field, 0, len);
            // Strings are decoded with the platform default charset.
            addElement(asString ? (Object) new String(field) : field);
            // Example: count "2", then "3" and "abc", then "1" and "x" leaves pos at 10+10+3+10+1
            // = 34.
            pos += len;
        }
    }
}
