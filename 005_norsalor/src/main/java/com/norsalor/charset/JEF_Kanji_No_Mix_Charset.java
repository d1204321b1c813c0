package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Supports SHIFT_OUT / SHIFT_IN
 * It uses Fujitsu vendor mappings. For IBM, use IBM-KANJI_NO-MIX.
 *
 * <code>Charset cs = Charset.forName("JEF-KANJI")</code>
 */
public final class JEF_Kanji_No_Mix_Charset extends Charset {
    /* SHIFT OUT byte value */
    public static final int SHIFT_OUT = 0x28;

    /* SHIFT IN byte value */
    public static final int SHIFT_IN  = 0x29;

    public JEF_Kanji_No_Mix_Charset() {
         super("JEF-KANJI", null);
    }

    /**
     * Contains only itself, so mixed charsets cannot stand in for it.
     */
    @Override public boolean contains(Charset cs) {
      return (cs instanceof JEF_Kanji_No_Mix_Charset);
    }

    @Override public CharsetDecoder newDecoder() {
      return IBMJapanDecoder.createDecoder(this);
    }

    @Override public CharsetEncoder newEncoder() {
      return IBMJapanEncoder.createEncoder(this);
    }
}
