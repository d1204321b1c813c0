/*
 * Writes and reads zip archives with zip4j. append and addFiles create the archive's parent
 * folders, open the archive with zip() and add each file under a bare name from params(), so
 * entries sit at the archive's root. extractZipFile and getFileAsBytes open the archive the same
 * way. A null or empty password means a plain archive; any other password means AES-encrypted
 * entries. Each method closes the ZipFile it opened before returning.
 */
package com.norsalor.bridgegate.compressor;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Zip archives through zip4j. The last String argument of the archive methods is the archive's
 * password: with one, entries are written AES encrypted and read with it.
 */
public class ZipCompressor implements ICompressor, Cloneable
{
	private static ZipFile zip(File f, String password)
	{
		return password == null || password.isEmpty() ? new ZipFile(f) : new ZipFile(f, password.toCharArray());
	}

	private static ZipParameters params(String entryName, String password)
	{
		ZipParameters p = new ZipParameters();
		p.setFileNameInZip(entryName);
		// Encryption is turned on only for a non-empty password, and the entry name alone decides
		// where the file lands inside the archive.
		if (password != null && !password.isEmpty())
		{
			p.setEncryptFiles(true);
			p.setEncryptionMethod(EncryptionMethod.AES);
		}
		return p;
	}

	/** the files of the folder whose names match the glob filter (all without one) */
	private static List<File> files(String folder, String filter)
	{
		// The glob is matched against the file name only, so *.txt selects a.txt but never
		// anything in a subfolder. A missing folder gives an empty list through the null check
		// below, and subfolders themselves are never included.
		PathMatcher m = filter == null || filter.isEmpty() ? null : FileSystems.getDefault().getPathMatcher("glob:" + filter);
		List<File> l = new ArrayList<File>();
		File[] fs = new File(folder).listFiles();
		if (fs != null)
			for (File f : fs)
				if (f.isFile() && (m == null || m.matches(Paths.get(f.getName()))))
					l.add(f);
		return l;
	}

	private static boolean append(List<File> files, File compFile, String password) throws Exception
	{
		if (compFile.getParentFile() != null)
			compFile.getParentFile().mkdirs();
		ZipFile z = zip(compFile, password);
		for (File f : files)
			z.addFile(f, params(f.getName(), password));
		z.close();
		// Returns true whenever no exception occurred; an empty file list still reaches close and
		// returns true.
		return true;
	}

	public boolean appendFromArchive(String folder, File compFile, WFSession s, IWorkflowItem caller, String password) throws Exception
	{
		return append(files(folder, null), compFile, password);
	}

	public boolean appendFromArchive(String folder, File compFile, WFSession s, IWorkflowItem caller, String password, String filter) throws Exception
	{
		return append(files(folder, filter), compFile, password);
	}

	public boolean addFile(String folder, String fileName, File compFile, WFSession s) throws Exception
	{
		List<File> l = new ArrayList<File>();
		l.add(new File(folder, fileName));
		// Passes no password, so the entry is added unencrypted.
		return append(l, compFile, null);
	}

	public DataStream addFiles(String archive, HashMap<String, String> filemap, WFSession s, IWorkflowItem caller) throws Exception
	{
		return addFiles(archive, filemap, s, caller, null);
	}

	/** writes the archive with each source file (key) under its entry name (value's file name) */
	public DataStream addFiles(String archive, HashMap<String, String> filemap, WFSession s, IWorkflowItem caller, String password) throws Exception
	{
		File out = new File(archive);
		if (out.getParentFile() != null)
			out.getParentFile().mkdirs();
		ZipFile z = zip(out, password);
		// The key is the source path, and the entry name is the value's file name, falling back to
		// the key's. {"/tmp/x/a.txt": "out/b.txt"} is stored as b.txt, and {"/tmp/x/a.txt": null}
		// as a.txt.
		for (Map.Entry<String, String> e : filemap.entrySet())
			z.addFile(new File(e.getKey()), params(new File(e.getValue() == null ? e.getKey() : e.getValue()).getName(), password));
		z.close();
		// The returned stream is built on the archive file, not on any one entry.
		return new DataStream(out);
	}

	public DataStream addFiles(String archive, WFSession s, IWorkflowItem caller) throws Exception
	{
		return addFiles(archive, s, caller, null);
	}

	/** writes the archive with the output files the sending item made in the session */
	public DataStream addFiles(String archive, WFSession s, IWorkflowItem caller, String password) throws Exception
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// Only a SendData caller yields outbound files. Any other caller, or one whose listed
		// files no longer exist, leaves the map empty.
		if (caller instanceof SendData)
			for (DataStream ds : s.getTmpOutboundFileNameList(((SendData) caller).getOutboundId()))
				if (ds.getFile() != null && ds.getFile().exists())
					map.put(ds.getFile().getPath(), ds.getFile().getName());
		// With nothing to add, returns null and writes no archive.
		return map.isEmpty() ? null : addFiles(archive, map, s, caller, password);
	}

	public String[] extract(String archive, String folder, WFSession s, IWorkflowItem caller, IAdapter adapter) throws Exception
	{
		return extract(archive, folder, s, caller, adapter, null);
	}

	/** extracts every file of the archive into the folder; returns the extracted names */
	public String[] extract(String archive, String folder, WFSession s, IWorkflowItem caller, IAdapter adapter, String password) throws Exception
	{
		return extractZipFile(folder, null, archive, s, caller, password);
	}

	/** extracts the files of the archive into the folder; returns their names in the archive */
	public String[] extractZipFile(String folder, String contextId, String archive, WFSession s, IWorkflowItem caller, String password) throws Exception
	{
		ZipFile z = zip(new File(archive), password);
		List<String> names = new ArrayList<String>();
		for (FileHeader h : z.getFileHeaders())
			if (!h.isDirectory())
			{
				z.extractFile(h, folder);
				names.add(h.getFileName());
			}
		z.close();
		return names.toArray(new String[0]);
	}

	public byte[] getFileAsBytes(String archive, String filepath, String password) throws Exception
	{
		ZipFile z = zip(new File(archive), password);
		try
		{
			FileHeader h = z.getFileHeader(filepath);
			// An entry path not in the archive gives null instead of an exception.
			if (h == null)
				return null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (InputStream is = z.getInputStream(h))
			{
				byte[] b = new byte[8192];
				// Copies in 8 KB blocks until read returns -1 at the end of the entry.
				for (int n; (n = is.read(b)) > 0;)
					bos.write(b, 0, n);
			}
			return bos.toByteArray();
		}
		finally
		{
			// The finally block closes the archive even when the entry is missing or reading
			// fails.
			z.close();
		}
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
			// Cannot happen, because the class implements Cloneable; the copy is shallow.
			throw new IllegalStateException(e);
		}
	}
}
