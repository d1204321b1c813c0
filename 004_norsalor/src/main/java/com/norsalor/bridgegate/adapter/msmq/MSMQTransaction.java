/*
 * Wraps a transaction dispatch produced by MSMQTransactionDispenser: commit and abort invoke the
 * COM methods of those names, and close is overridden to do nothing, so closing a transaction
 * leaves its dispatch untouched.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.norsalor.bridgegate.BridgeGateException;

import java.io.Serializable;

import org.jinterop.dcom.impls.automation.IJIDispatch;

public class MSMQTransaction extends MSMQDispatch implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Protected, so outside this package and its subclasses instances come from
     * MSMQTransactionDispenser.beginTransaction.
     */
    protected MSMQTransaction(String id, IJIDispatch dispatch) {
        super(id, dispatch);
    }

    public void commit() throws BridgeGateException {
        callProc("Commit");
    }

    public void abort() throws BridgeGateException {
        callProc("Abort");
    }

    @Override
    public void close() throws BridgeGateException {
    }

}
