package com.norsalor.bridgegate.services.mq;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.adapter.AdapterBase;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngine;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngineFactory;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngineInfo;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jinterop.dcom.common.JISystem;

/**
 * One thread per MSMQ queue; it peeks the queue in a loop and starts a worker for each waiting
 * message.
 */
public class MSMQListener extends Thread implements IMQListener {
    String queueName = "";
    String host      = "";

    List<Service> workflowsToExecute = new ArrayList<>();
    public volatile boolean keepAlive        = true;
    private MSMQWorker worker = null;
    private String rtpName;
    private Service service;
    private final int msmqReconnectTime = BridgeGateController.getMsmqReconnectTime();
    private final int peekTime = BridgeGateController.getMsmqPeekTime();
    private MSMQEngineInfo info;
    private final List<Throwable> errors = new ArrayList<>();

    static {
        //We actually do NOT want JIsystem to register ANY  objects automatically
        //  we want to be fully responsible for deletion as well as creation.
        JISystem.setJavaCoClassAutoCollection(false);
    }

    public MSMQListener(String qName, String rtpName, Service svc) {
        this.queueName = qName;
        setRtpName(rtpName);
        setService(svc);

        setName("MSMQListener[" + qName + "]");

        //Get a handle on the IAdapter of the GetData
        WorkflowGroup wfGroup = BridgeGateController.getInstance().getWfGroupByName(svc.getAccountName(), svc.getWFGroup());
        Workflow wf = wfGroup.getWorkflowByName(svc.getContainingWorkflow());

        GetData gd = wf.getFirstGetData();
        
        //Add the ACCOUNT name to the GetData attributes
        gd.getAdapterAttribMap().put("ACCOUNT", svc.getAccountName());
        
        IAdapter ia = gd.getAdapter(wf.getWfSession());
        try {
            Account acct = AdminPersister.getInstance().getAccountByName(svc.getAccountName());
            if (acct == null || acct.getAccountName() == null) { // default if not found
                acct = new Account(svc.getAccountName());
            }
            ia.getSession().setAccount(acct);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        HashMap<String, Object> mergedMap = AdapterFactory.getMergedMap(ia.getAdapterAttributeMap());

        String domain   = (String) mergedMap.get("DOMAIN");
        String username = (String) mergedMap.get("USERNAME");
        String password = (String) mergedMap.get("PASSWORD");
        String address  = (String) mergedMap.get("URL");
        // This local shadows the queueName field, so the field keeps the name passed to the
        // constructor for logging while the engine uses the configured name.
        String queueName = (String) mergedMap.get("QUEUE_NAME");
        String privPub  = (String) mergedMap.get("PRIVATE_PUBLIC");
        String deadletter  = (String) mergedMap.get("DEADLETTER");
        boolean useNTLMv1  = "TRUE".equals(mergedMap.get("useNTLMv1"));
        boolean isDeadLetter = "TRUE".equals(deadletter);
        boolean isTransactional = "TRUE".equals(mergedMap.get("TRANSACTIONAL"));
        // A missing OVERRIDE value counts as false rather than throwing.
        boolean override = (mergedMap.get("OVERRIDE") != null) ? ((String)mergedMap.get("OVERRIDE")).equalsIgnoreCase("TRUE") : false;

        //Fill missing settings from the predefined connection
        if (override) {
            String predefined = (String) mergedMap.get("PREDEFINED_CONNECTION");
            // PREDEFINED is consulted only when PREDEFINED_CONNECTION is absent.
            if (predefined == null) predefined = (String) mergedMap.get("PREDEFINED");

            String dir        = (String) mergedMap.get("DIRECTION");
            String accountName = (String) mergedMap.get("ACCOUNT");

            if (accountName == null) accountName = wfGroup.getAccountName();

            if (accountName != null) {
                //inject fresh settings from predefined connections
                if (BridgeGateController.getInstance().getProductType() != null) AdapterBase.refreshDataConnectionsLocal(accountName, predefined, dir);

                HashMap<?, ?> preDefMap = BridgeGateController.getInstance().getPredefinedSettings(accountName, predefined, dir);

                //only settings that are not set manually are taken from the predefined connection
                if (username == null) username  = (String) preDefMap.get("USERNAME");
                if (password == null) password  = (String) preDefMap.get("PASSWORD");
                if (queueName == null) queueName  = (String) preDefMap.get("QUEUE_NAME");
                if (domain == null) domain = (String) preDefMap.get("DOMAIN");
            }
        }

        //check for macros
        domain   = ia.expandWithSessionVars(gd.getId(), domain, "DOMAIN");
        username = ia.expandWithSessionVars(gd.getId(), username, "USERNAME");
        password = ia.expandWithSessionVars(gd.getId(), password, "PASSWORD");
        address  = ia.expandWithSessionVars(gd.getId(), address, "URL");
        queueName  = ia.expandWithSessionVars(gd.getId(), queueName, "QUEUE_NAME");
        privPub  = ia.expandWithSessionVars(gd.getId(), privPub, "PRIVATE_PUBLIC");

        //use Single Sign On
        if (useNTLMv1) {
            username = "";
            password = "";
            domain   = "";
        }

        //set the host
        host = address;

        try {
            info = MSMQEngineInfo.builder(queueName)
                    .host(address)
                    .domain(domain)
                    .user(username)
                    .password(password)
                    .direction(MSMQEngineInfo.Direction.READ)
                    .publicQueue("PUBLIC".equalsIgnoreCase(privPub))
                    .deadLetter(isDeadLetter)
                    .transactional(isTransactional)
                    .SSO(useNTLMv1)
                    .useNTLMv2(Boolean.valueOf((String)mergedMap.get("NTLMv2")))
                    // keep the MSMQ connection running between calls
                    .leaveRunning(true)
                    .build();
            
        } catch (Exception e) {
            // A build failure is logged only; the thread still starts, and later engine lookups
            // use whatever info holds.
            logDebug(e);
        }
    }

    /**
     * Main run method of this thread.  While the listener is alive it peeks the queue and, when a message is waiting,
     * hands the engine to a new MSMQWorker.
     */
    public void run() {
        while (keepAlive) {
            try {
                //Only run this listener if we're ready to process real time data
                if (SystemManager.isProcessingRealTimeData(SystemManager.getLocalServerStats())) {
                    
                    MSMQEngine engine = null;
                    
                    try {
                        engine = getConnection();
                        Log.debug(this.getClass(), "Peeking queue: " + queueName);
                        // peekMessage waits up to peekTime for a message; when it returns false
                        // the engine is cleaned before the next round.
                        if (engine.peekMessage(peekTime)) {
                            worker = new MSMQWorker(engine, this);
                            worker.doExecute();
                        }
                        else{
                            engine.clean();
                        }
                    } catch (BridgeGateException be) {
                        // try to reconnect to MSMQ server when the listener is running
                        errors.add(be);
                        if (engine != null) {
                            engine.setQueueState(0);
                            engine.setError(be);
                            engine.clean();
                        }
                        Thread.sleep(msmqReconnectTime);
                    }
                    catch(Throwable e){
                        if (engine != null) engine.clean();
                        throw e;
                    }
                }
                else{
                    //Real time data processing is disabled, wait before checking again
                    Thread.sleep(msmqReconnectTime);
                } 
            } catch (Throwable e) {
                // keepAlive is cleared first, so this is the final pass of the loop; the admin is
                // notified and the thread exits after the sleep.
                handleCriticalError();
                logAndNotify(e);
                GeneralUtil.sleep(msmqReconnectTime);
            }
        }
    }

    /**
     * On failure the earlier peek errors are logged at error level as well, which explains
     * repeated reconnect attempts before the failure.
     */
    private MSMQEngine getConnection() throws BridgeGateException{
        try {
            MSMQEngine engine = MSMQEngineFactory.getInstance().getEngine(info);
            return engine;
        }
        catch (BridgeGateException e) {
            // log this failure at debug level and the earlier peek errors as errors
            logDebug(e);
            // errors is never cleared, so every failed lookup logs all peek errors seen since the
            // listener started.
            for (Throwable t : errors) {
                logError(t);
            }
            throw e;
        }
    }

    /**
     * I think this is fatal.
     */
    private void handleCriticalError() {
        // Clearing keepAlive ends run after the current iteration; the listener is also removed
        // from the JMS manager.
        keepAlive = false;
        JMSManager.getInstance().close(this);
    }

    private void logAndNotify(Throwable e) {
        logError(e);
        BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("ERR_MSMQ_SVC") + "(" + getService().getKeyString() + ")",
                LocalizedText.getLocalizedString("ERR_RUNNING_MQ_SVC") + getService().getKeyString() + ": " + e.getMessage());
        Log.debug(getClass(), "\n\n" + LocalizedText.getLocalizedString("ERR_BGMSMQ_RUN_SVCS") + LocalizedText.getLocalizedString("_MAP_") +
                JMSManager.getInstance().getRunningServices("BridgeGateMSMQ"));
    }


    private void logDebug(Throwable t) {
        //Error using DEBUG
        Log.debug(this.getClass(), createDetailedErrorMessage("logDebug() Exception peeking queue ", host, queueName), t);
    }

    private void logError(Throwable e) {
        Log.error(this.getClass(), createDetailedErrorMessage("Exception peeking queue ", host, queueName) + " Exception is: " + e.getMessage());
        Log.debug(this.getClass(), createDetailedErrorMessage("logError() Exception peeking queue ", host, queueName), e);
    }

    /**
     * An interrupt is logged and swallowed; the interrupt flag is not restored.
     */
    public void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ie) {
            Log.error(this.getClass(), "sleep() Exception peeking queue. " + ie.getMessage());
        }
    }

    // #######################################################################
    // # Getters and Setters
    // #######################################################################
    public String getRtpName() {
        return rtpName;
    }

    public void setRtpName(String rtpName) {
        this.rtpName = rtpName;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public List<Service> getWorkflowsToExecute() {
        return workflowsToExecute;
    }

    public void setWorkflowsToExecute(List<Service> workflowsToExecute) {
        this.workflowsToExecute = workflowsToExecute;
    }

    /**
     * This method adds a workflow to the listener so that when this listener hears a message is ready to be consumed, it knows which
     * workflows to execute
     * @param svc A threading service to add
     */
    public synchronized void addWorkflowToExecute(Service svc) {
        boolean alreadyFound = false;

        //ensure this workflow hasn't already been added!
        for (Service thisSch : workflowsToExecute) {
            // A service counts as a duplicate when its group, name and workflow name all match.
            if (thisSch.getWFGroup().equals(svc.getWFGroup()) && thisSch.getName().equals(svc.getName()) && thisSch.getWFName().equals(svc.getWFName())) {
                alreadyFound = true;
                Log.debug(getClass(), "addWorkflowToExecute, not adding, already found for WF: " + svc.getName() + ":" + svc.getWFName());
                break;
            }
        }

        if (!alreadyFound) {
            Log.debug(getClass(), "addWorkflowToExecute, adding WF: " + svc.getName());
            workflowsToExecute.add(svc);
        }
    }

    /**
     * Removal of a workflow from this MSMQ listener.  When no workflows remain, the listener is cancelled.
     */
    public void removeWorkflowToExecute(Service svc) {
        for (int i = 0; i < workflowsToExecute.size(); i++) {
            Service thisSch = workflowsToExecute.get(i);
            if (thisSch.getWFGroup().equals(svc.getWFGroup())) {
                if (thisSch.getName().equals(svc.getName())) {
                    Log.debug(getClass(), "removeWorkflowToExecute, removed for WF: " + svc.getName());
                    workflowsToExecute.remove(i);
                    // The index is stepped back after a removal so the element shifted into slot i
                    // is not skipped.
                    i--;
                }
            }
        }

        // An empty list cancels the listener, so removing the last service stops the thread.
        if (workflowsToExecute.size() == 0) {
            this.cancel();
        }
    }

    // #######################################################################
    // # Control Methods
    // #######################################################################

    /**
     * @deprecated Use {@link #cancel() cancel} instead
     */
    @Deprecated
    // Do not call {@link #destroy()} Use {@link #cancel() cancel} instead
    public void destroy() {
        this.cancel();
    }

    /**
     * Cancels this thread.
     * Will stop a waiting worker immediately and also tell working worker to stop working.
     */
    public void cancel() {
        Log.debug(this.getClass(), "request to destroy, killing myself (queue: " + queueName + ")");
        try {
            // Only flags are set here; a peek already in progress runs to the end of its timeout
            // before the loop sees keepAlive.
            keepAlive = false;

            if (worker != null) {
                // worker holds only the most recent worker, so only that one is told to stop.
                worker.serviceShutdown = true;
            }
        } catch (Throwable e) {
            Log.error(this.getClass(), "Exception destroying MSMQ listener. " + e.getMessage());
            Log.debug(this.getClass(), "Exception destroying MSMQ listener. ", e);
        }
    }

    @Override
    public void removeFinishedWorker(IWorker worker) {

    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }


    /**
     * This is a convenient method to compose a detail error message in a standard way.
     * No elements of this message are required.
     *
     * @param msg The Error Message
     * @param host host, or computer name, of MSMQ
     * @param qName The name of the queue
     * @return a message similar to the following: The Error Message  on host: MyComputer   Queue: SomeQueue
     */
    public static String createDetailedErrorMessage(String msg, String host, String qName) {
        StringBuilder sb = new StringBuilder();

        if (msg != null && !msg.isEmpty()) {
            sb.append(msg).append(" ");
        }

        if (host != null && !host.isEmpty()) {
            sb.append("on host: ").append(host).append(" ");
        }

        if (qName != null && !qName.isEmpty()) {
            sb.append(" Queue: ").append(qName).append(" ");
        }
        return sb.toString();
    }
}
