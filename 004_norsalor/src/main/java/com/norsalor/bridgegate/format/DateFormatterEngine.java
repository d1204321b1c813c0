/*
 * Parses a string into a Date using the field's pattern. The private helper wraps the first date
 * that DateUtil.parse yields in Some, or returns None when it yields none. The public process
 * keeps the original input whenever parsing gives no date.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.format.DataFormatter.FormattedData;
import com.norsalor.bridgegate.util.DateUtil;

import java.util.Date;
import java.util.Iterator;

public class DateFormatterEngine implements DataFormatterEngine<String,Object>{
	@SuppressWarnings("unchecked")
	private Option<FormattedData<Date>> process(String data, String pattern) {
		Option<FormattedData<Date>>  retval;
		Iterator<Date> dateIterator = DateUtil.parse(data, pattern).iterator();
		if(dateIterator.hasNext()) {
			Date date = dateIterator.next();
			retval = Some.of(new FormattedData<Date>(date));
			
		} else {
			retval = None.of();
		}
		
		return retval;
		
	}
	@SuppressWarnings("unchecked")
	@Override
	public FormattedData<? extends Object> process(FormattedData<? extends String> data, Field field) {
		FormattedData<? extends Object> result;
		if(data != null) {
			Option<FormattedData<Date>> formData = process(data.getValue(), field.getPattern());
			result = formData.isSome() ? formData.get() : data;
			// A parsed wrapper holding a null date counts as a failed parse, so the original
			// string is passed on instead.
			if(result.getValue()==null) {
				result = data;
			}
		} else {
			// A missing wrapper becomes an empty string rather than null.
			result = new FormattedData<Object>("");
		}
		return result;
	}
}
