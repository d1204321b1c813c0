package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One parsed record instance of the inbound data. The relation map holds the field values by map
 * name (a String, or a list for repeating fields) and the child records by record type (a list
 * of Relations). Streaming parsers fill a relation while readers iterate it; they mark the child
 * types that are complete, and the whole relation once parsing ends.
 */
public class Relation implements IRelation, java.io.Serializable, Comparable<Relation> {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> relationMap;
	private String type;
	private String parentType;
	private Relation parentRelation;
	private Record parsedRelationRecord;
	private int recordNumber;
	/**
	 * Starts true, so a relation built outside a streaming parser counts as complete and
	 * getChildByTypePatiently never waits on it. A streaming parser must set it false before
	 * readers see the relation.
	 */
	private boolean fullyLoaded = true;
	/**
	 * Synchronized because the parser thread adds types while reader threads query them.
	 */
	private final Set<String> fullyLoadedChildren = Collections.synchronizedSet(new HashSet<String>());
	private boolean alreadySentToQueue;
	private boolean validationProcessed;
	private boolean fromRepeatingField;
	private String delimiterSetID;
	private boolean hasSubQry;
	private Object savedSubQuery;
	private DatabaseDataHandler databaseDataHandler;

	public Relation() {
		this(new java.util.LinkedHashMap<String, Object>());
	}

	public Relation(Map map) {
		// Single calls are synchronized by the wrapper, but get-then-put steps must also lock on
		// relationMap itself, as addRelation and addErrorType do.
		relationMap = Collections.synchronizedMap(map);
	}

	public Map getRelationMap() { return relationMap; }
	public Object get(String key) { return relationMap.get(key); }
	public Object getData(String key) { return relationMap.get(key); }
	public void put(String key, Object value) { relationMap.put(key, value); }
	public boolean isEmpty() { return relationMap.isEmpty(); }

	public List<String> getKeys() {
		synchronized (relationMap) {
			// Copied under the lock, so the caller can iterate while a parser keeps adding keys.
			return new ArrayList<String>(relationMap.keySet());
		}
	}

	/** Appends child to the list kept under its type. */
	public void addRelation(Relation child) {
		synchronized (relationMap) {
			// A value under the type key that is not a list, such as a field value or a single
			// Relation, is replaced by a new list and lost.
			Object o = relationMap.get(child.getType());
			if (!(o instanceof List)) {
				o = new ArrayList();
				relationMap.put(child.getType(), o);
			}
			((List) o).add(child);
		}
		// Done outside the lock. A parent that is already set is kept.
		if (child.getParentRelation() == null) child.setParentRelation(this);
	}

	public boolean hasChildType(String type) {
		Object o = relationMap.get(type);
		// Only the first element is checked. An empty list counts as no child.
		return o instanceof Relation || (o instanceof List && !((List) o).isEmpty() && ((List) o).get(0) instanceof Relation);
	}

	/** The first child of the type; waits while that child type is still loading. */
	public Relation getChildByTypePatiently(String type) {
		while (!hasChildType(type) && !isChildFullyLoaded(type)) com.norsalor.util.GeneralUtil.sleep(2);
		// The loop above polls until a child of the type appears or the type is marked complete.
		// If neither ever happens it never ends. After it, the result can still be null.
		Object o = relationMap.get(type);
		return o instanceof Relation ? (Relation) o : hasChildType(type) ? (Relation) ((List) o).get(0) : null;
	}

	/** Children of the given types, in the order of the types. */
	public Iterator<Relation> childrenIterator(List<String> types) {
		List<Relation> l = new ArrayList<Relation>();
		for (String t : types) {
			Object o = relationMap.get(t);
			if (o instanceof Relation) l.add((Relation) o);
			else if (o instanceof List) for (Object c : (List) o) if (c instanceof Relation) l.add((Relation) c);
		}
		return l.iterator();
	}

	/** Types from the top relation down to this one, joined with '/'. */
	public String getFullLineage() {
		// The top is the relation with no parent or with an untyped parent. Example: PO under
		// HEADER under an untyped root gives "HEADER/PO". A null type appears as "null".
		return parentRelation == null || parentRelation.getType() == null ? String.valueOf(type) : parentRelation.getFullLineage() + "/" + type;
	}

	/** The relation of the given type: this one or the nearest above it; for "NONE" the top relation. */
	public Relation getParentRelation(String type) {
		Relation top = this;
		for (Relation r = this; r != null; r = r.getParentRelation()) {
			// The search includes this relation itself. A null type never matches.
			if (type != null && type.equals(r.getType())) return r;
			top = r;
		}
		// Any other type not found above gives null.
		return "NONE".equals(type) ? top : null;
	}

	/**
	 * The value of a field of the record type given, read from this relation, the relations above it,
	 * or (depth first) below it. A list is returned as its first element unless asList is set.
	 */
	public Object getDataObjectEager(String recType, String fieldName, boolean asList, boolean searchChildren, Object defaultValue) {
		Relation r = recType == null ? this : getParentRelation(recType);
		// Children are searched only when no relation of the type exists at or above this one.
		if (r == null && searchChildren) r = findChild(recType);
		Object o = r == null ? null : r.get(fieldName);
		// An empty list yields the default value.
		if (o instanceof List && !asList) o = ((List) o).isEmpty() ? null : ((List) o).get(0);
		return o == null ? defaultValue : o;
	}

	private Relation findChild(String recType) {
		// Walks a copy of the values, so parsers can keep adding meanwhile.
		for (Object o : new ArrayList<Object>(relationMap.values())) {
			if (o instanceof List) for (Object c : (List) o) {
				// A list whose first element is not a Relation is a repeating field list, so the
				// rest of it is skipped.
				if (!(c instanceof Relation)) break;
				Relation r = (Relation) c;
				if (recType.equals(r.getType())) return r;
				r = r.findChild(recType);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** Records a validation error against this relation (the error relation of a validator). */
	public void addErrorField(String errType, String recordType, String mapName, String value) {
		Relation err = new Relation();
		err.setType("ERROR_FIELD");
		err.put("ERROR_TYPE", errType);
		err.put("RECORD_TYPE", recordType);
		err.put("MAPNAME", mapName);
		err.put("VALUE", value);
		addRelation(err);
		addErrorType(errType);
	}

	/** Counts errors by type under ERROR_TYPE_<type>. */
	public void addErrorType(String errType) {
		synchronized (relationMap) {
			Object o = relationMap.get("ERROR_TYPE_" + errType);
			// Counts are stored as strings, like field values. Example: "2" becomes "3". A
			// non-numeric value throws NumberFormatException.
			relationMap.put("ERROR_TYPE_" + errType, String.valueOf(o == null ? 1 : Integer.parseInt(o.toString()) + 1));
		}
	}

	public String getType() { return type; }
	public void setType(String t) { type = t; }
	/**
	 * An explicitly set parent type wins over the parent relation's type.
	 */
	public String getParentType() { return parentType != null ? parentType : parentRelation == null ? null : parentRelation.getType(); }
	public void setParentType(String t) { parentType = t; }
	public Relation getParentRelation() { return parentRelation; }
	public void setParentRelation(Relation r) { parentRelation = r; }
	public Record getParsedRelationRecord() { return parsedRelationRecord; }
	public void setParsedRelationRecord(Record r) { parsedRelationRecord = r; }
	public int getRecordNumber() { return recordNumber; }
	public void setRecordNumber(int n) { recordNumber = n; }
	/**
	 * Returns the record number, not a count of children.
	 */
	public int getRecordCount() { return recordNumber; }
	public boolean isFullyLoaded() { return fullyLoaded; }
	public void setFullyLoaded(boolean b) { fullyLoaded = b; }
	/** Marks this relation and all relations below it loaded (or not). */
	public void setFullyLoadedRecursive(boolean b) {
		fullyLoaded = b;
		// Copies are walked so concurrent additions do not break iteration. Only children held in
		// lists are reached.
		for (Object o : new ArrayList<Object>(relationMap.values()))
			if (o instanceof List) for (Object c : new ArrayList<Object>((List) o)) if (c instanceof Relation) ((Relation) c).setFullyLoadedRecursive(b);
	}
	public void addFullyLoadedChildrenType(String t) { fullyLoadedChildren.add(t); }
	/** A child type is complete once marked so, or once the whole relation is. */
	public boolean isChildFullyLoaded(String t) { return fullyLoaded || fullyLoadedChildren.contains(t); }
	public boolean isAlreadySentToQueue() { return alreadySentToQueue; }
	public void setAlreadySentToQueue(boolean b) { alreadySentToQueue = b; }
	public boolean isValidationProcessed() { return validationProcessed; }
	public void setValidationProcessed(boolean b) { validationProcessed = b; }
	public boolean isFromRepeatingField() { return fromRepeatingField; }
	public void setFromRepeatingField(boolean b) { fromRepeatingField = b; }
	public String getDelimiterSetID() { return delimiterSetID; }
	public void setDelimiterSetID(String s) { delimiterSetID = s; }
	public boolean isHasSubQry() { return hasSubQry; }
	public void setHasSubQry(boolean b) { hasSubQry = b; }
	public Object getSavedSubQuery() { return savedSubQuery; }
	public void setSavedSubQuery(Object o) { savedSubQuery = o; }
	public DatabaseDataHandler getDatabaseDataHandler() { return databaseDataHandler; }
	public void setDatabaseDataHandler(DatabaseDataHandler h) { databaseDataHandler = h; }

	/** A parsed relation is read once by the loop that is handed it. */
	public boolean getNext(OutboundLoopProcessor olProcessor) throws BridgeGateException {
		return false;
	}

	public boolean loopAtLeastOnce() {
		return false;
	}

	public void close() throws BridgeGateException {
	}

	/** By record number, so error relations sort in input order. */
	public int compareTo(Relation o) {
		// Equal record numbers compare as 0 even for different relations.
		return Integer.compare(recordNumber, o.recordNumber);
	}

	@Override
	public String toString() {
		return type + relationMap;
	}
}
