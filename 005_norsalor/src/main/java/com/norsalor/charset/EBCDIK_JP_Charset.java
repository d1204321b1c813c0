/*
 * Registers the IBM single-byte EBCDIK charset under the name EBCDIK-JP. Both coders come from the
 * shared IBM Japan classes, which pick their tables by this class.
 */
package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Single byte only: IBM vendor single-byte EBCDIC with katakana (CCSID 290).
 *
 * <code>Charset cs = Charset.forName("EBCDIK-JP")</code>
 */
public final class EBCDIK_JP_Charset extends Charset {
    public EBCDIK_JP_Charset() {
      // A null alias array gives the charset no aliases.
      super("EBCDIK-JP", null);
    }

    @Override public boolean contains(Charset cs) {
      // Contains only itself, so every other charset gives false, even EBCDIK-JEF.
      return (cs instanceof EBCDIK_JP_Charset);
    }

    @Override public CharsetDecoder newDecoder() {
      // Each call builds a fresh decoder with its own shift state.
      return IBMJapanDecoder.createDecoder(this);
    }

    @Override public CharsetEncoder newEncoder() {
      return IBMJapanEncoder.createEncoder(this);
    }
}
