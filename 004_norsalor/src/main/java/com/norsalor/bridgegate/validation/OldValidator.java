/*
 * Declares the string-returning validation contract for fields, field groups, dates and records,
 * plus the error collection, record nesting, count map, record number and header rule accessors
 * that support it. DataValidator implements it alongside IValidator, giving bodies only to the
 * header rule and field count accessors and leaving the rest abstract.
 */
package com.norsalor.bridgegate.validation;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public interface OldValidator {

	public abstract java.lang.String validate(Field field, String value);

	public abstract java.lang.String validate( FieldGroup fieldGroup, String val);

	public abstract java.lang.String validateFieldBasic(Field field, java.lang.String val);

	public abstract java.lang.String validateFieldRanges(Field field, java.lang.String val);

	public abstract boolean addErrors(Field field, java.util.ArrayList errors, java.lang.String exclusionRangesValue);

	public abstract void addError(java.lang.String errStr);

	public abstract void addRecordValError(java.lang.String errStr, java.lang.String origin);

	public abstract java.lang.String validate(Field field, java.util.Date date);

	public abstract java.lang.String validate(Record record, Relation relation, boolean baseORroot);

	/**
	 * Two validateRecords overloads take a raw HashMap or a Record, and a third adds a Relation
	 * and the baseORroot flag shared with validate(Record, Relation, boolean).
	 */
	public abstract java.lang.String validateRecords(java.util.HashMap record);

	public abstract java.lang.String validateRecords(Record record);

	public abstract java.lang.String validateRecords(Record record, Relation relation, boolean baseORroot);

	public abstract com.norsalor.bridgegate.Relation getErrorRelation();

	public abstract void setErrorRelation(com.norsalor.bridgegate.Relation errorRelation);

	public abstract Record nestRecords(Record rootRecord, HashMap nestMap);

	public abstract java.lang.String getWfItemId();

	public abstract void setWfItemId(java.lang.String wfItemId);

	public abstract void incrementCountMap(java.util.HashMap aMap, java.lang.String key);

	public abstract void setRecNum(int recNum);

	/**
	 * In DataValidator this never returns null, whereas getFieldCountMap there returns whatever
	 * was last set.
	 */
	public abstract ArrayList getHeaderRuleList();

	public abstract void setHeaderRuleList(ArrayList headerRuleList);

	public abstract HashMap getFieldCountMap();

	public abstract void setFieldCountMap(HashMap fieldCountMap);

}
