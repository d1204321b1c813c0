/*
 * Wraps a nullable byte array, storing the caller's reference. Only toByteArray and toBoolean
 * carry the data, and the numeric, date and string conversions return null.
 */
package com.norsalor.bridgegate.db.managed.values;

import java.util.Date;

public class BytesValue implements DataValue {
	private final byte[] data;
	
	public BytesValue(byte[] _data){
		data = _data;
	}

	@Override
	public byte[] toByteArray() {
		return data==null? null: data;
	}
	
	@Override
	public Long toLong() {
		return null;
	}

	@Override
	public Integer toInt() {
		return null;
	}

	@Override
	public Date toDate() {
		return null;
	}

	@Override
	public Float toFloat() {
		return null;
	}
	
	public String toDatabaseString(){
		return null;
	}
	
	@Override
	public String toString() {
		return null;
	}

	@Override
	public boolean isNullData() {
		return data == null;
	}

	@Override
	public Boolean toBoolean() {
		// True unless the array is exactly one zero byte: {0} gives false, while {0,0} or an empty
		// array gives true.
		return data==null?null:
			((data.length==1&&data[0]==0)?false:true);
	}
}
