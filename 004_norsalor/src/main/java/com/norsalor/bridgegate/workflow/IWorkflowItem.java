/*
 * Declares the contract through which the engine, persisters and screens drive any workflow step
 * alike: identity, enable and completion flags, status and messages, transaction ids, parent and
 * child links, statistics and timing, and the run itself. Because it is also an ILoggable, any
 * step can be handed to the logger thread. In the steps shown, a run binds the step to the session
 * with setWfSession, marks it executed, does its work and returns the same session.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.TransactionComInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A step of a workflow as the engine, the persisters and the screens see it.
 */
public interface IWorkflowItem extends IWorkflowStatus, ILoggable
{
	String getId();
	void setId(String id);
	String getName();
	void setName(String name);
	String getAction();
	String getType();
	String getComments();
	void setComments(String comments);
	boolean isEnabled();
	void setEnabled(boolean enabled);
	boolean isComplete();
	void setComplete(boolean complete);
	boolean isConcurrent();
	boolean isGuarantyDelivery();
	boolean isLogWfItemDetails();
	boolean archiveTransactionData();
	void setArchiveTransactionData(boolean b);
	void setReprocessingIncomplete(boolean b);
	String getStatus();
	void setStatus(String status);
	String getTransactionId();
	void setTransactionId(String transId);
	ArrayList<String> getTransactionIds();
	String getWorkflowId();
	long getRecordSize();
	int getFilesRemaining();
	IWorkflowItem getParentItem();
	void setParentItem(IWorkflowItem item);
	WFSession getWfSession();
	void setWfSession(WFSession s);
	ArrayList<IWorkflowItem> getItemList();
	ArrayList getConditionList();
	ArrayList getCondTemplateList();
	ArrayList getErrorConditions();
	StatusContainer getStatusContainer();
	void appendStatusMessage(String msg);
	void appendStatusMessages(List msgs);
	void appendErrorMessage(String msg);
	void appendErrorMessage(Exception e);
	String getStatusMessagesFormatted(String separator);
	ArrayList getItemStatsList();
	void setItemStats(com.norsalor.bridgegate.ItemStats is);
	String getWorkflowGroupName();
	void setRecordSize(long l);
	void addFileName(String f);
	void addFinalFileName(String f);
	void setIdentifier(String s);
	void beginWorkFlowTime();
	void endWorkFlowTime();
	long getBeginWorkFlowTime();
	long getWorkFlowElapseTime();
	TransactionComInfo addTransactionComInfo(HashMap attribs, String direction);
	Map getWorkflowItemMap();
	/**
	 * ItemList overrides this to always pass and applies the inherited conditions inside execute
	 * instead.
	 */
	boolean evaluateConditions(WFSession s);
	boolean performedAction();
	WFSession execute(WFSession s);
	String getNameAndType();
	/**
	 * In the steps shown, this returns the names of the variables the step publishes; those
	 * overrides do not use the id argument.
	 */
	ArrayList getSessionVarNames(String id);
	void setAttribs(HashMap attribs);
	/**
	 * The shown overrides add their own keys to the inherited map, mirroring what setAttribs
	 * reads.
	 */
	HashMap getTemplateAttribs();
	Object clone();
}
