/*
 * Registers the single-byte Fujitsu EBCDIK charset under the name EBCDIK-JEF. Both coders come
 * from the shared IBM Japan classes, which pick their tables by this class.
 */
package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Single byte only: Fujitsu vendor single-byte EBCDIC with katakana.
 *
 * <code>Charset cs = Charset.forName("EBCDIK-JEF")</code>
 */
public final class EBCDIK_JEF_Charset extends Charset {
    public EBCDIK_JEF_Charset() {
      // A null alias array gives the charset no aliases.
      super("EBCDIK-JEF", null);
    }

    @Override public boolean contains(Charset cs) {
      // Contains only itself, so every other charset gives false, even another EBCDIK or JEF
      // layout.
      return (cs instanceof EBCDIK_JEF_Charset);
    }

    @Override public CharsetDecoder newDecoder() {
      // Each call builds a fresh decoder with its own shift state.
      return IBMJapanDecoder.createDecoder(this);
    }

    @Override public CharsetEncoder newEncoder() {
      return IBMJapanEncoder.createEncoder(this);
    }
}
