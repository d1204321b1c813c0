package com.norsalor.bridgegate.atomic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opens the file as a new output stream (its old content is replaced).
 */
class OpenOutputStreamAction extends OpenFileAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Transient because the journal serializes this action and a stream cannot be written; after
	 * recovery it is null, hence the check in close().
	 */
	private transient FileOutputStream out;

	OpenOutputStreamAction(File original) {
		super(original, true);
	}

	@Override
	protected Object execute() throws IOException {
		out = new FileOutputStream(original);
		return out;
	}

	@Override
	protected void close() throws IOException {
		if (out != null) out.close();
	}
}
