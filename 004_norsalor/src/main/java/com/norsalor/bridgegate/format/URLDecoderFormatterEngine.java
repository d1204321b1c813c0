package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;

import java.net.URLDecoder;

/**
 * URL-decodes every value when the translator's URL-decode setting is on.
 */
public class URLDecoderFormatterEngine extends StringFormatterEngine {
	private TranslatorInfo translatorInfo;

	public URLDecoderFormatterEngine(TranslatorInfo translatorInfo) {
		this.translatorInfo = translatorInfo;
	}

	@Override
	protected boolean isProcessData(Field field) {
		// Only process if translatorInfo.urlDecode is true
		return (translatorInfo.isUrlDecode());
	}

	@Override
	protected String formatter(String data, Field field) {
		String result = null;
		try {
			// Attempt decoding with UTF-8 first
			result = URLDecoder.decode(data, "UTF-8");
		} catch (Exception e) {
			// Fall back to the platform default decoding
			e.printStackTrace();
			// The single-argument decode uses the platform default charset, so results can differ
			// between hosts.
			result = URLDecoder.decode(data);
		}
		return result;
	}

}
