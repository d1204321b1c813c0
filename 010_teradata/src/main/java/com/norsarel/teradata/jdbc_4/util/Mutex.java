package com.norsarel.teradata.jdbc_4.util;

import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * A lock that one thread holds at a time; the holder may take it again and must release it as
 * often as it took it.
 */
public class Mutex {
    private final String name;
    private final Log log;
    private Thread owner;
    /**
     * How many times the owner has taken the lock. The lock is free only while owner is null.
     */
    private int count;

    public Mutex(String name, Log log) {
        this.name = name;
        this.log = log;
    }

    /**
     * Blocks until the lock is free or held by this thread. An interrupt during the wait leaves
     * count unchanged.
     */
    public synchronized void acquire() throws InterruptedException {
        Thread me = Thread.currentThread();
        // A loop, not an if: after a wakeup another thread may already hold the lock.
        while (owner != null && owner != me)
            wait();
        owner = me;
        count++;
    }

    public synchronized void release() {
        // A call from a thread that does not hold the lock changes nothing. The last release frees
        // the lock and wakes every waiter.
        if (owner == Thread.currentThread() && --count == 0) {
            owner = null;
            notifyAll();
        }
    }

    public String toString() {
        return name + "(owner=" + owner + ")";
    }
}
