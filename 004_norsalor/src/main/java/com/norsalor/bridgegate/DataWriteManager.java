/*
 * Routes appended DataBuffers either into an in-memory header list or, through a one-slot blocking
 * queue, to a background DataWriteThread that is created and started lazily on the first body
 * append. close() waits on the thread's latch for the queue to drain, joins the thread and
 * rethrows any exception it recorded. writeHeaderData closes the body writer before handing the
 * saved header buffers to a HeaderWriter. The writeOutboundData overloads drive header and trailer
 * processing per output template, record byte counts in workflow item variables, and then write
 * the headers.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DataWriteManager implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Capacity one means put blocks until the writer thread takes the previous buffer, and
	 * appendData holds this object's lock while it blocks.
	 */
	private BlockingQueue<DataBuffer> dataBufferList = new LinkedBlockingQueue<DataBuffer>(1);
	/**
	 * Header buffers stay in memory until writeHeaderData passes them to HeaderWriter.
	 */
	private ArrayList<DataBuffer> headerDataQueue = new ArrayList<DataBuffer>();
	private WFSession wfSession = null;
	private DataWriteThread dataWriteThread = null;
	private String outFileName = null;
	private int bytesWritten = 0;
	private boolean isHeader = false;
	private String charsetName = "UTF-8";    
    private boolean firstRun = true;
    private String wfItemId="";
    private String outboundId;
	
    public DataWriteManager(WFSession sess, String newCharsetName, String outboundId) {
        this.wfSession = sess;
        this.charsetName = newCharsetName;
        this.outboundId = outboundId;
    }
	/**
	 * Append data to thread
	 * 
	 * @param dataBuffer
	 * @throws BridgeGateException
	 */
	public synchronized void appendData(DataBuffer dataBuffer) throws BridgeGateException{
        try {
            // Counted before the header/body split, so empty header buffers also count; a 10-byte
            // body buffer plus a 5-byte header buffer gives 15.
            bytesWritten = bytesWritten + dataBuffer.length();
            
            // Each buffer is stamped with the current name, so a later setOutFileName affects only
            // buffers appended afterwards.
            dataBuffer.setFileName(this.outFileName);
            if(isHeader){
                if (!dataBuffer.isEmpty())
                    this.headerDataQueue.add(dataBuffer);
            } else {
                if(this.dataWriteThread == null){
                    this.dataWriteThread = new DataWriteThread();
                }
                
                // The first body append, or the first after waitForWriters marked the queue
                // inactive, arms a fresh one-count latch, initialises the thread with the shared
                // queue, charset, session archive setting and outbound id, and starts it.
                if(!this.dataWriteThread.isDataBufferQueueActive()){
                    this.dataWriteThread.setDataBufferQueueActive(true);
                    
                    this.dataWriteThread.setCountDownLatch(new CountDownLatch(1));                    
                    this.dataWriteThread.init(this.charsetName, firstRun, this.dataBufferList, this.wfSession,this.wfSession.getWorkflow().archiveTransactionData(),this.outboundId);
                    this.dataWriteThread.start();
                }
    
                this.dataBufferList.put(dataBuffer);
            }
        } catch(Exception e){
        	// Any failure, including an interrupted put, is logged and rethrown carrying only its
        	// message.
        	Log.info(this.getClass(),"Exception in appendData() " + e.getMessage());
        	Log.exception(this.getClass(), e);
        	throw new BridgeGateException(e.getMessage());
        }
    }

    public void setIsHeader(boolean tf){
        this.isHeader = tf;
    }
    
	/**
	 * Close data thread and reset for re-use
	 * 
	 * @throws BridgeGateException
	 */
	public synchronized void close() throws BridgeGateException{
		DataWriteThread tmpthread;

		// With no writer thread this is a no-op.
		if(this.dataWriteThread != null){
			waitForWriters("DataWriteManager.close");
			
			tmpthread = this.dataWriteThread;
			// Cleared before joining so that the next body append builds a new thread instead of
			// reusing this one.
			this.dataWriteThread = null;

			tmpthread.close();
			
			try{
				tmpthread.join();
			} catch(InterruptedException e){
				// An interrupted join is only logged; the recorded-exception check below still
				// runs.
				Log.debug(this.getClass(), "DataWriteThread was interrupted");
			}

			if(tmpthread.getException() != null){
                BridgeGateException e = tmpthread.getException();
                // Cleared before rethrowing so the same failure is raised once.
                tmpthread.clearException();
                throw e;
			}
		}
	}
	
	public void writeHeaderData() throws Exception{
        if(this.headerDataQueue.size() > 0){
            // Draining and closing the body writer first surfaces any thread failure before the
            // headers are written.
            close();
            // Taken only for an empty-string name; the header text is then attached to the
            // workflow item's errors instead of written.
            if(this.outFileName != null && this.outFileName.length() == 0){
            	System.out.println("********outfilename is null in datawritemanager************");
            	System.out.println("data not written: ");
            	wfSession.getWfItemById(wfItemId).appendErrorMessage(new BridgeGateException(LocalizedText.encodeKey("ERR_OUT_FILE_NULL_DATA_NOT_WRITTEN_")+getAllHeaderData()));
            	return;
            }
            HeaderWriter headerWriter = new HeaderWriter(this.outFileName);
            // Adds the count HeaderWriter reports to the running total.
            bytesWritten = bytesWritten + headerWriter.writeData(this.outFileName, this.headerDataQueue, this.wfSession,this.outboundId,this.wfItemId);
        }
    }
    
	  /**
	   * Concatenates getData of each saved header buffer in the order they were appended.
	   */
	  public String getAllHeaderData(){
			StringBuffer tempSB=new StringBuffer();
			Iterator<DataBuffer> itr=this.headerDataQueue.iterator();
			while (itr.hasNext()){
				DataBuffer dBuff=itr.next();
				tempSB.append(dBuff.getData());
			}
			return tempSB.toString();
		}
      
	public boolean writeAllOutboundData(HashMap<?,TranslatorInfo> translatorInfoMap,Relation fileHeader,
			                            Relation fileTrailer,WFSession session){	
		boolean retVal=false;
		TranslatorInfo ti;
		Iterator<TranslatorInfo> timItr=translatorInfoMap.values().iterator();
		while (timItr.hasNext()){
			ti=timItr.next();
	    	// Translators flagged as already sent on an empty body are skipped; the method returns
	    	// the result of the last translator processed, or false when none qualifies.
	    	if (!ti.isCalledSendDataIfBodyIsEmpty()){
				retVal=writeOutboundData(ti,0,fileHeader,fileTrailer,session,true);	
			}
		}
		return retVal;
	}
	
	public boolean closeAllOutbounds(HashMap<?,TranslatorInfo> translatorInfoMap,Relation fileHeader,
			                            Relation fileTrailer,WFSession session){	
		boolean retVal=false;
		
		// Closes the write manager of every output template; a failure is recorded against the
		// workflow item and the loop carries on, and the method returns false in every case.
		for (TranslatorInfo ti : translatorInfoMap.values()){
	    	for (OutputTemplateXMLParser obfp : ti.getOutTemplateParsers()){
	    		try{
	    			obfp.getOutDataAggregator().getWriteManager().close(); 
	    		} catch(Exception e){
		        	BridgeGateException be = null;
		        	if(e instanceof BridgeGateException){
		        		be = (BridgeGateException)e;
		        	}
		        	else{
		        		be = new BridgeGateException(LocalizedText.encodeKey("ERR_CLS_WRITEMGR_") +e.getMessage(), e);
		        	}	
		  	        be.setTransaction(session.getTransaction());
		        	session.getWfItemById(wfItemId).appendErrorMessage(LocalizedText.encodeKey("ERR_CLS_WRITEMGR_")+e.getMessage());
		        	Log.exception(this.getClass(),e);
	  	        	// The status container is checked for null here before the error is added and
	  	        	// the session is marked failed.
	  	        	if(session.getStatusContainer(wfItemId)!=null){
	  	        		session.getStatusContainer(wfItemId).addProcessingError(be);
	  	        	    session.setProcessingFailure(true);
	  	        	}
		        }
	    	}
		}
		
		return retVal;
	}
	
	/**
	 * Processes only templates that exist and whose conditions passed; it stops at the first
	 * failure, records it and returns false.
	 */
	public boolean writeOutboundData(TranslatorInfo translatorInfo, int outboundPosition,Relation fileHeader,
                                 Relation fileTrailer,WFSession session,boolean fromWriteAll) {
	boolean returnStatus = true;
		ArrayList<?> outParsers=translatorInfo.getOutTemplateParsers(); 
		OutputTemplateXMLParser obfp;
		Iterator<?> outFileItr=outParsers.iterator(); 
		while (outFileItr.hasNext()) {				
			try{
				 obfp=(OutputTemplateXMLParser)outFileItr.next();
			 
				 if((obfp.isOutboundTemplateExists())&&(obfp.isOutConditionsPassed())){
					 writeOutboundData(translatorInfo,obfp,fileHeader,fileTrailer, fromWriteAll);   
				 }
			}catch(Exception e){
			  	BridgeGateException be=null;
			  	if (e instanceof BridgeGateException){
			  		be=(BridgeGateException)e;
			  	}else{
			  		be=new BridgeGateException(LocalizedText.encodeKey("ERR_PROCESS_TRANS_")+ " " +e.getMessage(), e);
			  	}
		       be.setTransaction(session.getTransaction());
		       session.getWfItemById(wfItemId).appendErrorMessage(LocalizedText.encodeKey("ERR_PROCESS_TRANS_")+ " " +e.getMessage());
		       Log.exception(this.getClass(),e);
		  	   session.getStatusContainer(wfItemId).addProcessingError(be);
		       wfSession.setProcessingFailure(true);   
		       returnStatus=false;
		       break;
			}
		}
		
		return returnStatus;
	}

	public void writeOutboundData(TranslatorInfo translatorInfo, OutputTemplateXMLParser obfp,
            Relation fileHeader,Relation fileTrailer,boolean fromWriteAll) throws Exception {
	obfp.getOutDataAggregator().closeData();
	   // Runs the full header and trailer pass when called outside writeAll, or when the template
	   // does not send each relation and either dynamic file names are off or the pass has not run
	   // yet. For example, a writeAll call with dynamic names allowed and the pass already done
	   // skips it.
	   if((!obfp.sendEachRelation() && (!obfp.getOblp().isAllowDynamicFileNames() || !obfp.isHeaderTrailerProcessed())) || !fromWriteAll){
	   // Set first so that a later writeAll call on a dynamic-name template does not repeat the
	   // pass.
	   obfp.setHeaderTrailerProcessed(true);
	   obfp.processHeaderRelation(fileHeader, fileTrailer);
	   obfp.getOutDataAggregator().flush();
	   obfp.getOutDataAggregator().sendData(null);
	   obfp.getOutDataAggregator().getWriteManager().setWfSession(wfSession);
	   obfp.getOutDataAggregator().setHeader(false);
	   
	   // handling for multiple header records
	   if (fileHeader!=null && !fileHeader.isEmpty())
	   {
	       ArrayList<Relation> headerList = new ArrayList<Relation>();
	       headerList.add(fileHeader);
	       // Places the header under the translator's header record type as a one-element list, so
	       // processTrailerRelation receives it along with the trailer fields.
	       fileTrailer.put(translatorInfo.getHeaderRecType(), headerList);
	   }
	   obfp.getOutDataAggregator().setTrailer(true);
	   obfp.processTrailerRelation(fileTrailer);
	   obfp.getOutDataAggregator().sendData(null);

	   DataWriteManager dwm = obfp.getOutDataAggregator().getWriteManager();
	   // A missing total defaults to "0". If the prior total is "120" and this manager wrote 30
	   // bytes, OUT_CHAR_COUNT becomes 30 and TOTAL_OUT_CHAR_COUNT becomes 150; a non-numeric
	   // value throws and becomes a processing error in the caller.
	   String sCount = GeneralUtil.safeCast(wfSession.getWfItemVar(wfItemId, "TOTAL_OUT_CHAR_COUNT"),String.class).getOrElse("0");
	   int iCount = Integer.parseInt(sCount);
	   int totalBytes = iCount + dwm.getBytesWritten();
	   wfSession.addToOutboundConditionMap(wfItemId,dwm.outboundId,"OUT_CHAR_COUNT", dwm.getBytesWritten());
	   wfSession.addWfItemVar(wfItemId,"OUT_CHAR_COUNT", String.valueOf(dwm.getBytesWritten()));
	   wfSession.addWfItemVar(wfItemId,"TOTAL_OUT_CHAR_COUNT", String.valueOf(totalBytes));
	   
	   // The counts above are taken before this call, so the header bytes HeaderWriter adds are
	   // not in OUT_CHAR_COUNT.
	   obfp.getOutDataAggregator().getWriteManager().writeHeaderData();

	   String outboundFileName = obfp.getOutDataAggregator().getOutFileName();
	   String tempOutFileLocation = (String)obfp.getOutboundAdapter().getAdapterAttributeMap().get("FILE_LOCATION");
	   String outboundFileLocation=null;
	   if(tempOutFileLocation!=null){
		   // A location is expanded only when it contains %; otherwise outboundFileLocation stays
		   // null and is stored as null.
		   if(tempOutFileLocation.indexOf("%")>-1){
			   String outBoundId=(String)obfp.getOutboundAdapter().getAdapterAttributeMap().get("ID");
			   outboundFileLocation = obfp.getOutboundAdapter().expandWithSessionVars(outBoundId, tempOutFileLocation, "FILE_LOCATION");
		   }
	   }
	   if (outboundFileName != null) {
		   wfSession.setOutboundFileLocation(outboundFileName,outboundFileLocation);
	   }            
	   }
	  // Data Stream adapters sending each relation get an immediate send marker
	  try{
		  // Outside writeAll, Data Stream templates that send each relation get a send-now marker
		  // buffer built from the marker constant, an underscore and the temp file sequence. Any
		  // failure here is only printed.
		  if((!fromWriteAll) && (obfp!=null &&(obfp.getOutboundTemplate()!=null) &&(obfp.getOutboundTemplate().getAdapterOrNull(wfSession, getWfItemId())!=null) &&("Data Stream".equals(obfp.getOutboundTemplate().getAdapter(wfSession, getWfItemId()).getAdapterType()))&&obfp.sendEachRelation())){ 
     		 obfp.getOutDataAggregator().getWriteManager().appendData(new DataBuffer(new StringBuffer(DataBuffer.SENDEACHRELATION_SENDNOW+"_"+obfp.getTempFileSequence()),null));
     	 }
	  }catch(Exception e){
		e.printStackTrace();
	}
	  
}

    
	/**
	 * Wait for data threads to finish
	 * 
	 * @throws BridgeGateException
	 */
	public void waitForWriters(String callingMethod) throws BridgeGateException {
	    // This snapshot of the queue size is the baseline for judging whether the writer is still
	    // making progress.
	    int bufferSizeLeftToWrite = this.dataBufferList.size();
	    
	    if(this.dataWriteThread != null){
			try{
			    // Marking the queue inactive also makes the next appendData arm and start a writer
			    // again.
			    this.dataWriteThread.setDataBufferQueueActive(false);
			    
			    int count = 0;
			    while(true){
			        if(this.dataWriteThread.getCountDownLatch().await(50, TimeUnit.MILLISECONDS)){
			            Log.debug(this.getClass(), "Wait complete on DataWriteThread. Buffer is empty.");
			            break;
			        } else {
			            // Polls every 50 ms. After 2000 polls (about 100 s), every 100th poll
			            // compares the queue size with the baseline: if it shrank, the baseline
			            // moves and waiting continues; otherwise it gives up, and at count 2100
			            // the message shows 105000.
			            if((++count > 2000) && (count % 100) == 0){
			                if(this.dataBufferList.size() < bufferSizeLeftToWrite){
			                    bufferSizeLeftToWrite = this.dataBufferList.size();
			                    continue;
			                }
			                String errorMsg = "DataWriteThread is taking too long to close (" + count * 50 + "), giving up.  Buffer is: " + this.dataBufferList.size();
			                Log.debug(this.getClass(), errorMsg);
			                throw new BridgeGateException(errorMsg);
			            }
			        }
			    }
		    } catch(InterruptedException ie){
		        // An interrupted wait is only logged and the method returns normally.
		        Log.warn(this.getClass(), "Waiting on writers was interrupted");
			} catch (Exception e){
				// This also catches the give-up exception thrown above and wraps it again with the
				// localized prefix.
				throw new BridgeGateException(LocalizedText.getEnglishCoreString("DATA_WRITE_MGR_EXCEPTION_WAIT_FOR_WRITERS_") + e.getMessage(), e);
			}
		}
	}
	
	public int getBytesWritten(){
		return this.bytesWritten;
	}

	public String getOutFileName(){
		return this.outFileName;
	}
	public void setOutFileName(String fileName, boolean changeName) throws BridgeGateException {
	    Log.debug(getClass(), "setOutFileName: " + this.outFileName + "/String: " + fileName);
	    
		// Only a change away from an existing, different name with changeName set closes the
		// writer and renames the old file; otherwise the name is simply replaced.
		if(this.outFileName != null && !this.outFileName.equals(fileName)){
		    if(changeName == true) {
				close();
				
				// Rename the previous file to the new name
				File newFile = new File(this.outFileName);
				newFile.renameTo(new File(fileName));
				newFile = null;
		    }
		}
		
		this.outFileName = fileName;
	}
	public void setWfSession(WFSession session){
	   this.wfSession = session;
	}
	
	public String getWfItemId(){
		return wfItemId;
	}
	public void setWfItemId(String string){
		wfItemId=string;
	}
	  public String getCharsetName() {
		return charsetName;
	}
	   /**
	   * @param charsetName The charsetName to set.
	   */
	   public void setCharsetName(String charsetName) {
	      this.charsetName = charsetName;
	   }
}
