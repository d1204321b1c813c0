/*
 * Float formatter whose engine list holds, in order, URL decoding, quote stripping, trimming and
 * then the precision step.
 */
package com.norsalor.bridgegate.format;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.TranslatorInfo;

public class StandardFloatFormatter extends DataFormatter {
	public StandardFloatFormatter(TranslatorInfo translatorInfo) {
		super(translatorInfo, ImmutableList.of(
			new URLDecoderFormatterEngine(translatorInfo),
			new StripQuotesFormatterEngine(translatorInfo),
			new TrimDataFormatterEngine(translatorInfo),
			new FloatFormatterEngine()
		));
	}
}
