package com.norsalor.bridgegate.db.managed.values;

import com.norsalor.bridgegate.db.managed.ManagedDataType;
import com.norsalor.bridgegate.db.managed.ManagedValue;
import com.norsalor.bridgegate.util.TextUtil;

import java.util.Date;

/**
 * A factory class for managed values.
 * 
 * @see ManagedValue
 * @see com.norsalor.bridgegate.db.managed.ManagedStatement
 */
public class ManagedValueFactory {
	/**
	 * Returns a ManagedValue of the type BYTES and the value of the specified byte array
	 * 
	 * @param bytes A byte array, null is OK
	 * @return The ManagedValue
	 */
	public static ManagedValue bytesVal(byte[] bytes){
		return new ManagedValue(ManagedDataType.BYTES,new BytesValue(bytes));
	}
	
	/**
	 * Returns a ManagedValue of the type STRING and the value of the specified string
	 * 
	 * @param s A string, null is OK
	 * @return The ManagedValue
	 */
	public static ManagedValue stringVal(String s){
		return new ManagedValue(ManagedDataType.STRING,new StringValue(s));
	}
	
	/**
	 * Returns a ManagedValue of the type INT and the value of the specified int
	 * 
	 * @param i An int
	 * @return The ManagedValue
	 */
	public static ManagedValue intVal(int i){
		return new ManagedValue(ManagedDataType.INT,new IntValue(i));
	}
	
	/**
	 * Returns a ManagedValue of the type INT and the value of the specified string
	 * 
	 * @param s A string
	 * @return The ManagedValue
	 */
	public static ManagedValue intVal(String s){
		// Quotes are stripped first so quoted numbers parse; anything not integral numeric becomes
		// NULL instead of throwing.
		s = TextUtil.stripQuotes(s);
		if(s!=null && TextUtil.isIntegralNumeric(s)){
			// A numeric string outside int range still reaches Integer.parseInt and would throw
			// NumberFormatException.
			return new ManagedValue(ManagedDataType.INT,new IntValue(Integer.parseInt(s)));
		}else{
			return new ManagedValue(ManagedDataType.INT,new IntValue(null));
		}
	}
	
	/**
	 * Returns a ManagedValue of the type FLOAT and the value of the specified float
	 * 
	 * @param i A float
	 * @return The ManagedValue
	 */
	public static ManagedValue floatVal(float i){
		return new ManagedValue(ManagedDataType.FLOAT,new FloatValue(i));
	}
	
	/**
	 * Returns a ManagedValue of the type FLOAT and the value of the specified string
	 * 
	 * @param s A string
	 * @return The ManagedValue
	 */
	public static ManagedValue floatVal(String s){
		s = TextUtil.stripQuotes(s);
		if(s!=null && TextUtil.isNumeric(s)){
			// Non-numeric text yields a NULL float rather than an exception.
			return new ManagedValue(ManagedDataType.FLOAT,new FloatValue(Float.parseFloat(s)));
		}else{
			return new ManagedValue(ManagedDataType.FLOAT,new FloatValue(null));
		}
	}
	
	/**
	 * Returns a ManagedValue of the type LONG and the value of the specified long
	 * 
	 * @param l A long
	 * @return The ManagedValue
	 */
	public static ManagedValue longVal(long l){
		return new ManagedValue(ManagedDataType.LONG,new LongValue(l));
	}
	
	/**
	 * Returns a ManagedValue of the type LONG and the value of the specified string
	 * 
	 * @param s A string
	 * @return The ManagedValue
	 */
	public static ManagedValue longVal(String s){
		s = TextUtil.stripQuotes(s);
		if(s!=null && TextUtil.isIntegralNumeric(s)){
			// Long.parseLong throws for values beyond the long range.
			return new ManagedValue(ManagedDataType.LONG,new LongValue(Long.parseLong(s)));
		}else{
			return new ManagedValue(ManagedDataType.LONG,new LongValue(null));
		}
	}
	
	/**
	 * Returns a ManagedValue of the type DATE and the value of the specified date.
	 * 
	 * @param d A date
	 * @return The ManagedValue
	 */
	public static ManagedValue dateVal(Date d){
		return new ManagedValue(ManagedDataType.DATE,new DateValue(d));
	}
	
	/**
	 * Returns a ManagedValue of the type DATE and the value of the specified timestamp.
	 * 
	 * @param d A date
	 * @return The ManagedValue
	 */
	public static ManagedValue timestampVal(Date d){
		// Tagged DATE rather than TIMESTAMP; apply binds both the same way, so the time is still
		// kept.
		return new ManagedValue(ManagedDataType.DATE,new TimeStampValue(d));
	}
	
	/**
	 * Returns a ManagedValue of the type DATE and the value of the specified long timestamp.
	 * A long timestamp is long integer value representing the number of milliseconds since
	 * midnight of January 1, 1970
	 * 
	 * @param l a long timestamp
	 * @return The ManagedValue
	 * 
	 * @see Date#getTime()
	 */
	public static ManagedValue timestampVal(long l){
		// Zero is treated as "no timestamp" and bound as NULL, so the epoch instant itself cannot
		// be stored this way.
		if(l==0){
			return new ManagedValue(ManagedDataType.DATE,new TimeStampValue(null));
		}else{
			return new ManagedValue(ManagedDataType.DATE,new TimeStampValue(new Date(l)));
		}
	}
	
	public static ManagedValue boolVal(Boolean value)
	{
		return new ManagedValue(ManagedDataType.BOOLEAN, new BooleanValue(value));
	}
}
