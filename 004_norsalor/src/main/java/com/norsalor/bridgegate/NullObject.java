package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

/**
 * Object used to identify when the intention is to set a null value to a field.
 * Use of the bare object indicates that the developer has not specified a value for the field.
 * When the developer uses this object, it shows that the developer really wants to set the field
 * value to null.
 *
 */
public class NullObject {

	public NullObject(){
		
	}
	
	/**
	 * The argument is ignored apart from the debug log; the object always represents null.
	 */
	public NullObject(Object obj){
		// help us find any places where the NO is being set to a value. The purpose of
		// this class is to clear a field to null.
		Log.debug(this.getClass(), "Setting value "+(obj == null ? "[null]" : obj.toString())+" on NullObject");
	}
	
	/**
	 * Prints as an empty string, so concatenating it adds no text.
	 */
	public String toString(){
		return "";
	}
	
}
