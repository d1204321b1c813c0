package com.norsalor.bridgegate.importUtils.dr.hl7;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds HL7 v2 templates for a message structure of a release from the HL7 repository: one
 * record (inbound) or loop (outbound) per segment, MSH first and the others below it, a field
 * per segment field (a field group when the field has components), each record told by its
 * segment code in field 1. It also builds the ACK template answering an inbound template:
 * MSH, and MSA with AA and the message control id (MSH-10) of the message acknowledged.
 */
public class HL7TemplateBuilder {

	private final String releaseUID;
	private final String structure;
	private final List<String> warnings = new ArrayList<String>();
	/**
	 * Set only by createACKForInbound; when the inbound template has no MSH it keeps whatever
	 * value it had before.
	 */
	private boolean ackCreated;

	public HL7TemplateBuilder(String releaseUID, String structure) {
		this.releaseUID = releaseUID;
		this.structure = structure;
	}

	public List<String> getWarnings() { return warnings; }
	public boolean isAckCreated() { return ackCreated; }

	private HL7DocRepAccessor repository() throws RepositoryException {
		return (HL7DocRepAccessor) DocRepFactory.getHl7Factory().getDocRepository(releaseUID);
	}

	/**
	 * HL7 v2 encoding characters: | between fields, ^ between components, ~ between repetitions, \
	 * as escape, & between subcomponents, and a carriage return ending each segment.
	 */
	private HashMap<String, Object> header(String direction) {
		HashMap<String, Object> h = new HashMap<String, Object>();
		h.put("FILETYPE", "HL7");
		h.put("FILETYPE_VERSION", releaseUID);
		h.put("MESSAGE_TYPE", structure);
		h.put("DELIMITER", "|");
		h.put("GROUP_SEPARATOR", "^");
		h.put("REPETITION_DELIMITER", "~");
		h.put("ESCAPE_CHARACTER", "\\");
		h.put("SUBCOMPONENT_DELIMITER", "&");
		h.put("LINEDELIMITER", "\r");
		h.put("TEMPLATE_TYPE", direction);
		return h;
	}

	/** The segment codes of the structure, in order, each once. */
	private List<String> segments(HL7DocRepAccessor dr, String structureId) throws RepositoryException {
		List<String> codes = new ArrayList<String>();
		for (HL7MsgStructIdSegments s : dr.getMessageStructure(structureId))
			if (s.getSegCode() != null && s.getSegCode().length() == 3 && !codes.contains(s.getSegCode())) codes.add(s.getSegCode());
		// An empty list still yields a template, just one with no records, so this warning is the
		// only sign of it.
		if (codes.isEmpty()) warnings.add("No segments for message structure " + structureId);
		return codes;
	}

	/** The record of a segment with its fields, identified by its code in field 1. */
	private Record record(HL7DocRepAccessor dr, String segCode, String parent, ArrayList<Condition> conditions) throws RepositoryException {
		Record r = new Record();
		r.setRecordType(segCode);
		r.setName(segCode);
		r.setParent(parent);
		// MSH occurs once per message; every other segment may repeat.
		r.setRepeatingField(!"MSH".equals(segCode));
		// Field 1 carries the segment code, which the condition built below tests to recognise the
		// record.
		Field id = field(segCode, "SEGMENT_ID", 1);
		id.setParentRecord(r);
		r.getFieldList().add(id);
		for (HL7SegmentDataElements e : dr.getMessageSegmentFields(segCode)) {
			// MSH-1 is the field separator itself, so MSH's fields start one later
			int num = e.getSeqNo() + ("MSH".equals(segCode) ? 0 : 1);
			String name = segCode + "-" + e.getSeqNo();
			List<HL7DataStructureComponents> comps = e.getDataElement() == null ? null : e.getDataElement().getComponents();
			if (comps != null && !comps.isEmpty()) {
				FieldGroup g = new FieldGroup();
				g.setRecordType(segCode);
				g.setName(name);
				g.setFieldNumber(num);
				// Components are numbered by their own sequence number inside the group, starting
				// again for each field.
				for (HL7DataStructureComponents c : comps) g.getFieldList().add(field(segCode, name + "." + c.getSeqNo(), c.getSeqNo()));
				r.getFieldList().add(g);
			} else r.getFieldList().add(field(segCode, name, num));
		}
		HashMap<String, String> c = new HashMap<String, String>();
		c.put("RECORD_TYPE", segCode);
		c.put("FIELDNUM", "1");
		c.put("COMPARE", "EQUALS");
		c.put("VALUE", segCode);
		// "NONE" for the first segment and "MSH" for every other one, as body passes it.
		c.put("PARENT", parent);
		c.put("NAME", segCode);
		Condition condition = new Condition(c);
		// The same condition goes both into the caller's list and onto the record.
		conditions.add(condition);
		r.getRecordMappingsForGUI().add(condition);
		return r;
	}

	private static Field field(String segCode, String name, int num) {
		Field f = new Field();
		f.setMapName(name);
		f.setDescr(name);
		f.setRecordType(segCode);
		f.setFieldNumber(num);
		f.setFieldType("ALPHA");
		return f;
	}

	/**
	 * The first segment becomes the only top-level record and every later one becomes its direct
	 * child, so the template is never more than two levels deep.
	 */
	private Record body(HL7DocRepAccessor dr, String structureId, ArrayList<Condition> conditions) throws RepositoryException {
		// Only a holder; callers take its record list, never the record itself.
		Record body = new Record();
		Record msh = null;
		for (String seg : segments(dr, structureId)) {
			Record r = record(dr, seg, msh == null ? "NONE" : "MSH", conditions);
			if (msh == null) {
				msh = r;
				body.getRecordList().add(r);
				r.setParentRecord(body);
			} else {
				r.setParentRecord(msh);
				msh.getRecordList().add(r);
			}
		}
		return body;
	}

	/** Saves the inbound template of the structure at location/fileName (below the account root). */
	public void createInbound(String location, String fileName) throws RepositoryException {
		ArrayList<Condition> conditions = new ArrayList<Condition>();
		Record body = body(repository(), structure, conditions);
		InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
		itm.setTemplateHeader(header("INBOUND"));
		itm.setRecordList(body.getRecordList());
		// The conditions are saved from the records they identify
		itm.setConditions(new ArrayList<Condition>());
		itm.setFileName(location + "/" + fileName);
		itm.saveTemplate();
	}

	/** Saves the outbound template of the structure: a loop per segment fed from the inbound segment. */
	public void createOutbound(String location, String fileName) throws RepositoryException {
		// The outbound template has no use for record conditions, so this list is thrown away.
		Record body = body(repository(), structure, new ArrayList<Condition>());
		OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
		otm.setTemplateHeader(header("OUTBOUND"));
		Loop root = new Loop();
		for (Record r : body.getRecordList()) root.getFieldList().add(loop(r, root));
		otm.setBody(root);
		otm.setFileName(location + "/" + fileName);
		otm.saveTemplate();
	}

	private static Loop loop(Record r, Loop parent) {
		Loop l = new Loop();
		l.setType(r.getRecordType());
		l.setDescription(r.getRecordType());
		// The root loop has no type, so top-level loops get the parent "NONE".
		l.setParentString(parent.getType() == null ? "NONE" : parent.getType());
		l.setParentLoop(parent);
		l.getAttribMap().put("LOOP_SOURCE_NAME", r.getRecordType());
		l.setIsSingle("MSH".equals(r.getRecordType()));
		for (TemplateItem i : r.getFieldList()) {
			// A field group's components become plain fields of the loop, keeping their component
			// numbers.
			if (i instanceof FieldGroup) for (TemplateItem c : ((FieldGroup) i).getFieldList()) l.getFieldList().add(((Field) c).clone());
			else if (i instanceof Field) l.getFieldList().add(((Field) i).clone());
		}
		// Child records become nested loops placed after the record's own fields.
		for (Record c : r.getRecordList()) l.getFieldList().add(loop(c, l));
		return l;
	}

	/**
	 * Saves the ACK template answering the inbound template at inLocation/inFileName: MSH, and MSA
	 * whose acknowledgement code is AA and whose control id is the inbound MSH-10.
	 */
	public void createACKForInbound(String ackLocation, String ackFileName, String inLocation, String inFileName) {
		try {
			InboundTemplateMaintenance in = new InboundTemplateMaintenance();
			in.parseTemplate(inLocation + "/" + inFileName);
			// MSH is searched for at any depth; if none is found nothing is saved and the warnings
			// are unchanged.
			Record msh = in.getTempBody().getRecordByTypeDeep(in.getTempBody(), "MSH");
			if (msh == null) return;
			Loop root = new Loop();
			Loop mshLoop = loop(msh, root);
			// Keeps only MSH's own fields and drops the segment loops that loop() nested below it.
			mshLoop.getFieldList().removeIf(o -> o instanceof Loop);
			root.getFieldList().add(mshLoop);
			Loop msa = new Loop();
			msa.setType("MSA");
			msa.setIsSingle(true);
			msa.setParentLoop(root);
			// Position 2 is MSA-1, because position 1 is the segment id "MSA".
			Field code = field("MSA", "MSA-1", 2);
			code.setFieldType("CONSTANT");
			code.setValue("AA");
			code.getTemplateAttribs().put("VALUE", "AA");
			// Named MSH-10 under record type MSH so that, as the class comment says, it carries
			// the inbound MSH-10; position 3 puts it in MSA-2.
			Field control = field("MSH", "MSH-10", 3);
			msa.getFieldList().add(field("MSA", "SEGMENT_ID", 1));
			((Field) msa.getFieldList().get(0)).setFieldType("CONSTANT");
			((Field) msa.getFieldList().get(0)).getTemplateAttribs().put("VALUE", "MSA");
			msa.getFieldList().add(code);
			msa.getFieldList().add(control);
			root.getFieldList().add(msa);
			OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
			otm.setTemplateHeader(header("OUTBOUND"));
			otm.setBody(root);
			otm.setFileName(ackLocation + "/" + ackFileName);
			// A save result of "ERROR" counts as failure; any other result counts as success.
			ackCreated = !"ERROR".equals(otm.saveTemplate());
		} catch (RuntimeException e) {
			// Only runtime exceptions are caught, and a null message is added to the warnings as
			// null.
			warnings.add(e.getMessage());
			ackCreated = false;
		}
	}
}
