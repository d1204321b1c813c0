/*
 * Wraps a nullable Integer. Conversions widen it, the string forms are its decimal text, toDate
 * always returns null, and toBoolean tests for nonzero.
 */
package com.norsalor.bridgegate.db.managed.values;

import java.io.UnsupportedEncodingException;
import java.sql.Date;

public class IntValue implements DataValue{
	private final Integer data;
	
	public IntValue(Integer data){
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
		// A float has a 24-bit mantissa, so large ints round: 16777217 gives 16777216.0.
		return data==null?null:data.floatValue();
	}

	@Override
	public String toDatabaseString() {
		return data==null?null:data.toString();
	}

	@Override
	public String toString() {
		return data==null?
				"null":data.toString();
	}

	@Override
	public boolean isNullData() {
		return data == null;
	}

	@Override
	public Boolean toBoolean() {
		// Zero gives false; any other value, negatives included, gives true.
		return data==null?null:data.intValue()==0?false:true;
	}
}
