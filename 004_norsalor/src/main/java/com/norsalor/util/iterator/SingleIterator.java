/*
 * Iterates over exactly one element: the first next returns the stored object, even if it is null,
 * and any later call throws NoSuchElementException; removal is unsupported.
 */
package com.norsalor.util.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SingleIterator<A> extends RichIterator<A> implements Iterator<A> {

  private final A self;
  private boolean done;

  public SingleIterator(A object) {
    this.self = object;
    this.done = false;
  }

  @Override
  public boolean hasNext() {
    return !done;
  }

  @Override
  public A next() {
    if (!done) {
      done = true;
      return self;
    } else {
      throw new NoSuchElementException();
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
