/*
 * Splits one text record into fields by walking a character cursor, recordPos, that carries over
 * from field to field, handling quoted fields, doubled quotes and stray quotes. The delimiter
 * comes from the record, is forced to a comma for Excel data, falls back to the template header,
 * and the keyword TAB becomes a tab character for non-CSV data. Each field's substring, or a
 * CONSTANT field's value, goes to processParsedValue. A missing delimiter in the first field is
 * reported as a translation error, but parsing continues.
 */
package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.util.Iterator;

class CSVParser extends Parser
{
    @Override
    protected void parseRecord(Record oRecord, Object rawRecord, Relation relation) throws BridgeGateParseException
    {
        String textRecord = ((String)rawRecord);
        int textRecordLength = textRecord.length();
        String delimiter = oRecord.getDelimiter();
        // Here the byte count grows by the record's character count.
        setByteCount(getByteCount() + textRecordLength);
        if (getDataType().isEXCEL())
        {
            delimiter = ",";
        }

        if (delimiter == null || delimiter.length() == 0)
        {
            // fall back to the delimiter from the template header
            delimiter = (String) getTranslatorInfo().getTemplateHeader().get( "DELIMITER" );
        }
        String newDelimiter = delimiter;
        int delimiterLen = delimiter.length();
        int csvLen = 0;

        // csvLen is 1 for CSV, Excel and tab-separated data, and 0 otherwise.
        if (getDataType().isCSV() || getDataType().isEXCEL())
        {
            csvLen = 1;
            delimiterLen = delimiter.length();
        }
        else
        {
            if (delimiter.equals("TAB"))
            {
                csvLen = 1;
                delimiter = "\t";
                delimiterLen = 1;
            }
        }

        int begin = 0;
        int end = 0;

        Field oField = null;
        int recordPos = 0;
        int endField = 0;
        boolean fieldQuoted;
        boolean endFound = false;
        boolean endOfRec = false;
        //
        // For each field in a record
        // Even if the parsing fails for one field, we should let go all the other fields
        //
        Iterator fmItr = oRecord.getFieldList().iterator();
        while (fmItr.hasNext())
        {
            oField = (Field) fmItr.next();
            String fieldType = oField.getFieldType();
            newDelimiter = delimiter;
            begin = recordPos;
            // Every field starts where the previous field's scan left recordPos. Once recordPos
            // passes the end, endOfRec is set and never cleared, so the remaining non-constant
            // fields get null.
            if (begin > -1 && recordPos < textRecordLength && textRecordLength > 0)
            {
                endFound = false;
                fieldQuoted = false;
                //check for quoted field
                for (int i = begin; i < textRecordLength; i++)
                {
                    char c = textRecord.charAt(i);
                    if (c == '"')
                    {
                        fieldQuoted = true;
                        recordPos = i + 1;
                        begin = i;
                        break;
                    }
                    else if (!Character.isWhitespace(c))
                    {
                        break;
                    }
                }

                boolean checkForDelim = false;
                int rollbackCount = 0;
                //check for delim
                while (!endFound && recordPos < textRecordLength)
                {
                    char c = textRecord.charAt(recordPos);
                    if (c == '"')
                    {
                        if (++recordPos < textRecordLength)
                        {
                            c = textRecord.charAt(recordPos);
                        }
                        // A quote not followed by another quote ends a quoted field. In an
                        // unquoted field it is only logged at debug level, and the scan still
                        // checks for a delimiter.
                        if (c != '"')
                        {
                            if (!fieldQuoted)
                            {
                                StringBuffer errStr = new StringBuffer(LocalizedText.encodeKey(
                                        "ERR_IN_DATA_NOT_MATCH_TEM_REC_") + "\n" + textRecord);
                                Log.debug(getClass(), errStr);
                                Log.debug(getClass(), "Single doublequote found in record at position " + recordPos +
                                        ". Check the output for this record. It may be off by one field. \n" +
                                        " Record=" + textRecord);
                            }
                            // end of field ("",")
                            checkForDelim = true;
                        }
                        else /* found "" - a literal quote in the data
                                   peek ahead for a delim to decide if this is
                                   a closing quote followed by unquoted data or a literal quote 
                                   i.e. "A""A" BB"
                                   """AA"""
                        */
                        {
                            // For a doubled quote, a delimiter right after the second quote means
                            // the field is closed; otherwise the pair is a literal quote and the
                            // scan moves on.
                            if (recordPos + 1 < textRecordLength && delimiter.charAt(0) == textRecord.charAt(recordPos + 1))
                            {
                                checkForDelim = true;
                            }
                        }
                    }
                    int endQuotePos = -1;
                    // Inside a quoted field the delimiter is tested only right after a closing
                    // quote, so delimiters within the quotes stay part of the data.
                    if (checkForDelim || !fieldQuoted)
                    {
                        if (fieldQuoted)
                        {	// mark closing quote for substr() below
                            // endQuotePos is the position just after the closing quote, so the
                            // field end leaves out any whitespace skipped next.
                            endQuotePos = recordPos;
                        }
                        //skip any white space
                        while ((c == ' ' || c == '\t') && delimiter.indexOf(c) < 0)
                        {
                            if (++recordPos < textRecordLength)
                            {
                                c = textRecord.charAt(recordPos);
                            }
                            else if (recordPos >= textRecordLength)
                            {
                                break;
                            }
                        }
                        endFound = true;
                        for (int delimPos = 0; delimPos < delimiterLen; delimPos++)
                        {
                            if (c == delimiter.charAt(delimPos))
                            {
                                if (endQuotePos == -1)
                                {
                                    endField = recordPos;
                                }
                                else
                                {
                                    endField = endQuotePos;
                                }

                                recordPos++;
                            }
                            else
                            {
                                endFound = false;
                                checkForDelim = false;
                                // After a failed check in a quoted field, stepping back one
                                // cancels the increment below so the character after the closing
                                // quote is examined again, at most 10 times per field.
                                if (fieldQuoted && rollbackCount < 10)
                                {	// step back one position
                                    recordPos--;
                                    rollbackCount++;
                                }
                                break;
                            }
                        }
                    }

                    if (!endFound)
                    {
                        recordPos = recordPos + 1;  //increment the loop by 1
                    }
                }
                if (endFound)
                {
                    // endField can still hold a value from an earlier field; when it lies before
                    // begin, the cursor position is used as the end instead.
                    if (endField >= begin)
                    {
                        end = endField;
                    }
                    else
                    {
                        end = recordPos;
                        Log.debug(getClass(), "parser.parsecsvrecord line 443");
                    }
                }
                else
                {
                    end = -1;
                }
            }
            else
            {
                endOfRec = true;
            }
            String value = null;
            if (fieldType == "CONSTANT")
            {
                value = oField.getValue();
            }
            else if (!endOfRec && begin > -1 && begin < textRecordLength)
            {

                if (end >= 0)
                {
                    if (end < begin)
                    {
                        end = textRecordLength;
                    }
                    value = textRecord.substring(begin, end);
                    delimiterLen = newDelimiter.length();
                    begin = end + delimiterLen;
                }
                else
                {
                    // With no delimiter found, the field takes the rest of the record, as the c
                    // does in the example above. Only a field starting at position 0 is reported
                    // as an error, naming the delimiter and the record number.
                    value = textRecord.substring(begin, textRecordLength);
                    if (begin == 0)
                    {
                        //add error to state
                        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                                "ERR_UNABLE_TO_FIND_FIELD_DEL"));
                        dt.setNextPlaceHolder(delimiter);
                        dt.setNextPlaceHolder("" + getRecordNumber());
                        getWfSession().getStatusContainer(getWfItemId()).addTranslationError(
                                new BridgeGateException(dt.getText()));
                    }
                    begin = end + csvLen;
                }
            }
            // CONSTANT fields and fields past the end of the record reach processParsedValue with
            // their constant value or with null.
            value = processParsedValue(oRecord.getRecordType(), oField, value, relation.getRelationMap(), null, 0);
        }
    }
}
