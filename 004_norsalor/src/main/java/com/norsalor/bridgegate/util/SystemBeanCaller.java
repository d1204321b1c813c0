/*
 * Runs a caller-supplied action against every System EJB of each active remote server. A subclass
 * supplies execMethod and passes itself to execForAll.
 */
package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.util.log.Log;

import java.rmi.RemoteException;
import java.util.Iterator;

public abstract class SystemBeanCaller {

	/*
	 * Method called for every System EJB of each active remote server
	 */
	public abstract void execMethod(ISystem sys) throws RemoteException;
	
	public static final void execForAll(SystemBeanCaller sysBeanCaller) {
		for (ServerLoadStats stats : SystemManager.activeRemoteServers()) {
			try {
				Iterator<ISystem> theSystems = SystemManager.getSystemEJB(stats).iterator();
				while(theSystems.hasNext()) {
					ISystem theSys = theSystems.next();
					sysBeanCaller.execMethod(theSys);
				}
			} catch (Exception e) {
				Log.debug(SystemBeanCaller.class, "Server down " + stats.getName());
				if (stats != null) {
					SystemManager.setServerStatusActive(false);
				}
			}
		}
	}
	
}
