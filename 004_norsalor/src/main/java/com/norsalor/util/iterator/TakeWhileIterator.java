/*
 * Yields source elements while they pass a predicate and stops for good at the first that fails,
 * buffering one element ahead as FilteredIterator does.
 */
package com.norsalor.util.iterator;

import com.google.common.base.Predicate;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class TakeWhileIterator<T> extends RichIterator<T> {
  private final Iterator<T> internal;
  private final Predicate<? super T> predicate;
  private T next = null;
  // set once the predicate has failed; no further elements are taken
  private boolean stopped = false;

  public TakeWhileIterator(Iterator<T> internal, Predicate<? super T> predicate) {
    this.internal = internal;
    this.predicate = predicate;
  }

  @Override
  public boolean hasNext() {
    // For example, source 1, 2, 5, 3 with predicate x < 4 yields 1 and 2; 5 is read and dropped,
    // and 3 is never read. A null element that the predicate accepts cannot be buffered, so it is
    // skipped.
    while (!stopped && internal.hasNext() && next == null) {
      final T tmp = internal.next();
      if (predicate.apply(tmp)) {
        next = tmp;
      } else {
        stopped = true;
        break;
      }
    }
    return next != null;
  }

  @Override
  public T next() {
    if (hasNext()) {
      final T tmp = next;
      next = null;
      return tmp;
    } else {
      throw new NoSuchElementException();
    }
  }

  @Override
  public void remove() {
    internal.remove();
  }
}
