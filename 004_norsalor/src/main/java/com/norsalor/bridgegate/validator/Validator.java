package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.edi.CodeListEntry;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIDocRepAccessor;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the inbound and outbound validators: the workflow item, session, templates and error
 * relation they report to, and the field checks they share (required, length, numeric range,
 * code list). Each check returns true when the value fails it.
 */
public abstract class Validator implements IValidator {

	/** Message keys of the checks, by check name. */
	protected static final HashMap<String, String> errValuesMap = new HashMap<String, String>();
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

	private String wfItemId;
	private WFSession workflowSession;
	private Relation errorRelation = new Relation();
	private InboundTemplate inboundTemplate;
	private OutboundTemplate outboundTemplate;
	private TranslatorInfo translatorInfo;
	private Map<String, Object> templateHeader = new HashMap<String, Object>();
	private boolean codeListRepositoryException;
	private IDataType dataType;
	private int recNum;

	public String getWfItemId() { return wfItemId; }
	public void setWfItemId(String id) { wfItemId = id; }
	public WFSession getWorkflowSession() { return workflowSession; }
	public void setWorkflowSession(WFSession s) { workflowSession = s; }
	/** The relation errors are recorded in; a fresh one when it was cleared. */
	public Relation getErrorRelation() {
		if (errorRelation == null) errorRelation = new Relation();
		return errorRelation;
	}
	public void setErrorRelation(Relation r) { errorRelation = r; }
	public InboundTemplate getInboundTemplate() { return inboundTemplate; }
	public void setInboundTemplate(InboundTemplate t) { inboundTemplate = t; }
	public OutboundTemplate getOutboundTemplate() { return outboundTemplate; }
	public void setOutboundTemplate(OutboundTemplate t) { outboundTemplate = t; }
	public TranslatorInfo getTranslatorInfo() {
		if (translatorInfo == null) translatorInfo = new TranslatorInfo();
		return translatorInfo;
	}
	public void setTranslatorInfo(TranslatorInfo ti) { translatorInfo = ti; }
	/** The inbound template's header (through the translator info) or the outbound template's. */
	public Map<?, ?> getTemplateHeader() { return translatorInfo != null && !translatorInfo.getTemplateHeader().isEmpty() ? translatorInfo.getTemplateHeader() : templateHeader; }
	public void setTemplateHeader(Map<String, Object> th) { templateHeader = th == null ? new HashMap<String, Object>() : th; }
	public IDataType getDataType() { return dataType; }
	public void setDataType(IDataType dt) { dataType = dt; }
	public boolean getCodeListRepositoryException() { return codeListRepositoryException; }
	public void setCodeListRepositoryException(boolean b) { codeListRepositoryException = b; }
	/** The number of the record being validated. */
	public int getRecNum() { return recNum; }
	public void setRecNum(int n) { recNum = n; }

	public void initValidator(String id, InboundTemplate template, TranslatorInfo ti, WFSession wfSession) {
		wfItemId = id;
		inboundTemplate = template;
		translatorInfo = ti;
		workflowSession = wfSession;
	}

	public void initValidator(String id, OutboundTemplate template, Map<String, Object> th, WFSession wfSession) {
		wfItemId = id;
		outboundTemplate = template;
		setTemplateHeader(th);
		workflowSession = wfSession;
	}

	public boolean validate(Relation relation) {
		return validate(relation, true);
	}

	/** Validates the record of a parsed relation (and the ones below it); true when it passed. */
	public boolean validate(Relation relation, boolean keepGoingOnErrors) {
		if (relation == null || relation.getParsedRelationRecord() == null) return true;
		String result = validateRecords(relation.getParsedRelationRecord(), relation, keepGoingOnErrors);
		return result == null || result.length() == 0;
	}

	/** Record validation of parsed data; outbound validators do not support it. */
	public String validate(Record record, Relation relation, boolean keepGoing) {
		throw new RuntimeException("This method is not implemented");
	}

	public String validateRecords(Record record, Relation relation, boolean keepGoing) {
		throw new RuntimeException("This method is not implemented");
	}

	public String validateLastRelation() {
		return "";
	}

	public void close() {
	}

	/** Reports the errors recorded in the error relation to the item's status container. */
	public void sendErrorsToStatusContainer() {
		if (workflowSession == null || errorRelation == null) return;
		Object errors = errorRelation.get("ERROR_FIELD");
		if (errors instanceof List) for (Object o : (List) errors) {
			Relation e = (Relation) o;
			workflowSession.getStatusContainer(wfItemId).addValidationError(LocalizedText.encodeKey("ERR_VALIDATION_") + " " + e.get("ERROR_TYPE") + " "
					+ e.get("RECORD_TYPE") + "." + e.get("MAPNAME") + " = " + e.get("VALUE"));
		}
	}

	/** A value that does not match the field's RANGE_EXPRESSION (an invalid expression is reported as failing). */
	public boolean validateFieldRegEx(Field field, String value, String wfItemId) {
		if (value == null || value.length() == 0 || field.getRangeExpression() == null) return false;
		try {
			return !value.matches(field.getRangeExpression());
		} catch (java.util.regex.PatternSyntaxException e) {
			return true;
		}
	}

	/** A REQUIRED field without a value. */
	public boolean validateRequiredField(Field field, String value) {
		return field.isRequired() && (value == null || value.length() == 0);
	}

	public boolean validateFieldMinLength(Field field, String value) {
		return field.getMinimumLength() != null && value != null && value.length() < field.getMinimumLength();
	}

	public boolean validateFieldMaxLength(Field field, String value) {
		return field.getMaximumLength() != null && field.getMaximumLength() > 0 && value != null && value.length() > field.getMaximumLength();
	}

	/** Above RANGE_MAX, or not a number while a maximum is set. */
	public boolean validateFieldMaxNumericRange(Field field, String value) {
		Double max = field.getRangeMaximum();
		if (max == null || value == null || value.trim().length() == 0) return false;
		try {
			return new BigDecimal(value.trim()).compareTo(BigDecimal.valueOf(max)) > 0;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/** Below RANGE_MIN, or not a number while a minimum is set. */
	public boolean validateFieldMinNumericRange(Field field, String value) {
		Double min = field.getRangeMinimum();
		if (min == null || value == null || value.trim().length() == 0) return false;
		try {
			return new BigDecimal(value.trim()).compareTo(BigDecimal.valueOf(min)) < 0;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/**
	 * A value that is not in the field's code list: the EDI repository's list for its code list
	 * element (release FILETYPE_VERSION of the header) with the field's deletions and additions,
	 * else its RANGE_VALUES. A repository that cannot be read sets the repository exception flag.
	 */
	public boolean validateFieldCodeLists(Field field, String value) {
		if (value == null || value.length() == 0) return false;
		List<String> values = field.getRangeValuesAsList();
		if (field.getCodeListDataElementID() != null && field.getCodeListDataElementID().length() > 0) {
			try {
				EDIDocRepAccessor dr = (EDIDocRepAccessor) DocRepFactory.getEdiFactory().getDocRepository((String) getTemplateHeader().get("FILETYPE_VERSION"));
				values = new ArrayList<String>();
				for (CodeListEntry entry : dr.getCodeList(field.getCodeListDataElementID(), null, null, null)) values.add(entry.getValue());
				values.removeAll(field.getCodeListDeletions());
				values.addAll(field.getCodeListAdditions().keySet());
			} catch (Exception e) {
				codeListRepositoryException = true;
				return false;
			}
		}
		return !values.isEmpty() && !values.contains(value);
	}
}
