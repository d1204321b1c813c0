package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Supports SHIFT_OUT / SHIFT_IN
 * It uses IBM vendor mappings. For EBCDIC-JEF or JEF, use FUJITSU-JAPAN.
 *
 * <code>Charset cs = Charset.forName("IBM-KANJI_EBCDIC-JP")</code>
 */
public class IBM_Kanji_EBCDIC_JP_Charset extends Charset {
  public IBM_Kanji_EBCDIC_JP_Charset() {
    super("IBM-KANJI_EBCDIC-JP",
          new String[] { // aliases
            "IBM-JAPAN",
            "IBM-KANJI"});
  }

  /**
   * Both component charsets are subsets, since this charset writes each of them, switching between
   * them with shift bytes.
   */
  @Override public boolean contains(Charset cs) {
    return (cs instanceof IBM_Kanji_EBCDIC_JP_Charset ||
            cs instanceof EBCDIC_JP_Charset           ||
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
