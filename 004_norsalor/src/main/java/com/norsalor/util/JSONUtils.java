/*
 * Builds JSON fragments as plain strings, quoting names and values with TextUtil.quoteJSON. The
 * pieces are meant to be joined by callers, with addComma placing separators.
 */
package com.norsalor.util;

import com.norsalor.bridgegate.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class JSONUtils
{

	public	String  jsonName(String name, String value){
		return jsonName(name, value, false);
	}

	/**
	 * With addComm, a null or empty value yields "" so the field is dropped; otherwise a trailing
	 * comma is added. For example, ("a", "b", true) gives the quoted a, a colon, the quoted b,
	 * then ",".
	 */
	public String jsonName(String name, String value, boolean addComm){
		if (addComm && (value == null || value.length() == 0)){
			return "";
		}

		if (value == null){
			value = "";
		}

		String json = TextUtil.quoteJSON(name) + ":" + TextUtil.quoteJSON(value);

		if (addComm){
			json += ",";
		}

		return json;
	}

	/**
	 * Keys must be Strings and are emitted sorted and uppercased, and pairs with null or empty
	 * values are skipped. firstTime places commas only between pairs actually written.
	 */
	public String HashMapToJSON(Map hm, boolean outbrace)
	{
		if (hm == null){
			return "";
		}

		StringBuffer json    = new StringBuffer();
		ArrayList    keyList = new ArrayList(hm.keySet());
		Collections.sort(keyList);
		Iterator     itr     = keyList.iterator();
		boolean      firstTime = true;

		if (outbrace){
			json.append("{");
		}

		while (itr.hasNext())
		{
			String key   = (String)itr.next();
			String value = ((String)hm.get(key));

			if (value == null || value.length() == 0){
				continue;
			}

			if (!firstTime){
				json.append(",");
			}
			firstTime = false;
			json.append(TextUtil.quoteJSON(key.toUpperCase()) + ":" + TextUtil.quoteJSON(value));
		}

		if (outbrace){
			json.append("}");
		}
		return json.toString();
	}

	/**
	 * Adds a comma unless the trimmed content is empty or already ends in ",", "[" or "{", so it
	 * never starts a list or doubles a separator.
	 */
	public void addComma(StringBuilder sb){
		String s = sb.toString().trim();
		if (s.length() == 0){
			return;
		}

		if (s.endsWith(",") || s.endsWith("[") || s.endsWith("{")){
			return;
		}

		sb.append(",");
		return;
	}
}
