package com.norsalor.bridgegate.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 *Simple ThreadFactory that creates daemon threads for the BridgeGate.
 *
 *Threads are named from a root name followed by "-" and a running count of
 *the threads created by this factory.  A shared instance is available from
 *getInstance.
 *
 */
public class DaemonThreadFactory implements ThreadFactory {
    /**
     * Holder class, so the shared factory is created on the first getInstance call, and the JVM
     * makes that creation thread-safe.
     */
    private static class DaemonThreadFactorySingleton {
	public static DaemonThreadFactory SINGLETON = new DaemonThreadFactory();
    }
    private int count = 0;
    private final String rootName;

    /**
     *Create a new ThreadFactory using the root name passed
     * @param name String
     */
    public DaemonThreadFactory(String name) {
	rootName = name;
    }

    /**
     *Return a reference to the shared instance of DaemonThreadFactory, which
     *uses the root name "DaemonThread".
     * @return DaemonThreadFactory
     */
    public static DaemonThreadFactory getInstance() {
	return DaemonThreadFactory.DaemonThreadFactorySingleton.SINGLETON;
    }
    /**
     * Synchronized so that concurrent newThread calls never produce the same number. The first
     * thread gets 1.
     */
    private synchronized int increment() {
	count++;
	return count;
    }

    /**
     * Method of the ThreadFactory interface.  Creates a daemon thread named
     * after the root name and the current count.
     * @param r Runnable
     */
    public Thread newThread(Runnable r) {
	// With the default constructor the threads are named DaemonThread-1, DaemonThread-2, and so
	// on.
	Thread t = new Thread(r, rootName + "-" + increment());
	// Daemon threads do not keep the JVM alive once all non-daemon threads have finished.
	t.setDaemon(true);
	return t;
    }
    /**
     *Create a new ThreadFactory using the name "DaemonThread-nn" where nn is a simple count of the number
     *of threads created by this factory.
     */
    public DaemonThreadFactory() {
	rootName = "DaemonThread";
    }

}
