package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;

/**
 * Format handler for database output: the fields become statement parameters, so no text or
 * delimiter is emitted. The inbound data type is kept for value conversion.
 */
public class DatabaseDataType extends DataType {

	private static final long serialVersionUID = 1L;

	/**
	 * May be null until set. Neither processFields nor appendDelimiter reads it.
	 */
	private IDataType inboundDataType;

	public IDataType getInboundDataType() {
		return inboundDataType;
	}

	public void setInboundDataType(IDataType inboundDataType) {
		this.inboundDataType = inboundDataType;
	}

	@Override
	public String processFields(Field f) {
		// The field is not read, so every field, null included, yields empty text.
		return "";
	}

	@Override
	public boolean appendDelimiter() {
		return false;
	}
}
