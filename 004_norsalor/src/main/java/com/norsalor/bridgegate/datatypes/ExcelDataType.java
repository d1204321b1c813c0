package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;

/**
 * Format handler for Excel sheets (a row per record, a cell per field). It emits no per-field text of its own, and it always asks for a
 * delimiter to be appended.
 */
public class ExcelDataType extends DataType {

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
