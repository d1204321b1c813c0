/*
 * Starts the application's background work when the servlet context comes up, and stops it when
 * the context goes down. Startup marks the node as standalone, creates the controller singleton
 * and stores a first-start time in AbstractLicense.t. It then runs a BridgeGateLoadBalancePolicy
 * on its own thread. If that policy reports a failed database check, the listener instead shuts
 * the policy down and ends the JVM.
 */
package com.norsalor.bridgegate.web4.listeners;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.clustering.BridgeGateLoadBalancePolicy;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.security.AbstractLicense;
import com.norsalor.util.log.Log;

import java.util.Date;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {

	private BridgeGateLoadBalancePolicy system = null;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		Log.info(this.getClass(),"****************************************");
		Log.info(this.getClass()," Starting up bridgegate web application ");
		Log.info(this.getClass(),"****************************************");

		SystemManager.clusterType = ClusterType.STANDALONE;

		BridgeGateController.getInstance();
		
		AbstractLicense.t = retrieveInitialStartupTime();

		system = new BridgeGateLoadBalancePolicy();
		if(!system.isStopDueToFailedDBCheck()){
			
			Log.info(this.getClass(),"contextInitialized(). Starting BridgeGate Load-Balance Policy.");
			
			Thread systemThread = new Thread(system,"BridgeGate Load-Balance Policy");
			systemThread.start();
		}else{
			
			Log.info(this.getClass(),"BridgeGate Load-Balance Policy shutdown. Context will be destroyed.");
			
			// Shuts the policy down through contextDestroyed, then sleeps 20 seconds before
			// System.exit(-1) ends the JVM, so other threads get time to run first.
			contextDestroyed(sce);
			try {
				Thread.sleep(20000);
			} catch (Exception ex) {
			}
			System.exit(-1);
		}
	}

	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		Log.info(this.getClass(),"Received context destroy event: "+sce.toString());
		
		system.shutdown();
	}
	
	/**
	 * Returns the time stored under key "int". A missing key reads as -1, so the first run at time
	 * T stores and returns T-1. A stored value that does not parse, or any failure reaching the
	 * preferences node, yields Long.MAX_VALUE.
	 */
	private static long retrieveInitialStartupTime() {
		long i = 0;
		try {
			Preferences prefs = Preferences.of("version/numb3r");
			try {
				i = Long.parseLong(prefs.get("int","-1"));
				if (i == -1) {
					i = new Date().getTime() - 1;
					prefs.put("int", "" + i);
				}
			} catch (Exception ex) {
				i = Long.MAX_VALUE;
			}
		} catch (Throwable t) {
			Log.error(SystemManager.class,"Unable to update windows registry Software\\JavaSoft\\Prefs\\version\\numb3r  The History and Versioning of your templates and schema will not be saved.");
			i = Long.MAX_VALUE;
		}
		return i;
	}

}
