/*
 * Base for iterators over a producer that signals its end with a sentinel value: subclasses supply
 * getNext and done, and hasNext reads at most one value ahead, fetching again only after next
 * consumes it.
 */
package com.norsalor.util.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class GeneralIterator<E> extends RichIterator<E> implements Iterator<E> {
  private boolean hasReadNext = false;
  private boolean hasMore = true;
  private E next;

  protected abstract boolean done(E value);

  protected abstract E getNext();

  @Override
  public boolean hasNext() {
    if (!hasReadNext) {
      next = getNext();
      hasReadNext = true;
    }

    // Once done reports the end, hasMore stays false, so later calls also return false; the
    // sentinel itself is never returned.
    hasMore = hasMore && !done(next);

    return hasMore;
  }

  @Override
  public E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }

    hasReadNext = false;

    return next;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("To implement remove, it must be implemented in the extending class");
  }
}
