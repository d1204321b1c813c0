package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Supports SHIFT_OUT / SHIFT_IN
 * It uses Fujitsu vendor mappings. For EBCDIC-IBM or IBM, use IBM-KANJI_EBCDIC-JP.
 *
 * <code>Charset cs = Charset.forName("JEF-KANJI_EBCDIC")</code>
 */
public class JEF_Kanji_EBCDIC_Charset extends Charset {
  public JEF_Kanji_EBCDIC_Charset() {
    super("JEF-KANJI_EBCDIC",
          new String[] {       // aliases
            "FUJITSU-JAPAN"
          });
  }

  /**
   * Contains the single-byte EBCDIC-JEF part and the pure JEF kanji charset.
   */
  @Override public boolean contains(Charset cs) {
    return (cs instanceof JEF_Kanji_EBCDIC_Charset ||
            cs instanceof EBCDIC_JEF_Charset       ||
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
