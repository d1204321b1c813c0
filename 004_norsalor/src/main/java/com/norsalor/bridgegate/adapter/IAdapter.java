package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Common contract for adapters that read, write, list and clean up data for a workflow item.
 */
public interface IAdapter {

	public String getTemplateFile();

	public boolean writeToAdapter(DataStream dataStream) throws Exception;

	public DataStream readFromAdapter() throws Exception;

	public HashMap getDefaultSessionVarValues();

	public void setInboundTemplate(InboundTemplate t);

	public IWorkflowItem getWorkFlowItem();

	public void setWorkFlowItem(IWorkflowItem i);

	public void setTemplateFile(String s);

	public void setSession(WFSession s);

	public WFSession getSession();

	public void setAdapterAttributeMap(HashMap<String, Object> m);

	public long getNumOfOutstandingFiles();

	public ArrayList getFileList() throws Exception;

	public boolean inFileList(String location, String fileName) throws Exception;
	
	public HashMap<String, Object> getAdapterAttributeMap();

	public void setName(String name);

	public String getName();

	public boolean isServiceSupported();

	/**
	 * Close the data collector. Meaning that the data collector can clean up
	 * anything that was done during setUp.
	 * 
	 * @param success
	 *            true if the workflow was successful
	 */
	public void closeDataCollector(boolean success);

	public String getDataLocation();

	/**
	 * Redeclared as public because Object.clone is protected, so callers can copy through the
	 * interface type.
	 */
	public Object clone();

	public void clear();

	/**
	 * Get the name of the File it may or may not contain a path. The file can
	 * be a complete path to a file or just a filename. If it is just a filename
	 * then it needs to be combined with the file location.
	 */
	public String getFileName();

	public String getFileLocation();

	public String getSyncLinkName();

	public void setSyncLinkName(String syncLinkName);

	/**
	 * Returns whether there is more data to read
	 */
	public boolean hasMoreData();

	public long getRetryCount();

	public long getRetryWaitTime();

	/**
	 * Handle the failure of retrying the getNext method
	 */
	public void waitAfterFailure();

	/**
	 * Handle the failure of retrying the getNext method
	 */
	public boolean retryOnFailure();

	public String getDirection();

	public void setDirection(String direction);

	public String expandWithSessionVars(String text, String filePrefix,
			String fileSuffix);

	public StatusContainer getStatusContainer();

	public void setStatusContainer(StatusContainer container);

	public String getAdapterType();

	public void setFullFileName(String file);

	public String getFullFileName();
	
	public ArrayList<String> getOutboundLocalizedSessionVars();
	
	public ArrayList<String> getInboundLocalizedSessionVars();
	
	public String getInboundCoreSessionVar(String name);
	
	public String getOutboundCoreSessionVar(String name);
	
	public String getInboundLocalizedSessionVar(String name);
	
	public String getOutboundLocalizedSessionVar(String name);

    public String getSendEachRelationSeq();
    
    public void setSendEachRelationSeq(String relSeq);
    
    public ArrayList getInboundFieldList();
    
    public void setInboundFieldList(ArrayList list);
    
    public ArrayList getOutboundFieldList();
    
    public void setOutboundFieldList(ArrayList list);
    
    public boolean commit();

    public boolean rollback();

    public boolean finalizeAction();
    
    public boolean isTransactional();
    
    public ArrayList<FileProperties> refreshFileList() throws Exception;

    public boolean hasDistributedProcessingEnabled();

    public String getWfKey();

    public List<AdapterArg> getInboundArgumentNames();

    public List<AdapterArg> getOutboundArgumentNames();

    public List<AdapterArg> getArgumentNames(String passedDirection);

    /**
     * Receives the current property map and returns a map, which callers should use rather than
     * assume the one passed in was changed.
     */
    public Map<String, String> setPDCProperty(Map<String, String> map, String paramKey, String paramValue, String objectKey, HttpServletRequest request);
    
    /**
     * Takes a flow name and item key, unlike deleteFromAdapter, which takes only the item key.
     */
    public String peekFromAdapter(String flowName, String itemKey) throws Exception;
    
    public String deleteFromAdapter(String itemKey) throws Exception;
}
