package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.Map;

/**
 * Validator of EDI X12 outbound data: the basic field checks, and no element may hold the
 * element separator (DELIMITER), component separator (GROUP_SEPARATOR) or segment terminator
 * (LINEDELIMITER) of the template, which would break the segment.
 */
public class EDIOutboundValidator extends BasicOutboundValidator {

	@Override
	public String fieldOutput(Field field, String value, DataFormatter formatter, Map<String, Object> templateHeader, String section, int sectionCount, boolean isOptionalFg) {
		String result = super.fieldOutput(field, value, formatter, templateHeader, section, sectionCount, isOptionalFg);
		if (value != null && templateHeader != null) {
			for (String key : new String[] { "DELIMITER", "GROUP_SEPARATOR", "LINEDELIMITER" }) {
				Object d = templateHeader.get(key);
				if (d instanceof String && ((String) d).length() > 0 && value.contains((String) d)) {
					getErrorRelation().addErrorField("DELIMITER", field.getRecordType(), field.getMapName(), value);
					getWorkflowSession().getStatusContainer(getWfItemId()).addValidationError(LocalizedText.encodeKey("ERR_EDI_DELIMITER_IN_DATA") + " " + field.getDescr() + " " + value);
					getWorkflowSession().incrementValidationErrorCount();
					result = "DELIMITER";
				}
			}
		}
		return result;
	}
}
