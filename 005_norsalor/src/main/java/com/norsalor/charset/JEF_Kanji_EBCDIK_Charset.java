/*
 * Declares the charset that mixes EBCDIK single-byte codes with Fujitsu JEF double-byte kanji.
 * Both coders come from the shared IBM Japan factories, which choose tables by this class.
 */
package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Supports SHIFT_OUT / SHIFT_IN
 * It uses Fujitsu Kanji vendor mappings. For EBCDIK-IBM, use IBM-KANJI_EBCDIK-JP.
 *
 * <code>Charset cs = Charset.forName("JEF-KANJI_EBCDIK")</code>
 */
public final class JEF_Kanji_EBCDIK_Charset extends Charset {
    /**
     * Null aliases leave the canonical name as the only lookup key.
     */
    public JEF_Kanji_EBCDIK_Charset() {
      super("JEF-KANJI_EBCDIK",
            null);
    }

    /**
     * Claims plain EBCDIK-JEF and JEF kanji-only, whose codes are both loaded into this encoder's
     * table.
     */
    @Override public boolean contains(Charset cs) {
      return (cs instanceof JEF_Kanji_EBCDIK_Charset ||
              cs instanceof EBCDIK_JEF_Charset       ||
              cs instanceof JEF_Kanji_No_Mix_Charset
             );
    }

    @Override public CharsetDecoder newDecoder() {
      return IBMJapanDecoder.createDecoder(this);
    }

    @Override public CharsetEncoder newEncoder() {
      return IBMJapanEncoder.createEncoder(this);
    }
}
