package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Single byte only: IBM vendor single-byte EBCDIC with lower case letters (CCSID 1027).
 *
 * <code>Charset cs = Charset.forName("EBCDIC-JP")</code>
 */
public final class EBCDIC_JP_Charset extends Charset {
    public EBCDIC_JP_Charset() {
      // There are no aliases, so only the exact name "EBCDIC-JP" resolves to this charset.
      super("EBCDIC-JP", null);
    }

    @Override public boolean contains(Charset cs) {
      // This contains only itself, not the kanji charsets that share its single-byte table.
      return (cs instanceof EBCDIC_JP_Charset);
    }

    @Override public CharsetDecoder newDecoder() {
      // IBMJapanDecoder chooses the EBCDIC-JP table and the U+E800 undefined window from this
      // class.
      return IBMJapanDecoder.createDecoder(this);
    }

    @Override public CharsetEncoder newEncoder() {
      return IBMJapanEncoder.createEncoder(this);
    }
}
