package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;

/**
 * Parser for delimited records: the fields are split on the record's DELIMITER (else the template
 * header's; the word TAB stands for a tab), a delimiter preceded by the escape character does not
 * split. Repeating values are split on the repetition delimiter.
 */
public class DelimitedParser extends Parser {

	/** The record's field delimiter, else the header's; "" when there is none. */
	protected String getFieldDelimiter(Record record) {
		String delimiter = record.getDelimiter();
		// The header's delimiter is used only when the record's is null or empty.
		if (delimiter == null || delimiter.length() == 0) delimiter = (String) getTranslatorInfo().getTemplateHeader().get("DELIMITER");
		if (delimiter == null) delimiter = "";
		// TAB is translated after the fallback, so either source may spell it as a word.
		return "TAB".equals(delimiter) ? "\t" : delimiter;
	}

	/** Length of the quote around CSV values (and for tab delimited data): 1, else 0. */
	protected int getCsvLen(int aRecordLength, String delimiter) {
		return "\t".equals(delimiter) || (getDataType() != null && getDataType().isCSV()) ? 1 : 0;
	}

	/** Position of the next unescaped delimiter at or after begin, or the record's length. */
	protected int getFieldEndPosition(String aRecord, int begin, String delimiter, String escapeChar) {
		// With no delimiter the whole record is one value.
		if (delimiter == null || delimiter.length() == 0) return aRecord.length();
		int i = aRecord.indexOf(delimiter, begin);
		// A delimiter at position 0 cannot be escaped. With | and \, "a\|b|c" from 0 skips index 2
		// and returns 4, so the value is "a\|b" with the escape still in it.
		while (i > 0 && escapeChar != null && escapeChar.length() > 0 && aRecord.startsWith(escapeChar, i - escapeChar.length()))
			i = aRecord.indexOf(delimiter, i + delimiter.length());
		return i < 0 ? aRecord.length() : i;
	}

	/** Appends the value between begin and end (quotes removed when csvLen is set); returns where the next value begins. */
	protected int getValue(int begin, int end, String aRecord, int csvLen, StringBuilder value, int delimiterLen) {
		// A negative or too large end is clamped to the record's end.
		if (end < 0 || end > aRecord.length()) end = aRecord.length();
		String v = begin < end ? aRecord.substring(begin, end) : "";
		// Quotes are removed only when they are at both ends, and doubled quotes inside become
		// single: "a""b" gives a"b.
		if (csvLen > 0 && v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
		value.append(v);
		return end + delimiterLen;
	}

	/** Stores a field's value; a repeating field's value is split on the repetition delimiter. */
	protected void processField(String value, Field field, Relation relation, String recordType, String repetitionDelimiter, String escapeChar, int seqIndex) {
		if (field == null) return;
		if (field.isRepeatingField() && repetitionDelimiter != null && repetitionDelimiter.length() > 0 && value != null && value.contains(repetitionDelimiter)) {
			// The -1 keeps empty repetitions, so "a~b~" stores a, b and "" at seqIndex, seqIndex+1
			// and seqIndex+2.
			String[] parts = value.split(java.util.regex.Pattern.quote(repetitionDelimiter), -1);
			for (int i = 0; i < parts.length; i++) processParsedValue(recordType, field, parts[i], relation.getRelationMap(), seqIndex + i);
		} else processParsedValue(recordType, field, value, relation.getRelationMap(), seqIndex);
	}

	/** The record's identifier: its text up to the first field delimiter (the first three characters when none is known). */
	protected String getRecordHeader(String aRecord) {
		String delimiter = (String) getTranslatorInfo().getTemplateHeader().get("DELIMITER");
		int i = delimiter == null || delimiter.length() == 0 ? -1 : aRecord.indexOf("TAB".equals(delimiter) ? "\t" : delimiter);
		// "PID|1|x" gives "PID"; a record containing no delimiter gives at most its first three
		// characters, however long it is.
		return i >= 0 ? aRecord.substring(0, i) : aRecord.substring(0, Math.min(3, aRecord.length()));
	}

	/**
	 * Reads the record's values in order; a field takes the value of its FIELDNUM (1-based) when
	 * it has one, else the value after the previous field's.
	 */
	@Override
	protected void parseRecord(Record record, Object rawRecord, Relation relation) throws BridgeGateParseException {
		String aRecord = String.valueOf(rawRecord);
		// The count is in characters, not in encoded bytes.
		setByteCount(getByteCount() + aRecord.length());
		String delimiter = getFieldDelimiter(record);
		String escape = (String) getTranslatorInfo().getTemplateHeader().get("ESCAPE_CHARACTER");
		String repetition = (String) getTranslatorInfo().getTemplateHeader().get("REPETITION_DELIMITER");
		int csvLen = getCsvLen(aRecord.length(), delimiter);
		java.util.List<String> values = new java.util.ArrayList<String>();
		int begin = 0, end;
		do {
			StringBuilder value = new StringBuilder();
			end = getFieldEndPosition(aRecord, begin, delimiter, escape);
			begin = getValue(begin, end, aRecord, csvLen, value, delimiter.length());
			values.add(value.toString());
		} while (delimiter.length() > 0 && end < aRecord.length());
		int position = 0;
		for (Object o : record.getFieldList()) {
			if (!(o instanceof Field)) continue;
			Field f = (Field) o;
			// FIELDNUM is absolute, while a field without one follows the previous field: fields
			// numbered 3, 0, 0 read values 3, 4 and 5.
			position = f.getFieldNumber() > 0 ? f.getFieldNumber() : position + 1;
			// CONSTANT fields take the template's value, and positions past the last value read
			// "".
			String value = "CONSTANT".equals(f.getFieldType()) ? f.getValue() : position <= values.size() ? values.get(position - 1) : "";
			processField(value, f, relation, record.getRecordType(), repetition, escape, 0);
		}
	}
}
