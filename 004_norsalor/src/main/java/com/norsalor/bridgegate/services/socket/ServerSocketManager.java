/*
 * Keeps one TCP server listener per configured port for the services of type "BridgeGateSocket",
 * and attaches each service's workflow to the listener on its port. Creating the singleton starts
 * a poller thread. On each pass it first destroys listeners whose server socket is unbound or
 * closed. It then builds a key for each current service and diffs those keys against the previous
 * pass's keys. Removed services are drained and detached, and new ones are attached, creating a
 * listener when the port has none. serverSocketMap and the poller's current key map are the shared
 * state, and refreshes are serialized by the poller's lock.
 */
package com.norsalor.bridgegate.services.socket;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.adapter.AdapterBase;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.bam.ConnectionStats;
import com.norsalor.bridgegate.bam.ConnectionStatsEvent;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerSocketManager {
	boolean doPing = true;


	private static ServerSocketManager instance;
	private static RealTimeProcessorPoller realTimeProcessorPoller = null;

	/**
	 * Keyed by the port text taken before the first "|" of a service key, unexpanded even if it
	 * holds "%". The map is also handed to each SocketListener it creates.
	 */
	ConcurrentHashMap<String, SocketListener> serverSocketMap = new ConcurrentHashMap<String, SocketListener>();

	/**
	 * The first call builds the manager, and its constructor starts the polling thread, so no
	 * separate start call is needed.
	 */
	public static ServerSocketManager getInstance() {
	    if (instance == null) {
	    	Log.info(ServerSocketManager.class, "Starting instance of ServerSocketManager");
	        instance = new ServerSocketManager();                        
	    }

	    return instance;

	}

	private ServerSocketManager() {
		instance = this;
		realTimeProcessorPoller = new RealTimeProcessorPoller();
		realTimeProcessorPoller.start();
	}
	/**
	 * Runs one refresh on the caller's thread. Because refreshServerSocketMap is synchronized on
	 * the poller, this waits for any pass already in progress instead of running alongside it.
	 */
	public void forceRefreshMap() {
		try {
			realTimeProcessorPoller.refreshServerSocketMap();
		} catch (Throwable e) {
			Log.error(getClass(), e.getMessage(), e);
		}
	}


	class RealTimeProcessorPoller extends Thread {

		/**
		 * Holds the service keys attached on the last successful pass, mapped to their Service.
		 * Only the synchronized refresh reads or writes it.
		 */
		private Map<String, Service> currentRTPList = new HashMap<String, Service>();


		public RealTimeProcessorPoller () {
			super("RealTimeProcessorPoller");
		}
		/**
		 * Polls until the controller reports the server inactive. Any Throwable escaping the loop
		 * is logged and ends the thread.
		 */
		public void run() {try {
		    while(BridgeGateController.isServerActive())   {


				// The default of 120000 ms (two minutes) is kept whenever the configured rate is
				// missing or not an integer.
				int pingRate = 120000;
				try {

					String serverSocketPingRate = BridgeGateController.getInstance().serverSocketPingRate;
					pingRate = Integer.parseInt(serverSocketPingRate);
				}
				catch(Exception e) { }

				try {
					refreshServerSocketMap();
				}
				catch(Exception e) {
					Log.debug(getClass(), e.getMessage(), e);
				}
				try {
					Log.debug(getClass(), "RealTimeProcessorPoller> SLEEPING");
					// Sleeps even when the refresh failed, so a failing pass is retried at the
					// normal rate rather than in a tight loop.
					Thread.sleep(pingRate);
				} catch (InterruptedException e) {
					Log.debug(getClass(), e.getMessage(), e);
					e.printStackTrace();
				}

			}}catch (Throwable e) {
			Log.error(getClass(), e.getMessage(), e);
		}}


		//On a loop, if we are still active - get all the active scheduleGroups, if a new one pops up add it else discard it. 
		private synchronized void refreshServerSocketMap() {
			// Checks listener health first, then diffs the service keys, then detaches and
			// attaches services. Health runs first so that keys dropped for a dead port count as
			// new in the same pass and are re-attached, which creates a fresh listener.
			try {
			ArrayList<String> realTimeList = new ArrayList<String>();
			// Only services of this single type are fetched from the controller.
			realTimeList.add("BridgeGateSocket");

			BridgeGateController bc = BridgeGateController.getInstance();

			if(BridgeGateController.isServerActive()) {
				Log.debug(getClass(), "Starting checks");
				/**
				 * Check to see if the listeners are still active
				 * remove from list and call destroy if they are dead
				 */
				for(Iterator<Map.Entry<String, SocketListener>> itX = serverSocketMap.entrySet().iterator();itX.hasNext();) {try {
					Map.Entry<String, SocketListener> entry = itX.next();
					String port = entry.getKey();
					SocketListener sl = entry.getValue();

					boolean isAlive = true;
					// A listener that is reading data counts as alive without inspecting its
					// server socket. Only idle listeners are tested for being bound and open.
					if(!sl.isReading) {

						//Check to see if the server socket is still alive 
						if(sl.server != null) {
							isAlive = sl.server.isBound() && !sl.server.isClosed();
						} else {
							isAlive = false;
						}
					}
					else {
						Log.debug(getClass(), "No PING needed for port [" + port + "], it is currently reading data");
					}

					if(!isAlive) {
						Log.warn(getClass(), "SocketListener found dead (not responding) on port: " + port + ", notifying to destroy");
						sl.destroy();
						// Removing during iteration is allowed here because ConcurrentHashMap
						// iterators are weakly consistent and do not throw
						// ConcurrentModificationException.
						serverSocketMap.remove(port);

						// Remove it from the current scheduleList to bring it back
						// if it does need to be there
						ArrayList<String> tempRemoveList = new ArrayList<String>();
						// The prefix includes the "|" so that port 80 does not match keys for port
						// 8080.
						for(Iterator<String> it2 = currentRTPList.keySet().iterator();it2.hasNext();) {
							String key = it2.next();
							if(key.startsWith(port + "|")) {
								tempRemoveList.add(key);
							}
						}
						for(int i = 0; i < tempRemoveList.size(); i++) {
							String key = tempRemoveList.get(i);
							Log.debug(getClass(), "Removing RTP for destroyed SocketListener: " + key);
							currentRTPList.remove(key);
						}
					}
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}}

				// Rebuilt from scratch each pass. A service that yields no key (no group, workflow
				// or first GetData) is treated as gone.
				Map<String, Service> newRTPList = new HashMap<String, Service>(1);
				ArrayList<Service> rtScheduleList = bc.getServicesByTypes(realTimeList);
				Log.debug(getClass(), "RTP's found: " + rtScheduleList);
				if(rtScheduleList != null && rtScheduleList.size() != 0) {

					//populate the new scheduleList
					Iterator<Service> itr = rtScheduleList.iterator();
					for(;itr.hasNext();)	{try {
						Service sch = itr.next();

						if(sch != null) {

							// The group and workflow are looked up again here, so the thread limit
							// in the key reflects the workflow's current setting.
							WorkflowGroup wfGroup = bc.getWfGroupByName(sch.getAccountName(), sch.getWFGroup());
							// the max concurrent workflow threads are taken from the workflow for each service
							if(wfGroup != null && sch.getContainingWorkflow() != null) {
								Workflow workflowFoundThatNeedsToExecute = wfGroup.getWorkflowByName(sch.getContainingWorkflow());
								if(workflowFoundThatNeedsToExecute != null) {
									sch.setMaxConcurrentWorkflowThreads(workflowFoundThatNeedsToExecute.getMaxConcurrentWorkflowThreads());

									GetData gd = workflowFoundThatNeedsToExecute.getFirstGetData();
									if(gd != null) {
										AdapterBase iadapter = (AdapterBase)gd.getAdapter(workflowFoundThatNeedsToExecute.getWfSession());
										WFSession wfSession = new WFSession();
										wfSession.setAccount(new Account(sch.getAccountName()));
										iadapter.setSession(wfSession);
										// Listener settings come from the adapter's predefined
										// "IN" settings under its "PREDEFINED" attribute. Because
										// they are part of the key, editing any of them makes the
										// old key vanish and a new one appear.
										HashMap attrMap = iadapter.initPredefinedSettings((String)iadapter.getAdapterAttributeMap().get("PREDEFINED"), "IN");

										String port = (String)attrMap.get("PORT");
										String eodTerminator = (String)attrMap.get("EOD_TERMINATOR");
										String keepAliveSt = (String)attrMap.get("KEEP_ALIVE");
										String timeoutSt = (String)attrMap.get("TIMEOUT");

										// Example key: "5000|CRLF|TRUE|30|4|acct|grp|wf|svc".
										// Everything before the first "|" is the port, which later
										// code extracts with substring, so the port must come
										// first in the key.
										String MaxConcurrentWorkflowThreadSt = ""+sch.getMaxConcurrentWorkflowThreads();

										// Create a key from the port, listener settings, account and workflow names to identify the service
										String key = port + "|" + eodTerminator + "|" + keepAliveSt + "|" + timeoutSt + "|" + MaxConcurrentWorkflowThreadSt + "|" + sch.getAccountName() + "|" + sch.getWFGroup() + "|" + sch.getWFName() + "|" + sch.getName();
										Log.debug(getClass(), "Adding schedule to NEW LIST: " + key);
										newRTPList.put(key, sch);
									}
								}
							}

						}
					} catch (Throwable we) {
						Log.error(getClass(), we.getMessage(), we);
					}}

					//Compare the newRTPList to the masterList
					//Determine which schedules need to be added and which ones need to be removed from the ServerSocket
					Map<String, Service> RTPsToAdd = new HashMap<String, Service>(); 
					// Only keys present in one map and not the other are acted on. Unchanged keys
					// leave their attachment untouched.
					Map<String, Service> RTPsToRemove = new HashMap<String, Service>(); 

					Log.debug(getClass(), "-----------------RESULTS FROM RTP CURRENT POLLING-----------");
					Log.debug(getClass(), "" + newRTPList.keySet());
					Log.debug(getClass(), "-----------------RESULTS FROM THE LAST RTP POLLING-----------");
					Log.debug(getClass(), "" + currentRTPList.keySet());

					String key;
					Iterator<String> it = newRTPList.keySet().iterator();
					for(;it.hasNext();) {

						key = it.next();

						if(currentRTPList.get(key) == null) {
							Log.debug(getClass(), "NEW RTP FOUND: " + key);
							RTPsToAdd.put(key, newRTPList.get(key));
						}
					}
					Iterator<String> it1 = currentRTPList.keySet().iterator();
					for(;it1.hasNext();) {
						key = it1.next();
						if(newRTPList.get(key) == null) {
							Log.debug(getClass(), "RTP TO DELETE FOUND: " + key);
							RTPsToRemove.put(key, currentRTPList.get(key));
						}
					}

					//Remove the Workflow from SockerListener
					String port = null;
					Service svc = null;

					Iterator<String> it2 = RTPsToRemove.keySet().iterator();
					for(;it2.hasNext();) {
						key = it2.next();

						svc = RTPsToRemove.get(key);
						// For the example key this yields "5000". A null port from the settings
						// map becomes the text "null".
						port = key.substring(0, key.indexOf("|"));
						Log.debug(getClass(), "Removing WF from SocketListener: " + key);
						// Order matters: no more work is accepted, then in-flight work is awaited,
						// then the group is closed. The wait blocks this synchronized pass, and
						// therefore forceRefreshMap callers, until the workers finish.
						if (svc.hasWorkerGroup()) { 
							svc.getWorkerGroup().finishedAddingWork();
							svc.getWorkerGroup().waitUntilFinished();
							svc.closeWorkerGroup();
						}

						// Detaching never destroys the listener. If a setting change re-adds a
						// service on the same port, it joins the existing listener, which keeps
						// its original settings.
						removeWorkflowFromSocketListener(port, svc);
					}

					//Add the Workflow to SocketListener

					Iterator<String> it3 = RTPsToAdd.keySet().iterator();
					for(;it3.hasNext();) {
						key = it3.next();

						svc = RTPsToAdd.get(key);
						port = key.substring(0, key.indexOf("|"));
						Log.debug(getClass(), "Adding WF to SocketListener: " + key);

						//Add the Workflow to the SocketListener
						try {
							// A "%" port that fails to expand, or any non-integer port, surfaces
							// here as NumberFormatException from Integer.parseInt.
							addWorkflowToSocketListener(port, svc);
						} catch(NumberFormatException nfe) {
							Log.warn(getClass(), "Error Starting SocketListener, Bad Port Value (If using account data, is the value an integer?):" + key);
						} catch(Exception e) {
							Log.warn(getClass(), "Error Adding Socket Listener to Workflow:" + key);
							newRTPList.remove(key);
						}
					}


					//Update the masterList to contain the shedules from the newRTPList
					Log.debug(getClass(), "Updating CURRENT LIST with NEW LIST");
					// The current list takes every key found this pass; keys whose add failed
					// were dropped from it, so those are retried on the next pass.
					currentRTPList.clear();
					currentRTPList.putAll(newRTPList);
					//Destroy the newRTPList
					newRTPList.clear();

				} else {

					// Remove all the current collection of ServerSockets
					Iterator<String> it = currentRTPList.keySet().iterator();
					// Reached when no socket services exist at all. Every attached service is
					// drained and detached before the listeners themselves are destroyed.
					for(;it.hasNext();) {
						String key = it.next();
						Service sch = currentRTPList.get(key);
						String port = key.substring(0, key.indexOf("|"));
						Log.debug(getClass(), "Removing WF from SocketListener: " + key);
						if(sch.hasWorkerGroup())  {
							sch.getWorkerGroup().finishedAddingWork();
							sch.getWorkerGroup().waitUntilFinished();
							sch.closeWorkerGroup();
						}
						removeWorkflowFromSocketListener(port, sch);
					}


					// Listeners are destroyed and then cleared from the map here.
					for(SocketListener listener : serverSocketMap.values()) {
						// Destroys every listener, including those on ports whose services were
						// just detached, so nothing keeps listening once the service list is
						// empty.
						listener.destroy();
					}
					serverSocketMap.clear();
					currentRTPList.clear();
				}
			}
		} catch (Throwable e) {
			Log.error(getClass(), e.getMessage(), e);
		}
		}



		private SocketListener createSocketListener(String port, boolean doSSL,
				byte[] eodTerminator, boolean keepAlive, int timeout, Workflow workflow, Service service) {

			Log.debug(getClass(), "Creating new SocketListener for PORT: " + port);

			// ports containing "%" are expanded from session variables
			if(port.contains("%")) {
				// If there is no workflow or first GetData, the port is returned unchanged and the
				// parseInt below fails for the caller.
				port = getPort(port, workflow, service);				
			}

			// The shared map is passed in along with the parsed port, SSL flag, terminator bytes,
			// keep-alive flag and timeout.
			SocketListener sl = new SocketListener(Integer.parseInt(port), doSSL, eodTerminator, serverSocketMap, keepAlive, timeout);


			return sl;
		}

		private String getPort(String port, Workflow workflow, Service service) {
			if(workflow != null) {
				GetData gd = workflow.getFirstGetData();
				if(gd != null) {
					AdapterBase iadapter = (AdapterBase)gd.getAdapter(workflow.getWfSession());		
					WFSession session = iadapter.getSession();
					// The account is loaded by name only when the session has none or its account
					// lacks an id. A lookup failure is logged and expansion proceeds without it.
					if(session != null && (session.getAccount() == null || session.getAccount().getAccountId() == null)) {
						try {
							session.setAccount(AdminPersister.getInstance().getAccountByName(service.getAccountName()));
						} catch (BridgeGateException e) {
							Log.debug(getClass(), e);
						}
					}
					// Expansion goes through the first GetData's adapter and its session, which is
					// why the account is set just before this call.
					port = iadapter.expandWithSessionVars(gd.getId(),port, "PORT");
				}
			}
			return port;
			
		}

		public void addWorkflowToSocketListener(String port, Service svc) {

			SocketListener sl;

			// A listener is created only for a port with none, so its settings come from the first
			// service attached to that port.
			sl = serverSocketMap.get(port);
			if(sl == null) {
				boolean doSSL = false;
				String eodTerminatorStr = null;
				String encoding = null;
				boolean keepAlive = false;
				int timeout = 0;
				Workflow wf = null;
				try {
					// Settings here are read from the adapter's attribute map. This differs from
					// the refresh pass, which reads them from the predefined "IN" settings.
					WorkflowGroup wfGroup = BridgeGateController.getInstance().getWfGroupByName(svc.getAccountName(), svc.getWFGroup());                                                

					wf = wfGroup.getWorkflowByName(svc.getContainingWorkflow());

					GetData gd = wf.getFirstGetData();
					// COnection Monitoring inits here.
					boolean isConnectionMonitorable = false;
					// A ConnectionStatsEvent is published only when BAM monitoring is on and the
					// service, workflow and GetData are all enabled.
					if(gd.isBAMConnectionMonitorEnabled() && (wf.getService() != null
							&& wf.getService().isEnabled() && wf.isEnabled())
							&& gd.isEnabled())  { isConnectionMonitorable = true; }

					IAdapter ia = gd.getAdapter(gd.getWfSession());
					// Only the exact string "TRUE" turns SSL on. Keep-alive below uses the same
					// test, so "true" or "yes" leave it off.
					if("TRUE".equals(ia.getAdapterAttributeMap().get("SSL"))) {
						doSSL = true;
					}
					eodTerminatorStr = (String)ia.getAdapterAttributeMap().get("EOD_TERMINATOR");
					if(eodTerminatorStr == null) {
						eodTerminatorStr = "";
					}
					String keepAliveSt = (String)ia.getAdapterAttributeMap().get("KEEP_ALIVE");
					String timeoutSt = (String)ia.getAdapterAttributeMap().get("TIMEOUT");

					if("TRUE".equals(keepAliveSt)) {
						keepAlive = true;
					}
					try {
						// A missing TIMEOUT makes parseInt(null) throw NumberFormatException, so
						// it leaves the timeout at 0 just as a non-numeric value does.
						timeout = Integer.parseInt(timeoutSt);
					} catch(NumberFormatException e) {
						//Do nothing, keep the timeout 0
					}
					encoding = (String)ia.getAdapterAttributeMap().get("ENCODING");

					if(isConnectionMonitorable) {
						try {
							// The event uses the given port, or the adapter's PORT attribute when
							// the given port is null or empty. The key from
							// ConnectionStats.createWfKeyFmSvc identifies the workflow.
							BridgeGateLocalEventPublisher.getInstance().publishEvent(
									new ConnectionStatsEvent(ConnectionStatsEvent.ADD_PORT,
											"" + (port != null && !port.isEmpty() ? port : ia.getAdapterAttributeMap().get("PORT")), keepAliveSt, ConnectionStats.createWfKeyFmSvc(svc), null),
											"topic/bridgegate/connectionstats");
						} catch (Exception ex) {Log.debug(getClass(), "Error publishing ConnectionStatsEvent ADD_PORT", ex);}
					}

				} catch(Exception e) {
					// errors leave the default listener settings in place

				}
				// An encoding that is null or empty falls back to the controller's default
				// encoding.
				if(encoding == null || encoding.equals("")) {
					encoding = BridgeGateController.getDefaultEncoding();
				}
				if(eodTerminatorStr != null && eodTerminatorStr.length() > 0) {
					// Turns the tokens into control characters, so "CRLF" becomes carriage return
					// plus line feed. Any "CR" or "LF" inside a longer word is replaced as well.
					eodTerminatorStr = eodTerminatorStr.replaceAll("CR", "\r");
					eodTerminatorStr = eodTerminatorStr.replaceAll("LF", "\n");
				}
				byte[] eodTerminator;
				try {
					// The terminator is matched as bytes, so it is encoded in the same charset as
					// the data. An unsupported charset name falls back to the platform default.
					eodTerminator = eodTerminatorStr.getBytes(encoding);
				} catch (UnsupportedEncodingException ex) {
					eodTerminator = eodTerminatorStr.getBytes();
				}

				sl = createSocketListener(port, doSSL, eodTerminator, keepAlive, timeout, wf, svc);
				// The listener is stored only after construction succeeds. A failed parse leaves
				// the port without an entry, so a later pass can try again.
				serverSocketMap.put(port, sl);
			}


			// Runs for a new or an existing listener alike. Several services can therefore share
			// one port's listener.
			sl.addWorkflowToExecute(svc);

		}

		public void removeWorkflowFromSocketListener(String port, Service svc) {

			SocketListener sl;

			// A port with no listener, for example one already destroyed as dead, is skipped
			// without error.
			sl = serverSocketMap.get(port);
			if(sl != null) {

				sl.removeWorkflowToExecute(svc);
			}


		}




	}



}
