package com.norsalor.charset;

/**
 * A decoder or encoder whose built-in table can be overridden, character by character, by a
 * user's CustomCharMapping.
 */
public interface CustomizableCoder {
  /**
   * In IBMJapanDecoder, null turns the override off and only the built-in table decides.
   */
  void setCustomCharMapping(CustomCharMapping ccm);
}
