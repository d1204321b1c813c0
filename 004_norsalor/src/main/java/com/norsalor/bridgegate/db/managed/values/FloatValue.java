/*
 * Wraps a nullable Float. Every conversion of a null value returns null except toByteArray, which
 * gives the bytes of "null", and toDate always returns null. toBoolean throws. The java.sql.Date
 * import still satisfies DataValue.toDate through a covariant return type.
 */
package com.norsalor.bridgegate.db.managed.values;

import java.io.UnsupportedEncodingException;
import java.sql.Date;

public class FloatValue implements DataValue {
	private final Float data;
	
	public FloatValue(Float data){
		this.data = data;
	}

	@Override
	public byte[] toByteArray() {
		byte[] retVal = null;
		try {
			retVal = (data==null?
					"null":
					data.toString()).getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		return retVal;
	}

	@Override
	public Long toLong() {
		// longValue truncates toward zero: 2.9f gives 2 and -2.9f gives -2.
		return data==null?null:data.longValue();
	}

	@Override
	public Integer toInt() {
		return data==null?null:data.intValue();
	}

	@Override
	public Date toDate() {
		return null;
	}

	@Override
	public Float toFloat() {
		return data==null?null:data.floatValue();
	}

	@Override
	public String toDatabaseString() {
		// Float.toString form: 1.5f gives "1.5" and 1e10f gives "1.0E10".
		return data==null?null:data.toString();
	}

	@Override
	public String toString() {
		return data==null?
				"null":
				data.toString();
	}

	@Override
	public boolean isNullData() {
		return data == null;
	}

	@Override
	public Boolean toBoolean() {
		throw new UnsupportedOperationException("Float may not be coerced to boolean");
	}
}
