/*
 * Conversions a value offers so ManagedValue can bind it with the setter its ManagedDataType
 * selects; isNullData marks SQL NULL.
 */
package com.norsalor.bridgegate.db.managed.values;

import java.io.Serializable;
import java.util.Date;

public interface DataValue extends Serializable {
	public byte[] toByteArray();
	public String toDatabaseString();
	public Long toLong();
	public Integer toInt();
	public Date toDate();
	public Float toFloat();
	public boolean isNullData();
	public Boolean toBoolean();
}
