/*
 * Keeps one outbound loop's settings in an attribute map, which typed getters and setters read and
 * write as strings, along with its ordered items, rule lists, XML attributes and hidden field.
 * Getters go through s, which returns the string or null, and b, which is true only for TRUE in
 * any case. Setters go through p, which removes the key on null and stores booleans upper-cased.
 * setAttribs copies DESCRIPTION, LOOP_RESET and TYPE into fields only when it is called;
 * setAttribMap replaces the map without refreshing them.
 */
package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One loop (record) of an outbound template: the LOOP element with its attributes (TYPE, PARENT,
 * LOOP_SOURCE_NAME, LOOP SINGLE/MULTI, ...) and its children: fields, nested loops, conditional
 * fields, variables and comments, in template order.
 */
public class Loop extends TemplateItem implements java.io.Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** What the aggregator does with a loop instance that produced no data. */
	public enum EmptyLoopAction { EMPTY, REMOVE, REPLACE_WITH_NULL }

	/**
	 * Holds the caller's map object itself, so edits through either side show in both.
	 */
	protected HashMap attribMap = new HashMap();
	/**
	 * Holds items of mixed kinds; getSessionVarNames looks at Field and Loop entries and passes
	 * over the rest.
	 */
	protected ArrayList fieldList = new ArrayList();
	protected ArrayList<EditRule> recordRuleList = new ArrayList<EditRule>();
	protected ArrayList<EditRule> editRuleList = new ArrayList<EditRule>();
	protected ArrayList xmlAttributeList = new ArrayList();
	protected String description;
	private Field field;
	private boolean nullLoop;
	/**
	 * These public flags live outside attribMap and are carried over only by clone.
	 */
	public boolean hasMapping = false;
	public boolean isXML = false;
	public boolean isHeader = false;
	public boolean isTrailer = false;
	public boolean isResetLoop = false;

	public Loop() {
	}

	public Loop(HashMap hm) {
		setAttribs(hm);
	}

	private String s(String key) {
		Object o = attribMap.get(key);
		return o == null ? null : o.toString();
	}

	private boolean b(String key) {
		// Values such as "1" or "yes" read as false.
		return "TRUE".equalsIgnoreCase(s(key));
	}

	private void p(String key, Object val) {
		// Boolean true becomes "TRUE", any other object its toString, and null removes the key so
		// that s then returns null.
		if (val == null) attribMap.remove(key); else attribMap.put(key, val instanceof Boolean ? val.toString().toUpperCase() : val.toString());
	}

	public void setAttribs(HashMap hm) {
		// A null argument gives a fresh empty map.
		attribMap = hm == null ? new HashMap() : hm;
		description = s("DESCRIPTION");
		isResetLoop = b("LOOP_RESET");
		// The name changes only when TYPE is present; otherwise the previous name stays.
		if (s("TYPE") != null) setName(s("TYPE"));
	}

	public HashMap getAttribMap() { return attribMap; }
	public void setAttribMap(HashMap hm) { attribMap = hm; }

	public String getType() { return s("TYPE"); }
	/**
	 * setType(null) removes TYPE but keeps the current name.
	 */
	public void setType(String v) { p("TYPE", v); if (v != null) setName(v); }
	public String getParentString() { return s("PARENT"); }
	public void setParentString(String v) { p("PARENT", v); }
	public String getElementName() { return s("ELEMENT_NAME"); }
	public void setElementName(String v) { p("ELEMENT_NAME", v); }
	public String getFileType() { return s("FILE_TYPE"); }
	public void setFileType(String v) { p("FILE_TYPE", v); }
	public String getDescription() { return description; }
	public void setDescription(String v) { description = v; p("DESCRIPTION", v); }
	public String getStatement() { return s("STATEMENT"); }
	public boolean getOnStatementErrorInsertUpdate() { return b("ON_STATEMENT_ERROR_FLIP"); }
	public boolean getCheckFieldChange() { return b("UNIQUE"); }
	public String getLoopSourceName() { return s("LOOP_SOURCE_NAME"); }
	public String getLoopSourceRepetitionIndex() { return s("LOOP_SOURCE_REPETITION_INDEX"); }
	public boolean getLoopSourceMappedFromInboundXMLAttribute() { return b("MAPPED_FROM_XML_ATTRIBUTE"); }
	public String getWfItemId() { return s("WF_ITEM_ID"); }
	public String getWfItemLocation() { return s("WF_ITEM_LOCATION"); }
	public String getTableName() { return s("TABLE_NAME"); }
	public String getDatabaseSchema() { return s("SCHEMA_NAME"); }
	/**
	 * Only the exact text SINGLE counts; an absent or other value means the loop repeats.
	 */
	public boolean isSingle() { return "SINGLE".equals(s("LOOP")); }
	public void setIsSingle(boolean v) { p("LOOP", v ? "SINGLE" : "MULTI"); }
	/**
	 * "true" or "single" in any case gives SINGLE; any other text, null included, gives MULTI.
	 */
	public void setIsSingle(String v) { setIsSingle("TRUE".equalsIgnoreCase(v) || "SINGLE".equalsIgnoreCase(v)); }
	/**
	 * On unless the value is FALSE in any case, so an absent attribute reads as true.
	 */
	public boolean getUseAutoRecordDelimiter() { return !"FALSE".equalsIgnoreCase(s("AUTO_DELIMIT")); }
	public void setUseAutoRecordDelimiter(boolean v) { p("AUTO_DELIMIT", v); }
	public boolean isCountLoops() { return b("LOOP_COUNT"); }
	public boolean isProcessLast() { return b("PROCESS_LAST"); }
	public boolean isGlobalCountSegments() { return b("GLOBAL_SEGMENT_COUNT"); }
	public boolean isCountSegments() { return b("SEGMENT_COUNT"); }
	public boolean isXMLRecord() { return b("XML_RECORD"); }
	public String getSegmentId() { return s("SEGMENT_ID"); }
	public String getPositionNumber() { return s("POSITION_NUMBER"); }
	public String getLoopId() { return s("LOOP_ID"); }
	public String getSequence() { return s("SEQUENCE"); }
	public String getArea() { return s("EDI_AREA"); }
	public boolean isSuppressArray() { return b("SUPPRESS_ARRAY"); }
	public boolean isSuppressArrayNameAndBraces() { return b("SUPPRESS_ARRAY_NAME"); }
	public boolean isSuppressBraces() { return b("SUPPRESS_BRACES"); }
	public boolean isSuppressArrayNameOnly() { return b("SUPPRESS_ARRAY_NAME_ONLY"); }
	public String getErrorTypesAsString() { return s("ERROR_TYPE"); }
	/** RELATION (from the inbound data) unless the template names another source. */
	public String getSourceType() { return s("SOURCE_TYPE") == null ? "RELATION" : s("SOURCE_TYPE"); }
	public void setSourceType(String v) { p("SOURCE_TYPE", v); }
	public String getSourceTypeParent() { return s("SOURCE_PARENT"); }

	public EmptyLoopAction getEmptyLoopAction() {
		try {
			// valueOf is case-sensitive, so an unknown or lower-case value such as "remove" throws
			// and falls back to EMPTY.
			return s("EMPTY_ACTION") == null ? EmptyLoopAction.EMPTY : EmptyLoopAction.valueOf(s("EMPTY_ACTION"));
		} catch (IllegalArgumentException e) {
			return EmptyLoopAction.EMPTY;
		}
	}

	public boolean isNullLoop() { return nullLoop; }
	public void setNullLoop(boolean v) { nullLoop = v; }
	public Field getField() { return field; }
	public void setField(Field f) { field = f; }
	public ArrayList getFieldList() { return fieldList; }
	public void setFieldList(ArrayList v) { fieldList = v; }
	public ArrayList getXMLAttributeList() { return xmlAttributeList; }
	public ArrayList<EditRule> getEditRuleList() { return editRuleList; }
	public ArrayList<EditRule> getRecordRules() { return recordRuleList; }
	/**
	 * The first record rule added, or null when there is none.
	 */
	public EditRule getRecordRule() { return recordRuleList.isEmpty() ? null : recordRuleList.get(0); }

	/** Field rules (TYPE FIELD_RULE) go to the edit rule list, all others are record rules. */
	public void addRule(EditRule rule) {
		// The comparison is case-sensitive, so a rule type of "field_rule" becomes a record rule.
		if ("FIELD_RULE".equals(rule.getRuleType())) editRuleList.add(rule); else recordRuleList.add(rule);
	}

	/** The loop's hidden FIELD element is saved when it carries a record type or element name. */
	public boolean saveHiddenField() {
		// Any non-null record type counts, even an empty one, but an element name must be
		// non-empty.
		return field != null && (field.getRecordType() != null || (field.getElementName() != null && field.getElementName().length() > 0));
	}

	/** Names of the session variables this loop and the loops inside it read (fields of FIELDTYPE SESSION). */
	public ArrayList getSessionVarNames() {
		ArrayList names = new ArrayList();
		for (Object o : fieldList) {
			// The walk is depth-first in list order; duplicates and null map names are kept.
			if (o instanceof Field && "SESSION".equalsIgnoreCase(((Field) o).getFieldType())) names.add(((Field) o).getMapName());
			else if (o instanceof Loop) names.addAll(((Loop) o).getSessionVarNames());
		}
		return names;
	}

	@Override
	public Object clone() {
		// The constructor's setAttribs resets description and name, which the lines below then
		// restore. The map and lists are new containers, but their entries and the hidden field
		// are the same objects.
		Loop l = new Loop((HashMap) attribMap.clone());
		l.setName(getName());
		l.fieldList = new ArrayList(fieldList);
		l.recordRuleList = new ArrayList<EditRule>(recordRuleList);
		l.editRuleList = new ArrayList<EditRule>(editRuleList);
		l.xmlAttributeList = new ArrayList(xmlAttributeList);
		l.description = description;
		l.field = field;
		l.nullLoop = nullLoop;
		l.hasMapping = hasMapping;
		l.isXML = isXML;
		l.isHeader = isHeader;
		l.isTrailer = isTrailer;
		l.isResetLoop = isResetLoop;
		return l;
	}

	/** The loop's type, with its parent string in front when withParent is set. */
	public String toString(boolean withParent) {
		// With parent HDR and type DTL this gives "HDR/DTL"; otherwise just the type, or "null"
		// when TYPE is absent.
		return withParent && getParentString() != null ? getParentString() + "/" + getType() : String.valueOf(getType());
	}

	@Override
	public String toString() {
		// An empty description falls back to the type, which reads "null" when absent.
		return description != null && description.length() > 0 ? description : String.valueOf(getType());
	}
}
