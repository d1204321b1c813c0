/*
 * Holds a nullable instant as a Joda DateTime built from the Date's epoch millis. Numeric
 * conversions return those millis, while the database string and toString format the date as
 * yyyy-MM-dd, with toString quoting it through DBUtils.quote. Boolean coercion throws.
 * TimeStampValue extends this class and changes only the formatting.
 */
package com.norsalor.bridgegate.db.managed.values;

import com.norsalor.bridgegate.db.DBUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateValue extends DBUtils implements DataValue {

	/**
	 * Protected so TimeStampValue can format the same instant with its own pattern.
	 */
	protected final DateTime data;
	/**
	 * Joda formatters are immutable and thread-safe, so one static instance can be shared.
	 */
	private static final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
	
	public DateValue(Date data) {
		if(data==null){
			this.data = null;
		}else{
			this.data = new DateTime(data.getTime());
		}
	}

	@Override
	public byte[] toByteArray() {
		byte[] retVal = null;
		try {
			// DateTime.toString gives the ISO-8601 form, not the yyyy-MM-dd pattern used
			// elsewhere.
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
		return data==null?null:data.getMillis();
	}

	@Override
	public Integer toInt() {
		// intValue keeps only the low 32 bits of the millis, so 4294967296L millis gives 0.
		return data==null?null:Long.valueOf(data.getMillis()).intValue();
	}

	@Override
	public Date toDate() {
		return data==null?null:data.toDate();
	}

	@Override
	public Float toFloat() {
		return data==null?null:Long.valueOf(data.getMillis()).floatValue();
	}

	@Override
	public String toDatabaseString() {
		// The DateTime was built in the JVM default zone, so the printed day depends on that zone.
		return data==null?null:fmt.print(data);
	}

	@Override
	public String toString(){
		return data==null?
				"null":
				quote(fmt.print(data));
	}

	@Override
	public boolean isNullData() {
		return data == null;
	}

	@Override
	public Boolean toBoolean() {
		throw new UnsupportedOperationException("Date may not be coerced to boolean");
	}
}
