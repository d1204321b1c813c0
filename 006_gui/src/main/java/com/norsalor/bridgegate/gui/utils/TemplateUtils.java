/*
 * Moves files and folder trees within the account root, using paths relative to it, and copies
 * instead when keepSource is set. Every public method delegates to the one recursive move. Each
 * returns true when any part failed and appends the reason to messages.
 */
package com.norsalor.bridgegate.gui.utils;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Moves an account's files from one workflow group to another in the local account root (paths
 * relative to it), reporting each failure in the messages. Each returns true on a critical error
 * (the file could not be moved).
 */
public class TemplateUtils {

	/**
	 * A directory is handled entry by entry under the same name; for example, moving a to b moves
	 * a/x.xml to b/x.xml. Any failed child returns true before deletion or recording, so a partly
	 * moved folder stays.
	 */
	static boolean move(String from, String to, StringBuffer messages, ArrayList affected, boolean keepSource) {
		String root = BridgeGateController.getInstance().getAccountRootDir();
		File src = new File(root, from), dst = new File(root, to);
		try {
			// Destination parent folders are created first, because Files.move and Files.copy do
			// not create them.
			dst.getParentFile().mkdirs();
			if (src.isDirectory()) {
				boolean failed = false;
				// The |= keeps the loop going after a failure, so every child is tried and every
				// error is reported.
				for (File f : src.listFiles()) failed |= move(from + "/" + f.getName(), to + "/" + f.getName(), messages, affected, keepSource);
				if (failed) return true;
				if (!keepSource) src.delete();
			} else if (keepSource) {
				Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// The path is recorded only on success, after the children, so a directory follows its
			// files in the list.
			if (affected != null) affected.add(to);
			return false;
		} catch (Exception e) {
			// Any exception, including a missing source, ends with a message line and a return of
			// true.
			messages.append("Unable to move " + from + " to " + to + ": " + e.getMessage() + "\r\n");
			return true;
		}
	}

	public static boolean moveInboundTemplate(String from, String to, StringBuffer messages, ArrayList affected, boolean keepSource) {
		return move(from, to, messages, affected, keepSource);
	}

	public static boolean moveOutboundTemplate(String from, String to, StringBuffer messages, ArrayList affected, boolean keepSource) {
		return move(from, to, messages, affected, keepSource);
	}

	public static boolean moveSchedule(String from, String to, StringBuffer messages, ArrayList affected, boolean keepSource) {
		return move(from, to, messages, affected, keepSource);
	}

	public static boolean moveWorkflow(String from, String to, StringBuffer messages, ArrayList affected, boolean keepSource) {
		return move(from, to, messages, affected, keepSource);
	}

	public static boolean moveMiscFile(String from, String to, StringBuffer messages) {
		return move(from, to, messages, null, false);
	}

	public static boolean moveRecycleBinFolder(String from, String to, StringBuffer messages) {
		return move(from, to, messages, null, false);
	}
}
