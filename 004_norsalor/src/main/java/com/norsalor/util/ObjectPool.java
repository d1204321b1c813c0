/*
 * Reuses objects through an unbounded LinkedBlockingQueue. get takes a queued object or creates
 * one with the supplier when the queue is empty. release runs the optional cleanup and puts the
 * object back.
 */
package com.norsalor.util;

import com.norsalor.util.log.Log;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Pools objects to reuse them. New objects are created on demand when the pool is empty.
 * @param <A> type of object in this pool.
 */
public class ObjectPool<A> {

    private final BlockingQueue<A> objectQueue = new LinkedBlockingQueue<>();

    private final Supplier<A> create;
    private final Optional<Consumer<A>> cleanup;
    /**
     * Counts objects created minus those dropped after a failed release; it is not the number
     * currently queued.
     */
    private final AtomicInteger size;

    public ObjectPool(Supplier<A> create, Optional<Consumer<A>> cleanup) {
        this.cleanup = cleanup;
        this.create = create;
        this.size = new AtomicInteger(0);
    }

    public ObjectPool(Supplier<A> create, Consumer<A> cleanup) {
        this(create, Optional.ofNullable(cleanup));
    }

    public ObjectPool(Supplier<A> create) {
        this(create, Optional.empty());
    }

    public A get() {
        // poll does not block, so an empty queue leads straight to creating a new object rather
        // than waiting for a release.
        return Optional.ofNullable(objectQueue.poll()).orElseGet(() -> {
            A a = create.get();
			Log.debug(ObjectPool.class, MessageFormat.
						format("ObjectPool{1}[{2}] = {0}", a, this, size.incrementAndGet()));
            return a;
        });
    }

    private void returnToQueue(A a) {
        // The default LinkedBlockingQueue capacity is Integer.MAX_VALUE, so offer fails only at
        // that size.
        if (!objectQueue.offer(a)) {
			Log.info(getClass(),
								MessageFormat.format("Could not release object {0} to the queue", a)
								);
        }
    }

    public void release(A a) {
        try {
            cleanup.ifPresent(clean -> clean.accept(a));
            returnToQueue(a);
        } catch(Exception e) {
			Log.warn(getClass(),
								MessageFormat.format("An error occurred while resetting the pooled object {0}: {1}", 
												a, e.getMessage()));
			Log.debug(getClass(), e);
            size.decrementAndGet();
        }
    }

    public int size() {
        return size.get();
    }
}
