/*
 * Ignores the incoming value and emits "" when the field converts nulls, or a null value
 * otherwise; a missing wrapper is treated the same way.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.format.DataFormatter.FormattedData;

public class NullFormatterEngine implements DataFormatterEngine<String,String>{

	@Override
	public FormattedData<? extends String> process(FormattedData<? extends String> data, Field field) {
		FormattedData<? extends String> returnFormattedData = null;
		if (field.getConvertNull()) {
			returnFormattedData = new FormattedData<String>("");
		} else {
			returnFormattedData = new FormattedData<String>(null);
		}
		return returnFormattedData;
	}

}
