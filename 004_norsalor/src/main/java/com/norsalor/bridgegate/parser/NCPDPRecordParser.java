package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * This class Parses the NCPDP Record content
 */
public class NCPDPRecordParser {

    /** Data being parsed */
    private String data;

    /** The delimiter for the NCPDP Record */
    private String delimiter;

    /** Tokens being parsed */
    private Queue<String> tokens = null;

    /** Parent Record being parsed */
    private Record parentRecord = null;

    /** the current token being processed */
    private String currentToken = null;

    /**
     * Get the current record data
     * 
     * @return the data to parse
     */
    public String getData() {
        return data;
    }

    /**
     * Set the current record data to parse
     * 
     * @param data
     *            the data to set
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * Get the delimiter for this record
     * 
     * @return the delimiter
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * Set the delimiter for this record
     * 
     * @param delimiter
     *            the delimiter
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Parses the record
     */
    public void parseRecord() {
        if (data == null) {
            throw new IllegalStateException("No record specified to parse");
        }
        // Each call discards any tokens left from an earlier parse and starts a fresh queue.
        tokens = new LinkedList<String>();
        // With no usable delimiter, or one that never occurs, the whole data becomes a single
        // token.
        if (delimiter == null || delimiter.isEmpty()
                || data.indexOf(delimiter) == -1) {
            // There is no delimiter to split on, so just load the data in the
            // queue
            tokens.offer(data);
        } else {
            int begin = 0;
            int end = 0;
            // Splits on every delimiter; for "A|B|" with delimiter "|" this gives "A" and "B". A
            // trailing delimiter adds no empty token, but "A||B" keeps the empty token between the
            // two delimiters.
            while (begin < data.length()) {
                end = data.indexOf(delimiter, begin);
                // adjust for the last field, in case there is no delimiter at
                // the end
                if (end == -1) {
                    end = data.length();
                }
                tokens.offer(data.substring(begin, end));
                begin = end + delimiter.length();
            }
        }
    }

    /**
     * Get the next element that needs to be parsed
     * 
     * @return the next element that needs to be parsed
     * @throws NoSuchElementException
     *             when the number of tokens is exhausted
     */
    public String getNextElement() throws NoSuchElementException {
        // Before parseRecord has run this returns the last token (null at first) and throws
        // nothing; afterwards an empty queue makes remove throw NoSuchElementException.
        if (tokens != null) {
            // Also records the token so getCurrentValue returns it until the next call.
            currentToken = tokens.remove();
        }
        return currentToken;
    }

    /**
     * Simple check to see of any more elements need to be parsed
     * 
     * @return true if there are more elements to parse, false otherwise
     */
    public boolean hasMoreElements() {
        boolean hasMore = false;
        if (tokens != null) {
            hasMore = tokens.size() > 0;
        }
        return hasMore;
    }

    /**
     * Set the parent record that this record parser is working from
     * 
     * @param parentRecord
     *            the parentRecord to set
     */
    public void setParentRecord(Record parentRecord) {
        this.parentRecord = parentRecord;
    }

    /**
     * Get the parent record for this NCPDP object
     * 
     * @return the parentRecord
     */
    public Record getParentRecord() {
        return parentRecord;
    }

    /**
     * Get the next Field object based on the data in the NCPDP parsed content
     * 
     * @return next field object representing
     * @throws BridgeGateException
     *             unknown field id or a parse error occurred
     * @throws NoSuchElementException
     *             there are no more elements to parse
     */
    public Field getNextField() throws BridgeGateException,
            NoSuchElementException {
        if (parentRecord == null) {
            throw new IllegalStateException("No parent record set");
        }
        if (tokens == null) {
            throw new IllegalStateException("Record data has not yet been parsed");
        }
        Field f = null;
        // The token taken here is treated as a field id, so ids and values are expected to
        // alternate in the token stream.
        String nextElement = getNextElement();
        f = parentRecord.getFieldByFieldId(nextElement);
        if (f == null) {
            throw new BridgeGateException("Unknown field mapping: "
                    + nextElement);
        }
        return f;
    }

    /**
     * Get the current value being processed
     * 
     * @return the value being processed
     */
    public String getCurrentValue() {
        return currentToken;
    }
}
