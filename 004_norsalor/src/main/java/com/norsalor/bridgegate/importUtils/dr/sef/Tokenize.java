/*
 * Splits a string on one delimiter character and returns trimmed pieces one call at a time; the
 * index cursor is the only state that changes.
 */
package com.norsalor.bridgegate.importUtils.dr.sef;

public class Tokenize {
	
	StringBuffer sb;
	int index=0;
	char search;
	String startSearch;
	String endSearch;
	
	Tokenize(String str,char token){
		sb = new StringBuffer(str);
		search=token;
	}
	
	Tokenize(String str,String start, String end){
		sb = new StringBuffer(str);
		startSearch=start;
		endSearch=end;
	}
	
	
	/**
	 * Once the text is used up, each further call returns an empty string; "a, b" gives "a", then
	 * "b", then "".
	 */
	String nextToken(){
		String s;
		for(int x=index;x<sb.length();x++){
			if(sb.charAt(x) == search){
				s = sb.substring(index,x);
				index = x+1;
				if(s!=null) return s.trim();
				return s;
			}
		}
		s = sb.substring(index);
		index = sb.length();
		if(s!=null) return s.trim();
		return s;
	}
	
	void changeToken(char token){
		search = token;
	}

}
