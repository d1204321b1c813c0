/*
 * Wraps an iterator and runs a callback once, inside the next call that returns the final element;
 * hasNext and remove pass straight through.
 */
package com.norsalor.util.iterator;

import java.util.Iterator;

/**
 * Execute callback once the iterator completes in next.
 */
class CallbackIterator<E> extends RichIterator<E> implements Iterator<E> {

  private final Iterator<E> iterator;
  private final Runnable callback;
  private boolean callbackExecuted;

  public CallbackIterator(Iterator<E> iterator, Runnable callback) {
    this.iterator = iterator;
    this.callback = callback;

    this.callbackExecuted = false;
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public E next() {
    final E next = iterator.next();
    // This is checked after taking the element, so the callback fires before the caller receives
    // the last one; a source that is empty from the start never triggers it.
    if (!iterator.hasNext() && !callbackExecuted) {
      callback.run();
      callbackExecuted = true;
    }
    return next;
  }

  @Override
  public void remove() {
    iterator.remove();
  }
}
