/*
 * Holds one piece of an SQL statement as a type and a text value, and inspects that text: it spots
 * FROM and WHERE keywords, strips block comments and collects the names written before each dot.
 * The constructor gives the value a leading space, so the keyword checks, which need whitespace
 * before the word, also match a keyword at the very start.
 */
package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.HashMap;

public class Clause {
	protected String type = null;
	protected String value = null;
	protected java.util.ArrayList fieldList = null;

	public Clause() {
		this(null, null);
	}

	public Clause(String t, String val) {
		type = t;
		if (val != null && val.startsWith(" ")) {
			value = val;
		} else {
			value = " " + val;
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String t) { // send type of ' upper' for 'upper' to prevent 'selectupper'
		type = " " + t;
	}

	public String getValue() {
		return value;
	}

	/**
	 * No leading space is added here, so a value beginning with "from" will not satisfy
	 * hasFromClause.
	 */
	public void setValue(String val) {
		value = val;
	}

	public java.util.ArrayList getFieldList() {
		if (fieldList == null) {
			fieldList = new java.util.ArrayList();
		}
		return fieldList;
	}

	public void setFieldList(java.util.ArrayList al) {
		fieldList = al;
	}

	/**
	 * fieldList must already exist, through getFieldList or setFieldList, before this is called.
	 */
	public void setField(String val) {
		fieldList.add(val);
	}

	public boolean hasFromClause() {
		if (value != null && (value.toLowerCase().indexOf(" from ") > -1 || value.toLowerCase().indexOf("\rfrom ") > -1 || value.toLowerCase().indexOf("\nfrom ") > -1
				|| value.toLowerCase().indexOf(" from\r") > -1 || value.toLowerCase().indexOf(" from\n") > -1)) {
			return true;

		}

		return false;
	}

	public boolean hasWhereClause() {
		if (value != null && (value.toLowerCase().indexOf(" where ") > -1 || value.toLowerCase().indexOf("\rwhere") > -1 || value.toLowerCase().indexOf("\nwhere ") > -1)) {
			return true;
		}

		return false;
	}

	public void removeSQLComments() {
		int startCommentIndex = value.indexOf("/*");
		int lastCommentIndex;
		StringBuilder newValue;

		while (startCommentIndex > -1) {

			lastCommentIndex = value.indexOf("*/", startCommentIndex + 2);
			if (lastCommentIndex == -1) {
				// unterminated comment runs to the end
				lastCommentIndex = value.length();
			} else {
				lastCommentIndex = lastCommentIndex + 2;
			}
			newValue = new StringBuilder(value.substring(0, startCommentIndex));
			newValue.append(value.substring(lastCommentIndex));

			value = newValue.toString();
			startCommentIndex = value.indexOf("/*");
		}

	}

	public HashMap getTableNames() {
		// Keys are lowercased and trimmed, so names differing only in case collapse to one entry
		// holding the last spelling seen.
		HashMap retMap = new HashMap();

		if (value != null) {
			String tableSegment;
			String tableName = "";
			int index, startIndex = 0;
			int quoteIndex = -1;
			index = value.indexOf(".");

			while (index != -1) {
				try {
					tableSegment = value.substring(startIndex, index);

					quoteIndex = tableSegment.indexOf("'");

					if (quoteIndex == -1) {
						// Walks back until the previous character is a separator, so in " from
						// Sales.orders" the segment " from Sales" yields "Sales", stored under
						// "sales"; an empty segment, from adjacent dots, gives -1 and is skipped.
						startIndex = tableSegment.length() - 1;

						// add new characters to stop at if they really delimit it

						while (startIndex > 0 && "\t\n &^%${}[]!~*+)(<>=,".indexOf(tableSegment.charAt(startIndex - 1)) == -1) {
							startIndex--;
						}
						if (startIndex >= 0) {
							tableName = tableSegment.substring(startIndex);
							retMap.put(tableName.toLowerCase().trim(), tableName.trim());
						}

						// The next segment starts after this dot, so text after the last dot is
						// never collected.
						startIndex = index + 1;
						if (startIndex >= value.length()) {
							break;
						}
						index = value.indexOf(".", startIndex);
					} else { // its a string constant - 'MAX' is not the table - we have to find the
						// next quote and restart search from there

						startIndex = index - (tableSegment.length() - quoteIndex) + 1;
						// Jumps past the closing quote; when there is none, indexOf returns -1 and
						// the scan ends.
						startIndex = value.indexOf("'", startIndex) + 1;
						// The opening quote sits at index minus (segment length minus quoteIndex);
						// scanning resumes one past the closing quote, so dots inside the string
						// literal are ignored.
						if (startIndex == 0 || startIndex >= value.length()) {
							break;
						}
						index = value.indexOf(".", startIndex);
					}

				} catch (Exception ex) {

					ex.printStackTrace();
					break;
				}
			}
		}

		return retMap;
	}

}
