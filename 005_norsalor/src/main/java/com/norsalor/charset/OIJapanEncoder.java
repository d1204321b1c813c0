/*
 * Encodes chars into Shift-JIS bytes through one shared table of byte arrays indexed by char, with
 * an optional custom mapping tried first. encodeLoop takes a single char, or a surrogate pair when
 * a trail follows a lead, and looks it up. On a miss under REPLACE it picks a one- or two-byte
 * replacement; otherwise it rewinds and reports the chars as unmappable. Private-use chars
 * 0xEA00-0xEAFF without an entry become the single byte that OIJapanDecoder mapped them from.
 * isTwoByteChar lets other classes in the package ask the same table for a char's length.
 */
package com.norsalor.charset;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class OIJapanEncoder extends Replace2Encoder  implements CustomizableCoder{  // For SJIS, OIJapanEncoder

    /**
     * A null entry means the char has no Shift-JIS encoding.
     */
    private final byte[][] mapping; // static, don't modify
    private CustomCharMapping cstmMap;

    /**
     * Same range as OIJapanDecoder.UNDEF_START through its last one-byte code.
     */
    private final int undefStart = 0xea00;
    private final int undefEnd = 0xeaff;

    /**
     * The one-byte replacement goes to the superclass, and the two-byte one is installed through
     * replaceWith2 in the constructor.
     */
    private static final byte[] DFLT_SJIS_REPLACE_WITH1 = new byte[] {(byte)0x3F};
    private static final byte[] DFLT_SJIS_REPLACE_WITH2 = new byte[] {(byte)0x81, (byte)0x48};

    private static boolean tablesLoaded = false;
    private static final byte[][] unicode_to_sjis = new byte[0x10000][];
    /**
     * Reused for each surrogate pair, one per instance.
     */
    private char[] sgTemp = new char[2];

    static {
        try {
            // On failure the class does not initialize, so encoders are never built over an empty
            // table.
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
        OI_CharsetProvider.loadTable("OI-Shift_JIS.encode.txt", unicode_to_sjis, true);
        tablesLoaded = true;
    }


    public static OIJapanEncoder createEncoder(Charset cs)  {
        // Every mapped char is written as one or two bytes.
        float avgBytesPerChar = 2.0f;
        float maxBytesPerChar = 2.0f;
        return new OIJapanEncoder(cs, avgBytesPerChar, maxBytesPerChar);
    }

    private OIJapanEncoder(Charset cs,
                       float avgBytesPerChar, float maxBytesPerChar) {
        super(cs, avgBytesPerChar, maxBytesPerChar, DFLT_SJIS_REPLACE_WITH1);
        // All three SJIS charsets share the table and the two-byte replacement, and any other
        // charset is rejected.
        if (cs instanceof OI_SJIS_Charset || cs instanceof OI_SJIS_Sgl_Charset || cs instanceof OI_SJIS_Dbl_Charset) {
            mapping = unicode_to_sjis; // SJIS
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
            // A lead with nothing after it is put back and UNDERFLOW returned, so the pair can be
            // completed from the next input.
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
                    // ch2 is not a trail, so the loop backs up one char to encode ch2 separately
                    // on the next pass.
                    in.position(in.position() - 1);
                }
            }

            byte[] bytes;
            // A pair never has a table entry and always goes to the miss handling below.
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
                    // Both the decoder's UNDEF_OBJ marker and any pair stand for a two-byte code,
                    // so the two-byte replacement is used.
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
                    // Without REPLACE, the one or two chars are rewound and reported, so IGNORE or
                    // REPORT acts on exactly them.
                    in.position(in.position() - charsRead);
                    return CoderResult.unmappableForLength(charsRead);
                }
            }

            // The chars are put back so that no partial code is ever written when the output is
            // short.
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
     * Accepts only the one- and two-byte lengths that the replacement branches write.
     */
    public boolean isLegalReplacement(byte[] repl) {
        return (repl.length == 1 || repl.length == 2);
    }


    /**
     * Looks only at the shared table and ignores any custom mapping, so a char with no entry
     * counts as not two-byte.
     */
    static boolean isTwoByteChar(char ch) {
        byte[] bytes = unicode_to_sjis[ch];
        return bytes != null && bytes.length == 2;
    }
}
