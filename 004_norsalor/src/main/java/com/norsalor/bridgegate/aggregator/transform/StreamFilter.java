/*
 * Base for filters that buffer items in arrival order: hold appends, pop removes the newest, and
 * flush returns everything held as one iterator and empties the buffer.
 */
package com.norsalor.bridgegate.aggregator.transform;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.function.Function;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

abstract class StreamFilter<A> implements Function<A, Iterator<A>> {


    private final Deque<A> holding = new LinkedList<>();

    void hold(A item) {
        holding.addLast(item);
    }

    A pop() {
        return holding.removeLast();
    }

    Iterator<A> flush() {
        // The copy is taken before clearing, so later holds never show up in the returned
        // iterator.
        Iterator<A> flushed = ImmutableList.copyOf(holding).iterator();
        holding.clear();
        return flushed;
    }

    boolean isEmpty() {
        return holding.isEmpty();
    }

    Iterator<A> emptyStream() {
        return ImmutableList.<A>of().iterator();
    }
}
