/*
 * Integer formatter whose engine list holds, in order, URL decoding, quote stripping, trimming and
 * then decimal truncation or precision.
 */
package com.norsalor.bridgegate.format;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.TranslatorInfo;

public class StandardIntegerFormatter extends DataFormatter {
	public StandardIntegerFormatter(TranslatorInfo translatorInfo) {
		super(translatorInfo, ImmutableList.of(
			new URLDecoderFormatterEngine(translatorInfo),
			new StripQuotesFormatterEngine(translatorInfo),
			new TrimDataFormatterEngine(translatorInfo),
			new IntegerFormatterEngine()
		));
	}
}
