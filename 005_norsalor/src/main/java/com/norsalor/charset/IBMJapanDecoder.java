package com.norsalor.charset;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes the ten EBCDIC-JP, EBCDIK, IBM kanji and JEF kanji byte layouts that IBMJapanEncoder
 * writes. Kanji layouts switch to two-byte codes on shift-out and back on shift-in; the no-mix
 * ones start in two-byte mode. Undefined single bytes become U+E800/U+E900 plus the byte, undefined
 * kanji codes a supplementary private use character (U+F0000 plus the code), so that the encoder
 * writes the same bytes back.
 */
public class IBMJapanDecoder extends CharsetDecoder implements CustomizableCoder {
  /**
   * This is set only after every table has loaded, so a failed load leaves it false and the next
   * call starts over.
   */
  private static boolean      tablesLoaded = false;
  private static final char[] ebcdic_to_unicode     = new char[0x100];
  private static final char[] ebcdik_to_unicode     = new char[0x100];
  private static final char[] ebcdic_jef_to_unicode = new char[0x100];
  private static final char[] ebcdik_jef_to_unicode = new char[0x100];
  private static final char[] no_sgl_to_unicode     = new char[0x100];
  /**
   * The index is the two-byte code, lead << 8 | trail, so all 65536 codes fit.
   */
  private static final char[] ibm_kanji_to_unicode  = new char[0x10000];
  private static final char[] jef_kanji_to_unicode  = new char[0x10000];

  /** Indexed by the two-byte code: the surrogate pair that stands for an undefined kanji code. */
  static final String[] ibm_kanji_undef = new String[0x10000];
  /**
   * An entry stays null where the table defines the code or the code lies outside the walked
   * ranges; a null entry means the code is unmappable.
   */
  static final String[] jef_kanji_undef = new String[0x10000];

  static {
    // A failure here makes the class unusable: the RuntimeException becomes an
    // ExceptionInInitializerError, and later uses fail with NoClassDefFoundError.
    try {
      loadTables();
    } catch (IOException e) {
      throw new RuntimeException("Unable to load resource for IBMJapanDecoder:" + e);
    }
  }

  /**
   * This is synchronized so that concurrent callers never fill the shared static arrays at the
   * same time.
   */
  static synchronized void loadTables() throws IOException {
    if (tablesLoaded) return;
    OI_CharsetProvider.loadTable("EBCDIC-JP.txt", ebcdic_to_unicode, true);
    OI_CharsetProvider.loadTable("EBCDIK-JP.txt", ebcdik_to_unicode, true);
    OI_CharsetProvider.loadTable("IBM-KANJI.txt", ibm_kanji_to_unicode, true);
    // The JEF tables map one to one, so the encoder's files serve here too (loadTable reads either order)
    OI_CharsetProvider.loadTable("EBCDIC-JEF.encode.txt", ebcdic_jef_to_unicode, true);
    OI_CharsetProvider.loadTable("EBCDIK-JEF.encode.txt", ebcdik_jef_to_unicode, true);
    OI_CharsetProvider.loadTable("JEF-KANJI.encode.txt", jef_kanji_to_unicode, true);
    // The no-mix charsets have no single-byte table, so any byte read while shifted in decodes to
    // U+E800 plus the byte.
    java.util.Arrays.fill(no_sgl_to_unicode, OI_CharsetProvider.UNDEF_CHAR);
    // The same lead and trail ranges that IBMJapanEncoder.mapPrivateUse walks
    mapUndefined(ibm_kanji_to_unicode, ibm_kanji_undef, 0x41, 0x7f, 0x41, 0xfe);
    mapUndefined(jef_kanji_to_unicode, jef_kanji_undef, 0x41, 0xfe, 0xa1, 0xfe);
    tablesLoaded = true;
  }

  /**
   * For example, an undefined code 0x6941 becomes U+F6941, stored as the surrogate pair that the
   * decoder writes out.
   */
  private static void mapUndefined(char[] mapping, String[] undef, int lead1, int lead2, int trail1, int trail2) {
    for (int b1 = lead1; b1 <= lead2; b1++) {
      for (int b2 = trail1; b2 <= trail2; b2++) {
        int code = b1 << 8 | b2;
        if (mapping[code] == OI_CharsetProvider.UNDEF_CHAR) {
          int codePoint = OI_CharsetProvider.SUPP_PRIV_USE_ST + code;
          undef[code] = new String(new char[] { OI_CharsetProvider.getLead(codePoint), OI_CharsetProvider.getTrail(codePoint) });
        }
      }
    }
  }

  public static IBMJapanDecoder createDecoder(Charset cs) {
    return new IBMJapanDecoder(cs);
  }

  private final char[]   sglMapping;
  private final char[]   dblMapping;
  private final String[] undefDbl;
  private final char     undefStart;
  private final int      shiftOut, shiftIn;
  private final boolean  startShifted;
  private boolean        shiftedOut;
  private boolean        lastCharWasCR = false;
  private CustomCharMapping cstmMap;
  private final int[]    bytesRead = new int[2];

  /**
   * One char per byte suffices: a two-byte code gives at most two chars, a surrogate pair.
   */
  private IBMJapanDecoder(Charset cs) {
    super(cs, 1.0f, 1.0f);
    // For single-byte charsets both flags are false, so the two-byte tables are null and the shift
    // codes are -1, which no masked byte equals.
    boolean ibm = cs instanceof IBM_Kanji_No_Mix_Charset || cs instanceof IBM_Kanji_EBCDIC_JP_Charset
        || cs instanceof IBM_Kanji_EBCDIK_JP_Charset;
    boolean jef = cs instanceof JEF_Kanji_No_Mix_Charset || cs instanceof JEF_Kanji_EBCDIC_Charset
        || cs instanceof JEF_Kanji_EBCDIK_Charset;
    if (cs instanceof EBCDIC_JP_Charset || cs instanceof IBM_Kanji_EBCDIC_JP_Charset)
      sglMapping = ebcdic_to_unicode;
    else if (cs instanceof EBCDIK_JP_Charset || cs instanceof IBM_Kanji_EBCDIK_JP_Charset)
      sglMapping = ebcdik_to_unicode;
    else if (cs instanceof EBCDIC_JEF_Charset || cs instanceof JEF_Kanji_EBCDIC_Charset)
      sglMapping = ebcdic_jef_to_unicode;
    else if (cs instanceof EBCDIK_JEF_Charset || cs instanceof JEF_Kanji_EBCDIK_Charset)
      sglMapping = ebcdik_jef_to_unicode;
    else if (cs instanceof IBM_Kanji_No_Mix_Charset || cs instanceof JEF_Kanji_No_Mix_Charset)
      sglMapping = no_sgl_to_unicode;
    else
      throw new IllegalArgumentException("" + cs);
    // Same private use windows as IBMJapanEncoder: EBCDIK layouts use U+E900, the others U+E800
    undefStart = (cs instanceof EBCDIK_JP_Charset || cs instanceof IBM_Kanji_EBCDIK_JP_Charset
        || cs instanceof EBCDIK_JEF_Charset || cs instanceof JEF_Kanji_EBCDIK_Charset) ? '\ue900' : '\ue800';
    // This is null only for single-byte charsets, whose shiftedOut never becomes true.
    dblMapping = ibm ? ibm_kanji_to_unicode : jef ? jef_kanji_to_unicode : null;
    undefDbl = ibm ? ibm_kanji_undef : jef ? jef_kanji_undef : null;
    shiftOut = ibm ? IBM_Kanji_No_Mix_Charset.SHIFT_OUT : jef ? JEF_Kanji_No_Mix_Charset.SHIFT_OUT : -1;
    shiftIn = ibm ? IBM_Kanji_No_Mix_Charset.SHIFT_IN : jef ? JEF_Kanji_No_Mix_Charset.SHIFT_IN : -1;
    // No-mix data has no leading shift-out, so decoding starts in two-byte mode and implReset
    // returns to it.
    startShifted = cs instanceof IBM_Kanji_No_Mix_Charset || cs instanceof JEF_Kanji_No_Mix_Charset;
    shiftedOut = startShifted;
  }

  @Override public void setCustomCharMapping(CustomCharMapping ccm) {
    this.cstmMap = ccm;
  }

  @Override protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
    while (in.hasRemaining()) {
      int start = in.position();
      // The mask gives 0-255, matching the table indices and the shift codes.
      int b = in.get() & 0xff;
      // Shift bytes are consumed even when out is full; they leave lastCharWasCR unchanged, so CR,
      // SI, LF still counts as CR LF.
      if (b == shiftOut || b == shiftIn) {
        shiftedOut = (b == shiftOut);
        continue;
      }
      // This buffer is reused on every character; the custom mapping reads only its first one or
      // two entries.
      bytesRead[0] = b;
      int byteCount = 1;
      char ch;
      String pair = null;
      if (shiftedOut) {
        if (!in.hasRemaining()) {
          // A lead byte without its trail waits for the next input
          in.position(start);
          return CoderResult.UNDERFLOW;
        }
        bytesRead[1] = in.get() & 0xff;
        byteCount = 2;
        int code = OI_CharsetProvider.getBigEndianInt(bytesRead, 2);
        // The custom mapping is tried first; UNDEF_CHAR from it falls through to the table.
        ch = cstmMap != null ? cstmMap.decode(bytesRead, 2) : OI_CharsetProvider.UNDEF_CHAR;
        if (ch == OI_CharsetProvider.UNDEF_CHAR) ch = dblMapping[code];
        if (ch == OI_CharsetProvider.UNDEF_CHAR) {
          pair = undefDbl[code];
          // A null pair means the code lies outside the ranges that mapUndefined walked.
          if (pair == null) {
            // On REPORT or IGNORE the base class acts on this result, skipping or reporting both
            // bytes; only REPLACE is handled here.
            if (unmappableCharacterAction() != CodingErrorAction.REPLACE) {
              in.position(start);
              return CoderResult.unmappableForLength(2);
            }
            // The encoder writes its two-byte replacement for U+FFFC, keeping the field's width
            ch = OI_CharsetProvider.UNDEF_OBJ;
          }
        }
      } else if (lastCharWasCR && b == '\n') {
        // The encoder writes a line feed after a carriage return as the single byte 0x0a
        ch = '\n';
      } else {
        // The custom mapping is tried first; UNDEF_CHAR falls through to the charset's table.
        ch = cstmMap != null ? cstmMap.decode(bytesRead, 1) : OI_CharsetProvider.UNDEF_CHAR;
        if (ch == OI_CharsetProvider.UNDEF_CHAR) ch = sglMapping[b];
        // Single bytes are never unmappable; for example, an undefined 0xa0 becomes U+E8A0, or
        // U+E9A0 under EBCDIK.
        if (ch == OI_CharsetProvider.UNDEF_CHAR) ch = (char) (undefStart + b);
      }

      // This check comes after the lookup and rewinds to the first byte, so the next call decodes
      // the character again; a pair needs two chars.
      if (out.remaining() < (pair == null ? 1 : 2)) {
        in.position(start);
        return CoderResult.OVERFLOW;
      }
      if (pair == null) out.put(ch);
      else out.put(pair);
      // Only a plain CR arms the flag; any other char or a pair clears it.
      lastCharWasCR = (pair == null && ch == '\r');
    }
    return CoderResult.UNDERFLOW;
  }

  /**
   * The charset's tables and any custom mapping are kept across a reset; only the shift state and
   * the CR flag return to their start.
   */
  @Override protected void implReset() {
    shiftedOut = startShifted;
    lastCharWasCR = false;
  }
}
