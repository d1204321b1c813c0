/*
 * Zoned-integer formatter whose engine list puts unzoning first, ahead of URL decoding, quote
 * stripping and trimming. Only the unzoning engine receives the StatusContainer.
 */
package com.norsalor.bridgegate.format;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.workflow.StatusContainer;

public class StandardZonedIntFormatter extends DataFormatter {
	public StandardZonedIntFormatter(TranslatorInfo translatorInfo, StatusContainer statusContainer) {
		super(translatorInfo, ImmutableList.of(
			new ZonedIntFormatterEngine(statusContainer),
			new URLDecoderFormatterEngine(translatorInfo),
			new StripQuotesFormatterEngine(translatorInfo),
			new TrimDataFormatterEngine(translatorInfo)));
	}
}
