package com.norsalor.bridgegate.atomic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out file transactions, each with a directory of its own under the manager's directory. At start
 * every transaction left unfinished by a crash is rolled back from its journal; when that fails the files
 * are inconsistent and the manager refuses to start.
 */
public class TransactionManager {

	private final File dir;
	/**
	 * Seeded with the clock so that the names of a new run are unlikely to meet an older trx
	 * directory, which would make mkdirs fail.
	 */
	private final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

	public TransactionManager(File dir) throws IOException, InconsistentStateException {
		this.dir = dir;
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
		File[] left = dir.listFiles(File::isDirectory);
		// Every subdirectory counts as an unfinished transaction; the first one that cannot be
		// rolled back stops the constructor.
		if (left != null) for (File trx : left) recover(trx);
	}

	@SuppressWarnings("unchecked")
	private static void recover(File trx) throws InconsistentStateException {
		File journal = new File(trx, Transaction.JOURNAL);
		try {
			// No journal means no file was opened yet, since the journal is first written after an
			// open, so the directory is simply deleted.
			if (journal.isFile()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(journal))) {
					finish((List<OpenFileAction>) in.readObject(), false);
				}
			}
			delete(trx);
		} catch (IOException | ClassNotFoundException e) {
			throw new InconsistentStateException(e);
		}
	}

	public Transaction beginTransaction() throws IOException {
		File trx = new File(dir, "trx" + counter.incrementAndGet());
		if (!trx.mkdirs()) throw new IOException("Unable to create " + trx);
		return new Transaction(trx);
	}

	static void finish(List<OpenFileAction> actions, boolean commit) throws IOException {
		// Newest first, so a file opened twice ends up restored from its first backup, the state
		// before the transaction.
		for (int i = actions.size() - 1; i >= 0; i--) {
			if (commit) actions.get(i).commit();
			else actions.get(i).rollback();
		}
	}

	static void delete(File f) throws IOException {
		File[] files = f.listFiles();
		if (files != null) for (File c : files) delete(c);
		// The exists check covers a file already gone; listFiles gives null for anything that is
		// not a directory.
		if (f.exists() && !f.delete()) throw new DeleteException(f);
	}
}
