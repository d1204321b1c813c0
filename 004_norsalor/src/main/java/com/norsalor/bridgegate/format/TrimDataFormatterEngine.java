/*
 * Trims values with DataFormatUtil.trimData when the field's trim flag is set.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.util.DataFormatUtil;

public class TrimDataFormatterEngine extends StringFormatterEngine {

    /**
     * The translator info is only exposed to subclasses through getTranslatorInfo; this class's
     * own check reads the field.
     */
    private final TranslatorInfo info;

    protected TranslatorInfo getTranslatorInfo() {
        return info;
    }

	public TrimDataFormatterEngine(TranslatorInfo translatorInfo) {
	    info = translatorInfo;
    }

    @Override
	protected boolean isProcessData(Field field) {
		// A null field means no trimming, so the value passes through unchanged.
		return field != null && field.isTrimData();
	}

	@Override
	protected String formatter(String data, Field field) {
		return DataFormatUtil.trimData(data);
	}

}
