/*
 * Offers the lists of character encodings an adapter can choose for reading and writing data. Four
 * static arrays hold display strings built once at class load by passing each encoding key through
 * LocalizedText. The getters hand out copies, and the adapter-aware getters append a localized
 * "ENCODING_BYTES" entry for six named adapter types. isEncodingInArray lets callers check an
 * unlocalized key against any of these lists.
 */
package com.norsalor.util;

import com.norsalor.bridgegate.localization.LocalizedText;

import org.apache.commons.lang.ArrayUtils;

public class EncodingUtil {
	
	/**
	 * Fifteen entries for the get-data direction; instead of the separate EBCDIC and KANJI
	 * variants in IN_ENCODINGS, it lists IBM-JAPAN and FUJITSU-JAPAN.
	 */
	private static final String [] GET_DATA_ENCODINGS = new String[] {
            LocalizedText.getLocalizedString("DEFAULT_ENCODING"),
            LocalizedText.getLocalizedString("Cp1252"),
            LocalizedText.getLocalizedString("UTF-8"),
            LocalizedText.getLocalizedString("UTF-16"),
            LocalizedText.getLocalizedString("UTF-16BE"),
            LocalizedText.getLocalizedString("UTF-16LE"),
            LocalizedText.getLocalizedString("JISAutoDetect"),
            LocalizedText.getLocalizedString("OI-Shift_JIS"),
            LocalizedText.getLocalizedString("ISO-2022-JP"),
            LocalizedText.getLocalizedString("JIPSE"),
            LocalizedText.getLocalizedString("KEIS"),
            LocalizedText.getLocalizedString("EUC-JP"),
            LocalizedText.getLocalizedString("IBM-JAPAN"),
            LocalizedText.getLocalizedString("FUJITSU-JAPAN"),
			LocalizedText.getLocalizedString("Cp1047")
    };
    
    /**
     * Twenty-three entries: the same leading twelve as GET_DATA_ENCODINGS, then ten EBCDIC, KANJI
     * and JEF variants, ending with Cp1047.
     */
    private static final String [] IN_ENCODINGS = new String[] {
            LocalizedText.getLocalizedString("DEFAULT_ENCODING"),
            LocalizedText.getLocalizedString("Cp1252"),
            LocalizedText.getLocalizedString("UTF-8"),
            LocalizedText.getLocalizedString("UTF-16"),
            LocalizedText.getLocalizedString("UTF-16BE"),
            LocalizedText.getLocalizedString("UTF-16LE"),
            LocalizedText.getLocalizedString("JISAutoDetect"),
            LocalizedText.getLocalizedString("OI-Shift_JIS"),
            LocalizedText.getLocalizedString("ISO-2022-JP"),
            LocalizedText.getLocalizedString("JIPSE"),
            LocalizedText.getLocalizedString("KEIS"),
            LocalizedText.getLocalizedString("EUC-JP"),
            LocalizedText.getLocalizedString("EBCDIC-JP"),
            LocalizedText.getLocalizedString("EBCDIK-JP"),
            LocalizedText.getLocalizedString("IBM-KANJI_NO-MIX"),
            LocalizedText.getLocalizedString("IBM-KANJI_EBCDIC-JP"),
            LocalizedText.getLocalizedString("IBM-KANJI_EBCDIK-JP"),
            LocalizedText.getLocalizedString("EBCDIC-JEF"),
            LocalizedText.getLocalizedString("EBCDIK-JEF"),
            LocalizedText.getLocalizedString("JEF-KANJI"),
            LocalizedText.getLocalizedString("JEF-KANJI_EBCDIC"),
            LocalizedText.getLocalizedString("JEF-KANJI_EBCDIK"),
			LocalizedText.getLocalizedString("Cp1047")
    };
    
    /**
     * Fourteen entries: GET_DATA_ENCODINGS without JISAutoDetect, so the auto-detecting choice
     * appears only in the get-data and incoming lists.
     */
    private static final String [] SEND_DATA_ENCODINGS = new String[] {
            LocalizedText.getLocalizedString("DEFAULT_ENCODING"),
            LocalizedText.getLocalizedString("Cp1252"),
            LocalizedText.getLocalizedString("UTF-8"),
            LocalizedText.getLocalizedString("UTF-16"),
            LocalizedText.getLocalizedString("UTF-16BE"),
            LocalizedText.getLocalizedString("UTF-16LE"),
            LocalizedText.getLocalizedString("OI-Shift_JIS"),
            LocalizedText.getLocalizedString("ISO-2022-JP"),
            LocalizedText.getLocalizedString("JIPSE"),
            LocalizedText.getLocalizedString("KEIS"),
            LocalizedText.getLocalizedString("EUC-JP"),
            LocalizedText.getLocalizedString("IBM-JAPAN"),
            LocalizedText.getLocalizedString("FUJITSU-JAPAN"),
			LocalizedText.getLocalizedString("Cp1047")
    };
    
    /**
     * Twenty-two entries: IN_ENCODINGS without JISAutoDetect.
     */
    private static final String [] OUT_ENCODINGS = new String[] {
            LocalizedText.getLocalizedString("DEFAULT_ENCODING"),
            LocalizedText.getLocalizedString("Cp1252"),
            LocalizedText.getLocalizedString("UTF-8"),
            LocalizedText.getLocalizedString("UTF-16"),
            LocalizedText.getLocalizedString("UTF-16BE"),
            LocalizedText.getLocalizedString("UTF-16LE"),
            LocalizedText.getLocalizedString("OI-Shift_JIS"),
            LocalizedText.getLocalizedString("ISO-2022-JP"),
            LocalizedText.getLocalizedString("JIPSE"),
            LocalizedText.getLocalizedString("KEIS"),
            LocalizedText.getLocalizedString("EUC-JP"),
            LocalizedText.getLocalizedString("EBCDIC-JP"),
            LocalizedText.getLocalizedString("EBCDIK-JP"),
            LocalizedText.getLocalizedString("IBM-KANJI_NO-MIX"),
            LocalizedText.getLocalizedString("IBM-KANJI_EBCDIC-JP"),
            LocalizedText.getLocalizedString("IBM-KANJI_EBCDIK-JP"),
            LocalizedText.getLocalizedString("EBCDIC-JEF"),
            LocalizedText.getLocalizedString("EBCDIK-JEF"),
            LocalizedText.getLocalizedString("JEF-KANJI"),
            LocalizedText.getLocalizedString("JEF-KANJI_EBCDIC"),
            LocalizedText.getLocalizedString("JEF-KANJI_EBCDIK"),
			LocalizedText.getLocalizedString("Cp1047")
    };
    
    /**
     * Builds the get-data list for one adapter type; every branch assigns retVal.
     */
    public static String[] getGetDataEncodings(final String adapterType) {
    	String[] retVal = null;
    	
    	// Matching is exact and case-sensitive, and the constant is the receiver of equals, so a
    	// null adapterType falls through to the last branch instead of throwing.
    	if ("BridgeGateSocket".equals(adapterType)) {
    		// ArrayUtils.add returns a new array one element longer. "SOCKET" thus yields 16
    		// entries with the localized "ENCODING_BYTES" last, while GET_DATA_ENCODINGS itself
    		// keeps 15.
    		retVal = (String[])ArrayUtils.add(GET_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else if ("SOCKET".equals(adapterType)) {
    		retVal = (String[])ArrayUtils.add(GET_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else if ("MQ Series".equals(adapterType)) {
    		retVal = (String[])ArrayUtils.add(GET_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else if ("BridgeGateMQSeries".equals(adapterType)) {
    		retVal = (String[])ArrayUtils.add(GET_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else if ("FILE".equals(adapterType)) {
    		retVal = (String[])ArrayUtils.add(GET_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else if ("Synchronous Response".equals(adapterType)) {
    		retVal = (String[])ArrayUtils.add(GET_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else {
    		// Any other type, e.g. "socket" in lower case, gets only the 15 base entries.
    		retVal = GET_DATA_ENCODINGS.clone();
    	}
    	
    	return retVal;
    }
    /**
     * A copy of the array is returned, so callers can rearrange or replace its entries without
     * affecting later calls.
     */
    public static String[] getGetDataEncodings() {
        return GET_DATA_ENCODINGS.clone();
    }
    /**
     * Copy of all 23 incoming encodings; no adapter-specific entry is added.
     */
    public static String[] getInEncodings() {
        return IN_ENCODINGS.clone();
    }
    /**
     * Same six adapter types and rule as getGetDataEncodings, applied to the 14 send-data entries,
     * so a match yields 15 entries.
     */
    public static String[] getSendDataEncodings(final String adapterType) {
    	String[] retVal = null;
    	
    	if ("BridgeGateSocket".equals(adapterType)) {
    		retVal = (String[])ArrayUtils.add(SEND_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else if ("SOCKET".equals(adapterType)) {
    		retVal = (String[])ArrayUtils.add(SEND_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else if ("MQ Series".equals(adapterType)) {
    		retVal = (String[])ArrayUtils.add(SEND_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else if ("BridgeGateMQSeries".equals(adapterType)) {
    		retVal = (String[])ArrayUtils.add(SEND_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else if ("FILE".equals(adapterType)) {
    		retVal = (String[])ArrayUtils.add(SEND_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else if ("Synchronous Response".equals(adapterType)) {
    		retVal = (String[])ArrayUtils.add(SEND_DATA_ENCODINGS.clone(), LocalizedText.getLocalizedString("ENCODING_BYTES"));
    	} else {
    		// Unlisted or null adapter types receive only the 14 base entries.
    		retVal = SEND_DATA_ENCODINGS.clone();
    	}
    	return retVal;
    }
    
    public static String[] getSendDataEncodings() {
        return SEND_DATA_ENCODINGS.clone();
    }
    
    /**
     * Copy of all 22 outgoing encodings, without "ENCODING_BYTES".
     */
    public static String[] getOutEncodings() {
        return OUT_ENCODINGS.clone();
    }

	/**
	 * The arrays hold localized display strings, so the raw key is localized first and then
	 * compared with equals; pass the key, such as "UTF-8", not its display form. Commons-lang
	 * returns false for a null array.
	 */
	public static boolean isEncodingInArray(final String[] encodingArray, final String encoding) {
		return ArrayUtils.contains(encodingArray, LocalizedText.getLocalizedString(encoding));
	}
}
