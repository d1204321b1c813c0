package com.norsalor.bridgegate.atomic;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * One file opened for writing inside a transaction. Before the file is opened its old content is copied
 * aside, so that a rollback can put it back (or remove the file if it did not exist); a commit drops the copy.
 * Actions are serializable so that the transaction's journal can undo them after a crash.
 */
abstract class OpenFileAction implements Serializable {

	private static final long serialVersionUID = 1L;
	protected final File original;
	private final boolean truncate;
	private File backup;
	private boolean existed;

	OpenFileAction(File original, boolean truncate) {
		this.original = original;
		this.truncate = truncate;
	}

	/** Opens the file; returns the stream or handle the caller writes to. */
	protected abstract Object execute() throws IOException;

	/** Closes what execute opened. */
	protected abstract void close() throws IOException;

	/** Keeps the current content of the file as backupFile, then opens it. */
	Object open(File backupFile) throws IOException {
		// Recorded before opening, so rollback knows whether to restore the old content or remove
		// the file.
		existed = original.exists();
		if (existed) {
			// A directory is refused rather than copied.
			if (original.isDirectory()) throw new FileExistsException(original);
			Files.copy(original.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			backup = backupFile;
		} else if (original.getParentFile() != null) {
			// Parent directories are made so that execute can create the new file.
			original.getParentFile().mkdirs();
		}
		// Truncation deletes the original only after its content has been copied aside; a failed
		// delete stops before execute.
		if (truncate && existed && !original.delete()) throw new DeleteException(original);
		return execute();
	}

	/** Puts the old content back, or removes a file the transaction created. */
	void rollback() throws IOException {
		// Close errors are ignored: the action may never have opened or may already be closed.
		try { close(); } catch (Exception e) { /* never opened or already closed */ }
		if (existed && backup != null) Files.copy(backup.toPath(), original.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else if (!existed && original.exists() && !original.delete()) throw new DeleteException(original);
		// Rollback ends by removing the backup copy, as a commit does.
		commit();
	}

	/** Drops the copy of the old content. */
	void commit() throws IOException {
		if (backup != null && backup.exists() && !backup.delete()) throw new DeleteException(backup);
	}
}
