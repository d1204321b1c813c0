package com.norsalor.bridgegate.services.as2;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.io.File;

/**
 * Starts the AS2 listeners and senders: with a local AS2 server (AS2ServerLocal), the AS2Server
 * program runs in its own JVM on this engine's class path, and stops with the engine.
 */
public class AS2Manager {

	private static AS2Manager instance;

	/** True while the AS2 server is being started; adapters then skip the remote-inbox path. */
	public volatile boolean performingStartupCheck = false;

	private Process process;

	public static synchronized AS2Manager getInstance() {
		if (instance == null) {
			instance = new AS2Manager();
			// Started inside the synchronized getInstance, so only one AS2Server process is
			// started.
			instance.start();
		}
		return instance;
	}

	private void start() {
		if (!BridgeGateController.getInstance().isAS2ServerLocal()) {
			return;
		}
		performingStartupCheck = true;
		try {
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			// Runs with the same Java installation and class path as this engine.
			ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.norsalor.as2.app.AS2Server");
			pb.redirectErrorStream(true).redirectOutput(new File(BridgeGateController.getInstance().AS2Root, "as2server.log"));
			// The directory is made before start, which opens the log file there.
			new File(BridgeGateController.getInstance().AS2Root).mkdirs();
			process = pb.start();
			Log.info(getClass(), "AS2Server started");
		} catch (Exception e) {
			Log.error(getClass(), "Unable to start AS2Server " + e.getMessage(), e);
		} finally {
			// Cleared even when the start fails, so adapters do not skip the remote-inbox path for
			// good.
			performingStartupCheck = false;
		}
	}

	public static synchronized void shutdown() {
		if (instance != null && instance.process != null) {
			instance.process.destroy();
		}
		// Cleared, so the next getInstance starts a new server.
		instance = null;
	}
}
