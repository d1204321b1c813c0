/*
 * Tests the charset provider end to end. Each provided charset is looked up by name and must
 * decode what it encodes, and IBM kanji output is checked byte for byte. Undefined codes must
 * survive a decode and encode, a custom mapping must override the tables on both sides, and
 * IBMJapanConverter must carry Shift-JIS to IBM kanji and back unchanged. The tests share only the
 * two sample strings and need no order.
 */
package com.norsalor.charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.norsalor.bridgegate.util.IBMJapanConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.junit.Test;

public class OI_CharsetProviderTest {
  /**
   * Half-width katakana and a CR LF pair, all single-byte, so the single-byte charsets can hold
   * it.
   */
  private static final String SINGLE = "ABC abc 123 ｱｲｳｴｵ\r\n";
  /**
   * Only two-byte characters, so it also fits the no-mix charsets, which start in two-byte mode.
   */
  private static final String DOUBLE = "かなカナ漢字日本語、東京。ＡＢＣ";

  /** Each charset of the provider is found by name and takes back the text it can hold. */
  @Test public void textGoesThroughEachCharsetByName() {
    int count = 0;
    for (Iterator<Charset> it = new OI_CharsetProvider().charsets(); it.hasNext(); count++) {
      Charset provided = it.next();
      // Looking the name up again proves that forName resolves to the provider's own class.
      Charset cs = Charset.forName(provided.name());
      assertSame(provided.getClass(), cs.getClass());
      String text = SINGLE + DOUBLE + SINGLE;
      // Single-byte charsets get only SINGLE and two-byte-only ones only DOUBLE. Mixed ones get
      // DOUBLE between two copies of SINGLE, so they must shift out and back in.
      if (cs instanceof EBCDIC_JP_Charset || cs instanceof EBCDIK_JP_Charset || cs instanceof EBCDIC_JEF_Charset
          || cs instanceof EBCDIK_JEF_Charset || cs instanceof OI_SJIS_Sgl_Charset)
        text = SINGLE;
      else if (cs instanceof IBM_Kanji_No_Mix_Charset || cs instanceof JEF_Kanji_No_Mix_Charset || cs instanceof OI_SJIS_Dbl_Charset)
        text = DOUBLE;
      assertEquals(cs.name(), text, new String(text.getBytes(cs), cs));
    }
    // Fifteen charsets in all, so adding one to the provider must raise this count.
    assertEquals(15, count);
    // The two short names must resolve to the mixed EBCDIC layouts.
    assertSame(IBM_Kanji_EBCDIC_JP_Charset.class, Charset.forName("IBM-KANJI").getClass());
    assertSame(JEF_Kanji_EBCDIC_Charset.class, Charset.forName("FUJITSU-JAPAN").getClass());
  }

  /** Mixed IBM kanji: shift-out/in around the two-byte codes, kanji as CCSID 300 codes. */
  @Test public void ibmKanjiShiftsAroundTwoByteCodes() {
    // 0xc1 is A, 0x0e shifts out, 0x4f 0x58 is the kanji, 0x0f shifts back in and 0xc2 is B.
    byte[] expected = { (byte) 0xc1, 0x0e, 0x4f, 0x58, 0x0f, (byte) 0xc2 };
    assertArrayEquals(expected, "A漢B".getBytes(Charset.forName("IBM-KANJI")));
  }

  /** Codes without a table entry keep their bytes through decoding and encoding. */
  @Test public void undefinedCodesKeepTheirBytes() {
    Charset cs = Charset.forName("IBM-KANJI_EBCDIC-JP");
    // The test relies on 0x6941 having no IBM kanji entry. Decoding then yields U+F0000 plus the
    // code, and encoding must return the same five bytes.
    byte[] userDefined = { 0x0e, 0x69, 0x41, 0x0f, (byte) 0xc1 };
    assertArrayEquals(userDefined, new String(userDefined, cs).getBytes(cs));
    Charset keis = Charset.forName("KEIS");
    byte[] unmappedSingle = { (byte) 0xa0 };
    // Expects U+EA00 plus the byte 0xa0, and the round trip must give back 0xa0.
    assertEquals("\ueaa0", new String(unmappedSingle, keis));
    assertArrayEquals(unmappedSingle, new String(unmappedSingle, keis).getBytes(keis));
  }

  /** A custom mapping overrides the table in the destination's encoder and the source's decoder. */
  @Test public void customMappingOverridesTable() throws Exception {
    CustomCharMapping ccm = new CustomCharMapping("SJIS_TO_EBCDIC", "OI-Shift_JIS", "EBCDIC-JP");
    // Maps the Shift-JIS byte 0x41 to the EBCDIC-JP byte 0xc2, so A is treated as B in both
    // directions.
    ccm.addDetail(new byte[] { 0x41 }, new byte[] { (byte) 0xc2 }); // A -> B
    IBMJapanEncoder encoder = (IBMJapanEncoder) Charset.forName("EBCDIC-JP").newEncoder();
    encoder.setCustomCharMapping(ccm);
    // Both letters become 0xc2: A through the custom mapping, B through the table.
    assertArrayEquals(new byte[] { (byte) 0xc2, (byte) 0xc2 }, toArray(encoder.encode(java.nio.CharBuffer.wrap("AB"))));
    OIJapanDecoder decoder = (OIJapanDecoder) Charset.forName("OI-Shift_JIS").newDecoder();
    decoder.setCustomCharMapping(ccm);
    // The source decoder turns 0x41 into B through the same mapping, while 0x42 decodes as B from
    // the table.
    assertEquals("BB", decoder.decode(java.nio.ByteBuffer.wrap(new byte[] { 0x41, 0x42 })).toString());
  }

  /** IBMJapanConverter turns Shift-JIS into IBM kanji and back unchanged. */
  @Test public void converterRoundTrip() throws Exception {
    // The Shift-JIS input; the CR LF after DOUBLE puts a line end right after two-byte text.
    byte[] sjis = (SINGLE + DOUBLE + "\r\n" + SINGLE).getBytes("windows-31j");
    ByteArrayOutputStream ibm = new ByteArrayOutputStream();
    // The false flag converts from Shift-JIS to IBM kanji; the later call passes true for the
    // opposite direction.
    IBMJapanConverter.convert(IBMJapanConverter.ENC_IBM_KANJI, false, new ByteArrayInputStream(sjis), ibm);
    assertEquals(SINGLE + DOUBLE + "\r\n" + SINGLE, new String(ibm.toByteArray(), Charset.forName("IBM-KANJI")));
    ByteArrayOutputStream back = new ByteArrayOutputStream();
    IBMJapanConverter.convert(IBMJapanConverter.ENC_IBM_KANJI, true, new ByteArrayInputStream(ibm.toByteArray()), back);
    // Compares bytes, not text, so the reverse conversion must reproduce the exact Shift-JIS
    // input.
    assertArrayEquals(sjis, back.toByteArray());
  }

  /**
   * Copies the remaining bytes and moves the buffer's position to its limit.
   */
  private static byte[] toArray(java.nio.ByteBuffer bb) {
    byte[] b = new byte[bb.remaining()];
    bb.get(b);
    return b;
  }
}
