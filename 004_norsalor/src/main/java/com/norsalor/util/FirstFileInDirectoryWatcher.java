/*
 * Finds a file whose name matches a glob in one directory, first by scanning what is already there
 * and otherwise by waiting for new entries to be created. The constructor runs the scan through
 * FirstFileFinder. If that finds nothing, it registers the directory with a WatchService for
 * ENTRY_CREATE events. FindOrWait then polls the service in pollInterval steps. It stops on a name
 * match, on timeout, on interrupt, or when no watched key remains valid. Callers construct, call
 * FindOrWait, read getFilename and getTimeItTook, and then close.
 */
package com.norsalor.util;

import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FirstFileInDirectoryWatcher implements AutoCloseable
{
	/**
	 * Holds only the matched file's name, without its directory, and stays null until a match is
	 * found.
	 */
	private String filename       = null;

	private final PathMatcher matcher;
	private final WatchService watcher;
	/**
	 * Maps each WatchKey to its directory so that the relative names in events can be resolved to
	 * paths; stays null when the initial scan already found a file.
	 */
	private final Map<WatchKey, Path> keys;
	private boolean trace = false;

	private int timeOutInSeconds    = 0;
	private int pollIntervalInMillis = 0;
	private long startTime = 0;
	/**
	 * Milliseconds since setStartTime, refreshed by setDif and reported by getTimeItTook.
	 */
	private long timeDif = 0;

	/**
	 *
	 * @param directory where we will be watching.
	 * @param filemask glob mask the file name must match.
	 * @param timeOut time out in seconds
	 * @param pollInterval poll interval in milliseconds
	 * @throws IOException
	 */
	public FirstFileInDirectoryWatcher(String directory, String filemask, int timeOut, int pollInterval) throws IOException {

		if (!directoryParameterOK(directory)){
			throw new IOException("Invalid Directory:" + directory);
		}

		// When the scan finds a file, the watch fields stay null and the constructor returns here,
		// so timeOut and pollInterval are not checked in that case.
		FirstFileFinder finder = new FirstFileFinder(directory, filemask);
		//check if file is already found
		if (finder.found()){
			filename = finder.getFilename();
			watcher = null;
			keys = null;
			matcher = null;
			return;
		}
		matcher = FileSystems.getDefault().getPathMatcher("glob:" + filemask);

		timeOutInSeconds     = timeOut;
		pollIntervalInMillis = pollInterval;

		watcher = FileSystems.getDefault().newWatchService();
		keys = new HashMap<WatchKey,Path>();
		startTime = 0;

		Path dirPath = Paths.get(directory);
		// Watches only this one directory for created entries; subdirectories are not registered.
		register(dirPath);
		filename = null;

		//parameter checking
		if ((timeOutInSeconds < 1) ){
			throw new IOException("Time out parameter must be at least 1 sec but got " + timeOutInSeconds);
		}

		if ((pollIntervalInMillis < 10)){
			throw new IOException("Poll interval parameter must be at least 10 millis but got " + pollIntervalInMillis);
		}

		// For example, a 1 second timeout with a 1000 ms poll throws (1000 <= 1000), while a 999
		// ms poll passes.
		if ((timeOutInSeconds * 1000 <= pollIntervalInMillis )){
			throw new IOException("Poll interval greater than time out.(time out in secs, poll interval in millis).");
		}
	}

	private boolean directoryParameterOK(String strDirectory){
		if (strDirectory == null ){
			return false;
		}

		if (strDirectory.isEmpty()){
			return false;
		}

		File dir = new File(strDirectory);

		if (dir == null){
			return false;
		}

		if (!dir.isDirectory()){
			return false;
		}

		if (!dir.canRead()){
			return false;
		}
		return true;
	}

	@Override
	public void close(){
		if (watcher == null){
			return;
		}
		try {
			watcher.close();
		}catch (Exception e)  {
			//do nothing
		}
	}

	private void setStartTime(){
		Calendar now = Calendar.getInstance();
		startTime    = now.getTimeInMillis();
		timeDif      = 0L;
	}

	private void setDif(){
		Calendar now = Calendar.getInstance();
		timeDif      = now.getTimeInMillis() - startTime;
	}

	private boolean timedOut() {
		setDif();
		// With timeOutInSeconds = 5, this returns true once more than 5000 ms have passed since
		// setStartTime.
		return (timeDif  > timeOutInSeconds * 1000);
	}

	public long getTimeItTook(){
		return timeDif;
	}

	public void FindOrWait() {

		// Also resets timeDif to 0, so getTimeItTook returns 0 when the constructor already found
		// the file.
		setStartTime();

		// check if a file was already found
		if (filename != null) {
			return;
		}

		WatchKey key;

		boolean done = false;
		while (!done) {
			try {
				// wait for key to be signaled
				key = watcher.poll(pollIntervalInMillis, TimeUnit.MILLISECONDS);

				// A timeout ends the loop only when the poll returned no key; a key that did
				// arrive is still processed, and the check after its events ends the loop.
				if (timedOut()){
					if (key == null)
						done = true;
				}

			} catch (InterruptedException x) {
				// On interrupt the elapsed time is recorded and filename stays null.
				setDif();
				return;
			}

			if (done){
				break;
			}

			// nothing happened yet, poll again
			if (key == null) {
				continue;
			}

			Path dir = keys.get(key);
			if (dir == null) {
				continue;
			}

			// skip anything under a .ssh directory
			if (dir != null && FileUtil.hasDotSshParent(dir.toFile())){
				Log.debug(getClass(), () -> "FindOrWait() WatchKey includes .ssh dir!!");
				continue;
			}

			// pollEvents drains the events queued on this key since it was last reset.
			for (WatchEvent<?> event: key.pollEvents()) {
				// OVERFLOW means events may have been lost, and it carries no file name to match.
				if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
					continue;
				}

				WatchEvent<Path> ev = cast(event);

				// The event context is relative to the watched directory, so it is resolved
				// against the registered path.
				Path child = dir.resolve(ev.context());

				if (child != null && FileUtil.hasDotSshParent(child.toFile())){
					Log.debug(getClass(), () -> "FindOrWait() WatchKey includes .ssh dir!!");
					continue;
				}

				// Only the last path element is matched. The loop does not break, so if several
				// entries in one batch match, the last one wins.
				if (matcher.matches(child.getFileName())) {
					filename = child.getFileName().toString();
					done        = true;
				}
			}

			if (timedOut()){
				done = true;
			}

			// reset key and remove from set if directory no longer accessible
			boolean valid = key.reset();
			if (!valid) {
				keys.remove(key);
				// all directories are inaccessible
				if (keys.isEmpty()) {
					break;
				}
			}
		}
		setDif();
	}

	/**
	 * The unchecked cast holds because ENTRY_CREATE events on a directory key carry a Path
	 * context.
	 */
	static <T> WatchEvent<T> cast(WatchEvent<?> event) {
		return (WatchEvent<T>)event;
	}


	public String getFilename() {
		return filename;
	}

	/**
	 * Paths for which FileUtil.hasDotSshParent returns true are not registered. Otherwise the
	 * directory is registered for ENTRY_CREATE only and recorded in keys.
	 */
	private void register(Path dir) throws IOException {
		if (dir != null && FileUtil.hasDotSshParent(dir.toFile())){
			Log.debug(getClass(), () -> "register() Path includes .ssh dir!!");
			return;
		}

		WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
		// When trace is set, prints whether the key is new or now maps to a different path.
		if (trace) {
			Path prev = keys.get(key);
			if (prev == null) {
				System.out.format("register: %s\n", dir);
			} else {
				if (!dir.equals(prev)) {
					System.out.format("update: %s -> %s\n", prev, dir);
				}
			}
		}
		keys.put(key, dir);
	}
}
