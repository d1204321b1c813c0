/*
 * Declares the operations of a record definition: name, type, length and index, fields and child
 * records, parent links, query settings (type, value, clauses, links, tables), edit rules,
 * delimiter, sheet, data connection, data type and report field settings. Lists are raw ArrayList
 * and maps raw HashMap, so their elements come back as Object. Several methods take or return the
 * concrete Record class rather than IRecord.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.datatypes.IDataType;

import java.util.ArrayList;
import java.util.HashMap;

public interface IRecord {

    public abstract int getLength();

    public abstract void setLength(int length);

    public abstract void setIndex(int count);

    public abstract int getIndex();

    /**
     * getFieldList and getFieldListSorted both hand back the field list as a raw list; the order
     * of the sorted view is left to the implementation.
     */
    public abstract ArrayList getFieldList();

    public abstract ArrayList getFieldListSorted();

    public abstract void setFieldList(ArrayList fieldList);

    public abstract HashMap getAttribs();

    public abstract void setAttribs(HashMap attribs);

    public abstract void fillAttribs();

    public abstract void setName(String newName);

    public abstract String getName();

    public abstract String getReportFieldName();

    public abstract void setReportFieldName(String newName);

    public abstract ArrayList getClauseList();

    public abstract Clause getWhereClause();

    public abstract void setClauseList(ArrayList clauseList);

    /**
     * Two parent notions exist side by side: getParent and setParent carry a String, while
     * getParentRecord and setParentRecord carry a Record object.
     */
    public abstract String getParent();

    public abstract void setParent(String parent);

    public abstract String getParentString(String recordType);

    public abstract ArrayList getQueryLinkList();

    public abstract void setQueryLinkList(ArrayList queryLinkList);

    public abstract String getQueryType();

    public abstract void setQueryType(String queryType);

    public abstract String getRecordType();

    public abstract void setRecordType(String recordType);

    public abstract ArrayList getTableList();

    public abstract void setTableList(ArrayList auxTableList);

    /**
     * Redeclaring toString makes it part of this contract, but every class already inherits it
     * from Object, so implementers need not write it.
     */
    public abstract String toString();

    public abstract String getQueryValue();

    public abstract void setQueryValue(String value);

    public abstract String getDelimiter();

    public abstract void setDelimiter(String value);

    /**
     * Redeclared as public so code holding an IRecord can call clone; the result is Object and
     * must be cast.
     */
    public abstract Object clone();

    public abstract ArrayList getEditRuleList();

    public abstract void setEditRuleList(ArrayList val);

    public abstract ArrayList getRecordList();

    public abstract ArrayList getRecordListSorted();

    /**
     * Record lookups return the concrete Record class; the Deep variants take a starting Record as
     * an extra argument.
     */
    public abstract Record getRecordByType(String value);

    public abstract Record getRecordByTypeDeep(Record rec, String value);

    public abstract Record getParentOrSiblingByType(Record parent, String matchType, String origType);

    public abstract ArrayList getSiblingList(String recType);

    public abstract Record getParentByTypeDeep(Record rec, String value);

    public abstract void setRecordList(ArrayList value);

    public abstract EditRule getRecordRule();

    public abstract ArrayList getRecordRules();

    public abstract void addRule(EditRule rule);

    public abstract Record getParentRecord();

    public abstract void setParentRecord(Record parentRecord);

    public abstract void setDataConnection(String val);

    public abstract String getDataConnection();

    public abstract String getSheetName();

    public abstract void setSheetName(String value);

    public abstract ArrayList getRecordMappingsForGUI();

    public abstract void setRecordMappingsForGUI(ArrayList rmgl);

    public abstract String getFieldType();

    public abstract void setFieldType(String val);

    public abstract String getPattern();

    public abstract void setPattern(String val);

    public abstract boolean getReportField();

    public abstract void setReportField(boolean val);

    public abstract String getTableName();

    public abstract void setTableName(String val);

    public abstract Object getModifiedRecordData();

    public abstract void setModifiedRecordData(Object modifiedRecordData);

    /**
     * The data type exists twice: once as an IDataType object here and once as a String through
     * getRecordDatatype.
     */
    public abstract IDataType getDataType();

    public abstract void setDataType(IDataType dt);

    public abstract String getRecordDatatype();

    public abstract void setRecordDatatype(String value);

    /**
     * Returns a HashMap containing the Field objects for this Record
     * indexed by FieldName
     */
    public abstract HashMap<String, HashMap> getFieldsAsMap(HashMap<String, HashMap> inMap);

    /**
     * Returns the Field object for this Record having the specified FieldId
     * 
     * @param fieldId
     */
    public abstract Field getFieldByFieldId(String fieldId);

}
