/*
 * Null formatter with NullFormatterEngine as its only engine, so every value becomes "" or null.
 */
package com.norsalor.bridgegate.format;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.TranslatorInfo;

public class StandardNullFormatter extends DataFormatter {
	public StandardNullFormatter(TranslatorInfo translatorInfo) {
		super(translatorInfo, ImmutableList.of(
			new NullFormatterEngine()
			));
	}
}
