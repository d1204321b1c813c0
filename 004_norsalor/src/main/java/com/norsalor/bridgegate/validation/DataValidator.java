/*
 * Serves as an abstract base for data validators, keeping shared state and helpers while leaving
 * the field, record and error checks abstract for subclasses. It holds the header rule list and
 * the record and field count maps through getters and setters. It also lazily builds static tables
 * that translate record validation types and field range types to and from localized text. Each
 * translation lookup first calls its list builder, so the maps exist before use, and returns its
 * input unchanged when no match is found. The inbound, outbound and workflow operations of
 * IValidator throw here, so a subclass must override any of them it relies on.
 */
package com.norsalor.bridgegate.validation;

import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.FieldGroupLoop;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.exception.UnsupportedException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.validator.IValidator;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class DataValidator extends Validator implements com.norsalor.bridgegate.validator.IValidator,OldValidator {
	/**
	 * These three collections start non-null, but their setters accept any value, so a null can be
	 * stored later; only the header rule and record count getters rebuild a missing one.
	 */
	private ArrayList headerRuleList = new ArrayList();
	private HashMap recordCountMap = new HashMap();
	private HashMap fieldCountMap = new HashMap();
	private WFSession wfSession;
	private Record rootRecord = null;
	private Relation errorRelation = null;
	private String wfItemId = "";

	// these 2 are for managing record validation types
	private static HashMap localizedToRecordValidationType = null;
	private static HashMap recordValidationTypesToLocalized = null;
	/**
	 * Assigned last in getLocalizedRecordValidationTypes, after both maps above, so a non-null
	 * value here is what tells later calls that the maps are built and must not be rebuilt.
	 */
	private static String[] localizedRecordValidationTypeList = null;

	// these 2 are for managing field range types
	private static HashMap localizedToFieldRangeType = null;
	private static HashMap fieldRangeTypesToLocalized = null;
	/**
	 * Plays the same role for the field range maps: getLocalizedFieldRangeTypes fills both maps
	 * before setting this, and skips all work once it is non-null.
	 */
	private static String[] localizedFieldRangeTypeList = null;

	private int recNum;
	private String result = null;
	/**
	 * Computed once when the class loads, from the JVM default locale at that moment; a later
	 * change to the default locale does not update it, and because it is public and non-final, any
	 * code can reassign it for every validator at once.
	 */
	public static String dateFormat = DateUtil.getDataFormat(Locale
			.getDefault()); // use default locale's date format

	/**
	 * Protected so subclasses can read it directly; getTranslatorInfo below replaces a null with a
	 * new default instance.
	 */
	protected TranslatorInfo translatorInfo = null;

	/**
	 * These abstract redeclarations restate the OldValidator signatures, so each concrete subclass
	 * must supply field, field group, date, record, nesting and error handling itself; no method
	 * in this class calls any of them.
	 */
	@Override
	public abstract java.lang.String validate(Field field, String value);
	@Override
	public abstract java.lang.String validate( FieldGroup fieldGroup, String val);
	@Override
	public abstract java.lang.String validateFieldBasic(com.norsalor.bridgegate.Field field, java.lang.String val);
	@Override
	public abstract java.lang.String validateFieldRanges(com.norsalor.bridgegate.Field field, java.lang.String val);
	@Override
	public abstract boolean addErrors(com.norsalor.bridgegate.Field field, java.util.ArrayList errors, java.lang.String exclusionRangesValue);
	@Override
	public abstract void addError(java.lang.String errStr);
	@Override
	public abstract void addRecordValError(java.lang.String errStr, java.lang.String origin);
	@Override
	public abstract java.lang.String validate(com.norsalor.bridgegate.Field field, java.util.Date date);
	@Override
	public abstract java.lang.String validate(com.norsalor.bridgegate.Record record, Relation relation, boolean baseORroot);
	@Override
	public abstract java.lang.String validateRecords(java.util.HashMap record);
	@Override
	public abstract java.lang.String validateRecords(com.norsalor.bridgegate.Record record);
	@Override
	public abstract java.lang.String validateRecords(com.norsalor.bridgegate.Record record, Relation relation, boolean baseORroot);

	@Override
	public abstract com.norsalor.bridgegate.Relation getErrorRelation();
	@Override
	public abstract void setErrorRelation(com.norsalor.bridgegate.Relation errorRelation);
	@Override
	public abstract com.norsalor.bridgegate.Record nestRecords(com.norsalor.bridgegate.Record rootRecord, java.util.HashMap nestMap);
	@Override
	public abstract java.lang.String getWfItemId();
	@Override
	public abstract void setWfItemId(java.lang.String wfItemId);
	@Override
	public abstract void incrementCountMap(java.util.HashMap aMap, java.lang.String key);
	@Override
	public abstract void setRecNum(int recNum);
	/**
	 * Returns the live list rather than a copy, so additions by the caller change this validator's
	 * rules; a null left by setHeaderRuleList(null) is replaced with a fresh empty list, so
	 * callers never get null.
	 */
	@Override
	public ArrayList getHeaderRuleList() {
		if (headerRuleList == null) {
			headerRuleList = new ArrayList();
		}
		return headerRuleList;
	}
	@Override
	public void setHeaderRuleList(ArrayList headerRuleList) {
		this.headerRuleList = headerRuleList;
	}

	/**
	 * Recreates a missing map on demand, so after setRecordCountMap(null) the next call returns a
	 * new empty map and any earlier counts are gone.
	 */
	public HashMap getRecordCountMap() {
		if (recordCountMap == null)
			recordCountMap = new HashMap();
		return recordCountMap;
	}

	public void setRecordCountMap(HashMap recordCountMap) {
		this.recordCountMap = recordCountMap;
	}

	/**
	 * Unlike getRecordCountMap, this returns the stored map as is, so it yields null if
	 * setFieldCountMap(null) was called.
	 */
	@Override
	public HashMap getFieldCountMap() {
		return fieldCountMap;
	}

	@Override
	public void setFieldCountMap(HashMap fieldCountMap) {
		this.fieldCountMap = fieldCountMap;
	}

	
	/**
	 * Return the localized string of the specified FieldRange type.  If the fieldRangeType argument
	 * is invalid, then the fieldRangeType argument will be returned.
	 * @param fieldRangeType
	 * @return the localized string, or fieldRangeType if none is known
	 */
	public static String getLocalizedTypeFromFieldRangeType( String fieldRangeType ) {
		// The lookup maps are only created inside getLocalizedFieldRangeTypes; calling it first
		// ensures they exist, since a get on a still-null map would throw NullPointerException.
		getLocalizedFieldRangeTypes();
		String retVal = (String) fieldRangeTypesToLocalized.get( fieldRangeType );

		// Unknown types fall through unchanged: a value that is not NUMERIC, REGULAR_EXPRESSION,
		// CONTAINS or DATE_RANGE comes back exactly as given.
		if ( retVal == null )
			return fieldRangeType;
		else
			return retVal;
	}

	/**
	 * Returns the FieldRange type of the given localized string.
	 * @param localizedType
	 * @return the FieldRange type, or localizedType if none is known
	 */
	public static String getFieldRangeTypeFromLocalizedType( String localizedType ) {
		getLocalizedFieldRangeTypes();
		// Works in the reverse direction of the method above: keys are the localized strings, so a
		// match depends on the text LocalizedText returned when the tables were first built.
		String retVal = (String) localizedToFieldRangeType.get( localizedType );

		if ( retVal == null ) {
			return localizedType;
		} else {
			return retVal;
		}
	}

	/**
	 * Get a list of the Record Validation Type options in a localized string
	 * @return the localized record validation types
	 */
	public static String[] getLocalizedRecordValidationTypes() {
		// Built once per JVM on the first call; after that the cached strings are never refreshed,
		// whatever LocalizedText would return later.
		if ( localizedRecordValidationTypeList == null ) {
			// If two types localized to the same text, the later put would overwrite the earlier
			// one in this map, while the reverse map below would still hold both.
			localizedToRecordValidationType = new HashMap();
			localizedToRecordValidationType.put(LocalizedText.getLocalizedString("REQUIRED") ,"REQUIRED");
			localizedToRecordValidationType.put(LocalizedText.getLocalizedString("CONDITIONAL") ,"CONDITIONAL");
			localizedToRecordValidationType.put(LocalizedText.getLocalizedString("EXCLUSION") ,"EXCLUSION");
			localizedToRecordValidationType.put(LocalizedText.getLocalizedString("LIST_CONDITIONAL") ,"LIST_CONDITIONAL");
			localizedToRecordValidationType.put(LocalizedText.getLocalizedString("PAIRING") ,"PAIRING");

			recordValidationTypesToLocalized = new HashMap();
			recordValidationTypesToLocalized.put("REQUIRED", LocalizedText.getLocalizedString("REQUIRED"));
			recordValidationTypesToLocalized.put("CONDITIONAL", LocalizedText.getLocalizedString("CONDITIONAL"));
			recordValidationTypesToLocalized.put("EXCLUSION", LocalizedText.getLocalizedString("EXCLUSION"));
			recordValidationTypesToLocalized.put("LIST_CONDITIONAL", LocalizedText.getLocalizedString("LIST_CONDITIONAL"));
			recordValidationTypesToLocalized.put("PAIRING", LocalizedText.getLocalizedString("PAIRING"));

			// The array order REQUIRED, CONDITIONAL, EXCLUSION, LIST_CONDITIONAL, PAIRING fixes
			// the order callers see; every call returns this same array, so changing its elements
			// changes it for all callers.
			localizedRecordValidationTypeList = new String[]{LocalizedText.getLocalizedString("REQUIRED"),
					LocalizedText.getLocalizedString("CONDITIONAL"),
					LocalizedText.getLocalizedString("EXCLUSION"),
					LocalizedText.getLocalizedString("LIST_CONDITIONAL"),
					LocalizedText.getLocalizedString("PAIRING")};
		}

		return localizedRecordValidationTypeList;
	}

	/**
	 * Return the localized string of the specified type.  If the type argument
	 * is invalid, then the type argument will be returned.
	 * @param recordValidationType
	 * @return the localized string, or recordValidationType if none is known
	 */
	public static String getLocalizedTypeFromRecordValidationType( String recordValidationType ) {
		// Called for its side effect of building recordValidationTypesToLocalized; the returned
		// array is ignored.
		getLocalizedRecordValidationTypes();

		String retVal = (String) recordValidationTypesToLocalized.get( recordValidationType );

		if ( retVal == null )
			return recordValidationType;
		else
			return retVal;
	}

	/**
	 * Returns the RecordValidationType of the given localized string.
	 * @param localizedType
	 * @return the record validation type, or localizedType if none is known
	 */
	public static String getRecordValidationTypeFromLocalizedType( String localizedType ) {
		// An unmatched string is returned as given, so a caller cannot tell a translated result
		// from a miss without checking it against the known types.
		getLocalizedRecordValidationTypes();
		String retVal = (String) localizedToRecordValidationType.get( localizedType );

		if ( retVal == null ) {
			return localizedType;
		} else {
			return retVal;
		}
	}

	/**
	 * Get a list of the FieldRange Type options in a localized string
	 * @return the localized FieldRange types
	 */
	public static String[] getLocalizedFieldRangeTypes() {
		// Uses the same lazy build as the record validation types, with four range types; the list
		// field is set last and is the only one tested.
		if ( localizedFieldRangeTypeList == null ) {
			localizedToFieldRangeType = new HashMap();
			localizedToFieldRangeType.put(LocalizedText.getLocalizedString("NUMERIC") ,"NUMERIC");
			localizedToFieldRangeType.put(LocalizedText.getLocalizedString("REGULAR_EXPRESSION") ,"REGULAR_EXPRESSION");
			localizedToFieldRangeType.put(LocalizedText.getLocalizedString("CONTAINS") ,"CONTAINS");
			localizedToFieldRangeType.put(LocalizedText.getLocalizedString("DATE_RANGE") ,"DATE_RANGE");

			fieldRangeTypesToLocalized = new HashMap();
			fieldRangeTypesToLocalized.put("NUMERIC", LocalizedText.getLocalizedString("NUMERIC"));
			fieldRangeTypesToLocalized.put("REGULAR_EXPRESSION", LocalizedText.getLocalizedString("REGULAR_EXPRESSION"));
			fieldRangeTypesToLocalized.put("CONTAINS", LocalizedText.getLocalizedString("CONTAINS"));
			fieldRangeTypesToLocalized.put("DATE_RANGE", LocalizedText.getLocalizedString("DATE_RANGE"));

			localizedFieldRangeTypeList = new String[]{LocalizedText.getLocalizedString("NUMERIC"),
					   LocalizedText.getLocalizedString("REGULAR_EXPRESSION"),
					   LocalizedText.getLocalizedString("CONTAINS"),
					   LocalizedText.getLocalizedString("DATE_RANGE")};
		}

		return localizedFieldRangeTypeList;
	}

	@Override
	public void setTranslatorInfo(TranslatorInfo translatorInfo) {
		this.translatorInfo = translatorInfo;
	}
	
	/**
	 * A null is replaced with a default-constructed TranslatorInfo that is then kept, so repeated
	 * calls return the same object and changes made through it persist.
	 */
	@Override
	public TranslatorInfo getTranslatorInfo() {
		if (translatorInfo == null)
			translatorInfo = new TranslatorInfo();
		return translatorInfo;
	}
	
	// The following IValidator operations are not supported by this class
	@Override
	public void sendErrorsToStatusContainer() {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void close() {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void endLoop(int[] fieldCount) throws UnsupportedException {
		// Any caller reaching one of these gets an unchecked RuntimeException with this message
		// rather than the declared UnsupportedException, so a handler that catches only
		// UnsupportedException will not see it.
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public String fieldOutput(Field fld, String fieldValue,
			DataFormatter dataFormatter, Map<String, Object> fieldMap, String loopName,
			int delimiter, boolean useDeep) throws UnsupportedException {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public String fieldOutput(FieldGroupLoop fieldGroupLoop, String fieldValue,
			DataFormatter dataFormatter, Map<String, Object> fieldMap, String loopName,
			int delimiter) throws UnsupportedException {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public boolean foundValidationErrors() {
		// Callers asking whether errors were found get this exception instead of a boolean, so
		// error reporting must go through a subclass override.
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public InboundTemplate getInboundTemplate() {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public OutboundTemplate getOutboundTemplate() {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public StatusContainer getStatusContainer() throws UnsupportedException {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public WFSession getWorkflowSession() {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void initTranslatorInfo() {
		throw new RuntimeException("This method is not implemented");
	}

	/**
	 * Neither initValidator overload works here, so a DataValidator subclass has to receive its
	 * work item id, template and session another way or override one of these.
	 */
	@Override
	public void initValidator(String wfItemId, InboundTemplate template, TranslatorInfo translatorInfo, WFSession wfSess) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void initValidator(String wfItemId, OutboundTemplate template, Map<String, Object> templateHeader, WFSession wfSession) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void setCurrInstanceVariables(Loop currInstance,
			Relation relationRef) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void setCurrInstanceVariables(Loop currInstance,
			Relation relationRef, OutboundLoopProcessor outboundProcessor) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void setInboundTemplate(InboundTemplate inboundTemplate) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void setOutboundTemplate(OutboundTemplate outboundTemplate) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void setWorkflowSession(WFSession wfSess) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void startLoop(Loop sectionLoop, DataFormatter dataFormatter)
			throws UnsupportedException {
		throw new RuntimeException("This method is not implemented");
	}

	/**
	 * Both Relation overloads throw; the record checks this class exposes are the abstract
	 * validate(Record, Relation, boolean) and validateRecords variants.
	 */
	@Override
	public boolean validate(Relation relationRef) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public boolean validate(Relation relationRef, boolean baseORroot) {
		throw new RuntimeException("This method is not implemented");
	}
}
