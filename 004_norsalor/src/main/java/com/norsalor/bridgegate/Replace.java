/*
 * Holds one find/replace pair, with the field and record separators used around it, and turns a
 * replace string into a list of parsed entries through DataFormatUtil.
 */
package com.norsalor.bridgegate;

import com.norsalor.util.DataFormatUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"unchecked", "serial"})
public class Replace implements Serializable {

	private static final long serialVersionUID = 1L;
	private String fieldSeparator;
    private String recordSeparator;
    private String find;
    // findLength and replaceLength are cached by the setters and stay 0 until the matching setter
    // runs.
    private int findLength = 0;
    private int replaceLength = 0;
    private String replace;

    public Replace() {
        
    }
    public Replace(String replaceString) {
        
    }

    public String getFieldSeparator() {
        return fieldSeparator;
    }

    public String getRecordSeparator() {
        return recordSeparator;
    }

    public void setFieldSeparator(String separator) {
        this.fieldSeparator = separator;
    }

    public void setRecordSeparator(String separator) {
        this.recordSeparator = separator;
    }
    
    public String getFind() {
        return find;
    }
    
    public String getReplace() {
        return replace;
    }

    // The value must be non-null, since its length is read at once.
    public void setFind(String value) {
        this.find = value;
        findLength = find.length();
    }
    
    public int getFindLength() {
    	return findLength;
    }

    // The value must be non-null, for the same reason as in setFind.
    public void setReplace(String value) {
        this.replace = value;
        replaceLength = this.replace.length();
    }

    // Returns null for null input. Otherwise it parses with the ASCII unit separator between
    // fields and the ASCII record separator between records, naming the two fields FIND and
    // REPLACE in that order. The element type of the result comes from DataFormatUtil.
    public static ArrayList<?> getReplaceListFromString(String replaceString) {
        if (replaceString != null) {
            HashMap<String,Object> recordMap = new HashMap<String,Object>(2);
            recordMap.put("FIELD_SEPARATOR"     , "\u001F");
            recordMap.put("RECORD_SEPARATOR"    , "\u001E");

            ArrayList<String> recordList = new ArrayList<String>(2);
            recordList.add("FIND");
            recordList.add("REPLACE");
            recordMap.put("RECORD_LIST", recordList);

            DataFormatUtil dtf  = new DataFormatUtil();
            return dtf.parseReplaceString(replaceString, recordMap);
        } else {
            return null;
        }
    }
    public int getReplaceLength() {
    	return replaceLength;
    }
}
