/*
 * Holds the working state of one translation run: the inbound template header map, the body
 * record, the record layout (a line delimiter or a fixed line length), the outbound template
 * parsers, and the counters and flags that callers update as records are read. TRIMDATA, UNCSV and
 * URLDECODE are looked up in the header map on every call. The two validation flags are read only
 * when setTemplateHeader runs and are then stored in fields. Set the header before reading
 * isValidateInboundData or isSegmentValidateInboundData.
 */
package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * What one translation runs with: the inbound template's header and body record, the record
 * layout (line delimiter or line length), the outbound template parsers the relations go to,
 * and the counters of the run. Header flags: TRIMDATA, UNCSV, URLDECODE, VALIDATE_DATA,
 * SEGMENT_VALIDATE_DATA, FILE_HEADER_RECORD_TYPE, FILE_TRAILER_RECORD_TYPE.
 */
public class TranslatorInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> templateHeader = new HashMap<String, Object>();
	private Record bodyRecord;
	private ArrayList<OutputTemplateXMLParser> outTemplateParsers = new ArrayList<OutputTemplateXMLParser>();
	private String lineDelimiter;
	private int lineLength;
	private int recordCount;
	/**
	 * Relation positions are counted from 1, not 0.
	 */
	private int nextRelationPos = 1;
	private String currentGroupByVal;
	private String lastGroupByVal;
	private boolean dataExists;
	private boolean templateFound;
	private boolean validateInboundData;
	private boolean segmentValidateInboundData;
	private boolean stopTranslatingOnError;
	private boolean calledSendDataIfBodyIsEmpty;

	/**
	 * String.valueOf turns a missing key into "null", so an absent flag counts as false. A Boolean
	 * TRUE, or the text "true" in any letter case, counts as true.
	 */
	private boolean flag(String key) {
		return "TRUE".equalsIgnoreCase(String.valueOf(templateHeader.get(key)));
	}

	public Map<String, Object> getTemplateHeader() { return templateHeader; }
	public Map<String, Object> getTemplateheader() { return templateHeader; }

	@SuppressWarnings("unchecked")
	public void setTemplateHeader(Map<String, ?> th) {
		// A null header becomes an empty map, so flag and the record-type getters never
		// dereference null. Otherwise the caller's map object itself is kept, so later changes to
		// it show up in the flag getters.
		templateHeader = th == null ? new HashMap<String, Object>() : (Map<String, Object>) th;
		// The OR keeps validation switched on once it is on. A later header without VALIDATE_DATA
		// does not turn it off; only setValidateInboundData(false) does.
		validateInboundData = validateInboundData || flag("VALIDATE_DATA");
		segmentValidateInboundData = segmentValidateInboundData || flag("SEGMENT_VALIDATE_DATA");
	}

	public Record getBodyRecord() { return bodyRecord; }
	public void setBodyRecord(Record r) { bodyRecord = r; }
	public ArrayList<OutputTemplateXMLParser> getOutTemplateParsers() { return outTemplateParsers; }
	public String getLineDelimiter() { return lineDelimiter; }
	public void setLineDelimiter(String s) { lineDelimiter = s; }
	public int getLineLength() { return lineLength; }
	public void setLineLength(int n) { lineLength = n; }
	/**
	 * The value under this key, like the one under FILE_TRAILER_RECORD_TYPE, must be a String or
	 * be absent, because it is cast.
	 */
	public String getHeaderRecType() { return (String) templateHeader.get("FILE_HEADER_RECORD_TYPE"); }
	public String getTrailerRecType() { return (String) templateHeader.get("FILE_TRAILER_RECORD_TYPE"); }
	public boolean isTrimData() { return flag("TRIMDATA"); }
	public boolean isUncsv() { return flag("UNCSV"); }
	public boolean isUrlDecode() { return flag("URLDECODE"); }
	public int getRecordCount() { return recordCount; }
	public void incrementRecordCount() { recordCount++; }
	public int getNextRelationPos() { return nextRelationPos; }
	public void setNextRelationPos(int n) { nextRelationPos = n; }
	public String getCurrentGroupByVal() { return currentGroupByVal; }
	public void setCurrentGroupByVal(String s) { currentGroupByVal = s; }
	public String getLastGroupByVal() { return lastGroupByVal; }
	public void setLastGroupByVal(String s) { lastGroupByVal = s; }
	public boolean isDataExists() { return dataExists; }
	public void setDataExists(boolean b) { dataExists = b; }
	public boolean isTemplateFound() { return templateFound; }
	public void setTemplateFound(boolean b) { templateFound = b; }
	public boolean isValidateInboundData() { return validateInboundData; }
	public void setValidateInboundData(boolean b) { validateInboundData = b; }
	public boolean isSegmentValidateInboundData() { return segmentValidateInboundData; }
	public void setSegmentValidateInboundData(boolean b) { segmentValidateInboundData = b; }
	public boolean isStopTranslatingOnError() { return stopTranslatingOnError; }
	public void setStopTranslatingOnError(boolean b) { stopTranslatingOnError = b; }
	public boolean isCalledSendDataIfBodyIsEmpty() { return calledSendDataIfBodyIsEmpty; }
	public void setCalledSendDataIfBodyIsEmpty(boolean b) { calledSendDataIfBodyIsEmpty = b; }

	@Override
	public String toString() {
		// A header without a TEMPLATE entry prints as "TranslatorInfo null".
		return "TranslatorInfo " + templateHeader.get("TEMPLATE") + " records=" + recordCount + " outbounds=" + outTemplateParsers.size();
	}
}
