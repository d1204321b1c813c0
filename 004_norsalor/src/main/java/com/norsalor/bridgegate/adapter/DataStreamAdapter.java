/*
 * Moves a DataStream into and out of a workflow step and can hand it on to another workflow. On
 * read, it takes the session's call-workflow stream. If that stream is file based, it swaps in a
 * copy archived under a per-transaction path, then records size and type variables for the item.
 * On write, it records size, found and sent flags and puts the stream into the session's outbound
 * map under the item id. When configured, it then builds a CallWorkflow through getWorkflowToCall
 * and runs it in a fresh WFSession, either inline or on a worker group kept per item in the
 * session. Ids for called workflows come from a session map keyed by outbound id, which is locked
 * while an id is taken and the next one stored.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.events.TestingEvent;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowThread;
import com.norsalor.util.FileUtil;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class DataStreamAdapter extends AdapterBase implements IAdapter {

    private static final long serialVersionUID = 1L;
    protected String reportDirName = null;
    protected String reportFileName = null;
    protected ResourceBundle configProps = null;
    protected String root = null;
    protected int successCount = 0;
    
    OutputStream oStream;

    public DataStreamAdapter() {

        root = "/opt/norsalor";
    }

    @Override
    public String getAdapterType() {
    	 // Fixed label for this adapter kind; it does not depend on any attribute.
    	 return "Data Stream";
    }

    /**
     * @return Returns the localized columns for this transaction History
     */
    @Override
    public ArrayList getInboundLocalizedSessionVars() {
    	// One column, the localized form of DATA_SIZE, which is also the only key in
    	// getInboundSpecificKeys.
    	ArrayList list = new ArrayList(1);
    	list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
    	return list;
    }

    @Override
    public ArrayList getOutboundLocalizedSessionVars() {
    	// Two localized columns, for DATA_SIZE and DATA_STREAM, although getOutboundSpecificKeys
    	// lists four keys.
    	ArrayList list = new ArrayList(2);;
    	list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
    	list.add(LocalizedText.getLocalizedString("DATA_STREAM"));
    	return list;
    }
    
    @Override
    public HashMap getDefaultSessionVarValues() {
    	// No defaults are supplied, so callers get an empty, new map on each call.
    	HashMap map = new HashMap();
		return map;
    }

    @Override
    public String getInboundCoreSessionVar(String varName) {
    	// This and the three lookups below return the name unchanged, so core, localized, inbound
    	// and outbound names are all the same string.
    	return varName;
    }

    @Override
    public String getOutboundCoreSessionVar(String varName) {
    	return varName;
    }   
    
    @Override
    public String getInboundLocalizedSessionVar(String varName) {
    	return varName;
    }

    @Override
    public String getOutboundLocalizedSessionVar(String varName) {
    	return varName;
    }    

    
    /** Read data.
     * 
     * @return the data stream as found in WFSessio
     */
    @Override
    public DataStream readDataFromAdapter() throws Exception{
        // A null stream skips all variable setting and is returned as null.
        DataStream ds = wfSession.getCWFDataStream();

        if (ds != null){
        	
            if(ds.getFile() != null)
            {
                // The reassignment matters: later steps and the returned value use the archived
                // clone, not the stream held before this call.
                ds = this.processDataStream(ds);
            }

            // Size is stored as a decimal string, e.g. a 2048-byte stream gives "2048".
            wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", ""+ds.getDataStreamSize());
        	try {
        		// A type already on the stream wins; otherwise the bytes are identified, and
        		// "Text" is used when nothing matches. Any exception here leaves DATA_TYPE unset,
        		// but the stream is still returned.
        		if (ds.getDataType().length() > 0) {
        			wfSession.addWfItemVar(wfItem.getId(), "DATA_TYPE", ds.getDataType());
        		} else {
        			FormatDescription fd = FormatIdentification.identify(ds.getAsByteArray());

        			if(fd != null) {
        				wfSession.addWfItemVar(wfItem.getId(), "DATA_TYPE", fd.getShortName());
        			} else {
        				wfSession.addWfItemVar(wfItem.getId(), "DATA_TYPE", "Text");
        			}
        		}
        	} catch (Exception e) {
            	
        	}

        }

        return ds;
    }

    
    /** Send data to local working directory in WF session
     * 
     * @param ds
     */
    @Override
    public boolean writeDataToAdapter(DataStream ds) throws Exception{
        // A null stream counts as size 0, so DATA_SIZE is "0" and DATA_FOUND is "FALSE"; any
        // positive size gives "TRUE".
        long dataSize = ds != null ? ds.getDataStreamSize() : 0L;
        wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", ""+dataSize);
    	
        wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", (dataSize > 0L) ? "TRUE" : "FALSE");
        boolean dataSent = false;
            try{
                // A non-empty DATA_TYPE from the item's status container overrides the stream's
                // own type before the stream is published.
                String dt = (String)wfItem.getStatusContainer().getWfItemVariable("DATA_TYPE");
                if (null != dt && dt.length() > 0){
                    ds.setDataType(dt);
                }
                // The outbound map is keyed by item id, and dataSent turns true only once this put
                // completes.
                getWorkFlowItem().getWfSession().getOutboundDataStreamMap().put(getWorkFlowItem().getId(), ds);
                dataSent = true;
            }catch (Exception ex){
                Log.error(getClass(), " writeDataToAdapter() ",ex);
            }
        
        // The flag goes both to the session variables and straight into the item's status
        // container variables, so both views agree.
        wfSession.addWfItemVar(wfItem.getId(), "DATA_SENT", (dataSent) ? "TRUE" : "FALSE");
        wfItem.getStatusContainer().getWfItemVariables().put("DATA_SENT",(dataSent) ? "TRUE" : "FALSE");
        
        CallWorkflow workflowToCall = null;
        try{
    		// The called-workflow branch runs only when the attribute is exactly "TRUE"; any other
    		// value, or none, skips it.
    		if ("TRUE".equals(this.getAdapterAttributeMap().get("USE_CALL_WF_FOR_DATASTREAM"))){
                workflowToCall = getWorkflowToCall();
                if (workflowToCall != null){
                    // The called workflow is attached to this item's item list before it is
                    // configured and run.
                    getWorkFlowItem().getItemList().add(workflowToCall);
                	boolean runDistributed = "TRUE".equals(this.getAdapterAttributeMap().get("CWF_RUN_DISTRIBUTED"));
                	workflowToCall.setDistributeOnCluster(runDistributed);
                	workflowToCall.setParentWorkflowId(wfItem.getWorkflowId());
                 	workflowToCall.setParentItem(wfItem);
	                
	                boolean runConcurrent = "TRUE".equals(this.getAdapterAttributeMap().get("CWF_RUN_CONCURRENT"));
	                String maxThreadsStr = (String) this.getAdapterAttributeMap().get("CWF_MAX_CONCURRENT_THREADS");
	                // A missing thread count becomes 0, which leads to inline execution below. A
	                // non-numeric value throws, and the outer catch then logs it, so the call is
	                // skipped.
	                Integer maxThreads = Integer.parseInt( (maxThreadsStr != null) ? maxThreadsStr : "0");
                	
	                WorkflowThread wft = null;
	                
	                try{
                            // The child session copies workflow, test flags, account, transaction
                            // and logger thread from the current one. It receives the stream under
                            // this item's id and marks the called workflow as not executed under
                            // its name-and-type key.
                            WFSession newWfSession = new WFSession();
                            newWfSession.setWorkflow(wfSession.getWorkflow());
                            newWfSession.setTestWorkflow(wfSession.isTestWorkflow());
                            newWfSession.setTestDBAccess(wfSession.isTestDBAccess());
                            if (wfSession.getTestingSession() != null) {
                              newWfSession.setTestingSession(wfSession.getTestingSession());
                            }
                            newWfSession.setAccount(wfSession.getAccount());

                            newWfSession.mergeConcurrentWFSessionValues(wfSession);

                            newWfSession.isRealTimeWorkflow=false;
                            newWfSession.getOutboundDataStreamMap().put(wfItem.getId(), ds);
                            newWfSession.putMiscHashMapValue(workflowToCall.getNameAndType(), IWorkflowStatus.STATUS_NOT_EXECUTED);
                            newWfSession.setTransaction(wfSession.getTransaction());
                            workflowToCall.setWfSession(newWfSession);
                            workflowToCall.setLogWfItemDetails(wfItem.isLogWfItemDetails());
                            workflowToCall.setArchiveTransactionData(wfItem.archiveTransactionData());
                            newWfSession.setLoggerThread(wfSession.getLoggerThread());
                            wft = new WorkflowThread(newWfSession);
                            wft.setWfItem(workflowToCall);
	                
	                } catch (Exception ex) {
	                	Log.error(getClass(), " writeDataToAdapter() error creatting CallWorkflow WorkflowThread.", ex);
	                }
	                
	                // Testing sessions get the PRE_EXECUTION event before the thread is either
	                // queued or run.
	                if (wfSession.getTestingSession() != null){
	                	wfSession.getTestingSession().notify(this.getWorkFlowItem(), TestingEvent.PRE_EXECUTION, "PRE");
	                }
	                
	                // With concurrency on and more than one thread, the item's worker group (made
	                // on first use and kept in the session) queues the work; otherwise the thread
	                // runs inline on this call.
	                if (runConcurrent && maxThreads > 1) {
	                    wfSession.getDataStreamWorkers().computeIfAbsent(this.getWorkFlowItem().getId(), k -> {
	                        WorkerGroup g = new WorkerGroup(maxThreads);
	                        g.start();
	                        return g;
	                    });
	                }
	                // The group is fetched again through the cache accessor, and the thread is
	                // queued only when one is found; queued work runs on the group's threads
	                // rather than in this call.
	                if (runConcurrent && maxThreads > 1 && wfSession.getCachedDataStreamWorker(this.getWorkFlowItem().getId()) != null) {
	                   WorkerGroup sessionDataStreamWorkerGroup = wfSession.getCachedDataStreamWorker(this.getWorkFlowItem().getId());

	                   if (workflowToCall != null){
	                     sessionDataStreamWorkerGroup.addWork(wft);
	                   }
	                   
	                } else {
	                  // Inline path; e.g. CWF_RUN_CONCURRENT "TRUE" with
	                  // CWF_MAX_CONCURRENT_THREADS "1" ends here, because it needs more than one
	                  // thread to queue.
	                  wft.execute();
	                }
	                
	            } else{
	                // Reached when the lookup returned null; the message lists the configured
	                // account, group and workflow so the failed lookup can be traced.
	                this.getWorkFlowItem().appendErrorMessage(LocalizedText.encodeKey("ERR_LOC_COMM_BY_NM") 
	                		+ " account=" + (String)this.getAdapterAttributeMap().get("CWF_ACCOUNT") 
	                		+ " workflow=" + (String)this.getAdapterAttributeMap().get("CWF_WF_GROUP") 
	                		+ " workflow=" + (String)this.getAdapterAttributeMap().get("CWF_WORKFLOW"));
	                Log.error(getClass(), " writeDataToAdapter() error getting CallWorkflow.");
	            }
        	}
        	
        }catch (Exception ex){
            Log.error(getClass(), " writeDataToAdapter() error writing data.", ex);
        }

    	// The result reflects only whether the stream reached the outbound map, not whether the
    	// called workflow ran or succeeded.
    	return dataSent;
    }

    
    /** Lookup the workflow configured to be called.
     * Instantiate the CallWorkflow and return it.
     * 
     * @return workflowToCall based on attributes set.
     */
    public CallWorkflow getWorkflowToCall(){
    	CallWorkflow selectedWorkflow = null;
		try{
			String id = (String) attributeMap.get("ID");
			// Group, workflow and account names may contain session variables and are expanded in
			// the context of this adapter's ID attribute; all three must be non-null to look up a
			// workflow.
			String selectedWfGroupName = expandWithSessionVars(id, (String) this.getAdapterAttributeMap().get("CWF_WF_GROUP"), "");
			String selectedWfName = expandWithSessionVars(id, (String) this.getAdapterAttributeMap().get("CWF_WORKFLOW"), "");
			String selectedAccountName = expandWithSessionVars(id, (String) this.getAdapterAttributeMap().get("CWF_ACCOUNT"), "");
			
			if (selectedAccountName != null && selectedWfGroupName != null && selectedWfName != null){
				Workflow workflow = BridgeGateController.getInstance().getWorkflowByName(selectedAccountName, selectedWfGroupName, selectedWfName, true);
				if (workflow != null){
					selectedWorkflow = new CallWorkflow();
					Integer maxWFItemID = 0;
					
					// An id already set on the SendData item is used as is; only without one is an
					// id drawn from the session's per-outbound-id map.
					if (this.getWorkFlowItem() != null && ((SendData) this.getWorkFlowItem()).getSendEachRelationMaxWFItemID () != null   ){
                                                selectedWorkflow.setId((((SendData) this.getWorkFlowItem()).getSendEachRelationMaxWFItemID ()));
                                        }  else {
                                            // Locking the shared map keeps concurrent callers in
                                            // one session from reading the same stored id before
                                            // either writes the next one.
                                            synchronized ( wfSession.getSendEachRelationMaxWFItemID()) {
						  try{
						    if (this.getWorkFlowItem() != null){
							    // With no entry for this outbound id yet, numbering starts at the
							    // workflow's next discovered id; otherwise the stored string is
							    // parsed.
							    if (wfSession.getSendEachRelationMaxWFItemID().get(((SendData) this.getWorkFlowItem()).getOutboundId()) == null){
								    maxWFItemID = Integer.valueOf(wfSession.getWorkflow().discoverNextWorkflowId());
								}
								else{
									maxWFItemID = Integer.valueOf((String)wfSession.getSendEachRelationMaxWFItemID().get(((SendData) this.getWorkFlowItem()).getOutboundId()));
								}
								selectedWorkflow.setId((maxWFItemID + ""));
								// Pre-increment stores the next id, not the one just used; e.g.
								// with 7 assigned, 8 is stored, so the following call for
								// this outbound id gets 8.
								wfSession.getSendEachRelationMaxWFItemID().put(((SendData) wfItem).getOutboundId(), ++maxWFItemID + "");
						    }
					      }catch (Exception ex){
						    // A failure here is only printed; the CallWorkflow is still named and
						    // configured below.
						    ex.printStackTrace();
                            }	
                                        }
                                        }
				// 	 set the call workflow settings pulled from configuration
					if (Long.parseLong(getSendEachRelationSeq()) == 0) {
						selectedWorkflow.setName(LocalizedText.getLocalizedString("DATA_STREAM_CALL_WORKFLOW") 
								+ " " + selectedWfName);
					}
					else{
						// make the name unique by adding an increasing sequence to it
						long seq = wfSession.getCallWorkflowSequenceAndIncrement();
						selectedWorkflow.setName(LocalizedText.getLocalizedString("DATA_STREAM_CALL_WORKFLOW") 
								+ "(" + seq + ") " + selectedWfName);
					}

					selectedWorkflow.setWfGroupName(selectedWfGroupName);
					// The attribute map mirrors the chosen settings. DISTRIBUTE_CALL is stored as
					// a Boolean, while ENABLED and LOG_WFITEM_DETAILS are strings.
					HashMap attribMap = new HashMap();
					attribMap.put("NAME", selectedWorkflow.getName());
					attribMap.put("DISTRIBUTE_CALL", "TRUE".equals(this.getAdapterAttributeMap().get("CWF_RUN_DISTRIBUTED")));
					attribMap.put("ENABLED", "TRUE");
                                        attribMap.put("ID", selectedWorkflow.getId());
					attribMap.put("WF_GROUP", selectedWfGroupName);
					attribMap.put("WF_NAME", workflow.getName());
					attribMap.put("WF_ID", workflow.getWorkflowId());
					if (this.getWorkFlowItem()!= null) {
						attribMap.put("LOG_WFITEM_DETAILS", this.getWorkFlowItem().isLogWfItemDetails() ? "TRUE" : "FALSE") ;
					}
					selectedWorkflow.setAttribs(attribMap);
				}
			}
		}catch (Exception e){
			Log.exception(getWfKey(), getClass(), e);
		}
		
		// Null when any expanded name is null, no workflow matches, or an exception occurs before
		// construction.
		return selectedWorkflow;
    }

    @Override
    public void closeDataCollector(boolean status) {
        // NONE
    }

    @Override
    public ArrayList getInboundSpecificKeys(){
    	// Only DATA_SIZE is reported as an inbound key.
    	ArrayList retVal = new ArrayList();
		retVal.add("DATA_SIZE");
		return retVal;
    }

    @Override
    public ArrayList getOutboundSpecificKeys(){
        // Four outbound keys, in a fixed order.
        ArrayList retVal = new ArrayList();
                retVal.add("DATA_STRING");
                retVal.add("DATA_STREAM");
                retVal.add("DATA_SIZE");
                retVal.add("DATA_SENT");
                return retVal;
    }

    @Override
    public boolean commit(){
        // This adapter has no transactional resource; commit, rollback and finalizeAction all just
        // return false.
        return false;
    }

    @Override
    public boolean rollback(){
        return false;
    }

    @Override
    public boolean finalizeAction(){
        return false;
    }
	
	@Override
	public List<AdapterArg> getInboundArgumentNames() {
		// No inbound or outbound arguments are declared; each call returns a new empty list.
		List<AdapterArg> inboundArgumentNames = new ArrayList<AdapterArg>();
		return inboundArgumentNames;
	}

	@Override
	public List<AdapterArg> getOutboundArgumentNames() {
		List<AdapterArg> outboundArgumentNames = new ArrayList<AdapterArg>();
		return outboundArgumentNames;
	}

	@Override
	public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey, String formValue, HttpServletRequest request) {
		// Properties pass through unchanged whatever the form key, value or direction.
		return props;
	}
	
	/** Copy a file based data stream to a unique archive file.
	 * 
	 * @param ds
	 * @return 
	 */
	private DataStream processDataStream(DataStream ds)
	{
	    try
	    {
            if(ds.getFile() != null)
            {
                // Works on a clone so the parent stream's file is not the one this step holds or
                // later removes.
                ds = ds.clone();

                // Whether the copy is treated as an archive temp file follows the item's
                // archive-transaction-data setting.
                ds.setArchiveTempFile(wfItem.archiveTransactionData());

                try
                {
                    Log.debug(this.getClass(), () -> " DataStream is file based - create unique archive to avoid deleting parent datastream file.");

                    Transaction trans = wfSession.getTransaction();

                    // The target directory is the account/group path under FileUtil, plus a
                    // subdirectory for the session's archive date.
                    String newLocation = FileUtil.makeFilePath(trans.getAccountName() + "/" + trans.getWorkflowGroupName())+"/"+FileUtil.getArchiveDateString(wfSession.getArchiveDate());
                    String inboundSequence = wfSession.getMiscHashMap().get("INBOUNDSEQUENCE");
                    // Example name: transaction 42, account "acct", workflow "wf", item 5 and
                    // sequence 1 give "42.acct.wf.5.1.INBOUND.DAT"; with no INBOUNDSEQUENCE entry,
                    // "null" takes the sequence's place.
                    String newFileName = new StringBuilder().append(trans.getTransactionId()).append(".").append(trans.getAccountName()).append(".").append(wfSession.getWorkflowName()).append(".").append(""+wfItemId).append(".").append(""+inboundSequence).append(".").append("INBOUND.DAT").toString();

                    // Location and name on the clone are changed only after the copy returns, so a
                    // failed copy leaves them as they were.
                    ds.copyFile(newLocation + "/" + newFileName, false, null);

                    ds.setFileLocation(newLocation);
                    ds.setFileName(newFileName);

                    try
                    {
                        File file = new File(newLocation + "/" + newFileName);
                        // For paths that begin with two backslashes, the parent directory is
                        // listed before the file is set; a listing failure is printed and does not
                        // stop setFile.
                        if(file.getAbsolutePath().startsWith("\\\\"))
                        {
                            try
                            {
                                if(file != null && file.getParentFile() != null) file.getParentFile().list();
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        ds.setFile(file);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                catch(Exception ex)
                {
                    Log.debug(this.getClass(), () -> "processDataStream() error: ",ex);
                }
                finally
                {
                    // The sequence entry is removed whether or not the copy succeeded, so each
                    // value is used by at most one archive name.
                    wfSession.getMiscHashMap().remove("INBOUNDSEQUENCE");
                }

                // The session's call-workflow stream becomes the clone, even if copying failed
                // inside the inner try.
                wfSession.setCWFDataStream(ds);
            }
        }
        catch(Exception ex)
        {
            Log.debug(this.getClass(), () -> "processDataStream() error: ",ex);
        }

        // Returns the clone, or the stream passed in if cloning itself threw.
        return ds;
	}
}
