/*
 * ZIP driver for the TrueZIP library that reports -1 as its compression level instead of the
 * inherited value.
 */
package com.norsalor.bridgegate.compressor;

import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.socket.IOPoolProvider;

public class OverrideZipDriver extends ZipDriver {
    public OverrideZipDriver(IOPoolProvider ioPoolProvider) {
	super(ioPoolProvider);
    }

    @Override
    public int getLevel() {
	return (-1); //default compression level
    }
}
