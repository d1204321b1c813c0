/*
 * Controller contract: refresh it, or fetch workflow-group schedules as a HashMap; both may throw
 * RemoteException.
 */
package com.norsalor.bridgegate;

import java.rmi.RemoteException;
import java.util.HashMap;

public interface BridgeGateControllerInterface
{
	void refreshBridgeGateController() throws RemoteException;

	HashMap getWfGroupSchedules() throws RemoteException;
}
