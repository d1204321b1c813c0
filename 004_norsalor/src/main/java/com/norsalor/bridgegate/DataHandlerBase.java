/*
 * Reads an inbound character stream into records and runs the inbound-to-outbound translation on
 * two threads. The parent handler's processData configures the shared parser and works out the
 * record delimiter or fixed length from the template. It then starts a fresh instance of the same
 * class as a worker whose run() pulls records from the DataCollector and parses them. Finished
 * relations pass from the worker to the parent through a three-slot blocking queue (addOutRelation
 * produces, getNextRelation consumes), and a shared END_PROCESSING sentinel marks the end. The
 * parent turns each queued relation into outbound data through createOutRecord and writeData,
 * while the remaining-bytes counters pushed by bufferData let getNextRelation tell a slow stream
 * from a stalled one.
 */
package com.norsalor.bridgegate;

import com.hazelcast.util.Preconditions;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.datatypes.DatabaseDataType;
import com.norsalor.bridgegate.datatypes.EDIDataType;
import com.norsalor.bridgegate.datatypes.XMLDataType;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.events.WFSessionEvent;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.parser.BridgeGateParseException;
import com.norsalor.bridgegate.parser.IParser;
import com.norsalor.bridgegate.parser.Parser;
import com.norsalor.bridgegate.validation.DataValidator;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.charset.CustomizableCoder;
import com.norsalor.charset.OI_CharsetProvider;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Class containing the common methods for handing a stream of inbound data
 * 
 * 
 */

public class DataHandlerBase extends Thread implements Serializable,IDataHandler {

	/**
	 * Set by the worker at the start of run() and read by queueOutRecord; volatile so that a value
	 * written on one thread is visible to the other.
	 */
	protected volatile boolean largeTranslateOption = false;

	private static final long serialVersionUID = 1L;

	/**
	 * Holds decoded characters; only the part from bufferPointer onward is still unconsumed, and
	 * bufferData drops the consumed prefix before appending more.
	 */
	protected StringBuffer streamBuffer = new StringBuffer();

	protected transient InputStream inputStream; //avoid serialization since streams will
                                           //not be serializable

	protected String charsetName;

	/**
	 * Handed to the decoder in initInReader, but only when the decoder is a CustomizableCoder.
	 */
	protected CustomCharMapping customCharMapping;

	protected transient Reader inReader; //only created on demand

	protected boolean delimiterfound = false; // end of record delimiter found
												// flag

	protected WFSession wfSession = null;

	/**
	 * Transient, so a serialized handler comes back with no validator until one is set again.
	 */
	protected transient DataValidator dataValidator = null;

	/**
	 * processData passes this same parser instance to the worker, so the parent and worker share
	 * its record number, session and translator state.
	 */
	protected IParser parser =  new Parser();

	/**
	 * Set on the parent to the worker instance; bufferData and initInReader push stream byte
	 * counts into it so the worker's getNextRelation can judge progress.
	 */
	protected IDataHandler childThread = null;

	/**
	 * Set when a read returns -1 or there is no stream at all; reset() clears it so reading can
	 * resume from a mark.
	 */
	protected boolean endOfStream = false;

	/**
	 * Index in streamBuffer of the first character not yet returned as a record.
	 */
	protected int bufferPointer = 0;

	/**
	 * Loop condition of getNextRelation; cleared when the sentinel arrives or the buffer timeout
	 * is hit.
	 */
	protected boolean keepRunning = true;

	protected DataCollector dataCollector=null;
    protected Record record=null;
    protected Object oRecord=null;
    /**
     * Capacity three means put() blocks once three relations are pending, so parsing cannot run
     * far ahead of outbound writing.
     */
    protected BlockingQueue<RelationQueueElement> relationQueue = new ArrayBlockingQueue<RelationQueueElement>(3);
    /**
     * Failure captured by run() on the worker; the parent reads it through getBridgeGateException
     * only after join().
     */
    protected Exception bge=null;
    /**
     * Cleared by run() when parsing finishes with an empty relation; the parent copies it after
     * join().
     */
    protected boolean returnStatus = true;
    protected Relation lastRelation = null;
    protected Relation parentRelation = null;
    /**
     * Progress is reported every displayCntr records; run() widens this interval as the record
     * count grows.
     */
    protected long displayCntr = 21;

    //used to report progress to the front end
    protected long displayCurrentProcessedSize = 0;

    /**
     * Once true, addOutRelation refuses further relations and records an error instead of queuing
     * them.
     */
    protected boolean bufferTimeoutExceeded = false;

    /**
     * Byte counts taken from inputStream.available(); -1 means no value has been recorded yet.
     */
    protected long bufferDataRemaining = -1;
    protected long prevBufferDataRemaining = -1;

    // end position of the last record found in the stream buffer
    int newPointer = -1;

	/**
	 * bufferSize and bufferTimeout are final and assigned only here, so every other constructor
	 * must chain to this one.
	 */
	protected DataHandlerBase() {
	    super("DataHandlerThread");
		// A daemon thread does not keep the JVM alive on its own.
		setDaemon(true);
        bufferSize=BridgeGateController.getInstance().getReadBufferSize();
        bufferTimeout=BridgeGateController.getInstance().getReadBufferTimeout();
        // wfSession is still null at this point, so getWfKey supplies an empty key to the log.
        Log.debug(getWfKey(),getClass(),"DataHandlerBase.getNextRelation() bufferTimeout="+bufferTimeout);
        missingRecords = new HashMap<Record, Integer>();
	}

    /**
     * Constructor of base class
     * 
     * @param stream
     * @param _charsetName
     * @param ccm
     */
    public DataHandlerBase(InputStream stream, String _charsetName, CustomCharMapping ccm) {
        // Chains to the no-argument constructor so the read buffer size, timeout and
        // missingRecords map are initialised before the stream fields.
        this();
        setDaemon(true);
        this.inputStream = stream;
        this.charsetName = _charsetName;
        this.customCharMapping = ccm;
    }

    /**
     * Does nothing in this class.
     */
    public void collect() throws Exception {
		
    }

    /**
     * Reads all available data from the inbound file into a string buffer
     * 
	 */
	public void bufferData(int size) throws Exception {
		//remove unused portion of stream
        String oldBuffer;

        // Compacts before reading. Example: a 100-character buffer with bufferPointer 60 becomes a
        // new buffer holding the last 40 characters, capacity size+40, with bufferPointer reset to
        // 0.
        if (bufferPointer != 0) {
            oldBuffer = streamBuffer.toString();
            streamBuffer = new StringBuffer(size+(oldBuffer.length()-bufferPointer));
            streamBuffer.append(oldBuffer.substring(bufferPointer));
            bufferPointer = 0;
        }

		//read data from stream
		char[] inChar;

		// At most size characters are read per call; a single read may return fewer.
		inChar = new char[size];

		try {
			initInReader();

			if (inputStream != null) {
                // Pushes the bytes still available into both this handler and the worker; the
                // worker's getNextRelation compares successive values to see whether the stream is
                // still draining.
                if (getChildThread()!=null) {
                    setBufferDataRemaining(inputStream.available());
                    getChildThread().setBufferDataRemaining(inputStream.available());
                }
				// One read only; the count read is appended, or -1 marks the end of the stream.
				int val = inReader.read(inChar);
				if (val > -1) {
					streamBuffer.append(inChar, 0, val);
				} else {
					endOfStream = true;
				}
			} else {
				// With no stream at all, the handler behaves as if the stream had already ended.
				endOfStream=true;
			}
			// Shrinks the buffer's capacity to its current length after each read.
			streamBuffer.trimToSize();
		} catch (MalformedInputException mie) {
			// A malformed-input failure is reported with the ERR_UNABLE_TO_AUTODETECT text rather
			// than the decoder's own message.
			String errText = "";

			errText = DBUtils.formatErrorText(wfSession,
	        	"ERR_UNABLE_TO_AUTODETECT");
			throw (new BridgeGateException(errText));
		} catch (IOException ioe) {						
            Log.exception(getWfKey(),getClass(),ioe);
			// The IOException is kept as the cause of the BridgeGateException.
			throw new BridgeGateException(
					"There was a problem reading the inbound data stream ", ioe);
		} catch (NullPointerException npe) {
            Log.exception(getWfKey(),getClass(),npe);
	        String errText = "";
	        errText = DBUtils.formatErrorText(wfSession,
	        	"ERR_READING_DATA");
	        throw new BridgeGateException(errText);						            
        } catch (Exception e) {
            Log.exception(getWfKey(),getClass(),e);
			// Any other exception is logged and rethrown wrapped in a plain Exception.
			throw new Exception(e);
		}
	}


	/**
	 * Return record from stream by retrieving substring terminated by delimiter
	 * 
	 * @param delim
	 *            the line seperator
	 * @return java.lang.Object The next record
	 */
    public Object getNext(String delim) throws Exception {
        // The delimiter overload always returns a String (or null at end of data) through
        // getNextString.
        return getNextString(delim);
    }

	public String getNextString(String lineDelimiter) throws Exception {
        // Candidate delimiters are tried in list order and the first one found wins, so "\r\n" is
        // always tried before a bare "\r".
        List <String> delimiterList = new ArrayList<String> ();
		String inputString = null;

		// A null delimiter becomes "", which the search skips, so the loop keeps reading until end
		// of stream and returns everything left as one record.
		if (lineDelimiter == null) {
			lineDelimiter = "";
		}

		// "CRLF" and "CR" build the same list, so either name accepts both "\r\n" and a bare "\r".
		if (lineDelimiter.equals("CRLF")) {
			//CR and LF
            delimiterList.add("\r\n");
			delimiterList.add("\r");            
		} else if (lineDelimiter.equals("CR")) {
			//CR
            delimiterList.add("\r\n");
            delimiterList.add("\r");
		} else {
			delimiterList.add(lineDelimiter);
            // A literal "\r\n" also accepts a bare "\r", matching the behaviour of the "CRLF"
            // name.
            if("\r\n".equals(lineDelimiter)) {
                delimiterList.add("\r");
            }
		}

		// Nothing is left to return once the stream has ended and the pointer has reached the
		// buffer's end.
		if ((endOfStream) && (bufferPointer >= streamBuffer.length())) {
			return null;
		}

        try {
            while (true) {
                // newPointer is -1 on the first call and after a search that found nothing, so a
                // chunk is read first; otherwise the data already held is searched before reading
                // more.
                if (newPointer == -1) {
                    initInReader();

                    bufferData(bufferSize);

                    // An ended, empty stream yields no record.
                    if ((endOfStream) && (streamBuffer.length() == 0)) {
                        return null;
                    }
                }

                    String delim = "";

                    newPointer = -1;
                    newPointer = -1;

                    int maxDelimLength = 0;

                    boolean hasReBuffered = false;

                    // Each candidate is searched from bufferPointer onward; the loop breaks on the
                    // first one found.
                    for (int delimIndex=0; delimIndex<delimiterList.size(); delimIndex++) {
                        //searches through all the possible delimiters and takes the first match
                        delim = delimiterList.get(delimIndex);
                        // Empty candidates are skipped, leaving newPointer at -1.
                        if(delim.length()>0) {
                            newPointer = streamBuffer.indexOf(delim, bufferPointer);

                            //We have to be careful here about delimiters at the end of the record buffer.
                            //If the end of the buffer matches the beginning of the delimiter,
                            //the delimiter may be cut off, so read the next chunk and search again
                            for(int tempLen = delim.length()-1 ; tempLen>0 && newPointer==-1; tempLen--) {
                                // Example: delimiter "\r\n" and a buffer ending in "...X\r" give
                                // tempLen 1 and a match on the last character, so another chunk is
                                // read and the search repeated, keeping a "\r\n" split across two
                                // reads from being taken as a bare "\r".
                                String tempDelim = delim.substring(0,tempLen);
                                if(streamBuffer.length() > tempLen && tempDelim.equals(streamBuffer.substring(streamBuffer.length() - tempLen))) {
                                    initInReader();
                                    bufferData(bufferSize);
                                    newPointer = streamBuffer.indexOf(delim, bufferPointer);
                                }
                            }

                            if(newPointer > -1 && streamBuffer.length()-newPointer < maxDelimLength && !hasReBuffered) {
                                bufferData(bufferSize);
                                hasReBuffered = true;
                                newPointer = -1;
                                delimIndex = -1; //it'll get incrmented to 0
                                continue;
                            }
                            
                            // Stops at the first candidate that matched; delim then holds that
                            // candidate.
                            if (newPointer > -1) {
                                break;
                            }
                        }
                    }

				if (newPointer > -1) {
					// yes (found inbound line delimiter)
					delimiterfound = true;

					// The record excludes the delimiter itself.
					inputString = streamBuffer.substring(bufferPointer, newPointer);

					// Skips the delimiter actually matched. Example: "A\r\nB" with bufferPointer 0
					// finds "\r\n" at 1, returns "A" and moves the pointer to 3.
					bufferPointer = newPointer + delim.length();

					break;
				} else {
					// Without a match and before end of stream, the while loop repeats; newPointer
					// is -1, so the next pass reads another chunk first.
					if (endOfStream) {
						//no inbound line delimiter found in stream; return last
						//line of data
						inputString = streamBuffer.substring(bufferPointer);
						// The whole remaining tail is consumed as the last record.
						bufferPointer = streamBuffer.length();
						// Only an empty delimiter clears the flag; a configured delimiter leaves
						// it as it was.
						if (lineDelimiter.length() == 0)
							delimiterfound = false;

						break;
					}
				}
			}
        } catch (Exception e) {
			// Any failure in the loop, including BridgeGateExceptions from bufferData, is rethrown
			// with the READ_DATA_STREAM_EXCEPTION_ text plus the original message only.
			String errText = DBUtils.formatErrorText(wfSession,
	        		"READ_DATA_STREAM_EXCEPTION_");
			throw (new BridgeGateException(errText + ". " + e.getMessage()));
        }

		// A whitespace-only tail at end of stream becomes null, so callers see it as end of data.
		if ((inputString != null) && (inputString.trim().equals("")) &&
				endOfStream) {
			inputString = null;
		}

		// Thrown when a configured delimiter has not been seen while data is present. Because the
		// flag is never cleared for a non-empty delimiter, once any record was found by delimiter
		// this check passes for later calls.
		if ((delimiterfound == false) && (lineDelimiter.length() > 0) &&
				(streamBuffer.length() > 0)) {
			throw (new BridgeGateException(
					DBUtils.formatErrorText(wfSession, "DELIMITER_") +
					lineDelimiter + " " +
					DBUtils.formatErrorText(wfSession, "ERR_NOT_FOUND_IN_DATA")));
		}

		return inputString;
	}

	/**
	 * Return record from stream by retrieving substring of the given length
	 * 
	 * @param lineLength
	 *            the line length
	 * @return java.lang.Object The next record
	 */
	public Object getNext(int lineLength) throws Exception {
		String returnString = null;
        String tempString;

        // At most one extra chunk is read; if fewer than lineLength characters remain even then,
        // the shorter remainder is returned.
        if ((streamBuffer.length() - bufferPointer) < lineLength) {
			initInReader();
			bufferData(bufferSize);
		}

		// Both pointers are clamped to the buffer length. Example: bufferPointer 0, lineLength 80
		// and 50 characters left at end of stream give newPointer 50, so a 50-character record is
		// taken.
		newPointer = bufferPointer + lineLength;

		if (bufferPointer > streamBuffer.length()) {
			bufferPointer = streamBuffer.length();
		}

		if (newPointer > streamBuffer.length()) {
			newPointer = streamBuffer.length();
		}

		tempString = streamBuffer.substring(bufferPointer, newPointer);
		// The pointer then advances by the length of what getSubstring returns, not by lineLength,
		// so any characters it leaves out stay in the buffer for the next call.
		returnString = GeneralUtil.getSubstring(tempString, lineLength, charsetName);
		newPointer = bufferPointer + returnString.length();
		bufferPointer = newPointer;

		// A blank record becomes null, although the pointer has already moved past it.
		if (returnString.trim().equals("")) {
			returnString = null;
		}

		return returnString;
	}

	/**
     * Set the DataHandler attributes.
     */
    public void setAttribs(Map<String,?> dhAttribs)
    { }

    /**
	 * Indicates whether delimiter has been found
	 * 
	 * @return true if delimiter found, false if no delimiter is found
	 */
	public boolean getDelimiterfound() {
		return delimiterfound;
	}

	/**
	 * Sets whether delimiter found for getNext
	 * 
	 * @param delimiterfound
	 *            The delimiterfound to set
	 */
	public void setDelimiterfound(boolean delimiterfound) {
		this.delimiterfound = delimiterfound;
	}

	/**
	 * Close data file
	 */
	public void close() { }
	  

	/**
	 * Processes the inbound stream in a child thread and creates the outbound records
	 * 
	 * @see com.norsalor.bridgegate.IDataHandler#processData(com.norsalor.bridgegate.DataCollector,
	 *      com.norsalor.bridgegate.Relation, java.lang.String, java.util.Map,
	 *      com.norsalor.bridgegate.InboundTemplate, com.norsalor.bridgegate.Translator)
	 */
	public Relation processData(DataCollector dataCollector, Relation relation, String recordType,
	        Map<String,?> templateHeader, InboundTemplate inTemplate, Translator translator) throws BridgeGateException {
	    
        // This local shadows the field of the same name; only the worker's field is read back
        // after the join.
        boolean returnStatus = true;
        // The parser is fully configured before collection starts, because the worker uses this
        // same instance.
        wfSession = translator.getWfSession();
        parser.setWfItemId(wfItemId);
        parser.setTranslator(translator);
        TranslatorInfo translatorInfo = translator.getTranslatorInfo();
        translatorInfo.setTemplateHeader(templateHeader);
        parser.setTranslatorInfo(translatorInfo);
        parser.setInTemplate(inTemplate);

        try {
            // The collector is prepared before the delimiter lookup and before the worker is
            // started.
            dataCollector.collect();
            //look for a LineDelimiter in globals,
            //and if one does not exist, look for one of the fields ROOT_ELEMENT or OVERRIDE_ROOT_ELEMENT
            //as they are the same for CSV, or grab the line length
            String lineDelimiter = (String)templateHeader.get("LINEDELIMITER");
            int lineLength=0;

            // A delimiter set on the inbound template overrides the header's LINEDELIMITER.
            if( inTemplate.getLineDelimiter() != null ) {
                lineDelimiter=inTemplate.getLineDelimiter();
            }

            // Fallback order when no delimiter is set: LINE_LENGTH first; without it,
            // OVERRIDE_ROOT_ELEMENT, or ROOT_ELEMENT when that is blank, is used as the delimiter.
            if(lineDelimiter==null) {
                String sLineLen = (String) templateHeader.get("LINE_LENGTH");
                if(sLineLen!=null) {
                    // A non-numeric LINE_LENGTH throws NumberFormatException, which lands in the
                    // generic catch below and is recorded through processUnknownException.
                    lineLength=Integer.valueOf(sLineLen);
                } else {
                    String rootElement = (String)templateHeader.get("OVERRIDE_ROOT_ELEMENT");
                    if(rootElement==null || rootElement.trim().length()==0) {
                        rootElement=(String)templateHeader.get("ROOT_ELEMENT");
                    }
                    lineDelimiter = rootElement;
                }
            }
            // Header delimiters are copied into the work item's session variables before any
            // record is read.
            saveDelimitersToSession(wfSession.getStatusContainer(wfItemId), templateHeader);
            // A line length is stored only when positive; the delimiter is stored in every case,
            // even when null.
            if(lineLength>0) {
                translator.getTranslatorInfo().setLineLength(lineLength);
            }
            translator.getTranslatorInfo().setLineDelimiter(lineDelimiter);

            // The worker is a new instance of the runtime class created through its no-argument
            // constructor; any reflection failure falls to the generic catch.
            IDataHandler dht = (IDataHandler) getClass().newInstance();
            dht.setDataCollector(dataCollector);
            dht.setParentRelation(relation);
            dht.setWFSession(wfSession);
            // set the parser's session only if it was not set already
            if(parser.getWfSession()==null) {
                parser.setWfSession(wfSession);
            }
            dht.setParser(parser);

            // The worker is run through a separate wrapper Thread, so its run() executes there and
            // the worker's own thread object is never started.
            Thread child = new Thread(dht, this.getClass().getName());

            child.start();

            // Registered after start so that this handler's bufferData and initInReader can pass
            // stream byte counts to the worker.
            setChildThread(dht);

            try {
                // Consumes queued relations on this thread while the worker keeps producing them.
                processRelations(translator,  dht);
            } catch (Exception e) {
                // Keep draining so the producer is not left blocked on the full queue.
                while (dht.getNextRelation() != null) { }
                child.join();
                throw e;
            }

            // Joining first guarantees that lastRelation, returnStatus and the captured exception
            // are read only after the worker has finished.
            child.join();
            relation = dht.getLastRelation();
            returnStatus = dht.isReturnStatus();
            Exception processException = dht.getBridgeGateException();
            // A worker failure is rethrown here: a BridgeGateException passes through unchanged,
            // any other type goes to processUnknownException.
            if (processException!=null) {
                throw processException;
            }

        } catch (BridgeGateException bge) {
            // Rethrown as is, so it is not recorded again through processUnknownException.
            throw bge;
        } catch (Exception e) {
            processUnknownException(e);
            returnStatus = false;
        }

        if(returnStatus){
            return relation;
        } else {
            Relation retRelation=null;
            Relation rootRel =  relation;
            // On failure a non-empty partial relation is still returned; an empty or missing one
            // gives null.
            if(rootRel!=null && !rootRel.isEmpty()) {
                retRelation=rootRel;
            }
            return retRelation;
        }
    }

    /**
     * Logs the exception and appends a BridgeGateException with the ERR_READ_PARSE_DATA_ text and
     * the original message to the work item; it does not throw, so the caller carries on.
     */
    protected void processUnknownException(Exception e) {
        Log.exception(getWfKey(),getClass(),e);

        String msg = "";
        if(e.getMessage() != null && e.getMessage().length() > 0) {
            msg = e.getMessage();
        }
        BridgeGateException be = null;
        String errText = "";
        errText = DBUtils.formatErrorText(wfSession,
                "ERR_READ_PARSE_DATA_");
        be = new BridgeGateException(errText + msg,
                e);
        wfSession.getWfItemById(wfItemId).appendErrorMessage(be);
    }

    /**
     * Copies each non-empty delimiter value from the template header into the session variable map
     * under its IN_ name; null or empty values leave existing entries in place.
     */
    public static void saveDelimitersToSession(StatusContainer st, Map map) {
        try {
            String str = (String) map.get("LINEDELIMITER");
            // Without a session variable map nothing is stored.
            if (st.getSessionVarMap()==null) {
                return;
            }
            Map<String,String> sessMap = st.getSessionVarMap();
            if ((str != null) && (str.length() > 0)) {
                sessMap.put("IN_RECORD_DELIMITER", str);
            }

            str = (String) map.get("DELIMITER");

            if ((str != null) && (str.length() > 0)) {
                sessMap.put("IN_FIELD_DELIMITER", str);
            }

            str = (String) map.get("SUBCOMPONENT_DELIMITER");

            if ((str != null) && (str.length() > 0)) {
                sessMap.put("IN_COMP_DELIMITER", str);
            }

            str = (String) map.get("REPETITION_DELIMITER");

            if ((str != null) && (str.length() > 0)) {
                sessMap.put("IN_REPETITION_DELIMITER", str);
            }

            str = (String) map.get("ESCAPE_CHARACTER");

            if ((str != null) && (str.length() > 0)) {
                sessMap.put("IN_ESCAPE_DELIMITER", str);
            }

            str = (String) map.get("GROUP_SEPARATOR");

            if ((str != null) && (str.length() > 0)) {
                sessMap.put("IN_GROUP_COMP_DELIMITER", str);
            }

            str = (String) map.get("TXN_SET_TYPE");

            if ((str != null) && (str.length() > 0)) {
                sessMap.put("IN_TRANS_SET", str);
            }

            str = (String) map.get("FILETYPE_VERSION");

            if ((str != null) && (str.length() > 0)) {
                sessMap.put("IN_EDI_VERSION", str);
            }
            // Uses whatever the session map holds, possibly values stored by an earlier call; with
            // group, repetition, escape and component values "a", "b", "c", "d" the result is
            // "abcd".
            if (sessMap.get("IN_GROUP_COMP_DELIMITER") != null &&
                    sessMap.get("IN_REPETITION_DELIMITER") != null &&
                    sessMap.get("IN_ESCAPE_DELIMITER") != null &&
                    sessMap.get("IN_COMP_DELIMITER") != null) {
                String encodingChars = sessMap.get("IN_GROUP_COMP_DELIMITER") +
                        sessMap.get("IN_REPETITION_DELIMITER") +
                        sessMap.get("IN_ESCAPE_DELIMITER") +
                        sessMap.get("IN_COMP_DELIMITER");
                sessMap.put("HL7_ENCODING_CHARACTERS", encodingChars);
            }

        } catch (Exception e) {
            // Failures are printed and swallowed, so a bad header value never stops processData.
            e.printStackTrace();
        }
    }

    /**
     * Runs on the parent: each queued element drives createOutRecord with the root ("NONE")
     * relation of the queued relation and the translator info queued with it.
     */
    protected RelationQueueElement processRelations(Translator translator, IDataHandler dht) throws Exception, BridgeGateException {
        RelationQueueElement relation;
        while((relation = dht.getNextRelation())!=null) {
            Log.debug(getClass(),"processRelations() Getting Object from the relationQueue and creating outrecord for parser..."+parser.getClass());
            //generate outbound data
            createOutRecord(relation.getRelation().getParentRelation("NONE"), relation.getTranslatorInfo());
        }
        // The loop only ends when getNextRelation returns null, so the returned value is always
        // null.
        return relation;
    }

    public void setWFSession(WFSession sess) {
        this.wfSession = sess;
    }

    /**
     * "DATABASE" selects the database handler; every other type, including null, gets this base
     * class.
     */
    public static IDataHandler getDataHandler(String fileType) {
        IDataHandler dh = null;

        if ("DATABASE".equals(fileType)) {
            dh = new DatabaseDataHandler();
        } else {
            dh = new DataHandlerBase();
        }

        return dh;
    }

    /**
     * @return Returns the dataValidator.
     */
    public DataValidator getDataValidator() {
        return dataValidator;
    }

    /**
     * @param validator the DataValidator to set
     */
    public void setDataValidator(DataValidator validator) {
        this.dataValidator = validator;
    }

    /**
     * @return Returns the parser.
     */
    public IParser getParser() {
        return parser;
    }

    /**
     * @param parser the IParser to set
     */
    public void setParser(IParser parser) {
        this.parser = parser;
    }

    /**
     * @return Returns the childThread.
     */
    public IDataHandler getChildThread() {
        return childThread;
    }

    /**
     * @param thread the childThread to set
     */
    public void setChildThread(IDataHandler thread) {
        this.childThread= thread;
    }

    /**
     * @return Returns the streamBuffer.
     */
    public StringBuffer getStreamBuffer() {
        return streamBuffer;
    }

    /**
     * @param buffer the streamBuffer to set
     */
    public void setStreamBuffer(StringBuffer buffer) {
        this.streamBuffer= buffer;
    }

    /**
     * @return Returns the bufferPointer.
     */
    public int getBufferPointer() {
        return bufferPointer;
    }

    /**
     * @param i the bufferPointer to set
     */
    public void setBufferPointer(int i) {
        this.bufferPointer= i;
    }

    /**
     * @return Returns the wfItemId.
     */
    public String getWfItemId() {
        return wfItemId;
    }

    /**
     * @param string the wfItemId to set
     */
    public void setWfItemId(String string) {
        wfItemId =  string;
    }

  protected String wfItemId = "";

    /**
     * Builds the reader once per stream; after reset() clears inReader it is rebuilt and the
     * byte-order-mark check runs again at the reset position.
     */
    public void initInReader() throws Exception {
        if(inReader == null && inputStream!=null) {
            // Malformed or unmappable input is replaced rather than reported, so decoding does not
            // stop on bad bytes.
            CharsetDecoder decoder = OI_CharsetProvider.forName(charsetName).newDecoder();
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            if(decoder instanceof CustomizableCoder) {
                ((CustomizableCoder)decoder).setCustomCharMapping(customCharMapping);
            }
            //skip a UTF-8 BOM
            if(decoder.charset().name().equalsIgnoreCase("UTF-8")) {
                // Reads up to three bytes after marking; if they are not the UTF-8 byte order mark
                // the stream is reset, which needs a stream that supports mark/reset.
                inputStream.mark(3);
                int[] bomTest = new int[3];

                for(int i=0;i<3;i++) {
                    bomTest[i]=inputStream.read();
                    // If the stream ends early, the remaining slots stay 0, the comparison fails
                    // and the stream is reset.
                    if(bomTest[i]==-1) break;
                }

                // The three bytes are EF BB BF in hexadecimal.
                if(bomTest[0]!=239 || bomTest[1]!=187 || bomTest[2]!=191) {
                    inputStream.reset();
                }
            }

            //skip a UTF-16 BOM
            if(decoder.charset().name().equalsIgnoreCase("UTF-16") ||
               decoder.charset().name().equalsIgnoreCase("UTF-16BE") ||
               decoder.charset().name().equalsIgnoreCase("UTF-16LE")) {
                inputStream.mark(2);
                int[] bomTest = new int[2];

                for(int i=0;i<2;i++) {
                    bomTest[i]=inputStream.read();
                    if(bomTest[i]==-1) break;
                }

                // Either byte order (FE FF or FF FE) is skipped; anything else is pushed back.
                if((bomTest[0]!=0xFE || bomTest[1]!=0xFF) && (bomTest[0]!=0xFF || bomTest[1]!=0xFE)) {
                        inputStream.reset();
                }
            }
            inReader = new InputStreamReader(inputStream, decoder);
            // The remaining-bytes baseline is recorded only once, while the previous value is
            // still -1.
            if (getChildThread() != null && getPrevBufferDataRemaining()==-1) {
                    prevBufferDataRemaining = inputStream.available();
                    getChildThread().setPrevBufferDataRemaining(inputStream.available());
            }
        }
    }

    /**
     * Snapshots the stream position, the buffer and the pointer so reset() can replay records from
     * this point.
     */
    public void mark() {
        Preconditions.checkTrue(inputStream.markSupported(), "The stream does not support mark/reset");
        Log.debug(getWfKey(), getClass(), "Marking input stream");
        if (inputStream != null) {
            // A read limit of Integer.MAX_VALUE keeps the mark valid however much is read before
            // reset().
            inputStream.mark(Integer.MAX_VALUE);
        }
        markedBufferPointer = bufferPointer;
        // A copy, so later compaction in bufferData cannot change the snapshot.
        markedStreamBuffer = new StringBuffer(streamBuffer.toString());
    }

    public void reset() throws IOException {
        Preconditions.checkTrue(inputStream.markSupported(), "Mark/reset not supported by input stream");
        Log.debug(getWfKey(), getClass(), "Resetting input stream");
        // endOfStream is cleared even when no snapshot exists.
        endOfStream = false;

        // The snapshot is single-use; a second reset() without a new mark() only clears
        // endOfStream.
        if (markedStreamBuffer != null) {
            bufferPointer = markedBufferPointer;
            streamBuffer = markedStreamBuffer;
            markedStreamBuffer = null;
            if (inputStream != null) {
                inputStream.reset();
                // Replaces the large-limit mark set in mark() with one of limit zero.
                inputStream.mark(0);
                // Dropping the reader forces initInReader to build a new one on the reset stream.
                inReader = null;
            }
        }
    }

    /**
     * Read buffer size in characters and queue poll timeout in milliseconds, both taken from the
     * controller.
     */
    protected final int bufferSize;
    protected final int bufferTimeout;

    /**
     * Stays -1 until mark() is called.
     */
    protected int markedBufferPointer = -1;
    protected StringBuffer markedStreamBuffer;
    
    /**
     * Runs on the parent against the worker's queue; returns the next relation, or null once the
     * sentinel arrives or the stream stops making progress.
     */
    public RelationQueueElement getNextRelation() throws Exception {
        long noDataCnt=0;
        RelationQueueElement element = null;
        while(keepRunning && element==null) {
            Log.debug(getClass(), "DataHandlerBase.getNextRelation()  relationQueue.poll...");
            // Each poll waits up to bufferTimeout milliseconds.
            element = relationQueue.poll(bufferTimeout,TimeUnit.MILLISECONDS);
            // The sentinel is recognised by identity, not by content.
            if(element==END_PROCESSING) {
                Log.debug(getClass(), "DataHandlerBase.getNextRelation()  element is END_PROCESSING...");
                // setKeepRunning(false) also runs endProcessing on this handler, and the loop then
                // returns null.
                setKeepRunning(false);
                element = null;
            } else {
                if(element==null) {
                    Log.debug(getClass(), "DataHandlerBase.getNextRelation()  element is null...");
                    // A timeout is tolerated while the available byte count is positive and
                    // falling. Example: previous 5000, now 3000 keeps waiting; a count of 0, -1 or
                    // an unchanged value ends processing with the timeout flag set.
                    if(bufferDataRemaining>0 && bufferDataRemaining<prevBufferDataRemaining) {
                        Log.debug(getWfKey(),getClass(),"DataHandlerBase.getNextRelation() bufferDataRemaining="+bufferDataRemaining);
                        noDataCnt++;
                        Log.debug(getWfKey(),getClass(),"DataHandlerBase.getNextRelation() reset bufferTimeout counter="+noDataCnt);
                    } else {
                        // With the flag set, addOutRelation refuses any further relation.
                        setBufferTimeoutExceeded(true);
                        Log.warn(getWfKey(),getClass(),"DataHandlerBase.getNextRelation() bufferTimeout exceeded, timeout="+bufferTimeout);
                        setKeepRunning(false);
                    }
                    // The current count becomes the baseline for the next timeout.
                    prevBufferDataRemaining = bufferDataRemaining;
                } else {
                    // A relation that arrives after stopping is discarded.
                    if(!keepRunning) {
                        element=null;
                    }
                }
            }
        }
        Log.debug(getClass(), "DataHandlerBase.getNextRelation()  element is NOT NULL...");
        return element;
    }

    /**
     * Adds relation to the out relation queue
     * 
     * @param outRel
     *            the relation and its translator info
     */
    public void addOutRelation(RelationQueueElement outRel) {
        try {
            if(outRel!=null) {
                Log.debug(this.getClass(), "DataHandlerBase.addOutRelation()  Adding element to outRelation...");
                // After a buffer timeout the relation is not queued; an error is appended to the
                // work item and thrown.
                if(isBufferTimeoutExceeded()) {
                    String msg = " DataHandlerBase.addOutRelation()  stopping due to outbound DataHandler BufferTimeoutExceeded";
                    Log.info(getClass(),msg);
                    BridgeGateException be = null;
                    String errText = "";
                    errText = DBUtils.formatErrorText(wfSession,
                            "ERR_READ_PARSE_DATA_");
                    be = new BridgeGateException(errText + msg);
                    wfSession.getWfItemById(wfItemId).appendErrorMessage(be);
                    throw be;
                }
                // Blocks while three relations are already waiting.
                relationQueue.put(outRel);
            } else {
                Log.debug(this.getClass(), "DataHandlerBase.addOutRelation()  Adding element to outRelation, but is NULL...");
            }
        } catch (InterruptedException e) {
            // On interruption the relation is not queued and the method returns normally.
            Log.error(getWfKey(),getClass(),"Could not add data to the processing queue");
            Log.debug(getWfKey(),getClass(),"Interrupted in addOutRelation()", e );
        }
    }

	@Override
	public void run() {

	    //only set the memory management switch value if the global memory management switch is on
	    if(BridgeGateController.memoryManagementSwitchEdi) {
	        // Relations are sent as fragments only when the global switch is on and there is
	        // exactly one outbound template parser.
	        setLargeTranslateOption(parser.getTranslatorInfo().getOutTemplateParsers().size()==1); //determine whether to send the relation as a fragment
	    } else {
	        setLargeTranslateOption(false);
	    }

	    // Record numbering continues from the parser's current count.
	    int recNum = parser.getRecordNumber();
        WFSession wfSession = parser.getWfSession();
        IWorkflowItem wfItem = wfSession.getWfItemById(parser.getWfItemId());
        // The relation is taken over and the field cleared, so the worker starts from the parent's
        // relation.
        Relation relation = parentRelation;
        parentRelation=null;
        // Registers this worker with the parser before the first record is parsed.
        parser.setDataHandlerThread(this);

		try {
		    // Ends when the collector returns null.
		    while((oRecord=dataCollector.getNext(parser.getTranslator().getTranslatorInfo())) !=null) {

		        // Checked in order, so the interval goes from 21 to 411 past 1000 records and to
		        // 1811 past 5000; a count already above 5000 moves through both steps at once.
		        if (displayCntr == 21 && recNum > 1000) {
             	    displayCntr = 411;
             	}
		        if (displayCntr == 411 && recNum > 5000) {
		            displayCntr = 1811;
                }
		        // Reports the first record and every multiple of the interval; recNum is the count
		        // before this record. Example: recNum 42 with interval 21 reports.
		        if (recNum % displayCntr == 0 || recNum ==1) {
		            Log.debug(getWfKey(),getClass(),"Inbound record number " + recNum);
		            String perc = "";
		            if(dataCollector.getSize()>0 && recNum>0) {
		                // Fraction of the collector's size processed so far. Example: 250 of 1000
		                // units gives "25%".
		                float f = (float) displayCurrentProcessedSize / (float)dataCollector.getSize();
		                DecimalFormat df = new DecimalFormat("#.#%");
		                perc = " - " + df.format(f) + " Processed";
		                wfSession.getWfItemById(parser.getWfItemId()).getStatusContainer().setRuntimeStatusMessage("PERCENT", df.format(f));
		            }
		            DecimalFormat df = new DecimalFormat("###,#00");
	                String rowStr = df.format(recNum);
		            wfSession.getWfItemById(parser.getWfItemId()).getStatusContainer().setRuntimeStatusMessage("PARSER", LocalizedText.getLocalizedString("PROGRESS_INBOUND_TRANSLATING") + " " + rowStr + perc);
		            if (wfSession.isTestWorkflow()) {
		                // Test workflows also publish the progress text as a workflow status
		                // event.
		                BridgeGateLocalEventPublisher.getInstance().publishEvent(new WFSessionEvent(-1, LocalizedText.getLocalizedString("PROGRESS_INBOUND_TRANSLATING") + " " + rowStr + perc, new Date()), "topic/bridgegate/core/workflowstatus");
		            }

		        }
		        // Pre-increment, so the parser sees the number of the record about to be parsed.
		        parser.setRecordNumber(++recNum);



                // A relation takes the number of the first record parsed into it.
                if (relation.getRecordNumber()==0){
                    relation.setRecordNumber(recNum);
		        }

                // Strings are counted in characters and byte arrays in bytes.
                if(oRecord instanceof String) {
                    String record = (String) oRecord;
                    displayCurrentProcessedSize+=record.length();
                    wfItem.setRecordSize(wfItem.getRecordSize()+record.length());
                } else if(oRecord instanceof byte[]) {
                    wfItem.setRecordSize(wfItem.getRecordSize()+((byte[])oRecord).length);
                    displayCurrentProcessedSize+=((byte[])oRecord).length;
                }
                // Clears the validator's error relation before each record.
                parser.getTranslator().getDataValidator().setErrorRelation(null);

		        // parseRecord returns the relation that the next record is parsed into.
		        relation = parser.parseRecord(oRecord, relation, null, recNum);
		    }

            if(largeTranslateOption) {
                //mark the master relation as fully loaded so it is flushed to the outbound queue
                relation.getParentRelation("NONE").setFullyLoadedRecursive(true);
            }

            // The last relation is validated first and then its root is queued.
            parser.validateLastRelation(relation);
            parser.queueOutRecord(relation.getParentRelation("NONE"), wfSession, parser.getTranslatorInfo());

            // oRecord is always null once the loop exits normally, so this reduces to an empty
            // final relation.
            if(oRecord==null && relation.isEmpty()) {
                returnStatus=false;
            }
		} catch(BridgeGateException bgexc) {
		    // Stored for the parent to rethrow after join, without being appended to the work item
		    // here.
		    bge = bgexc;
		    return;
		} catch(Throwable e) {
            // Any other Throwable, Errors included, is logged, wrapped and appended to the work
            // item.
            Log.exception(getWfKey(),getClass(),e);

            String msg = "";
            if(e.getMessage() != null && e.getMessage().length() > 0) {
                msg = e.getMessage();
            }
            String errText = "";
            errText = DBUtils.formatErrorText(wfSession,
                    "ERR_READ_PARSE_DATA_");
            bge = new BridgeGateException(errText + msg,
                    e);
            wfSession.getWfItemById(parser.getWfItemId()).appendErrorMessage(bge);
            return;
		} finally {
		    // stop potentially waiting parent thread, when any exception occurs or when no more records
		    endProcessing();
		}
    }

	/**
     *
     * @return boolean   true if the dataHandler is still running;
     */
	public boolean isKeepRunning() {
		return keepRunning;
	}

	/**
	 * Guards endProcessing so the sentinel is queued at most once.
	 */
	private boolean processingComplete = false;

	/**
	 * Incremented on every createOutRecord call past the early return and passed to each
	 * condition's compare.
	 */
	protected int relationCount;

    /**
     * One sentinel shared by all instances and compared by identity; it carries an empty Relation
     * and null translator info.
     */
    protected static final RelationQueueElement END_PROCESSING = new RelationQueueElement(new Relation(), null);
    /**
     * Keyed by Record; the value is parserControlRelationCount at the time a record type was first
     * found missing.
     */
    protected Map<Record,Integer> missingRecords;

    /**
     * Compared against the values in missingRecords to decide how long a missing child type is
     * waited for.
     */
    protected int parserControlRelationCount=0;

	/**
	 * call this method when you want to stop parsing to unlock/release
	 * waiting threads when parsing is ended
	 */
	protected void endProcessing() {
        // Only the first call queues the sentinel; the flag is set after the put returns.
        if (!processingComplete) {
            addOutRelation(END_PROCESSING);
            processingComplete = true;
        }
	}

	/**
     * Sets the flag for forcing the dataHandler to stop
     */
    public void setKeepRunning(boolean keepRunning) {
        // Any call, even with true, also ends processing and queues the sentinel.
        this.keepRunning = keepRunning;
        // mark processing complete. Stop to wait and collect results.
        endProcessing();
    }

	public boolean isBufferTimeoutExceeded() {
		return bufferTimeoutExceeded ;
	}

	public void setBufferTimeoutExceeded(boolean b) {
		bufferTimeoutExceeded = b;
		
	}

	public DataCollector getDataCollector() {
		return dataCollector;
	}

	public void setDataCollector(DataCollector collector) {
		dataCollector = collector;
		
	}

    public Exception getBridgeGateException() {
        return bge;
    }

    public boolean isReturnStatus() {
        return returnStatus;
    }

    public void setReturnStatus(boolean b) {
        returnStatus = b;
    }

    public Relation getLastRelation() {
        return lastRelation;
    }

    public void setLastRelation(Relation relation) {
        lastRelation = relation;
    }

    /**
     * @return Returns the parentRelation.
     */
    public Relation getParentRelation() {
        return parentRelation;
    }

    /**
     * @param parentRelation the parentRelation to set
     */
    public void setParentRelation(Relation parentRelation) {
        this.parentRelation= parentRelation;
    }


    public void setBufferDataRemaining(int available) {
        this.bufferDataRemaining = available;
        
    }

    public long getPrevBufferDataRemaining() {
        return prevBufferDataRemaining;
    }

    public void setPrevBufferDataRemaining(int i) {
        this.prevBufferDataRemaining = i;
    }

    /**
     * An empty key is returned until a session is set.
     */
    public String getWfKey() {

        String retVal = "";
        if(wfSession!=null) {
            retVal = wfSession.getWorkflow().getWfKey();
        }

        return retVal;
    }

    public boolean isLargeTranslateOption() {
        return largeTranslateOption;
    }

    public void setLargeTranslateOption(boolean largeTranslateOption) {
        this.largeTranslateOption = largeTranslateOption;
    }

    /**
     * @param translatorInfo
     * @param obfp
     * @throws BridgeGateException
     */
    private void writeData(TranslatorInfo translatorInfo, OutputTemplateXMLParser obfp) throws BridgeGateException {
        DataWriteManager dataWriteManager = null;
        // Data is written here only when the parser sends each relation, or when dynamic file
        // names are allowed and the output file name has changed.
        if(obfp.sendEachRelation() ||
                ( obfp.getOblp().isAllowDynamicFileNames()
                        && obfp.isOutFileNameChanged() ) ) {
            if(dataWriteManager==null) {
                dataWriteManager =
                        new DataWriteManager(wfSession, obfp.getCharsetName(),obfp.getOutboundId());
            }
            dataWriteManager.setWfItemId(getWfItemId());

            try {
                dataWriteManager.writeOutboundData(
                        translatorInfo, obfp,parser.getFileHeader(),parser.getFileTrailer(),false);
            } catch (Exception e) {
                throw new BridgeGateException(e.getMessage(), e);
            }
            //reset the Datawriteaggregator
            //after data has been written to the stream
            obfp.clearDataAggregator();
            // The relation sequence advances only when incrementing is on and there are no
            // group-by values.
            if((obfp.isIncrementRelationCount() &&
                    translatorInfo.getLastGroupByVal() == null &&
                    translatorInfo.getCurrentGroupByVal() == null) ) {
                obfp.incrementRelationSequence();
            }
        }

        // Runs whether or not data was written above.
        wfSession.setLastOutboundId((String)obfp.getOutboundAdapter().getAdapterAttributeMap().get("ID"));
        wfSession.getTransaction().incrementTranslationCount();
    }

    /**
     * @param relation
     * @param translatorInfo
     * @throws BridgeGateParseException
     */
    @Override
    public void createOutRecord(Relation relation, TranslatorInfo translatorInfo) throws BridgeGateParseException {        
        // Runs on the parent for each queued relation, passing it to every outbound template
        // parser whose conditions pass.
        StatusContainer status = wfSession.
                getStatusContainer(getWfItemId());        
        try {
            // Skipped when there is no translator info, or when the initial empty relation arrives
            // before any record was counted.
            if(translatorInfo == null || 
                    (translatorInfo.getRecordCount()==0 &&
                    translatorInfo.getNextRelationPos()==1 &&
                    (relation !=null && relation.isEmpty()) )) {
                return;
            }
            boolean isHeader=false;
            boolean isTrailer=false;
            if(relation!=null && relation.getRelationMap()!=null){
                // Header or trailer status comes from matching the relation type against the
                // header and trailer record types.
                if(relation.getType()!=null && relation.getType().equals(translatorInfo.getHeaderRecType())) {
                    isHeader=true;
                }
                if(relation.getType()!=null && relation.getType().equals(translatorInfo.getTrailerRecType())) {
                    isTrailer=true;
                }
                // Validation applies when both segment and inbound validation are on, or outside
                // test workflows when the header's VALIDATE_DATA is "true"; header relations and
                // already validated relations are left alone.
                if( !relation.isValidationProcessed() && relation!=null && relation.getRelationMap()!=null && (
                		(translatorInfo.isSegmentValidateInboundData()  && translatorInfo.isValidateInboundData()) || (
                		!wfSession.isTestWorkflow() && Boolean.valueOf((String) translatorInfo.getTemplateHeader().get(
                				"VALIDATE_DATA")).booleanValue())
                		)  && !isHeader) {
                    //put the file header into the relation map for validation
                    List<Relation> headerList = new ArrayList<Relation>();
                    // The file header is stored under the header record type as a one-element
                    // list.
                    headerList.add(parser.getFileHeader());
                    relation.put(translatorInfo.getHeaderRecType(), headerList);                    
                }
            }

            int outboundPosition = 0;
            relationCount++;  // relation counter passed to Condition.compare

            Iterator<OutputTemplateXMLParser> obpItr = translatorInfo.getOutTemplateParsers().iterator();
            while (obpItr.hasNext()) {
                //one parser per parallel outbound template
                OutputTemplateXMLParser obfp =
                        obpItr.next();
                // Returning here also skips every remaining outbound parser for this trailer.
                if(isTrailer && obfp.sendEachRelation()) {
                    //trailer is not processed when each relation is sent on its own
                    return;
                }
                obfp.setLargeTranslateOption(isLargeTranslate());
                if (obfp.isOutboundTemplateExists()) {
                    IAdapter outAdapter = obfp.getOutboundAdapter();
                    if (outAdapter != null) {
                        Map<String,?> adptAttribs = outAdapter.getAdapterAttributeMap();
                        if (adptAttribs != null) {
                            // Only a String ENCODING attribute changes the session encoding.
                            Object encoding = adptAttribs.get("ENCODING");
                            if (encoding instanceof String) {
                                wfSession.setEncoding((String) encoding);
                            }
                        }
                    }
                    OutboundTemplate ot = setupGroupName(status, outboundPosition, obfp);
                    // Called after next(), so a false hasNext() marks the current template as the
                    // last one.
                    setLastOutboundFlag(obpItr, ot);
                    List<Condition> conditions = ot.getConditionalOutbounds();
                    // With no conditions processThis stays true; otherwise one passing condition
                    // is enough, and if all fail it ends false.
                    boolean processThis = true;
                    StringBuffer conditionString = new StringBuffer();
                    // The condition text buffer is handed to the session before the conditions
                    // run.
                    wfSession.setTempMessage(conditionString);
                    for(Condition condition : conditions) {
                        condition.setTemplateHeader(obfp.getTemplateHeader());
                        condition.setWfSession(wfSession);
                        processThis = condition.compare(relation, parser.getInboundEncoding(), relationCount);
                        if (processThis) {
                            break;
                        }
                    }
                    obfp.setOutConditionsPassed(processThis);
                    obfp.setInboundDelimiters(translatorInfo.getTemplateHeader());
                    // Delimiter overrides are processed only for HL7 or EDI inbound data.
                    if (parser.getDataType() != null && (parser.getDataType().isHL7() || parser.getDataType() instanceof EDIDataType)) {
                        obfp.processDelimiterOverrides(translatorInfo.getTemplateHeader());
                    }

                    // Condition status is reported once per outbound parser, except in test
                    // workflows where it is reported every time.
                    if ((!obfp.hasReportedConditionStatus || wfSession.isTestWorkflow()) && conditionString.length() > 0) {
                        wfSession.getStatusContainer(wfItemId).addStatusMessage(conditionString.toString());
                        obfp.hasReportedConditionStatus = true;
                    }
                    // Header relations are never parsed into outbound data.
                    if(processThis && !isHeader){
                        wfSession.getStatusContainer(getWfItemId()).getSessionVarMap().put("IN_RECORD_COUNT", String.valueOf(relation.getRecordNumber()));
                        // need this for wf status events
                        wfSession.addWfItemVar(getWfItemId(), "DATA_FOUND", "true");
                        if (parser.getByteCount() > 0) {
                            wfSession.getStatusContainer(getWfItemId()).getSessionVarMap().put("IN_CHAR_COUNT", String.valueOf(parser.getByteCount()));
                        }

                        // Header preprocessing runs once per outbound parser, with the first
                        // relation it processes.
                        if(!obfp.isPreProcessedHeader()) {
                            obfp.preprocessHeaderLoop(relation);
                            obfp.setPreProcessedHeader(true);
                        }

                        wfSession.putSessionVar(obfp.getOutboundTemplate().getOutboundId(), "SEQUENCE", ""+obfp.getTempFileSequence());

                        obfp.parseRelation(relation);
                        
                        // Only a non-empty relation marks that data exists.
                        if(relation!=null && !relation.isEmpty()) {
                            translatorInfo.setDataExists(true);
                        }

                        writeData(translatorInfo, obfp);
                    }

                    // Counts only parsers that have an outbound template, so group positions skip
                    // the others.
                    outboundPosition++;
                }
            }
        } catch (BridgeGateParseException bge) {
            // Parse exceptions propagate to processRelations; any other failure is printed and
            // recorded as a translation error without being thrown.
            throw bge;
        } catch (Exception e) {
            e.printStackTrace();
            BridgeGateException be = new BridgeGateException(LocalizedText.encodeKey("CREATE_OUTBOUND_REC_EXCEPTION") + 
                    e.getMessage(), e);
            wfSession.getStatusContainer(getWfItemId()).addTranslationError(be);
        } finally {
            // The status group is cleared on every exit, including the trailer return.
            status.clearGroup();
        }
    }    
    
    /**
     * Writes "false" while more parsers follow and "true" for the last one, as strings into the
     * template's adapter attribute map.
     */
    private void setLastOutboundFlag(Iterator<OutputTemplateXMLParser> obpItr, OutboundTemplate ot) {
        if(obpItr.hasNext()) {
            ((Map<String,Object>)ot.getAdapterAttributeMap()).put("isLastOutboundTemplateForInbound", "false");
        } else {
            ((Map<String,Object>)ot.getAdapterAttributeMap()).put("isLastOutboundTemplateForInbound", "true");
        }
    }

    /**
     * Builds the status group label for this outbound. Example: template file "orders.xml" becomes
     * "orders" in the label, stored under key "0" for the first position.
     */
    private OutboundTemplate setupGroupName(StatusContainer status, int outboundPosition, OutputTemplateXMLParser obfp) {
        OutboundTemplate ot=obfp.getOutboundTemplate();
        String templateName = "" + ot.getTemplateFileName();
        if (templateName.endsWith(".xml")) {
            templateName = templateName.substring(0,templateName.length() - 4);
        }
        String TEMPLATE_ = LocalizedText.encodeKey("TEMPLATE_");
        String OUTBOUND_ = LocalizedText.encodeKey("OUTBOUND_");
        String outboundName = ot.getOutboundName();
        String groupName = "<br>" + TEMPLATE_ + " " + templateName + ", " + OUTBOUND_ + " " + outboundName;
        status.setGroup("" + outboundPosition, groupName);
        return ot;
    }    
    
    
    /**
     * Data types whose exact runtime class is in this set never use memory management.
     */
    protected static final Set<Class<? extends DataType>> NO_MEMORY_MANAGEMENT = new HashSet<Class<? extends DataType>>();
    static {
    	NO_MEMORY_MANAGEMENT.add(DatabaseDataType.class);
    	NO_MEMORY_MANAGEMENT.add(XMLDataType.class);
    }
    
    /**
     * memory management is used only for a single outbound per inbound and
     * for data types that are not db or xml
     * @return
     */
    public boolean isLargeTranslate() { 
    	// Requires the global switch, exactly one outbound template parser and a known data type
    	// whose class is not in NO_MEMORY_MANAGEMENT.
    	return BridgeGateController.memoryManagementSwitchOther &&
    			getTranslatorInfo().getOutTemplateParsers().size() == 1
    			&& parser != null
    			&& parser.getDataType() != null 
    			&& !NO_MEMORY_MANAGEMENT.contains(parser.getDataType().getClass());
    }
    
    protected Translator getTranslator(){
    	return getParser().getTranslator();
    }
    
    protected TranslatorInfo getTranslatorInfo(){
    	return getTranslator().getTranslatorInfo();
    }
	
	/**
	 * Walks the parent's child records listed before targetChild and marks each one as fully
	 * loaded in the relation once it has rows, or once it has been missing for long enough.
	 */
	@Override
	public void addFullyLoadedChildren(final Record parent, final Relation relation, final Record targetChild) {
		for (TemplateItem tci : parent.getRecordList()) {
			// Track all Records (including OccurGroups) but don't process them...
			if (!(tci instanceof Record)) {
				continue;
			}
			Record rec = (Record)tci;
			String key = rec.getRecordType();
			// Only siblings listed before the target are considered; the target and later ones are
			// not.
			if (key != null && key.equals(targetChild.getRecordType())) {
				break;
			}
			// Types already marked fully loaded are left alone.
			if (!relation.isChildFullyLoaded(key)) {
				// need to wait for relation to finish populating the child records
				if (relation.hasChildType(key)) {
					relation.addFullyLoadedChildrenType(key);
				} else {
					// this record type might not be populated by default mapping or for some other reason mapping may be lost
					// check how long this child should be considered to be waiting for relation to add new record of this type
					Integer pos = missingRecords.get(rec);
					// Example: first found missing at count 10 with a maximum of 5, the type is
					// marked fully loaded at a count of 16 or more and its entry removed.
					if (pos == null) {
						// this is the first time this record type is encountered and was not added to relation
						// therefore we instruct this record to wait for next N relations
						missingRecords.put(rec, parserControlRelationCount);
					} else {
						// check if we need to set addFullyLoaded only if previous relations maxed out wait
						if (pos + BridgeGateController.maxParserRelations < parserControlRelationCount) {
							// this record waited for maxRelations during prev iterations, time to set it finally
							missingRecords.remove(rec); // just to clean up
	                        // setting addFullyLoaded to true for Records that are not in 'relation'
	                        relation.addFullyLoadedChildrenType(key);
						}
					}
				}
			}
		}
	}

/**
 * Adds the parser's file header to a root relation (type null) that has no header entry yet and
 * has not already been queued, provided the header exists and is not empty.
 */
private void addHeaderToOutbound(Relation relation, TranslatorInfo translatorInfo) {
    // The check and the add are done under the relation map's lock as one step.
    synchronized (relation.getRelationMap()) {
        if(relation.getType()==null &&
            relation.getRelationMap().get(translatorInfo.getHeaderRecType())==null &&
            !relation.isAlreadySentToQueue() &&
            parser.getFileHeader() != null &&
            !parser.getFileHeader().isEmpty()) {
            relation.addRelation(parser.getFileHeader());
		}    
    }

}

@Override
public void queueOutRecord(Relation relation, WFSession wfSession, TranslatorInfo translatorInfo) throws BridgeGateParseException {
    // The initial empty relation, seen before any record was counted, is not queued.
    if(translatorInfo.getRecordCount()==0 &&
            translatorInfo.getNextRelationPos()==1 &&
            (relation!=null &&
            relation.isEmpty()) ) {
        return;
    }
    // In large-translate mode a relation is queued only once, even if this is called again for the
    // same relation.
    if(isLargeTranslateOption()) {
        if(!relation.isAlreadySentToQueue()) {
        	addHeaderToOutbound(relation, translatorInfo);
            addOutRelation(new RelationQueueElement(relation, translatorInfo));
        }
    } else {
    	// Otherwise the relation is queued on every call.
    	addHeaderToOutbound(relation, translatorInfo);
        addOutRelation(new RelationQueueElement(relation, translatorInfo));
    }

    }
}
