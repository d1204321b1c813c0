/*
 * Translates byte streams between three mainframe Japanese encodings and windows-31j (Shift-JIS)
 * using integer lookup tables read from classpath resources. convert() fills the shared static
 * tables once through loadTables(), picks one forward or reverse table from the encoding name and
 * direction, then walks the input unit by unit, tracking shift-out/shift-in state for
 * ENC_IBM_KANJI. The private gen* helpers run every UTF-16 char or byte value through the JDK
 * windows-31j encoder or decoder, sometimes through convert() itself, and write text listings
 * formatted by getBytesInHex() and getCharLiteral(). main() either converts one file from its
 * arguments or regenerates decode listings.
 */
package com.norsalor.bridgegate.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * IBMJapanConverter
 *
 * Converts IBM JIS Kanji files to/from Windows Shift-JIS
 */
public class IBMJapanConverter {

  public static final String ENC_EBCDIC_JP = "EBCDIC-JP"; // EBCDIC Katakana-Kanji
  public static final String ENC_EBCDIK_JP = "EBCDIK-JP"; // EBCDIK Katakana-Kanji
  public static final String ENC_IBM_KANJI = "IBM-KANJI"; // IBM Kanji (mixed byte)
  /**
   * Target charset name that getConvertTo() returns for every supported encoding.
   */
  public static final String WINDOWS_31J   = "windows-31j";

  /**
   * Longest unit convert() reads or writes: one byte, or two for a double-byte character.
   */
  private static final int MAX_UNIT_SIZE = 2;
  private static final int CR = 0x0d;
  private static final int LF = 0x0a;
  /**
   * Control bytes that open and close a double-byte run in ENC_IBM_KANJI data; convert() consumes
   * them on input and emits them on output.
   */
  private static final int SHIFT_OUT = 0x0e;
  private static final int SHIFT_IN  = 0x0f;

  // When set, the EBCDIC Japanese table is also loaded into the IBM Kanji tables
  private static boolean loadEBCDICWithKanji = true;

  /**
   * Set only at the end of loadTables(), so loadEBCDICWithKanji must be changed before the first
   * convert() call to have any effect.
   */
  private static boolean tablesLoaded = false;
  /**
   * Single-byte tables have 256 slots indexed by a byte value; after loading, -1 marks a byte with
   * no mapping, and each *_from_* array is the inverse of its *_to_* array.
   */
  private static int[] ebcdic_to_jis = new int[256];
  private static int[] ebcdic_from_jis = new int[256];
  private static int[] ebcdik_to_jis = new int[256];
  private static int[] ebcdik_from_jis = new int[256];
  /**
   * Double-byte tables are indexed by the big-endian value of a one- or two-byte unit, so 0x81
   * 0x40 lands at index 0x8140.
   */
  private static int[] ibm_to_sjis = new int[65536];
  private static int[] ibm_from_sjis = new int[65536];

  /**
   * Synchronized together with the tablesLoaded check so concurrent first callers fill the shared
   * arrays only once.
   */
  private static synchronized void loadTables() throws IOException {
    if (tablesLoaded) return;

    InputStream ebcdicTabStream = IBMJapanConverter.class.getResourceAsStream("ebcdic_to_jis.txt");
    BufferedReader ebcdicTabReader = new BufferedReader(new InputStreamReader(ebcdicTabStream, "UTF-8"));
    loadTable(ebcdicTabReader, ebcdic_to_jis, ebcdic_from_jis);

    InputStream ebcdikTabStream = IBMJapanConverter.class.getResourceAsStream("ebcdik_to_jis.txt");
    BufferedReader ebcdikTabReader = new BufferedReader(new InputStreamReader(ebcdikTabStream, "UTF-8"));
    loadTable(ebcdikTabReader, ebcdik_to_jis, ebcdik_from_jis);

    InputStream ibmTabStream = IBMJapanConverter.class.getResourceAsStream("ibm_to_sjis.txt");
    BufferedReader ibmTabReader = new BufferedReader(new InputStreamReader(ibmTabStream, "UTF-8"));
    loadTable(ibmTabReader, ibm_to_sjis, ibm_from_sjis);

    // The second pass rereads the EBCDIC table with defaults off, overlaying its single-byte pairs
    // onto the filled Kanji tables; pairs it names replace existing values, all other slots keep
    // what ibm_to_sjis.txt set.
    if (loadEBCDICWithKanji) {
      ebcdicTabStream = IBMJapanConverter.class.getResourceAsStream("ebcdic_to_jis.txt");
      ebcdicTabReader = new BufferedReader(new InputStreamReader(ebcdicTabStream, "UTF-8"));
      // Load EBCDIC to SJIS Kanji conversions also
      loadTable(ebcdicTabReader, ibm_to_sjis, ibm_from_sjis, false);
    }

    // Set last, so an exception while reading leaves it false and the next call reloads every
    // table from scratch.
    tablesLoaded = true;
  }

  private static void loadTable(BufferedReader tabReader, int map1[], int map2[]) throws IOException {
    loadTable(tabReader, map1, map2, true);
  }

  /**
   * Fills map1 from the second column to the third and map2 the reverse way; the first column is
   * split out but not used. With setDefaults every slot of both arrays is reset to -1 first, so
   * map2 must be at least as long as map1.
   */
  private static void loadTable(BufferedReader tabReader, int map1[], int map2[], boolean setDefaults) throws IOException {
    if (setDefaults) {
      for (int i = 0; i < map1.length; i++) {
        map1[i] = -1;
        map2[i] = -1;
      }
    }

    // Discard header line
    String mapLine = tabReader.readLine();

    // Reading stops at end of file or at the first empty line. Each value column loses its first
    // two characters before hex parsing, so "0x8140" becomes 0x8140; a value past an array's
    // bounds throws.
    while ((mapLine = tabReader.readLine()) != null && mapLine.length() > 0) {
      String[] cols = mapLine.split("\t");
      String charRep = cols[0];
      int byteRep1 = Integer.parseInt(cols[1].substring(2), 16);
      int byteRep2 = Integer.parseInt(cols[2].substring(2), 16);

      // A duplicate key overwrites the earlier entry, so the last line wins in each direction.
      map1[byteRep1] = byteRep2;
      map2[byteRep2] = byteRep1;
    }

    // Closes the reader and its resource stream, so every call needs a fresh reader.
    tabReader.close();
  }

  /**
   * Folds the first unitSize ints into one value, high byte first: {0x81, 0x40} with unitSize 2
   * gives 0x8140. Entries must already be in 0..255.
   */
  private static int getBigEndianInt(int[] bytes, int unitSize) {
    int val = 0;

    for (int i = 0; i < unitSize; i++) {
      val = (val << 8) | bytes[i];
    }

    return val;
  }

  /**
   * Masks each byte with 0xFF so a signed byte such as (byte) 0x81 contributes 0x81 rather than a
   * negative value.
   */
  private static int getBigEndianInt(byte[] bytes, int unitSize) {
    int val = 0;

    for (int i = 0; i < unitSize; i++) {
      val = (val << 8) | (bytes[i] & 0xFF);
    }

    return val;
  }

  /**
   * Inverse of getBigEndianInt: 0x8140 with unitSize 2 gives {0x81, 0x40}; bits above the unit are
   * dropped, so -1 gives all 0xff bytes.
   */
  private static byte[] getBigEndianBytes(int val, int unitSize) {
    byte[] retVal = new byte[unitSize];

    for (int i = 0; i < unitSize; i++) {
      retVal[i] = (byte) (val >> ((unitSize - 1 - i) * 8));
    }

    return retVal;
  }

  /**
   * Lead bytes in 0x81-0x9f and 0xe0-0xfc start a two-byte Shift-JIS character.
   */
  private static boolean isTwoByteSJIS(int firstByte) {
    return (0x81 <= firstByte && firstByte <= 0x9f)
           || (0xe0 <= firstByte && firstByte <= 0xfc);
  }

  /**
   * ibmIsSrc true converts from ibmEncoding to Shift-JIS, false the reverse. Both streams are
   * closed when input ends, so callers must not reuse them; an unknown encoding throws before any
   * input is read.
   */
  public static void convert(String ibmEncoding, boolean ibmIsSrc, InputStream srcBytes, OutputStream destBytes) throws IOException {
    loadTables();

    int readUnitSize = 1;
    boolean wroteShiftOut = false;
    boolean isKanji = false;
    int[] mapping;

    if (ENC_EBCDIC_JP.equals(ibmEncoding)) {
      mapping = ibmIsSrc ? ebcdic_to_jis : ebcdic_from_jis;
    } else if (ENC_EBCDIK_JP.equals(ibmEncoding)) {
      mapping = ibmIsSrc ? ebcdik_to_jis : ebcdik_from_jis;
    } else if (ENC_IBM_KANJI.equals(ibmEncoding)) {
      isKanji = true;
      mapping = ibmIsSrc ? ibm_to_sjis : ibm_from_sjis;
    } else {
      throw new UnsupportedEncodingException(ibmEncoding + " is not supported.");
    }

    // Buffering matters because the loop reads and writes one byte at a time.
    if (!(srcBytes instanceof BufferedInputStream)) {
      srcBytes = new BufferedInputStream(srcBytes);
    }

    if (!(destBytes instanceof BufferedOutputStream)) {
      destBytes = new BufferedOutputStream(destBytes);
    }

    int[] nextUnit = new int[MAX_UNIT_SIZE];
    boolean lastByteWasCR = false;

    readLoop:
    while (true) {
      // Read two bytes as needed
      for (int i = 0; i < readUnitSize; i++) {
        // The loop bound readUnitSize is re-read on each pass, so raising it to 2 below pulls the
        // trail byte into the same unit.
        int nextByte = srcBytes.read();

        // End of input: flush and close both streams
        if (nextByte == -1) {
          // A unit cut short by end of input is dropped, not written.
          destBytes.flush();
          destBytes.close();
          srcBytes.close();
          return;
        } else if (i == 0 && isKanji) {
          // Shift out or shift in read, set values for next iteration
          if (nextByte == SHIFT_OUT) {
            // Shift out in IBM Kanji source switches to two byte units
            if (ibmIsSrc) {
              // For an ENC_IBM_KANJI source, shift bytes only change the unit size and restart the
              // outer loop, so they never reach the output; the check runs only at the start of a
              // unit, so a shift value read as a trail byte is ordinary data.
              readUnitSize = 2;
              continue readLoop;
            } else {
              // For a Shift-JIS source a literal shift byte only records the shift state; the byte
              // itself still goes through the mapping table like any other.
              wroteShiftOut = true;
            }
          } else if (nextByte == SHIFT_IN) {
            // Shift in in IBM Kanji source switches back to single byte units
            if (ibmIsSrc) {
              readUnitSize = 1;
              continue readLoop;
            } else {
              wroteShiftOut = false;
            }
          }
        }

        nextUnit[i] = nextByte;

        // Set 2 byte mode to read iff destination is EBCDIC/IBM-Kanji and byte is sjis
        if (i == 0 && !ibmIsSrc && isTwoByteSJIS(nextByte)) {
          readUnitSize = 2;
        }
      }

      // Prepare number to lookup
      int unitNum = readUnitSize > 1 ? getBigEndianInt(nextUnit, readUnitSize) : nextUnit[0];
      int mappedNum;
      // Output width normally equals input width; only the out-of-bounds case below narrows it to
      // one byte.
      int writeUnitSize = readUnitSize;

      // Special case - 0x0a following 0x0d
      if (lastByteWasCR && unitNum == LF) {
        // An LF right after a single-byte CR passes through unchanged whatever the table holds;
        // the CR itself is still mapped.
        mappedNum = unitNum;

      // Check if not out of bounds
      } else if (unitNum < mapping.length) {
        // Slots never filled hold -1, which the write below turns into 0xff per byte, e.g. 0xff
        // 0xff for a two-byte unit.
        mappedNum = mapping[unitNum];

      // Unit is out of bounds - set unmapped char (sub)
      } else {
        // Reached when a two-byte Shift-JIS unit meets a 256-slot table, so a kanji sent to
        // ENC_EBCDIC_JP becomes the single byte 0xff.
        mappedNum = -1;
        writeUnitSize = 1;
      }

      // Example: Shift-JIS "A", 0x82 0xA0, "B" becomes mapped A, SHIFT_OUT, two mapped bytes,
      // SHIFT_IN, mapped B. The nextUnit[0] test keeps a literal SHIFT_OUT source byte from being
      // preceded by SHIFT_IN.
      if (isKanji && !ibmIsSrc) {
        // Write shift out or shift in as necessary for IBM Kanji destination
        if (writeUnitSize == 1 && wroteShiftOut && nextUnit[0] != SHIFT_OUT) {
          destBytes.write(SHIFT_IN);
          wroteShiftOut = false;
        } else if (writeUnitSize == 2 && !wroteShiftOut) {
          destBytes.write(SHIFT_OUT);
          wroteShiftOut = true;
        }
      }

      // Write the mapped number
      if (writeUnitSize > 1) {
        destBytes.write(getBigEndianBytes(mappedNum, writeUnitSize));
      } else {
        // write(int) keeps only the low 8 bits, so -1 is written as 0xff.
        destBytes.write(mappedNum);
      }

      // Save flag if the current last byte is 0x0d CR (special case)
      lastByteWasCR = (readUnitSize == 1 && nextUnit[0] == CR);

      // Automatically reset length to 1 byte if the source is SJIS
      if (!ibmIsSrc) {
        readUnitSize = 1;
      }
    }
  }

  /**
   * Case-sensitive match against the three names convert() accepts.
   */
  public static boolean canConvert(String encoding) {
    return (ENC_EBCDIC_JP.equals(encoding)
            || ENC_EBCDIK_JP.equals(encoding)
            || ENC_IBM_KANJI.equals(encoding));
  }

  /**
   * Returns WINDOWS_31J for each supported encoding and any other name unchanged, null included.
   */
  public static String getConvertTo(String encoding) {
    if (ENC_EBCDIC_JP.equals(encoding)
        || ENC_EBCDIK_JP.equals(encoding)
        || ENC_IBM_KANJI.equals(encoding)) {
      return WINDOWS_31J;
    }

    return encoding;
  }

  /**
   * Builds a new array on each call, so callers may modify it.
   */
  public static String[] getEncodings() {
    String[] encodings = {ENC_EBCDIC_JP, ENC_EBCDIK_JP, ENC_IBM_KANJI};
    return encodings;
  }

  /**
   * Runs two sample conversions to Shift-JIS, one single-byte and one ENC_IBM_KANJI; any failure
   * is printed, not thrown.
   */
  private static void testConvert(String[] args) {
    try {
      File inFile = new File("C:/devwork/test_data/ibmjis/hankaku1-0.dat");
      File outFile = new File("C:/devwork/test_data/ibmjis/hankaku1-0.out.txt");

      IBMJapanConverter.convert(IBMJapanConverter.ENC_EBCDIC_JP, true,
                                new FileInputStream(inFile), new FileOutputStream(outFile));

      inFile = new File("C:/devwork/test_data/ibmjis/kanji-ebi.dat");
      outFile = new File("C:/devwork/test_data/ibmjis/kanji-ebi.out.txt");

      IBMJapanConverter.convert(IBMJapanConverter.ENC_IBM_KANJI, true,
                                new FileInputStream(inFile), new FileOutputStream(outFile));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void main(String[] args) {
    try {
      // With arguments, converts one file; without, generates the JEF decode tables as before
      if (args.length > 0) {
        // Exactly four arguments are needed and the direction must match one of the two words in
        // full; anything else prints usage and exits with status 2.
        if (args.length != 4 || !canConvert(args[0]) || !args[1].matches("to-sjis|from-sjis")) {
          System.err.println("Usage: IBMJapanConverter EBCDIC-JP|EBCDIK-JP|IBM-KANJI to-sjis|from-sjis IN_FILE OUT_FILE");
          System.exit(2);
        }
        // "to-sjis" makes args[0] the source encoding; convert() closes both file streams itself.
        convert(args[0], args[1].equals("to-sjis"), new FileInputStream(args[2]), new FileOutputStream(args[3]));
        return;
      }
      // Each call reads the classpath table named by its second argument and writes the listing to
      // the path in its first.
      genSJISDecode("/devwork/jef_ebcdic.decode.txt", "jef_ebcdic_to_sjis.txt");
      genSJISDecode("/devwork/jef_ebcdik.decode.txt", "jef_ebcdik_to_sjis.txt");
      genSJISDecode("/devwork/jef_kanji.decode.txt", "jef_kanji_to_sjis.txt");
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  public static String getBytesInHex(byte[] bytes) {
    return getBytesInHex(bytes, bytes.length);
  }

  /**
   * Emits "0x" then two lower-case hex digits per byte for the first len bytes; {0x0e, 0x81, 0x40}
   * gives "0x8140" because a leading SHIFT_OUT in a three-byte sequence, the shape convert()
   * produces for one double-byte character into ENC_IBM_KANJI, is skipped.
   */
  public static String getBytesInHex(byte[] bytes, int len) {
    StringBuffer retVal = new StringBuffer((len * 2) + 2);
    retVal.append("0x");

    for (int i = 0; i < len; i++) {
      // Skip a leading shift out byte in three byte sequences
      if (bytes[i] == SHIFT_OUT && i == 0 && len == 3) {
        continue;
      }

      // Conversion to hex
      String hexStr = Integer.toHexString((0xFF & bytes[i]));

      // Add leading 0 so we have 2 hex digits (1 byte + 0 padding = 2 "hexstr" digits)
      if (hexStr.length() == 1) {
        retVal.append("0");
      }

      retVal.append(hexStr);
    }

    return retVal.toString();
  }

  /**
   * Formats a char as a Java-style escape: a backslash, the letter u and four hex digits padded
   * with leading zeros, so char 0x41 gives the digits 0041.
   */
  public static String getCharLiteral(char ch) {
    StringBuffer retVal = new StringBuffer(6); // \u00FF
    retVal.append("\\u");
    String hexStr = Integer.toHexString(ch);

    // Add leading 0 so we have 4 hex digits (2 bytes + 0 padding = 4 hexstr digits)
    for (int i = 0; i < 4 - hexStr.length(); i++) {
      retVal.append("0");
    }

    retVal.append(hexStr);
    return retVal.toString();
  }

  /**
   * For each UTF-16 code unit windows-31j can encode, converts its Shift-JIS bytes into
   * ibmEncoding with convert() and writes a "literal=hex" line to a file named after the encoding.
   * Lone surrogates and unmappable chars raise CharacterCodingException and are skipped.
   */
  private static void genMapping(String ibmEncoding) throws IOException {
    Charset cs = Charset.forName("Windows-31J");
    CharsetEncoder encoder = cs.newEncoder();
    encoder.onUnmappableCharacter(CodingErrorAction.REPORT);

    String fileName = "/devwork/" + ibmEncoding + ".txt";
    System.out.println("Writing " + fileName);

    OutputStream out = new FileOutputStream(fileName);
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
    writer.write("# Unicode Value=Byte Sequence\r\n");

    for (int chScalar = 0x0000; chScalar <= 0xffff; chScalar++) {
      char ch = (char) chScalar;

      try {
        ByteBuffer jisByteBuff = encoder.encode(CharBuffer.wrap("" + ch));
        // The backing array can be longer than the encoded bytes, so the input stream is limited
        // to jisByteBuff.limit().
        byte[] jisBytes = jisByteBuff.array();

        // Do the mapping using IBMJapanConverter
        InputStream jisInput = new ByteArrayInputStream(jisBytes, 0, jisByteBuff.limit());
        ByteArrayOutputStream ibmOutput = new ByteArrayOutputStream();
        convert(ibmEncoding, false, jisInput, ibmOutput);
        byte ibmBytes[] = ibmOutput.toByteArray();
        String hexStr = getBytesInHex(ibmBytes);

        // -1 byte signals that IBMJapanConverter couldn't map
        if (!hexStr.equals("0xff") && !hexStr.equals("0xffff")) {
          writer.write(getCharLiteral(ch) + "=" + hexStr + "\r\n");
        }
      } catch (CharacterCodingException ex) {
        // Unmapped unicode character
      }
    }

    writer.flush();
    writer.close();
  }

  /**
   * Like genMapping, but remaps the encoder's Shift-JIS bytes through an optional classpath table
   * instead of convert(); with a null table the raw Shift-JIS bytes are listed. A value missing
   * from the table is -1, becomes all 0xff bytes and is dropped below.
   */
  private static void genSJISEncode(String outFileName, String byteTableFile) throws IOException {
    boolean byteConvert = byteTableFile != null;
    int[] sjisToOther = null;
    int[] dummy = null;

    if (byteConvert) {
      InputStream tabStream = IBMJapanConverter.class.getResourceAsStream(byteTableFile);
      BufferedReader tabReader = new BufferedReader(new InputStreamReader(tabStream, "UTF-8"));
      sjisToOther = new int[65536];
      dummy = new int[65536];
      loadTable(tabReader, sjisToOther, dummy);
    }

    Charset cs = Charset.forName("Windows-31J");
    CharsetEncoder encoder = cs.newEncoder();
    encoder.onUnmappableCharacter(CodingErrorAction.REPORT);

    System.out.println("Writing " + outFileName);
    OutputStream out = new FileOutputStream(outFileName);
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
    writer.write("# Unicode Value=Byte Sequence\r\n");

    for (int chScalar = 0x0000; chScalar <= 0xffff; chScalar++) {
      char ch = (char) chScalar;

      ByteBuffer jisByteBuff;
      byte[] jisBytes;

      try {
        jisByteBuff = encoder.encode(CharBuffer.wrap("" + ch));
        jisBytes = jisByteBuff.array();
        int encodedLen = jisByteBuff.limit();

        if (byteConvert) {
          // The remapped value is written back at the encoded width, so for a one-byte char only
          // its low byte survives.
          int sjisByteVal = getBigEndianInt(jisBytes, encodedLen);
          int otherByteVal = sjisToOther[sjisByteVal];
          jisBytes = getBigEndianBytes(otherByteVal, encodedLen);
        }

        String hexStr = getBytesInHex(jisBytes, jisByteBuff.limit());

        if (!hexStr.equals("0xff") && !hexStr.equals("0xffff")) {
          writer.write(getCharLiteral(ch) + "=" + hexStr + "\r\n");
        }
      } catch (CharacterCodingException ex) {
        // Unmapped unicode character
      }
    }

    writer.flush();
    writer.close();
  }

  /**
   * Writes "bytes=char" lines in two passes: every single-byte value, then every two-byte value
   * that decodes to exactly one char. With a table each value is translated to Shift-JIS for
   * decoding, but the listing shows the untranslated value.
   */
  private static void genSJISDecode(String outFileName, String byteTableFile) throws IOException {
    boolean byteConvert = byteTableFile != null;
    int[] otherToSjis = null;
    int[] dummy = null;

    if (byteConvert) {
      InputStream tabStream = IBMJapanConverter.class.getResourceAsStream(byteTableFile);
      BufferedReader tabReader = new BufferedReader(new InputStreamReader(tabStream, "UTF-8"));
      otherToSjis = new int[65536];
      dummy = new int[65536];
      loadTable(tabReader, otherToSjis, dummy);
    }

    Charset cs = Charset.forName("windows-31J");
    CharsetDecoder decoder = cs.newDecoder();
    decoder.onUnmappableCharacter(CodingErrorAction.REPORT);

    System.out.println("Writing " + outFileName);
    OutputStream out = new FileOutputStream(outFileName);
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
    writer.write("# Byte Sequence=Unicode Value\r\n");

    for (int byteScalar = 0x0000; byteScalar <= 0x00ff; byteScalar++) {
      int sjisByteScalar = byteConvert ? otherToSjis[byteScalar] : byteScalar;
      // A single-byte value gets a leading zero byte, so decoding yields U+0000 plus the real
      // char, which is why two chars are required and charAt(1) is written.
      byte[] jisBytes = getBigEndianBytes(sjisByteScalar, 2);

      try {
        CharBuffer jisCharBuff = decoder.decode(ByteBuffer.wrap(jisBytes));
        int charLen = jisCharBuff.limit();
        // This RuntimeException is not caught here and ends generation of the whole file.
        if (charLen != 2) throw new RuntimeException("unexpected decode result" + charLen);

        if (byteConvert) {
          jisBytes = getBigEndianBytes(byteScalar, 2);
        }

        // getBytesInHex gives "0x00NN"; dropping four characters and re-adding "0x" leaves "0xNN".
        String hexStr = "0x" + getBytesInHex(jisBytes).substring(4);
        writer.write(hexStr + "=" + getCharLiteral(jisCharBuff.charAt(1)) + "\r\n");
      } catch (CharacterCodingException ex) {
        // Invalid sjis
      }
    }

    for (int byteScalar = 0x0000; byteScalar <= 0xffff; byteScalar++) {
      int sjisByteScalar = byteConvert ? otherToSjis[byteScalar] : byteScalar;
      byte[] jisBytes = getBigEndianBytes(sjisByteScalar, 2);
      CharBuffer jisCharBuff;

      try {
        jisCharBuff = decoder.decode(ByteBuffer.wrap(jisBytes));

        // Values decoding to two chars are pairs of single-byte characters already covered by the
        // first pass; only true double-byte characters are listed.
        if (jisCharBuff.limit() == 1) {
          if (byteConvert) {
            jisBytes = getBigEndianBytes(byteScalar, 2);
          }

          String hexStr = getBytesInHex(jisBytes);
          writer.write(hexStr + "=" + getCharLiteral(jisCharBuff.charAt(0)) + "\r\n");
        }
      } catch (CharacterCodingException ex) {
        // Invalid sjis
      }
    }

    writer.flush();
    writer.close();
  }

  private static void genMappings() {
    // Turns off the EBCDIC overlay so the Kanji listing reflects ibm_to_sjis.txt alone; this works
    // only if no conversion has loaded the tables yet in this JVM.
    loadEBCDICWithKanji = false;

    try {
      genMapping("EBCDIC-JP");
      genMapping("EBCDIK-JP");
      genMapping("IBM-KANJI");
      System.out.println("Success");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
