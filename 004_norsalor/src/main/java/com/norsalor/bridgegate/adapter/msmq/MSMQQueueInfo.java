/*
 * Creates a new "MSMQ.MSMQQueueInfo" COM object through the session manager, lets callers name the
 * target queue by format name or path name (each logged at debug), and opens it. The opened queue
 * dispatch is wrapped as an MSMQQueue under a caller-supplied id.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.google.common.base.MoreObjects;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.log.Log;

import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * Represents an MSMQ queue information structure.
 *
 */
public class MSMQQueueInfo extends MSMQDispatch {

	public MSMQQueueInfo(String id, MSMQSessionManager sessionMgr) throws BridgeGateException {
		super(id, sessionMgr.getIDispatch("MSMQ.MSMQQueueInfo"));
	}
	
	public void setFormatName(String formatName) throws BridgeGateException {
		Log.debug(getId(), this.getClass(), "Setting FormatName=" + formatName);
		put("FormatName", formatName);
	}
	
	public void setPathName(String pathName) throws BridgeGateException {
		Log.debug(getId(), this.getClass(), "Setting PathName=" + pathName);
		put("PathName", pathName);
	}
	
	public MSMQQueue open(String id, int access, int shareMode) throws BridgeGateException {
        // access and shareMode take the MSMQQueue constants; a call result that is not an
        // IJIDispatch throws ClassCastException.
        return new MSMQQueue(id, (IJIDispatch)call("Open", new Object[] {access, shareMode}));
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).toString();
	}

}
