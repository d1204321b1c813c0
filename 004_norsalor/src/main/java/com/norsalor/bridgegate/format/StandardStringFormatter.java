/*
 * Plain string formatter listing URL decoding, quote stripping and trimming, each gated by a
 * translator-info or field flag, with no type conversion.
 */
package com.norsalor.bridgegate.format;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.TranslatorInfo;

public class StandardStringFormatter extends DataFormatter {
	public StandardStringFormatter(TranslatorInfo translatorInfo) {
		super(translatorInfo, ImmutableList.of(
			new URLDecoderFormatterEngine(translatorInfo),
			new StripQuotesFormatterEngine(translatorInfo),
			new TrimDataFormatterEngine(translatorInfo)));
	}
}
