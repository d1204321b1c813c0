package com.norsalor.bridgegate.adapter.file;

import com.norsalor.bridgegate.plugin.Iplugin;

import java.io.File;
import java.util.List;

/**
 * The IGetDataFileFilter is the interface for a plugin to filter the files to
 * be processed after the file(s) have been retrieved.
 */
public interface IGetDataFileFilter extends Iplugin {

	/**
	 * Key names under which the location, input files and filtered result are passed to the
	 * plugin.
	 */
	public final static String FILE_LOCATION = "FILE_LOCATION";

	public final static String FILES_TO_FILTER = "FILES_TO_FILTER";

	public final static String FILTERED_FILES = "FILTERED_FILES";

	/**
	 * Returns the subset of filesToFilter to process for the given location.
	 */
	List<File> filter(String location, List<File> filesToFilter);

}
