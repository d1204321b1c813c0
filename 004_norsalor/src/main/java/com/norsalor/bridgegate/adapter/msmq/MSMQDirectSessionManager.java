/*
 * Builds the COM server object directly from a class ID and an existing J-Interop session, for use
 * by the MSMQSessionManager base class.
 */
package com.norsalor.bridgegate.adapter.msmq;

import java.net.UnknownHostException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JISession;

public class MSMQDirectSessionManager extends MSMQSessionManager {

    private static final long serialVersionUID = -7366272260098807739L;

    public MSMQDirectSessionManager(MSMQEngineInfo engineInfo) {
        super(engineInfo);
    }

    @Override
    JIComServer createServer(JISession session, JIClsid cid) throws UnknownHostException, JIException {
        try {
            return new JIComServer(cid, session);
        } catch (Exception e) {
            // The session is destroyed so that a failed construction does not leave it open, and
            // the original exception is then rethrown unchanged.
            JISession.destroySession(session);
            throw e;
        }

    }

}
