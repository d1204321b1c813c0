/*
 * Reads files from a local folder and writes files into one, one file per call. Each read returns
 * the oldest matching file not handed out yet, or only the session's chosen file, and records it
 * in readFiles. At the end of the run, finalizeAction deletes the recorded files unless LEAVE_FILE
 * is set, or keeps them when the item failed or the session had a communication failure. A write
 * picks its file name from FILENAME, the session's FILENAME, or the transaction id, and can either
 * replace the file or append to it.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Reads files from and writes files to a folder of the file system.
 * Inbound: FILE_LOCATION, FILENAMEMASK (a glob, * by default), LEAVE_FILE (keep the file after a
 * successful run; otherwise it is deleted when the workflow finalizes its adapters). Each read
 * returns the next file, oldest first, not read before in the session.
 * Outbound: FILE_LOCATION, FILENAME (with session variables; the inbound file name or the
 * transaction id by default), APPEND (TRUE adds to an existing file).
 */
public class FileAdapter extends AdapterBase implements IAdapter
{
	private static final long serialVersionUID = 1L;

	/**
	 * Files handed out since the last commit or rollback; pendingFiles leaves them out, and commit
	 * deletes them.
	 */
	private List<File> readFiles = new ArrayList<File>();
	/**
	 * Holds the settings that initPredefinedSettings returned, so getConnAttribMap can hand them
	 * out later.
	 */
	private HashMap connAttribMap = new HashMap();

	public String getAdapterType()
	{
		return "FILE";
	}

	/** the settings of the predefined connection the adapter uses */
	public HashMap getConnAttribMap() { return connAttribMap; }

	@Override
	public HashMap initPredefinedSettings(String connection, String dir)
	{
		connAttribMap = super.initPredefinedSettings(connection, dir);
		return connAttribMap;
	}

	private String attr(String key)
	{
		Object v = attributeMap.get(key);
		return v == null ? null : expandWithSessionVars(wfItemId, String.valueOf(v), key);
	}

	/**
	 * A missing or empty FILE_LOCATION means the working directory.
	 */
	private File folder()
	{
		String loc = attr("FILE_LOCATION");
		return new File(loc == null || loc.isEmpty() ? "." : loc);
	}

	/** the files of the folder matching the mask and not read yet, oldest first */
	private List<File> pendingFiles()
	{
		String mask = attr("FILENAMEMASK");
		// The glob is matched against the bare file name only, and directories are skipped.
		PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + (mask == null || mask.isEmpty() ? "*" : mask));
		File[] files = folder().listFiles(f -> f.isFile() && m.matches(Paths.get(f.getName())) && !readFiles.contains(f));
		// listFiles returns null when the folder is not a directory or cannot be listed; that
		// gives an empty list.
		List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		// Oldest first, ties broken by name: with c.csv changed at 50 and a.csv and b.csv both at
		// 100, the order is c, a, b.
		list.sort((a, b) -> a.lastModified() != b.lastModified() ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
		return list;
	}

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		// A read needs the folder to exist already, while a write creates it.
		if (!folder().isDirectory())
			throw new java.io.FileNotFoundException(LocalizedText.encodeKey("ERR_DIR_NOT_FOUND") + " " + folder().getPath());
		List<File> files = pendingFiles();
		// a run for one file of a listing (ExecuteWorkflowThread's workers) reads that file only
		FileProperties only = wfSession == null ? null : wfSession.getFileNameOverride();
		// With an override the folder listing is dropped; the chosen file is used only if it is a
		// file that has not been read yet.
		if (only != null)
		{
			File f = new File(only.toString()).getAbsoluteFile();
			files.clear();
			if (f.isFile() && !readFiles.contains(f))
				files.add(f);
		}
		numOfOutstandingFiles = files.size();
		if (files.isEmpty())
		{
			hasMoreData = false;
			return null;
		}
		File f = files.get(0);
		// The file is recorded before it is returned, so the next read skips it. The DataStream
		// reads the file in place until commit deletes it.
		readFiles.add(f);
		fileName = f.getName();
		fileLocation = f.getParent();
		fullFileName = f.getPath();
		hasMoreData = files.size() > 1;
		numOfOutstandingFiles = files.size() - 1;
		if (wfSession != null && wfItem != null)
		{
			wfSession.addWfItemVar(wfItem.getId(), "FILENAME", f.getName());
			wfSession.addWfItemVar(wfItem.getId(), "FILE_LOCATION", f.getParent());
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(f.length()));
			// FILE_DATE is stored as a Date, not as a string.
			wfSession.addWfItemVar(wfItem.getId(), "FILE_DATE", new Date(f.lastModified()));
		}
		return new DataStream(f);
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		File dir = folder();
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new java.io.IOException(LocalizedText.encodeKey("ERR_DIR_NOT_FOUND") + " " + dir.getPath());
		String name = attr("FILENAME");
		if (name == null || name.isEmpty())
			name = wfSession != null ? String.valueOf(wfSession.getSessionVar("", "FILENAME", true)) : null;
		// String.valueOf turns a missing session value into "null", so that case falls back to the
		// transaction id or the time plus .DAT.
		if (name == null || name.isEmpty() || "null".equals(name))
			name = (wfSession != null ? wfSession.getTransaction().getTransactionId() : String.valueOf(System.currentTimeMillis())) + ".DAT";
		File out = new File(dir, name);
		boolean append = "TRUE".equalsIgnoreCase(attr("APPEND"));
		// Data held in a file is copied and replaces any existing file. Data held only in memory,
		// or any data with APPEND set, is written as bytes.
		if (ds.getFile() != null && !append)
			Files.copy(ds.getFile().toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			try (OutputStream os = new FileOutputStream(out, append))
			{
				os.write(ds.getAsByteArray());
			}
		fileName = out.getName();
		fileLocation = dir.getPath();
		fullFileName = out.getPath();
		if (wfSession != null && wfItem != null)
		{
			wfSession.addWfItemVar(wfItem.getId(), "FILENAME", out.getName());
			// This is the size of the whole file after writing, so after an append it includes the
			// content that was already there.
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(out.length()));
		}
		Log.debug(getWfKey(), getClass(), "wrote " + out.getPath());
		return true;
	}

	@Override
	public ArrayList getFileList() throws Exception
	{
		ArrayList list = new ArrayList();
		for (File f : readFiles)
			list.add(f.getName());
		return list;
	}

	@Override
	public ArrayList<FileProperties> refreshFileList() throws Exception
	{
		ArrayList<FileProperties> list = new ArrayList<FileProperties>();
		for (File f : pendingFiles())
		{
			FileProperties fp = new FileProperties();
			fp.setFileName(f.getName());
			fp.setFilePath(f.getParent());
			list.add(fp);
		}
		return list;
	}

	/** the files read stay where they are */
	public boolean rollback()
	{
		readFiles.clear();
		return true;
	}

	/** deletes the files read, unless LEAVE_FILE is set; false when one could not be deleted */
	public boolean commit()
	{
		boolean ok = true;
		// LEAVE_FILE is read raw; a missing value gives "null", so the files are deleted.
		if (!"TRUE".equalsIgnoreCase(String.valueOf(attributeMap.get("LEAVE_FILE"))))
			for (File f : readFiles)
				ok &= !f.exists() || f.delete();
		readFiles.clear();
		return ok;
	}

	/** the end of the run: read files are removed when the item that read them succeeded */
	public boolean finalizeAction()
	{
		// When nothing was read there is nothing to keep or delete.
		if (readFiles.isEmpty())
			return true;
		if (wfItem != null && (com.norsalor.bridgegate.workflow.IWorkflowStatus.STATUS_ERROR.equals(wfItem.getStatus())
				|| wfSession != null && wfSession.isCommunicationFailure()))
			return rollback();
		return commit();
	}

	public boolean isServiceSupported() { return false; }

	public HashMap getDefaultSessionVarValues()
	{
		HashMap m = new HashMap();
		m.put("FILENAME", "");
		m.put("FILE_LOCATION", "");
		return m;
	}

	public ArrayList getInboundLocalizedSessionVars() { return localized("FILENAME", "FILE_LOCATION", "DATA_SIZE", "FILE_DATE"); }
	public ArrayList getOutboundLocalizedSessionVars() { return localized("FILENAME", "DATA_SIZE"); }

	private static ArrayList localized(String... keys)
	{
		ArrayList l = new ArrayList();
		for (String k : keys)
			l.add(LocalizedText.getLocalizedString(k));
		return l;
	}

	/**
	 * Returns the key whose localized text equals name, or name itself when no key matches.
	 */
	private static String core(String name, String... keys)
	{
		for (String k : keys)
			if (LocalizedText.getLocalizedString(k).equals(name))
				return k;
		return name;
	}

	public String getInboundCoreSessionVar(String name) { return core(name, "FILENAME", "FILE_LOCATION", "DATA_SIZE", "FILE_DATE"); }
	public String getOutboundCoreSessionVar(String name) { return core(name, "FILENAME", "DATA_SIZE"); }
	public String getInboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }
	public String getOutboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }

	public List<AdapterArg> getInboundArgumentNames()
	{
		List<AdapterArg> l = new ArrayList<AdapterArg>();
		l.add(text("LBL_FILE_LOCATION", "FILE_LOCATION"));
		l.add(text("LBL_FILENAMEMASK", "FILENAMEMASK"));
		return l;
	}

	public List<AdapterArg> getOutboundArgumentNames()
	{
		List<AdapterArg> l = new ArrayList<AdapterArg>();
		l.add(text("LBL_FILE_LOCATION", "FILE_LOCATION"));
		l.add(text("LBL_FILENAME", "FILENAME"));
		return l;
	}

	/**
	 * Builds a TEXT argument labelled with the localized text of label and keyed by key.
	 */
	private static AdapterArg text(String label, String key)
	{
		return new AdapterArg("TEXT", LocalizedText.getLocalizedString(label), key, new String[] { key }, new String[] { "" }, "", "");
	}

	@Override
	public Object clone()
	{
		// The copy gets its own empty read list, so it does not share or skip the original's
		// files.
		FileAdapter a = (FileAdapter) super.clone();
		a.readFiles = new ArrayList<File>();
		return a;
	}
}
