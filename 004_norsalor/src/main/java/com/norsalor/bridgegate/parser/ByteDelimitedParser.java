/*
 * Splits one byte-array record into fields, using a delimiter from the record or else from the
 * template header, and hands each decoded field to processParsedValue. The cursor begin moves
 * through the record across the whole field loop, so fields are taken in template order. Unquoted
 * fields are found by a byte search. Quoted fields are decoded from the cursor onward and matched
 * with a regex. A failure in one field becomes a translation error on the work item, and parsing
 * continues with the next field.
 */
package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ByteDelimitedParser extends FixedLengthParser
{

    private String lastDelim;
    private Pattern lastPattern;

    @Override
    protected void parseRecord( Record oRecord, Object rawRecord, Relation relation ) throws BridgeGateParseException
    {
        byte[] byteRecord = (byte[]) rawRecord;
        // Running byte total, grown by the length of each record.
        setByteCount( getByteCount() + byteRecord.length );
        int byteLen = byteRecord.length;
        int csvLen = 0;
        int begin = 0;
        int end = 0;
        Field oField = null;
        boolean endOfRec = false;
        String delimiter = oRecord.getDelimiter();
        if (delimiter == null || delimiter.length() == 0)
        {
            delimiter = (String) getTranslatorInfo().getTemplateHeader().get( "DELIMITER" );
            if (delimiter == null || delimiter.length() == 0)
            {
                // no delimiter in the record or the template header
                delimiter = "";
                // With no delimiter, csvLen equals the record length and the empty delimiter makes
                // indexOf return -1, so an unquoted first field takes the whole record.
                csvLen = byteLen;
            }
        }

        // The delimiter length is counted in bytes of the platform default charset, not the
        // inbound encoding.
        int delimiterLen = delimiter.getBytes().length;
        byte[] delimiterBytes = delimiter.getBytes();
        //
        // For each field in a record
        // Even if the parsing fails for one field, we should let go all the other fields
        //
        Iterator fmItr = oRecord.getFieldList().iterator();
        while (fmItr.hasNext())
        {
            oField = (Field) fmItr.next();
            String fieldType = oField.getFieldType();
            // Parse the input data for one field
            setupDecoder( oField );
            boolean fieldQuoted = false;
            // Once begin reaches the record end, endOfRec is set and never cleared, so every later
            // non-constant field gets a null value.
            if (begin > -1 && begin < byteLen && byteLen > 0)
            {
                //check for quoted field
                for (int i = begin; i < byteLen; i++)
                {
                    char c = (char) byteRecord[i];
                    if (c == '"')
                    {
                        fieldQuoted = true;
                        begin = i;
                        break;
                    }
                    else if (!Character.isWhitespace( c ))
                    {
                        break;
                    }
                }
            }
            else
            {
                endOfRec = true;
            }
            end = -1;
            try
            {
                if (fieldQuoted && !endOfRec)
                {
                    Pattern pat = getClosingQuotedPattern( delimiter );
                    ByteBuffer recByteBuffer = ByteBuffer.wrap( byteRecord, begin, byteLen - begin );
                    // Only the bytes from begin on are decoded, and character offsets of the match
                    // are converted back to byte offsets.
                    String recText = getDecoder().decode( recByteBuffer ).toString();
                    Matcher matcher = pat.matcher( recText );
                    if (matcher.find())
                    {
                        // Re-encoding the matched prefix turns the character offset into a byte
                        // offset. Example: for record "a,b",c with a comma delimiter, the match ",
                        // starts at character 4, so end is 4 and delimiterLen becomes 2 (quote
                        // plus comma), which puts the next field at byte 6, the c.
                        end = begin + recText.substring( 0, matcher.start() ).getBytes( getDecoder().charset() ).length;
                        delimiterLen = recText.substring( matcher.start(), matcher.end() ).getBytes( getDecoder().charset() ).length; //scarf up the delimiter
                    }
                    else
                    { //missing closing quote 
                        // Without a closing quote, end stays -1, which is below csvLen, so the
                        // field takes the rest of the record.
                        end = -1;
                    }
                }
                else if (!endOfRec)
                {
                    end = indexOf( byteRecord, delimiterBytes, begin );
                    // Reset here because a quoted field may have widened delimiterLen to cover its
                    // closing quote and whitespace.
                    delimiterLen = delimiterBytes.length;
                }

                String value = null;
                if (fieldType == "CONSTANT")
                {
                    value = oField.getValue();
                }
                else if (!endOfRec && begin > -1 && begin < byteLen)
                {

                    // end >= csvLen means a delimiter was found. Otherwise (end is -1, or csvLen
                    // equals the record length) the field runs to the end of the record.
                    if (end >= csvLen)
                    {
                        ByteBuffer fieldBytes = wrapBytes( begin, end, byteRecord );
                        value = getDecoder().decode( fieldBytes ).toString();
                        checkKanjiOnly( byteRecord[begin], oField, getInboundEncoding() );
                        begin = end + delimiterLen;
                    }
                    else
                    {
                        ByteBuffer fieldBytes = wrapBytes( begin, byteLen, byteRecord );
                        value = getDecoder().decode( fieldBytes ).toString();
                        checkKanjiOnly( byteRecord[begin], oField, getInboundEncoding() );
                        // The field took the rest of the record, so later fields hit end of
                        // record.
                        begin = byteLen;
                    }
                }

                // For a quoted field, end points at the closing quote, so a quote is appended to
                // the value unless the translator info reports isUncsv.
                if (fieldQuoted && !getTranslator().getTranslatorInfo().isUncsv())
                {
                    value += '"';
                }
                // Reformat the value according to attribute
                value = processParsedValue( oRecord.getRecordType(), oField, value, relation.getRelationMap(), 0 );
            }
            catch (Exception e)
            {
                // Any exception, including one from processParsedValue, adds a localized
                // translation error with the message and lets the remaining fields be parsed.
                e.printStackTrace();
                String msg = "";
                if (e.getMessage() != null && e.getMessage().length() > 0)
                {
                    msg = e.getMessage();
                }
                getWfSession().getStatusContainer( getWfItemId() ).addTranslationError( LocalizedText.encodeKey( "ERR_READ_PARSE_DATA_" ) + msg );
            }
        }
    }

    //return the index of the delimiter
    private int indexOf(byte[] byteRecord, byte[] delimiter, int startPosition)
    {
        // Simple search for the first index at or after startPosition where every delimiter byte
        // matches. Example: ab||c with || from 0 gives 2. An empty delimiter never matches, so the
        // result is -1.
        int index = -1;
        for (int i = startPosition; i < byteRecord.length; i++) {
            boolean delimiterFound = false;
            for (int j = 0; j < delimiter.length; j++) {
                // The bounds check makes a delimiter cut off by the end of the record count as no
                // match.
                if (i + j < byteRecord.length && byteRecord[i + j] == delimiter[j]) {
                    delimiterFound = true;
                } else {
                    delimiterFound = false;
                    break;
                }
            }
            if (delimiterFound) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    private Pattern getClosingQuotedPattern( String delimiter )
    {
        if (lastDelim != null && lastDelim.equals( delimiter ))
        {
            return lastPattern;
        }
        //match close quote followed by any whitespace followed by the delimiter
        String regEx = "\\\"\\s*\\Q" + delimiter + "\\E";
        // \Q...\E quotes the delimiter so characters such as | or . match literally; any
        // whitespace may sit between the closing quote and the delimiter.
        lastPattern = Pattern.compile( regEx );
        return lastPattern;
    }

}
