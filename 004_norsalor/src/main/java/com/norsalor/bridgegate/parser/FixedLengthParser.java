package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;

/**
 * Parser for fixed length records: a field is the text from BEGIN to END (1-based, inclusive),
 * or, without positions, the next LENGTH characters after the field before it.
 */
public class FixedLengthParser extends Parser {

	@Override
	protected void parseRecord(Record record, Object rawRecord, Relation relation) throws BridgeGateParseException {
		String aRecord = rawRecord instanceof byte[] ? recordText((byte[]) rawRecord) : String.valueOf(rawRecord);
		setByteCount(getByteCount() + aRecord.length());
		int next = 0;
		for (Object o : record.getFieldList()) {
			if (!(o instanceof Field)) continue;
			Field f = (Field) o;
			String value;
			if ("CONSTANT".equals(f.getFieldType())) value = f.getValue();
			else {
				// BEGIN is 1-based and inclusive, so it becomes a 0-based start here. A field
				// without BEGIN starts where the furthest field read so far ended.
				int begin = f.getBegin() > 0 ? f.getBegin() - 1 : next;
				int end = f.getEnd() > 0 ? f.getEnd() : begin + length(f);
				end = Math.min(end, aRecord.length());
				// The end is clipped to the record. For the record "ABCDE", BEGIN 4 with LENGTH 5
				// gives "DE". A field starting exactly at the end gives "", and one starting past
				// it gives null.
				value = begin < end ? aRecord.substring(begin, end) : begin <= aRecord.length() ? "" : null;
				// Max, so a positioned field that overlaps earlier text never moves the cursor for
				// later unpositioned fields backwards.
				next = Math.max(next, end);
			}
			processParsedValue(record.getRecordType(), f, value, relation.getRelationMap(), 0);
		}
	}

	private static int length(Field f) {
		try {
			// A missing or non-numeric LENGTH counts as 0, which yields an empty field and leaves
			// the cursor where it was.
			return Integer.parseInt(f.getLength().trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
