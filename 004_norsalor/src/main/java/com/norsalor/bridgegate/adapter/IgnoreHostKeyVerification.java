/*
 * Known-hosts verifier for SSH connections: a host with no recorded key is accepted through
 * allowHost with false as its third argument, while a key that differs from the recorded one
 * aborts with SshException.
 */
package com.norsalor.bridgegate.adapter;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.AbstractKnownHostsKeyVerification;

public class IgnoreHostKeyVerification extends AbstractKnownHostsKeyVerification {
	public IgnoreHostKeyVerification() throws SshException {		
	}

	public IgnoreHostKeyVerification(String knownHostsFile)
			throws SshException {
		super(knownHostsFile);
	}

	public void onHostKeyMismatch(String hostname, SshPublicKey knownKey,
			SshPublicKey receivedKey) throws SshException {

		throw new SshException("Host key mismatch", 9);
	}

	public void onUnknownHost(String hostname, SshPublicKey key)
			throws SshException {
		allowHost(hostname, key, false);
	}

}
