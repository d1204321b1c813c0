package com.norsalor.bridgegate.ejb.workflow;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cluster.events.RealTimeProcessEvent;
import com.norsalor.bridgegate.services.ServiceThread;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.PortableWorkflow;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Future;

/***
 * This interface represents the BridgeGate remote EJB. Objects of this class are stored in the 
 * JNDI tree and can be used to receive a handle to the remote object.
 */
public interface IBridgeGateWorkFlow
{

	/**
	 * Size in bytes used for proxied file transfers: 1048576 is 1024 * 1024, i.e. one mebibyte.
	 */
	public final static int DEFAULT_PROXY_FILE_TRANS_SIZE = 1048576; // 1MB


	/**
	 * Runs a call-workflow step within the given session; as a remote method it can fail with
	 * RemoteException on transport errors as well as on processing errors.
	 */
	public void processCallWorkflow( CallWorkflow callWorkflow, WFSession wfSession ) throws java.rmi.RemoteException;

	/**
	 * Executes a workflow with the given name and the supplied data.
	 *
	 * @param workflowName the name of the WorkFlow
	 * @param userId the user id that set up the workflow
	 * @param transactionId the unique transaction id
	 * @param wfSession the session tracking this execution
	 * @param data the data passed to the workflow
	 * @return Workflow
	 * @throws RemoteException
	 */
	public Workflow processWorkflow( String workflowName, String userId, String transactionId, WFSession wfSession, Serializable data ) throws RemoteException;

	/**
	 * Asynchronous form of processWorkflow; the caller gets a Future and must call get() to see
	 * the resulting Workflow or any failure. Unlike the synchronous form, data is typed as Object,
	 * not Serializable.
	 */
	public Future<Workflow> processWorkflowAsync( String workflowName, String userId, String transactionId, WFSession wfSession, Object data ) throws java.rmi.RemoteException;

	/**
	 * Only applies to DGDirectory. Reprocesses the wfItem. This means it removes it from archive, moves it to the source, creates a 
	 * wfsession for it and starts processing it (only if it's a file just restarts processing). 
	 * @param wfItem the WorkFlowItem to restart
	 * @return     the WFSession created for this workflow to track
	 */
	public WFSession reprocessFile( WorkflowItem wfItem, String workflowName, String transactionId ) throws java.rmi.RemoteException,BridgeGateException;

	/**
		 * Checks the source directories of the workflo for a file and it's corresponding dat file
		 * If both exist returns true
		 * This will be used to start remote workflows only if the file and the dat actually exist
		 * @param fileName the name of the data file
		 * @return     true if both the file and it's dat file exist
		 */
	public boolean localFileExist( String fileName ) throws java.rmi.RemoteException;

	/**
	 * Gets a listing of files that are going to be processed by the workflow with the given name.
	 * Currently handles DGDirectory workflows that need a file name to be set in the DataGate workflow
	 *
	 * @param workflowName the name of the WorkFlow
	 * @param user the user id that set up the workflow
	 * @param transactionId the unique transaction id
	 * @param wfSession the session tracking this request
	 * @return the list of files
	 * @throws RemoteException
	 */
	public ArrayList getFileListingForWorkflow( String workflowName, String user, String transactionId, WFSession wfSession ) throws java.rmi.RemoteException,BridgeGateException;


	/**
	 * Real-time processing of a file fetched through the given endpoint and ports, recording the
	 * transfer against the supplied cloud file history.
	 */
	public boolean processRealTimeFiles( String endPoint, String transferPort, String key, String proxyTransferPort, String fileName, CloudFileHistory wfi ) throws java.rmi.RemoteException;

	/**
	 * Same as the overload above but without a CloudFileHistory to record against.
	 */
	public boolean processRealTimeFiles( String endPoint, String transferPort, String key, String proxyTransferPort, String dataFileName ) throws java.rmi.RemoteException;

	/**
	 * Event-driven form that takes all transfer details from a single RealTimeProcessEvent.
	 */
	public boolean processRealTimeFiles( RealTimeProcessEvent event ) throws java.rmi.RemoteException;

	
	/**
	 * Deletes a workflow item from a 
	 * <li>dgdirectory workflow
	 * <li>misdirectory workflow
	 * <li>execfiledirectory workflow
	 *
	 *
	 * @param wfEndPoint
	 * @param user
	 * @param transTime
	 * @param fileName
	 * @param session
	 * @throws RemoteException
	 * @throws BridgeGateException
	 */
	public String deleteProcExecFile( String wfEndPoint, String user, String transTime, String fileName, WFSession session ) throws java.rmi.RemoteException,BridgeGateException;	

	
	/**
	 * Allows fetching a workflow item or a file from a 
	 * <li>dgdirectory workflow
	 * <li>misdirectory workflow
	 * <li>execfiledirectory workflow
	 *
	 *
	 * @param wfEndPoint
	 * @param user
	 * @param transTime
	 * @param fileName
	 * @param retrieveType
	 * @param session
	 * @return
	 * @throws RemoteException
	 * @throws BridgeGateException
	 */
	public String getProcExecFile( String wfEndPoint, String user, String transTime, String fileName, String retrieveType, WFSession session ) throws java.rmi.RemoteException,BridgeGateException;


	/**
	 * Runs a service thread's work on behalf of a distributed caller for the given file and
	 * returns a portable result. Unlike most methods here it declares no RemoteException.
	 */
	PortableWorkflow processDistributedService( ServiceThread serviceThread, FileProperties fp );

	/**
	 * Overload that also carries the drc value through to processing.
	 */
	PortableWorkflow processDistributedService( ServiceThread serviceThread, FileProperties fp, String drc );

	/**
	 * Processes one workflow item identified by endpoint, user, transaction time and file name;
	 * the locale map carries caller options and the result comes back as a map.
	 */
	Map<String,Object> processWfItem( String wfEndPoint, String user, String transTime, String fileName, Map<String,Object> locale ) throws BridgeGateException;

	/**
	 * Batch form that processes a caller-selected list of files against one workflow endpoint,
	 * with options in optMap.
	 */
	Map<String,Object> processSelectFiles( ArrayList selectedFiles, String wf_point, String user, String transTime, Map<String,Object> optMap ) throws BridgeGateException;

}
