/*
 * Yields only the source elements that pass a predicate, looking ahead by one: hasNext pulls and
 * tests elements until one passes, and keeps it in a field that next returns and clears.
 */
package com.norsalor.util.iterator;

import com.google.common.base.Predicate;

import java.util.Iterator;
import java.util.NoSuchElementException;

class FilteredIterator<E> extends RichIterator<E> implements Iterator<E> {

  private final Iterator<E> internal;
  private final Predicate<? super E> predicate;
  private E next = null;

  public FilteredIterator(Iterator<E> iterator, Predicate<? super E> predicate) {
    this.internal = iterator;
    this.predicate = predicate;
  }

  @Override
  public boolean hasNext() {
    // Null marks an empty buffer, so a null source element is never returned even if the predicate
    // accepts it.
    while (internal.hasNext() && next == null) {
      final E tmp = internal.next();
      if (predicate.apply(tmp)) {
        next = tmp;
      }
    }
    return next != null;
  }

  @Override
  public E next() {
    if (hasNext()) {
      final E retVal = next;
      next = null;
      return retVal;
    } else {
      throw new NoSuchElementException();
    }
  }

  @Override
  public void remove() {
    internal.remove();
  }
}
