/*
 * Moves files between the workflow and an SSH server over SFTP, and can run a remote command after
 * each transfer. connect opens and signs in one SshClient and sftp wraps it in an SftpClient; both
 * are kept for the run until close drops them. Inbound reads list the remote folder through
 * pendingFiles, fetch the first unread match into a temporary file and record its path in
 * readFiles. finalizeAction then either commits, which deletes those remote files unless
 * LEAVE_FILE is TRUE, or rolls back, which only forgets them. Reads and writes add the library
 * licence before any library call.
 */
package com.norsalor.bridgegate.adapter;

import com.maverick.sftp.SftpClient;
import com.maverick.sftp.SftpFile;
import com.maverick.ssh.LicenseManager;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshSession;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.connection.BGCopyStreamListener;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.util.FileUtil;
import com.sshtools.net.SocketTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Gets files from and puts files to an SSH server over SFTP, and runs a remote command, on the SSH
 * library's client as SSHCommand uses it (the library's licence is added first).
 * Attributes: HOST_NAME, PORT (22), USERNAME, PASSWORD, SSH_SCRIPT (a command run on the server
 * after the transfer, with session variables).
 * Inbound: FILE_LOCATION (the remote folder), FILENAMEMASK (* by default), LEAVE_FILE; each read
 * gets the next file not read before in the run. With neither FILE_LOCATION nor FILENAMEMASK, the
 * output of SSH_SCRIPT is the data read.
 * Outbound: FILE_LOCATION, FILENAME (with session variables; the inbound file name or the
 * transaction id by default).
 */
public class SSHAdapter extends AdapterBase implements IAdapter
{
	private static final long serialVersionUID = 1L;
	/**
	 * Socket read timeout in milliseconds (30 s), set on the transport in connect.
	 */
	private static final int TIMEOUT = 30000;

	private transient SshClient ssh;
	private transient SftpClient sftp;
	/**
	 * Absolute remote paths fetched in this run: pendingFiles skips them and commit deletes them.
	 * Not transient, so clone gives each copy its own empty list.
	 */
	private List<String> readFiles = new ArrayList<String>();

	public String getAdapterType()
	{
		return "SSH";
	}

	/**
	 * Missing and empty values both give null, so callers fall back to their defaults (port 22,
	 * folder ".", mask *).
	 */
	private String attr(String key)
	{
		Object v = attributeMap.get(key);
		return v == null || "".equals(v) ? null : expandWithSessionVars(wfItemId, String.valueOf(v), key);
	}

	/** the SSH library's licence, added as SSHCommand adds it; the library refuses its use without one */
	static void addLicense() throws BridgeGateException
	{
		try
		{
			LicenseManager.addLicense("MAVERICK_LICENSE_PLACEHOLDER");
		}
		catch (Exception e)
		{
			// Any failure of the licence call is rethrown as BridgeGateException with the
			// library's message, so reads and writes stop before connecting.
			throw new BridgeGateException(e.getMessage());
		}
	}

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		addLicense();
		return get();
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		addLicense();
		return put(ds);
	}

	/** the client, connected and signed in with the password */
	protected SshClient connect() throws Exception
	{
		// Reuses the client while it is still connected; after close or a dropped link a new
		// connection is made.
		if (ssh != null && ssh.isConnected())
			return ssh;
		String host = attr("HOST_NAME");
		// e.g. PORT " 2222 " is trimmed to 2222 and no PORT gives 22; a non-number throws
		// NumberFormatException before any status is written.
		int port = attr("PORT") == null ? 22 : Integer.parseInt(attr("PORT").trim());
		appendStatus(LocalizedText.encodeKey("MSG_CONNECTING") + " " + host + ":" + port + " - " + attr("USERNAME"));
		try
		{
			SshConnector connector = SshConnector.getInstance();
			SocketTransport t = new SocketTransport(host, port);
			t.setSoTimeout(TIMEOUT);
			t.setTcpNoDelay(true);
			connector.setKnownHosts(new IgnoreHostKeyVerification());
			SshClient client = connector.connect(t, attr("USERNAME"));
			PasswordAuthentication pwd = new PasswordAuthentication();
			pwd.setPassword(attr("PASSWORD"));
			// A sign-in that is not COMPLETE disconnects the client before throwing, so ssh stays
			// unset and no connection is kept.
			if (client.authenticate(pwd) != PasswordAuthentication.COMPLETE)
			{
				client.disconnect();
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_REFUSE_CONN_") + " " + host + ":" + port + " - " + attr("USERNAME"));
			}
			ssh = client;
			return ssh;
		}
		catch (BridgeGateException e)
		{
			// Rethrown as is, so the refusal message is not wrapped a second time by the generic
			// handler below.
			throw e;
		}
		catch (Exception e)
		{
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_CONN_SERV_") + host + ":" + port + " " + e.getMessage(), e);
		}
	}

	private SftpClient sftp() throws Exception
	{
		// The SFTP client is built once on the connected client; close resets it so the next call
		// connects again.
		if (sftp == null)
			sftp = new SftpClient(connect());
		return sftp;
	}

	private void appendStatus(String msg)
	{
		if (wfItem != null)
			wfItem.appendStatusMessage(msg);
	}

	/** runs SSH_SCRIPT on the server; its output, or null without a script */
	protected String runScript() throws Exception
	{
		String cmd = attr("SSH_SCRIPT");
		if (cmd == null)
			return null;
		appendStatus(LocalizedText.encodeKey("_POST_SCRPT_") + " " + cmd);
		SshSession session = connect().openSessionChannel();
		// A false result means the command could not be started, and this is reported before any
		// output is read.
		if (!session.executeCommand(cmd))
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_EXE_") + cmd);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard output is read to its end before standard error, and the exit code is read only
		// after both streams are drained.
		copy(session.getInputStream(), out);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		copy(session.getStderrInputStream(), err);
		int exit = session.exitCode();
		if (wfSession != null && wfItem != null)
			wfSession.addWfItemVar(wfItem.getId(), "EXIT_CODE", String.valueOf(exit));
		if (exit != 0)
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_EXE_") + cmd + " (" + exit + ") " + err.toString().trim());
		return out.toString();
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException
	{
		byte[] buf = new byte[8192];
		// Stops at end of stream (-1); a read of 0 bytes would also end the copy.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}

	private String dir()
	{
		String d = attr("FILE_LOCATION");
		// Without FILE_LOCATION the SFTP client's current folder "." is used.
		return d == null ? "." : d;
	}

	/** the remote files of the folder matching the mask and not read yet, by name */
	private List<SftpFile> pendingFiles() throws Exception
	{
		String mask = attr("FILENAMEMASK");
		// FileUtil turns the glob into a regex that must match the whole file name, e.g. the mask
		// *.csv with a.csv. Only plain files are listed.
		Pattern p = Pattern.compile(FileUtil.getRegexFromGlob(mask == null ? "*" : mask));
		SftpClient c = sftp();
		c.cd(dir());
		List<SftpFile> list = new ArrayList<SftpFile>();
		for (SftpFile f : c.ls())
			if (f.isFile() && p.matcher(f.getFilename()).matches() && !readFiles.contains(f.getAbsolutePath()))
				list.add(f);
		// Sorted by name so reads take the files in a fixed order, e.g. c.txt, a.txt and b.txt are
		// read as a, b, c.
		list.sort((a, b) -> a.getFilename().compareTo(b.getFilename()));
		return list;
	}

	/** SFTP get of the next file (or the script's output); behind the licence */
	protected DataStream get() throws Exception
	{
		// The raw attributes decide this path, so a key that is present but empty still counts as
		// set and leads to the listing path.
		if (attributeMap.get("FILE_LOCATION") == null && attributeMap.get("FILENAMEMASK") == null)
		{
			String out = runScript();
			hasMoreData = false;
			if (out == null)
				return null;
			File f = File.createTempFile("ssh", ".dat");
			f.deleteOnExit();
			java.nio.file.Files.write(f.toPath(), out.getBytes());
			return new DataStream(f);
		}
		List<SftpFile> files = pendingFiles();
		// Set to the count found before the fetch, so it is also right when the list is empty.
		numOfOutstandingFiles = files.size();
		if (files.isEmpty())
		{
			hasMoreData = false;
			return null;
		}
		SftpFile f = files.get(0);
		File local = File.createTempFile("sftp", ".dat");
		local.deleteOnExit();
		appendStatus(LocalizedText.encodeKey("FRG_RET_") + f.getAbsolutePath());
		try (OutputStream os = new FileOutputStream(local))
		{
			sftp().get(f.getAbsolutePath(), os, new BGCopyStreamListener(wfItem, f.length()));
		}
		// The path is recorded only after the get completed without an exception, so commit never
		// deletes a file whose download failed.
		readFiles.add(f.getAbsolutePath());
		fileName = f.getFilename();
		fileLocation = sftp().pwd();
		fullFileName = f.getAbsolutePath();
		// e.g. with three pending files the first is read, hasMoreData becomes true and two stay
		// outstanding; with one file hasMoreData turns false.
		hasMoreData = files.size() > 1;
		numOfOutstandingFiles = files.size() - 1;
		if (wfSession != null && wfItem != null)
		{
			wfSession.addWfItemVar(wfItem.getId(), "FILENAME", fileName);
			wfSession.addWfItemVar(wfItem.getId(), "FILE_LOCATION", fileLocation);
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(local.length()));
		}
		// The script runs after the file is fetched and its variables are set; if the script
		// fails, the exception replaces the return value while the path stays in readFiles.
		runScript();
		return new DataStream(local);
	}

	/** SFTP put of the data, then the script; behind the licence */
	protected boolean put(DataStream ds) throws Exception
	{
		String name = attr("FILENAME");
		if (name == null)
			name = wfSession != null ? String.valueOf(wfSession.getSessionVar("", "FILENAME", true)) : null;
		if (name == null || "null".equals(name) || name.isEmpty())
			name = (wfSession != null ? wfSession.getTransaction().getTransactionId() : String.valueOf(System.currentTimeMillis())) + ".DAT";
		SftpClient c = sftp();
		c.cd(dir());
		appendStatus(LocalizedText.encodeKey("FRG_STORE_") + name);
		// A file-backed stream is uploaded from its file, any other stream from its bytes.
		try (InputStream in = ds.getFile() != null ? new FileInputStream(ds.getFile()) : new ByteArrayInputStream(ds.getAsByteArray()))
		{
			c.put(in, name, new BGCopyStreamListener(wfItem, ds.getDataStreamSize()));
		}
		fileName = name;
		fileLocation = c.pwd();
		// Built with / as the remote separator, e.g. folder /in and name a.txt give /in/a.txt.
		fullFileName = fileLocation + "/" + name;
		if (wfSession != null && wfItem != null)
		{
			wfSession.addWfItemVar(wfItem.getId(), "FILENAME", name);
			wfSession.addWfItemVar(wfItem.getId(), "FILE_LOCATION", fileLocation);
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(ds.getDataStreamSize()));
		}
		runScript();
		return true;
	}

	private void close()
	{
		// Quit errors are ignored so the SSH client is still disconnected and both fields are
		// reset.
		try
		{
			if (sftp != null)
				sftp.quit();
		}
		catch (Exception ignore)
		{
		}
		if (ssh != null && ssh.isConnected())
			ssh.disconnect();
		sftp = null;
		ssh = null;
	}

	public boolean rollback()
	{
		// Forgetting the read paths means the files fetched in this run stay on the server.
		readFiles.clear();
		close();
		return true;
	}

	/** removes the files read from the server, unless LEAVE_FILE is set */
	public boolean commit()
	{
		boolean ok = true;
		// Any value other than TRUE (in any case) deletes, including a missing key, which
		// String.valueOf turns into "null".
		if (!"TRUE".equalsIgnoreCase(String.valueOf(attributeMap.get("LEAVE_FILE"))))
			for (String f : readFiles)
			{
				try
				{
					// sftp() reconnects if needed; a failed delete makes the result false, but the
					// remaining files are still tried.
					sftp().rm(f);
				}
				catch (Exception e)
				{
					ok = false;
				}
			}
		readFiles.clear();
		close();
		return ok;
	}

	public boolean finalizeAction()
	{
		// Rolls back when the item ended in STATUS_ERROR or the session reports a communication
		// failure; with no work item it commits.
		if (wfItem != null && (IWorkflowStatus.STATUS_ERROR.equals(wfItem.getStatus()) || wfSession != null && wfSession.isCommunicationFailure()))
			return rollback();
		return commit();
	}

	@Override
	public ArrayList getFileList() throws Exception
	{
		return new ArrayList(readFiles);
	}

	public HashMap getDefaultSessionVarValues()
	{
		HashMap m = new HashMap();
		m.put("FILENAME", "");
		m.put("FILE_LOCATION", "");
		return m;
	}

	/**
	 * Names of the work-item variables that reads, writes and the script set, used for both the
	 * inbound and the outbound lists.
	 */
	private static final String[] VARS = { "FILENAME", "FILE_LOCATION", "DATA_SIZE", "EXIT_CODE" };

	public ArrayList getInboundLocalizedSessionVars() { return FTPAdapter.localized(VARS); }
	public ArrayList getOutboundLocalizedSessionVars() { return FTPAdapter.localized(VARS); }
	public String getInboundCoreSessionVar(String name) { return FTPAdapter.core(name, VARS); }
	public String getOutboundCoreSessionVar(String name) { return FTPAdapter.core(name, VARS); }
	public String getInboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }
	public String getOutboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }

	@Override
	public Object clone()
	{
		SSHAdapter a = (SSHAdapter) super.clone();
		// A clone gets its own empty read list and no connection, so copies share neither a
		// connection nor each other's fetched files.
		a.readFiles = new ArrayList<String>();
		a.ssh = null;
		a.sftp = null;
		return a;
	}
}
