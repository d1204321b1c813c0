package com.norsalor.charset;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's named set of byte-to-byte overrides between a source and a destination charset, e.g.
 * SJIS_TO_EBCDIC maps OI-Shift_JIS bytes to the EBCDIC-JP bytes wanted for them. An encoder of
 * the destination charset asks encode(ch) for the destination bytes of a character (the character
 * as source bytes, looked up in the details); a decoder of the source charset asks decode for the
 * character of source bytes (the mapped destination bytes, decoded by the destination charset).
 */
public class CustomCharMapping implements Serializable {
  private static final long serialVersionUID = 1L;

  private int id;
  private String name;
  private String srcCharset;
  private String destCharset;
  /**
   * Kept in the order added, and equals compares details position by position.
   */
  private final List<MappingDetail> details = new ArrayList<MappingDetail>();

  /** Built from the details on first use and dropped whenever they change. */
  private transient Map<Character, byte[]> encodeMap;
  private transient Map<String, Character> decodeMap;

  public CustomCharMapping() {
  }

  public CustomCharMapping(String name, String srcCharset, String destCharset) {
    this.name = name;
    this.srcCharset = srcCharset;
    this.destCharset = destCharset;
  }

  public int getId() { return id; }
  public void setId(int id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getSrcCharset() { return srcCharset; }
  /**
   * Both maps come from decoding with these charsets, so changing one drops them.
   */
  public void setSrcCharset(String srcCharset) { this.srcCharset = srcCharset; clearMaps(); }
  public String getDestCharset() { return destCharset; }
  public void setDestCharset(String destCharset) { this.destCharset = destCharset; clearMaps(); }

  public synchronized void addDetail(byte[] srcBytes, byte[] destBytes) {
    details.add(new MappingDetail(srcBytes, destBytes));
    clearMaps();
  }

  public synchronized MappingDetail[] getDetails() {
    // Returns a new array, so callers cannot change the list, but the detail objects inside are
    // shared.
    return details.toArray(new MappingDetail[details.size()]);
  }

  /** Hex text of the bytes, "0x" and two lowercase digits a byte; also the key of decodeMap. */
  public String getByteKey(byte[] bytes) {
    StringBuilder key = new StringBuilder("0x");
    for (int i = 0; i < bytes.length; i++)
      key.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
    return key.toString();
  }

  /**
   * The destination bytes for ch, or null when no detail maps it.
   */
  public byte[] encode(char ch) {
    buildMaps();
    return encodeMap.get(ch);
  }

  /**
   * The character for the first byteCount source bytes (each 0 to 255), or U+FFFD when no detail
   * maps them.
   */
  public char decode(int[] bytes, int byteCount) {
    buildMaps();
    byte[] src = new byte[byteCount];
    // Values above 255 keep only their low eight bits, and byteCount must not exceed bytes.length.
    for (int i = 0; i < byteCount; i++)
      src[i] = (byte) bytes[i];
    Character ch = decodeMap.get(getByteKey(src));
    return ch == null ? OI_CharsetProvider.UNDEF_CHAR : ch.charValue();
  }

  private synchronized void clearMaps() {
    encodeMap = null;
    decodeMap = null;
  }

  private synchronized void buildMaps() {
    // Built once and reused until clearMaps forces a rebuild on the next use.
    if (encodeMap != null) return;
    Map<Character, byte[]> enc = new HashMap<Character, byte[]>();
    Map<String, Character> dec = new HashMap<String, Character>();
    for (MappingDetail detail : details) {
      // A detail missing either side is skipped.
      if (detail.srcBytes == null || detail.destBytes == null) continue;
      char srcChar = toChar(srcCharset, detail.srcBytes);
      char destChar = toChar(destCharset, detail.destBytes);
      // A source that does not decode to exactly one character cannot be found by encode(char), so
      // it is left out. For the same character or the same source bytes, a later detail replaces
      // an earlier one.
      if (srcChar != OI_CharsetProvider.UNDEF_CHAR) enc.put(srcChar, detail.destBytes);
      if (destChar != OI_CharsetProvider.UNDEF_CHAR) dec.put(getByteKey(detail.srcBytes), destChar);
    }
    // decodeMap is set first because a non-null encodeMap is what marks the maps as built.
    decodeMap = dec;
    encodeMap = enc;
  }

  /** The one character that the bytes stand for in the charset, else U+FFFD. */
  private static char toChar(String charsetName, byte[] bytes) {
    if (charsetName == null) return OI_CharsetProvider.UNDEF_CHAR;
    try {
      CharsetDecoder decoder = OI_CharsetProvider.forName(charsetName).newDecoder();
      // REPORT makes malformed or unmappable bytes throw, so they end as U+FFFD rather than as a
      // replacement character.
      decoder.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
      CharBuffer chars = decoder.decode(ByteBuffer.wrap(bytes));
      // Bytes that decode to no character or to several are not one mapping target.
      return chars.length() == 1 ? chars.get(0) : OI_CharsetProvider.UNDEF_CHAR;
    } catch (Exception e) {
      return OI_CharsetProvider.UNDEF_CHAR;
    }
  }

  @Override public boolean equals(Object o) {
    if (!(o instanceof CustomCharMapping)) return false;
    CustomCharMapping other = (CustomCharMapping) o;
    // String.valueOf lets null fields compare equal to each other without a NullPointerException.
    if (!String.valueOf(name).equals(String.valueOf(other.name))
        || !String.valueOf(srcCharset).equals(String.valueOf(other.srcCharset))
        || !String.valueOf(destCharset).equals(String.valueOf(other.destCharset)))
      return false;
    MappingDetail[] mine = getDetails(), theirs = other.getDetails();
    if (mine.length != theirs.length) return false;
    for (int i = 0; i < mine.length; i++)
      if (!Arrays.equals(mine[i].srcBytes, theirs[i].srcBytes) || !Arrays.equals(mine[i].destBytes, theirs[i].destBytes))
        return false;
    return true;
  }

  @Override public int hashCode() {
    // Only the name is hashed. Objects that are equal have equal names, so their hashes agree.
    return String.valueOf(name).hashCode();
  }
}
