/*
 * Parses an inbound template's XML into a record tree plus a header map, a file-header map and a
 * file-footer map, and can reuse a parsed copy cached per template path. readTemplate first adopts
 * the caller's containers. It then gets a parser instance, either cached or built through load,
 * and merges that instance's results into those containers. load reads the root's sections in
 * order: readHeader fills the header and condition list, readBody builds records with readItems
 * and links each one to its parent, and then every condition is attached to the record of its
 * type. Attribute maps come from attribs, which upper-cases names and URL-decodes the encoded
 * ones.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.log.Log;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an inbound template as InboundTemplateMaintenance saves it: TEMPLATE with TEMPLATE_HEADER
 * (INFO attributes, FIELDTYPE, CONDITION tree) and BODY, whose RECORD_TYPE elements (flat, each
 * naming its PARENT type) hold DATA fields, FIELD_GROUPs, a hidden FIELD, QUERY, CLAUSE,
 * QUERY_LINK, EDIT_RULE, TABLE and COMMENT children. Records become a tree under the body record;
 * conditions are kept in the header's CONDITIONLIST and on the record they identify.
 */
public class InputTemplateXMLParser extends TemplateXMLParser {

	private static final long serialVersionUID = 1L;

	/** Attributes saved URL-encoded (see InboundTemplateMaintenance.addAttributes). */
	private static final Set<String> ENCODED = new HashSet<String>(Arrays.asList("DELIMITER", "VALUE", "COMPARE", "FIELD_NAMES", "PATTERN",
			"SUBSTRING", "GROUP_SEPARATOR", "BY_PASS_VALIDATION_ALLOW_VALUES", "SHOULD_ALLOW_BY_PASS", "RANGE_VALUES", "PARENT",
			"VAL_BEGIN_DELIMITER", "VAL_END_DELIMITER", "LINEDELIMITER", "NOTES", "CODES"));

	private Record body = new Record();
	private Map<String, Object> templateHeader = new HashMap<String, Object>();
	private HashMap fileHeaderMap = new HashMap();
	private HashMap fileFooterMap = new HashMap();

	public Record getBody() { return body; }
	public Map<String, Object> getTemplateHeader() { return templateHeader; }
	public HashMap getFileHeaderMap() { return fileHeaderMap; }
	public HashMap getFileFooterMap() { return fileFooterMap; }

	/** An element's attributes by upper-case name, with the encoded ones decoded. */
	public static HashMap<String, String> attribs(Node node) {
		return attribs(node, ENCODED);
	}

	/** An element's attributes by upper-case name, the ones named in encoded (and COMMENT...) URL-decoded. */
	public static HashMap<String, String> attribs(Node node, Set<String> encoded) {
		HashMap<String, String> map = new HashMap<String, String>();
		NamedNodeMap attrs = node.getAttributes();
		// getAttributes is null for nodes that are not elements, so such a node gives an empty
		// map.
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			// Upper-casing lets lookups such as RECORD_TYPE match any spelling in the file; two
			// names differing only in case collapse into one key, and the later one wins.
			String key = attrs.item(i).getNodeName().toUpperCase();
			String value = attrs.item(i).getNodeValue();
			// Any attribute whose name starts with COMMENT, for example COMMENT1, is decoded as
			// well.
			if (encoded.contains(key) || key.startsWith("COMMENT")) {
				try {
					// On a malformed escape the raw value is kept and only logged, so parsing goes
					// on.
					value = URLDecoder.decode(value, "UTF-8");
				} catch (Exception e) {
					Log.debug(InputTemplateXMLParser.class, "Undecodable attribute " + key + ": " + value);
				}
			} else if ("MAPNAME".equals(key) && "ERROR_STRING".equals(value)) {
				// A map name of ERROR_STRING is stored as MAP_ERROR_STRING.
				value = "MAP_ERROR_STRING";
			}
			map.put(key, value);
		}
		return map;
	}

	/** The element children of a node. */
	public static List<Element> children(Node node) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = node.getChildNodes();
		// Only Element nodes are kept; whitespace text and XML comments are skipped.
		for (int i = 0; i < nl.getLength(); i++) if (nl.item(i) instanceof Element) list.add((Element) nl.item(i));
		return list;
	}

	/** A template path as given, else below the account root. */
	public static File templateFile(String templateFile) {
		File f = new File(templateFile);
		// A path that exists as given, for example relative to the working directory, wins;
		// otherwise it is resolved under the account root.
		return f.exists() ? f : new File(BridgeGateController.getInstance().getAccountRootDir(), templateFile);
	}

	/**
	 * Reads the template into the body record and maps given (which keep what the caller put in
	 * them). With useCache a parsed copy is kept and reused for the file. Returns false when the
	 * file cannot be read.
	 */
	public boolean readTemplate(Record bodyRecord, Map<String, Object> header, String templateFile, HashMap fileHeader, HashMap fileFooter, boolean useCache) {
		// A null argument leaves this parser's own container in place.
		if (bodyRecord != null) body = bodyRecord;
		if (header != null) templateHeader = header;
		if (fileHeader != null) fileHeaderMap = fileHeader;
		if (fileFooter != null) fileFooterMap = fileFooter;
		// Without useCache, or when the lookup returns null, the file is parsed afresh.
		InputTemplateXMLParser cached = useCache ? getInputTemplateXMLParser(templateFile) : null;
		try {
			if (cached == null) {
				cached = new InputTemplateXMLParser();
				// Taken from the caller's header before parsing; when absent, String.valueOf
				// stores the text "null".
				cached.accountName = String.valueOf(templateHeader.get("ACCOUNT_NAME"));
				cached.load(DOM.parse(templateFile(templateFile)));
				// Only a fully loaded parser is cached, because a failure in load jumps to the
				// catch first.
				if (useCache) cacheTemplate(templateFile, cached);
			}
		} catch (Exception e) {
			Log.error(getClass(), "Could not read inbound template " + templateFile + ": " + e.getMessage());
			// The containers adopted above stay adopted even when false is returned.
			return false;
		}
		body.getRecordList().addAll(cached.body.getRecordList());
		// Only the top-level records are re-parented; deeper records keep their parents.
		for (Object r : cached.body.getRecordList()) ((Record) r).setParentRecord(body);
		// The caller's header entries win, so a caller's ACCOUNT_NAME survives a template value of
		// the same key.
		for (Map.Entry<String, Object> e : cached.templateHeader.entrySet()) if (!templateHeader.containsKey(e.getKey())) templateHeader.put(e.getKey(), e.getValue());
		// Unlike the header, template entries overwrite same-named keys already in the caller's
		// file maps.
		fileHeaderMap.putAll(cached.fileHeaderMap);
		fileFooterMap.putAll(cached.fileFooterMap);
		return true;
	}

	private void load(Document doc) throws BridgeGateException {
		for (Element section : children(doc.getDocumentElement())) {
			// FILE_HEADER children are merged into one flat map, where a repeated attribute keeps
			// the last value. FILE_FOOTER keeps each child's attributes under its upper-cased
			// element name, and unknown sections are ignored.
			if ("TEMPLATE_HEADER".equals(section.getNodeName())) readHeader(section);
			else if ("BODY".equals(section.getNodeName())) readBody(section);
			else if ("FILE_HEADER".equals(section.getNodeName())) for (Element e : children(section)) fileHeaderMap.putAll(attribs(e));
			else if ("FILE_FOOTER".equals(section.getNodeName())) for (Element e : children(section)) fileFooterMap.put(e.getNodeName().toUpperCase(), attribs(e));
		}
		// Relies on readHeader having stored CONDITIONLIST; the list is stored even when empty.
		ArrayList conditions = (ArrayList) templateHeader.get("CONDITIONLIST");
		for (Object o : conditions) {
			Condition c = (Condition) o;
			// The search goes through the whole tree; a condition whose type matches no record
			// stays only in the header list.
			Record r = body.getRecordByTypeDeep(body, c.getRecordType());
			if (r != null) r.getRecordMappingsForGUI().add(c);
		}
		// Runs only when the inherited saveReportableFields flag is set.
		if (saveReportableFields) saveReportableFields();
	}

	private void readHeader(Element header) {
		ArrayList conditions = new ArrayList();
		// Header children other than CONDITION and FIELDTYPE, such as INFO, are merged flat into
		// the header, with a later same-named attribute overwriting an earlier one.
		for (Element e : children(header)) {
			if ("CONDITION".equals(e.getNodeName())) conditions.add(condition(e));
			else if ("FIELDTYPE".equals(e.getNodeName())) {
				HashMap types = new HashMap();
				// Maps each type element's upper-cased name to its attributes; a second FIELDTYPE
				// element replaces the first map.
				for (Element t : children(e)) types.put(t.getNodeName().toUpperCase(), attribs(t));
				templateHeader.put("FIELDTYPE", types);
			} else templateHeader.putAll(attribs(e));
		}
		templateHeader.put("CONDITIONLIST", conditions);
	}

	/** A condition and its nested conditions; an empty PARENT means NONE. */
	public static Condition condition(Element e) {
		HashMap<String, String> a = attribs(e);
		// RECORDTYPE is accepted as the attribute name when RECORD_TYPE is absent.
		if (a.get("RECORDTYPE") != null && a.get("RECORD_TYPE") == null) a.put("RECORD_TYPE", a.get("RECORDTYPE"));
		if (a.get("PARENT") == null || a.get("PARENT").length() == 0) a.put("PARENT", "NONE");
		Condition c = new Condition(a);
		ArrayList children = new ArrayList();
		// Only CONDITION children recurse, so the nesting depth of the tree follows the XML.
		for (Element child : children(e)) if ("CONDITION".equals(child.getNodeName())) children.add(condition(child));
		c.setConditionList(children);
		return c;
	}

	private void readBody(Element bodyElement) throws BridgeGateException {
		// Record type to raw attributes; a repeated type keeps the later element's attributes.
		HashMap structureMap = new HashMap();
		List<Record> pending = new ArrayList<Record>();
		for (Element e : children(bodyElement)) {
			if (!"RECORD_TYPE".equals(e.getNodeName())) continue;
			HashMap<String, String> a = attribs(e);
			Record record = new Record(a);
			structureMap.put(record.getRecordType(), a);
			// Items are read before the parent is known, and the record's own type becomes the
			// default for its DATA fields.
			readItems(e, record, record.getRecordType());
			pending.add(record);
		}
		// Parents may come after their children in the file
		for (boolean progress = true; progress && !pending.isEmpty();) {
			progress = false;
			// Each pass works on a copy, so removing from pending is allowed, and it attaches
			// every record whose parent is already in the tree. Take the order C (parent B), B
			// (parent A), A (NONE): pass one attaches A, pass two attaches B, pass three attaches
			// C, and pass four finds nothing pending.
			for (Record r : new ArrayList<Record>(pending)) {
				Record parent = "NONE".equals(r.getParent()) ? body : body.getRecordByTypeDeep(body, r.getParent());
				if (parent != null) {
					r.setParentRecord(parent);
					parent.getRecordList().add(r);
					pending.remove(r);
					progress = true;
				}
			}
		}
		// Records whose parent type never appears are kept at the top level instead of being
		// dropped.
		for (Record r : pending) {
			r.setParentRecord(body);
			body.getRecordList().add(r);
		}
		templateHeader.put("STRUCTUREMAP", structureMap);
	}

	/** The children of a RECORD_TYPE or FIELD_GROUP element. */
	private void readItems(Element e, Record record, String recordType) throws BridgeGateException {
		for (Element c : children(e)) {
			String n = c.getNodeName();
			HashMap<String, String> a = attribs(c);
			if ("DATA".equals(n)) {
				// A DATA element without its own RECORD_TYPE takes the enclosing record's or
				// group's type.
				if (a.get("RECORD_TYPE") == null) a.put("RECORD_TYPE", recordType);
				Field f = new Field(a);
				f.setParentRecord(record);
				for (Element r : children(c)) {
					if ("EDIT_RULE".equals(r.getNodeName())) f.getEditRuleList().add(new EditRule(attribs(r)));
					else if ("CODELIST_REMOVE".equals(r.getNodeName())) f.setCodeListDeletions(new ArrayList<String>(Arrays.asList(attribs(r).get("CODES").split("\u001e"))));
					else if ("CODELIST_ADD".equals(r.getNodeName())) {
						HashMap<String, String> codes = new HashMap<String, String>();
						for (String kv : attribs(r).get("CODES").split("\u001e")) if (kv.indexOf('\u001f') > 0) codes.put(kv.substring(0, kv.indexOf('\u001f')), kv.substring(kv.indexOf('\u001f') + 1));
						f.setCodeListAdditions(codes);
					}
				}
				if ("TRUE".equalsIgnoreCase(a.get("REPORT_FIELD")) && f.getReportFieldName() != null) migrateReportableFields(f);
				if (f.getDataDepotID() != null || f.getDataDepot() != null) reconcileDataDepots(f);
				record.getFieldList().add(f);
			} else if ("FIELD_GROUP".equals(n)) {
				FieldGroup fg = new FieldGroup(a);
				fg.setParentRecord(record);
				// Group items are read recursively into the group, with the group's own record
				// type passed down when set.
				readItems(c, fg, fg.getRecordType() != null ? fg.getRecordType() : recordType);
				record.getFieldList().add(fg);
			} else if ("COMMENT".equals(n)) record.getFieldList().add(new CommentItem(a));
			else if ("FIELD".equals(n)) record.setField(new Field(a));
			else if ("QUERY".equals(n)) {
				record.setQueryType(a.get("QUERY_TYPE"));
				record.setQueryValue(a.get("VALUE"));
			} else if ("CLAUSE".equals(n)) {
				Clause clause = new Clause(a.get("TYPE"), a.get("VALUE"));
				// Only ARG children become clause fields.
				for (Element arg : children(c)) if ("ARG".equals(arg.getNodeName())) clause.getFieldList().add(new Field(attribs(arg)));
				record.getClauseList().add(clause);
			} else if ("QUERY_LINK".equals(n)) record.getQueryLinkList().add(new QueryLink(a));
			else if ("EDIT_RULE".equals(n)) record.addRule(new EditRule(a));
			else if ("TABLE".equals(n)) record.getTableList().add(a.get("TABLE_NAME"));
		}
	}

	/** A deep copy, so a cached template is never changed by a translation. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		InputTemplateXMLParser c = (InputTemplateXMLParser) super.clone();
		// How deep the body copy goes depends on Record.clone.
		c.body = (Record) body.clone();
		// The header is copied one level deep, so nested maps such as FIELDTYPE and STRUCTUREMAP
		// are the same objects in both; only CONDITIONLIST is replaced.
		c.templateHeader = new HashMap<String, Object>(templateHeader);
		ArrayList conditions = new ArrayList();
		// Each condition is cloned on its own, and a missing list becomes an empty one.
		if (templateHeader.get("CONDITIONLIST") != null) for (Object o : (ArrayList) templateHeader.get("CONDITIONLIST")) conditions.add(((Condition) o).clone());
		c.templateHeader.put("CONDITIONLIST", conditions);
		// New maps with the same values, so the footer's per-element maps are the same objects.
		c.fileHeaderMap = new HashMap(fileHeaderMap);
		c.fileFooterMap = new HashMap(fileFooterMap);
		return c;
	}
}
