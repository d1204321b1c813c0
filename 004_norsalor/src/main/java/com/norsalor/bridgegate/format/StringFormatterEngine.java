/*
 * Base class for string-to-string steps. process unwraps the value and calls formatString, which
 * first applies the field's null and empty conversion flags. Only after those checks does
 * formatString call the subclass's formatter, and only when isProcessData allows it. A missing
 * wrapper yields "", while a wrapped null follows the convert-null flag.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.format.DataFormatter.FormattedData;

public abstract class StringFormatterEngine implements DataFormatterEngine<String,String> {

	protected abstract boolean isProcessData(Field field);
	
	protected abstract String formatter(String data,Field field);

	public String formatString(String data,Field field) {
		String result;
		if(data==null) {
			result = field.getConvertNull() ? "" : null; 
		} else if (data.isEmpty()==true && field.getConvertEmpty()==true) {  
			result = null;
		} else if (isProcessData(field)==true) {
			result = formatter(data,field);
		} else {
			result = data;
		}
		return result;
	}

	@Override
	public FormattedData<String> process(FormattedData<? extends String> data, Field field) {
		FormattedData<String> result;
		if (data == null) {
        	result = new FormattedData<String>("");	
        } else {
        	result = new FormattedData<String>(formatString(data.getValue(),field));
        }
		return result;
        
	}

}
