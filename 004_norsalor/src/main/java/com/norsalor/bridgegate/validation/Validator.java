/*
 * Provides the base that DataValidator extends: a replaceable template header map and a shared
 * table from rule names to error message keys. The table is filled once when the class loads; most
 * keys pass through LocalizedText.encodeKey, but REGULAR_EXPRESSION and CONTAINS map to their
 * plain key strings.
 */
package com.norsalor.bridgegate.validation;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;
import java.util.Map;

public abstract class Validator {
	
	protected Map templateHeader = new HashMap();
	protected static final HashMap<String,String> errValuesMap = new HashMap<String, String>();
    static {
        errValuesMap.put("REQUIRED", LocalizedText.encodeKey("ERR_REQUIRED"));
        errValuesMap.put("MIN_LENGTH", LocalizedText.encodeKey("ERR_MIN_LEN"));
        errValuesMap.put("MAX_LENGTH", LocalizedText.encodeKey("ERR_MAX_LEN"));
        errValuesMap.put("RANGE_MIN", LocalizedText.encodeKey("RANGE_MIN_ERROR"));
        errValuesMap.put("RANGE_MAX", LocalizedText.encodeKey("RANGE_MAX_ERROR"));
        errValuesMap.put("DATE_MIN", LocalizedText.encodeKey("DATE_MIN_ERROR"));
        errValuesMap.put("DATE_MAX", LocalizedText.encodeKey("DATE_MAX_ERROR"));
        errValuesMap.put("REGULAR_EXPRESSION", "REGEX_ERROR");
        errValuesMap.put("CONTAINS", "RANGE_CONTAINS_ERROR");
    }

	public abstract String validate(Field field, String value);
	
	/**
	 * Replaces the map reference rather than copying it, so later changes to the caller's map are
	 * seen here.
	 */
	public void setTemplateHeader(HashMap templateHeader) {
		this.templateHeader = templateHeader;
	}	

	public String validateLastRelation() {
		String t = "";
		return t;
	}
}
