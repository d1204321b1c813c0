/*
 * Encodes chars into KEIS or JIPSE bytes through a shared table of byte arrays indexed by char,
 * with an optional custom mapping tried first. encodeLoop takes one char, or a surrogate pair when
 * a lead is followed by a trail, and looks it up. On a miss it either picks a replacement itself
 * under REPLACE or reports the chars as unmappable. Private-use chars 0xEA00-0xEAFF that have no
 * table entry are turned back into the single byte that OIJISDecoder made them from. The static
 * initializer fills both tables once.
 */
package com.norsalor.charset;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class OIJISEncoder extends Replace2Encoder  implements CustomizableCoder{

    /**
     * A null entry marks a char with no encoding, and the arrays are shared by every instance.
     */
    private final byte[][] mapping; // static, don't modify
    private CustomCharMapping cstmMap;

    /**
     * This is the same range OIJISDecoder uses for undefined one-byte codes.
     */
    private final int undefStart = 0xea00;
    private final int undefEnd = 0xeaff;

    /**
     * The one-byte replacement goes to the superclass, and the two-byte one is set through
     * replaceWith2 for double-byte misses.
     */
    private static final byte[] DFLT_SJIS_REPLACE_WITH1 = new byte[] {(byte)0x3F};
    private static final byte[] DFLT_SJIS_REPLACE_WITH2 = new byte[] {(byte)0x81, (byte)0x48};

    private static boolean tablesLoaded = false;
    private static final byte[][] unicode_to_jipse = new byte[0x10000][];
    private static final byte[][] unicode_to_keis = new byte[0x10000][];
    /**
     * Scratch space for building a surrogate-pair string, held one per instance.
     */
    private char[] sgTemp = new char[2];

    static {
        try {
            // If loading fails, the class cannot initialize, so no encoder can be created without
            // its tables.
            loadTables();
        } catch (IOException e) {
            throw new RuntimeException("Unable to load resource for " +
                                       "OIJapanEncoder:" + e);
        }
    }
    
    private static synchronized void loadTables() throws IOException {
        if (tablesLoaded) {
            return;
        }
        OI_CharsetProvider.loadTable("KEIS.encode.txt", unicode_to_keis, false);
        OI_CharsetProvider.loadTable("JIPSE.encode.txt", unicode_to_jipse, false);
        tablesLoaded = true;
    }


    public static OIJISEncoder createEncoder(Charset cs)  {
        // Each mapped char is written as one or two bytes, and 2.0 covers the worst case.
        float avgBytesPerChar = 2.0f;
        float maxBytesPerChar = 2.0f;
        return new OIJISEncoder(cs, avgBytesPerChar, maxBytesPerChar);
    }

    private OIJISEncoder(Charset cs,
                       float avgBytesPerChar, float maxBytesPerChar) {
        super(cs, avgBytesPerChar, maxBytesPerChar, DFLT_SJIS_REPLACE_WITH1);
        // Both charsets use the same two-byte replacement, and any other charset is rejected.
        if (cs instanceof KEIS_Charset) {
            mapping = unicode_to_keis;  // KEIS
            replaceWith2(DFLT_SJIS_REPLACE_WITH2);

        } else if (cs instanceof JIPSE_Charset) {
            mapping = unicode_to_jipse; // JIPS
            replaceWith2(DFLT_SJIS_REPLACE_WITH2);
        }
        else
            throw new IllegalArgumentException("" + cs);
    }

    public void setCustomCharMapping(CustomCharMapping ccm) {
        cstmMap = ccm;
    }

    protected CoderResult encodeLoop(CharBuffer in,
                                     ByteBuffer out) {
        while (in.hasRemaining()) {
            // Try to get a UTF-16 character pair if possible
            String chPair = null;
            int charsRead = 1;

            char ch = in.get();
            // A lead surrogate at the end of the buffer is rewound and UNDERFLOW is returned, so
            // it is read again with its trail on the next call.
            if (OI_CharsetProvider.isLead(ch)) {
                if (!in.hasRemaining()) {
                    // Buffer underflow - return to caller
                    in.position(in.position() - 1);
                    return CoderResult.UNDERFLOW; 
                }
                char ch2 = in.get();
                if (OI_CharsetProvider.isTrail(ch2)) {
                    charsRead = 2;
                    sgTemp[0] = ch;
                    sgTemp[1] = ch2;
                    chPair = new String(sgTemp);
                } else {
                    // The lead is not followed by a trail, so the loop steps back over ch2 to
                    // encode it on the next pass, and ch goes through the table alone.
                    in.position(in.position() - 1);
                }
            }

            byte[] bytes;
            // Pairs have no table entry, so they always end up in the replacement or unmappable
            // branch below.
            if (chPair != null) {
                bytes = null;
            } else if (cstmMap != null) {
                bytes = cstmMap.encode(ch);
                if (bytes == null) 
                    bytes = mapping[ch];
            }
            else
                bytes = mapping[ch];


            if (bytes == null) {
                if (unmappableCharacterAction() ==  CodingErrorAction.REPLACE) {
                    // UNDEF_OBJ, the decoder's marker for an undefined two-byte code, and any pair
                    // both get the two-byte replacement.
                    if (ch == OI_CharsetProvider.UNDEF_OBJ || chPair != null) {
                        bytes = replacement2();
                    } else {
                        // Restore one-byte undefined characters
                        if (undefStart <= ch && ch <= undefEnd) {
                            bytes = new byte[1];
                            bytes[0] = (byte)(ch - undefStart);
                        } else {
                            bytes = replacement();
                        }
                    }
                } else {
                    // Rewinds one or two chars so that IGNORE or REPORT applies to exactly that
                    // input.
                    in.position(in.position() - charsRead);
                    return CoderResult.unmappableForLength(charsRead);
                }
            }

            // Rewinding keeps the chars in the input, so the whole code is written in one piece
            // after the caller drains the buffer.
            if (out.remaining() < bytes.length) {
                // Buffer overflow
                in.position(in.position() - charsRead);
                return CoderResult.OVERFLOW;
            }
            out.put(bytes);
        }

        return CoderResult.UNDERFLOW;
    }

    
    /**
     * Replacements of one or two bytes are accepted, matching the two replacement lengths this
     * encoder writes.
     */
    public boolean isLegalReplacement(byte[] repl) {
        return (repl.length == 1 || repl.length == 2);
    }


}
