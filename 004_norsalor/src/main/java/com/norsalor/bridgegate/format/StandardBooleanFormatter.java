/*
 * Boolean formatter whose only engine is BooleanFormattingEngine, so no decoding, quote stripping
 * or trimming is applied.
 */
package com.norsalor.bridgegate.format;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.TranslatorInfo;

public class StandardBooleanFormatter extends DataFormatter {
	public StandardBooleanFormatter(TranslatorInfo translatorInfo) {
		super(translatorInfo, ImmutableList.of(
			new BooleanFormattingEngine()
		));
	}
}
