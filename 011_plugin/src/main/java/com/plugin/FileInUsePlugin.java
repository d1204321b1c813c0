package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Base of the plugins that check whether a file is in use; a subclass lists the open files of its
 * platform in getFilesInUse.
 *
 * <table class="datasource">
 * <tr><th>Plugin Inbound Variable Name</th><th>Description</th></tr>
 * <tr><td>FILE_LOCATION</td><td>Full path of the file to check.</td></tr>
 * <tr><td>SHELL</td><td>(Optional) Shell used to run the check; defaults to /bin/sh.</td></tr>
 * </table>
 *
 * <table class="datasource">
 * <tr><th>Plugin Outbound Variable Name</th><th>Description</th></tr>
 * <tr><td>FILE_IN_USE</td><td>true when the file is open, else false.</td></tr>
 * <tr><td>FILES_IN_USE</td><td>The open files found, separated by commas.</td></tr>
 * </table>
 */
public abstract class FileInUsePlugin extends PluginBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Ends with an opening quote, so the path appended after it needs a closing quote.
	 */
	protected static final String DEFAULT_FUSER_COMMAND = "fuser \"";

	protected String defaultShell = "/bin/sh";

	/** Returns the absolute paths of the open files at fileLocation */
	protected abstract HashSet<String> getFilesInUse(String fileLocation);

	protected boolean isWindows() {
		// Matches any os.name that contains WINDOWS, in any case.
		return System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") >= 0;
	}

	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("FILE_IN_USE_PLUGIN_DESCRIPTION");
	}

	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {
		String fileLocation = args.get("FILE_LOCATION");
		// A missing or blank location is refused before any check runs.
		if (fileLocation == null || fileLocation.trim().isEmpty()) {
			throw new BridgeGateException("FILE_LOCATION is required");
		}
		if (args.get("SHELL") != null) {
			defaultShell = args.get("SHELL");
		}
		HashSet<String> files = getFilesInUse(fileLocation);
		HashMap<String, String> out = new HashMap<String, String>();
		// The input is made absolute so it can match the absolute paths from getFilesInUse. A
		// relative location is resolved against the working directory.
		out.put("FILE_IN_USE", String.valueOf(files.contains(new File(fileLocation).getAbsolutePath())));
		// An empty set gives "". The order follows the HashSet's iteration.
		out.put("FILES_IN_USE", String.join(",", files));
		return out;
	}

	public ArrayList getInboundArgumentNames() {
		ArrayList<String> names = new ArrayList<String>();
		names.add("FILE_LOCATION");
		names.add("SHELL");
		return names;
	}

	public ArrayList getOutboundMapNames() {
		ArrayList<String> names = new ArrayList<String>();
		names.add("FILE_IN_USE");
		names.add("FILES_IN_USE");
		return names;
	}
}
