package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;

/**
 * Format handler for EDI X12 segments (elements joined by the element delimiter). It emits no per-field text of its own, and it always asks for a
 * delimiter to be appended.
 */
public class EDIDataType extends DataType {

	private static final long serialVersionUID = 1L;

	@Override
	public String processFields(Field f) {
		// The field is not read, so every field, null included, yields empty text.
		return "";
	}

	@Override
	public boolean appendDelimiter() {
		return true;
	}
}
