/*
 * Wraps a nullable Boolean and maps it onto the DataValue conversions. The database string is
 * "TRUE" or "FALSE", the bytes are the UTF-8 text "true", "false" or "null", and toBoolean returns
 * the wrapped value. Date and float conversions throw UnsupportedOperationException.
 */
package com.norsalor.bridgegate.db.managed.values;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * This is an implementation of DataValue which generates default
 * SqLite booleans (1 for true, 0 for false). Change this class
 * if you need something else.
 */
public class BooleanValue implements DataValue{
	protected final Boolean value;
	
	public BooleanValue(Boolean value){
		this.value = value;
	}
	
	/**
	 * Returns null for a null value, otherwise trueVal or falseVal; data(1L,0L) on false gives 0L.
	 */
	private <T> T data(T trueVal, T falseVal){
		return value==null?null:
			(value?trueVal:falseVal);
	}

	@Override
	public byte[] toByteArray() {
		byte[] retVal = null;
		// A null value yields the bytes of the text "null" rather than a null array.
		try {
			retVal = (value==null?
					"null":
					value.toString()).getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		return retVal;
	}

	@Override
	public String toDatabaseString() {
		return this.<String>data("TRUE","FALSE");
	}

	@Override
	public Long toLong() {
		return this.<Long>data(1L,0L);
	}

	@Override
	public Integer toInt() {
		return this.<Integer>data(1,0);
	}

	@Override
	public Date toDate() {
		throw new UnsupportedOperationException("Boolean cannot be converted to date");
	}

	@Override
	public Float toFloat() {
		throw new UnsupportedOperationException("Boolean cannot be converted to date");
	}

	@Override
	public boolean isNullData() {
		return value==null;
	}

	@Override
	public Boolean toBoolean() {
		return value;
	}

}
