/*
 * Packed-integer formatter whose engine list puts unpacking first, ahead of URL decoding, quote
 * stripping and trimming. Only the unpacking engine receives the StatusContainer.
 */
package com.norsalor.bridgegate.format;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.workflow.StatusContainer;

public class StandardPackedIntFormatter extends DataFormatter {
	public StandardPackedIntFormatter(TranslatorInfo translatorInfo, StatusContainer statusContainer) {
		super(translatorInfo, ImmutableList.of(
			new PackedIntFormatterEngine(statusContainer),
			new URLDecoderFormatterEngine(translatorInfo),
			new StripQuotesFormatterEngine(translatorInfo),
			new TrimDataFormatterEngine(translatorInfo)));
	}
}
