package com.norsalor.bridgegate;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Splits one delimited record into a queue of tokens. Each token is then resolved against the
 * parent record's field ids.
 */
public class NCPDPRecordParser {

	private Queue<String> tokens = null;
	private String data;
	private String delimiter;
	private Record parentRecord = null;
	private String currentToken = null;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * Each call replaces any previously parsed tokens. With no delimiter, or a delimiter not found
	 * in the data, the whole string becomes one token.
	 */
	public void parseRecord() {
		if (data == null) {
			throw new IllegalStateException("No record specified to parse");
		}
		tokens = new LinkedList<String>();
		if(delimiter == null || delimiter.isEmpty() || data.indexOf(delimiter) == -1){
			// just put the whole string
			tokens.offer(data);
		}else{
			for (int begin = 0; begin < data.length();) {
				int end = data.indexOf(delimiter, begin);
				if (end == -1){
					end = data.length();
				}
				tokens.offer(data.substring(begin, end));
				// Skips one character after each delimiter, so this is correct only for
				// single-character delimiters. An empty string between two adjacent delimiters
				// yields an empty token, and a trailing delimiter adds no empty last token.
				begin = end + 1;
			}
		}
	}

	/**
	 * This method is used to retrieve the next element of the data stream.
	 * The delimiters will not be returned as part of the stream.
	 * WARNING: Once this function is called it will remove the next element
	 * from the stream and return it. The next call to this method will return the
	 * next value in the stream regardless if the code processed the
	 * previous value or not.
	 * 
	 * @return next element in the stream
	 * @throws NoSuchElementException if there are no more elements in the stream
	 */
	public String getNextElement() throws NoSuchElementException {
	
		// Before parseRecord this returns the last current token, initially null, rather than
		// throwing.
		if (tokens != null) {
			currentToken = tokens.remove();
		}
		return currentToken;
	}

	/**
	 * Returns true if there is more data in the stream
	 * @return true if there is more data in the stream
	 */
	public boolean hasMoreElements() {
		boolean hasMore = false;
		if (tokens != null) {
			hasMore = tokens.size() > 0;
		}
		return hasMore;
	}

	public void setParentRecord(Record parentRecord) {
		this.parentRecord = parentRecord;
	}

	public Record getParentRecord() {
		return parentRecord;
	}

	/**
	 * This method retrieves the next field in the record.
	 * 
	 * @return
	 * @throws BridgeGateException if the current token in the stream does not match the signature of any field in the record.
	 * @throws NoSuchElementException if there are no more elements in the data stream.
	 * @throws IlegalStateException if no parent record is set or if the record has not yet been parsed
	 */
	public Field getNextField() throws BridgeGateException, NoSuchElementException{
		if (parentRecord == null) {
			throw new IllegalStateException("No parent record set");
		}
		if (tokens == null) {
			throw new IllegalStateException("Record data has not yet been parsed");
		}

		Field f = null;
		String nextElement = getNextElement();
		f = parentRecord.getFieldByFieldId(nextElement);
		if (f == null) {
			throw new BridgeGateException("Unknown field mapping: "+nextElement);
		}
		return f;
	}
	
	public String getCurrentValue(){
		return currentToken;
	}
	
}
