/*
 * Keeps UDP socket listeners in step with the configured UDP real time services by running a
 * background poller. On each pass the poller checks every listener in serverSocketMap and destroys
 * any whose socket is no longer usable. It then builds a key for each service of type
 * "BridgeGateUDP" from its adapter's port, address, keep alive and timeout settings and its
 * account, group, workflow and name. It diffs those keys against the previous pass, removes
 * vanished services from their listeners, and adds new ones, creating a listener per "ip:port"
 * when needed. Then it sleeps for the configured ping rate and repeats while the controller
 * reports the server active.
 */
package com.norsalor.bridgegate.services.socket;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.adapter.AdapterBase;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one UDPSocketListener per "ip:port" key, shared with each listener through the map passed
 * to its constructor.
 */
public class UDPServerSocketManager {
    /**
     * Do ping? Defaults to yes
     */
    boolean doPing = true;

    private static UDPServerSocketManager instance;
    /**
     * Stores the info for listening to clients.
     */
    ConcurrentHashMap<String, UDPSocketListener> serverSocketMap = new ConcurrentHashMap<String, UDPSocketListener>();

    /**
     * Singleton to get the instance.
     */
    public static UDPServerSocketManager getInstance() {
        // Creating the instance also starts the poller thread from the constructor, so the first
        // call here begins polling.
        if (instance == null) {
            Log.info(UDPServerSocketManager.class,
                    "Starting instance of UDPServerSocketManager");
            instance = new UDPServerSocketManager();
        }

        return instance;
    }

    /**
     * Default Constructor and starts the real time polling of the UDP services
     */
    private UDPServerSocketManager() {
        instance = this;

        // kick off the RealTimePoller thread
        new RealTimeProcessorPoller().start();
    }

    /**
     * Thread that periodically looks up the UDP real time services, checks the existing
     * socket listeners and adds or removes the services' workflows on them.
     */
    class RealTimeProcessorPoller extends Thread {

        public RealTimeProcessorPoller() {
            super("UDPRealTimeProcessorPoller");
        }

        @Override
        public void run() {

            try {
                // Only services of this one type are looked up on each pass.
                ArrayList<String> realTimeList = new ArrayList<String>();
                realTimeList.add("BridgeGateUDP");

                BridgeGateController bc = BridgeGateController.getInstance();

                // Maps each RTP key from the previous pass to its Service and is the baseline the
                // new pass is diffed against. It is used only by this thread.
                HashMap currentRTPList = new HashMap();

                // scheduler thread loop
                while (BridgeGateController.isServerActive()) {
                    // ping them every 2 mins
                    int pingRate = 2 * 60 * 1000;

                    // set the ping rate based on the setting...
                    try {
                        String serverSocketPingRate = BridgeGateController
                                .getInstance().serverSocketPingRate;

                        // For example, a setting of "30000" makes the pass sleep 30 seconds, while
                        // "0" turns doPing off and makes the loop run again without sleeping. If
                        // parsing fails, the rate stays at two minutes and doPing keeps its last
                        // value.
                        pingRate = Integer.parseInt(serverSocketPingRate);
                        if (pingRate == 0) {
                            doPing = false;
                        } else {
                            doPing = true;
                        }

                    } catch (Exception e) {

                    }

                    Log.debug(this.getClass(), "Starting checks");

                    boolean isAlive;
                    // get my existing listener threads and check them all
                    Iterator it = serverSocketMap.keySet().iterator();
                    // A ConcurrentHashMap key iterator tolerates the removals made inside this
                    // loop.
                    while (it.hasNext()) {
                        try {
                            String port = (String) it.next();
                            UDPSocketListener sl = serverSocketMap.get(port);
                            isAlive = true;
                            // see if we are currently reading on its socket
                            // if so, it is alive (no need to check it)
                            if (!sl.isReading) {
                                // A listener that is not reading counts as alive only while its
                                // socket exists, is bound and is not closed.
                                isAlive = (sl.server != null && sl.server.isBound() && !sl.server.isClosed());
                            } else {
                                Log.debug(this.getClass(),
                                        "No PING needed for port [" + sl.port + "], it is currently reading data");
                            }
                            // if not alive, destroy this guy and take him out of the schedule list as well
                            if (!isAlive) {
                                Log
                                        .warn(
                                                this.getClass(),
                                                "UDPSocketListener found dead (not responding) on port: "
                                                        + port
                                                        + ", notifying to destroy");

                                // The listener is shut down first and then its entry is removed,
                                // so the next add for this ip:port creates a fresh listener.
                                sl.destroy();

                                serverSocketMap.remove(port);

                                // also need to remove from our RTP list any services that are working on this thread
                                ArrayList tempRemoveList = new ArrayList();
                                // Dropping these keys from the baseline makes the diff below see
                                // the same services as new, so they are added again to a newly
                                // created listener.
                                Iterator it2 = currentRTPList.keySet()
                                        .iterator();
                                while (it2.hasNext()) {
                                    String key = (String) it2.next();
                                    // The map key is "ip:port" while RTP keys start with "port|ip|",
                                    // so "localhost:5000" is matched as "5000|localhost|".
                                    if (key.startsWith(port.substring(port.lastIndexOf(":") + 1) + "|"
                                            + port.substring(0, port.lastIndexOf(":")) + "|")) {
                                        tempRemoveList.add(key);
                                    }
                                }

                                for (int i = 0; i < tempRemoveList.size(); i++) {
                                    String key = (String) tempRemoveList.get(i);
                                    Log
                                            .debug(this.getClass(),
                                                    "Removing RTP for destroyed UDPSocketListener: "
                                                            + key);

                                    currentRTPList.remove(key);
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // ---------------------------------------------------------
                    // REAL_TIME PROCESSOR workflows
                    // ---------------------------------------------------------
                    HashMap newRTPList = new HashMap();
                    // find the real time processors
                    ArrayList<Service> rtScheduleList = bc
                            .getServicesByTypes(realTimeList);

                    Log.debug(this.getClass(), "RTP's found: " + rtScheduleList);
                    // if we have some services found, process them
                    if (rtScheduleList != null && rtScheduleList.size() != 0) {
                        Iterator<Service> itr = rtScheduleList.iterator();
                        while (itr.hasNext()) {
                            try {
                                Service sch = itr.next();
                                WorkflowGroup wfGroup;

                                // The adapter is reached through the service's account and
                                // workflow group, then its containing workflow and that workflow's
                                // first GetData step.
                                wfGroup = bc.getWfGroupByName(sch
                                        .getAccountName(), sch.getWFGroup());

                                Workflow workflowFoundThatNeedsToExecute = wfGroup
                                        .getWorkflowByName(sch
                                                .getContainingWorkflow());
                                // create the adapter so we can get the workflow
                                // name etc
                                GetData gd = workflowFoundThatNeedsToExecute
                                        .getFirstGetData();
                                AdapterBase iadapter = (AdapterBase) gd
                                        .getAdapter(workflowFoundThatNeedsToExecute
                                                .getWfSession());

                                // A fresh session carrying only the service's account is given to
                                // the adapter before its predefined settings are read.
                                WFSession wfSession = new WFSession();
                                wfSession.setAccount(new Account(sch
                                        .getAccountName()));

                                iadapter.setSession(wfSession);

                                // attempt to populate the predefined settings if they exist
                                HashMap attrMap = iadapter
                                        .initPredefinedSettings(
                                                (String) iadapter
                                                        .getAdapterAttributeMap().get("PREDEFINED")
                                                , "IN");
                                // PORT and IP_ADDRESS come from the predefined settings, and a
                                // missing address defaults to "localhost".
                                String port = (String) attrMap.get("PORT");
                                String ip = (String) attrMap.get("IP_ADDRESS");
                                if (ip == null) {
                                    ip = "localhost";
                                }
                                String keepAliveSt = (String) attrMap.get("KEEP_ALIVE");
                                String timeoutSt = (String) attrMap.get("TIMEOUT");

                                // For example, port 5000 on localhost with keep alive "TRUE" and
                                // timeout "30000" gives
                                // "5000|localhost|TRUE|30000|acct|grp|wf|svc". Any change in these
                                // settings yields a different key, so the diff removes the old
                                // entry and adds the new one.
                                String key = port + "|" + ip + "|" + keepAliveSt + "|" + timeoutSt + "|"
                                        + sch.getAccountName() + "|"
                                        + sch.getWFGroup() + "|"
                                        + sch.getWFName() + "|" + sch.getName();

                                Log.debug(this.getClass(),
                                        "Adding schedule to NEW LIST: " + key);

                                newRTPList.put(key, sch);
                            } catch (Throwable we) {
                                // A service that fails here is logged and left out of newRTPList,
                                // so if it was serviced before, the diff removes it.
                                Log.error(this.getClass(), we.getMessage(), we);
                            }
                        }

                        // Both maps go from RTP key to Service. RTPsToAdd holds keys that are only
                        // in the new pass, and RTPsToRemove holds keys that are only in the
                        // previous pass.
                        HashMap RTPsToAdd = new HashMap();
                        HashMap RTPsToRemove = new HashMap();

                        Log
                                .debug(this.getClass(),
                                        "-----------------RESULTS FROM RTP CURRENT POLLING-----------");

                        Log.debug(this.getClass(), "" + newRTPList.keySet());

                        Log
                                .debug(this.getClass(),
                                        "-----------------RESULTS FROM THE LAST RTP POLLING-----------");

                        Log.debug(this.getClass(), "" + currentRTPList.keySet());

                        Iterator it1 = newRTPList.keySet().iterator();
                        Iterator it2;
                        Iterator it3;
                        Iterator it4;

                        // find the RTPs that we need to add (didn't exist in last polling)
                        while (it1.hasNext()) {
                            String key = (String) it1.next();

                            // Stored values are Service objects, so a null result means the key
                            // was absent in the last pass.
                            if (currentRTPList.get(key) == null) {
                                Log.debug(this.getClass(),
                                        "NEW RTP FOUND: " + key);

                                // need to add thread
                                RTPsToAdd.put(key, newRTPList.get(key));
                            }
                        }
                        // find the RTPs that we need to delete (in current but not in new )
                        it2 = currentRTPList.keySet().iterator();
                        while (it2.hasNext()) {
                            String key = (String) it2.next();

                            if (newRTPList.get(key) == null) {
                                Log
                                        .debug(this.getClass(),
                                                "RTP TO DELETE FOUND: " + key);
                                // need to remove thread
                                RTPsToRemove.put(key, currentRTPList.get(key));
                            }
                        }

                        // -----------------------------
                        // schedules to delete
                        // -----------------------------
                        it3 = RTPsToRemove.keySet().iterator();
                        // Removals are applied before additions within a pass.
                        while (it3.hasNext()) {
                            String key = (String) it3.next();
                            Service svc = (Service) RTPsToRemove.get(key);

                            // The key's first two fields give the port and address. For example,
                            // "5000|localhost|..." yields port "5000" and ip "localhost", and the
                            // listener key is rebuilt as "localhost:5000".
                            String port = key.substring(0, key.indexOf("|"));
                            String kip = key.substring(key.indexOf("|") + 1);
                            String ip = kip.substring(0, kip.indexOf("|"));

                            if (ip == null) {
                                ip = "localhost";
                            }

                            Log.debug(this.getClass(),
                                    "Removing WF from UDPSocketListener: "
                                            + key);

                            removeWorkflowFromSocketListener(ip + ":" + port,
                                    svc);
                        }
                        // -----------------------------
                        // add schedules if we have more
                        // -----------------------------
                        it4 = RTPsToAdd.keySet().iterator();
                        while (it4.hasNext()) {
                            String key = (String) it4.next();
                            Service svc = (Service) RTPsToAdd.get(key);

                            String port = (key.substring(0, key.indexOf("|")));
                            String kip = key.substring(key.indexOf("|") + 1);
                            String ip = kip.substring(0, kip.indexOf("|"));
                            if (ip == null) {
                                ip = "localhost";
                            }
                            try {
                                // A missing PORT enters the key as "null", which fails this check.
                                // The key still stays in newRTPList, so it becomes part of the
                                // baseline and is not tried again until its key changes.
                                Integer.parseInt(port);
                            } catch (Exception e) {
                                Log.warn(this.getClass(),
                                        "No Port specified on RTP:" + key);

                                continue;
                            }

                            Log.debug(this.getClass(),
                                    "Adding WF to SocketListener: " + key);

                            try {
                                addWorkflowToSocketListener(ip, port, svc);
                            } catch (Exception e) {
                                Log.warn(this.getClass(),
                                        "Error Adding UDPSocket Listener to Workflow:"
                                                + svc.toString());
                                newRTPList.remove(key);
                            }
                        }
                        // update the current list to the new results...
                        Log.debug(this.getClass(),
                                "Updating CURRENT LIST with NEW LIST");
                        // The new pass becomes the baseline; keys whose addition failed were
                        // dropped from it, so those are retried on the next pass.
                        currentRTPList.clear();
                        currentRTPList.putAll(newRTPList);

                        newRTPList.clear();
                    } else {
                        // no rtp services found, remove the ones we are currently servicing
                        Iterator it1 = currentRTPList.keySet().iterator();
                        // No services were found, so every workflow in the baseline is taken off
                        // its listener.
                        while (it1.hasNext()) {
                            String key = (String) it1.next();
                            Service sch = (Service) currentRTPList.get(key);

                            String port = (key.substring(0, key.indexOf("|")));
                            String kip = key.substring(key.indexOf("|") + 1);
                            String ip = kip.substring(0, kip.indexOf("|"));
                            if (ip == null) {
                                ip = "localhost";
                            }

                            Log.debug(this.getClass(),
                                    "Removing WF from UDPSocketListener: "
                                            + key);

                            removeWorkflowFromSocketListener(ip + ":" + port,
                                    sch);
                        }

                        // Clearing both maps drops every listener entry and the baseline, so any
                        // services found on a later pass all count as new.
                        serverSocketMap.clear();
                        currentRTPList.clear();

                    }

                    try {
                        Log.debug(this.getClass(),
                                "RealTimeProcessorPoller> SLEEPING");

                        // An interrupt only cuts this sleep short. The loop still runs until the
                        // controller reports the server inactive.
                        Thread.sleep(pingRate);
                    } catch (InterruptedException e) {
                        Log.debug(this.getClass(), e.getMessage(), e);

                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                // Any Throwable escaping the loop ends the poller thread, and this class starts it
                // only once, from the constructor.
                Log.error(this.getClass(), e.getMessage(), e);
            }

        }


        /**
         * Creates a new SocketListener
         */
        private UDPSocketListener createSocketListener(String ip, String port,
                                                       int maxSize, boolean keepAlive, int timeout, boolean isLocal) {
            Log.debug(this.getClass(),
                    "Creating new SocketListener for PORT: " + port);

            // The port string has already passed Integer.parseInt in the poll loop before an add
            // is attempted.
            UDPSocketListener sl = new UDPSocketListener(ip, Integer
                    .parseInt(port), maxSize, serverSocketMap, keepAlive,
                    timeout, isLocal);

            return sl;
        }

        /**
         * Adds the service's workflow to the listener for ip:port, creating the listener if needed.
         */
        public void addWorkflowToSocketListener(String ip, String port,
                                                Service svc) {
            // An existing listener for this ip:port is reused as it is, so the adapter settings of
            // a later service on the same port are not applied to it.
            UDPSocketListener sl = serverSocketMap.get(ip + ":" + port);
            String key = ip + ":" + port;
            // see if we can find the port in the serversocket map...
            if (sl == null) {
                // not found, create a new socket listener object and add it
                int maxSize = UDPSocketListener.DEFAULT_MAX_SIZE; // defaults to 256
                boolean keepAlive = false;
                boolean isLocal = false;
                int timeout = 0;
                try {
                    // get the information from the adapter...
                    WorkflowGroup wfGroup = BridgeGateController.getInstance().getWfGroupByName(svc
                            .getAccountName(), svc.getWFGroup());

                    Workflow wf = wfGroup.getWorkflowByName(svc.getContainingWorkflow());

                    GetData gd = wf.getFirstGetData();

                    IAdapter ia = gd.getAdapter(wf.getWfSession());

                    String keepAliveSt = (String) ia.getAdapterAttributeMap().get("KEEP_ALIVE");
                    String timeoutSt = (String) ia.getAdapterAttributeMap().get("TIMEOUT");
                    String isLocalSt = (String) ia.getAdapterAttributeMap().get("LOCAL");
                    // Only the exact upper case value "TRUE" turns these flags on.
                    if ("TRUE".equals(isLocalSt)) {
                        isLocal = true;
                    }
                    if ("TRUE".equals(keepAliveSt)) {
                        keepAlive = true;
                    }

                    try {
                        // A missing or non-numeric TIMEOUT leaves the timeout at 0.
                        timeout = Integer.parseInt(timeoutSt);
                    } catch (NumberFormatException nfe) {
                    }

                    // grab the max size from the adapter. MAX_LENGTH attribute
                    // Allow service vars to be used. ($var)
                    try {
                        String maxSizeSt = (String) ia.getAdapterAttributeMap().get("MAX_LENGTH");
                        // The raw value may name a session variable, and it is expanded for this
                        // GetData step before parsing.
                        maxSizeSt = ia.expandWithSessionVars(gd.getId(), maxSizeSt, "MAX_LENGTH");
                        // For example, a MAX_LENGTH of "512" gives 512, and a non-numeric value
                        // falls back to 256.
                        maxSize = Integer.parseInt(maxSizeSt);
                    } catch (NumberFormatException e) {
                        maxSize = UDPSocketListener.DEFAULT_MAX_SIZE;
                    }

                } catch (Exception e) {
                    // keep the values read so far
                }

                // create a socket listener
                sl = createSocketListener(ip, port, maxSize, keepAlive, timeout, isLocal);

                // add the port to the map
                serverSocketMap.put(key, sl);
            }

            // add the workflow to the socket list to execute
            sl.addWorkflowToExecute(svc);
        }

        /**
         * Removes the service's workflow from the listener stored under the given key.
         */
        public void removeWorkflowFromSocketListener(String key, Service svc) {
            // A key with no listener is ignored.
            UDPSocketListener sl = serverSocketMap.get(key);
            if (sl != null) {
                // The listener drops every entry with the same group and name, and it destroys
                // itself once its list is empty.
                sl.removeWorkflowToExecute(svc);
            }
        }
    }

}
