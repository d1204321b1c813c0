package com.norsalor.charset;

/**
 * Tells an EncodeListener what an encoder did while coding, e.g. how many two-byte characters it
 * replaced.
 */
public class CodingEvent {
  /**
   * Stored as given; nothing here rejects a negative count.
   */
  private final int replacedCount;

  public CodingEvent(int replacedCount) {
    this.replacedCount = replacedCount;
  }

  public int getReplacedCount() {
    return replacedCount;
  }
}
