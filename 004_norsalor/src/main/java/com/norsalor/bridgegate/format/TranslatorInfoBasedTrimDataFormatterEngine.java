/*
 * Trim step gated by the translator info's trim flag rather than the field's. It reuses
 * TrimDataFormatterEngine's trimming and the inherited null and empty rules.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;

public class TranslatorInfoBasedTrimDataFormatterEngine extends TrimDataFormatterEngine {

	public TranslatorInfoBasedTrimDataFormatterEngine(TranslatorInfo translatorInfo) {
		super(translatorInfo);
		
	}
	
	@Override
    protected boolean isProcessData(Field field) {
	   TranslatorInfo translatorInfo = getTranslatorInfo();
        return translatorInfo.isTrimData();
    }


}
