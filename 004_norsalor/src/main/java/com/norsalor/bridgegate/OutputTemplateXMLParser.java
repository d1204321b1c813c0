/*
 * Parses an outbound template file into a header map and three loop trees (body, file header and
 * file trailer). When a workflow session is given, it also builds the data aggregator and an
 * OutboundLoopProcessor that write relations through those trees. readTemplate must run before
 * initCache, because initCache picks the aggregator from the header's FILETYPE and gives the body
 * loop to initDataType. At run time, relations go to parseRelation and the header and trailer
 * relations go to processHeaderRelation and processTrailerRelation. setDataAggregatorFileName
 * names the temporary output file, and incrementRelationSequence moves on to the next numbered
 * file.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.aggregator.OutDataAggregator;
import com.norsalor.bridgegate.aggregator.XMLOutDataAggregator;
import com.norsalor.bridgegate.aggregator.json.JSONOutDataAggregator;
import com.norsalor.bridgegate.validation.OutboundValidatorFactory;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads an outbound template as OutboundTemplateMaintenance saves it: TEMPLATE with
 * TEMPLATE_HEADER (INFO, SUBSTITUTEMAP, TRADING_PARTNER, FIELDTYPE) and the FILE_HEADER, BODY and
 * FILE_TRAILER loops, whose children are LOOPs, DATA fields, CONDITION blocks (IF_FIELDLIST /
 * ELSE_FIELDLIST), VARIABLEs, VARIABLE_LISTs, ACTION_ITEMs, COMMENTs, EDIT_RULEs, a hidden FIELD
 * and ATTRIBUTE_LISTs. At run time it writes each inbound relation through the body loop into
 * its data aggregator, and the file header and trailer through their loops.
 */
public class OutputTemplateXMLParser extends TemplateXMLParser {

	private static final long serialVersionUID = 1L;

	/** Attributes saved URL-encoded (see OutboundTemplateMaintenance.addAttributes and the header INFO). */
	private static final Set<String> ENCODED = new HashSet<String>(Arrays.asList("PARENT", "SOURCE_PARENT", "PARENT2", "VALUE", "FILLCHAR",
			"START_VALUE", "SUBSTRING", "SUB", "REPLACE", "MASK", "PATTERN", "RANGE_VALUES", "COMMENT", "BY_PASS_VALIDATION_ALLOW_VALUES",
			"SHOULD_ALLOW_BY_PASS", "FIELD_NAMES", "DELIMITER", "SUBCOMPONENT_DELIMITER", "REPETITION_DELIMITER", "GROUP_SEPARATOR",
			"ESCAPE_CHARACTER", "LINEDELIMITER", "GLOBAL_REPLACE", "GLOBAL_DATA_TYPE_REPLACE", "NOTES", "ERROR_TYPE", "BIT_MAP", "REPLACEMENT", "CODES"));

	/**
	 * Supplies the template file's location and name, the outbound id, and the adapter attribute
	 * map read for ENCODING, SEND_EACH_RELATION and PROCESS_RECORD_REAL_TIME.
	 */
	private OutboundTemplate outboundTemplate;
	/**
	 * Holds the INFO attributes flattened at top level, beside the keys FIELDTYPE, SUBSTITUTEMAP
	 * and TRADING_PARTNER added by readHeader; the same map object is handed to the aggregator and
	 * the loop processor.
	 */
	private HashMap templateHeader = new HashMap();
	/**
	 * The three loops start empty, so their getters return a Loop and not null even when parsing
	 * fails.
	 */
	private Loop body = new Loop();
	private Loop fileHeaderLoop = new Loop();
	private Loop fileFooterLoop = new Loop();
	/**
	 * Keyed by variable name, filled from every VARIABLE and VARIABLE_LIST member in the template,
	 * including those inside condition branches; a later variable with the same name replaces an
	 * earlier one.
	 */
	private HashMap masterVariableMap = new HashMap();
	/**
	 * Set only when the whole file was read without an exception.
	 */
	private boolean docParsed;
	private String wfItemId;
	private WFSession wfSession;
	private OutDataAggregator outDataAggregator;
	/**
	 * Stays null until initCache runs, as does outDataAggregator, so the run-time methods below
	 * need initCache first.
	 */
	private OutboundLoopProcessor oblp;
	/**
	 * Read by getInboundFileType for its FILETYPE entry.
	 */
	private Map inboundHeader = new HashMap();
	private boolean outConditionsPassed = true;
	private boolean preProcessedHeader;
	private boolean headerTrailerProcessed;
	private boolean largeTranslateOption;
	private boolean outFileNameChanged;
	/**
	 * Starts at 1 and is part of the output file name; incrementRelationSequence raises it.
	 */
	private int tempFileSequence = 1;
	public boolean hasReportedConditionStatus = false;

	/** Reads the template only (for template maintenance). */
	public OutputTemplateXMLParser(OutboundTemplate outboundTemplate) {
		this.outboundTemplate = outboundTemplate;
		// With runtime false, a read failure is only logged, which leaves docParsed false instead
		// of throwing.
		readTemplate(false);
	}

	/** Reads the template and sets it up to write for the workflow item (all null: a parser kept ready in a pool). */
	public OutputTemplateXMLParser(String wfItemId, OutboundTemplate outboundTemplate, StatusContainer statusContainer, WFSession sess) {
		this.outboundTemplate = outboundTemplate;
		// With runtime true, a read failure throws a BridgeGateException; with a null session,
		// initCache is skipped and the aggregator and loop processor stay null.
		readTemplate(true);
		if (sess != null) initCache(wfItemId, outboundTemplate, statusContainer, sess);
	}

	public static String getCacheKey(OutboundTemplate ot) {
		// For example, location "templates/out" and file "orders.xml" give
		// "templates/out/orders.xml", which readTemplate resolves to the template file.
		return ot.getTemplateLocation() + "/" + ot.getTemplateFileName();
	}

	public static OutputTemplateXMLParser getOutputTemplateXMLParser(OutboundTemplate ot) {
		return new OutputTemplateXMLParser(ot);
	}

	public static Map getTemplateHeader(OutboundTemplate ot) {
		// Parses the template file again on every call.
		return new OutputTemplateXMLParser(ot).getTemplateHeader();
	}

	/** Prepares a read parser to write for a workflow item: aggregator, loop processor and output file. */
	public void initCache(String wfItemId, OutboundTemplate ot, StatusContainer statusContainer, WFSession sess) {
		this.wfItemId = wfItemId;
		this.outboundTemplate = ot;
		this.wfSession = sess;
		// FILETYPE "XML" gives the XML aggregator and "JSON" the JSON one; any other value,
		// including a missing one, gives the plain aggregator, and the comparison is
		// case-sensitive.
		outDataAggregator = "XML".equals(templateHeader.get("FILETYPE")) ? new XMLOutDataAggregator(templateHeader, statusContainer, sess, wfItemId, getCharsetName())
				: "JSON".equals(templateHeader.get("FILETYPE")) ? new JSONOutDataAggregator(templateHeader, statusContainer, sess, wfItemId, getCharsetName())
				: new OutDataAggregator(templateHeader, statusContainer, sess, wfItemId, getCharsetName());
		outDataAggregator.setObfp(this);
		oblp = new OutboundLoopProcessor();
		oblp.setWfSession(sess);
		oblp.setWfItemId(wfItemId);
		oblp.setTemplateHeader(templateHeader);
		oblp.setAggregator(outDataAggregator);
		// The processor gets its session, item id, header and aggregator before init and the
		// trading partner setup run.
		oblp.init();
		oblp.initTradingPartnerInfo();
		// A validator is set only when the template asks for data validation.
		if (ot.isValidateData()) oblp.setValidator(OutboundValidatorFactory.instantiateValidator(wfItemId, ot, statusContainer, templateHeader, sess));
		// Depends on body having been read by readTemplate.
		outDataAggregator.initDataType(body, statusContainer);
		// Gives the first output file name, using sequence 1.
		setDataAggregatorFileName(false, true, true);
	}

	/** Parses the template file (location/file name of the outbound template). */
	public void readTemplate(boolean runtime) {
		File f = InputTemplateXMLParser.templateFile(getCacheKey(outboundTemplate));
		// A template saved without a file header or trailer has empty ones
		fileHeaderLoop = new Loop();
		fileFooterLoop = new Loop();
		try {
			Document doc = DOM.parse(f);
			// Sections with other names are skipped; a repeated BODY, FILE_HEADER or FILE_TRAILER
			// section replaces the loop read earlier.
			for (Element section : InputTemplateXMLParser.children(doc.getDocumentElement())) {
				String n = section.getNodeName();
				if ("TEMPLATE_HEADER".equals(n)) readHeader(section);
				else if ("BODY".equals(n)) body = readLoop(section, new Loop(attribs(section)));
				else if ("FILE_HEADER".equals(n)) fileHeaderLoop = readLoop(section, new Loop(attribs(section)));
				else if ("FILE_TRAILER".equals(n)) fileFooterLoop = readLoop(section, new Loop(attribs(section)));
			}
			// Set after the loop, so the flags also mark the empty default loops when a section is
			// absent.
			fileHeaderLoop.isHeader = true;
			fileFooterLoop.isTrailer = true;
			docParsed = true;
		} catch (Exception e) {
			Log.error(getClass(), "Could not read outbound template " + f + ": " + e.getMessage());
			// The error is logged in both modes, but it propagates only at run time.
			if (runtime) throw new BridgeGateException("Could not read outbound template " + f, e);
		}
	}

	private static HashMap<String, String> attribs(Element e) {
		return InputTemplateXMLParser.attribs(e, ENCODED);
	}

	private void readHeader(Element header) {
		// Groups substitutions under "recordType.mapName" in document order; for example, record
		// type HDR and map name CODE share the list under "HDR.CODE".
		HashMap substitutes = new HashMap();
		ArrayList partners = new ArrayList();
		for (Element e : InputTemplateXMLParser.children(header)) {
			String n = e.getNodeName();
			// INFO attributes are merged into the top level, so keys such as FILETYPE and
			// DELIMITER are read straight from templateHeader.
			if ("INFO".equals(n)) templateHeader.putAll(attribs(e));
			else if ("TRADING_PARTNER".equals(n)) partners.add(attribs(e));
			else if ("FIELDTYPE".equals(n)) {
				HashMap types = new HashMap();
				// Keyed by the child element name; when two children share a name, the last one
				// read is kept.
				for (Element t : InputTemplateXMLParser.children(e)) types.put(t.getNodeName(), attribs(t));
				templateHeader.put("FIELDTYPE", types);
			} else if ("SUBSTITUTEMAP".equals(n)) {
				for (Element s : InputTemplateXMLParser.children(e)) {
					Substitution sub = new Substitution(attribs(s));
					String key = sub.getRecordType() + "." + sub.getMapName();
					if (!substitutes.containsKey(key)) substitutes.put(key, new ArrayList());
					((ArrayList) substitutes.get(key)).add(sub);
				}
			}
		}
		// Both keys are put even when empty, so a template header always yields a substitution map
		// and a partner list.
		templateHeader.put("SUBSTITUTEMAP", substitutes);
		templateHeader.put("TRADING_PARTNER", partners);
	}

	private Loop readLoop(Element e, Loop loop) {
		readItems(e, loop, loop.getFieldList());
		return loop;
	}

	/** Reads the children of a loop (or of a condition's field list) into the list given. */
	private void readItems(Element e, Loop loop, List items) {
		// For condition branches, items is the branch list while loop is still the enclosing loop,
		// so hidden fields, edit rules and attribute lists inside a branch attach to that loop.
		for (Element c : InputTemplateXMLParser.children(e)) {
			String n = c.getNodeName();
			HashMap<String, String> a = attribs(c);
			if ("LOOP".equals(n)) {
				// A FIELD_GROUP of "TRUE" in any case gives a FieldGroupLoop; anything else, or a
				// missing value, gives a plain Loop.
				Loop child = readLoop(c, "TRUE".equalsIgnoreCase(a.get("FIELD_GROUP")) ? new FieldGroupLoop(a) : new Loop(a));
				child.setParentLoop(loop);
				items.add(child);
			} else if ("DATA".equals(n)) items.add(field(c, a, loop));
			else if ("FIELD".equals(n)) loop.setField(new Field(a));
			else if ("EDIT_RULE".equals(n)) loop.addRule(new EditRule(a));
			else if ("ATTRIBUTE_LIST".equals(n)) for (Element d : InputTemplateXMLParser.children(c)) loop.getXMLAttributeList().add(field(d, attribs(d), loop));
			else if ("COMMENT".equals(n)) items.add(new CommentItem(a));
			else if ("VARIABLE".equals(n)) items.add(variable(a));
			else if ("VARIABLE_LIST".equals(n)) {
				VariableList list = new VariableList();
				// Only the exact TYPE "VARIABLE_COLLECTION" marks a collection.
				list.setIsVariableCollection("VARIABLE_COLLECTION".equals(a.get("TYPE")));
				list.setDescription(a.get("DESCRIPTION"));
				// Each member also goes through variable(), so it is registered in
				// masterVariableMap.
				for (Element v : InputTemplateXMLParser.children(c)) list.add(variable(attribs(v)));
				list.setName(a.get("NAME"));
				items.add(list);
			} else if ("ACTION_ITEM".equals(n)) {
				OutboundActionItem action = new OutboundActionItem();
				action.setName(a.get("NAME"));
				action.setActionType(a.get("TYPE"));
				action.setActionName(a.get("OUTBOUND_ACTION_NAME"));
				items.add(action);
			} else if ("CONDITION".equals(n)) {
				ConditionalFields cf = new ConditionalFields();
				Condition condition = null;
				for (Element d : InputTemplateXMLParser.children(c)) {
					// Only the first child of CONDITIONLIST becomes the root condition, and its
					// nested conditions come from condition().
					if ("CONDITIONLIST".equals(d.getNodeName()) && !InputTemplateXMLParser.children(d).isEmpty()) condition = condition(InputTemplateXMLParser.children(d).get(0));
					else if ("IF_FIELDLIST".equals(d.getNodeName())) readItems(d, loop, cf.getFieldList());
					else if ("ELSE_FIELDLIST".equals(d.getNodeName())) {
						cf.setElseFieldListName(d.getAttribute("NAME"));
						readItems(d, loop, cf.getElseFieldList());
					}
				}
				// Without a non-empty CONDITIONLIST, the condition is built from the CONDITION
				// element's own attributes.
				cf.setCondition(condition != null ? condition : new Condition(a));
				items.add(cf);
			}
		}
	}

	private Condition condition(Element e) {
		Condition c = new Condition(attribs(e));
		ArrayList children = new ArrayList();
		// Only CONDITION children are read, recursively; other children are ignored.
		for (Element d : InputTemplateXMLParser.children(e)) if ("CONDITION".equals(d.getNodeName())) children.add(condition(d));
		c.setConditionList(children);
		return c;
	}

	private Variable variable(HashMap<String, String> a) {
		Variable v = Variable.createVariable(a, "VARIABLE");
		// A variable without a name is returned but not registered.
		if (v.getName() != null) masterVariableMap.put(v.getName(), v);
		return v;
	}

	private Field field(Element e, HashMap<String, String> a, Loop loop) {
		Field f = new Field(a);
		f.setParentLoop(loop);
		for (Element d : InputTemplateXMLParser.children(e)) {
			// Attribute fields are read recursively and get the same parent loop as the field they
			// belong to.
			if ("ATTRIBUTE_LIST".equals(d.getNodeName())) for (Element x : InputTemplateXMLParser.children(d)) f.getAttributeList().add(field(x, attribs(x), loop));
			else if ("EDIT_RULE".equals(d.getNodeName())) f.getEditRuleList().add(new EditRule(attribs(d)));
		}
		return f;
	}

	/** Writes one inbound relation (the top relation of the data) through the body loop. */
	public void parseRelation(Relation relation) {
		// The relation is set on the processor before the body loop is walked.
		oblp.setRelation(relation);
		oblp.processLoop(body, relation);
	}

	/** Writes the file header loop (into the header part of the output) and keeps the trailer for later. */
	public void processHeaderRelation(Relation fileHeader, Relation fileTrailer) {
		// With an empty header loop, it returns before the header flags are touched; the trailer
		// argument is not used here.
		if (fileHeaderLoop.getFieldList().isEmpty()) return;
		// The aggregator and its write manager are switched to header mode before the header is
		// written.
		outDataAggregator.setHeader(true);
		outDataAggregator.getWriteManager().setIsHeader(true);
		// A null header relation is replaced with an empty Relation, so the loop still runs.
		oblp.processLoop(fileHeaderLoop, fileHeader == null ? new Relation() : fileHeader);
	}

	public void processTrailerRelation(Relation fileTrailer) {
		// Header mode is cleared even when the trailer loop is empty.
		outDataAggregator.getWriteManager().setIsHeader(false);
		if (!fileFooterLoop.getFieldList().isEmpty()) oblp.processLoop(fileFooterLoop, fileTrailer == null ? new Relation() : fileTrailer);
	}

	/** Before the first relation: the header loop's variables and session values are taken from it. */
	public void preprocessHeaderLoop(Relation relation) {
		oblp.setRelation(relation);
	}

	/**
	 * Names the output file: TRANSLATED.DAT files in the data temp folder, numbered by the
	 * relation sequence when each relation is sent on its own, registered with the session.
	 */
	public void setDataAggregatorFileName(boolean changeName, boolean changeNow, boolean first) {
		// With transaction "T9", outbound id "OUT1" and sequence 2, the name is
		// "T9_OUT1_2.TRANSLATED.DAT"; without a transaction, it is "OUT1_2.TRANSLATED.DAT".
		File file = new File(BridgeGateController.getInstance().getDataTempRootDir(),
				(wfSession.getTransaction() == null ? "" : wfSession.getTransaction().getTransactionId() + "_") + getOutboundId() + "_" + tempFileSequence + ".TRANSLATED.DAT");
		// Creates the temp folder if it is missing.
		file.getAbsoluteFile().getParentFile().mkdirs();
		String name = file.getPath();
		String old = outDataAggregator.getWriteManager().getOutFileName();
		// True only when an earlier name was set and differs from the new one; with no earlier
		// name, it is false.
		outFileNameChanged = old != null && !old.equals(name);
		wfSession.getTmpOutboundFileName(name, getOutboundId());
		outDataAggregator.setOutFileName(name, changeName, changeNow);
	}

	public void clearDataAggregator() {
		outDataAggregator.clear();
	}

	public void incrementRelationSequence() {
		// The sequence is raised before the file is renamed, so the next file gets the new number
		// and first is false.
		tempFileSequence++;
		setDataAggregatorFileName(false, true, false);
	}

	/** Takes the inbound template's header, for its delimiters and file type. */
	public void setInboundDelimiters(Map inboundTemplateHeader) {
		// A null header is replaced with an empty map, so getInboundFileType then returns null.
		inboundHeader = inboundTemplateHeader == null ? new HashMap() : inboundTemplateHeader;
	}

	/** HL7 and EDI data keep the delimiters they came with, where the outbound template sets none. */
	public void processDelimiterOverrides(Map inboundTemplateHeader) {
		// Fills only keys the outbound header lacks; for example, a null outbound DELIMITER and an
		// inbound "|" give "|", and an outbound value is never replaced. The inbound map must not
		// be null.
		for (String key : new String[] { "DELIMITER", "GROUP_SEPARATOR", "SUBCOMPONENT_DELIMITER", "REPETITION_DELIMITER", "ESCAPE_CHARACTER" })
			if (templateHeader.get(key) == null && inboundTemplateHeader.get(key) != null) templateHeader.put(key, inboundTemplateHeader.get(key));
	}

	public String getInboundFileType() { return (String) inboundHeader.get("FILETYPE"); }
	public boolean isInboundHL7() { return "HL7".equals(getInboundFileType()); }
	public IAdapter getOutboundAdapter() { return outboundTemplate.getAdapterOrNull(wfSession, wfItemId); }
	public String getOutboundId() { return outboundTemplate.getOutboundId(); }
	public OutboundTemplate getOutboundTemplate() { return outboundTemplate; }
	/**
	 * Needs both a template and a completed parse.
	 */
	public boolean isOutboundTemplateExists() { return outboundTemplate != null && docParsed; }

	public String getCharsetName() {
		Object enc = outboundTemplate.getAdapterAttributeMap().get("ENCODING");
		// Uses a non-empty string ENCODING; a missing, empty or non-string value gives UTF-8.
		return enc instanceof String && ((String) enc).length() > 0 ? (String) enc : "UTF-8";
	}

	/**
	 * String.valueOf turns a missing value into "null", so an absent attribute reads as false.
	 */
	public boolean sendEachRelation() { return "TRUE".equalsIgnoreCase(String.valueOf(outboundTemplate.getAdapterAttributeMap().get("SEND_EACH_RELATION"))); }
	public boolean processRecordRealTime() { return "TRUE".equalsIgnoreCase(String.valueOf(outboundTemplate.getAdapterAttributeMap().get("PROCESS_RECORD_REAL_TIME"))); }
	public boolean isIncrementRelationCount() { return sendEachRelation(); }
	public HashMap getTemplateHeader() { return templateHeader; }
	public Loop getBody() { return body; }
	public Loop getFileHeaderLoop() { return fileHeaderLoop; }
	public Loop getFileFooterLoop() { return fileFooterLoop; }
	public HashMap getMasterVariableMap() { return masterVariableMap; }
	public boolean isDocParsed() { return docParsed; }
	public OutboundLoopProcessor getOblp() { return oblp; }
	public OutDataAggregator getOutDataAggregator() { return outDataAggregator; }
	public int getTempFileSequence() { return tempFileSequence; }
	public boolean isOutConditionsPassed() { return outConditionsPassed; }
	public void setOutConditionsPassed(boolean b) { outConditionsPassed = b; }
	public boolean isPreProcessedHeader() { return preProcessedHeader; }
	public void setPreProcessedHeader(boolean b) { preProcessedHeader = b; }
	public boolean isHeaderTrailerProcessed() { return headerTrailerProcessed; }
	public void setHeaderTrailerProcessed(boolean b) { headerTrailerProcessed = b; }
	public boolean isOutFileNameChanged() { return outFileNameChanged; }
	public void setLargeTranslateOption(boolean b) { largeTranslateOption = b; }
	public boolean isLargeTranslateOption() { return largeTranslateOption; }
}
