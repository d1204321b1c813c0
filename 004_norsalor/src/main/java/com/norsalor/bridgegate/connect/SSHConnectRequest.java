/*
 * Pairs a request UUID with its SSHConnectData payload in a serializable object whose public final
 * fields are set once by the constructor.
 */
package com.norsalor.bridgegate.connect;

import java.io.Serializable;
import java.util.UUID;

public class SSHConnectRequest implements Serializable {
	private static final long serialVersionUID = 3049973822418408231L;

	public final UUID requestID;
	public final SSHConnectData info;

	public SSHConnectRequest(final UUID requestID, final SSHConnectData info) {
		this.requestID = requestID;
		this.info = info;
	}
}
