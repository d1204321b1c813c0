/*
 * Holds one comparison rule and its child rules, loaded from an attribute map, and evaluates the
 * tree against three kinds of input: a text line, a Relation's data objects, or a WFSession's
 * session variables. setAttribs copies the common keys into fields, while the second-value,
 * workflow and pattern keys are read from the map on each call and written back through put. Each
 * evaluation path reads two strings and passes them to compareValues, then folds in the children's
 * results through withChildren. The Relation path also copies its session and template header to
 * every child before evaluating it.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.workflow.WFSession;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A condition of a template or workflow item (the CONDITION element). An inbound condition tells
 * a record type by a value at BEGIN..END of a line or in field FIELDNUM; an outbound or workflow
 * condition compares MAPNAME (of RECORD_TYPE) with MAPNAME2 or with VALUE. COMPARE is one of
 * EQUALS, !EQUALS, STARTS_WITH, ENDS_WITH, CONTAINS, LESS_THAN, LESS_THAN_EQUALS, GREATER_THAN,
 * GREATER_THAN_EQUALS, ISNULL, !ISNULL. Child conditions join by CHILDOPERATOR (AND / OR).
 */
public class Condition implements java.io.Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * The raw attributes, shared with whatever map was passed to setAttribs or the constructor;
	 * getters for keys with no field, such as MAPNAME2, read it live, and put writes into it.
	 */
	protected HashMap attributeMap = new HashMap();
	private ArrayList conditionList = new ArrayList();
	/**
	 * compare starts as EQUALS, so a condition with no COMPARE attribute tests equality; the other
	 * strings stay null until set.
	 */
	private String name, compare = "EQUALS", compareValue, compareField, mapName, recordType, level, parentString, substring, operator, childOperator, fieldOutlineLevel, fieldType;
	private int begin, end, fieldNum;
	private boolean compareActionIgnoreCase, compareActionNot, compareActionTrim, defaultChildOpUsed;
	/** Set on the GUI's grouping node of a condition tree. */
	public boolean isConditionGroup = false;
	private Field valueField1, valueField2;
	/**
	 * Being transient, the session is lost on serialization, and cloneInto does not copy it
	 * either, so it must be set again before compare(Relation...) can log.
	 */
	protected transient WFSession wfSession;
	protected Map<String, Object> templateHeader;

	public Condition() {
	}

	public Condition(HashMap attribs) {
		setAttribs(attribs);
	}

	/**
	 * Stored objects come back through toString, so non-string map values still compare as text.
	 */
	private String s(String key) {
		Object o = attributeMap.get(key);
		return o == null ? null : o.toString();
	}

	/**
	 * Any failure, including a null argument (the NullPointerException is caught), yields 0, which
	 * extract treats as not set.
	 */
	private static int num(Object o) {
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The given map is kept as is, not copied. COMPARE keeps its earlier value when absent,
	 * RECORD_TYPE wins over RECORDTYPE, and the three action flags are true only for the text TRUE
	 * in any case. Cached valueField1 and valueField2 are not reset here.
	 */
	public void setAttribs(HashMap attribs) {
		attributeMap = attribs == null ? new HashMap() : attribs;
		name = s("NAME");
		if (s("COMPARE") != null) compare = s("COMPARE");
		compareValue = s("VALUE");
		mapName = s("MAPNAME");
		compareField = s("FIELD_NAME");
		recordType = s("RECORD_TYPE") != null ? s("RECORD_TYPE") : s("RECORDTYPE");
		level = s("LEVEL");
		parentString = s("PARENT");
		substring = s("SUBSTRING");
		operator = s("OPERATOR");
		childOperator = s("CHILDOPERATOR");
		fieldOutlineLevel = s("FIELD_OUTLINE_LEVEL");
		fieldType = s("FIELDTYPE");
		begin = num(s("BEGIN"));
		end = num(s("END"));
		fieldNum = num(s("FIELDNUM"));
		compareActionIgnoreCase = "TRUE".equalsIgnoreCase(s("COMPARE_ACTION_IGNORECASE"));
		compareActionNot = "TRUE".equalsIgnoreCase(s("COMPARE_ACTION_NOT"));
		compareActionTrim = "TRUE".equalsIgnoreCase(s("COMPARE_ACTION_TRIM"));
	}

	public HashMap getAttributeMap() { return attributeMap; }
	public void setTemplateHeader(Map<String, Object> th) { templateHeader = th; }
	public void setWfSession(WFSession s) { wfSession = s; }

	public String getName() { return name; }
	public void setName(String v) { name = v; }
	public String getCompare() { return compare; }
	public void setCompare(String v) { compare = v; }
	public String getCompareValue() { return compareValue; }
	public void setCompareValue(String v) { compareValue = v; }
	public String getCompareField() { return compareField; }
	public void setCompareField(String v) { compareField = v; }
	public String getMapName() { return mapName; }
	public void setMapName(String v) { mapName = v; }
	public String getRecordType() { return recordType; }
	public void setRecordType(String v) { recordType = v; }
	public String getLevel() { return level; }
	public void setLevel(String v) { level = v; }
	public String getParentString() { return parentString; }
	public void setParentString(String v) { parentString = v; }
	public String getSubstring() { return substring; }
	public void setSubstring(String v) { substring = v; }
	public String getOperator() { return operator; }
	public void setOperator(String v) { operator = v; }
	public String getChildOperator() { return childOperator; }
	public void setChildOperator(String v) { childOperator = v; }
	public String getFieldOutlineLevel() { return fieldOutlineLevel; }
	public void setFieldOutlineLevel(String v) { fieldOutlineLevel = v; }
	public String getFieldType() { return fieldType; }
	public void setFieldType(String v) { fieldType = v; }
	public int getBegin() { return begin; }
	public void setBegin(Integer v) { begin = v == null ? 0 : v; }
	public int getEnd() { return end; }
	public void setEnd(Integer v) { end = v == null ? 0 : v; }
	public int getFieldNum() { return fieldNum; }
	public void setFieldNum(Integer v) { fieldNum = v == null ? 0 : v; }
	public boolean getCompareActionIgnoreCase() { return compareActionIgnoreCase; }
	public void setCompareActionIgnoreCase(boolean v) { compareActionIgnoreCase = v; }
	public boolean getCompareActionNot() { return compareActionNot; }
	public void setCompareActionNot(boolean v) { compareActionNot = v; }
	public boolean getCompareActionTrim() { return compareActionTrim; }
	public void setCompareActionTrim(boolean v) { compareActionTrim = v; }
	@SuppressWarnings("unchecked")
	public ArrayList<Condition> getConditionList() { return conditionList; }
	public void setConditionList(ArrayList v) { conditionList = v == null ? new ArrayList() : v; }
	/**
	 * Also true when no CHILDOPERATOR is set but children exist, since withChildren then falls
	 * back to AND.
	 */
	public boolean isDefaultChildOpUsed() { return defaultChildOpUsed || (childOperator == null && !conditionList.isEmpty()); }

	private void put(String key, Object v) {
		// A null removes the key, so the matching getter returns null again; a Boolean is stored
		// as TRUE or FALSE, matching the equalsIgnoreCase checks in the is... getters.
		if (v == null) attributeMap.remove(key); else attributeMap.put(key, v instanceof Boolean ? v.toString().toUpperCase() : v.toString());
	}

	/** The data the first value is read from (MAPNAME of RECORD_TYPE), as a template item. */
	public Field getValueField1() {
		// Built once, on the first call, from the current fields; later changes to mapName,
		// recordType, parentString or the repetition index do not reach the cached Field.
		if (valueField1 == null) valueField1 = valueField(mapName, recordType, parentString, getMapRepetitionIndex());
		return valueField1;
	}

	/** The data the second value is read from (MAPNAME2 of RECORD_TYPE2). */
	public Field getValueField2() {
		// Cached the same way as the first value field, from the map keys as they stand at the
		// first call.
		if (valueField2 == null) valueField2 = valueField(getMapName2(), getRecordType2(), getParentString2(), getMapRepetitionIndex2());
		return valueField2;
	}

	private static Field valueField(String map, String rec, String parent, String index) {
		Field f = new Field();
		f.setMapName(map);
		f.setRecordType(rec);
		f.setParent(parent);
		f.setMapRepetitionIndex(index);
		return f;
	}

	public void setMapName2(String v) { put("MAPNAME2", v); }
	public void setRecordType2(String v) { put("RECORD_TYPE2", v); }
	public void setParentString2(String v) { put("PARENT2", v); }
	public void setMapRepetitionIndex(String v) { put("MAP_REPETITION_INDEX", v); }
	public void setMapRepetitionIndex2(String v) { put("MAP_REPETITION_INDEX_2", v); }
	public void setMappedFromXMLAttribute(boolean v) { put("MAPPED_FROM_XML_ATTRIBUTE", v); }
	public void setMappedFromXMLAttribute2(boolean v) { put("MAPPED_FROM_XML_ATTRIBUTE2", v); }
	public void setVariableCollectionAction1(String v) { put("ACTION1", v); }
	public void setVariableCollectionIndex1(String v) { put("INDEX1", v); }
	public void setWfItemId1(String v) { put("WF_ITEM_ID_1", v); }
	public void setWfItemId2(String v) { put("WF_ITEM_ID_2", v); }
	public void setWfItemLocation1(String v) { put("WF_ITEM_LOCATION_1", v); }
	public void setWfItemLocation2(String v) { put("WF_ITEM_LOCATION_2", v); }
	public String getMapName2() { return s("MAPNAME2"); }
	public String getRecordType2() { return s("RECORD_TYPE2"); }
	public String getParentString2() { return s("PARENT2"); }
	public String getMapRepetitionIndex() { return s("MAP_REPETITION_INDEX"); }
	public String getMapRepetitionIndex2() { return s("MAP_REPETITION_INDEX_2"); }
	public boolean isMapping2Hex() { return "TRUE".equalsIgnoreCase(s("MAP2_HEX")); }
	public boolean isMappedFromXMLAttribute() { return "TRUE".equalsIgnoreCase(s("MAPPED_FROM_XML_ATTRIBUTE")); }
	public boolean isMappedFromXMLAttribute2() { return "TRUE".equalsIgnoreCase(s("MAPPED_FROM_XML_ATTRIBUTE2")); }
	public String getWfItemName1() { return s("WF_ITEM_1"); }
	public String getWfItemName2() { return s("WF_ITEM_2"); }
	public String getWfItemId1() { return s("WF_ITEM_ID_1"); }
	public String getWfItemId2() { return s("WF_ITEM_ID_2"); }
	public String getWfItemLocation1() { return s("WF_ITEM_LOCATION_1"); }
	public String getWfItemLocation2() { return s("WF_ITEM_LOCATION_2"); }
	public String getVariableCollectionAction1() { return s("ACTION1"); }
	public String getVariableCollectionIndex1() { return s("INDEX1"); }
	public String getInboundDatePattern() { return s("INBOUND_PATTERN"); }
	public String getInboundDatePattern2() { return s("INBOUND_PATTERN_2"); }
	public String getPattern() { return s("PATTERN"); }
	public String getBitMap() { return s("BIT_MAP"); }
	public String getOutboundName1() { return s("OUTBOUND_1"); }
	public String getOutboundName2() { return s("OUTBOUND_2"); }
	public String getCalledWorkFlowOne() { return s("CALL_WORKFLOW_NAME_ONE"); }
	public String getCalledWorkFlowTwo() { return s("CALL_WORKFLOW_NAME_TWO"); }
	public String getCalledWorkFlowGroupOne() { return s("CALL_WORKFLOW_GROUP_ONE"); }
	public String getCalledWorkFlowGroupTwo() { return s("CALL_WORKFLOW_GROUP_TWO"); }
	public String getCalledWorkFlowAccountNameOne() { return s("CALL_WORKFLOW_ACCOUNT_ONE"); }
	public String getCalledWorkFlowAccountNameTwo() { return s("CALL_WORKFLOW_ACCOUNT_TWO"); }

	/**
	 * Applies COMPARE, with the trim / ignore case / not actions, to a value and the compare value.
	 * Numbers compare numerically when both sides are numbers.
	 */
	public boolean compareValues(String value, String other) {
		// Trimming runs before upper-casing, and both apply to both sides before any test,
		// including ISNULL, so with trim on a value of spaces counts as null.
		if (compareActionTrim) {
			value = value == null ? null : value.trim();
			other = other == null ? null : other.trim();
		}
		if (compareActionIgnoreCase) {
			value = value == null ? null : value.toUpperCase();
			other = other == null ? null : other.toUpperCase();
		}
		// A leading ! sets negate and is stripped, so !CONTAINS runs the CONTAINS test and is
		// flipped at the end.
		String op = compare == null ? "EQUALS" : compare;
		boolean negate = op.startsWith("!");
		if (negate) op = op.substring(1);
		boolean result;
		// ISNULL looks only at value and ignores other. For every other operator a null side makes
		// the result false, except EQUALS, where two nulls are equal; the negation still applies,
		// so !STARTS_WITH with a null value is true.
		if ("ISNULL".equals(op)) result = value == null || value.length() == 0;
		else if (value == null || other == null) result = "EQUALS".equals(op) && value == other;
		else if ("STARTS_WITH".equals(op)) result = value.startsWith(other);
		else if ("ENDS_WITH".equals(op)) result = value.endsWith(other);
		else if ("CONTAINS".equals(op)) result = value.contains(other);
		else {
			int c;
			try {
				// Both sides are tried as BigDecimal first, so "10" GREATER_THAN "9" is true
				// although "10" sorts before "9" as text, and "1.0" EQUALS "1" because compareTo
				// ignores scale. EQUALS and any unknown operator land here and test c == 0.
				c = new BigDecimal(value.trim()).compareTo(new BigDecimal(other.trim()));
			} catch (NumberFormatException e) {
				// If either side is not a number, falls back to lexicographic String.compareTo on
				// the values as they stand, since the trim inside the parse does not carry over.
				c = value.compareTo(other);
			}
			result = "LESS_THAN".equals(op) ? c < 0 : "LESS_THAN_EQUALS".equals(op) ? c <= 0 : "GREATER_THAN".equals(op) ? c > 0
					: "GREATER_THAN_EQUALS".equals(op) ? c >= 0 : c == 0;
		}
		// A three-way exclusive or: a ! in COMPARE and the NOT action each flip the result, so
		// both together cancel; for example, !EQUALS with NOT on and equal values gives true.
		return negate != (compareActionNot != result);
	}

	/** Joins this condition's own result with its children's by the child operator (AND unless OR). */
	protected boolean withChildren(boolean own, java.util.function.Predicate<Condition> child) {
		// Any value other than OR, including null, means AND.
		boolean or = "OR".equalsIgnoreCase(childOperator);
		boolean result = own;
		// Every child is evaluated, with no short-circuit, even once the result is fixed; in the
		// Relation path each child therefore appends its own entry to the temp message before the
		// parent does.
		for (Object o : conditionList) {
			boolean r = child.test((Condition) o);
			result = or ? result || r : result && r;
		}
		return result;
	}

	/**
	 * Inbound: the value this condition reads from a line (BEGIN..END, 1-based and inclusive) or,
	 * when a delimiter is given and FIELDNUM is set, from that field of the line.
	 */
	public String extract(String line, String delimiter) {
		if (line == null) return null;
		// Field mode needs both a positive FIELDNUM and a non-empty delimiter; otherwise position
		// mode is used.
		if (fieldNum > 0 && delimiter != null && delimiter.length() > 0) {
			// Quoting makes the delimiter literal, so | is not a regex alternation, and limit -1
			// keeps trailing empty fields: "a|b|" gives three parts, so FIELDNUM 3 yields "" while
			// FIELDNUM 4 yields null.
			String[] parts = line.split(java.util.regex.Pattern.quote(delimiter), -1);
			return fieldNum <= parts.length ? parts[fieldNum - 1] : null;
		}
		// BEGIN of 0 or below counts as 1, END of 0 or below means line end, and an END past the
		// line is clipped. For "ABCDEFG" with BEGIN 3 and END 5, b=2 and e=5, giving "CDE".
		int b = Math.max(begin, 1) - 1;
		int e = end <= 0 ? line.length() : Math.min(end, line.length());
		// A start at or past the end yields "" rather than an exception.
		return b >= e ? "" : line.substring(b, e);
	}

	/** Inbound: whether the line is a record of this condition's record type. */
	public boolean matches(String line, String delimiter) {
		// Every condition in the tree reads the same line, each with its own BEGIN/END or
		// FIELDNUM.
		return matches(c -> c.extract(line, delimiter));
	}

	/** Compares the value each condition of the tree reads (valueOf) with its compare value. */
	public boolean matches(java.util.function.Function<Condition, String> valueOf) {
		// Each node compares its own extracted value with its own VALUE, then recurses with the
		// same function.
		return withChildren(compareValues(valueOf.apply(this), compareValue), c -> c.matches(valueOf));
	}

	/** Outbound: MAPNAME of RECORD_TYPE in the inbound relation against MAPNAME2 or VALUE. */
	public boolean compare(Relation relation, String encoding, int relationCount) {
		// v1 is null when the relation yields no object, and compareValues then applies its null
		// rules.
		String v1 = str(relation.getDataObjectEager(recordType, mapName, false, true, null));
		// A non-empty MAPNAME2 takes precedence over VALUE; an empty or absent MAPNAME2 falls back
		// to VALUE.
		String v2 = getMapName2() != null && getMapName2().length() > 0 ? str(relation.getDataObjectEager(getRecordType2(), getMapName2(), false, true, null)) : compareValue;
		// With no MAPNAME the node's own result is true, so under AND only the children decide,
		// and under OR the result is always true.
		boolean result = withChildren(mapName == null ? true : compareValues(v1, v2), c -> {
			c.setWfSession(wfSession);
			c.setTemplateHeader(templateHeader);
			return c.compare(relation, encoding, relationCount);
		});
		// Logging happens only when a session with a temp message is set; the label is NAME, else
		// MAPNAME, or the text null when both are absent.
		if (wfSession != null && wfSession.getTempMessage() != null)
			wfSession.getTempMessage().append(name != null ? name : String.valueOf(mapName)).append(result ? " = TRUE " : " = FALSE ");
		return result;
	}

	/** Workflow item: session variable MAPNAME (of WF_ITEM_ID_1) against MAPNAME2 (of WF_ITEM_ID_2) or VALUE. */
	public boolean compare(WFSession session, String wfItemId) {
		// WF_ITEM_ID_1 overrides the item id argument when present; v1 stays null without MAPNAME.
		String v1 = mapName == null ? null : str(session.getSessionVar(getWfItemId1() != null ? getWfItemId1() : wfItemId, mapName));
		String v2 = getMapName2() != null && getMapName2().length() > 0 ? str(session.getSessionVar(getWfItemId2() != null ? getWfItemId2() : wfItemId, getMapName2())) : compareValue;
		// Children get the same session and id as arguments, so their own wfSession field plays no
		// part here.
		return withChildren(mapName == null ? true : compareValues(v1, v2), c -> c.compare(session, wfItemId));
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	/** Copies this condition's state into c (used by the subclasses' clone). */
	protected void cloneInto(Condition c) {
		// The map is copied shallowly and loaded through setAttribs, then the fields are
		// overwritten from this object so that values changed by setters since loading survive;
		// defaultChildOpUsed, wfSession and the cached value fields are not carried over.
		c.setAttribs((HashMap) attributeMap.clone());
		c.name = name; c.compare = compare; c.compareValue = compareValue; c.compareField = compareField; c.mapName = mapName;
		c.recordType = recordType; c.level = level; c.parentString = parentString; c.substring = substring; c.operator = operator;
		c.childOperator = childOperator; c.fieldOutlineLevel = fieldOutlineLevel; c.fieldType = fieldType;
		c.begin = begin; c.end = end; c.fieldNum = fieldNum;
		c.compareActionIgnoreCase = compareActionIgnoreCase; c.compareActionNot = compareActionNot; c.compareActionTrim = compareActionTrim;
		c.templateHeader = templateHeader;
		c.conditionList = new ArrayList();
		// Children are copied through their own clone, so an overriding clone in a child's class
		// is the one used.
		for (Object o : conditionList) c.conditionList.add(((Condition) o).clone());
	}

	@Override
	public Object clone() {
		// Always creates a plain Condition, so a subclass needs its own clone to keep its type in
		// the copy.
		Condition c = new Condition();
		cloneInto(c);
		return c;
	}

	@Override
	public String toString() {
		// Without a NAME, prints for example DETAIL.AMOUNT GREATER_THAN 100; any null part prints
		// as null.
		return name != null ? name : recordType + "." + mapName + " " + compare + " " + compareValue;
	}
}
