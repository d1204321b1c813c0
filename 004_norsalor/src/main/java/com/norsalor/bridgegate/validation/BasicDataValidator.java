/*
 * Checks a work item's parsed inbound records by handing every call to one InboundValidator built
 * around this item's template header. The constructor wraps the header in a TranslatorInfo and
 * initializes the delegate with it and no inbound template. Record counts, the error relation and
 * the errors-found flag all live in the delegate, so reads and writes must go through it.
 */
package com.norsalor.bridgegate.validation;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.validator.InboundValidator;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Validator of inbound data of the plain file types (delimited, fixed length, CSV, Excel, XML...):
 * the field and record checks of InboundValidator, run for this item's template header.
 */
public class BasicDataValidator extends DataValidator {

	private final InboundValidator checks = new InboundValidator();

	@SuppressWarnings("unchecked")
	public BasicDataValidator(String wfItemId, Map templateHeader, WFSession wfSession) {
		TranslatorInfo ti = new TranslatorInfo();
		ti.setTemplateHeader(templateHeader);
		setTranslatorInfo(ti);
		this.templateHeader = templateHeader;
		// The inbound template passed is null, so the delegate gets only the header, through the
		// translator info.
		checks.initValidator(wfItemId, null, ti, wfSession);
	}

	public String validate(Field field, String value) { return checks.validate(field, value); }
	public String validate(FieldGroup fieldGroup, String val) { return checks.validate(fieldGroup, val); }
	public String validateFieldBasic(Field field, String val) { return checks.validateFieldBasic(field, val); }
	public String validateFieldRanges(Field field, String val) { return checks.validateFieldRanges(field, val); }
	public boolean addErrors(Field field, ArrayList errors, String value) { return checks.addErrors(field, errors, value); }
	public void addError(String errStr) { checks.addError(errStr); }
	public void addRecordValError(String recordType, String msg) { checks.addRecordValError(recordType, msg); }
	public String validate(Field field, Date date) { return checks.validate(field, date); }
	/**
	 * Returns the names of the failing checks joined by commas; with keepGoing false it returns at
	 * the first failing field, before the max-loops and field-rule checks.
	 */
	public String validate(Record record, Relation relation, boolean keepGoing) { return checks.validate(record, relation, keepGoing); }
	/**
	 * Finds missing required record types from the counts left by earlier record validation, so
	 * run it after the records were validated, or required types are reported missing.
	 */
	public String validateRecords(HashMap records) { return checks.validateRecords(records); }
	public String validateRecords(Record record) { return checks.validateRecords(record); }
	public String validateRecords(Record record, Relation relation, boolean keepGoing) { return checks.validateRecords(record, relation, keepGoing); }
	public Relation getErrorRelation() { return checks.getErrorRelation(); }
	public void setErrorRelation(Relation errorRelation) { checks.setErrorRelation(errorRelation); }
	/**
	 * Links each record whose PARENT names the record's type, then recurses into it, so a whole
	 * tree hangs off rootRecord.
	 */
	public Record nestRecords(Record rootRecord, HashMap nestMap) { return checks.nestRecords(rootRecord, nestMap); }
	public String getWfItemId() { return checks.getWfItemId(); }
	public void setWfItemId(String wfItemId) { checks.setWfItemId(wfItemId); }
	public void incrementCountMap(HashMap aMap, String key) { checks.incrementCountMap(aMap, key); }
	public void setRecNum(int recNum) { checks.setRecNum(recNum); }
	@Override public WFSession getWorkflowSession() { return checks.getWorkflowSession(); }
	/**
	 * Reads the delegate's flag, which its addErrors and addError set.
	 */
	@Override public boolean foundValidationErrors() { return checks.foundValidationErrors(); }
	@Override public boolean validate(Relation relation) { return checks.validate(relation); }
	@Override public boolean validate(Relation relation, boolean keepGoing) { return checks.validate(relation, keepGoing); }
	@Override public void close() { }
}
