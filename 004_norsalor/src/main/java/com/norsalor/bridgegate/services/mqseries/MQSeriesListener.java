/*
 * Runs as a thread that watches one IBM MQ queue on behalf of a service. The constructor resolves
 * the service's workflow and first GetData adapter, builds the connection settings from the merged
 * adapter attributes with session variables expanded, and stores them in fields before connecting
 * with getConnection. run loops while keepAlive holds: it waits while the server is not processing
 * real-time data, and otherwise peeks the queue, reconnecting when the engine is missing or in
 * error, and hands each peeked message to a new MQSeriesWorker. cancel, handleCriticalError and
 * removing the last registered service clear keepAlive to end the loop.
 */
package com.norsalor.bridgegate.services.mqseries;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.adapter.mq.MQEngine;
import com.norsalor.bridgegate.adapter.mq.MQSelector;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.services.mq.IMQListener;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MQSeriesListener extends Thread implements IMQListener {
	
	MQEngine mqEng = null;
	String queueName = "";
	String host = "";
	/**
	 * Services notified for messages on this queue. addWorkflowToExecute skips a service already
	 * present with the same WF group, name and WF name.
	 */
	List<Service> workflowsToExecute = new ArrayList<Service>();
	/**
	 * Volatile because cancel and handleCriticalError clear it while run reads it on the listener
	 * thread.
	 */
	volatile boolean keepAlive = true;
	/**
	 * Set once a message has been peeked; while it is true, run skips the peek step but keeps
	 * looping.
	 */
	public boolean isReading = false;
	private MQSeriesWorker worker = null;
	BridgeGateController bc = BridgeGateController.getInstance();
	private String rtpName = null;
	private Service service = null;
	private int mqReconnectTime = BridgeGateController.getMqReconnectTime();
	private int peekTime = BridgeGateController.getMqPeekTime();
	private IAdapter ia = null;
	private String connectionFactoryLookup = null; 
	private String port = null;
	private String channel = null;
	private String queueOrTopicName = null;
	private boolean transacted = false;
	private String cipher = null;
	private String messageSelector = null;
	private boolean sslEnabled = false;
	
	
	/**
	 * Reads the connection settings from the service's workflow and connects to the queue.
	 * @param qName
	 * @param rtpName
	 * @param svc
	 */
	public MQSeriesListener(String qName, String rtpName, Service svc) {
		this.queueName = qName;

		setRtpName(rtpName);
		
		setService(svc);
		
		setName("MQSeriesListener["+queueName+"]");
		
		// These locals shadow the fields of the same names. They are copied into the fields only
		// after all expansion, and that must happen before getConnection, which reads the fields.
		String connectionFactoryLookup = null; 
		String host = null;
		String port = null;
		String channel = null;
		String queueOrTopicName = null;
		boolean transacted = false;
		String cipher = null;
		String messageSelector = null;
		
		Service sch  = svc;
		
		// There is no null check here, so a missing workflow group, workflow or GetData makes the
		// constructor throw.
		WorkflowGroup wfGroup = BridgeGateController.getInstance().getWfGroupByName(sch.getAccountName(),sch.getWFGroup());
		Workflow wf = wfGroup.getWorkflowByName(sch.getContainingWorkflow());
		GetData gd = wf.getFirstGetData();
		// ACCOUNT is put into the attribute map before the adapter is obtained from the GetData.
		gd.getAdapterAttribMap().put("ACCOUNT", sch.getAccountName());
		IAdapter ia = gd.getAdapter(gd.getWfSession());
		
		try {
		
			Account acct = AdminPersister.getInstance().getAccountByName(sch.getAccountName());
			
			// When no stored account is found, an account built from the service's account name
			// alone is used. A lookup failure is only logged, and construction continues.
			if(acct == null || acct.getAccountName() == null ) {
				acct = new Account(sch.getAccountName());
			}
			
			ia.getSession().setAccount(acct);
		}
		catch(Exception ex_) {
			Log.warn(getClass(), "Could not retrieve account information for service " + rtpName +": " + ex_.getMessage());
			Log.debug(getClass(), ex_);
		}
		
		MQSelector selector = new MQSelector(gd);
		
		Map<String, Object> adapterAttributeMap = ia.getAdapterAttributeMap();

		if (adapterAttributeMap == null) {
			adapterAttributeMap = new HashMap<String, Object>();
		}
		// An empty adapter map falls back to the GetData's own attribute map when that map has
		// entries.
		if (adapterAttributeMap.isEmpty() && (gd.getAdapterAttribMap() != null && !gd.getAdapterAttribMap().isEmpty())) {
			adapterAttributeMap = gd.getAdapterAttribMap();
		}
		
		Map<String, Object> mergedMap = AdapterFactory.getMergedMap(adapterAttributeMap);		
		
		String id = gd.getId();
		
		connectionFactoryLookup = (String) mergedMap.get("CONNECTION_FACTORY_LOOKUP");
		queueOrTopicName = (String) mergedMap.get("QUEUE_OR_TOPIC_NAME");
		String durableSubscriptionClientId = (String) mergedMap.get("DURABLE_SUBSCRIPTION_CLIENT_ID");
		// The message selector comes from the GetData conditions via MQSelector, not from the
		// attribute map.
		messageSelector = selector.getConditionAsString();
		cipher = (String) mergedMap.get("CIPHER");
		// Defaults when an attribute is missing: host becomes "", port becomes "0" (also when it
		// is empty), and channel becomes SYSTEM.DEF.SVRCONN.
		host = (mergedMap.get("HOST_NAME") != null ? (String) mergedMap.get("HOST_NAME") : "");
		port = (mergedMap.get("PORT") != null && !((String) mergedMap.get("PORT")).isEmpty() ? (String) mergedMap.get("PORT") : "0");
		channel = (mergedMap.get("CHANNEL") != null ? (String) mergedMap.get("CHANNEL") : "SYSTEM.DEF.SVRCONN");
		
		String intialContextFactory = (String) mergedMap.get("INITIAL_CONTEXT_FACTORY");
		String providerUrl = (String) mergedMap.get("PROVIDER_URL");

		String destinationLookup = (String) mergedMap.get("DESTINATION_LOOKUP");
		
		String userName = (String) mergedMap.get("USERNAME");
		String password = (String) mergedMap.get("PASSWORD");
		
		String queueMgrName = (String) mergedMap.get("QMGR_NAME");	
		// Only the exact string "TRUE" turns on transactions; "true" or a missing value means
		// non-transactional.
		transacted = "TRUE".equals((String) mergedMap.get("TRANSACTIONAL"));
		
		// expand with session vars
		intialContextFactory = ia.expandWithSessionVars(id, intialContextFactory, "INITIAL_CONTEXT_FACTORY");
		providerUrl = ia.expandWithSessionVars(id, providerUrl, "PROVIDER_URL");
		host = ia.expandWithSessionVars(id, host, "HOST_NAME");
		port = ia.expandWithSessionVars(id, port, "PORT");
		// A port that is not numeric after expansion, for example "abc", is reset to "0", so
		// parseInt in getConnection gets a number.
		try {
			Integer.parseInt(port);
		}
		catch(NumberFormatException nfx_) {
			port = "0";
		}
		channel = ia.expandWithSessionVars(id, channel, "CHANNEL");
		userName = ia.expandWithSessionVars(id, userName, "USERNAME");
		password = ia.expandWithSessionVars(id, password, "PASSWORD");
		connectionFactoryLookup = ia.expandWithSessionVars(id, connectionFactoryLookup, "CONNECTION_FACTORY_LOOKUP");
		destinationLookup = ia.expandWithSessionVars(id, destinationLookup, "DESTINATION_LOOKUP");
		queueMgrName = ia.expandWithSessionVars(id, queueMgrName, "QUEUE_MANAGER");
		queueOrTopicName = ia.expandWithSessionVars(id, queueOrTopicName, "QUEUE_OR_TOPIC_NAME");
		durableSubscriptionClientId = ia.expandWithSessionVars(id, durableSubscriptionClientId, "DURABLE_SUBSCRIPTION_CLIENT_ID");
		
		this.ia = ia;
		
		this.connectionFactoryLookup = connectionFactoryLookup;
		this.port = port;
		this.channel = channel;
		this.queueOrTopicName = queueOrTopicName;
		this.transacted = transacted;
		this.cipher = cipher;
		this.messageSelector = messageSelector;
		// As with TRANSACTIONAL, only the exact value "TRUE" enables SSL, which controls whether
		// the cipher is used.
		this.sslEnabled = "TRUE".equals(mergedMap.get("SSL"));
		this.host = host;
		
		// Connects during construction. With initialConnection true, failed attempts do not sleep
		// for the reconnect time.
		getConnection(true);
	}
	
	private void getConnection(boolean initialConnection) {
		boolean useSSL = sslEnabled;
		
		long retryCnt = ia.getRetryCount();

		// A retry count of 0 still allows one attempt; a count of 3 allows up to 3 attempts, and
		// the loop stops at the first success.
		if (retryCnt == 0) {
			retryCnt = 1L;
		}

		for (int i = 0; i < retryCnt; i++) {
			try {
				// Any previous engine is disconnected before a fresh one replaces it, so each
				// attempt starts with a new MQEngine.
				if (mqEng != null) {
					mqEng.disconnect();
				}
				mqEng = new MQEngine();
				
				// The cipher is passed only when SSL is enabled; otherwise null goes in its place.
				if(useSSL) {
					mqEng.initQ(ia, connectionFactoryLookup, host, Integer.parseInt(port), channel, queueOrTopicName, transacted, cipher, messageSelector);
				}
				else {
					mqEng.initQ(ia, connectionFactoryLookup, host, Integer.parseInt(port), channel, queueOrTopicName, transacted, null, messageSelector);	
				}
				break;
			} catch (Exception mqe) {
				// The error is logged, and on reconnects followed by a reconnect-time sleep, only
				// when the adapter does not retry on failure. waitAfterFailure runs after every
				// failed attempt either way.
				if (!ia.retryOnFailure()) {
					logError(mqe);
				
					try {
						if (!initialConnection) {
							Thread.sleep(mqReconnectTime);
						}
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
				ia.waitAfterFailure();
			}
		} 
	}
	
	/**
	* Peeks the queue for messages and hands any message found to a worker.
	*/
	public void run() {
		MQMessage msg = null;
		// The adapter is looked up again here with the workflow's session, and that adapter's
		// retry settings drive the peek loop.
		WorkflowGroup wfGroup = BridgeGateController.getInstance().getWfGroupByName(service.getAccountName(),service.getWFGroup());
		Workflow wf = wfGroup.getWorkflowByName(service.getContainingWorkflow());
		GetData gd = wf.getFirstGetData();
		gd.getAdapterAttribMap().put("ACCOUNT", service.getAccountName());
		IAdapter ia = gd.getAdapter(wf.getWfSession());
		try {
			while (keepAlive) {
				// When the server is not processing real-time data, the thread sleeps for the
				// reconnect time and checks again.
				if(SystemManager.isProcessingRealTimeData(SystemManager.getLocalServerStats())) {
					Log.debug(getClass(), "Peeking queue: " + queueName);
					if(!isReading) {
						// The inner loop runs retryCount + 1 times per pass; for a retry count of
						// 2, that is up to 3 peeks before keepAlive is checked again.
						for (int i = 0; i <= ia.getRetryCount(); i++) {
							try {
								if (mqEng == null || mqEng.isErrorCondition()) {
									getConnection(false);
								}
								// peekTime is the peek wait; a null result means no message, and
								// the loop moves on.
								msg = mqEng.peekMessage(peekTime);
								if(msg != null) {
									isReading = true;
									worker = new MQSeriesWorker(mqEng,this);
									// The worker runs on this listener thread, so peeking resumes
									// only after doExecute returns.
									worker.doExecute(msg);
								}
							} catch(MQException mqe) {
								if (!ia.retryOnFailure()) {
									// A "no message available" reason is not logged and causes no
									// reconnect-time sleep.
									if (!(mqe.getReason() == MQException.MQRC_NO_MSG_AVAILABLE || ia.retryOnFailure())) {
										logError(mqe);
										// An interrupt during this sleep leaves through the outer
										// catch and ends run.
										Thread.sleep(mqReconnectTime);
									}
								}
							}
							catch(Throwable e) {
								logError(e);
								// Any throwable that is not an MQException is treated as critical,
								// which stops the listener.
								handleCriticalError(e);
							}
							// Called after every inner iteration, including successful peeks, not
							// only after failures.
							ia.waitAfterFailure();
						}
					}
				} else {
					Thread.sleep(mqReconnectTime);
				}
			}
		} catch(Throwable e) {
			if (mqEng != null) {
				Log.error(this.getClass(), MQSeriesListener.createDetailedErrorMessage("run()mqEng!=null Exception peeking queue ", mqEng.getHost(), mqEng.getQueueName()) + " Exception is: " + e.getMessage());
			} else {
				Log.error(this.getClass(), MQSeriesListener.createDetailedErrorMessage("run() Exception peeking queue ", host, queueName) + " Exception is: " + e.getMessage());
			}
			Log.debug(this.getClass(), MQSeriesListener.createDetailedErrorMessage("run() Exception peeking queue ", host, queueName),e);
		}
	}

	/**
	 * Logs errors from MQ to the BridgeGate log file on the server
	 * running the peek listener.
	 * @param e - exception containing error message and
     * error details.
	 */
	private void logError(Throwable e) {
		Log.error(this.getClass(), MQSeriesListener.createDetailedErrorMessage("logError() Exception peeking queue ", host, queueName) + " Exception is: " + e.getMessage());
		Log.debug(this.getClass(), MQSeriesListener.createDetailedErrorMessage("logError() Exception peeking queue ", host, queueName), e);
		// A 100 ms pause follows every logged error, which spaces out repeated failures.
		sleep(100);
	}	
	/**
	 * Utility that surrounds Thread.sleep().
	 * @param time - # of milliseconds to sleep.
	 */
	private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ie) {
			Log.error(this.getClass(), "sleep() Exception peeking queue. " + ie.getMessage());
		}
	}
	
	/**
	 * Stops the service and notifies the system administrator when the
	 * error is critical.
	 * @param th
	 */
	private void handleCriticalError(Throwable th) {
		boolean stopSvcAndsendSysAdminEmail = false;
		
		// This is to handle non MQ exceptions that were not known when writing this code.
		if (th instanceof MQException) {
			// For MQ errors, only reasons other than "no message available" count as critical.
			stopSvcAndsendSysAdminEmail = isCriticalException((((MQException)th).getReason()));
		} else {
			stopSvcAndsendSysAdminEmail = true; // always break out on other exceptions.
		}
		
		if (stopSvcAndsendSysAdminEmail) {
			BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("ERR_MQ_SVC") + "(" + getService().getKeyString() + ")",LocalizedText.getLocalizedString("ERR_RUNNING_MQ_SVC") + getService().getKeyString() + ": " + th.getMessage());
			Log.debug(getClass(), "\n\n" + LocalizedText.getLocalizedString("ERR_BGMQ_RUN_SVCS") + LocalizedText.getLocalizedString("_MAP_") + JMSManager.getInstance().getRunningServices("BridgeGateMQSeries"));
			// Clearing keepAlive ends run after the current pass, and removing the RTP name takes
			// the service out of JMSManager's running services.
			keepAlive = false;
			
			JMSManager.getInstance().removeRunningService(getRtpName());				
			
		}
	}
	
	/**
	 * Returns true if IBM MQ exception type received is not an MQRC_NO_MSG_AVAILABLE.
	 * @param mqeReason - a valid code from one of the MQ exceptions.
	 * @return boolean value of true or false indicating flow of execution
	 * where true means it has been determined to be a critical error or false it's not.
	 */
	private boolean isCriticalException(int mqeReason) {
		boolean retVal = false;
		try {
			// Reason MQRC_NO_MSG_AVAILABLE is the one non-critical case; every other reason code
			// returns true.
			switch (mqeReason) {
				case MQException.MQRC_NO_MSG_AVAILABLE:
					retVal = false;
					break;
				default:
					retVal = true;
					break;
			}
		} catch (Throwable th) {
			Log.error(this.getClass(), "Exception peeking queue. " + th.getMessage());
			Log.debug(this.getClass(),"Exception peeking queue. ",th);
		}
		return retVal;
	}
	
	public List<Service> getWorkflowsToExecute() {
		return workflowsToExecute;
	}

	public void setWorkflowsToExecute(List<Service> workflowsToExecute) {
		this.workflowsToExecute = workflowsToExecute;
	}

	public void addWorkflowToExecute(Service svc) {
		boolean alreadyFound = false;
		for (int i = 0; i < workflowsToExecute.size(); i++) {
			Service thisSch = workflowsToExecute.get(i);
			// A duplicate must match on all three of WF group, service name and WF name.
			if(	(thisSch.getWFGroup().equals(svc.getWFGroup()))
				&& 
				(thisSch.getName().equals(svc.getName()))
				&&
				(thisSch.getWFName().equals(svc.getWFName()))
			  ) {
				alreadyFound = true;
				Log.debug(this.getClass(),"addworkflowToExecute, not adding, already found for WF: " + svc.getName() + ":" + svc.getWFName());
				break;
			}
		}
		if(!alreadyFound) {
			Log.debug(this.getClass(),"addworkflowToExecute, adding WF: " + svc.getName());
			workflowsToExecute.add(svc);
		}
	}
	
	public void removeWorkflowToExecute(Service svc) {
		for (int i = 0; i < workflowsToExecute.size(); i++) {
			Service thisSch = workflowsToExecute.get(i);
			// Removal matches on WF group and service name only, not WF name, and removes every
			// matching entry.
			if(		(thisSch.getWFGroup().equals(svc.getWFGroup()))
					&& 
					(thisSch.getName().equals(svc.getName())) 
				) {
				Log.debug(this.getClass(),"removeWorkflowToExecute, removed for WF: " + svc.getName());
				workflowsToExecute.remove(i);
				// stay on this index, the next entry moved into it
				i--;
			}
		}
		
		// Removing the last service cancels the listener, which ends its run loop.
		if(workflowsToExecute.size() == 0) {
			this.cancel();
		}
	}

	@Override
	@Deprecated
	public void destroy() {
		cancel();
	}

	public void cancel() {
		Log.debug(this.getClass(),"request to destroy, killing myself (queue: " + queueName + ")");
		try {
			keepAlive = false;
			if(worker != null) {
				// Flags the current worker so work it has in progress can see the shutdown.
				worker.serviceShutdown = true;
			}
		}
		catch(Throwable e) {
			Log.error(this.getClass(),"Exception destroying MQSeries listener. " + e.getMessage());
			Log.debug(this.getClass(),"Exception destroying MQSeries listener. ",e);
		}
	}

	@Override
	public void removeFinishedWorker(IWorker worker) {
		// intentionally empty
	}

	public MQEngine getMqEng() {
		return mqEng;
	}

	public void setMqEng(MQEngine mqEng) {
		this.mqEng = mqEng;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}

	public void setRtpName(String rtpName) {
		this.rtpName = rtpName;
	}

	public String getRtpName() {
		return rtpName;
	}

	/**
	 * Builds a message from the non-empty parts only. For example, ("Error", "", "Q1") gives
	 * "Error  Queue: Q1 ", because the host part is skipped and the queue part starts with its own
	 * space.
	 */
	public static String createDetailedErrorMessage(String msg,String host,String qName) {
		StringBuffer sb = new StringBuffer();
		
		if(msg != null && !msg.isEmpty()) {
			sb.append(msg).append(" ");
		}
		
		if(host != null && !host.isEmpty()) {
			sb.append("on host: ").append(host).append(" ");
		}
		
		if(qName != null && !qName.isEmpty()) {
			sb.append(" Queue: ").append(qName).append(" ");
		}		
	
		return sb.toString();
	}

}
