package com.norsalor.util;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A task that a priority queue can order: the lower the priority number, the sooner it runs; equal
 * priorities run in the order they were made.
 */
public class ComparableFutureTask<V> extends FutureTask<V> implements Comparable<ComparableFutureTask> {

    private static final java.util.concurrent.atomic.AtomicLong SEQUENCE = new java.util.concurrent.atomic.AtomicLong();
    private final int priority;
    /**
     * Taken from one process-wide counter at construction, so equal priorities run in creation
     * order.
     */
    private final long sequence = SEQUENCE.getAndIncrement();

    public ComparableFutureTask(Runnable task, V result) {
        // Priority 0 by default.
        this(task, result, 0);
    }

    public ComparableFutureTask(Runnable task, V result, int priority) {
        super(task, result);
        this.priority = priority;
    }

    public ComparableFutureTask(Callable<V> task, int priority) {
        super(task);
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public int compareTo(ComparableFutureTask o) {
        // Integer.compare rather than subtraction, which could overflow, e.g. MIN_VALUE minus 1.
        int c = Integer.compare(priority, o.priority);
        return c != 0 ? c : Long.compare(sequence, o.sequence);
    }
}
