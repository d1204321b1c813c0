package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Supports SHIFT_OUT / SHIFT_IN
 * It uses IBM vendor mappings. For JEF, use JEF-KANJI.
 *
 * <code>Charset cs = Charset.forName("IBM-KANJI_NO-MIX");</code>
 */
public final class IBM_Kanji_No_Mix_Charset extends Charset {
    /* SHIFT OUT byte value */
    public static final int SHIFT_OUT = 0x0e;

    /* SHIFT IN byte value */
    public static final int SHIFT_IN  = 0x0f;

    public IBM_Kanji_No_Mix_Charset() {
      super("IBM-KANJI_NO-MIX", null);
    }

    /**
     * No other charset is contained, not even the mixed IBM ones.
     */
    @Override public boolean contains(Charset cs) {
      return (cs instanceof IBM_Kanji_No_Mix_Charset);
    }

    @Override public CharsetDecoder newDecoder() {
      return IBMJapanDecoder.createDecoder(this);
    }

    @Override public CharsetEncoder newEncoder() {
      return IBMJapanEncoder.createEncoder(this);
    }
}
