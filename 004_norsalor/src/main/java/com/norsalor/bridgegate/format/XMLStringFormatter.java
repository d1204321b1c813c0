package com.norsalor.bridgegate.format;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.TranslatorInfo;

/**
 * Does not perform un-CSV.
 * Trimming is controlled by the translator info rather than by the field's trim-data setting.
 */
public class XMLStringFormatter extends DataFormatter {
    /**
     * Only URL decoding and translator-level trimming; quotes are kept as they are.
     */
    public XMLStringFormatter(TranslatorInfo translatorInfo) {
        super(translatorInfo, ImmutableList.of(
                new URLDecoderFormatterEngine(translatorInfo), new TranslatorInfoBasedTrimDataFormatterEngine(translatorInfo)
        ));
    }
}
