/*
 * Wraps an opened MSMQ queue dispatch, such as the one returned by MSMQQueueInfo.open, and exposes
 * its receive, peek, purge and close COM methods. Any call result that is an IJIDispatch is
 * wrapped in a new MSMQMessage carrying this queue's id, and any other result, including null when
 * nothing arrives, yields null. close() invokes the COM Close method, while clean() runs the
 * inherited close instead.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.google.common.base.MoreObjects;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.log.Log;

import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * MSMQ Queue Interface.
 *
 */
public class MSMQQueue extends MSMQDispatch implements AutoCloseable {

    /**
     * Access values are distinct bits (1, 2, 32, 128) and, with the share-mode values, are passed
     * to MSMQQueueInfo.open.
     */
    public static final int MQ_RECEIVE_ACCESS = 1;
    public static final int MQ_SEND_ACCESS = 2;
    public static final int MQ_PEEK_ACCESS = 32;
    public static final int MQ_ADMIN_ACCESS = 128;
    public static final int MQ_CLOSED = 999;
    public static final int MQ_DENY_NONE = 0;
    public static final int MQ_DENY_RECEIVE_SHARE = 1;
    public static final int MQ_NO_TRANSACTION = 0;

    public MSMQQueue(String id, IJIDispatch dispatch) {
        super(id, dispatch);
    }

    @Override
    public void close() throws BridgeGateException {
        Log.debug(getId(), this.getClass(), "Closing " + getDispatch());
        callProc("Close");
    }

    public MSMQMessage receive(MSMQTransaction transaction) throws BridgeGateException {
        // Uses a fixed timeout of 1000.
        return this.receive(transaction, 1000);
    }

    public MSMQMessage receive(MSMQTransaction transaction, int timeout) throws BridgeGateException {
        // Without a transaction, a variant holding MQ_NO_TRANSACTION (0) is passed where the
        // transaction dispatch would go.
        Object txn = (transaction == null) ? new JIVariant(MQ_NO_TRANSACTION) : transaction.getDispatch();
        // In MSMQ's Receive order the arguments are transaction, want-destination-queue (false),
        // want-body (true) and receive timeout.
        IJIComObject obj = call("Receive", new Object[]{txn, Boolean.FALSE, Boolean.TRUE, timeout});
        if (obj instanceof IJIDispatch) {
            return new MSMQMessage(getId(), (IJIDispatch)obj);
        }
        return null;
    }

    private MSMQMessage metaPeek (String peekFunc, int timeout) throws BridgeGateException {
        IJIComObject obj;
        // A timeout of 0 leaves out the timeout argument altogether. The two false flags are the
        // want-destination-queue and want-body arguments of the MSMQ Peek methods.
        if (timeout== 0) {
            obj = call(peekFunc,
                    new Object[] { Boolean.valueOf(false), Boolean.valueOf(false) });
        } else {
            obj = call(peekFunc,
                    new Object[] { Boolean.valueOf(false), Boolean.valueOf(false), timeout });
        }

        if (obj instanceof IJIDispatch) {
            return new MSMQMessage(getId(), (IJIDispatch)obj);
        }
        return null;
    }

    public MSMQMessage peekCurrent(int timeout) throws BridgeGateException {
        return metaPeek("PeekCurrent", timeout);
    }

    public MSMQMessage peek(int timeout) throws BridgeGateException {
        return metaPeek("Peek", timeout);
    }

    public void purge() throws BridgeGateException {
        callProc("Purge");
    }

    public void clean() {
        // Calls MSMQDispatch.close, not this class's close override, so the COM Close method is
        // not invoked here.
        super.close();
    }

    public boolean isOpen2() {
        return getBoolean("IsOpen2");
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", getId()).toString();
    }
}
