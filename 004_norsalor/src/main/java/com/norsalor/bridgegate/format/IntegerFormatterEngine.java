/*
 * Integer step: a value with a decimal point is cut at that point, and any other value gets the
 * field's precision.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.util.DataFormatUtil;

public class IntegerFormatterEngine extends StringFormatterEngine {

	@Override
	protected boolean isProcessData(Field field) {
		return true;
	}

	@Override
	protected String formatter(String data, Field field) {
		int decIdx = data.indexOf(".");
		// Cuts at the first ".", with no rounding, so "12.75" becomes "12" and ".5" becomes "".
		if(decIdx>=0) {
			data = data.substring(0, decIdx);
		} else {
			// No decimal point: apply the field's precision
			data = DataFormatUtil.applyPrecision(data, field.getPrecision(), false);
		}
		return data;
	}
}
