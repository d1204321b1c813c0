package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;

import java.util.HashMap;

/**
 * Parser for EDI X12 segments. The ISA segment gives the element separator (its fourth
 * character), the repetition separator (ISA11, unless U) and the component separator (ISA16);
 * they are kept in the template header as DELIMITER, REPETITION_DELIMITER and GROUP_SEPARATOR.
 * A segment's fields are its elements in template order, the segment id being element 0 (a
 * field's FIELDNUM n reads element n-1); a field group reads one composite element, split on
 * the component separator.
 */
public class EDIParser extends DelimitedParser {

	/** Stands in for an element that the segment's template does not define. */
	public static final Field DEFAULT_FIELD = new Field(new HashMap(java.util.Collections.singletonMap("MAPNAME", "DEFAULT")));
	/** Name of the field that collects elements beyond the template's. */
	public static final String EXCESS_FIELDS = "EXCESS_FIELDS";
	/** Key of a segment whose id is not in the template. */
	public static final String UNKNOWN_SEGMENT = "UNKNOWN_SEGMENT";

	@Override
	protected String processDelimiters(String aRecord, Relation relation) {
		// Surrounding whitespace, such as line breaks after the segment terminator, is removed
		// before anything is read.
		String seg = aRecord.trim();
		if (seg.startsWith("ISA") && seg.length() > 4) {
			// In ISA the character right after the segment id is the element separator.
			String element = seg.substring(3, 4);
			// The -1 keeps empty elements so the indexes stay aligned: e[0] is "ISA", so e[11] is
			// ISA11 and e[16] is ISA16.
			String[] e = seg.split(java.util.regex.Pattern.quote(element), -1);
			java.util.Map<String, Object> header = getTranslatorInfo().getTemplateHeader();
			// These go into the shared template header, so they apply to every segment parsed
			// after this ISA.
			header.put("DELIMITER", element);
			// U in ISA11 is not a separator, so the previous repetition delimiter is kept.
			if (e.length > 11 && e[11].length() == 1 && !"U".equals(e[11])) header.put("REPETITION_DELIMITER", e[11]);
			// Only the first character is taken, so anything after ISA16 on the segment is
			// ignored.
			if (e.length > 16 && e[16].length() > 0) header.put("GROUP_SEPARATOR", e[16].substring(0, 1));
		}
		return seg;
	}

	@Override
	protected void parseRecord(Record record, Object rawRecord, Relation relation) throws BridgeGateParseException {
		String segment = String.valueOf(rawRecord);
		setByteCount(getByteCount() + segment.length());
		java.util.Map<String, Object> header = getTranslatorInfo().getTemplateHeader();
		String delimiter = getFieldDelimiter(record);
		String component = (String) header.get("GROUP_SEPARATOR");
		String repetition = (String) header.get("REPETITION_DELIMITER");
		// With no delimiter the whole segment is element 0.
		String[] elements = delimiter.length() == 0 ? new String[] { segment } : segment.split(java.util.regex.Pattern.quote(delimiter), -1);
		// Starts at -1 so the first field or field group reads element 0, the segment id.
		int n = -1;
		for (Object o : record.getFieldList()) {
			if (!(o instanceof Field) && !(o instanceof FieldGroup)) continue;
			n++;
			if (o instanceof FieldGroup) {
				String composite = n < elements.length ? elements[n] : "";
				String[] parts = component == null || component.length() == 0 ? new String[] { composite } : composite.split(java.util.regex.Pattern.quote(component), -1);
				int i = 0;
				// Missing components read ""; no escape character is applied to EDI values.
				for (Object c : ((FieldGroup) o).getFieldList()) if (c instanceof Field) processField(i < parts.length ? parts[i++] : "", (Field) c, relation, record.getRecordType(), repetition, null, 0);
			} else {
				Field f = (Field) o;
				// FIELDNUM n reads element n-1: in N1*ST*X, FIELDNUM 2 reads "ST".
				int pos = f.getFieldNumber() > 0 ? f.getFieldNumber() - 1 : n;
				// A missing element reads null here, unlike a missing component, which reads "".
				processField(pos < elements.length ? elements[pos] : null, f, relation, record.getRecordType(), repetition, null, 0);
			}
		}
	}
}
