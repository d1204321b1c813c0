package com.norsalor.as2.util;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches a file and tells its listeners when the file's modification time changes, checking
 * every interval seconds.
 */
public class FileMonitor
{
	private final File file;
	private final List<FileMonitorListener> listeners = new CopyOnWriteArrayList<FileMonitorListener>();
	private long lastModified;
	private Timer timer;

	/**
	 * The modification time at construction is the baseline, so earlier changes are not reported.
	 * The first check runs after one interval, on a daemon thread that does not keep the JVM
	 * alive. An interval of 0 or less makes Timer.schedule throw IllegalArgumentException.
	 */
	public FileMonitor(File file, int intervalSeconds)
	{
		this.file = file;
		this.lastModified = file.lastModified();
		timer = new Timer("FileMonitor-" + file.getName(), true);
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				check();
			}
		}, intervalSeconds * 1000L, intervalSeconds * 1000L);
	}

	public File getFile() { return file; }
	public void addListener(FileMonitorListener l) { listeners.add(l); }
	public void removeListener(FileMonitorListener l) { listeners.remove(l); }

	/** tells the listeners when the file changed since the last check */
	public void check()
	{
		long m = file.lastModified();
		// Any change counts, also to an earlier time; a deleted file reads as 0 and is reported
		// once.
		if (m != lastModified)
		{
			lastModified = m;
			for (FileMonitorListener l : listeners)
				l.handle(this, file, FileMonitorListener.EVENT_MODIFIED);
		}
	}

	/**
	 * Later calls do nothing; check can still be called directly.
	 */
	public void stop()
	{
		if (timer != null)
			timer.cancel();
		timer = null;
	}
}
