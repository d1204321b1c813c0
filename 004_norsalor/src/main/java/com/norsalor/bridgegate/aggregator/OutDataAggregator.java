package com.norsalor.bridgegate.aggregator;

import com.google.common.base.Strings;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataBuffer;
import com.norsalor.bridgegate.DataWriteManager;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroupLoop;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutputTemplateXMLParser;
import com.norsalor.bridgegate.adapter.DBAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.datatypes.DatabaseDataType;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.sort.LoopSortValue;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.charset.OI_CharsetProvider;
import com.norsalor.util.log.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates data from a template and inserts it into a string. This class
 * will be associated with an outbound data.
 */
public class OutDataAggregator {
	
	// the parser that holds the output template
	private OutputTemplateXMLParser obfp = null;
	
	/**
	 * Text built up since the last send; sendData and resetAggregateSB replace it with a fresh
	 * buffer rather than clearing it, so a reference held by a caller goes stale.
	 */
	private StringBuffer aggregateSB = new StringBuffer();
	
	private ArrayList loopList = null;
	
	private String rootName = null;
	
	private int loopDepth = 0;
	
	private final Option<StatusContainer> statusContainer;
	
	private IDataType dataType = null;
	
	private boolean initialized = false;
	
	private boolean closed = false;
	
	private boolean processRootAttribs = true;
	
	private DataWriteManager writeManager = null;
	
	private WFSession wfSession = null;
	
	private boolean isHeader = false;
	
	private boolean isTrailer = false;
	
	private LoopSortValue rootLSV = null;
	
	private String wfItemId = null;
	
	private String charsetName = null;

	private boolean changeName = false;
	
	private String fileName = "";
	
	private boolean changeTempName = false;
	
	private boolean lastRunChangedName = false;

	/**
	 * Constructor:OutDataAggregator
	 */
	public OutDataAggregator() {
		// With no status container, getStatusContainer returns an empty option, so loops over it
		// in subclasses do nothing.
		this.statusContainer = None.of();
	}

	/**
	 * Constructor:OutDataAggregator
	 * 
	 * @param templateHeader
	 */
	public OutDataAggregator(HashMap templateHeader, StatusContainer statusContainer, WFSession sess,
		String itemid, String newCharsetName) {
		String fileType = (String)templateHeader.get("FILETYPE");
		this.dataType = DataType.getDataType(fileType);
		this.dataType.setWfItemId(itemid);
		this.rootName = (String)templateHeader.get("XML_BODY_NAME");
		this.statusContainer = Option.of(statusContainer);
		this.wfSession = sess;
		this.wfItemId = itemid;
		this.charsetName = newCharsetName;
		
		// An unknown charset leaves charsetName as given; only a name the provider recognises is
		// swapped for its canonical form.
		try {
			Charset cs = OI_CharsetProvider.forName(this.charsetName);
			this.charsetName = cs.name();
		} catch (IllegalArgumentException iae) {
			// ignore this, just attempt to translate the string, if it fails, thats the most we can do.
		}
	}

	/**
	 * Method:append
	 * @param inString
	 */
	public void append(String inString) {
		dataType.append(aggregateSB, inString);
	}
	
	/**
	 * Append a delimiter
	 * @param inString
	 */
	public void appendDelimiter(String inString) {
		dataType.appendDelimiter(aggregateSB, inString);
	}

	/**
	 * Method:setDataType
	 * 
	 * @param dt
	 */
	public void setDataType(IDataType dt) {
		this.dataType = dt;
	}

	/**
	 * Method:getDataType
	 * 
	 * @return DataType
	 */
	public IDataType getDataType() {
		return this.dataType;
	}
	
	/**
	 * Checks whether the current DataType is one of custom data types and adds some data if so.
	 */
	public void processDataTypeSpecificFields(Field field) {
		String tempString = this.dataType.processFields(field);
		if (tempString != null && tempString.length() > 0) {
			this.append(tempString);
		}
	}
	
	/**
	 * Appends content to aggregator
	 * 
	 * @param inString to append
	 * @param elementName name of element, null if loop
	 * @param charset name of character set to which to convert; null if this is not a leaf tag
	 */
	public void append(String inString, String elementName, boolean isLoopField, String charset, Field field) {
		if (charset == null) {
			this.dataType.append(aggregateSB, inString);
		} else {
			try {

				// When each relation is sent separately or file names are dynamic, the file name
				// is refreshed before this leaf's data is written.
				if (this.obfp != null && (this.obfp.sendEachRelation() || this.obfp.getOblp().isAllowDynamicFileNames())) {
					this.obfp.setDataAggregatorFileName(true, true, false);
				}
				
				// Anything already buffered goes out first in the default charset, so only this
				// leaf's text is written in the requested charset.
				sendData(null);
				this.dataType.append(aggregateSB, inString);
				sendData(charset);
			} catch (Exception e) {
				BridgeGateException be = null;
				if (e instanceof BridgeGateException) {
					be = (BridgeGateException)e;	
				} else {
					// Other exceptions are wrapped so they can carry the session transaction; the
					// failure is recorded on the session instead of being thrown.
					be = new BridgeGateException(LocalizedText.encodeKey("ERR_PROCESS_TRANS_")+" "+e.getMessage(), e);
				}
				be.setTransaction(this.wfSession.getTransaction());
				Log.exception(getClass(), e);
				this.wfSession.setProcessingFailure(true);
				this.wfSession.getStatusContainer(this.wfItemId).addProcessingError(be);
			}
		}
	}

	/**
	 * Initializes the data type for the given loop.
	 * 
	 * @param loop
	 * @param status
	 */
	public void initDataType(Loop loop, StatusContainer status) {
		this.dataType.init(loop, status);
		
		// A database output fed from HL7 also needs the inbound type so it can read the source
		// values.
		if (this.dataType.isDATABASE() &&
			this.getObfp() != null &&
			this.getObfp().getOblp() != null &&
			this.getObfp().getOblp().getDataType() != null &&
			(this.getObfp().getOblp().getDataType().isHL7() || this.getObfp().isInboundHL7())) {
			((DatabaseDataType)this.dataType).setInboundDataType(DataType.getDataType(this.getObfp().getInboundFileType()));
		}
	}
	
	/**
	 * Method:append
	 * 
	 * @param key
	 * @param value
	 */
	public void appendXMLAttribs(String key, String value, boolean isRoot) {
		if (!initialized)
			this.init(isRoot);
		
		// Root attributes are written only while the root tag is still open, that is, when
		// processRootAttribs is true; attributes of other elements are always written.
		if ((processRootAttribs && isRoot) || (!isRoot)) {
			if (key != null) {
				this.aggregateSB.append(" " + key + "=\"");
				this.aggregateSB.append(value + "\"");
			}
		}
	}

	public void flush() {
		this.flush(false);
	}

	/**
	 * Method:flush
	 */
	public void flush(boolean checkIgnored) {
		IAdapter ia = null;
		if (this.obfp != null) {
			ia = this.obfp.getOutboundAdapter();
		}
		
		// Only database adapters get the checkIgnored flag; every other adapter uses the
		// two-argument flush.
		if (ia instanceof DBAdapter) {
			this.aggregateSB.append(this.dataType.flush(this.wfSession, ia, checkIgnored));
		} else {
			this.aggregateSB.append(this.dataType.flush(this.wfSession, ia));
		}
	}

	/**
	 * Method:sendData
	 * @param charset
	 * @throws BridgeGateException
	 */
	public void sendData(String charset) throws BridgeGateException {

		boolean sendDataIfBodyEmpty = false;

		if (obfp != null) {
			// Missing or non-"true" values (case-insensitive) give false, so an empty buffer is
			// normally not written.
			String sendDataIfBodyEmptyValue = (String) obfp.getOutboundAdapter().getAdapterAttributeMap().get("SEND_DATA_IF_EMPTY_BODY");
			sendDataIfBodyEmpty = Boolean.valueOf(sendDataIfBodyEmptyValue);	
		}
		
		// A buffer with no text is skipped unless the adapter asks for empty bodies to be sent.
		if ((aggregateSB != null && aggregateSB.length() > 0) || sendDataIfBodyEmpty) {
			if (charset == null)
				charset = this.charsetName;

			// Apply the deferred output file name
			if (changeTempName) {
				// A name stored by setOutFileName with changeNow false takes effect only here,
				// just before the write.
				setOutputFileName(fileName, changeName);
			}
			
			File file = null;
			if (!Strings.isNullOrEmpty(fileName))
				file = new File(fileName);			

			// The buffer is handed over and then replaced, so the write manager keeps the sent
			// text separate from later appends.
			getWriteManager().appendData(new DataBuffer(aggregateSB, charset));
			this.resetAggregateSB();
		}
	}

	/**
	 * Creates a loop.
	 * 
	 * @param elementName
	 *            the name of the element to create.
	 */
	public void createLoop(String elementName, Field field) {
		if (!this.initialized) {
			boolean closeElement = (elementName != null);
			this.init(closeElement);
		}
		this.aggregateSB.append(this.dataType.createLoop(elementName, field));
	}

	/**
	 * Closes the current loop. Loops are closed via the tag name
	 */
	public void closeLoop(String elementName, Field field) {
		this.aggregateSB.append(this.dataType.closeLoop(elementName, field));
	}

	/**
	 * Closes the current field.
	 */
	public void closeField(String elementName, boolean isRoot, Field field) {
		// Header output and unnamed elements get no closing tag, unless this is the root and its
		// tag is still open for attributes.
		if (this.isHeader || ((elementName == null || elementName.length() == 0) && !(isRoot && processRootAttribs)))
			return;

		this.aggregateSB.append(this.dataType.closeField(elementName, field));
	}

	void xxxdecrLoopDepth() {
		if (this.loopList != null && this.loopList.size() > 1) {
			this.loopList.remove(loopList.size() - 1);
			this.loopDepth = this.loopList.size();
		}
	}

	/**
	 * Method:getAggregateData
	 * @return
	 */
	public StringBuffer getAggregateData() {
		//if this is XML, it needs additional closing tags.
		if (this.dataType.isXML()) {
			// The root closing tag is added at most once per init; an empty buffer gets none.
			if (!closed && aggregateSB.length() > 0) {
				aggregateSB.append("</" + this.rootName + ">");
				this.closed = true;
			}
		}
		return aggregateSB;
	}

	/**
	 * @throws BridgeGateException
	 *  
	 */
	public void closeData()
		throws BridgeGateException
	{
	    this.sendData(null);
	}

	/**
	 * Method:getFileType
	 * @return String representation of output file type
	 */
	public String getFileType() {
		return this.dataType.getDataTypeString();
	}

	/**
	 * Returns the loopDepth.
	 * 
	 * @return int
	 */
	public int getLoopDepth() {
		return loopDepth;
	}

	/**
	 * Returns the rootName.
	 * 
	 * @return String
	 */
	public String getRootName() {
		return this.rootName;
	}

	public void init(boolean closeElement) {
		Log.debug(getClass(), "init(" + Boolean.toString(closeElement) + ")");
		this.initialized = true;
		this.closed = false;

		// When the root element is closed straight away, no root attributes can be added after it.
		processRootAttribs = !closeElement;
	}

	/**
	 * Method:clear
	 * @throws BridgeGateException
	 */
	public void clear() throws BridgeGateException {
		Log.debug(getClass(), () -> "clear()");
		resetAggregateSB();
		this.initialized = false;
		this.closed = false;
		this.processRootAttribs = true;
		this.isHeader = false;
		this.isTrailer = false;

		// Clearing also drops any output file name held by the write manager.
		getWriteManager().setOutFileName(null, false);
	}

	/**
	 * Method:removeTrailingChars
	 */
	public void removeTrailingChars(String trailingChar) {
		if (trailingChar == null || trailingChar.length() == 0)
			return;

		int len = aggregateSB.length();
		// Only one whole copy of trailingChar is removed, and only if the buffer ends with all of
		// it.
		if (len > 0 && len >= trailingChar.length() && aggregateSB.substring(len - trailingChar.length(), len).equals(trailingChar)) {
			aggregateSB.delete(len - trailingChar.length(), len);
		}
	}

	/**
	 * Method:removeTrailingChar
	 */
	public void removeTrailingChar(String trailingChar) {
		if (trailingChar == null || trailingChar.length() == 0)
			return;

		int len = aggregateSB.length();
		// This compares only the last single character, so a trailingChar longer than one
		// character never matches.
		if (len > 0 && String.valueOf(aggregateSB.charAt(len-1)).equals(trailingChar)) {
			aggregateSB.deleteCharAt(len-1);
		}
	}
	/**
	 * Method:removeAllTrailingChar
	 */
	public void removeAllTrailingChar(String trailingChar) {
		if (trailingChar == null || trailingChar.length() == 0)
			return;

		int len = aggregateSB.length();
		// Removes every repetition at the end, e.g. "A||" with "|" becomes "A".
		while (len > 0 && String.valueOf(aggregateSB.charAt(len-1)).equals(trailingChar)) {
			aggregateSB.deleteCharAt(len-1);
			len = aggregateSB.length();
		}
	}
	
	public void removeEmptySegment(String recordDelimiter, com.norsalor.bridgegate.Loop loop, String[] delimiters){
		
		if(!(getDataType().isHL7())){
			return;
		}
		if (loop instanceof FieldGroupLoop) {
			return;
		}
		if(loop==null || recordDelimiter==null){
			return;
		}
		if(loop.getField()==null || loop.getField().getValue()==null){
			return;
		}
		// Only an HL7 segment with nothing after its id but delimiters, at the very end of the
		// buffer, is removed.
		Pattern segmentRegex = getSegmentRegularExpression(recordDelimiter, loop.getField().getValue(), delimiters);
		Matcher matcher = segmentRegex.matcher(aggregateSB);
		if(matcher.find()){
			aggregateSB = new StringBuffer(matcher.replaceFirst(""));
		}else{
			Log.debug(getClass(), () -> (loop.getField().getValue() + " segment is not empty"));
		}
	}

	private Pattern getSegmentRegularExpression(String recordDelimiter, String id, String[] delimiters){
		StringBuilder regex = new StringBuilder();
		// The record delimiter and the field delimiters are escaped; the segment id is inserted
		// into the pattern as is.
		regex.append(TextUtil.escapeRegex(recordDelimiter));
		regex.append(id);
		// Example: delimiters "|" and "^" with id "ZX" give a pattern like delimiter + "ZX[|^]*$".
		if(delimiters != null&&delimiters.length>0){
			regex.append("[");
			for(String delim: delimiters){
				regex.append(TextUtil.escapeRegex(delim));
			}
			regex.append("]*");
		}
		regex.append("$");
		return Pattern.compile(regex.toString());
	}
	
	/**
	 * @param newLoopDepth
	 */
	public void setLoopDepth(int newLoopDepth) {
		loopDepth = newLoopDepth;
	}

	/**
	 * @param val
	 */
	public void setProcessRootAttribs(boolean val) {
		this.processRootAttribs = val;
	}

	/**
	 * @return the processRootAttribs
	 */
	public boolean getProcessRootAttribs() {
		return this.processRootAttribs;
	}

	/**
	 * Method:resetAggregateSB
	 */
	public void resetAggregateSB() {
		this.aggregateSB = new StringBuffer();
	}

	/**
	 * Method:getLength
	 * @return int
	 */
	public int getLength() {
		return aggregateSB.length();
	}

	public boolean isHeader() {
		return this.isHeader;
	}
	
	/**
	 * @param b
	 */
	public void setHeader(boolean b) {
		this.isHeader = b;
		this.getWriteManager().setIsHeader(b);
	}

	public boolean isTrailer() {
		return this.isTrailer;
	}
	
	/**
	 * @param b
	 */
	public void setTrailer(boolean b) {
		this.isTrailer = b;
	}

	public String getOutFileName() {
		return this.getWriteManager().getOutFileName();
	}

	/**
	 * @param newFileName
	 * @param changeName
	 * @param changeNow
	 * @throws BridgeGateException
	 */
	public void setOutFileName(String newFileName, boolean changeName, boolean changeNow) throws BridgeGateException {
		// Deferred names are applied by the next sendData; a name applied now cancels any pending
		// one.
		this.changeTempName = !changeNow;
		if (changeNow) {
			this.setOutputFileName(newFileName, changeName);
			changeTempName = false;
			this.lastRunChangedName = true;
		} else {
			fileName = newFileName;
			this.changeName = changeName;
		}
		
		// After an immediate rename, the next call that also asks for a name change drops the
		// deferred name and resets the flag.
		if (lastRunChangedName && changeName) {
			changeTempName = false;
			this.lastRunChangedName = false;
		}
	}

	/**
	 * 
	 * @param newFileName
	 * @param changeName
	 * @throws BridgeGateException
	 */
	protected void setOutputFileName(String newFileName, boolean changeName) throws BridgeGateException {
		this.getWriteManager().setOutFileName(newFileName, changeName);
	}
	
	/**
	 * 
	 * @return DataWriteManager
	 */
	public DataWriteManager getWriteManager() {
		// Created on first use; if no parser is set, the session's last outbound id is used.
		if (writeManager == null) {
			writeManager = new DataWriteManager(this.wfSession, this.charsetName, 
					this.getObfp() == null ? this.wfSession.getLastOutboundId() : this.getObfp().getOutboundId());
		}
		
		// The item id is filled in whenever the manager has none, including after creation.
		if (Strings.isNullOrEmpty(writeManager.getWfItemId())) {
			writeManager.setWfItemId(this.wfItemId);
		}
			
		return writeManager;
	}

	/**
	 * @return the rootLSV
	 */
	public LoopSortValue getRootLSV() {
		return rootLSV;
	}

	/**
	 * @param value the rootLSV to set
	 */
	public void setRootLSV(LoopSortValue value) {
		rootLSV = value;
	}

	/**
	 * @return the wfItemId
	 */
	public String getWfItemId() {
		return wfItemId;
	}

	/**
	 * @param wfItemId the wfItemId to set
	 */
	public void setWfItemId(String wfItemId) {
		this.wfItemId = wfItemId;
	}

	/**
	 * @return the charsetName
	 */
	public String getCharsetName() {
		return charsetName;
	}

	/**
	 * @return the changeName
	 */
	public boolean isChangeName() {
		return changeName;
	}

	/**
	 * @param changeName the changeName to set
	 */
	public void setChangeName(boolean changeName) {
		this.changeName = changeName;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the obfp
	 */
	public OutputTemplateXMLParser getObfp() {
		return obfp;
	}

	/**
	 * @param obfp the obfp to set
	 */
	public void setObfp(OutputTemplateXMLParser obfp) {
		this.obfp = obfp;
		// Passing real-time processing to the data type needs both the parser and the data type to
		// be set.
		if (obfp != null && dataType != null) {
			this.dataType.setProcessRecordRealTime(obfp.processRecordRealTime());
		}
	}

	public boolean endsWith(String subStr) {
		// An empty buffer counts as ending with any string.
		boolean retVal = true;
		
		if (aggregateSB != null && aggregateSB.length() > 0) {
				if (!aggregateSB.toString().endsWith(subStr)) {
					retVal = false;
				}
		}
		
		return retVal;
	}
	
	/**
	 * 
	 * @param loop
	 */
	public void startLoop(Loop loop) {
		this.aggregateSB.append(this.dataType.openLoop(loop));
	}

	/**
	 * 
	 * @param loop
	 */
	public void endLoop(Loop loop) {
		this.aggregateSB.append(this.dataType.closeLoop(loop));
	}

	/* 
	 * Does nothing by default.
	 */
	public void initialize(Loop loop) {
		
	}
	
	/* 
	 * Does nothing by default.
	 */
	public void finalize(Loop loop) {
		
	}
	
	/* 
	 * Does nothing by default.
	 */
	public void startField(Field tempField) {
		
	}
	
	/* 
	 * Does nothing by default.
	 */
	public void endField(Field tempField) {
		
	}
	
	/**
	 * Returns the status container, if any.
	 */
	public Option<StatusContainer> getStatusContainer() {
		return this.statusContainer;
	}
	
	/**
	 * Returns the value of initialized
	 * @return the initialized
	 */
	protected boolean isInitialized() {
		return this.initialized;
	}
	
	/**
	 * Sets the value of initialized
	 * @param initialized the initialized status
	 */
	protected void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * @return the aggregateSB
	 */
	protected StringBuffer getAggregateSB() {
		return aggregateSB;
	}

	/**
	 * @param aggregateSB the aggregateSB to set
	 */
	protected void setAggregateSB(StringBuffer aggregateSB) {
		this.aggregateSB = aggregateSB;
	}

	/**
	 * @return the closed
	 */
	protected boolean isClosed() {
		return closed;
	}

	/**
	 * @param closed the closed to set
	 */
	protected void setClosed(boolean closed) {
		this.closed = closed;
	}

	/** 
	 * Called when the output file changes; does nothing by default.
	 */
	public void outputFileChanged() {
	}
}
