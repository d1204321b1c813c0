package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Single byte only: Fujitsu vendor single-byte EBCDIC with lower case letters.
 *
 * <code>Charset cs = Charset.forName("EBCDIC-JEF")</code>
 */
public final class EBCDIC_JEF_Charset extends Charset {
    public EBCDIC_JEF_Charset() {
      // There are no aliases, so Charset.forName finds this charset under this exact name only.
      super("EBCDIC-JEF", null);
    }

    @Override public boolean contains(Charset cs) {
      // This contains only itself, even where another charset shares its single-byte table.
      return (cs instanceof EBCDIC_JEF_Charset);
    }

    @Override public CharsetDecoder newDecoder() {
      // IBMJapanDecoder picks its table by this class, so a new charset class must be added there
      // too.
      return IBMJapanDecoder.createDecoder(this);
    }

    @Override public CharsetEncoder newEncoder() {
      return IBMJapanEncoder.createEncoder(this);
    }
}
