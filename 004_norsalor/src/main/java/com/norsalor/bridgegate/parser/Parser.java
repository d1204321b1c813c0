package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.IDataHandler;
import com.norsalor.bridgegate.IRelation;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.Translator;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.format.DataFormatter;
import com.norsalor.bridgegate.format.StandardBooleanFormatter;
import com.norsalor.bridgegate.format.StandardDateFormatter;
import com.norsalor.bridgegate.format.StandardFloatFormatter;
import com.norsalor.bridgegate.format.StandardIntegerFormatter;
import com.norsalor.bridgegate.format.StandardPackedIntFormatter;
import com.norsalor.bridgegate.format.StandardStringFormatter;
import com.norsalor.bridgegate.format.StandardZonedIntFormatter;
import com.norsalor.bridgegate.format.XMLStringFormatter;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.validator.IValidator;
import com.norsalor.bridgegate.workflow.WFSession;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses one inbound record at a time into the relation tree. The record definition of a line is
 * the one whose template condition (CONDITIONLIST of the header) matches it, else the first
 * record without a condition. Its relation is attached below the nearest relation of its parent
 * type (the top relation for NONE); the file header and trailer record types are kept aside.
 * The fields are read by parseRecord(Record, Object, Relation) of the data type's parser; this
 * base, a data handler's default parser, splits text records on the record's or the header's
 * DELIMITER.
 */
public class Parser implements IParser {

	private Translator translator;
	private TranslatorInfo translatorInfo;
	private WFSession wfSession;
	private IDataHandler dataHandlerThread;
	private IDataType dataType;
	private InboundTemplate inTemplate;
	private String wfItemId;
	private int recordNumber;
	private long byteCount;
	private Relation fileHeader;
	private Relation fileTrailer;
	private CharsetDecoder decoder;
	private String decoderCharset;
	private String inboundEncoding;

	/** The parser for a template FILETYPE. */
	public static Parser getParser(String fileType) {
		// The upper-cased type only picks the parser, and any unknown type gets the delimited
		// parser. The data type below is looked up with the type as given, or DELIMITED when it is
		// null or empty.
		String t = fileType == null ? "" : fileType.toUpperCase();
		Parser p;
		if ("CSV".equals(t) || "EXCEL".equals(t)) p = new CSVParser();
		else if ("FIXED_LENGTH".equals(t) || "SDF".equals(t)) p = new FixedLengthParser();
		else if ("EDI".equals(t)) p = new EDIParser();
		else if ("HL7".equals(t)) p = new HL7Parser();
		else if ("MULTI_DELIMITED".equals(t) || "MULIT_DELIMITED".equals(t)) p = new MultiDelimitedParser();
		else if ("NCPDP".equals(t)) p = new NCPDPParser();
		else if ("NVP".equals(t)) p = new NVPParser();
		else if ("DATABASE".equals(t)) p = new DatabaseParser();
		else if ("BYTEDELIMITED".equals(t)) p = new ByteDelimitedParser();
		else p = new DelimitedParser();
		p.setDataType(DataType.getDataType(fileType == null || fileType.length() == 0 ? "DELIMITED" : fileType));
		return p;
	}

	/** Whole-input parsing: the default parser works record by record only. */
	public IRelation parse() {
		return null;
	}

	public Relation parseRecord(Object aRecord, Relation relationIn, final String wfSvrName, final int currentWorkFlow) throws BridgeGateException {
		// Taken before anything else, since the header, the trailer and records whose parent is
		// NONE all hang from the top relation.
		Relation top = relationIn.getParentRelation("NONE");
		// Delimiters are handled before the record lookup, so conditions see the record in the
		// form its fields are read from.
		if (aRecord instanceof String) aRecord = processDelimiters((String) aRecord, relationIn);
		Record record = findRecord(aRecord, relationIn);
		// With no workflow session an unmatched record is fatal. Otherwise it is logged as a
		// translation error and skipped, and relationIn is returned so the next record attaches at
		// the same place.
		if (record == null) {
			String msg = LocalizedText.encodeKey("ERR_IN_COND_NOT_FOUND_FOR_REC") + " " + recordNumber;
			if (wfSession == null) throw new BridgeGateParseException(msg);
			wfSession.getStatusContainer(wfItemId).addTranslationError(msg);
			return relationIn;
		}
		Relation relation = new Relation();
		relation.setType(record.getRecordType());
		relation.setParsedRelationRecord(record);
		relation.setRecordNumber(recordNumber);
		String type = record.getRecordType();
		// The header and trailer point to the top relation but are not added to its children; they
		// are only kept in fileHeader and fileTrailer.
		if (type != null && type.equals(translatorInfo.getHeaderRecType())) {
			relation.setParentRelation(top);
			fileHeader = relation;
		} else if (type != null && type.equals(translatorInfo.getTrailerRecType())) {
			relation.setParentRelation(top);
			fileTrailer = relation;
		} else {
			// When no relation of the parent type is above the current one, the record attaches to
			// the top relation.
			Relation parent = "NONE".equals(record.getParent()) ? top : relationIn.getParentRelation(record.getParent());
			(parent == null ? top : parent).addRelation(relation);
		}
		// Fields are read after the relation is in the tree, so an exception here leaves it
		// attached with the fields read so far. The record count is only incremented when parsing
		// succeeds.
		parseRecord(record, aRecord, relation);
		translatorInfo.incrementRecordCount();
		return relation;
	}

	/**
	 * The record definition whose condition matches the data, else the first one without a
	 * condition. When several match (a segment used in several loops), the one whose parent
	 * record is nearest above the current relation wins.
	 */
	protected Record findRecord(Object aRecord, Relation current) {
		Record body = inTemplateBody();
		List conditions = (List) translatorInfo.getTemplateHeader().get("CONDITIONLIST");
		// Byte records are matched as text in the inbound encoding.
		if (aRecord instanceof byte[]) aRecord = recordText((byte[]) aRecord);
		if (aRecord instanceof String && conditions != null) {
			String line = (String) aRecord;
			String header = (String) translatorInfo.getTemplateHeader().get("DELIMITER");
			// A header DELIMITER of TAB means the tab character.
			String delimiter = "TAB".equals(header) ? "\t" : header;
			Record best = null;
			int bestDistance = Integer.MAX_VALUE;
			for (Object o : conditions) {
				Condition c = (Condition) o;
				// Conditions without a record type are skipped. A condition reads its field by
				// FIELDNUM only when a non-empty delimiter is known; otherwise it extracts from
				// the whole line.
				if (c.getRecordType() == null || !c.matches(x -> x.getFieldNum() > 0 && delimiter != null && delimiter.length() > 0 ? getFieldDataFromRecord(line, wfItemId, x, delimiter) : x.extract(line, null))) continue;
				Record r = body.getRecordByTypeDeep(body, c.getRecordType());
				// A matching condition whose record type is not in the body scores MAX_VALUE. A
				// later match then replaces it, because best is still null.
				int d = r == null ? Integer.MAX_VALUE : distance(current, r.getParent());
				// Strict less-than: on equal distance the condition listed first wins.
				if (best == null || d < bestDistance) {
					best = r;
					bestDistance = d;
				}
			}
			// If no match resolved to a record, the first record without a condition is used.
			if (best != null) return best;
		}
		return firstUnconditioned(body, conditions);
	}

	/** A record the byte data handler delivers, as text in the inbound encoding. */
	protected String recordText(byte[] record) {
		// A null inbound encoding means UTF-8; an unknown charset name makes Charset.forName
		// throw.
		return new String(record, Charset.forName(getInboundEncoding() == null ? "UTF-8" : getInboundEncoding()));
	}

	/** How many relations up from current the parent type is (the top relation for NONE). */
	private static int distance(Relation current, String parentType) {
		int d = 0;
		// Example: if current is of type B, its parent is of type A, and A's parent is the root,
		// then parent type A gives 1 and NONE gives 2.
		for (Relation r = current; r != null; r = r.getParentRelation(), d++) {
			if (parentType != null && parentType.equals(r.getType())) return d;
			// MAX_VALUE - 1 for a parent type that is not above current still ranks ahead of a
			// record that was not found (MAX_VALUE).
			if (r.getParentRelation() == null) return "NONE".equals(parentType) ? d : Integer.MAX_VALUE - 1;
		}
		return Integer.MAX_VALUE - 1;
	}

	/**
	 * Depth first: the children of a conditioned record are searched before its next sibling. With
	 * no conditions at all, the first record is returned.
	 */
	private Record firstUnconditioned(Record parent, List conditions) {
		for (Object o : parent.getRecordList()) {
			Record r = (Record) o;
			boolean conditioned = false;
			if (conditions != null) for (Object c : conditions) conditioned |= r.getRecordType() != null && r.getRecordType().equals(((Condition) c).getRecordType());
			if (!conditioned) return r;
			Record child = firstUnconditioned(r, conditions);
			if (child != null) return child;
		}
		return null;
	}

	private Record inTemplateBody() {
		// Without a body record, a new empty Record is searched.
		return translatorInfo.getBodyRecord() != null ? translatorInfo.getBodyRecord() : new Record();
	}

	/** The value of field FIELDNUM of a delimited record (1-based), "" past its end. */
	protected String getFieldDataFromRecord(String aRecord, String wfItemId, Condition condition, String delimiter) {
		return parseFlatFieldFromRecord(aRecord, wfItemId, condition, delimiter);
	}

	protected String parseFlatFieldFromRecord(String aRecord, String wfItemId, Condition condition, String delimiter) {
		// The delimiter is quoted so characters such as | are matched literally. The limit -1
		// keeps trailing empty fields, so "A|B||" has 4 fields and FIELDNUM 4 gives "".
		String[] parts = aRecord.split(java.util.regex.Pattern.quote(delimiter), -1);
		// FIELDNUM 0 or one past the last field gives "", not null.
		return condition.getFieldNum() > 0 && condition.getFieldNum() <= parts.length ? parts[condition.getFieldNum() - 1] : "";
	}

	/** Hook for formats whose records carry their own delimiters; returns the record to parse. */
	protected String processDelimiters(String aRecord, Relation relation) {
		return aRecord;
	}

	/** Reads the fields of one record into its relation: text split on the field delimiter. */
	protected void parseRecord(Record record, Object rawRecord, Relation relation) throws BridgeGateParseException {
		String text = rawRecord instanceof byte[] ? recordText((byte[]) rawRecord) : String.valueOf(rawRecord);
		// Byte records add their byte length; text records add their character count.
		setByteCount(getByteCount() + (rawRecord instanceof byte[] ? ((byte[]) rawRecord).length : text.length()));
		String delimiter = record.getDelimiter();
		// A record's own delimiter takes precedence over the header DELIMITER.
		if (delimiter == null || delimiter.length() == 0) delimiter = (String) translatorInfo.getTemplateHeader().get("DELIMITER");
		if ("TAB".equals(delimiter)) delimiter = "\t";
		// With no delimiter, the whole record is field 1.
		String[] values = delimiter == null || delimiter.length() == 0 ? new String[] { text } : text.split(java.util.regex.Pattern.quote(delimiter), -1);
		int position = 0;
		for (Object o : record.getFieldList()) {
			if (!(o instanceof Field)) continue;
			Field f = (Field) o;
			// Only Field entries are counted, CONSTANT ones included. With fields a, b (CONSTANT)
			// and c, and no FIELDNUMBER, c reads value 3.
			position++;
			int n = f.getFieldNumber() > 0 ? f.getFieldNumber() : position;
			// A field past the end of the record gets null here, unlike the "" a condition gets.
			String value = "CONSTANT".equals(f.getFieldType()) ? f.getValue() : n <= values.length ? values[n - 1] : null;
			processParsedValue(record.getRecordType(), f, value, relation.getRelationMap(), 0);
		}
	}

	/** The formatter for a field's type; XML text is not un-quoted as CSV text is. */
	protected DataFormatter formatterFor(Field field) {
		String t = field.getFieldType();
		if ("DATE".equals(t) || "TIME".equals(t) || "DATETIME".equals(t)) return new StandardDateFormatter(translatorInfo);
		if ("INTEGER".equals(t) || "NUMERIC".equals(t)) return new StandardIntegerFormatter(translatorInfo);
		if ("FLOAT".equals(t) || "DOUBLE".equals(t)) return new StandardFloatFormatter(translatorInfo);
		if ("BOOLEAN".equals(t)) return new StandardBooleanFormatter(translatorInfo);
		if ("PACKED_INT".equals(t)) return new StandardPackedIntFormatter(translatorInfo, wfSession == null ? null : wfSession.getStatusContainer(wfItemId));
		if ("ZONED_INT".equals(t)) return new StandardZonedIntFormatter(translatorInfo, wfSession == null ? null : wfSession.getStatusContainer(wfItemId));
		// The typed formatters above are chosen first, so dates and numbers in XML data use the
		// standard formatters too.
		if (dataType != null && dataType.isXML()) return new XMLStringFormatter(translatorInfo);
		return new StandardStringFormatter(translatorInfo);
	}

	public String processParsedValue(String recordType, Field field, String value, Map relationMap, int seqIndex) throws BridgeGateParseException {
		return processParsedValue(recordType, field, value, relationMap, false, null, seqIndex);
	}

	protected String processParsedValue(String recordType, Field field, String value, Map relationMap, Object parsedValue, int seqIndex) throws BridgeGateParseException {
		return processParsedValue(recordType, field, value, relationMap, false, parsedValue, seqIndex);
	}

	/**
	 * Formats a parsed value by its field's type and puts it in the relation map under the field's
	 * map name; a repeating field keeps a list, indexed by seqIndex. A value already converted
	 * (preFormatted, e.g. a database date) is stored as given. Returns the value as text.
	 */
	@SuppressWarnings("unchecked")
	protected String processParsedValue(String recordType, Field field, String value, Map relationMap, boolean preFormatted, Object parsedValue, int seqIndex) throws BridgeGateParseException {
		// With no map name the value is returned unformatted and nothing is stored.
		if (field == null || field.getMapName() == null) return value;
		// A value the caller already stored in the map (a database date) is kept
		if (preFormatted && relationMap.get(field.getMapName()) != null) return value;
		Object data = parsedValue != null ? parsedValue : value;
		// A given parsedValue is stored as it is, without formatting.
		if (!preFormatted && parsedValue == null) {
			try {
				data = formatterFor(field).format(value, field).getValue();
			} catch (RuntimeException e) {
				// Formatter runtime exceptions are rethrown with the record type and map name of
				// the field.
				throw new BridgeGateParseException(LocalizedText.encodeKey("ERR_FORMAT_FIELD") + " " + recordType + "." + field.getMapName() + ": " + e.getMessage(), e);
			}
		}
		// Updates to the map are made while holding the map's own monitor.
		synchronized (relationMap) {
			if (field.isRepeatingField()) {
				Object old = relationMap.get(field.getMapName());
				List list = old instanceof List ? (List) old : new ArrayList();
				while (list.size() <= seqIndex) list.add(null);
				list.set(seqIndex, data);
				relationMap.put(field.getMapName(), list);
			} else if (data != null) relationMap.put(field.getMapName(), data);
		}
		// Returns the formatted value as text, not the raw input.
		return data == null ? null : data.toString();
	}

	/** Sets up the decoder for a field's bytes: the inbound encoding, or UTF-8. */
	protected void setupDecoder(Field field) {
		String cs = getInboundEncoding() == null ? "UTF-8" : getInboundEncoding();
		// The decoder is rebuilt only when the charset changes. Malformed or unmappable bytes
		// become replacement characters instead of throwing.
		if (decoder == null || !cs.equals(decoderCharset)) {
			decoder = Charset.forName(cs).newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
			decoderCharset = cs;
		}
	}

	/**
	 * A field of type KANJI in EBCDIC data must start with the shift-out byte (0x0E); a field that
	 * does not is reported as a translation error.
	 */
	protected void checkKanjiOnly(byte firstByte, Field field, String encoding) {
		// Only checked for KANJI fields in an encoding named EBCDIC. Reporting needs a workflow
		// session.
		if ("KANJI".equals(field.getFieldType()) && encoding != null && encoding.toUpperCase().contains("EBCDIC") && firstByte != 0x0E)
			getWfSession().getStatusContainer(wfItemId).addTranslationError(LocalizedText.encodeKey("ERR_KANJI_ONLY") + " " + field.getMapName() + " " + recordNumber);
	}

	protected CharsetDecoder getDecoder() {
		if (decoder == null) setupDecoder(null);
		return decoder;
	}

	protected ByteBuffer wrapBytes(int begin, int end, byte[] bytes) {
		// The range is clipped to the array. With 10 bytes, begin 8 and end 15 give offset 8 and
		// length 2; begin 12 gives offset 10 and length 0.
		int e = Math.min(end, bytes.length);
		return ByteBuffer.wrap(bytes, Math.min(begin, e), Math.max(0, e - begin));
	}

	/** Runs the translator's validator over the last relation; returns its report. */
	public String validateLastRelation(Relation relation) throws BridgeGateException {
		IValidator v = translator == null ? null : translator.getDataValidator();
		// No translator or no validator gives "".
		return v == null ? "" : v.validateLastRelation();
	}

	public void queueOutRecord(Relation relation, WFSession session, TranslatorInfo ti) throws BridgeGateParseException, BridgeGateException {
		dataHandlerThread.queueOutRecord(relation, session, ti);
	}

	public void createOutRecord(Relation relation, WFSession session, TranslatorInfo ti) throws BridgeGateException {
		dataHandlerThread.createOutRecord(relation, ti);
	}

	public Translator getTranslator() { return translator; }
	/** The translator, and its translator info, which the handlers read through the parser. */
	public void setTranslator(Translator t) {
		translator = t;
		// The translator info is replaced only when the translator has one; a null translator
		// keeps the previous info.
		if (t != null && t.getTranslatorInfo() != null) translatorInfo = t.getTranslatorInfo();
	}
	public TranslatorInfo getTranslatorInfo() { return translatorInfo; }
	public void setTranslatorInfo(TranslatorInfo ti) { translatorInfo = ti; }
	public WFSession getWfSession() { return wfSession; }
	public void setWfSession(WFSession s) { wfSession = s; }
	public void setDataHandlerThread(IDataHandler dh) { dataHandlerThread = dh; }
	public IDataType getDataType() { return dataType; }
	public void setDataType(IDataType dt) { dataType = dt; }
	public boolean isLargeTranslateOption() { return false; }
	public String getWfItemId() { return wfItemId; }
	public void setWfItemId(String id) { wfItemId = id; }
	public InboundTemplate getInTemplate() { return inTemplate; }
	public void setInTemplate(InboundTemplate it) { inTemplate = it; }
	/**
	 * Without a workflow session, the item id is used as the key.
	 */
	public String getWfKey() { return wfSession == null ? wfItemId : wfSession.getWorkflow().getWfKey(); }
	public int getRecordNumber() { return recordNumber; }
	public void setRecordNumber(int n) { recordNumber = n; }
	public Relation getFileHeader() { return fileHeader; }
	public Relation getFileTrailer() { return fileTrailer; }
	public String getInboundEncoding() { return inboundEncoding; }
	public void setInboundEncoding(String s) { inboundEncoding = s; }
	public long getByteCount() { return byteCount; }
	protected void setByteCount(long n) { byteCount = n; }
}
