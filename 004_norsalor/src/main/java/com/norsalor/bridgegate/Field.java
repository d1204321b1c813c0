/*
 * Keeps one template field's settings as strings in an attribute map keyed by XML attribute names,
 * and reads them back through typed helpers. Booleans are true for TRUE or Y. Whole numbers
 * default to 0, or to null when blank. Decimals are null when they cannot be parsed. One writer
 * removes a key on null and stores booleans upper-cased. The constructor copies a given map,
 * interning string values and taking the value and name from VALUE and MAPNAME. Runtime state sits
 * in plain fields beside the map, and clone copies both the map and that state.
 */
package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One field of a template record. Its settings are the attributes of the template's DATA (inbound)
 * or FIELD (outbound) element, kept in the attribute map under their XML names; the parsed value,
 * parent record, edit rules and code list changes are runtime state.
 */
public class Field extends TemplateItem implements java.io.Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Backs every getter and setter that names an attribute key; through p its values are strings
	 * or are removed, so a key present with a null value does not arise from the setters.
	 */
	private HashMap attribs = new HashMap();
	/**
	 * Only seeded from VALUE by the constructor; after that, setValue changes this field alone and
	 * leaves the VALUE attribute as it was.
	 */
	private String value;
	private String parsedData;
	private Date dateValue;
	private Record parentRecord;
	/**
	 * Deep-copied by clone, rule by rule, unlike the code list collections, which a clone shares.
	 */
	private ArrayList<EditRule> editRuleList = new ArrayList<EditRule>();
	private ArrayList attributeList = new ArrayList();
	private List<String> codeListDeletions = new ArrayList<String>();
	private Map<String, String> codeListAdditions = new HashMap<String, String>();
	private int errRep;
	private boolean inFieldGroup;
	/**
	 * Read by toString, which wraps the map name in angle brackets when this is set.
	 */
	public boolean isXML = false;

	public Field() {
	}

	/**
	 * A null map gives a field with no attributes, no value and no name set. Otherwise the entries
	 * are copied into this field's own map, so later puts on the caller's map do not reach it.
	 */
	public Field(HashMap attribMap) {
		// Values are interned: field types are compared by identity (e.g. "CONSTANT" == type)
		if (attribMap != null) for (Object e : attribMap.entrySet()) {
			Object v = ((Map.Entry) e).getValue();
			attribs.put(((Map.Entry) e).getKey(), v instanceof String ? ((String) v).intern() : v);
		}
		if (attribs.get("VALUE") != null) value = (String) attribs.get("VALUE");
		// Without MAPNAME, the TemplateItem name keeps whatever default it has.
		if (s("MAPNAME") != null) setName(s("MAPNAME"));
	}

	private String s(String key) {
		Object o = attribs.get(key);
		return o == null ? null : o.toString();
	}

	/**
	 * Case-insensitive, so "y", "Y", "true" and "TRUE" are true; a missing key, "N", "1" or
	 * anything else is false.
	 */
	private boolean b(String key) {
		return "TRUE".equalsIgnoreCase(s(key)) || "Y".equalsIgnoreCase(s(key));
	}

	/**
	 * Trims before parsing, so " 12 " gives 12. A missing key, a blank value or "abc" all give 0,
	 * so getBegin, getEnd and getFieldNumber cannot tell an absent setting from a zero.
	 */
	private int i(String key) {
		try {
			return Integer.parseInt(s(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Unlike i, this tells absent from set: a missing or blank value gives null. A non-blank value
	 * that cannot be parsed, such as "x", still gives 0 through i.
	 */
	private Integer n(String key) {
		return s(key) == null || s(key).trim().length() == 0 ? null : Integer.valueOf(i(key));
	}

	/**
	 * A missing key or an unparsable value gives null; " 3.5" gives 3.5.
	 */
	private Double d(String key) {
		try {
			return Double.valueOf(s(key).trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Removing on null makes s return null afterwards. A Boolean is stored as "TRUE" or "FALSE",
	 * which b reads back. Other values are stored through toString, so setFieldNumber(5) stores
	 * "5" and setGuiXMLSortOrder works the same way.
	 */
	private void p(String key, Object val) {
		if (val == null) attribs.remove(key); else attribs.put(key, val instanceof Boolean ? val.toString().toUpperCase() : val.toString());
	}

	/** The template attributes, as written back to the template XML. */
	public HashMap getTemplateAttribs() { return attribs; }

	public String getMapName() { return s("MAPNAME"); }
	public void setMapName(String v) { p("MAPNAME", v); }
	/**
	 * Updates both the MAPNAME attribute and the TemplateItem name; setMapName changes only the
	 * attribute, so the two can drift apart.
	 */
	public void setFieldName(String v) { p("MAPNAME", v); setName(v); }
	public String getDescr() { return s("DESCRIPTION"); }
	public void setDescr(String v) { p("DESCRIPTION", v); }
	public String getRecordType() { return s("RECORD_TYPE"); }
	public void setRecordType(String v) { p("RECORD_TYPE", v); }
	public String getParent() { return s("PARENT"); }
	public void setParent(String v) { p("PARENT", v); }
	public String getFieldType() { return s("FIELDTYPE"); }
	/**
	 * Interns here as the constructor does, since p stores the string as given and the identity
	 * comparisons on field types need the interned copy.
	 */
	public void setFieldType(String v) { p("FIELDTYPE", v == null ? null : v.intern()); }
	public String getPattern() { return s("PATTERN"); }
	public void setPattern(String v) { p("PATTERN", v); }
	public String getLength() { return s("LENGTH"); }
	public void setLength(String v) { p("LENGTH", v); }
	public int getBegin() { return i("BEGIN"); }
	public int getEnd() { return i("END"); }
	public int getFieldNumber() { return i("FIELDNUM"); }
	public void setFieldNumber(int v) { p("FIELDNUM", v); }
	public String getFieldOutlineLevel() { return s("FIELD_OUTLINE_LEVEL"); }
	public void setFieldOutlineLevel(String v) { p("FIELD_OUTLINE_LEVEL", v); }
	public String getFillChar() { return s("FILLCHAR"); }
	public void setFillChar(String v) { p("FILLCHAR", v); }
	public String getPaddir() { return s("PADDIR"); }
	public void setPaddir(String v) { p("PADDIR", v); }
	public String getPrecision() { return s("PRECISION"); }
	public void setPrecision(String v) { p("PRECISION", v); }
	public void setPrecisionOut(String v) { p("PRECISION_OUT", v); }
	public boolean isRequired() { return b("REQUIRED"); }
	public void setRequired(boolean v) { p("REQUIRED", v); }
	public boolean isRepeatingField() { return b("REPEATING"); }
	public void setRepeatingField(boolean v) { p("REPEATING", v); }
	public boolean isTrimData() { return b("TRIMDATA"); }
	public boolean isQuoteData() { return b("QUOTE_DATA"); }
	public void setQuoteData(boolean v) { p("QUOTE_DATA", v); }
	public boolean isEscapeData() { return b("ESCAPE_DATA"); }
	public boolean isCDATAElement() { return b("CDATA"); }
	public boolean getDontEscapeXML() { return b("DONT_ESCAPE_XML"); }
	public boolean getIncludeNull() { return b("INCLUDE_NULL"); }
	public void setIncludeNull(boolean v) { p("INCLUDE_NULL", v); }
	public boolean getConvertNull() { return b("CONVERT_NULL"); }
	public boolean getConvertEmpty() { return b("CONVERT_EMPTY"); }
	public void setSuppressEmptyRepetitionSeparators(boolean v) { p("SUPPRESS_EMPTY_REPETITION_SEPARATORS", v); }
	public String getElementName() { return s("ELEMENT_NAME"); }
	public void setElementName(String v) { p("ELEMENT_NAME", v); }
	public String getAttribName() { return s("ATTRIBUTE_NAME"); }
	public void setAttribName(String v) { p("ATTRIBUTE_NAME", v); }
	public void setIsAttribute(boolean v) { p("ATTRIBUTE", v); }
	public void setMappedFromAttribute(boolean v) { p("MAPPED_FROM_ATTRIBUTE", v); }
	public void setXML(boolean v) { isXML = v; }
	public String getElementID() { return s("ELEMENT_ID"); }
	public void setElementID(String v) { p("ELEMENT_ID", v); }
	public void setReferenceNumber(String v) { p("REFERENCE_NUMBER", v); }
	public void setDocumentReportType(String v) { p("DOCUMENT_REPORT_TYPE", v); }
	public void setMaxRepetition(String v) { p("MAX_REPETITION", v); }
	public Integer getMaximumLength() { return n("MAX_LENGTH"); }
	public void setMaximumLength(String v) { p("MAX_LENGTH", v); }
	public Integer getMinimumLength() { return n("MIN_LENGTH"); }
	public void setMinimumLength(String v) { p("MIN_LENGTH", v); }
	public String getRangeType() { return s("RANGE_TYPE"); }
	public void setRangeType(String v) { p("RANGE_TYPE", v); }
	public Double getRangeMinimum() { return d("RANGE_MIN"); }
	public Double getRangeMaximum() { return d("RANGE_MAX"); }
	public String getRangeExpression() { return s("RANGE_EXPRESSION"); }
	public String getDateMinimum() { return s("DATE_MIN"); }
	public String getDateMaximum() { return s("DATE_MAX"); }

	/** RANGE_VALUES holds the allowed values separated by commas. */
	public ArrayList<String> getRangeValuesAsList() {
		// Splits on bare commas without trimming, so "A, B" gives "A" and " B". An empty value
		// gives one empty element, and a missing key gives an empty list.
		return s("RANGE_VALUES") == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(s("RANGE_VALUES").split(",")));
	}

	public String getCodeListDataElementID() { return s("CODELIST_ELEMENT_ID"); }
	public void setCodeListDataElementID(String v) { p("CODELIST_ELEMENT_ID", v); }
	public String getArgName() { return s("ARGNAME"); }
	public void setArgName(String v) { p("ARGNAME", v); }
	public void setColumnName(String v) { p("COLUMN_NAME", v); }
	public void setTableName(String v) { p("TABLE_NAME", v); }
	public String getEncodingOverride() { return s("ENCODING_OVERRIDE"); }
	public void setEncodingOverride(String v) { p("ENCODING_OVERRIDE", v); }
	public int getGuiXMLSortOrder() { return i("GUI_XML_SORT_ORDER"); }
	public String getVariableCollectionAction() { return s("ACTION"); }
	public void setVariableCollectionAction(String v) { p("ACTION", v); }
	public String getVariableCollectionIndex() { return s("INDEX"); }
	public void setVariableCollectionIndex(String v) { p("INDEX", v); }
	public String getWfItemId() { return s("WFITEM_ID"); }
	public String getWfItemLocation() { return s("WFITEM_LOCATION"); }
	public boolean isAttribute() { return b("ATTRIBUTE"); }
	public boolean isXML() { return isXML; }
	public void setHasMapping(boolean v) { p("HAS_MAPPING", v); }
	public void setHl7DataType(String v) { p("HL7_DATA_TYPE", v); }
	public void setInboundPattern(String v) { p("INBOUND_PATTERN", v); }
	public void setTimeZone(String v) { p("TIME_ZONE", v); }
	public void setSourceRepeatingField(boolean v) { p("SOURCE_REPEATING", v); }

	/** The record types the field sits in, from its record up, joined by \u001e and ending with NONE. */
	public String getParentStringSimple() {
		return parentRecord == null ? (getRecordType() == null ? "NONE" : getRecordType() + "\u001eNONE") : parentRecord.getRecordType() + "\u001e" + parentRecord.getParentStringSimple();
	}
	public void setArgType(String v) { p("ARGTYPE", v); }
	public String getKey() { return s("KEY"); }
	public String getColumnName() { return s("COLUMN_NAME"); }
	public boolean getWriteToResponse() { return b("WRITE_TO_RESPONSE"); }
	public void setGuiXMLSortOrder(int v) { p("GUI_XML_SORT_ORDER", v); }
	public String getOutboundName() { return s("OUTBOUND_NAME"); }
	public void setOutboundName(String v) { p("OUTBOUND_NAME", v); }
	public void setWfItemId(String v) { p("WFITEM_ID", v); }
	public void setWfItemLocation(String v) { p("WFITEM_LOCATION", v); }
	public void saveCalledWorkFlow(String v) { p("CALLED_WORKFLOW", v); }
	public void saveCalledWorkFlowGroup(String v) { p("CALLED_WORKFLOW_GROUP", v); }
	public void saveCalledWorkFlowAccountName(String v) { p("CALLED_WORKFLOW_ACCOUNT_NAME", v); }

	public boolean isLogField() { return b("LOG_FIELD"); }
	public void setLogField(boolean v) { p("LOG_FIELD", v); }
	public String getReportFieldName() { return s("REPORT_FIELD_NAME"); }
	public void setReportFieldName(String v) { p("REPORT_FIELD_NAME", v); }
	public void setReportField(boolean v) { p("REPORT_FIELD", v); }
	public String getDataDepot() { return s("DATA_DEPOT"); }
	public void setDataDepot(String v) { p("DATA_DEPOT", v); }
	public String getDataDepotID() { return s("DATA_DEPOT_ID"); }
	public void setDataDepotID(String v) { p("DATA_DEPOT_ID", v); }
	public String getDataDepotField() { return s("DATA_DEPOT_FIELD"); }
	public void setDataDepotField(String v) { p("DATA_DEPOT_FIELD", v); }
	public String getDataDepotFieldID() { return s("DATA_DEPOT_FIELD_ID"); }
	public void setDataDepotFieldID(String v) { p("DATA_DEPOT_FIELD_ID", v); }

	public String getValue() { return value; }
	public void setValue(String v) { value = v; }
	public String getParsedData() { return parsedData; }
	public void setParsedData(String v) { parsedData = v; }
	public Date getDateValue() { return dateValue; }
	public void setDateValue(Date v) { dateValue = v; }
	public Record getParentRecord() { return parentRecord; }
	public void setParentRecord(Record r) { parentRecord = r; }
	public ArrayList<EditRule> getEditRuleList() { return editRuleList; }
	public ArrayList getAttributeList() { return attributeList; }
	public List<String> getCodeListDeletions() { return codeListDeletions; }
	public Map<String, String> getCodeListAdditions() { return codeListAdditions; }
	public void setCodeListDeletions(List<String> v) { codeListDeletions = v; }
	public void setCodeListAdditions(Map<String, String> v) { codeListAdditions = v; }
	public int getErrRep() { return errRep; }
	public void setErrRep(int v) { errRep = v; }
	/**
	 * Also true when the parent record is a FieldGroup, even if the flag was never set.
	 */
	public boolean isInFieldGroup() { return inFieldGroup || parentRecord instanceof FieldGroup; }
	public void setInFieldGroup(boolean v) { inFieldGroup = v; }

	@Override
	public Object clone() {
		// The constructor copies the map entries, so attribute changes on the clone do not reach
		// this field. The name is copied separately because it may differ from MAPNAME.
		Field f = new Field(attribs);
		f.setName(getName());
		f.value = value;
		f.parsedData = parsedData;
		f.dateValue = dateValue;
		// The parent record is shared, not cloned, so the clone still points at this field's
		// record.
		f.parentRecord = parentRecord;
		f.errRep = errRep;
		f.inFieldGroup = inFieldGroup;
		f.isXML = isXML;
		// Shared by reference: code list additions or deletions made through either field show up
		// in both.
		f.codeListAdditions = codeListAdditions;
		f.codeListDeletions = codeListDeletions;
		// A new list holding the same elements, so adding or removing entries is independent but
		// the entries themselves are shared.
		f.attributeList = new ArrayList(attributeList);
		for (EditRule r : editRuleList) f.editRuleList.add((EditRule) r.clone());
		return f;
	}

	@Override
	public String toString() {
		// XML fields print as an element tag, for example "<Qty>"; other fields print the bare map
		// name, which may be null.
		return isXML ? "<" + getMapName() + ">" : getMapName();
	}
}
