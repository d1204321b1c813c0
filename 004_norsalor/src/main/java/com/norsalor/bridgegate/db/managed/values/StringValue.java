package com.norsalor.bridgegate.db.managed.values;

import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringValue extends DBUtils implements DataValue {
	private final String data;
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instances.
	 */
	private static final ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
	private static final ThreadLocal<SimpleDateFormat> timestampFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	
	@Override
	public byte[] toByteArray() {
		byte[] retVal = null;
		try {
			retVal = (data==null?
					"null":
					data).getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		return retVal;
	}
	
	public StringValue(String data) {
		this.data = data;
	}

	@Override
	public Long toLong() {
		// Parsed exactly; fractions are truncated.
		return data==null?null:(TextUtil.isNumeric(data)?new BigDecimal(data.trim()).longValue():null);
	}

	@Override
	public Float toFloat() {
		return data==null?null:(TextUtil.isNumeric(data)?Float.valueOf(data):null);
	}

	@Override
	public String toDatabaseString() {
		return data;
	}

	@Override
	public String toString(){
		return data==null?
				"null":
				quote(data);
	}

	@Override
	public Integer toInt() {
		return data==null?null:(TextUtil.isNumeric(data)?new BigDecimal(data.trim()).intValue():null);
	}

	@Override
	public Date toDate() {
		if(data==null){
			return null;
		}else{
			try{
				// Tries the full timestamp first and then a date-only pattern, which would also
				// take the date of a timestamp and drop its time; text matching neither gives null.
				return timestampFormat.get().parse(data);
			}catch(ParseException pe){
				try{
					return format.get().parse(data);
				}catch(ParseException pe2){
				}
			}
			return null;
		}
	}

	@Override
	public boolean isNullData() {
		return data==null;
	}
	
	@Override
	public Boolean toBoolean() {
		// Only "true", in any case, is true; every other non-null text is false.
		return this.data==null?null:"true".equals(this.data.toLowerCase());
	}
}
