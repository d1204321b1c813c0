/*
 * Counts workflows running across the cluster that match an account, workflow group and workflow
 * name, optionally narrowed to those whose session variable has a given value. execute logs every
 * argument, calls getRunningWorkflows and returns the count as a string under COUNT, using "0"
 * when anything throws. getRunningWorkflows first runs three validators in order: validateAccount
 * stores the account, validateGroup reads it and stores the group, and validateWorkflow reads
 * both, so they must run in that order. Validation matches names exactly, while the
 * running-workflow scan compares them ignoring case.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RunningWorkflowsPlugin  extends PluginBase {
	private static final long serialVersionUID = 1L;
	private static final String ACCOUNT_ARG = "ACCOUNT_NAME";
	private static final String WFGROUP_ARG = "WORKFLOW_GROUP_NAME";
	private static final String WORKFLOW_ARG = "WORKFLOW_NAME";
	private static final String SESSION_VAR_ARG = "SESSION_VAR";
	private static final String SESSION_VALUE_ARG = "SESSION_VALUE";
	
	private static final String COUNT = "COUNT";
	
	/**
	 * These fields are written by validateAccount and validateGroup and read by the later
	 * validators. They are held per instance, and the order of the calls matters.
	 */
	private transient Account account = null;
	private transient String workflowGroup = null;

	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException{
		HashMap<String, String> returnMap = new HashMap<String, String>();

		Log.debug(getWfKey(), this.getClass(), "<RunningWorkflowsPlugin> Executing Plugin Logic");
	
		String accountName = args.get(ACCOUNT_ARG);
		String wfGroupName = args.get(WFGROUP_ARG);
		String workflowName = args.get(WORKFLOW_ARG);
		String sessionVar = args.get(SESSION_VAR_ARG);
		String sessionValue = args.get(SESSION_VALUE_ARG);
		
		appendStatusMessage(ACCOUNT_ARG + ": " + accountName);
		appendStatusMessage(WFGROUP_ARG + ": " + wfGroupName);
		appendStatusMessage(WORKFLOW_ARG + ": " + workflowName);
		appendStatusMessage(SESSION_VAR_ARG + ": " + sessionVar);
		appendStatusMessage(SESSION_VALUE_ARG + ": " + sessionValue);
		
		// Also the value returned when getRunningWorkflows throws, so callers cannot tell an error
		// from zero matches.
		String count = "0";
		try{
			count = getRunningWorkflows(accountName, wfGroupName, workflowName, sessionVar, sessionValue);
		}catch(Exception e){
			count = "0";
			e.printStackTrace();
			appendErrorMessage("RunningWorkflowsPlugin:" + e.getMessage());
		}
		
		returnMap.put(COUNT,count);
		appendStatusMessage(COUNT + ": " + count);
		
		return returnMap;
	}
	
	/**
	 * When the session attribute LOCAL_ACCOUNTS holds a list, the account argument is offered with
	 * those names as choices; otherwise, or when the attribute is not a List, it is a plain name.
	 */
	public ArrayList<Object> getInboundArgumentNames() {
		
		ArrayList<Object> inArgs = new ArrayList<Object>();
		
		try {
			List <String> accountNames = (List<String>)Session.getAttribute("LOCAL_ACCOUNTS");
			if(accountNames != null) {
				inArgs.add(new PluginInboundArg(ACCOUNT_ARG, accountNames.toArray(new String[0])));
			}
			else
			{
				inArgs.add(ACCOUNT_ARG);
			}
		}catch(ClassCastException e) {
			inArgs.add(ACCOUNT_ARG);
		}
		
		inArgs.add(WFGROUP_ARG);
		inArgs.add(WORKFLOW_ARG);
		inArgs.add(SESSION_VAR_ARG);
		inArgs.add(SESSION_VALUE_ARG);
		
		return inArgs;
	}
	
	/**
	 * Runs the plugin once with fixed account, group and workflow names and no session-variable
	 * filter, logs the elapsed time and count, then exits the JVM.
	 */
	public static void main(String[] args) {
		
		Calendar start = Calendar.getInstance();
		
		// to test, use 
		//1) accountName: samples
		//2) workflowGroupName: sample6
		//3) workflowName: type1
		//4) session var: a session var defined in the accuont; null value for session var and session value if you do not wish to filter on a session var
		//5) session value: the value of the session var; null value for session var and session value if you do not wish to filter on a session var
		
		HashMap<String, String> myArgs = new HashMap<String,String>();
		myArgs.put(ACCOUNT_ARG, "samples");
		myArgs.put(WFGROUP_ARG, "sample6");
		myArgs.put(WORKFLOW_ARG, "type1");
		myArgs.put(SESSION_VAR_ARG, null);
		myArgs.put(SESSION_VALUE_ARG, null);
		
		String count = "0";
		try{
			
			RunningWorkflowsPlugin plugin = new RunningWorkflowsPlugin();
	
			Map<String, String> mp = plugin.execute(myArgs);
			count = mp.get(COUNT);
		
		}catch(BridgeGateException e){
			e.printStackTrace();
		}
	
	
		Calendar end = Calendar.getInstance();
		// Converted to seconds with a fraction below, e.g. 1250 ms logs as 1.25.
		long ms = end.getTimeInMillis() - start.getTimeInMillis();
		Log.debug(RunningWorkflowsPlugin.class, "<RunningWorkflowsPlugin>  Completed in " + ms/1000.0 + " seconds with " + COUNT + "=" + count);
		System.exit(0);
	}
	
	public ArrayList<String> getOutboundMapNames() {
		ArrayList<String> outboundMapNames = new ArrayList<String>();
		outboundMapNames.add(COUNT);
		return outboundMapNames;
	}
	
	public String getPluginDescription() {
		
		return "This plugin will return the count of workflows running that match a specified account name, workflow group name and workflow name. " +
				"The following arguments would be passed: \n\n" + ACCOUNT_ARG + "=youraccount\n" + 
				WFGROUP_ARG + "=yourgroup\n" + "WORKFLOW=yourworkflow\n" +
				"Additionally the workflows can be filtered based on a session variable by passing: \n\n" + 
				SESSION_VAR_ARG + "=anExistingSessionVar\n" + SESSION_VALUE_ARG + "=theValueOfTheSessionVar.\n" +
				"When a workflow has the Session Variable specified in the arguments with the specified value then that workflow would be counted as currently running.";

	}
	
	public String getRunningWorkflows(String accountName, String wfGroup, String workflow, String sessionVar, String sessionValue){
		// The validators run left to right and stop at the first failure, so an invalid account
		// also skips the group and workflow checks; any failure returns "0".
		String retVal = "0";

		//account must be valid
		//workflowGroup must be valid
		//workflow must be valid
		
		if( validateAccount(accountName) && validateGroup(wfGroup) && validateWorkflow(workflow)){

			long count = 0;
			Iterable <ServerLoadStats> clusterStats;
			try {
				// clusterStats is only checked for null below and never iterated; the thread map
				// fetched separately drives the count.
				clusterStats = SystemManager.getActiveServerClusterStatsRealTime();
			} catch (Exception e) {
				appendErrorMessage("RunningWorkflowsPlugin:" + e.getMessage());
				// Replaced with an empty, non-null list so the thread scan still runs after a
				// stats failure.
				clusterStats = new ArrayList<ServerLoadStats>();
			}
			
			try {
				if (clusterStats != null) {
					// Each entry holds one server's active threads; every workflow on every listed
					// server is checked.
					Map<ServerLoadStats, ActiveThreads> clusterThreads = SystemManager.getClusterActiveThreads();		
					Iterator<Map.Entry<ServerLoadStats, ActiveThreads>> it = clusterThreads.entrySet().iterator();
				    while (it.hasNext()) {
				        Map.Entry<ServerLoadStats, ActiveThreads> entry = it.next();		        
				        ActiveThreads threads = entry.getValue();
	
				        ArrayList<Workflow> workflowList = threads.getWorkflows();			        
				        Iterator<Workflow> workflowIterator = workflowList.iterator();
					    while(workflowIterator.hasNext()) {					    	
					    	Workflow wf = workflowIterator.next();
					    	// Null workflows are skipped; the three names are compared ignoring
					    	// case.
					    	if(wf != null){
						    	//now compare the account name, group name and workflow name
					    		if(accountName.equalsIgnoreCase(wf.getAccountName()) && wfGroup.equalsIgnoreCase(wf.getWorkflowGroupName()) && workflow.equalsIgnoreCase(wf.getName())){
					    			//if we are to compare the session var then we need to compare it to the session var and session value passed in
					    			if(sessionVar != null && sessionValue != null && !(sessionVar.isEmpty()) && !(sessionValue.isEmpty()) ){
					    				// The session filter applies only when both the variable
					    				// and the value are non-empty. The variable name is first
					    				// expanded through the workflow's session, then its value
					    				// is compared ignoring case; a workflow without a session
					    				// is not counted, and an exception for one workflow is
					    				// logged while scanning continues.
					    				if(wf.getWfSession() != null){
				    						try{
				    							String sessionVarKey =  wf.getWfSession().expandWithSessionVars("", sessionVar);
				    							String sessionVarValue =  (String)wf.getWfSession().getSessionVar("",sessionVarKey, true); 
					    						if(sessionValue.equalsIgnoreCase(sessionVarValue)){
					    							++count;	
					    						}
				    						}catch(Exception ex){
				    							appendErrorMessage("RunningWorkflowsPlugin:" + ex.getMessage());	
				    						}
						    			}
					    			}else{//now update counter, we have a match
					    				// No filter given, so a name match alone counts.
					    				++count;
					    			}
					    		}
					    	}
					    }
				    }
				}
			} catch (Exception e) {
				// An exception here stops the scan, but the count reached so far is still returned
				// below.
				appendErrorMessage("RunningWorkflowsPlugin:" + e.getMessage());
			}
			
			retVal = String.valueOf(count);
		}
		
		//return count of running workflows for this account|group|workflow
		return retVal;
	}
	
	//This checks that the account Name is valid
	private boolean validateAccount(String accountName){
		// account is overwritten with the lookup result, null when not found; if the lookup
		// throws, the field keeps its previous value and success stays false.
		boolean success = false;
		
		try{
			AdminPersister db = AdminPersister.getInstance();
			account = db.getAccountByName(accountName);
			
			if(account != null){
				success = true;
			}
		}catch (Exception e) {
			appendErrorMessage("RunningWorkflowsPlugin:" + e.getMessage());
		}
		
	    
		if(!success){
			appendStatusMessage("Invalid " + ACCOUNT_ARG + ": " + accountName);
		}
	    
		return success;
	}
	
	//This checks that the wfGroup name is valid
	private boolean validateGroup(String wfGroup){
		// Requires account set by validateAccount; the group must appear exactly (case-sensitive
		// List.contains) among the account's group names, and only then is workflowGroup set.
		boolean success = false;
		
		try{
			if(account !=null && wfGroup != null){
			    List<String> wfGroups = BridgeGateController.getInstance().getWfGroupNamesForAccountSorted(account.getAccountName());
			    if(wfGroups != null && wfGroups.contains(wfGroup)){
			    	workflowGroup = wfGroup;
			    	success = true;
			    }

			}	    
		}catch (Exception e) {
			appendErrorMessage("RunningWorkflowsPlugin:" + e.getMessage());
		}
		if(!success){
			appendStatusMessage("Invalid " + WFGROUP_ARG + ": " + wfGroup);
		}
		return success;
	}
	
	//This checks that the workflow name is valid
	private boolean validateWorkflow(String workflow){
		// Reads both account and workflowGroup, so it is only meaningful after the two validators
		// above have succeeded; the workflow name must match exactly.
		boolean success = false;
		
		try{
			if(account !=null && workflowGroup != null){
				ArrayList<String> workflows =  BridgeGateController.getInstance().getWorkflowNamesForWfGroup(account.getAccountName(), workflowGroup, false, false);
			    if(workflows != null){
			    	if(workflows.contains(workflow) ){
			    		success = true;
			    	}
			    }
			}
		}catch (Exception e) {
			appendErrorMessage("RunningWorkflowsPlugin:" + e.getMessage());
		}
		if(!success){
			appendStatusMessage("Invalid " + WORKFLOW_ARG + ": " + workflow);
		}
		return success;
	}
}
