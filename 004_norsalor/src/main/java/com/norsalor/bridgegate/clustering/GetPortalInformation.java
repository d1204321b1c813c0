/*
 * Builds a PortalInfo for this node when run as a distributed Callable. It fills in the
 * controller's version, server URL as protocol, port and the user name admin. The password comes
 * from the persisted admin user, except on a proxy node, where it is left empty.
 */
package com.norsalor.bridgegate.clustering;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Class that will get called by a distributed task to get the portal information of a member.
 */

class GetPortalInformation implements Callable<PortalInfo>, Serializable
{
	private static final long serialVersionUID = 1L;
  
	@Override
	public PortalInfo call() throws Exception   {	   
	   PortalInfo portalInfo = new PortalInfo();
	   
	   BridgeGateController bc = BridgeGateController.getInstance();
	   portalInfo.setVersion(bc.getVersion());
      portalInfo.setProtocol(bc.serverUrl);
      portalInfo.setPort(bc.getPort());
      portalInfo.setUserName("admin");
      // Proxy nodes skip the admin persister lookup entirely.
      if (BridgeGateController.isBGProxy == false)
      {
         AdminPersister ap = AdminPersister.getInstance();
         User user = ap.getUserWithoutPassword("admin");
         portalInfo.setPassword(user.getPassword());
      }
      else
         portalInfo.setPassword("");
	   return portalInfo;
	}

}
