/*
 * Declares the contract for a data handler that also extends Runnable, so an instance can be
 * handed to a thread. It covers collecting input, returning items and relations one at a time,
 * processing collected data into a Relation, and creating and queuing out records. It also covers
 * wiring in the parser, validator, data collector, workflow session and item id.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.parser.BridgeGateParseException;
import com.norsalor.bridgegate.parser.IParser;
import com.norsalor.bridgegate.validation.DataValidator;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.IOException;
import java.util.Map;

public interface IDataHandler extends Runnable {
	public void collect()throws Exception;
	/**
	 * getNext is declared twice, taking the character set either as a String or as an int; both
	 * return Object, so callers must cast.
	 */
	public Object getNext(String charSet)throws Exception;
	public Object getNext(int charSet)throws Exception;
	public void setAttribs(Map<String,?> newAttribs);
	public boolean getDelimiterfound();
	public Relation processData(DataCollector input, Relation rel, String fileName, Map<String,?> inAttribs, InboundTemplate it, Translator translator) throws BridgeGateException;
	public void close();
	public DataValidator getDataValidator();
	public void setDataValidator(DataValidator dv);
	public void setParser( IParser p );
	public IParser getParser();
	public String getWfItemId();
	public void setWfItemId(String val);
	public void setWFSession( WFSession wfSession );
	public String getWfKey();
	public void mark();
	public void reset()throws IOException;
	public void addOutRelation(RelationQueueElement rqe);
	public void setKeepRunning(boolean keepRunning);
	public void queueOutRecord( Relation rel, WFSession wfS, TranslatorInfo ti )throws BridgeGateParseException;
	public void setDataCollector(DataCollector dc);
	public void setParentRelation( Relation rel );
	public RelationQueueElement getNextRelation()throws Exception;
	public Relation getLastRelation();
	/**
	 * The handler's exception is returned as a value through this getter rather than thrown.
	 */
	public Exception getBridgeGateException();
	public boolean isReturnStatus();
	/**
	 * Two separate setters take the same kind of count, one for the current buffer and one for the
	 * previous.
	 */
	public void setBufferDataRemaining( int bufferDataRemaining );
	public void setPrevBufferDataRemaining( int bufferDataRemaining );
	public void createOutRecord( Relation rel, TranslatorInfo ti );
	public void addFullyLoadedChildren(Record collectChildRecord, Relation rel,
			Record outRecord);


}
