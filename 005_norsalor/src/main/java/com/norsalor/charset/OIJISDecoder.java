/*
 * Decodes KEIS or JIPSE bytes into chars. It uses a shared 64K-entry lookup table that the
 * constructor picks by charset, and an optional per-instance custom mapping is tried before the
 * table. The static initializer fills both tables once, before any instance exists. decodeLoop
 * reads a lead byte, decides whether a second byte belongs to the code, looks the code up, and
 * turns undefined one-byte codes into private-use chars that OIJISEncoder can turn back. Any code
 * that cannot be finished in one call is rewound, so the framework can call again with more input
 * or more output room.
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
 * CharsetDecoder for KEIS and JIPSE.
 */
public class OIJISDecoder extends CharsetDecoder implements CustomizableCoder {

    /**
     * The first Unicode private use character, used for
     * undefined one-byte codes.
     */
    static final char UNDEF_START = '\ueA00';

    /**
     * Shared static table chosen by the constructor, indexed by the one-byte value or by the value
     * built from both bytes.
     */
    private final char[] mapping;
    /**
     * When either is set, it overrides the lead-byte test, so every code is read as one byte or as
     * two bytes.
     */
    private final boolean forceSingle, forceDouble;
    /**
     * Set after construction and null by default, in which case only the table is used.
     */
    private CustomCharMapping cstmMap; 

    /**
     * Guards loadTables so that a repeated call leaves the filled tables untouched.
     */
    private static boolean tablesLoaded = false;
    private static char[] jipse_to_unicode = new char[0x10000];
    private static char[] keis_to_unicode = new char[0x10000];

    static {
        try {
            // A load failure becomes an unchecked exception here, so the class fails to initialize
            // and no decoder can exist without its tables.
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
        OI_CharsetProvider.loadTable("JIPSE.decode.txt", jipse_to_unicode, true);
        OI_CharsetProvider.loadTable("KEIS.decode.txt", keis_to_unicode, true);
        tablesLoaded = true;
    }


    public static OIJISDecoder createDecoder(Charset cs) {
        // Each char comes from one or two bytes, which gives at most one char per byte and half a
        // char per byte for double-byte text.
        float avgCharsPerByte = 0.5f;
        float maxCharsPerByte = 1.0f;
        return new OIJISDecoder(cs, avgCharsPerByte, maxCharsPerByte);
    }

    private OIJISDecoder(Charset cs,
                       float avgCharsPerByte, float maxCharsPerByte) {
        super(cs, avgCharsPerByte, maxCharsPerByte);
        // Only KEIS and JIPSE have a table; any other charset is rejected.
        if (cs instanceof KEIS_Charset)
            mapping = keis_to_unicode;   // KEIS
        else if (cs instanceof JIPSE_Charset)
            mapping = jipse_to_unicode;  // JIPSE
        else
            throw new IllegalArgumentException("" + cs);
        forceSingle = cs instanceof OI_SJIS_Sgl_Charset;
        forceDouble = cs instanceof OI_SJIS_Dbl_Charset;
    }

    /**
     * Lead bytes 0x81-0x9F and 0xE0-0xFC start a two-byte code, so 0x82 takes the next byte too
     * while 0x41 stands alone.
     */
    private static boolean isTwoBytejis(int firstByte) {
        return (0x81 <= firstByte && firstByte <= 0x9F)
            || (0xE0 <= firstByte && firstByte <= 0xFC);
    }

    public void setCustomCharMapping(CustomCharMapping ccm) {
        cstmMap = ccm;
    }

    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        // Reused for every code. Slot 1 keeps a stale byte after a one-byte code, which is why
        // byteCount is passed along with it.
        int[] bytesRead = new int[2];

        while (in.hasRemaining()) {
            bytesRead[0] = 0xFF & (int)in.get();
            int byteCount = isTwoBytejis(bytesRead[0]) ? 2 : 1;
            if (forceSingle) byteCount = 1;
            else if (forceDouble) byteCount = 2;

            if (byteCount == 2) {
                // Only the lead of a two-byte code is left, so it is stepped back over and read
                // again with its second byte on the next call, after the loop returns UNDERFLOW.
                if (!in.hasRemaining()) {
                    in.position(in.position() - 1);
                    break;
                }
                bytesRead[1] = 0xFF & (int)in.get();
            }

            char toPut; 
            int byteVal = (byteCount == 2) ? OI_CharsetProvider.getBigEndianInt(bytesRead, 2) : bytesRead[0];

            // The custom mapping wins, and UNDEF_CHAR from it means no override, so the table is
            // consulted.
            if (cstmMap != null) {
                toPut = cstmMap.decode(bytesRead, byteCount); 
                if (toPut == OI_CharsetProvider.UNDEF_CHAR) {
                    toPut = mapping[byteVal];
                }
            }
            else 
                toPut = mapping[byteVal];

            if (toPut == OI_CharsetProvider.UNDEF_CHAR) {
                if (byteCount == 1) {
                    // Mapping undefined one-byte codes to Unicode
                    // private use 0xEA00-0xEAFF
                    toPut = (char) (byteVal + UNDEF_START);
                } else {
                    // Under REPLACE an undefined two-byte code becomes UNDEF_OBJ. Otherwise both
                    // bytes are rewound and reported as unmappable, so the framework applies the
                    // chosen action to exactly them.
                    if (unmappableCharacterAction() == CodingErrorAction.REPLACE) {
                        if (byteCount == 2) {
                            toPut = OI_CharsetProvider.UNDEF_OBJ;
                        }
                    } else {
                        in.position(in.position() - byteCount);
                        return CoderResult.unmappableForLength(byteCount);
                    }
                }
            }

            // With no room left, the bytes of this code are rewound so that it is decoded again
            // once the caller drains the output.
            if (!out.hasRemaining()) {
                in.position(in.position() - byteCount);
                return CoderResult.OVERFLOW;
            }
            out.put(toPut);
        }

        return CoderResult.UNDERFLOW;
    }    
}
