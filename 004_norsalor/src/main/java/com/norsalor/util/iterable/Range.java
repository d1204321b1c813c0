package com.norsalor.util.iterable;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The whole numbers from a start up to (not including) an end: Range.from(1L).until(4) yields 1, 2, 3.
 */
public class Range implements Iterable<Long> {

    private final long start, end;

    private Range(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /** A range starting at the value, open until until() is given. */
    public static Range from(long start) {
        return new Range(start, Long.MAX_VALUE);
    }

    /** The same start, ending before the value. */
    public Range until(long end) {
        return new Range(start, end);
    }

    @Override
    public Iterator<Long> iterator() {
        return new Iterator<Long>() {
            private long next = start;

            @Override
            public boolean hasNext() {
                return next < end;
            }

            @Override
            public Long next() {
                if (!hasNext()) throw new NoSuchElementException();
                return next++;
            }
        };
    }
}
