package com.norsalor.charset;

/**
 * Receives the events an encoder reports while encoding, such as a replaced two-byte character.
 */
public interface EncodeListener {
  /**
   * This is called during encoding, once for each event the encoder reports.
   */
  void onEncodeEvent(CodingEvent event);
}
