package com.norsalor.bridgegate.web4.workflow.proc.svc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.workflow.proc.MsgQueParams;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Service contract for listing service and procedure adapters, procedure history and real-time
 * status, and for listing, creating, deleting and modifying message queues. Every read or write
 * reports failures as CommandExecutionException, and results come back as maps keyed by strings.
 */
public interface IBGServicesService {

	/**
	 * To Get Services List
	 *
	 * @param viewNames
	 * @param locale
	 * @return
	 * @throws CommandExecutionException
	 */
	public Map getServicesAdaptersByViews(ArrayList viewNames, Locale locale)
			throws CommandExecutionException;

	/**
	 *
	 * @param viewNames
	 * @param locale
	 * @return
	 * @throws CommandExecutionException
	 */
	public Map getServicesAdapters(ArrayList viewNames, Locale locale)
			throws CommandExecutionException;

	/**
	 * To Get Procedure Services List
	 *
	 * @param viewNames
	 * @param locale
	 * @return
	 * @throws CommandExecutionException
	 */
	public Map getPrtlExecAdaptersByViews(ArrayList viewNames, Locale locale)
			throws CommandExecutionException;

	/**
	 *
	 * @param viewNames
	 * @param locale
	 * @return
	 * @throws CommandExecutionException
	 */
	public Map getPrtlExecAdapters(ArrayList viewNames, Locale locale)
			throws CommandExecutionException;

	/**
	 * To Get Procedure Details
	 *
	 * @param wf
	 * @param locale
	 * @return
	 */
	public Map<String, Workflow> getServiceHistoryLog(Workflow wf, Locale locale) throws CommandExecutionException;

	/**
	 *
	 * @param wf
	 * @param locale
	 * @param isFromScheduler
	 * @return
	 */
	public Map<String, Workflow> getServiceHistoryLog(Workflow wf, Locale locale, boolean isFromScheduler) throws CommandExecutionException;

	/**
	 * Get Realtime Status Response Of a Procedure
	 *
	 * @param viewName
	 * @param accName
	 * @param locale
	 * @return
	 */
	public Map getRealTimeExec(String viewName, String accName, Locale locale) throws CommandExecutionException;

	/**
	 * To Get Message Queues List
	 *
	 * @param session
	 * @param user
	 * @param accounts
	 * @param locale
	 * @return
	 */
	public Map getMsgQueues(Map session, User user, ArrayList<Account> accounts, Locale locale) throws CommandExecutionException;

	/**
	 * To Create a New Message Queue
	 *
	 * @param session
	 * @param user
	 * @param accounts
	 * @param queueParams
	 * @param locale
	 * @return
	 */
	public Map newMsgQueue(Map session, User user, ArrayList<Account> accounts, MsgQueParams queueParams, Locale locale) throws CommandExecutionException;

	/**
	 * To Delete Message Queue from the list of Queues
	 *
	 * @param session
	 * @param user
	 * @param accounts
	 * @param locale
	 * @return
	 */
	public Map delMsgQueue(Map session, User user, ArrayList<Account> accounts, Locale locale) throws CommandExecutionException;

	/**
	 * To Modify a Message Queue
	 *
	 * @param session
	 * @param user
	 * @param accounts
	 * @param queueParams
	 * @param locale
	 * @return
	 */
	public Map modMsgQueues(Map session, User user, ArrayList<Account> accounts, MsgQueParams queueParams, Locale locale) throws CommandExecutionException;
}
