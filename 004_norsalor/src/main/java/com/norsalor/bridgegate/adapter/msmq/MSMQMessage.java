/*
 * Wraps a COM automation dispatch for an MSMQ message, created either around a dispatch handed
 * back by a queue or as a new "MSMQ.MSMQMessage" instance obtained from the session manager.
 * Writes go through the inherited put or straight to the dispatch: text bodies are encoded to
 * bytes and wrapped as a boxed-byte array variant, and selected string parameters are converted to
 * integer, byte-array or string variants. Reads collect a fixed set of COM properties into an
 * immutable map. Sending hands the queue dispatch, plus an optional transaction dispatch, to the
 * COM Send method.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJITypeInfo;

/**
 * Represents an MSMQ message.
 */
public class MSMQMessage extends MSMQDispatch {

	Map<String,Object> startupProperties;

	MSMQMessage(String id, IJIDispatch dispatch) {
		super(id, dispatch);
	}

	public MSMQMessage(String id, MSMQSessionManager sessionMgr) throws BridgeGateException {
		super(id, sessionMgr.getIDispatch("MSMQ.MSMQMessage"));
	}

	public void setBody(String body, String encoding) throws UnsupportedEncodingException, BridgeGateException {
		// The named charset does the encoding, so an unknown name throws
		// UnsupportedEncodingException before anything is written; for example "ab" in UTF-8 gives
		// two bytes.
		byte[] bb = body.getBytes(encoding);
		// JIArray takes an object array, so the primitive bytes are boxed into Byte[] first.
		Byte[] o = ArrayUtils.toObject(bb);
		JIArray jia = new JIArray(o);
		put("body", new JIVariant(jia));
	}

	public void reset(Collection<String> properties) {
		for (String property : properties) {
			try {
				// Each property is set to an empty variant; a failure is only logged at info
				// level, and the loop goes on with the next property.
				getDispatch().put(property, JIVariant.EMPTY());
			} catch (JIException e) {
				Log.info(getId(), this.getClass(), "Could not reset property " + property + "\n" + e.getLocalizedMessage());
			}
		}
	}

	public void send(MSMQQueue queue) throws BridgeGateException {
		this.send(queue, null);
	}

	public void send(MSMQQueue queue, MSMQTransaction transaction) throws BridgeGateException {
		try {
			// Raises the COM reference count of the queue's dispatch before it is passed as a Send
			// argument.
			queue.getDispatch().addRef();
			if (transaction != null) {
				// With a transaction, Send gets two arguments, the queue and then the transaction;
				// without one it gets only the queue.
				callProc("Send", new Object[]{queue.getDispatch(), transaction.getDispatch()});
			} else {
				callProc("Send", new Object[]{queue.getDispatch()});
			}
		} catch (JIException e) {
			throw new BridgeGateException(e.getMessage(), e);
		}
	}

	/**
	 * Keys in the parameter map whose values are converted to Integer before being written.
	 */
	private static final List<String> integerValues = ImmutableList.of("ACK", "APPSPECIFIC", "AUTHLEVEL",
			"DELIVERY", "JOURNAL", "MAXTIMETOREACHQUEUE", "MAXTIMETORECEIVE", "MSGCLASS", "PRIVLEVEL",
			"SIGNATURE", "TRACE", "PRIORITY", "HASHALGORITHM");

	public void setProperties(Map<String, String> parameterMap) throws BridgeGateException {
		for (String prop : integerValues) {
			String value = parameterMap.get(prop);
			// Missing or non-integral values are skipped silently; for example PRIORITY="3" is
			// written as a one-element array holding Integer 3, while PRIORITY="high" writes
			// nothing.
			if (value != null && TextUtil.isIntegralNumeric(value)) {
				put(prop, new Object[] { new Integer(value) });
			}
		}

		List<String> arrayByteValues = ImmutableList.of("CORRELATIONID");
		for (String prop : arrayByteValues) {
			String value = parameterMap.get(prop);
			if (value != null) {
				// String.getBytes() with no argument uses the platform default charset, so the
				// stored bytes depend on the JVM's default encoding.
				put(prop, new JIVariant(new JIArray(ArrayUtils.toObject(value.getBytes()))));
			}
		}

		// SIGNATURE is also in integerValues, so a numeric SIGNATURE is written twice, and this
		// string-variant write comes last.
		List<String> jiVariantValues = ImmutableList.of("SIGNATURE");
		for (String prop : jiVariantValues) {
			String value = parameterMap.get(prop);
			if (value != null) {
				put(prop, new JIVariant(value));
			}
		}
	}


	/**
	 * These are the properties for which a simple rename operation is supported.
	 */
	private static ImmutableMap<String, String> bridgegateToMicrsoft = new ImmutableMap.Builder<String, String>()
			.put("SENTTIME", "senttime")
			.put("ARRIVEDTIME", "arrivedtime")
			.put("LABEL", "label")
			.put("BODY", "body")
			.build();

	/**
	 * Properties read back by getProperties under the same names they have on the COM object.
	 */
	private static ImmutableList<String> properties = new ImmutableList.Builder<String>()
			.add("ACK")
			.add("APPSPECIFIC")
			.add("AUTHLEVEL")
			.add("DELIVERY")
			.add("JOURNAL")
			.add("MAXTIMETORECEIVE")
			.add("MAXTIMETOREACHQUEUE")
			.add("MSGCLASS")
			.add("PRIVLEVEL")
			.add("SIGNATURE")
			.add("TRACE")
			.add("PRIORITY")
			.add("CORRELATIONID")
				.build();

	/**
	 * Puts the renamed properties first, keyed by their upper-case names but read through their
	 * lower-case COM names, then the fixed list under unchanged names. ImmutableMap.Builder
	 * rejects null values and duplicate keys, so a null from getProperty makes this throw; the two
	 * key sets do not overlap.
	 */
	public Map<String, Object> getProperties() throws BridgeGateException {
		ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<String, Object>();

		for (Iterator<String> keyIterator = bridgegateToMicrsoft.keySet().iterator(); keyIterator.hasNext(); ) {
			String property = keyIterator.next();
			builder.put(property, getProperty(bridgegateToMicrsoft.get(property)));
		}

		for (Iterator<String> propertyIterator = properties.iterator(); propertyIterator.hasNext(); ) {
			String property = propertyIterator.next();
			builder.put(property, getProperty(property));
		}
		return builder.build();
	}

	/**
	 * Determines whether the message has a body by checking whether the first name in its type
	 * information is "Body".
	 *
	 * @return true if the message has a body, false otherwise.
	 */
	public boolean hasBody() {
		boolean retVal = false;
		try {
			// Reads type info 0 and asks for at most one name of member id 0. The first returned
			// element is expected to be a JIArray of JIString.
			IJITypeInfo typeInfo = getDispatch().getTypeInfo(0);
			Object[] names = typeInfo.getNames(0, 1);
			// A JIException leaves the result false, but a failed cast or an empty array throws
			// out of the method uncaught.
			JIString[] ary = (JIString[])(((JIArray)names[0]).getArrayInstance());
			if ((ary[0].getString() != null) && (ary[0].getString().equals("Body")))
				retVal = true;
		} catch (JIException e) {
			Log.warn(getId(), getClass(), "Could not check body of message: " + e.getMessage());
			Log.debug(getId(), this.getClass(), e);
		}
		return retVal;
	}
}
