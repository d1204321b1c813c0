package com.norsalor.bridgegate;

import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.handler.json.JSONDataHandler;
import com.norsalor.bridgegate.validator.JSONDataValidator;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.xml.XMLValidator;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * A class to create a <code>DataHandler</code> to get the data from various data sources.
 */
public class DataCollector implements Serializable {
	/** Serialization version. */
	private static final long serialVersionUID = 1L;
	/** BufferedInputStream containing all the data. */
	protected transient BufferedInputStream inputStream;
	/** A (database) connection. */
	protected transient Connection connection = null;
	/** The datatype of a data source. */
	protected String dataType = null;
	/** The data-delimiter. */
	protected String lineDelimiter = null;
	/** The query string. */
	protected String queryString = null;
	/** The datahandler. */
	protected transient IDataHandler dataHandler = null;
	/** Map containing all attributes. */
	protected Map allAttribs = null;
	/**  Preread records. */
	protected long preReadRecords = 1;
    /** Delimiter of the data. */
    protected String recordDelimiter = null;	
	/** Status flag if the line delimiter is found. */
    protected boolean lineDelimLocated = false;
	// XMLValidator to be used by the datahandlers
	XMLValidator validator = null;
	// JSONDataValidator to be used by the JSONDataHandler
	JSONDataValidator jValidator = null;
	/** The workflowsession. */
	protected WFSession session;
	/** The name of the charset. */
	protected String charsetName;
	/** The user's custom charset mappings. */
	protected CustomCharMapping customCharMapping;
	/** The ID of the workflow item being processed. */
	protected String wfItemId = "";
	/** Indicates if the resource is closed. */
	protected boolean closed=false;
	protected long size=0;	
	
	/** Creates a DataCollector reading from an input stream.
	 * @param stream The stream to read the data from.
	 * @param charsetName The name of the charset of the data.
	 * @param charMapping The custom charset mappings.
	 */
	public DataCollector(InputStream stream, String charsetName, CustomCharMapping charMapping) {
		setDataType("INPUT_STREAM");
		setInputStream(stream);
		this.charsetName = charsetName;
		this.customCharMapping = charMapping;
	}
	
	/** Creates a DataCollector using a connection to a database.
	 * @param newConnection The connection to the database.
	 */
	public DataCollector(Connection newConnection) {
		// connection is always null at this point in a new object, so this close has nothing to
		// act on.
		DBUtils.closeDBObjects(null, null, connection);
		connection = newConnection;
		setDataType("DATABASE");
	}
	
	
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * The closed flag is set before the resources are released, and errors while closing the
	 * stream are ignored.
	 */
	public void close(){
		closed = true;
		if (connection != null) {
			DBUtils.closeDBObjects(null, null, connection);
			connection = null;
		}
		if(inputStream != null)
			try{
				inputStream.close();
			}catch(Exception e){}
	}
	
	/** Gets the data type for this DataCollector (the DataHandler is configured by initDataType(...)).
	 * @return The data type for this DataCollector.
	 */
	public String getDataType() {
		return dataType;
	}
	/** Collects the data through the datahandler.
	 * @exception Exception Exception thrown when there was a problem
	 * collecting the data.
	 */
	public void collect () throws Exception {
		getDataHandler();
		dataHandler.setWfItemId(wfItemId);
		dataHandler.collect();
	}
	
	/** Get status of the delimiter parameter if it has a valid linedelimiter
	 * @return The boolean value if the delimiter is valid within the stream.
	 */
	 public boolean getDelimiterFound() {
		// Without a handler, the delimiter is reported as found.
		if (dataHandler != null)
		return dataHandler.getDelimiterfound();
		return true;
	}
	/** Get/initialize the (internal) datahandler for this DataCollector.
	 * @return The datahandler for this DataCollector.
	 */
	public IDataHandler getDataHandler() {
		getDataHandler(false, new HashMap());
		return dataHandler;
	}
	/** Get/initialize the (internal) datahandler for this DataCollector.
	 * @param forceNewDH A flag to force the use/instantiation of a new datahandler.
	 * @param tmpHeader The header values used to configure validation.
	 */
	private void getDataHandler(boolean forceNewDH, Map tmpHeader) {
		// A handler is built only when none exists or a rebuild is forced. Even when forced, an
		// existing handler of the matching class is kept, so its header options are not applied
		// again.
		if(dataHandler == null || forceNewDH) {
			if("XML".equals(dataType)) {
				if (dataHandler == null || !(dataHandler instanceof XMLDataHandler)) {
					String type = (String)tmpHeader.get("VALIDATION_TYPE");
						// Validation settings are read from the header map. Any value other than
						// NONE or null creates an XMLValidator. FILE_PATH and USE_NAMESPACE are
						// read only for SCHEMA and are otherwise passed as empty strings.
						if(type != null && !type.equals("NONE")){
							String path = null;
							String namespace = null;

							if(type.equals("SCHEMA")){
								path = (String)tmpHeader.get("FILE_PATH");
								namespace = (String)tmpHeader.get("USE_NAMESPACE");
							}

							if(path == null)
								path = "";

							if(namespace == null)
								namespace = "";

							String account = null;
							String wfGroup = null;
							String workflow = null;
							String transactionId = null;
							// Each session lookup is guarded separately, so a missing session,
							// account, item or transaction only leaves that single value null for
							// the validator.
							try {
								account = session.getAccount().getAccountName();
							} catch (Exception e) {
								account = null;
							}
							try {
								wfGroup = session.getWfItemById(wfItemId).getWorkflowGroupName();
							} catch (Exception e) {
								wfGroup = null;
							}
							try {
								workflow = session.getWfItemById(wfItemId).getName();
							} catch (Exception e) {
								workflow = null;
							}
							try {
								transactionId = session.getTransaction().getTransactionId();
							} catch (Exception e) {
								transactionId = null;
							}

							try{
								validator = new XMLValidator(type, path, namespace, account, wfGroup, 
										workflow, transactionId);
							} catch(BridgeGateException e){
								// A validator that fails to build is recorded on the workflow
								// item, and the handler is still created with the previous
								// validator, which may be null.
								session.getWfItemById(wfItemId).appendErrorMessage(e);
							}
						}
						
						dataHandler = new XMLDataHandler(inputStream, validator, charsetName, customCharMapping);
					}
			} else if("EXCEL".equals(dataType)) {
				if (dataHandler == null || !(dataHandler instanceof XLSDataHandler)) {
					dataHandler = new XLSDataHandler(inputStream);
				}
			} else if("DATABASE".equals(dataType)) {
				if(dataHandler == null || !(dataHandler instanceof DatabaseDataHandler)) {
					dataHandler = new DatabaseDataHandler(connection);
				}
			} else if("EDI".equals(dataType)) {
				if(dataHandler == null || !(dataHandler instanceof X12DataHandler)) {
					dataHandler = new X12DataHandler(inputStream, charsetName, customCharMapping);
				}
			} else if("FIXED_LENGTH".equals(dataType)) {
				if(dataHandler == null || !(dataHandler instanceof ByteDataHandler)) {
					dataHandler = new ByteDataHandler(inputStream, charsetName, customCharMapping);
				}
			} else if("BYTEDELIMITED".equals(dataType)) {
				if(dataHandler == null || !(dataHandler instanceof ByteDataHandler)) {
					dataHandler = new ByteDataHandler(inputStream, charsetName, customCharMapping);
				}
			} else if("JSON".equals(dataType)) {
				if(dataHandler == null || !(dataHandler instanceof JSONDataHandler)) {
					String type = (String)tmpHeader.get("VALIDATION_TYPE");
					if(type != null && !type.equals("NONE")){
						String path = (String)tmpHeader.get("FILE_PATH");

						if(path == null)
							path = "";

						try {
							jValidator = new JSONDataValidator(type, path);
						} catch (BridgeGateException e) {
							// The error is recorded and the data is read without the schema.
							session.getWfItemById(wfItemId).appendErrorMessage(e);
							jValidator = new JSONDataValidator(null, null);
						}
					} else {
						try {
							jValidator = new JSONDataValidator(null, null);
						} catch (BridgeGateException e) {
							session.getWfItemById(wfItemId).appendErrorMessage(e);
						}
					}
					
					jValidator.initValidator(wfItemId, session);
					
					dataHandler = new JSONDataHandler(inputStream, jValidator, charsetName, customCharMapping);
				}
			} else {
				if(dataHandler == null || !(dataHandler instanceof DataHandlerBase)) {
					dataHandler = new DataHandlerBase(inputStream, charsetName, customCharMapping);
				}
			}

			if(session != null)
				dataHandler.setWFSession(session);
			
			// Attributes go to every new handler, and getAttribs() never returns null.
			dataHandler.setAttribs(getAttribs());
		}
	}
	/**
	 * Gets the next data as a string. In DataCollector this is a no-op.
	 * @return Always <code>null</code>.
	 */
	public String getNext() {
		return null;
	}

	/** Gets the next data with translator information.
	 * @param ti The translator information.
	 * @return The next data.
	 */
	public Object getNext(TranslatorInfo ti) throws Exception {
		// A fixed record length is used only when no line delimiter is given. Otherwise, the
		// delimiter decides, even when it is null and no length is set.
		if(ti.getLineLength() > 0 && (ti.getLineDelimiter() == null || ti.getLineDelimiter().length() == 0))
			return getNext(ti.getLineLength());
		else
			return getNext(ti.getLineDelimiter());
	}

	/** Gets the next data of the given length.
	 * @param length The length of the data to get.
	 * @return The next data from the datasource.
	 */
	public Object getNext(int length) throws Exception {
		getDataHandler();
		return dataHandler.getNext(length);
	}
	
	/** Gets the next data line, delimited by the given line delimiter.
	 * @param lineDelimiter The line delimiter.
	 * @return The next data line.
	 */
	public Object getNext(String lineDelimiter) throws Exception {
		getDataHandler();
		return dataHandler.getNext(lineDelimiter);
	}

	/** Gets a data header and data buffer. The stream is reset afterwards.
	 * @param lineDelimiter The line delimiter.
	 * @param recNum The record number to return; 0 returns the first record read.
	 * @return The next data header and data buffer.
	 */
	public String getHeaderAndBuffer(String lineDelimiter, long recNum) {
		long recCount = 0;
		String returnString = null;
		
		getDataHandler();

		try {
			// getNext(0) is called before mark(), so the handler is primed before the position
			// that reset() will return to is recorded.
			dataHandler.getNext(0);
			dataHandler.mark();

			if(recNum > preReadRecords) {
				recCount = 0;
			}
			
			while (true) {
				recCount++;
				returnString = (String)dataHandler.getNext(lineDelimiter);
				// A recNum of 0 returns the first record. When recNum is positive and is never
				// reached, getNext keeps being called until it throws, and the last record read is
				// what gets returned.
				if (recCount == recNum || recNum == 0) {
					preReadRecords = recNum;
					break;
				}
			}
		} catch(Exception e) {
			Log.debug(getWfKey(),getClass(),e.getMessage(),e);
			Log.info(getWfKey(),getClass(),e.getMessage());
		} finally {
			try {
				// The reset always runs, so this preview leaves the handler at the marked position
				// for the real collect pass.
				dataHandler.reset();
			} catch (IOException ex) {
				Log.error(getWfKey(),getClass(), "Unable to reset inputStream in DataCollector.getHeaderAndBuffer()", ex);
				returnString = null;
			}
		}

		// A record that is only whitespace is reported as null, the same as no record.
		if(returnString != null && returnString.trim().equals(""))
			returnString = null;
		
		return returnString;
	}
	
	/** Gets the line delimiter from header and buffer by looking for an X12 ISA header.
	 * @return Map with the record delimiter and line delimiter.
	 */
	public HashMap getLineDelimiterFromHeaderAndBuffer() {
		byte[] inByte = new byte[1];
		String recordDelimiter = null;
		StringBuffer returnSB = new StringBuffer();
		HashMap returnMap = new HashMap();
		String delim = null;
		String temp = "";

		try {
			// The mark limit is Integer.MAX_VALUE because the scan may read any number of bytes
			// before reaching GS or the end, and reset() must still be able to rewind to this
			// point.
			inputStream.mark(Integer.MAX_VALUE);
			boolean checkISA = true;
			while (inputStream.read(inByte) != -1) {
				returnSB.append((char)inByte[0]);
				// The scan stops once the text read so far ends with GS, so it only consumes the
				// ISA segment and the terminator that follows it.
				if((delim != null && returnSB.toString().endsWith(delim))) {
					break;
				}

				// the record delimiter is the character following "ISA"
				if(checkISA){
					// Until ISA is recognised, surrounding whitespace is trimmed so leading blanks
					// do not hide the header. After that, the raw text is used so the separator
					// character is kept as it is.
					if(delim == null)
						temp = returnSB.toString().trim();
					else if(recordDelimiter == null)
						temp = returnSB.toString();
					
					// The first three non-blank characters decide the format. Anything other than
					// ISA turns the checking off, and the stream is then read to its end.
					if(temp.length() == 3){
						if(temp.equalsIgnoreCase("ISA")) {
							// The buffer is restarted at ISA, which drops any leading whitespace
							// so later indexes count from the header.
							returnSB = new StringBuffer(temp);
							delim = "GS";
						} else {
							checkISA = false;
						}
						temp = "";
					}
					
					// This block is reached on the next byte after ISA. For "ISA*00", the record
					// delimiter is "*".
					if(recordDelimiter == null && delim != null && temp.length() == 4){
						int idx = returnSB.indexOf("ISA");
						if(idx > -1)
							recordDelimiter = returnSB.substring(idx + 3, idx + 4);
						temp = "";
					}
				}
			}
		} catch(Exception e) {
			Log.exception(getWfKey(),getClass(),e);
		} finally {
			try {
				inputStream.reset();
				// mark(0) follows reset so later reads do not keep the huge mark buffer alive. The
				// stream ends up back at the start of the header.
				inputStream.mark(0);
			} catch (IOException ex) {
				Log.error(getWfKey(),getClass(), "Unable to reset inputStream in DataCollector.getLineDelimiterFromHeaderAndBuffer()", ex);
				// If reset fails, the stream position can no longer be trusted, so the buffer is
				// cleared and no line delimiter is derived from it.
				returnSB.setLength(0);
			}
		}

		if(delim != null) {
			int gsidx = returnSB.indexOf(delim);
			if(gsidx > -1){
				// This looks for the last record delimiter before the end of the buffer. If
				// recordDelimiter is null here, lastIndexOf throws a NullPointerException.
				int lastrecdelimidx = returnSB.lastIndexOf(recordDelimiter);
				if(lastrecdelimidx > -1 && returnSB.length() >= gsidx) {
					// The line delimiter is taken to be whatever lies between the last record
					// delimiter plus two characters and GS. For example, with "...*U~\nGS" and "*"
					// as the record delimiter, this gives "~\n".
					lineDelimiter = returnSB.substring(lastrecdelimidx + 2, gsidx);
					lineDelimLocated = true;
				}
			}
		}

		returnMap.put("%RECORD_DELIMITER%", recordDelimiter);
		returnMap.put("LINEDELIMITER", lineDelimiter);

		return returnMap;
	}
	
	/** Gets a data header and data buffer. The stream is reset afterwards.
	 * @param lineLength The length of a record.
	 * @param recNum The record number to return.
	 * @return The next data header and data buffer.
	 */
	public String getHeaderAndBuffer(int lineLength, long recNum) {
		byte[] inByte = new byte[lineLength];
		long recCount = 0;
		String returnString = null;

		try {
			inputStream.mark(Integer.MAX_VALUE);

			// Counting resumes from the previous preReadRecords while reading from the current
			// mark. For example, with preReadRecords 1 and recNum 3, the second block read counts
			// as record 3.
			if(recNum > preReadRecords)
				recCount = preReadRecords;

			// Each read fills up to lineLength bytes. A short final read still builds its String
			// from the whole array, including bytes left over from the previous record.
			while (inputStream.read(inByte) > -1) {
				recCount++;
				// The record is decoded with charsetName, or the platform default charset when none is set.
				returnString = charsetName != null ? new String(inByte, charsetName) : new String(inByte);
				if (recCount == recNum)
					break;
			}
		} catch(Exception e) {
			Log.exception(getWfKey(),getClass(),e);
		} finally {
			try {
				inputStream.reset();
				inputStream.mark(0);
			} catch (IOException ex) {
				Log.error(getWfKey(),getClass(), "Unable to reset inputStream in DataCollector.getHeaderAndBuffer()", ex);
				returnString = null;
			}
		}

		if(returnString != null && returnString.trim().equals(""))
			returnString = null;
		
		return returnString;
	}

	/** Sets the data type of this DataCollector object.
	 * @param newDataType The data type to set.
	 */
	public void setDataType(String newDataType) {
		dataType = newDataType;
	}
	/** Initializes the datatype of the DataCollector.
	 * @param newDataType The XML, JSON, etc.
	 */
	public void initDataType(String newDataType) {
		initDataType(newDataType, new HashMap(), null);
	}
	/** Initializes the datatype of the DataCollector.
	 * @param newDataType The XML, JSON, etc.
	 * @param tmpHdr The DatahandlerDataMap
	 * @param sess The WorkflowSession
	 */	
	public void initDataType(String newDataType, Map tmpHdr, WFSession sess) {
		dataType = newDataType;
		session = sess;
		getDataHandler(true, tmpHdr);
	}
	/** Associates this DataCollector with a workflow session.
	 * @param sess The workflow session to associate with this DataCollector.
	 */
	public void setWFSession(WFSession sess) {
		session = sess;
	}
	/** Sets the InputStream of this DataCollector object.
	 * @param newInputStream The InputStream to set.
	 */
	public void setInputStream(InputStream newInputStream) {
		if (newInputStream instanceof BufferedInputStream) {
			this.inputStream = (BufferedInputStream)newInputStream;
		} else {
			this. inputStream =  new BufferedInputStream(newInputStream);
		}
		// mark(0) sets an initial mark so that a reset() before any later mark has a position to
		// return to.
		inputStream.mark(0);
	}

	/** Sets the default and extra attributes of this DataCollector object.
	 * @param attribs The request attributes of the query string.
	 */
	public void setAttribs(Map attribs) {
		allAttribs = attribs;
		setLineDelimiter((String)attribs.get("LINEDELIMITER"));
		setQueryString((String)attribs.get("QUERY_STRING"));
		setDataType((String)attribs.get("DATA_TYPE"));
	}

	/** Gets the default and extra attributes of this DataCollector object.
	 * @return Map of the request attributes of the query string.
	 */
	public Map getAttribs() {
		if(allAttribs == null)
			allAttribs = new HashMap();
		
		return allAttribs;	
	}

	/** Gets the lineDelimiter of this DataCollector object.
	 * @return The lineDelimiter.
	 */
	public String getLineDelimiter() {
		return lineDelimiter;
	}

	/** Sets the lineDelimiter of this DataCollector object.
	 * @param lineDelimiter The lineDelimiter.
	 */
	public void setLineDelimiter(String lineDelimiter) {
		this.lineDelimiter = lineDelimiter;
	}

	/** Sets the queryString of this DataCollector object.
	 * @param queryString The queryString.
	 */
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}
	/** Close the DataHandler resources, if the handler is open.
	 */
	public void closeDataHandler() {
		if(dataHandler != null)
			dataHandler.close();
	}

	/** Get the x12-type record delimiter.
	 * @return The record delimiter.
	 */
	public String getRecordDelimiter() {
		return recordDelimiter;
	}

	/** Set the x12-type record delimiter.
	 * @param delimiter The record delimiter.
	 */
	public void setRecordDelimiter(String delimiter) {
		recordDelimiter = delimiter;
	}

	/** Check if flag is set to see if the linedelimiter is valid for the stream
	 */
	public boolean isLineDelimLocated() {
		return lineDelimLocated;
	}

	/** Set flag to indicate if the linedelimiter is valid for the stream
	 */
	public void setLineDelimLocated(boolean located) {
		lineDelimLocated = located;
	}
	/**
	 * @return Returns the wfItemId.
	 */
	public String getWfItemId() {
		return wfItemId;
	}
	/**
	 * @param wfItemId The wfItemId to set.
	 */
	public void setWfItemId(String wfItemId) {
		this.wfItemId = wfItemId;
	}
	public synchronized boolean isClosed() {
		return closed;
	}
	
	// workflow key of the session, or an empty string without a session
	public String getWfKey() {
		String retVal = "";
		
		if(session != null)
			retVal = session.getWorkflow().getWfKey();
		
		return retVal;
	}
}
