package com.norsalor.bridgegate;

import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.datatypes.IDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * One record type of an inbound template (the RECORD_TYPE element): its attributes, its fields and
 * field groups, and its child records. The attributes are kept under their XML names; TYPE is the
 * record type and PARENT the parent record's type ("NONE" at the top).
 */
public class Record extends TemplateItem implements IRecord, RecordValidation, java.io.Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Backing store for most settings; the typed getters and setters read and write it under the
	 * XML attribute names.
	 */
	protected HashMap attribs = new HashMap();
	private ArrayList fieldList = new ArrayList();
	private ArrayList recordList = new ArrayList();
	private ArrayList clauseList = new ArrayList();
	private ArrayList queryLinkList = new ArrayList();
	private ArrayList tableList = new ArrayList();
	private ArrayList<EditRule> editRuleList = new ArrayList<EditRule>();
	private ArrayList<EditRule> recordRules = new ArrayList<EditRule>();
	private ArrayList recordMappingsForGUI = new ArrayList();
	private Record parentRecord;
	private Field field;
	private IDataType dataType;
	private Object modifiedRecordData;
	private String queryType;
	private String queryValue;
	private int length;
	private int index;
	public boolean isXML = false;

	public Record() {
	}

	public Record(HashMap attribMap) {
		setAttribs(attribMap);
	}

	private String s(String key) {
		Object o = attribs.get(key);
		return o == null ? null : o.toString();
	}

	private void p(String key, Object val) {
		// Null removes the key; booleans are stored as "TRUE" or "FALSE" and numbers as text, e.g.
		// length 12 as "12".
		if (val == null) attribs.remove(key); else attribs.put(key, val instanceof Boolean ? val.toString().toUpperCase() : val.toString());
	}

	public HashMap getAttribs() { return attribs; }

	public void setAttribs(HashMap attribs) {
		// The given map is kept, not copied, so changes through either side show in both. An empty
		// name is taken from TYPE.
		this.attribs = attribs == null ? new HashMap() : attribs;
		if (s("TYPE") != null && (getName() == null || getName().length() == 0)) setName(s("TYPE"));
	}

	/** The settings are held in the attribute map already; only the record's name and length are put back. */
	public void fillAttribs() {
		if (getRecordType() == null && getName() != null && getName().length() > 0) p("TYPE", getName());
		// A length of 0 leaves any LENGTH already in the map unchanged.
		if (length > 0) p("LENGTH", length);
	}

	public String getRecordType() { return s("TYPE"); }
	public void setRecordType(String v) { p("TYPE", v); }
	/**
	 * An absent PARENT reads as NONE, the top level.
	 */
	public String getParent() { return s("PARENT") == null ? "NONE" : s("PARENT"); }
	public void setParent(String v) { p("PARENT", v); }
	public String getDelimiter() { return s("DELIMITER"); }
	public void setDelimiter(String v) { p("DELIMITER", v); }
	public String getReportFieldName() { return s("REPORT_FIELD_NAME"); }
	public void setReportFieldName(String v) { p("REPORT_FIELD_NAME", v); }
	/**
	 * Only TRUE in any letter case reads as true; absent or other values read as false.
	 */
	public boolean getReportField() { return "TRUE".equalsIgnoreCase(s("REPORT_FIELD")); }
	public void setReportField(boolean v) { p("REPORT_FIELD", v); }
	public String getDataConnection() { return s("DATA_CONNECTION"); }
	public void setDataConnection(String v) { p("DATA_CONNECTION", v); }
	public String getSheetName() { return s("SHEET_NAME"); }
	public void setSheetName(String v) { p("SHEET_NAME", v); }
	public String getFieldType() { return s("FIELDTYPE"); }
	public void setFieldType(String v) { p("FIELDTYPE", v); }
	public String getPattern() { return s("PATTERN"); }
	public void setPattern(String v) { p("PATTERN", v); }
	public String getTableName() { return s("TABLE_NAME"); }
	public void setTableName(String v) { p("TABLE_NAME", v); }
	public String getRecordDatatype() { return s("DATA_TYPE"); }
	public void setRecordDatatype(String v) { p("DATA_TYPE", v); }
	public boolean isRepeatingField() { return "TRUE".equalsIgnoreCase(s("REPEATING")); }
	public void setRepeatingField(boolean v) { p("REPEATING", v); }
	public boolean isFixedLength() { return "TRUE".equalsIgnoreCase(s("FIXED_LENGTH")); }
	public String getArea() { return s("AREA"); }
	public void setArea(String v) { p("AREA", v); }
	public String getLoopId() { return s("LOOP_ID"); }
	public void setLoopId(String v) { p("LOOP_ID", v); }
	public String getSegmentId() { return s("SEGMENT_ID"); }
	public void setSegmentId(String v) { p("SEGMENT_ID", v); }
	public String getPositionNumber() { return s("POSITION_NUMBER"); }
	public void setPositionNumber(String v) { p("POSITION_NUMBER", v); }
	public String getSequence() { return s("SEQUENCE"); }
	public void setSequence(String v) { p("SEQUENCE", v); }
	public void setGuiXMLSortOrder(int v) { p("GUI_XML_SORT_ORDER", v); }

	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public int getIndex() { return index; }
	public void setIndex(int count) { index = count; }
	public String getQueryType() { return queryType; }
	public void setQueryType(String v) { queryType = v; }
	public String getQueryValue() { return queryValue; }
	public void setQueryValue(String v) { queryValue = v; }
	@SuppressWarnings("unchecked")
	public ArrayList<TemplateItem> getFieldList() { return fieldList; }
	public void setFieldList(ArrayList v) { fieldList = v; }
	@SuppressWarnings("unchecked")
	public ArrayList<Record> getRecordList() { return recordList; }
	public void setRecordList(ArrayList v) { recordList = v; }
	public ArrayList getClauseList() { return clauseList; }
	public void setClauseList(ArrayList v) { clauseList = v; }
	public void setClauseList(java.util.List v) { clauseList = new ArrayList(v); }
	public ArrayList getQueryLinkList() { return queryLinkList; }
	public void setQueryLinkList(ArrayList v) { queryLinkList = v; }
	public ArrayList getTableList() { return tableList; }
	public void setTableList(ArrayList v) { tableList = v; }
	public ArrayList getRecordMappingsForGUI() { return recordMappingsForGUI; }
	public void setRecordMappingsForGUI(ArrayList v) { recordMappingsForGUI = v == null ? new ArrayList() : v; }
	public Record getParentRecord() { return parentRecord; }
	public void setParentRecord(Record r) { parentRecord = r; }
	public Field getField() { return field; }
	public void setField(Field f) { field = f; }
	public IDataType getDataType() { return dataType; }
	public void setDataType(IDataType dt) { dataType = dt; }
	public Object getModifiedRecordData() { return modifiedRecordData; }
	public void setModifiedRecordData(Object o) { modifiedRecordData = o; }

	/** The first clause of type WHERE, or null. */
	public Clause getWhereClause() {
		// Entries that are not Clauses are skipped; the type match ignores case.
		for (Object o : clauseList) if (o instanceof Clause && "WHERE".equalsIgnoreCase(((Clause) o).getType())) return (Clause) o;
		return null;
	}

	public ArrayList<EditRule> getEditRuleList() { return editRuleList; }
	public void setEditRuleList(ArrayList val) { editRuleList = val; }
	public ArrayList<EditRule> getRecordRules() { return recordRules; }

	/** Field rules (TYPE FIELD_RULE) go to the edit rule list, all others are record rules. */
	public void addRule(EditRule rule) {
		// Exact, case-sensitive match; a null rule type makes a record rule.
		if ("FIELD_RULE".equals(rule.getRuleType())) editRuleList.add(rule); else recordRules.add(rule);
	}

	public EditRule getRecordRule() { return recordRules.isEmpty() ? null : recordRules.get(0); }

	public boolean isAnyOfRecordRulesMaxLoopsGreaterThanZero() {
		for (EditRule r : recordRules) if (r.getMaxLoops() > 0) return true;
		return false;
	}

	/** Lineage of record types from the top down to the given type's parent, joined with '/'. */
	public String getParentString(String recordType) {
		StringBuilder sb = new StringBuilder();
		// The walk starts at this record itself and stops at the first record without a type; the
		// argument only matters when it is NONE. For C under B under A this gives "A/B/C".
		for (Record r = "NONE".equals(recordType) ? null : this; r != null && r.getRecordType() != null; r = r.getParentRecord()) {
			sb.insert(0, sb.length() == 0 ? r.getRecordType() : r.getRecordType() + "/");
		}
		return sb.length() == 0 ? "NONE" : sb.toString();
	}

	/** The record types above this record, nearest first, joined by \u001e and ending with NONE. */
	public String getParentStringSimple() {
		Record p = parentRecord;
		return p == null || p.getRecordType() == null ? "NONE" : p.getRecordType() + "\u001e" + p.getParentStringSimple();
	}

	public int getGuiXMLSortOrder() {
		try {
			// A missing or non-numeric value reads as 0.
			return Integer.parseInt(s("GUI_XML_SORT_ORDER"));
		} catch (Exception e) {
			return 0;
		}
	}

	/** The child records. */
	public List<Record> getChildRecords() { return getRecordList(); }

	/** The field, field group or child record of that name (map name or record type). */
	public TemplateItem getChild(String name) {
		// Fields match by name or map name, other items by name; a null name matches nothing.
		for (TemplateItem i : getFieldList()) if (name != null && (name.equals(i.getName()) || (i instanceof Field && name.equals(((Field) i).getMapName())))) return i;
		return getRecordByType(name);
	}

	/** The item mapName of the first record of type recordType in this tree; none when absent. */
	public com.norsalor.bridgegate.data.Option<TemplateItem> find(String recordType, String mapName) {
		Record r = getRecordByTypeDeep(this, recordType);
		return com.norsalor.bridgegate.data.Option.of(r == null ? null : mapName == null ? r : r.getChild(mapName));
	}

	/** A child record by type; with split, the type is a path of record types separated by '/'. */
	public Record getRecordByType(String value, boolean split) {
		// Without split the whole tree, this record included, is searched; with split each step
		// looks only at direct children, e.g. "A/B" finds B under the child A, and a missing step
		// yields null.
		if (!split) return getRecordByTypeDeep(this, value);
		Record r = this;
		for (String t : value.split("/")) if (r != null) r = r.getRecordByType(t);
		return r;
	}

	private static final Comparator<Object> BY_INDEX = new Comparator<Object>() {
		// Other items sort as 0; the sort is stable, so equal numbers keep list order.
		public int compare(Object a, Object b) { return Integer.compare(fieldNumber(a), fieldNumber(b)); }
	};

	private static int fieldNumber(Object o) {
		return o instanceof Field ? ((Field) o).getFieldNumber() : o instanceof FieldGroup ? ((FieldGroup) o).getFieldNumber() : o instanceof Record ? ((Record) o).getIndex() : 0;
	}

	public ArrayList getFieldListSorted() {
		// Sorts a copy; fieldList keeps its order.
		ArrayList l = new ArrayList(fieldList);
		Collections.sort(l, BY_INDEX);
		return l;
	}

	public ArrayList getRecordListSorted() {
		ArrayList l = new ArrayList(recordList);
		Collections.sort(l, BY_INDEX);
		return l;
	}

	public Record getRecordByType(String value) {
		// Direct children only, first match in list order.
		for (Object o : recordList) if (value != null && value.equals(((Record) o).getRecordType())) return (Record) o;
		return null;
	}

	/** Searches rec and all records below it, depth first. */
	public Record getRecordByTypeDeep(Record rec, String value) {
		if (rec == null || value == null) return null;
		if (value.equals(rec.getRecordType())) return rec;
		for (Object o : rec.getRecordList()) {
			Record r = getRecordByTypeDeep((Record) o, value);
			if (r != null) return r;
		}
		return null;
	}

	/** Walks up from rec (itself included) to the first record of the given type. */
	public Record getParentByTypeDeep(Record rec, String value) {
		// rec itself counts; a null type matches nothing.
		for (Record r = rec; r != null; r = r.getParentRecord()) if (value != null && value.equals(r.getRecordType())) return r;
		return null;
	}

	/** A child of parent of the match type, else a record of the original type under parent, else walks up. */
	public Record getParentOrSiblingByType(Record parent, String matchType, String origType) {
		// At each level a child of matchType is preferred over one of origType, before moving to
		// that level's parent.
		for (Record p = parent; p != null; p = p.getParentRecord()) {
			Record r = p.getRecordByType(matchType);
			if (r == null) r = p.getRecordByType(origType);
			if (r != null) return r;
		}
		return null;
	}

	public ArrayList getSiblingList(String recType) {
		ArrayList l = new ArrayList();
		// A top record has no siblings; the list includes this record itself when its type
		// matches, and a null type takes all children of the parent.
		if (parentRecord != null) for (Object o : parentRecord.getRecordList()) if (recType == null || recType.equals(((Record) o).getRecordType())) l.add(o);
		return l;
	}

	/** Fields by map name, looking into field groups too. */
	public Field getFieldByMapName(String mapName) {
		for (Object o : fieldList) {
			// First match in list order, looking inside field groups where they stand.
			if (o instanceof Field && mapName != null && mapName.equals(((Field) o).getMapName())) return (Field) o;
			if (o instanceof FieldGroup) {
				Field f = ((FieldGroup) o).getFieldByMapName(mapName);
				if (f != null) return f;
			}
		}
		return null;
	}

	public Field getFieldByFieldId(String fieldId) {
		for (Object o : fieldList) {
			if (o instanceof Field && fieldId != null && fieldId.equals(((Field) o).getElementID())) return (Field) o;
			if (o instanceof FieldGroup) {
				Field f = ((FieldGroup) o).getFieldByFieldId(fieldId);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The child item (field or field group) whose map name or name is the given one, and its position (1-based). */
	public Tuple2<TemplateItem, Integer> getElementWithFieldName(String name) {
		for (int i = 0; i < fieldList.size(); i++) {
			Object o = fieldList.get(i);
			// Fields match by map name only, other template items by name.
			String n = o instanceof Field ? ((Field) o).getMapName() : o instanceof TemplateItem ? ((TemplateItem) o).getName() : null;
			// The position counts every entry of fieldList from 1; no match gives (null, 0).
			if (n != null && n.equals(name)) return new Tuple2<TemplateItem, Integer>((TemplateItem) o, i + 1);
		}
		return new Tuple2<TemplateItem, Integer>(null, 0);
	}

	/** Adds this record's fields to inMap under the record type, keyed by map name; then the child records'. */
	public HashMap<String, HashMap> getFieldsAsMap(HashMap<String, HashMap> inMap) {
		HashMap fields = new HashMap();
		// Field groups are left out; a repeated map name keeps the last field.
		for (Object o : fieldList) if (o instanceof Field) fields.put(((Field) o).getMapName(), o);
		// A record type met twice in the tree keeps the fields of the one visited last, depth
		// first.
		if (getRecordType() != null) inMap.put(getRecordType(), fields);
		for (Object o : recordList) ((Record) o).getFieldsAsMap(inMap);
		return inMap;
	}

	@Override
	public Object clone() {
		Record r = new Record();
		// The attribute map is copied shallowly; setName then restores the name setAttribs took
		// from TYPE.
		r.setAttribs((HashMap) attribs.clone());
		r.setName(getName());
		r.fieldList = new ArrayList();
		for (Object o : fieldList) {
			// Fields and records in the field list are cloned; only cloned fields get the clone as
			// parent, and field groups are shared.
			Object c = o instanceof Field ? ((Field) o).clone() : o instanceof Record ? ((Record) o).clone() : o;
			if (c instanceof Field) ((Field) c).setParentRecord(r);
			r.fieldList.add(c);
		}
		for (Object o : recordList) {
			// Child records are cloned all the way down, each pointing at its new parent.
			Record c = (Record) ((Record) o).clone();
			c.setParentRecord(r);
			r.recordList.add(c);
		}
		// These lists are new but share their entries with the original.
		r.clauseList = new ArrayList(clauseList);
		r.queryLinkList = new ArrayList(queryLinkList);
		r.tableList = new ArrayList(tableList);
		r.editRuleList = new ArrayList<EditRule>(editRuleList);
		r.recordRules = new ArrayList<EditRule>(recordRules);
		// Shared with the original, not copied.
		r.recordMappingsForGUI = recordMappingsForGUI;
		// The clone keeps the original's parent but is not added to that parent's record list.
		r.parentRecord = parentRecord;
		r.field = field;
		r.dataType = dataType;
		r.queryType = queryType;
		r.queryValue = queryValue;
		r.length = length;
		r.index = index;
		r.isXML = isXML;
		return r;
	}

	@Override
	public String toString() {
		// the name that the client's trees show, and take back as a child's PARENT; an XML element in brackets
		return isXML ? "<" + getName() + ">" : getName();
	}
}
