package com.norsalor.bridgegate.atomic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * A set of file writes that stand or fall together. Each file is opened through the transaction; end()
 * then keeps all the writes (after shouldCommit(true)) or puts every file back as it was. The list of
 * opened files is journalled in the transaction's directory so that the manager can undo an unfinished
 * transaction at the next start.
 */
public class Transaction {

	static final String JOURNAL = "journal.ser";
	private final File dir;
	private final ArrayList<OpenFileAction> actions = new ArrayList<>();
	private boolean commit;
	private boolean ended;

	Transaction(File dir) {
		this.dir = dir;
	}

	private Object open(OpenFileAction action) throws IOException, TransactionException {
		if (ended) throw new TransactionException("The transaction has ended");
		// Backups are numbered by position, so the first file opened is backed up to 1.bak and the
		// second to 2.bak.
		Object file = action.open(new File(dir, (actions.size() + 1) + ".bak"));
		// The action joins the list only after open succeeded, so a failed open is neither
		// journalled nor rolled back.
		actions.add(action);
		// The whole list is rewritten after every open, so a crash at any point leaves a journal
		// of every file touched so far.
		journal();
		return file;
	}

	public OutputStream openOutputStream(File file) throws IOException, TransactionException {
		return (OutputStream) open(new OpenOutputStreamAction(file));
	}

	public RandomAccessFile openRandomAccess(File file) throws IOException, TransactionException {
		return (RandomAccessFile) open(new OpenRandomAccessAction(file));
	}

	private void journal() throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, JOURNAL)))) {
			out.writeObject(actions);
		}
	}

	/** Whether end() keeps the writes (true) or undoes them (false, the default). */
	public void shouldCommit(boolean commit) {
		this.commit = commit;
	}

	/** Closes the files, then keeps or undoes the writes; a failed undo leaves the files inconsistent. */
	public void end() throws InconsistentStateException, TransactionException {
		if (ended) throw new TransactionException("The transaction has already ended");
		ended = true;
		boolean closeFailed = false;
		try {
			for (OpenFileAction a : actions) a.close();
		} catch (IOException e) {
			// A failed close forces a rollback; closeFailed only reports it when a commit had been
			// asked for.
			closeFailed = commit;
			commit = false;
		}
		try {
			TransactionManager.finish(actions, commit);
			// The directory goes only after finish succeeded; otherwise it stays for the manager
			// to roll back at the next start.
			TransactionManager.delete(dir);
		} catch (IOException e) {
			throw new InconsistentStateException(e);
		}
		// Reached only after the rollback itself succeeded.
		if (closeFailed) throw new TransactionException("A file could not be closed; the writes were undone");
	}
}
