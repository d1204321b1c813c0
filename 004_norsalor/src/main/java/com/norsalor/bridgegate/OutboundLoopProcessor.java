package com.norsalor.bridgegate;

import com.norsalor.bridgegate.aggregator.OutDataAggregator;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.validator.IValidator;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Writes the inbound relations through the loops of an outbound template. A loop runs once for
 * each inbound relation of its LOOP_SOURCE_NAME type below the current relation (once, on the
 * current relation, when it has no source; for the first only when it is SINGLE). Its fields
 * take their values from the inbound field MAPNAME of RECORD_TYPE (the current relation or the
 * nearest one of that type), a CONSTANT's VALUE, SYSTEM_DATA, SESSION variables or template
 * VARIABLEs; inbound values go through the template's substitutions. The fields of a loop
 * instance form one record: they are joined by the header's DELIMITER (when the data type takes
 * delimiters) and the record is ended by the LINEDELIMITER. For XML a loop with an ELEMENT_NAME
 * is an element, its attribute fields its attributes and its other fields child elements. A
 * field's value follows the text its data type puts before it (a servlet parameter's name); the
 * aggregator is told where each nested loop, loop instance and field starts and ends (the JSON
 * aggregator writes its structure from these). An outbound that validates its data has each loop
 * instance and field output checked by its validator.
 */
public class OutboundLoopProcessor {

	private WFSession wfSession;
	private String wfItemId;
	private Relation relation;
	private Map templateHeader = new HashMap();
	private OutDataAggregator aggregator;
	private DataFormatter dataFormatter;
	private IDataType dataType;
	private IValidator validator;
	private final HashMap<String, Variable> variables = new HashMap<String, Variable>();
	private final HashMap<String, Object> tradingPartnerInfo = new HashMap<String, Object>();
	private String inboundEncoding;
	private int relationCount;
	/** Instances written of the header, body and trailer loops, for the validator's messages. */
	private final int[] sectionCounts = new int[3];
	/**
	 * Set only by top-level loops, so a nested loop reports the section of the top-level loop it
	 * runs in.
	 */
	private int section = 1;

	public void setWfSession(WFSession s) { wfSession = s; }
	public WFSession getWfSession() { return wfSession; }
	public void setWfItemId(String id) { wfItemId = id; }
	public String getWfItemId() { return wfItemId; }
	public void setRelation(Relation r) { relation = r; }
	public Relation getRelation() { return relation; }
	public void setTemplateHeader(Map th) { templateHeader = th == null ? new HashMap() : th; }
	public Map getTemplateHeader() { return templateHeader; }
	public void setAggregator(OutDataAggregator a) { aggregator = a; }
	public void setValidator(IValidator v) { validator = v; }
	public void setInboundEncoding(String s) { inboundEncoding = s; }
	public IDataType getDataType() { return dataType; }
	public DataFormatter getDataFormatter() { return dataFormatter; }
	/** The template variables by name, as the loops have set them so far. */
	public HashMap<String, Variable> getMasterVariableMap() { return variables; }

	/** Dynamic output file names are on when the template header's DYNAMIC_FILE_NAME is TRUE. */
	public boolean isAllowDynamicFileNames() {
		return "TRUE".equalsIgnoreCase(String.valueOf(templateHeader.get("DYNAMIC_FILE_NAME")));
	}

	/** Sets up the formatter and data type for the template's FILETYPE. */
	public void init() {
		StatusContainer sc = wfSession == null ? null : wfSession.getStatusContainer(wfItemId);
		dataFormatter = new DataFormatter(null, templateHeader, sc, wfSession);
		dataType = DataType.getDataType((String) templateHeader.get("FILETYPE"));
	}

	/** The trading partner entries of the template header (TRADING_PARTNER), by their NAME. */
	public void initTradingPartnerInfo() {
		tradingPartnerInfo.clear();
		Object list = templateHeader.get("TRADING_PARTNER");
		// Entries that are not maps are skipped, a repeated NAME keeps the last entry, and a
		// missing NAME is keyed "null".
		if (list instanceof List) for (Object o : (List) list) if (o instanceof Map) tradingPartnerInfo.put(String.valueOf(((Map) o).get("NAME")), o);
	}

	/** System data: DATE, TIME, TIMESTAMP, RECORD_COUNT (output records so far), INBOUND_RECORD_NUMBER, WF_ITEM_ID. */
	public Object getDataObjectFromSysData(String name, Relation rel) {
		if (name == null) return null;
		// All four names give the current time as a Date; the formatter decides how it is written.
		if ("DATE".equals(name) || "TIME".equals(name) || "TIMESTAMP".equals(name) || "CURRENT_DATE".equals(name)) return new Date();
		// Counts the records ended so far, and is 0 before init.
		if ("RECORD_COUNT".equals(name)) return String.valueOf(dataFormatter == null ? 0 : dataFormatter.getOutRecordCnt());
		if ("INBOUND_RECORD_NUMBER".equals(name)) return rel == null ? null : String.valueOf(rel.getRecordNumber());
		if ("WF_ITEM_ID".equals(name)) return wfItemId;
		// Any other name is looked up among the trading partner entries, and is null when none
		// matches.
		return tradingPartnerInfo.get(name);
	}

	public Object getDataObjectFromRelation(String recordType, String mapName, Relation rel, Field field) {
		return getDataObjectFromRelation(recordType, mapName, rel, field, false);
	}

	/**
	 * The value of an inbound field: from the relation of recordType that is rel or above it,
	 * else the first one below rel. A repeating value gives the element of the field's map
	 * repetition index (1-based), else its first.
	 */
	public Object getDataObjectFromRelation(String recordType, String mapName, Relation rel, Field field, boolean isAttribute) {
		if (rel == null || mapName == null) return null;
		// An empty recordType means rel itself; a relation found below rel is used only when none
		// is found at or above it.
		Relation r = recordType == null || recordType.length() == 0 ? rel : rel.getParentRelation(recordType);
		if (r == null) r = firstOfType(rel, recordType);
		Object v = r == null ? null : r.get(mapName);
		if (v instanceof List) {
			List l = (List) v;
			int i = 0;
			try {
				// The index is 1-based, so "2" gives the second element. A missing or non-numeric
				// index, or a null field, gives the first; "0" or an index past the end gives
				// null.
				i = Integer.parseInt(field.getMapRepetitionIndex()) - 1;
			} catch (Exception e) {
				i = 0;
			}
			v = i >= 0 && i < l.size() ? l.get(i) : null;
		}
		// A child relation is never returned as a field value.
		return v instanceof Relation ? null : v;
	}

	/** The relations of a type below rel: its children of that type, else the nearest ones deeper down. */
	public List<Relation> relationsOfType(Relation rel, String type) {
		List<Relation> found = new ArrayList<Relation>();
		LinkedList<Relation> level = new LinkedList<Relation>();
		level.add(rel);
		// Breadth first, stopping at the first depth with a match. If A has a child X and a
		// sibling C whose own child is X, only the first X is returned, and relations below a
		// match are never searched.
		while (found.isEmpty() && !level.isEmpty()) {
			LinkedList<Relation> next = new LinkedList<Relation>();
			for (Relation r : level) {
				for (Object o : new ArrayList<Object>(r.getRelationMap().values())) {
					if (!(o instanceof List)) continue;
					for (Object c : (List) o) {
						// A list is taken as child relations only up to its first element that is
						// not a Relation.
						if (!(c instanceof Relation)) break;
						if (type.equals(((Relation) c).getType())) found.add((Relation) c);
						else next.add((Relation) c);
					}
				}
			}
			level = next;
		}
		return found;
	}

	private Relation firstOfType(Relation rel, String type) {
		List<Relation> l = relationsOfType(rel, type);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Writes a loop (and the loops inside it) for the relation given. */
	public void processLoop(Loop loop, Relation current) {
		String source = loop.getLoopSourceName();
		List<Relation> instances;
		// A loop without a source, or whose source is the current type, runs exactly once on the
		// current relation.
		if (source == null || source.length() == 0 || source.equals(current.getType())) {
			instances = new ArrayList<Relation>();
			instances.add(current);
		} else instances = relationsOfType(current, source);
		if (loop.isSingle() && instances.size() > 1) instances = instances.subList(0, 1);
		String element = dataType.isXML() ? loop.getElementName() : null;
		for (Relation inst : instances) {
			// Counts every instance of every loop; conditional fields receive this running count.
			relationCount++;
			// Only instances of top-level loops are counted and set the section: header 0, trailer
			// 2, anything else 1.
			if (loop.getParentLoop().isNullLoop()) sectionCounts[section = loop.isHeader ? 0 : loop.isTrailer ? 2 : 1]++;
			if (validator != null) {
				validator.setCurrInstanceVariables(loop, inst, this);
				validator.startLoop(loop, dataFormatter);
			}
			aggregator.startLoop(loop);
			if (element != null && element.length() > 0) {
				// XML: the loop's element, its attribute fields, then its content
				aggregator.createLoop(element, loop.getField());
				// The XML attribute list comes first, then the attribute fields in field order.
				List attributes = new ArrayList(loop.getXMLAttributeList());
				for (Object o : loop.getFieldList()) if (o instanceof Field && ((Field) o).isAttribute()) attributes.add(o);
				for (Object o : attributes) {
					Field a = (Field) o;
					aggregator.appendXMLAttribs(a.getAttribName() != null ? a.getAttribName() : a.getElementName(), validate(a, dataFormatter.getData(value(a, inst), a)), false);
				}
				aggregator.closeField(element, false, loop.getField());
			}
			// pending is true while fields have been written since the last record end.
			boolean pending = processItems(loop, loop.getFieldList(), inst, false);
			// Ends the instance's last open record, so one instance's fields never run on into the
			// next.
			if (pending) endRecord(loop);
			if (element != null && element.length() > 0) aggregator.closeLoop(element, loop.getField());
			aggregator.endLoop(loop);
			if (validator != null) validator.endLoop(sectionCounts);
		}
	}

	/** Writes the items of a loop instance; returns whether a record is open. */
	private boolean processItems(Loop loop, List items, Relation inst, boolean pending) {
		for (Object o : items) {
			if (o instanceof Loop) {
				// A nested loop ends the open record first. Fields a, b, loop L and field c give
				// the records "a b", L's records, then "c".
				if (pending) endRecord(loop);
				pending = false;
				aggregator.initialize((Loop) o);
				processLoop((Loop) o, inst);
				aggregator.finalize((Loop) o);
			} else if (o instanceof Field && dataType.isXML()) {
				Field f = (Field) o;
				// Attribute fields were already written with the loop's element; fields without an
				// element name write nothing in XML.
				if (f.isAttribute() || f.getElementName() == null || f.getElementName().length() == 0) continue;
				aggregator.createLoop(f.getElementName(), f);
				aggregator.closeField(f.getElementName(), false, f);
				aggregator.append(validate(f, dataFormatter.getData(value(f, inst), f)), f.getElementName(), false, null, f);
				aggregator.closeLoop(f.getElementName(), f);
			} else if (o instanceof Field) {
				Field f = (Field) o;
				// The delimiter goes only between fields of one record, never before its first
				// field.
				if (pending && dataType.appendDelimiter() && templateHeader.get("DELIMITER") != null) aggregator.appendDelimiter(delimiter());
				aggregator.startField(f);
				aggregator.processDataTypeSpecificFields(f);
				Object data = value(f, inst);
				String text = validate(f, dataFormatter.getData(data, f));
				// For JSON a missing value is appended as null so it can be written as null; the
				// formatted text is still validated.
				aggregator.append(data == null && dataType.isJSON() ? null : text);
				aggregator.endField(f);
				pending = true;
			} else if (o instanceof ConditionalFields) {
				ConditionalFields cf = (ConditionalFields) o;
				if (cf.getCondition() != null) {
					cf.getCondition().setWfSession(wfSession);
					cf.getCondition().setTemplateHeader(templateHeader);
				}
				// Conditional fields continue the current record, so pending is passed in and
				// taken back.
				pending = processItems(loop, cf.getFieldList(inst, inboundEncoding, relationCount), inst, pending);
			} else if (o instanceof Variable) {
				Variable v = (Variable) o;
				Variable master = variables.get(v.getName());
				// The first use of a variable name clones it into the master map. Later uses
				// update that same master, so its value carries across instances and loops.
				if (master == null) variables.put(v.getName(), master = (Variable) v.clone());
				master.update(v, this, inst);
				Field f = master.getField();
				Object data = f == null ? null : value(f, inst);
				master.process(data == null ? null : data.toString(), data, wfSession == null ? null : wfSession.getStatusContainer(wfItemId), f);
			}
		}
		return pending;
	}

	/** Checks a field's output with the outbound's validator (when its data are validated); returns the text. */
	private String validate(Field f, String text) {
		if (validator != null)
			validator.fieldOutput(f, text, dataFormatter, templateHeader, section == 0 ? "HEADER" : section == 2 ? "TRAILER" : "BODY", sectionCounts[section], false);
		return text;
	}

	private String delimiter() {
		String d = (String) templateHeader.get("DELIMITER");
		// The delimiter TAB stands for a tab character; any other value is used as written.
		return "TAB".equals(d) ? "\t" : d;
	}

	private void endRecord(Loop loop) {
		String lineDelimiter = (String) templateHeader.get("LINEDELIMITER");
		// AUTO_DELIMIT FALSE leaves out the line delimiter, but the record is still counted.
		if (loop.getUseAutoRecordDelimiter() && lineDelimiter != null) aggregator.appendDelimiter(lineDelimiter);
		dataFormatter.incrementOutRecordCnt();
	}

	/** The value a field writes for the relation. */
	public Object value(Field f, Relation inst) {
		String type = f.getFieldType();
		String recType = f.getRecordType();
		// A constant takes the field's value, else the template's VALUE attribute.
		if ("CONSTANT".equals(type)) return f.getValue() != null ? f.getValue() : f.getTemplateAttribs().get("VALUE");
		// Either the field type or the record type can name the source.
		if ("SYSTEM_DATA".equals(type) || "SYSTEM_DATA".equals(recType)) return getDataObjectFromSysData(f.getMapName(), inst);
		if ("SESSION".equals(type) || "SESSION_DATA".equals(recType)) return wfSession == null ? null : wfSession.getSessionVar(wfItemId, f.getMapName());
		if ("VARIABLE".equals(type) || "VARIABLE".equals(recType)) {
			Variable v = variables.get(f.getMapName());
			return v == null ? null : v.getValue();
		}
		// Any other field reads the inbound data, after substitutions.
		return substitute(recType, f.getMapName(), getDataObjectFromRelation(recType, f.getMapName(), inst, f));
	}

	/**
	 * Applies the template's substitutions for the inbound field (SUBSTITUTEMAP), in their
	 * sequence order: a value that matches is replaced whole, or the compare value in it.
	 */
	@SuppressWarnings("unchecked")
	private Object substitute(String recType, String mapName, Object value) {
		// Substitutions are keyed "RECORD_TYPE.MAPNAME", for example "ORDER.QTY".
		Object subs = templateHeader.get("SUBSTITUTEMAP") instanceof Map ? ((Map) templateHeader.get("SUBSTITUTEMAP")).get(recType + "." + mapName) : null;
		// Values that are not strings, such as dates or lists, are returned untouched; null still
		// goes through the substitutions.
		if (!(subs instanceof List) || (value != null && !(value instanceof String))) return value;
		List<Substitution> list = new ArrayList<Substitution>((List<Substitution>) subs);
		// Sorts a copy, leaving the template's list in its stored order.
		list.sort((a, b) -> Integer.compare(a.getSeqOrder(), b.getSeqOrder()));
		String v = (String) value;
		for (Substitution sub : list) {
			if (!sub.compareValues(v, sub.getCompareValue())) continue;
			// A null replacement counts as an empty string.
			String replacement = sub.getReplacementValue() == null ? "" : sub.getReplacementValue();
			// A whole-field replacement returns at once, and later substitutions are not tried. A
			// partial one replaces every occurrence of the compare value, and the next
			// substitution sees the changed text.
			if (sub.isReplaceEntireField() || v == null || sub.getCompareValue() == null || sub.getCompareValue().isEmpty()) return replacement;
			v = v.replace(sub.getCompareValue(), replacement);
		}
		return v;
	}
}
