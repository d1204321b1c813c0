/*
 * Declares the charset that mixes EBCDIK single-byte codes with IBM double-byte kanji. Both coders
 * come from the shared IBM Japan factories, which choose tables by this class.
 */
package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Supports SHIFT_OUT / SHIFT_IN
 * It uses IBM vendor mappings. For EBCDIK-JEF, use JEF-KANJI_EBCDIK.
 *
 * <code>Charset cs = Charset.forName("IBM-KANJI_EBCDIK-JP")</code>
 */
public final class IBM_Kanji_EBCDIK_JP_Charset extends Charset {
    /**
     * Null aliases leave the canonical name as the only lookup key.
     */
    public IBM_Kanji_EBCDIK_JP_Charset() {
      super("IBM-KANJI_EBCDIK-JP",
            null);
    }

    /**
     * Claims plain EBCDIK-JP and the kanji-only charset, whose codes are both loaded into this
     * encoder's table.
     */
    @Override public boolean contains(Charset cs) {
      return (cs instanceof IBM_Kanji_EBCDIK_JP_Charset ||
              cs instanceof EBCDIK_JP_Charset           ||
              cs instanceof IBM_Kanji_No_Mix_Charset
             );
    }

    @Override public CharsetDecoder newDecoder() {
      return IBMJapanDecoder.createDecoder(this);
    }

    @Override public CharsetEncoder newEncoder() {
      return IBMJapanEncoder.createEncoder(this);
    }
}
