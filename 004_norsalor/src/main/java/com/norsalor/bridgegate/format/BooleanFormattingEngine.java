/*
 * Turns a string into the text "true" or "false"; a missing input wrapper gives "false".
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.format.DataFormatter.FormattedData;

public class BooleanFormattingEngine implements DataFormatterEngine<String,String>{

	@Override
	public FormattedData<? extends String> process(FormattedData<? extends String> data, Field field) {
		FormattedData<? extends String> returnFormattedData = null;
		if (data == null) {
			returnFormattedData = new FormattedData<String>(Boolean.FALSE.toString());
		} else {
			// Boolean.valueOf is true only for "true" in any letter case, so "yes", "1" or a null
			// value all end as "false".
			Boolean bddmBoolean = Boolean.valueOf(data.getValue());
			returnFormattedData = new FormattedData<String>(bddmBoolean.toString());
		}
		return returnFormattedData;
	}

}
