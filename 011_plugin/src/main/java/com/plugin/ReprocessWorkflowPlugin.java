/*
 * Looks up a stored workflow by the TRANSACTION_ID argument and asks the workflow engine to
 * reprocess the inbound file of that workflow's first get-data item. execute fetches the workflow
 * through WorkFlowPersister, passes it to reRunWorkflow, and copies the two returned values into
 * retVal under REPROCESS_WF_STATUS and REPROCESS_WF_TRANSACTION_ID. reRunWorkflow picks a file
 * name, appends a timestamped note to the original transaction and saves it, then calls
 * reprocessFile and logs the outcome to the plugin's session. Exceptions are printed and
 * swallowed, so a failing lookup yields an empty map instead of an exception.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.ejb.workflow.IBridgeGateWorkFlow;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class ReprocessWorkflowPlugin extends PluginBase{

	private static final long serialVersionUID = 1L;
	private String TRANSACTION_ID = "TRANSACTION_ID";
	private String REPROCESS_WF_STATUS = "REPROCESS_WF_STATUS";
	private String REPROCESS_WF_TRANSACTION_ID = "REPROCESS_WF_TRANSACTION_ID";
	/**
	 * Instance field that execute replaces with a new map on each call and then returns, so a map
	 * from an earlier call is not changed by a later one.
	 */
	HashMap retVal = new HashMap();
	
	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("REPROCESS_WF_PLUGIN_DESCR");
	}

	public HashMap execute(HashMap args) throws BridgeGateException {
		Workflow wf = null;
		retVal = new HashMap();
		StringBuffer retMsg = new StringBuffer();
		String transId = (String)args.get(TRANSACTION_ID);
		try
		{
			wf = WorkFlowPersister.getInstance().getWorkFlow(transId);
	    	
			// Index 0 holds the status and index 1 the new transaction id.
			String [] results = reRunWorkflow(wf, transId);
			retVal.put(REPROCESS_WF_STATUS, results[0]);
			retVal.put(REPROCESS_WF_TRANSACTION_ID, results[1]);
	
		} catch (Exception e ) {
			e.printStackTrace();
		}

		return retVal;
	}

	private String[] reRunWorkflow(Workflow wf, String transId) throws Exception
	{
		// Defaults returned when there is no workflow, no first get-data item, or reprocessing
		// does not run or returns nothing.
		String status = "did not execute";
		String newTransactionId = "";
		if(wf != null){
			String inFileName = "";
			
	    	Transaction trans=null;
	    	IBridgeGateWorkFlow bridgegateWorkFlow = null;   
			//get the workflow item that contains the transaction id:
	    	WorkflowItem wfItem = wf.getFirstGetData();
	    	WFSession sess = null;
	
	    	if (wfItem != null)
	    	{
		    	try{
					if(wfItem != null && wfItem.getFileList() !=null && !wfItem.getFileList().isEmpty())
					{
						// With several files, each name is URL-decoded and the scan stops at the
						// first containing "INBOUND.DAT"; if none matches, the last decoded name
						// is kept because the loop only breaks on a match. Example: [a,
						// x_INBOUND.DAT, c] gives x_INBOUND.DAT, while [a, b] gives b.
						if(wfItem.getFileList().size()!= 1)
						{

							Iterator it = wfItem.getFileList().iterator();
							while(it.hasNext()){
								try{
									inFileName = java.net.URLDecoder.decode(String.valueOf(it.next()), "UTF-8");
									if(inFileName != null && inFileName.contains("INBOUND.DAT")){
										break;
									}
								}catch(Exception e){
									//If some bad data just continue
									e.printStackTrace();
								}
							}
							if(inFileName == null){
								//Default to first make sure not null here incase issue above. 
								inFileName = java.net.URLDecoder.decode((String) (wfItem.getFileList().get(0)), "UTF-8");
							}
						}
						else
						{
							inFileName = java.net.URLDecoder.decode((String) (wfItem.getFileList().get(0)), "UTF-8");
						}
					
						// Written to this plugin's own session, not to the session of the workflow
						// being reprocessed.
						getWfSession().appendStatusMessage("FirstGetData inbound file: " + inFileName, getWfItemId());	
						
					}
					
					//get the transaction for the logging:
					trans = wfItem.getWfSession().getTransaction();
					
					bridgegateWorkFlow =  SystemManager.getBridgeGateWorkFlow();
					
					// 12-hour clock with an AM/PM marker, prefixed to the note on the original
					// transaction.
					SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
					String dtStr = formatter.format(new Date()).toString();
					String comment = "";
						
					comment =dtStr + " ReprocessWorkflowPlugin->" + LocalizedText.getLocalizedString("_FRG_HAS_INITIATED_REPROCESSING_OF_") +  inFileName;
					trans.appendStatusMessage(comment);
				}	  	
				catch(Exception e)
				{
					e.printStackTrace();
				}
					
				try	{
					// Kept in its own try so the save is still attempted when building the note
					// above throws.
					WorkFlowPersister.getInstance().updateTransaction(trans);
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				// Stays null when the first try threw before SystemManager was reached;
				// reprocessing is then skipped and the defaults are returned.
				if(bridgegateWorkFlow != null){
					try{
						// Status and new id come from the returned session; each keeps its default
						// when the session, its workflow or its transaction is null.
						sess = bridgegateWorkFlow.reprocessFile(wfItem,  inFileName, "REPROCESS");
						if(sess != null){
							if(sess.getWorkflow() != null)
								status = sess.getWorkflow().getStatus();
							if(sess.getTransaction() != null)
								newTransactionId = sess.getTransaction().getTransactionId();
						}
		
					}catch(Exception e){
					e.printStackTrace();

				}
							
				}
	    	}//end if wfItem not null 
	    	else
	    	{
		    	// This message covers a stored workflow that has no first get-data item; the
		    	// message below covers a transaction id with no stored workflow.
		    	getWfSession().appendStatusMessage("Reprocess workflow could not be completed, the workflow details for TRANSACTION_ID: " + transId + " could not be found in the database.", getWfItemId());		    		
	    	}
			
		} else //end if wf not null
		{
	    	getWfSession().appendStatusMessage("Reprocess workflow could not be completed, the TRANSACTION_ID: " + transId + " could not be found in the database.", getWfItemId());
		}
		
		//append the TRANSACTION_ID
    	getWfSession().appendStatusMessage("TRANSACTION_ID: " + transId, getWfItemId());	

    	//append the REPROCESS_WF_STATUS
    	getWfSession().appendStatusMessage("REPROCESS_WF_STATUS: " + status, getWfItemId());
    	
    	//append the REPROCESS_WF_TRANSACTION_ID
    	getWfSession().appendStatusMessage("REPROCESS_WF_TRANSACTION_ID: " + newTransactionId, getWfItemId());
	
	 	String [] retVal = new String [] {status, newTransactionId};
	      return retVal;
	}
	
	/**
	 * Lists the single key execute reads from its argument map.
	 */
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add(TRANSACTION_ID);
		return inboundArgumentNames;
	}
	
	/**
	 * Lists the two keys execute puts into its result map.
	 */
	public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add(REPROCESS_WF_STATUS);
		outboundMapNames.add(REPROCESS_WF_TRANSACTION_ID);
		return outboundMapNames;
	}
	
}
