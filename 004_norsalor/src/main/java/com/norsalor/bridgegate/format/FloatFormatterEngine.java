/*
 * Applies the field's precision to every value that StringFormatterEngine's null and empty rules
 * let through, because isProcessData is always true.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.util.DataFormatUtil;

public class FloatFormatterEngine  extends StringFormatterEngine{

	@Override
	protected boolean isProcessData(Field field) {
		return true;
	}

	@Override
	protected String formatter(String data, Field field) {
		return DataFormatUtil.applyPrecision(data, field.getPrecision(), false);
		
	}
}
