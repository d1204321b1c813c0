/*
 * Date formatter whose engine list holds, in order, URL decoding, quote stripping, trimming and
 * then parsing with the field's pattern.
 */
package com.norsalor.bridgegate.format;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.TranslatorInfo;

public class StandardDateFormatter extends DataFormatter {
	public StandardDateFormatter(TranslatorInfo translatorInfo) {
		super(translatorInfo, ImmutableList.of(
			new URLDecoderFormatterEngine(translatorInfo),
			new StripQuotesFormatterEngine(translatorInfo),
			new TrimDataFormatterEngine(translatorInfo),
			new DateFormatterEngine()
		));
	}
}
