/*
 * Decodes Shift-JIS bytes into chars through one shared 64K-entry table, with an optional custom
 * mapping consulted first. The charset decides how code length is found: the plain charset tests
 * the lead byte, while the single and double variants force one or two bytes for every code.
 * decodeLoop rewinds any code it cannot finish, so the framework can call again with more input or
 * output room. Undefined one-byte codes map into private use 0xEA00-0xEAFF, which OIJapanEncoder
 * maps back.
 */
package com.norsalor.charset;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * CharsetDecoder for Shift-JIS.
 */
public class OIJapanDecoder extends CharsetDecoder implements CustomizableCoder {  // SJIS Decoder, OIJapanDecoder

    /**
     * The first Unicode private use character, used for
     * undefined one-byte codes.
     */
    static final char UNDEF_START = '\ueA00';

    /**
     * This is the SJIS table for all three accepted charsets, and only the number of bytes per
     * code differs between them.
     */
    private final char[] mapping;
    /**
     * Both are false for the plain charset, which leaves the lead-byte test in charge.
     */
    private final boolean forceSingle, forceDouble;
    private CustomCharMapping cstmMap;

    /**
     * Makes loadTables a no-op after its first successful run.
     */
    private static boolean tablesLoaded = false;
    private static char[] sjis_to_unicode = new char[0x10000];

    static {
        try {
            // An I/O failure here stops class initialization, so no decoder exists without a
            // filled table.
            loadTables();
        } catch (IOException e) {
            throw new RuntimeException("Unable to load resource for " +
                                       "OIJapanDecoder:" + e);
        }
    }

    private static synchronized void loadTables() throws IOException {
        if (tablesLoaded) {
            return;
        }
        OI_CharsetProvider.loadTable("OI-Shift_JIS.decode.txt", sjis_to_unicode, true);
        tablesLoaded = true;
    }


    public static OIJapanDecoder createDecoder(Charset cs) {
        // One or two bytes yield one char, so there is never more than one char per byte.
        float avgCharsPerByte = 0.5f;
        float maxCharsPerByte = 1.0f;
        return new OIJapanDecoder(cs, avgCharsPerByte, maxCharsPerByte);
    }

    private OIJapanDecoder(Charset cs,
                       float avgCharsPerByte, float maxCharsPerByte) {
        super(cs, avgCharsPerByte, maxCharsPerByte);
        // Only the three SJIS charsets are accepted, and anything else is rejected.
        if (cs instanceof OI_SJIS_Charset || cs instanceof OI_SJIS_Sgl_Charset || cs instanceof OI_SJIS_Dbl_Charset)
            mapping = sjis_to_unicode; // SJIS
        else
            throw new IllegalArgumentException("" + cs);
        forceSingle = cs instanceof OI_SJIS_Sgl_Charset;
        forceDouble = cs instanceof OI_SJIS_Dbl_Charset;
    }

    /**
     * Example: 0x93 or 0xE0 starts a two-byte code, while 0x41 and 0xA1 are single bytes.
     */
    private static boolean isTwoByteSJIS(int firstByte) {
        return (0x81 <= firstByte && firstByte <= 0x9F)
            || (0xE0 <= firstByte && firstByte <= 0xFC);
    }

    public void setCustomCharMapping(CustomCharMapping ccm) {
        cstmMap = ccm;
    }

    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        int[] bytesRead = new int[2];

        while (in.hasRemaining()) {
            bytesRead[0] = 0xFF & (int)in.get();
            int byteCount = isTwoByteSJIS(bytesRead[0]) ? 2 : 1;
            // Forcing is applied after the lead test, so under the double variant even 0x41 takes
            // a second byte.
            if (forceSingle) byteCount = 1;
            else if (forceDouble) byteCount = 2;

            if (byteCount == 2) {
                // Only a lead byte remains, so it is stepped back over and the loop exits, asking
                // the caller for more input through UNDERFLOW.
                if (!in.hasRemaining()) {
                    in.position(in.position() - 1);
                    break;
                }
                bytesRead[1] = 0xFF & (int)in.get();
            }

            char toPut; 
            int byteVal = (byteCount == 2) ? OI_CharsetProvider.getBigEndianInt(bytesRead, 2) : bytesRead[0];

            // A custom result other than UNDEF_CHAR overrides the table, and UNDEF_CHAR falls back
            // to it.
            if (cstmMap != null) {
                toPut = cstmMap.decode(bytesRead, byteCount); 
                if (toPut == OI_CharsetProvider.UNDEF_CHAR) {
                    toPut = mapping[byteVal];
                }
            }
            else 
                toPut = mapping[byteVal];

            // One-byte codes always end up as private-use chars, so only two-byte codes can reach
            // the replace or unmappable path.
            if (toPut == OI_CharsetProvider.UNDEF_CHAR) {
                if (byteCount == 1) {
                    // Mapping undefined one-byte codes to Unicode
                    // private use 0xEA00-0xEAFF
                    toPut = (char) (byteVal + UNDEF_START);
                } else {
                    if (unmappableCharacterAction() == CodingErrorAction.REPLACE) {
                        if (byteCount == 2) {
                            toPut = OI_CharsetProvider.UNDEF_OBJ;
                        }
                    } else {
                        // The whole code is rewound so that the framework's reported length covers
                        // exactly its bytes.
                        in.position(in.position() - byteCount);
                        return CoderResult.unmappableForLength(byteCount);
                    }
                }
            }

            // Rewinding on overflow means the code is looked up again in full on the next call.
            if (!out.hasRemaining()) {
                in.position(in.position() - byteCount);
                return CoderResult.OVERFLOW;
            }
            out.put(toPut);
        }

        return CoderResult.UNDERFLOW;
    }    
}
