/*
 * Returns compressors either by type name or by a file's identified format. Prototypes are built
 * from the controller's compression settings and rebuilt on the next lookup after pathsChanged is
 * called, and each lookup returns a clone.
 */
package com.norsalor.bridgegate.compressor;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CompressorFactory {
    /**
     * Keys are TYPE values exactly as configured; values are prototypes that callers only ever
     * receive as clones.
     */
    private static volatile HashMap compressorMap = null;

    private static volatile boolean pathsChanged = true; //this is just to initiate the compressor factory once, the first time for both

    public static ICompressor getCompressor(String compressorType) {
	ICompressor retCompressor = null;

	if (pathsChanged || compressorMap == null) {
	    setCompressorMap();
	}

	// A null type or an empty map yields a new ZipCompressor, while a type with no entry yields
	// null. Keys are case-sensitive.
	if (compressorType != null && compressorMap.size() != 0) {
	    ICompressor compressor = (ICompressor) compressorMap.get(compressorType);
	    if (compressor != null) {
		retCompressor = (ICompressor) compressor.clone();
	    }
	} else {
	    retCompressor = new ZipCompressor();
	}

	return retCompressor;
    }

    public static ICompressor getCompressor(File compressedFile) {
	ICompressor compressor = null;
	ICompressor retCompressor = null;

	if (pathsChanged || compressorMap == null) {
	    setCompressorMap();
	}

	FormatDescription desc = FormatIdentification.identify(compressedFile);
	// Same fallback rules, keyed on the identified format's short name.
	if (desc != null && compressorMap.size() != 0) {
	    compressor = (ICompressor) compressorMap.get(desc.getShortName());
	    if (compressor != null) {
		retCompressor = (ICompressor) compressor.clone();
	    }
	} else {
	    retCompressor = new ZipCompressor();
	}
	return retCompressor;
    }

    public static void setCompressorMap() {
	// Cleared first, so a pathsChanged call made during the rebuild forces another one.
	pathsChanged = false;
	HashMap newMap = new HashMap();
	Map<String, Map<String, String>> compList = (BridgeGateController.getInstance()).getCompressionMap();
	Map<String, String> compressorProps = null;
	String key = "";
	String compType = "";
	Iterator<String> it = compList.keySet().iterator();
	while (it.hasNext()) {
	    key = it.next();
	    compressorProps = compList.get(key);
	    compType = compressorProps.get("TYPE");
	    // These six types match in any case and share ZipCompressor, RAR must be upper case, and
	    // other types are skipped.
	    if (compType.equalsIgnoreCase("ZIP") || compType.equalsIgnoreCase("GZ") || compType.equalsIgnoreCase("TGZ") ||
		compType.equalsIgnoreCase("TAR") || compType.equalsIgnoreCase("JAR") || compType.equalsIgnoreCase("BZIP2")) {
		newMap.put(compType, new ZipCompressor());
	    } else if (compType.equals("RAR")) {
		newMap.put(compType, new RARCompressor());
	    }
	}
	// Swapped in whole, so readers never see a half-built map.
	compressorMap = newMap;

    }

    public static void pathsChanged() {
	pathsChanged = true;
    }
}
