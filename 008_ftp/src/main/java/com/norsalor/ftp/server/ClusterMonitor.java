/*
 * Acts as a cluster client that drains FTPServer.eventQueue and forwards each real-time file event
 * to the BridgeGate workflow for this controller's alias. The loop runs while the server is
 * active. Each poll waits up to the controller's ping rate, so a null event means the wait timed
 * out or was interrupted. When a send fails with a runtime or remote error, the event goes back on
 * the queue for a later pass.
 */
package com.norsalor.ftp.server;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.cluster.events.RealTimeProcessEvent;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

public class ClusterMonitor implements Runnable {
	
	public final BridgeGateController controller = BridgeGateController.getInstance();
	
	@Override
	public void run(){
		boolean tf;
		// This process is marked as a cluster client before any event is sent.
		SystemManager.clusterType = ClusterType.CLIENT;
	    String alias = BridgeGateController.getInstance().getAliasName();
	    while(BridgeGateController.isServerActive()){
				RealTimeProcessEvent event = getNextEvent();
				try {
					if(event != null){
						tf = SystemManager.getBridgeGateWorkFlow(alias).processRealTimeFiles(event);
						Log.info(this.getClass(), "Sent message to server " + alias + " (" + tf + "): "
							+ event);
					}
				} catch (RuntimeException | RemoteException e){
					Log.info(this.getClass(), "Could not send data to the " + alias + " cluster... reconnecting");
					if(!FTPServer.eventQueue.offer(event)){
						Log.warn(this.getClass(), "Could not notify BridgeGate server " + alias + " of event " + event);
			        }					
				}				   
		   }	
		Log.info(this.getClass(), "Stopping");
	}
	
	RealTimeProcessEvent getNextEvent(){
	   RealTimeProcessEvent event = null;
	   try {
		 event = FTPServer.eventQueue.poll(controller.getServerPingRate(),TimeUnit.MILLISECONDS);
	   } catch (InterruptedException e1) {
		   Log.info(this.getClass(), "Could not read data from FTP event queue...");
		   event = null;
	   }	   
	   return event;
	}

}
