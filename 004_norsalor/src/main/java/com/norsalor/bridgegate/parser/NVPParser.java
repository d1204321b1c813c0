package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>
 * Parser for Name-Value-Pair data. In certain instances, such as a simple string of name-value data
 * needs to be parsed and formatted, this parser is used. example: [DOC_TYPE]SUBMITTAL
 * [Sequence]1 [PageCount]2
 * </p>
 */
class NVPParser extends Parser {
    /* (non-Javadoc)
     * @see com.norsalor.bridgegate.parser.Parser#parseRecord(com.norsalor.
     * bridgegate.Record, java.lang.Object, com.norsalor.bridgegate.Relation)
     */
    @Override
    protected void parseRecord(Record record, Object oRecord,
            Relation relation) throws BridgeGateParseException {
        // The record must be a String; any other object fails here with a ClassCastException.
        String aRecord = (String) oRecord;
        // The running byte count grows by the character length of each record parsed.
        setByteCount(getByteCount() + aRecord.length());
        // for each record, you need to go through the list of fields
        // Set up vars for processing, id is the name of the field, for this name-value parsing, the
        // elementName or the mapName are the same name matching used in the xml
        // Get the list of fields for this record, iterate the list
        // for each field, look to see if it is defined in the nvp string
        int begin = 0;
        int pos = 0;
        int end = aRecord.length();
        String valBeginDelimiter = (String) getTranslatorInfo()
                .getTemplateHeader().get("VAL_BEGIN_DELIMITER");
        String valEndDelimiter = (String) getTranslatorInfo()
                .getTemplateHeader().get("VAL_END_DELIMITER");
        HashMap parsedVals = new HashMap();
        // first pass parse data
        while (pos <= aRecord.length()) {
            String key = null;
            begin = aRecord.indexOf(valBeginDelimiter, begin);
            end = aRecord.indexOf(valEndDelimiter, begin
                    + valBeginDelimiter.length());
            // There is no ending marker, you need to roll all the way to the
            // right
            if (end == -1 && begin > -1) {
                end = aRecord.length();
            }
            // We didn't find a new record, so need to quit
            if (begin == -1 || end == -1) {
                break;
            }
            // for the first pass, we are going to blind grab the items
            // the left side search is done to find the prev "]"
            // this is the left-right, id-value pair marker
            // for the prev one, go from your current position to this one
            // extract everything up to this position
            if (begin > 0) {
                key = aRecord.substring(pos, begin); // sometimes your left and
            } // prev right number are the
            // same number
            String value = null;
            if (end > 0) {
                value = aRecord.substring(
                        begin + valBeginDelimiter.length(), end);
                // The step past the end delimiter adds one, so it assumes a single-character end
                // delimiter.
                begin = end + 1;
                pos = begin;
            }
            // A value at position 0 has no key text before it and is dropped.
            if (key != null) { // no key, probably the first value sent to use
                // Keys are trimmed and upper-cased so the field lookup below ignores case; a
                // repeated key keeps its last value.
                parsedVals.put(key.trim().toUpperCase(), value);
            }
        }
        Iterator fmItr = record.getFieldList().iterator();
        // for each field in the list of mappings, retrieve the correct value
        // from the parsed vals hashmap
        while (fmItr.hasNext()) {
            Field field = (Field) fmItr.next();
            String mapName = field.getMapName().toUpperCase();
            String value = null;
            if (parsedVals.containsKey(mapName)) {
                value = (String) parsedVals.get(mapName);
            }
            value = processParsedValue(record.getRecordType(), field, value,
                    relation.getRelationMap(), 0/* indexOffset */);
        }
    }
}
