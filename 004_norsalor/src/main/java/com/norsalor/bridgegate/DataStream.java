package com.norsalor.bridgegate;

import com.norsalor.bridgegate.db.CustomCharPersister;
import com.norsalor.charset.CustomCharMapping;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The data a workflow item reads or writes: either a file (kept under the transaction's
 * archive directory) or, for small in-memory transfers, a byte stream.
 */
public class DataStream implements java.io.Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private File file;
	private ByteArrayOutputStream mStream;
	private String dataType;
	private String encoding;
	private boolean archiveTempFile;

	public DataStream() {
	}

	public DataStream(File file) {
		this.file = file;
	}

	public DataStream(ByteArrayOutputStream stream) {
		this.mStream = stream;
	}

	public DataStream(StringBuffer data) {
		mStream = new ByteArrayOutputStream();
		byte[] b = data.toString().getBytes(StandardCharsets.UTF_8);
		mStream.write(b, 0, b.length);
		// The encoding is recorded as UTF-8 to match how the bytes were written.
		encoding = "UTF-8";
	}

	/** Takes over the source (file or memory) and settings of another stream. */
	public void setDataStream(DataStream other) {
		file = other.file;
		mStream = other.mStream;
		dataType = other.dataType;
		encoding = other.encoding;
		archiveTempFile = other.archiveTempFile;
	}

	public File getFile() { return file; }
	/**
	 * Setting a file drops the memory data, so the file takes over. Passing null keeps the memory
	 * stream.
	 */
	public void setFile(File f) { file = f; if (f != null) mStream = null; }
	public ByteArrayOutputStream getMStream() { return mStream; }
	/**
	 * The file is not cleared here. When both are set, every read uses the file.
	 */
	public void setMStream(ByteArrayOutputStream s) { mStream = s; }
	public String getDataType() { return dataType; }
	public void setDataType(String s) { dataType = s; }
	public String getEncoding() { return encoding; }
	public void setEncoding(String s) { encoding = s; }
	public boolean isArchiveTempFile() { return archiveTempFile; }
	public void setArchiveTempFile(boolean b) { archiveTempFile = b; }
	public String getFileName() { return file == null ? null : file.getName(); }
	public String getFileLocation() { return file == null ? null : file.getAbsoluteFile().getParent(); }
	public String getFileAbsolutePath() { return file == null ? null : file.getAbsolutePath(); }

	public void setFileName(String name) {
		// The current folder is kept. With no file or no parent folder, the new name is relative
		// to the working directory.
		file = new File(file == null || file.getParentFile() == null ? null : file.getParentFile().getPath(), name);
	}

	public void setFileLocation(String location) {
		file = new File(location, file == null ? "" : file.getName());
	}

	/** The file; an in-memory stream is first written to a temporary file when toFile is set. */
	public File getFile(boolean toFile) {
		return getFile(toFile, true);
	}

	public File getFile(boolean toFile, boolean deleteOnExit) {
		// Memory data is turned into a file only once. After that the stream is file based and the
		// buffer is released.
		if (file == null && toFile && mStream != null) {
			try {
				File f = File.createTempFile("bgds", ".DAT");
				// The default overload asks for the temporary file to be deleted when the JVM
				// exits.
				if (deleteOnExit) f.deleteOnExit();
				Files.write(f.toPath(), mStream.toByteArray());
				file = f;
				mStream = null;
			} catch (IOException e) {
				// If the write fails, null is returned and the data stays in memory.
				return null;
			}
		}
		return file;
	}

	public long getDataStreamSize() {
		// The file's length wins over the buffer's size. With neither set the size is 0.
		return file != null ? file.length() : mStream != null ? mStream.size() : 0;
	}

	/** True when there is data to read. */
	public boolean checkDataCollector() {
		return getDataStreamSize() > 0;
	}

	public InputStream getAsInputStream() throws IOException {
		// With neither a file nor a buffer, this reads as empty instead of failing.
		return file != null ? new FileInputStream(file) : new ByteArrayInputStream(mStream == null ? new byte[0] : mStream.toByteArray());
	}

	public java.io.BufferedReader getAsBufferedReader(String charsetName) throws IOException {
		// The charset is taken from the argument, then from the stream's own encoding, then
		// defaults to UTF-8.
		return new java.io.BufferedReader(new java.io.InputStreamReader(getAsInputStream(), charsetName != null ? charsetName : encoding != null ? encoding : "UTF-8"));
	}

	public String getAsString(String charsetName) throws IOException {
		return new String(getAsByteArray(), charsetName != null ? charsetName : encoding != null ? encoding : "UTF-8");
	}

	public byte[] getAsByteArray() throws IOException {
		return file != null ? Files.readAllBytes(file.toPath()) : mStream == null ? new byte[0] : mStream.toByteArray();
	}

	/** A collector over the data, with the built-in custom character mapping of that name when one is given. */
	public DataCollector getDataCollector(String charsetName, String customCharMapping) throws Exception {
		CustomCharMapping ccm = null;
		if (customCharMapping != null && customCharMapping.length() > 0)
			for (Object o : CustomCharPersister.getInstance().loadMappings("", true))
				if (customCharMapping.equals(((CustomCharMapping) o).getName())) ccm = (CustomCharMapping) o;
		DataCollector dc = new DataCollector(new BufferedInputStream(getAsInputStream()), charsetName != null ? charsetName : encoding != null ? encoding : "UTF-8", ccm);
		dc.setSize(getDataStreamSize());
		return dc;
	}

	/** Copies the data to the path given (missing folders are made); true on success. */
	public boolean copyFile(String path, Object options) {
		return copyFile(path, true, options);
	}

	public boolean copyFile(String path, boolean overwrite, Object options) {
		try {
			File target = new File(path);
			// Folders are created before the overwrite check, so they exist even when the copy is
			// refused.
			if (target.getParentFile() != null) target.getParentFile().mkdirs();
			if (target.exists() && !overwrite) return false;
			// The whole data is held in memory for the copy.
			Files.write(target.toPath(), getAsByteArray());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Moves the file to location/fileName and points the stream at it; data held in memory is
	 * written there instead. True on success.
	 */
	public boolean moveFile(String location, String fileName) {
		if (file == null && mStream == null) return false;
		try {
			File target = new File(location, fileName);
			if (target.getParentFile() != null) target.getParentFile().mkdirs();
			if (file == null)
				Files.write(target.toPath(), mStream.toByteArray());
			else
				Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Memory data written to the target is dropped once the stream points at the file.
			setFile(target);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Renames the file to its name plus "." + ext; the stream then points at the new name. */
	public boolean renameExt(String ext) {
		// For example, "a.dat" with "bak" becomes "a.dat.bak".
		return file != null && renameTo(new File(file.getPath() + "." + ext));
	}

	/** Renames the file to finalFileName + "." + ext in the same folder. */
	public boolean renameExt(String ext, String finalFileName) {
		return file != null && renameTo(new File(file.getAbsoluteFile().getParentFile(), finalFileName + "." + ext));
	}

	private boolean renameTo(File target) {
		// If the rename fails, the stream keeps pointing at the old file.
		if (!file.renameTo(target)) return false;
		file = target;
		return true;
	}

	public boolean delete() {
		// The memory data is dropped even when deleting the file fails.
		boolean ok = file == null || file.delete();
		mStream = null;
		return ok;
	}

	public void close() {
		// Only the memory data is released; a file is left on disk.
		mStream = null;
	}

	@Override
	public DataStream clone() {
		DataStream ds = new DataStream();
		ds.setDataStream(this);
		return ds;
	}
}
