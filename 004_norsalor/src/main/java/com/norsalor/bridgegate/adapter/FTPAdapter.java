package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.connection.FTPConnection;
import com.norsalor.bridgegate.data.Either;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Gets files from and puts files to an FTP server through connection.FTPConnection, which the
 * workflow session caches (one per server and user) until the run ends.
 * Attributes: HOST_NAME (host or host:port), PORT, USERNAME, PASSWORD, PASV, ASCII,
 * PRE_FTP_SCRIPT and POST_FTP_SCRIPT (raw commands sent before and after the transfer).
 * Inbound: FILE_LOCATION (the remote folder), FILENAMEMASK (* by default), LEAVE_FILE (keep the
 * remote file; otherwise it is deleted when the item succeeded). Each read gets the next file
 * not read before in the run.
 * Outbound: FILE_LOCATION, FILENAME (with session variables; the inbound file name or the
 * transaction id by default), CREATE_DIRS.
 */
public class FTPAdapter extends AdapterBase implements IAdapter
{
	private static final long serialVersionUID = 1L;

	/**
	 * Files read in this run. finalizeAction deletes them or forgets them.
	 */
	protected List<FileProperties> readFiles = new ArrayList<FileProperties>();

	public String getAdapterType()
	{
		return "FTP";
	}

	protected String attr(String key)
	{
		Object v = attributeMap.get(key);
		// Unlike the other adapters, an empty value stays empty rather than null, so callers check
		// isEmpty.
		return v == null ? null : expandWithSessionVars(wfItemId, String.valueOf(v), key);
	}

	protected String host()
	{
		String host = attr("HOST_NAME");
		String port = attr("PORT");
		// For example, HOST_NAME "host" and PORT "2121" give "host:2121". An empty PORT adds
		// nothing.
		return host == null ? "" : port != null && !port.isEmpty() && host.indexOf(':') < 0 ? host + ":" + port : host;
	}

	/** a new, not connected, connection of the adapter's kind */
	protected FTPConnection newConnection()
	{
		return new FTPConnection();
	}

	/** the session's connection to the server, connected and signed in on first use */
	@SuppressWarnings("unchecked")
	protected FTPConnection getConnection() throws Exception
	{
		// The key holds type, host and user, so FTP and FTPS to one host never share a connection.
		// The password is not part of the key.
		String key = getAdapterType() + "|" + host() + "|" + attr("USERNAME");
		// Without a session the map is new on every call, so each call connects again.
		java.util.Map cache = wfSession != null ? wfSession.getConnections() : new HashMap();
		FTPConnection c = (FTPConnection) cache.get(key);
		if (c != null)
		{
			// A cached connection is pointed at the current item, so its messages land on that
			// item.
			c.setWorkFlowItem(wfItem);
			c.setAdapter(this);
			return c;
		}
		c = newConnection();
		c.setId(wfItemId);
		c.setAdapter(this);
		c.setWorkFlowItem(wfItem);
		c.setHost(host());
		c.setUser(attr("USERNAME"));
		c.setPassword(attr("PASSWORD"));
		c.setPasv(attr("PASV"));
		c.setAscii(attr("ASCII"));
		c.setConnectionStrategy(attr("CONNECTION_STRATEGY"));
		c.setPreScripting(attr("PRE_FTP_SCRIPT"));
		c.setPostScripting(attr("POST_FTP_SCRIPT"));
		// The connection is cached only after connect succeeds, so a failed sign-in leaves no
		// entry.
		c.connect();
		cache.put(key, c);
		return c;
	}

	private String dir()
	{
		String d = attr("FILE_LOCATION");
		return d == null ? "" : d;
	}

	private String mask()
	{
		String m = attr("FILENAMEMASK");
		return m == null || m.isEmpty() ? "*" : m;
	}

	/** the remote files of the folder matching the mask and not read yet in the run */
	private List<FileProperties> pendingFiles(FTPConnection c) throws Exception
	{
		List<FileProperties> list = new ArrayList<FileProperties>();
		for (FileProperties fp : c.getListing(dir(), mask()))
		{
			boolean read = false;
			// A file is known by name and path. String.valueOf lets two null paths match as
			// "null".
			for (FileProperties r : readFiles)
				read |= r.getFileName().equals(fp.getFileName()) && String.valueOf(r.getFilePath()).equals(String.valueOf(fp.getFilePath()));
			if (!read)
				list.add(fp);
		}
		return list;
	}

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		FTPConnection c = getConnection();
		// The pre-script runs on every read, even when no file is pending.
		c.executePreFTPScript();
		List<FileProperties> files = pendingFiles(c);
		numOfOutstandingFiles = files.size();
		if (files.isEmpty())
		{
			hasMoreData = false;
			c.executePostFTPScript();
			return null;
		}
		FileProperties fp = files.get(0);
		File local = File.createTempFile("ftp", ".dat");
		local.deleteOnExit();
		String remoteDir = fp.getFilePath() == null || fp.getFilePath().isEmpty() ? "." : fp.getFilePath();
		Either<Exception, Boolean> r = c.getFile(remoteDir, fp.getFileName(), fp.getFileSize(), local, 1, false, fp);
		// A failed get skips the post-script and does not mark the file read, so the next read
		// tries it again.
		if (r.isLeft())
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_CMPLT_GET_REQ_") + fp.getFileName() + " " + r.getLeft().getMessage(), r.getLeft());
		c.executePostFTPScript();
		// A file is marked read only after a successful get.
		readFiles.add(fp);
		fileName = fp.getFileName();
		fileLocation = remoteDir;
		fullFileName = remoteDir + "/" + fileName;
		if (wfSession != null && wfItem != null)
		{
			wfSession.addWfItemVar(wfItem.getId(), "FILENAME", fileName);
			wfSession.addWfItemVar(wfItem.getId(), "FILE_LOCATION", fileLocation);
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(local.length()));
		}
		hasMoreData = files.size() > 1;
		numOfOutstandingFiles = files.size() - 1;
		return new DataStream(local);
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		String name = attr("FILENAME");
		// A missing session variable becomes the string "null", caught by the next check.
		if (name == null || name.isEmpty())
			name = wfSession != null ? String.valueOf(wfSession.getSessionVar("", "FILENAME", true)) : null;
		if (name == null || "null".equals(name) || name.isEmpty())
			name = (wfSession != null ? wfSession.getTransaction().getTransactionId() : String.valueOf(System.currentTimeMillis())) + ".DAT";
		FTPConnection c = getConnection();
		c.executePreFTPScript();
		c.putFile(dir(), name, ds);
		c.executePostFTPScript();
		fileName = name;
		fileLocation = dir();
		fullFileName = dir() + "/" + name;
		if (wfSession != null && wfItem != null)
		{
			wfSession.addWfItemVar(wfItem.getId(), "FILENAME", name);
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(ds.getDataStreamSize()));
		}
		return true;
	}

	@Override
	public ArrayList getFileList() throws Exception
	{
		ArrayList list = new ArrayList();
		for (FileProperties f : readFiles)
			list.add(f.getFileName());
		return list;
	}

	@Override
	public ArrayList<FileProperties> refreshFileList() throws Exception
	{
		return new ArrayList<FileProperties>(pendingFiles(getConnection()));
	}

	/** the files read stay on the server */
	public boolean rollback()
	{
		readFiles.clear();
		return true;
	}

	/** deletes the files read from the server, unless LEAVE_FILE is set */
	public boolean commit()
	{
		boolean ok = true;
		// Deletion is the default; only LEAVE_FILE "TRUE" keeps the files.
		if (!"TRUE".equalsIgnoreCase(String.valueOf(attributeMap.get("LEAVE_FILE"))))
			for (FileProperties f : readFiles)
			{
				try
				{
					// Fetched through the session cache on each file, so an already open
					// connection is reused.
					FTPConnection c = getConnection();
					// Each file is deleted in its own folder, which may differ from FILE_LOCATION.
					c.setDir(f.getFilePath());
					c.deleteFile(f.getFileName());
				}
				catch (Exception e)
				{
					ok = false;
				}
			}
		readFiles.clear();
		return ok;
	}

	/** the end of the run: the files read are removed when the item that read them succeeded */
	public boolean finalizeAction()
	{
		// With nothing read, no connection is opened.
		if (readFiles.isEmpty())
			return true;
		// An item error or a communication failure leaves the files on the server.
		if (wfItem != null && (IWorkflowStatus.STATUS_ERROR.equals(wfItem.getStatus()) || wfSession != null && wfSession.isCommunicationFailure()))
			return rollback();
		return commit();
	}

	public HashMap getDefaultSessionVarValues()
	{
		HashMap m = new HashMap();
		m.put("FILENAME", "");
		m.put("FILE_LOCATION", "");
		return m;
	}

	private static final String[] IN_VARS = { "FILENAME", "FILE_LOCATION", "DATA_SIZE" };
	private static final String[] OUT_VARS = { "FILENAME", "DATA_SIZE" };

	public ArrayList getInboundLocalizedSessionVars() { return localized(IN_VARS); }
	public ArrayList getOutboundLocalizedSessionVars() { return localized(OUT_VARS); }
	public String getInboundCoreSessionVar(String name) { return core(name, IN_VARS); }
	public String getOutboundCoreSessionVar(String name) { return core(name, OUT_VARS); }
	public String getInboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }
	public String getOutboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }

	/**
	 * These helpers serve the Command Prompt and Email adapters too. localized lists names in key
	 * order, and core maps a localized name back to its key, returning unknown names unchanged.
	 */
	static ArrayList localized(String... keys)
	{
		ArrayList l = new ArrayList();
		for (String k : keys)
			l.add(LocalizedText.getLocalizedString(k));
		return l;
	}

	static String core(String name, String... keys)
	{
		for (String k : keys)
			if (LocalizedText.getLocalizedString(k).equals(name))
				return k;
		return name;
	}

	@Override
	public Object clone()
	{
		FTPAdapter a = (FTPAdapter) super.clone();
		// A clone starts with its own empty read list.
		a.readFiles = new ArrayList<FileProperties>();
		return a;
	}
}
