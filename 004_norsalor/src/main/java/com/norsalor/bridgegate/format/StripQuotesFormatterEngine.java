/*
 * Quote-stripping step that runs only when the translator info's un-CSV flag is set. When it runs,
 * every non-empty value passes through DataFormatUtil.stripQuotes, whatever the field says.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.util.DataFormatUtil;

public class StripQuotesFormatterEngine extends StringFormatterEngine {
	private  TranslatorInfo translatorInfo;

	public StripQuotesFormatterEngine(TranslatorInfo translatorInfo) {
		this.translatorInfo = translatorInfo;
	}


	@Override
	protected boolean isProcessData(Field field) {
		// Only process if isUncsv is true
		return translatorInfo.isUncsv();
	}

	@Override
	protected String formatter(String data, Field field) {
		return DataFormatUtil.stripQuotes(data);
	}

	
}
