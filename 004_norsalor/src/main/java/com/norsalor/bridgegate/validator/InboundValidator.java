package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.EditRule;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Validates parsed inbound records against their template: each field's required flag, length,
 * numeric and date range, regular expression and code list, the parsed number and date values,
 * the record's maximum loops and its field rules. Failures go to the error relation and the
 * workflow item's status.
 */
public class InboundValidator extends DataValidator {

	private Relation errorRelation = new Relation();

	/** The relation errors are recorded in; a fresh one when it was cleared. */
	public Relation getErrorRelation() {
		if (errorRelation == null) errorRelation = new Relation();
		return errorRelation;
	}

	public void setErrorRelation(Relation r) {
		errorRelation = r;
	}

	/** The check that failed for the field (REQUIRED, LENGTH), or "". */
	public String validateFieldBasic(Field field, String value) {
		if (validateRequiredField(field, value)) return "REQUIRED";
		if (validateFieldMinLength(field, value) || validateFieldMaxLength(field, value)) return "LENGTH";
		return "";
	}

	/** The range check that failed for the field (RANGE, REGULAR_EXPRESSION, CONTAINS), or "". */
	public String validateFieldRanges(Field field, String value) {
		if (value == null || value.length() == 0) return "";
		String rangeType = field.getRangeType();
		if ("NUMERIC".equals(rangeType) && (validateFieldMinNumericRange(field, value) || validateFieldMaxNumericRange(field, value))) return "RANGE";
		if ("REGULAR_EXPRESSION".equals(rangeType) && field.getRangeExpression() != null && !value.matches(field.getRangeExpression())) return "REGULAR_EXPRESSION";
		if ("CONTAINS".equals(rangeType) && validateFieldCodeLists(field, value)) return "CONTAINS";
		return "";
	}

	public String validate(Field field, String value) {
		String result = validateFieldBasic(field, value);
		if (result.length() == 0) result = validateFieldRanges(field, value);
		if (result.length() == 0 && validateParsedValue(field, value)) result = "DATA";
		if (result.length() > 0 && !"DATA".equals(result)) {
			ArrayList<String> list = new ArrayList<String>();
			list.add(result);
			addErrors(field, list, value);
		}
		return result;
	}

	/** The fields of a field group, each with its value from the group's relation map. */
	public String validate(FieldGroup group, String value) {
		String result = "";
		for (Object o : group.getFieldList()) if (o instanceof Field && validate((Field) o, ((Field) o).getValue()).length() > 0) result = "FIELD_GROUP";
		return result;
	}

	/** A date outside the field's DATE_MIN / DATE_MAX (given in the field's pattern). */
	public String validate(Field field, Date date) {
		String result = "";
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(field.getPattern() != null ? field.getPattern() : "yyyyMMdd");
		try {
			if (field.getDateMinimum() != null && date.before(f.parse(field.getDateMinimum()))) result = "DATE_MIN";
			else if (field.getDateMaximum() != null && date.after(f.parse(field.getDateMaximum()))) result = "DATE_MAX";
		} catch (java.text.ParseException e) {
			return "";
		}
		if (result.length() > 0) {
			ArrayList<String> list = new ArrayList<String>();
			list.add(result);
			addErrors(field, list, f.format(date));
		}
		return result;
	}

	/** The errors are reported as they are found. */
	public void sendErrorsToStatusContainer() {
	}

	public boolean addErrors(Field field, ArrayList errorList, String value) {
		for (Object err : errorList) {
			String type = String.valueOf(err);
			addValidationError(field.getRecordType(), field, type, errValuesMap.containsKey(type) ? errValuesMap.get(type) : type, value);
		}
		setValidationErrorsFound(isValidationErrorsFound() || !errorList.isEmpty());
		return !errorList.isEmpty();
	}

	public void addError(String errorMsg) {
		getWorkflowSession().getStatusContainer(getWfItemId()).addValidationError(errorMsg);
		setValidationErrorsFound(true);
	}

	public void addRecordValError(String recordType, String msg) {
		getErrorRelation().addErrorType("RECORD");
		addError(LocalizedText.encodeKey("ERR_VALIDATION_") + " " + msg + " " + LocalizedText.encodeKey("_RECORD_TYPE_") + " " + recordType);
	}

	/**
	 * Validates the record's fields with their values in the relation, counts the record and its
	 * filled fields, then checks its maximum loops and field rules. Returns the error types found.
	 */
	public String validate(Record record, Relation relation, boolean keepGoing) {
		StringBuilder result = new StringBuilder();
		setRecNum(relation.getRecordNumber());
		incrementCountMap(getFieldCountMap(), record.getRecordType());
		Object count = getFieldCountMap().get(record.getRecordType());
		for (Object o : record.getFieldList()) {
			if (!(o instanceof Field)) continue;
			Field f = (Field) o;
			Object v = relation.get(f.getMapName());
			String value = v instanceof List ? (((List) v).isEmpty() ? null : String.valueOf(((List) v).get(0))) : v == null ? null : v.toString();
			if (value != null && value.length() > 0) incrementCountMap(getFieldCountMap(), record.getRecordType() + f.getMapName());
			String r = v instanceof Date ? validate(f, (Date) v) : validate(f, value);
			if (r.length() > 0) result.append(result.length() > 0 ? "," : "").append(r);
			if (r.length() > 0 && !keepGoing) return result.toString();
		}
		if (record.getRecordRule() != null && record.getRecordRule().getMaxLoops() > 0 && count instanceof Integer && (Integer) count > record.getRecordRule().getMaxLoops()) {
			addRecordValError(record.getRecordType(), LocalizedText.encodeKey("ERR_MAX_LOOPS"));
			result.append(result.length() > 0 ? "," : "").append("MAX_LOOPS");
		}
		for (EditRule rule : record.getEditRuleList()) {
			ArrayList<Field> missing = new ArrayList<Field>();
			if (rule.getFieldRuleType() == null) continue;
			fillMisngReqrdFldList(missing, record, rule);
			for (Field f : missing) if (f != null) {
				addRecordValError(record.getRecordType(), rule.getFieldRuleType() + " " + f.getMapName());
				result.append(result.length() > 0 ? "," : "").append(rule.getFieldRuleType());
			}
		}
		return result.toString();
	}

	public String validateRecords(HashMap records) {
		StringBuilder result = new StringBuilder();
		for (Object o : records.values()) if (o instanceof Record) result.append(validateRecords((Record) o));
		return result.toString();
	}

	/** The required record types below record that were never counted. */
	public String validateRecords(Record record) {
		StringBuilder result = new StringBuilder();
		for (Object o : record.getRecordList()) {
			Record r = (Record) o;
			EditRule rule = r.getRecordRule();
			if (rule != null && rule.getRequired() && !getFieldCountMap().containsKey(r.getRecordType())) {
				addRecordValError(r.getRecordType(), LocalizedText.encodeKey("ERR_REQUIRED"));
				result.append(r.getRecordType()).append(' ');
			}
			result.append(validateRecords(r));
		}
		return result.toString();
	}

	/** Validates the relation's record and the relations below it. */
	public String validateRecords(Record record, Relation relation, boolean keepGoing) {
		StringBuilder result = new StringBuilder(validate(record, relation, keepGoing));
		for (Object o : relation.getRelationMap().values()) {
			if (!(o instanceof List)) continue;
			for (Object c : (List) o) {
				if (!(c instanceof Relation) || ((Relation) c).getParsedRelationRecord() == null) continue;
				result.append(validateRecords(((Relation) c).getParsedRelationRecord(), (Relation) c, keepGoing));
			}
		}
		return result.toString();
	}

	/** Puts the records of the map under their PARENT record, starting from record. */
	public Record nestRecords(Record record, HashMap records) {
		for (Object o : records.values()) {
			Record r = (Record) o;
			if (r != record && record.getRecordType() != null && record.getRecordType().equals(r.getParent()) && !record.getRecordList().contains(r)) {
				r.setParentRecord(record);
				record.getRecordList().add(r);
				nestRecords(r, records);
			}
		}
		return record;
	}

	@SuppressWarnings("unchecked")
	public void incrementCountMap(HashMap countMap, String key) {
		Object n = countMap.get(key);
		countMap.put(key, Integer.valueOf(n instanceof Integer ? (Integer) n + 1 : 1));
	}
}
