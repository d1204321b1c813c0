/*
 * Copies a native library packed as a classpath resource under /native/<bits>/ into the lib folder
 * below the root directory, then loads it into the JVM. The bit width comes from JVM properties,
 * with the OS architecture as a fallback. Any failure in extracting or loading is logged and
 * rethrown as BridgeGateException.
 */
package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Library {
	
		/**
		 * The Sun/Oracle property is tried first, then the IBM one; each gives "32" or "64".
		 */
		private static String getBits() {
		String bits = System.getProperty("sun.arch.data.model");
		
		if(bits == null) {
			bits = System.getProperty("com.ibm.vm.bitmode");
		}
		
		// fall back to the OS architecture, 32 bit unless amd64
		if(bits == null) {
			// Only "amd64" counts as 64 bit, so an os.arch of "x86_64" or "aarch64" selects the
			// 32-bit folder.
			bits = "amd64".equals(System.getProperty("os.arch")) ? "64" : "32";
		}
		
		return bits;
	}
		
	private static InputStream getSource(String name) {
		String bits = getBits();
		// TODO: Add OS name as well
		
		InputStream in = Library.class.getResourceAsStream("/native/" + bits + "/" + name);
		
		// Null when no resource exists for this name and bit width; extractLibrary then fails
		// during the copy.
		return in;
	}
	
	private static File getTargetPath() {
		File home = new File(BridgeGateController.getInstance().getBridgeGateRootDir());
		
		File target = new File(home, "/lib");
		
		// Failing to create the folder is only logged; the error shows up when the output file is
		// opened.
		if (!target.exists() && !target.mkdirs()) {
			Log.warn(Library.class, "Could not create target directory for native library");
		}
		
		return target;
	}
	
	public static File extractLibrary(String name) throws BridgeGateException {
		try {
			InputStream in = getSource(name);
			File fileOut = new File(getTargetPath(), name);
			// FileUtils.openOutputStream creates missing parent directories and overwrites an
			// existing file.
			OutputStream out = FileUtils.openOutputStream(fileOut);

			// Extract the DLL to the target directory
			IOUtils.copy(in, out);
			
			// Tidy up the streams
			in.close();
			out.close();
			
			return fileOut;
		} catch (Exception e) {
			Log.warn(Library.class, "Could not extract library " + name);
			
			throw new BridgeGateException("Failed to extract required DLL",e);
		}
	}
	
	public static void loadLibrary(String name) throws BridgeGateException{
		try {	
			File library = extractLibrary(name);
			// System.load requires an absolute path, unlike System.loadLibrary.
			System.load(library.getAbsolutePath());
		} catch (Exception e) {
			Log.warn(Library.class, "Could not load library " + name);
			
			throw new BridgeGateException("Failed to load required DLL",e);
		}
	}
}
