/*
 * Wraps a J-Interop IDispatch handle to an MSMQ COM object and tags every log line with an id.
 * callProc and call invoke COM methods, getProperty and getBoolean read properties, and the put
 * overloads write them. Each of these reaches the handle through getDispatchLocal, so a null
 * handle gives a BridgeGateException instead of a NullPointerException. Each one also turns a
 * JIException into a BridgeGateException. getAsBytes and getAsString convert a returned variant by
 * its variant type, and close destroys the DCOM session behind the handle.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.util.logging.Level;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIUnsignedByte;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.JIAutomationException;
import org.jinterop.dcom.impls.automation.JIExcepInfo;

abstract class MSMQDispatch {

    /**
     * This field is not final, so setDispatch can replace the handle. It may be null, and
     * getDispatchLocal reports that case as an invalid connection.
     */
    private IJIDispatch dispatch;
    private final String id;

    static {
        // Runs once at class load. It turns on J-Interop's built-in log handler and sets its
        // logger level from the jiLoggingLevel system property, upper-cased and passed to
        // Level.parse. If the property is missing or rejected, the level is WARNING; for example,
        // fine gives FINE and loud gives WARNING.
        try {
            JISystem.setInBuiltLogHandler(true);
            Level jiLevel = (Level) Option.of(System.getProperty("jiLoggingLevel"))
                .flatMap((Function) input -> {
                    try {
                        return Option.of(Level.parse(((String) input).toUpperCase()));
                    } catch (Exception e) {
                        return None.of();
                    }
                })
                .getOrElse(Level.WARNING);
            JISystem.getLogger().setLevel(jiLevel);
        } catch (IOException e) {
            Log.warn(MSMQDispatch.class, "Could not configure J-Interop logging", e);
        }
    }

    protected String getId() {
        return id;
    }

    public MSMQDispatch(String id, IJIDispatch dispatch) {
        this.id = id;
        this.dispatch = dispatch;
    }

    /**
     * Destroys the DCOM session associated with the dispatch, not only this object. A failure is
     * logged at debug level and rethrown.
     */
    public void close() throws BridgeGateException {
        try {
            JISession.destroySession(dispatch.getAssociatedSession());
        } catch (JIException e) {
            Log.debug(id, getClass(), "Could not destroy associated session", e);
            throw new BridgeGateException("Could not destroy associated session: " + e.getMessage(), e);
        }
    }

    /**
     * Logs the short message at info level and the full stack trace at debug level.
     */
    private void logExceptionMessage(Throwable t) {
        Log.info(id, getClass(), t.getMessage());
        Log.debug(id, getClass(), t.getMessage(), t);
    }

    /**
     * Uses the cause's message when there is one, so a wrapped error shows its underlying text.
     */
    private String getMessage(JIException jie) {
        if (jie.getCause() != null) {
            return jie.getCause().getMessage();
        } else {
            return jie.getMessage();
        }
    }

    /**
     * For automation exceptions, this also logs the COM error code, description, source and help
     * path.
     */
    private void logException(JIException jie) {
        if (jie instanceof JIAutomationException) {
            Log.info(id, getClass(), show(((JIAutomationException) jie).getExcepInfo()));
        }
        logExceptionMessage(jie);
    }

    private String show(JIExcepInfo excepInfo) {
        return MoreObjects.toStringHelper("JIExcepInfo")
            .add("Error code", excepInfo.getErrorCode())
            .add("Description", excepInfo.getExcepDesc())
            .add("Source", excepInfo.getExcepSource())
            .add("Help Path", excepInfo.getHelpFilePath())
            .toString();
    }

    /**
     * Calls a COM method by name with no arguments and ignores any result.
     */
    public void callProc(String procedureName) throws BridgeGateException {
        try {
            getDispatchLocal().callMethod(procedureName);
        } catch (JIException jie) {
            logException(jie);
            throw new BridgeGateException(getMessage(jie), jie);
        }
    }

    /**
     * Calls a no-argument COM method that is expected to return an object reference. The result is
     * narrowed so that callers can wrap it in another dispatch.
     */
    public IJIComObject call(String functionName) throws BridgeGateException {
        try {
            JIVariant valPtr = getDispatchLocal().callMethodA(functionName);
            return JIObjectFactory.narrowObject(valPtr.getObjectAsComObject());
        } catch (JIException jie) {
            logException(jie);
            throw new BridgeGateException(getMessage(jie), jie);
        }
    }

    /**
     * Passes args positionally and discards any results.
     */
    public void callProc(String procedureName, Object[] args) throws BridgeGateException {
        try {
            getDispatchLocal().callMethodA(procedureName, args);
        } catch (JIException jie) {
            logException(jie);
            throw new BridgeGateException(getMessage(jie), jie);
        }
    }

    /**
     * callMethodA returns an array here, and only its first element is narrowed to a COM object.
     */
    public IJIComObject call(String functionName, Object... args) throws BridgeGateException {
        try {
            JIVariant[] results = getDispatchLocal().callMethodA(functionName, args);
            return JIObjectFactory.narrowObject(results[0].getObjectAsComObject());
        } catch (JIException jie) {
            logException(jie);
            throw new BridgeGateException(getMessage(jie), jie);
        }
    }

    /**
     * Replaces the handle without destroying the old handle's session. Passing null makes later
     * calls fail with "The MSMQ connection is invalid".
     */
    public void setDispatch(IJIDispatch dispatch) {
        this.dispatch = dispatch;
    }

    /**
     * Properties listed in ByteValues come back as byte[] from getAsBytes, and all others as a
     * String from getAsString. The match is exact and case-sensitive, so "Body" would come back as
     * a String.
     */
    public Object getProperty(String propertyName) throws BridgeGateException {
        try {
            if (ByteValues.contains(propertyName)) {
                return getAsBytes(getDispatchLocal().get(propertyName));
            } else {
                return getAsString(getDispatchLocal().get(propertyName));
            }
        } catch (JIException e) {
            Log.debug(id, getClass(), "Could not retrieve property " + propertyName, e);
            throw new BridgeGateException(e.getMessage(), e);
        }
    }

    /**
     * A missing or null variant reads as false. Any type other than VT_BOOL is logged at debug
     * level with its type and value and then rejected, so a numeric 0 or 1 is not accepted.
     */
    public boolean getBoolean(String propertyName) throws BridgeGateException {
        try {
            JIVariant boolVal = getDispatchLocal().get(propertyName);
            if (boolVal == null || boolVal.isNull()) {
                return false;
            } else if (boolVal.getType() != JIVariant.VT_BOOL) {
                String data = MoreObjects.toStringHelper(boolVal.getClass())
                    .add("type", boolVal.getType())
                    .add("object", boolVal.getObject())
                    .toString();
                Log.debug(id, getClass(), "Property [" + propertyName + "] is not a boolean value.  Retrieved " + data);
                throw new BridgeGateException("Property " + propertyName + " is not a boolean value");
            } else {
                return boolVal.getObjectAsBoolean();
            }
        } catch (JIException e) {
            Log.debug(id, getClass(), "Could not retrieve property " + propertyName, e);
            throw new BridgeGateException(e.getMessage(), e);
        }
    }

    /**
     * Passes the array to IDispatch put unchanged.
     */
    public void put(String propertyName, Object[] value) throws BridgeGateException {
        try {
            getDispatchLocal().put(propertyName, value);
        } catch (JIException e) {
            Log.debug(id, getClass(), "Could not set property " + propertyName, e);
            throw new BridgeGateException(e.getMessage(), e);
        }
    }

    public void put(String propertyName, JIVariant val) throws BridgeGateException {
        try {
            getDispatchLocal().put(propertyName, val);
        } catch (JIException e) {
            Log.debug(id, getClass(), "Could not set property " + propertyName, e);
            throw new BridgeGateException(e.getMessage(), e);
        }
    }

    /**
     * Wraps the text in a JIString variant and delegates, so error handling happens in the
     * JIVariant overload.
     */
    public void put(String propertyName, String value) throws BridgeGateException {
        put(propertyName, new JIVariant(new JIString(value)));
    }

    /**
     * Scalar values are first rendered as text and then encoded with the platform default charset.
     * Decimals go through float, the listed integer types through int, errors through toString,
     * dates as yyyy-MM-dd HH:mm:ss and booleans as TRUE or FALSE. An unsigned-byte array is copied
     * byte for byte so binary content is kept, and any other type goes through getObjectAsString2.
     */
    public byte[] getAsBytes(JIVariant variant) throws BridgeGateException {
        try {
            byte[] value;
            switch (variant.getType()) {
            case JIVariant.VT_DECIMAL:
                value = String.valueOf(variant.getObjectAsFloat()).getBytes();
                break;
            case JIVariant.VT_I2:
            case 3:
            case JIVariant.VT_I1:
            case 20:
            case JIVariant.VT_INT:
                value = String.valueOf(variant.getObjectAsInt()).getBytes();
                break;
            case JIVariant.VT_ERROR:
                value = String.valueOf(variant.getObject().toString()).getBytes();
                break;
            case JIVariant.VT_DATE:
                value = DateUtil.formatDate(variant.getObjectAsDate(), "yyyy-MM-dd HH:mm:ss").getBytes();
                break;
            case JIVariant.VT_BOOL:
                value = Boolean.toString(variant.getObjectAsBoolean()).toUpperCase().getBytes();
                break;
            case JIVariant.VT_ARRAY | JIVariant.VT_UI1:
                JIArray jia = variant.getObjectAsArray();
                JIUnsignedByte[] vary = (JIUnsignedByte[]) jia.getArrayInstance();
                int idx = 0;
                byte[] bytes = new byte[vary.length];
                for (JIUnsignedByte ubyte : vary) {
                    Number numberVal = ubyte.getValue();
                    int intVal = numberVal.intValue();
                    // The narrowing cast keeps the low 8 bits, so an unsigned value of 200 is
                    // stored as the signed byte -56 with the same bit pattern.
                    byte b = (byte) intVal;
                    bytes[idx] = b;
                    idx++;
                }
                value = bytes;
                break;
            default:
                value = variant.getObjectAsString2().getBytes();
                break;
            }
            return value;
        } catch (JIException e) {
            Log.debug(id, getClass(), "Error getting value of variant", e);
            throw new BridgeGateException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Follows getAsBytes case for case but returns the text itself. For a byte array, each
     * unsigned byte becomes one char with the same code from 0 to 255, so 0x41 0x42 gives "AB",
     * with no charset decoding.
     */
    public String getAsString(JIVariant variant) throws BridgeGateException {
        try {
            String value;
            switch (variant.getType()) {
            case JIVariant.VT_DECIMAL:
                value = String.valueOf(variant.getObjectAsFloat());
                break;
            case JIVariant.VT_I2:
            case 3:
            case JIVariant.VT_I1:
            case 20:
            case JIVariant.VT_INT:
                value = String.valueOf(variant.getObjectAsInt());
                break;
            case JIVariant.VT_ERROR:
                value = String.valueOf(variant.getObject().toString());
                break;
            case JIVariant.VT_DATE:
                value = DateUtil.formatDate(variant.getObjectAsDate(), "yyyy-MM-dd HH:mm:ss");
                break;
            case JIVariant.VT_BOOL:
                value = Boolean.toString(variant.getObjectAsBoolean()).toUpperCase();
                break;
            case JIVariant.VT_ARRAY | JIVariant.VT_UI1:
                JIArray jia = variant.getObjectAsArray();
                JIUnsignedByte[] vary = (JIUnsignedByte[]) jia.getArrayInstance();
                StringBuilder sb = new StringBuilder();
                for (JIUnsignedByte ubyte : vary) {
                    sb.append((char) ubyte.getValue().intValue());
                }
                value = sb.toString();
                break;
            default:
                value = variant.getObjectAsString2();
                break;
            }
            return value;
        } catch (JIException e) {
            Log.debug(id, getClass(), "Error getting value of variant", e);
            throw new BridgeGateException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Always throws an unchecked exception.
     */
    public void notImplemented() {
        throw new RuntimeException("This method has not been implemented yet");
    }

    public IJIDispatch getDispatch() {
        return dispatch;

    }

    /**
     * Every COM call and property path goes through this method, so a missing handle becomes a
     * checked BridgeGateException in one place.
     */
    private IJIDispatch getDispatchLocal() throws BridgeGateException {
        if (dispatch == null) {
            throw new BridgeGateException("The MSMQ connection is invalid");
        }
        return dispatch;
    }

    // Properties whose values are returned as raw bytes by getProperty
    private static final ImmutableList<String> ByteValues = ImmutableList.of("body", "CORRELATIONID");

}
