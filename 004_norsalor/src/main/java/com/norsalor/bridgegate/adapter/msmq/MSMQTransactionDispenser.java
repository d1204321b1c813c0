/*
 * Obtains an "MSMQ.MSMQTransactionDispenser" COM object through the session manager and starts
 * transactions on it, wrapping each BeginTransaction result as an MSMQTransaction that shares the
 * dispenser's id.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.norsalor.bridgegate.BridgeGateException;

import org.jinterop.dcom.impls.automation.IJIDispatch;

public class MSMQTransactionDispenser extends MSMQDispatch {

	public static final int MQ_NO_TRANSACTION = 0;
	public static final int MQ_MTS_TRANSACTION = 1;
	public static final int MQ_XA_TRANSACTION = 2;
	public static final int MQ_SINGLE_MESSAGE = 3;

	public MSMQTransactionDispenser(String id, MSMQSessionManager sessionMgr) throws BridgeGateException {
		super(id, sessionMgr.getIDispatch("MSMQ.MSMQTransactionDispenser"));
	}

	public MSMQTransaction beginTransaction() throws BridgeGateException {
		// The call result is cast to IJIDispatch, so any other result type throws
		// ClassCastException.
		return new MSMQTransaction(getId(), (IJIDispatch)call("BeginTransaction"));
	}
}
