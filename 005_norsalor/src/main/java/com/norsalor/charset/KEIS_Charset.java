/*
 * Declares the KEIS charset with no aliases. Its coders are built by the shared JIS factories,
 * each given this instance.
 */
package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Creates an OIJISEncoder/OIJISDecoder object.
 *
 */
public class KEIS_Charset extends Charset {

    public KEIS_Charset() {
      super("KEIS", null);
    }

    /**
     * Contains only itself, so no other charset is reported as a subset.
     */
    @Override public boolean contains(Charset cs) {
      return (cs instanceof KEIS_Charset);
    }

    @Override public CharsetDecoder newDecoder() {
      return OIJISDecoder.createDecoder(this);
    }

    @Override public CharsetEncoder newEncoder() {
      return OIJISEncoder.createEncoder(this);
    }
}
