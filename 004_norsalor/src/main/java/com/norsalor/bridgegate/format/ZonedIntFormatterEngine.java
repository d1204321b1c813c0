/*
 * Converts a zoned-integer string into decimal text with BitUtil.unZoneLong and then applies the
 * field's precision. Any exception is recorded on the shared StatusContainer as a translation
 * error naming the field's map name.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.util.BitUtil;
import com.norsalor.util.DataFormatUtil;

public class ZonedIntFormatterEngine extends StringFormatterEngine {
	
	private StatusContainer statusContainer;
	
	public ZonedIntFormatterEngine(StatusContainer statusContainer) {
		this.statusContainer = statusContainer;
	}

	@Override
	protected boolean isProcessData(Field field) {
		return true;
	}

	@Override
	protected String formatter(String data, Field field) {
		String retVal;
		try {
			Long wholeNum = BitUtil.unZoneLong(data);
			retVal = Long.toString(wholeNum);
			return DataFormatUtil.applyPrecision(retVal, field.getPrecision(), false);
		} catch (Exception e) {
			statusContainer.addTranslationError(LocalizedText.encodeKey("ERR_UNZONE_INT")
								+ LocalizedText.encodeKey("_FIELD_") + field.getMapName());
		}
		return data;
	}
}
