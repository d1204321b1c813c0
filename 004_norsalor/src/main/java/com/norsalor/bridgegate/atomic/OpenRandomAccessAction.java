/*
 * When executed, opens the file in read-write mode, creating it if absent, and returns the handle;
 * close() closes that handle. The handle is transient, so close must follow execute on the same
 * instance.
 */
package com.norsalor.bridgegate.atomic;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class OpenRandomAccessAction extends OpenFileAction {

	private static final long serialVersionUID = 1L;
	private transient RandomAccessFile out;
	
	OpenRandomAccessAction(File original) {
		super(original,false);
	}

	@Override
	protected Object execute() throws IOException {
		out = new RandomAccessFile(original,"rw");
		return out;
	}

	@Override
	protected void close() throws IOException {
		out.close();
	}

}
