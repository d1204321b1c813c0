/*
 * Supplies the remote form of COM server creation, building each server against the host named in
 * the engine info, using the session the base class created.
 */
package com.norsalor.bridgegate.adapter.msmq;

import java.net.UnknownHostException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JISession;

public class MSMQNetworkSessionManager extends MSMQSessionManager {

    private static final long serialVersionUID = 3847323086973800848L;

    public MSMQNetworkSessionManager(MSMQEngineInfo info) {
        super(info);
    }

    @Override
    JIComServer createServer(JISession session, JIClsid cid) throws UnknownHostException, JIException {
        try {
            return new JIComServer(cid, getInfo().getHost(), session);
        } catch (Exception e) {
            // Destroys the session when server construction fails so it does not outlive the
            // failed attempt; precise rethrow lets the broad catch rethrow only the declared
            // checked exceptions.
            JISession.destroySession(session);
            throw e;
        }
    }
}
