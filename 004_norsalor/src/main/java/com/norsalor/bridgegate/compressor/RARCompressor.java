/*
 * Reads RAR archives with junrar. extract writes every entry into a folder and returns the bare
 * file names, and getFileAsBytes and getFileAsString pull one entry into memory. Each method that
 * would add to an archive throws UnsupportedOperationException. A null or empty password opens the
 * archive without one.
 */
package com.norsalor.bridgegate.compressor;

import com.github.junrar.Archive;
import com.github.junrar.Junrar;
import com.github.junrar.rarfile.FileHeader;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * RAR archives through junrar: they can be read and extracted; the RAR format cannot be written,
 * so the methods that add files refuse.
 */
public class RARCompressor implements ICompressor, Cloneable
{
	/**
	 * Returns the exception rather than throwing it, so each method can write throw readOnly() and
	 * compile whatever its return type.
	 */
	private static UnsupportedOperationException readOnly()
	{
		return new UnsupportedOperationException("RAR archives can only be extracted");
	}

	public boolean appendFromArchive(String folder, File compFile, WFSession s, IWorkflowItem caller, String prefix) { throw readOnly(); }
	public boolean appendFromArchive(String folder, File compFile, WFSession s, IWorkflowItem caller, String prefix, String filter) { throw readOnly(); }
	public boolean addFile(String folder, String fileName, File compFile, WFSession s) { throw readOnly(); }
	public DataStream addFiles(String folder, HashMap<String, String> filemap, WFSession s, IWorkflowItem caller) { throw readOnly(); }
	public DataStream addFiles(String folder, HashMap<String, String> filemap, WFSession s, IWorkflowItem caller, String prefix) { throw readOnly(); }
	public DataStream addFiles(String folder, WFSession s, IWorkflowItem caller) { throw readOnly(); }
	public DataStream addFiles(String folder, WFSession s, IWorkflowItem caller, String filter) { throw readOnly(); }

	public String[] extract(String archive, String folder, WFSession s, IWorkflowItem caller, IAdapter adapter) throws Exception
	{
		return extract(archive, folder, s, caller, adapter, null);
	}

	/** extracts the archive into the folder; returns the names of the files extracted */
	public String[] extract(String archive, String folder, WFSession s, IWorkflowItem caller, IAdapter adapter, String password) throws Exception
	{
		// Creates the folder and any missing parents first; mkdirs returning false for a folder
		// that already exists is ignored.
		new File(folder).mkdirs();
		List<File> files = password == null || password.isEmpty() ? Junrar.extract(archive, folder) : Junrar.extract(archive, folder, password);
		String[] names = new String[files.size()];
		// getName keeps only the last part of each extracted file's path, so a file extracted to
		// folder/dir/a.txt is reported as a.txt.
		for (int i = 0; i < names.length; i++)
			names[i] = files.get(i).getName();
		return names;
	}

	public byte[] getFileAsBytes(String archive, String filepath, String password) throws Exception
	{
		try (Archive a = password == null || password.isEmpty() ? new Archive(new File(archive)) : new Archive(new File(archive), password))
		{
			// Both sides are turned to forward slashes, so a request for dir/a.txt finds an entry
			// stored as dir\a.txt; otherwise the comparison is exact, and the first match wins.
			for (FileHeader h : a.getFileHeaders())
				if (h.getFileName().replace('\\', '/').equals(filepath.replace('\\', '/')))
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					a.extractFile(h, bos);
					return bos.toByteArray();
				}
		}
		// No matching entry gives null, which getFileAsString passes on as null.
		return null;
	}

	public String getFileAsString(String archive, String filepath, String password) throws Exception
	{
		byte[] b = getFileAsBytes(archive, filepath, password);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen, because the class implements Cloneable; the copy is shallow, which is
			// enough as the class holds no fields.
			throw new IllegalStateException(e);
		}
	}
}
