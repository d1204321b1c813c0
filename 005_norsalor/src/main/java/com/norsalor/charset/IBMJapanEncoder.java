/*
 * Encodes Unicode text into one of ten IBM or Fujitsu Japanese byte layouts, chosen by the
 * charset's class when the encoder is built. All tables are loaded once into static arrays when
 * the class initializes. encodeLoop reads a single char or a lead/trail pair and looks up its
 * bytes: pairs go through the private-use reverse maps, and single chars go through the custom
 * mapping and then the table. If no bytes are found, it falls back to a replacement or to the
 * undefined block. In kanji modes it inserts shift bytes. wroteShiftOut and lastCharWasCR carry
 * across encodeLoop calls until implReset clears them.
 */
package com.norsalor.charset;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

public class IBMJapanEncoder extends Replace2Encoder implements CustomizableCoder {
  /**
   * True while output is in double-byte mode. It is set only when a SHIFT_OUT byte is written and
   * cleared when SHIFT_IN is written or the encoder is reset.
   */
  private boolean         wroteShiftOut = false;
  /**
   * Records whether the last written char was CR, so that a following LF is forced to a single
   * '\n' byte.
   */
  private boolean         lastCharWasCR = false;
  private EncodeListener  listener;

  /**
   * One of the static tables, indexed by char value. A null entry means the char is unmappable in
   * this charset.
   */
  private final byte[][]  mapping;
  private boolean         isIBMKanji;
  private boolean         isJEFKanji;
  private final char      undefStart;
  private final char      undefEnd;

  /**
   * Consulted before the table, but only for single chars, never for lead/trail pairs.
   */
  private CustomCharMapping cstmMap;

  private final static byte[] EMPTY_BYTES     = new byte[0];
  private final static char   CR_CHAR         = '\r';
  private final static char   LF_CHAR         = '\n';
  private final static byte[] LF_BYTES        = new byte[] {'\n'};
  private final static byte[] DFLT_REPLACE_WITH1        = new byte[] { 0x6f };
  private final static byte[] DFLT_REPLACE_WITH2_IBM    = new byte[] { 0x42,0x6f };
  private final static byte[] DFLT_REPLACE_WITH2_JEF    = new byte[] { (byte)0xa1, (byte)0xa9 };

  /**
   * Guards loadTables so that repeated calls do nothing once every table has been filled.
   */
  private static boolean      tablesLoaded = false;
  private static final byte[][]   unicode_to_ebcdic                        = new byte[65536][];
  private static final byte[][]   unicode_to_ebcdik                        = new byte[65536][];
  private static final byte[][]   unicode_to_ibm_kanji_no_mix              = new byte[65536][];
  private static final byte[][]   unicode_to_ibm_kanji_ebcdic_jp           = new byte[65536][];
  private static final byte[][]   unicode_to_ibm_kanji_ebcdik_jp           = new byte[65536][];
  private static final byte[][]   unicode_to_ebcdic_jef                    = new byte[65536][];
  private static final byte[][]   unicode_to_ebcdik_jef                    = new byte[65536][];
  private static final byte[][]   unicode_to_jef_kanji_no_mix              = new byte[65536][];
  private static final byte[][]   unicode_to_jef_kanji_ebcdic              = new byte[65536][];
  private static final byte[][]   unicode_to_jef_kanji_ebcdik              = new byte[65536][];

  /**
   * Reverse maps from a private-use pair string to its two-byte kanji code, filled by
   * mapPrivateUse and read only in kanji modes.
   */
  private static final Map<String, byte[]>  ibm_kanji_undef = new HashMap<String, byte[]>(IBMJapanDecoder.ibm_kanji_undef.length);
  private static final Map<String, byte[]>  jef_kanji_undef  = new HashMap<String, byte[]>(IBMJapanDecoder.jef_kanji_undef.length);

  static {
    // A load failure becomes a RuntimeException, so the class fails to initialize instead of
    // running with empty tables.
    try {
      loadTables();
    } catch (java.io.IOException e) {
      throw new RuntimeException("Unable to load resource for IBMJapanEncoder:" + e);
    }
  }

  private static synchronized void loadTables() throws java.io.IOException {
    if (tablesLoaded) return;

    OI_CharsetProvider.loadTable( "EBCDIC-JP.txt"         , unicode_to_ebcdic                 , true );
    OI_CharsetProvider.loadTable( "EBCDIK-JP.txt"         , unicode_to_ebcdik                 , true );
    OI_CharsetProvider.loadTable( "IBM-KANJI.txt"         , unicode_to_ibm_kanji_no_mix       , true );
    // Each mixed table is filled from two files into one array, the single-byte file first and
    // then the kanji file. It therefore holds both one-byte and two-byte codes, and encodeLoop
    // tells them apart by array length.
    OI_CharsetProvider.loadTable( "EBCDIC-JP.txt"         , unicode_to_ibm_kanji_ebcdic_jp    , true );
    OI_CharsetProvider.loadTable( "IBM-KANJI.txt"         , unicode_to_ibm_kanji_ebcdic_jp    , false );
    OI_CharsetProvider.loadTable( "EBCDIK-JP.txt"         , unicode_to_ibm_kanji_ebcdik_jp    , true );
    OI_CharsetProvider.loadTable( "IBM-KANJI.txt"         , unicode_to_ibm_kanji_ebcdik_jp    , false );
    OI_CharsetProvider.loadTable( "EBCDIC-JEF.encode.txt" , unicode_to_ebcdic_jef             , true );
    OI_CharsetProvider.loadTable( "EBCDIK-JEF.encode.txt" , unicode_to_ebcdik_jef             , true );
    OI_CharsetProvider.loadTable( "JEF-KANJI.encode.txt"  , unicode_to_jef_kanji_no_mix       , true );
    OI_CharsetProvider.loadTable( "EBCDIC-JEF.encode.txt" , unicode_to_jef_kanji_ebcdic       , true );
    OI_CharsetProvider.loadTable( "JEF-KANJI.encode.txt"  , unicode_to_jef_kanji_ebcdic       , false );
    OI_CharsetProvider.loadTable( "EBCDIK-JEF.encode.txt" , unicode_to_jef_kanji_ebcdik       , true );
    OI_CharsetProvider.loadTable( "JEF-KANJI.encode.txt"  , unicode_to_jef_kanji_ebcdik       , false );

    mapPrivateUse();

    // Set only after every load succeeds, so a failed load leaves the flag false.
    tablesLoaded = true;
  }

  /**
   *  for the private use.  Builds reverse lookups from the decoder's tables of undefined
   *  kanji code points, so that private use characters map back to the vendor's
   *  specific bytes during encoding.
   */
  private static void mapPrivateUse() throws java.io.IOException {
    // The scan below reads the decoder's undefined-kanji arrays, so those must be filled first.
    IBMJapanDecoder.loadTables();

    int[] ibmBytes  = new int[2];
    // IBM codes scanned: first byte 0x41 to 0x7f, second byte 0x41 to 0xfe. The two bytes are
    // combined into the index of the decoder's array.
    for (int b1 = 0x41; b1 <= 0x7f; b1++) {
      for (int b2 = 0x41; b2 <= 0xfe; b2++) {
        ibmBytes[0] = b1;
        ibmBytes[1] = b2;
        int byteVal = OI_CharsetProvider.getBigEndianInt(ibmBytes, 2);
        String undefChar = IBMJapanDecoder.ibm_kanji_undef[byteVal];
        if (undefChar != null) {
          // A fresh array is needed for each entry because ibmBytes is reused on every iteration,
          // and storing it directly would make every key share its last value.
          byte[] ibmBytesClone = new byte[2];
          ibmBytesClone[0] = (byte)ibmBytes[0];
          ibmBytesClone[1] = (byte)ibmBytes[1];
          ibm_kanji_undef.put(undefChar, ibmBytesClone);
        }
      }
    }

    // JEF codes are scanned over a different range, first byte 0x41 to 0xfe and second byte 0xA1
    // to 0xfe, reusing the same scratch array.
    for (int b1 = 0x41; b1 <= 0xfe; b1++) {
      for (int b2 = 0xA1; b2 <= 0xfe; b2++) {
        ibmBytes[0] = b1;
        ibmBytes[1] = b2;
        int byteVal = OI_CharsetProvider.getBigEndianInt(ibmBytes, 2);
        String undefChar = IBMJapanDecoder.jef_kanji_undef[byteVal];
        if (undefChar != null) {
          byte[] ibmBytesClone = new byte[2];
          ibmBytesClone[0] = (byte)ibmBytes[0];
          ibmBytesClone[1] = (byte)ibmBytes[1];
          jef_kanji_undef.put(undefChar, ibmBytesClone);
        }
      }
    }
  }

  /**
   * The kanji charsets get an average of 2 and a maximum of 3 bytes per char, because a two-byte
   * code may be preceded by one shift byte.
   */
  public static IBMJapanEncoder createEncoder(Charset cs) {
    float avgBytesPerChar = 1.0f;
    float maxBytesPerChar = 1.0f;

    if (cs instanceof IBM_Kanji_No_Mix_Charset  ||
        cs instanceof IBM_Kanji_EBCDIC_JP_Charset  ||
        cs instanceof IBM_Kanji_EBCDIK_JP_Charset  ||
        cs instanceof JEF_Kanji_No_Mix_Charset  ||
        cs instanceof JEF_Kanji_EBCDIC_Charset  ||
        cs instanceof JEF_Kanji_EBCDIK_Charset
      )
    {
      avgBytesPerChar = 2.0f;
      maxBytesPerChar = 3.0f;
    }

    byte[] replacement = DFLT_REPLACE_WITH1;
    // Only the kanji-only charsets start with a two-byte replacement. The mixed kanji ones keep
    // the one-byte default here and get their two-byte replacement from the constructor.
    if (cs instanceof IBM_Kanji_No_Mix_Charset) {
        replacement = DFLT_REPLACE_WITH2_IBM;
    } else if (cs instanceof JEF_Kanji_No_Mix_Charset) {
        replacement = DFLT_REPLACE_WITH2_JEF;
    }

    return new IBMJapanEncoder(cs, avgBytesPerChar, maxBytesPerChar, replacement);
  }

  /**
   * Selects the table and the undefined-block base by charset type. Any unlisted charset throws
   * IllegalArgumentException.
   */
  private IBMJapanEncoder(Charset cs, float avgBytesPerChar, float maxBytesPerChar, byte[] replacement) {
    super(cs, avgBytesPerChar, maxBytesPerChar, replacement);

    if (cs instanceof EBCDIC_JP_Charset) {
      this.mapping = unicode_to_ebcdic;
      this.undefStart = '\ue800';
    }
    else if (cs instanceof EBCDIK_JP_Charset) {
      this.mapping = unicode_to_ebcdik;
      this.undefStart = '\ue900';
    }
    else if (cs instanceof IBM_Kanji_No_Mix_Charset) {
      isIBMKanji = true;
      this.mapping = unicode_to_ibm_kanji_no_mix;
      this.undefStart = '\ue800';
    }
    else if (cs instanceof IBM_Kanji_EBCDIC_JP_Charset) {
      isIBMKanji = true;
      this.mapping = unicode_to_ibm_kanji_ebcdic_jp;
      this.undefStart = '\ue800';
    }
    else if (cs instanceof IBM_Kanji_EBCDIK_JP_Charset) {
      isIBMKanji = true;
      this.mapping = unicode_to_ibm_kanji_ebcdik_jp;
      this.undefStart = '\ue900';
    }
    else if (cs instanceof EBCDIC_JEF_Charset) {
      this.mapping = unicode_to_ebcdic_jef;
      this.undefStart = '\ue800';
    }
    else if (cs instanceof EBCDIK_JEF_Charset) {
      this.mapping = unicode_to_ebcdik_jef;
      this.undefStart = '\ue900';
    }
    else if (cs instanceof JEF_Kanji_No_Mix_Charset) {
      isJEFKanji = true;
      this.mapping = unicode_to_jef_kanji_no_mix;
      this.undefStart = '\ue800';
    }
    else if (cs instanceof JEF_Kanji_EBCDIC_Charset) {
      isJEFKanji = true;
      this.mapping = unicode_to_jef_kanji_ebcdic;
      this.undefStart = '\ue800';
    }
    else if (cs instanceof JEF_Kanji_EBCDIK_Charset) {
      isJEFKanji = true;
      this.mapping = unicode_to_jef_kanji_ebcdik;
      this.undefStart = '\ue900';
    }
    else {
      throw new IllegalArgumentException("" + cs);
    }
    this.undefEnd = (char)(this.undefStart + 255);

    // Kanji modes also need a separate two-byte replacement, returned later by replacement2() for
    // double-byte chars.
    if( isIBMKanji ) {
        replaceWith2(DFLT_REPLACE_WITH2_IBM);
    } else if ( isJEFKanji ) {
        replaceWith2(DFLT_REPLACE_WITH2_JEF);
    }
  }

  @Override public void setCustomCharMapping( CustomCharMapping ccm ) {
    this.cstmMap  = ccm;
  }

  /**
   * Scratch array used to build the pair string; its contents are copied into a new String each
   * time.
   */
  private char[] sgTemp = new char[2];
  @Override protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
    while (in.hasRemaining()) {
      String chPair = null;
      int    charsRead = 1;

      char ch = in.get();
      if (OI_CharsetProvider.isLead(ch)) {
         // A lead char at the end of the buffer is unread, and UNDERFLOW asks the caller for more
         // input, so a pair is never split across calls.
         if (!in.hasRemaining()) {
           in.position(in.position() - 1);
           return CoderResult.UNDERFLOW;
         }
         char ch2 = in.get();
         if (OI_CharsetProvider.isTrail(ch2)) {
           charsRead = 2;
           sgTemp[0] = ch;
           sgTemp[1] = ch2;
           chPair = new String(sgTemp);
         }
         else {
           // The second char is not a trail, so it is unread and the lead is encoded on its own.
           in.position(in.position() - 1);
         }
      }

      byte[] bytes;

      if( isIBMKanji && chPair != null ) {
        bytes = ibm_kanji_undef.get(chPair);
      }
      else if( isJEFKanji && chPair != null ) {
        bytes = jef_kanji_undef.get(chPair);
      }
      else if( cstmMap != null ) {
        bytes = cstmMap.encode(ch);
        if( bytes == null )
          bytes = mapping[ch];
      } else {
        bytes = mapping[ch];
      }

      // In REPLACE mode a substitute is chosen. Otherwise the chars read are unread and their
      // count is reported as unmappable, with the CR state cleared.
      if (bytes == null) {
        /* Unmappable character ...
        */
        if (unmappableCharacterAction()==CodingErrorAction.REPLACE) {
          if( isIBMKanji || isJEFKanji ) {
            // A pair or the UNDEF_OBJ char gets the two-byte replacement.
            if( chPair != null || ch == OI_CharsetProvider.UNDEF_OBJ) {
                bytes = replacement2();
            }
            else if (OIJapanEncoder.isTwoByteChar(ch)) {
              bytes = replacement2();
              if (listener != null) {
                listener.onEncodeEvent( new CodingEvent(1) );
              }
            }
            else if (undefStart <= ch && ch <= undefEnd) {
              bytes = new byte[1];
              bytes[0] = (byte)(ch - undefStart);
            }
            else {
              bytes = replacement();  // not 2-byte character
            }
          }
          else if (undefStart <= ch && ch <= undefEnd) {
            bytes = new byte[1];
            bytes[0] = (byte)(ch - undefStart);
          }
          else {
            bytes = replacement();
          }
        } else {
          in.position(in.position() - charsRead);
          lastCharWasCR = false;
          return CoderResult.unmappableForLength(charsRead);
        }
      } // end of unmappable character chunk

      // An LF right after a CR is always written as a single '\n', whatever the table holds for
      // it.
      if (lastCharWasCR && ch == LF_CHAR) {
        bytes = LF_BYTES;
      }

      // Two-byte output is preceded by SHIFT_OUT unless already shifted out, and one-byte output
      // by SHIFT_IN if shifted out. A mapped single byte equal to a shift code is written as the
      // shift byte alone. For example, x, then k1 k2, then y in IBM mode gives x 0x0e k1 k2 0x0f
      // y.
      int shiftByte = 0;
      if( isIBMKanji ) {
        if( bytes.length == 2 ) {
          if( !wroteShiftOut )     shiftByte = IBM_Kanji_No_Mix_Charset.SHIFT_OUT;
        }
        else if( bytes.length == 1 ) {
          if( bytes[0] == IBM_Kanji_No_Mix_Charset.SHIFT_OUT || bytes[0] == IBM_Kanji_No_Mix_Charset.SHIFT_IN ) {
            shiftByte = bytes[0];
            bytes     = EMPTY_BYTES;
          }
          else if( wroteShiftOut ) {
            shiftByte = IBM_Kanji_No_Mix_Charset.SHIFT_IN;
          }
        }
      }
      else if( isJEFKanji ) {
        if( bytes.length == 2 ) {
          if( !wroteShiftOut )     shiftByte = JEF_Kanji_No_Mix_Charset.SHIFT_OUT;
        }
        else if( bytes.length == 1 ) {
          if( bytes[0] == JEF_Kanji_No_Mix_Charset.SHIFT_OUT || bytes[0] == JEF_Kanji_No_Mix_Charset.SHIFT_IN ) {
            shiftByte = bytes[0];
            bytes     = EMPTY_BYTES;
          }
          else if( wroteShiftOut ) {
            shiftByte = JEF_Kanji_No_Mix_Charset.SHIFT_IN;
          }
        }
      }

      // Not enough room: give the consumed chars back and report overflow
      if(out.remaining() < bytes.length + (shiftByte != 0 ? 1:0) ) {
        in.position(in.position() - charsRead);
        return CoderResult.OVERFLOW;
      }

      if( shiftByte != 0 ) {
        out.put( (byte)shiftByte );
        // Only a SHIFT_OUT value sets the flag; writing SHIFT_IN clears it.
        wroteShiftOut = ( shiftByte == IBM_Kanji_No_Mix_Charset.SHIFT_OUT || shiftByte == JEF_Kanji_No_Mix_Charset.SHIFT_OUT );
      }

      out.put(bytes);
      lastCharWasCR = (ch == CR_CHAR);

    } // end of outer while

    // All input has been consumed.
    return CoderResult.UNDERFLOW;
  }

  /**
   * Returns to single-byte mode with no pending CR and drops the listener, so a listener must be
   * set again after each reset.
   */
  @Override protected void implReset() {
    wroteShiftOut   = false;
    lastCharWasCR   = false;
    listener        = null;
  }

  @Override public boolean isLegalReplacement(byte[] repl) {
    // In kanji modes a two-byte replacement is checked as SHIFT_OUT followed by its two bytes, the
    // form it takes when written after single-byte text.
    if( (isIBMKanji || isJEFKanji) && repl.length == 2 ) {
      byte[] old = repl;
      repl = new byte[3];
      repl[0] = isIBMKanji ? (byte) IBM_Kanji_No_Mix_Charset.SHIFT_OUT : (byte) JEF_Kanji_No_Mix_Charset.SHIFT_OUT;
      repl[1] = old[0];
      repl[2] = old[1];
    }
    return super.isLegalReplacement(repl);
  }

  /**
   * The listener is called only for unmappable double-byte chars under REPLACE.
   */
  public void setListener( EncodeListener el ) {
      this.listener = el;
  }
}
