/*
 * One formatting step that maps a wrapped source value to a wrapped target value, using the
 * field's settings.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.format.DataFormatter.FormattedData;

public interface DataFormatterEngine<src,target> {
	public FormattedData<? extends target> process(FormattedData<? extends src> data,Field field);
}
