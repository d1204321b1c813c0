/*
 * A DateValue that formats as yyyy-MM-dd HH:mm:ss in both toDatabaseString and toString; the
 * millis, date and byte conversions are inherited unchanged.
 */
package com.norsalor.bridgegate.db.managed.values;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeStampValue extends DateValue implements DataValue {

	/**
	 * Hides DateValue's fmt, which the inherited methods would still use, so both formatting
	 * methods are overridden.
	 */
	private static final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	
	public TimeStampValue(Date data) {
		super(data);
	}

	@Override
	public String toDatabaseString() {
		return data==null?null:fmt.print(data);
	}

	@Override
	public String toString(){
		return data==null?
				"null":
				quote(fmt.print(data));
	}
}
