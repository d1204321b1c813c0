/*
 * Wraps a session manager, queue info, an optional transaction dispenser and one reused message
 * object so callers can send, receive, peek and purge on a single MSMQ queue. The constructor
 * tries each session manager from MSMQFactory in turn and keeps the first one for which the
 * dispenser and queue info could be built. The queue itself is opened only on first use, through
 * getQueue. When send, receive, peek, purge, transaction, commit or rollback calls fail, the
 * engine moves to MQ_ERROR and records the error, and the data operations refuse to run unless the
 * state is MQ_OK. clean and close release the native objects and move an engine that is still OK
 * to MQ_CLOSED.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.util.ConcurrentUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.JIVariant;

/**
 * Encapsulates all the MSMQ objects needed for sending and receiving messages. The queue is opened lazily.
 * Calling clean() closes the MSMQ objects.
 *
 */
public class MSMQEngine implements Serializable, AutoCloseable {
    private static final long serialVersionUID = 2L;

    static {
        // Runs once per class load and limits j-interop logging to SEVERE messages.
        JISystem.getLogger().setLevel(Level.SEVERE);
    }
    /**
     * Prefixes every debug line with this engine's id so that output from several engines can be
     * told apart. The isDebug check skips the formatting when debug logging is off.
     */
    private void DEBUG(final String message) {
        if(Log.isDebug(getClass())) {
            Log.debug(getClass(), String.format("[%s] %s", id, message));
        }
    }

    /**
     * Fixed at construction from the direction and used for each lazy open in getQueue. purge
     * ignores it and opens its own queue in receive mode.
     */
    private final int access;
    private MSMQSessionManager sessionMgr;
    private MSMQQueueManager queueMgr;
    private final String id;

    /**
     * These fields are transient, so they are not written when the engine is serialized.
     */
    private transient MSMQQueueInfo queueInfo;
    private transient MSMQTransactionDispenser dispenser = null;
    private boolean isTransactional = false;

    /**
     * Holds one of MQ_ERROR, MQ_OK or MQ_CLOSED and starts as OK.
     */
    private int queueState = MQ_OK;
    private Option<BridgeGateException> error = None.of();

    public static final int MQ_ERROR = 0;
    public static final int MQ_OK = 1;
    public static final int MQ_CLOSED = 2;
    private volatile MSMQQueue queue = null;
    /**
     * This one message object is reused for every send. It is created lazily with double-checked
     * locking on sendMessageSync, and the volatile modifier is what makes that pattern publish the
     * object correctly.
     */
    private volatile MSMQMessage sendMessage = null;
    private final Object sendMessageSync = new Object();

    public MSMQEngine(final MSMQEngineInfo info) throws BridgeGateException {
        NTLMLoader.load();
        id = GeneralUtil.generateID();

        isTransactional = info.isTxn();
        // access mode: 1 = receive, 2 = send
        access = info.getDirection()==MSMQEngineInfo.Direction.READ ? 1 : 2;

        // Keeps the failure from the most recently tried session manager, so the exception
        // rethrown after the loop comes from the last attempt.
        BridgeGateException lastErr = null;
        for(final MSMQSessionManager session : MSMQFactory.getSessionManagers(info)) {
            DEBUG("Creating engine for " + info.toString() + " using " + session.getClass().getName());
            try {
                // sessionMgr is assigned before the dispenser and queue info are built because
                // both constructors take it. It is reset to null on failure so the check after the
                // loop can tell that no candidate worked.
                sessionMgr = session;
                setTransactional(info.isTxn());
                if (isTransactional()) {
                    dispenser = new MSMQTransactionDispenser(id, sessionMgr);
                }
                queueInfo = new MSMQQueueInfo(id, sessionMgr);
            } catch(final BridgeGateException bge) {
                DEBUG("Generating engine failed.");
                lastErr = bge;
                sessionMgr = null;
                continue;
            }
            break;
        }
        // No candidate succeeded, so the engine is marked as failed and the last failure is
        // rethrown.
        if(sessionMgr == null) {
            queueState = MQ_ERROR;
            setError(lastErr);
            throw lastErr;
        }
        queueState = MQ_OK;
        // The queue manager's formatted name is handed to queueInfo so that the later lazy open
        // targets this host and queue.
        queueMgr = new MSMQQueueManager(info.getHost(), info.getQueueName(), info.isPublic());
        queueInfo.setFormatName(queueMgr.getFormattedName());
    }

    /**
     * Opens the queue in the engine's access mode on the first call and returns the cached object
     * after that. clean sets the field back to null, because closeObject returns null.
     */
    private MSMQQueue getQueue() {
        if(queue==null) {
            queue = openQueue(access);
        }
        return queue;
    }

    public boolean isTransactional() {
        return isTransactional;
    }

    private void setTransactional(final boolean isTransactional) {
        this.isTransactional = isTransactional;
    }

    /**
     * Each call asks queueInfo for a new open queue, and the caller owns the result.
     */
    private MSMQQueue openQueue(final int mode) throws BridgeGateException {
        DEBUG("Opening queue ");
        // share mode 0: deny none
        return queueInfo.open(id, mode, 0);
    }

    /**
     * Returns a new transaction, or null if the engine is not transactional
     * @return the started transaction or null
     * @throws com.norsalor.bridgegate.BridgeGateException
     */
    public MSMQTransaction createTransaction() throws BridgeGateException {
        // Returns null for a non-transactional engine. A failure to begin a transaction puts the
        // engine into the error state, but it stores the error directly without the logging that
        // setError does.
        MSMQTransaction currentTransaction = null;
        try {
            if (isTransactional) {
                currentTransaction = dispenser.beginTransaction();
            }
        } catch(final BridgeGateException bge) {
            queueState = MQ_ERROR;
            error = Some.of(bge);
            throw bge;
        }
        return currentTransaction;
    }

    public void sendMessage(final String label, final String body, final String encoding, final Map<String, String> parameterMap, final MSMQTransaction transaction) throws BridgeGateException, UnsupportedEncodingException {
        // Throws IllegalStateException unless the engine is OK, so an engine that has failed or
        // been cleaned cannot send.
        Preconditions.checkState(getQueueState()==MQ_OK);
        DEBUG("Sending message " + label);
        MSMQQueue queue;
        try {
            queue = getQueue();
            // The interrupt check comes after the queue is opened and before the message is built.
            // isInterrupted does not clear the flag.
            if (Thread.currentThread().isInterrupted()) {
                throw new BridgeGateException("Thread interrupted while waiting to send message");
            }
            DEBUG("Generating message object " + label);
            // The shared message object gets this call's properties, body and label. After a
            // successful send it is reset using the same property keys, so the next send does not
            // inherit them.
            MSMQMessage message = getMessageObject();
            message.setProperties(parameterMap);
            message.setBody(body, encoding);
            message.put("label", new JIVariant(label));
            DEBUG("Sending message " + label);
            message.send(queue, transaction);
            DEBUG("Message " + label + " sent");
            message.reset(parameterMap.keySet());
        } catch(final BridgeGateException bge) {
            queueState = MQ_ERROR;
            setError(bge);
            throw bge;
        }
    }

    private MSMQMessage getMessageObject() {
        if(sendMessage == null) {
            synchronized (sendMessageSync) {
                if (sendMessage == null) {
                    sendMessage = new MSMQMessage(id, sessionMgr);
                }
            }
        }
        return sendMessage;
    }

    public Map<String,Object> getMessage() throws BridgeGateException {
        return getMessage(null);
    }

    /**
     * A null transaction is passed straight to receive; the overload with no argument uses this.
     */
    public Map<String,Object> getMessage(final MSMQTransaction transaction) throws BridgeGateException {
        Preconditions.checkState(getQueueState() == MQ_OK);
        // Starts as an empty map, which is what the caller gets when receive returns no message.
        Map<String,Object> data = new HashMap<>();
        DEBUG("getMessage()");
        try {
            final MSMQQueue queue = getQueue();
            DEBUG("Retrieved receive queue " + queue.toString());
            final MSMQMessage message = queue.receive(transaction);
            if(message != null) {
                data = message.getProperties();
            }
            DEBUG("Received message " + Option.of(data.get("LABEL")).getOrElse("with no label"));
        } catch(final BridgeGateException bge) {
            queueState = MQ_ERROR;
            setError(bge);
            throw bge;
        }
        return data;
    }

    /**
     * Holds the engine so that testConnectionAsync can run on the thread chosen by
     * ConcurrentUtil.blocking.
     */
    private static class TestConnectionCallable implements Callable<Boolean> {
        final MSMQEngine current;
        public TestConnectionCallable(final MSMQEngine engine) {
            current = engine;
        }
        @Override
        public Boolean call() throws Exception {
            return current.testConnectionAsync();
        }
    }

    public boolean testConnection() throws BridgeGateException {

        // Waits at most the controller's configured MSMQ test timeout, in seconds. Interruption, a
        // failure inside the check and a timeout all produce false.
        final ListenableFuture<Boolean> future = ConcurrentUtil.blocking(new TestConnectionCallable(this));
        try {
            return future.get(BridgeGateController.getInstance().getMsmqTestConnectionTimeout(), TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.debug(getClass(), "~Timeout while testing connection. returning false " + queueMgr.getFormattedName());
            return false;
        }
    }

    /**
     * Opens the queue if it is not open yet and asks whether it is open. Any exception, including
     * a failed open, yields false and leaves queueState and error unchanged.
     */
    public boolean testConnectionAsync() throws BridgeGateException {
        boolean open;
        try {
            final MSMQQueue queue = getQueue();
            DEBUG("Testing connection " + queue.toString());
            open = queue.isOpen2();
        } catch(final Exception e) {
            open = false;
        }
        return open;
    }

    /**
     * Returns true only when peek returns a message and that message has a body. A null result
     * gives false.
     */
    public boolean peekMessage(final int timeout) throws BridgeGateException {
        Preconditions.checkState(getQueueState() == MQ_OK);
        try {
            final MSMQQueue queue = getQueue();
            final MSMQMessage message = queue.peek(timeout);
            boolean retVal = (message!=null && message.hasBody());
            return retVal;
        } catch(final BridgeGateException bge) {
            queueState = MQ_ERROR;
            setError(bge);
            throw bge;
        }
    }

    public void purge() throws BridgeGateException {
        Preconditions.checkState(getQueueState()==MQ_OK);
        try {
            // Opens a separate receive-access queue whatever the engine's direction, and closes it
            // through try-with-resources. The cached queue from getQueue is not touched.
            try (MSMQQueue queue = openQueue(MSMQQueue.MQ_RECEIVE_ACCESS)) {
                queue.purge();
            }
        } catch(final BridgeGateException bge) {
            queueState = MQ_ERROR;
            setError(bge);
            throw bge;
        }
    }

    /**
     * The warning carries only the message, and the stack trace is written at debug level.
     */
    private <E extends Throwable> void logError(final String msg, final E exception) {
        Log.warn(id, this.getClass(), msg);
        Log.debug(id, this.getClass(), msg, exception);
    }
    /**
     * Always returns null, so callers can write field = closeObject(field) to clear the field. A
     * close failure is logged only when logErrors is set. It becomes the recorded error only if
     * the engine was still OK, so a later failure never overwrites an earlier one.
     */
    private <A extends MSMQDispatch> A closeObject(final A obj, final boolean logErrors) {
        try {
            if(obj != null) {
                obj.close();
            }
        } catch (final BridgeGateException e) {
            if(logErrors) {
                logError("Could not close " + obj.getClass().getSimpleName() + " [" + queueMgr.getFormattedName() + "]", e);
            }
            if (queueState == MQ_OK) {
                queueState = MQ_ERROR;
                error = Some.of(e);
            }
        }
        return null;
    }

    /**
     * On an engine that is not closed, this closes the queue, dispenser, queue info and message in
     * that order. logErrors is fixed before closing, so an engine already in MQ_ERROR closes
     * quietly. The engine reaches MQ_CLOSED only if it was OK and every close succeeded; otherwise
     * it stays MQ_ERROR and clean can run on it again.
     */
    public void clean() throws BridgeGateException {
        if(queueState == MQ_CLOSED) {
            Log.warn(getClass(), "Calling queue on an already closed queue " + queueMgr.getFormattedName());
        } else {
            final boolean logErrors = queueState==MQ_OK;
            queue = closeObject(queue, logErrors);
            dispenser = closeObject(dispenser, logErrors);
            queueInfo = closeObject(queueInfo, logErrors);
            sendMessage = closeObject(sendMessage, logErrors);
            if (queueState == MQ_OK) {
                queueState = MQ_CLOSED;
            }
        }
    }

    /**
     * A null transaction, which is what createTransaction returns on a non-transactional engine,
     * makes this a no-op.
     */
    public void commit(final MSMQTransaction transaction) throws BridgeGateException {
        try {
            if (transaction != null) {
                transaction.commit();
            }
        } catch(final BridgeGateException bge) {
            queueState = MQ_ERROR;
            setError(bge);
            throw bge;
        }
    }

    /**
     * Aborts the transaction; a null transaction does nothing.
     */
    public void rollback(final MSMQTransaction transaction) throws BridgeGateException {
        try {
            if (transaction != null) {
                transaction.abort();
            }
        } catch(final BridgeGateException bge) {
            queueState = MQ_ERROR;
            setError(bge);
            throw bge;
        }
    }

    public String getHost() {
        return queueMgr.getHost();
    }

    public String getQueueName() {
        return queueMgr.getQueueName();
    }

    public int getQueueState() {
        return queueState;
    }

    /**
     * Accepts any int without checking it against the three state constants.
     */
    public void setQueueState(int queueState) {
        this.queueState = queueState;
    }

    public Option<BridgeGateException> getError() {
        return error;
    }

    /**
     * Logs the cause's message when there is a cause and the exception's own message otherwise.
     * error must not be null, because getCause is called on it.
     */
    public void setError(final BridgeGateException error) {
        final String message = error.getCause()==null ? error.getMessage() : error.getCause().getMessage();
        logError("Received error: " + message, error);
        this.error = Some.of(error);
    }

    @Override
    public void close() throws Exception {
        clean();
    }
}
