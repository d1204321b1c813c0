/*
 * Keeps a static map from canonical names and aliases to fifteen charset instances and serves it
 * through the CharsetProvider lookup and iteration methods. init fills the map, then freezes a
 * deduplicated set for charsets(); it runs from the static initializer, and again from the
 * constructor if the flag is unset. Package helpers convert UTF-16 surrogate pairs to and from
 * code points, pack big-endian byte units, and load text mapping tables into per-character byte
 * arrays or per-byte-sequence character arrays. main loads several tables and prints the
 * characters where the OI-Shift_JIS and IBM tables disagree.
 */
package com.norsalor.charset;

import com.norsalor.bridgegate.util.IBMJapanConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OI_CharsetProvider extends CharsetProvider
{
	public static final String ENC_EBCDIC_JP = "EBCDIC-JP";
	public static final String ENC_EBCDIK_JP = "EBCDIK-JP";
	public static final String ENC_IBM_KANJI_NO_MIX = "IBM-KANJI_NO-MIX";
	public static final String ENC_IBM_KANJI_EBCDIC_JP = "IBM-KANJI_EBCDIC-JP";
	public static final String ENC_IBM_KANJI_EBCDIK_JP = "IBM-KANJI_EBCDIK-JP";
	public static final String ENC_IBM_KANJI = "IBM-KANJI";
	public static final String ENC_IBM_JAPAN = "IBM-JAPAN";
	public static final String ENC_OI_SJIS = "OI-Shift_JIS";
	public static final String ENC_KEIS = "KEIS";
	public static final String ENC_JIPSE = "JIPSE";
	public static final String ENC_OI_SJIS_SGL = "OI-Shift_JIS-Sgl";
	public static final String ENC_OI_SJIS_DBL = "OI-Shift_JIS-Dbl";

	public static final String ENC_EBCDIC_JEF = "EBCDIC-JEF";
	public static final String ENC_EBCDIK_JEF = "EBCDIK-JEF";
	public static final String ENC_JEF_KANJI = "JEF-KANJI";
	public static final String ENC_JEF_KANJI_EBCDIC = "JEF-KANJI_EBCDIC";
	public static final String ENC_JEF_KANJI_EBCDIK = "JEF-KANJI_EBCDIK";
	public static final String ENC_FUJITSU_JAPAN = "FUJITSU-JAPAN";

	/**
	 * U+FFFD is the Unicode replacement character; loadTable fills character tables with it when
	 * setDefaults is true.
	 */
	public static final char UNDEF_CHAR = 0xfffd;
	/**
	 * U+FFFC is the Unicode object replacement character.
	 */
	public static final char UNDEF_OBJ = 0xfffc;

	/**
	 * Equals 0xd800 - 0x40 = 0xd7c0, so getLead(0x1F600) = 0xd7c0 + 0x7D = 0xD83D.
	 */
	static final int LEAD_OFFSET = 0xd800 - (0x10000 >> 10);
	/**
	 * Folds the surrogate bases and the 0x10000 offset into one constant, so getCodePoint(0xD83D,
	 * 0xDE00) = 0xF400 + 0x200 + 0x10000 = 0x1F600.
	 */
	static final int SURROGATE_OFFSET = 0x10000 - (0xd800 << 10) - 0xdc00;
	/**
	 * Start of the supplementary private use area (plane 15).
	 */
	static final int SUPP_PRIV_USE_ST = 0xf0000;

	/**
	 * Several keys can point to the same instance; it is filled only by addCharset during init.
	 */
	private static Map<String, Charset> charsetMap = new HashMap<String, Charset>();
	/**
	 * Null until init finishes, so charsets() depends on init having run.
	 */
	private static Set<Charset> charsetSet;

	/**
	 * The static initializer has normally already set this before any constructor runs; if init
	 * runs again, it puts new instances under the same names, replacing the old entries, and
	 * rebuilds the set.
	 */
	static boolean init = false;
	public OI_CharsetProvider()
	{
		if (!init)
			init();
	}

	/**
	 * Registration happens when the class is initialized, so the static forName works without
	 * creating a provider.
	 */
	static
	{
		init();
	}

	public static void init()
	{
		addCharset(new EBCDIC_JP_Charset());
		addCharset(new EBCDIK_JP_Charset());
		addCharset(new IBM_Kanji_No_Mix_Charset());
		addCharset(new IBM_Kanji_EBCDIC_JP_Charset());
		addCharset(new IBM_Kanji_EBCDIK_JP_Charset());

		addCharset(new EBCDIC_JEF_Charset());
		addCharset(new EBCDIK_JEF_Charset());
		addCharset(new JEF_Kanji_No_Mix_Charset());
		addCharset(new JEF_Kanji_EBCDIC_Charset());
		addCharset(new JEF_Kanji_EBCDIK_Charset());

		addCharset(new OI_SJIS_Charset());
		addCharset(new OI_SJIS_Sgl_Charset());
		addCharset(new OI_SJIS_Dbl_Charset());
		addCharset(new KEIS_Charset());
		addCharset(new JIPSE_Charset());

		// Building the set from the map values lists an instance that is reachable through several
		// aliases only once.
		Set<Charset> modCharsetSet = new HashSet<Charset>(charsetMap.values());
		charsetSet = Collections.unmodifiableSet(modCharsetSet);

		init = true;
	}

	/**
	 * Returns the charset if it is supported by this
	 * provider; or null otherwise.
	 *
	 * @param charsetName
	 *            The name of the requested charset; may be
	 *            either a canonical name or an alias
	 *
	 * @return Charset
	 */
	@Override
	public Charset charsetForName(String charsetName)
	{
		// Unlike Charset.forName, this HashMap lookup is case-sensitive, so a name spelled with
		// different case returns null.
		return charsetMap.get(charsetName);
	}

	/**
	 * Looks up the charset in this charset provider and falls back
	 * to the Java installation if it is not provided here.
	 *
	 * @param charsetName
	 * @return Charset
	 */
	public static Charset forName(String charsetName)
	{
		// This provider's own names are checked first; anything else goes to Charset.forName,
		// which throws for names that are unknown or illegal instead of returning null.
		Charset cs = charsetMap.get(charsetName);
		if (cs == null)
			cs = Charset.forName(charsetName);
		return cs;
	}

	/**
	 * An iterator over the charsets that are implemented by this charset provider.
	 */
	@Override
	public Iterator<Charset> charsets()
	{
		return charsetSet.iterator();
	}

	/**
	 * Store the charset into the map for easy lookup.
	 *
	 * @param charset
	 */
	private static void addCharset(Charset charset)
	{
		// If a later charset shares a name or alias with an earlier one, it overwrites that
		// earlier entry.
		charsetMap.put(charset.name(), charset);
		Set<String> aliases = charset.aliases();
		if (aliases != null)
		{
			Iterator<String> iter = aliases.iterator();
			while (iter.hasNext())
				charsetMap.put(iter.next(), charset);
		}
	}

	static boolean isLead(char test)
	{
		return (test >= 0xd800 && test <= 0xdbff);
	}

	static boolean isTrail(char test)
	{
		return (test >= 0xdc00 && test <= 0xdfff);
	}

	static int getCodePoint(char lead, char trail)
	{
		return (lead << 10) + trail + SURROGATE_OFFSET;
	}

	static char getLead(int codePoint)
	{
		return (char) (LEAD_OFFSET + (codePoint >> 10));
	}

	static char getTrail(int codePoint)
	{
		return (char) (0xdc00 + (codePoint & 0x3ff));
	}

	/**
	 * Takes the first unitSize entries, each expected to be 0..255, so {0x82, 0xA0} with unitSize
	 * 2 gives 0x82A0.
	 */
	static int getBigEndianInt(int[] bytes, int unitSize)
	{
		int val = 0;

		for (int i = 0; i < unitSize; i++)
			val = val << 8 | bytes[i];

		return val;
	}

	/**
	 * The inverse of getBigEndianInt: 0x82A0 with unitSize 2 gives {0x82, 0xA0}, and bits above
	 * unitSize*8 are dropped.
	 */
	static byte[] getBigEndianBytes(int val, int unitSize)
	{
		byte[] retVal = new byte[unitSize];

		for (int i = 0; i < unitSize; i++)
			retVal[i] = (byte) (val >> ((unitSize - 1 - i) * 8));

		return retVal;
	}

	static void loadTable(String fileName, byte[][] toBytesMapping, boolean setDefaults) throws IOException
	{
		loadTable(fileName, toBytesMapping, null, setDefaults);
	}

	static void loadTable(String fileName, char[] toCharMapping, boolean setDefaults) throws IOException
	{
		loadTable(fileName, (byte[][])null, toCharMapping, setDefaults);
	}

	private static void loadTable(String fileName, byte[][] toBytesMapping, char[] toCharMapping,
			boolean setDefaults) throws IOException
	{
		// Load the conversion tables
		InputStream tabStream = OI_CharsetProvider.class.getResourceAsStream(fileName);
		// The name is resolved relative to this class's package; getResourceAsStream returns null
		// when the resource is missing.
		BufferedReader tabReader = new BufferedReader(new InputStreamReader(tabStream,"UTF-8"));

		// With false, the table keeps its earlier contents and this file is laid over them, as
		// main does when it loads two files into ibm.
		if (setDefaults)
		{
			if (toBytesMapping != null)
			{
				for (int i = 0; i < toBytesMapping.length; i++)
					toBytesMapping[i] = null;
			}
			else if (toCharMapping != null)
			{
				for (int i = 0; i < toCharMapping.length; i++)
					toCharMapping[i] = OI_CharsetProvider.UNDEF_CHAR;
			}
		}

		String mapLine;
		int charCol = -1;
		int bytesCol = -1;
		while ((mapLine = tabReader.readLine()) != null)
		{
			if (mapLine.startsWith("#") || mapLine.length() == 0)
				continue; // ignore comments and blank lines

			String[] cols = mapLine.split("=");
			// The first mapping line decides which column holds the character and which the bytes
			if (charCol == -1)
			{
				if (cols[0].toLowerCase().startsWith("\\u"))
				{
					charCol = 0;
					bytesCol = 1;
				}
				else if (cols[0].toLowerCase().startsWith("0x"))
				{
					charCol = 1;
					bytesCol = 0;
				}
				else
				{
					throw new IOException("Charset mapping table [" + fileName + "] is not in a valid format.");
				}
			}

			int unicodeVal = Integer.parseInt(cols[charCol].substring(2), 16);

			String byteSeq = cols[bytesCol].substring(2);
			if (toBytesMapping != null)
			{
				// Two hex digits make one byte, so "82A0" becomes {0x82, 0xA0}; if the same
				// character appears again, the later line wins.
				toBytesMapping[unicodeVal] = new byte[byteSeq.length() / 2];
				for (int i = 0; i < toBytesMapping[unicodeVal].length; i++)
				{
					String hexDigits = byteSeq.substring(i * 2, i * 2 + 2);
					toBytesMapping[unicodeVal][i] = (byte) Integer.parseInt(hexDigits, 16);
				}
			}
			else if (toCharMapping != null)
			{
				// The whole sequence is used as one index, so "82A0" fills slot 0x82A0, and the
				// array must be large enough for the largest sequence.
				int byteSeqVal = Integer.parseInt(byteSeq, 16);
				toCharMapping[byteSeqVal] = (char)unicodeVal;
			}
		}
		tabReader.close();
	}

	public static void main(String[] args) throws Exception
	{
		// Each array is indexed by a BMP char value, 0x0000 to 0xFFFF.
		byte[][] sjis = new byte[0x10000][];
		byte[][] jipse = new byte[0x10000][];
		byte[][] keis = new byte[0x10000][];
		byte[][] ibm = new byte[0x10000][];

		loadTable("OI-Shift_JIS.encode.txt", sjis, true);
		loadTable("EBCDIC-JP.txt", ibm, true);
		loadTable("IBM-KANJI.txt", ibm, false);
		loadTable("KEIS.encode.txt", keis, false);
		loadTable("JIPSE.encode.txt", jipse, false);


		// Characters found in both tables with equal byte lengths are not printed; a character
		// found only in SJIS with a length other than 2 stops the run.
		for (int chScalar = 0x0000; chScalar <= 0xffff; chScalar++)
		{
			if (sjis[chScalar] == null && ibm[chScalar] == null)
				continue;
			if (sjis[chScalar] != null && ibm[chScalar] == null)
			{
				System.out.println("SJIS Only: " + IBMJapanConverter.getCharLiteral((char) chScalar) + "=" + IBMJapanConverter.getBytesInHex(sjis[chScalar]));
				if (sjis[chScalar].length != 2)
				{
					throw new RuntimeException("one byte");
				}
			}
			else if (sjis[chScalar] == null && ibm[chScalar] != null)
			{
				System.out.println("IBM Only:  " + IBMJapanConverter.getCharLiteral((char) chScalar) + "=" + IBMJapanConverter.getBytesInHex(ibm[chScalar]));
			}
			else if (sjis[chScalar].length != ibm[chScalar].length)
			{
				System.out.println("Different Size: " + IBMJapanConverter.getCharLiteral((char) chScalar) + "=" + IBMJapanConverter.getBytesInHex(ibm[chScalar]));
			}
		}

	}
}
