/*
 * Unpacks a packed-integer string into decimal text and then applies the field's precision. Any
 * exception during unpacking is recorded on the shared StatusContainer as a translation error
 * naming the field's map name. In that case the raw input is returned unchanged, so the caller
 * still gets a value.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.util.BitUtil;
import com.norsalor.util.DataFormatUtil;

public class PackedIntFormatterEngine extends StringFormatterEngine {
	private StatusContainer statusContainer;
	
	public PackedIntFormatterEngine(StatusContainer statusContainer) {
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
			Long unpacked = BitUtil.unpackString(data);
			// Passes twice the character count as the second argument, so a 3-character input
			// passes 6.
			Long wholeNum = BitUtil.unpackLong(unpacked, data.length() * 2);
			retVal = Long.toString(wholeNum);
			return DataFormatUtil.applyPrecision(retVal, field.getPrecision(), false);
		} catch (Exception e) {
			statusContainer.addTranslationError(LocalizedText.encodeKey("ERR_UNPACK_INT")
					+ LocalizedText.encodeKey("_FIELD_") + field.getMapName());
		}
		return data;
	}
}
