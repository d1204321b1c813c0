/*
 * Creates COM dispatch objects for MSMQ automation classes. Each getIDispatch call opens a fresh
 * session from the engine info and resolves the ProgID to a CLSID, first through a built-in table
 * and otherwise by lookup. A subclass then creates the COM server. The new instance is queried for
 * the IDispatch interface, narrowed, and given a socket timeout taken from the controller's MSMQ
 * send timeout. Failures become BridgeGateException, except IllegalArgumentException, which is
 * logged and rethrown unchanged.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.google.common.primitives.Ints;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.JIAutomationException;

public abstract class MSMQSessionManager implements Serializable {

	private static final long serialVersionUID = 2L;

	/**
	 * Supplies the session credentials, SSO and NTLMv2 flags, and the host used in error messages
	 * and by subclasses.
	 */
	private final MSMQEngineInfo info;
	
	/**
	 * Fixed CLSIDs for five MSMQ ProgIDs, so getClassId can skip resolving these through JIProgId.
	 */
	private static Map<String, String> progIdToClassIdMap = null;

	static {
		progIdToClassIdMap = new HashMap<String, String>();

		progIdToClassIdMap.put("MSMQ.MSMQQueue", "D7D6E079-DCCD-11d0-AA4B-0060970DEBAE");
		progIdToClassIdMap.put("MSMQ.MSMQQueueInfo", "D7D6E07C-DCCD-11d0-AA4B-0060970DEBAE");
		progIdToClassIdMap.put("MSMQ.MSMQMessage", "D7D6E075-DCCD-11d0-AA4B-0060970DEBAE");
		progIdToClassIdMap.put("MSMQ.MSMQTransactionDispenser", "D7D6E084-DCCD-11d0-AA4B-0060970DEBAE");
		progIdToClassIdMap.put("MSMQ.MSMQCoordinatedTransactionDispenser", "D7D6E082-DCCD-11d0-AA4B-0060970DEBAE");
	}

	public MSMQSessionManager(MSMQEngineInfo info) {
		this.info = info;
	}

	private JISession createSession() {
		JISession session;

		// Only on Windows with SSO configured is a session created without explicit credentials;
		// otherwise the engine info is handed to the session.
		if (GeneralUtil.isWindows && getInfo().isUseSSO()) {
			session = JISession.createSession();
		} else {
			session = JISession.createSession(getInfo());
		}

		// Force NTLMv2 with session security when configured.
		if (getInfo().isNTLMv2()) {
			session.useNTLMv2(true);
			session.useSessionSecurity(true);
		}

		return session;
	}

	/**
	 * Subclasses decide where the server lives, for example on the configured remote host.
	 */
	abstract JIComServer createServer(JISession session, JIClsid cid) throws UnknownHostException, JIException;

	static JIClsid getClassId(String progId) throws JIException {
		// Use the known CLSID when mapped, otherwise resolve it from the ProgID.
		JIClsid id;
		// Example: "MSMQ.MSMQMessage" is found in the table; any other ProgID is resolved through
		// JIProgId.
		if (progIdToClassIdMap.containsKey(progId)) {
			id = JIClsid.valueOf(progIdToClassIdMap.get(progId));
		} else {
			id = JIProgId.valueOf(progId).getCorrespondingCLSID();
		}
		return id;
	}

	public JIComServer getComServer(String progId) throws UnknownHostException, JIException {
		// Every call creates a new session; none is shared between dispatches.
		JISession session = createSession();
		return createServer(session, getClassId(progId));
	}

	public IJIDispatch getIDispatch(String progId) throws BridgeGateException {
		try {
			JIComServer server = getComServer(progId);
			IJIComObject serverInstance = server.createInstance();
			// This is the well-known interface id of IDispatch, so the narrowed object can be cast
			// to IJIDispatch.
			IJIDispatch dispatch = (IJIDispatch) JIObjectFactory.narrowObject(serverInstance
					.queryInterface("00020400-0000-0000-c000-000000000046"));
			// Ints.checkedCast throws IllegalArgumentException for a timeout beyond int range,
			// which the first catch logs and rethrows.
			dispatch.setInstanceLevelSocketTimeout(Ints.checkedCast(BridgeGateController.getInstance().getMsmqSendTimeout()));
			return dispatch;
		} catch (IllegalArgumentException iea) {
			Log.debug(this.getClass(), iea);
			// Integer.toHexString(0x1052) gives "1052"; a message containing that text earns an
			// extra warning before the exception is rethrown unchanged.
			if (iea.getMessage() != null && iea.getMessage().contains(Integer.toHexString(0x1052))) {
				Log.warn(this.getClass(), "An operation was attempted that is only available on Windows systems");
			}
			throw iea;
		} catch (UnknownHostException uhe) {
			Log.debug(this.getClass(), uhe);
			throw new BridgeGateException("Unknown host: " + info.getHost(), uhe);
		} catch (JIAutomationException jiae) {
			Log.debug(this.getClass(), jiae);
			throw new BridgeGateException(jiae.getExcepInfo().getExcepDesc(), jiae);
		} catch (JIException jie) {
			Log.debug(this.getClass(), jie);
			throw new BridgeGateException(jie.getMessage(), jie);
		}
	}

	MSMQEngineInfo getInfo() {
		return info;
	}
}
