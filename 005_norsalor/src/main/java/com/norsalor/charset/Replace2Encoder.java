package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * An encoder that holds a second, two-byte replacement besides the usual one, for unmappable
 * characters that must keep the width of a two-byte code.
 */
public abstract class Replace2Encoder extends CharsetEncoder {
  private byte[] replacement2;

  protected Replace2Encoder(Charset cs, float avgBytesPerChar, float maxBytesPerChar, byte[] replacement) {
    super(cs, avgBytesPerChar, maxBytesPerChar, replacement);
    // Until replaceWith2 is called, the two-byte replacement equals the ordinary replacement.
    replacement2 = replacement;
  }

  public final byte[] replacement2() {
    return replacement2;
  }

  /**
   * Sets the two-byte replacement; it must be legal for this encoder, as replaceWith checks.
   */
  public final Replace2Encoder replaceWith2(byte[] newReplacement) {
    // The checks match replaceWith: null, empty, or bytes this encoder cannot decode back are
    // rejected.
    if (newReplacement == null || newReplacement.length == 0 || !isLegalReplacement(newReplacement))
      throw new IllegalArgumentException("Illegal replacement");
    // The array is cloned so later changes to the caller's array do not alter the replacement.
    replacement2 = newReplacement.clone();
    return this;
  }
}
