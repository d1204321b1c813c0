package com.norsalor.bridgegate.importUtils.dr.builder.out;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.in.EDIInTemplateBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an outbound EDI X12 template for a transaction set of a release (from the standards
 * repository or a SEF file): the interchange and group envelope (ISA/GS) as the file header,
 * the transaction set's segments as the body loops and GE/IEA as the trailer. Each loop is fed
 * by the inbound record of the same segment (LOOP_SOURCE_NAME) and each element by the inbound
 * field of the same name, so data read with the matching inbound template goes out unchanged.
 */
public class EDIOutTemplateBuilder extends OutTemplateBuilder {

	/** The inbound builder, whose segment structure the outbound loops follow. */
	protected static class Inbound extends EDIInTemplateBuilder {
		Inbound(String version, String type) throws RepositoryException { super(version, type); }
		Inbound(String path) throws RepositoryException { super(path); }
		Inbound(String path, String version, String type) throws RepositoryException { super(path, version, type); }
		/**
		 * Header and trailer records built from the inbound builder's envelope segments, for use
		 * by createTemplate.
		 */
		Record header() throws RepositoryException { return createRecord(genHeaderSegments()); }
		Record trailer() throws RepositoryException { return createRecord(genTrailerSegments()); }
	}

	protected final Inbound in;
	private boolean created;

	public EDIOutTemplateBuilder(String path) throws RepositoryException {
		super("", path);
		in = new Inbound(path);
	}

	public EDIOutTemplateBuilder(String version, String type) throws RepositoryException {
		super(version, type);
		in = new Inbound(version, type);
	}

	public EDIOutTemplateBuilder(String path, String version, String type) throws RepositoryException {
		super(version, type);
		in = new Inbound(path, version, type);
	}

	/** The same delimiters and release settings as the inbound template. */
	public Map<String, Object> setTemplateHeader(String xmlFileLocation, String xmlFileName) {
		// A copy, so changes made through the outbound template do not reach the map the inbound
		// builder returned.
		HashMap<String, Object> header = new HashMap<String, Object>(in.setTemplateHeader(xmlFileLocation, xmlFileName));
		otMaint.setTemplateHeader(header);
		return header;
	}

	public void createTemplate(String xmlFileLocation, String xmlFileName) throws RepositoryException, IOException {
		// The loops must exist before completeTemplate looks them up, and saving comes last so its
		// mappings are stored. All three top-level loops have the parent NONE.
		otMaint.setHeaderLoop(loop(in.header(), "NONE"));
		otMaint.setBody(loop(in.constructRecords(), "NONE"));
		otMaint.setTrailerLoop(loop(in.trailer(), "NONE"));
		completeTemplate();
		otMaint.saveTemplate();
		// This is set only after saving returns; an exception leaves it false.
		created = true;
	}

	/** Hook for templates that map some elements from elsewhere. */
	protected void completeTemplate() {
	}

	/** A loop for a record and the records below it, fed from the inbound record of the same type. */
	protected Loop loop(Record r, String parent) {
		Loop l = new Loop();
		l.setType(r.getRecordType());
		l.setParentString(parent);
		l.setDescription(r.getRecordType());
		// The loop is fed from the inbound record of the same type. A subclass may remove this
		// entry for loops it maps from elsewhere.
		l.getAttribMap().put("LOOP_SOURCE_NAME", r.getRecordType());
		if (r.getSegmentId() != null) l.getAttribMap().put("SEGMENT_ID", r.getSegmentId());
		if (r.getLoopId() != null) l.getAttribMap().put("LOOP_ID", r.getLoopId());
		// A loop is single only when its rule allows at most one occurrence. A record with no rule
		// gives a repeatable loop.
		l.setIsSingle(r.getRecordRule() != null && r.getRecordRule().getMaxLoops() == 1);
		for (TemplateItem item : r.getFieldList()) {
			// Field groups are flattened: their fields go straight into the loop and the group
			// itself is dropped.
			if (item instanceof FieldGroup) for (TemplateItem c : ((FieldGroup) item).getFieldList()) addField(l, c, r);
			else addField(l, item, r);
		}
		for (Record child : r.getRecordList()) {
			// Child loops come after the record's own fields in the field list and name this
			// record's type as their parent.
			Loop cl = loop(child, r.getRecordType());
			cl.setParentLoop(l);
			l.getFieldList().add(cl);
		}
		return l;
	}

	private static void addField(Loop l, TemplateItem item, Record r) {
		if (!(item instanceof Field)) return;
		// A clone, so setting the record type and parent here leaves the inbound record's field
		// unchanged.
		Field f = (Field) ((Field) item).clone();
		f.setRecordType(r.getRecordType());
		f.setParentLoop(l);
		l.getFieldList().add(f);
	}

	/** The loop of a segment (record type) anywhere below the loop. */
	protected static Loop findLoop(Loop l, String type) {
		// Depth-first search: the loop itself, then its child loops in order, and the first match
		// wins. The type must not be null.
		if (type.equals(l.getType())) return l;
		for (Object o : l.getFieldList()) {
			if (!(o instanceof Loop)) continue;
			Loop f = findLoop((Loop) o, type);
			if (f != null) return f;
		}
		return null;
	}

	public boolean isTemplateCreated() { return created; }
	public List<String> getWarnings() { return in.getWarnings(); }
	public List<String> getErrors() { return in.getErrors(); }
}
