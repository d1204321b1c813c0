package com.plugin;

import com.google.common.base.Splitter;
import com.norsalor.bridgegate.util.commandline.CommandLineRunner;
import com.norsalor.bridgegate.util.commandline.CommandLineSpecification;
import com.norsalor.bridgegate.util.commandline.CommandLineStatus;

import java.io.File;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plugin that checks to see whether a file is in use on Solaris.
 * 
 * <p>Inbound arguments are identical to those defined for {@link FileInUsePlugin}.
 * 
 * <p>Outbound arguments are identical to those defined for {@link FileInUsePlugin}.
 */
@SuppressWarnings("rawtypes")
public class SolarisFileInUsePlugin extends FileInUsePlugin {

	private static final long serialVersionUID = 1L;

	@Override
	protected HashSet<String> getFilesInUse(String fileLocation) {
		HashSet<String> files = new HashSet<String>();
		
		/*
		 *  The fuser command is only run on non-Windows systems.
		 */
		if (!isWindows()) {
			
			String[] cmd = {
					defaultShell, 
					"-c", 
					DEFAULT_FUSER_COMMAND + escapeForDoubleQuotes(fileLocation) + "\""
			};
			
			CommandLineSpecification specs = new CommandLineSpecification();
	        specs.setCmd(cmd);
	        specs.setEncoding(wfSession.getEncoding());
	        
	        // Matches lines of the form "name: pids" where some access code contains an o, meaning
	        // the file is open.
	        Pattern pattern = Pattern.compile(".*:\\s+.*[o]+.*");
	        CommandLineStatus status = new CommandLineRunner().run(specs);
	 
			// fuser writes the file names to standard error, so that stream is parsed rather than
			// standard output.
			for(String filename : Splitter.on("\n").omitEmptyStrings().trimResults().split(status.getProcessErrors())) {
				Matcher m = pattern.matcher(filename);
				if (m.matches()) {
					
					// Keep only the file name in front of the colon
					filename = filename.substring(0, filename.indexOf(":"));
					
					files.add(new File(filename)
							.getAbsolutePath());
					appendStatusMessage(filename + " is open.");
				} 
			}
			
			// Every stderr line, including those for open files, is also reported as an error
			// message.
			appendErrorMessages(Splitter.on("\n").omitEmptyStrings().trimResults().split(status.getProcessErrors()));
		}

		return files;
	}

	/** Escapes the characters that keep a special meaning inside a double-quoted shell string */
	private static String escapeForDoubleQuotes(String value) {
		if (value == null) {
			return null;
		}
		// Backslash, double quote, dollar and backtick each get a leading backslash; a$b becomes
		// a\$b.
		return value.replaceAll("([\\\\\"$`])", "\\\\$1");
	}
}
