package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;

/**
 * Format handler for fixed length records: fields are padded to their length, so no delimiter
 * goes between them.
 */
public class FixedLengthDataType extends DataType {

	private static final long serialVersionUID = 1L;

	@Override
	public String processFields(Field f) {
		return "";
	}

	@Override
	public boolean appendDelimiter() {
		// Fields follow one another with nothing between them; a delimiter would shift each later
		// field's position.
		return false;
	}
}
