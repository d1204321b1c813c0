/*
 * Runs shell commands on a remote host over SSH on port 22 with password login. The constructor
 * connects and authenticates at once. execCmd then opens a new session channel and returns the
 * command's stdout and stderr merged into one string, and getResponse reads that session's exit
 * code, so it must follow execCmd. Library failures are rethrown as BridgeGateException.
 */
package com.norsalor.bridgegate.adapter;

import com.maverick.ssh.LicenseManager;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshSession;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;
import com.sshtools.net.SocketTransport;

import java.io.InputStream;
import java.io.StringWriter;

/*
 * Executes commands on a remote host via SSH.
 *
 */

public class SSHCommand {

	private static final int TIMEOUT = 30000;
	
	SshClient ssh = null;
	SshConnector connector = null;
	SshSession session = null;
	private PasswordAuthentication pwd = null;
	
	public SSHCommand(String hostName, String userName, String passwd)
			throws BridgeGateException {
		try {
			LicenseManager.addLicense("MAVERICK_LICENSE_PLACEHOLDER");
			connector = SshConnector.getInstance();
			int port = 22;
			SocketTransport t = new SocketTransport(hostName, port);
			t.setSoTimeout(TIMEOUT /* 30 seconds */);
			t.setTcpNoDelay(true);
			connector.setKnownHosts(new IgnoreHostKeyVerification());
			ssh = connector.connect(t, userName);
			pwd = new PasswordAuthentication();
			pwd.setPassword(passwd);
			// A result other than 1 does not throw: only success is logged, and the object is
			// still built.
			int result = ssh.authenticate(pwd);
			if (result == 1) {
				Log.debug(SSHCommand.class, LocalizedText.getLocalizedString("AUTHENTICATED"));
			}
		} catch (Exception e) {
			throw new BridgeGateException(e.getMessage());
		}
	}
	
	/**
	 * Before any execCmd, or after disconnect, session is null, so this fails with a
	 * BridgeGateException.
	 */
	protected int getResponse() throws BridgeGateException {
		try {
			return session.exitCode();
		} catch (Exception ex) {
			throw new BridgeGateException(ex.getMessage());
		}
	}

	/**
	 * Acts only when a client exists but has dropped, reusing the stored connector and user name;
	 * it does not authenticate again. After disconnect, ssh is null and this does nothing.
	 */
	protected void connect(String hostname, IgnoreHostKeyVerification ihkv) 
			throws BridgeGateException {
		try {
			if (ssh != null && !ssh.isConnected()) {
				int port = 22;
				SocketTransport t = new SocketTransport(hostname, port);
				t.setSoTimeout(TIMEOUT /* 30 seconds */);
				t.setTcpNoDelay(true);
				connector.setKnownHosts(ihkv);
				ssh = connector.connect(t, ssh.getUsername());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new BridgeGateException(ex.getMessage(), ex);
		}
	}


	protected void disconnect() {
		if (ssh != null && ssh.isConnected()) {
			ssh.disconnect();
			ssh = null;
			connector = null;
			session = null;
		}
	}

	/**
	 * Returns -1 on any exception, including when ssh is null after disconnect.
	 */
	protected int authenticate(PasswordAuthentication pwd) {
		try {
			return ssh.authenticate(pwd);
		} catch (Exception ex) {
			return -1;
		}
	}

	protected String execCmd(String cmd) throws BridgeGateException {
		StringWriter sw = new StringWriter();
		try {
			session = ssh.openSessionChannel();
			byte[] buffer;
			if (session.executeCommand(cmd)) {
				InputStream is = session.getInputStream();
				InputStream es = session.getStderrInputStream();
				buffer = new byte[255];
				int read;
				// Reads stdout in 255-byte chunks, adding any stderr already buffered after each
				// chunk, so the two streams roughly interleave; leftover stderr is drained by the
				// next loop.
				while ((read = is.read(buffer)) > 0) {
					sw.write(new String(buffer, 0, read));
					if (es.available() > 0) {
						read = es.read(buffer);
						sw.write(new String(buffer, 0, read));
					}
				}

				while ((read = es.read(buffer)) > 0) {
					sw.write(new String(buffer, 0, read));
				}
				sw.close();
			} else {
				// This throw is caught below and rewrapped, so the message carries the ERR_EXE_
				// key and the command.
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_EXE_") + cmd);
			}
		} catch (Exception e) {
			String errMsg = "";
			if (e.getMessage() != null && !e.getMessage().equals("null")) {
				errMsg = e.getMessage();
			} if (cmd == null) {
				cmd = "";
			}
			e.printStackTrace();
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_EXE_") + cmd + " " + errMsg);
		}
		return sw.toString();
	}

	/**
	 * Expects host, user, password and command as the four arguments, in that order.
	 */
	public static void main(String[] args) {
		String host = args[0];
		String user = args[1];
		String pw = args[2];
		String cmd = args[3];
		try {
			SSHCommand sshcmd = new SSHCommand(host, user, pw);
			sshcmd.connect(host, new IgnoreHostKeyVerification());
			String output = sshcmd.execCmd(cmd);
			Log.debug(SSHCommand.class, output);
		} catch (BridgeGateException e) {
			e.printStackTrace();
		} catch (SshException e) {
			e.printStackTrace();
		}
	}
}
